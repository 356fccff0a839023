/*
 * Boots the game MIDlet inside MicroEmulator's headless launcher and reads or writes the canvas's
 * private fields and methods by reflection. Some helpers drive the running device as a user would:
 * start, key, pressFire and the commands. Others freeze the game loop so a test can place pool
 * slots and step single updates deterministically: park, put and frame. The pools are parallel int
 * arrays indexed by slot (segX, segY, segVelX, segVelY, segState, hitCooldown), and tests find a
 * slot by its state value. Every test calls start, and parkLoop stops the loop afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameCore in MicroEmulator's headless device, as the emulator starts it, and drives the
 * canvas with the device's keys and commands. Rule tests park the game loop (state 0, which its
 * switch ignores) and run single frames.
 */
public class CentiPongTest {

    /**
     * Set by start and replaced on each call, so after a restart they refer to the new MIDlet and
     * canvas.
     */
    private GameCore midlet;
    private DisplayAccess display;
    private CentiPongCanvas canvas;

    private void start(String rms) throws Exception {
        // The RMS mode is passed straight through; tests use "memory", or "file" when records must
        // outlive a restart within the same JVM.
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GameCore"});
        midlet = (GameCore) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The canvas can become current after Headless.main returns, so this polls before casting.
        waitFor(() -> display.getCurrent() instanceof CentiPongCanvas);
        canvas = (CentiPongCanvas) display.getCurrent();
    }

    @After
    public void parkLoop() throws Exception {
        // Skipped when start never reached the canvas, since set would then write into a null
        // owner.
        if (canvas != null) set("state", 0);
    }

    private Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private int get(String name) throws Exception {
        // Goes through Number so any numeric field comes back as an int; a long is narrowed.
        return ((Number) get(canvas, name)).intValue();
    }

    private void set(String name, int value) throws Exception {
        Field f = CentiPongCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // setInt also widens into long, float or double fields; a field of any other type throws.
        f.setInt(canvas, value);
    }

    private int[] pool(String name) throws Exception {
        // Returns the game's own array object, so writes through it change the live pool; put and
        // marcherReachesTheBottom rely on this.
        return (int[]) get(canvas, name);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // The condition is checked before the deadline, so one that already holds returns at once.
        // Otherwise it polls every 5 ms and fails with "timed out" after 30 s.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    private void key(int action, boolean down) {
        // Maps the game action to this device's key code through the canvas, then sends it through
        // the display so the canvas's own key handlers run.
        int code = canvas.getKeyCode(action);
        if (down) display.keyPressed(code);
        else display.keyReleased(code);
    }

    private void pressFire() throws Exception {
        key(Canvas.FIRE, true);
        // Blocks until the canvas's key table shows the press, so later steps see FIRE as held.
        waitFor(() -> canvas.keys[58]);
    }

    private int count(int... states) throws Exception {
        int n = 0;
        // Repeated values in states count a matching slot more than once.
        for (int s : pool("segState")) for (int t : states) if (s == t) n++;
        return n;
    }

    private int slotOf(int... states) throws Exception {
        int[] segState = pool("segState");
        // Callers index pools with the result unchecked, so a state that is absent gives -1 and an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < segState.length; i++) for (int t : states) if (segState[i] == t) return i;
        return -1;
    }

    /**
     * The strings paint draws, and "image" plus the width of each image placed on the canvas; fails
     * on a string placed outside it.
     */
    private List<String> paint() {
        final List<String> drawn = new ArrayList<String>();
        final int w = canvas.getWidth(), h = canvas.getHeight();
        display.paint(new Graphics() {
            public void setColor(int r, int g, int b) {}
            public void fillRect(int x, int y, int width, int height) {}
            public void drawImage(Image img, int x, int y, int anchor) {
                // An image is recorded only when its anchor point lies on the canvas; text outside
                // fails the test instead.
                if (x >= 0 && x < w && y >= 0 && y < h) drawn.add("image" + img.getWidth());
            }
            public void drawString(String s, int x, int y, int anchor) {
                // x may equal the width, while y must stay below the height.
                assertTrue(s + " at " + x + "," + y + " outside " + w + "x" + h, x >= 0 && x <= w && y >= 0 && y < h);
                drawn.add(s);
            }
        });
        return drawn;
    }

    /** Starts a game from the title and waits for the round, FIRE still held. */
    private void newGame() throws Exception {
        waitFor(() -> get("state") == 1);
        // FIRE is never released here, which heldFireKeepsTheServeAndAFreshPressEndsIt relies on.
        pressFire();
        waitFor(() -> get("state") == 10);
    }

