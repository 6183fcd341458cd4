/*
 * Runs a horse-racing browser on one canvas: the player picks a day on a season calendar, opens
 * that day's race card, views a race's runners, enters their own horse or places wagers, and then
 * steps through the run, results, payouts and wager returns. A parallel branch lists races
 * downloaded over the network and shows their tote board and countdown. Control turns on one byte
 * state: setState sets row counts and calls buildMenu, the key handlers move the selection and run
 * menu actions, and paint lays a per-state overlay from drawScreen over a back buffer that
 * renderState rebuilds only when needsRepaint is set. The selection, the race arrays and the state
 * are static, so they outlast any one instance until resetState clears them. showNotify must run
 * buildLayout before the first paint, and other screens hand control back through handleEvent.
 */
package app.core;

import com.ralvidor.bc.midlet.MainBC;
import core.Screen;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.race.CalendarMath;
import app.race.Horse;
import app.race.HorseRecordStore;
import app.race.Owner;
import app.race.RaceCalendarStore;
import app.race.RaceSimulator;
import app.race.ScoreCalculator;
import app.race.RaceFormat;
import app.race.BetLayout;
import app.options.GameOptions;
import app.racing.constants.RaceConstants;
import app.ui.GameCanvasScreen;
import net.GatewayClient;
import text.BitmapFont;
import text.TextBox;

/**
 * Besides its own key and paint handling, the screen is driven from outside in three ways:
 * handleEvent when another screen returns, NetRequestThread objects built with this screen and a
 * request type, and timer tasks that call for repaints.
 */
public class RaceBrowserScreen extends GameCanvasScreen implements Screen {
    /**
     * Used only through navigate(id, args); the ids 1, 10, 12, 13 and 14 sent from here are the
     * same ids handleEvent checks when control comes back to this screen.
     */
    private MainBC midlet;

    /**
     * Supplies each day's race array through getRaces(slot); loadRaces is the only reader.
     */
    private RaceCalendarStore calendarStore;
    /**
     * selectedMonth is a month index kept in 0..9 by selectDate and moveSelection, selectedDay a
     * day of that month, and selectedRace an index into races or, on the network screens, into
     * netRaces. Being static, they keep the selection between visits to this screen.
     */
    private static int selectedMonth, selectedDay, selectedRace;
    /**
     * Races of the selected day, or null for a day with no races; most drawing and menu code tests
     * for null before indexing it.
     */
    private static RaceSimulator[] races;
    /**
     * cachedRaces and cachedSlot keep the array of the current game day, so runners, entries and
     * wager layouts added to today's races stay in place when the player moves away and comes
     * back; resetCache forces a fresh fetch.
     */
    private static RaceSimulator[] cachedRaces;
    private static int cachedSlot;
    /**
     * True when the player's horse is among the runners of the selected race; prepareRace
     * recomputes it by identity, entry paths set it, and the settlement in handleEvent clears it.
     */
    private boolean horseEntered;
    /**
     * winnerPlace is the zero-based finishing place of the player's horse, entryFee the purse
     * share credited for that place (0 when the horse was not entered), and winningsAmount the
     * wager returns in whole units; buildPopup reads all three.
     */
    private int winnerPlace, entryFee, winningsAmount;
    /**
     * Set once a horse is entered or wagers are placed; while it holds, selectRace ignores changes
     * and buildMenu disables Back, until the race is run and handleEvent clears it.
     */
    private boolean entryInProgress;
    /**
     * One of the SCREEN_ constants; static, so a new instance resumes in the state the last one
     * left.
     */
    private static byte screenState;
    /**
     * selectedRunner is the highlighted row of whatever list the state shows (runners, race rows,
     * or the first wager drawn), runnerScroll the first visible row, visibleRows the page size and
     * totalRows the list length. selectRunner keeps selectedRunner between runnerScroll and
     * runnerScroll + visibleRows - 1.
     */
    private static int selectedRunner, runnerScroll, visibleRows, totalRows;
    /**
     * The held flags only dim the matching label or button while a key is down; actions run on
     * release. backEnabled decides whether the Back soft key does anything in goBack.
     */
    private boolean backPressed, backEnabled, selectHeld, optionsHeld;
    private boolean menuOpen;
    private String[] menuItems;
    private int menuIndex;
    /**
     * Handles returned by BitmapFont.addImage; releaseResources removes them and sets each to -1.
     */
    private int titleFont, labelFont, headerFont, dimFont,
            itemFont, selectedFont, bannerFont;
    private Image calendarLogo, secondaryLogo, championshipLogo,
            programLogo, digitsImage, scrollUpImage, scrollDownImage;
    /**
     * Holds the chrome and the static list of the ROOT, CALENDAR and ENTRY_DETAILS states, drawn
     * once by renderState and copied to the screen on every paint.
     */
    private Image backBuffer;
    /**
     * While set, the next paint rebuilds backBuffer through renderState, which then clears it; set
     * by setState, showNotify, selectRunner when the scroll moves, and selectDate on changes that
     * alter the calendar logo.
     */
    private boolean needsRepaint = true;
    /**
     * Number of runner rows of digit-sprite height that fit between the header and the bottom
     * soft-key line; buildLayout computes it and the entry and result lists use it as page size.
     */
    private static int rowsPerPage;

    /**
     * Pixel geometry worked out once in buildLayout from the screen size, the chrome images and
     * the font metrics; x values in the column groups below are right edges, since those columns
     * are drawn right-aligned.
     */
    private int width, height, margin, labelX, headerBottom, lineHeight;
    private int optionsWidth, optionHeight, logoX, contentY, logoWidth,
            logoHeight, rowHeight, programRowCount;
    private int raceNumberX, typeX, purseX, distX, surfaceX, digitWidth,
            digitHeight;
    private int horseX, horseNameX, oddsX, statsX;

    /**
     * Scratch buffer reused by describeRace and by drawNetList's purse formatting, to avoid a new
     * string builder per paint.
     */
    private StringBuffer textBuffer;
    /**
     * One shared box for three texts: the selected race's description, the entry cost shown while
     * Enter Horse is highlighted, and the ENTRY SUCCESSFUL notice.
     */
    private TextBox infoBox;
    private boolean layoutDone;
    /**
     * Races downloaded from the network, or null; while non-null, handleEvent, the menus and the
     * result screens read from it in place of races.
     */
    private static RaceSimulator[] netRaces;

    /**
     * Reread from GatewayClient.getInstance() each time the network list opens; handleNetResult
     * reads its HTTP and application status codes.
     */
    private GatewayClient gateway = GatewayClient.getInstance();
    /**
     * Status text shown during or after a network request; drawNetList paints it only when no
     * network races are loaded.
     */
    private TextBox loadingBox;
    /**
     * Static monitor shared by every instance; showMessage reads loadBusy under it, and getLock
     * lets package classes take the same monitor.
     */
    private final static Object lock = new Object();
    /**
     * While true, showMessage leaves loadingBox unchanged; it is set and read from outside through
     * setLoadBusy and isLoadBusy.
     */
    private boolean loadBusy;
    /**
     * Counts consecutive responses whose HTTP status is not 200; a 200 resets it, and the fifth
     * failure in a row raises networkError.
     */
    private int errorCount;
    /**
     * 1 after five failed requests in a row, else 0; setState then drops netRaces, and FIRE on a
     * network screen returns to the root.
     */
    private int networkError;
    /**
     * True once the selected network race has been downloaded after running; it enables the odds
     * column and the View Race action, and stops drawNetDetail from requesting the race again.
     */
    private boolean showingResults;

    // 初始化计时器
    private Timer timer = new Timer();
    /**
     * Holds a font handle while an entry popup exists (buildPopup copies titleFont into it and
     * passes it where other TextBox constructions pass a font), and -1 when no popup is active.
     */
    private int popupY = -1;
    /**
     * Runs ScrollAnimationTask every 100 ms to slide popupText in; hideNotify and the Continue
     * action cancel it, and buildPopup cancels any earlier one before starting a new one.
     */
    private Timer popupTimer;
    private Image popupImage;
    private TextBox popupText;
    /**
     * Time the popup animation began, read by the animation task through getPopupStart.
     */
    private long popupStartTime;
    /**
     * Cleared by a local entry so paint shows ENTRY SUCCESSFUL; the next key release sets it again
     * and dismisses the notice, and returns from other screens set it directly.
     */
    private boolean dataLoaded;
    private boolean showingEntrySuccess;
    /**
     * When true, entering the CALENDAR state on championship day shows the championship race card
     * instead of navigating away with id 1.
     */
    private boolean needsDataRefresh = false;

    /**
     * ROOT shows the month calendar and CALENDAR the selected day's race card; the rest step
     * through one race: its runners, the entry popup, results, payouts, one runner's stats, the
     * network list and race, the championship race info, and the player's wagers.
     */
    private static final byte SCREEN_ROOT = 0;
    private static final byte SCREEN_CALENDAR = 1;
    private static final byte SCREEN_ENTRY_DETAILS = 2;
    private static final byte SCREEN_ENTRY_RESULTS = 3;
    private static final byte SCREEN_RACE_RESULTS = 4;
    private static final byte SCREEN_PAYOUT_TICKET = 5;
    private static final byte SCREEN_HORSE_STATS = 6;
    private static final byte SCREEN_NET_RACES = 7;
    private static final byte SCREEN_NET_RACE_DETAILS = 8;
    private static final byte SCREEN_CHAMPIONSHIP_INFO = 9;
    private static final byte SCREEN_WAGERS = 10;

    /**
     * runMenuAction and paint compare menu entries with ==, so menuItems must hold these very
     * constants, not equal strings built elsewhere.
     */
    private static final String POP_RESULTS = "View Results";
    private static final String POP_VIEW_RACE = "View Race";
    private static final String POP_REFRESH = "REFRESH";
    private static final String POP_ENTER = "Enter Horse";
    private static final String POP_WAGERS = "Place Wagers";
    private static final String POP_RACE_CARD = "View Race Card";
    private static final String POP_TOTE = "View Tote Board";
    private static final String POP_NET_RACES = "View network races";
    private static final String POP_CONTINUE = "Continue";

    // soft keys are reported as these custom game actions
    private static final int SOFT_KEY_BACK = 20;
    private static final int SOFT_KEY_OPTIONS = 21;

    /**
     * Only the store is set here; images, fonts and layout are built later by showNotify, because
     * the canvas size is needed first.
     */
    public RaceBrowserScreen() {
        setCalendar(RaceCalendarStore.getInstance());
        needsRepaint = true;
    }

    /**
     * Entry point when another screen returns control; id names that screen, and stack is not
     * read. Each branch restores a state and selection that fits what the other screen did; most
     * go through selectDate, which does nothing when the date is unchanged.
     */
    public final void handleEvent(int id, Object[] stack) {
        if (id == 12) { // back from horse view
            // The horse view was opened from a list, so no pending ENTRY SUCCESSFUL notice should
            // reappear on return.
            dataLoaded = true;
            // Returning on championship day must not bounce straight back to the championship
            // screen, so the refresh flag lets CALENDAR show its card.
            if (CalendarMath.getDayNumber(selectedMonth, selectedDay) == CalendarMath.maxSlot) {
                needsDataRefresh = true;
            }
            screenState = SCREEN_ENTRY_DETAILS;
            // screenState is set directly, not through setState, so the row counts and menu from
            // before the horse view stay in effect.
            selectDate(selectedMonth, selectedDay);
        } else if (id == 1) { // back from championship day
            // Returning from the championship screen: the flag keeps setState(CALENDAR) from
            // navigating there again, and the selection moves to the championship day.
            needsDataRefresh = true;
            screenState = SCREEN_CALENDAR;
            selectDate(CalendarMath.findMonthIndex(CalendarMath.maxSlot),
                    CalendarMath.toDayOfMonth(CalendarMath.maxSlot));
        } else if (id == 14) { // Wagers
            // The wager screen edits the layout of the race passed to it, so the same array,
            // network or local, is read back.
            RaceSimulator[] r = (netRaces == null ? races : netRaces);
            dataLoaded = true;
            // A layout with entries means wagers were placed: the day is committed with syncSlot
            // and the race is locked until it runs. An empty layout is dropped so the later null
            // checks treat the race as having no wagers.
            if (r[selectedRace].layout != null &&
                r[selectedRace].layout.getEntryCount() > 0) {
                // Commits the selected day as the game's current slot and caches this race array,
                // so the wager layout just attached is still there after later loadRaces calls.
                syncSlot();
                entryInProgress = true;
                buildMenu(screenState);
            } else {
                r[selectedRace].layout = null;
            }
            screenState = (netRaces == null ? SCREEN_ENTRY_DETAILS : SCREEN_NET_RACE_DETAILS);
            selectDate(selectedMonth, selectedDay);
        } else if (id == 13) { // Simulator
            RaceSimulator[] r = (netRaces == null ? races : netRaces);
            // The race was run before it was watched (RunnerThread) or downloaded; each runner is
            // credited by finishing position j+1, and the race is over. The purse share comes
            // from percentOfTier over the purse.
            r[selectedRace].markExpired();
            // fo[j] is the runner index that finished in place j + 1; the loop below walks it so
            // each runner is credited with its place, purse share and tier limit.
            int[] fo = r[selectedRace].getFinishOrder();
            for (int j = 0; j < r[selectedRace].runnerCount; j++) {
                r[selectedRace].runners[fo[j]].applyRace(r[selectedRace].trackType, j + 1,
                        GameOptions.percentOfTier(j + 1, r[selectedRace].purse),
                        GameOptions.getTierLimit(j + 1));
                // The player's horse is found by identity; winnerPlace keeps its zero-based place
                // for the purse share below and the place label in the popup.
                if (r[selectedRace].runners[fo[j]] ==
                    Owner.getInstance().horse) {
                    winnerPlace = j;
                    horseEntered = true;
                    dataLoaded = true;
                }
            }

            // The player is paid the purse share of their place only when their horse ran; for
            // example, a horse that finished third (winnerPlace 2) gets percentOfTier(3, purse).
            entryFee = (horseEntered ? GameOptions.percentOfTier(winnerPlace + 1,
                    r[selectedRace].purse) : 0);
            if (r[selectedRace].layout != null) {
                // evaluateActions returns one earnings value per wager in ScoreCalculator's scaled
                // units; they are summed first and converted to whole units once.
                long[] wagerEarnings = ScoreCalculator.evaluateActions(
                        r[selectedRace].layout, r[selectedRace]
                        .getRoutes(), r[selectedRace].getFinishOrder());
                long wagerTotal = 0;
                for (int i = 0; i < wagerEarnings.length; i++) {
                    wagerTotal += wagerEarnings[i];
                }
                winningsAmount = ScoreCalculator.toWhole(wagerTotal);
            } else {
                winningsAmount = 0;
            }

            // Funds are credited here, once per settled race, with both the purse share and the
            // wager returns.
            Owner.getInstance().funds += entryFee + winningsAmount;
            // With neither wagers nor a horse in the race there is nothing to announce, so the
            // popup state is skipped and the results show directly.
            if (r[selectedRace].layout == null && !horseEntered) {
                setState(SCREEN_RACE_RESULTS);
            } else {
                setState(SCREEN_ENTRY_RESULTS);
            }
            // If the game day is the championship day, the flag stops the CALENDAR state from
            // navigating straight back to the championship screen.
            if (CalendarMath.getCurrentSlot() == CalendarMath.maxSlot) {
                needsDataRefresh = true;
            }
            // Clearing both flags unlocks race switching and Back for the next race.
            entryInProgress = false;
            horseEntered = false;
        } else if (id == 10) { // login
            // Back from the login screen: a live session starts the race list download, otherwise
            // the browser falls back to the root calendar.
            if (gateway.isLoggedIn()) {
                downloadRaces();
            } else {
                screenState = SCREEN_ROOT;
            }
        } else {
            // Any other returning screen puts the selection on the current game day; on
            // championship day the race card state is used, otherwise the root calendar.
            if (CalendarMath.getCurrentSlot() == CalendarMath.maxSlot) {
                screenState = SCREEN_CALENDAR;
                selectDate(CalendarMath.findMonthIndex(
                        CalendarMath.getCurrentSlot()),
                        CalendarMath.toDayOfMonth(CalendarMath.getCurrentSlot()));
            } else {
                screenState = SCREEN_ROOT;
                selectDate(CalendarMath.findMonthIndex(
                        CalendarMath.getCurrentSlot()),
                        CalendarMath.toDayOfMonth(CalendarMath.getCurrentSlot()));
            }
        }
    }

    public final void setMidlet(MainBC mainMidlet) {
        midlet = mainMidlet;
    }

    public final void onStart() {
    }

    public final void onStop() {
    }

    public final void onDispose() {
    }

