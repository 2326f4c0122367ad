package com.belsanex.cn.ganga.base;

import android.app.Activity;

import com.belsanex.cn.ganga.helper.SFOnlineUser;

/** Stand-in for the channel aggregator framework (sign-in and billing host) that loads the adapter. */
public class ISFOnlineUserHoloder {
    public static SFOnlineUser createUser(Activity activity, String id, String name, String token) {
        return new SFOnlineUser(id, name, token);
    }
}
