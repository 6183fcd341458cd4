package com.ralvidor.bc.midlet;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import app.core.MainMenuCanvas;
import app.race.Horse;
import app.race.Owner;
import app.ui.GameCanvasScreen;

/**
 * Runs the MIDlet in MicroEmulator's headless host, as a player runs it, and presses its keys.
 */
public final class Game {

    /**
     * Negative, so these never clash with the positive keypad codes from Canvas.KEY_NUM0 upward
     * that type() sends; press() hands them straight to keyPressed.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int BACK = -21, OPTIONS = -22;

    private Game() {
    }

    /** Starts the MIDlet once per test JVM, with the JAD's properties, and waits for the main menu. */
    public static MainMenuCanvas start() {
        // Only the first call launches the host. Later tests in the same JVM reuse the running
        // MIDlet and whatever state earlier tests left behind.
        if (MainBC.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                    new File("game.jad").getAbsolutePath(), MainBC.class.getName()});
        }
        return waitFor(MainMenuCanvas.class);
    }

    /** Turns the first-run tutorials off in the options. */
    public static void tutorialsOff() {
        MainMenuCanvas menu = waitFor(MainMenuCanvas.class);
        // DOWN presses needed to reach Options, which sits 3 rows from the end when a game is
        // saved and 2 when not. For example, 6 items with no save gives 4 presses.
        int options = ((String[]) field(menu, "items")).length - (Owner.getInstance().isSaved() ? 3 : 2);
        for (int i = 0; i < options; i++) {
            press(DOWN);
        }
        press(FIRE, LEFT, BACK);
        // These undo the DOWN presses, so the cursor ends where it started.
        for (int i = 0; i < options; i++) {
            press(UP);
        }
    }

    /** Starts a new game from the start menu with an owner of that name. */
    public static void newGame(String name) {
        waitFor(MainMenuCanvas.class);
        press(FIRE);
        waitFor(app.core.FlagSetupCanvas.class);
        type(name);
        press(FIRE, FIRE, FIRE);
        waitFor(MainMenuCanvas.class);
    }

    /** From the season menu, buys the first horse for sale, keeps its name and leaves the stables. */
    public static Horse buyHorse() {
        press(FIRE); // Visit Stables
        waitFor(app.core.HorseTrainingScreen.class);
        press(FIRE, FIRE);
        Horse horse = Owner.getInstance().horse;
        press(BACK);
        waitFor(MainMenuCanvas.class);
        return horse;
    }

    public static Object current() {
        return MainBC.instance == null ? null : Display.getDisplay(MainBC.instance).getCurrent();
    }

    /** Waits until a screen of the class is shown and has been painted. */
    public static <T> T waitFor(Class<T> type) {
        long end = System.currentTimeMillis() + 30000L;
        while (System.currentTimeMillis() < end) {
            Object now = current();
            // Every type waited for must be a Canvas, or the cast fails. isShown skips a screen
            // that has been set but is not yet on the display.
            if (type.isInstance(now) && ((Canvas) now).isShown()) {
                // A screen replaced within 300 ms is not returned, and the one returned has had
                // time to paint.
                pause(300);
                if (current() == now) {
                    return type.cast(now);
                }
            }
            pause(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown, but " + current());
    }

    /** Presses and releases a key on the current screen, on the host's event thread. */
    public static void press(int... keys) {
        for (final int key : keys) {
            // Read again for each key, because the previous key may have changed the screen.
            final GameCanvasScreen canvas = (GameCanvasScreen) current();
            final boolean[] done = new boolean[1];
            // callSerially runs the key on the host's event thread, so it never overlaps the
            // MIDlet's own event handling.
            Display.getDisplay(MainBC.instance).callSerially(new Runnable() {
                public void run() {
                    try {
                        canvas.keyPressed(key);
                        canvas.keyReleased(key);
                    } finally {
                        synchronized (done) {
                            done[0] = true;
                            done.notifyAll();
                        }
                    }
                }
            });
            long end = System.currentTimeMillis() + 10000L;
            synchronized (done) {
                // The flag is checked under the lock, so a notify that comes before the wait is
                // not lost. The 1 s wait makes sure the deadline is checked again.
                while (!done[0]) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("the host's event thread did not take the key " + key);
                    }
                    try {
                        done.wait(1000L);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            pause(150);
        }
    }

    /** Types text on the phone's keypad, as on a number key phone. */
    public static void type(String text) {
        // The array index is the number key, and a character's position in its string is its tap
        // count minus one. For example, 'c' in "abc2" is key 2 pressed 3 times. Characters found
        // on no key are skipped.
        String[] keys = {" 0", ".-,1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        for (char c : text.toLowerCase().toCharArray()) {
            for (int k = 0; k < keys.length; k++) {
                int taps = keys[k].indexOf(c);
                if (taps >= 0) {
                    for (int i = 0; i <= taps; i++) {
                        press(Canvas.KEY_NUM0 + k);
                    }
                    // Lets the multi-tap entry settle the letter, so a following letter on the
                    // same key is not read as more taps.
                    pause(1100);
                }
            }
        }
    }

    /**
     * Passing a Class reads a static field. Only fields declared on that exact class are found,
     * and any failure becomes an AssertionError.
     */
    public static Object field(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt status set; the pause then ends early.
            Thread.currentThread().interrupt();
        }
    }
}