    /**
     * Builds everything that depends on the canvas size: the back buffer with its chrome, the
     * images and fonts, the shared boxes and every column position. layoutDone makes repeated
     * showNotify calls cheap, and releaseResources clears it so the next showNotify rebuilds.
     */
    private void buildLayout() {
        if (layoutDone) {
            return;
        }

        width = this.getWidth();
        height = this.getHeight();

        // The buffer comes from GameOptions, sized to the whole canvas.
        backBuffer = GameOptions.getBuffer(width, height);

        Graphics g = backBuffer.getGraphics();

        //// Banner ////

        Image headerImage;
        Image topLeftImage;
        Image leftRailImage;

        try {
            headerImage = Image.createImage("/m_top.png");
            topLeftImage = Image.createImage("/m_lstop.png");
            leftRailImage = Image.createImage("/m_ls.png");
        } catch (Exception e) {
            // Without the chrome images no geometry can be derived, so everything is released and
            // layoutDone stays false; the next showNotify tries again.
            releaseResources();
            return;
        }

        // The buffer is cleared to black first, since the chrome images do not cover the whole
        // screen.
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);

        g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(topLeftImage, 0, headerImage.getHeight(),
                Graphics.TOP | Graphics.LEFT);

        g.drawImage(leftRailImage, 0,
                headerImage.getHeight() + topLeftImage.getHeight(),
                Graphics.TOP | Graphics.LEFT);
        // The left rail width is the inset that lists, highlights and headings start from.
        margin = leftRailImage.getWidth();

        labelX = topLeftImage.getWidth();
        headerBottom = headerImage.getHeight();
        headerBottom += topLeftImage.getHeight();
        // labelX is a quarter of the top-left corner image width; for a 40 px wide image, labels
        // start at x = 10.
        labelX >>= 2;

        try {
            calendarLogo = Image.createImage("/calLogo.png");
            programLogo = Image.createImage("/progLogo.png");
            digitsImage = Image.createImage("/totenums.png");
            scrollUpImage = Image.createImage("/m_up.png");
            scrollDownImage = Image.createImage("/m_dn.png");
        } catch (Exception e) {}

        //// fonts ////

        try {
            // Each font is loaded from its own image and given its own spacing adjustment; a
            // failure leaves the remaining fonts unloaded and is swallowed.
            titleFont = BitmapFont.addImage(Image.createImage("/font/f_ih"));
            BitmapFont.setSpacing(titleFont, -5, 0);
            headerFont = BitmapFont.addImage(Image.createImage("/font/f_wqo"));
            BitmapFont.setSpacing(headerFont, -2, 1);
            dimFont = BitmapFont.addImage(Image.createImage("/font/f_gqo"));
            BitmapFont.setSpacing(dimFont, -2, 1);
            itemFont = BitmapFont.addImage(Image.createImage("/font/f_yqo"));
            BitmapFont.setSpacing(itemFont, -2, 1);
            labelFont = BitmapFont.addImage(Image.createImage("/font/f_wq"));
            BitmapFont.setSpacing(labelFont, 0, 1);
            selectedFont = BitmapFont.addImage(Image.createImage("/font/f_yq"));
            BitmapFont.setSpacing(selectedFont, 0, 1);
            bannerFont = BitmapFont.addImage(Image.createImage("/font/f_ysfo"));
            BitmapFont.setSpacing(bannerFont, -1, 1);
        } catch (Exception e) {}

        // Three quarters of the screen width; on a 240 px screen the box is 180 px wide.
        infoBox = new TextBox(width * 3 / 4, labelFont, "");
        infoBox.setBackgroundColor(0x26465B);
        infoBox.setBorderColor(0xFFD73C);

        lineHeight = BitmapFont.lineHeight(headerFont);

        // The option buttons share one width, taken from POP_NET_RACES, the longest label by
        // characters, plus 4 px of padding.
        optionsWidth = BitmapFont.stringWidth(itemFont, POP_NET_RACES) + 4;
        optionHeight = BitmapFont.lineHeight(itemFont) + 4;

        // Two header-font lines are reserved below the chrome: one for the date, race and purse
        // line and one for the column headings, which are drawn bottom-aligned on headerBottom.
        headerBottom += lineHeight << 1;

        //// Calendar ////

        logoWidth = calendarLogo.getWidth();
        logoHeight = calendarLogo.getHeight();
        // Centres the calendar grid; with a 240 px screen and a 196 px logo, logoX is 22.
        logoX = (width - logoWidth) >> 1;
        contentY = headerBottom + lineHeight;

        //// Race week ////

        rowHeight = lineHeight;
        // The race card shows as many race rows as fit in the program logo's height; setState uses
        // this as visibleRows for CALENDAR.
        programRowCount = programLogo.getHeight() / rowHeight;
        raceNumberX = margin + 2;
        // The space right of the race number (plus the width of "10 ") is split in four; for width
        // 240, raceNumberX 12 and an 18 px "10 ", each column is 52 px, giving typeX 64 and purseX
        // 116.
        int columnWidth = (width - raceNumberX - BitmapFont.stringWidth(labelFont, "10 ")) >> 2;
        typeX = raceNumberX + columnWidth;
        purseX = typeX + columnWidth;
        // Surface is right-aligned to the screen edge, and Dist ends one space left of where the
        // word "Surface" starts, so the two never touch.
        surfaceX = width;
        distX = surfaceX - BitmapFont.stringWidth(itemFont, "Surface") -
                BitmapFont.charWidth(itemFont, ' ');

        //// Entry List ////

        digitWidth = digitsImage.getWidth() / 7;
        // The digit sprite sheet is 7 columns by 2 rows, so it holds 14 numbered badges, one per
        // runner slot; drawDigit picks a cell from it.
        digitHeight = digitsImage.getHeight() / 2;

        horseX = margin + 2;
        horseNameX = horseX + digitWidth + 2;
        statsX = width;
        // The odds column ends far enough from the right edge to leave room for a stats string as
        // wide as " 88,8,8,88".
        oddsX = statsX -
                BitmapFont.stringWidth(selectedFont, " 88,8,8,88") -
                2;
        // For example, with height 320, headerBottom 60, lineHeight 12 and digitHeight 20, (320 -
        // 62 - 12) / 22 gives 11 rows per page.
        rowsPerPage = (height - (headerBottom + 2) - lineHeight) /
                      (digitHeight + 2);

        textBuffer = new StringBuffer();

        layoutDone = true;

