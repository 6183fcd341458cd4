/*
 * Checks the race model: a simulated race and its log, payouts and wager returns, bet slip counts
 * and descriptions, the race calendar and stable stores, calendar arithmetic, horse pricing,
 * training and ageing, and number and distance formatting. Two builders, horse and race, make
 * fixed runners from 35-byte records. Several tests change shared static state (the current
 * calendar slot, the Owner's horse, the calendar store's switches and the stable pool) and restore
 * it before they end. Some restore it in finally blocks, so a failed assertion does not leak into
 * later tests.
 */
package app.race;

import static org.junit.Assert.*;

import app.options.GameOptions;
import com.ralvidor.bc.midlet.Game;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the race jobs rest on: simulation, payouts, wagers, calendar, horses, formats. */
public class RaceModelTest {

    /**
     * Runs once, before any test in the class.
     */
    @BeforeClass
    public static void host() {
        Game.start(); // record stores need the MIDlet's context
    }

    static Horse horse(int age, int sex, int speed, int stamina) {
        byte[] data = new byte[35];
        // generate fills the record first, so the bytes not overwritten below keep generated
        // values.
        Horse.generate(data, 0, 2);
        Horse h = new Horse();
        // h reads this same array, so the writes after bind set age, sex, speed and stamina; other
        // tests also rely on this by editing h.data.
        h.bind(data, 0);
        data[0] = (byte) age;
        data[1] = (byte) sex;
        data[3] = (byte) speed;
        data[8] = (byte) stamina;
        return h;
    }

    static RaceSimulator race(int runners) {
        RaceSimulator race = new RaceSimulator();
        // 16 is one mile, going by the formatting test.
        race.distance = 16;
        race.trackType = 1;
        race.runners = new Horse[runners];
        for (int i = 0; i < runners; i++) {
            // Speed rises with the index, from 30 to 66 for ten runners, so the last runner is the
            // best rated.
            race.runners[i] = horse(3, 0, 30 + 4 * i, 25);
        }
        race.runnerCount = runners;
        return race;
    }

    @Test
    public void simulationOrdersByDistinctFinishTimesAndLogsTheRace() {
        RaceSimulator race = race(10);
        race.simulateRace();
        // order lists runner indexes from first to last.
        int[] order = race.getFinishOrder();
        // progress reaches 100 once the race is over.
        assertEquals(100, race.progress);
        for (int i = 1; i < race.runnerCount; i++) {
            assertTrue("ties are separated", race.finishTimes[order[i - 1]] < race.finishTimes[order[i]]);
        }
        assertTrue(race.logEnd > 0);
        assertEquals(RaceSimulator.logSize, race.logEnd);
        assertTrue("the log starts with a time stamp", RaceSimulator.positionLog[0] >= 0);
        int[][] slots = race.getRoutes();
        assertEquals(10, slots.length);
        assertTrue("the best-rated runner gets the first table pair", slots[9][1] > 0);

        RaceSimulator lone = new RaceSimulator();
        lone.distance = 16;
        lone.trackType = 1;
        lone.daySlot = CalendarMath.getCurrentSlot();
        assertTrue("a board with no runners yet takes its first", lone.addRunner(horse(3, 0, 50, 25)));
        assertEquals(1, lone.runnerCount);
        // The first runner added gets gate 0.
        assertEquals(0, lone.assignedGate);
        lone.simulateRace();
        assertEquals("a lone runner finishes", 100, lone.progress);
        RaceSimulator longest = race(4);
        // 23 is an odd distance above 21.
        longest.distance = 23;
        longest.simulateRace();
        assertEquals("an odd grade above 21 uses the last row", 100, longest.progress);
    }

