/*
 * Manages every computer-driven car around one or more player cars: a recycled pool of traffic
 * cars, grid racers whose engine and mass are rubber-banded against the leading player, and one
 * rival at a time that races the players over a stretch of each stage. The constructor records the
 * players and calls initialize with every group off, so a caller re-runs initialize to enable
 * traffic, racers or rivals. Each update resolves player-versus-player slipstream and collisions,
 * then advances traffic, the rival and the racers in that order, and re-sorts the lists. The
 * groups share the rubber-band timer map, the player-active bitmask and trafficCount, which rival
 * spawning and removal also change. Rival outcomes go out through the RivalComms and
 * RivalResultListener callbacks.
 */
package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.cars.Car;
import com.pridalor.slipstream.gameobjects.cars.NonPlayerCar;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.databases.Characters;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class CarSupervisor {
	
	// Traffic
	public static final int TRAFFIC_CAPACITY = 30;
	/**
	 * New traffic may spawn behind the players only when at least one player is below this speed.
	 */
	public static final float TRAFFIC_SPEED_THRESHOLD = 35f;
	public static final float TRAFFIC_SPAWN_TIMER = 2f;
	/**
	 * Traffic window relative to the players: 6000 behind the last player and 45000 ahead of the
	 * first.
	 */
	public static final int TRAFFIC_RANGE_BACKWARD = -150 * 40;
	public static final int TRAFFIC_RANGE_FORWARD = 150 * 300;
	/**
	 * Evaluates to 45000, the larger of the two window sizes; traffic farther than this from every
	 * player is removed.
	 */
	public static final int TRAFFIC_DISTANCE_LIMIT = Math.max(Math.abs(TRAFFIC_RANGE_BACKWARD), Math.abs(TRAFFIC_RANGE_FORWARD));
	/**
	 * Bit flags for the side new traffic uses; with both set, the side is picked at random.
	 */
	public static final int TRAFFIC_LEFT_FLAG = 2;
	public static final int TRAFFIC_RIGHT_FLAG = 1;
	
	// Rival
	public static final int RIVAL_SPAWN_POINT = 500;
	public static final int RIVAL_END_POINT = 5000;
	public static final int RIVAL_START_DISTANCE = -100;
	/**
	 * Rival life cycle: NONEXISTANT, then SPAWNED (parked, waiting), RACING, FINISHED, and back to
	 * NONEXISTANT.
	 */
	public static final int RIVAL_NONEXISTANT = 1;
	public static final int RIVAL_SPAWNED = 2;
	public static final int RIVAL_RACING = 3;
	public static final int RIVAL_FINISHED = 4;
	
	// Racer data
	public static final float RACER_GRID_X_DISTANCE = 0.335f;
	public static final float RACER_GRID_Z_DISTANCE = 150f * 3.0f;
	public static final int RACER_MIN_RB_LEVEL = -2;
	public static final int RACER_MAX_RB_LEVEL = 4;
	public static final float RACER_RB_CHECK_MIN_TIME = 10f;
	public static final float RACER_RB_CHECK_MAX_TIME = 30f;
	/**
	 * Rubber-band level is the reference player's lead over a car divided by this unit, truncated
	 * and clamped to -2..4; a lead of 100000 gives level 2, so engine +0.2 and mass -0.1.
	 */
	public static final float RACER_RB_DISTANCE_UNIT = 33750f;
	public static final float RACER_RB_ENGINE_UNIT = 0.1f;
	public static final float RACER_RB_MASS_UNIT = -0.05f;
	
	/**
	 * Bitmask for setRubberband: bit 1 permits boosts and bit 2 permits slowdowns, so RB_BOTH is
	 * 3.
	 */
	public static final int RB_ONLY_FASTER = 1;
	public static final int RB_ONLY_SLOWER = 2;
	public static final int RB_NONE = 0;
	public static final int RB_BOTH = RB_ONLY_FASTER | RB_ONLY_SLOWER;
	
	/**
	 * Countdown per car; update floors time at zero and keeps returning true on every call until
	 * setTime is called again, which setRubberband does each time it fires.
	 */
	private static class RubberbandTimer {
		private float time;
		
		public RubberbandTimer() {
			
		}
		public void setTime(float time) {
			this.time = time;
		}
		public boolean update(float delta) {
			time -= delta;
			if (time < 0)
				time = 0;
			return time == 0;
		}
	}
	
	// Game information
	private GameData info;
	private Road track;
	private Random random;
	private boolean hasTraffic, hasRacers, hasRivals;
	
	//Players
	private ArrayList<PlayerCar> players;
	/**
	 * Bit i is set while player i is still in the race; as a byte it only holds bits for players 0
	 * to 7.
	 */
	private byte playerStates;
	
	// AI cars
	private ArrayList<NonPlayerCar> allNpcs;
	private ArrayList<NonPlayerCar> traffic;
	private ArrayList<NonPlayerCar> racers;
	private NonPlayerCar currentRival;
	
	// Racing information
	private int rubberbandMode;
	private int racerLaps, racerGridSize;
	private HashMap<Integer, NonPlayerCar> keysToRacers;
	private HashMap<NonPlayerCar, RubberbandTimer> rubberbandTimers;	
	private RivalComms comms;
	private RivalResultListener resultListener;
	
	// Rival tracking
	private int rivalState, rivalNumber, rivalsFinished;
	/**
	 * Bits of the players whose result against the current rival has already been reported.
	 */
	private byte rivalResults;
	private boolean rivalStageChanged;
	
	// Traffic management
	private float trafficTimer;
	/**
	 * trafficCount counts active cars in the traffic list, including the rival while it exists.
	 */
	private int trafficLimit, trafficCount, trafficFlags;
	private int trafficStage;
	private long trafficLowerBound, trafficUpperBound;
	
	// Instantiating
	public CarSupervisor(GameData info, Road track, PlayerCar[] players) {
		this.track = track;
		this.info = info;
		this.random = new Random(System.currentTimeMillis());
		this.players = new ArrayList<PlayerCar>();
		for (PlayerCar p : players)
			addPlayer(p);
		// Marks every player as active.
		for (int i = 0; i < this.players.size(); i++)
			playerStates |= (1<<i);
		
		// Create lists
		allNpcs = new ArrayList<NonPlayerCar>();
		traffic = new ArrayList<NonPlayerCar>();
		racers = new ArrayList<NonPlayerCar>();
		rubberbandTimers = new HashMap<NonPlayerCar, RubberbandTimer>();
		
		// Setup characters
		Characters.reset();
		Characters.setPlayerCharacters(info);
		initialize(false, false, false);
	}
	
	// Instantiation functions
	public void initialize(boolean traffic, boolean racers, boolean rivals) {
		// initializeTraffic runs before initializeRivals because it clears the traffic list and
		// sets trafficLimit outright; the other order would drop the rival and its extra traffic
		// slot. The rubber-band timer map is not cleared here.
		allNpcs.clear();
		this.traffic.clear();
		this.racers.clear();
		trafficFlags = TRAFFIC_LEFT_FLAG | TRAFFIC_RIGHT_FLAG;
		rivalState = RIVAL_NONEXISTANT;
		hasTraffic = traffic;
		hasRacers = racers;
		hasRivals = rivals;
		setRubberbandMode(RB_BOTH);
		if (hasTraffic)
			initializeTraffic();
		if (hasRivals)
			initializeRivals();
		if (hasRacers)
			initializeRacers();
		updateMasterNpcList();
		sortLists();
	}
	
	// Flag functions
	public boolean hasTraffic() { return hasTraffic; }
	public boolean hasRacers() { return hasRacers; }
	public boolean hasRivals() { return hasRivals; }
	
	// Listeners and data retrieval
	public void setRivalComms(RivalComms comms) { this.comms = comms; }
	public void setRivalResultListener(RivalResultListener listener) { this.resultListener = listener; }
	public ArrayList<PlayerCar> getPlayerCars() { return players; }
	public ArrayList<NonPlayerCar> getNonPlayerCars() { return allNpcs; }
	
	// Utility functions
	private int randomPositiveInt() { return Math.abs(random.nextInt()); }
	private float randomFloat() { return random.nextFloat(); }
	/**
	 * Order comes from the cars' own comparison; traffic sorting reorders the pool that slot
	 * searches run over.
	 */
	private void sortLists() {
		Collections.sort(allNpcs);
		Collections.sort(traffic);
		Collections.sort(racers);
	}

	// Player management
	private void addPlayer(PlayerCar player) { players.add(player); }
	/**
	 * Shifts player index's bit down to position 0 and tests it.
	 */
	private boolean isPlayerActive(int index) { return (playerStates >> index & 1) == 1; }
	/**
	 * Returns the player with the largest Z; on a tie the lower index is kept.
	 */
	private PlayerCar getReferencePlayer() {
		int referencePlayer = 0;
		for (int i = 0; i < players.size(); i++) 
			if (players.get(i).getZ() > players.get(referencePlayer).getZ())
				referencePlayer = i;
		return players.get(referencePlayer);
	}
	public void update(float delta) {
		updatePlayers();
		if (hasTraffic)
			updateTraffic(delta);
		if (hasRivals)
			updateRival(delta);
		if (hasRacers)
			updateRacers(delta);
		sortLists();
	}
	
	// Player update functions
	private void updatePlayers() {
		// Every ordered pair of distinct solid players is checked, so each pair is seen twice per
		// frame, once in each order. The collision test uses p2's position plus its velocity, and
		// the faster car is passed first to playerCollision.
		for(PlayerCar p1 : players) {
			for (PlayerCar p2 : players) {
				if (p1 != p2 && p1.isSolid() && p2.isSolid()) {
					if (p1.checkSlipstream(p2))
						p2.slipstream();
					if (p1.checkCollision(p2.getX() + p2.getVelocityX(), p2.getLapZ() + p2.getVelocityZ(), p2.getCollisionWidth(), p2.getCollisionLength())) {
						if (p1.getSpeed() >= p2.getSpeed())
							PlayerCar.playerCollision(p1, p2, p1.getPenetration());
						else 
							PlayerCar.playerCollision(p2, p1, p1.getPenetration());
					}
				}
			}
		}
	}
	
	// Global racer update functions
	private void updateMasterNpcList() {
		// Adds traffic and racer cars not yet listed, then drops listed cars that are in neither
		// list, so eliminated racers leave the master list.
		for (NonPlayerCar c : traffic)
			if (!allNpcs.contains(c))
				allNpcs.add(c);
		for (NonPlayerCar c : racers)
			if (!allNpcs.contains(c))
				allNpcs.add(c);
		Iterator<NonPlayerCar> it = allNpcs.iterator();
		while (it.hasNext()) {
			NonPlayerCar c = it.next();
			if (!traffic.contains(c) && !racers.contains(c)) 
				it.remove();
		}
	}
	
	// Racing functions	
	private void initializeRacers() {
		
		// Variable setup
		racerGridSize = info.getGridSize();
		racerLaps = info.getLaps();
		keysToRacers = new HashMap<Integer, NonPlayerCar>();
		rubberbandMode = RB_BOTH;
		
		// One racer car per key that is not a player, placed on the grid from its grid position; a
		// negative character index leaves it without a portrait.
		for(int key : info.getRacerKeySet()) {
			if (!info.isAPlayer(key)) {
				NonPlayerCar c = new NonPlayerCar(key, info.getCarModel(key), info.getCarColor(key), info.getRacerFactor(key), info.getDifficultyScalar(), getGridX(info.getGridPosition(key)), getGridZ(info.getGridPosition(key)), track);
				if (info.getCharacter(key) >= 0)
					c.setPortrait(Characters.get(info.getCharacter(key)).picture);
				racers.add(c);
				keysToRacers.put(key, c);
				rubberbandTimers.put(c, new RubberbandTimer());
				c.setActive(true);
			}
		}
		updateMasterNpcList();
	}
	public void startRacers() {
		for (NonPlayerCar c : racers) {
			// Starts with a boost scaled by the racer factor and a thirty-second check; factor 2
			// gives engine 3 and mass -1.
			setRubberband(c, (float)(c.getFactor() * 1.5), (float)(-c.getFactor() / 2.0), Tween.linear(RACER_RB_CHECK_MIN_TIME, RACER_RB_CHECK_MAX_TIME, 1f));
			c.start();
		}
	}
	/**
	 * Stops every racer still racing; if more rivals have spawned than finished, each player gets
	 * a result for the current rival, a win when that player's Z is ahead of the rival's.
	 */
	public void forceFinish() {
		for (NonPlayerCar r : racers)
			if (r.isRacing())
				r.stop();
		if (hasRivals && resultListener != null && rivalNumber > rivalsFinished)
			for (int i = 0; i < players.size(); i++)
				resultListener.addRivalResult(i, Characters.getCurrentRivalId(), currentRival.getZ() < players.get(i).getZ());
	}
	public void setRubberbandForAllRacers(boolean mode) {
		for (NonPlayerCar r : racers)
			r.setRubberbanded(mode);
	}
	/**
	 * Each racer is updated with its index in the master list; when its timer expires it gets a
	 * distance-based level with the next check at a random point between 10 and 30, or, with
	 * rubber-banding off, a neutral setting rechecked after 600.
	 */
	private void updateRacers(float delta) {
		PlayerCar p = getReferencePlayer();
		for (NonPlayerCar r : racers) {
			int globalIndex = allNpcs.indexOf(r);
			r.update(delta, players, allNpcs, globalIndex);
			if (updateRubberbandTime(r, delta)) {
				if (r.isRubberbanded()) {
					int rbLevel = getRubberbandLevel(p.getZ(), r.getZ());
					setRubberband(r, RACER_RB_ENGINE_UNIT * rbLevel, RACER_RB_MASS_UNIT * rbLevel, Tween.linear(RACER_RB_CHECK_MIN_TIME, RACER_RB_CHECK_MAX_TIME, randomFloat()));
				}
				else
					setRubberband(r, 0, 0, 10 * 60);
			}
			if (r.isRacing()) {
				// A racer stops once its Z reaches the lap size times 150 times the lap count.
				if (r.getZ() >= (track.getLapSize() * 150 * racerLaps))
					r.stop();
			}
		}
	}
	public void setRubberbandMode(int mode) { rubberbandMode = mode; }
	public void applyStageRubberband(int key, int stage, int position) {
		// Position 0 (leader) gives positionRatio 1 and a larger boost; later stages shrink both
		// the boost and the time to the next check.
		float positionRatio = 1.0f - ((float)position / getRacerNumber());
		float stageRatio = (float)stage / track.getNumberOfStages();
		setRubberband(	keysToRacers.get(key), 
						RACER_RB_ENGINE_UNIT * 4.0f * Tween.linear(0.25, 1, positionRatio * (1.0f - stageRatio)),
						RACER_RB_MASS_UNIT * 4.0f * Tween.linear(0.25, 1, positionRatio * (1.0f - stageRatio)),
						Tween.linear(RACER_RB_CHECK_MIN_TIME, RACER_RB_CHECK_MAX_TIME, 1f - stageRatio));
	}
	/**
	 * Cars without a timer, such as traffic, never report expiry and so are never re-banded here.
	 */
	private boolean updateRubberbandTime(NonPlayerCar c, float delta) {
		if (rubberbandTimers.containsKey(c))
			return rubberbandTimers.get(c).update(delta);	
		return false;
	}
	/**
	 * With boosts barred, a positive engine level or negative mass level is cut to 0; with
	 * slowdowns barred the reverse. Under RB_ONLY_SLOWER, engine 0.2 and mass -0.1 both become 0.
	 * The timer is reset either way.
	 */
	private void setRubberband(NonPlayerCar c, float engineLevel, float massLevel, float time) {
		boolean fasterAllowed = (rubberbandMode & RB_ONLY_FASTER) != 0;
		boolean slowerAllowed = (rubberbandMode & RB_ONLY_SLOWER) != 0;
		if (!fasterAllowed && (engineLevel > 0 || massLevel < 0)) {
			engineLevel = Math.min(0, engineLevel);
			massLevel = Math.max(0, massLevel);
		}
		if (!slowerAllowed && (engineLevel < 0 || massLevel > 0)) {
			engineLevel = Math.max(0, engineLevel);
			massLevel = Math.min(0, massLevel);
		}
		if (rubberbandTimers.containsKey(c))
			rubberbandTimers.get(c).setTime(time);
		c.setRubberbandingScale(engineLevel, massLevel);
	}
	private int getRubberbandLevel(long playerZ, long npcZ) { 
		return Math.max(RACER_MIN_RB_LEVEL, Math.min(RACER_MAX_RB_LEVEL, (int)((playerZ - npcZ) / RACER_RB_DISTANCE_UNIT))); 
	}
	/**
	 * Even grid slots sit at x 192 and odd slots at -192; the cast drops the fraction of 192.625.
	 */
	public long getGridX(int i) { return (long)(192.625 * (i % 2 != 0 ? -1 : 1)); }
	/**
	 * Slot 0 is frontmost: with a grid of 8, slot 0 gets Z 3601 and slot 7 gets Z 451; the +1
	 * keeps a slot equal to the grid size above zero.
	 */
	public long getGridZ(int i) { return (long)(RACER_GRID_Z_DISTANCE * (racerGridSize - i)) + 1; }
	public int getRacePosition(int key) { return getRacePosition(keysToRacers.get(key)); }
	/**
	 * Counts players whose active bit is set plus racers still in the list, so eliminated racers
	 * are not counted.
	 */
	public int getRacerNumber() {
		int total = 0;
		for (int i = 0; i < players.size(); i++) {
			if (isPlayerActive(i))
				total += 1;
		}
		total += racers.size();
		return total;
	}
	/**
	 * Notifies comms unless silent, deactivates the car and removes it from the racer and master
	 * lists; keysToRacers still maps the key to it.
	 */
	public void eliminateRacer(int key, boolean silently) {
		NonPlayerCar c = keysToRacers.get(key);
		if (comms != null && !silently)
			comms.rivalFinished(true, Characters.get(info.getCharacter(key)));
		c.setActive(false);
		racers.remove(c);
		updateMasterNpcList();		
	}
	public void eliminatePlayer(int index) {
		playerStates &= ~(1 << index);
		updateMasterNpcList();
	}
	/**
	 * Counts active racers and active players strictly ahead of car, so the leader gets 0 and
	 * equal Z does not count.
	 */
	public int getRacePosition(Car car) {
		int p = 0;
		for (Car c : racers)
			if (c.isActive() && c != car && c.getZ() > car.getZ())
				p++;
		for (int i = 0; i < players.size(); i++)
			if (isPlayerActive(i) && players.get(i) != car && players.get(i).getZ() > car.getZ())
				p++;
		return p;
	}
	
	// Rival functions
	private void initializeRivals() {
		// The rival lives in the traffic list and counts toward trafficCount, so the limit grows
		// by one to make room.
		setTrafficLimit(trafficLimit + 1);
		rivalNumber = 0;
		rivalsFinished = 0;
		currentRival = new NonPlayerCar(0,0,0,0,0, 0,0, track);
		rubberbandTimers.put(currentRival, new RubberbandTimer());
		traffic.add(currentRival);
		spawnRival(0);
	}
	private void updateRival(float delta) {
		int globalIndex = allNpcs.indexOf(currentRival);
		currentRival.update(delta, players, allNpcs, globalIndex);
		PlayerCar p = getReferencePlayer();
		
		// Player changed stage
		if (track.getStageIndex(p.getZ(1f)) > track.getStageIndex(p.getZ(0f)))
			rivalStageChanged = true;
		if (rivalStageChanged) {
			// A new rival spawns only while the reference player is on a valid stage and no rival
			// exists.
			if (track.getStageIndex(p.getZ(1.0f)) < track.getNumberOfStages() && rivalState == RIVAL_NONEXISTANT) {
				spawnRival(rivalNumber);
			}
		}
		
		// Rival rubberbanding
		if (updateRubberbandTime(currentRival, delta)) {
			int rb = getRubberbandLevel(p.getZ(), currentRival.getZ());
			setRubberband(currentRival, RACER_RB_ENGINE_UNIT * rb, RACER_RB_MASS_UNIT * rb, 10);
		}
		
		// Rival position changed
		boolean p0front = p.getZ(0f) > currentRival.getZ(0f);
		boolean p1front = p.getZ(1f) > currentRival.getZ(1f);
		if (p0front != p1front) {
			boolean rivalAhead = currentRival.getZ(1f) > p.getZ(1f);
			if (currentRival.isRacing()) {
				if (comms != null) 
					comms.positionChange(!rivalAhead, Characters.getCurrent());
				if (!rivalAhead) 
					setRubberband(currentRival, 0.3f, -0.15f, 10);			
			}
		}
		
		// Behave according to the state
		switch (rivalState) {			
			case RIVAL_SPAWNED:
				// RIVAL_START_DISTANCE times 150 is -15000, so a rival parked at 90000 starts once
				// the reference player passes 75000.
				if (p.getZ() > currentRival.getZ() + RIVAL_START_DISTANCE * 150) {
					if (comms != null)
						comms.rivalStarted(Characters.getCurrent());
					// rivalNumber was already raised at spawn, so the first rival on a 4-stage
					// track uses (1 - 0.5) / 4 = 0.125.
					float rivalScalar = (rivalNumber-0.5f) / track.getNumberOfStages();
					setRubberband(currentRival, Tween.linear(0.5, 1, rivalScalar) * 4 * RACER_RB_ENGINE_UNIT, Tween.linear(0.5, 1, rivalScalar) * 4 * RACER_RB_MASS_UNIT, Tween.linear(RACER_RB_CHECK_MIN_TIME, RACER_RB_CHECK_MAX_TIME, 0.5));
					currentRival.kickstart(Tween.linear(0.6f, 0.8f, rivalScalar));
					rivalState = RIVAL_RACING;
				}
				break;
				
			case RIVAL_RACING:
				// The finish is measured in stage-relative Z, 750000 past the stage start.
				final long finishLine = 150L * RIVAL_END_POINT;
				int rivalStage = track.getStageIndex(currentRival.getZ());
				
				// Player passes the finish line
				for (int i = 0; i < players.size(); i++) {
					PlayerCar currentPlayer = players.get(i);
					if (track.getStageIndex(currentPlayer.getZ()) == rivalStage 
							&& currentPlayer.getStageZ(0f) < finishLine && currentPlayer.getStageZ(1f) >= finishLine) {
						if (resultListener != null)
							resultListener.addRivalResult(i, Characters.getCurrentRivalId(), true);
						if (rivalResults == 0 && comms != null)
							comms.rivalFinished(true, Characters.getCurrent());
						rivalResults |= (1<<i);
					}
				}
				// Rival passes the finish line
				if (currentRival.getStageZ() >= finishLine) {
					currentRival.stop();
					if (rivalResults == 0 && comms != null)
						comms.rivalFinished(false, Characters.getCurrent());
					for (int i = 0; i < players.size(); i++) {
						if (track.getStageIndex(players.get(i).getZ()) == rivalStage && (rivalResults >> i & 1) == 0) {
							if (resultListener != null)
								resultListener.addRivalResult(i, Characters.getCurrentRivalId(), players.get(i).getStageZ() >= finishLine);
							rivalResults |= (1<<i);
						}
					}
				}
				
				// Reference player moved on to the next stage
				if (track.getStageIndex(p.getZ(1f)) > track.getStageIndex(p.getZ(0f))) {
					for (int i = 0; i < players.size(); i++) {
						if (track.getStageIndex(players.get(i).getZ()) == rivalStage && (rivalResults >> i & 1) == 0) {
							if (resultListener != null)
								resultListener.addRivalResult(i, Characters.getCurrentRivalId(), players.get(i).getZ() > currentRival.getZ());
							if (rivalResults == 0 && comms != null)
								comms.rivalFinished(true, Characters.getCurrent());
							rivalResults |= (1<<i);
						}
					}
				}
				
				// Check if all players are accounted for
				if (rivalResults == (1 << players.size()) - 1) {
					rivalState = RIVAL_FINISHED;
					rivalResults = 0;
					rivalsFinished++;
				}
				break;
				
			case RIVAL_FINISHED:
				// The finished rival is removed once 6000 behind the reference player or a stage
				// behind it, freeing its traffic count.
				if (currentRival.getZ() < p.getZ() + TRAFFIC_RANGE_BACKWARD || track.getStageIndex(p.getZ()) > track.getStageIndex(currentRival.getZ())) {
					currentRival.setActive(false);
					rivalState = RIVAL_NONEXISTANT;
					trafficCount--;
				}
				break;
		}
	}	
	private void spawnRival(int stage) {
		if (rivalState != RIVAL_NONEXISTANT)
			return;
		boolean leftHand = randomFloat() > 0.5 ? true : false;
		// Spawns 500 units past the stage start, scaled by 150; x is 575 plus the road split,
		// shifted 287 to either side at random.
		long rz = (stage * track.getStageSize() + RIVAL_SPAWN_POINT) * 150;
		long rx = (long)(575f + track.getSplit(rz)) + 287 * (randomPositiveInt() % 2 == 0 ? -1 : 1);
		currentRival.spawn(	1000 + (rivalNumber + 1),
							randomPositiveInt() % Assets.CARS.length,
							randomPositiveInt() % 3,
							Tween.squareRoot(0.5, 1f, (rivalNumber-0.5f) / track.getNumberOfStages()),
							info.getDifficultyScalar(),
							rx, rz, false, true, leftHand);
		currentRival.setActive(true);
		trafficCount++;
		rivalState = RIVAL_SPAWNED;
		// Advances to the next rival character before its portrait is read; the rival then stays
		// neutral for 600 until it starts.
		Characters.next();
		currentRival.setPortrait(Characters.getCurrent().picture);
		setRubberband(currentRival, 0,0, 10 * 60);
		rivalNumber++;
		rivalStageChanged = false;
	}
	
	public interface RivalComms {
		public void rivalStarted(Characters.RivalCharacter character);
		public void positionChange(boolean faster, Characters.RivalCharacter character);
		public void rivalFinished(boolean faster, Characters.RivalCharacter character);
	}
	
	public interface RivalResultListener {
		public void addRivalResult(int playerIndex, int rivalId, boolean win);
	}

	// Traffic functions
	public void enterFork(boolean left) { trafficFlags = left ? TRAFFIC_LEFT_FLAG : TRAFFIC_RIGHT_FLAG; }
	public void exitFork() { 
		trafficFlags = TRAFFIC_LEFT_FLAG | TRAFFIC_RIGHT_FLAG; 
		sortLists();
	}	
	private void initializeTraffic() {
		trafficStage = 0;
		setTrafficLimit(Globals.TRAFFIC_LIMITS[info.getGameDifficulty()][0]);
		traffic.clear();
		for (int i = 0; i < TRAFFIC_CAPACITY; i++) {
			NonPlayerCar c = new NonPlayerCar(0, 0, 0, 0.0, 0f, 0, 0, track);
			traffic.add(c);
		}
		updateTrafficBounds();
		// Spreads the first cars evenly from Z 0: a 51000 window with limit 10 gives spacing 5100
		// and cars at 2550, 7650 and so on; x varies by up to 431.25 either way.
		int distance = (int)((trafficUpperBound - trafficLowerBound) / Math.max(1, trafficLimit));
		for (int i = 0; i < trafficLimit; i++) {
			spawnTrafficCar((long)((randomFloat() - 0.5f) * 1150f / 4f * 3f), (long)((i * distance) + distance / 2));
		}
		updateMasterNpcList();
	}
	public void updateTrafficLimit(int stage) { updateTrafficLimit(stage, info.getGameDifficulty()); }
	/**
	 * trafficStage rises on every setTrafficLimit call, including the initial and rival ones, so a
	 * stage below that count is ignored; difficulty is clamped to 0..2 and the limit is
	 * interpolated at the stage midpoint.
	 */
	public void updateTrafficLimit(int stage, int difficulty) {
		if (stage < trafficStage)
			return;
		difficulty = Math.max(0, Math.min(2, difficulty));
		int t = Math.round(Tween.linear(Globals.TRAFFIC_LIMITS[difficulty][0], Globals.TRAFFIC_LIMITS[difficulty][1], (stage + 0.5f) / track.getNumberOfStages()));
		setTrafficLimit(t);
	}	
	private void setTrafficLimit(int limit) {
		trafficLimit = Math.min(limit, TRAFFIC_CAPACITY);
		trafficStage++;
	}	
	/**
	 * Only the first trafficCount entries of the pool are updated; the rival is skipped because
	 * updateRival drives it.
	 */
	private void updateTraffic(float delta) {		
		trafficTimer -= delta;
		if (trafficTimer < 0)
			trafficTimer = 0;
		updateTrafficBounds();
		for (int i = 0; i < trafficCount; i++) {
			NonPlayerCar r = traffic.get(i);
			if (!r.isRival()) {
				int globalIndex = allNpcs.indexOf(r);
				r.update(delta, players, allNpcs, globalIndex);
				long minDistanceFromPlayer = Math.abs(players.get(0).getZ() - r.getZ());
				for (int j = 1; j < players.size(); j++)
					minDistanceFromPlayer = Math.min(minDistanceFromPlayer, Math.abs(players.get(j).getZ() - r.getZ()));
			
				// A car leaves when outside the window or more than 45000 from the nearest player.
				if (r.getZ() < trafficLowerBound || r.getZ() > trafficUpperBound || minDistanceFromPlayer > TRAFFIC_DISTANCE_LIMIT) {
					r.setActive(false);
					trafficCount--;
				}
			}
		}
		// At most one car spawns every 2 seconds while under the limit; when a player is slow,
		// half of spawns come from behind.
		if (trafficTimer == 0 && trafficCount < trafficLimit) {
			boolean playerBelowSpeedThreshold = false;
			for (PlayerCar p : players)
				if (p.getSpeed() < TRAFFIC_SPEED_THRESHOLD)
					playerBelowSpeedThreshold = true;
			boolean spawnFromBehind = playerBelowSpeedThreshold && (randomFloat() > 0.5);
			spawnTrafficCar(	(long)((randomFloat() - 0.5f) * 1150f / 4f * 3f),
								spawnFromBehind ? trafficLowerBound : trafficUpperBound);
			trafficTimer = TRAFFIC_SPAWN_TIMER;
		}
	}
	/**
	 * The slot index doubles as the car's id; during a fork the side comes from the flag instead
	 * of chance.
	 */
	private void spawnTrafficCar(long x, long z) {
		int slot = getTrafficFreeSlot();
		if (slot >= traffic.size())
			return;
		boolean leftHand = randomFloat() < 0.5f ? true : false;
		if (trafficFlags != (TRAFFIC_LEFT_FLAG | TRAFFIC_RIGHT_FLAG))
			leftHand = (trafficFlags & TRAFFIC_LEFT_FLAG) != 0;
		NonPlayerCar c = traffic.get(slot);
		c.spawn(slot, randomPositiveInt() % Assets.TRAFFIC_CARS.length, 0, randomFloat(), 1f, x, z, true, false, leftHand);
		c.setActive(true);
		c.kickstart(0.5f);
		trafficCount++;
	}	
	/**
	 * First pool slot that is neither active nor the rival.
	 */
	private int getTrafficFreeSlot() {
		int id = 0;
		while (traffic.get(id).isActive() || traffic.get(id) == currentRival)
			id++;
		return id;
	}
	/**
	 * The window runs from the trailing player's Z minus 6000 to the leading player's Z plus
	 * 45000.
	 */
	private void updateTrafficBounds() {
		int lastPlayer = 0;
		int firstPlayer = 0;
		for (int i = 0; i < players.size(); i++) {
			if (players.get(i).getZ() < players.get(lastPlayer).getZ())
				lastPlayer = i;
			if (players.get(i).getZ() > players.get(firstPlayer).getZ())
				firstPlayer = i;
		}
		trafficLowerBound = players.get(lastPlayer).getZ() + TRAFFIC_RANGE_BACKWARD;
		trafficUpperBound = players.get(firstPlayer).getZ() + TRAFFIC_RANGE_FORWARD;
	}
}
