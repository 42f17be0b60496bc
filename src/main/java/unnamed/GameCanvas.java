/*
 * Runs a brick-breaking game on a full-screen MIDP canvas. One thread, started by startThread(),
 * steps the current screen about 24 times a second in run(), and paint() draws whichever screen
 * run() last entered. All state is static and shared by that thread, the key callbacks and
 * paint(). Screens change only when a step sets nextScreen, which run() adopts at the start of the
 * next frame. Loading steps read resources and assemble PNG images from packed chunks; the game
 * step moves the paddle, updates a flat int array of sprites and redraws only changed cells of a
 * 22-column by 18-row grid into an off-screen backdrop. Settings, high scores and progress are
 * read once at startup and written back by shutdown() as three records.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import pl.dalmevia.mobile.games.arkanoid2nd.Main;

/**
 * Extends Canvas for drawing and key events and implements Runnable, so the same object is the
 * body of the game thread; nearly every member is static, and static code reaches the canvas
 * itself through instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /* Global constants */
    private static final int
            GAME_FPS = 24,
            HIGH_SCORES_COUNT = 5,
            SCREEN_WIDTH = 240, SCREEN_HEIGHT = 320,
            KEY_UP = 0x1, KEY_DOWN = 0x2, KEY_LEFT = 0x4, KEY_RIGHT = 0x8,
            KEY_FIRE = 0x10, KEY_PAUSE = 0x20;
    private static final String RECORD_STORE_NAME = "Arkanoid2nd";

    /* Screens */
    private static final int
            SCREEN_LOADING = 0, SCREEN_MENU_LOAD = 1, SCREEN_MENU = 2, SCREEN_PAGE = 3,
            SCREEN_GAME_LOAD = 4, SCREEN_GAME = 5, SCREEN_PAUSE = 6;

    /* Menu entries and panels */
    private static final int
            M_CONTINUE = 0, M_NEWGAME = 1, M_OPTIONS = 2, M_HISCORES = 3,
            M_HELP = 4, M_SPAM = 5, M_EXIT = 6, M_SOUND = 7, M_LEVELEND = 8, M_GAMEEND = 9;

    /* Menu animation phases */
    private static final int
            PHASE_IDLE = 0, PHASE_SCROLL = 1, PHASE_SHOW = 2, PHASE_HIDE = 3,
            PHASE_PANEL_IN = 4, PHASE_PANEL_OUT = 5, PHASE_PANEL = 6;

    /* Sprite types */
    private static final int
            TYPE_BALL = 1, TYPE_EXPLOSION = 2, TYPE_BONUS = 3, TYPE_SHOT = 4,
            TYPE_CHUNK = 5, TYPE_BRICK_HIT = 6, TYPE_FLAKE = 7;

    /* String table indices */
    private static final int
            STR_LOADING = 0,
            STR_CONTINUE = 1, STR_NEWGAME = 2, STR_OPTIONS = 3,
            STR_HISCORE = 4, STR_HELP = 5, STR_EXIT = 6,
            STR_SPAM = 7,
            STR_PAUSED = 8,
            STR_ABOUT = 9,
            STR_TO_GAME = 10, STR_MENU = 11, STR_CHANGE = 12,
            STR_NEXT = 13, STR_SAVE_HISCORE = 14,
            STR_DIFFICULTY = 15, STR_SOUND = 16, STR_VIBRA = 17,
            STR_ON = 18, STR_OFF = 19,
            STR_YES = 20, STR_NO = 21,
            STR_NEW_WHILE_PAUSED = 22, STR_EXIT_QUESTION = 23, STR_SOUND_QUESTION = 24,
            STR_HS_EMPTY_NAME = 25, STR_HS_BUFFER = 26,
            STR_GAMEOVER = 27, STR_WIN = 28, STR_LEVELEND = 29;

    /**
     * Set by the constructor and used for resources and exit.
     */
    public static Main midlet;
    /**
     * The single canvas, needed by static code for repaint(), getGameAction() and as the thread
     * body.
     */
    public static GameCanvas instance;
    /**
     * run() keeps looping only while this still refers to its own thread, so setting it to null
     * ends the loop after the frame in progress.
     */
    public static Thread gameThread;
    public static Random random;
    public static BitmapFont font;
    public static BitmapFont hudFont;
    /**
     * Page renderer built from font in stateLoading(); statePage() passes it input and paint()
     * lets it draw.
     */
    public static PageBuilder controls;
    /**
     * 0 to 100 in steps of 10 from the options panel, 30 from the sound question; 0 stops every
     * player. It is not part of the saved records.
     */
    public static int soundVolume;
    public static boolean vibraOn;
    /**
     * Kept in descending order by the insertion in applyMenuChoice(); the names array also serves
     * directly as the labels of the high-score panel.
     */
    public static String[] hiScoreNames = new String[HIGH_SCORES_COUNT];
    public static int[] hiScores = new int[HIGH_SCORES_COUNT];
    /**
     * Opened by loadSaveData() and closed by saveData(), so saving relies on loading having run
     * first.
     */
    public static RecordStore recordStore;
    public static String[] strings;
    /* Input */
    public static int keysDown = 0;
    /* Sound */
    public static Player[] players = new Player[4];
    /**
     * Paired by index with players; looked up once in initSound() and used by setVolume().
     */
    public static VolumeControl[] volumeControls = new VolumeControl[4];
    /* Screens and loading progress */
    public static int screen;
    /**
     * run() copies nextScreen into screen at the start of every frame, so a step switches screens
     * only by setting nextScreen and always finishes first.
     */
    public static int nextScreen;
    /**
     * Length of the loading bar; advanceProgress() never lets progress pass it, so extra calls
     * leave the bar full.
     */
    public static int progressMax;
    public static int progress;
    /* Menu */
    public static int menuIndex;
    /**
     * menuIndex holds the strip entry or the open panel id (M_*); menuPhase holds the current
     * PHASE_* of the animation.
     */
    public static int menuPhase;
    /**
     * Set when a panel is left with a confirm, so updateSlide() runs applyMenuChoice() once the
     * panel has slid out.
     */
    public static boolean pendingAction;
    /**
     * Pixel offset of the sliding strip or panel: 0 at rest, 240 or more off-screen, and plus or
     * minus 64 at the start of a strip scroll.
     */
    public static int menuOffset;
    /**
     * M_CONTINUE when a game can be continued, otherwise M_NEWGAME, which hides Continue from the
     * strip.
     */
    public static int firstMenuEntry;
    /**
     * Shared by the panels: the selected row in the options list, the selected letter in name
     * entry, and a scroll offset in pixels for long texts.
     */
    public static int cursor;
    /**
     * Name typed for a high score; it starts as the STR_HS_BUFFER string and keeps that length,
     * since editing only replaces characters.
     */
    public static StringBuffer entryName;
    /**
     * tickIntro() cycles introStep 0 to 3 once every 18 frames, counted down in introTimer, and
     * derives logoDx and logoDy from it.
     */
    public static int introStep;
    public static int introTimer;
    public static int logoDx;
    public static int logoDy;
    /**
     * Lines of the open panel, with optionValues as a right-aligned second column; both come from
     * prepareOptions() and are cleared when the panel slides out.
     */
    public static String[] optionLabels;
    public static String[] optionValues;
    /* Paddle */
    public static int paddleSize;
    /**
     * paddleSize runs 0 to 3 for a width of 55 + 10 * paddleSize px, 55 to 85 px; paddleX is the
     * left edge in 16.16 fixed point, like every sprite position here, so x >> 16 gives pixels and
     * 65536 is one pixel.
     */
    public static int paddleX;
    /**
     * Movement per frame in 16.16, 6.25 px after resetPaddle().
     */
    public static int paddleSpeed;
    /**
     * -2 or 2 while one arrow is held, -1 or 1 while both are, 0 at rest; only its sign picks the
     * direction of a move.
     */
    public static int paddleDir;
    /**
     * Downward offset in 16.16 after a bounce or a shot: 3 px, shrinking a quarter pixel a frame.
     */
    public static int paddleDip;
    /**
     * False from the loss of the last ball to the next resetPaddle(): the paddle neither moves nor
     * is drawn, and falling items cannot be caught.
     */
    public static boolean ballInPlay;
    /**
     * A bounce floor under the paddle that the first ball touching it uses up.
     */
    public static boolean barrierOn;
    public static boolean gunsOn;
    /**
     * Frames left until the guns may fire again; each pair of shots sets 12.
     */
    public static int fireDelay;
    /* Falling chunks */
    public static int dropKind;
    /**
     * dropKind is the frame of the chunks falling after a brick of kind 61 to 63 breaks; dropsLeft
     * counts chunks still to come and dropTimer the frames until the next one.
     */
    public static int dropsLeft;
    public static int dropTimer;
    /**
     * Bricks still standing; at 0 updateSprites() explodes every sprite, and removing the last one
     * ends the level in loseLife().
     */
    public static int bricksLeft;
    /**
     * Three entries holding each live ball's offset into sprites, or -1 for a free slot; the slot
     * number also selects the ball's frame.
     */
    public static int[] ballSlots;
    /* Game progress */
    public static int lastScore;
    /**
     * lastScore is the score at the end of the last level or game, saved and shown in texts; score
     * is the live value during play.
     */
    public static int score;
    public static int level;
    /**
     * Saved life count, -1 meaning no game to continue; lifeCounter is the live count shown in the
     * HUD and is copied here when a level ends or a life is lost.
     */
    public static int lives;
    public static int lifeCounter;
    /**
     * difficulty as it was when the game began; it multiplies points and sets the ball speed, so
     * option changes only affect new games.
     */
    public static int baseDifficulty;
    public static int difficulty;
    /**
     * While one of these flags is false, drawLevel() redraws that HUD part and sets it true.
     * scoreDirty and livesDirty work the other way: addScore() and addLife() set them false to
     * request a redraw.
     */
    public static boolean hudDrawn;
    public static boolean livesDirty;
    public static boolean scoreDirty;
    public static boolean borderDrawn;
    public static boolean footerDrawn;
    /* Graphics */
    public static Image[] images;
    /**
     * Playfield image of 220 by 236 px with the bricks drawn in; renderTiles() fills it once and
     * drawDirtyTiles() repaints changed cells. The images array, by contrast, is rebuilt on each
     * screen and its indices mean different things on the menu and in the game.
     */
    public static Image backdrop;
    /**
     * Built on first use by crcUpdate().
     */
    public static int[] crcTable;
    /**
     * Work buffer for decodeImage(); present only between clearScratch() and releaseScratch().
     */
    public static byte[] scratchBuffer;
    /* Sprites: 8 ints each (type, x, y, frame, dx, timer, speed, flags) */
    public static int[] sprites;
    /**
     * spriteLen counts ints in use, eight per record. For balls, dx and timer hold the x and y
     * velocity, speed the speed, and flags a hit counter (bits 0-19), a blur timer (20-27) and an
     * angle index (28-31); for falling items dx, timer and speed drive the frame animation and
     * flags holds the image width.
     */
    public static int spriteLen;
    /**
     * Offset of the record being updated; the fields below cache its eight ints, and
     * updateSprites() writes them back unless removeSprite() has set spriteType to 0.
     */
    public static int spriteCursor;
    public static int spriteType;
    public static int spriteX;
    public static int spriteY;
    public static int spriteFrame;
    public static int spriteDx;
    public static int spriteTimer;
    public static int spriteSpeed;
    public static int spriteFlags;
    /* Bricks and tiles */
    public static byte[] brickPoints;
    /**
     * Three tables indexed by tile kind 0 to 134, read from /bl: brickPoints scores a break,
     * brickNext gives the kind after a hit (0 gone, -1 not hittable), brickAnim the next animation
     * kind (-1 none, below -2 a dormant kind woken at random).
     */
    public static byte[] brickNext;
    public static byte[] brickAnim;
    /**
     * Grid of 22 columns by 18 rows with index = column * 18 + row, so +1 is one row down and +18
     * one column right. Kind 0 is empty; 1, 2 and 3 are cells covered by the brick one column
     * left, one row up or diagonally up-left; bricks below kind 90 cover 2 by 2 cells, below 123
     * two columns, the rest one. Bits 0xf000 flag a cell for redraw.
     */
    public static short[] tiles;
    /**
     * Second layer with the same layout, drawn over the bricks and cleared a 2 by 2 block at a
     * time.
     */
    public static short[] overlay;
    /**
     * Indices queued for redraw in this frame, filled up to dirtyCount and dirtyOverlayCount;
     * stateGame() resets both counts at the start of each frame.
     */
    public static short[] dirtyTiles;
    public static short[] dirtyOverlay;
    public static int dirtyCount;
    public static int dirtyOverlayCount;
    /**
     * Grid indices of animated cells in random order, padded with -1 to at least 12 entries,
     * walked by animateTiles().
     */
    public static short[] shuffled;
    /**
     * Start offset 0..11 for animateTiles(). Each frame visits every 12th entry from here, so
     * each entry comes up once in 12 frames, half a second at 24 fps.
     */
    public static int scanPos;
    /**
     * Graphics of backdrop, cached by renderTiles() for the later cell redraws.
     */
    public static Graphics backGraphics;

    /* Record store methods */
    private static void openStore(String name) {
        // Creates the store when missing; a failure leaves recordStore as it was.
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Errors are dropped; loadSaveData() deletes the store right after closing it.
     */
    private static void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Returns null for a missing or unreadable record, which loadSaveData() treats as "skip this
     * record".
     */
    private static byte[] readRecord(int id) {
        try {
            return recordStore.getRecord(id);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * The store gives each appended record the next free ID; a failure is dropped silently.
     */
    private static void appendRecord(byte[] data) {
        try {
            recordStore.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Sets defaults first, then reads records 1, 2 and 3 as saveData() writes them. A record that
     * cannot be read is skipped; a short or damaged one ends loading with the remaining values at
     * their defaults. Then the store is deleted and reopened empty, so the three records
     * saveData() appends get IDs 1, 2 and 3 again, the IDs a new record store starts from.
     */
    private static void loadSaveData() {
        // Holds the record count; records are read by fixed IDs 1 to 3, not by this number.
        int records;

        // First set some "default" settings, in case
        // some values are missing in saved file.
        soundVolume = 0;
        vibraOn = false;
        difficulty = 1;

        // -1 marks no game to continue; see hasLives().
        lives = -1;
        lifeCounter = -1;
        for (int i = 0; i < HIGH_SCORES_COUNT; ++i) {
            hiScoreNames[i] = strings[STR_HS_EMPTY_NAME];
            hiScores[i] = 0;
        }

        openStore(RECORD_STORE_NAME);

        // Counting records needs an open store; if it reports itself closed, loading stops with
        // the defaults above in place.
        try {
            records = recordStore.getNumRecords();
        } catch (RecordStoreNotOpenException ex) {
            return;
        }

        // The labelled block lets a damaged record jump past the others straight to the store
        // rebuild below.
        read: if (records > 0) {
            byte[] recordData;
            if ((recordData = readRecord(1)) != null) {
                // vibration, difficulty
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordData));
                try {
                    // The order and types must match the first record written by saveData().
                    vibraOn = in.readBoolean();
                    difficulty = in.readInt();
                } catch (IOException e) {
                    break read;
                }
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if ((recordData = readRecord(2)) != null) {
                // high scores names, values
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordData));
                try {
                    // Five name and score pairs, in the order saveData() wrote them.
                    for (int i = 0; i < HIGH_SCORES_COUNT; ++i) {
                        hiScoreNames[i] = in.readUTF();
                        hiScores[i] = in.readInt();
                    }
                } catch (IOException e) {
                    break read;
                }
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if ((recordData = readRecord(3)) != null) {
                // game progress
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordData));
                try {
                    // score and lastScore, lives and lifeCounter start equal, so a continued game
                    // resumes from the saved values.
                    score = lastScore = in.readInt();
                    level = in.readInt();
                    lifeCounter = lives = in.readInt();
                    baseDifficulty = in.readInt();
                } catch (IOException e) {
                    break read;
                }
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        // Recreate the store, so it is empty when the data is written back.
        closeStore();
        // Deleting needs the store closed first; any error here is ignored, and openStore() then
        // opens whatever store exists.
        try {
            RecordStore.deleteRecordStore(RECORD_STORE_NAME);
        } catch (Exception e) {
        }
        openStore(RECORD_STORE_NAME);
    }

    /**
     * Appends settings, then the five high scores, then progress, matching the IDs loadSaveData()
     * reads. It relies on loadSaveData() having left an empty, open store so the records get IDs 1
     * to 3. A write error returns early and leaves the store open.
     */
    private static void saveData() {
        // First - settings.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        try {
            out.writeBoolean(vibraOn);
            out.writeInt(difficulty);
            out.flush();
        } catch (IOException e) {
            return;
        }
        appendRecord(bo.toByteArray());
        try {
            out.close();
        } catch (IOException e) {
        }

        // High scores...
        bo = new ByteArrayOutputStream();
        out = new DataOutputStream(bo);
        try {
            for (int i = 0; i < HIGH_SCORES_COUNT; ++i) {
                out.writeUTF(hiScoreNames[i]);
                out.writeInt(hiScores[i]);
            }
            out.flush();
        } catch (IOException e) {
            return;
        }
        appendRecord(bo.toByteArray());
        try {
            out.close();
        } catch (IOException e) {
        }

        // Game progress...
        bo = new ByteArrayOutputStream();
        out = new DataOutputStream(bo);
        try {
            // lastScore only changes when a level or game ends, while lives follows each lost
            // life, so a level in progress is saved by these values rather than by score.
            out.writeInt(lastScore);
            out.writeInt(level);
            out.writeInt(lives);
            out.writeInt(baseDifficulty);
            out.flush();
        } catch (IOException e) {
            return;
        }
        appendRecord(bo.toByteArray());
        try {
            out.close();
        } catch (IOException e) {
        }

        closeStore();
    }

    /**
     * Only the two intro images are loaded here, a failure leaving them null; the loop starts
     * later through startThread().
     */
    public GameCanvas(Main main) {
        setFullScreenMode(true);

        midlet = main;
        instance = this;
        random = new Random();
        images = new Image[2];
        try {
            images[0] = Image.createImage("/logo");
            images[1] = Image.createImage("/bgm");
        } catch (IOException ex) {
        }
        // run() adopts this on its first frame.
        nextScreen = SCREEN_LOADING;
    }

    public static InputStream getResourceStream(String resource) {
        // Resolves the name against the MIDlet's jar through its class and returns null when the
        // resource is missing.
        return midlet.getClass().getResourceAsStream(resource);
    }

    /**
     * Setting the pause bit makes the next stateGame() switch to the pause screen. Outside
     * gameplay nothing happens.
     */
    public static void pauseIfHidden() {
        // Setting the bit only on the game screen keeps a hidden menu or pause screen as it was.
        if (screen == SCREEN_GAME) {
            keysDown |= KEY_PAUSE;
        }
    }

    /**
     * Saves, silences the players and clears gameThread, so run() leaves its loop after the frame
     * in progress.
     */
    public static void shutdown() {
        saveData();
        stopAllSounds();
        gameThread = null;
    }

    /**
     * Called by the platform when the canvas stops being shown.
     */
    public final void hideNotify() {
        pauseIfHidden();
    }

    /**
     * Starts the loop only when none is running; after shutdown() has cleared gameThread a new
     * thread can be started.
     */
    public static void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(instance);
            gameThread.start();
        }
    }

    // Reads 'size' bytes, or the whole stream if size is negative.
    private static byte[] readStream(InputStream in, int size) throws IOException {
        // An unknown size starts at 1024 bytes and grows by half each time the buffer fills. The
        // array is not trimmed: a 1500-byte stream fills 1024, grows to 1536, reads the last 476
        // and returns all 1536 bytes with zeros at the end.
        int capacity = size < 0 ? 1024 : size;
        int total = 0;
        byte[] buffer = new byte[capacity];
        int read;
        while ((read = in.read(buffer, total, capacity - total)) != -1) {
            if ((total += read) != capacity) {
                continue;
            }
            // A known size stops once the buffer is full; a stream that ends sooner leaves zeros
            // in the tail.
            if (size >= 0) {
                break;
            }
            capacity = capacity * 3 / 2;
            byte[] grown = new byte[capacity];
            System.arraycopy(buffer, 0, grown, 0, buffer.length);
            buffer = grown;
        }
        return buffer;
    }

    /**
     * Reads a UTF-8 resource of key:value lines into a Hashtable, or returns null when the
     * resource is missing or cannot be read.
     */
    private static Hashtable loadStringTable(String name) {
        InputStream in;
        if ((in = getResourceStream(name)) == null) {
            return null;
        }

        // Read raw string data as UTF-8...
        String rawData = null;
        try {
            byte[] data;
            // With an unknown size readStream() returns at least 1024 bytes, so the three mark
            // bytes are always inside the array.
            if (((data = readStream(in, -1))[0] & 0xff) == 0xef
                    && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) {
                // Skip the UTF-8 byte order mark.
                rawData = new String(data, 3, data.length - 3, "UTF-8");
            } else {
                rawData = new String(data, "UTF-8");
            }
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }

        if (rawData == null) {
            return null;
        }

        // Parse raw data into "key:value" pairs
        Hashtable table = new Hashtable();
        int end = 0, sep;
        int lineEndingSize;
        // Only lines ended by a newline are parsed, so text after the last newline is ignored; end
        // is where the current line starts.
        for (int endl = rawData.indexOf('\n', 0); endl != -1; endl = rawData.indexOf('\n', end)) {
            // For CRLF the value stops before the carriage return and the next line starts two
            // characters later.
            if (endl > 0 && rawData.charAt(endl - 1) == '\r') {
                --endl;
                lineEndingSize = 2;
            } else {
                lineEndingSize = 1;
            }

            // The colon search may find one on a later line, so sep must lie inside this line, and
            // sep == end rejects an empty key. The first colon splits, so "a:b:c" gives key "a"
            // and value "b:c".
            if ((sep = rawData.indexOf(':', end)) != -1 && sep <= endl && sep != end) {
                table.put(rawData.substring(end, sep), rawData.substring(sep + 1, endl));
            }
            end = endl + lineEndingSize;
        }

        return table;
    }

    /**
     * Needs the /strings resource: every entry is read from its table.
     */
    private static void loadStrings() {
        Hashtable table = loadStringTable("/strings");

        // Retrieve values with matching "key" field from previously loaded table...
        strings = new String[30];
        strings[STR_LOADING] = (String) table.get("loading");
        strings[STR_CONTINUE] = (String) table.get("mContinue");
        strings[STR_NEWGAME] = (String) table.get("mNewGame");
        strings[STR_OPTIONS] = (String) table.get("mOptions");
        strings[STR_HISCORE] = (String) table.get("mHiScore");
        strings[STR_HELP] = (String) table.get("mHelp");
        strings[STR_EXIT] = (String) table.get("mExit");
        strings[STR_SPAM] = (String) table.get("mSpam");
        strings[STR_ABOUT] = (String) table.get("about");

        strings[STR_PAUSED] = (String) table.get("paused");
        strings[STR_TO_GAME] = (String) table.get("toGame");
        strings[STR_MENU] = (String) table.get("toMenu");
        strings[STR_CHANGE] = (String) table.get("change");
        strings[STR_NEXT] = (String) table.get("next");
        strings[STR_SAVE_HISCORE] = (String) table.get("saveHiScore");

        strings[STR_DIFFICULTY] = (String) table.get("optDifficulty");
        strings[STR_SOUND] = (String) table.get("optSound");
        strings[STR_VIBRA] = (String) table.get("optVibra");
        strings[STR_ON] = (String) table.get("on");
        strings[STR_OFF] = (String) table.get("off");
        strings[STR_YES] = (String) table.get("yes");
        strings[STR_NO] = (String) table.get("no");
        strings[STR_NEW_WHILE_PAUSED] = (String) table.get("qNewWhilePaused");
        strings[STR_EXIT_QUESTION] = (String) table.get("qExit");
        strings[STR_SOUND_QUESTION] = (String) table.get("qSound");
        strings[STR_HS_EMPTY_NAME] = (String) table.get("defHSEntry");
        strings[STR_HS_BUFFER] = (String) table.get("defHSBuffer");
        strings[STR_WIN] = (String) table.get("won");
        strings[STR_GAMEOVER] = (String) table.get("lost");
        strings[STR_LEVELEND] = (String) table.get("levelEnd");
    }

    // Replaces ${lives}, ${level} and ${score} in the given text.
    private static String substituteVariables(String string) {
        // Room for half again the input, since numbers may be longer than their ${name} markers.
        final StringBuffer buffer = new StringBuffer(string.length() * 3 / 2);
        String varname;
        int start, pos, end;
        // Each marker is read as "$" plus one skipped character, the "{", up to the next "}";
        // unknown names vanish. With level 3, "Level ${level}!" becomes "Level 3!".
        for (pos = 0, start = string.indexOf('$', 0); start != -1; start = string.indexOf('$', pos)) {
            buffer.append(string.substring(pos, start));
            pos = start + 2;
            end = string.indexOf('}', pos);

            varname = string.substring(pos, end);
            if (varname.equals("lives")) {
                buffer.append(lives);
            } else if (varname.equals("level")) {
                buffer.append(level);
            } else if (varname.equals("score")) {
                // ${score} shows lastScore, the value at the end of the last level or game.
                buffer.append(lastScore);
            }
            pos = end + 1;
        }

        // Copies the text after the last marker.
        if (pos < string.length()) {
            buffer.append(string.substring(pos));
        }
        return buffer.toString();
    }

    /**
     * Turns a key code into one KEY_* bit, or 0 for keys the game ignores; raw codes -7 and -6 are
     * matched first, before the canvas is asked for a game action.
     */
    private static int mapGameAction(int keyCode) {
        if (keyCode == -7) {
            return KEY_FIRE;
        }
        if (keyCode == -6) {
            return KEY_PAUSE;
        }

        try {
            switch (instance.getGameAction(keyCode)) {
                case UP:
                    return KEY_UP;
                case LEFT:
                    return KEY_LEFT;
                case RIGHT:
                    return KEY_RIGHT;
                case DOWN:
                    return KEY_DOWN;
                case FIRE:
                    return KEY_FIRE;
                default:
                    return 0;
            }
        } catch (IllegalArgumentException e) {
            // getGameAction() rejects codes that are not valid keys, which then count as no key.
            return 0;
        }
    }

    private static boolean isKeyHeld(int key) {
        return ((keysDown & key) != 0);
    }

    private static void clearKeys() {
        keysDown = 0;
    }

    /**
     * Runs on the event thread; OR-ing keeps other held keys. Menu steps clear the whole mask
     * after handling it, so a press acts once, while the game reads the bits as held keys.
     */
    public final void keyPressed(int keyCode) {
        keysDown |= mapGameAction(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Clears only this key's bit, so releasing one arrow keeps the other one held.
        keysDown &= (~mapGameAction(keyCode));
    }

    /**
     * Builds a MIDI player for sample id 0 to 3 and takes it to PREFETCHED; on any failure the
     * result is null or a player in an earlier state, which playMusic() skips since it only starts
     * a PREFETCHED player.
     */
    private static Player createPlayer(int id) {
        String sample = null;
        switch (id) {
            case 0:
                sample = "sm";
                break;
            case 1:
                sample = "sg";
                break;
            case 2:
                sample = "sp";
                break;
            case 3:
                sample = "sb";
                break;
            default:
                break;
        }
        Player p = null;
        try {
            p = Manager.createPlayer(getResourceStream("/" + sample), "audio/midi");
            p.realize();
            p.prefetch();
        } catch (Exception e) {
        }
        return p;
    }

    /**
     * Returns null when the player offers no volume control.
     */
    private static VolumeControl getVolumeControl(int id) {
        return (VolumeControl) players[id].getControl("VolumeControl");
    }

    /**
     * Errors, including a null player, are ignored.
     */
    private static void stopPlayer(int id) {
        try {
            players[id].stop();
        } catch (Exception e) {
        }
    }

    /**
     * Creates all four players with their volume controls, then sets volume 0, which also stops
     * each; sound stays off until the sound question or the options turn it on.
     */
    private static void initSound() {
        players[0] = createPlayer(0);
        volumeControls[0] = getVolumeControl(0);
        players[1] = createPlayer(1);
        volumeControls[1] = getVolumeControl(1);
        players[2] = createPlayer(2);
        volumeControls[2] = getVolumeControl(2);
        players[3] = createPlayer(3);
        volumeControls[3] = getVolumeControl(3);

        soundVolume = 0;
        setVolume(3, soundVolume);
        setVolume(2, soundVolume);
        setVolume(1, soundVolume);
        setVolume(0, soundVolume);
    }

    /**
     * Stops everything first, so one track plays at a time. repeat is the loop count, -1 for
     * endless.
     */
    private static void playMusic(int id, int repeat) {
        try {
            stopAllSounds();
            Player p;
            if ((p = players[id]).getState() == Player.PREFETCHED) {
                p.setLoopCount(repeat);
                p.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Volume 0 also stops the player, so muting ends playback instead of playing silently.
     */
    private static void setVolume(int id, int vol) {
        volumeControls[id].setLevel(vol);
        if (vol == 0) {
            stopPlayer(id);
        }
    }

    private static void stopAllSounds() {
        stopPlayer(0);
        stopPlayer(1);
        stopPlayer(2);
        stopPlayer(3);
    }

    /**
     * Callers check vibraOn, the vibra option.
     */
    private static void vibrate(int duration) {
        Main.display.vibrate(duration);
    }

    /**
     * Each pass adopts nextScreen, runs one step of that screen, paints and sleeps out the rest of
     * a 41 ms frame (1000 / 24).
     */
    public final void run() {
        long startTime;
        int wait;
        final Thread currThread = Thread.currentThread();

        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }

        while (gameThread == currThread) {
            startTime = System.currentTimeMillis();
            // Screens change only here, so a step that sets nextScreen always finishes first.
            screen = nextScreen;
            switch (screen) {
                case SCREEN_LOADING:
                    stateLoading();
                    break;
                case SCREEN_MENU_LOAD:
                    stateMenuLoad();
                    break;
                case SCREEN_MENU:
                    stateMenu();
                    break;
                case SCREEN_PAGE:
                    statePage();
                    break;
                case SCREEN_GAME_LOAD:
                    stateGameLoad();
                    break;
                case SCREEN_GAME:
                    stateGame();
                    break;
                case SCREEN_PAUSE:
                    statePause();
                    break;
                default:
                    break;
            }

            // A step that asked for another screen is not painted; the new screen's first step
            // runs before it is drawn. serviceRepaints() makes the paint finish before the frame
            // time is measured.
            if (screen == nextScreen) {
                repaint();
                serviceRepaints();
            }

            // wait is the budget minus the time used; a step that took more than 41 ms makes it
            // negative and the loop continues without sleeping.
            if ((wait = (int) ((1000 / GAME_FPS)
                    - (System.currentTimeMillis() - startTime))) > -1) {
                try {
                    Thread.sleep(wait);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loading steps block the frame loop, so progress is shown by forcing a synchronous repaint
     * from inside the step.
     */
    private static void startProgress(int total) {
        progress = 0;
        progressMax = total;
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Each call moves the bar one step and repaints at once.
     */
    private static void advanceProgress() {
        if (++progress > progressMax) {
            progress = progressMax;
        }
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * First screen: shows the intro images while it loads the font, strings, saved data, players
     * and brick tables, then waits until two seconds have passed in total. loadSaveData() needs
     * strings for empty high-score names, and entryName needs them too.
     */
    private static void stateLoading() {
        final long startTime = System.currentTimeMillis();
        instance.repaint();
        instance.serviceRepaints();

        // Font images
        byte[] fontData = null;
        final InputStream in = getResourceStream("/fd");
        try {
            fontData = readStream(in, -1);
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        font = new BitmapFont(decodeImages(fontData, 0x80FF00FF, null), "/fp");
        controls = new PageBuilder(font, SCREEN_WIDTH, SCREEN_HEIGHT);
        System.gc();

        loadStrings();
        entryName = new StringBuffer(strings[STR_HS_BUFFER]);
        loadSaveData();

        initSound();

        nextScreen = SCREEN_MENU_LOAD;
        // M_SOUND is above M_EXIT, so stateMenuLoad() opens the sound question panel before the
        // menu strip.
        menuIndex = M_SOUND;
        loadBrickData();

        try {
            // Sleeps out the rest of two seconds; if loading took longer the negative time makes
            // sleep throw, which is caught.
            Thread.sleep(2000L - (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
        }
    }

    /**
     * Loads the menu graphics. While level data is still in memory (hasLevelData), the menu offers
     * Continue. A menuIndex above M_EXIT opens that panel at once instead of the menu strip.
     */
    private static void stateMenuLoad() {
        stopAllSounds();
        // loadAssets() makes 24 progress calls against this 22; advanceProgress() caps the excess.
        startProgress(22);
        loadAssets();

        // Continue is offered when saved lives remain or a level is still in memory; after a level
        // end the level is released but lives stay, so Continue loads the next level.
        if (!hasLives() && !hasLevelData()) {
            firstMenuEntry = M_NEWGAME;
        } else {
            firstMenuEntry = M_CONTINUE;
        }

        if (menuIndex > M_EXIT) {
            prepareOptions();
        } else {
            menuOffset = SCREEN_WIDTH;
            menuPhase = PHASE_SHOW;
        }

        introStep = 0;
        // Starts the logo wobble with a full 18-frame wait.
        introTimer = 18;
        nextScreen = SCREEN_MENU;

        if (soundVolume > 0) {
            playMusic(0, -1);
        }
    }

    /**
     * With no level in memory it starts a new game if no lives are saved, then creates the
     * sprites, the level grid and a paddle with a held ball; with a level in memory it goes to the
     * pause screen, so play resumes on PAUSE. Either way the game images and backdrop are rebuilt,
     * since the menu replaced images.
     */
    private static void stateGameLoad() {
        stopAllSounds();
        startProgress(224);

        if (!hasLevelData()) {
            if (!hasLives()) {
                resetGame();
            }
            initSprites();
            advanceProgress();
            loadLevel(level);
            advanceProgress();
            resetPaddle();
            advanceProgress();
            nextScreen = SCREEN_GAME;
            hudDrawn = false;
            borderDrawn = false;
            footerDrawn = false;
        } else {
            // Resuming a paused game.
            advanceProgress();
            advanceProgress();
            advanceProgress();
            advanceProgress();
            nextScreen = SCREEN_PAUSE;
            // Leaving the flags set lets drawPause() draw the paused level exactly once.
            hudDrawn = true;
            borderDrawn = true;
            footerDrawn = true;
        }
        // One background per run of nine levels: levels 0 to 8 use /bg1, 9 to 17 /bg2, and so on.
        loadBackground(level / 9 + 1);
        renderTiles();
        advanceProgress();

        if (soundVolume > 0) {
            playMusic(1, -1);
        }
    }

    /**
     * Fills the panel contents for menuIndex and starts the panel sliding in from 240 px. Options
     * start on row 0, high scores reuse hiScoreNames as labels with the scores as values, and the
     * game-end panel shows wrapped text; for other ids drawPanelFor() supplies the text.
     */
    private static void prepareOptions() {
        menuPhase = PHASE_PANEL_IN;
        menuOffset = SCREEN_WIDTH;

        switch (menuIndex) {
            case M_OPTIONS:
                cursor = 0;
                optionLabels = new String[]{strings[STR_DIFFICULTY],
                        strings[STR_SOUND], strings[STR_VIBRA]};
                optionValues = new String[]{Integer.toString(difficulty),
                        String.valueOf(soundVolume),
                        strings[vibraOn ? STR_ON : STR_OFF]};
                return;
            case M_HISCORES:
                optionLabels = hiScoreNames;
                optionValues = new String[HIGH_SCORES_COUNT];
                for (int i = 0; i < HIGH_SCORES_COUNT; ++i) {
                    optionValues[i] = Integer.toString(hiScores[i]);
                }
                return;
            case M_GAMEEND:
                // A lost game ends with bricks left, a won one with the last level cleared; the
                // level alone cannot tell, as a loss on the last level also counts it up to 34.
                if (bricksLeft != 0) {
                    optionLabels = font.wrap(substituteVariables(strings[STR_GAMEOVER]), 155);
                } else {
                    optionLabels = font.wrap(substituteVariables(strings[STR_WIN]), 155);
                }
                cursor = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Runs the logo timer every frame, then one step of the current phase: input only while the
     * strip is idle or a panel rests, animation otherwise.
     */
    private static void stateMenu() {
        tickIntro();
        switch (menuPhase) {
            case PHASE_IDLE:
                handleStripInput();
                return;
            case PHASE_SCROLL:
            case PHASE_SHOW:
            case PHASE_HIDE:
                updateMenuSlide();
                return;
            case PHASE_PANEL_IN:
            case PHASE_PANEL_OUT:
                updateSlide();
                return;
            case PHASE_PANEL:
                handleMenuInput();
                break;
            default:
                break;
        }
    }

    /**
     * LEFT and RIGHT wrap between firstMenuEntry and M_EXIT and start a 64 px scroll, the spacing
     * between entries. FIRE slides the strip out.
     */
    private static void handleStripInput() {
        // FIRE is checked first and clears all keys, so an arrow held with it is ignored.
        if (isKeyHeld(KEY_FIRE)) {
            clearKeys();
            menuPhase = PHASE_HIDE;
            return;
        }
        // Arrow bits are not cleared, so holding an arrow scrolls again each time the strip comes
        // to rest.
        if (isKeyHeld(KEY_LEFT)) {
            if (menuIndex > firstMenuEntry) {
                --menuIndex;
            } else {
                menuIndex = M_EXIT;
            }
            menuOffset = -64;
            menuPhase = PHASE_SCROLL;
            return;
        }
        if (isKeyHeld(KEY_RIGHT)) {
            if (menuIndex < M_EXIT) {
                ++menuIndex;
            } else {
                menuIndex = firstMenuEntry;
            }
            menuOffset = 64;
            menuPhase = PHASE_SCROLL;
        }
    }

    /**
     * SCROLL moves 9 px a frame toward 0 and then goes idle, SHOW slides in 18 px a frame from the
     * right, and HIDE slides out until 304 px and then acts on the selected entry.
     */
    private static void updateMenuSlide() {
        if (menuPhase == PHASE_SCROLL) {
            // From +64 the steps give 55, 46, and so on down to 1, then -8 is clamped to 0; the
            // next frame sees 0 and goes idle.
            if (menuOffset > 0) {
                menuOffset -= 9;
                if (menuOffset < 0) {
                    menuOffset = 0;
                    return;
                }
            } else {
                if (menuOffset >= 0) {
                    menuPhase = PHASE_IDLE;
                    return;
                }
                menuOffset += 9;
                if (menuOffset > 0) {
                    menuOffset = 0;
                    return;
                }
            }
        } else if (menuPhase == PHASE_SHOW) {
            if (menuOffset <= 0) {
                menuPhase = PHASE_IDLE;
                return;
            }
            menuOffset -= 18;
            if (menuOffset < 0) {
                menuOffset = 0;
                return;
            }
        } else if (menuPhase == PHASE_HIDE) {
            if (menuOffset < 304) {
                // Menu slides until it's completely off-screen.
                menuOffset += 18;
                return;
            }
            // Continue, and New game with no game running, start loading at once; New game over a
            // running game asks first through its panel.
            if (menuIndex == M_NEWGAME && !hasLevelData() && !hasLives() || menuIndex == M_CONTINUE) {
                nextScreen = SCREEN_GAME_LOAD;
                return;
            }
            if (menuIndex == M_SPAM) {
                controls.showPage("main", false);
                nextScreen = SCREEN_PAGE;
                return;
            }
            // Options, high scores, help and exit open their panel.
            prepareOptions();
        }
    }

    /**
     * Slides the panel 36 px a frame: in from 240 to 0, where it rests with the cursor reset; out
     * until past 240, where the strip starts showing again and a pending choice is applied.
     */
    private static void updateSlide() {
        if (menuPhase == PHASE_PANEL_IN) {
            menuOffset -= 36;
            if (menuOffset <= 0) {
                menuOffset = 0;
                cursor = 0;
                menuPhase = PHASE_PANEL;
                return;
            }
        } else {
            if (menuOffset > SCREEN_WIDTH) {
                optionLabels = null;
                optionValues = null;
                menuPhase = PHASE_SHOW;
                menuOffset = SCREEN_WIDTH;
                if (pendingAction) {
                    applyMenuChoice();
                }
                // Ids above M_EXIT are not strip entries, so the strip resumes at New game or
                // Continue.
                if (menuIndex > M_EXIT) {
                    if (!hasLives() && !hasLevelData()) {
                        menuIndex = M_NEWGAME;
                    } else {
                        menuIndex = M_CONTINUE;
                    }
                }
            }
            menuOffset += 36;
        }
    }

    /**
     * Carries out a confirmed panel. Choices that leave for another screen or open another panel
     * return at once; the sound choice goes on to clear pendingAction and take one more slide
     * step.
     */
    private static void applyMenuChoice() {
        switch (menuIndex) {
            case M_NEWGAME:
                // Drops the running game, so stateGameLoad() sees no level and no lives and starts
                // over.
                endGame();
                nextScreen = SCREEN_GAME_LOAD;
                return;
            case M_EXIT:
                midlet.destroyApp(true);
                return;
            case M_SOUND:
                // Yes to the sound question sets 30 on every player and starts the menu music.
                soundVolume = 30;
                setVolume(0, soundVolume);
                setVolume(1, soundVolume);
                setVolume(2, soundVolume);
                setVolume(3, soundVolume);
                playMusic(0, -1);
                break;
            case M_LEVELEND:
                nextScreen = SCREEN_GAME_LOAD;
                return;
            case M_GAMEEND: {
                // Insert the new high score.
                int i;
                // Insertion into the descending table: from the second-to-last slot upward,
                // entries lower than score move down one. With scores 50, 40, 30, 20, 10 and score
                // 35, 20 and 30 move down and 35 lands in slot 2, dropping 10; only a score above
                // the last entry gets here.
                for (i = HIGH_SCORES_COUNT - 2; i >= 0 && hiScores[i] < score; --i) {
                    hiScores[i + 1] = hiScores[i];
                    hiScoreNames[i + 1] = hiScoreNames[i];
                }
                hiScores[i + 1] = score;
                hiScoreNames[i + 1] = entryName.toString();
                // The updated table is shown next.
                menuIndex = M_HISCORES;
                prepareOptions();
                return;
            }
            default:
                break;
        }

        pendingAction = false;
        updateSlide();
    }

    /**
     * Input for a resting panel: FIRE confirms or changes a value, PAUSE backs out without action,
     * and the arrows move the cursor, edit the name, change option values or scroll text. All keys
     * are cleared at the end, so each press acts once.
     */
    private static void handleMenuInput() {
        // Screen-specific actions...
        if (isKeyHeld(KEY_FIRE)) {
            switch (menuIndex) {
                case M_NEWGAME:
                case M_EXIT:
                case M_SOUND:
                case M_LEVELEND:
                    // These panels confirm by sliding out; the action runs once the slide ends.
                    menuPhase = PHASE_PANEL_OUT;
                    pendingAction = true;
                    break;
                case M_OPTIONS:
                    switch (cursor) {
                        case 0:
                            // FIRE cycles difficulty 1 to 5 and back to 1, whereas RIGHT below
                            // stops at 5.
                            if (++difficulty > 5) {
                                difficulty = 1;
                            }
                            optionValues[cursor] = Integer.toString(difficulty);
                            break;
                        case 1:
                            // FIRE toggles between off and 30; any other level counts as on and
                            // becomes 30.
                            if (soundVolume == 30) {
                                soundVolume = 0;
                            } else {
                                soundVolume = 30;
                            }
                            setVolume(0, soundVolume);
                            setVolume(1, soundVolume);
                            setVolume(2, soundVolume);
                            setVolume(3, soundVolume);
                            optionValues[cursor] = String.valueOf(soundVolume);
                            if (soundVolume == 30) {
                                playMusic(0, -1);
                            }
                            break;
                        case 2:
                            vibraOn = !vibraOn;
                            optionValues[cursor] = strings[vibraOn ? STR_ON : STR_OFF];
                            break;
                        default:
                            break;
                    }
                    break;
                case M_GAMEEND:
                    // Only a score good enough for the table can be confirmed; otherwise this
                    // panel is left with PAUSE.
                    if (score > hiScores[HIGH_SCORES_COUNT - 1]) {
                        menuPhase = PHASE_PANEL_OUT;
                        pendingAction = true;
                    }
                    break;
                default:
                    break;
            }
        } else if (isKeyHeld(KEY_PAUSE)) {
            // Go back without action.
            menuPhase = PHASE_PANEL_OUT;
            pendingAction = false;
        } else if (menuIndex == M_GAMEEND) {
            // DOWN/UP change the character under the cursor, LEFT/RIGHT move the cursor.
            if (isKeyHeld(KEY_DOWN)) {
                // DOWN steps A to Z, then space, then A again, so 'C' becomes 'D' and 'Z' becomes
                // ' '; any other character is just increased.
                final char c = entryName.charAt(cursor);
                if (c == 'Z') {
                    entryName.setCharAt(cursor, ' ');
                } else if (c == ' ') {
                    entryName.setCharAt(cursor, 'A');
                } else {
                    entryName.setCharAt(cursor, (char) (c + 1));
                }
            } else if (isKeyHeld(KEY_UP)) {
                // UP runs the other way: A to space to Z.
                final char c = entryName.charAt(cursor);
                if (c == 'A') {
                    entryName.setCharAt(cursor, ' ');
                } else if (c == ' ') {
                    entryName.setCharAt(cursor, 'Z');
                } else {
                    entryName.setCharAt(cursor, (char) (c - 1));
                }
            } else if (isKeyHeld(KEY_LEFT)) {
                // The cursor wraps over the name's length.
                if (--cursor < 0) {
                    cursor = entryName.length() - 1;
                }
            } else if (isKeyHeld(KEY_RIGHT) && ++cursor >= entryName.length()) {
                cursor = 0;
            }
        } else if (optionLabels != null) {
            // Row cursor for list panels, wrapping at both ends.
            if (isKeyHeld(KEY_DOWN)) {
                if (++cursor >= optionLabels.length) {
                    cursor = 0;
                }
            } else if (isKeyHeld(KEY_UP) && --cursor < 0) {
                cursor = optionLabels.length - 1;
            }
        }

        // Each option has it's own value range.
        if (menuIndex == M_OPTIONS) {
            // LEFT and RIGHT change the value under the cursor within its own range.
            boolean changed = false;

            switch (cursor) {
                case 0:
                    // Difficulty clamps at 1 and 5 here, unlike FIRE, which wraps.
                    if (isKeyHeld(KEY_LEFT)) {
                        if (--difficulty < 1) {
                            difficulty = 1;
                        }
                    } else if (isKeyHeld(KEY_RIGHT) && ++difficulty > 5) {
                        difficulty = 5;
                    }
                    optionValues[cursor] = Integer.toString(difficulty);
                    break;
                case 1:
                    if (isKeyHeld(KEY_LEFT)) {
                        // Volume moves in steps of 10 and clamps to 0 to 100.
                        soundVolume -= 10;
                        if (soundVolume < 0) {
                            soundVolume = 0;
                        }
                        changed = true;
                    } else if (isKeyHeld(KEY_RIGHT)) {
                        soundVolume += 10;
                        if (soundVolume > 100) {
                            soundVolume = 100;
                        }
                        changed = true;
                    }
                    // Applied every frame the cursor rests on this row; at 0 this keeps the
                    // players stopped.
                    setVolume(0, soundVolume);
                    setVolume(1, soundVolume);
                    setVolume(2, soundVolume);
                    setVolume(3, soundVolume);
                    if (changed) {
                        optionValues[cursor] = String.valueOf(soundVolume);
                        // Music restarts only on the step from 0 to 10, because volume 0 had
                        // stopped it.
                        if (isKeyHeld(KEY_RIGHT) && soundVolume == 10) {
                            playMusic(0, -1);
                        }
                    }
                    break;
                case 2:
                    // Either arrow toggles vibration.
                    if (!isKeyHeld(KEY_LEFT) && !isKeyHeld(KEY_RIGHT)) {
                        break;
                    }
                    vibraOn = !vibraOn;
                    optionValues[cursor] = strings[vibraOn ? STR_ON : STR_OFF];
                    break;
                default:
                    break;
            }
        } else if (menuIndex != M_GAMEEND) {
            // Scroll text pages.
            if (isKeyHeld(KEY_DOWN)) {
                // Text panels scroll a line per press; drawPanel() clamps the offset to the text
                // height.
                cursor += font.lineHeight;
            } else if (isKeyHeld(KEY_UP)) {
                cursor -= font.lineHeight;
            }
        }
        clearKeys();
    }

    // Logo wobble animation.
    private static void tickIntro() {
        // Every 18 frames, three quarters of a second at 24 fps, the logo moves to the next of
        // four places: centre, (-6, 4), centre, (6, 4).
        if (--introTimer > 0) {
            return;
        }
        introTimer = 18;

        switch (introStep) {
            case 0:
                introStep = 1;
                logoDx = 0;
                logoDy = 0;
                return;
            case 1:
                introStep = 2;
                logoDx = -6;
                logoDy = 4;
                return;
            case 2:
                introStep = 3;
                logoDx = 0;
                logoDy = 0;
                return;
            case 3:
                introStep = 0;
                logoDx = 6;
                logoDy = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Starts a life: a size 1 paddle centred on the playfield, no power-ups, no pending chunks,
     * and one ball held on the paddle.
     */
    private static void resetPaddle() {
        paddleSize = 1;
        // The shift applies after the subtraction: (185 - 10) << 15 is 87.5 px, so the 65 px
        // paddle spans 87.5 to 152.5 and is centred at 120.
        paddleX = 185 - paddleSize * 10 << 15;
        // 12.5 px halved, so the paddle moves 6.25 px a frame.
        paddleSpeed = 819200;
        paddleSpeed >>= 1;
        paddleDir = 0;
        paddleDip = 0;
        ballInPlay = true;
        gunsOn = false;
        barrierOn = false;
        fireDelay = 0;

        dropsLeft = 0;
        // Fresh slots, so addBall() below takes slot 0.
        ballSlots = new int[]{-1, -1, -1};
        // Ball at 115, 232 px with zero velocity, which updateBall() treats as held on the paddle;
        // speed 4 px plus 0.4 px per difficulty level, angle index 4, 45 degrees.
        addBall(7536640, 15204352, 0, 0, 262144 + baseDifficulty * 26214, 4);
    }

    /**
     * New game at level 0 with three lives; baseDifficulty fixes the difficulty option for the
     * whole game.
     */
    private static void resetGame() {
        level = 0;
        lastScore = 0;
        score = 0;
        lives = 3;
        lifeCounter = 3;
        baseDifficulty = difficulty;
    }

    /**
     * sprites becomes null, which hasLevelData() reports as no level in memory.
     */
    private static void releaseLevelData() {
        ballSlots = null;
        sprites = null;
        tiles = null;
        overlay = null;
        dirtyTiles = null;
        dirtyOverlay = null;
        shuffled = null;
        System.gc();
    }

    /**
     * Drops the level and marks no lives, so neither Continue nor a resume is possible afterwards.
     */
    private static void endGame() {
        releaseLevelData();
        lives = -1;
        lifeCounter = -1;
    }

    /**
     * One frame of play: resets the dirty lists, moves the paddle, drops chunks, updates sprites,
     * animates bricks and repaints changed cells into the backdrop.
     */
    private static void stateGame() {
        dirtyCount = 0;
        dirtyOverlayCount = 0;

        movePaddle();
        dropChunks();
        updateSprites();

        // loseLife() may have ended the level or game and released tiles and shuffled, so the tile
        // steps must not run.
        if (nextScreen == SCREEN_MENU_LOAD) { // Level is finished.
            return;
        }

        animateTiles();
        drawDirtyTiles();

        // The keys are cleared so the pause screen does not read this same PAUSE as its resume.
        if (isKeyHeld(KEY_PAUSE)) {
            clearKeys();
            nextScreen = SCREEN_PAUSE;
        }
    }

    // Moves the paddle and fires the guns.
    private static void movePaddle() {
        // No paddle after the last ball was lost.
        if (!ballInPlay) {
            return;
        }

        // The dip eases back a quarter pixel a frame, 12 frames from 3 px.
        if (paddleDip > 0) {
            paddleDip -= 16384;
        }
        if (paddleDip < 0) {
            paddleDip = 0;
        }

        final boolean left = isKeyHeld(KEY_LEFT);
        final boolean right = isKeyHeld(KEY_RIGHT);
        final int paddleWidth = 55 + paddleSize * 10;

        // With both arrows held the newer key wins: coming from -2 (LEFT) gives 1, from 2 (RIGHT)
        // gives -1, and plus or minus 1 stays while both remain held; from 0 it goes right.
        if (left && right) {
            if (paddleDir == 2 || paddleDir == -2) {
                paddleDir = -paddleDir >> 1;
            }
            if (paddleDir == 0) {
                paddleDir++;
            }
        } else if (left) {
            paddleDir = -2;
        } else if (right) {
            paddleDir = 2;
        } else {
            paddleDir = 0;
        }

        // fireDelay counts down to 0 and the guns only fire at 0.
        if (--fireDelay < 0) {
            fireDelay = 0;

            if (gunsOn && isKeyHeld(KEY_FIRE)) {
                // Firing dips the paddle 3 px and sends one shot from 7 px inside each end at 232
                // px.
                paddleDip = 196608;
                fireDelay = 12;
                addShot(paddleX + 458752, 15204352);
                addShot(paddleX + (paddleWidth - 7 << 16), 15204352);
            }
        }

        // Only the sign of paddleDir matters here.
        if (paddleDir > 0) {
            paddleX += paddleSpeed;
        } else {
            if (paddleDir >= 0) {
                return;
            }
            paddleX -= paddleSpeed;
        }

        // Left wall at 10 px; if RIGHT is also held the direction becomes 1.
        if (paddleX < 655360) {
            paddleX = 655360;
            if (right) {
                paddleDir = 1;
            } else {
                paddleDir = 0;
            }
        }

        // Right wall: the paddle's right edge stops at 230 px.
        if (paddleX > 230 - paddleWidth << 16) {
            paddleX = 230 - paddleWidth << 16;
            if (left) {
                paddleDir = -1;
                return;
            }
            paddleDir = 0;
        }
    }

    /**
     * While dropsLeft is positive, one chunk falls from the top every 24 frames at a random x of
     * 10 to 229 px; dropsLeft 15 gives 15 chunks over 15 seconds.
     */
    private static void dropChunks() {
        if (--dropTimer <= 0) {
            if (--dropsLeft < 0) {
                dropsLeft = 0;
                return;
            }

            dropTimer = 24;
            final int newX = Math.abs(random.nextInt() % 220) + 10 << 16;
            addChunk(dropKind, newX, 0);
        }
    }

    /**
     * Points scale with the game's difficulty: a 10-point brick at difficulty 3 adds 30.
     * scoreDirty = false asks drawLevel() to redraw the score.
     */
    private static void addScore(int n) {
        score += n * baseDifficulty;
        scoreDirty = false;
    }

    /**
     * Only the live counter grows; lives catches up when a level ends or a life is lost.
     */
    private static void addLife() {
        ++lifeCounter;
        livesDirty = false;
    }

    // Called when the last sprite is gone: level cleared or ball lost.
    private static void loseLife() {
        // No bricks left: the level is done. Score and lives are fixed and the level number moves
        // on; the level-end panel follows, except after the 34th level, where the game ends as
        // won.
        if (bricksLeft == 0) {
            lastScore = score;
            lives = lifeCounter;
            ++level;
            nextScreen = SCREEN_MENU_LOAD;
            if (level < 34) {
                releaseLevelData();
                menuIndex = M_LEVELEND;
                return;
            }
            endGame();
            menuIndex = M_GAMEEND;
            return;
        }
        // If no lives left, close game.
        if (lifeCounter == 0) {
            // Out of lives: lives and lifeCounter become -1 and the game-end panel follows.
            --lifeCounter;
            lastScore = score;
            lives = lifeCounter;
            ++level;
            menuIndex = M_GAMEEND;
            nextScreen = SCREEN_MENU_LOAD;
            endGame();
            return;
        }
        // Otherwise one life is spent and a fresh paddle with a held ball is set up; the bricks
        // stay as they are.
        --lifeCounter;
        lives = lifeCounter;
        livesDirty = false;
        resetPaddle();

        if (soundVolume > 0) {
            playMusic(1, -1);
        }
    }

    private static boolean hasLevelData() {
        return sprites != null;
    }

    /**
     * -1 marks no game; 0 still counts as a game on its last life.
     */
    private static boolean hasLives() {
        return lives >= 0;
    }

    private static void statePause() {
        // Resume game with PAUSE, or quit with FIRE.
        if (isKeyHeld(KEY_PAUSE)) {
            nextScreen = SCREEN_GAME;
        } else if (isKeyHeld(KEY_FIRE)) {
            // The level stays in memory, so Continue comes back here through stateGameLoad().
            menuIndex = M_CONTINUE;
            nextScreen = SCREEN_MENU_LOAD;
        }
        clearKeys();
    }

    /**
     * Page screen step: UP and DOWN move the selection, FIRE follows a link or sends the page's
     * message, PAUSE goes back to the menu.
     */
    private static void statePage() {
        if (isKeyHeld(KEY_UP)) {
            controls.moveSelection(-1);
        } else if (isKeyHeld(KEY_DOWN)) {
            controls.moveSelection(1);
        } else if (isKeyHeld(KEY_FIRE)) {
            controls.select();
        } else if (isKeyHeld(KEY_PAUSE)) {
            nextScreen = SCREEN_MENU_LOAD;
        }
        clearKeys();
    }

    // Precalculates table used for CRC32 calculation.
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    // Reflected CRC-32 with polynomial 0xedb88320, as PNG uses.
                    c = 0xedb88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    // Updates CRC32 over the type and data of the PNG chunk at 'off'.
    private static int crcUpdate(int crc, byte[] data, int off) {
        if (crcTable == null) {
            buildCrcTable();
        }
        // A chunk is 4 length bytes, 4 type bytes, the data and a 4-byte CRC; the loop covers
        // offsets 4 to 8 + length - 1, the type and data, which is what the checksum covers.
        int dataSize = readInt(data, off) + 8;
        for (int i = 4; i < dataSize; i++) {
            crc = crcTable[(crc ^ data[off + i]) & 0xff] ^ crc >>> 8;
        }
        return crc;
    }

    /**
     * Starts from all ones and inverts the result, the usual CRC-32 framing.
     */
    private static int crc32(byte[] data, int off) {
        return ~crcUpdate(-1, data, off);
    }

    /**
     * Big-endian, like PNG chunk fields.
     */
    private static int readInt(byte[] input, int offset) {
        return (0xff & input[offset++]) << 24
                | (0xff & input[offset++]) << 16
                | (0xff & input[offset++]) << 8
                | 0xff & input[offset];
    }

    private static void writeInt(int i, byte[] output, int offset) {
        output[offset++] = (byte) (i >>> 24);
        output[offset++] = (byte) (i >>> 16);
        output[offset++] = (byte) (i >>> 8);
        output[offset] = (byte) i;
    }

    // Writes the PNG signature.
    private static int writeStart(byte[] data, int ptr) {
        writeInt(-1991225785, data, ptr);
        ptr += 4;
        writeInt(218765834, data, ptr);
        return ptr + 4;
    }

    // Writes the IEND chunk.
    private static int writeEnd(byte[] data, int ptr) {
        writeInt(0, data, ptr);
        ptr += 4;
        writeInt(1229278788, data, ptr);
        ptr += 4;
        // With length 0 the CRC covers just the four type bytes.
        writeInt(crc32(data, ptr - 8), data, ptr);
        return ptr + 4;
    }

    // Copies a stored chunk (length, data, crc) and inserts its type name.
    private static int copyChunk(byte[] input, int inputOffset, int size, byte[] output, int outputOffset, int name) {
        // The stored form lacks the type: its 4 length bytes are followed directly by the data and
        // CRC, size + 4 bytes. Returns the offset just past the written chunk.
        System.arraycopy(input, inputOffset, output, outputOffset, 4);
        outputOffset += 4;
        writeInt(name, output, outputOffset);
        outputOffset += 4;
        System.arraycopy(input, inputOffset + 4, output, outputOffset, size + 4);
        return outputOffset + (size + 4);
    }

    // Blends the palette with a tint color (RRGGBBAA); fully transparent entries are skipped.
    private static void applyTint(int tintColor, byte[] data, int plteOffset, int alphaOffset) {
        int i = plteOffset + 8;
        int ai = alphaOffset + 8;
        final int plteSize = readInt(data, plteOffset);
        // alphaOffset -1 means no transparency chunk: ai and alphaEnd are both 7, so no entry is
        // skipped; palette entries past the end of the transparency data count as opaque and are
        // tinted.
        final int alphaEnd = ai + (alphaOffset > -1 ? readInt(data, alphaOffset) : 0);
        // Each channel becomes (c * (255 - a) + tint * a) >> 8; for c = 0, tint 255 and a = 128
        // that is 32640 >> 8 = 127.
        final int alphaBlend = tintColor & 0xff;
        final int r = (tintColor >>> 24 & 0xff) * alphaBlend;
        final int g = (tintColor >>> 16 & 0xff) * alphaBlend;
        final int b = (tintColor >>> 8 & 0xff) * alphaBlend;
        final int invA = 255 - alphaBlend;

        final int count = plteSize / 3;
        for (int j = 0; j < count; j++) {
            if (ai < alphaEnd && data[ai++] == 0) {
                i += 3;
            } else {
                // The target index is taken before the read moves i on, so each channel blends
                // its own byte.
                data[i] = (byte) ((data[i++] & 0xff) * invA + r >>> 8);
                data[i] = (byte) ((data[i++] & 0xff) * invA + g >>> 8);
                data[i] = (byte) ((data[i++] & 0xff) * invA + b >>> 8);
            }
        }

        // The palette changed, so its CRC is recomputed and stored right after the data.
        writeInt(crc32(data, plteOffset), data, plteOffset + 8 + plteSize);
    }

    /**
     * Starts small; decodeImage() grows it to the largest image met.
     */
    private static void clearScratch() {
        scratchBuffer = new byte[8];
    }

    private static Image makeImage(byte[] source, int i) {
        return decodeImage(source, i, 0);
    }

    // Builds PNG image 'i' from the packed chunks (IHDR, IDAT, PLTE, tRNS) in 'source'.
    private static Image decodeImage(byte[] source, int i, int tintColor) {
        // After the count at offset 0, image i has its palette chunk offset at 8i + 4 and its
        // header chunk offset at 8i + 8. The data chunk follows the header and the transparency
        // chunk follows the palette, each 8 + size bytes on.
        int headerOffset = readInt(source, i * 8 + 8);
        int headerSize = readInt(source, headerOffset);
        int dataOffset = headerOffset + 8 + headerSize;
        int dataSize = readInt(source, dataOffset);

        int plteOffset = readInt(source, i * 8 + 4);
        int plteSize = readInt(source, plteOffset);
        int alphaOffset = plteOffset + 8 + plteSize;
        int alphaSize = readInt(source, alphaOffset);

        // The 20 is 8 signature bytes plus 12 for the closing chunk; the 48 is 12 bytes of length,
        // type and CRC for each of the four copied chunks.
        int buffSize = 20 + (headerSize + plteSize + alphaSize + dataSize + 48);

        if (scratchBuffer.length < buffSize) {
            scratchBuffer = new byte[buffSize];
        }

        int buffPoint = writeStart(scratchBuffer, 0);

        // IHDR, PLTE, tRNS, IDAT
        int plteStart = copyChunk(source, headerOffset, headerSize, scratchBuffer, buffPoint, 1229472850);
        int alphaStart = copyChunk(source, plteOffset, plteSize, scratchBuffer, plteStart, 1347179589);
        buffPoint = copyChunk(source, alphaOffset, alphaSize, scratchBuffer, alphaStart, 1951551059);
        buffPoint = copyChunk(source, dataOffset, dataSize, scratchBuffer, buffPoint, 1229209940);
        writeEnd(scratchBuffer, buffPoint);

        // The tint changes the assembled copy only, so the packed source stays untouched for later
        // decodes.
        if (tintColor != 0) {
            applyTint(tintColor, scratchBuffer, plteStart, alphaStart);
        }
        // Only buffSize bytes are decoded, so a buffer left larger by an earlier image does no
        // harm.
        return Image.createImage(scratchBuffer, 0, buffSize);
    }

    private static void releaseScratch() {
        scratchBuffer = null;
    }

    /**
     * Decodes the images of a packed file into result, or into a new array sized by the count at
     * offset 0; a shorter result gets only as many as fit. progressMax grows by that number so
     * each decode can advance the bar.
     */
    private static Image[] decodeImages(byte[] source, int tintColor, Image[] result) {
        final int len = readInt(source, 0);
        final Image[] images = result != null ? result : new Image[len];
        final int size = Math.min(len, images.length);
        progressMax += size;

        clearScratch();
        for (int i = 0; i < size; ++i) {
            images[i] = decodeImage(source, i, tintColor);
            advanceProgress();
        }
        releaseScratch();
        return images;
    }

    /**
     * Builds the menu's images: 0 the menu background, 1 a tinted 160 by 240 crop of it for the
     * panel, 2 and 3 the panel frame, and 4 to 21 the first 18 packed images of /gfx.
     */
    private static void loadAssets() {
        byte[] background = null;
        images = new Image[22];

        System.gc();
        advanceProgress();

        InputStream in = getResourceStream("/bgm");
        try {
            background = readStream(in, -1);
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        advanceProgress();

        // The whole array length is passed, including any zero tail left by readStream().
        final int fileSize = background.length;
        images[0] = Image.createImage(background, 0, fileSize);
        advanceProgress();
        // Tint the palette of the menu background for the panel.
        for (int p = 8; p < fileSize; p += readInt(background, p) + 12) {
            // Walks the chunks after the 8-byte signature, each length + 12 bytes long, up to the
            // palette chunk; images[0] was made before, so it keeps the untinted colours.
            if (readInt(background, p + 4) == 1347179589) {
                applyTint(5243088, background, p, -1);
                break;
            }
        }
        advanceProgress();
        Image temp = Image.createImage(160, 240);
        // Drawing at (-40, -80) crops the area from (40, 80), where drawSlide() puts the panel, so
        // the tinted crop lines up with the background around it.
        temp.getGraphics().drawImage(Image.createImage(background, 0, fileSize), -40, -80,
                Graphics.TOP | Graphics.LEFT);
        images[1] = temp;
        advanceProgress();

        byte[] gfx = null;
        try {
            images[3] = Image.createImage("/mft");
            images[2] = Image.createImage("/mfs");
        } catch (Exception e) {
        }
        System.gc();
        InputStream gfxIn = getResourceStream("/gfx");
        try {
            gfx = readStream(gfxIn, -1);
        } catch (IOException e) {
        } finally {
            try {
                gfxIn.close();
            } catch (Exception e) {
            }
        }
        advanceProgress();
        clearScratch();

        for (int i = 4; i < 22; ++i) {
            images[i] = makeImage(gfx, i - 4);
            advanceProgress();
        }

        releaseScratch();
        System.gc();
    }

    /**
     * Builds the game's images for background i: 0 a 220 by 180 crop used to repaint tile cells, 1
     * to 3 the footer, border and HUD parts, and 4 to 206 packed images, plus the backdrop and,
     * the first time only, the HUD digit font.
     */
    private static void loadBackground(int i) {
        images = new Image[207];
        System.gc();
        advanceProgress();
        Image img = null;

        try {
            img = Image.createImage("/bg" + i);
        } catch (IOException e) {
        }

        advanceProgress();
        // The playfield is 220 by 236 on screen; the tile grid only covers its top 180 px, all
        // that images[0] needs.
        backdrop = Image.createImage(220, 236);
        backdrop.getGraphics().drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        advanceProgress();

        Image temp = Image.createImage(220, 180);
        temp.getGraphics().drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        images[0] = temp;
        advanceProgress();

        try {
            images[3] = Image.createImage("/ft");
            advanceProgress();
            images[2] = Image.createImage("/fs");
            advanceProgress();
            images[1] = Image.createImage("/fb");
            advanceProgress();
        } catch (Exception e) {
        }

        InputStream in = getResourceStream("/gfx");
        byte[] gfx = null;
        try {
            gfx = readStream(in, -1);
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }

        advanceProgress();
        clearScratch();

        // Digits are built once and kept across levels; the else branch makes the same ten
        // progress steps.
        if (hudFont == null) {
            final Image[] digitsArray = new Image[10];
            for (int digit = 0; digit < 10; ++digit) {
                digitsArray[digit] = makeImage(gfx, 18 + digit);
                advanceProgress();
            }
            hudFont = new BitmapFont(digitsArray, (byte) 0, (byte) 0, (byte) 0, true, false, false, null, '~');
        } else {
            for (int step = 10; step > 0; --step) {
                advanceProgress();
            }
        }

        // images[k] holds /gfx entry k + 24.
        for (int k = 4; k < 207; ++k) {
            images[k] = makeImage(gfx, k + 24);
            advanceProgress();
        }

        releaseScratch();
        System.gc();
    }

    /**
     * Room for 16 records to start with.
     */
    private static void initSprites() {
        sprites = new int[128];
        spriteLen = 0;
    }

    /**
     * Appends a record with only type, x and y set; callers fill the rest at spriteLen - 5 to
     * spriteLen - 1 (frame, dx, timer, speed, flags). Fields a caller leaves out keep what the
     * slot held before, since removal zeroes only the type.
     */
    private static void addSprite(int type, int x, int y) {
        if (spriteLen == sprites.length) {
            // spriteLen counts ints, so this doubles the room: 128 ints, 16 records, become 256.
            final int[] spr = new int[spriteLen << 1];
            System.arraycopy(sprites, 0, spr, 0, spriteLen);
            sprites = spr;
        }

        sprites[spriteLen + 0] = type;
        sprites[spriteLen + 1] = x;
        sprites[spriteLen + 2] = y;
        spriteLen += 8;
    }

    /**
     * Adds a ball in the first free slot of three, whose number picks frame 162, 164 or 166; with
     * all three taken nothing is added. The angle goes into the top four bits of flags with the
     * hit counter and blur timer at 0.
     */
    private static void addBall(int bx, int by, int bdx, int bdy, int bspeed, int angle) {
        int frame = 162; // First ball frame.
        int pos;
        for (pos = 0; pos < 3 && ballSlots[pos] != -1; ++pos) {
            frame += 2;
        }

        if (pos == 3) {
            return;
        }

        addSprite(TYPE_BALL, bx, by);
        sprites[spriteLen - 5] = frame;
        sprites[spriteLen - 4] = bdx;
        sprites[spriteLen - 3] = bdy;
        sprites[spriteLen - 2] = bspeed;
        sprites[spriteLen - 1] = angle << 28;
        // Offset of the new record, matched later by releaseBallSlot() and removeSprite().
        ballSlots[pos] = spriteLen - 8;
    }

    /**
     * Shows frames frame to frame + 4 for 2 ticks each, with dx counting frames left and timer the
     * ticks; see updateExplosion(). Each one vibrates for 500 ms when vibration is on.
     */
    private static void addExplosion(int frame, int x, int y) {
        addSprite(TYPE_EXPLOSION, x, y);
        sprites[spriteLen - 5] = frame;
        sprites[spriteLen - 4] = 5;
        sprites[spriteLen - 3] = 2;

        if (vibraOn) {
            vibrate(500);
        }
    }

    // Turns the current sprite into an explosion.
    private static void explodeSprite(int frame) {
        // Both the cache and the record are set, so the change holds whether or not
        // updateSprites() writes the cache back afterwards.
        spriteType = TYPE_EXPLOSION;
        spriteFrame = frame;
        spriteDx = 5;
        spriteTimer = 2;
        sprites[spriteCursor + 0] = TYPE_EXPLOSION;
        sprites[spriteCursor + 3] = frame;
        sprites[spriteCursor + 4] = 5;
        sprites[spriteCursor + 5] = 2;

        if (vibraOn) {
            vibrate(500);
        }
    }

    /**
     * Falling pickup of one of six random kinds, each a 4-frame animation except the 3-frame one
     * at 191, changing frame every 6 ticks; flags holds the first frame's width, used as the catch
     * size.
     */
    private static void addDropSprite(int x, int y) {
        addSprite(TYPE_BONUS, x, y);

        int frames = 4;
        switch (Math.abs(random.nextInt()) % 6) {
            case 0:
                sprites[spriteLen - 5] = 175;
                sprites[spriteLen - 1] = images[175].getWidth();
                break;
            case 1:
                sprites[spriteLen - 5] = 179;
                sprites[spriteLen - 1] = images[179].getWidth();
                break;
            case 2:
                sprites[spriteLen - 5] = 183;
                sprites[spriteLen - 1] = images[183].getWidth();
                break;
            case 3:
                sprites[spriteLen - 5] = 187;
                sprites[spriteLen - 1] = images[187].getWidth();
                break;
            case 4:
                sprites[spriteLen - 5] = 191;
                sprites[spriteLen - 1] = images[191].getWidth();
                frames = 3;
                break;
            case 5:
                sprites[spriteLen - 5] = 194;
                sprites[spriteLen - 1] = images[194].getWidth();
                break;
            default:
                break;
        }

        sprites[spriteLen - 4] = frames;
        sprites[spriteLen - 3] = 6;
        sprites[spriteLen - 2] = frames;
    }

    /**
     * updateShot() uses no fields beyond position and frame.
     */
    private static void addShot(int x, int y) {
        addSprite(TYPE_SHOT, x, y);
        sprites[spriteLen - 5] = 204;
    }

    /**
     * A 2-frame animation for 198 and 4 frames for 200, changing every 12 ticks; flags holds the
     * image width for its collision span.
     */
    private static void addChunk(int frame, int x, int y) {
        addSprite(TYPE_CHUNK, x, y);
        sprites[spriteLen - 5] = frame;

        switch (frame) {
            case 198:
                sprites[spriteLen - 4] = 2;
                sprites[spriteLen - 2] = 2;
                break;
            case 200:
                sprites[spriteLen - 4] = 4;
                sprites[spriteLen - 2] = 4;
                break;
            default:
                break;
        }
        sprites[spriteLen - 3] = 12;
        sprites[spriteLen - 1] = images[frame].getWidth();
    }

    /**
     * Hopping sprite at the centre of the 2 by 2 brick at index brick: x = 10 + (column + 1) * 10
     * px, y = 20 + (row + 1) * 10 px. speed keeps the brick's place in shuffled and flags the
     * brick index, used to restore it if the last ball is lost.
     */
    private static void addBrickHit(int brick) {
        addSprite(TYPE_BRICK_HIT, 10 + (brick / 18 + 1) * 10 << 16, 20 + (brick % 18 + 1) * 10 << 16);
        sprites[spriteLen - 5] = 206;
        sprites[spriteLen - 4] = 0;
        sprites[spriteLen - 3] = 2;
        sprites[spriteLen - 2] = findShuffled(brick);
        sprites[spriteLen - 1] = brick;
    }

    /**
     * Falling item for a broken cracked brick, part being its kind minus 78: parts 0 to 3 have one
     * frame, 4 to 11 pairs of frames. All use a 20 px catch width and change frame every 6 ticks.
     */
    private static void addFlake(int part, int x, int y) {
        addSprite(TYPE_FLAKE, x, y);
        switch (part) {
            case 0:
                sprites[spriteLen - 5] = 105;
                break;
            case 1:
                sprites[spriteLen - 5] = 106;
                break;
            case 2:
                sprites[spriteLen - 5] = 107;
                break;
            case 3:
                sprites[spriteLen - 5] = 108;
                break;
            case 4:
            case 5:
                sprites[spriteLen - 5] = 109;
                break;
            case 6:
            case 7:
                sprites[spriteLen - 5] = 111;
                break;
            case 8:
            case 9:
                sprites[spriteLen - 5] = 113;
                break;
            case 10:
            case 11:
                sprites[spriteLen - 5] = 115;
                break;
            default:
                break;
        }

        if (part > 3) {
            sprites[spriteLen - 4] = 2;
            sprites[spriteLen - 2] = 2;
        } else {
            sprites[spriteLen - 4] = 1;
            sprites[spriteLen - 2] = 1;
        }

        sprites[spriteLen - 3] = 6;
        sprites[spriteLen - 1] = 20;
    }

    // Removes the current sprite by moving the last one into its place.
    private static void removeSprite() {
        // Freeing the slot of the last ball turns every sprite into an explosion before this
        // record goes.
        if (spriteType == TYPE_BALL) {
            releaseBallSlot();
        }

        spriteType = 0;
        spriteLen -= 8;
        // The last record overwrites the removed one; when it is a ball, its slot entry follows it
        // to the new offset.
        System.arraycopy(sprites, spriteLen, sprites, spriteCursor, 8);

        if (sprites[spriteLen + 0] == TYPE_BALL) {
            for (int i = 0; i < 3; ++i) {
                if (ballSlots[i] == spriteLen) {
                    ballSlots[i] = spriteCursor;
                    break;
                }
            }
        }

        sprites[spriteLen + 0] = 0;
        // Steps back one record, so the caller's loop, adding 8, visits the record moved into this
        // place.
        spriteCursor -= 8;

        // No sprites at all means the final explosions have finished: the level or the life is
        // over.
        if (spriteLen == 0) {
            loseLife();
        }
    }

    /**
     * Frees the slot pointing at the current record. When no ball is left it explodes every
     * sprite, puts back bricks taken by hopping sprites, hides the paddle and explodes it in a row
     * along its width.
     */
    private static void releaseBallSlot() {
        for (int i = 0, n = ballSlots.length; i < n; ++i) {
            if (ballSlots[i] == spriteCursor) {
                ballSlots[i] = -1;
            }
        }
        for (int i = 0, n = ballSlots.length; i < n; ++i) {
            if (ballSlots[i] != -1) {
                return;
            }
        }

        // Last ball lost: blow up all sprites and the paddle.
        dropsLeft = 0;
        spriteCursor = 0;
        while (spriteCursor < spriteLen) {
            if (sprites[spriteCursor + 0] == TYPE_BRICK_HIT) {
                // Restore the brick being hit.
                int brick = sprites[spriteCursor + 7];
                // The hopping brick left a hole; it comes back as a 2 by 2 brick of kind 70 with
                // its three part cells and counts again.
                tiles[brick] = 71;
                tiles[brick + 1] = 2;
                tiles[brick + 18] = 1;
                tiles[brick + 18 + 1] = 3;
                setTile(brick, 70);
                ++bricksLeft;
            }
            explodeSprite(14);
            spriteCursor += 8;
        }

        ballInPlay = false;
        // One explosion per image width from the paddle's left edge, at 242 px plus half that
        // width.
        int end = paddleX + (55 + paddleSize * 10 << 16);
        int step = images[4].getWidth() << 16;
        for (int x = paddleX; x < end; x += step) {
            addExplosion(4, x, 15859712 + (step << 15));
        }

        if (soundVolume > 0) {
            // Track 3 plays once instead of looping.
            playMusic(3, 1);
        }
    }

    /**
     * Updates every record through the cached fields. A handler may remove the record; spriteType
     * is then 0 and nothing is written back, because the slot already holds the record moved into
     * it.
     */
    private static void updateSprites() {
        if (bricksLeft != 0) {
            spriteCursor = 0;
            while (spriteCursor < spriteLen) {
                spriteType = sprites[spriteCursor];
                spriteX = sprites[spriteCursor + 1];
                spriteY = sprites[spriteCursor + 2];
                spriteFrame = sprites[spriteCursor + 3];
                spriteDx = sprites[spriteCursor + 4];
                spriteTimer = sprites[spriteCursor + 5];
                spriteSpeed = sprites[spriteCursor + 6];
                spriteFlags = sprites[spriteCursor + 7];

                switch (spriteType) {
                    case TYPE_BALL:
                        updateBall();
                        break;
                    case TYPE_EXPLOSION:
                        updateExplosion();
                        break;
                    case TYPE_BONUS:
                        updatePickup();
                        break;
                    case TYPE_SHOT:
                        updateShot();
                        break;
                    case TYPE_CHUNK:
                        updateChunk();
                        break;
                    case TYPE_BRICK_HIT:
                        updateWalker();
                        break;
                    case TYPE_FLAKE:
                        updateCoin();
                        break;
                    default:
                        break;
                }

                if (spriteType != 0) {
                    sprites[spriteCursor] = spriteType;
                    sprites[spriteCursor + 1] = spriteX;
                    sprites[spriteCursor + 2] = spriteY;
                    sprites[spriteCursor + 3] = spriteFrame;
                    sprites[spriteCursor + 4] = spriteDx;
                    sprites[spriteCursor + 5] = spriteTimer;
                    sprites[spriteCursor + 6] = spriteSpeed;
                    sprites[spriteCursor + 7] = spriteFlags;
                }
                spriteCursor += 8;
            }
        } else {
            // Level cleared: everything explodes.
            spriteCursor = 0;
            while (spriteCursor < spriteLen) {
                spriteType = sprites[spriteCursor];
                spriteX = sprites[spriteCursor + 1];
                spriteY = sprites[spriteCursor + 2];
                spriteFrame = sprites[spriteCursor + 3];
                spriteDx = sprites[spriteCursor + 4];
                spriteTimer = sprites[spriteCursor + 5];
                spriteSpeed = sprites[spriteCursor + 6];
                spriteFlags = sprites[spriteCursor + 7];

                switch (spriteType) {
                    case 0:
                        break;
                    case TYPE_EXPLOSION:
                        updateExplosion();
                        break;
                    default:
                        explodeSprite(14);
                        break;
                }

                // The last explosion's removal calls loseLife(), which may release sprites inside
                // this loop, hence the null check.
                if (sprites != null && spriteType != 0) {
                    sprites[spriteCursor] = spriteType;
                    sprites[spriteCursor + 1] = spriteX;
                    sprites[spriteCursor + 2] = spriteY;
                    sprites[spriteCursor + 3] = spriteFrame;
                    sprites[spriteCursor + 4] = spriteDx;
                    sprites[spriteCursor + 5] = spriteTimer;
                    sprites[spriteCursor + 6] = spriteSpeed;
                    sprites[spriteCursor + 7] = spriteFlags;
                }
                spriteCursor += 8;
            }
        }
    }

    /**
     * Moves the ball to this frame's target and traces the path there with stepBall(), which may
     * bounce it and snap it to the contact point. Then it clears overlay it touches, removes it
     * past the bottom and turns its angle after long runs of hits that break nothing.
     */
    private static void updateBall() {
        // Speed grows towards the bottom of the screen.
        final int factor = 256 - (spriteY >> 16);
        // factor is 256 minus the y pixel, so the step is the velocity times 1 + factor / 236: at
        // y 20 px the ball moves twice its velocity, at 256 px just its velocity.
        spriteX += spriteDx + factor * spriteDx / 236;
        spriteY += spriteTimer + factor * spriteTimer / 236;

        // Ball held on the paddle until FIRE.
        if (spriteDx == 0) {
            // Keeps the ball over the paddle: no further than 2 px left of its left end and no
            // further right than its right end minus 8 px.
            if (spriteX + 131072 < paddleX) {
                spriteX = paddleX;
            }
            final int maxX = paddleX + (55 + paddleSize * 10 - 8 << 16);
            if (spriteX > maxX) {
                spriteX = maxX;
            }
            if (!isKeyHeld(KEY_FIRE)) {
                return;
            }
            // FIRE launches at one pixel a frame down and right; the path reaches the paddle
            // within this frame, and that bounce sets the real direction and speed.
            spriteDx = 65536;
            spriteTimer = 65536;
        }

        // Decrement the blur timer (bits 20..27).
        int duration;
        // When the blur timer runs out the frame drops from the blurred one back to the plain one.
        if ((duration = (spriteFlags & 0xff00000) >>> 20) > 0) {
            --duration;
            spriteFlags = spriteFlags & 0xf00fffff | duration << 20;
            if (duration == 0) {
                --spriteFrame;
            }
        }

        stepBall(factor);
        clearOverlayNear();

        // Past 256 px the ball is gone.
        if (spriteY >= 16777216) {
            removeSprite();
            return;
        }

        // After 30 hits without break, change the angle.
        if ((spriteFlags & 0xfffff) == 30) {
            int angle = spriteFlags >>> 28;
            // Angle indices run 0 to 9 and after 9 comes 8, so long runs alternate 8 and 9.
            // Rebuilding the flags keeps only the blur bits, which restarts the hit counter.
            if (++angle == 10) {
                angle -= 2;
            }
            spriteFlags = spriteFlags & 0xff00000 | angle << 28;
        }
    }

    // Explosion animation; frame 23 is a bomb that also hits the bricks around.
    private static void updateExplosion() {
        if (--spriteTimer == 0) {
            // dx counts frames left: from 5 the frame advances four times and then the record is
            // removed, every 2 ticks. An explosion started at 19 ends on 23, and only that one
            // damages bricks.
            if (--spriteDx == 0) {
                final boolean harmless = spriteFrame != 23;
                // Converts the centre back to the grid: x = 20 + column * 10 px and y = 30 + row *
                // 10 px give column * 18 + row.
                final int index = ((spriteX >> 16) - 20) / 10 * 18 + ((spriteY >> 16) - 30) / 10;

                removeSprite();
                // tiles is null when the removal above ended the level.
                if (harmless || tiles == null) {
                    return;
                }

                // Neighbours two columns away on each side, the width of a 2 by 2 brick, or one
                // column when closer to the edge.
                if (index > 36) {
                    propagate(index - 36);
                } else if (index > 18) {
                    propagate(index - 18);
                }

                if (index < 342) {
                    propagate(index + 36);
                } else if (index < 360) {
                    propagate(index + 18);
                }

                // row is the position within the column: above it -2 or, in row 1, -1; below it
                // +2, except row 15, which only gets +1, and rows 16 and 17, which get none.
                final int row = index % 18;
                if (row > 1) {
                    propagate(index - 2);
                } else if (row > 0) {
                    propagate(index - 1);
                }

                if (row >= 15) {
                    if (row < 16) {
                        propagate(index + 1);
                    }
                    return;
                }
                propagate(index + 2);
            } else {
                ++spriteFrame;
                spriteTimer = 2;
            }
        }
    }

    /**
     * Falls 2 px a frame until the paddle catches it, then applies its effect by frame group: more
     * balls, shrink, mega ball, barrier, guns or expand.
     */
    private static void updatePickup() {
        if (!canCatch()) {
            fallSprite(131072, 6);
            return;
        }

        final int frame = spriteFrame;
        // Removed first, so the new balls below are appended after the remaining records and the
        // cached fields are free to reuse while spriteType is 0.
        removeSprite();
        switch (frame) {
            // Multiball
            case 175:
            case 176:
            case 177:
            case 178: {
                // Copies position and speed from the first live ball; each free slot gets a ball
                // with random signs of plus or minus 1 and a random angle 0 to 9, and
                // applyBounce() turns those into a velocity.
                int index = 0;

                for (int i = 0; i < 3; ++i) {
                    if (ballSlots[i] != -1) {
                        index = ballSlots[i];
                        break;
                    }
                }

                int x = sprites[index + 1];
                int y = sprites[index + 2];
                int speed = sprites[index + 6];

                for (int i = 0; i < 3; ++i) {
                    if (ballSlots[i] == -1) {
                        addBall(x, y,
                                (Math.abs(random.nextInt() % 2) << 1) - 1,
                                (Math.abs(random.nextInt() % 2) << 1) - 1,
                                speed,
                                Math.abs(random.nextInt() % 10));

                        spriteDx = sprites[spriteLen - 4];
                        spriteTimer = sprites[spriteLen - 3];
                        spriteSpeed = sprites[spriteLen - 2];
                        spriteFlags = sprites[spriteLen - 1];

                        applyBounce();

                        sprites[spriteLen - 4] = spriteDx;
                        sprites[spriteLen - 3] = spriteTimer;
                        sprites[spriteLen - 2] = spriteSpeed;
                        sprites[spriteLen - 1] = spriteFlags;
                    }
                }
                return;
            }
            // Shrink
            case 179:
            case 180:
            case 181:
            case 182:
                // Shrinking keeps the centre: 10 px narrower, so the left edge moves 5 px right;
                // at size 0 nothing changes.
                if (--paddleSize < 0) {
                    paddleSize = 0;
                    return;
                }
                paddleX += 327680;
                return;
            // Mega ball
            case 183:
            case 184:
            case 185:
            case 186:
                for (int i = 0, n = ballSlots.length; i < n; ++i) {
                    int index;
                    // Only the first ball not yet mega gets frame 168, with its blur cleared.
                    if ((index = ballSlots[i]) != -1 && sprites[index + 3] < 168) {
                        sprites[index + 3] = 168;
                        sprites[index + 7] &= 0xf00fffff;
                        return;
                    }
                }
                return;
            // Bottom barrier
            case 187:
            case 188:
            case 189:
            case 190:
                barrierOn = true;
                return;
            // Guns
            case 191:
            case 192:
            case 193:
                gunsOn = true;
                return;
            // Expand
            case 194:
            case 195:
            case 196:
            case 197: {
                // Growing moves the left edge 5 px left and then clamps to the walls; at size 3
                // nothing changes.
                if (++paddleSize > 3) {
                    paddleSize = 3;
                    return;
                }
                paddleX -= 327680;
                if (paddleX < 655360) {
                    paddleX = 655360;
                }
                final int paddleWidth = 55 + paddleSize * 10;
                if (paddleX > 230 - paddleWidth << 16) {
                    paddleX = 230 - paddleWidth << 16;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Tests a 6 px span 3 px above the shot's centre and explodes on a brick; otherwise rises
     * about 3.33 px a frame and is removed above 13 px.
     */
    private static void updateShot() {
        if (hitArea((spriteX >> 16) - 3, (spriteY >> 16) - 3,
                (spriteX >> 16) + 3, (spriteY >> 16) - 3)) {
            return;
        }

        spriteY -= 218453;
        if (spriteY < 851968) {
            removeSprite();
        }
    }

    /**
     * Tests a span as wide as the chunk at its lower edge and explodes on a brick; otherwise falls
     * 1.25 px a frame. This handler has no paddle check.
     */
    private static void updateChunk() {
        if (hitArea((spriteX >> 16) - (spriteFlags >> 1),
                (spriteY >> 16) + (spriteFlags >> 1),
                (spriteX >> 16) + (spriteFlags >> 1),
                (spriteY >> 16) + (spriteFlags >> 1))) {
            return;
        }
        fallSprite(81920, 12);
    }

    // Brick that hops to the right until it lands on a breakable brick.
    private static void updateWalker() {
        // Every 2 ticks one of four steps: check, up-right, down-right, land. The two moves add 10
        // px across, one column, and cancel out vertically.
        if (--spriteTimer == 0) {
            spriteTimer = 2;
            switch (spriteDx) {
                case 0: {
                    // Grid index under the centre: column (x - 20) / 10, row (y - 30) / 10.
                    final int brick = 18 * (((spriteX >> 16) - 20) / 10) + ((spriteY >> 16) - 30) / 10;
                    final int tile;
                    // Lands on a breakable brick of kind 4 to 60: that brick takes over its place
                    // in shuffled unless it is animated already, and becomes kind 73.
                    if ((tile = tiles[brick] & 0xfff) >= 4 && tile < 61 && brickNext[tile] != -1) {
                        if (brickAnim[tile] == -1) {
                            setShuffledAt(brick, spriteSpeed);
                        }
                        removeSprite();
                        refreshArea(brick, tile);
                        setTile(brick, 73);
                        return;
                    }
                    spriteFrame = 205;
                    spriteDx = 1;
                    break;
                }
                case 1:
                    spriteX += 327680;
                    spriteY -= 196608;
                    spriteDx = 2;
                    break;
                case 2:
                    spriteX += 327680;
                    spriteY += 196608;
                    spriteDx = 3;
                    break;
                case 3:
                    spriteFrame = 206;
                    spriteDx = 0;
                    break;
                default:
                    break;
            }

            // Past 230 px it has left the playfield.
            if (spriteX > 15073280) {
                removeSprite();
            }
        }
    }

    /**
     * A caught item scores 30 for frames 105 to 107, gives a life for 108 and scores 50 otherwise,
     * before addScore() scales the points.
     */
    private static void updateCoin() {
        if (!canCatch()) {
            fallSprite(131072, 6);
            return;
        }
        switch (spriteFrame) {
            case 105:
            case 106:
            case 107:
                addScore(30);
                break;
            case 108:
                addLife();
                break;
            default:
                addScore(50);
                break;
        }
        removeSprite();
    }

    /**
     * Moves down by dy and removes the sprite once its top, y minus half its width, passes 256 px.
     * Every rate ticks the frame advances and after speed frames returns to the first: four frames
     * from 175 show 176, 177, 178, then 175.
     */
    private static void fallSprite(int dy, int rate) {
        if ((spriteY += dy) - (spriteFlags << 15) > 16777216) {
            removeSprite();
            return;
        }
        // Next frame in animation.
        if (--spriteTimer == 0) {
            spriteTimer = rate;
            if (--spriteDx == 0) {
                spriteDx = spriteSpeed;
                spriteFrame -= spriteSpeed - 1;
                return;
            }
            ++spriteFrame;
        }
    }

    /**
     * /bl holds three 135-byte tables back to back: points, next kind after a hit, next animation
     * kind.
     */
    private static void loadBrickData() {
        brickPoints = new byte[135];
        brickNext = new byte[135];
        brickAnim = new byte[135];

        InputStream in = getResourceStream("/bl");
        byte[] src = null;
        try {
            src = readStream(in, -1);
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        System.arraycopy(src, 0, brickPoints, 0, 135);
        System.arraycopy(src, 135, brickNext, 0, 135);
        System.arraycopy(src, 270, brickAnim, 0, 135);
    }

    /**
     * Reads one grid of 396 bytes and widens each unsigned byte to a kind 0 to 255.
     */
    private static void readShorts(InputStream in, short[] arr) throws IOException {
        byte[] data = readStream(in, 396);
        for (int i = 0; i < 396; ++i) {
            arr[i] = (short) (0xff & data[i]);
        }
    }

    // Collects animated tiles in random order and counts the bricks.
    private static void buildShuffle() {
        bricksLeft = 0;
        int elems = 0;
        for (int i = 0, n = tiles.length; i < n; ++i) {
            if (brickAnim[tiles[i]] != -1) {
                ++elems;
            }
            // Parts are kinds 1 to 3, so counting kinds of 4 and up counts each brick once.
            if (tiles[i] >= 4) {
                ++bricksLeft;
            }
        }

        // At least 12 entries, one per start offset of animateTiles(); unused ones hold -1.
        if (elems < 12) {
            elems = 12;
        }
        shuffled = new short[elems];
        for (int i = 0, n = tiles.length; i < n; ++i) {
            if (brickAnim[tiles[i]] != -1) {
                shuffled[--elems] = (short) i;
            }
        }

        // Fill the remaining elements.
        while (elems > 0) {
            shuffled[--elems] = -1;
        }

        // Swaps each entry with a randomly chosen earlier one.
        for (int i = shuffled.length - 1; i > 0; --i) {
            final short tempItem = shuffled[i];
            final int randI = Math.abs(random.nextInt()) % i;
            shuffled[i] = shuffled[randI];
            shuffled[randI] = tempItem;
        }

        scanPos = 0;
    }

    /**
     * Loads level number level from /lvl, where each level takes 792 bytes: 396 brick bytes, then
     * 396 overlay bytes. New dirty lists are made too. On a read failure both grids become null
     * and false is returned.
     */
    private static boolean loadLevel(int level) {
        tiles = new short[396];
        overlay = new short[396];
        dirtyTiles = new short[396];
        dirtyOverlay = new short[396];
        dirtyCount = 0;
        dirtyOverlayCount = 0;

        InputStream stream = getResourceStream("/lvl");
        try {
            stream.skip(level * 792);
            readShorts(stream, tiles);
            // buildShuffle() needs the bricks before the overlay is read.
            buildShuffle();
            readShorts(stream, overlay);

            for (int i = 0, n = tiles.length; i < n; ++i) {
                int tile;
                // Cracked kinds 78 to 89 in rows 16 and 17 break at once; the others only when the
                // cells below them are empty.
                if ((tile = tiles[i] & 0xfff) > 77 && tile < 90) {
                    crackBrick(i, i % 18 >= 16);
                }
            }
            return true;
        } catch (Exception ex) {
            tiles = null;
            overlay = null;
            return false;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    // Returns the index of the tile (its top-left part) at pixel x, y, or -1.
    private static int tileIndexAt(short[] map, int x, int y) {
        y -= 20;
        final int fy;
        // Pixels map to row (y - 20) / 10 and column (x - 10) / 10, the grid's place on screen.
        if ((fy = y / 10) >= 0 && fy < 18) {
            x -= 10;
            final int fx;
            if ((fx = x / 10) >= 0 && fx < 22) {
                int index = fx * 18 + fy;
                final int v;
                // A right part (1) or lower-right part (3) steps one column left, then a lower
                // part (2) steps one row up; from a 3 this lands on the lower-left part, a 2, and
                // then on the owner.
                if ((v = map[index] & 0xfff) == 1 || v == 3) {
                    index -= 18;
                }
                if ((map[index] & 0xfff) == 2) {
                    index--;
                }
                return index;
            }
        }
        return -1;
    }

    // Sets a tile and marks it and its parts dirty.
    private static void setTile(int index, int t) {
        int old;
        // A flagged cell is queued already; otherwise it is queued now. old keeps the previous
        // kind, which decides which part cells are affected.
        if (((old = tiles[index]) & 0xf000) != 0) {
            old &= 0xfff;
        } else {
            dirtyTiles[dirtyCount++] = (short) index;
        }
        tiles[index] = (short) (t | 0xf000);

        short v;
        if ((v = overlay[index]) != 0 && (v & 0xf000) == 0) {
            dirtyOverlay[dirtyOverlayCount++] = (short) index;
            overlay[index] = (short) (v | 0xf000);
        }

        // Bricks below 90 are two tiles high.
        if (old < 90) {
            if ((tiles[index + 1] & 0xf000) == 0) {
                // As shorts, -4094 and -4093 are 0xF002 and 0xF003, parts 2 and 3 with the dirty
                // flag; -4096 below is an empty flagged cell.
                tiles[index + 1] = -4094;
                dirtyTiles[dirtyCount++] = (short) (index + 1);
            }
            if ((tiles[index + 18 + 1] & 0xf000) == 0) {
                tiles[index + 18 + 1] = -4093;
                dirtyTiles[dirtyCount++] = (short) (index + 18 + 1);
            }
            if (t == 0) {
                tiles[index + 1] = -4096;
                tiles[index + 18 + 1] = -4096;
            }
            if ((v = overlay[index + 1]) != 0 && (v & 0xf000) == 0) {
                dirtyOverlay[dirtyOverlayCount++] = (short) (index + 1);
                overlay[index + 1] = (short) (v | 0xf000);
            }
            if ((v = overlay[index + 18 + 1]) != 0 && (v & 0xf000) == 0) {
                dirtyOverlay[dirtyOverlayCount++] = (short) (index + 18 + 1);
                overlay[index + 18 + 1] = (short) (v | 0xf000);
            }
        }

        // Bricks below 123 are two tiles wide.
        if (old < 123) {
            if ((tiles[index + 18] & 0xf000) == 0) {
                // -4095 is 0xF001, part 1 with the dirty flag.
                tiles[index + 18] = -4095;
                dirtyTiles[dirtyCount++] = (short) (index + 18);
            }
            if (t == 0) {
                tiles[index + 18] = -4096;
            }
            if ((v = overlay[index + 18]) != 0 && (v & 0xf000) == 0) {
                dirtyOverlay[dirtyOverlayCount++] = (short) (index + 18);
                overlay[index + 18] = (short) (v | 0xf000);
            }
        }
        // Each clearing call counts one brick off.
        if (t == 0) {
            bricksLeft--;
        }
    }

    // Ball hits a brick.
    private static void hitBrick(int index) {
        // A ball hit moves the brick one step along brickNext, or three steps for a mega ball,
        // frame 168 and up.
        final int tile = tiles[index] & 0xfff;
        byte t = brickNext[tile];

        if (spriteFrame >= 168) {
            t = brickNext[brickNext[t]];
        }

        if (t != tile) {
            setTile(index, t);
        }

        // Each hit speeds the ball up.
        spriteSpeed += 16384;
        // Capped at 4 px plus 0.4 px per difficulty: at difficulty 3, 262144 + 78642 = 340786,
        // about 5.2 px.
        if (spriteSpeed > 262144 + baseDifficulty * 26214) {
            spriteSpeed = 262144 + baseDifficulty * 26214;
        }

        // A break scores and restarts the hit counter; a hit that only damages adds one to it.
        if (t == 0) {
            addScore(brickPoints[tile]);
            spriteFlags &= ~0xfffff;
            spawnBrickEffect(index, tile);
            return;
        }
        ++spriteFlags;
    }

    /**
     * Hit by an explosion: one step along brickNext, except kinds 57 to 60, which break at once;
     * -1 kinds are immune.
     */
    private static void touchBrick(int index, int tile) {
        byte t = brickNext[tile];
        if (tile > 56 && tile < 61) {
            t = 0;
        }

        if (t == -1) {
            return;
        }
        if (t != tile) {
            setTile(index, t);
        }
        if (t == 0) {
            addScore(brickPoints[tile]);
            spawnBrickEffect(index, tile);
        }
    }

    /**
     * Hit by a shot or chunk: one step along brickNext; -1 kinds are immune.
     */
    private static void revealTile(int index, int tile) {
        final byte t;
        if ((t = brickNext[tile]) == -1) {
            return;
        }

        if (t != tile) {
            setTile(index, t);
        }

        if (t == 0) {
            addScore(brickPoints[tile]);
            spawnBrickEffect(index, tile);
        }
    }

    // Hits the brick at index and its neighbours covered by a 2x2 area.
    private static void propagate(int index) {
        boolean left = true;
        boolean top = true;
        boolean right = true;
        int tile;
        // First hits whatever owns the cell; the flags then say which of the other three cells
        // (one column right, one row down, diagonal) still need a hit. A 1-cell brick leaves all
        // three, a two-column brick covers the one to its right, and a 2 by 2 brick covers all.
        switch (tile = tiles[index] & 0xfff) {
            case 0:
                break;
            case 1: {
                final int t = tiles[index - 18] & 0xfff;
                touchBrick(index - 18, t);
                // A 2 by 2 owner also covers the cell below, so that check is skipped.
                top = t >= 90;
                break;
            }
            case 2:
                touchBrick(index - 1, tiles[index - 1] & 0xfff);
                left = false;
                break;
            case 3:
                touchBrick(index - 19, tiles[index - 19] & 0xfff);
                break;
            default:
                touchBrick(index, tile);
                left = tile >= 123;
                right = top = tile >= 90;
                break;
        }
        if (left) {
            switch (tile = tiles[index + 18] & 0xfff) {
                case 0:
                case 1:
                case 3:
                    break;
                case 2:
                    touchBrick(index + 17, tiles[index + 17] & 0xfff);
                    break;
                default:
                    touchBrick(index + 18, tile);
                    right = tile >= 90;
                    break;
            }
        }
        if (top) {
            switch (tile = tiles[index + 1] & 0xfff) {
                case 0:
                case 2:
                case 3:
                    break;
                case 1:
                    touchBrick(index - 17, tiles[index - 17] & 0xfff);
                    break;
                default:
                    touchBrick(index + 1, tile);
                    right = tile >= 123;
                    break;
            }
        }
        if (right) {
            switch (tile = tiles[index + 19] & 0xfff) {
                case 0:
                case 1:
                case 2:
                case 3:
                    return;
                default:
                    touchBrick(index + 19, tile);
                    break;
            }
        }
    }

    /**
     * By kind: 61 to 63 start a shower of 15 chunks, 64 to 67 a bomb explosion, 68 and 69 drop a
     * pickup, other 2 by 2 kinds a plain explosion; two-column and single bricks get a smaller one
     * at their centre. Then overlay over the brick is cleared and cracked bricks above may fall.
     */
    private static void spawnBrickEffect(int index, int tile) {
        final int x = 10 + index / 18 * 10 << 16;
        final int y = 20 + index % 18 * 10 << 16;

        if (tile < 90) {
            if (tile > 60 && tile < 70) {
                switch (tile - 61) {
                    case 0:
                    case 1:
                    case 2:
                        // Roughly even odds between the two chunk kinds.
                        if (random.nextInt() > 0) {
                            dropKind = 198;
                        } else {
                            dropKind = 200;
                        }
                        dropsLeft = 15;
                        dropTimer = 24;
                        addExplosion(14, x + 655360, y + 655360);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        addExplosion(19, x + 655360, y + 655360);
                        break;
                    case 7:
                    case 8: {
                        final int cx = x + 655360;
                        final int cy = y + 655360;
                        addDropSprite(cx, cy);
                        addExplosion(14, cx, cy);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                addExplosion(9, x + 655360, y + 655360);
            }
        } else if (tile < 123) {
            addExplosion(4, x + 655360, y + 327680);
        } else {
            addExplosion(4, x + 327680, y + 327680);
        }

        refreshArea(index, tile);
        // Rows 0 and 1 have no brick two rows above to crack.
        if (index % 18 > 1) {
            crackBrick(index - 2, false);
            if (tile < 123) {
                crackBrick(index + 18 - 2, false);
            }
        }
    }

    // Breaks a cracked brick (78..89) when it is exposed or forced.
    private static void crackBrick(int index, boolean force) {
        int tile;
        switch (tile = tiles[index] & 0xfff) {
            case 0:
                return;
            case 1:
                // A right part stands for its owner one column left.
                index -= 18;
                tile = tiles[index] & 0xfff;
                break;
            case 2:
            case 3:
                return;
            default:
                break;
        }
        // Exposed means both cells two rows down, directly below the 2 by 2 brick, are empty. A
        // break drops a flake of the matching kind and checks the cracked bricks above, so a stack
        // falls in a chain.
        if (tile > 77 && tile < 90
                && (force || (tiles[index + 2] & 0xfff) == 0 && (tiles[index + 20] & 0xfff) == 0)) {
            setTile(index, 0);
            refreshArea(index, tile);
            addFlake(tile - 78, 20 + index / 18 * 10 << 16, 30 + index % 18 * 10 << 16);
            if (index % 18 > 1) {
                crackBrick(index - 2, false);
                crackBrick(index + 16, false);
            }
        }
    }

    /**
     * Clears overlay from every cell a brick of this kind covered.
     */
    private static void refreshArea(int index, int tile) {
        refreshCell(index);
        if (tile < 123) {
            refreshCell(index + 18);
        }
        if (tile < 90) {
            refreshCell(index + 1);
            refreshCell(index + 18 + 1);
        }
    }

    /**
     * Finds the overlay block that owns the cell, the same way tileIndexAt() does for bricks, and
     * clears it.
     */
    private static void refreshCell(int index) {
        switch (overlay[index] & 0xfff) {
            case 0:
                return;
            case 1:
                clearCell(index - 18);
                return;
            case 2:
                clearCell(index - 1);
                return;
            case 3:
                clearCell(index - 18 - 1);
                return;
            default:
                clearCell(index);
                return;
        }
    }

    // Removes the 2x2 overlay at index.
    private static void clearCell(int index) {
        overlay[index] = 0;
        overlay[index + 1] = 0;
        overlay[index + 18] = 0;
        overlay[index + 18 + 1] = 0;

        short v;
        // Flags the four brick cells below the block so drawDirtyTiles() repaints them without
        // overlay.
        if (((v = tiles[index]) & 0xf000) == 0) {
            tiles[index] = (short) (v | 0xf000);
            dirtyTiles[dirtyCount++] = (short) index;
        }
        if (((v = tiles[index + 1]) & 0xf000) == 0) {
            tiles[index + 1] = (short) (v | 0xf000);
            dirtyTiles[dirtyCount++] = (short) (index + 1);
        }
        if (((v = tiles[index + 18]) & 0xf000) == 0) {
            tiles[index + 18] = (short) (v | 0xf000);
            dirtyTiles[dirtyCount++] = (short) (index + 18);
        }
        if (((v = tiles[index + 18 + 1]) & 0xf000) == 0) {
            tiles[index + 18 + 1] = (short) (v | 0xf000);
            dirtyTiles[dirtyCount++] = (short) (index + 18 + 1);
        }

        // Explosion at the block's centre.
        addExplosion(14, 10 + (index / 18 + 1) * 10 << 16, 20 + (index % 18 + 1) * 10 << 16);
    }

    // Animates every 12th shuffled tile, starting at a rotating offset.
    private static void animateTiles() {
        for (int i = scanPos, n = shuffled.length; i < n; i += 12) {
            short index;
            if ((index = shuffled[i]) >= 0) {
                final int tile = tiles[index] & 0xfff;
                int anim;
                // Dormant kinds, below -2, wake about once in 48 visits by negating to a real
                // kind.
                if ((anim = brickAnim[tile]) < -2 && random.nextInt() % 48 == 0) {
                    anim = -anim;
                }

                if (anim >= 0) {
                    // Kind 77 leaves its cell as a hopping sprite while a ball is in play, and
                    // becomes kind 70 otherwise.
                    if (tile == 77) {
                        if (ballInPlay) {
                            setTile(index, 0);
                            addBrickHit(index);
                            if (index % 18 > 1) {
                                crackBrick(index - 2, false);
                                if (tile < 123) {
                                    crackBrick(index + 16, false);
                                }
                            }
                        } else {
                            setTile(index, 70);
                        }
                    } else if (anim != tile) {
                        setTile(index, anim);
                    }
                }
            }
        }

        if (++scanPos >= 12) {
            scanPos = 0;
        }
    }

    private static void setShuffledAt(int brick, int index) {
        shuffled[index] = (short) brick;
    }

    /**
     * Linear search; -1 when the brick is not listed.
     */
    private static int findShuffled(int brick) {
        for (int i = 0, n = shuffled.length; i < n; ++i) {
            if (shuffled[i] == brick) {
                return i;
            }
        }
        return -1;
    }

    // Sets the velocity from the speed and the angle index in the top 4 bits of the flags.
    private static void applyBounce() {
        // Index 0 is nearly flat (dx 0.968, dy 0.26 of speed), 4 is 45 degrees (0.71 each), 9
        // nearly vertical (0.13, 0.995); the signs of the old dx and dy are kept. At 4 px speed,
        // index 4 gives about 2.84 px each way.
        switch ((spriteFlags & 0xf0000000) >>> 28) {
            case 0:
                spriteDx = spriteSpeed * 121 / 125 * (spriteDx > 0 ? 1 : -1);
                spriteTimer = spriteSpeed * 13 / 50 * (spriteTimer > 0 ? 1 : -1);
                return;
            case 1:
                spriteDx = spriteSpeed * 116 / 125 * (spriteDx > 0 ? 1 : -1);
                spriteTimer = spriteSpeed * 48 / 125 * (spriteTimer > 0 ? 1 : -1);
                return;
            case 2:
                spriteDx = spriteSpeed * 17 / 20 * (spriteDx > 0 ? 1 : -1);
                spriteTimer = spriteSpeed * 1 / 2 * (spriteTimer > 0 ? 1 : -1);
                return;
            case 3:
                spriteDx = spriteSpeed * 99 / 125 * (spriteDx > 0 ? 1 : -1);
                spriteTimer = spriteSpeed * 3 / 5 * (spriteTimer > 0 ? 1 : -1);
                return;
            case 4:
                spriteDx = spriteSpeed * 71 / 100 * (spriteDx > 0 ? 1 : -1);
                spriteTimer = spriteSpeed * 71 / 100 * (spriteTimer > 0 ? 1 : -1);
                return;
            case 5:
                spriteDx = spriteSpeed * 3 / 5 * (spriteDx > 0 ? 1 : -1);
                spriteTimer = spriteSpeed * 99 / 125 * (spriteTimer > 0 ? 1 : -1);
                return;
            case 6:
                spriteDx = spriteSpeed * 1 / 2 * (spriteDx > 0 ? 1 : -1);
                spriteTimer = spriteSpeed * 17 / 20 * (spriteTimer > 0 ? 1 : -1);
                return;
            case 7:
                spriteDx = spriteSpeed * 48 / 125 * (spriteDx > 0 ? 1 : -1);
                spriteTimer = spriteSpeed * 116 / 125 * (spriteTimer > 0 ? 1 : -1);
                return;
            case 8:
                spriteDx = spriteSpeed * 13 / 50 * (spriteDx > 0 ? 1 : -1);
                spriteTimer = spriteSpeed * 121 / 125 * (spriteTimer > 0 ? 1 : -1);
                return;
            case 9:
                spriteDx = spriteSpeed * 13 / 100 * (spriteDx > 0 ? 1 : -1);
                spriteTimer = spriteSpeed * 199 / 200 * (spriteTimer > 0 ? 1 : -1);
                break;
            default:
                break;
        }
    }

    // Checks the ball at pixel x, y against walls, bricks and paddle; bounces it on a hit.
    private static boolean collideBall(int x, int y, int sx, int sy, int edgeX, int edgeY, int mxf, int myf) {
        // hits gathers sides as bits: 1 bottom contact (turn up), 4 top (turn down), 2 left (turn
        // right), 8 right (turn left); mxf and myf are the bits for the sides the ball is moving
        // toward.
        int xNear = -1, xFar = -1, yNear = -1, yFar = -1;
        int hits = 0;
        boolean wallHit = false;
        boolean paddleHit = false;

        // Walls are tested at exact pixels: left at x 10, right at x 219, ceiling at y 20, and the
        // barrier at y 242.
        if (sx < 0 && x == 10) {
            hits = 2;
            wallHit = true;
        } else if (sx > 0 && x == 219) {
            hits = 8;
            wallHit = true;
        }
        if (sy < 0 && y == 20) {
            hits |= 4;
            wallHit = true;
        } else if (barrierOn && sy > 0 && y == 242) {
            hits |= 1;
            wallHit = true;
            barrierOn = false;
        }
        // Bricks are only tested at 200 px and above; edgeX and edgeY are the column and row just
        // ahead of the ball, each probed at two points.
        if (y <= 200) {
            int index;
            int tile;
            if ((index = tileIndexAt(tiles, edgeX, y + 1)) != -1 && (tile = tiles[index] & 0xfff) > 0 && brickNext[tile] != -1) {
                xNear = index;
                hits |= mxf;
            }
            if ((index = tileIndexAt(tiles, edgeX, y + 8)) != -1 && (tile = tiles[index] & 0xfff) > 0 && brickNext[tile] != -1) {
                xFar = index;
                hits |= mxf;
            }
            if ((index = tileIndexAt(tiles, x + 1, edgeY)) != -1 && (tile = tiles[index] & 0xfff) > 0 && brickNext[tile] != -1) {
                yNear = index;
                hits |= myf;
            }
            if ((index = tileIndexAt(tiles, x + 8, edgeY)) != -1 && (tile = tiles[index] & 0xfff) > 0 && brickNext[tile] != -1) {
                yFar = index;
                hits |= myf;
            }
        } else if (y + 10 >= 15859712 + paddleDip >> 16 && y < 246 && x + 9 > paddleX >> 16
                && x + 2 < (paddleX >> 16) + 27 + 28 + paddleSize * 10 && sy > 0) {
            // Paddle contact: the ball's lower edge at or below the paddle top (242 px plus dip)
            // but above 246 px, overlapping the paddle's 55 + 10 * size px, and moving down.
            hits |= 1;
            paddleHit = true;
        }

        if (hits != 0) {
            // Each distinct brick found is hit once, even when several probes found it.
            if (xNear != -1) {
                hitBrick(xNear);
            }
            if (xFar != -1 && xFar != xNear) {
                hitBrick(xFar);
            }
            if (yNear != -1 && yNear != xFar && yNear != xNear) {
                hitBrick(yNear);
            }
            if (yFar != -1 && yFar != yNear && yFar != xFar && yFar != xNear) {
                hitBrick(yFar);
            }

            // Walls slow the ball down to the base speed.
            if (wallHit) {
                spriteSpeed -= 16384;
                if (spriteSpeed < 262144 + baseDifficulty * 26214) {
                    spriteSpeed = 262144 + baseDifficulty * 26214;
                }
            }

            if (paddleHit) {
                paddleDip = 196608;
                // The angle depends on where the paddle was hit.
                int hitOffset = spriteX + 294912 - paddleX;
                int halfWidth = 55 + 10 * paddleSize << 15;
                int zone;
                if (hitOffset < halfWidth) {
                    zone = 10 * hitOffset / halfWidth;
                    spriteDx = -1;
                } else {
                    zone = 10 * ((halfWidth << 1) - hitOffset) / halfWidth;
                    spriteDx = 1;
                }

                if (zone > 9) {
                    zone = 9;
                }
                if (zone < 0) {
                    zone = 0;
                }

                spriteFlags = spriteFlags & 0xfffffff | zone << 28;
                // A moving paddle adds a quarter pixel of speed, up to the cap.
                if (paddleDir != 0) {
                    spriteSpeed += 16384;
                    if (spriteSpeed > 262144 + baseDifficulty * 26214) {
                        spriteSpeed = 262144 + baseDifficulty * 26214;
                    }
                }
                spriteFlags &= ~0xfffff;
            }

            // The ball is snapped to the contact pixel.
            spriteX = x << 16;
            spriteY = y << 16;

            final int by = hits & 5;
            final int bx = hits & 0xa;
            // Contacts on opposite sides, 5 or 10, cancel and leave that direction as it was.
            if (by == 4) {
                spriteTimer = 1;
            } else if (by == 1) {
                spriteTimer = -1;
            }
            if (bx == 2) {
                spriteDx = 1;
            } else if (bx == 8) {
                spriteDx = -1;
            }

            applyBounce();

            // The blurred frame is one above the plain one and is only entered when not blurred
            // already.
            if ((spriteFlags & 0xff00000) >>> 20 == 0) {
                ++spriteFrame;
            }
            // Motion blur for 12 frames.
            spriteFlags = spriteFlags & 0xf00fffff | 0xc00000;
            return true;
        }
        return false;
    }

    // Walks the ball's path pixel by pixel (Bresenham) and checks collisions.
    private static void stepBall(int factor) {
        // The same scaled velocity updateBall() added, so the path runs from last frame's pixel to
        // this frame's.
        final int dx = spriteDx + factor * spriteDx / 236;
        final int dy = spriteTimer + factor * spriteTimer / 236;

        int x = spriteX - dx >> 16;
        int y = spriteY - dy >> 16;
        final int tx = spriteX >> 16;
        final int ty = spriteY >> 16;
        int cdx = tx - x;
        int cdy = ty - y;

        int xs;
        if (cdx < 0) {
            cdx = -cdx;
            xs = -1;
        } else {
            xs = 1;
        }
        int ys;
        if (cdy < 0) {
            cdy = -cdy;
            ys = -1;
        } else {
            ys = 1;
        }
        final int xl = cdx << 1;
        final int yl = cdy << 1;
        // Probe edges x + 10 or x - 1 and y + 10 or y - 1 lie just outside the ball on the sides
        // it moves toward.
        final int mxf = xs > 0 ? 8 : 2;
        int x1 = xs > 0 ? x + 10 : x - 1;
        final int myf = ys > 0 ? 1 : 4;
        int y1 = ys > 0 ? y + 10 : y - 1;

        // The start pixel is tested first, so a ball already touching something bounces at once.
        if (collideBall(x, y, xs, ys, x1, y1, mxf, myf)) {
            return;
        }

        // Steps along the longer axis one pixel at a time, moving the other axis when the error
        // term c is not negative; the first collision ends the walk.
        if (xl > yl) {
            int c = yl - (xl >> 1);
            while (x != tx) {
                if (c >= 0) {
                    y += ys;
                    y1 += ys;
                    c -= xl;
                }
                x += xs;
                x1 += xs;
                c += yl;
                if (collideBall(x, y, xs, ys, x1, y1, mxf, myf)) {
                    break;
                }
            }
            return;
        }
        int c = xl - (yl >> 1);
        while (y != ty) {
            if (c >= 0) {
                x += xs;
                x1 += xs;
                c -= yl;
            }
            y += ys;
            y1 += ys;
            c += xl;
            if (collideBall(x, y, xs, ys, x1, y1, mxf, myf)) {
                break;
            }
        }
    }

    /**
     * Clears any overlay block under the ball's inner points 2 and 8 px from its top-left corner.
     */
    private static void clearOverlayNear() {
        int tile;
        final int cx = spriteX >> 16;
        final int cy = spriteY >> 16;

        if ((tile = tileIndexAt(overlay, cx + 2, cy + 2)) != -1 && (overlay[tile] & 0xfff) != 0) {
            clearCell(tile);
        }
        if ((tile = tileIndexAt(overlay, cx + 2, cy + 8)) != -1 && (overlay[tile] & 0xfff) != 0) {
            clearCell(tile);
        }
        if ((tile = tileIndexAt(overlay, cx + 8, cy + 2)) != -1 && (overlay[tile] & 0xfff) != 0) {
            clearCell(tile);
        }
        if ((tile = tileIndexAt(overlay, cx + 8, cy + 8)) != -1 && (overlay[tile] & 0xfff) != 0) {
            clearCell(tile);
        }
    }

    // Whether the current falling sprite touches the paddle.
    private static boolean canCatch() {
        // r is half the item width in 16.16; the item is caught when its lower edge passes the
        // paddle top at 242 px and it overlaps the paddle horizontally, while a ball is in play.
        final int r = spriteFlags << 15;
        if (ballInPlay && spriteY + r > 15859712 && spriteX + r > paddleX
                && spriteX - r < paddleX + (55 + paddleSize * 10 << 16)) {
            return true;
        }
        return false;
    }

    /**
     * Tests the start, end and middle of a span against bricks and overlay; each distinct brick is
     * hit once and overlay there is cleared either way. Only a brick hit returns true and turns
     * the current sprite into an explosion.
     */
    private static boolean hitArea(int x1, int y1, int x2, int y2) {
        final int tileStart = tileIndexAt(tiles, x1, y1);
        final int tileEnd = tileIndexAt(tiles, x2, y2);
        final int tileMid = tileIndexAt(tiles, (x1 + x2) / 2, y1);
        final int overlayStart = tileIndexAt(overlay, x1, y1);
        final int overlayEnd = tileIndexAt(overlay, x2, y2);
        final int overlayMid = tileIndexAt(overlay, (x1 + x2) / 2, y1);

        boolean startHit = false;
        boolean otherHit = false;

        int tile;
        if (tileStart != -1 && (tile = tiles[tileStart] & 0xfff) > 0 && brickNext[tile] != -1) {
            revealTile(tileStart, tile);
            startHit = true;
        }
        if (tileEnd != tileStart && tileEnd != -1 && (tile = tiles[tileEnd] & 0xfff) > 0 && brickNext[tile] != -1) {
            revealTile(tileEnd, tile);
            otherHit = true;
        }
        if (tileMid != tileEnd && tileMid != tileStart && tileMid != -1 && (tile = tiles[tileMid] & 0xfff) > 0 && brickNext[tile] != -1) {
            revealTile(tileMid, tile);
            otherHit = true;
        }

        if (overlayStart != -1 && (overlay[overlayStart] & 0xfff) != 0) {
            clearCell(overlayStart);
        }
        if (overlayEnd != overlayStart && overlayEnd != -1 && (overlay[overlayEnd] & 0xfff) != 0) {
            clearCell(overlayEnd);
        }
        if (overlayMid != overlayEnd && overlayMid != overlayStart && overlayMid != -1 && (overlay[overlayMid] & 0xfff) != 0) {
            clearCell(overlayMid);
        }

        if (!startHit && !otherHit) {
            return false;
        }
        explodeSprite(14);
        return true;
    }

    /**
     * Called by the platform after repaint(); run() waits for it through serviceRepaints(), so it
     * draws state the thread is not changing.
     */
    public final void paint(Graphics g) {
        switch (screen) {
            case SCREEN_LOADING:
                drawIntro(g);
                return;
            case SCREEN_MENU_LOAD:
                drawLoading(g);
                return;
            case SCREEN_MENU:
                drawMenu(g);
                return;
            case SCREEN_PAGE:
                controls.paint(g);
                return;
            case SCREEN_GAME_LOAD:
                drawLoading(g);
                return;
            case SCREEN_GAME:
                drawLevel(g);
                return;
            case SCREEN_PAUSE:
                drawPause(g);
                break;
            default:
                break;
        }
    }

    private static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Uses the constructor's images: 1 at the top left over white, 0 centred.
     */
    private static void drawIntro(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        drawImage(g, images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        drawImage(g, images[0], SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Bar width is 145 * progress / progressMax: 112 of 224 steps gives 72 px.
     */
    private static void drawLoading(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        font.drawString(g, strings[STR_LOADING], SCREEN_WIDTH / 2,
                SCREEN_HEIGHT / 2 - 1,
                Graphics.HCENTER | Graphics.BOTTOM);

        g.setColor(8453888);
        g.drawRoundRect(46, 161, 148, 13, 2, 2);
        g.fillRect(48, 163, 145 * progress / progressMax, 10);
    }

    private static void drawMenu(Graphics g) {
        drawImage(g, images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        if (menuPhase <= PHASE_HIDE) {
            drawMenuItems(g);
            return;
        }
        drawSlide(g);
    }

    /**
     * The strip centres the current entry at 120 px and places the others every 64 px, wrapping
     * between firstMenuEntry and M_EXIT. During SCROLL the logo stays put; during SHOW and HIDE
     * everything shifts with menuOffset.
     */
    private static void drawMenuItems(Graphics g) {
        final int ydiff = menuPhase == PHASE_SCROLL ? 0 : menuOffset;

        drawImage(g, images[4], 149 - ydiff, 209 - ydiff,
                Graphics.HCENTER | Graphics.VCENTER);
        drawImage(g, images[5], 120 + logoDx - ydiff, 160 + logoDy - ydiff,
                Graphics.HCENTER | Graphics.VCENTER);

        // Only an idle strip shows the focused look and the label: PHASE_IDLE falls through with
        // focus set.
        boolean focus = false;
        switch (menuPhase) {
            case PHASE_IDLE:
                focus = true;
            case PHASE_SCROLL:
            case PHASE_SHOW:
            case PHASE_HIDE: {
                final int ypos = 288 - font.lineHeight;
                drawMenuEntry(g, menuIndex, 120 + menuOffset, ypos, focus);

                int k = menuIndex;
                // Entries to the right every 64 px until off-screen at 304.
                for (int i = 120 + menuOffset + 64; i < 304; i += 64) {
                    if (++k > M_EXIT) {
                        k = firstMenuEntry;
                    }
                    drawMenuEntry(g, k, i, ypos, false);
                }

                k = menuIndex;
                // Entries to the left down to an off-screen limit that moves with menuOffset while
                // the strip slides.
                final int dim = (menuPhase <= PHASE_SCROLL ? 0 : menuOffset) - 64;
                for (int i = 120 + menuOffset - 64; i > dim; i -= 64) {
                    --k;
                    if (k < firstMenuEntry) {
                        k = M_EXIT;
                    }
                    drawMenuEntry(g, k, i, ypos, false);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the panel with its top at 80 px plus menuOffset: background clipped to the panel, top
     * frame above it, side frames tiled down both sides, the contents, then the logo images parked
     * near the lower-right corner and pushed further out with menuOffset, 50 px at 240.
     */
    private static void drawSlide(Graphics g) {
        final int top = 80 + menuOffset;

        // Background
        g.setClip(40, top, 160, SCREEN_HEIGHT - top);
        // Always drawn at 80 px; the clip reveals it as the panel rises, so it never moves with
        // the frame.
        drawImage(g, images[1], 40, 80, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // Frame
        final Image frameTop = images[3];
        drawImage(g, frameTop, 40, top, Graphics.LEFT | Graphics.BOTTOM);
        final Image frameSide = images[2];
        final int sideHeight = frameSide.getHeight();
        for (int t = top - frameTop.getHeight(); t < SCREEN_HEIGHT; t += sideHeight) {
            drawImage(g, frameSide, 40, t, Graphics.RIGHT | Graphics.TOP);
            drawImage(g, frameSide, 200, t, Graphics.LEFT | Graphics.TOP);
        }

        drawPanelFor(g, top);

        final int moff = menuPhase == PHASE_PANEL ? 0 : menuOffset * 50 / 240;
        drawImage(g, images[4], 240 + moff, 320 + moff,
                Graphics.HCENTER | Graphics.VCENTER);
        drawImage(g, images[5], 211 + logoDx + moff, 271 + logoDy + moff,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * HUD parts, borders and footer are drawn only when flagged; the playfield is drawn every
     * frame from the backdrop with barrier, paddle and sprites, clipped to 10 to 230 by 20 to 256
     * px.
     */
    private static void drawLevel(Graphics g) {
        if (!hudDrawn) {
            drawImage(g, images[3], 10, 0, Graphics.TOP | Graphics.LEFT);
            scoreDirty = false;
            livesDirty = false;
        }

        // Score
        if (!scoreDirty) {
            final String str = Integer.toString(score);
            if (hudDrawn) {
                // The score is right-aligned, so the HUD background is restored under just its
                // width: a 20 px icon plus one widest glyph per digit.
                final int requiredSpace = 20 + hudFont.maxGlyphWidth * str.length();
                g.setClip(230 - requiredSpace - 1, 0, requiredSpace + 1, 20);
                drawImage(g, images[3], 10, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            }
            drawImage(g, images[107], 230, 10, Graphics.RIGHT | Graphics.VCENTER);
            hudFont.drawString(g, str, 210, 10, Graphics.RIGHT | Graphics.VCENTER);
        }

        // Lives
        if (!livesDirty) {
            final String str = Integer.toString(lifeCounter);
            final int requiredSpace = 20 + hudFont.maxGlyphWidth * str.length();
            if (hudDrawn) {
                g.setClip(9, 0, requiredSpace + 1, 20);
                drawImage(g, images[3], 10, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            }
            drawImage(g, images[108], 10, 10, Graphics.LEFT | Graphics.VCENTER);
            hudFont.drawString(g, str, 30, 10, Graphics.LEFT | Graphics.VCENTER);
        }
        hudDrawn = true;

        if (!borderDrawn) {
            final Image side = images[2];
            final int hi = side.getHeight();
            for (int i = 0; i < SCREEN_HEIGHT; i += hi) {
                drawImage(g, side, 0, i, Graphics.TOP | Graphics.LEFT);
                drawImage(g, side, 230, i, Graphics.TOP | Graphics.LEFT);
            }
            borderDrawn = true;
        }

        if (!footerDrawn) {
            drawImage(g, images[1], 10, SCREEN_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
            footerDrawn = true;
        }

        // Playfield: always drawn.
        g.setClip(10, 20, 220, 236);
        g.drawImage(backdrop, 10, 20, Graphics.TOP | Graphics.LEFT);

        if (barrierOn) {
            drawBarrier(g);
        }
        drawPaddle(g);
        drawSprites(g);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Draws once on entry: a full level redraw, darkened by black lines every 4 px, with the pause
     * bar below. Clearing the flags afterwards stops redraws on later frames, so the image stays,
     * and makes the next game frame redraw everything.
     */
    private static void drawPause(Graphics g) {
        if (hudDrawn) {
            hudDrawn = false;
            borderDrawn = false;
            footerDrawn = false;
            drawLevel(g);
            hudDrawn = false;
            borderDrawn = false;
            footerDrawn = false;

            g.setColor(0, 0, 0);
            for (int i = 0; i < SCREEN_HEIGHT; i += 4) {
                g.drawRect(-1, i, SCREEN_WIDTH + 2, 2);
            }

            final int hi = font.lineHeight * 2;
            g.fillRect(0, SCREEN_HEIGHT - hi, SCREEN_WIDTH, hi);

            font.drawString(g, strings[STR_PAUSED], SCREEN_WIDTH / 2,
                    SCREEN_HEIGHT - hi,
                    Graphics.HCENTER | Graphics.TOP);
            font.drawString(g, strings[STR_TO_GAME], 0, SCREEN_HEIGHT,
                    Graphics.LEFT | Graphics.BOTTOM);
            font.drawString(g, strings[STR_MENU], SCREEN_WIDTH, SCREEN_HEIGHT,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Draws the entry's plate and icon, each with its focused image one index higher, and the
     * label at the bottom only when focused.
     */
    private static void drawMenuEntry(Graphics g, int index, int xpos, int ypos, boolean focus) {
        final int foc = focus ? 1 : 0;
        int menuImage = 0;
        int stringIndex = 0;

        switch (index) {
            case M_CONTINUE:
                menuImage = 16;
                stringIndex = STR_CONTINUE;
                break;
            case M_NEWGAME:
                menuImage = 12;
                stringIndex = STR_NEWGAME;
                break;
            case M_OPTIONS:
                menuImage = 18;
                stringIndex = STR_OPTIONS;
                break;
            case M_HISCORES:
                menuImage = 20;
                stringIndex = STR_HISCORE;
                break;
            case M_HELP:
                menuImage = 14;
                stringIndex = STR_HELP;
                break;
            case M_SPAM:
                menuImage = 10;
                stringIndex = STR_SPAM;
                break;
            case M_EXIT:
                menuImage = 8;
                stringIndex = STR_EXIT;
                break;
            default:
                break;
        }

        drawImage(g, images[6 + foc], xpos, ypos, Graphics.HCENTER | Graphics.VCENTER);
        drawImage(g, images[menuImage + foc], xpos, ypos, Graphics.HCENTER | Graphics.VCENTER);

        if (focus) {
            font.drawString(g, strings[stringIndex], xpos, SCREEN_HEIGHT,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * A label is wrapped to 155 px; without one, the labels alone are drawn as text, or with
     * values as two columns. Text taller than 240 px minus one line scrolls, with cursor as the
     * offset clamped to the text, and gets a scrollbar; shorter text is centred. Soft key labels
     * sit at the panel bottom.
     */
    private static void drawPanel(Graphics g, int ys, String label, String leftLabel, String rightLabel) {
        String[] lines = null;
        if (label != null) {
            lines = font.wrap(label, 155);
        } else if (optionValues == null && menuIndex != M_GAMEEND) {
            lines = optionLabels;
        }

        if (lines != null) {
            final int dim = 240 - font.lineHeight;
            clipArea(g, 40, ys, 160, dim);

            // Long texts are scrollable.
            final int hi;
            if ((hi = font.measureLines(lines)) > dim) {
                if (cursor < 0) {
                    cursor = 0;
                }
                if (cursor > hi - dim) {
                    cursor = hi - dim;
                }

                g.setColor(-8323328);
                drawScrollbar(g, 195, ys, 5, dim, cursor, hi);
                font.drawLines(g, lines, 117, ys - cursor, Graphics.HCENTER | Graphics.TOP);
            } else {
                font.drawLines(g, lines, 120, ys + dim / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            setClipArea(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } else if (optionValues == null) {
            font.drawLines(g, optionLabels, 120, ys, Graphics.HCENTER | Graphics.TOP);
        } else {
            font.drawLines(g, optionLabels, 40, ys, Graphics.LEFT | Graphics.TOP);
            font.drawLines(g, optionValues, 200, ys, Graphics.RIGHT | Graphics.TOP);
        }

        if (leftLabel != null) {
            font.drawString(g, leftLabel, 40, ys + 240, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (rightLabel != null) {
            font.drawString(g, rightLabel, 200, ys + 240, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Chooses the panel text and soft key labels for menuIndex; Continue draws nothing, as it goes
     * straight to the game.
     */
    private static void drawPanelFor(Graphics g, int ys) {
        switch (menuIndex) {
            case M_CONTINUE:
                return;
            case M_NEWGAME:
                drawPanel(g, ys, strings[STR_NEW_WHILE_PAUSED],
                        strings[STR_NO], strings[STR_YES]);
                return;
            case M_OPTIONS:
                drawCursor(g, ys);
                drawPanel(g, ys, null, strings[STR_MENU], strings[STR_CHANGE]);
                return;
            case M_HISCORES:
                drawPanel(g, ys, null, strings[STR_MENU], null);
                return;
            case M_EXIT:
                drawPanel(g, ys, strings[STR_EXIT_QUESTION],
                        strings[STR_NO], strings[STR_YES]);
                return;
            case M_SOUND:
                drawPanel(g, ys, strings[STR_SOUND_QUESTION],
                        strings[STR_NO], strings[STR_YES]);
                return;
            case M_LEVELEND:
                drawPanel(g, ys, substituteVariables(strings[STR_LEVELEND]),
                        strings[STR_MENU], strings[STR_NEXT]);
                return;
            case M_GAMEEND: {
                // Name entry appears only for a score that would enter the table;
                // handleMenuInput() makes the same test with score.
                final boolean enter = lastScore > hiScores[HIGH_SCORES_COUNT - 1];
                drawPanel(g, ys, null, strings[STR_MENU], enter ? strings[STR_SAVE_HISCORE] : null);

                if (enter) {
                    // Name entry below the text.
                    final byte charWidth = font.maxGlyphWidth;
                    final int width = entryName.length() * charWidth;
                    final byte lineHeight = font.lineHeight;
                    // Characters are centred in equal cells as wide as the widest glyph; the
                    // cursor cell gets a filled box behind it.
                    int x = 120 - (width >> 1) + (charWidth >> 1);
                    final int y = ys + (font.measureLines(optionLabels) + font.lineHeight * 3 / 2);
                    for (int i = 0, n = entryName.length(); i < n; ++i) {
                        if (i == cursor) {
                            g.setColor(4229120);
                            g.fillRect(x - (charWidth >> 1), y - (lineHeight >> 1), charWidth + 1, lineHeight);
                        }
                        font.drawChar(g, entryName.charAt(i), x, y, Graphics.HCENTER | Graphics.VCENTER);
                        x += charWidth;
                    }
                    return;
                }
                break;
            }
            default:
                // Help and any other id show the about text.
                drawPanel(g, ys, strings[STR_ABOUT], strings[STR_MENU], null);
                break;
        }
    }

    /**
     * Highlights row cursor of the options list.
     */
    private static void drawCursor(Graphics g, int offsetY) {
        final byte height = font.lineHeight;
        g.setColor(4229120);
        g.fillRect(40, height * cursor + offsetY, 160, height);
    }

    /**
     * Thumb size and place are proportional: height 200, text 400 and scroll 100 give a thumb 99
     * px tall at y + 50.
     */
    private static void drawScrollbar(Graphics g, int x, int y, int width, int height, int scrollY, int total) {
        g.drawRect(x, y, width - 1, height - 1);
        fillArea(g, x, y + (height - 2) * scrollY / total + 1, width - 1, Math.max((height - 2) * height / total, 2));
    }

    /**
     * One pixel larger each way, matching the outline drawn by drawRect().
     */
    private static void fillArea(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width + 1, height + 1);
    }

    private static void setClipArea(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    private static void clipArea(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    // Balls are anchored at the top-left, other sprites at the center.
    private static void drawSprites(Graphics g) {
        for (int i = 0; i < spriteLen; i += 8) {
            // Positions are 16.16, so >> 16 gives pixels.
            drawImage(g, images[sprites[i + 3]], sprites[i + 1] >> 16, sprites[i + 2] >> 16,
                    sprites[i + 0] == TYPE_BALL ? Graphics.TOP | Graphics.LEFT : Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws the whole grid once into the backdrop, all bricks and then all overlay, so overlay
     * lands on top.
     */
    private static void renderTiles() {
        backGraphics = backdrop.getGraphics();

        for (int i = 0; i < 396; ++i) {
            renderTile(i);
        }
        for (int i = 0; i < 396; ++i) {
            renderOverlay(i);
        }
    }

    /**
     * Only owner cells, kind 4 and up, draw; their image also covers the part cells. A cell sits
     * at column * 10, row * 10 in backdrop pixels.
     */
    private static void renderTile(int index) {
        int tile;
        if ((tile = tiles[index] & 0xfff) < 4) {
            return;
        }
        final int x = index / 18 * 10;
        final int y = index % 18 * 10;
        drawImage(backGraphics, images[27 + tile], x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void renderOverlay(int index) {
        int tile;
        if ((tile = overlay[index] & 0xfff) < 4) {
            return;
        }
        final int x = index / 18 * 10;
        final int y = index % 18 * 10;
        drawImage(backGraphics, images[20 + tile], x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the paddle.
    private static void drawPaddle(Graphics g) {
        if (!ballInPlay) {
            return;
        }

        // y is 242 px plus paddleDip. The parts are the left end, a 27 px piece from x + 14,
        // paddleSize pieces of 10 px, then the right end; guns are drawn on both ends when armed.
        int x = paddleX >> 16;
        final int y = 15859712 + paddleDip >> 16;

        drawImage(g, images[171], x, y, Graphics.TOP | Graphics.LEFT);
        if (gunsOn) {
            drawImage(g, images[170], x + 7, y, Graphics.HCENTER | Graphics.BOTTOM);
        }

        x += 14;
        drawImage(g, images[172], x, y, Graphics.TOP | Graphics.LEFT);

        x += 27;
        for (int i = 0; i < paddleSize; ++i) {
            drawImage(g, images[174], x, y, Graphics.TOP | Graphics.LEFT);
            x += 10;
        }

        drawImage(g, images[173], x, y, Graphics.TOP | Graphics.LEFT);
        if (gunsOn) {
            drawImage(g, images[170], x + 7, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    // Draws the barrier at the bottom of the playfield.
    private static void drawBarrier(Graphics g) {
        g.setColor(255, 195, 0);
        g.fillRect(9, 252, 222, 4);
        g.setColor(223, 141, 0);
        g.drawRect(9, 252, 222, 4);
    }

    // Redraws the dirty tiles and overlays on the backdrop.
    private static void drawDirtyTiles() {
        for (int i = 0; i < dirtyCount; ++i) {
            short index = dirtyTiles[i];
            short value;

            // The flag is cleared before drawing, so a cell merged into an earlier area is skipped
            // when its own turn comes.
            if (((value = tiles[index]) & 0xf000) != 0) {
                int tile = value & 0xfff;
                tiles[index] = (short) tile;
                int drawTile = tile;

                int rx = index / 18 * 10;
                int ry = index % 18 * 10;
                final int x = rx;
                final int y = ry;
                int w = 10;
                int h = 10;

                switch (tile) {
                    case 0: {
                        // Try to merge neighbouring empty tiles into one area.
                        int ii = 1;
                        int jj = 1;
                        final int r = 18 - index % 18;
                        // Grows the area down over flagged empty cells (exactly 0xF000) in this
                        // column, then right while every cell of the next column across those rows
                        // is too; all of them lose their flag. Width is columns * 10 and height
                        // rows * 10.
                        for (; ii < r && tiles[index + ii] == 61440; ++ii) {
                        }

                        while (true) {
                            final int offs = jj * 18;
                            if (index + offs >= 396) {
                                break;
                            }
                            boolean full = true;
                            int col = index + offs;
                            final int end = col + ii;
                            for (; col < end; ++col) {
                                if (tiles[col] != 61440) {
                                    full = false;
                                    break;
                                }
                            }
                            if (!full) {
                                break;
                            }
                            ++jj;
                        }

                        final int mx = index + ii;
                        for (int mj = index; mj < mx; ++mj) {
                            for (int mi = 0; mi < jj; ++mi) {
                                tiles[mj + mi * 18] = 0;
                            }
                        }

                        w = jj * 10;
                        h = ii * 10;
                        drawTile = 0;
                        break;
                    }
                    // A part cell redraws its owner shifted so the clip shows the matching
                    // quarter; a flagged cell below is merged in.
                    case 1: {
                        short tb;
                        if (((tb = tiles[index + 1]) & 0xfff) == 3 && (tb & 0xf000) != 0) {
                            h += 10;
                            tiles[index + 1] = 3;
                        }
                        rx -= 10;
                        drawTile = tiles[index - 18] & 0xfff;
                        break;
                    }
                    case 2:
                        if ((tiles[index + 18] & 0xf000) != 0) {
                            w += 10;
                            tiles[index + 18] = 3;
                        }
                        ry -= 10;
                        drawTile = tiles[index - 1] & 0xfff;
                        break;
                    case 3:
                        rx -= 10;
                        ry -= 10;
                        drawTile = tiles[index - 18 - 1] & 0xfff;
                        break;
                    default:
                        // An owner with a flagged lower part grows the area over it, and with both
                        // right parts flagged to the full 2 by 2; the merged parts keep their kind
                        // without the flag.
                        if (tile < 90 && (tiles[index + 1] & 0xf000) != 0) {
                            if ((tiles[index + 18] & 0xf000) != 0 && (tiles[index + 18 + 1] & 0xf000) != 0) {
                                w += 10;
                                tiles[index + 18] = 1;
                                tiles[index + 18 + 1] = 3;
                            }
                            h += 10;
                            tiles[index + 1] = 2;
                            break;
                        }
                        if (tile < 123 && (tiles[index + 18] & 0xf000) != 0) {
                            w += 10;
                            tiles[index + 18] = 1;
                        }
                        break;
                }

                // Repaints the level background under the clip, then the brick, if any.
                backGraphics.setClip(x, y, w, h);
                drawImage(backGraphics, images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

                if (drawTile >= 4) {
                    drawImage(backGraphics, images[27 + drawTile], rx, ry, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Dirty overlays.
        for (int i = 0; i < dirtyOverlayCount; ++i) {
            // Overlays come after all bricks so they end up on top; an empty overlay cell needs
            // nothing, as the brick pass has already painted it.
            short index = dirtyOverlay[i];
            short value;

            if (((value = overlay[index]) & 0xf000) != 0) {
                int tile = value & 0xfff;
                overlay[index] = (short) tile;
                int drawTile = tile;

                int rx = index / 18 * 10;
                int ry = index % 18 * 10;
                final int x = rx;
                final int y = ry;
                int w = 10;
                int h = 10;

                switch (tile) {
                    case 0:
                        continue;
                    case 1:
                        if ((overlay[index + 1] & 0xf000) != 0) {
                            h += 10;
                            overlay[index + 1] = 3;
                        }
                        rx -= 10;
                        drawTile = overlay[index - 18] & 0xfff;
                        break;
                    case 2:
                        if ((overlay[index + 18] & 0xf000) != 0) {
                            w += 10;
                            overlay[index + 18] = 3;
                        }
                        ry -= 10;
                        drawTile = overlay[index - 1] & 0xfff;
                        break;
                    case 3:
                        rx -= 10;
                        ry -= 10;
                        drawTile = overlay[index - 18 - 1] & 0xfff;
                        break;
                    default:
                        if ((overlay[index + 1] & 0xf000) != 0) {
                            if ((overlay[index + 18] & 0xf000) != 0 && (overlay[index + 18 + 1] & 0xf000) != 0) {
                                w += 10;
                                overlay[index + 18] = 1;
                                overlay[index + 18 + 1] = 3;
                            }
                            h += 10;
                            overlay[index + 1] = 2;
                            break;
                        }
                        if ((overlay[index + 18] & 0xf000) != 0) {
                            w += 10;
                            overlay[index + 18] = 1;
                        }
                        break;
                }

                backGraphics.setClip(x, y, w, h);
                drawImage(backGraphics, images[20 + drawTile], rx, ry, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
