/*
 * Runs the game's lifecycle and screen flow. The constructor checks free memory, and the first
 * startApp either shows a blocking error alert or starts the boot threads; later calls resume the
 * current screen. navigate is a two-step state machine: from an ordinary screen it picks a target
 * state and shows the shared blank FrameCanvas, and that frame's paint calls navigate again to
 * restore the saved states and build the target screen. StartupThread reaches the state fields
 * through the static accessors.
 */
package com.ralvidor.bc.midlet;

import app.core.CreditsScreen;
import app.core.FlagSetupCanvas;
import app.core.HorseStatsCanvas;
import app.core.HorseTrainingScreen;
import app.core.LoginCanvas;
import app.core.MainMenuCanvas;
import core.Screen;
import app.core.RaceBrowserScreen;
import app.core.RaceCanvas;
import app.core.TutorialScreen;
import app.core.WagerCanvas;

import app.intro.IntroCanvas;
import app.options.GameOptions;
import app.race.HorseRecordStore;
import app.race.Owner;
import app.race.RaceCalendarStore;

import net.GatewayClient;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet
 */
public class MainBC extends MIDlet implements CommandListener {

    /**
     * True until the first startApp call; later calls take the resume path instead of booting
     * again.
     */
    private boolean started = true;
    /**
     * Set once by the constructor: false when free memory after a collection is below 500000
     * bytes, which makes startApp show the error alert.
     */
    private boolean memoryOk = false;
    private boolean wasMediumLevel;
    public static MainBC instance;
    private Screen currentScreen = null;
    /**
     * -1 before any screen, 15 while the blank frame is shown, otherwise a case number of the
     * creation switch in navigate.
     */
    private int screenState = -1;
    private int previousState = -1;
    /**
     * One frame is reused for every transition; navigate compares currentScreen with it to tell
     * which step it is in.
     */
    private FrameCanvas frame = new FrameCanvas( this );
    /**
     * Sixteen frames of five values in 0..4. Each dot steps from 4 down to 0 and back, and each
     * dot trails the one before it by one frame.
     */
    private static final byte[][] dotPattern = {
        {3, 4, 4, 4, 4},
        {2, 3, 4, 4, 4},
        {1, 2, 3, 4, 4},
        {0, 1, 2, 3, 4},
        {0, 0, 1, 2, 3},
        {0, 0, 0, 1, 2},
        {0, 0, 0, 0, 1},
        {0, 0, 0, 0, 0},
        {1, 0, 0, 0, 0},
        {2, 1, 0, 0, 0},
        {3, 2, 1, 0, 0},
        {4, 3, 2, 1, 0},
        {4, 4, 3, 2, 1},
        {4, 4, 4, 3, 2},
        {4, 4, 4, 4, 3},
        {4, 4, 4, 4, 4}
    };

    public MainBC()
    {
        System.gc();
        if ( Runtime.getRuntime().freeMemory() < 500000 ) {
            memoryOk = false;
        } else {
            memoryOk = true;
        }

        // Set on each construction, so it holds the most recent MainBC.
        instance = this;
    }

    // Application Booting Code
    protected final void startApp()
    {
        if ( !memoryOk ) { // Out of memory. Notify the user about it.
            Alert alert = new Alert( "Cannot launch!", "Not enough memory available. Please close other applications and try again.",
                    null, AlertType.ERROR );
            // With a FOREVER timeout the alert stays until the user dismisses it, and
            // commandAction then ends the MIDlet.
            alert.setTimeout( Alert.FOREVER );
            alert.setCommandListener( this );
            Display.getDisplay( this ).setCurrent( alert );
        } else { // Everything looks fine. Proceed to loading screen.

            if ( started ) {

                started = false;
                // Not started here; StartupThread starts it after the intro and waits on it.
                InitThread init = new InitThread( this ); // Initialize blocking RMS.
                Thread bootUp = new StartupThread( this, init ); // Display splash screen.
                bootUp.start();

            } else {

                resumeApp();

            }
        }
    }

