import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;

/**
 * Canvas for the menus between battles; screenState picks the screen: 3000 main menu, 2000 shop,
 * 2010 buy, 2020 sell, 2800 squad choice, 4000 unit list, 4500 equip menu, 4010 and 4020 weapon
 * and armour lists, 5000 save, 6000 exit, 700 item use.
 */
class BattleCanvas extends Canvas {
    private byte[] scratch = new byte[10];

    private static final int MAX_LEVEL = 6;

    // 单位类型 -> 可装备物品类别
    private static final short[] categoryByType = {0, 2, 0, 0, 0, 1, 2, 1, 2, 0, 0, 1, 0, 0, 0, 0};

    private static final short[] baseDefense = {15, 5, 10, 10, 15, 10, 5, 10, 10, 10, 15, 5, 15, 15, 15};
    private static final short[] attackBase = {3, 2, 4, 4, 3, 5, 2, 5, 2, 3, 2, 4, 3, 3, 3};
    // 每关出战人数
    private static final byte[] animFrames = {1, 5, 5, 5, 6, 6, 6};

    // 商店中可购买的物品
    private static final boolean[] itemSellable = {
            false, true, true, true, false, true, true, true, false, false,
            true, true, true, true, true, false, false, false, false, false,
            true, true, true, true, true, false, false, false, false, false,
            true, true, true, true, true, false, false, false, false, false,
            true, true, true, true, true, false, false, false, false, false,
            true, true, true, true, true, false, false, false, false, false
    };

    // 物品拥有数量（每件物品拥有多少）
    private int[] itemCounts = new int[59];
    // 可见物品ID列表（某些界面专用）
    private int[] itemIds;

    private Image background = null;

    private static final int BACK_KEY = -2;
    String message = null;
    public boolean debugMode = false;

    private final int boardLeft;
    private final int boardHeight;

    private static final String[] menuLabels = {"开始战斗", "商店", "更换装备", "记录进度"};
    private static final String[] actionLabels = {"购买物品", "卖出物品"};
    private static final String[] equipLabels = {"武器装备", "防具装备", "解除装备"};
    private static final String[] yesNoItems = {"是", "否"};

    // 可见行数（用于滚动列表）
    private int visibleRows;
    // 滚动起始偏移
    private int scrollOffset;
    // 主选择光标索引（多个菜单复用）
    private int selectedIndex2;
    // 当前选中的单位索引
    private int cursorY;
    // 金钱
    private int cooldown;
    // 提示框剩余显示帧数
    private int frameCounter;
    // 提示框文本
    private String emptyText;
    // 出战选中标记
    private boolean[] selectedFlags;

    private int frameTick;

    public int screenState;      // 当前界面状态编号
    private int state;
    private int stage;             // 关卡

    private int pendingAction;

    private Graphics3D graphics3D;
    private Light light;

    private final String[] stageNames;
    private Placement[] units;

    private Graphics backBuffer;

    public Image[] itemIcons;
    private Image enemyImage;
    private Image cursorImage;                     // 光标图片
    private Image[] frameImages;
    private Image[] barImages;

    private Image footerImage;                     // 底部区域图片
    private Graphics bufferGraphics;

    private int animFrame, slotCount;




