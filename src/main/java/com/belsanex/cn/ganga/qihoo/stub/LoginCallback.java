/*
 * Callback that receives either a failure reason or a LoginResult when a login attempt ends.
 */
package com.belsanex.cn.ganga.qihoo.stub;

import com.belsanex.cn.ganga.qihoo.model.LoginResult;

public interface LoginCallback
{
  void onFailed(String reason);

  void onSuccess(LoginResult result);
}
