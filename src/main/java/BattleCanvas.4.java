import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen: a 16x16 board of units and a cursor. screenState selects the phase and state the
 * step within it.
 */
class BattleCanvas extends Canvas
{
    private static final int highlightColor = 15121021;

    private static final int COLOR_MID_BROWN = 10910269;
    private static final int COLOR_DARK_BROWN = 8804893;

    /**
     * Maps groupX to a row of classOrder, so groupX must be 0..15. Every entry must stay below
     * classOrder's length of 4.
     */
    private static final short[] classIndex = {0,3,1,1,0,2,3,2,3,0,1,2,0,0,0,0};
    /**
     * Move ranges in cells, compared against Manhattan distance by markReachable and handleSelect.
     */
    private static final short[] classOrder = {3,2,5,4};

    private static final byte[] animFrames = {1,5,5,5,6,6,6};

    private static final int KEY_LEFT = -7;

    public boolean debugMode = false;

    private final int boardTop;
    private final int boardWidth;

    private boolean[]selectedFlags;

    private int frameTick;
    private int savedState;
    private boolean dirty;

    public int screenState;
    private int state;
    private int currentUnit;

    private int stage;
    private int pendingAction;
    private int cursorX;
    private int cursorY2;
    private int lastCursor;
    private int hudX;
    private int hudY;
    private int anchorX;
    private int anchorY;
    private byte initialized;
    private int canvasHeight;
    private int panelX2;
    private int boxX;
    private int damage;
    private int scanIndex;
    private int actionTotal;
    private int animStep;

    private Placement[] units;
    private Placement cursor;
    private LevelGrid board;

    private Graphics backBuffer;
    private Image cursorImage;

    private Image[] iconImages;

    private int offsetY;
    private int offsetX;
    private int unitCount;
    private int slotCount;
    private int menuCursor;

