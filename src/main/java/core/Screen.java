package core;

import com.ralvidor.bc.midlet.MainBC;

/**
 * A screen that MainBC shows: it receives the state it came from, the MIDlet that leads on, and
 * the host's pause, resume and exit.
 */
public interface Screen {

    void handleEvent(int event, Object[] args);

    /**
     * The MIDlet handed here is the one that leads on from this screen.
     */
    void setMidlet(MainBC midlet);

    void onStart();

    void onStop();

    void onDispose();
}
