/*
 * Explosion effect that copies the first explosion sprite and drifts it vertically only, with no
 * sideways speed or gravity.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect {
    public Sprite sprite = new Sprite(GameScreen.explosions[0]);

    public Effect(int x, int y, int altitude, int speed) {
        this.sprite.y = y;
        this.sprite.x = x;
        this.sprite.altitude = altitude;
        this.sprite.speedY = speed;
        this.sprite.gravity = 0;
        this.sprite.speedX = 0;
    }

    public final void render(Graphics g) {
        // Moves the sprite before drawing it, then steps to the next frame.
        this.sprite.update();
        this.sprite.paint(g);
        this.sprite.frame++;
    }
}
