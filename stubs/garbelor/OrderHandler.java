/*
 * Stand-in for the pay SDK's order result handler, on the main thread. Every order ends here as
 * not paid, through the manager's PayCallback.
 */
package garbelor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class OrderHandler extends Handler {
    private final GarbeLorManager manager;

    public OrderHandler(GarbeLorManager manager) {
        super(Looper.getMainLooper());
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        manager.loadingDialog.dismiss();
        manager.getPayCallback().onPayResult((Context) manager.activityRef.get(), 0, "Order not paid: no pay service");
    }
}
