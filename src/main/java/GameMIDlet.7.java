/*
 * Runs a scripted tactics game: a byte-coded script drives spawning, dialogue, map changes, stat
 * edits and win or loss triggers, and turn helpers cycle units and enemies through their actions.
 * executeOpcode reads one opcode at the campCount cursor in saveBuffer, consumes its operands,
 * updates the shared unit, enemy, marker and trigger tables, and records the next screen state in
 * nextState. spawnEntity fills table rows from templates, while advanceTurn2 and endEnemyPhase
 * reset the per-row ready flag in column 12 when a side has finished. checkTriggers scans the
 * trigger table, and a firing trigger either jumps to another chapter or parks the current script
 * and loads a sub-script that opcode 'e' later returns from.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry class; the game itself lives in the nested GameScreen canvas, which also implements
 * Runnable.
 */
public class GameMIDlet extends MIDlet {

    private Display display;

    private GameScreen screen = new GameScreen(this, this);

    /**
     * Shared clock values; advanceAnimation copies currentTime into lastTick when a unit gains a
     * level.
     */
    public static long lastTick = 0L;

    public static long currentTime = 0L;

    /**
     * Full-screen canvas that owns all game state as plain int tables, so rows are addressed by
     * index and columns by fixed numbers shared across the methods below.
     */
    public static class GameScreen extends FullCanvas implements Runnable {

        /**
         * Number of ids queued in removeIds; spawnEntity appends there for every player unit
         * spawned while spawnMode is 2.
         */
        int pendingRemoveCount;
        int[] removeIds;
        private int nameAlpha;
        private static final int TIMER_LIMIT = 850;
        private Image backImage;
        /**
         * Script bytes being interpreted; executeOpcode reads from here at campCount and in some
         * cases writes zero back over space bytes.
         */
        private byte[] saveBuffer;
        /**
         * Single return slot: checkTriggers parks the running script here before loading a
         * sub-script, and opcode 'e' restores it.
         */
        private byte[] savedScript;
        private int campCount;
        /**
         * Resume offset into savedScript; a value of 0 tells opcode 'e' that no script is parked
         * and the chapter script has ended.
         */
        private int savedPos;
        /**
         * Trigger table of 20 rows by 8 columns: column 0 actor id, 1 trigger kind, 2 and 3 x and
         * y thresholds, 4 direction, hp limit or turn, 5 action kind, 6 script or chapter number;
         * a fired row is overwritten with -1.
         */
        private int[][] boardData;
        private int boardDataCount;
        private int actionListType;
        private int chapter;
        private boolean clearBackground;
        private char[] text;
        private int textCount;
        private int textOffset;
        /**
         * Speaker byte of the current dialogue line, read by opcode 's'.
         */
        private int talkingEntityId;
        /**
         * Turn counter incremented by advanceTurn2 and compared by kind-5 triggers.
         */
        private int curTurn;
        private int tickCount;
        private int camX;
        private int camY;
        private Image mapImage;
        private int selectedEnemyRow;
        /**
         * Pixel scroll of the map, always clamped to the range from 176 - mapW*16 (or 208 -
         * mapH*16) up to 0.
         */
        private int scrollX;
        private int scrollY;
        private byte mapW;
        private byte mapH;
        private int mapId;
        /**
         * Per-template base stats; spawnEntity reads columns 0 to 5 of the chosen row.
         */
        private final int[][] templates;
        private int actionOffsetX;
        private int actionOffsetY;
        private int moveCounter;
        /**
         * Number of counted player rows at the front of units; loops over units stop here.
         */
        private int unitCount;
        private int curUnitId;
        private int curEnemyId;
        private int actionMarker;
        /**
         * Player rows of 18 columns: 7 id, 8 level, 9 template, 10 and 11 tile x and y, 12 ready
         * flag, 14 the hp-like value copied from column 1 at spawn, 15 index into names, 17
         * spawnMode at spawn; opcode 'h' writes columns 0 to 3.
         */
        private int[][] units;
        private int enemyCount;
        /**
         * Enemy rows of 17 columns laid out like units up to column 16; enemyCount rows are in
         * use.
         */
        private int[][] enemies;
        /**
         * Marker rows: 0 id, 1 level operand, 2 cleared, 3 and 4 pixel position.
         */
        private int[][] markers;
        private int markerCount;
        private int eventCount;
        /**
         * Set by opcode 'a' to 1 or 2 and read by spawnEntity when deciding whether a new player
         * row is counted and queued.
         */
        private int spawnMode;
        private static final int TEAM_COUNT = 3;
        private String[] names;
        /**
         * Next free slot in names; every unit or enemy spawn takes one slot and stores the slot
         * number in column 15.
         */
        private int nameCount;
        private int arrivingCount;
        private int reinforceIndex;
        private int reinforceTimer;
        private int reinforceStep;
        /**
         * Row cursor into units used by opcode 'a' team 5, which moves successive rows to new
         * tiles one call at a time.
         */
        private int dirtyFlag;
        private boolean musicOn;
        /**
         * State code chosen by the last handler; the methods here only set it and never read it.
         */
        private int nextState;
        private static final int DEFAULT_SPEED = 1;
        private static final int STATE_MENU = 49152;

