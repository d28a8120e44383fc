import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public final class Game extends MathUtil implements GameConstants, ScreenSize, Updatable {
	public static final int[] stateCodes = new int[] { 0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18 };

	private static int[] iconIds = new int[] { 130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148 };
	private static int[] phaseIds;
	private static int[] buttonYs;
	private static int[] buttonWidths;
	private static int[] buttonHeights;
	private static int menuState;
	private static int cameraX = -1;
	private static int cameraY = -1;
	public static int currentLevel;
	private static boolean busy = false;
	private static int transitionLength;
	public static byte[] configData;
	private static int[] slotValues = new int[30];
	private static int menuIndex;
	private static int actionId;
	private static String pendingText;
	private static int actionSubId;
	private static boolean allowSpecialKey;
	private static int lineHeight;
	public static GameCanvas focusActor2;
	private static int pendingAction;
	private static int pendingValue;
	public static Sprite[] fonts;
	private static Animation dialog;
	private static int[] fillBuffer;
	private static boolean pauseRequested;
	private static int defaultOption;
	private static int accumA;
	private static int accumB;
	private static int accumC;
	private static int accumD;
	public static int bestCount;
	public static int bonusB;
	public static int bonusC;
	public static int actorArgA;
	public static int actorArgB;
	public static boolean confirmFlag;
	public static String titleText;
	public static int currentScore;
	public static int comicBits;
	private static int unlockMask;
	private static int dataVersion;
	private static boolean needsRedraw;
	private static byte saveFlags;

	private static void startLevel(int textId, int mode, boolean flag) {
		menuIndex = 1;
		allowSpecialKey = true;
		actionId = textId;
		pendingText = MathUtil.textById(textId);
		actionSubId = 0;
		defaultOption = 0;
		// The text is wrapped to 32 pixels less than half the screen before it is shown.
		titleText = fonts[3].wrapText(pendingText, Game_SCREEN_HALF - 32);
		fonts[3].setText(titleText, null);
		lineHeight = Sprite.hidden;
		switch(menuState) {
		case 2:
			dialog.setState(2, 1);
			break;
		case 5:
			if(textId == 389) {
				dialog.setState(4, 1);
			} else {
				dialog.setState(10, 1);
			}

			// State 5 is turned into 2 once the dialog state is chosen. Text 389 selects dialog
			// state 4 instead of 10.
			menuState = 2;
		}

		needsRedraw = true;
	}

	private static void renderFrame(Graphics graphics) {
		int savedX = cameraX;
		int savedY = cameraY;
		boolean savedBusy = busy;
		if(menuIndex == 1) {
			if(allowSpecialKey) {
				setLastPosition(2, 0, true);
			} else {
				setLastPosition(-1, 0, true);
			}

			if(dialog.active == 4 || dialog.active == 7) {
				setLastPosition(-1, -1, false);
			}
		} else {
			setLastPosition(-1, 1, true);
		}

		drawSoftKeys(graphics);
		// The three values read at entry are handed back after the soft keys are drawn.
		setLastPosition(savedY, savedX, savedBusy);
	}

	// Replaces every "%sN" (N a single digit) in the pattern with args[N]
	public static String formatText(String pattern, String[] args) {
		String result = "";
		if(pattern.indexOf('%') < 0) {
			return pattern;
		}

		int start = 0;
		int pos = 0;
		do {
			if((pos = pattern.indexOf('%', pos)) >= 0 && pos != pattern.length() - 1) {
				if(pattern.charAt(pos + 1) != 's') {
					new StringBuffer().append("Invalid string format pattern '").append(pattern).append("'");
				}

				int index;
				if((index = pattern.charAt(pos + 2) - '0') >= 0 && index <= 9) {
					String head = new StringBuffer().append(result).append(pattern.substring(start, pos)).toString();
					result = new StringBuffer().append(head).append(args[index]).toString();
					pos = start = pos + 3;
				} else {
					pos++;
				}
			} else {
				result = new StringBuffer().append(result).append(pattern.substring(start)).toString();
				pos = -1;
			}
		} while(pos >= 0);

		return result;
	}

	static String lookupText(int textId) {
		return MathUtil.textById(textId);
	}

	public static boolean isActionHeld(int action) {
		boolean held = false;
		switch(action) {
		case 2:
			if(MathUtil.keyHeld(7)) {
				held = true;
			}

			return held;
		case 8:
			if(MathUtil.keyHeld(9)) {
				held = true;
			}

			return held;
		case 128:
			if(MathUtil.keyHeld(13)) {
				held = true;
			}

			return held;
		case 512:
			if(MathUtil.keyHeld(15)) {
				held = true;
			}

			return held;
		case 1028:
			if(MathUtil.keyHeld(1) || MathUtil.keyHeld(8)) {
				held = true;
			}

			return held;
		case 2304:
			if(MathUtil.keyHeld(2) || MathUtil.keyHeld(14)) {
				held = true;
			}

			return held;
		case 4112:
			if(MathUtil.keyHeld(3) || MathUtil.keyHeld(10)) {
				held = true;
			}

			// Key 7 also counts for action 4112, as it does for action 2.
			if(MathUtil.keyHeld(7)) {
				held = true;
			}

			return held;
		case 8256:
			if(MathUtil.keyHeld(4) || MathUtil.keyHeld(12)) {
				held = true;
			}

			return held;
		default:
			return held;
		}
	}

	/**
	 * Multiplying before dividing keeps precision: divisor 4, value 3, offset 1, factor 10 gives
	 * 30/4+1 = 8. value*factor must fit in an int.
	 */
	static int scaleOffset(int divisor, int value, int offset, int factor) {
		return value * factor / divisor + offset;
	}

	private static void setFillColor(int color) {
		if(fillBuffer == null) {
			// 256 entries form one 16x16 tile for drawRGB.
			fillBuffer = new int[256];
		}

		// The buffer is refilled only when the colour changes, judged by its first entry.
		if(fillBuffer[0] != color) {
			for(int i = 0; i < fillBuffer.length; i++) {
				fillBuffer[i] = color;
			}
		}
	}

	private static void fillAlphaRect(int x, int y, int width, int height) {
		int clipX = MathUtil.screenGraphics.getClipX();
		int clipY = MathUtil.screenGraphics.getClipY();
		int clipWidth = MathUtil.screenGraphics.getClipWidth();
		int clipHeight = MathUtil.screenGraphics.getClipHeight();
		// The clip is narrowed to at most width by height, so the last partial 16-pixel tile does
		// not spill. The caller's clip is restored afterwards.
		MathUtil.setClip(clipX < 0 ? 0 : clipX, clipY < 0 ? 0 : clipY,
				(width < clipX + clipWidth ? width : clipX + clipWidth) - (clipX < 0 ? 0 : clipX),
				(height < clipY + clipHeight ? height : clipY + clipHeight) - (clipY < 0 ? 0 : clipY));
		// Tile the 16x16 color buffer over the area, blending with alpha
		for(int tileX = 0; tileX < width; tileX += 16) {
			for(int tileY = 0; tileY < height; tileY += 16) {
				// The top byte of each colour is used as alpha, so the fill blends with what is
				// already drawn.
				MathUtil.screenGraphics.drawRGB(fillBuffer, 0, 16, tileX, tileY, 16, 16, true);
			}
		}

		MathUtil.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void resetSave() {
		// The array is 50 bytes so that every offset up to 49 used by writeSave and loadSave
		// exists. buttonHeights must already be set.
		configData = new byte[50];
		configData[7] = 1;
		configData[6] = 0;
		configData[9] = 0;
		configData[0] = (byte)buttonHeights[0];
		configData[38] = 0;
		configData[44] = 0;
		configData[40] = 0;
		configData[49] = 0;
		comicBits = 0;
		unlockMask = 0;
		dataVersion = 0;
		bestCount = 0;
		currentScore = 0;
		confirmFlag = false;
		accumA = 0;
		bonusB = 0;
		accumB = 0;
		bonusC = 0;
		accumC = 0;
		actorArgA = 0;
		configData[36] = 3;
		GameCanvas.lives = 3;
		accumD = 0;
		GameCanvas.progress = 0;
		actorArgA = 0;
		configData[37] = 1;
	}

	public static void writeSave() {
		// Any exception, including a storage failure, is discarded, and the caller gets no signal.
		try {
			configData[2] = 0;
			// Each int is split big-endian into four bytes: comicBits at 10-13, unlockMask 14-17,
			// accumA 20-23, accumB 24-27, accumC 28-31, accumD 32-35, bestCount 40-43,
			// currentScore 44-47. dataVersion at 18 and saveFlags at 38 take one byte each, so
			// loadSave must read the same offsets.
			configData[10] = (byte)(comicBits >> 24);
			configData[11] = (byte)(comicBits >>> 16);
			configData[12] = (byte)(comicBits >>> 8);
			configData[13] = (byte)comicBits;
			configData[14] = (byte)(unlockMask >> 24);
			configData[15] = (byte)(unlockMask >>> 16);
			configData[16] = (byte)(unlockMask >>> 8);
			configData[17] = (byte)unlockMask;
			configData[18] = (byte)dataVersion;
			configData[38] = saveFlags;
			configData[20] = (byte)(accumA >> 24);
			configData[21] = (byte)(accumA >>> 16);
			configData[22] = (byte)(accumA >>> 8);
			configData[23] = (byte)accumA;
			configData[24] = (byte)(accumB >> 24);
			configData[25] = (byte)(accumB >>> 16);
			configData[26] = (byte)(accumB >>> 8);
			configData[27] = (byte)accumB;
			configData[28] = (byte)(accumC >> 24);
			configData[29] = (byte)(accumC >>> 16);
			configData[30] = (byte)(accumC >>> 8);
			configData[31] = (byte)accumC;
			configData[32] = (byte)(accumD >> 24);
			configData[33] = (byte)(accumD >>> 16);
			configData[34] = (byte)(accumD >>> 8);
			configData[35] = (byte)accumD;
			configData[44] = (byte)(currentScore >> 24);
			configData[45] = (byte)(currentScore >>> 16);
			configData[46] = (byte)(currentScore >>> 8);
			configData[47] = (byte)currentScore;
			configData[40] = (byte)(bestCount >> 24);
			configData[41] = (byte)(bestCount >>> 16);
			configData[42] = (byte)(bestCount >>> 8);
			configData[43] = (byte)bestCount;
			configData[49] = 0;
			MathUtil.storeRecord("Spidey5", configData);
		} catch (Exception e) {
		}

	}

	private static void loadSave() {
		if((configData = MathUtil.loadRecord("Spidey5")) == null) {
			// No stored record yet: defaults are built and written at once, so the next load finds
			// a record.
			pauseRequested = true;
			resetSave();
			writeSave();
		} else {
			// Bytes are stored big-endian and each is masked with 255 before shifting, because a
			// stored byte of -1 would otherwise sign-extend and set all upper bits. For example,
			// bytes 0, 0, 1, 0x80 read back as 384.
			comicBits = (configData[10] & 255) << 24 | (configData[11] & 255) << 16 | (configData[12] & 255) << 8 | configData[13] & 255;
			unlockMask = (configData[14] & 255) << 24 | (configData[15] & 255) << 16 | (configData[16] & 255) << 8 | configData[17] & 255;
			// This single byte is read without a mask, so dataVersion comes back signed, in
			// -128..127.
			dataVersion = configData[18];
			saveFlags = configData[38];
			accumA = (configData[20] & 255) << 24 | (configData[21] & 255) << 16 | (configData[22] & 255) << 8 | configData[23] & 255;
			// The loaded totals are copied into bonusB, bonusC, actorArgA and actorArgB. resetSave
			// does not set these copies, which is why resetAndSave reloads after writing.
			bonusB = accumA;
			accumB = (configData[24] & 255) << 24 | (configData[25] & 255) << 16 | (configData[26] & 255) << 8 | configData[27] & 255;
			bonusC = accumB;
			accumC = (configData[28] & 255) << 24 | (configData[29] & 255) << 16 | (configData[30] & 255) << 8 | configData[31] & 255;
			actorArgA = accumC;
			accumD = (configData[32] & 255) << 24 | (configData[33] & 255) << 16 | (configData[34] & 255) << 8 | configData[35] & 255;
			actorArgB = accumD;
			bestCount = (configData[40] & 255) << 24 | (configData[41] & 255) << 16 | (configData[42] & 255) << 8 | configData[43] & 255;
			currentScore = (configData[44] & 255) << 24 | (configData[45] & 255) << 16 | (configData[46] & 255) << 8 | configData[47] & 255;
			GameCanvas.lives = configData[36];
			confirmFlag = false;
			configData[37] = 1;
		}

		boolean valid = false;

		int i;
		// configData[0] must equal one of the buttonHeights entries. Any other stored value falls
		// back to buttonHeights[0].
		for(i = 0; i < buttonHeights.length; ++i) {
			if(buttonHeights[i] == configData[0]) {
				valid = true;
				break;
			}
		}

		if(!valid) {
			configData[0] = (byte)buttonHeights[0];
		}

	}

	private static void setSaveSlot(int slot, int value) {
		byte[] record;
		(record = MathUtil.loadRecord("Spidey5"))[1] = (byte)value;
		MathUtil.storeRecord("Spidey5", record);
	}

	private static void resetAndSave() {
		try {
			// The first six bytes, including the sound flag at index 1 and the value at index 0,
			// survive the reset. Everything else returns to defaults.
			byte[] header = new byte[6];

			int i;
			for(i = 0; i < 6; ++i) {
				header[i] = configData[i];
			}

			resetSave();

			for(i = 0; i < 6; ++i) {
				configData[i] = header[i];
			}

			writeSave();
			// Reloading fills the mirrored fields from the freshly written record.
			loadSave();
		} catch (Exception e) {
		}

	}

	private static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int direction, int shape) {
		int fromRed = fromColor >> 16 & 255;
		int fromGreen = fromColor >> 8 & 255;
		int fromBlue = fromColor & 255;
		int toRed = toColor >> 16 & 255;
		int toGreen = toColor >> 8 & 255;
		int toBlue = toColor & 255;
		int deltaRed = toRed - fromRed;
		int deltaGreen = toGreen - fromGreen;
		int deltaBlue = toBlue - fromBlue;
		int right = x + width - 1;
		int bottom = y + height - 1;
		int steps = right - x;
		int step;
		int line;
		int red;
		// Direction 4 sweeps right to left, 8 left to right, 16 bottom to top, and 32 top to
		// bottom.
		if(direction == 4) {
			// A one-pixel span would give zero steps. Forcing 1 avoids dividing by zero.
			if(steps == 0) {
				steps = 1;
			}

			step = 0;

			for(line = right - 1; line >= x; --line) {
				// Linear interpolation per line: from 0 to 255 over 4 steps gives 127 at step 2.
				red = fromRed + deltaRed * step / steps;
				int green = fromGreen + deltaGreen * step / steps;
				int blue = fromBlue + deltaBlue * step / steps;
				screenGraphics.setColor(red, green, blue);
				if(shape == 2 && line - x < height) {
					y = bottom - (line - x);
				}

				screenGraphics.drawLine(line, y, line, bottom);
				++step;
			}

		} else {
			int green;
			if(direction == 8) {
				if(steps == 0) {
					steps = 1;
				}

				step = 0;

				for(line = x; line < right; ++line) {
					int offset = 0;
					red = fromRed + deltaRed * step / steps;
					green = fromGreen + deltaGreen * step / steps;
					int blue = fromBlue + deltaBlue * step / steps;
					screenGraphics.setColor(red, green, blue);
					if(shape == 1) {
						if(right - line < height) {
							--bottom;
						}
					} else if(shape == 3) {
						if(bottom - y < 0) {
							offset = -(bottom - y);
						} else {
							offset = bottom - y;
						}
					}

					screenGraphics.drawLine(line + offset, y, line, bottom);
					++step;
				}
			} else if(direction == 16) {
				steps = bottom - y;
				if(steps == 0) {
					steps = 1;
				}

				step = 0;

				for(line = bottom - 1; line >= y; --line) {
					red = fromRed + deltaRed * step / steps;
					green = fromGreen + deltaGreen * step / steps;
					int blue = fromBlue + deltaBlue * step / steps;
					screenGraphics.setColor(red, green, blue);
					screenGraphics.drawLine(x, line, right, line);
					++step;
				}
			} else if(direction == 32) {
				steps = bottom - y;
				if(steps == 0) {
					steps = 1;
				}

				step = 0;

				for(line = y; line < bottom; ++line) {
					red = fromRed + deltaRed * step / steps;
					green = fromGreen + deltaGreen * step / steps;
					int blue = fromBlue + deltaBlue * step / steps;
					screenGraphics.setColor(red, green, blue);
					screenGraphics.drawLine(x, line, right, line);
					++step;
				}
			}

		}
	}
	public static void drawText(int id, int fontIndex, String text, int x, int y, int anchor) {
		fonts[3].setFontIndex(fontIndex);
		fonts[3].drawText(screenGraphics, text, x, y, anchor, true);
	}

	private static void clearScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	private static void wipeBlocksIn(Graphics graphics) {
		int progress = pendingValue;
		if(pendingAction == 16) {
			progress = pendingValue;
		} else {
			progress = transitionLength - pendingValue;
		}

		// With transitionLength 10, action 15 and pendingValue 10, progress is 0 and width is
		// 0*screenWidth/9.
		int width = progress * screenWidth / (transitionLength - (pendingAction == 15 ? 1 : 0));
		if(pendingAction == 16 && pendingValue == transitionLength || pendingAction == 15 && pendingValue == 1) {
			clearScreen(graphics);
		} else {
			// Eight 40-pixel bands grow alternately from the left and the right edge.
			for(int row = 0; row < 8; ++row) {
				graphics.setColor(0);
				if(row % 2 == 0) {
					graphics.fillRect(0, row * 40, width, 40);
				} else {
					graphics.fillRect(screenWidth - width, row * 40, width, 40);
				}
			}
		}

		// Each call uses up one frame. At zero, pendingAction becomes -1 and the transition ends.
		--pendingValue;
		if(pendingValue == 0) {
			pendingAction = -1;
		}

	}

	private static void mosaicIn(Graphics graphics) {
		int progress = pendingValue;
		if(pendingAction == 20) {
			progress = pendingValue;
		} else {
			progress = transitionLength - pendingValue;
		}

		int width = progress * screenWidth / (transitionLength - (pendingAction == 19 ? 1 : 0));
		int height = progress * screenHeight / (transitionLength - (pendingAction == 19 ? 1 : 0));
		int blockWidth = width / 6;
		int blockHeight = height / 8;
		if(pendingAction == 20 && pendingValue == transitionLength || pendingAction == 19 && pendingValue == 1) {
			clearScreen(graphics);
		} else {
			graphics.setColor(0);

			for(int column = 0; column < 6; ++column) {
				for(int row = 0; row < 8; ++row) {
					// A 6 by 8 grid of 40-pixel cells, each block growing from its cell centre at
					// +20.
					graphics.fillRect(column * 40 + 20 - (blockWidth >> 1), row * 40 + 20 - (blockHeight >> 1), blockWidth, blockHeight);
				}
			}
		}

		--pendingValue;
		if(pendingValue == 0) {
			pendingAction = -1;
		}

	}

	private static void diagonalIn(Graphics graphics) {
		if(pendingAction == 24 && pendingValue == transitionLength || pendingAction == 23 && pendingValue == 0) {
			clearScreen(graphics);
		} else {
			graphics.setColor(0);

			// Columns fill in as pendingValue counts down. Even and odd rows advance from opposite
			// sides.
			for(int column = 0; column <= transitionLength - pendingValue; ++column) {
				int row;
				if(column < transitionLength / 2) {
					for(row = 0; row < 8; row += 2) {
						graphics.fillRect((column << 1) * 40, row * 40, 40, 40);
						graphics.fillRect(((transitionLength / 2 - column << 1) - 1) * 40, (row + 1) * 40, 40, 40);
					}
				} else {
					for(row = 0; row < 8; row += 2) {
						graphics.fillRect(((column - transitionLength / 2 << 1) + 1) * 40, row * 40, 40, 40);
						graphics.fillRect((transitionLength - column - 1 << 1) * 40, (row + 1) * 40, 40, 40);
					}
				}
			}
		}

		--pendingValue;
		if(pendingValue == 0) {
			pendingAction = -1;
		}

	}

	public static void checkCollisions(int left, int top, int right, int bottom, boolean flag, GameCanvas actor) {
		int[] rect = new int[] { left, top, right, bottom };
		collideRect(rect, false, actor);
	}

	public static boolean collideRect(int[] rect, boolean solid, GameCanvas actor) {
		boolean blocked = false;
		GameCanvas other;
		if(solid) {
			other = GameCanvas.actorLists[8];
		} else {
			other = GameCanvas.actorLists[6];
		}

		// Only the first overlapping actor is handled and then the method returns. When the actor
		// is focusActor2, the scan goes on through the whole list.
		while(other != null) {
			// For non-solid checks, the bottom edge of rect must lie within the other actor's
			// vertical span, and the horizontal ranges must overlap.
			if(solid || rect[3] <= other.bounds[3] && rect[3] >= other.bounds[1] && rect[0] <= other.bounds[2] && rect[2] >= other.bounds[0]) {
				if(solid && (GameCanvas.isStandardLevel() && (actor.kind == 5 || actor.kind == 13 || actor.kind == 24) && GameCanvas.bossActor != null && GameCanvas.bossActor.params[0] == 0 || actor.kind == 6 && actor.state != 86) || rect[1] > other.bounds[3] || rect[3] < other.bounds[1] || rect[0] > other.bounds[2] || rect[2] < other.bounds[0] || rect[0] < other.bounds[0] && currentLevel != stateCodes[10] && currentLevel != stateCodes[15]) {
					other = other.next;
					continue;
				}

				if(currentLevel == stateCodes[10] && solid && (other.spriteId == 335 || other.spriteId == 316 || other.spriteId == 334) && !GameCanvas.dying) {
					other = other.next;
					continue;
				}

				int left = rect[0] > other.bounds[0] ? rect[0] : other.bounds[0];
				int top = rect[1] > other.bounds[1] ? rect[1] : other.bounds[1];
				int right = rect[2] < other.bounds[2] ? rect[2] : other.bounds[2];
				int bottom = rect[3] < other.bounds[3] ? rect[3] : other.bounds[3];
				if(actor.kind != 13 && actor.kind != 24) {
					if(solid && other.bounds[2] - rect[0] > 26 && actor.screenY - MathUtil.lengthOf(actor.altitude) - 44 > other.bounds[1] + MathUtil.lengthOf(actor.posX - other.posX) / 2 && (top - bottom < 0 ? -(top - bottom) : top - bottom) > 40 && right > 0 && actor.kind == 5 && actor.screenX < other.bounds[2]) {
						blocked = true;
					}
				} else if(right > 0) {
					blocked = true;
				}

				// The intersection is inclusive, so its far edges are passed as right-1 and
				// bottom-1.
				addDirtyRect(left, top, right - 1, bottom - 1, false);
				if(actor == focusActor2) {
					other = other.next;
					continue;
				}

				other = null;
				return blocked;
			}

			other = other.next;
		}

		return blocked;
	}

	private static void updateActorBounds() {
		GameCanvas actor = GameCanvas.actorLists[6];
		int offsetX = Animation.frameCache[1][12];
		int offsetY = Animation.boundsOf(1);

		while(true) {
			while(actor != null) {
				// Bounds are frame coordinates shifted by the frame-cache offsets. collideRect
				// reads these arrays, so they hold whatever the last call here stored.
				actor.bounds[0] = actor.frameData[0] - offsetX;
				actor.bounds[1] = actor.frameData[1] - offsetY;
				actor.bounds[2] = actor.frameData[2] - offsetX;
				actor.bounds[3] = actor.frameData[3] - offsetY;
				actor = actor.next;
			}

			actor = GameCanvas.actorLists[8];

			while(actor != null) {
				actor.bounds[0] = actor.frameData[0] - offsetX;
				actor.bounds[1] = actor.frameData[1] - offsetY;
				actor.bounds[2] = actor.frameData[2] - offsetX;
				actor.bounds[3] = actor.frameData[3] - offsetY;
				actor = actor.next;
			}

			return;
		}
	}

	public static void fillRegion(int x, int y, int width, int height, int color, boolean flag, int mode) {
		screenGraphics.setColor(color);

		for(int pass = 0; pass <= 0; ++pass) {
			MathUtil.fillRect(x, y, width, height);
		}

	}

	private static void setSoundEnabled(boolean enabled) {
		configData[1] = (byte)(enabled?1:0);
	}

	private static boolean isSoundEnabled() {
		// Only an exact 1 counts as enabled, so any other byte value means sound is off.
		return configData[1] == 1;
	}

	static void playSound(int soundId, boolean flag) {
		if(soundId >= 0) {
			if(isSoundEnabled()) {
				// Resume the clip that is already loaded; on failure it is created anew below
				if(SoundBank.activeIndex == soundId) {
					try {
						SoundBank.player.start();
						return;
					} catch (Exception e) {
					}
				}

				String mimeType = "";
				if(SoundBank.player != null && SoundBank.activeIndex >= 0) {
					// State 400 is Player.STARTED. While one of clips 0-4 is still playing, a new
					// request is dropped instead of cutting it off.
					if(SoundBank.activeIndex <= 4 && SoundBank.player.getState() == 400) {
						return;
					}

					SoundBank.stop();
				}

				switch(SoundBank.types[soundId]) {
				case 0:
					mimeType = "audio/x-wav";
					break;
				case 1:
					mimeType = "audio/midi";
					break;
				case 2:
					mimeType = "audio/amr";
					break;
				case 3:
					// Type 3 clips are never played.
					return;
				}

				try {
					// The clip stream is reset so the new player reads it from its mark again.
					SoundBank.clips[soundId].reset();
					SoundBank.player = Manager.createPlayer(SoundBank.clips[soundId], mimeType);
					if(currentLevel == 14) {
						// A loop count of -1 repeats the clip until it is stopped.
						SoundBank.player.setLoopCount(-1);
					}

					SoundBank.player.start();
					// activeIndex changes only after start() returns, so a failed start leaves it
					// unchanged.
					SoundBank.activeIndex = soundId;
				} catch (Exception e) {
				}
			}
		}
	}

}