    @Test
    public void payoutsHaveAFloorAndDropOddCents() {
        RaceSimulator race = race(8);
        // The lowest time wins, so runner 1 (time 1) is first, runner 2 second, runner 3 third and
        // runner 0 fifth.
        race.finishTimes = new int[] {5, 1, 2, 3, 4, 6, 7, 8};
        int[][] scores = new int[8][];
        for (int i = 0; i < 8; i++) {
            // Only runner 1 differs, with (5, 2); every other runner gets (20, 1).
            scores[i] = new int[] {i == 1 ? 5 : 20, i == 1 ? 2 : 1};
        }
        int[] pay = ScoreCalculator.computeScores(race, scores);
        // winner (5, 2): 25 tenths * 2 + 20 = 70 tenths on $2 = $7.00
        assertEquals(700, pay[0]);
        assertEquals(350, pay[1]);
        assertEquals(210, pay[2]);
        for (int p : pay) {
            // Every payout is at least the 210 floor and a whole multiple of 10 cents.
            assertTrue(p >= 210 && p % 10 == 0);
        }
    }

    @Test
    public void wagersPayStraightBoxAndWheelAndNothingOnAMiss() {
        // One score pair per runner, indexed like order.
        int[][] scores = {{5, 2}, {3, 1}, {4, 1}, {9, 1}};
        // Runner indexes are 0-based: index 2 wins, then 0, then 3. In 1-based program numbers the
        // finish is 3-1-4, which the comments on the entries use.
        int[] order = {2, 0, 3, 1};
        BetLayout slip = new BetLayout(new RaceSimulator());
        slip.addEntry(2, 4, 0, 0, 2, new int[] {3, 4});          // WIN on 3 and 4: 3 won
        slip.addEntry(2, 2, 3, 0, 2, new int[] {3, 1});          // EX straight 3-1: hit
        slip.addEntry(1, 6, 3, 8, 3, new int[] {1, 2, 3});       // EX box 1,2,3: hit
        slip.addMultiEntry(1, 2, 3, new int[][] {{3}, {1, 2}});  // EX wheel 3 over 1,2: hit
        slip.addEntry(2, 2, 3, 0, 2, new int[] {1, 3});          // EX straight 1-3: miss
        int[] picks = {3, 1, 4};                                 // the kiosk draws its picks, then adds them
        assertEquals("$1 TRI 3-1-4", BetLayout.formatBet(1, 4, 0, 3, picks, true));
        slip.addEntry(1, 1, 4, 0, 3, picks);                     // TRI straight 3-1-4: hit
        // One return per entry, in the order the entries were added.
        long[] won = ScoreCalculator.evaluateActions(slip, scores, order);
        // runner 3 (4, 1): 40 * 2 + 20 = 100 tenths per $2, so $2 pays $10
        assertEquals(100, won[0]);
        assertTrue(won[1] > 0);
        assertEquals("a $1 box pays half the $2 straight", won[1] / 2, won[2]);
        // The wheel over 1 and 2 with 3 on top covers the same hit as the box, so it returns the
        // same amount.
        assertEquals(won[2], won[3]);
        assertEquals(0, won[4]);
        assertTrue("a straight bet pays in the order picked", won[5] > 0);
    }

    @Test
    public void betLayoutCountsCombinationsAndDescribesBets() {
        assertEquals(3, BetLayout.countCombinations(0, 0, 3, null));
        assertEquals(60, BetLayout.countCombinations(4, 8, 5, null));
        assertEquals(3, BetLayout.countCombinations(3, 16, 0, new int[][] {{1, 2}, {2, 3}}));
        BetLayout slip = new BetLayout(new RaceSimulator());
        slip.addEntry(2, 8, 1, 0, 4, new int[] {5, 1, 2, 3});
        slip.addMultiEntry(1, 3, 3, new int[][] {{4}, {1, 2, 3}});
        // The wheel counts as one entry, though it is described over two lines.
        assertEquals(2, slip.getEntryCount());
        assertEquals(11, slip.getTotalStake());
        assertEquals(4 + 3, slip.sumPayouts());
        // Picks are sorted and consecutive numbers are joined, so 5, 1, 2, 3 reads as 1-3,5.
        assertEquals("$2 PLC 1-3,5", slip.describe(0, 0));
        assertEquals("$1 EXW 4", slip.describe(1, 0));
        assertEquals("       1-3", slip.describe(1, 1));
    }

