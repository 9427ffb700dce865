/*
 * Runs the game screen's lifecycle: the first startApp creates, shows and starts the one screen,
 * pauseApp raises the pause flag and pauses audio, and later startApp calls clear it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the one game screen, shows it and starts its frame loop. */
public final class GloftTOPG extends MIDlet {
    static GloftTOPG instance;
    private GameScreen screen;

    protected void startApp() {
        // A screen that is already set means this is a resume, so the one screen is kept rather
        // than built and started again.
        if (screen != null) {
            GameCanvas.isPaused = false;
            GameCanvas.resumed = true;
            GameCanvas.lastFrameTime = System.currentTimeMillis();
            return;
        }
        instance = this;
        Display display = Display.getDisplay(this);
        screen = new GameScreen(this, display);
        display.setCurrent(screen);
        screen.start();
    }

    protected void pauseApp() {
        GameCanvas.isPaused = true;
        GameCanvas.pauseAudio();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
