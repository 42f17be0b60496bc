/*
 * Parses three tab-separated resource files into one table that maps each record's first field to
 * a char[][][] page, then serves those pages with their links and parent fields resolved and
 * placeholders filled in. Row 0 of a page is a header and the later rows are field lists. The
 * first resolveEntry call builds the table through loadData, which runs readRecord over each file.
 * While that load runs, charCache lets identical field texts share one array. resolveEntry goes
 * through substitute, lookup and prepare, and prepare calls findParent to follow header columns 3
 * and 4 through keys listed in pageKeys.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads, parses and stores the tab-separated page data from the resource files.
 */
public final class TextResources {
    /**
     * Applied only while fields are parsed, so changing it after the table is loaded leaves the
     * loaded text unchanged.
     */
    public static String prefix = "XYZ";
    /**
     * Page that prepare returns when every non-header row of a page is skipped, including a page
     * that has only its header.
     */
    public static String defaultKey = "nopage";
    /**
     * Null until the first lookup; afterwards maps record keys to pages, with later files
     * overwriting earlier records that have the same key.
     */
    public static Hashtable data = null;
    /**
     * Keys that findParent walks through instead of stopping at; a link to one of them is
     * redirected to its resolved horizontal parent.
     */
    private static Vector pageKeys = new Vector();
    /**
     * A link row whose target is in this list is dropped from the returned page.
     */
    private static Vector excludedKeys = new Vector();

    /**
     * Returns one shared array per distinct text, so equal fields on every page point at the same
     * char[]; callers must copy before editing, as substitute does. Needs charCache to be set,
     * which only loadData does.
     */
    private static char[] toCharsCached(String k) {
        char[] r = (char[])charCache.get(k);
        if (null == r) {
            r = k.toCharArray();
            charCache.put(k, r);
        }
        return r;
    }

    /**
     * Returns null for an unknown key, otherwise a fresh copy of the prepared page with
     * placeholders filled; the values in fields must be Strings.
     */
    static public char[][][] resolveEntry(String k, Hashtable fields) {
        if (null == data) {
            loadData();
        }
        if (!data.containsKey(k)) {
            return null;
        }
        return (substitute(fields, k));
    }

    private static char[][][] lookup(String k) {
        if (null == data) {
            loadData();
        }
        if (!data.containsKey(k)) {
            return null;
        }
        return prepare(k);
    }

    private static char[][][] prepare(String k) {
        char[][][] page = (char[][][])data.get(k);

        if (null != page) {
            // Writes the resolved parents into the stored header, so the change stays in data for
            // later calls.
            page[0][4] = findParent(k, true).toCharArray();
            page[0][3] = findParent(k, false).toCharArray();

            Vector skips = new Vector();
            for (int i = 1; i < page.length; i++) {
                char[][] fields;

                // A row whose first field begins with 'l' is a link whose target key sits in
                // column 3.
                if (((fields = page[i])[0][0])=='l') {
                    String f = new String(fields[3]);
                    if (pageKeys.contains(f)) {
                        String key;
                        if (null != (key = findParent(f, true))
                            && !"".equals(key)
                        )   {
                            fields[3] = key.toCharArray();
                        } else {
                            skips.addElement(new Integer(i) );
                        }
                    } else if (excludedKeys.contains(f)) {
                        skips.addElement(new Integer(i));
                    }
                }
            }

            // Example: a header plus two link rows that are both skipped gives 2 == 3 - 1, so the
            // default page is used; a header-only page gives 0 == 0 and is replaced too.
            if (skips.size() == page.length - 1) {
                return (char[][][])data.get(defaultKey);
            } else if (skips.size() > 0){
                // A new array keeps the stored page's rows intact; a page of length 4 that skips
                // row 2 becomes header, row 1, row 3.
                char[][][] pageCol =
                    new char[page.length - skips.size()][][];
                int idx = 0;
                pageCol[idx++] = page[0];
                for (int i = 1; i < page.length; i++) {
                    if (! skips.contains(new Integer(i)) )
                        pageCol[idx++] = page[i];
                }

                return pageCol;
            }
            return page;
                    
        } else {
            return null;
        }
    }
    /**
     * Follows header column 4 (horizontal) or 3 from k through keys in pageKeys and returns the
     * first key outside that list. Example: A points to B, B is in pageKeys and points to C, and C
     * is not, so the result is "C". A page missing from data ends the walk with "".
     */
    private static String findParent(String k, boolean horizontal) {
        char[][][] page = (char[][][])data.get(k);        
        if (null == page) {
            return "";
        }
        char[][] details = page[0];        
        String key = new String(details[horizontal ? 4 : 3]);
        Vector visited = new Vector();
        // remember the starting key so cycles back to it are detected
        visited.addElement(k);
        while (!key.equals("") && pageKeys.contains(key)
                && !visited.contains(key)) {
            visited.addElement(key);
            details = ((char[][][])data.get(key))[0];
            key = new String(details[horizontal ? 4 : 3]);
            if (!data.containsKey(key)) {
                key = "";
            }
        }
        // The last page walked is dropped, so only a link back to an earlier key counts as a
        // cycle, not a link from the final page to itself.
        visited.removeElementAt(visited.size() - 1);
        // if we've been here, bail
        if (visited.contains(key)) {
            return "";
        }
        return key;
    }

