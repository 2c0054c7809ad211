/*
 * Builds a reusable dialog with two buttons that asks where a sound should come from, then reports
 * the choice through SourceListener. The caller sets a listener and calls show with a sound type
 * each time. That type is kept in a field and handed back unchanged by whichever button is
 * pressed. Both buttons close the dialog before notifying.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.tormero.midimaker.R;

public class SourceSelectorDialog
{
    private Dialog dialog;
    private int soundType;
    private SourceListener listener;

    public SourceSelectorDialog(Context context)
    {
        dialog = new Dialog(context, R.style.DialogStyle);
        View layout = View.inflate(context, R.layout.source_selector, null);
        float density = context.getResources().getDisplayMetrics().density;
        // The 340 is in density-independent units, so on a screen with density 2.0 the content is
        // 680 pixels wide.
        int width = (int)(340 * density);
        dialog.addContentView(layout, new LayoutParams(width, LayoutParams.WRAP_CONTENT));

        Button soundPackButton = layout.findViewById(R.id.soundPackButton);
        soundPackButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Clicks pass the sound type stored by the latest show call. With no listener
                // set, a click only dismisses.
                dialog.dismiss();
                if ( listener != null )
                    listener.onSoundPackChosen(soundType);
            }
        });

        Button externalButton = layout.findViewById(R.id.externalButton);
        externalButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                if ( listener != null )
                    listener.onExternalChosen(soundType);
            }
        });
    }

    public void show(int soundType)
    {
        // Stored before showing, so a click during this showing reports this type.
        this.soundType = soundType;
        dialog.show();
    }

    public void setListener(SourceListener listener)
    {
        this.listener = listener;
    }

    /**
     * Receives the chosen source together with the sound type that was given to show.
     */
    public interface SourceListener
    {
        public void onSoundPackChosen(int soundType);
        public void onExternalChosen(int soundType);
    }
}
