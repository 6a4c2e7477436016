/*
 * Moves, damages and draws AI-controlled creatures on a looping track, and runs one static pool of
 * at most five projectiles that all creatures share. Each tick, update branches on phase. Phase 0
 * picks a top speed from the creature's row band and steers by moveMode, phases 1 to 3 follow
 * Camera.speed, and phase 4 only bounces sideways. It then advances the sprite, may fire a
 * projectile, plays the explosion frames of a dead creature and applies lateral friction.
 * loadTemplates must run before any constructor, because constructors build their sprite from
 * templates[kind]. updateProjectiles tests each projectile against the player's sprite and frees
 * the slot on a hit or once the projectile is invisible.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Data and AI for a moving entity on the track: its sprite, its movement phase and the projectiles it fires.
 *
 * @see Projectile
 */
public final class Creature {

    /**
     * Step by which rechargeGauge and drainGauge move speedY, and by which dampen lowers it.
     */
    public int dragStep = 3;

    /**
     * Lateral friction that update subtracts from speedX on a tick when no swing happened.
     */
    public int brakeStep = 10;
    /**
     * Lateral change per swingLeft or swingRight call; speedX is held within -50..50.
     */
    public int accelStep = 2;
    /**
     * Set by each swing; the friction block in update clears it instead of braking, so braking
     * waits for a tick without a swing.
     */
    public boolean moving = false;
    public int topSpeed = 200;

    /**
     * Thresholds derived by setTopSpeed; the step methods compare speedY against them to decide
     * when to drain or recharge.
     */
    public int limitLow;
    public int limitMid;
    public int limitMidHigh;
    public int limitHigh;
    public int limitTop;
    public int limitHalf;
    public int limitFull;
    public int limitLowAlt;

    /**
     * Time of the last damage; draw shows the health bar for 2000 ms after it.
     */
    public long lastHitTime = 0L;
    public long lastShotTime = 0L;
    /**
     * Minimum milliseconds between two shots from this creature.
     */
    public long shotInterval = 5000L;
    public String label;
    public int labelWidth;
    public int labelHalfWidth;
    /**
     * Rows used by phase 2: targetPos is where the pause begins, endPos where a forward run ends.
     */
    public int targetPos;
    public int endPos;
    public boolean reachedTarget;
    public boolean finished;
    public int speed;
    public int pauseTimer;

    /**
     * Shared by all creatures; projectileCount must match the number of non-null slots, because
     * spawnProjectile and drawProjectiles rely on it.
     */
    public static Projectile[] projectiles = new Projectile[5];
    public static int projectileCount = 0;
    public Sprite sprite;
    /**
     * Rows covered so far in the current loop; update adds speedY / 10 each tick and wraps it.
     */
    public int rowsTravelled = 15;
    /**
     * Index into GameConfig.steerTable for the creature's current row, read by applyTerrainDrag.
     */
    public int steerIndex = 0;
    public int loopCount = 0;
    /**
     * While nonzero, every step method only calls dampen and skips steering and gauge logic, and
     * update skips lateral friction.
     */
    public int stunned = 0;
    public int hp = 1000;
    public int maxHp = 1000;
    /**
     * Selects the phase-0 step method: 0 free, 1 left, 2 right, 3 center; any other value steers
     * nothing.
     */
    public int moveMode;
    public int mode;
    public int phase;
    public int kind;
    /**
     * One template per kind, filled by loadTemplates; a kind outside 0..5 fails in the
     * constructor.
     */
    public static Sprite[] templates = new Sprite[6];
    public boolean alive = true;

