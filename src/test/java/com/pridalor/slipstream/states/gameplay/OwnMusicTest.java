/*
 * Checks that an .ogg file placed in the external music folder is picked up by the audio loader,
 * offered in the in-race pause menu's music list and played when chosen. The file is copied before
 * Assets.load_audio and MusicPlayer.initialize run, and the race is started through PauseTest's
 * helpers.
 */
package com.pridalor.slipstream.states.gameplay;

import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.states.gameplay.PauseTest.PAUSE;
import static com.pridalor.slipstream.states.gameplay.PauseTest.pauseMenu;
import static com.pridalor.slipstream.states.gameplay.PauseTest.race;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.utils.MemoryUtils;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.menu.MenuModel;

import org.junit.jupiter.api.Test;

class OwnMusicTest {
	@Test
	void ownMusicFileIsOfferedAndPlayedFromThePauseMenu() {
		TestGame.boot();
		Gdx.files.local("../pak/audio/music/slipaway.ogg").copyTo(MemoryUtils.getExternalPath("music/My Own Song.ogg"));
		Assets.load_audio(); // as at start-up, after the user put the file there
		MusicPlayer.initialize();
		race();
		press(PAUSE);
		MenuModel songs = pauseMenu("musicMenu");
		// Labels are normalised, with whitespace runs collapsed and the ends trimmed, so the file
		// name without its .ogg ending can be matched to a row.
		songs.setIndex(songs.getEntries().stream().map(e -> e.label.replaceAll("\\s+", " ").trim()).toList().indexOf("My Own Song"));
		pauseMenu("optionsMenu").setIndex(1); // < Select Music >
		press(Input.Keys.X);
		// The now-playing index is read as a position in the key order of Assets.music.
		assertEquals("My Own Song.ogg", Assets.music.keySet().toArray()[MusicPlayer.getNowPlayingIndex()]);
	}
}
