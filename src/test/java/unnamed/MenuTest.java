/*
 * Drives the running game from start-up to a lost ball, one test per step. Each test starts on the
 * screen the previous one left, so the NAME_ASCENDING order is required and a failure usually
 * breaks the tests after it. Start-up ends on the sound question, which b answers yes. Tests c to
 * g step the menu strip with Phone, open each panel and close it with PAUSE. Test h starts a game
 * at the volume left by the options test and loses a ball. The pixel helper reads one colour from
 * a painted image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start, the sound question answered yes, and the menu strip with its panels (JOBS.md 1 to 6).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() {
        // Phone.start launches the MIDlet only once per JVM, so any other test class in the same
        // run shares this instance and its static state.
        Phone.start();
    }

    @Test
    public void a_startLoadsEverythingAndAsksTheSoundQuestion() {
        // Loading runs on the game thread, so the statics below are only filled once the sound
        // panel is open.
        Phone.waitFor("the sound question", () -> Phone.panelOpen(Phone.M_SOUND));
        assertNotNull(GameCanvas.font);
        assertNotNull(GameCanvas.controls);
        assertEquals("More games", GameCanvas.strings[7]);
        assertEquals(135, GameCanvas.brickAnim.length);
        assertNotNull(GameCanvas.players[3]);
        // The volume stays 0 until the question is answered.
        assertEquals(0, GameCanvas.soundVolume);
        // The panel is drawn over the 240x320 menu background.
        Image screen = Image.createImage(240, 320);
        // Paints into an off-screen 240x320 image so that single pixels can be compared.
        GameCanvas.instance.paint(screen.getGraphics());
        assertEquals(0x1E286E, pixel(screen, 5, 5));
        // The panel is that background blended with the tint 0x005000D0, channel by channel.
        assertEquals(0x054814, pixel(((Image[]) Phone.field(GameCanvas.class, null, "images"))[1], 5, 5));
    }

    @Test
    public void b_yesSetsVolume30AndPlaysTheMenuMusic() {
        // answerSound also waits for the strip, so menuIndex has settled before it is read.
        Phone.answerSound(Phone.FIRE);
        assertEquals(30, GameCanvas.soundVolume);
        assertEquals(Player.STARTED, GameCanvas.players[0].getState());
        assertEquals(Phone.M_NEWGAME, GameCanvas.menuIndex);
    }

    @Test
    public void c_stripCyclesWithoutContinueWhileNoGameCanBeResumed() {
        // Continue is left out of the cycle while the strip starts at New game.
        assertEquals(Phone.M_NEWGAME, GameCanvas.firstMenuEntry);
        // Because Continue is skipped, LEFT from New game wraps straight to Exit.
        Phone.press(Phone.LEFT);
        Phone.waitFor("the strip", Phone::stripIdle);
        assertEquals(Phone.M_EXIT, GameCanvas.menuIndex);
        // From Exit, six RIGHT presses make one full cycle: New game, Options, High scores, Help,
        // the page entry, and back to Exit.
        int[] expected = {Phone.M_NEWGAME, Phone.M_OPTIONS, Phone.M_HISCORES, Phone.M_HELP, Phone.M_SPAM, Phone.M_EXIT};
        for (int entry : expected) {
            Phone.press(Phone.RIGHT);
            // press lasts less than a scroll, so waiting for the idle strip keeps each press to
            // exactly one step.
            Phone.waitFor("the strip", Phone::stripIdle);
            assertEquals(entry, GameCanvas.menuIndex);
        }
    }

    @Test
    public void d_optionsKeepTheirRanges() {
        // From Exit, choose takes two RIGHT steps (New game, then Options) before FIRE.
        Phone.choose(Phone.M_OPTIONS);
        Phone.waitFor("options", () -> Phone.panelOpen(Phone.M_OPTIONS));
        // Difficulty: FIRE wraps 1..5, RIGHT and LEFT clamp.
        Phone.press(Phone.FIRE);
        assertEquals(2, GameCanvas.difficulty);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(5, GameCanvas.difficulty);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.difficulty);
        Phone.press(Phone.LEFT);
        assertEquals("1", GameCanvas.optionValues[0]);
        // Sound: steps of 10 within 0..100, FIRE toggles 0 and 30.
        Phone.press(Phone.DOWN);
        // Trace: FIRE takes 30 to 0, LEFT stays at 0, ten RIGHT presses reach 100 and the eleventh
        // stays there, then FIRE sets 30.
        Phone.press(Phone.FIRE);
        assertEquals(0, GameCanvas.soundVolume);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameCanvas.soundVolume);
        for (int i = 0; i < 11; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(100, GameCanvas.soundVolume);
        Phone.press(Phone.FIRE);
        assertEquals("30", GameCanvas.optionValues[1]);
        // Vibra: FIRE and RIGHT toggle it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // FIRE turns vibra on, then RIGHT turns it off again, and the row shows strings[19].
        assertTrue(GameCanvas.vibraOn);
        Phone.press(Phone.RIGHT);
        assertEquals(GameCanvas.strings[19], GameCanvas.optionValues[2]);
        Phone.press(Phone.DOWN);
        // DOWN from the third row wraps the cursor back to the first.
        assertEquals(0, GameCanvas.cursor);
        Phone.press(Phone.PAUSE);
        Phone.waitFor("the strip", Phone::stripIdle);
        assertEquals(Phone.M_OPTIONS, GameCanvas.menuIndex);
    }

    @Test
    public void e_highScoresListFiveNamesAndScoresBestFirst() {
        int[] scores = {900, 700, 500, 300, 100};
        // The scores are written before the panel opens, because the panel takes its values from
        // hiScores at that point.
        System.arraycopy(scores, 0, GameCanvas.hiScores, 0, 5);
        Phone.choose(Phone.M_HISCORES);
        Phone.waitFor("high scores", () -> Phone.panelOpen(Phone.M_HISCORES));
        // The panel shows the name array itself as its labels, and unnamed entries read "-----".
        assertSame(GameCanvas.hiScoreNames, GameCanvas.optionLabels);
        assertEquals("-----", GameCanvas.optionLabels[0]);
        String[] shown = {"900", "700", "500", "300", "100"};
        assertEquals(java.util.Arrays.asList(shown), java.util.Arrays.asList(GameCanvas.optionValues));
        Phone.press(Phone.PAUSE);
        Phone.waitFor("the strip", Phone::stripIdle);
    }

    @Test
    public void f_helpScrollsWithinItsText() {
        Phone.choose(Phone.M_HELP);
        Phone.waitFor("help", () -> Phone.panelOpen(Phone.M_HELP));
        Phone.press(Phone.DOWN);
        // In Help, cursor is a pixel scroll offset, so one DOWN moves it by one line height.
        assertEquals(GameCanvas.font.lineHeight, GameCanvas.cursor);
        for (int i = 0; i < 60; i++) {
            Phone.press(Phone.DOWN);
        }
        // The scroll limit is the text wrapped to 155 px minus the visible height, which is 240
        // minus one line. Sixty presses are enough to reach it.
        int text = GameCanvas.font.measureLines(GameCanvas.font.wrap(GameCanvas.strings[9], 155));
        int panel = 240 - GameCanvas.font.lineHeight;
        assertTrue("help text is longer than the panel", text > panel);
        // The test waits here because it needs the cursor to reach this limit and stop there.
        Phone.waitFor("the scroll to stop at the end", () -> GameCanvas.cursor == text - panel);
        Phone.press(Phone.UP);
        assertEquals(text - panel - GameCanvas.font.lineHeight, GameCanvas.cursor);
        Phone.press(Phone.PAUSE);
        Phone.waitFor("the strip", Phone::stripIdle);
    }

    @Test
    public void g_exitAnsweredNoKeepsTheGameRunning() {
        Phone.choose(Phone.M_EXIT);
        Phone.waitFor("the exit question", () -> Phone.panelOpen(Phone.M_EXIT));
        Phone.press(Phone.PAUSE);
        Phone.waitFor("the strip", Phone::stripIdle);
        // PAUSE answers no, and a live gameThread shows that the MIDlet kept running.
        assertNotNull(GameCanvas.gameThread);
    }

    @Test
    public void h_gamePlaysItsMusicAndALostBallItsTune() {
        // The volume is 30 because the options test ended by setting it back with FIRE.
        assertEquals(30, GameCanvas.soundVolume);
        Phone.newGame();
        // The game music starts, and the menu music drops to PREFETCHED, which means stopped but
        // still loaded.
        assertEquals(Player.STARTED, GameCanvas.players[1].getState());
        assertEquals(Player.PREFETCHED, GameCanvas.players[0].getState());
        Phone.stopThread();
        // Vibra on: the explosions along the paddle vibrate the phone.
        GameCanvas.vibraOn = true;
        // With the paddle at the left wall and the ball falling at x 200, the ball misses the
        // paddle.
        GameCanvas.paddleX = 10 << 16;
        PlayTest.aimBall(200, 250, 1 << 12, 4 << 16);
        GameCanvas.startThread();
        Phone.waitFor("the lost-ball tune", () -> GameCanvas.players[3].getState() == Player.STARTED);
        Phone.waitFor("the game music again", () -> GameCanvas.players[1].getState() == Player.STARTED);
        // The game starts with three lives, so one lost ball leaves two.
        assertEquals(2, GameCanvas.lifeCounter);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so results compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