    // CommandListener callback method for Alert dismissal
    public final void commandAction( Command command, Displayable disp )
    {
        if ( disp instanceof Alert ) // In case memory is running low
        {
            notifyDestroyed( ); // Just exit.

        }
    }
    
    // Application Destruction Code
    protected final void destroyApp( boolean unconditional )
    {
        if ( currentScreen != null ) {
            currentScreen.onDispose();
        }
        saveState(); // Save state when app is destroyed.
    }

    // Application Pause Code
    protected final void pauseApp()
    {
        // Remembered before the LEVEL_EASY call so resumeApp can repeat the LEVEL_MEDIUM call.
        wasMediumLevel = GameOptions.getLevel() == GameOptions.LEVEL_MEDIUM;
        GameOptions.getTierLimit( GameOptions.LEVEL_EASY );
        if ( currentScreen != null ) {
            currentScreen.onStop();
        }
    }

    // Application Resume Code
    public final void resumeApp()
    {
        if ( wasMediumLevel ) {
            GameOptions.getTierLimit( GameOptions.LEVEL_MEDIUM );
        }
        if ( currentScreen != null ) {
            currentScreen.onStart();
        }
    }

    
    /**
     * Example: on the menu (state 3) in a first run, event 9 gives target 5. The frame is shown
     * with previousState 3 and targetState 5. Its paint calls back, case 15 restores state 3, and
     * TutorialScreen(1, 0) is built and receives event 3.
     */
    public final void navigate( int event, Object[] args )
    {

        Screen canvas = null;
        int newState = -1;

        // Pick the next state from the current one.
        switch ( screenState ) {
            case -1:
                newState = 0;
                break;
            case 0:
            case 2:
            case 4:
            case 8:
            case 9:
                newState = 3;
                break;
            case 1:
            case 7:
            case 12:
            case 13:
                newState = 11;
                break;
            case 3: {
                // In a first run, events 9 and 11 from the menu go to tutorial states 5 and 7. Any
                // other event, including -1 which ends the MIDlet, is used as the next state.
                if ( GameOptions.firstRun ) {
                    if ( event == 9 ) {
                        newState = 5;
                    } else if ( event == 11 ) {
                        newState = 7;
                    } else {
                        newState = event;
                    }
                } else {
                    newState = event;
                }
                
                break;
            }
            case 5:
                newState = 9;
                break;
            case 6:
                newState = 14;
                break;
            case 10:
                // Leaving login refreshes hints from the gateway's login status. It returns to the
                // menu if login was opened from there and to the race browser otherwise.
                GameOptions.setHints(GatewayClient.getInstance().isLoggedIn());
                if (previousState == 3) newState = 3;
                else newState = 11;
                break;
            case 11: {
                if ( GameOptions.firstRun ) {
                    if ( event == 14 ) {
                        newState = 6;
                    } else {
                        newState = event;
                    }
                } else {
                    newState = event;
                }
                
                
                break;
            }
            case 14:
                newState = event;
                break;
            case 15: {
                // Leaving the blank frame: restore the pending state and try
                // to free up to 300k before building the next screen.
                newState = frame.targetState;
                // Drops the frame from the state history, so the new screen gets the state before
                // the frame as its event and case 10 sees its real predecessor.
                screenState = frame.previousState;
                int retry = 0;
                // A round counts toward the limit of three only when its sleep completes.
                while ( Runtime.getRuntime().freeMemory() < 300000 && retry < 3 ) {
                    System.gc();
                    try {
                        Thread.sleep( 100 );
                        retry++;
                    } catch( Exception ex ) {
                    }
                }

                break;
            }

        } // End switch

        // A call from an ordinary screen always detours through the frame. The call from the
        // frame's paint finds currentScreen equal to frame and builds the target.
        if ( currentScreen != frame ) {
            // Show the blank frame first; its paint continues to the new
            // screen.
            frame.previousState = screenState;
            frame.targetState = newState;
            newState = 15;
        }

        switch ( newState ) { // Create new objects based on navigation flag.

            case -1:
                // Builds no screen, so the display is left as it is while the MIDlet is destroyed.
                finishMidlet();
                break;
            case 0:
                canvas = new IntroCanvas();
                break;
            case 1:
                canvas = new IntroCanvas();
                ( (IntroCanvas) canvas ).playIntro();
                break;
            case 2:
                canvas = new CreditsScreen();
                break;
            case 3:
                canvas = new MainMenuCanvas();
                break;
            case 4:
                canvas = new TutorialScreen(0, -1);
                break;
            case 5:
                canvas = new TutorialScreen(1, 0);
                break;
            case 6:
                canvas = new TutorialScreen(1, 2);
                break;
            case 7:
                canvas = new TutorialScreen(1, 1);
                break;
            case 8:
                canvas = new FlagSetupCanvas();
                break;
            case 9:
                canvas = new HorseTrainingScreen();
                break;
            case 10:
                canvas = new LoginCanvas();
                break;
            case 11:
                canvas = new RaceBrowserScreen();
                break;
            case 12:
                canvas = new HorseStatsCanvas();
                break;
            case 13:
                canvas = new RaceCanvas();
                break;
            case 14:
                canvas = new WagerCanvas();
                break;
            case 15:
                // handleEvent sets the frame's pending flag again, so its next paint resumes
                // navigation.
                canvas = frame;
                break;
        } // End switch

        // Null for -1 or a state with no case; the state fields and display then stay unchanged.
        if ( canvas != null ) {
            previousState = screenState;
            currentScreen = canvas;
            screenState = newState;
            canvas.handleEvent( previousState, args ); // Previous state as event
            // Comes after handleEvent but before setCurrent, so the frame has its midlet when it
            // first paints.
            canvas.setMidlet( this );
            Display.getDisplay( this ).setCurrent( (Displayable) currentScreen );
        }

        // States 13, -1, 0 and 1 use LEVEL_HARD; every other state, including the frame's 15, uses
        // LEVEL_MEDIUM.
        if (screenState != 13 &&
            screenState != -1 &&
            screenState != 0 &&
            screenState != 1) GameOptions.getTierLimit( GameOptions.LEVEL_MEDIUM );
        else GameOptions.getTierLimit( GameOptions.LEVEL_HARD );

        // The state 1 screen runs its own loop.
        if ( screenState == 1 ) {
            new Thread( (Runnable) currentScreen ).start();
        }

        // Runs on both steps, so each transition collects twice.
        System.gc();
        // Brief pause after collecting.
        try {
            Thread.sleep( 100 );
        } catch( Exception ex ) {
        }
    }

