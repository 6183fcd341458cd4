package com.ralvidor.bc.midlet;

import static com.ralvidor.bc.midlet.Game.*;
import static org.junit.Assert.*;

import app.core.CreditsScreen;
import app.core.MainMenuCanvas;
import app.options.GameOptions;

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
        waitFor(CreditsScreen.class);
        press(BACK);
        menu = waitFor(MainMenuCanvas.class);
        assertEquals("back in the options", 3, field(menu, "state"));
        press(BACK);
        assertEquals(0, field(menu, "state"));

        press(DOWN, DOWN, DOWN, FIRE); // Exit
        for (int i = 0; i < 50 && field(MainBC.instance, "screenState").equals(3); i++) {
            pause(100);
        }
        GameOptions.firstRun = true;
        GameOptions.loadOptions();
        assertFalse("the option was saved", GameOptions.firstRun);
        assertTrue(RecordStore.listRecordStores().length > 0);
    }
}
