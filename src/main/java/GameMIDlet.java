/*
 * A MIDlet that shows one full-screen Nokia canvas and drives it from a single background thread.
 * The constructor builds the GameScreen, which loads its splash image. startApp makes that screen
 * current and, on the first call only, starts the thread that runs GameScreen.run. The thread
 * loops forever: it stamps the static currentTime, calls updateScroll, queues a repaint and sleeps
 * 80 ms. The static lastTick and currentTime hold timestamps that the nested canvas writes without
 * needing an instance reference. exitGame ends the application by calling destroyApp and then
 * notifyDestroyed.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDP lifecycle entry point; the platform may call startApp again after pauseApp, so state
 * that must survive a resume lives in fields set up in the constructor.
 */
public class GameMIDlet extends MIDlet {

    /**
     * Fetched in startApp rather than the constructor, and refreshed on every start.
     */
    private Display display;
    /**
     * Created once in the constructor and reused across every pause and resume, so canvas state
     * persists while the MIDlet is paused.
     */
    private GameScreen canvas;
    /**
     * Static, and written once by the GameScreen constructor with System.currentTimeMillis, before
     * the game thread exists.
     */
    public static long lastTick = 0;
    /**
     * Static, and rewritten at the top of every loop iteration in GameScreen.run, so it holds the
     * time of the frame being processed.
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
     * Empty; exitGame calls it with true just before notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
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

    /**
     * GameScreen 类: 游戏主绘制与逻辑运行控制
     */
    public static class GameScreen extends FullCanvas implements Runnable {

