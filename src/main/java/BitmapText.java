/*
 * Renders a lowercase string using glyphs cut from shared horizontal strip images, with one letter
 * strip and one symbol strip for each of styles 0, 1 and 2. setText maps each character to an
 * index into a letter or symbol offset table, tags symbols with the high bit, and sums the glyph
 * widths into width. draw walks the same codes, clips to each glyph's cell and draws the whole
 * strip shifted so only that glyph shows. The strips are static and are loaded by the first
 * setText, so draw relies on setText having run first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapText {

    // <editor-fold defaultstate="collapsed" desc="member variables">
    private static Image largeLetters;
    private static Image smallLetters;
    private static Image mediumLetters;
    private static Image largeSymbols;
    private static Image smallSymbols;
    private static Image mediumSymbols;
    private String text;
    private int style;
    private int[] charCodes;
    /**
     * Each offsets table holds the x start of every glyph in its strip, plus one closing entry, so
     * glyph k spans offsets[k] to offsets[k+1]. For 'a' in style 1 that is -1 to 7, a width of 8.
     */
    private static final int[] letterOffsets1 = {-1, 7, 14, 21, 28, 34, 40, 47, 53, 56, 62,
        69, 75, 82, 88, 95, 101, 108, 115, 122, 129, 136, 143, 152, 159, 166, 172};
    private static final int[] letterOffsets0 = {-1, 7, 14, 21, 28, 34, 40, 47, 53, 56, 62,
        69, 75, 82, 88, 95, 101, 108, 115, 122, 129, 136, 143, 152, 159, 166, 172};
    private static final int[] letterOffsets2 = {-1, 5, 10, 15, 20, 25, 30, 35, 40, 43, 48,
        53, 58, 65, 70, 75, 80, 85, 90, 95, 100, 105, 110, 117, 122, 127, 132};
    /**
     * Symbol tables follow the order of the symbol string in setText: 22 characters plus the
     * closing entry.
     */
    private static final int[] symbolOffsets1 = {-1, 3, 7, 10, 16, 19, 23, 28, 35, 40, 46,
        52, 58, 65, 71, 77, 83, 89, 98, 114, 118, 123, 127};
    private static final int[] symbolOffsets0 = {-1, 3, 7, 10, 16, 19, 23, 28, 35, 40, 46,
        52, 58, 65, 71, 77, 83, 89, 98, 114, 118, 123, 127};
    private static final int[] symbolOffsets2 = {-1, 3, 6, 9, 14, 17, 20, 24, 29, 33,
        38, 43, 48, 53, 58, 63, 68, 73, 80, 94, 97, 102, 106};
    /**
     * Pixel width of the whole text, with each glyph after the first overlapping the one before it
     * by one pixel; set by setText.
     */
    private int width;
    // </editor-fold>

    public BitmapText() {
    }

    public BitmapText(String text, int style) {
        setText(text, style);
    }

    /**
     * Any style other than 0, 1 or 2 falls back to 8, the same as style 2.
     */
    public static final int lineHeightOf(int style) {
        switch (style) {
            case 0:
                return 10;
            case 1:
                return 10;
            case 2:
                return 8;
        }
        return 8;
    }

    public final int lineHeight() {
        return lineHeightOf(style);
    }

    public final int getWidth() {
        return width;
    }

    public final String toString() {
        return text;
    }

    /**
     * Clears first, so a null text leaves the object empty and draw does nothing. Style must be 0,
     * 1 or 2, because only those values select offset tables.
     */
    public final void setText(String text, int style) {
        clear();
        if (text == null) {
            return;
        }
        this.style = style;
        // Lowercasing lets the letter string cover both cases; toString returns this lowered copy.
        this.text = text.toLowerCase();
        // All six strips are static and are loaded together the first time any instance gets text,
        // so checking one of them stands for all.
        if (mediumLetters == null) {
            mediumLetters = ResourceUtil.createImage(4605, 335, 0);
            smallLetters = ResourceUtil.createImage(4940, 513, 0);
            largeLetters = ResourceUtil.createImage(5453, 254, 0);
            mediumSymbols = ResourceUtil.createImage(5707, 302, 0);
            smallSymbols = ResourceUtil.createImage(6250, 302, 0);
            largeSymbols = ResourceUtil.createImage(6009, 241, 0);
        }
        charCodes = new int[this.text.length()];
        width = 1;
        int[] symbolOffsets = null;
        int[] letterOffsets = null;
        switch (style) {
            case 0:
                symbolOffsets = symbolOffsets0;
                letterOffsets = letterOffsets0;
                break;
            case 1:
                symbolOffsets = symbolOffsets1;
                letterOffsets = letterOffsets1;
                break;
            case 2:
                symbolOffsets = symbolOffsets2;
                letterOffsets = letterOffsets2;
                break;
        }

        for (int i = 0; i < charCodes.length; ++i) {
            // Width starts at 1 and loses 1 per glyph, which makes each glyph overlap the previous
            // one by a pixel, matching draw's step of letWidth - 1. For "ab" in style 1: 1 - 1 + 8
            // - 1 + 7 = 14.
            width -= 1;
            char c = this.text.charAt(i);
            charCodes[i] = "abcdefghijklmnopqrstuvwxyz".indexOf(c);
            if (charCodes[i] < 0) {
                charCodes[i] = ".,!?:;-0123456789@\u00a9'+ ".indexOf(c);
                if (charCodes[i] < 0) {
                    // A character found in neither string is drawn as the last symbol, the space.
                    charCodes[i] = ".,!?:;-0123456789@\u00a9'+ ".length() - 1;
                }
                width += symbolOffsets[charCodes[i] + 1] - symbolOffsets[charCodes[i]];
                // The high bit marks a symbol index so draw picks the symbol strip. It makes the
                // code negative, so draw masks it off with 0x7fffffff before indexing.
                charCodes[i] |= 0x80000000; //symbol flag
            } else {
                width += letterOffsets[charCodes[i] + 1] - letterOffsets[charCodes[i]];
            }
        }
    }

    public final void clear() {
        text = null;
        charCodes = null;
    }

    /**
     * Anchor flags position the text: BOTTOM lifts it by one line height, HCENTER shifts it left
     * by half the width and RIGHT by the full width. Otherwise x,y is the top left.
     */
    public final void draw(Graphics g, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        // Narrows the clip to the 208 by 208 area at the origin. The clip read next, which is
        // restored after each glyph and at the end, already includes this narrowing.
        g.clipRect(0, 0, 208, 208);
        int curX = x;
        int curY = y;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int lineHeight = 0;
        switch (style) {
            case 0:
                lineHeight = 10;
                break;
            case 1:
                lineHeight = 10;
                break;
            case 2:
                lineHeight = 8;
                break;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            curY -= lineHeight;
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            curX -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            curX -= width;
        }

        Image source = null;
        int letWidth, x0;

        int[] letterOffsets = null;
        int[] symbolOffsets = null;
        switch (style) {
            case 0:
                letterOffsets = letterOffsets0;
                symbolOffsets = symbolOffsets0;
                break;
            case 1:
                letterOffsets = letterOffsets1;
                symbolOffsets = symbolOffsets1;
                break;
            case 2:
                letterOffsets = letterOffsets2;
                symbolOffsets = symbolOffsets2;
                break;
        }
        for (int i = 0; i < charCodes.length; ++i) {
            if ((charCodes[i] & 0x80000000) != 0) {
                switch (style) {
                    case 0:
                        source = smallSymbols;
                        break;
                    case 1:
                        source = mediumSymbols;
                        break;
                    case 2:
                        source = largeSymbols;
                    default:
                        break;
                }
                x0 = symbolOffsets[charCodes[i] & 0x7fffffff];
                letWidth = symbolOffsets[(charCodes[i] & 0x7fffffff) + 1] - x0;
            } else {
                switch (style) {
                    case 0:
                        source = smallLetters;
                        break;
                    case 1:
                        source = mediumLetters;
                        break;
                    case 2:
                        source = largeLetters;
                        break;
                }
                x0 = letterOffsets[charCodes[i]];
                letWidth = letterOffsets[charCodes[i] + 1] - x0;
            }
            // clip to the single glyph cell before drawing the strip
            g.setClip(clipX, clipY, clipW, clipH);
            // Each glyph starts again from the saved clip and intersects it with its own cell,
            // letWidth wide and one line high.
            g.clipRect(curX, curY, letWidth, lineHeight);
            g.clipRect(0, 0, 208, 208);
            // Drawing the whole strip at curX - x0 puts the glyph's start at curX, and the clip
            // hides the rest of the strip.
            g.drawImage(source, curX - x0, curY, Graphics.TOP | Graphics.LEFT);
            curX += letWidth - 1;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Returns the width of one glyph on its own, without the one-pixel overlap that setText
     * applies. It does not lowercase, so an uppercase letter gets the width of the last symbol.
     */
    public final static int charWidth(char c, int style) {
        int[] symbolOffsets = null;
        int[] letterOffsets = null;
        switch (style) {
            case 0:
                symbolOffsets = symbolOffsets0;
                letterOffsets = letterOffsets0;
                break;
            case 1:
                symbolOffsets = symbolOffsets1;
                letterOffsets = letterOffsets1;
                break;
            case 2:
                symbolOffsets = symbolOffsets2;
                letterOffsets = letterOffsets2;
                break;
        }
        int v = "abcdefghijklmnopqrstuvwxyz".indexOf(c);
        if (v < 0) {
            v = ".,!?:;-0123456789@\u00a9'+ ".indexOf(c);
            if (v < 0) {
                v = ".,!?:;-0123456789@\u00a9'+ ".length() - 1;
            }
            return symbolOffsets[v + 1] - symbolOffsets[v];
        }
        return letterOffsets[v + 1] - letterOffsets[v];
    }
}
