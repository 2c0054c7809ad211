/*
 * Builds a row of square cover plates for the installed sound packs, followed by an add plate, and
 * tracks which pack is selected. populate must run before any selection, since selectPack and
 * onClick search only the plates it created. Both of those routes store the pack path, restyle all
 * plates and notify the listener.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tormero.midimaker.R;

import project.AppPaths;
import project.SoundPacks;

import java.util.ArrayList;

public class SoundPackPicker extends LinearLayout implements View.OnClickListener {
    public interface SoundPackListener {
        void onPackSelected(String path);
        void onAddClick();
    }

    /**
     * Holds the pack plates only, not the add plate; each plate's tag is its pack path.
     */
    private ArrayList<ImageView> plates = new ArrayList<>();
    public String selectedPack;
    private SoundPackListener listener;

    public SoundPackPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds the row from scratch; new plates get no background until the next selection runs
     * updatePlates, and selectedPack keeps its old value.
     */
    public void populate() {
        removeAllViews();
        plates.clear();

        // Keeps only packs that are both installed and named in the order list, walking that list
        // backwards, so the last entry in order becomes the first plate.
        ArrayList<String> paths = new ArrayList<>();
        String[] possible = SoundPacks.installedPacks();
        String[] order = SoundPacks.packOrder();
        if (possible != null && order != null) {
            for (int i = order.length - 1; i >= 0; i--) {
                for (String f : possible) {
                    if (f.equals(order[i])) {
                        paths.add(f);
                        break;
                    }
                }
            }
        }

        int margin = (int) (2 * getResources().getDisplayMetrics().density);
        int wh = (int) (80 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < paths.size(); i++) {
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            LayoutParams lp = new LayoutParams(wh, wh);
            lp.setMargins(margin, margin, 0, margin);
            // The cover is loaded from the pack's folder; if it cannot be loaded, the plate stays
            // without an image.
            Drawable d = Drawable.createFromPath(AppPaths.samplesDir + paths.get(i) + "/cover.png");
            if (d != null) {
                iv.setImageDrawable(d);

            }
            iv.setTag(paths.get(i));
            iv.setOnClickListener(this);
            addView(iv, lp);

            plates.add(iv);

        }

        // The add plate is not in plates, so it can never be selected, and its clicks go only to
        // onAddClick.
        ImageView iv = new ImageView(getContext());
        iv.setBackgroundResource(R.drawable.plate_normal);
        iv.setImageResource(R.drawable.add);
        iv.setImageAlpha(100);
        int p = (int) (28 * getResources().getDisplayMetrics().density);
        iv.setPadding(p, p, p, p);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams lp = new LayoutParams(wh, wh);
        lp.setMargins(margin, margin, margin, margin);
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddClick();
                }
            }
        });
        addView(iv, lp);
    }

    /**
     * Only the plate whose tag equals selectedPack gets the selected background.
     */
    private void updatePlates() {
        for (ImageView iv : plates) {
            if (iv.getTag().equals(selectedPack)) {
                iv.setBackgroundResource(R.drawable.plate_selected);
            } else {
                iv.setBackgroundResource(R.drawable.plate_normal);
            }
            // Setting a background can replace the padding with the drawable's own, so the padding
            // is applied again after each change.
            int padding = (int) (5 * getResources().getDisplayMetrics().density);
            iv.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Programmatically select a pack in the picker
     * @param pack Pack path
     * @return true if the pack is shown in the picker
     */
    public boolean selectPack(String pack) {
        for (ImageView iv : plates) {
            if (iv.getTag().equals(pack)) {
                selectedPack = pack;
                updatePlates();
                if (listener != null) {
                    listener.onPackSelected(selectedPack);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * The first plate holds the last matching entry of the order list.
     */
    public void selectFirst() {
        if (plates.size() != 0) {
            selectPack((String) plates.get(0).getTag());
        }
    }

    public void setCallback(SoundPackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The add plate has its own listener, so only pack plates arrive here, and a match is
        // selected the same way selectPack does it.
        for (ImageView iv : plates) {
            if (v == iv) {
                selectedPack = (String) iv.getTag();
                updatePlates();
                if (listener != null) {
                    listener.onPackSelected(selectedPack);
                }
                break;
            }
        }
    }

}
