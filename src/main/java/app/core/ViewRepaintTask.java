package app.core;

import java.util.TimerTask;

/**
 * Repaints a network race once a second, so the entries-close countdown moves.
 */
class ViewRepaintTask extends TimerTask {

    private final RaceBrowserScreen canvas;

    ViewRepaintTask(RaceBrowserScreen canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        canvas.repaint();
    }
}
