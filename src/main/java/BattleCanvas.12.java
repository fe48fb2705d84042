import javax.microedition.lcdui.Canvas;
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

class BattleCanvas extends Canvas {
    private static final int K_FIRE = -5;
    private static final int K_CLEAR = -6;

    private static final int SCREEN_LOADING = 50;
    private static final int SCREEN_TITLE_MENU = 51;
    private static final int SCREEN_EPILOGUE = 60;
    private static final int UnitMenu = 1700;

    private byte[] scratch = new byte[10];
    private static final int MAX_LEVEL = 6;
    private static final short[] ReadyIndicatorTable = new short[] {
        3, 2, 4, 4, 3, 5, 2, 5, 2, 3, 2, 4, 3, 3, 3
    };
    private int[] itemIds;
    private static final int OPTION_BACK = -2;

    public int delay = 100;
    public boolean debugMode = false;
    public boolean exitRequested;

    private final int screenWidth;
    private int visibleRows;
    private int listY;
    private int selectedIndex2;
    private boolean[] selectedFlags;
    private int frameTick;
    private int savedState;
    private boolean dirty;

    public int screenState;

    private int state;
    private final int screenHeight;
    private int currentUnit;
    private int stage;
    private int pendingAction;
    private int anchorX;
    private int anchorY;
    private boolean musicOn;

    /* 3D背景相关 */
    private Graphics3D graphics3D;
    private World scene;
    private Camera camera;
    private Background background2;
    private Light light;
    private Sprite3D enemySprite;

    private int lineHeight;
    private int panelX;
    private int damage;
    private int auxIndex;
    private int menuCursor2;
    private Placement cursor;
    private LevelGrid board;
    private int menuCursor0;

	private Graphics backBuffer;
    private Image bufferImage;
    private Image background3;
    private Image[] frameImages;
    private Image[] iconImages;
    private Graphics bufferGraphics;
    private int animFrame;
    private Image overlayImage;
    private int slotCount;
    private int menuCursor;