        /**
         * Reads one opcode byte and its operands from saveBuffer, leaving campCount just past what
         * the opcode consumed so the next call starts on the next opcode. Unknown opcodes consume
         * only the opcode byte.
         */
        protected void executeOpcode() {
            int pos = 0;
            int unitId = 0;
            int level = 0;
            int template = 0;
            int posX = 0;
            int posY = 0;
            String spawnedName = "";

            // Post-increment means every operand read below starts one byte after the opcode.
            byte opcode = saveBuffer[campCount++];

            switch (opcode) {
                // Opcode 'a' places an actor: it reads a team byte, then a layout that depends on
                // the team, and finally centres the camera on the position it read.
                case 'a': {
                    // 动态分配actors数组
                    if (names == null) {
                        names = new String[25];
                    }
                    if (enemies == null) {
                        enemies = new int[15][17];
                    }
                    if (units == null) {
                        units = new int[20][18];
                    }

                    // Duplicates are checked only for team 0 and only outside chapter 10.
                    boolean duplicate = false; // 重复单位标记
                    // The team byte is peeked without advancing; each team branch below advances
                    // past it.
                    int teamtype = saveBuffer[campCount];
                    if (teamtype == ' ') {
                        teamtype = 0;
                    }

                    // Team value 3 spawns as team 0 but with spawnMode 1, which makes spawnEntity
                    // count the row; every other team sets spawnMode 2.
                    if (teamtype == 3) {
                        teamtype = 0;
                        spawnMode = 1;
                    } else {
                        spawnMode = 2;
                    }

                    if (teamtype == 2 || teamtype == 0 || teamtype == 1) {
                        if (teamtype == 2) {
                            campCount++;
                            // Team 2 layout after the team byte: one ASCII id digit, a raw level
                            // byte, one skipped byte, then x and y; no name or template is read,
                            // so spawnEntity gets the empty name and template 0.
                            unitId = saveBuffer[campCount] - '0';

                            campCount++;
                            level = saveBuffer[campCount];
                            if (level == ' ') {
                                level = 0;
                            }

                            campCount++;
                            // Two increments skip the byte between level and x.
                            campCount++;
                            posX = saveBuffer[campCount];
                            if (posX == ' ') {
                                posX = 0;
                            }

                            campCount++;
                            posY = saveBuffer[campCount];
                            if (posY == ' ') {
                                posY = 0;
                            }
                            campCount++;

                        } else if (teamtype == 0 || teamtype == 1) {
                            // Team 0 and 1 layout: a one- or two-digit ASCII id, the UTF-8 name
                            // bytes, then raw level, template, x and y bytes.
                            campCount++;
                            int firstDigit = saveBuffer[campCount];

                            campCount++;
                            // A positive byte after the first digit is taken as a second digit;
                            // for example '1' then '2' gives 1*10 + 2 = 12. A negative byte starts
                            // the name instead, so the id is the single digit and the cursor stays
                            // on the name.
                            if (saveBuffer[campCount] > 0) {
                                unitId = (saveBuffer[campCount - 1] - '0') * 10
                                        + (saveBuffer[campCount] - '0');
                                campCount++;
                            } else {
                                unitId = firstDigit - '0';
                            }

                            // 名称为UTF-8多字节字符，字节均为负值
                            while (saveBuffer[campCount] < 0) {
                                pos++;
                                campCount++;
                            }

                            // The name is copied from the pos bytes that the loop above just
                            // passed over, ending at the cursor.
                            byte[] unitNameBytes = new byte[pos];
                            for (int i = 0; i < pos; i++)
                                unitNameBytes[i] = saveBuffer[campCount - pos + i];

                            try {
                                if (unitNameBytes != null) {
                                    spawnedName = new String(unitNameBytes, 0, pos, "UTF-8");
                                }
                            } catch (IOException e) {
                                System.out.println("data error");
                            }

                            // The cursor now sits on the first non-negative byte, which is the
                            // level.
                            level = saveBuffer[campCount];
                            if (level == ' ') {
                                level = 0;
                            }
                            campCount++;
                            template = saveBuffer[campCount];
                            if (template == ' ') {
                                template = 0;
                            }
                            campCount++;
                            posX = saveBuffer[campCount];
                            if (posX == ' ') {
                                posX = 0;
                            }
                            campCount++;
                            posY = saveBuffer[campCount];
                            if (posY == ' ') {
                                posY = 0;
                            }
                            campCount++;
                        }

                        // Scans all 20 rows, not only the first unitCount, for a row already
                        // carrying this id.
                        if (chapter != 10) {
                            for (int i = 0; i < 20; i++) {
                                if ((teamtype == 0) && (unitId == units[i][7])) {
                                    duplicate = true;
                                }
                            }
                        }
                        if (!duplicate) {
                            spawnEntity(teamtype, unitId, spawnedName, level, template, posX, posY);
                        }

                    } else if (teamtype == 5) {
                        // Team 5 skips the team byte and two more bytes, then writes the next two
                        // bytes as the x and y of row dirtyFlag.
                        campCount = campCount + 3;

                        units[dirtyFlag][10] = saveBuffer[campCount];
                        campCount++;
                        units[dirtyFlag][11] = saveBuffer[campCount];
                        dirtyFlag++;
                        campCount++;
                    }

                    // 摄像头校准
                    camX = posX;
                    camY = posY;
                    // Places the target tile 64 pixels from the left and top edges; for example
                    // camX 10 gives 64 - 160 = -96, which on a 20-tile-wide map stays within the
                    // lower bound 176 - 320 = -144. Team 5 leaves posX and posY at 0, so the
                    // scroll becomes 64 and is clamped to 0.
                    scrollX = 64 - camX * 16;
                    scrollY = 64 - camY * 16;
                    // Clamping stops the view from scrolling past the top-left corner or past the
                    // far edge of the map.
                    if (scrollX > 0)
                        scrollX = 0;
                    if (scrollY > 0)
                        scrollY = 0;
                    if (scrollX < 176 - mapW * 16)
                        scrollX = 176 - mapW * 16;
                    if (scrollY < 208 - mapH * 16)
                        scrollY = 208 - mapH * 16;

                    break;
                }

                case 'c':
                    // Opcode 'c' resets the reinforcement counters and adds the arriving count to
                    // unitCount before the rows are placed; the following state is left to handle
                    // them.
                    reinforceStep = 0;
                    reinforceIndex = 0;
                    reinforceTimer = 0;
                    arrivingCount = saveBuffer[campCount];
                    campCount++;
                    unitCount += arrivingCount;
                    nextState = 53248;
                    break;

                case 'd':
                    // Opcode 'd' removes every unit and enemy row whose column 7 equals the raw id
                    // byte, using code 768 for units and 256 for enemies.
                    unitId = saveBuffer[campCount];
                    campCount++;
                    for (int i = 0; i < unitCount; i++) {
                        if (unitId == units[i][7]) {
                            removeUnit(i, 768);
                        }
                    }
                    for (int i = 0; i < enemyCount; i++) {
                        if (unitId == enemies[i][7]) {
                            removeUnit(i, 256);
                        }
                    }
                    // When no enemies remain after the removal, the state switches to 16385.
                    if (enemyCount == 0) {
                        nextState = 16385;
                    }
                    break;

                case 'e':
                    // Opcode 'e' ends the current script; with nothing parked it resets to chapter
                    // 1 and drops the script, name and trigger tables.
                    eventCount = 0;

                    if (savedPos == 0) {
                        chapter = 1;
                        names = null;
                        saveBuffer = null;
                        boardData = null;
                        savedPos = 0;
                        nextState = 4096;
                        break;
                    }
                    // Returns to the parked script at the offset saved by checkTriggers and
                    // empties the slot so a later 'e' ends the chapter.
                    saveBuffer = null;
                    saveBuffer = savedScript;
                    campCount = savedPos;
                    savedScript = null;
                    savedPos = 0;
                    nextState = 8965;
                    break;

                case 'f':
                    musicOn = loadMusicSetting(); // 音乐
                    // Skips two operand bytes, then recentres the camera on the first player row
                    // using the same clamping as opcode 'a'.
                    campCount += 2;

                    camX = units[0][10];
                    camY = units[0][11];
                    scrollX = 64 - camX * 16;
                    scrollY = 64 - camY * 16;
                    if (scrollX > 0)
                        scrollX = 0;
                    if (scrollY > 0)
                        scrollY = 0;
                    if (scrollX < 176 - mapW * 16)
                        scrollX = 176 - mapW * 16;
                    if (scrollY < 208 - mapH * 16)
                        scrollY = 208 - mapH * 16;
                    nextState = 8965;
                    break;

                case 'h': {
                    // 属性修改
                    unitId = saveBuffer[campCount + 1];
                    if (unitId == ' ') {
                        unitId = 0;
                    }
                    // Opcode 'h' skips one byte and reads an id, then four two-byte values:
                    // attack, speed, mp and hp.
                    campCount += 2;

                    int attack = saveBuffer[campCount];
                    if (attack == ' ') {
                        attack = 0;
                    }
                    if (saveBuffer[campCount + 1] == ' ') {
                        saveBuffer[campCount + 1] = 0;
                    }
                    // Each value is high*100 + low on raw bytes, for example 1 and 50 give 150; a
                    // space in the low byte is rewritten to zero inside saveBuffer itself.
                    attack = attack * 100 + saveBuffer[campCount + 1];
                    campCount += 2;

                    int speed = saveBuffer[campCount];
                    if (speed == ' ') {
                        speed = 0;
                    }
                    if (saveBuffer[campCount + 1] == ' ') {
                        saveBuffer[campCount + 1] = 0;
                    }
                    speed = speed * 100 + saveBuffer[campCount + 1];
                    campCount += 2;

                    int mp = saveBuffer[campCount];
                    if (mp == ' ') {
                        mp = 0;
                    }
                    if (saveBuffer[campCount + 1] == ' ') {
                        saveBuffer[campCount + 1] = 0;
                    }
                    mp = mp * 100 + saveBuffer[campCount + 1];
                    campCount += 2;

                    int hp = saveBuffer[campCount];
                    if (hp == ' ') {
                        hp = 0;
                    }
                    if (saveBuffer[campCount + 1] == ' ') {
                        saveBuffer[campCount + 1] = 0;
                    }
                    hp = hp * 100 + saveBuffer[campCount + 1];
                    // After hp the cursor advances by one, not two, so it rests on hp's low byte.
                    campCount++;

                    // Only positive values are written, so an operand of zero leaves that stat
                    // unchanged.
                    for (int i = 0; i < unitCount; i++) {
                        if (unitId == units[i][7]) {
                            if (attack > 0) {
                                units[i][2] = attack;
                            }
                            if (speed > 0) {
                                units[i][0] = speed;
                            }
                            if (mp > 0) {
                                units[i][3] = mp;
                            }
                            if (hp > 0) {
                                units[i][1] = hp;
                            }
                        }
                    }
                    // The same id is matched in the enemy rows, so one opcode can change both
                    // sides.
                    for (int i = 0; i < enemyCount; i++) {
                        if (unitId == enemies[i][7]) {
                            if (attack > 0) {
                                enemies[i][2] = attack;
                            }
                            if (speed > 0) {
                                enemies[i][0] = speed;
                            }
                            if (mp > 0) {
                                enemies[i][3] = mp;
                            }
                            if (hp > 0) {
                                enemies[i][1] = hp;
                            }
                        }
                    }
                    break;
                }

                case 'l': {
                    // 切换地图
                    markerCount = 0;
                    // Opcode 'l' changes map; a space byte keeps the current map and sets
                    // clearBackground instead of loading.
                    int mapid = saveBuffer[campCount];
                    if (mapid == ' ') {
                        clearBackground = true;
                    } else {
                        clearBackground = false;
                        // loadMap runs only when the id differs from the current map, so repeating
                        // the same map skips the reload.
                        if (mapId != mapid) {
                            loadMap(mapid);
                        }
                    }
                    mapId = mapid;
                    campCount++;
                    // All enemy rows are passed to removeUnit from the last row down, and
                    // enemyCount is then set to zero.
                    for (int i = enemyCount - 1; i >= 0; i--) {
                        removeUnit(i, 256);
                    }
                    enemyCount = 0;
                    // ' ' is 32, so the blank-map case leaves nextState unchanged.
                    if (mapid != 32) {
                        nextState = 12292;
                    }
                    break;
                }

                case 'm': {
                    // 读取触发条件
                    if (boardData == null) {
                        // Allocated on the first 'm' opcode; checkTriggers reads all 20 rows and
                        // needs this table to exist.
                        boardData = new int[20][8];
                    }

                    // The first operand picks the trigger row, and the same row can be overwritten
                    // by a later 'm'.
                    int index = saveBuffer[campCount];
                    if (index == ' ') {
                        index = 0;
                    }
                    campCount++;

                    // Columns 0 to 3 come from single bytes, with a space read as zero.
                    for (int i = 0; i < 4; i++) {
                        boardData[index][i] = saveBuffer[campCount];
                        if (boardData[index][i] == ' ') {
                            boardData[index][i] = 0;
                        }
                        campCount++;
                    }
                    if (saveBuffer[campCount] == ' ') {
                        saveBuffer[campCount] = 0;
                    }
                    if (saveBuffer[campCount + 1] == ' ') {
                        saveBuffer[campCount + 1] = 0;
                    }
                    // Columns 4 and 5 are two-byte big-endian values, for example bytes 1 and 44
                    // give 1*256 + 44 = 300.
                    boardData[index][4] = saveBuffer[campCount] * 256
                            + saveBuffer[campCount + 1];
                    campCount += 2;

                    if (saveBuffer[campCount] == ' ') {
                        saveBuffer[campCount] = 0;
                    }
                    if (saveBuffer[campCount + 1] == ' ') {
                        saveBuffer[campCount + 1] = 0;
                    }
                    boardData[index][5] = saveBuffer[campCount] * 256
                            + saveBuffer[campCount + 1];
                    campCount += 2;

                    boardData[index][6] = saveBuffer[campCount];
                    campCount++;

                    // Counts 'm' opcodes, including ones that overwrite an existing row.
                    boardDataCount++;
                    break;
                }

                case 'r': {
                    // Opcode 'r' selects the actor for the next action and stores a raw x and y
                    // offset for it.
                    int actorId = saveBuffer[campCount];
                    if (actorId == ' ') {
                        actorId = 0;
                    }
                    campCount++;

                    int offsetX = saveBuffer[campCount];
                    campCount++;

                    int offsetY = saveBuffer[campCount];
                    campCount++;

                    // 小于50为单位编号，否则为标记编号
                    if (actorId < 50) {
                        // When the id occurs on both sides, the enemy scan runs second, so its
                        // type 1 and index win.
                        for (int i = 0; i < unitCount; i++) {
                            if (actorId == units[i][7]) {
                                actionListType = 0;
                                curUnitId = i;
                                actionOffsetX = offsetX;
                                actionOffsetY = offsetY;
                            }
                        }
                        for (int i = 0; i < enemyCount; i++) {
                            if (actorId == enemies[i][7]) {
                                actionListType = 1;
                                curEnemyId = i;
                                actionOffsetX = offsetX;
                                actionOffsetY = offsetY;

                                selectedEnemyRow = i;
                            }
                        }
                    } else {
                        // Ids of 50 and above address markers, for example 53 selects marker 3.
                        actionListType = 2;
                        actionMarker = actorId - 50;
                        actionOffsetX = offsetX;
                        actionOffsetY = offsetY;
                    }
                    nextState = 12290;
                    break;
                }

                case 's':
                    // 播放对话、剧情
                    textCount = 0;
                    textOffset = 0;
                    // A space speaker byte is stored as 0 and uses nameAlpha 320; any other
                    // speaker uses 250.
                    talkingEntityId = saveBuffer[campCount];
                    if (talkingEntityId == ' ') {
                        talkingEntityId = 0;
                        nameAlpha = 320;
                    } else {
                        nameAlpha = 250;
                    }
                    campCount++;

                    // Text runs only while bytes are negative, so the first ASCII byte ends the
                    // line and the cursor stays on it.
                    while (saveBuffer[campCount] < 0) {
                        pos++;
                        campCount++;
                    }

                    byte[] textBytes = new byte[pos];

                    for (int i = 0; i < pos; i++) {
                        textBytes[i] = saveBuffer[campCount - pos + i];
                    }

                    try {
                        if (textBytes != null) {
                            spawnedName = new String(textBytes, 0, pos, "UTF-8");
                        }
                    } catch (IOException e) {
                        System.out.println("data error");
                    }

                    // The decoded text replaces text as a char array, and textCount and textOffset
                    // were reset to 0 above.
                    text = new char[spawnedName.length()];
                    spawnedName.getChars(0, spawnedName.length(), text, 0);
                    nextState = 12288;

                    // Speaker byte 31 selects state 12291 in place of 12288.
                    if (talkingEntityId == '\u001f') {
                        nextState = 12291;
                    }

                    if (talkingEntityId == ' ') {
                        nextState = 12294;
                    }

                    break;

                case 't':
                    // Opcode 't' sets the chapter from a raw byte.
                    chapter = saveBuffer[campCount];
                    nextState = 16386;
                    break;

                default:
                    break;
            }
        }

