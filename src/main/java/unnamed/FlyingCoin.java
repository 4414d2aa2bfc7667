package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A picked cup flying up off the screen; the canvas moves it.
 */
public class FlyingCoin extends Coin {

    public FlyingCoin(int x, int y, Image image) {
        super(x, y, image);
    }
}
