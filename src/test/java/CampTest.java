import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** New game, story and the camp (screen 3000): squad, shop, equipment, save and back to the title. */
public class CampTest {
    private static final int FIRE = GameDriver.FIRE, OK = GameDriver.SOFT_LEFT, BACK = GameDriver.SOFT_RIGHT,
            DOWN = GameDriver.DOWN;

    /** From the title: the chosen entry (0 new game, 1 continue), loading, then keys through the story to the camp. */
    private static void toCamp(GameDriver game, int entry) throws Exception {
        game.keys(DOWN, entry);
        assertEquals(entry, game.getInt("focusedIndex"));
        game.key(FIRE);
        game.waitFor(() -> game.canvas.screenState == 1600);
        while (game.canvas.screenState == 1600) {
            game.key(FIRE);
        }
        assertEquals(3000, game.canvas.screenState);
    }

    /** Presses a key on a camp screen and waits until its message (if any) has gone and input is taken again. */
    private static void press(GameDriver game, int key) throws Exception {
        game.key(key);
        game.waitFor(() -> game.getInt("messageFrames") == 0);
    }

    /** Presses a key and returns the message it shows (null if none), once the message has gone. */
    private static String message(GameDriver game, int key) throws Exception {
        game.set("messageText", null);
        press(game, key);
        return (String) game.get("messageText");
    }

