import javax.microedition.lcdui.Graphics;

public final class Game extends MathUtil implements GameConstants, ScreenSize, Updatable
{

	public static int activeIndex;
	private static boolean inMenu;
	private static boolean busyFlag;
	private static boolean drawFlag;
	private static int[] slotValues = new int[30];
	public static final int[] stateCodes =
	{
		0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18
	};
	private static int[] iconIds =
	{
		130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148
	};
	private static int[] MENU_CODES = {
		78, 14, 39, 31, 43
	};
	private static int[] labelKeys;
	static int delayTimer;
	static int resetTimer;
	public static int lastKey;
	private static int randomRangeA;
	private static int randomRangeB;
	private static int[] laneX;
	private static int[] laneY;
	private static int[] laneSpeed;
	private static boolean animating;
	private static int backdropFrame;
	private static int animPhase;
	private static int[][] backdropTiles;
	static boolean drawing;
	private static int bannerTimer;
	private static boolean cinematicLoading;
	public static int battleZoneId;
	private static boolean flagT;
	public static boolean bossAlive;
	public static int messageTimer;
	public static boolean cameraFollow;
	private static int[] clipBounds;
	public static Sprite[] fonts;
	private static Animation bannerSprite;
	public static Animation mapSprite;
	public static int screenWidth2;
	public static int actorArgB;
	private static int countdownValue;
	private static int fadeState;
	private static int fadeStep;
	public static GameCanvas nearestTarget;
	static boolean flagQ;
	public static int cameraMode;
	public static int pendingCommand;
	public static int currentLevel;
	public static GameCanvas camera;
	public static GameCanvas focusActor2;
	public static int sceneIndex;
	private static Animation overlaySprite;
	private static int hudIndexA;
	public static String cinematicName;
	private static short[] shortBuffer;
	public static int cinematicTrack;
	private static int dialogStep;
	private static int pendingAction;
	private static int pendingValue;
	private static int transitionLength;
	private static int transitionArg;
	private static int[] fadeBuffer;
	public static Animation effectSprite;
	public static boolean cinematicRunning;

