package app.core;

import app.options.GameOptions;
import app.ui.GameCanvasScreen;
import com.ralvidor.bc.midlet.MainBC;
import core.Screen;
import text.BitmapFont;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a view of the credits rolling up the screen.
 */
public class CreditsScreen extends GameCanvasScreen
						implements Screen, Runnable
{
	private static final int LEFT_SOFT = 20;

	public final void handleEvent(int eventType, Object[] parameters) {}

	/** The midlet used to leave this screen */
	private MainBC midlet;

	/** Private background buffer with all the details filled in */
	private Image background;

	/** True while the scrolling thread should keep running */
	private volatile boolean running;

	/** The scrolling thread; an older one stops when a new one is started */
	private Thread scroller;

	/** Bounds of the area the credits scroll in */
	private int clipLeft, clipTop, clipRight, clipBottom;

	/** Scroll offset in 1/256 pixel */
	private int scrollY;

	/** Logo image drawn at the top of the credits */
	private Image partnerLogo;
	/** Logo image drawn at the top of the credits */
	private Image studioLogo;
	/** Bitmap font used for the headings */
	private int headingFont;
	/** Bitmap font used for the names */
	private int nameFont;

	// Bitmap fonts and images
	/** Bitmap font for the soft key label */
	private int fontNormal;

	/** Bitmap font for the pressed soft key label */
	private int fontHighlight;

	/**
	 * Only highlights the Back label while the key is held.
	 */
	private boolean backPressed;

    public final void onStart() {
		// begin the rendering thread again, if the screen is shown
		if (isShown()) {
			running = true;
			scroller = new Thread(this);
			scroller.start();
		}
	}

	public final void onStop() {
		// be sure that thread is not running
		running = false;
	}
	public final void onDispose() {
		// make sure the thread is not running
		running = false;
	}

	/**
	 * Constructs the standard display, and starts the thread.
	 */
	protected final void showNotify() {
		// Start the credits off screen
		scrollY = -((this.getHeight() - this.getHeight() / 3) << 8);

		buildCredits();

		// reset state
		running = true;

		// begin the rendering thread
		scroller = new Thread(this);
		scroller.start();
	}

	// Release the locked resources of all screens.
	protected final void hideNotify() {
		// Abort thread
		running = false;

		// Release resources
		background = null;
		// Images and fonts are released while hidden. showNotify rebuilds them through
		// buildCredits.
		partnerLogo = null;
		studioLogo = null;
		BitmapFont.removeFont(headingFont);
		BitmapFont.removeFont(nameFont);
		BitmapFont.removeFont(fontNormal);
		BitmapFont.removeFont(fontHighlight);
	}

	public final void keyPressed(int keyCode) {
		if (getGameAction(keyCode) == LEFT_SOFT) { // left soft key
			backPressed = true;
			repaint();
		}
	}

	public final void keyReleased(int keyCode) {
		if (getGameAction(keyCode) == LEFT_SOFT) { // left soft key
			backPressed = false;
			// The scroll thread is stopped before navigating away.
			running = false;
			if (midlet != null) {
				midlet.navigate(-1, null);
			}
		}
    }
    /**
     * Called so the midlet can pass a reference to itself.
     * The reference is used to return to the previous screen from a sub menu
     * item when there's nothing else to do.
     *
     * @param midlet <code>MainBC</code> that is serving us up
     */
    public final void setMidlet(MainBC midlet) {
        this.midlet = midlet;
    }

	public final void paint(Graphics g) {
		g.drawImage(background, 0, 0, Graphics.LEFT|Graphics.TOP);

		// Y position of first line on screen
		int y = -((scrollY + 128) >> 8);

		// Credits are drawn only inside the scroll area below the title bar.
		g.clipRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

		y += clipTop;
		BitmapFont.drawString(g, headingFont, "AN", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(headingFont) + 2;
		BitmapFont.drawString(g, headingFont, "RACEWAY LEAGUE / PIXELWORKS", this.getWidth() / 2, y,
				Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(headingFont) + 2;
		BitmapFont.drawString(g, headingFont, "PRODUCTION", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(headingFont) + 4;
		g.drawImage(partnerLogo, this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);
		y += partnerLogo.getHeight() + 2;
		g.drawImage(studioLogo, this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);

		y += studioLogo.getHeight() + 6;
		BitmapFont.drawString(g, headingFont, "Executive", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(headingFont);
		BitmapFont.drawString(g, headingFont, "Producer", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(headingFont) + 2;
		BitmapFont.drawString(g, nameFont, "Sam Porter", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);

		y += BitmapFont.lineHeight(nameFont) + 6;
		BitmapFont.drawString(g, headingFont, "Developers", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(headingFont) + 2;
		BitmapFont.drawString(g, nameFont, "Dana Whitfield", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(nameFont) + 2;
		BitmapFont.drawString(g, nameFont, "Lee Hollis", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(nameFont) + 2;
		BitmapFont.drawString(g, nameFont, "Ray Dunmore", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(nameFont) + 2;
		BitmapFont.drawString(g, nameFont, "Nora Vance", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);

		y += BitmapFont.lineHeight(nameFont) + 6;
		BitmapFont.drawString(g, headingFont, "Graphics", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(headingFont) + 2;
		BitmapFont.drawString(g, nameFont, "Kim Calder", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(nameFont) + 2;
		BitmapFont.drawString(g, nameFont, "Owen Pratt", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);

		y += BitmapFont.lineHeight(nameFont) + 6;
		BitmapFont.drawString(g, headingFont, "MANY THANKS TO", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(headingFont) + 2;
		BitmapFont.drawString(g, nameFont, "JORDAN BELL", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);

		y += BitmapFont.lineHeight(nameFont) + 6;
		BitmapFont.drawString(g, nameFont, "ENJOY HORSE RACING!", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(nameFont) + 2;
		BitmapFont.drawString(g, nameFont, "GO TO THE TRACK TODAY", this.getWidth() / 2, y,
				Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(nameFont) + 2;
		BitmapFont.drawString(g, nameFont, "AND HAVE FUN!", this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);

		y += BitmapFont.lineHeight(nameFont) + 6;
		BitmapFont.drawString(g, nameFont, "FOR MORE INFORMATION VISIT:", this.getWidth() / 2, y,
				Graphics.HCENTER|Graphics.TOP);
		y += BitmapFont.lineHeight(nameFont) + 2;
		BitmapFont.drawString(g, nameFont, "PIXELWORKS.EXAMPLE/HORSERACING", this.getWidth() / 2, y,
				Graphics.HCENTER|Graphics.TOP);

		y += BitmapFont.lineHeight(nameFont) + 6;
		// The version shown is read from the MIDlet-Version application property.
		BitmapFont.drawString(g, nameFont, "v" + MainBC.instance.getAppProperty("MIDlet-Version"),
				this.getWidth() / 2, y, Graphics.HCENTER|Graphics.TOP);

		g.setClip(0, 0, this.getWidth(), this.getHeight());
		// Draw the "back" buttons
		BitmapFont.drawString(g,
				(backPressed)
					? fontHighlight
					: fontNormal,
				"Back", 0, this.getHeight(), Graphics.LEFT|Graphics.BOTTOM);

		// Wraparound
		if (y < clipTop)
			scrollY = -((this.getHeight() - this.getHeight() / 3) << 8);
	}

	/**
	 * Scrolls the credits until the screen is stopped.
	 */
	public final void run() {
		long start;
		long sleep;

		while (running && scroller == Thread.currentThread()) {
			start = System.currentTimeMillis();

			// Scroll the credits up by 368/256 of a pixel per frame
			scrollY += 368;

			// Stops before painting if the screen was hidden while this frame was being prepared.
			if (!running || scroller != Thread.currentThread())
				return;

			repaint();
			// Waits for the paint, so frame timing includes the drawing time.
			serviceRepaints();

			// Sleep until it's time for the next frame
			sleep = 60 - (System.currentTimeMillis() - start);
			// A frame that took longer than 60 ms starts the next one immediately, with no
			// catch-up.
			if (sleep >= 0L) {
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Adds all of the details to the background buffer.
	 */
	private void buildCredits() {
		try {
			partnerLogo = Image.createImage("/creditntra.png");
			studioLogo = Image.createImage("/creditmagmic.png");

			background = GameOptions.getBuffer(this.getWidth(), this.getHeight());
			Graphics g = background.getGraphics();
		    g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			// Titlebar
			int y = 0; // top of image
			Image top = Image.createImage("/m_top.png");
			g.drawImage(top, 0, y, Graphics.LEFT|Graphics.TOP);
			y += top.getHeight(); // next draw position
			// The scroll area starts 5 pixels below the title bar.
			int titleBottom = y;
			// Left-center bars
			Image listTop = Image.createImage("/m_lstop.png");
			g.drawImage(listTop, 0, y, Graphics.LEFT|Graphics.TOP);
			y += listTop.getHeight();
			g.drawImage(Image.createImage("/m_ls.png"), 0, y, Graphics.LEFT|Graphics.TOP);

		    int iconHeader = BitmapFont.addImage(Image.createImage("/font/f_ih"));
			BitmapFont.setSpacing(iconHeader, -5, 0);
			BitmapFont.drawString(g, iconHeader, "Credits", this.getWidth() - 4, 2, Graphics.RIGHT|Graphics.TOP);
			// The header font is used only for the title in the buffer, so it is released straight
			// away.
			BitmapFont.removeFont(iconHeader);

			clipLeft = 5;
			clipTop = titleBottom + 5;
			clipBottom = this.getHeight() - 5;
			clipRight = this.getWidth() - 5;

			headingFont = BitmapFont.addImage(Image.createImage("/font/f_ysfo"));
			BitmapFont.setSpacing(headingFont, 0, 0);

			nameFont = BitmapFont.addImage(Image.createImage("/font/f_wq"));
			BitmapFont.setSpacing(nameFont, 0, 0);

			fontNormal = BitmapFont.addImage(Image.createImage("/font/f_wqo"));
			BitmapFont.setSpacing(fontNormal, -2, 0);
			fontHighlight = BitmapFont.addImage(Image.createImage("/font/f_gqo"));
			BitmapFont.setSpacing(fontHighlight, -2, 0);
		} catch (IOException e) {
		}

	}
}
