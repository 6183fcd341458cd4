/*
 * Covers the end of a season and game persistence. The first test jumps the calendar to its last
 * slot, checks the championship card, starts a new season that ages the horse, retires the owner
 * after a cancelled dialog, and reaches game over with no cash and no horse. The second test sets
 * slot, options and horse, exits, overwrites those values in memory, and expects loading from
 * storage to bring them back.
 */
package com.ralvidor.bc.midlet;

import static com.ralvidor.bc.midlet.Game.*;
import static org.junit.Assert.*;

import app.core.MainMenuCanvas;
import app.core.RaceBrowserScreen;
import app.intro.IntroCanvas;
import app.options.GameOptions;
import app.race.CalendarMath;
import app.race.Horse;
import app.race.HorseRecordStore;
import app.race.Owner;
import app.race.RaceSimulator;

import org.junit.Test;

public class SeasonTest {

    static byte state() {
        return (Byte) field(RaceBrowserScreen.class, "screenState");
    }

    @Test
    public void championshipDayNewSeasonRetireAndGameOver() {
        start();
        tutorialsOff();
        newGame("Gus");
        Horse horse = buyHorse();
        Owner owner = Owner.getInstance();

        // the last day of the calendar has been reached
        CalendarMath.setCurrentSlot(CalendarMath.maxSlot);
        press(DOWN, FIRE); // Race/Wager
        waitFor(IntroCanvas.class);
        RaceBrowserScreen browser = waitFor(RaceBrowserScreen.class);
        assertEquals("the championship day card", 1, state());
        RaceSimulator[] card = (RaceSimulator[]) field(RaceBrowserScreen.class, "races");
        // The championship card is expected to hold eight races, the first with 13 runners.
        assertEquals(8, card.length);
        press(FIRE);
        assertEquals("the championship info page", 9, state());
        press(OPTIONS);
        assertEquals(2, state());
        assertEquals(13, card[0].runnerCount);
        press(BACK, BACK, BACK);
        MainMenuCanvas menu = waitFor(MainMenuCanvas.class);
        assertEquals("the end of season menu", 4, field(menu, "state"));

        int age = horse.getStat(0);
        press(DOWN, FIRE); // New Season
        assertEquals(1, CalendarMath.getCurrentSlot());
        // Stat 0 is expected to rise by one when the new season begins.
        assertEquals(age + 1, horse.getStat(0));
        assertEquals(1, field(menu, "state"));

        press(DOWN, DOWN, DOWN, DOWN, FIRE); // Retire
        assertNotNull(field(menu, "retireDialog"));
        // With the dialog open, FIRE cancels; the sequence FIRE, LEFT, FIRE retires for real.
        press(FIRE); // CANCEL
        assertNull(field(menu, "retireDialog"));
        assertTrue(owner.isSaved());
        press(FIRE, LEFT, FIRE); // Retire, Retire
        assertEquals(0, field(menu, "state"));
        assertFalse(Owner.getInstance().isSaved());

        newGame("Hal");
        // Zero funds with no horse is expected to turn Race/Wager straight into the game-over
        // state 5. FIRE there then clears the saved owner.
        Owner.getInstance().funds = 0; // spent: no cash and no horse
        press(DOWN, FIRE); // Race/Wager leaves at once for the menu
        menu = waitFor(MainMenuCanvas.class);
        assertEquals("game over", 5, field(menu, "state"));
        pause(1200);
        press(FIRE);
        assertEquals(0, field(menu, "state"));
        assertFalse(Owner.getInstance().isSaved());
    }

    @Test
    public void exitSavesTheGameThatTheNextStartRestores() throws Exception {
        if (MainBC.instance == null) {
            start();
        }
        waitFor(MainMenuCanvas.class);
        if (Owner.getInstance().isSaved()) {
            // A saved owner left by another test is retired first, so that newGame starts from the
            // start menu.
            press(DOWN, DOWN, DOWN, DOWN, FIRE, LEFT, FIRE); // Retire
        }
        newGame("Ida");
        Horse horse = buyHorse();
        String name = horse.getName();
        int funds = Owner.getInstance().funds;
        // Slot 20 and these option values differ from what a reset sets, so the checks after the
        // reload can only pass if the values come from storage.
        CalendarMath.setCurrentSlot(20);
        GameOptions.firstRun = false;
        GameOptions.soundEnabled = GameOptions.musicEnabled = true;
        byte[] stable = (byte[]) field(HorseRecordStore.class, "buffer");
        // The first 35 bytes of the stable buffer are kept to compare after reloading.
        byte[] first = java.util.Arrays.copyOf(stable, 35);

        MainMenuCanvas menu = waitFor(MainMenuCanvas.class);
        MainBC.instance.pauseApp();
        MainBC.instance.startApp();
        assertSame("pause and resume leave the game where it was", menu, current());
        assertEquals(1, field(menu, "state"));

        press(UP, UP, UP, UP, UP, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE); // Exit
        pause(1000);
        // The in-memory values are overwritten after the exit, so loadOptions has to restore them.
        CalendarMath.setCurrentSlot(1);
        GameOptions.firstRun = true;

        GameOptions.loadOptions();
        assertFalse(GameOptions.firstRun);
        assertTrue("sound and music settings are kept", GameOptions.soundEnabled && GameOptions.musicEnabled);
        Owner owner = Owner.getInstance();
        assertTrue(owner.isSaved());
        assertEquals("ida", owner.name);
        assertEquals(funds, owner.funds);
        assertEquals(name, owner.horse.getName());
        assertEquals(horse.getStat(3), owner.horse.getStat(3));
        assertEquals(20, CalendarMath.getCurrentSlot());
        HorseRecordStore.getInstance();
        assertArrayEquals(first, java.util.Arrays.copyOf((byte[]) field(HorseRecordStore.class, "buffer"), 35));
    }
}
