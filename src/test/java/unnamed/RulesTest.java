/*
 * Checks the game's rules by calling its own step methods on level 0, with nothing else moving the
 * game. The one-time setup starts the phone, answers the sound question with pause, begins a game
 * and stops the game thread. Before each test the shared static state in GameCanvas is reset, and
 * sprites, level 0 and the paddle are set up again through Phone.call, which invokes game methods
 * by name. Helpers load the cached ball fields, read tiles by column and row, count sprites by
 * type and run whole frames. Each test then calls one step and checks the tiles, sprites or
 * counters it changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the play jobs rest on, stepped by the test itself: the game thread is stopped and the
 * game's own step methods are called on level 0.
 */
public class RulesTest {
    /**
     * Sprite type codes as held in the first of each sprite's eight ints in GameCanvas.sprites;
     * count compares against them.
     */
    static final int TYPE_EXPLOSION = 2, TYPE_BONUS = 3, TYPE_SHOT = 4, TYPE_CHUNK = 5, TYPE_WALKER = 6, TYPE_FLAKE = 7;
    /**
     * Positions and speeds here are 16.16 fixed point (x << 16), so this is 4 plus 26214/65536,
     * about 4.4.
     */
    static final int BASE_SPEED = 262144 + 26214;

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.answerSound(Phone.PAUSE);
        Phone.newGame();
        // With the thread stopped the game state stays in place but frozen, so only the tests'
        // direct calls change it.
        Phone.stopThread();
    }

    @Before
    public void level0() {
        // A fixed seed makes random-driven steps repeat identically, which the exact tile values
        // asserted below depend on.
        GameCanvas.random = new Random(1);
        GameCanvas.keysDown = 0;
        GameCanvas.score = 0;
        GameCanvas.baseDifficulty = 1;
        GameCanvas.lifeCounter = 3;
        // Rebuilding sprites, level and paddle for every test keeps one test's sprites and broken
        // bricks from reaching the next.
        Phone.call("initSprites");
        Phone.call("loadLevel", 0);
        Phone.call("resetPaddle");
    }

    /**
     * Tiles are stored column by column with 18 rows each, so cell(10, 11) is 10 * 18 + 11 = 191.
     */
    static int cell(int column, int row) {
        return column * 18 + row;
    }

    static int tile(int column, int row) {
        // Only the low 12 bits are compared, so any bits set above them do not affect the brick
        // number the tests see.
        return GameCanvas.tiles[cell(column, row)] & 0xfff;
    }

    /** Loads the first ball into the cached sprite fields, as updateSprites() does. */
    static void ball(int x, int y, int dx, int dy, int speed, int angle) {
        GameCanvas.spriteCursor = GameCanvas.ballSlots[0];
        GameCanvas.spriteType = 1;
        GameCanvas.spriteX = x;
        GameCanvas.spriteY = y;
        GameCanvas.spriteFrame = 162;
        GameCanvas.spriteDx = dx;
        // For a ball the vertical velocity is held in spriteTimer, and the angle sits in the top
        // four bits of spriteFlags.
        GameCanvas.spriteTimer = dy;
        GameCanvas.spriteSpeed = speed;
        GameCanvas.spriteFlags = angle << 28;
    }

    static int count(int type) {
        int n = 0;
        // Each sprite takes eight ints with its type first, and spriteLen counts ints in use, so
        // the loop steps by 8.
        for (int i = 0; i < GameCanvas.spriteLen; i += 8) {
            if (GameCanvas.sprites[i] == type) {
                n++;
            }
        }
        return n;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Phone.call("stateGame");
        }
    }

    @Test
    public void wallsBricksAndThePaddleBounceTheBall() {
        // Left wall: x turns positive, the ball slows by one step and blurs.
        ball(12 << 16, 150 << 16, -3 << 16, -1 << 16, BASE_SPEED + 32768, 4);
        Phone.call("updateBall");
        assertEquals(10 << 16, GameCanvas.spriteX);
        assertTrue(GameCanvas.spriteDx > 0 && GameCanvas.spriteTimer < 0);
        assertEquals(BASE_SPEED + 16384, GameCanvas.spriteSpeed);
        assertEquals(163, GameCanvas.spriteFrame);
        assertEquals(12, (GameCanvas.spriteFlags >>> 20) & 0xff);

        // Brick above: y turns positive and the single brick at column 10, row 11 breaks.
        ball(112 << 16, 143 << 16, 1, -3 << 16, BASE_SPEED, 9);
        Phone.call("updateBall");
        assertTrue(GameCanvas.spriteTimer > 0);
        assertEquals(0, tile(10, 11));

        // Paddle (87.5 px wide 65): the left end sends the ball back shallow to the left, the
        // centre steep to the right.
        ball(83 << 16, 230 << 16, 1, 3 << 16, BASE_SPEED, 4);
        Phone.call("updateBall");
        assertEquals(0, GameCanvas.spriteFlags >>> 28);
        assertTrue(GameCanvas.spriteDx < 0 && GameCanvas.spriteTimer < 0);
        // Comparing magnitudes: more sideways than upward speed means a shallow return.
        assertTrue(-GameCanvas.spriteDx > -GameCanvas.spriteTimer);
        // The dip is zeroed so the second paddle bounce starts from the same paddle state as the
        // first.
        GameCanvas.paddleDip = 0;
        ball(116 << 16, 230 << 16, 1, 3 << 16, BASE_SPEED, 4);
        Phone.call("updateBall");
        assertEquals(9, GameCanvas.spriteFlags >>> 28);
        assertTrue(GameCanvas.spriteDx > 0 && GameCanvas.spriteTimer < -GameCanvas.spriteDx);
    }

    @Test
    public void hitsStepBricksAlongTheirTable() {
        // hitBrick reads the cached ball fields, including spriteFrame, which is later set to 168
        // to test the mega ball.
        ball(0, 0, 1, 1, BASE_SPEED, 4);
        int bricks = GameCanvas.bricksLeft;
        // Brick 20-something at (15, 2) first steps to 21 without points; the second hit clears
        // it, pays the points listed for step 21 and lowers bricksLeft by one.
        Phone.call("hitBrick", cell(15, 2));
        assertEquals("multi-hit step", 21, tile(15, 2));
        assertEquals(0, GameCanvas.score);
        Phone.call("hitBrick", cell(15, 2));
        assertEquals(0, tile(15, 2));
        assertEquals(GameCanvas.brickPoints[21], GameCanvas.score);
        assertEquals(bricks - 1, GameCanvas.bricksLeft);

        GameCanvas.spriteFrame = 168;
        Phone.call("hitBrick", cell(18, 2));
        assertEquals("a mega ball moves two more steps", 0, tile(18, 2));

        // revealTile moves 57 on to 58, while touchBrick with 57 clears the brick outright.
        Phone.call("revealTile", cell(5, 6), 57);
        assertEquals("a shot or chunk moves one step", 58, tile(5, 6));
        Phone.call("touchBrick", cell(9, 6), 57);
        assertEquals("a blast breaks 57..60 at once", 0, tile(9, 6));

        // Tile 134 is written directly so both touchBrick and revealTile meet it and must leave it
        // unchanged.
        GameCanvas.tiles[cell(0, 16)] = 134;
        Phone.call("touchBrick", cell(0, 16), 134);
        Phone.call("revealTile", cell(0, 16), 134);
        assertEquals("unbreakable", 134, tile(0, 16));
    }

    @Test
    public void bombsBlastTheBricksAround() {
        // Bomb 64 at (7, 6) starts one explosion; after 12 frames the bricks two columns to either
        // side are gone.
        Phone.call("touchBrick", cell(7, 6), 64);
        assertEquals(1, count(TYPE_EXPLOSION));
        frames(12);
        assertEquals(0, tile(5, 6));
        assertEquals(0, tile(9, 6));
    }

    @Test
    public void rainBricksDropFifteenChunksThatBreakBricks() {
        Phone.call("touchBrick", cell(12, 6), 61);
        // 24 * 17 = 408 chunk steps after touching rain brick 61 leave exactly 15 chunk sprites.
        for (int i = 0; i < 24 * 17; i++) {
            Phone.call("dropChunks");
        }
        assertEquals(15, count(TYPE_CHUNK));

        // The level is reloaded to drop the 15 chunks, then one chunk of image 198 at (115, 120)
        // px falls onto brick (10, 11) within 20 frames, breaks it and disappears.
        level0();
        Phone.call("addChunk", 198, 115 << 16, 120 << 16);
        frames(20);
        assertEquals(0, tile(10, 11));
        assertEquals(0, count(TYPE_CHUNK));
    }

    @Test
    public void crackedBricksFallWhenTheirSupportBreaksAndPayWhenCaught() {
        Phone.call("touchBrick", cell(4, 4), 5);
        assertEquals(0, tile(4, 2));
        assertEquals(1, count(TYPE_FLAKE));
        // The newest sprite is the last eight ints; offsets 1, 2 and 3 hold x, y and image,
        // matching spriteX, spriteY and spriteFrame.
        int flake = GameCanvas.spriteLen - 8;
        assertEquals(108, GameCanvas.sprites[flake + 3]);
        // Putting the flake 30 px right of the paddle's x at y 240 makes the very next frame catch
        // it.
        GameCanvas.sprites[flake + 1] = GameCanvas.paddleX + (30 << 16);
        GameCanvas.sprites[flake + 2] = 240 << 16;
        frames(1);
        assertEquals("a life", 4, GameCanvas.lifeCounter);

        Phone.call("touchBrick", cell(1, 4), 4);
        flake = GameCanvas.spriteLen - 8;
        assertEquals(105, GameCanvas.sprites[flake + 3]);
        GameCanvas.sprites[flake + 1] = GameCanvas.paddleX + (30 << 16);
        GameCanvas.sprites[flake + 2] = 240 << 16;
        int score = GameCanvas.score;
        frames(1);
        assertEquals(score + 30, GameCanvas.score);
    }

    @Test
    public void walkersHopRightAndLandOnABrick() {
        // Tile 77 is written at (7, 2); after 12 frames it has become a walker sprite, and 40
        // frames later it has settled two columns right as a tile from 73 to 77.
        GameCanvas.tiles[cell(7, 2)] = 77;
        int bricks = GameCanvas.bricksLeft;
        frames(12);
        assertEquals(0, tile(7, 2));
        assertEquals(1, count(TYPE_WALKER));
        frames(40);
        assertEquals(0, count(TYPE_WALKER));
        assertTrue("a walker again, from 73 on", tile(9, 2) >= 73 && tile(9, 2) <= 77);
        assertEquals(bricks - 1, GameCanvas.bricksLeft);
    }

    @Test
    public void animatedBricksChangeAndOverlaysVanishUnderTheBall() {
        // Only nextInt() is fixed at 0; the other Random methods keep the default sequence.
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        frames(12);
        assertEquals(17, tile(12, 2));
        frames(12);
        assertEquals(16, tile(12, 2));

        assertEquals(4, GameCanvas.overlay[cell(3, 0)] & 0xfff);
        // A ball at (42, 22) px clears the overlay cells (3, 0) and (4, 1) around it.
        ball(42 << 16, 22 << 16, 1, 1, BASE_SPEED, 4);
        Phone.call("clearOverlayNear");
        assertEquals(0, GameCanvas.overlay[cell(3, 0)]);
        assertEquals(0, GameCanvas.overlay[cell(4, 1)]);
    }

    /** Drops the power-up with this image onto the paddle and lets the game catch it. */
    static void catchPowerUp(int frame) {
        Phone.call("addDropSprite", GameCanvas.paddleX + (30 << 16), 240 << 16);
        // spriteLen - 5 is offset 3 of the newest sprite, its image, which picks the power-up.
        GameCanvas.sprites[GameCanvas.spriteLen - 5] = frame;
        Phone.call("updateSprites");
        // No bonus sprite left means the drop was caught.
        assertEquals(0, count(TYPE_BONUS));
    }

    @Test
    public void caughtPowerUpsTakeEffect() {
        catchPowerUp(175);
        // -1 marks an empty ball slot, so multiball has filled every slot.
        for (int slot : GameCanvas.ballSlots) {
            assertTrue("multiball", slot != -1);
        }

        level0();
        int x = GameCanvas.paddleX;
        catchPowerUp(179);
        assertEquals("shrink", 0, GameCanvas.paddleSize);
        // Shrinking to size 0 moves the paddle 5 px right, and expanding twice to size 2 leaves it
        // 5 px left of the start.
        assertEquals(x + (5 << 16), GameCanvas.paddleX);
        catchPowerUp(194);
        catchPowerUp(196);
        assertEquals("expand", 2, GameCanvas.paddleSize);
        assertEquals(x - (5 << 16), GameCanvas.paddleX);

        catchPowerUp(183);
        assertEquals("mega ball", 168, GameCanvas.sprites[GameCanvas.ballSlots[0] + 3]);

        catchPowerUp(187);
        assertTrue(GameCanvas.barrierOn);
        // A ball at y 239 moving down meets the barrier, which turns it upward and is then used
        // up.
        ball(20 << 16, 239 << 16, 1 << 16, 3 << 16, BASE_SPEED, 4);
        Phone.call("updateBall");
        assertTrue("the barrier bounces the ball", GameCanvas.spriteTimer < 0);
        assertFalse(GameCanvas.barrierOn);

        catchPowerUp(192);
        assertTrue(GameCanvas.gunsOn);
        // Key bit 0x10 with guns on fires two shots in a single movePaddle.
        GameCanvas.keysDown = 0x10;
        Phone.call("movePaddle");
        assertEquals(2, count(TYPE_SHOT));
    }

    @Test
    public void aNewHighScoreIsInsertedInOrder() {
        int[] scores = {500, 400, 300, 200, 100};
        System.arraycopy(scores, 0, GameCanvas.hiScores, 0, 5);
        for (int i = 0; i < 5; i++) {
            GameCanvas.hiScoreNames[i] = "P" + i;
        }
        // The new 300 ties the stored 300, is placed below it at index 3, and the rest shift down
        // so 100 falls off.
        GameCanvas.score = 300;
        GameCanvas.entryName = new StringBuffer("NEW");
        GameCanvas.menuIndex = Phone.M_GAMEEND;
        Phone.call("applyMenuChoice");
        assertEquals(500, GameCanvas.hiScores[0]);
        assertEquals(300, GameCanvas.hiScores[2]);
        assertEquals("an equal older score stays above", "P2", GameCanvas.hiScoreNames[2]);
        assertEquals("NEW", GameCanvas.hiScoreNames[3]);
        assertEquals(200, GameCanvas.hiScores[4]);
        assertEquals(Phone.M_HISCORES, GameCanvas.menuIndex);
    }

    @Test
    public void aShortRecordEndsLoadingWithTheRestAtDefaults() throws Exception {
        // The store is closed before deletion; MIDP refuses to delete an open record store.
        Phone.call("closeStore");
        RecordStore.deleteRecordStore("Arkanoid2nd");
        RecordStore store = RecordStore.openRecordStore("Arkanoid2nd", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The first record holds the vibration flag and difficulty, the second one name and score;
        // the records end there, so loading stops and leaves later names at "-----" and lives at
        // -1.
        out.writeBoolean(true);
        out.writeInt(4);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        bytes.reset();
        out.writeUTF("AB");
        out.writeInt(77);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        Phone.call("loadSaveData");
        assertTrue(GameCanvas.vibraOn);
        assertEquals(4, GameCanvas.difficulty);
        assertEquals("AB", GameCanvas.hiScoreNames[0]);
        assertEquals(77, GameCanvas.hiScores[0]);
        assertEquals("-----", GameCanvas.hiScoreNames[1]);
        assertEquals(-1, GameCanvas.lives);
    }
}
