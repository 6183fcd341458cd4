package com.ralvidor.bc.midlet;

/**
 * Initializes the RMS objects in the game.
 */
class InitThread extends Thread {

    private final MainBC midlet;

    InitThread( MainBC midlet )
    {
        this.midlet = midlet;
    }

    public final void run()
    {
        // Blocks until the stores exist; StartupThread joins this thread before it leaves the
        // intro.
        MainBC.createStoresOf( midlet );
    }
}
