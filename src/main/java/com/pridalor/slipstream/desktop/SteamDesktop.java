/*
 * Adapts steamworks4j to the game's Steam.SteamWrapper: it starts the Steam API, forwards
 * achievements and score uploads, and turns asynchronous leaderboard results into calls on the
 * parent Steam object. retrieveLeaderboard records a download mode and asks Steam for the board;
 * onLeaderboardFindResult either registers an unseen handle and calls parent.findNextHandle or,
 * for a known one, starts a download, and onLeaderboardScoresDownloaded passes the entries to
 * parent.addLeaderboardEntry. Names not yet available arrive later through onPersonaStateChange.
 * Callbacks only run while update is called, and setParent must precede them.
 */
package com.pridalor.slipstream.desktop;

import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.utils.steam.Steam;
import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamAuth;
import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamFriends;
import com.codedisaster.steamworks.SteamFriendsCallback;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamLeaderboardEntriesHandle;
import com.codedisaster.steamworks.SteamLeaderboardEntry;
import com.codedisaster.steamworks.SteamLeaderboardHandle;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUser;
import com.codedisaster.steamworks.SteamUserCallback;
import com.codedisaster.steamworks.SteamUserStats;
import com.codedisaster.steamworks.SteamUserStatsCallback;
import com.codedisaster.steamworks.SteamUtilsCallback;

import java.util.HashMap;

