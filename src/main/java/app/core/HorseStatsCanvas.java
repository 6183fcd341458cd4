/*
 * Shows one horse's details on a single screen that is drawn once into an off-screen image and
 * then copied to the canvas on each paint. handleEvent stores the horse taken from data[0].
 * showNotify then builds the image: the header strips, the title, a coat picture, the labelled
 * fields, the lifetime record row and the earnings. hideNotify drops the image and fonts again. A
 * press of game action 20 switches the "Back" label to its pressed font, and the release navigates
 * away.
 */
package app.core;

import com.ralvidor.bc.midlet.MainBC;
import core.Screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.options.GameOptions;
import app.race.Horse;
import app.ui.GameCanvasScreen;
import text.BitmapFont;

public class HorseStatsCanvas extends GameCanvasScreen implements Screen {

    private MainBC midlet;
    private Horse horse;
	/**
	 * The stats image is built only in showNotify, so the horse must arrive before the screen is
	 * shown; a later call just repaints the image already built.
	 */
	public final void handleEvent(int eventId, Object data[]) {
        horse = (Horse)data[0];
        repaint();
    }
 
    public final void keyPressed(int keyCode) {
		// Only sets the highlight; the navigation waits for the key release, so the pressed "Back"
		// label is visible for the length of the press.
		if (getGameAction(keyCode)==20) {
			backPressed=true;
			repaint();
		}
	}

	public final void keyReleased(int keyCode) {
		int act = getGameAction(keyCode);
		if (act==20) {
			backPressed=false;
			repaint();
			// navigate(-1, null) is called only once setMidlet has supplied a midlet.
			if (midlet != null)
				midlet.navigate(-1, null);
		}
    }
	  
	 
    protected final void showNotify() {
		// Rebuilt on every showing because hideNotify discards the image and fonts.
		buildStatsImage();
    }

    protected final void hideNotify() {
		backBuffer=null;
		BitmapFont.removeFont(normalFont);
		BitmapFont.removeFont(pressedFont);
		BitmapFont.removeFont(textFont);
    }


    public final void paint(Graphics g)  {
		// Anchor 20 is TOP|LEFT. The "Back" label is drawn at the bottom-left corner with anchor
		// 36 (BOTTOM|LEFT).
		g.drawImage(backBuffer,0,0,20);
		BitmapFont.drawString(g,
				backPressed?pressedFont:normalFont,
				"Back",0,getHeight(),36);
    }

