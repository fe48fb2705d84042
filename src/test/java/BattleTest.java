import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The first battle, reached from a new game through the story and the camp. Units: HP is
 * hp, MP is kind, the level and experience are in levelExp. Player units 0 to 4 start at 3,5
 * to 3,9 (0 knight, 1 white mage, 2 archer); enemies are 9 and up.
 */
public class BattleTest {
    private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT,
            RIGHT = GameDriver.RIGHT, FIRE = GameDriver.FIRE;

    @Test
    public void aUnitMovesWithinItsRangeAttacksAndADefeatedEnemyBlinksOff() throws Exception {
        GameDriver g = board();
        Placement[] u = units(g);
        g.key(FIRE);
        assertEquals(400, g.canvas.screenState);
        g.keys(RIGHT, 4);
        g.key(FIRE); // 7,5 is four cells away, the knight moves three
        g.frames(3);
        assertEquals(400, g.canvas.screenState);
        assertEquals(3, u[0].x);
        g.key(LEFT);
        g.key(FIRE);
        g.waitFor(() -> g.canvas.screenState == 500);
        assertEquals(6, u[0].x);
        assertEquals(5, u[0].y);

        put(g, 10, 7, 5);
        int hp = u[10].hp, exp = u[0].levelExp;
        g.key(LEFT); // attack
        g.key(FIRE);
        g.key(RIGHT);
        g.key(FIRE);
        untilPlayerTurn(g);
        assertTrue(u[10].hp < hp);
        assertTrue(u[0].levelExp > exp);

        put(g, 13, 2, 6); // beside the white mage at 3,6, whose turn is next
        u[13].hp = 1;
        g.key(FIRE);
        g.key(FIRE);
        g.waitFor(() -> g.canvas.screenState == 500);
        g.key(LEFT);
        g.key(FIRE);
        g.key(LEFT);
        g.key(FIRE);
        g.waitFor(() -> !u[13].active);
        g.waitFor(() -> u[13].active);
        g.waitFor(() -> !u[13].active && grid(g).getValue(2, 6) == -1);
        untilPlayerTurn(g);
        assertFalse(u[13].active);
    }

    @Test
    public void theWhiteMageHealsAnArcherHasNoSkillAPotionHealsAndThePauseMenuWorks() throws Exception {
        GameDriver g = board();
        Placement[] u = units(g);
        int maxHp = u[0].hp, mp = u[1].mp;
        u[0].hp = maxHp - 20;
        g.key(DOWN);
        g.key(FIRE); // the white mage, beside the knight
        g.key(FIRE);
        g.waitFor(() -> g.canvas.screenState == 500);
        g.key(RIGHT); // skill
        g.key(FIRE);
        g.key(FIRE); // the first one, heal
        g.key(UP);
        g.key(FIRE);
        untilPlayerTurn(g);
        assertEquals(maxHp, u[0].hp);
        assertEquals(mp - 30, u[1].mp);

        g.keys(DOWN, 2);
        g.key(FIRE); // the archer
        g.key(FIRE);
        g.waitFor(() -> g.canvas.screenState == 500);
        g.key(RIGHT);
        g.key(FIRE);
        g.waitFor(() -> shows(g, "无技能", 60 + g.getInt("lineHeight"), 55, 0x00C0FF));
        g.waitFor(() -> g.getInt("state") == 0);

        u[2].hp = 100;
        g.key(DOWN); // items
        g.key(FIRE);
        g.frames(20);
        assertEquals(700, g.canvas.screenState); // the list waits for a choice
        // the small potion bought in the camp; a second confirm and back during its use do nothing
        for (int k : new int[] {FIRE, FIRE, GameDriver.SOFT_RIGHT}) {
            g.display().keyPressed(k);
            g.display().keyReleased(k);
        }
        untilPlayerTurn(g);
        assertEquals(150, u[2].hp);
        assertEquals(0, ((int[]) g.get("itemCounts"))[1]);

        g.key(GameDriver.SOFT_LEFT);
        assertEquals(1700, g.canvas.screenState);
        g.key(FIRE); // continue
        assertEquals(300, g.canvas.screenState);
        assertEquals(100, g.getInt("state"));
        g.key(GameDriver.SOFT_LEFT);
        g.key(DOWN);
        g.key(FIRE); // back to the title
        assertEquals(51, g.canvas.screenState);
    }

