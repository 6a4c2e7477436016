/*
 * Rounded text box that slides onto the screen, widens open, then types its text one character per
 * draw call. loadImages must fill the seven tile images before any bubble is built, because the
 * constructor stitches them into three off-screen images: a left strip, a right strip and a body.
 * setText stores the text and has wrapText fill lineStarts and lineEnds. draw reads those tables
 * while typeNextChar moves the shared cursor fields through them. State only moves forward: 1 or
 * 2, then 3, then 4.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpeechBubble {
    public static final int STATE_APPEAR_POP = 1;
    public static final int STATE_APPEAR = 2;
    public static final int STATE_FLASH = 3;
    public static final int STATE_DONE = 4;
    public static Image[] tileImages = new Image[7];
    /**
     * Current vertical centre; the strips are drawn VCENTER on it, and it settles at centerY.
     */
    public int y;
    public int state;
    public int anchorX;
    public int centerY;
    public int width;
    public int height;
    public int halfHeight;
    public int openWidth;
    public Image leftImage;
    public Image rightImage;
    public Image bodyImage;
    public Image icon;
    public String text;
    public int iconY;
    /**
     * Hold up to 48 wrapped lines; each end index is exclusive, as used with substring.
     */
    public int[] lineStarts = new int[48];
    public int[] lineEnds = new int[48];
    /**
     * Typing cursor: charIndex is the next character, lineIndex is its line, and charX and charY
     * are its screen position.
     */
    public int charIndex = 0;
    public int lineIndex = 0;
    public int lineCount;
    public int charX = 0;
    public int charY = 0;
    public int textX = 0;
    public int textY = 0;
    public int limitY = 0;
    /**
     * Vertical shift added to every text row when drawing and when testing rows against the
     * bubble's bounds; setText resets it to 0.
     */
    public int scrollOffset = 0;

    public static void loadImages() {
        tileImages[0] = GameScreen.loadImage("/uitl.png");
        tileImages[1] = GameScreen.loadImage("/uit.png");
        tileImages[2] = GameScreen.loadImage("/uitr.png");
        tileImages[3] = GameScreen.loadImage("/uic.png");
        tileImages[4] = GameScreen.loadImage("/uibl.png");
        tileImages[5] = GameScreen.loadImage("/uib.png");
        tileImages[6] = GameScreen.loadImage("/uibr.png");
    }

    /**
     * Must follow construction, as it reads anchorX, width, centerY and halfHeight.
     */
    public final void setText(String text) {
        this.text = text;
        this.scrollOffset = 0;
        // Text starts at the left edge, one glyph below the top.
        this.textX = this.anchorX - this.width / 2;
        this.textY = this.centerY - this.halfHeight + GameScreen.charHeight;
        this.limitY = this.centerY + this.halfHeight - GameScreen.charHeight - 3 + 1;
        this.charIndex = (this.lineIndex = this.charY = this.charX = 0);
        this.charX = this.textX;
        this.charY = this.textY;
        wrapText();
    }

    public SpeechBubble(int anchorX, int centerY, int width, int height, int state) {
        this.state = state;
        this.anchorX = anchorX;
        this.centerY = centerY;
        this.width = width;
        // Adds 12 for the 6 px text insets at top and bottom, with 32 as the minimum: height 10
        // gives 32 and height 40 gives 52.
        this.height = Math.max(32, 12 + height);
        this.halfHeight = this.height / 2;
        switch (this.state) {
            case STATE_APPEAR_POP /*1*/:
                // Starts half a bubble below the screen's bottom edge, so it can slide up.
                this.y = GameScreen.refHeight + this.halfHeight;
                break;
            case STATE_APPEAR /*2*/:
                // Starts half a bubble above its resting centre, so it slides down.
                this.y = this.centerY - this.halfHeight;
                this.openWidth = 0;
                break;
            case STATE_FLASH /*3*/:
                this.y = this.centerY;
                this.openWidth = 0;
                break;
            case STATE_DONE /*4*/:
                this.y = this.centerY;
                this.openWidth = this.width;
                break;
            default:
                break;
        }
        this.leftImage = Image.createImage(16, this.height);
        this.rightImage = Image.createImage(16, this.height);
        this.bodyImage = Image.createImage(width, this.height);
        int y = 0;
        this.leftImage.getGraphics().drawImage(tileImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        y = tileImages[0].getHeight();
        // Steps one pixel per pass, drawing the centre tile height-32 times so the tiles overlap
        // into a solid column; the bottom corner lands just below the last one.
        for (int i = 0; i < this.height - 32; i++) {
            this.leftImage.getGraphics().drawImage(tileImages[3], 0, y, Graphics.TOP | Graphics.LEFT);
            y++;
        }
        this.leftImage.getGraphics().drawImage(tileImages[4], 0, y, Graphics.TOP | Graphics.LEFT);
        int y2 = tileImages[0].getHeight();
        this.rightImage.getGraphics().drawImage(tileImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < this.height - 32; i++) {
            this.rightImage.getGraphics().drawImage(tileImages[3], 0, y2, Graphics.TOP | Graphics.LEFT);
            y2++;
        }
        this.rightImage.getGraphics().drawImage(tileImages[6], 0, y2, Graphics.TOP | Graphics.LEFT);
        // Repeats the top and bottom edge tiles one more time than width/16, stepping by each
        // tile's own width.
        for (int i = 0; i < (width / 16) + 1; i++) {
            this.bodyImage.getGraphics().drawImage(tileImages[1], i * tileImages[1].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            this.bodyImage.getGraphics().drawImage(tileImages[5], tileImages[5].getWidth() * i, this.height - tileImages[5].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        this.bodyImage.getGraphics().setColor(0, 153, 0);
        this.bodyImage.getGraphics().fillRect(0, tileImages[1].getHeight(), width, (this.height - tileImages[1].getHeight()) - tileImages[5].getHeight());
        // The icon is bottom-centred, 6 px above the bubble's resting bottom.
        this.iconY = (this.centerY + this.halfHeight) - 6;
    }

    public final void draw(Graphics g, boolean redraw) {
        // Slide the bubble into place, then widen it until fully open
        if (this.state == STATE_APPEAR) {
            // Moves at least 1 px, or a quarter of the remaining gap: centerY 100 and y 80 give y
            // 85.
            this.y += Math.max(1, (this.centerY - this.y) / 4);
            if (this.y >= this.centerY) {
                this.y = this.centerY;
                this.state = STATE_FLASH;
            }
        } else if (this.state == STATE_APPEAR_POP) {
            // The same easing upward: y 200 and centerY 100 give a step of -25.
            this.y += Math.min(-1, (this.centerY - this.y) / 4);
            if (this.y <= this.centerY) {
                this.y = this.centerY;
                this.state = STATE_FLASH;
            }
        } else if (this.state == STATE_FLASH) {
            if (this.openWidth < this.width) {
                // Widens by at least 2 px, or a quarter of what is left: a width of 120 goes 0,
                // 30, 52, 69.
                this.openWidth += Math.max(2, (this.width - this.openWidth) / 4);
            }
            if (this.openWidth >= this.width) {
                this.openWidth = this.width;
                this.state = STATE_DONE;
            }
        }
        int halfOpen = this.openWidth / 2;
        // The side strips sit just outside the opened span.
        g.drawImage(this.leftImage, this.anchorX - halfOpen, this.y, Graphics.RIGHT | Graphics.VCENTER);
        g.drawImage(this.rightImage, this.anchorX + halfOpen, this.y, Graphics.LEFT | Graphics.VCENTER);
        if (this.state >= STATE_FLASH) {
            int x = 0;
            int line = 0;
            int end = 0;
            // The body is painted only on a redraw; the clip trims it to the opened span.
            if (redraw) {
                g.setClip(this.anchorX - halfOpen, this.y - this.halfHeight, this.openWidth, this.height);
                g.drawImage(this.bodyImage, this.anchorX - halfOpen, this.y - this.halfHeight, Graphics.TOP | Graphics.LEFT);
            }
            if (this.icon != null) {
                g.drawImage(this.icon, this.anchorX, this.iconY, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (this.state == STATE_DONE && this.text != null) {
                // Insets the clip 6 px at top and bottom so the text stays off the border.
                g.setClip(this.anchorX - halfOpen, (this.y - this.halfHeight) + 6, this.openWidth, this.height - 12);
                if (redraw) {
                    // Redraw every line typed so far
                    x = this.textX;
                    this.charY = this.textY;
                    // Walks the lines up to the cursor; the current line is drawn only up to
                    // charIndex.
                    while (end < this.charIndex) {
                        end = Math.min(this.lineEnds[line], this.charIndex);
                        // Draws a row only if its offset from the bubble top lies between
                        // -scrollStep and height minus scrollStep.
                        if (this.charY + this.scrollOffset + (-this.y) + this.halfHeight >= (-GameScreen.scrollStep) && this.charY + this.scrollOffset + (-this.y) + this.halfHeight <= this.height - GameScreen.scrollStep) {
                            GameScreen.drawText(g, this.text.substring(this.lineStarts[line], end), x, this.charY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                        }
                        // Steps down a row only after a line is drawn to its end, and never past
                        // the last line.
                        if (line < this.lineCount - 1 && end == this.lineEnds[line]) {
                            this.charY += GameScreen.scrollStep;
                            line++;
                        }
                    }
                } else if (this.charIndex < this.text.length() - 1) {
                    // Without a redraw, draws only the character under the cursor and then
                    // advances it; typing stops once charIndex reaches length-1.
                    if (this.charIndex < this.lineEnds[this.lineIndex]) {
                        if (this.charY + this.scrollOffset + (-this.y) + this.halfHeight >= (-GameScreen.scrollStep) && this.charY + this.scrollOffset + (-this.y) + this.halfHeight <= this.height - GameScreen.scrollStep) {
                            GameScreen.drawChar(g, this.text.charAt(this.charIndex), this.charX, this.charY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    typeNextChar();
                }
            }
            g.setClip(0, 0, GameScreen.refWidth, GameScreen.refHeight);
        }
    }

    // Splits the text into lines that fit the bubble width
    private final void wrapText() {
        // startIndex opens the current line; spaceIndex is the last break point that still fit,
        // and -1 means there is none.
        int startIndex = 0;
        int spaceIndex = 0;
        int i = 0;
        int length = this.text.length();
        int lineNum = 0;
        this.lineCount = 0;
        while (i < length - 1) {
            char c = this.text.charAt(i);
            // Advances i to the next space or newline, or to the last index.
            while (c != ' ' && c != '\n' && i < length - 1) {
                i++;
                c = this.text.charAt(i);
            }
            int stringLength = GameScreen.textWidth(this.text.substring(startIndex, i));
            // A newline closes the line there if the text before it fits; the newline itself is
            // skipped.
            if (c == '\n' && stringLength < this.width) {
                spaceIndex = -1;
                this.lineStarts[lineNum] = startIndex;
                this.lineEnds[lineNum] = i;
                i++;
                startIndex = i;
                lineNum++;
                this.lineCount++;
                continue;
            }
            // The word fits, so remember this space and try extending the line by the next word.
            if (stringLength < this.width && i < length - 1) {
                spaceIndex = i;
                i++;
                continue;
            }
            if (stringLength > this.width) {
                if (spaceIndex == -1) {
                    spaceIndex = startIndex;
                }
                // The text from the break point to i is wider than the box on its own, so i2 walks
                // from that point until the line from startIndex reaches the width, breaking
                // mid-word there.
                if (GameScreen.textWidth(this.text.substring(spaceIndex, i)) > this.width) {
                    int i2 = spaceIndex;
                    while (GameScreen.textWidth(this.text.substring(startIndex, i2)) < this.width && i2 < length - 1) {
                        i2++;
                    }
                    i = i2;
                    spaceIndex = -1;
                } else {
                    // Breaks at the remembered space. The i++ below skips that space, so the next
                    // line starts after it. A hard break skips nothing.
                    i = spaceIndex;
                    spaceIndex = -1;
                }
            }
            // Reached when the text does not fit, at the end of the text, or when the width
            // exactly equals width; the line ends at i, exclusive.
            this.lineStarts[lineNum] = startIndex;
            this.lineEnds[lineNum] = i;
            if (this.text.charAt(i) == ' ' || this.text.charAt(i) == '\n') {
                i++;
            }
            startIndex = i;
            lineNum++;
            this.lineCount++;
        }
    }

    private final void typeNextChar() {
        // At the end of the current line, jump to the next line's start and reset charX; on the
        // last line the cursor stays put.
        if (this.charIndex >= this.lineEnds[this.lineIndex]) {
            if (this.lineIndex < this.lineCount - 1) {
                this.lineIndex++;
                this.charIndex = this.lineStarts[this.lineIndex];
                // There is no row step when the next line starts at index 0 or 1.
                if (this.charIndex - 1 > 0) {
                    this.charY += GameScreen.scrollStep;
                }
                this.charX = this.textX;
            }
        } else {
            this.charX += GameScreen.charAdvance;
            this.charIndex++;
        }
    }
}
