import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level: the track ahead of the player, how it is seen, its pickups and the settings of the
 * selected mission.
 *
 * Sprites live at x (sideways, 0 the middle of the road) and y (distance along the track). The
 * visible part of the track is the trackHeight rows from trackTop on, row 0 the nearest.
 */
public final class GameConfig {
    /** The mission settings, indexed by mission. Flags: 1 race, 2 kills, 4 time, 8 parts, 0x20 target. */
    public static final int[] MISSION_FLAGS = new int[]{1 | 2 | 8, 1 | 4 | 0x20};
    public static final int[] MISSION_KILLS = new int[]{3, 0};
    public static final int[] MISSION_PARTS = new int[]{2, 0};
    public static final int[] MISSION_TIMES = new int[]{0, 10000};
    public static final int[] MISSION_LENGTHS = new int[]{9000, 12000};
    public static final String[] MISSION_TARGETS = new String[]{null, "SpeedTiger"};
    public static final int[] MISSION_ENEMIES = new int[]{3, 4};
    /** The pickup types each mission offers. */
    public static final int[][] MISSION_PICKUPS = new int[][]{{0, 1, 3, 4, 8}, {0, 2, 4, 5, 6, 9}};
    public static int[] tileColors1 = new int[]{0x2266AA, 0x3377BB};
    public static int[] tileColors2 = new int[]{0x884400, 0xAA6622};

    public static int missionFlags;
    public static int requiredKills;
    public static int requiredParts;
    /** Ticks take 10 each, so this stays a multiple of 10. */
    public static int timeLimit;
    public static int raceLength;
    /** null when the mission has no target. */
    public static String targetLabel;
    public static int targetType = 3;
    public static int targetStartY;
    public static int maxEnemies;
    public static int radarRange = 150;
    public static int spawnSpread = 10;
    /** The pickup types that a killed creature may leave. */
    public static int[] lootTypes;

    /** The bends of the track, one per point. A point is rowHeight long and the track loops. */
    public static int[] trackPoints = new int[]{
        0, 0, 0, 0, 0, 0, 0, 0, 20, 40, 60, 90, 90, 60, 40, 20,
        0, 0, 0, 0, 0, 0, -20, -40, -60, -60, -40, -20, 0, 0, 0, 0,
        30, 60, 60, 30, 0, 0, -30, -60, -60, -30, 0, 0, 0, 0, 0, 0,
        -20, -40, -60, -90, -90, -60, -40, -20, 0, 0, 0, 0, 0, 0, 0, 0};
    /** The heights of the track, one per hill step of 40. */
    public static int[] trackCurve = new int[]{0, 3, 6, 9, 12, 12, 9, 6, 3, 0, -3, -6, -6, -3, 0, 0};
    /** The track point under the player. It drops back at every lap. */
    public static int progress;
    public static int trackPosition;
    /** Kept by Camera from trackCurve: the height of the road and the steps climbed. */
    public static int trackOffsetY;
    public static int slope;
    public static int balanceRange = 40;

    /** The player's distance along the track. */
    public static int distance;
    public static int trackHeight = 140;
    public static int trackTop;
    public static int trackBottom;
    public static int trackWidth;
    public static int groundTop;
    public static int groundBottom;
    public static int groundY;
    public static int rowHeight = 20;
    public static int stepLength = 10;

    public static int trackHalfWidth = 80;
    public static int sideMargin = 72;
    /** The edge of the track, where the bike brakes above maxDrift. */
    public static int hitRange = 16;
    public static int maxDrift = 100;
    public static int driftLimit = 40;

    /** Screen x of the middle of the road at the player, and the horizon. */
    public static int originX;
    public static int originY;
    public static int orbitRadius;
    public static int scrollX;
    public static int viewShiftX;
    public static int worldOffset;
    /** How far the bends have pulled the road aside. */
    public static int worldScroll;
    public static int shiftX = 0;
    public static int shiftY = 0;
    public static int[] altitudeOffsets = new int[]{0};
    public static int[] baseX = new int[]{0};
    public static int floorY;
    public static int fallDepth = 40;

