/*
 * Lifecycle glue between the device and GameScreen: the constructor builds and initialises the
 * canvas and registers for its commands, and startApp shows it and runs it on a new thread.
 * pauseApp and destroyApp hand off to the game's pause and shutdown.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WXMidlet extends MIDlet implements CommandListener {
    private GameScreen canvas;

    public WXMidlet() {
        this.canvas = new GameScreen(this, false);
        this.canvas.initGame();
        this.canvas.setCommandListener(this);
    }

    public void destroyApp(boolean unconditional) {
        this.canvas.shutdown();
        Display.getDisplay(this).setCurrent(null);
        this.canvas = null;
        notifyDestroyed();
    }

    public void pauseApp() {
        GameScreen.startPause();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
        try {
            new Thread(this.canvas).start();
        } catch (Error e) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Only the canvas state decides the result, whatever command was pressed.
        switch (this.canvas.state) {
            case 2:
                this.canvas.nextState = this.canvas.selectedMission == 12 ? 0 : 3;
                return;
            default:
                this.canvas.nextState = 0;
                return;
        }
    }
}
