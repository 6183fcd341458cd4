package app.core;

import java.util.TimerTask;

/**
 * Ends the balance warning that WagerCanvas.scheduleRedraw starts.
 */
class FlagResetTask extends TimerTask {

    private final WagerCanvas canvas;

    FlagResetTask(WagerCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        // Cleared before the repaint, so the next paint drops the warning.
        canvas.clearPending = false;
        canvas.repaint();
    }
}
