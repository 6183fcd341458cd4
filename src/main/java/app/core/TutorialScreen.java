package app.core;

import app.options.GameOptions;
import app.ui.GameCanvasScreen;
import com.ralvidor.bc.midlet.MainBC;
import core.Screen;
import text.BitmapFont;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows pages of tutorial text and provides pager navigation with optional menu.
 */
public class TutorialScreen extends GameCanvasScreen implements Screen {
	/**
	 * Number of wrapped lines moved per up or down press.
	 */
	private static final int SCROLL_STEP = 3;

	private static final int POCKET_GUIDE_SCREEN = 0;
	private static final int TUTORIAL_SCREENS = 1;
	/**
	 * Game action value compared against for the left soft key.
	 */
	private static final int LEFT_SOFT = 20;
	private static final int RIGHT_SOFT = 21;

	public final void handleEvent(int eventType, Object[] parameters) {
		callbackArgs = parameters;
	}

	/** Arguments passed back to the midlet when leaving this screen */
	Object[]			callbackArgs;

	/** The <code>MainBC</code> used to leave this screen */
	private MainBC		midlet;

	private String		title;
    private String[]	pages;
    /** The tutorial titles for <code>TUTORIAL_SCREENS</code> */
    private String[]	titles;

    /** Index of the visible page */
    private int			pageIndex;

    /**
     * Character offset where each wrapped line of the current page starts.
     */
    private int[]		lineStarts;

    private int			scrollPos;
    private int			visibleLines;

    private int contentTop;
    private int contentRight;
    private int contentBottom;
    private int margin;
    private int bodyFont;
    private int fontNormal;
    private int fontHighlight;
    private Image buffer;
    private int upArrowY;
    private Image arrowUp;
    private int downArrowY;
    private Image arrowDown;
    private boolean leftSoftDown;
    private boolean rightSoftDown;
    private boolean fireDown;
	private int titleFont;

	private int menuFont;
	private int optionsWidth;
	private int optionHeight;
	private int optionIndex;
	private String[] options;
	private boolean optionsOpen;

	/** Screen type */
	public int type;

    /**
     * Constructs a new TutorialScreen.
     *
     * @param type <ul>
     * 			   	<li><code>POCKET_GUIDE_SCREEN</code>: the pocket guide</li>
     * 				<li><code>TUTORIAL_SCREENS</code>: paged tutorials</li>
     * 			   </ul>
     * @param index <code>0</code> for stables, <code>1</code> for calendar,
     * 				<code>2</code> for wagers
     */
	public TutorialScreen(int type, int index) {
		this.type = type;

		// An unknown type or index leaves pages unset.
		switch (type) {
		case POCKET_GUIDE_SCREEN:
			title = "POCKET GUIDE";
			loadText("/help");
			break;
		case TUTORIAL_SCREENS:
			switch (index) {
			case 0:
				title = "Visit Stables";
				loadPages("/tut_stable.txt");
				break;
			case 1:
				title = "Calendar";
				loadPages("/tut_racecal.txt");
				break;
			case 2:
				title = "WAGERS";
				loadPages("/tut_wager.txt");
				break;
			}
			break;
		}
	}

	/**
	 * Loads the help text.
	 * @param path Path within jar
	 */
	private void loadText(String path) {
		// Reads the whole resource as one page, 256 characters at a time.
		char[]			text = new char[256];
		StringBuffer	buf = new StringBuffer();

		try {
			Class cl = getClass();
			InputStream in = cl.getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(in);

			int read;
			while ((read = reader.read(text, 0, text.length)) != -1)
				buf.append(text, 0, read);

			reader.close();

			pages = new String[1];
			pages[0] = buf.toString();
		} catch (Exception e) {
			pages = new String[0];
		}
	}

	/**
	 * Loads pages of tutorial text. Each page starts with a title line,
	 * followed by lines of text, and ends with an empty line.
	 *
	 * @param path Path within jar
	 */
	public final void loadPages(String path) {
	    StringBuffer	page;
		InputStream		stream;

		try {
			stream = getClass().getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(stream);

			String line;
			boolean firstLine;

			page = new StringBuffer();
			Vector titleStrings = new Vector();
			Vector pageStrings = new Vector();

			// firstLine marks that the next line read is a page title, not body text.
			firstLine = true;
			while ((line = readLine(reader)) != null) {
				if (firstLine) {
					titleStrings.addElement(line); // add the first line as the title
					firstLine = false;
				} else if (line.length() > 0) {
					page.append(line).append('\n'); // not empty, so add the line
				} else {
					// An empty line ends the page. Two empty lines in a row make the second one an
					// empty title.
					pageStrings.addElement(page.toString()); // end of this page

					page.setLength(0);
					firstLine = true; // next page
				}
			}

			// Add the last page if it isn't empty
			if (page.length() > 0)
				pageStrings.addElement(page.toString());

			pages = new String[pageStrings.size()];
			titles = new String[titleStrings.size()];

			titleStrings.copyInto(titles);
			pageStrings.copyInto(pages);

			stream.close();
		} catch (IOException e) {
			pages = new String[0];
			titles = new String[0];
		}
	}