    /**
     * Each file is read record by record until readRecord returns null. The new table is published
     * only after all three files are read, and charCache is released afterwards.
     */
    private static void loadData() {
        charCache = new Hashtable();
        Hashtable data = new Hashtable();
        Object[] record = null;
        InputStreamReader reader;

        reader = openReader("cnf.dat");
        while (null != (record = readRecord(reader))) {
            data.put(record[0], record[1]);
        }
        if (null != reader) {
            try {
                reader.close();
            } catch (IOException iox) {
            }
        }

        reader = openReader("cnt.dat");
        while (null != (record = readRecord(reader))) {
            data.put(record[0], record[1]);
        }
        if (null != reader) {
            try {
                reader.close();
            } catch (IOException iox) {
            }
        }

        reader = openReader("adv.dat");
        while (null != (record = readRecord(reader))) {
            data.put(record[0], record[1]);
        }
        if (null != reader) {
            try {
                reader.close();
            } catch (IOException iox) {
            }
        }

        TextResources.data = data;
        charCache = null;

        System.gc();
    }

    /**
     * Falls back to the platform default encoding when UTF-8 is unsupported.
     */
    private static InputStreamReader openReader(String file) {
        InputStream in;
        InputStreamReader reader;
        in = GameCanvas.getResourceStream("/" + file);
        try {
            reader = new InputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException uex) {
            reader = new InputStreamReader(in);
        }
        return reader;
    }

    /**
     * A field starting with "$pref" has those five characters replaced by prefix.
     */
    private static char[] fieldChars(StringBuffer field) {
        String text = field.toString();
        if (text.startsWith("$pref")) {
            text = prefix + text.substring(5);
        }
        return toCharsCached(text);
    }

    /**
     * Reads one record: a tab ends a field, CR and LF together in either order end a row, and a
     * second CR-LF pair right after one ends the record. Returns {first field of first row, rows}.
     */
    private static Object[] readRecord(InputStreamReader reader) {
        Vector rows	= new Vector(5, 5);

        Vector fields	= new Vector(10);
        StringBuffer strbuf = new StringBuffer(60);

        int	cur = 0
            ,	lastCr = 0
            ,	lastLf = 0
            ;
        try {
            parse_loop: while (-1 != (cur = reader.read()) ){
                if ( 9 == cur ) {
                    fields.addElement(fieldChars(strbuf));
                    strbuf = new StringBuffer(60);
                } else if(13 == cur || 10 == cur) {
                    if (10 == cur) {
                        if (0 == lastLf) {
                            lastLf = cur;
                        } else {
                            lastLf = 0;
                        }
                    } else if (13 == cur) {
                        if (0 == lastCr) {
                            lastCr = cur;
                        } else {
                            lastCr = 0;
                        }
                    }

                    if ((0 != lastLf) && (0 != lastCr)) {
                        fields.addElement(fieldChars(strbuf));
                        rows.addElement(fields);
                        fields = new Vector();

                        if (strbuf.length() > 0) {
                            strbuf = new StringBuffer(60);
                        }
                    }

                    if ((0 == lastLf) && (0 == lastCr)) {
                        break parse_loop;
                    }
                } else {
                    strbuf.append((char)cur);
                    lastCr = lastLf = 0;
                }
            }
        } catch (Exception x) {
            // The error is printed and the rows completed so far are still returned.
            x.printStackTrace();
        }

        char[][][] parsed = new char[rows.size()][][];

        // Text after the last completed row is dropped; with no completed row, null tells loadData
        // that the file is exhausted.
        if (0 == parsed.length) {
            return null;
        } else {
            for (int row = 0, rowCount = parsed.length;
                    row < rowCount; row++) {

                Vector rowFields = (Vector)rows.elementAt(row);

                parsed[row] = new char[rowFields.size()][];

                for (int field = 0, fieldCount = rowFields.size();
                        fieldCount > field; field++) {
                    parsed[row][field] = (char[])rowFields.elementAt(field);
                }
            }
        }
        return new Object[] {new String(parsed[0][0]), parsed};
    }