        // Re-entering the saved state recomputes the page sizes and menu with the geometry just
        // measured, which the state may have been entered without.
        setState(screenState);
    }

    /**
     * Drops the buffer, images and fonts while the screen is hidden; font handles become -1 and
     * layoutDone is cleared so showNotify rebuilds everything.
     */
    private void releaseResources() {
        layoutDone = false;

        backBuffer = null;

        calendarLogo = null;
        secondaryLogo = null;
        championshipLogo = null;
        programLogo = null;
        digitsImage = null;
        scrollUpImage = null;
        scrollDownImage = null;

        BitmapFont.removeFont(titleFont);
        BitmapFont.removeFont(headerFont);
        BitmapFont.removeFont(dimFont);
        BitmapFont.removeFont(itemFont);
        BitmapFont.removeFont(labelFont);
        BitmapFont.removeFont(selectedFont);
        BitmapFont.removeFont(bannerFont);

        titleFont = -1;
        headerFont = -1;
        dimFont = -1;
        itemFont = -1;
        labelFont = -1;
        selectedFont = -1;
        bannerFont = -1;

        textBuffer = null;
        infoBox = null;

        // A cancelled java.util.Timer cannot take new tasks, so the network states create a fresh
        // Timer before scheduling.
        timer.cancel();
        System.gc();
    }

    public final void setCalendar(RaceCalendarStore calendarStore) {
        this.calendarStore = calendarStore;
    }

    /**
     * Moves the calendar selection to month and date and loads that day's races, resetting the
     * race index to 0. An unchanged date returns at once, and a day number outside 1..maxSlot is
     * ignored.
     */
    public final void selectDate(int month, int date) {
        if (selectedMonth == month && selectedDay == date) {
            return;
        }

        int dayNum = CalendarMath.getDayNumber(month, date);
        // Day numbers count from 1 up to maxSlot, the last day that can be chosen.
        if (dayNum < 1 || dayNum > CalendarMath.maxSlot) {
            return;
        }

        // The back buffer only needs rebuilding on the root calendar when the grid or the logo
        // changes: a new month, or a move onto or off the championship day.
        if (screenState == SCREEN_ROOT &&
            (month != selectedMonth ||
             dayNum == CalendarMath.maxSlot ||
             CalendarMath.getDayNumber(selectedMonth, selectedDay) ==
             CalendarMath.maxSlot)) {
            needsRepaint = true;
        }

        int currentMonth = CalendarMath.findMonthIndex(
                CalendarMath.getCurrentSlot());
        int currentDate = CalendarMath.toDayOfMonth(CalendarMath.getCurrentSlot());
        // The month is taken only when it is not before the current game month and below 10;
        // otherwise the previous month stays.
        selectedMonth = (month >= currentMonth && month < 10 ?
                         month : selectedMonth);
        // The date is taken only if it is within the month and, in the current month, not before
        // today; e.g. with today on day 15 of month 2, selectDate(2, 10) keeps the previous day.
        selectedDay = (date >= (selectedMonth == currentMonth ?
                                currentDate : 1) &&
                       date <= CalendarMath.getDayCount(selectedMonth) ?
                       date :
                       selectedDay);

        // Races are loaded for whatever month and day survived the checks, which may be the old
        // ones.
        loadRaces(CalendarMath.getDayNumber(selectedMonth, selectedDay));
        selectedRace = 0;
        repaint();
    }

    /**
     * -1 matches no day number, so the next loadRaces of the current day fetches from the store
     * again.
     */
    public static final void resetCache() {
        cachedSlot = -1;
    }

    /**
     * Commits the selected day: it becomes the game's current slot, and if the cache held another
     * day, the races now on screen become the cached array, keeping any runners, entries or
     * layouts added to them.
     */
    private void syncSlot() {
        int slot = CalendarMath.getDayNumber(selectedMonth, selectedDay);
        CalendarMath.setCurrentSlot(slot);
        // Only a change of slot replaces the cache, so repeated calls on the same day keep the
        // array already cached.
        if (cachedSlot != slot) {
            cachedRaces = races;
            cachedSlot = slot;
        }
    }

    /**
     * Changes the highlighted race within the local or network array, by state. Calls are ignored
     * while an entry is in progress, for the same index, or out of range.
     */
    public final void selectRace(int raceNumber) {
        RaceSimulator[] r = (screenState == SCREEN_NET_RACES ||
                             screenState == SCREEN_NET_RACE_DETAILS ?
                             netRaces : races);
        // A committed entry or wager locks the player to this race until it runs.
        if (entryInProgress) {
            return;
        } else {
            if (selectedRace == raceNumber || r == null ||
                raceNumber < 0 ||
                raceNumber >= r.length) {
                return;
            }
        }
        selectedRace = raceNumber;
        // On the runner list the newly selected race needs its runners filled before setState
        // reads runnerCount.
        if (screenState == SCREEN_ENTRY_DETAILS) {
            prepareRace();
        }

        repaint();
    }

    /**
     * Only the current game day is cached, so changes to today's races survive reloads; any other
     * day is fetched from the store on each call.
     */
    private void loadRaces(int slot) {
        if (slot == CalendarMath.getCurrentSlot()) { // today's races are cached
            if (cachedSlot != slot) {
                cachedRaces = calendarStore.getRaces(slot);
                cachedSlot = slot;
            }
            // races and cachedRaces refer to the same array here, so edits through either are seen
            // by both.
            races = cachedRaces;
        } else {
            // Other days bypass the cache entirely.
            races = calendarStore.getRaces(slot);
        }
    }

    /**
     * Fills the selected local race with runners on first view, or otherwise works out whether the
     * player's horse is already among them.
     */
    private void prepareRace() {
        horseEntered = false;
        if (races[selectedRace].runners == null) {
            int raceCode = CalendarMath.getDayNumber(selectedMonth, selectedDay);
            // Field size cap: 13 on championship day, otherwise 10 plus the remainder of a random
            // draw divided by 3.
            int cap = (raceCode == CalendarMath.maxSlot) ? 13 :
                      10 + GameOptions.random.nextInt() % 3;
            // Runner arrays have 14 slots, as many as the digit badges; runnerCount records how
            // many are filled.
            races[selectedRace].runners = new Horse[14];
            int sex = GameOptions.random.nextInt() % 2;
            int minWins = 1;
            int maxWins = Integer.MAX_VALUE;
            int championship = (raceCode == CalendarMath.maxSlot ? 1 : 0);
            int piecesType;
            // The race's winsRule, purse and a random draw pick the wins bounds and the piece type
            // passed to selectHorses.
            if (races[selectedRace].winsRule == 0) {
                // For winsRule 0 both win bounds are 0. The piece type depends on the purse
                // threshold and the random draw.
                maxWins = 0;
                minWins = 0;
                if (races[selectedRace].purse <= 30000) {
                    piecesType = (sex == 1 ? 3 : 2);
                } else {
                    piecesType = (sex == 1 ? 1 : 2);
                }
            } else if (races[selectedRace].winsRule == 1) {
                // For winsRule 1, a purse of at most 60000 picks piece type 3 or 2 at random;
                // richer races use type 1, as do all other winsRule values.
                if (races[selectedRace].purse <= 60000) {
                    piecesType = (GameOptions.random.nextInt() % 2 == 1 ? 3 : 2);
                } else {
                    piecesType = 1;
                }
            } else {
                piecesType = 1;
            }
            // selectHorses fills runners from index 0 up to cap with horses matching the race's
            // ages, sex, surface and wins bounds, and returns how many it placed.
            races[selectedRace].runnerCount = HorseRecordStore.getInstance().
                    selectHorses(races[selectedRace].runners,
                                 0, cap,
                                 races[selectedRace].minAge,
                                 races[selectedRace].maxAge,
                                 races[selectedRace].sex,
                                 0, minWins, maxWins,
                                 races[selectedRace].trackType,
                                 championship,
                                 piecesType);
            // If the strict search found no one, it is repeated with -1 in the sex position and 0
            // for championship, keeping the other filters.
            if (races[selectedRace].runnerCount == 0) {
                races[selectedRace].runnerCount = HorseRecordStore.
                        getInstance().selectHorses(races[selectedRace].runners,
                        0, cap,
                        races[selectedRace].minAge,
                        races[selectedRace].maxAge,
                        -1, 0, minWins, maxWins,
                        races[selectedRace].trackType, 0, piecesType);
            }

            // Odds are built from the runner list, so loadRoutes must follow any change to it.
            races[selectedRace].loadRoutes();
        } else {
            // Runners already exist (from an earlier view or the cache); the horse counts as
            // entered if the owner's horse object is in the array.
            Horse myHorse = Owner.getInstance().horse;
            if (myHorse != null) {
                for (int i = 0; i < races[selectedRace].runners.length; i++) {
                    if (races[selectedRace].runners[i] == myHorse) {
                        horseEntered = true;
                    }
                }
            }
        }
    }

    /**
     * Moves the calendar selection by months, weeks and days. Month moves clamp to 0..9 (landing
     * on day 1 or the last day at the ends) and to the month's length; week and day moves work on
     * absolute day numbers so they cross month boundaries.
     */
    private void moveSelection(int monthDelta, int weekDelta,
                               int dayDelta) {
        int targetMonth = selectedMonth;
        int targetDate = selectedDay;

        // For example, moving one month from day 31 into a 30-day month lands on day 30.
        if (monthDelta != 0) {
            targetMonth += monthDelta;
            if (targetMonth < 0) {
                targetMonth = 0;
                targetDate = 1;
            } else if (targetMonth >= 10) {
                targetMonth = 9;
                targetDate = CalendarMath.getDayCount(targetMonth);
            }

            if (targetDate > CalendarMath.getDayCount(targetMonth)) {
                targetDate = CalendarMath.getDayCount(targetMonth);
            }
        }

        // Week and day steps become one offset, e.g. two weeks down is +14, added to the absolute
        // day number and turned back into month and date.
        if (weekDelta != 0 || dayDelta != 0) {
            int trgDayNum = CalendarMath.getDayNumber(targetMonth,
                    targetDate) + (weekDelta * 7 + dayDelta);
            if (trgDayNum < 1) {
                trgDayNum = 1;
            } else if (trgDayNum > CalendarMath.getDayNumber(9, 1) + CalendarMath.getDayCount(9) - 1) {
                trgDayNum = CalendarMath.getDayNumber(9, 1) + CalendarMath.getDayCount(9) - 1;
            }
            targetMonth = CalendarMath.findMonthIndex(trgDayNum);
            targetDate = CalendarMath.toDayOfMonth(trgDayNum);
        }

        // selectDate applies the remaining rules: not before today, not past maxSlot.
        selectDate(targetMonth, targetDate);
    }

    public final void setState(byte state) {
        // The runner is saved before the reset because SCREEN_HORSE_STATS needs the row that was
        // selected.
        int previousRunner = selectedRunner;
        byte oldState = screenState;
        screenState = state;
        selectedRunner = runnerScroll = 0;
        // States that page their lists set visibleRows below; the rest show every row.
        visibleRows = Integer.MAX_VALUE;

        // After repeated network failures the downloaded races are dropped, so later screens fall
        // back to the local arrays.
        if (networkError == 1) {
            netRaces = null;
        }

        // A saved owner with no money and no horse cannot go on, so returning to the calendar
        // navigates away with id 3 instead; the return skips the menu and repaint at the end.
        if ((state == SCREEN_ROOT || state == SCREEN_CALENDAR) &&
            Owner.getInstance().isSaved()) {
            Owner o = Owner.getInstance();
            if (o.funds <= 0 && o.horse == null) {
                midlet.navigate(3, null);
                return; // bankrupt
            }
        }

        // The root calendar's single row makes up and down keys move by weeks.
        if (screenState == SCREEN_ROOT) {
            totalRows = 1;
            // The network screens' repaint timer is not needed here.
            timer.cancel();
        } else if (screenState == SCREEN_CALENDAR) {
            // The race card: on championship day it hands off to the championship screen unless
            // needsDataRefresh says the player is coming back from it; otherwise it pages the
            // day's races and scrolls to keep the selected race visible.
            if (races != null) {
                if (CalendarMath.getDayNumber(selectedMonth, selectedDay) ==
                    CalendarMath.maxSlot && !needsDataRefresh) {
                    midlet.navigate(1, null);
                    return;
                }
                totalRows = races.length;
                visibleRows = programRowCount;
                // selectedRunner mirrors selectedRace on the race card; after the reset above,
                // selectRunner scrolls the page so the current race is shown.
                selectRunner(selectedRace);
            } else {
                totalRows = 1;
            }
        } else if (screenState == SCREEN_ENTRY_DETAILS) {
            // Opening a race on championship day shows the championship race info first; coming
            // from that info screen, or re-entering ENTRY_DETAILS while switching races, goes
            // straight to the list.
            if (CalendarMath.getDayNumber(selectedMonth, selectedDay) ==
                CalendarMath.maxSlot &&
                (oldState != SCREEN_CHAMPIONSHIP_INFO && oldState != SCREEN_ENTRY_DETAILS)) {
                setState(SCREEN_CHAMPIONSHIP_INFO);
                return;
            }

            // Runners must exist before runnerCount is read.
            prepareRace();
            totalRows = races[selectedRace].runnerCount;
            visibleRows = rowsPerPage;
        } else if (screenState == SCREEN_RACE_RESULTS) {
            // One row fewer than rowsPerPage, because drawResults pushes the list down by one
            // extra line for its time row.
            totalRows = (netRaces == null ? races : netRaces)[selectedRace].
                        runnerCount;
            visibleRows = rowsPerPage - 1;
        } else if (state == SCREEN_HORSE_STATS) {
            RaceSimulator[] r = (netRaces == null ? races : netRaces);
            Horse[] h = new Horse[1];
            // previousRunner indexes runners directly, so it must be a runner index, not a row on
            // the page.
            h[0] = r[selectedRace].runners[previousRunner];
            midlet.navigate(12, h);
        } else if (state == SCREEN_NET_RACES) {
            timer.cancel();
            netRaces = null;
            gateway = GatewayClient.getInstance();
            networkError = 0;
            showingResults = false;

            if (!gateway.isLoggedIn()) {
                midlet.navigate(10, null);
            } else {
                // The old Timer was cancelled above and cannot be reused, so a new one is made
                // before scheduling.
                timer = new Timer();
                timer.schedule(new CanvasRepaintTask(this), 0L, 1000L);
                downloadRaces();
            }
        } else if (state == SCREEN_NET_RACE_DETAILS) {
            // The per-second repaint keeps the entries-close countdown moving; the tote board is
            // requested at once.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new ViewRepaintTask(this), 0L, 1000L);

            visibleRows = 8;

            // totalRows uses the race as it is now; handleNetResult updates it when the tote board
            // arrives.
            downloadTote();

            totalRows = netRaces[selectedRace].runnerCount;
        } else if (state == SCREEN_ENTRY_RESULTS) {
        } else if (state == SCREEN_CHAMPIONSHIP_INFO) {
            // Having shown the championship info, the next CALENDAR entry on that day stays on the
            // race card.
            needsDataRefresh = true;
        } else if (state == SCREEN_WAGERS) {
            // Wagers page one entry at a time; selectedRunner is the first wager drawWagers lists.
            RaceSimulator[] r = (netRaces == null ? races : netRaces);
            if (r[selectedRace].layout != null) {
                totalRows = r[selectedRace].layout.getEntryCount();
                visibleRows = 1;
                if (visibleRows <= 0) {
                    visibleRows = 1;
                }
            } else {
                visibleRows = 1;
            }
        }

        // Every state change rebuilds the back buffer and the soft-key menu; the early returns
        // above skip this because they leave the screen.
        needsRepaint = true;
        buildMenu(screenState);
        repaint();
    }

    /**
     * Moves the list highlight to row r, scrolling just enough to keep it visible. For example,
     * with 8 visible rows and scroll 0, selecting row 8 sets the scroll to 1. Out-of-range rows
     * are ignored.
     */
    private void selectRunner(int r) {
        if (selectedRunner == r) {
            return;
        }

        if (r < 0 || r >= totalRows) {
            return;
        }

        // Kept to tell whether the page moved, since only then must the back buffer be redrawn.
        int oldScroll = runnerScroll;

        selectedRunner = r;
        // The highlight went below the last visible row, so that row is placed at the bottom of
        // the page.
        if (selectedRunner >
            (runnerScroll + (visibleRows - 1))) {
            runnerScroll = selectedRunner - (visibleRows - 1);
        } else if (selectedRunner < runnerScroll) {
            runnerScroll = selectedRunner;
        }

        // Only these two states draw their list rows into the back buffer, so only they need it
        // rebuilt when the scroll changes.
        if (screenState == SCREEN_CALENDAR ||
            screenState == SCREEN_ENTRY_DETAILS) {
            if (oldScroll != runnerScroll) {
                needsRepaint = true;
            }
        }
    }

    // the first screens follow the current state, the network ones the given state
    private void buildMenu(byte state) {
        // Each call starts from a closed menu with Back enabled; the branches below only turn
        // things on or off for their state.
        menuItems = null;
        menuOpen = false;
        menuIndex = 0;
        backEnabled = true;

        if (screenState == SCREEN_ROOT) {
            if (GameOptions.hintsEnabled) {
                menuItems = new String[] {POP_RACE_CARD, POP_NET_RACES};
            } else {
                menuItems = new String[] {POP_RACE_CARD};
            }
        } else if (screenState == SCREEN_CALENDAR) {
            menuItems = new String[] {POP_TOTE};
        } else if (screenState == SCREEN_ENTRY_DETAILS) {
            // Back stays disabled while the player is locked into this race.
            if (entryInProgress) {
                backEnabled = false;
            }
            // A run race offers only its results; an open race offers entry only if the owner's
            // horse is eligible, not yet entered and no wagers exist; otherwise wagers and viewing
            // stay available.
            if (races[selectedRace].isExpired()) {
                menuItems = new String[] {POP_RESULTS};
            } else if (races[selectedRace].
                       isEligible(Owner.getInstance().
                                  horse) && !horseEntered &&
                       races[selectedRace].layout == null) {
                menuItems = new String[] {POP_ENTER, POP_WAGERS,
                                         POP_VIEW_RACE};
            } else {
                menuItems = new String[] {POP_WAGERS, POP_VIEW_RACE};
            }
        } else if (screenState == SCREEN_ENTRY_RESULTS) {
            menuItems = new String[] {POP_CONTINUE};
            backEnabled = false;
        } else if (screenState == SCREEN_RACE_RESULTS) {
            menuItems = new String[] {POP_CONTINUE};
            backEnabled = false;
        } else if (screenState == SCREEN_PAYOUT_TICKET) {
            menuItems = new String[] {POP_CONTINUE};
        } else if (state == SCREEN_NET_RACES) {
            menuItems = new String[] {POP_REFRESH};
        } else if (state == SCREEN_NET_RACE_DETAILS) {
            if (entryInProgress) {
                backEnabled = false;
            }
            // Once results are in, wagering and viewing are offered; before close, entry follows
            // the same eligibility rules as local races; REFRESH is offered until results are
            // shown.
            if (showingResults) {
                menuItems = new String[] {POP_WAGERS, POP_VIEW_RACE};
            } else if (System.currentTimeMillis() <
                       netRaces[selectedRace].expiryTime &&
                       netRaces[selectedRace].
                       isEligible(Owner.getInstance().horse) && !horseEntered &&
                       netRaces[selectedRace].layout == null) {
                menuItems = new String[] {POP_ENTER, POP_REFRESH};
            } else {
                menuItems = new String[] {POP_REFRESH};
            }
        } else if (state == SCREEN_CHAMPIONSHIP_INFO) {
            menuItems = new String[] {POP_CONTINUE};
            backEnabled = false;
        } else if (state == SCREEN_WAGERS) {
            menuItems = new String[] {POP_CONTINUE};
        }
    }

    /**
     * Runs the action for a menu label. null stands for the default action: a single-item menu
     * runs that item, while a longer menu is opened for the player to choose.
     */
    private void runMenuAction(final String selected) {
        // After this block a null label matches none of the comparisons below, so nothing else
        // runs.
        if (selected == null && menuItems != null) {
            if (menuItems.length == 1) {
                runMenuAction(menuItems[0]);
                return;
            } else {
                menuOpen = true;
            }
        }

        // Each branch compares by reference against the label constants.
        if (selected == POP_RACE_CARD) {
            if (races != null) {
                setState(SCREEN_CALENDAR);
            }
        } else if (selected == POP_NET_RACES) {
            setState(SCREEN_NET_RACES);
        } else if (selected == POP_TOTE) {
            if (races != null && selectedRace < races.length) {
                if (races[selectedRace].isExpired()) {
                    setState(SCREEN_RACE_RESULTS);
                } else {
                    setState(SCREEN_ENTRY_DETAILS);
                }
            }
        } else if (selected == POP_RESULTS) {
            setState(SCREEN_RACE_RESULTS);
        } else if (selected == POP_ENTER) {
            enterHorse();
        } else if (selected == POP_WAGERS) {
            // The wager screen edits this race's layout; handleEvent id 14 picks the result up on
            // return.
            RaceSimulator[] r = (netRaces == null ? races : netRaces);
            Object[] stack = new Object[] {
                             r[selectedRace]};
            midlet.navigate(14, stack);
        } else if (selected == POP_VIEW_RACE) {
            // A network race can only be watched after its results have been downloaded.
            if (netRaces != null) {
                if (showingResults) {
                    openRaceDetail();
                }
            } else {
                openRaceDetail();
            }
        } else if (selected == POP_CONTINUE) {
            // The popup and its animation are torn down before the results replace it.
            if (screenState == SCREEN_ENTRY_RESULTS) {
                popupImage = null;
                popupText = null;
                if (popupTimer != null) {
                    popupTimer.cancel();
                    popupTimer = null;
                }
                if (popupY != -1) {
                    popupY = -1;
                }

                setState(SCREEN_RACE_RESULTS);
            } else if (screenState == SCREEN_RACE_RESULTS) {
                setState(SCREEN_PAYOUT_TICKET);
            } else if (screenState == SCREEN_PAYOUT_TICKET) {
                // Without wagers the wager screen is skipped; network races end at the root, local
                // ones at the race card.
                RaceSimulator[] r = (netRaces == null ? races : netRaces);
                if (r[selectedRace].layout == null) {
                    if (netRaces != null) {
                        setState(SCREEN_ROOT);
                    } else {
                        setState(SCREEN_CALENDAR);
                    }
                } else {
                    setState(SCREEN_WAGERS);
                }
            } else if (screenState == SCREEN_WAGERS) {
                if (netRaces != null) {
                    setState(SCREEN_ROOT);
                } else {
                    setState(SCREEN_CALENDAR);
                }
            } else if (screenState == SCREEN_CHAMPIONSHIP_INFO) {
                setState(SCREEN_ENTRY_DETAILS);
            }
        } else if (selected == POP_REFRESH) {
            // On the list REFRESH reloads all network races; on a race it fetches the run race
            // once entries have closed and the tote board before that.
            if (screenState == SCREEN_NET_RACES) {
                downloadRaces();
            } else if (screenState == SCREEN_NET_RACE_DETAILS) {
                // expiryTime is the closing time in the same milliseconds as
                // System.currentTimeMillis.
                if (System.currentTimeMillis() >
                    netRaces[selectedRace].expiryTime) {
                    downloadRace();
                } else {
                    downloadTote();
                }
            }
        }
    }

    /**
     * Enters the owner's horse in the selected race. Network entries only check funds here; the
     * fee is taken in handleNetResult once a gate is assigned. Local entries are completed at
     * once.
     */
    private void enterHorse() {
        // The network entry runs on request type 3, which handleNetResult handles as an entry.
        if (netRaces != null) {
            int minimum = GameOptions.getFee(netRaces[selectedRace]);
            if (Owner.getInstance().funds >= minimum) {
                showMessage("NOMINATING HORSE...");
                // Request types 1 to 4 match the cases in handleNetResult: race list, tote board,
                // entry, run race.
                new NetRequestThread(this, 3).start();
            }
        } else {
            int fee = GameOptions.getFee(races[selectedRace]);
            // Funds are checked before addRunner, so the horse is only added when the fee can be
            // paid; addRunner can still refuse.
            if (Owner.getInstance().funds >= fee &&
                races[selectedRace].addRunner(Owner.getInstance().horse)) {
                horseEntered = true;
                Owner.getInstance().funds -= fee;

                // The new runner changes the field, so the odds are rebuilt and the day is
                // committed as the current slot.
                races[selectedRace].loadRoutes();
                syncSlot();

                entryInProgress = true;
                // Clearing dataLoaded makes paint show ENTRY SUCCESSFUL until the next key
                // release.
                dataLoaded = false;

                // Re-entering the state refreshes totalRows from the enlarged runnerCount and
                // rebuilds the menu without the Enter option.
                setState(screenState);
                buildMenu(screenState);
            }
        }
    }

    /**
     * Commits the selected day and opens the race view on the selected race; handleEvent id 13
     * settles the race when control returns.
     */
    private void openRaceDetail() {
        syncSlot();
        RaceSimulator[] r = (netRaces == null ? races :
                             netRaces);
        Object[] stack = new Object[] {
                         r[selectedRace]};
        midlet.navigate(13, stack);
    }

    /**
     * Back soft key handler: an open menu is closed first; otherwise, if Back is enabled, the
     * state steps back to its parent. States with no case here ignore Back.
     */
    private void goBack() {
        // Closing the menu consumes the key, so one press never closes the menu and also leaves
        // the screen.
        if (menuOpen) {
            menuOpen = false;
        } else if (backEnabled && !menuOpen) {
            // ROOT leaves this screen with navigate id 3; the network list also drops its races so
            // the local arrays are used again.
            switch (screenState) {
            case SCREEN_ROOT:
                midlet.navigate(3, null);
                break;
            case SCREEN_CALENDAR:
                setState(SCREEN_ROOT);
                break;
            case SCREEN_ENTRY_DETAILS:
                setState(SCREEN_CALENDAR);
                break;
            case SCREEN_PAYOUT_TICKET:
                setState(SCREEN_RACE_RESULTS);
                break;
            case SCREEN_NET_RACES:
                netRaces = null;
                setState(SCREEN_ROOT);
                break;
            case SCREEN_NET_RACE_DETAILS:
                setState(SCREEN_NET_RACES);
                break;
            case SCREEN_WAGERS:
                setState(SCREEN_PAYOUT_TICKET);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Shows a status line, then hands the download to a request thread of type 1.
     */
    private void downloadRaces() {
        showMessage("DOWNLOADING RACES...");
        new NetRequestThread(this, 1).start();
    }

    /**
     * Replaces loadingBox with a grey box holding message, centred 5 px above the bottom edge.
     */
    private void showMessage(final String message) {
        // Fonts and screen size are only known after buildLayout, so earlier calls are ignored.
        if (!layoutDone) {
            return;
        }
        // While a request marks the screen busy, the message box already shown stays as it is.
        synchronized (lock) {
            if (loadBusy) {
                return;
            }
        }
        // Box width is the message width plus 6 px of padding.
        final int w = BitmapFont.stringWidth(headerFont, message) + 6;
        loadingBox = new TextBox(w, headerFont, message);
        loadingBox.setPosition((width - w) >> 1,
                               height - 5 - loadingBox.getHeight());
        loadingBox.setBackgroundColor(0x7F7F7F);
        loadingBox.setBorderColor(0x000000);
    }

    /**
     * Request type 4 fetches the run race with its results.
     */
    private void downloadRace() {
        showMessage("DOWNLOADING RACE...");
        new NetRequestThread(this, 4).start();
    }

    /**
     * Request type 2 fetches the tote board for the selected network race.
     */
    private void downloadTote() {
        showMessage("DOWNLOADING TOTE BOARD...");
        new NetRequestThread(this, 2).start();
    }

    /**
     * Handles the outcome of a network request of the given type. HTTP failures are counted; five
     * in a row show an error and stop, while fewer still go on to process the type. An application
     * status of 401 sends the player back to the login screen.
     */
    private void handleNetResult(int type, boolean success) {
        // A 200 response clears both the counter and the error flag; anything else adds one, so
        // failures only count when consecutive.
        if (gateway.getHttpStatus() != 200) {
            errorCount++;
            if (errorCount >= 5) {
                showMessage("ERROR IN NETWORK COMMUNICATIONS.  TRY AGAIN LATER");
                networkError = 1;
                return;
            }
        } else {
            networkError = 0;
            errorCount = 0;
        }
        // 401 from the service means the session ended, so the login screen is opened and the
        // result is dropped.
        if (gateway.getAppStatus() == 401) {
            // session expired: back to the login screen
            midlet.navigate(10, null);
            return;
        }
        switch (type) {
        // The list itself is assigned through setNetRaces before this point; here it is paged four
        // rows at a time, or as one row when the download failed.
        case 1: // races
            if (success) {
                // netRaces must already be set by the request thread when success is reported.
                totalRows = netRaces.length;
                visibleRows = 4;
            } else {
                visibleRows = 1;
            }

            loadingBox = null;
            repaint();
            break;
        case 2: // tote board
            if (success) {
                totalRows = netRaces[selectedRace].runnerCount;
                visibleRows = 8;
            }

            // assignedGate is the player's gate in this race, or -1; the owner's horse is placed
            // in that slot, creating the 14-slot runner array if needed.
            if (netRaces[selectedRace].assignedGate != -1) {
                if (netRaces[selectedRace].runners == null) {
                    netRaces[selectedRace].runners = new Horse[14];
                }
                netRaces[selectedRace].runners[netRaces[selectedRace]
                        .assignedGate] = Owner.getInstance().horse;
            }
            // The state is passed explicitly because buildMenu's network branches test the
            // argument, not screenState.
            buildMenu(SCREEN_NET_RACE_DETAILS);
            repaint();
            break;
        case 3: // entry
            // A successful request with gate -1 means the race is full; otherwise the fee is
            // charged now, the day is committed and the race is locked until it runs.
            if (success) {
                if (netRaces[selectedRace].assignedGate == -1) {
                    showMessage("NO GATES LEFT");
                    repaint();
                } else {
                    // The fee is charged only after the service has assigned a gate.
                    int fee = GameOptions.getFee(netRaces[selectedRace]);
                    Owner.getInstance().funds -= fee;
                    horseEntered = true;

                    syncSlot();

                    entryInProgress = true;
                    setState(screenState);
                    buildMenu(screenState);
                }
                // Either way the tote board is fetched again to show the new field.
                downloadTote();
                repaint();
            } else {
                // A 400 on entry fetches the race again, refreshing the local copy of it.
                if (gateway.getAppStatus() == 400) {
                    downloadRace();
                }
            }
            break;
        case 4: // race
            // Results are in: odds are rebuilt from the downloaded race and the menu switches to
            // wagers and viewing.
            if (success) {
                totalRows = netRaces[selectedRace].runnerCount;
                showingResults = true;
                netRaces[selectedRace].loadRoutes();
                buildMenu(screenState);
                repaint();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Called when the canvas is shown; builds the layout if released and forces a fresh back
     * buffer.
     */
    public final void showNotify() {
        needsRepaint = true;
        buildLayout();
    }

    /**
     * Called when the canvas is hidden: the popup animation stops and images and fonts are
     * released.
     */
    public final void hideNotify() {
        if (popupTimer != null) {
            popupTimer.cancel();
            popupTimer = null;
        }
        releaseResources();
    }

    /**
     * Draws in layers: the back buffer, the state's dynamic overlay, the two soft-key labels, the
     * options popup, and then the entry notice.
     */
    public final void paint(Graphics g) {
        // Only the static parts go through renderState; everything else is redrawn each paint.
        if (needsRepaint) {
            renderState();
        }

        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawScreen(g, screenState);
        // Back is dimmed while pressed, while disabled, or while the menu is open (when it only
        // closes the menu).
        BitmapFont.drawString(g, (backPressed || !backEnabled ||
                                  menuOpen ? dimFont : headerFont),
                              "Back", 0, height,
                              Graphics.BOTTOM | Graphics.LEFT);

        // The right soft key shows Options for several items, or the single action's own label.
        if (menuItems != null) {
            if (menuItems.length > 1) {
                BitmapFont.drawString(g, (optionsHeld ? dimFont : headerFont),
                                      "Options", width,
                                      height,
                                      Graphics.BOTTOM | Graphics.RIGHT);
            } else if (menuItems.length == 1) {
                BitmapFont.drawString(g, (optionsHeld ? dimFont : headerFont),
                                      menuItems[0],
                                      width, height,
                                      Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // The popup is centred, each button is optionHeight + 2 px tall with a black frame and a
        // grey border around all; three items with optionHeight 16 make h = 54.
        if (menuOpen && menuItems != null &&
            menuItems.length > 1) {
            GameOptions.setColors(-2909430, -408205, -6392558);

            // mx and my are the popup's top-left corner, centring its width and total height.
            int mx = (width - optionsWidth) >> 1;
            int h = menuItems.length *
                    (optionHeight + 2);
            int my = (height - h) >> 1;

            g.setColor(0x000000);
            g.fillRect(mx - 0,
                       my - 0,
                       optionsWidth + 4, h + 2);

            g.setColor(0x7F7F7F);
            g.drawRect(mx - 2,
                       my - 2,
                       optionsWidth + 3, h + 1);
            g.setColor(0x000000);
            g.fillRect(mx - 1,
                       my - 1,
                       optionsWidth + 2, h + 0);
            for (int i = 0; i < menuItems.length; i++) {
                GameOptions.
                        drawButton(g, menuItems[i],
                        itemFont, mx,
                        my,
                        optionsWidth,
                        optionHeight, 20,
                        true,
                        menuIndex == i,
                        menuIndex ==
                        i &&
                        selectHeld);
                my += optionHeight + 2;
            }
            // While Enter Horse is highlighted, the entry cost and available cash appear in the
            // info box just above the popup.
            if (menuItems[menuIndex] == POP_ENTER) {
                RaceSimulator[] r = (netRaces == null ? races : netRaces);
                infoBox.setText(infoBox.getWidth(),
                                "Entry Cost: " + GameOptions.formatCount(
                        GameOptions.getFee(r[selectedRace]),
                        true) +
                                "\n" + "CASH AVAILABLE:" + " " +
                                GameOptions.formatCount(Owner.getInstance().
                        funds,
                        true));
                // 5 px gap between the info box bottom and the popup top.
                int ty = ((this.height - h) >> 1) -
                         infoBox.getHeight() - 5;
                infoBox.setPosition((width - infoBox.getWidth())
                                             >> 1,
                                             ty);
                infoBox.paint(g);
            }
        }
        // Shown while a local entry has not yet been acknowledged; the showingEntrySuccess flag
        // lets keyReleased know the next release only dismisses it.
        if (!dataLoaded && horseEntered &&
            screenState == SCREEN_ENTRY_DETAILS) {
            showingEntrySuccess = true;
            infoBox.setText(infoBox.getWidth(),
                            "ENTRY SUCCESSFUL");

            int ty = this.height - infoBox.getHeight();
            infoBox.setPosition((width - infoBox.getWidth())
                                         >> 1,
                                         ty >> 1);

            infoBox.paint(g);
        }

    }

    /**
     * Redraws the back buffer: black fill, the chrome images loaded again, then the static content
     * of the three buffered states; the other states draw everything in drawScreen each paint.
     */
    private void renderState() {
        Graphics g = backBuffer.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        // A failed image load leaves the chrome missing but the content is still drawn.
        try {
            Image headerImage = Image.createImage("/m_top.png");
            g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            Image topLeftImage = Image.createImage("/m_lstop.png");
            g.drawImage(topLeftImage, 0, headerImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);

            g.drawImage(Image.createImage("/m_ls.png"), 0,
                        headerImage.getHeight() + topLeftImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {}
        // ROOT's grid, CALENDAR's race rows and ENTRY_DETAILS's runner rows are static until
        // selection or scroll changes.
        switch (screenState) {
        case SCREEN_ROOT:
            drawCalendarGrid(g);
            break;
        case SCREEN_CALENDAR:
            drawRaceCard(g);
            break;
        case SCREEN_ENTRY_DETAILS:
            drawHorseList(g);
            break;
        default:
            break;
        }

        needsRepaint = false;
    }

    /**
     * Per-paint layer: for the three buffered states it adds the highlight and selection details
     * on top; for the others it is the whole screen.
     */
    private void drawScreen(Graphics g, int screenState) {
        switch (screenState) {
        case SCREEN_ROOT:
            drawCalendarHeader(g);
            break;
        case SCREEN_CALENDAR:
            drawRaceSummaryBox(g);
            break;
        case SCREEN_ENTRY_DETAILS:
            drawHorseRow(g);
            break;
        case SCREEN_ENTRY_RESULTS:
            drawPopup(g);
            break;
        case SCREEN_RACE_RESULTS:
            drawResults(g);
            break;
        case SCREEN_PAYOUT_TICKET:
            drawPayouts(g);
            break;
        case SCREEN_NET_RACES:
            drawNetList(g);
            break;
        case SCREEN_NET_RACE_DETAILS:
            drawNetDetail(g);
            break;
        case SCREEN_CHAMPIONSHIP_INFO:
            drawChampionshipInfo(g);
            break;
        case SCREEN_WAGERS:
            drawWagers(g);
            break;
        default:
            break;
        }
    }

    /**
     * Draws a network race: header, one row per runner on the current page with badge, name, odds
     * once results are in, and stats, then a countdown to entry close and the scroll arrows.
     */
    private void drawNetDetail(Graphics g) {
        if (netRaces == null || selectedRace >= netRaces.length) {
            return;
        }
        drawTitle(g, RaceFormat.getTrackName(netRaces[selectedRace].track));

        drawRaceHeader(g, netRaces[selectedRace]);
        BitmapFont.drawString(g, selectedFont, "Horse", horseNameX,
                              headerBottom,
                              Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(g, selectedFont, "Odds", oddsX, headerBottom,
                              Graphics.BOTTOM | Graphics.RIGHT);

        BitmapFont.drawString(g, selectedFont, "Stats", statsX, headerBottom,
                              Graphics.BOTTOM | Graphics.RIGHT);
        // Until the tote board or gate assignment fills runners, only the headers are drawn.
        if (netRaces[selectedRace].runners != null) {
            int oldX = g.getClipX(), oldY = g.getClipY(),
                oldW = g.getClipWidth(), oldH = g.getClipHeight();

            int[][] routes = netRaces[selectedRace].getRoutes();

            // Rows are drawn from runnerScroll onward, at most one page.
            for (int j = 0; j < netRaces[selectedRace].runnerCount &&
                            j < visibleRows; j++) {
                int idx = j + runnerScroll;
                final int font = idx == selectedRunner ? selectedFont :
                                 labelFont;

                g.setColor(0x436B7F);
                g.fillRect(horseX + (digitWidth >> 1),
                           headerBottom + 2 +
                           (j * (digitHeight + 2)),
                           width -
                           (horseX + (digitWidth >> 1)) -
                           2,
                           digitHeight);
                drawDigit(g, idx + 1, horseX,
                          headerBottom + 2 +
                          (j * (digitHeight + 2)));

                // The name is clipped to the space between the badge and the odds column, so long
                // names do not run into it; the clip is restored right after.
                g.clipRect(horseX + digitWidth,
                           headerBottom + 2 +
                           (j * (digitHeight + 2)),
                           oddsX - horseNameX,
                           digitHeight);
                BitmapFont.drawString(g, font,
                                      netRaces[selectedRace].
                                      runners[idx].
                                      getName(),
                                      horseNameX,
                                      headerBottom + 3 +
                                      (j * (digitHeight + 2)),
                                      Graphics.TOP | Graphics.LEFT);
                g.setClip(oldX, oldY, oldW, oldH);
                if (showingResults) {
                    // Odds are stored as two numbers: {5, 2} shows as "5-2", and {3, 1} shows as
                    // just "3".
                    BitmapFont.drawString(g, font,
                                          (routes[idx][1] == 1 ?
                            Integer.toString(routes[idx][0]) :
                            routes[idx][0] + "-" + routes[idx][1]),
                                          oddsX,
                                          headerBottom + 3 +
                                          (j * (digitHeight + 2)),
                                          Graphics.TOP | Graphics.RIGHT);
                }

                // Four runner stats joined by dashes, read from the stat indices 27, 4, 5 and 6.
                BitmapFont.drawString(g, font, netRaces[selectedRace].
                        runners[idx].getStat(27) +
                        "-" +
                        netRaces[selectedRace].
                        runners[idx].getStat(4) + "-" +
                        netRaces[selectedRace].
                        runners[idx].getStat(5) + "-" +
                        netRaces[selectedRace].
                        runners[idx].getStat(6),
                                      statsX,
                                      headerBottom + 3 +
                                      (j * (digitHeight + 2)),
                                      Graphics.TOP | Graphics.RIGHT);
            }
            String closeText;
            // The countdown shows minutes and seconds with a dot; for example 125400 ms gives 125
            // s, so 2 minutes and 5 seconds, shown as "2.05 min".
            long remaining = netRaces[selectedRace].expiryTime -
                             System.currentTimeMillis();
            if (remaining > 0) {
                long sec = remaining / 1000;
                long remSec = sec % 60;
                long min = sec / 60;
                closeText = (remSec < 10 ? (min + ".0" + remSec + " min") :
                             min + "." + remSec + " min");
            } else {
                // Once closed and still without results, the run race is requested; with the
                // one-second repaint this is requested again on later paints until showingResults
                // is set.
                closeText = "Closed";
                if (!showingResults) {
                    downloadRace();
                }
            }
            BitmapFont.drawString(g, selectedFont, "ENTRIES CLOSE IN:", 5,
                                  this.getHeight() - 20,
                                  Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawString(g, headerFont, closeText,
                                  5 + BitmapFont.stringWidth(selectedFont, "ENTRIES CLOSE IN:"),
                                  this.getHeight() - 20,
                                  Graphics.TOP | Graphics.LEFT);
            // The down arrow sits left of centre when rows remain below, the up arrow right of
            // centre when rows are scrolled off the top.
            if (runnerScroll + visibleRows < totalRows) {
                g.drawImage(scrollDownImage, width >> 1,
                            height - lineHeight,
                            Graphics.TOP | Graphics.RIGHT);
            }
            if (runnerScroll > 0) {
                g.drawImage(scrollUpImage, width >> 1,
                            height - lineHeight,
                            Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the network race list with the same columns as the race card, the selected row on a
     * blue bar, and below mid-screen the selected race's track and entry countdown; with no list
     * it shows a notice and any status box.
     */
    private void drawNetList(Graphics g) {
        drawTitle(g, "Net Races");
        if (netRaces != null) {
            BitmapFont.drawString(g, itemFont, "Type", typeX, headerBottom,
                                  Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, itemFont, "Purse", purseX, headerBottom,
                                  Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, itemFont, "Dist", distX, headerBottom,
                                  Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, itemFont, "Surface", surfaceX, headerBottom,
                                  Graphics.BOTTOM | Graphics.RIGHT);
            // Rows come from runnerScroll onward, at most visibleRows of them.
            for (int i = 0; i < netRaces.length && i < visibleRows;
                         i++) {
                RaceSimulator r = netRaces[i + runnerScroll];

                // The selected race is marked by index, as selectedRunner and selectedRace move
                // together on this list.
                if ((i + runnerScroll) == selectedRace) {
                    g.setColor(0x0000FF);
                    g.fillRect(margin, headerBottom + (i * rowHeight) - 1,
                               width - margin,
                               lineHeight + 1);
                }
                // winsRule 0 shows MAI, 1 shows ALW, and anything else STK, as on the local race
                // card.
                BitmapFont.drawString(g, headerFont,
                                      (r.winsRule == 0 ? "MAI" : (r.winsRule == 1 ? "ALW" : "STK")),
                                      typeX,
                                      headerBottom + (i * rowHeight),
                                      Graphics.TOP | Graphics.RIGHT);

                // The purse is formatted into the shared textBuffer, then drawn from it.
                GameOptions.formatNumber(textBuffer, r.purse,
                                         true);
                BitmapFont.drawString(g, headerFont, textBuffer.toString(),
                                      purseX,
                                      headerBottom + (i * rowHeight),
                                      Graphics.TOP | Graphics.RIGHT);

                BitmapFont.drawString(g, headerFont,
                                      GameOptions.formatDistance(r.distance),
                                      distX,
                                      headerBottom + (i * rowHeight),
                                      Graphics.TOP | Graphics.RIGHT);
                BitmapFont.drawString(g, headerFont,
                                      r.trackType == 1 ? "DIRT" : "TURF",
                                      surfaceX,
                                      headerBottom + (i * rowHeight),
                                      Graphics.TOP | Graphics.RIGHT);
            }

            if (runnerScroll + visibleRows < totalRows) {
                g.drawImage(scrollDownImage, width >> 1,
                            height - lineHeight,
                            Graphics.TOP | Graphics.RIGHT);
            }
            if (runnerScroll > 0) {
                g.drawImage(scrollUpImage, width >> 1,
                            height - lineHeight,
                            Graphics.TOP | Graphics.LEFT);
            }

            // Summary of the selected race, starting at the screen's vertical middle.
            RaceSimulator r = netRaces[selectedRace];
            int displayY = this.getHeight() / 2;
            BitmapFont.drawString(g, selectedFont, "TRACK:", 5, displayY,
                                  Graphics.TOP | Graphics.LEFT);
            int w = 5 + BitmapFont.stringWidth(selectedFont, "TRACK:") + 2;
            BitmapFont.drawString(g, headerFont, RaceFormat.getTrackName(r.track),
                                  w, displayY,
                                  Graphics.TOP | Graphics.LEFT);
            displayY += BitmapFont.lineHeight(selectedFont) + 2;
            BitmapFont.drawString(g, selectedFont, "ENTRIES CLOSE IN:", 5,
                                  displayY,
                                  Graphics.TOP | Graphics.LEFT);
            w = 5 + BitmapFont.stringWidth(selectedFont, "ENTRIES CLOSE IN:");

            String closeText;
            long remaining = r.expiryTime - System.currentTimeMillis();
            if (remaining > 0) {
                long sec = remaining / 1000;
                long remSec = sec % 60;
                long min = sec / 60;
                closeText = (remSec < 10 ? (min + ".0" + remSec + " min") :
                             min + "." + remSec + " min");
            } else {
                closeText = "Closed";
            }
            BitmapFont.drawString(g, headerFont, closeText, w, displayY,
                                  Graphics.TOP | Graphics.LEFT);
        } else {
            // The notice starts just below the title line, 8 px under the title font's height.
            int gap = BitmapFont.lineHeight(titleFont) + 8;

            BitmapFont.drawString(g, headerFont, "NO NETWORK RACES FOUND", 5,
                                  gap, Graphics.TOP | Graphics.LEFT);
            if (loadingBox != null) {
                loadingBox.paint(g);
            }
        }
    }

    /**
     * Draws the selected month's grid into the back buffer: the logo for the part of the season,
     * the title and banner text, then one cell per day, starting in the column of the month's
     * first weekday.
     */
    private void drawCalendarGrid(Graphics g) {
        int displayDay = 1;
        int dayCount = CalendarMath.getDayCount(selectedMonth);
        int weekday = CalendarMath.getWeekday(selectedMonth, 1);
        // Weeks needed for the month; 31 days starting on weekday 3 need (31 + 3 + 6) / 7 = 5
        // rows.
        int weekCount = (dayCount + weekday + 7 - 1) / 7;

        // Cells split the logo area into 7 columns and as many rows as the month has weeks.
        int cellWidth = this.logoWidth / 7;
        int cellHeight = this.logoHeight / weekCount;
        int cellY = this.contentY;
        int halfCell = (cellWidth >> 1);
        int textOffset = 3;
        int logoState = 0;

        try {
            Image logoImage;
            // Months 0 to 5 use the first logo; later months use the second until the championship
            // day, which uses the third.
            if (selectedMonth < 6) {
                logoImage = Image.createImage("/calLogo.png");
            } else if (CalendarMath.getDayNumber(selectedMonth, selectedDay)
                       < CalendarMath.maxSlot) {
                logoState = 1; // road to the world
                logoImage = Image.createImage("/calLogo2.png");
            } else {
                logoState = 2; // breeders cup
                logoImage = Image.createImage("/calLogo3.png");
            }
            g.drawImage(logoImage, logoX + (logoWidth >> 1),
                        this.contentY + (logoHeight >> 1),
                        Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) {}

        // The title and the banner lines below the logo follow the same three-way choice.
        if (logoState == 2) {
            drawTitle(g, "Breeders'Cup Championship Day");
        } else {
            drawTitle(g, "Calendar");
        }

        if (logoState == 0) {
            BitmapFont.drawString(g, bannerFont, "NTRA Races",
                                  width >> 1,
                                  this.contentY + logoHeight,
                                  Graphics.TOP | Graphics.HCENTER);
        } else if (logoState == 1) {
            BitmapFont.drawString(g, itemFont, "Road To The World",
                                  width >> 1,
                                  this.contentY + logoHeight,
                                  Graphics.TOP | Graphics.HCENTER);
            BitmapFont.drawString(g, itemFont, "Thoroughbred Championships",
                                  width >> 1,
                                  this.contentY + logoHeight +
                                  BitmapFont.lineHeight(itemFont),
                                  Graphics.TOP | Graphics.HCENTER);
        } else {
            BitmapFont.drawString(g, bannerFont, "Breeders'Cup",
                                  width >> 1,
                                  this.contentY + logoHeight,
                                  Graphics.TOP | Graphics.HCENTER);
            BitmapFont.drawString(g, bannerFont, "Championship Day",
                                  width >> 1,
                                  this.contentY + logoHeight +
                                  BitmapFont.lineHeight(bannerFont),
                                  Graphics.TOP | Graphics.HCENTER);
        }

        // The grid fills weeks until the days run out; later passes of the outer loop draw nothing
        // because the inner loop stops once displayDay passes dayCount.
        for (int week = 0; week <= weekCount; week++) {
            int cellX = logoX + weekday * cellWidth;
            // The first week starts at the month's first weekday; later weeks start at column 0
            // after weekday is reset.
            for (int column = weekday; column < 7 && displayDay <= dayCount; column++) {
                int dayNum = CalendarMath.getDayNumber(selectedMonth, displayDay);
                g.setColor(0xFFFFFF);
                g.drawRect(cellX, cellY, cellWidth, cellHeight);
                // Mondays, Tuesdays and days outside the season are dimmed
                int font = (weekday != 1 && weekday != 2 &&
                            dayNum >= CalendarMath.getCurrentSlot() &&
                            dayNum <= CalendarMath.maxSlot) ? headerFont : dimFont;
                // The day number is centred horizontally in its cell, 3 px below the cell top.
                BitmapFont.drawString(g, font, Integer.toString(displayDay),
                                      cellX + halfCell,
                                      cellY + textOffset,
                                      Graphics.TOP | Graphics.HCENTER);

                cellX += cellWidth;
                displayDay++;
                weekday++;
            }

            // After the first week, every row starts from column 0.
            weekday = 0;
            cellY += cellHeight;
        }
    }

    /**
     * Draws the dynamic part of the root calendar: the month-and-day title and race count to the
     * left, the track and top purse to the right, and frames on today (red), day 29 of month index
     * 9 (double blue) and the selection (double yellow).
     */
    private void drawCalendarHeader(Graphics g) {
        int currentMonth = CalendarMath.findMonthIndex(
                CalendarMath.getCurrentSlot());
        int currentDate = CalendarMath.toDayOfMonth(CalendarMath.getCurrentSlot());

        // Same week count as the grid, so the frames line up with its cells.
        int weekCount = (CalendarMath.getDayCount(selectedMonth) +
                         CalendarMath.getWeekday(selectedMonth, 1) + 7 - 1) / 7;
        int cellWidth = this.logoWidth / 7;
        int cellHeight = this.logoHeight / weekCount;
        int halfCell = (cellWidth >> 1);
        int textOffset = 3;
        int logoState;
        if (selectedMonth < 6) {
            logoState = 0;
        } else if (CalendarMath.getDayNumber(selectedMonth, selectedDay)
                   <
                   CalendarMath.maxSlot) {
            logoState = 1; // road to the world
        } else {
            logoState = 2; // breeders cup
        }

        // The date title sits one line above the grid, left of it by 10 px.
        String title = CalendarMath.getMonthName(selectedMonth) +
                       " " + Integer.toString(selectedDay);
        BitmapFont.drawString(g, itemFont, title, logoX - 10,
                              this.contentY -
                              BitmapFont.lineHeight(headerFont),
                              Graphics.BOTTOM | Graphics.LEFT);
        if (races == null) {
            BitmapFont.drawString(g, headerFont, "No Races", logoX - 10,
                                  this.contentY, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            BitmapFont.drawString(g, headerFont, Integer.toString(races.length) +
                                  " " +
                                  "RACES",
                                  logoX - 10,
                                  this.contentY,
                                  Graphics.BOTTOM | Graphics.LEFT);
            // The track name and state are taken from the first race of the day.
            BitmapFont.drawString(g, headerFont,
                                  RaceFormat.getTrackName(races[0].track) +
                                  "," +
                                  RaceFormat.getTrackState(races[0].track),
                                  logoX + logoWidth + 10,
                                  this.contentY -
                                  BitmapFont.lineHeight(headerFont),
                                  Graphics.BOTTOM | Graphics.RIGHT);
            // The championship day shows fixed purse text; other days show the largest purse among
            // the day's races.
            if (logoState == 2) {
                BitmapFont.drawString(g, headerFont, "$14M in purses",
                                      logoX + logoWidth + 5,
                                      this.contentY,
                                      Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                // A plain maximum over purses, starting at 0.
                int topPurse = 0;
                for (int i = 0; i < races.length; i++) {
                    if (races[i].purse > topPurse) {
                        topPurse = races[i].purse;
                    }
                }
                BitmapFont.drawString(g, headerFont, "Top Purse " +
                                      GameOptions.formatCount(topPurse, true),
                                      logoX + logoWidth + 10,
                                      this.contentY,
                                      Graphics.BOTTOM | Graphics.RIGHT);
            }

        }
        // Today's frame only appears when the selected month is the current game month.
        if (selectedMonth == currentMonth) {
            g.setColor(0xFF0000);
            g.drawRect(logoX +
                       (CalendarMath.getWeekday(selectedMonth,
                    currentDate) *
                    cellWidth),
                    contentY +
                    ((CalendarMath.getWeekday(selectedMonth, 1) +
                      currentDate - 1)
                     / 7) * cellHeight,
                    cellWidth, cellHeight);
        }
        // The double frame on this one cell is drawn whenever month index 9 is shown.
        if (selectedMonth == 9) {
            g.setColor(0x0000FF);
            g.drawRect(logoX +
                       (CalendarMath.getWeekday(9, 29) * cellWidth),
                    contentY + ((CalendarMath.getWeekday(selectedMonth, 1) +
                                 29 - 1) /
                                7) *
                    cellHeight,
                    cellWidth,
                    cellHeight);
            g.drawRect(logoX +
                       (CalendarMath.getWeekday(9, 29) * cellWidth) -
                       1,
                    contentY + ((CalendarMath.getWeekday(selectedMonth, 1) +
                                 29 - 1) /
                                7) *
                    cellHeight -
                    1,
                    cellWidth + 2,
                    cellHeight + 2);
        }
        // A day's cell: column is its weekday, row is (first weekday + day - 1) / 7; for a month
        // starting on weekday 3, day 10 falls in row (3 + 9) / 7 = 1.
        int selX = logoX +
                   (CalendarMath.getWeekday(selectedMonth,
                selectedDay) *
                cellWidth);
        int selY = contentY +
                   ((CalendarMath.getWeekday(selectedMonth, 1) +
                     selectedDay - 1)
                    / 7) * cellHeight;
        g.setColor(0xFFFF00);
        g.drawRect(selX - 1, selY - 1,
                   cellWidth + 2, cellHeight + 2);
        g.drawRect(selX, selY,
                   cellWidth,
                   cellHeight);

        // The selected day's number is redrawn on top, dimmed while FIRE is held on the first row
        // or when the day has no races.
        BitmapFont.drawString(g, (selectHeld && selectedRunner == 0 || races == null)
                                 ? dimFont : itemFont,
                              Integer.toString(selectedDay),
                              selX + halfCell,
                              selY + textOffset,
                              Graphics.TOP | Graphics.HCENTER);

    }

    /**
     * Draws the race card into the back buffer: the program logo, the date and track line, column
     * headings and one row per race on the page. On championship day it draws nothing here because
     * drawRaceSummaryBox draws the championship card each paint.
     */
    private void drawRaceCard(Graphics g) {
        // Championship day has its own card with different columns.
        if (CalendarMath.getDayNumber(selectedMonth, selectedDay) ==
            CalendarMath.maxSlot) {
            return;
        }
        drawTitle(g, "Race Card");
        g.drawImage(programLogo, width >> 1, headerBottom - 1,
                    Graphics.TOP | Graphics.HCENTER);

        // Date and track come from the selected race; every race on the card shares the day.
        if (races != null) {
            BitmapFont.drawString(g, itemFont,
                                  CalendarMath.getMonthName(CalendarMath.
                    findMonthIndex(races[selectedRace].daySlot)) +
                                  " " +
                                  CalendarMath.toDayOfMonth(races[selectedRace].
                    daySlot),
                    labelX,
                    headerBottom - lineHeight,
                    Graphics.BOTTOM | Graphics.LEFT);
            BitmapFont.drawString(g, itemFont,
                                  RaceFormat.getTrackName(races[selectedRace].
                    track) + "," +
                                  RaceFormat.getTrackState(races[selectedRace].track),
                                  width,
                                  headerBottom -
                                  lineHeight,
                                  Graphics.BOTTOM | Graphics.RIGHT);

            BitmapFont.drawString(g, itemFont, "Type", typeX, headerBottom,
                                  Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, itemFont, "Purse", purseX, headerBottom,
                                  Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, itemFont, "Dist", distX, headerBottom,
                                  Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, itemFont, "Surface", surfaceX, headerBottom,
                                  Graphics.BOTTOM | Graphics.RIGHT);

            // Rows start at runnerScroll, since selectedRunner tracks the selected race on this
            // list.
            for (int i = 0; i < races.length && i < visibleRows;
                         i++) {
                RaceSimulator r = races[i + runnerScroll];

                BitmapFont.drawString(g, headerFont,
                                      Integer.toString(r.raceNumber),
                                      raceNumberX,
                                      headerBottom + (i * rowHeight),
                                      Graphics.TOP | Graphics.LEFT);

                BitmapFont.drawString(g, headerFont,
                                      (r.winsRule == 0 ? "MAI" : (r.winsRule == 1 ? "ALW" : "STK")),
                                      typeX,
                                      headerBottom + (i * rowHeight),
                                      Graphics.TOP | Graphics.RIGHT);
                BitmapFont.drawString(g, headerFont,
                                      GameOptions.formatCount(r.purse, true),
                                      purseX,
                                      headerBottom + (i * rowHeight),
                                      Graphics.TOP | Graphics.RIGHT);

                BitmapFont.drawString(g, headerFont,
                                      GameOptions.formatDistance(r.distance),
                                      distX,
                                      headerBottom + (i * rowHeight),
                                      Graphics.TOP | Graphics.RIGHT);
                BitmapFont.drawString(g, headerFont,
                                      r.trackType == 1 ? "DIRT" : "TURF",
                                      surfaceX,
                                      headerBottom + (i * rowHeight),
                                      Graphics.TOP | Graphics.RIGHT);
            }
        } else {
            BitmapFont.drawString(g, itemFont, "No Races", width >> 1,
                                  headerBottom,
                                  Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Draws the race card's dynamic layer: the selected race row again on a blue bar, the scroll
     * arrows, and the race description box placed in the half of the screen away from that row. On
     * championship day it draws the whole championship card instead.
     */
    private void drawRaceSummaryBox(Graphics g) {
        if (CalendarMath.getDayNumber(selectedMonth, selectedDay) ==
            CalendarMath.maxSlot) {
            drawChampionshipCard(g);
            return;
        }
        if (races != null) {
            // Screen row of the selected race within the current page.
            int rowIdx = selectedRace - runnerScroll;
            RaceSimulator r = races[selectedRace];

            g.setColor(0x0000FF);
            g.fillRect(margin,
                       headerBottom + (rowIdx * rowHeight) - 1,
                       width - margin,
                       lineHeight + 1);
            BitmapFont.drawString(g, headerFont,
                                  Integer.toString(r.raceNumber),
                                  raceNumberX,
                                  headerBottom +
                                  (rowIdx * rowHeight),
                                  Graphics.TOP | Graphics.LEFT);

            BitmapFont.drawString(g, headerFont,
                                  (r.winsRule == 0 ? "MAI" : (r.winsRule == 1 ? "ALW" : "STK")),
                                  typeX,
                                  headerBottom +
                                  (rowIdx * rowHeight),
                                  Graphics.TOP | Graphics.RIGHT);

            BitmapFont.drawString(g, headerFont,
                                  GameOptions.formatCount(r.purse, true),
                                  purseX,
                                  headerBottom +
                                  (rowIdx * rowHeight),
                                  Graphics.TOP | Graphics.RIGHT);

            BitmapFont.drawString(g, headerFont,
                                  GameOptions.formatDistance(r.distance),
                                  distX,
                                  headerBottom +
                                  (rowIdx * rowHeight),
                                  Graphics.TOP | Graphics.RIGHT);
            BitmapFont.drawString(g, headerFont,
                                  r.trackType == 1 ? "DIRT" : "TURF",
                                  surfaceX,
                                  headerBottom +
                                  (rowIdx * rowHeight),
                                  Graphics.TOP | Graphics.RIGHT);

            if (runnerScroll + visibleRows < totalRows) {
                g.drawImage(scrollDownImage, width >> 1,
                            height - lineHeight,
                            Graphics.TOP | Graphics.RIGHT);
            }
            if (runnerScroll > 0) {
                g.drawImage(scrollUpImage, width >> 1,
                            height - lineHeight,
                            Graphics.TOP | Graphics.LEFT);
            }

            // listY is the top of the highlighted row; the info box must not cover it.
            int listY = headerBottom + (rowIdx * rowHeight) - 1;
            infoBox.setText(infoBox.getWidth(),
                            describeRace(races[selectedRace]));
            int ty = infoBox.getHeight();

            // For example, with height 320 a highlighted row at y 200 is in the lower half, so the
            // box is centred between headerBottom and y 160; a row above the middle puts it in the
            // lower half.
            if (listY > this.getHeight() / 2) {
                infoBox.setPosition((this.getWidth() - infoBox.getWidth()) >> 1,
                                    (headerBottom + (this.getHeight() / 2 - ty)) >> 1);
            } else {
                infoBox.setPosition((this.getWidth() - infoBox.getWidth()) >> 1,
                                    (this.getHeight() / 2) +
                                    ((this.getHeight() / 2 - ty) >> 1));
            }
            infoBox.paint(g);

        }
    }

    /**
     * Draws the championship race card each paint: title, logo, date and track, then race number,
     * race name, purse and distance per row with the selected row highlighted.
     */
    private void drawChampionshipCard(Graphics g) {
        drawTitle(g, "Breeders'Cup Championship Day");

        // The championship logo is loaded on first use, and the other two logo references are
        // dropped at the same time.
        if (championshipLogo == null) {
            calendarLogo = null;
            secondaryLogo = null;
            try {
                championshipLogo = Image.createImage("/calLogo3.png");
            } catch (Exception e) {
                championshipLogo = null;
            }
        }
        if (championshipLogo != null) {
            g.drawImage(championshipLogo, width >> 1, headerBottom,
                        Graphics.TOP | Graphics.HCENTER);
        }
        if (races != null) {
            BitmapFont.drawString(g, itemFont,
                                  CalendarMath.getMonthName(CalendarMath.
                    findMonthIndex(races[selectedRace].daySlot)) +
                                  " " +
                                  CalendarMath.toDayOfMonth(races[selectedRace].
                    daySlot),
                    labelX,
                    headerBottom - lineHeight,
                    Graphics.BOTTOM | Graphics.LEFT);
            BitmapFont.drawString(g, bannerFont,
                                  RaceFormat.getTrackName(
                    races[selectedRace].
                    track),
                    width,
                    headerBottom -
                    lineHeight,
                    Graphics.BOTTOM | Graphics.RIGHT);
            // There is no surface column here, so Purse and Dist move right by the width that
            // column used.
            int offset = surfaceX - distX;
            BitmapFont.drawString(g, itemFont, "RACE ", raceNumberX,
                                  headerBottom, Graphics.BOTTOM |
                                  Graphics.LEFT);
            BitmapFont.drawString(g, itemFont, "Purse", purseX +
                                  offset,
                                  headerBottom,
                                  Graphics.BOTTOM | Graphics.RIGHT);
            BitmapFont.drawString(g, itemFont, "Dist", distX + offset,
                                  headerBottom,
                                  Graphics.BOTTOM | Graphics.RIGHT);
            for (int i = 0; i < races.length && i < visibleRows;
                         i++) {
                RaceSimulator r = races[i + runnerScroll];
                if ((i + runnerScroll) == selectedRace) {
                    g.setColor(0x0000FF);
                    g.fillRect(margin, headerBottom + (i * rowHeight) - 1,
                               width - margin,
                               lineHeight + 1);
                }
                BitmapFont.drawString(g, headerFont,
                                      Integer.toString(r.raceNumber),
                                      raceNumberX,
                                      headerBottom + (i * rowHeight),
                                      Graphics.TOP | Graphics.LEFT);
                // Race names come from RaceConstants.DISTANCE_NAMES by race number minus one, as
                // race numbers start at 1.
                BitmapFont.drawString(g, headerFont,
                                      RaceConstants.DISTANCE_NAMES[r.raceNumber -
                        1],
                        raceNumberX +
                        BitmapFont.charWidth(headerFont, '1') + 2,
                        headerBottom + (i * rowHeight),
                        Graphics.TOP | Graphics.LEFT);
                BitmapFont.drawString(g, headerFont,
                                      GameOptions.formatCount(r.purse, true),
                                      purseX + offset,
                                      headerBottom + (i * rowHeight),
                                      Graphics.TOP | Graphics.RIGHT);

                BitmapFont.drawString(g, headerFont,
                                      GameOptions.formatDistance(r.distance),
                                      distX +
                                      offset,
                                      headerBottom +
                                      (i * rowHeight),
                                      Graphics.TOP | Graphics.RIGHT);
            }
            if (runnerScroll + visibleRows < totalRows) {
                g.drawImage(scrollDownImage, width >> 1,
                            height - lineHeight,
                            Graphics.TOP | Graphics.RIGHT);
            }
            if (runnerScroll > 0) {
                g.drawImage(scrollUpImage, width >> 1,
                            height - lineHeight,
                            Graphics.TOP | Graphics.LEFT);
            }
        } else {
            BitmapFont.drawString(g, itemFont, "No Races", width >> 1,
                                  headerBottom,
                                  Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Shows one championship race: its image and a fixed description chosen by race index 0 to 7,
     * wrapped to the screen width less labelX and centred below the title. Other indices leave
     * image and text null.
     */
    private void drawChampionshipInfo(Graphics g) {
        Image raceImage = null;
        String s = null;
        try {
            // selectedRace picks the race; the image resources are numbered from 1, one above the
            // index.
            switch (selectedRace) {
            case 0:
                raceImage = Image.createImage("/bc1.png");
                s = "Nextel Breeders' Cup Distaff (G1)\n\n" +
                    "1 1/8 Miles on the Dirt\n\n" +
                    "Fillies and Mares Three Years Old and Up\n\n" +
                    "Purse: $2,000,000";
                break;

            case 1:
                raceImage = Image.createImage("/bc2.png");
                s = "Breeders' Cup Juvenile Fillies (G1)\n\n" +
                    "1 1/16 miles on the dirt\n\n" +
                    "Two Year Old Fillies\n\n" +
                    "Purse: $1,000,000";
                break;

            case 2:
                raceImage = Image.createImage("/bc3.png");
                s = "Breeders' Cup Mile (G1)\n\n" +
                    "One Mile on the Turf\n\n" +
                    "Three years old and up\n\n" +
                    "Purse: $1,500,000";
                break;

            case 3:
                raceImage = Image.createImage("/bc4.png");
                s = "Breeders' Cup Sprint (G1)\n\n" +
                    "Six Furlongs on the dirt\n\n" +
                    "Three Years Old and Up\n\n" +
                    "Purse: $1,000,000";
                break;

            case 4:
                raceImage = Image.createImage("/bc5.png");
                s = "Breeders' Cup Filly & Mare Turf (G1)\n\n" +
                    "1 1/4 Miles on the turf\n\n" +
                    "Fillies and Mares Three Years old and up\n\n" +
                    "Purse: $1,000,000";
                break;

            case 5:
                raceImage = Image.createImage("/bc6.png");
                s = "Breeders' Cup Juvenile (G1)\n\n" +
                    "1 1/16 miles on the dirt\n\n" +
                    "Two Year Old Colts and Geldings\n\n" +
                    "Purse: $1,500,000";
                break;
            case 6:
                raceImage = Image.createImage("/bc7.png");
                s = "Breeders' Cup Turf (G1)\n\n" +
                    "1 1/2 miles on the turf\n\n" +
                    "Three Years old and up\n\n" +
                    "Purse: $2,000,000";
                break;
            case 7:
                raceImage = Image.createImage("/bc8.png");
                s = "Breeders' Cup Classic (G1)\n\n" +
                    "1 1/4 miles on the dirt\n\n" +
                    "Three Years old and Up\n\n" +
                    "Purse: $4,000,000";
                break;
            default:
                break;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The title is the track of the selected race.
        drawTitle(g, RaceFormat.getTrackName(races[selectedRace].track));
        g.drawImage(raceImage, this.getWidth() / 2, headerBottom -
                    lineHeight,
                    Graphics.TOP | Graphics.HCENTER);
        // wrapText gives the break points that drawLines uses to lay the description out line by
        // line.
        BitmapFont.drawLines(g, this.bannerFont, s,
                               BitmapFont.wrapText(
                s, bannerFont,
                this.getWidth() -
                labelX, false),
                this.getWidth() / 2,
                headerBottom -
                lineHeight,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws the runner list into the back buffer: race header, headings and one row per runner
     * with badge, name, odds and stats, all in the label font; drawHorseRow then redraws the
     * selected row in the highlight font each paint.
     */
    private void drawHorseList(Graphics g) {
        drawTitle(g, RaceFormat.getTrackName(races[selectedRace].track));
        if (races == null || selectedRace >= races.length) {
            return;
        }

        drawRaceHeader(g, races[selectedRace]);
        BitmapFont.drawString(g, selectedFont, "Horse", horseNameX,
                              headerBottom,
                              Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(g, selectedFont, "Odds", oddsX, headerBottom,
                              Graphics.BOTTOM | Graphics.RIGHT);

        BitmapFont.drawString(g, selectedFont, "Stats", statsX, headerBottom,
                              Graphics.BOTTOM | Graphics.RIGHT);
        // Runners are filled by prepareRace before this state is entered; a race still without
        // them shows only the headings.
        if (races[selectedRace].runners != null) {
            int oldX = g.getClipX(), oldY = g.getClipY(),
                oldW = g.getClipWidth(), oldH = g.getClipHeight();

            final int font = labelFont;
            // Text is centred on the badge height; with digitHeight 20 and a 10 px line, it starts
            // 10 - 5 + 2 = 7 px below headerBottom.
            int articleTextY = (this.digitHeight >> 1) -
                               (BitmapFont.lineHeight(font) >> 1) + 2 + headerBottom;

            int[][] routes = races[selectedRace].getRoutes();

            for (int j = 0; j < races[selectedRace].
                         runnerCount && j < visibleRows;
                         j++) {

                int idx = j + runnerScroll;
                g.setColor(0x436B7F);
                g.fillRect(horseX + (digitWidth >> 1),
                           headerBottom + 2 +
                           (j * (digitHeight + 2)),
                           width -
                           (horseX + (digitWidth >> 1)) -
                           2,
                           digitHeight);
                drawDigit(g, idx + 1, horseX,
                          headerBottom + 2 +
                          (j * (digitHeight + 2)));
                // The name clip also leaves out the width of the word "Odds", so names stop short
                // of the odds text.
                g.clipRect(horseX + digitWidth,
                           headerBottom + 2 +
                           (j * (digitHeight + 2)),
                           oddsX - horseNameX - BitmapFont.stringWidth(font, "Odds") - 2,
                           digitHeight);
                BitmapFont.drawString(g, font,
                                      races[selectedRace].
                                      runners[idx].
                                      getName(),
                                      horseNameX,
                                      articleTextY +
                                      (j * (digitHeight + 2)),
                                      Graphics.TOP | Graphics.LEFT);
                g.setClip(oldX, oldY, oldW, oldH);

                // Now paint odds
                BitmapFont.drawString(g, font,
                                      (routes[idx][1] == 1 ?
                            Integer.toString(routes[idx][0]) :
                            routes[idx][0] + "-" + routes[idx][1]),
                                      oddsX,
                                      articleTextY +
                                      (j * (digitHeight + 2)),
                                      Graphics.TOP | Graphics.RIGHT);

                // And stats
                BitmapFont.drawString(g, font, races[selectedRace].
                        runners[idx].getStat(27) +
                        "-" +
                        races[selectedRace].
                        runners[idx].getStat(4) + "-" +
                        races[selectedRace].
                        runners[idx].getStat(5) + "-" +
                        races[selectedRace].
                        runners[idx].getStat(6),
                                      statsX,
                                      articleTextY +
                                      (j * (digitHeight + 2)),
                                      Graphics.TOP | Graphics.RIGHT);
            }
            if (runnerScroll + visibleRows < totalRows) {
                g.drawImage(scrollDownImage, width >> 1,
                            height - lineHeight,
                            Graphics.TOP | Graphics.RIGHT);
            }
            if (runnerScroll > 0) {
                g.drawImage(scrollUpImage, width >> 1,
                            height - lineHeight,
                            Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Redraws the selected runner's name, odds and stats in the highlight font over the buffered
     * row, using the same geometry as drawHorseList so the text lines up exactly.
     */
    private void drawHorseRow(Graphics g) {
        if (races == null || selectedRace >= races.length ||
            races[selectedRace].runners ==
            null) {
            return;
        }
        int oldX = g.getClipX(), oldY = g.getClipY(),
            oldW = g.getClipWidth(), oldH = g.getClipHeight();

        final int font = selectedFont;
        int[][] routes = races[selectedRace].getRoutes();

        int articleTextY = (this.digitHeight >> 1) -
                           (BitmapFont.lineHeight(font) >> 1) + 2 + headerBottom;

        // j is the row on the current page, idx the runner index.
        int j = selectedRunner - runnerScroll;
        int idx = selectedRunner;
        g.clipRect(horseX + digitWidth,
                   headerBottom + 2 + (j * (digitHeight + 2)),
                   oddsX - horseNameX - BitmapFont.stringWidth(font, "Odds") - 2,
                   digitHeight);
        BitmapFont.drawString(g, font,
                              races[selectedRace].
                              runners[idx].
                              getName(),
                              horseNameX,
                              articleTextY + (j * (digitHeight + 2)),
                              Graphics.TOP | Graphics.LEFT);
        g.setClip(oldX, oldY, oldW, oldH);
        BitmapFont.drawString(g, font,
                              (routes[idx][1] == 1 ?
                               Integer.toString(routes[idx][0]) :
                               routes[idx][0] + "-" + routes[idx][1]),
                              oddsX,
                              articleTextY +
                              (j * (digitHeight + 2)),
                              Graphics.TOP | Graphics.RIGHT);

        BitmapFont.drawString(g, font, races[selectedRace].
                              runners[idx].getStat(27) + "-" +
                              races[selectedRace].
                              runners[idx].getStat(4) + "-" +
                              races[selectedRace].
                              runners[idx].getStat(5) + "-" +
                              races[selectedRace].
                              runners[idx].getStat(6),
                              statsX,
                              articleTextY + (j * (digitHeight + 2)),
                              Graphics.TOP | Graphics.RIGHT);
    }


    /**
     * Builds the entry-result popup text: the place label and purse share when the horse earned
     * one, the wager winnings when any, or NO WINNINGS. The box starts off the right edge and a
     * timer task slides it in.
     */
    private void buildPopup() {
        try {
            // The title font handle is kept here and passed to the TextBox as its font.
            popupY = this.titleFont;
            StringBuffer text = new StringBuffer();
            // Only when both amounts are 0 is the NO WINNINGS text shown.
            if (entryFee == 0 && winningsAmount == 0) {
                text.append("NO WINNINGS");
            } else {
                // PLACE_LABELS is indexed by the zero-based finishing place kept in winnerPlace.
                if (entryFee > 0) {
                    text.append(RaceConstants.PLACE_LABELS[winnerPlace]).
                            append('\n').append(GameOptions.formatCount(
                            entryFee,
                            true)).append("\n\n");
                }
                if (winningsAmount > 0) {
                    text.append("Your Winnings!")
                            .append('\n').append(GameOptions.formatCount(
                            winningsAmount, true));
                }
            }
            // Two thirds of the screen wide, with -1 given for both border and background colour.
            popupText = new TextBox(
                    this.getWidth() * 2 / 3,
                    popupY, text.toString());
            popupText.setBorderColor(-1);
            popupText.setBackgroundColor(-1);
            // starts off the right edge and slides in
            popupText.setPosition(
                    this.getWidth(),
                    (this.getHeight() -
                     popupText.getHeight()) >> 1);
        } catch (Exception e) {
            popupText = null;
        }
        // Only one animation runs at a time; an earlier timer is cancelled first.
        if (popupTimer != null) {
            popupTimer.cancel();
        }

        popupTimer = new Timer();
        popupStartTime = System.currentTimeMillis();
        // First step after 5 ms, then every 100 ms; the task reads popupStartTime and popupText
        // through the static accessors.
        popupTimer.schedule(new ScrollAnimationTask(this), 5L, 100L);
    }

    /**
     * Builds the popup on the first paint of ENTRY_RESULTS; Continue clears it so the next result
     * builds a new one.
     */
    private void drawPopup(Graphics g) {
        // Both parts null means no popup has been built yet.
        if (popupImage == null && popupText == null) {
            buildPopup();
        }
        if (popupImage != null) {
            g.drawImage(popupImage,
                        0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (popupText != null) {
            popupText.paint(g);
        }
    }

    // eases from left to right as mu goes from 0 to 256
    public static final int interpolate(int left, int right, int mu) {
        // Values of mu outside 0..256 are clamped to the end points.
        if (mu <= 0) {
            return left;
        }
        if (mu >= 256) {
            return right;
        }
        // mu * (512 - mu) >> 8 maps 0..256 onto 0..256 with fast start and slow finish; for mu 128
        // it gives 192, so from 0 to 100 the result is 192 * 100 >> 8 = 75.
        return left + (int) ((int) (((long) mu * (512 - mu)) >> 8) *
                             ((long) right - left) >> 8);
    }

    /**
     * Draws the results: the winner's time and the track on the top line, then one row per
     * finisher on the page with place, runner badge, name and odds. headerBottom is moved down one
     * line for this and moved back at the end.
     */
    private void drawResults(Graphics g) {
        drawTitle(g, "Results");

        RaceSimulator[] r = (netRaces == null ? races : netRaces);
        if (r == null || selectedRace >= r.length) {
            return;
        }
        drawRaceHeader(g, r[selectedRace]);

        // Finish order gives the runner index for each place; fo[0] is the winner, whose time is
        // shown.
        int[] fo = r[selectedRace].getFinishOrder();
        BitmapFont.drawString(g, itemFont, "Time:",
                              horseX,
                              headerBottom - lineHeight,
                              Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(g, headerFont, formatTime(r[selectedRace].
                finishTimes[fo[0]]),
                horseX +
                BitmapFont.stringWidth(itemFont,
                                       "Time:"),
                headerBottom - lineHeight,
                Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(g, itemFont,
                              RaceFormat.getTrackName(r[selectedRace].
                track),
                width,
                headerBottom -
                lineHeight,
                Graphics.TOP | Graphics.RIGHT);
        // Pushes the headings and rows down by one line for the time row; undone at the end so the
        // other screens keep the usual header height.
        headerBottom += BitmapFont.lineHeight(headerFont);

        BitmapFont.drawString(g, itemFont, "Finish", horseX, headerBottom,
                              Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(g, itemFont, "Horse",
                              horseNameX +
                              digitWidth, headerBottom,
                              Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(g, itemFont, "Odds",
                              statsX - 2,
                              headerBottom,
                              Graphics.BOTTOM | Graphics.RIGHT);
        if (fo != null) {
            int[][] routes = r[selectedRace].getRoutes();
            for (int i = 0; i < r[selectedRace].
                         runnerCount && i < visibleRows;
                         i++) {
                // Row i + runnerScroll is a place, and index is the runner that finished there.
                int index = fo[i + runnerScroll];
                int rowFont = ((i + runnerScroll) == selectedRunner ? selectedFont :
                               labelFont);
                g.setColor(0x436B7F);
                BitmapFont.drawString(g, rowFont,
                                      Integer.toString(i + runnerScroll + 1),
                                      horseX,
                                      headerBottom + 3 +
                                      (i * (digitHeight + 2)),
                                      Graphics.TOP | Graphics.LEFT);
                // The badge shows the runner's number, index + 1, next to its place.
                drawDigit(g, index + 1,
                          horseX +
                          (digitWidth >> 1),
                          headerBottom + 2 +
                          (i * (digitHeight + 2)));
                BitmapFont.drawString(g, rowFont,
                                      r[selectedRace].
                                      runners[index].
                                      getName(),
                                      horseNameX +
                                      digitWidth,
                                      headerBottom + 3 +
                                      (i * (digitHeight + 2)),
                                      Graphics.TOP | Graphics.LEFT);
                BitmapFont.drawString(g, rowFont,
                                      (routes[index][1] == 1 ?
                                       Integer.toString(routes[index][0]) :
                                       routes[index][0] + "-" +
                                       routes[index][1]),
                                      statsX -
                                      2,
                                      headerBottom +
                                      3 +
                                      (i *
                                       (digitHeight +
                                        2)),
                                      Graphics.TOP | Graphics.RIGHT);
            }
            if (runnerScroll + visibleRows < totalRows) {
                g.drawImage(scrollDownImage, width >> 1,
                            height - lineHeight,
                            Graphics.TOP | Graphics.RIGHT);
            }
            if (runnerScroll > 0) {
                g.drawImage(scrollUpImage, width >> 1,
                            height - lineHeight,
                            Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restores headerBottom for every later paint.
        headerBottom -= BitmapFont.lineHeight(headerFont);
    }

    /**
     * Draws the payout ticket: date, race and purse, an Official status, a win/place/show table
     * for the first four finishers, then exacta, trifecta and superfecta prices. Prices are in
     * cents and drawn as dollars with two decimals.
     */
    private void drawPayouts(Graphics g) {
        RaceSimulator[] r = (netRaces == null ? races : netRaces);
        final int stackTop = headerBottom;
        int rowIdx = 0, digitHeight = this.digitHeight;
        drawTitle(g, "Payouts");

        BitmapFont.drawString(g, itemFont,
                              RaceFormat.getTrackName(r[selectedRace].
                track) +
                              "," + RaceFormat.getTrackState(r[selectedRace].track),
                              width,
                              stackTop - lineHeight,
                              Graphics.BOTTOM | Graphics.RIGHT);

        // Values follow the width of the "Status:" label so they line up in one column.
        final int statusX = margin + BitmapFont.stringWidth(itemFont, "Status:");

        BitmapFont.drawString(g, itemFont,
                              CalendarMath.getMonthName(selectedMonth) + " " +
                              selectedDay, margin,
                              stackTop,
                              Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(g, headerFont, "RACE " + r[selectedRace].raceNumber,
                              statusX,
                              stackTop,
                              Graphics.BOTTOM | Graphics.LEFT);
        BitmapFont.drawString(g, headerFont,
                              "PURSE " + GameOptions.formatCount(
                r[selectedRace].purse,
                true),
                width,
                stackTop,
                Graphics.BOTTOM | Graphics.RIGHT);

        BitmapFont.drawString(g, itemFont, "Status:",
                              margin,
                              stackTop,
                              Graphics.TOP | Graphics.LEFT);
        // The Official status is drawn on a red bar one line high.
        g.setColor(0xFF0000);
        g.fillRect(statusX - 1,
                   stackTop - 1,
                   BitmapFont.stringWidth(headerFont, "Official") + 1,
                   lineHeight + 1);
        BitmapFont.drawString(g, headerFont, "Official",
                              statusX,
                              stackTop, Graphics.TOP | Graphics.LEFT);
        ++rowIdx;
        // One price column fits "$99.99" plus 2 px.
        final int costWidth = BitmapFont.stringWidth(itemFont,
                "$99.99") +
                              2;
        final int dollarWidth = BitmapFont.charWidth(headerFont, '$');

        BitmapFont.drawString(g, headerFont,
                              "Payouts for a $2.00 bet",
                              margin,
                              stackTop + (rowIdx++ * lineHeight),
                              Graphics.TOP | Graphics.LEFT);

        g.setColor(0x7F7F7F);
        g.fillRect(margin, stackTop + (rowIdx * lineHeight),
                   width - margin, digitHeight);
        g.setColor(0xFFAF30);
        BitmapFont.drawString(g, itemFont, "Results", margin,
                              stackTop + 1 +
                              (rowIdx * lineHeight),
                              Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(g, itemFont, "WIN", width -
                              (costWidth << 1), stackTop + 1 +
                              (rowIdx *
                               lineHeight),
                              Graphics.TOP | Graphics.RIGHT);
        BitmapFont.drawString(g, itemFont, "PLACE", width -
                              costWidth,
                              stackTop + 1 +
                              (rowIdx * lineHeight),
                              Graphics.TOP | Graphics.RIGHT);
        BitmapFont.drawString(g, itemFont, "SHOW", width,
                              stackTop + 1 +
                              (rowIdx++ * lineHeight),
                              Graphics.TOP | Graphics.RIGHT);

        // prices comes from ScoreCalculator and is read in order through pi: six win/place/show
        // values, then exacta, trifecta and superfecta.
        int[] fo = r[selectedRace].getFinishOrder();
        int[] prices = ScoreCalculator.computeScores(r[selectedRace],
                r[selectedRace].getRoutes());

        int pi = 0;
        // Names are cut to the characters that fit before the three price columns, measured with
        // the width of 'a'.
        int maxNameChars = (width - (3 * costWidth) - horseNameX) /
                           BitmapFont.charWidth(headerFont, 'a');
        // The winner gets win, place and show prices, second place gets place and show, third gets
        // show, and fourth only its name, so the rows use 3, 2, 1 and 0 prices.
        for (int i = 0; i < 4; i++) {
            final int my = stackTop + (rowIdx * digitHeight) -
                           1;
            g.drawLine(margin, my, width, my);
            drawDigit(g, fo[i] + 1,
                      margin + dollarWidth + 2,
                      stackTop + (rowIdx * digitHeight));
            BitmapFont.drawString(g, headerFont,
                                  Integer.toString(i + 1),
                                  margin,
                                  stackTop + 1 +
                                  (rowIdx * digitHeight),
                                  Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawStringRange(g, headerFont,
                                       r[selectedRace].runners[fo[i]].
                                       getName(),
                                       0,
                                       (r[selectedRace].
                                       runners[fo[i]].getName().length() > maxNameChars ?
                                        maxNameChars :
                                        r[selectedRace].
                                        runners[fo[i]].getName().length()),
                                       horseNameX,
                                       stackTop + 1 +
                                       (rowIdx * digitHeight),
                                       Graphics.TOP | Graphics.LEFT);
            // Column j is drawn at width - (2 - j) * costWidth: j = 0 under WIN, 1 under PLACE and
            // 2 under SHOW.
            for (int j = i; j < 3; j++) {

                // A price of 1250 cents prints as "$12.50": whole dollars, then the tens and units
                // of the cents.
                BitmapFont.drawString(g, headerFont,
                                      "$" + (prices[pi] / 100) +
                                      '.' + ((prices[pi] % 100) / 10) + (prices[pi++] % 10),
                                      width -
                                      ((2 - j) * costWidth),
                                      stackTop + 1 +
                                      (rowIdx * digitHeight),
                                      Graphics.TOP |
                                      Graphics.RIGHT);
            }
            ++rowIdx;
        }
        g.drawLine(margin, stackTop + (rowIdx * digitHeight) - 1,
                   width,
                   stackTop + (rowIdx * digitHeight) - 1);
        // Three vertical rules left of each price column, spanning the four finisher rows.
        for (int i = 1; i <= 3; i++) {
            final int mx = (width -
                            (i * costWidth));
            final int my = stackTop +
                           ((rowIdx - 4) * digitHeight) - 1;
            g.drawLine(mx, my, mx,
                       stackTop +
                       (rowIdx * digitHeight) -
                       1);
        }
        /////// Exacta
        int ty = stackTop + (rowIdx * digitHeight);
        // The exacta uses the first two finishers' numbers, e.g. "4-7"; the price uses the next
        // entry of prices.
        BitmapFont.drawString(g, headerFont, "$1 Exacta " +
                              (fo[0] + 1) +
                              "-" +
                              (fo[1] + 1), margin,
                              ty,
                              Graphics.TOP | Graphics.LEFT);

        // Reads the seventh price and advances pi for the trifecta and superfecta after it.
        BitmapFont.drawString(g, headerFont,
                              "$" + (prices[pi] / 100) +
                              '.' + ((prices[pi] % 100) / 10) + (prices[pi++] % 10),
                              width,
                              ty,
                              Graphics.TOP |
                              Graphics.RIGHT);
        //////// Trifecta
        ty += lineHeight;
        BitmapFont.drawString(g, headerFont, "$1 Trifecta " +
                              (fo[0] + 1) +
                              "-" + (fo[1] + 1) + "-" +
                              (fo[2] + 1), margin,
                              ty,
                              Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(g, headerFont,
                              "$" + (prices[pi] / 100) +
                              '.' + ((prices[pi] % 100) / 10) + (prices[pi++] % 10),
                              width,
                              ty,
                              Graphics.TOP | Graphics.RIGHT);
        //////// Superfecta
        ty += lineHeight;

        BitmapFont.drawString(g, headerFont, "$1 Superfecta " +
                              (fo[0] + 1) +
                              "-" + (fo[1] + 1) + "-" +
                              (fo[2] + 1) + "-" +
                              (fo[3] + 1),
                              margin, ty,
                              Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(g, headerFont,
                              "$" + (prices[pi] / 100) +
                              '.' + ((prices[pi] % 100) / 10) + (prices[pi++] % 10),
                              width,
                              ty,
                              Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws the player's wagers for the race on a white panel: header, one block per wager from
     * the selected one on, with each description line and the wager's return on its first line,
     * and a total at the bottom. A separate font is loaded for each paint and removed afterwards.
     */
    private void drawWagers(Graphics g) {
        int oldX = g.getClipX(), oldY = g.getClipY(),
            oldW = g.getClipWidth(), oldH = g.getClipHeight();
        RaceSimulator[] r = (netRaces == null ? races : netRaces);

        drawTitle(g, "Your Wagers");
        final int x = margin + 10;
        final int y = headerBottom - lineHeight;
        final int w = width - x - 10;
        final int h = height - y - lineHeight - 2;

        g.setColor(0xFFFFFF);
        g.fillRect(x - 2, y - 2, w + 4, h + 4);
        g.setColor(0x000000);
        // Clipping to the panel less the total line keeps long lists from overwriting the total.
        g.setClip(x, y, w, h - lineHeight);

        int font;
        try {
            // If the dark font cannot be loaded the item font is used instead and is not removed
            // at the end.
            font = BitmapFont.addImage(Image.createImage("/font/f_bq"));
        } catch (Exception e) {
            font = itemFont;
        }
        BitmapFont.drawString(g, font, "RACE " + r[selectedRace].raceNumber,
                              x, y,
                              Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(g, font,
                              CalendarMath.getMonthName(CalendarMath.
                findMonthIndex(r[selectedRace].
                daySlot)) +
                              " " +
                              CalendarMath.toDayOfMonth(r[selectedRace].
                daySlot), x,
                y + lineHeight,
                Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(g, font,
                              RaceFormat.getTrackName(r[selectedRace].
                track) + "," +
                              RaceFormat.getTrackState(r[selectedRace].track),
                              x + w, y,
                              Graphics.TOP | Graphics.RIGHT);
        BitmapFont.drawString(g, font, "Winnings", x + w, y + lineHeight,
                              Graphics.TOP | Graphics.RIGHT);

        int ty = y + (lineHeight * 2);
        BetLayout wager = r[selectedRace].layout;

        long[] earnings = ScoreCalculator.evaluateActions(wager, r[selectedRace].getRoutes(),
                r[selectedRace].getFinishOrder());

        long entryTotal = 0;
        for (int i = 0; i < earnings.length; i++) {
            entryTotal += earnings[i];
        }

        // The summed earnings are scaled by toTenths(100) through ScoreCalculator's fixed-point
        // helpers and taken as cents; an outTotal of 1234 shows as "$12.34".
        int outTotal = ScoreCalculator.toWhole(
                ScoreCalculator.multiplyScaled(ScoreCalculator.toTenths(100),
                                               entryTotal));
        // Wagers start from selectedRunner, which the up and down keys move in the WAGERS state.
        for (int i = selectedRunner; i < wager.getEntryCount(); i++) {
            BitmapFont.drawString(g, font, Integer.toString(i + 1),
                                  labelX +
                                  5, ty,
                                  Graphics.TOP | Graphics.LEFT);
            final boolean exacta = (wager.getFormat(i) == 16);
            int mx = labelX + 11;
            // getMultiplier gives how many description lines the wager has; each is clipped to one
            // line.
            int entryCount = wager.getMultiplier(i);

            for (int j = 0; j < entryCount; j++) {
                g.clipRect(mx, ty, w - mx, lineHeight);
                BitmapFont.drawString(g, font, wager.describe(i, j), mx,
                                      ty,
                                      Graphics.TOP |
                                      Graphics.LEFT);
                g.setClip(x, y, w, h - lineHeight);
                // The return is printed once per wager, beside its first line, with "-" for a
                // wager that earned nothing.
                if (j == 0) {
                    String win;
                    int wagerValue = ScoreCalculator.toWhole(
                            ScoreCalculator.multiplyScaled(
                            ScoreCalculator.toTenths(100), earnings[i]));

                    if (wagerValue == 0) {
                        win = "-";
                    } else {
                        // Same dollars-and-cents format as the total.
                        win = "$" + (wagerValue / 100) +
                              '.' + ((wagerValue % 100) / 10) +
                              (wagerValue % 10);
                    }
                    BitmapFont.drawString(g, font, win, x + w, ty,
                                          Graphics.TOP | Graphics.RIGHT);
                }

                ty += BitmapFont.lineHeight(font) + 2;

            }
        }

        // The total line sits one line above the bottom of the panel; the clip is widened to
        // include it.
        ty = y + (h - lineHeight);
        g.setClip(x, ty, w, h);
        g.drawLine(x, ty, x + width, ty);
        BitmapFont.drawString(g, font, "TOTAL", x, ty + 2,
                              Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(g, font, "$" + (outTotal / 100) +
                              '.' + ((outTotal % 100) / 10) +
                              (outTotal % 10), x + w, ty + 2,
                              Graphics.TOP | Graphics.RIGHT);
        // Only a font loaded here is removed; the shared item font must stay.
        if (font != itemFont) {
            BitmapFont.removeFont(font);
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Draws the badge for a 1-based number from the 7-column sprite sheet by clipping to one cell
     * and shifting the sheet so that cell lands at x, y.
     */
    private void drawDigit(Graphics g, int value, int x, int y) {
        int oldX = g.getClipX(), oldY = g.getClipY(),
            oldW = g.getClipWidth(), oldH = g.getClipHeight();
        g.clipRect(x, y, digitWidth, digitHeight);
        // Number 10 is cell 9: column 9 % 7 = 2, row 9 / 7 = 1, so the sheet is drawn 2 cells left
        // and 1 cell up.
        g.drawImage(digitsImage,
                    x -
                    (((value -
                      1) % 7) * digitWidth),
                    y -
                    (((value -
                      1) / 7) * digitHeight),
                    Graphics.TOP | Graphics.LEFT);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Draws a title right-aligned at the top; text wider than 90% of the screen is split after its
     * first wrapped line, the rest drawn below in a smaller font loaded and removed within the
     * call.
     */
    private void drawTitle(Graphics g, String text) {
        int font = titleFont;
        int maxWidth = this.width * 9 / 10;

        // For a 240 px screen, titles over 216 px are split.
        if (BitmapFont.stringWidth(font, text)
            > maxWidth) {
            int[] range = BitmapFont.wrapText(text,
                    font, maxWidth, true);
            // range[1] is where the second wrapped line starts; the first line ends just before
            // it.
            if (range.length > 1) {
                BitmapFont.drawStringRange(g, font, text, 0, range[1] - 1, width,
                                           0,
                                           Graphics.TOP | Graphics.RIGHT);

                // If the small font cannot be loaded, the title font is reused and must not be
                // removed.
                int smallFont;
                try {
                    smallFont = BitmapFont.addImage(Image.
                            createImage("/font/f_smih"));
                    BitmapFont.setSpacing(smallFont, -3, 0);
                } catch (Exception e) {
                    smallFont = titleFont;
                }

                BitmapFont.drawStringRange(g, smallFont, text, range[1],
                                           text.length() -
                                           range[1], width,
                                           BitmapFont.lineHeight(titleFont)
                                           +
                                           BitmapFont.lineHeight(smallFont),
                                           Graphics.BOTTOM |
                                           Graphics.RIGHT);

                if (smallFont != titleFont) {
                    BitmapFont.removeFont(smallFont);
                }
                return;
            }
        }
        // Titles that fit, or that did not wrap into several lines, are drawn whole.
        BitmapFont.drawString(g, font, text, width, 0,
                              Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Writes the race number, date and purse on the line above headerBottom: left at labelX,
     * centred, and right-aligned.
     */
    private void drawRaceHeader(Graphics g, RaceSimulator r) {
        if (r != null) {
            BitmapFont.drawString(g, headerFont,
                                  "RACE " + r.raceNumber,
                                  labelX,
                                  headerBottom - lineHeight,
                                  Graphics.BOTTOM | Graphics.LEFT);
            String date = CalendarMath.getMonthName(CalendarMath.
                    findMonthIndex(r.daySlot)) +
                          " " +
                          CalendarMath.toDayOfMonth(r.daySlot);

            BitmapFont.drawString(g, headerFont,
                                  date, width >> 1,
                                  headerBottom - lineHeight,
                                  Graphics.BOTTOM | Graphics.HCENTER);
            BitmapFont.drawString(g, headerFont,
                                  "PURSE " + GameOptions.formatCount(
                    r.purse, true),
                    width,
                    headerBottom -
                    lineHeight,
                    Graphics.BOTTOM |
                    Graphics.RIGHT);
        }
    }

    // time is in milliseconds; shown as minutes:seconds:hundredths
    private static String formatTime(int time) {
        // Milliseconds become centiseconds first; 83456 ms gives 8345, so 45 hundredths, 83 s, and
        // "1:23:45".
        int centis = time / 10;
        int hundr = centis % 100;
        int totalSecs = centis / 100;
        int min = totalSecs / 60;
        int secs = totalSecs % 60;
        return min + ":" + (secs < 10 ? "0" + secs : Integer.toString(secs)) +
                ":" + (hundr < 10 ? "0" + hundr : Integer.toString(hundr));
    }

    /**
     * Builds the race description for the info box in the shared textBuffer: Closed for a run
     * race, otherwise the age and sex terms and a note when the owner's horse may enter. A null
     * race gives null.
     */
    private String describeRace(RaceSimulator r) {
        if (r != null) {
            textBuffer.setLength(0);
            if (r.isExpired()) {
                textBuffer.append("Closed");
            } else {
                // minAge is shown as the age, with "YO" when the bounds are equal and "YO&UP"
                // otherwise.
                textBuffer.append("FOR " + r.minAge);
                // Equal bounds give e.g. "FOR 3YO"; different ones give "FOR 3YO&UP", showing only
                // the lower age.
                if (r.maxAge == r.minAge) {
                    textBuffer.append("YO");
                } else {
                    textBuffer.append("YO&UP");
                }
                // sex 1 adds " F" with equal age bounds and " F&M" otherwise; sex 0 adds " C";
                // other values add nothing.
                if (r.sex == 1) {
                    if (r.minAge ==
                        r.maxAge) {
                        textBuffer.append(" F");
                    } else {
                        textBuffer.append(" F&M");
                    }
                } else if (r.sex == 0) {
                    textBuffer.append(" C");
                }
                if (r.isEligible(Owner.getInstance().horse)) {
                    textBuffer.append("\n" +
                                      "Your horse can enter!");
                }
            }
            return textBuffer.toString();
        } else {
            return null;
        }
    }

    /**
     * Key down: arrows move the menu highlight when the menu is open, otherwise the selection for
     * the current state; FIRE and the soft keys only set their held flags here, and their actions
     * run on release.
     */
    public final void keyPressed(int keyCode) {
        final int gameAction = getGameAction(keyCode);

        // While the menu is open the arrows only move its highlight, clamped to the items.
        if (menuOpen) {
            if (gameAction == UP) {
                menuIndex = Math.max(0, menuIndex - 1);
            } else if (gameAction == DOWN) {
                menuIndex = Math.min(menuItems.length - 1,
                                     menuIndex + 1);
            }
        } else if (gameAction == LEFT) {
            // Left and right step one day on the calendars and switch races on the runner screens,
            // unless an entry has locked the race.
            if (screenState == SCREEN_ROOT) {
                moveSelection(0, 0, -1);
            } else if (screenState == SCREEN_CALENDAR) {
                // Re-entering CALENDAR after the day changes resets the scroll and row count for
                // the new day's races, and may hand off on championship day.
                moveSelection(0, 0, -1);
                setState(screenState);
            } else if ((screenState == SCREEN_ENTRY_DETAILS ||
                        screenState == SCREEN_NET_RACE_DETAILS)
                       && !entryInProgress) {
                // setState after selectRace resets the runner list and fills the new race's
                // runners.
                selectRace(selectedRace - 1);
                setState(screenState);
            }
        } else if (gameAction == RIGHT) {
            if (screenState == SCREEN_ROOT) {
                moveSelection(0, 0, 1);
            } else if (screenState == SCREEN_CALENDAR) {
                moveSelection(0, 0, 1);
                setState(screenState);
            } else if ((screenState == SCREEN_ENTRY_DETAILS ||
                        screenState == SCREEN_NET_RACE_DETAILS) && !entryInProgress) {
                selectRace(selectedRace + 1);
                setState(screenState);
            }
        } else if (gameAction == UP) {
            if (screenState == SCREEN_ROOT) {
                // The root calendar has one row, so up and down move a week.
                if (selectedRunner == 0) {
                    moveSelection(0, -1, 0);
                } else {
                    selectRunner(selectedRunner - 1);
                }
            } else if (screenState == SCREEN_CALENDAR ||
                       screenState == SCREEN_NET_RACES) {
                // On race lists selectedRace and selectedRunner move together: one picks the race,
                // the other scrolls the page.
                selectRace(selectedRace - 1);
                selectRunner(selectedRunner - 1);
            } else if (screenState == SCREEN_ENTRY_DETAILS ||
                       screenState == SCREEN_RACE_RESULTS ||
                       screenState == SCREEN_NET_RACE_DETAILS) {
                selectRunner(selectedRunner - 1);
            } else if (screenState == SCREEN_WAGERS) {
                selectRunner(selectedRunner - 1);
            }
        } else if (gameAction == DOWN) {
            if (screenState == SCREEN_ROOT) {
                if (selectedRunner == 0) {
                    moveSelection(0, 1, 0);
                } else {
                    selectRunner(selectedRunner + 1);
                }
            } else if (screenState == SCREEN_CALENDAR ||
                       screenState == SCREEN_NET_RACES) {
                selectRace(selectedRace + 1);
                selectRunner(selectedRunner + 1);
            } else if (screenState == SCREEN_ENTRY_DETAILS ||
                       screenState == SCREEN_RACE_RESULTS ||
                       screenState == SCREEN_NET_RACE_DETAILS) {
                selectRunner(selectedRunner + 1);
            } else if (screenState == SCREEN_WAGERS) {
                selectRunner(selectedRunner + 1);
            }
        }
        // Held flags dim the matching label until the key is released.
        if (gameAction == FIRE) {
            selectHeld = true;
        } else if (gameAction == SOFT_KEY_BACK) {
            backPressed = true;
        } else if (gameAction == SOFT_KEY_OPTIONS) {
            optionsHeld = true;
        }
        repaint();
    }

    /**
     * Key up runs the actions: Back goes through goBack, Options runs a single action or toggles
     * the menu, and FIRE runs the highlighted menu item or the state's default. Any release after
     * a local entry first only dismisses the success notice.
     */
    public final void keyReleased(int keyCode) {
        // This release is used up dismissing the notice, so no action runs.
        if (showingEntrySuccess && !dataLoaded) {
            showingEntrySuccess = false;
            dataLoaded = true;
            optionsHeld = false;
            repaint();
            return;
        }
        final int gameAction = getGameAction(keyCode);
        // Back acts on release, so the dimmed label is shown while the key is down.
        if (gameAction == SOFT_KEY_BACK) {
            backPressed = false;
            goBack();
        } else if (gameAction == SOFT_KEY_OPTIONS) {
            optionsHeld = false;

            // One item runs at once; several toggle the popup; no items leave it closed.
            if (menuItems != null) {
                if (menuItems.length == 1) {
                    runMenuAction(menuItems[0]);
                } else {
                    menuOpen = !menuOpen;
                }
            } else {
                menuOpen = false;
            }
        } else if (gameAction == FIRE) {
            selectHeld = false;
            // With the menu open, FIRE runs the highlighted item after closing the menu.
            if (menuOpen) {
                menuOpen = false;
                runMenuAction(menuItems[menuIndex]);
            } else {
                switch (screenState) {
                case SCREEN_ROOT:
                    if (races != null) {
                        runMenuAction(null);
                    }
                    break;
                case SCREEN_CALENDAR:
                    if (races != null && selectedRace < races.length) {
                        runMenuAction(null);
                    }
                    break;
                case SCREEN_ENTRY_DETAILS:
                    setState(SCREEN_HORSE_STATS);
                    break;
                case SCREEN_RACE_RESULTS:
                    RaceSimulator[] r = (netRaces == null ? races : netRaces);
                    // The highlighted row is a finishing place; it is turned into the runner index
                    // that setState passes to the horse view.
                    selectedRunner = r[selectedRace].getFinishOrder()[selectedRunner];
                    setState(SCREEN_HORSE_STATS);
                    break;
                case SCREEN_NET_RACES:
                    // After repeated network failures, FIRE leaves the network screens for the
                    // root calendar.
                    if (networkError == 1) {
                        loadingBox = null;
                        setState(SCREEN_ROOT);
                        break;
                    }
                    // Until the list has downloaded there is no race to open.
                    if (netRaces != null && selectedRace < netRaces.length) {
                        setState(SCREEN_NET_RACE_DETAILS);
                    }
                    break;
                case SCREEN_NET_RACE_DETAILS:
                    if (networkError == 1) {
                        loadingBox = null;
                        setState(SCREEN_ROOT);
                        break;
                    }
                    setState(SCREEN_HORSE_STATS);
                    break;
                default:
                    runMenuAction(null);
                    break;
                }
            }
        }
        repaint();
    }

    /**
     * Clears the static selection, race arrays and state, so the next screen starts on the root
     * calendar with nothing loaded.
     */
    public static final void resetState() {
        selectedMonth = 0;
        selectedDay = 0;
        selectedRace = 0;
        races = null;
        cachedRaces = null;
        // 0 is below the first day number, so the next loadRaces of the current day fetches from
        // the store.
        cachedSlot = 0;
        screenState = SCREEN_ROOT;
        selectedRunner = 0;
        runnerScroll = 0;
    }

    /**
     * Package-level accessors that let the request threads and timer tasks built with this screen
     * reach its lock, flags, network races and result handler.
     */
    static final Object getLock() {
        return lock;
    }

    static final boolean isLoadBusy(RaceBrowserScreen rbs) {
        return rbs.loadBusy;
    }

    /**
     * Returns the value it stores, like a plain assignment expression.
     */
    static final boolean setLoadBusy(RaceBrowserScreen rbs, boolean loadBusy) {
        return rbs.loadBusy = loadBusy;
    }

    /**
     * netRaces is static, so the downloaded list is shared by every instance.
     */
    static final RaceSimulator[] setNetRaces(
            RaceSimulator[] netRaces) {
        return RaceBrowserScreen.netRaces = netRaces;
    }

    static final GatewayClient getNetService(RaceBrowserScreen rbs) {
        return rbs.gateway;
    }

    static final RaceSimulator[] getNetRaces() {
        return netRaces;
    }

    static final int getSelectedRace() {
        return selectedRace;
    }

    static final void handleNetResult(RaceBrowserScreen rbs, int entry,
                                      boolean success) {
        rbs.handleNetResult(entry, success);
    }

    static final long getPopupStart(RaceBrowserScreen rbs) {
        return rbs.popupStartTime;
    }

    static final TextBox getPopupText(RaceBrowserScreen rbs) {
        return rbs.popupText;
    }

}
