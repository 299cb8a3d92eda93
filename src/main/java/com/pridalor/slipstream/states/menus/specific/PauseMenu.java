/*
 * Runs the in-game pause overlay: a vertical options tab (Resume, an optional music picker and
 * music volume, Sound Volume, an optional Restart, Quit), plus a song wheel when music is on.
 * Because rows exist only when their flag is set, build() records each logical row's actual
 * position in menuMap, and keyPress() looks rows up through it rather than using fixed indices.
 * keyPress() turns input codes into cursor moves, volume edits and song picks, and returns
 * UNPAUSE, RESTART or QUIT for the caller to act on. update() advances the show/hide bounce,
 * draw() renders from the resulting scale, and setVisible() restarts the animation, resets the
 * cursors and saves settings on hide.
 */
package com.pridalor.slipstream.states.menus.specific;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Settings;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.pridalor.slipstream.utils.menu.MenuModel;
import com.pridalor.slipstream.utils.menu.MenuViewTab;
import com.pridalor.slipstream.utils.menu.MenuViewWheel;

import java.util.HashMap;

public class PauseMenu {

    /**
     * Seconds for the open/close bounce: t grows by dt / 0.5, so it goes from 0 to 1 in half a
     * second.
     */
    private static final float ANIMATION_TIME = .5f;
    /**
     * Seconds the PLAY caption stays on screen after hiding, since text_t grows by dt / 2.5.
     */
    private static final float TEXT_TIME = 2.5f;

    public static final int FONT = 0;

    /**
     * Within this class these serve only as keys into menuMap; their separate bits are never
     * combined here.
     */
    public static final int
            KEY_RESUME = 0b000001,
            KEY_SONG = 0b000010,
            KEY_MUSICVOL = 0b000100,
            KEY_SOUNDVOL = 0b001000,
            KEY_RESTART = 0b010000,
            KEY_QUIT = 0b100000;

    /**
     * Results of keyPress; it returns 0 when nothing needs the caller's attention.
     */
    public static final int
            UNPAUSE = 1,
            RESTART = 2,
            QUIT = 3;

    /**
     * Maps a KEY_* constant to that row's index in optionsMenu; rows for disabled features are
     * absent.
     */
    private HashMap<Integer, Integer> menuMap;

    private MenuModel musicMenu, optionsMenu;
    private MenuViewTab optionsView;
    private MenuViewWheel musicView;

    /**
     * t and text_t are animation progress clamped to [0, 1]; scale is the tweened size computed
     * from t.
     */
    private float t, text_t, scale;
    /**
     * blockInput is set once keyPress returns a result, so later presses are ignored until the
     * next setVisible(true).
     */
    private boolean show, blockInput, musicEnabled, restartEnabled;

    public PauseMenu(boolean music, boolean restart) {

        this.musicEnabled = music;
        this.restartEnabled = restart;

        build();

        this.show = false;
        this.t = 1f;
        this.text_t = 1f;

    }

    /**
     * Rebuilds both menus from scratch, so cursor positions reset and the volume rows are reloaded
     * from Settings.
     */
    public void setOptions(boolean music, boolean restart){

        this.musicEnabled = music;
        this.restartEnabled = restart;

        build();

    }

