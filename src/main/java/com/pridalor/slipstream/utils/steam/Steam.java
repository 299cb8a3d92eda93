package com.pridalor.slipstream.utils.steam;

import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.gameobjects.TrackLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * A Steam wrapper class.
 * All Steam calls are delegated to a {@link SteamWrapper} implementation.
 */
public class Steam
{
	/* Leaderboards name scheme */
	public static final String TIME_TRIAL = "TimeTrial";
	public static final String BEST_LAP = "BestLap";
	public static final String ARCADE_EASY = "ArcadeEasy";
	public static final String ARCADE_NORMAL = "ArcadeNormal";
	public static final String ARCADE_HARD = "ArcadeHard";
	
	/**
	 * A single entry in a leaderboard. The entry position is stored in <code>absoluteIndex</code>, 
	 * and the entry score is stored in <code>score</code>.
	 */
	public static class LeaderboardEntry implements Comparable<LeaderboardEntry>
	{
		public int absoluteIndex;
		public String name;
		public int score;
		
		@Override
		public int compareTo(LeaderboardEntry other)
		{
			// Orders entries by leaderboard position, smallest first. The subtraction can overflow
			// only if the indices lie more than Integer.MAX_VALUE apart.
			return this.absoluteIndex - other.absoluteIndex;
		}
	}
	
	/** Wrapper interface */
	static public interface SteamWrapper
	{
		public boolean initialize();
		public void update(float dt);
		public void dispose();
		public void setParent(Steam p); /* Sets the Steam instance that receives the results */
		public void retrieveLeaderboard(String handle, boolean friendsOnly); /* Downloads the entries of a leaderboard */
		public void uploadScore(String handle, int score); /* Uploads a score to a leaderboard */
		public void setAchievement(String name); /* Unlocks an achievement */
		public void removeAchievement(String name); /* Locks an achievement */
	}

	/* Gran Prix leaderboards */
	public static final String[] GRAND_PRIX = {"RubyCup", "SapphireCup", "EmeraldCup", "DiamondCup"};
	
	private boolean steamEnabled;
	private SteamWrapper wrapper;

	/* Class variables */
	private LinkedList<String> leaderboardNames; /* All possible leaderboards are stored here */
	/**
	 * Names still waiting for their first retrieval, taken from the front one at a time.
	 */
	private LinkedList<String> handleQueue; /* Download queue */

	private int playerPosition;
	private int expectedEntries;
	/**
	 * Starts true so that getEntries returns the empty list before any download has begun.
	 */
	private boolean readyToRead; /* Only if every expected entry has arrived can be read */
	private ArrayList<LeaderboardEntry> currentEntries;
	
	/**
	 * Generates a new instance of Steam.
	 * @param base The underlying wrapper.
	 */
	public Steam(SteamWrapper base)
	{
		this.wrapper = base;
		this.wrapper.setParent(this);
		this.currentEntries = new ArrayList<LeaderboardEntry>();
		this.leaderboardNames = new LinkedList<String>();
		this.handleQueue = new LinkedList<String>();
		this.readyToRead = true;

	}
	/**
	 * @return true if steam initialized correctly.
	 */
	public boolean isSteamEnabled()
	{
		return this.steamEnabled;
	}
	
	/**
	 * Initializes the Steam interface. Attempts to connect and shuts the game down on failure. 
	 */
	public void initialize()
	{
		// The order of insertion fixes each leaderboard's id, since ids are list indices. Adding,
		// removing or reordering names changes every id after that point.
		leaderboardNames.add(ARCADE_EASY);
		leaderboardNames.add(ARCADE_NORMAL);
		leaderboardNames.add(ARCADE_HARD);
		
		for(String name : GRAND_PRIX)
		{
			leaderboardNames.add(name);
		}
		
		for(String trackFile : Globals.TRACK_FILES)
		{
			// Every track gets three leaderboards, named after the track with its whitespace
			// removed, plus the TimeTrial and BestLap suffixes.
			String name = formatName(trackFile);
			leaderboardNames.add(name);
			leaderboardNames.add(name+TIME_TRIAL);
			leaderboardNames.add(name+BEST_LAP);
		}
		
		if(wrapper.initialize())
		{
			this.steamEnabled = true;
		}
		else
		{
			Game.log("ERROR", "Couldn't initialize Steam API. Shutting Down.");
			// steamEnabled stays false on this branch, so the block below is skipped and every
			// guarded call does nothing.
			Game.quit();
		}
		
		/* Query for handles */
		if(steamEnabled)
		{
			wrapper.initialize();
			handleQueue.addAll(this.leaderboardNames);
			// Only the first handle is requested here. The wrapper pulls each remaining one
			// through findNextHandle, so the requests go out one at a time.
			wrapper.retrieveLeaderboard(handleQueue.pop(), true);
		}	
	}

	/**
	 * Releases callbacks and everything else inside the library instance.
	 */
	public void dispose()
	{
		wrapper.dispose();
	}
	
	/**
	 * Generic Steam update, needs to run every tick.
	 */
	public void update(float dt)
	{
		if(steamEnabled)
		{
			wrapper.update(dt);
		}
	}
	
