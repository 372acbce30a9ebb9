/*
 * Tapping the restore button expands the collapsed strip back to the page through
 * setCollapsed(false).
 */
package app.updater;

import android.view.View;

public final class StripClickListener implements View.OnClickListener {
    public final RestoreStrip strip;

    public StripClickListener(RestoreStrip strip) {
        this.strip = strip;
    }

    @Override
    public final void onClick(View view) {
        strip.setCollapsed(false);
    }
}
