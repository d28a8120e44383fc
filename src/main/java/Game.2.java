import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends MathUtil implements GameConstants, ScreenSize, Updatable {
	private static int savedLevel;
	public static int activeIndex;
	private static boolean pauseLocked;
	public static int blinkPhase;
	private static int elapsedTicks;
	private static int menuState2;
	private static int loadProgress;
	private static int progressTotal;
	public static int nextScreen;
	public static int loadingTarget;
	private static boolean loadStarted;
	private static boolean loadDone;
	private static boolean loadScreenActive;
	private static boolean clearLoadScreen;
	private static String statusText = "";
	private static boolean optionFlag = false;
	private static int[] savedIndices = new int[11];
	private static int[] slotValues = new int[30];
	private static int cursor;
	private static int listOffset;
	private static int menuState;
	private static int subMode;
	public static final int[] stateCodes = { 0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
	private static int[] iconIds = { 130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148 };
	private static int[] MENU_CODES = { 78, 14, 39, 31, 43 };
	private static int[] levelOffsets;
	private static int[] phaseIds;
	private static int[] mainMenuList;
	private static int[] altMenuList;
	private static int[] labelKeys;
	private static int[] buttonXs;
	private static int[] buttonYs;
	private static int[] buttonWidths;
	private static int[] buttonHeights;
	private static boolean skipMenuDraw;
	private static boolean actionPending;
	private static int actionId;
	private static int actionSubId;
	private static boolean menuFlag;
	private static int[] fillBuffer;
	private static boolean freshStart;
	private static boolean soundToggle;
	private static int[] trackState;
	private static int[] cinematicIdsA;
	private static int[] cinematicIdsB;
	private static int[] cinematicIdsC;
	private static boolean cinematicSkippable;
	private static int savedState;
	private static GameCanvas focusActor;
	static int delayTimer;
	static int spawnInterval;
	private static int[] frameTable;
	private static boolean introAnimating;
	private static int backdropWidth;
	private static int animTimer;
	private static int animPhase;
	private static boolean cheatAActive;
	private static int cheatAIndex;
	private static int[] cheatCodeA;
	public static boolean cheatUnlocked;
	private static int cheatBIndex;
	private static int[] cheatCodeB;
	private static int cheatCIndex;
	private static int[] cheatCodeC;
	private static int cheatDIndex;
	private static int[] cheatCodeD;
	private static int cheatEIndex;
	private static int[] cheatCodeE;
	private static int cheatFIndex;
	private static int[] cheatCodeF;
	private static boolean soundOn;
	static boolean textStripped;
	private static int bannerTimer;
	private static boolean pauseTriggered;
	private static boolean hasItem;
	public static boolean confirmFlag;
	private static boolean optionsOpened;
	public static boolean hintEnabled;
	public static int battleZoneId;
	public static int battleSequence;
	private static boolean levelStarted;
	public static int toggleStep;
	private static boolean allowBack;
	public static int statCounter;
	private static boolean showHints;
	private static boolean blinkOn;
	private static boolean blinkPending;
	private static int blinkTimer;
	private static boolean levelActive;
	private static int cinematicTimer;
	private static int[] clipBounds;
	private static Image[] images;
	public static Sprite[] fonts;
	private static Animation dialog;
	private static Animation bannerSprite;
	public static boolean endRequested;
	public static boolean hasPartnerSet;
	public static boolean hasWaypoints;
	public static boolean bottomBarVisible;
	private static int spawnColumn;
	private static int spawnTimer;
	public static int randomDelay;
	public static int bonusB;
	public static int bonusC;
	public static int bonusD;
	public static int bonusF;
	private static boolean forceLoad;
	public static int bonusTotal;
	private static int dirtyFlag;
	private static int dialogActorId;
	private static int levelTimer;
	private static int stageCounter;
	public static int bColorR;
	public static int bColorG;
	public static int bColorB;
	public static int money;
	private static int accumA;
	private static int accumB;
	private static int accumC;
	private static int accumD;
	private static boolean endFlag;
	private static int[] stateTable;
	private static int stateIndex;
	static int[][] loadingScreens;
	private static Animation objectAnimator;
	static boolean bannerVisible;
	private static boolean needsRedraw;
	private static int accumTicks;
	public static int cameraMode;
	public static int pendingCommand;
	private static boolean loadFinished;
	public static int currentLevel;
	public static GameCanvas camera;
	public static GameCanvas player;
	public static byte[] configData;
	private static Animation overlaySprite;
	private static int hudIndexA;
	private static int hudIndexB;
	public static int scrollStep;
	private static int dialogStep;
	static int scrollLimit;
	static short scoreTotal;
	private static int pendingAction;
	private static int pendingValue;
	private static int shakeAmount;
	private static int shakeCount;
	public static Animation effectSprite;
	public static int qteKey;
	public static boolean qteActive;
	public static boolean qteSucceeded;
	private static int qteHoldTime;

	// phase: 0 = enter, 1 = update, 2 = paint, 3 = leave
	private void handleState(int phase) {
		switch (activeIndex) {
		case 1:
			if (phase == 0) {
				MathUtil.openPack("/1", 0, 1);
				MathUtil.charset = "UTF-8";
				images = new Image[1];
				fonts = new Sprite[14];
				pauseTriggered = false;
			}
			if (phase == 2) {
				try {
					initResources();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return;
		case 2:
			if (phase == 0) {
				needsRedraw = true;
				clipBounds = new int[4];
				MathUtil.openPack("/1", 0, 1);
			}
			// If loading has not finished after 3000 ticks, the loading screen (type 0) takes
			// over, with state 3 as its destination.
			if (phase == 1 && elapsedTicks > 3000 && !tryFinishLoading()) {
				loadingTarget = 3;
				nextScreen = 0;
				changeState(4);
			}
			if (phase == 2) {
				// Painting is staged by elapsedTicks. Below 1000 the save and the config resource
				// are loaded; the path is built from configData, so loadSave must run first. From
				// 1000 to 2000 font sprite 3 is built. After that only the wait screen is redrawn.
				if (elapsedTicks < 1000) {
					resetSave();
					loadSave();
					setSoundEnabled(false);
					try {
						MathUtil.loadResource(new StringBuffer().append("/").append(MathUtil.byteToText(configData[0])).toString(), 0);
					} catch (Exception e) {
					}
					clearAchievements();
					Utils.clearCache();
					needsRedraw = false;
				} else if (elapsedTicks < 2000) {
					MathUtil.screen.setColor(-1);
					MathUtil.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
					MathUtil.screen.setColor(16711680);
					MathUtil.screen.drawString("\u8bf7\u7a0d\u5019", 85, 200, 0);
					MathUtil.preload("/2");
					// fonts[3] is the font used by drawText(3, ...) and the menus on every later
					// screen. After this block its effective style is 7 and its spacing 4.
					fonts[3] = loadSprite(2, 1, true, true);
					fonts[3] = fonts[3];
					fonts[3] = fonts[3];
					short[] points = (short[]) MathUtil.readShorts(0);
					fonts[3].setPoints(points);
					fonts[3].setPoints(points);
					fonts[3].setPoints(points);
					fonts[3].style = 8;
					fonts[3].style = 8;
					fonts[3].style = 7;
					fonts[3].spacing = 3;
					fonts[3].spacing = 4;
					fonts[3].spacing = 4;
					MathUtil.commit();
				} else {
					MathUtil.screen.setColor(-1);
					MathUtil.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
					MathUtil.screen.setColor(16711680);
					MathUtil.screen.drawString("\u8bf7\u7a0d\u5019", 85, 200, 0);
				}
			}
			if (phase == 3) {
				fonts[0] = null;
				fonts[12] = null;
			}
			return;
		case 3:
			if (phase == 0) {
				dialog.play(9, -1);
				needsRedraw = true;
			}
			if (phase == 1) {
				if (soundOn) {
					setSoundEnabled(true);
					playSound(0, true);
				} else if (!soundOn) {
					setSoundEnabled(false);
				}
				int key;
				if ((key = MathUtil.getKeyCode()) == 5 || key == 11) {
					changeState(6);
				}
			}
			if (phase == 2) {
				MathUtil.screen.drawImage(images[0], 0, 0, 0);
				if ((GameCanvas.currentTime() & 0x200L) != 0L) {
					drawText(3, 0, lookupText(24), MathUtil.screenWidth >> 1, MathUtil.screenHeight - 75, 3);
					drawText(3, 0, lookupText(29), MathUtil.screenWidth >> 1, MathUtil.screenHeight - 53, 3);
				}
			}
			return;
		case 4:
			if (phase == 0) {
				setLastPosition(-1, -1, false);
				// nextScreen selects the loading type, and progressTotal is the step count the bar
				// divides by: 21 for type 0, 60 for type 1 (a level intro, which drops the title
				// image), and 4 for type 2. Any other type keeps the previous progressTotal.
				int loadType = nextScreen;
				loadDone = false;
				loadStarted = true;
				loadProgress = 0;
				menuState2 = loadType;
				statusText = "";
				switch (menuState2) {
				case 0:
					fonts[12] = null;
					progressTotal = 21;
					clearLoadScreen = true;
					break;
				case 1:
					images[0] = null;
					progressTotal = 60;
					clearLoadScreen = false;
					break;
				case 2:
					progressTotal = 4;
					clearLoadScreen = true;
					break;
				default:
					break;
				}
				loadScreenActive = true;
				flush();
				flush();
				// Level intros also play that level's loading animation. objectAnimator is created
				// on first use with fonts[7] and reused afterwards.
				if (nextScreen == 1 || menuState2 == 1) {
					if (objectAnimator == null) {
						objectAnimator = new Animation(fonts[7], 0, 0);
					}
					objectAnimator.play(loadingScreens[currentLevel][0], 1);
				}
				fonts[3].setFrame(0);
			}
			if (phase == 3) {
				// On leaving, nextScreen is set to 4 so a stale loading type does not match the
				// checks for 1 or 3 on other screens.
				nextScreen = 4;
			}
			if (phase == 1) {
				runLoadStep();
				int key;
				// level intro screens wait for a confirm key before leaving
				if ((nextScreen == 1 || menuState2 == 1) && (key = MathUtil.getKeyCode()) != 5 && key != 11) {
					return;
				}
				// A pending forceRedraw holds back completion for a frame.
				if (loadDone && !MathUtil.forceRedraw) {
					tryFinishLoading();
				}
			}
			if (phase == 2 && loadScreenActive) {
				MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				if (clearLoadScreen || MathUtil.forceRedraw) {
					MathUtil.screen.setColor(0);
					MathUtil.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				}
				if (nextScreen != 1 && menuState2 != 1) {
					if (loadScreenActive && nextScreen != 3) {
						new StringBuffer().append(" loading_Type ").append(nextScreen);
						int barWidth;
						// The bar is 180 px wide. Multiplying before dividing keeps small
						// fractions from truncating to zero: 7 of 21 steps gives 180 * 7 / 21 = 60
						// px. The width is clamped in case loadProgress overshoots progressTotal.
						if ((barWidth = 180 * loadProgress / progressTotal) > 180) {
							barWidth = 180;
						}
						fillGradient(30, 294, 180, 12, 5616851, 5616851, 8, 1);
						fillGradient(31, 295, 177, 10, 0, 0, 8, 1);
						if (barWidth > 12) {
							fillGradient(30, 294, barWidth, 12, 10034432, 10034432, 8, 1);
						}
						// The solid core stops 42 px short of the fill's end, and a 41 px gradient
						// glow starts just past it. With barWidth 60 the core spans x 31..47 and
						// the glow spans 47..88, ending 2 px inside the fill. The clip keeps the
						// glow within the frame's inner area.
						MathUtil.screen.setColor(16743201);
						MathUtil.fillRect(31, 295, barWidth - 42 - 2, 10);
						int glowX = 30 + (barWidth - 42 - 1);
						MathUtil.setClip(31, 294, 177, 12);
						fillGradient(glowX, 295, 41, 10, 16743201, 16766243, 8, 1);
						MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
					}
				} else {
					int[] frame = { 0, 0, 0, 0 };
					MathUtil.screen.setColor(0);
					MathUtil.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
					textStripped = true;
					fonts[3].drawString(MathUtil.screen, lookupText(130 + currentLevel), MathUtil.screenWidth >> 1, 85, 3, true);
					textStripped = false;
					String description = fonts[3].wrapText(lookupText(274 + currentLevel), 185);
					fonts[3].drawWrapped(MathUtil.screen, description, (MathUtil.screenWidth >> 1) + 3 - 3,
							(MathUtil.screenHeight >> 1) + 10 + 22, 3);
					if (loadStarted && loadDone) {
						if ((GameCanvas.currentTime() & 0x100L) != 0L) {
							drawText(3, 0, lookupText(48), MathUtil.screenWidth >> 1, 282, 17);
							break;
						}
					}
					if (!loadDone) {
						int percent;
						int shown;
						// The percentage is shown in steps of 10 and jumps straight to 100 above
						// 95: 47 shows 40, and 96 shows 100.
						if ((percent = 100 * loadProgress / progressTotal) > 95) {
							shown = 100;
						} else {
							shown = percent / 10 * 10;
						}
						drawText(3, 0, new StringBuffer().append(lookupText(22)).append(" ").append(shown).append("%")
								.toString(), MathUtil.screenWidth >> 1, 282, 17);
						break;
					}
				}
			}
			return;
		case 6:
			if (phase == 0) {
				initMenu();
				setLastPosition(-1, 0, false);
				if (loadFinished) {
					playSound(0, true);
					loadFinished = false;
				}
				dirtyFlag = 1;
				needsRedraw = true;
			}
			if (phase == 3) {
				// Each menu stores its cursor in its own savedIndices slot on leaving.
				savedIndices[0] = cursor;
			}
			if (phase == 1) {
				if (actionPending) {
					actionPending = false;
					dirtyFlag = 1;
					// Each startLevel(n, ...) in this method is answered here with actionId n.
					// actionSubId 1 takes the main path; 389 also uses 0 and 2.
					if (actionId == 25 && actionSubId == 1) {
						changeState(200);
						break;
					}
					if (actionId == 71 && actionSubId == 1) {
						menuState = 5;
						startLevel(389, 0, true);
						accumA = 0;
						bonusB = 0;
						accumB = 0;
						bonusC = 0;
						accumC = 0;
						bonusD = 0;
						accumD = 0;
						GameCanvas.score = 0;
						bonusF = 0;
						configData[36] = 3;
						GameCanvas.battleCount = 3;
						configData[9] = 0;
						// The four accumulators are stored big-endian, four bytes each, at
						// configData[20..35] in the order A, B, C, D. configData[9] holds the
						// level index used by "continue", and configData[36] holds the battle
						// count.
						configData[20] = (byte) (accumA >> 24);
						configData[21] = (byte) (accumA >>> 16);
						configData[22] = (byte) (accumA >>> 8);
						configData[23] = (byte) accumA;
						configData[24] = (byte) (accumB >> 24);
						configData[25] = (byte) (accumB >>> 16);
						configData[26] = (byte) (accumB >>> 8);
						configData[27] = (byte) accumB;
						configData[28] = (byte) (accumC >> 24);
						configData[29] = (byte) (accumC >>> 16);
						configData[30] = (byte) (accumC >>> 8);
						configData[31] = (byte) accumC;
						configData[32] = (byte) (accumD >> 24);
						configData[33] = (byte) (accumD >>> 16);
						configData[34] = (byte) (accumD >>> 8);
						configData[35] = (byte) accumD;
						writeSave();
					} else if (actionId == 389 && actionSubId == 1) {
						currentLevel = stateCodes[14];
						flush();
						loadingTarget = 14;
						nextScreen = 1;
						changeState(4);
					} else if (actionId == 389 && actionSubId == 0) {
						currentLevel = stateCodes[12];
						flush();
						loadingTarget = 14;
						nextScreen = 1;
						changeState(4);
					}
					if (actionId == 389 && actionSubId == 2) {
						initMenu();
					}
				} else {
					// key sequences that unlock cheats
					boolean cheatEntered = false;
					// Each sequence keeps its own index. A matching key advances it, any other
					// real key resets it to 0, and -1 (no key) leaves it as it is. A completed
					// sequence returns before normal menu handling, so that key does not also
					// select a menu item.
					checkCheats: {
						int key;
						if ((key = MathUtil.getKeyCode()) == cheatCodeA[cheatAIndex]) {
							if (++cheatAIndex == cheatCodeA.length) {
								cheatAIndex = 0;
								cheatAActive = true;
								menuState = 2;
								setMessage(lookupText(72));
								cheatEntered = true;
								break checkCheats;
							}
						} else if (key != -1) {
							cheatAIndex = 0;
						}
						if (key == cheatCodeB[cheatBIndex]) {
							if (++cheatBIndex == cheatCodeB.length) {
								cheatBIndex = 0;
								cheatUnlocked = true;
								menuState = 2;
								setMessage(lookupText(73));
								cheatEntered = true;
								break checkCheats;
							}
						} else if (key != -1) {
							cheatBIndex = 0;
						}
						if (key == cheatCodeF[cheatFIndex]) {
							if (++cheatFIndex == cheatCodeF.length) {
								cheatFIndex = 0;
								money = 268435455;
								menuState = 2;
								setMessage(lookupText(74));
								cheatEntered = true;
							}
						} else if (key != -1) {
							cheatFIndex = 0;
						}
					}
					if (cheatEntered) {
						return;
					}
					updateMenu();
					// After endFlag is set, a selection is only accepted once no direction is
					// held, so a key still down from the previous screen is not taken as a choice.
					if (MathUtil.getDirection() == -1 && endFlag) {
						endFlag = false;
						MathUtil.clearInput();
					}
					int key;
					if (((key = MathUtil.getKeyCode()) == 18 || key == 5 || key == 11) && !endFlag) {
						// Selection is ignored until the dialog animation reaches state 9.
						if (dialog.state != 9) {
							return;
						}
						// Item codes are compared on their low 28 bits; the top four bits of each
						// slot are masked off.
						if ((slotValues[cursor] & 0xfffffff) == 33) {
							savedIndices[0] = cursor;
							allowBack = false;
							// With no saved progress the 389 prompt is asked. Otherwise prompt 71
							// asks before progress is reset.
							if (configData[9] == 0) {
								menuState = 5;
								startLevel(389, 0, true);
							} else {
								menuState = 5;
								startLevel(71, 0, true);
							}
						} else if ((slotValues[cursor] & 0xfffffff) == 77) {
							allowBack = false;
							// Continue resumes at the level saved in configData[9].
							currentLevel = stateCodes[configData[9]];
							flush();
							MathUtil.setTrack(blinkPhase);
							loadingTarget = 14;
							nextScreen = 1;
							changeState(4);
						} else if ((slotValues[cursor] & 0xfffffff) == 45) {
							allowBack = true;
							// The state does not change here. loadingTarget records the
							// destination while dialog animation 10 closes the menu.
							savedIndices[6] = 0;
							menuState = 4;
							loadingTarget = 7;
							dialog.play(10, 1);
						} else if ((slotValues[cursor] & 0xfffffff) == 38) {
							savedIndices[2] = 0;
							menuState = 4;
							loadingTarget = 8;
							dialog.play(10, 1);
						} else if ((slotValues[cursor] & 0xfffffff) == 333) {
							savedIndices[9] = 0;
							menuState = 4;
							loadingTarget = 23;
							dialog.play(10, 1);
						} else if ((slotValues[cursor] & 0xfffffff) == 39) {
							hasItem = true;
							menuState = 4;
							loadingTarget = 24;
							dialog.play(10, 1);
						} else if ((slotValues[cursor] & 0xfffffff) == 41) {
							menuState = 4;
							loadingTarget = 15;
							dialog.play(10, 1);
						} else if ((slotValues[cursor] & 0xfffffff) == 43) {
							menuState = 5;
							startLevel(25, 0, true);
						} else if ((slotValues[cursor] & 0xfffffff) == 44) {
							flush();
							loadingTarget = 18;
							nextScreen = 1;
							changeState(4);
						} else if ((slotValues[cursor] & 0xfffffff) == 34) {
							flush();
							MathUtil.exitStatus = -1;
							try {
								((MIDlet) GloftSPDN.midlet).platformRequest("http://wap.portal.example");
							} catch (Exception e) {
							}
						} else if ((slotValues[cursor] & 0xfffffff) == 46) {
							menuState = 4;
							loadingTarget = 13;
							dialog.play(10, 1);
						} else if ((slotValues[cursor] & 0xfffffff) == 47) {
							menuState = 4;
							loadingTarget = 21;
							dialog.play(10, 1);
						}
					}
				}
				refreshMenu(true);
			}
			if (phase == 2 && (needsRedraw || MathUtil.forceRedraw)) {
				MathUtil.screen.drawImage(images[0], 0, 0, 0);
				if (!skipMenuDraw) {
					drawMenu(MathUtil.screen, -2135944429, -1);
					if (dialog.state == 9 || dialog.state == 8 && dialog.step > 3) {
						drawItems(MathUtil.screen, Updatable.originX + (Updatable.contentWidth >> 1));
					}
				}
				needsRedraw = false;
			}
			return;
		case 7:
			handleMainMenu(phase);
			return;
		case 8:
			if (phase == 0) {
				if (configData[9] != 0) {
					freshStart = false;
				} else {
					freshStart = true;
				}
				freshStart = false;
				if (false) {
					setList(2, altMenuList, 7);
				} else {
					setList(2, mainMenuList, 7);
				}
				setLastPosition(2, 0, false);
				disableItem(21, true);
				dirtyFlag = 1;
				needsRedraw = true;
			}
			if (phase == 3) {
				savedIndices[2] = cursor;
			}
			if (phase == 1) {
				if (actionPending) {
					actionPending = false;
					dirtyFlag = 1;
					// Confirming 69 clears score and progress, saves, and shows message 70 in
					// place of the menu, since skipMenuDraw is set.
					if (actionId == 69 && actionSubId == 1) {
						scoreTotal = 0;
						resetProgress();
						writeSave();
						freshStart = true;
						savedIndices[0] = 3;
						freshStart = false;
						if (false) {
							setList(2, altMenuList, 7);
						} else {
							setList(2, mainMenuList, 7);
						}
						setMessage(lookupText(70));
						skipMenuDraw = true;
					}
				} else {
					updateMenu();
					int key;
					if ((key = MathUtil.getKeyCode()) != 18 && key != 5 && key != 11) {
						if (key == 19) {
							menuState = 4;
							loadingTarget = 6;
							dialog.play(10, 1);
						}
					} else if ((slotValues[cursor] & 0xfffffff) == 14) {
						// Preselects the current sound setting: 0 when sound is on, 1 when it is
						// off.
						savedIndices[3] = isSoundEnabled() ? 0 : 1;
						subMode = 1;
						menuState = 4;
						loadingTarget = 9;
						dialog.play(10, 1);
					} else if ((slotValues[cursor] & 0xfffffff) == 66) {
						menuState = 5;
						startLevel(69, 0, true);
					} else if ((slotValues[cursor] & 0xfffffff) == 21) {
						savedIndices[10] = confirmFlag ? 1 : 0;
						menuState = 4;
						loadingTarget = 26;
						dialog.play(10, 1);
						optionsOpened = true;
					}
				}
				refreshMenu(true);
			}
			if (phase == 2 && (needsRedraw || MathUtil.forceRedraw)) {
				MathUtil.screen.drawImage(images[0], 0, 0, 0);
				fillBufferWith(-1879048192);
				tileBackground(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				if (!skipMenuDraw && !actionPending) {
					drawMenu(MathUtil.screen, -2135944429, -1);
					fonts[3].drawString(MathUtil.screen, lookupText(38), MathUtil.screenWidth >> 1, Updatable.titleY, 3, true);
					if (dialog.state == 9 || dialog.state == 8 && dialog.step > 3) {
						drawItems(MathUtil.screen, Updatable.originX + (Updatable.contentWidth >> 1));
					}
					MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				} else {
					drawMessage(MathUtil.screen);
				}
				needsRedraw = false;
			}
			return;
		case 9:
			if (phase == 0) {
				setList(3, phaseIds, 7);
				setLastPosition(2, 0, false);
				dirtyFlag = 1;
				needsRedraw = true;
			}
			if (phase == 1) {
				updateMenu();
				int key = MathUtil.getKeyCode();
				int confirmKey;
				if ((confirmKey = MathUtil.getKeyCode()) != 18 && confirmKey != 5 && confirmKey != 11) {
					if (key == 19) {
						menuState = 4;
						loadingTarget = 8;
						dialog.play(10, 1);
					}
				} else {
					if ((slotValues[cursor] & 0xfffffff) == 19) {
						// Only subMode 1 (sound) acts here. Both choices store the setting with
						// setSaveSlot and return to state 8.
						switch (subMode) {
						case 1:
							setSoundEnabled(true);
							setSaveSlot(1, 1);
							playSound(0, true);
							break;
						default:
							break;
						}
					} else if ((slotValues[cursor] & 0xfffffff) == 20) {
						switch (subMode) {
						case 1:
							flush();
							setSoundEnabled(false);
							setSaveSlot(1, 0);
							break;
						default:
							break;
						}
					}
					menuState = 4;
					loadingTarget = 8;
					dialog.play(10, 1);
				}
				refreshMenu(true);
			}
			if (phase == 2 && (needsRedraw || MathUtil.forceRedraw)) {
				MathUtil.screen.drawImage(images[0], 0, 0, 0);
				fillBufferWith(-1879048192);
				tileBackground(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				drawMenu(MathUtil.screen, -2135944429, -1);
				if (dialog.state == 9 || dialog.state == 8 && dialog.step > 3) {
					drawItems(MathUtil.screen, Updatable.originX + (Updatable.contentWidth >> 1));
				}
				MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				switch (subMode) {
				case 1:
					fonts[3].drawString(MathUtil.screen, lookupText(14), MathUtil.screenWidth >> 1, Updatable.titleY, 3, true);
					break;
				default:
					break;
				}
				needsRedraw = false;
			}
			return;
		case 10:
			if (phase == 0) {
				// Waiting and then clearing input keeps the key that opened the pause menu from
				// choosing an item.
				System.out.println("Sleep for a bit");
				try {
					Thread.sleep(250L);
				} catch (Exception e) {
				}
				MathUtil.clearInput();
				setListAt(4, MENU_CODES, 3, 2);
				dialog.play(17, 1);
				setLastPosition(2, 0, false);
				flush();
				flush();
				dirtyFlag = 1;
				needsRedraw = true;
				fillBufferWith(-1946157056);
				hintEnabled = true;
				pendingAction = -1;
				pendingValue = 0;
			}
			if (phase == 3) {
				savedIndices[4] = 0;
			}
			if (phase == 1) {
				if (actionPending) {
					actionPending = false;
					dirtyFlag = 1;
					// Confirming 80 leaves to the main menu through loading type 2, and confirming
					// 25 goes to the exit state.
					if (actionId == 80 && actionSubId == 1) {
						nextScreen = 2;
						loadingTarget = 6;
						levelActive = false;
						changeState(4);
						break;
					}
					if (actionId == 25 && actionSubId == 1) {
						changeState(200);
						break;
					}
				} else {
					updateMenu();
					int key;
					if ((key = MathUtil.getKeyCode()) != 18 && key != 5 && key != 11) {
						if (key == 19) {
							menuState = 4;
							loadingTarget = 14;
							dialog.play(19, 1);
							hintEnabled = true;
						}
					} else if ((slotValues[cursor] & 0xfffffff) == 78) {
						menuState = 4;
						loadingTarget = 14;
						dialog.play(19, 1);
					} else if ((slotValues[cursor] & 0xfffffff) == 14) {
						menuState = 4;
						loadingTarget = 12;
						savedIndices[3] = isSoundEnabled() ? 0 : 1;
						dialog.play(19, 1);
					} else if ((slotValues[cursor] & 0xfffffff) == 39) {
						menuState = 4;
						loadingTarget = 24;
						hasItem = false;
						dialog.play(19, 1);
					} else if ((slotValues[cursor] & 0xfffffff) == 31) {
						menuState = 5;
						startLevel(80, 0, true);
					} else if ((slotValues[cursor] & 0xfffffff) == 43) {
						menuState = 5;
						startLevel(25, 0, true);
					}
					refreshMenu(true);
				}
			}
			if (phase == 2 && (needsRedraw || MathUtil.forceRedraw)) {
				renderFrame();
				if (!skipMenuDraw) {
					drawMenu(MathUtil.screen, -2135944429, -1);
					if (dialog.state == 18 || dialog.state == 17 && dialog.step > 0) {
						fonts[3].drawString(MathUtil.screen, lookupText(75), MathUtil.screenWidth >> 1,
								Updatable.contentY + 10, 17, true);
						updateTimer();
					}
					MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				}
				needsRedraw = false;
			}
			return;
		case 11:
			if (phase == 0) {
				setListAt(2, mainMenuList, 3, 2);
				disableItem(66, true);
				disableItem(21, true);
				setLastPosition(2, 0, false);
				dirtyFlag = 1;
				cursor = 0;
				listOffset = 0;
				needsRedraw = true;
			}
			if (phase == 3) {
				savedIndices[2] = cursor;
			}
			if (phase == 1) {
				updateMenu();
				int key;
				if ((key = MathUtil.getKeyCode()) != 18 && key != 5 && key != 11) {
					if (key == 19) {
						menuState = 4;
						loadingTarget = 10;
						dialog.play(19, 1);
					}
				} else if ((slotValues[cursor] & 0xfffffff) == 14) {
					savedIndices[3] = isSoundEnabled() ? 0 : 1;
					subMode = 1;
					menuState = 4;
					loadingTarget = 12;
					dialog.play(19, 1);
				}
				refreshMenu(true);
			}
			if (phase == 2 && (needsRedraw || MathUtil.forceRedraw)) {
				renderFrame();
				MathUtil.screen.setColor(0);
				MathUtil.fillRect(0, 0, MathUtil.screenWidth, 40);
				MathUtil.fillRect(0, MathUtil.screenHeight - 40, MathUtil.screenWidth, 40);
				drawMenu(MathUtil.screen, -2135944429, -1);
				if (dialog.state == 18 || dialog.state == 17 && dialog.step > 0) {
					fonts[3].drawString(MathUtil.screen, lookupText(38), MathUtil.screenWidth >> 1,
							Updatable.contentY + 10, 3, true);
					updateTimer();
				}
				MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				needsRedraw = false;
			}
			return;
		case 12:
			if (phase == 0) {
				setListAt(3, phaseIds, 3, 2);
				setLastPosition(2, 0, false);
			}
			if (phase == 1) {
				updateMenu();
				int key;
				if ((key = MathUtil.getKeyCode()) != 18 && key != 5 && key != 11) {
					if (key == 19) {
						menuState = 4;
						loadingTarget = 10;
						dialog.play(19, 1);
					}
				} else {
					if ((slotValues[cursor] & 0xfffffff) == 19) {
						setSoundEnabled(true);
						setSaveSlot(1, 1);
					} else if ((slotValues[cursor] & 0xfffffff) == 20) {
						flush();
						setSoundEnabled(false);
						setSaveSlot(1, 0);
					}
					playSound(10, false);
					menuState = 4;
					loadingTarget = 10;
					dialog.play(19, 1);
				}
				refreshMenu(true);
			}
			if (phase == 2 && (needsRedraw || MathUtil.forceRedraw)) {
				renderFrame();
				MathUtil.screen.setColor(0);
				MathUtil.fillRect(0, 0, MathUtil.screenWidth, 40);
				MathUtil.fillRect(0, MathUtil.screenHeight - 40, MathUtil.screenWidth, 40);
				drawMenu(MathUtil.screen, -2135944429, -1);
				fonts[3].drawString(MathUtil.screen, lookupText(14), MathUtil.screenWidth >> 1,
						Updatable.contentY + 10, 3, true);
				updateTimer();
				MathUtil.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
				needsRedraw = false;
			}
			return;
		case 13:
			handleScoreMenu(phase);
			return;
		case 14:
			if (phase == 0) {
				GameCanvas.frozen = false;
				setLastPosition(-2, -1, false);
				nextScreen = 4;
				stageCounter = 0;
				cinematicTimer = 0;
				levelTimer = 0;
				// When savedLevel is 10, stateIndex keeps its previous value. Otherwise it comes
				// from stateTable for this level, and that track starts playing.
				if (savedLevel == 10) {
					if (isSoundEnabled()) {
						Animation.setPose(0);
					}
				} else {
					stateIndex = stateTable[currentLevel];
				}
				playSound(stateIndex, true);
				pauseTriggered = false;
				GameCanvas.scrolling = false;
				focusActor = player;
				if (cinematicSkippable && (cameraMode == 2 || cameraMode == 1 && pendingCommand == 2)) {
					setLastPosition(-2, 5, false);
				}
				if (savedLevel == 4) {
					pendingAction = 1;
				}
				levelStarted = true;
			}
			if (phase == 1) {
				// every bColorG frames, move each value toward bColorR by at most bColorB
				for (int slot = 0; slot < 44; slot++) {
					if (GameCanvas.cacheReady[slot] && GameCanvas.isSpecial[slot]) {
						int current = GameCanvas.frameCache[slot].getBodyBox();
						if (bColorG == 0) {
							GameCanvas.frameCache[slot].buildLayer(current);
						} else if (blinkPhase % bColorG == 0) {
							int diff;
							// The step is |bColorR - current| capped at bColorB. With current 10,
							// target 25 and bColorB 4, the value becomes 14; with current 27 it
							// becomes 25. When bColorG is 0 the layer is rebuilt with its current
							// value every frame.
							int step = ((diff = bColorR - current) < 0 ? -diff : diff) > bColorB ? bColorB
									: diff < 0 ? -diff : diff;
							if (diff > 0) {
								GameCanvas.frameCache[slot].buildLayer(current + step);
							} else if (diff < 0) {
								GameCanvas.frameCache[slot].buildLayer(current - step);
							}
						}
					}
				}
				boolean qtePassed = false;
				// This is a quick-time check. If qteHoldTime is positive, the matching direction
				// must be held until the time runs out, and any frame without it restarts the hold
				// at 250 ms. Otherwise a single matching key press is enough. A key matches if its
				// code is 6 + qteKey, or through the fixed pairs 2/1, 6/4, 4/3, 8/2 and 5/5.
				if (qteKey > -1 && qteActive) {
					if (qteHoldTime > 0) {
						int held;
						if ((held = MathUtil.getDirection()) != 6 + qteKey && (qteKey != 2 || held != 1)
								&& (qteKey != 6 || held != 4) && (qteKey != 4 || held != 3)
								&& (qteKey != 8 || held != 2) && (qteKey != 5 || held != 5)) {
							qteHoldTime = 250;
						} else {
							qteHoldTime -= MathUtil.frameDelta;
							new StringBuffer().append("HOLDING QTEkey. Time left = ").append(qteHoldTime);
						}
						if (qteHoldTime <= 0) {
							qtePassed = true;
						}
					} else {
						int pressed;
						if ((pressed = MathUtil.getKeyCode()) == 6 + qteKey || qteKey == 2 && pressed == 1
								|| qteKey == 6 && pressed == 4 || qteKey == 4 && pressed == 3
								|| qteKey == 8 && pressed == 2 || qteKey == 5 && pressed == 5) {
							qtePassed = true;
						}
					}
					// On success the effect animation 32 + qteKey plays, delayTimer is set to
					// 1500, and input is cleared so the same press is not read again this frame.
					if (qtePassed) {
						qteSucceeded = true;
						effectSprite.play(32 + qteKey, -1);
						delayTimer = 1500;
						qteActive = false;
						MathUtil.clearInput();
					}
				}
				boolean tick = false;
				// Play time advances in fixed 66 ms ticks, and frameDelta is halved while
				// slowMotionTimer is positive, so ticks come half as often. The remainder carries
				// over: 60 + 20 = 80 gives a tick and keeps 14. However long the frame, at most
				// one tick fires per frame.
				if ((accumTicks += MathUtil.frameDelta >> (GameCanvas.slowMotionTimer > 0 ? 1 : 0)) >= 66) {
					accumTicks %= 66;
					tick = true;
				}
				// On the level at stateCodes[10], in modes 0 and 2, resetFlags runs again after a
				// random 50 to 150 frames. This is counted in frames, not ms.
				if (currentLevel == stateCodes[10] && (cameraMode == 0 || cameraMode == 2)) {
					if (randomDelay > 0) {
						randomDelay--;
					} else {
						resetFlags();
						randomDelay = MathUtil.randomRange(50, 150);
					}
				}
				switch (cameraMode) {
				case 0:
					if (tick) {
						clearFlagsAndTick();
					}
					updateCamera();
					break;
				case 1:
					// A positive dialogActorId means an actor's line is on screen. Key 19 may skip
					// it only when pendingCommand is 2 and the cinematic is skippable. Holding 11
					// or 5 closes the line: the speaker's bonus and actionIndex are cleared before
					// the mode changes.
					if (dialogActorId > 0) {
						if (pendingCommand == 2 && cinematicSkippable && MathUtil.wasKeyPressed(19)) {
							GameCanvas speaker;
							(speaker = GameCanvas.findSpriteById(dialogActorId)).bonus = 0;
							speaker.actionIndex = -1;
							setCurrentMode(pendingCommand);
							endCinematic();
							resetPlayerState();
							startCinematic(savedState, false);
							break;
						}
						if (!MathUtil.isKeyHeld(11) && !MathUtil.isKeyHeld(5)) {
							break;
						}
						GameCanvas speaker;
						(speaker = GameCanvas.findSpriteById(dialogActorId)).bonus = 0;
						speaker.actionIndex = -1;
						MathUtil.clearInput();
						new StringBuffer().append("Goto to State = ").append(pendingCommand);
						// pendingCommand 1 is forced to 0 so that closing a dialog cannot switch
						// back into dialog mode.
						if (1 == pendingCommand) {
							pendingCommand = 0;
							new StringBuffer().append("Fail Safe from getting stuck in Dialog Mode = ")
									.append(pendingCommand);
						}
						setCurrentMode(pendingCommand);
						if (currentLevel == stateCodes[14]) {
							player.setState(0);
						}
						break;
					}
					overlaySprite.advance(MathUtil.frameDelta);
					// In step 0, each confirm press advances hudIndexA by scrollStep. Reaching
					// hudIndexB steps back one page, plays animation 14 and moves to step 2. Step
					// 2 waits for that animation before leaving the mode. Step 1 waits for an
					// opening animation and then loops animation 13.
					switch (dialogStep) {
					case 0:
						if (MathUtil.wasKeyPressed(11) || MathUtil.wasKeyPressed(5)) {
							hudIndexA += scrollStep;
						}
						if (hudIndexA >= hudIndexB) {
							hudIndexA -= scrollStep;
							dialogStep = 2;
							overlaySprite.play(14, 1);
						}
						break;
					case 1:
						if (overlaySprite.isFinished()) {
							dialogStep = 0;
							overlaySprite.play(13, -1);
						}
						break;
					case 2:
						if (overlaySprite.isFinished()) {
							setCurrentMode(pendingCommand);
							if (currentLevel == stateCodes[14]) {
								player.setState(0);
							}
						}
						break;
					default:
						break;
					}
					break;
				case 2:
					if (tick) {
						clearFlagsAndTick();
						if (cinematicSkippable && MathUtil.wasKeyPressed(19)) {
							endCinematic();
							resetPlayerState();
							startCinematic(savedState, false);
						} else if (areCinematicsFinished()) {
							endCinematic();
						}
						// shake the camera around its anchor point
						if (shakeCount > 0) {
							shakeCount--;
							camera.posX = Animation.positions[1][12] << GameFlags.scaleShift;
							camera.posY = Animation.getOffset(1) << GameFlags.scaleShift;
							// Both axes use independent random offsets.
							int offsetX = (MathUtil.randomRange(0, shakeAmount << 1) - shakeAmount) << GameFlags.scaleShift;
							int offsetY = (MathUtil.randomRange(0, shakeAmount << 1) - shakeAmount) << GameFlags.scaleShift;
							camera.posX = camera.posX + offsetX;
							camera.posY = camera.posY + offsetY;
							Animation.place(1, MathUtil.toScreen(camera.posX), MathUtil.toScreen(camera.posY));
						}
					}
					break;
				case 3:
					if (tick) {
						if (currentLevel == stateCodes[14]) {
							resetPlayerState();
							break;
						}
						new StringBuffer().append("Ending cinematic, ").append(cinematicTimer);
						// cinematicTimer counts ticks. At zero the camera fires trigger 23, the
						// player is made visible and unlocked, and play returns to mode 0. If the
						// player sprite is in state 110 or 111 at that moment, endRequested is
						// set.
						if (--cinematicTimer <= 0) {
							cinematicTimer = 0;
							camera.onTriggerEvent(23, -1);
							GameCanvas.updateActors();
							setLastPosition(-2, -1, false);
							if (cinematicTimer <= 0) {
								if (currentLevel == stateCodes[0] && !hasPartnerSet) {
									player.setState(0);
								}
								player.hidden = false;
								player.animLocked = false;
								player.active = false;
								setCurrentMode(0);
							} else {
								new StringBuffer().append("GPS = ").append(cameraMode);
							}
							player.hidden = false;
							if (player.sprite.state != 110 && player.sprite.state != 111) {
								break;
							}
							endRequested = true;
						}
					}
					break;
				case 5:
					if (tick) {
						clearFlagsAndTick();
					}
					updateCamera();
					break;
				case 6:
					if (tick) {
						clearFlagsAndTick();
					}
					break;
				default:
					break;
				}
				// In cinematic modes 2 and 3 actors, waypoints and spawns are not updated; only
				// the camera logic above runs.
				if (cameraMode != 2 && cameraMode != 3) {
					GameCanvas.redrawAll = false;
					GameCanvas.releaseStaleSlots();
					GameCanvas.updateActors();
					if (hasWaypoints) {
						updateTimer2();
					}
					if (bottomBarVisible) {
						// Every spawnInterval ms a wave spawns below the player, across three
						// columns starting at spawnColumn. Its start height is 40 px past the
						// screen bottom plus the player's altitude. From 1300 ms before the wave,
						// command 123 runs and spawnColumn follows player.screenX while nothing is
						// pending.
						if ((spawnTimer -= MathUtil.frameDelta) <= 0) {
							GameCanvas.spawnWaveWithSpread(1, MathUtil.toScreen(player.posY) + 100,
									MathUtil.toScreen(player.posY + 2) + 100, spawnColumn, spawnColumn + 2,
									MathUtil.screenHeight + 40 + MathUtil.toScreen(player.altitude));
							spawnTimer = spawnInterval;
						} else if (spawnTimer <= 1300 && GameCanvas.pendingSpawns <= 0) {
							runCommand(123, 1300, -1, -1, -1);
							spawnColumn = player.screenX;
						}
					}
				}
				GameCanvas.relinkChanged(1);
				updateActorBounds();
				if (bannerVisible || bannerTimer > 0) {
					bannerSprite.advance(MathUtil.frameDelta);
				}
				updateAchievementTimers();
				if (introAnimating) {
					switch (animPhase) {
					case 0:
						if ((animTimer += MathUtil.frameDelta) >= 50) {
							animTimer = 0;
							animPhase = 1;
						}
						break;
					case 1:
						if ((animTimer += MathUtil.frameDelta) >= 50) {
							// The intro backdrop waits 50 ms, then widens by one entry every 50 ms
							// until it covers frameTable, after which the animation stops.
							if (++backdropWidth >= frameTable.length) {
								introAnimating = false;
							}
							animTimer = 0;
						}
						break;
					default:
						break;
					}
				}
				int pauseKey;
				// Key 18 pauses, and so does a pending forceRedraw, but the latter only once per
				// level because pauseTriggered stays set. pauseLocked blocks both. savedIndices[4]
				// is reset so the pause menu opens on its first item.
				if (((pauseKey = MathUtil.getKeyCode()) == 18 || MathUtil.forceRedraw && !pauseTriggered) && !pauseLocked) {
					pauseTriggered = true;
					flushPending();
					flushPending();
					MathUtil.clearInput();
					savedIndices[4] = 0;
					changeState(10);
				}
				// in-game cheat key sequences
				boolean cheatEntered = false;
				checkCheats: {
					int key;
					if ((key = MathUtil.getKeyCode()) == cheatCodeC[cheatCIndex]) {
						if (++cheatCIndex == cheatCodeC.length) {
							cheatCIndex = 0;
							// This jumps to the level that follows the current one in stateCodes
							// order.
							runCommand(114, stateCodes[indexOfLevel(currentLevel) + 1], -1, -1, -1);
							cheatEntered = true;
							break checkCheats;
						}
					} else if (key != -1) {
						cheatCIndex = 0;
					}
					// Once the whole cheatCodeD sequence is entered, the next real key picks the
					// preset: 7, 8 or 9 set score 1000/2000/3000. Any other key only resets the
					// sequence, but it still counts as a cheat entry and skips the rest of the
					// frame.
					if (cheatDIndex == cheatCodeD.length) {
						if (key != -1) {
							cheatDIndex = 0;
							if (key == 7) {
								GameCanvas.score = 1000;
								bonusF = 100;
							} else if (key == 8) {
								GameCanvas.score = 2000;
								bonusF = 200;
							} else if (key == 9) {
								GameCanvas.score = 3000;
								bonusF = 300;
							}
							cheatEntered = true;
						}
					} else {
						if (key == cheatCodeD[cheatDIndex]) {
							new StringBuffer().append("Cheat code: ").append(cheatCIndex);
							cheatDIndex++;
						} else if (key != -1) {
							cheatDIndex = 0;
						}
						if (key == cheatCodeE[cheatEIndex]) {
							if (++cheatEIndex == cheatCodeC.length) {
								cheatEIndex = 0;
								if (GameCanvas.cheatToggle) {
									GameCanvas.cheatToggle = false;
								} else {
									GameCanvas.cheatToggle = true;
								}
								cheatEntered = true;
							}
						} else if (key != -1) {
							cheatEIndex = 0;
						}
					}
				}
				if (cheatEntered) {
					return;
				}
				if (MathUtil.wasKeyPressed(17)) {
					// Key 17 cycles toggleStep 0 → 1 → 2 → 3 → 0. soundToggle is on only at step
					// 1, and showHints only at step 3.
					switch (toggleStep) {
					case 0:
						toggleStep = 1;
						soundToggle = true;
						showHints = false;
						break;
					case 1:
						toggleStep = 2;
						soundToggle = false;
						showHints = false;
						break;
					case 2:
						showHints = true;
						toggleStep = 3;
						soundToggle = false;
						break;
					case 3:
						toggleStep = 0;
						soundToggle = false;
						showHints = false;
						break;
					default:
						break;
					}
				}
			}
			if (phase == 2) {
				renderFrame();
			}
			return;
		case 15:
			handleCredits(phase);
			return;
		case 19:
			handleStatInput(phase);
			return;
		case 20:
			if (phase == 0) {
				setLastPosition(7, 6, false);
				needsRedraw = true;
				forceLoad = true;
				blinkTimer = 0;
				blinkOn = true;
				// Entering this screen resets the battle count to 3 and saves it. Confirm goes to
				// loading type 3, and 19 returns to the main menu through type 2.
				configData[36] = 3;
				GameCanvas.battleCount = 3;
				writeSave();
			}
			if (phase == 1) {
				int key;
				if ((key = MathUtil.getKeyCode()) != 18 && key != 5 && key != 11) {
					if (key == 19) {
						dialog.play(10, 1);
						savedIndices[0] = 0;
						nextScreen = 2;
						loadingTarget = 6;
						changeState(4);
					}
				} else {
					nextScreen = 3;
					changeState(4);
				}
			}
			if (phase == 2) {
				// Text 26 blinks with a 500 ms period. On the hidden half, the next paint redraws
				// the whole frame and the overlay to erase it.
				if (blinkPending) {
					blinkPending = false;
					renderFrame();
					forceLoad = true;
					needsRedraw = true;
				}
				if (forceLoad) {
					fillBufferWith(1342177280);
					tileBackground(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
					forceLoad = false;
				}
				if (needsRedraw) {
					drawText(3, 0, lookupText(30), MathUtil.screenWidth >> 1, 230, 3);
					needsRedraw = false;
				}
				if (blinkTimer <= 0) {
					blinkOn = !blinkOn;
					blinkTimer = 500;
					if (blinkOn) {
						drawText(3, 0, lookupText(26), MathUtil.screenWidth >> 1, 55, 3);
						break;
					}
					blinkPending = true;
					break;
				}
				blinkTimer -= MathUtil.frameDelta;
			}
			return;
		case 21:
			handleSkillInput(phase);
			return;
		case 22:
			runIntroStage(phase);
			return;
		case 23:
			handleOptionsMenu(phase);
			return;
		case 24:
			handleLevelInput(phase);
			return;
		case 25:
			runResultStage(phase);
			return;
		case 26:
			runOptionsStage(phase);
			return;
		case 200:
			handleExit();
			return;
		default:
			// An unknown state does nothing in any phase.
			new StringBuffer().append("State [").append(activeIndex).append("] is undefined.");
			break;
		}
	}
}
