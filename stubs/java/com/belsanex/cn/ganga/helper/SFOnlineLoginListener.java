package com.belsanex.cn.ganga.helper;

/** Stand-in for the channel aggregator framework (sign-in and billing host) that loads the adapter. */
public interface SFOnlineLoginListener {
    void onLoginSuccess(SFOnlineUser user, Object customParams);

    void onLoginFailed(String reason, Object customParams);

    void onLogout(Object customParams);
}