    /**
     * Places the selected player slots and the stage's enemy units, then loads the stats of every
     * active unit. Stages other than 1..6 place nothing.
     */
    void setupLevel(Graphics graphics)
    {
        // Font.getFont(32, 0, 8) is FACE_MONOSPACE, STYLE_PLAIN, SIZE_SMALL.
        graphics.setFont(Font.getFont(32, 0, 8));

        // Clearing active first leaves every unit this stage does not place inactive, so the stat
        // loop below skips it.
        for (int i = 0; i < unitCount; i++) {
            units[i].active = false;
        }

        board.reset();
        hudX = 12;
        hudY = 30;
        int placed = 0;
        switch (stage) {
            case 1:
                for (int slot = 0; slot < slotCount; slot++) {
                    if (selectedFlags[slot]) {
                        // Selected slots get consecutive values 5, 6, ... in the third argument,
                        // with no gap for unselected slots.
                        units[slot].place(slot, 3, 5 + placed, 0x134);
                        placed++;
                    }
                }

                // Enemy units start at index 9, so slotCount must not exceed 9 or player slots
                // would be overwritten. Stage 6 needs units to hold at least 24 entries.
                units[9].placeInGroup(9, 9, 12, 7, 256, 256);
                units[10].placeInGroup(10, 9, 9, 6, 768, 256);
                units[11].placeInGroup(11, 9, 10, 7, 768, 256);
                units[12].placeInGroup(12, 9, 11, 8, 256, 256);
                units[13].placeInGroup(13, 9, 9, 7, 768, 256);
                units[14].placeInGroup(14, 10, 10, 8, 768, 512);
                units[15].placeInGroup(15, 11, 11, 9, 768, 256);

                break;
            case 2:
                for (int slot = 0; slot < slotCount; slot++) {
                    if (selectedFlags[slot]) {
                        units[slot].place(slot, 3, 5 + placed, 0x134);
                        placed++;
                    }
                }

                units[9].placeInGroup(9, 9, 10, 7, 256, 512);
                units[10].placeInGroup(10, 9, 10, 6, 768, 512);
                units[11].placeInGroup(11, 9, 9, 7, 768, 512);
                units[12].placeInGroup(12, 9, 9, 6, 256, 512);
                units[14].placeInGroup(14, 10, 10, 8, 768, 768);
                units[15].placeInGroup(15, 11, 11, 7, 256, 512);
                units[16].placeInGroup(16, 11, 11, 6, 256, 512);
                units[17].placeInGroup(17, 12, 12, 6, 256, 1280);
                break;
            case 3:
                for (int slot = 0; slot < slotCount; slot++) {
                    if (selectedFlags[slot]) {
                        units[slot].place(slot, 3, 5 + placed, 0x134);
                        placed++;
                    }
                }

                units[9].placeInGroup(9, 9, 10, 8, 256, 768);
                units[10].placeInGroup(10, 9, 10, 7, 768, 768);
                units[11].placeInGroup(11, 9, 10, 6, 768, 768);
                units[12].placeInGroup(12, 9, 9, 7, 256, 768);
                units[13].placeInGroup(13, 9, 9, 6, 256, 768);
                units[14].placeInGroup(14, 10, 11, 8, 768, 1024);
                units[15].placeInGroup(15, 11, 12, 7, 768, 768);
                units[16].placeInGroup(16, 11, 12, 8, 768, 768);
                break;
            case 4:
                for (int slot = 0; slot < slotCount; slot++) {
                    if (selectedFlags[slot]) {
                        units[slot].place(slot, 3, 5 + placed, 0x134);
                        placed++;
                    }
                }

                units[9].placeInGroup(9, 9, 10, 7, 768, 1536);
                units[10].placeInGroup(10, 9, 10, 8, 768, 1536);
                units[11].placeInGroup(11, 9, 9, 6, 256, 1536);
                units[12].placeInGroup(12, 9, 9, 7, 768, 1536);
                units[13].placeInGroup(13, 9, 9, 8, 256, 1536);
                units[14].placeInGroup(14, 9, 9, 9, 256, 1536);
                units[15].placeInGroup(15, 10, 8, 8, 256, 1792);
                units[16].placeInGroup(16, 10, 8, 7, 768, 1792);
                units[17].placeInGroup(17, 11, 12, 8, 256, 1536);
                units[18].placeInGroup(18, 11, 12, 9, 256, 1536);
                units[19].placeInGroup(19, 13, 12, 7, 256, 1792);
                break;
            case 5:
                for (int slot = 0; slot < slotCount; slot++) {
                    if (selectedFlags[slot]) {
                        units[slot].place(slot, 3, 5 + placed, 0x134);
                        placed++;
                    }
                }

                units[9].placeInGroup(9, 9, 13, 7, 768, 2048);
                units[10].placeInGroup(10, 9, 13, 8, 768, 2048);
                units[11].placeInGroup(11, 9, 13, 9, 256, 2048);
                units[12].placeInGroup(12, 9, 14, 7, 768, 2048);
                units[13].placeInGroup(13, 9, 14, 8, 256, 2048);
                units[14].placeInGroup(14, 9, 14, 9, 256, 2048);
                units[15].placeInGroup(15, 10, 12, 8, 256, 2304);
                units[16].placeInGroup(16, 10, 12, 7, 768, 2304);
                units[17].placeInGroup(17, 10, 12, 6, 768, 2304);
                units[18].placeInGroup(18, 10, 15, 8, 256, 2304);
                units[19].placeInGroup(19, 11, 15, 9, 256, 2048);
                units[20].placeInGroup(20, 11, 15, 7, 256, 2048);
                break;
            case 6:
                for (int slot = 0; slot < slotCount; slot++) {
                    if (selectedFlags[slot]) {
                        units[slot].place(slot, 3, 5 + placed, 0x134);
                        placed++;
                    }
                }

                units[9].placeInGroup(9, 9, 13, 6, 256, 2048);
                units[10].placeInGroup(10, 9, 13, 7, 768, 2048);
                units[11].placeInGroup(11, 9, 13, 8, 768, 2048);
                units[12].placeInGroup(12, 9, 13, 9, 256, 2048);
                units[13].placeInGroup(13, 9, 14, 6, 256, 2048);
                units[14].placeInGroup(14, 9, 14, 7, 768, 2048);
                units[15].placeInGroup(15, 9, 14, 8, 256, 2048);
                units[16].placeInGroup(16, 9, 14, 9, 256, 2048);
                units[17].placeInGroup(17, 10, 12, 7, 256, 2304);
                units[18].placeInGroup(18, 10, 12, 8, 256, 2304);
                units[19].placeInGroup(19, 11, 15, 6, 256, 2304);
                units[20].placeInGroup(20, 11, 15, 7, 256, 2304);
                units[21].placeInGroup(21, 11, 15, 8, 256, 2304);
                units[22].placeInGroup(22, 11, 15, 9, 256, 2304);
                units[23].placeInGroup(23, 14, 15, 5, 256, 2304);
                break;
        }

        canvasHeight = getHeight();

        for (int i = 0; i < unitCount; i++) {
            if (units[i].active) {
                units[i].kind = getUnitStat(i, 1);
                units[i].subKind = getUnitStat(i, 0);
            }
        }

        repaint();
    }

