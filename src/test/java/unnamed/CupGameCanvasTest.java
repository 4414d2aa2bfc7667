/*
 * Plays whole games against the running MIDlet and checks the game canvas's private fields, which
 * it reads and writes by reflection, after each key or tap. The MIDlet starts once for the class.
 * Before each test the main canvas opens a new game canvas, and after each test the display is
 * brought back to the main canvas with the static state at INIT, so every test starts from the
 * same place. Checks go through waitFor, which polls while the emulator runs the game on its own
 * threads. Cursor positions are translated to cup indices through backSlots and frontSlots, and
 * coinSlots tells which cups hide coins.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sensiblemobiles.TrickyCup.MenuCanvas;
import com.sensiblemobiles.TrickyCup.Storage;
import com.sensiblemobiles.TrickyCup.TrickyCup;

/**
 * Plays the game in MicroEmulator's Headless host on a 240x400 screen, with keys and taps sent
 * through the emulator's display as a player's would be.
 */
public class CupGameCanvasTest {

    /**
     * Values of the canvas's currentState field, which must be static because state() reads it
     * with a null target.
     */
    private static final int INIT = 0;
    private static final int PLAY = 1;
    private static final int LOSE = 2;
    private static final int LEVEL_UP = 4;
    private static final int WIN = 5;

    /**
     * The canvas under test; tests that reopen the game reassign it so that get and set reach the
     * canvas now on screen.
     */
    private CupGameCanvas game;