	/**
	 * Reads until end of line or stream. Strips out carriage returns. Returns null on EOF.
	 *
	 * @param reader InputStreamReader to read from
	 */
	private static final String readLine(InputStreamReader reader)
		throws IOException {

		// An empty line returns "" rather than null, so loadPages can tell a page break from end
		// of stream.
		StringBuffer buf = new StringBuffer();
		boolean haveLine = false;
		while (!haveLine) {
		    int ch = reader.read();
			switch (ch) {
			case -1:
				// A final line without '\n' is still returned. Null is returned only when nothing
				// was read.
				return (buf.length() > 0)
					? buf.toString()
			        : null;

			case '\n': // end of line, not added
				haveLine = true;
				break;

			// Dropping '\r' lets files with CRLF line endings split the same way as files with LF
			// endings.
			case '\r': // skipped
				break;

			default: // a valid character
				buf.append((char) ch);
				break;
			}
		}

		return buf.toString();
	}

	/**
	 * Constructs the standard display.
	 */
	private void buildLayout() {
		// On a failed image load the layout is left partly built and the exception is swallowed.
		try {
		    int		y;
		    Graphics	g;
		    int		screenWidth;
		    int		screenHeight;

			screenWidth = getWidth();
			screenHeight = getHeight();

			y = 0; // top of image

			// The static parts are drawn once into an off-screen buffer, and paint copies that
			// buffer each frame.
			buffer = GameOptions.getBuffer(screenWidth, screenHeight);
			g = buffer.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			Image top = Image.createImage("/m_top.png");
			g.drawImage(top, 0, y, Graphics.LEFT|Graphics.TOP);
			y += top.getHeight(); // next draw position
			// The up arrow sits just below the title bar.
			upArrowY = y;
			Image listTop = Image.createImage("/m_lstop.png");
			g.drawImage(listTop, 0, y, Graphics.LEFT|Graphics.TOP);
			y += listTop.getHeight();
			contentTop = y;
			g.drawImage(Image.createImage("/m_ls.png"), 0, contentTop, Graphics.LEFT|Graphics.TOP);

		    int iconHeader = BitmapFont.addImage(Image.createImage("/font/f_ih"));
			BitmapFont.setSpacing(iconHeader, -5, 0);
			BitmapFont.drawString(g, iconHeader, title, screenWidth - 4, 2, Graphics.RIGHT|Graphics.TOP);
			// The header font is needed only to draw the title into the buffer, so it is released
			// straight away.
			BitmapFont.removeFont(iconHeader);

			margin = 5;
			contentRight = screenWidth - margin;

			bodyFont = BitmapFont.addImage(Image.createImage(type == POCKET_GUIDE_SCREEN ? "/font/f_yq" : "/font/f_wq"));
			BitmapFont.setSpacing(bodyFont, 0, 2);

			fontNormal = BitmapFont.addImage(Image.createImage("/font/f_wqo"));
			BitmapFont.setSpacing(fontNormal, -2, 0);
			contentBottom = y = screenHeight - BitmapFont.lineHeight(fontNormal);
			downArrowY = y;
			fontHighlight = BitmapFont.addImage(Image.createImage("/font/f_gqo"));
			BitmapFont.setSpacing(fontHighlight, -2, 0);

			arrowUp = Image.createImage("/m_up.png");
			arrowDown = Image.createImage("/m_dn.png");

			switch (type) {
			case POCKET_GUIDE_SCREEN:
				// The help screen has no page title, so all of the content height is used for body
				// lines.
				visibleLines = (contentBottom - contentTop) / BitmapFont.lineHeight(bodyFont);

				// Wrap width is the content width minus the left margin.
				lineStarts = BitmapFont.wrapText(pages[0], bodyFont, (contentRight - margin), false);
				break;
			case TUTORIAL_SCREENS:
				menuFont = BitmapFont.addImage(Image.createImage("/font/f_yqo"));
				BitmapFont.setSpacing(menuFont, -2, 0);

				titleFont = BitmapFont.addImage(Image.createImage("/font/f_ysfo"));
				BitmapFont.setSpacing(titleFont, 0, 1);

				optionHeight = BitmapFont.lineHeight(menuFont) + 2;
				// Two title-font line heights are reserved above the body for the page title.
				visibleLines = (contentBottom - contentTop - (BitmapFont.lineHeight(titleFont) << 1))
							/ BitmapFont.lineHeight(bodyFont);
				break;
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Repeats scrolling while up or down is held.
	 *
	 * @param keyCode	Key code
	 */
	public final void keyRepeated(int keyCode) {
		int gameAction;

		gameAction = getGameAction(keyCode);

		// Holding up or down scrolls repeatedly. Other keys do not repeat.
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN)
			keyPressed(keyCode);
	}

	protected final void showNotify() {
		// Layout and fonts are rebuilt every time the screen is shown, because hideNotify releases
		// them.
		buildLayout();
		switch (type) {
		case TUTORIAL_SCREENS:
			// Re-showing the current page resets scrolling to the top but keeps the page index.
			showPage(pageIndex);
			setOptions(new String[]{"Next", "SKIP", "DISABLE ALL TUTORIALS"});
			break;
		}
	}

	private void showPage(int page) {
		// Each page is rewrapped when it is shown, and scrolling restarts at the top.
		lineStarts = BitmapFont.wrapText(pages[page], bodyFont, contentRight - margin, false);
		scrollPos = 0;

		pageIndex = page;
	}

	/**
	 * Closes the menu and selects the first option. The menu width fits the widest label.
	 */
	private void setOptions(String[] options) {
		optionsOpen = false;
		optionIndex = 0;

		this.options = options;

		optionsWidth = 0;
		for (int i = 0; i < options.length; i++) {
			if (BitmapFont.stringWidth(menuFont, options[i]) + 6 > optionsWidth) // 3px pad on L/R
				optionsWidth = BitmapFont.stringWidth(menuFont, options[i]) + 6;
		}
	}

	protected final void hideNotify() {
		// Frees the buffer, images and fonts while hidden. showNotify must rebuild them before any
		// paint.
		buffer = null;
		arrowUp = null;
		arrowDown = null;

		BitmapFont.removeFont(bodyFont);
		BitmapFont.removeFont(fontNormal);
		BitmapFont.removeFont(fontHighlight);

		switch (type) {
		case TUTORIAL_SCREENS:
			BitmapFont.removeFont(menuFont);
			BitmapFont.removeFont(titleFont);
			break;
		}
	}

	/**
	 * Scrolls the text or moves the option selection, and marks the
	 * corresponding key as pressed.
	 */
	public final void keyPressed(int keyCode) {
		int gameAction;

		gameAction = getGameAction(keyCode);

		// While the menu is open, up and down move the selection instead of scrolling.
		if (optionsOpen) {
			if (gameAction == Canvas.UP) { // DPAD up
				if (optionIndex > 0)
					optionIndex--;
			} else if (gameAction == Canvas.DOWN) { // DPAD down
				if (optionIndex < options.length - 1)
					optionIndex++;
			}
		} else {
			if (gameAction == Canvas.UP) { // DPAD up
				scrollPos -= SCROLL_STEP;
				if (scrollPos < 0)
					scrollPos = 0; // stop
			} else if (gameAction == Canvas.DOWN) { // DPAD down
				scrollPos += SCROLL_STEP;
				// Clamps so the last page fills the view. With 10 lines and 4 visible, scrolling
				// down from 5 gives 8, which is clamped to 6.
				if (scrollPos + visibleLines > lineStarts.length) {
					scrollPos = lineStarts.length - visibleLines;
					// A page shorter than the view stays at 0.
					if (scrollPos < 0)
						scrollPos = 0; // stop
				}
			}
		}

		// Pressed flags only change the soft key and button highlighting. The action happens on
		// release.
		if (gameAction == Canvas.FIRE) {
			fireDown = true;
		} else if (gameAction == LEFT_SOFT) { // left soft key
			leftSoftDown = true;
		} else if (gameAction == RIGHT_SOFT) { // right soft key
			rightSoftDown = true;
		}

		repaint();
	}

	/**
	 * Switch on the action for the released key.
	 */
	public final void keyReleased(int keyCode) {
		int gameAction;

		gameAction = getGameAction(keyCode);

		if (gameAction == LEFT_SOFT) { // left soft key
			leftSoftDown = false;
			// Back steps to the previous tutorial page, and leaves the screen only from the first
			// page or from the help screen.
			if (type != TUTORIAL_SCREENS) {
				goBack();
			} else if (pageIndex <= 0) {
				goBack();
			} else {
				showPage(pageIndex - 1);
			}
		} else if (gameAction == RIGHT_SOFT) {
			rightSoftDown = false;
			// A single option acts directly. With more options, the right soft key toggles the
			// menu.
			if (options != null) {
				if (options.length == 1) {
					handleOption(options[0]);
				} else {
					optionsOpen = !optionsOpen;
				}
			} else {
				optionsOpen = false;
			}
		} else if (gameAction == Canvas.FIRE) {
			fireDown = false;
			switch (type) {
			case TUTORIAL_SCREENS:
				if (optionsOpen) {
					optionsOpen = false;
					handleOption(options[optionIndex]);
				} else if (pageIndex < pages.length - 1) {
					showPage(pageIndex + 1);
				} else {
					goBack();
				}
				break;
			}
		}

		repaint();
	}

	private void handleOption(String option) {
		if (option == "Next") {
			if (pageIndex < pages.length - 1) {
				showPage(pageIndex + 1);
			} else {
				goBack();
			}
		} else if (option == "SKIP") {
			goBack();
		} else if (option == "DISABLE ALL TUTORIALS") {
			GameOptions.firstRun = false;
			goBack();
		}
	}

	/**
	 * Goes back one screen.
	 */
	private void goBack() {
		// Without a midlet reference, leaving the screen does nothing.
		if (midlet != null)
			midlet.navigate(-1, callbackArgs);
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

	/**
	 * Paints the current page, the soft key labels and the options menu.
	 */
	public final void paint(Graphics g) {
		int y;

		y = contentTop + 1;

		int screenWidth = getWidth();
		int screenHeight = getHeight();
		int start = scrollPos;
		// The number of lines drawn is the smaller of visibleLines and the line count, counted
		// from scrollPos.
		int end = start + (visibleLines < lineStarts.length
						? visibleLines
						: lineStarts.length);
		g.drawImage(buffer, 0, 0, Graphics.LEFT|Graphics.TOP);
		// Clipping keeps lines that overflow from drawing outside the content area.
		g.clipRect(margin, contentTop, contentRight - margin, contentBottom - contentTop);
		if (type == TUTORIAL_SCREENS) {
			BitmapFont.drawString(g, titleFont, titles[pageIndex], margin, contentTop, Graphics.LEFT|Graphics.TOP);
			y += BitmapFont.lineHeight(titleFont) + 2;
		}
		for (int i = start; i < end; i++) {
			// The last line has no following start offset, so it runs to the end of the text.
			if (i + 1 == lineStarts.length) { // last line?
				BitmapFont.drawStringRange(g, bodyFont, pages[pageIndex], lineStarts[i],
						pages[pageIndex].length() - lineStarts[i], margin, y, Graphics.LEFT|Graphics.TOP);
			} else {
				BitmapFont.drawStringRange(g, bodyFont, pages[pageIndex], lineStarts[i],
						lineStarts[i + 1] - lineStarts[i], margin, y, Graphics.LEFT|Graphics.TOP);
			}
			y += BitmapFont.lineHeight(bodyFont);
		}
		// The clip is reset so the arrows and soft key labels can draw outside the content area.
		g.setClip(0, 0, getWidth(), getHeight());
		if (scrollPos > 0)
			g.drawImage(arrowUp, screenWidth - 1, upArrowY, Graphics.RIGHT|Graphics.TOP);
		// The down arrow shows only while lines remain below the view.
		if (end < lineStarts.length)
			g.drawImage(arrowDown, screenWidth - 1, downArrowY, Graphics.RIGHT|Graphics.BOTTOM);
		BitmapFont.drawString(g, leftSoftDown ? fontHighlight : fontNormal,
				"Back", 0, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
		if (options != null) {
			if (options.length > 1)
				BitmapFont.drawString(g, rightSoftDown ? fontHighlight : fontNormal,
						"Options", screenWidth, screenHeight, Graphics.RIGHT|Graphics.BOTTOM);
			else if (options.length == 1)
				BitmapFont.drawString(g, rightSoftDown ? fontHighlight : fontNormal,
						options[0], screenWidth, screenHeight, Graphics.RIGHT|Graphics.BOTTOM);
			if (optionsOpen && options.length > 1) {
				GameOptions.setColors(-2909430, -408205, -6392558);
				// The menu is centred on screen, and each option takes optionHeight plus 2 pixels
				// of spacing.
				int x = (screenWidth - optionsWidth) >> 1;
				int h = options.length * (optionHeight + 2);
				y = (screenHeight - h) >> 1;
				g.setColor(0);
        		g.fillRect(x - (0 + 0), y - (0 + 0), optionsWidth + 2 * 2, h + 1 * 2);
        		g.setColor(0x7f7f7f);
				g.drawRect(x - (1 + 1), y - (1 + 1), optionsWidth + 2 * 2 - 1, h + 1 * 2 - 1);
				g.setColor(0);
				g.fillRect(x - 1, y - 1, optionsWidth + 2, h);
				for (int i = 0; i < options.length; i++) {
					GameOptions.drawButton(g, options[i], menuFont, x, y, optionsWidth, optionHeight,
							Graphics.TOP|Graphics.LEFT, true, optionIndex == i,
							optionIndex == i && fireDown);
					y += optionHeight + 2;
				}
			}
		}
	}

	public final void onStart() {}

	public final void onStop() {}
 	public final void onDispose() {}
}
