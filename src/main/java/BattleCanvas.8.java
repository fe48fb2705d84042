import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;

/**
 * 战棋游戏核心 Canvas 实现，负责游戏状态机与画面绘制。
 */
class BattleCanvas extends Canvas 
{
    private static final int BACK_KEY = -2;
    private int menuY = 320;
    private static final int highlightColor = 0xE6BA7D;
    private static final int COLOR_TEAL = 0xA67A3D;
    private static final int COLOR_WHITE = 0xFFAAFF;

    private static final int MAX_LEVEL = 6;
    //不同单位类型对应的属性
    private static final short[] attackRange = {0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0};
    /**
     * Per-type tables indexed by a unit's groupX, so groupX must stay below 15; attackRange alone
     * has a 16th entry.
     */
    private static final short[] baseHp = {120, 80, 150, 150, 120, 100, 80, 120, 80, 120, 150, 100, 350, 300, 300};
    private static final short[] baseMp = {100, 150, 0, 0, 100, 0, 150, 0, 150, 100, 0, 0, 250, 200, 200};
    private static final short[] baseAttack = {30, 25, 35, 35, 30, 40, 25, 40, 25, 30, 35, 40, 30, 30, 30};
    private static final short[] baseDefense = {15, 5, 10, 10, 15, 10, 5, 10, 10, 10, 15, 5, 15, 15, 15};
    private static final short[] enemyExp = {20, 15, 25, 25, 30, 20, 15, 20, 15, 20, 25, 20, 25, 25, 25};
    private static final short[] enemyGold = {10, 25, 0, 0, 10, 0, 25, 0, 25, 10, 0, 0, 20, 20, 20};
    private static final short[] attackBase = {3, 2, 4, 4, 3, 5, 2, 5, 2, 3, 2, 4, 3, 3, 3};
    private static final short[] defenseBase = {2, 2, 2, 2, 2, 1, 2, 1, 2, 2, 2, 1, 2, 2, 2};
    private static final byte[] animFrames = {1, 5, 5, 5, 6, 6, 6};


    long startTime; //long 长整型变量，两个作用，一是判断是否第一次进入屏幕，二是记录系统所经过的毫秒数
    boolean firstPaint = true; // 是否第一次绘制画面
    public boolean debugMode = false;
    private final int boardTop;
    private final int boardLeft;
    private static final String[] menuLabels = {"开始战斗", "商店", "更换装备", "记录进度"};
    private int visibleRows;
    private boolean[] selectedFlags;
    public int screenState;    // 当前画面状态

    public boolean hardMode; // 画面隐藏时为true
    private int state;
    private final int lineHeight2;
    private int currentUnit;
    private int stage; //当前的关数
    private int pendingAction;
    private int cursorX;
    private int cursorY2;
    private byte initFlag;
    private boolean musicOn;
    private Graphics3D graphics3D;
    private World scene;
    private int canvasHeight;
    private int lineHeight;
    private int damage;
    private int scanIndex;
    private int actionTotal;
    private int animStep;
    private Placement[] units;
    private Placement spareUnit;
    private LevelGrid levelGrid;
    private int focusedIndex;
    private Graphics backBuffer;
    private Image bufferImage;
    public Image[] itemIcons;
    private Image background3;
    private Image enemyImage; 
    Image iconImage;
    Image bgImage;
    Sprite menuStrip;
    private Image heroImage;
    private Image buttonImage;
    private Image cursorImage;
    private Image[] frameImages;
    private Image[] iconImages;
    private Image[] barImages;
    private Image footerImage;
    private Image[] effectImages;
    private Image logoImage;
    private Image helpImage;
    private Graphics bufferGraphics; 
    int screenHeight;
    int screenWidth;
    private int animFrame;
    private int offsetY;
    private int offsetX;
    private Image titleBg;
    private Image overlayImage;
    Image footerImage2;
    private int unitImageCount;
    private int unitCount;
    private int auxValue;
    private int menuCursor;
 