    @BeforeClass
    public static void startMidlet() {
        // The game starts once and is shared by every test, so each test must leave it on the main
        // canvas.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "400",
            "com.sensiblemobiles.TrickyCup.TrickyCup"});
        // Polls until startApp has shown the main canvas, since nothing may run before that.
        waitFor(() -> TrickyCup.display != null && TrickyCup.display.getCurrent() instanceof MenuCanvas);
    }

    /** Opens a new game from the main canvas, on its intro. */
    @Before
    public void openGame() {
        Object menu = TrickyCup.display.getCurrent();
        assertTrue(menu instanceof MenuCanvas);
        // MenuCanvas opens a new CupGameCanvas on any key, so which key is sent does not matter
        // here.
        key(-5);
        waitFor(() -> TrickyCup.display.getCurrent() instanceof CupGameCanvas);
        game = (CupGameCanvas) TrickyCup.display.getCurrent();
    }

    @After
    public void backToMainCanvas() {
        if (TrickyCup.display.getCurrent() instanceof MenuCanvas) {
            return;
        }
        // Leaves LEVEL_UP with the key the tests use to go on to the next level, so the following
        // key finds the game in PLAY.
        if (state() == LEVEL_UP) {
            key(-6);
            waitFor(() -> state() == PLAY);
        }
        key(-7);
        // Also waits for the static state, because the next test's openGame and its INIT checks
        // depend on it being reset.
        waitFor(() -> TrickyCup.display.getCurrent() instanceof MenuCanvas && state() == INIT);
    }

    @Test
    public void introShowsWrappedInstructionsAndBackReturnsToMainCanvas() {
        assertEquals(INIT, state());
        assertTrue(((Boolean) get("waitingForStart")).booleanValue());
        Image screen = Image.createImage(240, 400);
        game.paint(screen.getGraphics());
        // the box runs from x 4 to 234: white text stands there on several lines, and nowhere else
        int lines = 0;
        boolean lastRowHadText = false;
        int[] row = new int[240];
        for (int y = 0; y < 400; y++) {
            screen.getRGB(row, 0, 240, 0, y, 240, 1);
            boolean text = false;
            for (int x = 0; x < 240; x++) {
                // Only pure white counts as text; the alpha byte is masked off so any opacity
                // matches.
                if ((row[x] & 0xFFFFFF) == 0xFFFFFF) {
                    assertTrue("text outside the box at " + x + "," + y, x >= 4 && x < 234);
                    text = true;
                }
            }
            // Counts each run of rows that holds text as one line, so lines must be parted by at
            // least one blank row to be counted apart.
            if (text && !lastRowHadText) {
                lines++;
            }
            lastRowHadText = text;
        }
        // Requires five or more separate runs of text, so the instruction paragraph must be broken
        // over several lines inside the box.
        assertTrue("instructions and prompt on " + lines + " lines", lines >= 5);

        key(-7);
        waitFor(() -> TrickyCup.display.getCurrent() instanceof MenuCanvas);
        key(-5);
        waitFor(() -> TrickyCup.display.getCurrent() instanceof CupGameCanvas);
        // MenuCanvas builds a new CupGameCanvas on every open, so the second open must give a
        // different object.
        assertNotSame(game, TrickyCup.display.getCurrent());
        game = (CupGameCanvas) TrickyCup.display.getCurrent();
        assertEquals(INIT, state());
    }

    @Test
    public void onNokiaAsha501TheBackCommandLeavesPlay() {
        // MicroEmulator sets the platform as it starts; the canvas reads it as it is built
        String platform = System.getProperty("microedition.platform");
        // Set before the reopening key and restored in finally even if the wait fails, so later
        // tests see the emulator's own value; isNokiaAsha501 checks for the Nokia501 prefix.
        System.setProperty("microedition.platform", "Nokia501/14.0.4");
        try {
            key(-7);
            waitFor(() -> TrickyCup.display.getCurrent() instanceof MenuCanvas);
            key(-5);
            // Waits for a canvas other than the old one, since the old one is also a
            // CupGameCanvas.
            waitFor(() -> TrickyCup.display.getCurrent() != game && TrickyCup.display.getCurrent() instanceof CupGameCanvas);
        } finally {
            System.setProperty("microedition.platform", platform);
        }
        game = (CupGameCanvas) TrickyCup.display.getCurrent();
        key(-5);
        waitFor(() -> state() == PLAY);
        // Fires the canvas's backCommand through the emulator's display, as choosing that command
        // on the phone would.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) get("backCommand"), game);
        waitFor(() -> TrickyCup.display.getCurrent() instanceof MenuCanvas && state() == INIT);
    }

    @Test
    public void levelOneShowsItsCoinThenShufflesUntilPickingOpens() {
        key(-5);
        waitFor(() -> state() == PLAY);
        assertEquals(1, getInt("level"));
        assertEquals(3, getInt("cupSlotCount"));
        assertEquals(1, getInt("coinCount"));
        int coinCup = ((int[]) get("coinSlots"))[0];
        assertTrue(((Object[]) get("coinSprites"))[0] != null);
        // Cup.draw keeps a new cup lifted for its first frames, so the coin's cup is still above
        // its slot just after PLAY begins.
        assertTrue("the coin's cup is lifted", cup(coinCup).y < ((int[]) get("slotY"))[coinCup]);

        waitFor(() -> picking());
        assertEquals(1, getInt("shufflesLeft"));
        // A swapFrom of 0 or more shows that at least one swap was set up before picking opened.
        assertTrue("a swap was made", getInt("swapFrom") >= 0);
        int[] slotX = (int[]) get("slotX");
        int[] slotY = (int[]) get("slotY");
        // each cup stands about on the slot of the place it was shuffled to
        for (int position = 0; position < 3; position++) {
            Cup cup = cup(cupAt(position));
            // The 4 px tolerance allows for the integer rounding in Cup.animate's circular path.
            assertTrue(cup.x + "," + cup.y, Math.abs(cup.x - slotX[position]) <= 4 && Math.abs(cup.y - slotY[position]) <= 4);
        }
    }

    @Test
    public void keyPickOnEmptyPlaceDoesNothingAndOnCupLiftsIt() throws InterruptedException {
        key(-5);
        waitFor(() -> picking());
        // With three cups, position 3 at front left is an empty place; selecting it must neither
        // count a pick nor cost an attempt.
        moveCursorTo(3);
        key(-5);
        // There is no state change to wait for, so a fixed 300 ms gives the canvas time to react
        // before the checks.
        Thread.sleep(300);
        assertEquals(0, getInt("pickCount"));
        assertEquals(3, getInt("attempts"));
        assertTrue(picking());

        int picked = cupAt(2);
        // Decides before picking which result to wait for: a right pick ends in LEVEL_UP, a wrong
        // one drops attempts from 3 to 2.
        boolean right = picked == ((int[]) get("coinSlots"))[0];
        moveCursorTo(2);
        key(-5);
        waitFor(() -> right ? state() == LEVEL_UP : getInt("attempts") == 2);
    }

    @Test
    public void tapOnCoinCupLevelsUpAndNextPlaysLevelTwo() {
        key(-5);
        waitFor(() -> picking());
        int position = positionOf(((int[]) get("coinSlots"))[0]);
        int[] slotX = (int[]) get("slotX");
        int[] slotY = (int[]) get("slotY");
        // near the cup's foot, below the back row where the front cups stand in front of it
        tap(slotX[position] + 20, slotY[position] + 64);
        waitFor(() -> state() == LEVEL_UP);
        // One coin found on level 1 gives 500 points, and level already reads 2 while the level-up
        // screen shows.
        assertEquals(500, getInt("score"));
        assertEquals(2, getInt("level"));

        // A tap at the bottom-left corner moves on from the level-up screen, where other tests use
        // a key.
        tap(10, 390);
        waitFor(() -> state() == PLAY);
        assertEquals(2, getInt("level"));
        // Level 2 starts with five shuffles to go, and its new cups start lifted again.
        assertEquals(5, getInt("shufflesLeft"));
        assertTrue("new cups start lifted", cup(0).y < slotY[0]);
    }

    @Test
    public void wrongPicksCostAttemptAndLevelUntilGameOverAndTryAgainStoresHighScore() {
        key(-5);
        pickCoin(0);
        waitFor(() -> state() == LEVEL_UP);
        key(-6);
        waitFor(() -> state() == PLAY && getInt("level") == 2);

        pick(emptyCup());
        // Each wrong pick costs an attempt and drops the level by one, 2 to 1 here; waiting for
        // picking to close keeps the next emptyCup from reading the old round.
        waitFor(() -> getInt("attempts") == 2 && !picking());
        assertEquals(1, getInt("level"));
        pick(emptyCup());
        waitFor(() -> getInt("attempts") == 1 && !picking());
        pick(emptyCup());
        // The third wrong pick uses the last attempt and ends the game.
        waitFor(() -> state() == LOSE);

        // No high score is stored before the player tries again; the key from LOSE restarts at
        // level 1 with 3 attempts and 0 points and writes the 500 points as text.
        assertEquals("", Storage.read("highScore"));
        key(-6);
        waitFor(() -> state() == PLAY);
        assertEquals(1, getInt("level"));
        assertEquals(3, getInt("attempts"));
        assertEquals(0, getInt("score"));
        assertEquals("500", Storage.read("highScore"));
    }

    @Test
    public void pauseFreezesTheShuffleAndTheSameKeyGoesOn() throws InterruptedException {
        key(-5);
        // Pauses in the middle of the shuffle, once the count has reached 3.
        waitFor(() -> getInt("shufflesLeft") == 3);
        key(-6);
        waitFor(() -> ((Boolean) get("paused")).booleanValue());
        // Gives the pause time to take hold before sampling swapTimer, which must then stay the
        // same for half a second.
        Thread.sleep(200);
        int swapTimer = getInt("swapTimer");
        Thread.sleep(500);
        assertEquals(swapTimer, getInt("swapTimer"));
        assertEquals(3, getInt("shufflesLeft"));

        // The same key resumes, and shuffling goes on to the next count.
        key(-6);
        waitFor(() -> getInt("shufflesLeft") == 2);
    }

    @Test
    public void passingLevelTwentyShowsGameComplete() throws Exception {
        set("level", 20);
        // level was set to 20 by reflection while the intro showed, so this key starts play at
        // level 20 instead of 1.
        key(-5);
        waitFor(() -> state() == PLAY);
        assertEquals(5, getInt("cupSlotCount"));
        assertEquals(3, getInt("coinCount"));
        assertEquals(15, getInt("shufflesLeft"));
        // Each pickCoin waits for picking to be open before it picks, so the three picks follow
        // one another.
        pickCoin(0);
        pickCoin(1);
        pickCoin(2);
        waitFor(() -> state() == WIN);
    }

    @Test
    public void animateCarriesACupInSixteenStepsToWhereItsPartnerBegan() {
        // back slot 0 and front slot 3 of the 240x400 table
        Cup back = new Cup(240, 400, 55, 170);
        Cup front = new Cup(240, 400, 18, 210);
        back.frame = 12;
        front.frame = 28;
        // On 240x400 the radius is sqrt(36*36 + 40*40) / 2 = 26. The back cup at frame 12 gets
        // centre (37,188) and after 16 steps of pi/16, half a turn, ends at (19,206); the front
        // cup at frame 28 gets centre (36,192) and ends at (54,174), each within 4 px of where the
        // other began.
        for (int step = 0; step < 16; step++) {
            back.animate();
            front.animate();
        }
        assertEquals(16, back.progress);
        assertTrue(back.x + "," + back.y, Math.abs(back.x - 18) <= 4 && Math.abs(back.y - 210) <= 4);
        assertTrue(front.x + "," + front.y, Math.abs(front.x - 55) <= 4 && Math.abs(front.y - 170) <= 4);
    }

    /** Picks the cup that hides the given coin once the shuffle is over. */
    private void pickCoin(int coin) {
        waitFor(() -> picking());
        pick(((int[]) get("coinSlots"))[coin]);
    }

    private void pick(int cupIndex) {
        // Moves the cursor to the cup's drawn position and selects; it does not wait, so callers
        // wait for the result.
        moveCursorTo(positionOf(cupIndex));
        key(-5);
    }

    private void moveCursorTo(int position) {
        // Four presses of -3, the most needed from position 4, take the cursor back to position 0;
        // then -4 is pressed once per step.
        for (int i = 0; i < 4; i++) {
            key(-3);
        }
        for (int i = 0; i < position; i++) {
            key(-4);
        }
    }

    /** The drawn position of a cup: 0 and 1 at the back, 2 front middle, 3 front left, 4 front right. */
    private int positionOf(int cupIndex) {
        // Throws rather than returning -1, so a cup absent from the slot arrays fails the test
        // with its index.
        for (int position = 0; position < 5; position++) {
            if (cupAt(position) == cupIndex) {
                return position;
            }
        }
        throw new AssertionError("cup " + cupIndex + " is not on the table");
    }

    private int cupAt(int position) {
        int[] backSlots = (int[]) get("backSlots");
        int[] frontSlots = (int[]) get("frontSlots");
        // Positions 2, 3 and 4 map to frontSlots 1, 0 and 2: position 3, front left, reads
        // frontSlots[0].
        return position < 2 ? backSlots[position] : frontSlots[new int[]{1, 0, 2}[position - 2]];
    }

    private int emptyCup() {
        waitFor(() -> picking());
        int[] coinSlots = (int[]) get("coinSlots");
        // Returns the lowest cup index not listed in the first coinCount entries of coinSlots;
        // with one coin under cup 0 it returns 1.
        for (int cup = 0; cup < getInt("cupSlotCount"); cup++) {
            boolean hidesCoin = false;
            for (int c = 0; c < getInt("coinCount"); c++) {
                hidesCoin |= coinSlots[c] == cup;
            }
            if (!hidesCoin) {
                return cup;
            }
        }
        throw new AssertionError("every cup hides a coin");
    }

    private boolean picking() {
        return ((Boolean) get("pickEnabled")).booleanValue();
    }

    private Cup cup(int index) {
        return ((Cup[]) get("cups"))[index];
    }

    private static void key(int keyCode) {
        // Sent through MicroEmulator's display access, so the event reaches whichever displayable
        // is current, as a key on the phone would.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    private static void tap(int x, int y) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
    }

    private static int state() {
        return ((Integer) read(null, "currentState")).intValue();
    }

    private Object get(String name) {
        return read(game, name);
    }

    private int getInt(String name) {
        return ((Integer) get(name)).intValue();
    }

    private void set(String name, int value) throws Exception {
        Field field = CupGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(game, value);
    }

    private static Object read(Object canvas, String name) {
        try {
            Field field = CupGameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            // Reads a private field of CupGameCanvas by name; a missing or renamed field fails the
            // test as an AssertionError.
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for up to 30 seconds, because the conditions read fields that the game
        // changes on its own threads.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
