/*
 * Runs the menu screen as a small state machine. The states are 0 (first menu), 1 (race menu), 3
 * (options), 4 (end-of-season menu) and 5 (game over). handleEvent picks the starting state from
 * the saved owner. pushState and popState keep a stack of earlier states and selections so that
 * Back can return. showNotify draws a static background into an off-screen image and loads the
 * fonts, and hideNotify frees them. Key presses move the selection and show a pressed look, while
 * key releases carry out the chosen entry. In state 5 a timer task slides a dialog across the
 * screen until a key is released.
 */
package app.core;

import com.ralvidor.bc.midlet.MainBC;
import core.Screen;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.options.GameOptions;
import app.race.CalendarMath;
import app.race.HorseRecordStore;
import app.race.Owner;
import app.race.RaceCalendarStore;
import app.ui.GameCanvasScreen;
import net.GatewayClient;
import text.BitmapFont;
import text.TextBox;

public class MainMenuCanvas extends GameCanvasScreen implements Screen
{       
    private MainBC midlet;
	/**
	 * Current menu state; the value decides which items array is shown and which keys act.
	 */
	private int state = 0;
	/**
	 * Parallel stacks of earlier states and their selected indexes. With five slots, no more than
	 * five pushes may be pending.
	 */
	private int stateStack[] = new int[5];
	private int selectionStack[] = new int[5];
	private int stackDepth = 0;

	private final String 
		mainMenuItems[] = {
			"New Game",
			"POCKET GUIDE",
			"Options",
			"Exit",
		},
		raceMenuItems[] = {
			"Visit Stables",
			"Race/Wager",
			"POCKET GUIDE",
			"Options",
			"Retire",
			"Exit",
		},
		seasonMenuItems[] = {
			"Breeders'Cup",
			"New Season",
			"POCKET GUIDE",
			"Options",
			"Retire",
			"Exit",
		};

    /**
     * Clears the stack, then chooses the game-over screen for a saved owner with less than 1 in
     * funds and no horse, the race menu for any other saved owner, and the first menu otherwise.
     * Ids 2 and 10 match the ids the options entries pass to navigate, so these events reopen
     * options above the base menu.
     */
    public final void handleEvent(int eventId, Object data[]) {
		Owner owner = Owner.getInstance();
		stackDepth = 0;
		if(owner.isSaved()) {
			if(owner.funds < 1 && owner.horse==null)
				showState(5);
			else
				showState(1);
		} else 
			showState(0);
		if (eventId == 2 || eventId == 10) {
			pushState(3);
		}
	}
        
	public final void setMidlet(MainBC midlet) {
		this.midlet = midlet;
    }

    public final void onStart()   {
    }

	public final void onStop() {
    }

    public final void onDispose() {
    }

