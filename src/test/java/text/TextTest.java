package text;

import static org.junit.Assert.*;

import com.ralvidor.bc.midlet.Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest {

    @Test
    public void textWrapsAtSpacesAndNewlines() throws Exception {
        Game.start();
        int font = BitmapFont.addImage(Image.createImage("/font/f_wq")); // 7 px cells
        try {
            int[] lines = BitmapFont.wrapText("AB CD EF\nG", font, 35, false);
            assertArrayEquals(new int[] {0, 6, 9}, lines);
            assertArrayEquals("a long word is cut", new int[] {0, 5}, BitmapFont.wrapText("ABCDEFG", font, 35, false));
            assertArrayEquals("or kept whole", new int[] {0}, BitmapFont.wrapText("ABCDEFG", font, 35, true));
            assertEquals(3 * 7, BitmapFont.stringWidth(font, "ABC"));
        } finally {
            BitmapFont.removeFont(font);
        }
    }

    @Test
    public void keysTypeCycleAndEditTheField() {
        TextInputField field = new TextInputField(null, 4, 0, 0, 100, 10, 0, 0);
        field.handleKey(0, Canvas.KEY_NUM2);
        field.handleKey(0, Canvas.KEY_NUM2);
        field.handleKey(0, Canvas.KEY_NUM3);
        assertEquals("bd", field.getText());
        field.handleKey(Canvas.UP, 0);
        assertEquals("bE", field.getText());
        field.handleKey(Canvas.RIGHT, 0);
        field.handleKey(Canvas.DOWN, 0);
        assertEquals("bE9", field.getText());
        field.handleKey(Canvas.LEFT, 0);
        field.handleKey(Canvas.LEFT, 0);
        assertEquals("b", field.getText());

        TextInputField digits = new TextInputField(null, 2, 0, 0, 100, 10, 0, javax.microedition.lcdui.TextField.NUMERIC);
        digits.handleKey(Canvas.DOWN, 0);
        digits.handleKey(Canvas.DOWN, 0);
        assertEquals("9", digits.getText());
    }
}
