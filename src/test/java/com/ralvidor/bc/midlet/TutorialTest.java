/*
 * Walks a new game through its first-run tutorials, each shown before the screen it introduces,
 * and checks the pocket guide's layout and scrolling. pageThrough confirms that every FIRE
 * advances a tutorial one page and that the last one hands control to the next screen. The wager
 * kiosk is interrupted by another screen midway and must still step back on CLEAR. With tutorials
 * turned off, the same menu entry then opens the stables directly.
 */
package com.ralvidor.bc.midlet;

import static com.ralvidor.bc.midlet.Game.*;
import static org.junit.Assert.*;

import app.core.HorseTrainingScreen;
import app.core.MainMenuCanvas;
import app.core.RaceBrowserScreen;
import app.core.TutorialScreen;
import app.core.WagerCanvas;
import app.options.GameOptions;
import app.race.RaceSimulator;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import text.BitmapFont;

public class TutorialTest {

    /** Pages through a tutorial to its end and returns its page titles. */
    static String[] pageThrough() {
        TutorialScreen tutorial = waitFor(TutorialScreen.class);
        String[] titles = (String[]) field(tutorial, "titles");
        assertTrue(titles.length > 1);
        // pageIndex must start at 0 and rise by exactly one per FIRE. The press after the last
        // page should leave the tutorial, which each caller confirms with its next waitFor.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(i, field(tutorial, "pageIndex"));
            press(FIRE);
        }
        return titles;
    }

    @Test
    public void theGuideScrollsAndFirstRunTutorialsLeadToTheirScreens() {
        start();
        press(DOWN, FIRE); // POCKET GUIDE
        TutorialScreen guide = waitFor(TutorialScreen.class);
        // The guide is one page whose text opens with its own title, so DOWN scrolls within it.
        assertEquals(1, ((String[]) field(guide, "pages")).length);
        assertTrue(((String[]) field(guide, "pages"))[0].startsWith("POCKET GUIDE"));
        // For example, on a 320-pixel-high screen with 12-pixel lines, contentBottom must be 308.
        assertEquals("the content ends above the soft key labels",
                guide.getHeight() - BitmapFont.lineHeight((Integer) field(guide, "fontNormal")), field(guide, "contentBottom"));
        press(DOWN, DOWN);
        // Two DOWN presses are expected to leave scrollPos at 6.
        assertEquals(6, field(guide, "scrollPos"));
        press(BACK);
        waitFor(MainMenuCanvas.class);

        // Tutorials are expected to be on for the new game, so each first visit below goes through
        // its tutorial.
        newGame("Eve");
        assertTrue(GameOptions.firstRun);
        press(FIRE); // Visit Stables
        assertEquals("THE STABLES", pageThrough()[0]);
        waitFor(HorseTrainingScreen.class);
        press(FIRE, FIRE, BACK); // buy the first horse, keep its name
        waitFor(MainMenuCanvas.class);

        press(DOWN, FIRE); // Race/Wager
        assertEquals("THE CALENDAR", pageThrough()[0]);
        waitFor(RaceBrowserScreen.class);
        press(FIRE, FIRE); // race card, entries
        // races and selectedRace are read off the RaceBrowserScreen class itself. The chosen race
        // is kept so the kiosk can be shown to open on that same race after the tutorial.
        RaceSimulator[] races = (RaceSimulator[]) field(RaceBrowserScreen.class, "races");
        RaceSimulator race = races[(Integer) field(RaceBrowserScreen.class, "selectedRace")];
        RaceDayTest.choose("Place Wagers");
        assertEquals("THE WAGER KIOSK", pageThrough()[0]);
        WagerCanvas kiosk = waitFor(WagerCanvas.class);
        assertSame("the wager screen opens on the chosen race", race, field(kiosk, "race"));
        press(RIGHT, FIRE, RIGHT, RIGHT, RIGHT, DOWN, FIRE); // $2, NEXT: the pools
        // The kiosk must be past the amount step before the interruption, so the CLEAR check shows
        // it still works once the screen returns.
        assertEquals(1, field(kiosk, "state"));
        Display.getDisplay(MainBC.instance).setCurrent(new Form("call")); // the phone shows another screen
        pause(500);
        Display.getDisplay(MainBC.instance).setCurrent(kiosk);
        // Waiting for the kiosk to be current again keeps the next key presses from reaching the
        // other screen.
        waitFor(WagerCanvas.class);
        press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE); // CLEAR
        assertEquals("CLEAR steps back to the amount", 0, field(kiosk, "state"));
        press(RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, FIRE); // Exit
        waitFor(RaceBrowserScreen.class);
        press(BACK, BACK, BACK);
        waitFor(MainMenuCanvas.class);

        // The same entry that showed THE STABLES above must now open HorseTrainingScreen with no
        // tutorial first.
        tutorialsOff();
        press(FIRE); // Visit Stables, with no tutorial
        waitFor(HorseTrainingScreen.class);
        press(BACK);
        waitFor(MainMenuCanvas.class);
    }
}
