package app.core;

import java.util.TimerTask;

/**
 * Repaints the network race list once a second, so the entries-close countdown moves.
 */
class CanvasRepaintTask extends TimerTask {

    private final RaceBrowserScreen canvas;

    CanvasRepaintTask(RaceBrowserScreen canvas) {
        this.canvas = canvas;
    }

    /**
     * Runs on the timer's thread; repaint only asks for a paint and returns.
     */
    public final void run() {
        canvas.repaint();
    }
}
