import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends MathUtil implements GameConstants, ScreenSize, Updatable {
    public static int nextScreen;
    public static int loadingTarget;
    private static boolean inputLocked;
    private static boolean busyFlag = false;
    private static int[] savedIndices = new int[11];
    private static int[] slotValues = new int[30];
    private static int levelScroll;
    private static int cursor;
    private static int listOffset;
    private static int visibleRows;
    private static int menuState;
    public static final int[] stateCodes = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    /**
     * Runs parallel to stateCodes: iconIds[i] is always stateCodes[i] + 130, so stateCodes[4],
     * which is 7, pairs with 137.
     */
    private static int[] iconIds = {130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148};
    private static int[] MENU_CODES = {78, 14, 39, 31, 43};
    private static int[] levelOffsets;
    private static int[] labelKeys;
    private static int[] buttonXs;
    public static final int[] flagIcons;
    private static int[] buttonWidths;
    private static boolean busy;
    private static String pendingText;
    private static int[] valueTable;
    private static int bitIndexA;
    private static int bitIndexB;
    private static int bitIndexC;
    private static int levelIndex;
    private static boolean panelOpen;
    private static boolean hasItem;
    public static boolean confirmFlag;
    public static boolean hintEnabled;
    private static boolean blinkOn;
    private static boolean blinkPending;
    private static int blinkTimer;
    private static int comicCount;
    private static Image[] images;
    public static Sprite[] fonts;
    private static Animation dialog;
    public static Animation portrait;
    public static int bonusB;
    public static int bonusC;
    public static int actorArgA;
    public static int actorArgB;
    private static int selectedStat;
    private static boolean exitFlag;
    public static int comicBits;
    private static int unlockMask;
    private static int accumA;
    private static int accumB;
    private static int accumC;
    private static int accumD;
    private static boolean needsRedraw;
    public static int currentLevel;
    private static Animation levelMenu;

    // ev: 0 init, 1 input, 2 paint, 3 close
    private void handleStatInput(int ev) {
        if (ev == 0) {
            setLastPosition(-1, 1, true);
            exitFlag = true;
            needsRedraw = true;
            blinkTimer = 0;
            blinkOn = true;
        }
        if (ev == 3) {
            panelOpen = false;
        }
        if (ev == 1) {
            int key;
            if ((key = MathUtil.getKeyCode()) == 18 ||
                    key == 5 ||
                    key == 11) {
                // Both paths end on screen 3. Only when fire was released does it detour through
                // screen 22 with loadingTarget 14, and the flag is cleared so the detour happens
                // once.
                if (GameSession.fireReleased) {
                    GameSession.fireReleased = false;
                    loadingTarget = 14;
                    nextScreen = 3;
                    setScreen(22);
                } else {
                    nextScreen = 3;
                    setScreen(4);
                }
                // The current values are snapshotted before saving. The refund branches below only
                // lower a stat while it is above its snapshot, so points confirmed here can no
                // longer be taken back.
                accumA = bonusB;
                accumB = bonusC;
                accumC = actorArgA;
                accumD = actorArgB;
                writeSave();
            } else {
                // Returning here also skips postInput(), so while the panel is closed every key
                // except the three exit keys is dropped entirely.
                if (!panelOpen) {
                    return;
                }
                if (key == 8 || key == 1) {
                    // Previous stat
                    selectedStat = (selectedStat + 2) % 3;
                    needsRedraw = true;
                } else if (key == 14 || key == 2) {
                    // Next stat
                    selectedStat = (selectedStat + 1) % 3;
                    needsRedraw = true;
                } else if (MathUtil.isKeyPressed(10) || MathUtil.isKeyPressed(3)) {
                    switch (selectedStat) {
                        case 0:
                            // The refund floor is accumB, the value of bonusC at the last save.
                            // With accumB 40 and bonusC 42, two presses refund a point each and
                            // the third does nothing.
                            if (bonusC > 0 && bonusC > accumB) {
                                // Refund points
                                bonusC--;
                                bonusB++;
                            }
                            break;
                        case 1:
                            if (actorArgA > 0 && actorArgA > accumC) {
                                // Refund points
                                actorArgA--;
                                bonusB++;
                            }
                            break;
                        case 2:
                            if (actorArgB > 0 && actorArgB > accumD) {
                                // Refund points
                                actorArgB--;
                                bonusB++;
                            }
                            break;
                    }
                    needsRedraw = true;
                } else if (MathUtil.isKeyPressed(12) || MathUtil.isKeyPressed(4)) {
                    if (bonusB > 0) {
                        switch (selectedStat) {
                            case 0:
                                if (bonusC < 300) {
                                    bonusC++;
                                    bonusB--;
                                    // Reaching the 300 cap awards the achievement once, guarded by
                                    // its bit in unlockMask. It also saves at once, which raises
                                    // the refund floor to 300, so a maxed stat stays maxed.
                                    if (bonusC == 300) {
                                        if (((unlockMask >> bitIndexA) & 1) == 0) {
                                            unlockAchievement(bitIndexA, bitIndexA, findFreeSlot());
                                        }
                                        accumA = bonusB;
                                        accumB = bonusC;
                                        accumC = actorArgA;
                                        accumD = actorArgB;
                                        writeSave();
                                    }
                                }
                                break;
                            case 1:
                                if (actorArgA < 300) {
                                    actorArgA++;
                                    bonusB--;
                                    if (actorArgA == 300) {
                                        if (((unlockMask >> bitIndexB) & 1) == 0) {
                                            unlockAchievement(bitIndexB, bitIndexB, findFreeSlot());
                                        }
                                        accumA = bonusB;
                                        accumB = bonusC;
                                        accumC = actorArgA;
                                        accumD = actorArgB;
                                        writeSave();
                                    }
                                }
                                break;
                            case 2:
                                if (actorArgB < 300) {
                                    actorArgB++;
                                    bonusB--;
                                    if (actorArgB == 300) {
                                        if (((unlockMask >> bitIndexC) & 1) == 0) {
                                            unlockAchievement(bitIndexC, bitIndexC, findFreeSlot());
                                        }
                                        accumA = bonusB;
                                        accumB = bonusC;
                                        accumC = actorArgA;
                                        accumD = actorArgB;
                                        writeSave();
                                    }
                                }
                                break;
                        }
                    }
                    needsRedraw = true;
                }
            }
            postInput();
        }
        if (ev == 2) {
            if (blinkPending) {
                blinkPending = false;
                renderFrame();
                exitFlag = true;
            }
            // Dims and retiles the whole background once, after init or a pending blink, rather
            // than on every paint.
            if (exitFlag) {
                fillBufferWith(0x50000000);
                tileBackground(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                exitFlag = false;
            }
            needsRedraw = true;
            if (true != needsRedraw) return;
            renderFrame();

            if (panelOpen) {
                MathUtil.fillArea(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                MathUtil.screen.setColor(0x00);
                MathUtil.fillRect(0, MathUtil.screenHeight - 30, MathUtil.screenWidth, 30);

                fonts[5].draw(MathUtil.screen, 122, MathUtil.screenWidth >> 1, MathUtil.screenHeight >> 1, 0, 0, 0);
            }
            String msg = MathUtil.getText(300);
            // gameOver wins over bossDefeated when both are set; text 300 is the fallback.
            if (GameSession.gameOver) {
                msg = MathUtil.getText(302);
            }
            else if(GameSession.bossDefeated){
                msg = MathUtil.getText(301);
            }
            if (panelOpen) {
                fonts[6].draw(MathUtil.screen, 0, 170, 150, 0, 0, 0);
                // Levels at stateCodes 3, 5, 7 and 8 show portrait frame 1 with text 405.
                // stateCodes 10 shows text 405 but leaves the portrait frame as it was. Every
                // other level shows msg, with frame 3 or 0 depending on confirmFlag.
                if (currentLevel != stateCodes[5] && currentLevel != stateCodes[8] && currentLevel != stateCodes[3] && currentLevel != stateCodes[7]) {
                    if (currentLevel != stateCodes[10]) {
                        if (confirmFlag) {
                            portrait.sprite.setFrame(3);
                        } else {
                            portrait.sprite.setFrame(0);
                        }
                        drawText(3, 0, msg, MathUtil.screenWidth >> 1, lineHeight + 10, Graphics.HCENTER | Graphics.TOP);
                        needsRedraw = false;
                    } else if (currentLevel == stateCodes[10]) {
                        drawText(3, 0, MathUtil.getText(405), MathUtil.screenWidth >> 1, lineHeight + 10, Graphics.HCENTER | Graphics.TOP);
                        needsRedraw = false;
                    }
                } else {
                    portrait.sprite.setFrame(1);
                    drawText(3, 0, MathUtil.getText(405), MathUtil.screenWidth >> 1, lineHeight + 10, Graphics.HCENTER | Graphics.TOP);
                    needsRedraw = false;
                }
                portrait.update(MathUtil.frameTime);
                portrait.draw();
                // Any exception from the stat labels is swallowed, so the gauges, selector and
                // hints below are still drawn.
                try {
                    drawText(3, 0, MathUtil.getText(52), 33, 70, Graphics.LEFT | Graphics.VCENTER);
                    drawText(3, 0, ("" + toStatLevel(bonusC)), 145, 70, Graphics.RIGHT | Graphics.VCENTER);
                    drawText(3, 0, MathUtil.getText(53), 33, 100, Graphics.LEFT | Graphics.VCENTER);
                    drawText(3, 0, ("" + toStatLevel(actorArgA)), 145, 100, Graphics.RIGHT | Graphics.VCENTER);
                    drawText(3, 0, MathUtil.getText(54), 33, 130, Graphics.LEFT | Graphics.VCENTER);
                    drawText(3, 0, ("" + toStatLevel(actorArgB)), 145, 130, Graphics.RIGHT | Graphics.VCENTER);
                }catch(Exception e){}

                drawGauge(33,79,80,bonusC * 80 / 100,true);
                drawGauge(33 ,79+30,80,actorArgA * 80 / 100,true);
                drawGauge(33 ,79+60,80,actorArgB * 80 / 100,true);

                //3 stat selecter
                fonts[11].draw(MathUtil.screen, 14, MathUtil.screenWidth - 37, 77, Graphics.HCENTER | Graphics.BOTTOM, 0, 0);
                //stat point left
                fonts[3].drawText(MathUtil.screen,bonusB + "", MathUtil.screenWidth - 37, 85, Graphics.HCENTER|Graphics.TOP,true);
                // Each stat has its own description text, 348 to 350, in the same order as
                // selectedStat.
                msg = fonts[3].wrapText(MathUtil.getText(348+selectedStat),Updatable.textWidth);
                fonts[3].drawText(MathUtil.screen,msg,MathUtil.screenWidth >> 1,224,Graphics.HCENTER|Graphics.VCENTER);
                //plus minus
                final int rowy = 83+selectedStat*30;
                // Bit 9 of currentTime() flips every 512 time units, alternating icons 132 and 133
                // as the selection blink.
                if (((GameSession.currentTime()) & 512) != 0) {
                    fonts[5].draw(MathUtil.screen,132,29,rowy, 0, 0, 0);
                } else {
                    fonts[5].draw(MathUtil.screen,133,29,rowy, 0, 0, 0);
                }
                boolean ahs = drawAchievements(MathUtil.screen);
                // Keeps the screen repainting while drawAchievements reports it still has
                // something to show.
                needsRedraw = needsRedraw | ahs;
            } else {
                drawText(3, 0, msg, MathUtil.screenWidth >> 1, lineHeight + 10, Graphics.HCENTER | Graphics.TOP);
                needsRedraw = false;
            }
            if (((GameSession.currentTime()) & 256) != 0 && panelOpen) {
                drawText(3, 0, MathUtil.getText(24), MathUtil.screenWidth >> 1, 168, Graphics.HCENTER | Graphics.VCENTER);
                drawText(3, 0, MathUtil.getText(29), MathUtil.screenWidth >> 1, 180, Graphics.HCENTER | Graphics.VCENTER);
            }

            // With the panel closed, the hint blinks on bit 9 of the time. On those frames
            // blinkTimer is reset to 500 and the method returns before frameTime is subtracted.
            if (!panelOpen && ((GameSession.currentTime()) & 512) != 0) {
                blinkOn = !blinkOn;
                blinkTimer = 500;

                drawText(3, 0, MathUtil.getText(24), MathUtil.screenWidth >> 1, 225, Graphics.HCENTER | Graphics.VCENTER);
                drawText(3, 0, MathUtil.getText(29), MathUtil.screenWidth >> 1, 247, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            blinkTimer -= MathUtil.frameTime;
        }
    }

    // ev: 0 init, 1 input, 2 paint
    private void handleSkillInput(int ev) {
        if (ev == 0) {
            setListAt(7, flagIcons, 4, 5);
            boolean firstUnlocked = true;
            // Bit i of comicBits unlocks flagIcons[i]. Java masks int shift counts to 5 bits, so
            // this holds only while flagIcons has at most 32 entries.
            for (int i = 0; i < flagIcons.length; i++) {
                if ((comicBits & (1 << i)) == 0) {
                    disableItem(flagIcons[i],false);
                } else if (firstUnlocked) {
                    firstUnlocked = false;
                    cursor = i;
                    savedIndices[7] = cursor;
                    // Scrolls so the cursor lands on the last visible row. With visibleRows 5 and
                    // cursor 7, listOffset becomes 3.
                    if (cursor > visibleRows - 1) {
                        listOffset = cursor - (visibleRows - 1);
                    }
                }
            }
            countComics();
            setLastPosition(2, -1, false);
            needsRedraw = true;
        } else if (ev == 1) {
            updateMenu();
            int key;
            // The three exit keys have no effect on this screen; only key 19 leaves it.
            // processPending still runs either way.
            if ((key = MathUtil.getKeyCode()) == 18 ||
                    key == 5 ||
                    key == 11) {
            } else if (key == 19) {
                menuState = 4;
                loadingTarget = 23;
                dialog.play(29, 1);
            }
            processPending(true);
        } else if (ev == 2) {
            if (needsRedraw || MathUtil.dirty) {
                MathUtil.screen.drawImage(images[0], 0, 0, 0);
                fillBufferWith(0x90000000);
                tileBackground(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);

                if (!busy) {
                    placeMenu(MathUtil.screenWidth>>1, GameConstants.menuY);
                    fonts[3].drawText(MathUtil.screen,MathUtil.getText(47),MathUtil.screenWidth>>1,lineHeight+10,Graphics.HCENTER|Graphics.VCENTER,true);

                    drawPreview(MathUtil.screen,0,105,Graphics.HCENTER|Graphics.VCENTER);
                    fonts[3].setMode(0);
                    String msg = fonts[3].wrapText(MathUtil.getText(buttonWidths[cursor]),GameConstants.wrapWidth);
                    fonts[3].drawText(MathUtil.screen,msg,(MathUtil.screenWidth>>1)+4,204,Graphics.HCENTER|Graphics.VCENTER);
                    // The gauge is 84 pixels for 28 comics, 3 pixels each, so a full set fills it
                    // exactly.
                    drawGauge(67,272,84,comicCount * 3,true);

                    // Integer percentage of 28 comics, rounded down: 14 gives 50% and 1 gives 3%.
                    fonts[3].drawText(MathUtil.screen,(100 * comicCount / 28)+"%",32,274,Graphics.LEFT | Graphics.VCENTER,true);
                    MathUtil.fillArea(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                }
                needsRedraw = false;
            }
        }
    }

    // ev: 0 init, 1 input, 2 paint
    private void handleLevelInput(int ev) {
        if (ev == 0) {
            levelScroll = 0;
            setLastPosition(2, -1, false);
            needsRedraw = true;
            levelIndex = 0;
            final Animation anim = levelMenu;
            anim.play(44,-1);
            anim.x = MathUtil.screenWidth >> 1;
            anim.y = 59 + 16;
        } else if (ev == 1) {
            updateMenu();
            int key;
            if ((key = MathUtil.getKeyCode()) == 18 ||
                    key == 5 ||
                    key == 11) {
            } else if (key == 19) {
                // hasItem picks the return target here and the background in paint: a dimmed image
                // when set, plain black otherwise.
                if (hasItem) {
                    loadingTarget = 6;
                } else {
                    loadingTarget = 10;
                }
                menuState = 4;
                dialog.play(10, 1);
            } else if (key == 3 || key == 10) {
                needsRedraw = true;
                // Adding 13 steps back one place in the ring of 14 levels without going negative.
                // For example, 0 becomes 13.
                levelIndex = (levelIndex + 13) % 14;
                playSound(5,false);
            } else if (key == 4 || key == 12) {
                needsRedraw = true;
                levelIndex = (levelIndex + 1) % 14;
                playSound(5,false);
            }
            processPending(true);
        } else if (ev == 2) {
            if (needsRedraw || MathUtil.dirty) {

                if (hasItem) {
                    MathUtil.screen.drawImage(images[0], 0, 0, 0);
                    fillBufferWith(0x90000000);
                    tileBackground(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                } else {
                    MathUtil.screen.setColor(0);
                    MathUtil.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                }
                if (!busy) {
                    placeMenu(MathUtil.screenWidth>>1, MathUtil.screenHeight>>1);
                    // && binds tighter than ||, so this reads as state 9, or state 8 with the
                    // timer still above zero. Level details are drawn only then.
                    if (dialog.state == 9 || dialog.state == 8 && dialog.timer > 0) {
                        fonts[3].drawText(MathUtil.screen,MathUtil.getText(39),MathUtil.screenWidth>>1,lineHeight+10+63,Graphics.HCENTER|Graphics.VCENTER,true);
                        // Each level owns two consecutive texts, the title at 355 + 2 * levelIndex
                        // and the description right after. Level 13 uses 381 and 382.
                        fonts[3].drawText(MathUtil.screen,MathUtil.getText(355+(levelIndex<<1)),(MathUtil.screenWidth>>1)+3,100,Graphics.HCENTER|Graphics.VCENTER);
                        fonts[3].setMode(0);
                        String nm = MathUtil.getText(356+(levelIndex<<1));
                        nm = fonts[3].wrapText(nm,GameConstants.itemWrap);
                        fonts[3].drawText(MathUtil.screen,nm,GameConstants.itemX,135,Graphics.HCENTER|Graphics.TOP);

                        // The cases map to levelIndex 8 to 11, the only levels that draw extra
                        // icons. Level 9 draws three icons side by side.
                        switch (levelIndex-2) {
                            case 6:
                                fonts[11].draw(MathUtil.screen, 14, MathUtil.screenWidth >> 1, 124, Graphics.HCENTER | Graphics.TOP, 0, 0);
                                break;
                            case 8:
                                fonts[11].draw(MathUtil.screen, 6, MathUtil.screenWidth >> 1, 124, Graphics.HCENTER | Graphics.TOP, 0, 0);
                                break;
                            case 9:
                                fonts[11].draw(MathUtil.screen, 22, MathUtil.screenWidth >> 1, 124, Graphics.HCENTER | Graphics.TOP, 0, 0);
                                break;
                            case 7:
                                fonts[11].draw(MathUtil.screen, 25, (MathUtil.screenWidth >> 1) - 20, 124, Graphics.HCENTER | Graphics.TOP, 0, 0);
                                fonts[11].draw(MathUtil.screen, 0, (MathUtil.screenWidth >> 1), 124, Graphics.HCENTER | Graphics.TOP, 0, 0);
                                fonts[11].draw(MathUtil.screen, 10, (MathUtil.screenWidth >> 1) + 23, 124, Graphics.HCENTER | Graphics.TOP, 0, 0);
                                break;
                        }
                        // Shown one-based, so levelIndex 0 reads "1/14".
                        fonts[3].drawText(MathUtil.screen,(levelIndex + 1) + "/" + 14, 210, 260, Graphics.RIGHT | Graphics.BOTTOM,true);
                        levelMenu.update(MathUtil.frameTime);
                        levelMenu.draw();
                    }
                    MathUtil.fillArea(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                }
                needsRedraw = false;
            }
        }
    }
}
