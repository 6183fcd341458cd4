package app.core;

/**
 * Repaints a network race once a second, so the entries-close countdown moves.
 */
class ViewRepaintTask extends CanvasRepaintTask {

    /**
     * Same repaint tick as CanvasRepaintTask. It adds nothing of its own.
     */
    ViewRepaintTask(RaceBrowserScreen canvas) {
        super(canvas);
    }
}
