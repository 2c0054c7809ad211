/*
 * Lets the user pick one of four track kinds from icons and then create a track of that kind. One
 * click handler serves the four icons and the create button. An icon click records its kind index
 * and moves the highlight to that icon. The create button closes the dialog and passes the
 * recorded index to MainActivity.addTrack. The dialog is built once, so the last selection stays
 * in place between showings.
 */
package dialogs;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormero.midimaker.MainActivity;
import com.tormero.midimaker.R;

public class TrackCreatorDialog implements OnClickListener
{
    private Dialog dialog;
    private MainActivity activity;
    private ImageView instrumentIcon;
    private ImageView drumkitIcon;
    private ImageView samplerIcon;
    private ImageView audioclipIcon;
    private TextView tagLabel;
    private Button createButton;
    /**
     * Kind index: 0 instrument, 1 drum kit, 2 sampler, 3 audio clip, matching the icon each index
     * is tied to in onClick. Until an icon is clicked it keeps the int default 0, so create passes
     * 0 even though no icon is highlighted yet.
     */
    private int selectedIndex;

    public TrackCreatorDialog(MainActivity parent)
    {
        activity = parent;
        dialog = new Dialog(parent, R.style.DialogStyle);
        View layout = View.inflate(parent, R.layout.track_creator, null);
        dialog.addContentView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        instrumentIcon = layout.findViewById(R.id.instrumentIcon);
        instrumentIcon.setOnClickListener(this);
        drumkitIcon = layout.findViewById(R.id.drumkitIcon);
        drumkitIcon.setOnClickListener(this);
        samplerIcon = layout.findViewById(R.id.samplerIcon);
        samplerIcon.setOnClickListener(this);
        audioclipIcon = layout.findViewById(R.id.audioclipIcon);
        audioclipIcon.setOnClickListener(this);
        createButton = layout.findViewById(R.id.createButton);
        createButton.setOnClickListener(this);

        tagLabel = layout.findViewById(R.id.trackTagLabel);
    }

    public void show()
    {
        dialog.show();
    }

    @Override
    public void onClick(View v)
    {
        if ( v == instrumentIcon )
        {
            selectKind(0);
        }
        else if ( v == drumkitIcon )
        {
            selectKind(1);
        }
        else if ( v == samplerIcon )
        {
            selectKind(2);
        }
        else if ( v == audioclipIcon )
        {
            selectKind(3);
        }
        else if ( v == createButton )
        {
            dialog.dismiss();
            activity.addTrack(selectedIndex);
        }
    }

    /**
     * Gives the chosen icon the selected background and sets the other three to fully transparent,
     * so exactly one highlight is visible, then shows the tag text for that kind. An index outside
     * 0..3 would be stored without changing the icons or the tag.
     */
    private void selectKind(int kind)
    {
        selectedIndex = kind;
        if ( selectedIndex == 0 )
        {
            instrumentIcon.setBackgroundResource(R.drawable.selected_icon_bg);
            drumkitIcon.setBackgroundColor(0x00000000);
            samplerIcon.setBackgroundColor(0x00000000);
            audioclipIcon.setBackgroundColor(0x00000000);
            tagLabel.setText(R.string.instrument_tag);
        }
        else if ( selectedIndex == 1 )
        {
            instrumentIcon.setBackgroundColor(0x00000000);
            drumkitIcon.setBackgroundResource(R.drawable.selected_icon_bg);
            samplerIcon.setBackgroundColor(0x00000000);
            audioclipIcon.setBackgroundColor(0x00000000);
            tagLabel.setText(R.string.drumkit_tag);
        }
        else if ( selectedIndex == 2 )
        {
            instrumentIcon.setBackgroundColor(0x00000000);
            drumkitIcon.setBackgroundColor(0x00000000);
            samplerIcon.setBackgroundResource(R.drawable.selected_icon_bg);
            audioclipIcon.setBackgroundColor(0x00000000);
            tagLabel.setText(R.string.sampler_tag);
        }
        else if ( selectedIndex == 3 )
        {
            instrumentIcon.setBackgroundColor(0x00000000);
            drumkitIcon.setBackgroundColor(0x00000000);
            samplerIcon.setBackgroundColor(0x00000000);
            audioclipIcon.setBackgroundResource(R.drawable.selected_icon_bg);
            tagLabel.setText(R.string.audioclip_tag);
        }
    }
}
