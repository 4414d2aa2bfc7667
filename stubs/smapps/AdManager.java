// Stand-in for the ad SDK's ad manager (smapps). It shows no ad: the bars take no room and the
// full-screen ad is over at once, so each screen change that waits on it goes straight on.
package smapps;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdManager {

    /** What the last full-screen ad ended with. */
    public static int lastResult;

    public static AdManager create(MIDlet midlet, int width, int height, AdListener listener, Canvas canvas,
            boolean isRFWP) {
        return new AdManager();
    }

    public int getTopHeight() {
        return 0;
    }

    public int getBottomHeight() {
        return 0;
    }

    public void select(boolean top, boolean bottom) {
        // no ad bar to select
    }

    public void keyPressed(int keyCode) {
        // no selected ad to open
    }

    public void pointerPressed(int x, int y) {
        // no ad bar to tap
    }

    public void setAutoRefresh(boolean autoRefresh) {
        // no ad to refresh
    }

    public void setFullScreen(boolean fullScreen) {
        // no full-screen ad to show
    }

    public void paint(Graphics g, int x, int y) {
        // the ad bars are empty and take no room
    }

    /** Answers whether a full-screen ad is still showing: never. */
    public boolean paintFullScreen(Graphics g) {
        return false;
    }
}
