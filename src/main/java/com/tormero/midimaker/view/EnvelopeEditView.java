/*
 * Edits the points of the segment that SoundEngine.selectedEvent currently holds, on a grid of
 * cells where each step equals 4 ticks. onDraw draws a reference line, the step grid, the lines
 * between points and a bitmap handle on each point; it draws nothing while no segment is selected.
 * A press snaps to the nearest step. It then does one of three things: it deletes a point when the
 * press lands on that point's handle, it grabs a point that already sits on that step, or it
 * inserts a new point in tick order. Dragging then moves the grabbed point between its neighbours
 * and sets its value. Every change to a point's tick calls updateBars on the segment.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tormero.midimaker.AppConfig;
import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.Point;
import com.tormero.midimaker.engine.Segment;
import com.tormero.midimaker.engine.SoundEngine;

public class EnvelopeEditView extends View {
    private Paint paint;
    /**
     * The point grabbed at touch-down, which the move events then edit; null when a press deleted
     * a point.
     */
    private Point selectedNode;
    private float nodeRadius;
    private Bitmap nodeBitmap;
    private float stepWidth;

    public EnvelopeEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);

        setBackgroundColor(ResourcesCompat.getColor(
                getResources(), R.color.bg_darker, null));
    }

    public void refresh() {
        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        this.stepWidth = AppConfig.cellWidth;

        this.nodeRadius = this.stepWidth * 0.4f;

        // The handle bitmap is redrawn at each measure, as a square with a side of twice the
        // radius, which is 0.8 of a cell. A zero size skips it, and onDraw then draws no handles.
        int size = (int)(2 * this.nodeRadius);
        if (size > 0) {
            this.nodeBitmap = null;
            this.nodeBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(this.nodeBitmap);
            Drawable brush = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.touch_node, null);

            brush.setBounds(0, 0, size, size);
            brush.draw(canvas);
        }

        // Width is fixed at 64 cells whatever the parent offers, while the height comes from the
        // spec.
        this.setMeasuredDimension(64 * AppConfig.cellWidth, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Segment section = SoundEngine.getInstance().selectedEvent;

        if (section == null) {
            return;
        }

        // Secondary line
        this.paint.setColor(
                ResourcesCompat.getColor(getResources(), R.color.light_blue_alpha, null));
        // The reference line sits at value 0.5 when the curve is muted and at 0.8 otherwise,
        // measured from the bottom.
        float lineY = getHeight() * (1 - (section.settings.mute ? 0.5f : 0.8f));
        canvas.drawLine(0, lineY, getWidth(), lineY, paint);

        // Grid lines
        for (int i = 1; i < 256; ++i) {
            this.paint.setColor(0x77000000);
            canvas.drawLine(i * this.stepWidth, 0, i * this.stepWidth, getHeight(), paint);

            // Every fourth line is drawn again, fully opaque, over the faint one.
            if (i % 4 == 0) {
                // Darker line every four steps
                this.paint.setColor(0xff000000);
                canvas.drawLine(i * this.stepWidth, 0, i * this.stepWidth, getHeight(), paint);
            }
        }

        // Draw lines
        this.paint.setColor(ResourcesCompat.getColor(getResources(), R.color.light_blue, null));
        for (int i = 0; i < section.points.size() - 1; ++i) {
            Point node1 = section.points.get(i);
            Point node2 = section.points.get(i + 1);

            canvas.drawLine(
                    node1.tick / 4 * this.stepWidth,
                    (1 - node1.value) * getHeight(),
                    node2.tick / 4 * this.stepWidth,
                    (1 - node2.value) * getHeight(),
                    paint);
        }

        // Draw nodes
        if (this.nodeBitmap != null) {
            for (Point node : section.points) {
                canvas.drawBitmap(
                        this.nodeBitmap,
                        node.tick / 4 * this.stepWidth - this.nodeRadius,
                        (1 - node.value) * getHeight() - this.nodeRadius,
                        paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.offsetLocation(getScrollX(), getScrollY());

        int action = event.getAction();

        Segment section = SoundEngine.getInstance().selectedEvent;

        // Snap to the step grid (4 ticks per step)
        int nodeTick = (int)((event.getX() + this.stepWidth / 2) / this.stepWidth) * 4;
        // Clamped to 0..4096 ticks.
        nodeTick = Math.max(0, Math.min(256 * 16, nodeTick));

        // Value is 1 at the top edge and 0 at the bottom, clamped when the finger leaves the view.
        float value = Math.max(0, Math.min(1, 1 - event.getY() / getHeight()));

        if (action == MotionEvent.ACTION_DOWN) {
            for (Point node : section.points) {
                if (node.tick == nodeTick) {
                    // Test if is removing the node
                    float topY = (1 - node.value) * getHeight() - this.nodeRadius;
                    float botY = (1 - node.value) * getHeight() + this.nodeRadius;

                    // Deletes the point only when the press is within one handle radius of it
                    // vertically, and never when that would leave fewer than two points.
                    if (event.getY() > topY && event.getY() < botY && section.points.size() > 2) {
                        // Remove the node
                        section.points.remove(node);
                        section.updateBars();
                        this.selectedNode = null;

                        this.invalidate();
                        return true;
                    }

                    // Modify this node, and do not add a new one
                    node.value = value;
                    this.selectedNode = node;
                    this.invalidate();
                    return true;
                }
            }

            // Add a new node
            Point node = new Point(nodeTick, value);
            this.selectedNode = node;

            // Inserts before the first point with a larger tick, so the list stays sorted; no
            // point can share this tick, because that case returned above.
            for (int i = 0; i < section.points.size(); ++i) {
                if (section.points.get(i).tick > nodeTick) {
                    section.points.add(i, node);
                    section.updateBars();
                    this.invalidate();
                    return true;
                }
            }

            section.points.add(node);
            section.updateBars();

            this.invalidate();
        }
        else if (action == MotionEvent.ACTION_MOVE) {
            if (this.selectedNode != null) {
                // Restrict the moving scope
                int max = 4097;
                int min = -1;

                int index = section.points.indexOf(this.selectedNode);
                if (index > 0) {
                    min = section.points.get(index - 1).tick;
                }

                if (index < section.points.size() - 1) {
                    max = section.points.get(index + 1).tick;
                }

                // The tick must stay strictly between the neighbours' ticks, which keeps the
                // points ordered and distinct. The value is still updated when the tick is
                // refused.
                if (nodeTick > min && nodeTick < max) {
                    // Set new node tick
                    this.selectedNode.tick = nodeTick;
                    section.updateBars();
                }

                // Set new node value
                this.selectedNode.value = value;

                this.invalidate();
            }
        }

        return true;
    }
}
