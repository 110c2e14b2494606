/*
 * Plays a MIDI resource from the jar through the MIDP media API, keeping one player at a time.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {
    public void play(String resource){
        try {             
                // Closing the previous player first stops overlapping playback and releases its
                // resources.
                if (player != null) player.close ();
                player = Manager.createPlayer (getClass().getResourceAsStream(resource), "audio/midi");
                player.realize ();
                player.start ();
        } catch (Exception e) {
            System.out.println("Sound_play_constructor_exc "+e.toString());
        }
    }
    private Player player;
}