    /**
     * 根据当前界面状态 (screenState) 重新构建可见物品列表
     * - 某些界面会过滤未拥有或不可购买的物品，构建新的 itemIds 数组供界面使用
     */
    private void rebuildVisibleItems() {
        int count = 0;
        // 首先计算可见物品数量
        for (int i = 0; i < 59; i++) {
            if (isVisibleItem(i))
                count++;
        }
        // 根据计数构建 itemIds 数组
        itemIds = new int[count];
        int n = 0;
        for (int i = 0; i < 59; i++) {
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
                // Only ids 1 to 9 that are owned are listed here. Id 0 never shows in this list or
                // in the sell list.
                return i <= 9 && i != 0 && itemCounts[i] > 0;
            case 2010: // 商店购买列表
                // The buy list drops an item once 9 are owned, so buying caps each count at 9.
                return itemSellable[i] && itemCounts[i] < 9;
            case 2020: // 出售列表
                return itemCounts[i] > 0 && i != 0;
            case 4010: { // 装备武器列表
                // The unit's category picks one tier: category 0 shows tier 1, category 1 shows
                // tier 2 and category 2 shows tier 3. Any other category shows every item, owned
                // or not.
                int cat = getItemCategory(cursorY);
                switch (cat) {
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
                // Categories 0 and 1 share tier 4 armour, while category 2 gets tier 5.
                int cat = getItemCategory(cursorY);
                switch (cat) {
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

    private void drawMainMenu2(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[0]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[0], 5, 23, 0);

        // stageNames holds two strings per stage, at stage*2-2 and stage*2-1, so stage must be at
        // least 1 here.
        drawOutlinedText(g, 150, 38, stageNames[stage * 2 - 2]);

        drawOutlinedText(g, 90, 88, menuLabels[0]);
        drawOutlinedText(g, 90, 118, menuLabels[1]);
        drawOutlinedText(g, 90, 148, menuLabels[2]);
        drawOutlinedText(g, 90, 178, menuLabels[3]);

        drawOutlinedText(g, 20, 258, stageNames[stage * 2 - 1]);
        g.setColor(getHighlightColor());
        g.drawString(stageNames[stage * 2 - 1], 20, 270, 0);

        if (cursorImage != null) {
            // Anchor 6 is LEFT|VCENTER. The cursor centre sits 20 px below the top of each 30 px
            // row, so index 2 is drawn at 168 beside the label at 148.
            g.drawImage(cursorImage, 70, selectedIndex2 * 30 + 88 + 20, 6);
        }
        drawFooterButtons(g, 2);
    }

    private void drawStageBriefing(Graphics g) {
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
        drawOutlinedText(g, 90, 98, actionLabels[0]);
        drawOutlinedText(g, 90, 128, actionLabels[1]);
        if (cursorImage != null) {
            // Rows start at 98 and are 30 px apart, so the cursor centre is at 118 for the first
            // row.
            g.drawImage(cursorImage, 70, selectedIndex2 * 30 + 118, Graphics.LEFT | Graphics.VCENTER);
        }
        g.setColor(0x000000);
        g.drawString("钱:" + cooldown, getWidth() - 5, 20, Graphics.TOP | Graphics.RIGHT);

        drawFooterButtons(g, 2);
    }


    // 逻辑与 drawEquipListScreen 相同，仅标题不同
    private void drawItemListScreen(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[3]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[3], 5, 23, 0);

        g.setColor(0x000000);
        g.drawString("钱:" + cooldown, getWidth() - 5, 20, Graphics.TOP | Graphics.RIGHT);

        drawUnitList(g);

        // itemIds must have been built before this screen paints. An empty list omits the
        // right-hand footer image.
        if (itemIds.length > 0)
            drawFooterButtons(g, 2);
        else
            drawFooterButtons(g, 1);

        drawMessage(g);
    }

    private void drawEquipListScreen(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[4]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[4], 5, 23, 0);

        g.setColor(0x000000);
        g.drawString("钱:" + cooldown, getWidth() - 5, 20, Graphics.TOP | Graphics.RIGHT);

        drawUnitList(g);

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
            // Labels sit at 78, 108 and 138, and the cursor centre is 20 px lower: 98, 128 and
            // 158.
            g.drawImage(cursorImage, 80, selectedIndex2 * 30 + 68 + 30, Graphics.LEFT | Graphics.VCENTER);
        }

        g.setColor(0xE6BA7D);
        // 底部区域
        g.fillRect(0, getHeight() - 45 - 20, getWidth(), 42);

        // Bevel over the same 42 px tall strip that was just filled, starting 65 px above the
        // bottom edge.
        drawPanel(g, 0, getHeight() - 45 - 20, getWidth(), 42);

        drawOutlinedText(g, 2, getHeight() - 30 - 25 - 12 + 20 - 20, cityNames[cursorY]);
        g.setColor(0xffff00);
        g.drawString(cityNames[cursorY], 2, getHeight() - 30 - 25 + 20 - 20, 0);

        // ticks and frames are used here as item ids into itemNames and itemStats, and groupX as
        // an index into itemIcons.
        drawOutlinedText(g, 90, getHeight() - 30 - 30 - 12 + 20 - 20, uiLabels[21] + itemNames[units[cursorY].ticks] + " +" + itemStats[units[cursorY].ticks]);
        drawOutlinedText(g, 90, getHeight() - 15 - 30 - 12 + 20 - 20, uiLabels[22] + itemNames[units[cursorY].frames] + " +" + itemStats[units[cursorY].frames]);
        g.drawImage(itemIcons[units[cursorY].groupX], 60, getHeight() - 45 - 15 + 20 - 20, 0);
        drawFooterButtons(g, 2);

        drawMessage(g);
    }

    private void drawSellScreen(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[7]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[7], 5, 23, 0);


        drawItemList(g);

        if (itemIds.length > 0)
            drawFooterButtons(g, 2);
        else
            drawFooterButtons(g, 1);

        // 绘制临时提示信息
        drawMessage(g);
    }

