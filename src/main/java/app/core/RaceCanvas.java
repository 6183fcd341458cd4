/*
 * Draws and animates a horse race on a MIDP game canvas, replaying data that a RaceSimulator has
 * already prepared. handleEvent takes the simulator, sets running and starts this object's thread
 * and a RunnerThread. run waits until the canvas is shown, loads images and fonts, and shows a
 * "Call to the post" screen until running is cleared. It then plays the gate intro, opens the
 * gates and replays the simulator's position log frame by frame. showNotify and hideNotify load
 * and free assets and pause or resume the race thread through the visible, paused and pauseAck
 * flags. Positions are fixed-point integers shifted by 8 or 16 bits, turned into pixels through
 * trackScale, speedScale and pixelScale.
 */
package app.core;

import app.options.GameOptions;
import app.race.CalendarMath;
import app.race.RaceFormat;
import app.race.RaceSimulator;
import app.race.events.RaceEventSink;
import app.ui.GameCanvasScreen;
import java.io.IOException;
import com.ralvidor.bc.midlet.MainBC;
import core.Screen;
import text.BitmapFont;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance is the screen, the Runnable started from handleEvent, and the event sink. It draws
 * into the off-screen canvasGraphics and pushes the result with flushGraphics.
 */
public class RaceCanvas extends GameCanvasScreen implements Screen, Runnable, RaceEventSink {
    /**
     * Font ids returned by BitmapFont. A value of -1 means the font was released and must not be
     * removed again; loadFonts makes the primary, secondary and tertiary ids alias headerFontId.
     */
    private int fontPrimary;
    private int headerFontId;
    private int fontSecondary;
    private int fontTertiary;
    private int smallFontId;
    /**
     * Size of one horse animation cell. The horse sheet holds 4 columns by 2 rows, giving 8
     * frames.
     */
    private int frameWidth;
    private int frameHeight;
    private Image gateBackImage;
    private Image gateTopImage;
    private Image gateOpenImage;
    private Image gateClosedImage;
    private int gateTopY;
    private boolean gateOpened;
    private Image backdropImage;
    private Image trackTile;
    /**
     * tileOffset is the scroll position of the track tile in 1/256 pixel. It wraps back by
     * tileWidth once a whole tile has scrolled off the left edge.
     */
    private int tileWidth;
    private int tileOffset;
    /**
     * Height of the top band image; the track area begins at this y.
     */
    private int topBandHeight;
    private Image infoImage;
    /**
     * x of the info panel. It starts one pixel past the right edge and slides left while
     * nearFinish is set.
     */
    private int infoX;
    private int infoY;
    private int laneBaseY;
    /**
     * horseImageIndex picks one of these four slots per runner; buildImages fills all four with
     * the same bay image.
     */
    private Image[] horseSprites;
    private Image bigNumImage;
    private int bigNumWidth;
    private int bigNumHeight;
    private Image smallNumImage;
    private int smallNumWidth;
    private int smallNumHeight;
    private Image jockeyImage;
    private int jockeyWidth;
    private int jockeyHeight;
    private Image furlongImage;
    private Image finishImage;
    private Image track1Image;
    private Image track2Image;
    private Image track3Image;
    private int trackOffsetX;
    private int trackOffsetY;
    /**
     * Elapsed race time as "m:ss.cc", rebuilt each race frame and drawn over the info panel.
     */
    StringBuffer timeBuffer;
    StringBuffer textBuffer;
    private boolean needsTitleRedraw;
    private boolean needsInfoRedraw;
    private int canvasWidth;
    private int canvasHeight;
    private RaceSimulator raceData;
    private int runnerCount;
    /**
     * Per-runner state, indexed by runner number up to 14. horsePosX is screen x in 1/65536 pixel.
     * horseDistance is track distance in 1/256 units. horseSpeed is the lane value in 1/256 units,
     * and horseSpeedY is that value turned into a y offset in 1/65536 pixel.
     */
    private int[] horsePosX;
    private int[] horseSpeedY;
    /**
     * Extra x carried over from the gate intro, in 1/65536 pixel. It shrinks by 16384 (a quarter
     * pixel) per frame until it is no longer positive.
     */
    private int[] horseOffset;
    private int[] horseScreenX;
    private int[] horseScreenY;
    /**
     * Animation phase times 256, in the range 0..2047, so phase >> 8 selects one of 8 frames.
     */
    private int[] horseAnimFrame;
    private int[] horseDistance;
    private int[] horseSpeed;
    private int[] horseImageIndex;
    /**
     * Race clock in milliseconds, compared against the time stamps in the simulator's position
     * log.
     */
    private long raceTime;
    /**
     * Track positions in whole units (horseDistance >> 8). cameraPos is the track unit shown at
     * the left screen edge and always trails lastLeaderPos by 8192.
     */
    private int leaderPos;
    private int lastLeaderPos;
    private int cameraPos;
    private int raceLength;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Runner indices sorted by distance, leader first, filled by sortRanking.
     */
    private int[] rankOrder;
    private boolean finishing;
    /**
     * finishing keeps the info panel drawn. nearFinish makes it slide with the track, and
     * leaderLap counts the 168960-unit sections the leader has passed.
     */
    private boolean nearFinish;
    private int leaderLap;
    /**
     * x of the gate, or later of the furlong marker, in 1/256 pixel.
     */
    private int finishX;
    /**
     * pixelScale = (canvasWidth << 8) / 165, used by layoutLabels. trackScale = canvasWidth >> 5,
     * so a 176-pixel canvas gives 5 and a track unit lands at (unit - cameraPos) * 5 / 256 pixels.
     */
    private int pixelScale;
    private int trackScale;
    /**
     * Maps the lane range 0..11200 onto the track height, in 1/65536 pixel. For example, height
     * 208, band 60 and frame height 40 give 65536 * 128 / 11200 = 748, and lane 11200 then lands
     * 127 pixels below the band.
     */
    private int speedScale;
    private MainBC listener;
    private boolean visible;
    /**
     * Pause handshake shared with the UI thread. onStop sets paused and spins until the race
     * thread sets pauseAck while parked.
     */
    private volatile boolean paused;
    private volatile boolean pauseAck;
    private boolean showingResult;
    private String resultTitle;
    private String resultText;
    private int resultX;
    private boolean stopped;
    /**
     * Back buffer from getGraphics, captured once in the constructor. Every drawing loop paints
     * into it before flushing.
     */
    private Graphics canvasGraphics;
    /**
     * True while the loading screen is shown. setRunning clears it from outside this class.
     */
    private boolean running;
    /**
     * Set once showLoading has painted at least one frame; read through isOverlayDrawn.
     */
    private boolean overlayDrawn;

