import javax.microedition.midlet.MIDlet;

/** A MIDlet that does nothing: starting it sets up the emulated phone for the tests. */
public class IdleMIDlet extends MIDlet {

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