    /** Puts a marcher of the running round at y 300 and waits for the game to be lost. */
    private void marcherReachesTheBottom() throws Exception {
        final int marcher = slotOf(0, 5, 10, 15);
        // The y is rewritten on every poll because the running loop keeps moving the piece until
        // lost becomes 1.
        waitFor(() -> {
            pool("segY")[marcher] = 300;
            return get("lost") == 1;
        });
    }

    /** Parks the loop at an empty pool, waits out any frame that was running, then stops frames. */
    private void park() throws Exception {
        waitFor(() -> get("state") == 1);
        set("state", 0);
        // A first change of frameTime may come from a frame already under way when state was set.
        // Waiting for a second change ensures a whole frame ran with state 0.
        for (int i = 0; i < 2; i++) {
            final Object before = get(canvas, "frameTime");
            waitFor(() -> !get(canvas, "frameTime").equals(before));
        }
        Field next = CentiPongCanvas.class.getDeclaredField("nextFrameTime");
        next.setAccessible(true);
        // Pushes the next scheduled frame out of reach, so only frame() advances the game.
        next.setLong(canvas, Long.MAX_VALUE / 2);
        set("paddleX", 120);
    }

    private void put(int slot, int x, int y, int velX, int velY, int state) throws Exception {
        pool("segX")[slot] = x;
        pool("segY")[slot] = y;
        pool("segVelX")[slot] = velX;
        pool("segVelY")[slot] = velY;
        pool("segState")[slot] = state;
        // Clears the slot's cooldown, which hitTargetTakesFourHits also resets before each hit it
        // expects to score.
        pool("hitCooldown")[slot] = 0;
    }

    private void call(String method) throws Exception {
        Method m = CentiPongCanvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        // Exceptions thrown inside the method arrive wrapped in InvocationTargetException.
        m.invoke(canvas);
    }

    private void frame() throws Exception {
        // Runs on the test thread; with the loop parked, nothing else changes state between calls.
        call("updateGame");
    }

    private Command command(String name) throws Exception {
        return (Command) get(midlet, name);
    }

    @Test
    public void startShowsTheTitleFullScreen() throws Exception {
        start("memory");
        assertTrue(display.isFullScreenMode());
        // Full-screen height; isFullFlipsFullScreenAndTheDrawingScales expects 176 once full
        // screen is off.
        assertEquals(220, canvas.getHeight());
        waitFor(() -> get("state") == 1);
        List<String> drawn = paint();
        for (String s : new String[] {"CENTIPONG", "Jr", "Highscore", "0", "image16", "Created by Pixelwright"}) {
            assertTrue(s + " in " + drawn, drawn.contains(s));
        }
        // A pause and resume (e.g. a call) runs startApp again; the running canvas stays.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // A fixed sleep, because no event marks that startApp has finished; it gives a replacement
        // displayable time to appear.
        Thread.sleep(200);
        assertTrue(display.getCurrent() == canvas);
    }

    @Test
    public void fireStartsARound() throws Exception {
        start("memory");
        newGame();
        // Slot state 20 is the ball; it waits at y 292 during the serve.
        waitFor(() -> pool("segY")[slotOf(20)] == 292);
        assertEquals(1, count(20));
        assertEquals(5, count(30, 34, 38));
        assertEquals(10, count(0, 5, 10, 15));
        assertEquals(1, get("level"));
        assertEquals(0, get("score"));
    }

    @Test
    public void heldFireKeepsTheServeAndAFreshPressEndsIt() throws Exception {
        start("memory");
        newGame();
        final int serve = get("serveTimer");
        // The timer drops by more than 3 frames while the ball stays at 292, showing held FIRE
        // does not serve.
        waitFor(() -> get("serveTimer") < serve - 3);
        assertEquals(292, pool("segY")[slotOf(20)]);
        key(Canvas.FIRE, false);
        waitFor(() -> !canvas.keys[58]);
        pressFire();
        waitFor(() -> get("serveTimer") == 0 && pool("segY")[slotOf(20)] < 292);
    }

    @Test
    public void serveEndsAfter240Frames() throws Exception {
        start("memory");
        park();
        call("startRound");
        final int ball = slotOf(20);
        // 239 frames leave the ball at 292; the 240th moves it 8 up to 284.
        for (int i = 0; i < 239; i++) frame();
        assertEquals(292, pool("segY")[ball]);
        frame();
        assertEquals(284, pool("segY")[ball]);
    }

