package com.sensiblemobiles.TrickyCup;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it makes the main canvas and shows it, and the game canvas comes back to it.
 */
public class TrickyCup extends MIDlet {

    public static TrickyCup midlet;
    public static Display display;
    /** Handed to the ad SDK. */
    public static boolean isRFWP;
    /** What a finished full-screen ad leads to; the game canvas sets 2 on every frame. */
    public int fulladSkipAction;
    public MenuCanvas mainCanvas;

    public TrickyCup() {
        // The statics are set here, before startApp, so any canvas can reach the display.
        midlet = this;
        display = Display.getDisplay(this);
    }

    /** The Nokia Asha 501 has a BACK command in place of the drawn back button. */
    public static boolean isNokiaAsha501() {
        String platform = System.getProperty("microedition.platform");
        // The property can be null; "Nokia501/14.0.4" matches by its prefix.
        return platform != null && platform.startsWith("Nokia501");
    }

    public void callMainCanvas() {
        display.setCurrent(mainCanvas);
    }

    protected void startApp() {
        // startApp runs again when the MIDlet is resumed; the existing main canvas is kept, not
        // rebuilt.
        if (mainCanvas == null) {
            mainCanvas = new MenuCanvas(this);
        }
        callMainCanvas();
    }

    protected void pauseApp() {
        // the canvases keep their state until the MIDlet is resumed
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
