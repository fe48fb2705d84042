import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

class BattleCanvas extends Canvas {
	private int[] itemCounts = new int[59];
	private static final int KEY_LEFT = -7;
	private HXDL hxdl;
	public boolean debugMode = false;
	public boolean exitRequested;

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
	private int visibleRows = 6;
	private int scrollOffset = 0;
	private int selectedIndex2 = 0;
	private int cursorY = 0;
	private int cooldown = 1000;
	private int frameCounter = 0;
	private String emptyText = "";
	private boolean[] selectedFlags = new boolean[10];
	private int savedState;
	public int screenState;
	private int state;
	private int battleState = 0;
	private final int phaseZero = 0;
	private final int phaseOne = 1;
	private final int phaseTwo = 2;
	private final int phaseThree = 3;
	private final int phaseFour = 4;
	private final int phaseFive = 5;
	private final int phaseSix = 6;

	private int stage;
	private int cursorX;
	private int cursorY2;
	private int anchorX;
	private int anchorY;

	private byte initialized = 0;
	private boolean musicOn = true;
	VolumeControl volumeControl = null;
	int fontHeight = 80;
	private final String[][] chapterTexts = {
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
	private final String[] stageNames = { "第一关", "大陆历1171年", "第二关", "大陆历1172年", "第三关", "大陆历1176年", "第四关",
			"大陆历1180年", "第五关", "大陆历1182年", "第六关", "大陆历1183年", "", "游戏通关" };

	private int canvasHeight = 0;
	private int panelX2 = 10;
	private int lineHeight = 10;
	private int boxX = 10;
	private int boxWidth = 10;
	private int battleResult = 10;
	private int panelX = 10;
	private int animTimer = 10;
	private int animSpeed = 10;

	private final String[] battleTexts = { "出战吗?", "", "储存吗?", "", "读取进度吗?", "", "啊，我们好像碰到",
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
			"万岁！", "" };
	private int currentMode;
	private Unit[] units;
	private int focusedIndex = 0;
	private int heroLimit = 4;
	private Image bufferImage;
	private Image background3;
	private Image cursorImage;
	private Image[] frameImages;
	private Image[] iconImages;
	int screenHeight;
	int screenWidth;

	private int animFrame = 0;
	private int offsetY;
	private int offsetX;
	public static BattleCanvas instance;
	final int invalidIndex = -888;
	final int invalidMarker = -444;
	private int maxRows = 15;
	private int unitCount = 25;
	private int slotCount = 9;

	private Random random;

	public BattleCanvas(HXDL hxdl) {
		setFullScreenMode(true);

		screenHeight = getHeight();
		screenWidth = getWidth();

		exitRequested = false;
		random = null;
		this.hxdl = hxdl;

		try {
			System.gc();
			// If either image fails to load, the rest of this block is skipped, so screenState and
			// stage stay 0 and instance does not point at this canvas.
			background3 = Image.createImage("/logo.png");
			cursorImage = Image.createImage("/p1.png");
			screenState = invalidIndex;
			state = 0;
			stage = 1;
			instance = this;

			offsetY = 0;
			offsetX = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}

		panelX2 = (this.screenWidth - 100) / 2;
		// Monospace, plain, small system font. Box widths count full-width characters plus 30
		// pixels of padding: six for panel type 1, nine for type 2. The x values centre those
		// boxes on screen.
		lineHeight = Font.getFont(32, 0, 8).getHeight() + 3;
		boxX = (getWidth() - (Font.getFont(32, 0, 8).charWidth('宽') * 6 + 30)) / 2;
		boxWidth = Font.getFont(32, 0, 8).charWidth('宽') * 6 + 30;
		// Three text lines plus 10 pixels, used as the height of panel type 1.
		battleResult = (Font.getFont(32, 0, 8).getHeight() + 3) * 3 + 10;
		panelX = (getWidth() - (Font.getFont(32, 0, 8).charWidth('宽') * 9 + 30)) / 2;
		animTimer = Font.getFont(32, 0, 8).charWidth('宽') * 9 + 30;
		animSpeed = lineHeight * 3 + 10;
	}

	public void drawImageAt(Graphics g, int x, int y, Image image) {
		g.drawImage(image, x, y, 0);
	}

	private void drawLogo(Graphics g) {
		g.drawImage(bufferImage, offsetX, offsetY, 0);
	}

	// Isometric screen position of a map tile relative to the current view origin
	private void computeTileKeys(int col, int row, int xOffset, int yOffset) {
		int tileX = col - cursorX + 7;
		int tileY = row - cursorY2 + 4;

		// Each column step moves 19 pixels right and 10 down, and each row step moves 19 left and
		// 10 down. The cursor tile gets tileX 7 and tileY 4, so anchorX = 11*19 - 5*19 = 114 and
		// anchorY = 110 + 50 = 160 before the offsets.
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

	private boolean recordExists() {
		RecordStore store;
		boolean exists;
		try {
			// Opened without creating it, so a missing store reports false instead of leaving an
			// empty store behind.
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

	private void saveGame() {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			// stage is stored as a big-endian short
			dos.write(stage >> 8);
			dos.write(stage & 0xFF);
			int i;
			for (i = 0; i < slotCount; i++) {
				dos.writeInt(units[i].groupY);
				// ticks and frames keep only their low 16 bits and are read back sign-extended.
				dos.writeShort(units[i].ticks);
				dos.writeShort(units[i].frames);
			}

			dos.writeInt(cooldown);

			for (i = 0; i < 59; i++)
				dos.writeInt(itemCounts[i]);

			byte[] rs = os.toByteArray();
			RecordStore recordStore = null;
			// A new store gives its first record ID 1, which is the ID that setRecord and loadGame
			// use.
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
		}
	}

	private void loadGame() {
		System.out.println(" Load()!!! Load()!!! Load()!!! Load()!!! Load()!!!");
		// initGame runs before the reads, which then overwrite stage, the first slotCount units,
		// cooldown and itemCounts.
		initGame();
		try {
			int i;

			RecordStore recordStore = RecordStore.openRecordStore("samkukji2", false);
			ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			// readShort sign-extends, so a stage written as 32768 or more comes back negative.
			stage = dis.readShort();

			for (i = 0; i < slotCount; i++) {
				units[i].groupY = dis.readInt();
				units[i].ticks = dis.readShort();
				units[i].frames = dis.readShort();
			}

			cooldown = dis.readInt();

			for (i = 0; i < 59; i++)
				itemCounts[i] = dis.readInt();

			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			// Any open or read failure sets screenState to 100 instead of 200. Fields read before
			// the failure keep their loaded values.
			screenState = 100;
			state = 0;
			return;
		}

		screenState = 200;
		state = 0;
	}

	public int randomInRange(int x, int y) {
		if (random == null) {
			random = new Random();
		}

		// When x equals y the divisor becomes 1, which avoids a zero modulus and always returns x.
		// Otherwise the result runs from x to y - 1, so randomInRange(2, 5) gives 2, 3 or 4.
		return Math.abs(random.nextInt() % (y == x ? y + 1 - x : y - x)) + x;
	}

	public int absoluteValue(int i) {
		return i > 0 ? i : -i;
	}

	/**
	 * Three nested layers: a black border at the given bounds, a red border one pixel in, and a
	 * fill starting two pixels in.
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
	 * Types 1 and 2 use the sizes measured in the constructor. Type 100 covers the whole screen
	 * using hxdl's dimensions. Any other value draws a fixed 122 by 72 box.
	 */
	private void drawPanel(Graphics g, int x, int y, int type) {
		if (type == 1) {
			g.setColor(0x00E6BA7D);
			g.fillRect(x, y, boxWidth, battleResult);
			g.setColor(0x00FF0000);
			g.drawRect(x, y, boxWidth, battleResult);
		} else if (type == 2) {
			g.setColor(0x00E6BA7D);
			g.fillRect(x, y, animTimer, animSpeed);
			g.setColor(0x00FF0000);
			g.drawRect(x, y, animTimer, animSpeed);
		} else if (type == 100) {
			g.setColor(0xC6AA6D);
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
	 * Eight one-pixel black copies around the white text form an outline. All text lands 12 pixels
	 * below y.
	 */
	public void drawOutlinedText(Graphics g, int x, int y, String text) {
		g.setFont(Font.getFont(32, 0, 8));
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

	void drawUnitInfo(Graphics g, int selIndex) {
		int infoBarOffset = 98;
		int levelOffset = 100;
		int brushsize = 50;

		g.setFont(Font.getFont(32, 0, 8));
		g.setColor(0xC6AA6D);
		g.fillRect(0, 164 + infoBarOffset, 240, 19);
		g.setColor(0x00E6BA7D);
		g.fillRect(0, 183 + infoBarOffset, 240, 20);
		g.setColor(0xC6AA6D);
		// An index of -1 shows the key help instead of a unit.
		if (selIndex == -1) {
			drawOutlinedText(g, 2, 153 + infoBarOffset, "方向键移动光标");
			drawOutlinedText(g, 2, 172 + infoBarOffset, "中间确定键确定操作");
			repaint();
			return;
		}

		drawOutlinedText(g, 39 + brushsize, 160 + infoBarOffset, cityNames[units[selIndex].groupX]);
		g.setColor(0x0080FF80);
		// Drawn 12 pixels below the call above, where drawOutlinedText placed its white text, so
		// this recolours the name's fill.
		g.drawString(cityNames[units[selIndex].groupX], 39 + brushsize, 172 + infoBarOffset, 0);
		// groupY holds the level above the low byte and the experience in it, so 0x0305 shows
		// level 3, experience 5.
		drawOutlinedText(g, 2, 153 + infoBarOffset, new StringBuffer().append("级别 ").append(units[selIndex].groupY >> 8).toString());
		drawOutlinedText(g, 2, 173 + infoBarOffset, new StringBuffer().append("经验 ").append(units[selIndex].groupY & 0xFF).toString());

		drawOutlinedText(g, 81 + levelOffset, 153 + infoBarOffset, "血");
		g.setColor(0x00FF0000);
		g.drawString("血", 81 + levelOffset, 165 + infoBarOffset, 0);

		drawOutlinedText(g, 81 + levelOffset, 173 + infoBarOffset, "气");
		g.setColor(0x000080FF);
		g.drawString("气", 81 + levelOffset, 185 + infoBarOffset, 0);

		drawOutlinedText(g, 103 + levelOffset, 153 + infoBarOffset,
				new StringBuffer().append(units[selIndex].subKind).append("").toString());
		drawOutlinedText(g, 103 + levelOffset, 173 + infoBarOffset,
				new StringBuffer().append(units[selIndex].kind).append("").toString());
		repaint();
	}

}
