import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title menu (screen 51): cursor by keys and touch, new game, music, help and exit. */
public class TitleMenuTest {
    private static final int BOX = 0x845C4C; // /menukuang.png, the highlight box behind the focused row

    /** One game is shared by the cases that stay on the title; new game and exit use it up. */
    private static GameDriver shared;

    private static GameDriver atTitle() throws Exception {
        if (shared == null || BattleCanvas.instance != shared.canvas || shared.canvas.screenState != 51) {
            shared = GameDriver.title();
        }
        return shared;
    }

    private static GameDriver usedUp() throws Exception {
        GameDriver game = atTitle();
        shared = null;
        return game;
    }

    /** Moves the cursor by the down key to the entry. */
    private static void select(GameDriver game, int entry) throws Exception {
        for (int i = 0; i < 5 && game.getInt("focusedIndex") != entry; i++) {
            game.key(GameDriver.DOWN);
        }
        assertEquals(entry, game.getInt("focusedIndex"));
    }

    /** The entry is focused and the highlight box has come to rest behind its row. */
    private static void assertHighlight(GameDriver game, int entry) throws Exception {
        assertEquals(entry, game.getInt("focusedIndex"));
        game.waitFor(() -> game.getInt("menuY") == 87 + entry * 30);
        game.frames(2);
        assertEquals(BOX, game.pixel(120, 88 + entry * 30));
    }

    @Test
    public void arrowKeysAndTouchMoveTheHighlightAndWrap() throws Exception {
        GameDriver game = atTitle();
        select(game, 0);
        game.key(GameDriver.UP);
        assertHighlight(game, 4);
        game.key(GameDriver.DOWN);
        assertHighlight(game, 0);
        game.keys(GameDriver.DOWN, 3);
        assertHighlight(game, 3);
        assertNotEquals(BOX, game.pixel(120, 88));

        // one touch band of 30 px a row from y 85, between x 38 and 200
        game.drag(120, 100);
        assertHighlight(game, 0);
        game.drag(120, 220);
        assertHighlight(game, 4);
        game.drag(120, 160);
        assertHighlight(game, 2);
        game.drag(20, 100); // beside the menu
        assertEquals(2, game.getInt("focusedIndex"));
    }

    @Test
    public void newGameLeavesForLoading() throws Exception {
        GameDriver game = usedUp();
        select(game, 0);
        Player titleTune = (Player) game.get("bgmPlayer");
        game.key(GameDriver.FIRE);
        assertEquals(Player.CLOSED, titleTune.getState());
        // the loading screens 52 to 58 run, then a new game (100) reaches the first stage (1600)
        game.waitFor(() -> game.canvas.screenState == 1600);
        assertEquals(0, game.getInt("damage"));
        assertEquals(300, game.getInt("state"));
    }

    @Test
    public void musicEntryStopsAndStartsTheTitleTune() throws Exception {
        GameDriver game = atTitle();
        select(game, 2);
        Player tune = (Player) game.get("bgmPlayer");
        assertPlaying(tune);

        game.key(GameDriver.FIRE);
        // musicOn picks the label's frame pair (off: frames 6 and 7)
        assertFalse((Boolean) game.get("musicOn"));
        assertEquals(Player.CLOSED, tune.getState());
        assertNull(game.get("bgmPlayer"));

        game.key(GameDriver.FIRE);
        assertTrue((Boolean) game.get("musicOn"));
        tune = (Player) game.get("bgmPlayer");
        assertPlaying(tune);
        // MicroEmulator's MIDI VolumeControl drops the level, so the level the game passes is read
        assertNotNull(game.get("volumeControl"));
        assertEquals(80, game.getInt("volume"));
    }

    /** Started, and its position moves on: the MIDI sequencer really plays on a sound line. */
    private static void assertPlaying(Player tune) throws Exception {
        assertNotNull(tune);
        assertEquals(Player.STARTED, tune.getState());
        long at = tune.getMediaTime();
        assertTrue(at >= 0);
        Thread.sleep(100);
        assertNotEquals(at, tune.getMediaTime());
    }

    @Test
    public void helpPagesWrapBothWaysAndBackReturnsToTheTitle() throws Exception {
        GameDriver game = atTitle();
        select(game, 3);
        game.key(GameDriver.FIRE);
        assertEquals(60, game.canvas.screenState);
        assertEquals(0, game.getInt("helpPage"));
        game.frames(2);
        assertEquals(0x000000, game.pixel(5, 5)); // the help page's black over the title picture

        int[] forward = {1, 2, 3, 4, 0};
        for (int page : forward) {
            game.key(GameDriver.DOWN);
            assertEquals(page, game.getInt("helpPage"));
        }
        game.key(GameDriver.UP);
        assertEquals(4, game.getInt("helpPage"));
        game.key(GameDriver.UP);
        assertEquals(3, game.getInt("helpPage"));

        game.key(GameDriver.SOFT_RIGHT);
        assertEquals(51, game.canvas.screenState);
        assertEquals(0, game.getInt("helpPage"));
        game.frames(2);
        assertEquals(0x83D35D, game.pixel(5, 5));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameDriver game = usedUp();
        Object midlet = game.get("hxdl");
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        Field loop = HXDL.class.getDeclaredField("gameThread");
        loop.setAccessible(true);
        Thread thread = (Thread) loop.get(midlet);
        assertTrue(thread.isAlive());

        select(game, 4);
        game.key(GameDriver.FIRE);
        // the game thread calls notifyDestroyed and ends; the emulator hands over to its launcher
        thread.join(5000);
        assertFalse(thread.isAlive());
        game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
