/*
 * A MIDlet that shows one full-screen Nokia canvas and drives it from a single background thread.
 * The constructor builds the GameScreen, which loads its splash image. startApp makes that screen
 * current and, on the first call only, starts the thread that runs GameScreen.run. The thread
 * loops until destroyApp: it stamps the static currentTime, calls updateScroll, queues a repaint and
 * sleeps 80 ms. The static lastTick and currentTime hold timestamps that the nested canvas writes without
 * needing an instance reference. exitGame ends the application by calling destroyApp and then
 * notifyDestroyed.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The MIDP lifecycle entry point; the platform may call startApp again after pauseApp, so state
 * that must survive a resume lives in fields set up in the constructor.
 * MIDlet shell that owns the game canvas and the two static clocks the canvas reads.
 * MIDlet entry class; the game itself lives in the nested GameScreen canvas, which also implements
 * Runnable.
 */
public class GameMIDlet extends MIDlet {

    /**
     * Fetched in startApp rather than the constructor, and refreshed on every start.
     */
    private Display display;
    /**
     * Created once in the constructor and reused across every pause and resume, so canvas state
     * persists while the MIDlet is paused.
     * Built in the constructor, so the canvas exists before any MIDlet lifecycle method runs.
     * The canvas is built once, when the MIDlet instance is created, and receives this MIDlet for
     * both constructor arguments.
     */
    private GameScreen canvas;
    /**
     * Static, and written once by the GameScreen constructor with System.currentTimeMillis, before
     * the game thread exists.
     * Shared clock for every timed transition: a screen waits until currentTime minus lastTick
     * exceeds its delay, then stores currentTime here to start the next interval.
     * Static, so the static nested GameScreen can reach it without an instance; advanceTurn copies
     * currentTime into it after every step.
     * Shared tick marker; title-screen loading resets it to currentTime.
     * These are shared static timers. Handlers copy currentTime into lastTick when a target is
     * confirmed, when a save fails and when a load is tried, so any elapsed time measured from
     * lastTick restarts at those moments.
     * Shared clock values; levelUp copies currentTime into lastTick when a unit gains a
     * level.
     */
    public static long lastTick = 0;
    /**
     * Static, and rewritten at the top of every loop iteration in GameScreen.run, so it holds the
     * time of the frame being processed.
     * Global time counter; drawCursor uses its parity to bob the arrow cursor by two pixels.
     */
    public static long currentTime = 0;
    /**
     * Starts true and is cleared after the first startApp, so the game thread is created only once
     * per MIDlet instance.
     */
    boolean firstStart = true;

    public GameMIDlet() {
        // The same MIDlet is passed for both constructor parameters; the constructor keeps it as
        // owner.
        canvas = new GameScreen(this, this);
    }

    /**
     * Does nothing, so the game thread keeps looping while the MIDlet is paused.
     */
    protected void pauseApp() {
    }

    /**
     * Stops the game loop; exitGame calls it with true just before notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        active = false;
    }

    protected void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        // Runs on every start, so after a resume the canvas is shown again.
        display.setCurrent(canvas);

        // Each new Thread over the same canvas would run run() concurrently, so without this guard
        // a resume would add a second loop, doubling the updateScroll calls and repaint requests
        // per 80 ms.
        if (firstStart) {
            new Thread(canvas).start();
            firstStart = false;
        }
    }

    /**
     * Calls destroyApp itself first because, under MIDP, the platform does not call destroyApp
     * after notifyDestroyed.
     */
    public void exitGame() throws MIDletStateChangeException {
        destroyApp(true);
        notifyDestroyed();
    }
    boolean active = true;

    /**
     * GameScreen 类: 游戏主绘制与逻辑运行控制
     * Keeps all game state in instance fields and routes every frame and key press through
     * nextState; methods read and write these fields directly rather than passing values.
     * Gameplay canvas.
     * Keeps all game state in int tables, where a column index gives a field's meaning. In
     * enemies/units, columns 10 and 11 are tile x and y, 12 is a status flag, 15 is an index
     * into names and 16 is an animation frame.
     * 核心游戏画布类。
     * 继承自 FullCanvas 并实现 Runnable。
     * All handlers below share this canvas's fields. Key codes follow the FullCanvas convention:
     * -1 up, -2 down, -3 left, -4 right, -5 and -6 confirm, -7 cancel. 42 is '*' and 53 is '5'.
     * Full-screen canvas that owns all game state as plain int tables, so rows are addressed by
     * index and columns by fixed numbers shared across the methods below.
     * Canvas that holds the game state and does drawing, key handling, persistence and music; key
     * codes -1 to -7 are the FullCanvas arrow and soft keys.
     */
    public static class GameScreen extends FullCanvas implements Runnable {

        /**
         * Holds the constructor's outer argument and is fixed for the canvas's lifetime.
         */
        private final GameMIDlet owner;
        /**
         * Number of ids queued in removeIds; spawnEntity appends there for every player unit
         * spawned while spawnMode is 2.
         * Number of leading entries in removeIds that removeJoinedUnits consumes and then resets to
         * zero.
         */
        int pendingRemoveCount = 0;
        /**
         * Has room for ten ints; pendingRemoveCount starts at zero.
         */
        int[] removeIds = new int[10];
        Sound sound = null;
        private int panelWidth = 270;
        /**
         * 数字图片资源
         */
        private Image numImage = null;
        /**
         * 单位名字图片资源
         */
        private Image nameImage = null;
        /**
         * 兵种名字图片资源
         */
        private Image barNameImage = null;
        /**
         * Java bytes are signed, so every entry above 127 is written with a (byte) cast and stored
         * as that value minus 256; for example, (byte) 130 holds -126 and (byte) 195 holds -61.
         * Tone data handed to the Sound object on first playMusic.
         */
        byte[] tune = {2, 74, 58, 64, 4, 0, 111, 24, (byte) 130, (byte) 173, 35, 2, 108, 42, (byte) 195, 16,
                32, 66, (byte) 173, 35, 2, 108, 42, (byte) 195, 16, 32, 66, (byte) 173, 35, 2, 108, 42,
                (byte) 194, (byte) 173, 35, 2, 108, 42, (byte) 194, (byte) 173, 35, 2, 108, 42, (byte) 194,
                108, 32, (byte) 130, 12, 42, (byte) 210, 48, 38, (byte) 194, (byte) 172, 49, 2, 4, 42, (byte) 210,
                48, 38, (byte) 194, (byte) 172, 49, 2, 4, 42, (byte) 210, 48, 38, (byte) 194, (byte) 172, 42,
                (byte) 210, 48, 38, (byte) 194, (byte) 172, 42, (byte) 211, 16, 52, (byte) 196, (byte) 145, 97,
                22, 0, 0};
        GameMIDlet midlet;
        /**
         * Each opcode constant holds the character code of its letter, for example OP_A is 97 and
         * OP_T is 116; all are below 128, so they fit in a signed byte without a cast.
         */
        private static final byte OP_A = 'a';
        private static final byte OP_D = 'd';
        private static final byte OP_L = 'l';
        private static final byte OP_R = 'r';
        private static final byte OP_S = 's';
        private static final byte OP_M = 'm';
        private static final byte OP_E = 'e';
        private static final byte OP_F = 'f';
        private static final byte OP_H = 'h';
        private static final byte OP_T = 't';
        private static final byte OP_B = 'b';
        private static final byte OP_C = 'c';
        private byte[] stream = null;
        /**
         * Single return slot: checkTriggers parks the running script here before loading a
         * sub-script, and opcode 'e' restores it.
         */
        private byte[] savedScript = null;
        private int scriptPos = 3;
        /**
         * Resume offset into savedScript; a value of 0 tells opcode 'e' that no script is parked
         * and the chapter script has ended.
         */
        private int savedPos = 0;
        /**
         * Twenty rows of eight ints, all zero until filled.
         * Trigger table of 20 rows by 8 columns: column 0 actor id, 1 trigger kind, 2 and 3 x and
         * y thresholds, 4 direction, hp limit or turn, 5 action kind, 6 script or chapter number;
         * a fired row is overwritten with -1.
         */
        private int[][] triggerTable = new int[20][8];
        private int score = 0;
        /**
         * Chooses the table that state 12290 animates: 2 for markers, 1 for enemies, 0 for
         * units.
         */
        private int movingTable = 0;
        private int coins = 1;
        private long elapsed2 = 0L;
        /**
         * Compared against the pixel width of revealed text in the full-screen text box (screen
         * 0x3000, sub-state 3); characters keep being added while that width is at most 850.
         */
        private static final int TEXT_WIDTH_LIMIT = 850;
        private static final int HALF_SIZE = 50;
        /**
         * 屏幕擦除动画剩余宽度
         */
        private int wipeWidth = 88;
        private boolean clearBackground = false;
        /**
         * 对话框/是否选择是 (Retry Prompt)
         */
        private boolean confirmYes = true;
        /**
         * The small bold system font.
         * 游戏使用的统一字体
         */
        private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        /**
         * Field initializers run after the FullCanvas super constructor, so getWidth and getHeight
         * report the full-screen canvas size, which then stays fixed for this instance.
         * 屏幕宽度常量
         */
        public final int screenWidth = getWidth();
        /**
         * 屏幕高度常量
         */
        public final int screenHeight = getHeight();
        /**
         * Typewriter source: the visible run is textChars from textOffset for textLength
         * characters, and textLength grows by one per frame until a width limit or the array end
         * is reached.
         * 当前对话框显示的文本字符数组
         * textChars holds the whole message. textOffset is the index of the first character on the
         * current page, and textLength is how many characters of that page are shown so far. The
         * paging handlers only reset textLength and never increase it.
         */
        private char[] textChars = null;
        /**
         * 文本字符数组当前有效内容的起始偏移量
         */
        private int textOffset = 0;
        private int textIndex = 0;
        /**
         * 文本字符数组当前有效内容的长度
         */
        private int textLength = 0;
        private int hudY = 184;
        /**
         * 当前对话框显示的肖像ID
         * Speaker byte of the current dialogue line, read by opcode 's'.
         */
        private int portraitIndex = 0;
        /**
         * This seed picks the dialogue line group. getDialogLine is called with the same seed for
         * parts 0, 1 and 2 across the stages of one exchange.
         */
        int dialogSeed = 0;
        /**
         * Turn counter incremented by endPlayerPhase and compared by kind-5 triggers.
         */
        private int turnCount = 0;
        private boolean scrolling = false;
        /**
         * Vertical translation of the help page, kept between 0 and -220 by updateScroll.
         */
        private int scrollY = 0;
        /**
         * Which arrow key (-1 up, -2 down) the held scroll is following.
         */
        private int heldKey = 0;
        /**
         * Set from slot 10 of whichever unit advanceTurn last focused on; cameraRow takes slot 11.
         * 光标所在列
         * The cursor is held in map tile coordinates, not screen coordinates. Its on-screen pixel
         * position is 16 * cameraCol + offsetX and 16 * cameraRow + offsetY.
         */
        private int cameraCol = 8;
        /**
         * 光标所在行
         */
        private int cameraRow = 8;
        private Image pieceImage = null;
        private Image hudImage = null;
        /**
         * 单位与光标图片资源
         */
        private Image armsImage = null;
        private Image iconImage = null;
        private Image choiceImage = null;
        /**
         * 肖像图片资源
         */
        Image touImage = null;
        private Image[] frames = null;
        private Image bgImage = null;
        /**
         * 菜单图片资源
         */
        private Image menuImage = null;
        private Image menuBackground = null;
        /**
         * 光标图标图片资源
         */
        private Image cursorImage = null;
        private Image backImage = null;
        private Image splashImage = null;
        private Image titleImage2 = null;
        private Image upImage = null;
        private Image downImage = null;
        private int frameTimer = 0;
        private int[][] path = null;
        private int routeIndex = 0;
        private Image portraitImage = null;
        private Image[] portraits = null;
        private int moveProgress = 0;
        private int moveCounter2 = 0;
        /**
         * Each row holds six ints. For the first twelve rows, columns two to five are the same as
         * in the matching rows of cursorSprites; only the first two columns differ.
         */
        private int[][] unitSprites = {{81, 87, 0, 0, 31, 14}, {81, 109, 0, 0, 31, 14}, {81, 131, 0, 0, 31, 14}, {81, 152, 0, 0, 31, 14}, {88, 90, 0, 15, 18, 8}, {88, 113, 0, 24, 18, 7}, {88, 135, 0, 32, 21, 8}, {88, 156, 0, 41, 20, 7}, {121, 91, 47, 26, 10, 8}, {119, 110, 32, 25, 13, 13}, {122, 135, 70, 25, 9, 10}, {120, 154, 58, 25, 11, 10}
        };
        /**
         * Eight x,y pairs with x fixed at 137; entries come in twos whose y differs by 4 (93 and
         * 97, 117 and 121, and so on).
         */
        private int[][] panelPositions = {{137, 93}, {137, 97}, {137, 117}, {137, 121}, {137, 137}, {137, 141}, {137, 157}, {137, 161}
        };
        /**
         * Fifteen six-int rows: the first twelve repeat the last four columns of unitSprites, and
         * the final three share columns three to five (61 and 6) and step column two by 6 (0, 6,
         * 12).
         */
        private int[][] cursorSprites = {{15, 125, 0, 0, 31, 14}, {15, 143, 0, 0, 31, 14}, {15, 161, 0, 0, 31, 14}, {15, 179, 0, 0, 31, 14}, {22, 128, 0, 15, 18, 8}, {22, 147, 0, 24, 18, 7}, {21, 165, 0, 32, 21, 8}, {21, 183, 0, 41, 20, 7}, {57, 129, 47, 26, 10, 8}, {55, 144, 32, 25, 13, 13}, {58, 165, 70, 25, 9, 10}, {56, 181, 58, 25, 11, 10}, {100, 130, 31, 0, 61, 6}, {100, 149, 31, 6, 61, 6}, {100, 166, 31, 12, 61, 6}
        };
        /**
         * Same layout as panelPositions, with x fixed at 81 and each pair of y values 4 apart.
         */
        private int[][] menuPositions = {{81, 131}, {81, 135}, {81, 149}, {81, 153}, {81, 167}, {81, 171}, {81, 184}, {81, 188}
        };
        private int menuIndex = 0;
        private static final int PHASE_0 = 0;
        private static final int PHASE_1 = 1;
        private static final int PHASE_2 = 2;
        private static final int PHASE_3 = 3;
        private static final int PHASE_4 = 4;
        /**
         * 主菜单当前选中项
         */
        private int actionIndex = 0;
        private static final int STATE_IDLE = 0;
        private static final int STATE_1 = 1;
        private static final int STATE_2 = 2;
        private static final int STATE_3 = 3;
        /**
         * 动作菜单当前选中项
         */
        private int optionIndex = 1;
        private static final int OPTION_1 = 1;
        private static final int OPTION_2 = 2;
        private static final int OPTION_3 = 3;
        private static final int OPTION_4 = 4;
        private static final int OPTION_5 = 5;
        private static final int OPTION_6 = 6;
        private static final int OPTION_7 = 7;
        /**
         * 状态面板图片资源
         */
        private Image statusImage = null;
        /**
         * 标题图片资源
         */
        private Image titleImage = null;
        /**
         * 标题中文图片资源
         */
        private Image tiImage = null;
        /**
         * 标题菜单当前选中项
         */
        int titleIndex = 0;
        int sceneIndex = 0;
        private static final int SCENE_0 = 0;
        private static final int SCENE_1 = 1;
        private static final int SCENE_2 = 2;
        private static final int SCENE_3 = 3;
        private Graphics drawGraphics;
        /**
         * Filled by loadTileSheet; index i is the i-th cell of the sheet counted left to right,
         * then top to bottom.
         */
        public Image[] tileImages = null;
        /**
         * Whole map pre-rendered at 16 pixels per tile by loadMap, so drawMap is a single blit at
         * the camera offset.
         */
        private Image mapImage = null;
        /**
         * Both offsets start at -64, which places the origin 64 pixels up and to the left of the
         * screen corner.
         * Camera offset in pixels, added to every map-space draw; clampCamera runs before the
         * battle modes use it.
         * 地图渲染X偏移量 (实现地图滚动)
         * These are the map scroll in pixels. The handlers here only move them in steps of 16 and
         * never raise them above 0. Their lower limits are 176 - 16 * mapWidth and 208 - 16 *
         * mapHeight.
         * Pixel scroll of the map, always clamped to the range from 176 - mapWidth*16 (or 208 -
         * mapHeight*16) up to 0.
         * Pixel offsets added to tile positions (tile times 16) when drawing, set by clampCamera.
         */
        private int offsetX = -64;
        /**
         * 地图渲染Y偏移量
         */
        private int offsetY = -64;
        private Image overlayImage = null;
        /**
         * Signed byte, so the largest dimension it can hold is 127; values above that would wrap
         * negative.
         * 地图宽度 (瓦片数)
         */
        private byte mapWidth;

        /**
         * 地图高度 (瓦片数)
         */
        private byte mapHeight;

