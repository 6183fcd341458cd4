/*
 * Runs the betting kiosk for one race as a small state machine. The player builds a stake from
 * amount buttons, picks a pool, picks a wager style for exotic pools, then picks runners, and a
 * summary lists every bet on the ticket. Key presses only move the cursor and set the pressed
 * highlight; the matching FIRE release performs the action, and each setState call runs an enter
 * method that reloads the grid items, enabled flags and side-button labels. The static background
 * is drawn into a back buffer by buildLayout whenever layoutDirty is set, and paint draws the live
 * balance and grid, or the summary list, over it. handleEvent must bind a race before the screen
 * is painted; confirmed bets go into the BetLayout stored on that race, and the owner's funds are
 * reduced.
 */
package app.core;

import com.ralvidor.bc.midlet.MainBC;
import core.Screen;

import app.options.GameOptions;
import app.race.BetLayout;
import app.race.CalendarMath;
import app.race.Owner;
import app.race.RaceFormat;
import app.race.RaceSimulator;
import app.ui.GameCanvasScreen;
import text.BitmapFont;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WagerCanvas extends GameCanvasScreen implements Screen {

    /**
     * The numeric order matters: paint and buildLayout treat every state below STATE_SUMMARY as a
     * grid screen, and setState treats 0 as a reset of the history rather than a push.
     */
    private static final int STATE_AMOUNT = 0, STATE_POOL = 1, STATE_WAGER = 2, STATE_RUNNERS = 3, STATE_SUMMARY = 4;
    /**
     * Stake values shown in the amount grid; keyReleased parses the pressed label with
     * Integer.parseInt and adds it to the running total, so pressing 5 then 10 builds a base stake
     * of 15.
     */
    private static final String[][] BET_AMOUNTS = {{"1", "2", "3", "4"},
        {"5", "10", "15", "20"},
        {"25", "30", "40", "50"},
        {"100", "200", "400", "800"}
    };
    /**
     * The flat index across rows becomes betCode: WIN 0, PLC 1, SHW 2, EX 3, TRI 4, SUP 5. Codes
     * above 2 go through the wager-type screen, and enterRunnerCount maps 3, 4 and 5 to 2, 3 and 4
     * legs.
     */
    private static final String[][] POOLS = {{"WIN", "PLC", "SHW"}, {"EX", "TRI"}, {"SUP"}};
    /**
     * Rows map to wagerType in keyReleased: row 0 gives 0 (straight), row 1 gives 16 (wheel), row
     * 2 gives 8 (box).
     */
    private static final String[][] WAGER_TYPES = {{"STRAIGHT"}, {"WHEEL"}, {"BOX"}};
    /**
     * Runner index i (zero based) sits at [i / 4][i % 4] and is labelled i + 1; setItems uses the
     * same mapping to disable runners the race does not have.
     */
    private static final String[][] RUNNER_NUMBERS = {{"1", "2", "3", "4"},
        {"5", "6", "7", "8"},
        {"9", "10", "11", "12"},
        {"13", "14"}};
    /**
     * History of earlier states for CLEAR. The deepest path, AMOUNT to POOL to WAGER to RUNNERS to
     * SUMMARY, pushes exactly four entries, which fills the array.
     */
    private int[] moveStack = new int[4];
    private int stackDepth = 0;
    private int state, screenWidth, height;
    // user interface elements
    private Image backBuffer;
    /**
     * Kiosk geometry recorded by buildLayout and reused by drawButtons, drawBalance and drawTote,
     * so those drawing methods rely on buildLayout having run at least once.
     */
    private int boxX, boxY, boxHeight, kioskWidth, kioskHeight;
    /**
     * Handles returned by BitmapFont.addImage in loadFonts; releaseFonts hands them back, so they
     * are only valid between showNotify and hideNotify.
     */
    private int fontTitle, fontHeading, fontLabel, fontButton, fontBody;
    /**
     * Shared scratch buffer for labels; most uses call setLength(0) first, and
     * GameOptions.formatNumber is handed the buffer directly.
     */
    private StringBuffer textBuffer = new StringBuffer();
    // betting information
    private Owner owner;
    private RaceSimulator race;
    private BetLayout ticket;
    /**
     * baseAmount is the per-combination stake chosen on the amount screen; totalCost is the
     * running sum during that screen, and afterwards baseAmount times the combination count;
     * betCode is the flat pool index, or -1 while no pool is chosen.
     */
    private int baseAmount, totalCost, betCode, wagerType;
    /**
     * Runner numbers picked for the current bet or wheel leg; only the first pickCount entries
     * count, and 14 slots match the largest runner grid.
     */
    private int[] picks = new int[14];
    /**
     * Per-leg runner picks for a wheel; enterRunnerCount replaces it with an array sized to the
     * leg count, and updateTotal snapshots the current leg into it.
     */
    private int[][] legPicks = new int[4][];
    /**
     * legsLeft counts remaining picks for straight bets and remaining legs for a wheel; seed
     * supplies the bits that decide which dots drawDotPattern fills.
     */
    private int legIndex, pickCount = 0, legsLeft, seed;
    private String[][] items;
    /**
     * Fixed 4x4 so it covers the widest item set; setItems clears every cell that has no item in
     * the current ragged array.
     */
    private boolean[][] enabled = new boolean[4][4];
    /**
     * Side-button labels and flags are indexed the same way as selectedButton; only the first
     * buttonCount entries are drawn and navigated.
     */
    private String[] buttonLabels = new String[3];
    private boolean[] buttonEnabled = new boolean[3];
    private int buttonCount, selectedButton;
    /**
     * True while focus is in the side-button column instead of the item grid.
     */
    private boolean onButtons = false;
    private int col, row;
    /**
     * pressed draws the focused button in its pressed look between keyPressed and keyReleased;
     * layoutDirty makes the next paint rebuild the back buffer.
     */
    private boolean pressed, layoutDirty = true;
    /**
     * Anchor points set by buildLayout: centerX and centerY centre the BALANCE label in the upper
     * grey cell, bottomY centres the label in the lower cell, and columnX and rowY mark the
     * bet-detail line.
     */
    private int columnX, rowY, centerX, centerY, bottomY;
    private MainBC midlet;
    /**
     * Vertical offset of the summary list; it stays at or below 0 and moves by one text line per
     * UP or DOWN press.
     */
    private int scrollY;
    /**
     * While set, drawBalance draws the balance in the body font instead of the button font, and
     * scheduleRedraw will not start another timer; the FlagResetTask it schedules receives this
     * canvas.
     */
    boolean clearPending = false;
    /**
     * Set by drawTote when the end of the summary list is visible; keyPressed then ignores DOWN,
     * so scrolling cannot run past the last entry.
     */
    private boolean overflow = false;
    private int visibleRows;

    /** creates blank betting interface */
    public WagerCanvas() {
        // The owner singleton holds the funds that every stake check and charge uses.
        this.owner = Owner.getInstance();
        this.screenWidth = getWidth();
        this.height = getHeight();
        // Seeding from the clock gives each screen instance its own dot pattern; only the low 18
        // bits are ever read.
        this.seed = (int) System.currentTimeMillis();
        // The amount screen needs no race, so it can be set up before handleEvent binds one.
        setState(STATE_AMOUNT);
    }

    /** binds the race and its betting ticket */
    public final void handleEvent(int eventId, Object[] args) {
        // args[0] must be a RaceSimulator; buildLayout, setItems and the ticket all read from it.
        this.race = (RaceSimulator) args[0];
        // The ticket is shared through race.layout, so bets placed on earlier visits to this race
        // are kept.
        if (this.race.layout != null) {
            this.ticket = this.race.layout;
        } else {
            this.ticket = new BetLayout(this.race);
            this.race.layout = this.ticket;
        }
    }

    protected final void showNotify() {
        try {
            // Marks the layout dirty because hideNotify dropped the back buffer and fonts; an
            // IOException leaves the font handles as they were.
            this.layoutDirty = true;
            loadFonts();
            repaint();
        } catch (IOException e) {
        }
    }

    protected final void hideNotify() {
        releaseFonts();
    }

    private void releaseFonts() {
        // Dropping the back buffer forces paint to rebuild the layout after the next showNotify.
        // The state history stays, so CLEAR still steps back after the screen returns.
        backBuffer = null;
        BitmapFont.removeFont(fontTitle);
        BitmapFont.removeFont(fontHeading);
        BitmapFont.removeFont(fontLabel);
        BitmapFont.removeFont(fontButton);
        BitmapFont.removeFont(fontBody);
        System.gc();
    }

    /**
     * Fonts without a setSpacing call keep BitmapFont's default spacing; the negative values draw
     * those fonts' glyphs closer together.
     */
    public final void loadFonts() throws IOException {
        fontTitle = BitmapFont.addImage(Image.createImage("/font/f_smih"));
        BitmapFont.setSpacing(fontTitle, -3, 0);
        fontHeading = BitmapFont.addImage(Image.createImage("/font/f_ih"));
        BitmapFont.setSpacing(fontHeading, -5, 0);
        fontLabel = BitmapFont.addImage(Image.createImage("/font/f_ysfo"));
        BitmapFont.setSpacing(fontLabel, -1, 0);
        fontButton = BitmapFont.addImage(Image.createImage("/font/f_wq"));
        fontBody = BitmapFont.addImage(Image.createImage("/font/f_bq"));
    }

    private void buildLayout() throws IOException {
        Image image;
        int top = 0;
        // Negative colour literals here and below are ARGB ints with full alpha; Graphics.setColor
        // uses only their low 24 bits.
        this.backBuffer = GameOptions.getBuffer(this.screenWidth, this.height);
        Graphics g = this.backBuffer.getGraphics();
        g.setColor(-15325132);
        g.fillRect(0, 0, this.screenWidth, this.height);

        // top banner
        image = Image.createImage("/m_top.png");
        g.drawImage(image, 0, top, Graphics.LEFT | Graphics.TOP);

        top += image.getHeight();
        //<editor-fold defaultstate="collapsed" desc="text rendering">
        BitmapFont.drawString(g, this.fontHeading, "WAGERS", this.screenWidth - 6, top > BitmapFont.lineHeight(this.fontHeading) + BitmapFont.lineHeight(this.fontTitle) ? BitmapFont.lineHeight(this.fontHeading) + BitmapFont.lineHeight(this.fontTitle) : top, Graphics.BOTTOM | Graphics.RIGHT);
        BitmapFont.drawString(g, this.fontTitle, "PLACE YOUR", this.screenWidth - 6, 0, Graphics.TOP | Graphics.RIGHT);
        //</editor-fold>
        int textY = top + 3;
        image = Image.createImage("/m_lstop.png");
        g.drawImage(image, 0, top, Graphics.LEFT | Graphics.TOP);

        // listY is the bottom of the list header image, where both the list background and the
        // kiosk start.
        int listY = top + image.getHeight();
        textY += 3;
        g.drawImage(Image.createImage("/m_ls.png"), 0, listY, Graphics.LEFT | Graphics.TOP);

        //<editor-fold defaultstate="collapsed" desc="text rendering">
        BitmapFont.drawString(g, this.fontLabel, RaceFormat.getTrackCode(this.race.track), 5 << 1, textY, Graphics.LEFT | Graphics.TOP);
        this.textBuffer.setLength(0);
        this.textBuffer.append("RACE ").append(this.race.raceNumber);
        BitmapFont.drawString(g, this.fontLabel, this.textBuffer.toString(), this.screenWidth - 3, textY, Graphics.RIGHT | Graphics.TOP);
        //</editor-fold>
        if (this.state < STATE_SUMMARY) {
            image = Image.createImage("/b_kiosk.png");
            this.kioskWidth = image.getWidth();
            this.kioskHeight = image.getHeight();
            // Subtraction binds tighter than the shift, so this is (kioskHeight - 14) / 4; a
            // 150-pixel kiosk gives 34-pixel cells, and a 180-pixel width gives 55-pixel columns.
            int cellHeight = this.kioskHeight - (7 << 1) >> 2;
            int cellWidth = (this.kioskWidth - (7 << 1)) / 3;
            this.boxX = (this.screenWidth >> 1) - (this.kioskWidth >> 1);
            this.boxY = listY + 6;
            // Two cells, the 3-pixel gap between them and the 7-pixel margin; with 34-pixel cells
            // that is 78, and drawButtons starts the item grid just below it.
            this.boxHeight = 3 + (cellHeight << 1) + 7;
            g.drawImage(image, this.boxX, this.boxY, Graphics.LEFT | Graphics.TOP);
            //<editor-fold defaultstate="collapsed" desc="button drawing">
            g.setColor(-7895161);
            // The two grey cells on the left hold the BALANCE and SELECT labels that drawBalance
            // draws every frame.
            g.fillRect(this.boxX + 7, this.boxY + 7, cellWidth, cellHeight);
            g.fillRect(this.boxX + 7, (this.boxY + 7) + cellHeight + 3, cellWidth, cellHeight);
            this.centerX = this.boxX + 7 + (cellWidth >> 1);
            this.centerY = this.boxY + 7 + (cellHeight >> 1);
            this.bottomY = this.centerY + cellHeight + 3;
            // The white info panel runs from the right of the grey cells to the inner right margin
            // of the kiosk, covering both cell rows.
            int left = (this.boxX + 7) + 3 + cellWidth;
            top = this.boxY + 7;
            int right = (this.boxX + this.kioskWidth) - 7;
            int lineHeight = BitmapFont.lineHeight(this.fontBody);
            g.setColor(0xffffff);
            g.fillRect(left, top, right - left, 3 + (cellHeight << 1));
            top += 3;
            left += 3;
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="text rendering">
            this.textBuffer.setLength(0);
            // The race date comes from its day slot through CalendarMath, as month name followed
            // by day of month.
            this.textBuffer.append(CalendarMath.getMonthName(CalendarMath.findMonthIndex(this.race.daySlot))).append(' ').append(CalendarMath.toDayOfMonth(this.race.daySlot));
            BitmapFont.drawString(g, this.fontBody, this.textBuffer.toString(), left, top, Graphics.TOP | Graphics.LEFT);
            top += 3 + lineHeight;
            g.setColor(0);
            g.drawLine(left, top, right - 3, top);
            top += 3;
            this.textBuffer.setLength(0);
            this.textBuffer.append("RACE ").append(this.race.raceNumber);
            BitmapFont.drawString(g, this.fontBody, this.textBuffer.toString(), left, top, Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawString(g, this.fontBody, RaceFormat.getTrackCode(this.race.track), right - 3, top, Graphics.RIGHT | Graphics.TOP);
            top += 3 + lineHeight;
            g.drawLine(left, top, right - 3, top);
            //this.columnX and rowY used for wager detail rendering...
            this.columnX = left;
            // drawBalance writes the current bet and its cost on this line and the ticket totals
            // one line and 6 pixels below it.
            this.rowY = top + 3;
            top += 6 + lineHeight;
            g.drawLine(left, top, right - 3, top);
            //</editor-fold>
            top += 6 + lineHeight;
            // Height left between the last ruled line and the lower part of the panel; when it
            // exceeds 12 it is clamped, and the dots are moved so they end at the bottom edge of
            // the lower grey cell.
            int dotHeight = this.centerY + ((cellHeight << 1) + 7 - top);
            if (dotHeight > 12) {
                dotHeight = 12;
                top = (this.bottomY + (cellHeight >> 1)) - dotHeight;
            }
            drawDotPattern(g, left, top, (right - 3) - left, dotHeight);
        }
        // Cleared only after a full rebuild, so a paint that threw partway tries again on the next
        // paint.
        this.layoutDirty = false;
    }

    /** displays a stylized dot matrix pattern */
    private void drawDotPattern(Graphics g, int startX, int baseY, int width, int height) {
        int x, dotX, dotY, xSpacing, ySpacing;
        // Six dots per row separated by five 3-pixel gaps, so each dot is (width - 15) / 6 wide; a
        // width of 75 gives 10-pixel dots spaced every 13 pixels, ending exactly at 75.
        xSpacing = (width - 15) / 6;
        ySpacing = (height - 3) / 3;
        x = startX;
        dotX = x;

        // Dot height is clamped to between 1 and 3 pixels, and rows are one pixel apart.
        if (ySpacing < 1) {
            ySpacing = 1;
        } else if (ySpacing > 3) {
            ySpacing = 3;
        }
        // Starts one row above baseY because the first iteration steps down one row before
        // drawing.
        dotY = baseY - (ySpacing + 1);
        g.setColor(0x0);
        for (int i = 0; i < 18; ++i) {
            if (i % 6 == 0) {
                dotY += ySpacing + 1;
                dotX = startX;
            } else {
                dotX += xSpacing + 3;
            }
            // Bit i of the seed decides whether dot i, in three rows of six, is filled, so only
            // the low 18 bits matter.
            if ((this.seed >>> i & 1) == 1) {
                g.fillRect(dotX, dotY, xSpacing, ySpacing);
            }
        }
    }

    /**
     * Flashes the balance when a stake or pick is refused for lack of funds; the guard keeps a
     * second refusal inside the 500 ms window from starting another timer.
     */
    private void scheduleRedraw() {
        if (!this.clearPending) {
            this.clearPending = true;
            repaint();
            (new Timer()).schedule(new FlagResetTask(this), 500L);
        }
    }

    /** monitors keyboard usage and related changes */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // On the summary, LEFT and RIGHT step through the three buttons by index (0 TOTE BOARD, 1
        // WAGER AGAIN, 2 TO THE RACE), UP scrolls toward the top, and DOWN scrolls until drawTote
        // reports the end is visible.
        if (this.state == STATE_SUMMARY) {
            if (action == Canvas.LEFT) {
                if (this.selectedButton > 0) {
                    selectedButton--;
                }
            } else if (action == Canvas.RIGHT) {
                if (this.selectedButton < this.buttonCount - 1) {
                    selectedButton++;
                }
            } else if (action == Canvas.UP) {
                scrollY += BitmapFont.lineHeight(this.fontBody) + 3;
                // Scrolling up stops at offset 0, where the first entry sits at the top of the
                // list.
                if (scrollY > 0) {
                    scrollY = 0;
                }
            } else if (action == Canvas.DOWN) {
                if (!this.overflow) {
                    scrollY -= BitmapFont.lineHeight(this.fontBody) + 3;
                }
            } else if (action == Canvas.FIRE) {
                pressed = true;
            }

        } else if (action == Canvas.LEFT) {
            // Leaving the buttons resets the cursor to row 0, column -1, so moving right lands on
            // the first item; moveCursor returns true there, so onButtons becomes false.
            if (onButtons) {
                row = 0;
                col = -1;
                onButtons = !moveCursor(Canvas.RIGHT, false);
            } else {
                moveCursor(Canvas.LEFT, false);
            }
        } else if (action == Canvas.RIGHT) {
            if (!onButtons) {
                // Rows can be shorter than four, so passing the last item of the current row moves
                // focus to the first side button instead of relying on moveCursor's column-4
                // check.
                if (col < items[row].length - 1) {
                    moveCursor(Canvas.RIGHT, false);
                } else {
                    onButtons = true;
                    selectedButton = 0;
                }
            }
        } else if (action == Canvas.UP) {
            if (onButtons) {
                int i = selectedButton - 1;
                // Searches upward for an enabled button; the loop stops at index 1, and the check
                // below decides whether index 0 can be taken. With button 1 disabled, UP from 2
                // lands on 0.
                while (i > 0 && !this.buttonEnabled[i]) {
                    --i;
                }
                if (i > -1 && this.buttonEnabled[i]) {
                    selectedButton = i;
                }
            } else if (row > 0) {
                moveCursor(Canvas.UP, false);
            }
        } else if (action == Canvas.DOWN) {
            if (onButtons) {
                // Searches downward for the next enabled button; if none is found, the selection
                // stays where it is.
                int i = selectedButton + 1;
                while (i < this.buttonCount && !this.buttonEnabled[i]) {
                    ++i;
                }
                if (i < this.buttonCount && this.buttonEnabled[i]) {
                    selectedButton = i;
                }
            } else if (row < items.length - 1) {
                moveCursor(Canvas.DOWN, false);
            }
        } else if (action == Canvas.FIRE) {
            if (onButtons) {
                pressed = true;
            } else if (enabled[row][col]) {
                pressed = true;
            }
        }
        repaint();
    }

    /** handles input as user releases buttons and related elements */
    public final void keyReleased(int keyCode) {
        // All actions happen on release of FIRE, after keyPressed has shown the pressed highlight.
        if (getGameAction(keyCode) == Canvas.FIRE) {
            pressed = false;
            if (this.state == STATE_SUMMARY) {
                if (this.selectedButton == 1) {
                    setState(STATE_AMOUNT);
                } else if (this.selectedButton == 0) {
                    // The id passed to navigate selects the next screen in MainBC; the state is
                    // reset so a later visit starts at the amount screen.
                    this.midlet.navigate(11, null);
                    setState(STATE_AMOUNT);
                } else if (this.selectedButton == 2) {
                    this.midlet.navigate(13, new Object[]{this.race});
                    setState(STATE_AMOUNT);
                }
            } else if (onButtons || enabled[row][col]) {
                // Exit is matched by label because its index varies: 2 on the amount and runner
                // screens, 1 on the pool and wager screens.
                if (onButtons && this.buttonLabels[selectedButton].equals("Exit")) {
                    this.midlet.navigate(11, null);
                    setState(STATE_AMOUNT);
                    return;
                }
                // With no runners picked, CLEAR steps back one screen through the history. On the
                // amount screen it falls through to the amount branch, which starts over, and with
                // picks made on the runner screen it reaches enterRunnerCount, which clears the
                // picks.
                if (onButtons && this.state > STATE_AMOUNT && this.buttonLabels[selectedButton].equals("CLEAR") && this.pickCount == 0) {
                    setState(-1);
                    //<editor-fold defaultstate="collapsed" desc="STATE_AMOUNT">
                } else if (this.state == STATE_AMOUNT) {
                    if (onButtons) {
                        if (selectedButton == 0) {
                            setState(STATE_AMOUNT);
                        } else if (selectedButton == 1 && totalCost > 0) {
                            // The accumulated total becomes the per-combination stake; NEXT was
                            // enabled only once a first stake fitted the owner's funds.
                            this.baseAmount = this.totalCost;
                            setState(STATE_POOL);
                        }
                    } else {
                        int stake = Integer.parseInt(BET_AMOUNTS[row][col]);
                        // A stake is added only if the funds cover the new running total;
                        // otherwise the balance flashes and the total is unchanged.
                        if (this.owner.funds >= this.totalCost + stake) {
                            this.totalCost += stake;
                            this.buttonEnabled[1] = true;
                        } else {
                            scheduleRedraw();
                        }
                    }
                    //</editor-fold>
                    //<editor-fold defaultstate="collapsed" desc="STATE_POOL">
                } else if (this.state == STATE_POOL) {
                    // Flat index: the column plus the lengths of all rows above it, so TRI at row
                    // 1, column 1 gives 1 + 3 = 4.
                    this.betCode = col;
                    for (int r = 0; r < row; ++r) {
                        this.betCode += items[r].length;
                    }
                    // WIN, PLC and SHW (codes 0 to 2) skip the wager-type screen.
                    setState(this.betCode > 2 ? STATE_WAGER : STATE_RUNNERS);
                    //</editor-fold>
                    //<editor-fold defaultstate="collapsed" desc="STATE_WAGER">
                } else if (this.state == STATE_WAGER) {
                    if (row == 0) {
                        this.wagerType = 0;
                    } else if (row == 1) {
                        this.wagerType = 16;
                    } else if (row == 2) {
                        this.wagerType = 8;
                        // Box sets the total straight away; the wheel leg arrays are untouched
                        // because updateTotal copies picks only for wagerType 16.
                        updateTotal();
                    }
                    setState(STATE_RUNNERS);
                    //</editor-fold>
                    //<editor-fold defaultstate="collapsed" desc="STATE_RUNNERS">
                } else if (this.state == STATE_RUNNERS) {
                    if (onButtons) {
                        if (selectedButton == 0) {
                            // CLEAR with picks made rebuilds the runner screen in place without
                            // pushing history; for a wheel this also restarts at the first leg.
                            enterRunnerCount();
                        } else if (selectedButton == 1 && pickCount > 0) {
                            if (this.wagerType == 16) {
                                // Saves the finished leg's picks before moving on, so each leg
                                // keeps its own runner array.
                                this.legPicks[this.legIndex] = new int[this.pickCount];
                                System.arraycopy(picks, 0, this.legPicks[this.legIndex], 0, this.pickCount);
                                if (this.legsLeft > 1) {
                                    this.legsLeft--;
                                    this.legIndex++;
                                    pickCount = 0;
                                    // The next leg starts empty, so NEXT stays disabled until a
                                    // runner is picked in it.
                                    this.buttonEnabled[1] = false;
                                    selectedButton = 0;
                                    setItems(RUNNER_NUMBERS);
                                    // On the last leg the button changes from NEXT to CONFIRM, and
                                    // the next press takes the branch that charges the owner.
                                    if (this.legsLeft == 1) {
                                        this.buttonLabels[1] = "CONFIRM";
                                    }
                                } else {
                                    updateTotal();
                                    // The combined cost of all legs is checked again here because
                                    // the owner could not have been checked for the whole wheel
                                    // while the legs were being picked.
                                    if (this.totalCost <= this.owner.funds) {
                                        this.owner.funds -= this.totalCost;
                                        this.ticket.addMultiEntry(this.baseAmount, this.totalCost, this.betCode, this.legPicks);
                                        setState(STATE_SUMMARY);
                                    } else {
                                        scheduleRedraw();
                                    }
                                }
                            } else {
                                updateTotal();
                                if (this.totalCost <= this.owner.funds) {
                                    this.ticket.addEntry(this.baseAmount, this.totalCost, this.betCode, this.wagerType, pickCount, picks);
                                    this.owner.funds -= this.totalCost;
                                    setState(STATE_SUMMARY);
                                } else {
                                    scheduleRedraw();
                                }
                            }
                        }
                    } else {
                        // Tentatively appends the runner, then prices the bet; if the cost exceeds
                        // the funds, the pick is rolled back and the total recomputed, and the
                        // stale value left in picks lies beyond pickCount, so it is ignored.
                        picks[pickCount++] = Integer.parseInt(items[row][col]);
                        updateTotal();
                        if (this.totalCost > this.owner.funds) {
                            --pickCount;
                            updateTotal();
                            scheduleRedraw();
                            return;
                        }
                        // For non-wheel bets each pick uses up a slot: straight exotics start at
                        // 2, 3 or 4, while other bets start at 14, the full grid. A wheel counts
                        // legs instead, only on NEXT.
                        if (this.wagerType != 16) {
                            --this.legsLeft;
                        }
                        // Once the last slot is filled, the whole grid is disabled and focus jumps
                        // to CONFIRM. A wheel keeps legsLeft at 1 or more here, so it never takes
                        // this branch.
                        if (this.legsLeft < 1) {
                            onButtons = true;
                            this.buttonEnabled[1] = true;
                            selectedButton = 1;
                            for (int r = 0; r < 4; ++r) {
                                for (int c = 0; c < 4; ++c) {
                                    enabled[r][c] = false;
                                }
                            }
                        } else {
                            // Disables the chosen runner so it cannot be picked twice in this bet
                            // or leg. A straight exotic keeps CONFIRM disabled until every
                            // position is filled; other bets can be confirmed after the first
                            // pick.
                            enabled[row][col] = false;
                            if (this.betCode <= 2 || this.wagerType != 0) {
                                this.buttonEnabled[1] = true;
                                updateTotal();
                            }
                        }
                    }
                    //</editor-fold>
                }
            }
        }
        repaint();
    }

    /** controls cursor positioning */
    private boolean moveCursor(int direction, boolean ignoreBounds) {
        int newRow = this.row;
        int newCol = this.col;
        if (direction == Canvas.RIGHT) {
            // Past column 3: with ignoreBounds the cursor wraps to the start of the next row;
            // without it, focus moves to the buttons and column 4 fails the bounds check below, so
            // the grid cursor stays put.
            if (++newCol == 4) {
                if (ignoreBounds) {
                    newRow++;
                    newCol = 0;
                } else {
                    this.onButtons = true;
                    this.selectedButton = 0;
                }
            }
        } else if (direction == Canvas.LEFT) {
            // The cursor wraps to the end of the previous row only with ignoreBounds; otherwise
            // column -1 fails the bounds check and the move is refused.
            if (--newCol < 0 && ignoreBounds) {
                --newRow;
                newCol = 3;
            }
        } else if (direction == Canvas.UP) {
            if (--newRow > -1) {
                // Moving up into a longer row shifts the column right: from RUNNER row 3 (two
                // items) to row 2 (four), (4 - 2) / 2 = 1, so column 0 becomes 1. From POOLS row 1
                // to row 0, (3 - 2) / 2 = 0 keeps the column.
                newCol = items[newRow].length > items[row].length ? col + (items[newRow].length - items[row].length) / items[row].length : col;
            }
        } else if (direction == Canvas.DOWN && ++newRow < 4) {
            // Moving down into a shorter row divides the column by its length, then clamps: RUNNER
            // row 2 column 3 gives 3 / 2 = 1, label 14; POOLS row 1 column 1 into the single SUP
            // gives 1, clamped to 0.
            newCol = items[row].length > items[newRow].length ? col / items[newRow].length : col;
            if (newCol >= items[newRow].length) {
                newCol = items[newRow].length - 1;
            }
        }
        // Only the fixed 4x4 bounds are checked here; row length is handled by the callers, and a
        // disabled cell can still take focus, though FIRE ignores it.
        if (newRow > -1 && newCol > -1 && newRow < 4 && newCol < 4) {
            this.row = newRow;
            this.col = newCol;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prices the bet as baseAmount times the combination count from BetLayout. For a wheel the
     * current leg's picks are copied in first, so a leg still being picked is included in the
     * price.
     */
    private void updateTotal() {
        if (this.wagerType == 16) {
            this.legPicks[this.legIndex] = new int[this.pickCount];
            System.arraycopy(picks, 0, this.legPicks[this.legIndex], 0, this.pickCount);
        }
        this.totalCost = this.baseAmount * BetLayout.countCombinations(this.betCode, this.wagerType, this.pickCount, this.legPicks);
    }

    public final void setMidlet(MainBC midlet) {
        this.midlet = midlet;
    }

    public final void onStart() {
    }

    public final void onStop() {
    }

    public final void onDispose() {
    }

    /** switches state: 0 resets the history, -1 returns to the previous state, others push the current one */
    private void setState(int newState) {
        // 0 clears the history, so WAGER AGAIN, Exit and CLEAR on the amount screen all start a
        // fresh stack.
        if (newState == 0) {
            stackDepth = 0;
            this.state = newState;
        } else if (newState == -1) {
            // Pops without pushing, so repeated CLEAR presses unwind RUNNERS to WAGER to POOL; the
            // enter method then resets that screen's choices.
            this.state = moveStack[--stackDepth];
        } else {
            moveStack[stackDepth++] = this.state;
            this.state = newState;
        }
        // Each enter method sets state itself and rebuilds items and buttons for the screen being
        // entered.
        switch (this.state) {
            case STATE_AMOUNT:
                enterAmountState();
                break;
            case STATE_POOL:
                enterPoolSelect();
                break;
            case STATE_WAGER:
                enterWagerType();
                break;
            case STATE_RUNNERS:
                enterRunnerCount();
                break;
            case STATE_SUMMARY:
                enterSummary();
                break;
        }
        repaint();
    }

    private void enterAmountState() {
        this.state = STATE_AMOUNT;
        // Dirty because returning from the summary needs the kiosk drawn back into the background.
        this.layoutDirty = true;
        selectedButton = 0;
        this.onButtons = false;
        pressed = false;
        setItems(BET_AMOUNTS);
        pickCount = 0;
        this.totalCost = 0;
        this.baseAmount = 0;
        this.betCode = -1;
        this.wagerType = 0;
        // -1 marks unused pick slots.
        for (int i = 0; i < picks.length; ++i) {
            picks[i] = -1;
        }
        this.buttonCount = 3;
        this.buttonLabels[0] = "CLEAR";
        this.buttonLabels[1] = "NEXT";
        this.buttonLabels[2] = "Exit";
        this.buttonEnabled[0] = true;
        this.buttonEnabled[1] = false;
        this.buttonEnabled[2] = true;
    }

    private void enterPoolSelect() {
        this.state = STATE_POOL;
        // Reset so drawBalance shows no bet description until a pool is chosen.
        this.betCode = -1;
        selectedButton = 0;
        this.onButtons = false;
        pressed = false;
        setItems(POOLS);
        this.buttonCount = 2;
        this.buttonLabels[0] = "CLEAR";
        this.buttonLabels[1] = "Exit";
        this.buttonEnabled[0] = true;
        this.buttonEnabled[1] = true;
    }

    private void enterWagerType() {
        this.state = STATE_WAGER;
        this.wagerType = 0;
        // Shows a single combination's cost until a runner count sets the real total.
        this.totalCost = this.baseAmount;
        this.onButtons = false;
        pressed = false;
        selectedButton = 0;
        setItems(WAGER_TYPES);
        this.buttonCount = 2;
        this.buttonLabels[0] = "CLEAR";
        this.buttonLabels[1] = "Exit";
        this.buttonEnabled[0] = true;
        this.buttonEnabled[1] = true;
    }

    private void enterRunnerCount() {
        this.state = STATE_RUNNERS;
        this.onButtons = false;
        pressed = false;
        selectedButton = 0;
        this.pickCount = 0;
        setItems(RUNNER_NUMBERS);
        // Prices the empty bet so the shown cost drops back after a CLEAR.
        updateTotal();
        this.buttonCount = 3;
        this.pickCount = 0;
        this.buttonLabels[0] = "CLEAR";
        this.buttonLabels[1] = this.wagerType == 16 ? "NEXT" : "CONFIRM";
        this.buttonLabels[2] = "Exit";
        this.buttonEnabled[0] = true;
        this.buttonEnabled[1] = false;
        this.buttonEnabled[2] = true;
        // Straight exotics and wheels count legs: EX 2, TRI 3, SUP 4. Every other bet starts at
        // 14, so picks are limited only by the runners left enabled.
        if (this.betCode > 2 && this.wagerType == 0 || this.wagerType == 16) {
            if (this.betCode == 3) {
                this.legsLeft = 2;
            } else if (this.betCode == 4) {
                this.legsLeft = 3;
            } else if (this.betCode == 5) {
                this.legsLeft = 4;
            }
        } else {
            this.legsLeft = 14;
        }
        if (this.wagerType == 16) {
            this.legIndex = 0;
            // A fresh leg array per wheel, sized to its leg count, so legs from an earlier wheel
            // cannot be reused.
            this.legPicks = new int[this.legsLeft][];
        }
    }

    private void enterSummary() {
        this.state = STATE_SUMMARY;
        // Dirty so the background is rebuilt without the kiosk, which the summary panel replaces.
        this.layoutDirty = true;
        col = row = 0;
        scrollY = 0;
        pressed = false;
        this.onButtons = true;
        this.buttonCount = 3;
        // Focus starts on WAGER AGAIN, the centre button.
        selectedButton = 1;
    }

    private void setItems(String[][] newItems) {
        this.items = newItems;
        // A cell is enabled only where the current ragged array has an item, which is what lets
        // the fixed 4x4 table serve every screen.
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                this.enabled[r][c] = r < items.length && c < items[r].length;
            }
        }
        // Reads the state the enter method just set, which is why each enter method assigns state
        // before calling here; a base stake below 2 disables the whole WIN, PLC, SHW row.
        if (this.state == STATE_POOL && this.baseAmount < 2) {
            for (int i = 0; i < items[0].length; ++i) {
                this.enabled[0][i] = false;
            }
        } else if (this.state == STATE_RUNNERS) {
            // Runners beyond the race's field are disabled; with 10 runners, indexes 10 to 13
            // (labels 11 to 14) go off.
            for (int i = this.race.runnerCount; i < 14; ++i) {
                this.enabled[i / 4][i % 4] = false;
            }
        } else if (this.state == STATE_WAGER) {
            this.wagerType = 0;
            updateTotal();
        }
        row = 0;
        col = -1;
        // Starting from column -1 with wrapping, the cursor always lands on row 0, column 0.
        moveCursor(Canvas.RIGHT, true);
    }

    public final void paint(Graphics g) {
        if (this.layoutDirty) {
            try {
                buildLayout();
            } catch (IOException e) {
            }
        }
        // The back buffer holds the static art; everything that changes with input is drawn over
        // it each frame.
        g.drawImage(this.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (this.state < STATE_SUMMARY) {
            drawBalance(g);
            drawButtons(g);
        } else {
            drawTote(g);
        }
    }

    private void drawBalance(Graphics g) {
        int right, bottom;
        // Inner right edge of the white info panel, less 3 pixels of padding.
        right = (this.boxX + this.kioskWidth - 7) - 3;
        bottom = this.rowY + BitmapFont.lineHeight(this.fontBody) + 6;
        //<editor-fold defaultstate="collapsed" desc="text rendering">
        BitmapFont.drawString(g, this.clearPending ? this.fontBody : this.fontButton, "BALANCE", this.centerX, this.centerY - 1, Graphics.BOTTOM | Graphics.HCENTER);
        GameOptions.formatNumber(this.textBuffer, this.owner.funds, true);
        BitmapFont.drawString(g, this.clearPending ? this.fontBody : this.fontButton, this.textBuffer.toString(), this.centerX, this.centerY + 1, Graphics.TOP | Graphics.HCENTER);
        BitmapFont.drawString(g, this.fontButton, "SELECT", this.centerX, this.bottomY - 1, Graphics.BOTTOM | Graphics.HCENTER);
        String label;
        switch (this.state) {
            case 0:
                label = "AMOUNT";
                break;
            case 3:
                label = "RUNNERS";
                // During a wheel the lower label names the leg being picked, by legIndex.
                if (this.wagerType == 16) {
                    switch (this.legIndex) {
                        case 0:
                            label = "WIN";
                            break;
                        case 1:
                            label = "PLACE";
                            break;
                        case 2:
                            label = "SHOW";
                            break;
                        case 3:
                            label = "4th";
                            break;
                    }
                }
                break;
            case 1:
            case 2:
            default:
                label = "POOL";
                break;
        }
        BitmapFont.drawString(g, this.fontButton, label, this.centerX, this.bottomY + 1, Graphics.TOP | Graphics.HCENTER);
        int width = right - columnX;
        GameOptions.formatNumber(this.textBuffer, this.totalCost, true);
        // The cost is drawn right-aligned, and the description is clipped to the space left of it;
        // a 100-pixel line with a 30-pixel cost leaves 70 pixels for the bet text.
        width = width - BitmapFont.stringWidth(this.fontBody, this.textBuffer.toString());
        BitmapFont.drawString(g, this.fontBody, this.textBuffer.toString(), right, this.rowY, Graphics.TOP | Graphics.RIGHT);
        if (this.betCode > -1) {
            g.setClip(this.columnX, this.rowY, width, BitmapFont.lineHeight(this.fontBody));
            BitmapFont.drawString(g, this.fontBody, BetLayout.formatBet(this.baseAmount, this.betCode, this.wagerType, this.pickCount, this.picks, true), this.columnX, this.rowY, Graphics.TOP | Graphics.LEFT);
            // Restores the full-screen clip so later drawing is not cut off.
            g.setClip(0, 0, this.screenWidth, this.height);
        }
        this.textBuffer.setLength(0);
        this.textBuffer.append(GameOptions.formatCount(this.ticket.getTotalStake(), true));
        BitmapFont.drawString(g, this.fontBody, this.textBuffer.toString(), right, bottom, Graphics.TOP | Graphics.RIGHT);
        this.textBuffer.setLength(0);
        // Count of bets on the ticket, singular only when it is exactly 1.
        this.textBuffer.append(this.ticket.sumPayouts()).append(' ').append(this.ticket.sumPayouts() == 1 ? "BET" : "BETS");
        BitmapFont.drawString(g, this.fontBody, this.textBuffer.toString(), this.columnX, bottom, Graphics.TOP | Graphics.LEFT);
        //</editor-fold>
    }

    /** draws the grid of selectable elements and the side buttons */
    private void drawButtons(Graphics g) {
        int columnWidth, width, height, baseX, startY;
        columnWidth = (this.kioskWidth - (7 << 1)) / 3;
        // Items share the left two of three columns, and every row uses the first row's item
        // width; 55-pixel columns with four items give 110 / 4 - 3 = 24 pixels.
        width = ((columnWidth << 1) / items[0].length) - 3;
        // Space below the info panel, split into four item rows; a 150-pixel kiosk with boxHeight
        // 78 gives (150 - 78 - 16) / 4 = 14.
        height = this.kioskHeight - this.boxHeight - 7 - 9;
        height >>= 2;
        // Starts one row above, because the loop steps down before drawing each row, so row 0
        // lands 3 pixels below the info panel.
        startY = this.boxY + this.boxHeight - height;
        GameOptions.setColors(-7895161, -4276546, -12566464);
        for (int r = 0; r < items.length; ++r) {
            startY += height + 3;
            // Subtraction binds before the shift, so shorter rows are centred: two 27-pixel slots
            // in 110 pixels start (110 - 54) / 2 = 28 pixels in.
            baseX = (this.boxX + 7) + ((columnWidth << 1) - ((width + 3) * items[r].length) >> 1);
            for (int c = 0; c < items[r].length; ++c) {
                boolean focus = !this.onButtons && r == this.row && c == this.col;
                GameOptions.drawButton(g, items[r][c], this.fontButton, baseX, startY, width, height, Graphics.TOP | Graphics.LEFT, this.enabled[r][c], focus, focus && this.pressed);
                baseX += width + 3;
            }
        }
        startY = (this.boxY + this.boxHeight + 3);
        // Side buttons are right-aligned to the kiosk's inner edge, one column wide, and split the
        // same vertical space into three.
        baseX = (this.boxX + this.kioskWidth) - 7;
        if ((width << 1) + 3 > (this.kioskWidth - 14) / 3) {
            int narrowWidth = (this.kioskWidth - 14) / 3;
        }
        height = this.kioskHeight - this.boxHeight - 7 - 9;
        height = height / 3;
        for (int i = 0; i < this.buttonCount; ++i) {
            GameOptions.drawButton(g, this.buttonLabels[i], this.fontButton, baseX, startY, columnWidth, height, Graphics.TOP | Graphics.RIGHT, this.buttonEnabled[i], this.onButtons && selectedButton == i, this.onButtons && selectedButton == i && pressed);
            startY += height + 3;
        }
    }

    /** renders betting summary */
    private void drawTote(Graphics g) {
        int buttonHeight, panelHeight, left, right, y;
        int originY, finalY;
        buttonHeight = BitmapFont.lineHeight(this.fontButton) + 4;
        // Leaves two button rows and 9 pixels of spacing below the summary panel.
        panelHeight = this.kioskHeight - (buttonHeight << 1) - 9;
        left = this.boxX + 3;
        right = (this.boxX + this.kioskWidth) - 3;
        y = this.boxY + 3;
        int lineHeight = BitmapFont.lineHeight(this.fontBody);
        int[] picks = new int[14];
        // List rows are whatever fits after reserving four text lines and fixed padding; if that
        // gives fewer than 5 rows, 6 pixels less padding is reserved so more rows fit.
        this.visibleRows = (panelHeight - (lineHeight << 2) - 18 - 2 - 12) / (lineHeight + 3);
        if (this.visibleRows < 5) {
            this.visibleRows = (panelHeight - (lineHeight << 2) - 18 - 2 - 6) / (lineHeight + 3);
        }
        g.setColor(0xffffff);
        g.fillRect(this.boxX, this.boxY, this.kioskWidth, panelHeight);
        g.setColor(0);
        this.textBuffer.setLength(0);
        this.textBuffer.append(CalendarMath.getMonthName(CalendarMath.findMonthIndex(this.race.daySlot))).append(' ').append(CalendarMath.toDayOfMonth(this.race.daySlot));
        BitmapFont.drawString(g, this.fontBody, this.textBuffer.toString(), left, y, Graphics.TOP | Graphics.LEFT);
        y += 3 + lineHeight;
        this.textBuffer.setLength(0);
        this.textBuffer.append("RACE ").append(this.race.raceNumber);
        BitmapFont.drawString(g, this.fontBody, this.textBuffer.toString(), left, y, Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(g, this.fontBody, RaceFormat.getTrackCode(this.race.track), right, y, Graphics.RIGHT | Graphics.TOP);
        y += 3 + lineHeight;
        g.drawLine(left, y, right, y);
        int entryCount = this.ticket.getEntryCount();
        originY = y;
        finalY = y + this.visibleRows * (lineHeight + 3);
        y += 3;
        // scrollY is zero or negative, so scrolling moves earlier lines above originY, where they
        // are skipped.
        int lineY = y + scrollY;
        int length = right - left;
        for (int entry = 0; entry < entryCount; ++entry) {
            // Each entry takes one line per leg, with its stake shown only on the first line.
            int legCount = this.ticket.getMultiplier(entry);
            for (int leg = 0; leg < legCount; ++leg) {
                // Only lines wholly inside the window are drawn, but lineY advances for every line
                // so the end position is known.
                if (lineY >= originY && lineY <= finalY - lineHeight) {
                    g.setClip(left, lineY, length, BitmapFont.lineHeight(this.fontBody));
                    BitmapFont.drawString(g, this.fontBody, this.ticket.describe(entry, leg), left, lineY, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, this.screenWidth, this.height);
                    if (leg == 0) {
                        GameOptions.formatNumber(this.textBuffer, this.ticket.getStake(entry), true);
                        BitmapFont.drawString(g, this.fontBody, this.textBuffer.toString(), right, lineY, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                lineY += lineHeight + 3;
            }
        }
        // True when the line after the last entry still falls within the window, meaning the list
        // end is visible; keyPressed uses it to stop DOWN.
        overflow = lineY <= finalY;
        // The footer rule sits below two header lines and the visible rows, so it stays fixed
        // however far the list scrolls.
        y = this.boxY + (this.visibleRows + 2) * (lineHeight + 3) + 6;
        g.drawLine(left, y, right, y);
        y += 3;
        this.textBuffer.setLength(0);
        this.textBuffer.append(this.ticket.sumPayouts()).append(' ').append(this.ticket.sumPayouts() == 1 ? "BET" : "BETS");
        BitmapFont.drawString(g, this.fontBody, this.textBuffer.toString(), left, y, Graphics.TOP | Graphics.LEFT);
        this.textBuffer.setLength(0);
        this.textBuffer.append(GameOptions.formatCount(this.ticket.getTotalStake(), true));
        BitmapFont.drawString(g, this.fontBody, this.textBuffer.toString(), right, y, Graphics.TOP | Graphics.RIGHT);
        int dotY = y + (lineHeight + 3);
        int dotHeight = this.boxY + panelHeight - 3 - dotY;
        // Same clamp as in buildLayout: at most 12 pixels of dots, anchored to the bottom of the
        // panel.
        if (dotHeight > 12) {
            dotHeight = 12;
            dotY = this.boxY + panelHeight - dotHeight;
        }
        drawDotPattern(g, left, dotY, right - left, dotHeight);
        GameOptions.setColors(-2909430, -408205, -6392558);
        // WAGER AGAIN is centred on the upper button row; TOTE BOARD and TO THE RACE share the
        // bottom row on either side of the centre with a one-pixel gap, and the focus indexes 1, 0
        // and 2 match what keyReleased does.
        GameOptions.drawButton(g, "WAGER AGAIN", this.fontButton, this.screenWidth >> 1, this.height - (3 << 1) - buttonHeight, (this.screenWidth >> 1) - 3, buttonHeight, Graphics.BOTTOM | Graphics.HCENTER, true,
                selectedButton == 1, selectedButton == 1 && this.pressed);
        GameOptions.drawButton(g, "TOTE BOARD", this.fontButton, (this.screenWidth >> 1) - 1, this.height - 3, (this.screenWidth >> 1) - 3, buttonHeight, Graphics.BOTTOM | Graphics.RIGHT, true, selectedButton == 0,
                selectedButton == 0 && this.pressed);
        GameOptions.drawButton(g, "TO THE RACE", this.fontButton, (this.screenWidth >> 1) + 1, this.height - 3, (this.screenWidth >> 1) - 3, buttonHeight, Graphics.BOTTOM | Graphics.LEFT, true, selectedButton == 2,
                selectedButton == 2 && this.pressed);
    }
}
