package com.sensiblemobiles.TrickyCup;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Cup;
import unnamed.CupGameCanvas;

/**
 * The main canvas: its background and a prompt. A key or a tap opens a new game.
 */
public class MenuCanvas extends Canvas {

    public static boolean soundEnabled = true;
    public static Image backgroundImage;
    /** True when the game was opened by a tap, so no key highlight is drawn. */
    public static boolean touchMode;
    public static smapps.AdController adController = new smapps.AdController();
    private TrickyCup midlet;

    public MenuCanvas(TrickyCup midlet) {
        // Full-screen mode is set first so that getWidth and getHeight below give the full-screen
        // size the background is scaled to.
        setFullScreenMode(true);
        this.midlet = midlet;
        try {
            backgroundImage = Cup.scaleImage(Image.createImage("/res/menu/background.png"), getWidth(), getHeight());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after a score is saved so the canvas is drawn again.
     */
    public void reload() {
        repaint();
    }

    protected void paint(Graphics g) {
        g.drawImage(backgroundImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(255, 255, 255);
        // With BASELINE at half the height, the prompt sits just above the centre line of the
        // screen.
        g.drawString("Press any key / touch to play", getWidth() / 2, getHeight() / 2,
                Graphics.BASELINE | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        // Set before the game canvas is built, so the new canvas already sees how it was opened.
        touchMode = false;
        openGame();
    }

    protected void pointerPressed(int x, int y) {
        touchMode = true;
        openGame();
    }

    /** A new game canvas each time: an old one may be left unable to start. */
    private void openGame() {
        TrickyCup.display.setCurrent(new CupGameCanvas(midlet));
    }
}