    /**
     * Every per-runner array is sized for 14, the most runners the 7x2 number and jockey sheets
     * can show. pauseAck starts true so that an onStop before the race loop does not wait.
     */
    public RaceCanvas() {
        this.horseSprites = new Image[4];
        this.timeBuffer = new StringBuffer();
        this.textBuffer = new StringBuffer(50);
        this.needsTitleRedraw = true;
        this.needsInfoRedraw = true;
        this.horsePosX = new int[14];
        this.horseSpeedY = new int[14];
        this.horseOffset = new int[14];
        this.horseScreenX = new int[14];
        this.horseScreenY = new int[14];
        this.horseAnimFrame = new int[14];
        this.horseDistance = new int[14];
        this.horseSpeed = new int[14];
        this.horseImageIndex = new int[14];
        this.rankOrder = new int[14];
        this.finishing = false;
        this.nearFinish = false;
        this.leaderLap = 0;
        this.visible = false;
        this.paused = false;
        this.pauseAck = true;
        this.stopped = false;
        this.running = false;
        this.overlayDrawn = false;
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();
        this.canvasGraphics = this.getGraphics();
    }

    @Override
    public final void handleEvent(int type, Object[] data) {
        this.raceData = (RaceSimulator)data[0];
        this.running = true;
        new Thread(this).start();
        new RunnerThread(this).start();
    }

    public final void setMidlet(MainBC midlet) {
        this.listener = midlet;
    }

