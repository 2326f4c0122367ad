/*
 * Turns the dispatcher callback into UserManagerImpl.onLogout, passing the stored custom data; the
 * result string given to onFinished is ignored.
 */
package com.belsanex.cn.ganga.qihoo.stub;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

final class LogoutCallbackAdapter
  implements IDispatcherCallback
{
  private final Object data;
  private UserManagerImpl owner;

  LogoutCallbackAdapter(UserManagerImpl owner, Object data)
  {
    this.owner = owner;
    this.data = data;
  }

  @Override
  public final void onFinished(String result)
  {
    this.owner.onLogout(this.data);
  }
}
