/*
 * Plays the running game with the sound off, from a new game through bricks, pickups, lost balls,
 * high scores, level ends, pausing and a won game. Each test picks up the game state the one
 * before left, so the name order matters. To place a ball, a pickup or a brick count, a test calls
 * Phone.stopThread so that no frame runs while it writes the statics, then restarts the loop with
 * GameCanvas.startThread. The helpers at the end write the ball's sprite fields, empty the extra
 * ball slots, or force a cleared level in the same stop, write, start pattern.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing through the running MIDlet (JOBS.md 2 answered no, 9 to 16). The thread is stopped only
 * to place a ball or a pickup, and started again with the program's own startThread().
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * This sprite type value is what RulesTest.count looks for when checking that a shot exists.
     */
    static final int TYPE_SHOT = 4;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void a_noKeepsTheGameSilent() {
        // PAUSE answers no, which keeps the volume at 0 and leaves every player unstarted.
        Phone.answerSound(Phone.PAUSE);
        assertEquals(0, GameCanvas.soundVolume);
        for (Player p : GameCanvas.players) {
            assertNotEquals(Player.STARTED, p.getState());
        }
    }

    @Test
    public void b_newGameLoadsLevel0WithTheHud() {
        // Level 0 opens with three lives, no score and 47 bricks.
        Phone.newGame();
        assertEquals(0, GameCanvas.level);
        assertEquals(3, GameCanvas.lifeCounter);
        assertEquals(0, GameCanvas.score);
        assertEquals(47, GameCanvas.bricksLeft);
        Phone.stopThread();
        Image screen = Image.createImage(240, 320);
        // The thread is stopped and hudDrawn is cleared, so this paint draws the full HUD over a
        // still frame.
        GameCanvas.hudDrawn = false;
        GameCanvas.instance.paint(screen.getGraphics());
        assertEquals("HUD top", 0x5A5A64, MenuTest.pixel(screen, 120, 10));
        assertEquals("ball held on the paddle", 0xFFFFFF, MenuTest.pixel(screen, 120, 237));
        assertEquals("paddle", 0xC8C8DC, MenuTest.pixel(screen, 90, 245));
        assertEquals("empty cell", 0x143C28, MenuTest.pixel(screen, 15, 25));
        assertNotEquals("brick", 0x143C28, MenuTest.pixel(screen, 25, 45));
        GameCanvas.startThread();
    }

    @Test
    public void c_paddleMovesBetweenTheWallsAndFireLaunchesTheBall() {
        // The key is held without being released, so the paddle keeps moving until it stops at the
        // wall, at x 165 or x 10 in 16.16.
        GameCanvas.instance.keyPressed(Phone.RIGHT);
        Phone.waitFor("the right wall", () -> GameCanvas.paddleX == 165 << 16);
        GameCanvas.instance.keyReleased(Phone.RIGHT);
        GameCanvas.instance.keyPressed(Phone.LEFT);
        Phone.waitFor("the left wall", () -> GameCanvas.paddleX == 10 << 16);
        GameCanvas.instance.keyReleased(Phone.LEFT);
        int ball = GameCanvas.ballSlots[0];
        // With the paddle at x 10, the held ball sits at x 67.
        assertEquals("the held ball keeps within the paddle", 67 << 16, GameCanvas.sprites[ball + 1]);
        Phone.press(Phone.SOFT_FIRE);
        // A negative dy means the ball is moving up, and a nonzero dx means it was launched at an
        // angle.
        Phone.waitFor("the ball going up", () -> GameCanvas.sprites[ball + 5] < 0);
        assertTrue(GameCanvas.sprites[ball + 4] != 0);
    }

    @Test
    public void d_theBallBreaksABrickForItsPoints() {
        Phone.stopThread();
        // Straight up into the single brick 124 at column 10, row 11 (y 130..139).
        int cell = 10 * 18 + 11;
        assertEquals(124, GameCanvas.tiles[cell] & 0xfff);
        int bricks = GameCanvas.bricksLeft;
        int score = GameCanvas.score;
        // The ball goes straight up from y 150, 4 px per step, into the brick at y 130..139.
        aimBall(112, 150, 1 << 12, -4 << 16);
        GameCanvas.startThread();
        Phone.waitFor("the brick to break", () -> (GameCanvas.tiles[cell] & 0xfff) == 0);
        assertEquals(bricks - 1, GameCanvas.bricksLeft);
        // A broken brick adds its brickPoints value times baseDifficulty.
        assertEquals(score + GameCanvas.brickPoints[124] * GameCanvas.baseDifficulty, GameCanvas.score);
    }

    @Test
    public void e_caughtGunsShootWithFire() {
        Phone.stopThread();
        // The ball is moved aside so that it touches neither the pickup nor the paddle.
        aimBall(20, 100, 1 << 16, -1 << 16);
        Phone.call("addDropSprite", GameCanvas.paddleX + (30 << 16), 236 << 16);
        // addDropSprite appends eight ints, so the new sprite's fields are written at offsets
        // counted back from spriteLen.
        GameCanvas.sprites[GameCanvas.spriteLen - 5] = 191;
        GameCanvas.sprites[GameCanvas.spriteLen - 4] = 3;
        GameCanvas.sprites[GameCanvas.spriteLen - 2] = 3;
        GameCanvas.startThread();
        Phone.waitFor("the guns", () -> GameCanvas.gunsOn);
        // FIRE is held until a shot sprite appears, then released.
        GameCanvas.instance.keyPressed(Phone.FIRE);
        Phone.waitFor("a shot", () -> RulesTest.count(TYPE_SHOT) > 0);
        GameCanvas.instance.keyReleased(Phone.FIRE);
    }

    @Test
    public void f_aLostBallCostsALifeAndTheLastEndsTheGame() {
        Phone.stopThread();
        int lives = GameCanvas.lifeCounter;
        GameCanvas.paddleX = 10 << 16;
        aimBall(200, 250, 1 << 12, 4 << 16);
        // Only the first ball is left, so losing it costs a life.
        dropOtherBalls();
        GameCanvas.startThread();
        Phone.waitFor("a new ball", () -> GameCanvas.lifeCounter == lives - 1 && GameCanvas.ballInPlay
                && GameCanvas.ballSlots[0] != -1 && GameCanvas.sprites[GameCanvas.ballSlots[0] + 4] == 0);
        // After a lost ball, lives follows lifeCounter, and the replacement ball waits on the
        // paddle with dx 0.
        assertEquals(GameCanvas.lifeCounter, GameCanvas.lives);

        Phone.stopThread();
        // With lifeCounter at 0, the next lost ball ends the game: lives becomes -1, sprites are
        // cleared, and the wrapped game-over text becomes the panel labels.
        GameCanvas.lifeCounter = 0;
        aimBall(200, 250, 1 << 12, 4 << 16);
        GameCanvas.startThread();
        Phone.waitFor("the game end", () -> Phone.panelOpen(Phone.M_GAMEEND));
        assertEquals(-1, GameCanvas.lives);
        assertNull(GameCanvas.sprites);
        // Level 0 is shown as level 1 in the game-over text.
        assertEquals(GameCanvas.font.wrap("Game over on level 1 with a score of " + GameCanvas.score + ".", 155).length,
                GameCanvas.optionLabels.length);
    }

    @Test
    public void g_aScoreAboveTheLowestEntersAName() {
        assertTrue(GameCanvas.score > GameCanvas.hiScores[4]);
        // These five presses enter the name "B A" and leave the cursor at 0, and FIRE then stores
        // it as the top entry.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameCanvas.cursor);
        Phone.press(Phone.FIRE);
        Phone.waitFor("high scores", () -> Phone.panelOpen(Phone.M_HISCORES));
        assertEquals("B A", GameCanvas.hiScoreNames[0]);
        assertEquals(GameCanvas.score, GameCanvas.hiScores[0]);
        assertEquals(Integer.toString(GameCanvas.score), GameCanvas.optionValues[0]);
        Phone.press(Phone.PAUSE);
        Phone.waitFor("the strip", Phone::stripIdle);
        // With no game left to resume, the strip starts again at New game.
        assertEquals(Phone.M_NEWGAME, GameCanvas.firstMenuEntry);
    }

    @Test
    public void h_aClearedLevelGoesOnWithFireOrThroughTheMenu() {
        Phone.newGame();
        // clearLevel makes the next frame see no bricks, so level is already 1 when the level-end
        // panel opens.
        clearLevel();
        Phone.waitFor("the level end", () -> Phone.panelOpen(Phone.M_LEVELEND));
        assertEquals(1, GameCanvas.level);
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 1", () -> GameCanvas.screen == Phone.GAME);
        assertEquals(1, GameCanvas.level);
        assertTrue(GameCanvas.bricksLeft > 0);

        clearLevel();
        Phone.waitFor("the level end", () -> Phone.panelOpen(Phone.M_LEVELEND));
        // PAUSE at the level end goes to the strip on Continue, and FIRE there starts the next
        // level.
        Phone.press(Phone.PAUSE);
        Phone.waitFor("the strip", Phone::stripIdle);
        assertEquals(Phone.M_CONTINUE, GameCanvas.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 2", () -> GameCanvas.screen == Phone.GAME);
        assertEquals(2, GameCanvas.level);
    }

    @Test
    public void i_pauseResumesOrGoesToTheMenuWhereContinueResumes() {
        Phone.press(Phone.PAUSE);
        Phone.waitFor("the pause screen", () -> GameCanvas.screen == Phone.PAUSED);
        Phone.press(Phone.PAUSE);
        Phone.waitFor("play", () -> GameCanvas.screen == Phone.GAME);

        // hideNotify and pauseApp both lead to the pause screen, just as PAUSE does.
        GameCanvas.instance.hideNotify();
        Phone.waitFor("the pause screen", () -> GameCanvas.screen == Phone.PAUSED);
        short[] tiles = GameCanvas.tiles;
        int[] sprites = GameCanvas.sprites.clone();
        // FIRE on the pause screen opens the strip with Continue first. Continue returns to the
        // pause screen with the same tiles array and equal sprites.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the strip", Phone::stripIdle);
        assertEquals(Phone.M_CONTINUE, GameCanvas.firstMenuEntry);
        assertEquals(Phone.M_CONTINUE, GameCanvas.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the pause screen", () -> GameCanvas.screen == Phone.PAUSED);
        assertSame(tiles, GameCanvas.tiles);
        assertArrayEquals(sprites, GameCanvas.sprites);
        Phone.press(Phone.PAUSE);
        Phone.waitFor("play", () -> GameCanvas.screen == Phone.GAME);

        GameCanvas.midlet.pauseApp();
        Phone.waitFor("the pause screen", () -> GameCanvas.screen == Phone.PAUSED);
    }

    @Test
    public void j_newGameWhilePausedAsksFirst() {
        Phone.press(Phone.FIRE);
        Phone.waitFor("the strip", Phone::stripIdle);
        Phone.choose(Phone.M_NEWGAME);
        // A game is in progress, so New game asks first, and FIRE yes resets level, score and
        // lives.
        Phone.waitFor("the question", () -> Phone.panelOpen(Phone.M_NEWGAME));
        Phone.press(Phone.FIRE);
        Phone.waitFor("a new game", () -> GameCanvas.screen == Phone.GAME);
        assertEquals(0, GameCanvas.level);
        assertEquals(0, GameCanvas.score);
        assertEquals(3, GameCanvas.lives);
    }

    @Test
    public void k_theLastLevelClearedWinsTheGame() {
        Phone.stopThread();
        // Clearing level 33 takes level to 34 and ends the game as won, with lives negative and
        // the wrapped win message as labels.
        GameCanvas.level = 33;
        GameCanvas.bricksLeft = 0;
        GameCanvas.startThread();
        Phone.waitFor("the game end", () -> Phone.panelOpen(Phone.M_GAMEEND));
        assertEquals(34, GameCanvas.level);
        assertFalse(GameCanvas.lives >= 0);
        String[] won = GameCanvas.font.wrap("You won! Your score is " + GameCanvas.score + ".", 155);
        assertArrayEquals(won, GameCanvas.optionLabels);
    }

    /** Puts the first ball at (x, y) px with the given 16.16 velocity, at base speed. */
    static void aimBall(int x, int y, int dx, int dy) {
        int ball = GameCanvas.ballSlots[0];
        // The ball's x and y are 16.16 pixel positions at sprite offsets 1 and 2, and its velocity
        // is at offsets 4 and 5.
        GameCanvas.sprites[ball + 1] = x << 16;
        GameCanvas.sprites[ball + 2] = y << 16;
        GameCanvas.sprites[ball + 4] = dx;
        GameCanvas.sprites[ball + 5] = dy;
    }

    static void dropOtherBalls() {
        // -1 marks a ball slot as empty.
        GameCanvas.ballSlots[1] = -1;
        GameCanvas.ballSlots[2] = -1;
    }

    static void clearLevel() {
        Phone.stopThread();
        // The thread is stopped around the write, so no running frame reads bricksLeft before it
        // is set to 0.
        GameCanvas.bricksLeft = 0;
        GameCanvas.startThread();
    }
}