        /**
         * Fills the next row of the table chosen by teamType from a template row and level; 0 adds
         * a player unit, 1 an enemy, 2 a marker placed in tiles and 3 a marker placed in pixels.
         */
        protected void spawnEntity(int teamType, int entityId, String name, int level,
                                   int tpl, int x, int y) {
            switch (teamType) {
                case 0:
                    // Shifts rows unitCount..8 up by one, starting with the top row, so no row is
                    // overwritten before it is copied; for example unitCount 3 copies 8 to 9, then
                    // 7 to 8, down to 3 to 4, which frees row 3.
                    for (int i = 8; i >= unitCount; i--) {
                        System.arraycopy(units[i], 0, units[(i + 1)], 0, 18);
                    }
                    units[unitCount][7] = entityId;
                    units[unitCount][8] = level;
                    units[unitCount][9] = tpl;

                    // Player stats are template values plus level bonuses; column 3 gains 5 per
                    // level.
                    units[unitCount][5] = templates[tpl][5];
                    units[unitCount][10] = x;
                    units[unitCount][11] = y;
                    units[unitCount][0] = templates[tpl][0];
                    units[unitCount][3] = templates[tpl][3] + level * 5;
                    units[unitCount][4] = templates[tpl][4];

                    // Column 12 set to 1 marks the new row as ready to act, which advanceTurn2
                    // checks.
                    units[unitCount][6] = 0;
                    units[unitCount][12] = 1;
                    units[unitCount][15] = nameCount; // 名称标记
                    units[unitCount][16] = 0;
                    units[unitCount][17] = spawnMode;

                    // The name goes into the shared names table, and the row keeps its slot
                    // number.
                    names[nameCount] = name;
                    nameCount++;
                    // Templates below 9 grow faster per level, for example a column-1 base of 100
                    // at level 3 gives 100 + 3*20 = 160, against 130 for template 9 or above.
                    if (tpl < 9) {
                        units[unitCount][14] = templates[tpl][1] + level * 20;
                        units[unitCount][2] = templates[tpl][2] + level * 10;
                        // The row is counted only for spawnMode 1, chapter 10, or a map other than
                        // the space id; otherwise it is written with column 1 at 0 and unitCount
                        // is left unchanged, so the next spawn reuses the row.
                        if (spawnMode == 1 || chapter == 10 || mapId != ' ') {
                            units[unitCount][1] = templates[tpl][1] + level * 20;
                            unitCount++;
                        } else {
                            units[unitCount][1] = 0;
                        }
                    } else {
                        units[unitCount][14] = templates[tpl][1] + level * 10;
                        units[unitCount][2] = templates[tpl][2] + level * 5;
                        if (spawnMode == 1 || chapter == 10 || mapId != ' ') {
                            units[unitCount][1] = templates[tpl][1] + level * 10;
                            unitCount++;
                        } else {
                            units[unitCount][1] = 0;
                        }
                    }
                    // Ids spawned while spawnMode is 2 are queued in removeIds whether or not the
                    // row was counted.
                    if (spawnMode == 2) {
                        removeIds[pendingRemoveCount] = entityId;
                        pendingRemoveCount++;
                    }

                    // moveCounter grows once per player spawn.
                    moveCounter++;
                    break;

                case 1:
                    // 添加敌人
                    enemies[enemyCount][7] = entityId;
                    // Enemy rows mirror the player layout but are always counted and have no shift
                    // or spawnMode column.
                    enemies[enemyCount][8] = level;
                    enemies[enemyCount][9] = tpl;
                    enemies[enemyCount][5] = templates[tpl][5];
                    enemies[enemyCount][10] = x;
                    enemies[enemyCount][11] = y;
                    enemies[enemyCount][0] = templates[tpl][0];
                    enemies[enemyCount][3] = templates[tpl][3] + level * 5;
                    enemies[enemyCount][4] = templates[tpl][4];
                    enemies[enemyCount][6] = 0;
                    enemies[enemyCount][12] = 1;

                    names[nameCount] = name;
                    enemies[enemyCount][15] = nameCount;
                    enemies[enemyCount][16] = 0;
                    nameCount++;
                    // Enemies take the same per-level growth split at template 9 as player units.
                    if (tpl < 9) {
                        enemies[enemyCount][1] = templates[tpl][1] + level * 20;
                        enemies[enemyCount][14] = templates[tpl][1] + level * 20;
                        enemies[enemyCount][2] = templates[tpl][2] + level * 10;
                    } else {
                        enemies[enemyCount][1] = templates[tpl][1] + level * 10;
                        enemies[enemyCount][14] = templates[tpl][1] + level * 10;
                        enemies[enemyCount][2] = templates[tpl][2] + level * 5;
                    }
                    enemyCount++;
                    break;

                case 2:
                    // 坐标以地块为单位
                    markers[markerCount][0] = entityId;
                    markers[markerCount][1] = level;
                    markers[markerCount][2] = 0;
                    // Team 2 stores tile coordinates times 16, for example tile 5 becomes pixel
                    // 80.
                    markers[markerCount][3] = 16 * x;
                    markers[markerCount][4] = 16 * y;
                    markerCount++;
                    break;

                case 3:
                    markers[markerCount][0] = entityId;
                    markers[markerCount][1] = level;
                    markers[markerCount][2] = 0;
                    // Team 3 stores the coordinates as given, with no scaling.
                    markers[markerCount][3] = x;
                    markers[markerCount][4] = y;
                    markerCount++;
                    break;

                default:
                    break;
            }
        }

