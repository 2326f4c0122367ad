/*
 * Starts login and logout through QihooHelper and acts as its own SFOnlineLoginListener. The
 * adapters call back into onLoginSuccess, onLoginFailed and onLogout, which forward to the
 * listener given to setUserListener when one is present.
 */
package com.belsanex.cn.ganga.qihoo.stub;

import android.app.Activity;

import com.belsanex.cn.ganga.base.IUserManager;
import com.belsanex.cn.ganga.helper.SFOnlineLoginListener;
import com.belsanex.cn.ganga.helper.SFOnlineUser;
import com.belsanex.cn.ganga.qihoo.config.ConfigLoader;
import com.belsanex.cn.ganga.qihoo.sdk.QihooHelper;

public class UserManagerImpl
  implements IUserManager, SFOnlineLoginListener
{
  private SFOnlineLoginListener userListener;
  private Activity activity;

  static {
    UserManagerImpl.class.getSimpleName();
  }

  @Override
  public void login(Activity activity, Object customParams)
  {
    // Kept for onLoginSuccess, which stores the user through the helper for this same Activity, so
    // login must run before that callback arrives.
    this.activity = activity;
    QihooHelper.getInstance(this.activity).login(ConfigLoader.getInstance().isEnabled(), new LoginCallbackAdapter(this, customParams, activity));
  }

  @Override
  public void logout(Activity activity, Object customParams)
  {
    QihooHelper.getInstance(activity).logout(new LogoutCallbackAdapter(this, customParams));
  }

  @Override
  public void setUserListener(Activity activity, SFOnlineLoginListener listener) {
    this.userListener = listener;
  }

  @Override
  public void onLogout(Object customParams) {
    // With no listener set, the event is dropped.
    if (this.userListener != null) this.userListener.onLogout(customParams); 
  }

  @Override
  public void onLoginSuccess(SFOnlineUser user, Object customParams) {
	  if (this.userListener != null) this.userListener.onLoginSuccess(user, customParams); 
	  // The user is stored in the helper even when no listener is registered.
	  QihooHelper.getInstance(this.activity).setUser(user);
  }

  @Override
  public void onLoginFailed(String reason, Object customParams) {
    if (this.userListener != null) this.userListener.onLoginFailed(reason, customParams);
  }
}
