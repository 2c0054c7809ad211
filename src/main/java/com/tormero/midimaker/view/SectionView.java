/*
 * Draws one arranged section of a track as a colored block and lets the user drag it along the
 * timeline or stretch it. onDraw picks a rendering by instrument type: pitched notes become
 * horizontal lines in one row per distinct key, drum parts become sample envelopes at each hit,
 * and audio clips become a waveform per bar. When the section is longer than its bar pattern, the
 * pattern is drawn repeatedly. Touches move or resize the section by whole bars, refuse overlaps
 * with other tracks of the same instrument, and ask the parent to lay out again. The section and
 * owner fields must be set before the view is drawn or touched.
 */
package com.tormero.midimaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.tormero.midimaker.AppConfig;
import com.tormero.midimaker.R;
import com.tormero.midimaker.engine.AudioFileClip;
import com.tormero.midimaker.engine.Instrument;
import com.tormero.midimaker.engine.MidiTrack;
import com.tormero.midimaker.engine.Note;
import com.tormero.midimaker.engine.NoteEvent;
import com.tormero.midimaker.engine.NotePart;
import com.tormero.midimaker.engine.NoteTrack;
import com.tormero.midimaker.engine.SoundEngine;
import com.tormero.midimaker.engine.Track;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import audio.AudioMath;

public class SectionView extends View {
    public Track section;
    /**
     * X where the current drag began, in content coordinates after the scroll offset is added.
     */
    private float downX;
    /**
     * Whole-bar offset of the drag already handled, so a MOVE event acts only when the bar count
     * changes.
     */
    private int lastOffset;
    /**
     * Chosen on ACTION_DOWN and kept for the whole drag: true shifts the start bar, false changes
     * the length.
     */
    private boolean moveMode;

    private Paint paint;
    /**
     * Reused on every frame instead of allocated. pitches collects the distinct keys, and
     * pitchRows maps each key to its row, with the lowest key in row 0.
     */
    private Set<Integer> pitches = new HashSet<>();
    private SparseIntArray pitchRows = new SparseIntArray();
    /**
     * Width of the grab zone at the right edge; a drag that starts within twice this width of the
     * right side resizes the section.
     */
    private float edgeWidth = 8 * getResources().getDisplayMetrics().density;
    public SectionCanvas owner;

    public SectionView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Indexes 0 to 3 each choose a paint color with a matching background; any other value falls
     * back to the index 0 style.
     */
    public void setStyle(int colorIndex) {
        switch (colorIndex) {
            case 0:
                paint.setColor(0xffdfb783);
                setBackgroundResource(R.drawable.section_bg_1);
                break;
            case 1:
                paint.setColor(0xff91dc9b);
                setBackgroundResource(R.drawable.section_bg_2);
                break;
            case 2:
                paint.setColor(0xffabbef8);
                setBackgroundResource(R.drawable.section_bg_3);
                break;
            case 3:
                paint.setColor(0xffcbd890);
                setBackgroundResource(R.drawable.section_bg_4);
                break;
            default:
                paint.setColor(0xffdfb783);
                setBackgroundResource(R.drawable.section_bg_1);
                break;
        }
    }

