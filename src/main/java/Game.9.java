import javax.microedition.lcdui.Graphics;

public final class Game extends MathUtil implements GameConstants, ScreenSize, Updatable {

    private static boolean hasBonus;
    private static boolean showHint;
    public static int blinkPhase;
    private static boolean pauseInput;
    private static boolean fullRedraw;
    /**
     * Each iconIds entry is 130 plus the stateCodes entry at the same index, so the two arrays
     * must change together.
     */
    public static final int[] stateCodes = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    private static int[] iconIds = {130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148};
    private static int[] MENU_CODES = {78, 14, 39, 31, 43};
    public static final int[] flagIcons;
    private static int[] cinematicIdsC;
    private static GameCanvas cinematicTarget;
    static boolean drawing;
    public static boolean confirmFlag;
    public static int messageTimer;
    public static Sprite[] fonts;
    public static Animation portrait;
    public static int bonusB;
    public static int bonusC;
    public static int actorArgA;
    public static int actorArgB;
    private static int fadeState;
    private static int fadeStep;
    public static int comicBits;
    public static GameCanvas nearestTarget;
    private static boolean showAllLabels;
    public static int effectIndex;
    private static int[] effectFrames;
    public static int cameraMode;
    public static int pendingCommand;
    public static int currentLevel;
    public static GameCanvas camera;
    public static GameCanvas focusActor2;
    static long elapsedMillis;

    private static void resetPlayerState() {
        // The camera gets event 23 before the focus actor is put back to state 0 and mode 0 and
        // made visible and animatable again.
        camera.onTriggerEvent(23, -1);
        setLastPosition(-2, -1, false);
        focusActor2.setState(0);
        setCurrentMode(0);
        focusActor2.hidden = false;
        focusActor2.animLocked = false;
    }

    static void updateUnit(int id, int arg1, int arg2, int arg3) {
        GameCanvas actor;
        // Does nothing when no actor has this id. arg3 is not used.
        if ((actor = GameCanvas.findSpriteById(id)) != null) {
            actor.onTriggerEvent(arg1, arg2);
        }
    }

    private static void drawTargetMarkers() {
        MathUtil.screen.setColor(0);
        MathUtil.fillRect(5, MathUtil.screenHeight - 35, Metrics.tileSize, 6);
        MathUtil.screen.setColor(5616851);
        MathUtil.drawRect(5, MathUtil.screenHeight - 35, Metrics.tileSize, 4);
        int tileDim;
        // Scales world x onto the strip. tileWidth is frameCache[1][2] * 16 shifted by scaleShift,
        // and a marker sits at posX * tileSize / tileWidth.
        int tileWidth = (tileDim = Animation.frameCache[1][2] << 4) << GameFlags.scaleShift;
        // The player marker never sits left of x 10.
        int barX = 10 > focusActor2.posX * Metrics.tileSize / tileWidth ? 10 : focusActor2.posX * Metrics.tileSize / tileWidth;
        int nearestDist = Integer.MAX_VALUE;
        // Recomputed on every call. It stays null when no kind 24 actor has stats[1] == 3.
        nearestTarget = null;
        for (GameCanvas actor = GameCanvas.actorLists[1]; actor != null; actor = actor.next) {
            if (actor.kind == 24 && actor.stats[1] == 3) {
                int dx = actor.screenX - focusActor2.screenX;
                // The vertical gap is measured from the player's raised on-screen position, so
                // height above ground counts toward the distance.
                int dy = actor.screenY - (focusActor2.screenY - MathUtil.altitudeOffset(focusActor2.altitude));
                int dist;
                if ((dist = MathUtil.distance(dx * dx + dy * dy)) < nearestDist) {
                    nearestTarget = actor;
                    nearestDist = dist;
                }
                int markerX = actor.posX * Metrics.tileSize / tileWidth;

                // marker frame alternates with blinkPhase
                fonts[5].paint(MathUtil.screen, 67 + blinkPhase % 2, markerX, MathUtil.screenHeight - 35, 0, 0, 0);
            }
        }

        // Drawn after the target markers so the player marker stays on top.
        fonts[5].paint(MathUtil.screen, 66, barX, MathUtil.screenHeight - 35, 0, 0, 0);
    }

