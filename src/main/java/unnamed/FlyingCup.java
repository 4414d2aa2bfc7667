package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A picked cup flying up off the screen; the canvas moves it. It keeps a place and an image as
 * a coin does.
 */
public class FlyingCup extends Coin {

    /**
     * Being a Coin, a flying cup can be passed wherever a Coin is taken.
     */
    public FlyingCup(int x, int y, Image image) {
        super(x, y, image);
    }
}
