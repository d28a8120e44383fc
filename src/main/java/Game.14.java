import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class Game extends BaseCanvas implements GameConstants,ResourceConstants,Layout {

  private static int savedLevel;
  
  
  public static int activeIndex;
  
  private static int hoverIndex;
  
  private static boolean trackOn;
  private static boolean trackReady;
  
  public static int blinkPhase;

  
  private static int elapsedTicks;

  public static int nextScreen;
  public static int loadingTarget;

  private static int[] savedIndices = new int[11];
  private static int[] slotValues = new int[30];

  private static int levelScroll;
  
  private static int cursor;
  private static int menuState;

  public static final int[] stateCodes = new int[] {
      0,2,1,3,7,
      6,9,8,10,11,
      12,13,14,15,16,
      17,18 };
  private static int[] iconIds = new int[] {
      130,132,131,133,137,
      136,139,138,140,141,
      142,143,144,145,146,
      147,148 };
  
  private static int[] MENU_CODES = new int[] { 78, 14, 39, 31, 43 };
  private static int[] levelOffsets;
  
  private static int[] buttonXs;
  private static int[] buttonYs;
  private static int[] buttonWidths;
  private static int[] buttonHeights;
  
  private static boolean hasCombo;
  
  private static boolean actionPending;
  private static boolean pauseRequested;
  private static int[] cinematicIdsB;
  private static Actor cinematicTarget;
  
  static int resetTimer;
  
  public static int bitIndex;
  
  public static boolean confirmFlag;
  
  private static boolean allowBack;
  private static String scoreText;
  private static Image[] images;
  
  public static Sprite[] fonts;
  private static Animation dialog;
  public static boolean flagP;
  private static int countdownTicks;
  public static int currentScore;
  public static int bestCount;
  private static boolean exitFlag;
  private static int dirtyFlag;
  public static int comicBits;
  private static int unlockMask;
  public static int effectIndex;
  private static boolean needsRedraw;
  public static int currentLevel;
  public static Actor focusActor2;
  
  private static int[][] rankThresholds;
  

  
  Game(Object unchanged_Quartz_first, Object unchanged_Quartz_second) {
     super(unchanged_Quartz_first, unchanged_Quartz_second);
     

    
     // the created player is discarded; any error is ignored
     try {
       
       InputStream unchanged_Quartz_string = Actor.openResource("".getClass(), "/icon.png");
       Manager.createPlayer(unchanged_Quartz_string, "audio/midi");

     } 
     catch (Exception unchanged_Quartz_e) 
     {    	
     }
     
    
     
     BaseCanvas.setKeyMap(false, 50, 8);
     BaseCanvas.setKeyMap(false, 52, 10);
     BaseCanvas.setKeyMap(false, 54, 12);
     BaseCanvas.setKeyMap(false, 56, 14);
     BaseCanvas.setKeyMap(false, 53, 11);
     savedLevel = -1;
     hoverIndex = -1;
     trackOn = false;
     trackReady = true;
     blinkPhase = 0;
     elapsedTicks = 0;
     activeIndex = 1;
  }


  /**
   * Runs one stage of the level result screen: mode 0 sets it up, mode 1 reads keys, mode 2 draws.
   */
  private static void runIntroStage(int unchanged_Quartz_mode)
  {
    if (unchanged_Quartz_mode == 0)
    {
      setLastPosition(31, 9, false);
      needsRedraw = true;
      clearAchievements();
      // Makes the first mode 2 call fill and tile the background once.
      exitFlag = true;
    }
    if (unchanged_Quartz_mode == 1)
    {
      int unchanged_Quartz_k = BaseCanvas.pollKey();
      // Both keys go through screen 4 with nextScreen recording where to go after it; only key 19
      // also sets loadingTarget.
      if (unchanged_Quartz_k == 18)
      {
        nextScreen = 3;
        setScreen(4);
      }
      else if (unchanged_Quartz_k == 19)
      {
        nextScreen = 2;
        loadingTarget = 6;
        setScreen(4);
      }
    }
    if (unchanged_Quartz_mode == 2)
    {
      if (exitFlag)
      {
        fillBufferWith(1342177280);
        tileBackground(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        exitFlag = false;
      }
      // Set just before the test, so the panel is redrawn on every mode 2 call, not only when
      // something changed.
      needsRedraw = true;
      if (needsRedraw)
      {
        BaseCanvas.screen.setColor(0);
        BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        needsRedraw = false;
        String unchanged_Quartz_topText = null;
        // Level stateCodes[16] is rated by points; every other level is rated by time in
        // milliseconds.
        if (currentLevel == stateCodes[16]) {
          unchanged_Quartz_topText = BaseCanvas.getText(332);
        } else {
          unchanged_Quartz_topText = BaseCanvas.getText(331);
        }
        fonts[5].drawFrame(BaseCanvas.screen, 5, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, 0, 0, 0);
        drawText(3, 0, unchanged_Quartz_topText, Layout.titleX, 125, 17);
        int unchanged_Quartz_x = Layout.panelCenterX - 60;
        int unchanged_Quartz_atkCount = 0;
        int unchanged_Quartz_i = 0;
        int unchanged_Quartz_score;
        if (currentLevel == stateCodes[16]) {
          unchanged_Quartz_score = Actor.levelScore;
        } else {
          unchanged_Quartz_score = Actor.levelTime;
        }
        while (unchanged_Quartz_i < 5) {
          int unchanged_Quartz_ra = 31;
          // Star i is earned by points at or above rankThresholds[0][i] on the stateCodes[16]
          // level, or by whole seconds at or below rankThresholds[1][i] on the stateCodes[15]
          // level; other levels also need focusActor2 alive. Frame 6 is an earned star, 31 an
          // empty one.
          if ((currentLevel != stateCodes[16]) || (unchanged_Quartz_score >= rankThresholds[0][unchanged_Quartz_i])) {
            if (((currentLevel != stateCodes[15]) || (unchanged_Quartz_score / 1000 <= rankThresholds[1][unchanged_Quartz_i]))
                && ((currentLevel == stateCodes[16]) || (focusActor2.health > 0))) {
              unchanged_Quartz_atkCount++;
              unchanged_Quartz_ra = 6;
            }
          }
          // Five stars 30 px apart, starting 60 px left of the panel centre.
          fonts[11].drawFrame(BaseCanvas.screen, unchanged_Quartz_ra, unchanged_Quartz_x, 154, 33, 0, 0);
          unchanged_Quartz_x += 30;
          unchanged_Quartz_i++;
        }
        if (currentLevel == stateCodes[16])
        {  scoreText = "" + currentScore;

          fonts[3].drawText(BaseCanvas.screen, BaseCanvas.getText(335) + " " + scoreText, 50, 164, 20, true);
          fonts[3].drawText(BaseCanvas.screen, BaseCanvas.getText(336) + " " + unchanged_Quartz_score, 50, 177, 20, true);
        }
        else
        {
          
          // This divides score itself, turning milliseconds into whole seconds; 125000 gives
          // "2:05", with seconds always padded to two digits.
          int unchanged_Quartz_seconds = (unchanged_Quartz_score /= 1000) % 60;
          int unchanged_Quartz_minutes = unchanged_Quartz_score / 60; 
          String unchanged_Quartz_timeText = unchanged_Quartz_minutes + ":";
          if (unchanged_Quartz_seconds < 10) {
            unchanged_Quartz_timeText += "0" + unchanged_Quartz_seconds; 
          } else {
            unchanged_Quartz_timeText += unchanged_Quartz_seconds;
          }
         
          // score now holds bestCount in seconds, so from here on it no longer holds the level
          // time.
          unchanged_Quartz_seconds = (unchanged_Quartz_score = bestCount / 1000) % 60; 

          unchanged_Quartz_minutes = unchanged_Quartz_score / 60;
          scoreText = "" + unchanged_Quartz_minutes + ":";
          if (unchanged_Quartz_seconds < 10) {
            scoreText += "0" + unchanged_Quartz_seconds;
          } else {
            scoreText += unchanged_Quartz_seconds;
          }
          // With focusActor2 dead, text 339 replaces both time lines, and the rank line below is
          // skipped.
          if (focusActor2.health <= 0) {
            fonts[3].drawText(BaseCanvas.screen, BaseCanvas.getText(339), BaseCanvas.screenWidth >> 1, 177, 17, true);
          } else {
            fonts[3].drawText(BaseCanvas.screen, BaseCanvas.getText(337) + " " + scoreText, 50, 164, 20, true);
            fonts[3].drawText(BaseCanvas.screen, BaseCanvas.getText(338) + " " + unchanged_Quartz_timeText, 50, 177, 20, true);
          }
        }
        if ((focusActor2.health > 0) || (currentLevel == stateCodes[16])) {
          // atkCount is 0 to 5, so this picks one of texts 342 to 347.
          fonts[3].drawText(BaseCanvas.screen, BaseCanvas.getText(342 + unchanged_Quartz_atkCount), BaseCanvas.screenWidth >> 1, 190, 17, true);
        }
        // Draw again next frame while drawAchievements reports more to show.
        boolean unchanged_Quartz_needMore = drawAchievements(BaseCanvas.screen);
        if (unchanged_Quartz_needMore) {
          needsRedraw = true;
        }
      }
    }
  }
  
  /**
   * Shows the best time and best points ranks; mode 0 sets up, mode 1 handles keys, mode 2 draws.
   */
  private static void runResultStage(int unchanged_Quartz_mode) {
    if (unchanged_Quartz_mode == 0)
    {
      levelScroll = 0;
      setLastPosition(2, -1, true);
      needsRedraw = true;
    }
    if (unchanged_Quartz_mode == 1)
    {
      int unchanged_Quartz_k = BaseCanvas.pollKey();
      if (unchanged_Quartz_k == 19)
      {
        menuState = 4;
        loadingTarget = 23;
        dialog.play(10, 1);
      }
      processPending(true);
    }
    if (unchanged_Quartz_mode == 2) {
      needsRedraw = true;
      if ((needsRedraw) || (BaseCanvas.forceRedraw)) {
        BaseCanvas.screen.setColor(0);
        BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        drawSoftKeys(BaseCanvas.screen);
        needsRedraw = false;
        fonts[5].drawFrame(BaseCanvas.screen, 13, BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight >> 1, 0, 0, 0);
        fonts[3].drawText(BaseCanvas.screen, BaseCanvas.getText(351), BaseCanvas.screenWidth >> 1, Layout.contentTop + 10 + 20 - 20, 3, true);
        fonts[3].drawText(BaseCanvas.screen, BaseCanvas.getText(331), BaseCanvas.screenWidth >> 1, Layout.contentTop + 10 + 75 - 15, 3, true);
        int unchanged_Quartz_x = (BaseCanvas.screenWidth >> 1) - 60;
        int unchanged_Quartz_score = bestCount;
        for (int unchanged_Quartz_i = 0; unchanged_Quartz_i < 5; unchanged_Quartz_i++) {
          // A best time of 0 earns no star, even though 0 is below every threshold.
          int unchanged_Quartz_ra = (unchanged_Quartz_score / 1000 <= rankThresholds[1][unchanged_Quartz_i]) && (unchanged_Quartz_score != 0) ? 6 : 31;
          fonts[11].drawFrame(BaseCanvas.screen, unchanged_Quartz_ra, unchanged_Quartz_x, 100, 33, 0, 0);
          unchanged_Quartz_x += 30;
        }
        // Reset so the points row lines up under the time row.
        unchanged_Quartz_x = (BaseCanvas.screenWidth >> 1) - 60;
        // score becomes whole seconds here; 65000 gives "1:05".
        int unchanged_Quartz_seconds = (unchanged_Quartz_score /= 1000) % 60;
        int unchanged_Quartz_minutes = unchanged_Quartz_score / 60;
        String unchanged_Quartz_timeText = unchanged_Quartz_minutes + ":";
        if (unchanged_Quartz_seconds < 10) {
          unchanged_Quartz_timeText += "0" + unchanged_Quartz_seconds;
        } else {
          unchanged_Quartz_timeText += unchanged_Quartz_seconds;
        }
        drawText(3, 0, BaseCanvas.getText(337) + " " + unchanged_Quartz_timeText, BaseCanvas.screenWidth >> 1, 112, 17);
        
        fonts[3].drawText(BaseCanvas.screen, BaseCanvas.getText(332), BaseCanvas.screenWidth >> 1, 155, 3, true);
        
        unchanged_Quartz_score = currentScore;
        for (int unchanged_Quartz_i = 0; unchanged_Quartz_i < 5; unchanged_Quartz_i++) {
          int unchanged_Quartz_ra = unchanged_Quartz_score < rankThresholds[0][unchanged_Quartz_i] ? 31 : 6;
          fonts[11].drawFrame(BaseCanvas.screen, unchanged_Quartz_ra, unchanged_Quartz_x, 181, 33, 0, 0);
          unchanged_Quartz_x += 30;
        }
        scoreText = "" + unchanged_Quartz_score;
        drawText(3, 0, BaseCanvas.getText(335) + " " + scoreText, BaseCanvas.screenWidth >> 1, 191, 17);
      }
    }
  }
  
  /**
   * Mode 0 builds the list, 1 handles keys, 2 draws, and 3 keeps the cursor position in
   * savedIndices[2].
   */
  private void runOptionsStage(int unchanged_Quartz_mode) {
    if (unchanged_Quartz_mode == 0) {
      setListAt(10, levelOffsets, 2, 0);
      setLastPosition(2, 0, false);
      dirtyFlag = 1;
      needsRedraw = true;
      // Item 393 stays enabled only when bit bitIndex of unlockMask is set.
      if ((unlockMask >> bitIndex & 0x1) == 0) {
        disableItem(393, false);
      }
    }
    if (unchanged_Quartz_mode == 3) {
      savedIndices[2] = cursor;
    }
    if (unchanged_Quartz_mode == 1)
    {
      updateMenu();
      int unchanged_Quartz_k = BaseCanvas.pollKey();
      // Keys 18, 5 and 11 all confirm the selection.
      if ((unchanged_Quartz_k == 18) || (unchanged_Quartz_k == 5) || (unchanged_Quartz_k == 11)) {
        // Only the low 28 bits of a slot value are compared; the top four bits are ignored.
        if ((slotValues[cursor] & 0xFFFFFFF) == 392) {
          confirmFlag = false;
        } else {
          confirmFlag = true;
        }
        // confirmFlag is set before writeSave() runs, so the choice is in place when the save is
        // written.
        writeSave();
        menuState = 4;
        loadingTarget = 8;
        dialog.play(10, 1);
      } else if ((unchanged_Quartz_k == 19) && (allowBack)) {
        menuState = 4;
        loadingTarget = 8;
        dialog.play(10, 1);
      }
      processPending(true);
    }
    // The options screen is drawn only when a redraw is flagged or forced.
    if ((unchanged_Quartz_mode == 2) && ((needsRedraw) || (BaseCanvas.forceRedraw))) {
      BaseCanvas.screen.drawImage(images[0], 0, 0, 0);
      fillBufferWith(-1879048192);
      tileBackground(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      if ((!hasCombo) && (!actionPending)) {
        drawMenu(BaseCanvas.screen, -2135944429, -1);
        fonts[3].drawText(BaseCanvas.screen, BaseCanvas.getText(390), BaseCanvas.screenWidth >> 1, Layout.contentTop + 10, 3, true);
        fonts[3].drawText(BaseCanvas.screen, BaseCanvas.getText(391), BaseCanvas.screenWidth >> 1, Layout.contentTop + 10 + 22, 3, true);
        Animation unchanged_Quartz_anim = dialog;
        if (unchanged_Quartz_anim.state == 9) drawItemList(BaseCanvas.screen, 0, Layout.panelLeft + (Layout.panelWidth >> 1), 3);
        BaseCanvas.flushRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      } else {
        renderFrame(BaseCanvas.screen);
      }
      needsRedraw = false;
    }
  }
  
  
  /**
   * On an exception the frame is retried once after a collection; a second failure propagates, and
   * the first trace is printed only if the retry succeeds.
   */
  final void updateSafely() {
    try {
      updateFrame();
    } catch (Exception unchanged_Quartz_e) {
      System.gc();
      updateFrame();
      unchanged_Quartz_e.printStackTrace();
    }
  }
  
  /**
   * Counts down only while focusActor2 is alive.
   */
  private static void updateTimer() {
    if (focusActor2.health > 0) {
      countdownTicks -= BaseCanvas.frameTicks;
      // When the countdown reaches zero, summons wake and the countdown restarts from resetTimer.
      if (countdownTicks <= 0) {
        Actor.wakeSummons();
        countdownTicks = resetTimer;
      } else if ((countdownTicks <= 1300) && (Actor.attackTimer <= 0)) {
        runCommand(123, 1300, -1, -1, -1);
        Sprite unchanged_Quartz_p = null;
        Actor unchanged_Quartz_a = Actor.actorLists[1];
        // Takes the sprite parent of the first kind 25 actor in list 1; p stays null if there is
        // none or it has no sprite.
        while (unchanged_Quartz_a != null) {
          if (unchanged_Quartz_a.kind == 25) {
            if (unchanged_Quartz_a.sprite != null) {
              unchanged_Quartz_p = unchanged_Quartz_a.sprite.parent;
            }
            break;
          }
          unchanged_Quartz_a = unchanged_Quartz_a.next;
        }
        // new actor at the focus actor, with a target two screen heights above it
        Actor unchanged_Quartz_sky = new Actor();
        unchanged_Quartz_sky.posX = focusActor2.posX;
        // Starts at the focus actor's position with altitude subtracted.
        unchanged_Quartz_sky.posY = (focusActor2.posY - focusActor2.altitude);
        unchanged_Quartz_sky.layer = focusActor2.layer;
        unchanged_Quartz_sky.sprite = new Animation(unchanged_Quartz_p, 0, 0);
        unchanged_Quartz_sky.sprite.play(33, -1);
        unchanged_Quartz_sky.updateScreenPos();
        unchanged_Quartz_sky.state = 0;
        unchanged_Quartz_sky.kind = -7;
        unchanged_Quartz_sky.target = new Actor();
        // Two screen heights converted to fixed point by shifting left by scaleShift.
        unchanged_Quartz_sky.target.posY = (unchanged_Quartz_sky.posY - (BaseCanvas.screenHeight << 1 << FixedPoint.scaleShift));
        unchanged_Quartz_sky.target.posX = unchanged_Quartz_sky.posX;
        unchanged_Quartz_sky.target.updateScreenPos();
        unchanged_Quartz_sky.target.kind = -9;
        Actor.insertIntoBucket(unchanged_Quartz_sky, 1);
      }
    }
  }
  
  public static boolean isFinalState() {
    return currentLevel == stateCodes[9];
  }
  
  /**
   * Same as isFinalState() but always false while flagP is false.
   */
  public static boolean isFinalStateLocked() {
    if (!flagP) {
      return false;
    }
    return currentLevel == stateCodes[9];
  }
  
  
}
