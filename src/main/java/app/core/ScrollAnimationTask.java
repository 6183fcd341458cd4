package app.core;

import java.util.TimerTask;

/**
 * Timer tick that slides the result popup in from the right edge and repaints.
 */
class ScrollAnimationTask extends TimerTask {

  private final RaceBrowserScreen canvas;

  ScrollAnimationTask(RaceBrowserScreen canvas)
  {
    this.canvas = canvas;
  }

  public final void run()
  {
    // The popup is dropped when the results are continued; the tick then does nothing.
    if (RaceBrowserScreen.getPopupText(canvas) == null)
      return;
    // Time elapsed since the canvas start time, in milliseconds.
    long phase_time = System.currentTimeMillis() - RaceBrowserScreen.getPopupStart(canvas);
    // scale works out to about elapsed ms × 0.256, so 1000 ms gives 256: 500 ms gives 500<<24 =
    // 8388608000, /256000 = 32768, >>8 = 128.
    long phase_fixed = phase_time << 24;
    long scale_fixed = phase_fixed / 256000L;
    long scale = scale_fixed >> 8;
    // Slide the dialog from the right edge towards a sixth of the width (8.8 fixed point)
    int x = RaceBrowserScreen.interpolate(canvas.getWidth() << 8, (canvas.getWidth() / 6) << 8, (int)scale);
    // Rounds the 8.8 result to the nearest whole pixel.
    x = (x + 128) >> 8;
    // The dialog is centred vertically.
    RaceBrowserScreen.getPopupText(canvas).setPosition(x, (canvas.getHeight() - RaceBrowserScreen.getPopupText(canvas).getHeight()) >> 1);
    canvas.repaint();
    // Paints this frame at once, before the next tick moves the popup again.
    canvas.serviceRepaints();
  }
}