    /** Size of each row against the nearest, in 64ths. */
    public static int[] scaleTable = new int[trackHeight];
    public static int[] swayScale = new int[trackHeight];
    /** The bend of each band of rowHeight rows, summed from the player out. */
    public static int[] swayTable = new int[trackHeight / rowHeight];
    public static int swayAmplitude = 32;
    /** The bend under each band of stepLength rows. */
    public static int[] steerTable = new int[trackHeight / stepLength];

    public static Sprite[] hudSprites = new Sprite[10];
    public static Sprite[] pickups = new Sprite[8];
    public static int[] pickupTypes = new int[8];
    public static int pickupsLeft;
    public static Image sky;

    public GameScreen screen;
    /** The horizon at rest, and half the height of the road below it. */
    public int baseY;
    public int baseHeight;

    public GameConfig(GameScreen screen) {
        this.screen = screen;
        this.baseY = GameScreen.refHeight / 3;
        orbitRadius = GameScreen.refHeight - this.baseY;
        this.baseHeight = orbitRadius / 2;
        originY = this.baseY;
        floorY = GameScreen.refHeight - 25;
        for (int row = 0; row < trackHeight; row++) {
            // Rows shrink with distance: 64 at row 0, 8 at the far end.
            scaleTable[row] = (64 * 20) / (20 + row);
            swayScale[row] = (64 * row) / trackHeight;
        }
    }

    public static void loadImages() {
        sky = GameScreen.loadImage("/sky.png");
    }

    public static void loadSprites() {
        for (int i = 0; i < hudSprites.length; i++) {
            hudSprites[i] = new Sprite(new String[]{"/pickup" + i + ".png"}, true);
        }
    }

    public final boolean isUnlockedMission(int mission) {
        return this.screen.saveData[mission] != 0;
    }

    /**
     * Takes the settings of the selected mission and puts the player back at the start.
     */
    public static void resetTrack() {
        int m = GameScreen.instance.selectedMission;
        missionFlags = MISSION_FLAGS[m];
        requiredKills = MISSION_KILLS[m];
        requiredParts = MISSION_PARTS[m];
        timeLimit = MISSION_TIMES[m];
        raceLength = MISSION_LENGTHS[m];
        targetLabel = MISSION_TARGETS[m];
        maxEnemies = MISSION_ENEMIES[m];
        lootTypes = MISSION_PICKUPS[m];
        distance = 0;
        progress = 0;
        trackPosition = 0;
        trackOffsetY = 0;
        slope = 0;
        // The target starts halfway up the visible track.
        targetStartY = trackHeight / 2;
        for (int i = 0; i < pickups.length; i++) {
            pickups[i] = null;
        }
        pickupsLeft = 0;
    }