    // Speed thresholds are percentages of the top speed.
    public void setTopSpeed(int topSpeed) {
        // With topSpeed 200, integer division gives limitLow 134, limitMid 140, limitMidHigh 142,
        // limitHigh 144, limitTop 146, limitHalf 158, limitFull 160 and limitLowAlt 140.
        this.topSpeed = topSpeed;
        this.limitLow = (topSpeed * 67) / 100;
        this.limitMid = (topSpeed * 70) / 100;
        this.limitMidHigh = (topSpeed * 71) / 100;
        this.limitHigh = (topSpeed * 72) / 100;
        this.limitTop = (topSpeed * 73) / 100;
        this.limitHalf = (topSpeed * 79) / 100;
        this.limitFull = (topSpeed * 80) / 100;
        this.limitLowAlt = (topSpeed * 70) / 100;
    }

    public void reset() {
        // Phase 0 with moveMode 3 makes the next update run stepCenter.
        this.phase = 0;
        this.moveMode = 3;
    }

    public static void loadTemplates() {
        for (int i = 0; i < Creature.templates.length; i++) {
            // Requests a garbage collection before each template's images are loaded.
            Runtime.getRuntime().gc();
            // Each template holds the kind's own image followed by five explosion images, which
            // are the frames played after death.
            Creature.templates[i] = new Sprite(new String[]{"/" + i + "_bot.png", "/exp0.png", "/exp1.png", "/exp2.png", "/exp3.png", "/exp4.png"}, true);
            // Loader steps 14 to 19 and three progress points per template, 18 in total over six
            // templates; reDraw asks for the loading screen to repaint.
            GameScreen.instance.loader.step = 14 + i;
            GameScreen.instance.loader.progress += 3;
            GameScreen.reDraw = true;
        }
    }

    public Creature(final int kind, final int phase) {
        this.kind = kind;
        this.sprite = new Sprite(Creature.templates[kind]);
        this.phase = phase;
        this.mode = 0;
        this.stunned = 0;
        this.alive = true;
        // Initial thresholds for a top speed of 200; phase 0 replaces them on every update.
        this.setTopSpeed(200);
    }

    public void setPosition(final int x, final int y) {
        this.sprite.x = x;
        this.sprite.y = y;
    }

    private void rechargeGauge() {
        // speedY serves as a gauge capped at topSpeed. A step taken just below the cap can
        // overshoot by less than dragStep; the next call clamps it back.
        if (this.sprite.speedY < this.topSpeed) {
            this.sprite.speedY += this.dragStep;
        } else {
            this.sprite.speedY = this.topSpeed;
        }
    }

    private void drainGauge() {
        // Does nothing when speedY is already zero or below, and never leaves it negative.
        if (this.sprite.speedY > 0) {
            this.sprite.speedY -= this.dragStep;
            if (this.sprite.speedY <= 0) {
                this.sprite.speedY = 0;
            }
        }
    }

    private void swingLeft() {
        // Only mode 0 steers; any other mode leaves speedX and moving unchanged.
        switch (this.mode) {
            case 0: {
                // Marks this tick as steered, so update's friction block does not brake it.
                this.moving = true;
                this.sprite.speedX -= this.accelStep;
                if (this.sprite.speedX < -50) {
                    this.sprite.speedX = -50;
                    break;
                }
                break;
            }
        }
    }

    private void spawnProjectile() {
        // Fires only when the sprite is visible, the pool has a free slot and more than
        // shotInterval ms have passed since the last shot.
        if (this.sprite.visible && Creature.projectileCount < Creature.projectiles.length && GameScreen.now - this.lastShotTime > this.shotInterval) {
            // The time is stamped before the slot search; because projectileCount is below the
            // pool size, a null slot exists whenever the count is consistent.
            this.lastShotTime = GameScreen.now;
            for (int i = 0; i < Creature.projectiles.length; i++) {
                if (Creature.projectiles[i] == null) {
                    Creature.projectiles[i] = new Projectile(this.sprite.x + this.sprite.swayOffset, this.sprite.y, 0, -100, 5);
                    ++Creature.projectileCount;
                    return;
                }
            }
        }
    }

    public static void clearProjectiles() {
        Creature.projectileCount = 0;
        for (int i = 0; i < Creature.projectiles.length; i++) {
            Creature.projectiles[i] = null;
        }
    }

