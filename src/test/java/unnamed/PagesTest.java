/*
 * Plays through the link pages with the sound off, from the strip entry to the confirmation. It
 * captures the line the message sender prints to System.out, then checks the error page for an
 * empty address and for a malformed one. The later tests call the layers underneath directly:
 * TextResources.readRecord through reflection, resolveEntry, the PageBuilder layout and the
 * BitmapFont space width. Helpers at the end read private fields of the live PageBuilder in
 * GameCanvas.controls through Phone.field. The tests run in name order and share page state, so
 * each one starts where the previous one stopped.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.dalmevia.mobile.games.arkanoid2nd.Main;

/**
 * Pages and the text message through the running MIDlet (JOBS.md 18 and 19), then the record
 * parsing, substitution and layout they rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {

    @BeforeClass
    public static void start() {
        Phone.start();
        // PAUSE answers no to sound, so no music plays while pages are tested.
        Phone.answerSound(Phone.PAUSE);
    }

    @Test
    public void a_theMenuEntryOpensTheFirstPageAndTheKeysSelect() {
        // From New game, choose takes four RIGHT steps to reach the page entry.
        Phone.choose(Phone.M_SPAM);
        Phone.waitFor("the first page", () -> GameCanvas.screen == Phone.PAGE);
        assertEquals("main", page());
        Image screen = Image.createImage(240, 320);
        GameCanvas.instance.paint(screen.getGraphics());
        // Rows are sampled one pixel below their yOffsets: the selected first row, the middle of
        // the centred image on row 1, and the background left of that image.
        assertEquals("selected item", 0x408800, MenuTest.pixel(screen, 2, ys()[0] + 1));
        assertEquals("image, centred", 0xC83C3C, MenuTest.pixel(screen, 61, ys()[1] + 1));
        assertEquals("background", 0, MenuTest.pixel(screen, 2, ys()[1] + 1));
        // UP on the first item leaves the selection at 0, with no wrap.
        Phone.press(Phone.UP);
        assertEquals(0, selected());
        // The loop presses DOWN one more time than it needs to, so the selection must clamp at the
        // last item, which is a link ('l').
        int last = ((Object[]) get("contents")).length - 2;
        for (int i = 0; i <= last; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(last, selected());
        assertEquals('l', ((int[]) get("itemTypes"))[last]);
    }

    @Test
    public void b_linksLeadToTheConfirmationWhereFireSendsTheMessage() {
        // FIRE on the selected link replaces the page with the one it names.
        Phone.press(Phone.FIRE);
        Phone.waitFor("offers", () -> "offers".equals(page()));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the offer", () -> "offer".equals(page()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The captured output is restored in finally, so a failing assertion does not swallow
        // later console output.
        System.setOut(new PrintStream(out, true));
        try {
            // FIRE on the title row and on a text row, on a page that has links, neither moves to
            // another page nor fills the message parameters.
            Phone.press(Phone.FIRE);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertEquals("FIRE on the title and the text of a page with links", "offer", page());
            assertNull("nothing is sent", Main.smsParams[1]);
            // Ten DOWN presses clamp at the last item, and UP then picks the link before it, which
            // leads to the confirmation.
            for (int i = 0; i < 10; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.UP);
            Phone.press(Phone.FIRE);
            Phone.waitFor("the confirmation", () -> "confirm".equals(page()));
            // text() joins the wrapped lines, so the check sees the whole sentence with its values
            // filled in.
            assertTrue(text(), text().startsWith("Confirm Send XYZ LEVELS to 7910 for 1.50?"));
            Phone.press(Phone.FIRE);
            Phone.waitFor("the sent page", () -> "sms_ok".equals(page()));
        } finally {
            System.setOut(stdout);
        }
        // The message is printed as a single line that holds both the address and the text.
        assertEquals("SMS to 7910: XYZ LEVELS", out.toString().trim());
    }

    @Test
    public void c_anEmptyAddressShowsTheErrorAndPauseGoesToTheMenu() {
        // From the sent page, DOWN and FIRE follow its link back to the first page.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the first page", () -> "main".equals(page()));
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("offers", () -> "offers".equals(page()));
        // Two DOWN presses pick the second offer, whose confirmation leads to the empty-address
        // case.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the test message", () -> "confirm2".equals(page()));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the error page", () -> "sms_err".equals(page()));
        // The error page leaves the game thread alive, and PAUSE goes back to the strip on the
        // same entry.
        assertNotNull(GameCanvas.gameThread);
        Phone.press(Phone.PAUSE);
        Phone.waitFor("the strip", Phone::stripIdle);
        assertEquals(Phone.M_SPAM, GameCanvas.menuIndex);
    }

    @Test
    public void d_aMalformedAddressIsRefusedAndShowsTheError() {
        GameCanvas.controls.showPage("main", false);
        Main.smsParams[0] = "12a4";
        Main.smsParams[1] = "XYZ TEST";
        // Calls the MIDlet's run() on this thread, so the page can be asserted without waiting.
        GameCanvas.midlet.run();
        assertEquals("sms_err", page());
    }

    @Test
    public void e_recordsEndRowsAtCrLfAndRecordsAtAnEmptyLine() throws Exception {
        InputStreamReader in = new InputStreamReader(new ByteArrayInputStream(
                "key\t$prefAB\t\r\nt\t1\ta\nb\r\nt\t1\t$prefC\r\n\r\ntail\r\nrest".getBytes("UTF-8")), "UTF-8");
        Method read = TextResources.class.getDeclaredMethod("readRecord", InputStreamReader.class);
        read.setAccessible(true);
        // A fresh charCache keeps entries from earlier reads out of this result.
        TextResources.charCache = new Hashtable();
        Object[] first = (Object[]) read.invoke(null, in);
        assertEquals("key", first[0]);
        char[][][] rows = (char[][][]) first[1];
        assertEquals(3, rows.length);
        assertEquals("XYZAB", new String(rows[0][1]));
        assertEquals("a lone LF ends no row", "ab", new String(rows[1][2]));
        assertEquals("the last field of a row", "XYZC", new String(rows[2][2]));
        Object[] second = (Object[]) read.invoke(null, in);
        assertEquals("text after the last row end is dropped", 1, ((char[][][]) second[1]).length);
        // Once the stream is used up, readRecord returns null.
        assertNull(read.invoke(null, in));
    }

    /**
     * The timeout fails the test instead of hanging if a value that contains its own key is
     * substituted again and again.
     */
    @Test(timeout = 10000)
    public void f_substitutionReplacesWholeHeaderFieldsAndAnyPartOfItems() {
        Hashtable vars = new Hashtable();
        vars.put("$la", "555");
        vars.put("Confirm", "OK");
        vars.put("PAUSE", "BACK");
        // Trace: header fields are replaced only when the whole field matches ("Confirm" to OK,
        // "$la" to 555). Item text is replaced anywhere inside it (PAUSE to BACK). Keys with no
        // entry, such as $msg and $price, stay as they are.
        char[][][] page = TextResources.resolveEntry("confirm", vars);
        assertEquals("OK", new String(page[0][1]));
        assertEquals("555", new String(page[0][9]));
        assertEquals("$msg", new String(page[0][10]));
        assertEquals("OK", new String(page[1][2]));
        assertEquals("Send $msg to 555 for $price? Press FIRE to send, BACK to go back to the menu.",
                new String(page[2][2]));
        // An entry name that is not in the resources gives null.
        assertNull(TextResources.resolveEntry("missing", vars));
        // A value that holds its own key, as a header placeholder that no earlier page filled.
        Hashtable kept = new Hashtable();
        kept.put("$msg", "$msg");
        assertEquals("Send $msg to $la for $price? Press FIRE to send, PAUSE to go back to the menu.",
                new String(TextResources.resolveEntry("confirm", kept)[2][2]));
    }

    @Test
    public void g_layoutWrapsCentresAndShiftsByTheAlignment() {
        // The builder is 200 px wide and 300 px tall, so centring uses x 100 and half of the 300
        // px height.
        PageBuilder pb = new PageBuilder(GameCanvas.font, 200, 300);
        pb.showPage("confirm", false);
        char[] text = "Send $msg to $la for $price? Press FIRE to send, PAUSE to go back to the menu.".toCharArray();
        char[][] lines = GameCanvas.font.wrapChars(text, 200);
        assertTrue(lines.length > 1);
        Object[] contents = (Object[]) get(pb, "contents");
        int[] xs = (int[]) get(pb, "xOffsets");
        int[] ys = (int[]) get(pb, "yOffsets");
        // Contents hold the title row, the wrapped lines and one more item after them.
        assertEquals(2 + lines.length, contents.length);
        for (int i = 0; i < lines.length; i++) {
            assertArrayEquals(lines[i], (char[]) contents[1 + i]);
            // Each line is centred: for example, a 150 px line gets x 100 - 75 = 25.
            assertEquals(100 - (GameCanvas.font.measureCharsTotal(lines[i]) >> 1), xs[1 + i]);
        }
        int height = (1 + lines.length) * GameCanvas.font.lineHeight;
        // The title row and the lines together set the block height that is centred vertically.
        assertEquals("VCENTER puts half the free space above", (300 - height) >> 1, ys[0]);
        // "offers" is top-aligned, so its first row sits at y 0, and link rows are not centred.
        pb.showPage("offers", true);
        assertEquals("TOP puts none", 0, ((int[]) get(pb, "yOffsets"))[0]);
        assertEquals("link rows keep x 0", 0, ((int[]) get(pb, "xOffsets"))[1]);
    }

    @Test
    public void h_aSpaceTakesTheGivenWidthOrElseTheWidestGlyphs() {
        // Ten digit glyphs, all 3 px wide except index 4 at 9 px, which is the widest.
        int[] widths = {3, 3, 3, 3, 9, 3, 3, 3, 3, 2};
        Image[] digits = new Image[10];
        for (int i = 0; i < 10; i++) {
            digits[i] = Image.createImage(widths[i], 5);
        }
        BitmapFont given = new BitmapFont(digits, (byte) 4, (byte) 0, (byte) 0, true, false, false, null, '~');
        // A given space width of 4 makes "1 1" measure 3 + 4 + 3 = 10.
        assertEquals(3 + 4 + 3, given.measureCharsTotal("1 1".toCharArray()));
        BitmapFont unset = new BitmapFont(digits, (byte) -1, (byte) 0, (byte) 0, true, false, false, null, '~');
        // A width of -1 leaves the space unset, so it takes the widest glyph, 9 px.
        assertEquals(9, unset.measureCharsTotal(" ".toCharArray()));
    }

    static String page() {
        // The page name is the first field of its header row.
        return new String(((char[][]) get("header"))[0]);
    }

    static int selected() {
        return (Integer) get("selection");
    }

    static int[] ys() {
        return (int[]) get("yOffsets");
    }

    /** The page's text lines, joined by the spaces that wrapping took out. */
    static String text() {
        StringBuilder b = new StringBuilder();
        Object[] contents = (Object[]) get("contents");
        int[] types = (int[]) get("itemTypes");
        for (int i = 0; i < contents.length; i++) {
            // Only text items ('t') are joined; links and images are skipped.
            if (types[i] == 't') {
                b.append(b.length() > 0 ? " " : "").append((char[]) contents[i]);
            }
        }
        return b.toString();
    }

    static Object get(String field) {
        // These helpers read from GameCanvas.controls, the PageBuilder that the running game
        // draws.
        return get(GameCanvas.controls, field);
    }

    static Object get(PageBuilder pb, String field) {
        return Phone.field(PageBuilder.class, pb, field);
    }
}