    // Creates the store instances ahead of use.
    private void createStores()
    {
        // getInstance creates each store on first use; InitThread runs this while the splash
        // animates.
        HorseRecordStore.getInstance();
        RaceCalendarStore.getInstance();
        Owner.getInstance();
    }

    // Only to be called when the application is being exited.
    private void saveState()
    {
        GameOptions.saveOptions();
        GameOptions.init();
        HorseRecordStore.getInstance().close();
        Owner.getInstance().clear();
    }

    // Continues navigation from the current screen without an event.
    private void exitGame()
    {
        // Event -1 exits only where the state passes the event on (3, 11, 14). From state 0 it
        // leads to the menu.
        navigate( -1, null );
    }

    // Shuts down the midlet by destroying resources.
    private void finishMidlet()
    {
        destroyApp( true );
        notifyDestroyed();
    }

    // #########################
    // ACCESS COMPONENT METHODS
    // ########################
    /*
     * Creates the stores. This is called from the InitThread while the splash
     * animation runs.
     */
    static final void createStoresOf( MainBC midlet )
    {
        midlet.createStores();
    }

    /**
     * StartupThread uses this to set state 0 before its first navigate; returns the value set.
     */
    static final int setScreenState( MainBC midlet, int state )
    {
        midlet.screenState = state;
        return state;
    }

    static final Screen setCurrentScreen( MainBC midlet, Screen screen )
    {
        midlet.currentScreen = screen;
        return screen;
    }

    static final void requestExit( MainBC midlet )
    {
        midlet.exitGame();
    }

    /**
     * Returns the shared array itself, so callers must not change it.
     */
    static final byte[][] getDotPattern()
    {
        return dotPattern;
    }
}
