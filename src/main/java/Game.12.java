import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Screen handlers take a phase: 0 sets up, 1 reads input, 2 paints, 3 stores the list cursor or
 * releases images.
 */
public final class Game extends MathUtil implements GameConstants, ScreenSize, Updatable  {
    private static int menuSubState;
    public static int nextScreen;
    public static int loadingTarget;
    /**
     * This holds a cursor per list id, written in phase 3 (ids 6, 8 and 9 here), so ids must stay
     * below 11.
     */
    private static int[] savedIndices = new int[11];
    private static int[] slotValues = new int[30];
    private static int cursor;
    private static int itemCount;
    private static int menuState;
    public static final int[] stateCodes = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    /**
     * Each entry is 130 plus the stateCodes entry at the same index (130+2=132, 130+7=137), so
     * edit both tables together and keep their lengths equal.
     */
    private static int[] iconIds = {130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148};
    private static int[] emptyList;
    private static int[] labelKeys;
    private static int[] buttonXs;
    private static int[] buttonYs;
    private static boolean hasCombo;
    private static boolean actionPending;
    private static String extraText;
    private static boolean extraFlag;
    private static int[] extraValues;
    private static int scoreBase;
    private static int columnCount2;
    private static boolean cheatAHit;
    private static Image imageA;
    private static Image imageB;
    private static boolean musicPlaying;
    private static int splashFrame;
    private static int splashDuration;
    private static int creditsFrames;
    private static Sprite fontSet;
    private static Player musicPlayer;
    private static Image fadeTop;
    private static Image fadeBottom;
    private static boolean forceLoad;
    private static int selectedCount;
    private static Image[] images;
    public static Sprite[] fonts;
    private static Animation dialog;
    public static String titleText;
    public static int bonusF;
    private static int dirtyFlag;
    private static int unlockMask;
    private static boolean endFlag;
    private static boolean needsRedraw;
    public static int currentLevel;
    public static byte[] configData;
    private static int hudIndexB;
    public static String cinematicName;
    public static short[] creditsLineWidths;
    public static int cinematicTrack;
    private static Animation levelMenu;

    /**
     * splashFrame drives the splash: the logo shows until splashDuration, then it waits for the
     * music choice, plays creditsFrames frames of animation 0, cleans up and goes to screen 2.
     */
    private void drawSplash() throws Exception {
        // 设置填充背景
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);

        // 背景动画资源对象
        if (fontSet == null) {
            // This is assigned before loading so that fontSet is not null if loading throws, and
            // the frame count below is still read from an object.
            fontSet = new Sprite();

            try {
                // 加载动画资源
                setResource("/4");
                fontSet = loadSprite(2, 1, true, true);
                releaseResource();
            } catch (Exception e) {
                e.printStackTrace();
            }

            creditsFrames = fontSet.getFrameDuration(0);
        }

        // 加载背景资源
        if (imageA == null) {
            setResource("/6");
            byte[] resourceBuf = readBytes(0);
            imageA = Image.createImage(resourceBuf, 0, resourceBuf.length);
        }

