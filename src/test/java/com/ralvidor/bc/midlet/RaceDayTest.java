/*
 * Plays one race day through the keys. It buys a horse that one of the day's races admits, enters
 * it, and places a WIN and an exacta box. It then watches the race and checks the payouts against
 * funds and the horse's starts, walks the results screens, and finally bets on a second race
 * alone. The helpers read RaceBrowserScreen's static fields by reflection. watch is shared with
 * NetworkTest, and pauses and resumes the MIDlet before the gate opens.
 */
package com.ralvidor.bc.midlet;

import static com.ralvidor.bc.midlet.Game.*;
import static org.junit.Assert.*;

import app.core.HorseStatsCanvas;
import app.core.HorseTrainingScreen;
import app.core.RaceBrowserScreen;
import app.core.RaceCanvas;
import app.core.WagerCanvas;
import app.race.CalendarMath;
import app.race.Horse;
import app.race.Owner;
import app.race.RaceCalendarStore;
import app.race.RaceSimulator;

import org.junit.Test;

public class RaceDayTest {

    /**
     * Indexes the static day card by the static selectedRace.
     */
    static RaceSimulator selected() {
        RaceSimulator[] races = (RaceSimulator[]) field(RaceBrowserScreen.class, "races");
        return races[(Integer) field(RaceBrowserScreen.class, "selectedRace")];
    }

    static byte state() {
        return (Byte) field(RaceBrowserScreen.class, "screenState");
    }

    static boolean admits(RaceSimulator[] races, Horse horse) {
        for (int i = 0; i < races.length; i++) {
            if (races[i].isEligible(horse)) {
                return true;
            }
        }
        return false;
    }

    /** Runs an item of the browser's Options menu. */
    static void choose(String item) {
        // The labels are read before the menu opens. menu[i] != item compares references, not
        // text, so the loop stops only on the same String instance; equal string literals are
        // interned and share one. A one-item menu runs on OPTIONS alone, with no FIRE.
        String[] menu = (String[]) field(current(), "menuItems");
        press(OPTIONS);
        for (int i = 0; menu.length > 1 && menu[i] != item; i++) {
            press(DOWN);
        }
        if (menu.length > 1) {
            press(FIRE);
        }
    }

    /** Watches the race and returns the finish order seen while it ran. */
    static int[] watch(RaceSimulator race) {
        RaceCanvas view = waitFor(RaceCanvas.class);
        long paused = System.currentTimeMillis();
        // pauseApp must come back within a second rather than block until the race starts, and
        // startApp resumes play.
        MainBC.instance.pauseApp(); // a call comes in before the gate opens
        assertTrue("pausing does not wait for the race to start", System.currentTimeMillis() - paused < 1000L);
        MainBC.instance.startApp();
        long end = System.currentTimeMillis() + 20000L;
        // Waits up to 20 s for the running flag to clear. The finish order is then cloned while
        // the race view is still showing, so it reflects what was watched.
        while ((Boolean) field(view, "running") && System.currentTimeMillis() < end) {
            pause(50);
        }
        assertFalse("the race was run before the gate opened", (Boolean) field(view, "running"));
        int[] watched = race.getFinishOrder().clone();
        end = System.currentTimeMillis() + 180000L;
        // Then waits up to three minutes for the view to go before expecting the browser back.
        while (current() == view && System.currentTimeMillis() < end) {
            pause(200);
        }
        waitFor(RaceBrowserScreen.class);
        return watched;
    }

