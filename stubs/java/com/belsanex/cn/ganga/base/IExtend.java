package com.belsanex.cn.ganga.base;

import android.content.Context;

/** Stand-in for the channel aggregator framework (sign-in and billing host) that loads the adapter. */
public interface IExtend {
    void setRoleData(Context context, String roleId, String roleName, String roleLevel, String zoneId, String zoneName);

    void setData(Context context, String key, Object value);
}