    public static void updateProjectiles() {
        for (int i = 0; i < Creature.projectiles.length; i++) {
            boolean consumed = false;
            if (Creature.projectiles[i] != null) {
                Creature.projectiles[i].move();
                // Converts the player's reference x into track coordinates by subtracting the
                // screen origin, so it compares against projectile x values.
                final int hitX = Camera.getCurrentSprite().getRefPixelX() - GameConfig.originX;
                // The hit test is made at the groundTop row and uses the width of the player's
                // sprite.
                if (Creature.projectiles[i].sprite.collidesWithPoint(hitX, GameConfig.groundTop, Camera.getCurrentSprite().getWidth())) {
                    // Only in state 3 does a hit call camera.tickEnergy; in other states the
                    // projectile is just removed.
                    if (GameScreen.instance.state == 3) {
                        GameScreen.instance.camera.tickEnergy();
                    }
                    consumed = true;
                }
                // Projectiles that have become invisible are freed as well, so their slots return
                // to the pool.
                if (!consumed && !Creature.projectiles[i].sprite.visible) {
                    consumed = true;
                }
                if (consumed) {
                    Creature.projectiles[i] = null;
                    --Creature.projectileCount;
                }
            }
        }
    }

    private void swingRight() {
        // Mirror of swingLeft: mode 0 only, clamped at +50.
        switch (this.mode) {
            case 0: {
                this.moving = true;
                this.sprite.speedX += this.accelStep;
                if (this.sprite.speedX > 50) {
                    this.sprite.speedX = 50;
                    break;
                }
                break;
            }
        }
    }

    public void applyDamage(final int amount) {
        // Dead creatures neither lose hp nor make explosions, so die runs at most once.
        if (!this.alive) {
            return;
        }
        // Phase 4 creatures lose no hp, but the explosion below still appears for them.
        if (this.phase != 4) {
            this.hp -= amount;
            this.lastHitTime = GameScreen.now;
            if (this.hp <= 0) {
                this.die();
            }
        }
        GameScreen.spawnExplosion(this.sprite.x, this.sprite.y, this.sprite.speedY);
    }

    private void dampen() {
        // Unlike drainGauge, this does not clamp, so speedY can go below zero.
        this.sprite.speedY -= this.dragStep;
        // Off the track both speeds are halved each call, for example speedX 30 becomes 15.
        if (this.sprite.x < -GameConfig.trackHalfWidth || this.sprite.x > GameConfig.trackHalfWidth) {
            this.sprite.speedX /= 2;
            this.sprite.speedY /= 2;
        }
    }

    private void die() {
        // Gravity and zero forward speed make the body fall behind; once alive is false, update
        // plays the explosion frames.
        this.sprite.gravity = 20;
        this.sprite.speedY = 0;
        this.alive = false;
        GameScreen.instance.enemyKilled(this);
    }

    // Slows down at high speed on sharp bends of the track.
    private void applyTerrainDrag() {
        // With topSpeed 200, speedY 170 is above limitFull 160; a steer magnitude of 90 drains
        // three times by dragStep 3, leaving 161.
        if (this.sprite.speedY > this.limitFull) {
            final int steerMag = Math.abs(GameConfig.steerTable[this.steerIndex]);
            if (steerMag > 80) {
                this.drainGauge();
                this.drainGauge();
                this.drainGauge();
            } else if (steerMag > 54) {
                this.drainGauge();
                this.drainGauge();
            } else if (steerMag > 30) {
                this.drainGauge();
            }
        }
    }