        /**
         * Tile bytes indexed [row][col]; loadMap takes their absolute value to pick the tile
         * image.
         * Indexed [y][x]. A value of 0 or below blocks a tile, and 126 is turned into 0 the first
         * time isPassable checks that tile.
         * Indexed [row][column], matching units' columns 11 and 10.
         */
        private byte[][] terrain = null;
        private int chapter = 0;
        /**
         * Seventeen rows of seven ints. The last column is 9, 11 or 13, except that each run of
         * rows ends with 1000; the runs are rows 0–4, 5–8, 9–12 and 13–16, and the first column
         * climbs by 5 within each run.
         * Per-template base stats; spawnEntity reads columns 0 to 5 of the chosen row.
         */
        private final int[][] templates = {
                {15, 140, 100, 100, 1, 2, 9},
                {20, 160, 130, 130, 1, 2, 11},
                {25, 260, 170, 160, 1, 2, 11},
                {30, 360, 210, 190, 1, 3, 13},
                {35, 460, 250, 220, 2, 3, 1000},
                {20, 160, 130, 130, 1, 3, 11},
                {25, 250, 170, 160, 1, 3, 11},
                {30, 340, 210, 190, 1, 4, 13},
                {35, 420, 250, 220, 1, 4, 1000},
                {15, 150, 105, 110, 1, 2, 11},
                {20, 220, 120, 130, 1, 2, 11},
                {25, 290, 135, 150, 1, 3, 13},
                {30, 360, 150, 170, 1, 3, 1000},
                {20, 150, 100, 100, 1, 2, 11},
                {25, 220, 115, 120, 1, 2, 11},
                {30, 290, 130, 140, 1, 2, 13},
                {35, 360, 145, 160, 1, 2, 1000}
        };
        private static final int LIMIT_A = 5;
        private static final int LIMIT_B = 10;
        private static final int LIMIT_C = 5;
        private static final int LIMIT_D = 10;
        private static final int LIMIT_E = 20;
        private static final int LIMIT_F = 5;
        private static final int LIMIT_G = 30;
        private static final int LIMIT_H = 40;
        private static final int LIMIT_I = 15;
        private static final int LIMIT_J = 5;
        private static final int LIMIT_K = 10;
        private int roundCount = 0;
        private int turnStep = 0;
        private int battleTimer = 0;
        private int animFrame = 0;
        private int animStep = 0;
        /**
         * Reset to 0 together with effectPhase each time an attack or heal starts.
         */
        private int effectTimer = 0;
        /**
         * Index of selected player unit.
         * 当前选中并操作的单位数组的索引
         */
        // -1 means no unit is selected
        private int selectedUnit = -1;
        /**
         * Has the same 18-slot width as each row of units.
         * Unit row shown by drawStatusPanel, which reads indices 1, 2, 3, 5, 7 (1-based portrait
         * and name id), 9 (class) and 14.
         * This is a reference to a row of units or enemies, not a copy. Writes through
         * units[selectedUnit] therefore show up here at once.
         */
        private int[] selectedUnitData = new int[18];
        /**
         * Twenty unit rows of eighteen ints; enemies rows are one slot narrower, at seventeen.
         * One int row per unit; columns 10 and 11 are the tile column and row (16 pixels each),
         * and column 12 is set to -1 once a unit finishes acting, which drawActedMarks marks.
         * List of player units : [0] atk, [1] hp, [2] hit, [3] def, [5] move,
         * [9] class_id, [10] x, [11] y, [12] action flag, [14] total hp
         * 我方军队信息列表
         * Each row is one unit. The code reads [5] as movement range, [7] as portrait, [9] as
         * class index into classTable, [10] and [11] as column and row, [12] as the ready flag (1
         * ready, -1 acted), and [15] as index into names.
         * Player rows of 18 columns: 7 id, 8 level, 9 template, 10 and 11 tile x and y, 12 ready
         * flag, 14 the hp-like value copied from column 1 at spawn, 15 index into names, 17
         * spawnMode at spawn; opcode 'h' writes columns 0 to 3.
         * Rows of 18 ints: 7 identifies the unit, 9 selects a template, 10/11 are tile column/row,
         * 14 is copied into 1 on deploy, 15 indexes names, 17 marks removal.
         */
        private int[][] units = new int[20][18];
        /**
         * # of enemy units.
         * 敌方单位总数
         */
        private int enemyCount = 0;
        /**
         * List of enemy units, laid out like the player units.
         * 敌方单位信息列表
         * Enemy rows use the same layout as units. Dialogue also reads [13], and [1] is cut to
         * four fifths when [13] matches statIndex.
         * Enemy rows of 17 columns laid out like units up to column 16; enemyCount rows are in
         * use.
         */
        private int[][] enemies = new int[15][17];
        /**
         * Ten rows of five ints; markerCount starts at zero.
         * Marker rows: 0 id, 1 level operand, 2 cleared, 3 and 4 pixel position.
         */
        private int[][] markers = new int[10][5];
        private int markerCount = 0;
        private Image backBuffer = null;
        /**
         * Queued hits : [0] side code of the unit hit, [1] its index.
         * Pairs of side code (768 ally, 256 enemy) and row index filled by applyTerrainDamage; its
         * length is unitCount plus enemyCount.
         */
        private int[][] hitQueue = new int[5][2];
        /**
         * # of queued hits.
         */
        private int hitCount = 0;
        /**
         * Thirty-six rows of four ints, mostly 16 by 24 in the last two columns. Some rows repeat,
         * such as rows 12 and 14, rows 22 and 24, and rows 32 and 34, so two indexes can give the
         * same rectangle.
         */
        private int[][] tileRects = {{0, 0, 16, 24}, {16, 0, 16, 24}, {32, 0, 16, 24}, {0, 24, 16, 24}, {16, 24, 16, 24},
                {32, 24, 16, 24}, {48, 0, 16, 24}, {64, 0, 16, 24}, {80, 0, 16, 24}, {48, 24, 16, 24},
                {64, 24, 16, 24}, {80, 24, 16, 24}, {96, 0, 16, 24}, {112, 0, 16, 24}, {96, 0, 16, 24},
                {96, 24, 16, 24}, {0, 48, 16, 24}, {16, 48, 16, 24}, {32, 48, 16, 24}, {0, 72, 16, 24},
                {16, 72, 16, 24}, {32, 72, 16, 24}, {48, 48, 16, 24}, {64, 48, 16, 24}, {48, 48, 16, 24},
                {48, 72, 16, 24}, {80, 48, 16, 24}, {96, 48, 16, 24}, {112, 48, 16, 24}, {64, 72, 16, 24},
                {80, 72, 16, 24}, {96, 72, 16, 24}, {128, 48, 12, 24}, {113, 24, 13, 24}, {128, 48, 12, 24},
                {112, 72, 14, 24}};
        /**
         * Eleven pairs; the first value rises from 0 to 36 and the second is 3 or 4.
         */
        private int[][] fontGlyphs = {{0, 3}, {3, 3}, {6, 3}, {10, 3}, {16, 4}, {20, 3}, {23, 3}, {26, 4}, {30, 3}, {33, 3},
                {36, 4}};
        private static final int MODE_START = 0;
        private static final int MODE_1 = 1;
        /**
         * Every MODE constant has an explicit value, so MODE_14 sitting between MODE_1 and MODE_2
         * does not change any value.
         */
        private static final int MODE_14 = 14;
        private static final int MODE_2 = 2;
        private static final int MODE_3 = 3;
        private static final int MODE_4 = 4;
        private static final int MODE_5 = 5;
        private static final int MODE_6 = 6;
        private static final int MODE_7 = 7;
        private static final int MODE_8 = 8;
        private static final int MODE_9 = 9;
        private static final int MODE_10 = 10;
        private static final int MODE_11 = 11;
        private static final int MODE_12 = 12;
        private static final int MODE_13 = 13;
        private static final int MODE_15 = 15;
        private static final int MODE_16 = 16;
        private static final int MODE_17 = 17;
        /**
         * Set by opcode 'a' to 1 or 2 and read by spawnEntity when deciding whether a new player
         * row is counted and queued.
         */
        private int spawnMode = 2;

        private static final int SLOT_1 = 1;
        private static final int SLOT_2 = 2;
        /**
         * 属性菜单当前选中项
         */
        private int statIndex = 0;
        private static final int LAYER_0 = 0;
        /**
         * Has the value 1, although it is declared among the LAYER constants.
         * Value of nextMode that handleMessageKey treats as the case ending in endEnemyPhase.
         */
        private static final int MODE_MENU = 1;
        private static final int LAYER_2 = 2;
        private static final int MAX_LAYERS = 3;
        private static final int LAYER_4 = 4;

        private static final int SIDE_0 = 0;
        private static final int SIDE_1 = 1;
        private static final int NO_TARGET = -1;
        private byte actionType;

        private static final byte CLASS_1 = 1;
        private static final byte CLASS_2 = 2;
        private static final byte CLASS_3 = 3;
        private static final byte CLASS_4 = 4;
        private static final int TYPE_0 = 0;
        private static final int TYPE_1 = 1;
        private static final int TYPE_2 = 2;
        private static final int TYPE_3 = 3;
        private static final int TYPE_4 = 4;
        private static final int TYPE_5 = 5;
        private static final int TYPE_6 = 6;
        private static final int TYPE_7 = 7;
        private static final int TYPE_8 = 8;
        private static final int TYPE_9 = 9;
        private static final int TYPE_10 = 10;
        private static final int TYPE_11 = 11;
        private static final int TYPE_12 = 12;
        private static final int TYPE_13 = 13;
        private static final int TYPE_14 = 14;
        private static final int TYPE_15 = 15;
        private static final int TYPE_16 = 16;
        private int cursorMode = 1;
        private String[] names = new String[25];
        /**
         * Next free slot in names; every unit or enemy spawn takes one slot and stores the slot
         * number in column 15.
         */
        private int nameCount = 0;
        /**
         * Seventeen entries, the same count as the rows of templates and classTable.
         */
        private final String[] generalNames = {"\u4e61\u52c7", "\u8f7b\u8db3", "\u67aa\u5352\u957f", "\u6b66\u5200\u5c09",
                "\u94c1\u7532\u58eb", "\u4fa6\u5bdf\u9a91", "\u9a91\u4f0d\u957f", "\u7a81\u51fb\u9a91",
                "\u94c1\u67aa\u5c09", "\u77ed\u5f13\u5175", "\u52b2\u5f29\u5175", "\u957f\u5f13\u5c09",
                "\u94c1\u5f13\u5c06", "\u8bf4\u4e66\u90ce", "\u8c0b\u90ce\u4e2d", "\u5112\u6797\u5c09",
                "\u7b97\u5929\u5e08"};
        /**
         * Twenty-eight costs, each between 0 and 3.
         */
        private final int[] spellCosts = {1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 0, 2, 0, 1, 2, 0, 2, 1, 0, 2, 0, 1, 0, 2, 1, 1, 2, 3};
        /**
         * 动作菜单标签
         */
        private final String[] skillNames = {"\u88ad\u706b\u672f", "\u51b0\u971c\u672f", "\u6bd2\u4e91\u672f", "\u7d2b\u96f7\u672f",
                "\u521d\u7ea7\u843d\u96f7", "\u9ad8\u7ea7\u843d\u96f7", "\u7ec8\u7ea7\u843d\u96f7",
                "\u57fa\u7840\u5305\u624e", "\u6218\u573a\u6cbb\u7597", "\u6025\u901f\u6cbb\u7597",
                "\u7ec8\u7ea7\u6025\u6551", "\u7fa4\u4f53\u7597\u4f24", "\u7ec8\u7ea7\u6cbb\u7597", "\u971c\u51bb",
                "\u5bd2\u971c\u9707\u5929", "\u6f2b\u9a82", "\u96f7\u51fb", "\u6807\u67aa", "\u94a2\u9525\u7bad",
                "\u75be\u51b0\u7bad", "\u7130\u708e\u7bad", "\u7834\u9b54\u7bad"};
        /**
         * Forty-two six-int rows. Neighbouring rows often share the last four columns and differ
         * only in the first two; for example, rows 3 to 5 all end 0, 16, 28, 15 with first values
         * -6, -12 and 0.
         */
        int[][] frameTable = {{5, -10, 179, 1, 13, 14}, {-2, -4, 126, 15, 19, 16}, {-9, -11, 145, 0, 34, 31},
                {-6, -8, 0, 16, 28, 15}, {-12, -8, 0, 16, 28, 15}, {0, -8, 0, 16, 28, 15},
                {-2, -13, 179, 15, 19, 10}, {-2, -13, 179, 15, 19, 16}, {0, -8, 85, 0, 16, 24},
                {6, -13, 58, 0, 9, 12}, {1, -6, 41, 0, 16, 12}, {1, -6, 41, 25, 16, 24}, {-12, -4, 75, 24, 14, 3},
                {-5, -4, 75, 24, 14, 3}, {1, -4, 75, 24, 14, 3}, {-12, -4, 75, 12, 17, 11},
                {-5, -4, 75, 12, 17, 11}, {1, -4, 75, 12, 17, 11}, {-12, -4, 87, 0, 17, 11},
                {-5, -4, 87, 0, 17, 11}, {1, -4, 87, 0, 17, 11}, {-12, -4, 93, 13, 17, 11},
                {-5, -4, 93, 13, 17, 11}, {1, -4, 93, 13, 17, 11}, {7, -9, 110, 0, 14, 15}, {7, -9, 124, 0, 14, 15},
                {7, -9, 110, 16, 15, 15}, {7, -9, 110, 0, 14, 15}, {7, -9, 124, 0, 14, 15},
                {7, -9, 110, 16, 15, 15}, {7, -9, 110, 0, 14, 15}, {7, -9, 124, 0, 14, 15},
                {7, -9, 110, 16, 15, 15}, {-6, -8, 0, 0, 28, 15}, {-1, -8, 0, 0, 28, 15}, {0, -8, 0, 0, 28, 15},
                {-6, -8, 29, 16, 28, 15}, {0, -8, 29, 16, 28, 15}, {0, -7, 29, 16, 28, 15}, {-6, -8, 29, 0, 28, 15},
                {0, -8, 29, 0, 28, 15}, {0, -7, 29, 0, 28, 15}};
        private static final int ITEM_0 = 0;
        private static final int ITEM_1 = 1;
        private static final int ITEM_2 = 2;
        private static final int ITEM_3 = 3;
        private static final int ITEM_4 = 4;
        private static final int ITEM_5 = 5;
        private static final int ITEM_6 = 6;
        private static final int ITEM_7 = 7;
        private static final int ITEM_8 = 8;
        private static final int ITEM_9 = 9;
        private static final int ITEM_10 = 10;
        private static final int ITEM_11 = 11;
        private static final int ITEM_12 = 12;
        private static final int ITEM_13 = 13;
        /**
         * Fourteen rows of three, matching the fourteen ITEM_0 to ITEM_13 constants; most entries
         * are 100, 200 or 300 (one value of 50 appears).
         * Per-effect delays in ms: columns 0, 1 and 2 gate the steps of hitStage from 0 to 1, 1 to
         * 2 and 2 to 3, with the row chosen by effectRow.
         */
        private final int[][] effectDelays = {{200, 50, 50}, {200, 100, 200}, {200, 50, 50}, {300, 100, 100}, {200, 200, 100}, {200, 200, 100}, {200, 200, 100}, {200, 200, 100}, {200, 200, 200}, {200, 200, 200}, {200, 200, 200}, {200, 100, 200}, {200, 100, 200}, {100, 100, 200}};
        private static final int FX_0 = 0;
        private static final int FX_1 = 1;
        private static final int FX_2 = 2;
        private static final int FX_3 = 3;
        private static final int FX_4 = 4;
        private static final int FX_5 = 5;
        private static final int FX_6 = 6;
        private static final int FX_7 = 7;
        private static final int FX_8 = 8;
        private static final int FX_9 = 9;
        private static final int FX_10 = 10;
        private static final int FX_11 = 11;
        private static final int FX_12 = 12;
        private static final int FX_13 = 13;
        private static final int FX_14 = 14;
        private static final int FX_15 = 15;
        private static final int FX_16 = 16;
        private static final int FX_17 = 17;
        private static final int FX_18 = 18;
        private static final int FX_19 = 19;
        private static final int FX_20 = 20;
        private static final int FX_21 = 21;
        private static final int FX_22 = 22;
        /**
         * Twenty-three rows, matching the FX_0 to FX_22 constants. The third column is positive in
         * rows 0–6, negative in rows 7–12 and zero from row 13 on.
         * Indexed by skill id: [0] is the attack range used for targeting, [1] the area radius and
         * [2] the power value used by applyAreaDamage.
         * 各动作的作用范围，[0] 为范围
         * There is one row per actionId. Column 0 is the Manhattan reach that handleTargetKey
         * allows the cursor from the acting unit.
         */
        private final int[][] skillTable = {{2, 0, 105}, {2, 0, 105}, {3, 0, 105}, {3, 0, 105}, {2, 1, 100}, {3, 1, 100}, {3, 1, 100}, {2, 0, -105}, {2, 0, -105}, {3, 0, -105}, {3, 0, -105}, {3, 1, -102}, {3, 1, -102}, {3, 0, 0}, {0, 1, 0}, {2, 0, 0}, {2, 0, 0}, {2, 0, 0}, {2, 0, 0}, {3, 0, 0}, {3, 0, 0}, {3, 0, 0}, {1, 0, 0}};
        private static final int RANK_0 = 0;
        private static final int RANK_1 = 1;
        private static final int RANK_2 = 2;
        /**
         * A ragged table: rows 0–8 hold only {0}, while later rows grow to as many as seven
         * entries, so any reader must check a row's length before indexing past its first value.
         * Indexed by class id: [1] is the attack skill and [2] the heal skill.
         * 各兵种的动作菜单：[0] 为项数，其后为 skillNames 下标
         * There is one row per class. Column 0 is the number of commands, and columns 1 to that
         * count hold action ids, so command indices start at 1.
         */
        private final int[][] classTable = {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {1, 18}, {1, 19}, {1, 20}, {1, 21}, {2, 0, 7}, {3, 1, 8, 4}, {5, 2, 11, 5, 9, 13}, {6, 3, 12, 10, 6, 13, 14}};
        private int targetIndex = 0;
        private int actorIndex = 0;
        /**
         * Attack range for enemy.
         */
        private int attackRange = 0;
        /**
         * Distance between two tiles.
         */
        private int distance = 0;
        /**
         * Id of the last action started: a skill id, or 0x16 for an adjacent attack.
         */
        private int actionId = 0;
        private String message = null;
        /**
         * Number of units that must be deployed before the deploy menu finishes; deployed counts
         * those chosen so far.
         */
        private int extraActors = 0;
        private int deployed = 0;
        /**
         * Cursor slot 0 to 2 within the three visible portraits; selectedIndex always equals
         * firstVisible plus this slot.
         */
        private int deploySlot = 0;
        private int selectedIndex = 0;
        private int firstVisible = 0;
        /**
         * Row cursor into units used by opcode 'a' team 5, which moves successive rows to new
         * tiles one call at a time.
         */
        private int placeRow = 0;
        /**
         * Every handler flips this with the '*' key, but only handleCursorKey also persists it,
         * through saveMusicSetting.
         * True when music is enabled; read from and written to the "music" store.
         */
        private boolean musicOn = true;
        /**
         * Eight x,y pairs, made of four x values (0, 48, 17, 32) each used with y 0 and y 25.
         * Source {x, y} in arms.png per sprite group: rows 0-3 for own classes 0-4, 5-8, 9-12,
         * 13-16, and rows 4-7 for the same groups on enemies.
         */
        private int[][] spriteOrigins = {{0, 0}, {48, 0}, {17, 0}, {32, 0}, {0, 25}, {48, 25}, {17, 25}, {32, 25}};
        /**
         * Packed state: bits 0xf000 pick the screen, 0xf00 the mode within screen 0x2000, and 0xff
         * the sub-state; e.g. 8965 is 0x2305, meaning screen 0x2000, mode 768, sub-state 5.
         * Code for what follows the current step, set by advanceTurn to 0x2100, 0x2400 or 0x2500.
         * 当前游戏状态
         * The handlers only write this value. Its low four bits also select the stage in
         * handleTalkKey.
         * State code chosen by the last handler; the methods here only set it and never read it.
         */
        private int nextState;
        /**
         * FLAG_CLEAR, FLAG_NONE and BITS_0 are all zero, so testing against any of them is the
         * same test.
         */
        private static final int FLAG_CLEAR = 0;
        private static final int FLAG_NONE = 0;
        private static final int FLAG_BIT = 0x0001;
        private static final int BITS_A = 0x1000;
        private static final int BITS_B = 0xA000;
        private static final int BITS_C = 0xB000;
        private static final int BITS_D = 0x2000;
        /**
         * Equal to BITS_F combined with BITS_G (0x100 | 0x200).
         */
        private static final int BITS_E = 0x300;
        private static final int BITS_F = 0x0100;
        private static final int BITS_G = 0x0200;
        /**
         * Keeps only the lowest three bits, so the result always lies between 0 and 7.
         */
        private static final int LOW_BITS_MASK = 0x07;
        private static final int BITS_H = 0x0400;
        private static final int BITS_I = 0x0500;
        private static final int BITS_J = 0x0600;
        private static final int SUB_0 = 0;
        private static final int SUB_1 = 1;
        private static final int SUB_2 = 2;
        private static final int SUB_3 = 3;
        private static final int SUB_4 = 4;
        private static final int SUB_5 = 5;
        private static final int SUB_6 = 6;
        private static final int SUB_LIMIT = 0x0700;
        private static final int GROUP_1 = 1;
        private static final int GROUP_2 = 2;
        private static final int GROUP_3 = 3;
        private static final int GROUP_4 = 4;
        private static final int GROUP_5 = 5;
        private static final int MAX_LEVEL = 10;
        private static final int LEVEL_9 = 9;
        private static final int LEVEL_13 = 13;
        private static final int LEVEL_14 = 14;
        private static final int LEVEL_15 = 15;
        private static final int LEVEL_16 = 16;
        private static final int LEVEL_20 = 20;
        private static final int BITS_K = 0x0c00;
        /**
         * Equal to BITS_A combined with BITS_D (0x1000 | 0x2000).
         */
        private static final int BITS_L = 0x3000;
        private static final int BITS_0 = 0x0000;
        /**
         * Same value as MODE_2.
         */
        private static final int MODE_BATTLE = 2;

