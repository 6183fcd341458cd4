/*
 * Holds a block of bitmap-font text at a position, sized to fit it. setText wraps the text to the
 * given width and sets height to the line count times the font's line height plus 8, which leaves
 * the 4-pixel top inset that paint uses and 4 pixels below.
 */
package text;

import javax.microedition.lcdui.Graphics;

public class TextBox {


    private int x;
    private int y;
    private int width;
    private int height;
    
    private int font;
    private String text;
    private int backgroundColor;
    private int borderColor;
    
    private int[] lines;
    
    
    /**
     * font is stored before setText because both wrapping and the height read it.
     */
    public TextBox(int width, int font, String text) {
        this.font = font;
        setText(width, text);
    }
    
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    public final void setText(int width, String text) {
        this.width = width;
        this.text = text;
        
        // The lines array holds the start index of each wrapped line.
        lines = BitmapFont.wrapText(text, font, width, false);
        height = lines.length * BitmapFont.lineHeight(font) + 8;
    }
    
    public final int getWidth() {
        return width;
    }
    
    public final int getHeight() {
        return height;
    }
    
    public final int getX() {
        return x;
    }
    
    public final int getY() {
        return y;
    }
    
    public final void setBackgroundColor(int color) {
        backgroundColor = color;
    }
    
    public final void setBorderColor(int color) {
        borderColor = color;
    }
    
    public final void paint(Graphics g) {
        // Both colors default to 0, so the background and border paint unless they are set to -1.
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        }
        if (borderColor != -1) {
            g.setColor(borderColor);
            g.drawRect(x, y, width - 1, height - 1);
            // The second rectangle, inset by one pixel, makes the border two pixels thick.
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
        BitmapFont.drawLines(g, font, text, lines, x + (width >> 1), y + 4, Graphics.HCENTER | Graphics.TOP);
    }
}
