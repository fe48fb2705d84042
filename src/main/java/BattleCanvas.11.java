import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Light;

/**
 * BattleCanvas - canvas of a turn-based tactics game: item list, equipment,
 * unit selection on the isometric board and combat actions.
 */
class BattleCanvas extends Canvas 
{
    private static final int highlightColor = 0xE6BA7D;

    private static final int COLOR_BROWN = 0x865A1D;

    private static final int[] levelThresholds = {1000, 1800, 3000, 4000, 5500, 6600};
    private static final int MAX_LEVEL = 6;

    /**
     * Indexed by groupX in handlePointer and by unit number in getLevelTier, so both must stay
     * below 16.
     */
    private static final short[] unitClass = {0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0};

    private int[] itemCounts = new int[59];
    private int[] itemIds;

    private int bgColor = 0x999999;
    private boolean pulseUp = true;

    private static final int KEY_SOFT_RIGHT = -7;

    String message = null;

    public int delay = 100;

    public boolean debug = false;

    private final int layoutLeft;
    private final int layoutTop;
    private final int layoutRight;
    private final int layoutBottom;

    private int visibleRows;

    private int scrollOffset;

    private int selectedIndex2;

    private int cursorY;

    private int cooldown;

    private int frameCounter;

    private boolean[] selectedFlags;

    public int screenState;
    private int state;
    private int currentUnit;
    private int targetUnit;
    private int stage;

    private int cursorX;
    private int cursorY2;
    private int lastCursor;

    private int anchorX;
    private int anchorY;
    private Placement cursor;
    private Light light;

    private int lineHeight;
    private int boxX;

    private int panelX;

    private int damage;
    private int scanIndex;

    private int actionTotal;

    private int menuCursor2;

    private int animStep;
    private Placement[] units;

    private LevelGrid board;

    private Graphics backBuffer;
    private Image cursorImage;
    private Image[] screenImages;
    private Image[] spriteImages;
    private int boardWidth;
    private int boardHeight;
    private int slotCount;

    private void equipPrimary()
    {
        // A stack already at 9 does not grow, so the item being replaced is lost rather than
        // pushed past 9.
        if(itemCounts[units[cursorY].ticks] < 9)
            itemCounts[units[cursorY].ticks]++;
        itemCounts[itemIds[selectedIndex2]]--;
        units[cursorY].ticks = (short)itemIds[selectedIndex2];
        rebuildVisibleItems();
        // rebuildVisibleItems may shorten itemIds, so the selection is pulled back to the last row
        // to keep itemIds[selectedIndex2] in range for paintList.
        if(selectedIndex2 >= itemIds.length)
            selectedIndex2 = itemIds.length - 1;
        showMessage((new StringBuffer()).append("装备 ").append(itemNames[units[cursorY].ticks]).toString());
    }

    private void equipSecondary()
    {
        if(itemCounts[units[cursorY].frames] < 9)
            itemCounts[units[cursorY].frames]++;
        itemCounts[itemIds[selectedIndex2]]--;
        units[cursorY].frames = (short)itemIds[selectedIndex2];
        rebuildVisibleItems();
        if(selectedIndex2 >= itemIds.length)
            selectedIndex2 = itemIds.length - 1;
        showMessage((new StringBuffer()).append("装备 ").append(itemNames[units[cursorY].frames]).toString());
    }

    private void unequipAll()
    {
        if(itemCounts[units[cursorY].ticks] < 9)
            itemCounts[units[cursorY].ticks]++;
        units[cursorY].ticks = 0;
        if(itemCounts[units[cursorY].frames] < 9)
            itemCounts[units[cursorY].frames]++;
        units[cursorY].frames = 0;
        showMessage("装备解除");
    }

    // Pulses the grey level up and down between 0xAAAAAA and 0xEEEEEE.
    private int getHighlightColor()
    {
        // Every step adds or subtracts 0x111111, so all three bytes stay equal and never carry.
        // Counting from 0x999999, the value rises to 0xFFFFFF and falls back to 0x999999. The call
        // that reverses direction returns the value unchanged.
        if(pulseUp)
            if(bgColor > 0xEEEEEE)
                pulseUp = false;
            else
                bgColor += 0x111111;
        else
        if(bgColor < 0xAAAAAA)
            pulseUp = true;
        else
            bgColor -= 0x111111;
        return bgColor;
    }

