/*
 * Static settings and UI helpers shared across screens: flags kept in the record store
 * "bcoptions", a lazily created off-screen image, a button painter that uses colours from
 * setColors, and formatters for money and race distances. loadOptions and saveOptions read and
 * write one record in the same field order: two booleans, an int, then two booleans. A failed load
 * falls back to defaults and a failed save deletes the store. getFee, percentOfTier and
 * getTierLimit map a race's rule and purse, or a tier number, to fixed fractions and counts.
 */
package app.options;

import app.race.RaceSimulator;

import text.BitmapFont;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameOptions
{

	/**
	 * Button palette as setColors stores it: [0] fill for flat buttons, [1] fill otherwise, [2]
	 * border.
	 */
	private static int      colors[] = new int[3];
	
	public static boolean soundEnabled, musicEnabled,
						  hintsEnabled, firstRun;
	
	public static int difficulty;

	public static byte LEVEL_EASY = 0;
	public static byte LEVEL_MEDIUM = 1;
	public static byte LEVEL_HARD = 2;
	
	private static byte level = LEVEL_EASY;
	
	private static int lastIndex = -1;
	
	public static Random random = new Random(System.currentTimeMillis());
	
	private static Image cachedImage;

	public static final void init()
	{
		
	}
	
	/**
	 * Creates the image only on the first call; later calls return it unchanged whatever size they
	 * ask for.
	 */
	public static final Image getBuffer(int width,  int height)
	{
		if (cachedImage == null)
			cachedImage = Image.createImage(width, height);
		
		return cachedImage;
	}
	
	public static final void setColors(int fgRgb, int border, int bg)
	{
		colors[0] = fgRgb;
		colors[2] = border;
		colors[1] = bg;
	}

	public static final void drawButton(Graphics graphics, String text, int fontID, int x, int y,
										  int width, int height, int alignment, boolean flat, boolean border,
										  boolean focus)
	{
		int origColor = graphics.getColor();

		int textWidth = BitmapFont.stringWidth(fontID, text);
		int textHeight = BitmapFont.lineHeight(fontID);

		// Drops trailing characters until the text fits the width; the text is then centred in the
		// box whatever the alignment.
		while (textWidth > width)
		{
			text = text.substring(0, text.length() - 1);
			textWidth = BitmapFont.stringWidth(fontID, text);
		}

		// Turns the anchor into the top-left corner; HCENTER|VCENTER with x 88, y 102 and a 60×20
		// box gives (58, 92).
		if ((alignment & Graphics.VCENTER) == Graphics.VCENTER)			// Y alignment
		{
			y -= height >> 1;
		}
		else if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM)
		{
			y -= height;
		}

		if ((alignment & Graphics.HCENTER) == Graphics.HCENTER)			// X alignment
		{
			x -= width >> 1;
		}
		else if ((alignment & Graphics.RIGHT) == Graphics.RIGHT)
		{
			x -= width;
		}
		
		if (flat)
			graphics.setColor(colors[0]);
		else
			graphics.setColor(colors[1]);
		
		graphics.fillRect(x, y, width, height);
		// The border is two nested one-pixel rectangles; focus redraws the inner one in a fixed
		// colour.
		if (border)
		{
			graphics.setColor(colors[2]);
			
			graphics.drawRect(x, y, width-1, height-1);
			graphics.drawRect(x+1, y+1, width-3, height-3);
		}
		
		BitmapFont.drawString(graphics, fontID, text, x + ((width >> 1) - (textWidth >> 1)), y + ((height >> 1) - (textHeight >> 1)),
						  Graphics.TOP | Graphics.LEFT);
		
		if (focus)
		{
			graphics.setColor(1);
			graphics.drawRect(x+1, y+1, width-3, height-3);
		}
		
		// Restores the caller's colour so drawing after the button is unaffected.
		graphics.setColor(origColor);
	}	


	/**
	 * Clears sb and writes num as dollars: with forceAbbreviation and num above 9999, the leading
	 * thousands or millions, at most two truncated decimals and K or M; otherwise the full figure
	 * in comma groups.
	 */
	public static final void formatNumber(StringBuffer sb, int num, boolean forceAbbreviation)
	{
		int nextPower, origNum;
		
		nextPower = num > 999999 ? 1000000 : 1000;

		origNum = num;
		int digits = 0;
		sb.setLength(0);
		sb.append('$');

		if (num > 9999 && forceAbbreviation)
		{
			// 1234567 gives "$1", then digits 2 and 3 make "$1.23M"; 12050 gives "$12.05K"; 12000
			// stops at "$12K" because nothing remains.
			sb.append(num / nextPower);

			num = num % nextPower;
			if (num > 0)
			{
				sb.append('.');
				while (num > 0 && digits < 2)
				{
					nextPower /= 10;

					sb.append(num / nextPower);

					num = num % nextPower;
					digits++;
				}
			}

			sb.append(origNum > 999999 ? 'M' : 'K');
		}
		else if (num == 0)
		{
			sb.append('0');
		}
		else
		{
			// Walks three-digit groups from billions down, skipping groups while only '$' is
			// written and zero-padding later ones; a comma follows every group but the units, so
			// 1234567 becomes "$1,234,567".
			for (int power = 1000000000; power > 0;
					power /= 1000)
			{
				int row = num / power;
				if (sb.length() > 1 && row < 100)
				{
					sb.append('0');
					if (row < 10)
						sb.append('0');
				}

				if (sb.length() > 1 || row > 0)
					sb.append(row);
				if (power > 999 && sb.length() > 1)
					sb.append(',');
				num = num % power;
			}
		}
	}

	public static final String formatCount(int number,  boolean forceAbbreviation)
	{
		StringBuffer sb = new StringBuffer();

		formatNumber(sb, number, forceAbbreviation);

		return sb.toString();
	}

	public static final int getFee(RaceSimulator race)
	{
		// Integer share of the purse: a twentieth when winsRule is 2, a fortieth otherwise, so a
		// purse of 1000 gives 50 or 25.
		return race.winsRule == 2 ? (race.purse / 20) : (race.purse / 40);
	}

	public static final int percentOfTier(int tier, int value)
	{
		// Tiers 1 to 4 take 60, 25, 10 and 5 percent, truncated, so 999 at tier 2 gives 249; any
		// other tier gets 0.
		switch (tier)
		{
			case 1:
				return (value * 60) / 100;
			case 2:
				return (value * 25) / 100;
			case 3:
				return (value * 10) / 100;
			case 4:
				return (value * 5) / 100;
		}

		return 0;
	}

	public static final int getTierLimit(int tier)
	{
		// Tier 4 and any tier outside 1 to 3 give 0.
		switch (tier)
		{
			case 1:
				return 10;

			case 2:
				return 6;


			case 3:
				return 3;

			default:
				return 0;
		}
	}
	
	/**
	 * A distance in half furlongs: 16 or more is counted in sixteenths of a mile and tagged 'M',
	 * less in furlongs and halves tagged 'F'; 40 becomes "2 1/2M" and 3 becomes "1 1/2F".
	 */
	public static final String formatDistance(int distance)
	{
		StringBuffer sb = new StringBuffer();

		int divisor = distance >= 16 ? 16 : 2;
		int remainder = distance%divisor;
		sb.append(Integer.toString(distance/divisor));

		if (remainder > 0)
		{
	
			// Halves both terms while the remainder is even, reducing the fraction; 20 leaves
			// 4/16, which becomes 1/4 and gives "1 1/4M".
			while ((remainder & 1) == 0)
			{
				remainder >>= 1;
				divisor >>= 1;
			}

			sb.append(" " + Integer.toString(remainder) + "/" + Integer.toString(divisor));
		}

		sb.append(distance >= 16 ? 'M' : 'F');

		return sb.toString();
	}

       public static final void loadOptions()
	{
	  
	  RecordStore rsOptions = null;
	  try
	  {
		  // Opened without creating it, so a missing store throws and lands in the defaults below.
		  rsOptions = RecordStore.openRecordStore("bcoptions", false);
		  
		  RecordEnumeration enum1 = rsOptions.enumerateRecords(null, null, false);
		  
		  // Reads the first record found, in the order saveOptions writes; the int goes through
		  // setDifficulty so that the two booleans after it line up.
		  DataInputStream dis = new DataInputStream(
			                       new ByteArrayInputStream(enum1.nextRecord()));
		  
		  soundEnabled = dis.readBoolean();
		  musicEnabled = dis.readBoolean();
		  setDifficulty(dis.readInt());
		  hintsEnabled = dis.readBoolean();
		  firstRun = dis.readBoolean();
		  dis.close();
		  rsOptions.closeRecordStore();
		  
	  } 
	  catch (Exception e)
      {
		 // if we couldnt load options, set some default values...
		 firstRun = true;
		 soundEnabled = true;
		 musicEnabled = true;
		 setDifficulty(5);
		 hintsEnabled = false;
		 
		 // Any failure, such as an empty store or a short record, ends here, and a store opened
		 // before it is closed.
		 if (rsOptions != null)
		 {
	         try { rsOptions.closeRecordStore(); } catch (RecordStoreException ex) { }
	     }
      }
	  
	  rsOptions = null;
    }

	public static final void saveOptions()
	{
	  RecordStore rsOptions = null;
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	  DataOutputStream dos = new DataOutputStream(baos);
	  try
	  {
		// Creates the store when absent; the record layout mirrors loadOptions.
		rsOptions = RecordStore.openRecordStore("bcoptions", true);
		dos.writeBoolean(soundEnabled);
		dos.writeBoolean(musicEnabled);
		dos.writeInt(difficulty);
		dos.writeBoolean(hintsEnabled);
		dos.writeBoolean(firstRun);
		byte b[] = baos.toByteArray();

		// Keeps a single record: the first save adds it, and later saves overwrite the first
		// record enumerated.
		if (rsOptions.getNumRecords() == 0)
		{
			rsOptions.addRecord(b, 0, b.length);
		}
		else
		{
			RecordEnumeration enum1 = rsOptions.enumerateRecords(null, null, false);
			int id = enum1.nextRecordId();
			rsOptions.setRecord(id, b, 0, b.length);
		}
		dos.close();
		rsOptions.closeRecordStore();
		} catch (Exception e)
        {
		  // On any failure the whole store is deleted, so the next loadOptions falls back to
		  // defaults.
		  try {
			  if (rsOptions != null)
			    rsOptions.closeRecordStore();
			  
			  RecordStore.deleteRecordStore("bcoptions");
		  } catch (RecordStoreException ex1)
		  {
		  }
	    }
		rsOptions = null;
    }

	public static final void setSoundEnabled(boolean value)
	{
	}

	public static final void setMusicEnabled(boolean value)
	{
	}
	
	public static final void setDifficulty(int value)
	{
	}

	public static final void setHints(boolean value)
	{
		if (hintsEnabled != value)
			hintsEnabled = value;
	}

	public static final void setLevel(byte value)
	{
	}

	public static final byte getLevel()
	{
		return level;
	}
}
