package com.tormero.midimaker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import account.Account;
import callback.PayCallback;
import garbelor.GarbeLorManager;

/**
 * The pro offer. The buy button starts a payment through GarbeLorManager; only a paid result
 * answers RESULT_OK, which MainActivity turns into the pro unlock. Leaving answers RESULT_CANCELED.
 */
public class BuyProActivity extends Activity implements View.OnClickListener, PayCallback {
    private static final String APP_KEY = "YOUR_PAY_APP_KEY";
    private static final long PRICE = 600;      // in the smallest currency unit

    private GarbeLorManager payManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_pro);
        payManager = GarbeLorManager.getInstance(this);
        payManager.init(APP_KEY, String.valueOf(Account.userId));
        findViewById(R.id.buyButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String orderNo = Account.userId + "-" + System.currentTimeMillis();
        payManager.startPayActivity(orderNo, getString(R.string.buy_pro_trade_name), PRICE, null,
                null, null, this);
    }

    @Override
    public void onPayResult(Context context, int resultCode, String message) {
        if (resultCode == PayCallback.RESULT_PAID) {
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.buy_pro_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
