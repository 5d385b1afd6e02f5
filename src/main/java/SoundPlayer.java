/*
 * Plays MIDI clips through MMAPI with one shared Player at a time. loadClip fills the five
 * MidiVolumeFilter slots, and initVolumes must run before applyVolume. playSound stops the current
 * sound, builds a Player from the clip's stream and starts it, registering the single constructed
 * instance as listener. All state is static, and playSound and stopSound are synchronized on the
 * class.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    public static Player player = null;
    public static int currentSoundId = -1;
    public static int loopCount = 0;
    /**
     * Id last started or asked for; playSound won't restart it while the player is still running.
     */
    public static int requestedSoundId = -1;
    public static int loopedSoundId = -1;
    public static MidiVolumeFilter[] soundClips = new MidiVolumeFilter[5];
    /**
     * Percent volumes for six levels; applyVolume indexes this by level, so the level must be 0 to
     * 5.
     */
    public static int[] volumeLevels;
    public static int soundMode = 2;
    public static boolean soundMuted = false;
    public static SoundPlayer instance;

    public SoundPlayer() {
        instance = this;
    }

    public static void initVolumes() {
        volumeLevels = new int[6];
        volumeLevels[0] = 0;
        volumeLevels[1] = 10;
        volumeLevels[2] = 35;
        volumeLevels[3] = 50;
        volumeLevels[4] = 70;
        volumeLevels[5] = 100;
    }

    public static void applyVolume(int level) {
        for (int i = 0; i < 5; i++) {
            if (soundClips[i] != null) {
                StringBuffer sb = new StringBuffer("VOLUME ");
                sb.append(volumeLevels[level]).append(" change for snd ").append(i);
                soundClips[i].applyVolume(volumeLevels[level]);
            }
        }
    }

    public static void loadClip(int id) {
        soundClips[id] = new MidiVolumeFilter(Resources.getSoundData((byte) 1, id));
    }

    public static synchronized void playSound(int soundId, int loops) {
        if (soundMuted) return;
        // With sound off, only remember the request.
        if (soundMode == 0) {
            requestedSoundId = soundId;
            currentSoundId = soundId;
            loopCount = loops;
            return;
        }
        if (soundId < 0) {
            requestedSoundId = soundId;
            stopSound();
            return;
        }
        if (soundId == requestedSoundId && player != null && player.getState() == Player.STARTED) return;
        try {
            stopSound();
            currentSoundId = soundId;
            loopCount = loops;
            // The ids and loop count are still recorded, though no player is created.
            if (GameMain.soundDisabled) return;
            player = Manager.createPlayer(soundClips[soundId].openStream(), "audio/midi");
            player.realize();
            player.prefetch();
            player.addPlayerListener(instance);
            // Under MMAPI, -1 loops without end; with 0 the count is left at a single play.
            if (loops != 0) {
                player.setLoopCount(loops);
                loopedSoundId = soundId;
            }
            player.start();
            requestedSoundId = soundId;
        } catch (Exception e) {
            StringBuffer sb = new StringBuffer("playSound . ");
            sb.append(e.toString());
            e.printStackTrace();
        }
        // This is set even if creating the player failed, because the catch falls through.
        if (loops == -1) GameState2.soundStopFlag = true;
    }

    public static synchronized void stopSound() {
        if (currentSoundId == -1) return;
        GameState2.soundStopFlag = false;
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception e) {
            StringBuffer sb = new StringBuffer("stopSound . ");
            sb.append(e.toString());
            e.printStackTrace();
        }
        // An endless loop keeps its id as the current sound after stopping.
        if (loopCount != -1) currentSoundId = -1;
    }

    public static boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }
}
