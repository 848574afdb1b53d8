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