    public final void onStop() {
        // Only the call that changes paused from false waits. Repeated calls while already paused
        // return at once.
        if (!this.paused) {
            this.paused = true;
            // This blocks the caller until the race thread confirms it has paused. Outside the
            // race loop pauseAck stays set, so this returns at once.
            while (!this.pauseAck) {
                try {
                    Thread.sleep(10L);
                    continue;
                }
                catch (InterruptedException interruptedException) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * paused is cleared before notifyAll so that the race thread, waking inside its wait loop,
     * sees the new value and leaves the loop.
     */
    public final void onStart() {
        this.paused = false;
        synchronized (this) {
            this.notifyAll();
        }
    }

    public final void onDispose() {
    }

    @Override
    protected final void showNotify() {
        try {
            this.headerFontId = BitmapFont.addImage(Image.createImage("/font/f_wqo"));
            BitmapFont.setSpacing(this.headerFontId, -2, 0);
        }
        catch (Exception e) {}
        if (this.running) {
            this.prepareHeader();
        } else {
            this.loadAssets();
        }
        this.visible = true;
        this.needsTitleRedraw = true;
        if (this.paused) {
            this.onStart();
        }
    }

    @Override
    protected final void hideNotify() {
        this.visible = false;
        this.onStop();
        if (this.headerFontId != -1) {
            BitmapFont.removeFont(this.headerFontId);
        }
        this.releaseResources();
    }

    private void prepareHeader() {
    }

    private void loadAssets() {
        // The collection and short sleep free memory before the large images are built.
        // backdropImage marks whether assets are present, so a second call does nothing. Any
        // failure is swallowed and can leave assets half loaded.
        try {
            try {
                System.gc();
                Thread.sleep(50L);
            }
            catch (InterruptedException e) {}
            if (this.backdropImage == null) {
                this.buildImages();
                this.loadFonts();
                this.initBuffers();
            }
        }
        catch (Exception e) {}
    }

    /**
     * Builds the backdrop buffer as the top band with the overview image below it and sets the
     * layout values the draw methods rely on. Jockey and number sheets are 7 columns by 2 rows,
     * one cell per runner index 0..13. raceData may still be null here if the canvas is shown
     * before handleEvent, in which case the dirt tile is used.
     */
    private void buildImages() throws IOException {
        Image image = Image.createImage("/topBck.png");
        this.backdropImage = GameOptions.getBuffer(image.getWidth(), image.getHeight());
        Graphics buffer = this.backdropImage.getGraphics();
        buffer.setColor(0);
        buffer.fillRect(0, 0, this.getWidth(), this.getHeight());
        buffer.drawImage(image, 0, 0, 20);
        this.topBandHeight = image.getHeight();
        image = Image.createImage("/ovBck.png");
        buffer.drawImage(image, 0, this.topBandHeight, 4 | 16);
        // infoY is the band height minus the overview height, so it is negative when the overview
        // image is the taller one.
        this.infoY = this.topBandHeight - image.getHeight();
        this.infoImage = Image.createImage(image.getWidth(), image.getHeight());
        this.laneBaseY = this.infoImage.getHeight() - (this.topBandHeight >> 2);
        this.laneBaseY += 6;
        this.trackTile = this.raceData == null || this.raceData.trackType == 1 ? Image.createImage("/dirt.png") : Image.createImage("/turf.png");
        this.tileWidth = this.trackTile.getWidth();
        Image[] sprites = this.horseSprites;
        int baySlot = 1;
        Image bayImage = Image.createImage("/horseBay.png");
        sprites[baySlot] = bayImage;
        Image[] sameSprites = this.horseSprites;
        int lastSlot = 3;
        Image sharedImage = bayImage;
        sameSprites[lastSlot] = sharedImage;
        this.horseSprites[2] = sharedImage;
        this.horseSprites[0] = sharedImage;
        this.frameWidth = this.horseSprites[0].getWidth() / 4;
        this.frameHeight = this.horseSprites[0].getHeight() / 2;
        this.jockeyImage = Image.createImage("/jockeys.png");
        this.jockeyWidth = this.jockeyImage.getWidth() / 7;
        this.jockeyHeight = this.jockeyImage.getHeight() / 2;
        this.smallNumImage = Image.createImage("/horseNumSmall.png");
        this.smallNumWidth = this.smallNumImage.getWidth() / 7;
        this.smallNumHeight = this.smallNumImage.getHeight() / 2;
        this.bigNumImage = Image.createImage("/horseNumBig.png");
        this.bigNumWidth = this.bigNumImage.getWidth() / 7;
        this.bigNumHeight = this.bigNumImage.getHeight() / 2;
        this.furlongImage = Image.createImage("/furlongMark.png");
        this.finishImage = Image.createImage("/finishMark.png");
        this.gateBackImage = Image.createImage("/gateBack.png");
        // A different gate top is used when the current calendar slot equals CalendarMath.maxSlot.
        this.gateTopImage = CalendarMath.getCurrentSlot() == CalendarMath.maxSlot ? Image.createImage("/gateTopBC.png") : Image.createImage("/gateTop.png");
        this.gateOpenImage = Image.createImage("/gateOpen.png");
        this.gateClosedImage = Image.createImage("/gateClosed.png");
        this.track1Image = Image.createImage("/track1.png");
        this.track2Image = Image.createImage("/track2.png");
        this.track3Image = Image.createImage("/track3.png");
        this.trackOffsetX = this.track3Image.getWidth();
        this.trackOffsetY = this.track3Image.getHeight() + 1;
        ++this.trackOffsetY;
        this.trackOffsetX += 2;
        // speedScale depends on topBandHeight and frameHeight, so these two lines must stay after
        // the images above are measured.
        this.trackScale = this.canvasWidth >> 5;
        this.speedScale = 65536 * (this.canvasHeight - this.topBandHeight - (this.frameHeight >> 1)) / 11200;
    }

    private void loadFonts() throws IOException {
        this.smallFontId = BitmapFont.addImage(Image.createImage("/font/f_yih"));
        BitmapFont.setSpacing(this.smallFontId, -5, 0);
        this.fontPrimary = this.fontSecondary = this.fontTertiary = this.headerFontId;
    }

    private void initBuffers() {
    }

    private void releaseResources() {
        // Assets are freed only when the loading screen is not active. Setting the ids to -1 stops
        // a later release from removing them again, and nulling backdropImage makes the next
        // loadAssets rebuild everything.
        try {
            if (!this.running) {
                if (this.fontTertiary != -1) {
                    BitmapFont.removeFont(this.fontTertiary);
                }
                if (this.smallFontId != -1) {
                    BitmapFont.removeFont(this.smallFontId);
                }
                this.fontPrimary = -1;
                this.fontSecondary = -1;
                this.fontTertiary = -1;
                this.headerFontId = -1;
                this.smallFontId = -1;
                this.backdropImage = null;
                this.trackTile = null;
                this.horseSprites[0] = null;
                this.horseSprites[1] = null;
                this.horseSprites[2] = null;
                this.horseSprites[3] = null;
                this.jockeyImage = null;
                this.bigNumImage = null;
                this.smallNumImage = null;
                this.furlongImage = null;
                this.finishImage = null;
                this.gateBackImage = null;
                this.gateTopImage = null;
                this.gateOpenImage = null;
                this.gateClosedImage = null;
            }
        }
        catch (Exception e) {}
        System.gc();
    }

    public final void run() {
        // Polls every 50 ms until showNotify has made the canvas visible, since assets and drawing
        // need a shown canvas.
        while (!this.visible) {
            try {
                Thread.sleep(50L);
                continue;
            }
            catch (InterruptedException interruptedException) {
                // empty catch block
            }
        }
        this.loadAssets();
        // Blocks until running is cleared elsewhere through setRunning. Only after that does the
        // race setup below run.
        this.showLoading();
        this.runnerCount = this.raceData.runnerCount;
        this.tileOffset = 0;
        this.infoX = this.canvasWidth + 1;
        // The gate is placed just right of the gate-top image width, in 1/256 pixel.
        this.finishX = this.gateTopImage.getWidth() << 8;
        this.gateTopY = this.canvasHeight - this.gateTopImage.getHeight() + 5;
        this.finishing = false;
        this.leaderLap = 0;
        // Scale for the mini-map labels. For example, width 176 gives 45056 / 165 = 273.
        this.pixelScale = (this.canvasWidth << 8) / 165;
        int horseIdx = this.runnerCount;
        while (--horseIdx > -1) {
            this.horseImageIndex[horseIdx] = this.raceData.runners[horseIdx].getStat(2);
        }
        this.runIntro();
        this.showGateOpen();
        this.animateRace(this.raceData);
        // The result is skipped and navigation does not happen when the canvas was hidden before
        // the race ended.
        if (this.visible) {
            // assignedGate is -1 when the player has no horse in this race, so the result banner is
            // skipped.
            if (this.raceData.assignedGate > -1) {
                this.showFinishResult();
            }
            this.releaseResources();
            if (this.listener != null) {
                this.listener.navigate(-1, null);
            }
        }
    }

    /**
     * Replays the race until every horse has left the right edge. Each frame runs at most every 50
     * ms and advances the race clock by twice the elapsed wall time. It moves each runner by its
     * logged rates, scrolls the camera with the leader, applies newly due log entries and
     * repaints.
     */
    private void animateRace(RaceSimulator raceSimulator) {
        int timeDelta = 50;
        int logEnd = raceSimulator.logEnd;
        // Track length in units plus 2048 so that the camera can pass the last section. For
        // example, distance 8 gives 8 * 84480 + 2048 = 677888.
        this.raceLength = this.raceData.distance * 84480 + 2048;
        int unusedCount = 0;
        int unusedIndex = 0;
        int[] positionLog = RaceSimulator.positionLog;
        int[] accelX = new int[this.runnerCount];
        int[] accelY = new int[this.runnerCount];
        int logIndex = 0;
        int unusedOffset = 0;
        int unusedStart = 0;
        long frameDelta = 0L;
        this.nearFinish = false;
        boolean stillRunning = true;
        int unusedEnd = 0;
        int unusedStep = 0;
        long lastFrameTime = System.currentTimeMillis();
        // Cleared for the whole loop so that onStop waits until the pause block below parks this
        // thread.
        this.pauseAck = false;
        while (stillRunning) {
            if (this.paused) {
                synchronized (this) {
                    // The runner waits here while paused or hidden. Setting pauseAck releases
                    // onStop, which spins until this thread has actually parked. The wait times
                    // out so that stopped gets rechecked.
                    while (this.paused || !this.visible) {
                        if (this.stopped) {
                            return;
                        }
                        try {
                            this.pauseAck = true;
                            this.wait(1000L);
                        }
                        catch (InterruptedException interruptedException) {
                            // empty catch block
                        }
                        long pausedDuration = System.currentTimeMillis() - this.raceTime;
                        // Resets the frame clock to half the last frame's delta before now, so the
                        // frame after resuming advances by about one frame instead of the whole
                        // paused time.
                        lastFrameTime = System.currentTimeMillis() - frameDelta / 2;
                    }
                }
                this.pauseAck = false;
            }
            long now = System.currentTimeMillis();
            if (now - lastFrameTime < 50L) {
                try {
                    Thread.sleep(50L - (now - lastFrameTime));
                }
                catch (InterruptedException interruptedException) {
                    // empty catch block
                }
                continue;
            }
            // Race time runs at double speed. A 60 ms gap, for example, adds 120 ms to raceTime.
            frameDelta = (now - lastFrameTime) * 2;
            this.raceTime += frameDelta;
            this.clipY = this.infoY;
            this.leaderPos = 0;
            int runner = this.runnerCount;
            while (--runner > -1) {
                // accelX and accelY are per-millisecond rates in 1/256 units, so multiplying by
                // frameDelta gives the move for this frame. The lane value never goes below 0.
                this.horseDistance[runner] = (int)(this.horseDistance[runner] + accelX[runner] * frameDelta);
                this.horseSpeed[runner] = (int)(this.horseSpeed[runner] + accelY[runner] * frameDelta);
                if (this.horseSpeed[runner] < 0) {
                    this.horseSpeed[runner] = 0;
                }
                // Gait speed follows forward speed, plus 2 per runner index so horses do not step
                // in lockstep. For example, rate 256 over 100 ms gives 25 + 2r; any step above 512
                // is set to 384.
                int step = (int)(accelX[runner] * frameDelta / 1024L) + (runner << 1);
                if (step > 512) {
                    step = 384;
                }
                this.horseAnimFrame[runner] += step;
                if (this.horseAnimFrame[runner] >= 2048) {
                    this.horseAnimFrame[runner] = 0;
                }
                if (this.horseDistance[runner] >> 8 <= this.leaderPos) continue;
                this.leaderPos = this.horseDistance[runner] >> 8;
                int leaderIndex = runner;
            }
            // The camera only moves forward when the leader plus a 512-unit margin passes the
            // previous mark, and it stops once the race length is reached. advance is in 1/256
            // pixel, and the tile scrolls at half that rate for a parallax effect.
            if (this.leaderPos + 512 > this.lastLeaderPos && this.lastLeaderPos < this.raceLength) {
                int advance = (this.leaderPos + 512 - this.lastLeaderPos) * this.trackScale;
                this.tileOffset -= advance >> 1;
                if (this.tileOffset >> 8 <= -this.tileWidth) {
                    this.tileOffset += this.tileWidth << 8;
                }
                this.finishX -= advance;
                if (this.nearFinish) {
                    this.infoX -= advance >> 8;
                    // After the first section the sliding panel stops at x 0 and is redrawn. In
                    // the section before last it is hidden once it has moved a full screen width
                    // off the left edge.
                    if (this.leaderLap == 1 && this.infoX < 0) {
                        this.infoX = 0;
                        this.nearFinish = false;
                        this.needsInfoRedraw = true;
                    } else if (this.leaderLap + 1 == this.raceData.distance >> 1 && this.infoX + this.canvasWidth < 0) {
                        this.finishing = false;
                        this.nearFinish = false;
                    }
                }
                this.lastLeaderPos = this.leaderPos + 512;
                // Keeps the leader 7680 units right of the left edge: 7680 * trackScale / 256
                // pixels, which is 150 pixels when trackScale is 5.
                this.cameraPos = this.lastLeaderPos - 8192;
            }
            // A leaderLap is one furlong section of 21120*8 units. distance*84480 covers
            // distance/2 such sections, because 84480 = 21120*8/2. For example, distance 8 gives
            // 4 sections.
            if (this.lastLeaderPos > (this.leaderLap + 1) * 21120 * 8) {
                ++this.leaderLap;
                if (this.leaderLap == 1) {
                    this.nearFinish = true;
                    this.finishing = true;
                    this.needsInfoRedraw = true;
                    this.sortRanking();
                    this.layoutLabels();
                    this.needsInfoRedraw = true;
                } else if (this.leaderLap == (this.raceData.distance >> 1) - 1) {
                    this.nearFinish = true;
                }
                // Places the furlong marker on the section boundary just crossed, relative to the
                // camera, in 1/256 pixel.
                this.finishX = (this.leaderLap * 21120 * 8 - this.cameraPos) * this.trackScale;
            }
            // Re-ranks runners and moves the mini-map labels once per wall-clock second, not every
            // frame.
            if (now / 1000L > lastFrameTime / 1000L) {
                this.sortRanking();
                this.layoutLabels();
                this.needsInfoRedraw = true;
            }
            stillRunning = false;
            int horse = this.runnerCount;
            while (--horse > -1) {
                this.horsePosX[horse] = (this.horseDistance[horse] - (this.cameraPos << 8)) * this.trackScale;
                if (this.horseOffset[horse] > 0) {
                    this.horsePosX[horse] += this.horseOffset[horse];
                    this.horseOffset[horse] = this.horseOffset[horse] - 16384;
                }
                this.horseSpeedY[horse] = (this.horseSpeed[horse] * this.speedScale >> 8);
                // The race keeps running while any horse is left of canvasWidth plus two frame
                // widths, so it ends only after every runner has left the screen.
                if (this.horsePosX[horse] >> 16 >= this.canvasWidth + (this.frameWidth << 1)) continue;
                stillRunning = true;
            }
            // apply the speed changes logged up to the current race time
            while (logIndex < logEnd && !(this.raceTime < (long)positionLog[logIndex])) {
                int horseId;
                for (++logIndex; logIndex < logEnd && positionLog[logIndex] < 14; ++logIndex) {
                    horseId = positionLog[logIndex++];
                    accelX[horseId] = (positionLog[logIndex] & 65535) << 8;
                    accelX[horseId] = accelX[horseId] / 1000;
                    accelY[horseId] = positionLog[logIndex] >> 16 << 8;
                    accelY[horseId] = accelY[horseId] / 1000;
                }
            }
            this.timeBuffer.setLength(0);
            this.appendTime(this.timeBuffer, (int)this.raceTime);
            lastFrameTime = now;
            this.paint(this.canvasGraphics);
            // Only the area from infoY down is flushed, since the header band above changes only
            // when the info panel covers it.
            this.flushGraphics(0, this.clipY, this.canvasWidth, this.canvasHeight - this.clipY);
        }
        // pauseAck is set on the way out so that an onStop called after the race ends does not
        // spin forever.
        this.pauseAck = true;
    }

    /**
     * Finds the player's gate in the finish order, with rank 0 when it is absent. It shows the
     * place with an ordinal suffix, slides the text in from the left until it reaches the centre,
     * then holds it for two seconds.
     */
    private void showFinishResult() {
        int[] finishOrder = this.raceData.getFinishOrder();
        int rank = 0;
        int index = 0;
        while (index < finishOrder.length) {
            if (finishOrder[index] == this.raceData.assignedGate) {
                rank = index + 1;
                break;
            }
            ++index;
        }
        this.showingResult = true;
        this.resultTitle = "YOUR HORSE IS";
        this.textBuffer.setLength(0);
        this.textBuffer.append(rank);
        switch (rank) {
            case 1: {
                this.textBuffer.append("st");
                break;
            }
            case 2: {
                this.textBuffer.append("nd");
                break;
            }
            case 3: {
                this.textBuffer.append("rd");
                break;
            }
            default: {
                this.textBuffer.append("th");
            }
        }
        this.resultText = this.textBuffer.toString();
        // Starting at minus half the title width puts the centred text just off the left edge.
        this.resultX = -(BitmapFont.stringWidth(this.smallFontId, this.resultTitle) >> 1);
        while (this.resultX < this.canvasWidth >> 1) {
            this.paint(this.canvasGraphics);
            this.flushGraphics(0, 0, this.canvasWidth, this.canvasHeight);
            this.scrollResultText();
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException e) {}
        }
        try {
            Thread.sleep(2000L);
        }
        catch (InterruptedException e) {}
        this.showingResult = false;
    }

    /**
     * Bubble sort on a copy of the distances, largest first, moving rankOrder in step. Ties are
     * not swapped, so equal runners keep their index order.
     */
    private void sortRanking() {
        int pass = this.runnerCount - 1;
        int[] distances = new int[this.runnerCount];
        int index = this.runnerCount;
        while (--index > -1) {
            this.rankOrder[index] = index;
            distances[index] = this.horseDistance[index];
        }
        while (pass != 0) {
            int i = -1;
            while (++i < pass) {
                if (distances[i] >= distances[i + 1]) continue;
                int tmpDist = distances[i];
                distances[i] = distances[i + 1];
                distances[i + 1] = tmpDist;
                int tmpRank = this.rankOrder[i];
                this.rankOrder[i] = this.rankOrder[i + 1];
                this.rankOrder[i + 1] = tmpRank;
            }
            --pass;
        }
    }

    /**
     * Places each runner's number on the mini-map. The leader sits three quarters across from
     * infoX, and each other runner sits left by its gap to the leader times pixelScale. Labels
     * must be laid out in rank order, because each label is checked only against the one ranked
     * just ahead of it.
     */
    private void layoutLabels() {
        int minGap = this.bigNumWidth * 3 / 4;
        int xPos = this.infoX + (this.canvasWidth * 3 >> 2);
        int leaderPos = this.horseDistance[this.rankOrder[0]];
        int i = 0;
        while (i < this.runnerCount) {
            int labelX;
            int idx = this.rankOrder[i];
            this.horseScreenX[idx] = labelX = xPos - ((leaderPos - this.horseDistance[idx] >> 8) * this.pixelScale >> 16);
            this.horseScreenY[idx] = this.laneBaseY + (this.horseSpeedY[idx] / 6 >> 16);
            // When a label is closer than minGap to the one ahead, it is moved along the axis
            // where they are already further apart. If the x gap is larger it is pushed left;
            // otherwise it goes above the previous label if it was below or level with it, or
            // below it if it was above.
            if (i > 0 && (labelX = this.horseScreenX[this.rankOrder[i - 1]] - labelX) < minGap) {
                int labelY = this.horseScreenY[this.rankOrder[i + -1]] - this.horseScreenY[idx];
                if (labelX > labelY) {
                    this.horseScreenX[idx] = this.horseScreenX[this.rankOrder[i - 1]] - minGap;
                } else if (labelY > -1) {
                    this.horseScreenY[idx] = this.horseScreenY[this.rankOrder[i - 1]] - minGap;
                } else {
                    this.horseScreenY[idx] = this.horseScreenY[this.rankOrder[i - 1]] + minGap;
                }
            }
            ++i;
        }
    }

    /**
     * Moves 20 pixels per frame while still left of 0, then a fifth of the distance left to the
     * centre, at least 1 pixel. For width 176 the x values run 0, 17, 31, 42, 51 and so on, and
     * the steps shrink to 1 near 88.
     */
    private void scrollResultText() {
        int speed = this.resultX < 0 ? 20 : (((this.canvasWidth >> 1) - this.resultX) / 5);
        if (speed < 1 && this.resultX < this.canvasWidth >> 1) {
            speed = 1;
        }
        this.resultX += speed;
    }

    /**
     * Appends milliseconds as minutes:seconds.hundredths with zero-padded seconds and hundredths.
     * For example, 75430 gives "1:15.43" and 5070 gives "0:05.07".
     */
    private void appendTime(StringBuffer buffer, int ms) {
        buffer.append(ms / 60000);
        ms %= 60000;
        buffer.append(':');
        if (ms < 10000) {
            buffer.append(0);
        }
        buffer.append(ms / 1000);
        ms %= 1000;
        buffer.append('.');
        if (ms < 100) {
            buffer.append(0);
        }
        buffer.append(ms / 10);
    }

    private void showLoading() {
        int counter = 1;
        int sleepTime = 1000;
        // Repaints once a second. While running is true, paint draws the "Call to the post" screen
        // with the progress bar.
        while (this.running) {
            this.paint(this.canvasGraphics);
            this.flushGraphics();
            this.overlayDrawn = true;
            try {
                Thread.sleep(sleepTime);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Walks the horses into the gate. Lanes are staggered 800 units apart, and each horse moves
     * right one pixel per 50 ms frame until it reaches its stall, 4 pixels further left than the
     * stall before it. Each horse then stands on frame 7. Afterwards the track coordinates are set
     * up so that distance 0 matches where the horses stand.
     */
    private void runIntro() {
        int timeDelta = 50;
        long frameStart1 = 0L;
        long frameStart2 = 0L;
        this.gateOpened = false;
        this.canvasGraphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        int horseIdx = 0;
        while (horseIdx < this.runnerCount) {
            this.horseSpeed[horseIdx] = horseIdx * 800 << 8;
            this.horseSpeedY[horseIdx] = (horseIdx * 800 << 8) * this.speedScale >> 8;
            this.horseAnimFrame[horseIdx] = 0;
            this.horseDistance[horseIdx] = 0;
            ++horseIdx;
        }
        this.paint(this.canvasGraphics);
        this.flushGraphics(0, 0, this.canvasWidth, this.canvasHeight);
        if (this.raceData.assignedGate > -1) {
            this.showingResult = true;
            this.resultTitle = "YOUR HORSE IS";
            // The player's horse is announced by gate number counted from 1.
            this.resultText = new StringBuffer().append('#').append(String.valueOf(this.raceData.assignedGate + 1)).toString();
            this.resultX = -(BitmapFont.stringWidth(this.smallFontId, this.resultTitle) >> 1);
        }
        boolean introDone = false;
        while (!introDone) {
            long now = System.currentTimeMillis();
            // frameStart1 starts at 0, so the first frame runs at once. Later frames wait out the
            // rest of 50 ms.
            if (now - frameStart1 >= 50L) {
                introDone = true;
                int endX = this.finishX - 640 * 4 - 0;
                int horseIdx2 = 0;
                while (horseIdx2 < this.runnerCount) {
                    // horsePosX is in 1/65536 pixel, so >> 8 compares it with endX in 1/256 pixel.
                    if (this.horsePosX[horseIdx2] >> 8 < endX) {
                        this.horsePosX[horseIdx2] = this.horsePosX[horseIdx2] + 65536;
                        this.horseAnimFrame[horseIdx2] = this.horseAnimFrame[horseIdx2] + 64;
                        if (this.horseAnimFrame[horseIdx2] >= 2048) {
                            this.horseAnimFrame[horseIdx2] = 0;
                        }
                        introDone = false;
                    } else {
                        this.horseAnimFrame[horseIdx2] = 7 << 8;
                    }
                    endX -= 256 * 4;
                    ++horseIdx2;
                }
                this.paint(this.canvasGraphics);
                this.flushGraphics(0, 0, this.canvasWidth, this.canvasHeight);
                this.scrollResultText();
                frameStart1 = now;
                continue;
            }
            try {
                Thread.sleep(50L - (now - frameStart1));
            }
            catch (InterruptedException e) {}
        }
        int idx2 = this.runnerCount;
        while (--idx2 > -1) {
            // Each horse keeps its stall position as an offset from the last runner, and that
            // offset decays away during the first race frames.
            this.horseOffset[idx2] = this.horsePosX[idx2] - this.horsePosX[this.runnerCount - 1];
        }
        // Chooses cameraPos so that distance 0 maps to the last runner's x: (0 - cameraPos) * 256
        // * trackScale equals horsePosX[last]. lastLeaderPos is then set 8192 ahead, the same gap
        // animateRace keeps.
        this.cameraPos = -((this.horsePosX[0] - this.horseOffset[0]) / (this.trackScale << 8));
        this.lastLeaderPos = this.cameraPos + 32 * 256;
        try {
            Thread.sleep(1000L);
        }
        catch (InterruptedException e) {}
        this.showingResult = false;
    }

    /**
     * Switches the stall images to open and shows one full frame before the race loop starts.
     */
    private final void showGateOpen() {
        this.gateOpened = true;
        this.paint(this.canvasGraphics);
        this.flushGraphics(0, 0, this.canvasWidth, this.canvasHeight);
    }

    /**
     * Draws nothing while paused or hidden. Otherwise it shows the loading screen while running,
     * or else saves the current clip so that the sprite methods can restore it after clipping to
     * single sheet cells.
     */
    public final void paint(Graphics graphics) {
        if (this.paused || !this.visible) {
            return;
        }
        if (this.running) {
            this.drawCallToPost(graphics);
        } else {
            this.clipX = graphics.getClipX();
            this.clipY = graphics.getClipY();
            this.clipWidth = graphics.getClipWidth();
            this.clipHeight = graphics.getClipHeight();
            // The header band is shown during the first section and from the section before last
            // onward. In between, the info panel covers it.
            if (this.leaderLap < 1 || this.leaderLap >= (this.raceData.distance >> 1) - 1) {
                this.drawHeader(graphics);
            }
            if (this.finishing) {
                this.drawInfoPanel(graphics);
            }
            this.drawHorses(graphics);
            if (this.showingResult) {
                this.drawResultText(graphics);
            }
        }
    }

    private void drawCallToPost(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        BitmapFont.drawString(graphics, this.headerFontId, "Call to the post", this.canvasWidth >> 1, (this.canvasHeight >> 1) - 2, 1 | 32);
        graphics.setColor(-1);
        graphics.drawRect((this.canvasWidth >> 1) - 50, (this.canvasHeight >> 1) + 2, 103, 17);
        graphics.setColor(-12947803);
        // The progress bar is as wide in pixels as raceData.progress, capped at 100, inside the
        // 103-pixel frame.
        graphics.fillRect((this.canvasWidth >> 1) - 48, (this.canvasHeight >> 1) + 4, this.raceData.progress > 100 ? 100 : this.raceData.progress, 14);
    }

    private void drawHeader(Graphics graphics) {
        // The race number, date, purse and track name are drawn into the backdrop buffer only once
        // per needsTitleRedraw. Each frame then just copies the band.
        if (this.needsTitleRedraw) {
            Graphics g = this.backdropImage.getGraphics();
            g.setClip(0, 0, this.canvasWidth, this.topBandHeight);
            this.textBuffer.setLength(0);
            this.textBuffer.append("RACE ");
            this.textBuffer.append(this.raceData.raceNumber);
            this.textBuffer.append(' ');
            this.textBuffer.append(CalendarMath.getMonthName(CalendarMath.findMonthIndex(this.raceData.daySlot)));
            this.textBuffer.append(' ');
            this.textBuffer.append(CalendarMath.toDayOfMonth(this.raceData.daySlot));
            BitmapFont.drawString(g, this.fontPrimary, this.textBuffer.toString(), 2, 2, 16 | 4);
            BitmapFont.drawString(g, this.fontPrimary, "PURSE ", 2, BitmapFont.lineHeight(this.fontPrimary) + 2, 16 | 4);
            GameOptions.formatNumber(this.textBuffer, this.raceData.purse, true);
            BitmapFont.drawString(g, this.headerFontId, this.textBuffer.toString(), 2 + BitmapFont.stringWidth(this.fontPrimary, "PURSE "), BitmapFont.lineHeight(this.fontPrimary) + 2, 16 | 4);
            this.drawTitle(g, RaceFormat.getTrackName(this.raceData.track));
            this.needsTitleRedraw = false;
        }
        graphics.setClip(0, 0, this.canvasWidth, this.topBandHeight);
        graphics.drawImage(this.backdropImage, 0, 0, 16 | 4);
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }

    /**
     * Rebuilds the off-screen info panel only when needsInfoRedraw is set, and otherwise reuses
     * it. The live race time is drawn straight onto the screen each frame because it changes every
     * frame.
     */
    private void drawInfoPanel(Graphics graphics) {
        if (this.needsInfoRedraw) {
            Graphics g = this.infoImage.getGraphics();
            g.drawImage(this.backdropImage, 0, -this.topBandHeight, 16 | 4);
            if (!this.nearFinish) {
                // Track progress overlays appear once the camera passes a quarter, a half and
                // three quarters of the race distance in track units.
                if (this.cameraPos >= this.raceData.distance * 84480 >> 2) {
                    g.drawImage(this.track1Image, this.trackOffsetX, this.trackOffsetY, 16 | 4);
                }
                if (this.cameraPos >= this.raceData.distance * 84480 >> 1) {
                    g.drawImage(this.track2Image, this.trackOffsetX, this.trackOffsetY, 32 | 4);
                }
                if (this.cameraPos >= this.raceData.distance * 84480 * 3 >> 2) {
                    g.drawImage(this.track3Image, this.trackOffsetX, this.trackOffsetY, 32 | 8);
                }
                this.textBuffer.setLength(0);
                this.textBuffer.append(GameOptions.formatDistance(this.raceData.distance));
                BitmapFont.drawString(g, this.headerFontId, this.textBuffer.toString(), 31, 7, 16 | 1);
                int boxX = this.infoX + this.canvasWidth - 6 - this.bigNumWidth;
                int boxY = (this.infoImage.getHeight() >> 1) - (this.bigNumHeight << 1) - 2;
                g.setColor(-1);
                g.fillRect(boxX, boxY, this.bigNumWidth + 4, (this.bigNumHeight << 2) + 4);
                g.setColor(0);
                g.drawRect(boxX + 1, boxY + 1, this.bigNumWidth + 1, (this.bigNumHeight << 2) + 1);
                boxX += 2;
                boxY += 2;
                int i = 0;
                // The top-four box shows the number cells of rankOrder[0..3]. The cell for runner
                // n is at column n % 7 and row n / 7 of the sheet.
                while (i < 4) {
                    g.setClip(boxX, boxY, this.bigNumWidth, this.bigNumHeight);
                    g.drawImage(this.bigNumImage, boxX - (this.rankOrder[i] % 7) * this.bigNumWidth, boxY - this.rankOrder[i] / 7 * this.bigNumHeight, 16 | 4);
                    boxY += this.bigNumHeight;
                    ++i;
                }
                i = this.runnerCount;
                // Labels are drawn from last place to first so that the leader's number ends up on
                // top.
                while (--i > -1) {
                    int horse = this.rankOrder[i];
                    g.setClip(this.horseScreenX[horse], this.horseScreenY[horse], this.bigNumWidth, this.bigNumHeight);
                    g.drawImage(this.bigNumImage, this.infoX + this.horseScreenX[horse] - horse % 7 * this.bigNumWidth, this.horseScreenY[horse] - horse / 7 * this.bigNumHeight, 16 | 4);
                    g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                }
                BitmapFont.drawString(g, this.fontPrimary, "Time:", this.infoX + 95, 32 - this.infoY, 16 | 8);
                if (this.leaderLap > 1) {
                    // A split is shown for the section just passed only once raceTime has reached
                    // its logged value; until then the previous one is used. The label is chosen
                    // from that checkpoint, two sections per quarter.
                    int checkpoint = this.leaderLap;
                    if (this.raceData.bonuses[this.leaderLap / 2 - 1] > this.raceTime) {
                        --checkpoint;
                    }
                    if (checkpoint > 1) {
                        this.textBuffer.setLength(0);
                        if (checkpoint < 4) {
                            this.textBuffer.append("1/4:");
                        } else if (checkpoint < 6) {
                            this.textBuffer.append("1/2:");
                        } else if (checkpoint < 8) {
                            this.textBuffer.append("3/4:");
                        } else if (checkpoint < 10) {
                            this.textBuffer.append("1:");
                        } else if (checkpoint < 12) {
                            this.textBuffer.append("1 1/4:");
                        }
                        BitmapFont.drawString(g, this.fontPrimary, this.textBuffer.toString(), this.infoX + 95, 32 + BitmapFont.lineHeight(this.fontPrimary) - this.infoY, 16 | 8);
                        // Checkpoints past the end of bonuses show the last logged split.
                        if (checkpoint / 2 - 1 < this.raceData.bonuses.length) {
                            this.textBuffer.setLength(0);
                            this.appendTime(this.textBuffer, this.raceData.bonuses[checkpoint / 2 - 1]);
                        } else {
                            this.textBuffer.setLength(0);
                            this.appendTime(this.textBuffer, this.raceData.bonuses[this.raceData.bonuses.length - 1]);
                        }
                        BitmapFont.drawString(g, this.fontSecondary, this.textBuffer.toString(), this.infoX + 95, 32 + BitmapFont.lineHeight(this.fontPrimary) - this.infoY, 16 | 4);
                    }
                }
            }
            this.needsInfoRedraw = false;
        }
        graphics.drawImage(this.infoImage, this.infoX, this.infoY, 16 | 4);
        if (!this.nearFinish) {
            BitmapFont.drawString(graphics, this.fontSecondary, this.timeBuffer.toString(), this.infoX + 95, 32, 16 | 4);
        }
    }

    private void drawHorses(Graphics graphics) {
        int tileX = this.tileOffset >> 8;
        // The track tile repeats from the scrolled offset to the right edge.
        while (tileX < this.canvasWidth) {
            graphics.drawImage(this.trackTile, tileX, this.topBandHeight, 16 | 4);
            tileX += this.tileWidth;
        }
        if (this.finishX > 0 && this.leaderLap > 0 && this.leaderLap < this.raceData.distance >> 1) {
            graphics.drawImage(this.furlongImage, this.finishX >> 8, this.topBandHeight + 10, 32 | 1);
        }
        // The finish marker appears in the last 2048 units and slides in from the right edge as
        // the leader closes in.
        if (this.leaderLap > 0 && this.lastLeaderPos > this.raceLength - 8 * 256) {
            graphics.drawImage(this.finishImage, this.canvasWidth - ((8 * 256 - (this.raceLength - this.lastLeaderPos)) * this.trackScale >> 8), this.topBandHeight + 10, 32 | 1);
        }
        // Gate scene: all 14 stalls are drawn whatever the runner count, each 4 pixels left and
        // one lane step lower than the one before. Each horse is drawn just before its stall so
        // that the stall front covers it.
        if (this.leaderLap == 0 && this.finishX > 0) {
            int laneStep = 800 * this.speedScale >> 8;
            int gateDepth = (this.frameHeight << 8) + laneStep;
            int gateY = gateDepth * 3 >> 2;
            graphics.drawImage(this.gateBackImage, this.finishX >> 8, this.topBandHeight + 10, 32 | 8);
            int endX = this.finishX - 640 * 4 - 0;
            int horseIdx = 0;
            while (horseIdx < 14) {
                if (horseIdx < this.runnerCount) {
                    this.drawHorse(graphics, horseIdx, this.horsePosX[horseIdx] >> 16, (this.horseSpeedY[horseIdx] >> 16) + this.topBandHeight);
                }
                graphics.drawImage(this.gateOpened ? this.gateOpenImage : this.gateClosedImage, endX >> 8, this.topBandHeight + (gateY >> 8), 32 | 8);
                endX -= 256 * 4;
                gateY += 800 * this.speedScale >> 8;
                ++horseIdx;
            }
            graphics.drawImage(this.gateTopImage, this.finishX >> 8, this.gateTopY, 16 | 8);
            return;
        }
        // Horses are drawn row by row from the top so that lower, nearer horses overlap the ones
        // behind them. Horses at x 0 or less are skipped.
        int yClip = this.canvasHeight - this.topBandHeight;
        int y = 0;
        while (y < yClip) {
            int horseIdx = this.runnerCount;
            while (--horseIdx > -1) {
                if (this.horsePosX[horseIdx] <= 0 || this.horseSpeedY[horseIdx] >> 16 != y) continue;
                this.drawHorse(graphics, horseIdx, this.horsePosX[horseIdx] >> 16, (this.horseSpeedY[horseIdx] >> 16) + this.topBandHeight);
            }
            ++y;
        }
    }

    /**
     * Draws the horse frame, the jockey silks and the small number. Each is clipped to one sheet
     * cell, and the sheet is shifted so that the wanted cell falls inside the clip. The jockey and
     * number bob with the frame, moving frame/2 right and frame/4 down.
     */
    private void drawHorse(Graphics graphics, int horseIdx, int x, int y) {
        int frame = this.horseAnimFrame[horseIdx] >> 8;
        int jockeyOffX = frame / 2;
        int jockeyOffY = frame / 4;
        int drawX = x - this.frameWidth;
        int drawY = y;
        graphics.setClip(drawX, drawY, this.frameWidth, this.frameHeight);
        graphics.drawImage(this.horseSprites[this.horseImageIndex[horseIdx]], drawX - frame % 4 * this.frameWidth, drawY - frame / 4 * this.frameHeight, 16 | 4);
        graphics.setClip(drawX + jockeyOffX, drawY + jockeyOffY, this.jockeyWidth, this.jockeyHeight);
        graphics.drawImage(this.jockeyImage, drawX + jockeyOffX - horseIdx % 7 * this.jockeyWidth, drawY + jockeyOffY - horseIdx / 7 * this.jockeyHeight, 16 | 4);
        drawX = x - (this.frameWidth >> 1) - (this.smallNumWidth >> 1) + jockeyOffX;
        drawY = y + (this.frameHeight >> 1) - this.smallNumHeight;
        graphics.setClip(drawX, drawY, this.smallNumWidth, this.smallNumHeight);
        graphics.drawImage(this.smallNumImage, drawX - horseIdx % 7 * this.smallNumWidth, drawY - horseIdx / 7 * this.smallNumHeight, 16 | 4);
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }

    private void drawResultText(Graphics graphics) {
        // The title is anchored at its bottom and the text at its top, so they sit just above and
        // just below the vertical centre.
        BitmapFont.drawString(graphics, this.smallFontId, this.resultTitle, this.resultX, this.canvasHeight >> 1, 32 | 1);
        BitmapFont.drawString(graphics, this.smallFontId, this.resultText, this.resultX, this.canvasHeight >> 1, 16 | 1);
    }

    /**
     * Fits the track name into 60% of the width, right-aligned at the right edge. When wrapping
     * returns more than one part, the name is drawn as two lines split at wrapInfo[1], the second
     * lower by one line height less 2.
     */
    private void drawTitle(Graphics g, String title) {
        int maxWidth = this.canvasWidth * 6 / 10;
        int[] wrapInfo = BitmapFont.wrapText(title, this.fontTertiary, maxWidth, true);
        int parts = wrapInfo.length;
        if (parts > 1) {
            BitmapFont.drawStringRange(g, this.fontTertiary, title, 0, wrapInfo[1] - 1, this.canvasWidth, 0, 16 | 8);
            BitmapFont.drawStringRange(g, this.fontTertiary, title, wrapInfo[1], title.length() - wrapInfo[1], this.canvasWidth, BitmapFont.lineHeight(this.fontTertiary) - 2, 16 | 8);
        } else {
            BitmapFont.drawString(g, this.fontTertiary, title, this.canvasWidth, 0, 16 | 8);
        }
    }

    /**
     * Static accessors let package code such as RunnerThread reach private state.
     */
    static final RaceSimulator getRaceData(RaceCanvas canvas) {
        return canvas.raceData;
    }

    static final boolean isOverlayDrawn(RaceCanvas canvas) {
        return canvas.overlayDrawn;
    }

    /**
     * Clearing running here ends the showLoading loop and switches paint from the loading screen
     * to the race.
     */
    static final boolean setRunning(RaceCanvas canvas, boolean bl) {
        canvas.running = bl;
        return bl;
    }
}
