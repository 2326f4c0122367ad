/*
 * Creates the PayExtendImpl once and reuses it. Its stored context and info are replaced on every
 * payExtend call anyway.
 */
package com.belsanex.cn.ganga.qihoo.stub;

import android.content.Context;

import com.belsanex.cn.ganga.base.IPayExtend;
import com.belsanex.cn.ganga.base.PayInfo;

public class PayExtendFactory
  implements IPayExtend
{
  private PayExtendImpl payExtend;

  @Override
  public void payExtend(Context context, PayInfo info)
  {
    if (this.payExtend == null) {
      this.payExtend = new PayExtendImpl(context, info);
    }
    this.payExtend.payExtend(context, info);
  }
}
