/*
 * Full-screen game canvas that maps two extra key codes to their own actions and can withhold game
 * actions for digit, star and pound keys. It also reports a fixed height instead of the display's.
 */
package app.ui;

import javax.microedition.lcdui.game.GameCanvas;

public class GameCanvasScreen extends GameCanvas {

    private static final int height = 204;
    /**
     * Off by default, so digit, star and pound keys report no game action until
     * setKeyReleased(true) is called.
     */
    private boolean keyReleased = false;

    public GameCanvasScreen() {
        super(false);

        setFullScreenMode(true);
    }

    public final void setKeyReleased(boolean keyReleased) {
        this.keyReleased = keyReleased;
    }

    /**
     * Returns 0 when no action applies. For example, KEY_NUM5 with keyReleased false yields 0
     * instead of the platform's mapping for that key.
     */
    public final int getGameAction(int keyCode) {
        int action = 0;

        // Key codes 21 and 22 (either sign) map to the extra actions 20 and 21
        if (keyCode == -21 || keyCode == 21) {
            action = 20;
        } else if (keyCode == -22 || keyCode == 22) {
            action = 21;
        }

        if (action == 0) {
            // Digit, '*' and '#' keys only get a game action once key release handling is enabled
            if (keyReleased || (!(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) && keyCode != KEY_STAR && keyCode != KEY_POUND)) {
                action = super.getGameAction(keyCode);
            }
        }

        return action;
    }

    public final int getKeyStates() {
        return super.getKeyStates();
    }

    public void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
    }

    public void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void flush() {
        flushGraphics();
    }

    /**
     * Returns the fixed constant rather than asking the platform for the canvas height.
     */
    public final int getHeight() {
        return height;
    }
}