    private void stepFree() {
        if (!this.alive) {
            return;
        }
        if (this.stunned != 0) {
            this.dampen();
            return;
        }
        this.applyTerrainDrag();
        if (!this.alive) {
            return;
        }
        // Keeps the creature within 20 of the center line, and drains the gauge while it is
        // correcting above limitMid.
        if (this.sprite.x < -20) {
            this.swingRight();
            if (this.sprite.speedY > this.limitMid) {
                this.drainGauge();
            }
        }
        else if (this.sprite.x > 20) {
            this.swingLeft();
            if (this.sprite.speedY > this.limitMid) {
                this.drainGauge();
            }
        }
        // Phase 3 sets speedY itself, so no recharge happens here in that phase.
        if (this.sprite.speedY < this.limitFull && this.phase != 3) {
            this.rechargeGauge();
        }
    }

    private void stepLeft() {
        if (!this.alive) {
            return;
        }
        if (this.stunned != 0) {
            this.dampen();
            return;
        }
        this.applyTerrainDrag();
        if (!this.alive) {
            return;
        }
        // Holds the lane between 20 and 40 inside the left edge; anything to the right of that
        // lane steers left.
        if (this.sprite.x < -GameConfig.trackHalfWidth + 20) {
            this.swingRight();
            if (this.sprite.speedY > this.limitTop) {
                this.drainGauge();
            }
        }
        else if (this.sprite.x > -GameConfig.trackHalfWidth + 40) {
            this.swingLeft();
            if (this.sprite.speedY > this.limitLow) {
                this.drainGauge();
            }
        }
        // Recharges only up to 70 percent of top speed, below stepFree's 80 percent.
        if (this.sprite.speedY < this.limitLowAlt && this.phase != 3) {
            this.rechargeGauge();
        }
    }

    private void stepRight() {
        if (!this.alive) {
            return;
        }
        if (this.stunned != 0) {
            this.dampen();
            return;
        }
        this.applyTerrainDrag();
        if (!this.alive) {
            return;
        }
        // Mirror of stepLeft: holds the lane between 40 and 20 inside the right edge.
        if (this.sprite.x < GameConfig.trackHalfWidth - 40) {
            this.swingRight();
            if (this.sprite.speedY > this.limitMidHigh) {
                this.drainGauge();
            }
        }
        else if (this.sprite.x > GameConfig.trackHalfWidth - 20) {
            this.swingLeft();
            if (this.sprite.speedY > this.limitHigh) {
                this.drainGauge();
            }
        }
        if (this.sprite.speedY < this.limitLowAlt && this.phase != 3) {
            this.rechargeGauge();
        }
    }

    private void stepCenter() {
        if (!this.alive) {
            return;
        }
        if (this.stunned != 0) {
            this.dampen();
            return;
        }
        this.applyTerrainDrag();
        if (!this.alive) {
            return;
        }
        // Steers only within 40 of either edge; in the middle the lateral speed is left to
        // friction.
        if (this.sprite.x < -GameConfig.trackHalfWidth + 40) {
            this.swingRight();
        }
        else if (this.sprite.x > GameConfig.trackHalfWidth - 40) {
            this.swingLeft();
        }
        // Recharges up to limitHalf, 79 percent of top speed.
        if (this.sprite.speedY < this.limitHalf && this.phase != 3) {
            this.rechargeGauge();
        }
    }

    private void bounceAtEdge() {
        // Reverses speedX only while the creature moves toward an edge it is within 40 of, so a
        // creature already heading back is not flipped again.
        if (this.sprite.speedX < 0) {
            if (this.sprite.x <= -GameConfig.trackHalfWidth + 40) {
                this.sprite.speedX *= -1;
            }
        }
        else if (this.sprite.speedX > 0 && this.sprite.x >= GameConfig.trackHalfWidth - 40) {
            this.sprite.speedX *= -1;
        }
    }

