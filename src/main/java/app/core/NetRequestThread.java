package app.core;

import app.race.RaceSimulator;

import java.io.IOException;

import net.GatewayClient;

/**
 * Sends one request of the race browser to the game server off the UI thread: 1 races, 2 tote
 * board, 3 entry, 4 result. Only one request runs at a time; the result goes back to the screen.
 */
class NetRequestThread extends Thread {

    private final RaceBrowserScreen screen;
    private final int type;

    NetRequestThread(RaceBrowserScreen screen, int type) {
        this.screen = screen;
        this.type = type;
    }

    public final void run() {
        // The check and the set happen under one lock, so two threads cannot both start. A request
        // made while another runs is dropped, not queued.
        synchronized (RaceBrowserScreen.getLock()) {
            if (RaceBrowserScreen.isLoadBusy(screen)) {
                return;
            }
            RaceBrowserScreen.setLoadBusy(screen, true);
        }
        boolean success = false;
        try {
            GatewayClient service = RaceBrowserScreen.getNetService(screen);
            if (type == 1) {
                RaceSimulator[] races = service.listRaces();
                if (races != null) {
                    // Only a non-null list replaces the stored races.
                    RaceBrowserScreen.setNetRaces(races);
                    success = true;
                }
            } else {
                // Types 2 to 4 act on the race selected in the list, so a list must already be
                // loaded.
                RaceSimulator race = RaceBrowserScreen.getNetRaces()[RaceBrowserScreen.getSelectedRace()];
                if (type == 2) {
                    success = service.loadTote(race) != null;
                } else if (type == 3) {
                    success = service.enterRace(race) != null;
                } else if (type == 4) {
                    success = service.loadResult(race) != null;
                }
            }
        } catch (IOException e) {
            success = false;
        }
        // The busy flag is cleared before the handler runs, so the handler may start the next
        // request.
        synchronized (RaceBrowserScreen.getLock()) {
            RaceBrowserScreen.setLoadBusy(screen, false);
        }
        // Called on this thread, not the UI thread. Failures and unknown types arrive as false.
        RaceBrowserScreen.handleNetResult(screen, type, success);
    }
}
