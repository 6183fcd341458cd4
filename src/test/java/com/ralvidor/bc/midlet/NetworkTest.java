/*
 * Plays network races in the emulated game against a separate game-server process that is started
 * once for the class, given time to come up, and destroyed when the class ends. The first test
 * works through key presses alone. It creates an account, logs out and is refused twice, logs in
 * again, enters the horse in a network race and bets once the result is downloaded. It then forces
 * an expired session and an unreachable URL by reflection. The second test calls the gateway
 * client directly. Both share that one server and the one MIDlet in the host, and the second
 * destroys the server, so nothing that needs the server can run after it.
 */
package com.ralvidor.bc.midlet;

import static com.ralvidor.bc.midlet.Game.*;
import static org.junit.Assert.*;

import app.core.LoginCanvas;
import app.core.MainMenuCanvas;
import app.core.RaceBrowserScreen;
import app.core.WagerCanvas;
import app.options.GameOptions;
import app.race.Horse;
import app.race.Owner;
import app.race.RaceSimulator;

import java.io.File;
import java.lang.reflect.Field;

import net.GatewayClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Network play against the game-server stand-in in stubs/, started as the README starts it. */
public class NetworkTest {

    /**
     * Static so that the class teardown can destroy it and the second test can stop it partway
     * through to provoke connection failures.
     */
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Launches the single-file Java source with the test JVM's own java binary and classpath,
        // passing 8089 and 25 as arguments. The server's combined output goes to target/stub.log,
        // the place to look when a request fails.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "stubs/GameServer.java", "8089", "25")
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        // Nothing checks that the server is listening; this fixed four-second sleep is all that
        // keeps the first request from reaching a closed port.
        pause(4000);
    }

    @AfterClass
    public static void stopServer() {
        // This also runs after the second test has already destroyed the process and waited for it
        // to end.
        server.destroy();
    }

    /**
     * Reads RaceBrowserScreen's static netRaces by reflection. It stays null until a download
     * succeeds, and the unreachable-server check expects null again after a failed one.
     */
    static RaceSimulator[] netRaces() {
        return (RaceSimulator[]) field(RaceBrowserScreen.class, "netRaces");
    }

    /**
     * Indexes netRaces by the static selectedRace, so it throws NullPointerException when no list
     * is held; callers first wait for netRaces() to be non-null.
     */
    static RaceSimulator selected() {
        return netRaces()[(Integer) field(RaceBrowserScreen.class, "selectedRace")];
    }

    /**
     * Polls the screen's boolean field every 200 ms until it is true or the time is up, then
     * asserts it. With 60000 ms that is up to about 300 polls. A null field fails on unboxing with
     * NullPointerException rather than with the message.
     */
    static void until(String what, RaceBrowserScreen screen, String flag, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!Boolean.TRUE.equals(field(screen, flag)) && System.currentTimeMillis() < end) {
            pause(200);
        }
        assertTrue(what, (Boolean) field(screen, flag));
    }

    static LoginCanvas login() {
        MainMenuCanvas menu = waitFor(MainMenuCanvas.class);
        // A menu state of 3 is taken to mean the options list is already showing, so Options is
        // opened only from other states.
        if ((Integer) field(menu, "state") != 3) {
            press(DOWN, DOWN, DOWN, FIRE); // Options
        }
        // One step down, then RIGHT, switches net races on, which is expected to bring up the
        // login form.
        press(DOWN, RIGHT); // Net Races On
        return waitFor(LoginCanvas.class);
    }

    @Test
    public void accountsNetworkRacesEntriesAndResults() throws Exception {
        start();
        tutorialsOff();
        newGame("Dee");
        Horse horse = buyHorse();
        Owner owner = Owner.getInstance();
        GatewayClient gateway = GatewayClient.getInstance();

        LoginCanvas form = login();
        type("ann");
        press(FIRE);
        type("pw");
        // The name and password are typed into two fields, with FIRE moving between them. The
        // second FIRE is CREATE.
        press(FIRE, FIRE); // CREATE
        long end = System.currentTimeMillis() + 10000L;
        // Form state 1 is the request in flight, waited out for up to 10 s. State 2 is success,
        // and state 3 is what the refused requests below leave.
        while ((Integer) field(form, "state") == 1 && System.currentTimeMillis() < end) {
            pause(100);
        }
        assertEquals("account created", 2, field(form, "state"));
        press(FIRE);
        waitFor(MainMenuCanvas.class);
        // The session turns hintsEnabled on, and turning net races off clears both it and the
        // login.
        assertTrue(GameOptions.hintsEnabled);

        press(DOWN, LEFT); // Net Races Off: logs out
        assertFalse(GameOptions.hintsEnabled);
        assertFalse(gateway.isLoggedIn());
        press(UP);
        form = login();
        // The name and password typed earlier are still in the form, so LEFT then FIRE reaches
        // CREATE. The server answers with HTTP 200 but a different application status, and the
        // form shows the name as taken.
        press(LEFT, FIRE); // CREATE the same name again
        pause(1500);
        assertEquals("in use", 3, field(form, "state"));
        assertEquals(200, gateway.getHttpStatus());
        assertTrue(gateway.getAppStatus() != 200);
        // FIRE dismisses the error, then the keys return to the password field so it can be
        // retyped, first wrong and then right. Each attempt is judged by the form's state after a
        // fixed 1.5 s wait.
        press(FIRE, UP, FIRE, LEFT, LEFT);
        type("no");
        press(FIRE, RIGHT, FIRE); // LOGIN with a wrong password
        pause(1500);
        assertEquals("refused", 3, field(form, "state"));
        assertFalse(gateway.isLoggedIn());
        press(FIRE, UP, FIRE, LEFT, LEFT);
        type("pw");
        press(FIRE, RIGHT, FIRE);
        pause(1500);
        assertEquals("logged in", 2, field(form, "state"));
        press(FIRE);
        waitFor(MainMenuCanvas.class);
        press(BACK, DOWN, FIRE); // Race/Wager
        RaceBrowserScreen browser = waitFor(RaceBrowserScreen.class);
        press(OPTIONS, DOWN, FIRE); // View network races
        end = System.currentTimeMillis() + 10000L;
        while (netRaces() == null && System.currentTimeMillis() < end) {
            pause(100);
        }
        assertTrue(netRaces().length >= 3);
        // This loop has no bound, so it needs some race in the downloaded list to admit the horse.
        while (!selected().isEligible(horse)) {
            press(DOWN);
        }
        RaceSimulator race = selected();
        assertTrue(race.expiryTime > System.currentTimeMillis());
        press(FIRE); // tote board
        pause(1500);
        assertTrue(race.runnerCount >= 8);
        int shown = (Integer) field(RaceBrowserScreen.class, "selectedRace");
        // One RIGHT per race is enough to reach the end from any start, so the check proves that
        // RIGHT stops at the last index rather than wrapping. For example, with three races and
        // the shown one at 1, three RIGHTs leave 2 and one LEFT returns to 1.
        for (int i = 0; i < netRaces().length; i++) {
            press(RIGHT);
        }
        assertEquals("right stops at the last network race", netRaces().length - 1, field(RaceBrowserScreen.class, "selectedRace"));
        while ((Integer) field(RaceBrowserScreen.class, "selectedRace") > shown) {
            press(LEFT);
        }
        assertSame(race, selected());
        pause(1500);
        // This local named field does not hide the static Game.field method, because Java keeps
        // variable and method names apart, so the later field(...) calls still resolve.
        int field = race.runnerCount;
        int funds = owner.funds;
        press(OPTIONS, FIRE); // Enter Horse
        pause(2500);
        // Entering charges the fee from GameOptions.getFee, adds exactly one runner, and puts the
        // bought horse at its assigned gate.
        assertEquals(funds - GameOptions.getFee(race), owner.funds);
        assertEquals(field + 1, race.runnerCount);
        assertSame(horse, race.runners[race.assignedGate]);

        until("the result is downloaded after entries close", browser, "showingResults", 60000L);
        // The order is cloned so that the later comparison cannot pass merely because both sides
        // are the same array.
        int[] result = race.getFinishOrder().clone();
        funds = owner.funds;
        press(OPTIONS, FIRE); // Place Wagers
        waitFor(WagerCanvas.class);
        press(RIGHT, FIRE, RIGHT, RIGHT, RIGHT, DOWN, FIRE);      // $2, NEXT
        press(FIRE);                                              // WIN
        // result holds a zero-based index and runners are numbered from 1. The bet is on runner 1,
        // so winnings are expected exactly when index 0 finished first.
        int winner = result[0] + 1;
        press(FIRE, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, FIRE);      // runner 1, CONFIRM
        press(LEFT, FIRE);                                        // TOTE BOARD
        browser = waitFor(RaceBrowserScreen.class);
        assertEquals("back on the race's tote board", (byte) 8, field(RaceBrowserScreen.class, "screenState"));
        until("its result is downloaded again", browser, "showingResults", 10000L);
        press(OPTIONS, DOWN, FIRE);                               // View Race
        RaceDayTest.watch(race);
        assertArrayEquals("the server's result is shown", result, race.getFinishOrder());
        browser = (RaceBrowserScreen) current();
        int purse = (Integer) field(browser, "entryFee");
        int won = (Integer) field(browser, "winningsAmount");
        assertEquals(winner == 1, won > 0);
        // For example, with funds of 1000, a purse of 150 and a losing bet, this expects 1000 - 2
        // + 150 + 0 = 1148.
        assertEquals(funds - 2 + purse + won, owner.funds);
        press(OPTIONS, OPTIONS, OPTIONS, OPTIONS);
        assertEquals("back to the calendar", (byte) 0, field(RaceBrowserScreen.class, "screenState"));

        // an expired session leads back to the login screen
        press(OPTIONS, DOWN, FIRE);
        pause(2000);
        Field session = GatewayClient.class.getDeclaredField("session");
        session.setAccessible(true);
        // The session token is replaced with a value the server never issued, so the REFRESH below
        // is expected to bounce to the login form. There, FIRE logs in again with the credentials
        // the client still holds.
        session.set(gateway, "expired");
        press(OPTIONS); // REFRESH
        waitFor(LoginCanvas.class);
        press(FIRE); // LOGIN again
        pause(1500);
        press(FIRE);
        waitFor(RaceBrowserScreen.class);
        pause(1500);
        assertNotNull("the races are downloaded after the new login", netRaces());

        Field url = GatewayClient.class.getDeclaredField("serverUrl");
        url.setAccessible(true);
        Object reachable = url.get(gateway);
        // Port 1 on loopback refuses the connection. The finally block puts the reachable URL back
        // on the shared client, even if an assertion fails.
        url.set(gateway, "http://127.0.0.1:1/gateway"); // no server there
        try {
            press(BACK, OPTIONS, DOWN, FIRE); // View network races
            pause(1500);
            assertNull(netRaces());
            press(FIRE);
            // Screen state 7 is expected to be kept, since there is no race to open.
            assertEquals("no list, no race to open", (byte) 7, field(RaceBrowserScreen.class, "screenState"));
        } finally {
            url.set(gateway, reachable);
        }
    }

    @Test
    public void aFullFieldGetsNoGateAndAStoppedServerFailsAsReported() throws Exception {
        // The MIDlet is started only if no earlier test has started it.
        if (MainBC.instance == null) {
            start();
        }
        GatewayClient gateway = GatewayClient.getInstance();
        gateway.setUsername("fay");
        gateway.setPassword("pw");
        assertTrue(gateway.login(true));
        // When no horse is owned yet, a fresh owner is set up and the first horse copied from the
        // record store is given the name fay.
        if (Owner.getInstance().horse == null) {
            Owner.getInstance().initialize("fay", 1000, 0);
            Horse[] one = new Horse[1];
            app.race.HorseRecordStore.getInstance().copyBelowThreshold(one, 0, 1, Integer.MAX_VALUE);
            Owner.getInstance().horse = new Horse(one[0]);
            Owner.getInstance().horse.setName("fay");
        }
        RaceSimulator race = null;
        // Takes the race that expires last, so that entries stay open while the repeated entries
        // below are made.
        for (RaceSimulator open : gateway.listRaces()) {
            if (race == null || open.expiryTime > race.expiryTime) {
                race = open;
            }
        }
        int gate = 0;
        // Enters the same race until a gate of -1 comes back or 14 attempts are spent. The field
        // is then expected to be full at 14 runners.
        for (int i = 0; i < 14 && gate != -1; i++) {
            gate = gateway.enterRace(race).assignedGate;
        }
        assertEquals("a full field has no gate", -1, gate);
        assertEquals(14, gateway.loadTote(race).runnerCount);

        server.destroy();
        // The test waits for the process to end so the port is surely closed before the listing is
        // expected to throw IOException.
        server.waitFor();
        try {
            gateway.listRaces();
            fail("no server, no races");
        } catch (java.io.IOException expected) {
        }
    }
}
