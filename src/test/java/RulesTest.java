/*
 * Checks the race's gameplay rules by stepping one shared game screen frame by frame from the
 * tests. startRace starts the game once, enters the first mission's race and stops its loop, so
 * frames advance only when a test calls Game.frame. freshRace then resets the track, camera
 * counters, target and autopilot before one settling frame. The helpers place a pickup under the
 * bike, or run a frame and read the state the mission rules chose; the asserts pair 3 with a race
 * still running, 4 with met quotas and 6 with a fail reason.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the race rests on, in a race whose frames the test runs itself. */
public class RulesTest {
    /**
     * Created once for the whole class, so tests share its state and depend on freshRace to undo
     * what earlier tests changed.
     */
    static GameScreen s;
    static Camera camera;

    /**
     * The loop is stopped after entering the race, so each frame below is one the test ran itself.
     */
    @BeforeClass
    public static void startRace() {
        s = Game.start();
        Game.raceMission0();
        Game.stopLoop();
        camera = s.camera;
    }

    @Before
    public void freshRace() {
        // Track, counters and target are cleared before the closing frame, so that frame starts
        // each test from the same race position.
        GameConfig.resetTrack();
        Game.quietTrack();
        camera.startLevel(0);
        camera.init();
        camera.killsDone = 0;
        camera.pickupCount = 0;
        s.target = null;
        s.targetReached = true;
        s.nextState = 3;
        // Off by default because the crash test shows that autopilot blocks crash damage and pose
        // changes.
        Camera.autopilot = false;
        Game.frame();
    }

    static String text(String english, String spanish) {
        // Language 0 takes the English text, so the fail-reason checks hold in either language.
        return s.language == 0 ? english : spanish;
    }

    /** Puts a pickup of the type under the bike and runs a frame. */
    static void collect(int type) {
        // Slot 0 and a pickupsLeft of 1 make this the only live pickup. It sits at the bike's x
        // and 10 past the current distance, so the next frame reaches it, and the assertNull
        // proves that frame took it.
        GameConfig.pickups[0] = new Sprite(GameConfig.hudSprites[type]);
        GameConfig.pickups[0].x = Game.bikeX();
        GameConfig.pickups[0].y = GameConfig.distance + 10;
        GameConfig.pickupTypes[0] = type;
        GameConfig.pickupsLeft = 1;
        Game.frame();
        assertNull(GameConfig.pickups[0]);
    }