        // 阶段 - 0
        if (splashFrame < splashDuration) {
            // The clip keeps the logo in a 98-pixel band at y=4 with 25-pixel side margins. The
            // next clip restores the full screen for the animation.
            screenGraphics.setClip(25, 4, screenWidth - 50, 98);
            // Anchor 3 is HCENTER|VCENTER.
            screenGraphics.drawImage(imageA, (screenWidth >> 1) - 4, screenHeight >> 1, 3);

            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            fontSet.drawAnimation(screenGraphics, 0, screenWidth >> 1, (screenHeight >> 1) + 10, 0, 0, 0);

            // 加载背景音乐
            if (musicPlayer == null) {
                musicPlayer = Manager.createPlayer(GameCanvas.openResource(
                        "".getClass(), "/sound.mid"), "audio/midi");
                // The player is realized and prefetched here so that start() after the music
                // choice does not wait on loading.
                musicPlayer.realize();
                musicPlayer.prefetch();
            }

            splashFrame++;
        // 阶段 - 1
        } else if (splashFrame == splashDuration) {
            screenGraphics.setClip(25, 4, screenWidth - 50, 98);
            screenGraphics.drawImage(imageA, (screenWidth >> 1) - 4, screenHeight >> 1, 3);

            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            fontSet.drawAnimation(screenGraphics, 0, screenWidth >> 1, (screenHeight >> 1) + 10, 0, 0, 0);
            fontSet.drawAnimation(screenGraphics, 14, screenWidth >> 1, screenHeight - 20, 0, 0, 0);

            int key = pollKey();// 按键状态
            if (key == 19) {
                musicPlaying = false;

                if (musicPlayer != null) {
                    // The player is set to null on both paths, so later code never touches a
                    // closed player.
                    try {
                        musicPlayer.close();
                        musicPlayer = null;
                    } catch (Exception e) {
                        musicPlayer = null;
                    }
                }

                splashFrame++;
            } else if (key == 18) {
                musicPlaying = true;

                if (musicPlayer != null) {
                    try {
                        musicPlayer.start();
                    } catch (Exception e) {
                        // Clearing the player after a failed start skips the close when leaving.
                        musicPlayer = null;
                    }
                }

                splashFrame++;
            }

        } else if (splashFrame > splashDuration && splashFrame <= splashDuration + creditsFrames) {
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            // The frame index runs from 0 to creditsFrames-1 as splashFrame goes from
            // splashDuration+1 to splashDuration+creditsFrames.
            fontSet.drawFrame(screenGraphics, 0, (splashFrame - splashDuration
                    - 1), screenWidth >> 1, 157, 0, 0, 0);
            // Sleeping blocks the calling thread to show each frame for 150 ms, and the last frame
            // is held another 250 ms.
            Thread.sleep(150L);

            if (splashFrame == splashDuration + creditsFrames) {
                Thread.sleep(250L);
            }

            splashFrame++;
        } else {
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            screenGraphics.setColor(0xff0000);
            screenGraphics.drawString("请稍候", 85, 200, 0);

            if (musicPlayer != null) {
                try {
                    musicPlayer.close();
                    musicPlayer = null;
                } catch (Exception e) {
                    musicPlayer = null;
                }
            }

            // Dropping these references lets them be collected, and the null checks above reload
            // them if the splash runs again.
            fontSet = null;
            imageB = null;
            imageA = null;
            setScreen(2);
        }
    }

    private void handleMainMenu(int phase) {
        if (phase == 0) {
            setListAt(6, iconIds, 1, 3);
            // Without cheatAHit, every entry whose index exceeds configData[9] is disabled;
            // configData[9]=2 leaves entries 0 to 2 enabled.
            if (!cheatAHit) {
                int k = 0;
                do {
                    if (k >= iconIds.length)
                        break;
                    if (k > configData[9])
                        disableItem(iconIds[k], false);
                    k++;
                } while (true);
            }
            setLastPosition(2, 0, false);
            levelMenu.play(44, -1);
            levelMenu.posX = (screenWidth >> 1) + 3;
            levelMenu.posY = 75;
            needsRedraw = true;
        }
        if (phase == 3)
            savedIndices[6] = cursor;
        if (phase == 1) {
            updateMenu();
            switch (pollAction()) {
            case 18:
            case 5:
            case 11:
                currentLevel = stateCodes[cursor];
                flush();
                loadingTarget = 14;
                nextScreen = 1;
                setScreen(4);
                break;
            case 19:
                menuState = 4;
                loadingTarget = 6;
                dialog.play(23, 1);
                break;
            }
            processPending(true);
        }

        if (phase == 2 && (needsRedraw || redrawRequested)) {
            screenGraphics.drawImage(images[0], 0, 0, 0);
            fillBufferWith(-0x70000000);

            tileBackground(0, 0, screenWidth, screenHeight);
            if (!hasCombo) {
                placeMenu(optionsX, optionsY);
                // && binds first: kind 22 always passes, and kind 21 passes only while count is
                // positive.
                if (dialog.kind == 22 || dialog.kind == 21 && dialog.count > 0) {
                    fonts[3].drawText(screenGraphics, getText(45), screenWidth >> 1, 75, 17, true);

                    // The level strip is laid out only when more than one entry is unlocked.
                    if ((configData[9] + 1) > 1) {
                        levelMenu.setSpacing(frameDelta);
                        levelMenu.layout();
                    }

                    if (cheatAHit) {
                        // With cheatAHit the total is every item; otherwise it is the unlocked
                        // count, configData[9]+1.
                        fonts[3].drawText(screenGraphics, new StringBuffer().append(cursor + 1).append("/")
                                .append(itemCount).toString(), Updatable.counterX, 50, 24, true);
                    } else {
                        fonts[3].drawText(screenGraphics, new StringBuffer().append(cursor + 1).append("/")
                                .append(configData[9] + 1).toString(), Updatable.counterX, 50, 24, true);
                    }

                    String s;
                    // The mask keeps the low 28 bits as the text id; the top four bits of a slot
                    // value are not part of it.
                    s = getText(0xfffffff & slotValues[cursor]);
                    fonts[3].setPalette(0);
                    fonts[3].drawText(screenGraphics, s, (screenWidth >> 1) + 1, 88, 17, true);
                    // The description text id is 305 plus the level code.
                    s = fonts[3].wrapText(getText(305 + stateCodes[cursor]), screenWidth - 60);
                    fonts[3].drawTextBlock(screenGraphics, s, screenWidth >> 1, 224, 3);
                    repaintRect(0, 0, screenWidth, screenHeight);
                }
            }

            needsRedraw = false;
        }
    }

    private void handleOptionsMenu(int phase) {
        if (phase == 0) {
            setListAt(9, buttonYs, 5, 3);
            setLastPosition(2, 0, false);
            dirtyFlag = 1;
            needsRedraw = true;
        }
        if (phase == 3)
            savedIndices[9] = cursor;
        if (phase == 1) {
            // A pending action uses up one update, so input is skipped for that frame.
            if (actionPending) {
                actionPending = false;
                dirtyFlag = 1;
            } else {
                updateMenu();
                // k1 stays 1 only when the selected entry is usable: 47 needs at least one comic,
                // 331 needs bit 1 of unlockMask, 332 needs bit 1+scoreBase, and 351 needs either
                // bit.
                int k1 = 1;
                if ((0xfffffff & slotValues[cursor]) == 47) {
                    if (countComics() == 0)
                        k1 = 0;
                } else if ((0xfffffff & slotValues[cursor]) == 331) {
                    if ((1 & unlockMask >> 1) == 0)
                        k1 = 0;
                } else if ((0xfffffff & slotValues[cursor]) == 332) {
                    if ((1 & unlockMask >> (1 + scoreBase)) == 0)
                        k1 = 0;
                } else if ((0xfffffff & slotValues[cursor]) == 351
                        && (1 & unlockMask >> (1 + scoreBase)) == 0
                        && (1 & unlockMask >> 1) == 0)
                    k1 = 0;
                if (k1 != 0)
                    setLastPosition(2, 0, false);
                else
                    setLastPosition(2, -1, false);
                switch (pollAction()) {
                case 18:
                case 5:
                case 11:
                    // A locked entry matches no branch below, so selecting it does nothing.
                    if ((0xfffffff & slotValues[cursor]) == 334) {
                        forceLoad = true;
                        currentLevel = stateCodes[14];
                        flush();
                        loadingTarget = 14;
                        nextScreen = 1;
                        setScreen(4);
                    } else if ((0xfffffff & slotValues[cursor]) == 46) {
                        menuState = 4;
                        loadingTarget = 13;
                        dialog.play(23, 1);
                    } else if ((0xfffffff & slotValues[cursor]) == 47) {
                        if (countComics() != 0) {
                            menuState = 4;
                            loadingTarget = 21;
                            dialog.play(23, 1);
                        }
                    } else if ((0xfffffff & slotValues[cursor]) == 331) {
                        if ((1 & unlockMask >> 1) != 0) {
                            currentLevel = stateCodes[15];
                            flush();
                            loadingTarget = 14;
                            nextScreen = 1;
                            dialog.play(23, 1);
                            setScreen(4);
                        }
                    } else if ((0xfffffff & slotValues[cursor]) == 332) {
                        if ((1 & unlockMask >> (1 + scoreBase)) != 0) {
                            currentLevel = stateCodes[16];
                            flush();
                            loadingTarget = 14;
                            nextScreen = 1;
                            dialog.play(23, 1);
                            setScreen(4);
                        }
                    } else if ((0xfffffff & slotValues[cursor]) == 351
                            && ((1 & unlockMask >> (1 + scoreBase)) != 0 || (1 & unlockMask >> 1) != 0)) {
                        menuState = 4;
                        loadingTarget = 25;
                        dialog.play(23, 1);
                    }
                    break;
                case 19:
                    menuState = 4;
                    loadingTarget = 6;
                    dialog.play(23, 1);
                    break;
                }
            }
            processPending(true);
        }

        if (phase == 2 && (needsRedraw || redrawRequested)) {
            screenGraphics.drawImage(images[0], 0, 0, 0);
            fillBufferWith(-0x70000000);

            tileBackground(0, 0, screenWidth, screenHeight);
            if (!hasCombo) {
                drawPanel(screenGraphics, -2135944429, -1);
                fonts[3].drawText(screenGraphics, getText(333), screenWidth >> 1, Updatable.headerTop + 10,
                        3, true);
                drawItemList(screenGraphics, 0, 123, 3);
                fonts[3].setPalette(0);
                int k = 0;
                switch (cursor) {
                case 3:
                    if ((1 & unlockMask >> 1) == 0)
                        k = 3;
                    break;

                case 4:
                    if ((1 & unlockMask >> (1 + scoreBase)) == 0)
                        k = 3;
                    break;

                case 5:
                    if ((1 & unlockMask >> 1) == 0
                            && (1 & unlockMask >> (1 + scoreBase)) == 0)
                        k = 3;
                    break;

                default:
                    k = 0;
                    break;
                }
                // This assumes list positions 3, 4 and 5 hold the entries gated as 331, 332 and
                // 351 above. When that entry is locked, k=3 picks the description three slots
                // further on, so buttonXs needs at least nine entries.
                String s = fonts[3].wrapText(getText(buttonXs[cursor + k]), screenWidth - 60);
                fonts[3].drawTextBlock(screenGraphics, s, (screenWidth >> 1) + 3, 227, 3);
                repaintRect(0, 0, screenWidth, screenHeight);
            } else {
                renderFrame(screenGraphics);
            }
            needsRedraw = false;
        }
    }

    private void handleScoreMenu(int phase) {
        if (phase == 0) {
            setListAt(8, emptyList, 6, 4);
            selectedCount = 0;
            // This counts set bits in the low columnCount2 bits of unlockMask; 0b1011 with
            // columnCount2=4 gives 3.
            for (int k = 0; k < columnCount2; k++)
                if ((1 & unlockMask >> k) == 1)
                    selectedCount++;

            new StringBuffer().append("Count: ").append(selectedCount);
            setLastPosition(2, -1, false);
            needsRedraw = true;
        }
        if (phase == 3)
            savedIndices[8] = cursor;
        if (phase == 1) {
            updateMenu();
            switch (pollAction()) {
            // Selecting an entry does nothing on this screen; only key 19 leaves.
            case 18:
            case 5:
            case 11:
                break;

            case 19:
                menuState = 4;
                loadingTarget = 23;
                dialog.play(26, 1);
                break;
            }
            processPending(true);
        }

        if (phase == 2 && (needsRedraw || redrawRequested)) {
            screenGraphics.drawImage(images[0], 0, 0, 0);
            fillBufferWith(-0x70000000);
            tileBackground(0, 0, screenWidth, screenHeight);
            if (!hasCombo) {
                placeMenu(scoreX, scoreY);
                fonts[3].drawText(screenGraphics, getText(46), screenWidth >> 1, Updatable.headerTop + 10, 3, true);
                drawItemList(screenGraphics, 20, 125, 3);
                fonts[3].setPalette(0);
                String s;
                s = fonts[3].wrapText(getText(labelKeys[cursor]), labelWidth);
                fonts[3].drawTextBlock(screenGraphics, s, (screenWidth >> 1) + 4, 224, 3);
                // The gauge uses six pixels per column, so 3 of 10 columns fills 18 of 60 pixels.
                drawGauge(67, 272, columnCount2 * 6, selectedCount * 6, true);
                fonts[3].drawText(screenGraphics, new StringBuffer().append(
                        100 * selectedCount / columnCount2).append("%").toString(), 32, 276, 6, true);
                repaintRect(0, 0, screenWidth, screenHeight);
            }
            needsRedraw = false;
        }
    }

    private static void handleCredits(int phase) {
        if (phase == 0) {
            titleText = getText(122);
            titleText = formatMessage(titleText, new String[] {
                    midlet.getAppProperty("MIDlet-Version"), getText(28)
            });
            setLastPosition(2, -1, false);
            fonts[3].setText(titleText, null);
            bonusF = fonts[3].getLineHeight() + 4;
            cinematicName = titleText;
            cinematicTrack = 9999;
            creditsLineWidths = fonts[3].splitLines(cinematicName, screenWidth - 30);
            // The first element is used below as the number of wrapped lines.
            hudIndexB = creditsLineWidths[0];
            // This is the fixed-point scroll offset, and the text starts at the bottom edge of the
            // screen.
            menuSubState = screenHeight << FixedPoint.scaleShift;
            // Vertical alpha gradients used to fade the scrolling text at the top and bottom
            int[] buffer = new int[screenWidth * 40];
            int[] ptr = new int[screenWidth * 40];
            int idx = 0;
            for (int a = 0; a < 40; a++) {
                // Row a gets alpha 255-a*255/40 in the top fade and the inverse in the bottom
                // fade. a=0 gives 255/0, a=20 gives 128/127 and a=39 gives 7/248. The colour bits
                // stay zero, so both fades are black.
                int val = (a * 255) / 40;
                // Subtraction binds tighter than shift, so this is (255-val)<<24. The int is
                // negative for alpha above 127 but still holds the right ARGB bits.
                int alpha = 255 - val << 24;
                int invAlpha = val << 24;
                for (int p = 0; p < screenWidth; p++) {
                    buffer[idx + p] = alpha;
                    ptr[idx + p] = invAlpha;
                }
                idx += screenWidth;
            }

            fadeTop = Image.createRGBImage(buffer, screenWidth, 40, true);
            fadeBottom = Image.createRGBImage(ptr, screenWidth, 40, true);
        }
        if (phase == 3) {
            fadeTop = null;
            fadeBottom = null;
        }
        if (phase == 1) {
            int key = pollKey();
            int step = GameConstants.stepAmount;
            // Exit
            if (key == 19) {
                // Holding 11 or 5 while leaving also sets endFlag.
                if (isKeyHeld(11) || isKeyHeld(5))
                    endFlag = true;
                setScreen(6);
            } else if (isKeyHeld(11) || isKeyHeld(5)) { // Pause
                step = 0;
            } else if (isKeyHeld(14) || isKeyHeld(2)) { // Speed up
                step <<= 2;
            } else if ((isKeyHeld(8) || isKeyHeld(1))) { // Reverse
                step = -step;
            }

            // Shift binds looser than multiply, so this is (step*frameDelta)>>10. For example,
            // step*frameDelta=2048 moves the text 2 fixed-point units.
            menuSubState -= step * frameDelta >> 10;
            // Once the text has scrolled up past its full height (line height times line count),
            // it restarts from the bottom. Scrolling backwards stops at the bottom edge.
            if (menuSubState < -(bonusF * hudIndexB) << FixedPoint.scaleShift) {
                menuSubState = screenHeight << FixedPoint.scaleShift;
            } else if (menuSubState > screenHeight << FixedPoint.scaleShift) {
                menuSubState = screenHeight << FixedPoint.scaleShift;
            }
        }

        if (phase == 2) {
            screenGraphics.setColor(0);
            fillRect(0, 0, screenWidth, screenHeight);
            repaintRect(0, 0, screenWidth, 300);
            fonts[3].drawWrapped(screenGraphics, cinematicName, creditsLineWidths, screenWidth >> 1,
                    getTextY(menuSubState), 0, cinematicTrack, 17, -1);
            repaintRect(0, 0, screenWidth, screenHeight);
            repaintRect(0, 62, screenWidth, 40);
            screenGraphics.drawImage(fadeTop, 0, 62, 20);
            repaintRect(0, 0, screenWidth, screenHeight);
            screenGraphics.drawImage(fadeBottom, 0, 260, 20);
            screenGraphics.setColor(0);
            // This is filled after the text and fades so that text scrolled above y=62 is hidden
            // before the title is drawn on top.
            fillRect(0, 0, screenWidth, 62);
            fonts[3].drawText(screenGraphics, getText(41), screenWidth >> 1, 37, 3, true);
        }
    }

}