    /**
     * Moves the board cursor one cell for the game actions Canvas.UP (1), LEFT (2), RIGHT (5) and
     * DOWN (6), keeping x in 1..15 and y in 0..15. Returns 1 when anchorX or anchorY is past its
     * margin and cursorX or cursorY2 was shifted, so the caller redraws the board. Otherwise
     * returns 0.
     */
    int moveCursor(int keyCode)
    {
        switch (this.getGameAction(keyCode))
        {
            case 1:
                cursor.y--;
                repaint();
                if (cursor.y < 0) {
                    cursor.y = 0;
                }

                this.clearValue(cursor.x, cursor.y, 0, 0);
                if (anchorX > 220 || anchorY < 15) {
                    cursorY2--;
                    return 1;
                }
                break;
            case 2:
                cursor.x--;
                if (cursor.x < 1) {
                    cursor.x = 1;
                }
                this.clearValue(cursor.x, cursor.y, 0, 0);
                if (anchorX < 19 || anchorY < 15) {
                    cursorX--;
                    return 1;
                }
                break;
            case 5:
                cursor.x++;
                if (cursor.x >= 16) {
                    cursor.x = 15;
                }
                this.clearValue(cursor.x, cursor.y, 0, 0);
                if (anchorX > 220 || anchorY > 260) {
                    cursorX++;
                    return 1;
                }
                break;
            case 6:
                cursor.y++;
                if (cursor.y >= 16) {
                    cursor.y = 15;
                }
                this.clearValue(cursor.x, cursor.y, 0, 0);
                if (anchorX < 19 || anchorY > 260) {
                    cursorY2++;
                    return 1;
                }
                break;
        }
        return 0;
    }

    void updateState(Graphics graphics)
    {
        switch (state) {
            case 0:
                // damage is the slot index for this scan. It stops at the first active player slot
                // whose low four bits of value equal 4.
                damage = 0;
                while (damage < slotCount) {
                    if (units[damage].active && ((units[damage].value & 0xf) == 4)) {
                        cursor.x = units[damage].x;
                        cursor.y = units[damage].y;
                        cursorX = cursor.x;
                        cursorY2 = cursor.y;
                        break;
                    }
                    damage++;
                }

                // If no such slot remains, the screen switches to 1500 with the lose tune and the
                // red-channel mask.
                if (damage >= slotCount) {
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
                    drawLogo(graphics);
                    graphics.translate(offsetX, offsetY);
                    drawHero(graphics);
                    debugMode = true;
                    repaint();
                }
                return;
            case 20:
                drawFooter(graphics);
                drawLogo(graphics);
                graphics.translate(offsetX, offsetY);
                drawPanel(graphics, boxX, 36, 1);
                graphics.setFont(Font.getFont(32, 0, 8));
                drawOutlinedText(graphics, boxX + 30, 30, "\u56de\u5408\u7ed3\u675f");
                drawImageAt(graphics, boxX + 10, 41, cursorImage);
                debugMode = true;
                return;
            case 30:
                // Sets state 50 and falls through on purpose.
                state = 50;
            case 50:
            case 100:
                break;
            default:
                return;
        }

        drawLogo(graphics);
        graphics.translate(offsetX, offsetY);
        // The byte cast keeps -1 (empty cell) as -1 and limits unit ids to -128..127.
        currentUnit = (byte) board.getValue(cursor.x, cursor.y);
        if (currentUnit != -1 ) {
            state = 100;
            // Packs the cursor with y in the high byte and x in the low byte, e.g. x=3, y=5 gives
            // 0x0503 (1283). restoreMove unpacks it with & 0xff and >> 8, so both coordinates must
            // stay within 0..255.
            lastCursor = cursor.y << 8 | cursor.x;
            drawUnitInfo(backBuffer, currentUnit);
            drawLogo(graphics);
        } else if (state != 50) {
            state = 50;
        }

        drawHero(graphics);
        debugMode = true;
    }

