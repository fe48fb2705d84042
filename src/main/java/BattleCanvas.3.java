import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗画布类
 *
 * <p>继承 Canvas，负责菜单、剧情对话和 16×16 等轴测战场的绘制以及按键处理。</p>
 */
class BattleCanvas extends Canvas {
    /**
     * Indices into units, read by the dialog states to choose speakers.
     */
    private byte[] scratch = new byte[10];
    private static final int NAME_BG_COLOR = 15121021;
    private static final int BROWN_COLOR = 8804893;
    public boolean debugMode = false;
    private final int lineHeight2;
    private final int boxHeight;
    private final int boxWidth;
    private static final String[] actionLabels = {"购买物品", "卖出物品"};
    private int actionTimer;
    private int frameTick;
    public int screenState;
    /** 游戏当前状态（0=开始画面，105=选项菜单，3xx-8xx=各章剧情…） */
    private int state;
    private final int panelWidth;
    /**
     * Starts at 1 from initGame. State 100 uses it to choose the chapter.
     */
    private int stage;
    private int cursorX;
    private int cursorY2;
    private int hudX;
    private int hudY;
    private int anchorX;
    private int anchorY;
    private final String[][] chapterTexts;
    private final String[] stageNames;
    private int canvasHeight;
    private int lineHeight;
    private int boxX;
    private final String[] battleTexts;
    /**
     * In states 103–105 this is the menu cursor (0=出战, 1=储存, 2=读取). It wraps within 0..2 and sets
     * the cursor's y in paintState.
     */
    private int damage;
    /**
     * Yes/no cursor for states 120 and 130. 0 means yes, 1 means no.
     */
    private int scanIndex;
    private int counter;
    private Placement[] units;
    private Placement cursor;
    private LevelGrid board;
    private Graphics backBuffer;
    public Image[] itemIcons;
    private Image player;
    private Image heroImage;
    private Image buttonImage;
    private Image cursorImage;
    private Image[] iconImages;
    private Image[] barImages;
    private Image logoImage;
    int screenHeight;
    int screenWidth;
    private int offsetY;
    private int offsetX;
    private int maxRows;
    private int slotCount;

