package com.ralvidor.bc.midlet;

import core.Screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Blank canvas shown between two screens. Painting it continues the
 * navigation to the pending screen.
 */
class FrameCanvas extends Canvas implements Screen {

    public int targetState;
    public int previousState;
    private MainBC screenMidlet;
    private Object[] eventArgs;
    private boolean pending;
    private final MainBC midlet;

    // Constructor
    FrameCanvas( MainBC m )
    {
        midlet = m;
        setFullScreenMode( true );

    }

    // Painting Routine
    @Override
    public final void paint( Graphics g )
    {
        g.setColor( 0 ); // BG Color
        g.fillRect( 0, 0, getWidth(), getHeight() );
        // Navigation resumes from the first paint of each showing, so the blank frame has to be
        // painted once before the pending screen is built; state 15 in MainBC restores the saved
        // states here. Later paints of the same showing only clear the screen.
        if ( pending ) {
            pending = false;
            screenMidlet.navigate( targetState, eventArgs );
        }
    }

    // Screen Interface Methods
    
    public final void handleEvent( int event, Object[] args )
    {
        // Only the arguments are kept; the event (the previous state) is dropped, and the same
        // arguments are passed on to the pending screen.
        eventArgs = args;
        pending = true;
    }

    public final void setMidlet( MainBC m )
    {
        // Must be set before the first paint, or navigate is called on null.
        screenMidlet = m;
    }

    public final void onStart()
    {
    }

    public final void onStop()
    {
    }

    public final void onDispose()
    {
    }
}
