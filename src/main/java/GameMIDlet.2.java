/*
 * Runs a turn-based tile-map game on a Nokia full-screen canvas, where a single integer,
 * nextState, drives both drawing and input. paint and keyPressed decode nextState into a screen
 * (bits 0xf000), a mode (0xf00) and a sub-state (0xff), then dispatch to per-screen draw and key
 * handlers. Timed screens compare the shared static currentTime against lastTick and move
 * nextState on once their delay passes. Maps come from a .map resource with a two-byte header; its
 * tile indices are pre-rendered into one mapImage from a sliced tile sheet. Script bytes come from
 * a .script1 resource read whole into saveBuffer. Unit state lives in the units and enemies row
 * arrays.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	private Display display;
	private GameScreen canvas = new GameScreen(this, this);

	/**
	 * Shared clock for every timed transition: a screen waits until currentTime minus lastTick
	 * exceeds its delay, then stores currentTime here to start the next interval.
	 */
	public static long lastTick = 0;
	public static long currentTime = 0;

	/**
	 * Keeps all game state in instance fields and routes every frame and key press through
	 * nextState; methods read and write these fields directly rather than passing values.
	 */
	public static class GameScreen extends FullCanvas implements Runnable {
		int pendingRemoveCount;
		private int lineWidth;
		/**
		 * Compared against the pixel width of revealed text in the full-screen text box (screen
		 * 0x3000, sub-state 3); characters keep being added while that width is at most 850.
		 */
		private static final int TIME_LIMIT = 0x352;
		private Image bgImage;
		private Image nameImage;
		private byte[] saveBuffer;
		private int campCount;
		private int[][] boardData;
		private int score;
		private int coins;
		private boolean clearBackground;
		private Font font;
		public final int screenWidth;
		public final int screenHeight;

		/**
		 * Typewriter source: the visible run is textChars from textOffset for textLength
		 * characters, and textLength grows by one per frame until a width limit or the array end
		 * is reached.
		 */
		private char[] textChars;
		private int textOffset;
		private int textLength;
		private int elapsed;
		private int frameTimer;
		private Image armsImage;
		private Image barNameImage;
		private Image backImage;
		private Image titleImage2;
		private Image splashImage;
		private Image upImage;
		private int stepCounter;
		private Graphics drawGraphics;

		/**
		 * Filled by loadTileSheet; index i is the i-th cell of the sheet counted left to right,
		 * then top to bottom.
		 */
		public Image[] tileImages;
		/**
		 * Whole map pre-rendered at 16 pixels per tile by loadMap, so drawMap is a single blit at
		 * the camera offset.
		 */
		private Image mapImage;

		/**
		 * Camera offset in pixels, added to every map-space draw; clampCamera runs before the
		 * battle modes use it.
		 */
		private int offsetX;
		private int offsetY;

		private byte mapWidth;
		private byte mapHeight;
		/**
		 * Tile bytes indexed [row][col]; loadMap takes their absolute value to pick the tile
		 * image.
		 */
		private byte[][] terrain;
		private final int[][] templates;

		private int byteIndex;
		private int moveDy;

		private int allyLimit;
		private int unitCount;
		private int selectedUnit;
		private int enemyIndex;
		/**
		 * One int row per unit; columns 10 and 11 are the tile column and row (16 pixels each),
		 * and column 12 is set to -1 once a unit finishes acting, which drawUnits marks.
		 */
		private int[][] units;
		private int enemyCount;
		private int[][] enemies;
		private int[][] enemyPositions;
		private int eventCount;

		private static final int MODE_START = 0x0;
		private static final int MODE_MENU = 0x1;
		private static final int MODE_BATTLE = 0x3;

		/**
		 * Set by timed screens once an action ends, e.g. MODE_MENU, 2 or 4.
		 */
		private byte nextMode;
		private int nameCount;
		/**
		 * Per-effect delays in ms: columns 0, 1 and 2 gate the steps of hitStage from 0 to 1, 1 to
		 * 2 and 2 to 3, with the row chosen by timingIndex.
		 */
		private final int[][] timingTable;
		private int hitStage;
		private int timingIndex;
		private int actionId;
		private String message;
		private int deployed;
		private int dirtyFlag;
		private boolean loaded;
		/**
		 * Packed state: bits 0xf000 pick the screen, 0xf00 the mode within screen 0x2000, and 0xff
		 * the sub-state; e.g. 8965 is 0x2305, meaning screen 0x2000, mode 768, sub-state 5.
		 */
		private int nextState;

		private static final int SUB_STATE_MAX = 7;
		private static final int LAST_STAGE = 10;
		private static final int PAIR_SIZE = 2;
		private static final int FLAG_ACTIVE = 16384;
		private static final int FLAG_ONE = 0x1;
		private static final int FLAG_MASK = 49152;

		/**
		 * Draws one frame for the current nextState and also advances timed transitions, so
		 * animated-screen logic runs only as often as the canvas repaints; any exception ends the
		 * frame silently through the outer catch.
		 */
		protected void paint(Graphics graphics) {
			try {
				long time = System.currentTimeMillis();
				// the high nibble selects the screen, the lower bits its sub-state
				int stateType = nextState & 0xf000;
				switch(stateType) {
					case 0: {
						int subState = nextState & 0xff;
						switch(subState) {
							case 0: {
								// Title composition: each call copies a source rectangle of
								// titleImage2 (x, y, width, height in the last four arguments) to
								// a fixed screen position.
								this.drawSpriteClipped(graphics, titleImage2, 47, 43, 0, 0, 85, 44);
								this.drawSpriteClipped(graphics, titleImage2, 47, 94, 48, 63, 37, 12);
								this.drawSpriteClipped(graphics, titleImage2, 94, 94, 48, 75, 37, 12);
								this.drawSpriteClipped(graphics, titleImage2, 28, 113, 0, 62, 48, 50);
								this.drawSpriteClipped(graphics, titleImage2, 104, 118, 56, 44, 27, 19);
								this.drawSpriteClipped(graphics, titleImage2, 104 - 14, 118 + 23, 0, 44, 56, 18);
								// After 1500 ms, move to sub-state 1 of screen 0; titleImage2 is
								// dropped because sub-state 0 is not drawn again, and loaded
								// records the music setting read here.
								if (currentTime - lastTick >= 1500) {
									lastTick = currentTime;
									nextState = 0x1;
									loaded = loadMusicSetting();
									titleImage2 = null;
								}
								return;
							}
							case 1: {
								// The splash is loaded on first use and released once its 1500 ms
								// wait ends and nextState moves to the title screen 0x1000.
								if (splashImage == null) {
									try {
										splashImage = Image.createImage("/lg2.png");
									} catch (Exception exception) {
										//do nothing
									}
								}
								graphics.drawImage(splashImage, 24, 40, 0);
								if (currentTime - lastTick >= 1500) {
									lastTick = currentTime;
									nextState = 0x1000;
									splashImage = null;
								}
								return;
							}
						}
						return;
					}
					case 4096: {
						this.drawTitle(graphics);
						return;
					}
					case 8192: {
						// The map modes all draw at offsetX and offsetY, so the camera is clamped
						// once per frame before any of them run.
						this.clampCamera();
						int mode = nextState & 0xf00;
						switch(mode) {
							case 256: {
								this.drawMap(graphics);
								this.drawUnitSprites(graphics);
								if(this.endEnemyPhase()) {
									this.advanceTurn();
								}
								this.endEnemyPhase();
								this.checkTriggers();
								return;
							}
							// Mode 768 is the player-control mode; its sub-states pair with the
							// key handlers in keyPressed, e.g. sub-state 1 shows the move range
							// and sub-states 2 and 3 the attack range with a cursor.
							case 768: {
								int subState = nextState & 0xff;
								switch(subState) {
									case 0: {
										this.drawMap(graphics);
										this.drawUnitSprites(graphics);
										this.drawUnits(graphics);
										this.drawMenu(graphics);
										return;
									}
									case 1: {
										this.drawMap(graphics);
										this.drawMoveRange(graphics);
										this.drawCursor(graphics);
										this.drawUnitSprites(graphics);
										this.drawUnits(graphics);
										return;
									}
									case 2: {
										this.drawMap(graphics);
										this.drawAttackRange(graphics);
										this.drawCursor(graphics);
										this.drawUnitSprites(graphics);
										this.drawUnits(graphics);
										return;
									}
									case 3: {
										this.drawMap(graphics);
										this.drawAttackRange(graphics);
										this.drawCursor(graphics);
										this.drawUnitSprites(graphics);
										this.drawUnits(graphics);
										return;
									}
									case 4: {
										this.drawMap(graphics);
										this.drawUnitSprites(graphics);
										this.drawMenu(graphics);
										this.drawItemList(graphics);
										return;
									}
									case 5: {
										this.drawMap(graphics);
										this.drawUnitSprites(graphics);
										this.drawUnits(graphics);
										this.drawCursor(graphics);
										return;
									}
									case 6: {
										this.drawStatusPanel(graphics);
										return;
									}
									// Skill animation after the selected unit acts: drawSkill
									// plays while hitStage is below 3, then every enemyPositions
									// entry gets a sprite until the 500 ms wrap-up.
									case 7: {
										int i = 0;
										this.drawMap(graphics);
										this.drawUnitSprites(graphics);
										if(hitStage >= 3) {
											for(i = 0; i < eventCount; ++i) {
 												this.drawUnitSprite(graphics, enemyPositions[i][0], enemyPositions[i][1]);
											}
										} else {
											this.drawSkill(graphics);
										}
										// After 500 ms the action ends: the unit's column 12
										// becomes -1, column 6 rises only when actionId is at most
										// 6 or at least 13, and control returns to sub-state 5
										// (8965). nextMode becomes 2 if findReadyUnit succeeds,
										// otherwise checkVictory runs.
										if (currentTime - lastTick > 0x1f4) {
											eventCount = 0;
											hitStage = 0;
											units[selectedUnit][12] = -1;
											if (actionId <= 6 || actionId >= 13) {
												units[selectedUnit][6]++;
											}
											nextState = 8965;
											if(findReadyUnit()) {
												nextMode = 2;
											} else {
												checkVictory();
											}
										}
										// hitStage steps 0, 1, 2, 3 using timingTable columns 0,
										// 1, 2. The stage-2 check comes first, and each step
										// resets lastTick, so later checks see zero elapsed time;
										// with nonnegative delays a frame advances at most one
										// stage.
										if (currentTime - lastTick > timingTable[timingIndex][2] && hitStage == 2) {
											lastTick = currentTime;
											hitStage++;
										}
										if (currentTime - lastTick > timingTable[timingIndex][0] && hitStage == 0) {
											lastTick = currentTime;
											hitStage++;
										}
										if (currentTime - lastTick > timingTable[timingIndex][1] && hitStage == 1) {
											lastTick = currentTime;
											hitStage++;
										}
										if(enemyCount == 0) {
											this.checkTriggers();
										}
										return;
									}
									case 10: {
										this.drawMap(graphics);
										this.drawUnitSprites(graphics);
										this.drawUnits(graphics);
										this.drawMenu(graphics);
										this.drawItemList(graphics);
										this.drawStatMenu(graphics);
										return;
									}
									case 13: {
										this.advanceAnimation();
										return;
									}
									case 14: {
										this.drawMap(graphics);
										this.drawUnitSprites(graphics);
										this.paintMenu(graphics);
										return;
									}
									// Loading notice on black; after 1000 ms it returns to
									// sub-state 5 (8965).
									case 15: {
										graphics.setColor(0);
										graphics.fillRect(0, 0, screenWidth, screenHeight);
										graphics.setColor(0x0ffffff);
										graphics.setFont(font);
										graphics.drawString("载入中...", 50, 60, 0);
										if(currentTime - lastTick > 0x3e8) {
											nextState = 8965;
										}
										return;
									}
									// Up-arrow effect above the selected unit: y offset +4 for the
									// first 200 ms, 0 until 400 ms and -4 until 600 ms, so it
									// rises. After that, advanceTurn2 and checkTriggers run and
									// control returns to 8965.
									case 16: {
										if(upImage == null) {
											try {
												upImage = Image.createImage("/up.png");
											} catch(Exception exception) {
												System.out.println("UP_IMG error");
											}
										}
										this.drawMap(graphics);
										this.drawUnitSprites(graphics);
										if(currentTime - lastTick <= 0xc8) {
											graphics.drawImage(upImage, units[selectedUnit][10] * 16 - 9 + offsetX, units[selectedUnit][11] * 16 + 4 + offsetY, 0);
										} else if(currentTime - lastTick > 0xc8 && currentTime - lastTick <= 0x190) {
											graphics.drawImage(upImage, units[selectedUnit][10] * 16 - 9 + offsetX, units[selectedUnit][11] * 16 + 0 + offsetY, 0);
										} else if(currentTime - lastTick > 0x190 && currentTime - lastTick <= 0x258) {
											graphics.drawImage(upImage, units[selectedUnit][10] * 16 - 9 + offsetX, units[selectedUnit][11] * 16 - 4 + offsetY, 0);
										} else {
											nextState = 8965;
											this.advanceTurn2();
											checkTriggers();
										}
										return;
									}
									// No-save notice inside battle, shown for 2000 ms before
									// returning to 8965.
									case 20: {
										this.drawPanel(graphics, 40, 90, 98, 30);
										graphics.setColor(0x0ffffff);
										graphics.setFont(font);
										graphics.drawString("无存档", 55, 102, 0);
										if(currentTime - lastTick > 0x7d0) {
											nextState = 8965;
										}
										return;
									}
								}
								return;
							}
							// Follows the same stage timing as sub-state 7 but for the acting
							// enemy. After 500 ms, lastTick restarts and enemyIndex moves on; if
							// findReadyUnit finds none, nextState becomes 8448 (mode 256) and
							// endEnemyPhase runs.
							case 1024: {
								int i = 0;
								this.drawMap(graphics);
								this.drawUnitSprites(graphics);
								if(hitStage >= 3) {
									for(i = 0; i < eventCount; ++i) {
										this.drawUnitSprite(graphics, enemyPositions[i][0], enemyPositions[i][1]);
									}
								} else {
									this.drawSkill(graphics);
								}
 								if(currentTime - lastTick > 0x1f4) {
 									lastTick = currentTime;
									eventCount = 0;
									hitStage = 0;
									++enemyIndex;
									if(!findReadyUnit()) {
										nextState = 8448;
										endEnemyPhase();
										checkTriggers();
									} else {
										nextMode = MODE_MENU;
									}
 								}
								if(currentTime - lastTick > timingTable[timingIndex][2] && hitStage == 2) {
									++hitStage;
									lastTick = currentTime;
								}
								if(currentTime - lastTick > timingTable[timingIndex][0] && hitStage == 0) {
									lastTick = currentTime;
									++hitStage;
								}
								if(currentTime - lastTick > timingTable[timingIndex][1] && hitStage == 1) {
									lastTick = currentTime;
									++hitStage;
								}
								return;
							}
							// updateMovement runs before the draw so the frame shows its result.
							case 1280: {
								this.updateMovement();
								this.drawMap(graphics);
								this.drawUnitSprites(graphics);
								this.endEnemyPhase();
								return;
							}
							case 1792: {
								this.drawMap(graphics);
								this.drawUnitSprites(graphics);
								// Typewriter step: sum the widths of the characters shown so far
								// and reveal one more only while that width is under 330 pixels
								// and characters remain; e.g. with 20 chars and textOffset 5, at
								// most 15 are ever shown.
								int textWidth = 0;
								for(int i = 0; i < textLength; ++i) {
									char ch = textChars[textOffset + i];
									textWidth += font.charWidth(ch);
								}
								if(textWidth < 330 && textLength < textChars.length - textOffset) {
									++textLength;
								}
								this.drawDialogWide(graphics);
								return;
							}
							case 3072: {
								this.drawMap(graphics);
								this.drawUnitSprites(graphics);
								this.drawPanel(graphics, 0, 95, 175, 30);
								graphics.setColor(0x0ffffff);
								graphics.setFont(font);
								graphics.drawString(message, 1, 96, 0);
								break;
							}
						}
						return;
					}
					// Screen 0x3000 holds story text and scripted movement; sub-states 0 and 6 use
					// lineWidth as the reveal limit, while sub-state 3 uses TIME_LIMIT.
					case 12288: {
						int i = 0;
						int subState = nextState & 0xff;
						switch(subState) {
							case 0: {
								// clearBackground replaces the map with black behind the dialog.
								if(!clearBackground) {
									this.drawMap(graphics);
									this.drawUnitSprites(graphics);
								} else {
									graphics.setColor(0);
									graphics.fillRect(0, 0, screenWidth, screenHeight);
								}
								i = 0;
								int textWidth = 0;
								while(i < textLength) {
									char ch = textChars[textOffset + i];
									textWidth += font.charWidth(ch);
									i++;
								}
								if(textWidth < lineWidth && textLength < textChars.length - textOffset) {
									++textLength;
								}
								this.drawDialogWide(graphics);
								return;
							}
							case 2: {
								clampCamera();
								// Scripted movement advances at most once every 200 ms; frames in
								// between draw nothing in this sub-state.
								if (currentTime - lastTick > 200) {
									updateMovement();
									drawMap(graphics);
									drawUnitSprites(graphics);
									lastTick = currentTime;
								}
							}
							return;
							case 3: {
								if(backImage == null) {
									try {
										backImage = Image.createImage("/back.png");
									} catch(Exception exception) {
										System.out.println("BACK_IMG error");
									}
								}
								graphics.setColor(0);
								graphics.fillRect(0, 0, screenWidth, screenHeight);
								graphics.drawImage(backImage, 8, 31, 0);
								i = 0;
								int textWidth = 0;
								while(i < textLength) {
									char ch = textChars[textOffset + i];
									textWidth += font.charWidth(ch);
									++i;
								}
								if(textWidth <= TIME_LIMIT && textLength < textChars.length - textOffset) {
									++textLength;
								}
								this.drawTextBox(graphics);
								return;
							}
							case 4: {
								this.drawMap(graphics);
								this.drawWipe(graphics);
								return;
							}
							case 6: {
								i = 0;
								this.drawMap(graphics);
								this.drawUnitSprites(graphics);

								int textWidth = 0;
								while(i < textLength) {
									char ch = textChars[textOffset + i];
									textWidth += font.charWidth(ch);
									i++;
								}

								if (textWidth < lineWidth && textLength < textChars.length - textOffset) {
									textLength++;
								}

								this.drawTextStrip(graphics);
								return;
							}
						}
						return;
					}
					// Screen 0x4000 runs scripts: sub-state 1 calls executeOpcode every frame, and
					// sub-state 2 resets the stage and loads the next script.
					case 16384: {
						int subState = nextState & 0xff;
						switch(subState) {
							case 1: {
								this.executeOpcode();
								if(clearBackground) {
									graphics.setColor(0);
									graphics.fillRect(0, 0, screenWidth, screenHeight);
								}
								return;
							}
							case 2: {
								// When coins is not 10, every enemy is removed starting from the
								// last index, and each of the first allyLimit units gets column 1
								// set to 0 and column 12 set to 1. When coins is 10, the ally and
								// name counts are zeroed instead.
								if(coins != 10) {
									for(int i = enemyCount - 1; i >= 0; --i) {
										this.removeUnit(i, 256);
									}
									for(int i = 0; i < allyLimit; ++i) {
										units[i][1] = 0;
										units[i][12] = 1;
									}
								} else {
									allyLimit = 0;
									nameCount = 0;
								}
								pendingRemoveCount = 0;
								dirtyFlag = 0;
								eventCount = 0;
								elapsed = 0;
								deployed = 0;
								unitCount = 0;
								enemyCount = 0;
								saveBuffer = null;
								campCount = 3;
								score = 0;
								boardData = null;
								removeFlaggedUnits();
								// The script file is chosen by coins, e.g. coins 3 loads
								// /3.script1 into saveBuffer; sub-state 1 (0x4001) then starts
								// executing it.
								loadScript(coins);
								nextState = 0x4001;
								return;
							}
						}
						return;
					}
					case 24576: {
						this.drawMap(graphics);
						this.drawUnitSprites(graphics);
						this.drawRetryPrompt(graphics);
						return;
					}
					// Shows every enemyPositions entry for 1000 ms, then sets nextMode to 4 and,
					// if no unit is ready, returns to mode 256 (8448).
					case 28672: {
						this.drawMap(graphics);
						this.drawUnitSprites(graphics);
						for(int i = 0; i < eventCount; ++i) {
							this.drawUnitSprite(graphics, enemyPositions[i][0], enemyPositions[i][1]);
						}
						if(currentTime - lastTick > 0x3e8) {
							eventCount = 0;
							nextMode = 4;
							if(!findReadyUnit()) {
								nextState = 8448;
							}
						}
						return;
					}
					// Title-level no-save notice; after 2000 ms it returns to the title screen
					// 0x1000.
					case 40960: {
						this.drawPanel(graphics, 40, 90, 98, 30);
						graphics.setColor(0x0ffffff);
						graphics.setFont(font);
						graphics.drawString("无存档", 55, 102, 0);
						if(currentTime - lastTick <= 0x7d0) return;
						nextState = 0x1000;
						return;
					}
					case 45056: {
						this.drawHelp(graphics);
						return;
					}
					// Storage-full notice, shown for at least 1000 ms before returning to 8965.
					case 49152: {
						this.drawPanel(graphics, 0, 90, 175, 40);
						graphics.setColor(0x0ffffff);
						graphics.setFont(font);
						graphics.drawString("存储空间不足，无法存档", 0, 93, 0);
						if(currentTime - lastTick < 1000) return;
						nextState = 8965;
						return;
					}
					case 53248: {
						this.drawDeployMenu(graphics);
					}
				}
			} catch(Exception exception) {
				// empty catch block
			}
		}

		/**
		 * Routes a key to the handler chosen by the same screen, mode and sub-state decoding as
		 * paint; states without an entry ignore keys, so timed screens cannot be skipped.
		 */
		protected void keyPressed(int keyCode) {
			int stateType = nextState & 0xf000;
			switch(stateType) {
				case 0: {
					int modeBits = nextState & 0xf00;
					switch(modeBits) {
					}
					return;
				}
				case 4096: {
					this.handleTitleKey(keyCode);
					return;
				}
				case 8192: {
					int modeBits = nextState & 0xf00;
					switch(modeBits) {
						case 768: {
							int subState = nextState & 0xff;
							switch(subState) {
								case 0: {
									this.handleActionKey(keyCode);
									return;
								}
								case 1: {
									this.handleUnitKey(keyCode);
									return;
								}
								case 2:
								case 3: {
									this.handleTargetKey(keyCode);
									return;
								}
								case 4: {
									this.handleOptionKey(keyCode);
									return;
								}
								case 5: {
									this.handleMoveKey(keyCode);
									return;
								}
								case 6: {
									// Only key code 53 (the 5 key) or -7 (the Nokia right soft
									// key) closes the status panel.
									if(keyCode != 53 && keyCode != -7) return;
									nextState = 8965;
									return;
								}
								case 10: {
									this.handleMenuKey(keyCode);
									return;
								}
								case 14: {
									this.handleMenuKey2(keyCode);
									return;
								}
							}
							return;
						}
						case 3072: {
							this.handleActionKey2(keyCode);
							return;
						}
						// All five text sub-states share one scroll handler.
						case 1792: {
							int subState = nextState & 0xff;
							switch(subState) {
								case 1: {
									this.updateTextScroll(keyCode);
									return;
								}
								case 2: {
									this.updateTextScroll(keyCode);
									return;
								}
								case 3: {
									this.updateTextScroll(keyCode);
									return;
								}
								case 4: {
									this.updateTextScroll(keyCode);
									return;
								}
								case 5: {
									this.updateTextScroll(keyCode);
									return;
								}
							}
							return;
						}
					}
					return;
				}
				case 12288: {
					int subState = nextState & 0xff;
					switch(subState) {
						case 0: {
							this.updateDialog(keyCode);
							return;
						}
						case 3: {
							this.updateDialogWide(keyCode);
							return;
						}
						case 6: {
							this.handleTextKey(keyCode);
							return;
						}
					}
					return;
				}
				case 24576: {
					this.handleRetryKey(keyCode);
					return;
				}
				case 45056: {
					this.handleCommand(keyCode);
					return;
				}
				case 53248: {
					this.handleDeployKey(keyCode);
				}
			}
		}

		/**
		 * Cuts the PNG named by resId into count tiles of cellW by cellH. If the sheet fails to
		 * load, tileImages keeps its old value; an error partway leaves the remaining entries
		 * null.
		 */
		protected void loadTileSheet(int resId, int cellW, int cellH, int count) {
			Image sheet = null;
			try {
				sheet = Image.createImage("/"+ resId +".png");
				int cols = sheet.getWidth() / cellW;
				tileImages = new Image[count];
				Image oriImg = sheet;
				// cut the sheet row by row into cellW x cellH tiles
				for (int i = 0; i < count; i++) {
					// Each tile starts as a fresh image filled with ARGB 0, fully transparent, so
					// the sheet's alpha carries through.
					tileImages[i] = DirectUtils.createImage(cellW, cellH, 0x0);
					drawGraphics = tileImages[i].getGraphics();
					if(oriImg != null) {
						// Shifting the sheet left and up puts tile i at the origin; with cols 8
						// and 16-pixel cells, tile 10 gives (-10)%8*16 = -32 and (-10)/8*16 = -16,
						// i.e. column 2, row 1.
						drawGraphics.drawImage(oriImg, -(i) % cols * cellW, -(i) / cols * cellH, 0);
					}
				}
			} catch (Exception e) {
				//do nothing
			}
		}

		/**
		 * Loads arms.png on first use. Every ally and enemy whose column 12 is -1 gets the 9x10
		 * sprite at source 83,29, placed 4 pixels right of its tile and one tile higher.
		 */
		private void drawUnits(Graphics graphics) {
			if(armsImage == null) {
				try {
					armsImage = Image.createImage("/arms.png");
				} catch (Exception exception) {
					System.out.println("ARMS_IMG error");
				}
			}
			for(int i = 0; i < unitCount; ++i) {
				if(units[i][12] != -1) continue;
				this.drawSpriteClipped(graphics, armsImage, 16 * units[i][10] + offsetX + 4, 16 * units[i][11] - 16 + offsetY,
						83, 29, 9, 10);
			}
			for(int i = 0; i < enemyCount; ++i) {
				if(enemies[i][12] != -1) continue;
				this.drawSpriteClipped(graphics, armsImage, 16 * enemies[i][10] + offsetX + 4, 16 * enemies[i][11] - 16 + offsetY,
						83, 29, 9, 10);
			}

		}

		public void drawMap(Graphics graphics) {
			graphics.drawImage(mapImage, offsetX, offsetY, 0);
		}

		/**
		 * Rebuilds terrain and mapImage from the map resource; the old references are dropped
		 * first so their memory can be reclaimed before the new image is allocated.
		 */
		protected void loadMap(int resId) {
			if (terrain != null) {
				terrain = null;
			}
			if (mapImage != null) {
				mapImage = null;
			}
			byte[] header = new byte[1];
			InputStream in = this.getClass().getResourceAsStream("/" + resId + ".map");
			// the map file starts with its width and height, one byte each
			try {
				// Width and height are each one signed byte, so each side holds at most 127 tiles.
				in.read(header, 0, 1);
				mapWidth = header[0];
				in.read(header, 0, 1);
				mapHeight = header[0];
			} catch (Exception e) {
				//do nothing
			}
			// then one row of tile indices per map line
			byte[][] rows = new byte[mapHeight][mapWidth];
			try {
				for (int row = 0; row < mapHeight; row++) {
					in.read(rows[row], 0, mapWidth);
				}
			} catch (Exception e) {
				//do nothing
			}
			terrain = rows;
			// The tile sheet 1.png is sliced into 45 tiles of 16x16 only once, then reused for
			// later maps.
			if (tileImages == null) {
				loadTileSheet(1, 16, 16, 45);
			}
			mapImage = DirectUtils.createImage(16 * mapWidth, 16 * mapHeight, 0);
			drawGraphics = mapImage.getGraphics();
			for (int row = 0; row < mapHeight; row++) {
				for (int col = 0; col < mapWidth; col++) {
					// Negative tile bytes draw the same image as their positive value, and the
					// result must be below the tileImages length (45 here).
					int tile = Math.abs(terrain[row][col]);
					// tile 126 is drawn with the first tile
					if (tile == 126) {
						tile = 0;
					}
					drawGraphics.drawImage(tileImages[tile], 16 * col, 16 * row, 0);
				}
			}
		}

		/**
		 * Reads the whole script resource into saveBuffer one byte at a time until end of stream;
		 * on an IOException saveBuffer keeps its previous value, which the reset in paint sets to
		 * null.
		 */
		protected void loadScript(int resId) {
			InputStream in = this.getClass().getResourceAsStream("/" + resId + ".script1");
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try {
				int read;
				while ((read = in.read()) != -1) {
					stream.write(read);
				}
				saveBuffer = stream.toByteArray();
				in.close();
				stream.close();
				return;
			} catch (IOException e) {
				System.out.println("ios error");
			}
		}

	}

}