public class SteamDesktop implements Steam.SteamWrapper, SteamUtilsCallback,
	SteamUserStatsCallback, SteamFriendsCallback, SteamUserCallback
{
	private final static boolean DEBUG_LOGS = false;
	/**
	 * Size of the preallocated entry pool and the cap on entries handled per download.
	 */
	private final static int MAX_LB_ENTRIES = 500;
	
	private Steam parent;
	private SteamUserStats stats;
	private SteamFriends friends;
	private SteamUser user;
	/**
	 * Keyed by leaderboard name; a board appears here only after a find callback, and uploadScore
	 * ignores boards not yet listed.
	 */
	private HashMap<String, SteamLeaderboardHandle> handles;
	/**
	 * Reused slots filled on each download and searched again when late persona names arrive.
	 */
	private SteamLeaderboardEntry[] leaderboardEntries;
	/**
	 * Set by retrieveLeaderboard and read by the download callbacks, which may switch it to
	 * Global.
	 */
	private SteamUserStats.LeaderboardDataRequest downloadMode;
	
	@Override
	public void setParent(Steam parent) 
	{
		this.parent = parent;
	}

	@Override
	public boolean initialize() 
	{
		boolean initialized;
		try 
		{
			// On failure or exception the Steam helpers below are never created; the other methods
			// check isSteamRunning before touching them.
			if(SteamAPI.init()) {
				initialized = true;
			} else {
				log("Could not initialize Steam API. Using Non-Steam mode.");
				initialized = false;
			}
		} catch (SteamException e) {
			Game.log(e);
			initialized = false;
		}
		if(initialized) {		
			stats = new SteamUserStats(this);
			friends = new SteamFriends(this);
			user = new SteamUser(this);
			// Asynchronous; the outcome is reported to onUserStatsReceived.
			if(!stats.requestCurrentStats()) {
				log("ERROR: Could not request Steam Stats.");
			}
			handles = new HashMap<String, SteamLeaderboardHandle>();
			leaderboardEntries = new SteamLeaderboardEntry[MAX_LB_ENTRIES];
			// Slots are created once so each download fills existing objects.
			for(int i = 0; i < leaderboardEntries.length; i++) {
				leaderboardEntries[i] = new SteamLeaderboardEntry();
			}
			log("Steam API initialized successfully");
		}
		return initialized;
	}

	@Override
	public void update(float dt) 
	{
		// Steam callbacks are dispatched only from here, so update must be called regularly for
		// any on-method to fire.
		if(SteamAPI.isSteamRunning()) {
			SteamAPI.runCallbacks();
		}
	}

	@Override
	public void dispose() 
	{
		if(SteamAPI.isSteamRunning()) {
			stats.dispose();
			SteamAPI.shutdown();
			log("Steam API disposed.");
		}
	}

	@Override
	public void retrieveLeaderboard(String name, boolean friendsOnly) 
	{
		if(SteamAPI.isSteamRunning()) {
			// Friends-only boards or a window around the player's own rank.
			downloadMode = friendsOnly ? SteamUserStats.LeaderboardDataRequest.Friends
					: SteamUserStats.LeaderboardDataRequest.GlobalAroundUser;
			// Ascending order with millisecond display ranks lower times first; the handle comes
			// back in onLeaderboardFindResult.
			stats.findOrCreateLeaderboard(name, SteamUserStats.LeaderboardSortMethod.Ascending, 
					SteamUserStats.LeaderboardDisplayType.TimeMilliSeconds);
		}
	}
	
	@Override
	public void setAchievement(String name) 
	{
		if(SteamAPI.isSteamRunning()) {
			log("Achievement " + name + " unlocked!");
			// storeStats commits the change; its result arrives in onUserStatsStored.
			stats.setAchievement(name);
			stats.storeStats();
		}
	}

	@Override
	public void removeAchievement(String name) 
	{
		if(SteamAPI.isSteamRunning()) {
			stats.clearAchievement(name);
			stats.storeStats();
		}
	}

	@Override
	public void uploadScore(String leaderboardName, int value) 
	{
		if(SteamAPI.isSteamRunning()) {
			if(handles.containsKey(leaderboardName)) {
				// KeepBest leaves Steam's stored score when it is already better; no extra details
				// are attached.
				stats.uploadLeaderboardScore(handles.get(leaderboardName), 
						SteamUserStats.LeaderboardUploadScoreMethod.KeepBest, value, null);
			} else {
				log("ERROR: Leaderboard handle not on the list.");
			}
		}
	}
	
	@Override
	public void onUserStatsReceived(long gameId, SteamID steamIDUser, SteamResult result) 
	{
		if(result.equals(SteamResult.OK)) {
			log("Ok, Steam Stats received!");
		} else {
			log("ERROR: Couldn't receive Steam stats.");
		}
	}

	@Override
	public void onUserStatsStored(long gameId, SteamResult result) 
	{
		if(result.equals(SteamResult.OK)) {
			log("Ok, Steam stats stored!");
		} else {
			log("ERROR: Couldn't store Steam stats.");
		}
	}

	@Override
	public void onUserStatsUnloaded(SteamID steamIDUser) {}

	@Override
	public void onUserAchievementStored(long gameId, boolean isGroupAchievement, 
			String achievementName, int curProgress, int maxProgress) {}

	@Override
	public void onLeaderboardFindResult(SteamLeaderboardHandle leaderboard, boolean found) 
	{
		if(found) {
			// A leaderboard already known triggers a download of the 500 entries around the player,
			// from 249 above to 250 below; an unknown one is only registered and the parent moves
			// to the next handle.
			if(handles.containsKey(stats.getLeaderboardName(leaderboard))) {
				stats.downloadLeaderboardEntries(leaderboard, downloadMode, -249, 250);
			} else {
				log("Adding " + stats.getLeaderboardName(leaderboard) + " to handle list.");
				handles.put(stats.getLeaderboardName(leaderboard), leaderboard);
				parent.findNextHandle();
			}
		} else {
			log("ERROR: Could not find leaderboard.");
		}
	}
	
	@Override
	public void onGlobalStatsReceived(long gameId, SteamResult result) {}

	@Override
	public void onLeaderboardScoresDownloaded(SteamLeaderboardHandle leaderboard, 
			SteamLeaderboardEntriesHandle entries, int numEntries) 
	{
		
		log("Downloaded " + numEntries + " entries.");
		// An empty result around the player, such as when the player has no score, is retried as
		// the global top entries from rank 0 to 500; returning here means this call adds nothing
		// and the retry arrives as a new callback. Empty Friends or Global results fall through
		// with zero entries.
		if (numEntries == 0) {
			switch(downloadMode)
			{
			case GlobalAroundUser:
				downloadMode = SteamUserStats.LeaderboardDataRequest.Global;
				stats.downloadLeaderboardEntries(leaderboard, downloadMode, 0, 500);
				return;
			default:
				break;
			}
		} 
		
		// For example, 620 downloaded entries are capped to 500; the parent is told the count
		// before any entry is added.
		int cappedEntryNumber = Math.min(MAX_LB_ENTRIES, numEntries);
		parent.setExpectedEntries(cappedEntryNumber);
		String name = null;
		for(int i = 0; i < cappedEntryNumber; i++) {
			// Reset each time so a deferred entry is not added under the previous entry's name.
			name = null;
			stats.getDownloadedLeaderboardEntry(entries, i, leaderboardEntries[i], null);
			// The global rank is used as the position even when only friends were requested.
			int absIndex = leaderboardEntries[i].getGlobalRank();
			int value = leaderboardEntries[i].getScore();
			// The player's own entry takes the local persona name and is the only one flagged
			// true.
			if(leaderboardEntries[i].getSteamIDUser().equals(user.getSteamID())) {
				name = friends.getPersonaName();
			} else if(friends.requestUserInformation(leaderboardEntries[i].getSteamIDUser(), true)) {
				// the entry is added later, once the persona state arrives
				log("Requesting user info.");
			} else {
				// A false return from requestUserInformation means the name is already known, so
				// it is read directly.
				name = friends.getFriendPersonaName(leaderboardEntries[i].getSteamIDUser());
			}
			if(name != null) {
				parent.addLeaderboardEntry(absIndex, name, value, 
						leaderboardEntries[i].getSteamIDUser().equals(user.getSteamID()));
			}		
		}
	}

	@Override
	public void onLeaderboardScoreUploaded(boolean success, SteamLeaderboardHandle leaderboard, 
			int score, boolean scoreChanged, int globalRankNew, int globalRankPrevious) 
	{
		if(success) {
			log("Score uploaded successfully.");
		}
	}

	@Override
	public void onSetPersonaNameResponse(boolean success, boolean localSuccess, 
			SteamResult result) {}

	@Override
	public void onPersonaStateChange(SteamID steamID, SteamFriends.PersonaChange change) 
	{
		// The whole pool is scanned; every slot holding this user yields an entry, flagged false
		// because the player's own entry is never deferred.
		for(SteamLeaderboardEntry e : leaderboardEntries) {
			if(steamID.equals(e.getSteamIDUser())) {
				parent.addLeaderboardEntry(e.getGlobalRank(), 
						friends.getFriendPersonaName(steamID), e.getScore(), false);
			}
		}
	}

	@Override
	public void onGameOverlayActivated(boolean active) {}

	@Override
	public void onGameLobbyJoinRequested(SteamID steamIDLobby, SteamID steamIDFriend) {}

	@Override
	public void onAvatarImageLoaded(SteamID steamID, int image, int width, int height) {}

	@Override
	public void onFriendRichPresenceUpdate(SteamID steamIDFriend, int appID) {}

	@Override
	public void onGameRichPresenceJoinRequested(SteamID steamIDFriend, String connect) {}

	private void log(Object log) 
	{
		// DEBUG_LOGS is false, so these messages are dropped.
		if(DEBUG_LOGS) Game.log(log);
	}

	@Override
	public void onValidateAuthTicket(SteamID steamID, 
			SteamAuth.AuthSessionResponse authSessionResponse, 
			SteamID ownerSteamID) {}

	@Override
	public void onMicroTxnAuthorization(int appID, long orderID, 
			boolean authorized) {}

	@Override
	public void onSteamShutdown() {}
}