    @Test
    public void aRaceDayWithAnEntryAndWagersPaysWhatTheScreensShow() {
        start();
        tutorialsOff();
        newGame("Cy");
        Owner owner = Owner.getInstance();
        press(FIRE); // Visit Stables
        Horse[] forSale = (Horse[]) field(waitFor(HorseTrainingScreen.class), "forSale");
        RaceSimulator[] today = RaceCalendarStore.getInstance().getRaces(CalendarMath.getCurrentSlot());
        // Steps down the sale list to the first horse a race of the day admits. The test needs
        // such a horse to exist, or the index runs past the list.
        for (int i = 0; !admits(today, forSale[i]); i++) {
            press(DOWN); // to a horse that a race of the day admits
        }
        press(FIRE, FIRE);
        Horse horse = owner.horse;
        press(BACK);
        waitFor(app.core.MainMenuCanvas.class);
        press(DOWN, FIRE); // Race/Wager
        RaceBrowserScreen browser = waitFor(RaceBrowserScreen.class);
        press(FIRE); // the day's race card
        assertEquals(1, state());
        press(FIRE); // entries of the first race
        assertEquals(2, state());
        RaceSimulator[] races = (RaceSimulator[]) field(RaceBrowserScreen.class, "races");
        // RIGHT is pressed at most length - 1 times, so the loop stops on the last race even if no
        // race admits the horse.
        for (int i = 0; i < races.length - 1 && !selected().isEligible(horse); i++) {
            press(RIGHT);
        }
        RaceSimulator race = selected();
        assertTrue("a field is drawn from the stable", race.runnerCount >= 8);
        assertTrue(race.isEligible(horse));

        int funds = owner.funds;
        choose("Enter Horse");
        // The entry fee is a twentieth of the purse when winsRule is 2 and a fortieth otherwise.
        // For example, a purse of 10000 charges 500 or 250.
        assertEquals(funds - race.purse / (race.winsRule == 2 ? 20 : 40), owner.funds);
        assertEquals(horse, race.runners[race.assignedGate]);
        press(UP); // closes ENTRY SUCCESSFUL
        funds = owner.funds;

        choose("Place Wagers");
        WagerCanvas kiosk = waitFor(WagerCanvas.class);
        press(RIGHT, FIRE, RIGHT, RIGHT, RIGHT, DOWN, FIRE);      // $2, NEXT
        press(FIRE);                                              // WIN
        // WIN on two runners at $2 each costs $4.
        press(FIRE, RIGHT, FIRE, RIGHT, RIGHT, RIGHT, DOWN, FIRE); // runners 1 and 2, CONFIRM
        assertEquals(funds - 4, owner.funds);
        press(FIRE);                                              // another bet
        press(RIGHT, FIRE, RIGHT, RIGHT, RIGHT, DOWN, FIRE);      // $2, NEXT
        press(DOWN, FIRE, DOWN, DOWN, FIRE);                      // EX, BOX
        press(FIRE, RIGHT, FIRE, RIGHT, FIRE, RIGHT, RIGHT, DOWN, FIRE); // 1, 2, 3
        // A box of three runners covers 3 × 2 = 6 ordered pairs, and at $2 each that is $12 on top
        // of the $4.
        assertEquals("a $2 exacta box of three is six bets", funds - 4 - 12, owner.funds);
        assertEquals(2, race.layout.getEntryCount());
        assertTrue("the summary lists both bets", (Integer) field(kiosk, "visibleRows") >= 2);
        press(LEFT, FIRE);                                        // back to the race
        waitFor(RaceBrowserScreen.class);
        assertSame("the slip stays on the race", race, selected());
        assertEquals(2, race.layout.getEntryCount());

        funds = owner.funds;
        // Stat 27 is expected to rise by one once the horse has run.
        int starts = horse.getStat(27);
        choose("View Race");
        int[] watched = watch(race);
        assertArrayEquals("the results are those of the race watched", watched, race.getFinishOrder());
        assertEquals(3, state());
        int purse = (Integer) field(browser = (RaceBrowserScreen) current(), "entryFee");
        int winnings = (Integer) field(browser, "winningsAmount");
        // The purse is read from the screen's entryFee field and added to the winnings shown.
        // Together they must account for the whole change in funds.
        assertEquals(funds + purse + winnings, owner.funds);
        assertEquals(starts + 1, horse.getStat(27));
        assertTrue("a race that was run is over", race.isExpired());

        press(OPTIONS);
        assertEquals("results", 4, state());
        press(FIRE);
        waitFor(HorseStatsCanvas.class);
        press(BACK);
        waitFor(RaceBrowserScreen.class);
        press(BACK);
        press(FIRE);
        assertEquals("an expired race opens its results", 4, state());
        press(OPTIONS);
        assertEquals("payouts", 5, state());
        press(OPTIONS);
        assertEquals("wagers", 10, state());
        press(OPTIONS);
        assertEquals("back to the race card", 1, state());

        // a second race, with a wager only
        while (selected().isExpired()) {
            press(selected() == races[races.length - 1] ? UP : DOWN);
        }
        press(FIRE);
        assertEquals(2, state());
        RaceSimulator second = selected();
        assertNotSame(race, second);
        funds = owner.funds;
        choose("Place Wagers");
        waitFor(WagerCanvas.class);
        press(RIGHT, RIGHT, RIGHT, FIRE, RIGHT, DOWN, FIRE);      // $4, NEXT
        press(FIRE);                                              // WIN
        press(FIRE, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, FIRE);      // runner 1, CONFIRM
        assertEquals(funds - 4, owner.funds);
        press(RIGHT, FIRE);                                       // View Race
        watched = watch(second);
        assertArrayEquals(watched, second.getFinishOrder());
        browser = (RaceBrowserScreen) current();
        assertEquals(0, field(browser, "entryFee"));
        // The screen's winnings are expected to equal the first value from ScoreCalculator divided
        // by 10. For example, 250 shows as 25.
        long[] won = app.race.ScoreCalculator.evaluateActions(second.layout, second.getRoutes(), second.getFinishOrder());
        assertEquals(won[0] / 10, (long) (Integer) field(browser, "winningsAmount"));
        assertEquals(funds - 4 + won[0] / 10, owner.funds);
    }
}
