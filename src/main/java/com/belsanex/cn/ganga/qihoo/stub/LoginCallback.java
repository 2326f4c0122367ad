package com.belsanex.cn.ganga.qihoo.stub;

import com.belsanex.cn.ganga.qihoo.model.LoginResult;

public abstract interface LoginCallback
{
  public abstract void onFailed(String reason);

  public abstract void onSuccess(LoginResult result);
}