	private int canvasWidth;
	private int canvasHeight;
	private int textOffsetY;
	private int itemSpacing;
    private int scrollOffset, menuTop, menuViewHeight, headerHeight;
    private Image buttonImage;
	private Image selectorImage;
	private Image upArrowImage;
	private Image downArrowImage;
    private Image backBuffer;
    private Graphics bufferGraphics;
	private int titleFont, selectedFont, headerFont;
	private int itemFont;
	private int gameOverFont = -1;
	private String items[];
	/**
	 * Any failed image or font load releases everything and returns with ready still false, so
	 * paint draws nothing.
	 */
	private void loadResources()
    {
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		bufferGraphics = getGraphics();
		backBuffer = GameOptions.getBuffer(canvasWidth, canvasHeight);
		Graphics graphics = backBuffer.getGraphics();
		try{
			graphics.drawImage(Image.createImage("/mm_bg.png"),0,0,20);
			Image img;
			img=Image.createImage("/m_top.png");
			graphics.drawImage(img,0,0,20);
			headerHeight = img.getHeight();
			img=Image.createImage("/m_lstop.png");
			graphics.drawImage(img,0,headerHeight,20);
			graphics.drawImage(Image.createImage("/m_ls.png"),0,headerHeight+img.getHeight(),20);
			img = Image.createImage("/mm_bcl.png");
			// Anchor 17 (TOP|HCENTER) centres this image horizontally just below the header strip.
			graphics.drawImage(img,getWidth()>>1,headerHeight,17);
		}catch (Exception e){
			releaseResources();
			return;
		}
		try 
		{                
			//Create the title font
			titleFont = BitmapFont.addImage(Image.createImage("/font/f_ih"));
			BitmapFont.setSpacing(titleFont,-5,0);

			selectedFont = BitmapFont.addImage(Image.createImage("/font/f_gqo"));	
			BitmapFont.setSpacing(selectedFont,-2,0);

			//Create the normal option text font
			itemFont = BitmapFont.addImage(Image.createImage("/font/f_wqo"));
			BitmapFont.setSpacing(itemFont,-2,0);

			//Create the header info font
			headerFont = BitmapFont.addImage(Image.createImage("/font/f_yqo"));
			BitmapFont.setSpacing(headerFont,-2,0);

			//Load up everything else
			buttonImage = Image.createImage("/mm_b.png");
			selectorImage = Image.createImage("/mm_bs.png");
			upArrowImage = Image.createImage("/m_up.png");
			downArrowImage = Image.createImage("/m_dn.png");
		}catch (Exception e){
			releaseResources();
			return;
		}
       
		// Centres text vertically on a button. For example, a 30-pixel button and a 20-pixel line
		// give an offset of 5.
		textOffsetY = (buttonImage.getHeight() - BitmapFont.lineHeight(itemFont))>>1;
		itemSpacing = 2 + buttonImage.getHeight();
		scrollOffset = 0;
		// The visible menu is a window four buttons tall at the bottom of the screen. For example,
		// a height of 320 and a spacing of 32 give menuTop 192 and a window 128 tall.
		menuTop = canvasHeight - 4*itemSpacing;
		menuViewHeight = 4*itemSpacing;
		selectPressed = false;
		backPressed = false;
		ready = true;
    }

	private void releaseResources()
	{
		ready = false;
		bufferGraphics = null;
		backBuffer = null;
		buttonImage = null;
		selectorImage = null;
		upArrowImage = null;
		downArrowImage = null;
		// Font ids are reset to -1 after removal so that later removals and checks see them as
		// unloaded.
		BitmapFont.removeFont(titleFont);
		BitmapFont.removeFont(itemFont);
		BitmapFont.removeFont(selectedFont);
		BitmapFont.removeFont(headerFont);
		titleFont = -1;
		itemFont = -1;
		selectedFont = -1;
		headerFont = -1;
		System.gc();
	}

