package app.core;

import app.race.RaceSimulator;

/**
 * Runs the race while RaceCanvas shows "Call to the post", then lets the canvas go on to the
 * gate. A race that already has its result (a downloaded network race) is not run again.
 */
class RunnerThread extends Thread {

    private final RaceCanvas canvas;

    RunnerThread(RaceCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        // Polls every 50 ms until the overlay has been drawn. Interrupts are ignored.
        while (!RaceCanvas.isOverlayDrawn(canvas)) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
        RaceSimulator race = RaceCanvas.getRaceData(canvas);
        // A logEnd of 0 means there is no result yet.
        if (race.logEnd == 0) {
            race.simulateRace();
        }
        // Cleared only once the result exists.
        RaceCanvas.setRunning(canvas, false);
    }
}