        /**
         * Holds the constructor's outer argument and is fixed for the canvas's lifetime.
         */
        private final GameMIDlet owner;
        int pendingRemoveCount = 0;
        /**
         * Has room for ten ints; pendingRemoveCount starts at zero.
         */
        int[] removeIds = new int[10];
        Sound sound = null;
        private int panelWidth = 270;
        private Image numImage = null;
        private Image nameImage = null;
        private Image barNameImage = null;
        /**
         * Java bytes are signed, so every entry above 127 is written with a (byte) cast and stored
         * as that value minus 256; for example, (byte) 130 holds -126 and (byte) 195 holds -61.
         */
        byte[] script = {2, 74, 58, 64, 4, 0, 111, 24, (byte) 130, (byte) 173, 35, 2, 108, 42, (byte) 195, 16,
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
        private byte[] savedScript = null;
        private int campCount = 3;
        private int savedPos = 0;
        /**
         * Twenty rows of eight ints, all zero until filled.
         */
        private int[][] boardData = new int[20][8];
        private int score = 0;
        private int mode = 0;
        private int coins = 1;
        private long elapsed2 = 0L;
        private static final int TIME_LIMIT = 850;
        private static final int HALF_SIZE = 50;
        private int wipeWidth = 88;
        private boolean clearBackground = false;
        private boolean confirmYes = true;
        /**
         * In MIDP, face 0 is FACE_SYSTEM, style 1 is STYLE_BOLD and size 8 is SIZE_SMALL, so this
         * is the small bold system font.
         */
        private Font font = Font.getFont(0, 1, 8);
        /**
         * Field initializers run after the FullCanvas super constructor, so getWidth and getHeight
         * report the full-screen canvas size, which then stays fixed for this instance.
         */
        public final int screenWidth = getWidth();
        public final int screenHeight = getHeight();
        private char[] textChars = null;
        private int textOffset = 0;
        private int textIndex = 0;
        private int textLength = 0;
        private int hudY = 184;
        private int portraitIndex = 0;
        int dialogSeed = 0;
        private int elapsed = 0;
        private boolean scrolling = false;
        private int scrollY = 0;
        private int pendingAction = 0;
        private int cameraCol = 8;
        private int cameraRow = 8;
        private Image pieceImage = null;
        private Image hudImage = null;
        private Image armsImage = null;
        private Image iconImage = null;
        private Image choiceImage = null;
        Image touImage = null;
        private Image[] frames = null;
        private Image bgImage = null;
        private Image menuImage = null;
        private Image menuBackground = null;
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
        private int actionIndex = 0;
        private static final int STATE_IDLE = 0;
        private static final int STATE_1 = 1;
        private static final int STATE_2 = 2;
        private static final int STATE_3 = 3;
        private int optionIndex = 1;
        private static final int OPTION_1 = 1;
        private static final int OPTION_2 = 2;
        private static final int OPTION_3 = 3;
        private static final int OPTION_4 = 4;
        private static final int OPTION_5 = 5;
        private static final int OPTION_6 = 6;
        private static final int OPTION_7 = 7;
        private Image spriteImage = null;
        private Image titleImage = null;
        private Image tiImage = null;
        int sceneStep = 0;
        int sceneIndex = 0;
        private static final int SCENE_0 = 0;
        private static final int SCENE_1 = 1;
        private static final int SCENE_2 = 2;
        private static final int SCENE_3 = 3;
        private Graphics drawGraphics;
        public Image[] tileImages = null;
        private Image mapImage = null;
        /**
         * Both offsets start at -64, which places the origin 64 pixels up and to the left of the
         * screen corner.
         */
        private int offsetX = -64;
        private int offsetY = -64;
        private Image overlayImage = null;
        /**
         * Signed byte, so the largest dimension it can hold is 127; values above that would wrap
         * negative.
         */
        private byte mapWidth;

        private byte mapHeight;

        private byte[][] terrain = null;
        private int chapter = 0;
        /**
         * Seventeen rows of seven ints. The last column is 9, 11 or 13, except that each run of
         * rows ends with 1000; the runs are rows 0–4, 5–8, 9–12 and 13–16, and the first column
         * climbs by 5 within each run.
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
        private int effectTimer = 0;
        // -1 means no unit is selected
        private int selectedUnit = -1;
        /**
         * Has the same 18-slot width as each row of units.
         */
        private int[] selectedUnitData = new int[18];
        /**
         * Twenty unit rows of eighteen ints; enemies rows are one slot narrower, at seventeen.
         */
        private int[][] units = new int[20][18];
        private int enemyCount = 0;
        private int[][] enemies = new int[15][17];
        /**
         * Ten rows of five ints; markerCount starts at zero.
         */
        private int[][] markers = new int[10][5];
        private int markerCount = 0;
        private Image backBuffer = null;
        private int[][] enemyPositions = new int[5][2];
        private int eventCount = 0;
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
        private int spawnMode = 2;

        private static final int SLOT_1 = 1;
        private static final int SLOT_2 = 2;
        private int battleRound = 0;
        private static final int LAYER_0 = 0;
        /**
         * Has the value 1, although it is declared among the LAYER constants.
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
        private final String[] labels = {"\u88ad\u706b\u672f", "\u51b0\u971c\u672f", "\u6bd2\u4e91\u672f", "\u7d2b\u96f7\u672f",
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
         */
        private final int[][] damageTable = {{200, 50, 50}, {200, 100, 200}, {200, 50, 50}, {300, 100, 100}, {200, 200, 100}, {200, 200, 100}, {200, 200, 100}, {200, 200, 100}, {200, 200, 200}, {200, 200, 200}, {200, 200, 200}, {200, 100, 200}, {200, 100, 200}, {100, 100, 200}};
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
         */
        private final int[][] moveTable = {{2, 0, 105}, {2, 0, 105}, {3, 0, 105}, {3, 0, 105}, {2, 1, 100}, {3, 1, 100}, {3, 1, 100}, {2, 0, -105}, {2, 0, -105}, {3, 0, -105}, {3, 0, -105}, {3, 1, -102}, {3, 1, -102}, {3, 0, 0}, {0, 1, 0}, {2, 0, 0}, {2, 0, 0}, {2, 0, 0}, {2, 0, 0}, {3, 0, 0}, {3, 0, 0}, {3, 0, 0}, {1, 0, 0}};
        private static final int RANK_0 = 0;
        private static final int RANK_1 = 1;
        private static final int RANK_2 = 2;
        /**
         * A ragged table: rows 0–8 hold only {0}, while later rows grow to as many as seven
         * entries, so any reader must check a row's length before indexing past its first value.
         */
        private final int[][] classTable = {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {1, 18}, {1, 19}, {1, 20}, {1, 21}, {2, 0, 7}, {3, 1, 8, 4}, {5, 2, 11, 5, 9, 13}, {6, 3, 12, 10, 6, 13, 14}};
        private int targetIndex = 0;
        private int actorIndex = 0;
        private int attackRange = 0;
        private int distance = 0;
        private int actionId = 0;
        private String message = null;
        private int extraActors = 0;
        private int deployed = 0;
        private int moveCounter = 0;
        private int selectedIndex = 0;
        private int firstVisible = 0;
        private int dirtyFlag = 0;
        private boolean loaded = true;
        /**
         * Eight x,y pairs, made of four x values (0, 48, 17, 32) each used with y 0 and y 25.
         */
        private int[][] spawnPoints = {{0, 0}, {48, 0}, {17, 0}, {32, 0}, {0, 25}, {48, 25}, {17, 25}, {32, 25}};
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
            // Never exits; the thread ends only when the MIDlet's process is torn down, because
            // neither pauseApp nor exitGame stops it.
            while (true) {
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

    }
}