    /** Runs a frame of the race and gives the state that the mission rules chose. */
    static int outcome() {
        // Resetting the state and reason first means any other value seen afterwards was set by
        // this frame's rule check.
        s.nextState = 3;
        GameScreen.failReason = null;
        Game.frame();
        return s.nextState;
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndAtTheLastSpaceThatFits() {
        // 60 px hold ten 6 px characters.
        SpeechBubble bubble = new SpeechBubble(88, 110, 60, 40, SpeechBubble.STATE_DONE);
        // "efgh ijk lmnopq" would need 15 characters, more than the ten that fit, so the line
        // breaks at the space after "ijk" (8 characters). The expected third line stops before the
        // closing full stop.
        bubble.setText("ab cd\nefgh ijk lmnopq rs.");
        assertEquals(3, bubble.lineCount);
        String[] lines = {"ab cd", "efgh ijk", "lmnopq rs"};
        for (int i = 0; i < lines.length; i++) {
            assertEquals(lines[i], bubble.text.substring(bubble.lineStarts[i], bubble.lineEnds[i]));
        }
        // A word too wide for two lines is hard-broken twice, and no letter is lost.
        bubble.setText("abcdefghijklmnopqrstuvwxyz.");
        // The 26 letters split ten per line, giving 10, 10 and 6.
        String[] broken = {"abcdefghij", "klmnopqrst", "uvwxyz"};
        for (int i = 0; i < broken.length; i++) {
            assertEquals(broken[i], bubble.text.substring(bubble.lineStarts[i], bubble.lineEnds[i]));
        }
    }

    @Test
    public void spritesShowOnlyOnTheVisibleTrackAndMeetWithinARow() {
        Sprite sprite = new Sprite(GameConfig.hudSprites[0]);
        // Each pair holds a y and its expected visibility, so the track shows trackTop inclusive
        // up to trackBottom exclusive.
        int[][] visibility = {{GameConfig.trackTop, 1}, {GameConfig.trackBottom - 1, 1}, {GameConfig.trackBottom, 0}, {GameConfig.trackTop - 1, 0}};
        for (int i = 0; i < visibility.length; i++) {
            sprite.y = visibility[i][0];
            sprite.update();
            assertEquals(visibility[i][1] == 1, sprite.visible);
        }
        sprite.x = 0;
        sprite.y = 100;
        assertTrue(sprite.collidesWithPoint(0, 100, 20));
        // At scale 0 the 16 px pickup and the 20 px point meet while their centres are under 18
        // apart, on either side.
        assertTrue(sprite.collidesWithPoint(17, 100 - GameConfig.rowHeight, 20));
        assertTrue(sprite.collidesWithPoint(-17, 100, 20));
        assertFalse(sprite.collidesWithPoint(18, 100, 20));
        assertFalse(sprite.collidesWithPoint(-18, 100, 20));
        // Vertically the point meets from the sprite's own y back to rowHeight less, so one pixel
        // past either end misses.
        assertFalse(sprite.collidesWithPoint(0, 99 - GameConfig.rowHeight, 20));
        assertFalse(sprite.collidesWithPoint(0, 101, 20));
    }

    @Test
    public void leaningSetsPoseByPitchAndStopsAtMaxPitch() {
        // Leaning right gives pitch 20 and pose 5, and leaning back left returns to pitch 0 and
        // pose 1.
        camera.leanRight();
        assertEquals(20, Camera.pitch);
        assertEquals(5, Camera.poseIndex);
        camera.leanLeft();
        assertEquals(0, Camera.pitch);
        assertEquals(1, Camera.poseIndex);
        // Repeated left leans stop at -maxPitch, with pose 3, rather than running on.
        for (int i = 0; i < 8; i++) {
            camera.leanLeft();
        }
        assertEquals(-Camera.maxPitch, Camera.pitch);
        assertEquals(3, Camera.poseIndex);
        // A stopped bike does not lean, and braking to 0 stops it.
        Camera.speed = 5;
        camera.brake();
        assertEquals(0, Camera.poseIndex);
        camera.leanRight();
        assertEquals(-Camera.maxPitch, Camera.pitch);
        camera.accelerate();
        assertEquals(1, Camera.poseIndex);
        assertEquals(camera.accel, Camera.speed);
    }

    @Test
    public void crashesAndHitsCostEnergyUntilThePlayerDies() {
        // The first crash sets pose 6 and leaves 2900 energy; a second crash straight after costs
        // nothing more.
        camera.crash();
        assertEquals(6, Camera.poseIndex);
        assertEquals(2900, camera.energy);
        camera.crash();
        assertEquals(2900, camera.energy);
        // With autopilot on, neither crash nor tickEnergy changes pose or energy.
        Camera.setPose((byte) 1);
        Camera.autopilot = true;
        camera.crash();
        camera.tickEnergy();
        assertEquals(1, Camera.poseIndex);
        assertEquals(2900, camera.energy);
        Camera.autopilot = false;
        // At 50 energy a single tick fails the race with the death message.
        camera.energy = 50;
        camera.tickEnergy();
        assertEquals(6, s.nextState);
        assertEquals(text("You're dead!", "\u00a1Est\u00e1s muerto!"), GameScreen.failReason);
    }

    @Test
    public void pickupsUpgradeTheBike() {
        // Collecting type 0 raises energy from 2800 to 3000.
        camera.energy = 2800;
        collect(0);
        assertEquals(3000, camera.energy);
        collect(1);
        assertEquals(175, Camera.maxSpeed);
        collect(4);
        assertEquals(1, camera.weaponMode);
        assertEquals(10, camera.doubleBonus);
        assertEquals(GameScreen.LABEL_HUD[s.language][4] + ": 10%", GameScreen.pickupText);
        // One frame holding FIRE in weapon mode 1 leaves two shots.
        Game.hold(Canvas.FIRE);
        Game.frame();
        assertEquals(2, camera.shotCount);
        // Keys are released and shots cleared so the missile count below starts from zero.
        Game.releaseKeys();
        camera.clearShots();
        collect(6);
        assertEquals(3, camera.weaponMode);
        assertEquals(4, camera.maxMissiles);
        // Missiles are limited by maxMissiles, not by the free slots.
        for (int i = 0; i < 6; i++) {
            camera.fire();
        }
        assertEquals(4, camera.shotCount);
        // Type 7 sets the target range to 70.
        collect(7);
        assertEquals(70, camera.targetRange);
    }

    @Test
    public void creaturesLoseHpDieOnceAndShareFiveShotSlots() {
        Creature c = Creature.createGroundMover(0, GameConfig.distance + 50, 0, 0);
        // 300 damage leaves 700 hp; the next 700 kills the creature, and its sprite gets gravity
        // 20.
        c.applyDamage(300);
        assertEquals(700, c.hp);
        c.applyDamage(700);
        assertFalse(c.alive);
        assertEquals(20, c.sprite.gravity);
        assertEquals(1, camera.killsDone);
        // Damage to a creature that is already dead adds no second kill.
        c.applyDamage(700);
        assertEquals(1, camera.killsDone);
        // The obstacle (phase 4) takes no damage.
        Creature wall = Creature.createPathMover(5, 0, 0);
        wall.applyDamage(500);
        assertEquals(1000, wall.hp);

        // Six shooters each update once, but only five shots are counted, so the sixth finds no
        // slot; index 4 is the last slot checked.
        Creature[] shooters = new Creature[6];
        for (int i = 0; i < shooters.length; i++) {
            shooters[i] = Creature.createGroundMover(1, GameConfig.distance + 60, 0, 0);
        }
        Creature.clearProjectiles();
        for (int i = 0; i < shooters.length; i++) {
            shooters[i].update();
        }
        assertEquals(5, Creature.projectileCount);
        // A new creature leaves the shots in the air counted.
        Creature.createGroundMover(1, GameConfig.distance + 60, 0, 0);
        // Creating a creature does not reset the shared count; only clearProjectiles empties it.
        assertEquals(5, Creature.projectileCount);
        Creature.clearProjectiles();
        assertEquals(0, Creature.projectileCount);
        assertNull(Creature.projectiles[4]);

        // Phase 3 moves its speed toward the bike's.
        Creature pacer = new Creature(0, 3);
        Camera.speed = 100;
        // At speed 50 against a bike at 100, one update moves the pacer up by exactly dragStep.
        pacer.sprite.speedY = 50;
        pacer.update();
        assertEquals(50 + pacer.dragStep, pacer.sprite.speedY);
    }

    @Test
    public void spawningCountsOnlyTheCreaturesMade() {
        // Every roll gives two spawns of kind 5 (kind 2 on every third call), which a stopped
        // bike doesn't get.
        java.util.Random random = GameScreen.random;
        // Every nextInt returns 299. The real generator is put back before any assert, so a
        // failure cannot leave the stub in place for later tests.
        GameScreen.random = new java.util.Random() {
            public int nextInt() {
                return 299;
            }
        };
        // A cap of 100 keeps the enemy limit from holding down the spawns being counted.
        GameConfig.maxEnemies = 100;
        Game.frames(3);
        GameScreen.random = random;
        int made = 0;
        for (int i = 0; i < s.creatures.length; i++) {
            if (s.creatures[i] != null) {
                made++;
            }
        }
        assertTrue(made > 0);
        // enemyCount must equal the filled creature slots, so spawns refused for a stopped bike
        // are never counted.
        assertEquals(made, GameScreen.enemyCount);
    }

    @Test
    public void raceRulesEndTheMissionByItsFlags() {
        // With flags 1, 2 and 8, being 100 short of raceLength keeps the race running. At the
        // finish, missing kills are reported before missing parts, and meeting both wins.
        GameConfig.missionFlags = 1 | 2 | 8;
        GameConfig.distance = GameConfig.raceLength - 100;
        assertEquals(3, outcome());
        GameConfig.distance = GameConfig.raceLength;
        assertEquals(6, outcome());
        assertEquals(text("Enemies alive", "Enemigos vivos"), GameScreen.failReason);
        camera.killsDone = GameConfig.requiredKills;
        assertEquals(6, outcome());
        assertEquals(text("Need more parts", "Faltan piezas"), GameScreen.failReason);
        camera.pickupCount = GameConfig.requiredParts;
        assertEquals(4, outcome());
        // Without flag 1 the mission ends as soon as the quotas are met.
        GameConfig.missionFlags = 2;
        GameConfig.distance = 0;
        assertEquals(4, outcome());
        // With flag 2 alone, dropping kills to 0 keeps the race running even at distance 0.
        camera.killsDone = 0;
        assertEquals(3, outcome());
    }

    @Test
    public void timeAndTargetRulesFailTheMission() {
        GameConfig.missionFlags = 4;
        // With flag 4, ten units of time left is enough to fail this frame with "Time up".
        GameScreen.timeLeft = 10;
        assertEquals(6, outcome());
        assertEquals(text("Time up", "Tiempo agotado"), GameScreen.failReason);

        GameConfig.missionFlags = 1 | 0x20;
        s.target = Creature.createGroundMover(3, GameConfig.distance + 50, 0, 0);
        s.targetReached = false;
        // The rival reaches the finish first, close ahead: the race is lost when the bike gets there.
        s.target.sprite.y = GameConfig.raceLength;
        GameConfig.distance = GameConfig.raceLength - 50;
        assertEquals(3, outcome());
        assertEquals(1, camera.lostRace);
        GameConfig.distance = GameConfig.raceLength;
        assertEquals(6, outcome());
        assertEquals(text("Race lost", "Carrera perdida"), GameScreen.failReason);

        GameConfig.distance = 0;
        // A live target one unit past the finish, with the bike at 0, gives "Target lost".
        s.target.sprite.y = GameConfig.raceLength + 1;
        assertEquals(6, outcome());
        assertEquals(text("Target lost", "Objetivo perdido"), GameScreen.failReason);
        // Once the target is dead, "Target killed" is the reason reported, even while it is still
        // past the finish.
        s.target.alive = false;
        assertEquals(6, outcome());
        assertEquals(text("Target killed", "Objetivo muerto"), GameScreen.failReason);
    }

    @Test
    public void theTrackEdgeBrakesAndItsOffsetGrowsBeyond() {
        // offsetAt stays 0 within inner of the centre and equals hitRange at trackHalfWidth.
        // Beyond that it grows one for one, so 10 past the left edge gives -(hitRange + 10).
        int inner = GameConfig.trackHalfWidth - GameConfig.hitRange;
        assertEquals(0, GameConfig.offsetAt(0));
        assertEquals(0, GameConfig.offsetAt(-inner));
        assertEquals(GameConfig.hitRange, GameConfig.offsetAt(GameConfig.trackHalfWidth));
        assertEquals(-GameConfig.hitRange - 10, GameConfig.offsetAt(-GameConfig.trackHalfWidth - 10));
        // On the edge, above maxDrift, the bike brakes.
        GameConfig.worldOffset += Game.bikeX() - (inner + GameConfig.hitRange / 2);
        Camera.speed = 140;
        Game.frame();
        assertEquals(140 - camera.accel, Camera.speed);
    }

    @Test
    public void pickupsLeftBehindAreGone() {
        // One dropped pickup fills slot 0 with a type taken from lootTypes.
        GameConfig.dropLoot(0, GameConfig.trackTop + 5);
        assertEquals(1, GameConfig.pickupsLeft);
        int type = GameConfig.pickupTypes[0];
        boolean offered = false;
        for (int i = 0; i < GameConfig.lootTypes.length; i++) {
            offered |= GameConfig.lootTypes[i] == type;
        }
        assertTrue(offered);
        // Moving the pickup to trackTop - 1 puts it just off the visible track, and the next frame
        // removes it and empties the count.
        GameConfig.pickups[0].y = GameConfig.trackTop - 1;
        Game.frame();
        assertNull(GameConfig.pickups[0]);
        assertEquals(0, GameConfig.pickupsLeft);
    }
}