	private int textFont;
	private Image backBuffer;
	private int normalFont,pressedFont;
	private boolean backPressed;
	private void buildStatsImage()
	{
		try
		{
			// Painted black first so that any area the strip images do not cover stays black.
			backBuffer = GameOptions.getBuffer(getWidth(), getHeight());
			Graphics bufferGraphics = backBuffer.getGraphics();
			
			bufferGraphics.setColor(0x000000);
			bufferGraphics.fillRect(0,0,getWidth(),getHeight());

			textFont = BitmapFont.addImage(Image.createImage("/font/f_wq"));
			BitmapFont.setSpacing(textFont, 0, 0);
			
			Image img=null;
			int y=0;
			
			img = Image.createImage("/m_top.png");
			bufferGraphics.drawImage(img,0,y,20);
			// y accumulates the strip heights so each strip stacks under the last. The third strip
			// does not advance y, so the fields start 9 pixels below its top edge.
			y += img.getHeight(); img=null;
			
			img = Image.createImage("/m_lstop.png");
			bufferGraphics.drawImage(img,0,y,20);
			y += img.getHeight(); img=null;

			img = Image.createImage("/m_ls.png");
			bufferGraphics.drawImage(img,0,y,20);
			img=null;

			//Create the title font
			int font0 = BitmapFont.addImage(Image.createImage("/font/f_ih"));
			BitmapFont.setSpacing(font0,-5,0);
			// Drawn right-aligned (anchor 24, TOP|RIGHT) 4 pixels from the right edge. The font is
			// used only for this title and is removed at once.
			BitmapFont.drawString(bufferGraphics, font0, "Statistics", getWidth()-4, 3, 24);                
			BitmapFont.removeFont(font0);
			int font1 = BitmapFont.addImage(Image.createImage("/font/f_yq"));
			BitmapFont.setSpacing(font1,0,1);

			y += 9;
			// The lifetime record starts below the horse picture
			int recordTop = 0;
			// The coat picture is chosen from getStat(2) for values 0 to 3 and drawn right-aligned
			// at the current y. If it fails to load, recordTop stays 0 and the record section is
			// drawn from the top.
			try{
				String horseFile=null;
				switch(horse.getStat(2)){
					case 0:
						horseFile = "/sv_horses_grey.png";
						break;
					case 1:
						horseFile = "/sv_horses_bay.png";
						break;
					case 2:
						horseFile = "/sv_horses_brown.png";
						break;
					case 3:
						horseFile = "/sv_horses_black.png";
						break;
				}
				img = Image.createImage(horseFile);
				bufferGraphics.drawImage(img, getWidth()-2, y, 24); recordTop = y+img.getHeight(); img=null;
			}catch(IOException e){
			}

			BitmapFont.drawString(bufferGraphics, font1, "NAME:",5,y, 20);
			// Each value starts right after its label, at 5 plus the label width.
			BitmapFont.drawString(bufferGraphics, textFont, horse.getName(), 5+BitmapFont.stringWidth(font1,"NAME:"), y, 20);
			y+=BitmapFont.lineHeight(font1)+3;
			BitmapFont.drawString(bufferGraphics, font1, "OWNER:",5,y, 20);
			y+=BitmapFont.lineHeight(font1)+3;
			BitmapFont.drawString(bufferGraphics, font1, "AGE:",5,y, 20);
			BitmapFont.drawString(bufferGraphics, textFont, Integer.toString(horse.getStat(0)), 5+BitmapFont.stringWidth(font1,"AGE:"), y, 20);
			y+=BitmapFont.lineHeight(font1)+3;
			BitmapFont.drawString(bufferGraphics, font1, "TYPE:",5,y, 20);
			BitmapFont.drawString(bufferGraphics, textFont, horse.getSex(), 5+BitmapFont.stringWidth(font1,"TYPE:"), y, 20);
			y+=3*(BitmapFont.lineHeight(font1)+3);
			int font2 = BitmapFont.addImage(Image.createImage("/font/f_wqo"));
			BitmapFont.setSpacing(font2, -1,0);
			// The record section is placed under the horse picture rather than under the text
			// fields.
			y = recordTop;
			BitmapFont.drawString(bufferGraphics, font2, "LIFETIME RECORD",5,y+3, 20);
			y+=BitmapFont.lineHeight(font2)+3;
			y+=3;
			BitmapFont.removeFont(font2);
			BitmapFont.drawString(bufferGraphics, font1, "STARTS:",5,y, 20);
			// Each count is centred (anchor 17) one text line below its label. For example, with
			// "STARTS:" 40 pixels wide its count is centred at x=25, and the "WIN:" column starts
			// at 5+40+2=47.
			BitmapFont.drawString(bufferGraphics, textFont, Integer.toString(horse.getStat(27)), 5+(BitmapFont.stringWidth(font1,"STARTS:")/2), y+BitmapFont.lineHeight(font1)+3, 17);
			int x = 5+BitmapFont.stringWidth(font1,"STARTS:")+2;
			BitmapFont.drawString(bufferGraphics, font1, "WIN:",x,y, 20);
			BitmapFont.drawString(bufferGraphics, textFont, Integer.toString(horse.getStat(4)), x+(BitmapFont.stringWidth(font1,"WIN:")/2), y+BitmapFont.lineHeight(font1)+3, 17);
			x+= BitmapFont.stringWidth(font1,"WIN:")+2;
			BitmapFont.drawString(bufferGraphics, font1, " PLACE:",x,y, 20);
			BitmapFont.drawString(bufferGraphics, textFont, Integer.toString(horse.getStat(5)), x+(BitmapFont.stringWidth(font1," PLACE:")/2), y+BitmapFont.lineHeight(font1)+3, 17);
			x+= BitmapFont.stringWidth(font1," PLACE:")+2;
			BitmapFont.drawString(bufferGraphics, font1, " SHOW:",x,y, 20);
			BitmapFont.drawString(bufferGraphics, textFont, Integer.toString(horse.getStat(6)), x+(BitmapFont.stringWidth(font1," SHOW:")/2), y+BitmapFont.lineHeight(font1)+3, 17);
			// Skips the label row and the count row, then adds a 6-pixel gap before the earnings
			// line.
			y+= 2*(BitmapFont.lineHeight(font1));
			y+=6;
			BitmapFont.drawString(bufferGraphics, font1, "EARNINGS:",5,y, 20);
			BitmapFont.drawString(bufferGraphics, textFont, GameOptions.formatCount(horse.getStat(19),false), 5+BitmapFont.stringWidth(font1, "EARNINGS:"), y, 20);

			BitmapFont.removeFont(font1);
			// These two fonts outlive the build step because paint uses them for "Back".
			// hideNotify removes them.
			normalFont = BitmapFont.addImage(Image.createImage("/font/f_wqo"));
			BitmapFont.setSpacing(normalFont,-2,0);
			pressedFont = BitmapFont.addImage(Image.createImage("/font/f_gqo"));
			BitmapFont.setSpacing(pressedFont,-2,0);
			
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public final void onStop() {}
	public final void onDispose() {}
	public final void onStart() {}
	public final void setMidlet(MainBC midlet) {
		this.midlet = midlet;
    }
}
