package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {

    /**
     * Indexed by the last byte of each sound's data to build the content type, e.g. 0 gives
     * "audio/midi".
     */
    private static final String[] mimeSubtypes = {
            "midi",
            "x-wav",
            "mpeg",
            "basic",
            "x-tone-seq",
            "x-mid",
            "x-smaf",
            "amr",
            "amr-wb",
    };
    // mapping of events to sounds
    private static int[] slotByEvent;                    // 0 = no sound, 1...n = sound indices (background/sfx)
    private static int[] loopCounts;
    private static Object[] soundData;

    // available sound options, each option corresponds to a certain volume (%)
    public static final byte[] volumeLevels = {
            33,
            66,
            100,
    };

    // current volume, in percent (%)
    private static int volume = 100;

    // sound flag
    public static boolean enabled = true;

    /**
     * Added to every event index in play. The sum must be in 0..5, because slotByEvent has six
     * entries.
     */
    public static int baseIndex;
    private static final int ERROR = -1;

    /**
     * Gets the closest volume index matching the current volume percentage.
     *
     * @return the closest option for the current volume level, or 0 if the sound is disabled
     */
    public final static int getVolumeLevel() {
        if (!enabled) {
            return 0;
        }

        // Returns the first level at or above the volume, counted from 1. E.g. volume 50 gives 2
        // (66%), and a volume above 100 gives 0.
        for (int i = 0; i < volumeLevels.length; ++i) {
            if (volume <= volumeLevels[i]) {
                return i + 1;
            }
        }

        return 0;
    }


    /*
     * Sets the sound option.
     * @param optionIndex an integer between 0 (sound off) and volumeLevels.length (maximum volume)
     */

    public final static void setOption(int optionIndex) {
        new StringBuffer().append("illegal sound option ").append(optionIndex).toString();

        if (optionIndex == 0) {
            if (enabled) {
                enabled = false;
                stopCurrent();
            }
            return;
        }

        enabled = true;
        // Options outside 0..volumeLevels.length throw ArrayIndexOutOfBoundsException. E.g. option
        // 2 sets volume 66. Enabling does not start any sound.
        volume = volumeLevels[optionIndex - 1];
    }

    private static int currentSound = -1;

    private static int[] playState;
    private static Player[] players;


    /*
     * Plays a sound.
     * @param eventIdx the index of the sound event to play
     */
    public static final void play(int eventIdx) {
        if (!enabled) {
            return;
        }
        eventIdx += baseIndex;

        final int sound = slotByEvent[eventIdx];
        // Slot 0 never holds data, so unmapped events return here.
        if ((soundData[sound]) == null) {
            return;            // sound not available for this event
        }
        // The same sound played again keeps its player and is started again without being stopped.
        if ((currentSound >= 0) && (sound != currentSound))            // close previous player
        {
            stopCurrent();
        }

        Player p;
        // Failed creation or start drops the data, so this event stays silent until load runs
        // again.
        if ((p = createPlayer(sound)) == null) {
            soundData[sound] = null;            // delete bad sound data
            return;
        }

        try {
            p.start();
        } catch (Exception e) {
            releasePlayer(sound);
            soundData[sound] = null;            // delete bad sound data
            return;
        }
        // Set only after a successful start, so stopCurrent never releases a player that failed.
        currentSound = sound;
    }

    private static Player createPlayer(int sound) {
        Player p;
        // A cached player is reused after prefetch. A new one is built only on the first play
        // after load or after release.
        if ((p = players[sound]) != null) {
            // player already created
            try {
                // move the sound data to the native player internal buffer
                p.prefetch();
            } catch (Exception e) {
                return null;
            }

            return p;
        }
        // player needs to be created; the last byte of the data is the mime subtype index
        final byte[] data = (byte[]) soundData[sound];
        try {
            // The audio is every byte but the last. E.g. 1201 bytes give 1200 bytes of audio, and
            // the last byte selects the content type.
            p = Manager.createPlayer(new ByteArrayInputStream(data, 0, data.length - 1), new StringBuffer().append("audio/").append(mimeSubtypes[data[data.length - 1]]).toString());

            p.realize();

            p.prefetch();
            // The loop count is set before start, since MMAPI refuses it on a started player, and
            // -1 loops without end. The player is cached only after every step succeeds. On
            // failure it is closed and null is returned.
            p.setLoopCount(loopCounts[sound]);
            players[sound] = p;
        } catch (Exception e) {
            if (p != null) {
                try {
                    p.close();
                } catch (Exception ex) {
                }
                p = null;
            }
        }

        return p;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    /*
     * Stops the playing sound.
     */
    public final static void stopCurrent() {
        if (currentSound >= 0) {
            releasePlayer(currentSound);
            currentSound = -1;
        }
    }

    private static void releasePlayer(int sound) {
        final Player p = players[sound];
        if (p == null) {
            return;
        }

        // Each step has its own try, so a failure in one still lets the others run and the slot
        // always ends cleared.
        try {
            p.stop();
        } catch (Exception ex) {
        }

        try {
            p.deallocate();
        } catch (Exception e) {
        }
        try {
            p.close();
        } catch (Exception ex) {
        }


        players[sound] = null;
        playState[sound] = ERROR;

    }

    // »»»»» methods »»»»»

    /*
     * Loads the sounds and their event mapping from a stream.
     * @param dis the <code>DataInputStream</code> to load the sound data from
     * @throws IOException if any I/O error is thrown by the stream
     */
    public static final void load(DataInputStream dis) throws IOException {
        // Six event slots. An event id outside 0..5 in the stream throws
        // ArrayIndexOutOfBoundsException.
        slotByEvent = new int[6];

        // use index #0 to indicate no sound
        int n;
        // Layout per sound after the count n: one skipped byte, a short length L, L + 1 data bytes
        // ending in the type index, a short count k, k event ids, and one skipped short. Slots run
        // 1..n, and slot 0 stays empty for no sound.
        soundData = new Object[(n = dis.readShort()) + 1];
        loopCounts = new int[n + 1];
        playState = new int[n + 1];
        players = new Player[n + 1];
        for (int i = 1; i <= n; i++) {
            dis.readByte();
            final byte[] data = new byte[(int) dis.readShort() + 1];
            dis.readFully(data);

            soundData[i] = data;
            loopCounts[i] = 1;
            playState[i] = ERROR;

            int k = (int) dis.readShort();

            while (k-- > 0) {
                final byte eventIdx = dis.readByte();			// id
                new StringBuffer().append("illegal eventId = ").append(eventIdx).toString();

                // A later sound mapped to the same event replaces the earlier one.
                slotByEvent[eventIdx] = i;

                // events 0 and 1 loop forever
                loopCounts[i] = ((eventIdx >= 0) && (eventIdx <= 1)) ? -1 : loopCounts[i];
            }

            dis.readShort();
        }


    }

}
