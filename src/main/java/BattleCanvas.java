import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that holds the game's stat, item and text tables. It also holds M3G scene objects (world,
 * camera, background, light, two Sprite3D), an off-screen Graphics and a media Player with a
 * VolumeControl.
 */
class BattleCanvas extends Canvas {
    private int menuY = 320;
    /**
     * The fifteen-entry tables baseHp, baseMp, baseAttack, baseDefense, enemyExp, enemyGold,
     * attackBase and defenseBase are parallel and share one type index; categoryByType and
     * unitKinds run to sixteen entries instead. itemStats, itemNames, itemSellable and itemPrices
     * are parallel over sixty ids, laid out in blocks of ten. In the first block, entries 1 to 3
     * and 5 to 7 carry stats 50, 100 and 150. Each later block holds five named entries followed
     * by five "?" entries that are unsellable, with stat and price 0. Within a named run, stats
     * rise 2, 5, 8, 10, 15 and prices 25, 120, 300, 600, 1000, so the dearest entry costs exactly
     * MAX_GOLD. levelThresholds has MAX_LEVEL entries. unlockedFlags has seven rows: row 0 holds a
     * single flag and each other row holds ten, so read a row only up to its own length. Adding an
     * entry to any table means adding one at the same index in every table of its group.
     */
    private byte[] scratch = new byte[10]; private static final int COLOR_GOLD = 13019757; private static final int highlightColor = 15121021; private static final int COLOR_TEAL = 10910269; private static final int COLOR_PURPLE = 8804893; private static final int COLOR_PINK = 16772744; private static final int COLOR_WHITE = 16755455; private static final int MAX_GOLD = 1000; private static final int[] levelThresholds = {1000, 1800, 3000, 4000, 5500, 6600}; private static final int MAX_LEVEL = 6; private final String[] skillNames = {"\u91cd\u51fb", "\u81f4\u547d\u4e00\u51fb", "\u9cef\u7fbd\u672f", "\u5723\u9b54\u5149\u8f89", "\u708e\u7206\u672f", "\u5149\u7206\u672f", "...", "...", "..."}; private final short[] barOffsets = {30, 80, 30, 70, 40, 70}; private static final short[] categoryByType = {0, 2, 0, 0, 0, 1, 2, 1, 2, 0, 0, 1, 0, 0, 0, 0}; private static final short[] unitKinds = {0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0}; private static final String[] classNames = {"\u9a91\u58eb", "\u5251\u58eb", "\u5f13\u7bad\u624b", "\u767d\u9b54\u6cd5\u5e08", "\u9ed1\u9b54\u6cd5\u5e08"}; private static final short[] classOrder = {3, 2, 5, 4}; private static final short[] baseHp = {120, 80, 150, 150, 120, 100, 80, 120, 80, 120, 150, 100, 350, 300, 300}; private static final short[] baseMp = {100, 150, 0, 0, 100, 0, 150, 0, 150, 100, 0, 0, 250, 200, 200}; private static final short[] baseAttack = {30, 25, 35, 35, 30, 40, 25, 40, 25, 30, 35, 40, 30, 30, 30}; private static final short[] baseDefense = {15, 5, 10, 10, 15, 10, 5, 10, 10, 10, 15, 5, 15, 15, 15}; private static final short[] enemyExp = {20, 15, 25, 25, 30, 20, 15, 20, 15, 20, 25, 20, 25, 25, 25}; private static final short[] enemyGold = {10, 25, 0, 0, 10, 0, 25, 0, 25, 10, 0, 0, 20, 20, 20}; private static final short[] attackBase = {3, 2, 4, 4, 3, 5, 2, 5, 2, 3, 2, 4, 3, 3, 3}; private static final short[] defenseBase = {2, 2, 2, 2, 2, 1, 2, 1, 2, 2, 2, 1, 2, 2, 2}; private static final byte[] frameDurations = {1, 5, 5, 5, 6, 6, 6}; private static final boolean[][] unlockedFlags = {{true}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, false, false, false, false}, {true, false, false, false, false, false, true, false, false, false}}; private static final int MAP_SIZE = 59; private static final short[] itemStats = {0, 50, 100, 150, 0, 50, 100, 150, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0, 2, 5, 8, 10, 15, 0, 0, 0, 0, 0}; private static final String[] itemNames = {"--", "\u5c0f\u8840\u74f6", "\u4e2d\u8840\u74f6", "\u5927\u8840\u74f6", "???", "\u5c0f\u84dd\u74f6", "\u4e2d\u84dd\u74f6", "\u5927\u84dd\u74f6", "???", "???2", "\u7eb3\u683c\u6d1b\u514b", "\u7c73\u7279\u5229\u4e9a", "\u8fea\u4e9a\u8499\u5fb7", "\u666e\u62c9\u8fea\u59c6", "\u7f57\u5c3c\u4e4b\u5203", "?", "?", "?", "?", "?", "\u957f\u5f13", "\u7c73\u65af\u5229\u5c14", "\u65a9\u98ce\u4e4b\u5f13", "\u72e9\u730e\u5973\u795e", "\u666e\u8428\u65af", "?", "?", "?", "?", "?", "\u6a61\u6728\u6756", "\u8679\u4e4b\u6756", "\u5a01\u62c9\u5fb7", "\u6208\u5c14\u5f97", "\u8d24\u8005\u4e4b\u6756", "?", "?", "?", "?", "?", "\u9769\u4e4b\u94e0", "\u9752\u94dc\u7532", "\u5bc6\u94f6\u94e0\u7532", "\u767d\u91d1\u94e0\u7532", "\u739b\u897f\u5bc6\u4e9a", "?", "?", "?", "?", "?", "\u4e1d\u7ef8\u957f\u888d", "\u9b54\u672f\u5e03\u888d", "\u9ed1\u4e4b\u6cd5\u888d", "\u5149\u4e4b\u6cd5\u888d", "\u7f57\u6bd4\u4e4b\u888d", "?", "?", "?", "?", "?"}; private static final boolean[] itemSellable = {false, true, true, true, false, true, true, true, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false}; private static final short[] itemPrices = {100, 50, 100, 150, 100, 80, 120, 200, 100, 100, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0, 25, 120, 300, 600, 1000, 0, 0, 0, 0, 0}; private int[] itemCounts = new int[MAP_SIZE];  private int[] itemIds; private int bgColor = 0x999999; private boolean pulseUp = true; private Image background = null; private static final int KEY_UP = -6; private static final int KEY_DOWN = 6; private static final int KEY_LEFT = -7; private static final int KEY_RIGHT = 7; private static final int KEY_NONE = -1; private static final int DIR_RIGHT = 1; private static final int BACK_KEY = -2;  private static final int KEY_SOFT_RIGHT = 2; private static final int KEY_BACK = -5; private static final int KEY_FIRE = 5; private HXDL hxdl; String message = null; Image shopImage; boolean soundOn = true; boolean musicOn2 = true; long lastTick; boolean vibrateOn = true; boolean autoSave = true; 
    long startTime; boolean firstPaint = true; 
    public int delay = 100;
    public boolean debugMode = false;
    public int selectedIndex;
    boolean redraw = true;
    /**
     * Fifteen entries, the same length as baseHp and the other per-type tables. The spaces inside
     * or in front of some names are part of the strings.
     */
    public static final String[] cityNames = { "\u62c9\u59c6\u8428", "\u6d77\u62c9\u9c81", " \u91cc\u79d1\u5c14", "\u5f17\u96f7\u4e9a", "\u53e4\u62c9\u53e4", "\u5e0c  \u5fb7", "\u96f7\u514b\u65af", "\u8299  \u5170", "\u6f58\u5948\u7f57", " \u5251 \u58eb", " \u9a91 \u58eb", " \u5f13 \u5175", "\u827e\u666e\u65af", "\u53e4\u65af\u592b", "\u7c73\u9c81\u8fbe" };
    public boolean exitRequested;
    private static final int CELL_W = 16; private static final int CELL_H = 16; 
    private final int marginLeft;
    private final int marginTop;
    private final int offsetLarge;
    private final int panelY;
    private final int panelW;
    private final int panelH;
    private final int menuItemH;
    private final int menuRows;
    private final int menuCols;
    private final int gridX;
    private final int boardLeft;
    private final int boardTop;
    private final int barX;
    private final int barY;
    private final int barW;
    private final int barH;
    private final int iconSize;
    private final int damageBase;
    private final int boardWidth;
    private final int goldBase;
    private final int boardHeight;
    private final int frameX;
    private final int boxHeight;
    private final int expThreshold;
    private final int frameH;
    private final int buttonW;
    private final int buttonH;
    private final int scoreMax;
    private final int fontHeight2;
    private final int fontGap;
    /**
     * battleMenuItems, menuLabels, actionLabels, equipLabels, yesNoItems and uiLabels are read by
     * position. Inserting an entry shifts the index of every entry after it.
     */
    private static final String[] battleMenuItems = {"\u6218\u6597\u51c6\u5907", "\u4eba\u7269\u9009\u62e9", "\u5546\u5e97", "\u8d2d\u4e70\u7269\u54c1", "\u5356\u51fa\u7269\u54c1", "\u66f4\u6362\u88c5\u5907", "\u88c5\u5907\u9009\u62e9", "\u6b66\u5668\u88c5\u5907", "\u9632\u5177\u88c5\u5907", "\u8bb0\u5f55\u8fdb\u5ea6", "\u4f7f\u7528\u9053\u5177", "\u56de\u4e3b\u83dc\u5355"}; private static final String[] menuLabels = {"\u5f00\u59cb\u6218\u6597", "\u5546\u5e97", "\u66f4\u6362\u88c5\u5907", "\u8bb0\u5f55\u8fdb\u5ea6"}; private static final String[] actionLabels = {"\u8d2d\u4e70\u7269\u54c1", "\u5356\u51fa\u7269\u54c1"}; private static final String[] equipLabels = {"\u6b66\u5668\u88c5\u5907", "\u9632\u5177\u88c5\u5907", "\u89e3\u9664\u88c5\u5907"}; private static final String[] yesNoItems = {"\u662f", "\u5426"}; private static final String[] uiLabels = {"\u94b1:", "\u786e\u5b9a", "\u8fd4\u56de", "\u65e0\u7269\u54c1", "\u7269\u54c1", "\u4ef7\u683c", "\u6301\u6709\u6570", "\u8840\u6062\u590d ", "\u9b54\u6cd5\u6062\u590d ", "\u653b\u51fb +", "\u9632\u5fa1 +", "\u65e0\u88c5\u5907", "\u88c5\u5907", "\u6301\u6709\u6570", "\u91d1\u989d\u4e0d\u8db3", "\u540d\u79f0", "\u7b49\u7ea7", "\u9009\u62e9", "*", "\u653b\u51fb ", "\u9632\u5fa1 ", "\u6b66\u5668 ", "\u9632\u5177 ", "\u662f\u5426\u4fdd\u5b58\u5f53\u524d\u8fdb\u5ea6?", "\u786e\u5b9a\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f"}; private int visibleRows; private int scrollOffset;    private int selectedIndex2;
    private int cursorY;
    private int cooldown;
    private int frameCounter;
    private String emptyText;
    private boolean[] selectedFlags;
    private int frameTick; private int savedState; private boolean dirty; public int screenState; public boolean hardMode; private int state; private int battleState; private final int screenCenterX; private final int lineHeight2; private final int highlightColor2; private final int mpBarW; private final int expBarW; private final int itemIconW; private final int itemIconH; private int currentUnit; private int targetUnit; private int stage; private int pendingAction; private int cursorX; private int cursorY2; private int lastCursor; private int hudX; private int hudY; private int anchorX; private int anchorY; private boolean musicOn; private byte initialized; private Random random; VolumeControl volumeControl; int fontHeight; private Graphics3D graphics3D; private World scene; private Camera camera; private Background background2; private Light light; private Sprite3D heroSprite; private Sprite3D enemySprite; private final String[][] chapterTexts; private final String[] stageNames; private int canvasHeight; private int panelX2; private int lineHeight; private int boxX; private int boxWidth; private int battleResult; private int panelX; private int animTimer; private int animSpeed;
    /**
     * Eight pages of lines with differing row lengths (6, 4, 4, 5, 4, 3, 2 and 3 lines), so walk
     * each page by its own length. Trailing spaces in some lines belong to the text.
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
    }; private final String[] battleTexts; private int animFrame; private int scanIndex; private int actionTotal; private int menuCursor2; private int animStep; private Unit[] units; private Unit cursor; private LevelGrid board; private int focusedIndex; private int heroLimit; private Graphics backBuffer; private Image bufferImage; public Image[] itemIcons; private Image background3; private Image enemyImage; Image iconImage; Image bgImage; Sprite menuStrip; Sprite sprite2; private Image heroImage; private Image buttonImage; private Image cursorImage; private Image[] frameImages; private Image[] iconImages; private Image[] barImages; private Image footerImage; private Image[] effectImages; private Image logoImage; private Image helpImage; private Graphics bufferGraphics; int overlayImage; int screenHeight; private int screenWidth;
    private int animFrame2;
    private int offsetY;
    /**
     * One static reference shared by every caller that reaches the canvas through the class. Like
     * any static field it is null until something assigns it.
     */
    public static BattleCanvas instance;
    private Image titleBg;
    private Image overlayImage2;
    final int invalidIndex;
    final int invalidMarker;
    Image footerImage2;
    private int maxRows;
    private int unitCount;
    private int slotCount;
    private Player bgmPlayer;
    private int menuCursor;

    /**
     * Draws two pieces of barImages into backBuffer, both with their top edge at y 300. barImages
     * must therefore hold at least seven images and backBuffer must be set before the call.
     * barImages[5] is anchored by its top-left corner at x 0 and barImages[6] by its top-right
     * corner at x 240, so the pair meets the left and right edges of a 240-pixel-wide area.
     */
    public void drawFooter(Graphics graphics) {
        graphics.setColor(0x1169ee);
        backBuffer.drawImage(barImages[5], 0, 300, Graphics.LEFT | Graphics.TOP);
        backBuffer.drawImage(barImages[6], 240, 300, Graphics.RIGHT | Graphics.TOP);
    }
}