    //paint中用到
    private void drawLoadingBar(Graphics g, int n)
    {
        // Bar geometry is fixed: the outline spans x 59–181, so its inside is 121 px wide from x
        // 60, and 46 + n fills it exactly at n = 75.
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL));   //设置字体为等宽小字体
        g.setColor(0);                                                    //背景色为黑色
        g.fillRect(0, 0, this.getWidth(), this.getHeight());              //填充黑色矩形
        g.setColor(255, 255, 255);                                        //字体颜色为白色
        g.drawString("正在读取..", this.getWidth() / 2, 120, Graphics.TOP | Graphics.HCENTER);  //显示正在读取
        g.drawRect(59, 159, 122, 9);                                      //画矩形
        g.setColor(200, 0, 0);                                            //填充为红色
        g.fillRect(60, 160, 46 + n, 8);                                   //从x=60,y=160,填充46+n像素画面
    }

    private void updateUnitTurn(Graphics g)
    {
        switch(state)
        {
            case 0:
                // Only types 5–8 can choose pendingAction 4 or 5; every other type picks between 1
                // and 2. chooseMoveTarget returning -1 ends the move, and 3 always becomes
                // pendingAction 1.
                if((units[currentUnit].groupX > 4) && (units[currentUnit].groupX < 9))
                {      //单位的类型在5-8之间
                    if((units[currentUnit].kind > 30) && (randomInRange(0, 12) % 3) != 0 && (units[currentUnit].groupY >> 8) > 2 && units[currentUnit].groupX == 4)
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
                            pendingAction = 5;
                        }
                    }
                    else if((units[currentUnit].kind > 30) && (randomInRange(0, 12) % 2) != 0)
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
                } //end if -> (units[currentUnit].groupX > 4) && (units[currentUnit].groupX < 9)
                else
                {
                    // Here the result goes straight into pendingAction, and -1 leads to state 200
                    // under 1300, which marks the current unit as done instead of searching for
                    // the next ready unit.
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
                // The cursor follows the moving unit each frame. When stepPiece reports 1, damage
                // is used as a countdown of extra frames before control returns to 1300 with state
                // 0.
                int moveResult = stepPiece();
                cursorX = units[currentUnit].x;       //快速跳到移动单位位置
                cursorY2 = units[currentUnit].y;
                drawBoard(backBuffer);
                drawUnitInfo(backBuffer, currentUnit);
                drawFooter(g);
                drawLogo(g);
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

    private void drawAttackAnim(Graphics g)
    {
        // The increment runs before every check, so a state set to N is first drawn as N+1 and the
        // frame index starts at 0: after state 200 the next call draws frame 0 of effect 1 or 2.
        state++;
        // Below 100 only the pendingAction from updateUnitTurn is read; each case jumps state to
        // the start of its animation range and draws nothing more this frame.
        if(state < 100)
        {
            drawLogo(g);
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
            // A unit whose attackRange is 2 plays effect 2, every other range plays effect 1.
            if((attackRange[units[currentUnit].groupX]) == 2)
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

    private void updateUnitSelection(Graphics g)
    {
        switch(state)
        {
            case 0:
                // damage holds the found unit's index here, not a hit amount; 150–154 then read it
                // as that index.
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
                drawLogo(g);
                break;

            // Four frames of blinking: even states show the unit and odd states hide it, 150 on,
            // 151 off, 152 on, 153 off.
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
                drawLogo(g);
                break;
            // The blink ends with the unit hidden for good and its grid cell cleared before the
            // search restarts at state 0.
            case 154:
                units[damage].active = (state % 2 == 0);
                units[damage].active = false;
                levelGrid.clearValue(units[damage].x, units[damage].y);
                drawBoard(backBuffer);
                drawUnitInfo(backBuffer, -1);
                drawFooter(g);
                drawLogo(g);
                state = 0;
                break;
            case 200:
                // Clears the two low flag bits and then sets bit 0, so 0x0106 becomes 0x0105.
                units[currentUnit].value = ((units[currentUnit].value) & 0xfffc) | 1;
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
            // Clears the two low flag bits on every active unit before control goes back to
            // screenState 300.
            case 300:
                scanIndex = 0;
                while(scanIndex < unitCount)
                {
                    if(units[scanIndex].active)
                    {
                        units[scanIndex].value = (units[scanIndex].value) & 0xfffc;
                    }
                    scanIndex++;
                }
                screenState = 300;
                state = 0;
                break;
        }
    }

    private void drawResultScreen(Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL));
        switch(state)
        {
            // Case 0 falls through on purpose: the reward, stage increment and 4 s pause happen
            // once, while states 1–3 only redraw.
            case 0:
                addReward();
                stage++;
                debugMode = false;
            case 1:
            case 2:
            case 3:
                if(stage < 7)
                {
                    drawLogo(g);
                    g.translate(offsetX, offsetY);
                    drawSelectionBox(g, 35, 22, lineHeight * 6, lineHeight * 3 + 20);
                    if(titleBg == null)
                    {
                        try
                        {
                            titleBg = Image.createImage("/shengli.png");
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // The victory image is dropped right after drawing to free memory, so each of
                    // states 0–3 loads it again.
                    g.drawImage(titleBg, 0, 0, 20);
                    titleBg = null;
                    drawOutlinedText(g, 50, 19, "我军胜利");
                    drawOutlinedText(g, 50, 39, "正在载入关卡");
                    drawOutlinedText(g, 50, 59, "请稍候…");
                }
                try
                {
                    if(state == 0)
                    {
                        Thread.sleep(4000L);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                state++;
                break;
            // After state 4 the next stage is set up through screenState 200.
            case 4:
                screenState = 200;
                state = 0;
                playMidi("/Demo.mid", -1);
                break;
            case 100:
            case 200:
                g.translate(offsetX, offsetY);
                clearBlack(g);
                if(overlayImage == null)
                {
                    try
                    {
                        overlayImage = Image.createImage("/jieshu.png");
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                g.drawImage(overlayImage, 0, 0, 20);
                drawOutlinedText(g, 80, (this.getHeight() - 7) / 2 - 20, "游戏结束");
                drawOutlinedText(g, 10, this.getHeight() - 30 - 20, "请按任意键");
                drawOutlinedText(g, 10, this.getHeight() - 30, "返回菜单重战杀场...");
                // This sleep runs on every repaint while the game-over screen is shown.
                try
                {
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
     * Every stat is base + (groupY >> 8) * growth, the same formula in every case branch. Example:
     * HP for groupX 0 with groupY >> 8 equal to 3 is 120 + 3*20 = 180. Attack adds
     * itemStats[ticks] and defense adds itemStats[frames]. A type outside 0–3 returns 0.
     */
    private int getUnitStat(int index, int type)
    {
        switch(type)
        {
            // HP growth reads enemyExp and MP growth reads enemyGold, so changing reward values
            // also changes these stats.
            case 0:     //血量
                switch(units[index].groupX)
                {
                    case 10:
                    case 11:
                    case 12:
                        return baseHp[units[index].groupX] + (units[index].groupY >> 8) * enemyExp[units[index].groupX];
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return baseHp[units[index].groupX] + (units[index].groupY >> 8) * enemyExp[units[index].groupX];
                    default:
                        return baseHp[units[index].groupX] + (units[index].groupY >> 8) * enemyExp[units[index].groupX];
                }
            case 1:     //蓝量
                switch(units[index].groupX)
                {
                    case 10:
                    case 11:
                    case 12:
                        return baseMp[units[index].groupX] + (units[index].groupY >> 8) * enemyGold[units[index].groupX];
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return baseMp[units[index].groupX] + (units[index].groupY >> 8) * enemyGold[units[index].groupX];
                    default:
                        return baseMp[units[index].groupX] + (units[index].groupY >> 8) * enemyGold[units[index].groupX];
                }
            case 2:     //攻击力
                switch(units[index].groupX)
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
                        return baseAttack[units[index].groupX] + (units[index].groupY >> 8) * attackBase[units[index].groupX] + itemStats[units[index].ticks];
                    default:
                        return baseAttack[units[index].groupX] + (units[index].groupY >> 8) * attackBase[units[index].groupX] + itemStats[units[index].ticks];
                }
            case 3:     //防御力
                switch(units[index].groupX)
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
                        return baseDefense[units[index].groupX] + (units[index].groupY >> 8) * defenseBase[units[index].groupX] + itemStats[units[index].frames];
                    default:
                        return baseDefense[units[index].groupX] + (units[index].groupY >> 8) * defenseBase[units[index].groupX] + itemStats[units[index].frames];
                }
        } //End switch (type)
        return 0;
    }


    //paint中用到
    private void renderScene(Graphics g)
    {
        try
        {
            if(scene == null)
            {
                initScene();
            }
            // releaseTarget sits in finally so the Graphics is released from Graphics3D even when
            // render throws, before the 2D menu is drawn on it.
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
        drawMainMenu(g);
    }
 
    public void paint(Graphics g) {
       this.bufferGraphics = g;
       // The clip is fixed at 240x320 whatever the real canvas size is.
       g.setClip(0, 0, 240, 320);

       try {
          switch(this.screenState) {
          case -888:
          case -444:
             g.setColor(16777215);
             g.fillRect(0, 0, this.getWidth(), this.getHeight());
             this.footerImage2 = this.screenState == -888 ? Image.createImage("/cmcc.png") : Image.createImage("/mbox.png");
             g.drawImage(this.footerImage2, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
             break;
          case 17:
             // The back buffer is made only once, and the 2000 ms delay before switching to 21 is
             // counted from this first paint.
             if (this.firstPaint) {
                this.bufferImage = Image.createImage(this.getWidth(), this.getHeight());
                this.backBuffer = this.bufferImage.getGraphics();
                this.firstPaint = false;
                this.startTime = System.currentTimeMillis();
                System.gc();
             }

             if (System.currentTimeMillis() - this.startTime > 2000L) {
                this.screenState = 21;
                playMidi("/Loading.mid", -1);
             }
             break;
          case 20:
             ++this.screenState;
             break;
          // Takes three paints: state 1 loads bar slots 5–6, and state 2 switches to 50. Because
          // state is reset to 0 and then incremented, screen 50 starts with state 1. startTime is
          // zeroed so case 50 can detect its first frame.
          case 21:
             System.gc();

             try {
                if (this.state == 1) {
                   // The 8-slot array is created here; case 52 fills slots 0–4 of it, so that case
                   // depends on this one having run.
                   this.barImages = new Image[8];

                   for(int i = 5; i < 7; ++i) {
                      this.barImages[i] = Image.createImage("/b" + i + ".png");
                   }

                   this.footerImage = Image.createImage("/bx.png");
                }

                if (this.state == 2) {
                   this.screenState = 50;
                   this.state = 0;
                }
             } catch (Exception e) {
                e.printStackTrace();
             }

             this.startTime = 0L;
             ++this.state;
             break;
          case 50:
             if (this.startTime == 0L) {
                // damage is cleared here; case 58 reads it, and 1 means load a saved game instead
                // of starting a new one.
                this.damage = 0;
                g.drawImage(background3, 0, 0, 0);
                g.setColor(255, 255, 255);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL));
                this.startTime = System.currentTimeMillis();
             }
             break;
          case 51:
             this.debugMode = true;
             this.renderScene(g);
             break;
          case 52:
             background3 = null;
             this.menuStrip = null;
             this.bgImage = null;
             // One Placement per unitCount, plus one spare outside the array.
             this.units = new Placement[this.unitCount];

             // Each loading step draws the bar with a larger n; 75 fills it completely.
             for(int i = 0; i < this.unitCount; ++i) {
                this.units[i] = new Placement();
             }

             this.spareUnit = new Placement();
             this.drawLoadingBar(g, 5);

             try {
                for(int i = 0; i < 5; ++i) {
                   this.barImages[i] = Image.createImage("/b" + i + ".png");
                }

                this.footerImage = Image.createImage("/bx.png");
             } catch (Exception e) {
                e.printStackTrace();
             }

             this.drawLoadingBar(g, 20);
             this.levelGrid = new LevelGrid();
             ++this.screenState;
             break;
          case 53:
             background3 = null;
             this.enemyImage = null;
             System.gc();
             this.drawLoadingBar(g, 30);
             ++this.screenState;
             break;
          case 54:
             try {
                this.itemIcons = new Image[32];

                // Icon i goes to slot i from "i0" and to slot 16+i from "i1", e.g. 3 gives
                // "/30.png" at 3 and "/31.png" at 19, so unitImageCount must not exceed 16.
                for(int i = 0; i < this.unitImageCount; ++i) {
                   this.itemIcons[i] = Image.createImage("/" + i + "0.png");
                   this.itemIcons[16 + i] = Image.createImage("/" + i + "1.png");
                }
             } catch (Exception e) {
                e.printStackTrace();
             }

             this.drawLoadingBar(g, 40);
             ++this.screenState;
             break;
          case 55:
             try {
                this.iconImages = new Image[8];

                for(int i = 0; i < 8; ++i) {
                   this.iconImages[i] = Image.createImage("/i" + i + ".png");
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
                this.logoImage = Image.createImage("/p0.png");
                this.heroImage = Image.createImage("/p2.png");
                this.buttonImage = Image.createImage("/p3.png");
                this.helpImage = Image.createImage("/p4.png");
                System.gc();
                this.levelGrid.tiles[0] = Image.createImage("/map0.png");
                this.levelGrid.tiles[1] = Image.createImage("/map1.png");
                this.levelGrid.tiles[2] = Image.createImage("/map2.png");
                this.levelGrid.tiles[3] = Image.createImage("/map3.png");
             } catch (Exception e) {
                e.printStackTrace();
             }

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
          case 60:
             this.drawHelpPage(this.backBuffer, this.animFrame);
             this.drawLogo(g);
             break;
          // Falls through on purpose: a new game runs initGame once and then takes the same setup
          // as a stage start.
          case 100:
             this.initGame();
             this.screenState = 200;
          case 200:
             this.cursorX = 5;
             this.cursorY2 = 6;
             // Picks the stage's entry state, e.g. stage 1 gives 300, then hands off to 1600.
             this.state = (this.stage + 2) * 100;
             this.screenState = 1600;
             this.canvasHeight = this.getHeight();
             this.drawLoadingBar(g, 75);
             break;
          case 300:
             this.updateState(g);
             break;
          case 400:
             this.runTurn(g);
             break;
          case 500:
             this.paintByState(g);
             break;
          case 600:
             if (this.initFlag == 0) {
                this.initFlag = 1;
             }

             this.updateUnitAction(g);
             break;
          case 700:
             this.paintAnimation(g);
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
          case 1700:
             this.drawPanel(g, 0, 0, 100);
             this.drawCorners(g, 260);
             g.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL));
             this.drawOutlinedText(g, 80, 57, "1.继续游戏");
             this.drawOutlinedText(g, 80, 87, "2.重新开始");
             this.drawOutlinedText(g, 80, 117, "3.音乐：" + (this.musicOn ? "开" : "关"));
             this.drawOutlinedText(g, 80, 147, "4.游戏帮助");
             this.drawOutlinedText(g, 80, 177, "5.退出游戏");
             // The cursor y is 72 + menuCursor*30, 15 px below each option row at 57, 87, 117 and
             // so on.
             this.drawImageAt(g, 60, 20 + this.menuCursor * 30 + 52, this.cursorImage);
             break;
          case 2000:
             this.drawShopMenu(g);
             break;
          case 2010:
             this.drawItemListScreen(g);
             break;
          case 2020:
             this.drawEquipListScreen(g);
             break;
          case 2800:
             this.drawStageBriefing(g);
             break;
          case 3000:
             this.drawMainMenu2(g);
             break;
          case 4000:
             this.drawSquadScreen(g);
             break;
          case 4010:
             this.drawSellScreen(g);
             break;
          case 4020:
             this.drawBuyScreen(g);
             break;
          case 4500:
             this.drawEquipDetail(g);
             break;
          case 5000:
             this.drawConfirmScreen(g);
             break;
          case 6000:
             this.drawConfirmExitScreen(g);
          }
          return;
       } catch (Exception e) {
          e.printStackTrace();
       }
    }



     public void drawMainMenu(Graphics graphics) {
        graphics.clipRect(0, 0, screenWidth, screenHeight);
        // The menu images load once. The source image is released after the strip is cut into
        // 87x19 frames.
        if (menuStrip == null)
        {
            try 
            {
                iconImage = Image.createImage("/menuindex.png");         
                menuStrip = Sprite.create(iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), 87, 19);    
                iconImage = null;
                bgImage = Image.createImage("/menukuang.png");
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
        graphics.drawImage(bgImage, screenWidth / 2, menuY, Graphics.TOP | Graphics.HCENTER);
        // Rows 0–4 map to strip pairs 0,1,(2 or 3),4,5: row 2 shows pair 2 when music is on and
        // pair 3 when off, and rows past it shift up by one. Frame tmp*2 is drawn for the focused
        // row and tmp*2+1 for the others, so row 4 uses frames 10 and 11.
        for (int i = 0; i < 5; i++)
        {
            int tmp = i;
            if (i == 2) 
            {
                tmp = musicOn ? 2 : 3;
            }
            else if (i > 2)
            {
                tmp = i + 1;
            }
            if (focusedIndex != i) 
            {
                menuStrip.paint(graphics, tmp * 2 + 1, screenWidth / 2, 90 + i * 30, Graphics.TOP | Graphics.HCENTER);
            } 
            else 
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The box eases toward the focused row at 87 + i*30 by a sixth of the gap, aimed
                // 20 past the target so it still moves when close, then clamps. Example: row 1
                // (target 117) from 320 gives 320 - (320-97)/6 = 283; from 87 it gives 87 +
                // (137-87)/6 = 95.
                if (menuY < 87 + i * 30) 
                {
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
                menuStrip.paint(graphics, tmp * 2, screenWidth / 2, 90 + i * 30, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public void onIdle() 
    {
    }

    public void hideNotify() 
    {
        // Set while the canvas is hidden and cleared when it is shown again.
        hardMode = true;
    }

    public void showNotify() 
    {
        hardMode = false;
    }
 
}
