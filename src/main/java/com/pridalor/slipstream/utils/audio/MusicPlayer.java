/*
 * Plays background music from a shuffled playlist of track ids, all held in static state that
 * initialize must set up before any other call. initialize numbers the music assets into
 * masterTracklist, addToList or buildGamePlaylist fills availableSongs, and playNext pops ids from
 * playStack, refilling it with a fresh shuffle whenever it runs dry. Each finished track calls
 * playNext through its completion listener, so playback carries on by itself. update must run each
 * frame to drive fades and to pause the track while the music volume setting is zero, resuming it
 * when the setting comes back up.
 */
package com.pridalor.slipstream.utils.audio;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Settings;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MusicPlayer {

    /**
     * SONG_NAMES gives display titles for the last entries of this array.
     */
    public final static String[] GAME_SONGS = {"logo_jingle.ogg", "street_sounds.ogg", "get_ready.ogg",
            "main_menu.ogg", "score_screen.ogg", "vapour_menu.ogg", "secret_element.ogg", "romance.ogg", "where_are_you.ogg",
            "victory_royale.ogg", "slipstream.ogg", "gonna_get_it.ogg", "final_pass.ogg", "driving_a_dream.ogg", "no_stop.ogg",
            "neon_delivery.ogg", "out_of_town.ogg", "slipaway.ogg", "top_down_night.ogg", "forgotten_strategy.ogg", "final_pass_alt.ogg"};

    /**
     * Fixed ids for the tracks below GAME_SONG_INDEX, used as keys into masterTracklist.
     */
    public final static int SONG_LOGO_JINGLE = 0;
    public final static int SONG_STREET_SOUNDS = 1;
    public final static int SONG_GET_READY = 2;
    public final static int SONG_MAIN_MENU = 3;
    public final static int SONG_SCORE_SCREEN = 4;
    public final static int SONG_VAPOR_MENU = 5;
    public final static int SONG_SECRET_ELEMENT = 6;
    public final static int SONG_ROMANCE = 7;
    public final static int SONG_WHERE_R_U = 8;
    public final static int SONG_VICTORY_ROYALE = 9;

    public final static String[] SONG_NAMES = {"Slipstream", "Gonna Get It", "Final Pass", "Driving a Dream", "No Stop",
            "Neon Delivery", "Out of Town", "Slipaway", "Top Down Night", "Forgotten Strategy", "Final Pass (ExtentOfTheJam)"};
    /**
     * 21 file names minus 11 titles gives 10, the first id of the in-game tracks.
     */
    public final static int GAME_SONG_INDEX = GAME_SONGS.length - SONG_NAMES.length;

    /**
     * availableSongs holds the ids the player may pick from, playStack the ids queued for the
     * current shuffled pass with the front played next, and masterTracklist maps each id to its
     * music asset key.
     */
    private static ArrayList<Integer> availableSongs;
    private static LinkedList<Integer> playStack;
    private static HashMap<Integer, String> masterTracklist;

    private static final boolean DEBUG = false;

    private static Music nowPlaying;
    /**
     * -1 whenever no track is loaded.
     */
    private static int playingIndex;

    /**
     * internalVolume is the fade multiplier applied on top of the settings volume; targetVolume is
     * the level the fade is heading to.
     */
    private static float internalVolume;
    private static float targetVolume;

    private static boolean tapeSound;
    private static boolean paused;
    /**
     * Set only when update paused because the volume setting is zero, so update never resumes a
     * pause requested elsewhere.
     */
    private static boolean autoPaused;

    private static final float FADE_SPEED = 0.035f;

    public static void initialize() {
        availableSongs = new ArrayList<>();
        playStack = new LinkedList<>();
        paused = false;
        autoPaused = false;
        tapeSound = false;
        internalVolume = 1.0f;
        targetVolume = 1.0f;
        masterTracklist = new HashMap<>();
        int songIndex = 0;
        // Ids run from 0 upward in the order the asset map iterates its entries.
        for(Map.Entry<String, FileHandle> e : Assets.music.entrySet()) {
            masterTracklist.put(songIndex++, e.getKey());
        }
        playingIndex = -1;
    }

    public static void update(float dt) {

        // Moves 3.5% of the remaining gap on each call, whatever dt is; a fade from 1 to 0 takes
        // about 85 calls before the gap drops under 0.05 and snaps.
        internalVolume += (targetVolume - internalVolume) * FADE_SPEED;
        if(Math.abs(targetVolume - internalVolume) < 0.05) {
            internalVolume = targetVolume;
            // A fade that ended in silence stops the track and clears the queue; stop also puts
            // both volumes back to 1, so the next song starts at full level.
            if(internalVolume < 0.01) stop(true);
        }

        // getVolume is the settings level alone, separate from the fade.
        if(getVolume() <= 0) {
            if(!paused) {
                pause(true);
                autoPaused = true;
            }
        } else if(autoPaused) {
            pause(false);
            autoPaused = false;
        }
        updateVolume();
    }

    public static void fadeOut() {
        targetVolume = 0.0f;
    }

    public static void play() {
        playNext();
    }

    public static void manualPlay(int index) {
        // index is a position in availableSongs, not a track id.
        if(index < availableSongs.size()) {
            int s = availableSongs.get(index);
            int prevIndex = -1;
            for(int i = 0; i < playStack.size(); i++)
                if(playStack.get(i).equals(s)) {
                    prevIndex = i;
                    break;
                }
            // Removing an earlier copy from the queue keeps the chosen track from playing twice in
            // this shuffled pass.
            if(prevIndex >= 0) playStack.remove(prevIndex);
            playStack.push(s);
            playNext();
        }
    }

    private static boolean refresh() {
        if(playStack.isEmpty()) {
            // Returns false only when nothing is queued and there is nothing to queue.
            if(availableSongs.isEmpty()) return false;
            // Example: available ids [10, 11, 12] refill the queue in some shuffled order such as
            // [12, 10, 11].
            playStack.addAll(availableSongs);
            Collections.shuffle(playStack);
            return true;
        }
        return true;
    }

    public static void playNext() {
        if(refresh()) play(playStack.pop());
        else stop(false);
    }

    private static void play(int songId) {
        // stop disposes the old Music and sets playingIndex to -1 before the new one is created.
        if(nowPlaying != null) stop(false); //reset before playing a new song
        // Clears the paused flag so a new song never starts out paused.
        pause(false);
        autoPaused = false;
        // The tape switch effect plays only after buildGamePlaylist has turned it on, picking one
        // of two effects at random.
        if(tapeSound) SoundPlayer.playSound(Math.random() > 0.5f ? SoundPlayer.TAPE_SWITCH1 : SoundPlayer.TAPE_SWITCH2, getVolume(), false);

        if(songId != playingIndex) {
            nowPlaying = Gdx.audio.newMusic(Assets.music.get(masterTracklist.get(songId)));
            playingIndex = songId;
        }

        nowPlaying.setPosition(0);
        nowPlaying.play();
        // Starts at the plain settings level; the next update applies the fade multiplier.
        nowPlaying.setVolume(getVolume());
        nowPlaying.setLooping(false);
        // Chains the next queued song when this one ends.
        nowPlaying.setOnCompletionListener(music -> playNext());
    }

    /**
     * With no track loaded the flag is forced to false, so paused never refers to a disposed
     * track.
     */
    public static void pause(boolean state) {
        if(nowPlaying != null) {
            paused = state;
            if (paused) nowPlaying.pause();
            else nowPlaying.play();
        } else
            paused = false;
    }

    public static void updateVolume() {
        if(nowPlaying != null) {
            // Example: a fade at 0.5 with a setting of 8 gives 0.4.
            nowPlaying.setVolume(internalVolume * getVolume());
        }
    }

    public static void stop(boolean clearStack) {
        // Passing false keeps the queued order so playNext can carry on from it.
        if(clearStack) playStack.clear();
        if(nowPlaying != null) {
            nowPlaying.stop();
            nowPlaying.dispose();
            nowPlaying = null;
        }
        playingIndex = -1;
        internalVolume = 1.0f;
        targetVolume = 1.0f;
    }

    public static void reset() {
        stop(true);
        clearPlaylist();
    }

    public static void addToList(int song) {
        // Ids at or above the tracklist size are ignored; duplicates are kept.
        if(song < masterTracklist.size()) availableSongs.add(song);
    }

    public static void buildGamePlaylist() {
        int songIndex = GAME_SONG_INDEX;
        // Adds consecutive ids from 10 until a key is missing; with 21 tracks that is 10 through
        // 20.
        while(masterTracklist.containsKey(songIndex))
            addToList(songIndex++);
        tapeSound = true;
    }

    public static String getSongName(int song) {
        // Ids 10 to 20 map to SONG_NAMES, ids below 10 get a placeholder, and higher ids drop the
        // last four characters of the file name, such as ".ogg".
        if(song - GAME_SONG_INDEX >= 0 && song - GAME_SONG_INDEX < SONG_NAMES.length)
            return SONG_NAMES[song - GAME_SONG_INDEX];
        else if (song - GAME_SONG_INDEX < 0)
            return "[this souldn't be here]";
        else return masterTracklist.get(song).substring(0, masterTracklist.get(song).length() - 4);
    }

    public static int getNowPlayingIndex() {
        return playingIndex;
    }

    public static ArrayList<Integer> getPlaylist() {
        // Returns the live list, so a caller's changes alter what can be played.
        return availableSongs;
    }

    public static void clearPlaylist() {
        availableSongs.clear();
        playStack.clear();
        tapeSound = false;
    }

    private static float getVolume() {
        // A setting of 10 gives full volume and 7 gives 0.7.
        return Settings.get(Settings.Key.MUSICVOLUME) / 10.0f;
    }
}