    private void handleKey(Graphics graphics, int key)
    {
        switch (state) {
            case 20:
                repaint();
                switch (key) {
                    // 35 is Canvas.KEY_POUND. It, 7 and KEY_LEFT leave the panel and return to
                    // state 0.
                    case KEY_LEFT:
                    case 7:
                    case 35:
                        state = 0;
                        return;
                    case -5:
                    case 5:
                        // Confirming here switches to screen state 1000 and clears debugMode.
                        screenState = 1000;
                        state = 0;
                        debugMode = false;
                }
                return;
            case 50:
                // Comparing absolute values lets both 5 and -5 confirm.
                if (Math.abs(key) == Math.abs(-5)) {
                    state = 0;
                } else if (key == 35) {
                    state = 20;
                } else {
                    if ( Math.abs(key) == Math.abs(-6)) {
                        // The menu opens only when screenState is above 100. Before switching to
                        // 1700, screenState, state and debugMode are saved in frameTick,
                        // savedState and dirty.
                        if (screenState <= 100) {
                            return;
                        } else {
                            frameTick = screenState;
                            savedState = state;
                            dirty = debugMode;
                            screenState = 1700;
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
                if ( Math.abs(key) == Math.abs(-5)) {
                    // Confirm is accepted only when the low two bits of value are clear and bit 2
                    // or 3 is set. For example, value 4 passes, while 5 and 0 do not.
                    if ((units[currentUnit].value & 3) != 0 || (units[currentUnit].value & 12) == 0) {
                        return;
                    } else {
                        screenState = 400;
                        state = 0;
                        debugMode = false;
                    }
                } else {
                    if (key == 35) {
                        state = 20;
                    } else {
                        if ( Math.abs(key)==Math.abs(-6)) {
                            if (screenState <= 100) {
                                return;
                            } else {
                                frameTick = screenState;
                                savedState = state;
                                dirty = debugMode;
                                screenState = 1700;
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
        // Column 0 is rejected here, matching moveCursor, which never moves the cursor onto it.
        // Rows 0..15 are accepted.
        if (targetX >= 1 && targetY >= 0 && targetX <= 15 && targetY <= 15) {
            int x2;
            int y2;
            int y1;
            int pathKind;
            // The endpoints are ordered so x1 <= x2 for every pathKind. For pathKind 1 and 5 y1 <
            // y2, for 2 and 4 y2 < y1, and the scans below choose their loop bounds to match.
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
                    // Reached only when the target is the unit's own cell, which counts as a valid
                    // move along x.
                    if (units[currentUnit].y >= targetY) {
                        return 1;
                    }
                    y1 = targetY;
                    y2 = units[currentUnit].y;
                    pathKind = 8;
                }
            }
            int blocked = 0;
            switch (pathKind) {
                case 1:
                case 5:
                    for (int x = x1; x <= x2; x++) {
                        int occupant = board.getValue(x, y1);
                        // The moving unit's own cell never blocks. Any other occupant or terrain
                        // value 100 does, including on the target cell, since every scan includes
                        // both ends.
                        if (occupant != currentUnit) {
                            if (occupant != -1) {
                                blocked = 1;
                            }
                            if (board.getTerrain(x, y1) == 100) {
                                blocked = 1;
                            }
                        }
                    }
                    // The first candidate corner is (x2, y1): row y1, then column x2. For pathKind
                    // 5 that means x first, and for pathKind 1 it means y first, hence the
                    // different return values.
                    if (blocked == 0) {
                        for (int y = y1; y <= y2; y++) {
                            int occupant = board.getValue(x2, y);
                            if (occupant != currentUnit) {
                                if (occupant != -1) {
                                    blocked = 1;
                                }
                                if (board.getTerrain(x2, y) == 100) {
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
                    // The second corner (x1, y2) is tried only when the first is blocked. Any
                    // obstacle here means neither L path works.
                    for (int y = y1; y <= y2; y++) {
                        int occupant = board.getValue(x1, y);
                        if (occupant != currentUnit) {
                            if (occupant != -1) {
                                return -1;
                            }
                            if (board.getTerrain(x1, y) == 100) {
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
                            if (board.getTerrain(x, y2) == 100) {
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
                    // Same two corners as above, but with y2 < y1, so the column scans run upward
                    // from y2.
                    for (int x = x1; x <= x2; x++) {
                        int occupant = board.getValue(x, y1);
                        if (occupant != currentUnit) {
                            if (occupant != -1) {
                                blocked = 1;
                            }
                            if (board.getTerrain(x, y1) == 100) {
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
                                if (board.getTerrain(x2, y) == 100) {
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
                            if (board.getTerrain(x1, y) == 100) {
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
                            if (board.getTerrain(x, y2) == 100) {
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
                    // Same row: only the straight run between the two cells is checked.
                    for (int x = x1; x <= x2; x++) {
                        int occupant = board.getValue(x, y1);
                        if (occupant != currentUnit) {
                            if (occupant != -1) {
                                return -1;
                            }
                            if (board.getTerrain(x, y1) == 100) {
                                return -1;
                            }
                        }
                    }
                    return 1;
                case 7:
                case 8:
                    // Same column: only the straight run between the two cells is checked.
                    for (int y = y2; y <= y1; y++) {
                        int occupant = board.getValue(x2, y);
                        if (occupant != currentUnit) {
                            if (occupant != -1) {
                                return -1;
                            }
                            if (board.getTerrain(x2, y) == 100) {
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
        // Two-step lookup from groupX to a move range. groupX 1 gives classIndex 3 and
        // classOrder[3] = 4; groupX 0 gives classOrder[0] = 3.
        return classOrder[classIndex[units[unitIndex].groupX]];
    }

    // Marks every cell within the selected unit's move range that it can reach
    private void markReachable()
    {
        // A cell is marked only if evaluateMove finds one of its two L-shaped paths clear, so
        // cells reachable only by a winding route stay unmarked. Distance 0 covers the unit's own
        // cell, which evaluateMove accepts.
        int unitX = units[currentUnit].x;
        int unitY = units[currentUnit].y;
        for (int dist = 0; dist <= classOrder[classIndex[units[currentUnit].groupX]]; dist++) {
            // Walks the diamond of Manhattan radius dist: dx runs -dist..dist, dy takes what is
            // left, and the mirrored -dy is handled below. For dist 2 that gives (-2,0), (-1,±1),
            // (0,±2), (1,±1) and (2,0), which is eight cells, or 4*dist in general.
            for (int dx = -1 * dist; dx <= dist; dx++) {
                int dy = dist - absoluteValue(dx);
                int cellX = unitX + dx;
                int cellY = unitY + dy;
                if (cellX >= 0 && cellY >= 0 && cellX < 16 && cellY < 16 && evaluateMove(cellX, cellY) != -1) {
                    board.setHighlight(cellX, cellY, 0);
                }
                // A dy of 0 has no mirror, so checking it again would only repeat the same cell.
                if (dy != 0) {
                    int mirrorY = unitY + dy * -1;
                    if (cellX >= 0 && mirrorY >= 0 && cellX < 16 && mirrorY < 16 && evaluateMove(cellX, mirrorY) != -1) {
                        board.setHighlight(cellX, mirrorY, 0);
                    }
                }
            }
        }
    }

    // Moves the selected unit one cell toward the cursor; returns 0 once it has arrived
    private int stepTowardCursor()
    {
        // The path is re-evaluated on every step, so the axis taken can change as the unit moves.
        // If evaluateMove returns -1, the unit does not move and 1 is still returned.
        int direction = evaluateMove(cursor.x, cursor.y);
        if (direction == 1) {
            if (cursor.x > units[currentUnit].x) {
                // The old cell is cleared before the new one is written, so the board holds the
                // unit only at its current coordinates.
                board.clearCell(units[currentUnit].x, units[currentUnit].y);
                units[currentUnit].x++;
                board.setCell(units[currentUnit].x, units[currentUnit].y, currentUnit);
            } else if (cursor.x < units[currentUnit].x) {
                board.clearCell(units[currentUnit].x, units[currentUnit].y);
                units[currentUnit].x--;
                board.setCell(units[currentUnit].x, units[currentUnit].y, currentUnit);
            }
        } else if (direction == 2) {
            if (cursor.y > units[currentUnit].y) {
                board.clearCell(units[currentUnit].x, units[currentUnit].y);
                units[currentUnit].y++;
                board.setCell(units[currentUnit].x, units[currentUnit].y, currentUnit);
            } else if (cursor.y < units[currentUnit].y) {
                board.clearCell(units[currentUnit].x, units[currentUnit].y);
                units[currentUnit].y--;
                board.setCell(units[currentUnit].x, units[currentUnit].y, currentUnit);
            }
        }
        if (units[currentUnit].x == cursor.x && units[currentUnit].y == cursor.y) {
            // Only in screen state 1100 does arrival choose the next screen: pendingAction 1 leads
            // to 1300, anything else to 1200.
            if (screenState == 1100) {
                cursorX = units[currentUnit].x;
                cursorY2 = units[currentUnit].y;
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
        cursor.x = (byte) (lastCursor & 0xff);
        cursor.y = (byte) (lastCursor >> 8);
        // A packed value of zero means lastCursor was never written, since moveCursor never lets x
        // drop below 1. On the first such call the unit goes back to 3,5, the pair the first
        // selected slot gets in setupLevel, and initialized stops this from happening again.
        if (initialized == 0 && cursor.x == 0 && cursor.y == 0) {
            cursor.x = 3;
            cursor.y = 5;
            initialized = 1;
        }
        board.clearCell(units[currentUnit].x, units[currentUnit].y);
        units[currentUnit].x = cursor.x;
        units[currentUnit].y = cursor.y;
        board.setCell(units[currentUnit].x, units[currentUnit].y, currentUnit);
        cursorX = cursor.x;
        cursorY2 = cursor.y;
        state = 0;
        screenState = nextScreenState;
    }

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
                drawLogo(graphics);
            // Case 0 falls through, so the first pass also switches to state 100.
            case 50:
                state = 100;
                break;
            case 100:
                break;
            // Each call moves the unit by one cell and redraws, so the walk is spread across
            // successive frames.
            case 300:
                {
                    int moving = stepTowardCursor();
                    cursorX = units[currentUnit].x;
                    cursorY2 = units[currentUnit].y;
                    board.clearFlags();
                    drawBoard(backBuffer);
                    drawUnitInfo(backBuffer, currentUnit);
                    drawFooter(graphics);
                    pendingAction = 1;
                    drawLogo(graphics);
                    // On arrival, the action menu is drawn and control passes to screen state 500.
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
        drawLogo(graphics);
        graphics.translate(offsetX, offsetY);
        scanIndex = board.getValue(cursor.x, cursor.y);
        if (scanIndex != -1) {
            drawUnitInfo(backBuffer, scanIndex);
            drawLogo(graphics);
        }
        drawHero(graphics);
    }

    private void handleSelect(Graphics graphics, int key)
    {
        switch (state) {
        case 100:
            // Cancel puts the unit back on the cell saved in lastCursor and switches to screen
            // state 300.
            if ( Math.abs(key)==Math.abs(KEY_LEFT)) {
                restoreMove(graphics, 300);
                board.clearFlags();
            } else if ( Math.abs(key) == Math.abs(-5)) {
                // Manhattan distance check. A unit at 3,5 with range 3 may confirm 5,6 (2+1=3) but
                // not 5,7. It is needed because the cursor can rest on any cell, not only marked
                // ones.
                if (  absoluteValue(units[currentUnit].x - cursor.x) + absoluteValue(units[currentUnit].y - cursor.y) > classOrder[classIndex[units[currentUnit].groupX]] ) {
                    return;
                }
                if (evaluateMove(cursor.x, cursor.y) == -1) {
                    return;
                }

                // 0x12c is 300, the state in which updateMoveState walks the unit one cell per
                // call.
                state = 0x12c;

            } else if (moveCursor(key) == 1) {
                drawBoard(backBuffer);
                drawUnitInfo(backBuffer, -1);
                drawFooter(graphics);
                state = 50;
            }
            repaint();
            break;
        }
    }

    /**
     * Returns the unit on the target cell when it lies in the same row or column as the selected
     * unit within maxDirect cells. The unit's own cell, diagonal cells, empty cells and cells
     * farther away give -1. For example, with the unit at 3,5 and maxDirect 2, 3,7 can return an
     * id but 4,6 cannot.
     */
    private int findBlocker(int targetX, int targetY, int maxDirect)
    {
        int absX = absoluteValue(units[currentUnit].x - targetX);
        int absY = absoluteValue(units[currentUnit].y - targetY);

        int robotID = board.getValue(targetX, targetY);
        if (absX == 0 && absY <= maxDirect) {
            if (absY != 0) {
                if (robotID != -1) {
                    return robotID;
                }
            }
        } else if (absY == 0 && absX <= maxDirect && absX != 0 && robotID != -1) {
                return robotID;
        }
        return -1;
    }

}