    @Test
    public void poundEndsTheTurnTheEnemiesActAndWithNoUnitLeftTheGameIsOver() throws Exception {
        GameDriver g = board();
        Placement[] u = units(g);
        int x10 = u[10].x, y10 = u[10].y;
        g.key(FIRE); // the knight stays and waits
        g.key(FIRE);
        g.waitFor(() -> g.canvas.screenState == 500);
        g.key(UP);
        g.key(FIRE);
        untilPlayerTurn(g);
        assertEquals(0x135, u[0].flags); // has acted
        g.key(GameDriver.POUND);
        assertEquals(20, g.getInt("state"));
        g.key(FIRE);
        g.waitFor(() -> g.canvas.screenState != 300);
        untilPlayerTurn(g);
        assertTrue(u[10].x != x10 || u[10].y != y10); // it came nearer
        for (int i = 0; i < 5; i++) {
            assertEquals(0x134, u[i].flags); // ready to act again
        }

        for (int i = 1; i < 5; i++) {
            u[i].active = false;
            grid(g).clearValue(u[i].x, u[i].y);
        }
        u[0].hp = 1;
        int[][] beside = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : beside) {
            if (grid(g).getValue(u[9].x + d[0], u[9].y + d[1]) == -1) {
                put(g, 0, u[9].x + d[0], u[9].y + d[1]); // enemy 9 acts first
                break;
            }
        }
        g.key(GameDriver.POUND);
        g.key(FIRE);
        g.waitFor(() -> g.canvas.screenState == 1500);
        assertEquals(100, g.getInt("state"));
        assertFalse(u[0].active);
        g.key(FIRE);
        assertEquals(51, g.canvas.screenState);
    }

    @Test
    public void theLastEnemyDownWinsTheStageAndTheSixthEndsTheGame() throws Exception {
        GameDriver g = board();
        int gold = g.getInt("gold");
        defeatTheLastEnemy(g);
        g.waitFor(() -> g.canvas.screenState == 1500);
        g.waitFor(() -> g.canvas.screenState == 1600);
        assertEquals(gold + 1000, g.getInt("gold"));
        assertEquals(2, g.getInt("stage"));
        assertEquals(400, g.getInt("state")); // the title of chapter two
        for (int i = 0; i < 10 && g.canvas.screenState != 3000; i++) {
            g.key(FIRE);
        }
        assertEquals(3000, g.canvas.screenState);

        g.set("stage", 6);
        campToBoard(g);
        defeatTheLastEnemy(g);
        g.waitFor(() -> g.canvas.screenState == 1600);
        assertEquals(900, g.getInt("state")); // the closing story
        g.key(FIRE);
        assertEquals(901, g.getInt("state")); // 游戏通关
        g.key(FIRE);
        assertEquals(51, g.canvas.screenState);
    }

    @Test
    public void touchSelectsMovesAndAttacks() throws Exception {
        GameDriver g = board();
        Placement[] u = units(g);
        put(g, 10, 7, 5);
        int hp = u[10].hp;
        tapCell(g, 3, 5);
        assertEquals(400, g.canvas.screenState);
        tapCell(g, 6, 5);
        g.waitFor(() -> g.canvas.screenState == 500);
        assertEquals(6, u[0].x);
        // the attack icon, left of the unit
        g.tap(19 * 6 - 20, 160 - 20);
        assertEquals(200, g.getInt("state"));
        tapCell(g, 7, 5);
        untilPlayerTurn(g);
        assertTrue(u[10].hp < hp);

        tapCell(g, 3, 6);
        assertEquals(400, g.canvas.screenState);
        g.tap(200, 10); // the top right corner cancels
        assertEquals(300, g.canvas.screenState);
        assertEquals(1, grid(g).getValue(3, 6));
        assertEquals(10, grid(g).getValue(7, 5));
        tapCell(g, 3, 6);
        assertEquals(400, g.canvas.screenState);

        g.tap(200, 10);
        g.tap(10, 10); // the pause menu, then continue
        assertEquals(1700, g.canvas.screenState);
        g.tap(100, 75);
        assertEquals(300, g.canvas.screenState);
        for (int i = 0; i < 5; i++) {
            u[i].active = false;
        }
        g.set("state", 0);
        g.waitFor(() -> g.canvas.screenState == 1500);
        g.tap(120, 160); // game over, back to the title
        assertEquals(51, g.canvas.screenState);
        g.tap(120, 190); // help: back leads to the title, not to the lost battle
        assertEquals(60, g.canvas.screenState);
        g.key(GameDriver.SOFT_RIGHT);
        assertEquals(51, g.canvas.screenState);
    }

    /** A new game walked by keys through the story and the camp, where it buys a small potion. */
    static GameDriver board() throws Exception {
        GameDriver g = GameDriver.title();
        g.key(FIRE);
        g.waitFor(() -> g.canvas.screenState == 1600);
        for (int i = 0; i < 10 && g.canvas.screenState != 3000; i++) {
            g.key(FIRE);
        }
        g.key(DOWN); // shop, buy, the small potion
        g.keys(FIRE, 3);
        g.keys(GameDriver.SOFT_RIGHT, 2);
        g.key(UP);
        campToBoard(g);
        return g;
    }

    /** From the camp: the squad of the first units in the list, then the dialogs. */
    static void campToBoard(GameDriver g) throws Exception {
        g.key(FIRE);
        for (int i = 0; i < 4; i++) {
            g.key(DOWN);
            g.key(FIRE);
        }
        g.key(GameDriver.SOFT_LEFT);
        for (int i = 0; i < 20 && g.canvas.screenState != 300; i++) {
            g.key(FIRE);
        }
        untilPlayerTurn(g);
    }

    /** Leaves one enemy at 1 HP beside the knight at 3,5 and has the knight attack it. */
    static void defeatTheLastEnemy(GameDriver g) throws Exception {
        Placement[] u = units(g);
        for (int i = 11; i < u.length; i++) {
            if (u[i].active) {
                u[i].active = false;
                grid(g).clearValue(u[i].x, u[i].y);
            }
        }
        u[9].active = false;
        grid(g).clearValue(u[9].x, u[9].y);
        put(g, 10, 4, 5);
        u[10].hp = 1;
        g.key(FIRE);
        g.key(FIRE);
        g.waitFor(() -> g.canvas.screenState == 500);
        g.key(LEFT);
        g.key(FIRE);
        g.key(RIGHT);
        g.key(FIRE);
    }

    static void untilPlayerTurn(GameDriver g) throws Exception {
        g.waitFor(() -> g.canvas.screenState == 300 && g.getInt("state") == 100);
    }

    static Placement[] units(GameDriver g) {
        return (Placement[]) g.get("units");
    }

    static LevelGrid grid(GameDriver g) {
        return (LevelGrid) g.get("board");
    }

    /** Set-up: unit i moved to the cell x, y. */
    static void put(GameDriver g, int i, int x, int y) {
        Placement p = units(g)[i];
        grid(g).clearValue(p.x, p.y);
        p.x = x;
        p.y = y;
        grid(g).setValue(x, y, i);
    }

    /** Taps the middle of a board cell, placed as the game draws it around its view origin. */
    static void tapCell(GameDriver g, int col, int row) throws Exception {
        int dc = col - g.getInt("viewX"), dr = row - g.getInt("viewY");
        g.tap(19 * (dc - dr + 6), 10 * (dc + dr + 16) - 3);
    }

    /** Whether the screen shows the text as the game's outlined text on a box of the colour given. */
    static boolean shows(GameDriver g, String text, int x, int y, int boxColour) throws Exception {
        Image expected = Image.createImage(240, 320);
        Graphics graphics = expected.getGraphics();
        graphics.setColor(boxColour);
        graphics.fillRect(0, 0, 240, 320);
        g.canvas.drawOutlinedText(graphics, x, y, text);
        int[] rgb = new int[240 * 320];
        expected.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int[] screen = g.frame();
        int drawn = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != boxColour) {
                drawn++;
                if ((screen[i] & 0xFFFFFF) != (rgb[i] & 0xFFFFFF)) {
                    return false;
                }
            }
        }
        return drawn > 0;
    }
}
