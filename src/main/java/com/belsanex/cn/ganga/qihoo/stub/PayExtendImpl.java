/*
 * Runs a payment in two steps. payExtend marks the request as a charge when its unit price is
 * zero, then asks the base class to create an order with this object as the callback. afterSuccess
 * hands the order to QihooHelper.pay, and afterFailed reports the reason to the caller's
 * payCallback when one is set.
 */
package com.belsanex.cn.ganga.qihoo.stub;

import android.app.Activity;
import android.content.Context;

import com.belsanex.cn.ganga.base.DoAfter;
import com.belsanex.cn.ganga.base.PayExtend;
import com.belsanex.cn.ganga.base.PayExtendInfo;
import com.belsanex.cn.ganga.base.PayInfo;
import com.belsanex.cn.ganga.base.SFOrder;
import com.belsanex.cn.ganga.qihoo.config.ConfigLoader;
import com.belsanex.cn.ganga.qihoo.sdk.QihooHelper;

public final class PayExtendImpl extends PayExtend
  implements DoAfter
{
  private Context context;
  private PayExtendInfo payExtendInfo;

  public PayExtendImpl(Context context, PayInfo info)
  {
    this.context = context;
    this.payExtendInfo = ((PayExtendInfo)info);
  }

  @Override
  public final void afterFailed(String reason, Exception exception)
  {
    if (payExtendInfo.payCallback != null)
    {
      payExtendInfo.payCallback.onFailed(reason);
    }
  }

  @Override
  public final void afterSuccess(SFOrder order)
  {
    // fixedAmount is the inverse of isCharge: unitPrice 0 gives isCharge true and
    // submitPayment(false, order), while any other price gives true.
    if (payExtendInfo.isCharge) {
      submitPayment(false, order);
    }else {
      submitPayment(true, order);
    }

    return;
  }

  private void submitPayment(boolean fixedAmount, SFOrder order)
  {
    QihooHelper.getInstance((Activity)this.context).pay(ConfigLoader.getInstance().isEnabled(), fixedAmount, this.payExtendInfo, order);
  }

  @Override
  public final void payExtend(Context context, PayInfo info)
  {
    this.context = context;
    // info must be a PayExtendInfo, or this cast throws.
    PayExtendInfo extendInfo = (PayExtendInfo)info;
    extendInfo.isCharge = (info.unitPrice == 0);
    this.payExtendInfo = extendInfo;
    createOrder(context, info, this, null);
  }
}
