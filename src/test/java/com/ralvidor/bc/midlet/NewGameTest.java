/*
 * Starts a new game through the keys and checks its preconditions. Backing out of the setup
 * screen, or pressing START with an empty name, leaves no saved owner. A typed name then saves an
 * owner with 50000 in funds, no horse, and the first calendar slot, on the season menu.
 */
package com.ralvidor.bc.midlet;

import static com.ralvidor.bc.midlet.Game.*;
import static org.junit.Assert.*;

import app.core.FlagSetupCanvas;
import app.core.MainMenuCanvas;
import app.race.CalendarMath;
import app.race.Owner;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameNamesTheOwnerAndStartsTheSeasonWithFunds() {
        MainMenuCanvas menu = start();
        press(FIRE);
        waitFor(FlagSetupCanvas.class);
        press(BACK);
        menu = waitFor(MainMenuCanvas.class);
        assertFalse("Back starts no game", Owner.getInstance().isSaved());
        assertEquals(0, field(menu, "state"));

        press(FIRE);
        FlagSetupCanvas setup = waitFor(FlagSetupCanvas.class);
        press(FIRE, RIGHT, RIGHT, FIRE, FIRE); // START with no name
        assertSame("an empty name starts nothing", setup, current());
        assertFalse(Owner.getInstance().isSaved());

        // Game.type lowercases before tapping, so the typed Ann is expected back as ann.
        press(UP, UP);
        type("Ann");
        press(FIRE, RIGHT, FIRE, FIRE);
        menu = waitFor(MainMenuCanvas.class);
        Owner owner = Owner.getInstance();
        assertTrue(owner.isSaved());
        assertEquals("ann", owner.name);
        assertEquals(50000, owner.funds);
        // The day field is expected to hold the index the setup keeps for the chosen flag.
        assertEquals("FRANCE is kept by its index", 3, owner.day);
        assertNull(owner.horse);
        assertEquals(1, CalendarMath.getCurrentSlot());
        assertEquals("the season menu", 1, field(menu, "state"));
    }
}