	private static void drawGauge(int x, int y, int total, int value, boolean flag) {
		// The gauge shows at most three laps; the colour chosen below tells which lap is showing.
		if(value > total * 3) {
			value = total * 3;
		}
		int i1 = Math.min(100, total);
		int j1 = i1 * 100 / 100;
		// Part of the value inside the current lap, 1..min(100, total), or 0 when value is 0. For
		// example, total 80 and value 170 give 169 % 80 + 1 = 10. The total == 0 check avoids a
		// modulo by zero.
		int k1 = total == 0 ? 0 : (value - 1) % Math.min(100, i1) + 1;
		int l1 = k1 * 100 / 100;
		fillGradient(x + 1, y + 1, j1, 12, 0, 0, 8, 1);
		int startColor;
		int endColor;
		// the bar colour shows how many times the value fills the gauge
		if(value > Math.min(100, total) << 1) {
			if(l1 > 12) {
				fillGradient(x, y, l1, 12, 0x1b9900, 0x1b9900, 8, 1);
			}
			screenGraphics.setColor(0x23ff2a);
			// The solid part ends where the 41-pixel gradient tip starts, so the bar plus tip end
			// at x + l1 - 2. A negative width draws nothing for short bars.
			fillRect(x + 1, y + 1, l1 - 42 - 2, 10);
			startColor = 0x23ff2a;
			endColor = 0x23ffff;
		} else
		if(value > Math.min(100, total)) {
			if(l1 > 12) {
				fillGradient(x, y, l1, 12, 0x995700, 0x995700, 8, 1);
			}
			screenGraphics.setColor(0xffce23);
			fillRect(x + 1, y + 1, l1 - 42 - 2, 10);
			startColor = 0xffce23;
			endColor = 0x749a23;
		} else
		{
			if(l1 > 12) {
				fillGradient(x, y, l1, 12, 0x991d00, 0x991d00, 8, 1);
			}
			screenGraphics.setColor(0xff7b21);
			fillRect(x + 1, y + 1, l1 - 42 - 2, 10);
			startColor = 0xff7b21;
			endColor = 0xffd523;
		}
		int i3 = x + (l1 - 42 - 1);
		// The clip hides any part of the tip gradient left of the gauge start.
		setClip(x + 1, y, j1, 12);
		// Only at these fixed gauge positions, and only while the actor is alive, the tip start is
		// held at a floor.
		if(focusActor2 != null && focusActor2.health > 0 && i3 < 12 && x == 50 && (y == 17 || y == 25)) {
			i3 = 12;
		}
		if(GameCanvas.enemyObject != null && GameCanvas.enemyObject.health > 0 && i3 < -26 && x == 135 && y == 302) {
			new StringBuffer().append("enemy gradientX = ").append(i3);
			i3 = -26;
		}
		fillGradient(i3, y + 1, 41, 10, startColor, endColor, 8, 1);
		setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawSegmentedMeter(int i, int j, int k) {
		// One segment per 100 of actorArgB, capped at three segments.
		int l = actorArgB / 100;
		boolean flag1 = (System.currentTimeMillis() & 512L) != 0L;
		if(l > 3) {
			l = 3;
		}
		for(int k1 = 0; k1 < l; k1++) {
			int i2;
			if((k1 + 1) * 1000 <= k) {
				i2 = 1000;
			} else
			if((i2 = k - k1 * 1000) < 0) {
				i2 = 0;
			}
			int k2 = 1000;
			// Each segment holds up to 1000 of k and maps it to 0..40 pixels. For example, k 2500
			// gives segment 2 a fill of 500 and a width of 20.
			int k3 = ((i2 - 1) % k2 + 1) * 40 / k2;
			int l3 = 1;
			if(k1 > 0) {
				l3 = 3;
			}
			setClip(0, 0, screenWidth, screenHeight);
			fillGradient(i, 32, 40, 6, 0x656a, 0x656a, 8, l3);
			// Full segments flash white while bit 512 of the millisecond clock is set.
			fillGradient(i + 1, 33, 37, 4, i2 < k2 || !flag1 ? 0 : 0xffffff, i2 < k2 || !flag1 ? 0 : 0xffffff, 8, l3);
			if(k3 > 6) {
				fillGradient(i, 32, k3, 6, i2 < k2 || !flag1 ? 0x888888 : 0xffffff, i2 < k2 || !flag1 ? 0x888888 : 0xffffff, 8, l3);
			}
			int l1 = 0xc9d2;
			int l2 = 0xcf5ff;
			if(k1 == 0) {
				screenGraphics.setColor(0xc9d2);
				fillRect(i + 1, 33, k3 - 42 - 2, 4);
				int l4 = i + (k3 - 42 - 1);
				setClip(i + 1, 32, 40, 6);
				fillGradient(l4, 33, 41, 4, l1, l2, 8, l3);
			} else {
				fillGradient(i + 2, 33, k3 - 2 - 1, 4, l1, l2, 8, l3);
			}
			// The first segment advances 38 pixels and later segments 43, so their spacing
			// differs.
			if(k1 > 0) {
				i += 40 + 3;
			} else {
				i += 40 - 2;
			}
		}

		setClip(0, 0, screenWidth, screenHeight);
	}

	private void computeLayout() {
		setClip(0, 0, screenWidth, screenHeight);
		GameCanvas.renderEntities();
		if(currentLevel == stateCodes[10]) {
			Graphics g = screenGraphics;
			g.setColor(0x7f969c);
			for(int j = 0; j < 3; j++) {
				// A streak that passed randomRangeB restarts at a random x, one streak length
				// above the top edge.
				if(laneY[j] > randomRangeB) {
					laneX[j] = random(0, randomRangeA + 1);
					laneY[j] = 0 - laneSpeed[j];
				} else {
					laneY[j] += laneSpeed[j] << 2;
					int ai[] = laneX;
					ai[j] = ai[j];
				}
				if(laneX[j] > randomRangeA) {
					laneX[j] = 0;
				} else
				if(laneX[j] < 0) {
					laneX[j] = randomRangeA;
				}
				g.drawLine(laneX[j], laneY[j], laneX[j], laneY[j] + laneSpeed[j]);
			}

		}
		if(animating && animPhase == 1) {
			// tile the current backdrop frame over the screen, clipped to the current clip
			int frame = backdropFrame >> 1;
			Graphics g = screenGraphics;
			int clipX = screenGraphics.getClipX();
			int clipY = screenGraphics.getClipY();
			int clipWidth = screenGraphics.getClipWidth();
			int clipHeight = screenGraphics.getClipHeight();
			// The current clip is cut to the screen while tiling, then restored.
			setClip(clipX < 0 ? 0 : clipX, clipY < 0 ? 0 : clipY,
					(screenWidth < clipX + clipWidth ? screenWidth : clipX + clipWidth) - (clipX < 0 ? 0 : clipX),
					(screenHeight < clipY + clipHeight ? screenHeight : clipY + clipHeight) - (clipY < 0 ? 0 : clipY));
			for(int tx = 0; tx < screenWidth; tx += 64) {
				for(int ty = 0; ty < screenHeight; ty += 64) {
					g.drawRGB(backdropTiles[frame], 0, 64, tx, ty, 64, 64, true);
				}
			}
			setClip(clipX, clipY, clipWidth, clipHeight);
		}
		if(effectSprite != null && cinematicRunning) {
			effectSprite.x = screenWidth >> 1;
			effectSprite.y = screenHeight >> 1;
			effectSprite.update(frameDelta);
			effectSprite.draw();
			// Zeroing delayTimer stops the next block from updating and drawing the same sprite a
			// second time this frame.
			delayTimer = 0;
		}
		if(effectSprite != null && delayTimer > 0) {
			delayTimer -= frameDelta;
			effectSprite.x = screenWidth >> 1;
			effectSprite.y = screenHeight >> 1;
			effectSprite.update(frameDelta);
			effectSprite.draw();
		}
		if(cameraFollow) {
			mapSprite.x = screenWidth >> 1;
			mapSprite.y = screenHeight >> 1;
			mapSprite.update(frameDelta);
			mapSprite.draw();
			focusActor2.sprite.draw();
			for(GameCanvas actor = GameCanvas.actorLists[1]; actor != null; actor = actor.next) {
				if(actor == null || !GameCanvas.isAirborneState(actor.kind) || actor.dead || actor.hidden) {
					continue;
				}
				actor.sprite.draw();
			}

			// Follow drawing ends by itself once the map animation finishes.
			if(mapSprite.isDone()) {
				cameraFollow = false;
			}
		}
		if((cameraMode == 0 || cameraMode == 2 || cameraMode == 1 || cameraMode == 5) && activeIndex == 14) {
			new StringBuffer().append("gameLevel = ").append(currentLevel);
			paintFrame();
		}
		// off-screen target: draw an arrow at the screen edge pointing towards it
		if(nearestTarget != null && !GameCanvas.pointInRect(nearestTarget.screenX, nearestTarget.screenY - toScreenHeight(nearestTarget.altitude), clipBounds)) {
			int x2 = nearestTarget.screenX - focusActor2.screenX;
			int y2 = (nearestTarget.screenY - toScreenHeight(nearestTarget.altitude)) - (focusActor2.screenY - toScreenHeight(focusActor2.altitude));
			int frameId = -1;
			int x3 = -1;
			int y3 = -1;
			// Precedence makes this (screenWidth - 200) >> 1: a 200-pixel central column.
			// Off-screen targets inside it get an up or down arrow, those inside the 180-pixel
			// central row get left or right, and the rest get a corner arrow, so frameId is always
			// set.
			if(nearestTarget.screenX >= screenWidth - 200 >> 1 && nearestTarget.screenX <= screenWidth + 200 >> 1) {
				if(y2 < 0) {
					frameId = 89;
					x3 = nearestTarget.screenX;
					y3 = LayoutConstants.arrowTopY;
				} else {
					frameId = 93;
					x3 = nearestTarget.screenX;
					y3 = LayoutConstants.arrowBottomY;
				}
			} else
			if(nearestTarget.screenY - toScreenHeight(nearestTarget.altitude) >= screenHeight - 180 >> 1 && nearestTarget.screenY - toScreenHeight(nearestTarget.altitude) <= screenHeight + 180 >> 1) {
				if(x2 < 0) {
					frameId = 95;
					x3 = LayoutConstants.arrowLeftX;
					y3 = nearestTarget.screenY - toScreenHeight(nearestTarget.altitude);
				} else {
					frameId = 91;
					x3 = LayoutConstants.arrowRightX;
					y3 = nearestTarget.screenY - toScreenHeight(nearestTarget.altitude);
				}
			} else
			if(nearestTarget.screenX < screenWidth - 200 >> 1 && nearestTarget.screenY - toScreenHeight(nearestTarget.altitude) < screenHeight - 180 >> 1) {
				frameId = 96;
				x3 = LayoutConstants.arrowTopLeftX;
				y3 = LayoutConstants.arrowTopLeftY;
			} else
			if(nearestTarget.screenX > screenWidth + 200 >> 1 && nearestTarget.screenY - toScreenHeight(nearestTarget.altitude) < screenHeight - 180 >> 1) {
				frameId = 90;
				x3 = LayoutConstants.arrowTopRightX;
				y3 = LayoutConstants.arrowTopRightY;
			} else
			if(nearestTarget.screenX < screenWidth - 200 >> 1 && nearestTarget.screenY - toScreenHeight(nearestTarget.altitude) > screenHeight + 180 >> 1) {
				frameId = 94;
				x3 = LayoutConstants.arrowBottomLeftX;
				y3 = LayoutConstants.arrowBottomLeftY;
			} else
			if(nearestTarget.screenX > screenWidth + 200 >> 1 && nearestTarget.screenY - toScreenHeight(nearestTarget.altitude) > screenHeight + 180 >> 1) {
				frameId = 92;
				x3 = LayoutConstants.arrowBottomRightX;
				y3 = LayoutConstants.arrowBottomRightY;
			}
			fonts[10].drawFrame(screenGraphics, frameId, x3, y3, 0, 0, 0);
			if(GameCanvas.isAirborneState(nearestTarget.kind) || nearestTarget.kind == 13 || nearestTarget.kind == -9 || isFinalStateLocked()) {
				// The highlight frame blinks on bit 256 of the clock and is not drawn in mode 0.
				if((GameCanvas.currentTime() & 256L) != 0L && cameraMode != 0) {
					fonts[10].drawFrame(screenGraphics, 97, x3, y3, 0, 0, 0);
				}
			}
		}
		if(fadeState != 0 && flagT) {
			// Letterbox bars grow 8 pixels per fadeStep, reaching 40 at step 5, when the prompt
			// appears.
			int k = (40 * fadeStep) / 5;
			screenGraphics.setColor(0);
			fillRect(0, 0, screenWidth, k);
			fillRect(0, screenHeight - k, screenWidth, k);
			if(cameraMode == 1 && countdownValue > 0 && fadeStep == 5) {
				drawText(3, 0, getText(24), screenWidth >> 1, screenHeight - 20, 17);
			}
		}
		if(cameraMode == 1 && countdownValue == 0) {
			if(!cinematicLoading) {
				overlaySprite.draw();
			}
			if(dialogStep == 0) {
				if(cinematicLoading) {
					Sprite sprRef = fonts[3];
					String s = cinematicName;
					sprRef.measure(s, null);
					drawText(3, 0, cinematicName, screenWidth >> 1, screenHeight >> 1, 3);
					drawText(3, 0, getText(24), screenWidth >> 1, screenHeight - 20, 17);
				} else
				{
					int y = MenuConstants.menuOffset;
					fonts[3].setScroll(0);
					Sprite sprRef = fonts[3];
					sprRef.drawWrapped(screenGraphics, cinematicName, shortBuffer, 20, y, hudIndexA, cinematicTrack, 20, -1);
				}
			}
		}
		if(cameraMode == 2) {
			GameCanvas.comboCount = 0;
			GameCanvas.actionTimer = 0;
		}
		if(GameCanvas.actionTimer > 0 && GameCanvas.comboCount > 2) {
			// Tier 0..4 from combo thresholds above 6, 8, 10 and 12.
			int j1 = GameCanvas.comboCount > 12 ? 4 : GameCanvas.comboCount > 10 ? 3 : GameCanvas.comboCount > 8 ? 2 : GameCanvas.comboCount > 6 ? 1 : 0;
			getText(j1 + 125);
			Sprite sprRef = fonts[3];
			String s = getText(403);
			sprRef.measure(s, null);
			// measure() leaves the label width in Sprite.lastWidth, which right-aligns the
			// counter.
			int l2 = screenWidth - (Sprite.lastWidth + 10);
			drawing = true;
			if(GameCanvas.comboCount > 99) {
				drawText(3, 0, getText(403), l2, 110, 6);
				drawText(3, 0, "100+", l2 - 4, 110, 10);
			} else
			{
				drawText(3, 0, getText(403), l2, 104, 6);
				int i3 = (GameCanvas.comboCount % 100) / 10;
				int j3 = GameCanvas.comboCount % 10;
				if(i3 > 0) {
					// Each digit has four frames; comboTimer2 steps through them and stops at the
					// last. The tens digit is left out when zero.
					fonts[5].drawFrame(screenGraphics, 17 + (i3 << 2) + GameCanvas.comboTimer2, l2 - 21 - 14 - 6, 110, 8, 0, 0);
				}
				fonts[5].drawFrame(screenGraphics, 17 + (j3 << 2) + GameCanvas.comboTimer2, l2 - 21, 110, 8, 0, 0);
			}
			drawText(3, 0, getText(j1 + 125), screenWidth - 10, 120, 10);
			drawing = false;
			if(++GameCanvas.comboTimer2 > 3) {
				GameCanvas.comboTimer2 = 3;
			}
		}
		// Reads as (flagQ && battleZoneId == -1) || bannerTimer > 0. Mode 6 cancels the banner
		// instead.
		if(flagQ && battleZoneId == -1 || bannerTimer > 0) {
			if(cameraMode != 6) {
				if((bannerTimer -= frameDelta) < 0) {
					bannerTimer = 0;
				}
				bannerSprite.x = bossAlive ? Updatable.BANNER_X : 35;
				bannerSprite.y = 70;
				bannerSprite.draw();
			} else
			{
				bannerTimer = 0;
				flagQ = false;
			}
		}

		drawUnitLabels();

		// screen transition effects
		switch(pendingAction) {
			default:
				break;

			case 0:
				pendingAction = -1;
				break;

			case 1:
				clearScreen(screenGraphics);
				break;

			case 3:
			case 4:
			case 14:
			{
				// Action 4 starts fully covered and opens; 3 and 14 close. Action 3 then stays on
				// a cleared screen.
				int k3 = pendingAction == 4 ? pendingValue : transitionLength - pendingValue;
				int k2 = (k3 * (screenHeight >> 1)) / transitionLength;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, k2);
				screenGraphics.fillRect(0, screenHeight - k2, screenWidth, k2);
				if(--pendingValue == 0) {
					if(pendingAction == 3) {
						pendingAction = 1;
					} else {
						pendingAction = -1;
					}
				}
				break;
			}

			case 5:
			case 6:
			{
				// Alpha from 0 to 255. For example, length 10 and pendingValue 5 give 127.
				int l1 = 255 * (pendingAction == 6 ? transitionLength - pendingValue : pendingValue) / transitionLength;
				pendingValue--;
				int i2 = l1 << 24;
				if(fadeBuffer == null) {
					// One 8-row strip buffer, allocated once and reused for every strip.
					fadeBuffer = new int[screenWidth << 3];
				}
				for(int l2 = 0; l2 < screenWidth << 3; l2++) {
					fadeBuffer[l2] = i2;
				}

				for(int k2 = 0; k2 < screenHeight; k2 += 8) {
					screenGraphics.drawRGB(fadeBuffer, 0, screenWidth, 0, k2, screenWidth, 8, true);
				}

				if(pendingValue == 0) {
					pendingAction = -1;
				}

				new StringBuffer().append("ROOM_SPECIALEFFECT_DRAW = ").append(pendingAction);
				break;
			}

			case 9:
			case 10:
			{
				int l3 = pendingAction == 10 ? pendingValue : transitionLength - pendingValue;
				// Dividing by length - 1 for action 9 makes the wipe reach full width on its last
				// frame: with length 10, pendingValue 1 gives 9 * screenWidth / 9. Action 9
				// therefore needs transitionLength above 1.
				int k2 = (l3 * screenWidth) / (transitionLength - (pendingAction == 9 ? 1 : 0));
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, k2, screenHeight);
				if(--pendingValue == 0) {
					pendingAction = -1;
				}
				break;
			}

			case 11:
			{
				// At the midpoint the screen stays black while transitionArg counts down, and
				// pendingValue is not decremented, so each unit of transitionArg holds the black
				// screen one more frame.
				int i2 = (pendingValue == transitionLength >> 1) && transitionArg > 0 ? 1 : 0;
				if(i2 != 0) {
					clearScreen(screenGraphics);
					transitionArg--;
				} else
				{
					int k2;
					if(pendingValue > transitionLength >> 1) {
						int i4 = transitionLength - pendingValue;
						k2 = (i4 * (screenHeight >> 1)) / (transitionLength >> 1);
					} else
					{
						int j4 = pendingValue;
						k2 = (j4 * (screenHeight >> 1)) / (transitionLength >> 1);
					}
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, screenWidth, k2);
					screenGraphics.fillRect(0, screenHeight - k2, screenWidth, k2);
					if(--pendingValue == 0) {
						pendingAction = -1;
						transitionArg = 0;
					}
				}
				break;
			}

