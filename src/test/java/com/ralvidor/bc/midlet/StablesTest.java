/*
 * Buys, names, trains and sells a horse through the stables screen, and checks funds at each step.
 * Every horse on sale must cost at most the starting 50000. The bought horse is a copy, and its
 * stable slot is refilled. Training charges Horse.levelCosts, and a workout the owner cannot
 * afford leaves funds unchanged and shows a message. Selling pays the price read just before the
 * sale.
 */
package com.ralvidor.bc.midlet;

import static com.ralvidor.bc.midlet.Game.*;
import static org.junit.Assert.*;

import app.core.HorseTrainingScreen;
import app.race.Horse;
import app.race.HorseRecordStore;
import app.race.Owner;

import org.junit.Test;

public class StablesTest {

    @Test
    public void theOwnerBuysNamesTrainsAndSellsAHorse() {
        start();
        tutorialsOff();
        newGame("Bo");
        Owner owner = Owner.getInstance();
        press(FIRE);
        HorseTrainingScreen stables = waitFor(HorseTrainingScreen.class);
        Horse[] forSale = (Horse[]) field(stables, "forSale");
        int offered = (Integer) field(stables, "saleCount");
        assertTrue(offered > 0);
        for (int i = 0; i < offered; i++) {
            assertTrue("only what the owner can afford", forSale[i].getPrice() <= 50000);
        }
        press(DOWN);
        Horse chosen = forSale[1];
        int price = chosen.getPrice();
        byte[] record = new byte[35];
        // The 35-byte record of the second horse is copied before the purchase, because the slot
        // is expected to hold a different horse afterwards.
        System.arraycopy(field(chosen, "data"), chosen.getOffset(), record, 0, 35);
        press(FIRE);
        assertEquals(50000 - price, owner.funds);
        assertNotNull(owner.horse);
        assertNotSame(chosen, owner.horse);
        type("Zip");
        press(FIRE);
        assertEquals("zip", owner.horse.getName());
        assertEquals(record[3], owner.horse.getStat(3));
        assertFalse("the stable's slot holds a fresh horse",
                java.util.Arrays.equals(record, java.util.Arrays.copyOfRange((byte[]) field(chosen, "data"), chosen.getOffset(), chosen.getOffset() + 35)));

        // train: the first action is REST (free), the second costs $250
        int funds = owner.funds;
        int condition = owner.horse.getStat(7);
        press(DOWN, FIRE, FIRE);
        // FIRE is pressed twice on the second action, and each press is charged levelCosts[1].
        assertEquals(funds - 2 * Horse.levelCosts[1], owner.funds);
        // Condition, stat 7, must change unless it was already at 60 or more.
        assertTrue(owner.horse.getStat(7) != condition || condition >= 60);

        owner.funds = 100;
        press(DOWN, FIRE); // $350 workout
        assertEquals("no cash, no change", 100, owner.funds);
        assertNotNull(field(stables, "message"));
        press(FIRE);

        int value = owner.horse.getPrice();
        // Eight steps down reach SELL. The sale pays the price read before the keys were pressed.
        for (int i = 0; i < 8; i++) {
            press(DOWN);
        }
        press(FIRE); // SELL
        assertNull(owner.horse);
        assertEquals(100 + value, owner.funds);
        press(FIRE, BACK);
        waitFor(app.core.MainMenuCanvas.class);
    }
}
