import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Tables of 15 entries, indexed by unit position in drawStatsList, so at most 15 units can be
 * listed there without running past the end.
 */
class BattleCanvas extends Canvas {
    private byte[] byteBuffer = new byte[10];
    private static final int COLOR_TEAL = 10910269;
    private static final int MAX_LEVEL = 6;
    /**
     * Maps a unit's groupX to an entry of classNames; every value here is at most 3, so
     * classNames[4] is reached only through the groupX == 6 case in drawStatsList.
     */
    private static final short[] classIndex = new short[]{0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0};
    private static final String[] classNames = new String[]{"骑士", "剑士", "弓箭手", "白魔法师", "黑魔法师"};
    private static final short[] baseAttack = new short[]{30, 25, 35, 35, 30, 40, 25, 40, 25, 30, 35, 40, 30, 30, 30};
    private static final short[] baseDefense = new short[]{15, 5, 10, 10, 15, 10, 5, 10, 10, 10, 15, 5, 15, 15, 15};
    private static final short[] attackBase = new short[]{3, 2, 4, 4, 3, 5, 2, 5, 2, 3, 2, 4, 3, 3, 3};
    private static final short[] defenseBase = new short[]{2, 2, 2, 2, 2, 1, 2, 1, 2, 2, 2, 1, 2, 2, 2};
    /**
     * Indexed by stage, so stage must stay in 0..6.
     */
    private static final byte[] squadSizes = new byte[]{1, 5, 5, 5, 6, 6, 6};
    /**
     * Sized to match the 59-slot loop in resetCounts; both must change together.
     */
    private int[] itemCounts = new int[59];
    private int[] itemIds;
    private Image background = null;       // another cached background image
    private static final int BACK_KEY = -2;
    String message = null;
    public int delay = 100;
    public boolean debugMode = false;
    public boolean exitRequested;  // set when user requests exit
    private final int fixedParam;
    private int visibleRows;
    private int scrollOffset;
    private int selectedIndex2;    // selected index in list screens
    private int cooldown;
    private int frameCounter;
    private boolean[] selectedPartyIds;
    private int frameTick;
    private int savedState;        // saved sub-state for pause
    private boolean savedDebugMode;
    public int screenState;        // current screen
    private int state;
    private int stage;
    private int auxCounter;
    private boolean musicOn;
    VolumeControl volumeControl;
    int musicVolume;
    private int canvasHeight;  //星球大战文字滚动效果所用Y坐标
    private int lineHeight;          // height of a line in pixels
    private int damage;
    private int auxIndex;
    private int auxValue;
    private Placement[] units;       // array of units on map/list
    private int menuCursor2;       // main menu cursor
    private int menuMaxIndex;      // last index of the main menu
    public Image[] itemIcons;
    private Image background3;     // cached background image
    private Image cursorImage;         // image for cursor/selection
    private Image[] frameImages;       // small frame images
    private Image[] iconImages;        // icon grid images
    private Image[] effectImages;      // effect images
    private Graphics bufferGraphics;
    private int animFrame;
    private Image overlayImage; // generic overlay image
    private int actionTotal;
    private Player bgmPlayer;
    private int menuCursor;        // pause menu cursor

