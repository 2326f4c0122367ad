/*
 * Reports game role data to Matrix.statEvent, taken either from explicit arguments in setRoleData
 * or from a JSON string passed to setData under the key "createrole". setData also forwards a
 * "shareinfo" string to QihooHelper.share. Both reporting paths call ConfigLoader.getInstance
 * first; the result is discarded, so its only effect is to make sure the shared config is loaded.
 */
package com.belsanex.cn.ganga.qihoo.stub;

import android.app.Activity;
import android.content.Context;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.belsanex.cn.ganga.base.IExtend;
import com.belsanex.cn.ganga.qihoo.config.ConfigLoader;
import com.belsanex.cn.ganga.qihoo.config.RoleData;
import com.belsanex.cn.ganga.qihoo.sdk.QihooHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExtendImpl
  implements IExtend
{
  @Override
  public final void setRoleData(Context context, String roleId, String roleName, String roleLevel, String zoneId, String zoneName)
  {
    RoleData roleData = new RoleData();
    roleData.roleId = roleId;
    roleData.roleName = roleName;
    roleData.roleLevel = roleLevel;
    roleData.zoneId = zoneId;
    roleData.zoneName = zoneName;
    ConfigLoader.getInstance();
    // roleId is passed as both of the first two arguments. balance, vip and partyName are not set
    // here, so they go out with whatever RoleData holds by default.
    Matrix.statEvent(roleData.roleId, roleData.roleId, roleData.roleName, roleData.roleLevel, roleData.zoneId, roleData.zoneName, roleData.balance, roleData.vip, roleData.partyName, null);
  }

  @Override
  public final void setData(Context context, String key, Object value)
  {
    // The two key checks are independent ifs, so a key matching neither does nothing. context must
    // be an Activity and value a String, or the casts throw.
    if (key.equals("shareinfo")) {
      QihooHelper.getInstance((Activity)context).share((String)value, null);
    }
    if (key.equals("createrole")) {
      try
      {
        JSONObject json = new JSONObject((String)value);
        RoleData roleData = new RoleData();
        // Each JSON field is optional, and a missing one leaves the RoleData field untouched; for
        // example, {"roleId":"7"} sends an event with only roleId set.
        if (json.has("roleId"))
          roleData.roleId = json.getString("roleId");
        if (json.has("roleName"))
          roleData.roleName = json.getString("roleName");
        if (json.has("roleLevel"))
          roleData.roleLevel = json.getString("roleLevel");
        if (json.has("zoneId"))
          roleData.zoneId = json.getString("zoneId");
        if (json.has("zoneName"))
          roleData.zoneName = json.getString("zoneName");
        if (json.has("balance"))
          roleData.balance = json.getString("balance");
        if (json.has("vip"))
          roleData.vip = json.getString("vip");
        if (json.has("partyName"))
          roleData.partyName = json.getString("partyName");
        ConfigLoader.getInstance();
        Matrix.statEvent(roleData.roleId, roleData.roleId, roleData.roleName, roleData.roleLevel, roleData.zoneId, roleData.zoneName, roleData.balance, roleData.vip, roleData.partyName, null);
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