    /**
     * Row indices are assigned in order. With music and restart: Resume 0, song 1, music volume 2,
     * sound volume 3, Restart 4, Quit 5. With neither: Resume 0, sound volume 1, Quit 2.
     */
    private void build(){

        // Eleven labels, so a volume value runs 0..10 and is written to Settings as that step
        // number.
        final String[] volumes = {"0%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%", "100%"};

        this.menuMap = new HashMap<>();

        int optionIndex = 0;

        optionsMenu = new MenuModel();
        optionsMenu.addEntry("Resume");
        menuMap.put(KEY_RESUME, optionIndex++);

        if (musicEnabled) {

            musicMenu = new MenuModel();
            musicMenu.setWrap(true, false);
            musicView = new MenuViewWheel(musicMenu, 240, 151f, 240f, 1f);
            musicView.setFont(FONT);
            musicView.addIcon(Assets.tape);
            // Must follow the creation of musicMenu and musicView, because refreshPlaylist fills
            // the one and resizes the other.
            refreshPlaylist();

            optionsMenu.addEntry("< Select Music >");
            menuMap.put(KEY_SONG, optionIndex++);
            optionsMenu.addEntry("Music Volume", volumes);
            menuMap.put(KEY_MUSICVOL, optionIndex++);

            // The row has to be added before its value can be set from the stored music volume.
            optionsMenu.setValue(menuMap.get(KEY_MUSICVOL), Settings.get(Settings.Key.MUSICVOLUME));

        }

        optionsMenu.addEntry("Sound Volume", volumes);
        menuMap.put(KEY_SOUNDVOL, optionIndex++);
        optionsMenu.setValue(menuMap.get(KEY_SOUNDVOL), Settings.get(Settings.Key.SOUNDVOLUME));

        if (restartEnabled) {

            optionsMenu.addEntry("Restart");
            menuMap.put(KEY_RESTART, optionIndex++);

        }

        optionsMenu.addEntry("Quit");
        // Quit is always last, so the counter is not advanced again.
        menuMap.put(KEY_QUIT, optionIndex);

        optionsMenu.setWrap(true, false);

        final int tabWidth = 128;
        // With music the tab sits 24 below center to leave room for the wheel; without it, 24
        // above.
        final int optionsY = 135 + (musicEnabled ? -24 : 24);
        // x = 240 - 64 = 176 centres the 128-wide tab on x = 240.
        optionsView = new MenuViewTab(optionsMenu, 240 - (tabWidth / 2), optionsY, FONT, 16, tabWidth, 0);

    }

    /**
     * Returns -1 for a row that was not built, and none of the assigned indices equals -1.
     */
    private int getIndex(int option){
        if(menuMap.containsKey(option)) return menuMap.get(option);
        return -1;
    }

    /**
     * Key codes are compared with ==: 128 up, 64 down, 16 right, 32 left, 1 confirm, 2 cancel. A
     * value with several bits set matches no branch and returns 0.
     */
    public int keyPress(int key) {

        if (show && !blockInput) {

            // Read before any change. It is only used by the left, right and confirm branches,
            // which do not move the cursor.
            final int optionsIndex = optionsMenu.getIndex();

            // up
            if (key == 128)
                optionsMenu.changeIndex(-1);
            // down
            else if (key == 64)
                optionsMenu.changeIndex(1);

            // right
            else if (key == 16) {

                if (optionsIndex == getIndex(KEY_MUSICVOL) || optionsIndex == getIndex(KEY_SOUNDVOL)) {

                    optionsMenu.setValue(optionsIndex, optionsMenu.getValue() + 1);
                    updateVolume();

                } else if (optionsIndex == getIndex(KEY_SONG)) {

                    // On the song row, left and right only move the wheel; the song is played on
                    // confirm.
                    musicMenu.changeIndex(1);

                }

            // left
            } else if (key == 32) {

                if (optionsIndex == getIndex(KEY_MUSICVOL) || optionsIndex == getIndex(KEY_SOUNDVOL)) {

                    optionsMenu.setValue(optionsIndex, optionsMenu.getValue() - 1);
                    updateVolume();

                } else if (optionsIndex == getIndex(KEY_SONG)) {

                    musicMenu.changeIndex(-1);

                }

            // confirm
            } else if (key == 1) {

                if (optionsIndex == getIndex(KEY_SONG)) {

                    // Picks one of two sounds with equal odds before starting the selected
                    // playlist entry.
                    SoundPlayer.playSound((Math.random() > 0.5 ? 17 : 18));
                    MusicPlayer.manualPlay(musicMenu.getIndex());

                } else {

                    // Confirm on a volume row also plays this sound, but falls through to return
                    // 0.
                    SoundPlayer.playSound(2);

                    if (optionsIndex == getIndex(KEY_RESUME)) {
                        blockInput = true;
                        return UNPAUSE;
                    } else if (optionsIndex == getIndex(KEY_RESTART)) {
                        blockInput = true;
                        return RESTART;
                    } else if (optionsIndex == getIndex(KEY_QUIT)) {
                        blockInput = true;
                        return QUIT;
                    }

                }

            // cancel
            } else if (key == 2) {

                // Cancel unpauses from any row.
                SoundPlayer.playSound(3);

                blockInput = true;
                return UNPAUSE;

            }

        }
        return 0;
    }

