/*
 * Plays short audio clips through MMAPI players, chosen by event id after load has read every clip
 * and its event ids from a stream. Clip data and one cached Player per clip sit in static arrays
 * indexed from 1. Only one clip is current, so starting a different clip closes the one before. A
 * clip whose player cannot be built or started has its data cleared and stays silent from then on.
 * Sound can be turned off or set to one of three volume levels through the option methods.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    public static final byte[] volumeLevels = new byte[]{33, 66, 100};
    /**
     * Indexed by the last byte of each clip's data to build its audio/ content type.
     */
    private static final String[] mimeSubtypes = new String[]{"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
    private static int volume = 100;
    public static boolean soundEnabled = true;
    public static int eventOffset = 0;
    private static int[] eventToSound;
    private static int[] loopCounts;
    private static Object[] soundData;
    private static Player[] players;
    private static int[] playingSound;
    private static int currentSound = -1;

    /**
     * Returns 0 when sound is off, or else the 1-based position of the first level not below
     * volume. Volume 66 gives option 2.
     */
    public static final int getSoundOption() {
        if (!soundEnabled) {
            return 0;
        } else {
            for (int index = 0; index < volumeLevels.length; ++index) {
                if (volume <= volumeLevels[index]) {
                    return index + 1;
                }
            }

            return 0;
        }
    }

    /**
     * Option 0 turns sound off and stops the current clip. Options 1 to 3 turn it on at the
     * matching level.
     */
    public static final void setSoundOption(int option) {
        if (option == 0) {
            if (soundEnabled) {
                soundEnabled = false;
                stopSound();
            }
        } else {
            soundEnabled = true;
            volume = volumeLevels[option - 1];
        }

    }

    public static final void playSound(int eventID) {
        if (soundEnabled) {
            // eventOffset is added first. Unmapped events point at clip 0, whose data load never
            // sets, so they play nothing.
            eventID += eventOffset;
            int sound = eventToSound[eventID];
            if (soundData[sound] == null) {
            } else {
                if (currentSound >= 0 && sound != currentSound) {
                    stopSound();
                }

                Player player = createPlayer(sound);
                if (player == null) {
                    // A clip whose player cannot be built is disabled by clearing its data.
                    soundData[sound] = null;
                } else {
                    // A failed prefetch is ignored and start is still tried. A failed start closes
                    // the player and disables the clip.
                    try {
                        player.prefetch();
                    } catch (Exception ignore) {
                    }

                    try {
                        player.start();
                    } catch (Exception e) {
                        closePlayer(sound);
                        soundData[sound] = null;
                        return;
                    }

                    currentSound = sound;
                }
            }
        }
    }

    /**
     * Reuses the cached player if there is one. Otherwise it builds a player from every byte but
     * the last, realizes it and sets the clip's loop count before caching it. On any failure the
     * partly built player is closed and null is returned.
     */
    private static Player createPlayer(int sound) {
        if (players[sound] != null) {
            return players[sound];
        } else {
            Player player = null;
            // the last byte of the data selects the MIME subtype
            byte[] data = (byte[]) soundData[sound];
            ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length - 1);

            try {
                player = Manager.createPlayer(bais, "audio/" + mimeSubtypes[data[data.length - 1]]);
                player.realize();
                player.setLoopCount(loopCounts[sound]);
                players[sound] = player;
            } catch (Exception e) {
                if (player != null) {
                    try {
                        player.close();
                    } catch (Exception ignore) {
                    }

                    player = null;
                }
            }

            return player;
        }
    }

    public static final void stopSound() {
        if (currentSound >= 0) {
            closePlayer(currentSound);
            currentSound = -1;
        }
    }

    /**
     * Each step has its own try, so a failure in stop or deallocate still lets the player close
     * and the cache slot be cleared.
     */
    private static void closePlayer(int sound) {
        Player player;
        if ((player = players[sound]) == null) {
        } else {
            try {
                player.stop();
            } catch (Exception ignore) {
            }

            try {
                player.deallocate();
            } catch (Exception ignore) {
            }

            try {
                player.close();
            } catch (Exception ignore) {
            }

            players[sound] = null;
            playingSound[sound] = -1;
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    /**
     * Reads a short clip count, then for each clip: a skipped byte, a short n, n + 1 data bytes
     * ending in the type byte, a short event count with one byte per event id, and a skipped
     * trailing short. Slot 0 of every array is left unused.
     */
    public static final void load(DataInputStream stream) throws IOException {
        eventToSound = new int[8];
        int soundCount;
        soundData = new Object[(soundCount = stream.readShort()) + 1];
        loopCounts = new int[soundCount + 1];
        playingSound = new int[soundCount + 1];
        players = new Player[soundCount + 1];
        for (int index = 1; index <= soundCount; ++index) {
            stream.readByte();
            byte[] data = new byte[stream.readShort() + 1];
            stream.readFully(data);
            soundData[index] = data;
            loopCounts[index] = 1;
            playingSound[index] = -1;
            int eventCount = stream.readShort();
            while (eventCount-- > 0) {
                byte eventId = stream.readByte();
                eventToSound[eventId] = index;
                // Events 0 to 7 make the clip loop without end (-1 to setLoopCount), and other
                // events make it play once. When a clip has several events, the last one read
                // decides.
                int loopCount = eventId >= 0 && eventId <= 7 ? -1 : 1;
                loopCounts[index] = loopCount;
            }

            stream.readShort();
        }

    }
}
