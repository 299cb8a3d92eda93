/*
 * Writes settings files of the current version, of an older version and of plain text, then checks
 * what Settings.initialize does with each. It keeps the values of the first and replaces the other
 * two with defaults, rewriting the file at version 4.
 */
package com.pridalor.slipstream.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.utils.MemoryUtils;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class SettingsTest {
	/**
	 * Writes a map holding only a version and a music volume, through the same save call and file
	 * name that Settings reads.
	 */
	static void write(int version, int music) {
		HashMap<Settings.Key, Integer> prefs = new HashMap<>();
		prefs.put(Settings.Key.VERSION, version);
		prefs.put(Settings.Key.MUSICVOLUME, music);
		MemoryUtils.save(prefs, Globals.SETTINGS_FILENAME, true);
	}

	@Test
	void aFileOfAnotherVersionOrUnreadableIsReplacedByDefaults() {
		TestGame.boot();
		write(4, 2);
		Settings.initialize();
		assertEquals(2, Settings.get(Settings.Key.MUSICVOLUME));

		write(3, 2);
		Settings.initialize();
		assertEquals(10, Settings.get(Settings.Key.MUSICVOLUME));
		assertEquals(1, Settings.get(Settings.Key.RIVALMESSAGES));
		assertEquals(4, MemoryUtils.load(HashMap.class, Globals.SETTINGS_FILENAME, true).get(Settings.Key.VERSION));

		// Text that can't be read as a settings map. The set just before it shows that a value
		// held in memory is dropped too.
		MemoryUtils.getExternalPath(Globals.SETTINGS_FILENAME).writeString("not settings", false);
		Settings.set(Settings.Key.MUSICVOLUME, 2);
		Settings.initialize();
		assertEquals(10, Settings.get(Settings.Key.MUSICVOLUME));
		assertEquals(4, MemoryUtils.load(HashMap.class, Globals.SETTINGS_FILENAME, true).get(Settings.Key.VERSION));
	}
}
