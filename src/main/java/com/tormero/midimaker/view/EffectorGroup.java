/*
 * Shows one row per audio effect, built in the constructor from five string resources, and ties
 * each row to the active track's effect at the same position. Tapping a row toggles that effect on
 * the SoundEngine's active track and swaps its bulb icon. Tapping a row's settings icon reports
 * only the row index to the EffectorListener. refreshIndicators redraws every bulb from the
 * track's current state, for use after the active track changes. Rows and effects are paired only
 * by position, so the order of the addEffect calls has to follow the order of track.effects.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.Instrument;

import java.util.ArrayList;

public class EffectorGroup extends LinearLayout {
    /**
     * Row i stands for track.effects[i]; both click listeners and refreshIndicators look rows up
     * by this index.
     */
    private ArrayList<EffectorItem> effectItems;
    private EffectorListener callback;

    public EffectorGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOrientation(LinearLayout.VERTICAL);

        this.effectItems = new ArrayList<>();

        this.addEffect(getResources().getString(R.string.delay));
        this.addEffect(getResources().getString(R.string.reverb));
        this.addEffect(getResources().getString(R.string.equalizer));
        this.addEffect(getResources().getString(R.string.pumper));
        this.addEffect(getResources().getString(R.string.filter));
    }

    public void addEffect(String name) {
        EffectorItem item = new EffectorItem(getContext());
        item.nameLabel.setText(name);
        // The whole row toggles the effect, while the settings icon inside it has its own listener
        // and opens settings instead.
        item.setOnClickListener(this.indicatorClickListener);
        item.settingButton.setOnClickListener(this.settingClickListener);

        // Five density-independent pixels of space under each row.
        int margin = (int)(5 * getResources().getDisplayMetrics().density);

        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, margin);

        this.addView(item, params);
        this.effectItems.add(item);
    }

    public void refreshIndicators() {
        Instrument track = SoundEngine.getInstance().activeTrack;

        // Loops over Instrument.FILTER_COUNT rather than effectItems.size(), so at least that many
        // rows must exist or get(i) throws.
        for (int i = 0; i < Instrument.FILTER_COUNT; ++i) {
            // An enabled effect shows bulb_normal and a disabled one shows bulb_light; the tap
            // handler below uses the same mapping.
            int resId = track.effects[i].isEnabled() ?
                    R.drawable.bulb_normal : R.drawable.bulb_light;
            this.effectItems.get(i).indicator.setBackgroundResource(resId);
        }
    }

    public void setCallback(EffectorListener callback) {
        this.callback = callback;
    }

    public interface EffectorListener {
        void onEffectSettingClick(int index);
    }

    private OnClickListener indicatorClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < Instrument.FILTER_COUNT; ++i) {
                if (v == effectItems.get(i)) {
                    Instrument track = SoundEngine.getInstance().activeTrack;
                    // on holds the state before the toggle. For example, an effect that was on is
                    // now off, so the row gets bulb_light.
                    boolean on = track.effects[i].isEnabled();
                    track.effects[i].setEnabled(!on);

                    effectItems.get(i).indicator.setBackgroundResource(
                            on ? R.drawable.bulb_light : R.drawable.bulb_normal);

                    break;
                }
            }
        }
    };

    private OnClickListener settingClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row is found by comparing the clicked view with each row's settings icon, and
            // its index is what the listener receives.
            for (int i = 0; i < Instrument.FILTER_COUNT; ++i) {
                if (v == effectItems.get(i).settingButton) {
                    if (callback != null) {
                        callback.onEffectSettingClick(i);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Inflates effector_item into itself and keeps the three child views that the group reads and
     * changes.
     */
    private class EffectorItem extends RelativeLayout {
        public View indicator;
        public TextView nameLabel;
        public ImageView settingButton;

        public EffectorItem(Context context) {
            super(context);

            inflate(context, R.layout.effector_item, this);

            this.indicator = findViewById(R.id.effectIndicator);
            this.nameLabel = (TextView)findViewById(R.id.effectNameLabel);
            this.settingButton = (ImageView)findViewById(R.id.effectSetting);
        }
    }
}
