import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends MathUtil implements GameConstants, ScreenSize, Updatable {
  private static int menuState2;
  private static int menuSubState;
  private static boolean dimBackground;
  private static String statusText = "";
  private static boolean busy = false;

  private static int[] savedIndices = new int[11];

  private static int[] slotValues = new int[30];

  private static int[] iconIds = {
      130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148
  };
  private static int[] MENU_CODES = {
      78, 14, 39, 31, 43
  };

  // 每个成就对应的文字ID
  private static int[] achievementNameIds;

  private static boolean hasCombo;
  private static boolean actionPending;
  private static String pendingText;

  // 用于摄像机跟随角色
  private static GameCanvas currentActor;
  private static int lastTargetType;
  private static int targetX;
  static int targetTimer;
  private static boolean targetLocked;
  static boolean cameraActive;

  private static int levelOffset;
  private static int[] killThresholds;
  private static int[] comboThresholds;
  private static int[] scoreThresholds;
  private static int killTarget;
  private static int   achievementIdA,   achievementIdB,   achievementIdC,   achievementIdD,   achievementIdE;
  private static int comboBase;
  private static int   achievementIdF;
  private static int firstAchievementId;
  private static int levelAchievementId;
  private static int scoreBase;
  private static int columnCount;
  private static String[] achievementTitles;
  private static String[] achievementDetails;
  private static int[] achievementTypes;
  private static int[] achievementParams;
  private static int[] achievementTimers;
  private static int[] achievementStates;
  private static int[] achievementAnimX;
  private static int[] achievementAnimY;
  private static int[] achievementStartY;
  private static int[] achievementOffsets;
  private static int[] achievementEndY;
  private static int[] achievementBaseY;
  private static int   randomRangeA,   randomRangeB;
  private static int[] laneX;
  private static int[] laneY;
  private static int[] laneSpeed;
  private static int[] initialValues;

  private static boolean animating;
  private static int backdropWidth;
  private static int elapsedTicks;
  private static int animPhase;

  private static int[][] backdropTiles;
  private static Image imageB;

  private static int cameraOffsetX;
  private static int cameraOffsetY;

  public static int id;
  public static boolean bossAlive;

  private static int comicCount;

  public static Sprite[] fonts;
  private static Animation bannerSprite;
  public static int score;
  public static GameCanvas[] entityPool;
  public static int comicBits;
  private static int unlockMask;
  static int rightLimit;
  static int leftLimit;
  public static GameCanvas camera;
  public static GameCanvas focusActor;
  public static int viewWidth, viewHeight;
  static short killCount;
  private static int shakeAmount;
  private static int shakeCount;

  // 整理换行数据：遇到连续两个换行时，把行数补齐到 step 的整数倍
  private static void splitLines(String text, short[] src, short[] dst, int step) {
    int lineCount = src[0];
    short prevPos = 0;
    int dstPos = 0;

    // Layout of src and dst: slot 0 is the line count, then for line i, 2i+1 is its start offset
    // and 2i+2 its width.
    for (int srcPos = 0; srcPos < src[0]; ++srcPos) {
      short width = src[srcPos*2 + 2];

      if (width != 0) {
        dst[dstPos*2 + 1] = src[srcPos*2 + 1];
        dst[dstPos*2 + 2] = src[srcPos*2 + 2];
        dstPos++;
      } else if (text.charAt(prevPos) == '\n' && text.charAt(prevPos + 1) == '\n') { // 连续换行
        // The previous kept line is moved two characters on to skip the double newline, and the
        // blank entry is dropped. This needs at least one kept line already in dst, or it indexes
        // below the array.
        dst[2 * (dstPos - 1) + 1] += 2;
        lineCount--;

        // Pads with empty lines until the count is a multiple of step. With step 4 and five lines
        // kept, three entries are added, making 8. dst must have room for 2 * padded count + 1
        // shorts.
        while(dstPos % step != 0) {
          dst[dstPos*2 + 1] = (short) (prevPos + 2);
          dst[dstPos*2 + 2] = (short) 0;
          dstPos++;
          lineCount++;
        }
      }

      // prevPos holds the start offset of the entry just processed, so the next blank entry tests
      // for "\n\n" where the previous line began.
      prevPos = src[srcPos*2 + 1];
    }

    dst[0] = (short) lineCount;
  }

  // 更新摄像机坐标
  private static void updateCamera() {
    // Cleared when the fall offset is applied; the camera is then scrolled again at the end, after
    // the blocker push.
    boolean pivotCorrected = true;
    if (currentActor == null) {
      return;
    }
    // The camera moves only while active or while a shake is still running.
    if (!cameraActive && shakeCount <= 0) {
      return;
    }

    int camX = MathUtil.subtract(currentActor.posX, cameraOffsetX);
    int camY = MathUtil.subtract(currentActor.posY, cameraOffsetY);

    if (currentActor == focusActor) {
      camY = MathUtil.subtract(camY - currentActor.altitude, GameConstants.altitudeOffset);

      // 高处下落时加上纵向偏移
      if (focusActor.altitude > 180 << FixedPoint.FP_SHIFT && focusActor.state != 99 && focusActor.state != 101 && !GameCanvas.autoPlay) {
        if (!isCheckpointLevel()) {
          if (focusActor.verticalSpeed < 0) {
            camY += GameConstants.fallOffset;
            pivotCorrected = false;
          }
        }
      }

      // 先找摄像机跟随目标
      GameCanvas track = null;
      // Finds the first living actor of the listed kinds in list 1. track is left null if none is
      // found, which selects the single-actor logic below.
      for(track = GameCanvas.actorLists[1]; track != null; track = track.next) {
        if (track.dead || track.hidden || track.health <= 0) {
          continue;
        }
        if (track.kind == 18 || track.kind == 25 ||
            track.kind == 30 || track.kind == 32 ||
            track.kind == 27 || track.kind == 33) {
          break;
        }
      }

      if (track != null) {
        // 镜头取两者中点，并保证角色留在画面内
        camX = MathUtil.subtract(currentActor.posX + track.posX >> 1, cameraOffsetX);
        // Clamps camX into [posX - screenWidth + 20, posX - 20] in fixed point, so the followed
        // actor stays at least 20 pixels inside either screen edge.
        camX = camX + (MathUtil.screenWidth << FixedPoint.FP_SHIFT) - (20 << FixedPoint.FP_SHIFT) < currentActor.posX
            ? currentActor.posX - (MathUtil.screenWidth << FixedPoint.FP_SHIFT) + (20 << FixedPoint.FP_SHIFT)
            : (camX + (20 << FixedPoint.FP_SHIFT) > currentActor.posX
                ? currentActor.posX - (20 << FixedPoint.FP_SHIFT) : camX);
      } else if((focusActor.state != 101 && focusActor.state != 102)) {
        if (isFinalStateLocked()) {
          if (GameCanvas.action2 == 3) {
            camX = MathUtil.add(camX, GameConstants.panelWidth);
          } else {
            camX = MathUtil.add(camX, GameConstants.buttonWidth);
          }

        } else {
          // 未隐藏
          if (!focusActor.hidden) {
            // 朝向改变时延迟一段时间再转动镜头
            if(focusActor.facing != lastTargetType) {
              // 剩余时间 > 0
              if(targetTimer > 0) {
                targetTimer -= MathUtil.frameTime;
                targetLocked = true;
              } else {
                lastTargetType = focusActor.facing;
                targetLocked = false;
              }
            } else {
              targetTimer = 300;
              targetLocked = false;
            }

            if(!targetLocked) {
              if(lastTargetType == 1) {
                targetX = MathUtil.add(camX, GameConstants.hudHeight);
              } else {
                targetX = MathUtil.subtract(camX, GameConstants.hudHeight);
              }
            }
            // While locked, targetX keeps its old value, so the camera does not swing with a brief
            // turn.
            camX = targetX;
          }
        }
      }
    }

    GameCanvas limit;
    // An id of -1 means no bounding sprite. While the boss lives only the left limit applies,
    // otherwise only the right one.
    if (id == -1) {
      if (bossAlive && camX < leftLimit) {
        camX = leftLimit;
      } else if (!bossAlive && camX > rightLimit - (MathUtil.screenWidth << FixedPoint.FP_SHIFT)) {
        camX = rightLimit - (MathUtil.screenWidth << FixedPoint.FP_SHIFT);
      }
    } else {
      // bounds holds left, top, right, bottom. Right and bottom are applied last, so they win when
      // the area is smaller than the view.
      if ((limit = GameCanvas.findSpriteById(id)) != null) {
        // Limit the camera position
        if (camX < limit.bounds[0]) {
          camX = limit.bounds[0];
        }

        if (camX + (viewWidth << FixedPoint.FP_SHIFT) > limit.bounds[2]) {
          camX = limit.bounds[2] - (viewWidth << FixedPoint.FP_SHIFT);
        }

        if (camY < limit.bounds[1]) {
          camY = limit.bounds[1];
        }

        if (camY + (viewHeight << FixedPoint.FP_SHIFT) > limit.bounds[3]) {
          camY = limit.bounds[3] - (viewHeight << FixedPoint.FP_SHIFT);
        }
      }
    }

    int rndx;
    int rndy;
    if (shakeCount > 0) {
      // 抖动镜头
      --shakeCount;
      // The offset is centred on zero, about ±shakeAmount pixels, then converted to fixed point.
      rndx = (MathUtil.randomRange(0, shakeAmount * 2) - shakeAmount) << FixedPoint.FP_SHIFT;
      rndy = (MathUtil.randomRange(0, shakeAmount * 2) - shakeAmount) << FixedPoint.FP_SHIFT;
    } else {
      rndx = rndy = 0;
    }

    if (isFinalStateLocked()) {
      camera.scrollTo(camX + rndx, camY + rndy, GameConstants.fieldWidthLocked);
    } else if (focusActor != null && focusActor.state == 84 || isCheckpointLevel()) {
      camera.scrollTo(camX + rndx, camY + rndy, GameConstants.fieldWidthLarge);
    } else {
      camera.scrollTo(camX + rndx, camY + rndy, GameConstants.fieldWidthOffset);
    }

    // 镜头不能进入阻挡区域
    for(limit = GameCanvas.actorLists[9]; limit != null; limit = limit.next) {
      if (limit.hidden || limit.dead) {
        continue;
      }

      if (limit.bounds[0] < camera.posX + (MathUtil.screenWidth << FixedPoint.FP_SHIFT) && limit.bounds[2] > camera.posX &&
          limit.bounds[1] < camera.posY + (MathUtil.screenHeight << FixedPoint.FP_SHIFT) && limit.bounds[3] > camera.posY) {
        if (limit.bounds[2] - limit.bounds[0] > limit.bounds[3] - limit.bounds[1]) {
          if (limit.bounds[1] < camera.posY + (MathUtil.screenHeight >> 1 << FixedPoint.FP_SHIFT)) {
            camera.posY = limit.bounds[3];
          } else {
            camera.posY = limit.bounds[1] - (MathUtil.screenHeight << FixedPoint.FP_SHIFT);
          }
        } else {
          if (limit.bounds[0] < camera.posX + (MathUtil.screenWidth >> 1 << FixedPoint.FP_SHIFT)) {
            camera.posX = limit.bounds[2];
          } else {
            camera.posX = limit.bounds[0] - (MathUtil.screenWidth << FixedPoint.FP_SHIFT);
          }
        }
      }
    }

    if (!pivotCorrected) {
      camera.scrollTo(camX + rndx, camY + rndy, GameConstants.fieldWidthOffset);
    }

    // Converts the fixed-point camera position to pixels for view layer 1.
    Animation.setViewPosition(1,
                MathUtil.fromFixed(camera.posX),
                MathUtil.fromFixed(camera.posY));
  }

  /**
   * Shakes by up to 4 pixels for 7 updates of the camera.
   */
  static void startShake() {
    shakeAmount = 4;
    shakeCount = 7;
  }

  static void unlockAchievement(int index, int subIndex, int slot) {
    // The special ids only fill a message slot and never set a mask bit. They index the slot
    // arrays directly, so slot must be 0 to 4.
    if (index == achievementIdE) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      if (GameCanvas.damageBonus == 1) {
        achievementTitles[slot] = "  ";
      } else {
        achievementTitles[slot] = MathUtil.getString(303);
      }

      buildAchievementText(slot);
      return;
    }

    if (index == achievementIdD) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      achievementTitles[slot] = MathUtil.getString(385);
      buildAchievementText(slot);
      return;
    }

    if (index == achievementIdC) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      achievementTitles[slot] = MathUtil.getString(386);
      buildAchievementText(slot);
      return;
    }

    if (index == achievementIdB) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      achievementTitles[slot] = MathUtil.getString(387);
      buildAchievementText(slot);
      return;
    }

    if (index == achievementIdA) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      achievementTitles[slot] = MathUtil.getString(388);
      buildAchievementText(slot);
      return;
    }

    if (index < 0) {
      return;
    }

    if (index >= columnCount) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      // Numbered entry; with columnCount 10 and index 12 the label ends in "3".
      achievementTitles[slot] = MathUtil.getString(217) + " " + (index + 1 - columnCount);
      buildAchievementText(slot);
      return;
    }

    // The mask path returns here without recording anything when slot is 5 or more.
    if (slot >= 5) {
      return;
    }

    // unlockMask is an int, so achievement indices must stay below 32. The bit is saved even when
    // slot is -1; the unlock is then recorded but not shown.
    unlockMask |= 1 << index;
    writeSave();

    if (slot >= 0) {
      achievementTypes[slot] = index;
      achievementParams[slot] = subIndex;
      achievementTitles[slot] = MathUtil.getString(achievementNameIds[index]);
      buildAchievementText(slot);
    }

    // Chained unlocks: index 1 adds the D message, scoreBase + 1 adds C, and achievementIdF adds
    // A, each in its own free slot.
    if (index == 1) {
      unlockAchievement(achievementIdD, 0, findFreeSlot());
    }

    if (index == scoreBase + 1) {
      unlockAchievement(achievementIdC, 0, findFreeSlot());
    }

    if (index == achievementIdF) {
      unlockAchievement(achievementIdA, 0, findFreeSlot());
    }
  }

  static boolean checkKillAchievements() {
    boolean unlocked = false;
    int slot = -1;
    int achievementIndex = -1;

    if ((unlockMask & 1) == 0 && killCount >= killThresholds[0]) {
      new StringBuffer().append("---- KILL ACHIEVEMENT LVL 1!!! Killed ").append(killThresholds[0]).append(" enemies");
      achievementIndex = 0;
      slot = findFreeSlot();
      unlocked = true;
    }

    // Parses as 1 << (0 + levelOffset), so the mask bit and the threshold index are both
    // levelOffset.
    if ((unlockMask & 1 << 0 + levelOffset) == 0 && killCount >= killThresholds[levelOffset]) {
      new StringBuffer().append("---- KILL ACHIEVEMENT LVL 2!!! Killed ").append(killThresholds[levelOffset]).append(" enemies");
      achievementIndex = 0 + levelOffset;
      slot = findFreeSlot();
      unlocked = true;
    }

    if ((unlockMask & 1 << levelAchievementId) == 0 && GameCanvas.rightBound >= killTarget) {
      achievementIndex = levelAchievementId;
      slot = findFreeSlot();
      unlocked = true;
    }

    // Each met check overwrites achievementIndex and slot, so at most one achievement (the last
    // met) unlocks per call. The rest stay unset and fire on later calls.
    if (achievementIndex >= 0 && unlocked) {
      unlockAchievement(achievementIndex, 0, slot);
    }

    return unlocked;
  }

  static boolean checkComboAchievements() {
    boolean unlocked = false;
    int slot = 0;
    int achievementIndex = -1;

    if ((unlockMask & 1 << comboBase) == 0 && GameCanvas.comboCount >= comboThresholds[0]) {
      new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 1!!! Combo of ").append(comboThresholds[0]).append(" hits");
      achievementIndex = comboBase;
      slot = findFreeSlot();
      unlocked = true;
    }

    if ((unlockMask & 1 << comboBase + levelOffset) == 0 && GameCanvas.comboCount >= comboThresholds[levelOffset]) {
      new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 2!!! Combo of ").append(comboThresholds[levelOffset]).append(" hits");
      achievementIndex = comboBase + levelOffset;
      slot = findFreeSlot();
      unlocked = true;
    }

    if (achievementIndex >= 0) {
      unlockAchievement(achievementIndex, comboBase, slot);
    }

    return unlocked;
  }

  static boolean checkScoreAchievements() {
    boolean unlocked = false;
    int slot = 0;
    int achievementIndex = -1;

    if ((unlockMask & 1 << scoreBase) == 0 && score >= scoreThresholds[0]) {
      achievementIndex = scoreBase;
      slot = findFreeSlot();
      unlocked = true;
    }

    if ((unlockMask & 1 << scoreBase + levelOffset) == 0 && score >= scoreThresholds[levelOffset]) {
      achievementIndex = scoreBase + levelOffset;
      slot = findFreeSlot();
      unlocked = true;
    }

    if (achievementIndex >= 0) {
      unlockAchievement(achievementIndex, comboBase, slot);
    }

    return unlocked;
  }

  static boolean checkFirstAchievement() {
    if ((unlockMask & 1 << firstAchievementId) == 0) {
      unlockAchievement(firstAchievementId, firstAchievementId, findFreeSlot());
      return true;
    }

    return false;
  }

  static void clearAchievements() {
    for(int i = 0; i < 5; ++i) {
      achievementTitles[i] = "";
      achievementDetails[i] = "";
      achievementTypes[i] = -1;
      achievementParams[i] = -1;
      achievementTimers[i] = 0;
      achievementStates[i] = -1;
    }
  }

  /**
   * Returns -1 when all five slots are busy. Callers pass that on as "record but do not show".
   */
  static int findFreeSlot() {
    for(int i = 0; i < 5; ++i) {
      if (achievementStates[i] == -1) {
        return i;
      }
    }

    return -1;
  }

  private static void buildAchievementText(int slot) {
    if (achievementTypes[slot] == achievementIdE) {
      achievementDetails[slot] = MathUtil.getString(304) + GameCanvas.damageBonus;
    } else if (achievementTypes[slot] >= columnCount) {
      achievementDetails[slot] = MathUtil.getString(216);
    } else {
      achievementDetails[slot] = MathUtil.getString(183);
    }

    achievementTitles[slot] = fonts[3].wrapText(achievementTitles[slot], MathUtil.screenWidth);
    fonts[3].setPalette(0);
    fonts[3].updateStringSize(achievementTitles[slot], null);

    achievementStates[slot] = 0;
    achievementStartY[slot] = 0;
    // Slots stack downward from 50: each earlier slot adds 6 plus its text height plus 4. One
    // earlier entry with 10 + 10 + 2 gives 50 + 6 + 26 = 82.
    achievementOffsets[slot] = 50;

    // 按前面各条提示的高度依次向下排列
    for(int i = 0; i < slot; ++i) {
      int entryHeight;
      if (i < 0) {
        entryHeight = 0;
      } else {
        fonts[3].updateStringSize(achievementDetails[i], null);
        int detailHeight = Sprite.stringHeight;
        fonts[3].updateStringSize(achievementTitles[i], null);
        entryHeight = detailHeight + Sprite.stringHeight + fonts[3].getLineSpacing() + 4;
      }
      achievementOffsets[slot] += 6 + entryHeight;
    }

    achievementEndY[slot] = 135;
    achievementBaseY[slot] = achievementOffsets[slot];
    achievementTimers[slot] = 500;
  }

  private static void updateAchievementTimers() {
    for(int i = 0; i < 5; ++i) {
      int slot = i;
      if (achievementStates[slot] != -1) {
        achievementTimers[slot] -= MathUtil.frameTime;
        if (achievementTimers[slot] <= 0) {
          // Each slot runs state 0 (slide in, 500 ms), then 1 (hold, 2000 ms), then 2 (slide out,
          // 500 ms), then becomes free (-1).
          switch(achievementStates[slot]) {
          case 0 :
            achievementStates[slot] = 1;
            achievementTimers[slot] = 2000;
            break;
          case 1 :
            achievementStates[slot] = 2;
            achievementTimers[slot] = 500;
            break;
          case 2 :
            achievementStates[slot] = -1;
            achievementTimers[slot] = 0;
            achievementTypes[slot] = -1;
            achievementParams[slot] = -1;
            achievementTitles[slot] = "";
            achievementDetails[slot] = "";
            break;
          default :
            achievementStates[slot] = -1;
            achievementTimers[slot] = 0;
            break;
          }
        } else {
          switch(achievementStates[slot]) {
          case 0 :
            // The percentage is taken first so the product stays in int range. With timer 250 the
            // slot is at 50%, so 0 to 135 gives 67.
            achievementAnimX[slot] = achievementStartY[slot] + (achievementEndY[slot] - achievementStartY[slot]) * ((500 - achievementTimers[slot]) * 100 / 500) / 100;
            achievementAnimY[slot] = achievementBaseY[slot];
            break;
          case 1 :
            achievementAnimX[slot] = achievementEndY[slot];
            achievementAnimY[slot] = achievementBaseY[slot];
            break;
          case 2 :
            achievementAnimX[slot] = achievementStartY[slot] + (achievementEndY[slot] - achievementStartY[slot]) * (achievementTimers[slot] * 100 / 500) / 100;
            achievementAnimY[slot] = achievementBaseY[slot];
            break;
          default :
            break;
          }
        }
      }
    }
  }

  private static boolean drawAchievements(Graphics g) {
    boolean drewAny = false;

    for(int i = 0; i < 5; ++i) {
      int slot = i;
      boolean allowDraw = false;
      if (achievementStates[slot] == -1) {
        allowDraw = false;
      } else {
        fonts[3].updateStringSize(achievementDetails[slot], null);
        int detailHeight = Sprite.stringHeight;
        fonts[3].updateStringSize(achievementTitles[slot], null);
        int boxHeight = detailHeight + Sprite.stringHeight + fonts[3].getLineSpacing();
        g.setColor(16777215);
        // The first rectangle is one pixel taller at top and bottom than the second, leaving a
        // border line.
        g.fillRect(0, achievementAnimY[slot] - 1, MathUtil.screenWidth, boxHeight + 2);
        g.setColor(2264278);
        g.fillRect(0, achievementAnimY[slot], MathUtil.screenWidth, boxHeight + 2 - 2);
        fonts[3].setPalette(0);
        // Anchor 17 is HCENTER | TOP, so the text is centred on the screen midline.
        fonts[3].drawString(g, achievementDetails[slot], MathUtil.screenWidth >> 1, achievementAnimY[slot] + 2, 17, true);
        fonts[3].setPalette(0);
        fonts[3].drawString(g, achievementTitles[slot], MathUtil.screenWidth >> 1, achievementAnimY[slot] + 2 + detailHeight - 4 + 4, 17, true);
        fonts[5].paintFrame(MathUtil.graphics, 127, 0, achievementAnimY[slot] + 4, 0, 0, 0);
        fonts[5].paintFrame(MathUtil.graphics, 128, MathUtil.screenWidth, achievementAnimY[slot] + 4, 0, 0, 0);
        allowDraw = true;
      }

      if (allowDraw && !drewAny) {
        drewAny = true;
      }
    }

    return drewAny;
  }

  private static int countComics() {
    int unlockedCount = 0;

    // Only the low 28 bits of comicBits are counted.
    for(int i = 0; i < 28; ++i) {
      if ((comicBits >> i & 1) == 1) {
        ++unlockedCount;
      }
    }

    comicCount = unlockedCount;
    new StringBuffer().append("Comic Count: ").append(unlockedCount);
    return unlockedCount;
  }

  private static void initRandomTables() {
    for(int i = 0; i < 3; ++i) {
      laneX[i] = MathUtil.randomRange(0, randomRangeA + 1);
      laneY[i] = MathUtil.randomRange(0, randomRangeB + 1);
      laneSpeed[i] = MathUtil.randomRange(5, 18);
    }

    // Two tables of 4096 entries, each filled with its own initial value. initialValues needs at
    // least two entries and the lane arrays at least three.
    backdropTiles = new int[2][];

    for(int i = 0; i < 2; ++i) {
      backdropTiles[i] = new int[4096];

      for(int j = 0; j < 4096; ++j) {
        backdropTiles[i][j] = initialValues[i];
      }
    }
  }

  static void resetFlags() {
    backdropWidth = 0;
    elapsedTicks = 0;
    animating = true;
    animPhase = 1;
  }

  private static void showQuitScreen() {
    setLastPosition(-1, -1, false);
    MathUtil.graphics.setColor(0);
    MathUtil.graphics.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);

    // Release failures are printed and ignored so the quit screen is still drawn.
    try {
      GameCanvas.updateBuckets();
      entityPool = null;
      statusText = "SPRITES --";
      GameCanvas.releaseArrays();
      bannerSprite = null;
      Animation.unload(1);
      if (menuState2 == 3) {
        menuState2 = 1;
        menuSubState = -1;
      }
    } catch (RuntimeException arg6) {
      arg6.printStackTrace();
    }

    try {
      flush();
    } catch (Exception arg5) {
      arg5.printStackTrace();
    }

    // The image is loaded once and reused on later calls.
    if (imageB == null) {
      try {
        imageB = Image.createImage("/last.png");
      } catch (Exception arg4) {
        ;
      }
    }

    MathUtil.graphics.setColor(0);
    MathUtil.graphics.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
    MathUtil.graphics.drawImage(imageB, MathUtil.screenWidth >> 1, MathUtil.screenHeight >> 1, 3);
    int key = MathUtil.getKey();
    if (key == 19) {
      MathUtil.runState = -1;
    }

    if (key == 18) {
      // platformRequest asks the device to handle the request; any failure is ignored, and
      // runState is already set to -1.
      try {
        MathUtil.runState = -1;
        ((MIDlet) GloftSPDN.instance).platformRequest("http://wap.portal.example");
      } catch (Exception arg3) {
        ;
      }
    }

  }

}
