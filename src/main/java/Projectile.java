/*
 * Shots that travel along the track, each wrapping a copy of one of three shared sprites chosen by
 * type. loadSprites must run before any shot is built, because the constructor copies those static
 * sprites. Each frame, move() sets the vertical speed from the camera speed plus the shot's own
 * speed and advances the sprite. paint() then draws it. Type 3 shots home on a target, curve out
 * and back, and leave explosion trail effects.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile {
    public Creature target;
    public static Sprite defaultSprite;
    public static Sprite missileSprite;
    public static Sprite foeSprite;
    /**
     * Shared by all homing shots; spawn flips it on each call, so it alternates between 1 and -1.
     */
    public static int nextDirection = 1;
    public int type;
    public Sprite sprite;
    public int speed;
    public int direction;
    public int travelled;

    public static void loadSprites() {
        defaultSprite = new Sprite(new String[]{"/w0_0.png", "/w0_1.png"}, false);
        missileSprite = new Sprite(new String[]{"/w1_0.png", "/w1_1.png"}, true);
        foeSprite = new Sprite(new String[]{"/foe0_0.png", "/foe0_1.png"}, false);
    }

    public Projectile(int xPos, int yPos, int xSpeed, int ySpeed, int type) {
        this.type = type;
        switch (this.type) {
            case 3:
                this.sprite = new Sprite(missileSprite);
                break;
            case 5:
                this.sprite = new Sprite(foeSprite);
                break;
            default:
                this.sprite = new Sprite(defaultSprite);
                break;
        }
        // Shots with a positive ySpeed count distance from 0, and others start from yPos. speed
        // keeps ySpeed for move().
        if (ySpeed > 0) {
            this.travelled = 0;
        } else {
            this.travelled = yPos;
        }
        this.sprite.x = xPos;
        this.sprite.y = yPos;
        this.sprite.speedX = xSpeed;
        this.speed = ySpeed;
    }

    // Creates a homing shot; consecutive shots curve to alternate sides
    public static Projectile spawn(int xPos, int yPos, int ySpeed, Creature target) {
        Projectile proj = new Projectile(xPos, yPos, 0, ySpeed, 3);
        // Direction is -1 times the shared value before it flips, so the first shot gets -1 and
        // the next gets 1.
        proj.direction = -1 * nextDirection;
        nextDirection *= -1;
        proj.target = target;
        return proj;
    }

    public final void move() {
        this.sprite.speedY = Camera.speed + this.speed;
        this.sprite.update();
    }

    public final void paint(Graphics g) {
        if (this.sprite.visible) {
            this.travelled += this.sprite.speedY / 10;
            this.sprite.frame = 1 - this.sprite.frame;
            switch (this.type) {
                case 3:
                    int targetY;
                    int dx = 0;
                    int targetX = 0;
                    if (this.target != null) {
                        targetX = this.target.sprite.x;
                        targetY = this.target.sprite.y;
                    } else {
                        targetX = this.sprite.x;
                        targetY = GameConfig.trackBottom;
                    }
                    // Eases a quarter of the remaining gap towards the target on each paint; with
                    // no target, x stays put and the track bottom is the goal.
                    this.sprite.x += (targetX - this.sprite.x) / 4;
                    if (this.travelled < targetY) {
                        if (this.travelled < targetY / 2) {
                            // The arc offset rises to 50 at the halfway point and falls back: with
                            // targetY 200, travelled 50 gives 25, 100 gives 50 and 150 gives 25.
                            dx = this.direction * ((100 * this.travelled) / targetY);
                        } else {
                            dx = this.direction * (100 - ((100 * this.travelled) / targetY));
                        }
                    }
                    this.sprite.x += dx;
                    // For spawned shots direction is ±1, so altitude is the unsigned arc size.
                    this.sprite.altitude = this.direction * dx;
                    this.sprite.paint(g);
                    GameScreen.addEffect(this.sprite.x, this.sprite.y, this.sprite.altitude, this.sprite.speedY / 4);
                    // Only the easing persists; the arc offset is removed after drawing so it is
                    // not added again on the next paint.
                    this.sprite.x -= dx;
                    return;
                default:
                    this.sprite.paint(g);
                    return;
            }
        }
    }
}