	/**
	 * Called by wrapper to search for the next handle.
	 */
	public void findNextHandle()
	{
		// An empty queue ends the chain of handle lookups. Further calls then do nothing.
		if(handleQueue.size()>0)
		{
			wrapper.retrieveLeaderboard(handleQueue.pop(), true);			
		}
	}
	
	/**
	 * Sets the achievement value.
	 */
	public void setAchievement(String name)
	{
		if(steamEnabled)
		{
			wrapper.setAchievement(name);			
		}
	}
	
	/**
	 * Removes the achievement value.
	 */
	public void removeAchievement(String name)
	{
		if(steamEnabled)
		{
			wrapper.removeAchievement(name);
		}
	}

	/**
	 * Gets the name of the leaderboard with the given id.
	 * @param id The leaderboard id to fetch the name of.
	 * @return A string holding the leaderboard name.
	 */
	public String getLeaderboardName(int id)
	{
		// Throws IndexOutOfBoundsException for an id below 0 or at or above
		// getNumberOfLeaderboards(), and -1 from getLeaderboardId is no exception.
		return this.leaderboardNames.get(id);
	}
	
	/**
	 * Formats a track name into a leaderboard name.
	 * @param trackfile The track file to format the name from.
	 * @return A Steam-friendly leaderboard name.
	 */
	public static String formatName(String trackfile)
	{
		return TrackLoader.getTrackName(trackfile).replaceAll("\\s+","");
	}
	
	/**
	 * Gets the leaderboard id for the given name.
	 * @param name The leaderboard name to find the id of.
	 * @return The leaderboard id, or -1 if it doesn't exist.
	 */
	public int getLeaderboardId(final String name)
	{
		if(this.leaderboardNames.contains(name))
		{
			// If the same name was added twice, the first occurrence wins, for example when two
			// track files format to the same name.
			return this.leaderboardNames.indexOf(name);
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * @return The total number of available leaderboards.
	 */
	public int getNumberOfLeaderboards()
	{
		return this.leaderboardNames.size();
	}
	
	/**
	 * Downloads a leaderboard entries and places the results in {@link #currentEntries}.
	 * @param id The leaderboard id to download.
	 * @param friendsOnly Passed on to the wrapper to restrict the download to the player's friends.
	 */
	public void downloadLeaderboard(int id, final boolean friendsOnly)
	{
		// Clears the previous results and blocks reads until setExpectedEntries or
		// addLeaderboardEntry marks the download complete.
		readyToRead = false;
		currentEntries.clear();
		// Stays -1 unless an entry flagged as the player arrives.
		playerPosition = -1;
		// Unlike the other calls to the wrapper, this one is not gated on steamEnabled.
		wrapper.retrieveLeaderboard(this.leaderboardNames.get(id), friendsOnly);
	}
	
	/**
	 * Used by the wrapper class to set the number of expected entries.
	 * 
	 * @param amount An integer representing the number of expected entries for the next retrievement.
	 */
	public void setExpectedEntries(int amount)
	{
		expectedEntries = amount;
		
		if(expectedEntries==0)
		{
			// A download with no entries would otherwise never complete, because
			// addLeaderboardEntry is never called.
			readyToRead = true;
		}
	}
	
	/**
	 * Gets the number of expected entries from the last search.
	 * @return an integer with the number of expected entries.
	 */
	public int getExpectedEntries()
	{
		return expectedEntries;
	}
	
	/**
	 * Adds an entry to the entries list. Used only be the wrapper class.
	 */
	public void addLeaderboardEntry(final int index, final String name, final int time, final boolean isPlayer)
	{
		LeaderboardEntry e = new LeaderboardEntry();
		e.absoluteIndex = index;
		e.name = name;
		e.score = time;
		currentEntries.add(e);
		if(isPlayer)
		{
			playerPosition = e.absoluteIndex;
		}
		
		// Completion is detected by exact count only. Extra entries past expectedEntries never set
		// the flag again. Entries arriving before setExpectedEntries are compared against the
		// previous count.
		if(currentEntries.size()==expectedEntries)
		{
			Collections.sort(currentEntries);
			readyToRead = true;
		}
	}
	
	/**
	 * Gets the local player index for the recent leaderboard downloaded.
	 * @return An integer specifying the player's entry in the leaderboard download, or -1 if it wasn't found.
	 */
	public int getPlayerPosition()
	{
		return this.playerPosition;
	}
	
	/**
	 * @return True if all current entries have arrived and it is OK to read from them.
	 */
	public boolean isReadyToRead()
	{
		return this.readyToRead;
	}

	/**
	 * Returns the current entries and associated names as an arraylist.
	 * @return An <code>ArrayList</code> with the current entries, or null if they are not ready yet
	 */
	public ArrayList<LeaderboardEntry> getEntries()
	{
		if(this.readyToRead)
		{
			// Returns the live list, not a copy. The next downloadLeaderboard clears it in place.
			return this.currentEntries;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Uploads a score for a given entry in the leaderboard.
	 * @param id The leaderboard id
	 * @param score The score to be written to this leaderboard
	 */
	public void uploadScore(int id, int score)
	{
		// Throws for an id outside the list, and is not gated on steamEnabled.
		wrapper.uploadScore(this.leaderboardNames.get(id), score);
	}
}