    public void update() {
        switch (this.phase) {
            case 0: {
                // Above groundTop the top speed is fixed at Camera.maxSpeed + 10. Inside the ground
                // band it shrinks by one per stepLength rows away from groundBottom. At or below
                // groundBottom it is 75.
                if (this.sprite.y < GameConfig.groundTop) {
                    this.setTopSpeed(Camera.maxSpeed + 10);
                }
                else {
                    if (this.sprite.y < GameConfig.groundBottom) {
                        // For example, Camera.maxSpeed 100, groundBottom 500, y 300 and stepLength
                        // 20 give 100 - 10 - 5 = 85.
                        this.setTopSpeed(Camera.maxSpeed - (GameConfig.groundBottom - this.sprite.y) / GameConfig.stepLength - 5);
                    }
                    else {
                        this.setTopSpeed(75);
                    }
                }
                switch (this.moveMode) {
                    case 0: {
                        this.stepFree();
                        break;
                    }
                    case 1: {
                        this.stepLeft();
                        break;
                    }
                    case 2: {
                        this.stepRight();
                        break;
                    }
                    case 3: {
                        this.stepCenter();
                        break;
                    }
                }
                break;
            }
            case 1: {
                // Rides at Camera.speed plus its own speed while steering toward the player's lateral
                // position.
                this.sprite.speedY = Camera.speed + this.speed;
                final int hitX = Camera.getCurrentSprite().getRefPixelX() - GameConfig.originX;
                // When x equals the player's x, neither swing runs, so the friction block below
                // brakes the lateral speed.
                if (this.sprite.x > hitX) {
                    this.swingLeft();
                    break;
                }
                if (this.sprite.x < hitX) {
                    this.swingRight();
                    break;
                }
                break;
            }
            case 2: {
                // A dead creature leaves phase 2 for phase 0, where the step methods return at
                // once because it is dead.
                if (!this.alive) {
                    this.phase = 0;
                    break;
                }
                if (!this.reachedTarget) {
                    // The sign of speed gives the direction of travel; the target counts as
                    // reached once the row passes targetPos in that direction, and with speed 0 it
                    // is never reached.
                    if (this.speed > 0) {
                        if (this.sprite.row >= this.targetPos) {
                            this.reachedTarget = true;
                        }
                    }
                    else if (this.speed < 0 && this.sprite.row <= this.targetPos) {
                        this.reachedTarget = true;
                    }
                }
                else if (this.pauseTimer > 0) {
                    --this.pauseTimer;
                    if (this.sprite.speedX != 0) {
                        this.bounceAtEdge();
                    }
                }
                else if (!this.finished) {
                    // With positive speed, finished is set once the row reaches endPos.
                    if (this.speed > 0) {
                        if (this.sprite.row >= this.endPos) {
                            this.finished = true;
                        }
                    }
                    else if (this.speed < 0 && this.sprite.row <= this.targetPos) {
                        this.finished = true;
                    }
                }
                // During the pause the creature matches Camera.speed, so it holds its place relative
                // to the camera.
                if (this.reachedTarget && this.pauseTimer > 0) {
                    this.sprite.speedY = Camera.speed;
                    break;
                }
                this.sprite.speedY = Camera.speed + this.speed;
                break;
            }
            case 3: {
                if (!this.alive) {
                    this.phase = 0;
                    break;
                }
                // Moves the gauge toward Camera.speed one dragStep per tick.
                if (Camera.speed > this.sprite.speedY) {
                    this.rechargeGauge();
                }
                else if (Camera.speed < this.sprite.speedY) {
                    this.drainGauge();
                }
                this.stepCenter();
                break;
            }
            case 4: {
                if (this.sprite.speedX > 0) {
                    this.bounceAtEdge();
                    break;
                }
                break;
            }
        }
        // Runs after the phase logic, so the speeds set above apply to this tick's movement.
        this.sprite.update();
        // For example, speedY 150 adds 15 rows per tick.
        this.rowsTravelled += this.sprite.speedY / 10;
        // A living creature fires unless in phase 4; a dead visible one advances one frame per
        // tick and hides after its last frame.
        if (this.alive) {
            if (this.phase != 4) {
                this.spawnProjectile();
            }
        }
        else if (this.sprite.visible) {
            if (++this.sprite.frame >= this.sprite.frames.length) {
                this.sprite.frame = 0;
                this.sprite.visible = false;
            }
        }
        // rowsTravelled gains speedY / 10 per tick and wraps after one full steerTable length of rows,
        // counting a loop.
        if (this.rowsTravelled > GameConfig.steerTable.length * GameConfig.stepLength) {
            ++this.loopCount;
            this.rowsTravelled = 0;
        }
        // For example, row 45 with stepLength 20 gives index 2; a single subtraction wraps an
        // index one table length too high.
        this.steerIndex = this.sprite.row / GameConfig.stepLength;
        if (this.steerIndex > GameConfig.steerTable.length - 1) {
            this.steerIndex -= GameConfig.steerTable.length;
        }
        // Lateral friction when no steering happened this tick.
        if (this.phase != 4 && this.phase != 2 && this.stunned == 0) {
            // A tick that swung sets moving, so it lands in the else branch, which clears the flag
            // without braking. With brakeStep 10, speedX 25 then falls to 15, then 5, then is
            // clamped to 0.
            if (this.sprite.speedX > 0 && !this.moving) {
                this.sprite.speedX -= this.brakeStep;
                if (this.sprite.speedX <= 0) {
                    this.sprite.speedX = 0;
                }
            }
            else if (this.sprite.speedX < 0 && !this.moving) {
                this.sprite.speedX += this.brakeStep;
                if (this.sprite.speedX >= 0) {
                    this.sprite.speedX = 0;
                }
            }
            else {
                this.moving = false;
            }
        }
    }