    /**
     * Example: n "logo" with ext "png" loads "/logo.png", and a null ext omits the dot. Any
     * failure yields null.
     */
    public static Image loadImage(char[] n, char[] ext) {
        try {
            StringBuffer buf = new StringBuffer();
            buf.append('/').append(n);
            if (null != ext)
                buf.append('.').append(ext);
            return Image.createImage(buf.toString());
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * Exists only during loadData, which sets it before parsing and clears it after.
     */
    public static Hashtable charCache;

    /**
     * Builds a deep copy of the prepared page, so the stored arrays are never edited.
     */
    private static char [][][]  substitute (Hashtable fillin, String key) {
        char [][][] array = lookup(key);
        char [][][] retarr = new char[array.length][][];
        StringBuffer tofind = new StringBuffer();
        int idx = -1;

        for (int i = 0; i < array.length; i++) {
            retarr[i] = new char[array[i].length][];
            for (int j = 0; j < array[i].length; j++) {
                // header row: a field equal to a key is replaced as a whole
                if (i == 0) {
                    retarr[i][j] = new char[array[i][j].length];
                    System.arraycopy(array[i][j], 0, retarr[i][j], 0, retarr[i][j].length);
                    Enumeration en = fillin.keys();
                    while(en.hasMoreElements()) {
                        String fillKey = en.nextElement().toString();
                        tofind.append(retarr[i][j]);
                        if(tofind.toString().equals(fillKey)){
                            retarr[i][j] = new char[((String)fillin.get(fillKey)).toCharArray().length]; 
                            System.arraycopy(((String)fillin.get(fillKey)).toCharArray(), 0, retarr[i][j], 0, retarr[i][j].length);
                            tofind.delete(0, tofind.length());
                        }
                        tofind.delete(0, tofind.length());
                    }
                } else {
                    tofind.append(array[i][j]);
                    // Hashtable key order is unspecified, so whether one key's inserted value is
                    // searched for a later key depends on that order.
                    Enumeration en = fillin.keys();
                    while(en.hasMoreElements()) {
                        String fillKey = en.nextElement().toString();
                        // Each search goes on after the text the previous match inserted.
                        while ((idx = tofind.toString().indexOf(fillKey, idx)) > -1){
                            tofind.delete(idx, idx + fillKey.length());
                            tofind.insert(idx, fillin.get(fillKey));
                            // Example: for "Hi NAME" with NAME mapped to "Bob", the match is at 3
                            // and idx moves to 6, so the inserted text is not searched again for
                            // the same key. The loop exits only when indexOf returns -1, so idx is
                            // back to -1 and the next key starts from the beginning.
                            idx += ((String) fillin.get(fillKey)).length();
                        }
                    }
                    retarr[i][j] = new char[tofind.toString().toCharArray().length];
                    System.arraycopy(tofind.toString().toCharArray(), 0, retarr[i][j], 0,retarr[i][j].length);
                    // Deleting up to the capacity clears the whole buffer, because delete clamps
                    // its end to the length.
                    tofind.delete(0, tofind.capacity());
                }
            }
        }
        return retarr;
    }
}