    @Test
    public void arrowsSteerThePaddle() throws Exception {
        start("memory");
        newGame();
        key(Canvas.RIGHT, true);
        // Holding right stops at x 232, and the paddle keeps that x after its velocity decays to
        // 0.
        waitFor(() -> get("paddleX") == 232);
        key(Canvas.RIGHT, false);
        waitFor(() -> get("paddleVel") == 0);
        assertEquals(232, get("paddleX"));
    }

    @Test
    public void paddlePushBrakeSnapCapAndClamp() throws Exception {
        start("memory");
        park();
        // A marcher in slot 0 keeps the pool from counting as cleared, which would raise the level
        // (see clearingEveryMarcherRaisesTheLevel).
        put(0, 100, 100, 2, 0, 0);
        key(Canvas.LEFT, true);
        waitFor(() -> canvas.keys[52]);
        // From x 120 the velocity grows by 2 each frame, -2, -4 … -16, then holds at -16 (32 to
        // 16). The last step, 16 - 16 = 0, is clamped to 8.
        int[] pushed = {118, 114, 108, 100, 90, 78, 64, 48, 32, 16, 8};
        for (int x : pushed) {
            frame();
            assertEquals(x, get("paddleX"));
        }
        assertEquals(-16, get("paddleVel"));
        key(Canvas.LEFT, false);
        waitFor(() -> !canvas.keys[52]);
        set("paddleX", 120);
        set("paddleVel", -14);
        // Released at -14, the velocity gains 3 per frame: -11, -8, -5. Then -5 + 3 = -2 snaps to
        // 0.
        int[] braked = {-11, -8, -5, 0};
        for (int v : braked) {
            frame();
            assertEquals(v, get("paddleVel"));
        }
    }

    @Test
    public void piecesBounceOffWallsAndTop() throws Exception {
        start("memory");
        park();
        put(0, 100, 100, 2, 0, 0);
        // Moving 6 from 230 would reach 236; the piece is held at 232 and its x velocity flips.
        put(1, 230, 100, 6, 2, 1);
        put(2, 100, 2, 2, -6, 1);
        frame();
        assertEquals(232, pool("segX")[1]);
        assertEquals(-6, pool("segVelX")[1]);
        assertEquals(0, pool("segY")[2]);
        // The piece at y 2 moving up by 6 stops at 0 and gets a downward speed between 8 and 13.
        assertTrue(pool("segVelY")[2] >= 8 && pool("segVelY")[2] <= 13);
    }

    @Test
    public void ballTurnsAMarcherIntoABouncingPiece() throws Exception {
        start("memory");
        park();
        put(0, 100, 100, 2, -2, 20);
        // The ball at (100,100) overlaps the state 10 marcher at (106,96). The hit turns the
        // marcher into state 11, reverses the ball's x velocity and scores 5.
        put(1, 106, 96, -2, 0, 10);
        frame();
        assertEquals(11, pool("segState")[1]);
        assertEquals(-2, pool("segVelX")[0]);
        assertEquals(5, get("score"));
    }

    @Test
    public void pieceSteppedFrom1To5OnThePaddleYields140() throws Exception {
        start("memory");
        park();
        put(0, 100, 100, 2, 0, 0);
        // Gains of 5, 10, 25 and 100: each catch at the paddle raises the piece's state by one,
        // and put feeds that state back in. After the fourth catch the slot is freed (-1).
        int[] scores = {5, 15, 40, 140};
        for (int s : scores) {
            // y 290 moving down by 4 reaches the paddle line, where the piece is held at 292 and
            // sent up.
            put(1, 116, 290, 0, 4, pool("segState")[1] > 0 ? pool("segState")[1] : 1);
            frame();
            assertEquals(292, pool("segY")[1]);
            assertTrue(pool("segVelY")[1] <= -8 && pool("segVelY")[1] >= -13);
            assertEquals(s, get("score"));
        }
        assertEquals(-1, pool("segState")[1]);
    }

    @Test
    public void hitTargetTakesFourHits() throws Exception {
        start("memory");
        park();
        put(0, 200, 100, 2, 0, 0);
        put(2, 100, 200, 0, 0, 34);
        // Three hits score 5 each and the fourth scores 30, after which the target slot is freed.
        // The cooldown reset lets each re-placed ball hit again.
        int[] scores = {5, 10, 15, 45};
        for (int s : scores) {
            put(1, 96, 200, 2, 2, 20);
            pool("hitCooldown")[2] = 0;
            frame();
            assertEquals(s, get("score"));
        }
        assertEquals(-1, pool("segState")[2]);
    }

