/*
 * Draws the screens of a turn-based tile-map strategy game and handles their keys on a Nokia
 * full-screen canvas. Draw methods load their PNG sheets on first use and cut single frames from
 * them with drawSpriteClipped. Key handlers move menu indices and write state codes into
 * nextState, which the draw methods also read; its low byte picks the cursor and range styles.
 * Unit data lives in the units and enemies tables, indexed by column: 5 move radius, 7 portrait
 * id, 9 class, 10/11 tile column/row, 12 on-map flag. drawMoveRange, drawAttackRange and
 * drawStatusPanel use armsImage without loading it, so drawUnitSprites or drawCursor must have run
 * first.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet shell that owns the game canvas and the two static clocks the canvas reads.
 */
public class GameMIDlet extends MIDlet {
    private Display display;
    /**
     * Built in a field initializer, so the canvas exists before any MIDlet lifecycle method runs.
     */
    private GameScreen canvas = new GameScreen(this, this);
	/**
	 * Shared tick marker; title-screen loading resets it to currentTime.
	 */
	public static long lastTick = 0L;
    /**
     * Global time counter; drawCursor uses its parity to bob the arrow cursor by two pixels.
     */
    public static long currentTime = 0L;
	
    /**
     * 核心游戏画布类。
     * 继承自 FullCanvas 并实现 Runnable。
     */
    public static class GameScreen extends FullCanvas implements Runnable {

		/** 一页文本的最大像素宽度 */
		private int lineWidth;
		/** 数字图片资源 */
		private Image numImage;
		/** 单位名字图片资源 */
		private Image nameImage;
		/** 兵种名字图片资源 */
		private Image barNameImage;
		private byte[] saveBuffer;
		private int campCount;
		private int[][] boardData;
		private int score;
		private int coins;
		/** 屏幕擦除动画剩余宽度 */
		private int wipeWidth;
		/** 对话框/是否选择是 (Retry Prompt) */
		private boolean confirmYes;
		/** 游戏使用的统一字体 */
		private Font font;
		/** 屏幕宽度常量 */
		public final int screenWidth;
		/** 屏幕高度常量 */
		public final int screenHeight;
		/** 当前对话框显示的文本字符数组 */
		private char[] textChars;
		/** 文本字符数组当前有效内容的起始偏移量 */
		private int textOffset;
		/** 文本字符数组当前有效内容的长度 */
		private int textLength;
		/** 当前对话框显示的肖像ID */
		private int portraitIndex;
		private int elapsed;
		private int pendingAction;
		/** 光标所在列 */
		private int cameraCol;
		/** 光标所在行 */
		private int cameraRow;
		/** 单位与光标图片资源 */
		private Image armsImage;
		/** 肖像图片资源 */
		Image touImage;
		private Image bgImage;
		/** 菜单图片资源 */
		private Image menuImage;
		/** 光标图标图片资源 */
		private Image cursorImage;
		/** 主菜单当前选中项 */
		private int actionIndex;
		/** 动作菜单当前选中项 */
		private int optionIndex;
		/** 状态面板图片资源 */
		private Image spriteImage;
		/** 标题图片资源 */
		private Image titleImage;
		/** 标题中文图片资源 */
		private Image tiImage;
		/** 标题菜单当前选中项 */
		int sceneStep;
		/** 地图渲染X偏移量 (实现地图滚动) */
		private int offsetX;
		/** 地图渲染Y偏移量 */
		private int offsetY;
		/** 地图宽度 (瓦片数) */
		private byte mapWidth; 
		/** 地图高度 (瓦片数) */
		private byte mapHeight; 
		private int byteIndex; 
		private int moveDy;
		/** 我方单位总数 */
		private int unitCount; 
		
