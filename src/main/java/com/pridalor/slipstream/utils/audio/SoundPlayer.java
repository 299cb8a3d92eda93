/*
 * Plays the sound effects held in Assets.sound, indexed by the constants below, and scales every
 * volume by the sound volume setting. An effect can play at once or be queued with a delay; update
 * must run each frame to count delays down and fire them, and initialize must create the queue
 * before anything is queued. Most other methods forward to a libGDX Sound and take the instance id
 * that playSound returned.
 */
package com.pridalor.slipstream.utils.audio;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Settings;
import com.badlogic.gdx.audio.Sound;

import java.util.Iterator;
import java.util.LinkedList;

public class SoundPlayer {

    //basic sounds
    public final static int TRANSITION = 0;
    public final static int CURSOR_MOVE = 1;
    public final static int CURSOR_CONFIRM = 2;
    public final static int CURSOR_CANCEL = 3;

    //player engine
    public final static int ENGINE_START = 4;
    public final static int ENGINE = 5;
    public final static int SCREECH = 6;
    public final static int BUMP1 = 7;
    public final static int BUMP2 = 8;
    public final static int BUMP3 = 9;
    public final static int CRASH = 10;

    //race sfx
    public final static int CHECKPOINT = 11;
    public final static int COUNTDOWN_321 = 12;
    public final static int COUNTDOWN_GO = 13;
    public final static int SLOW_TAKEOVER = 14;
    public final static int FAST_TAKEOVER1 = 15;
    public final static int FAST_TAKEOVER2 = 16;
    public final static int TAPE_SWITCH1 = 17;
    public final static int TAPE_SWITCH2 = 18;

    //menu sfx
    public final static int ACHIEVEMENT = 19;

    //unique sfx
    public final static int SLIPSTREAM = 20;

    /**
     * Pending delayed effects, each counted down by update.
     */
    private static LinkedList<SoundTask> queue;

    /**
     * One delayed playback; only its delay changes after construction.
     */
    private static class SoundTask {

        public final int id;
        public final float volume;
        public final float pitch;
        public final float pan;
        public final boolean unique;
        private float delay;

        public SoundTask(int id, float volume, float pitch, float pan, float delay, boolean unique) {
            this.id = id;
            this.volume = volume;
            this.pitch = pitch;
            this.pan = pan;
            this.delay = delay;
            this.unique = unique;
        }

        /**
         * Returns true once the remaining delay reaches zero or below; delay uses the same unit as
         * dt.
         */
        public boolean update(float dt) {
            delay -= dt;
            if(delay <= 0) return true;
            return false;
        }
    }

    public static void initialize() {
        queue = new LinkedList<>();
    }

    public static void update(float dt) {
        if(queue.size() > 0) {
            // Removing through the iterator lets fired tasks leave the list mid-loop without a
            // ConcurrentModificationException.
            Iterator<SoundTask> iter = queue.iterator();
            while(iter.hasNext()) {
                SoundTask st = iter.next();
                if(st.update(dt)) {
                    // Queued effects never loop. Example: a delay of 0.5 with dt 0.016 fires on
                    // the 32nd update.
                    playSound(st.id, st.volume, st.pitch, st.pan, false, st.unique);
                    iter.remove();
                }
            }
        }
    }

    public static void queueSound(int id, float volume, float pitch, float pan, float delay, boolean unique) {
        queue.add(new SoundTask(id, volume, pitch, pan, delay, unique));
    }

    public static void clearQueue() {
        queue.clear();
    }

    public static void queueSound(int id, float delay, boolean unique) {
        queueSound(id, 1.0f, 1.0f, 0.0f, delay, unique);
    }

    public static long playSound(int id, float volume, float pitch, float pan, boolean loop, boolean unique) {
        // unique stops every playing instance of this effect first, so it never overlaps itself.
        if(unique) Assets.sound[id].stop();
        // Returns the libGDX instance id that the stop, pause, pitch and volume methods below
        // take; pan 0 is centred and pitch 1 is unchanged.
        if(loop) return Assets.sound[id].loop(volume * getVolume(), pitch, pan);
        else return Assets.sound[id].play(volume * getVolume(), pitch, pan);
    }

    public static long playSound(int id, boolean loop, boolean unique) {
        return playSound(id, 1.0f, 1.0f, 0.0f, loop, unique);
    }

    public static long playSound(int id, float volume, boolean unique) {
        return playSound(id, volume, 1.0f, 0.0f, false, unique);
    }

    public static long playSound(int id) {
        return playSound(id, 1.0f, 1.0f, 0.0f, false, false);
    }

    public static void stopSound(int type, long id) {
        // Stops one instance; the overload below stops every instance of the effect.
        Assets.sound[type].stop(id);
    }

    public static void stopSound(int type) {
        Assets.sound[type].stop();
    }

    public static void stopSound() {
        for(Sound s : Assets.sound) s.stop();
    }

    public static void pauseSound(int type, long id) {
        Assets.sound[type].pause(id);
    }

    public static void unpauseSound(int type, long id) {
        Assets.sound[type].resume(id);
    }

    public static void setPitch(int type, long id, float pitch) {
        Assets.sound[type].setPitch(id, pitch);
    }

    public static void setVolume(int type, long id, float volume) {
        // Scaled like playSound, so passing 1 restores the settings level.
        Assets.sound[type].setVolume(id, volume * getVolume());
    }

    private static float getVolume() {
        // A setting of 10 gives full volume.
        return Settings.get(Settings.Key.SOUNDVOLUME) / 10.0f;
    }
}
