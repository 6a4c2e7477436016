import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs WXMidlet in MicroEmulator's headless device, with the record store in memory, and plays
 * it with the keys a player presses. Each test class gets a JVM, and so a new phone, of its own.
 */
final class Game {
    static GameScreen screen;
    static Graphics graphics;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet and waits for the loader to open the main menu. */
    static GameScreen start() {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "WXMidlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null && GameScreen.instance != null;
            }
        });
        screen = GameScreen.instance;
        graphics = Image.createImage(176, 220).getGraphics();
        toState(0);
        return screen;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Waits until the screen is in the state, with its opening transition over. */
    static void toState(final int state) {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return screen.state == state && screen.nextState == state && screen.trState == 0;
            }
        });
        pause(100);
    }

    /** Presses and releases the key of a game action (Canvas.UP, FIRE, ...). */
    static void press(int action) {
        int code = screen.getKeyCode(action);
        screen.keyPressed(code);
        screen.keyReleased(code);
    }

    /** Presses and releases a keypad key. */
    static void key(char digit) {
        screen.keyPressed(digit);
        screen.keyReleased(digit);
    }

    /** Holds the key of a game action down. */
    static void hold(int action) {
        screen.keyPressed(screen.getKeyCode(action));
    }

    static void releaseKeys() {
        screen.keyReleased(screen.getKeyCode(Canvas.FIRE));
    }

    /** Goes from the main menu through the mission menu and the briefing into the race. */
    static void raceMission0() {
        toState(0);
        while (screen.choices.elementAt(screen.choice) != GameScreen.LABEL_NEW_GAME[screen.language]) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        toState(1);
        while (screen.selectedMission != 0) {
            press(Canvas.UP);
        }
        press(Canvas.FIRE);
        toState(2);
        screen.midlet.commandAction(GameScreen.backCommand, screen);
        toState(3);
    }

    /** Stops the game thread, so that the test runs the frames itself. */
    static void stopLoop() {
        screen.stopped = true;
        waitFor("the game thread to leave its loop", new Condition() {
            public boolean holds() {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement call : stack) {
                        if (call.getClassName().equals("GameScreen") && call.getMethodName().equals("run")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
        screen.trState = 0;
    }

    /** Clears the track of creatures and shots, none to come, and stops the bike upright. */
    static void quietTrack() {
        releaseKeys();
        GameConfig.maxEnemies = -1;
        for (int i = 0; i < screen.creatures.length; i++) {
            screen.creatures[i] = null;
        }
        GameScreen.enemyCount = 0;
        Creature.clearProjectiles();
        Camera.speed = 0;
        Camera.setPose((byte) 1);
        Camera.pitch = 0;
    }

    /** The bike's place across the road. */
    static int bikeX() {
        return Camera.getCurrentSprite().getRefPixelX() - GameConfig.originX;
    }

    /** One frame: paint runs the game logic once, as the game thread's repaint does. */
    static void frame() {
        screen.paint(graphics);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** The save record as the record store holds it. */
    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("WolfXDemo", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
