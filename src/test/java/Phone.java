import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: sets up the emulated phone once (MicroEmulator in-process, records in memory) and
 * reads or writes the game's private fields, as the game keeps all its state there.
 */
public class Phone {

    private static Graphics graphics;
    /** The time of the last frame, in ms. */
    static long now;

    static GameMIDlet.GameScreen newGame() {
        synchronized (Phone.class) {
            if (graphics == null) {
                System.setProperty("java.awt.headless", "true");
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "IdleMIDlet"});
                graphics = Image.createImage(176, 208).getGraphics();
            }
        }
        return screen(new GameMIDlet());
    }

    static GameMIDlet.GameScreen screen(GameMIDlet midlet) {
        return (GameMIDlet.GameScreen) get(midlet, "canvas");
    }

    /** One frame at the given time, as the game thread and the display would run it. */
    static void frame(GameMIDlet.GameScreen screen, long time) {
        GameMIDlet.currentTime = time;
        screen.paint(graphics);
    }

    /** The next frame, 100 ms after the last. */
    static void tick(GameMIDlet.GameScreen screen) {
        now += 100;
        frame(screen, now);
    }

    /** From start-up to the title screen. */
    static GameMIDlet.GameScreen title(GameMIDlet.GameScreen screen) {
        GameMIDlet.lastTick = 0;
        frame(screen, 1500);
        frame(screen, 3000);
        now = 3000;
        return screen;
    }

    /**
     * Plays frames, confirming every page of text as a player would once it is shown, until the
     * game reaches the given state.
     */
    static void playUntil(GameMIDlet.GameScreen screen, int state) {
        for (int i = 0; i < 3000 && state(screen) != state; i++) {
            tick(screen);
            int shown = state(screen);
            boolean text = (shown & 0xf000) == 0x3000 && (shown & 0xff) != 2 && (shown & 0xff) != 4;
            if (shown != state && (text || shown == 0x2C00)) {
                keys(screen, -5);
            }
        }
        if (state(screen) != state) {
            throw new AssertionError("state 0x" + Integer.toHexString(state(screen)) + " instead of 0x"
                    + Integer.toHexString(state));
        }
    }

    /** A new game played through the prologue to chapter 1's deploy menu. */
    static GameMIDlet.GameScreen deployMenu() {
        GameMIDlet.GameScreen screen = title(newGame());
        keys(screen, -5);
        playUntil(screen, 0xD000);
        return screen;
    }

    /** Chapter 1's battle with the first and third roster allies deployed. */
    static GameMIDlet.GameScreen battle() {
        return battle(-5, -2, -2, -5);
    }

    /** Chapter 1's battle with the allies that the deploy menu keys choose. */
    static GameMIDlet.GameScreen battle(int... deployKeys) {
        GameMIDlet.GameScreen screen = deployMenu();
        keys(screen, deployKeys);
        playUntil(screen, 0x2305);
        return screen;
    }

    /** Moves the battle cursor with the arrow keys, a frame after each press. */
    static void cursorTo(GameMIDlet.GameScreen screen, int col, int row) {
        for (int i = 0; i < 80; i++) {
            int dCol = col - getInt(screen, "cameraCol");
            int dRow = row - getInt(screen, "cameraRow");
            if (dCol == 0 && dRow == 0) {
                return;
            }
            keys(screen, dCol > 0 ? -4 : dCol < 0 ? -3 : dRow > 0 ? -2 : -1);
            tick(screen);
        }
        throw new AssertionError("cursor did not reach " + col + "," + row);
    }

    /** Picks the ready ally at col, row and the entry of its action menu. */
    static void command(GameMIDlet.GameScreen screen, int col, int row, int entry) {
        cursorTo(screen, col, row);
        keys(screen, -5);
        if (state(screen) != 8960) {
            throw new AssertionError("no ready ally at " + col + "," + row);
        }
        for (int i = 0; i < entry; i++) {
            keys(screen, -2);
        }
        keys(screen, -5);
    }

    /** Opens the system menu on the empty tile 1,1 and confirms the given entry. */
    static void systemMenu(GameMIDlet.GameScreen screen, int entry) {
        cursorTo(screen, 1, 1);
        keys(screen, -5);
        for (int i = 0; i < entry; i++) {
            keys(screen, -2);
        }
        keys(screen, -5);
    }

    /** The system menu's first entry: every ready ally rests and the enemies move. */
    static void endTurn(GameMIDlet.GameScreen screen) {
        systemMenu(screen, 0);
    }

    /** Puts the unit or enemy row on the given tile. */
    static int[] place(int[] row, int col, int rowOnMap) {
        row[10] = col;
        row[11] = rowOnMap;
        return row;
    }

    static int[] enemy(GameMIDlet.GameScreen screen, int id) {
        return table(screen, "enemies")[find(screen, "enemies", "enemyCount", id)];
    }

    static int[] ally(GameMIDlet.GameScreen screen, int id) {
        return table(screen, "units")[find(screen, "units", "unitCount", id)];
    }

    static int[][] table(GameMIDlet.GameScreen screen, String name) {
        return (int[][]) get(screen, name);
    }

    /** Row of the table whose id (column 7) is given, among the first count rows, or -1. */
    static int find(GameMIDlet.GameScreen screen, String table, String count, int id) {
        int[][] rows = table(screen, table);
        for (int i = 0; i < getInt(screen, count); i++) {
            if (rows[i][7] == id) {
                return i;
            }
        }
        return -1;
    }

    static void keys(GameMIDlet.GameScreen screen, int... codes) {
        for (int code : codes) {
            screen.keyPressed(code);
        }
    }

    static int state(GameMIDlet.GameScreen screen) {
        return getInt(screen, "nextState");
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }
}
