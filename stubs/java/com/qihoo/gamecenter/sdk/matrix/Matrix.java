package com.qihoo.gamecenter.sdk.matrix;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the 360 game SDK entry (sign-in and billing service). execute records each request
 * and answers its callback with the answer a run set for that function code, else an error
 * answer. A pay request answers unpaid unless a test's own call set it paid.
 */
public class Matrix {
    public static final int FUNCTION_LOGIN = 1;
    public static final int FUNCTION_LOGOUT = 2;
    public static final int FUNCTION_PAY = 3;
    public static final int FUNCTION_SHARE = 4;
    public static final List<Intent> requests = new ArrayList<Intent>();
    public static final List<String[]> events = new ArrayList<String[]>();
    private static final Map<Integer, String> answers = new HashMap<Integer, String>();
    private static boolean paid = false;

    public static synchronized void setAnswer(int functionCode, String json) {
        answers.put(functionCode, json);
    }

    public static synchronized void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static synchronized void reset() {
        requests.clear();
        events.clear();
        answers.clear();
        paid = false;
    }

    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        int code = intent.getIntExtra("function_code", -1);
        String answer;
        synchronized (Matrix.class) {
            requests.add(intent);
            if (code == FUNCTION_PAY) {
                answer = paid ? "{\"errno\":0,\"errmsg\":\"paid\"}" : "{\"errno\":1,\"errmsg\":\"unpaid\"}";
            } else if (answers.containsKey(code)) {
                answer = answers.get(code);
            } else {
                answer = "{\"errno\":-1,\"errmsg\":\"no answer for function " + code + "\"}";
            }
        }
        Log.d("Matrix", "execute " + code + " -> " + answer);
        if (callback != null) {
            callback.onFinished(answer);
        }
    }

    public static synchronized void statEvent(String event, String roleId, String roleName, String roleLevel,
            String zoneId, String zoneName, String balance, String vip, String partyName, Object extra) {
        Log.d("Matrix", "statEvent " + roleId + " " + roleName);
        events.add(new String[] { event, roleId, roleName, roleLevel, zoneId, zoneName, balance, vip, partyName });
    }
}