    private void paintAnimation(Graphics graphics)
    {
        if(animStep == 0)
        {
            drawFrame(graphics);
            drawOutlinedText(graphics, 3, 11, battleMenuItems[10]);
            graphics.setColor(0xFFFF11);
            graphics.drawString(battleMenuItems[10], 3, 23, 0);
            graphics.setColor(0);
            graphics.drawString((new StringBuffer()).append("钱:").append(cooldown).toString(), getWidth()-5, 20, 24);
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
            drawLogo(graphics);
            graphics.translate(boardWidth, boardHeight);
            computeTileKeys(units[currentUnit].x, units[currentUnit].y, -15, -45);
            graphics.drawImage(screenImages[3], anchorX + 3, anchorY + 10, 0);
        } else
        {
            drawFooter(graphics);
            drawLogo(graphics);
            graphics.translate(boardWidth, boardHeight);
            if(animStep < 6)
            {
                computeTileKeys(units[currentUnit].x, units[currentUnit].y, -15, -45);
                graphics.drawImage(screenImages[3], anchorX + 3, anchorY + 10, 0);
            }
            computeTileKeys(units[currentUnit].x, units[currentUnit].y, -5, -30);
            drawOutlinedText(graphics, anchorX, anchorY, (new StringBuffer()).append(scanIndex % 10000).append("").toString());
            // values offset by 10000 come from the second stat
            if(scanIndex >= 10000)
            {
                graphics.setColor(0xAAAAFF);
                graphics.drawString((new StringBuffer()).append(scanIndex % 10000).append("").toString(), anchorX, anchorY + 12, 0);
            }
        }
        // Every paint advances animStep, including the list view at step 0. Steps 1 to 5 draw the
        // image, steps 2 to 7 draw the number, and after step 7 the screen moves to 600.
        animStep++;
        if(animStep > 7)
            screenState = 600;
    }

    private void resetSelection()
    {
        screenState = 700;
        selectedIndex2 = 0;
        rebuildVisibleItems();
        scrollOffset = 0;
        frameCounter = 0;
        animStep = 0;
    }

