package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Repaints a canvas each time the timer runs it.
 */
public class RepaintTask extends TimerTask {

    private Canvas canvas;

    public RepaintTask(Canvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        // repaint only asks for a paint; the canvas paints later on the display's thread.
        canvas.repaint();
    }
}
