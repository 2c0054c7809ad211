package project;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message from a string resource. Called on the UI thread.
 */
public class ErrorCallback {

    private Context context;

    public ErrorCallback(Context context) {
        this.context = context;
    }

    public void show(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
