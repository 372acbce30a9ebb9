/*
 * Runs one of three RestoreStrip actions, chosen by the step number given at construction.
 */
package app.updater;

// Delayed strip steps: the long-press collapse, and showing the moved page one frame later.
public final class StripTask implements Runnable {
    public final int step;
    public final RestoreStrip strip;

    public StripTask(RestoreStrip strip, int step) {
        this.step = step;
        this.strip = strip;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0:
                RestoreStrip.pauseWeb(strip);
                break;
            case 1:
                // attach sets alpha to 0 and posts step 1, so chaining through step 2 delays the
                // reveal by a second animation frame.
                strip.webView.postOnAnimation(new StripTask(strip, 2));
                break;
            default:
                strip.webView.setAlpha(1f);
        }
    }
}
