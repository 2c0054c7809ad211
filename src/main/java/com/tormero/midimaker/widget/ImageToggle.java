/*
 * An image view that flips a checked flag on each click, shows the background and image for the
 * current state, and then reports the flip to an optional listener. Each background is a drawable
 * resource when one is given and otherwise a plain colour; the image is only replaced when a
 * resource is set for that state.
 */
package com.tormero.midimaker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.tormero.midimaker.R;

public class ImageToggle extends ImageView implements View.OnClickListener {
    private boolean checked;
    /**
     * -1 marks "no resource" and makes refreshState fall back to the matching colour field.
     */
    private int uncheckedBackgroundRes = -1;
    private int checkedBackgroundRes = -1;
    private int uncheckedBackgroundColor = Color.DKGRAY;
    private int checkedBackgroundColor = Color.BLACK;
    private int uncheckedImageRes = -1;
    private int checkedImageRes = -1;
    private ToggleListener toggleListener = null;

    public ImageToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageToggle);
        // Styleable entries are read by position; the padding defaults to 5 pixels when the first
        // entry is absent.
        int padding = (int) typedArray.getDimension(0, 5);
        setPadding(padding, padding, padding, padding);
        setScaleType(ScaleType.FIT_CENTER);
        setOnClickListener(this);

        uncheckedBackgroundRes = typedArray.getResourceId(1, -1);
        if (-1 == uncheckedBackgroundRes) {
            // Only read when no resource is given for that state; a missing colour yields 0, which
            // is fully transparent.
            uncheckedBackgroundColor = typedArray.getColor(1, 0);
        }
        checkedBackgroundRes = typedArray.getResourceId(2, -1);
        if (-1 == checkedBackgroundRes) {
            checkedBackgroundColor = typedArray.getColor(2, 0);
        }
        uncheckedImageRes = typedArray.getResourceId(3, -1);
        checkedImageRes = typedArray.getResourceId(4, -1);
        // Recycled once the attributes are copied into fields, so typedArray must not be used
        // after this.
        typedArray.recycle();

        refreshState();
    }

    @Override
    public void onClick(View view){
        checked = !checked;
        refreshState();
        if(null != toggleListener) {
            toggleListener.onToggled(this, checked);
        }
    }

    /**
     * When the image resource for a state is -1 the image already shown stays, so a toggle with
     * one image id shows it in both states.
     */
    private void refreshState() {
        if(checked) {
            if(-1 == checkedBackgroundRes) {
                setBackgroundColor(checkedBackgroundColor);
            }
            else {
                setBackgroundResource(checkedBackgroundRes);
            }
            if(-1 != checkedImageRes) {
                setImageResource(checkedImageRes);
            }
        }
        else {
            if(-1 == uncheckedBackgroundRes) {
                setBackgroundColor(uncheckedBackgroundColor);
            }
            else {
                setBackgroundResource(uncheckedBackgroundRes);
            }
            if(-1 != uncheckedImageRes) {
                setImageResource(uncheckedImageRes);
            }
        }
		invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Updates the look without calling toggleListener, so code can sync the toggle to a model
     * without getting a callback.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshState();
    }

    /**
     * Setting ids for background
     */
    public void setBackgroundIds(int uncheckedRes, int checkedRes) {
        this.uncheckedBackgroundRes = uncheckedRes;
        this.checkedBackgroundRes = checkedRes;
        refreshState();
    }

    /**
     * setting ids for image
     */
    public void setImageIds(int uncheckedRes, int checkedRes) {
        this.uncheckedImageRes = uncheckedRes;
        this.checkedImageRes = checkedRes;
        refreshState();
    }

    public void setToggleListener(ToggleListener listener) {
        toggleListener = listener;
    }

    public interface ToggleListener {
        void onToggled(ImageToggle toggle, boolean checked);
    }
}
