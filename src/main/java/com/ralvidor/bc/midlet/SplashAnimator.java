/*
 * Animates five loading dots on a GameCanvasScreen until stopAnimation is called. In each frame of
 * about 80 ms, every dot is drawn through a 10x9 clip from the splash image cell picked by
 * MainBC's dot pattern, and then the canvas is flushed.
 */
package com.ralvidor.bc.midlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.GameCanvasScreen;

/**
 * Repaints a portion of the draw graphics as long as it is running. It is
 * used to create a loading bar effect while the game initializes.
 */
class SplashAnimator extends Thread {

    /**
     * Volatile so that a stop request from another thread ends the loop.
     */
    private volatile boolean running;
    private GameCanvasScreen canvas;
    private Graphics graphics;
    private Image splashImage;
    private int x;
    private int y;
    private int frameIndex = 0;

    public final void stopAnimation()
    {
        running = false;
    }

    public SplashAnimator( GameCanvasScreen canvas, Graphics graphics, int x, int y )
    {
        this.canvas = canvas;
        this.x = x;
        this.y = y;
        this.graphics = graphics;

        try {
            splashImage = Image.createImage( "/loading_splash.png" );
        } catch( IOException e ) {
            e.printStackTrace();
        }

        running = true;
    }

    public final void run()
    {
        int frameW = 10;
        int frameH = 9;

        while ( running ) {
            long time = System.currentTimeMillis();
            for ( int i = 0; i < 5; ++i ) {
                // Dots are 14 pixels apart, so i = 4 starts at x + 56.
                int curX = x + ( i * 2 ) * 7;

                graphics.setClip( curX, y, 10, 9 );

                // Shifting the image left by the cell offset shows one cell in the clip: value 4
                // gives 40, showing image columns 40 to 49.
                int startX = MainBC.getDotPattern()[frameIndex][i] * frameW;
                graphics.drawImage( splashImage, curX - startX, y,
                        Graphics.LEFT | Graphics.TOP );
            }
            canvas.flushGraphics();
            if ( ++frameIndex >= MainBC.getDotPattern().length ) {
                frameIndex = 0;
            }

            long curTime = System.currentTimeMillis();
            // A frame that takes over 80 ms skips the sleep and is not made up later.
            long sleepTime = 80 - ( curTime - time );
            if ( sleepTime >= 0 ) {
                try {
                    Thread.sleep( sleepTime );
                } catch( InterruptedException e ) {
                }
            }
        }
    }
}
