/*
 * Plays short sound clips through the Nokia Sound API from one shared instance. The constructor
 * splits one resource into fixed-length clips and wraps each in a Sound, and the static methods
 * forward to the instance. The volume is static and shared: zero counts as muted, and
 * restoreVolume replays the last requested clip.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

/**
 * Singleton holding one Nokia Sound per clip. The static wrappers do nothing until ensureCreated
 * has run, and again after release.
 */
public final class SoundManager {

    /**
     * Byte length of each clip, in the order the clips sit in the resource; their count sets the
     * number of sounds. Together they take 146 bytes of the buffer.
     */
    private static byte[] clipLengths = new byte[]{29, 25, 60, 16, 16};
    private Sound[] sounds;
    private byte[][] clipData;
    /**
     * The last clip requested, kept even while muted so replay can start it later. -1 means none,
     * and playClip's range check ignores it.
     */
    private int currentClip = -1;

    public static SoundManager instance = null;
    private static int volume = 60;

    static final void ensureCreated() {
        if (instance == null) {
            instance = new SoundManager();
        }
    }

    private SoundManager() {
        clipData = new byte[clipLengths.length][];
        sounds = new Sound[clipLengths.length];
        currentClip = -1;

        try {
            sounds = new Sound[clipLengths.length];
            int n = 0;
            // The fixed buffer must hold at least the 146 bytes of clip data.
            byte buffer[] = new byte[5136];
            ResourceUtil.readResource(buffer, "s");
            // the resource holds all clips back to back
            for (int i = 0; i < sounds.length; i++) {
                clipData[i] = new byte[clipLengths[i]];
                System.arraycopy(buffer, n, clipData[i], 0, clipData[i].length);
                n += clipData[i].length;
                sounds[i] = new Sound(clipData[i], 1);
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static final boolean isEnabled() {
        return volume != 0;
    }

    /**
     * Replays the last requested clip at full volume. With no instance or no clip yet, nothing
     * plays.
     */
    static final void restoreVolume() {
        volume = 60;
    	SoundManager.replay();
    }

    /**
     * Stops the clip before zeroing the volume so it does not keep playing.
     */
    static final void mute() {
        stop();
        volume = 0;
    }

    public static final void stop() {
        if (instance != null) {
            instance.stopCurrent();
        }
    }

    public static final void play(int clip) {
        if (instance != null) {
            instance.playClip(clip);
        }
    }

    public static final void replay() {
    	if (instance != null) {
            instance.playClip( instance.currentClip );
        }
    }

    /**
     * Clearing the instance turns every static wrapper into a no-op until ensureCreated builds a
     * fresh instance, whose currentClip starts at -1.
     */
    public static final void release() {
        if (instance != null) {
            instance.releaseSounds();
            instance = null;
        }
    }

    private void releaseSounds() {
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) {
                // Each sound is stopped and released in its own try, so one failure does not skip
                // the rest.
                try {
                    if (sounds[i] != null) {
                        sounds[i].stop();
                        sounds[i].release();
                    }
                    sounds[i] = null;
                } catch (Exception ex) {
                }
            }
            sounds = null;
        }
    }

    private void playClip(int clip) {
        System.out.println("GameSound.play:" + clip);
        if (sounds != null && clip >= 0 && clip < sounds.length) {
            if (sounds[clip] != null) {
                try {
                    // State 0 means playing in the Nokia Sound API, so a request for the clip
                    // already playing leaves it running instead of restarting it.
                    if (currentClip == clip && sounds[clip].getState() == 0) {
                        return;
                    }

                    stop();
                    // currentClip is set even at zero volume, so restoreVolume can replay it.
                    currentClip = clip;

                    sounds[clip].setGain(volume);
                    if (volume > 0) {
                        // Re-initialises the clip from its bytes before each play, then plays it
                        // once.
                        sounds[clip].init(clipData[clip], 1);
                        sounds[clip].play(1);
                    }
                    System.out.println("volume:" + volume);
                } catch (Exception ex) {
                	ex.printStackTrace();
                }
            }
        }
    }

    private void stopCurrent() {
        if (sounds != null && currentClip >= 0) {
            if (sounds[currentClip] != null) {
                try {
                    sounds[currentClip].stop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the display backlight, light 0 in the Nokia UI API, to full brightness.
     */
    static final void turnOnLights() {
        DeviceControl.setLights(0, 100);
    }
}
