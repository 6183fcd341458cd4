/*
 * Draws text from fixed-size glyph images. Up to 16 font images are registered into numbered
 * slots, and every measuring and drawing method takes that slot number as which. Each image is cut
 * into equal cells that hold the characters of ascii in order, and every character advances by the
 * same step, cell width plus horizontal spacing. To draw a glyph, the code clips to one cell and
 * draws the whole image shifted so that glyph lands there. wrapText turns a string into line start
 * indices, which drawLines then renders one line height apart.
 */
package text;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    
    /**
     * Glyph number for each char code below 256, or -1 when the font has no glyph for it.
     */
    static final byte[] charIndex;
    private static Image[] images;
    /**
     * Two entries per slot, 32 for 16 slots: cell width at which * 2 and cell height at which * 2
     * + 1.
     */
    private static byte[] cellSize;
    /**
     * Extra pixels after each cell, laid out like cellSize; addImage resets both to 0.
     */
    private static byte[] spacing;
    /**
     * Per slot, the x and y of each glyph's cell inside the image, stored at glyph number * 2 and
     * glyph number * 2 + 1.
     */
    private static byte[][] glyphOffsets;
    static final String ascii = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&";
    
    static {
        
        // Every code starts unmapped, so the draw methods skip any char not listed in ascii.
        charIndex = new byte[256];
        int i;
        for (i = 0; i < charIndex.length; i++) {
            charIndex[i] = -1;
        }
        
        for (i = 0; i < ascii.length(); i++) {
            char c = ascii.charAt(i);
            // Maps a char code to its position in ascii; codes 256 and above have no glyph.
            charIndex[c] = (byte) i;
            if (c >= 'A' && c <= 'Z') {
                // c + 32 is the lowercase form of an ASCII capital, so 'a' draws with the 'A'
                // cell.
                charIndex[c + 32] = (byte) i;
            }
        }
        
        images = new Image[16];
        cellSize = new byte[32];
        spacing = new byte[32];
        glyphOffsets = new byte[16][];
        
        lock = new Object();
    }
    
    
    
    private BitmapFont(){}
    
    /**
     * Guards slot allocation and release in addImage and removeFont; setSpacing and the measuring
     * and drawing methods read the tables without it.
     */
    private static final Object lock;
    
    // the image holds the glyphs of ascii in a grid eight cells wide
    public static final int addImage(final Image im) {
        // Takes the lowest free slot and returns its number for use as which; when all 16 slots
        // are in use it throws an IOException unchecked through sneakyThrow.
        synchronized(lock) {
            int newID = -1;
            
            for (int i = 0; i < images.length; i++) {
                if (images[i] == null) {
                    newID = i;
                    break;
                }
            }
            if (newID == -1) {
                throw BitmapFont.<RuntimeException>sneakyThrow(new IOException());
            }
            
            images[newID] = im;
            
            int imW = im.getWidth();
            int imH = im.getHeight();
            
            // Cells are an eighth of the image width, and rows is 54 glyphs divided by the column
            // count, rounded up; e.g. a 64 x 56 image gives cW 8, 7 rows and cH 8.
            int cW = imW / 8;
            int rows = (ascii.length() + (imW / cW) - 1) / (imW / cW);
            int cH = imH / rows;
            
            
            cellSize[newID * 2] = (byte) cW;
            cellSize[newID * 2 + 1] = (byte) cH;
            
            spacing[newID * 2] = 0;
            spacing[newID * 2 + 1] = 0;
            
            glyphOffsets[newID] = new byte[ascii.length() * 2];
            // Glyphs fill each row left to right, then move down a row; with 8 columns of 8-pixel
            // cells, glyph 9 ('9') sits at x 8, y 8.
            for (int i = 0; i < ascii.length(); i++) {
                glyphOffsets[newID][i * 2] = (byte) ((i % (imW / cW)) * cW);
                glyphOffsets[newID][i * 2 + 1] = (byte) ((i / (imW / cW)) * cH);
            }
            
            return newID;
        }
    }
    
    /**
     * The values are stored as bytes and are read on the next measure or draw.
     */
    public static final void setSpacing(final int which, final int horSpacing, final int verSpacing) {
        spacing[which * 2] = (byte) horSpacing;
        spacing[which * 2 + 1] = (byte) verSpacing;
    }
    
    /**
     * Sizes and spacing stay in place until addImage reuses the slot and rewrites them; the slot
     * cannot be drawn with until it is refilled.
     */
    public static final void removeFont(final int which) {
        synchronized(lock) {
            images[which] = null;
            glyphOffsets[which] = null;
        }
    }
    
    public static final int stringWidth(final int which, final String string) {
        return stringWidthRange(which, string, 0, string.length());
    }
    
    /**
     * The chars are not read, since every glyph has the same width; e.g. 3 chars of 8 pixels with
     * spacing 1 give 3 * 8 + 2 * 1 = 26, with no spacing after the last char.
     */
    public static final int stringWidthRange(final int which, final String string, final int start, final int length) {
        return length * cellSize[which << 1] + (length - 1) * spacing[which << 1];
    }

    /**
     * c is ignored; the result is the same step the draw loops advance by.
     */
    public static final int charWidth(final int which, final char c) {
        return cellSize[which * 2] + spacing[which * 2];
    }

    /**
     * This counts spacing after every char, unlike stringWidthRange, so 3 chars of 8 pixels with
     * spacing 1 give 27.
     */
    public static final int charsWidth(final int which, final char[] arr, final int offset, final int length) {
        return (cellSize[which * 2] + spacing[which * 2]) * length;
    }

    public static final int lineHeight(final int which) {
        return cellSize[which * 2 + 1] + spacing[which * 2 + 1];
    }
    
    public static final void drawString(final Graphics g, final int which, final String string, int startX, int startY, final int anchor) {
        drawStringRange(g, which, string, 0, string.length(), startX, startY, anchor);
    }
    
    /**
     * Draws the same way as drawStringRange, but reads length chars of arr from offset and
     * measures anchors with charsWidth.
     */
    public static final void drawChars(final Graphics g, final int which, final char[] arr, final int offset, final int length, int startX, int startY, final int anchor) {
        final Image bitmap = images[which];
        final byte[] glyph = glyphOffsets[which];
        final int horSpacing = cellSize[which * 2] + spacing[which * 2];
        final int verSpacing = cellSize[which * 2 + 1] + spacing[which * 2 + 1];
        // handle anchor differences
        if ((anchor & Graphics.BOTTOM) != 0) {
            // BOTTOM moves up one line height; any other vertical anchor leaves startY as the top.
            startY -= verSpacing;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            startX -= charsWidth(which, arr, offset, length);
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            startX -= (charsWidth(which, arr, offset, length) >> 1);
        }
        
        
        // draw string
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        final byte cW = cellSize[which * 2];
        final byte cH = cellSize[which * 2 + 1];
        for (int i = 0; i < length; i++) {
            final char c = arr[offset + i];
            if (c < charIndex.length && charIndex[c] != -1) {
                // clipRect intersects the current clip with this cell, so only the wanted glyph
                // shows; restoring the saved clip after each char keeps the cell clips from
                // narrowing one another.
                g.clipRect(startX, startY, cW, cH);
                // Shifting the image back by the glyph's offsets puts its cell exactly at startX,
                // startY.
                g.drawImage(bitmap, startX - glyph[charIndex[c] << 1], startY - glyph[(charIndex[c] << 1) + 1], Graphics.LEFT | Graphics.TOP);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            // An unmapped char still advances, which leaves a blank one cell plus spacing wide.
            startX += horSpacing;
        }
    }
    
    /**
     * Draws length chars of string from index start; RIGHT and HCENTER shift the start left by the
     * full or the half stringWidthRange width.
     */
    public static final void drawStringRange(final Graphics g, final int which, final String string, int start, final int length, int startX, int startY, final int anchor) {
        final Image bitmap = images[which];
        final byte[] glyph = glyphOffsets[which];
        final int horSpacing = cellSize[which * 2] + spacing[which * 2];
        final int verSpacing = cellSize[which * 2 + 1] + spacing[which * 2 + 1];
        // handle anchor differences
        if ((anchor & Graphics.BOTTOM) != 0) {
            startY -= verSpacing;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            startX -= stringWidthRange(which, string, start, length);
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            startX -= (stringWidthRange(which, string, start, length) >> 1);
        }
        
        
        // draw string
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        final byte cW = cellSize[which * 2];
        final byte cH = cellSize[which * 2 + 1];
        for (int i = 0; i < length; i++) {
            final char c = string.charAt(start + i);
            if (c < charIndex.length && charIndex[c] != -1) {
                g.clipRect(startX, startY, cW, cH);
                g.drawImage(bitmap, startX - glyph[charIndex[c] << 1], startY - glyph[(charIndex[c] << 1) + 1], Graphics.LEFT | Graphics.TOP);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            startX += horSpacing;
        }
    }
    
    /**
     * Each line runs to the next start, and the last one to the end of the string. Break chars
     * stay at the end of their line: a newline has no glyph and only advances, but it still counts
     * in the width used for RIGHT and HCENTER.
     */
    public static final void drawLines(final Graphics g, final int which, final String string, final int[] lineStarts, final int startX, int startY, final int anchor) {
        for (int i = 0; i < lineStarts.length; i++) {
            if (i + 1 == lineStarts.length) {
                drawStringRange(g, which, string, lineStarts[i], string.length() - lineStarts[i], startX, startY, anchor);
            } else {
                drawStringRange(g, which, string, lineStarts[i], lineStarts[i + 1] - lineStarts[i], startX, startY, anchor);
            }
            startY += lineHeight(which);
        }
    }
    
    
    /**
     * Passes no Font, so widths come from slot which; the returned array always starts with 0.
     */
    public static final int[] wrapText(String string, final int which, final int w, final boolean keepWords) {
        return wrapChars(string.toCharArray(), null, which, w, keepWords);
    }
    
    // here we need either which or f, one is null
    private static final int[] wrapChars(final char[] arr, final Font f, final int which, final int w, final boolean keepWords) {
        // A line breaks at a newline that is not the last char, or when a char above ' ' pushes
        // the summed width past w; blanks never trigger the width check themselves.
        final int charCount = arr.length;
        int newLineIdx = 0;
        int size = 10;
        int[] newLine = new int[size];
        
        
        int lastSpace = -1;
        int currentWidth = 0;
        boolean addLineBreak = false;
        int wordWidth = 0;
        // Width cache for char codes below 256; zero means not yet measured, and widths above
        // 127 wrap negative.
        byte[] charSizes = new byte[256];
        
        newLine[newLineIdx++] = 0;
        
        // e.g. "AB CD" with an 8-pixel advance and w 20: the width reaches 32 at 'C', and the last
        // space, at 2, lies in the line, so a break goes at 3 and scanning resumes there, giving
        // {0, 3}.
        for (int i = 0; i < charCount; ++i) {
            final char c = arr[i];
            
            // determine character width
            int charW = c < charSizes.length ? charSizes[c] : 0;
            if (charW == 0) {
                charW = (byte) (f != null ? f.charWidth(c) : charWidth(which, c));
                if (c < charSizes.length) {
                    charSizes[c] = (byte) charW;
                }
            }
            
            currentWidth += charW;
            
            if (c <= ' ') {
                lastSpace = i;
                if (c == '\n' && (i + 1) < charCount) {
                    addLineBreak = true;
                }
            } else if (currentWidth > w) {
                addLineBreak = true;
            }
            
            if (addLineBreak) {
                boolean addedNewLine = false;
                
                if (newLineIdx >= newLine.length) {
                    int[] newNewLine = new int[newLine.length + 10];
                    System.arraycopy(newLine, 0, newNewLine, 0, newLine.length);
                    newLine = newNewLine;
                }
                
                // Break after the last space when it lies in the current line; otherwise break
                // mid-word unless keepWords, in which case the line is left to run long. A line
                // always keeps at least its first char, even when that is wider than w.
                if (lastSpace >= newLine[newLineIdx - 1]) {
                    newLine[newLineIdx] = lastSpace + 1;
                    addedNewLine = true;
                } else if (!keepWords) {
                    newLine[newLineIdx] = i > newLine[newLineIdx - 1] ? i : i + 1;
                    addedNewLine = true;
                }
                // When no break was placed, addLineBreak stays set and each later char tries
                // again, so with keepWords the break lands after the next blank.
                if (addedNewLine) {
                    // Rewinds so the loop's ++i resumes at the new line's first char and
                    // re-measures any chars carried over.
                    i = newLine[newLineIdx] - 1;
                    ++newLineIdx;
                    
                    currentWidth = 0;
                    addLineBreak = false;
                }
            }
        }
        int[] ret = new int[newLineIdx];
        System.arraycopy(newLine, 0, ret, 0, newLineIdx);
        
        return ret;
    }
    
    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime and the original exception
        // propagates as is.
        throw (T) thrown;
    }
    
}