    /**
     * Does nothing when music is off. Otherwise it rebuilds the wheel from MusicPlayer's playlist,
     * wrapping each title at 16 characters.
     */
    public void refreshPlaylist(){

        final int lineSize = 16;


        if (musicEnabled) {

            // Cleared first, so repeated calls do not duplicate entries.
            musicMenu.clear();

            final StringBuilder sb = new StringBuilder();

            for (final int i : MusicPlayer.getPlaylist()) {

                sb.setLength(0);
                sb.append(FormatUtils.splitIntoLines(MusicPlayer.getSongName(i), lineSize));

                // A wrapped title longer than 32 characters is cut to 29, then trailing newlines
                // and spaces are stripped before "..." is added. If character 29 is a space, 28
                // remain and the label is 31 long.
                if (sb.length() > lineSize * 2) {

                    int sbLength = lineSize * 2 - 3;

                    sb.setLength(sbLength);

                    while (sb.charAt(sbLength - 1) == '\n' || sb.charAt(sbLength - 1) == ' ') sb.deleteCharAt(--sbLength);

                    sb.setLength(sbLength);
                    sb.append("...");

                }

                musicMenu.addEntry(sb.toString());
            }

            // The wheel radius grows with the entry count, e.g. 9 songs give (9 + 1) * 16 = 160.
            musicView.setRadius((musicMenu.getSize() + 1) * 16);

        }
    }

    /**
     * Writes both volumes even if only one changed; music volume only when the menu has its row.
     */
    private void updateVolume(){

        if(musicEnabled) Settings.set(Settings.Key.MUSICVOLUME, optionsMenu.getValue(getIndex(KEY_MUSICVOL)));
        Settings.set(Settings.Key.SOUNDVOLUME, optionsMenu.getValue(getIndex(KEY_SOUNDVOL)));

    }

    /**
     * Both progress values clamp at 1. The same t drives bounceOut from 0 to 1 while shown and
     * bounceIn from 1 to 0 while hiding.
     */
    public void update(float dt) {

        if (musicEnabled) musicView.update(dt);
        optionsView.update(dt);

        this.text_t += dt / TEXT_TIME;

        if (text_t > 1.0f) text_t = 1.0f;

        this.t += dt / ANIMATION_TIME;

        if (t > 1.0f) t = 1.0f;

        if (this.show)
            this.scale = Tween.bounceOut(0.0f, 1.0f, t);
        else
            this.scale = Tween.bounceIn(1.0f, 0.0f, t);


    }

    /**
     * Nothing in the menu is drawn once scale reaches 0. The caption is handled separately, so
     * PLAY can still show after the circle has closed.
     */
    public void draw(int frames, float alpha) {

        if (scale > 0) {

            Canvas.setColor(0x111218BB);

            // A smaller backdrop is used without the wheel. Subtracting half the scaled size keeps
            // the circle centred on (240, 135) as it grows.
            float circle_scale = musicEnabled ? 1.0f : 0.6f;

            Canvas.draw(Assets.menu_circle,
                    240 - (Assets.menu_circle.getWidth() * circle_scale * scale / 2),
                    135 - (Assets.menu_circle.getHeight() * circle_scale * scale / 2),
                    circle_scale * scale);
            // Resets the tint so the views and the caption are not drawn with the dark backdrop
            // colour.
            Canvas.setColor(0xFFFFFFFF);

            if (this.musicEnabled) musicView.draw(alpha, frames);
            optionsView.draw(alpha, frames);

        }


        if (this.show && scale > 0) {

            TextDraw.draw("PAUSE", 464, 254, 3, 0xffffffff, 2, 16, 2, false);

        } else if (text_t < 1.0f) {

            TextDraw.draw("PLAY", 464, 254, 3, 0xffffffff, 2, 16, 2, false);

        }

    }

    /**
     * The early return stops repeated calls from restarting the animation or saving again.
     */
    public void setVisible(boolean state) {

        if (show == state) return;
        show = state;

        if (state) {

            if (musicEnabled)
                musicMenu.setIndex(MusicPlayer.getPlaylist().indexOf(MusicPlayer.getNowPlayingIndex()));

            optionsMenu.setIndex(0);
            // Re-enables input that a previous result had blocked.
            blockInput = false;

        } else {

            if (musicEnabled) musicMenu.setIndex(0);
            // Persists any volume changes made while paused.
            Settings.save();

        }

        if (musicEnabled) musicView.setVisible(state);
        optionsView.setVisible(state);

        // Both animations restart from 0 on every real change of visibility.
        this.t = 0f;
        this.text_t = 0f;

    }

}
