/*
 * Draws text with one image per glyph. Glyph slots are ordered digits, upper-case letters,
 * lower-case letters, then special characters, and glyphIndex maps a char to its slot in that
 * order. Settings come either from constructor arguments or from a "key:value" resource read by
 * configure. computeMetrics then derives each glyph's width, the line height and the space width
 * from the images. wrap and wrapChars split text into lines no wider than a limit. drawString and
 * drawLines place text by its alignment, skip what lies outside the clip, and mark each char that
 * has no glyph with a red rectangle.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * One image per slot, in the order glyphIndex counts them; the array length must equal
     * countSlots.
     */
    private Image[] glyphImages;
    /**
     * Width of each glyph image, filled by computeMetrics at the same index as glyphImages.
     */
    private byte[] glyphWidths;

    public byte maxGlyphWidth;
    /**
     * Height of the tallest glyph image, used as the height of every line.
     */
    public byte lineHeight;

    /**
     * Advance used for a space and for any char that has no glyph. -1 means unspecified, and
     * computeMetrics then replaces it with the widest glyph.
     */
    private byte spaceWidth;
    /**
     * Gap placed between adjacent characters but not after the last one.
     */
    private byte charSpacing;
    /**
     * Gap placed between lines but not after the last one.
     */
    private byte lineSpacing;

    private boolean hasDigits;
    private boolean hasUppers;
    private boolean hasLowers;

    private char[] specialChars;

    /**
     * Char that forces a line break when wrapping and is left out of the lines.
     */
    private char wrapperChar;

    /**
     * Flags and specials are set before countSlots runs, because the slot count depends on them.
     * For example, digits plus uppers plus three special chars need 39 images.
     */
    private void init(Image[] images, byte space, byte hSpacing, byte vSpacing, boolean digits, boolean uppers, boolean lowers, char[] special, char newline) {
        glyphImages = images;
        lineHeight = 0;
        spaceWidth = space;
        charSpacing = hSpacing;
        lineSpacing = vSpacing;
        hasDigits = digits;
        hasUppers = uppers;
        hasLowers = lowers;
        // A null special list becomes empty, so countSlots and glyphIndex never meet null.
        specialChars = special == null ? EMPTY_CHARS : special;
        wrapperChar = newline;
        if (images.length != countSlots()) {
            throw new IllegalArgumentException("Too few/many images provided");
        }
        computeMetrics(space);
    }

    /**
     * configure has to run first so that countSlots sees the resource's flags. The images are
     * stored only after the count check passes.
     */
    private void initFromSpec(Image[] images, String resource) {
        configure(resource);
        if (images.length != countSlots()) {
            throw new IllegalArgumentException("Too few/many images provided");
        }
        glyphImages = images;
        computeMetrics(spaceWidth);
    }

    public BitmapFont(Image[] images, byte space, byte hSpacing, byte vSpacing, boolean digits, boolean uppers, boolean lowers, char[] special, char newline) {
        init(images, space, hSpacing, vSpacing, digits, uppers, lowers, special, newline);
    }

    public BitmapFont(Image[] images, String resource) {
        initFromSpec(images, resource);
    }

    /**
     * Any char with no glyph, including a plain space unless it is a special char, advances by
     * spaceWidth.
     */
    private int charWidth(char ch) {
        int idx = glyphIndex(ch);
        if (idx == -1) {
            return spaceWidth;
        }
        return glyphWidths[idx];
    }

    public final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        int idx = glyphIndex(ch);
        if (idx != -1) {
            g.drawImage(glyphImages[idx], x, y, anchor);
        } else if (ch != ' ') {
            // Glyph missing — draw debug rect at the requested anchor
            if ((anchor & Graphics.HCENTER) != 0) {
                // The rectangle is spaceWidth wide and lineHeight tall, so the anchor is turned
                // into the top-left corner that drawRect needs. For example, HCENTER with
                // spaceWidth 6 moves x left by 3.
                x -= spaceWidth >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= spaceWidth;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= lineHeight >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= lineHeight;
            }
            g.setColor(255, 0, 0);
            g.drawRect(x, y, spaceWidth, lineHeight);
        }
    }

    /**
     * Starts at -charSpacing so that n chars give their widths plus n-1 gaps. For example, widths
     * 5 and 6 with spacing 1 give -1+1+5+1+6 = 12. An empty range gives -charSpacing.
     */
    private int measureString(String str, int from, int to) {
        int w = -charSpacing;
        for (int i = from; i < to; i++) {
            w += charSpacing + charWidth(str.charAt(i));
        }
        return w;
    }

    /**
     * For n lines this is n*(lineSpacing+lineHeight)-lineSpacing. For example, 3 lines of height 8
     * with spacing 2 give 3*10-2 = 28.
     */
    public final int measureLines(String[] lines) {
        return linesHeight(0, lines.length);
    }

    private int linesHeight(int first, int count) {
        return (count - first) * (lineSpacing + lineHeight) - lineSpacing;
    }

    public final String[] wrap(String text, int maxWidth) {
        return wrapRange(text, 0, text.length(), maxWidth);
    }

    /**
     * lineRanges holds start/end pairs, one pair per finished line. wordStart is where the current
     * line begins. wrapWidth is the width placed on the current line, starting at -charSpacing so
     * the first char adds no gap. spaceCount counts accepted trailing spaces, so that a break made
     * after them leaves them out of the line.
     */
    private String[] wrapRange(String text, int from, int to, int maxWidth) {
        int[] lineRanges = new int[4];
        int lineCount = 0;
        int wordStart = 0;
        int spaceCount = 0;
        int wrapWidth = -charSpacing;
        // This local shadows the field; it differs from spaceWidth only when ' ' has its own
        // special glyph.
        int spaceWidth = charWidth(' ');

        for (int cursor = from; cursor < to; cursor++) {
            char ch = text.charAt(cursor);
            // The line ends just before the wrapper, and the next line starts after it.
            if (ch == wrapperChar) {
                // addRange returns the array it wrote to, never null, so lineCount always advances
                // here.
                if ((lineRanges = addRange(lineRanges, lineCount, wordStart, cursor)) != null) lineCount++;
                wordStart = cursor + 1;
                wrapWidth = -charSpacing;
            } else if (ch == ' ') {
                // While the line has no positive width, as at its start, a space only moves the
                // line start past itself, so lines do not begin with spaces.
                if (wrapWidth <= 0) {
                    wordStart = cursor + 1;
                } else if (wrapWidth + charSpacing + spaceWidth <= maxWidth) {
                    wrapWidth += charSpacing + spaceWidth;
                    spaceCount++;
                } else {
                    // A space that does not fit closes the line without its trailing spaces, and
                    // the next line begins after this space.
                    if ((lineRanges = addRange(lineRanges, lineCount, wordStart, cursor - spaceCount)) != null) lineCount++;
                    wordStart = cursor + 1;
                    wrapWidth = -charSpacing;
                }
            } else {
                // The whole word, up to the next space or wrapper, is measured. If it fits, cursor
                // jumps to the word's last char, and the loop's increment then moves past it.
                int wordEnd = findWordEnd(text, cursor, to);
                int wordWidth = measureString(text, cursor, wordEnd);
                if (wrapWidth + charSpacing + wordWidth <= maxWidth) {
                    wrapWidth += charSpacing + wordWidth;
                    cursor = wordEnd - 1;
                } else {
                    // A word wider than maxWidth on its own is split char by char. For example,
                    // with maxWidth 10, chars of width 4 and spacing 1, the width goes 4, then 9,
                    // and the third char would reach 14, so it starts a new line with width 4.
                    if (wordWidth > maxWidth) {
                        while (cursor < wordEnd) {
                            ch = text.charAt(cursor);
                            int chw = charWidth(ch);
                            if (wrapWidth + charSpacing + chw <= maxWidth) {
                                wrapWidth += charSpacing + chw;
                            } else {
                                if ((lineRanges = addRange(lineRanges, lineCount, wordStart, cursor)) != null) lineCount++;
                                wordStart = cursor;
                                wrapWidth = chw;
                            }
                            cursor++;
                        }
                        // Steps back one because the for loop increments cursor again.
                        cursor--;
                    } else {
                        // The word fits on a line of its own. The current line closes before its
                        // trailing spaces, and the word opens the next line.
                        if ((lineRanges = addRange(lineRanges, lineCount, wordStart, cursor - spaceCount)) != null) lineCount++;
                        wordStart = cursor;
                        wrapWidth = wordWidth;
                        cursor = wordEnd - 1;
                    }
                }
                // Any non-space content means earlier spaces are no longer trailing.
                spaceCount = 0;
            }
        }
        // Whatever follows the last break becomes the final line. Nothing is added when the text
        // ended exactly at a break.
        if (wordStart < to) {
            if ((lineRanges = addRange(lineRanges, lineCount, wordStart, to)) != null) lineCount++;
        }

        String[] wrapped = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            // Pair i lives at lineRanges[2i] and lineRanges[2i+1].
            wrapped[i] = text.substring(lineRanges[i << 1], lineRanges[(i << 1) + 1]);
        }
        return wrapped;
    }

    /**
     * textAlign places the string relative to (x, y), and each glyph is drawn anchored at its
     * bottom-left.
     */
    public final void drawString(Graphics g, String str, int x, int y, int textAlign) {
        drawStringFlags(g, str, 0, str.length(), x, y, textAlign);
    }

    /**
     * Draws the whole string with a glyph anchor chosen by the caller, as drawLinesRange needs.
     */
    private void drawStringAligned(Graphics g, String str, int x, int y, int textAlign, int drawFlags) {
        drawStringRange(g, str, 0, str.length(), x, y, textAlign, drawFlags);
    }

    private void drawStringFlags(Graphics g, String str, int from, int to, int x, int y, int textAlign) {
        drawStringRange(g, str, from, to, x, y, textAlign, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * First x is shifted by the horizontal alignment. Then y is moved to the row the glyph anchor
     * expects, and the call returns early if the line is wholly above or below the clip. Finally
     * each char is drawn in turn, advancing by its width plus charSpacing.
     */
    private void drawStringRange(Graphics g, String str, int from, int to, int x, int y, int textAlign, int drawFlags) {
        if ((drawFlags & Graphics.LEFT) != 0) {
            // keep only the LEFT, TOP, BOTTOM and VCENTER anchor bits
            drawFlags = (drawFlags | Graphics.LEFT) & (Graphics.LEFT | Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);
        }
        if ((textAlign & Graphics.HCENTER) != 0) {
            // HCENTER moves x left by half the measured width; for example, a 40-pixel string
            // shifts by 20.
            x -= measureString(str, from, to) >> 1;
        } else if ((textAlign & Graphics.RIGHT) != 0) {
            x -= measureString(str, from, to);
        }
        int clipX = g.getClipX(); int clipY = g.getClipY();
        int clipW = g.getClipWidth(); int clipH = g.getClipHeight();

        // With a TOP glyph anchor, y becomes the line's top. For example, textAlign BOTTOM with
        // lineHeight 8 turns y 100 into 92.
        if ((drawFlags & Graphics.TOP) != 0) {
            if ((textAlign & Graphics.VCENTER) != 0) {
                y -= lineHeight >> 1;
            } else if ((textAlign & Graphics.BOTTOM) != 0) {
                y -= lineHeight;
            }
            if (y + lineHeight < clipY || y > clipY + clipH) return;
        } else if ((drawFlags & Graphics.VCENTER) != 0) {
            if ((textAlign & Graphics.BOTTOM) != 0) {
                y += lineHeight >> 1;
            } else if ((textAlign & Graphics.TOP) != 0) {
                y -= lineHeight >> 1;
            }
            if (y + (lineHeight >> 1) < clipY || y - (lineHeight >> 1) > clipY + clipH) return;
        } else {
            // With a bottom glyph anchor, y becomes the line's bottom; TOP alignment moves it down
            // a full lineHeight.
            if ((textAlign & Graphics.VCENTER) != 0) {
                y += lineHeight >> 1;
            } else if ((textAlign & Graphics.TOP) != 0) {
                y += lineHeight;
            }
            if (y < clipY || y - lineHeight > clipY + clipH) return;
        }

        for (int i = from; i < to; i++) {
            char ch = str.charAt(i);
            int w = charWidth(ch);
            // A char whose span [x, x+w] misses the clip horizontally is not drawn, but it still
            // advances x.
            if (x + w >= clipX && x <= clipX + clipW) {
                drawChar(g, ch, x, y, drawFlags);
            }
            x += charSpacing + w;
        }
    }

    public final void drawLines(Graphics g, String[] lines, int x, int y, int textAlign) {
        drawLinesFlags(g, lines, 0, lines.length, x, y, textAlign);
    }

    private void drawLinesFlags(Graphics g, String[] lines, int first, int count, int x, int y, int textAlign) {
        drawLinesRange(g, lines, first, count, x, y, textAlign, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * VCENTER or BOTTOM alignment first moves y up by half or all of the block height. Each line
     * is then drawn top-anchored and moved down by lineHeight plus lineSpacing.
     */
    private void drawLinesRange(Graphics g, String[] lines, int first, int count, int x, int y, int textAlign, int drawFlags) {
        if ((textAlign & Graphics.VCENTER) != 0) {
            y -= linesHeight(first, count) >> 1;
        } else if ((textAlign & Graphics.BOTTOM) != 0) {
            y -= linesHeight(first, count);
        }
        // TOP is used because y already marks the top of each line. Only the caller's horizontal
        // alignment is kept.
        int lineAlign = Graphics.TOP | (textAlign & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT));
        for (int i = first; i < count; i++) {
            drawStringAligned(g, lines[i], x, y, lineAlign, drawFlags);
            y += lineSpacing + lineHeight;
        }
    }

    public final char[][] wrapChars(char[] text, int maxWidth) {
        return wrapCharsRange(text, 0, text.length, maxWidth);
    }

    /**
     * Breaks lines by the same rules as wrapRange, step for step, but reads a char array.
     */
    private char[][] wrapCharsRange(char[] text, int from, int to, int maxWidth) {
        int[] lineRanges = new int[4];
        int lineCount = 0;
        int wordStart = 0;
        int spaceCount = 0;
        int wrapWidth = -charSpacing;
        int spaceWidth = charWidth(' ');

        for (int cursor = from; cursor < to; cursor++) {
            char ch = text[cursor];
            if (ch == wrapperChar) {
                if ((lineRanges = addRange(lineRanges, lineCount, wordStart, cursor)) != null) lineCount++;
                wordStart = cursor + 1;
                wrapWidth = -charSpacing;
            } else if (ch == ' ') {
                if (wrapWidth <= 0) {
                    wordStart = cursor + 1;
                } else if (wrapWidth + charSpacing + spaceWidth <= maxWidth) {
                    wrapWidth += charSpacing + spaceWidth;
                    spaceCount++;
                } else {
                    if ((lineRanges = addRange(lineRanges, lineCount, wordStart, cursor - spaceCount)) != null) lineCount++;
                    wordStart = cursor + 1;
                    wrapWidth = -charSpacing;
                }
            } else {
                int wordEnd = findWordEndChars(text, cursor, to);
                int wordWidth = measureChars(text, cursor, wordEnd);
                if (wrapWidth + charSpacing + wordWidth <= maxWidth) {
                    wrapWidth += charSpacing + wordWidth;
                    cursor = wordEnd - 1;
                } else {
                    if (wordWidth > maxWidth) {
                        while (cursor < wordEnd) {
                            ch = text[cursor];
                            int chw = charWidth(ch);
                            if (wrapWidth + charSpacing + chw <= maxWidth) {
                                wrapWidth += charSpacing + chw;
                            } else {
                                if ((lineRanges = addRange(lineRanges, lineCount, wordStart, cursor)) != null) lineCount++;
                                wordStart = cursor;
                                wrapWidth = chw;
                            }
                            cursor++;
                        }
                        cursor--;
                    } else {
                        if ((lineRanges = addRange(lineRanges, lineCount, wordStart, cursor - spaceCount)) != null) lineCount++;
                        wordStart = cursor;
                        wrapWidth = wordWidth;
                        cursor = wordEnd - 1;
                    }
                }
                spaceCount = 0;
            }
        }
        if (wordStart < to) {
            if ((lineRanges = addRange(lineRanges, lineCount, wordStart, to)) != null) lineCount++;
        }

        char[][] wrapped = new char[lineCount][];
        for (int i = 0; i < lineCount; i++) {
            int start = lineRanges[i << 1];
            // Each line is copied into its own array, so the result shares no storage with text.
            char[] line = new char[lineRanges[(i << 1) + 1] - start];
            System.arraycopy(text, start, line, 0, line.length);
            wrapped[i] = line;
        }
        return wrapped;
    }

    private int measureChars(char[] text, int from, int to) {
        int w = -charSpacing;
        for (int i = from; i < to; i++) {
            w += charSpacing + charWidth(text[i]);
        }
        return w;
    }

    /**
     * Width of the whole array with spacing; PageBuilder uses it to center a line.
     */
    public final int measureCharsTotal(char[] text) {
        return measureChars(text, 0, text.length);
    }

    /**
     * Widths, lineHeight and maxGlyphWidth are all built in one pass over the images. When space
     * is -1, the max starting from -1 leaves spaceWidth equal to the widest glyph. Each image
     * width is stored as a byte.
     */
    private void computeMetrics(int space) {
        boolean unspecifiedSpace = space == -1;
        glyphWidths = new byte[glyphImages.length];
        for (int i = 0, count = glyphImages.length; i < count; i++) {
            glyphWidths[i] = (byte) glyphImages[i].getWidth();
            lineHeight = (byte) Math.max(lineHeight, glyphImages[i].getHeight());
            maxGlyphWidth = (byte) Math.max(maxGlyphWidth, glyphWidths[i]);
            if (unspecifiedSpace) {
                spaceWidth = (byte) Math.max(spaceWidth, glyphWidths[i]);
            }
        }
    }

    /**
     * 10 digits, 26 letters for each case, plus one slot per special char, counted only for groups
     * that are enabled.
     */
    private int countSlots() {
        int slots = 0;
        if (hasDigits) slots += 10;
        if (hasUppers) slots += 26;
        if (hasLowers) slots += 26;
        slots += specialChars.length;
        return slots;
    }

    /**
     * Reads the resource as UTF-8, skipping a leading UTF-8 byte order mark (EF BB BF). It then
     * splits the text into lines of the form key:value. Returns null if the resource is missing or
     * reading fails. A later duplicate key replaces an earlier one.
     */
    private static Hashtable loadProperties(String resource) {
        InputStream in = GameCanvas.getResourceStream(resource);
        if (in == null) return null;
        String content = null;
        try {
            byte[] raw = readAll(in);
            if (raw[0] == (byte) 0xEF && raw[1] == (byte) 0xBB && raw[2] == (byte) 0xBF) {
                content = new String(raw, 3, raw.length - 3, "UTF-8");
            } else {
                content = new String(raw, "UTF-8");
            }
        } catch (IOException ignored) {
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
        if (content == null) return null;
        Hashtable result = new Hashtable();
        int off = 0;
        for (int nl = content.indexOf('\n', 0); nl != -1; nl = content.indexOf('\n', off)) {
            int valEnd = nl;
            int advance = 1;
            // A "\r\n" ending is stripped from the value, and the next line starts after both
            // chars.
            if (valEnd > 0 && content.charAt(valEnd - 1) == '\r') {
                valEnd--;
                advance = 2;
            }
            // The value runs from just after the first ':' to the line end. sep <= valEnd rejects
            // a colon that belongs to a later line, and sep != off rejects an empty key. For
            // example, "space:4\r\n" gives key "space" and value "4".
            int sep = content.indexOf(':', off);
            if (sep != -1 && sep <= valEnd && sep != off) {
                result.put(content.substring(off, sep), content.substring(sep + 1, valEnd));
            }
            off = valEnd + advance;
        }
        return result;
    }

    private static final char[] EMPTY_CHARS = new char[0];

    /**
     * Only the exact strings "true" and "false" count. Anything else gives null, and the caller
     * then keeps its default.
     */
    private static Boolean parseBoolean(String str) {
        if ("true".equals(str)) return new Boolean(true);
        if ("false".equals(str)) return new Boolean(false);
        return null;
    }

    /**
     * Defaults are: space unspecified, no spacing, digits and upper-case letters on, lower-case
     * off, no specials, and tab as the wrapper. Each key present in the resource overrides its
     * default. A non-numeric byte value makes Byte.parseByte throw out of the constructor.
     */
    private void configure(String resource) {
        spaceWidth = -1;
        charSpacing = lineSpacing = 0;
        hasDigits = true;
        hasUppers = true;
        hasLowers = false;
        specialChars = EMPTY_CHARS;
        wrapperChar = '\t';

        Hashtable props = loadProperties(resource);
        if (props == null) return;

        String val = null;
        // space
        if ((val = (String) props.get("space")) != null)
            spaceWidth = Byte.parseByte(val);
        // hspacing
        if ((val = (String) props.get("hspacing")) != null)
            charSpacing = Byte.parseByte(val);
        // vspacing
        if ((val = (String) props.get("vspacing")) != null)
            lineSpacing = Byte.parseByte(val);
        // digits
        if ((val = (String) props.get("digits")) != null) {
            Boolean bval;
            if ((bval = parseBoolean(val)) != null)
                hasDigits = bval.booleanValue();
        }
        // uppers
        if ((val = (String) props.get("uppers")) != null) {
            Boolean bval;
            if ((bval = parseBoolean(val)) != null)
                hasUppers = bval.booleanValue();
        }
        // lowers
        if ((val = (String) props.get("lowers")) != null) {
            Boolean bval;
            if ((bval = parseBoolean(val)) != null)
                hasLowers = bval.booleanValue();
        }
        // special
        if ((val = (String) props.get("special")) != null) {
            // Each char of the value becomes one special slot, in order.
            specialChars = new char[val.length()];
            val.getChars(0, val.length(), specialChars, 0);
        }
        // wrapper
        if ((val = (String) props.get("wrapper")) != null)
            wrapperChar = val.charAt(0);
    }

    /**
     * Stores the pair at 2*idx and 2*idx+1, doubling the array until both fit. For example, a
     * length-4 array holds pairs 0 and 1, and idx 2 grows it to 8.
     */
    private static int[] addRange(int[] arr, int idx, int start, int end) {
        while ((idx << 1) + 1 >= arr.length) {
            int[] buf = new int[arr.length << 1];
            System.arraycopy(arr, 0, buf, 0, arr.length);
            arr = buf;
        }
        arr[idx << 1] = start;
        arr[(idx << 1) + 1] = end;
        return arr;
    }

    /**
     * Each disabled group takes no slots. For example, with digits and upper-case letters on, 'C'
     * maps to 10+2 = 12. With specials "!?" it also maps '?' to 36+1 = 37. Returns -1 when the
     * char has no slot.
     */
    private int glyphIndex(char ch) {
        int offset = 0;
        if (hasDigits) {
            if (ch >= '0' && ch <= '9') return ch - '0';
            offset += 10;
        }
        if (hasUppers) {
            if (ch >= 'A' && ch <= 'Z') return offset + (ch - 'A');
            offset += 26;
        }
        if (hasLowers) {
            if (ch >= 'a' && ch <= 'z') return offset + (ch - 'a');
            offset += 26;
        }
        for (int i = 0, len = specialChars.length; i < len; i++) {
            if (specialChars[i] == ch) return offset + i;
        }
        return -1;
    }

    /**
     * Returns the index of the first space or wrapper at or after from, or to if there is none.
     */
    private int findWordEnd(String str, int from, int to) {
        while (from < to) {
            char ch = str.charAt(from);
            if (ch == ' ' || ch == wrapperChar) break;
            from++;
        }
        return from;
    }

    private int findWordEndChars(char[] text, int from, int to) {
        while (from < to) {
            char ch = text[from];
            if (ch == ' ' || ch == wrapperChar) break;
            from++;
        }
        return from;
    }

    /**
     * When the buffer fills, it grows by half, for example from 1024 to 1536 to 2304.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        int bufLen = 1024;
        int read = 0;
        byte[] buf = new byte[bufLen];
        while (true) {
            int n = in.read(buf, read, bufLen - read);
            if (n == -1) break;
            read += n;
            if (read == bufLen) {
                bufLen = bufLen * 3 / 2;
                byte[] bigger = new byte[bufLen];
                System.arraycopy(buf, 0, bigger, 0, buf.length);
                buf = bigger;
            }
        }
        return buf;
    }
}
