/*
 * Collects an email and password and passes them to a LoginListener as either a login or a
 * registration. A label switches between the two modes, and registration adds a confirmation
 * field. Empty fields or a mismatched confirmation go to the ErrorCallback and keep the dialog
 * open; otherwise the dialog closes before the listener is called.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tormero.midimaker.R;

import project.ErrorCallback;

public class LoginDialog {

    public interface LoginListener {
        public void onLogin(String mail, String password);
        public void onRegister(String mail, String password);
    }

    private Dialog dialog;

    private EditText mailBox;
    private EditText passwordBox;
    private EditText confirmBox;
    private View confirmRow;
    private TextView switchLabel;
    private Button submitButton;

    /**
     * show resets this to false, so the dialog always opens in login mode.
     */
    private boolean registerMode;

    private LoginListener listener;
    private ErrorCallback errorCallback;

    public LoginDialog(Context context, ErrorCallback errorCallback) {

        this.errorCallback = errorCallback;

        dialog = new Dialog(context, R.style.DialogStyle);
        View contentView = View.inflate(context,R.layout.login_panel,null);
        int w = (int)(330 * context.getResources().getDisplayMetrics().density);
        dialog.addContentView(contentView,new ViewGroup.LayoutParams(w,ViewGroup.LayoutParams.WRAP_CONTENT));

        mailBox = (EditText)contentView.findViewById(R.id.mailBox);
        passwordBox = (EditText)contentView.findViewById(R.id.passwordBox);
        confirmBox = (EditText)contentView.findViewById(R.id.confirmPswdBox);
        confirmRow = contentView.findViewById(R.id.confirmPswdBoxRow);

        submitButton = (Button)contentView.findViewById(R.id.loginButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mail = mailBox.getText().toString();
                String password = passwordBox.getText().toString();
                // Checked before the mode, so both modes require a mail and a password.
                if (mail.equals("") || password.equals("")) {
                    LoginDialog.this.errorCallback.show(R.string.field_empty);
                    return;
                }
                if (registerMode) {
                    String confirmation = confirmBox.getText().toString();
                    // The confirmation is compared only in register mode; in login mode the hidden
                    // box is ignored.
                    if (!confirmation.equals(password)) {
                        LoginDialog.this.errorCallback.show(R.string.confirm_password_failed);
                        return;
                    }
                    dialog.dismiss();
                    if (listener != null)
                        listener.onRegister(mail,password);
                } else {
                    dialog.dismiss();
                    if (listener != null)
                        listener.onLogin(mail,password);
                }
            }
        });

        switchLabel = (TextView)contentView.findViewById(R.id.loginSwitchLabel);
        switchLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flipping the flag alone does not change the UI; updateMode applies it.
                registerMode = !registerMode;
                updateMode();
            }
        });

    }

    public void show() {
        registerMode = false;
        updateMode();
        dialog.show();
    }

    /**
     * The switch label always names the other mode, so its text is the opposite of the submit
     * button's.
     */
    private void updateMode() {
        if (registerMode) {
            confirmRow.setVisibility(View.VISIBLE);
            submitButton.setText(R.string.register);
            switchLabel.setText(R.string.login);
        } else {
            confirmRow.setVisibility(View.GONE);
            submitButton.setText(R.string.login);
            switchLabel.setText(R.string.register);
        }
    }

    /**
     * Optional: both submit paths check for null before calling.
     */
    public void setListener (LoginListener listener) {
        this.listener = listener;
    }

}
