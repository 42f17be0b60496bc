package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

import pl.dalmevia.mobile.games.arkanoid2nd.Main;

/**
 * Test harness: runs the MIDlet in MicroEmulator's headless emulator inside the test JVM, with a
 * memory record store, and drives it through GameCanvas.instance with the key codes the game maps.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, PAUSE = -6, SOFT_FIRE = -7;
    /* Screens, menu entries and phases as GameCanvas numbers them. */
    public static final int MENU = 2, PAGE = 3, GAME = 5, PAUSED = 6;
    public static final int M_CONTINUE = 0, M_NEWGAME = 1, M_OPTIONS = 2, M_HISCORES = 3, M_HELP = 4,
            M_SPAM = 5, M_EXIT = 6, M_SOUND = 7, M_LEVELEND = 8, M_GAMEEND = 9;
    public static final int PHASE_IDLE = 0, PHASE_PANEL = 6;

    public interface Condition {
        boolean holds();
    }

    private static boolean started;

    private Phone() {
    }

    /** Starts the MIDlet once per test JVM, as MicroEmulator starts it, and waits for its first panel. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320",
                    Main.class.getName()});
        }
        waitFor("the game thread", () -> GameCanvas.instance != null && GameCanvas.gameThread != null);
    }

    public static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " " + state());
            }
            sleep(5);
        }
    }

    static String state() {
        StringBuilder b = new StringBuilder("screen " + GameCanvas.screen + " menu " + GameCanvas.menuIndex + "/" + GameCanvas.menuPhase
                + " lives " + GameCanvas.lives + "/" + GameCanvas.lifeCounter + " inPlay " + GameCanvas.ballInPlay + " bricks " + GameCanvas.bricksLeft + " sprites");
        for (int i = 0; GameCanvas.sprites != null && i < GameCanvas.spriteLen; i += 8) {
            b.append(" [").append(GameCanvas.sprites[i]).append(' ').append(GameCanvas.sprites[i + 1] >> 16).append(',').append(GameCanvas.sprites[i + 2] >> 16).append(" f").append(GameCanvas.sprites[i + 3]).append(']');
        }
        return b.toString();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Presses a key until a frame has taken it, or for 250 ms where the screen reads it as held:
     * shorter than a menu strip scroll, so that it moves the strip once.
     */
    public static void press(int key) {
        int bit = key == PAUSE ? 0x20 : key == FIRE || key == SOFT_FIRE ? 0x10 : 1 << (-key - 1);
        GameCanvas.instance.keyPressed(key);
        long end = System.currentTimeMillis() + 250;
        do {
            sleep(10);
        } while ((GameCanvas.keysDown & bit) != 0 && System.currentTimeMillis() < end);
        GameCanvas.instance.keyReleased(key);
    }

    public static boolean panelOpen(int entry) {
        return GameCanvas.screen == MENU && GameCanvas.menuIndex == entry && GameCanvas.menuPhase == PHASE_PANEL;
    }

    public static boolean stripIdle() {
        return GameCanvas.screen == MENU && GameCanvas.menuPhase == PHASE_IDLE;
    }

    /** Answers the sound question (FIRE yes, PAUSE no) and waits for the menu strip. */
    public static void answerSound(int key) {
        waitFor("the sound question", () -> panelOpen(M_SOUND));
        press(key);
        waitFor("the menu strip", Phone::stripIdle);
    }

    /** Steps the menu strip with RIGHT to an entry and opens it with FIRE. */
    public static void choose(int entry) {
        for (int i = 0; i < 10 && GameCanvas.menuIndex != entry; i++) {
            waitFor("the menu strip", Phone::stripIdle);
            press(RIGHT);
        }
        waitFor("the menu strip", Phone::stripIdle);
        if (GameCanvas.menuIndex != entry) {
            throw new AssertionError("no menu entry " + entry);
        }
        press(FIRE);
    }

    /** From the menu strip, starts a new game and waits for level play with the ball on the paddle. */
    public static void newGame() {
        choose(M_NEWGAME);
        if (GameCanvas.lives >= 0 || GameCanvas.sprites != null) {
            waitFor("the new game question", () -> panelOpen(M_NEWGAME));
            press(FIRE);
        }
        waitFor("level play", () -> GameCanvas.screen == GAME);
    }

    /** Ends the game thread after its frame, so a test can step the game by itself. */
    public static void stopThread() {
        Thread t = GameCanvas.gameThread;
        GameCanvas.gameThread = null;
        try {
            t.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private static method of GameCanvas, for tests that step the game themselves. */
    public static Object call(String name, Object... args) {
        try {
            for (Method m : GameCanvas.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    /** Reads a private field of the target, or a static one when the target is null. */
    public static Object field(Class<?> owner, Object target, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
