/* Stand-in for the pay SDK's result callback; any resultCode but RESULT_PAID means not paid. */
package callback;

import android.content.Context;

public interface PayCallback {
    int RESULT_PAID = 1;

    void onPayResult(Context context, int resultCode, String message);
}