        private static final int CHUNK_3 = 3;
        private static final int CHUNK_4 = 4;
        private static final int CHUNK_5 = 5;
        private static final int CHUNK_6 = 6;
        private static final int FLAG_ACTIVE = 0x4000;
        private static final int FLAG_ONE = 1;
        private static final int FLAG_TWO = 2;
        private static final int BITS_M = 0x6000;
        private static final int BITS_N = 0x7000;
        /**
         * Covers the top two bits of a 16-bit value, 0x4000 (FLAG_ACTIVE) and 0x8000; BITS_B and
         * BITS_O also have the 0x8000 bit set.
         */
        private static final int FLAG_MASK = 0xc000;
        private static final int BITS_O = 0xD000;
        /**
         * Result codes run from -1 to -7, so they can never be confused with a valid index of zero
         * or more.
         */
        public static final int RESULT_NONE = -1;
        public static final int RESULT_TWO = -2;
        public static final int RESULT_THREE = -3;
        public static final int RESULT_FOUR = -4;
        public static final int RESULT_FIVE = -5;
        public static final int RESULT_SIX = -6;
        public static final int RESULT_SEVEN = -7;
        /**
         * These equal the MIDP Canvas key codes for the number pad: '0' to '9' are 48 to 57, '*'
         * is 42 and '#' is 35.
         */
        public static final int KEY_0 = '0';
        public static final int KEY_1 = '1';
        public static final int KEY_2 = '2';
        public static final int KEY_3 = '3';
        public static final int KEY_4 = '4';
        public static final int KEY_5 = '5';
        public static final int KEY_6 = '6';
        public static final int KEY_7 = '7';
        public static final int KEY_8 = '8';
        public static final int KEY_9 = '9';
        public static final int KEY_STAR = '*';
        public static final int KEY_POUND = '#';

        /**
         * 构造器：初始化字段并加载启动画面
         *
         * @param outer  所属的游戏MIDlet实例
         * @param midlet 游戏MIDlet实例
         */
        public GameScreen(GameMIDlet outer, GameMIDlet midlet) {
            this.owner = outer;
            // Sets the shared static timestamp before the game thread starts, so the first frame
            // measures from the moment the canvas was built.
            lastTick = System.currentTimeMillis();


            try {
                // Loads from the JAR root; any failure is swallowed, and splashImage then stays
                // null, so anything that draws it must allow for null.
                splashImage = Image.createImage("/lg.png");
            } catch (Exception e) {
            }

            // Starts the state at 0.
            nextState = 0;
        }

        /**
         * run 方法：游戏主循环，不断刷新场景
         */
        public void run() {
            // Runs until destroyApp clears active; pauseApp does not stop it.
            while (owner.active) {
                // Stamped once per iteration, before updateScroll, so logic in that call reads the
                // time of the current frame.
                currentTime = System.currentTimeMillis();
                updateScroll();
                // Only queues a paint request; paint runs later on the UI thread, and requests
                // made before it runs may be merged.
                repaint();

                try {
                    // Caps the loop at about 12.5 iterations per second (1000 / 80), and fewer
                    // when updateScroll takes noticeable time.
                    Thread.sleep(80L);
                } catch (InterruptedException e) {
                    // An interrupt is printed and then ignored, and the loop carries on with the
                    // next frame.
                    System.out.println(e);
                }
            }
        }


        /*
         * Runs a turn-based tile-map game on a Nokia full-screen canvas, where a single integer,
         * nextState, drives both drawing and input. paint and keyPressed decode nextState into a screen
         * (bits 0xf000), a mode (0xf00) and a sub-state (0xff), then dispatch to per-screen draw and key
         * handlers. Timed screens compare the shared static currentTime against lastTick and move
         * nextState on once their delay passes. Maps come from a .map resource with a two-byte header; its
         * tile indices are pre-rendered into one mapImage from a sliced tile sheet. Script bytes come from
         * a .script1 resource read whole into scriptBytes. Unit state lives in the units and enemies row
         * arrays.
         */
        /**
         * 一页文本的最大像素宽度
         * This is the pixel width at which handleDialogKey starts a new page. handleTalkKey uses a
         * fixed 330 and handleTextBoxKey a fixed 428 instead.
         */
        private int lineWidth;
        /**
         * Script bytes being interpreted; executeOpcode reads from here at scriptPos and in some
         * cases writes zero back over space bytes.
         */
        private byte[] scriptBytes;
        private int stepCounter;

        /**
         * These hold the selected unit's column and row as recorded by handleCursorKey when the unit
         * is picked. handleTargetKey's cancel writes them back, which undoes a move.
         */
        private int startCol;
        private int startRow;

        /**
         * size of players' team
         */
        private int rosterSize;
        /**
         * # of player units.
         * 我方单位总数
         * Number of counted player rows at the front of units; loops over units stop here.
         */
        private int unitCount;
        /**
         * Index of the enemy taking its turn.
         * 当前敌方单位的下标
         */
        private int enemyIndex;

        /**
         * Set by timed screens once an action ends, e.g. MODE_MENU, 2 or 4.
         * Selects which follow-up handleMessageKey runs once no fallen unit is left.
         */
        private byte nextMode;
        private int hitStage;
        private int effectRow;

        private static final int SUB_STATE_MAX = 7;
        private static final int LAST_STAGE = 10;
        private static final int PAIR_SIZE = 2;

