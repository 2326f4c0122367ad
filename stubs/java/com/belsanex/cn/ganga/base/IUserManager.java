package com.belsanex.cn.ganga.base;

import android.app.Activity;

import com.belsanex.cn.ganga.helper.SFOnlineLoginListener;

/** Stand-in for the channel aggregator framework (sign-in and billing host) that loads the adapter. */
public interface IUserManager {
    void login(Activity activity, Object customParams);

    void logout(Activity activity, Object customParams);

    void setUserListener(Activity activity, SFOnlineLoginListener listener);
}
