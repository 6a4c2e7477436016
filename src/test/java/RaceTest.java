/*
 * Drives one race of mission 0 frame by frame: once the game thread is stopped, each Game.frame
 * call runs the logic once through paint. The tests have no fixed order, so before every test the
 * track is cleared of creatures and shots, the bike is stopped upright and one frame is run. Each
 * test then places its own creatures, shots or pickups near the bike and checks the result a few
 * frames later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The race, frame by frame: the test runs the frames itself once the game thread is stopped. */
public class RaceTest {
    static GameScreen s;

    @BeforeClass
    public static void startRace() {
        s = Game.start();
        Game.raceMission0();
        Game.stopLoop();
    }

    @Before
    public void quietTrack() {
        Game.quietTrack();
        Game.frame();
    }

    @Test
    public void throttleBrakeAndLeanDriveTheBike() {
        Game.hold(Canvas.UP);
        // Four frames take the speed from 0 to 20. From there, each frame adds speed / 10, that is
        // 2, to the distance.
        Game.frames(4);
        assertEquals(20, Camera.speed);
        int distance = GameConfig.distance;
        Game.frame();
        assertTrue(GameConfig.distance > distance);
        Game.releaseKeys();
        Game.hold(Canvas.DOWN);
        Game.frame();
        // One frame of braking still leaves the speed at 20.
        assertEquals(20, Camera.speed);
        Game.releaseKeys();

        int x = Game.bikeX();
        Game.hold(Canvas.LEFT);
        Game.frames(3);
        assertTrue(Camera.pitch < 0 && Camera.leaning);
        // Leaning left sets pose 3, and leaning right sets pose 4 or 5; the upright pose is 1.
        assertEquals(3, Camera.poseIndex);
        assertTrue(Game.bikeX() < x);
        Game.releaseKeys();
        Game.hold(Canvas.RIGHT);
        Game.frames(8);
        assertTrue(Camera.pitch > 0);
        assertTrue(Camera.poseIndex == 4 || Camera.poseIndex == 5);
        Game.releaseKeys();
        // Leaning ends 100 ms after the last steering key, and the bike straightens up.
        GameScreen.now += 200;
        Game.frames(10);
        assertFalse(Camera.leaning);
        assertEquals(0, Camera.pitch);
        assertEquals(1, Camera.poseIndex);
    }

    @Test
    public void shotsDamageAndKillACreatureThatLeavesAPickup() {
        // The creature is placed 60 ahead of the bike, at the bike's x, in the line of its shots.
        Creature c = Creature.createGroundMover(0, GameConfig.distance + 60, 0, 0);
        c.sprite.x = Game.bikeX();
        s.creatures[0] = c;
        GameScreen.enemyCount = 1;
        Game.hold(Canvas.FIRE);
        Game.frame();
        assertTrue(s.camera.shotCount > 0);
        for (int i = 0; i < 60 && c.alive; i++) {
            Game.frame();
            // Once the creature is hurt, the test checks that its last hit time equals the current
            // clock.
            if (c.hp < c.maxHp) {
                // The health bar shows for 2 seconds after a hit.
                assertEquals(GameScreen.now, c.lastHitTime);
            }
        }
        assertFalse(c.alive);
        assertEquals(1, s.camera.killsDone);
        // The kill drops exactly one of the mission's pickups.
        assertEquals(1, GameConfig.pickupsLeft);
        Game.releaseKeys();
    }

    @Test
    public void anEnemyShotReachingTheBikeCostsEnergy() {
        int energy = s.camera.energy;
        // The shot starts 15 ahead of the bike and moves toward it, since its y speed is negative;
        // a single frame is enough to reach the bike, cost 50 energy and remove the shot.
        Creature.projectiles[0] = new Projectile(Game.bikeX(), GameConfig.distance + 15, 0, -100, 5);
        Creature.projectileCount = 1;
        Game.frame();
        assertNull(Creature.projectiles[0]);
        assertEquals(energy - 50, s.camera.energy);
    }

    @Test
    public void aPickupUnderTheBikeIsCollectedWithItsEffectAndHint() {
        int parts = s.camera.pickupCount;
        // A part (type 9) dropped 10 ahead is collected in the next frame. With mission 0's two
        // parts and none collected yet, the hint ends in 1.
        GameConfig.dropPart(Game.bikeX(), GameConfig.distance + 10);
        assertEquals(1, GameConfig.pickupsLeft);
        Game.frame();
        assertEquals(0, GameConfig.pickupsLeft);
        assertEquals(parts + 1, s.camera.pickupCount);
        assertEquals(9, GameScreen.pickupIcon);
        assertEquals(GameScreen.LABEL_HUD[s.language][9], GameScreen.pickupText);
        assertEquals(GameScreen.LABEL_PICK[s.language] + (GameConfig.requiredParts - parts - 1), GameScreen.partsText);
    }

    @Test
    public void runningIntoACreatureHurtsItAndPushesTheBikeAway() {
        Camera.speed = 100;
        // The creature starts 10 to the right of the bike and 25 ahead, and at speed 100 the bike
        // reaches it within one frame.
        Creature c = Creature.createTimedMover(0, Game.bikeX() + 10, 0, -200, GameConfig.distance + 25, 0, 0, 0);
        s.creatures[0] = c;
        GameScreen.enemyCount = 1;
        int energy = s.camera.energy;
        Game.frame();
        // The creature was on the right: it is thrown right, the bike left.
        assertTrue(c.hp < c.maxHp);
        assertTrue(Camera.pitch < 0);
        assertTrue(c.sprite.speedX > 0);
        assertEquals(energy - 50, s.camera.energy);
    }
}