    private void paintList(Graphics graphics)
    {
        int rowHeight = 30;
        for(int row = scrollOffset; row < scrollOffset + visibleRows && row < itemIds.length; row++)
        {
            // Rows are 30 pixels apart from y 63: the third visible row sits at 123, and its
            // cursor image 20 pixels lower.
            drawOutlinedText(graphics, 47, (row - scrollOffset) * rowHeight + 50 - 12 + 25, itemNames[itemIds[row]]);
            drawOutlinedText(graphics, getWidth() - 50, (row - scrollOffset) * rowHeight + 50 - 12 + 25, (new StringBuffer()).append(itemCounts[itemIds[row]]).append("").toString());
            if(selectedIndex2 == row && cursorImage != null)
                graphics.drawImage(cursorImage, 28, (row - scrollOffset) * rowHeight + 58 + 25, 6);
        }

        graphics.setColor(0xFFFF00);
        // The arrows show only when rows are hidden above or below the visible window.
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
            switch(getItemTier(itemIds[selectedIndex2]))
            {
            case 0: 
                // In tier 0, item ids below 5 use label 7 and the rest label 8, matching the two
                // stats applyItem restores.
                if(itemIds[selectedIndex2] < 5)
                    drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[7]).append(itemStats[itemIds[selectedIndex2]]).toString());
                else
                    drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[8]).append(itemStats[itemIds[selectedIndex2]]).toString());
                break;

            case 1: 
                drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[9]).append(itemStats[itemIds[selectedIndex2]]).toString());
                break;

            case 2: 
                drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[9]).append(itemStats[itemIds[selectedIndex2]]).toString());
                break;

            case 3: 
                drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[9]).append(itemStats[itemIds[selectedIndex2]]).toString());
                break;

            case 4: 
                drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[10]).append(itemStats[itemIds[selectedIndex2]]).toString());
                break;

            case 5: 
                drawOutlinedText(graphics, 50, getHeight() - 35, (new StringBuffer()).append(uiLabels[10]).append(itemStats[itemIds[selectedIndex2]]).toString());
                break;
            }
        }
    }

    private void applyItem(int itemIndex)
    {
        animStep = 1;
        if(itemIndex < 5)
        {
            scanIndex = units[currentUnit].subKind;
            units[currentUnit].subKind += itemStats[itemIndex];
            if(units[currentUnit].subKind > getUnitStat(currentUnit, 0))
                units[currentUnit].subKind = getUnitStat(currentUnit, 0);
            scanIndex = units[currentUnit].subKind - scanIndex;
            itemCounts[itemIndex]--;
        } else
        if(itemIndex < 10)
        {
            scanIndex = units[currentUnit].kind;
            units[currentUnit].kind += itemStats[itemIndex];
            if(units[currentUnit].kind > getUnitStat(currentUnit, 1))
                units[currentUnit].kind = getUnitStat(currentUnit, 1);
            // scanIndex holds the gain actually applied after the cap, not the item's stat.
            // Example: kind 70, stat 50, cap 100 gives 30, stored as 10030 so paintAnimation can
            // tell a second-stat gain from a first-stat one.
            scanIndex = units[currentUnit].kind - scanIndex + 10000;
            itemCounts[itemIndex]--;
        }
    }

    private void refresh()
    {
        delay = 50;
        resetCounts();
    }

    private int calcDamage(int attacker, int target, int tier)
    {
        damage = (getUnitStat(attacker, 2) - getUnitStat(target, 3)) * 8/10;
        if(damage <= 0)
            damage = randomInRange(1, 5);
        else
        if(damage < 5)
            damage = randomInRange(6, 10);
        // Integer math multiplies before dividing, so (50 - 30) * 8/10 gives 16; tier 3 scales
        // that to 24 and doubling yields 48. A base of 0 or below becomes a random 1 to 5, and a
        // base of 1 to 4 becomes a random 6 to 10. The target's subKind is lowered with no floor,
        // and the attacker's kind pays baseCost for the same tier.
        damage = scaleByTier(damage, tier) * 2;
        units[target].subKind -= damage;
        units[attacker].kind -= baseCost(tier);
        return damage;
    }

    /**
     * Only tiers 3, 4, 5 and 19 change the value; every other tier passes it through.
     */
    private int scaleByTier(int value, int i)
    {
        switch(i)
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
     * Same tiers as scaleByTier; every other tier costs nothing.
     */
    private int baseCost(int i)
    {
        switch(i)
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
        // stage must be 1 to 6 to index levelThresholds; stage 1 adds 1000.
        cooldown += levelThresholds[stage - 1];
    }

    /**
     * Returns 2, 1 or 0 from kind thresholds: 80 and 30 for class 0; 70 and 30 for class 3, or 100
     * and 40 when groupX is 6. Every other class always gets 0.
     */
    private int getLevelTier(int unit)
    {
        switch(unitClass[unit])
        {
        default:
            break;

        case 0:
            if(units[unit].kind >= 80)
                return 2;
            if(units[unit].kind >= 30)
                return 1;
            break;

        case 3:
            if(units[unit].groupX == 6)
            {
                if(units[unit].kind >= 100)
                    return 2;
                if(units[unit].kind >= 40)
                    return 1;
                break;
            }
            if(units[unit].kind >= 70)
                return 2;
            if(units[unit].kind >= 30)
                return 1;
            break;
        }
        return 0;
    }

    private void selectOption(int x, int y)
    {
        switch(state)
        {
        case 105: 
            // Rows are lineHeight tall starting at y 62. Bounds are inclusive, so a point on a
            // shared edge picks the upper row. A miss leaves the old value.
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
    private boolean findHoveredUnit(int x, int y)
    {
        boolean found = false;
        for(int i = 0; i < 16 && !found; i++)
        {
            // Column 0 is never tested, so it can never become the cursor.
            for(int j = 1; j < 16; j++)
            {
                computeTileKeys(j, i, 0, 0);
                // Pulls the hit centre 3 pixels up from the tile key position.
                anchorY -= 3;
                if(x > anchorX - 19 && x < anchorX + 19 && y > anchorY - 10 && y < anchorY + 10)
                {
                    int dy = (anchorX - x);
                    if(dy < 0)
                        dy = -dy;
                    // Diamond test: the allowed half-height shrinks linearly with horizontal
                    // distance from the tile centre. At |dx| 19 it is 20 * 19 / 38 = 10. The
                    // 20-pixel box above already cuts the height to 10, so only the outer columns
                    // are trimmed. The first tile that matches wins, and cursor is written only on
                    // a hit.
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
        if(!findHoveredUnit(x, y))
            return;
        // The cast to byte keeps -1 as the empty-tile marker.
        currentUnit = (byte)board.getValue(cursor.x, cursor.y);
        if(currentUnit != -1)
        {
            state = 100;
            // Packs the tile as y in the high byte and x in the low byte: tile (3, 5) gives
            // 0x0503.
            lastCursor = cursor.y << 8 | cursor.x;
            drawUnitInfo(backBuffer, currentUnit);
            drawLogo(graphics);
            // A unit whose two low value bits are clear but whose next two are set ends selection
            // at once and switches to screenState 400.
            if((units[currentUnit].value & 3) == 0 && (units[currentUnit].value & 0xc) != 0)
            {
                screenState = 400;
                state = 0;
                debug = false;
            }
        } else
        if(state != 50)
            state = 50;
    }

    private void handlePointer(Graphics graphics, int x, int y)
    {
    	switch (this.state) {
			case 200:
				if (!this.findHoveredUnit(x, y)) {
	    			return;
				}
				// Class 2 units search two tiles out, all others one. A target is accepted only
				// when its groupX is at or above slotCount.
				this.targetUnit = (byte)this.findTarget(this.cursor.x, this.cursor.y, this.unitClass[this.units[this.currentUnit].groupX] == 2 ? 2 : 1);
				if (this.targetUnit != -1 && this.targetUnit != -1 && this.units[this.targetUnit].groupX >= this.slotCount) {
					this.state = 240;
					this.board.reset();
					this.drawBoard(this.backBuffer);
					this.drawUnitInfo(this.backBuffer, this.currentUnit);
					this.debug = false;
				}
				return;
			case 510:
				this.repaint();
		       	if (x >= this.panelX + 30 && x <= this.panelX + 65 + 30 && y >= 40 && y <= 40 + this.lineHeight) {
	        		if (this.unitClass[this.units[this.currentUnit].groupX] == 3 && this.units[this.currentUnit].groupX != 6) {
	        			this.state = 600;
	        			this.markRange(0);
	        			this.markRange(1);
	        			this.markRange(2);
	        		}
	        		else if (this.units[this.currentUnit].groupX == 6) {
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
	        		if (this.unitClass[this.units[this.currentUnit].groupX] == 3 && this.units[this.currentUnit].groupX != 6) {
	        			this.state = 700;
	        			this.markRange(0);
	        			this.markRange(1);
	        			this.markRange(2);
	        		}
	        		else if (this.units[this.currentUnit].groupX == 6) {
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
			// Four 20-pixel buttons sit around the anchor. The first one leaves through break
			// without repainting. The checks after it are not exclusive, so a point on a shared
			// edge can fire more than one.
			if (x >= this.anchorX - 20 && x <= this.anchorX && y >= this.anchorY && y <= this.anchorY + 20) {
	        	this.state = 200;
	        	this.markRange(1);
	        	if (this.unitClass[this.units[this.currentUnit].groupX] == 2) {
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
	        	this.debug = false;
	       	}
	       	if (x >= this.anchorX && x <= this.anchorX + 20 && y >= this.anchorY && y <= this.anchorY + 40) {
	       		this.resetSelection();
	        }
	       	this.repaint();
		break;
		case 600:
			if (!this.findHoveredUnit(x, y)) {
				return;
			}
    		if (this.unitClass[this.units[this.currentUnit].groupX] == 3 && this.units[this.currentUnit].groupX != 6) {
				this.targetUnit = (byte)this.board.getValue(this.cursor.x, this.cursor.y);
				// Class 3 units other than groupX 6 act on units below slotCount within a
				// Manhattan distance under 3; actionTotal is 40 here and 80 from state 700.
				if (this.targetUnit > -1 && this.units[this.targetUnit].groupX < this.slotCount && this.absoluteValue(this.cursor.x - this.units[this.currentUnit].x) + this.absoluteValue(this.cursor.y - this.units[this.currentUnit].y) < 3) {
					this.state = 760;
					this.board.reset();
					this.actionTotal = 40;
					this.debug = false;
				}
			}
    		else {
    			this.targetUnit = (byte)this.findBlocker(this.cursor.x, this.cursor.y, 1);
				if (this.targetUnit != -1 && this.targetUnit != -1 && this.units[this.targetUnit].groupX >= this.slotCount) {
					this.state = 610;
					this.board.reset();
					this.debug = false;
				}
			}
		return;
		case 700:
			if (!this.findHoveredUnit(x, y)) {
				return;
			}
	        if (this.unitClass[this.units[this.currentUnit].groupX] == 3 && this.units[this.currentUnit].groupX != 6) {
	        	this.targetUnit = (byte)this.board.getValue(this.cursor.x, this.cursor.y);
	        	if (this.targetUnit == -1) {
	        		return;
	        	}
	        	if (this.targetUnit != -1 && this.units[this.targetUnit].groupX < this.slotCount && this.absoluteValue(this.cursor.x - this.units[this.currentUnit].x) + this.absoluteValue(this.cursor.y - this.units[this.currentUnit].y) < 3) {
	        		this.debug = false;
	        		this.state = 760;
	        		this.board.reset();
	        		this.actionTotal = 80;
	        	}
	        }
	       	else {
	       		this.targetUnit = (byte)this.findTarget(this.cursor.x, this.cursor.y, 2);
				if (this.targetUnit != -1 && this.units[this.targetUnit].groupX >= this.slotCount) {
					this.debug = false;
					this.state = 710;
					this.board.reset();
				}
			}
		return;
		case 900:
			if (!this.findHoveredUnit(x, y)) {
				return;
			}
	       	this.targetUnit = (byte)this.findBlocker(this.cursor.x, this.cursor.y, 2);
			if (this.targetUnit != -1 && this.targetUnit != -1 && this.units[this.targetUnit].groupX >= this.slotCount) {
				this.state = 910;
				this.board.reset();
				this.debug = false;
				// States 900 and 800 start the attack as soon as a target is chosen; 600 and 700
				// only change state.
				this.startAttack();
			}
		return;
		case 800:
    		if (!this.findHoveredUnit(x, y)) {
    			return;
			}
	        this.targetUnit = (byte)this.findTarget(this.cursor.x, this.cursor.y, 3);
			if (this.targetUnit != -1 && this.targetUnit != -1 && this.units[this.targetUnit].groupX >= this.slotCount) {
				this.state = 810;
				this.board.reset();
				this.debug = false;
				this.startAttack();
			}
		return;
			
		default:
			return;
		}
        
    }

    private void paintTransition(Graphics graphics)
    {
        switch(screenState)
        {
        case 300: 
            return;

        case 400: 
            restoreMove(graphics, 300);
            board.reset();
            repaint();
            return;

        // The first paint in 500 recentres the cursor on the current unit and sets state to 0.
        // Later paints in 500 then only restore the move view.
        case 500: 
            if(state == 0)
            {
                restoreMove(graphics, 300);
                return;
            }
            state = 0;
            board.reset();
            cursorX = units[currentUnit].x;
            cursorY2 = units[currentUnit].y;
            drawBoard(backBuffer);
            drawUnitInfo(backBuffer, currentUnit);
            repaint();
            return;
        }
    }
}