        /**
         * Applies a level step to the unit at curUnitId when its column 9 is non-zero. Column 8
         * counts up to 2, and the step after that resets it to 0 and raises column 9 instead, with
         * larger bonuses.
         */
        protected void advanceAnimation() {
            if (units[curUnitId][9] != 0) {
                // For example column 8 at 1 becomes 2 with the small bonus, and at 2 it wraps to 0
                // while column 9 grows by one.
                if (units[curUnitId][8] < 2) {

                    units[curUnitId][8] = units[curUnitId][8] + 1;
                    units[curUnitId][6] = 0;

                    // Template values up to 8 get +20 and +10 where higher ones get +10 and +5;
                    // columns 1 and 14 rise together so the stored reference keeps up with column
                    // 1.
                    if (units[curUnitId][9] <= 8) {
                        units[curUnitId][1] += 20;
                        units[curUnitId][14] += 20;
                        units[curUnitId][2] += 10;
                        units[curUnitId][3] += 5;
                    } else {
                        units[curUnitId][1] += 10;
                        units[curUnitId][14] += 10;
                        units[curUnitId][2] += 5;
                        units[curUnitId][3] += 5;
                    }
                } else {
                    units[curUnitId][8] = 0;
                    units[curUnitId][6] = 0;
                    units[curUnitId][9] = units[curUnitId][9] + 1;
                    // The check uses the already-incremented column 9, so a unit moving from
                    // template 8 to 9 takes the higher-template bonus.
                    if (units[curUnitId][9] <= 8) {
                        units[curUnitId][1] += 30;
                        units[curUnitId][14] += 30;
                        units[curUnitId][2] += 10;
                        units[curUnitId][3] += 15;
                        units[curUnitId][0] += 5;
                    } else {
                        units[curUnitId][1] += 40;
                        units[curUnitId][14] += 40;
                        units[curUnitId][0] += 5;
                        units[curUnitId][3] += 5;
                    }
                }
                // Stamping lastTick with the current time lets the next state measure elapsed time
                // from this step.
                lastTick = currentTime;
                nextState = 8976;
            } else {
                // Rows with column 9 equal to 0 never change here and only switch to state 8969.
                nextState = 8969;
            }
        }

