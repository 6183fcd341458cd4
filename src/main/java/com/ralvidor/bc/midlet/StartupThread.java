package com.ralvidor.bc.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import app.intro.IntroCanvas;
import app.options.GameOptions;

/**
 * Class to control application startup. This class creates a thread that
 * displays the intro and creates a SplashAnimator to display the loading
 * animation. An InitThread is passed in by the MainBC to run RMS
 * initializing code. This method then waits for the InitThread to complete.
 *
 */
class StartupThread extends Thread {

    private final Thread initThread;
    private final MainBC midlet;

    StartupThread( MainBC midlet, Thread initThread )
    {
        this.midlet = midlet;
        this.initThread = initThread;
    }

    public final void run()
    {

        // RMS Check
        GameOptions.loadOptions();


        MainBC.setScreenState( midlet, 0 );

        IntroCanvas intro = new IntroCanvas();
        MainBC.setCurrentScreen( midlet, intro );

        Graphics g = intro.getDrawGraphics();
        // The draw graphics are taken before the intro is shown and are shared with SplashAnimator
        // to draw onto the intro.
        Display.getDisplay( midlet ).setCurrent( intro );

        // Intro
        Thread introThread = new Thread( intro );
        introThread.start();

        try {
            // The intro runs to the end before the loading animation starts.
            introThread.join();
        } catch( InterruptedException e ) {
        }

        //Start Splash
        SplashAnimator animator = new SplashAnimator( intro, g,
                ( ( intro.getWidth() - 70 ) >> 1 ),
                ( intro.getHeight() - 40 ) );
        animator.start();

        // Init Thread
        initThread.start();

        try {
            // Keeps the animation on screen for at least 1.5 s even when store setup finishes
            // sooner.
            Thread.sleep( 1500 );
        } catch( Exception ignore ) {
        }

        try {
            initThread.join();
        } catch( Exception ignore ) {
        }

        // Stopped only after the stores exist, so the screen that follows can use them.
        animator.stopAnimation();
        animator = null;

        intro = null;

        g = null;

        // Move on from the intro.
        MainBC.requestExit( midlet );
    }
}
