/*
 * Runs a turn-based tile tactics game on a Nokia full-screen canvas. The nested GameScreen turns
 * key codes into changes to a cursor, a scrolled map view, unit rows and a numeric next state.
 * Each handler serves one screen mode and never draws or switches modes itself: it writes
 * nextState and leaves the switch to whoever reads it. The handlers share the cursor (cameraCol,
 * cameraRow), the pixel scroll (offsetX, offsetY), the selected unit and the text paging fields.
 * They expect a set order: handleMoveKey picks a ready unit and records its start cell,
 * handleUnitKey moves it, handleTargetKey aims an action and can undo the move, and the text
 * handlers page dialogue until it ends.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet{
	
    boolean firstStart=true;
	private Display display;
    /**
     * The canvas is built once, when the MIDlet instance is created, and receives this MIDlet for
     * both constructor arguments.
     */
    private GameScreen screen = new GameScreen(this, this);
    /**
     * These are shared static timers. Handlers copy currentTime into lastTick when a target is
     * confirmed, when a save fails and when a load is tried, so any elapsed time measured from
     * lastTick restarts at those moments.
     */
    public static long lastTick=0;
    public static long currentTime=0;
    
	/**
	 * All handlers below share this canvas's fields. Key codes follow the FullCanvas convention:
	 * -1 up, -2 down, -3 left, -4 right, -5 and -6 confirm, -7 cancel. 42 is '*' and 53 is '5'.
	 */
	public static class GameScreen extends FullCanvas implements Runnable{
		
        /**
         * This is the pixel width at which updateDialog starts a new page. updateTextScroll uses a
         * fixed 330 and updateDialogWide a fixed 428 instead.
         */
        private int lineWidth;
        private Image bufferImage;
        private Font font;
        /**
         * textChars holds the whole message. textOffset is the index of the first character on the
         * current page, and textLength is how many characters of that page are shown so far. The
         * paging handlers only reset textLength and never increase it.
         */
        private char[] textChars;
        private int textOffset;
        private int textLength;
        private int portraitIndex;
        /**
         * This seed picks the dialogue line group. getDialogLine is called with the same seed for
         * parts 0, 1 and 2 across the stages of one exchange.
         */
        int dialogSeed;
        private int frameCounter;
        /**
         * The cursor is held in map tile coordinates, not screen coordinates. Its on-screen pixel
         * position is 16 * cameraCol + offsetX and 16 * cameraRow + offsetY.
         */
        private int cameraCol;
        private int cameraRow;
        private Image backgroundImage;
        private Image menuBackground;
        private Image cursorImage;
        private int menuIndex;
        private int actionIndex;
        private static final int MODE_NONE = 0;
        private int optionIndex;
        private Image spriteImage;
        int sceneStep;
        /**
         * These are the map scroll in pixels. The handlers here only move them in steps of 16 and
         * never raise them above 0. Their lower limits are 176 - 16 * mapWidth and 208 - 16 *
         * mapHeight.
         */
        private int offsetX;
        private int offsetY;
        private byte mapWidth;
        private byte mapHeight;
        /**
         * These hold the selected unit's column and row as recorded by handleMoveKey when the unit
         * is picked. handleTargetKey's cancel writes them back, which undoes a move.
         */
        private int byteIndex;
        private int moveDy;
        private int unitCount;
        private int selectedUnit;
        private int enemyIndex;
        /**
         * This is a reference to a row of units or enemies, not a copy. Writes through
         * units[selectedUnit] therefore show up here at once.
         */
        private int[] selectedUnitData;
        /**
         * Each row is one unit. The code reads [5] as movement range, [7] as portrait, [9] as
         * class index into classTable, [10] and [11] as column and row, [12] as the ready flag (1
         * ready, -1 acted), and [15] as index into names.
         */
        private int[][] units;
        private int enemyCount;
        /**
         * Enemy rows use the same layout as units. Dialogue also reads [13], and [1] is cut to
         * four fifths when [13] matches battleRound.
         */
        private int[][] enemies;
        private static final int STEP_NONE = 0;
        private int battleRound;
        private static final int DEFAULT_COUNT = 3;
        private String[] names;
        /**
         * There is one row per actionId. Column 0 is the Manhattan reach that handleTargetKey
         * allows the cursor from the acting unit.
         */
        private final int[][] moveTable;
        /**
         * There is one row per class. Column 0 is the number of commands, and columns 1 to that
         * count hold action ids, so command indices start at 1.
         */
        private final int[][] classTable;
        private int phaseCounter;
        private int actionId;
        /**
         * Every handler flips this with the '*' key, but only handleMoveKey also persists it,
         * through saveMusicSetting.
         */
        private boolean loaded;
        /**
         * The handlers only write this value. Its low four bits also select the stage in
         * updateTextScroll.
         */
        private int nextState;
		
		/**
		 * Handles the four-entry action menu of the selected unit. Up and down keep actionIndex in
		 * 0..3, and any confirm resets it to 0, so the menu reopens on its first entry.
		 */
		protected void handleActionKey(final int key) {//操作菜单按键
            switch (key) {
                // Puts the cursor back on the unit's cell, read through selectedUnitData, which is
                // the same array as units[selectedUnit].
                case -7: {//软键2，表示取消
                    this.actionIndex = 0;
                    this.cameraCol = selectedUnitData[10];
                    this.cameraRow = selectedUnitData[11];
                    this.nextState = 8965;
                    break;
                }
                case -5:
                case -6: {//确认当前菜单项
                    switch (this.actionIndex) {
                        case 0://0消息
                            this.nextState = 8961;
                            break;
                        // Sets the same actionId 22 and state 8962 that handleUnitKey sets when an
                        // enemy is next to the unit's new cell. handleTargetKey treats 22 as a
                        // plain queueAttack.
                        case 1: {//1移动
                            this.phaseCounter = 0;
                            this.actionId = 22;
                            this.nextState = 8962;
                            break;
                        }
                        case 2: {//2物品栏，职业有可用指令时才进入
                            // A class whose command count is 0 leaves nextState unchanged, so
                            // confirming this entry then only resets actionIndex.
                            if (this.classTable[this.units[this.selectedUnit][9]][0] > 0) {
                                this.phaseCounter = 0;
                                this.nextState = 8964;
                            }
                            break;
                        }
                        case 3: {//3结束本单位行动
                            // Ends only this unit's action: restoreHealth with 768, then state
                            // 8965, then advanceTurn2.
                            this.restoreHealth(this.selectedUnit, 768);
                            this.nextState = 8965;
                            this.advanceTurn2();
                            break;
                        }
                    }
                    this.actionIndex = 0;//重置
                    break;
                }
                case -2: {//下
                    if (this.actionIndex < 3) {
                        ++this.actionIndex;
                        break;
                    }
                    break;
                }
                case -1: {//上
                    if (this.actionIndex > 0) {
                        --this.actionIndex;
                        break;
                    }
                    break;
                }
                case 42: {//* 键切换开关
                    if (this.loaded) {
                        this.loaded = false;
                        break;
                    }
                    this.loaded = true;
                    break;
                }
            }
        }
		
		/**
		 * Handles the selected unit's command list. Example: a classTable row {3, a, b, c} lets
		 * optionIndex run from 1 to 3, and confirming at 2 makes b the actionId.
		 */
		protected void handleOptionKey(final int action) {//物品栏按键
            switch (action) {
                case -7: {//软键2，表示取消
                    // Cancel resets both menu cursors and returns to 8960, the state handleMoveKey
                    // sets when it picks a unit.
                    this.optionIndex = 1;
                    this.actionIndex = 0;
                    this.nextState = 8960;
                    break;
                }
                case -6:
                case -5: {//确认所选指令
                    this.actionId = this.classTable[this.units[this.selectedUnit][9]][this.optionIndex];//按职业取对应的指令集，再按行索引取具体指令
                    this.optionIndex = 1;
                    // Action 15 gets its own state 8970. handleTargetKey also treats 15 apart,
                    // starting a dialogue instead of an attack.
                    if (this.actionId == 15) {
                        this.nextState = 8970;
                        break;
                    }
                    this.nextState = 8963;
                    break;
                }
                case -2: {//下
                    // The upper bound is the count in column 0, and the lower bound below is 1, so
                    // column 0 itself is never chosen.
                    if (this.optionIndex < this.classTable[this.units[this.selectedUnit][9]][0]) {
                        ++this.optionIndex;
                        break;
                    }
                    break;
                }
                case -1: {//上
                    if (this.optionIndex > 1) {
                        --this.optionIndex;
                        break;
                    }
                    break;
                }
                case 42: {//* 键切换开关
                    if (this.loaded) {
                        this.loaded = false;
                        break;
                    }
                    this.loaded = true;
                    break;
                }
            }
        }

		/**
		 * Moves the free map cursor, selects a ready unit or opens a unit's details. The cursor
		 * moves on its own until it reaches the edge band of the screen; from there each press
		 * also scrolls the map 16 pixels, keeping the cursor at the same screen position.
		 */
		protected void handleMoveKey(final int action) {
            switch (action) {
                case -5:
                case -6: {
                    boolean flag = false;
                    // menuIndex is reset before the scan whether or not a unit is found, so
                    // paintMenu and handleMenuKey2 start from entry 0 next time.
                    this.menuIndex = 0;
                    for (int i = 0; i < this.unitCount; ++i) {
                        if (this.units[i][10] == this.cameraCol) {
                            if (this.units[i][11] == this.cameraRow) {
                                // Only units whose ready flag is 1 can be picked. If several share
                                // the cell, the last one in the array wins, and its start cell is
                                // saved in byteIndex and moveDy for undo.
                                if (this.units[i][12] == 1) {
                                    this.selectedUnit = i;
                                    this.selectedUnitData = this.units[i];
                                    this.byteIndex = this.units[this.selectedUnit][10];
                                    this.moveDy = this.units[this.selectedUnit][11];
                                    flag = true;
                                    this.nextState = 8960;
                                }
                            }
                        }
                    }
                    // An empty cell, or one holding only acted units or enemies, leads to state
                    // 8974.
                    if (!flag) {
                        this.nextState = 8974;
                        break;
                    }
                    break;
                }
                case -4: {//右
                    // Example: with offsetX 0, cursor column 9 is at x 144 and simply moves to
                    // column 10 (x 160). The next press finds x equal to 160 and, if offsetX is
                    // above 176 - 16 * mapWidth, moves to column 11 while offsetX drops to -16, so
                    // the cursor stays at x 160.
                    if (16 * this.cameraCol + this.offsetX <= 144) {
                        ++this.cameraCol;
                        break;
                    }
                    if (16 * this.cameraCol + this.offsetX == 160 && this.offsetX > 176 - 16 * this.mapWidth) {
                        ++this.cameraCol;
                        this.offsetX -= 16;
                        break;
                    }
                    break;
                }
                case -3: {//左
                    // Mirrors the right key. The cursor moves freely while its screen x is at
                    // least 16, and at x 0 or less the map scrolls back as long as offsetX is
                    // below 0.
                    if (16 * this.cameraCol + this.offsetX >= 16) {
                        --this.cameraCol;
                        break;
                    }
                    if (16 * this.cameraCol + this.offsetX <= 0 && this.offsetX < 0) {
                        --this.cameraCol;
                        this.offsetX += 16;
                        break;
                    }
                    break;
                }
                case -2: {//下
                    // A press at screen y 192 still moves freely to y 208. After that y exceeds
                    // 192, so each further press scrolls while offsetY is above 208 - 16 *
                    // mapHeight.
                    if (16 * this.cameraRow + this.offsetY <= 192) {
                        ++this.cameraRow;
                        break;
                    }
                    if (16 * this.cameraRow + this.offsetY > 192 && this.offsetY > 208 - 16 * this.mapHeight) {
                        ++this.cameraRow;
                        this.offsetY -= 16;
                        break;
                    }
                    break;
                }
                case -1: {//上
                    // The cursor moves freely while screen y is above 16. At 16 or less it scrolls
                    // the map down by 16, but only while offsetY is negative.
                    if (16 * this.cameraRow + this.offsetY > 16) {
                        --this.cameraRow;
                        break;
                    }
                    if (16 * this.cameraRow + this.offsetY <= 16 && this.offsetY < 0) {
                        --this.cameraRow;
                        this.offsetY += 16;
                        break;
                    }
                    break;
                }
                case 42: {//* 键切换开关并保存设置
                    if (this.loaded) {
                        this.loaded = false;
                    }
                    else {
                        this.loaded = true;
                    }
                    // This is the only handler that saves the toggle.
                    this.saveMusicSetting();
                    break;
                }
                // Units are scanned before enemies, so an enemy on the same cell replaces the unit
                // in selectedUnitData. If nothing is under the cursor, nextState does not change.
                case 53: {//5键：选中光标处的单位以查看
                    for (int i = 0; i < this.unitCount; ++i) {
                        if (this.units[i][10] == this.cameraCol) {
                            if (this.units[i][11] == this.cameraRow) {
                                this.selectedUnitData = this.units[i];
                                this.nextState = 8966;
                            }
                        }
                    }
                    for (int i = 0; i < this.enemyCount; ++i) {
                        if (this.enemies[i][10] == this.cameraCol) {
                            if (this.enemies[i][11] == this.cameraRow) {
                                this.selectedUnitData = this.enemies[i];
                                this.nextState = 8966;
                            }
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Draws the five-entry map menu, loading both images the first time they are needed.
         */
        private void paintMenu(final Graphics g) {
            if (this.menuBackground == null) {
                try {
                    this.menuBackground = Image.createImage("/menut.png");
                }
                catch (Exception e) {
                    // A failed load leaves the field null, so the next call tries to load it
                    // again.
                    System.out.println("MAP_MENU_IMG error");
                }
            }
            if (this.cursorImage == null) {
                try {
                    this.cursorImage = Image.createImage("/glave.png");
                }
                catch (Exception e) {
                    System.out.println("GLAVE_IMG error");
                }
            }
            g.drawImage(this.menuBackground, 10, 10, 0);
            // The cursor y is 17 + 10 * menuIndex, so entry 3 is drawn at 47. An index outside
            // 0..4 draws no cursor.
            switch (this.menuIndex) {
                case 0: {
                    g.drawImage(this.cursorImage, 2, 17, 0);
                    break;
                }
                case 1: {
                    g.drawImage(this.cursorImage, 2, 27, 0);
                    break;
                }
                case 2: {
                    g.drawImage(this.cursorImage, 2, 37, 0);
                    break;
                }
                case 3: {
                    g.drawImage(this.cursorImage, 2, 47, 0);
                    break;
                }
                case 4: {
                    g.drawImage(this.cursorImage, 2, 57, 0);
                    break;
                }
            }
        }

        /**
         * Handles the five-entry menu drawn by paintMenu. Up and down clamp menuIndex to 0..4 to
         * match its cursor rows.
         */
        private void handleMenuKey2(final int key) {
            switch (key) {
                case -7: {
                    this.nextState = 8965;
                    break;
                }
                case -6:
                case -5: {
                    switch (this.menuIndex) {
                        case 0: {
                            // Entry 0 ends the turn for all units still ready, calling
                            // restoreHealth on each, then calls advanceTurn2 once. It does not set
                            // nextState itself.
                            for (int i = 0; i < this.unitCount; ++i) {
                                if (this.units[i][12] == 1) {
                                    this.restoreHealth(i, 768);
                                }
                            }
                            this.advanceTurn2();
                            break;
                        }
                        case 1: {
                            this.nextState = 8965;
                            break;
                        }
                        case 2: {
                            // A successful save returns to 8965. A failed one goes to 49152 and
                            // restarts lastTick.
                            if (this.saveGame()) {
                                this.nextState = 8965;
                                break;
                            }
                            this.nextState = 49152;
                            lastTick=currentTime;
                            break;
                        }
                        case 3: {
                            // lastTick restarts whatever the load result. A failed load goes to
                            // 8980 and a successful one to 8975.
                            if (!this.loadGame()) {
                            	lastTick=currentTime;
                                this.nextState = 8980;
                                break;
                            }
                            lastTick=currentTime;
                            this.nextState = 8975;
                            break;
                        }
                        case 4: {
                            // sceneStep is cleared before entering 4096, so that state starts from
                            // step 0.
                            this.sceneStep = 0;
                            this.nextState = 4096;
                            break;
                        }
                    }
                    break;
                }
                case -2: {
                    if (this.menuIndex != 4) {
                        ++this.menuIndex;
                        break;
                    }
                    break;
                }
                case -1: {
                    if (this.menuIndex != 0) {
                        --this.menuIndex;
                        break;
                    }
                    break;
                }
                case 42: {
                    if (this.loaded) {
                        this.loaded = false;
                        break;
                    }
                    this.loaded = true;
                    break;
                }
            }
        }
		
		/**
		 * Handles the cursor while choosing a destination for the selected unit. A step is allowed
		 * only onto an empty, passable cell within the unit's range [5] of its current cell, or
		 * back onto the unit's own cell. On confirm the unit moves and either goes on to targeting
		 * or ends its action.
		 */
		protected void handleUnitKey(final int action) {//操作移动指令
            switch (action) {
                case -7: {//软键2，取消移动
                    this.actionIndex = 0;
                    this.cameraCol = this.units[this.selectedUnit][10];
                    this.cameraRow = this.units[this.selectedUnit][11];
                    this.nextState = 8960;
                    break;
                }
                case -5:
                case -6: {//确认移动到光标处
                    // Despite its name, this is only a flag: 1 once an enemy is found next to the
                    // new cell.
                    int absCol = 0;
                    // The row is updated before the check. Because selectedUnitData is this same
                    // array, handleTargetKey later measures reach from the new cell.
                    this.units[this.selectedUnit][10] = this.cameraCol;
                    this.units[this.selectedUnit][11] = this.cameraRow;
                    // rangeCells with reach 1 is read as at least five rows. Columns 1 and 2 of
                    // each row hold a cell's column and row, and every such cell is compared with
                    // every enemy.
                    final int[][] lastAOE = this.rangeCells(this.cameraCol, this.cameraRow, 1);
                    this.nextState = 8965;
                    // Every path through this loop ends in break, so it runs exactly once.
                    while (true) {
                        //相邻格有敌人时进入攻击
                        for (int j = 0; j < 5; ++j) {
                            for (int k = 0; k < this.enemyCount; ++k) {
                                if (lastAOE[j][1] == this.enemies[k][10]) {
                                    if (lastAOE[j][2] == this.enemies[k][11]) {
                                        this.actionId = 22;
                                        absCol = 1;
                                        this.nextState = 8962;
                                    }
                                }
                            }
                        }
                        // The unit is marked as acted in both outcomes. handleTargetKey's cancel
                        // sets the flag back to 1.
                        this.units[this.selectedUnit][12] = -1;
                        // With no enemy adjacent the turn advances and checkTriggers runs now.
                        // Otherwise the state stays 8962 with actionId 22, so the player picks a
                        // target.
                        if (absCol == 0) {
                            this.advanceTurn2();
                            this.checkTriggers();
                            break;
                        }
                        break;
                    }
                    break;
                }
                case -4: {//右
                    // Example: start (4,4) with range 3 and the cursor at (6,5). Stepping right
                    // gives |7-4| + |5-4| = 4, which is more than 3, so the step is refused.
                    final int absDx = Math.abs(this.cameraCol + 1 - this.selectedUnitData[10]);//绝对偏差值
                    final int absDy = Math.abs(this.cameraRow - this.selectedUnitData[11]);
                    //在移动力范围内的空位才可移动，或回到原位
                    if (this.cameraCol + 2 <= this.mapWidth) {
                        // This test uses getCellValue at layer 512 and isPassable. The else branch
                        // lets the cursor land on the unit's own start cell, which this test may
                        // refuse.
                        if (this.getCellValue(this.cameraCol + 1, this.cameraRow, 512) == 0 && this.isPassable(this.cameraCol + 1, this.cameraRow) && absDx + absDy <= this.selectedUnitData[5] && this.cameraCol < this.mapWidth) {
                            ++this.cameraCol;
                        }
                        else if (this.selectedUnitData[10] == this.cameraCol + 1 && this.selectedUnitData[11] == this.cameraRow) {
                            ++this.cameraCol;
                        }
                    }
                    // Unlike handleMoveKey, the cursor moves first and the view then scrolls 16
                    // pixels once its screen x reaches 160 and the map can still scroll.
                    if (16 * this.cameraCol + this.offsetX >= 160 && this.offsetX > 176 - 16 * this.mapWidth) {
                        this.offsetX -= 16;
                        break;
                    }
                    break;
                }
                case -3: {//左
                    final int absDx = Math.abs(this.cameraCol - 1 - this.selectedUnitData[10]);//绝对偏差值
                	final int absDy = Math.abs(this.cameraRow - this.selectedUnitData[11]);
                    if (this.cameraCol - 1 >= 0) {
                        if (this.getCellValue(this.cameraCol - 1, this.cameraRow, 512) == 0 && this.isPassable(this.cameraCol - 1, this.cameraRow) && absDx + absDy <= this.selectedUnitData[5] && this.cameraCol > 0) {
                            --this.cameraCol;
                        }
                        else if (this.selectedUnitData[10] == this.cameraCol - 1 && this.selectedUnitData[11] == this.cameraRow) {
                            --this.cameraCol;
                        }
                    }
                    // Scrolls back when the cursor reaches the left screen edge, as long as
                    // offsetX is still negative.
                    if (16 * this.cameraCol + this.offsetX <= 0 && this.offsetX < 0) {
                        this.offsetX += 16;
                        break;
                    }
                    break;
                }
                case -2: {//下
                    final int absDx = Math.abs(this.cameraCol - this.selectedUnitData[10]);
            		final int absDy = Math.abs(this.cameraRow + 1 - this.selectedUnitData[11]);//绝对偏差值
                    if (this.cameraRow + 1 <= this.mapHeight) {
                        if (this.getCellValue(this.cameraCol, this.cameraRow + 1, 512) == 0 && this.isPassable(this.cameraCol, this.cameraRow + 1) && absDx + absDy <= this.selectedUnitData[5] && this.cameraRow < this.mapHeight) {
                            ++this.cameraRow;
                        }
                        else if (this.selectedUnitData[10] == this.cameraCol && this.selectedUnitData[11] == this.cameraRow + 1) {
                            ++this.cameraRow;
                        }
                    }
                    // Same scrolling rule vertically, at screen y 192, with the 208 - 16 *
                    // mapHeight limit.
                    if (16 * this.cameraRow + this.offsetY >= 192 && this.offsetY > 208 - 16 * this.mapHeight) {
                        this.offsetY -= 16;
                        break;
                    }
                    break;
                }
                case -1: {//上
                	final int absDx = Math.abs(this.cameraCol - this.selectedUnitData[10]);
                    final int absDy = Math.abs(this.cameraRow - 1 - this.selectedUnitData[11]);//绝对偏差值
                    if (this.cameraRow - 1 > 0) {
                        if (this.getCellValue(this.cameraCol, this.cameraRow - 1, 512) == 0 && this.isPassable(this.cameraCol, this.cameraRow - 1) && absDx + absDy <= this.selectedUnitData[5] && this.cameraRow > 0) {
                            --this.cameraRow;
                        }
                        else if (this.selectedUnitData[10] == this.cameraCol && this.selectedUnitData[11] == this.cameraRow - 1) {
                            --this.cameraRow;
                        }
                    }
                    if (16 * this.cameraRow + this.offsetY <= 0 && this.offsetY < 0) {
                        this.offsetY += 16;
                        break;
                    }
                    break;
                }
                case 42: {//* 键切换开关
                    if (this.loaded) {
                        this.loaded = false;
                        break;
                    }
                    this.loaded = true;
                    break;
                }
            }
        }
		
		/**
		 * Handles aiming the chosen action, then queues it against the unit or enemy under the
		 * cursor. Cursor reach comes from moveTable instead of terrain.
		 */
		protected void handleTargetKey(final int key) {
            final int abs = Math.abs(this.cameraCol - this.selectedUnitData[10]);
            final int abs2 = Math.abs(this.cameraRow - this.selectedUnitData[11]);
            final Random generator = new Random();
            switch (key) {
                // Undoes the move: restores the start cell saved at selection and sets the ready
                // flag back to 1, so the unit can act again from 8960.
                case -7: {//软键2，取消并退回原位
                    this.actionIndex = 0;
                    this.units[this.selectedUnit][10] = this.byteIndex;
                    this.units[this.selectedUnit][11] = this.moveDy;
                    this.units[this.selectedUnit][12] = 1;
                    this.cameraCol = this.units[this.selectedUnit][10];
                    this.cameraRow = this.units[this.selectedUnit][11];
                    this.nextState = 8960;
                    break;
                }
                case -5:
                case -6: {
                	// lastTick restarts on every confirm, even when nothing is under the cursor.
                	GameMIDlet.lastTick=GameMIDlet.currentTime;
                    // Actions 7 to 12 aim at own units. applyAreaDamage receives enemyIndex first
                    // and the unit's index second. With no unit under the cursor, nextState is
                    // left as it was.
                    if (this.actionId >= 7 && this.actionId <= 12) {
                        for (int i = 0; i < this.unitCount; ++i) {
                            if (this.units[i][10] == this.cameraCol && this.units[i][11] == this.cameraRow) {
                                this.applyAreaDamage(this.enemyIndex, i, 768, 768, this.actionId);
                                this.nextState = 8967;
                            }
                        }
                    }
                    else if (this.actionId == 14) {
                        // Action 14 needs no target and completes whatever is under the cursor.
                        this.markActed(this.selectedUnit, 768, this.actionId);
                        this.nextState = 8967;
                    }
                    else {
                        for (int i = 0; i < this.enemyCount; ++i) {
                            if (this.enemies[i][10] == this.cameraCol) {
                                if (this.enemies[i][11] == this.cameraRow) {
                                	if (this.actionId == 15) {
                                		this.enemyIndex = i;
                                		this.portraitIndex = this.units[this.selectedUnit][7];
                                		// Math.abs of nextInt() % 4 is 0..3, so battleRound 2
                                		// gives a seed from 8 to 11.
                                		this.dialogSeed = 4*this.battleRound + Math.abs(generator.nextInt() % 4);//按回合随机选一句对话
                                		this.textOffset = 0;
                    					this.textLength = 0;
                    					String text = this.names[this.enemies[i][15]] + this.getDialogLine(this.dialogSeed, 0);                		
                    					// The text is copied into a new array and paged from
                    					// offset 0. State 9985 has low bits 1, which selects the
                    					// first stage of updateTextScroll.
                    					this.textChars=new char[text.length()];
                    					text.getChars(0, text.length(), this.textChars, 0);
                    					this.nextState = 9985;
                    					// This break leaves the enemy loop, so only the first
                    					// enemy on the cell starts a dialogue.
                    					break;
                                	}
                                    // The class [9] picks the routine. Classes 0-4 use
                                    // queueBonusAttack with 17 and classes 5-8 with 16, unless the
                                    // action is 22. Classes 9-12 always use queueCounterAttack.
                                    // Other values queue nothing, but still set enemyIndex and
                                    // 8967.
                                    switch (this.units[this.selectedUnit][9]) {
                                        case 0:
                                            if (this.actionId == 22) {
                                                this.queueAttack(this.selectedUnit, i, 768);
                                            }
                                            else {
                                                this.queueBonusAttack(this.selectedUnit, i, 768, 17);
                                            }
                                            break;
                                        case 1:
                                            if (this.actionId == 22) {
                                                this.queueAttack(this.selectedUnit, i, 768);
                                            }
                                            else {
                                                this.queueBonusAttack(this.selectedUnit, i, 768, 17);
                                            }
                                            break;
                                        case 2:
                                            if (this.actionId == 22) {
                                                this.queueAttack(this.selectedUnit, i, 768);
                                            }
                                            else {
                                                this.queueBonusAttack(this.selectedUnit, i, 768, 17);
                                            }
                                            break;
                                        case 3:
                                            if (this.actionId == 22) {
                                                this.queueAttack(this.selectedUnit, i, 768);
                                            }
                                            else {
                                                this.queueBonusAttack(this.selectedUnit, i, 768, 17);
                                            }
                                            break;
                                        case 4:
                                            if (this.actionId == 22) {
                                                this.queueAttack(this.selectedUnit, i, 768);
                                            }
                                            else {
                                                this.queueBonusAttack(this.selectedUnit, i, 768, 17);
                                            }
                                            break;
                                        case 5:
                                            if (this.actionId == 22) {
                                                this.queueAttack(this.selectedUnit, i, 768);
                                            }
                                            else {
                                                this.queueBonusAttack(this.selectedUnit, i, 768, 16);
                                            }
                                            break;
                                        case 6:
                                            if (this.actionId == 22) {
                                                this.queueAttack(this.selectedUnit, i, 768);
                                            }
                                            else {
                                                this.queueBonusAttack(this.selectedUnit, i, 768, 16);
                                            }
                                            break;
                                        case 7:
                                            if (this.actionId == 22) {
                                                this.queueAttack(this.selectedUnit, i, 768);
                                            }
                                            else {
                                                this.queueBonusAttack(this.selectedUnit, i, 768, 16);
                                            }
                                            break;
                                        case 8:
                                            if (this.actionId == 22) {
                                                this.queueAttack(this.selectedUnit, i, 768);
                                            }
                                            else {
                                                this.queueBonusAttack(this.selectedUnit, i, 768, 16);
                                            }
                                            break;
                                        case 9:
                                            this.queueCounterAttack(this.selectedUnit, i, 768);
                                            break;
                                        case 10:
                                            this.queueCounterAttack(this.selectedUnit, i, 768);
                                            break;
                                        case 11:
                                            this.queueCounterAttack(this.selectedUnit, i, 768);
                                            break;
                                        case 12:
                                            this.queueCounterAttack(this.selectedUnit, i, 768);
                                            break;
                                        case 13:
                                            // Action 13 first calls markActed. Since 13 is not 22,
                                            // it then also reaches applyAreaDamage with 256.
                                            if (this.actionId == 13) {
                                                this.markActed(this.selectedUnit, i, this.actionId);
                                            }
                                            if (this.actionId == 22) {
                                                this.queueAttack(this.selectedUnit, i, 768);
                                            }
                                            else {
                                                this.applyAreaDamage(this.selectedUnit, i, 768, 256, this.actionId);
                                            }
                                            break;
                                        case 14:
                                            if (this.actionId == 13) {
                                                this.markActed(this.selectedUnit, i, this.actionId);
                                            }
                                            if (this.actionId == 22) {
                                                this.queueAttack(this.selectedUnit, i, 768);
                                            }
                                            else {
                                                this.applyAreaDamage(this.selectedUnit, i, 768, 256, this.actionId);
                                            }
                                            break;
                                        case 15:
                                            if (this.actionId == 13) {
                                                this.markActed(this.selectedUnit, i, this.actionId);
                                            }
                                            if (this.actionId == 22) {
                                                this.queueAttack(this.selectedUnit, i, 768);
                                            }
                                            else {
                                                this.applyAreaDamage(this.selectedUnit, i, 768, 256, this.actionId);
                                            }
                                            break;
                                        case 16:
                                            if (this.actionId == 13) {
                                                this.markActed(this.selectedUnit, i, this.actionId);
                                            }
                                            if (this.actionId == 22) {
                                                this.queueAttack(this.selectedUnit, i, 768);
                                            }
                                            else {
                                                this.applyAreaDamage(this.selectedUnit, i, 768, 256, this.actionId);
                                            }
                                            break;
                                    }
                                    // Records the target for later stages. The break stops the
                                    // scan at the first enemy on the cell.
                                    this.enemyIndex = i;
                                    this.nextState = 8967;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case -4: {//右
                    // There is no terrain or occupancy test here. Example: reach 1 from (5,5) lets
                    // the cursor visit only that cell and its four orthogonal neighbours.
                    if (Math.abs(this.cameraCol + 1 - this.selectedUnitData[10]) + Math.abs(this.cameraRow - this.selectedUnitData[11]) <= this.moveTable[this.actionId][0]) {
                        if (this.cameraCol < this.mapWidth) {
                            ++this.cameraCol;
                        }
                    }
                    // Scrolling follows the same rule as in handleUnitKey.
                    if (16 * this.cameraCol + this.offsetX >= 160 && this.offsetX > 176 - 16 * this.mapWidth) {
                        this.offsetX -= 16;
                        break;
                    }
                    break;
                }
                case -3: {//左
                    if (Math.abs(this.cameraCol - 1 - this.selectedUnitData[10]) + Math.abs(this.cameraRow - this.selectedUnitData[11]) <= this.moveTable[this.actionId][0]) {
                        if (this.cameraCol > 0) {
                            --this.cameraCol;
                        }
                    }
                    if (16 * this.cameraCol + this.offsetX <= 0 && this.offsetX < 0) {
                        this.offsetX += 16;
                        break;
                    }
                    break;
                }
                case -2: {//下
                    if (Math.abs(this.cameraCol - this.selectedUnitData[10]) + Math.abs(this.cameraRow + 1 - this.selectedUnitData[11]) <= this.moveTable[this.actionId][0]) {
                        if (this.cameraRow < this.mapHeight) {
                            ++this.cameraRow;
                        }
                    }
                    if (16 * this.cameraRow + this.offsetY >= 192 && this.offsetY > 208 - 16 * this.mapHeight) {
                        this.offsetY -= 16;
                        break;
                    }
                    break;
                }
                case -1: {//上
                    if (Math.abs(this.cameraCol - this.selectedUnitData[10]) + Math.abs(this.cameraRow - 1 - this.selectedUnitData[11]) <= this.moveTable[this.actionId][0]) {
                        if (this.cameraRow > 0) {
                            --this.cameraRow;
                        }
                    }
                    if (16 * this.cameraRow + this.offsetY <= 0 && this.offsetY < 0) {
                        this.offsetY += 16;
                        break;
                    }
                    break;
                }
                case 42: {//* 键切换开关
                    if (this.loaded) {
                        this.loaded = false;
                        break;
                    }
                    this.loaded = true;
                    break;
                }
            }
        }

        /**
         * Pages a dialogue message on confirm and, once the whole message is shown, moves the
         * exchange to its next stage. Each stage builds a new message and sets a state whose low
         * bits name the stage after it.
         */
        protected void updateTextScroll(final int key) {

            final Random generator = new Random();
            int x = 0;
            switch (key) {
                case -5:
                case -6: {
                	x = 0;
                	// Sums the pixel widths of the characters shown on the current page.
                	for (int i = 0; i < this.textLength; ++i) {
                		final char ch = this.textChars[this.textOffset + i];
                		x += this.font.charWidth(ch);
                	}
                	//当前页已满且还有剩余文字时翻页
                	if (x >= 330 && this.textLength < this.textChars.length - this.textOffset) {
        				this.textOffset += this.textLength;
        				this.textLength = 0;
        				break;
        			}
                    if (this.textOffset + this.textLength == this.textChars.length) {
                        // 9984 is 0x2700, so states 9985 to 9989 give stages 1 to 5.
                        switch (this.nextState & 0xF) {
                        	case 1://敌方回话
                        	    this.portraitIndex = this.enemies[this.enemyIndex][7];
                        	    this.textOffset = 0;
            					this.textLength = 0;
                        		if(this.battleRound == this.enemies[this.enemyIndex][13]) {
                        			// The integer division runs first. For example, 13 becomes 13
                        			// / 5 * 4 = 8, and 4 becomes 0, which is then raised to 1, so
                        			// this never drops the value below 1.
                        			this.enemies[this.enemyIndex][1]=this.enemies[this.enemyIndex][1]/5*4;
                        			if(this.enemies[this.enemyIndex][1]<=0)
                        				this.enemies[this.enemyIndex][1]=1;
                        			String text = this.names[this.enemies[this.enemyIndex][15]]+":"+this.getDialogLine(this.dialogSeed, 1);
                        			this.textChars=new char[text.length()];
                        			text.getChars(0, text.length(), this.textChars, 0);
                        			this.nextState = 9986;
                        		}
                        		else {
                        			// On a mismatch, one of three fixed lines is chosen by enemy
                        			// [13] being 3, 4 or anything else. The exchange then jumps
                        			// straight to stage 5, skipping stages 2 to 4.
                        			if(this.enemies[this.enemyIndex][13]==3) {
                        				String text = this.names[this.enemies[this.enemyIndex][15]]+"：大家出来混口饭吃，大侠就不要为难小的了。";
                        				this.textChars=new char[text.length()];
                            			text.getChars(0, text.length(), this.textChars, 0);
                                		this.nextState = 9989;
                        			}
                        			else if(this.enemies[this.enemyIndex][13]==4) {
                        				String text = this.names[this.enemies[this.enemyIndex][15]]+"：哼！想泡美女我，还敢讲粗话？";
                        				this.textChars=new char[text.length()];
                            			text.getChars(0, text.length(), this.textChars, 0);
                                		this.nextState = 9989;
                        			}
                        			else {
                        				String text = this.names[this.enemies[this.enemyIndex][15]]+"：战场上休要胡言！";
                        				this.textChars=new char[text.length()];
                            			text.getChars(0, text.length(), this.textChars, 0);
                                		this.nextState = 9989;
                        			}
                        			
                        		}
                        		break;
                        	case 2://我方回话
                        	    // Stage 2 shows the selected unit's portrait and reply, using part
                        	    // 2 of the seed's lines, then moves to stage 3 (9987).
                        	    this.portraitIndex = this.units[this.selectedUnit][7];
                        	    this.textOffset = 0;
                				this.textLength = 0;
                				String text = this.names[this.units[this.selectedUnit][15]]+"："+this.getDialogLine(this.dialogSeed, 2);
                				this.textChars=new char[text.length()];
                    			text.getChars(0, text.length(), this.textChars, 0);
                        		this.nextState = 9987;
                        		break;
                        	case 3://敌方受损提示
                        	    // Stage 3 uses portrait 0 and a fixed message naming the enemy,
                        	    // then moves to stage 4 (9988).
                        	    this.portraitIndex = 0;
                        	    this.textOffset = 0;
                				this.textLength = 0;
                				String text2 = "哇~~！"+this.names[this.enemies[this.enemyIndex][15]]+"眼前一黑，大叫倒地。生命受损了";
                				this.textChars=new char[text2.length()];
                    			text2.getChars(0, text2.length(), this.textChars, 0);
                        		this.nextState = 9988;
                        		break;                        	    
                            case 4: {
                                // Stages 4 and 5 both end the exchange the same way: the unit is
                                // marked as acted, the text is dropped, the state is set to 8965
                                // and the turn advances.
                                this.units[this.selectedUnit][12] = -1;
                                this.textChars = null;
                                this.nextState = 8965;
                                this.advanceTurn2();
                                break;
                            }
                            case 5: {
                                this.units[this.selectedUnit][12] = -1;
                                this.textChars = null;
                                this.nextState = 8965;
                                this.advanceTurn2();
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Pages a general message on confirm, breaking pages at lineWidth pixels. After the last
         * page it clears the text fields and goes to 16385.
         */
        protected void updateDialog(final int action) {
            switch (action) {
            	case -5:
                case -6: {
                	int x = 0;
                	for (int i = 0; i < this.textLength; ++i) {
                		final char ch = this.textChars[this.textOffset + i];
                		x += this.font.charWidth(ch);
                	}
                	if (x >= this.lineWidth && this.textLength < this.textChars.length - this.textOffset) {
						this.textOffset += this.textLength;
						this.textLength = 0;
						break;
					}
        			// Only a confirm after the final character is shown ends the message. Clearing
        			// textChars here means a new message must be set before paging again.
        			if (this.textOffset + this.textLength == this.textChars.length) {
        				this.textOffset = 0;
        				this.textLength = 0;
        				this.textChars=null;
        				this.nextState = 16385;
        				
        			}
                    break;
                }
            }
        }

        /**
         * Works like updateDialog, but with a fixed page width of 428 pixels, and likewise ends at
         * 16385.
         */
        private void updateDialogWide(final int action) {
            switch (action) {
            	case -5:
                case -6: {
                	int x = 0;
                	for (int i = 0; i < this.textLength; ++i) {
                		final char ch = this.textChars[this.textOffset + i];
                		x += this.font.charWidth(ch);
                	}
                	if (x >= 428 && this.textLength < this.textChars.length - this.textOffset) {
        				this.textOffset += this.textLength;
        				this.textLength = 0;
        				break;
        			}
                    if (this.textOffset + this.textLength == this.textChars.length) {
                        this.textOffset = 0;
                        this.textLength = 0;
                        this.textChars =null;
                        this.nextState = 16385;
                    }
                    break;
                }
            }
        }
	}

}
