// Stand-in for the ad SDK's controller (smapps) that the main canvas holds: it holds no trial time
// and keeps the result of an ad it is handed.
package smapps;

public class AdController {

    /** The trial's times; the stand-in holds none. */
    public long[] trialTimes = new long[1];

    public void onAdResult(int result) {
        AdManager.lastResult = result;
    }
}