	private void pushState(int newState)
	{
		stateStack[stackDepth]=state;
		selectionStack[stackDepth++]=selectedIndex;
		showState(newState);
	}
	private void popState()
	{
		if(stackDepth>0)
		{
			stackDepth--;
			// showState resets selectedIndex to 0, so the saved selection must be restored after
			// it, not before.
			showState(stateStack[stackDepth]);
			selectedIndex=selectionStack[stackDepth];
		}
	}
	private void showState(int state)
	{
		switch(state)
		{
		case 0:
			RaceBrowserScreen.resetCache();
			items = mainMenuItems;
			break;
		case 1:
			items = raceMenuItems;
			break;
		case 3:
			items = optionsMenuItems();
			break;
		case 4:
			items = seasonMenuItems;
			break;
		case 5://Game over
			// Game over is shown once per showing of the screen. A second request falls through to
			// the first menu, and the early return keeps that inner call's state.
			if(gameOverShown){
				showState(0);
				return;
			}
			gameOverShown = true;
			try{
				gameOverFont = 
				BitmapFont.addImage(Image.createImage("/font/f_yih"));
				BitmapFont.setSpacing(gameOverFont,-5,0);
			}
			catch(IOException e){}
			gameOverDialog = new TextBox(getWidth()*2/3, gameOverFont, "Out of cash!\n\n\nGame Over");
			gameOverDialog.setBorderColor(0xffffffff);
			gameOverDialog.setBackgroundColor(0xffffffff);
			// The dialog starts just past the right edge and is centred vertically. AnimationTask
			// then slides it in.
			gameOverDialog.setPosition(getWidth(),
					(getHeight()-gameOverDialog.getHeight())>>1);
			// Any earlier animation timer is cancelled so that only one task moves the dialog.
			if(timer!=null)
				timer.cancel();
			timer = new Timer();
			startTime = System.currentTimeMillis();
			// The period is 10000/120, which is 83 ms in integer division.
			timer.schedule(new AnimationTask(this), 0, 10000/120);
			break;
		case 2:
		}
		selectedIndex=0;
		selectPressed = false;
		this.state = state;
		scrollOffset = 0;
	}
	/**
	 * Labels are rebuilt each time so the On/Off text follows the current flags. Callers reassign
	 * items after every toggle.
	 */
	private String[] optionsMenuItems(){
		String entries[] = {
			"TUTORIALS "+(GameOptions.firstRun?"On":"Off"),
			"Net Races "+(GameOptions.hintsEnabled?"On":"Off"),
			"CREDITS",
		};
		return entries;
	}
	private int selectedIndex;
	private boolean selectPressed, backPressed;

    private void refresh()
    {
		// When the calendar reaches its last slot while the race menu is showing, the menu
		// switches to the end-of-season items.
		if(CalendarMath.getCurrentSlot()==CalendarMath.maxSlot && state==1)
			showState(4);
		// Scrolls so the selected button stays in the window. For example, with spacing 32, a
		// window of 128 and index 4, the button's bottom is at 158, which exceeds 128, so the
		// offset becomes 128-160=-32. Moving back to index 0 then puts its top above menuTop and
		// the offset returns to 0.
		if(scrollOffset+menuTop+selectedIndex*itemSpacing < menuTop)
			scrollOffset =
				-(selectedIndex*itemSpacing);
		else if (scrollOffset+menuTop+selectedIndex*itemSpacing + buttonImage.getHeight() >
				menuTop+menuViewHeight)
			scrollOffset = 
				menuViewHeight - (selectedIndex*itemSpacing + itemSpacing);

        // Draws with the canvas graphics from getGraphics and then calls flush, instead of waiting
        // for a repaint.
        paint(bufferGraphics);
		flush();
    }

	private void startNewSeason(){
		// The slot is reset before showState(1), so the next refresh does not switch straight back
		// to the season menu.
		CalendarMath.setCurrentSlot(1);
		if(Owner.getInstance().horse!=null)
			Owner.getInstance().horse.advance(false);
		HorseRecordStore.getInstance().refreshRecords();
		RaceCalendarStore.getInstance().resetStore();
		RaceBrowserScreen.resetCache();
		showState(1);
	}

	private void setHintsEnabled(boolean hints)
	{
		// Nothing happens unless the flag changes. Turning hints on hands off to screen 10 without
		// setting the flag here; turning them off sets it and logs the gateway client out.
		if(hints!=GameOptions.hintsEnabled)
		{
			if(hints)
				midlet.navigate(10,null);
			else
			{
				GameOptions.setHints(hints);
				GatewayClient.getInstance().logout();
			}
		}
	}

    public final void showNotify() {
		gameOverShown = false;
		loadResources();
		refresh();
	}

    public final void hideNotify() {
		if(timer!=null)
			timer.cancel();
		if(gameOverFont!=-1){
			BitmapFont.removeFont(gameOverFont);
			gameOverFont=-1;
		}
		releaseResources();
    }
	
