package app.core;

import java.util.TimerTask;

class AnimationTask extends TimerTask {

  private final MainMenuCanvas canvas;

  AnimationTask(MainMenuCanvas canvas)
  {
    this.canvas = canvas;
  }

  public final void run()
  {
    // The animation only runs while the canvas is in state 5; in any other state the tick does
    // nothing.
    if (MainMenuCanvas.getState(canvas) != 5)
      return;
    // Time elapsed since the canvas start time, in milliseconds.
    long phase_time = System.currentTimeMillis() - MainMenuCanvas.getStartTime(canvas);
    // scale works out to about elapsed ms × 0.256, so 1000 ms gives 256: 500 ms gives 500<<24 =
    // 8388608000, /256000 = 32768, >>8 = 128.
    long phase_fixed = phase_time << 24;
    long scale_fixed = phase_fixed / 256000L;
    long scale = scale_fixed >> 8;
    // Slide the dialog from the right edge towards a sixth of the width (8.8 fixed point)
    int x = GameCanvas2.interpolate(canvas.getWidth() << 8, (canvas.getWidth() / 6) << 8, (int)scale);
    // Rounds the 8.8 result to the nearest whole pixel.
    x = (x + 128) >> 8;
    // The dialog is centred vertically.
    MainMenuCanvas.getGameOverDialog(canvas).setPosition(x, (canvas.getHeight() - MainMenuCanvas.getGameOverDialog(canvas).getHeight()) >> 1);
    canvas.repaint();
    canvas.serviceRepaints();
  }
}
