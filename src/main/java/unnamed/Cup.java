package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A cup on the table. A new cup stands lifted above its slot so the coin under it shows, then is
 * lowered onto the slot, and from then on the canvas moves it through move and animate.
 */
public class Cup {

    /** Frames a new cup stays lifted, about a second at the canvas's 10 ms repaint. */
    private static final int LIFT_FRAMES = 100;
    /**
     * Frames the lowering takes: with lowerBy 50 the cup drops 5 px a frame.
     */
    private static final int LOWER_FRAMES = 10;
    private static Random random = new Random();

    public int x;
    public int y;
    public Image image;
    public boolean moving;
    /** Place on a circle of 32 steps for animate: 4 up-left of its centre, 12 up-right, 20 down-right, 28 down-left. */
    public int frame;
    public int progress;
    private int liftedY;
    private int lowerBy;
    private int lowerTicks;
    private int radius;
    private int centerX;
    private int centerY;

    public Cup(int screenWidth, int screenHeight, int x, int y) {
        this.x = x;
        this.y = y;
        // CupGameCanvas.instance must be set before any cup is built, since its image is read
        // here.
        image = CupGameCanvas.instance.cupImage;
        // The starting y is the lifted place; the slot is lowerBy below it.
        liftedY = y;
        // the slot is an eighth of the screen lower: 50 px on 240x400
        lowerBy = screenHeight / 8;
        // half the distance between a back slot and the front slot below it
        int dx = percentOf(screenWidth, 15);
        int dy = percentOf(screenHeight, 10);
        // On 240x400, dx 36 and dy 40 give sqrt(2896) = 53.8, cut to 53, then halved to 26.
        radius = (int) Math.sqrt(dx * dx + dy * dy) / 2;
    }

    /** Draws the cup; a new one is kept lifted, then lowered onto its slot. */
    public void draw(Graphics g) {
        // The counter stops at 110, so after landing draw no longer sets y and move and animate
        // own the position.
        if (lowerTicks < LIFT_FRAMES + LOWER_FRAMES) {
            lowerTicks++;
            if (lowerTicks > LIFT_FRAMES) {
                // At tick 101 the cup is 5 px below liftedY, at tick 110 the full 50 px, on its
                // slot.
                y = liftedY + lowerBy * (lowerTicks - LIFT_FRAMES) / LOWER_FRAMES;
                if (lowerTicks == LIFT_FRAMES + LOWER_FRAMES) {
                    // Set in the one frame the cup lands; every cup sets it as it lands.
                    CupGameCanvas.instance.swapping = true;
                }
            }
        }
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** One step of a slide within a row. */
    public void move(int dx) {
        x += dx;
        // progress only counts steps; the caller decides when a slide is over.
        progress++;
    }

    /** One step of a swap between the rows, round the midpoint of the two cups. */
    public void animate() {
        // progress must be 0 at the start of each swap, or the centre of the last swap is used
        // again.
        if (progress == 0) {
            // The centre lies radius away in the direction frame gives, so the next line puts the
            // cup back at its start, give or take rounding.
            centerX = x + (int) (radius * Math.cos(frame * Math.PI / 16));
            centerY = y + (int) (radius * Math.sin(frame * Math.PI / 16));
        }
        // frame is never wrapped; cos and sin repeat every 32 steps, so any count works.
        frame++;
        progress++;
        x = centerX - (int) (radius * Math.cos(frame * Math.PI / 16));
        y = centerY - (int) (radius * Math.sin(frame * Math.PI / 16));
    }

    public static int percentOf(int value, int percent) {
        // Integer arithmetic rounds down: 15 percent of 240 is 36.
        return value * percent / 100;
    }

    /** A copy of the image at the given size, keeping its transparency. */
    public static Image scaleImage(Image source, int width, int height) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] sourcePixels = new int[sourceWidth * sourceHeight];
        source.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Nearest pixel, no blending: a 480-row source scaled to 240 rows takes every
                // second row. row * sourceHeight / height stays below sourceHeight, so the index
                // stays in range.
                pixels[row * width + col] = sourcePixels[(row * sourceHeight / height) * sourceWidth + col * sourceWidth / width];
            }
        }
        // processAlpha true keeps the source's alpha.
        return Image.createRGBImage(pixels, width, height, true);
    }

    /** From min up to but not including max. */
    public static int randomInt(int min, int max) {
        // max must be greater than min, since nextInt throws for a bound of 0 or less;
        // randomInt(0, 3) gives 0, 1 or 2.
        return min + random.nextInt(max - min);
    }
}
