/*
 * Drives the game from its first start through the main menu: it turns tutorials off in Options
 * and opens the credits. It then interrupts the credits as a phone call would, resumes, and checks
 * they scroll again. Finally it backs out, exits, and confirms the tutorial setting was written to
 * a record store. It relies on static state shared with the game, chiefly MainBC.instance and
 * GameOptions.firstRun.
 */
package com.ralvidor.bc.midlet;

import static com.ralvidor.bc.midlet.Game.*;
import static org.junit.Assert.*;

import app.core.CreditsScreen;
import app.core.MainMenuCanvas;
import app.options.GameOptions;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheMenuWhoseOptionsAreSavedOnExit() throws Exception {
        MainMenuCanvas menu = start();
        assertEquals(3, field(MainBC.instance, "screenState"));
        assertTrue("a first start has tutorials on", GameOptions.firstRun);

        press(DOWN, DOWN, FIRE); // Options
        assertEquals(3, field(menu, "state"));
        press(FIRE); // TUTORIALS Off
        assertFalse(GameOptions.firstRun);
        press(DOWN, DOWN, FIRE); // CREDITS
        CreditsScreen credits = waitFor(CreditsScreen.class);
        // The order matters: pauseApp, a foreign screen, the credits made current again, then
        // startApp. The scroll check below fails if the credits stay still after it.
        MainBC.instance.pauseApp(); // a call: the phone shows its own screen, then the game's again
        Display.getDisplay(MainBC.instance).setCurrent(new Form("call"));
        pause(500);
        Display.getDisplay(MainBC.instance).setCurrent(credits);
        waitFor(CreditsScreen.class);
        MainBC.instance.startApp();
        int scrolled = 0;
        // Samples scrollY 24 times about 50 ms apart and sums only forward moves. A jump back to
        // the top adds nothing; for example, last 200 and now 0 adds 0.
        for (int i = 0, last = (Integer) field(credits, "scrollY"); i < 24; i++) {
            pause(50);
            int now = (Integer) field(credits, "scrollY");
            scrolled += Math.max(0, now - last);
            last = now;
        }
        assertTrue("the credits scroll again, at one speed: " + scrolled, scrolled > 0 && scrolled < 10000);
        press(BACK);
        menu = waitFor(MainMenuCanvas.class);
        assertEquals("back in the options", 3, field(menu, "state"));
        press(BACK);
        assertEquals(0, field(menu, "state"));

        press(DOWN, DOWN, DOWN, FIRE); // Exit
        // Exit is not assumed to be immediate, so this waits up to 50 rounds of 100 ms for
        // screenState to leave 3.
        for (int i = 0; i < 50 && field(MainBC.instance, "screenState").equals(3); i++) {
            pause(100);
        }
        // Setting firstRun back to true first makes the next assertFalse prove the value came from
        // storage.
        GameOptions.firstRun = true;
        GameOptions.loadOptions();
        assertFalse("the option was saved", GameOptions.firstRun);
        assertTrue(RecordStore.listRecordStores().length > 0);
    }
}
