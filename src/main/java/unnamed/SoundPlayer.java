package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Plays a sound resource. Where the phone cannot play it, the error is printed and the game goes on.
 */
public class SoundPlayer {

    /** Content types by the type number load takes: 1 MIDI, 2 WAV. */
    private static final String[] CONTENT_TYPES = {"audio/midi", "audio/x-wav"};

    public Player player;
    private MIDlet midlet;

    public SoundPlayer(MIDlet midlet) {
        this.midlet = midlet;
    }

    public void load(String path, int type) {
        try {
            if (player != null) {
                // The previous player is closed before a new one is made, so two are never held.
                player.close();
            }
            // A type other than 1 or 2 throws ArrayIndexOutOfBoundsException, caught below.
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream(path), CONTENT_TYPES[type - 1]);
            player.realize();
        } catch (Exception e) {
            e.printStackTrace();
            // After any failure the player is null, so play does nothing.
            player = null;
        }
    }

    /**
     * Plays the player passed in, not necessarily the field. A count of -1 loops until stopped; 0
     * throws, and is caught below.
     */
    public void play(int times, Player player) {
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(times);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
