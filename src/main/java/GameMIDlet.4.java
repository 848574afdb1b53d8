/*
 * Runs a tile-based battle game on one full-screen Nokia canvas. Units of two sides live as int
 * rows in unitInfoA and unitInfoB, the terrain lives in sceneData, and the integer globalState
 * decides what updateMovement does on each call. findPath and findPathGreedy build lists of tile
 * steps, and updateMovement walks those lists one entry per call; in state 12290 it instead
 * animates a unit or city toward targetX/targetY and then sets state 16385. removeUnit packs the
 * unit tables and unitNames together when a unit leaves battle. drawSkill paints effect frames
 * from listA over the diamond of tiles returned by rangeCells.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	private Display display;
	private GameScreen canvas = new GameScreen(this, this);

	/**
	 * Keeps all game state in int tables, where a column index gives a field's meaning. In
	 * unitInfoA/unitInfoB, columns 10 and 11 are tile x and y, 12 is a status flag, 15 is an index
	 * into unitNames and 16 is an animation frame.
	 */
	public static class GameScreen extends FullCanvas implements
			Runnable {
		/**
		 * Chooses the table that state 12290 animates: 2 for cities, 1 for unitInfoA, 0 for
		 * unitInfoB.
		 */
		private int mode;
		private int cameraCol;
		private int cameraRow;
		private Image imageMap1;
		private int tickCount;
		/**
		 * Rows of {x, y} tiles from a path search; an entry of {0, 0} ends the walk early in state
		 * 9472.
		 */
		private int[][] sequence;
		private int sequenceIndex;
		/**
		 * Sub-tile vertical offset in pixels for mode 1 movement; it runs from -16 to 16 in steps
		 * of 2.
		 */
		private int stepOffset;
		private int moveCounter;
		private Image imageMap2;
		private int mapOffsetX;
		private int mapOffsetY;
		private byte mapWidth;
		private byte mapHeight;
		/**
		 * Indexed [y][x]. A value of 0 or below blocks a tile, and 126 is turned into 0 the first
		 * time isPassable checks that tile.
		 */
		private byte[][] sceneData;
		private int targetX;
		private int targetY;
		private int unitCount;
		private int cityCount;
		private int unitIndexB;
		private int unitIndexA;
		private int cityIndex;
		private int[][] unitInfoB;
		private int indexA;
		private int[][] unitInfoA;
		private int[][] cities;
		private String[] unitNames;
		private int nameCount;
		int[][] listA;
		private final int[][] actionInfo;
		private int actionState;
		private int dialogIndex;
		private int currentActionIndex;
		private String messageText;
		private int globalState;

		/**
		 * The table is rebuilt on every call. index picks one of 12 exchanges (0 to 11) and line
		 * picks one of its three lines (0 to 2); any other value throws
		 * ArrayIndexOutOfBoundsException.
		 */
		protected String getDialogLine(int index, int line) {
			String[][] dialogLines = {
					{ "，现在晚上还画地图吗？", "画地图？", "就是尿床啊猪，哈哈！" },
					{ "，轻轻的我走了，就如我轻轻的来，挥一挥手，不带走一片云彩。",
							"哇，好意境，性感到尖叫，定是李白名句",
							"错，张飞写的！闷骚猪也配与我等才俊品诗" },
					{ "，我有九个苹果，每天吃一个能吃几天？",
							"这是九宫算术里的难题，给我10天时间，让我演算一下",
							"你不懂用手指推算吗？算了，猩猩是不会掌握这种高阶技巧的" },
					{ "，我有九个苹果，每天吃一个能吃几天？",
							"这是九宫算术里的难题，给我10天时间，让我演算一下",
							"你不懂用手指推算吗？算了，猩猩是不会掌握这种高阶技巧的" },
					{ "，我说出一事，定叫你身败名裂", "靠，不可能！你不知道我手下有多仰慕我。",
							"你饭前不洗手！" },
					{ "，你逢一三五就偷窥女子洗澡无比下流！", "靠，我是以艺术的眼光来回扫描。",
							"但地点为何是海滩而非女子浴室？？你不配做热血男儿！" },
					{ "，你真是忠君爱民，仁义无匹，心怀天下啊",
							"哇哈哈哈，咦？怎么一下子就浓云密布狂风大起啊。知已！我们快去躲雨吧。",
							"没事，我只是想看看说假话到什么程度会被雷劈" },
					{ "，听说你的乡民为感激你，自编戏剧四处巡演啊…",
							"呜呜，好感动，如何才能报答他们的恩情啊…", "剧名好像是…《你不会有好结果》" },
					{ "，知否你生存在世价值所在？", "应该很有意义的吧", "证明人吓鬼七分是对的" },
					{ "，貂禅16岁才出道你知道她之前都在忙什么吗？", "说来听听？我她狂热歌迷都不知道",
							"她忙着躲你" },
					{ "，你知道你军将士为何如此奋勇冲击？", "很简单，爱国",
							"错，他们只为背对着你的脸" },
					{ "，传说把长相特别的头像印上丝帛可避邪，以你就...", "我能怎样",
							"保护银河系不被外星人入侵一千年" } };
			return dialogLines[index][line];
		}

		protected void removeUnit(int index, int kind) {
			// Records whether the caller was in state 16385 so that state can be restored at the
			// end; in every other case the state becomes 11264.
			int hasFlag = 0;
			if (globalState == 16385) {
				hasFlag = 1;
			}
			// kind 768 removes from unitInfoB, where cityCount is the live row count; any other
			// kind removes from unitInfoA, counted by indexA.
			if (kind == 768) {
				unitInfoB[index][12] = 0;
				messageText = new StringBuffer().append(
						unitNames[unitInfoB[index][15]]).append("退出战斗")
						.toString();
				int[] temp = new int[18];
				// Swaps the removed row down one place at a time until it sits at cityCount - 1.
				// The row arrays stay in the table, and the dead row ends up just past the live
				// range.
				for (int i = index; i < cityCount - 1; i++) {
					System.arraycopy(unitInfoB[i], 0, temp, 0, 18);
					System.arraycopy(unitInfoB[i + 1], 0, unitInfoB[i], 0, 18);
					System.arraycopy(temp, 0, unitInfoB[i + 1], 0, 18);
				}
				cityCount--;
			} else {
				int i = index;
				messageText = new StringBuffer().append(
						unitNames[unitInfoA[index][15]]).append("退出战斗").toString();
				int removedName = unitInfoA[index][15];
				// Shifts the 17 leading columns of each later row one place up. For example, with
				// index 1 and indexA 3, rows 2 and 3 move into 1 and 2. Row indexA is read, so the
				// table needs one row beyond the live count.
				for (; i < indexA; i++) {
					System.arraycopy(unitInfoA[i + 1], 0, unitInfoA[i], 0, 17);
				}
				// Each name index above the removed one drops by one, to match the name list
				// packed together below.
				for (int j = 0; j < unitCount; j++) {
					if (unitInfoB[j][15] > removedName) {
						unitInfoB[j][15]--;
					}
				}
				for (int j = 0; j < indexA; j++) {
					if (unitInfoA[j][15] > removedName) {
						unitInfoA[j][15]--;
					}
				}
				// Rotates the removed name to slot nameCount. For example, names [a,b,c,d] with
				// removedName 1 and nameCount 3 become [a,c,d,b], and nameCount becomes 2.
				String s = unitNames[removedName];
				for (int j = removedName; j < nameCount; j++) {
					unitNames[j] = unitNames[j + 1];
				}
				unitNames[nameCount] = s;
				indexA--;
				nameCount--;
			}
			globalState = 11264;
			if (hasFlag == 1) {
				globalState = 16385;
			}
		}

		protected int[][] rangeCells(int centerX, int centerY, int range) {
			// This is how many tiles lie within Manhattan distance range: range 1 gives 5 tiles,
			// range 2 gives 13 and range 0 gives 1.
			int size = 2 * range * range + 2 * range + 1;
			int count = 0;
			int unusedCount = 0;
			int[][] cells = new int[size][3];
			// Fills rows of {distance, x, y} in y-then-x order. Coordinates are not clipped to the
			// map, so tiles near an edge can be negative or past its size.
			for (int y = centerY - range; y <= centerY + range; y++) {
				for (int x = centerX - range; x <= centerX + range; x++) {
					int dist = Math.abs(y - centerY) + Math.abs(x - centerX);
					if (dist <= range) {
						cells[count][0] = dist;
						cells[count][1] = x;
						cells[count][2] = y;
						count++;
					}
				}
			}
			return cells;
		}

		protected boolean isPassable(int x, int y) {
			if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
				// This changes the map as it checks it: once checked, a 126 tile stays blocked.
				if (sceneData[y][x] == 126) {
					sceneData[y][x] = 0;
				}
				if (sceneData[y][x] <= 0) {
					return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * Returns column 7 of the first unit found on the tile, or 0 if none. Layer 256 searches
		 * unitInfoA, 768 searches unitInfoB and 512 searches both, B first. A unit whose column 7
		 * is 0 looks the same as an empty tile.
		 */
		protected int getCellValue(int x, int y, int layer) {
			if (x >= 0 && y >= 0 && x <= mapWidth && y <= mapHeight) {
				switch (layer) {
				case 256:
					for (int i = 0; i < indexA; i++) {
						if (unitInfoA[i][10] == x && unitInfoA[i][11] == y) {
							return unitInfoA[i][7];
						}
					}
					break;
				case 512:
					for (int i = 0; i < cityCount; i++) {
						if (unitInfoB[i][10] == x && unitInfoB[i][11] == y) {
							return unitInfoB[i][7];
						}
					}
					for (int i = 0; i < indexA; i++) {
						if (unitInfoA[i][10] == x && unitInfoA[i][11] == y) {
							return unitInfoA[i][7];
						}
					}
					break;
				case 768:
					for (int i = 0; i < cityCount; i++) {
						if (unitInfoB[i][10] == x && unitInfoB[i][11] == y) {
							return unitInfoB[i][7];
						}
					}
					break;
				default:
					break;
				}
				return 0;
			}
			return 0;
		}

		/**
		 * Moves greedily one tile at a time without backtracking. Each step takes the neighbour
		 * (left, up, right, down, first wins ties) with the smallest Manhattan distance to the
		 * target. Neighbours that are occupied, impassable or farther than maxLen are ruled out.
		 */
		protected int[][] findPath(int startX, int startY, int targetX,
				int targetY, int maxLen) {
			int[][] steps = new int[maxLen][2];
			int count = 0;
			int[][] candidates = new int[4][3];
			int[] pos = new int[2];
			pos[0] = startX;
			pos[1] = startY;
			while (pos[0] != targetX || pos[1] != targetY) {
				candidates[0][1] = pos[0] - 1;
				candidates[0][2] = pos[1];
				candidates[1][1] = pos[0];
				candidates[1][2] = pos[1] - 1;
				candidates[2][1] = pos[0] + 1;
				candidates[2][2] = pos[1];
				candidates[3][1] = pos[0];
				candidates[3][2] = pos[1] + 1;
				for (int k = 0; k <= 3; k++) {
					candidates[k][0] = Math.abs(candidates[k][1] - targetX)
							+ Math.abs(candidates[k][2] - targetY);
					if (getCellValue(candidates[k][1], candidates[k][2], 512) != 0
							|| !isPassable(candidates[k][1], candidates[k][2])
							|| candidates[k][0] > maxLen) {
						candidates[k][0] = Integer.MAX_VALUE;
					}
				}
				int best = 0;
				for (int k = 0; k <= 3; k++) {
					if (candidates[best][0] > candidates[k][0]) {
						best = k;
					}
				}
				// All four neighbours are ruled out, so there is no route from here.
				if (candidates[best][0] == Integer.MAX_VALUE) {
					return null;
				}
				pos[0] = candidates[best][1];
				pos[1] = candidates[best][2];
				steps[count][0] = pos[0];
				steps[count][1] = pos[1];
				// The walk must finish in fewer than maxLen steps. With maxLen 2, a target two
				// tiles away fills count to 2 and returns null. Rows left unfilled stay {0, 0}.
				if (++count >= maxLen) {
					steps = null;
					break;
				}
			}
			Object unused1 = null;
			Object unused2 = null;
			return steps;
		}

		/**
		 * Takes the same greedy walk but ignores units, terrain and maxLen. Every step cuts the
		 * distance by one, so it always writes exactly the Manhattan distance in steps. maxLen
		 * must be at least that distance, or the write to steps goes past the end.
		 */
		protected int[][] findPathGreedy(int startX, int startY, int targetX,
				int targetY, int maxLen) {
			int[][] steps = new int[maxLen][2];
			int count = 0;
			int[][] candidates = new int[4][3];
			int[] pos = new int[2];
			pos[0] = startX;
			pos[1] = startY;
			while (pos[0] != targetX || pos[1] != targetY) {
				candidates[0][1] = pos[0] - 1;
				candidates[0][2] = pos[1];
				candidates[1][1] = pos[0];
				candidates[1][2] = pos[1] - 1;
				candidates[2][1] = pos[0] + 1;
				candidates[2][2] = pos[1];
				candidates[3][1] = pos[0];
				candidates[3][2] = pos[1] + 1;
				int best = 0;
				for (int k = 0; k <= 3; k++) {
					candidates[k][0] = Math.abs(candidates[k][1] - targetX)
							+ Math.abs(candidates[k][2] - targetY);
				}
				for (int k = 0; k <= 3; k++) {
					if (candidates[best][0] > candidates[k][0]) {
						best = k;
					}
				}
				pos[0] = candidates[best][1];
				pos[1] = candidates[best][2];
				steps[count][0] = pos[0];
				steps[count][1] = pos[1];
				count++;
			}
			Object unused1 = null;
			Object unused2 = null;
			return steps;
		}

		protected void updateMovement() {
			if (globalState == 9472) {
				// sequenceIndex moves on before the checks below, so the {0, 0} test looks at the
				// next entry, not the one just applied.
				unitInfoA[unitIndexA][10] = sequence[sequenceIndex][0];
				unitInfoA[unitIndexA][11] = sequence[sequenceIndex][1];
				sequenceIndex++;
				if (sequenceIndex > sequence.length - 1) {
					sequenceIndex = 0;
					unitInfoA[unitIndexA][12] = -1;
					unitIndexA++;
					// If the unit's column 9 is below 9, unitIndexA stays on the same unit and its
					// status becomes 1 instead of -1.
					if (unitInfoA[unitIndexA - 1][9] < 9) {
						unitIndexA--;
						unitInfoA[unitIndexA][12] = 1;
					}
					globalState = 8448;
					endEnemyPhase();
					checkTriggers();
				} else if (sequence[sequenceIndex][0] == 0
						&& sequence[sequenceIndex][1] == 0) {
					sequenceIndex = 0;
					unitInfoA[unitIndexA][12] = -1;
					unitIndexA++;
					if (unitInfoA[unitIndexA - 1][9] < 9) {
						unitIndexA--;
						unitInfoA[unitIndexA][12] = 1;
					}
					globalState = 8448;
					endEnemyPhase();
					checkTriggers();
				}
			}
			if (globalState == 9984) {
				unitInfoB[unitIndexB][10] = sequence[sequenceIndex][0];
				unitInfoB[unitIndexB][11] = sequence[sequenceIndex][1];
				sequenceIndex++;
				// Returns to 8960 once the index reaches the last entry, after length - 1
				// positions have been applied.
				if (sequenceIndex == sequence.length - 1) {
					sequenceIndex = 0;
					globalState = 8960;
				}
			}
			// Animates toward targetX/targetY one axis at a time, fully vertical first and then
			// horizontal. When both match, it clears the target and sets state 16385.
			if (globalState == 12290) {
				if (mode == 2) {
					// City positions in columns 3 and 4 are pixels, compared with tile * 16 and
					// moved 4 pixels per call. For example, going from y 32 to targetY 3 (48)
					// takes 4 calls. Column 1 holds the facing (0 down, 3 up, 1 left, 2 right) and
					// column 2 holds the frame.
					if (16 * targetY > cities[cityIndex][4]) {
						cities[cityIndex][2]++;
						cities[cityIndex][4] = cities[cityIndex][4] + 4;
						cities[cityIndex][1] = 0;
						if (cities[cityIndex][2] > 2) {
							cities[cityIndex][2] = 0;
						}
					} else if (16 * targetY < cities[cityIndex][4]) {
						cities[cityIndex][2]++;
						cities[cityIndex][4] = cities[cityIndex][4] - 4;
						cities[cityIndex][1] = 3;
						if (cities[cityIndex][2] > 2) {
							cities[cityIndex][2] = 0;
						}
					} else if (16 * targetX < cities[cityIndex][3]) {
						if (cities[cityIndex][2] > 3) {
							cities[cityIndex][2] = 0;
						}
						cities[cityIndex][2]++;
						cities[cityIndex][3] = cities[cityIndex][3] - 4;
						cities[cityIndex][1] = 1;
						if (cities[cityIndex][2] > 3) {
							cities[cityIndex][2] = 0;
						}
					} else if (16 * targetX > cities[cityIndex][3]) {
						cities[cityIndex][2]++;
						cities[cityIndex][3] = cities[cityIndex][3] + 4;
						cities[cityIndex][1] = 2;
						if (cities[cityIndex][2] > 3) {
							cities[cityIndex][2] = 0;
						}
					} else {
						targetX = 0;
						targetY = 0;
						globalState = 16385;
					}
				} else if (mode == 1) {
					// Vertical moves build up stepOffset by 2 pixels a call, so the tile row
					// changes after 8 calls. Horizontal moves change column 10 by a whole tile
					// each call.
					if (targetY > unitInfoA[unitIndexA][11]) {
						if (unitInfoA[unitIndexA][16] > 2) {
							unitInfoA[unitIndexA][16] = 0;
						}
						unitInfoA[unitIndexA][16]++;
						stepOffset += 2;
						if (stepOffset >= 16) {
							stepOffset = 0;
							unitInfoA[unitIndexA][11]++;
						}
						if (unitInfoA[unitIndexA][16] > 2) {
							unitInfoA[unitIndexA][16] = 0;
						}
					} else if (targetY < unitInfoA[unitIndexA][11]) {
						// Frame ranges in column 16 are 0–2 going down, 3–5 going up, 6–9 going
						// left and 10–13 going right. A frame outside the range for the new
						// direction snaps to that range's start.
						if (unitInfoA[unitIndexA][16] < 3
								|| unitInfoA[unitIndexA][16] > 5) {
							unitInfoA[unitIndexA][16] = 3;
						}
						unitInfoA[unitIndexA][16]++;
						stepOffset -= 2;
						if (stepOffset <= -16) {
							stepOffset = 0;
							unitInfoA[unitIndexA][11]--;
						}
						if (unitInfoA[unitIndexA][16] > 5) {
							unitInfoA[unitIndexA][16] = 3;
						}
					} else if (targetX < unitInfoA[unitIndexA][10]) {
						if (unitInfoA[unitIndexA][16] < 6
								|| unitInfoA[unitIndexA][16] > 9) {
							unitInfoA[unitIndexA][16] = 6;
						}
						unitInfoA[unitIndexA][16]++;
						unitInfoA[unitIndexA][10]--;
						if (unitInfoA[unitIndexA][16] > 9) {
							unitInfoA[unitIndexA][16] = 6;
						}
					} else if (targetX > unitInfoA[unitIndexA][10]) {
						if (unitInfoA[unitIndexA][16] < 10
								|| unitInfoA[unitIndexA][16] > 13) {
							unitInfoA[unitIndexA][16] = 10;
						}
						unitInfoA[unitIndexA][16]++;
						unitInfoA[unitIndexA][10]++;
						if (unitInfoA[unitIndexA][16] > 13) {
							unitInfoA[unitIndexA][16] = 10;
						}
					} else {
						targetX = 0;
						targetY = 0;
						moveCounter = 0;
						stepOffset = 0;
						globalState = 16385;
					}
				} else if (mode == 0) {
					// unitInfoB units move a whole tile on each call in either direction, with no
					// sub-tile offset.
					if (targetY > unitInfoB[unitIndexB][11]) {
						if (unitInfoB[unitIndexB][16] > 2) {
							unitInfoB[unitIndexB][16] = 0;
						}
						unitInfoB[unitIndexB][16]++;
						unitInfoB[unitIndexB][11]++;
						if (unitInfoB[unitIndexB][16] > 2) {
							unitInfoB[unitIndexB][16] = 0;
						}
					} else if (targetY < unitInfoB[unitIndexB][11]) {
						if (unitInfoB[unitIndexB][16] < 3
								|| unitInfoB[unitIndexB][16] > 5) {
							unitInfoB[unitIndexB][16] = 3;
						}
						unitInfoB[unitIndexB][16]++;
						unitInfoB[unitIndexB][11]--;
						if (unitInfoB[unitIndexB][16] > 5) {
							unitInfoB[unitIndexB][16] = 3;
						}
					} else if (targetX < unitInfoB[unitIndexB][10]) {
						if (unitInfoB[unitIndexB][16] < 6
								|| unitInfoB[unitIndexB][16] > 9) {
							unitInfoB[unitIndexB][16] = 6;
						}
						unitInfoB[unitIndexB][16]++;
						unitInfoB[unitIndexB][10]--;
						if (unitInfoB[unitIndexB][16] > 9) {
							unitInfoB[unitIndexB][16] = 6;
						}
					} else if (targetX > unitInfoB[unitIndexB][10]) {
						if (unitInfoB[unitIndexB][16] < 10
								|| unitInfoB[unitIndexB][16] > 13) {
							unitInfoB[unitIndexB][16] = 10;
						}
						unitInfoB[unitIndexB][16]++;
						unitInfoB[unitIndexB][10]++;
						if (unitInfoB[unitIndexB][16] > 13) {
							unitInfoB[unitIndexB][16] = 10;
						}
					} else {
						targetX = 0;
						targetY = 0;
						globalState = 16385;
					}
				}
			}
		}

		protected void drawSkill(Graphics graphics) {
			// Loads the image the first time it is needed. If loading fails, the field stays null
			// and the load is tried again on the next call.
			if (imageMap1 == null) {
				try {
					imageMap1 = Image.createImage("/skill.png");
				} catch (Exception e1) {
					System.out.println("SKILL_IMG error");
				}
			}
			int count;
			if (actionInfo[currentActionIndex][1] == 0) {
				count = 1;
			} else {
				count = 5;
			}
			int[][] is = new int[count][3];
			// The effect is drawn on every tile within the action's radius (actionInfo column 1)
			// around the cursor tile cameraCol/cameraRow.
			int[][] cells = rangeCells(cameraCol, cameraRow,
					actionInfo[currentActionIndex][1]);
			// Maps the action to an effect row. Action 15 and unlisted actions keep the previous
			// dialogIndex.
			switch (currentActionIndex) {
			case 0:
				dialogIndex = 1;
				break;
			case 1:
				dialogIndex = 11;
				break;
			case 2:
				dialogIndex = 12;
				break;
			case 3:
				dialogIndex = 13;
				break;
			case 4:
				dialogIndex = 1;
				break;
			case 5:
				dialogIndex = 11;
				break;
			case 6:
				dialogIndex = 12;
				break;
			case 7:
			case 8:
				dialogIndex = 8;
				break;
			case 9:
			case 10:
			case 11:
			case 12:
				dialogIndex = 9;
				break;
			case 13:
			case 14:
				dialogIndex = 3;
				break;
			case 16:
				dialogIndex = 2;
				break;
			case 17:
			case 18:
				dialogIndex = 4;
				break;
			case 19:
				dialogIndex = 6;
				break;
			case 20:
				dialogIndex = 5;
				break;
			case 21:
				dialogIndex = 7;
				break;
			case 22:
				dialogIndex = 0;
				break;
			default:
				break;
			}
			// Each effect has three frames in listA. For example, action 2 gives dialogIndex 12,
			// and with actionState 1 that gives row 37.
			int frameIndex = dialogIndex * 3 + actionState;
			for (int i = 0; i < cells.length; i++) {
				// A listA row holds an x and y pixel offset inside the tile, followed by the four
				// values passed to drawSpriteClipped. mapOffsetX/Y add the map scroll.
				drawSpriteClipped(
						graphics,
						imageMap1,
						cells[i][1] * 16 + listA[frameIndex][0] + mapOffsetX,
						cells[i][2] * 16 + listA[frameIndex][1] + mapOffsetY,
						listA[frameIndex][2], listA[frameIndex][3],
						listA[frameIndex][4], listA[frameIndex][5]);
			}
		}
	}
}