    public static void drawProjectiles(final Graphics g) {
        // The pool walk is skipped entirely when no projectile is live.
        if (Creature.projectileCount > 0) {
            for (int i = 0; i < Creature.projectiles.length; ++i) {
                if (Creature.projectiles[i] != null) {
                    Creature.projectiles[i].paint(g);
                }
            }
        }
    }

    public void draw(final Graphics g) {
        if (this.sprite.visible) {
            GameScreen.drawShadow(g, this.sprite.x, this.sprite.y);
            this.sprite.paint(g);
            // Row-dependent vertical offset from the origin; it also feeds projectX, so the
            // overlays track the sprite's projected position.
            final int scaleIdx = GameConfig.orbitRadius * GameConfig.scaleTable[this.sprite.row] / 64;
            final int drawX = GameConfig.originX + GameConfig.projectX(this.sprite.screenX + this.sprite.swayOffset, scaleIdx);
            final int drawY = GameConfig.originY + scaleIdx;
            // Bar colors fall into three hp bands: 5 or less, 6 to 10, and above 10.
            if (this.hp > 0 && GameScreen.lastFrameTime - this.lastHitTime < 2000L) {
                int w = 1;
                if (this.hp > 5) {
                    w = 0;
                }
                if (this.hp > 10) {
                    w = 0;
                }
                g.setColor(w == 1 ? -65536 : ((this.hp <= 10) ? -13312 : -16711936));
                // Bar height is hp * 32 / maxHp, for example 500 of 1000 gives 16 pixels, drawn at
                // the sprite's left edge.
                g.drawLine(drawX - this.sprite.halfWidths[this.sprite.scaleIndex], drawY - this.hp * 32 / this.maxHp, drawX - this.sprite.halfWidths[this.sprite.scaleIndex], drawY);
            }
            if (this.label != null) {
                final int labelY = this.sprite.frames[0][this.sprite.scaleIndex].getHeight();
                g.setColor(0);
                // A filled box above the sprite, labelWidth wide and charHeight + 4 high, behind
                // the text.
                g.fillRect(drawX - this.labelHalfWidth - 1, drawY - labelY - GameScreen.charHeight - 2, this.labelWidth, GameScreen.charHeight + 4);
                // The green level cycles through 155, 165 ... 245, moving one step every 10 ms and
                // repeating every 100 ms.
                final int strobe = 155 + 10 * ((int)(GameScreen.now / 10L) % 10);
                g.setColor(0, strobe, 0);
                g.drawRect(drawX - this.labelHalfWidth - 1, drawY - labelY - GameScreen.charHeight - 2, this.labelWidth, GameScreen.charHeight + 4);
                GameScreen.drawText(g, this.label, drawX, drawY - labelY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    public static Creature createGroundMover(final int type, final int y, final int speed, final int horizSpeed) {
        // Phase 1 steers toward the player at Camera.speed plus speed; moving starts true so the
        // first tick does not brake the initial horizSpeed.
        final Creature c = new Creature(type, 1);
        c.sprite.speedX = horizSpeed;
        c.sprite.y = y;
        c.sprite.visible = true;
        c.targetPos = y;
        c.endPos = 0;
        c.pauseTimer = 0;
        c.speed = speed;
        c.moving = true;
        return c;
    }

    /**
     * Phase 2 stops at the target row, waits pauseTicks ticks, then runs on to endPos.
     */
    public static Creature createTimedMover(final int type, final int x, final int horizSpeed, final int vertSpeed, final int y, final int targetPos, final int pauseTicks, final int endPos) {
        final Creature c = new Creature(type, 2);
        c.sprite.x = x;
        c.sprite.speedX = horizSpeed;
        c.sprite.y = y;
        c.sprite.visible = true;
        c.targetPos = targetPos;
        c.endPos = endPos;
        c.pauseTimer = pauseTicks;
        c.speed = vertSpeed;
        // Both flags start false, so phase 2 first travels toward targetPos.
        c.reachedTarget = false;
        c.finished = false;
        return c;
    }

    public static Creature createStillMover(final int type, final int x, final int horizSpeed, final int vertSpeed, final int targetPos) {
        // The pause is fixed at 10000 ticks and the start row is groundBottom - 1.
        return createTimedMover(type, x, horizSpeed, vertSpeed, GameConfig.groundBottom - 1, targetPos, 10000, targetPos);
    }

    public static Creature createPathMover(final int type, final int x, final int speed) {
        // Phase 4 loses no hp, never fires and gets no lateral friction, so horizSpeed persists
        // apart from edge bounces.
        final Creature c = new Creature(type, 4);
        c.sprite.x = x;
        c.sprite.speedX = speed;
        c.sprite.y = GameConfig.groundBottom - 1;
        c.sprite.visible = true;
        // Only a rightward start is marked as moving.
        c.moving = (speed > 0);
        return c;
    }

    public void setLabel(final String label) {
        this.label = label;
        if (this.label != null) {
            // For example, a two-character label with charAdvance 6 gives width 14 and half width
            // 7.
            this.labelWidth = this.label.length() * GameScreen.charAdvance + 2;
            this.labelHalfWidth = this.labelWidth / 2;
        }
        else {
            // A null label zeroes both widths, and draw then skips the box.
            this.labelWidth = (this.labelHalfWidth = 0);
        }
    }

    public void drawCrosshair(final Graphics g) {
        // The cross is centered at half the sprite's height above its base point.
        final int halfH = this.sprite.frames[0][this.sprite.scaleIndex].getHeight() / 2;
        final int scaleIdx = GameConfig.orbitRadius * GameConfig.scaleTable[this.sprite.row] / 64;
        final int drawX = GameConfig.originX + GameConfig.projectX(this.sprite.screenX + this.sprite.swayOffset, scaleIdx);
        final int drawY = GameConfig.originY + scaleIdx;
        final int strobe = 155 + 10 * ((int)(GameScreen.now / 10L) % 10);
        g.setColor(0, strobe, 0);
        // Two 24-pixel strokes, vertical then horizontal, in the same cycling green as the label
        // border.
        g.drawLine(drawX, drawY - halfH - 12, drawX, drawY - halfH + 12);
        g.drawLine(drawX - 12, drawY - halfH, drawX + 12, drawY - halfH);
    }
}
