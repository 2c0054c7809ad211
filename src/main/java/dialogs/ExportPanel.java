/*
 * Shows an export form whose button passes the typed name and the chosen quality to the activity's
 * exportAudio. show resets the quality to the lower option each time. The export click leaves the
 * dialog open, and closing it is left to hide.
 */
package dialogs;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.tormero.midimaker.MainActivity;
import com.tormero.midimaker.R;

public class ExportPanel {

    private MainActivity activity;
    private Dialog dialog;

    private EditText nameBox;
    private RadioGroup qualityGroup;

    public ExportPanel(MainActivity activity) {

        this.activity = activity;
        dialog = new Dialog(activity, R.style.DialogStyle);
        View contentView = View.inflate(activity,R.layout.export_panel,null);
        int w = (int)(340 * activity.getResources().getDisplayMetrics().density);
        // The width is fixed at 340 dp, and the height follows the content.
        dialog.addContentView(contentView,new ViewGroup.LayoutParams(w,ViewGroup.LayoutParams.WRAP_CONTENT));

        nameBox = (EditText)contentView.findViewById(R.id.inputBox);

        qualityGroup = (RadioGroup)contentView.findViewById(R.id.qualityGroup);

        Button exportAudioButton = (Button)contentView.findViewById(R.id.exportAudioButton);
        exportAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the qualityHigher button selects hi-res. Any other checked id, including -1
                // when nothing is checked, exports at the lower setting.
                boolean hires = (qualityGroup.getCheckedRadioButtonId() == R.id.qualityHigher);
                ExportPanel.this.activity.exportAudio(nameBox.getText().toString(),hires);
            }
        });

    }

    public void show() {
        // Reset before showing, so a previous high-quality choice is not carried into the next
        // export.
        qualityGroup.check(R.id.qualityLower);
        dialog.show();
    }

    public void hide() {
        dialog.dismiss();
    }

}