    public final void paint(Graphics g) {
		if(!ready){
			return;
		}

		// The clip is saved because the item loop narrows it to the menu window, and the arrows,
		// Back label and dialog must draw outside that window.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		g.drawImage(backBuffer,0,0,20);
		if(state!=5)
			BitmapFont.drawString(g, titleFont, "Main Menu", canvasWidth, 0, 24);

		if(state==1 || state==4){
			int currentSlot = CalendarMath.getCurrentSlot();
			String title = CalendarMath.getMonthName(CalendarMath.findMonthIndex(currentSlot)) +
				" " + CalendarMath.toDayOfMonth(currentSlot);
			BitmapFont.drawString(g, headerFont, title,10,headerHeight+2, 20);

			title = GameOptions.formatCount(Owner.getInstance().funds, false);
			BitmapFont.drawString(g, itemFont,title,canvasWidth-2,headerHeight+2,24);
			// The label is right-aligned to end at the point where the right-aligned amount
			// begins.
			BitmapFont.drawString(g, headerFont,"CASH:",canvasWidth-BitmapFont.stringWidth(itemFont,title),headerHeight+2,24);
		}else if(state==5){
			gameOverDialog.paint(g);
			return;
		}
		
		int y = scrollOffset + menuTop;
		// Short lists are pushed down so they sit at the bottom of the window. For example, 3
		// items move down one spacing.
		if(items.length<4)
			y += (4 - items.length)*itemSpacing;
		// The selector is drawn behind the buttons and centred on the selected one with anchor 3
		// (HCENTER|VCENTER).
		g.drawImage(selectorImage, (canvasWidth >> 1), y + selectedIndex*itemSpacing +
				(buttonImage.getHeight()>>1), 3);

		// Apply clipping for menu area
		g.clipRect(0, menuTop, canvasWidth, menuViewHeight);
        for(int i = 0; i < items.length; i++)
        {
			g.drawImage(buttonImage, canvasWidth>>1, y, 17);
			if(selectPressed && selectedIndex==i)
				BitmapFont.drawString(g, selectedFont, items[i], canvasWidth >> 1, y + textOffsetY, 17);
			else
				BitmapFont.drawString(g, itemFont, items[i], canvasWidth >> 1, y + textOffsetY, 17);
			y += itemSpacing;
        }
		g.setClip(cx, cy, cw, ch);

		if(scrollOffset<0)
			g.drawImage(upArrowImage, ((canvasWidth-buttonImage.getWidth())>>1)-2,
					menuTop+(buttonImage.getHeight()>>1) , 10);
		// The down arrow shows while items remain below the window. For example, 6 items take 192
		// pixels against a window of 128.
		if(scrollOffset+items.length*itemSpacing>menuViewHeight)
			g.drawImage(downArrowImage, ((canvasWidth-buttonImage.getWidth())>>1)-2,
						menuTop + menuViewHeight-(buttonImage.getHeight()>>1) , 10);
		if(stackDepth>0)
			BitmapFont.drawString(g, backPressed?selectedFont:itemFont, "Back",0,canvasHeight, 36);
		if(retireDialog!=null){
			retireDialog.paint(g);
			GameOptions.setColors(-2909430, -408205, -6392558);
			int x = retireDialog.getX()+4;
			int buttonY = retireDialog.getY()+retireDialog.getHeight()-4;
			int w = 6+BitmapFont.stringWidth(itemFont, "Retire");
			int h = 2 + BitmapFont.lineHeight(itemFont);
			// The left button confirms and the right button cancels. dialogSelection picks the
			// outlined one, and the highlighted flag shows it as pressed.
			GameOptions.drawButton(g, "Retire",itemFont,x,buttonY,w,h,
					36, true, dialogSelection==0,yesHighlighted);
			GameOptions.drawButton(g, "CANCEL",itemFont,
					x+retireDialog.getWidth()-w-8,buttonY,w,h,
					36, true, dialogSelection==1,cancelHighlighted);
		}
    }