    private void drawBoard(Graphics canvas) {
        clearBlack(canvas);
        // 按等轴测的斜行遍历视口内的格子
        for (int ix = 1; ix < hudY; ix++) {
            // Each diagonal starts one step further along, alternating between sx and sy. With
            // cursorX=5 and cursorY2=6, ix=1 starts at (-11,5), ix=2 at (-11,6) and ix=3 at
            // (-10,6).
            int sx = cursorX - 16 + (ix + 1) / 2 - 1;
            int sy = cursorY2 - 1 + ix / 2;
            for (int iy = 0; iy < hudX; iy++) {
                if (sx >= 0 && sy >= 0 && sx < 16 && sy < 16) {
                    computeTileKeys(sx, sy, 0, 0);
                    int unitIdx = board.getValue(sx, sy);
                    int cell = board.getFlag(sx, sy);
                    // Flags 1 and 2 replace the stage tile with barImages[3] or barImages[4]. Any
                    // other flag draws the normal layout for the current stage.
                    if (cell == 1) {
                        canvas.drawImage(barImages[3], anchorX - 18, anchorY - 10, 0);
                    } else if (cell == 2) {
                        canvas.drawImage(barImages[4], anchorX - 18, anchorY - 10, 0);
                    } else {
                        board.lookupLayout(sx, sy, stage);
                        board.drawTile(anchorX, anchorY, canvas);
                    }
                    // -1 means no unit stands on this cell. The unit is drawn after the tile so it
                    // covers it.
                    if (unitIdx != -1) {
                        // The anchor is taken from the unit's own x/y, not from the scanned cell,
                        // so the sprite follows the stored coordinates.
                        computeTileKeys(units[unitIdx].x, units[unitIdx].y, 0, 5);
                        if (units[unitIdx].active) {
                            canvas.drawImage(itemIcons[units[unitIdx].groupX],
                                    anchorX, anchorY, Graphics.BOTTOM | Graphics.HCENTER);
                            // Only the low four bits of value are tested. The overlay is shown
                            // only while screenState is below 1000.
                            if ((units[unitIdx].value & 0x0F) == 5
                                    && screenState < 1000) {
                                canvas.drawImage(logoImage, anchorX - 5, anchorY - 15, 0);
                            }
                        }
                    }
                    // Moving one step along the diagonal (x+1, y-1) moves one cell across the
                    // screen row.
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
     * Draws the hero only while cursor is active. The position comes from cursor.x and cursor.y.
     */
    private void drawHero(Graphics canvas) {
        if (cursor.active) {
            computeTileKeys(cursor.x, cursor.y, 0, 0);
            canvas.drawImage(heroImage, anchorX - 19, anchorY - 4, 0);
            // The button is drawn 38 px above the anchor. It is only shown when anchorY is above
            // 48, which keeps its top at y=11 or lower on screen.
            if (anchorY > 48) {
                canvas.drawImage(buttonImage, anchorX - 4, anchorY - 38, 0);
            }
        }
    }

    private void drawMoreFeatures(Graphics canvas, int option) {
        clearBlack(canvas);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        canvas.setFont(font);
        canvas.setColor(255, 255, 255);

        // 标题
        canvas.setColor(255, 255, 0);
        String str = null;
        canvas.drawString("更多精彩             ", 0, 0, 0);

        // 选项
        canvas.drawString(str, 15, 45, 0);
    }

    /**
     * Shows two stage names, one at the top and one at mid-screen. Callers pass even indices (0, 2
     * … 12), so index+1 must also exist in stageNames.
     */
    private void drawTitleLines(Graphics canvas, int index) {
        clearBlack(canvas);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        canvas.setFont(font);
        canvas.setColor(255, 255, 0);
        canvas.drawString(stageNames[index], screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
        canvas.drawString(stageNames[index+1], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);

        canvas.setColor(255, 255, 255);
    }

    /**
     * Reads sixteen lines from chapterTexts[offset], so that row must have at least sixteen
     * entries.
     */
    private void drawHelpPage(Graphics canvas, int offset) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        canvas.setFont(font);

        clearBlack(canvas);

        canvas.setColor(255, 0, 0);
        canvas.setColor(255, 255, 0);
        canvas.drawString("<<  帮  助 >>", 114, 25, Graphics.HCENTER | Graphics.TOP);

        canvas.setColor(255, 255, 255);
        canvas.drawString(chapterTexts[offset][0], 40, 52, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][1], 40, 82, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][2], 40, 102, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][3], 40, 122, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][4], 40, 142, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][5], 40, 162, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][6], 40, 182, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][7], 40, 202, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][8], 40, 222, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][9], 40, 242, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][10], 40, 262, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][11], 40, 237, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][12], 40, 252, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][13], 40, 267, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][14], 40, 282, Graphics.LEFT | Graphics.TOP);
        canvas.drawString(chapterTexts[offset][15], 40, 297, Graphics.LEFT | Graphics.TOP);
        repaint();
    }

    /**
     * Draws the bottom dialog bar with a name tab above it. speaker indexes cityNames and is
     * compared against maxRows. textIndex and textIndex+1 must both be valid battleTexts entries.
     * flag 1 indents the text to x=40, any other value to x=5.
     */
    private void drawDialog(Graphics canvas, int speaker, int textIndex, int flag) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        canvas.setFont(font);

        // yOffset is always 0 here, so every coordinate below is measured from screenHeight alone.
        int yOffset = 0;

        // 底部背景条
        canvas.setColor(13019757);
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
        // The name is drawn twice: outlined at screenHeight-76, and plain green 12 px lower at
        // screenHeight-64.
        drawOutlinedText(canvas, 2, screenHeight - 70 - 6 + yOffset, cityNames[speaker]);
        canvas.setColor(128, 255, 128);
        canvas.drawString(cityNames[speaker], 2, screenHeight - 58 - 6 + yOffset, 0);

        // 对话文本 (说话者序号小于 maxRows 时才显示第一行)
        if (flag == 1) {
            // When speaker is maxRows or higher, only the second line is drawn.
            if (speaker < maxRows) {
                drawOutlinedText(canvas, 40, screenHeight - 47 - 4 + yOffset, battleTexts[textIndex]);
            }
            drawOutlinedText(canvas, 40, screenHeight - 28 - 4 + yOffset, battleTexts[textIndex + 1]);
        } else {
            if (speaker < maxRows) {
                drawOutlinedText(canvas, 5, screenHeight - 47 - 4 + yOffset, battleTexts[textIndex]);
            }
            drawOutlinedText(canvas, 5, screenHeight - 28 - 4 + yOffset, battleTexts[textIndex + 1]);
        }
        repaint();
    }

    private void paintState(Graphics canvas) {
        // Cases 0–4 use break instead of return, so only they reach the "more features" drawing at
        // the end of this method. Every other case returns after its own drawing.
        switch (state)
        {
            case 0: debugMode = true; break;
            case 1: case 2: case 3: case 4: break;

            case 90:
                return;

            // ===== 根据当前关卡进入对应章节 =====
            case 100:
                // Sets the board viewport origin that drawBoard scans from before a chapter's
                // first board scene.
                cursorX = 5; cursorY2 = 6;
                // Maps the stage to its chapter's first board dialog: stage 1 gives 3*100+3 = 303,
                // stage 2 gives 402, stage 3 gives 502. Stage 1 starts one state later because its
                // chapter has extra title and scrolling-text states first.
                state = (stage + 2) * 100 + (stage == 1 ? 3 : 2);
                return;

            // ===== 选项菜单 =====
            case 103:
                // There is no break here, so 103 resets the menu cursor to the first item and then
                // falls through to draw the 105 menu in the same paint.
                damage = 0;
                state = 105;

            case 105: {
                drawLogo(canvas);
                drawPanel(backBuffer, boxX, 36, 1);
                drawOutlinedText(backBuffer, boxX + 30, 30, "1.出  战");

                drawOutlinedText(backBuffer, boxX + 30, lineHeight + 30, "2.储  存");
                drawOutlinedText(backBuffer, boxX + 30, lineHeight * 2 + 30, "3.读  取");

                drawImageAt(backBuffer, boxX + 10, 12 + damage * lineHeight + 30, cursorImage);

                drawLogo(canvas);
                return;
            }

            // ===== 储存/读取确认 =====
            case 120: case 130: {
                drawLogo(canvas);
                repaint();
                // The translate changes only the screen Graphics. Everything in between is drawn
                // to backBuffer.
                canvas.translate(offsetX, offsetY);

                // Save confirmation shows dialog text 2/3. Load confirmation shows text 4/5.
                if (state == 120) drawDialog(backBuffer, 0, 2, 1);
                else drawDialog(backBuffer, 0, 4, 1);
                drawPanel(backBuffer, boxX, 36, 1);
                drawOutlinedText(backBuffer, boxX + 30, 30, "1.  是");
                drawOutlinedText(backBuffer, boxX + 30, lineHeight + 30, "2.  否");
                drawImageAt(backBuffer, boxX + 10, 12 + scanIndex * lineHeight + 30, cursorImage);
                drawLogo(canvas);
                return;
            }

            case 125:
                // After saving, the game goes back through 103, so the menu is shown again with
                // its cursor reset.
                saveGame();
                state = 103;
                return;
            case 135:
                loadGame();
                return;

            // ===== 第一章 =====
            case 300:
                drawScrollingText(canvas, 0);
                return;
            case 301:
                drawTitleLines(canvas, 0);
                return;
            case 302:
                drawScrollingText(canvas, stage);
                return;
            case 303:
                drawBoard(backBuffer);
                // In dialog states, scratch[k] holds an index into units, and that unit's groupX
                // picks the speaker name. Text indices are always even, because drawDialog reads
                // both textIndex and textIndex+1.
                drawDialog(backBuffer, units[scratch[1]].groupX, 6, 1);
                drawLogo(canvas);
                return;
            case 304:
                drawLogo(canvas);
                drawDialog(backBuffer, units[scratch[0]].groupX, 8, 1);
                return;
            case 305:
                drawLogo(canvas);
                drawDialog(backBuffer, units[scratch[0]].groupX, 10, 1);
                return;
            case 306:
                drawLogo(canvas);
                drawDialog(backBuffer, units[scratch[2]].groupX, 12, 1);
                return;
            case 307:
                drawLogo(canvas);
                drawDialog(backBuffer, units[scratch[2]].groupX, 14, 1);
                return;
            case 308:
                drawLogo(canvas);
                drawDialog(backBuffer, units[scratch[4]].groupX, 16, 1);
                return;
            case 309:
                drawLogo(canvas);
                drawDialog(backBuffer, units[scratch[2]].groupX, 18, 1);
                return;
            case 310:
                drawLogo(canvas);
                drawDialog(backBuffer, units[scratch[2]].groupX, 20, 1);
                return;
            case 311:
                drawLogo(canvas);
                drawDialog(backBuffer, units[scratch[3]].groupX, 22, 1);
                return;
            case 312:
                drawLogo(canvas);
                drawDialog(backBuffer, units[scratch[3]].groupX, 24, 1);
                return;
            case 313:
                drawLogo(canvas);
                drawDialog(backBuffer, units[scratch[4]].groupX, 26, 1);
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
                drawDialog(backBuffer, units[scratch[0]].groupX, 28, 1);
                drawLogo(canvas);
                return;
            case 403:
                // Fixed speakers such as 12 and 14 are not tied to any unit. They are passed with
                // flag 0, so their text starts at x=5 instead of 40.
                drawDialog(backBuffer, 12, 30, 0);
                drawLogo(canvas);
                return;
            case 404:
                drawDialog(backBuffer, 12, 32, 0);
                drawLogo(canvas);
                return;
            case 405:
                drawDialog(backBuffer, 12, 34, 0);
                drawLogo(canvas);
                return;
            case 406:
                drawDialog(backBuffer, units[scratch[1]].groupX, 36, 1);
                drawLogo(canvas);
                return;
            case 407:
                drawDialog(backBuffer, 12, 38, 0);
                drawLogo(canvas);
                return;
            case 408:
                drawDialog(backBuffer, 12, 40, 0);
                drawLogo(canvas);
                return;
            case 409:
                drawDialog(backBuffer, 12, 42, 0);
                drawLogo(canvas);
                return;
            case 410:
                drawDialog(backBuffer, units[scratch[0]].groupX, 44, 1);
                drawLogo(canvas);
                return;
            case 411:
                drawDialog(backBuffer, units[scratch[0]].groupX, 46, 1);
                drawLogo(canvas);
                return;
            case 412:
                drawDialog(backBuffer, 12, 48, 0);
                drawLogo(canvas);
                return;
            case 413:
                drawDialog(backBuffer, units[scratch[2]].groupX, 50, 1);
                drawLogo(canvas);
                return;
            case 414:
                drawDialog(backBuffer, units[scratch[1]].groupX, 52, 1);
                drawLogo(canvas);
                return;
            case 415:
                drawDialog(backBuffer, 12, 54, 0);
                drawLogo(canvas);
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
                drawDialog(backBuffer, units[scratch[2]].groupX, 56, 1);
                drawLogo(canvas);
                return;
            case 503:
                drawDialog(backBuffer, units[scratch[1]].groupX, 58, 1);
                drawLogo(canvas);
                return;
            case 504:
                drawDialog(backBuffer, units[scratch[3]].groupX, 60, 1);
                drawLogo(canvas);
                return;
            case 505:
                drawDialog(backBuffer, units[scratch[3]].groupX, 62, 1);
                drawLogo(canvas);
                return;
            case 506:
                drawDialog(backBuffer, units[scratch[3]].groupX, 64, 1);
                drawLogo(canvas);
                return;
            case 507:
                drawDialog(backBuffer, units[scratch[4]].groupX, 66, 1);
                drawLogo(canvas);
                return;
            case 508:
                drawDialog(backBuffer, units[scratch[4]].groupX, 68, 1);
                drawLogo(canvas);
                return;
            case 509:
                drawDialog(backBuffer, units[scratch[0]].groupX, 70, 1);
                drawLogo(canvas);
                return;
            case 510:
                drawDialog(backBuffer, units[scratch[0]].groupX, 72, 1);
                drawLogo(canvas);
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
                drawDialog(backBuffer, units[scratch[2]].groupX, 74, 1);
                drawLogo(canvas);
                return;
            case 603:
                drawDialog(backBuffer, units[scratch[1]].groupX, 76, 1);
                drawLogo(canvas);
                return;
            case 604:
                drawDialog(backBuffer, units[scratch[3]].groupX, 78, 1);
                drawLogo(canvas);
                return;
            case 605:
                drawDialog(backBuffer, units[scratch[0]].groupX, 80, 1);
                drawLogo(canvas);
                return;

            // ===== 第五章 =====
            case 700:
                drawTitleLines(canvas, 8);
                return;
            case 701:
                drawScrollingText(canvas, stage);
                return;
            case 702:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[scratch[4]].groupX, 82, 1);
                drawLogo(canvas);
                return;
            case 703:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[scratch[2]].groupX, 84, 1);
                drawLogo(canvas);
                return;
            case 704:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[scratch[0]].groupX, 86, 1);
                drawLogo(canvas);
                return;
            case 705:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[scratch[0]].groupX, 88, 1);
                drawLogo(canvas);
                return;
            case 706:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[scratch[1]].groupX, 90, 1);
                drawLogo(canvas);
                return;
            case 707:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[scratch[3]].groupX, 92, 1);
                drawLogo(canvas);
                return;
            case 708:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[scratch[1]].groupX, 94, 1);
                drawLogo(canvas);
                return;
            case 709:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[scratch[0]].groupX, 96, 1);
                drawLogo(canvas);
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
                drawDialog(backBuffer, 6, 98, 1);
                drawLogo(canvas);
                return;
            case 803:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[scratch[2]].groupX, 100, 1);
                drawLogo(canvas);
                return;
            case 804:
                drawBoard(backBuffer);
                drawDialog(backBuffer, 14, 102, 0);
                drawLogo(canvas);
                return;
            case 805:
                drawBoard(backBuffer);
                drawDialog(backBuffer, 6, 104, 1);
                drawLogo(canvas);
                return;
            case 806:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[scratch[2]].groupX, 106, 1);
                drawLogo(canvas);
                return;
            case 807:
                drawBoard(backBuffer);
                drawDialog(backBuffer, 14, 108, 0);
                drawLogo(canvas);
                return;
            case 808:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[scratch[1]].groupX, 110, 1);
                drawLogo(canvas);
                return;
            case 809:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[scratch[0]].groupX, 112, 1);
                drawLogo(canvas);
                return;
            case 810:
                drawBoard(backBuffer);
                drawDialog(backBuffer, 14, 114, 0);
                drawLogo(canvas);
                return;
            case 811:
                drawBoard(backBuffer);
                drawDialog(backBuffer, 14, 116, 0);
                drawLogo(canvas);
                return;
            case 812:
                drawBoard(backBuffer);
                drawDialog(backBuffer, units[scratch[0]].groupX, 118, 1);
                drawLogo(canvas);
                return;

            // ===== 结尾 =====
            case 900:
                drawScrollingText(canvas, stage);
                return;
            case 901:
                debugMode = true;
                canvas.translate(offsetX, offsetY);
                drawTitleLines(canvas, 12);
                return;
            default:
                return;
        }
        canvas.translate(offsetX, offsetY);
        drawMoreFeatures(backBuffer, state);
        drawLogo(canvas);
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
            // The scrolling-text states are not advanced here; enterScreen handles them. State 300
            // is also scrolling text, but it is in the range and not excluded, so any key moves it
            // on to 301.
            if (state != 302 && state != 401 && state != 501 && state != 601 && state != 701 && state != 801)
            { state++; canvasHeight = getHeight(); repaint(); return; }
            enterScreen(3000);
            return;
        }

        switch (state) {
            case 0: case 1: case 2: case 3:
                state++;
                repaint();
                return;

            // Once the opening screens are done, control moves to screenState 51 and the loading
            // music starts.
            case 4:
                screenState = 51;
                state = 0;
                playMidi("/Loading.mid", -1);
                repaint();
                return;

            // ====== 选项菜单 ======
            case 105:
                switch (key) {
                    // 下
                    case -11: case -2: case 2:
                        // Moving down from the last item wraps to the first. Moving up from the
                        // first wraps to the last.
                        damage++;
                        if (damage > 2) damage = 0;
                        repaint();
                        return;
                    // 上
                    case -10: case -1: case 1:
                        damage--;
                        if (damage < 0) damage = 2;
                        repaint();
                        return;
                    // 确定
                    case -5: case 5:
                        scanIndex = 0; debugMode = false;
                        repaint();
                        // Item 0 leaves the menu by setting screenState 300. Items 1 and 2 open
                        // the save or load confirmation in 120 or 130.
                        switch (damage) {
                            case 0: screenState = 300; state = 0; return;
                            case 1: debugMode = false; state = 120; return;
                            case 2: debugMode = false; state = 130; return;
                            default: return;
                        }
                    // Number keys only move the cursor. Confirming still needs key 5 or -5.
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
                    // Several codes mean "down" here, including the raw value 2 and KEY_NUM2. Any
                    // of them selects "no".
                    case -11: case -2: case 2:
                    case Canvas.KEY_NUM2:
                        scanIndex = 1;
                        repaint();
                        return;
                    case -10: case -1: case 1:
                    case Canvas.KEY_NUM1:
                        scanIndex = 0;
                        repaint();
                        return;
                    // 确定
                    case -5: case 5:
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
                // Ending a chapter hands control back through screenState 300 with state reset to
                // 0.
                screenState = 300;
                state = 0;
                return;

            case 901:
                // Only the last assignment counts, so this leaves screenState at 51, the same as
                // case 4.
                screenState = 1500;
                screenState = 51;
                playMidi("/Loading.mid", -1);
                state = 0;
                frameTick = 0;
                repaint();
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

        // slotCount must not exceed units.length. Each slot's groupX starts equal to its index, so
        // a dialog speaker matches the unit slot until groupX is changed.
        for (int i = 0; i < slotCount; i++) {
            units[i].groupY = 256;
            units[i].groupX = i;
        }

        // Starting at stage 1 makes state 100 lead into chapter one at 303.
        stage = 1;
        resetCounts();
    }

}