        /**
         * Returns true only when no player row is still ready. It then sets every row's ready
         * flag, advances curTurn and resets curEnemyId.
         */
        protected boolean advanceTurn2() {
            boolean turnEnded = false;
            int activeCount = 0;
            int row = 0;
            while (row < unitCount) {
                // The camera ends on the last ready row found, so with any ready row left it
                // points at the highest-indexed one.
                if (units[row][12] == 1) {
                    camX = units[row][10];
                    camY = units[row][11];
                    activeCount++;
                }
                row++;
            }

            // 所有单位已行动：重置并进入下一回合
            if (activeCount == 0) {
                row = 0;
                while (row < unitCount) {
                    units[row][12] = 1;
                    row++;
                }
                // The turn advance is what kind-5 triggers in checkTriggers compare against.
                curTurn++;
                curEnemyId = 0;
                turnEnded = true;
                nextState = 8448;
                return turnEnded;
            }
            return turnEnded;
        }

        /**
         * Returns true while enemies remain to act, that is while curEnemyId is below enemyCount.
         * Once all have acted it resets every enemy's ready flag and returns false.
         */
        protected boolean endEnemyPhase() {
            boolean pending = true;

            if (curEnemyId >= enemyCount) {
                pending = false;
                int row = 0;
                while (row < enemyCount) {
                    enemies[row][12] = 1;
                    row++;
                }

                curEnemyId = 0;
                // Reads row 0 of units even when unitCount is 0, then recentres and clamps the
                // view as opcode 'a' does.
                camX = units[0][10];
                camY = units[0][11];
                scrollX = 64 - camX * 16;
                scrollY = 64 - camY * 16;
                if (scrollX > 0)
                    scrollX = 0;
                if (scrollY > 0)
                    scrollY = 0;
                if (scrollX < 176 - mapW * 16)
                    scrollX = 176 - mapW * 16;
                if (scrollY < 208 - mapH * 16)
                    scrollY = 208 - mapH * 16;
                nextState = 8965;
            }
            return pending;
        }