    public void keyPressed(int keyCode) {
	    if(Math.abs(keyCode) == Math.abs(-6)) {
		}
        // Soft keys are compared by absolute value so both the negative and positive codes a
        // device reports match. On screen 500 in states 0 and 510, -7 is rewritten to 35, the '#'
        // key code, before dispatch.
        if(Math.abs(keyCode) == Math.abs(-7) && this.screenState == 500 && this.state == 0) {
			keyCode = 35;
		}

        if(Math.abs(keyCode) == Math.abs(-7) && this.screenState == 500 && this.state == 510 ) {
			keyCode = 35;
		}

        try {
			Graphics graphics = this.bufferGraphics;

            switch(this.screenState) {

            // Any key leaves this screen. The cached background3 is dropped and collected first to
            // free heap for the menu.
            case 50:
                ++this.screenState;
                this.background3 = null;
                System.gc();
                this.debugMode = true;
                this.repaint();
                return;
            //显示菜单
            case 51:
                // Both -5 and -6 confirm. Entries 0 and 1 differ only in the damage value passed
                // to the next screen. Entry 2 toggles music, entry 3 opens screen 60 and entry 4
                // requests exit.
                if(Math.abs(keyCode) == Math.abs(-5)
                		|| Math.abs(keyCode) == Math.abs(-6)) {
                    if(this.menuCursor2 == 3) {
                        this.screenState = 60;
                        this.repaint();
                        return;
                    }
                    else if(this.menuCursor2 == 4) {
		                this.exitRequested = true;
                        this.debugMode = false;
                        return;
                    }
                    else if(this.menuCursor2 == 2) {
                        this.musicOn = !this.musicOn;
                        if(this.musicOn) {
                            this.playMidi("/Loading.mid", -1);
                        }
                        else {
                            this.stopMusic();
                        }
                    }
                    else if(this.menuCursor2 == 0) {
                        // Music is stopped before the loading bar is drawn, so no player stays
                        // open during loading.
                        this.stopMusic();
                        ++this.screenState;
                        this.drawLoadingBar(graphics, 5);
                        this.damage = 0;
                        this.menuCursor = 1;
                    }
                    else if(this.menuCursor2 == 1) {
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
                    // Game actions 1 and 6 are Canvas.UP and Canvas.DOWN. The cursor wraps between
                    // 0 and menuMaxIndex.
                    switch(getGameAction(keyCode)) {
                    case 1:
                        if(--this.menuCursor2 < 0) {
                            this.menuCursor2 = this.menuMaxIndex;
                        }
                        break;
                    case 6:
                        if(++this.menuCursor2 > this.menuMaxIndex) {
                            this.menuCursor2 = 0;
                        }
                        break;
                    }
                    this.repaint();
                }
                return;
            //显示介绍
            case 60:
            	// animFrame cycles through the five pages 0..4 in both directions.
            	if(Math.abs(keyCode) == Math.abs(-2)) {
                    ++this.animFrame;
                    if(this.animFrame >= 5) {
                        this.animFrame = 0;
                    }
                }
                else if(Math.abs(keyCode) == Math.abs(-1)) {
                    --this.animFrame;
                    if(this.animFrame < 0) {
                        this.animFrame = 4;
                    }
                }
				else if(Math.abs(keyCode) == Math.abs(-7)) {
					this.animFrame = 0;
					// Back returns to screen 300 only when frameTick holds 300; from anywhere else
					// it lands on the main menu.
					if(this.frameTick == 300)
						this.screenState = this.frameTick;
					else
						this.screenState = 51;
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
                // Only states 100 and 200 return to the menu; in any other state the key just
                // drops the overlay and the screen stays.
                if(this.state == 100 || this.state == 200) {
                    this.screenState = 51;
                    this.state = 2;
                    this.frameTick = 0;
                    this.playMidi("/Loading.mid", -1);
                    this.refresh();
                }

                this.overlayImage = null;
                return;
            case 1600:
                this.handleMenuKey(keyCode);
                return;
            //暂停菜单
            case 1700:
                // Back resumes without calling onStateEnter, unlike menu entry 0 below.
                if(Math.abs(keyCode) == Math.abs(-7)) {
                    this.screenState = this.frameTick;
                    this.state = this.savedState;
                    this.debugMode = this.savedDebugMode;
                    this.repaint();
                    return;
                }

                if(Math.abs(keyCode) == Math.abs(-5)
                		|| Math.abs(keyCode) == Math.abs(-6)) {
                    if(this.menuCursor == 0) {
                        // onStateEnter runs after screenState is restored but before state and
                        // debugMode are, so it sees the saved screen with the state as it was
                        // during the pause.
                        this.screenState = this.frameTick;
                        this.onStateEnter();
                        this.state = this.savedState;
                        this.debugMode = this.savedDebugMode;
                        this.repaint();
                        return;
                    }
                    else if(this.menuCursor == 1) {
                        // Leaving to the main menu clears frameTick, so a later Back from screen
                        // 60 goes to 51 rather than 300.
                        this.screenState = 51;
                        this.playMidi("/Loading.mid", -1);
                        this.frameTick = 0;
                        this.state = 0;
                        this.onStateEnter();
                        this.repaint();
                        this.debugMode = false;
                        this.refresh();
                        return;
                    }
                    else if(this.menuCursor == 2) {
                        this.musicOn = !this.musicOn;
                        if(this.musicOn) {
                            this.playMidi("/Demo.mid", -1);
                            return;
                        }

                        this.stopMusic();
                        return;
                    }

                    else if(this.menuCursor == 3) {
						// repaint is not called here, so screen 60 appears only on the next
						// repaint.
						this.screenState = 60;
                        return;
                    }
					else if(this.menuCursor == 4) {
	                    this.exitRequested = true;
	                    this.debugMode = false;
	                    return;
	                }
                    return;
                }

				// The pause cursor wraps over the five entries 0..4.
				switch(getGameAction(keyCode)){
				case 1:
					--menuCursor;
					if(menuCursor<0)
						menuCursor=4;
					break;
        		case 6:
					++menuCursor;
					if(menuCursor>4)
						menuCursor=0;
					break;
        		}

                this.repaint();
                // navigation also falls through to the default handling below
                break;
            default:
                break;
        }

        // fallback default handling
        if(Math.abs(keyCode) == Math.abs(-6)) {
			this.confirmSelection();
		}
		else if(Math.abs(keyCode) == Math.abs(-5)) {
			this.toggleSquadMember();
		}
        else if(Math.abs(keyCode) == Math.abs(-7)) {
			this.goBack();
		}
		else {
			switch(getGameAction(keyCode)){
			case 1:
				this.moveCursor(true);
				break;
		    case 6:
					this.moveCursor(false);
				break;
			}
		}

        } catch(Exception ex) {
			ex.printStackTrace();
		}
    }

    /**
     * Array slots are nulled but the arrays are kept, so their lengths stay valid for later
     * reloads.
     */
    private void clearImages() {
        if(this.itemIcons != null) {
            for(int i = 0; i < this.itemIcons.length; ++i) {
                this.itemIcons[i] = null;
            }
        }

        if(this.frameImages != null) {
            for(int i = 0; i < this.frameImages.length; ++i) {
                this.frameImages[i] = null;
            }
        }

        if(this.iconImages != null) {
            for(int i = 0; i < this.iconImages.length; ++i) {
                this.iconImages[i] = null;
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
     * Each call moves the text up 2 pixels. sx centres a ten-character column: on a 240-pixel
     * screen with 12-pixel glyphs it is (240 - 120) / 2 = 60.
     */
    private void drawScrollingText(Graphics g, int storyIndex) {
        delay = 100;
        int width = this.getWidth();
        int sx = (width - Font.getFont(32, 0, 8).charWidth('宽') * 10) / 2;
        int y = 0;
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setFont(Font.getFont(32, 0, 8));

        {
            // Scrolling stops once the last line is above the top edge. From then on, every call
            // acts as a -5 press through handleMenuKey until that handler changes the screen.
            if(this.canvasHeight > -this.lineHeight * storyText[storyIndex].length) {
                this.canvasHeight -= 2;
            }
            else {
                this.handleMenuKey(-5);
            }

            g.setColor(0xffffff);

            for(y = 0; y < storyText[storyIndex].length; ++y) {
                // Anchor 20 is TOP | LEFT.
                g.drawString(storyText[storyIndex][y], sx, this.canvasHeight + y * this.lineHeight, 20);
            }

        }
    }

    /**
     * A loop count of -1 repeats indefinitely. Any current player is closed first, so at most one
     * exists. With music off nothing is created, and the stopped player stays closed.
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
                // player; musicVolume is passed to VolumeControl, whose range is 0..100.
                this.setVolume(this.musicVolume);
                stream = null;
                System.gc();
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clearing the field makes repeated calls no-ops. A failing stop or close is printed, and the
     * field stays set.
     */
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
        // Players are not required to offer a VolumeControl; when none exists, the volume is left
        // as is.
        this.volumeControl = (VolumeControl)((Controllable)this.bgmPlayer).getControl("VolumeControl");
        if(this.volumeControl == null) return;
        this.volumeControl.setLevel(level);
    }

    public void ensureMusicPlaying() {
        try {
        	// Only a player that has fallen back to REALIZED, for example after deallocation, is
        	// prefetched and started again. A player that is merely stopped is PREFETCHED and is
        	// left alone.
        	if(this.musicOn && this.bgmPlayer!=null && this.bgmPlayer.getState() == Player.REALIZED) {
        		this.bgmPlayer.prefetch();
        		this.bgmPlayer.start();
        	}
        }catch(Exception ex) {
        	ex.printStackTrace();
        }
    }

    /**
     * Clears every item count and sets cooldown to 1000.
     */
    private void resetCounts() {
        for(int i = 0; i < 59; ++i) {
            this.itemCounts[i] = 0;
        }
        this.cooldown = 1000;
    }

    private void drawUnitList(Graphics g) {
        int item_height = 30;
        // Draws only the visibleRows rows starting at scrollOffset, 30 pixels apart. Row r has its
        // text at y = r * 30 + 63 and its cursor at r * 30 + 83.
        for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows && i < this.itemIds.length; ++i) {
			this.drawOutlinedText(g, 50, (i - this.scrollOffset) * item_height + 50 - 12 + 25, itemNames[this.itemIds[i]]);
			this.drawOutlinedText(g, this.getWidth() - 50, (i - this.scrollOffset) * item_height + 50 - 12 + 25, this.itemCounts[this.itemIds[i]] + "");
            // Screen 2010 shows the full price. Any other screen shows half, rounded down by
            // integer division: a price of 25 shows 12.
            if(this.screenState == 2010) {
                this.drawOutlinedText(g, this.getWidth() - 100, (i - this.scrollOffset) * item_height + 50 - 12 + 25, itemPrices[this.itemIds[i]] + "");
            }
            else {
                this.drawOutlinedText(g, this.getWidth() - 100, (i - this.scrollOffset) * item_height + 50 - 12 + 25, itemPrices[this.itemIds[i]] / 2 + "");
            }
            if(this.selectedIndex2 == i && this.cursorImage != null) {
                // Anchor 6 is VCENTER | LEFT.
                g.drawImage(this.cursorImage, 30, (i - this.scrollOffset) * item_height + 58 + 25, 6);
            }
        }
        g.setColor(0xffff00);
        // The arrows show that more rows exist above or below the visible window.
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
            this.drawPanel(g, 0, this.getHeight() - 30 - 20, this.getWidth(), 27);
            // The footer reads itemIds[selectedIndex2], so selectedIndex2 must index a present
            // entry whenever the list is not empty.
            switch(this.getItemTier(this.itemIds[this.selectedIndex2])) {
                case 0: {
                    // Within tier 0, ids below 5 use uiLabels[7] and the rest use uiLabels[8].
                    if(this.itemIds[this.selectedIndex2] < 5) {
                        this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[7] + itemStats[this.itemIds[this.selectedIndex2]]);
                    }
                    else {
                        this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[8] + itemStats[this.itemIds[this.selectedIndex2]]);
                    }
                    break;
                }
                case 1: {
					this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[9] + itemStats[this.itemIds[this.selectedIndex2]]);
                    break;
                }
                case 2: {
                	this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[9] + itemStats[this.itemIds[this.selectedIndex2]]);
                    break;
                }
                case 3: {
                	this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[9] + itemStats[this.itemIds[this.selectedIndex2]]);
                    break;
                }
                case 4: {
					this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[10] + itemStats[this.itemIds[this.selectedIndex2]]);
                    break;
                }
                case 5: {
					this.drawOutlinedText(g, 70, this.getHeight() - 35 - 20, uiLabels[10] + itemStats[this.itemIds[this.selectedIndex2]]);
                    break;
                }
            }
        }
    }

    private void drawItemList(Graphics g) {
        int item_height = 30;
        int left_padding = 40;
        for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows && i < this.itemIds.length; ++i) {
            this.drawOutlinedText(g, 30 + left_padding, (i - this.scrollOffset) * item_height + 50 - 12 + 25, itemNames[this.itemIds[i]]);
            this.drawOutlinedText(g, 120 + left_padding, (i - this.scrollOffset) * item_height + 50 - 12 + 25, this.itemCounts[this.itemIds[i]] + "");
            if(this.selectedIndex2 == i && this.cursorImage != null) {
                g.drawImage(this.cursorImage, 10 + left_padding, (i - this.scrollOffset) * item_height + 58 + 25, 6);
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
			this.drawOutlinedText(g, 35 + left_padding, 35, uiLabels[12]);
            this.drawOutlinedText(g, 110 + left_padding, 35, uiLabels[13]);

            g.setColor(16755455);
            g.drawString(uiLabels[12], 35 + left_padding, 47, 0);
            g.drawString(uiLabels[13], 110 + left_padding, 47, 0);
            g.setColor(15121021);
            g.fillRect(0, this.getHeight() - 30, this.getWidth(), 27);
            this.drawPanel(g, 0, this.getHeight() - 30, this.getWidth(), 27);
            // Same tier rules as drawUnitList, with fixed labels and the footer 20 pixels lower.
            switch(this.getItemTier(this.itemIds[this.selectedIndex2])) {
                case 0: {
                    if(this.itemIds[this.selectedIndex2] < 5) {
                        this.drawOutlinedText(g, 70, this.getHeight() - 35, "血恢复" + itemStats[this.itemIds[this.selectedIndex2]]);
                    }
                    else {
                        this.drawOutlinedText(g, 70, this.getHeight() - 35, "气恢复" + itemStats[this.itemIds[this.selectedIndex2]]);
                    }
                    break;
                }
                case 1: {
					this.drawOutlinedText(g, 70, this.getHeight() - 35, "攻击+" + itemStats[this.itemIds[this.selectedIndex2]]);
                    break;
                }
                case 2: {
                	this.drawOutlinedText(g, 70, this.getHeight() - 35, "攻击+" + itemStats[this.itemIds[this.selectedIndex2]]);
                    break;
                }
                case 3: {
                	this.drawOutlinedText(g, 70, this.getHeight() - 35, "攻击+" + itemStats[this.itemIds[this.selectedIndex2]]);
                    break;
                }
                case 4: {
					this.drawOutlinedText(g, 70, this.getHeight() - 35, "防御+" + itemStats[this.itemIds[this.selectedIndex2]]);
                    break;
                }
                case 5: {
					this.drawOutlinedText(g, 70, this.getHeight() - 35, "防御+" + itemStats[this.itemIds[this.selectedIndex2]]);
                    break;
                }
            }
        }
    }

    private void drawPartySelect(Graphics g) {
        int item_height = 30;
        for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows && i < this.actionTotal; ++i) {
            // Selected units get a marker, drawn a second time in yellow when unlockedFlags marks
            // the unit for this stage.
            if(this.selectedPartyIds[i]) {
				this.drawOutlinedText(g, 48, (i - this.scrollOffset) * item_height + 50 - 12 + 25, uiLabels[18]);
                if(this.unlockedFlags[this.stage][i]) {
                    g.setColor(0xffff00);
					g.drawString(uiLabels[18], 48, (i - this.scrollOffset) * item_height + 50 + 25, 0);
                }
            }
            this.drawOutlinedText(g, 85, (i - this.scrollOffset) * item_height + 50 - 12 + 25, cityNames[i]);
            // The level is kept above the low 8 bits of groupY: 768 >> 8 shows 3.
            this.drawOutlinedText(g, this.getWidth() - 76, (i - this.scrollOffset) * item_height + 50 - 12 + 25, (this.units[i].groupY >> 8) + "");
            if(this.selectedIndex2 == i && this.cursorImage != null) {
                g.drawImage(this.cursorImage, 70, (i - this.scrollOffset) * item_height + 58 + 25, 6);
            }
        }
        g.setColor(0xffff00);
        if(this.scrollOffset > 0) {
            g.fillTriangle(75, 65, 70, 70, 80, 70);
        }
        if(this.scrollOffset + this.visibleRows < this.actionTotal) {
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
        // The count covers every unit, not only the visible rows, and is shown against
        // squadSizes[stage].
        for(i = 0; i < this.selectedPartyIds.length; ++i) {
            if(this.selectedPartyIds[i]) {
                ++cnt;
            }
        }
        g.setColor(15121021);
        g.fillRect(0, this.getHeight() - 40 - 20, this.getWidth(), 38);
        this.drawPanel(g, 0, this.getHeight() - 40 - 20, this.getWidth(), 38);
        this.drawOutlinedText(g, 60, this.getHeight() - 38 - 12 - 20, "需出战" + squadSizes[this.stage] + "人，已选" + cnt + "人。");
		this.drawOutlinedText(g, 60, this.getHeight() - 20 - 12 - 20, "中间确定键选择人物");
        // groupX of the unit under the cursor indexes itemIcons, so it must be within that array.
        g.drawImage(this.itemIcons[this.units[this.selectedIndex2].groupX], 10, this.getHeight() - 30 - 5- 20, 0);
    }

    private void drawStatsList(Graphics g) {
        int item_height = 30;
        int left_padding = 30;
        for(int i = this.scrollOffset; i < this.scrollOffset + this.visibleRows && i < this.actionTotal; ++i) {

            this.drawOutlinedText(g, 30 + left_padding, (i - this.scrollOffset) * item_height + 50 - 12 + 25, cityNames[i]);
            // Attack = level * attackBase + baseAttack + itemStats of the unit's ticks item. For
            // unit 0 at level 3 that is 3 * 3 + 30 = 39, plus the item bonus. Defense works the
            // same way with the frames item: 3 * 2 + 15 = 21, plus the bonus.
            this.drawOutlinedText(g, 93 + left_padding, (i - this.scrollOffset) * item_height + 50 - 12 + 25, (this.units[i].groupY >> 8) * attackBase[i] + baseAttack[i] + itemStats[this.units[i].ticks] + "");
            this.drawOutlinedText(g, 128 + left_padding, (i - this.scrollOffset) * item_height + 50 - 12 + 25, (this.units[i].groupY >> 8) * defenseBase[i] + baseDefense[i] + itemStats[this.units[i].frames] + "");
            if(this.selectedIndex2 == i && this.cursorImage != null) {
                g.drawImage(this.cursorImage, 10 + left_padding, (i - this.scrollOffset) * item_height + 58 + 25, 6);
            }
        }
        g.setColor(0xffff00);
        if(this.scrollOffset > 0) {
            g.fillTriangle(10 + left_padding + 5, 65, 10 + left_padding, 70, 10 + left_padding + 10, 70);
        }
        if(this.scrollOffset + this.visibleRows < this.actionTotal) {
            g.fillTriangle(10 + left_padding + 5, this.getHeight() - 45, 10 + left_padding, this.getHeight() - 50, 10 + left_padding + 10, this.getHeight() - 50);
        }
        this.drawOutlinedText(g, 40 + left_padding, 38, uiLabels[15]);
        this.drawOutlinedText(g, 85 + left_padding, 38, uiLabels[19]);
        this.drawOutlinedText(g, 120 + left_padding, 38, uiLabels[20]);

        g.setColor(16755455);
        g.drawString(uiLabels[15], 40 + left_padding, 50, 0);
        g.drawString(uiLabels[19], 85 + left_padding, 50, 0);
        g.drawString(uiLabels[20], 120 + left_padding, 50, 0);
        g.setColor(15121021);
        g.fillRect(0, this.getHeight() - 40 - 20, this.getWidth(), 38);
        this.drawPanel(g, 0, this.getHeight() - 40 - 20, this.getWidth(), 38);
        // groupX 6 is shown as classNames[4]; every other value goes through classIndex.
        this.drawOutlinedText(g, 80, this.getHeight() - 30 - 12 - 20, this.units[this.selectedIndex2].groupX == 6 ? classNames[4] : classNames[classIndex[this.units[this.selectedIndex2].groupX]] + "");
        g.drawImage(this.itemIcons[this.units[this.selectedIndex2].groupX], 10, this.getHeight() - 30 - 5- 20, 0);
    }

    private void enterScreen(int screen) {
        try {
            // The background is loaded once and kept. If loading fails, the error is printed, the
            // field stays null, and the next entry tries again.
            if(this.background == null) {
                this.background = Image.createImage("/zzimg.png");
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        this.resetSquad();
        this.screenState = screen;
        // Entering a screen always puts the cursor, scroll offset and frame counter back at the
        // top.
        this.selectedIndex2 = 0;
        this.rebuildVisibleItems();
        this.scrollOffset = 0;
        this.frameCounter = 0;
    }

}
