/*
 * Checks start-up and each main-menu entry by pressing keys, in one shared game that Game.start
 * brings up once for the class. The tests run in name order and each one depends on the state the
 * one before it left behind. The language test ends in Spanish, so the later check of the Spanish
 * "Atrás" label holds. The exit test ends the MIDlet, so it has to come last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start-up and the main menu, with the keys a player presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    static GameScreen s;

    @BeforeClass
    public static void startGame() {
        s = Game.start();
    }

    @Test
    public void a_startUpLoadsEverythingAndOpensTheMenu() {
        // A loader step of 0 with progress at 100 means loading has finished.
        assertEquals(0, s.loader.step);
        assertEquals(100, s.loader.progress);
        assertEquals(0, s.state);
        // A first start has no save yet: no Continue, and the language the game starts in.
        String[] expected = {GameScreen.LABEL_NEW_GAME[s.language], GameScreen.LABEL_AUDIO_ON[s.language],
            GameScreen.LABEL_LANGUAGE[s.language], GameScreen.LABEL_BUY[s.language], GameScreen.LABEL_CREDITS[s.language],
            GameScreen.LABEL_HELP[s.language], GameScreen.LABEL_EXIT[s.language]};
        assertEquals(expected.length, s.choices.size());
        for (int i = 0; i < expected.length; i++) {
            assertSame(expected[i], s.choices.elementAt(i));
        }
        // Samples sprites from three classes to check that every loading stage ran; index 9 is the
        // last of the ten HUD sprites.
        assertTrue(Creature.templates[5] != null && GameConfig.hudSprites[9] != null && Projectile.foeSprite != null);
    }

    /**
     * Trace: 0, DOWN gives 1, keypad 8 gives 2, two UPs give 0, another UP wraps to the last
     * entry, and DOWN wraps back to 0.
     */
    @Test
    public void b_menuMovesBothWaysAndWraps() {
        Game.toState(0);
        s.choice = 0;
        Game.press(Canvas.DOWN);
        assertEquals(1, s.choice);
        // Keypad 8 moves down the same way DOWN does.
        Game.key('8');
        assertEquals(2, s.choice);
        Game.press(Canvas.UP);
        Game.press(Canvas.UP);
        assertEquals(0, s.choice);
        Game.press(Canvas.UP);
        assertEquals(s.choices.size() - 1, s.choice);
        Game.press(Canvas.DOWN);
        assertEquals(0, s.choice);
    }

    /**
     * Byte 3 of the save record holds the music setting, and it is written as soon as the choice
     * is made. Toggling twice leaves the audio on for the tests that follow.
     */
    @Test
    public void c_audioOffAndOnChangesLabelAndSave() throws Exception {
        Game.toState(0);
        s.choice = 1;
        Game.press(Canvas.FIRE);
        assertSame(GameScreen.LABEL_AUDIO_OFF[s.language], s.choices.elementAt(1));
        assertFalse(GameScreen.musicEnabled);
        assertEquals(0, Game.savedRecord()[3]);
        // Keypad 5 acts as fire.
        Game.key('5');
        assertSame(GameScreen.LABEL_AUDIO_ON[s.language], s.choices.elementAt(1));
        assertTrue(GameScreen.player != null);
        assertEquals(1, Game.savedRecord()[3]);
    }

    /**
     * The language flips between 0 and 1 and is saved in byte 4.
     */
    @Test
    public void d_languageRebuildsTheMenuAndIsSaved() throws Exception {
        Game.toState(0);
        int before = s.language;
        s.choice = 2;
        Game.press(Canvas.FIRE);
        assertEquals(1 - before, s.language);
        assertEquals(1 - before, Game.savedRecord()[4]);
        // The labels change some time after the press, not within it, so this waits for them
        // instead of reading them at once.
        Game.waitFor("the menu in the new language", new Game.Condition() {
            public boolean holds() {
                return s.choices.elementAt(0) == GameScreen.LABEL_NEW_GAME[s.language];
            }
        });
        assertSame(GameScreen.LABEL_LANGUAGE[s.language], s.choices.elementAt(2));
        // Back to Spanish, so the texts below are checked in it.
        if (s.language == 0) {
            Game.press(Canvas.FIRE);
            Game.waitFor("Spanish", new Game.Condition() {
                public boolean holds() {
                    return s.choices.elementAt(2) == GameScreen.LABEL_LANGUAGE[1];
                }
            });
        }
    }

    @Test
    public void e_creditsAndHelpOpenTheirTextAndBackReturns() {
        // Buy game hands an address to the phone, and nextState stays 0.
        Game.toState(0);
        // Buy game hands the address to the phone, which here only shows it.
        s.choice = 3;
        Game.press(Canvas.FIRE);
        assertEquals(0, s.nextState);
        s.choice = 4;
        Game.press(Canvas.FIRE);
        Game.toState(8);
        assertEquals(GameScreen.TEXT_CREDITS[s.language], s.bubble2.text);
        assertEquals("Atr\u00e1s", GameScreen.backCommand.getLabel());
        Game.key('0');
        Game.toState(0);

        s.choice = 5;
        Game.key('5');
        // Help opens state 12 and Credits opens state 8.
        Game.toState(12);
        assertEquals(GameScreen.TEXT_HELP[s.language], s.bubble2.text);
        // Fire shows the whole text, and then goes back.
        Game.press(Canvas.FIRE);
        // The first fire jumps the text to its last character, and only a second fire leaves the
        // screen.
        assertEquals(s.bubble2.text.length() - 1, s.bubble2.charIndex);
        Game.press(Canvas.FIRE);
        Game.toState(0);

        s.choice = 4;
        Game.press(Canvas.FIRE);
        Game.toState(8);
        // The back command has the same effect as keypad 0.
        s.midlet.commandAction(GameScreen.backCommand, s);
        Game.toState(0);
    }

    @Test
    public void f_exitEndsTheMidlet() {
        Game.toState(0);
        s.choice = s.choices.size() - 1;
        assertSame(GameScreen.LABEL_EXIT[s.language], s.choices.elementAt(s.choice));
        // Exit ends the MIDlet, and the emulator's launcher then becomes the current MIDlet.
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        Game.press(Canvas.FIRE);
        // The phone's launcher takes the place of the destroyed MIDlet.
        Game.waitFor("the MIDlet to be destroyed", new Game.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        // Once the MIDlet is gone, the game thread is flagged to stop and the music player has
        // been let go.
        assertTrue(s.stopped);
        assertEquals(null, GameScreen.player);
    }
}