			case 12:
			case 13:
			{
				int j3 = pendingAction == 13 ? pendingValue : transitionLength - pendingValue;
				int k2 = (j3 * screenHeight) / (transitionLength - (pendingAction == 12 ? 1 : 0));
				// The circle's diameter never exceeds screenHeight, so it cannot cover the
				// corners; the fully covered frame clears the screen instead.
				if(pendingAction == 13 && pendingValue == transitionLength || pendingAction == 12 && pendingValue == 1) {
					clearScreen(screenGraphics);
				} else
				{
					screenGraphics.setColor(0);
					screenGraphics.fillRoundRect((screenWidth >> 1) - (k2 >> 1), (screenHeight >> 1) - (k2 >> 1), k2, k2, k2, k2);
				}
				if(--pendingValue == 0) {
					pendingAction = -1;
				}
				break;
			}

			case 15:
			case 16:
				wipeBlocksIn(screenGraphics);
				break;

			case 17:
			case 18:
			{
				int j3 = pendingAction == 18 ? pendingValue : transitionLength - pendingValue;
				int k2 = (j3 * screenWidth) / (transitionLength - (pendingAction == 17 ? 1 : 0));
				int j2 = (j3 * screenHeight) / (transitionLength - (pendingAction == 17 ? 1 : 0));
				// The triangle's long edge only passes through the far corner, so the fully
				// covered frame is a plain clear.
				if(pendingAction == 18 && pendingValue == transitionLength || pendingAction == 17 && pendingValue == 1) {
					clearScreen(screenGraphics);
				} else
				{
					screenGraphics.setColor(0);
					screenGraphics.fillTriangle(0, 0, k2 << 1, 0, 0, j2 << 1);
				}
				if(--pendingValue == 0) {
					pendingAction = -1;
				}
				break;
			}