    /**
     * Draws bar i of the section from the clip's PCM data, with one path point per pixel column,
     * starting at x = i * barWidth.
     */
    private void drawWave(int i, AudioFileClip sf, Canvas canvas) {
        float lw = 1 * getResources().getDisplayMetrics().density;

        // This is the number of samples per pixel. A bar is slotSamples * 64 samples spread
        // over barWidth pixels, so 100 samples per tick and a 160 px bar give 6400 / 160 = 40.
        int step = SoundEngine.slotSamples * SoundEngine.TICKS_PER_BAR / AppConfig.barWidth;

        int count = AppConfig.barWidth;
        // A looping clip repeats its first loopBars bars, so view bar 5 of a 2-bar loop reads clip
        // bar 1.
        int index = sf.loop ? i % sf.loopBars : i;
        // When less than a full bar of samples remains, only as many columns as whole steps fit
        // are drawn, so the final bar of a clip ends short.
        if (sf.sampleCount - index * SoundEngine.slotSamples * SoundEngine.TICKS_PER_BAR < SoundEngine.slotSamples * SoundEngine.TICKS_PER_BAR) {
            count = (sf.sampleCount - index * SoundEngine.slotSamples * SoundEngine.TICKS_PER_BAR) / step;
        }

        Path path = new Path();
        float half = getHeight() / 2;
        path.moveTo(i * AppConfig.barWidth, half);

        for (int j = 0; j < count; j++) {
            ByteBuffer b = sf.data;
            short[] tmp = new short[step];
            for (int k = 0; k < step; k++) {
                // Samples are two bytes each, so the byte offset is the sample index times two.
                tmp[k] = b.getShort((index * SoundEngine.slotSamples * SoundEngine.TICKS_PER_BAR + j * step + k) * 2);
            }

            // AudioMath.amplitude reduces each column's step samples to a single level.
            float level = (float) AudioMath.amplitude(tmp, step);
            // A full-scale level rises 70 percent of the half height above center; on a 100 px
            // view, half of Short.MAX_VALUE lands at 50 - 0.5 * 0.7 * 50 = 32.5.
            float y = half - (level / Short.MAX_VALUE) * 0.7f * half;
            path.lineTo(i * AppConfig.barWidth + j, y);
        }

        // Returning to the center line and closing the path makes a filled shape above the center.
        path.lineTo(i * AppConfig.barWidth + count, half);
        path.close();

        canvas.drawPath(path, paint);
        // The same path is drawn again flipped vertically, with each y mapped to height - lw - y,
        // which gives the lower half of the waveform.
        canvas.save();
        canvas.translate(0, getHeight() - lw);
        canvas.scale(1, -1);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // types 0 and 2 hold notes with pitches, drawn as lines
        if (section.instrument.type == Instrument.TYPE_INSTRUMENT || section.instrument.type == Instrument.TYPE_SAMPLE) {
            MidiTrack mt = (MidiTrack) section;

            // Rows are rebuilt on each draw from the distinct keys sorted ascending, so the lowest
            // key sits at the bottom.
            pitches.clear();
            for (Note note : mt.notes) {
                pitches.add(note.key);
            }

            if (pitches.size() > 0) {
                Integer[] arr = new Integer[pitches.size()];
                pitches.toArray(arr);
                Arrays.sort(arr);
                pitchRows.clear();
                for (int i = 0; i < arr.length; i++) {
                    pitchRows.put(arr[i], i);
                }
                // The middle 60 percent of the height is split evenly into rows, leaving 20
                // percent above and below; with height 100 and three keys, each row is 20 px and
                // row 0 is centered at 100 - 20 - 0 - 10 = 70.
                float noteHeight = getHeight() * (1 - 2 * 0.2f) / arr.length;
                float offset = getHeight() * 0.2f;

                // Notes whose duration is not above this many ticks are skipped; any tickWidth
                // above 1 gives 0 here, so every note with positive duration is drawn.
                int lineLimit = (int) (1.0F / AppConfig.tickWidth);

                // The stored pattern of bars bars is drawn several times across barCount bars;
                // bars 2 and barCount 5 give 5 / 2 + 5 % 2 = 3 copies.
                int repeat = 1;
                if ((float) section.barCount / section.bars > 1) {
                    repeat = section.barCount / section.bars + section.barCount % section.bars;
                }

                for (int i = 0; i < repeat; i++) {
                    canvas.save();
                    // Each copy is shifted right by the pattern length in pixels.
                    canvas.translate(i * section.bars * AppConfig.barWidth, 0);
                    for (Note note : mt.notes) {
                        if (note.duration > lineLimit) {
                            int row = pitchRows.get(note.key);
                            float y = getHeight() - offset - row * noteHeight - noteHeight / 2;
                            // The end is pulled in by one tick so that adjacent notes on one row
                            // stay visibly separate.
                            canvas.drawLine(note.startTick * AppConfig.tickWidth, y,
                                    (note.startTick + note.duration - 1) * AppConfig.tickWidth, y, paint);
                        }
                    }
                    canvas.restore();
                }
            }
        } else if (section.instrument.type == Instrument.TYPE_DRUM) {
            NoteTrack nt = (NoteTrack) section;
            int repeat = 1;
            if ((float) section.barCount / section.bars > 1) {
                repeat = section.barCount / section.bars + section.barCount % section.bars;
            }
            // At tick scale, one pixel covers slotSamples / tickWidth samples.
            int step = SoundEngine.slotSamples / AppConfig.tickWidth;
            // Each part's source envelope is computed once and reused for every hit and copy;
            // trailing samples that do not fill a whole step are left out.
            for (NotePart np : nt.parts) {
                int count = np.source.sampleCount / step;
                short[] amp = new short[count];
                for (int i = 0; i < count; i++) {
                    ByteBuffer b = np.source.data;
                    short[] tmp = new short[step];
                    for (int k = 0; k < step; k++) {
                        tmp[k] = b.getShort((i * step + k) * 2);
                    }

                    amp[i] = AudioMath.amplitude(tmp, step);
                }

                // Each hit draws the envelope starting at its tick and mirrors it below the
                // center, the same way drawWave does.
                for (NoteEvent e : np.notes) {
                    for (int n = 0; n < repeat; n++) {
                        int sx = n * nt.bars * AppConfig.barWidth;
                        Path path = new Path();
                        path.moveTo(sx + e.tick * AppConfig.tickWidth, getHeight() / 2);
                        for (int i = 0; i < count; i++) {
                            float y = (1f - (float) amp[i] / Short.MAX_VALUE * 0.7f) * (getHeight() / 2);
                            path.lineTo(sx + e.tick * AppConfig.tickWidth + i, y);
                        }
                        path.lineTo(sx + e.tick * AppConfig.tickWidth + count, getHeight() / 2);
                        path.close();

                        canvas.drawPath(path, paint);
                        canvas.save();
                        canvas.translate(0, getHeight() - (int) (1 * getResources().getDisplayMetrics().density));
                        canvas.scale(1, -1);
                        canvas.drawPath(path, paint);
                        canvas.restore();
                    }
                }
            }
            // The center line spans the whole width, including stretches with no hits.
            canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, paint);
        } else if (section.instrument.type == Instrument.TYPE_AUDIO) {
            // For audio sections the instrument itself is the clip, and each bar is drawn
            // separately so that looping clips repeat per bar.
            AudioFileClip sf = (AudioFileClip) section.instrument;
            for (int i = 0; i < section.barCount; i++) {
                drawWave(i, sf, canvas);
            }
            canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Shifts the event into content coordinates so that downX and later X values stay
        // comparable while the view is scrolled.
        event.offsetLocation(getScrollX(), getScrollY());

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // dragging near the right edge resizes the section, elsewhere it moves
            moveMode = event.getX() < getWidth() - 2 * edgeWidth;
            downX = event.getX();
            lastOffset = 0;

            // Every press is handed to the owning canvas's selectSection before any drag happens.
            owner.selectSection(this);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The drag distance in whole bars is truncated toward zero and then lowered by one for
            // any leftward drag; with barWidth 160, +80 px gives 0, -80 px gives -1 and -160 px
            // gives -2.
            int offset = (int) ((event.getX() - downX) / AppConfig.barWidth);
            if (event.getX() - downX < 0) offset--;
            if (offset != lastOffset) {
                boolean changed = false;
                if (moveMode) {
                    // The new start must not be negative.
                    int newStart = section.startBar + offset;
                    if (newStart >= 0) {
                        changed = true;
                        // The move is refused if another track of the same instrument starts after
                        // the current start but before the moved end, or ends after the new start
                        // while starting before the current start.
                        for (Track check : section.instrument.notes) {
                            if (check != section) {
                                if ((check.startBar < newStart + section.barCount
                                        && check.startBar > section.startBar)
                                        || (check.startBar + check.barCount > newStart
                                        && check.startBar < section.startBar)) {
                                    changed = false;
                                    break;
                                }
                            }
                        }
                        if (changed) {
                            section.startBar = newStart;
                        }
                    }
                } else {
                    // A resize changes the length by the bars gained since the last step, and the
                    // length must stay at least one bar.
                    int newLength = section.barCount + offset - lastOffset;
                    if (newLength > 0) {
                        changed = true;
                        // Growing is refused if another track starts after this section's start
                        // but before its new end.
                        for (Track check : section.instrument.notes) {
                            if (check != section) {
                                if (check.startBar < section.startBar + newLength
                                        && check.startBar > section.startBar) {
                                    changed = false;
                                    break;
                                }
                            }
                        }
                        if (changed) {
                            section.barCount = newLength;
                        }
                    }
                }

                // The parent is asked to lay out again whether or not the change was accepted.
                getParent().requestLayout();
                // lastOffset advances even when the change is refused, so the same bar count is
                // not tried again.
                lastOffset = offset;

                return true;
            }
        }

        // Returning true for every event keeps this view receiving the rest of the gesture.
        return true;
    }
}