		/** 当前选中并操作的单位数组的索引 */
		private int selectedUnit; 
		/** 当前敌方单位的下标 */
		private int enemyIndex; 
		/**
		 * Unit row shown by drawStatusPanel, which reads indices 1, 2, 3, 5, 7 (1-based portrait
		 * and name id), 9 (class) and 14.
		 */
		private int[] selectedUnitData; 
		/** 我方军队信息列表 */
		private int[][] units; 
		/** 敌方单位总数 */
		private int enemyCount; 
		/** 敌方单位信息列表 */
		private int[][] enemies; 
		/** 属性菜单当前选中项 */
		private int battleRound; 
		/**
		 * Value of nextMode that handleActionKey2 treats as the case ending in endEnemyPhase.
		 */
		private static final int MODE_MENU = 1;
		private static final int MAX_LAYERS = 3; 
		/**
		 * Selects which follow-up handleActionKey2 runs once no ready unit is found.
		 */
		private byte nextMode;
		private String[] names;
		private int nameCount;
		/** 动作菜单标签 */
        private final String [] labels;
		/** 各动作的作用范围，[0] 为范围 */
        private final int [][] moveTable;
		/** 各兵种的动作菜单：[0] 为项数，其后为 labels 下标 */
        private final int [][] classTable;
		private int actionId;
		private String message;
		private boolean loaded;
		/**
		 * Source {x, y} in arms.png per sprite group: rows 0-3 for own classes 0-4, 5-8, 9-12,
		 * 13-16, and rows 4-7 for the same groups on enemies.
		 */
		private int[][] spriteCoords;
		/** 当前游戏状态 */
		private int nextState; 
		private static final int MODE_OVER = 7;
		private static final int MAX_LEVEL = 10;
		private static final int MODE_BATTLE = 2;
		private static final int FLAG_ONE = 1;
		private static final int FLAG_MASK = 49152;


private final GameMIDlet outer;
		/**
         * 在地图上绘制所有单位精灵 (包括敌人和我军)。
         * 
         * 流程：
         * 1. 收集所有需要绘制的单位（敌人 + [12] 不为 0 的我军），填充 drawData 数组。
         * 2. 对单位按 Y 坐标升序排序，Y 值小的先画，确保正确的遮挡关系。
         * 3. 遍历排序后的数组，根据单位兵种和阵营调用 drawSpriteClipped 绘制。
         */
		protected void drawUnitSprites(Graphics graphics) {
            int drawIndex;
            if (this.armsImage == null) {
				try {
					this.armsImage = Image.createImage("/arms.png");
				} catch (Exception e) { 
				}
			}
            int totalDrawCount = this.enemyCount; 
            drawIndex = 0;
            for (int i = 0; i < this.unitCount; i++) {
                if (units[i][12] != 0) {
                    totalDrawCount++;
                }
            }
            
			// Row layout: [0] column, [1] row, [2] side (+1 own, -1 enemy), [3] class, [4] state
			// flag; enemies fill the first enemyCount rows.
			int[][] drawData = new int[totalDrawCount][5];
            for (int i = 0; i < totalDrawCount; i++) {
                if (i < this.enemyCount) {
					drawData[i][0] = this.enemies[i][10];
					drawData[i][1] = this.enemies[i][11];
                    drawData[i][2] = -1;
					drawData[i][3] = this.enemies[i][9];
					// Enemies before enemyIndex get flag -1 and the rest get 1, so the flag
					// separates enemies already handled this turn from those still to come.
					if (i < this.enemyIndex) {
						drawData[i][4] = -1;
					}
					else {
						drawData[i][4] = 1;
					}
                }
                else {
                    // 跳过 [12] 为 0 的我军单位
                    while (units[drawIndex][12] == 0) {
                        drawIndex++;
                    }
					// drawIndex persists across iterations, so each own unit with a nonzero [12]
					// is used exactly once, in table order.
					drawData[i][0] = units[drawIndex][10];
					drawData[i][1] = units[drawIndex][11];
                    drawData[i][2] = 1;
					drawData[i][3] = units[drawIndex][9];
					drawData[i][4] = units[drawIndex][12];
                    drawIndex++;
                }
            }
            
            // 按单位坐标 Y 排序
            int[] temp = new int[5];
            // Bubble sort swaps only on a strictly greater row, so it is stable: units on the same
            // row keep enemies ahead of own units.
            for (int i = 0; i < totalDrawCount; i++) {
                for (int j = 0; j < totalDrawCount - i - 1; j++) {
                    if (drawData[j][1] > drawData[j + 1][1]) {
						System.arraycopy(drawData[j + 1], 0, temp, 0, 5);
						System.arraycopy(drawData[j], 0, drawData[j + 1], 0, 5);
						System.arraycopy(temp, 0, drawData[j], 0, 5);
                    }
                }
            }
            
            // 绘制图像
            for (int i = 0; i < totalDrawCount; i++) {
                // Classes are grouped four or five to a sprite; a class outside 0..16 matches no
                // case and is not drawn.
                switch (drawData[i][3]) {
                    case 0: 
					case 1: 
					case 2: 
                    case 3: 
					case 4: 
					if (drawData[i][2] > 0) {
							// Sprites are 16x24 on 16-pixel tiles, lifted 8 px so they stand on
							// the tile; column 3, row 2 with zero offsets draws at (48, 24).
							this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteCoords[0][0], this.spriteCoords[0][1], 16, 24);
						}
                        else {
							this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteCoords[4][0], this.spriteCoords[4][1], 16, 24);
						}
                        break;
                    case 5: 
					case 6: 
					case 7: 
					case 8: 
					if (drawData[i][2] > 0) {
							this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteCoords[1][0], this.spriteCoords[1][1], 16, 24);
						}
                        else {
							this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteCoords[5][0], this.spriteCoords[5][1], 16, 24);
						}
                        break;
                    case 9: 
					case 10: 
					case 11: 
					case 12: 
					if (drawData[i][2] > 0) {
							this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteCoords[2][0], this.spriteCoords[2][1], 16, 24);
						}
                        else {
							this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteCoords[6][0], this.spriteCoords[6][1], 16, 24);
						}
                        break;
                    case 13: 
					case 14: 
					case 15: 
					case 16: 
					if (drawData[i][2] > 0) {
							this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteCoords[3][0], this.spriteCoords[3][1], 16, 24);
						}
                        else {
							this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteCoords[7][0], this.spriteCoords[7][1], 16, 24);
						}
                        break;
                }
                if (drawData[i][4] == -1) {
                }
            }
        }

        /**
         * Draws the main menu image with a cursor marking actionIndex, loading both images on
         * first call.
         */
        protected void drawMenu(final Graphics g) {
            if (this.menuImage == null) {
				try {
					this.menuImage = Image.createImage("/menu.png");
				} catch (Exception ex) {
					System.out.println("MENU_IMG eror");
				}
			}
            if (this.cursorImage == null) {
                try {
					this.cursorImage = Image.createImage("/glave.png");
				} catch (Exception ex2) {
					System.out.println("GLAVE_IMG error");
				}
			}
            g.drawImage(this.menuImage, 10, 15, 0);
            // The cursor steps 11 px per item from y 20; any index outside 0..3 draws no cursor.
            switch (actionIndex) {
                case 0: {
					g.drawImage(this.cursorImage, 0, 20, 0);
                    break;
                }
                case 1: {
					g.drawImage(this.cursorImage, 0, 31, 0);
                    break;
                }
                case 2: {
					g.drawImage(this.cursorImage, 0, 42, 0);
                    break;
                }
                case 3: {
					g.drawImage(this.cursorImage, 0, 53, 0);
                    break;
                }
            }
        }
		/**
         * 绘制动作菜单列表。
         * classTable 根据当前单位职业/类型决定显示哪些选项。
         */
        protected void drawItemList(final Graphics g) {
			// classTable[class][0] holds the item count for the selected unit's class, and the
			// labels follow at indices 1..count.
			final int dkLines = this.classTable[this.units[this.selectedUnit][9]][0];
			final int height = dkLines * this.font.getHeight();
			// Centres the panel in a 208-pixel-tall area; 4 items with a 15-px font give height 60
			// and top (208-60)/2 = 74.
			this.drawPanel(g, 20, (208 - height) / 2, 50, height);
			g.setColor(51078);
			// optionIndex is 1-based here; the highlight bar moves in fixed 15-px steps from one
			// pixel below the panel top.
			switch (optionIndex) {
				case 1: {
					g.fillRect(21, (208 - height) / 2 + 1, 49, 14);
					break;
				}
				case 2: {
					g.fillRect(21, (208 - height) / 2 + 16, 49, 14);
					break;
				}
				case 3: {
					g.fillRect(21, (208 - height) / 2 + 31, 49, 14);
					break;
				}
				case 4: {
					g.fillRect(21, (208 - height) / 2 + 46, 49, 14);
					break;
				}
				case 5: {
					g.fillRect(21, (208 - height) / 2 + 61, 49, 14);
					break;
				}
				case 6: {
					g.fillRect(21, (208 - height) / 2 + 76, 49, 14);
					break;
				}
				case 7: {
					g.fillRect(21, (208 - height) / 2 + 91, 49, 14);
					break;
				}
			}
			g.setFont(this.font);
			g.setColor(16777215);
			for (int i = 0; i < dkLines; ++i) {
				g.drawString(this.labels[this.classTable[this.units[this.selectedUnit][9]][i + 1]], 22, (208 - height) / 2 + i * this.font.getHeight() + 1, 0);
			}
		}

		/**
		 * Draws the bottom dialog with the speaker portrait and word-wraps the current text page
		 * to its right.
		 */
		protected void drawDialogWide(final Graphics g) {
            this.drawPanel(g, 0, 146, 175, 40);
            this.drawPortrait(g, 2, 154, this.portraitIndex);
            g.setFont(this.font);
            g.setColor(16777215);
            // n is the running right edge after the current char, n2 the x where it is drawn, and
            // n4 the wrap limit.
            int n4 = 176;
            int n = 26;
            int n2 = 28;
            int y = 149;
            // 无肖像时文字从左边开始
            if (this.portraitIndex == 0) {
                n4 = 176;
                n = 1;
                n2 = 1;
            }
            for (int i = 0; i < this.textLength; ++i) {
                final char c = this.textChars[this.textOffset + i];
                final int w = this.font.charWidth(c);
                n += w;
                // Wraps when a char would end past the limit; at n 170, a 12-px char gives 182 >
                // 176, so it moves down one line and is drawn at x 28 with n = 38.
                if (n > n4) {
                    y = y + this.font.getHeight() + 1;
                    n = 26 + w;
                    n2 = 28;
                    if (this.portraitIndex == 0) {
                        n2 = 1;
                        n = 1 + w;
                    }
                }
                // Anchor 20 is TOP|LEFT, so (n2, y) is the char's top-left corner.
                g.drawChar(c, n2, y, 20);
                n2 = n;
            }
        }
		/**
         * 绘制对话框/通知栏文本。
         */
        protected void drawTextBox(final Graphics g) {
            g.setFont(this.font);
            g.setColor(16777215);
            int n3 = 161;
            int n = 15;
            int x = 15;
            int y = 50;
            for (int i = 0; i < this.textLength; ++i) {
                final char c = this.textChars[this.textOffset + i];
                final int w = this.font.charWidth(c);
                n += w;
                if (n > n3) {
                    y = y + this.font.getHeight() + 1;
                    n = 15 + w;
                    x = 15;
                }
                g.drawChar(c, x, y, 20);
                x = n;
            }
        }
        
        /**
         * Draws the current text page in a full-width strip at y 90, starting at x 1 and wrapping
         * past x 176.
         */
        protected void drawTextStrip(final Graphics g) {
            this.drawPanel(g, 0, 90, 175, 30);
            g.setFont(this.font);
            g.setColor(16777215);
            int n4 = 176;
            int n = 1;
            int n2 = 1;
            int y = 91;
            for (int i = 0; i < this.textLength; ++i) {
                final char c = this.textChars[this.textOffset + i];
                final int w = this.font.charWidth(c);
                n += w;
                if (n > n4) {
                    y = y + this.font.getHeight() + 1;
                    n = 1 + w;
                    n2 = 1;
                }
                g.drawChar(c, n2, y, 20);
                n2 = n;
            }
        }

		/**
		 * On the confirm codes -5 and -6, clears the message and, if findReadyUnit reports no
		 * ready unit, ends the phase chosen by nextMode.
		 */
		protected void handleActionKey2(final int keyCode) {
			int n = 0;
			switch (keyCode) {
				case -6:
				case -5: {
					this.message = null;
					switch (this.nextMode) {
						case MODE_MENU: {
							if (!this.findReadyUnit()) {
								this.nextState = 8448;
								this.endEnemyPhase();
								this.checkTriggers();
							}
							break;
						}
						case 2: {
							if (!this.findReadyUnit()) {
								this.nextState = 8965;
								this.advanceTurn2();
								this.checkVictory();
							}
							break;
						}
						// In mode 4, checkTriggers runs whether or not a ready unit was found.
						case 4: {
							if (!this.findReadyUnit()) {
								this.nextState = 8448;
							}
							this.checkTriggers();
							break;
						}
					}
					break;
				}
			}
		}

        /**
         * Advances the text pager on the confirm codes -5 and -6, using textOffset and textLength
         * as the window into textChars.
         */
        protected void handleTextKey(final int keyCode) {
            int n = 0;
            switch (keyCode) {
                case -6:
                case -5: {
                    n = 0;
                    // Measures the pixel width of the current page with the same font used to draw
                    // it.
                    for (int i = 0; i < this.textLength; ++i) {
                        final char c = this.textChars[this.textOffset + i];
                        n += this.font.charWidth(c);
                    }
                    // A page wider than lineWidth with chars left after it moves to the next page,
                    // and the length restarts at zero; e.g. 40 chars with offset 0 and length 20
                    // give offset 20.
                    if (n > this.lineWidth && this.textLength < this.textChars.length - this.textOffset) {
                        this.textOffset += this.textLength;
                        this.textLength = 0;
                        break;
                    }
                    // When the page ends exactly at the array end, the text is dropped and control
                    // goes to state 16385; otherwise the key is ignored.
                    if (this.textOffset + this.textLength == this.textChars.length) {
                        this.textOffset = 0;
                        this.textLength = 0;
                        this.textChars = null;
                        this.nextState = 16385;
                        break;
                    }
                    break;
                }
            }
        }

        /**
         * Draws a 24x24 portrait from tou.png, loading it on first use.
         */
        protected void drawPortrait(final Graphics g, final int x, final int y, final int spriteId) {
            if (this.touImage == null) {
                try {
                    this.touImage = Image.createImage("/tou.png");
                } catch (Exception ex) {
				}
            }
			// Portrait ids are 1-based and laid out row by row; with a 96-px-wide sheet (4
			// columns), id 6 becomes index 5, column 1, row 1, source (24, 24).
			final int n = this.touImage.getWidth() / 24;
			final int n2 = spriteId - 1;
			if (n2 < 19) {
				this.drawSpriteClipped(g, this.touImage, x, y, n2 % n * 24, n2 / n * 24, 24, 24);
			}
			else {
				this.drawSpriteClipped(g, this.touImage, x, y, 72, 72, 24, 24);
			}
		}

		/**
		 * Each call narrows two black bars growing in from the left and right edges by 10 px,
		 * opening the view from the centre.
		 */
		protected void drawWipe(Graphics g) {
			g.setColor(0);
			this.wipeWidth -= 10;
			g.fillRect(0, 0, this.wipeWidth, this.screenHeight);
			g.fillRect(this.screenWidth - this.wipeWidth, 0, this.wipeWidth, this.screenHeight);
			// When the wipe completes, its width resets to half the screen for the next wipe; a
			// 176-px screen starts at 88 and finishes on the ninth call at -2.
			if (this.wipeWidth <= 0) {
				this.wipeWidth = this.screenWidth / 2;
				this.nextState = 16385;
				return;
			}
        }

		/**
		 * Draws a framed box; fillRect with w-1 and h-1 fills just inside the outline, because
		 * drawRect spans w+1 by h+1 pixels.
		 */
		protected void drawPanel(final Graphics g, final int x, final int y, final int w, final int h) {
			g.setColor(9868950);
			g.drawRect(x, y, w, h);
			g.setColor(0);
			// States 8970 and 8964 fill with a different colour instead of black.
			if (this.nextState == 8970 || this.nextState == 8964) {
				g.setColor(11034138);
			}
			g.fillRect(x + 1, y + 1, w - 1, h - 1);
		}

		/**
		 * Draws the unit status panel for selectedUnitData, loading the panel, name and class-name
		 * sheets on first use.
		 */
		protected void drawStatusPanel(Graphics g) {
			final int unitStatus = 20;
			if (this.spriteImage == null) {
				try {
					this.spriteImage = Image.createImage("/sta.png");
				} catch (Exception ex) {
				}
			}
			if (this.nameImage == null) {
				try {
					this.nameImage = Image.createImage("/name.png");
				} catch (Exception ex) {
				}
			}
			if (this.barNameImage == null) {
				try {
					this.barNameImage = Image.createImage("/bname.png");
				} catch (Exception ex) {
				}
			}
			g.drawImage(this.spriteImage, unitStatus, 0, 0);
			this.drawPortrait(g, unitStatus + 17, 11, this.selectedUnitData[7]);
			// The class icon uses the first frame in arms.png of each class group, at source x 0,
			// 48, 16 or 32.
			switch (this.selectedUnitData[9]) {
				case 0: 
				case 1: 
				case 2: 
				case 3: 
				case 4: {
					this.drawSpriteClipped(g, this.armsImage, unitStatus + 93 + 10, 10, 0, 0, 16, 24);
					break;
				}
				case 5: 
				case 6: 
				case 7: 
				case 8: {
					this.drawSpriteClipped(g, this.armsImage, unitStatus + 93 + 10, 10, 48, 0, 16, 24);
					break;
				}
				case 9: 
				case 10: 
				case 11: 
				case 12: {
					this.drawSpriteClipped(g, this.armsImage, unitStatus + 93 + 10, 10, 16, 0, 16, 24);
					break;
				}
				case 13: 
				case 14: 
				case 15: 
				case 16: {
					this.drawSpriteClipped(g, this.armsImage, unitStatus + 93 + 10, 10, 32, 0, 16, 24);
					break;
				}
			}
			this.drawNumber(g, this.selectedUnitData[2], unitStatus + 71, 51);
			this.drawNumber(g, this.selectedUnitData[2], unitStatus + 98, 51);
			this.drawNumber(g, this.selectedUnitData[1], unitStatus + 71, 71);
			this.drawNumber(g, this.selectedUnitData[14], unitStatus + 98, 71);
			this.drawNumber(g, this.selectedUnitData[3], unitStatus + 71, 90);
			this.drawNumber(g, this.selectedUnitData[3], unitStatus + 98, 90);
			this.drawNumber(g, this.selectedUnitData[5], unitStatus + 76, 111);
			this.drawNumber(g, this.selectedUnitData[5], unitStatus + 100, 111);
			// Name strips are 11-px rows: the class name sheet is indexed by class, the unit name
			// sheet by portrait id minus one.
			this.drawSpriteClipped(g, this.barNameImage, unitStatus + 56, 23, 0, 11 * this.selectedUnitData[9], 35, 11);
			this.drawSpriteClipped(g, this.nameImage, unitStatus + 56, 8, 0, 11 * (this.selectedUnitData[7] - 1), 35, 11);
		}

		/**
		 * Overlays the selected unit's move radius from units[][5] on each returned cell.
		 */
		protected void drawMoveRange(final Graphics g) {
			g.setColor(0, 255, 0);
			final int[][] rangeCells = this.rangeCells(this.units[this.selectedUnit][10], this.units[this.selectedUnit][11], this.units[this.selectedUnit][5]);
			for (int i = 0; i < rangeCells.length; ++i) {
				// rangeCells rows hold the column at [1] and the row at [2]; only cells inside the
				// map, at row 1 or below, and passable get the overlay.
				if (rangeCells[i][1] >= 0 && rangeCells[i][2] >= 1 && rangeCells[i][1] < this.mapWidth && rangeCells[i][2] < this.mapHeight && this.isPassable(rangeCells[i][1], rangeCells[i][2])) {
					this.drawSpriteClipped(g, this.armsImage, 16 * rangeCells[i][1] + this.offsetX, 16 * rangeCells[i][2] + this.offsetY, 64, 0, 16, 16);
				}
			}
		}
		
		protected void drawAttackRange(final Graphics g) {
			g.setColor(0, 100, 0);
			// Low byte 2 shows adjacent cells (radius 1); low byte 3 uses the radius in
			// moveTable[actionId][0].
			switch (this.nextState & 0xFF) {
				case 2: {
					final int[][] rangeCells = this.rangeCells(this.units[this.selectedUnit][10], this.units[this.selectedUnit][11], 1);
					for (int i = 0; i < rangeCells.length; ++i) {
						this.drawSpriteClipped(g, this.armsImage, 16 * rangeCells[i][1] + this.offsetX, 16 * rangeCells[i][2] + this.offsetY, 64, 16, 16, 16);
					}
					break;
				}
				case 3: {
					final int n = this.moveTable[actionId][0];
					final int[][] rangeCells2 = this.rangeCells(this.units[this.selectedUnit][10], this.units[this.selectedUnit][11], this.moveTable[actionId][0]);
					for (int j = 0; j < rangeCells2.length; ++j) {
						this.drawSpriteClipped(g, this.armsImage, 16 * rangeCells2[j][1] + this.offsetX, 16 * rangeCells2[j][2] + this.offsetY, 64, 16, 16, 16);
					}
					break;
				}
			}
		}

		/**
		 * Draws the map cursor at cameraCol/cameraRow in a style chosen by the low byte of
		 * nextState.
		 */
		protected void drawCursor(Graphics g) {
			if (this.armsImage == null) {
				try {
					this.armsImage = Image.createImage("/arms.png");
				} catch (Exception ex) {
				}
			}
			switch (this.nextState & 0xFF) {
				// Low bytes 1-3 draw the square cursor one pixel above the tile.
				case 1: 
				case 2: 
				case 3: {
					this.drawSpriteClipped(g, this.armsImage, 16 * this.cameraCol + this.offsetX, 16 * this.cameraRow + this.offsetY - 1, 80, 0, 16, 16);
					break;
				}
				// Low byte 5 draws a 9x10 arrow over the tile, 16 px up on even currentTime and 18
				// px on odd, so it bobs as time advances.
				case 5: {
					if (GameMIDlet.currentTime % 2L == 0L) {

						this.drawSpriteClipped(g, this.armsImage, 16 * this.cameraCol + this.offsetX + 4, 16 * this.cameraRow - 16 + this.offsetY, 83, 16, 9, 10);
					}
					else {
						this.drawSpriteClipped(g, this.armsImage, 16 * this.cameraCol + this.offsetX + 4, 16 * this.cameraRow - 18 + this.offsetY, 83, 16, 9, 10);
					}
				}
			}
		}

		/**
		 * Clips to the destination rectangle and draws the whole sheet shifted by the source
		 * offset, so only the width-by-height frame at (srcX, srcY) lands at (dstX, dstY).
		 */
		public void drawSpriteClipped(Graphics g, final Image src, final int dstX, final int dstY, final int srcX, final int srcY, final int width, final int height) {
			final int clipX = g.getClipX();
			final int clipY = g.getClipY();
			final int clipWidth = g.getClipWidth();
			final int clipHeight = g.getClipHeight();
			// setClip replaces the current clip rather than intersecting it, which is why the old
			// clip is saved and restored afterwards.
			g.setClip(dstX, dstY, width, height);
			g.drawImage(src, dstX - srcX, dstY - srcY, 0x10 | 4);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

		/**
		 * Draws digit k, taken from 4x5 glyphs laid side by side in num.png, at (i, j).
		 */
		protected void drawDigit(Graphics g, final int i, final int j, final int k) {
			if (this.numImage == null) {
				try {
					this.numImage = Image.createImage("/num.png");
				} catch (Exception ex) {
				}
			}
			this.drawSpriteClipped(g, this.numImage, i, j, 4 * k, 0, 4, 5);
		}

		/**
		 * Draws the second argument as decimal digits from x position y at row l, 5 px apart;
		 * values from 1 to 999 give one glyph per digit and zero or less draws nothing.
		 */
		protected void drawNumber(final Graphics g, final int x, final int y, final int l) {
			int i = 0;
			int k = 0;
			final int diskTypeFour[] = { 1, 10, 100 };
			// Finds the highest nonzero place, then emits digits downward; 47 fails at 100, starts
			// at 10 and draws 4 then 7, 5 px to its right.
			for (i = 2; i >= 0; --i) {
				if (x / diskTypeFour[i] > 0) {
					k = x;
					for (int n = i; n >= 0; --n) {
						final int j = k / diskTypeFour[n];
						k %= diskTypeFour[n];
						this.drawDigit(g, y + 5 * (i - n), l, j);
					}
					break;
				}
			}
		}

		/**
		 * Draws a three-item stat menu with battleRound's row highlighted in fixed 15-px steps.
		 */
		protected void drawStatMenu(final Graphics g) {
			this.drawPanel(g, 20, 30, 30, 45);
			g.setColor(51078);
			switch (this.battleRound) {
				case 0: {
					g.fillRect(21, 31, 30, 15);
					break;
				}
				case 1: {
					g.fillRect(21, 46, 30, 15);
					break;
				}
				case MODE_BATTLE: {
					g.fillRect(21, 61, 30, 15);
					break;
				}
			}
		
			g.setFont(this.font);
			g.setColor(16777215);
			g.drawString("智商", 21, 31, 0);
			g.drawString("品德", 21, 46, 0);
			g.drawString("相貌", 21, 61, 0);
		}

		/**
		 * Moves the stat-menu selection on codes -1 and -2 with wrap-around, confirms on -5 and
		 * -6, and backs out on -7.
		 */
		protected void handleMenuKey(final int keyCode) {
			switch (keyCode) {
				case -7: {
					this.battleRound = 0;
					this.nextState = 8964;
					break;
				}
				case -6:
				case -5: {
					// Confirming shows the current enemy's portrait and goes to state 8963.
					this.portraitIndex = this.enemies[this.enemyIndex][7];
					this.nextState = 8963;
					break;
				}
				case -2: {
					// MODE_BATTLE (2) doubles as the last item index, so -2 goes 0, 1, 2, 0 and -1
					// goes 0, 2, 1.
					if (this.battleRound < MODE_BATTLE) {
						++this.battleRound;
						break;
					}
					this.battleRound = 0;
					break;
				}
				case -1: {
					if (this.battleRound > 0) {
						--this.battleRound;
						break;
					}
					this.battleRound = MODE_BATTLE;
					break;
				}
			}
		}
		
		/**
		 * Draws the title image and the highlighted option as an 11-px row of ti.png chosen by
		 * sceneStep.
		 */
		protected void drawTitle(Graphics g) {
			if (this.titleImage == null) {
				try {
					this.titleImage = Image.createImage("/title.png");
				} catch (Exception ex) {
				}
			}
			if (this.tiImage == null) {
				try {
					this.tiImage = Image.createImage("/ti.png");
				} catch (Exception ex) {
				}
			}
			g.drawImage(this.titleImage, 0, 0, 0);
			switch (this.sceneStep) {
				case 0: {
					this.drawSpriteClipped(g, this.tiImage, 59, 134, 0, 0, 47, 11);
					break;
				}
				case 1: {
					this.drawSpriteClipped(g, this.tiImage, 59, 134, 0, 11, 47, 11);
					break;
				}
				case 2: {
					this.drawSpriteClipped(g, this.tiImage, 59, 134, 0, 22, 47, 11);
					break;
				}
				case 3: {
					this.drawSpriteClipped(g, this.tiImage, 59, 134, 0, 33, 47, 11);
					break;
				}
			}
		}

		/**
		 * Runs the selected title option on -5 and -6, and cycles through the four options on
		 * -4/-2 and -3/-1.
		 */
		protected void handleTitleKey(final int keyCode) {
			switch (keyCode) {
				case -6:
				case -5: {
					switch (this.sceneStep) {
						case 0: {
							// A new game starts with 10 coins and clears column 7 of the first 20
							// unit rows, so units must have at least 20 rows.
							this.coins = 10;
							this.nextState = 16386;
							for (int i = 0; i < 20; ++i) {
								this.units[i][7] = 0;
							}
							break;
						}
						case 1: {
							// Loading resets counters and buffers first, so a failed load (state
							// 40960) leaves no earlier game data behind.
							lastTick = currentTime;
							this.elapsed = 0;
							this.nameCount = 0;
							this.names = null;
							this.unitCount = 0;
							this.enemyCount = 0;
							this.saveBuffer = null;
							this.campCount = 3;
							this.score = 0;
							this.boardData = null;
							if (!this.loadGame()) {
								this.nextState = 40960;
								break;
							}
							// Resetting lastTick after loadGame makes it mark when loading
							// finished, not when it began.
							lastTick = currentTime;
							this.loaded = loadMusicSetting();
							this.nextState = 8975;
							break;
						}
						case 2: {
							this.nextState = 45056;
							break;
						}
						case 3: {
							try {
								outer.exitGame();
							}
							catch (MIDletStateChangeException ex) {
							}
							break;
						}
					}
					break;
				}
				case -4:
				case -2: {
					// FLAG_ONE + MODE_BATTLE is 3, the last title option.
					if (this.sceneStep < FLAG_ONE + MODE_BATTLE) {
						++this.sceneStep;
						break;
					}
					this.sceneStep = 0;
					break;
				}
				case -3:
				case -1: {
					if (this.sceneStep > 0) {
						--this.sceneStep;
						break;
					}
					this.sceneStep = FLAG_ONE + MODE_BATTLE;
					break;
				}
			}
		}
		
		/**
		 * Draws a yes/no retry box with a red square around the current choice.
		 */
		protected void drawRetryPrompt(final Graphics g) {
			g.setColor(0);
			g.fillRect(38, 80, 100, 50);
			g.setColor(16777215);
			g.setFont(this.font);
			g.drawString("是否再试一次", 52, 85, 0);
			g.drawString("是         否", 55, 105, 0);
			g.setColor(16711680);
			if (this.confirmYes) {
				g.drawRect(54, 104, 13, 13);
			}
			else {
				g.drawRect(102, 104, 13, 13);
			}
		}

		/**
		 * Confirming yes removes dead units and goes to state 16386, while no goes to 4096; both
		 * -4 and -3 just toggle the choice.
		 */
		protected void handleRetryKey(final int key) {
			switch (key) {
				case -6:
				case -5: {
					if (this.confirmYes) {
						this.removeDeadUnits();
						this.nextState = 16386;
						break;
					}
					this.nextState = 4096;
					break;
				}
				case -4: {
					if (!this.confirmYes) {
						this.confirmYes = true;
						break;
					}
					this.confirmYes = false;
					break;
				}
				case -3: {
					if (!this.confirmYes) {
						this.confirmYes = true;
						break;
					}
					this.confirmYes = false;
					break;
				}
			}
		}

	}

}