        /**
         * Evaluates every trigger row against the current tables, setting nextState and, for
         * script triggers, swapping saveBuffer. It needs boardData to be allocated by opcode 'm'
         * first.
         */
        protected void checkTriggers() {

            // An empty player side sets state 24576, and the loop below may still replace it.
            if (unitCount == 0) {
                nextState = 24576;
            }

            for (int i = 0; i < 20; i++) {
                // Kind 0 is a position check, 2 fires when no units remain, 3 when no enemies
                // remain, 4 on an hp limit and 5 on a turn number; rows cleared to -1 fall to the
                // default case.
                switch (boardData[i][1]) {
                    case 0:
                        for (int j = 0; j < unitCount; j++) {
                            if (units[j][7] == boardData[i][0]) {

                                // Column 3 equal to 0 means an x test against column 2; column 4
                                // picks strictly below (0) or at-or-above (1). For example column
                                // 2 at 12 with direction 1 fires once x reaches 12.
                                if (boardData[i][3] == 0) {
                                    // 判断x
                                    if ((boardData[i][4] == 0 && units[j][10] < boardData[i][2])
                                            || (boardData[i][4] == 1 && units[j][10] >= boardData[i][2])) {

                                        // Action 1 parks the running script and offset, then loads
                                        // script column 6 and resumes reading at offset 3; any
                                        // other action jumps to chapter column 6.
                                        if (boardData[i][5] == 1) {
                                            savedScript = saveBuffer;
                                            savedPos = campCount;

                                            saveBuffer = null;
                                            campCount = 3;
                                            loadScript(boardData[i][6]);
                                            nextState = 16385;

                                        } else {
                                            chapter = boardData[i][6];
                                            nextState = 16386;
                                        }
                                        // Clearing the row to -1 makes it fire once; the other
                                        // matching units no longer match because column 0 is now
                                        // -1.
                                        for (int k = 0; k < 7; k++)
                                            boardData[i][k] = -1;

                                    }
                                } else if ((boardData[i][2] == 0) &&
                                        ((boardData[i][4] == 0 && units[j][11] < boardData[i][3])
                                                || (boardData[i][4] == 1 && units[j][11] >= boardData[i][3]))) {
                                    // A y test runs only when column 2 is 0, comparing column 11
                                    // against column 3 with the same direction rule.
                                    if (boardData[i][5] == 1) {
                                        savedScript = saveBuffer;
                                        savedPos = campCount;

                                        saveBuffer = null;
                                        campCount = 3;
                                        loadScript(boardData[i][6]);
                                        nextState = 16385;

                                    } else {
                                        chapter = boardData[i][6];
                                        nextState = 16386;
                                    }
                                    for (int k = 0; k < 7; k++)
                                        boardData[i][k] = -1;
                                }
                            }
                        }
                        // Enemy rows are tested against the same trigger, so either side crossing
                        // the line fires it.
                        for (int j = 0; j < enemyCount; j++) {
                            if (enemies[j][7] == boardData[i][0]) {
                                if (boardData[i][3] == 0) {
                                    if ((boardData[i][4] == 0 && enemies[j][10] < boardData[i][2])
                                            || (boardData[i][4] == 1 && enemies[j][10] >= boardData[i][2])) {
                                        if (boardData[i][5] == 1) {
                                            savedScript = saveBuffer;
                                            savedPos = campCount;

                                            saveBuffer = null;
                                            campCount = 3;
                                            loadScript(boardData[i][6]);
                                            nextState = 16385;

                                        } else {
                                            chapter = boardData[i][6];
                                            nextState = 16386;
                                        }
                                        for (int k = 0; k < 7; k++) {
                                            boardData[i][k] = -1;
                                        }
                                    }
                                } else if ((boardData[i][2] == 0)
                                        && ((boardData[i][4] == 0 && enemies[j][11] < boardData[i][3])
                                        || (boardData[i][4] == 1 && enemies[j][11] >= boardData[i][3]))) {
                                    if (boardData[i][5] == 1) {
                                        savedScript = saveBuffer;
                                        savedPos = campCount;

                                        saveBuffer = null;
                                        campCount = 3;
                                        loadScript(boardData[i][6]);
                                        nextState = 16385;

                                    } else {
                                        chapter = boardData[i][6];
                                        nextState = 16386;
                                    }
                                    for (int k = 0; k < 7; k++) {
                                        boardData[i][k] = -1;
                                    }
                                }
                            }
                        }
                        break;

                    // Kinds 2 and 3 only jump chapters and do not clear their row, so they stay
                    // armed.
                    case 2:
                        if (unitCount == 0) {
                            chapter = boardData[i][6];
                            nextState = 16386;
                        }

                        break;

                    case 3:
                        if (enemyCount == 0) {
                            chapter = boardData[i][6];
                            nextState = 16386;
                        }
                        break;

                    // Fires when the matching row's column 1 is at or below column 4; the row is
                    // not cleared, so it fires again on every call while the condition holds.
                    case 4:
                        for (int j = 0; j < unitCount; j++) {
                            if (units[j][7] == boardData[i][0] && units[j][1] <= boardData[i][4]) {
                                if (boardData[i][5] == 1) {
                                    savedScript = saveBuffer;
                                    savedPos = campCount;

                                    saveBuffer = null;
                                    campCount = 3;
                                    loadScript(boardData[i][6]);
                                    nextState = 16385;

                                } else {
                                    chapter = boardData[i][6];
                                    nextState = 16386;
                                }
                            }
                        }
                        for (int j = 0; j < enemyCount; j++) {
                            if (enemies[j][7] == boardData[i][0] && enemies[j][1] <= boardData[i][4]) {
                                if (boardData[i][5] == 1) {
                                    savedScript = saveBuffer;
                                    savedPos = campCount;

                                    saveBuffer = null;
                                    campCount = 3;
                                    loadScript(boardData[i][6]);
                                    nextState = 16385;

                                } else {
                                    chapter = boardData[i][6];
                                    nextState = 16386;
                                }
                            }
                        }
                        break;

                    // Fires on the turn whose number equals column 4, for example 5 fires on the
                    // first check after curTurn reaches 5.
                    case 5:
                        if (curTurn == boardData[i][4]) {
                            if (boardData[i][5] == 1) {
                                savedScript = saveBuffer;
                                savedPos = campCount;

                                saveBuffer = null;
                                campCount = 3;
                                loadScript(boardData[i][6]);
                                nextState = 16385;

                            } else {
                                chapter = boardData[i][6];
                                nextState = 16386;
                            }

                            // This kind clears all 8 columns, while position triggers clear only
                            // 7.
                            for (int j = 0; j < 8; j++) {
                                boardData[i][j] = -1;
                            }
                        }
                        break;

                    default:
                        break;
                }
            }

        }
    }
}
