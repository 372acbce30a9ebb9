/*
 * The strip's computed window size and position, shared by RestoreStrip's layout and drag code
 * (RestoreStrip documents what each field holds), and the check of a packed appearance code.
 */
package app.updater;

public final class StripState {
    public int mode, x, y, width, left, top, right;
    public float scale, alpha;
    public boolean compact, pinned;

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