    /**
     * With showAllLabels set, every actor with an actionIndex gets a bubble. Otherwise only actors
     * whose bonus timer is still running get one, and that timer is counted down here.
     */
    private static void drawUnitLabels() {
        GameCanvas actor = GameCanvas.actorLists[1];
        if (showAllLabels) {
            for (; actor != null; actor = actor.next) {
                int labelOffset = 90;
                // Taller kinds (27, 18, and kind 2 in action 16 or 9) get their bubble 25 px
                // higher, on top of the altitude lift.
                if (actor.kind == 27 || actor.kind == 18 || (actor.kind == 2 && (actor.action == 16 || actor.action == 9))) {
                    labelOffset += 25;
                }
                if (actor.kind == 2 && actor.action == 15) {
                }
                if (actor.kind == 5) {
                }
                if (actor.actionIndex >= 0) {
                    drawBubble(actor.actionIndex, actor.facing, actor.screenX, actor.screenY - labelOffset - MathUtil.altitudeOffset(actor.altitude));
                }
            }
        } else {
            for (; actor != null; actor = actor.next) {
                // bonus is the bubble's remaining time in frameTime units. It is reduced before
                // drawing, so the bubble still draws once on the frame it reaches zero or below.
                if (actor.bonus > 0) {
                    actor.bonus -= MathUtil.frameTime;
                    int labelOffset = 90;
                    if (actor.kind == 27 || actor.kind == 18) {
                        labelOffset += 25;
                    }
                    if (actor.kind == 5) {
                    }
                    drawBubble(actor.actionIndex, actor.facing, actor.screenX, actor.screenY - labelOffset - MathUtil.altitudeOffset(actor.altitude));
                    // In camera mode 1 an expiring bubble ends the current step. The bubble is
                    // cleared and the mode switches to pendingCommand.
                    if (cameraMode == 1 && actor.bonus <= 0) {
                        actor.actionIndex = -1;
                        setCurrentMode(pendingCommand);
                    }
                }
            }
        }
    }