        /**
         * Draws one frame for the current nextState and also advances timed transitions, so
         * animated-screen logic runs only as often as the canvas repaints; any exception ends the
         * frame silently through the outer catch.
         */
        protected void paint(Graphics graphics) {
            try {
                // The tune follows the music setting on every frame that the canvas shows.
                if (musicOn) {
                    playMusic();
                } else {
                    stopMusic();
                }
                // the high nibble selects the screen, the lower bits its sub-state
                int stateType = nextState & 0xf000;
                switch(stateType) {
                    case 0: {
                        int subState = nextState & 0xff;
                        switch(subState) {
                            case 0: {
                                // Title composition: each call copies a source rectangle of
                                // splashImage (x, y, width, height in the last four arguments) to
                                // a fixed screen position.
                                this.drawSpriteClipped(graphics, splashImage, 47, 43, 0, 0, 85, 44);
                                this.drawSpriteClipped(graphics, splashImage, 47, 94, 48, 63, 37, 12);
                                this.drawSpriteClipped(graphics, splashImage, 94, 94, 48, 75, 37, 12);
                                this.drawSpriteClipped(graphics, splashImage, 28, 113, 0, 62, 48, 50);
                                this.drawSpriteClipped(graphics, splashImage, 104, 118, 56, 44, 27, 19);
                                this.drawSpriteClipped(graphics, splashImage, 104 - 14, 118 + 23, 0, 44, 56, 18);
                                // After 1500 ms, move to sub-state 1 of screen 0; splashImage is
                                // dropped because sub-state 0 is not drawn again, and musicOn
                                // records the music setting read here.
                                if (currentTime - lastTick >= 1500) {
                                    lastTick = currentTime;
                                    nextState = 0x1;
                                    musicOn = loadMusicSetting();
                                    splashImage = null;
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
                                        this.drawActedMarks(graphics);
                                        this.drawActionMenu(graphics);
                                        return;
                                    }
                                    case 1: {
                                        this.drawMap(graphics);
                                        this.drawMoveRange(graphics);
                                        this.drawCursor(graphics);
                                        this.drawUnitSprites(graphics);
                                        this.drawActedMarks(graphics);
                                        return;
                                    }
                                    case 2: {
                                        this.drawMap(graphics);
                                        this.drawAttackRange(graphics);
                                        this.drawCursor(graphics);
                                        this.drawUnitSprites(graphics);
                                        this.drawActedMarks(graphics);
                                        return;
                                    }
                                    case 3: {
                                        this.drawMap(graphics);
                                        this.drawAttackRange(graphics);
                                        this.drawCursor(graphics);
                                        this.drawUnitSprites(graphics);
                                        this.drawActedMarks(graphics);
                                        return;
                                    }
                                    case 4: {
                                        this.drawMap(graphics);
                                        this.drawUnitSprites(graphics);
                                        this.drawActionMenu(graphics);
                                        this.drawItemList(graphics);
                                        return;
                                    }
                                    case 5: {
                                        this.drawMap(graphics);
                                        this.drawUnitSprites(graphics);
                                        this.drawActedMarks(graphics);
                                        this.drawCursor(graphics);
                                        return;
                                    }
                                    case 6: {
                                        this.drawStatusPanel(graphics);
                                        return;
                                    }
                                    // Skill animation after the selected unit acts: drawSkill
                                    // plays while hitStage is below 3, then every hitQueue
                                    // entry gets a sprite until the 500 ms wrap-up.
                                    case 7: {
                                        this.drawMap(graphics);
                                        this.drawUnitSprites(graphics);
                                        if(hitStage >= 3) {
                                            for(int i = 0; i < hitCount; ++i) {
                                                 this.drawHitPoints(graphics, hitQueue[i][0], hitQueue[i][1]);
                                            }
                                        } else {
                                            this.drawSkill(graphics);
                                        }
                                        // After 500 ms the action ends: the unit's column 12
                                        // becomes -1, column 6 rises only when actionId is at most
                                        // 6 or at least 13, and control returns to sub-state 5
                                        // (8965). nextMode becomes 2 if removeFallenUnit succeeds,
                                        // otherwise checkLevelUp runs.
                                        if (currentTime - lastTick > 0x1f4) {
                                            hitCount = 0;
                                            hitStage = 0;
                                            units[selectedUnit][12] = -1;
                                            if (actionId <= 6 || actionId >= 13) {
                                                units[selectedUnit][6]++;
                                            }
                                            nextState = 8965;
                                            if(removeFallenUnit()) {
                                                nextMode = 2;
                                            } else {
                                                checkLevelUp();
                                            }
                                        }
                                        // hitStage steps 0, 1, 2, 3 using effectDelays columns 0,
                                        // 1, 2. The stage-2 check comes first, and each step
                                        // resets lastTick, so later checks see zero elapsed time;
                                        // with nonnegative delays a frame advances at most one
                                        // stage.
                                        if (currentTime - lastTick > effectDelays[effectRow][2] && hitStage == 2) {
                                            lastTick = currentTime;
                                            hitStage++;
                                        }
                                        if (currentTime - lastTick > effectDelays[effectRow][0] && hitStage == 0) {
                                            lastTick = currentTime;
                                            hitStage++;
                                        }
                                        if (currentTime - lastTick > effectDelays[effectRow][1] && hitStage == 1) {
                                            lastTick = currentTime;
                                            hitStage++;
                                        }
                                        if(enemyCount == 0) {
                                            this.checkTriggers();
                                        }
                                        return;
                                    }
                                    // A class-0 unit that reaches its level-up gains nothing
                                    // (levelUp) and ends its action here.
                                    case 9: {
                                        nextState = 8965;
                                        this.endPlayerPhase();
                                        checkTriggers();
                                        return;
                                    }
                                    case 10: {
                                        this.drawMap(graphics);
                                        this.drawUnitSprites(graphics);
                                        this.drawActedMarks(graphics);
                                        this.drawActionMenu(graphics);
                                        this.drawItemList(graphics);
                                        this.drawStatMenu(graphics);
                                        return;
                                    }
                                    case 13: {
                                        this.levelUp();
                                        return;
                                    }
                                    case 14: {
                                        this.drawMap(graphics);
                                        this.drawUnitSprites(graphics);
                                        this.drawSystemMenu(graphics);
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
                                    // rises. After that, endPlayerPhase and checkTriggers run and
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
                                            this.endPlayerPhase();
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
                            // removeFallenUnit finds none, nextState becomes 8448 (mode 256) and
                            // endEnemyPhase runs.
                            case 1024: {
                                this.drawMap(graphics);
                                this.drawUnitSprites(graphics);
                                if(hitStage >= 3) {
                                    for(int i = 0; i < hitCount; ++i) {
                                        this.drawHitPoints(graphics, hitQueue[i][0], hitQueue[i][1]);
                                    }
                                } else {
                                    this.drawSkill(graphics);
                                }
                                 if(currentTime - lastTick > 0x1f4) {
                                     lastTick = currentTime;
                                    hitCount = 0;
                                    hitStage = 0;
                                    ++enemyIndex;
                                    if(!removeFallenUnit()) {
                                        nextState = 8448;
                                        endEnemyPhase();
                                        checkTriggers();
                                    } else {
                                        nextMode = MODE_MENU;
                                    }
                                 }
                                if(currentTime - lastTick > effectDelays[effectRow][2] && hitStage == 2) {
                                    ++hitStage;
                                    lastTick = currentTime;
                                }
                                if(currentTime - lastTick > effectDelays[effectRow][0] && hitStage == 0) {
                                    lastTick = currentTime;
                                    ++hitStage;
                                }
                                if(currentTime - lastTick > effectDelays[effectRow][1] && hitStage == 1) {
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
                                this.drawDialog(graphics);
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
                    // lineWidth as the reveal limit, while sub-state 3 uses TEXT_WIDTH_LIMIT.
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
                                this.drawDialog(graphics);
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
                                if(textWidth <= TEXT_WIDTH_LIMIT && textLength < textChars.length - textOffset) {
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
                                // When chapter is not 10, every enemy is removed starting from the
                                // last index, and each of the first rosterSize units gets column 1
                                // set to 0 and column 12 set to 1. When chapter is 10, the ally and
                                // name counts are zeroed instead.
                                if(chapter != 10) {
                                    for(int i = enemyCount - 1; i >= 0; --i) {
                                        this.removeUnit(i, 256);
                                    }
                                    for(int i = 0; i < rosterSize; ++i) {
                                        units[i][1] = 0;
                                        units[i][12] = 1;
                                    }
                                } else {
                                    rosterSize = 0;
                                    nameCount = 0;
                                }
                                pendingRemoveCount = 0;
                                placeRow = 0;
                                hitCount = 0;
                                turnCount = 0;
                                deployed = 0;
                                unitCount = 0;
                                enemyCount = 0;
                                scriptBytes = null;
                                scriptPos = 3;
                                score = 0;
                                triggerTable = null;
                                removeFlaggedUnits();
                                // The script file is chosen by chapter, e.g. chapter 3 loads
                                // /3.script1 into scriptBytes; sub-state 1 (0x4001) then starts
                                // executing it.
                                loadScript(chapter);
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
                    // Shows every hitQueue entry for 1000 ms, then sets nextMode to 4 and,
                    // if no fallen unit is left, returns to mode 256 (8448).
                    case 28672: {
                        this.drawMap(graphics);
                        this.drawUnitSprites(graphics);
                        for(int i = 0; i < hitCount; ++i) {
                            this.drawHitPoints(graphics, hitQueue[i][0], hitQueue[i][1]);
                        }
                        if(currentTime - lastTick > 0x3e8) {
                            hitCount = 0;
                            nextMode = 4;
                            if(!removeFallenUnit()) {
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
                                    this.handleCursorKey(keyCode);
                                    return;
                                }
                                case 6: {
                                    // Only key code 53 (the 5 key) or -7 (the Nokia right soft
                                    // key) closes the status panel.
                                    if(keyCode != KEY_5 && keyCode != -7) return;
                                    nextState = 8965;
                                    return;
                                }
                                case 10: {
                                    this.handleStatMenuKey(keyCode);
                                    return;
                                }
                                case 14: {
                                    this.handleSystemMenuKey(keyCode);
                                    return;
                                }
                            }
                            return;
                        }
                        case 3072: {
                            this.handleMessageKey(keyCode);
                            return;
                        }
                        // All five text sub-states share one scroll handler.
                        case 1792: {
                            int subState = nextState & 0xff;
                            switch(subState) {
                                case 1: {
                                    this.handleTalkKey(keyCode);
                                    return;
                                }
                                case 2: {
                                    this.handleTalkKey(keyCode);
                                    return;
                                }
                                case 3: {
                                    this.handleTalkKey(keyCode);
                                    return;
                                }
                                case 4: {
                                    this.handleTalkKey(keyCode);
                                    return;
                                }
                                case 5: {
                                    this.handleTalkKey(keyCode);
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
                            this.handleDialogKey(keyCode);
                            return;
                        }
                        case 3: {
                            this.handleTextBoxKey(keyCode);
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
                    this.handleHelpKey(keyCode);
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
                // cut the sheet row by row into cellW x cellH tiles
                for (int i = 0; i < count; i++) {
                    // Each tile starts as a fresh image filled with ARGB 0, fully transparent, so
                    // the sheet's alpha carries through.
                    tileImages[i] = DirectUtils.createImage(cellW, cellH, 0x0);
                    drawGraphics = tileImages[i].getGraphics();
                    if(sheet != null) {
                        // Shifting the sheet left and up puts tile i at the origin; with cols 8
                        // and 16-pixel cells, tile 10 gives (-10)%8*16 = -32 and (-10)/8*16 = -16,
                        // i.e. column 2, row 1.
                        drawGraphics.drawImage(sheet, -i % cols * cellW, -i / cols * cellH, 0);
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
        private void drawActedMarks(Graphics graphics) {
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
                    new DataInputStream(in).readFully(rows[row], 0, mapWidth);
                }
                in.close();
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
         * Reads the whole script resource into scriptBytes one byte at a time until end of stream;
         * on an IOException scriptBytes keeps its previous value, which the reset in paint sets to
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
                scriptBytes = stream.toByteArray();
                in.close();
                stream.close();
                return;
            } catch (IOException e) {
                System.out.println("ios error");
            }
        }


        /*
         * Runs the enemy side of a turn-based grid battle and settles combat between two int tables, units
         * and enemies, whose rows keep attack, hit points, hit, defense, move, class, grid position, an
         * action flag and maximum hit points in fixed slots. advanceTurn picks one action for the current
         * enemy by its class. It calls queueAttack, queueRangedAttack or applyAreaDamage to change hit
         * points, or findPath to plan a move, and falls back to restoreHealth as a rest. Every hit appends
         * a side code and index to hitQueue, with hitCount as the next free row. An acting unit
         * gets flag -1, while nextState, actionId, the camera fields and the effect counters record what
         * happened for the rest of the class.
         */
        // Side codes: 0x100 refers to the enemies array, 0x300 to the units array.
        protected void restoreHealth(int unitIdx, int side) {
            switch (side) {
            case 0x100:
                // Resting heals by the unit's attack value in slot 0, then caps at slot 14; e.g.
                // hp 40, attack 12 and maximum 45 give 52, capped to 45.
                enemies[unitIdx][1] = enemies[unitIdx][1] + enemies[unitIdx][0];
                if (enemies[unitIdx][1] > enemies[unitIdx][14]) {
                    enemies[unitIdx][1] = enemies[unitIdx][14];
                }
                // The rest uses up the unit's action for the turn, so its flag is set to -1.
                enemies[unitIdx][12] = -1;
                break;
            case 0x300:
                units[unitIdx][1] = units[unitIdx][1] + units[unitIdx][0];
                if (units[unitIdx][1] > units[unitIdx][14]) {
                    units[unitIdx][1] = units[unitIdx][14];
                }
                units[unitIdx][12] = -1;
                break;
            default:
                break;
            }
        }

        /**
         * The side code recorded is that of the target, the opposite of attackerSide, because the
         * event row names the unit that was hit.
         */
        protected void queueAttack(int attackerIdx, int targetIdx, int attackerSide) {
            switch (attackerSide) {
            case 0x100: {
                hitQueue[hitCount][0] = 0x300;
                // Attack plus the hit-minus-defense gap as a percentage of attack, using integer
                // division; e.g. attack 20, hit 90 and defense 40 give 20 + 50*20/100 = 30. Hit
                // points are not floored at zero here.
                int damage = enemies[attackerIdx][0] + (enemies[attackerIdx][2] - units[targetIdx][3]) * enemies[attackerIdx][0] / 100;
                units[targetIdx][1] = units[targetIdx][1] - damage;
                break;
            }
            case 0x300: {
                hitQueue[hitCount][0] = 0x100;
                int damage = units[attackerIdx][0] + (units[attackerIdx][2] - enemies[targetIdx][3]) * units[attackerIdx][0] / 100;
                enemies[targetIdx][1] = enemies[targetIdx][1] - damage;
                break;
            }
            default:
                break;
            }
            // hitCount is the next free row, so the caller must keep it below the length of
            // hitQueue.
            hitQueue[hitCount][1] = targetIdx;
            hitCount++;
        }

        protected void queueRangedAttack(int attackerIdx, int targetIdx, int attackerSide) {
            switch (attackerSide) {
            case 0x100: {
                hitQueue[hitCount][0] = 0x300;
                // Target defense plays no part here: damage is attack plus half of hit above 100,
                // truncated toward zero; e.g. attack 15 and hit 110 give 20, and hit 95 gives 15 +
                // (-5/2) = 13.
                int damage = enemies[attackerIdx][0] + (enemies[attackerIdx][2] - 100) / 2;
                units[targetIdx][1] = units[targetIdx][1] - damage;
                break;
            }
            case 0x300: {
                hitQueue[hitCount][0] = 0x100;
                int damage = units[attackerIdx][0] + (units[attackerIdx][2] - 100) / 2;
                enemies[targetIdx][1] = enemies[targetIdx][1] - damage;
                break;
            }
            default:
                break;
            }
            hitQueue[hitCount][1] = targetIdx;
            hitCount++;
        }

        /**
         * Strikes every unit on the cells within radius skillTable[skillId][1] of the target, the
         * target included, and records one event row per unit hit. The damage scales attack by
         * skillTable[skillId][2]: the hundreds act as a whole multiplier and the remainder is
         * multiplied and then divided by 10; e.g. attack 30 and value 112 give 30*1 + 30*12/10 =
         * 66.
         */
        protected void applyAreaDamage(int attackerIdx, int targetIdx, int attackerSide, int targetSide, int skillId) {
            actionId = skillId;
            if (attackerSide == 0x300) {
                if (targetSide == 0x300) {
                    int damage = units[attackerIdx][0] * (skillTable[skillId][2] / 100)
                            + units[attackerIdx][0] * (skillTable[skillId][2] % 100) / 10;
                    // Rows from rangeCells are matched through slots [1] and [2] against unit
                    // slots 10 and 11, so only units standing on a returned cell are affected.
                    int[][] area = rangeCells(units[targetIdx][10], units[targetIdx][11], skillTable[skillId][1]);
                    for (int i = 0; i < area.length; i++) {
                        for (int row = 0; row < unitCount; row++) {
                            if (units[row][10] == area[i][1] && units[row][11] == area[i][2]) {
                                hitQueue[hitCount][0] = 0x300;
                                hitQueue[hitCount][1] = row;
                                hitCount++;
                                units[row][1] = units[row][1] - damage;
                                enemyIndex = 0;
                                // On same-side use the cap only matters when hp rises, which
                                // happens when damage is negative, and it keeps the result at or
                                // below slot 14.
                                if (units[row][1] > units[row][14]) {
                                    units[row][1] = units[row][14];
                                }
                            }
                        }
                    }
                } else {
                    int damage = units[attackerIdx][0] * (skillTable[skillId][2] / 100)
                            + units[attackerIdx][0] * (skillTable[skillId][2] % 100) / 10;
                    int[][] area = rangeCells(enemies[targetIdx][10], enemies[targetIdx][11], skillTable[skillId][1]);
                    for (int i = 0; i < area.length; i++) {
                        for (int row = 0; row < enemyCount; row++) {
                            if (enemies[row][10] == area[i][1] && enemies[row][11] == area[i][2]) {
                                hitQueue[hitCount][0] = 0x100;
                                hitQueue[hitCount][1] = row;
                                hitCount++;
                                enemies[row][1] = enemies[row][1] - damage;
                            }
                        }
                    }
                }
            }
            if (attackerSide == 0x100) {
                if (targetSide == 0x100) {
                    int damage = enemies[attackerIdx][0] * (skillTable[skillId][2] / 100)
                            + enemies[attackerIdx][0] * (skillTable[skillId][2] % 100) / 10;
                    int[][] area = rangeCells(enemies[targetIdx][10], enemies[targetIdx][11], skillTable[skillId][1]);
                    for (int i = 0; i < area.length; i++) {
                        for (int row = 0; row < enemyCount; row++) {
                            if (enemies[row][10] == area[i][1] && enemies[row][11] == area[i][2]) {
                                enemies[row][1] = enemies[row][1] - damage;
                                hitQueue[hitCount][0] = 0x100;
                                hitQueue[hitCount][1] = row;
                                hitCount++;
                                selectedUnit = 0;
                                if (enemies[row][1] > enemies[row][14]) {
                                    enemies[row][1] = enemies[row][14];
                                }
                            }
                        }
                    }
                    return;
                }
                // Any targetSide other than 0x100 falls through to here and hits player units.
                int damage = enemies[attackerIdx][0] * (skillTable[skillId][2] / 100)
                        + enemies[attackerIdx][0] * (skillTable[skillId][2] % 100) / 10;
                int[][] area = rangeCells(units[targetIdx][10], units[targetIdx][11], skillTable[skillId][1]);
                for (int i = 0; i < area.length; i++) {
                    for (int row = 0; row < unitCount; row++) {
                        if (units[row][10] == area[i][1] && units[row][11] == area[i][2]) {
                            units[row][1] = units[row][1] - damage;
                            hitQueue[hitCount][0] = 0x300;
                            hitQueue[hitCount][1] = row;
                            hitCount++;
                        }
                    }
                }
                return;
            }
        }

        /**
         * unitIdx is used as an index into units and enemyIdx as an index into enemies. skillId
         * 0xd marks one enemy as acted, 0xe marks every enemy within radius skillTable[0xe][1] of
         * the unit, and the unit itself is marked in every case.
         */
        protected void markActed(int unitIdx, int enemyIdx, int skillId) {
            switch (skillId) {
            case 0xd:
                enemies[enemyIdx][12] = -1;
                break;
            case 0xe: {
                int[][] area = rangeCells(units[unitIdx][10], units[unitIdx][11], skillTable[skillId][1]);
                for (int i = 0; i < area.length; i++) {
                    for (int row = 0; row < enemyCount; row++) {
                        if (enemies[row][10] == area[i][1] && enemies[row][11] == area[i][2]) {
                            enemies[row][12] = -1;
                        }
                    }
                }
                break;
            }
            default:
                break;
            }
            units[unitIdx][12] = -1;
        }

        /**
         * bonus works as a selector: 0x10 adds a flat 10 and 0x11 a flat 20 to the queueAttack
         * formula; e.g. attack 20, hit 90, defense 40 and 0x11 give 30 + 20 = 50. Any other value
         * changes no hit points but still queues an event.
         */
        protected void queueBonusAttack(int attackerIdx, int targetIdx, int attackSide, int bonus) {
            switch (attackSide) {
            case 0x100:
                if (bonus == 0x10) {
                    int total = enemies[attackerIdx][0]
                            + (enemies[attackerIdx][2] - units[targetIdx][3]) * enemies[attackerIdx][0] / 100
                            + 10;
                    units[targetIdx][1] = units[targetIdx][1] - total;
                }
                if (bonus == 0x11) {
                    int total = enemies[attackerIdx][0]
                            + (enemies[attackerIdx][2] - units[targetIdx][3]) * enemies[attackerIdx][0] / 100
                            + 20;
                    units[targetIdx][1] = units[targetIdx][1] - total;
                }
                hitQueue[hitCount][0] = 0x300;
                break;
            case 0x300:
                if (bonus == 0x10) {
                    int total = units[attackerIdx][0]
                            + (units[attackerIdx][2] - enemies[targetIdx][3]) * units[attackerIdx][0] / 100
                            + 10;
                    enemies[targetIdx][1] = enemies[targetIdx][1] - total;
                }
                if (bonus == 0x11) {
                    int total = units[attackerIdx][0]
                            + (units[attackerIdx][2] - enemies[targetIdx][3]) * units[attackerIdx][0] / 100
                            + 20;
                    enemies[targetIdx][1] = enemies[targetIdx][1] - total;
                }
                hitQueue[hitCount][0] = 0x100;
                break;
            default:
                break;
            }
            hitQueue[hitCount][1] = targetIdx;
            hitCount++;
        }

        // Runs one step of the enemy turn: attack, heal or move the current enemy, else let it rest.
        protected void advanceTurn() {
            // Every already-acted enemy is skipped; when none is left, the caller's
            // endEnemyPhase ends the phase.
            while (enemyIndex < enemyCount && enemies[enemyIndex][12] == -1) {
                enemyIndex++;
            }
            if (enemyIndex >= enemyCount) {
                return;
            }

            cameraCol = enemies[enemyIndex][10];
            cameraRow = enemies[enemyIndex][11];

            int attacked = 0;
            // Class id in slot 9 picks the behaviour: 0–8 act in melee, 9–12 attack at range with
            // skill classTable[class][1], and 13–16 heal with classTable[class][2] before
            // attacking. Any other id changes neither the flag nor nextState.
            switch (enemies[enemyIndex][9]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                // Scans the cells at radius 1 around the enemy and attacks a player unit standing
                // on one of them, skipping units whose flag is 0.
                int[][] neighbours = rangeCells(enemies[enemyIndex][10], enemies[enemyIndex][11], 1);
                for (int cell = 0; cell < neighbours.length; cell++) {
                    for (int unit = 0; unit < unitCount; unit++) {
                        if (neighbours[cell][1] == units[unit][10] && neighbours[cell][2] == units[unit][11]
                                && units[unit][12] != 0) {
                            queueAttack(enemyIndex, unit, 0x100);
                            cameraCol = units[unit][10];
                            cameraRow = units[unit][11];
                            selectedUnit = unit;
                            actionId = 0x16;
                            effectTimer = 0;
                            effectPhase = 0;
                            enemies[enemyIndex][12] = -1;
                            // nextState is 0x2400 after an attack, 0x2500 after a planned move and
                            // 0x2100 after a rest, in every branch of this method.
                            nextState = 0x2400;
                            attacked = 1;
                        }
                    }
                    if (attacked == 1) {
                        break;
                    }
                }
                // A flag of -1 here means the adjacent attack happened, so the move search is
                // skipped.
                if (enemies[enemyIndex][12] == -1) {
                    break;
                }

                // Cleared so that a null sequence means no move was chosen this step.
                sequence = null;
                for (int unit = 0; unit < unitCount; unit++) {
                    int gap = Math.abs(enemies[enemyIndex][10] - units[unit][10])
                            + Math.abs(enemies[enemyIndex][11] - units[unit][11]);
                    // Worth trying only if the move allowance reaches a neighbour of the unit;
                    // e.g. an enemy at (2,2) and a unit at (5,3) are 4 apart, so move must be at
                    // least 3.
                    if (enemies[enemyIndex][5] >= gap - 1 && units[unit][12] != 0) {
                        // The four orthogonal neighbours of the unit are the cells the enemy can
                        // attack from.
                        int[][] adjCells = new int[4][2];
                        adjCells[0][0] = units[unit][10] - 1;
                        adjCells[0][1] = units[unit][11];
                        adjCells[1][0] = units[unit][10];
                        adjCells[1][1] = units[unit][11] - 1;
                        adjCells[2][0] = units[unit][10] + 1;
                        adjCells[2][1] = units[unit][11];
                        adjCells[3][0] = units[unit][10];
                        adjCells[3][1] = units[unit][11] + 1;

                        for (int cell = 0; cell < 4; cell++) {
                            // A neighbour must be within move by Manhattan distance, passable and
                            // return 0 from getCellValue with 512. findPath gets a limit of
                            // move+1, and the first non-null path is kept.
                            if (Math.abs(adjCells[cell][0] - enemies[enemyIndex][10])
                                    + Math.abs(adjCells[cell][1] - enemies[enemyIndex][11]) <= enemies[enemyIndex][5]
                                    && isPassable(adjCells[cell][0], adjCells[cell][1])
                                    && getCellValue(adjCells[cell][0], adjCells[cell][1], 512) == 0) {
                                sequence = findPath(enemies[enemyIndex][10], enemies[enemyIndex][11],
                                        adjCells[cell][0], adjCells[cell][1], enemies[enemyIndex][5] + 1);
                                if (sequence != null) {
                                    enemies[enemyIndex][12] = -1;
                                    nextState = 0x2500;
                                    break;
                                }
                            }
                        }
                        if (enemies[enemyIndex][12] == -1) {
                            break;
                        }
                    }
                }

                // With no attack and no path the enemy rests, which also heals it.
                if (enemies[enemyIndex][12] != -1) {
                    restoreHealth(enemyIndex, 0x100);
                    cameraCol = enemies[enemyIndex][10];
                    cameraRow = enemies[enemyIndex][11];
                    enemies[enemyIndex][12] = -1;
                    // enemyIndex moves on here only. After an attack or a move it stays put, and
                    // the -1 flag makes the skip at the top of the next call pass over it.
                    enemyIndex++;
                    nextState = 0x2100;
                }
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12: {
                int unit = 0;
                while (unit < unitCount) {
                    // A unit is attacked only when it is within the range of the class's attack
                    // skill and the enemy's flag is exactly 1.
                    if (Math.abs(enemies[enemyIndex][10] - units[unit][10])
                            + Math.abs(enemies[enemyIndex][11] - units[unit][11])
                            > skillTable[classTable[enemies[enemyIndex][9]][1]][0]
                            || enemies[enemyIndex][12] != 1) {
                        unit++;
                        continue;
                    }
                    queueRangedAttack(enemyIndex, unit, 0x100);
                    cameraCol = units[unit][10];
                    cameraRow = units[unit][11];
                    selectedUnit = unit;
                    actionId = classTable[enemies[enemyIndex][9]][1];
                    effectTimer = 0;
                    effectPhase = 0;
                    enemies[enemyIndex][12] = -1;
                    nextState = 0x2400;
                    break;
                }

                if (enemies[enemyIndex][12] != -1) {
                    // Looks for a cell to stand on that is within move of the enemy and within
                    // attackRange of some unit; e.g. range 3 and move 4 let units up to 7 away be
                    // considered.
                    attackRange = skillTable[classTable[enemies[enemyIndex][9]][1]][0];
                    for (int target = 0; target < unitCount; target++) {
                        distance = Math.abs(enemies[enemyIndex][10] - units[target][10])
                                + Math.abs(enemies[enemyIndex][11] - units[target][11]);
                        if (distance <= attackRange + enemies[enemyIndex][5]) {
                            int dx = Math.abs(enemies[enemyIndex][10] - units[target][10]);
                            int dy = Math.abs(enemies[enemyIndex][11] - units[target][11]);
                            // Candidate cells fill the rectangle around the enemy whose
                            // half-widths are the enemy-to-unit offsets on each axis, edges
                            // included.
                            for (int row = enemies[enemyIndex][11] - dy; row <= enemies[enemyIndex][11] + dy; row++) {
                                for (int col = enemies[enemyIndex][10] - dx; col <= enemies[enemyIndex][10] + dx; col++) {
                                    int occupant = getCellValue(col, row, 512);
                                    boolean passable = isPassable(col, row);
                                    if (Math.abs(col - enemies[enemyIndex][10])
                                            + Math.abs(row - enemies[enemyIndex][11]) <= enemies[enemyIndex][5]
                                            && Math.abs(col - units[target][10])
                                                    + Math.abs(row - units[target][11]) <= attackRange
                                            && isPassable(col, row)
                                            && occupant == 0
                                            && passable) {
                                        sequence = findPath(enemies[enemyIndex][10], enemies[enemyIndex][11],
                                                col, row, enemies[enemyIndex][5] + 1);
                                        if (sequence != null) {
                                            enemies[enemyIndex][12] = -1;
                                            nextState = 0x2500;
                                            break;
                                        }
                                    }
                                }
                                if (enemies[enemyIndex][12] == -1) {
                                    break;
                                }
                            }
                        }
                        if (enemies[enemyIndex][12] == -1) {
                            break;
                        }
                    }
                }

                if (enemies[enemyIndex][12] != -1) {
                    restoreHealth(enemyIndex, 0x100);
                    cameraCol = enemies[enemyIndex][10];
                    cameraRow = enemies[enemyIndex][11];
                    enemies[enemyIndex][12] = -1;
                    enemyIndex++;
                    nextState = 0x2100;
                }
                break;
            }
            case 13:
            case 14:
            case 15:
            case 16:
                // Heal a wounded ally in range first.
                if (enemies[enemyIndex][12] != -1) {
                    for (int ally = 0; ally < enemyCount; ally++) {
                        distance = Math.abs(enemies[enemyIndex][10] - enemies[ally][10])
                                + Math.abs(enemies[enemyIndex][11] - enemies[ally][11]);
                        attackRange = skillTable[classTable[enemies[enemyIndex][9]][1]][0];
                        if (enemies[ally][1] * 2 < enemies[ally][14] && distance <= attackRange) {
                            // The range check uses the attack skill from classTable[class][1],
                            // while the effect uses classTable[class][2]. Its radius can reach
                            // several allies at once.
                            applyAreaDamage(enemyIndex, ally, 0x100, 0x100, classTable[enemies[enemyIndex][9]][2]);
                            cameraCol = enemies[ally][10];
                            cameraRow = enemies[ally][11];
                            actionId = classTable[enemies[enemyIndex][9]][2];
                            effectTimer = 0;
                            effectPhase = 0;
                            enemies[enemyIndex][12] = -1;
                            nextState = 0x2400;
                            break;
                        }
                    }
                }
                // Move toward a wounded ally.
                if (enemies[enemyIndex][12] != -1) {
                    attackRange = skillTable[classTable[enemies[enemyIndex][9]][1]][0];
                    for (int target = 0; target < enemyCount; target++) {
                        distance = Math.abs(enemies[enemyIndex][10] - enemies[target][10])
                                + Math.abs(enemies[enemyIndex][11] - enemies[target][11]);
                        if (distance <= attackRange + enemies[enemyIndex][5]
                                && enemies[target][1] * 2 < enemies[target][14]) {
                            int dx = Math.abs(enemies[enemyIndex][10] - enemies[target][10]);
                            int dy = Math.abs(enemies[enemyIndex][11] - enemies[target][11]);
                            for (int row = enemies[enemyIndex][11] - dy; row <= enemies[enemyIndex][11] + dy; row++) {
                                for (int col = enemies[enemyIndex][10] - dx; col <= enemies[enemyIndex][10] + dx; col++) {
                                    int occupant = getCellValue(col, row, 512);
                                    if (Math.abs(col - enemies[enemyIndex][10])
                                            + Math.abs(row - enemies[enemyIndex][11]) <= enemies[enemyIndex][5]
                                            && Math.abs(col - enemies[target][10])
                                                    + Math.abs(row - enemies[target][11]) <= attackRange
                                            && isPassable(col, row)
                                            && occupant == 0) {
                                        sequence = findPath(enemies[enemyIndex][10], enemies[enemyIndex][11],
                                                col, row, enemies[enemyIndex][5] + 1);
                                        if (sequence != null) {
                                            enemies[enemyIndex][12] = -1;
                                            nextState = 0x2500;
                                            break;
                                        }
                                    }
                                }
                                if (enemies[enemyIndex][12] == -1) {
                                    break;
                                }
                            }
                        }
                        if (enemies[enemyIndex][12] == -1) {
                            break;
                        }
                    }
                }
                // Attack a player unit in range.
                if (enemies[enemyIndex][12] != -1) {
                    for (int unit = 0; unit < unitCount; unit++) {
                        distance = Math.abs(enemies[enemyIndex][10] - units[unit][10])
                                + Math.abs(enemies[enemyIndex][11] - units[unit][11]);
                        attackRange = skillTable[classTable[enemies[enemyIndex][9]][1]][0];
                        // There is no break, but setting the flag to -1 after the first hit makes
                        // the == 1 test fail for every later unit, so at most one attack happens.
                        if (distance <= attackRange && units[unit][1] >= 0 && enemies[enemyIndex][12] == 1) {
                            applyAreaDamage(enemyIndex, unit, 0x100, 0x300, classTable[enemies[enemyIndex][9]][1]);
                            cameraCol = units[unit][10];
                            cameraRow = units[unit][11];
                            selectedUnit = unit;
                            actionId = classTable[enemies[enemyIndex][9]][1];
                            effectTimer = 0;
                            effectPhase = 0;
                            enemies[enemyIndex][12] = -1;
                            nextState = 0x2400;
                        }
                    }
                }
                // Move toward a player unit.
                if (enemies[enemyIndex][12] != -1) {
                    attackRange = skillTable[classTable[enemies[enemyIndex][9]][1]][0];
                    for (int target = 0; target < unitCount; target++) {
                        distance = Math.abs(enemies[enemyIndex][10] - units[target][10])
                                + Math.abs(enemies[enemyIndex][11] - units[target][11]);
                        if (distance <= attackRange + enemies[enemyIndex][5]) {
                            int dx = Math.abs(enemies[enemyIndex][10] - units[target][10]);
                            int dy = Math.abs(enemies[enemyIndex][11] - units[target][11]);
                            for (int row = enemies[enemyIndex][11] - dy; row <= enemies[enemyIndex][11] + dy; row++) {
                                for (int col = enemies[enemyIndex][10] - dx; col <= enemies[enemyIndex][10] + dx; col++) {
                                    int occupant = getCellValue(col, row, 512);
                                    if (Math.abs(col - enemies[enemyIndex][10])
                                            + Math.abs(row - enemies[enemyIndex][11]) <= enemies[enemyIndex][5]
                                            && Math.abs(col - units[target][10])
                                                    + Math.abs(row - units[target][11]) <= attackRange
                                            && isPassable(col, row)
                                            && occupant == 0) {
                                        sequence = findPath(enemies[enemyIndex][10], enemies[enemyIndex][11],
                                                col, row, enemies[enemyIndex][5] + 1);
                                        if (sequence != null) {
                                            enemies[enemyIndex][12] = -1;
                                            nextState = 0x2500;
                                            break;
                                        }
                                    }
                                }
                                if (enemies[enemyIndex][12] == -1) {
                                    break;
                                }
                            }
                        }
                        if (enemies[enemyIndex][12] == -1) {
                            break;
                        }
                    }
                }
                if (enemies[enemyIndex][12] != -1) {
                    restoreHealth(enemyIndex, 0x100);
                    cameraCol = enemies[enemyIndex][10];
                    cameraRow = enemies[enemyIndex][11];
                    enemies[enemyIndex][12] = -1;
                    enemyIndex++;
                    nextState = 0x2100;
                }
                break;
            default:
                break;
            }

            // Marks the step as done at the current time.
            GameMIDlet.lastTick = GameMIDlet.currentTime;
        }

        /**
         * Path chosen for the moving enemy, or null.
         * Rows of {x, y} tiles from a path search; an entry of {0, 0} ends the walk early in state
         * 9472.
         */
        private int[][] sequence;

        private int effectPhase;

        /*
         * Runs a tile-based battle game on one full-screen Nokia canvas. Units of two sides live as int
         * rows in enemies and units, the terrain lives in terrain, and the integer nextState
         * decides what updateMovement does on each call. findPath and findPathGreedy build lists of tile
         * steps, and updateMovement walks those lists one entry per call; in state 12290 it instead
         * animates a unit or marker toward targetX/targetY and then sets state 16385. removeUnit packs the
         * unit tables and names together when a unit leaves battle. drawSkill paints effect frames
         * from frameTable over the diamond of tiles returned by rangeCells.
         */
        private Image skillImage;
        private int tickCount;
        private int sequenceIndex;
        /**
         * Sub-tile vertical offset in pixels for enemy movement (movingTable 1); it runs from -16
         * to 16 in steps of 2.
         */
        private int stepOffset;
        private Image imageMap2;
        private int targetX;
        private int targetY;
        private int markerIndex;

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
            int fromScript = 0;
            if (nextState == 16385) {
                fromScript = 1;
            }
            // kind 768 removes from units, where unitCount is the live row count; any other
            // kind removes from enemies, counted by enemyCount.
            if (kind == 768) {
                units[index][12] = 0;
                message = new StringBuffer().append(
                        names[units[index][15]]).append("退出战斗")
                        .toString();
                int[] temp = new int[18];
                // Swaps the removed row down one place at a time until it sits at unitCount - 1.
                // The row arrays stay in the table, and the dead row ends up just past the live
                // range.
                for (int i = index; i < unitCount - 1; i++) {
                    System.arraycopy(units[i], 0, temp, 0, 18);
                    System.arraycopy(units[i + 1], 0, units[i], 0, 18);
                    System.arraycopy(temp, 0, units[i + 1], 0, 18);
                }
                unitCount--;
            } else {
                int i = index;
                message = new StringBuffer().append(
                        names[enemies[index][15]]).append("退出战斗").toString();
                int removedName = enemies[index][15];
                // Shifts the 17 leading columns of each later row one place up. For example, with
                // index 1 and enemyCount 3, rows 2 and 3 move into 1 and 2. Row enemyCount is read, so the
                // table needs one row beyond the live count.
                for (; i < enemyCount; i++) {
                    System.arraycopy(enemies[i + 1], 0, enemies[i], 0, 17);
                }
                // Each name index above the removed one drops by one, to match the name list
                // packed together below.
                for (int j = 0; j < unitCount; j++) {
                    if (units[j][15] > removedName) {
                        units[j][15]--;
                    }
                }
                for (int j = 0; j < enemyCount; j++) {
                    if (enemies[j][15] > removedName) {
                        enemies[j][15]--;
                    }
                }
                // Rotates the removed name to slot nameCount. For example, names [a,b,c,d] with
                // removedName 1 and nameCount 3 become [a,c,d,b], and nameCount becomes 2.
                String s = names[removedName];
                for (int j = removedName; j < nameCount; j++) {
                    names[j] = names[j + 1];
                }
                names[nameCount] = s;
                enemyCount--;
                nameCount--;
            }
            nextState = 11264;
            if (fromScript == 1) {
                nextState = 16385;
            }
        }

        protected int[][] rangeCells(int centerX, int centerY, int range) {
            // This is how many tiles lie within Manhattan distance range: range 1 gives 5 tiles,
            // range 2 gives 13 and range 0 gives 1.
            int size = 2 * range * range + 2 * range + 1;
            int count = 0;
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
                if (terrain[y][x] == 126) {
                    terrain[y][x] = 0;
                }
                if (terrain[y][x] <= 0) {
                    return false;
                }
                return true;
            }
            return false;
        }

        /**
         * Returns column 7 of the first unit found on the tile, or 0 if none. Layer 256 searches
         * enemies, 768 searches units and 512 searches both, B first. A unit whose column 7
         * is 0 looks the same as an empty tile.
         */
        protected int getCellValue(int x, int y, int layer) {
            if (x >= 0 && y >= 0 && x <= mapWidth && y <= mapHeight) {
                switch (layer) {
                case 256:
                    for (int i = 0; i < enemyCount; i++) {
                        if (enemies[i][10] == x && enemies[i][11] == y) {
                            return enemies[i][7];
                        }
                    }
                    break;
                case 512:
                    for (int i = 0; i < unitCount; i++) {
                        if (units[i][10] == x && units[i][11] == y) {
                            return units[i][7];
                        }
                    }
                    for (int i = 0; i < enemyCount; i++) {
                        if (enemies[i][10] == x && enemies[i][11] == y) {
                            return enemies[i][7];
                        }
                    }
                    break;
                case 768:
                    for (int i = 0; i < unitCount; i++) {
                        if (units[i][10] == x && units[i][11] == y) {
                            return units[i][7];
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
            return steps;
        }

        protected void updateMovement() {
            if (nextState == 9472) {
                // sequenceIndex moves on before the checks below, so the {0, 0} test looks at the
                // next entry, not the one just applied.
                enemies[enemyIndex][10] = sequence[sequenceIndex][0];
                enemies[enemyIndex][11] = sequence[sequenceIndex][1];
                sequenceIndex++;
                if (sequenceIndex > sequence.length - 1) {
                    sequenceIndex = 0;
                    enemies[enemyIndex][12] = -1;
                    enemyIndex++;
                    // If the unit's column 9 is below 9, enemyIndex stays on the same unit and its
                    // status becomes 1 instead of -1.
                    if (enemies[enemyIndex - 1][9] < 9) {
                        enemyIndex--;
                        enemies[enemyIndex][12] = 1;
                    }
                    nextState = 8448;
                    endEnemyPhase();
                    checkTriggers();
                } else if (sequence[sequenceIndex][0] == 0
                        && sequence[sequenceIndex][1] == 0) {
                    sequenceIndex = 0;
                    enemies[enemyIndex][12] = -1;
                    enemyIndex++;
                    if (enemies[enemyIndex - 1][9] < 9) {
                        enemyIndex--;
                        enemies[enemyIndex][12] = 1;
                    }
                    nextState = 8448;
                    endEnemyPhase();
                    checkTriggers();
                }
            }
            if (nextState == 9984) {
                units[selectedUnit][10] = sequence[sequenceIndex][0];
                units[selectedUnit][11] = sequence[sequenceIndex][1];
                sequenceIndex++;
                // Returns to 8960 once the index reaches the last entry, after length - 1
                // positions have been applied.
                if (sequenceIndex == sequence.length - 1) {
                    sequenceIndex = 0;
                    nextState = 8960;
                }
            }
            // Animates toward targetX/targetY one axis at a time, fully vertical first and then
            // horizontal. When both match, it clears the target and sets state 16385.
            if (nextState == 12290) {
                if (movingTable == 2) {
                    // Marker positions in columns 3 and 4 are pixels, compared with tile * 16 and
                    // moved 4 pixels per call. For example, going from y 32 to targetY 3 (48)
                    // takes 4 calls. Column 1 holds the facing (0 down, 3 up, 1 left, 2 right) and
                    // column 2 holds the frame.
                    if (16 * targetY > markers[markerIndex][4]) {
                        markers[markerIndex][2]++;
                        markers[markerIndex][4] = markers[markerIndex][4] + 4;
                        markers[markerIndex][1] = 0;
                        if (markers[markerIndex][2] > 2) {
                            markers[markerIndex][2] = 0;
                        }
                    } else if (16 * targetY < markers[markerIndex][4]) {
                        markers[markerIndex][2]++;
                        markers[markerIndex][4] = markers[markerIndex][4] - 4;
                        markers[markerIndex][1] = 3;
                        if (markers[markerIndex][2] > 2) {
                            markers[markerIndex][2] = 0;
                        }
                    } else if (16 * targetX < markers[markerIndex][3]) {
                        if (markers[markerIndex][2] > 3) {
                            markers[markerIndex][2] = 0;
                        }
                        markers[markerIndex][2]++;
                        markers[markerIndex][3] = markers[markerIndex][3] - 4;
                        markers[markerIndex][1] = 1;
                        if (markers[markerIndex][2] > 3) {
                            markers[markerIndex][2] = 0;
                        }
                    } else if (16 * targetX > markers[markerIndex][3]) {
                        markers[markerIndex][2]++;
                        markers[markerIndex][3] = markers[markerIndex][3] + 4;
                        markers[markerIndex][1] = 2;
                        if (markers[markerIndex][2] > 3) {
                            markers[markerIndex][2] = 0;
                        }
                    } else {
                        targetX = 0;
                        targetY = 0;
                        nextState = 16385;
                    }
                } else if (movingTable == 1) {
                    // Vertical moves build up stepOffset by 2 pixels a call, so the tile row
                    // changes after 8 calls. Horizontal moves change column 10 by a whole tile
                    // each call.
                    if (targetY > enemies[enemyIndex][11]) {
                        if (enemies[enemyIndex][16] > 2) {
                            enemies[enemyIndex][16] = 0;
                        }
                        enemies[enemyIndex][16]++;
                        stepOffset += 2;
                        if (stepOffset >= 16) {
                            stepOffset = 0;
                            enemies[enemyIndex][11]++;
                        }
                        if (enemies[enemyIndex][16] > 2) {
                            enemies[enemyIndex][16] = 0;
                        }
                    } else if (targetY < enemies[enemyIndex][11]) {
                        // Frame ranges in column 16 are 0–2 going down, 3–5 going up, 6–9 going
                        // left and 10–13 going right. A frame outside the range for the new
                        // direction snaps to that range's start.
                        if (enemies[enemyIndex][16] < 3
                                || enemies[enemyIndex][16] > 5) {
                            enemies[enemyIndex][16] = 3;
                        }
                        enemies[enemyIndex][16]++;
                        stepOffset -= 2;
                        if (stepOffset <= -16) {
                            stepOffset = 0;
                            enemies[enemyIndex][11]--;
                        }
                        if (enemies[enemyIndex][16] > 5) {
                            enemies[enemyIndex][16] = 3;
                        }
                    } else if (targetX < enemies[enemyIndex][10]) {
                        if (enemies[enemyIndex][16] < 6
                                || enemies[enemyIndex][16] > 9) {
                            enemies[enemyIndex][16] = 6;
                        }
                        enemies[enemyIndex][16]++;
                        enemies[enemyIndex][10]--;
                        if (enemies[enemyIndex][16] > 9) {
                            enemies[enemyIndex][16] = 6;
                        }
                    } else if (targetX > enemies[enemyIndex][10]) {
                        if (enemies[enemyIndex][16] < 10
                                || enemies[enemyIndex][16] > 13) {
                            enemies[enemyIndex][16] = 10;
                        }
                        enemies[enemyIndex][16]++;
                        enemies[enemyIndex][10]++;
                        if (enemies[enemyIndex][16] > 13) {
                            enemies[enemyIndex][16] = 10;
                        }
                    } else {
                        targetX = 0;
                        targetY = 0;
                        deploySlot = 0;
                        stepOffset = 0;
                        nextState = 16385;
                    }
                } else if (movingTable == 0) {
                    // units units move a whole tile on each call in either direction, with no
                    // sub-tile offset.
                    if (targetY > units[selectedUnit][11]) {
                        if (units[selectedUnit][16] > 2) {
                            units[selectedUnit][16] = 0;
                        }
                        units[selectedUnit][16]++;
                        units[selectedUnit][11]++;
                        if (units[selectedUnit][16] > 2) {
                            units[selectedUnit][16] = 0;
                        }
                    } else if (targetY < units[selectedUnit][11]) {
                        if (units[selectedUnit][16] < 3
                                || units[selectedUnit][16] > 5) {
                            units[selectedUnit][16] = 3;
                        }
                        units[selectedUnit][16]++;
                        units[selectedUnit][11]--;
                        if (units[selectedUnit][16] > 5) {
                            units[selectedUnit][16] = 3;
                        }
                    } else if (targetX < units[selectedUnit][10]) {
                        if (units[selectedUnit][16] < 6
                                || units[selectedUnit][16] > 9) {
                            units[selectedUnit][16] = 6;
                        }
                        units[selectedUnit][16]++;
                        units[selectedUnit][10]--;
                        if (units[selectedUnit][16] > 9) {
                            units[selectedUnit][16] = 6;
                        }
                    } else if (targetX > units[selectedUnit][10]) {
                        if (units[selectedUnit][16] < 10
                                || units[selectedUnit][16] > 13) {
                            units[selectedUnit][16] = 10;
                        }
                        units[selectedUnit][16]++;
                        units[selectedUnit][10]++;
                        if (units[selectedUnit][16] > 13) {
                            units[selectedUnit][16] = 10;
                        }
                    } else {
                        targetX = 0;
                        targetY = 0;
                        nextState = 16385;
                    }
                }
            }
        }

        protected void drawSkill(Graphics graphics) {
            // Loads the image the first time it is needed. If loading fails, the field stays null
            // and the load is tried again on the next call.
            if (skillImage == null) {
                try {
                    skillImage = Image.createImage("/skill.png");
                } catch (Exception e1) {
                    System.out.println("SKILL_IMG error");
                }
            }
            // The effect is drawn on every tile within the action's radius (skillTable column 1)
            // around the cursor tile cameraCol/cameraRow.
            int[][] cells = rangeCells(cameraCol, cameraRow,
                    skillTable[actionId][1]);
            // Maps the action to an effect row. Action 15 and unlisted actions keep the previous
            // effectRow.
            switch (actionId) {
            case 0:
                effectRow = 1;
                break;
            case 1:
                effectRow = 11;
                break;
            case 2:
                effectRow = 12;
                break;
            case 3:
                effectRow = 13;
                break;
            case 4:
                effectRow = 1;
                break;
            case 5:
                effectRow = 11;
                break;
            case 6:
                effectRow = 12;
                break;
            case 7:
            case 8:
                effectRow = 8;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                effectRow = 9;
                break;
            case 13:
            case 14:
                effectRow = 3;
                break;
            case 16:
                effectRow = 2;
                break;
            case 17:
            case 18:
                effectRow = 4;
                break;
            case 19:
                effectRow = 6;
                break;
            case 20:
                effectRow = 5;
                break;
            case 21:
                effectRow = 7;
                break;
            case 22:
                effectRow = 0;
                break;
            default:
                break;
            }
            // Each effect has three frames in frameTable. For example, action 2 gives effectRow 12,
            // and with hitStage 1 that gives row 37.
            int frameIndex = effectRow * 3 + hitStage;
            for (int i = 0; i < cells.length; i++) {
                // A frameTable row holds an x and y pixel offset inside the tile, followed by the four
                // values passed to drawSpriteClipped. offsetX/Y add the map scroll.
                drawSpriteClipped(
                        graphics,
                        skillImage,
                        cells[i][1] * 16 + frameTable[frameIndex][0] + offsetX,
                        cells[i][2] * 16 + frameTable[frameIndex][1] + offsetY,
                        frameTable[frameIndex][2], frameTable[frameIndex][3],
                        frameTable[frameIndex][4], frameTable[frameIndex][5]);
            }
        }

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
        private static final int MODE_OVER = 7;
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
                            this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteOrigins[0][0], this.spriteOrigins[0][1], 16, 24);
                        }
                        else {
                            this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteOrigins[4][0], this.spriteOrigins[4][1], 16, 24);
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    if (drawData[i][2] > 0) {
                            this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteOrigins[1][0], this.spriteOrigins[1][1], 16, 24);
                        }
                        else {
                            this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteOrigins[5][0], this.spriteOrigins[5][1], 16, 24);
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    if (drawData[i][2] > 0) {
                            this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteOrigins[2][0], this.spriteOrigins[2][1], 16, 24);
                        }
                        else {
                            this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteOrigins[6][0], this.spriteOrigins[6][1], 16, 24);
                        }
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    if (drawData[i][2] > 0) {
                            this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteOrigins[3][0], this.spriteOrigins[3][1], 16, 24);
                        }
                        else {
                            this.drawSpriteClipped(graphics, this.armsImage, 16 * drawData[i][0] + this.offsetX, 16 * drawData[i][1] + this.offsetY - 8, this.spriteOrigins[7][0], this.spriteOrigins[7][1], 16, 24);
                        }
                        break;
                }
            }
        }

        /**
         * Draws the main menu image with a cursor marking actionIndex, loading both images on
         * first call.
         */
        protected void drawActionMenu(final Graphics g) {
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
            // skillNames follow at indices 1..count.
            final int itemCount = this.classTable[this.units[this.selectedUnit][9]][0];
            final int height = itemCount * this.font.getHeight();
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
            for (int i = 0; i < itemCount; ++i) {
                g.drawString(this.skillNames[this.classTable[this.units[this.selectedUnit][9]][i + 1]], 22, (208 - height) / 2 + i * this.font.getHeight() + 1, 0);
            }
        }

        /**
         * Draws the bottom dialog with the speaker portrait and word-wraps the current text page
         * to its right.
         */
        protected void drawDialog(final Graphics g) {
            this.drawPanel(g, 0, 146, 175, 40);
            this.drawPortrait(g, 2, 154, this.portraitIndex);
            g.setFont(this.font);
            g.setColor(16777215);
            // right is the running right edge after the current char, x the x where it is drawn, and
            // limit the wrap limit.
            int limit = 176;
            int right = 26;
            int x = 28;
            int y = 149;
            // 无肖像时文字从左边开始
            if (this.portraitIndex == 0) {
                limit = 176;
                right = 1;
                x = 1;
            }
            for (int i = 0; i < this.textLength; ++i) {
                final char c = this.textChars[this.textOffset + i];
                final int w = this.font.charWidth(c);
                right += w;
                // Wraps when a char would end past the limit; at right 170, a 12-px char gives 182 >
                // 176, so it moves down one line and is drawn at x 28 with right = 38.
                if (right > limit) {
                    y = y + this.font.getHeight() + 1;
                    right = 26 + w;
                    x = 28;
                    if (this.portraitIndex == 0) {
                        x = 1;
                        right = 1 + w;
                    }
                }
                // (x, y) is the char's top-left corner.
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x = right;
            }
        }
        /**
         * 绘制对话框/通知栏文本。
         */
        protected void drawTextBox(final Graphics g) {
            g.setFont(this.font);
            g.setColor(16777215);
            int limit = 161;
            int right = 15;
            int x = 15;
            int y = 50;
            for (int i = 0; i < this.textLength; ++i) {
                final char c = this.textChars[this.textOffset + i];
                final int w = this.font.charWidth(c);
                right += w;
                if (right > limit) {
                    y = y + this.font.getHeight() + 1;
                    right = 15 + w;
                    x = 15;
                }
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x = right;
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
            int limit = 176;
            int right = 1;
            int x = 1;
            int y = 91;
            for (int i = 0; i < this.textLength; ++i) {
                final char c = this.textChars[this.textOffset + i];
                final int w = this.font.charWidth(c);
                right += w;
                if (right > limit) {
                    y = y + this.font.getHeight() + 1;
                    right = 1 + w;
                    x = 1;
                }
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x = right;
            }
        }

        /**
         * On the confirm codes -5 and -6, clears the message and, if removeFallenUnit reports no
         * fallen unit, ends the phase chosen by nextMode.
         */
        protected void handleMessageKey(final int keyCode) {
            switch (keyCode) {
                case -6:
                case -5: {
                    this.message = null;
                    switch (this.nextMode) {
                        case MODE_MENU: {
                            if (!this.removeFallenUnit()) {
                                this.nextState = 8448;
                                this.endEnemyPhase();
                                this.checkTriggers();
                            }
                            break;
                        }
                        case 2: {
                            if (!this.removeFallenUnit()) {
                                this.nextState = 8965;
                                this.endPlayerPhase();
                                this.checkLevelUp();
                            }
                            break;
                        }
                        // In mode 4, checkTriggers runs whether or not a fallen unit was removed.
                        case 4: {
                            if (!this.removeFallenUnit()) {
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
            int width = 0;
            switch (keyCode) {
                case -6:
                case -5: {
                    width = 0;
                    // Measures the pixel width of the current page with the same font used to draw
                    // it.
                    for (int i = 0; i < this.textLength; ++i) {
                        final char c = this.textChars[this.textOffset + i];
                        width += this.font.charWidth(c);
                    }
                    // A page wider than lineWidth with chars left after it moves to the next page,
                    // and the length restarts at zero; e.g. 40 chars with offset 0 and length 20
                    // give offset 20.
                    if (width > this.lineWidth && this.textLength < this.textChars.length - this.textOffset) {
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
            final int columns = this.touImage.getWidth() / 24;
            final int index = spriteId - 1;
            if (index < 19) {
                this.drawSpriteClipped(g, this.touImage, x, y, index % columns * 24, index / columns * 24, 24, 24);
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
            final int panelX = 20;
            if (this.statusImage == null) {
                try {
                    this.statusImage = Image.createImage("/sta.png");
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
            g.drawImage(this.statusImage, panelX, 0, 0);
            this.drawPortrait(g, panelX + 17, 11, this.selectedUnitData[7]);
            // The class icon uses the first frame in arms.png of each class group, at source x 0,
            // 48, 16 or 32.
            switch (this.selectedUnitData[9]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    this.drawSpriteClipped(g, this.armsImage, panelX + 93 + 10, 10, 0, 0, 16, 24);
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8: {
                    this.drawSpriteClipped(g, this.armsImage, panelX + 93 + 10, 10, 48, 0, 16, 24);
                    break;
                }
                case 9:
                case 10:
                case 11:
                case 12: {
                    this.drawSpriteClipped(g, this.armsImage, panelX + 93 + 10, 10, 16, 0, 16, 24);
                    break;
                }
                case 13:
                case 14:
                case 15:
                case 16: {
                    this.drawSpriteClipped(g, this.armsImage, panelX + 93 + 10, 10, 32, 0, 16, 24);
                    break;
                }
            }
            this.drawNumber(g, this.selectedUnitData[2], panelX + 71, 51);
            this.drawNumber(g, this.selectedUnitData[2], panelX + 98, 51);
            this.drawNumber(g, this.selectedUnitData[1], panelX + 71, 71);
            this.drawNumber(g, this.selectedUnitData[14], panelX + 98, 71);
            this.drawNumber(g, this.selectedUnitData[3], panelX + 71, 90);
            this.drawNumber(g, this.selectedUnitData[3], panelX + 98, 90);
            this.drawNumber(g, this.selectedUnitData[5], panelX + 76, 111);
            this.drawNumber(g, this.selectedUnitData[5], panelX + 100, 111);
            // Name strips are 11-px rows: the class name sheet is indexed by class, the unit name
            // sheet by portrait id minus one.
            this.drawSpriteClipped(g, this.barNameImage, panelX + 56, 23, 0, 11 * this.selectedUnitData[9], 35, 11);
            this.drawSpriteClipped(g, this.nameImage, panelX + 56, 8, 0, 11 * (this.selectedUnitData[7] - 1), 35, 11);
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
            // skillTable[actionId][0].
            switch (this.nextState & 0xFF) {
                case 2: {
                    final int[][] rangeCells = this.rangeCells(this.units[this.selectedUnit][10], this.units[this.selectedUnit][11], 1);
                    for (int i = 0; i < rangeCells.length; ++i) {
                        this.drawSpriteClipped(g, this.armsImage, 16 * rangeCells[i][1] + this.offsetX, 16 * rangeCells[i][2] + this.offsetY, 64, 16, 16, 16);
                    }
                    break;
                }
                case 3: {
                    final int[][] rangeCells2 = this.rangeCells(this.units[this.selectedUnit][10], this.units[this.selectedUnit][11], this.skillTable[actionId][0]);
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
            g.drawImage(src, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        /**
         * Draws the digit, taken from 4x5 glyphs laid side by side in num.png, at (x, y).
         */
        protected void drawDigit(Graphics g, final int x, final int y, final int digit) {
            if (this.numImage == null) {
                try {
                    this.numImage = Image.createImage("/num.png");
                } catch (Exception ex) {
                }
            }
            this.drawSpriteClipped(g, this.numImage, x, y, 4 * digit, 0, 4, 5);
        }

        /**
         * Draws value as decimal digits from x at row y, 5 px apart;
         * values from 1 to 999 give one glyph per digit and zero or less draws nothing.
         */
        protected void drawNumber(final Graphics g, final int value, final int x, final int y) {
            int rest = 0;
            final int places[] = { 1, 10, 100 };
            // Finds the highest nonzero place, then emits digits downward; 47 fails at 100, starts
            // at 10 and draws 4 then 7, 5 px to its right.
            for (int i = 2; i >= 0; --i) {
                if (value / places[i] > 0) {
                    rest = value;
                    for (int n = i; n >= 0; --n) {
                        final int digit = rest / places[n];
                        rest %= places[n];
                        this.drawDigit(g, x + 5 * (i - n), y, digit);
                    }
                    break;
                }
            }
        }

        /**
         * Draws a three-item stat menu with statIndex's row highlighted in fixed 15-px steps.
         */
        protected void drawStatMenu(final Graphics g) {
            this.drawPanel(g, 20, 30, 30, 45);
            g.setColor(51078);
            switch (this.statIndex) {
                case 0: {
                    g.fillRect(21, 31, 30, 15);
                    break;
                }
                case 1: {
                    g.fillRect(21, 46, 30, 15);
                    break;
                }
                case 2: {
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
        protected void handleStatMenuKey(final int keyCode) {
            switch (keyCode) {
                case -7: {
                    this.statIndex = 0;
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
                    // 2 is the last item index, so -2 goes 0, 1, 2, 0 and -1 goes 0, 2, 1.
                    if (this.statIndex < 2) {
                        ++this.statIndex;
                        break;
                    }
                    this.statIndex = 0;
                    break;
                }
                case -1: {
                    if (this.statIndex > 0) {
                        --this.statIndex;
                        break;
                    }
                    this.statIndex = 2;
                    break;
                }
            }
        }

        /**
         * Draws the title image and the highlighted option as an 11-px row of ti.png chosen by
         * titleIndex.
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
            switch (this.titleIndex) {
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
                    switch (this.titleIndex) {
                        case 0: {
                            // A new game starts at chapter 10 and clears column 7 of the first 20
                            // unit rows, so units must have at least 20 rows.
                            this.chapter = 10;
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
                            this.turnCount = 0;
                            this.nameCount = 0;
                            this.names = null;
                            this.unitCount = 0;
                            this.enemyCount = 0;
                            this.scriptBytes = null;
                            this.scriptPos = 3;
                            this.score = 0;
                            this.triggerTable = null;
                            if (!this.loadGame()) {
                                this.nextState = 40960;
                                break;
                            }
                            // Resetting lastTick after loadGame makes it mark when loading
                            // finished, not when it began.
                            lastTick = currentTime;
                            this.musicOn = loadMusicSetting();
                            this.nextState = 8975;
                            break;
                        }
                        case 2: {
                            this.nextState = 45056;
                            break;
                        }
                        case 3: {
                            try {
                                owner.exitGame();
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
                    // 3 is the last title option.
                    if (this.titleIndex < 3) {
                        ++this.titleIndex;
                        break;
                    }
                    this.titleIndex = 0;
                    break;
                }
                case -3:
                case -1: {
                    if (this.titleIndex > 0) {
                        --this.titleIndex;
                        break;
                    }
                    this.titleIndex = 3;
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
                        this.removeJoinedUnits();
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


        /*
         * Runs a turn-based tile tactics game on a Nokia full-screen canvas. The nested GameScreen turns
         * key codes into changes to a cursor, a scrolled map view, unit rows and a numeric next state.
         * Each handler serves one screen mode and never draws or switches modes itself: it writes
         * nextState and leaves the switch to whoever reads it. The handlers share the cursor (cameraCol,
         * cameraRow), the pixel scroll (offsetX, offsetY), the selected unit and the text paging fields.
         * They expect a set order: handleCursorKey picks a ready unit and records its start cell,
         * handleUnitKey moves it, handleTargetKey aims an action and can undo the move, and the text
         * handlers page dialogue until it ends.
         */
        private Image bufferImage;
        private int frameCounter;
        private Image backgroundImage;
        private static final int MODE_NONE = 0;
        private static final int STEP_NONE = 0;
        private static final int DEFAULT_COUNT = 3;
        private int phaseCounter;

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
                            // 8965, then endPlayerPhase.
                            this.restoreHealth(this.selectedUnit, 768);
                            this.nextState = 8965;
                            this.endPlayerPhase();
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
                case KEY_STAR: {//* 键切换开关
                    if (this.musicOn) {
                        this.musicOn = false;
                        break;
                    }
                    this.musicOn = true;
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
                    // Cancel resets both menu cursors and returns to 8960, the state handleCursorKey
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
                case KEY_STAR: {//* 键切换开关
                    if (this.musicOn) {
                        this.musicOn = false;
                        break;
                    }
                    this.musicOn = true;
                    break;
                }
            }
        }

        /**
         * Moves the free map cursor, selects a ready unit or opens a unit's details. The cursor
         * moves on its own until it reaches the edge band of the screen; from there each press
         * also scrolls the map 16 pixels, keeping the cursor at the same screen position.
         */
        protected void handleCursorKey(final int action) {
            switch (action) {
                case -5:
                case -6: {
                    boolean flag = false;
                    // menuIndex is reset before the scan whether or not a unit is found, so
                    // drawSystemMenu and handleSystemMenuKey start from entry 0 next time.
                    this.menuIndex = 0;
                    for (int i = 0; i < this.unitCount; ++i) {
                        if (this.units[i][10] == this.cameraCol) {
                            if (this.units[i][11] == this.cameraRow) {
                                // Only units whose ready flag is 1 can be picked. If several share
                                // the cell, the last one in the array wins, and its start cell is
                                // saved in startCol and startRow for undo.
                                if (this.units[i][12] == 1) {
                                    this.selectedUnit = i;
                                    this.selectedUnitData = this.units[i];
                                    this.startCol = this.units[this.selectedUnit][10];
                                    this.startRow = this.units[this.selectedUnit][11];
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
                case KEY_STAR: {//* 键切换开关并保存设置
                    if (this.musicOn) {
                        this.musicOn = false;
                    }
                    else {
                        this.musicOn = true;
                    }
                    // This is the only handler that saves the toggle.
                    this.saveMusicSetting();
                    break;
                }
                // Units are scanned before enemies, so an enemy on the same cell replaces the unit
                // in selectedUnitData. If nothing is under the cursor, nextState does not change.
                case KEY_5: {//5键：选中光标处的单位以查看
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
        private void drawSystemMenu(final Graphics g) {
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
         * Handles the five-entry menu drawn by drawSystemMenu. Up and down clamp menuIndex to 0..4 to
         * match its cursor rows.
         */
        private void handleSystemMenuKey(final int key) {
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
                            // restoreHealth on each, then calls endPlayerPhase once. It does not set
                            // nextState itself.
                            for (int i = 0; i < this.unitCount; ++i) {
                                if (this.units[i][12] == 1) {
                                    this.restoreHealth(i, 768);
                                }
                            }
                            this.endPlayerPhase();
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
                            // titleIndex is cleared before entering 4096, so that state starts from
                            // step 0.
                            this.titleIndex = 0;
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
                case KEY_STAR: {
                    if (this.musicOn) {
                        this.musicOn = false;
                        break;
                    }
                    this.musicOn = true;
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
                    // Set to 1 once an enemy is found next to the new cell.
                    int adjacent = 0;
                    // The row is updated before the check. Because selectedUnitData is this same
                    // array, handleTargetKey later measures reach from the new cell.
                    this.units[this.selectedUnit][10] = this.cameraCol;
                    this.units[this.selectedUnit][11] = this.cameraRow;
                    // rangeCells with reach 1 is read as at least five rows. Columns 1 and 2 of
                    // each row hold a cell's column and row, and every such cell is compared with
                    // every enemy.
                    final int[][] neighbours = this.rangeCells(this.cameraCol, this.cameraRow, 1);
                    this.nextState = 8965;
                    // Every path through this loop ends in break, so it runs exactly once.
                    while (true) {
                        //相邻格有敌人时进入攻击
                        for (int j = 0; j < 5; ++j) {
                            for (int k = 0; k < this.enemyCount; ++k) {
                                if (neighbours[j][1] == this.enemies[k][10]) {
                                    if (neighbours[j][2] == this.enemies[k][11]) {
                                        this.actionId = 22;
                                        adjacent = 1;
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
                        if (adjacent == 0) {
                            this.endPlayerPhase();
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
                    // Unlike handleCursorKey, the cursor moves first and the view then scrolls 16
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
                case KEY_STAR: {//* 键切换开关
                    if (this.musicOn) {
                        this.musicOn = false;
                        break;
                    }
                    this.musicOn = true;
                    break;
                }
            }
        }

        /**
         * Handles aiming the chosen action, then queues it against the unit or enemy under the
         * cursor. Cursor reach comes from skillTable instead of terrain.
         */
        protected void handleTargetKey(final int key) {
            final Random generator = new Random();
            switch (key) {
                // Undoes the move: restores the start cell saved at selection and sets the ready
                // flag back to 1, so the unit can act again from 8960.
                case -7: {//软键2，取消并退回原位
                    this.actionIndex = 0;
                    this.units[this.selectedUnit][10] = this.startCol;
                    this.units[this.selectedUnit][11] = this.startRow;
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
                    // Actions 7 to 12 aim at own units. applyAreaDamage receives the healer first
                    // and the unit's index second. With no unit under the cursor, nextState is
                    // left as it was.
                    if (this.actionId >= 7 && this.actionId <= 12) {
                        for (int i = 0; i < this.unitCount; ++i) {
                            if (this.units[i][10] == this.cameraCol && this.units[i][11] == this.cameraRow) {
                                this.applyAreaDamage(this.selectedUnit, i, 768, 768, this.actionId);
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
                                        // Math.abs of nextInt() % 4 is 0..3, so statIndex 2
                                        // gives a seed from 8 to 11.
                                        this.dialogSeed = 4*this.statIndex + Math.abs(generator.nextInt() % 4);//按回合随机选一句对话
                                        this.textOffset = 0;
                                        this.textLength = 0;
                                        String text = this.names[this.enemies[i][15]] + this.getDialogLine(this.dialogSeed, 0);
                                        // The text is copied into a new array and paged from
                                        // offset 0. State 9985 has low bits 1, which selects the
                                        // first stage of handleTalkKey.
                                        this.textChars=new char[text.length()];
                                        text.getChars(0, text.length(), this.textChars, 0);
                                        this.nextState = 9985;
                                        // This break leaves the enemy loop, so only the first
                                        // enemy on the cell starts a dialogue.
                                        break;
                                    }
                                    // The class [9] picks the routine. Classes 0-4 use
                                    // queueBonusAttack with 17 and classes 5-8 with 16, unless the
                                    // action is 22. Classes 9-12 always use queueRangedAttack.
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
                                            this.queueRangedAttack(this.selectedUnit, i, 768);
                                            break;
                                        case 10:
                                            this.queueRangedAttack(this.selectedUnit, i, 768);
                                            break;
                                        case 11:
                                            this.queueRangedAttack(this.selectedUnit, i, 768);
                                            break;
                                        case 12:
                                            this.queueRangedAttack(this.selectedUnit, i, 768);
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
                    if (Math.abs(this.cameraCol + 1 - this.selectedUnitData[10]) + Math.abs(this.cameraRow - this.selectedUnitData[11]) <= this.skillTable[this.actionId][0]) {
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
                    if (Math.abs(this.cameraCol - 1 - this.selectedUnitData[10]) + Math.abs(this.cameraRow - this.selectedUnitData[11]) <= this.skillTable[this.actionId][0]) {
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
                    if (Math.abs(this.cameraCol - this.selectedUnitData[10]) + Math.abs(this.cameraRow + 1 - this.selectedUnitData[11]) <= this.skillTable[this.actionId][0]) {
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
                    if (Math.abs(this.cameraCol - this.selectedUnitData[10]) + Math.abs(this.cameraRow - 1 - this.selectedUnitData[11]) <= this.skillTable[this.actionId][0]) {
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
                case KEY_STAR: {//* 键切换开关
                    if (this.musicOn) {
                        this.musicOn = false;
                        break;
                    }
                    this.musicOn = true;
                    break;
                }
            }
        }

        /**
         * Pages a dialogue message on confirm and, once the whole message is shown, moves the
         * exchange to its next stage. Each stage builds a new message and sets a state whose low
         * bits name the stage after it.
         */
        protected void handleTalkKey(final int key) {

            final Random generator = new Random();
            int width = 0;
            switch (key) {
                case -5:
                case -6: {
                    width = 0;
                    // Sums the pixel widths of the characters shown on the current page.
                    for (int i = 0; i < this.textLength; ++i) {
                        final char ch = this.textChars[this.textOffset + i];
                        width += this.font.charWidth(ch);
                    }
                    //当前页已满且还有剩余文字时翻页
                    if (width >= 330 && this.textLength < this.textChars.length - this.textOffset) {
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
                                if(this.statIndex == this.enemies[this.enemyIndex][13]) {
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
                                this.endPlayerPhase();
                                break;
                            }
                            case 5: {
                                this.units[this.selectedUnit][12] = -1;
                                this.textChars = null;
                                this.nextState = 8965;
                                this.endPlayerPhase();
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
        protected void handleDialogKey(final int action) {
            switch (action) {
                case -5:
                case -6: {
                    int width = 0;
                    for (int i = 0; i < this.textLength; ++i) {
                        final char ch = this.textChars[this.textOffset + i];
                        width += this.font.charWidth(ch);
                    }
                    if (width >= this.lineWidth && this.textLength < this.textChars.length - this.textOffset) {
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
         * Works like handleDialogKey, but with a fixed page width of 428 pixels, and likewise ends at
         * 16385.
         */
        private void handleTextBoxKey(final int action) {
            switch (action) {
                case -5:
                case -6: {
                    int width = 0;
                    for (int i = 0; i < this.textLength; ++i) {
                        final char ch = this.textChars[this.textOffset + i];
                        width += this.font.charWidth(ch);
                    }
                    if (width >= 428 && this.textLength < this.textChars.length - this.textOffset) {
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

        /*
         * Runs a scripted tactics game: a byte-coded script drives spawning, dialogue, map changes, stat
         * edits and win or loss triggers, and turn helpers cycle units and enemies through their actions.
         * executeOpcode reads one opcode at the scriptPos cursor in scriptBytes, consumes its operands,
         * updates the shared unit, enemy, marker and trigger tables, and records the next screen state in
         * nextState. spawnEntity fills table rows from templates, while endPlayerPhase and endEnemyPhase
         * reset the per-row ready flag in column 12 when a side has finished. checkTriggers scans the
         * trigger table, and a firing trigger either jumps to another chapter or parks the current script
         * and loads a sub-script that opcode 'e' later returns from.
         */
        private static final int TIMER_LIMIT = 850;
        private int triggerCount;
        private int selectedEnemyRow;
        private int mapId;
        private static final int TEAM_COUNT = 3;
        private static final int DEFAULT_SPEED = 1;
        private static final int STATE_MENU = 49152;

        /**
         * Reads one opcode byte and its operands from scriptBytes, leaving scriptPos just past what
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
            byte opcode = scriptBytes[scriptPos++];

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
                    int team = scriptBytes[scriptPos];
                    if (team == ' ') {
                        team = 0;
                    }

                    // Team value 3 spawns as team 0 but with spawnMode 1, which makes spawnEntity
                    // count the row; every other team sets spawnMode 2.
                    if (team == 3) {
                        team = 0;
                        spawnMode = 1;
                    } else {
                        spawnMode = 2;
                    }

                    if (team == 2 || team == 0 || team == 1) {
                        if (team == 2) {
                            scriptPos++;
                            // Team 2 layout after the team byte: one ASCII id digit, a raw level
                            // byte, one skipped byte, then x and y; no name or template is read,
                            // so spawnEntity gets the empty name and template 0.
                            unitId = scriptBytes[scriptPos] - '0';

                            scriptPos++;
                            level = scriptBytes[scriptPos];
                            if (level == ' ') {
                                level = 0;
                            }

                            scriptPos++;
                            // Two increments skip the byte between level and x.
                            scriptPos++;
                            posX = scriptBytes[scriptPos];
                            if (posX == ' ') {
                                posX = 0;
                            }

                            scriptPos++;
                            posY = scriptBytes[scriptPos];
                            if (posY == ' ') {
                                posY = 0;
                            }
                            scriptPos++;

                        } else if (team == 0 || team == 1) {
                            // Team 0 and 1 layout: a one- or two-digit ASCII id, the UTF-8 name
                            // bytes, then raw level, template, x and y bytes.
                            scriptPos++;
                            int firstDigit = scriptBytes[scriptPos];

                            scriptPos++;
                            // A positive byte after the first digit is taken as a second digit;
                            // for example '1' then '2' gives 1*10 + 2 = 12. A negative byte starts
                            // the name instead, so the id is the single digit and the cursor stays
                            // on the name.
                            if (scriptBytes[scriptPos] > 0) {
                                unitId = (scriptBytes[scriptPos - 1] - '0') * 10
                                        + (scriptBytes[scriptPos] - '0');
                                scriptPos++;
                            } else {
                                unitId = firstDigit - '0';
                            }

                            // 名称为UTF-8多字节字符，字节均为负值
                            while (scriptBytes[scriptPos] < 0) {
                                pos++;
                                scriptPos++;
                            }

                            // The name is copied from the pos bytes that the loop above just
                            // passed over, ending at the cursor.
                            byte[] unitNameBytes = new byte[pos];
                            for (int i = 0; i < pos; i++)
                                unitNameBytes[i] = scriptBytes[scriptPos - pos + i];

                            try {
                                if (unitNameBytes != null) {
                                    spawnedName = new String(unitNameBytes, 0, pos, "UTF-8");
                                }
                            } catch (IOException e) {
                                System.out.println("data error");
                            }

                            // The cursor now sits on the first non-negative byte, which is the
                            // level.
                            level = scriptBytes[scriptPos];
                            if (level == ' ') {
                                level = 0;
                            }
                            scriptPos++;
                            template = scriptBytes[scriptPos];
                            if (template == ' ') {
                                template = 0;
                            }
                            scriptPos++;
                            posX = scriptBytes[scriptPos];
                            if (posX == ' ') {
                                posX = 0;
                            }
                            scriptPos++;
                            posY = scriptBytes[scriptPos];
                            if (posY == ' ') {
                                posY = 0;
                            }
                            scriptPos++;
                        }

                        // Scans all 20 rows, not only the first unitCount, for a row already
                        // carrying this id.
                        if (chapter != 10) {
                            for (int i = 0; i < 20; i++) {
                                if ((team == 0) && (unitId == units[i][7])) {
                                    duplicate = true;
                                }
                            }
                        }
                        if (!duplicate) {
                            spawnEntity(team, unitId, spawnedName, level, template, posX, posY);
                        }

                    } else if (team == 5) {
                        // Team 5 skips the team byte and two more bytes, then writes the next two
                        // bytes as the x and y of row placeRow.
                        scriptPos = scriptPos + 3;

                        units[placeRow][10] = scriptBytes[scriptPos];
                        scriptPos++;
                        units[placeRow][11] = scriptBytes[scriptPos];
                        placeRow++;
                        scriptPos++;
                    }

                    // 摄像头校准
                    cameraCol = posX;
                    cameraRow = posY;
                    // Places the target tile 64 pixels from the left and top edges; for example
                    // cameraCol 10 gives 64 - 160 = -96, which on a 20-tile-wide map stays within the
                    // lower bound 176 - 320 = -144. Team 5 leaves posX and posY at 0, so the
                    // scroll becomes 64 and is clamped to 0.
                    offsetX = 64 - cameraCol * 16;
                    offsetY = 64 - cameraRow * 16;
                    // Clamping stops the view from scrolling past the top-left corner or past the
                    // far edge of the map.
                    if (offsetX > 0)
                        offsetX = 0;
                    if (offsetY > 0)
                        offsetY = 0;
                    if (offsetX < 176 - mapWidth * 16)
                        offsetX = 176 - mapWidth * 16;
                    if (offsetY < 208 - mapHeight * 16)
                        offsetY = 208 - mapHeight * 16;

                    break;
                }

                case 'c':
                    // Opcode 'c' resets the reinforcement counters and adds the arriving count to
                    // unitCount before the rows are placed; the following state is left to handle
                    // them.
                    deploySlot = 0;
                    selectedIndex = 0;
                    firstVisible = 0;
                    extraActors = scriptBytes[scriptPos];
                    scriptPos++;
                    unitCount += extraActors;
                    nextState = 53248;
                    break;

                case 'd':
                    // Opcode 'd' removes every unit and enemy row whose column 7 equals the raw id
                    // byte, using code 768 for units and 256 for enemies.
                    unitId = scriptBytes[scriptPos];
                    scriptPos++;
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
                    hitCount = 0;

                    if (savedPos == 0) {
                        chapter = 1;
                        names = null;
                        scriptBytes = null;
                        triggerTable = null;
                        savedPos = 0;
                        nextState = 4096;
                        break;
                    }
                    // Returns to the parked script at the offset saved by checkTriggers and
                    // empties the slot so a later 'e' ends the chapter.
                    scriptBytes = null;
                    scriptBytes = savedScript;
                    scriptPos = savedPos;
                    savedScript = null;
                    savedPos = 0;
                    nextState = 8965;
                    break;

                case 'f':
                    musicOn = loadMusicSetting(); // 音乐
                    // Skips two operand bytes, then recentres the camera on the first player row
                    // using the same clamping as opcode 'a'.
                    scriptPos += 2;

                    cameraCol = units[0][10];
                    cameraRow = units[0][11];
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
                    nextState = 8965;
                    break;

                case 'h': {
                    // 属性修改
                    unitId = scriptBytes[scriptPos + 1];
                    if (unitId == ' ') {
                        unitId = 0;
                    }
                    // Opcode 'h' skips one byte and reads an id, then four two-byte values:
                    // attack, speed, mp and hp.
                    scriptPos += 2;

                    int attack = scriptBytes[scriptPos];
                    if (attack == ' ') {
                        attack = 0;
                    }
                    if (scriptBytes[scriptPos + 1] == ' ') {
                        scriptBytes[scriptPos + 1] = 0;
                    }
                    // Each value is high*100 + low on raw bytes, for example 1 and 50 give 150; a
                    // space in the low byte is rewritten to zero inside scriptBytes itself.
                    attack = attack * 100 + scriptBytes[scriptPos + 1];
                    scriptPos += 2;

                    int speed = scriptBytes[scriptPos];
                    if (speed == ' ') {
                        speed = 0;
                    }
                    if (scriptBytes[scriptPos + 1] == ' ') {
                        scriptBytes[scriptPos + 1] = 0;
                    }
                    speed = speed * 100 + scriptBytes[scriptPos + 1];
                    scriptPos += 2;

                    int mp = scriptBytes[scriptPos];
                    if (mp == ' ') {
                        mp = 0;
                    }
                    if (scriptBytes[scriptPos + 1] == ' ') {
                        scriptBytes[scriptPos + 1] = 0;
                    }
                    mp = mp * 100 + scriptBytes[scriptPos + 1];
                    scriptPos += 2;

                    int hp = scriptBytes[scriptPos];
                    if (hp == ' ') {
                        hp = 0;
                    }
                    if (scriptBytes[scriptPos + 1] == ' ') {
                        scriptBytes[scriptPos + 1] = 0;
                    }
                    hp = hp * 100 + scriptBytes[scriptPos + 1];
                    scriptPos += 2;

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
                    int newMapId = scriptBytes[scriptPos];
                    if (newMapId == ' ') {
                        clearBackground = true;
                    } else {
                        clearBackground = false;
                        // loadMap runs only when the id differs from the current map, so repeating
                        // the same map skips the reload.
                        if (mapId != newMapId) {
                            loadMap(newMapId);
                        }
                    }
                    mapId = newMapId;
                    scriptPos++;
                    // All enemy rows are passed to removeUnit from the last row down, and
                    // enemyCount is then set to zero.
                    for (int i = enemyCount - 1; i >= 0; i--) {
                        removeUnit(i, 256);
                    }
                    enemyCount = 0;
                    // ' ' is 32, so the blank-map case leaves nextState unchanged.
                    if (newMapId != 32) {
                        nextState = 12292;
                    }
                    break;
                }

                case 'm': {
                    // 读取触发条件
                    if (triggerTable == null) {
                        // Allocated on the first 'm' opcode; checkTriggers reads all 20 rows and
                        // needs this table to exist.
                        triggerTable = new int[20][8];
                    }

                    // The first operand picks the trigger row, and the same row can be overwritten
                    // by a later 'm'.
                    int index = scriptBytes[scriptPos];
                    if (index == ' ') {
                        index = 0;
                    }
                    scriptPos++;

                    // Columns 0 to 3 come from single bytes, with a space read as zero.
                    for (int i = 0; i < 4; i++) {
                        triggerTable[index][i] = scriptBytes[scriptPos];
                        if (triggerTable[index][i] == ' ') {
                            triggerTable[index][i] = 0;
                        }
                        scriptPos++;
                    }
                    if (scriptBytes[scriptPos] == ' ') {
                        scriptBytes[scriptPos] = 0;
                    }
                    if (scriptBytes[scriptPos + 1] == ' ') {
                        scriptBytes[scriptPos + 1] = 0;
                    }
                    // Columns 4 and 5 are two-byte big-endian values, for example bytes 1 and 44
                    // give 1*256 + 44 = 300.
                    triggerTable[index][4] = scriptBytes[scriptPos] * 256
                            + scriptBytes[scriptPos + 1];
                    scriptPos += 2;

                    if (scriptBytes[scriptPos] == ' ') {
                        scriptBytes[scriptPos] = 0;
                    }
                    if (scriptBytes[scriptPos + 1] == ' ') {
                        scriptBytes[scriptPos + 1] = 0;
                    }
                    triggerTable[index][5] = scriptBytes[scriptPos] * 256
                            + scriptBytes[scriptPos + 1];
                    scriptPos += 2;

                    triggerTable[index][6] = scriptBytes[scriptPos];
                    scriptPos++;

                    // Counts 'm' opcodes, including ones that overwrite an existing row.
                    triggerCount++;
                    break;
                }

                case 'r': {
                    // Opcode 'r' selects the actor for the next action and stores a raw x and y
                    // tile for it to walk to.
                    int actorId = scriptBytes[scriptPos];
                    if (actorId == ' ') {
                        actorId = 0;
                    }
                    scriptPos++;

                    int tileX = scriptBytes[scriptPos];
                    scriptPos++;

                    int tileY = scriptBytes[scriptPos];
                    scriptPos++;

                    // 小于50为单位编号，否则为标记编号
                    if (actorId < 50) {
                        // When the id occurs on both sides, the enemy scan runs second, so its
                        // type 1 and index win.
                        for (int i = 0; i < unitCount; i++) {
                            if (actorId == units[i][7]) {
                                movingTable = 0;
                                selectedUnit = i;
                                targetX = tileX;
                                targetY = tileY;
                            }
                        }
                        for (int i = 0; i < enemyCount; i++) {
                            if (actorId == enemies[i][7]) {
                                movingTable = 1;
                                enemyIndex = i;
                                targetX = tileX;
                                targetY = tileY;

                                selectedEnemyRow = i;
                            }
                        }
                    } else {
                        // Ids of 50 and above address markers, for example 53 selects marker 3.
                        movingTable = 2;
                        markerIndex = actorId - 50;
                        targetX = tileX;
                        targetY = tileY;
                    }
                    nextState = 12290;
                    break;
                }

                case 's':
                    // 播放对话、剧情
                    textLength = 0;
                    textOffset = 0;
                    // A space speaker byte is stored as 0 and uses lineWidth 320; any other
                    // speaker uses 250.
                    portraitIndex = scriptBytes[scriptPos];
                    if (portraitIndex == ' ') {
                        portraitIndex = 0;
                        lineWidth = 320;
                    } else {
                        lineWidth = 250;
                    }
                    scriptPos++;

                    // Text runs only while bytes are negative, so the first ASCII byte ends the
                    // line and the cursor stays on it.
                    while (scriptBytes[scriptPos] < 0) {
                        pos++;
                        scriptPos++;
                    }

                    byte[] textBytes = new byte[pos];

                    for (int i = 0; i < pos; i++) {
                        textBytes[i] = scriptBytes[scriptPos - pos + i];
                    }

                    try {
                        if (textBytes != null) {
                            spawnedName = new String(textBytes, 0, pos, "UTF-8");
                        }
                    } catch (IOException e) {
                        System.out.println("data error");
                    }

                    // The decoded text replaces text as a char array, and textLength and textOffset
                    // were reset to 0 above.
                    textChars = new char[spawnedName.length()];
                    spawnedName.getChars(0, spawnedName.length(), textChars, 0);
                    nextState = 12288;

                    // Speaker byte 31 selects state 12291 in place of 12288.
                    if (portraitIndex == '\u001f') {
                        nextState = 12291;
                    }

                    // A space speaker byte, already stored as 0, left lineWidth at 320 and
                    // selects state 12294.
                    if (lineWidth == 320) {
                        nextState = 12294;
                    }

                    break;

                case 't':
                    // Opcode 't' sets the chapter from a raw byte.
                    chapter = scriptBytes[scriptPos];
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
                        System.arraycopy(units[i], 0, units[i + 1], 0, 18);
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

                    // Column 12 set to 1 marks the new row as ready to act, which endPlayerPhase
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

                    // rosterSize grows once per player spawn.
                    rosterSize++;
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
         * Applies a level step to the unit at selectedUnit when its column 9 is non-zero. Column 8
         * counts up to 2, and the step after that resets it to 0 and raises column 9 instead, with
         * larger bonuses.
         */
        protected void levelUp() {
            if (units[selectedUnit][9] != 0) {
                // For example column 8 at 1 becomes 2 with the small bonus, and at 2 it wraps to 0
                // while column 9 grows by one.
                if (units[selectedUnit][8] < 2) {

                    units[selectedUnit][8] = units[selectedUnit][8] + 1;
                    units[selectedUnit][6] = 0;

                    // Template values up to 8 get +20 and +10 where higher ones get +10 and +5;
                    // columns 1 and 14 rise together so the stored reference keeps up with column
                    // 1.
                    if (units[selectedUnit][9] <= 8) {
                        units[selectedUnit][1] += 20;
                        units[selectedUnit][14] += 20;
                        units[selectedUnit][2] += 10;
                        units[selectedUnit][3] += 5;
                    } else {
                        units[selectedUnit][1] += 10;
                        units[selectedUnit][14] += 10;
                        units[selectedUnit][2] += 5;
                        units[selectedUnit][3] += 5;
                    }
                } else {
                    units[selectedUnit][8] = 0;
                    units[selectedUnit][6] = 0;
                    units[selectedUnit][9] = units[selectedUnit][9] + 1;
                    // The check uses the already-incremented column 9, so a unit moving from
                    // template 8 to 9 takes the higher-template bonus.
                    if (units[selectedUnit][9] <= 8) {
                        units[selectedUnit][1] += 30;
                        units[selectedUnit][14] += 30;
                        units[selectedUnit][2] += 10;
                        units[selectedUnit][3] += 15;
                        units[selectedUnit][0] += 5;
                    } else {
                        units[selectedUnit][1] += 40;
                        units[selectedUnit][14] += 40;
                        units[selectedUnit][0] += 5;
                        units[selectedUnit][3] += 5;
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
         * flag, advances turnCount and resets enemyIndex.
         */
        protected boolean endPlayerPhase() {
            boolean turnEnded = false;
            int activeCount = 0;
            int row = 0;
            while (row < unitCount) {
                // The camera ends on the last ready row found, so with any ready row left it
                // points at the highest-indexed one.
                if (units[row][12] == 1) {
                    cameraCol = units[row][10];
                    cameraRow = units[row][11];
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
                turnCount++;
                enemyIndex = 0;
                turnEnded = true;
                nextState = 8448;
                return turnEnded;
            }
            return turnEnded;
        }

        /**
         * Returns true while enemies remain to act, that is while enemyIndex is below enemyCount.
         * Once all have acted it resets every enemy's ready flag and returns false.
         */
        protected boolean endEnemyPhase() {
            boolean pending = true;

            if (enemyIndex >= enemyCount) {
                pending = false;
                int row = 0;
                while (row < enemyCount) {
                    enemies[row][12] = 1;
                    row++;
                }

                enemyIndex = 0;
                // Reads row 0 of units even when unitCount is 0, then recentres and clamps the
                // view as opcode 'a' does.
                cameraCol = units[0][10];
                cameraRow = units[0][11];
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
                nextState = 8965;
            }
            return pending;
        }

        /**
         * Evaluates every trigger row against the current tables, setting nextState and, for
         * script triggers, swapping scriptBytes. It needs triggerTable to be allocated by opcode 'm'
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
                switch (triggerTable[i][1]) {
                    case 0:
                        for (int j = 0; j < unitCount; j++) {
                            if (units[j][7] == triggerTable[i][0]) {

                                // Column 3 equal to 0 means an x test against column 2; column 4
                                // picks strictly below (0) or at-or-above (1). For example column
                                // 2 at 12 with direction 1 fires once x reaches 12.
                                if (triggerTable[i][3] == 0) {
                                    // 判断x
                                    if ((triggerTable[i][4] == 0 && units[j][10] < triggerTable[i][2])
                                            || (triggerTable[i][4] == 1 && units[j][10] >= triggerTable[i][2])) {

                                        // Action 1 parks the running script and offset, then loads
                                        // script column 6 and resumes reading at offset 3; any
                                        // other action jumps to chapter column 6.
                                        if (triggerTable[i][5] == 1) {
                                            savedScript = scriptBytes;
                                            savedPos = scriptPos;

                                            scriptBytes = null;
                                            scriptPos = 3;
                                            loadScript(triggerTable[i][6]);
                                            nextState = 16385;

                                        } else {
                                            chapter = triggerTable[i][6];
                                            nextState = 16386;
                                        }
                                        // Clearing the row to -1 makes it fire once; the other
                                        // matching units no longer match because column 0 is now
                                        // -1.
                                        for (int k = 0; k < 7; k++)
                                            triggerTable[i][k] = -1;

                                    }
                                } else if ((triggerTable[i][2] == 0) &&
                                        ((triggerTable[i][4] == 0 && units[j][11] < triggerTable[i][3])
                                                || (triggerTable[i][4] == 1 && units[j][11] >= triggerTable[i][3]))) {
                                    // A y test runs only when column 2 is 0, comparing column 11
                                    // against column 3 with the same direction rule.
                                    if (triggerTable[i][5] == 1) {
                                        savedScript = scriptBytes;
                                        savedPos = scriptPos;

                                        scriptBytes = null;
                                        scriptPos = 3;
                                        loadScript(triggerTable[i][6]);
                                        nextState = 16385;

                                    } else {
                                        chapter = triggerTable[i][6];
                                        nextState = 16386;
                                    }
                                    for (int k = 0; k < 7; k++)
                                        triggerTable[i][k] = -1;
                                }
                            }
                        }
                        // Enemy rows are tested against the same trigger, so either side crossing
                        // the line fires it.
                        for (int j = 0; j < enemyCount; j++) {
                            if (enemies[j][7] == triggerTable[i][0]) {
                                if (triggerTable[i][3] == 0) {
                                    if ((triggerTable[i][4] == 0 && enemies[j][10] < triggerTable[i][2])
                                            || (triggerTable[i][4] == 1 && enemies[j][10] >= triggerTable[i][2])) {
                                        if (triggerTable[i][5] == 1) {
                                            savedScript = scriptBytes;
                                            savedPos = scriptPos;

                                            scriptBytes = null;
                                            scriptPos = 3;
                                            loadScript(triggerTable[i][6]);
                                            nextState = 16385;

                                        } else {
                                            chapter = triggerTable[i][6];
                                            nextState = 16386;
                                        }
                                        for (int k = 0; k < 7; k++) {
                                            triggerTable[i][k] = -1;
                                        }
                                    }
                                } else if ((triggerTable[i][2] == 0)
                                        && ((triggerTable[i][4] == 0 && enemies[j][11] < triggerTable[i][3])
                                        || (triggerTable[i][4] == 1 && enemies[j][11] >= triggerTable[i][3]))) {
                                    if (triggerTable[i][5] == 1) {
                                        savedScript = scriptBytes;
                                        savedPos = scriptPos;

                                        scriptBytes = null;
                                        scriptPos = 3;
                                        loadScript(triggerTable[i][6]);
                                        nextState = 16385;

                                    } else {
                                        chapter = triggerTable[i][6];
                                        nextState = 16386;
                                    }
                                    for (int k = 0; k < 7; k++) {
                                        triggerTable[i][k] = -1;
                                    }
                                }
                            }
                        }
                        break;

                    // Kinds 2 and 3 only jump chapters and do not clear their row, so they stay
                    // armed.
                    case 2:
                        if (unitCount == 0) {
                            chapter = triggerTable[i][6];
                            nextState = 16386;
                        }

                        break;

                    case 3:
                        if (enemyCount == 0) {
                            chapter = triggerTable[i][6];
                            nextState = 16386;
                        }
                        break;

                    // Fires when the matching row's column 1 is at or below column 4; the row is
                    // not cleared, so it fires again on every call while the condition holds.
                    case 4:
                        for (int j = 0; j < unitCount; j++) {
                            if (units[j][7] == triggerTable[i][0] && units[j][1] <= triggerTable[i][4]) {
                                if (triggerTable[i][5] == 1) {
                                    savedScript = scriptBytes;
                                    savedPos = scriptPos;

                                    scriptBytes = null;
                                    scriptPos = 3;
                                    loadScript(triggerTable[i][6]);
                                    nextState = 16385;

                                } else {
                                    chapter = triggerTable[i][6];
                                    nextState = 16386;
                                }
                            }
                        }
                        for (int j = 0; j < enemyCount; j++) {
                            if (enemies[j][7] == triggerTable[i][0] && enemies[j][1] <= triggerTable[i][4]) {
                                if (triggerTable[i][5] == 1) {
                                    savedScript = scriptBytes;
                                    savedPos = scriptPos;

                                    scriptBytes = null;
                                    scriptPos = 3;
                                    loadScript(triggerTable[i][6]);
                                    nextState = 16385;

                                } else {
                                    chapter = triggerTable[i][6];
                                    nextState = 16386;
                                }
                            }
                        }
                        break;

                    // Fires on the turn whose number equals column 4, for example 5 fires on the
                    // first check after turnCount reaches 5.
                    case 5:
                        if (turnCount == triggerTable[i][4]) {
                            if (triggerTable[i][5] == 1) {
                                savedScript = scriptBytes;
                                savedPos = scriptPos;

                                scriptBytes = null;
                                scriptPos = 3;
                                loadScript(triggerTable[i][6]);
                                nextState = 16385;

                            } else {
                                chapter = triggerTable[i][6];
                                nextState = 16386;
                            }

                            // This kind clears all 8 columns, while position triggers clear only
                            // 7.
                            for (int j = 0; j < 8; j++) {
                                triggerTable[i][j] = -1;
                            }
                        }
                        break;

                    default:
                        break;
                }
            }

        }

        /*
         * A full-screen grid game canvas hosted in a MIDlet keeps allied units, enemies, names and board
         * data in int tables and draws a help page, a deploy menu and unit info panels. The whole game is
         * saved as one record in the "Ress" store, and a one-byte music choice is kept in the "music"
         * store. saveGame writes fields in a fixed order and loadGame reads them back in that order,
         * calling loadMap between the chapter and the board data, so the two must change together. Unit
         * rows are shared by deploying, sorting, terrain damage, removal and saving; column 1 is the value
         * tested against zero and column 15 indexes names.
         */
        private Image spareImage;
        private int spareValue;

        /**
         * Compares the selected unit's column 6 with column 6 of the template chosen by its column
         * 9; when reached, it sets nextState and returns true without calling endPlayerPhase or
         * checkTriggers, otherwise both run in that order.
         */
        protected boolean checkLevelUp() {

            if (units[selectedUnit][6] >= templates[units[selectedUnit][9]][6]) {
                nextState = 8973;
                return true;
            }
            endPlayerPhase();
            checkTriggers();

            return false;
        }

        protected boolean saveGame() {
            ByteArrayOutputStream outputStream = null;
            RecordStore recordStore = null;
            DataOutputStream dataOutputStream = null;
            boolean saved = true;
            try {

                // The true flag creates the store on first save.
                recordStore = RecordStore.openRecordStore("Ress", true);
                outputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(outputStream);
                // Layout: 20x18 unit ints, 15x17 enemy ints, name count then UTF names, chapter,
                // scriptPos, mapId, 20x8 board ints, then five counters; loadGame reads the same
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
                dataOutputStream.writeInt(chapter);
                dataOutputStream.writeInt(scriptPos);
                dataOutputStream.writeInt(mapId);

                for (int k = 0; k < 20; k++) {
                    for (int l = 0; l < 8; l++) {
                        dataOutputStream.writeInt(triggerTable[k][l]);
                    }
                }

                dataOutputStream.writeInt(unitCount);
                dataOutputStream.writeInt(enemyCount);// number of opponents
                dataOutputStream.writeInt(selectedUnit);
                dataOutputStream.writeInt(turnCount);
                dataOutputStream.writeInt(rosterSize);// size of players' team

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
                saved = false;
            } catch (Exception ex) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
                saved = false;
            }
            return saved;
        }

        protected boolean loadGame() {
            byte[] recordData = null;
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("Ress", true);
                // An empty store returns false, as does a record that cannot be read whole.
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

                chapter = dataDis.readInt();
                scriptPos = dataDis.readInt();
                mapId = dataDis.readInt();

                // The map for the chapter is loaded before board data is read, so the board read
                // afterwards is not replaced by it.
                loadMap(mapId);

                if (triggerTable != null) {
                    triggerTable = null;
                }
                triggerTable = new int[20][8];
                for (int row = 0; row < 20; row++) {
                    for (int col = 0; col < 8; col++) {
                        triggerTable[row][col] = dataDis.readInt();
                    }
                }

                unitCount = dataDis.readInt();
                enemyCount = dataDis.readInt();
                selectedUnit = dataDis.readInt();
                turnCount = dataDis.readInt();
                rosterSize = dataDis.readInt();
                recordStore.closeRecordStore();
                dataDis.close();
                byteArrayInputStream.close();
            } catch (Exception ex) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
                return false;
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
                g.drawChar(c, ty, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Arrow keys start scrolling that lasts until keyReleased; the right soft key resets the
         * page to the top and changes nextState.
         */
        protected void handleHelpKey(int type) {
            switch (type) {
            case -2:
                scrolling = true;
                heldKey = -2;
                break;
            case -1:
                scrolling = true;
                heldKey = -1;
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
            if (heldKey == -1 && scrollY < 0) {
                scrollY += 5;
            }
            if (heldKey == -2) {
                if (scrollY > -220) {
                    scrollY -= 5;
                }
            }

        }

        protected void keyReleased(int keyCode) {
            // Any key release stops scrolling, so scrolling only runs while a key is held.
            scrolling = false;
        }

        protected void drawHitPoints(Graphics graphics, int type, int index) {
            if (statusImage == null) {
                try {
                    statusImage = Image.createImage("/sta.png");
                } catch (Exception e) {
                }
            }
            // 768 marks an ally row and 256 an enemy row, the same codes used by applyTerrainDamage
            // and removeFallenUnit; column 1 is drawn one tile above the unit.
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
                // Clearing musicOn also stops playMusic from restarting until showNotify reads the
                // setting again.
                musicOn = false;
                sound.stop();
            }
        }

        protected void playMusic() {

            if (sound == null)
                sound = new Sound(tune, 1);
            // Plays only when music is on and the sound is in the stopped state, so repeated calls
            // do not restart a running tune; 250 is the loop count.
            if (musicOn && (sound.getState() == Sound.SOUND_STOPPED)) {
                sound.play(250);
            }
        }

        protected void hideNotify() {
            stopMusic();
        }

        protected void showNotify() {
            // The stored music choice is reread each time the canvas is shown.
            musicOn = loadMusicSetting();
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
            int shown = rosterSize < 3 ? rosterSize : 3;
            for (int j = firstVisible; j < (firstVisible + shown); j++) {
                drawPortrait(graphics, 33 + 11 + (j - firstVisible) * 33, 51 + 5,
                        units[j][7]);
                // A yellow outline marks units already deployed (column 1 above zero); the wider
                // rectangle is the cursor slot.
                if (units[j][1] > 0) {
                    graphics.drawRect(33 + 10 + (j - firstVisible) * 33, 51 + 4,
                            25, 25);
                }
            }
            graphics.drawRect(33 + 9 + deploySlot * 33, 51 + 3, 25 + 2,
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
            if (firstVisible + 3 >= rosterSize) {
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
                if (deployed < extraActors && units[selectedIndex][1] <= 0) {
                    deployed++;
                    units[selectedIndex][1] = units[selectedIndex][14];
                }

                if (deployed == extraActors) {

                    sortUnits();
                    nextState = 16385;
                }
                break;
            case -4:
            case -2:
                // The cursor moves within three slots first, then the window scrolls. Example with
                // rosterSize 5: three presses give slot 2 and index 2; a fourth gives firstVisible
                // 1 and index 3.
                if (deploySlot < 2
                        && selectedIndex < (rosterSize - 1)) {
                    deploySlot++;
                    selectedIndex++;
                } else if (selectedIndex < (rosterSize - 1)) {
                    firstVisible++;
                    selectedIndex++;
                }
                break;
            case -3:
            case -1:
                if (deploySlot > 0) {
                    deploySlot--;
                    selectedIndex--;
                } else if (firstVisible > 0 && deploySlot == 0) {
                    firstVisible--;
                    selectedIndex--;
                }
                break;
            }
        }

        /**
         * Bubble sort, descending by column 1, over the first rosterSize rows, swapping whole
         * 18-int rows through cache; equal values are never swapped, so their order is kept.
         */
        protected void sortUnits() {
            int[] cache = new int[18];
            for (int i = 0; i < rosterSize; i++) {
                for (int j = 0; j < rosterSize - i - 1; ++j) {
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

        protected boolean applyTerrainDamage() {
            hitCount = 0;
            if (hitQueue != null) {
                hitQueue = null;
            }
            // Sized for the case where every unit stands on such a tile.
            hitQueue = new int[(unitCount + enemyCount)][2];
            for (int i = 0; i < unitCount; i++) {
                // Terrain value 50 costs 15 from column 1, floored at 0: 10 becomes 0 and 40
                // becomes 25.
                if (terrain[units[i][11]][units[i][10]] == 50) {
                    units[i][1] = units[i][1] - 15;
                    if (units[i][1] < 0) {
                        units[i][1] = 0;
                    }

                    hitQueue[hitCount][0] = 768;
                    hitQueue[hitCount][1] = i;
                    hitCount++;
                }
            }

            for (int i = 0; i < enemyCount; i++) {
                if (terrain[enemies[i][11]][enemies[i][10]] == 50) {
                    enemies[i][1] = enemies[i][1] - 15;
                    if (enemies[i][1] < 0) {
                        enemies[i][1] = 0;
                    }
                    hitQueue[hitCount][0] = 256;
                    hitQueue[hitCount][1] = i;
                    hitCount++;
                }
            }

            if (hitCount == 0) {
                return false;
            }
            return true;
        }

        /**
         * Removes at most one unit per call: the last ally with column 1 at or below zero,
         * replaced by the last such enemy if one exists because enemies are scanned second.
         */
        protected boolean removeFallenUnit() {
            boolean removed = false;
            int side = 3;// 3 means no unit found
            int index = 0;
            for (int i = 0; i < unitCount; i++) {
                if (units[i][1] <= 0) {
                    index = i;
                    side = 768;
                }
            }

            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i][1] <= 0) {
                    index = i;
                    side = 256;
                }
            }
            if (side != 3) {
                removeUnit(index, side);
                removed = true;
            }
            return removed;
        }

        /**
         * For each id, matching rows are removed by shifting later rows up; name indexes above the
         * removed one drop by one so column 15 still points at the right name.
         */
        protected void removeJoinedUnits() {
            for (int i = 0; i < pendingRemoveCount; i++) {
                for (int j = 0; j < rosterSize; j++) {
                    if (units[j][7] == removeIds[i]) {
                        int nameIndex = units[j][15];
                        for (int k = j; k < rosterSize; k++) {
                            // Copies row k+1 for k up to rosterSize-1, so it needs rosterSize below
                            // the 20 rows of units.
                            System.arraycopy(units[k + 1], 0, units[k], 0, 18);
                        }
                        for (int k = 0; k < rosterSize; k++) {
                            if (units[k][15] > nameIndex) {
                                units[k][15]--;
                            }
                        }
                        for (int k = nameIndex; k < nameCount - 1; k++) {
                            names[k] = names[k + 1];
                        }
                        nameCount--;
                        rosterSize--;
                        j--;
                    }
                }
            }
            pendingRemoveCount = 0;
        }

        protected void removeFlaggedUnits() {
            int i = 0;
            int j = 0;
            // Decrementing i after a removal rechecks the row that was shifted into position i.
            for (i = 0; i < rosterSize; i++) {
                if (units[i][17] == FLAG_ONE) {
                    int nameIndex = units[i][15];
                    for (int k = i; k < rosterSize; k++) {
                        System.arraycopy(units[k + 1], 0, units[k], 0, 18);
                    }
                    j = 0;
                    while (j < rosterSize) {
                        if (units[j][15] > nameIndex) {
                            units[j][15]--;
                        }
                        j++;
                    }
                    for (j = nameIndex; j < nameCount - 1; j++) {
                        names[j] = names[j + 1];
                    }
                    nameCount--;
                    rosterSize--;
                    i--;

                }
            }
        }

        protected void saveMusicSetting() {
            RecordStore recordStore = null;
            byte[] data = new byte[1];
            if (musicOn) {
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