	public void pointerDragged(int x0, int y0) {
		switch (screenState) {

		case SCREEN_LOADING:
			return;

		case SCREEN_TITLE_MENU:
			// Five 30 px bands from y=85; the bounds are exclusive, so a touch exactly on 115,
			// 145, 175 or 205 selects nothing.
			if ((x0 > 38) && (x0 < 200)) {
				if ((y0 > 85) && (y0 < 115)) {
					menuCursor0 = 0;
				} else if ((y0 > 115) && (y0 < 145)) {
					menuCursor0 = 1;
				} else if ((y0 > 145) && (y0 < 175)) {
					menuCursor0 = 2;
				} else if ((y0 > 175) && (y0 < 205)) {
					menuCursor0 = 3;
				} else if ((y0 > 205) && (y0 < 235)) {
					menuCursor0 = 4;
				}
			}
			return;

		case SCREEN_EPILOGUE:
			return;

		case 300:
			// the top-left and top-right corners are left to pointerReleased
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			if (!findHoveredUnit(x0, y0)) {
				return;
			}
			// The byte cast keeps only the low 8 bits of the board value, so currentUnit is always
			// in -128..127.
			currentUnit = (byte) board.getValue(cursor.x, cursor.y);
			return;

		case 400:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			findHoveredUnit(x0, y0);
			return;

		case 500:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				return;
			}
			// These four ifs are not chained, so on a shared edge the later box wins: x=anchorX,
			// y=anchorY matches the 2, 1 and 0 boxes and ends as 0.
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
						&& (y0 >= anchorY)
						&& (y0 <= (anchorY + 40))) {
					pendingAction = 0;
				}
			} else if (state == 510) {
				// Three rows of lineHeight from y=40; the second and third can be chosen only when
				// damage exceeds 1 and 2.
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
				findHoveredUnit(x0, y0);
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
				// Row parm is the open band 75+30*parm < y < 95+30*parm, e.g. parm 2 covers
				// 136..154, with 10 px gaps between rows; the index adds the scroll offset listY.
				for (int parm = 0; parm < visibleRows; parm++) {
					if ((y0 > (parm * 30) + 50 + 25)
							&& (y0 < (parm * 30) + 50 + 25 + 20)
							&& (parm + listY) < itemIds.length) {
						selectedIndex2 = parm + listY;
					}
				}
			}
			break;

		case 1500:
			return;

		case 1600:
			selectOption(x0, y0);
			return;

		case UnitMenu:
			// Five rows 30 px apart starting at 70; each hit band runs from row-1 to
			// row+lineHeight-1, with x strictly between 60 and 160.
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
				if ((y0 > 105) && (y0 < 135)) {
					selectedIndex2 = 0;
					break;
				}
				if ((y0 > 135) && (y0 < 165)) {
					selectedIndex2 = 1;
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
				for (int parm = 0; parm < visibleRows; parm++) {
					if ((y0 > (parm * 30) + 50 + 25)
							&& (y0 < (parm * 30) + 50 + 25 + 20)
							&& (parm + listY) < itemIds.length) {
						selectedIndex2 = parm + listY;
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
				for (int parm = 0; parm < visibleRows; parm++) {
					if ((y0 > (parm * 30) + 50 + 25)
							&& (y0 < (parm * 30) + 50 + 25 + 20)) {
						selectedIndex2 = parm + listY;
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
				// Four fixed rows, each the open band 95+30*parm < y < 120+30*parm; the first
				// match stops the scan.
				for (int parm = 0; parm < 4; parm++) {
					if ((y0 > (parm * 30) + 75 + 20)
							&& (y0 < (parm * 30) + 100 + 20)) {
						selectedIndex2 = parm;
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
				for (int parm = 0; parm < visibleRows; parm++) {
					if ((y0 > (parm * 30) + 50 + 25)
							&& (y0 < (parm * 30) + 50 + 25 + 20)) {
						selectedIndex2 = parm + listY;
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
				for (int parm = 0; parm < visibleRows; parm++) {
					if ((y0 > (parm * 30) + 50 + 25)
							&& (y0 < (parm * 30) + 50 + 25 + 20)
							&& (parm + listY) < itemIds.length) {
						selectedIndex2 = parm + listY;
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
					selectedIndex2 = 0;
					break;
				}
				if ((y0 > 115) && (y0 < 145)) {
					selectedIndex2 = 1;
					break;
				}
				if ((y0 > 145) && (y0 < 175)) {
					selectedIndex2 = 2;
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
					selectedIndex2 = 0;
					break;
				}
				if ((y0 > 175) && (y0 < 205)) {
					selectedIndex2 = 1;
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
					selectedIndex2 = 0;
					break;
				}
				if ((y0 > 175) && (y0 < 205)) {
					selectedIndex2 = 1;
				}
			}
			break;

		default:
			break;
		}
	}

	public void pointerPressed(int x0, int y0) {

		// A press only moves the highlight, exactly like a drag; the action for the tapped item
		// runs in pointerReleased.
		pointerDragged(x0, y0);

	}

	public void pointerReleased(int x0, int y0) {

		Graphics g = bufferGraphics;

		switch (screenState) {
		case SCREEN_LOADING:

			// Any tap on the loading screen moves to the title menu (50 + 1); the loading image is
			// dropped so its memory can be reclaimed.
			screenState++;

			background3 = null;
			System.gc();

			debugMode = true;
			repaint();

			delay = 50;

			return;
		case SCREEN_TITLE_MENU:
			if ((x0 > 38) && (x0 < 200)) {

				// The first two entries both start the game on the next screen and differ only in
				// the damage value, 0 or 1.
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
					screenState = SCREEN_EPILOGUE;
					repaint();
					return;
				} else if ((y0 > 205) && (y0 < 235)) {

					exitRequested = true;
					debugMode = false;
					return;
				}
			}
			// A tap outside every title entry clears debugMode.
			if (debugMode) {
				debugMode = false;
			}
			return;

		case SCREEN_EPILOGUE:

			animFrame = 0;
			// Only a game screen saved in frameTick (300) is resumed; the title-screen path
			// arrives with frameTick 0 and goes to the title menu.
			if (frameTick == 300) {
				screenState = frameTick;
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
				frameTick = screenState;
				savedState = state;
				dirty = debugMode;
				screenState = UnitMenu;
				state = 0;
				debugMode = true;

				menuCursor = 0;
				repaint();
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				paintTransition(g);
				return;
			}
			handleSelect(g, x0, y0);
			return;

		case 400:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				paintTransition(g);
				return;
			}
			if (!findHoveredUnit(x0, y0)) {
				return;
			}
			handleGameKey(g, K_FIRE);
			return;

		case 500:
			if ((x0 <= 64) && (y0 <= 20)) {
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				paintTransition(g);
				return;
			}
			handlePointer(g, x0, y0);
			return;

		case 700:
			if ((x0 <= 64) && (y0 <= 20)) {
				// In list screens the top-left corner goes back and the top-right corner confirms;
				// both are checked before any row hit.
				goBack();
				return;
			}
			if ((x0 >= 176) && (y0 <= 20)) {
				confirmSelection();
				return;
			}
			if ((x0 > 50) && (x0 < 180)) {
				for (int parm = 0; parm < visibleRows; parm++) {
					if ((y0 > (parm * 30) + 50 + 25)
							&& (y0 < (parm * 30) + 50 + 25 + 20)
							&& (parm + listY) < itemIds.length) {
						selectedIndex2 = parm + listY;
						toggleSquadMember();
						return;
					}
				}
			}
			break;

		case 1500:
			// Only states 100 and 200 go back to the title; any other state just closes the
			// overlay.
			if ((state == 100) || (state == 200)) {
				screenState = SCREEN_TITLE_MENU;
				state = 2;
				playMidi("/Loading.mid", -1);
			}
			overlayImage = null;
			return;

		case 1600:
			handleKey(K_CLEAR);
			return;

		case UnitMenu:
			if ((x0 > 60) && (x0 < (60 + 100)) && (y0 >= (70 - 1))
					&& (y0 <= (70 + lineHeight - 1))) {

				// Resume
				screenState = frameTick;

				state = savedState;
				debugMode = dirty;

				repaint();
				break;
			}
			if ((x0 > 60) && (x0 < (60 + 100)) && (y0 >= (100 - 1))
					&& (y0 <= (100 + lineHeight - 1))) {

				// Going back to the title clears frameTick, so a later epilogue returns to the
				// title and not to a game screen.
				screenState = SCREEN_TITLE_MENU;

				playMidi("/Loading.mid", -1);

				frameTick = 0;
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

				// The menu label strip is reloaded so the music entry shows the new setting.
				loadTitleSprite();
				break;
			}
			if ((x0 > 60) && (x0 < (60 + 100)) && (y0 >= (160 - 1))
					&& (y0 <= (160 + lineHeight - 1))) {

				screenState = SCREEN_EPILOGUE;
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
					selectedIndex2 = 0;
					confirmSelection();
					break;
				}
				if ((y0 > 135) && (y0 < 165)) {
					selectedIndex2 = 1;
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
				for (int parm = 0; parm < visibleRows; parm++) {
					if ((y0 > (parm * 30) + 50 + 25)
							&& (y0 < (parm * 30) + 50 + 25 + 20)
							&& (parm + listY) < itemIds.length) {
						selectedIndex2 = parm + listY;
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
				for (int parm = 0; parm < visibleRows; parm++) {
					if ((y0 > (parm * 30) + 50 + 25)
							&& (y0 < (parm * 30) + 50 + 25 + 20)) {
						selectedIndex2 = parm + listY;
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
				for (int parm = 0; parm < 4; parm++) {
					if ((y0 > (parm * 30) + 75 + 20)
							&& (y0 < (parm * 30) + 100 + 20)) {
						// selectedIndex2 is not set here; the toggle uses the row set by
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
				for (int parm = 0; parm < visibleRows; parm++) {
					if ((y0 > (parm * 30) + 50 + 25)
							&& (y0 < (parm * 30) + 50 + 25 + 20)) {
						selectedIndex2 = parm + listY;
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
				for (int parm = 0; parm < visibleRows; parm++) {
					if ((y0 > (parm * 30) + 50 + 25)
							&& (y0 < (parm * 30) + 50 + 25 + 20)
							&& (parm + listY) < itemIds.length) {
						selectedIndex2 = parm + listY;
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
					selectedIndex2 = 0;
					toggleSquadMember();
					break;
				}
				if ((y0 > 115) && (y0 < 145)) {
					selectedIndex2 = 1;
					toggleSquadMember();
					break;
				}
				if ((y0 > 145) && (y0 < 175)) {
					selectedIndex2 = 2;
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
					selectedIndex2 = 0;
					confirmSelection();
					break;
				}
				if ((y0 > 175) && (y0 < 205)) {
					selectedIndex2 = 1;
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
					selectedIndex2 = 0;
					confirmSelection();
					break;
				}
				if ((y0 > 175) && (y0 < 205)) {
					selectedIndex2 = 1;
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
            enemySprite.setImage(new Image2D(Image2D.RGBA, cropped));
            enemySprite.setCrop(0, 0, 87, 19);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the 3D world: a perspective camera, a bordered background image and one ambient
     * light. If the background image fails to load, the background keeps no image.
     */
    private void initScene() {

        graphics3D = Graphics3D.getInstance();
        scene = new World();

        camera = new Camera();
        scene.addChild(camera);
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float vfov = 50.0f;
        float aspect = 0.2f;
        float nearPlane = 0.1f;
        float farPlane = 50.0f;

        camera.setPerspective(vfov, aspect, nearPlane, farPlane);
        scene.setActiveCamera(camera);
        background2 = new Background();
        Image bg = null;
        try {
            bg = Image.createImage("/jiemian.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bg != null) {
            background2.setImage(new Image2D(Image2D.RGB, bg));
            background2.setImageMode(Background.BORDER, Background.BORDER);
        }
        scene.setBackground(background2);
        try {
            Appearance app = new Appearance();
            CompositingMode cm = new CompositingMode();
            cm.setBlending(CompositingMode.ALPHA);
            cm.setAlphaWriteEnable(false);
            app.setCompositingMode(cm);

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

    /**
     * Only the world, camera and background references are dropped; graphics3D and light are still
     * held.
     */
    private void releaseScene() {
        background2 = null;
        camera = null;
        scene = null;
        System.gc();
    }

    private void invertBackImage() {
        // Only the top 282 rows are processed, so bufferImage must be at least 282 px tall, or
        // getRGB throws IllegalArgumentException.
        int h = 282;
        int[] rgb = new int[bufferImage.getWidth() * h];
        bufferImage.getRGB(rgb, 0, bufferImage.getWidth(), 0, 0, bufferImage.getWidth(), h);
        for (int i = 0; i < rgb.length; i++) {
            // XOR with all ones flips every channel, alpha included, e.g. 0xFF336699 becomes
            // 0x00CC9966; drawRGB is called without alpha processing, so the pixels are drawn
            // opaque.
            rgb[i] = rgb[i] ^ 0xFFFFFFFF;
        }
        backBuffer.drawRGB(rgb, 0, bufferImage.getWidth(), 0, 0, bufferImage.getWidth(), h, false);
    }

    private void maskRedChannel() {
        int h = 282;
        int[] rgb = new int[bufferImage.getWidth() * h];
        bufferImage.getRGB(rgb, 0, bufferImage.getWidth(), 0, 0, bufferImage.getWidth(), h);
        for (int i = 0; i < rgb.length; i++) {
            // Keeps only the red byte, e.g. 0xFF336699 becomes 0x00330000; the zeroed alpha is
            // ignored because alpha processing is off.
            rgb[i] = rgb[i] & 0x00FF0000;
        }
        backBuffer.drawRGB(rgb, 0, bufferImage.getWidth(), 0, 0, bufferImage.getWidth(), h, false);
    }

	/**
	 * Writes the indices of set flags into scratch in ascending order; at stage 6, slot 6 is never
	 * written.
	 */
	private void collectSelectedIndices() {
        int i = 0;
        // The count written is not kept, and entries past it keep values from earlier calls.
        for (int j = 0; j < slotCount; j++) {
            // slotCount must not exceed selectedFlags.length, and more than 10 set flags overflow
            // scratch and throw ArrayIndexOutOfBoundsException.
            if (selectedFlags[j]) {
                if (stage == 6) {
                    if (j != 6) {
                        scratch[i++] = (byte) j;
                    }
                } else {
                    scratch[i++] = (byte) j;
                }
            }
        }
    }

}