    private void drawBuyScreen(Graphics g) {
        drawFrame(g);

        drawOutlinedText(g, 5, 11, battleMenuItems[8]);
        g.setColor(0xFFFF11);
        g.drawString(battleMenuItems[8], 5, 23, 0);


        drawItemList(g);

        if (itemIds.length > 0)
            drawFooterButtons(g, 2);
        else
            drawFooterButtons(g, 1);

        // 绘制临时提示信息
        drawMessage(g);
    }

    private void drawConfirmScreen(Graphics g) {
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
            // The options are at 138 and 168, so the cursor centre is 158 or 188.
            g.drawImage(cursorImage, 90, selectedIndex2 * 30 + 158, Graphics.LEFT | Graphics.VCENTER);
        }

        drawFooterButtons(g, 2);

        // 绘制临时提示信息
        drawMessage(g);
    }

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
            g.drawImage(cursorImage, 90, selectedIndex2 * 30 + 158, Graphics.LEFT | Graphics.VCENTER);
        }

        drawFooterButtons(g, 2);

        // 绘制临时提示信息
        drawMessage(g);
    }


    private void drawCorners(Graphics g, int bottomY) {
        // 左上角 66×69
        g.setClip(10, 50, 66, 69);
        g.drawImage(background, 10, 50, 0);

        // 右下角 66×69
        g.setClip(getWidth() - 66 - 10, bottomY - 69, 66, 69);
        // The image is drawn 66 px left of the clip, so only its pixels 66 to 131 across fall
        // inside. This shows the image's second cell.
        g.drawImage(background, getWidth() - 66 - 66 - 10, bottomY - 69, 0);

        // 恢复裁剪区
        g.setClip(0, 0, getWidth(), getHeight());
    }


    private void drawFrame(Graphics g) {
        g.setColor(0xC6AA6D);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xE6BA7D);
        g.fillRect(0, 20, getWidth(), 25);

        g.setColor(0xA67A3D);
        g.drawLine(1, 43, getWidth() - 2, 43);
        g.drawLine(getWidth() - 2, 21, getWidth() - 2, 43);
        g.setColor(0xC6AA6D);
        g.drawLine(1, 21, getWidth() - 2, 21);
        g.drawLine(1, 21, 1, 43);

        // The equip menu raises the bottom-right corner to end at y 250 instead of 270.
        drawCorners(g, screenState == 4500 ? 250 : 270);
    }

    private void drawPanel(Graphics g, int x, int y, int width, int height) {
        // A dark line above, light inner lines, then a darker bottom and right edge form a raised
        // border.
        g.setColor(0x000000);
        g.drawLine(x, y - 1, x + width, y - 1);
        g.setColor(0xC6AA6D);
        g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + height - 1);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 1);

        g.setColor(0xA67A3D);
        g.drawLine(x + 1, y + height, x + width - 1, y + height);
        g.drawLine(x + width - 1, y - 1, x + width - 1, y + height);
    }

    private void drawFooterButtons(Graphics g, int mode) {
        // Mode 1 draws only the left image, mode 0 only the right, and mode 2 both. Any other
        // value draws nothing.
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
        if (frameCounter > 0) return;

        // 根据不同菜单状态分支处理光标移动
        switch (screenState) {

            default:
                // 未定义状态，直接跳过
                break;

            case 700: {
                if (up) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (selectedIndex2 < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    selectedIndex2++;
                    // Clamp first, then scroll. The cursor moves one step at a time, so moving
                    // scrollOffset by one keeps the cursor inside the visible rows.
                    if (selectedIndex2 >= itemIds.length) {
                        selectedIndex2 = itemIds.length - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (selectedIndex2 >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }
            case 2000: {
                if (up) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = 0;
                    }
                } else {
                    selectedIndex2++;
                    // 菜单有 2 个选项（0,1），故最大索引是 1
                    if (selectedIndex2 > 1) {
                        selectedIndex2 = 1;
                    }
                }
                break;
            }
            case 2010: {
                if (up) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (selectedIndex2 < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    selectedIndex2++;
                    if (selectedIndex2 >= itemIds.length) {
                        selectedIndex2 = itemIds.length - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (selectedIndex2 >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }
            case 2020: {
                if (up) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (selectedIndex2 < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    selectedIndex2++;
                    if (selectedIndex2 >= itemIds.length) {
                        selectedIndex2 = itemIds.length - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (selectedIndex2 >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }
            case 2800: {
                if (up) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (selectedIndex2 < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    selectedIndex2++;
                    // The squad and unit lists are bounded by slotCount instead of by itemIds.
                    if (selectedIndex2 >= slotCount) {
                        selectedIndex2 = slotCount - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (selectedIndex2 >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }
            case 3000: {
                // 主菜单光标移动，菜单共有 4 项（0,1,2,3）
                if (up) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = 0;
                    }
                } else {
                    selectedIndex2++;
                    if (selectedIndex2 > 3) {
                        // The main menu has four rows, 0 to 3.
                        selectedIndex2 = 3;
                    }
                }
                break;
            }
            case 4000: {
                if (up) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (selectedIndex2 < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    selectedIndex2++;
                    if (selectedIndex2 >= slotCount) {
                        selectedIndex2 = slotCount - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (selectedIndex2 >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }

            case 4010: {
                if (up) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (selectedIndex2 < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    selectedIndex2++;
                    if (selectedIndex2 >= itemIds.length) {
                        selectedIndex2 = itemIds.length - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (selectedIndex2 >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }
            case 4020: {
                if (up) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = 0;
                    }
                    // 若光标超出可见区域上方，则滚动列表
                    if (selectedIndex2 < scrollOffset) {
                        scrollOffset--;
                    }
                } else {
                    selectedIndex2++;
                    if (selectedIndex2 >= itemIds.length) {
                        selectedIndex2 = itemIds.length - 1;
                    }
                    // 若光标超出可见区域下方，则滚动列表
                    if (selectedIndex2 >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                }
                break;
            }
            case 4500: {
                // 装备菜单光标：3 项（0,1,2）
                if (up) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = 0;
                    }
                } else {
                    selectedIndex2++;
                    if (selectedIndex2 > 2) {
                        // The equip menu has three rows: weapon, armour and unequip.
                        selectedIndex2 = 2;
                    }
                }
                break;
            }
            case 5000: {
                if (up) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = 0;
                    }
                } else {
                    selectedIndex2++;
                    if (selectedIndex2 > 1) {
                        // Save and exit confirmations each offer yes or no, so the index stays at
                        // 0 or 1.
                        selectedIndex2 = 1;
                    }
                }
                break;
            }
            case 6000: {
                if (up) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        selectedIndex2 = 0;
                    }
                } else {
                    selectedIndex2++;
                    if (selectedIndex2 > 1) {
                        selectedIndex2 = 1;
                    }
                }
                break;
            }
        }
    }

    // 切换出战成员选中状态
    private void toggleSquadMember() {
        // 提示框显示期间直接返回
        if (frameCounter > 0) return;

        switch (screenState) {
            case 2800: {
                {
                    // 固定出战的成员不能切换
                    if (unlockedFlags[stage][selectedIndex2]) {
                        return;
                    }

                    // 安全检查索引有效性
                    if (selectedIndex2 < selectedFlags.length) {
                        selectedFlags[selectedIndex2] = !selectedFlags[selectedIndex2];
                    }

                    // 统计当前选中人数，防止超过可选上限
                    int count = 0;
                    for (int i = 0; i < selectedFlags.length; i++) {
                        if (selectedFlags[i]) count++;
                    }

                    // 超过上限则撤销选择
                    if (count > animFrames[stage]) {
                        showMessage("出战人数已满");
                        selectedFlags[selectedIndex2] = !selectedFlags[selectedIndex2];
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


    private void confirmSelection() {
        if (frameCounter > 0) return;

        switch (screenState) {

            case 700:
                // 道具使用确认
                if (itemIds.length > 0)
                    applyItem(itemIds[selectedIndex2]);
                break;

            case 2000:
                // 商店菜单：0-购买 / 1-出售
                switch (selectedIndex2) {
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
                    buyItem(itemIds[selectedIndex2]);
                break;

            case 2020:
                // 出售确认
                if (itemIds.length > 0)
                    sellItem(itemIds[selectedIndex2]);
                break;

            case 2800:
                // 出战确认：合法人数才允许进入战斗
                if (validateSquad()) {
                    startBattle();
                }
                break;

            case 3000:
                switch (selectedIndex2) {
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
                // unit's category, and the detail panel reads units[cursorY].
                cursorY = selectedIndex2;
                enterScreen(4500);
                break;

            case 4010:
                if (itemIds.length > 0) {
                    equipPrimary();
                }
                break;

            case 4020:
                if (itemIds.length > 0)
                    equipSecondary();
                break;

            case 4500:
                // 装备菜单: 武器 / 防具 / 解除装备
                switch (selectedIndex2) {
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
                if (selectedIndex2 == 0) {
                    saveGame();
                    showMessage("保存成功");
                } else {
                    enterScreen(3000);
                }
                break;

            case 6000:
                if (selectedIndex2 == 0) {
                    // Choosing yes leaves the menus. The loading music starts, frame and state
                    // counters reset, and debug mode is switched off before refresh.
                    screenState = 51;
                    playMidi("/Loading.mid", -1);
                    frameTick = 0;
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


    private void goBack() {
        // 提示框显示期间不响应返回
        if (frameCounter > 0) return;
        switch (screenState) {
            case 3000:
                enterScreen(6000);
                break;
            case 700:
                // Sets the state directly rather than through enterScreen, so no list is rebuilt
                // on the way back.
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
                // Resets the chosen unit so the next visit starts at the first one.
                cursorY = 0;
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
    private int getItemCategory(int cursor) {
        return categoryByType[units[cursor].groupX];
    }

    /**
     * Ids 0 to 9 are tier 0, then each block of ten ids is one tier: 10 to 19 is tier 1, up to 50
     * to 59 as tier 5. For example, id 37 gives tier 3. Ids of 60 or more fall back to 0.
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
        // The count only falls inside drawMessage, so every input handler stays blocked until a
        // screen that calls drawMessage has been painted 8 times.
        frameCounter = 8;
        emptyText = msg;
    }

    // 绘制中央提示框（如果 frameCounter > 0）
    private void drawMessage(Graphics g) {
        if (frameCounter <= 0) return;
        g.setColor(0xFFEE88);
        // A 120 by 20 px box centred 2 px left of the middle, with its text anchored at the top
        // centre.
        g.fillRect(getWidth() / 2 - 62, getHeight() / 2 - 30, 120, 20);
        g.setColor(0x000000);
        g.drawRect(getWidth() / 2 - 62, getHeight() / 2 - 30, 120, 20);
        g.setColor(0xAA);
        g.drawString(emptyText, getWidth() / 2, getHeight() / 2 - 29, Graphics.TOP | Graphics.HCENTER);
        // One tick per paint is what ends the message and unblocks input.
        frameCounter--;
    }


    // 购买物品（从商店）
    private void buyItem(int itemId) {
        if (cooldown >= itemPrices[itemId]) {
            cooldown -= itemPrices[itemId];
            itemCounts[itemId] += 1;
            rebuildVisibleItems();
            // The bought item can drop out of the list when its count reaches 9, so the cursor is
            // pulled back inside the shorter list.
            if (selectedIndex2 >= itemIds.length)
                selectedIndex2 = itemIds.length - 1;
        } else {
            showMessage(uiLabels[14]);
        }
    }

    // 出售物品（获得半价）
    private void sellItem(int itemId) {
        if (itemCounts[itemId] > 0) {
            // Integer division, so a price of 25 pays 12.
            cooldown += itemPrices[itemId] / 2;
            itemCounts[itemId] -= 1;
            rebuildVisibleItems();
            // Selling the last copy removes the item from the list, so the cursor is clamped to
            // the new length.
            if (selectedIndex2 >= itemIds.length)
                selectedIndex2 = itemIds.length - 1;
        }
    }


    // 确认出战，进入战斗状态
    private void startBattle() {
        onStateEnter();

        // The chosen members are gathered before the level is set up. The screen and state switch
        // to battle only after that setup.
        collectSelectedIndices();

        setupLevel(bufferGraphics);

        screenState = 1600;

        state = 100;
    }


    private void loadCornerImage() {
        try {
            // Loaded once and kept. On failure, background stays null, and drawCorners cannot draw
            // with a null image.
            if (background == null) {
                background = Image.createImage("/zzimg.png");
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
        // selectedFlags, so unlockedFlags[stage] must be at least that long.
        for (int i = 0; i < selectedFlags.length; i++) {
            selectedFlags[i] = unlockedFlags[stage][i];
        }
    }

    // 验证当前出战人数是否符合要求
    private boolean validateSquad() {
        int count = 0;
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i]) count++;
        }
        // Needs exactly animFrames[stage] members. More is already prevented by toggleSquadMember,
        // so in practice this rejects too few. For example, stage 4 needs 6.
        if (count == animFrames[stage]) return true;
        showMessage("出战人数不足");
        return false;
    }
}