    @Test
    public void targetSpawnsEvery241FramesAndMarchersStepDownAtWalls() throws Exception {
        start("memory");
        park();
        put(1, 231, 40, 2, 0, 5);
        put(2, 1, 40, -2, 0, 15);
        set("spawnTimer", 239);
        frame();
        assertEquals(0, count(30, 34, 38));
        frame();
        assertEquals(1, count(30, 34, 38));
        assertEquals(0, get("spawnTimer"));
        // Both marchers at a wall step down 8 to y 48 and reverse their x direction.
        assertEquals(48, pool("segY")[1]);
        assertEquals(-2, pool("segVelX")[1]);
        assertEquals(48, pool("segY")[2]);
        assertEquals(2, pool("segVelX")[2]);
    }

    @Test
    public void clearingEveryMarcherRaisesTheLevel() throws Exception {
        start("memory");
        park();
        put(0, 100, 100, 2, -2, 20);
        frame();
        assertEquals(2, get("level"));
        int marchers = count(0, 5, 10, 15);
        // With only the ball left, one frame moves to level 2 and refills between 4 and 11
        // marchers.
        assertTrue(marchers >= 4 && marchers <= 11);
    }

    @Test
    public void marcherAtTheBottomEndsTheGameAndTheTitleReturns() throws Exception {
        start("memory");
        newGame();
        marcherReachesTheBottom();
        assertTrue(paint().contains("GAME OVER"));
        waitFor(() -> get("state") == 1);
    }

    @Test
    public void noBallAndNoPieceAfterTheServeEndsTheGame() throws Exception {
        start("memory");
        park();
        put(0, 100, 100, 2, 0, 0);
        // A marcher with no ball or piece in play, once the serve is over, loses the game within
        // one frame.
        frame();
        assertEquals(1, get("lost"));
    }

    @Test
    public void beatenHighScoreIsStoredAndShownAtTheNextStart() throws Exception {
        start("file");
        try {
            // A missing store throws, which is ignored; the test only needs none left over.
            RecordStore.deleteRecordStore("jnkcentijr");
        } catch (RecordStoreNotFoundException e) {
        }
        newGame();
        set("score", 1234);
        set("highScore", 0);
        marcherReachesTheBottom();
        waitFor(() -> get("state") == 1);
        // The repaint that brings the title back stores the score; wait for the repaint after it.
        set("canvasWidth", -1);
        waitFor(() -> get("canvasWidth") > 0);
        RecordStore store = RecordStore.openRecordStore("jnkcentijr", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Four bytes read back with DataInputStream as one big-endian int.
        assertEquals(4, record.length);
        assertEquals(1234, new DataInputStream(new ByteArrayInputStream(record)).readInt());

        display.commandAction(command("exitCommand"), canvas);
        // The file store keeps the record, so the new start loads 1234 and the title shows it.
        start("file");
        assertEquals(1234, get("highScore"));
        assertTrue(paint().contains("1234"));

        display.commandAction(command("exitCommand"), canvas);
        RecordStore.deleteRecordStore("jnkcentijr");
        store = RecordStore.openRecordStore("jnkcentijr", true);
        // A 2-byte record is too short for an int, and the score it loads is 0.
        store.addRecord(new byte[] {0, 7}, 0, 2);
        store.closeRecordStore();
        start("file");
        assertEquals(0, get("highScore"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start("memory");
        display.commandAction(command("exitCommand"), canvas);
        // Exiting destroys the MIDlet, so the bridge no longer reports this instance.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void isFullFlipsFullScreenAndTheDrawingScales() throws Exception {
        start("memory");
        newGame();
        display.commandAction(command("fullScreenCommand"), canvas);
        assertFalse(display.isFullScreenMode());
        // Leaving full screen shrinks the canvas from 220 to 176.
        waitFor(() -> canvas.getHeight() == 176);
        List<String> drawn = paint();
        // The drawing changes with the size: a 64-wide image and the string "1" are drawn.
        assertTrue(drawn.contains("image64") && drawn.contains("1"));
        display.commandAction(command("fullScreenCommand"), canvas);
        assertTrue(display.isFullScreenMode());
    }
}
