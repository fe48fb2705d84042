/*
 * Runs a turn-based tactics game on one MIDP full-screen canvas. It covers splash and staged
 * loading, a title menu drawn over an M3G background, scrolling story text and dialog, and camp
 * menus for the shop, squad, equipment and saving. It also runs the player's turn on a 16 by 16
 * isometric board, an automatic turn for the other side, and the result screens. screenState picks
 * the handler that paint, keyPressed and the pointer methods call, and state is a sub-step inside
 * it, often advanced once per paint to animate. Most drawing goes into bufferImage through
 * backBuffer before being copied to the screen. Scratch fields such as damage, scanIndex and
 * menuCursor2 change meaning with the current state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

class BattleCanvas extends Canvas {
    /**
     * Starts at 320, below the visible rows, so on its first paints drawTitleMenu eases the menu
     * frame up toward the focused row rather than showing it in place.
     */
    private int menuY = 320;
    /**
     * The fifteen-entry tables baseHp, baseMp, baseAttack, baseDefense, hpGrowth, mpGrowth,
     * attackGrowth and defenseGrowth are parallel and share one type index; categoryByType and
     * unitKinds run to sixteen entries instead. itemStats, itemNames, itemSellable and itemPrices
     * are parallel over sixty ids, laid out in blocks of ten. In the first block, entries 1 to 3
     * and 5 to 7 carry stats 50, 100 and 150. Each later block holds five named entries followed
     * by five "?" entries that are unsellable, with stat and price 0. Within a named run, stats
     * rise 2, 5, 8, 10, 15 and prices 25, 120, 300, 600, 1000, so the dearest entry costs exactly
     * MAX_GOLD. stageRewards has MAX_LEVEL entries. requiredMembers has seven rows: row 0 holds a
     * single flag and each other row holds ten, so read a row only up to its own length. Adding an
     * entry to any table means adding one at the same index in every table of its group.
     */
    private byte[] squadSlots = new byte[10]; private static final int COLOR_GOLD = 13019757; private static final int highlightColor = 15121021; private static final int COLOR_TEAL = 10910269; private static final int COLOR_PURPLE = 8804893; private static final int COLOR_PINK = 16772744; private static final int COLOR_WHITE = 16755455; private static final int MAX_GOLD = 1000; private static final int[] stageRewards = {1000, 1800, 3000, 4000, 5500, 6600}; private static final int MAX_LEVEL = 6; private final String[] skillNames = {"\u91cd\u51fb", "\u81f4\u547d\u4e00\u51fb", "\u9cef\u7fbd\u672f", "\u5723\u9b54\u5149\u8f89", "\u708e\u7206\u672f", "\u5149\u7206\u672f", "...", "...", "..."}; private final short[] skillCosts = {30, 80, 30, 70, 40, 70}; private static final short[] categoryByType = {0, 2, 0, 0, 0, 1, 2, 1, 2, 0, 0, 1, 0, 0, 0, 0}; private static final short[] unitKinds = {0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0}; private static final String[] classNames = {"\u9a91\u58eb", "\u5251\u58eb", "\u5f13\u7bad\u624b", "\u767d\u9b54\u6cd5\u5e08", "\u9ed1\u9b54\u6cd5\u5e08"}; private static final short[] moveRanges = {3, 2, 5, 4}; private static final short[] baseHp = {120, 80, 150, 150, 120, 100, 80, 120, 80, 120, 150, 100, 350, 300, 300}; private static final short[] baseMp = {100, 150, 0, 0, 100, 0, 150, 0, 150, 100, 0, 0, 250, 200, 200}; private static final short[] baseAttack = {30, 25, 35, 35, 30, 40, 25, 40, 25, 30, 35, 40, 30, 30, 30}; private static final short[] baseDefense = {15, 5, 10, 10, 15, 10, 5, 10, 10, 10, 15, 5, 15, 15, 15}; private static final short[] hpGrowth = {20, 15, 25, 25, 30, 20, 15, 20, 15, 20, 25, 20, 25, 25, 25}; private static final short[] mpGrowth = {10, 25, 0, 0, 10, 0, 25, 0, 25, 10, 0, 0, 20, 20, 20}; private static final short[] attackGrowth = {3, 2, 4, 4, 3, 5, 2, 5, 2, 3, 2, 4, 3, 3, 3}; private static final short[] defenseGrowth = {2, 2, 2, 2, 2, 1, 2, 1, 2, 2, 2, 1, 2, 2, 2}; private static final byte[] frameDurations = {1, 5, 5, 5, 6, 6, 6}; private static final boolean[][] requiredMembers = {{true}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, true, false, false, false}}; private static final int ITEM_COUNT = 59; private static final short[] itemStats = {0, 50, 100, 150, 0, 50, 100, 150, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0}; private static final String[] itemNames = {"--", "\u5c0f\u8840\u74f6", "\u4e2d\u8840\u74f6", "\u5927\u8840\u74f6", "???", "\u5c0f\u84dd\u74f6", "\u4e2d\u84dd\u74f6", "\u5927\u84dd\u74f6", "???", "???2", "\u7eb3\u683c\u6d1b\u514b", "\u7c73\u7279\u5229\u4e9a", "\u8fea\u4e9a\u8499\u5fb7", "\u666e\u62c9\u8fea\u59c6", "\u7f57\u5c3c\u4e4b\u5203", "?", "?", "?", "?", "?", "\u957f\u5f13", "\u7c73\u65af\u5229\u5c14", "\u65a9\u98ce\u4e4b\u5f13", "\u72e9\u730e\u5973\u795e", "\u666e\u8428\u65af", "?", "?", "?", "?", "?", "\u6a61\u6728\u6756", "\u8679\u4e4b\u6756", "\u5a01\u62c9\u5fb7", "\u6208\u5c14\u5f97", "\u8d24\u8005\u4e4b\u6756", "?", "?", "?", "?", "?", "\u9769\u4e4b\u94e0", "\u9752\u94dc\u7532", "\u5bc6\u94f6\u94e0\u7532", "\u767d\u91d1\u94e0\u7532", "\u739b\u897f\u5bc6\u4e9a", "?", "?", "?", "?", "?", "\u4e1d\u7ef8\u957f\u888d", "\u9b54\u672f\u5e03\u888d", "\u9ed1\u4e4b\u6cd5\u888d", "\u5149\u4e4b\u6cd5\u888d", "\u7f57\u6bd4\u4e4b\u888d", "?", "?", "?", "?", "?"}; private static final boolean[] itemSellable = {false, true, true, true, false, true, true, true, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false}; private static final short[] itemPrices = {100, 50, 100, 150, 100, 80, 120, 200, 100, 100, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0}; private int[] itemCounts = new int[ITEM_COUNT];  private int[] itemIds; private int pulseColor = 0x999999; private boolean pulseUp = true; private Image cornerImage = null; private static final int KEY_SOFT_LEFT = -6; private static final int KEY_SOFT_LEFT_ALT = 6; private static final int KEY_SOFT_RIGHT = -7; private static final int KEY_SOFT_RIGHT_ALT = 7; private static final int KEY_UP = -1; private static final int KEY_UP_ALT = 1; private static final int KEY_DOWN = -2;  private static final int KEY_DOWN_ALT = 2; private static final int KEY_FIRE = -5; private static final int KEY_FIRE_ALT = 5; private HXDL hxdl; String message = null; Image shopImage; boolean soundOn = true; boolean musicOn2 = true; long lastTick; boolean vibrateOn = true; boolean autoSave = true;
    /**
     * firstPaint makes screen 17 create bufferImage and backBuffer only once. startTime then times
     * that screen's two-second wait, and is reset to 0 so that SCREEN_LOADING can recognise its
     * own first paint.
     */
    long startTime; boolean firstPaint = true;
    /**
     * Only written in this class: motion frames set 50, frames that show a number or end an
     * animation set 300, drawScrollingText sets 100 and refresh sets 50.
     */
    public int delay = 100;
    /**
     * Set true by most states that wait for input and false when a key or tap starts an action.
     * Inside this class it is only read to copy it into pausedDebugMode and to clear it on the
     * title menu.
     */
    public boolean debugMode = false;
    public int selectedIndex;
    boolean redraw = true;
    /**
     * Fifteen names. They are read by unitType in dialogs and in the unit info strip, but by slot
     * number in the party and stats lists, so both kinds of index must stay below 15.
     */
    public static final String[] unitNames = { "\u62c9\u59c6\u8428", "\u6d77\u62c9\u9c81", " \u91cc\u79d1\u5c14", "\u5f17\u96f7\u4e9a", "\u53e4\u62c9\u53e4", "\u5e0c  \u5fb7", "\u96f7\u514b\u65af", "\u8299  \u5170", "\u6f58\u5948\u7f57", " \u5251 \u58eb", " \u9a91 \u58eb", " \u5f13 \u5175", "\u827e\u666e\u65af", "\u53e4\u65af\u592b", "\u7c73\u9c81\u8fbe" };
    /**
     * Set by the exit entries of the title and pause menus; after the constructor, nothing in this
     * class sets it back to false.
     */
    public boolean exitRequested;
    private static final int CELL_W = 16; private static final int CELL_H = 16;
    /**
     * battleMenuItems, menuLabels, shopLabels, equipLabels, yesNoItems and uiLabels are read by
     * position. Inserting an entry shifts the index of every entry after it.
     */
    private static final String[] battleMenuItems = {"\u6218\u6597\u51c6\u5907", "\u4eba\u7269\u9009\u62e9", "\u5546\u5e97", "\u8d2d\u4e70\u7269\u54c1", "\u5356\u51fa\u7269\u54c1", "\u66f4\u6362\u88c5\u5907", "\u88c5\u5907\u9009\u62e9", "\u6b66\u5668\u88c5\u5907", "\u9632\u5177\u88c5\u5907", "\u8bb0\u5f55\u8fdb\u5ea6", "\u4f7f\u7528\u9053\u5177", "\u56de\u4e3b\u83dc\u5355"}; private static final String[] menuLabels = {"\u5f00\u59cb\u6218\u6597", "\u5546\u5e97", "\u66f4\u6362\u88c5\u5907", "\u8bb0\u5f55\u8fdb\u5ea6"}; private static final String[] shopLabels = {"\u8d2d\u4e70\u7269\u54c1", "\u5356\u51fa\u7269\u54c1"}; private static final String[] equipLabels = {"\u6b66\u5668\u88c5\u5907", "\u9632\u5177\u88c5\u5907", "\u89e3\u9664\u88c5\u5907"}; private static final String[] yesNoItems = {"\u662f", "\u5426"}; private static final String[] uiLabels = {"\u94b1:", "\u786e\u5b9a", "\u8fd4\u56de", "\u65e0\u7269\u54c1", "\u7269\u54c1", "\u4ef7\u683c", "\u6301\u6709\u6570", "\u8840\u6062\u590d ", "\u9b54\u6cd5\u6062\u590d ", "\u653b\u51fb +", "\u9632\u5fa1 +", "\u65e0\u88c5\u5907", "\u88c5\u5907", "\u6301\u6709\u6570", "\u91d1\u989d\u4e0d\u8db3", "\u540d\u79f0", "\u7b49\u7ea7", "\u9009\u62e9", "*", "\u653b\u51fb ", "\u9632\u5fa1 ", "\u6b66\u5668 ", "\u9632\u5177 ", "\u662f\u5426\u4fdd\u5b58\u5f53\u524d\u8fdb\u5ea6?", "\u786e\u5b9a\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f"};
    /**
     * savedScreenState, savedState and pausedDebugMode hold what the pause menu restores, and
     * savedScreenState is zeroed when leaving to the title, which steers help's Back. viewX and
     * viewY name the board cell drawn at the view centre, anchorX and anchorY receive each result
     * of computeTileAnchor, and lastCursor packs a cell as y << 8 | x.
     */
    private int savedScreenState; private int savedState; private boolean pausedDebugMode; public int screenState; public boolean hidden; private int state; private int currentUnit; private int targetUnit; private int stage; private int pendingAction; private int viewX; private int viewY; private int lastCursor; private int viewColumns; private int viewRows; private int anchorX; private int anchorY; private Random random; private Graphics3D graphics3D; private World scene; private Camera camera; private Background sceneBackground; private Light light; private Sprite3D heroSprite; private Sprite3D menuLabelSprite;
    /**
     * Indexed by drawScrollingText with 0 for the opening text and with stage 1 to 7 for each
     * chapter and the ending, so it needs eight rows.
     */
    private static final String[][] storyText = {
        {"\u5e7b\u60f3\u5e74\u9274!\u5965\u4f3d\u5927\u9646\u7684","\u7ecf\u5178\u6218\u5f79\u5b8c\u5168\u6536\u5f55!\u7cbe","\u9009\u516d\u5927\u6218\u5f79\u56ca\u62ec\u5927\u9646","\u4e0a\u7684\u6240\u6709\u7ecf\u5178\u4e8b\u4ef6,\u4f7f","\u4eba\u8840\u8109\u81a8\u80c0\u7684\u6218\u6597,\u9634","\u8c0b\u548c\u7231\u60c5,\u8fd8\u7b49\u4ec0\u4e48\uff1f"},
        {"   \u5723\u6bbf\u9a91\u58eb\u56e2\u725b\u5200\u5c0f","\u8bd5,\u6210\u529f\u51fb\u8d25\u53db\u519b\u7684\u6218","\u5f79\u62c9\u59c6\u8428\u4ece\u6b64\u626c\u540d\u6574","\u4e2a\u5965\u4f3d\u5927\u9646\u3002"},
        {"  \u4fee\u6574\u4e2d\u7684\u9a91\u58eb\u56e2\u5076\u9047","\u5927\u9646\u4e0a\u6700\u51fa\u540d\u7684\u76d7\u8d3c\u827e","\u5229\u666e\u65af,\u5e76\u51fb\u8d25\u4e86\u4ed6,\u5728","\u5386\u53f2\u5199\u4e0b\u4e86\u91cd\u91cd\u7684\u4e00\u7b14."},
        {"     \u957f\u9014\u5954\u88ad\u662f\u519b\u961f\u7684","\u6076\u68a6,\u5bf9\u4e8e\u5723\u6bbf\u9a91\u58eb\u56e2\u800c","\u8a00\u5374\u662f\u91cd\u521b\u654c\u4eba\u7684\u597d\u673a\u4f1a","1176\u5e74,\u9a91\u58eb\u56e2\u884c\u519b30\u5929","\u7a81\u88ad\u9ab7\u9ac5\u56e2\u5206\u90e8!"},
        {"  \u62c9\u59c6\u8428\u548c\u4ed6\u7684\u4f19\u4f34\u7528","\u884c\u52a8\u5411\u4e16\u4eba\u8bc1\u660e\u5723\u6bbf\u9a91","\u58eb\u56e2\u624d\u662f\u5965\u4f3d\u5927\u9646\u4e0a\u6700","\u5f3a\u7684\u9a91\u58eb\u56e2!         "},
        {"     \u4e0e\u9ab7\u9ac5\u56e2\u51b3\u6218\u5728\u5373","\u5374\u906d\u5230\u5c0f\u961f\u4eba\u9a6c\u5077\u88ad,\u9a91","\u58eb\u56e2\u6210\u529f\u5b88\u536b       "},
        {"    \u4e0e\u7c73\u9c81\u5a01\u8fbe\u7684\u51b3\u6218!","\u9a91\u58eb\u56e2\u53f2\u4e0a\u6700\u8270\u96be\u7684\u6218\u6597"},
        {"     \u7ecf\u5178\u7684\u6218\u5f79\u7ed3\u675f","\u4e86,\u5723\u6bbf\u9a91\u58eb\u56e2\u7684\u52c7\u58eb","\u4eec\u7684\u4f20\u5947\u8fd8\u5728\u7ee7\u7eed\u7740.."}
    }; private int scanIndex; private int actionTotal; private int menuCursor2; private int animStep; private LevelGrid board; private Graphics backBuffer; private Image bufferImage; public Image[] unitImages; private Image logoImage; private Image enemyImage; Image menuIndexImage; Image menuFrameImage; Sprite menuStrip; Sprite sprite2; private Image cursorTileImage; private Image cursorArrowImage; private Image cursorImage; private Image[] frameImages; private Image[] actionIcons; private Image[] barImages; private Image footerImage; private Image[] effectImages; private Image actedImage; private Image levelUpImage; private Graphics screenGraphics; int screenHeight; private int screenWidth;
    private int animFrame2;
    private int offsetY;
    public static BattleCanvas instance;
    /**
     * Loaded by drawResultScreen when null and cleared right after each draw, so the image is not
     * held between victory paints but reloaded on each one.
     */
    private Image victoryImage;
    private Image overlayImage2;
    Image splashImage;
    /**
     * The only music player. playMidi closes the previous one before creating another, and
     * stopMusic sets this back to null.
     */
    private Player bgmPlayer;
    /**
     * Pause-menu row 0 to 4, used by keys, taps and the cursor image. The title menu also sets it
     * to 1 when a game starts.
     */
    private int menuCursor;

    /**
     * Draws the two footer bar images at y 300 into backBuffer whatever Graphics is passed in, so
     * callers still copy backBuffer afterwards. It needs barImages[5] and [6], which screen 21
     * loads; the colour set on graphics does not affect image drawing.
     */
    public void drawFooter(Graphics graphics) {
        graphics.setColor(0x1169ee);
        backBuffer.drawImage(barImages[5], 0, 300, Graphics.LEFT | Graphics.TOP);
        backBuffer.drawImage(barImages[6], 240, 300, Graphics.RIGHT | Graphics.TOP);
    }

	private final int marginLeft = 20;
	private final int marginTop = 50;
	private final int offsetLarge = 100;
	private final int panelY = 200;
	private final int panelW = 300;
	private final int panelH = 400;
	private final int menuItemH = 500;
	private final int menuRows = 600;
	private final int menuCols = 700;
	private final int gridX = 1000;
	private final int boardLeft = 1100;
	private final int boardTop = 1200;
	private final int barX = 1300;
	private final int barY = 1500;
	private final int barW = 1600;
	private final int barH = 1550;
	private final int iconSize = 1555;
	private final int damageBase = 1700;
	private final int boardWidth = 10000;
	private final int goldBase = 3000;
	private final int boardHeight = 2000;
	private final int frameX = 2010;
	private final int boxHeight = 2020;
	private final int expThreshold = 2800;
	private final int frameH = 4000;
	private final int buttonW = 4500;
	private final int buttonH = 4010;
	private final int scoreMax = 4020;
	private final int fontHeight2 = 5000;
	private final int fontGap = 6000;
	/**
	 * Rows a list screen shows at once. moveCursor shifts scrollOffset by one when listCursor
	 * leaves the window from scrollOffset to scrollOffset + 5.
	 */
	private int visibleRows = 6;
	private int scrollOffset = 0;
	/**
	 * An index into itemIds on item screens, a slot number on squad screens, and a menu row on
	 * fixed menus. enterScreen and openItemList reset it to 0.
	 */
	private int listCursor = 0;
	/**
	 * The unit being equipped, set from listCursor on screen 4000. isVisibleItem and the equipment
	 * screens read units[equipUnit].
	 */
	private int equipUnit = 0;
	/**
	 * Money for the shop. buyItem refuses when it is below the price, and resetCounts puts it back
	 * to 1000.
	 */
	private int gold = 1000;
	/**
	 * Paints left for the message box. While it is above 0, moveCursor, toggleSquadMember,
	 * confirmSelection and goBack ignore input.
	 */
	private int messageFrames = 0;
	private String messageText = "";
	/**
	 * One flag per roster slot marking who goes into battle. resetSquad refills it from
	 * requiredMembers on every enterScreen.
	 */
	private boolean[] selectedFlags = new boolean[10];
	/**
	 * Counts the repeat passes of a multi-hit animation in drawAction. It returns to 0 after the
	 * third pass, so the next attack starts fresh.
	 */
	private int comboCount = 0;
	private final int phaseZero = 0;
	private final int phaseOne = 1;
	private final int phaseTwo = 2;
	private final int phaseThree = 3;
	private final int phaseFour = 4;
	private final int phaseFive = 5;
	private final int phaseSix = 6;

	/**
	 * Set to 1 once, by screen 600 or by restoreMove. Until then restoreMove treats a saved cell
	 * of (0, 0) as unset and uses (3, 5) instead.
	 */
	private byte initialized = 0;
	/**
	 * Gates playMidi: when false, playMidi only stops the current player. The title and pause
	 * menus flip it.
	 */
	private boolean musicOn = true;
	VolumeControl volumeControl = null;
	/**
	 * Passed to VolumeControl.setLevel each time a new player starts; that control takes levels
	 * from 0 to 100.
	 */
	int volume = 80;
	/**
	 * Five pages, matching the helpPage wrap from 0 to 4 in keyPressed. drawHelpPage reads each
	 * row's first sixteen entries.
	 */
	private final String[][] helpTexts = {
			{ "          1.游戏简介:", "幻想年鉴!奥伽大陆的", "经典战役完全收录!精", "选六大战役囊括大陆",
					"上的所有经典事件,使", "人血脉膨胀的战斗,阴", "谋和爱情,你还等什么", "呢？", "", "", "", "", "",
					"", "", "" },
			{ "          2.按键操作:", "方向键或数字2.4.6.8", "键:移动光标", "中间确定键:", "确定操作", "右功能键:取消",
					"左功能键:菜单", "# 键:回合菜单 ", "", "", "", "", "", "", "", "", "", "", "", "", "" },
			{ "          3.操作步骤:", "移动光标选择人物及", "行进路线,中间确定键", "确定,方向键移动光标",
					"选择人物指令,按中间", "确定键显示可攻击的", "范围,选择待攻击的敌", "人。", "", "", "", "", "", "", "",
					"", "", "", "", "", "" },
			{ "          4.游戏说明:", "游戏过程中通过战斗", "人物可以获得经验,", "经验达到100人物可",
					"提升一级。在每关出", "战前可购买和设置装", "备,保存当前关卡。", "", "", "", "", "", "", "", "", "",
					"", "", "", "", "" },
			{ "          5.客服信息:", "", "", "客服电话:", " 010-00000000", "", "电子邮件:", " Service@company.example",
					"", "", "", "", "", "", "", "", "", "", "" } };
	/**
	 * Pairs of chapter heading and year, one pair per stage. drawTitleLines shows index and index
	 * + 1, and drawCampMenu reads stage * 2 - 2 and stage * 2 - 1, so stage 1 uses entries 0 and
	 * 1. Entries 12 and 13 serve the ending.
	 */
	private final String[] stageNames = { "第一关", "大陆历1171年", "第二关", "大陆历1172年", "第三关", "大陆历1176年", "第四关",
			"大陆历1180年", "第五关", "大陆历1182年", "第六关", "大陆历1183年", "", "游戏通关" };

	/**
	 * Top of the first story line. It is set to the screen height before each scroll and lowered 2
	 * pixels per paint by drawScrollingText.
	 */
	private int scrollY = 0;
	/**
	 * Left edge that centres the 100-pixel battle panel drawn by drawStatusPanel and drawAction.
	 */
	private int statusPanelX = 10;
	/**
	 * Small monospace font height plus 3, computed in the constructor. Menus, dialog boxes and
	 * story text step by it.
	 */
	private int lineHeight = 10;
	/**
	 * boxX to panelHeight are overwritten in the constructor from the font. The box fits six wide
	 * characters plus 30 pixels by three lines, and the panel fits nine wide characters plus 30.
	 */
	private int boxX = 10;
	private int boxWidth = 10;
	private int menuBoxHeight = 10;
	private int panelX = 10;
	private int panelWidth = 10;
	private int panelHeight = 10;

	/**
	 * Read two entries at a time by drawDialog, starting from an even index. Entries 2 and 4 hold
	 * the save and load prompts, and the chapter dialogs read pairs from 6 up to 118.
	 */
	private final String[] dialogTexts = { "出战吗?", "", "储存吗?", "", "读取进度吗?", "", "啊，我们好像碰到",
			"了叛军的伏击!", "骑士团刚刚组建，", "撤退会比较好。", "那不是给骑士的荣", "誉上抹黑么!", "追求这些没有用想",
			"想怎么摆脱困境吧", "以圣殿骑士的名义", "进攻!", "补给物资没有来,", "倒来个大麻烦啊", "怎么办?这可不是",
			"什么好对付的敌人", "镇定!他没有什么", "准备,这是机会!", "保持好队形,把敌", "人个个击破!",
			"希望他们的物资里",
			"有酒。", "好!等打败他们我", "们大喝一顿,哈哈!",
			"天啊,这行动太残", "酷了.都要累死了", "这样才出其不意", "！",
			"嗯,这只有我们才", "干的出来,哈哈哈",
			"不知道这次能有什", "么大收获。", "起码可以让骷髅团",
			"元气大伤。", "嗯，可以了我们进", "攻吧!", "终于有大鱼了啊!",
			"", "这次一定不能让", "他跑了!",
			"拖延时间的家伙们", "来了!",
			"这个时候还分散兵", "力?",
			"为的是拖住我们。",
			"",
			"这个混蛋。", "",
			"好了，我们迎准备",
			"迎战吧。",
			"骷髅团的老窝啊!",
			"", "就在眼前了，我已",
			"经看到胜利了！",
			"不要大意！这次应",
			"是他所有的兵力了",
			"好！拼了！",
			"为了骑士团！",
			"万岁！", "",
			// Lines 64 to 119, the dialogs of chapters 3 to 6, are missing: blank placeholders.
			"", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "" };
	private int currentMode;
	/**
	 * Title menu row 0 to 4, wrapped by keys and set by dragging. drawTitleMenu highlights it,
	 * while pointerReleased acts on the tapped band directly.
	 */
	private int focusedIndex = 0;
	private int titleMenuLast = 4;

	private int helpPage = 0;
	private int offsetX;
	/**
	 * Negative screenState values for the two splash screens, kept apart from every other screen
	 * number.
	 */
	final int splashFirst = -888;
	final int splashSecond = -444;
	/**
	 * Number of unit types with images. Screen 54 loads two icons for each, and drawDialog shows a
	 * speaker's first line only when the speaker is below this value.
	 */
	private int unitTypeCount = 15;
	/**
	 * Size of units; setupLevel uses indices up to 23.
	 */
	private int unitCount = 25;
	/**
	 * Roster slots 0 to 8: saved, listed on the squad screens and placed from the squad selection.
	 * Attack and heal targets are told apart by comparing unitType with this value.
	 */
	private int slotCount = 9;

	/**
	 * Sets full-screen mode before reading the size, so that getWidth and getHeight report the
	 * full display. It then loads the logo and the menu cursor and starts at the first splash
	 * screen on stage 1. The layout fields are derived from the small monospace font at the end.
	 */
	public BattleCanvas(HXDL hxdl) {
		setFullScreenMode(true);

		screenHeight = getHeight();
		screenWidth = getWidth();

		exitRequested = false;
		random = null;
		this.hxdl = hxdl;

		try {
			System.gc();
			logoImage = Image.createImage("/logo.png");
			cursorImage = Image.createImage("/p1.png");
			screenState = splashFirst;
			state = 0;
			stage = 1;
			instance = this;

			offsetY = 0;
			offsetX = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}

		statusPanelX = (this.screenWidth - 100) / 2;
		lineHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 3;
		// Example: if the wide character is 12 pixels, the box is 12 * 6 + 30 = 102 wide, and a
		// 240-pixel screen centres it at x 69.
		boxX = (getWidth() - (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth('宽') * 6 + 30)) / 2;
		boxWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth('宽') * 6 + 30;
		menuBoxHeight = (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 3) * 3 + 10;
		panelX = (getWidth() - (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth('宽') * 9 + 30)) / 2;
		panelWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth('宽') * 9 + 30;
		// Reuses lineHeight, so it must come after lineHeight is set above.
		panelHeight = lineHeight * 3 + 10;
	}

	/**
	 * Anchor 0 means TOP | LEFT, so (x, y) is the image's top-left corner.
	 */
	public void drawImageAt(Graphics g, int x, int y, Image image) {
		g.drawImage(image, x, y, 0);
	}

	/**
	 * Copies the whole off-screen image. bufferImage exists only after screen 17 has run.
	 */
	private void drawBackBuffer(Graphics g) {
		g.drawImage(bufferImage, offsetX, offsetY, 0);
	}

	// Isometric screen position of a map tile relative to the current view origin
	private void computeTileAnchor(int col, int row, int xOffset, int yOffset) {
		int tileX = col - viewX + 7;
		int tileY = row - viewY + 4;

		// Example: the centre cell (viewX, viewY) gives tileX 7 and tileY 4, so anchorX = 11 * 19
		// - 5 * 19 = 114 and anchorY = 110 + 50 = 160 before the offsets. Each step in col moves
		// 19 right and 10 down, and each step in row moves 19 left and 10 down.
		anchorX = (tileX + 4) * 19 - (tileY + 1) * 19 + xOffset;
		anchorY = (tileX + 4) * 10 + (tileY + 1) * 10 + yOffset;
	}

	private void clearWhite(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	private void clearBlack(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	/**
	 * Opens "samkukji2" without creating it; any exception, not just a missing store, counts as no
	 * save. The store is closed again before the method returns.
	 */
	private boolean recordExists() {
		RecordStore store;
		boolean exists;
		try {
			store = RecordStore.openRecordStore("samkukji2", false);
			exists = true;
			store.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
			exists = false;
		} catch (Exception e) {
			e.printStackTrace();
			exists = false;
		}

		return exists;
	}

	/**
	 * Returns false after printing any exception and closing the store it opened. Record layout:
	 * stage as two bytes, then for each of the slotCount slots an int levelExp and shorts for
	 * weapon and armour, then gold and ITEM_COUNT ints. That makes 2 + 9 * 8 + 4 + 59 * 4 = 314
	 * bytes.
	 */
	private boolean saveGame() {
		RecordStore recordStore = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			// stage is stored as a big-endian short
			dos.write(stage >> 8);
			dos.write(stage & 0xFF);
			int i;
			for (i = 0; i < slotCount; i++) {
				dos.writeInt(units[i].levelExp);
				// weapon and armour keep only their low 16 bits and are read back sign-extended.
				dos.writeShort(units[i].weapon);
				dos.writeShort(units[i].armour);
			}

			dos.writeInt(gold);

			for (i = 0; i < ITEM_COUNT; i++)
				dos.writeInt(itemCounts[i]);

			byte[] rs = os.toByteArray();
			// An existing store has its record 1 overwritten. A new store gets its first record,
			// which takes id 1, the id loadGame reads.
			if (recordExists()) {
				recordStore = RecordStore.openRecordStore("samkukji2", false);
				recordStore.setRecord(1, rs, 0, rs.length);
				recordStore.closeRecordStore();
			} else {
				recordStore = RecordStore.openRecordStore("samkukji2", true);
				recordStore.addRecord(rs, 0, rs.length);
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
			closeStore(recordStore);
			return false;
		}
		return true;
	}

	/**
	 * Restores the fields saveGame writes, in the same order. On success it goes to screen 200,
	 * which starts the saved stage's intro. On any failure it goes to screen 100, which runs
	 * initGame again and starts from stage 1's intro.
	 */
	private void loadGame() {
		System.out.println(" Load()!!! Load()!!! Load()!!! Load()!!! Load()!!!");
		// initGame runs before the reads, which then overwrite stage, the first slotCount units,
		// gold and itemCounts.
		initGame();
		RecordStore recordStore = null;
		try {
			int i;

			recordStore = RecordStore.openRecordStore("samkukji2", false);
			ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			stage = dis.readShort();

			for (i = 0; i < slotCount; i++) {
				units[i].levelExp = dis.readInt();
				units[i].weapon = dis.readShort();
				units[i].armour = dis.readShort();
			}

			gold = dis.readInt();

			for (i = 0; i < ITEM_COUNT; i++)
				itemCounts[i] = dis.readInt();

			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			closeStore(recordStore);
			screenState = 100;
			state = 0;
			return;
		}

		screenState = 200;
		state = 0;
	}

	/** Closes a store that a failed save or load left open; null or an already closed one is skipped. */
	private void closeStore(RecordStore store) {
		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Takes the remainder of nextInt by y - x (by 1 when x equals y), makes it non-negative and
	 * shifts it by x, so the result runs from x to y - 1. For example, randomInRange(0, 12) gives
	 * 0 to 11 and randomInRange(3, 3) gives 3.
	 */
	public int randomInRange(int x, int y) {
		if (random == null) {
			random = new Random();
		}

		return Math.abs(random.nextInt() % (y == x ? y + 1 - x : y - x)) + x;
	}

	public int absoluteValue(int i) {
		return i > 0 ? i : -i;
	}

	/**
	 * Fills the box inset by 2 pixels, then draws a red border inset by 1 and a black outer border
	 * at the given size.
	 */
	private void drawSelectionBox(Graphics g, int x, int y, int width, int height) {
		g.setColor(0x0000C0FF);
		g.fillRect(x + 2, y + 2, width - 3, height - 3);
		g.setColor(0x00FF0000);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(0x00000000);
		g.drawRect(x, y, width, height);
	}

	/**
	 * type selects the size: 1 uses boxWidth by menuBoxHeight, 2 uses panelWidth by panelHeight,
	 * 100 fills the whole hxdl screen in COLOR_GOLD ignoring x and y, and any other value draws
	 * 122 by 72. Calls with five int arguments go to the other drawPanel, which only draws bevel
	 * lines.
	 */
	private void drawPanel(Graphics g, int x, int y, int type) {
		if (type == 1) {
			g.setColor(0x00E6BA7D);
			g.fillRect(x, y, boxWidth, menuBoxHeight);
			g.setColor(0x00FF0000);
			g.drawRect(x, y, boxWidth, menuBoxHeight);
		} else if (type == 2) {
			g.setColor(0x00E6BA7D);
			g.fillRect(x, y, panelWidth, panelHeight);
			g.setColor(0x00FF0000);
			g.drawRect(x, y, panelWidth, panelHeight);
		} else if (type == 100) {
			g.setColor(COLOR_GOLD);
			g.fillRect(0, 0, hxdl.screenWidth, hxdl.screenHeight);
			g.setColor(0x00FF0000);
			g.drawRect(0, 0, hxdl.screenWidth, hxdl.screenHeight);
		} else {
			g.setColor(0x00E6BA7D);
			g.fillRect(x, y, 122, 72);
			g.setColor(0x00FF0000);
			g.drawRect(x, y, 122, 72);
		}

	}

	/**
	 * All nine strings are drawn with TOP | LEFT at y + 12, so callers pass 12 less than the
	 * wanted top. The eight black copies, offset by one pixel in every direction, make a one-pixel
	 * outline under the white text.
	 */
	public void drawOutlinedText(Graphics g, int x, int y, String text) {
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0x00000000);
		g.drawString(text, x + 1, y + 12, 0);
		g.drawString(text, x - 1, y + 12, 0);
		g.drawString(text, x, y + 1 + 12, 0);
		g.drawString(text, x, y + -1 + 12, 0);
		g.drawString(text, x + 1, y + 1 + 12, 0);
		g.drawString(text, x + -1, y + -1 + 12, 0);
		g.drawString(text, x + 1, y + -1 + 12, 0);
		g.drawString(text, x + -1, y + 1 + 12, 0);

		g.setColor(0xffffff);
		g.drawString(text, x, y + 12, 0);
	}

	/**
	 * Paints the two-row info strip at y 262 to 302 into the given Graphics and asks for a
	 * repaint. -1 shows the two help lines. Any other value must be a valid units index, whose
	 * name, level, experience, hp and mp are shown.
	 */
	void drawUnitInfo(Graphics g, int unitIndex) {
		int infoBarOffset = 98;
		int statsOffset = 100;
		int nameOffset = 50;

		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(COLOR_GOLD);
		// infoBarOffset shifts the whole strip down 98 pixels, from 164 to 262, just above the
		// footer at 300.
		g.fillRect(0, 164 + infoBarOffset, 240, 19);
		g.setColor(0x00E6BA7D);
		g.fillRect(0, 183 + infoBarOffset, 240, 20);
		g.setColor(COLOR_GOLD);
		if (unitIndex == -1) {
			drawOutlinedText(g, 2, 153 + infoBarOffset, "方向键移动光标");
			drawOutlinedText(g, 2, 172 + infoBarOffset, "中间确定键确定操作");
			repaint();
			return;
		}

		// The name is drawn twice, first outlined in white and then in green 12 pixels lower.
		drawOutlinedText(g, 39 + nameOffset, 160 + infoBarOffset, unitNames[units[unitIndex].unitType]);
		g.setColor(0x0080FF80);
		g.drawString(unitNames[units[unitIndex].unitType], 39 + nameOffset, 172 + infoBarOffset, 0);
		// levelExp holds the level above the low byte and the experience in it, so 0x0305 shows
		// level 3, experience 5.
		drawOutlinedText(g, 2, 153 + infoBarOffset, new StringBuffer().append("级别 ").append(units[unitIndex].levelExp >> 8).toString());
		drawOutlinedText(g, 2, 173 + infoBarOffset, new StringBuffer().append("经验 ").append(units[unitIndex].levelExp & 0xFF).toString());

		drawOutlinedText(g, 81 + statsOffset, 153 + infoBarOffset, "血");
		g.setColor(0x00FF0000);
		g.drawString("血", 81 + statsOffset, 165 + infoBarOffset, 0);

		drawOutlinedText(g, 81 + statsOffset, 173 + infoBarOffset, "气");
		g.setColor(0x000080FF);
		g.drawString("气", 81 + statsOffset, 185 + infoBarOffset, 0);

		drawOutlinedText(g, 103 + statsOffset, 153 + infoBarOffset,
				new StringBuffer().append(units[unitIndex].hp).append("").toString());
		drawOutlinedText(g, 103 + statsOffset, 173 + infoBarOffset,
				new StringBuffer().append(units[unitIndex].mp).append("").toString());
		repaint();
	}

    private static final int NAME_BG_COLOR = 15121021;
    private static final int BROWN_COLOR = 8804893;
    private int actionTimer;
    private int damage;
    private int counter;
    private Placement[] units;
    private Placement cursor;
    private Image player;

    /**
     * Paints the whole visible board into canvas, tile by tile along screen rows, then the unit
     * standing on each cell. Cells outside 0 to 15 are skipped but still advance the walk.
     */
    private void drawBoard(Graphics canvas) {
        clearBlack(canvas);
        // 按等轴测的斜行遍历视口内的格子
        for (int ix = 1; ix < viewRows; ix++) {
            // Each diagonal starts one step further along, alternating between sx and sy. With
            // viewX=5 and viewY=6, ix=1 starts at (-11,5), ix=2 at (-11,6) and ix=3 at
            // (-10,6).
            int sx = viewX - 16 + (ix + 1) / 2 - 1;
            int sy = viewY - 1 + ix / 2;
            for (int iy = 0; iy < viewColumns; iy++) {
                if (sx >= 0 && sy >= 0 && sx < 16 && sy < 16) {
                    computeTileAnchor(sx, sy, 0, 0);
                    // getValue gives the index of the unit on the cell or -1. getFlag gives a
                    // marker set by markRange, markReachable or the grid itself.
                    int unitIdx = board.getValue(sx, sy);
                    int cell = board.getFlag(sx, sy);
                    // Flags 1 and 2 draw barImages[3] and [4] in place of terrain; any other flag
                    // lets the grid pick and draw the stage's tile.
                    if (cell == 1) {
                        canvas.drawImage(barImages[3], anchorX - 18, anchorY - 10, 0);
                    } else if (cell == 2) {
                        canvas.drawImage(barImages[4], anchorX - 18, anchorY - 10, 0);
                    } else {
                        board.lookupLayout(sx, sy, stage);
                        board.drawTile(anchorX, anchorY, canvas);
                    }
                    if (unitIdx != -1) {
                        // The unit is placed from its own x and y, 5 pixels lower, and drawn
                        // bottom-centred so its feet sit on the tile.
                        computeTileAnchor(units[unitIdx].x, units[unitIdx].y, 0, 5);
                        if (units[unitIdx].active) {
                            canvas.drawImage(unitImages[units[unitIdx].unitType],
                                    anchorX, anchorY, Graphics.BOTTOM | Graphics.HCENTER);
                            // Only the low four bits of flags are tested. The overlay is shown
                            // only while screenState is below 1000.
                            if ((units[unitIdx].flags & 0x0F) == 5
                                    && screenState < 1000) {
                                canvas.drawImage(actedImage, anchorX - 5, anchorY - 15, 0);
                            }
                        }
                    }
                    // Each step moves one cell along (x + 1, y - 1). That keeps anchorY unchanged
                    // and adds 38 to anchorX, so one pass of the inner loop draws one screen row.
                    sx++;
                    sy--;
                } else {
                    sx++;
                    sy--;
                }
            }
        }
    }

    /**
     * Draws nothing while cursor.active is false, which selectTarget sets during the automatic
     * turn. The arrow above the tile is left out when anchorY is 48 or less, where it would start
     * at y 10 or higher.
     */
    private void drawBoardCursor(Graphics canvas) {
        if (cursor.active) {
            computeTileAnchor(cursor.x, cursor.y, 0, 0);
            canvas.drawImage(cursorTileImage, anchorX - 19, anchorY - 4, 0);
            if (anchorY > 48) {
                canvas.drawImage(cursorArrowImage, anchorX - 4, anchorY - 38, 0);
            }
        }
    }

    /**
     * Clears to black and writes a yellow heading at the top left. paintState reaches it for
     * states 0 to 4 and passes the state as option.
     */
    private void drawMoreFeatures(Graphics canvas, int option) {
        clearBlack(canvas);
        canvas.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        canvas.setColor(255, 255, 255);

        // 标题
        canvas.setColor(255, 255, 0);
        String str = "";
        canvas.drawString("更多精彩             ", 0, 0, 0);

        // 选项
        canvas.drawString(str, 15, 45, 0);
    }

    /**
     * index must be even so that it pairs a heading with its year. The heading goes at y 20 and
     * the year at mid-screen, both centred.
     */
    private void drawTitleLines(Graphics canvas, int index) {
        clearBlack(canvas);
        canvas.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        canvas.setColor(255, 255, 0);
        canvas.drawString(stageNames[index], screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
        canvas.drawString(stageNames[index+1], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);

        canvas.setColor(255, 255, 255);
    }

    /**
     * Reads sixteen lines from helpTexts[page], so that row must have at least sixteen
     * entries.
     */
    private void drawHelpPage(Graphics canvas, int page) {
        canvas.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        clearBlack(canvas);

        canvas.setColor(255, 0, 0);
        canvas.setColor(255, 255, 0);
        canvas.drawString("<<  帮  助 >>", 114, 25, Graphics.HCENTER | Graphics.TOP);

        canvas.setColor(255, 255, 255);
        // In every page the entries from index 8 on are empty, so only the first eight lines show
        // text, at y 52 and then every 20 pixels from 82.
        canvas.drawString(helpTexts[page][0], 40, 52, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][1], 40, 82, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][2], 40, 102, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][3], 40, 122, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][4], 40, 142, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][5], 40, 162, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][6], 40, 182, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][7], 40, 202, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][8], 40, 222, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][9], 40, 242, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][10], 40, 262, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][11], 40, 237, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][12], 40, 252, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][13], 40, 267, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][14], 40, 282, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(helpTexts[page][15], 40, 297, Graphics.LEFT | Graphics.TOP);
        repaint();
    }

    /**
     * Draws the bottom dialog bar with a name tab above it. speaker indexes unitNames and is
     * compared against unitTypeCount. textIndex and textIndex+1 must both be valid dialogTexts entries.
     * indent 1 indents the text to x=40, any other value to x=5.
     */
    private void drawDialog(Graphics canvas, int speaker, int textIndex, int indent) {
        canvas.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        int yOffset = 0;

        // 底部背景条
        canvas.setColor(COLOR_GOLD);
        // With a 320-pixel screen, the bar covers y 275 to 320 and the name tab sits just above
        // it. The two text lines come out at y 281 and 300 after drawOutlinedText's 12-pixel
        // shift.
        canvas.fillRect(0, screenHeight - 45 + yOffset, getWidth(), 45 + yOffset);
        // 顶部线条
        canvas.setColor(200, 200, 200);
        canvas.drawLine(46, screenHeight - 46 + yOffset, getWidth(), screenHeight - 46 + yOffset);
        canvas.setColor(0, 0, 0);
        canvas.drawLine(46, screenHeight - 47 + yOffset, getWidth(), screenHeight - 47 + yOffset);

        // 人物名称背景
        canvas.setColor(NAME_BG_COLOR);
        canvas.fillRect(0, screenHeight - 63 + yOffset - 3, 64, 22);
        canvas.setColor(200, 200, 200);
        canvas.drawLine(0, screenHeight - 64 + yOffset - 3, 64, screenHeight - 64 + yOffset - 3);
        canvas.drawLine(64, screenHeight - 64 + yOffset - 3, 64, screenHeight - 45 + yOffset - 3);
        canvas.setColor(0);
        canvas.drawLine(0, screenHeight - 65 + yOffset - 3, 65, screenHeight - 65 + yOffset - 3);
        canvas.drawLine(65, screenHeight - 64 + yOffset - 3, 65, screenHeight - 45 + yOffset - 3);

        // 人物名称
        canvas.setColor(255, 255, 255);
        // The speaker's name is drawn outlined and again in green 12 pixels lower, as drawUnitInfo
        // does.
        drawOutlinedText(canvas, 2, screenHeight - 70 - 6 + yOffset, unitNames[speaker]);
        canvas.setColor(128, 255, 128);
        canvas.drawString(unitNames[speaker], 2, screenHeight - 58 - 6 + yOffset, 0);

        // 对话文本 (说话者序号小于 unitTypeCount 时才显示第一行)
        if (indent == 1) {
            // When speaker is unitTypeCount or higher, only the second line is drawn.
            if (speaker < unitTypeCount) {
                drawOutlinedText(canvas, 40, screenHeight - 47 - 4 + yOffset, dialogTexts[textIndex]);
            }
            drawOutlinedText(canvas, 40, screenHeight - 28 - 4 + yOffset, dialogTexts[textIndex + 1]);
        } else {
            if (speaker < unitTypeCount) {
                drawOutlinedText(canvas, 5, screenHeight - 47 - 4 + yOffset, dialogTexts[textIndex]);
            }
            drawOutlinedText(canvas, 5, screenHeight - 28 - 4 + yOffset, dialogTexts[textIndex + 1]);
        }
        repaint();
    }

    /**
     * Paints one step of screen 1600: the pre-battle option menu, the save and load questions,
     * chapter headings, scrolling story and dialog. handleKey advances state, so this method
     * mostly draws whatever state names.
     */
    private void paintState(Graphics canvas) {
        switch (state)
        {
            // States 0 to 4 break out of the switch and draw the heading screen at the end of the
            // method.
            case 0: debugMode = true; break;
            case 1: case 2: case 3: case 4: break;

            case 90:
                return;

            // ===== 根据当前关卡进入对应章节 =====
            case 100:
                viewX = 5; viewY = 6;
                // Jumps to the first dialog after battle setup. Stage 1 gives 303, past the
                // opening text, heading and story; stage 2 gives 402, past heading and story.
                state = (stage + 2) * 100 + (stage == 1 ? 3 : 2);
                return;

            // ===== 选项菜单 =====
            case 103:
                damage = 0;
                // Resets the option cursor and falls through to draw the menu.
                state = 105;

            case 105: {
                drawBackBuffer(canvas);
                drawPanel(backBuffer, boxX, 36, 1);
                drawOutlinedText(backBuffer, boxX + 30, 30, "1.出  战");

                drawOutlinedText(backBuffer, boxX + 30, lineHeight + 30, "2.储  存");
                drawOutlinedText(backBuffer, boxX + 30, lineHeight * 2 + 30, "3.读  取");

                // damage is the highlighted option 0 to 2 here; handleKey moves it in state 105.
                drawImageAt(backBuffer, boxX + 10, 12 + damage * lineHeight + 30, cursorImage);

                drawBackBuffer(canvas);
                return;
            }

            // ===== 储存/读取确认 =====
            case 120: case 130: {
                drawBackBuffer(canvas);
                repaint();
                canvas.translate(offsetX, offsetY);

                // 120 asks about saving (dialog pair 2) and 130 about loading (pair 4). scanIndex
                // is the yes or no row.
                if (state == 120) drawDialog(backBuffer, 0, 2, 1);
                else drawDialog(backBuffer, 0, 4, 1);
                drawPanel(backBuffer, boxX, 36, 1);
                drawOutlinedText(backBuffer, boxX + 30, 30, "1.  是");
                drawOutlinedText(backBuffer, boxX + 30, lineHeight + 30, "2.  否");
                drawImageAt(backBuffer, boxX + 10, 12 + scanIndex * lineHeight + 30, cursorImage);
                drawBackBuffer(canvas);
                return;
            }

            case 125:
                // Saves, then returns to the option menu whether or not saveGame succeeded.
                saveGame();
                state = 103;
                return;
            case 135:
                // loadGame sets screenState itself, to 200 on success or to 100 on failure.
                loadGame();
                return;

            // ===== 第一章 =====
            case 300:
                // The opening text is reached only on stage 1, since screen 200 starts stage n at
                // (n + 2) * 100.
                drawScrollingText(canvas, 0);
                return;
            case 301:
                drawTitleLines(canvas, 0);
                return;
            case 302:
                // Story text for the stage. Any key here, and the end of the scroll, leads through
                // handleKey to the camp menu on screen 3000.
                drawScrollingText(canvas, stage);
                return;
            case 303:
                // The first dialog after setupLevel draws the fresh board under it. Later dialogs
                // of this chapter draw over whatever backBuffer already holds.
                drawBoard(backBuffer);
                // In dialog states, squadSlots[k] holds an index into units, and that unit's unitType
                // picks the speaker name. Text indices are always even, because drawDialog reads
                // both textIndex and textIndex+1.
                drawDialog(backBuffer, units[squadSlots[1]].unitType, 6, 1);
                drawBackBuffer(canvas);
                return;
            case 304:
                // The buffer is copied before the new dialog is drawn into it. This paint
                // therefore shows the previous contents, and the repaint that drawDialog asks for
                // shows the new box.
                drawBackBuffer(canvas);
                drawDialog(backBuffer, units[squadSlots[0]].unitType, 8, 1);
                return;
            case 305:
                drawBackBuffer(canvas);
                drawDialog(backBuffer, units[squadSlots[0]].unitType, 10, 1);
                return;
            case 306:
                drawBackBuffer(canvas);
                drawDialog(backBuffer, units[squadSlots[2]].unitType, 12, 1);
                return;
            case 307:
                drawBackBuffer(canvas);
                drawDialog(backBuffer, units[squadSlots[2]].unitType, 14, 1);
                return;
            case 308:
                drawBackBuffer(canvas);
                drawDialog(backBuffer, units[squadSlots[4]].unitType, 16, 1);
                return;
            case 309:
                drawBackBuffer(canvas);
                drawDialog(backBuffer, units[squadSlots[2]].unitType, 18, 1);
                return;
            case 310:
                drawBackBuffer(canvas);
                drawDialog(backBuffer, units[squadSlots[2]].unitType, 20, 1);
                return;
            case 311:
                drawBackBuffer(canvas);
                drawDialog(backBuffer, units[squadSlots[3]].unitType, 22, 1);
                return;
            case 312:
                drawBackBuffer(canvas);
                drawDialog(backBuffer, units[squadSlots[3]].unitType, 24, 1);
                return;
            case 313:
                drawBackBuffer(canvas);
                drawDialog(backBuffer, units[squadSlots[4]].unitType, 26, 1);
                return;

            // ===== 第二章 =====
            case 400:
                drawTitleLines(canvas, 2);
                return;
            case 401:
                drawScrollingText(canvas, stage);
                return;
            case 402:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[0]].unitType, 28, 1);
                drawBackBuffer(canvas);
                return;
            case 403:
                // Fixed speakers such as 12 and 14 are not tied to any unit. They are passed with
                // indent 0, so their text starts at x=5 instead of 40.
                drawDialog(backBuffer, 12, 30, 0);
                drawBackBuffer(canvas);
                return;
            case 404:
                drawDialog(backBuffer, 12, 32, 0);
                drawBackBuffer(canvas);
                return;
            case 405:
                drawDialog(backBuffer, 12, 34, 0);
                drawBackBuffer(canvas);
                return;
            case 406:
                drawDialog(backBuffer, units[squadSlots[1]].unitType, 36, 1);
                drawBackBuffer(canvas);
                return;
            case 407:
                drawDialog(backBuffer, 12, 38, 0);
                drawBackBuffer(canvas);
                return;
            case 408:
                drawDialog(backBuffer, 12, 40, 0);
                drawBackBuffer(canvas);
                return;
            case 409:
                drawDialog(backBuffer, 12, 42, 0);
                drawBackBuffer(canvas);
                return;
            case 410:
                drawDialog(backBuffer, units[squadSlots[0]].unitType, 44, 1);
                drawBackBuffer(canvas);
                return;
            case 411:
                drawDialog(backBuffer, units[squadSlots[0]].unitType, 46, 1);
                drawBackBuffer(canvas);
                return;
            case 412:
                drawDialog(backBuffer, 12, 48, 0);
                drawBackBuffer(canvas);
                return;
            case 413:
                drawDialog(backBuffer, units[squadSlots[2]].unitType, 50, 1);
                drawBackBuffer(canvas);
                return;
            case 414:
                drawDialog(backBuffer, units[squadSlots[1]].unitType, 52, 1);
                drawBackBuffer(canvas);
                return;
            case 415:
                drawDialog(backBuffer, 12, 54, 0);
                drawBackBuffer(canvas);
                return;

            // ===== 第三章 =====
            case 500:
                drawTitleLines(canvas, 4);
                return;
            case 501:
                drawScrollingText(canvas, stage);
                return;
            case 502:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[2]].unitType, 56, 1);
                drawBackBuffer(canvas);
                return;
            case 503:
                drawDialog(backBuffer, units[squadSlots[1]].unitType, 58, 1);
                drawBackBuffer(canvas);
                return;
            case 504:
                drawDialog(backBuffer, units[squadSlots[3]].unitType, 60, 1);
                drawBackBuffer(canvas);
                return;
            case 505:
                drawDialog(backBuffer, units[squadSlots[3]].unitType, 62, 1);
                drawBackBuffer(canvas);
                return;
            case 506:
                drawDialog(backBuffer, units[squadSlots[3]].unitType, 64, 1);
                drawBackBuffer(canvas);
                return;
            case 507:
                drawDialog(backBuffer, units[squadSlots[4]].unitType, 66, 1);
                drawBackBuffer(canvas);
                return;
            case 508:
                drawDialog(backBuffer, units[squadSlots[4]].unitType, 68, 1);
                drawBackBuffer(canvas);
                return;
            case 509:
                drawDialog(backBuffer, units[squadSlots[0]].unitType, 70, 1);
                drawBackBuffer(canvas);
                return;
            case 510:
                drawDialog(backBuffer, units[squadSlots[0]].unitType, 72, 1);
                drawBackBuffer(canvas);
                return;

            // ===== 第四章 =====
            case 600:
                drawTitleLines(canvas, 6);
                return;
            case 601:
                drawScrollingText(canvas, stage);
                return;
            case 602:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[2]].unitType, 74, 1);
                drawBackBuffer(canvas);
                return;
            case 603:
                drawDialog(backBuffer, units[squadSlots[1]].unitType, 76, 1);
                drawBackBuffer(canvas);
                return;
            case 604:
                drawDialog(backBuffer, units[squadSlots[3]].unitType, 78, 1);
                drawBackBuffer(canvas);
                return;
            case 605:
                drawDialog(backBuffer, units[squadSlots[0]].unitType, 80, 1);
                drawBackBuffer(canvas);
                return;

            // ===== 第五章 =====
            case 700:
                drawTitleLines(canvas, 8);
                return;
            case 701:
                drawScrollingText(canvas, stage);
                return;
            case 702:
                // From chapter five on, every dialog redraws the board first.
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[4]].unitType, 82, 1);
                drawBackBuffer(canvas);
                return;
            case 703:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[2]].unitType, 84, 1);
                drawBackBuffer(canvas);
                return;
            case 704:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[0]].unitType, 86, 1);
                drawBackBuffer(canvas);
                return;
            case 705:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[0]].unitType, 88, 1);
                drawBackBuffer(canvas);
                return;
            case 706:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[1]].unitType, 90, 1);
                drawBackBuffer(canvas);
                return;
            case 707:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[3]].unitType, 92, 1);
                drawBackBuffer(canvas);
                return;
            case 708:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[1]].unitType, 94, 1);
                drawBackBuffer(canvas);
                return;
            case 709:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[0]].unitType, 96, 1);
                drawBackBuffer(canvas);
                return;

            // ===== 第六章 =====
            case 800:
                drawTitleLines(canvas, 10);
                return;
            case 801:
                drawScrollingText(canvas, stage);
                return;
            case 802:
                drawBoard(backBuffer);
                // Speakers 6 and 14 are fixed unitNames indices here, not roster units.
                drawDialog(backBuffer, 6, 98, 1);
                drawBackBuffer(canvas);
                return;
            case 803:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[2]].unitType, 100, 1);
                drawBackBuffer(canvas);
                return;
            case 804:
                drawBoard(backBuffer);
                drawDialog(backBuffer, 14, 102, 0);
                drawBackBuffer(canvas);
                return;
            case 805:
                drawBoard(backBuffer);
                drawDialog(backBuffer, 6, 104, 1);
                drawBackBuffer(canvas);
                return;
            case 806:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[2]].unitType, 106, 1);
                drawBackBuffer(canvas);
                return;
            case 807:
                drawBoard(backBuffer);
                drawDialog(backBuffer, 14, 108, 0);
                drawBackBuffer(canvas);
                return;
            case 808:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[1]].unitType, 110, 1);
                drawBackBuffer(canvas);
                return;
            case 809:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[0]].unitType, 112, 1);
                drawBackBuffer(canvas);
                return;
            case 810:
                drawBoard(backBuffer);
                drawDialog(backBuffer, 14, 114, 0);
                drawBackBuffer(canvas);
                return;
            case 811:
                drawBoard(backBuffer);
                drawDialog(backBuffer, 14, 116, 0);
                drawBackBuffer(canvas);
                return;
            case 812:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[squadSlots[0]].unitType, 118, 1);
                drawBackBuffer(canvas);
                return;

            // ===== 结尾 =====
            case 900:
                drawScrollingText(canvas, stage);
                return;
            case 901:
                // Ending heading from stageNames 12 and 13; a key in state 901 returns to the
                // title.
                debugMode = true;
                canvas.translate(offsetX, offsetY);
                drawTitleLines(canvas, 12);
                return;
            default:
                return;
        }
        // Reached only by states 0 to 4, which break out of the switch.
        canvas.translate(offsetX, offsetY);
        drawMoreFeatures(backBuffer, state);
        drawBackBuffer(canvas);
        repaint();
    }

    // ==========================================================
    //  键盘输入处理
    // ==========================================================

    private void handleKey(int key) {
        // 剧情对话中按任意键翻到下一段; 滚动文字页交给 enterScreen 处理
        if ((state >= 300 && state < 313)
                || (state >= 400 && state < 415)
                || (state >= 500 && state < 510)
                || (state >= 600 && state < 605)
                || (state >= 700 && state < 709)
                || (state >= 800 && state < 812)
                || (state == 900))
        {
            // The chapter scroll states 302, 401, 501, 601, 701 and 801 leave for the camp menu.
            // Every other state in these ranges, including the opening text 300 and the ending
            // 900, steps to the next state and restarts the scroll from the bottom.
            if (state != 302 && state != 401 && state != 501 && state != 601 && state != 701 && state != 801)
            { state++; scrollY = getHeight(); repaint(); return; }
            enterScreen(3000);
            return;
        }

        switch (state) {
            // States 0 to 3 step forward on any key, and 4 opens the title menu with its music.
            case 0: case 1: case 2: case 3:
                state++;
                repaint();
                return;

            case 4:
                screenState = SCREEN_TITLE_MENU;
                state = 0;
                playMidi("/Loading.mid", -1);
                repaint();
                return;

            // ====== 选项菜单 ======
            case 105:
                // -11 and -10 count as extra down and up codes alongside the standard ones.
                switch (key) {
                    // 下
                    case -11: case KEY_DOWN: case KEY_DOWN_ALT:
                        damage++;
                        if (damage > 2) damage = 0;
                        repaint();
                        return;
                    // 上
                    case -10: case KEY_UP: case KEY_UP_ALT:
                        damage--;
                        if (damage < 0) damage = 2;
                        repaint();
                        return;
                    // 确定
                    case KEY_FIRE: case KEY_FIRE_ALT:
                        scanIndex = 0; debugMode = false;
                        repaint();
                        // damage holds the option row: 0 starts the battle on screen 300 state 0,
                        // while 1 and 2 open the save and load questions. Every branch returns, so
                        // nothing falls into the number-key cases.
                        switch (damage) {
                            case 0: screenState = 300; state = 0; return;
                            case 1: debugMode = false; state = 120; return;
                            case 2: debugMode = false; state = 130; return;
                            default: return;
                        }
                    // Number keys only move the cursor; fire still confirms.
                    case Canvas.KEY_NUM1:
                        damage = 0;
                        repaint();
                        return;
                    case Canvas.KEY_NUM2:
                        damage = 1;
                        repaint();
                        return;
                    case Canvas.KEY_NUM3:
                        damage = 2;
                        repaint();
                        return;
                    default:
                        break;
                }
                return;

            // ====== 储存/读取确认: 是/否 ======
            case 120: case 130:
                switch (key) {
                    case -11: case KEY_DOWN: case KEY_DOWN_ALT:
                    case Canvas.KEY_NUM2:
                        scanIndex = 1;
                        repaint();
                        return;
                    case -10: case KEY_UP: case KEY_UP_ALT:
                    case Canvas.KEY_NUM1:
                        scanIndex = 0;
                        repaint();
                        return;
                    // 确定
                    case KEY_FIRE: case KEY_FIRE_ALT:
                        if (scanIndex == 0)
                            state += 5;     // 是: 125=储存, 135=读取
                        else
                            state = 103;    // 否: 回到选项菜单
                        repaint();
                        return;
                    default:
                        return;
                }

            // ====== 每章最后一段对话结束 ======
            case 313: case 415: case 510: case 605: case 709: case 812:
                // After each chapter's last dialog the battle begins: screen 300 state 0 picks the
                // first ready unit.
                screenState = 300;
                state = 0;
                return;

            case 901:
                screenState = 1500;
                screenState = SCREEN_TITLE_MENU;
                playMidi("/Loading.mid", -1);
                state = 0;
                savedScreenState = 0;
                repaint();
                // refresh clears the items and resets gold after the ending, before the title menu
                // is shown.
                refresh();
                return;

            default:
                return;
        }
    }

    // ==========================================================
    //  数据初始化
    // ==========================================================

    void initGame() {
        state = 0;

        // slotCount must not exceed units.length. Each slot's unitType starts equal to its index, so
        // a dialog speaker matches the unit slot until unitType is changed.
        for (int i = 0; i < slotCount; i++) {
            // 256 is 1 << 8: level 1 with 0 experience.
            units[i].levelExp = 256;
            units[i].unitType = i;
        }

        // Starts over at stage 1; weapon and armour keep their values.
        stage = 1;
        resetCounts();
    }

    private static final int COLOR_MID_BROWN = 10910269;
    private static final int COLOR_DARK_BROWN = 8804893;

    /**
     * Maps unitType to a row of moveRanges, so unitType must be 0..15. Every entry must stay below
     * moveRanges's length of 4.
     */
    private static final short[] classIndex = {0,3,1,1,0,2,3,2,3,0,1,2,0,0,0,0};

    /**
     * Exact squad size per stage, checked by validateSquad and toggleSquadMember: 5 for stages 1
     * to 3 and 6 for stages 4 to 6. squadSizes holds the same numbers for the on-screen count, so
     * change both together.
     */
    private static final byte[] squadLimits = {1,5,5,5,6,6,6};

    /**
     * Deactivates every unit and resets the grid. It then places the selected roster members and
     * the fixed set of opponents for the current stage, and fills hp and mp to their maximums. The
     * Graphics is only used to set a font.
     */
    void setupLevel(Graphics graphics)
    {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        for (int i = 0; i < unitCount; i++) {
            units[i].active = false;
        }

        board.reset();
        // drawBoard walks 30 diagonals of 12 cells with these values.
        viewColumns = 12;
        viewRows = 30;
        int placed = 0;
        switch (stage) {
            case 1:
                // Selected slots stand in a column at x 3 from y 5 down, with no gaps: selecting
                // slots 0, 2 and 5 puts them at y 5, 6 and 7.
                for (int slot = 0; slot < slotCount; slot++) {
                    if (selectedFlags[slot]) {
                        units[slot].place(slot, 3, 5 + placed, 0x134);
                        placed++;
                    }
                }

                // Opponents use indices from 9 up, right after the roster slots. Each stage places
                // its own count, and stage 6 reaches index 23 of the 25.
                units[9].placeWithType(9, 9, 12, 7, 256, 256);
                units[10].placeWithType(10, 9, 9, 6, 768, 256);
                units[11].placeWithType(11, 9, 10, 7, 768, 256);
                units[12].placeWithType(12, 9, 11, 8, 256, 256);
                units[13].placeWithType(13, 9, 9, 7, 768, 256);
                units[14].placeWithType(14, 10, 10, 8, 768, 512);
                units[15].placeWithType(15, 11, 11, 9, 768, 256);

                break;
            case 2:
                for (int slot = 0; slot < slotCount; slot++) {
                    if (selectedFlags[slot]) {
                        units[slot].place(slot, 3, 5 + placed, 0x134);
                        placed++;
                    }
                }

                // Stage 2 places indices 9 to 12 and 14 to 17, leaving 13 inactive.
                units[9].placeWithType(9, 9, 10, 7, 256, 512);
                units[10].placeWithType(10, 9, 10, 6, 768, 512);
                units[11].placeWithType(11, 9, 9, 7, 768, 512);
                units[12].placeWithType(12, 9, 9, 6, 256, 512);
                units[14].placeWithType(14, 10, 10, 8, 768, 768);
                units[15].placeWithType(15, 11, 11, 7, 256, 512);
                units[16].placeWithType(16, 11, 11, 6, 256, 512);
                units[17].placeWithType(17, 12, 12, 6, 256, 1280);
                break;
            case 3:
                for (int slot = 0; slot < slotCount; slot++) {
                    if (selectedFlags[slot]) {
                        units[slot].place(slot, 3, 5 + placed, 0x134);
                        placed++;
                    }
                }

                units[9].placeWithType(9, 9, 10, 8, 256, 768);
                units[10].placeWithType(10, 9, 10, 7, 768, 768);
                units[11].placeWithType(11, 9, 10, 6, 768, 768);
                units[12].placeWithType(12, 9, 9, 7, 256, 768);
                units[13].placeWithType(13, 9, 9, 6, 256, 768);
                units[14].placeWithType(14, 10, 11, 8, 768, 1024);
                units[15].placeWithType(15, 11, 12, 7, 768, 768);
                units[16].placeWithType(16, 11, 12, 8, 768, 768);
                break;
            case 4:
                for (int slot = 0; slot < slotCount; slot++) {
                    if (selectedFlags[slot]) {
                        units[slot].place(slot, 3, 5 + placed, 0x134);
                        placed++;
                    }
                }

                units[9].placeWithType(9, 9, 10, 7, 768, 1536);
                units[10].placeWithType(10, 9, 10, 8, 768, 1536);
                units[11].placeWithType(11, 9, 9, 6, 256, 1536);
                units[12].placeWithType(12, 9, 9, 7, 768, 1536);
                units[13].placeWithType(13, 9, 9, 8, 256, 1536);
                units[14].placeWithType(14, 9, 9, 9, 256, 1536);
                units[15].placeWithType(15, 10, 8, 8, 256, 1792);
                units[16].placeWithType(16, 10, 8, 7, 768, 1792);
                units[17].placeWithType(17, 11, 12, 8, 256, 1536);
                units[18].placeWithType(18, 11, 12, 9, 256, 1536);
                units[19].placeWithType(19, 13, 12, 7, 256, 1792);
                break;
            case 5:
                for (int slot = 0; slot < slotCount; slot++) {
                    if (selectedFlags[slot]) {
                        units[slot].place(slot, 3, 5 + placed, 0x134);
                        placed++;
                    }
                }

                units[9].placeWithType(9, 9, 13, 7, 768, 2048);
                units[10].placeWithType(10, 9, 13, 8, 768, 2048);
                units[11].placeWithType(11, 9, 13, 9, 256, 2048);
                units[12].placeWithType(12, 9, 14, 7, 768, 2048);
                units[13].placeWithType(13, 9, 14, 8, 256, 2048);
                units[14].placeWithType(14, 9, 14, 9, 256, 2048);
                units[15].placeWithType(15, 10, 12, 8, 256, 2304);
                units[16].placeWithType(16, 10, 12, 7, 768, 2304);
                units[17].placeWithType(17, 10, 12, 6, 768, 2304);
                units[18].placeWithType(18, 10, 15, 8, 256, 2304);
                units[19].placeWithType(19, 11, 15, 9, 256, 2048);
                units[20].placeWithType(20, 11, 15, 7, 256, 2048);
                break;
            case 6:
                for (int slot = 0; slot < slotCount; slot++) {
                    if (selectedFlags[slot]) {
                        units[slot].place(slot, 3, 5 + placed, 0x134);
                        placed++;
                    }
                }

                units[9].placeWithType(9, 9, 13, 6, 256, 2048);
                units[10].placeWithType(10, 9, 13, 7, 768, 2048);
                units[11].placeWithType(11, 9, 13, 8, 768, 2048);
                units[12].placeWithType(12, 9, 13, 9, 256, 2048);
                units[13].placeWithType(13, 9, 14, 6, 256, 2048);
                units[14].placeWithType(14, 9, 14, 7, 768, 2048);
                units[15].placeWithType(15, 9, 14, 8, 256, 2048);
                units[16].placeWithType(16, 9, 14, 9, 256, 2048);
                units[17].placeWithType(17, 10, 12, 7, 256, 2304);
                units[18].placeWithType(18, 10, 12, 8, 256, 2304);
                units[19].placeWithType(19, 11, 15, 6, 256, 2304);
                units[20].placeWithType(20, 11, 15, 7, 256, 2304);
                units[21].placeWithType(21, 11, 15, 8, 256, 2304);
                units[22].placeWithType(22, 11, 15, 9, 256, 2304);
                units[23].placeWithType(23, 14, 15, 5, 256, 2304);
                break;
        }

        scrollY = getHeight();

        // Full hp and mp come from getUnitStat, so levelExp and equipment must be set before this
        // loop runs.
        for (int i = 0; i < unitCount; i++) {
            if (units[i].active) {
                units[i].mp = getUnitStat(i, 1);
                units[i].hp = getUnitStat(i, 0);
            }
        }

        repaint();
    }

    /**
     * Moves the board cursor one cell for the game actions Canvas.UP (1), LEFT (2), RIGHT (5) and
     * DOWN (6), keeping x in 1..15 and y in 0..15. Returns 1 when anchorX or anchorY is past its
     * margin and viewX or viewY was shifted, so the caller redraws the board. Otherwise
     * returns 0.
     */
    int moveCursor(int keyCode)
    {
        switch (this.getGameAction(keyCode))
        {
            case Canvas.UP:
                cursor.y--;
                repaint();
                if (cursor.y < 0) {
                    cursor.y = 0;
                }

                this.computeTileAnchor(cursor.x, cursor.y, 0, 0);
                // The view moves by one cell only when the new anchor passes the edge on the side
                // the cursor is moving toward, inside the band x 19 to 220, y 15 to 260.
                if (anchorX > 220 || anchorY < 15) {
                    viewY--;
                    return 1;
                }
                break;
            case Canvas.LEFT:
                cursor.x--;
                // Column 0 is never selectable: x is kept from 1, and findTileAt also scans from
                // column 1.
                if (cursor.x < 1) {
                    cursor.x = 1;
                }
                this.computeTileAnchor(cursor.x, cursor.y, 0, 0);
                if (anchorX < 19 || anchorY < 15) {
                    viewX--;
                    return 1;
                }
                break;
            case Canvas.RIGHT:
                cursor.x++;
                if (cursor.x >= 16) {
                    cursor.x = 15;
                }
                this.computeTileAnchor(cursor.x, cursor.y, 0, 0);
                if (anchorX > 220 || anchorY > 260) {
                    viewX++;
                    return 1;
                }
                break;
            case Canvas.DOWN:
                cursor.y++;
                if (cursor.y >= 16) {
                    cursor.y = 15;
                }
                this.computeTileAnchor(cursor.x, cursor.y, 0, 0);
                if (anchorX < 19 || anchorY > 260) {
                    viewY++;
                    return 1;
                }
                break;
        }
        return 0;
    }

    /**
     * Paints screen 300, where the player picks a unit. State 0 centres on the first ready roster
     * unit, or loses the battle when there is none. State 20 shows the end-turn box, and states
     * 30, 50 and 100 draw the board with info for whatever is under the cursor.
     */
    void updateState(Graphics graphics)
    {
        switch (state) {
            case 0:
                // damage is the slot index for this scan. It stops at the first active player slot
                // whose low four bits of flags equal 4.
                damage = 0;
                while (damage < slotCount) {
                    if (units[damage].active && ((units[damage].flags & 0xf) == 4)) {
                        cursor.x = units[damage].x;
                        cursor.y = units[damage].y;
                        viewX = cursor.x;
                        viewY = cursor.y;
                        break;
                    }
                    damage++;
                }

                if (damage >= slotCount) {
                    // No ready slot is left, so the defeat screen is shown (state 100 of screen
                    // 1500) over a red-masked board, with the losing music played once.
                    screenState = 1500;
                    state = 100;
                    playMidi("/Lose.mid", 1);
                    maskRedChannel();
                } else {
                    scanIndex = 0;
                    cursor.active = true;
                    state = 100;
                    drawBoard(backBuffer);
                    drawUnitInfo(backBuffer, damage);
                    drawFooter(graphics);
                    drawBackBuffer(graphics);
                    graphics.translate(offsetX, offsetY);
                    drawBoardCursor(graphics);
                    debugMode = true;
                    repaint();
                }
                return;
            case 20:
                drawFooter(graphics);
                drawBackBuffer(graphics);
                graphics.translate(offsetX, offsetY);
                // State 20 shows a one-line box whose only entry ends the turn; handleKey decides
                // what a key does.
                drawPanel(graphics, boxX, 36, 1);
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                drawOutlinedText(graphics, boxX + 30, 30, "\u56de\u5408\u7ed3\u675f");
                drawImageAt(graphics, boxX + 10, 41, cursorImage);
                debugMode = true;
                return;
            case 30:
                // 30 is set after a scroll so the board is redrawn once; it then becomes 50.
                state = 50;
            case 50:
            case 100:
                break;
            default:
                return;
        }

        drawBackBuffer(graphics);
        graphics.translate(offsetX, offsetY);
        // currentUnit follows the cursor. State becomes 100 over a unit and 50 over an empty cell,
        // which changes what fire does.
        currentUnit = board.getValue(cursor.x, cursor.y);
        if (currentUnit != -1 ) {
            state = 100;
            // Packs the cell for restoreMove; for example, (3, 5) becomes 5 << 8 | 3 = 1283.
            lastCursor = cursor.y << 8 | cursor.x;
            drawUnitInfo(backBuffer, currentUnit);
            drawBackBuffer(graphics);
        } else if (state != 50) {
            state = 50;
        }

        drawBoardCursor(graphics);
        debugMode = true;
    }

    /**
     * Key handler for screen 300. Fire on an empty cell returns to state 0, which jumps to the
     * first ready unit. # opens the end-turn box, the left soft key opens the pause menu, and
     * other keys move the cursor.
     */
    private void handleKey(Graphics graphics, int key)
    {
        switch (state) {
            case 20:
                repaint();
                switch (key) {
                    // These leave the panel and return to state 0.
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_RIGHT_ALT:
                    case Canvas.KEY_POUND:
                        state = 0;
                        return;
                    case KEY_FIRE:
                    case KEY_FIRE_ALT:
                        // Ending the turn hands control to screen 1000, where the automatic side's
                        // units act.
                        screenState = 1000;
                        state = 0;
                        debugMode = false;
                }
                return;
            case 50:
                // Comparing absolute values matches both KEY_FIRE (-5) and KEY_FIRE_ALT (5); the
                // soft-key tests work the same way.
                if (Math.abs(key) == Math.abs(KEY_FIRE)) {
                    state = 0;
                } else if (key == Canvas.KEY_POUND) {
                    state = 20;
                } else {
                    if ( Math.abs(key) == Math.abs(KEY_SOFT_LEFT)) {
                        // The menu opens only when screenState is above 100. Before switching to
                        // 1700, screenState, state and debugMode are saved in savedScreenState,
                        // savedState and pausedDebugMode.
                        if (screenState <= 100) {
                            return;
                        } else {
                            savedScreenState = screenState;
                            savedState = state;
                            pausedDebugMode = debugMode;
                            screenState = SCREEN_PAUSE_MENU;
                            loadCornerImage();
                            state = 0;
                            debugMode = true;
                            menuCursor = 0;
                            repaint();
                            return;
                        }
                    } else if (moveCursor(key) == 1) {
                        drawBoard(backBuffer);
                        drawUnitInfo(backBuffer, -1);
                        drawFooter(graphics);
                        state = 30;
                    }
                }
                repaint();
                return;
            case 100:
                if ( Math.abs(key) == Math.abs(KEY_FIRE)) {
                    // Confirm is accepted only when the low two bits of flags are clear and bit 2
                    // or 3 is set. For example, flags 4 passes, while 5 and 0 do not.
                    if ((units[currentUnit].flags & 3) != 0 || (units[currentUnit].flags & 12) == 0) {
                        return;
                    } else {
                        // The chosen unit moves on screen 400 starting at state 0, which marks its
                        // reachable cells.
                        screenState = 400;
                        state = 0;
                        debugMode = false;
                    }
                } else {
                    if (key == Canvas.KEY_POUND) {
                        state = 20;
                    } else {
                        if ( Math.abs(key)==Math.abs(KEY_SOFT_LEFT)) {
                            if (screenState <= 100) {
                                return;
                            } else {
                                savedScreenState = screenState;
                                savedState = state;
                                pausedDebugMode = debugMode;
                                screenState = SCREEN_PAUSE_MENU;
                                loadCornerImage();
                                state = 0;
                                debugMode = true;
                                menuCursor = 0;
                                repaint();
                                return;
                            }
                        } else if (moveCursor(key) == 1) {
                            drawBoard(backBuffer);
                            drawUnitInfo(backBuffer, -1);
                            drawFooter(graphics);
                            state = 30;
                        }
                    }
                    repaint();
                    break;
                }
        }

    }

    // Checks the L-shaped path from the selected unit to (targetX, targetY):
    // returns 1 to move along x first, 2 to move along y first, -1 if no free path exists
    private int evaluateMove(int targetX, int targetY)
    {
        int x1 = 0;
        // Targets outside x 1 to 15 and y 0 to 15 are refused. Distance is not checked here, so
        // callers limit it themselves.
        if (targetX >= 1 && targetY >= 0 && targetX <= 15 && targetY <= 15) {
            int x2;
            int y2;
            int y1;
            int pathKind;
            // (x1, y1) and (x2, y2) are ordered so that x1 <= x2. pathKind records where the
            // target lies, with a smaller y counted as up: 1 up-left, 2 down-left, 3 left, 4
            // up-right, 5 down-right, 6 right, 7 straight up, 8 straight down.
            if (units[currentUnit].x > targetX) {
                x2 = units[currentUnit].x;
                y2 = units[currentUnit].y;
                x1 = targetX;
                y1 = targetY;
                if (units[currentUnit].y > targetY) {
                    pathKind = 1;
                } else if (units[currentUnit].y < targetY) {
                    pathKind = 2;
                } else {
                    pathKind = 3;
                }
            } else if (units[currentUnit].x < targetX) {
                x2 = targetX;
                y2 = targetY;
                x1 = units[currentUnit].x;
                y1 = units[currentUnit].y;
                if (units[currentUnit].y > targetY) {
                    pathKind = 4;
                } else if (units[currentUnit].y < targetY) {
                    pathKind = 5;
                } else {
                    pathKind = 6;
                }
            } else {
                x2 = targetX;
                if (units[currentUnit].y > targetY) {
                    y2 = targetY;
                    y1 = units[currentUnit].y;
                    pathKind = 7;
                } else {
                    // Same column and same row means the target is the unit's own cell, which
                    // counts as reachable along x.
                    if (units[currentUnit].y >= targetY) {
                        return 1;
                    }
                    y1 = targetY;
                    y2 = units[currentUnit].y;
                    pathKind = 8;
                }
            }
            // In every check a cell holding currentUnit is ignored, while any other unit or a flag
            // of 100 blocks. The target cell is checked too, so an occupied target is never
            // reachable.
            int blocked = 0;
            switch (pathKind) {
                case 1:
                case 5:
                    // First corner: along row y1 from x1 to x2, then along column x2. For kind 1
                    // that is the unit's column and then the target's row, so y goes first (2);
                    // for kind 5 it is the unit's row and then the target's column, so x goes
                    // first (1).
                    for (int x = x1; x <= x2; x++) {
                        int occupant = board.getValue(x, y1);
                        if (occupant != currentUnit) {
                            if (occupant != -1) {
                                blocked = 1;
                            }
                            if (board.getFlag(x, y1) == 100) {
                                blocked = 1;
                            }
                        }
                    }
                    if (blocked == 0) {
                        for (int y = y1; y <= y2; y++) {
                            int occupant = board.getValue(x2, y);
                            if (occupant != currentUnit) {
                                if (occupant != -1) {
                                    blocked = 1;
                                }
                                if (board.getFlag(x2, y) == 100) {
                                    blocked = 1;
                                }
                            }
                        }
                    }
                    if (blocked == 0) {
                        if (pathKind == 5) {
                            return 1;
                        }
                        return 2;
                    }
                    // Other corner: column x1, then row y2. If that is blocked too, no L-shaped
                    // path exists.
                    for (int y = y1; y <= y2; y++) {
                        int occupant = board.getValue(x1, y);
                        if (occupant != currentUnit) {
                            if (occupant != -1) {
                                return -1;
                            }
                            if (board.getFlag(x1, y) == 100) {
                                return -1;
                            }
                        }
                    }
                    for (int x = x1; x <= x2; x++) {
                        int occupant = board.getValue(x, y2);
                        if (occupant != currentUnit) {
                            if (occupant != -1) {
                                return -1;
                            }
                            if (board.getFlag(x, y2) == 100) {
                                return -1;
                            }
                        }
                    }
                    if (pathKind == 5) {
                        return 2;
                    }
                    return 1;
                case 2:
                case 4:
                    // Kinds 2 and 4 have y1 > y2, so the column is walked from y2 up to y1.
                    for (int x = x1; x <= x2; x++) {
                        int occupant = board.getValue(x, y1);
                        if (occupant != currentUnit) {
                            if (occupant != -1) {
                                blocked = 1;
                            }
                            if (board.getFlag(x, y1) == 100) {
                                blocked = 1;
                            }
                        }
                    }
                    if (blocked == 0) {
                        for (int y = y2; y <= y1; y++) {
                            int occupant = board.getValue(x2, y);
                            if (occupant != currentUnit) {
                                if (occupant != -1) {
                                    blocked = 1;
                                }
                                if (board.getFlag(x2, y) == 100) {
                                    blocked = 1;
                                }
                            }
                        }
                    }
                    if (blocked == 0) {
                        if (pathKind == 4) {
                            return 1;
                        }
                        return 2;
                    }
                    for (int y = y2; y <= y1; y++) {
                        int occupant = board.getValue(x1, y);
                        if (occupant != currentUnit) {
                            if (occupant != -1) {
                                return -1;
                            }
                            if (board.getFlag(x1, y) == 100) {
                                return -1;
                            }
                        }
                    }
                    for (int x = x1; x <= x2; x++) {
                        int occupant = board.getValue(x, y2);
                        if (occupant != currentUnit) {
                            if (occupant != -1) {
                                return -1;
                            }
                            if (board.getFlag(x, y2) == 100) {
                                return -1;
                            }
                        }
                    }
                    if (pathKind == 4) {
                        return 2;
                    }
                    return 1;
                case 3:
                case 6:
                    // Same row: only the straight run between the unit and the target matters.
                    for (int x = x1; x <= x2; x++) {
                        int occupant = board.getValue(x, y1);
                        if (occupant != currentUnit) {
                            if (occupant != -1) {
                                return -1;
                            }
                            if (board.getFlag(x, y1) == 100) {
                                return -1;
                            }
                        }
                    }
                    return 1;
                case 7:
                case 8:
                    for (int y = y2; y <= y1; y++) {
                        int occupant = board.getValue(x2, y);
                        if (occupant != currentUnit) {
                            if (occupant != -1) {
                                return -1;
                            }
                            if (board.getFlag(x2, y) == 100) {
                                return -1;
                            }
                        }
                    }
                    return 2;
                default:
                    return -1;
            }
        }
        return -1;
    }

    private int getMoveRange(int unitIndex)
    {
        // Two-step lookup from unitType to a move range. unitType 1 gives classIndex 3 and
        // moveRanges[3] = 4; unitType 0 gives moveRanges[0] = 3.
        return moveRanges[classIndex[units[unitIndex].unitType]];
    }

    // Marks every cell within the selected unit's move range that it can reach
    private void markReachable()
    {
        // Walks the diamond ring by ring: for distance d, each dx from -d to d pairs with dy = d -
        // |dx|, once below and once above. A range of 3 visits 1 + 4 + 8 + 12 = 25 cells, and
        // every cell with an L-shaped path gets flag 0.
        int unitX = units[currentUnit].x;
        int unitY = units[currentUnit].y;
        for (int dist = 0; dist <= moveRanges[classIndex[units[currentUnit].unitType]]; dist++) {
            for (int dx = -1 * dist; dx <= dist; dx++) {
                int dy = dist - absoluteValue(dx);
                int cellX = unitX + dx;
                int cellY = unitY + dy;
                if (cellX >= 0 && cellY >= 0 && cellX < 16 && cellY < 16 && evaluateMove(cellX, cellY) != -1) {
                    board.setFlag(cellX, cellY, 0);
                }
                if (dy != 0) {
                    int mirrorY = unitY + dy * -1;
                    if (cellX >= 0 && mirrorY >= 0 && cellX < 16 && mirrorY < 16 && evaluateMove(cellX, mirrorY) != -1) {
                        board.setFlag(cellX, mirrorY, 0);
                    }
                }
            }
        }
    }

    // Moves the selected unit one cell toward the cursor; returns 0 once it has arrived
    private int stepTowardCursor()
    {
        // Re-evaluates the path on every call, so the unit turns the corner once the first leg is
        // done. Each step clears the old grid cell before setting the new one, keeping a single
        // grid entry per unit. With no path the unit stays put and 1 is returned.
        int direction = evaluateMove(cursor.x, cursor.y);
        if (direction == 1) {
            if (cursor.x > units[currentUnit].x) {
                board.clearValue(units[currentUnit].x, units[currentUnit].y);
                units[currentUnit].x++;
                board.setValue(units[currentUnit].x, units[currentUnit].y, currentUnit);
            } else if (cursor.x < units[currentUnit].x) {
                board.clearValue(units[currentUnit].x, units[currentUnit].y);
                units[currentUnit].x--;
                board.setValue(units[currentUnit].x, units[currentUnit].y, currentUnit);
            }
        } else if (direction == 2) {
            if (cursor.y > units[currentUnit].y) {
                board.clearValue(units[currentUnit].x, units[currentUnit].y);
                units[currentUnit].y++;
                board.setValue(units[currentUnit].x, units[currentUnit].y, currentUnit);
            } else if (cursor.y < units[currentUnit].y) {
                board.clearValue(units[currentUnit].x, units[currentUnit].y);
                units[currentUnit].y--;
                board.setValue(units[currentUnit].x, units[currentUnit].y, currentUnit);
            }
        }
        if (units[currentUnit].x == cursor.x && units[currentUnit].y == cursor.y) {
            // On the automatic turn (screen 1100), arrival also chooses what follows:
            // pendingAction 1 ends the unit's action on screen 1300, and anything else plays the
            // attack on screen 1200.
            if (screenState == 1100) {
                viewX = units[currentUnit].x;
                viewY = units[currentUnit].y;
                if (pendingAction == 1) {
                    screenState = 1300;
                    state = 0;
                } else {
                    screenState = 1200;
                    state = 0;
                }
            }
            return 0;
        }
        return 1;
    }

    // Puts the selected unit back on the cell saved in lastCursor
    private void restoreMove(Graphics graphics, int nextScreenState)
    {
        cursor.x = lastCursor & 0xff;
        cursor.y = lastCursor >> 8;
        // Once per run, a saved cell of (0, 0) is replaced by (3, 5), where setupLevel puts the
        // first squad member.
        if (initialized == 0 && cursor.x == 0 && cursor.y == 0) {
            cursor.x = 3;
            cursor.y = 5;
            initialized = 1;
        }
        board.clearValue(units[currentUnit].x, units[currentUnit].y);
        units[currentUnit].x = cursor.x;
        units[currentUnit].y = cursor.y;
        board.setValue(units[currentUnit].x, units[currentUnit].y, currentUnit);
        viewX = cursor.x;
        viewY = cursor.y;
        state = 0;
        // The caller picks the next screen; every caller passes 300, which returns to unit
        // selection.
        screenState = nextScreenState;
    }

    /**
     * Paints screen 400. State 0 marks the reachable cells and draws the board, then, like state
     * 50, settles in state 100, where the cursor moves. State 300 walks the unit one cell per
     * paint and opens the action menu on screen 500 once it arrives.
     */
    private void updateMoveState(Graphics graphics)
    {
        System.gc();
        switch (state) {
            case 0:
                debugMode = true;
                markReachable();
                drawBoard(backBuffer);
                drawUnitInfo(backBuffer, -1);
                drawFooter(graphics);
                drawBackBuffer(graphics);
            case 50:
                state = 100;
                break;
            case 100:
                break;
            case 300:
                {
                    int moving = stepTowardCursor();
                    viewX = units[currentUnit].x;
                    viewY = units[currentUnit].y;
                    // Flags are cleared on every step, so the reachable marks vanish as soon as
                    // walking starts.
                    board.clearFlags();
                    drawBoard(backBuffer);
                    drawUnitInfo(backBuffer, currentUnit);
                    drawFooter(graphics);
                    // The action menu opens with entry 1, the upper icon, highlighted.
                    pendingAction = 1;
                    drawBackBuffer(graphics);
                    if (moving == 0) {
                        graphics.translate(offsetX, offsetY);
                        drawActionMenu(graphics, pendingAction);
                        screenState = 500;
                        state = 0;
                        repaint();
                    }
                    return;
                }
            default:
                return;
        }
        drawBackBuffer(graphics);
        graphics.translate(offsetX, offsetY);
        // scanIndex is reused to hold the unit under the cursor.
        scanIndex = board.getValue(cursor.x, cursor.y);
        if (scanIndex != -1) {
            drawUnitInfo(backBuffer, scanIndex);
            drawBackBuffer(graphics);
        }
        drawBoardCursor(graphics);
    }

    /**
     * Keys for screen 400 in state 100. The right soft key puts the unit back and returns to
     * screen 300. Fire starts the walk if the cursor is within the unit's move range and an
     * L-shaped path exists. Other keys move the cursor.
     */
    private void handleSelect(Graphics graphics, int key)
    {
        switch (state) {
        case 100:
            if ( Math.abs(key)==Math.abs(KEY_SOFT_RIGHT)) {
                restoreMove(graphics, 300);
                board.clearFlags();
            } else if ( Math.abs(key) == Math.abs(KEY_FIRE)) {
                // Manhattan distance against the same range markReachable used; for example, from
                // (3, 5) with range 3 the cell (5, 6) is allowed and (6, 6) is not.
                if (  absoluteValue(units[currentUnit].x - cursor.x) + absoluteValue(units[currentUnit].y - cursor.y) > moveRanges[classIndex[units[currentUnit].unitType]] ) {
                    return;
                }
                if (evaluateMove(cursor.x, cursor.y) == -1) {
                    return;
                }

                // 300 is the state in which updateMoveState walks the unit one cell per call.
                state = 300;

            } else if (moveCursor(key) == 1) {
                drawBoard(backBuffer);
                drawUnitInfo(backBuffer, -1);
                drawFooter(graphics);
                // 50 makes updateMoveState redraw once and then return to 100.
                state = 50;
            }
            repaint();
            break;
        }
    }

    /**
     * Returns the unit on (targetX, targetY) when that cell lies in the unit's own row or column,
     * 1 to maxDirect cells away. Diagonal cells and the unit's own cell give -1. Example: from (5,
     * 5) with maxDirect 2, (5, 7) qualifies and (6, 6) does not.
     */
    private int findTargetInLine(int targetX, int targetY, int maxDirect)
    {
        int absX = absoluteValue(units[currentUnit].x - targetX);
        int absY = absoluteValue(units[currentUnit].y - targetY);

        int occupant = board.getValue(targetX, targetY);
        if (absX == 0 && absY <= maxDirect) {
            if (absY != 0) {
                if (occupant != -1) {
                    return occupant;
                }
            }
        } else if (absY == 0 && absX <= maxDirect && absX != 0 && occupant != -1) {
                return occupant;
        }
        return -1;
    }

	// Returns the board value at (x, y) when it lies within range of the current unit, else -1.
	private int findTarget(int x, int y, int range) {
		int dx = absoluteValue(units[currentUnit].x - x);
		int dy = absoluteValue(units[currentUnit].y - y);
		int value = board.getValue(x, y);
		if (dx == 0 && dy <= range && dy != 0 && value != -1) {
			return value;
		}
		if (dy == 0 && dx <= range && dx != 0 && value != -1) {
			return value;
		}
		// Together the tests accept any occupied cell at Manhattan distance 1 to range; with range
		// 2 that includes both (x + 2, y) and (x + 1, y + 1).
		if (Math.abs(dx) + Math.abs(dy) <= range && Math.abs(dx) + Math.abs(dy) != 0 && value != -1) {
			return value;
		}
		return -1;
	}
	/**
	 * Draws four icons around the acting unit (left, right, above and below), then redraws the
	 * chosen one with its highlighted image and writes its label. The directions match
	 * handleKeyPress: up 1, down 0, left 2, right 3. anchorX and anchorY are left pointing at this
	 * menu, and handlePointer and pointerDragged hit-test against them.
	 */
	private void drawActionMenu(Graphics graphics, int selectedAction) {
		String label = "";
		computeTileAnchor(units[currentUnit].x, units[currentUnit].y, -10, -30);
		drawImageAt(graphics, anchorX - 20, anchorY, actionIcons[0]);
		drawImageAt(graphics, anchorX + 20, anchorY, actionIcons[1]);
		drawImageAt(graphics, anchorX, anchorY - 20, actionIcons[2]);
		drawImageAt(graphics, anchorX, anchorY + 20, actionIcons[6]);
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		switch (selectedAction) {
		case 0:
			drawImageAt(graphics, anchorX, anchorY + 20, actionIcons[7]);
			label = "\u7269\u54c1";
			break;
		case 1:
			drawImageAt(graphics, anchorX, anchorY - 20, actionIcons[5]);
			label = "\u7b49\u5f85";
			break;
		case 2:
			drawImageAt(graphics, anchorX - 20, anchorY, actionIcons[3]);
			label = "\u653b\u51fb";
			break;
		case 3:
			drawImageAt(graphics, anchorX + 20, anchorY, actionIcons[4]);
			label = "\u6280\u80fd";
			break;
		}
		drawOutlinedText(graphics, anchorX - 3, anchorY + 30, label);
		this.repaint();
	}
	// A negative range marks a straight cross around the current unit; otherwise the diamond edge at that distance.
	private void markRange(int range) {
		int x = units[currentUnit].x;
		int y = units[currentUnit].y;
		if (range < 0) {
			// For range -1 the offsets run -2, -1, 1, 2, and for -2 they run -3 to 3 without 0, so
			// the cross has arms of length |range| + 1.
			for (int offset = range - 1; offset < range * -1 +2; offset++) {
				if (offset != 0) {
					int tileX = offset + x;
					int tileY = y;
					if (tileX >= 0 && tileY >= 0 && tileX < 16 && tileY < 16) {
						board.setFlag(tileX, tileY, 1);
					}
				}
			}
			for (int offset = range - 1; offset < range * -1 +2; offset++) {
				if (offset != 0) {
					int tileX = x;
					int tileY = offset + y;
					if (tileX >= 0 && tileY >= 0 && tileX < 16 && tileY < 16) {
						board.setFlag(tileX, tileY, 1);
					}
				}
			}
			return;
		}
		// Range 0 marks only the unit's own cell, and range 2 marks the eight cells at distance
		// exactly 2. Cells get flag 1, which drawBoard shows with barImages[3].
		for (int offset = -1 * range; offset <= range; offset++) {
			int remaining = range - absoluteValue(offset);
			int tileX = x + offset;
			int tileY = y + remaining;
			if (tileX >= 0 && tileY >= 0 && tileX < 16 && tileY < 16) {
				board.setFlag(tileX, tileY, 1);
			}
			int mirroredY = y + remaining * -1;
			if (tileX >= 0 && mirroredY >= 0 && tileX < 16 && mirroredY < 16) {
				board.setFlag(tileX, mirroredY, 1);
			}
		}
	}
	/**
	 * Paints the 100 by 70 battle backdrop at statusPanelX, from y 65 to 135. It has coloured
	 * bands with barImages[2] scattered on the upper ones, a row of barImages[0] tiles, and a
	 * strip of barImages[1] along the bottom.
	 */
	private void drawStatusPanel(Graphics graphics, int mode) {
		int baseY = 100;
		graphics.setColor(146, 255, 255);
		graphics.fillRect(statusPanelX, baseY - 35, 99, 15);
		graphics.setColor(109, 146, 0);
		graphics.fillRect(statusPanelX, baseY + 25, 99, 10);
		for (int column = 0; column < 10; column++) {
			graphics.drawImage(barImages[1],statusPanelX + column * 10, baseY + 26, 0);
		}
		graphics.drawImage(barImages[2],statusPanelX + 10, baseY - 33, 0);
		graphics.drawImage(barImages[2],statusPanelX + 77, baseY - 33, 0);
		graphics.drawImage(barImages[2],statusPanelX + 83, baseY - 34, 0);
		graphics.setColor(0);
		graphics.drawRect(statusPanelX, baseY - 35, 99, 69);
		int innerX = statusPanelX + 1;
		graphics.setColor(219, 255, 255);
		graphics.fillRect(innerX, baseY - 20, 98, 10);
		graphics.setColor(109, 255, 255);
		graphics.fillRect(innerX, baseY - 10, 98, 10);
		graphics.setColor(255, 255, 255);
		graphics.fillRect(innerX, baseY, 98, 6);
		graphics.drawImage(barImages[2], innerX + 6, baseY - 16, 0);
		graphics.drawImage(barImages[2], innerX + 17, baseY - 13, 0);
		graphics.drawImage(barImages[2], innerX + 66, baseY - 13, 0);
		graphics.drawImage(barImages[2], innerX + 77, baseY - 16, 0);
		graphics.drawImage(barImages[2], innerX + 83, baseY - 17, 0);
		for (int tile = 0; tile < 7; tile++) {
			graphics.drawImage(barImages[0], innerX + tile * 14, baseY - 4, 0);
		}
		graphics.setColor(109, 109, 85);
		graphics.drawLine(innerX, baseY + 6, innerX + 98, baseY + 6);
		graphics.setColor(73, 219, 0);
		graphics.fillRect(innerX, baseY + 7, 98, 3);
		graphics.setColor(73, 182, 85);
		graphics.fillRect(innerX, baseY + 10, 98, 5);
		graphics.setColor(73, 146, 85);
		graphics.fillRect(innerX, baseY + 15, 98, 10);
	}

    /**
     * This is indexed by unitType. Role 3 (types 1, 6, 8) selects an alternate skill
     * list. Roles 1 and 2 choose which message drawSkills shows when there is no list.
     */
    private static final short[] roleByType = new short[]{0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0};
    private int pendingIndex;

    // Draws one frame of the animation for the given battle action
    private void drawAction(Graphics graphics, int frame, int action) {
        // rowY puts both fighters at y 93, and originX is the panel's centre, 50 pixels in.
        int baseY = 100;
        int originX = statusPanelX + 50;
        if (frame == 0) {
            // Frame 0 paints the backdrop into backBuffer, which every frame copies to the screen
            // before drawing the fighters.
            drawStatusPanel(backBuffer, action);
        }

        drawFooter(graphics);
        drawBackBuffer(graphics);
        // Footer and back buffer are drawn before this shift and stay in place. Everything below is
        // relative to (offsetX, offsetY), and the shift is not undone before the method returns.
        graphics.translate(offsetX, offsetY);

        int rowY = baseY - 7;
        int rowY2 = rowY + 15;

        // Each action runs a fixed frame timeline, driven by the frame number the caller passes.
        // Actions not listed here draw only the footer and back buffer.
        switch (action) {
            case 0:
            case 4: {
                if (frame == 0) {
                    delay = 50;
                }
                // Frames 0 to 4 slide the attacker right 6 pixels a frame, from originX - 45 to
                // originX - 21. Frame 5 shows the strike pose, and frames 6 to 8 slide it back 6
                // pixels a frame.
                if (frame < 5) {
                    // unitImages[unitType] is the normal pose and unitImages[unitType + 16] the strike
                    // pose, so with unitType up to 15 unitImages needs 32 entries.
                    graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 45 + frame * 6,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                } else if (frame == 5) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType + 16],
                            originX - 45 + frame * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType],
                            originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);

                    if (action == 4) {
                        graphics.drawImage(frameImages[6], originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(effectImages[0], originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 5, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (frame < 9) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType],
                            originX - 21 - (frame - 5) * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    if (action == 4) {
                        graphics.drawImage(frameImages[6], originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(effectImages[0], originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 5, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 45, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    switch (frame) {
                        case 9: {
                            delay = 300;
                            damage = (getUnitStat(currentUnit, 2) - getUnitStat(targetUnit, 3) + 0);
                            if (action == 4) {
                                damage = calcDamage(currentUnit, targetUnit, action);
                            } else {
                                damage = calcDamage(currentUnit, targetUnit, action);
                            }
                            // Moves the attacker's levelExp by a step based on how far the target's
                            // upper part (levelExp >> 8) is above the attacker's. The step is
                            // clamped to 1..20. Example: target 5 and attacker 3 give 2*(5-3+2)+8
                            // = 16. Equal values give 12. An attacker 6 higher gives 0, which is
                            // raised to 1. The step lands in the low 8 bits and carries into the
                            // upper part once those pass 255.
                            animStep = 2 * ((units[targetUnit].levelExp >> 8) - (units[currentUnit].levelExp >> 8) + 2) + 8;
                            animStep = animStep > 20 ? 20 : animStep;
                            animStep = animStep < 1 ? 1 : animStep;
                            units[currentUnit].levelExp += animStep;
                            break;
                        }
                        case 12:
                            screenState = 600;
                            // state is set to -1 because the paint handler adds 1 right after this
                            // returns, so screen 600 starts at state 0.
                            state = -1;
                            break;
                        default:
                            drawOutlinedText(graphics, originX + 20, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }
            // Action 1 puts the target on the left. The attacker slides left 5 px a frame, from
            // originX+15 to originX-10, strikes at originX-15 on frame 6, and returns through
            // frame 11. Damage is computed on 12 and shown on 13-14. Frame 15 sets screenState
            // 1300 and state 0. levelExp is not changed.
            case 1: {
                if (frame == 0) {
                    delay = 50;
                }

                if (frame < 6) {
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[currentUnit].unitType],
                            originX + 15 - frame * 5, rowY, Graphics.TOP | Graphics.LEFT);
                } else if (frame == 6) {
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[currentUnit].unitType + 16], originX - 15,
                            rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX - 45 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                } else if (frame < 12) {
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[currentUnit].unitType],
                            originX - 15 + (frame - 6) * 5, rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX - 45 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[currentUnit].unitType],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    switch (frame) {
                        case 12:
                            delay = 300;
                            damage = calcDamage(currentUnit, targetUnit, action);
                            break;
                        case 15:
                            // drawAttackAnim adds 1 before drawing rather than after, so the state
                            // 0 set here stays 0 for screen 1300.
                            screenState = 1300;
                            state = 0;
                            break;
                        default:
                            drawOutlinedText(graphics, originX - 40, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }
            // Action 2: the attacker on the right holds the strike pose while frameImages[5] flies
            // left 5 pixels a frame from originX + 10 at frame 3. The hit shows on frames 8 to 11,
            // damage comes on 12, the number on 13 to 15, and frame 16 ends on screen 1300.
            case 2: {
                if (frame == 0) {
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[currentUnit].unitType],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                } else {
                    delay = 50;
                    if (frame < 3) {
                        graphics.drawImage(unitImages[units[targetUnit].unitType], originX - 40,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(unitImages[units[currentUnit].unitType + 16],
                                originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                    } else if (frame < 8) {
                        graphics.drawImage(unitImages[units[targetUnit].unitType], originX - 40,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(unitImages[units[currentUnit].unitType + 16],
                                originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                        graphics.drawImage(frameImages[5], originX + 15 - (frame - 2) * 5, rowY + 10,
                                Graphics.TOP | Graphics.LEFT);
                    } else if (frame < 12) {
                        graphics.drawImage(unitImages[units[targetUnit].unitType], originX - 45,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(unitImages[units[currentUnit].unitType],
                                originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                        graphics.drawImage(effectImages[0], originX - 45 + 2, rowY,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX - 33, rowY,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX - 33, rowY + 5,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(unitImages[units[targetUnit].unitType], originX - 45,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(unitImages[units[currentUnit].unitType],
                                originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                        switch (frame) {
                            case 12:
                                damage = calcDamage(currentUnit, targetUnit, action);
                                break;
                            case 16:
                                screenState = 1300;
                                state = 0;
                                delay = 300;
                                break;
                            default:
                                drawOutlinedText(graphics, originX - 40, rowY,
                                        new StringBuffer().append(damage).append("").toString());
                                break;
                        }
                    }
                }
                break;
            }
            // This follows action 0, except that frame 9 advances comboCount. Values 1 and 2 set
            // state 610, while a third step wraps it to 0 and leaves state as it was. Damage comes
            // on frame 10 and the end on 13.
            case 3: {
                if (frame == 0) {
                    delay = 50;
                }
                if (frame < 5) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType],
                            originX - 45 + frame * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                } else if (frame == 5) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType + 16],
                            originX - 45 + frame * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType],
                            originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX + 15 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                } else if (frame < 9) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType],
                            originX - 21 - (frame - 5) * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX + 15 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 45, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                    switch (frame) {
                        case 9:
                            // Each pass restarts at state 610, which the caller's increment turns
                            // into frame 1, so frame 0's backdrop is not redrawn. comboCount goes
                            // 1, 2 and then wraps to 0 on the third pass, which continues to the
                            // damage frame: three strikes, one damage roll.
                            this.comboCount++;
                            if (this.comboCount > 2) {
                                this.comboCount = 0;
                                break;
                            } else {
                                this.state = 610;
                                break;
                            }
                        case 10:
                            delay = 300;
                            damage = calcDamage(currentUnit, targetUnit, action);
                            animStep = 2 * ((units[targetUnit].levelExp >> 8) - (units[currentUnit].levelExp >> 8)) + 8;
                            animStep = animStep > 20 ? 20 : animStep;
                            animStep = animStep < 1 ? 1 : animStep;
                            units[currentUnit].levelExp += animStep;
                            break;
                        case 13:
                            screenState = 600;
                            state = -1;
                            break;
                        default:
                            drawOutlinedText(graphics, originX + 20, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }
            // Action 5 keeps both fighters still. frameImages[0] drops from rowY - 40 to rowY - 35
            // on frames 1 and 2, frameImages[1] jitters one pixel on frames 3 to 5, damage comes
            // on 6 and the number on 7 and 8.
            case 5: {
                if (frame == 0) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                    delay = 50;
                } else if (frame < 3) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX + 15,
                            rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(frameImages[0], originX + 5 + 5, rowY - 30 + (frame - 3) * 5,
                            Graphics.TOP | Graphics.LEFT);
                } else if (frame < 6) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX + 15,
                            rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(frameImages[1], originX + 7 + frame % 2 + 5, rowY - 27,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 40, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    switch (frame) {
                        case 6:
                            delay = 300;
                            damage = calcDamage(currentUnit, targetUnit, action);
                            animStep = 2 * ((units[targetUnit].levelExp >> 8) - (units[currentUnit].levelExp >> 8)) + 8;
                            animStep = animStep > 20 ? 20 : animStep;
                            animStep = animStep < 1 ? 1 : animStep;
                            units[currentUnit].levelExp += animStep;
                            break;
                        case 9:
                            screenState = 600;
                            state = -1;
                            break;
                        default:
                            drawOutlinedText(graphics, originX + 20, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }
            // Frames 3 to 7 send a missile right 6 pixels a frame along rowY2, using
            // frameImages[4] for action 10 and frameImages[2] otherwise. Frames 8 to 11 show the
            // hit.
            case 6:
            case 10:
            case 11: {
                if (frame == 0) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                } else {
                    delay = 50;
                    if (frame < 3) {
                        graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 40,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(unitImages[units[targetUnit].unitType], originX + 15,
                                rowY, Graphics.TOP | Graphics.LEFT);
                    } else if (frame < 8) {
                        graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 40,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(unitImages[units[targetUnit].unitType], originX + 15,
                                rowY, Graphics.TOP | Graphics.LEFT);

                        if (action == 10) {
                            graphics.drawImage(frameImages[4], originX - 45 + frame * 6, rowY2,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(frameImages[2], originX - 45 + frame * 6, rowY2,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (frame < 12) {
                        graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 45, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(unitImages[units[targetUnit].unitType], originX + 15 + 2,
                                rowY, Graphics.TOP | Graphics.LEFT);

                        graphics.drawImage(effectImages[0], originX + 2 + 25, rowY,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 2 + 25 - 2, rowY,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 2 + 25, rowY + 5,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 45,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(unitImages[units[targetUnit].unitType],
                                originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                        switch (frame) {
                            case 12:
                                // Only action 11 advances comboCount here. For actions 6 and 10,
                                // frame 12 draws nothing extra and shows no number.
                                if (action == 11) {
                                    this.comboCount++;
                                    if (this.comboCount > 2) {
                                        this.comboCount = 0;
                                        break;
                                    } else {
                                        // As in action 3, state 610 becomes frame 1 after the
                                        // caller's increment.
                                        this.state = 610;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            case 13:
                                delay = 300;
                                damage = (getUnitStat(currentUnit, 2) - getUnitStat(targetUnit, 3) + 0);
                                if (action == 6) {
                                    damage = calcDamage(currentUnit, targetUnit, action);
                                } else {
                                    damage = calcDamage(currentUnit, targetUnit, action);
                                }
                                animStep = 2 * ((units[targetUnit].levelExp >> 8) - (units[currentUnit].levelExp >> 8) + 2) + 8;
                                animStep = animStep > 20 ? 20 : animStep;
                                animStep = animStep < 1 ? 1 : animStep;
                                units[currentUnit].levelExp += animStep;
                                break;
                            case 17:
                                screenState = 600;
                                state = -1;
                                break;
                            default:
                                drawOutlinedText(graphics, originX + 20, rowY,
                                        new StringBuffer().append(damage).append("").toString());
                                break;
                        }
                    }
                }
                break;
            }
            // This uses the same motion as action 1. Frame 12 advances comboCount and sets state
            // 600 (not 610) while comboCount is 1 or 2. Damage comes on frame 13, and frame 16
            // ends with screenState 1300.
            case 7:
            case 8: {
                if (frame == 0) {
                    delay = 50;
                }

                if (frame < 6) {
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[currentUnit].unitType],
                            originX + 15 - frame * 5, rowY, Graphics.TOP | Graphics.LEFT);
                } else if (frame == 6) {
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[currentUnit].unitType + 16], originX - 15,
                            rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX - 45 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                } else if (frame < 12) {
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[currentUnit].unitType],
                            originX - 15 + (frame - 6) * 5, rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX - 45 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[currentUnit].unitType],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    switch (frame) {
                        case 12:
                            this.comboCount++;
                            if (this.comboCount > 2) {
                                this.comboCount = 0;
                                break;
                            } else {
                                // drawAttackAnim adds 1 before drawing, so 600 resumes as state
                                // 601, which it draws as frame 0 of action 7's timeline.
                                this.state = 600;
                                break;
                            }
                        case 13:
                            delay = 300;
                            if (action == 7) {
                                damage = calcDamage(currentUnit, targetUnit, action);
                            } else {
                                damage = calcDamage(currentUnit, targetUnit, action);
                            }
                            break;
                        case 16:
                            screenState = 1300;
                            state = 0;
                            break;
                        default:
                            drawOutlinedText(graphics, originX - 40, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }

            // Frame 0 shows the attacker already in strike pose and keeps the previous delay.
            // Frames 1-2 place frameImages[0] above the attacker (rowY-40, then rowY-35), and 3-5
            // show frameImages[1]. Damage comes on frame 6, and frame 9 ends with screenState
            // 1300, leaving levelExp untouched.
            case 9: {
                if (frame == 0) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType + 16], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX + 15,
                            rowY, Graphics.TOP | Graphics.LEFT);
                } else if (frame < 3) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX + 15,
                            rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(frameImages[0], originX - 40 - 5, rowY - 30 + (frame - 3) * 5,
                            Graphics.TOP | Graphics.LEFT);
                } else if (frame < 6) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX + 15,
                            rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(frameImages[1], originX - 44 + frame % 2 + 5, rowY - 27,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    switch (frame) {
                        case 6:
                            delay = 300;
                            damage = calcDamage(currentUnit, targetUnit, action);
                            break;
                        case 9:
                            screenState = 1300;
                            state = 0;
                            break;
                        default:
                            drawOutlinedText(graphics, originX + 20, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }
            // Action 19 follows action 0's motion, adding a white flash, three red rings and four
            // hit images on frame 5. Damage and experience come on frame 9.
            case 19: {
                if (frame == 0) {
                    delay = 50;
                }
                if (frame < 5) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType],
                            originX - 45 + frame * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                } else if (frame == 5) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(originX - 50, rowY - 35, 99, 69);
                    graphics.drawImage(unitImages[units[currentUnit].unitType + 16],
                            originX - 45 + frame * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType],
                            originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.setColor(0xff0000);
                    graphics.drawArc(originX + 8, rowY - 5, 35, 35, 0, 360);
                    graphics.drawArc(originX + 7, rowY - 6, 37, 37, 0, 360);
                    graphics.drawArc(originX + 1, rowY - 12, 50, 50, 0, 360);

                    graphics.drawImage(effectImages[0], originX + 15 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[0], originX + 13, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 23, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 23, rowY + 3,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[0], originX + 15, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 25, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 25, rowY + 1,
                            Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX + 15 + 2, rowY - 2,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY - 2,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 3,
                            Graphics.TOP | Graphics.LEFT);
                } else if (frame < 9) {
                    graphics.drawImage(unitImages[units[currentUnit].unitType],
                            originX - 21 - (frame - 5) * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    if (action == 4) {
                        graphics.drawImage(frameImages[6], originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(effectImages[0], originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 5, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    graphics.drawImage(unitImages[units[currentUnit].unitType], originX - 45, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(unitImages[units[targetUnit].unitType], originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    switch (frame) {
                        case 9:
                            delay = 300;
                            damage = calcDamage(currentUnit, targetUnit, action);
                            animStep = 2 * ((units[targetUnit].levelExp >> 8) - (units[currentUnit].levelExp >> 8) + 2) + 8;
                            animStep = animStep > 20 ? 20 : animStep;
                            animStep = animStep < 1 ? 1 : animStep;
                            units[currentUnit].levelExp += animStep;
                            break;
                        case 12:
                            screenState = 600;
                            state = -1;
                            break;
                        default:
                            drawOutlinedText(graphics, originX + 20, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns 2 for units whose categoryByType is 1 (types 5, 7 and 11) and 1 otherwise.
     * chooseMoveTarget uses it as the distance to keep from the target.
     */
    private int getClassFactor(int unitIndex) {
        return categoryByType[units[unitIndex].unitType] == 1 ? 2 : 1;
    }

    // Draws the skill list of the current unit; returns -1 when no skill is available
    private int drawSkills(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // This reads the upper part of levelExp, the same bits that the hit frames raise once their
        // step carries over.
        actionTotal = units[currentUnit].levelExp >> 8;
        // damage holds the skill count; paintSkillMenu and handleKeyPress use it as the menu
        // length.
        damage = getSkillCount(currentUnit);
        if (damage > 0) {
            drawPanel(graphics, panelX, 32 + 4, 2);
            for (int i = 0; i < damage; ++i) {
                // Types with role 3 list skills from skillNames[2]. Type 6 also has role 3, so it
                // is excluded here to reach its own list from index 4 below. All other types start
                // at 0. Name and cost share one index, so the base plus the count must stay under
                // 6, the length of skillCosts.
                if (roleByType[units[currentUnit].unitType] == 3 && units[currentUnit].unitType != 6) {
                    drawOutlinedText(graphics, panelX + 30, lineHeight * i - 2 + 30,
                            skillNames[2 + i]);
                    drawOutlinedText(graphics, panelX + 48 + 30 + 20, lineHeight * i - 2 + 30,
                            new StringBuffer().append("气 ").append(skillCosts[2 + i]).toString());
                    continue;
                }
                if (units[currentUnit].unitType == 6) {
                    drawOutlinedText(graphics, panelX + 30, lineHeight * i - 2 + 30,
                            skillNames[4 + i]);
                    drawOutlinedText(graphics, panelX + 48 + 30 + 20, lineHeight * i - 2 + 30,
                            new StringBuffer().append("气 ").append(skillCosts[4 + i]).toString());
                    continue;
                }
                drawOutlinedText(graphics, panelX + 30, lineHeight * i - 2 + 30,
                        skillNames[i]);
                drawOutlinedText(graphics, panelX + 48 + 30 + 20, lineHeight * i - 2 + 30,
                        new StringBuffer().append("气 ").append(skillCosts[i]).toString());
            }
            return 0;
        }
        drawSelectionBox(graphics, 60, 60, lineHeight * 4, lineHeight + 10);
        if (roleByType[units[currentUnit].unitType] != 1 && roleByType[units[currentUnit].unitType] != 2) {
            drawOutlinedText(graphics, 60 + lineHeight, 50 + 5, "气不足");
        } else {
            drawOutlinedText(graphics, 60 + lineHeight, 50 + 5, "无技能");
        }
        return -1;
    }

	/**
	 * Indexed by a unit's unitType, so unitType must stay within 0-15. Value 2 selects alternate
	 * sprite sets and an extra markRange pass. Value 3 selects the branches that target units with
	 * unitType below slotCount.
	 */
	private static final short[] classTable = {
            0,
            3,
            1,
            1,
            0,
            2,
            3,
    		2,
            3,
            0,
            1,
            2,
            0,
            0,
            0,
            0
        };

	/**
	 * 按状态范围分派绘制
	 */
	private void paintByState(Graphics g)
	{
		// State ranges pick the handler. Below 300: the action menu and the plain attack (240 on).
		// Below 700: the skill list and the combo skill (610 on). Below 800: the second skill or
		// heal (710 on, 760 to 769). Below 900: action 5 (810 on). Anything higher: action 19 (910
		// on).
		System.gc();
		if(state < 300)
		{
			paintPlayerTurn(g);
		}
		else if(state < 700)
		{
			paintSkillMenu(g);
		}
		else if(state < 800)
		{
			paintAttackTurn(g);
		}
		else if(state < 900)
		{
			paintSpecialTurn(g);
		}
		else
		{
			paintCriticalStrike(g);
		}
	}

	private void paintPlayerTurn(Graphics g)
	{
		switch(state)
		{
		case 0:// 行动选择菜单
		{
			drawFooter(g);
			drawBackBuffer(g);
			g.translate(offsetX, offsetY);
			drawActionMenu(g, pendingAction);
			return;
		}
		// Target picking after choosing to attack: the board with the marked range, info for the
		// cell under the cursor, and the cursor.
		case 200:
		{
			drawFooter(g);
			drawBackBuffer(g);
			g.translate(offsetX, offsetY);
			// actionTotal is reused here to hold the unit under the cursor.
			actionTotal = board.getValue(cursor.x, cursor.y);
			drawUnitInfo(backBuffer, actionTotal);
			drawBackBuffer(g);
			drawBoardCursor(g);
			return;
		}
		// States from 240 are animation frames, with frame = state - 240. Class 2 units use the
		// ranged action 6 and all others action 0; the increment after drawAction drives the next
		// frame.
		default:
            if (classTable[units[currentUnit].unitType] == 2) {
				drawAction(g, state - 240, 6);
			} else {
				drawAction(g, state - 240, 0);
			}
			state++;
			return;
		}
	}

	private void paintSkillMenu(Graphics g)
	{
		switch(state)
		{
		// Opening the skill list. If no skill is usable, the message state 505 is shown for three
		// paints (505, 506, 507) and 508 returns to the action menu; otherwise state 510 waits for
		// a choice.
		case 500:
			drawFooter(g);
			drawBackBuffer(g);
			g.translate(offsetX, offsetY);
			menuCursor2 = 0;
			damage = 0;
			if(drawSkills(g) == -1)
			{
				debugMode = false;
				state = 505;
			}
			else
			{
				state = 510;
				drawImageAt(g, panelX + 10, 40, cursorImage);
			}
			return;

		case 505:
			drawFooter(g);
			drawBackBuffer(g);
			drawSkills(g);
			break;

		case 506:
		case 507:
			break;

		case 510:
			drawFooter(g);
			drawBackBuffer(g);
			drawSkills(g);
			// The cursor's y follows menuCursor2: row 0 sits at 40 and each further row lineHeight
			// lower.
			drawImageAt(g, panelX + 10, 10 + lineHeight * menuCursor2 + 30, cursorImage);
			return;

		case 600:
			drawFooter(g);
			drawBackBuffer(g);
			g.translate(offsetX, offsetY);
			actionTotal = board.getValue(cursor.x, cursor.y);
			if(actionTotal != -1)
			{
				drawUnitInfo(backBuffer, actionTotal);
				drawBackBuffer(g);
			}
			drawBoardCursor(g);
			return;

		default:
			drawFooter(g);
            if (classTable[units[currentUnit].unitType] == 2) {
				drawAction(g, state - 610, 11);
			} else {
				drawAction(g, state - 610, 3);
			}
			state++;
			return;
		}
		// Only states 505 to 507 reach this point, and 508 goes back to state 0.
		state++;
        if (state == 508) {
			state = 0;
		}
	}

	private void paintAttackTurn(Graphics g)
	{
		switch(state)
		{
		case 700:
			damage = 0;
			scanIndex = 1;
			drawFooter(g);
			drawBackBuffer(g);
			g.translate(offsetX, offsetY);
			actionTotal = board.getValue(cursor.x, cursor.y);
            if (actionTotal != -1) {
				drawUnitInfo(backBuffer, actionTotal);
				drawBackBuffer(g);
			}
			drawBoardCursor(g);
			return;

		// Heal effect: frameImages[3] is drawn above the target for four paints, 764 and 765
		// pause, and 766 applies the heal.
		case 760:
		case 761:
		case 762:
		case 763:
		{
			drawFooter(g);
			drawBackBuffer(g);
			g.translate(offsetX, offsetY);
			computeTileAnchor(units[targetUnit].x, units[targetUnit].y, -15, -45);
			g.drawImage(frameImages[3], anchorX + 3, anchorY + 10, 0);
			break;
		}
		case 764:
		case 765:
			break;

		case 766: // 显示恢复数值
			drawFooter(g);
			drawBackBuffer(g);
			g.translate(offsetX, offsetY);
			scanIndex = units[targetUnit].hp;
			// menuCursor2 carries the heal amount set when the target was chosen: 40 for the first
			// skill and 80 for the second. Example: hp 90 with a maximum of 100 and a heal of 40
			// gives hp 100 and shows 10.
			units[targetUnit].hp += menuCursor2;
			if(units[targetUnit].hp > getUnitStat(targetUnit, 0))
			{
				units[targetUnit].hp = getUnitStat(targetUnit, 0);
			}
			scanIndex = units[targetUnit].hp - scanIndex;
            // An amount of 40, set by state 600, costs skillCosts[2] (30) from mp. Any other
            // amount, such as the 80 set by state 700, costs skillCosts[3] (70).
            if (menuCursor2 == 40) {
				units[currentUnit].mp = units[currentUnit].mp - skillCosts[2];
			} else {
				units[currentUnit].mp = units[currentUnit].mp - skillCosts[3];
			}
			// The healer gains a flat 8 experience.
			units[currentUnit].levelExp += 8;
			computeTileAnchor(units[targetUnit].x, units[targetUnit].y, -5, -30);
			drawOutlinedText(g, anchorX, anchorY, (new StringBuffer()).append(scanIndex).append("").toString());
			// fall through
		case 767:
		case 768:
			// 766 falls through so the increment runs once. 767 and 768 only wait, and 769 ends on
			// screen 600 at state 0.
			state++;
			return;

		case 769:
			screenState = 600;
			state = 0;
			return;

		// From state 710: action 10 for class 2 units and action 4 for the rest, with frame =
		// state - 710.
		default:
            if (classTable[units[currentUnit].unitType] == 2) {
				drawAction(g, state - 710, 10);
			} else {
				drawAction(g, state - 710, 4);
			}
			state++;
			return;
		}

		state++;
	}

	private void paintSpecialTurn(Graphics g)
	{
        switch(state)
		{
		case 800:
			drawFooter(g);
			drawBackBuffer(g);
			g.translate(offsetX, offsetY);
			actionTotal = board.getValue(cursor.x, cursor.y);
            if (actionTotal != -1) {
				drawUnitInfo(backBuffer, actionTotal);
				drawBackBuffer(g);
			}
			drawBoardCursor(g);
			return;

		default:
			// frame = state - 810, using action 5 for every class.
			drawAction(g, state - 810, 5);
			state++;
			return;
		}
	}

	private void paintCriticalStrike(Graphics g)
	{
        switch(state)
		{
		case 900:
			drawFooter(g);
			drawBackBuffer(g);
			g.translate(offsetX, offsetY);
			actionTotal = board.getValue(cursor.x, cursor.y);
            if (actionTotal != -1) {
				drawUnitInfo(backBuffer, actionTotal);
				drawBackBuffer(g);
			}
			drawBoardCursor(g);
			return;

		default:
			// frame = state - 910, using action 19.
			drawAction(g, state - 910, 19);
			state++;
			return;
		}
	}

	/**
	 * 处理键盘事件
	 */
	private void handleKeyPress(Graphics g, int keyCode)
	{
		// Keys for screen 500. keyPressed has already turned the right soft key into # in states 0
		// and 510.
		switch(state)
		{
		case 0:
			switch(keyCode)
			{
			case KEY_FIRE:
			case KEY_FIRE_ALT:
				// Fire acts on the highlighted entry. 0 opens the item list (screen 700), and 1
				// ends the unit's action on screen 600 at state 200. 2 marks the attack range (two
				// rings for class 2) and waits in state 200, and 3 opens the skill list.
				switch(pendingAction)
				{
				case 0:
					openItemList();
					break;

				case 1:
					screenState = 600;
					state = 200;
					debugMode = false;
					break;

				case 2:
					state = 200;
					markRange(1);
                    if (classTable[units[currentUnit].unitType] == 2) {
						markRange(2);
					}
					drawBoard(backBuffer);
					drawUnitInfo(backBuffer, -1);
					break;

				case 3:
					state = 500;
					break;

				default:
					break;
				}
				repaint();
				return;

			case Canvas.KEY_POUND:
				// # in the action menu undoes the move and returns to screen 300.
				restoreMove(g, 300);
				break;

			default:
				break;
			}

			switch(getGameAction(keyCode))
			{
			case Canvas.UP:
				pendingAction = 1;
				break;

			case Canvas.DOWN:
				pendingAction = 0;
				break;

			case Canvas.RIGHT:
				pendingAction = 3;
				break;

			case Canvas.LEFT:
				pendingAction = 2;
				break;

			default:
				break;
			}
			repaint();
			return;

		case 200:
			switch(keyCode)
			{
			case KEY_SOFT_RIGHT:
			case KEY_SOFT_RIGHT_ALT:
				state = 0;
				board.clearFlags();
				viewX = units[currentUnit].x;
				viewY = units[currentUnit].y;
				drawBoard(backBuffer);
				drawUnitInfo(backBuffer, currentUnit);
				repaint();
				return;

			case KEY_FIRE:
			case KEY_FIRE_ALT:
                // -1 means no target. Only units with unitType at or above slotCount are accepted.
                if ((targetUnit = findTarget(cursor.x, cursor.y, classTable[units[currentUnit].unitType] == 2 ? 2 : 1)) != -1 && targetUnit != -1 &&
                    units[targetUnit].unitType >= slotCount) {
					// 240 is frame 0 of the attack animation in paintPlayerTurn.
					state = 240;
					board.clearFlags();
					drawBoard(backBuffer);
					drawUnitInfo(backBuffer, currentUnit);
					debugMode = false;
				}
				return;

			default:
                if (moveCursor(keyCode) == 1) {
					drawBoard(backBuffer);
					drawUnitInfo(backBuffer, -1);
					drawFooter(g);
				}
				repaint();
                return;
			}

		case 510:
			repaint();
			switch(getGameAction(keyCode))
			{
			// The skill cursor wraps within the count that drawSkills stored in damage.
			case Canvas.UP:
				menuCursor2--;
                if (menuCursor2 < 0) {
					menuCursor2 = damage - 1;
				}
				return;

            case Canvas.DOWN:
				menuCursor2++;
                if (menuCursor2 == damage) {
					menuCursor2 = 0;
				}
				return;

			default:
                if (Math.abs(keyCode) == Math.abs(KEY_FIRE))
				{
                    // Range marks per choice. Class-3 units other than type 6 heal (state 600 or
                    // 700) over rings 0 to 2. Type 6 attacks over rings 1 and 2 (state 700) or 1
                    // to 3 (state 800). Others attack one ring away (600) or along a cross (900,
                    // markRange(-1)).
                    switch (menuCursor2) {
                        case 0:
						{
							// unitType 6 is checked before the class rule, so it never takes the
							// class-3 branch even if its table entry is 3.
							if (classTable[units[currentUnit].unitType] == 3 && units[currentUnit].unitType != 6) {
								state = 600;
								markRange(0);
								markRange(1);
								markRange(2);
							} else if(units[currentUnit].unitType == 6){
								state = 700;
								markRange(1);
								markRange(2);
							} else {
								state = 600;
								markRange(1);
							}
							drawBoard(backBuffer);
							drawUnitInfo(backBuffer, -1);
							return;
						}
                        case 1:
						{
							if (classTable[units[currentUnit].unitType] == 3 && units[currentUnit].unitType != 6) {
								state = 700;
								markRange(0);
                                markRange(1);
                                markRange(2);
                            } else if (units[currentUnit].unitType == 6) {
								state = 800;
								markRange(1);
								markRange(2);
								markRange(3);
							} else {
								state = 900;
								markRange(-1);
							}
							drawBoard(backBuffer);
							drawUnitInfo(backBuffer, -1);
							return;
						}
                        case 2:
						{
							markRange(-2);
							state = 800;
							drawBoard(backBuffer);
							drawUnitInfo(backBuffer, -1);
							return;
						}
                        default:
							return;
					}
				}
                if (keyCode == Canvas.KEY_POUND) {
					state = 0;
					repaint();
					return;
				}
				return;
			}

		case 600:
			switch(keyCode)
			{
			case KEY_SOFT_RIGHT:
			case KEY_SOFT_RIGHT_ALT:
				state = 0;
				board.clearFlags();
				viewX = units[currentUnit].x;
				viewY = units[currentUnit].y;
				drawBoard(backBuffer);
				drawUnitInfo(backBuffer, currentUnit);
				repaint();
				return;

			case KEY_FIRE:
			case KEY_FIRE_ALT:
                if (classTable[units[currentUnit].unitType] == 3 && units[currentUnit].unitType != 6) {
					targetUnit = board.getValue(cursor.x, cursor.y);
					// The target must have unitType below slotCount and be within Manhattan distance
					// 2 of the current unit. menuCursor2 carries the amount applied in state 766.
					if(targetUnit > -1 && units[targetUnit].unitType < slotCount &&
							(absoluteValue(cursor.x - units[currentUnit].x) + absoluteValue(cursor.y - units[currentUnit].y)) < 3)
					{
						state = 760;
						board.clearFlags();
						menuCursor2 = 40;
						debugMode = false;
					}
				} else if ((targetUnit = findTargetInLine(cursor.x, cursor.y, 1)) != -1 && targetUnit != -1 && units[targetUnit].unitType >= slotCount) {
					state = 610;
					board.clearFlags();
					debugMode = false;
				}
				return;

			default:
                if (moveCursor(keyCode) == 1) {
					drawBoard(backBuffer);
					drawUnitInfo(backBuffer, -1);
					drawFooter(g);
				}
				repaint();
				return;
			}

		case 700:
			switch(keyCode)
			{
			case KEY_SOFT_RIGHT:
			case KEY_SOFT_RIGHT_ALT:
				state = 0;
				board.clearFlags();
				viewX = units[currentUnit].x;
				viewY = units[currentUnit].y;
				drawBoard(backBuffer);
				drawUnitInfo(backBuffer, currentUnit);
				repaint();
				return;

			case KEY_FIRE:
			case KEY_FIRE_ALT:
                if (classTable[units[currentUnit].unitType] == 3 && units[currentUnit].unitType != 6) {
					targetUnit = board.getValue(cursor.x, cursor.y);
                    if (targetUnit == -1) {
						return;
					}
                    if (targetUnit != -1 && units[targetUnit].unitType < slotCount &&
                            (absoluteValue(cursor.x - units[currentUnit].x) + absoluteValue(cursor.y - units[currentUnit].y)) < 3) {
						debugMode = false;
						state = 760;
						board.clearFlags();
						menuCursor2 = 80;
						return;
					}
					return;
				}
				// The second skill's attack reaches any unit within Manhattan distance 2 and
				// starts action 4 or 10 at state 710.
				targetUnit = findTarget(cursor.x, cursor.y, 2);
                if (targetUnit != -1 && units[targetUnit].unitType >= slotCount) {
					debugMode = false;
					state = 710;
					board.clearFlags();
				}
                return;

			default:
                if (moveCursor(keyCode) == 1) {
					drawBoard(backBuffer);
					drawUnitInfo(backBuffer, -1);
					drawFooter(g);
				}
				repaint();
				return;
			}

		case 800:
			switch(keyCode)
			{
			case KEY_SOFT_RIGHT:
			case KEY_SOFT_RIGHT_ALT:
				state = 0;
				board.clearFlags();
				viewX = units[currentUnit].x;
				viewY = units[currentUnit].y;
				drawBoard(backBuffer);
				drawUnitInfo(backBuffer, currentUnit);
				repaint();
				return;

			case KEY_FIRE:
			case KEY_FIRE_ALT:
				targetUnit = findTarget(cursor.x, cursor.y, 3);
                if (targetUnit != -1 && units[targetUnit].unitType >= slotCount) {
					state = 810;
					board.clearFlags();
					debugMode = false;
					// invertBackImage inverts the board in backBuffer before the animation starts.
					invertBackImage();
				}
				return;

			default:
                if (moveCursor(keyCode) == 1) {
					drawBoard(backBuffer);
					drawUnitInfo(backBuffer, -1);
					drawFooter(g);
				}
				repaint();
				return;
			}

		case 900:
			switch(keyCode)
			{
			case KEY_SOFT_RIGHT:
			case KEY_SOFT_RIGHT_ALT:
				state = 0;
				board.clearFlags();
				viewX = units[currentUnit].x;
				viewY = units[currentUnit].y;
				drawBoard(backBuffer);
				drawUnitInfo(backBuffer, currentUnit);
				repaint();
				return;

			case KEY_FIRE:
			case KEY_FIRE_ALT:
				targetUnit = findTargetInLine(cursor.x, cursor.y, 2);
                if (targetUnit != -1 && units[targetUnit].unitType >= slotCount) {
					state = 910;
					board.clearFlags();
					debugMode = false;
					invertBackImage();
				}
				return;

			default:
                if (moveCursor(keyCode) == 1) {
					drawBoard(backBuffer);
					drawUnitInfo(backBuffer, -1);
					drawFooter(g);
				}
				repaint();
				return;
			}

		default:
			break;
		}
	}

	/**
	 * Returns the first active unit whose hp has fallen to 0 or below, or -1. The callers blink
	 * that unit and remove it.
	 */
	private int findReadyUnit()
	{
		for (int i = 0; i < unitCount; i++) {
			if (units[i].active && units[i].hp <= 0) {
				return i;
			}
		}
		return -1;
	}

	private int findEnemyUnit(int s)
	{
		for (int z = 0; z < unitCount; z++) {
			// Bits 2-3 of flags hold a side field and bits 0-1 an acted flag. A unit matches only
			// if it is active, its side differs from s, and its flags are still 0.
			if (units[z].active && ((((units[z].flags & 0xc) >> 2) != s) && ((units[z].flags & 3) == 0))) {
				return z;
			}
		}

		return -1;
	}

	/**
	 * Runs screen 600 after the player's unit acts. It removes defeated units one at a time, then
	 * handles level-up, victory and whose turn comes next.
	 */
	private void updateUnitAction(Graphics g)
	{
		switch(state)
		{
		case 0:
			// damage holds the defeated unit's index through the blink states that follow.
			damage = findReadyUnit();
            if (damage == -1) {
				state = 200;
			} else {
				state = 150;
			}
			drawBoard(backBuffer);
			drawUnitInfo(backBuffer, -1);
			drawFooter(g);
			drawBackBuffer(g);
			return;

		case 150:
		case 151:
		case 152:
		case 153:
			g.translate(offsetX, offsetY);
			// Blinks the unit: visible in states 150 and 152, hidden in 151 and 153.
			units[damage].active = state % 2 == 0;  // blink
			state++;
			drawBoard(backBuffer);
			drawUnitInfo(backBuffer, -1);
			drawFooter(g);
			drawBackBuffer(g);
			return;

		case 154:
			g.translate(offsetX, offsetY);
			units[damage].active = state % 2 == 0;
			units[damage].active = false;
			board.clearValue(units[damage].x, units[damage].y);
			// Experience for the kill is five per level the defeated unit has above the acting
			// one, plus 12, at most 50, with negatives raised to 1. Example: a level 3 unit
			// removed by a level 2 one gives 17, while level 1 removed by level 10 gives -33,
			// raised to 1.
			damage = ((units[damage].levelExp >> 8) - (units[currentUnit].levelExp >> 8)) * 5 + 12;
			if(damage > 50)
			{
				damage = 50;
			}
			if(damage < 0)
			{
				damage = 1;
			}
			units[currentUnit].levelExp += damage;
			state++;
			drawBoard(backBuffer);
			drawUnitInfo(backBuffer, -1);
			drawFooter(g);
			drawBackBuffer(g);
			return;

		case 155:
			// Back to 0 to look for another defeated unit before going on.
			state = 0;
			drawBoard(backBuffer);
			drawUnitInfo(backBuffer, -1);
			// scanIndex first saves the old hp, then holds the amount actually restored after
			// the cap from getUnitStat(targetUnit, 0). For example, 90 + 40 capped at 100 shows
			// 10.
			drawFooter(g);
			drawBackBuffer(g);
			return;

		case 160:
			delay = 50;
			break;

		case 161:
		case 162:
		case 163:
		case 164:
			break;

		case 200:
            // When the low byte of levelExp reaches 100, one is carried into the high byte and the
            // low byte is cleared. For example, 0x0369 becomes 0x0469 and then 0x0400.
            if ((units[currentUnit].levelExp & 0xff) >= 100) {
				state = 160;
				units[currentUnit].levelExp += 256;
				units[currentUnit].levelExp &= 0xff00;
				units[currentUnit].hp = getUnitStat(currentUnit, 0);
				units[currentUnit].mp = getUnitStat(currentUnit, 1);
			} else {
				damage = 0;
                // Looks for any active unit whose side bits (flags & 0xc) are 0; when none is
                // left, the battle is won.
                while (damage < unitCount && ((!units[damage].active || (units[damage].flags & 0xc) != 0))) {
					damage++;
				}
				if(damage == unitCount)
				{
					screenState = 1500;
					state = 0;
					playMidi("/Victory.mid", 1);
				}
				else
				{
					// Marks the acting unit as done by setting the low two flag bits to 1 while
					// keeping the rest.
					units[currentUnit].flags = units[currentUnit].flags & 0xfffc | 1;
					// findEnemyUnit(0) finds a unit not on side 0 that has not acted. If there is
					// none, the turn passes to screen 1000 through state 300; otherwise the player
					// picks again on screen 300.
					if(findEnemyUnit(0) == -1)
					{
						state = 300;
					}
					else
					{
						screenState = 300;
						state = 0;
						repaint();
					}
				}
			}
			drawFooter(g);
			drawBackBuffer(g);
			return;

		case 300:
			drawFooter(g);
			drawBackBuffer(g);
			screenState = 1000;
			state = 0;
			return;

		default:
			return;
		}
		drawFooter(g);
		drawBackBuffer(g);
		g.translate(offsetX, offsetY);
		computeTileAnchor(units[currentUnit].x, units[currentUnit].y, -10, -30);
		// levelUpImage rises one pixel per state from 160 to 164. The delay then returns to 300 for
		// state 200.
		g.drawImage(levelUpImage, anchorX, anchorY - (state - 160), 0);
        if (state == 164) {
			state = 200;
			delay = 300;
		} else {
			state++;
		}
	}

	/**
	 * Starts each unit's automatic move on screen 1000. It picks the next unacted unit not on side
	 * 1, then finds the nearest roster slot (0 to 8) whose side bits are set and hands over to
	 * screen 1100. With no unit left to act, screen 1300 state 300 starts a new round; with no
	 * target, the battle is lost.
	 */
	private void selectTarget(Graphics g)
	{
		switch(state)
		{
		case 0:
			cursor.active = false;
			state = 3;
			//fall through to case 3

		case 3:
            if ((currentUnit = findEnemyUnit(1)) == -1) {
				state = 300;
				screenState = 1300;
				currentUnit = 0;
				return;
			}
			cursor.x = units[currentUnit].x;
			cursor.y = units[currentUnit].y;
			viewX = cursor.x;
			viewY = cursor.y;
			pendingAction = 2;
			drawBoard(backBuffer);
			drawUnitInfo(backBuffer, currentUnit);
			drawFooter(g);
			drawBackBuffer(g);
			state = 200;
			break;

		case 200:
			break;

		default:
			return;
		}

		// 寻找距离最近的目标
		targetUnit = -1;
		menuCursor2 = 0;
		// animStep starts at 1000 as the best distance so far, and menuCursor2 holds each
		// candidate's distance. The comparison is strict, so the first slot at the smallest
		// distance wins a tie.
		animStep = 1000;
		scanIndex = 0;
		while(scanIndex < slotCount)
		{
			if (units[scanIndex].active && scanIndex != currentUnit && (units[scanIndex].flags & 0xc) != 0) {
				menuCursor2 = absoluteValue(units[scanIndex].x - units[currentUnit].x) + absoluteValue(units[scanIndex].y - units[currentUnit].y);
				if (animStep > menuCursor2) {
					animStep = menuCursor2;
					targetUnit = scanIndex;
				}
			}
			scanIndex++;
		}

		if(targetUnit == -1)
		{
			screenState = 1500;
			state = 100;
			playMidi("/Lose.mid",1);
			maskRedChannel();
		}
		else
		{
			screenState = 1100;
			state = 0;
		}
		drawFooter(g);
		drawBackBuffer(g);
	}

	/**
	 * Picks the cell the acting unit walks to, stores it in the cursor and returns how the unit
	 * should act. It returns 3 to just move, 2 when the cell is next to the target, 1 when it is
	 * getClassFactor cells away in a straight line, and -1 when nothing is free. damage is set to
	 * the move range, which updateUnitTurn later counts down.
	 */
	private int chooseMoveTarget(int range)
	{
		int deltaX = units[targetUnit].x - units[currentUnit].x;
		int deltaY = units[targetUnit].y - units[currentUnit].y;
		damage = getMoveRange(currentUnit);
		// A target more than range + 2 away sends the unit toward the midpoint or one of its
		// neighbours. Example: unit (2, 5), target (10, 5), range 3: the distance 8 is more than
		// 5, so it aims at (6, 5).
		if(absoluteValue(deltaX) + absoluteValue(deltaY) > damage + 1 + 1)
		{
			pendingAction = 1;

			int midX = (units[targetUnit].x + units[currentUnit].x) / 2;
			int midY = (units[targetUnit].y + units[currentUnit].y) / 2;

			if(evaluateMove(midX, midY) != -1)
			{
				cursor.x = midX;
				cursor.y = midY;
				return 3;
			}
			else if(evaluateMove(midX, midY+1) != -1)
			{
				cursor.x = midX;
				cursor.y = midY + 1;
				return 3;
			}
			else if(evaluateMove(midX+1, midY) != -1)
			{
				cursor.x = midX + 1;
				cursor.y = midY;
				return 3;
			}
			else if(evaluateMove(midX-1, midY) != -1)
			{
				cursor.x = midX - 1;
				cursor.y = midY;
				return 3;
			}
			else if(evaluateMove(midX, midY-1) != -1)
			{
				cursor.x = midX;
				cursor.y = midY - 1;
				return 3;
			}
            else if(evaluateMove(midX+1, midY+1) != -1)
		        {
			        cursor.x = midX + 1;
			        cursor.y = midY + 1;
			        return 3;
		        }
		        else if(evaluateMove(midX-1, midY-1) != -1)
		        {
			        cursor.x = midX - 1;
			        cursor.y = midY - 1;
			        return 3;
		        }
		}

		// range 1 asks for an adjacent cell, tried east, west, south and north in that order.
		if(range == 1)
		{//东
			int searchX = units[targetUnit].x + 1;
			int searchY = units[targetUnit].y;
			if(evaluateMove(searchX, searchY) != -1)
			{
				cursor.x = searchX;
				cursor.y = searchY;
				return 2;
			}//西
			searchX = units[targetUnit].x - 1;
			searchY = units[targetUnit].y;
			if(evaluateMove(searchX, searchY) != -1)
			{
				cursor.x = searchX;
				cursor.y = searchY;
				return 2;
			}//南
			searchX = units[targetUnit].x;
			searchY = units[targetUnit].y + 1;
			if(evaluateMove(searchX, searchY) != -1)
			{
				cursor.x = searchX;
				cursor.y = searchY;
				return 2;
			}//北
			searchX = units[targetUnit].x;
			searchY = units[targetUnit].y - 1;
			if(evaluateMove(searchX, searchY) != -1)
			{
				cursor.x = searchX;
				cursor.y = searchY;
				return 2;
			}
		}

		// Otherwise it stands getClassFactor cells away on the target's row or column, so factor-2
		// units keep one cell between themselves and the target.
		int num = getClassFactor(currentUnit);
		int moveX = units[targetUnit].x + num;
		int moveY = units[targetUnit].y;
		if(evaluateMove(moveX, moveY) != -1)
		{
			cursor.x = moveX;
			cursor.y = moveY;
			return 1;
		}
		moveX = units[targetUnit].x - num;
		moveY = units[targetUnit].y;
		if(evaluateMove(moveX, moveY) != -1)
		{
			cursor.x = moveX;
			cursor.y = moveY;
			return 1;
		}
		moveX = units[targetUnit].x;
		moveY = units[targetUnit].y + num;
		if(evaluateMove(moveX, moveY) != -1)
		{
			cursor.x = moveX;
			cursor.y = moveY;
			return 1;
		}
		moveX = units[targetUnit].x;
		moveY = units[targetUnit].y - num;
		if(evaluateMove(moveX, moveY) != -1)
		{
			cursor.x = moveX;
			cursor.y = moveY;
			return 1;
		}
		return -1;
	}

    //不同单位类型对应的属性
    private static final short[] attackRange = {0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0};
    private byte initFlag;
    private Placement spareUnit;
    private LevelGrid levelGrid;
    private Image gameOverImage;
    private int unitImageCount;
    private int auxValue;

    //paint中用到
    private void drawLoadingBar(Graphics g, int n)
    {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));   //设置字体为等宽小字体
        g.setColor(0);                                                    //背景色为黑色
        g.fillRect(0, 0, this.getWidth(), this.getHeight());              //填充黑色矩形
        g.setColor(255, 255, 255);                                        //字体颜色为白色
        g.drawString("正在读取..", this.getWidth() / 2, 120, Graphics.TOP | Graphics.HCENTER);  //显示正在读取
        // Callers pass 5 to 75 as loading advances, so the red fill grows from 51 to 121 pixels
        // wide.
        g.drawRect(59, 159, 122, 9);                                      //画矩形
        g.setColor(200, 0, 0);                                            //填充为红色
        g.fillRect(60, 160, 46 + n, 8);                                   //从x=60,y=160,填充46+n像素画面
    }

    /**
     * Screen 1100: state 0 chooses where the acting unit goes and what it will do, and state 300
     * walks it one cell per paint.
     */
    private void updateUnitTurn(Graphics g)
    {
        switch(state)
        {
            case 0:
                if((units[currentUnit].unitType > 4) && (units[currentUnit].unitType < 9))
                {      //单位的类型在5-8之间
                    // Types 5 to 8 with more than 30 mp and above level 2 try the adjacent-cell
                    // skill when the roll from 0 to 11 is not a multiple of 3, which happens 8
                    // times in 12. Otherwise they try the other skill on an odd roll, 6 times in
                    // 12, and if both fail they attack normally.
                    if((units[currentUnit].mp > 30) && (randomInRange(0, 12) % 3) != 0 && (units[currentUnit].levelExp >> 8) > 2)
                    {
                        actionTotal = chooseMoveTarget(1);
                        if(actionTotal == -1)
                        {
                            state = 0;
                            screenState = 1300;
                        }
                        else if(actionTotal == 3)
                        {
                            state = 300;
                            pendingAction = 1;
                        }
                        else
                        {
                            state = 300;
                            // drawAttackAnim plays pendingAction 5 from state 700, 4 from 600 and
                            // 2 from 200.
                            pendingAction = 5;
                        }
                    }
                    else if((units[currentUnit].mp > 30) && (randomInRange(0, 12) % 2) != 0)
                    {
                        actionTotal = chooseMoveTarget(0);
                        if(actionTotal == -1)
                        {
                            screenState = 1300;
                            state = 0;
                        }
                        else if(actionTotal == 3)
                        {
                            state = 300;
                            pendingAction = 1;
                        }
                        else
                        {
                            state = 300;
                            pendingAction = 4;
                        }
                    }
                    else
                    {
                        actionTotal = chooseMoveTarget(0);
                        if(actionTotal == -1)
                        {
                            screenState = 1300;
                            state = 0;
                        }
                        else if(actionTotal == 3)
                        {
                            state = 300;
                            pendingAction = 1;
                        }
                        else
                        {
                            state = 300;
                            pendingAction = 2;
                        }
                    }
                } //end if -> (units[currentUnit].unitType > 4) && (units[currentUnit].unitType < 9)
                else
                {
                    // Other types always attack normally. State 200 on screen 1300 marks the unit
                    // as done at once; the other branches reach that point through state 0's check
                    // for defeated units.
                    pendingAction = chooseMoveTarget(0);
                    if(pendingAction == -1)
                    {
                        state = 200;
                        screenState = 1300;
                    }
                    else if(pendingAction == 3)
                    {
                        pendingAction = 1;
                        state = 300;
                    }
                    else
                    {
                        state = 300;
                        pendingAction = 2;
                    }
                }
                break;
            case 300:
                // The cursor follows the moving unit each frame. When stepTowardCursor reports 1, damage
                // is used as a countdown of extra frames before control returns to 1300 with state
                // 0.
                int moveResult = stepTowardCursor();
                viewX = units[currentUnit].x;       //快速跳到移动单位位置
                viewY = units[currentUnit].y;
                drawBoard(backBuffer);
                drawUnitInfo(backBuffer, currentUnit);
                drawFooter(g);
                drawBackBuffer(g);
                // chooseMoveTarget left damage at the move range, so a unit that has not arrived
                // after range + 1 steps ends its action where it stands: range 3 allows four
                // steps.
                if(moveResult == 1)
                {
                    if(damage <= 0)
                    {
                        state = 0;
                        screenState = 1300;
                    }
                    else
                    {
                        damage--;
                    }
                }
                break;
        }
    }

    /**
     * Screen 1200 plays the automatic unit's attack. state is advanced before drawing, so the
     * first call turns 0 into 1 and jumps to the start state for pendingAction. Each later call
     * draws frame state - 201, - 601, - 701 or - 801.
     */
    private void drawAttackAnim(Graphics g)
    {
        state++;
        if(state < 100)
        {
            drawBackBuffer(g);
            switch(pendingAction)
            {
                case 1:
                    screenState = 1300;
                    state = 0;
                    return;
                case 2:
                    state = 200;
                    return;
                case 4:
                    state = 600;
                    return;
                case 5:
                    state = 700;
                    return;
                default:
                    break;
            }
        }
        if(state < 300)
        {
            // attackRange 2 units use the ranged action 2, all others the melee action 1.
            if((attackRange[units[currentUnit].unitType]) == 2)
            {
                drawAction(g, state - 201, 2);
            }
            else
            {
                drawAction(g, state - 201, 1);
            }
        }
        else if(state < 700)
        {
            drawAction(g, state - 601, 7);
        }
        else if(state < 800)
        {
            drawAction(g, state - 701, 8);
        }
        else
        {
            drawAction(g, state - 801, 9);
        }
    }

    /**
     * Screen 1300 runs after an automatic unit acts. It removes defeated units as updateUnitAction
     * does but grants no experience, then marks the unit done. After that it either picks the next
     * unit on screen 1000 or starts a new round.
     */
    private void updateUnitSelection(Graphics g)
    {
        switch(state)
        {
            case 0:
                damage = findReadyUnit();
                if(damage == -1)
                {
                    state = 200;
                }
                else
                {
                    state = 150;
                }
                drawBoard(backBuffer);
                drawUnitInfo(backBuffer, -1);
                drawFooter(g);
                drawBackBuffer(g);
                break;

            case 150:
            case 151:
            case 152:
            case 153:
                g.translate(offsetX, offsetY);
                units[damage].active = ((state % 2) == 0);
                state++;
                drawBoard(backBuffer);
                drawUnitInfo(backBuffer, -1);
                drawFooter(g);
                drawBackBuffer(g);
                break;
            case 154:
                units[damage].active = (state % 2 == 0);
                units[damage].active = false;
                board.clearValue(units[damage].x, units[damage].y);
                drawBoard(backBuffer);
                drawUnitInfo(backBuffer, -1);
                drawFooter(g);
                drawBackBuffer(g);
                state = 0;
                break;
            case 200:
                units[currentUnit].flags = ((units[currentUnit].flags) & 0xfffc) | 1;
                if(findEnemyUnit(1) == -1)
                {
                    state = 300;
                }
                else
                {
                    state = 3;
                    screenState = 1000;
                }
                break;
            case 300:
                // New round: clears the acted bits of every active unit and returns to the
                // player's selection on screen 300.
                scanIndex = 0;
                while(scanIndex < unitCount)
                {
                    if(units[scanIndex].active)
                    {
                        units[scanIndex].flags = (units[scanIndex].flags) & 0xfffc;
                    }
                    scanIndex++;
                }
                screenState = 300;
                state = 0;
                break;
        }
    }

    /**
     * Screen 1500. State 0 is a victory: it adds the stage's reward and moves to the next stage,
     * shows the panel for four paints, and state 4 then starts that stage's intro. States 100 and
     * 200 show the defeat screen until a key or tap.
     */
    private void drawResultScreen(Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch(state)
        {
            case 0:
                addReward();
                stage++;
                debugMode = false;
            case 1:
            case 2:
            case 3:
                // After the sixth stage, stage is 7. No panel is drawn, and screen 200 then opens
                // story state 900, the ending.
                if(stage < 7)
                {
                    drawBackBuffer(g);
                    g.translate(offsetX, offsetY);
                    drawSelectionBox(g, 35, 22, lineHeight * 6, lineHeight * 3 + 20);
                    if(victoryImage == null)
                    {
                        try
                        {
                            victoryImage = Image.createImage("/shengli.png");
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    g.drawImage(victoryImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    victoryImage = null;
                    drawOutlinedText(g, 50, 19, "我军胜利");
                    drawOutlinedText(g, 50, 39, "正在载入关卡");
                    drawOutlinedText(g, 50, 59, "请稍候…");
                }
                try
                {
                    if(state == 0)
                    {
                        // The four-second sleep runs inside the paint call itself, holding this
                        // paint for that long.
                        Thread.sleep(4000L);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                state++;
                break;
            case 4:
                screenState = 200;
                state = 0;
                playMidi("/Demo.mid", -1);
                break;
            case 100:
            case 200:
                g.translate(offsetX, offsetY);
                clearBlack(g);
                if(gameOverImage == null)
                {
                    try
                    {
                        gameOverImage = Image.createImage("/jieshu.png");
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                g.drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawOutlinedText(g, 80, (this.getHeight() - 7) / 2 - 20, "游戏结束");
                drawOutlinedText(g, 10, this.getHeight() - 30 - 20, "请按任意键");
                drawOutlinedText(g, 10, this.getHeight() - 30, "返回菜单重战杀场...");
                try
                {
                    // Each defeat paint sleeps two seconds in the same way.
                    Thread.sleep(2000L);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                break;

        }
    }

    /**
     * Every stat is base + (levelExp >> 8) * growth, the same formula in every case branch. Example:
     * HP for unitType 0 with levelExp >> 8 equal to 3 is 120 + 3*20 = 180. Attack adds
     * itemStats[weapon] and defense adds itemStats[armour]. A type outside 0–3 returns 0.
     */
    private int getUnitStat(int index, int type)
    {
        // unitType must be below 15, the length of the base and growth tables, and weapon and
        // armour must be item ids below 60.
        switch(type)
        {
            case 0:     //血量
                switch(units[index].unitType)
                {
                    case 10:
                    case 11:
                    case 12:
                        return baseHp[units[index].unitType] + (units[index].levelExp >> 8) * hpGrowth[units[index].unitType];
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return baseHp[units[index].unitType] + (units[index].levelExp >> 8) * hpGrowth[units[index].unitType];
                    default:
                        return baseHp[units[index].unitType] + (units[index].levelExp >> 8) * hpGrowth[units[index].unitType];
                }
            case 1:     //蓝量
                switch(units[index].unitType)
                {
                    case 10:
                    case 11:
                    case 12:
                        return baseMp[units[index].unitType] + (units[index].levelExp >> 8) * mpGrowth[units[index].unitType];
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return baseMp[units[index].unitType] + (units[index].levelExp >> 8) * mpGrowth[units[index].unitType];
                    default:
                        return baseMp[units[index].unitType] + (units[index].levelExp >> 8) * mpGrowth[units[index].unitType];
                }
            case 2:     //攻击力
                switch(units[index].unitType)
                {
                    case 10:
                    case 11:
                    case 12:
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return baseAttack[units[index].unitType] + (units[index].levelExp >> 8) * attackGrowth[units[index].unitType] + itemStats[units[index].weapon];
                    default:
                        return baseAttack[units[index].unitType] + (units[index].levelExp >> 8) * attackGrowth[units[index].unitType] + itemStats[units[index].weapon];
                }
            case 3:     //防御力
                switch(units[index].unitType)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return baseDefense[units[index].unitType] + (units[index].levelExp >> 8) * defenseGrowth[units[index].unitType] + itemStats[units[index].armour];
                    default:
                        return baseDefense[units[index].unitType] + (units[index].levelExp >> 8) * defenseGrowth[units[index].unitType] + itemStats[units[index].armour];
                }
        } //End switch (type)
        return 0;
    }

    //paint中用到
    private void renderScene(Graphics g)
    {
        // Builds the M3G world on first use, renders it into g, and releases the target in finally
        // even if rendering fails. The 2D menu is drawn only after the release.
        try
        {
            if(scene == null)
            {
                initScene();
            }
            graphics3D.bindTarget(g);   //将Graphics与Graphics3D绑定
            graphics3D.render(scene);   //开始渲染画面
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            graphics3D.releaseTarget(); //绑定结束
        }

        //菜单显示
        drawTitleMenu(g);
    }

    /**
     * Dispatches one frame by screenState. Screens 52 to 58 load resources one step per paint
     * behind a progress bar. An exception from any handler is printed and the frame ends there.
     */
    public void paint(Graphics g) {
       this.screenGraphics = g;
       // The fixed 240 by 320 clip matches the hard-coded coordinates used throughout.
       g.setClip(0, 0, 240, 320);

       try {
          switch(this.screenState) {
          case splashFirst:
          case splashSecond:
             g.setColor(16777215);
             g.fillRect(0, 0, this.getWidth(), this.getHeight());
             // The splash image is loaded again on every paint of these screens.
             this.splashImage = this.screenState == splashFirst ? Image.createImage("/cmcc.png") : Image.createImage("/mbox.png");
             g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
             break;
          case 17:
             if (this.firstPaint) {
                this.bufferImage = Image.createImage(this.getWidth(), this.getHeight());
                this.backBuffer = this.bufferImage.getGraphics();
                this.firstPaint = false;
                this.startTime = System.currentTimeMillis();
                System.gc();
             }

             // After two seconds, screen 17 moves to 21 and starts the loading music.
             if (System.currentTimeMillis() - this.startTime > 2000L) {
                this.screenState = 21;
                playMidi("/Loading.mid", -1);
             }
             break;
          case 20:
             ++this.screenState;
             break;
          case 21:
             System.gc();

             try {
                // state counts paints here. State 1 loads footer pieces into an eight-slot
                // barImages that screen 52 fills further, and state 2 moves to SCREEN_LOADING.
                if (this.state == 1) {
                   this.barImages = new Image[8];

                   for(int i = 5; i < 7; ++i) {
                      this.barImages[i] = Image.createImage("/b" + i + ".png");
                   }

                   this.footerImage = Image.createImage("/bx.png");
                }

                if (this.state == 2) {
                   this.screenState = SCREEN_LOADING;
                   this.state = 0;
                }
             } catch (Exception e) {
                e.printStackTrace();
             }

             // startTime 0 tells SCREEN_LOADING that its next paint is the first.
             this.startTime = 0L;
             ++this.state;
             break;
          case SCREEN_LOADING:
             if (this.startTime == 0L) {
                // damage is reset here; the title menu later sets it to 0 for a new game or 1 to
                // continue.
                this.damage = 0;
                g.drawImage(logoImage, 0, 0, 0);
                g.setColor(255, 255, 255);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                this.startTime = System.currentTimeMillis();
             }
             break;
          case SCREEN_TITLE_MENU:
             this.debugMode = true;
             this.renderScene(g);
             break;
          case 52:
             logoImage = null;
             this.menuStrip = null;
             this.menuFrameImage = null;
             // One Placement per unitCount, plus the cursor outside the array.
             this.units = new Placement[this.unitCount];

             for(int i = 0; i < this.unitCount; ++i) {
                this.units[i] = new Placement();
             }

             this.cursor = new Placement();
             this.drawLoadingBar(g, 5);

             try {
                for(int i = 0; i < 5; ++i) {
                   // Fills slots 0 to 4 of the array created on screen 21, so that screen must
                   // have run first.
                   this.barImages[i] = Image.createImage("/b" + i + ".png");
                }

                this.footerImage = Image.createImage("/bx.png");
             } catch (Exception e) {
                e.printStackTrace();
             }

             this.drawLoadingBar(g, 20);
             this.board = new LevelGrid();
             ++this.screenState;
             break;
          case 53:
             logoImage = null;
             this.enemyImage = null;
             System.gc();
             this.drawLoadingBar(g, 30);
             ++this.screenState;
             break;
          case 54:
             try {
                this.unitImages = new Image[32];

                // Icon i goes to slot i from "i0" and to slot 16+i from "i1", e.g. 3 gives
                // "/30.png" at 3 and "/31.png" at 19, so unitTypeCount must not exceed 16.
                for(int i = 0; i < this.unitTypeCount; ++i) {
                   this.unitImages[i] = Image.createImage("/" + i + "0.png");
                   this.unitImages[16 + i] = Image.createImage("/" + i + "1.png");
                }
             } catch (Exception e) {
                e.printStackTrace();
             }

             this.drawLoadingBar(g, 40);
             ++this.screenState;
             break;
          case 55:
             try {
                this.actionIcons = new Image[8];

                for(int i = 0; i < 8; ++i) {
                   this.actionIcons[i] = Image.createImage("/i" + i + ".png");
                }
             } catch (Exception e) {
                e.printStackTrace();
             }

             ++this.screenState;
             this.drawLoadingBar(g, 50);
             break;
          case 56:
             try {
                this.effectImages = new Image[2];
                this.effectImages[0] = Image.createImage("/e0.png");
                this.effectImages[1] = Image.createImage("/e1.png");
             } catch (Exception e) {
                e.printStackTrace();
             }

             ++this.screenState;
             this.drawLoadingBar(g, 55);
             break;
          case 57:
             try {
                this.frameImages = new Image[7];

                for(int i = 0; i < 7; ++i) {
                   this.frameImages[i] = Image.createImage("/s" + i + ".png");
                }
             } catch (Exception e) {
                e.printStackTrace();
             }

             ++this.screenState;
             this.drawLoadingBar(g, 65);
             break;
          case 58:
             try {
                this.actedImage = Image.createImage("/p0.png");
                this.cursorTileImage = Image.createImage("/p2.png");
                this.cursorArrowImage = Image.createImage("/p3.png");
                this.levelUpImage = Image.createImage("/p4.png");
                System.gc();
                this.board.tiles[0] = Image.createImage("/map0.png");
                this.board.tiles[1] = Image.createImage("/map1.png");
                this.board.tiles[2] = Image.createImage("/map2.png");
                this.board.tiles[3] = Image.createImage("/map3.png");
             } catch (Exception e) {
                e.printStackTrace();
             }

             // damage 1 came from the continue entry, so the save is loaded. Otherwise screen 100
             // starts a new game.
             if (this.damage == 1) {
                this.loadGame();
                playMidi("/Demo.mid", -1);
             } else {
                this.screenState = 100;
                this.state = 0;
                playMidi("/Demo.mid", -1);
             }

             this.drawLoadingBar(g, 70);
             break;
          case SCREEN_HELP:
             this.drawHelpPage(this.backBuffer, this.helpPage);
             this.drawBackBuffer(g);
             break;
          case 100:
             // New game: initGame runs, then control falls into 200, which starts the current
             // stage's story.
             this.initGame();
             this.screenState = 200;
          case 200:
             this.viewX = 5;
             this.viewY = 6;
             // Stage 1 begins at story state 300, stage 2 at 400, and so on up to 900 for the
             // ending.
             this.state = (this.stage + 2) * 100;
             this.screenState = 1600;
             this.scrollY = this.getHeight();
             this.drawLoadingBar(g, 75);
             break;
          case 300:
             this.updateState(g);
             break;
          case 400:
             this.updateMoveState(g);
             break;
          case 500:
             this.paintByState(g);
             break;
          case 600:
             // Marks that a battle action has run, which stops restoreMove from replacing a (0, 0)
             // start cell.
             if (this.initialized == 0) {
                this.initialized = 1;
             }

             this.updateUnitAction(g);
             break;
          case 700:
             this.paintItemUse(g);
             break;
          case 1000:
             this.selectTarget(g);
             break;
          case 1100:
             this.updateUnitTurn(g);
             break;
          case 1200:
             this.drawAttackAnim(g);
             break;
          case 1300:
             this.updateUnitSelection(g);
             break;
          case 1500:
             this.drawResultScreen(g);
             break;
          case 1600:
             this.paintState(g);
             break;
          case SCREEN_PAUSE_MENU:
             // Pause menu: a full gold panel, the corners, five entries 30 pixels apart, and the
             // cursor at menuCursor's row.
             this.drawPanel(g, 0, 0, 100);
             this.drawCorners(g, 260);
             g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
             this.drawOutlinedText(g, 80, 57, "1.继续游戏");
             this.drawOutlinedText(g, 80, 87, "2.重新开始");
             this.drawOutlinedText(g, 80, 117, "3.音乐：" + (this.musicOn ? "开" : "关"));
             this.drawOutlinedText(g, 80, 147, "4.游戏帮助");
             this.drawOutlinedText(g, 80, 177, "5.退出游戏");
             this.drawImageAt(g, 60, 20 + this.menuCursor * 30 + 52, this.cursorImage);
             break;
          case 2000:
             this.drawShopMenu(g);
             break;
          case 2010:
             this.drawBuyScreen(g);
             break;
          case 2020:
             this.drawSellScreen(g);
             break;
          case 2800:
             this.drawSquadSelectScreen(g);
             break;
          case 3000:
             this.drawCampMenu(g);
             break;
          case 4000:
             this.drawSquadScreen(g);
             break;
          case 4010:
             this.drawWeaponScreen(g);
             break;
          case 4020:
             this.drawArmourScreen(g);
             break;
          case 4500:
             this.drawEquipDetail(g);
             break;
          case 5000:
             this.drawSaveConfirmScreen(g);
             break;
          case 6000:
             this.drawConfirmExitScreen(g);
          }
          return;
       } catch (Exception e) {
          e.printStackTrace();
       }
    }

     /**
      * Draws the title menu over the 3D background. The frame image slides toward the focused row,
      * and each of the five rows shows its highlighted or plain label from the strip. The images
      * are loaded on first use.
      */
     public void drawTitleMenu(Graphics graphics) {
        graphics.clipRect(0, 0, screenWidth, screenHeight);
        if (menuStrip == null)
        {
            try
            {
                menuIndexImage = Image.createImage("/menuindex.png");
                menuStrip = Sprite.create(menuIndexImage, 0, 0, menuIndexImage.getWidth(), menuIndexImage.getHeight(), 87, 19);
                menuIndexImage = null;
                menuFrameImage = Image.createImage("/menukuang.png");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        graphics.drawImage(menuFrameImage, screenWidth / 2, menuY, Graphics.TOP | Graphics.HCENTER);
        // Rows 0–4 map to strip pairs 0,1,(2 or 3),4,5: row 2 shows pair 2 when music is on and
        // pair 3 when off, and rows past it shift up by one. Frame pair*2 is drawn for the focused
        // row and pair*2+1 for the others, so row 4 uses frames 10 and 11.
        for (int i = 0; i < 5; i++)
        {
            int pair = i;
            if (i == 2)
            {
                pair = musicOn ? 2 : 3;
            }
            else if (i > 2)
            {
                pair = i + 1;
            }
            if (focusedIndex != i)
            {
                menuStrip.paint(graphics, pair * 2 + 1, screenWidth / 2, 90 + i * 30, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (menuY < 87 + i * 30)
                {
                    // The frame moves a sixth of the way to a point 20 pixels past the target and
                    // is then clamped, so it always takes a step of at least 3 pixels and lands
                    // exactly. Example toward row 0 (87): from 90 it steps (90 - 67) / 6 = 3 to
                    // 87.
                    menuY += ((87 + i * 30 + 20) - menuY)/ 6;
                    if (menuY > 87 + i * 30)
                    {
                        menuY = 87 + i * 30;
                    }
                }

                else if (menuY > 87 + i * 30)
                {
                    menuY -= (menuY - (87 + i * 30 - 20)) / 6;
                    if (menuY < 87 + i * 30)
                    {
                        menuY = 87 + i * 30;
                    }
                }
                menuStrip.paint(graphics, pair * 2, screenWidth / 2, 90 + i * 30, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public void onIdle()
    {
    }

    public void hideNotify()
    {
        hidden = true;
    }

    public void showNotify()
    {
        hidden = false;
    }

    private byte[] byteBuffer = new byte[10];
    /**
     * Same numbers as squadLimits; drawPartySelect shows the needed count from this table.
     */
    private static final byte[] squadSizes = new byte[]{1, 5, 5, 5, 6, 6, 6};
    private boolean[] selectedPartyIds;        // saved sub-state for pause
    private boolean savedDebugMode;
    private int auxCounter;
    int musicVolume;
    private int auxIndex;       // main menu cursor
    private int menuMaxIndex;        // pause menu cursor

    /**
     * Routes keys by screenState. Story, battle and some menu screens have their own handlers. The
     * camp and shop screens have no case and fall to the generic handling at the end: the left
     * soft key confirms, fire toggles or confirms, the right soft key goes back, and up and down
     * move the list cursor.
     */
    public void keyPressed(int keyCode) {
	    if(Math.abs(keyCode) == Math.abs(KEY_SOFT_LEFT)) {
		}
        // Inside the battle menus the right soft key becomes #, which handleKeyPress treats as
        // back.
        if(Math.abs(keyCode) == Math.abs(KEY_SOFT_RIGHT) && this.screenState == 500 && this.state == 0) {
			keyCode = Canvas.KEY_POUND;
		}

        if(Math.abs(keyCode) == Math.abs(KEY_SOFT_RIGHT) && this.screenState == 500 && this.state == 510 ) {
			keyCode = Canvas.KEY_POUND;
		}

        try {
			Graphics graphics = this.screenGraphics;

            switch(this.screenState) {

            // Any key leaves this screen. The cached logoImage is dropped and collected first to
            // free heap for the menu.
            case SCREEN_LOADING:
                ++this.screenState;
                this.logoImage = null;
                System.gc();
                this.debugMode = true;
                this.repaint();
                return;
            //显示菜单
            case SCREEN_TITLE_MENU:
                if(Math.abs(keyCode) == Math.abs(KEY_FIRE)
                		|| Math.abs(keyCode) == Math.abs(KEY_SOFT_LEFT)) {
                    // focusedIndex 3 opens help, 4 asks to exit and 2 toggles the music. 0 and 1
                    // go to screen 52 to load, with damage 0 for a new game and 1 to continue.
                    if(this.focusedIndex == 3) {
                        this.screenState = SCREEN_HELP;
                        this.repaint();
                        return;
                    }
                    else if(this.focusedIndex == 4) {
		                this.exitRequested = true;
                        this.debugMode = false;
                        return;
                    }
                    else if(this.focusedIndex == 2) {
                        this.musicOn = !this.musicOn;
                        if(this.musicOn) {
                            this.playMidi("/Loading.mid", -1);
                        }
                        else {
                            this.stopMusic();
                        }
                    }
                    else if(this.focusedIndex == 0) {
                        // The title music stops before loading starts.
                        this.stopMusic();
                        ++this.screenState;
                        this.drawLoadingBar(graphics, 5);
                        this.damage = 0;
                        this.menuCursor = 1;
                    }
                    else if(this.focusedIndex == 1) {
                        this.stopMusic();
                        ++this.screenState;
                        this.drawLoadingBar(graphics, 5);
                        this.damage = 1;
                        this.menuCursor = 1;
                    }

                    if(this.debugMode) {
                        this.debugMode = false;
                    }

                }
                else {
                    // The cursor wraps between 0 and titleMenuLast.
                    switch(getGameAction(keyCode)) {
                    case Canvas.UP:
                        if(--this.focusedIndex < 0) {
                            this.focusedIndex = this.titleMenuLast;
                        }
                        break;
                    case Canvas.DOWN:
                        if(++this.focusedIndex > this.titleMenuLast) {
                            this.focusedIndex = 0;
                        }
                        break;
                    }
                    this.repaint();
                }
                return;
            //显示介绍
            case SCREEN_HELP:
            	// helpPage cycles through the five pages 0..4 in both directions.
            	if(Math.abs(keyCode) == Math.abs(KEY_DOWN)) {
                    ++this.helpPage;
                    if(this.helpPage >= 5) {
                        this.helpPage = 0;
                    }
                }
                else if(Math.abs(keyCode) == Math.abs(KEY_UP)) {
                    --this.helpPage;
                    if(this.helpPage < 0) {
                        this.helpPage = 4;
                    }
                }
				else if(Math.abs(keyCode) == Math.abs(KEY_SOFT_RIGHT)) {
					this.helpPage = 0;
					// Back returns to screen 300 only when savedScreenState holds 300; from anywhere else
					// it lands on the main menu.
					if(this.savedScreenState == 300)
						this.screenState = this.savedScreenState;
					else
						this.screenState = SCREEN_TITLE_MENU;
				}

                this.repaint();
                return;

            case 300:
                this.handleKey(graphics, keyCode);
                return;
            case 400:
                handleSelect(graphics, keyCode);
                return;
            case 500:
				handleKeyPress(graphics, keyCode);
                return;
            case 1500:
                // Only defeat states 100 and 200 return to the title. Any key drops gameOverImage,
                // which the defeat screen reloads if it is still showing.
                if(this.state == 100 || this.state == 200) {
                    this.screenState = SCREEN_TITLE_MENU;
                    this.state = 2;
                    this.savedScreenState = 0;
                    this.playMidi("/Loading.mid", -1);
                    this.refresh();
                }

                this.gameOverImage = null;
                return;
            case 1600:
                this.handleKey(keyCode);
                return;
            //暂停菜单
            case SCREEN_PAUSE_MENU:
                if(Math.abs(keyCode) == Math.abs(KEY_SOFT_RIGHT)) {
                    // The right soft key resumes exactly where the game was paused.
                    this.screenState = this.savedScreenState;
                    this.state = this.savedState;
                    this.debugMode = this.pausedDebugMode;
                    this.repaint();
                    return;
                }

                if(Math.abs(keyCode) == Math.abs(KEY_FIRE)
                		|| Math.abs(keyCode) == Math.abs(KEY_SOFT_LEFT)) {
                    if(this.menuCursor == 0) {
                        this.screenState = this.savedScreenState;
                        this.onStateEnter();
                        this.state = this.savedState;
                        this.debugMode = this.pausedDebugMode;
                        this.repaint();
                        return;
                    }
                    else if(this.menuCursor == 1) {
                        // Leaving to the main menu clears savedScreenState, so a later Back from screen
                        // 60 goes to 51 rather than 300.
                        this.screenState = SCREEN_TITLE_MENU;
                        this.playMidi("/Loading.mid", -1);
                        this.savedScreenState = 0;
                        this.state = 0;
                        this.onStateEnter();
                        this.repaint();
                        this.debugMode = false;
                        this.refresh();
                        return;
                    }
                    else if(this.menuCursor == 2) {
                        // Toggling music here restarts the in-game track, not the title one.
                        this.musicOn = !this.musicOn;
                        if(this.musicOn) {
                            this.playMidi("/Demo.mid", -1);
                            return;
                        }

                        this.stopMusic();
                        return;
                    }

                    else if(this.menuCursor == 3) {
						// Help keeps savedScreenState, so its Back returns to the paused screen
						// 300.
						this.screenState = SCREEN_HELP;
                        return;
                    }
					else if(this.menuCursor == 4) {
	                    this.exitRequested = true;
	                    this.debugMode = false;
	                    return;
	                }
                    return;
                }

				switch(getGameAction(keyCode)){
				case Canvas.UP:
					--menuCursor;
					if(menuCursor<0)
						menuCursor=4;
					break;
        		case Canvas.DOWN:
					++menuCursor;
					if(menuCursor>4)
						menuCursor=0;
					break;
        		}

                // Navigation then breaks out to the generic handling below, whose cases leave
                // screen 1700 unchanged.
                this.repaint();
                // navigation also falls through to the default handling below
                break;
            default:
                break;
        }

        // fallback default handling
        if(Math.abs(keyCode) == Math.abs(KEY_SOFT_LEFT)) {
			this.confirmSelection();
		}
		else if(Math.abs(keyCode) == Math.abs(KEY_FIRE)) {
			this.toggleSquadMember();
		}
        else if(Math.abs(keyCode) == Math.abs(KEY_SOFT_RIGHT)) {
			this.goBack();
		}
		else {
			switch(getGameAction(keyCode)){
			case Canvas.UP:
				this.moveCursor(true);
				break;
		    case Canvas.DOWN:
					this.moveCursor(false);
				break;
			}
		}

        } catch(Exception ex) {
			ex.printStackTrace();
		}
    }

    /**
     * Drops the references held in the unit, frame, action and effect image arrays, keeping the
     * arrays themselves, then asks for garbage collection.
     */
    private void clearImages() {
        if(this.unitImages != null) {
            for(int i = 0; i < this.unitImages.length; ++i) {
                this.unitImages[i] = null;
            }
        }

        if(this.frameImages != null) {
            for(int i = 0; i < this.frameImages.length; ++i) {
                this.frameImages[i] = null;
            }
        }

        if(this.actionIcons != null) {
            for(int i = 0; i < this.actionIcons.length; ++i) {
                this.actionIcons[i] = null;
            }
        }

        if(this.effectImages != null) {
            for(int i = 0; i < this.effectImages.length; ++i) {
                this.effectImages[i] = null;
            }
        }

        System.gc();
    }

    /**
     * Draws one frame of a story text in white on black, centred as a ten-character column and
     * rising 2 pixels per paint from scrollY.
     */
    private void drawScrollingText(Graphics g, int storyIndex) {
        delay = 100;
        int sx = (this.getWidth() - Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth('宽') * 10) / 2;
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        {
            // Scrolling stops once the last line is above the top edge. From then on, every call
            // acts as a -5 press through handleKey until that handler changes the screen.
            if(this.scrollY > -this.lineHeight * storyText[storyIndex].length) {
                // Example: six lines of 15 pixels stop scrolling when scrollY reaches -90 or
                // below.
                this.scrollY -= 2;
            }
            else {
                this.handleKey(KEY_FIRE);
            }

            g.setColor(0xffffff);

            for(int y = 0; y < storyText[storyIndex].length; ++y) {
                g.drawString(storyText[storyIndex][y], sx, this.scrollY + y * this.lineHeight, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * Stops the current track, then, if music is on, starts the resource as MIDI with the given
     * loop count, where -1 loops without end and 1 plays once. Failures are printed.
     */
    private void playMidi(String resourcePath, int loopCount) {
        this.stopMusic();
        if(this.musicOn) {
            try {
                InputStream stream = this.getClass().getResourceAsStream(resourcePath);
                this.bgmPlayer = Manager.createPlayer(stream, "audio/midi");
                this.bgmPlayer.realize();
                this.bgmPlayer.setLoopCount(loopCount);
                this.bgmPlayer.start();
                // Volume is applied after start because the control is looked up on the new
                // player; volume is passed to VolumeControl, whose range is 0..100.
                this.setVolume(this.volume);
                stream = null;
                System.gc();
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void stopMusic() {
        try {
            if(this.bgmPlayer == null) return;
            this.bgmPlayer.stop();
            this.bgmPlayer.close();
            this.bgmPlayer = null;
            System.gc();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setVolume(int level) {
        if(this.bgmPlayer == null) return;
        this.volumeControl = (VolumeControl)this.bgmPlayer.getControl("VolumeControl");
        if(this.volumeControl == null) return;
        this.volumeControl.setLevel(level);
    }

    /**
     * Restarts the track only when music is on and the player is in the REALIZED state,
     * prefetching it first.
     */
    public void ensureMusicPlaying() {
        try {
        	if(this.musicOn && this.bgmPlayer!=null && this.bgmPlayer.getState() == Player.REALIZED) {
        		this.bgmPlayer.prefetch();
        		this.bgmPlayer.start();
        	}
        }catch(Exception ex) {
        	ex.printStackTrace();
        }
    }

    /**
     * Clears every item count and sets gold to 1000.
     */
    private void resetCounts() {
        for(int i = 0; i < ITEM_COUNT; ++i) {
            this.itemCounts[i] = 0;
        }
        this.gold = 1000;
    }

    /**
     * Lists itemIds for buying (2010) or selling, with name, count and price. The price is full on
     * the buy screen and half, rounded down, on the sell screen; for example, 25 sells for 12.
     * Scroll arrows show when rows are hidden above or below, and the footer describes the item
     * under the cursor.
     */
    private void drawShopList(Graphics g) {
        int itemHeight = 30;
        for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows && i < this.itemIds.length; ++i) {
			this.drawOutlinedText(g, 50, (i - this.scrollOffset) * itemHeight + 50 - 12 + 25, itemNames[this.itemIds[i]]);
			this.drawOutlinedText(g, this.getWidth() - 50, (i - this.scrollOffset) * itemHeight + 50 - 12 + 25, this.itemCounts[this.itemIds[i]] + "");
            if(this.screenState == 2010) {
                this.drawOutlinedText(g, this.getWidth() - 100, (i - this.scrollOffset) * itemHeight + 50 - 12 + 25, itemPrices[this.itemIds[i]] + "");
            }
            else {
                this.drawOutlinedText(g, this.getWidth() - 100, (i - this.scrollOffset) * itemHeight + 50 - 12 + 25, itemPrices[this.itemIds[i]] / 2 + "");
            }
            if(this.listCursor == i && this.cursorImage != null) {
                g.drawImage(this.cursorImage, 30, (i - this.scrollOffset) * itemHeight + 58 + 25, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        g.setColor(0xffff00);
        if(this.scrollOffset > 0) {
            g.fillTriangle(this.getWidth() / 2, 65, this.getWidth() / 2 - 5, 70, this.getWidth() / 2 + 5, 70);
        }
        if(this.scrollOffset + this.visibleRows < this.itemIds.length) {
            g.fillTriangle(this.getWidth() / 2, this.getHeight() - 35, this.getWidth() / 2 - 5, this.getHeight() - 40, this.getWidth() / 2 + 5, this.getHeight() - 40);
        }
        if(this.itemIds.length == 0) {
            if(this.screenState == 2010) {
                this.drawOutlinedText(g, 100, 100, uiLabels[3]);
            }
            else {
                this.drawOutlinedText(g, 100, 100, uiLabels[3]);
            }
        }
        else {
			this.drawOutlinedText(g, 60, 35, uiLabels[4]);
			this.drawOutlinedText(g, this.getWidth() - 120, 35, uiLabels[5]);
            this.drawOutlinedText(g, this.getWidth() - 64, 35, uiLabels[6]);

            g.setColor(16755455);
            g.drawString(uiLabels[4], 60, 47, 0);
            g.drawString(uiLabels[5], this.getWidth() - 120, 47, 0);
            g.drawString(uiLabels[6], this.getWidth() - 64, 47, 0);
            g.setColor(15121021);
            g.fillRect(0, this.getHeight() - 30 - 20, this.getWidth(), 27);
            // The five-argument drawPanel draws only the bevel around the footer filled just
            // before.
            this.drawPanel(g, 0, this.getHeight() - 30 - 20, this.getWidth(), 27);
            // The footer reads itemIds[listCursor], so listCursor must index a present
            // entry whenever the list is not empty.
            switch(this.getItemTier(this.itemIds[this.listCursor])) {
                // Tier 0 is a potion, where ids below 5 restore hp and 5 to 9 restore mp. Tiers 1
                // to 3 are weapons, and tiers 4 and 5 are armour.
                case 0: {
                    if(this.itemIds[this.listCursor] < 5) {
                        this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[7] + itemStats[this.itemIds[this.listCursor]]);
                    }
                    else {
                        this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[8] + itemStats[this.itemIds[this.listCursor]]);
                    }
                    break;
                }
                case 1: {
					this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[9] + itemStats[this.itemIds[this.listCursor]]);
                    break;
                }
                case 2: {
                	this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[9] + itemStats[this.itemIds[this.listCursor]]);
                    break;
                }
                case 3: {
                	this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[9] + itemStats[this.itemIds[this.listCursor]]);
                    break;
                }
                case 4: {
					this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[10] + itemStats[this.itemIds[this.listCursor]]);
                    break;
                }
                case 5: {
					this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[10] + itemStats[this.itemIds[this.listCursor]]);
                    break;
                }
            }
        }
    }

    /**
     * Works like drawShopList without prices, for the weapon and armour screens.
     */
    private void drawEquipList(Graphics g) {
        int itemHeight = 30;
        int leftPadding = 40;
        for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows && i < this.itemIds.length; ++i) {
            this.drawOutlinedText(g, 30 + leftPadding, (i - this.scrollOffset) * itemHeight + 50 - 12 + 25, itemNames[this.itemIds[i]]);
            this.drawOutlinedText(g, 120 + leftPadding, (i - this.scrollOffset) * itemHeight + 50 - 12 + 25, this.itemCounts[this.itemIds[i]] + "");
            if(this.listCursor == i && this.cursorImage != null) {
                g.drawImage(this.cursorImage, 10 + leftPadding, (i - this.scrollOffset) * itemHeight + 58 + 25, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        g.setColor(0xffff00);
        if(this.scrollOffset > 0) {
            g.fillTriangle(this.getWidth() / 2, 65, this.getWidth() / 2 - 5, 70, this.getWidth() / 2 + 5, 70);
        }
        if(this.scrollOffset + this.visibleRows < this.itemIds.length) {
            g.fillTriangle(this.getWidth() / 2, this.getHeight() - 35, this.getWidth() / 2 - 5, this.getHeight() - 40, this.getWidth() / 2 + 5, this.getHeight() - 40);
        }
        if(this.itemIds.length == 0) {
            if(this.screenState == 4010) {
                this.drawOutlinedText(g, 100, 100, uiLabels[11]);
            }
            else {
                this.drawOutlinedText(g, 100, 100, uiLabels[11]);
            }
        }
        else {
			this.drawOutlinedText(g, 35 + leftPadding, 35, uiLabels[12]);
            this.drawOutlinedText(g, 110 + leftPadding, 35, uiLabels[13]);

            g.setColor(16755455);
            g.drawString(uiLabels[12], 35 + leftPadding, 47, 0);
            g.drawString(uiLabels[13], 110 + leftPadding, 47, 0);
            g.setColor(15121021);
            g.fillRect(0, this.getHeight() - 30, this.getWidth(), 27);
            this.drawPanel(g, 0, this.getHeight() - 30, this.getWidth(), 27);
            // Same tier rules as drawShopList, with fixed labels and the footer 20 pixels lower.
            switch(this.getItemTier(this.itemIds[this.listCursor])) {
                case 0: {
                    if(this.itemIds[this.listCursor] < 5) {
                        this.drawOutlinedText(g, 70, this.getHeight() - 35, "血恢复" + itemStats[this.itemIds[this.listCursor]]);
                    }
                    else {
                        this.drawOutlinedText(g, 70, this.getHeight() - 35, "气恢复" + itemStats[this.itemIds[this.listCursor]]);
                    }
                    break;
                }
                case 1: {
					this.drawOutlinedText(g, 70, this.getHeight() - 35, "攻击+" + itemStats[this.itemIds[this.listCursor]]);
                    break;
                }
                case 2: {
                	this.drawOutlinedText(g, 70, this.getHeight() - 35, "攻击+" + itemStats[this.itemIds[this.listCursor]]);
                    break;
                }
                case 3: {
                	this.drawOutlinedText(g, 70, this.getHeight() - 35, "攻击+" + itemStats[this.itemIds[this.listCursor]]);
                    break;
                }
                case 4: {
					this.drawOutlinedText(g, 70, this.getHeight() - 35, "防御+" + itemStats[this.itemIds[this.listCursor]]);
                    break;
                }
                case 5: {
					this.drawOutlinedText(g, 70, this.getHeight() - 35, "防御+" + itemStats[this.itemIds[this.listCursor]]);
                    break;
                }
            }
        }
    }

    /**
     * Lists the roster slots with selection marks, names and levels. The footer shows the needed
     * and chosen counts and the icon of the unit under the cursor.
     */
    private void drawPartySelect(Graphics g) {
        int itemHeight = 30;
        for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows && i < this.slotCount; ++i) {
            // Selected units get a marker, drawn a second time in yellow when requiredMembers marks
            // the unit for this stage.
            if(this.selectedFlags[i]) {
				this.drawOutlinedText(g, 48, (i - this.scrollOffset) * itemHeight + 50 - 12 + 25, uiLabels[18]);
                if(this.requiredMembers[this.stage][i]) {
                    g.setColor(0xffff00);
					g.drawString(uiLabels[18], 48, (i - this.scrollOffset) * itemHeight + 50 + 25, 0);
                }
            }
            this.drawOutlinedText(g, 85, (i - this.scrollOffset) * itemHeight + 50 - 12 + 25, unitNames[i]);
            // The level is kept above the low 8 bits of levelExp: 768 >> 8 shows 3.
            this.drawOutlinedText(g, this.getWidth() - 76, (i - this.scrollOffset) * itemHeight + 50 - 12 + 25, (this.units[i].levelExp >> 8) + "");
            if(this.listCursor == i && this.cursorImage != null) {
                g.drawImage(this.cursorImage, 70, (i - this.scrollOffset) * itemHeight + 58 + 25, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        g.setColor(0xffff00);
        if(this.scrollOffset > 0) {
            g.fillTriangle(75, 65, 70, 70, 80, 70);
        }
        if(this.scrollOffset + this.visibleRows < this.slotCount) {
            g.fillTriangle(75, this.getHeight() - 45, 70, this.getHeight() - 50, 80, this.getHeight() - 50);
        }
        this.drawOutlinedText(g, 40, 35, uiLabels[17]);
		this.drawOutlinedText(g, 90, 35, uiLabels[15]);
        this.drawOutlinedText(g, this.getWidth() - 84, 35, uiLabels[16]);

        g.setColor(16755455);
        g.drawString(uiLabels[17], 40, 47, 0);
		g.drawString(uiLabels[15], 90, 47, 0);
        g.drawString(uiLabels[16], this.getWidth() - 84, 47, 0);
        int cnt = 0;
        int i;
        for(i = 0; i < this.selectedFlags.length; ++i) {
            if(this.selectedFlags[i]) {
                ++cnt;
            }
        }
        g.setColor(15121021);
        g.fillRect(0, this.getHeight() - 40 - 20, this.getWidth(), 38);
        this.drawPanel(g, 0, this.getHeight() - 40 - 20, this.getWidth(), 38);
        this.drawOutlinedText(g, 60, this.getHeight() - 38 - 12 - 20, "需出战" + squadSizes[this.stage] + "人，已选" + cnt + "人。");
		this.drawOutlinedText(g, 60, this.getHeight() - 20 - 12 - 20, "中间确定键选择人物");
        // unitType of the unit under the cursor indexes unitImages, so it must be within that array.
        g.drawImage(this.unitImages[this.units[this.listCursor].unitType], 10, this.getHeight() - 30 - 5- 20, 0);
    }

    /**
     * Lists each roster slot's name, attack and defense, then the class name and icon of the unit
     * under the cursor.
     */
    private void drawStatsList(Graphics g) {
        int itemHeight = 30;
        int leftPadding = 30;
        for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows && i < this.slotCount; ++i) {

            this.drawOutlinedText(g, 30 + leftPadding, (i - this.scrollOffset) * itemHeight + 50 - 12 + 25, unitNames[i]);
            // Attack = level * attackGrowth + baseAttack + itemStats of the unit's weapon item. For
            // unit 0 at level 3 that is 3 * 3 + 30 = 39, plus the item bonus. Defense works the
            // same way with the armour item: 3 * 2 + 15 = 21, plus the bonus.
            this.drawOutlinedText(g, 93 + leftPadding, (i - this.scrollOffset) * itemHeight + 50 - 12 + 25, (this.units[i].levelExp >> 8) * attackGrowth[i] + baseAttack[i] + itemStats[this.units[i].weapon] + "");
            this.drawOutlinedText(g, 128 + leftPadding, (i - this.scrollOffset) * itemHeight + 50 - 12 + 25, (this.units[i].levelExp >> 8) * defenseGrowth[i] + baseDefense[i] + itemStats[this.units[i].armour] + "");
            if(this.listCursor == i && this.cursorImage != null) {
                g.drawImage(this.cursorImage, 10 + leftPadding, (i - this.scrollOffset) * itemHeight + 58 + 25, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        g.setColor(0xffff00);
        if(this.scrollOffset > 0) {
            g.fillTriangle(10 + leftPadding + 5, 65, 10 + leftPadding, 70, 10 + leftPadding + 10, 70);
        }
        if(this.scrollOffset + this.visibleRows < this.slotCount) {
            g.fillTriangle(10 + leftPadding + 5, this.getHeight() - 45, 10 + leftPadding, this.getHeight() - 50, 10 + leftPadding + 10, this.getHeight() - 50);
        }
        this.drawOutlinedText(g, 40 + leftPadding, 38, uiLabels[15]);
        this.drawOutlinedText(g, 85 + leftPadding, 38, uiLabels[19]);
        this.drawOutlinedText(g, 120 + leftPadding, 38, uiLabels[20]);

        g.setColor(16755455);
        g.drawString(uiLabels[15], 40 + leftPadding, 50, 0);
        g.drawString(uiLabels[19], 85 + leftPadding, 50, 0);
        g.drawString(uiLabels[20], 120 + leftPadding, 50, 0);
        g.setColor(15121021);
        g.fillRect(0, this.getHeight() - 40 - 20, this.getWidth(), 38);
        this.drawPanel(g, 0, this.getHeight() - 40 - 20, this.getWidth(), 38);
        // unitType 6 is shown as classNames[4]; every other value goes through classIndex.
        this.drawOutlinedText(g, 80, this.getHeight() - 30 - 12 - 20, this.units[this.listCursor].unitType == 6 ? classNames[4] : classNames[classIndex[this.units[this.listCursor].unitType]] + "");
        g.drawImage(this.unitImages[this.units[this.listCursor].unitType], 10, this.getHeight() - 30 - 5- 20, 0);
    }

    private void enterScreen(int screen) {
        try {
            // The cornerImage is loaded once and kept. If loading fails, the error is printed, the
            // field stays null, and the next entry tries again.
            if(this.cornerImage == null) {
                this.cornerImage = Image.createImage("/zzimg.png");
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        // Every screen change resets the squad to the stage's fixed members, so choices made on
        // screen 2800 last only while that screen stays open.
        this.resetSquad();
        // screenState must be set before rebuildVisibleItems, which filters by it.
        this.screenState = screen;
        this.listCursor = 0;
        this.rebuildVisibleItems();
        this.scrollOffset = 0;
        this.messageFrames = 0;
    }

    /**
     * 根据当前界面状态 (screenState) 重新构建可见物品列表
     * - 某些界面会过滤未拥有或不可购买的物品，构建新的 itemIds 数组供界面使用
     */
    private void rebuildVisibleItems() {
        // Two passes, count then fill, so itemIds is exactly as long as the visible set and its
        // ids stay in ascending order.
        int count = 0;
        // 首先计算可见物品数量
        for (int i = 0; i < ITEM_COUNT; i++) {
            if (isVisibleItem(i))
                count++;
        }
        // 根据计数构建 itemIds 数组
        itemIds = new int[count];
        int n = 0;
        for (int i = 0; i < ITEM_COUNT; i++) {
            if (isVisibleItem(i))
                itemIds[n++] = i;
        }
    }

    /**
     * 根据 screenState 和其他条件判断物品 i 是否在当前界面可见
     */
    private boolean isVisibleItem(int i) {
        switch (screenState) {
            case 700: // 道具列表
                return i <= 9 && i != 0 && itemCounts[i] > 0;
            case 2010: // 商店购买列表
                // The buy list hides items already held nine times, so buying can raise a count to
                // at most 9.
                return itemSellable[i] && itemCounts[i] < 9;
            case 2020: // 出售列表
                return itemCounts[i] > 0 && i != 0;
            case 4010: { // 装备武器列表
                // The weapon tier follows the unit's category: 0 gives tier 1 (ids 10 to 19), 1
                // gives tier 2 (20 to 29) and 2 gives tier 3 (30 to 39). Example: unitType 1 has
                // category 2, so it sees weapon ids 30 to 39 and, on the armour screen, ids 50 to
                // 59.
                switch (getItemCategory(equipUnit)) {
                    case 0:
                        return getItemTier(i) == 1 && itemCounts[i] > 0;
                    case 1:
                        return getItemTier(i) == 2 && itemCounts[i] > 0;
                    case 2:
                        return getItemTier(i) == 3 && itemCounts[i] > 0;
                    default:
                        return true;
                }
            }
            case 4020: { // 装备防具列表
                switch (getItemCategory(equipUnit)) {
                    case 0:
                        return getItemTier(i) == 4 && itemCounts[i] > 0;
                    case 1:
                        return getItemTier(i) == 4 && itemCounts[i] > 0;
                    case 2:
                        return getItemTier(i) == 5 && itemCounts[i] > 0;
                    default:
                        return true;
                }
            }
            default:
                return true;
        }
    }

    /**
     * Camp menu for screen 3000: chapter heading and year, four entries and the cursor. The year's
     * colour pulses through getHighlightColor on every paint.
     */
    private void drawCampMenu(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[0]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[0], 5, 23, 0);

        // stage * 2 - 2 selects the chapter heading; stage 3 shows stageNames[4].
        drawOutlinedText(g, 150, 38, stageNames[stage * 2 - 2]);

        drawOutlinedText(g, 90, 88, menuLabels[0]);
        drawOutlinedText(g, 90, 118, menuLabels[1]);
        drawOutlinedText(g, 90, 148, menuLabels[2]);
        drawOutlinedText(g, 90, 178, menuLabels[3]);

        drawOutlinedText(g, 20, 258, stageNames[stage * 2 - 1]);
        g.setColor(getHighlightColor());
        g.drawString(stageNames[stage * 2 - 1], 20, 270, 0);

        if (cursorImage != null) {
            // The cursor centre sits 20 px below the top of each 30 px
            // row, so index 2 is drawn at 168 beside the label at 148.
            g.drawImage(cursorImage, 70, listCursor * 30 + 88 + 20, Graphics.LEFT | Graphics.VCENTER);
        }
        drawFooterButtons(g, 2);
    }

    private void drawSquadSelectScreen(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[1]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[1], 5, 23, 0);

        drawPartySelect(g);

        drawFooterButtons(g, 2);
        drawMessage(g);
    }

    private void drawShopMenu(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[2]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[2], 5, 23, 0);

        // 绘制菜单选项
        drawOutlinedText(g, 90, 98, shopLabels[0]);
        drawOutlinedText(g, 90, 128, shopLabels[1]);
        if (cursorImage != null) {
            g.drawImage(cursorImage, 70, listCursor * 30 + 118, Graphics.LEFT | Graphics.VCENTER);
        }
        g.setColor(0x000000);
        g.drawString("钱:" + gold, getWidth() - 5, 20, Graphics.TOP | Graphics.RIGHT);

        drawFooterButtons(g, 2);
    }

    // 逻辑与 drawSellScreen 相同，仅标题不同
    private void drawBuyScreen(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[3]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[3], 5, 23, 0);

        g.setColor(0x000000);
        g.drawString("钱:" + gold, getWidth() - 5, 20, Graphics.TOP | Graphics.RIGHT);

        drawShopList(g);

        if (itemIds.length > 0)
            drawFooterButtons(g, 2);
        else
            drawFooterButtons(g, 1);

        drawMessage(g);
    }

    private void drawSellScreen(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[4]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[4], 5, 23, 0);

        g.setColor(0x000000);
        g.drawString("钱:" + gold, getWidth() - 5, 20, Graphics.TOP | Graphics.RIGHT);

        drawShopList(g);

        if (itemIds.length > 0)
            drawFooterButtons(g, 2);
        else
            drawFooterButtons(g, 1);

        drawMessage(g);
    }

    private void drawSquadScreen(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[5]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[5], 5, 23, 0);

        drawStatsList(g);

        drawFooterButtons(g, 2);

        drawMessage(g);
    }

    /**
     * Equipment menu for equipUnit: weapon, armour and remove-all entries, with the unit's name,
     * current items and their bonuses in the footer.
     */
    private void drawEquipDetail(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[6]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[6], 5, 23, 0);

        // 绘制菜单选项
        drawOutlinedText(g, 100, 78, equipLabels[0]);
        drawOutlinedText(g, 100, 108, equipLabels[1]);
        drawOutlinedText(g, 100, 138, equipLabels[2]);
        if (cursorImage != null) {
            g.drawImage(cursorImage, 80, listCursor * 30 + 68 + 30, Graphics.LEFT | Graphics.VCENTER);
        }

        g.setColor(0xE6BA7D);
        // 底部区域
        g.fillRect(0, getHeight() - 45 - 20, getWidth(), 42);

        drawPanel(g, 0, getHeight() - 45 - 20, getWidth(), 42);

        drawOutlinedText(g, 2, getHeight() - 30 - 25 - 12 + 20 - 20, unitNames[equipUnit]);
        g.setColor(0xffff00);
        g.drawString(unitNames[equipUnit], 2, getHeight() - 30 - 25 + 20 - 20, 0);

        // weapon and armour are used here as item ids into itemNames and itemStats, and unitType as
        // an index into unitImages.
        drawOutlinedText(g, 90, getHeight() - 30 - 30 - 12 + 20 - 20, uiLabels[21] + itemNames[units[equipUnit].weapon] + " +" + itemStats[units[equipUnit].weapon]);
        drawOutlinedText(g, 90, getHeight() - 15 - 30 - 12 + 20 - 20, uiLabels[22] + itemNames[units[equipUnit].armour] + " +" + itemStats[units[equipUnit].armour]);
        g.drawImage(unitImages[units[equipUnit].unitType], 60, getHeight() - 45 - 15 + 20 - 20, 0);
        drawFooterButtons(g, 2);

        drawMessage(g);
    }

    private void drawWeaponScreen(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[7]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[7], 5, 23, 0);

        drawEquipList(g);

        if (itemIds.length > 0)
            drawFooterButtons(g, 2);
        else
            drawFooterButtons(g, 1);

        // 绘制临时提示信息
        drawMessage(g);
    }

    private void drawArmourScreen(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[8]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[8], 5, 23, 0);

        drawEquipList(g);

        if (itemIds.length > 0)
            drawFooterButtons(g, 2);
        else
            drawFooterButtons(g, 1);

        // 绘制临时提示信息
        drawMessage(g);
    }

    private void drawSaveConfirmScreen(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[9]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[9], 5, 23, 0);

        // 绘制问题文本
        drawOutlinedText(g, 60, 78, uiLabels[23]);

        // 绘制“是”“否”选项
        drawOutlinedText(g, 110, 138, yesNoItems[0]);
        drawOutlinedText(g, 110, 168, yesNoItems[1]);

        if (cursorImage != null) {
            // The cursor centre lands at 158 or 188, beside the yes and no labels.
            g.drawImage(cursorImage, 90, listCursor * 30 + 158, Graphics.LEFT | Graphics.VCENTER);
        }

        drawFooterButtons(g, 2);

        // 绘制临时提示信息
        drawMessage(g);
    }

    /**
     * Same layout as the save question, asking whether to return to the title.
     */
    private void drawConfirmExitScreen(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[11]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[11], 5, 23, 0);

        // 绘制问题文本
        drawOutlinedText(g, 50, 78, uiLabels[24]);

        // 绘制“是”“否”选项
        drawOutlinedText(g, 110, 138, yesNoItems[0]);
        drawOutlinedText(g, 110, 168, yesNoItems[1]);

        if (cursorImage != null) {
            g.drawImage(cursorImage, 90, listCursor * 30 + 158, Graphics.LEFT | Graphics.VCENTER);
        }

        drawFooterButtons(g, 2);

        // 绘制临时提示信息
        drawMessage(g);
    }

    /**
     * Clips to a 66 by 69 box at the top left and at the bottom right ending at bottomY. The
     * second draw is shifted 66 pixels further left, so the bottom-right box shows the image's
     * columns 66 to 131 while the top-left box shows 0 to 65. The clip is reset to the full screen
     * at the end.
     */
    private void drawCorners(Graphics g, int bottomY) {
        // 左上角 66×69
        g.setClip(10, 50, 66, 69);
        g.drawImage(cornerImage, 10, 50, 0);

        // 右下角 66×69
        g.setClip(getWidth() - 66 - 10, bottomY - 69, 66, 69);
        g.drawImage(cornerImage, getWidth() - 66 - 66 - 10, bottomY - 69, 0);

        // 恢复裁剪区
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Background for the camp screens: a gold fill, a title band from y 20 to 45 and the corner
     * ornaments. The corners are lifted 20 pixels on the equipment menu to clear its taller
     * footer.
     */
    private void drawFrame(Graphics g) {
        g.setColor(COLOR_GOLD);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xE6BA7D);
        g.fillRect(0, 20, getWidth(), 25);

        g.setColor(COLOR_MID_BROWN);
        g.drawLine(1, 43, getWidth() - 2, 43);
        g.drawLine(getWidth() - 2, 21, getWidth() - 2, 43);
        g.setColor(COLOR_GOLD);
        g.drawLine(1, 21, getWidth() - 2, 21);
        g.drawLine(1, 21, 1, 43);

        drawCorners(g, screenState == 4500 ? 250 : 270);
    }

    /**
     * Draws only a bevel: a black top line, a gold inner rectangle, and brown bottom and right
     * edges. The caller fills the area first.
     */
    private void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x000000);
        g.drawLine(x, y - 1, x + width, y - 1);
        g.setColor(COLOR_GOLD);
        g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + height - 1);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 1);

        g.setColor(COLOR_MID_BROWN);
        g.drawLine(x + 1, y + height, x + width - 1, y + height);
        g.drawLine(x + width - 1, y - 1, x + width - 1, y + height);
    }

    /**
     * mode 1 draws the left footer image, 0 the right one, and 2 both. List screens use 1 when
     * their list is empty.
     */
    private void drawFooterButtons(Graphics g, int mode) {
        if (mode == 1 || mode == 2) {
            g.drawImage(footerImage, 0, 300, Graphics.TOP | Graphics.LEFT);
        }

        if (mode == 0 || mode == 2) {
            g.drawImage(barImages[6], 240, 300, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // 移动光标
    private void moveCursor(boolean up) {
        // 提示框显示期间不响应
        if (messageFrames > 0) return;

        // 根据不同菜单状态分支处理光标移动
        switch (screenState) {

            default:
                // 未定义状态，直接跳过
                break;

            case 700: {
                if (up) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (listCursor < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    listCursor++;
                    if (listCursor >= itemIds.length) {
                        listCursor = itemIds.length - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (listCursor >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }
            case 2000: {
                if (up) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                } else {
                    listCursor++;
                    // 菜单有 2 个选项（0,1），故最大索引是 1
                    if (listCursor > 1) {
                        listCursor = 1;
                    }
                }
                break;
            }
            case 2010: {
                if (up) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (listCursor < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    listCursor++;
                    if (listCursor >= itemIds.length) {
                        listCursor = itemIds.length - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (listCursor >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }
            case 2020: {
                if (up) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (listCursor < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    listCursor++;
                    if (listCursor >= itemIds.length) {
                        listCursor = itemIds.length - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (listCursor >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }
            case 2800: {
                if (up) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (listCursor < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    listCursor++;
                    if (listCursor >= slotCount) {
                        listCursor = slotCount - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (listCursor >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }
            case 3000: {
                // 主菜单光标移动，菜单共有 4 项（0,1,2,3）
                if (up) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                } else {
                    listCursor++;
                    if (listCursor > 3) {
                        listCursor = 3;
                    }
                }
                break;
            }
            case 4000: {
                if (up) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (listCursor < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    listCursor++;
                    if (listCursor >= slotCount) {
                        listCursor = slotCount - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (listCursor >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }

            case 4010: {
                if (up) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (listCursor < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    listCursor++;
                    if (listCursor >= itemIds.length) {
                        listCursor = itemIds.length - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (listCursor >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }
            case 4020: {
                if (up) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (listCursor < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    listCursor++;
                    if (listCursor >= itemIds.length) {
                        listCursor = itemIds.length - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (listCursor >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }
            case 4500: {
                // 装备菜单光标：3 项（0,1,2）
                if (up) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                } else {
                    listCursor++;
                    if (listCursor > 2) {
                        listCursor = 2;
                    }
                }
                break;
            }
            case 5000: {
                if (up) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                } else {
                    listCursor++;
                    if (listCursor > 1) {
                        listCursor = 1;
                    }
                }
                break;
            }
            case 6000: {
                if (up) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                    }
                } else {
                    listCursor++;
                    if (listCursor > 1) {
                        listCursor = 1;
                    }
                }
                break;
            }
        }
    }

    // 切换出战成员选中状态
    private void toggleSquadMember() {
        // 提示框显示期间直接返回
        if (messageFrames > 0) return;

        switch (screenState) {
            case 2800: {
                {
                    // 固定出战的成员不能切换
                    if (requiredMembers[stage][listCursor]) {
                        return;
                    }

                    // 安全检查索引有效性
                    if (listCursor < selectedFlags.length) {
                        selectedFlags[listCursor] = !selectedFlags[listCursor];
                    }

                    // 统计当前选中人数，防止超过可选上限
                    int count = 0;
                    for (int i = 0; i < selectedFlags.length; i++) {
                        if (selectedFlags[i]) count++;
                    }

                    // 超过上限则撤销选择
                    if (count > squadLimits[stage]) {
                        showMessage("出战人数已满");
                        selectedFlags[listCursor] = !selectedFlags[listCursor];
                    }
                }
                break;
            }
            default: {
                // 其他状态下，确认键相当于按下确认动作
                confirmSelection();
                break;
            }
        }
    }

    /**
     * Acts on listCursor for the current screen: enter a submenu, buy, sell, equip, save, start
     * the battle or leave to the title.
     */
    private void confirmSelection() {
        if (messageFrames > 0) return;

        switch (screenState) {

            case 700:
                // 道具使用确认; once an item is in use (animStep > 0) the list takes no second one
                if (itemIds.length > 0 && animStep == 0)
                    applyItem(itemIds[listCursor]);
                break;

            case 2000:
                // 商店菜单：0-购买 / 1-出售
                switch (listCursor) {
                    case 0:
                        enterScreen(2010);
                        break;
                    case 1:
                        enterScreen(2020);
                        break;
                }
                break;

            case 2010:
                // 购买确认
                if (itemIds.length > 0)
                    buyItem(itemIds[listCursor]);
                break;

            case 2020:
                // 出售确认
                if (itemIds.length > 0)
                    sellItem(itemIds[listCursor]);
                break;

            case 2800:
                // 出战确认：合法人数才允许进入战斗
                if (validateSquad()) {
                    startBattle();
                }
                break;

            case 3000:
                switch (listCursor) {
                    case 0:
                        enterScreen(2800);
                        break;    // 开始战斗，选择出战部队
                    case 1:
                        enterScreen(2000);
                        break;    // 商店
                    case 2:
                        enterScreen(4000);
                        break;    // 更换装备
                    case 3:
                        enterScreen(5000);
                        break;    // 存档
                }
                break;

            case 4000:
                // Records which unit is being equipped. The 4010 and 4020 lists filter by this
                // unit's category, and the detail panel reads units[equipUnit].
                equipUnit = listCursor;
                enterScreen(4500);
                break;

            case 4010:
                if (itemIds.length > 0) {
                    equipWeapon();
                }
                break;

            case 4020:
                if (itemIds.length > 0)
                    equipArmour();
                break;

            case 4500:
                // 装备菜单: 武器 / 防具 / 解除装备
                switch (listCursor) {
                    case 0:
                        enterScreen(4010);
                        break;
                    case 1:
                        enterScreen(4020);
                        break;
                    case 2:
                        unequipAll();
                        break;
                }
                break;

            case 5000:
                if (listCursor == 0) {
                    // The message appears only on success; a failed save shows nothing.
                    if (saveGame())
                        showMessage("保存成功");
                } else {
                    enterScreen(3000);
                }
                break;

            case 6000:
                if (listCursor == 0) {
                    // Yes returns to the title, and refresh clears the items and resets gold.
                    screenState = SCREEN_TITLE_MENU;
                    playMidi("/Loading.mid", -1);
                    savedScreenState = 0;
                    state = 0;
                    repaint();
                    debugMode = false;
                    refresh();
                } else {
                    // 否 → 返回主菜单
                    enterScreen(3000);
                }
                break;
        }
    }

    /**
     * Backs out one level: the item list returns to the action menu, the shop lists to the shop,
     * the equipment lists to the equipment menu, and so on up to the camp. From the camp it opens
     * the exit question.
     */
    private void goBack() {
        // 提示框显示期间不响应返回
        if (messageFrames > 0) return;
        switch (screenState) {
            case 3000:
                enterScreen(6000);
                break;
            case 700:
                // Sets the state directly rather than through enterScreen, so no list is rebuilt
                // on the way back. Once an item is in use the turn ends at 600 instead.
                if (animStep == 0)
                    screenState = 500;
                break;
            case 2000:
                enterScreen(3000);
                break;
            case 2010:
                enterScreen(2000);
                break;
            case 2020:
                enterScreen(2000);
                break;
            case 2800:
                enterScreen(3000);
                break;

            case 4000:
                equipUnit = 0;
                enterScreen(3000);
                break;
            case 4010:
                enterScreen(4500);
                break;
            case 4020:
                enterScreen(4500);
                break;
            case 4500:
                enterScreen(4000);
                break;

            case 5000:
                enterScreen(3000);
                break;
            case 6000:
                enterScreen(3000);
                break;
        }
    }

    // 单位类型对应的物品类别
    private int getItemCategory(int unitIndex) {
        // Reads categoryByType by the unit's unitType, giving 0, 1 or 2, which isVisibleItem maps
        // to weapon and armour tiers.
        return categoryByType[units[unitIndex].unitType];
    }

    /**
     * Blocks of ten: ids 0 to 9 are tier 0, 10 to 19 tier 1, and so on up to 50 to 59 as tier 5;
     * any other id also gives 0.
     */
    private int getItemTier(int i) {
        if (i < 5) return 0;
        if (i < 10) return 0;

        if (i < 20) return 1;
        if (i < 30) return 2;
        if (i < 40) return 3;
        if (i < 50) return 4;
        if (i < 60) return 5;

        return 0;
    }

    // 在界面中央显示若干帧的提示文本
    private void showMessage(String msg) {
        // Shows msg for the next eight paints of a screen that calls drawMessage.
        messageFrames = 8;
        messageText = msg;
    }

    // 绘制中央提示框（如果 messageFrames > 0）
    private void drawMessage(Graphics g) {
        // Counts down once per paint, so the box lasts as many paints as showMessage set.
        if (messageFrames <= 0) return;
        g.setColor(0xFFEE88);
        g.fillRect(getWidth() / 2 - 62, getHeight() / 2 - 30, 120, 20);
        g.setColor(0x000000);
        g.drawRect(getWidth() / 2 - 62, getHeight() / 2 - 30, 120, 20);
        g.setColor(0xAA);
        g.drawString(messageText, getWidth() / 2, getHeight() / 2 - 29, Graphics.TOP | Graphics.HCENTER);
        messageFrames--;
    }

    // 购买物品（从商店）
    private void buyItem(int itemId) {
        if (gold >= itemPrices[itemId]) {
            gold -= itemPrices[itemId];
            itemCounts[itemId] += 1;
            // Rebuilding drops an item that has just reached nine, and the cursor is pulled back
            // if it now points past the end.
            rebuildVisibleItems();
            if (listCursor >= itemIds.length)
                listCursor = itemIds.length - 1;
        } else {
            showMessage(uiLabels[14]);
        }
    }

    // 出售物品（获得半价）
    private void sellItem(int itemId) {
        if (itemCounts[itemId] > 0) {
            // Sells for half price rounded down; selling the last one removes the item from the
            // list.
            gold += itemPrices[itemId] / 2;
            itemCounts[itemId] -= 1;
            rebuildVisibleItems();
            if (listCursor >= itemIds.length)
                listCursor = itemIds.length - 1;
        }
    }

    // 确认出战，进入战斗状态
    private void startBattle() {
        // Copies the chosen members into squadSlots and builds the battlefield, then shows the
        // chapter's pre-battle dialog through screen 1600 at state 100.
        onStateEnter();

        collectSelectedIndices();

        setupLevel(screenGraphics);

        screenState = 1600;

        state = 100;
    }

    private void loadCornerImage() {
        try {
            // Loaded once and kept. On failure, cornerImage stays null, and drawCorners cannot draw
            // with a null image.
            if (cornerImage == null) {
                cornerImage = Image.createImage("/zzimg.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onStateEnter() {
    }

    // 重置出战选择到初始固定状态
    private void resetSquad() {
        // The squad starts as just the fixed members of this stage. The loop is bounded by
        // selectedFlags, so requiredMembers[stage] must be at least that long.
        for (int i = 0; i < selectedFlags.length; i++) {
            selectedFlags[i] = requiredMembers[stage][i];
        }
    }

    // 验证当前出战人数是否符合要求
    private boolean validateSquad() {
        int count = 0;
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i]) count++;
        }
        // Needs exactly squadLimits[stage] members. More is already prevented by toggleSquadMember,
        // so in practice this rejects too few. For example, stage 4 needs 6.
        if (count == squadLimits[stage]) return true;
        showMessage("出战人数不足");
        return false;
    }

    private static final int COLOR_BROWN = 0x865A1D;

    /**
     * Indexed by unitType in handlePointer and by unit number in getSkillCount, so both must stay
     * below 16.
     */
    private static final short[] unitClass = {0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0};

    public boolean debug = false;
    private Image[] screenImages;
    private Image[] spriteImages;

    private void equipWeapon()
    {
        // The old weapon goes back into stock unless nine are already held; then one of the chosen
        // item is taken and equipped. Example: wearing 12 with count 2 and choosing 13 with count
        // 1 gives counts 3 and 0, and 13 leaves the list.
        if(itemCounts[units[equipUnit].weapon] < 9)
            itemCounts[units[equipUnit].weapon]++;
        itemCounts[itemIds[listCursor]]--;
        units[equipUnit].weapon = (short)itemIds[listCursor];
        rebuildVisibleItems();
        // rebuildVisibleItems may shorten itemIds, so the selection is pulled back to the last row
        // to keep itemIds[listCursor] in range for paintList.
        if(listCursor >= itemIds.length)
            listCursor = itemIds.length - 1;
        showMessage((new StringBuffer()).append("装备 ").append(itemNames[units[equipUnit].weapon]).toString());
    }

    private void equipArmour()
    {
        // Same steps as equipWeapon, for the armour slot.
        if(itemCounts[units[equipUnit].armour] < 9)
            itemCounts[units[equipUnit].armour]++;
        itemCounts[itemIds[listCursor]]--;
        units[equipUnit].armour = (short)itemIds[listCursor];
        rebuildVisibleItems();
        if(listCursor >= itemIds.length)
            listCursor = itemIds.length - 1;
        showMessage((new StringBuffer()).append("装备 ").append(itemNames[units[equipUnit].armour]).toString());
    }

    private void unequipAll()
    {
        // Returns both items to stock under the same nine cap and sets both slots to 0, the empty
        // item.
        if(itemCounts[units[equipUnit].weapon] < 9)
            itemCounts[units[equipUnit].weapon]++;
        units[equipUnit].weapon = 0;
        if(itemCounts[units[equipUnit].armour] < 9)
            itemCounts[units[equipUnit].armour]++;
        units[equipUnit].armour = 0;
        showMessage("装备解除");
    }

    // Pulses the grey level up and down between 0xAAAAAA and 0xEEEEEE.
    private int getHighlightColor()
    {
        // One step per call; the call that reverses the direction leaves the colour unchanged.
        if(pulseUp)
            if(pulseColor > 0xEEEEEE)
                pulseUp = false;
            else
                pulseColor += 0x111111;
        else
        if(pulseColor < 0xAAAAAA)
            pulseUp = true;
        else
            pulseColor -= 0x111111;
        return pulseColor;
    }

    private void paintItemUse(Graphics graphics)
    {
        // With animStep 0 the item list waits for a choice. From 1 on, the item's effect plays
        // over the board.
        if(animStep == 0)
        {
            drawFrame(graphics);
            drawOutlinedText(graphics, 3, 11, battleMenuItems[10]);
            graphics.setColor(0xFFFF11);
            graphics.drawString(battleMenuItems[10], 3, 23, 0);
            graphics.setColor(0);
            graphics.drawString((new StringBuffer()).append("钱:").append(gold).toString(), getWidth()-5, 20, Graphics.TOP | Graphics.RIGHT);
            paintList(graphics);
            if(itemIds.length > 0)
                drawFooterButtons(graphics, 2);
            else
                drawFooterButtons(graphics, 1);
            drawMessage(graphics);
        } else
        if(animStep == 1)
        {
            drawFooter(graphics);
            drawBackBuffer(graphics);
            graphics.translate(offsetX, offsetY);
            computeTileAnchor(units[currentUnit].x, units[currentUnit].y, -15, -45);
            graphics.drawImage(frameImages[3], anchorX + 3, anchorY + 10, 0);
        } else
        {
            drawFooter(graphics);
            drawBackBuffer(graphics);
            graphics.translate(offsetX, offsetY);
            if(animStep < 6)
            {
                computeTileAnchor(units[currentUnit].x, units[currentUnit].y, -15, -45);
                graphics.drawImage(frameImages[3], anchorX + 3, anchorY + 10, 0);
            }
            computeTileAnchor(units[currentUnit].x, units[currentUnit].y, -5, -30);
            drawOutlinedText(graphics, anchorX, anchorY, (new StringBuffer()).append(scanIndex % 10000).append("").toString());
            // values offset by 10000 come from the second stat
            if(scanIndex >= 10000)
            {
                graphics.setColor(0xAAAAFF);
                graphics.drawString((new StringBuffer()).append(scanIndex % 10000).append("").toString(), anchorX, anchorY + 12, 0);
            }
        }
        // The list at step 0 waits for applyItem, which sets step 1. Steps 1 to 5 draw the image,
        // steps 2 to 7 draw the number, and after step 7 the screen moves to 600.
        if(animStep > 0)
            animStep++;
        if(animStep > 7)
            screenState = 600;
    }

    private void openItemList()
    {
        // Opens the item list from the action menu; animStep 0 keeps it in list mode.
        screenState = 700;
        listCursor = 0;
        rebuildVisibleItems();
        scrollOffset = 0;
        messageFrames = 0;
        animStep = 0;
    }

    private void paintList(Graphics graphics)
    {
        int rowHeight = 30;
        // Lists usable items with names and counts. The footer describes the highlighted one, as
        // in drawShopList.
        for(int row = scrollOffset; row < scrollOffset + visibleRows && row < itemIds.length; row++)
        {
            drawOutlinedText(graphics, 47, (row - scrollOffset) * rowHeight + 50 - 12 + 25, itemNames[itemIds[row]]);
            drawOutlinedText(graphics, getWidth() - 50, (row - scrollOffset) * rowHeight + 50 - 12 + 25, (new StringBuffer()).append(itemCounts[itemIds[row]]).append("").toString());
            if(listCursor == row && cursorImage != null)
                graphics.drawImage(cursorImage, 28, (row - scrollOffset) * rowHeight + 58 + 25, Graphics.LEFT | Graphics.VCENTER);
        }

        graphics.setColor(0xFFFF00);
        if(scrollOffset > 0)
            graphics.fillTriangle(getWidth() / 2, 65, getWidth() / 2 - 5, 70, getWidth() / 2 + 5, 70);
        if(scrollOffset + visibleRows < itemIds.length)
            graphics.fillTriangle(getWidth() / 2, getHeight() - 35, getWidth() / 2 - 5, getHeight() - 40, getWidth() / 2 + 5, getHeight() - 40);
        if(itemIds.length == 0)
        {
            if(screenState == 2010)
                drawOutlinedText(graphics, 100, 100, uiLabels[3]);
            else
                drawOutlinedText(graphics, 100, 100, uiLabels[3]);
        } else
        {
            drawOutlinedText(graphics, 50, 35, uiLabels[4]);
            drawOutlinedText(graphics, getWidth() - 64, 35, uiLabels[6]);
            graphics.setColor(0xFFAAFF);
            graphics.drawString(uiLabels[4], 50, 47, 0);
            graphics.drawString(uiLabels[6], getWidth() - 64, 47, 0);
            graphics.setColor(0xE6BA7D);
            graphics.fillRect(0, getHeight() - 30, getWidth(), 27);
            drawPanel(graphics, 0, getHeight() - 30, getWidth(), 27);
            switch(getItemTier(itemIds[listCursor]))
            {
            case 0:
                if(itemIds[listCursor] < 5)
                    drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[7]).append(itemStats[itemIds[listCursor]]).toString());
                else
                    drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[8]).append(itemStats[itemIds[listCursor]]).toString());
                break;

            case 1:
                drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[9]).append(itemStats[itemIds[listCursor]]).toString());
                break;

            case 2:
                drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[9]).append(itemStats[itemIds[listCursor]]).toString());
                break;

            case 3:
                drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[9]).append(itemStats[itemIds[listCursor]]).toString());
                break;

            case 4:
                drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[10]).append(itemStats[itemIds[listCursor]]).toString());
                break;

            case 5:
                drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[10]).append(itemStats[itemIds[listCursor]]).toString());
                break;
            }
        }
    }

    private void applyItem(int itemIndex)
    {
        // Consumes one potion on the acting unit: ids below 5 raise hp and ids 5 to 9 raise mp,
        // each capped at the unit's maximum. animStep 1 starts the effect in paintItemUse.
        animStep = 1;
        if(itemIndex < 5)
        {
            scanIndex = units[currentUnit].hp;
            units[currentUnit].hp += itemStats[itemIndex];
            if(units[currentUnit].hp > getUnitStat(currentUnit, 0))
                units[currentUnit].hp = getUnitStat(currentUnit, 0);
            scanIndex = units[currentUnit].hp - scanIndex;
            itemCounts[itemIndex]--;
        } else
        if(itemIndex < 10)
        {
            scanIndex = units[currentUnit].mp;
            units[currentUnit].mp += itemStats[itemIndex];
            if(units[currentUnit].mp > getUnitStat(currentUnit, 1))
                units[currentUnit].mp = getUnitStat(currentUnit, 1);
            // scanIndex holds the gain actually applied after the cap, not the item's stat.
            // Example: mp 70, stat 50, cap 100 gives 30, stored as 10030 so paintItemUse can
            // tell a second-stat gain from a first-stat one.
            scanIndex = units[currentUnit].mp - scanIndex + 10000;
            itemCounts[itemIndex]--;
        }
    }

    private void refresh()
    {
        // Used when returning to the title: clears the items, resets gold and sets delay to 50.
        delay = 50;
        resetCounts();
    }

    private int calcDamage(int attacker, int target, int action)
    {
        damage = (getUnitStat(attacker, 2) - getUnitStat(target, 3)) * 8/10;
        if(damage <= 0)
            damage = randomInRange(1, 5);
        else
        if(damage < 5)
            damage = randomInRange(6, 10);
        // Integer math multiplies before dividing, so (50 - 30) * 8/10 gives 16; action 3 scales
        // that to 24 and doubling yields 48. A base of 0 or below becomes a random 1 to 5, and a
        // base of 1 to 4 becomes a random 6 to 10. The target's hp is lowered with no floor,
        // and the attacker's mp pays mpCost for the same action.
        damage = scaleByAction(damage, action) * 2;
        units[target].hp -= damage;
        units[attacker].mp -= mpCost(action);
        return damage;
    }

    /**
     * Only actions 3, 4, 5 and 19 change the value; every other action passes it through.
     */
    private int scaleByAction(int value, int action)
    {
        switch(action)
        {
        default:
            break;

        case 5:
            value = value * 28/10;
            break;

        case 3:
            value = value * 15/10;
            break;

        case 4:
            value *= 2;
            break;

        case 19:
            value = value * 25/10;
            break;
        }
        return value;
    }

    /**
     * Same actions as scaleByAction; every other action costs nothing.
     */
    private int mpCost(int action)
    {
        switch(action)
        {
        default:
            return 0;

        case 5:
            return 100;

        case 3:
            return 30;

        case 4:
            return 40;

        case 19:
            return 80;
        }
    }

    private void addReward()
    {
        // stage must be 1 to 6 to index stageRewards; stage 1 adds 1000.
        gold += stageRewards[stage - 1];
    }

    /**
     * Returns 2, 1 or 0 from mp thresholds: 80 and 30 for class 0; 70 and 30 for class 3, or 100
     * and 40 when unitType is 6. Every other class always gets 0.
     */
    private int getSkillCount(int unit)
    {
        // unitClass is read by unit index here, which matches unitType for roster slots because
        // initGame sets the two equal.
        switch(unitClass[unit])
        {
        default:
            break;

        case 0:
            if(units[unit].mp >= 80)
                return 2;
            if(units[unit].mp >= 30)
                return 1;
            break;

        case 3:
            if(units[unit].unitType == 6)
            {
                if(units[unit].mp >= 100)
                    return 2;
                if(units[unit].mp >= 40)
                    return 1;
                break;
            }
            if(units[unit].mp >= 70)
                return 2;
            if(units[unit].mp >= 30)
                return 1;
            break;
        }
        return 0;
    }

    private void selectOption(int x, int y)
    {
        // Pointer handling for the option menus of screen 1600. It picks the row under (x, y) in a
        // box ending at x 160, with rows starting at y 62 and lineHeight tall, and only moves the
        // cursor.
        switch(state)
        {
        case 105:
            if(x >= boxX + 10 && x <= 160 && y >= 62 && y <= lineHeight + 62)
                damage = 0;
            else
            if(x >= boxX + 10 && x <= 160 && y >= 62 + lineHeight && y <= lineHeight * 2 + 62)
                damage = 1;
            else
            if(x >= boxX + 10 && x <= 160 && y >= 62 + lineHeight * 2 && y <= lineHeight * 3 + 62)
                damage = 2;
            break;

        case 120:
        case 130:
            if(x >= boxX + 10 && x <= 160 && y >= 62 && y <= lineHeight + 62)
                scanIndex = 0;
            else
            if(x >= boxX + 10 && x <= 160 && y >= 62 + lineHeight && y <= lineHeight * 2 + 62)
                scanIndex = 1;
            break;
        }
    }

    // Hit-tests the diamond-shaped board tiles and stores the tile under the point in cursor.
    private boolean findTileAt(int x, int y)
    {
        boolean found = false;
        // Rows are scanned outermost and columns from 1, and the first hit stops the search. When
        // nothing matches, the cursor is left unchanged.
        for(int i = 0; i < 16 && !found; i++)
        {
            for(int j = 1; j < 16; j++)
            {
                computeTileAnchor(j, i, 0, 0);
                // Pulls the hit centre 3 pixels up from the tile anchor.
                anchorY -= 3;
                if(x > anchorX - 19 && x < anchorX + 19 && y > anchorY - 10 && y < anchorY + 10)
                {
                    int dy = (anchorX - x);
                    if(dy < 0)
                        dy = -dy;
                    // Half-height of the diamond at that horizontal distance: 20 at the centre and
                    // 10 at 19 pixels out.
                    dy = 20 * (38 - dy) / 38;
                    if(y < anchorY + dy && y > anchorY - dy)
                    {
                        cursor.x = j;
                        cursor.y = i;
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }

    private void handleSelect(Graphics graphics, int x, int y)
    {
        // A tap on screen 300 selects the unit on the tapped cell as the fire key does, or moves
        // to state 50 over an empty cell.
        if(!findTileAt(x, y))
            return;
        currentUnit = board.getValue(cursor.x, cursor.y);
        if(currentUnit != -1)
        {
            state = 100;
            lastCursor = cursor.y << 8 | cursor.x;
            drawUnitInfo(backBuffer, currentUnit);
            drawBackBuffer(graphics);
            // A unit whose two low flags bits are clear but whose next two are set ends selection
            // at once and switches to screenState 400.
            if((units[currentUnit].flags & 3) == 0 && (units[currentUnit].flags & 0xc) != 0)
            {
                screenState = 400;
                state = 0;
                debugMode = false;
            }
        } else
        if(state != 50)
            state = 50;
    }

    private void handlePointer(Graphics graphics, int x, int y)
    {
    	// Taps on screen 500, by state. Target picking in 200, 600, 700, 800 and 900 mirrors
    	// handleKeyPress's fire branch for the tapped cell, 510 picks a skill row, and 0 picks an
    	// action icon around anchorX and anchorY.
    	switch (this.state) {
			case 200:
				if (!this.findTileAt(x, y)) {
	    			return;
				}
				// Class 2 units search two tiles out, all others one. A target is accepted only
				// when its unitType is at or above slotCount.
				this.targetUnit = this.findTarget(this.cursor.x, this.cursor.y, this.unitClass[this.units[this.currentUnit].unitType] == 2 ? 2 : 1);
				if (this.targetUnit != -1 && this.targetUnit != -1 && this.units[this.targetUnit].unitType >= this.slotCount) {
					this.state = 240;
					this.board.clearFlags();
					this.drawBoard(this.backBuffer);
					this.drawUnitInfo(this.backBuffer, this.currentUnit);
					this.debugMode = false;
				}
				return;
			case 510:
				this.repaint();
		       	if (x >= this.panelX + 30 && x <= this.panelX + 65 + 30 && y >= 40 && y <= 40 + this.lineHeight) {
	        		if (this.unitClass[this.units[this.currentUnit].unitType] == 3 && this.units[this.currentUnit].unitType != 6) {
	        			this.state = 600;
	        			this.markRange(0);
	        			this.markRange(1);
	        			this.markRange(2);
	        		}
	        		else if (this.units[this.currentUnit].unitType == 6) {
	        			this.state = 700;
	        			this.markRange(1);
	        			this.markRange(2);
	        		}
	        		else {
	        			this.state = 600;
	        			this.markRange(1);
	        		}
	        		this.drawBoard(this.backBuffer);
	        		this.drawUnitInfo(this.backBuffer, -1);
	        	} else if (x >= this.panelX + 30 && x <= this.panelX + 65 + 30 && y >= this.lineHeight * 1 + 40 && y <= this.lineHeight * 1 + 40 + this.lineHeight && this.damage > 1) {
	        		if (this.unitClass[this.units[this.currentUnit].unitType] == 3 && this.units[this.currentUnit].unitType != 6) {
	        			this.state = 700;
	        			this.markRange(0);
	        			this.markRange(1);
	        			this.markRange(2);
	        		}
	        		else if (this.units[this.currentUnit].unitType == 6) {
	        			this.state = 800;
	        			this.markRange(1);
	        			this.markRange(2);
	        			this.markRange(3);
	        		}
	        		else {
	        			this.state = 900;
	        			this.markRange(-1);
	        		}
	        		this.drawBoard(this.backBuffer);
	        		this.drawUnitInfo(this.backBuffer, -1);
	        	} else if (x >= this.panelX + 30 && x <= this.panelX + 65 + 30 && y >= this.lineHeight * 2 + 40 && y <= this.lineHeight * 2 + 40 + this.lineHeight && this.damage > 2) {
	        		this.markRange(-2);
	        		this.state = 800;
	        		this.drawBoard(this.backBuffer);
	        		this.drawUnitInfo(this.backBuffer, -1);
	        	}
		return;
		case 0:
			// The left icon attacks, the right opens the skills, the top ends the action and the
			// bottom opens the items, matching drawActionMenu's layout.
			if (x >= this.anchorX - 20 && x <= this.anchorX && y >= this.anchorY && y <= this.anchorY + 20) {
	        	this.state = 200;
	        	this.markRange(1);
	        	if (this.unitClass[this.units[this.currentUnit].unitType] == 2) {
	        		this.markRange(2);
	        	}
	        	this.drawBoard(this.backBuffer);
	        	this.drawUnitInfo(this.backBuffer, -1);
	        	break;
	        }
			if (x >= this.anchorX + 20 && x <= this.anchorX + 40 && y >= this.anchorY && y <= this.anchorY + 20) {
				this.state = 500;
			}
	       	if (x >= this.anchorX && x <= this.anchorX + 20 && y >= this.anchorY - 20 && y <= this.anchorY) {
	        	this.screenState = 600;
	        	this.state = 200;
	        	this.debugMode = false;
	       	}
	       	if (x >= this.anchorX && x <= this.anchorX + 20 && y >= this.anchorY + 20 && y <= this.anchorY + 40) {
	       		this.openItemList();
	        }
	       	this.repaint();
		break;
		case 600:
			if (!this.findTileAt(x, y)) {
				return;
			}
    		if (this.unitClass[this.units[this.currentUnit].unitType] == 3 && this.units[this.currentUnit].unitType != 6) {
				this.targetUnit = this.board.getValue(this.cursor.x, this.cursor.y);
				// Class 3 units other than unitType 6 act on units below slotCount within a
				// Manhattan distance under 3; menuCursor2 is 40 here and 80 from state 700.
				if (this.targetUnit > -1 && this.units[this.targetUnit].unitType < this.slotCount && this.absoluteValue(this.cursor.x - this.units[this.currentUnit].x) + this.absoluteValue(this.cursor.y - this.units[this.currentUnit].y) < 3) {
					this.state = 760;
					this.board.clearFlags();
					this.menuCursor2 = 40;
					this.debugMode = false;
				}
			}
    		else {
    			this.targetUnit = this.findTargetInLine(this.cursor.x, this.cursor.y, 1);
				if (this.targetUnit != -1 && this.targetUnit != -1 && this.units[this.targetUnit].unitType >= this.slotCount) {
					this.state = 610;
					this.board.clearFlags();
					this.debugMode = false;
				}
			}
		return;
		case 700:
			if (!this.findTileAt(x, y)) {
				return;
			}
	        if (this.unitClass[this.units[this.currentUnit].unitType] == 3 && this.units[this.currentUnit].unitType != 6) {
	        	this.targetUnit = this.board.getValue(this.cursor.x, this.cursor.y);
	        	if (this.targetUnit == -1) {
	        		return;
	        	}
	        	if (this.targetUnit != -1 && this.units[this.targetUnit].unitType < this.slotCount && this.absoluteValue(this.cursor.x - this.units[this.currentUnit].x) + this.absoluteValue(this.cursor.y - this.units[this.currentUnit].y) < 3) {
	        		this.debugMode = false;
	        		this.state = 760;
	        		this.board.clearFlags();
	        		this.menuCursor2 = 80;
	        	}
	        }
	       	else {
	       		this.targetUnit = this.findTarget(this.cursor.x, this.cursor.y, 2);
				if (this.targetUnit != -1 && this.units[this.targetUnit].unitType >= this.slotCount) {
					this.debugMode = false;
					this.state = 710;
					this.board.clearFlags();
				}
			}
		return;
		case 900:
			if (!this.findTileAt(x, y)) {
				return;
			}
	       	this.targetUnit = this.findTargetInLine(this.cursor.x, this.cursor.y, 2);
			if (this.targetUnit != -1 && this.targetUnit != -1 && this.units[this.targetUnit].unitType >= this.slotCount) {
				this.state = 910;
				this.board.clearFlags();
				this.debugMode = false;
				this.invertBackImage();
			}
		return;
		case 800:
    		if (!this.findTileAt(x, y)) {
    			return;
			}
	        this.targetUnit = this.findTarget(this.cursor.x, this.cursor.y, 3);
			if (this.targetUnit != -1 && this.targetUnit != -1 && this.units[this.targetUnit].unitType >= this.slotCount) {
				this.state = 810;
				this.board.clearFlags();
				this.debugMode = false;
				this.invertBackImage();
			}
		return;

		default:
			return;
		}

    }

    private void cancelMove(Graphics graphics)
    {
        // Handles the top-right tap. On screen 400, or on 500 in state 0, the move is undone back
        // to screen 300; in other states of 500 it returns to the action menu.
        switch(screenState)
        {
        case 300:
            return;

        case 400:
            restoreMove(graphics, 300);
            board.clearFlags();
            repaint();
            return;

        case 500:
            if(state == 0)
            {
                restoreMove(graphics, 300);
                return;
            }
            state = 0;
            board.clearFlags();
            viewX = units[currentUnit].x;
            viewY = units[currentUnit].y;
            drawBoard(backBuffer);
            drawUnitInfo(backBuffer, currentUnit);
            repaint();
            return;
        }
    }


    /**
     * Named screenState values; the other screens use bare numbers.
     */
    private static final int SCREEN_LOADING = 50;
    private static final int SCREEN_TITLE_MENU = 51;
    private static final int SCREEN_HELP = 60;
    private static final int SCREEN_PAUSE_MENU = 1700;
    /**
     * Holds the same fifteen values as attackGrowth.
     */
    private static final short[] ReadyIndicatorTable = new short[] {
        3, 2, 4, 4, 3, 5, 2, 5, 2, 3, 2, 4, 3, 3, 3
    };
    private static final int OPTION_BACK = -2;
    private int listY;
    private int menuCursor0;

	public void pointerDragged(int x0, int y0) {
		// Moves the highlight under a press or drag without acting; pointerReleased performs the
		// action. The strips x <= 64 and x >= 176 at y <= 20 are kept for the soft-key taps
		// handled on release.
		switch (screenState) {

		case SCREEN_LOADING:
			return;

		case SCREEN_TITLE_MENU:
			if ((x0 > 38) && (x0 < 200)) {
				if ((y0 > 85) && (y0 < 115)) {
					focusedIndex = 0;
				} else if ((y0 > 115) && (y0 < 145)) {
					focusedIndex = 1;
				} else if ((y0 > 145) && (y0 < 175)) {
					focusedIndex = 2;
				} else if ((y0 > 175) && (y0 < 205)) {
					focusedIndex = 3;
				} else if ((y0 > 205) && (y0 < 235)) {
					focusedIndex = 4;
				}
			}
			return;

		case SCREEN_HELP:
			return;

		case 300:
			// the top-left and top-right corners are left to pointerReleased
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			if (!findTileAt(x0, y0)) {
				return;
			}
			currentUnit = board.getValue(cursor.x, cursor.y);
			return;

		case 400:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			findTileAt(x0, y0);
			return;

		case 500:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			// These four ifs are not chained, so on a shared edge the later box wins: x=anchorX,
			// y=anchorY matches the 2 and 1 boxes and ends as 1.
			if (state == 0) {
				if ((x0 >= (anchorX - 20))
						&& (x0 <= anchorX)
						&& (y0 >= anchorY)
						&& (y0 <= anchorY + 20)) {
					pendingAction = 2;
				}
				if ((x0 >= (anchorX + 20))
						&& (x0 <= (anchorX + 40))
						&& (y0 >= anchorY)
						&& (y0 <= (anchorY + 20))) {
					pendingAction = 3;
				}
				if ((x0 >= anchorX)
						&& (x0 <= (anchorX + 20))
						&& (y0 >= (anchorY - 20))
						&& (y0 <= anchorY)) {
					pendingAction = 1;
				}
				if ((x0 >= anchorX)
						&& (x0 <= (anchorX + 20))
						&& (y0 >= (anchorY + 20))
						&& (y0 <= (anchorY + 40))) {
					pendingAction = 0;
				}
			} else if (state == 510) {
				if ((x0 >= (panelX + 30))
						&& (x0 <= (panelX + 65 + 30))
						&& (y0 >= 40)
						&& (y0 <= (40 + lineHeight))) {
					menuCursor2 = 0;
				} else if ((x0 >= (panelX + 30))
						&& (x0 <= (panelX + 65 + 30))
						&& (y0 >= (lineHeight * 1) + 40)
						&& (y0 <= (lineHeight * 1) + 40 + lineHeight)
						&& (damage > 1)) {
					menuCursor2 = 1;
				} else if ((x0 >= (panelX + 30))
						&& (x0 <= (panelX + 65 + 30))
						&& (y0 >= (lineHeight * 2) + 40)
						&& (y0 <= (lineHeight * 2) + 40 + lineHeight)
						&& (damage > 2)) {
					menuCursor2 = 2;
				}
			} else {
				findTileAt(x0, y0);
			}
			return;

		case 700:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			if ((x0 > 50) && (x0 < 180)) {
				// Row row is the open band 75+30*row < y < 95+30*row, e.g. row 2 covers
				// 136..154, with 10 px gaps between rows; the index adds the scroll offset scrollOffset.
				for (int row = 0; row < visibleRows; row++) {
					if ((y0 > (row * 30) + 50 + 25)
							&& (y0 < (row * 30) + 50 + 25 + 20)
							&& (row + scrollOffset) < itemIds.length) {
						listCursor = row + scrollOffset;
					}
				}
			}
			break;

		case 1500:
			return;

		case 1600:
			selectOption(x0, y0);
			return;

		case SCREEN_PAUSE_MENU:
			// Pause rows start at y 69, 99, 129, 159 and 189 and are lineHeight tall, matching the
			// labels drawn from y 69.
			if ((x0 > 60) && (x0 < (60 + 100))
					&& (y0 >= (70 - 1))
					&& (y0 <= (70 + lineHeight - 1))) {
				menuCursor = 0;
				break;
			}
			if ((x0 > 60) && (x0 < (60 + 100))
					&& (y0 >= (100 - 1))
					&& (y0 <= (100 + lineHeight - 1))) {
				menuCursor = 1;
				break;
			}
			if ((x0 > 60) && (x0 < (60 + 100))
					&& (y0 >= (130 - 1))
					&& (y0 <= (130 + lineHeight - 1))) {
				menuCursor = 2;
				break;
			}
			if ((x0 > 60) && (x0 < (60 + 100))
					&& (y0 >= (160 - 1))
					&& (y0 <= (160 + lineHeight - 1))) {
				menuCursor = 3;
				break;
			}
			if ((x0 > 60) && (x0 < (60 + 100))
					&& (y0 >= (190 - 1))
					&& (y0 <= (190 + lineHeight - 1))) {
				menuCursor = 4;
			}
			break;

		case 2000:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			if ((x0 > 50) && (x0 < 180)) {
				// The rows span 105 to 135 and 135 to 165, around the labels drawn at 98 and 128.
				if ((y0 > 105) && (y0 < 135)) {
					listCursor = 0;
					break;
				}
				if ((y0 > 135) && (y0 < 165)) {
					listCursor = 1;
				}
			}
			break;

		case 2010:
		case 2020:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			if ((x0 > 50) && (x0 < 180)) {
				for (int row = 0; row < visibleRows; row++) {
					if ((y0 > (row * 30) + 50 + 25)
							&& (y0 < (row * 30) + 50 + 25 + 20)
							&& (row + scrollOffset) < itemIds.length) {
						listCursor = row + scrollOffset;
					}
				}
			}
			break;

		case 2800:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			if ((x0 > 50) && (x0 < 200)) {
				for (int row = 0; row < visibleRows; row++) {
					if ((y0 > (row * 30) + 50 + 25)
							&& (y0 < (row * 30) + 50 + 25 + 20)) {
						listCursor = row + scrollOffset;
					}
				}
			}
			break;

		case 3000:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			if ((x0 > 70) && (x0 < 170)) {
				// Four fixed rows, each the open band 95+30*row < y < 120+30*row; the first
				// match stops the scan.
				for (int row = 0; row < 4; row++) {
					if ((y0 > (row * 30) + 75 + 20)
							&& (y0 < (row * 30) + 100 + 20)) {
						listCursor = row;
						break;
					}
				}
			}
			break;

		case 4000:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			if ((x0 > 50) && (x0 < 200)) {
				for (int row = 0; row < visibleRows; row++) {
					if ((y0 > (row * 30) + 50 + 25)
							&& (y0 < (row * 30) + 50 + 25 + 20)) {
						listCursor = row + scrollOffset;
					}
				}
			}
			break;

		case 4010:
		case 4020:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			if ((x0 > 50) && (x0 < 170)) {
				for (int row = 0; row < visibleRows; row++) {
					if ((y0 > (row * 30) + 50 + 25)
							&& (y0 < (row * 30) + 50 + 25 + 20)
							&& (row + scrollOffset) < itemIds.length) {
						listCursor = row + scrollOffset;
					}
				}
			}
			break;

		case 4500:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			if ((x0 > 80) && (x0 < 160)) {
				if ((y0 > 85) && (y0 < 115)) {
					listCursor = 0;
					break;
				}
				if ((y0 > 115) && (y0 < 145)) {
					listCursor = 1;
					break;
				}
				if ((y0 > 145) && (y0 < 175)) {
					listCursor = 2;
				}
			}
			break;

		case 5000:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			if ((x0 > 80) && (x0 < 140)) {
				if ((y0 > 145) && (y0 < 175)) {
					listCursor = 0;
					break;
				}
				if ((y0 > 175) && (y0 < 205)) {
					listCursor = 1;
				}
			}
			break;

		case 6000:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			if ((x0 > 80) && (x0 < 140)) {
				if ((y0 > 145) && (y0 < 175)) {
					listCursor = 0;
					break;
				}
				if ((y0 > 175) && (y0 < 205)) {
					listCursor = 1;
				}
			}
			break;

		default:
			break;
		}
	}

	public void pointerPressed(int x0, int y0) {

		// A press only moves the highlight; the action waits for the release.
		pointerDragged(x0, y0);

	}

	public void pointerReleased(int x0, int y0) {

		Graphics g = screenGraphics;

		// Performs taps. On most menu screens the top-left strip goes back and the top-right strip
		// confirms; in battle the top-left opens the pause menu and the top-right cancels.
		switch (screenState) {
		case SCREEN_LOADING:

			screenState++;

			logoImage = null;
			System.gc();

			debugMode = true;
			repaint();

			delay = 50;

			return;
		case SCREEN_TITLE_MENU:
			// The title acts on the tapped band directly, not on focusedIndex: the first band
			// starts a new game, the second continues, the third toggles music, the fourth opens
			// help and the fifth exits.
			if ((x0 > 38) && (x0 < 200)) {

				if ((y0 > 85) && (y0 < 115)) {
					stopMusic();

					screenState++;

					drawLoadingBar(g, 5);

					damage = 0;
					menuCursor = 1;

				} else if ((y0 > 115) && (y0 < 145)) {
					stopMusic();

					screenState++;

					drawLoadingBar(g, 5);

					damage = 1;
					menuCursor = 1;

				} else if ((y0 > 145) && (y0 < 175)) {
					musicOn = !musicOn;

					if (musicOn) {
						playMidi("/Loading.mid", -1);
					} else {
						stopMusic();
					}

					return;
				} else if ((y0 > 175) && (y0 < 205)) {
					screenState = SCREEN_HELP;
					repaint();
					return;
				} else if ((y0 > 205) && (y0 < 235)) {

					exitRequested = true;
					debugMode = false;
					return;
				}
			}
			if (debugMode) {
				debugMode = false;
			}
			return;

		case SCREEN_HELP:

			helpPage = 0;
			// Only a game screen saved in savedScreenState (300) is resumed; the title-screen path
			// arrives with savedScreenState 0 and goes to the title menu.
			if (savedScreenState == 300) {
				screenState = savedScreenState;
			} else {
				screenState = SCREEN_TITLE_MENU;
			}
			repaint();

			return;

		case 300:
			if ((x0 <= 64) && (y0 <= 20)) {
				if (screenState <= 100) {
					return;
				}
				// open the in-game menu, remembering the current screen
				savedScreenState = screenState;
				savedState = state;
				pausedDebugMode = debugMode;
				screenState = SCREEN_PAUSE_MENU;
				state = 0;
				debugMode = true;

				menuCursor = 0;
				repaint();
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				cancelMove(g);
				return;
			}
			handleSelect(g, x0, y0);
			return;

		case 400:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				cancelMove(g);
				return;
			}
			if (!findTileAt(x0, y0)) {
				return;
			}
			// findTileAt has moved the cursor, so this behaves like fire on the tapped cell.
			handleSelect(g, KEY_FIRE);
			return;

		case 500:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				cancelMove(g);
				return;
			}
			handlePointer(g, x0, y0);
			return;

		case 700:
			if ((x0 <= 64) && (y0 <= 20)) {
				goBack();
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				confirmSelection();
				return;
			}
			if ((x0 > 50) && (x0 < 180)) {
				for (int row = 0; row < visibleRows; row++) {
					if ((y0 > (row * 30) + 50 + 25)
							&& (y0 < (row * 30) + 50 + 25 + 20)
							&& (row + scrollOffset) < itemIds.length) {
						listCursor = row + scrollOffset;
						// On screen 700 toggleSquadMember falls through to confirmSelection, so a
						// tap uses the item.
						toggleSquadMember();
						return;
					}
				}
			}
			break;

		case 1500:
			if ((state == 100) || (state == 200)) {
				screenState = SCREEN_TITLE_MENU;
				state = 2;
				savedScreenState = 0;
				playMidi("/Loading.mid", -1);
			}
			gameOverImage = null;
			return;

		case 1600:
			// A tap anywhere on the story screens acts like the left soft key in handleKey.
			handleKey(KEY_SOFT_LEFT);
			return;

		case SCREEN_PAUSE_MENU:
			if ((x0 > 60) && (x0 < (60 + 100)) && (y0 >= (70 - 1))
					&& (y0 <= (70 + lineHeight - 1))) {

				// Resume
				screenState = savedScreenState;

				state = savedState;
				debugMode = pausedDebugMode;

				repaint();
				break;
			}
			if ((x0 > 60) && (x0 < (60 + 100)) && (y0 >= (100 - 1))
					&& (y0 <= (100 + lineHeight - 1))) {

				// Going back to the title clears savedScreenState, so a later help screen returns to the
				// title and not to a game screen.
				screenState = SCREEN_TITLE_MENU;

				playMidi("/Loading.mid", -1);

				savedScreenState = 0;
				state = 0;

				repaint();

				debugMode = false;
				break;
			}
			if ((x0 > 60) && (x0 < (60 + 100)) && (y0 >= (130 - 1))
					&& (y0 <= (130 + lineHeight - 1))) {

				musicOn = !musicOn;

				if (musicOn) {
					playMidi("/Demo.mid", -1);
				} else {
					stopMusic();
				}

				// Reloads the title label strip to match the new music setting.
				loadTitleSprite();
				break;
			}
			if ((x0 > 60) && (x0 < (60 + 100)) && (y0 >= (160 - 1))
					&& (y0 <= (160 + lineHeight - 1))) {

				screenState = SCREEN_HELP;
				break;
			}
			if ((x0 > 60) && (x0 < (60 + 100)) && (y0 >= (190 - 1))
					&& (y0 <= (190 + lineHeight - 1))) {

				exitRequested = true;

				debugMode = false;
			}
			break;

		case 2000:
			if ((x0 <= 64) && (y0 <= 20)) {
				goBack();
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				confirmSelection();
				return;
			}
			if ((x0 > 50) && (x0 < 180)) {
				if ((y0 > 105) && (y0 < 135)) {
					listCursor = 0;
					confirmSelection();
					break;
				}
				if ((y0 > 135) && (y0 < 165)) {
					listCursor = 1;
					confirmSelection();
				}
			}
			break;

		case 2010:
		case 2020:
			if ((x0 <= 64) && (y0 <= 20)) {
				goBack();
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				confirmSelection();
				return;
			}
			if ((x0 > 50) && (x0 < 180)) {
				for (int row = 0; row < visibleRows; row++) {
					if ((y0 > (row * 30) + 50 + 25)
							&& (y0 < (row * 30) + 50 + 25 + 20)
							&& (row + scrollOffset) < itemIds.length) {
						listCursor = row + scrollOffset;
						// On these screens a tap on a row buys or sells that item at once.
						toggleSquadMember();
						return;
					}
				}
			}
			break;

		case 2800:
			if ((x0 <= 64) && (y0 <= 20)) {
				goBack();
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				confirmSelection();
				return;
			}
			if ((x0 > 50) && (x0 < 200)) {
				for (int row = 0; row < visibleRows; row++) {
					if ((y0 > (row * 30) + 50 + 25)
							&& (y0 < (row * 30) + 50 + 25 + 20)) {
						listCursor = row + scrollOffset;
						toggleSquadMember();
						return;
					}
				}
			}
			break;

		case 3000:
			if ((x0 <= 64) && (y0 <= 20)) {
				goBack();
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				confirmSelection();
				return;
			}
			if ((x0 > 70) && (x0 < 170)) {
				for (int row = 0; row < 4; row++) {
					if ((y0 > (row * 30) + 75 + 20)
							&& (y0 < (row * 30) + 100 + 20)) {
						// listCursor is not set here; the toggle uses the row set by
						// pointerPressed, which runs pointerDragged over the same point.
						toggleSquadMember();
						break;
					}
				}
			}
			break;

		case 4000:
			if ((x0 <= 64) && (y0 <= 20)) {
				goBack();
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				confirmSelection();
				return;
			}
			if ((x0 > 50) && (x0 < 200)) {
				for (int row = 0; row < visibleRows; row++) {
					if ((y0 > (row * 30) + 50 + 25)
							&& (y0 < (row * 30) + 50 + 25 + 20)) {
						listCursor = row + scrollOffset;
						// On screen 4000 a tap opens the equipment menu for that unit.
						toggleSquadMember();
						return;
					}
				}
			}
			break;

		case 4010:
		case 4020:
			if ((x0 <= 64) && (y0 <= 20)) {
				goBack();
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				confirmSelection();
				return;
			}
			if ((x0 > 50) && (x0 < 170)) {
				for (int row = 0; row < visibleRows; row++) {
					if ((y0 > (row * 30) + 50 + 25)
							&& (y0 < (row * 30) + 50 + 25 + 20)
							&& (row + scrollOffset) < itemIds.length) {
						listCursor = row + scrollOffset;
						toggleSquadMember();
						return;
					}
				}
			}
			break;

		case 4500:
			if ((x0 <= 64) && (y0 <= 20)) {
				goBack();
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				confirmSelection();
				return;
			}
			if ((x0 > 80) && (x0 < 160)) {
				if ((y0 > 85) && (y0 < 115)) {
					listCursor = 0;
					toggleSquadMember();
					break;
				}
				if ((y0 > 115) && (y0 < 145)) {
					listCursor = 1;
					toggleSquadMember();
					break;
				}
				if ((y0 > 145) && (y0 < 175)) {
					listCursor = 2;
					toggleSquadMember();
				}
			}
			break;

		case 5000:
			if ((x0 <= 64) && (y0 <= 20)) {
				goBack();
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				confirmSelection();
				return;
			}
			if ((x0 > 80) && (x0 < 140)) {
				if ((y0 > 145) && (y0 < 175)) {
					listCursor = 0;
					confirmSelection();
					break;
				}
				if ((y0 > 175) && (y0 < 205)) {
					listCursor = 1;
					confirmSelection();
				}
			}
			break;

		case 6000:
			if ((x0 <= 64) && (y0 <= 20)) {
				goBack();
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				confirmSelection();
				return;
			}
			if ((x0 > 80) && (x0 < 140)) {
				if ((y0 > 145) && (y0 < 175)) {
					listCursor = 0;
					confirmSelection();
					break;
				}
				if ((y0 > 175) && (y0 < 205)) {
					listCursor = 1;
					confirmSelection();
				}
			}
			break;

		default:
			break;
		}

	}

    // Loads the menu label strip matching the music setting into the sprite
    private void loadTitleSprite() {
        // Crops a 174 by 19 strip from menuindex.png, at y 38 with music on and y 57 with it off,
        // into the M3G sprite and shows its left 87 pixels. menuLabelSprite must already exist, so
        // initScene has to run first.
        try {
            Image src = Image.createImage("/menuindex.png");
            int x = 0;
            int y;
            if (musicOn) {
                y = 38;
            } else {
                y = 57;
            }
            int w = 174;
            int h = 19;

            Image cropped = Image.createImage(src, x, y, w, h, 0);
            menuLabelSprite.setImage(new Image2D(Image2D.RGBA, cropped));
            menuLabelSprite.setCrop(0, 0, 87, 19);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initScene() {

        // Builds the world once: a perspective camera, the title background image in BORDER mode,
        // an alpha-blended sprite whose image loadTitleSprite supplies, and a red ambient light. A
        // missing background image leaves the background without an image.
        graphics3D = Graphics3D.getInstance();
        scene = new World();

        camera = new Camera();
        scene.addChild(camera);
        float vfov = 50.0f;
        float aspect = 0.2f;
        float nearPlane = 0.1f;
        float farPlane = 50.0f;

        camera.setPerspective(vfov, aspect, nearPlane, farPlane);
        scene.setActiveCamera(camera);
        sceneBackground = new Background();
        Image bg = null;
        try {
            bg = Image.createImage("/jiemian.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bg != null) {
            sceneBackground.setImage(new Image2D(Image2D.RGB, bg));
            sceneBackground.setImageMode(Background.BORDER, Background.BORDER);
        }
        scene.setBackground(sceneBackground);
        try {
            Appearance app = new Appearance();
            CompositingMode cm = new CompositingMode();
            cm.setBlending(CompositingMode.ALPHA);
            cm.setAlphaWriteEnable(false);
            app.setCompositingMode(cm);
            menuLabelSprite = new Sprite3D(false, null, app);
            scene.addChild(menuLabelSprite);

            light = new Light();
            light.translate(0.0f, 0.0f, 0.0f);
            light.setMode(Light.AMBIENT);
            light.setIntensity(3f);
            light.setColor(0xFF1111);
            scene.addChild(light);

        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    private void releaseScene() {
        // Drops the world so that the next renderScene builds it again.
        sceneBackground = null;
        camera = null;
        scene = null;
        System.gc();
    }

    private void invertBackImage() {
        // Reads the top 282 rows of bufferImage, flips every bit of each pixel including alpha,
        // and draws the rows back without alpha processing, so the board above the footer appears
        // colour-inverted.
        int h = 282;
        int[] rgb = new int[bufferImage.getWidth() * h];
        bufferImage.getRGB(rgb, 0, bufferImage.getWidth(), 0, 0, bufferImage.getWidth(), h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = rgb[i] ^ 0xFFFFFFFF;
        }
        backBuffer.drawRGB(rgb, 0, bufferImage.getWidth(), 0, 0, bufferImage.getWidth(), h, false);
    }

    private void maskRedChannel() {
        // Same pass, keeping only each pixel's red channel; it runs when the battle is lost.
        int h = 282;
        int[] rgb = new int[bufferImage.getWidth() * h];
        bufferImage.getRGB(rgb, 0, bufferImage.getWidth(), 0, 0, bufferImage.getWidth(), h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = rgb[i] & 0x00FF0000;
        }
        backBuffer.drawRGB(rgb, 0, bufferImage.getWidth(), 0, 0, bufferImage.getWidth(), h, false);
    }

	/**
	 * Writes the indices of set flags into squadSlots in ascending order; at stage 6, slot 6 is never
	 * written.
	 */
	private void collectSelectedIndices() {
        int i = 0;
        for (int j = 0; j < slotCount; j++) {
            // slotCount must not exceed selectedFlags.length, and more than 10 set flags overflow
            // squadSlots and throw ArrayIndexOutOfBoundsException.
            if (selectedFlags[j]) {
                // Example at stage 6 with slots 0, 2, 3, 5, 6 and 7 chosen: squadSlots gets 0, 2,
                // 3, 5 and 7, and the dialogs read positions 0 to 4.
                if (stage == 6) {
                    if (j != 6) {
                        squadSlots[i++] = (byte) j;
                    }
                } else {
                    squadSlots[i++] = (byte) j;
                }
            }
        }
    }
}
