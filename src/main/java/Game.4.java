import javax.microedition.lcdui.Graphics;

public final class Game extends GameCanvas implements MenuLayout, GameConstants, ScreenConstants {

    /**
     * indexOfId returns the position of an id here. Unknown ids give 0, the same position as id 0.
     */
    public static final int[] stateCodes = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};

    public static byte[] configData;
    public static int comicBits;

    public static SpriteFont[] fonts;

    private static int menuState;
    public static int activeIndex, loadingTarget;
    private static boolean needsRedraw;
    private static Animation dialog, iconSprite;

    /**
     * -1 hides a soft key, and -2 draws frame 61 near the screen centre instead of text.
     */
    private static int cameraY = -1, cameraX = -1;

    private static int textOverflow = 0, scrollDelta = 0;
    private static int scoreBase;
    public static String titleText;

    private static int unlockMask;
    /**
     * A set high bit in slotValues marks a disabled entry. A list longer than 30 entries does not
     * fit.
     */
    private static int[] currentList, slotValues = new int[30], labelKeys;
    private static int[] savedIndices = new int[11], buttonXs;
    private static int levelScroll, cursor, listOffset, itemCount, visibleRows;
    private static int[] menuIds = {77, 33, 45, 333, 34, 38, 39, 41, 43};
    private static int[] iconIds = {130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148};
    private static int dirtyFlag;
    private static int menuIndex, actionId;
    private static String pendingText;
    private static int lineHeight;
    public static int[] flagIcons;
    private static int[] emptyList;
    private static boolean hasCombo;
    static boolean drawing = false;

    private static void drawSoftKeys(Graphics graphics) {
        drawing = true;
        if (fonts != null && fonts[3] != null && fonts[5] != null && fonts[3] != null) {
            fonts[3].setPalette(0);
            if (cameraY != -1) {
                if (cameraY == -2) {
                    fonts[5].drawFrame(GameCanvas.screenGraphics, 61, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 0, 0);
                } else if (GameCanvas.getText(cameraY).equals("\u8df3\u8fc7")) {
                    // A label equal to this fixed string is drawn at the right edge instead of the
                    // left.
                    fonts[3].drawString(graphics, GameCanvas.getText(cameraY), GameCanvas.screenWidth - 4, GameCanvas.screenHeight, 40, true);
                } else {
                    fonts[3].drawString(graphics, GameCanvas.getText(cameraY), 4, GameCanvas.screenHeight, 36, true);
                }
            }

            if (cameraX != -1) {
                if (cameraX == -2) {
                    // This frame sits 5 pixels lower than the one drawn for cameraY.
                    fonts[5].drawFrame(GameCanvas.screenGraphics, 61, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 5, 0, 0, 0);
                } else {
                    fonts[3].drawString(graphics, GameCanvas.getText(cameraX), GameCanvas.screenWidth - 4, GameCanvas.screenHeight, 40, true);
                }
            }
        }

        drawing = false;
    }

    private static void setList(int savedSlot, int[] items, int rows) {
        setListAt(savedSlot, items, rows, 0);
    }

    private static void setListAt(int savedSlot, int[] items, int rows, int scroll) {
        currentList = items;
        itemCount = items.length;
        levelScroll = scroll;
        int slot = 0;

        // The left index is evaluated before slot++, so each entry lands at the same position in
        // slotValues; the copy lets entries be flagged without touching the caller's array.
        while (slot < itemCount) {
            slotValues[slot] = items[slot++];
        }

        listOffset = 0;
        visibleRows = rows;
        // A negative savedSlot starts at the top. Otherwise the cursor is restored from
        // savedIndices and scrolled onto the last visible row. For example, cursor 11 with 9 rows
        // gives listOffset 3.
        cursor = savedSlot < 0 ? 0 : savedIndices[savedSlot];
        if (cursor > itemCount) {
            cursor = 0;
        }

        if (cursor > visibleRows - 1) {
            listOffset = cursor - (visibleRows - 1);
        }
    }

    private static void initMenu() {
        setListAt(0, menuIds, 9, 0);
        // When configData[9] is 0, entry 77 is flagged and removed. Entry 47 is flagged only when
        // comicBits is 0.
        if (configData[9] == 0) {
            disableItem(77, true);
        }

        if (comicBits == 0) {
            disableItem(47, false);
        }

    }

    // Marks the entry as disabled (high bit); when remove is set, the entries after it are shifted down.
    private static void disableItem(int itemId, boolean remove) {
        boolean removed = false;

        for (int slot = 0; slot < itemCount; ++slot) {
            if (slotValues[slot] == itemId) {
                slotValues[slot] |= Integer.MIN_VALUE;
                if (remove) {
                    removed = true;
                }
            }

            // Once a removed entry is found, every later slot takes its successor's value, so the
            // list closes up by one and the flagged value itself is overwritten.
            if (removed) {
                slotValues[slot] = slotValues[slot + 1];
            }
        }

        if (removed) {
            --itemCount;
            if (cursor > itemCount) {
                cursor = 0;
            }

            if (cursor > visibleRows - 1) {
                listOffset = cursor - (visibleRows - 1);
            }
        }

    }

    private static void updateMenu() {
        if (textOverflow > 0) {
            // The scroll advances by (100 * frameTime) >> 10. For example, frameTime 50 gives 5000
            // >> 10 = 4.
            scrollDelta += 100 * GameCanvas.frameTime >> 10;
            if (scrollDelta > textOverflow + 100) {
                // Restarting at -100 gives a pause before the label scrolls again, because scrollX
                // stays clamped to 0 while scrollDelta is negative.
                scrollDelta = -100;
            }

            needsRedraw = true;
        } else {
            scrollDelta = 0;
        }

        // && binds tighter than ||, so ids 4 and 7 switch at once while the others wait for their
        // animation to finish. The one-shot opening animation is chosen by levelScroll, and values
        // above 5 leave it unchanged.
        if (dialog.animId == 4 || dialog.animId == 10 && dialog.isFinished()
                || dialog.animId == 19 && dialog.isFinished()
                || dialog.animId == 23 && dialog.isFinished()
                || dialog.animId == 7
                || dialog.animId == 26 && dialog.isFinished()
                || dialog.animId == 29 && dialog.isFinished()) {
            switch (levelScroll) {
            case 0:
                if (actionId == 389) {
                    dialog.setAnimation(2, 1);
                } else {
                    dialog.setAnimation(8, 1);
                }
                break;
            case 1:
                dialog.setAnimation(5, 1);
                break;
            case 2:
                dialog.setAnimation(17, 1);
                break;
            case 3:
                dialog.setAnimation(21, 1);
                break;
            case 4:
                dialog.setAnimation(24, 1);
                break;
            case 5:
                dialog.setAnimation(27, 1);
            }
        } else if (dialog.animId == 2 || dialog.animId == 8 || dialog.animId == 5 || dialog.animId == 21 || dialog.animId == 17 || dialog.animId == 24 || dialog.animId == 27) {
            // When the opening finishes, the looping animation for the same levelScroll starts
            // (count -1).
            if (dialog.isFinished()) {
                switch (levelScroll) {
                case 0:
                    dialog.setAnimation(9, -1);
                    break;
                case 1:
                    dialog.setAnimation(6, -1);
                    break;
                case 2:
                    dialog.setAnimation(18, -1);
                    break;
                case 3:
                    dialog.setAnimation(22, -1);
                    break;
                case 4:
                    dialog.setAnimation(25, -1);
                    break;
                case 5:
                    dialog.setAnimation(28, -1);
                }
            }

            needsRedraw = true;
        }

        int key = GameCanvas.getKey();
        if (activeIndex != 7 && (key == 1 || key == 8) || activeIndex == 7 && (key == 3 || key == 10)) {
            if (activeIndex != 24) {
                playSound(5, false);
            }

            // The newly selected label restarts its scroll from the start pause.
            scrollDelta = -100;

            // This loop skips entries whose high bit is set and wraps around at both ends. At
            // least one entry must be enabled or it never ends.
            do {
                if (--cursor < listOffset) {
                    --listOffset;
                }

                if (cursor < 0) {
                    cursor = itemCount - 1;
                    // After wrapping to the last item, the final page is shown. For example, 12
                    // items and 9 rows give listOffset 3.
                    listOffset = 0 > itemCount - visibleRows ? 0 : itemCount - visibleRows;
                }
            } while ((slotValues[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            needsRedraw = true;
        }

        if (activeIndex != 7 && (key == 2 || key == 14) || activeIndex == 7 && (key == 4 || key == 12)) {
            scrollDelta = -100;
            if (activeIndex != 24) {
                playSound(5, false);
            }

            do {
                if (++cursor > listOffset + visibleRows - 1) {
                    ++listOffset;
                }

                if (cursor == itemCount) {
                    cursor = 0;
                    listOffset = 0;
                }
            } while ((slotValues[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            needsRedraw = true;
        }

    }

    private static boolean processPending(boolean flag) {
        // A non-zero menuState with dirtyFlag 0 sets dirtyFlag to -1, which forces the transition
        // below without waiting for the dialog to finish. This method always returns false.
        if (menuState != 0 && dirtyFlag == 0) {
            dirtyFlag = -1;
        }

        dialog.update(GameCanvas.frameTime);
        if (dialog.isFinished() || dirtyFlag == -1) {
            if (menuState == 4) {
                setState(loadingTarget);
                menuState = 0;
            } else if (menuState == 1) {
                setState(4);
                menuState = 0;
            } else if (menuState == 2) {
                new StringBuffer().append(" gameMenus.GetAnim() ").append(dialog.animId);
                // Opening animations 10 and 4 keep menuState at 2, so a later call replaces them
                // with the looping animation for menuIndex.
                if (dialog.animId == 10 || dialog.animId == 4) {
                    hasCombo = true;
                    switch (menuIndex) {
                    case 0:
                        dialog.setAnimation(5, 1);
                        break;
                    case 1:
                        dialog.setAnimation(2, 1);
                    }

                    dirtyFlag = 1;
                    return false;
                }

                hasCombo = true;
                switch (menuIndex) {
                case 0:
                    dialog.setAnimation(6, -1);
                    break;
                case 1:
                    dialog.setAnimation(3, -1);
                }

                dirtyFlag = 1;
                menuState = 0;
            } else if (menuState == 3) {
                hasCombo = false;
                dirtyFlag = 1;
                needsRedraw = true;
                menuState = 0;
            }

            return false;
        } else {
            needsRedraw = true;
            return false;
        }
    }

    private static void drawMenu(Graphics graphics, int x, int y) {
        placeMenu(MenuLayout.MENU_X, MenuLayout.MENU_Y);
    }

    private static void placeMenu(int x, int y) {
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        dialog.x = x;
        dialog.y = y;
        dialog.draw();
    }

    private static void drawItems(Graphics graphics, int y) {
        drawItemList(graphics, 0, y, 3);
    }

    private static void drawItemList(Graphics graphics, int x, int y, int anchor) {
        // The block of rows is centred on y. For example, 9 rows move it up (8 * 23) >> 1 = 92.
        y -= ((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 23 >> 1;

        for (int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); ++row) {
            int index;
            if ((index = (listOffset + row) % itemCount) >= 0) {
                // The top four bits, including the disabled flag, are masked off before the text
                // lookup.
                String label = GameCanvas.getText(slotValues[index] & 0xfffffff);
                fonts[3].measure(label.toUpperCase(), null);
                int labelWidth = SpriteFont.textWidth;
                int rowHeight = SpriteFont.textHeight + 3;
                if ((slotValues[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    fonts[3].setPalette(1);
                } else if (row + listOffset == cursor) {
                    // How far the selected label overflows the 154-pixel text area; positive makes it scroll.
                    textOverflow = labelWidth + 5 - 154;
                    if (textOverflow > 0) {
                        // For example, a label 160 wide gives 160 + 5 - 154 = 11, and then 21 with
                        // the extra 10.
                        textOverflow += 10;
                    }

                    fonts[3].setPalette(0);
                    // The highlight bar and icon are drawn only while one of the looping
                    // animations is running.
                    if (dialog.animId == 3 || dialog.animId == 6 || dialog.animId == 9 || dialog.animId == 22 || dialog.animId == 25 || dialog.animId == 28 || dialog.animId == 18) {
                        GameCanvas.screenGraphics.setColor(7721215);
                        GameCanvas.fillRect(27, y + 8 - rowHeight, 191, rowHeight - 1);
                        fonts[5].drawFrame(GameCanvas.screenGraphics, 72, 26, y + 8 - rowHeight, 0, 0, 0);
                        iconSprite.x = 218;
                        iconSprite.y = y + 8 - rowHeight;
                        iconSprite.update(GameCanvas.frameTime);
                        iconSprite.draw();
                    }
                } else {
                    fonts[3].setPalette(0);
                }

                // Under activeIndex 23, rows 2 to 5 are drawn in palette 1, the same palette used
                // for disabled entries, when their unlock conditions are not met.
                if (activeIndex == 23 && (index == 2 && countComics() == 0 || index == 3 && (unlockMask >> 1 & 1) == 0 || index == 4 && (unlockMask >> scoreBase + 1 & 1) == 0 || index == 5 && (unlockMask >> scoreBase + 1 & 1) == 0 && (unlockMask >> 1 & 1) == 0)) {
                    fonts[3].setPalette(1);
                }

                if (activeIndex == 13 && (unlockMask & 1 << index) == 0) {
                    fonts[3].setPalette(1);
                }

                // scrollX is clamped to the range 0..textOverflow, so the label holds still at
                // both ends of its scroll.
                int scrollX = Math.max(0, Math.min(textOverflow, scrollDelta));
                // Labels are clipped to the 154-pixel area that starts at x 45.
                GameCanvas.setClip(45, 0, 154, GameCanvas.screenHeight);
                // In the flag and empty lists, rows set to palette 1 are switched back to palette
                // 0 before drawing.
                if (currentList == flagIcons || currentList == emptyList) {
                    if (fonts[3].getPalette() == 1) {
                        fonts[3].setPalette(0);
                        if (row + listOffset == cursor) {
                            if (textOverflow > 0) {
                                fonts[3].drawString(graphics, label.toUpperCase(), 55 - scrollX, y, 6, true);
                            } else {
                                fonts[3].drawString(graphics, label.toUpperCase(), (GameCanvas.screenWidth >> 1) + 1, y, 3, true);
                            }
                        } else if (labelWidth + 5 - 154 > 0) {
                            // Unselected overflowing labels are cut to 10 characters plus "...",
                            // or to 9 when the tenth character is a space.
                            int cut = 10;
                            if (label.charAt(9) == 32) {
                                cut = 9;
                            }

                            String shortLabel = label.substring(0, cut) + "...";
                            fonts[3].drawString(graphics, shortLabel.toUpperCase(), 55, y, 6, true);
                        } else {
                            fonts[3].drawString(graphics, label.toUpperCase(), (GameCanvas.screenWidth >> 1) + 1, y, 3, true);
                        }
                    } else {
                        drawing = true;
                        if (row + listOffset == cursor) {
                            if (textOverflow > 0) {
                                fonts[3].drawString(graphics, label.toUpperCase(), 55 - scrollX, y, 6, true);
                            } else {
                                fonts[3].drawString(graphics, label.toUpperCase(), (GameCanvas.screenWidth >> 1) + 1, y, 3, true);
                            }
                        } else if (labelWidth + 5 - 154 > 0) {
                            int cut = 10;
                            if (label.charAt(9) == 32) {
                                cut = 9;
                            }

                            String shortLabel = label.substring(0, cut) + "...";
                            fonts[3].drawString(graphics, shortLabel.toUpperCase(), 55, y, 6, true);
                        } else {
                            fonts[3].drawString(graphics, label.toUpperCase(), (GameCanvas.screenWidth >> 1) + 1, y, 3, true);
                        }

                        drawing = false;
                    }
                } else {
                    if (row + listOffset == cursor) {
                        if (textOverflow > 0) {
                            fonts[3].drawString(graphics, label.toUpperCase(), 55 - scrollX, y, 6, true);
                        } else {
                            fonts[3].drawString(graphics, label.toUpperCase(), (GameCanvas.screenWidth >> 1) + 1, y, 3, true);
                        }
                    } else if (labelWidth + 5 - 154 > 0) {
                        int cut = 10;
                        if (label.charAt(9) == 32) {
                            cut = 9;
                        }

                        String shortLabel = label.substring(0, cut) + "...";
                        fonts[3].drawString(graphics, shortLabel.toUpperCase(), 55, y, 6, true);
                    } else {
                        fonts[3].drawString(graphics, label.toUpperCase(), (GameCanvas.screenWidth >> 1) + 1, y, 3, true);
                    }
                }

                GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            // This 23-pixel row pitch must match the centring step above.
            y += 23;
        }

    }

    private static void drawBubble(int textId, int direction, int x, int y) {
        int sourceId = textId;
        String wrapped;
        String text = GameCanvas.getText(textId);
        wrapped = "";
        int shift = 0;

        try {
            fonts[3].measure(text, null);
            int width = SpriteFont.textWidth + 24;
            int height = SpriteFont.textHeight + 24;
            // Padded widths under 80 are raised to 80. Widths over 180 are wrapped at 180 and
            // measured again.
            if (width < 80) {
                width = 80;
                wrapped = text;
            } else if (width > 180) {
                wrapped = fonts[3].wrapText(text, 180);
                fonts[3].measure(wrapped, null);
                width = SpriteFont.textWidth + 24;
                height = SpriteFont.textHeight + 24;
            }

            // shift moves the bubble back inside the screen when it would cross either edge.
            if (x - (width >> 1) < 0) {
                shift = -(x - (width >> 1));
            }

            if (x + (width >> 1) > GameCanvas.screenWidth) {
                shift = GameCanvas.screenWidth - (x + (width >> 1));
            }

            GameCanvas.screenGraphics.setColor(16777215);
            GameCanvas.fillRoundRect(x - (width >> 1) + shift, y - height, width + 4, height, 16, 16);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.drawRoundRect(x - (width >> 1) + shift, y - height, width + 4, height, 16, 16);
            int flip = 0;
            int tailLeft = x;
            int tailX = x;
            if (direction == 1) {
                tailLeft -= 28;
                flip = 1;
            }

            // The tail is kept at least 6 pixels from the left edge and within 234 on the right.
            // For example, x 10 with direction 1 gives tailLeft -18 and tailX 34.
            if (tailLeft < 6) {
                tailX = x + (-tailLeft + 6);
            }

            if (x + (1 - direction) * 28 > 234) {
                tailX = 234 - (1 - direction) * 28;
            }

            fonts[5].drawFrame(GameCanvas.screenGraphics, 0, tailX, y, flip, 0, 0);
            // Only text whose padded width is between 80 and 180 reaches here unassigned, and it
            // is drawn unwrapped.
            if (wrapped == "") {
                wrapped = text;
            }

            drawing = true;
            drawTextBox(3, 1, wrapped, x + shift + 2, y - (height >> 1), 3);
            drawing = false;
        } catch (Exception exception) {
            new StringBuffer().append("Bubble Draw Failed ").append(exception);
        }

    }

    public static int indexOfId(int id) {
        for (int index = 0; index < stateCodes.length; ++index) {
            if (stateCodes[index] == id) {
                return index;
            }
        }

        return 0;
    }

    private static void setMessage(String text) {
        menuIndex = 0;
        actionId = -1;
        pendingText = text;
        // Text is wrapped to 32 pixels less than the panel width.
        titleText = fonts[3].wrapText(pendingText, ScreenConstants.PANEL_WIDTH - 32);
        fonts[3].measure(titleText, null);
        lineHeight = SpriteFont.textHeight;
        switch (menuState) {
        case 2:
            dialog.setAnimation(2, 1);
            break;
        case 5:
            dialog.setAnimation(10, 1);
            // State 5 plays opening 10 and then continues as state 2, so processPending later
            // starts the opening for menuIndex.
            menuState = 2;
        }

        needsRedraw = true;
    }

}
