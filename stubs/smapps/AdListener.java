// Stand-in for the ad SDK's listener interface (smapps): only the calls the game makes.
package smapps;

/**
 * Told by the ad manager when a full-screen ad is over and when its bars want a repaint.
 */
public interface AdListener {

    void onScreenFinished(int result);

    void refresh();
}
