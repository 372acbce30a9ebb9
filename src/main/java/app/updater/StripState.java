/*
 * The strip's computed window size and position, its drag bounds and edge margin, and its position
 * as fractions of the bounds, shared by RestoreStrip's layout and drag code; and the check of a
 * packed appearance code.
 */
package app.updater;

public final class StripState {
    public int width, height, x, y, maxX, maxY, edgeMargin;
    public float xFraction, yFraction;
    public boolean rightSide, pinned;

    // Returns the packed code mode * 1000 + scale percent when it passes applyMode's rule, else 0.
    public static int parseLayoutCode(String value) {
        try {
            int code = Integer.parseInt(value);
            int mode = code / 1000;
            int scale = code % 1000;
            return mode < 0 || mode > 3 || scale < 72 || scale > 100 ? 0 : code;
        } catch (NumberFormatException | NullPointerException invalid) {
            return 0;
        }
    }
}