    /**
     * Paints the in-game HUD: player and target health, timers, warnings and one-shot effects. The
     * main HUD waits until any camera fade has finished.
     */
    private void paintFrame() {
        MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        if (cameraMode == 2 || cameraMode == 1 || cameraMode == 5) {
            // fadeState 0 means the HUD is shown, 1 means fading in and 2 means fading out. Modes
            // 2, 1 and 5 drive fadeStep up to 5. Mode 0 runs it back to 0 before fadeState returns
            // to 0, and any other mode freezes both.
            if (fadeState == 0) {
                fadeState = 1;
            }
            if (fadeState == 1 && fadeStep < 5) {
                fadeStep++;
            }
        } else if (cameraMode == 0) {
            if (fadeState == 1) {
                fadeState = 2;
            }
            if (fadeState == 2) {
                if (fadeStep > 0) {
                    fadeStep--;
                } else {
                    fadeState = 0;
                }
            }
        }
        // The HUD is drawn only while no fade is running.
        if (fadeState == 0) {
            if (isFinalState()) {
                fonts[3].drawString(MathUtil.screen, MathUtil.getString(341), 25, 25, 36, true);
                fonts[5].paint(MathUtil.screen, 124, 148, 17, 0, 0, 0);
                fonts[3].drawString(MathUtil.screen, "x " + GameCanvas.battleCount, 160, 25, 36, true);
            } else {
                drawing = true;
                fonts[3].drawString(MathUtil.screen, MathUtil.getString(340), 50, 17, 36, true);
                drawing = false;
                // The battle count is hidden on levels stateCodes[16] and stateCodes[15].
                if (currentLevel != stateCodes[16] && currentLevel != stateCodes[15]) {
                    fonts[3].drawString(MathUtil.screen, "x" + GameCanvas.battleCount, 171, 17, 36, true);
                }
            }
            // Integer division steps these values. actorArgA 0..99 gives maxHealth 120 and a 40 px
            // gauge, 100..199 gives 180 and 60 px, and 200..299 gives 240 and 80 px.
            focusActor2.maxHealth = 120 + 60 * (actorArgA / 100);
            int barW = 40 + 20 * (actorArgA / 100);
            // With actorArgA 150 and health 90 this is 90 * 60 / 180 = 30. Health above 180 or 240
            // adds one or two whole gauge widths, so drawGauge gets a fill past barW in those
            // ranges.
            int barFill = focusActor2.health * barW / focusActor2.maxHealth;
            if (focusActor2.health > 240) {
                barFill += barW << 1;
            } else if (focusActor2.health > 180) {
                barFill += barW;
            }
            if (isFinalState()) {
                drawGauge(25, 25, barW, barFill, true);
            } else {
                drawGauge(50, 17, barW, barFill, true);
            }

            fonts[11].paint(MathUtil.screen, 14, MathUtil.screenWidth - 25, 17, 33, 0, 0);
            fonts[3].drawString(MathUtil.screen, bonusB + "", MathUtil.screenWidth - 25, 25, 17, true);
            battleBlock:
            {
                if (GameCanvas.battleTarget != null && GameCanvas.battleTarget.kind != -1) {
                    if (GameCanvas.battleTarget.health <= 0) {
                        Object placeholder1 = null;
                        long placeholder2 = 0L;
                        Object placeholder3 = null;
                        // a defeated target's panel blinks
                        if ((GameCanvas.currentTime() & 64L) == 0L) {
                            break battleBlock;
                        }
                    }

                    targetSwitch:
                    {
                        String targetLabel;
                        switch (GameCanvas.battleTarget.kind) {
                            case 6:
                                targetLabel = MathUtil.getString(156 + GameCanvas.battleTarget.stats[2]);
                                break;
                            case 18: {
                                targetLabel = MathUtil.getString(179);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.paint(screen4, 54, x2, py, 0, 0, 0);
                                break;
                            }
                            case 25: {
                                targetLabel = MathUtil.getString(178);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.paint(screen4, 87, x2, py, 0, 0, 0);
                                break;
                            }
                            case 27: {
                                targetLabel = MathUtil.getString(177);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.paint(screen4, 102, x2, py, 0, 0, 0);
                                break;
                            }
                            case 28: {
                                targetLabel = MathUtil.getString(176);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.paint(screen4, 132, x2, py, 0, 0, 0);
                                break;
                            }
                            case 30: {
                                targetLabel = MathUtil.getString(180);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.paint(screen4, 73, x2, py, 0, 0, 0);
                                break;
                            }
                            case 31:
                                targetLabel = MathUtil.getString(166);
                                break;
                            case 32: {
                                targetLabel = MathUtil.getString(165);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.paint(screen4, 260, x2, py, 0, 0, 0);
                                break;
                            }
                            case 33: {
                                targetLabel = MathUtil.getString(181);
                                Animation anim;
                                Sprite spr = (anim = GameCanvas.battleTarget.sprite).sprite;
                                Graphics screen4 = MathUtil.screen;
                                int px = (MathUtil.screenWidth >> 1) - -7;
                                int py = MathUtil.screenHeight >> 1;
                                int x2 = px;
                                spr.paint(screen4, 0, x2, py, 0, 0, 0);
                                break;
                            }
                            default:
                                // Unlisted kinds get no name, but the health display below is
                                // still drawn for them.
                                break targetSwitch;
                        }
                        drawing = true;
                        // Kinds 6 and 31 use a left-anchored name at x 135 and a plain gauge.
                        // Other kinds are right-anchored at x 166, beside the layered bar.
                        if (GameCanvas.battleTarget.kind != 6 && GameCanvas.battleTarget.kind != 31) {
                            fonts[3].drawString(MathUtil.screen, targetLabel, 166, 302, 40, true);
                        } else {
                            fonts[3].drawString(MathUtil.screen, targetLabel, 135, 302, 36, true);
                        }
                        drawing = false;
                    }
                    if (GameCanvas.battleTarget.kind != 6 && GameCanvas.battleTarget.kind != 31) {
                        if (GameCanvas.isAirborneState(GameCanvas.battleTarget.kind)) {
                            int maxHp = GameCanvas.battleTarget.maxHealth;
                            int curHp = GameCanvas.battleTarget.health;
                            int zero = 0;
                            int hpShown = curHp;
                            int maxShown = maxHp;
                            int barTop = 302;
                            int barLeft = 166;
                            // Health beyond three times maxHealth is drawn as if it were exactly
                            // three times.
                            if (hpShown > maxShown * 3) {
                                hpShown = maxShown * 3;
                            }
                            int maxClamped = maxShown;
                            int fullW = Math.min(100, maxShown) * 100 / 100;
                            int partW;
                            if (maxShown == 0) {
                                partW = 0;
                            } else {
                                // Wraps health into the layer being drained. With maxHealth 80 and
                                // health 200, (199 % 80) + 1 gives 40. An exact multiple such as
                                // 160 shows a full 80 rather than 0. Health 0 gives (-1 % 80) + 1
                                // = 0, because Java's remainder keeps the sign of the dividend.
                                partW = ((hpShown - 1) % Math.min(100, maxClamped) + 1) * 100 / 100;
                            }
                            int barY;
                            // The bar's right end is fixed at x 166, the x the target's name is
                            // anchored to, so a smaller maxHealth only shortens the bar from the
                            // left.
                            int barX2 = barY = 166 - fullW;
                            fillGradient(barY + 1, 303, fullW, 12, 0, 0, 4, 2);
                            int fillX;
                            int textX = (fillX = barY + (fullW - partW)) + 42;
                            int c1;
                            int c2;
                            // bar colours follow the target's stats[8] tier
                            if (GameCanvas.battleTarget.stats[8] < 2) {
                                if (partW > 12) {
                                    fillGradient(fillX, 302, partW, 12, 1808640, 1808640, 4, 2);
                                }
                                MathUtil.screen.setColor(2359082);
                                MathUtil.fillRect(textX, 303, partW - 42 - 2, 10);
                                c1 = 2359082;
                                c2 = 2359295;
                            } else if (GameCanvas.battleTarget.stats[8] == 2) {
                                if (partW > 12) {
                                    fillGradient(fillX, 302, partW, 12, 10049280, 10049280, 4, 2);
                                }
                                MathUtil.screen.setColor(16764451);
                                MathUtil.fillRect(textX, 303, partW - 42 - 2, 10);
                                c1 = 16764451;
                                c2 = 7641635;
                            } else {
                                if (partW > 12) {
                                    fillGradient(fillX, 302, partW, 12, 10034432, 10034432, 4, 2);
                                }
                                MathUtil.screen.setColor(16743201);
                                MathUtil.fillRect(textX, 303, partW - 42 - 2, 10);
                                c1 = 16743201;
                                c2 = 16766243;
                            }
                            int glowX = fillX + 2;
                            MathUtil.setClip(barX2 + 1, 302, fullW - 3, 12);
                            // Once there is any fill, the 41 px highlight never starts right of x
                            // 153. The clip set above keeps it inside the bar.
                            if (partW > 0 && glowX > 153) {
                                glowX = 153;
                            }
                            fillGradient(glowX, 303, 41, 10, c1, c2, 4, 2);
                            MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                        }
                    } else {
                        drawGauge(135, 302, GameCanvas.battleTarget.maxHealth, GameCanvas.battleTarget.health, true);
                    }
                }
            }
            if (isCheckpointLevel()) {
                drawTargetMarkers();
                try {
                    int totalSec;
                    // Formats minutes:seconds with two-digit seconds, so 65000 ms gives "1:05" and
                    // 75000 gives "1:15".
                    int secs = (totalSec = (int) (elapsedMillis / 1000L)) % 60;
                    int mins = totalSec / 60;
                    String clock = new StringBuffer().append("").append(mins).append(":").toString();
                    String clockText;
                    if (secs < 10) {
                        clockText = new StringBuffer().append(clock).append("0").append(secs).toString();
                    } else {
                        clockText = new StringBuffer().append(clock).append(secs).toString();
                    }
                    drawText(3, 0, clockText, MathUtil.screenWidth - 5, MathUtil.screenHeight - 30, 40);
                } catch (Exception e) {
                }
            } else if (currentLevel != stateCodes[9]) {
                drawSegmentedMeter(50, 32, GameCanvas.score);
            }
            if (currentLevel == stateCodes[15]) {
                try {
                    int totalSec;
                    // Same format as the checkpoint clock, taken from GameCanvas.elapsedTime and
                    // divided by 1000 the same way.
                    int secs = (totalSec = GameCanvas.elapsedTime / 1000) % 60;
                    int mins = totalSec / 60;
                    String clock = new StringBuffer().append("").append(mins).append(":").toString();
                    String clockText;
                    if (secs < 10) {
                        clockText = new StringBuffer().append(clock).append("0").append(secs).toString();
                    } else {
                        clockText = new StringBuffer().append(clock).append(secs).toString();
                    }
                    drawText(3, 0, clockText, MathUtil.screenWidth >> 1, MathUtil.screenHeight - 20, 33);
                } catch (Exception e) {
                }
            }
            Object placeholder1 = null;
            long placeholder2 = 0L;
            Object placeholder3 = null;
            // Warns of a hidden boss on alternating 64-unit time slices. It is suppressed while
            // the player is in state 101, 102 or 4.
            if ((GameCanvas.currentTime() & 64L) != 0L && GameCanvas.isStandardLevel() && GameCanvas.bossActor != null && GameCanvas.bossActor.hidden && focusActor2.state != 101 && focusActor2.state != 102 && focusActor2.state != 4) {
                MathUtil.screen.setColor(16776960);
                if (!isCheckpointLevel()) {
                    int bossX = GameConstants.markerX;
                    MathUtil.screen.setColor(16776960);
                    MathUtil.screen.fillTriangle(bossX, 183, bossX - 10, 200, bossX + 10, 200);
                    try {
                        drawText(3, 0, "!", bossX - 2 + 3, 187, 17);
                    } catch (Exception e) {
                    }
                } else {
                    int halfHeight;
                    // On checkpoint levels a row of warning triangles, one every 24 px and ending
                    // 80 px short of the right edge, shows only while the player's altitude is
                    // below half the screen height in scaled units.
                    if (focusActor2.altitude < (halfHeight = MathUtil.screenHeight >> 1) << GameFlags.scaleShift) {
                        for (int bx = 0; bx < MathUtil.screenWidth - 80; bx += 24) {
                            int triX = bx + 12;
                            MathUtil.screen.setColor(16776960);
                            MathUtil.screen.fillTriangle(triX, 183, triX - 10, 200, triX + 10, 200);
                            try {
                                drawText(3, 0, "!", triX - 2 + 3, 187, 17);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            if (currentLevel == stateCodes[9]) {
                Animation anim;
                Sprite spr = (anim = focusActor2.sprite).sprite;
                Graphics screen4 = MathUtil.screen;
                int cx = MathUtil.screenWidth >> 1;
                int cy = MathUtil.screenHeight >> 1;
                int x2 = cx;
                spr.paint(screen4, 50, x2, cy, 0, 0, 0);
            } else {
                if (currentLevel == stateCodes[16] || currentLevel == stateCodes[15]) {
                    MathUtil.setClip(0, 0, 60, 60);
                }
                fonts[5].paint(MathUtil.screen, 59, MathUtil.screenWidth >> 1, MathUtil.screenHeight >> 1, 0, 0, 0);
                MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
            }
        }
        if (messageTimer > 0) {
            // Counts down on every level, but the message itself only shows on the stateCodes[1]
            // level.
            messageTimer -= MathUtil.frameTime;
            if (currentLevel == stateCodes[1]) {
                try {
                    int msgId = 404;
                    drawText(3, 0, MathUtil.getString(404), MathUtil.screenWidth >> 1, 140, 3);
                } catch (Exception e) {
                }
            }
        }
        // Plays effectFrames backwards from effectIndex, one frame per paint, and stops once the
        // index drops to -1.
        if (effectIndex > -1) {
            fonts[5].paint(MathUtil.screen, effectFrames[effectIndex], MathUtil.screenWidth >> 1, MathUtil.screenHeight >> 1, 0, 0, 0);
            effectIndex--;
        }
        if (isFinalStateLocked()) {
            focusActor2.drawHealthBar();
        }
    }

    /**
     * Caps at 300, so the result is 0..3. A value of 250 gives 2, and 300 or anything above gives
     * 3.
     */
    private static int toStatLevel(int value) {
        if (value > 300) {
            value = 300;
        }
        return value / 100;
    }

    /**
     * Paints the stats screen: the three stat levels with their gauges, the portrait frame for the
     * current level, and one icon per collected flag.
     */
    private void paintStats() {
        Graphics screen = MathUtil.screen;
        int y = 240;
        Graphics gfx = screen;
        drawItemList(screen, 0, y, 3);
        fonts[6].paint(MathUtil.screen, 0, 170, 150, 0, 0, 0);
        // Frame 3 is used when confirmFlag is set, except on levels stateCodes[13], [2] and [11],
        // which always use frame 1. Otherwise the level stateCodes[10] uses frame 2 and other
        // levels use 0. The stateCodes[9] level leaves the frame unchanged.
        if (currentLevel == stateCodes[10]) {
            if (confirmFlag) {
                Animation anim;
                (anim = portrait).sprite.setFrame(3);
            } else {
                Animation anim;
                (anim = portrait).sprite.setFrame(2);
            }
        } else if (currentLevel != stateCodes[13] && currentLevel != stateCodes[2] && currentLevel != stateCodes[11]) {
            if (currentLevel != stateCodes[9]) {
                if (confirmFlag) {
                    Animation anim;
                    (anim = portrait).sprite.setFrame(3);
                } else {
                    Animation anim;
                    (anim = portrait).sprite.setFrame(0);
                }
            }
        } else {
            Animation anim;
            (anim = portrait).sprite.setFrame(1);
        }
        portrait.advance(MathUtil.frameTime);
        portrait.reset();
        try {
            drawText(3, 0, MathUtil.getString(52), 33, 70, 6);
            drawText(3, 0, "" + toStatLevel(bonusC), 145, 70, 10);
            drawText(3, 0, MathUtil.getString(53), 33, 100, 6);
            drawText(3, 0, "" + toStatLevel(actorArgA), 145, 100, 10);
            drawText(3, 0, MathUtil.getString(54), 33, 130, 6);
            drawText(3, 0, "" + toStatLevel(actorArgB), 145, 130, 10);
        } catch (Exception e) {
        }
        // A stat of 100 fills the 80 px gauge.
        drawGauge(33, 79, 80, bonusC * 80 / 100, true);
        drawGauge(33, 109, 80, actorArgA * 80 / 100, true);
        drawGauge(33, 139, 80, actorArgB * 80 / 100, true);

        fonts[11].paint(MathUtil.screen, 14, MathUtil.screenWidth - 25 - 8 - 2, 77, 33, 0, 0);
        fonts[3].drawString(MathUtil.screen, bonusB + "", MathUtil.screenWidth - 25 - 8 - 2, 85, 17, true);
        // one icon per bit set in comicBits
        for (int flag = 0; flag < flagIcons.length; flag++) {
            if ((comicBits & 1 << flag) != 0) {
                Sprite sprite4 = fonts[5];
                Graphics screen4 = MathUtil.screen;
                int cx = MathUtil.screenWidth >> 1;
                int cy = MathUtil.screenHeight >> 1;
                int x2 = cx;
                int iconId = flag + 93;
                Graphics gfx3 = screen4;
                sprite4.paint(gfx3, iconId, x2, cy, 0, 0, 0);
            }
        }
    }

}
