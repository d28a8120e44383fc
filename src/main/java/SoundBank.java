// The sound clips of pack "/3" and the one player that plays them (Game.playSound drives it).
import java.io.ByteArrayInputStream;
import javax.microedition.media.Player;

final class SoundBank {
    /**
     * Clip data, filled by the loader from pack "/3" entries 0 to 14, with the byte size of each.
     * playSound resets a stream before it hands it to a new player.
     */
    static ByteArrayInputStream[] streams;
    static int[] streamSizes;
    // Audio type of each clip: 0 wav, 1 midi, 2 amr, 3 never played. Every clip is a WAV.
    static int[] types = new int[15];
    // The clip the current player was made for, -1 for none.
    static int activeClip = -1;
    static Player player;

    // Stops the current clip but keeps its player, so playing the same clip again resumes it.
    static void pauseClip() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // a machine without sound may fail here; the game goes on
            }
        }
    }

    // Stops and releases the current player.
    static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
        activeClip = -1;
    }

    // Releases the player and the clip data when the MIDlet ends.
    static void stopAll() {
        stop();
        streams = null;
        streamSizes = null;
    }
}