    /**
     * Flattens the races of days 1 to 28 of a month into one string of their fields, so that two
     * reads can be compared; every month has those 28 days.
     */
    static String card(RaceCalendarStore calendar, int month) {
        StringBuffer sb = new StringBuffer();
        for (int day = 1; day <= 28; day++) {
            RaceSimulator[] races = calendar.getRaces(CalendarMath.getDayNumber(month, day));
            for (int i = 0; races != null && i < races.length; i++) {
                RaceSimulator r = races[i];
                sb.append(r.track).append(r.winsRule).append(r.minAge).append(r.maxAge).append(r.sex)
                        .append(r.trackCondition).append(r.trackType).append(r.distance).append(r.purse).append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void withoutItsStoreTheCalendarKeepsTheMonthItBuilt() throws Exception {
        RaceCalendarStore calendar = RaceCalendarStore.getInstance();
        // The store's switches are private, so the test reaches them by reflection.
        java.lang.reflect.Field useStore = RaceCalendarStore.class.getDeclaredField("useStore");
        java.lang.reflect.Field cachedSlot = RaceCalendarStore.class.getDeclaredField("cachedSlot");
        useStore.setAccessible(true);
        cachedSlot.setAccessible(true);
        // Building month 2 first means month 3 is not the month already cached.
        card(calendar, 2);
        useStore.set(calendar, false); // as when the store cannot be read
        try {
            String april = card(calendar, 3);
            // Reading the same month twice without the store must give identical cards.
            assertTrue("the month built is the month read", april.equals(card(calendar, 3)));
        } finally {
            useStore.set(calendar, true);
            // cachedSlot is static, hence the null target; resetting it keeps this test's month
            // out of later tests.
            cachedSlot.set(null, -1);
        }
    }

    @Test
    public void theStablePromotesTwoYearOldsAndKeepsTheBest() {
        HorseRecordStore store = HorseRecordStore.getInstance();
        Horse[] one = new Horse[1];
        // With no price limit one horse comes back, and its data is the store's pool itself, so
        // editing it edits the store.
        store.copyBelowThreshold(one, 0, 1, Integer.MAX_VALUE);
        byte[] pool = one[0].data;
        // A copy to restore the pool in the finally block.
        byte[] saved = pool.clone();
        try {
            // The pool holds 300 records of 35 bytes.
            for (int off = 0; off < 300 * 35; off += 35) {
                pool[off] = 5; // no two-year-olds left
                pool[off + 4] = 0;
            }
            Horse[] field = new Horse[14];
            // Eight horses come back even with no two-year-old left, and each is aged 2.
            assertEquals(8, store.selectHorses(field, 0, 8, 2, 2, -1, 0, 0, 0, 0, 0, 3));
            for (int i = 0; i < 8; i++) {
                assertEquals("promoted to a fresh two-year-old", 2, field[i].getStat(0));
            }

            int best = 0, second = 0;
            Horse h = new Horse();
            // Tracks the two highest prices in the whole pool.
            for (int off = 0; off < 300 * 35; off += 35) {
                h.bind(pool, off);
                if (h.getPrice() > best) {
                    second = best;
                    best = h.getPrice();
                } else if (h.getPrice() > second) {
                    second = h.getPrice();
                }
            }
            Horse[] kept = new Horse[3];
            // Fills indexes 1 and 2 only.
            store.keepBest(kept, 1, 2);
            assertNull("outside the range", kept[0]);
            // Compared as a sum, so the order in which the two come back does not matter.
            assertEquals(best + second, kept[1].getPrice() + kept[2].getPrice());
        } finally {
            System.arraycopy(saved, 0, pool, 0, saved.length);
        }
    }

    @Test
    public void calendarCountsDaysAcrossMonths() {
        // Months are 0-based.
        assertEquals(31, CalendarMath.getDayCount(0));
        assertEquals(28, CalendarMath.getDayCount(1));
        // Day numbers count from 1 on the first day of month 0, so month 1, day 1 is 31 + 1 = 32.
        assertEquals(32, CalendarMath.getDayNumber(1, 1));
        // 59 = 31 + 28 is the last day of month 1, and 60 is the first day of month 2.
        assertEquals(1, CalendarMath.findMonthIndex(59));
        assertEquals(2, CalendarMath.findMonthIndex(60));
        assertEquals(1, CalendarMath.toDayOfMonth(60));
        // 0 lies before the first day.
        assertEquals(-1, CalendarMath.findMonthIndex(0));
        assertEquals("Oct", CalendarMath.getMonthName(CalendarMath.findMonthIndex(CalendarMath.maxSlot)));
        // Each month starts 31 days' worth of weekdays after the one before it, modulo 7.
        assertEquals((CalendarMath.getWeekday(0, 1) + 31) % 7, CalendarMath.getWeekday(1, 1));
        CalendarMath.setCurrentSlot(CalendarMath.maxSlot + 5);
        // setCurrentSlot clamps any slot above maxSlot.
        assertEquals(CalendarMath.maxSlot, CalendarMath.getCurrentSlot());
        // Restores the slot that other tests expect.
        CalendarMath.setCurrentSlot(1);
    }

    @Test
    public void horsesArePricedRatedTrainedAndAged() {
        Horse h = horse(3, 0, 50, 25);
        h.data[4] = 1;
        h.data[8] = 25;
        h.data[9] = 50;
        assertEquals(5000 + 1500 + 10 * 1000, h.getPrice());
        h.data[3] = 0;
        h.data[4] = 0;
        // With bytes 3 and 4 cleared, the price drops to 1000.
        assertEquals(1000, h.getPrice());

        h.data[14] = 1;
        int home = h.getRating(0, 1);
        // The rating with 2 as its second argument must lie within 60 of home * 100 / 110 * 105 /
        // 100.
        assertEquals(home * 100 / 110 * 105 / 100, h.getRating(0, 2), 60);
        assertTrue(home > h.getRating(0, 5));

        // Set for the training and tiredness calls, and cleared at the end so the singleton does
        // not carry it into other tests.
        Owner.getInstance().horse = h;
        h.data[7] = 70;
        h.train(6);
        assertEquals("from 60 to 79 a workout counts every third time", 70, h.getStat(7));
        h.data[7] = 40;
        int energy = h.getStat(9);
        h.train(1);
        // Below 60 the workout counts at once: condition 40 becomes 41 and energy rises by one.
        assertEquals(41, h.getStat(7));
        assertEquals(energy + 1, h.getStat(9));
        assertTrue(h.isTired());
        h.data[7] = 40;
        CalendarMath.setCurrentSlot(16);
        // Moving the slot to 16 lets isTired apply the idle time: condition 40 becomes 42.
        h.isTired();
        assertEquals("two weeks idle relax the horse twice", 42, h.getStat(7));
        h.isTired();
        assertEquals("and only once", 42, h.getStat(7));
        CalendarMath.setCurrentSlot(1);
        Owner.getInstance().horse = null;

        // Eight records; the horse is generated into the last one, at offset 245, so an offset
        // other than 0 is covered.
        byte[] stable = new byte[35 * 8];
        Horse.generate(stable, 35 * 7, 3);
        Horse pooled = new Horse();
        pooled.bind(stable, 35 * 7);
        assertEquals("a copy keeps its name", pooled.getName(), new Horse(pooled).getName());

        Horse young = horse(4, 1, 50, 25);
        // A four-year-old filly ages to five.
        young.advance(true);
        assertEquals(5, young.getStat(0));
        assertEquals("a filly of five is a mare", "MARE", young.getSex());
        assertEquals(-1, young.getStat(23));
    }

    @Test
    public void numbersAndDistancesAreFormatted() {
        // One buffer is reused; each formatNumber call replaces its content, as the later
        // assertions show.
        StringBuffer sb = new StringBuffer();
        GameOptions.formatNumber(sb, 1005, false);
        assertEquals("$1,005", sb.toString());
        GameOptions.formatNumber(sb, 1234567, true);
        assertEquals("$1.23M", sb.toString());
        GameOptions.formatNumber(sb, 50000, true);
        assertEquals("$50K", sb.toString());
        assertEquals("$0", GameOptions.formatCount(0, false));
        // The distances fit a unit of half a furlong: 16 is 8 furlongs (one mile), 40 is 2 1/2
        // miles and 3 is 1 1/2 furlongs.
        assertEquals("2 1/2M", GameOptions.formatDistance(40));
        assertEquals("1 1/2F", GameOptions.formatDistance(3));
        assertEquals("1M", GameOptions.formatDistance(16));
    }
}
