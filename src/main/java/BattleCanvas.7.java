import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BattleCanvas extends Canvas
{
	private static final int highlightColor = 15121021;
	private static final int COLOR_TEAL = 10910269;
	private static final int COLOR_PURPLE = 8804893;
	private static final int COLOR_WHITE = 16755455;
	/**
	 * Only indices 2 and 3 are read here, as the costs subtracted from kind in state 766.
	 */
	private final short[] barOffsets = {30, 80, 30, 70, 40, 70};
	/**
	 * Indexed by a unit's groupX, so groupX must stay within 0-15. Value 2 selects alternate
	 * sprite sets and an extra markRange pass. Value 3 selects the branches that target units with
	 * groupX below slotCount.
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
	
	public int delay = 100;
	private static final int KEY_LEFT = -7;
	public boolean debugMode;
	private final int boardLeft;
	private final int boardTop;
	private final int boardWidth;
	private final int boardHeight;
	private static final String[] menuLabels = {
			"开始战斗",
			"商店",
			"更换装备",
			"记录进度"
		};
	public int screenState;
	private int state;
	private int currentUnit;
	private int targetUnit;
	private int pendingAction;
	private int cursorX;
	private int cursorY2;
	private int anchorX;
	private int anchorY;
	private int panelX2;
	private int lineHeight;
	private int panelX;
	private int damage;
	private int scanIndex;
	private int actionTotal;
	private int menuCursor2;
	private int animStep;
	private Placement[] units;
	private Placement cursor;
	private LevelGrid board;
	private Graphics backBuffer;
	private Image cursorImage;
	private Image[] frameImages;
	private Image[] iconImages;
	private Image helpImage;
	private int offsetY;
	private int offsetX;
	private int unitCount;
	private int slotCount;

	
	/**
	 * 按状态范围分派绘制
	 */
	private void paintByState(Graphics g)
	{
		System.gc();
		// State ranges select the phase: below 300, 300-699, 700-799, 800-899, and 900 and up.
		// Each painter's default case treats the state as a frame counter offset from its own
		// base.
		if(state < 300)
		{
			paintPlayerTurn(g);
		}
		else if(state < 700)
		{
			paintEnemyTurn(g);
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
			paintItemTurn(g);
		}
	}

	private void paintPlayerTurn(Graphics g)
	{
		switch(state)
		{
		case 0:// 行动选择菜单
		{
			drawFooter(g);
			drawLogo(g);
			g.translate(offsetX, offsetY);
			drawActionMenu(g, pendingAction);
			return;
		}
		case 200:
		{
			drawFooter(g);
			drawLogo(g);
			g.translate(offsetX, offsetY);
			actionTotal = board.getValue(cursor.x, cursor.y);
			drawUnitInfo(backBuffer, actionTotal);
			drawLogo(g);
			drawHero(g);
			return;
		}
		default:
            // States 240 and up are animation frames, with frame index state - 240. Units whose
            // classTable entry is 2 use sprite set 6 instead of 0. Each repaint advances one
            // frame.
            if (classTable[units[currentUnit].groupX] == 2) {
				drawAction(g, state - 240, 6);
			} else {
				drawAction(g, state - 240, 0);
			}
			state++;
			return;
		}
	}

	private void paintEnemyTurn(Graphics g)
	{
		switch(state)
		{
		case 500: 
			drawFooter(g);
			drawLogo(g);
			g.translate(offsetX, offsetY);
			menuCursor2 = 0;
			damage = 0;
			// When drawSkills returns -1, the list is shown for states 505-507 and the trailing
			// state++ then resets 508 to 0. That is three frames with no cursor before returning
			// to the action menu.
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
			drawLogo(g);
			drawSkills(g);
			break;

		case 506:
		case 507:
			break;

		case 510:
			drawFooter(g);
			drawLogo(g);
			drawSkills(g);
			// The cursor row is 10 + lineHeight * menuCursor2 + 30. For example, lineHeight 20 and
			// entry 2 give 80.
			drawImageAt(g, panelX + 10, 10 + lineHeight * menuCursor2 + 30, cursorImage);
			return;

		case 600:
			drawFooter(g);
			drawLogo(g);
			g.translate(offsetX, offsetY);
			actionTotal = board.getValue(cursor.x, cursor.y);
			if(actionTotal != -1)
			{
				drawUnitInfo(backBuffer, actionTotal);
				drawLogo(g);
			}
			drawHero(g);
			return;

		default:
			drawFooter(g);
            // Frames start at state 610. Class 2 uses set 11, others set 3.
            if (classTable[units[currentUnit].groupX] == 2) {
				drawAction(g, state - 610, 11);
			} else {
				drawAction(g, state - 610, 3);
			}
			state++;
			return;
		}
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
			drawLogo(g);
			g.translate(offsetX, offsetY);
			actionTotal = board.getValue(cursor.x, cursor.y);
            if (actionTotal != -1) {
				drawUnitInfo(backBuffer, actionTotal);
				drawLogo(g);
			}
			drawHero(g);
			return;

		case 760:
		case 761:
		case 762:
		case 763:
		{
			drawFooter(g);
			drawLogo(g);
			g.translate(offsetX, offsetY);
			computeTileKeys(units[targetUnit].x, units[targetUnit].y, -15, -45);
			g.drawImage(frameImages[3], anchorX + 3, anchorY + 10, 0);
			break;
		}
		case 764:
		case 765:
			break;

		case 766: // 显示恢复数值
			drawFooter(g);
			drawLogo(g);
			g.translate(offsetX, offsetY);
			scanIndex = units[targetUnit].subKind;
			units[targetUnit].subKind += menuCursor2;
			if(units[targetUnit].subKind > getUnitStat(targetUnit, 0))
			{
				units[targetUnit].subKind = getUnitStat(targetUnit, 0);
			}
			scanIndex = units[targetUnit].subKind - scanIndex;
            // An amount of 40, set by state 600, costs barOffsets[2] (30) from kind. Any other
            // amount, such as the 80 set by state 700, costs barOffsets[3] (70).
            if (menuCursor2 == 40) {
				units[currentUnit].kind = units[currentUnit].kind - barOffsets[2];
			} else {
				units[currentUnit].kind = units[currentUnit].kind - barOffsets[3];
			}
			units[currentUnit].groupY += 8;
			computeTileKeys(units[targetUnit].x, units[targetUnit].y, -5, -30);
			drawOutlinedText(g, anchorX, anchorY, (new StringBuffer()).append(scanIndex).append("").toString());
			// fall through
		case 767:
		case 768:
			state++;
			return;

		case 769:
			screenState = 600;
			state = 0;
			return;

		default:
            // Frames start at state 710. Class 2 uses set 10, others set 4.
            if (classTable[units[currentUnit].groupX] == 2) {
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
			drawLogo(g);
			g.translate(offsetX, offsetY);
			actionTotal = board.getValue(cursor.x, cursor.y);
            if (actionTotal != -1) {
				drawUnitInfo(backBuffer, actionTotal);
				drawLogo(g);
			}
			drawHero(g);
			return;

		default:
			drawAction(g, state - 810, 5);
			state++;
			return;
		}
	}

	private void paintItemTurn(Graphics g)
	{
        switch(state)
		{
		case 900:
			drawFooter(g);
			drawLogo(g);
			g.translate(offsetX, offsetY);
			actionTotal = board.getValue(cursor.x, cursor.y);
            if (actionTotal != -1) {
				drawUnitInfo(backBuffer, actionTotal);
				drawLogo(g);
			}
			drawHero(g);
			return;

		default:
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
		switch(state)
		{
		case 0:
			switch(keyCode)
			{
			case -5:
			case 5:
				switch(pendingAction)
				{
				case 0:
					resetSelection();
					break;

				case 1:
					screenState = 600;
					state = 200;
					debugMode = false;
					break;

				case 2:
					state = 200;
					markRange(1);
                    if (classTable[units[currentUnit].groupX] == 2) {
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

			case 35: // '#'
				restoreMove(g, 300);
				break;

			default:
				break;
			}

			// Canvas game actions: UP (1) selects action 1, DOWN (6) selects 0, RIGHT (5) selects
			// 3, and LEFT (2) selects 2.
			switch(getGameAction(keyCode))
			{
			case 1:
				pendingAction = 1;
				break;

			case 6:
				pendingAction = 0;
				break;

			case 5:
				pendingAction = 3;
				break;

			case 2:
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
			case -7:
			case 7:
				state = 0;
				board.clearFlags();
				cursorX = units[currentUnit].x;
				cursorY2 = units[currentUnit].y;
				drawBoard(backBuffer);
				drawUnitInfo(backBuffer, currentUnit);
				repaint();
				return;

			case -5:
			case 5:
                // findTarget's result is narrowed to a byte, and -1 means no target. Only units
                // with groupX at or above slotCount are accepted.
                if ((targetUnit = (byte) findTarget(cursor.x, cursor.y, classTable[units[currentUnit].groupX] == 2 ? 2 : 1)) != -1 && targetUnit != -1 && 
                    units[targetUnit].groupX >= slotCount) {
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
			// menuCursor2 wraps between 0 and damage - 1 in both directions.
			case 1:
				menuCursor2--;
                if (menuCursor2 < 0) {
					menuCursor2 = damage - 1;
				}
				return;

            case 6:
				menuCursor2++;
                if (menuCursor2 == damage) {
					menuCursor2 = 0;
				}
				return;

			default:
                // This accepts both -5 and 5 as confirm.
                if (Math.abs(keyCode) == Math.abs(-5))
				{
                    switch (menuCursor2) {
                        case 0:
						{
							// groupX 6 is checked before the class rule, so it never takes the
							// class-3 branch even if its table entry is 3.
							if (classTable[units[currentUnit].groupX] == 3 && units[currentUnit].groupX != 6) {
								state = 600;
								markRange(0);
								markRange(1);
								markRange(2);
							} else if(units[currentUnit].groupX == 6){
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
							if (classTable[units[currentUnit].groupX] == 3 && units[currentUnit].groupX != 6) {
								state = 700;
								markRange(0);
                                markRange(1);
                                markRange(2);
                            } else if (units[currentUnit].groupX == 6) {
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
                if (keyCode == 35) {
					state = 0;
					repaint();
					return;
				}
				return;
			}

		case 600:
			switch(keyCode)
			{
			case -7:
			case 7:
				state = 0;
				board.clearFlags();
				cursorX = units[currentUnit].x;
				cursorY2 = units[currentUnit].y;
				drawBoard(backBuffer);
				drawUnitInfo(backBuffer, currentUnit);
				repaint();
				return;

			case -5:
			case 5:
                if (classTable[units[currentUnit].groupX] == 3 && units[currentUnit].groupX != 6) {
					targetUnit = (byte) board.getValue(cursor.x, cursor.y);
					// The target must have groupX below slotCount and be within Manhattan distance
					// 2 of the current unit. menuCursor2 carries the amount applied in state 766.
					if(targetUnit > -1 && units[targetUnit].groupX < slotCount && 
							(absoluteValue(cursor.x - units[currentUnit].x) + absoluteValue(cursor.y - units[currentUnit].y)) < 3)
					{
						state = 760;
						board.clearFlags();
						menuCursor2 = 40;
						debugMode = false;
					}
				} else if ((targetUnit = (byte) pickTarget(cursor.x, cursor.y, 1)) != -1 && targetUnit != -1 && units[targetUnit].groupX >= slotCount) {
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
			case -7:
			case 7:
				state = 0;
				board.clearFlags();
				cursorX = units[currentUnit].x;
				cursorY2 = units[currentUnit].y;
				drawBoard(backBuffer);
				drawUnitInfo(backBuffer, currentUnit);
				repaint();
				return;

			case -5:
			case 5:
                if (classTable[units[currentUnit].groupX] == 3 && units[currentUnit].groupX != 6) {
					targetUnit = (byte) board.getValue(cursor.x, cursor.y);
                    if (targetUnit == -1) {
						return;
					}
                    if (targetUnit != -1 && units[targetUnit].groupX < slotCount &&
                            (absoluteValue(cursor.x - units[currentUnit].x) + absoluteValue(cursor.y - units[currentUnit].y)) < 3) {
						debugMode = false;
						state = 760;
						board.clearFlags();
						menuCursor2 = 80;
						return;
					}
					return;
				}
				targetUnit = (byte) findTarget(cursor.x, cursor.y, 2);
                if (targetUnit != -1 && units[targetUnit].groupX >= slotCount) {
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
			case -7:
			case 7:
				state = 0;
				board.clearFlags();
				cursorX = units[currentUnit].x;
				cursorY2 = units[currentUnit].y;
				drawBoard(backBuffer);
				drawUnitInfo(backBuffer, currentUnit);
				repaint();
				return;

			case -5:
			case 5:
				targetUnit = (byte) findTarget(cursor.x, cursor.y, 3);
                if (targetUnit != -1 && units[targetUnit].groupX >= slotCount) {
					state = 810;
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

		case 900:
			switch(keyCode)
			{
			case -7:
			case 7:
				state = 0;
				board.clearFlags();
				cursorX = units[currentUnit].x;
				cursorY2 = units[currentUnit].y;
				drawBoard(backBuffer);
				drawUnitInfo(backBuffer, currentUnit);
				repaint();
				return;

			case -5:
			case 5:
				targetUnit = (byte) pickTarget(cursor.x, cursor.y, 2);
                if (targetUnit != -1 && units[targetUnit].groupX >= slotCount) {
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

	private int findReadyUnit()
	{
		for (int i = 0; i < unitCount; i++) {
			if (units[i].active && units[i].subKind <= 0) {
				return i;
			}
		}
		return -1;
	}

	private int findEnemyUnit(int s)
	{
		for (int z = 0; z < unitCount; z++) {
			// Bits 2-3 of value hold a side field and bits 0-1 an acted flag. A unit matches only
			// if it is active, its side differs from s, and its flags are still 0.
			if (units[z].active && ((((units[z].value & 0xc) >> 2) != s) && ((units[z].value & 3) == 0))) {
				return z;
			}
		}

		return -1;
	}

	private void updateUnitAction(Graphics g)
	{
		switch(state)
		{
		case 0:
			damage = findReadyUnit();
            if (damage == -1) {
				state = 200;
			} else {
				state = 150;
			}
			drawBoard(backBuffer);
			drawUnitInfo(backBuffer, -1);
			drawFooter(g);
			drawLogo(g);
			return;

		case 150: 
		case 151:
		case 152:
		case 153:
			g.translate(offsetX, offsetY);
			// Blinks the defeated unit. Even states show it and odd states hide it, and state 154
			// leaves it hidden.
			units[damage].active = state % 2 == 0;  // blink
			state++;
			drawBoard(backBuffer);
			drawUnitInfo(backBuffer, -1);
			drawFooter(g);
			drawLogo(g);
			return;

		case 154:
			g.translate(offsetX, offsetY);
			units[damage].active = state % 2 == 0;
			units[damage].active = false;
			// This must run while damage still holds the defeated unit's index, because the next
			// line reuses damage for the amount gained.
			board.clearValue(units[damage].x, units[damage].y);
			// The right-hand side still reads units[damage] as the defeated unit before damage is
			// overwritten with the gain. For example, high bytes 3 and 1 give (3 - 1) * 5 + 12 =
			// 22. The result is capped at 50, and any negative result becomes 1, not 0.
			damage = ((units[damage].groupY >> 8) - (units[currentUnit].groupY >> 8)) * 5 + 12;
			if(damage > 50)
			{
				damage = 50;
			}
			if(damage < 0)
			{
				damage = 1;
			}
			units[currentUnit].groupY += damage;
			state++;
			drawBoard(backBuffer);
			drawUnitInfo(backBuffer, -1);
			drawFooter(g);
			drawLogo(g);
			return;

		case 155:
			state = 0;
			drawBoard(backBuffer);
			drawUnitInfo(backBuffer, -1);
			// scanIndex first saves the old subKind, then holds the amount actually restored after
			// the cap from getUnitStat(targetUnit, 0). For example, 90 + 40 capped at 100 shows
			// 10.
			drawFooter(g);
			drawLogo(g);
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
            // When the low byte of groupY reaches 100, one is carried into the high byte and the
            // low byte is cleared. For example, 0x0369 becomes 0x0469 and then 0x0400.
            if ((units[currentUnit].groupY & 0xff) >= 100) {
				state = 160;
				units[currentUnit].groupY += 256;
				units[currentUnit].groupY &= 0xff00;
				units[currentUnit].subKind = getUnitStat(currentUnit, 0);
				units[currentUnit].kind = getUnitStat(currentUnit, 1);
			} else {
				damage = 0;
                // Skips inactive units and units whose side field is nonzero. If none remain, the
                // victory screen is shown.
                while (damage < unitCount && ((!units[damage].active || (units[damage].value & 0xc) != 0))) {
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
					// The & binds before the |, so this clears bits 0-1 and sets them to 1. That
					// marks the current unit as having acted, so findEnemyUnit skips it.
					units[currentUnit].value = units[currentUnit].value & 0xfffc | 1;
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
			drawLogo(g);
			return;

		case 300: 
			drawFooter(g);
			drawLogo(g);
			screenState = 1000;
			state = 0;
			return;

		default:
			return;
		}
		drawFooter(g);
		drawLogo(g);
		g.translate(offsetX, offsetY);
		computeTileKeys(units[currentUnit].x, units[currentUnit].y, -10, -30);
		// helpImage rises one pixel per state from 160 to 164. The delay then returns to 300 for
		// state 200.
		g.drawImage(helpImage, anchorX, anchorY - (state - 160), 0);
        if (state == 164) {
			state = 200;
			delay = 300;
		} else {
			state++;
		}
	}

	private void selectTarget(Graphics g)
	{
		switch(state)
		{
		case 0:
			cursor.active = false;
			// This falls through into case 3 so the first unit is picked on the same call.
			state = 3;
			//fall through to case 3

		case 3:
            // When no unit matches, currentUnit is reset to 0 before leaving, so it never stays at
            // -1.
            if ((currentUnit = (byte) findEnemyUnit(1)) == -1) {
				state = 300;
				screenState = 1300;
				currentUnit = 0;
				return;
			}
			cursor.x = units[currentUnit].x;
			cursor.y = units[currentUnit].y;
			cursorX = cursor.x;
			cursorY2 = cursor.y;
			pendingAction = 2;
			drawBoard(backBuffer);
			drawUnitInfo(backBuffer, currentUnit);
			drawFooter(g);
			drawLogo(g);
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
		animStep = 1000;
		scanIndex = 0;
		// Only the first slotCount units are scanned. animStep starts at 1000 so any real distance
		// replaces it. The strict > keeps the lower index on ties.
		while(scanIndex < slotCount) 
		{
			if (units[scanIndex].active && scanIndex != currentUnit && (units[scanIndex].value & 0xc) != 0) {
				menuCursor2 = absoluteValue(units[scanIndex].x - units[currentUnit].x) + absoluteValue(units[scanIndex].y - units[currentUnit].y);
				if (animStep > menuCursor2) {
					animStep = menuCursor2;
					targetUnit = (byte) scanIndex;
				}
			}
			scanIndex++;
		}

		// No active unit with a nonzero side field was found, so this ends in the losing screen.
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
		drawLogo(g);
	}

	/**
	 * Returns 3 when the target is out of reach and a cell near the midpoint is chosen. Returns 2
	 * for a cell adjacent to the target when range is 1. Returns 1 for a cell num tiles away along
	 * an axis. Returns -1 when no evaluated cell is accepted. cursor holds the chosen cell.
	 */
	private int chooseMoveTarget(int range)
	{
		int deltaX = units[targetUnit].x - units[currentUnit].x;
		int deltaY = units[targetUnit].y - units[currentUnit].y;
		damage = getMoveRange(currentUnit);
		// The target counts as out of reach when its Manhattan distance exceeds the move range
		// plus 2.
		if(absoluteValue(deltaX) + absoluteValue(deltaY) > damage + 1 + 1)
		{
			pendingAction = 1;
			
			// Integer division rounds down. For example, units at (2,3) and (9,8) give the
			// midpoint (5,5). Seven cells around it are tried in a fixed order.
			int midX = (units[targetUnit].x + units[currentUnit].x) / 2;
			int midY = (units[targetUnit].y + units[currentUnit].y) / 2;
			
			if(evaluateMove(midX, midY) != -1)
			{
				cursor.x = (byte) midX;
				cursor.y = (byte) midY;
				return 3;
			}
			else if(evaluateMove(midX, midY+1) != -1)
			{
				cursor.x = (byte) midX;
				cursor.y = (byte) (midY + 1);
				return 3;
			}
			else if(evaluateMove(midX+1, midY) != -1)
			{
				cursor.x = (byte) (midX + 1);
				cursor.y = (byte) midY;
				return 3;
			}
			else if(evaluateMove(midX-1, midY) != -1)
			{
				cursor.x = (byte) (midX - 1);
				cursor.y = (byte) midY;
				return 3;
			}
			else if(evaluateMove(midX, midY-1) != -1)
			{
				cursor.x = (byte) midX;
				cursor.y = (byte) (midY - 1);
				return 3;
			}
            else if(evaluateMove(midX+1, midY+1) != -1)
		        {
			        cursor.x = (byte) (midX + 1);
			        cursor.y = (byte) (midY + 1);
			        return 3;
		        }
		        else if(evaluateMove(midX-1, midY-1) != -1)
		        {
			        cursor.x = (byte) (midX - 1);
			        cursor.y = (byte) (midY - 1);
			        return 3;
		        }
		}
		
		if(range == 1)
		{//东
			int searchX = units[targetUnit].x + 1;
			int searchY = units[targetUnit].y;
			if(evaluateMove(searchX, searchY) != -1)
			{
				cursor.x = (byte) searchX;
				cursor.y = (byte) searchY;
				return 2;
			}//西
			searchX = units[targetUnit].x - 1;
			searchY = units[targetUnit].y;
			if(evaluateMove(searchX, searchY) != -1)
			{
				cursor.x = (byte) searchX;
				cursor.y = (byte) searchY;
				return 2;
			}//南
			searchX = units[targetUnit].x;
			searchY = units[targetUnit].y + 1;
			if(evaluateMove(searchX, searchY) != -1)
			{
				cursor.x = (byte) searchX;
				cursor.y = (byte) searchY;
				return 2;
			}//北
			searchX = units[targetUnit].x;
			searchY = units[targetUnit].y - 1;
			if(evaluateMove(searchX, searchY) != -1)
			{
				cursor.x = (byte) searchX;
				cursor.y = (byte) searchY;
				return 2;
			}
		}
		
		int num = getClassFactor(currentUnit);
		int moveX = units[targetUnit].x + num;
		int moveY = units[targetUnit].y;
		if(evaluateMove(moveX, moveY) != -1)
		{
			cursor.x = (byte) moveX;
			cursor.y = (byte) moveY;
			return 1;
		}
		moveX = units[targetUnit].x - num;
		moveY = units[targetUnit].y;
		if(evaluateMove(moveX, moveY) != -1)
		{
			cursor.x = (byte) moveX;
			cursor.y = (byte) moveY;
			return 1;
		}
		moveX = units[targetUnit].x;
		moveY = units[targetUnit].y + num;
		if(evaluateMove(moveX, moveY) != -1)
		{
			cursor.x = (byte) moveX;
			cursor.y = (byte) moveY;
			return 1;
		}
		moveX = units[targetUnit].x;
		moveY = units[targetUnit].y - num;
		if(evaluateMove(moveX, moveY) != -1)
		{
			cursor.x = (byte) moveX;
			cursor.y = (byte) moveY;
			return 1;
		}
		return -1;
	}


}
