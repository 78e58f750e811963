import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the splash screen, which then hands the display to
 * the one Game canvas.
 */
public final class Midlet extends MIDlet {
    public static Midlet instance;
    public static Display display;
    public static Game gameScreen;

    protected void startApp() {
        // startApp runs again when the MIDlet resumes. This check keeps the Game and splash screen
        // from being created twice.
        if (instance != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        gameScreen = new Game();
        display.setCurrent(new SplashCanvas());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
