/*
 * Checks that the bitmap font wraps text into line start indexes at spaces, newlines, or cell
 * limits, and that it measures and draws characters it has no glyph for. It also checks that the
 * keypad text field types by multi-tap, cycles and deletes with the arrow keys, and respects its
 * length and numeric limits. The font added here is removed in a finally block.
 */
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
            // Width 35 holds five 7-pixel cells. "AB CD" fits, so the next line starts at 6 (E),
            // and the newline at 8 starts a line at 9 (G).
            int[] lines = BitmapFont.wrapText("AB CD EF\nG", font, 35, false);
            assertArrayEquals(new int[] {0, 6, 9}, lines);
            // With no space, the word breaks after five cells at index 5; the final true argument
            // keeps it on one line instead.
            assertArrayEquals("a long word is cut", new int[] {0, 5}, BitmapFont.wrapText("ABCDEFG", font, 35, false));
            assertArrayEquals("or kept whole", new int[] {0}, BitmapFont.wrapText("ABCDEFG", font, 35, true));
            assertEquals(3 * 7, BitmapFont.stringWidth(font, "ABC"));
            assertArrayEquals("a char with no glyph is measured too", new int[] {0, 3}, BitmapFont.wrapText("A\u0100 BC", font, 21, false));
            // A 3-pixel line is narrower than one cell, yet each line still takes one char, so the
            // second line starts at 1.
            assertEquals("a cell wider than the line still moves on", 1, BitmapFont.wrapText("AB", font, 3, false)[1]);
            javax.microedition.lcdui.Graphics g = Image.createImage(70, 20).getGraphics();
            // Neither call asserts anything; they only have to finish without throwing on chars
            // with no glyph.
            BitmapFont.drawString(g, font, "A\u0100B", 0, 0, 0);
            BitmapFont.drawChars(g, font, "A\u20acB".toCharArray(), 0, 3, 0, 0, 0);
        } finally {
            // Removing the font keeps it from staying registered for later tests.
            BitmapFont.removeFont(font);
        }
    }

    @Test
    public void keysTypeCycleAndEditTheField() {
        // The second argument is the length limit, as the one-char field below shows; the last is
        // a TextField constraint.
        TextInputField field = new TextInputField(null, 4, 0, 0, 100, 10, 0, 0);
        // Pressing 2 twice cycles a to b in one cell; 3 then starts a new cell with d.
        field.handleKey(0, Canvas.KEY_NUM2);
        field.handleKey(0, Canvas.KEY_NUM2);
        field.handleKey(0, Canvas.KEY_NUM3);
        assertEquals("bd", field.getText());
        // UP is expected to turn the last char from d into E.
        field.handleKey(Canvas.UP, 0);
        assertEquals("bE", field.getText());
        // RIGHT moves on to a new cell, where DOWN enters 9. The two LEFT presses below then
        // delete back to "b".
        field.handleKey(Canvas.RIGHT, 0);
        field.handleKey(Canvas.DOWN, 0);
        assertEquals("bE9", field.getText());
        field.handleKey(Canvas.LEFT, 0);
        field.handleKey(Canvas.LEFT, 0);
        assertEquals("b", field.getText());

        TextInputField one = new TextInputField(null, 1, 0, 0, 100, 10, 0, 0);
        // With its one cell full, the field takes the second 2 as cycling a to b instead of
        // rejecting it.
        one.handleKey(0, Canvas.KEY_NUM2);
        one.handleKey(0, Canvas.KEY_NUM2);
        assertEquals("a full field still cycles its last letter", "b", one.getText());

        TextInputField digits = new TextInputField(null, 2, 0, 0, 100, 10, 0, javax.microedition.lcdui.TextField.NUMERIC);
        // Under NUMERIC, two DOWN presses leave a single 9 in a two-char field.
        digits.handleKey(Canvas.DOWN, 0);
        digits.handleKey(Canvas.DOWN, 0);
        assertEquals("9", digits.getText());
    }
}