    /**
     * Moves the player along the track, then the view with it.
     */
    public final void update() {
        distance += Camera.speed / 10;
        trackTop = distance;
        trackBottom = trackTop + trackHeight;
        trackWidth = trackBottom;
        groundTop = distance;
        groundBottom = trackBottom;
        groundY = distance;
        progress = (distance / rowHeight) % trackPoints.length;
        trackPosition = distance / 40;
        for (int i = 0; i < swayTable.length; i++) {
            swayTable[i] = (i > 0 ? swayTable[i - 1] : 0) + bendAt(i * rowHeight);
        }
        for (int i = 0; i < steerTable.length; i++) {
            steerTable[i] = bendAt(i * stepLength);
        }
        // A bend pulls the road aside under the bike, the harder the faster.
        worldScroll += (steerTable[0] * Camera.speed) / 3000;
        originX = GameScreen.refX + worldOffset + worldScroll;
        scrollX = originX;
        viewShiftX = computeSway(swayTable[0], (swayAmplitude * swayScale[0]) / 64);
        originY = this.baseY + trackOffsetY + slope;
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] != null) {
                pickups[i].update();
                // A pickup left behind is gone.
                if (pickups[i].y < trackTop) {
                    pickups[i] = null;
                    pickupsLeft--;
                }
            }
        }
    }

    private static int bendAt(int row) {
        return trackPoints[((trackTop + row) / rowHeight) % trackPoints.length];
    }

    /**
     * Draws the sky, the ground and the road from the horizon down, then the pickups.
     */
    public final void draw(Graphics g) {
        g.setColor(0x6699CC);
        g.fillRect(0, 0, GameScreen.refWidth, originY);
        g.drawImage(sky, GameScreen.refX, originY, Graphics.BOTTOM | Graphics.HCENTER);
        int top = originY;
        for (int row = trackHeight - 1; row >= 0; row--) {
            int d = (orbitRadius * scaleTable[row]) / 64;
            int bottom = originY + d;
            if (bottom > top) {
                int center = originX + projectX(originX + computeSway(swayTable[row / rowHeight], (swayAmplitude * swayScale[row]) / 64), d);
                int half = (trackHalfWidth * d) / orbitRadius;
                int edge = (hitRange * d) / orbitRadius;
                // Stripes every rowHeight of track show the speed.
                boolean light = ((trackTop + row) / rowHeight) % 2 == 0;
                g.setColor(light ? 0x339933 : 0x2B802B);
                g.fillRect(0, top, GameScreen.refWidth, bottom - top);
                g.setColor(light ? 0xEEEEEE : 0xCC2222);
                g.fillRect(center - half, top, 2 * half, bottom - top);
                g.setColor(light ? 0x666666 : 0x606060);
                g.fillRect(center - half + edge, top, 2 * (half - edge), bottom - top);
                top = bottom;
            }
        }
        if (top < GameScreen.refHeight) {
            g.setColor(0x339933);
            g.fillRect(0, top, GameScreen.refWidth, GameScreen.refHeight - top);
        }
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] != null) {
                pickups[i].paint(g);
            }
        }
    }

    /**
     * @return the screen x, from originX, of a sprite x at a row that lies d below the horizon.
     */
    public static int projectX(int x, int d) {
        return ((x - originX) * d) / orbitRadius;
    }

    public static int computeSway(int bend, int amount) {
        return (bend * amount) / 64;
    }

    /**
     * Draws an image where a sprite at x, on the given row and altitude, is seen.
     */
    public static void drawFrame(Graphics g, Image image, int x, int row, int altitude, int anchor) {
        int d = (orbitRadius * scaleTable[row]) / 64;
        g.drawImage(image, originX + projectX(x, d), originY + d - (altitude * d) / orbitRadius, anchor);
    }

    /**
     * @return how far a world x lies off the track: 0 on it, up to hitRange on its edge, and more
     * beyond, negative on the left.
     */
    public static int offsetAt(int x) {
        int inner = trackHalfWidth - hitRange;
        x -= viewShiftX;
        if (x > inner) {
            return x - inner;
        }
        if (x < -inner) {
            return x + inner;
        }
        return 0;
    }

    /** A killed creature leaves one of the mission's pickups where it died. */
    public static void dropLoot(int x, int y) {
        dropPickup(x, y, lootTypes[GameScreen.rnd() % lootTypes.length]);
    }

    /** A killed carrier (kind 2) leaves a part where it died. */
    public static void dropPart(int x, int y) {
        dropPickup(x, y, 9);
    }

    private static void dropPickup(int x, int y, int type) {
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i] == null) {
                pickups[i] = new Sprite(hudSprites[type]);
                pickups[i].x = x;
                pickups[i].y = y;
                pickupTypes[i] = type;
                pickupsLeft++;
                return;
            }
        }
    }
}