	private boolean yesHighlighted, cancelHighlighted;
	public final void keyPressed(int keyCode) {
		// The game over dialog has no menu to move in; it only waits for a key release.
		if(state==5)
			return;
		int act = getGameAction(keyCode);
		// With the retire dialog open, FIRE only marks the selected button as pressed; the choice
		// happens on release.
		if(retireDialog!=null && act==8){
			if(dialogSelection==0){
				yesHighlighted=true;
				cancelHighlighted=false;
				repaint();
			}else{
				yesHighlighted=false;
				cancelHighlighted=true;
				repaint();
			}
			return;
		}
		switch(act)
		{
		case 1://UP
			selectedIndex = selectedIndex - 1;
			if(selectedIndex<0)
				selectedIndex=0;
			break;
		case 2://LEFT
			// Only the options list reacts to left and right. Each change rebuilds the labels so
			// the new value is shown.
			if(state==3){
				if(items[selectedIndex].startsWith("Music")){
					GameOptions.setSoundEnabled(false);
				}else if(items[selectedIndex].startsWith("SFX")){
					GameOptions.setMusicEnabled(false);
				}else if(items[selectedIndex].startsWith("Volume")){
					GameOptions.setDifficulty(GameOptions.difficulty-1);
				}else if(items[selectedIndex].startsWith("TUTORIALS")){
					GameOptions.firstRun=false;
				}
				items = optionsMenuItems();
			}
			break;
		case 5://RIGHT
			if(state==3){
				if(items[selectedIndex].startsWith("Music")){
					GameOptions.setSoundEnabled(true);
				}else if(items[selectedIndex].startsWith("SFX")){
					GameOptions.setMusicEnabled(true);
				}else if(items[selectedIndex].startsWith("Volume")){
					GameOptions.setDifficulty(GameOptions.difficulty+1);
				}else if(items[selectedIndex].startsWith("TUTORIALS")){
					GameOptions.firstRun=true;
				}
				items = optionsMenuItems();
			}
			break;
		case 6://DOWN
			selectedIndex = selectedIndex + 1;
			if(selectedIndex>=items.length)
				selectedIndex=items.length-1;
			break;
		case 8://SELECT
			selectPressed = true;
			break;
		case 20://Back
			backPressed=true;
			break;
		default:
			break;
		}
		refresh();
    }
		
	private int dialogSelection;
	private void openRetireDialog(){
		yesHighlighted=false;
		cancelHighlighted=false;
		retireDialog = new TextBox(getWidth()*2/3, itemFont,"RETIRING WILL END YOUR CURRENT GAME.\n\nARE YOU SURE?\n\n\n");
		retireDialog.setBackgroundColor(0x26465b);
		retireDialog.setBorderColor(0xffd73c);
		retireDialog.setPosition((getWidth()/6), (getHeight()-retireDialog.getHeight())>>1);
		// The dialog opens with CANCEL selected.
		dialogSelection=1;
	}
	
