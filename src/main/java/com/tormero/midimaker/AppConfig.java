package com.tormero.midimaker;

/**
 * Sizes and editing modes shared by the activity and the views. MainActivity sets the sizes
 * from the dimens in onCreate; the divisors start non-zero so nothing divides by 0 before that.
 */
public class AppConfig {

    public static int tickWidth = 1;            // arrangement px per tick (64 ticks a bar)
    public static int barWidth = 64;            // arrangement px per bar, 64 * tickWidth
    public static int cellWidth;                // editor grid cell (4 / gridZoom ticks) in px
    public static int sequenceWidth;            // 64 editor cells
    public static int keyHeight;                // piano key and piano-roll row height
    public static int drumButtonHeight;         // drum button and step-sequence row height
    public static int gridZoom = 1;             // piano-roll cells per 4 ticks: 1, 2 or 4
    public static int toolMode;                 // ruler tap: 0 playhead, 1 loop start, 2 loop end
    public static boolean copyOnCreate;         // new sections and envelope clips copy the selected one
    public static boolean scrollEnabled = true; // the arrangement ruler can be dragged sideways
}
