/*
 * Routes the adapter's account, payment and share requests through one shared helper bound to an
 * activity. getInstance keeps a single instance and rebinds it to the latest activity, so every
 * later request runs against that activity. Login turns a good answer into a LoginResult for the
 * callback and keeps the token for getToken. Pay adds the order, the amount and, once setUser has
 * been called, the user id, then routes the answer to the info's pay callback. Logout and share
 * hand the raw answer straight to the caller's callback.
 */
package com.belsanex.cn.ganga.qihoo.sdk;

import android.app.Activity;
import android.content.Intent;

import com.belsanex.cn.ganga.base.PayExtendInfo;
import com.belsanex.cn.ganga.base.SFOrder;
import com.belsanex.cn.ganga.helper.SFOnlineUser;
import com.belsanex.cn.ganga.qihoo.model.LoginResult;
import com.belsanex.cn.ganga.qihoo.stub.LoginCallback;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.json.JSONObject;

/**
 * Sends the adapter's requests to the 360 SDK as Matrix.execute calls, each tagged with its
 * function_code (login and pay also with the config flag), and reads the JSON answers
 * ({"errno":0,"data":{...}} on success, {"errno":n,"errmsg":reason} otherwise).
 */
public class QihooHelper
{
  private static QihooHelper instance;
  private Activity activity;
  private String token;
  private SFOnlineUser user;

  public static synchronized QihooHelper getInstance(Activity activity)
  {
    if (instance == null) {
      instance = new QihooHelper();
    }
    // Overwritten on every call, even when the instance already exists, so requests made after
    // this use the activity passed most recently.
    instance.activity = activity;
    return instance;
  }

  private static Intent request(int functionCode)
  {
    return new Intent().putExtra("function_code", functionCode);
  }

  private static JSONObject parse(String answer)
  {
    try {
      return new JSONObject(answer);
    } catch (Exception e) {
      // Text that is not a JSON object, e.g. "<html>", yields null, which both login and pay treat
      // as a failure.
      return null;
    }
  }

  private static String reason(JSONObject json, String answer)
  {
    // A null json gives "bad answer: " plus the raw text; otherwise errmsg is used, and
    // {"errno":4010} with no errmsg gives "errno 4010".
    return json == null ? "bad answer: " + answer : json.optString("errmsg", "errno " + json.optInt("errno"));
  }

  public void login(boolean enabled, final LoginCallback callback)
  {
    Matrix.execute(this.activity, request(Matrix.FUNCTION_LOGIN).putExtra("config_enabled", enabled), new IDispatcherCallback() {
      @Override
      public void onFinished(String answer) {
        JSONObject json = parse(answer);
        JSONObject data = json == null ? null : json.optJSONObject("data");
        // A missing data object or an errno other than 0 fails, and a missing errno defaults to -1
        // so it fails too; json cannot be null when data is not.
        if (data == null || json.optInt("errno", -1) != 0) {
          callback.onFailed(reason(json, answer));
          return;
        }
        LoginResult result = new LoginResult();
        result.id = data.optString("id");
        result.name = data.optString("name");
        // Stored on the shared instance before onSuccess runs, so getToken already returns it
        // inside the callback.
        token = data.optString("token");
        callback.onSuccess(result);
      }
    });
  }

  public void logout(IDispatcherCallback callback)
  {
    Matrix.execute(this.activity, request(Matrix.FUNCTION_LOGOUT), callback);
  }

  public void pay(boolean enabled, boolean fixedAmount, final PayExtendInfo info, SFOrder order)
  {
    Intent intent = request(Matrix.FUNCTION_PAY).putExtra("config_enabled", enabled);
    intent.putExtra("order_id", order.id);
    intent.putExtra("amount", info.unitPrice);
    intent.putExtra("fixed_amount", fixedAmount);
    // Without a prior setUser the request goes out with no user_id extra.
    if (this.user != null) {
      intent.putExtra("user_id", this.user.id);
    }
    Matrix.execute(this.activity, intent, new IDispatcherCallback() {
      @Override
      public void onFinished(String answer) {
        // With no pay callback the answer is dropped unread.
        if (info.payCallback == null) {
          return;
        }
        JSONObject json = parse(answer);
        // Success needs only errno 0 here, and the whole raw answer, not the data object, is
        // handed on.
        if (json != null && json.optInt("errno", -1) == 0) {
          info.payCallback.onSuccess(answer);
        } else {
          info.payCallback.onFailed(reason(json, answer));
        }
      }
    });
  }

  public void share(String info, IDispatcherCallback callback)
  {
    Intent intent = request(Matrix.FUNCTION_SHARE);
    intent.putExtra("share_info", info);
    Matrix.execute(this.activity, intent, callback);
  }

  public String getToken()
  {
    // Null until a login succeeds; a failed login leaves the previous token in place.
    return this.token;
  }

  public void setUser(SFOnlineUser user)
  {
    this.user = user;
  }
}
