/*
 * Holds the game's integer preferences in a static map keyed by Key, read from and written to the
 * settings file through MemoryUtils. initialize must run before any other call: it writes a
 * default file when none exists, loads it, and falls back to a fresh default file when loading
 * fails or the stored VERSION differs from VERSION_ID. backupSettings and restoreBackup take and
 * reapply a snapshot of the values, and getHashCode turns the current values into one number.
 */
package com.pridalor.slipstream.core;

import com.pridalor.slipstream.utils.MemoryUtils;
import com.badlogic.gdx.utils.SerializationException;

import java.util.HashMap;
import java.util.Map;

//This seems like a perfect place for a static singleton
@SuppressWarnings("ALL")
public class Settings 
{	
	public enum Key 
	{
		VERSION, FULLSCREEN, WINDOWSIZE, RESOLUTION, THIRTYFPS, MUSICVOLUME, SOUNDVOLUME, DEADZONE, 
		VIBRATION, VIDEOFX, LINEARFILTER, RIVALMESSAGES, UNITS
	};

	/**
	 * Stored under Key.VERSION; a saved file holding any other value is replaced by defaults in
	 * initialize, so changing this resets all stored settings.
	 */
	private static final int VERSION_ID = 4;
	private static final boolean REFRESH = false;
	
	/**
	 * Reused by getHashCode and created only at the end of initialize.
	 */
	private static StringBuilder hashGenerator;
	private static HashMap<Key, Integer> prefs;
	private static HashMap<Key, Integer> backup;
	
	public static void initialize() 
	{
		// A missing file is written with defaults first so that load below has something to read.
		if(!MemoryUtils.getExternalPath(Globals.SETTINGS_FILENAME).exists()) {
			createSettingsFile();
		}
		
		try {
			load();
			// Throwing here sends an outdated or versionless file down the same recovery path as
			// one that cannot be parsed.
			if(!prefs.containsKey(Key.VERSION) || prefs.get(Key.VERSION) != VERSION_ID) {
				throw new SerializationException();
			}
		} catch (SerializationException exception) {
			createSettingsFile();
			load();
		}
		
		hashGenerator = new StringBuilder();
	}
	
	private static void createSettingsFile() 
	{
		prefs = new HashMap<Settings.Key, Integer>(Key.values().length);
		setDefaults();
		save();
	}

	@SuppressWarnings("unchecked")
	private static void load() 
	{
		prefs = MemoryUtils.load(HashMap.class, Globals.SETTINGS_FILENAME, true);
	}
	
	public static void save() 
	{
		MemoryUtils.save(prefs, Globals.SETTINGS_FILENAME, true);
	}

	public static void backupSettings() 
	{
		// Created on the first backup; clear drops keys left from an earlier snapshot.
		if(backup == null) {
			backup = new HashMap<Settings.Key, Integer>();
		}
		backup.clear();
		for(Map.Entry<Key, Integer> e : prefs.entrySet()) {
			backup.put(e.getKey(), e.getValue());
		}
	}

	public static void restoreBackup() 
	{
		// Only puts values back, so keys added to prefs after the backup stay; backupSettings must
		// have run first.
		for(Map.Entry<Key, Integer> e : backup.entrySet()) {
			prefs.put(e.getKey(), e.getValue());
		}
	}

	public static Key[] getKeys() 
	{
		return Key.values();
	}

	public static int get(Key key) 
	{
		// A key absent from the loaded map reads as 0.
		if(prefs.containsKey(key)) {
			return prefs.get(key);
		}
		return 0;
	}
	
	public static void set(Key key, int val) 
	{
		prefs.put(key, val);
	}
	
	public static void setDefaults()
	{
		// Clearing first removes any extra keys that came from a loaded file.
		prefs.clear();
		set(Key.VERSION, VERSION_ID);
		set(Key.FULLSCREEN, 0);
		set(Key.WINDOWSIZE, 1);
		set(Key.RESOLUTION, 0);
		set(Key.THIRTYFPS, 0);
		set(Key.MUSICVOLUME, 10);
		set(Key.SOUNDVOLUME, 10);
		set(Key.DEADZONE, 5);
		set(Key.VIBRATION, 1);
		set(Key.VIDEOFX, 0);
		set(Key.LINEARFILTER, 0);
		set(Key.RIVALMESSAGES, 1);
		set(Key.UNITS, 0);
	}
	
	public static int getHashCode()
	{
		// Only values are joined, each followed by a space, in the map's iteration order; values
		// 4, 0, 1 give "4 0 1 " and then its String hash.
		hashGenerator.setLength(0);
		for(Map.Entry<Key, Integer> e : prefs.entrySet()) {
			hashGenerator.append(String.valueOf(e.getValue())).append(" ");
		}
		
		return hashGenerator.toString().hashCode();
	}
}
