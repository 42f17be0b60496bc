/*
 * Exercises saving and restoring through the real menus and a second start of the game. The test
 * changes options by key presses, plants a high score, plays to a level end with 250 points and
 * exits through the menu, then waits for the game thread to end. restart loads the game's classes
 * again in a class loader of their own and starts the MIDlet, so every static starts fresh and
 * anything found must come from the saved records. Because those classes differ from the ones this
 * test compiles against, all reads and key presses afterwards go through reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import pl.dalmevia.mobile.games.arkanoid2nd.Main;

/**
 * Exit through the menu saves; a restart, in fresh classes as in a new VM, finds the settings, the
 * high scores and the game in progress (JOBS.md 7 and 8).
 */
public class SavedDataTest {

    @Test
    public void exitSavesAndARestartContinuesTheSavedLevel() throws Exception {
        Phone.start();
        Phone.answerSound(Phone.PAUSE);
        Phone.choose(Phone.M_OPTIONS);
        Phone.waitFor("options", () -> Phone.panelOpen(Phone.M_OPTIONS));
        // The restart below expects difficulty 2 and vibration on as the result of these presses.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.PAUSE);
        Phone.waitFor("the strip", Phone::stripIdle);
        GameCanvas.hiScores[0] = 4321;
        GameCanvas.hiScoreNames[0] = "ZED";
        Phone.newGame();
        GameCanvas.score = 250;
        PlayTest.clearLevel();
        Phone.waitFor("the level end", () -> Phone.panelOpen(Phone.M_LEVELEND));
        // The level end keeps the 250 points as lastScore, which the restored game shows as its
        // score.
        assertEquals(250, GameCanvas.lastScore);
        Phone.press(Phone.PAUSE);
        Phone.choose(Phone.M_EXIT);
        Phone.waitFor("the exit question", () -> Phone.panelOpen(Phone.M_EXIT));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the end of the game thread", () -> GameCanvas.gameThread == null);
        Phone.sleep(300);

        Class<?> game = restart();
        Object canvas = game.getField("instance").get(null);
        // The restarted game first shows the sound question; PAUSE answers it with Continue as
        // first menu entry, and FIRE resumes level 1 with 3 lives and 250 points.
        waitFor(game, "screen", 2, "menuIndex", Phone.M_SOUND, "menuPhase", Phone.PHASE_PANEL);
        assertEquals(2, game.getField("difficulty").getInt(null));
        assertEquals(true, game.getField("vibraOn").getBoolean(null));
        assertEquals(4321, ((int[]) game.getField("hiScores").get(null))[0]);
        assertEquals("ZED", ((String[]) game.getField("hiScoreNames").get(null))[0]);
        press(canvas, Phone.PAUSE);
        waitFor(game, "menuPhase", Phone.PHASE_IDLE, "menuIndex", Phone.M_CONTINUE,
                "firstMenuEntry", Phone.M_CONTINUE);
        press(canvas, Phone.FIRE);
        waitFor(game, "screen", Phone.GAME, "level", 1, "lifeCounter", 3, "score", 250);
    }

    /** Starts the MIDlet again from classes of its own, as MicroEmulator starts a MIDlet. */
    static Class<?> restart() throws Exception {
        URL classes = Main.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader fresh = new URLClassLoader(new URL[]{classes}, SavedDataTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Classes outside the two game package prefixes come from the parent, so JUnit and
                // MicroEmulator are shared; game classes are found in this loader first, giving
                // new copies with new statics.
                if (!name.startsWith("unnamed.") && !name.startsWith("pl.dalmevia.")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        // The context is attached to this thread only while Main is constructed; its MIDlet access
        // then starts the app.
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        fresh.loadClass(Main.class.getName()).newInstance();
        MIDletBridge.setThreadMIDletContext(null);
        context.getMIDletAccess().startApp();
        return fresh.loadClass(GameCanvas.class.getName());
    }

    static void press(Object canvas, int key) throws Exception {
        // The key is held for 90 ms between press and release.
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
        Phone.sleep(90);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, key);
    }

    /** Waits until each named int field holds the value after it. */
    static void waitFor(Class<?> game, Object... fieldsAndValues) throws Exception {
        // Polls for up to 20 seconds; each field is read with getInt, so each must be an int, and
        // the final assert lists the fields that still differ.
        long end = System.currentTimeMillis() + 20000;
        StringBuilder seen;
        do {
            seen = new StringBuilder();
            for (int i = 0; i < fieldsAndValues.length; i += 2) {
                int value = game.getField((String) fieldsAndValues[i]).getInt(null);
                if (value != (Integer) fieldsAndValues[i + 1]) {
                    seen.append(fieldsAndValues[i]).append('=').append(value).append(' ');
                }
            }
            Phone.sleep(5);
        } while (seen.length() > 0 && System.currentTimeMillis() < end);
        assertEquals("", seen.toString());
    }
}
