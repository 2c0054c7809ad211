package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.tormero.midimaker.R;

/**
 * Two-choice dialog that reports which source the user picked for a track through SourceListener.
 */
public class SourceSelectorDialog
{
    private Dialog dialog;
    private int trackIndex;
    private SourceListener listener;

    public SourceSelectorDialog(Context context)
    {
        dialog = new Dialog(context, R.style.DialogStyle);
        View layout = View.inflate(context, R.layout.source_selector, null);
        float density = context.getResources().getDisplayMetrics().density;
        // Fixed 340 dp width converted to pixels, e.g. density 2.0 gives 680 px.
        int width = (int)(340 * density);
        dialog.addContentView(layout, new LayoutParams(width, LayoutParams.WRAP_CONTENT));

        Button soundPackButton = layout.findViewById(R.id.soundPackButton);
        soundPackButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Clicks pass the track index stored by the latest show call. With no listener
                // set, a click only dismisses.
                dialog.dismiss();
                if ( listener != null )
                    listener.onSoundPackChosen(trackIndex);
            }
        });

        Button externalButton = layout.findViewById(R.id.externalButton);
        externalButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                if ( listener != null )
                    listener.onExternalChosen(trackIndex);
            }
        });
    }

    public void show(int index)
    {
        trackIndex = index;
        dialog.show();
    }

    public void setListener(SourceListener listener)
    {
        this.listener = listener;
    }

    public interface SourceListener
    {
        public void onSoundPackChosen(int trackIndex);
        public void onExternalChosen(int trackIndex);
    }
}
