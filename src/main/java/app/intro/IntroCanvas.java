/*
 * Plays a scripted cut-scene. Each tick, run() first executes every script entry stamped with the
 * current frame number, then advances sprite motions and draws the sprite stack, aiming for one
 * tick per 50 ms. Script entries load images into a cache indexed like imagePaths, push sprites
 * onto a stack of fixed-point positions, attach a motion to the top sprite, or pop sprites with or
 * without freeing their image. The constructor selects introScript and playIntro swaps in
 * outroScript. The loop ends on the script's opcode 8 entry, when onStop or hideNotify clears
 * running, or on an exception, and then hands control back through the midlet's navigate call if a
 * midlet was set.
 */
package app.intro;

import core.Screen;

import app.ui.GameCanvasScreen;

import com.ralvidor.bc.midlet.MainBC;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroCanvas extends GameCanvasScreen implements Runnable, Screen
{
   /**
    * Indexed by the image ids that load, show and free entries carry; images[] caches each loaded
    * Image under the same index.
    */
   private static final String[] imagePaths = {
	   "/intro/bc_title0.png",   	// 0
       "/intro/bc_title1.png",		// 1
       "/intro/bc_title2.png",		// 2
       "/intro/bc_title3.png",		// 3
       "/intro/champ0.png",			// 4
       "/intro/champ4.png",			   // 5
       "/intro/cut1.jpg",           // 6
       "/intro/cut2.jpg",		   // 7
       "/intro/cut3.jpg",		   // 8
       "/intro/jockey1.jpg",		// 9
       "/intro/jockey2.jpg",		// 10
       "/intro/jockey3.jpg",		// 11
       "/intro/mag.jpg",			// 12
       "/intro/mag_ntra.png",	// 13
       "/intro/pan.jpg",			// 14
       "/intro/panblur.jpg",		// 15
       "/intro/quick1.jpg",		// 16
       "/intro/quick2.jpg",		   // 17
       "/intro/quick3.jpg",		   // 18
       "/intro/stands.jpg", 		// 19
       "/intro/zoom1.jpg",   		// 20
       "/intro/zoom2.jpg",			// 21
       "/intro/zoom3.jpg",			// 22
       "/intro/zooma1.jpg", 		// 23
       "/intro/zooma2.jpg",			// 24
       "/intro/zooma3.jpg",			// 25
       "/intro/fade0.png",			// 26
       "/intro/fade1.png",		// 27
       "/intro/fade2.png"		// 28
      };
   // an entry of a script (frame, opcode, arguments) spans 1 + argCounts[opcode] ints
   public static final int argCounts[] = {1,2,8,4,2,6,2,2,1};
   
   /**
    * Tick counter compared with each entry's first int; it rises by one per painted tick, so frame
    * 123 comes about 123 × 50 ms ≈ 6.15 s in.
    */
   private int frame;
   private Image images[] = new Image[33];
   /**
    * Written by onStop, onStart and hideNotify and read by the run loop; volatile makes those
    * writes visible to the loop's thread.
    */
   private volatile boolean running = true;
   private Graphics graphics;
   /**
    * The active script is a flat run of entries sorted by frame, and the pointer holds the index
    * of the next unexecuted entry's frame int.
    */
   private int commandList[];
   private int commandListPointer;
   
   private static final Object lock = new Object();
   
   /**
    * Each script must end with an opcode 8 entry, which stops the loop before the pointer can pass
    * the array's end.
    */
   private static final int outroScript[] = {	
	   	0,1,4,				// load champ0.png
	   	0,1,5,				// load champ4.png
	  	0,1,22,				// load zoom3.jpg
	  	1,1,0,				// load bc_title0.png
	  	1,1,1,				// load bc_title1.png
	  	1,1,2,				// load bc_title2.png
	  	1,1,3,				// load bc_title3.png
	  	2,3,22,88,102,		// show zoom3.jpg
	  	10,3,4,88,102,		// show champ0.png
	  	22,4,4,				// free champ0.png
	  	22,3,5,88,102,		// show champ4.png
	  	24,4,5,				// free champ4.png
	  	24,3,0,88,102,		// show bc_title0.png
	  	26,4,0,				// free bc_title0.png
	  	26,3,1,88,102,		// show bc_title1.png
	  	28,4,1,				// free bc_title1.png
	  	28,3,2,88,102,		// show bc_title2.png
	  	30,4,2,				// free bc_title2.png
	  	30,3,3,88,102,		// show bc_title3.png
	  	36,8				// quit
   };
   
   private static final int introScript[] = {	
	   	0,1,13,				// load mag_ntra.png
	   	0,1,12,				// load mag.jpg 
	   	0,1,4,				// load champ0.png
	   	0,1,5,				// load champ4.png
	   	1,1,0,				// load bc_title0.png
	   	1,1,1,				// load bc_title1.png
	   	1,1,2,				// load bc_title2.png
	   	1,1,3,				// load bc_title3.png
	   	5,3,12,88,102,		// show mag.jpg
	   	40,4,12,			// free mag.jpg
	   	50,1,20,			// load zoom1.jpg
	   	52,1,21,			// load zoom2.jpg
	   	55,1,22,			// load zoom3.jpg
	   	60,3,20,88,102,		// show zoom1.jpg
	   	63,4,20,			// free zoom1.jpg
	   	63,3,21,88,102,		// show zoom2.jpg
	   	65,4,21,			// free zoom2.jpg
	   	65,3,22,88,102,		// show zoom3.jpg
	   	70,3,4,88,102,		// show champ0.png
	   	111,4,4,			// free champ0.png
	   	111,3,5,88,102,		// show champ4.png
	   	113,4,5,			// free champ4.png
	   	113,3,0,88,102,		// show bc_title0.png
	   	115,4,0,			// free bc_title0.png
	   	115,3,1,88,102,		// show bc_title1.png
	   	117,4,1,			// free bc_title1.png
	   	117,3,2,88,102,		// show bc_title2.png
	   	119,4,2,			// free bc_title2.png
	   	119,3,3,88,102,		// show bc_title3.png
	   	119,3,13,-98,189,	// show mag_ntra.png
	   	119,2,13,-88,189,93,189,123,2,	// move mag_ntra.png until frame 123
	   	123,8				// done
   };

   /**
    * Capacity of the sprite stack; the per-sprite arrays below hold one, two (x, y) or seven ints
    * per slot.
    */
   private static final int IMAGE_MAX = 32;
      
   private int imageIndices[] = new int[IMAGE_MAX];
   
   /**
    * Sprite centres in fixed point with 8 fractional bits: x << 8 at [2i] and y << 8 at [2i+1];
    * drawing shifts them back right by 8.
    */
   private int positions[] = new int[IMAGE_MAX * 2];
   
   /**
    * Per-tick displacement in the same fixed point, applied only by linear motion.
    */
   private int velocities[] = new int[IMAGE_MAX * 2];
   
   /**
    * Ticks of motion left; the paint loop post-decrements it every tick, so it keeps falling below
    * zero after a motion ends, while zero keeps a reused slot still.
    */
   private int timers[] = new int[IMAGE_MAX];
   
   private int motionTypes[] = new int[IMAGE_MAX];
   
   private static final int MOTION_LINEAR = 0, MOTION_EASEIN = 1, MOTION_EASEOUT = 2; 
   
   private int spriteCount;
   
   /**
    * Seven slots per sprite, of which the eased motions use [0] start x, [1] end x and [2] the
    * total duration in fixed point.
    */
   private int motionParams[] = new int[IMAGE_MAX*7];
   
   private MainBC midlet;
   
   public IntroCanvas() 
   {
	   graphics = getGraphics();
	   commandList = introScript;
   }

   public final void handleEvent(int event, Object[] node) 
   {
	   
   }

   public final void onDispose() 
   {
   }
   
   public final void onStop() 
   {
       running = false;
   }
   
   public final void onStart() 
   {
       running = true;
   }
   
   public final void setMidlet(MainBC midlet)
   {
	   this.midlet = midlet;
   }
   
   public final void playIntro() 
   {
	   // Neither frame nor commandListPointer is reset, so this starts the outro cleanly only when
	   // called before run.
	   commandList = outroScript;
   }
   
   public final void hideNotify() 
   {
       running = false;
   }
   
   public final void showNotify() 
   {
	
   }
   
   public final void keyPressed(int keyCode) 
   {
	
   }
   
   public final void run() 
   {
	   boolean die = false;
	   try 
	   { 
		   while (running)
		   {
			   // Taken before dispatch so the script work of this tick counts toward its 50 ms
			   // budget.
			   long startTime = System.currentTimeMillis();
			   
			   // event dispatch
			   while (commandList[commandListPointer] == frame && running) 
			   {
				  // Every entry whose frame equals the current one runs in this tick, in script
				  // order, before drawing; at intro frame 119 that is four entries: free, show
				  // title, show overlay, then move it.
				  switch (commandList[commandListPointer+1]) 
				  {
					   // Opcodes 0, 5 and 7 do nothing here, but argCounts still steps the pointer
					   // over their arguments.
					   case 0:
					   case 5:
					   case 7:
						   break;
						   
					   case 1:
						   // load image
						   int imageId = commandList[commandListPointer+2];
						   loadImage(imageId);
						   break;
						   
					   // Arguments are image, x1, y1, x2, y2, end frame and motion type; the image
					   // id is passed along, but setupMotion always works on the top sprite.
					   case 2:
						   // move the last added sprite
						   setupMotion(commandList[commandListPointer+2], frame,
								   commandList[commandListPointer+3], commandList[commandListPointer+4],
								   commandList[commandListPointer+5], commandList[commandListPointer+6],
								   commandList[commandListPointer+7], commandList[commandListPointer+8]);
						   break;
						   
					   case 3:
						   // add sprite
						   int image	= commandList[commandListPointer+2];
						   int x1 		= commandList[commandListPointer+3];
						   int y1 		= commandList[commandListPointer+4];
						   addSprite(image, x1, y1);
						   break;
						   
					   case 4:
						   // remove sprite and release its image
						   int deletedSpriteId = commandList[commandListPointer+2];
						   releaseImage(deletedSpriteId);
						   break;
						   
					   case 6:
						   // remove sprite, keep its image
						   int pyroAction = commandList[commandListPointer+2];
						   popSprite(pyroAction);
						   break;

					   case 8:
						   // end of script: release images, then exit
						   die = true;
						   // Clearing running also skips the pointer advance and the paint block,
						   // so the quit entry's frame is never drawn.
						   running = false;
						   break;
						   
					   default:
						   System.err.println("Unknown command in commandList: " + commandList[commandListPointer]); 
						   break;
				  }
				  
				  // if not quitting, advance to next command.
				  if (running)
					  commandListPointer += 1+argCounts[commandList[commandListPointer+1]]; 
			   }
			   
			   
			   // paint frame
			   if (running)
			   {
				   // Draws from the bottom of the stack up, so the sprite pushed last lands on
				   // top.
				   for (int i = 0; i < spriteCount; i++)
				   {
					   // Post-decrement: a timer of 4 moves the sprite on four ticks, the last of
					   // which leaves it at 0.
					   if (timers[i]-- > 0)
					   {
						   switch (motionTypes[i])
						   {
							   case MOTION_LINEAR:
								  positions[i << 1] += velocities[i << 1];
								  positions[(i << 1) + 1] += velocities[(i << 1) + 1];
								  break;
							   // Ease-in feeds remaining/total, falling to 0, into interpolate
							   // with the end points swapped, so movement starts slow and ends on
							   // the target x; only x is eased and y stays where it was placed.
							   case MOTION_EASEIN:
								   positions[i<<1] = interpolate(motionParams[i*7+1], motionParams[i*7], divFixed(timers[i]<<8, motionParams[i*7+2]));
								   break;
							   // Ease-out feeds elapsed/total; for the intro overlay (x -88 to 93
							   // over 4 ticks) the first tick gives portion 64 and curve 112, so x
							   // ≈ -8.8 px, and the last gives 256, landing exactly on 93.
							   case MOTION_EASEOUT:
								   positions[i<<1] = interpolate(motionParams[i*7], motionParams[i*7+1], divFixed((motionParams[i*7+2]-(timers[i]<<8)), motionParams[i*7+2]));
								   break;
						   }
						   
					   }
					   // Positions are shifted back to whole pixels and each image is centred on
					   // its point.
					   graphics.drawImage(images[imageIndices[i]], positions[i<<1]>>8, positions[(i<<1)+1]>>8, Graphics.HCENTER | Graphics.VCENTER);
					   
				   }
			    
				   flushGraphics();
				   // Sleeps whatever remains of a 50 ms tick; a slow tick skips the sleep, so the
				   // pace drops instead of catching up.
				   long sleepTime = 50L - (System.currentTimeMillis() - startTime);
				   if (sleepTime >= 0)
				   {
					   try { Thread.sleep(sleepTime); } catch (InterruptedException _ex) { }
				   }
				   // Only painted ticks advance frame, one at a time, so no frame number is passed
				   // over by the dispatch.
				   frame++;
			   }
		   }
       } 
	   catch (Exception e) 
	   {
		 die = true;
	   }
	   // An exception also takes this path, so images and graphics are dropped before the midlet
	   // is told to move on.
	   if (die)
       {
           graphics = null;
           images = null;
       }
	   if (midlet != null)
           midlet.navigate(-1, null);
   }
   
   public final Graphics getDrawGraphics() 
   {
	  return graphics;
   }
   
   /**
    * Ease-out curve in 8.8 fixed point: returns a + p·(2 − p)·(b − a) for portion p in 0..256,
    * where 512 is 2.0, with exact end points; p = 128 gives 0.75 of the way.
    */
   private static final int interpolate(int fp_pointonespeed, int fp_pointtwo, int fp_portion) 
   {
     if (fp_portion == 0) 
	 {    
	    return fp_pointonespeed;
	 }
	 if (fp_portion == 256) 
	 {
       return fp_pointtwo;
	 }

	 return fp_pointonespeed + mulFixed(mulFixed(fp_portion, (512 - fp_portion)), (fp_pointtwo - fp_pointonespeed));
   }
   
   /**
    * Loads only into an empty slot, so repeated load entries share one copy; a failed load is
    * printed and leaves the slot null.
    */
   private void loadImage(int n)
   {
	   try
       {
	       if (images[n] == null)
	    	   images[n] = Image.createImage(imagePaths[n]);
	   
       }
       catch (IOException ex)
       {
           ex.printStackTrace();
       }
   }
   
   /**
    * Pushes a sprite without touching timers or motionTypes, relying on the slot's zero timer,
    * initial or set by a pop, to keep it still.
    */
   private void addSprite(int n, int x, int y)
   {
	   positions[spriteCount*2] = x << 8;
	   positions[(spriteCount*2)+1] = y << 8;
	   imageIndices[spriteCount] = n;
	   spriteCount++;
   }
   
   /**
    * Sets motion for the top sprite from now until frame time; distance over duration is the
    * linear per-tick velocity, e.g. 181 px over 4 ticks gives divFixed(46336, 1024) = 11584, which
    * is 45.25 px per tick.
    */
   private void setupMotion(int n, int frame, int x1, int y1, int x2, int y2, int time, int motionType)
   {
	   int xDistance = (x2-x1) << 8;
	   int yDistance = (y2-y1) << 8;
	   int timeDistance = (time-frame) << 8;
	   // Equal start and end frames give a timer of 0, and divFixed's zero guard then yields zero
	   // velocity.
	   timers[spriteCount-1] = timeDistance >> 8;
	   int xVelocity = divFixed(xDistance, timeDistance);
	   int yVelocity = divFixed(yDistance, timeDistance);
	   motionTypes[spriteCount-1] = motionType;
	   if (motionType == MOTION_EASEOUT)
	   {
	       int arrayOffset = (spriteCount-1)*7;
	       motionParams[arrayOffset] = x1 << 8;
	       motionParams[arrayOffset+1] = x2 << 8;
	       motionParams[arrayOffset+2] = timeDistance;
	   }
	   else if (motionType == MOTION_EASEIN)
	   {
		   int arrayOffset = (spriteCount-1)*7;
	       motionParams[arrayOffset] = x1 << 8;
	       motionParams[arrayOffset+1] = x2 << 8;
	       motionParams[arrayOffset+2] = timeDistance;
	   }
	   velocities[(spriteCount-1)*2] = xVelocity;
	   velocities[((spriteCount-1)*2)+1] = yVelocity;
   }
   
   /**
    * The product is widened to long before the extra 8 fractional bits are shifted off.
    */
   private static final int mulFixed(int a, int b)
   {
		  return (int) (((long) a * (long) b) >> 8L);
   }
	
   /**
    * n is shifted up 16 and the quotient down 8, a net 8 fractional bits in the result; a zero
    * divisor returns 0.
    */
   private static final int divFixed(int n, int l)
   {
		  if (l == 0)
		    return 0;
		  return (int) (((long) n << 16L) / ((long) l) >> 8L);
   }
   
   /**
    * Pops the top sprite and drops cached image n, so a later load entry rereads it; a mismatch
    * between n and the top sprite's image is only reported, and the pop still happens.
    */
   private void releaseImage(int n)
   {
	   if (imageIndices[spriteCount-1] != n)
	   {
		   System.err.println("Free images in reverse order of painting please!");
	   }
	   spriteCount--;
	   velocities[spriteCount*2] = 0;
	   velocities[(spriteCount*2)+1] = 0;
	   timers[spriteCount] = 0;
	   motionTypes[spriteCount] = 0;
	   images[n] = null;
   }
   
   /**
    * Pops like releaseImage but keeps the image cached and leaves motionTypes unchanged; the
    * zeroed timer keeps a reused slot from moving.
    */
   private void popSprite(int n)
   {
	   if (imageIndices[spriteCount-1] != n)
	   {
		   System.err.println("Free images in reverse order of painting please!");
	   }
	   spriteCount--;
	   velocities[spriteCount*2] = 0;
	   velocities[(spriteCount*2)+1] = 0;
	   timers[spriteCount] = 0;
   }
   
}
