/*
 * A full-screen grid game canvas hosted in a MIDlet keeps allied units, enemies, names and board
 * data in int tables and draws a help page, a deploy menu and unit info panels. The whole game is
 * saved as one record in the "Ress" store, and a one-byte music choice is kept in the "music"
 * store. saveGame writes fields in a fixed order and loadGame reads them back in that order,
 * calling loadMap between the chapter and the board data, so the two must change together. Unit
 * rows are shared by deploying, sorting, terrain damage, removal and saving; column 1 is the value
 * tested against zero and column 15 indexes names.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class GameMIDlet extends MIDlet {

	private Display display;
	private GameScreen canvas = new GameScreen(GameMIDlet.this, this);
	public static long currentTime = 0L;

	/**
	 * Canvas that holds the game state and does drawing, key handling, persistence and music; key
	 * codes -1 to -7 are the FullCanvas arrow and soft keys.
	 */
	public static class GameScreen extends FullCanvas implements Runnable {
		/**
		 * Number of leading entries in removeIds that removeDeadUnits consumes and then resets to
		 * zero.
		 */
		int pendingRemoveCount;
		int[] removeIds;
		Sound sound;
		private static final int TIME_LIMIT = 850;
		private Image nameImage;
		private Image barNameImage;
		/**
		 * Tone data handed to the Sound object on first playMusic.
		 */
		byte[] script;
		private int campCount;
		private int[][] boardData;
		private int coins;
		private Font font;
		public final int screenWidth;
		public final int screenHeight;
		private int elapsed;
		private boolean scrolling;
		/**
		 * Vertical translation of the help page, kept between 0 and -220 by updateScroll.
		 */
		private int scrollY;
		/**
		 * Which arrow key (-1 up, -2 down) the held scroll is following.
		 */
		private int pendingAction;
		private int cameraCol;
		private int cameraRow;
		private Image armsImage;
		private Image choiceImage;
		private Image spareImage;
		private Image spriteImage;
		/**
		 * Pixel offsets added to tile positions (tile times 16) when drawing, set by clampCamera.
		 */
		private int offsetX;
		private int offsetY;
		private byte mapWidth;
		private byte mapHeight;
		/**
		 * Indexed [row][column], matching units' columns 11 and 10.
		 */
		private byte[][] terrain;
		private int chapter;
		private final int[][] templates;
		private int allyLimit;// size of players' team
		private int unitCount;
		private int selectedUnit;
		private int spareValue;
		/**
		 * Rows of 18 ints: 7 identifies the unit, 9 selects a template, 10/11 are tile column/row,
		 * 14 is copied into 1 on deploy, 15 indexes names, 17 marks removal.
		 */
		private int[][] units;
		private int enemyCount;
		private int[][] enemies;
		/**
		 * Pairs of side code (768 ally, 256 enemy) and row index filled by collectTargets; its
		 * length is unitCount plus enemyCount.
		 */
		private int[][] enemyPositions;
		private int eventCount;
		private String[] names;
		private int nameCount;
		/**
		 * Number of units that must be deployed before the deploy menu finishes; deployed counts
		 * those chosen so far.
		 */
		private int extraActors;
		private int deployed;
		/**
		 * Cursor slot 0 to 2 within the three visible portraits; selectedIndex always equals
		 * firstVisible plus this slot.
		 */
		private int moveCounter;
		private int selectedIndex;
		private int firstVisible;
		/**
		 * True when music is enabled; read from and written to the "music" store.
		 */
		private boolean loaded;
		private int nextState;
		private static final int MAX_LEVEL = 10;
		private static final int FLAG_ACTIVE = 16384;
		private static final int FLAG_ONE = 1;

		/**
		 * Compares the selected unit's column 6 with column 6 of the template chosen by its column
		 * 9; when reached, it sets nextState and returns true without calling advanceTurn2 or
		 * checkTriggers, otherwise both run in that order.
		 */
		protected boolean checkVictory() {

			if (units[selectedUnit][6] >= templates[units[selectedUnit][9]][6]) {
				nextState = 8973;
				return true;
			}
			advanceTurn2();
			checkTriggers();
			
			return false;
		}

		protected boolean saveGame() {
			ByteArrayOutputStream outputStream = null;
			RecordStore recordStore = null;
			DataOutputStream dataOutputStream = null;
			boolean bl = true;
			try {

				// The true flag creates the store on first save.
				recordStore = RecordStore.openRecordStore("Ress", true);
				outputStream = new ByteArrayOutputStream();
				dataOutputStream = new DataOutputStream(outputStream);
				// Layout: 20x18 unit ints, 15x17 enemy ints, name count then UTF names, coins,
				// campCount, chapter, 20x8 board ints, then five counters; loadGame reads the same
				// sequence.
				for (int row = 0; row < 20; row++) {
					for (int col = 0; col < 18; col++) {
						dataOutputStream.writeInt(units[row][col]);
					}
				}
		
				for (int j = 0; j < 15; j++) {
					for (int i = 0; i < 17; i++) {
						dataOutputStream.writeInt(enemies[j][i]);
					}
				}
		
				dataOutputStream.writeInt(nameCount);
				for (int index = 0; index < nameCount; index++) {
					dataOutputStream.writeUTF(names[index]);
				}
				dataOutputStream.writeInt(coins);
				dataOutputStream.writeInt(campCount);
				dataOutputStream.writeInt(chapter);

				for (int k = 0; k < 20; k++) {
					for (int l = 0; l < 8; l++) {
						dataOutputStream.writeInt(boardData[k][l]);
					}
				}
		
				dataOutputStream.writeInt(unitCount);
				dataOutputStream.writeInt(enemyCount);// number of opponents
				dataOutputStream.writeInt(selectedUnit);
				dataOutputStream.writeInt(elapsed);
				dataOutputStream.writeInt(allyLimit);// size of players' team

				byte[] byteArray = outputStream.toByteArray();

				// Deleting and recreating the store leaves exactly one record, so loadGame can
				// always read record id 1.
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore("Ress");
				recordStore = RecordStore.openRecordStore("Ress", true);
				recordStore.addRecord(byteArray, 0, byteArray.length);

				dataOutputStream.close();
				outputStream.close();
				recordStore.closeRecordStore();
			} catch (RecordStoreFullException e) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception ex) {
				}
				bl = false;
			} catch (Exception ex) {
			}
			return bl;
		}

		protected boolean loadGame() {
			byte[] recordData = null;
			RecordStore recordStore = null;
			try {
				recordStore = RecordStore.openRecordStore("Ress", true);
				// An empty store is the only case that returns false.
				if (recordStore.getNumRecords() == 0) {
					recordStore.closeRecordStore();
					return false;
				}
				recordData = new byte[recordStore.getRecordSize(1)];
				recordStore.getRecord(1, recordData, 0);
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordData);
				DataInputStream dataDis = new DataInputStream(byteArrayInputStream);
		
				for (int j = 0; j < 20; j++) {
					for (int i = 0; i < 18; i++) {
						units[j][i] = dataDis.readInt();
					}
				}
		
				for (int row = 0; row < 15; row++) {
					for (int col = 0; col < 17; col++) {
						enemies[row][col] = dataDis.readInt();
					}
				}
		
				nameCount = dataDis.readInt();
				if (names != null) {
					names = null;
				}
				// The array always has 25 slots regardless of the saved count.
				names = new String[25];
				for (int index = 0; index < nameCount; index++) {
					names[index] = dataDis.readUTF();
				}
		
				coins = dataDis.readInt();
				campCount = dataDis.readInt();
				chapter = dataDis.readInt();
		
				// The map for the chapter is loaded before board data is read, so the board read
				// afterwards is not replaced by it.
				loadMap(chapter);
		
				if (boardData != null) {
					boardData = null;
				}
				boardData = new int[20][8];
				for (int row = 0; row < 20; row++) {
					for (int col = 0; col < 8; col++) {
						boardData[row][col] = dataDis.readInt();
					}
				}
		
				unitCount = dataDis.readInt();
				enemyCount = dataDis.readInt();
				selectedUnit = dataDis.readInt();
				elapsed = dataDis.readInt();
				allyLimit = dataDis.readInt();
				recordStore.closeRecordStore();
				dataDis.close();
				byteArrayInputStream.close();
			} catch (Exception ex) {
			}

			// The camera starts on the first unit's tile.
			cameraCol = units[0][10];
			cameraRow = units[0][11];

			return true;
		}

		/** Keeps the camera view inside the map area */
		protected void clampCamera() {
			// Puts the camera tile 64 px (four tiles) from the top-left, then clamps to the
			// 176x208 screen. Example: cameraCol 10 gives -96; with mapWidth 15 the limit is
			// 176-240 = -64, so offsetX becomes -64.
			offsetX = 64 - cameraCol * 16;
			offsetY = 64 - cameraRow * 16;
			if (offsetX > 0)
				offsetX = 0;
			if (offsetY > 0)
				offsetY = 0;
			if (offsetX < 176 - mapWidth * 16)
				offsetX = 176 - mapWidth * 16;
			if (offsetY < 208 - mapHeight * 16)
				offsetY = 208 - mapHeight * 16;
		}

		protected void drawHelp(Graphics graphics) {

			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			graphics.setColor(0xffffff);
			graphics.setFont(font);
			// Translating by scrollY shifts every line together, so lines are placed at multiples
			// of the font height and scroll as one page.
			graphics.translate(0, scrollY);
			graphics.drawString("水浒后传", 70, 5, 0);
			graphics.drawString("游戏主要以讲述水浒群雄与岳飞",
					0, 2 * font.getHeight(), 0);
			graphics.drawString("一起抵抗金兵为游戏主线。以战",
					0, 3 * font.getHeight(), 0);
			graphics.drawString("棋类回合制关卡的形式来表达。",
					0, 4 * font.getHeight(), 0);

			graphics.drawString("加入各种事件与人物对白使战斗",
					0, 5 * font.getHeight(), 0);

			graphics.drawString("再不乏味，更多乐趣。",
					0, 6 * font.getHeight(), 0);

			graphics.drawLine(0, 8 * font.getHeight() + 2, screenWidth,
					8 * font.getHeight() + 2);

			graphics.drawString("游戏帮助", 68, 9 * font.getHeight(),
					0);
			graphics.drawString("方向键控制上下左右，数字5键",
					0, 10 * font.getHeight(), 0);
			graphics.drawString("查目标属性。左软键,OK键调出",
					0, 11 * font.getHeight(), 0);
			graphics.drawString("菜单,确定。右软键取消,返回。",
					0, 12 * font.getHeight(), 0);
			graphics.drawString("光标在人物头上按左软键调出行",
					0, 13 * font.getHeight(), 0);
			graphics.drawString("动菜单。光标在地图上按左软键",
					0, 14 * font.getHeight(), 0);
			graphics.drawString("，调出系统菜单。",
					0, 15 * font.getHeight(), 0);

			graphics.drawLine(0, 16 * font.getHeight() + 2, screenWidth,
					16 * font.getHeight() + 2);
			graphics.drawString("星河工作室", 68, 17 * font.getHeight(),
					0);
			graphics.drawString("www.gamestudio.example",
					0, 18 * font.getHeight(), 0);
			graphics.drawString("support@gamestudio.example", 0,
					19 * font.getHeight(), 0);
			graphics.drawString("客服电话", 68, 20 * font.getHeight(),
					0);
			graphics.drawString("0000-00000000", 0,
					21 * font.getHeight(), 0);

		}

		/**
		 * Places characters one by one, wrapping when the running width reaches 170 px; the x
		 * argument is not used and each line starts at x 0.
		 */
		protected void drawWrappedText(Graphics g, String s, int x, int y) {
			int row = 0;
			int ty = 0;
			g.setColor(0xffffff);
			g.setFont(font);
			char text[] = new char[s.length()];
			s.getChars(0, s.length(), text, 0);
			for (int i = 0; i < text.length; i++) {
				char c = text[i];
				// The width is added before drawing, so each character is drawn at the sum of
				// widths up to and including itself.
				ty += font.charWidth(c);
				if (ty >= 170) {
					y += font.getHeight();
					ty = 0;
					row = 0;
				}
				// Anchor 20 is TOP | LEFT.
				g.drawChar(c, ty, y, 20);
			}
		}

		/**
		 * Arrow keys start scrolling that lasts until keyReleased; the right soft key resets the
		 * page to the top and changes nextState.
		 */
		protected void handleCommand(int type) {
			switch (type) {
			case -2:
				scrolling = true;
				pendingAction = -2;
				break;
			case -1:
				scrolling = true;
				pendingAction = -1;
				break;
			case -7:// exit
				scrollY = 0;
				nextState = 4096;
				break;
			}

		}

		protected void updateScroll() {
			if (scrolling == false)
				return;
			// Moves 5 px per call: up stops at 0, down stops at -220 (44 steps from 0).
			if (pendingAction == -1 && scrollY < 0) {
				scrollY += 5;
			}
			if (pendingAction == -2) {
				if (scrollY > -220) {
					scrollY -= 5;
				}
			}

		}

		protected void keyReleased(int keyCode) {
			// Any key release stops scrolling, so scrolling only runs while a key is held.
			scrolling = false;
		}

		protected void drawUnitSprite(Graphics graphics, int type, int index) {
			if (spriteImage == null) {
				try {
					spriteImage = Image.createImage("/sta.png");
				} catch (Exception e) {
				}
			}
			// 768 marks an ally row and 256 an enemy row, the same codes used by collectTargets
			// and findReadyUnit; column 1 is drawn one tile above the unit.
			switch (type) {

			case 768:
				drawNumber(graphics, units[index][1], units[index][10]
						* 16 + offsetX, units[index][11] * 16
						+ offsetY - 16);
				break;
			case 256:
				drawNumber(graphics, enemies[index][1], enemies[index][10]
						* 16 + offsetX, enemies[index][11] * 16
						+ offsetY - 16);
				break;
			}

		}

		protected void stopMusic() {
			if (sound != null) {
				// Clearing loaded also stops playMusic from restarting until showNotify reads the
				// setting again.
				loaded = false;
				sound.stop();
			}
		}

		protected void playMusic() {

			if (sound == null)
				sound = new Sound(script, 1);
			// Plays only when music is on and the sound is in the stopped state, so repeated calls
			// do not restart a running tune; 250 is the loop count.
			if (loaded && (sound.getState() == 1)) {
				int ln = (250);
				sound.play(ln);
			}
		}

		protected void hideNotify() {

		}

		protected void showNotify() {
			// The stored music choice is reread each time the canvas is shown.
			loaded = loadMusicSetting();
		}

		protected void drawUnitInfo(Graphics graphics, int index) {
			if (armsImage == null) {
				try {
					armsImage = Image.createImage("/arms.png");
				} catch (Exception e) {
				}
			}
			if (nameImage == null) {
				try {
					nameImage = Image.createImage("/name.png");
				} catch (Exception e) {
				}
			}
			if (barNameImage == null) {
				try {
					barNameImage = Image.createImage("/bname.png");
				} catch (Exception e) {
				}
			}
			// Template column 9 groups 0–4, 5–8, 9–12 and 13–16 pick 16x24 frames at x 0, 48, 16
			// and 32 of arms.png.
			switch (units[index][9]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				drawSpriteClipped(graphics, armsImage, 41, 91, 0, 0, 16, 24);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				drawSpriteClipped(graphics, armsImage, 41, 91, 16 * 3, 0, 16,
						24);
				break;
			case 9:
			case 10:
			case 11:
			case 12:
				drawSpriteClipped(graphics, armsImage, 41, 91, 16, 0, 16, 24);
				break;

			case 13:
			case 14:
			case 15:
			case 16:
				drawSpriteClipped(graphics, armsImage, 41, 91, 16 * 2, 0, 16,
						24);
				break;

			}

			// Column 7 is one-based: a value of 3 selects the 11-px strip at y 22.
			drawSpriteClipped(graphics, nameImage, 33, 119, 0,
					(units[index][7] - 1) * 11, 35, 11);

			drawSpriteClipped(graphics, barNameImage, 33, 135, 0,
					(units[index][9]) * 11, 35, 11);
			// Each value is drawn at two x positions on the same row.
			drawNumber(graphics, units[index][2], 33 + 73, 96);
			drawNumber(graphics, units[index][2], 33 + 100, 96);

			drawNumber(graphics, units[index][14], 33 + 73, 116);

			drawNumber(graphics, units[index][14], 33 + 100, 116);

			drawNumber(graphics, units[index][3], 33 + 73, 135);

			drawNumber(graphics, units[index][3], 33 + 100, 135);

			drawNumber(graphics, units[index][5], 33 + 77, 156);

			drawNumber(graphics, units[index][5], 33 + 101, 156);
		}

		protected void drawDeployMenu(Graphics graphics) {
			if (choiceImage == null) {
				try {
					choiceImage = Image.createImage("/cho.png");
				} catch (Exception e) {
				}
			}
			graphics.setColor(0);
			graphics.drawImage(choiceImage, 20, 45, 0);
			graphics.setColor(0xffff00);
			// At most three portraits are shown, starting at firstVisible.
			int it = (allyLimit) < 3 ? allyLimit : 3;
			for (int j = firstVisible; j < (firstVisible + it); j++) {
				drawPortrait(graphics, 33 + 11 + (j - firstVisible) * 33, 51 + 5,
						units[j][7]);
				// A yellow outline marks units already deployed (column 1 above zero); the wider
				// rectangle is the cursor slot.
				if (units[j][1] > 0) {
					graphics.drawRect(33 + 10 + (j - firstVisible) * 33, 51 + 4,
							25, 25);
				}
			}
			graphics.drawRect(33 + 9 + moveCounter * 33, 51 + 3, 25 + 2,
					25 + 2);
			graphics.setColor(0xffffff);
			graphics.setFont(font);
			graphics.setColor(0xffa800);

			graphics.drawString("出场武将", 65, 14, 0);
			graphics.setColor(0);
			// Black boxes paint over the left or right edge marks when the list cannot scroll
			// further that way.
			if (firstVisible == 0) {
				graphics.fillRect(33, 63, 4, 7);
			}
			if (firstVisible + 3 >= allyLimit) {
				graphics.fillRect(137, 63, 4, 7);
			}
			drawNumber(graphics, deployed, 33 + 7, 105 + 45);
			drawNumber(graphics, extraActors, 33 + 20, 105 + 45);
			drawUnitInfo(graphics, selectedIndex);

		}

		protected void handleDeployKey(int keyCode) {
			switch (keyCode) {
			case -7:
				// Undeploying only decrements the count if the unit was deployed.
				if (units[selectedIndex][1] > 0) {
					units[selectedIndex][1] = 0;
					deployed--;
				}
				break;
			case -6:
			case -5:
				// Deploying restores column 1 from column 14; when the required count is reached,
				// units are sorted so deployed ones come first, then the state changes.
				if (deployed < (extraActors) && units[selectedIndex][1] <= 0) {
					deployed++;
					units[selectedIndex][1] = units[selectedIndex][14];
				}

				if (deployed == (extraActors)) {

					sortUnits();
					nextState = 16385;
				}
				break;
			case -4:
			case -2:
				// The cursor moves within three slots first, then the window scrolls. Example with
				// allyLimit 5: three presses give slot 2 and index 2; a fourth gives firstVisible
				// 1 and index 3.
				if (moveCounter < 2
						&& selectedIndex < (allyLimit - 1)) {
					moveCounter++;
					selectedIndex++;
				} else if (selectedIndex < (allyLimit - 1)) {
					firstVisible++;
					selectedIndex++;
				}
				break;
			case -3:
			case -1:
				if (moveCounter > 0) {
					moveCounter--;
					selectedIndex--;
				} else if (firstVisible > 0 && moveCounter == 0) {
					firstVisible--;
					selectedIndex--;
				}
				break;
			}
		}

		/**
		 * Bubble sort, descending by column 1, over the first allyLimit rows, swapping whole
		 * 18-int rows through cache; equal values are never swapped, so their order is kept.
		 */
		protected void sortUnits() {
			int[] cache = new int[18];
			for (int i = 0; i < allyLimit; i++) {
				for (int j = 0; j < allyLimit - i - 1; ++j) {
					if (units[j][1] < units[j + 1][1]) {
						System.arraycopy(units[j], 0, cache, 0, cache.length);

						System.arraycopy(units[j + 1], 0, units[j], 0,
								cache.length);

						System.arraycopy(cache, 0, units[j + 1], 0,
								cache.length);
					}
				}
			}

		}

		protected boolean collectTargets() {
			int ghts = 0;
			eventCount = 0;
			if (enemyPositions != null) {
				enemyPositions = null;
			}
			// Sized for the case where every unit stands on such a tile.
			enemyPositions = new int[(unitCount + enemyCount)][2];
			for (int i = 0; i < unitCount; i++) {
				// Terrain value 50 costs 15 from column 1, floored at 0: 10 becomes 0 and 40
				// becomes 25.
				if (terrain[units[i][11]][units[i][10]] == 50) {
					units[i][1] = units[i][1] - 15;
					if (units[i][1] < 0) {
						units[i][1] = 0;
					}

					enemyPositions[eventCount][0] = 768;
					enemyPositions[eventCount][1] = i;
					eventCount++;
				}
			}

			for (int i = 0; i < enemyCount; i++) {
				if (terrain[enemies[i][11]][enemies[i][10]] == 50) {
					enemies[i][1] = enemies[i][1] - 15;
					if (enemies[i][1] < 0) {
						enemies[i][1] = 0;
					}
					enemyPositions[eventCount][0] = 256;
					enemyPositions[eventCount][1] = i;
					eventCount++;
				}
			}

			if (eventCount == 0) {
				return false;
			}
			return true;
		}

		/**
		 * Removes at most one unit per call: the last ally with column 1 at or below zero,
		 * replaced by the last such enemy if one exists because enemies are scanned second.
		 */
		protected boolean findReadyUnit() {
			boolean bl = false;
			int cXu = 3;// 3 means no unit found
			int attackID = 0;
			int i = 0;
			for (i = 0; i < unitCount; i++) {
				if (units[i][1] <= 0) {
					attackID = i;
					cXu = 768;
				}
			}

			for (i = 0; i < enemyCount; i++) {
				if (enemies[i][1] <= 0) {
					attackID = i;
					cXu = 256;
				}
			}
			if (cXu != 3) {
				removeUnit(attackID, cXu);
				bl = true;
			}
			return bl;
		}

		/**
		 * For each id, matching rows are removed by shifting later rows up; name indexes above the
		 * removed one drop by one so column 15 still points at the right name.
		 */
		protected void removeDeadUnits() {
			int i = 0;
			int j = 0;
			for (i = 0; i < pendingRemoveCount; i++) {
				for (j = 0; j < allyLimit; j++) {
					if (units[j][7] == removeIds[i]) {
						int nix = units[j][15];
						for (int k = j; k < allyLimit; k++) {
							// Copies row k+1 for k up to allyLimit-1, so it needs allyLimit below
							// the 20 rows of units.
							System.arraycopy(units[k + 1], 0, units[k], 0, 18);
						}
						for (int k = 0; k < allyLimit; k++) {
							if (units[k][15] > nix) {
								units[k][15]--;
							}
						}
						for (int k = nix; k < nameCount - 1; k++) {
							names[k] = names[k + 1];
						}
						nameCount--;
						allyLimit--;
						i--;
					}
				}
			}
			pendingRemoveCount = 0;
		}

		protected void removeFlaggedUnits() {
			int i = 0;
			int j = 0;
			// Decrementing i after a removal rechecks the row that was shifted into position i.
			for (i = 0; i < allyLimit; i++) {
				if (units[i][17] == FLAG_ONE) {
					int nix = units[i][15];
					for (int k = i; k < allyLimit; k++) {
						System.arraycopy(units[k + 1], 0, units[k], 0, 18);
					}
					j = 0;
					while (j < allyLimit) {
						if (units[j][15] > nix) {
							units[j][15]--;
						}
						j++;
					}
					for (j = nix; j < nameCount - 1; j++) {
						names[j] = names[j + 1];
					}
					nameCount--;
					allyLimit--;
					i--;

				}
			}
		}

		protected void saveMusicSetting() {
			RecordStore recordStore = null;
			byte[] data = new byte[1];
			if (loaded) {
				data[0] = 1;
			} else {
				data[0] = 0;
			}
			try {
				recordStore = RecordStore.openRecordStore("music", true);
				// Overwrites record 1 when it exists, so the store keeps a single byte: 1 on, 0
				// off.
				if(recordStore.getNumRecords()!=0){
					recordStore.setRecord(1, data, 0, data.length);
				}else{
					recordStore.addRecord(data, 0, data.length);
				}
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}

		protected boolean loadMusicSetting() {
			boolean isMusic=false;
			RecordStore recordStore=null;
			byte [] data=new byte[1];
			
			try {
				recordStore = RecordStore.openRecordStore("music", true);
				// An empty store means music is on by default; any exception returns false.
				if(recordStore.getNumRecords()==0){
					isMusic=true;
				}else{
					recordStore.getRecord(1, data, 0);
					if(data[0]==1){
						isMusic=true;
					}else{
						isMusic=false;
					}
				}
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
			return isMusic;
		}
	}
}