    /** The colour of an image's centre pixel (the placeholder art is one flat colour an image). */
    private static int colour(Object image) {
        Image i = (Image) image;
        int[] rgb = new int[1];
        i.getRGB(rgb, 0, 1, i.getWidth() / 2, i.getHeight() / 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static int at(int[] frame, int x, int y) {
        return frame[y * 240 + x] & 0xFFFFFF;
    }

    private static boolean shows(int[] frame, int colour) {
        for (int p : frame) {
            if ((p & 0xFFFFFF) == colour) {
                return true;
            }
        }
        return false;
    }

    private static int icon(GameDriver game, int unit) {
        return colour(((Image[]) game.get("unitImages"))[unit]);
    }

    private static int[] counts(GameDriver game) {
        return ((int[]) game.get("itemCounts")).clone();
    }

    private static Placement unit(GameDriver game, int i) {
        return ((Placement[]) game.get("units"))[i];
    }

    @Test
    public void newGameLoadsScrollsTheStoryIntoTheCampAndBackReturnsToTheTitle() throws Exception {
        GameDriver game = GameDriver.title();
        game.key(FIRE);
        game.waitFor(() -> game.canvas.screenState == 1600 && game.getInt("state") == 300);
        // the opening text scrolls up by itself and then shows the chapter title
        int top = game.getInt("scrollY");
        game.frames(3);
        assertTrue(game.getInt("scrollY") < top);
        // the story moves 2 px a paint; frames are driven here rather than waited for at the game's 10 a second
        for (int i = 0; i < 100 && game.getInt("state") == 300; i++) {
            game.frames(5);
        }
        assertEquals(301, game.getInt("state"));
        game.key(FIRE);
        assertEquals(302, game.getInt("state"));
        // the chapter's text, skipped by a key, leads into the camp
        game.key(FIRE);
        assertEquals(3000, game.canvas.screenState);
        assertEquals(1, game.getInt("stage"));
        assertEquals(1000, game.getInt("gold"));

        press(game, BACK);
        assertEquals(6000, game.canvas.screenState);
        press(game, FIRE);
        assertEquals(51, game.canvas.screenState);
    }

    @Test
    public void shopBuysWhenTheMoneySufficesRefusesWhenNotAndSellsAtHalfPrice() throws Exception {
        GameDriver game = GameDriver.title();
        toCamp(game, 0);
        game.keys(DOWN, 1);
        press(game, FIRE);
        assertEquals(2000, game.canvas.screenState);
        press(game, FIRE);
        assertEquals(2010, game.canvas.screenState);

        // the first row is item 1 (price 50)
        assertEquals(1, ((int[]) game.get("itemIds"))[0]);
        press(game, FIRE);
        int[] counts = counts(game);
        assertEquals(1, counts[1]);
        assertEquals(950, game.getInt("gold"));

        // row 10 is item 14 at 1000
        game.keys(DOWN, 10);
        assertEquals(14, ((int[]) game.get("itemIds"))[10]);
        assertEquals("\u91d1\u989d\u4e0d\u8db3", message(game, FIRE));
        assertArrayEquals(counts, counts(game));
        assertEquals(950, game.getInt("gold"));

        press(game, BACK);
        press(game, DOWN);
        press(game, FIRE);
        assertEquals(2020, game.canvas.screenState);
        press(game, FIRE);
        assertEquals(0, counts(game)[1]);
        assertEquals(975, game.getInt("gold"));
    }

    @Test
    public void squadChoiceKeepsTheFixedMemberBoundsTheCountAndStartsTheChapterOnTheBoard() throws Exception {
        GameDriver game = GameDriver.title();
        toCamp(game, 0);
        press(game, FIRE);
        assertEquals(2800, game.canvas.screenState);
        // the rows are drawn (the cursor beside row 0) and the icon of the unit under the cursor
        int[] list = game.frame();
        assertEquals(colour(game.get("cursorImage")), at(list, 75, 83));
        assertEquals(icon(game, 0), at(list, 12, 267));
        boolean[] chosen = (boolean[]) game.get("selectedFlags");
        assertTrue(chosen[0]);

        // unit 0 is fixed for stage 1
        press(game, FIRE);
        assertTrue(chosen[0]);
        assertEquals("\u51fa\u6218\u4eba\u6570\u4e0d\u8db3", message(game, OK));
        assertEquals(2800, game.canvas.screenState);

        // units 1 and 2 by keys, 4 by a tap on its row, 6 by keys; 7 would be the sixth of five
        press(game, DOWN);
        press(game, FIRE);
        press(game, DOWN);
        press(game, FIRE);
        game.tap(100, 205);
        game.waitFor(() -> game.getInt("messageFrames") == 0);
        game.keys(DOWN, 2);
        press(game, FIRE);
        press(game, DOWN);
        assertEquals(7, game.getInt("listCursor"));
        assertEquals("\u51fa\u6218\u4eba\u6570\u5df2\u6ee1", message(game, FIRE));
        assertArrayEquals(new boolean[] {true, true, true, false, true, false, true, false, false, false}, chosen);

        // the chapter's dialogs 303 to 313, then the board
        press(game, OK);
        assertEquals(1600, game.canvas.screenState);
        assertEquals(303, game.getInt("state"));
        int dialogs = 0;
        while (game.canvas.screenState == 1600) {
            game.key(FIRE);
            dialogs++;
        }
        assertEquals(11, dialogs);
        assertEquals(300, game.canvas.screenState);
        game.frames(2);
        int[] board = game.frame();
        int[] slots = {0, 1, 2, 4, 6};
        for (int k = 0; k < slots.length; k++) {
            assertTrue(unit(game, slots[k]).active);
            assertEquals(slots[k], LevelGrid.instance.getValue(3, 5 + k));
            assertTrue("unit " + slots[k] + " drawn", shows(board, icon(game, slots[k])));
        }
        assertFalse(unit(game, 3).active);
    }

    @Test
    public void equipmentIsWornAndReturnedAndSaveThenContinueRestoresTheGame() throws Exception {
        GameDriver game = GameDriver.title();
        toCamp(game, 0);
        // buy a weapon (item 10, row 6) and an armour (item 40, row 21), 25 each
        game.keys(DOWN, 1);
        press(game, FIRE);
        press(game, FIRE);
        game.keys(DOWN, 6);
        press(game, FIRE);
        game.keys(DOWN, 15);
        assertEquals(40, ((int[]) game.get("itemIds"))[game.getInt("listCursor")]);
        press(game, FIRE);
        assertEquals(950, game.getInt("gold"));
        press(game, BACK);
        press(game, BACK);

        // unit 0: weapon, then armour
        game.keys(DOWN, 2);
        press(game, FIRE);
        assertEquals(4000, game.canvas.screenState);
        int[] list = game.frame();
        assertEquals(colour(game.get("cursorImage")), at(list, 45, 83));
        assertEquals(icon(game, 0), at(list, 12, 267));
        press(game, FIRE);
        assertEquals(4500, game.canvas.screenState);
        press(game, FIRE);
        assertEquals(4010, game.canvas.screenState);
        assertArrayEquals(new int[] {10}, (int[]) game.get("itemIds"));
        press(game, FIRE);
        press(game, BACK);
        press(game, DOWN);
        press(game, FIRE);
        assertEquals(4020, game.canvas.screenState);
        assertArrayEquals(new int[] {40}, (int[]) game.get("itemIds"));
        press(game, FIRE);
        press(game, BACK);
        assertEquals(10, unit(game, 0).weapon);
        assertEquals(40, unit(game, 0).armour);
        assertEquals(0, counts(game)[10]);
        assertEquals(0, counts(game)[40]);
        press(game, BACK);
        press(game, BACK);
        assertEquals(3000, game.canvas.screenState);

        // a later stage and a higher level cannot be reached by keys here: set them
        game.set("stage", 2);
        unit(game, 3).levelExp = 3 << 8;
        int[] saved = counts(game);
        game.keys(DOWN, 3);
        press(game, FIRE);
        assertEquals(5000, game.canvas.screenState);
        assertEquals("\u4fdd\u5b58\u6210\u529f", message(game, FIRE));

        // after the save, unequip returns both to the items
        press(game, BACK);
        game.keys(DOWN, 2);
        press(game, FIRE);
        press(game, FIRE);
        game.keys(DOWN, 2);
        press(game, FIRE);
        assertEquals(0, unit(game, 0).weapon);
        assertEquals(0, unit(game, 0).armour);
        assertEquals(1, counts(game)[10]);
        assertEquals(1, counts(game)[40]);

        press(game, BACK);
        press(game, BACK);
        press(game, BACK);
        press(game, FIRE);
        assertEquals(51, game.canvas.screenState);
        assertEquals(1000, game.getInt("gold"));
        assertEquals(0, counts(game)[10]);

        toCamp(game, 1);
        assertEquals(2, game.getInt("stage"));
        assertEquals(3 << 8, unit(game, 3).levelExp);
        assertEquals(1 << 8, unit(game, 1).levelExp);
        assertEquals(10, unit(game, 0).weapon);
        assertEquals(40, unit(game, 0).armour);
        assertArrayEquals(saved, counts(game));
        assertEquals(950, game.getInt("gold"));
    }
}
