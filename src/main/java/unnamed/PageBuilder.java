/*
 * Lays out menu-like pages from TextResources entries as a list of positioned items: wrapped text
 * lines, images and links. The items are kept in parallel arrays closed by a 'g' entry. showPage
 * resolves an entry and calls layoutPage to rebuild those arrays and the page variables. paint
 * draws from the arrays, and moveSelection and select act on them, so a page must be shown before
 * any of these is used. showPage and paint are synchronized on the builder, so paint does not run
 * while showPage is laying out a page.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.dalmevia.mobile.games.arkanoid2nd.Main;

public final class PageBuilder {

    /**
     * Text items are wrapped to the page width with this font. When it is null, a text item
     * becomes one unwrapped line with the default font's height.
     */
    private BitmapFont font;

    /**
     * Top-left x of each item, plus the closing entry.
     */
    private int[] xOffsets;
    /**
     * Top y of each item, including the vertical alignment offset. The closing entry's y marks the
     * bottom of the last item.
     */
    private int[] yOffsets;
    /**
     * Char codes: 't' for a text line, 'i' for an image, 'l' for a link and 'g' for the closing
     * entry.
     */
    private int[] itemTypes;

    /**
     * A char[] for text and links, an Image or null for images, and "" for the closing entry.
     */
    private Object[] contents;
    /**
     * The link target key for 'l' items; null for all other items.
     */
    private Object[] extras;

    /**
     * Header fields of the current page: index 2 is the vertical alignment, and indexes 9 to 12
     * fill the variables.
     */
    private char[][] header;
    private int pageId;
    private int selection;
    private Stack history;
    /**
     * Holds $la, $msg, $wap and $price from the current page's header. It is replaced on each
     * layout and passed to TextResources.resolveEntry.
     */
    private Hashtable variables;
    private int width;
    private int height;

    public PageBuilder(BitmapFont font, int width, int height) {
        this.font = font;
        this.width = width;
        this.height = height;
        history = new Stack();
        variables = new Hashtable();
    }

    private void pushPage(Hashtable vars) {
        // header[0] is the current page's first header field and becomes the frame title.
        history.push(new PageFrame(this, new String(header[0]), pageId, selection, vars));
    }


    /**
     * Keeps selection between 0 and contents.length-2, so it never lands on the closing entry. For
     * example, four items plus 'g' give a maximum of 3.
     */
    private void clampIndex() {
        selection = Math.min(Math.max(selection, 0), Math.max(contents.length - 2, 0));
    }

    /**
     * Lays out the new page with the first item selected. A key that resolves to null leaves the
     * current page unchanged.
     */
    public final synchronized void showPage(String key, boolean pushOld) {
        layoutPage(TextResources.resolveEntry(key, variables), pushOld, 0, 0);
    }

    /**
     * Draws the page on black, scrolled so that the selected item is in view and marked. Each
     * entry ends where the next one starts, and the closing 'g' entry ends the last.
     */
    public final synchronized void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        // Scrolls just far enough that the selected item's bottom, the next entry's y, is on
        // screen. For example, a next y of 300 on a 240-pixel screen gives a scroll of 60.
        int scroll = Math.max(yOffsets[selection + 1] - height, 0);
        g.setColor(4229120);
        g.fillRect(0, yOffsets[selection] - scroll, width, yOffsets[selection + 1] - yOffsets[selection]);
        for (int i = 0; i < contents.length - 1; i++) {
            // Links are drawn as text like text lines, and a missing image leaves its slot empty.
            if (itemTypes[i] != 'i') {
                font.drawString(g, new String((char[]) contents[i]), xOffsets[i], yOffsets[i] - scroll, Graphics.TOP | Graphics.LEFT);
            } else if (contents[i] != null) {
                g.drawImage((Image) contents[i], xOffsets[i], yOffsets[i] - scroll, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The new index is clamped, so stepping past either end stays at the end.
     */
    public final void moveSelection(int step) {
        selection += step;
        clampIndex();
    }

    /**
     * A selected link shows its target; other items on a page with links do nothing. A page with
     * no link whose $msg is set has Main.run send it to $la on a thread of its own, and Main.run
     * then shows the outcome page.
     */
    public final void select() {
        if (itemTypes[selection] == 'l') {
            showPage(new String((char[]) extras[selection]), true);
            return;
        }
        for (int i = 0; i < itemTypes.length; i++) {
            if (itemTypes[i] == 'l') return;
        }
        if (((String) variables.get("$msg")).length() > 0) {
            Main.smsParams[0] = (String) variables.get("$la");
            Main.smsParams[1] = (String) variables.get("$msg");
            new Thread(GameCanvas.midlet).start();
        }
    }

    /**
     * page[0] is the header. Each later row has its type in [0][0], a flags number in [1], content
     * in [2] and, for images and links, a second field in [3]. Items are first collected in
     * Vectors, then the alignment offset is worked out, and only then are the fields replaced.
     */
    private void layoutPage(char[][][] page, boolean pushOld, int newSelection, int newPageId) {
        if (page == null) return;

        // The outgoing page is pushed before the header, variables and arrays are replaced.
        if (pushOld) pushPage(variables);
        variables.clear();
        variables.put("$la", new String(page[0][9]));
        variables.put("$msg", new String(page[0][10]));
        variables.put("$wap", new String(page[0][11]));
        variables.put("$price", new String(page[0][12]));

        Vector xList = new Vector(10);
        Vector yList = new Vector();
        Vector typeList = new Vector();
        Vector contentList = new Vector();
        Vector extraList = new Vector();
        char[][] header = page[0];

        int align;
        // A non-numeric alignment falls back to TOP.
        try { align = Integer.parseInt(new String(page[0][2])); } catch (NumberFormatException e) { align = Graphics.TOP; }

        int y = 0;

        for (int row = 0; row < page.length - 1; row++) {
            char[][] item = page[row + 1];
            int flags;
            // A non-numeric flags value falls back to LEFT; only an exact HCENTER centers the
            // item.
            try { flags = Integer.parseInt(new String(item[1])); } catch (NumberFormatException e) { flags = Graphics.LEFT; }

            // 'w' and 't' both become wrapped text lines. A row of any other type adds no item.
            switch (item[0][0]) {
                case 'w':
                case 't':
                    char[][] lines;
                    if (font == null) {
                        lines = new char[1][];
                        lines[0] = item[2];
                    } else {
                        lines = font.wrapChars(item[2], width);
                    }
                    for (int j = 0; j < lines.length; j++) {
                        yList.addElement(new Integer(y));
                        typeList.addElement(new Integer('t'));
                        contentList.addElement(lines[j]);
                        extraList.addElement(null);
                        if (font == null) {
                            xList.addElement(new Integer(0));
                            y += Font.getDefaultFont().getHeight();
                        } else {
                            // The line is centered by its measured width. For example, width 176
                            // and a 60-pixel line give x 88-30 = 58.
                            if (flags == Graphics.HCENTER) {
                                xList.addElement(
                                        new Integer((width >> 1) - (font.measureCharsTotal(lines[j]) >> 1))
                                );
                            } else {
                                xList.addElement(new Integer(0));
                            }
                            y += font.lineHeight;
                        }
                    }
                    break;
                case 'i':
                    typeList.addElement(new Integer('i'));
                    Image img = TextResources.loadImage(item[2], item[3]);
                    extraList.addElement(null);
                    yList.addElement(new Integer(y));
                    // A missing image still takes a 10-pixel-high slot at x 0, holding null.
                    if (img == null) {
                        y += 10;
                        xList.addElement(new Integer(0));
                    } else {
                        y += img.getHeight();
                        if (flags == Graphics.HCENTER) {
                            xList.addElement(new Integer((width - img.getWidth()) / 2));
                        } else {
                            xList.addElement(new Integer(0));
                        }
                    }
                    contentList.addElement(img);
                    break;
                case 'l':
                    typeList.addElement(new Integer('l'));
                    extraList.addElement(item[3]);
                    contentList.addElement(item[2]);
                    xList.addElement(new Integer(0));
                    yList.addElement(new Integer(y));
                    y += font.lineHeight;
                    break;
            }
        }

        // The closing entry sits at the final y, so paint can find the end of the last real item.
        xList.addElement(new Integer(0));
        yList.addElement(new Integer(y));
        contentList.addElement("");
        extraList.addElement(null);
        typeList.addElement(new Integer('g'));

        int vOffset;
        if (align == Graphics.TOP) {
            vOffset = 0;
        } else if (align == Graphics.VCENTER) {
            // Content shorter than the screen is centered. Taller content starts at 0 and is
            // reached by scrolling.
            int gap = height - y;
            vOffset = gap > 0 ? gap >> 1 : 0;
        } else if (align == Graphics.BOTTOM) {
            // For example, a 200-pixel screen with content 150 high gives an offset of 50.
            vOffset = Math.max(height - y, 0);
        } else {
            vOffset = 0;
        }
        try {
            this.header = header;
            xOffsets = new int[xList.size()];
            yOffsets = new int[yList.size()];
            itemTypes = new int[typeList.size()];
            contents = new Object[contentList.size()];
            extras = new Object[extraList.size()];
            for (int i = 0; i < contentList.size(); i++) {
                contents[i] = contentList.elementAt(i);
                extras[i] = extraList.elementAt(i);
                xOffsets[i] = ((Integer) xList.elementAt(i)).intValue();
                yOffsets[i] = ((Integer) yList.elementAt(i)).intValue() + vOffset;
                itemTypes[i] = ((Integer) typeList.elementAt(i)).intValue();
            }
            // Clamped only after contents is rebuilt, since clampIndex reads its length.
            selection = newSelection;
            this.pageId = newPageId;
            clampIndex();
        } catch (Exception e) {
        }
    }
}
