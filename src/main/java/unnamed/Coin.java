package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A coin the canvas draws where it lies.
 */
public class Coin {

    /**
     * Public fields with no checks; the canvas reads and changes them directly.
     */
    public int x;
    public int y;
    public Image image;

    public Coin(int x, int y, Image image) {
        this.x = x;
        this.y = y;
        this.image = image;
    }
}
