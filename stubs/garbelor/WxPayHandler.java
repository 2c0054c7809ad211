/* Stand-in for the pay SDK's WeChat poll handler: message 6 queries the order's result. */
package garbelor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class WxPayHandler extends Handler {
    private final GarbeLorManager manager;

    public WxPayHandler(GarbeLorManager manager) {
        super(Looper.getMainLooper());
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 6) manager.queryPayResult();
    }
}
