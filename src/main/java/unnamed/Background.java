/*
 * Loads the game's table picture once and keeps a copy scaled to the screen as the only entry of
 * frames; resize replaces that copy.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The table drawn behind the cups, scaled to the screen.
 */
public class Background {

    public Image[] frames = new Image[1];
    private Image picture;

    /**
     * Takes height first but passes width, then height, to resize.
     */
    public Background(int screenHeight, int screenWidth) {
        try {
            picture = Image.createImage("/res/game/background.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        resize(screenWidth, screenHeight);
    }

    public void resize(int width, int height) {
        frames[0] = Cup.scaleImage(picture, width, height);
    }
}
