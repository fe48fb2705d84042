import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws battle actions one frame per call, plus the skill menu. units[currentUnit] is the attacker
 * and units[targetUnit] the target.
 */
class BattleCanvas extends Canvas {
    /**
     * This is indexed together with barOffsets by drawSkills: entry i is shown as a name and
     * barOffsets[i] as its cost. Lists start at 0, 2 or 4 depending on the unit type.
     */
    private final String[] skillNames = {"\u91cd\u51fb", "\u81f4\u547d\u4e00\u51fb", "\u9cef\u7fbd\u672f",
            "\u5723\u9b54\u5149\u8f89", "\u708e\u7206\u672f", "\u5149\u7206\u672f", "...", "...", "..."};
    /**
     * This uses the same index as skillNames and is printed after the label in the skill list.
     */
    private final short[] barOffsets = {30, 80, 30, 70, 40, 70};
    /**
     * This is indexed by Placement.value, so value must be 0..15. Entry 1 (types 5, 7, 11) makes
     * getClassFactor return 2.
     */
    private static final short[] categoryByType = {0, 2, 0, 0, 0, 1, 2, 1, 2, 0, 0, 1, 0, 0, 0, 0};
    /**
     * This is indexed by value. Role 3 (types 1, 6, 8) selects an alternate skill list. Roles 1
     * and 2 choose which message drawSkills shows when there is no list.
     */
    private static final short[] roleByType = new short[]{0, 3, 1, 1, 0, 2, 3, 2, 3, 0, 1, 2, 0, 0, 0, 0};
    public int delay = 100;
    public boolean debugMode = false;
    private final int boardTop;
    public int screenState;
    private int state;
    private int battleState;
    private int currentUnit;
    private int targetUnit;
    private int panelX2;
    private int lineHeight;
    private int panelX;
    private int damage;
    private int actionTotal;
    private int animStep;
    private Placement[] units;
    private Graphics backBuffer;
    public Image[] itemIcons;
    private Image[] frameImages;
    private Image[] iconImages;
    private Image[] effectImages;
    private int offsetY;
    private int offsetX;
    private int pendingIndex;

