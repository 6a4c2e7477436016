/*
 * Track object drawn with perspective: its y maps to a row below trackTop, and that row picks one
 * of seven pre-scaled copies of the current frame. Images are loaded once per path into a static
 * cache shared by all sprites. The copy constructor shares the frames and halfWidths arrays.
 * Callers set position and speeds, call update to move the sprite and refresh visible, then call
 * paint, which stores screenX, scaleIndex and swayOffset for collidesWith to read.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int frame;
    public int scaleIndex;
    public Image[][] frames;
    /**
     * Scale levels as a percent of full height; index 0 is full size.
     */
    public static final int[] scalePercents = new int[]{100, 75, 65, 55, 50, 45, 40};
    public int imageHeight;
    public int x;
    public int y;
    public int speedX;
    public int speedY;
    public int altitude;
    public int gravity;
    public int row;
    public boolean visible;
    public int anchor;
    public int[] halfWidths = new int[7];
    public int screenX;
    public int swayOffset;
    public boolean wobbles;
    public static Hashtable imageCache = new Hashtable();

    // Loads an image and its scaled-down copies, cached by path
    private Image[] loadFrames(String path) {
        Image[] cached = null;
        if (imageCache.containsKey(path)) {
            cached = (Image[]) imageCache.get(path);
        }
        // On a miss, loads the full image and builds six smaller copies by height: a 40 px image
        // gives 30 px at index 1 and 16 px at index 6.
        if (cached == null) {
            cached = new Image[7];
            cached[0] = GameScreen.loadImage(path);
            this.imageHeight = cached[0].getHeight();
            for (int i = 1; i < scalePercents.length; i++) {
                cached[i] = GameScreen.scaleImage(cached[0], -1, (this.imageHeight * scalePercents[i]) / 100, true);
            }
            imageCache.put(path, cached);
        }
        return cached;
    }

    /**
     * Copies appearance only; position, speeds, altitude and gravity start at 0, and frame starts
     * at 0.
     */
    public Sprite(Sprite sprite) {
        this.frames = sprite.frames;
        this.frame = 0;
        this.wobbles = sprite.wobbles;
        this.anchor = sprite.anchor;
        this.halfWidths = sprite.halfWidths;
        this.visible = sprite.visible;
        this.imageHeight = sprite.imageHeight;
    }

    public Sprite(String[] paths, boolean wobbles) {
        this.frames = new Image[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            this.frames[i] = loadFrames(paths[i]);
        }
        this.frame = 0;
        this.wobbles = wobbles;
        // 33 is Graphics.BOTTOM | Graphics.HCENTER.
        this.anchor = 33;
        // halfWidths come from frame 0 only.
        for (int i = 0; i < scalePercents.length; i++) {
            this.halfWidths[i] = this.frames[0][i].getWidth() / 2;
        }
        this.visible = false;
    }

    // sx is a world x, as the player's place on the road
    public final boolean collidesWithPoint(int sx, int sy, int spriteWidth) {
        boolean hit = false;
        // Only points within one row height above the sprite's y count.
        if (sy <= this.y && sy >= this.y - GameConfig.rowHeight) {
            int drawX = this.x + this.swayOffset;
            // Both branches reduce to the centres being closer than the summed half-widths: drawX
            // 100, half-width 10, sx 85 and spriteWidth 20 give 35 < 40, a hit.
            if (sx < drawX) {
                // A hit needs the gap between the right edges to be under twice the summed
                // half-widths.
                if (drawX + this.halfWidths[this.scaleIndex] - (sx - spriteWidth / 2) < 2 * ((spriteWidth / 2) + this.halfWidths[this.scaleIndex])) {
                    hit = true;
                }
            } else if (sx + spriteWidth / 2 - (drawX - this.halfWidths[this.scaleIndex]) < 2 * ((spriteWidth / 2) + this.halfWidths[this.scaleIndex])) {
                hit = true;
            }
        }
        return hit;
    }

    public final boolean collidesWith(Sprite other) {
        boolean hit = false;
        // The vertical window runs back from this.y by speedY, the sprite's raw speed value.
        if (other.y >= this.y - this.speedY && other.y <= this.y) {
            // Uses screen positions from the last paint, and this sprite's scaleIndex for both
            // half-widths.
            int myDrawX = this.screenX + this.swayOffset;
            int otherDrawX = other.screenX + other.swayOffset;
            if (otherDrawX < myDrawX) {
                if (myDrawX - this.halfWidths[this.scaleIndex] < otherDrawX + other.halfWidths[this.scaleIndex]) {
                    hit = true;
                }
            } else if (otherDrawX - other.halfWidths[this.scaleIndex] < myDrawX + this.halfWidths[this.scaleIndex]) {
                hit = true;
            }
        }
        return hit;
    }

    public final void update() {
        this.x += this.speedX;
        // speedY is in tenths: a speedY of 25 moves y by 2.
        this.y += this.speedY / 10;
        this.altitude += this.gravity;
        // Visible only while trackTop <= y < trackBottom, which keeps row non-negative when paint
        // follows update.
        if (this.y >= GameConfig.trackBottom || this.y < GameConfig.trackTop) {
            this.visible = false;
        } else {
            this.visible = true;
        }
    }

    public final void paint(Graphics g) {
        if (this.visible) {
            try {
                this.row = this.y - GameConfig.trackTop;
                // Example: trackHeight 140 and row 70 give index 3.
                this.scaleIndex = (7 * this.row) / GameConfig.trackHeight;
                this.screenX = this.x + GameConfig.originX;
                if (this.wobbles) {
                    // Sway comes from the row band's entry in swayTable, scaled by swayAmplitude
                    // times the row's swayScale over 64.
                    this.swayOffset = GameConfig.computeSway(GameConfig.swayTable[this.row / GameConfig.rowHeight], (GameConfig.swayAmplitude * GameConfig.swayScale[this.row]) / 64);
                } else {
                    this.swayOffset = 0;
                }
                g.translate(GameConfig.shiftX, GameConfig.shiftY);
                GameConfig.drawFrame(g, this.frames[this.frame][this.scaleIndex], this.screenX + this.swayOffset, this.row, this.altitude - GameConfig.altitudeOffsets[0], this.anchor);
                g.translate(-GameConfig.shiftX, -GameConfig.shiftY);
            } catch (Exception pe) {
                pe.printStackTrace();
            }
        }
    }
}
