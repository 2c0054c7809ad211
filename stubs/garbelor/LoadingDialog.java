/* Stand-in for the pay SDK's loading dialog: a ProgressDialog shown until the order ends. */
package garbelor;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {
    private ProgressDialog dialog;

    public void show(Context context) {
        showWithMessage(context, "Loading...");
    }

    public void showWithMessage(Context context, String message) {
        dialog = ProgressDialog.show(context, null, message);
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