    // Draws one frame of the animation for the given battle action
    private void drawAction(Graphics graphics, int frame, int action) {
        int baseY = 100;
        int originX = panelX2 + 50;
        // The status panel goes into backBuffer, not into graphics, and only on frame 0.
        if (frame == 0) {
            drawStatusPanel(backBuffer, action);
        }

        drawFooter(graphics);
        drawLogo(graphics);
        // Footer and logo are drawn before this shift and stay in place. Everything below is
        // relative to (offsetX, offsetY), and the shift is not undone before the method returns.
        graphics.translate(offsetX, offsetY);

        // With baseY 100, rowY is 93 for unit icons and rowY2 is 108 for low projectiles.
        int rowY = baseY - 7;
        int rowY2 = rowY + 15;

        // Each action runs a fixed frame timeline, driven by the frame number the caller passes.
        // Actions not listed here draw only the footer and logo.
        switch (action) {
            // Actions 0 and 4 play in steps. On frames 0-4 the attacker steps right 6 px a frame,
            // from originX-45 to originX-21. Frame 5 shows the strike pose at originX-15 with the
            // target pushed 2 px. On frames 6-8 the attacker steps back, from originX-27 to
            // originX-39. Frame 9 computes damage, and 10-11 show it. Frame 12 sets screenState
            // 600 and state -1. Action 4 differs only in the hit overlay.
            case 0:
            case 4: {
                if (frame == 0) {
                    delay = 50;
                }
                if (frame < 5) {
                    // itemIcons[value] is the normal pose and itemIcons[value + 16] the strike
                    // pose, so with value up to 15 itemIcons needs 32 entries.
                    graphics.drawImage(itemIcons[units[currentUnit].value], originX - 45 + frame * 6,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                } else if (frame == 5) {
                    graphics.drawImage(itemIcons[units[currentUnit].value + 16],
                            originX - 45 + frame * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value],
                            originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);

                    if (action == 4) {
                        graphics.drawImage(frameImages[6], originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(effectImages[0], originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 5, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (frame < 9) {
                    graphics.drawImage(itemIcons[units[currentUnit].value],
                            originX - 21 - (frame - 5) * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    if (action == 4) {
                        graphics.drawImage(frameImages[6], originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(effectImages[0], originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 5, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    graphics.drawImage(itemIcons[units[currentUnit].value], originX - 45, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    // Frame 9 only computes the damage. The number appears from frame 10 on, and
                    // also on any frame past 12 if the caller keeps going.
                    switch (frame) {
                        case 9: {
                            delay = 300;
                            damage = (getUnitStat(currentUnit, 2) - getUnitStat(targetUnit, 3) + 0);
                            if (action == 4) {
                                damage = calcDamage(currentUnit, targetUnit, action);
                            } else {
                                damage = calcDamage(currentUnit, targetUnit, action);
                            }
                            // Moves the attacker's groupY by a step based on how far the target's
                            // upper part (groupY >> 8) is above the attacker's. The step is
                            // clamped to 1..20. Example: target 5 and attacker 3 give 2*(5-3+2)+8
                            // = 16. Equal values give 12. An attacker 6 higher gives 0, which is
                            // raised to 1. The step lands in the low 8 bits and carries into the
                            // upper part once those pass 255.
                            animStep = 2 * ((units[targetUnit].groupY >> 8) - (units[currentUnit].groupY >> 8) + 2) + 8;
                            animStep = animStep > 20 ? 20 : animStep;
                            animStep = animStep < 1 ? 1 : animStep;
                            Placement obj = units[currentUnit];
                            obj.groupY = obj.groupY + animStep;
                            break;
                        }
                        case 12:
                            screenState = 600;
                            state = -1;
                            break;
                        default:
                            drawOutlinedText(graphics, originX + 20, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }
            // Action 1 puts the target on the left. The attacker slides left 5 px a frame, from
            // originX+15 to originX-10, strikes at originX-15 on frame 6, and returns through
            // frame 11. Damage is computed on 12 and shown on 13-14. Frame 15 sets screenState
            // 1300 and state 0. groupY is not changed.
            case 1: {
                if (frame == 0) {
                    delay = 50;
                }

                if (frame < 6) {
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[currentUnit].value],
                            originX + 15 - frame * 5, rowY, Graphics.TOP | Graphics.LEFT);
                } else if (frame == 6) {
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[currentUnit].value + 16], originX - 15,
                            rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX - 45 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                } else if (frame < 12) {
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[currentUnit].value],
                            originX - 15 + (frame - 6) * 5, rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX - 45 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[currentUnit].value],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    switch (frame) {
                        case 12:
                            delay = 300;
                            damage = calcDamage(currentUnit, targetUnit, action);
                            break;
                        case 15:
                            screenState = 1300;
                            state = 0;
                            break;
                        default:
                            drawOutlinedText(graphics, originX - 40, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }
            // Frame 0 keeps the previous delay, and every later frame resets it to 50, so the 300
            // set on frame 16 is the only long value. Projectile frameImages[5] flies left from
            // originX+10 (frame 3) to originX-10 (frame 7). The target shifts from originX-40 to
            // originX-45 on frame 8.
            case 2: {
                if (frame == 0) {
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[currentUnit].value],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                } else {
                    delay = 50;
                    if (frame < 3) {
                        graphics.drawImage(itemIcons[units[targetUnit].value], originX - 40,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(itemIcons[units[currentUnit].value + 16],
                                originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                    } else if (frame < 8) {
                        graphics.drawImage(itemIcons[units[targetUnit].value], originX - 40,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(itemIcons[units[currentUnit].value + 16],
                                originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                        graphics.drawImage(frameImages[5], originX + 15 - (frame - 2) * 5, rowY + 10,
                                Graphics.TOP | Graphics.LEFT);
                    } else if (frame < 12) {
                        graphics.drawImage(itemIcons[units[targetUnit].value], originX - 45,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(itemIcons[units[currentUnit].value],
                                originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                        graphics.drawImage(effectImages[0], originX - 45 + 2, rowY,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX - 33, rowY,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX - 33, rowY + 5,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(itemIcons[units[targetUnit].value], originX - 45,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(itemIcons[units[currentUnit].value],
                                originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                        switch (frame) {
                            case 12:
                                damage = calcDamage(currentUnit, targetUnit, action);
                                break;
                            case 16:
                                screenState = 1300;
                                state = 0;
                                delay = 300;
                                break;
                            default:
                                drawOutlinedText(graphics, originX - 40, rowY,
                                        new StringBuffer().append(damage).append("").toString());
                                break;
                        }
                    }
                }
                break;
            }
            // This follows action 0, except that frame 9 advances battleState. Values 1 and 2 set
            // state 610, while a third step wraps it to 0 and leaves state as it was. Damage comes
            // on frame 10 and the end on 13.
            case 3: {
                if (frame == 0) {
                    delay = 50;
                }
                if (frame < 5) {
                    graphics.drawImage(itemIcons[units[currentUnit].value],
                            originX - 45 + frame * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                } else if (frame == 5) {
                    graphics.drawImage(itemIcons[units[currentUnit].value + 16],
                            originX - 45 + frame * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value],
                            originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX + 15 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                } else if (frame < 9) {
                    graphics.drawImage(itemIcons[units[currentUnit].value],
                            originX - 21 - (frame - 5) * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX + 15 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(itemIcons[units[currentUnit].value], originX - 45, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                    switch (frame) {
                        case 9:
                            this.battleState++;
                            if (this.battleState > 2) {
                                this.battleState = 0;
                                break;
                            } else {
                                this.state = 610;
                                break;
                            }
                        case 10:
                            delay = 300;
                            damage = calcDamage(currentUnit, targetUnit, action);
                            // This is the same step as the other hit frames but without the +2
                            // inside the brackets, so equal upper parts give 8 instead of 12.
                            animStep = 2 * ((units[targetUnit].groupY >> 8) - (units[currentUnit].groupY >> 8)) + 8;
                            animStep = animStep > 20 ? 20 : animStep;
                            animStep = animStep < 1 ? 1 : animStep;
                            Placement placement = units[currentUnit];
                            placement.groupY += animStep;
                            break;
                        case 13:
                            screenState = 600;
                            state = -1;
                            break;
                        default:
                            drawOutlinedText(graphics, originX + 20, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }
            // Frames 1-2 drop frameImages[0] from rowY-40 to rowY-35. Frames 3-5 show
            // frameImages[1], shifted 1 px on odd frames. Damage comes on frame 6 and the end on
            // 9.
            case 5: {
                if (frame == 0) {
                    graphics.drawImage(itemIcons[units[currentUnit].value], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                    delay = 50;
                } else if (frame < 3) {
                    graphics.drawImage(itemIcons[units[currentUnit].value], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX + 15,
                            rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(frameImages[0], originX + 5 + 5, rowY - 30 + (frame - 3) * 5,
                            Graphics.TOP | Graphics.LEFT);
                } else if (frame < 6) {
                    graphics.drawImage(itemIcons[units[currentUnit].value], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX + 15,
                            rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(frameImages[1], originX + 7 + frame % 2 + 5, rowY - 27,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(itemIcons[units[currentUnit].value], originX - 40, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    switch (frame) {
                        case 6:
                            delay = 300;
                            damage = calcDamage(currentUnit, targetUnit, action);
                            // This uses the step without the +2, so equal upper parts give 8.
                            animStep = 2 * ((units[targetUnit].groupY >> 8) - (units[currentUnit].groupY >> 8)) + 8;
                            animStep = animStep > 20 ? 20 : animStep;
                            animStep = animStep < 1 ? 1 : animStep;
                            Placement placement = units[currentUnit];
                            placement.groupY += animStep;
                            break;
                        case 9:
                            screenState = 600;
                            state = -1;
                            break;
                        default:
                            drawOutlinedText(graphics, originX + 20, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }
            // The projectile moves along rowY2 from originX-27 (frame 3) to originX-3 (frame 7).
            // Action 10 uses frameImages[4], while 6 and 11 use frameImages[2]. Each frame after 0
            // resets delay to 50, so the 300 from frame 13 holds for that frame only.
            case 6:
            case 10:
            case 11: {
                if (frame == 0) {
                    graphics.drawImage(itemIcons[units[currentUnit].value], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                } else {
                    delay = 50;
                    if (frame < 3) {
                        graphics.drawImage(itemIcons[units[currentUnit].value], originX - 40,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(itemIcons[units[targetUnit].value], originX + 15,
                                rowY, Graphics.TOP | Graphics.LEFT);
                    } else if (frame < 8) {
                        graphics.drawImage(itemIcons[units[currentUnit].value], originX - 40,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(itemIcons[units[targetUnit].value], originX + 15,
                                rowY, Graphics.TOP | Graphics.LEFT);

                        if (action == 10) {
                            graphics.drawImage(frameImages[4], originX - 45 + frame * 6, rowY2,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(frameImages[2], originX - 45 + frame * 6, rowY2,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (frame < 12) {
                        graphics.drawImage(itemIcons[units[currentUnit].value], originX - 45, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(itemIcons[units[targetUnit].value], originX + 15 + 2,
                                rowY, Graphics.TOP | Graphics.LEFT);

                        graphics.drawImage(effectImages[0], originX + 2 + 25, rowY,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 2 + 25 - 2, rowY,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 2 + 25, rowY + 5,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(itemIcons[units[currentUnit].value], originX - 45,
                                rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(itemIcons[units[targetUnit].value],
                                originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                        switch (frame) {
                            case 12:
                                // Only action 11 advances battleState here. For actions 6 and 10,
                                // frame 12 draws nothing extra and shows no number.
                                if (action == 11) {
                                    this.battleState++;
                                    if (this.battleState > 2) {
                                        this.battleState = 0;
                                        break;
                                    } else {
                                        this.state = 610;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            case 13:
                                delay = 300;
                                damage = (getUnitStat(currentUnit, 2) - getUnitStat(targetUnit, 3) + 0);
                                if (action == 6) {
                                    damage = calcDamage(currentUnit, targetUnit, action);
                                } else {
                                    damage = calcDamage(currentUnit, targetUnit, action);
                                }
                                // This uses the step with the +2, so equal upper parts give 12.
                                animStep = 2 * ((units[targetUnit].groupY >> 8) - (units[currentUnit].groupY >> 8) + 2) + 8;
                                animStep = animStep > 20 ? 20 : animStep;
                                animStep = animStep < 1 ? 1 : animStep;
                                Placement obj = units[currentUnit];
                                obj.groupY = obj.groupY + animStep;
                                break;
                            case 17:
                                screenState = 600;
                                state = -1;
                                break;
                            default:
                                drawOutlinedText(graphics, originX + 20, rowY,
                                        new StringBuffer().append(damage).append("").toString());
                                break;
                        }
                    }
                }
                break;
            }
            // This uses the same motion as action 1. Frame 12 advances battleState and sets state
            // 600 (not 610) while battleState is 1 or 2. Damage comes on frame 13, and frame 16
            // ends with screenState 1300.
            case 7:
            case 8: {
                if (frame == 0) {
                    delay = 50;
                }

                if (frame < 6) {
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[currentUnit].value],
                            originX + 15 - frame * 5, rowY, Graphics.TOP | Graphics.LEFT);
                } else if (frame == 6) {
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[currentUnit].value + 16], originX - 15,
                            rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX - 45 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                } else if (frame < 12) {
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[currentUnit].value],
                            originX - 15 + (frame - 6) * 5, rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX - 45 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX - 33, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX - 45,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[currentUnit].value],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    switch (frame) {
                        case 12:
                            this.battleState++;
                            if (this.battleState > 2) {
                                this.battleState = 0;
                                break;
                            } else {
                                this.state = 600;
                                break;
                            }
                        case 13:
                            delay = 300;
                            if (action == 7) {
                                damage = calcDamage(currentUnit, targetUnit, action);
                            } else {
                                damage = calcDamage(currentUnit, targetUnit, action);
                            }
                            break;
                        case 16:
                            screenState = 1300;
                            state = 0;
                            break;
                        default:
                            drawOutlinedText(graphics, originX - 40, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }

            // Frame 0 shows the attacker already in strike pose and keeps the previous delay.
            // Frames 1-2 place frameImages[0] above the attacker (rowY-40, then rowY-35), and 3-5
            // show frameImages[1]. Damage comes on frame 6, and frame 9 ends with screenState
            // 1300, leaving groupY untouched.
            case 9: {
                if (frame == 0) {
                    graphics.drawImage(itemIcons[units[currentUnit].value + 16], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX + 15,
                            rowY, Graphics.TOP | Graphics.LEFT);
                } else if (frame < 3) {
                    graphics.drawImage(itemIcons[units[currentUnit].value], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX + 15,
                            rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(frameImages[0], originX - 40 - 5, rowY - 30 + (frame - 3) * 5,
                            Graphics.TOP | Graphics.LEFT);
                } else if (frame < 6) {
                    graphics.drawImage(itemIcons[units[currentUnit].value], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX + 15,
                            rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(frameImages[1], originX - 44 + frame % 2 + 5, rowY - 27,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(itemIcons[units[currentUnit].value], originX - 40,
                            rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    switch (frame) {
                        case 6:
                            delay = 300;
                            damage = calcDamage(currentUnit, targetUnit, action);
                            break;
                        case 9:
                            screenState = 1300;
                            state = 0;
                            break;
                        default:
                            drawOutlinedText(graphics, originX + 20, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }
            // This follows action 0's timing. Frame 5 clears a 99x69 white area around the units
            // and draws three red rings plus a layered hit overlay.
            case 19: {
                if (frame == 0) {
                    delay = 50;
                }
                if (frame < 5) {
                    graphics.drawImage(itemIcons[units[currentUnit].value],
                            originX - 45 + frame * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);
                } else if (frame == 5) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(originX - 50, rowY - 35, 99, 69);
                    graphics.drawImage(itemIcons[units[currentUnit].value + 16],
                            originX - 45 + frame * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value],
                            originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);

                    graphics.setColor(0xff0000);
                    graphics.drawArc(originX + 8, rowY - 5, 35, 35, 0, 360);
                    graphics.drawArc(originX + 7, rowY - 6, 37, 37, 0, 360);
                    graphics.drawArc(originX + 1, rowY - 12, 50, 50, 0, 360);

                    graphics.drawImage(effectImages[0], originX + 15 + 2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 5,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[0], originX + 13, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 23, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 23, rowY + 3,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[0], originX + 15, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 25, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 25, rowY + 1,
                            Graphics.TOP | Graphics.LEFT);

                    graphics.drawImage(effectImages[0], originX + 15 + 2, rowY - 2,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY - 2,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 3,
                            Graphics.TOP | Graphics.LEFT);
                } else if (frame < 9) {
                    graphics.drawImage(itemIcons[units[currentUnit].value],
                            originX - 21 - (frame - 5) * 6, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value],
                            originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    if (action == 4) {
                        graphics.drawImage(frameImages[6], originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(effectImages[0], originX + 15 + 2, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(effectImages[1], originX + 15 + 2 + 10, rowY + 5, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    graphics.drawImage(itemIcons[units[currentUnit].value], originX - 45, rowY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(itemIcons[units[targetUnit].value], originX + 15, rowY, Graphics.TOP | Graphics.LEFT);

                    switch (frame) {
                        case 9:
                            delay = 300;
                            damage = calcDamage(currentUnit, targetUnit, action);
                            // This uses the step with the +2, so equal upper parts give 12.
                            animStep = 2 * ((units[targetUnit].groupY >> 8) - (units[currentUnit].groupY >> 8) + 2) + 8;
                            animStep = animStep > 20 ? 20 : animStep;
                            animStep = animStep < 1 ? 1 : animStep;
                            Placement placement = units[currentUnit];
                            placement.groupY += animStep;
                            break;
                        case 12:
                            screenState = 600;
                            state = -1;
                            break;
                        default:
                            drawOutlinedText(graphics, originX + 20, rowY,
                                    new StringBuffer().append(damage).append("").toString());
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * This returns 2 for types whose categoryByType entry is 1 (types 5, 7, 11), else 1.
     */
    private int getClassFactor(int unitIndex) {
        return categoryByType[units[unitIndex].value] == 1 ? 2 : 1;
    }

    // Draws the skill list of the current unit; returns -1 when no skill is available
    private int drawSkills(Graphics graphics) {
        // These are the MIDP constants for proportional face, plain style and small size.
        graphics.setFont(Font.getFont(32, 0, 8));
        // This reads the upper part of groupY, the same bits that the hit frames raise once their
        // step carries over.
        actionTotal = units[currentUnit].groupY >> 8;
        // The damage field doubles as the skill count here. Calling this between a hit frame and
        // its damage-number frames changes the number shown.
        damage = getLevelTier(currentUnit);
        if (damage > 0) {
            drawPanel(graphics, panelX, 32 + 4, 2);
            for (int i = 0; i < damage; ++i) {
                // Types with role 3 list skills from skillNames[2]. Type 6 also has role 3, so it
                // is excluded here to reach its own list from index 4 below. All other types start
                // at 0. Name and cost share one index, so the base plus the count must stay under
                // 6, the length of barOffsets.
                if (roleByType[units[currentUnit].value] == 3 && units[currentUnit].value != 6) {
                    // Row i is drawn at y = lineHeight*i + 28, and the cost column at panelX + 98.
                    drawOutlinedText(graphics, panelX + 30, lineHeight * i - 2 + 30,
                            skillNames[2 + i]);
                    drawOutlinedText(graphics, panelX + 48 + 30 + 20, lineHeight * i - 2 + 30,
                            new StringBuffer().append("气 ").append(barOffsets[2 + i]).toString());
                    continue;
                }
                if (units[currentUnit].value == 6) {
                    drawOutlinedText(graphics, panelX + 30, lineHeight * i - 2 + 30,
                            skillNames[4 + i]);
                    drawOutlinedText(graphics, panelX + 48 + 30 + 20, lineHeight * i - 2 + 30,
                            new StringBuffer().append("气 ").append(barOffsets[4 + i]).toString());
                    continue;
                }
                drawOutlinedText(graphics, panelX + 30, lineHeight * i - 2 + 30,
                        skillNames[i]);
                drawOutlinedText(graphics, panelX + 48 + 30 + 20, lineHeight * i - 2 + 30,
                        new StringBuffer().append("气 ").append(barOffsets[i]).toString());
            }
            // 0 means a list was drawn.
            return 0;
        }
        // When the count is 0 or less, a box is drawn with one of two messages. Roles 1 and 2 get
        // the second one.
        drawSelectionBox(graphics, 60, 60, lineHeight * 4, lineHeight + 10);
        if (roleByType[units[currentUnit].value] != 1 && roleByType[units[currentUnit].value] != 2) {
            drawOutlinedText(graphics, 60 + lineHeight, 50 + 5, "气不足");
        } else {
            drawOutlinedText(graphics, 60 + lineHeight, 50 + 5, "无技能");
        }
        return -1;
    }

}
