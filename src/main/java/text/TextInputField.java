/*
 * Edits a fixed-capacity line of text that is drawn with a BitmapFont slot. Digit keys enter chars
 * by multi-tap, where repeating a key within a second cycles through its row. UP and DOWN step the
 * last char through the font's charset, or through the digits in a numeric field; RIGHT appends a
 * default char and LEFT deletes one. setText gives chars maxSize slots, and charCount counts the
 * leading ones that hold text.
 */
package text;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class TextInputField {
    
    protected char[] chars;
    protected int charCount;
    
    // bit 0x100: no background, bit 8: right aligned, bit 0x10: centered, TextField.NUMERIC: digits only
    protected int flags;
    protected int bgColor;
    
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    
    protected int maxSize;
    protected int font;
    protected int cursorColor;
    protected boolean showBorder;
    
    
    
    public TextInputField(String str, int maxSize, int x, int y, int width, int height, int font, int flags) {
        this.maxSize = maxSize;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.flags = flags;
        setText(str);
        // The check runs after setText and uses the slot's current spacing; e.g. maxSize 6 with an
        // 8-pixel advance needs a width of at least 48.
        if (width < maxSize * BitmapFont.charWidth(font, '0')) {
            throw new IllegalArgumentException("Width is smaller than maxSize * charWidth");
        }
    }
    
    public final String getText() {
        return new String(chars, 0, charCount);
    }
    
    public final void setText(String text) {
        // A null text clears the buffer.
        if (text == null) {
            chars = new char[maxSize];
            charCount = 0;
        } else {
            // Longer text is rejected before the buffer is replaced, so the old contents stay.
            if (text.length() > maxSize) {
                throw new IllegalArgumentException("String is larger than maxSize");
            }
            chars = new char[maxSize];
            text.getChars(0, text.length(), chars, 0);
            charCount = text.length();
        }
    }
    
    public final void setColor(int color) {
        bgColor = color;
    }
    
    public final void setCursorColor(int color) {
        cursorColor = color;
    }
    
    public final void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }
    
    public final void paint(Graphics g) {
        if ((flags & 0x100) == 0) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
            if (showBorder) {
                g.setColor(cursorColor);
                // The border uses the cursor color and sits one pixel outside the filled area; it
                // is drawn only when the background is.
                g.drawRect(x - 1, y - 1, width, height);
            }
        }
        int attr = 0;
        int offset = x;
        
        if ((flags & 8) != 0) {
            attr = Graphics.RIGHT;
            offset = x + width;
        } else if ((flags & 0x10) != 0) {
            attr = Graphics.HCENTER;
            offset = x + (width >> 1);
        } else {
            attr = Graphics.LEFT;
        }
        // The text is centred vertically in the field.
        BitmapFont.drawChars(g, font, chars, 0, charCount, offset, y + ((height - BitmapFont.lineHeight(font)) >> 1), attr | Graphics.TOP);
    }
    
    /**
     * Digit 0 to 9 of the key being multi-tapped, or -1 when the next digit key must start a new
     * char.
     */
    private int lastKey = -1;
    private int tapIndex;
    private long lastKeyTime = 0L;
    /**
     * Chars for each digit key in tap order, each row ending with the digit itself; letters are
     * lowercase, which charIndex draws with the capital's glyph.
     */
    private static final char[][] keyChars = {
        {' ', '0'},
        {'.', '-', ',', '1'},
        {'a', 'b', 'c', '2'},
        {'d', 'e', 'f', '3'},
        {'g', 'h', 'i', '4'},
        {'j', 'k', 'l', '5'},
        {'m', 'n', 'o', '6'},
        {'p', 'q', 'r', 's', '7'},
        {'t', 'u', 'v', '8'},
        {'w', 'x', 'y', 'z', '9'}
    };
    
    /**
     * key is the raw key code and is checked first as a digit; keyAction is a game action such as
     * Canvas.UP and is used only when key is not a digit.
     */
    public final void handleKey(int keyAction, int key) {
        int keyValue = digitValue(key);
        
        if (keyValue != -1) {
            long currentTime = System.currentTimeMillis();
            // Taps more than a second apart never continue a cycle; pressing 2 twice quickly gives
            // "b", but twice slowly gives "aa".
            if (currentTime - lastKeyTime >= 1000L) {
                lastKey = -1;
            }
            
            // A new key appends the first char of its row; in a full field nothing is appended,
            // but lastKey is still set.
            if (lastKey != keyValue) {
                lastKey = keyValue;
                tapIndex = 0;
                lastKeyTime = currentTime;
                if (charCount < maxSize) {
                    chars[charCount++] = keyChars[lastKey][tapIndex];
                }
            } else {
                tapIndex++;
                // The cycle wraps after the digit, so key 2 gives a, b, c, 2, a.
                if (tapIndex >= keyChars[lastKey].length) {
                    tapIndex = 0;
                }
                // If the buffer was emptied since the previous tap, for example by setText, the
                // tapped char goes into slot 0.
                if (charCount == 0) {
                    charCount++;
                }
                lastKeyTime = currentTime;
                
                // Repeated taps rewrite the last character, in a full field too.
                if (charCount <= maxSize) {
                    chars[charCount - 1] = keyChars[lastKey][tapIndex];
                }
            }
        } else {
            lastKey = -1;   // Requires new key
            // An empty field gets a first char instead, 'A' or '0', and the action is dropped, so
            // the cases below always find a last char.
            if (charCount == 0 && keyAction != Canvas.LEFT) {
                chars[0] = (flags & TextField.NUMERIC) == 0 ? 'A' : '0';
                charCount++;
                return;
            }
            switch (keyAction) {
                case Canvas.UP:
                    int index = chars[charCount - 1];
                    if ((flags & TextField.NUMERIC) != 0) {
                        // numeric fields cycle through the digits only
                        index = chars[charCount - 1] - '0' + 1;
                        // '9' steps round to '0', and so does a letter, whose value lands past 9.
                        if (index > 9) {
                            index = 0;
                        }
                        chars[charCount - 1] = (char) (index + '0');
                    } else {
                        // e.g. 'b' maps to the 'B' glyph and steps to 'C'; an unmapped char (-1)
                        // steps to the first glyph, '0'.
                        index = BitmapFont.charIndex[index] + 1;
                        if (index >= BitmapFont.ascii.length()) {
                            index = 0;
                        }
                        chars[charCount - 1] = BitmapFont.ascii.charAt(index);
                    }
                    break;
                    
                case Canvas.DOWN:
                    index = chars[charCount - 1];
                    if ((flags & TextField.NUMERIC) != 0) {
                        // Stepping down wraps the same way: '0' goes to '9', and the first glyph
                        // of ascii goes to its last, '&'.
                        index = chars[charCount - 1] - '0' - 1;
                        if (index < 0) {
                            index = 9;
                        }
                        chars[charCount - 1] = (char) (index + '0');
                    } else {
                        index = BitmapFont.charIndex[index] - 1;
                        if (index < 0) {
                            index = BitmapFont.ascii.length() - 1;
                        }
                        chars[charCount - 1] = BitmapFont.ascii.charAt(index);
                    }
                    break;
                    
                case Canvas.RIGHT:
                    if (charCount < maxSize) {
                        chars[charCount++] = (flags & TextField.NUMERIC) == 0 ? 'A' : '0';
                    }
                    break;
                    
                case Canvas.LEFT:
                    if (charCount > 0) {
                        // The deleted char stays in chars until it is overwritten.
                        charCount--;
                    }
                    break;
            }
        }
    }
    
    /**
     * Maps KEY_NUM0 to KEY_NUM9 onto 0 to 9, and any other key to -1.
     */
    private static final int digitValue(int key) {
        switch (key) {
            case Canvas.KEY_NUM0:
                return 0;
            case Canvas.KEY_NUM1:
                return 1;
            case Canvas.KEY_NUM2:
                return 2;
            case Canvas.KEY_NUM3:
                return 3;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM5:
                return 5;
            case Canvas.KEY_NUM6:
                return 6;
            case Canvas.KEY_NUM7:
                return 7;
            case Canvas.KEY_NUM8:
                return 8;
            case Canvas.KEY_NUM9:
                return 9;
            default:
                return -1;
        }
    }
}