			case 19:
			case 20:
				mosaicIn(screenGraphics);
				break;

			case 21:
			case 22:
			{
				int j3 = pendingAction == 22 ? pendingValue : transitionLength - pendingValue;
				int l4 = (j3 * screenWidth) / (transitionLength - (pendingAction == 21 ? 1 : 0));
				int k2 = (j3 * screenHeight) / (transitionLength - (pendingAction == 21 ? 1 : 0));
				// Four corner rectangles that together cover the screen when each reaches half
				// size.
				int l1 = l4 >> 1;
				int j5 = k2 >> 1;
				if(pendingAction == 22 && pendingValue == transitionLength || pendingAction == 21 && pendingValue == 1) {
					clearScreen(screenGraphics);
				} else
				{
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, l1, j5);
					screenGraphics.fillRect(screenWidth - l1, 0, l1, j5);
					screenGraphics.fillRect(0, screenHeight - j5, l1, j5);
					screenGraphics.fillRect(screenWidth - l1, screenHeight - j5, l1, j5);
				}
				if(--pendingValue == 0) {
					pendingAction = -1;
				}
				break;
			}

			case 23:
			case 24:
				diagonalIn(screenGraphics);
				break;
		}
		drawAchievements(screenGraphics);
		if(activeIndex != 14) {
			tileBackground(0, 0, screenWidth, screenHeight);
		}
	}

	static void setCurrentMode(int mode) {
		// The previous mode is kept in pendingCommand, except when entering mode 3 or re-entering
		// the same mode.
		if(mode != 3 && cameraMode != mode) {
			pendingCommand = cameraMode;
		}
		switch(mode) {
			case 2:
				camera.onTriggerEvent(22, -1);
				break;
		}

		// Assigned after the trigger so the mode-2 event runs while cameraMode still holds the old
		// mode.
		cameraMode = mode;
	}
}
