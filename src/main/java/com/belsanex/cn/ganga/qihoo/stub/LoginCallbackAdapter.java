/*
 * Bridges a login outcome back to UserManagerImpl. It carries the caller's custom data and the
 * Activity so the owner can hand them to its own listener.
 */
package com.belsanex.cn.ganga.qihoo.stub;

import android.app.Activity;

import com.belsanex.cn.ganga.base.ISFOnlineUserHoloder;
import com.belsanex.cn.ganga.helper.SFOnlineUser;
import com.belsanex.cn.ganga.qihoo.model.LoginResult;
import com.belsanex.cn.ganga.qihoo.sdk.QihooHelper;

final class LoginCallbackAdapter
  implements LoginCallback
{
  private final Activity activity;
  private final Object data;
  private UserManagerImpl owner;

  LoginCallbackAdapter(UserManagerImpl owner, Object data, Activity activity)
  {
    this.owner = owner;
    this.data = data;
    this.activity = activity;
  }

  @Override
  public final void onFailed(String reason){
    this.owner.onLoginFailed(reason, this.data);
  }

  @Override
  public final void onSuccess(LoginResult result) {
  		// The token is read from QihooHelper at the moment of success, not taken from the result.
  		SFOnlineUser user = ISFOnlineUserHoloder.createUser(this.activity, result.id, result.name, QihooHelper.getInstance(this.activity).getToken());

    this.owner.onLoginSuccess(user, this.data);
  }
}
