/*
 * Stand-in for the pay SDK's pay page. There is no pay service, so it ends the order in the
 * "PayParam" extra as not paid through GarbeLorManager's PayCallback and finishes.
 */
package com.base.bj.trpayjar;

import android.app.Activity;
import android.os.Bundle;

import garbelor.GarbeLorManager;
import model.PayParam;

public class TrPayAcitivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayParam payParam = (PayParam) getIntent().getSerializableExtra("PayParam");
        GarbeLorManager.getInstance(this).getPayCallback()
                .onPayResult(this, 0, "Order " + payParam.getOutTradeNo() + " not paid: no pay service");
        finish();
    }
}