    public final void keyReleased(int keyCode) {
		if(state==5){
			// Keys are ignored for the first second so the game-over screen is not dismissed at
			// once. After that, any release stops the animation and starts a fresh game.
			if((System.currentTimeMillis()-startTime)>1000){
				if(timer!=null)
					timer.cancel();
				BitmapFont.removeFont(gameOverFont);
				gameOverFont=-1;
				resetGame();
				refresh();
			}
			return;
		}
		int act = getGameAction(keyCode);
		if(retireDialog!=null){
			if(act==Canvas.LEFT){
				dialogSelection=0;
				repaint();
			}else if(act==Canvas.RIGHT){
				dialogSelection=1;
				repaint();
			}else if(act==Canvas.FIRE){
				// Confirming pops the state first and then resets, so the screen ends in the first
				// menu. Either choice closes the dialog.
				if(dialogSelection==0){
					popState();
					resetGame();
				}
				retireDialog=null;
				repaint();
			}
			return;
		}
		switch(act){
		case Canvas.LEFT:
			if(items[selectedIndex].startsWith("Net Races")){
				setHintsEnabled(false);
				items=optionsMenuItems();
			}
			break;
		case Canvas.RIGHT:
			if(items[selectedIndex].startsWith("Net Races")){
				setHintsEnabled(true);
				items=optionsMenuItems();
			}
			break;
		case Canvas.FIRE:
			selectPressed = false;
			// The == test compares references. It matches because items holds these same string
			// literals. Labels built by concatenation in optionsMenuItems never match and fall
			// through to the prefix checks under state 3.
			if(items[selectedIndex]=="New Game")
				midlet.navigate(8,null);
			else if(items[selectedIndex]=="Breeders'Cup")
				midlet.navigate(1,null);
			else if(items[selectedIndex]=="New Season")
				startNewSeason();
			else if(items[selectedIndex]=="POCKET GUIDE")
				midlet.navigate(4,null);
			else if(items[selectedIndex]=="Options")
				pushState(3);
			else if(items[selectedIndex]=="Exit")
				midlet.navigate(-1,null);
			else if(items[selectedIndex]=="Visit Stables")
				midlet.navigate(9,null);
			else if(items[selectedIndex]=="Race/Wager")
				midlet.navigate(11,null);
			else if (items[selectedIndex]=="Retire")
				openRetireDialog();
			else if (items[selectedIndex]=="CREDITS")
				midlet.navigate(2,null);
			else if(state==3)
			{
				if (items[selectedIndex].startsWith("Music"))
					GameOptions.setSoundEnabled(!GameOptions.soundEnabled);
				else if (items[selectedIndex].startsWith("SFX"))
					GameOptions.setMusicEnabled(!GameOptions.musicEnabled);
				else if (items[selectedIndex].startsWith("TUTORIALS"))
					GameOptions.firstRun=!GameOptions.firstRun;
				else if (items[selectedIndex].startsWith("Net Races"))
					setHintsEnabled(!GameOptions.hintsEnabled);
				items = optionsMenuItems();
			}
			break;
		case Canvas.UP:
		case Canvas.DOWN:
			break;
		case 20://Back
			backPressed=false;
			popState();
			break;
		default:
			break;
		}
		refresh();   
	}

	private void resetGame()
	{
		// Clears the owner, the horse records, the race calendar and the race browser state, then
		// returns to the first menu.
		Owner.reset();
		HorseRecordStore.deleteStore();
		RaceCalendarStore.destroy();
		RaceBrowserScreen.resetState();
		showState(0);
	}

	private Timer timer;
	private long startTime;
	private boolean gameOverShown, ready=false;
	private TextBox gameOverDialog,retireDialog;
	private static final class AnimationTask extends TimerTask{
		public AnimationTask(MainMenuCanvas screen){
			this.screen = screen;
		}
		private MainMenuCanvas screen;

		/**
		 * Runs every 83 ms and cancels itself once the state leaves 5. Each tick moves the dialog
		 * 4 pixels left, and once its right edge passes 0 it restarts at the right edge. For
		 * example, on a 240-wide screen with a 160-wide dialog, one pass takes about 100 ticks.
		 */
		public void run(){
			if(screen.state!=5)
				cancel();
			int x = screen.gameOverDialog.getX();
			// Shift binds weaker than subtraction, so the y value is half of the screen height
			// minus the dialog height.
			screen.gameOverDialog.setPosition(x-4, screen.getHeight()-screen.gameOverDialog.getHeight() >>1);
			if(screen.gameOverDialog.getX()+screen.gameOverDialog.getWidth() < 0)
				screen.gameOverDialog.setPosition(screen.getWidth(), screen.getHeight()-screen.gameOverDialog.getHeight() >>1);
			screen.repaint();
		}
	}
}
