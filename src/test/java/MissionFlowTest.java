/*
 * Walks through the mission flow in name order: mission menu, briefing, race, the win and
 * game-over screens, Continue, the ending and pausing. Each test starts from the state the test
 * before it left. Setting GameConfig.distance to raceLength ends a race at once, so the outcome
 * depends only on the objectives the test sets beforehand. On every end screen the test waits out
 * the clock delay, because keys are ignored until it has passed.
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

/** The way through the missions: menu, briefing, race, its end, Continue and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionFlowTest {
    static GameScreen s;

    @BeforeClass
    public static void startGame() {
        s = Game.start();
    }

    /**
     * Looks New game up by its label, because Continue takes the first slot once a save allows it.
     */
    static void chooseNewGame() {
        Game.toState(0);
        s.choice = s.choices.indexOf(GameScreen.LABEL_NEW_GAME[s.language]);
        Game.press(Canvas.FIRE);
        Game.toState(1);
    }

    /** Waits out the 3 seconds of the game's clock in which the end screens take no key. */
    static void afterEndScreenDelay(int state) {
        Game.toState(state);
        Game.waitFor("the end screen's 3 seconds", new Game.Condition() {
            public boolean holds() {
                return GameScreen.now - GameScreen.stateStartTime > 3000;
            }
        });
    }

    @Test
    public void a_missionMenuSkipsLockedMissionsAndOpensTheBriefing() {
        chooseNewGame();
        // A locked mission shows "???" and the cursor cannot move onto it.
        assertEquals("???", s.menuTitles[1]);
        Game.press(Canvas.DOWN);
        assertEquals(0, s.selectedMission);
        Game.key('0');
        Game.toState(0);
        chooseNewGame();
        Game.press(Canvas.FIRE);
        Game.toState(2);
        assertEquals(0, s.briefingMission);
        // Mission 0's briefing has three messages, and each bubble carries the speaker's unit
        // image and begins with the speaker's name.
        assertEquals(3, s.messages.length);
        assertSame(s.unitImages[s.speakers[0]], s.bubble.icon);
        assertTrue(s.bubble2.text.startsWith(GameScreen.UNIT_NAMES[s.language][s.speakers[0]] + ": "));
    }

    @Test
    public void b_briefingFireShowsTheWholeMessageThenTheNextThenTheRace() {
        Game.toState(2);
        // For each message, the first fire completes the text and the second fire moves on; after
        // the third message the race begins.
        for (int i = 0; i < 3; i++) {
            assertEquals(i, s.messageIndex);
            Game.press(Canvas.FIRE);
            assertEquals(s.bubble2.text.length() - 1, s.bubble2.charIndex);
            Game.press(Canvas.FIRE);
        }
        Game.toState(3);
        assertEquals(GameConfig.MISSION_FLAGS[0], GameConfig.missionFlags);
        assertEquals(3000, s.camera.energy);
    }

    @Test
    public void c_aFailedRuleLeadsToGameOverThenRetryOrTheMenu() {
        Game.toState(3);
        // Mission 0 asks for kills (flag 2) and none were made, so reaching the finish line leads
        // to game over (state 6).
        GameConfig.distance = GameConfig.raceLength;
        afterEndScreenDelay(6);
        assertEquals(s.language == 0 ? "Enemies alive" : "Enemigos vivos", GameScreen.failReason);
        Game.press(Canvas.FIRE);
        assertEquals(11, s.nextState);
        Game.toState(11);
        // Retry is the preselected choice, so fire restarts the same race with full energy and the
        // autopilot off.
        assertTrue(s.continueChosen);
        Game.press(Canvas.FIRE);
        Game.toState(3);
        // The race starts over from the beginning; a check below half the length allows for the
        // frames that have run since.
        assertTrue(GameConfig.distance < GameConfig.raceLength / 2);
        assertEquals(3000, s.camera.energy);
        assertFalse(Camera.autopilot);

        GameConfig.distance = GameConfig.raceLength;
        afterEndScreenDelay(6);
        Game.key('5');
        assertEquals(11, s.nextState);
        Game.toState(11);
        // DOWN moves the choice to the menu, and fire then leaves the race.
        Game.press(Canvas.DOWN);
        assertFalse(s.continueChosen);
        Game.press(Canvas.FIRE);
        Game.toState(0);
    }

    @Test
    public void d_meetingMission0sObjectivesCompletesItAndUnlocksMission1() throws Exception {
        Game.raceMission0();
        // With the kills and parts met, crossing the line wins (state 4) and the autopilot takes
        // over.
        s.camera.killsDone = GameConfig.requiredKills;
        s.camera.pickupCount = GameConfig.requiredParts;
        GameConfig.distance = GameConfig.raceLength;
        afterEndScreenDelay(4);
        assertTrue(Camera.autopilot);
        Game.press(Canvas.FIRE);
        // Fire after a win opens the briefing for the next mission.
        assertEquals(2, s.nextState);
        Game.toState(2);
        assertEquals(1, s.selectedMission);
        assertEquals(1, s.briefingMission);
        // Save: [0] and [1] unlocked, [2] continue at mission 1, [3] music, [4] language.
        byte[] save = Game.savedRecord();
        assertEquals(1, save[0]);
        assertEquals(1, save[1]);
        assertEquals(1, save[2]);
        assertEquals(s.language, save[4]);
    }

    @Test
    public void e_continueFromTheMainMenuLeadsToMission1() {
        Game.toState(2);
        Game.key('0');
        Game.toState(0);
        // The save now has a continue point, so Continue takes the first menu slot.
        assertSame(GameScreen.LABEL_CONTINUE[s.language], s.choices.elementAt(0));
        s.choice = 0;
        Game.press(Canvas.FIRE);
        Game.toState(2);
        assertEquals(1, s.briefingMission);
    }

    @Test
    public void f_theMissionMenusLastEntryShowsTheEnding() {
        Game.key('0');
        chooseNewGame();
        // Mission 1 is now unlocked, so it shows its title instead of "???".
        assertEquals(GameScreen.instance.missionTitles[s.language][1], s.menuTitles[1]);
        s.selectedMission = 0;
        Game.press(Canvas.DOWN);
        assertEquals(1, s.selectedMission);
        // Choosing this last entry shows the ending (state 7) and not a race.
        Game.press(Canvas.FIRE);
        Game.toState(7);
        assertTrue(GameScreen.showCongrats);
        final int wave = s.waveTick;
        // Waits until at least one coloured drop is still above the bottom of the screen and the
        // wave counter has moved, which shows the ending is animating.
        Game.waitFor("the rain and the waving text", new Game.Condition() {
            public boolean holds() {
                boolean falling = false;
                for (int i = 0; i < s.dropY.length; i++) {
                    falling |= s.dropY[i] < s.refHeight && s.dropColor[i] != 0;
                }
                return falling && s.waveTick > wave;
            }
        });
        Game.press(Canvas.FIRE);
        // The first fire hides the congratulations; after that, two fires per message go through
        // the ending text and back to the menu.
        assertFalse(GameScreen.showCongrats);
        for (int i = 0; i < s.messages.length; i++) {
            Game.press(Canvas.FIRE);
            Game.press(Canvas.FIRE);
        }
        Game.toState(0);
    }

    @Test
    public void g_finishingMission1ShowsTheBuyScreen() {
        Game.toState(0);
        s.choice = 0;
        Game.press(Canvas.FIRE);
        Game.toState(2);
        s.midlet.commandAction(GameScreen.backCommand, s);
        Game.toState(3);
        // Mission 1's flags are race, time and target (1, 4 and 0x20) with no kills, so reaching
        // the target and the finish line is enough to win.
        assertTrue(s.target != null && s.target.label.equals(GameConfig.targetLabel));
        s.targetReached = true;
        GameConfig.distance = GameConfig.raceLength;
        afterEndScreenDelay(4);
        Game.press(Canvas.FIRE);
        // Winning the last mission leads to the buy screen (state 9) and not to a briefing.
        assertEquals(9, s.nextState);
        Game.toState(9);
        assertEquals(GameScreen.TEXT_BUY[s.language], s.bubble2.text);
        Game.key('0');
        Game.toState(0);
    }

    @Test
    public void h_hidingTheGamePausesTheRaceAndAKeyResumesIt() {
        Game.raceMission0();
        s.hideNotify();
        assertTrue(GameScreen.paused);
        // The first wait lets any tick already under way finish, so the count read here no longer
        // changes while paused.
        Game.pause(200);
        final int ticks = GameScreen.gameTicks;
        Game.pause(200);
        assertEquals(ticks, GameScreen.gameTicks);
        // Any key resumes the game, and the ticks start again.
        Game.press(Canvas.UP);
        assertFalse(GameScreen.paused);
        Game.waitFor("the race to go on", new Game.Condition() {
            public boolean holds() {
                return GameScreen.gameTicks > ticks;
            }
        });
    }
}
