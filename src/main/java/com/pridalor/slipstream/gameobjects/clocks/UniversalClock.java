/*
 * Times a race for the tracked cars. UniversalClock owns one UnitClock per player car, plus one
 * per active NPC that is neither traffic nor a rival. On each update it passes every clock its
 * race position from the CarSupervisor. While running, each UnitClock accumulates lap, stage and
 * total time, adds checkpoint time per stage, and reports laps, stages, positions, time-outs,
 * track choices and the finish to its player or NPC listener. UniversalClock also keeps best lap
 * and track times per track in "times.dat", stores rival outcomes tagged with a win bit, and packs
 * fork choices into a bitmask. Expected order: construct, updateCarList, set listeners,
 * setRunning, then update each frame.
 */
package com.pridalor.slipstream.gameobjects.clocks;

import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.gameobjects.CarSupervisor;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.cars.Car;
import com.pridalor.slipstream.gameobjects.cars.NonPlayerCar;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.utils.MemoryUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;

public class UniversalClock implements CarSupervisor.RivalResultListener {
	/**
	 * Achievements unlocked by beating a given rival character on a given track.
	 */
	private enum RivalAchievements {
		/**
		 * Each constant pairs a rival character id with a track id; addRivalResult grants the
		 * achievement only when both match a win on the clock's current track.
		 */
		CAMILLA(13, 11, "CHAR_CAMILLA"), TOFUBOY(2, 10, "CHAR_TOFUBOY"), NORMAN(5, 14, "CHAR_NORMAN"),
		DAVID(1, 13, "CHAR_DAVID"), ALEX(15, 12, "CHAR_ALEX");

		public int character;
		public int track;
		public String achievementName;

		private RivalAchievements(int character, int track, String name) {
			this.character = character;
			this.track = track;
			this.achievementName = name;
		}

	}

	/** Tracks the player's race stats as they happen */
	public static class Stats implements PlayerCar.StatsListener {
		/**
		 * Set to true at the first stage whose car collisions, scenery collisions and crashes are
		 * all zero, and never reset by Stats.
		 */
		public boolean intangible;
		public long totalDistance;
		/**
		 * Seconds in the ongoing slipstream or drift streak; a streak is compared with the longest
		 * one only when it ends, so a streak still running at the finish is not counted.
		 */
		public double currentSlipstream, currentDrift;

		public double longestSlipstream, longestDrift;

		public int totalCarCollisions;
		public int totalSceneryCollisions;
		public int totalCrashes;
		public int stageCarCollisions;
		public int stageSceneryCollisions;
		public int stageCrashes;
		public int passes;

		/**
		 * Turbo time counts as slipstream. Example: turbo active for frames totalling 0.5 s, then
		 * off, raises longestSlipstream to 0.5 if it was lower and zeroes currentSlipstream.
		 */
		public void update(float dt, PlayerCar player) {
			if (player.isTurboActive()) {
				currentSlipstream += dt;
			} else if (currentSlipstream > 0) {
				if (currentSlipstream > longestSlipstream) {
					longestSlipstream = currentSlipstream;
				}
				currentSlipstream = 0;
			}
			if (player.isDrifting()) {
				currentDrift += dt;
			} else if (currentDrift > 0) {
				if (currentDrift > longestDrift) {
					longestDrift = currentDrift;
				}
				currentDrift = 0;
			}
			totalDistance = player.getZ();
		}

		/**
		 * Determines whether at least one stage was finished without any collision or crash
		 */
		public boolean hasPassedAStageWithoutCollisions() {
			return intangible;
		}

		/**
		 * Checks the counts of the stage just ended before zeroing them for the next one.
		 */
		public void newStage() {
			if (stageCarCollisions + stageSceneryCollisions + stageCrashes == 0) {
				intangible = true;
			}
			stageCarCollisions = 0;
			stageSceneryCollisions = 0;
			stageCrashes = 0;
		}

		@Override
		public void carCollision() {
			totalCarCollisions++;
			stageCarCollisions++;
		}

		@Override
		public void sceneryCollision() {
			totalSceneryCollisions++;
			stageSceneryCollisions++;
		}

		@Override
		public void pass() {
			passes++;
		}

		@Override
		public void crash() {
			totalCrashes++;
			stageCrashes++;
		}

	}

	public static class UnitClock {
		private UniversalClock parent;
		private Car car;
		private PlayerClockListener playerListener;
		private NonPlayerClockListener npcListener;
		private Road track;
		/**
		 * prevTimes gets one entry per finished lap, per finished stage and at the finish;
		 * stagePositions gets one per stage and at the finish.
		 */
		private LinkedList<Double> prevTimes;
		private LinkedList<Short> stagePositions;
		private LinkedList<Short> rivalResults;
		private LinkedList<Integer> stagesVisited;
		private Stats stats;
		private boolean running;
		private boolean halted;
		private boolean finished;
		private boolean nextTrackDecided;
		/**
		 * Both stay -1 until the matching listener setter is called.
		 */
		private int playerId, npcKey;
		private int racePosition;
		private int currentTrack;
		private int currentLap;
		private int totalLaps;
		private int totalStages;
		private int currentStage;
		private float meanSpeed;
		private double currentLapTime;
		private double totalElapsedTime;
		private double availableTime;

		/**
		 * The clock starts with the checkpoint time for stage 0 as its budget. When hasStats is
		 * true, update casts the car to PlayerCar, so stats are only for player cars.
		 */
		public UnitClock(UniversalClock parent, Car car, Road track, int laps, boolean hasStats) {
			this.parent = parent;
			this.car = car;
			this.track = track;
			totalLaps = laps;
			totalStages = track.getNumberOfStages();

			prevTimes = new LinkedList<Double>();
			rivalResults = new LinkedList<Short>();
			stagesVisited = new LinkedList<Integer>();
			stagePositions = new LinkedList<Short>();
			playerId = -1;
			npcKey = -1;

			currentTrack = track.getTrackId(car.getZ());
			stagesVisited.add(currentTrack);
			if (hasStats) {
				stats = new Stats();
			}
			addAvailableTime(parent.getCheckpointTime(currentStage));
		}

		/**
		 * availableTime is zeroed before stage 0's checkpoint time is re-added, so the budget
		 * restarts from a single checkpoint.
		 */
		public void clear() {
			prevTimes.clear();
			rivalResults.clear();
			stagesVisited.clear();
			stagePositions.clear();
			currentLap = 0;
			currentLapTime = 0;
			totalElapsedTime = 0;
			availableTime = 0;
			currentStage = 0;
			halted = false;
			addAvailableTime(parent.getCheckpointTime(currentStage));
			racePosition = 0;
			running = false;
			finished = false;
			nextTrackDecided = false;
		}

		public void setPlayerListener(PlayerClockListener listener, int playerId) {
			playerListener = listener;
			this.playerId = playerId;
		}

		public void setNonPlayerListener(NonPlayerClockListener listener, int npcKey) {
			npcListener = listener;
			this.npcKey = npcKey;
		}

		// update times
		public void update(float dt, int position) {

			// An average that halves the weight of older samples each frame: old 10 with speed 20
			// gives 15.
			if (running) {
				meanSpeed += car.getSpeed();
				meanSpeed /= 2f;

				if (this.stats != null) {
					stats.update(dt, (PlayerCar) car);
				}

				currentLapTime += dt;
				totalElapsedTime += dt;
				if (track.getTrackId(car.getZ()) != currentTrack) {
					currentTrack = track.getTrackId(car.getZ());
				}

				if (playerListener != null) {
					// Fires once, on the update where getZ(0) is outside the post-track and
					// getZ(1) is inside it.
					if (!track.isInPostTrack(car.getZ(0)) && track.isInPostTrack(car.getZ(1))) {
						playerListener.enterPostTrack(playerId);
					}
					// nextTrackDecided follows the road's decided flag; the listener is told only
					// on the false-to-true change, while a true-to-false change just resets the
					// flag.
					if (track.hasDecidedNextTrack(car.getZ()) != nextTrackDecided) {
						if (!nextTrackDecided) {
							playerListener.nextTrackChosen(playerId, track.getCarNextTrack(car));
						}
						nextTrackDecided = !nextTrackDecided;
					}

					// halted makes timesUp fire once per stage; reaching a new stage clears it.
					if (getAvailableTime() < 0 && !halted) {
						halted = true;
						playerListener.timesUp(playerId);
					}

				}

				// currentStage always takes the new index, but stage bookkeeping and extra time
				// happen only for a valid stage. The budget accumulates: checkpoints of 60 and 45
				// give 105 s against total elapsed time, so at 100 s elapsed, 5 s remain.
				int stageCheck = track.getStageIndex(car.getZ());
				if (stageCheck != currentStage) {
					currentStage = stageCheck;
					if (currentStage < track.getNumberOfStages()) {
						finishStage();
						halted = false;
						addAvailableTime(parent.getCheckpointTime(currentStage));
					}
				}
				// Only laps below totalLaps are closed here; finishRun records the last one.
				int lapCheck = track.getLap(car.getZ());
				if (lapCheck != currentLap && lapCheck < totalLaps) {
					finishLap();
				}
				// Finish race?
				if (car.getZ() >= track.getZLimit() * totalLaps) {
					finishRun();
				}
			}
			// Position changes always happen
			if (!finished && racePosition != position) {
				racePosition = position;
				if (running && playerListener != null) {
					playerListener.positionChanged(playerId, racePosition);
				}
			}
		}

		public void addRivalResult(int character, boolean playerWins) {
			if (playerWins) {
				for (RivalAchievements p : UniversalClock.RivalAchievements.values()) {
					if (character == p.character && currentTrack == p.track) {
						Game.getSteam().setAchievement(p.achievementName);
					}
				}
			}
			// Example: a win against character 13 stores 13 | 0x100 = 269; a loss stores 13.
			rivalResults.add((short) (character | (playerWins ? RIVAL_WIN_BIT : 0)));
		}

		public void addAvailableTime(double time) {
			availableTime += time;
		}

		/**
		 * Remaining time equals the granted total minus total elapsed time; it is negative once
		 * time has run out.
		 */
		public double getAvailableTime() {
			return availableTime - totalElapsedTime;
		}

		/**
		 * For clocks without a player listener that stop short of the line, the missing distance
		 * is converted to time using meanSpeed. Example: 4500 units left at meanSpeed 10 adds 4500
		 * / 2250 = 2 s. The complete flag passed to listeners is true only if the car reached the
		 * line.
		 */
		private void finishRun() {
			if (playerListener == null) {
				long remainingDistance = (track.getZLimit() * totalLaps) - car.getZ();
				if (remainingDistance > 0) {
					totalElapsedTime += remainingDistance / (meanSpeed * 225f);
				}
			}
			prevTimes.add(currentLapTime);
			stagePositions.add((short) racePosition);
			finished = true;
			setRunning(false);
			if (playerListener != null) {
				playerListener.raceFinished(playerId, totalElapsedTime, car.getZ() >= track.getZLimit() * totalLaps);
			}
			if (npcListener != null) {
				npcListener.npcRaceFinished(npcKey, car.getZ() >= track.getZLimit() * totalLaps);
			}
		}

		/**
		 * Records the segment time and position, then restarts currentLapTime. Because laps also
		 * reset that timer, each entry measures time since the last lap or stage boundary.
		 */
		public void finishStage() {
			stagesVisited.add(currentTrack);
			prevTimes.add(currentLapTime);
			stagePositions.add((short) racePosition);
			currentLapTime = 0;
			if (this.stats != null) {
				stats.newStage();
			}
			if (npcListener != null) {
				npcListener.npcStageCompleted(npcKey, currentStage);
			}
			if (playerListener != null) {
				playerListener.stageChanged(playerId, currentStage);
			}
		}

		public void finishLap() {
			currentLap++;
			prevTimes.add(currentLapTime);
			currentLapTime = 0;
			if (playerListener != null) {
				playerListener.lapCompleted(playerId, currentLap, prevTimes.getLast());
			}
		}

		/**
		 * List hash, so it depends on both the results and their order.
		 */
		public int getRivalResultsHash() {
			return rivalResults.hashCode();
		}

		/**
		 * Returns false when there are no results yet.
		 */
		public boolean getLastRivalResult() {
			if (rivalResults.size() > 0) {
				short r = rivalResults.getLast();
				return (r & RIVAL_WIN_BIT) != 0;
			}
			return false;
		}

		public Car getCar() {
			return car;
		}

		/**
		 * Returns the live internal list, so a caller's changes alter the clock's record.
		 */
		public LinkedList<Double> getPrevTimes() {
			return prevTimes;
		}

		public LinkedList<Short> getRivalResults() {
			return rivalResults;
		}

		public LinkedList<Integer> getStagesVisited() {
			return stagesVisited;
		}

		public LinkedList<Short> getStagePositions() {
			return stagePositions;
		}

		public Stats getStats() {
			return this.stats;
		}

		/**
		 * Derived from distance over elapsed time, not from the meanSpeed field. With zero elapsed
		 * time, the division gives NaN or infinity.
		 */
		public double getMeanSpeed() {
			return car.getZ() / 225f / totalElapsedTime;
		}

		public int getRacePosition() {
			return racePosition;
		}

		public int getCurrentTrack() {
			return currentTrack;
		}

		public int getCurrentLap() {
			return currentLap;
		}

		public int getTotalLaps() {
			return totalLaps;
		}

		public int getTotalStages() {
			return totalStages;
		}

		public int getCurrentStage() {
			return currentStage;
		}

		public double getCurrentLapTime() {
			return currentLapTime;
		}

		public double getLastLapTime() {
			if (prevTimes.size() > 0)
				return prevTimes.getLast();
			return 0;
		}

		public double getTotalElapsedTime() {
			return totalElapsedTime;
		}

		public void setRunning(boolean running) {
			this.running = running;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isFinished() {
			return finished;
		}
	}

	public interface NonPlayerClockListener {
		void npcStageCompleted(int npcKey, int stage);

		void npcRaceFinished(int npcKey, boolean complete);
	}

	public interface PlayerClockListener {
		void lapCompleted(int playerIndex, int lap, double time);

		void positionChanged(int playerIndex, int position);

		void raceFinished(int playerIndex, double time, boolean complete);

		void stageChanged(int playerIndex, int stage);

		void timesUp(int playerIndex);

		void nextTrackChosen(int playerIndex, int nextTrack);

		void enterPostTrack(int playerIndex);
	}

	/**
	 * Fork choice values for addForkChoice: RIGHT sets the choice's bit and LEFT leaves it clear.
	 */
	public static final byte LEFT = 0;
	public static final byte RIGHT = 1;

	/**
	 * ORed onto a rival's character id in rivalResults to mark a player win.
	 */
	public static final short RIVAL_WIN_BIT = 0x100;
	private Road track;
	private CarSupervisor handler;
	/**
	 * Keys are player index + 1 for players and the NPC key for NPCs, filled by writeFinalTimes.
	 */
	private HashMap<Integer, Double> finalRaceTimes;
	private HashMap<Car, UnitClock> clocks;

	private HashMap<Byte, Double> trackTimes;
	private HashMap<Byte, Double> lapTimes;
	private final int totalLaps;
	private final int difficulty;
	private int forkRoute, forkIndex;
	private boolean running;

	/**
	 * Only player clocks are created here; NPC clocks come from updateCarList. loadBestTimes runs
	 * last and creates "times.dat" if it is missing.
	 */
	public UniversalClock(Road track, int difficulty, int laps, CarSupervisor handler) {
		this.difficulty = difficulty;
		this.handler = handler;
		totalLaps = laps;
		this.track = track;
		finalRaceTimes = new HashMap<Integer, Double>();
		trackTimes = new HashMap<Byte, Double>();
		lapTimes = new HashMap<Byte, Double>();

		clocks = new HashMap<Car, UnitClock>();
		for (PlayerCar p : this.handler.getPlayerCars()) {
			clocks.put(p, new UnitClock(this, p, track, totalLaps, true));
		}
		loadBestTimes();
	}

	/**
	 * HashMap.put replaces any clock already stored for an equal car, discarding its times.
	 */
	public void updateCarList() {
		if (handler.hasRacers()) {
			for (NonPlayerCar c : handler.getNonPlayerCars()) {
				if (!(c.isTraffic() || c.isRival()) && c.isActive()) {
					UnitClock uc = new UnitClock(this, c, track, totalLaps, false);
					clocks.put(c, uc);
				}
			}
		}
	}

	public void fullReset() {
		for (UnitClock c : clocks.values()) {
			c.clear();
		}
	}

	public UnitClock getClock(Car c) {
		if (clocks.containsKey(c)) {
			return clocks.get(c);
		}
		return null;
	}

	/**
	 * Each player clock must already exist, or the get returns null and the call fails.
	 */
	public void setPlayerListener(PlayerClockListener listener) {
		for (PlayerCar p : handler.getPlayerCars()) {
			clocks.get(p).setPlayerListener(listener, findPlayerId(p));
		}
	}

	/**
	 * Only clocks already created by updateCarList receive the listener.
	 */
	public void setNpcListener(NonPlayerClockListener listener) {
		for (NonPlayerCar c : handler.getNonPlayerCars()) {
			if (!(c.isRival() || c.isTraffic()) && c.isActive()) {
				if (clocks.keySet().contains(c)) {
					clocks.get(c).setNonPlayerListener(listener, c.getKey());
				}
			}
		}
	}

	/**
	 * Searches the player list by identity; returns -1 if p is absent.
	 */
	public int findPlayerId(PlayerCar p) {
		int id = -1;
		for (int i = 0; i < handler.getPlayerCars().size(); i++) {
			if (handler.getPlayerCars().get(i) == p) {
				id = i;
			}
		}
		return id;
	}

	/**
	 * A finished clock stays stopped even when running is true.
	 */
	public void setRunning(boolean running) {
		for (UnitClock c : clocks.values()) {
			c.setRunning(running && !c.isFinished());
		}
		this.running = running;
	}

	/**
	 * Stops every clock first, then closes the unfinished ones. NPCs get an estimated time, and
	 * listeners receive complete as false unless the car reached the line.
	 */
	public void finishAll() {
		setRunning(false);
		for (UnitClock c : clocks.values()) {
			if (!c.isFinished()) {
				c.finishRun();
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	public UnitClock getPlayerClock(int index) {
		return clocks.get(handler.getPlayerCars().get(index));
	}

	public Stats getPlayerStats(int index) {
		return getPlayerClock(index).getStats();
	}

	public int getPlayerTrack(int index) {
		return getPlayerClock(index).getCurrentTrack();
	}

	public double getPlayerMeanSpeed(int index) {
		return getPlayerClock(index).getMeanSpeed();
	}

	/**
	 * If the file is missing, saveBestTimes writes defaults from the empty maps (120 lap, 300
	 * track). Each record is 1 index byte plus two doubles, 17 bytes in all, so the 400-byte
	 * buffer holds up to 23 tracks.
	 */
	public void loadBestTimes() {
		if (!MemoryUtils.getExternalPath("times.dat").exists()) {
			saveBestTimes();
		}
		lapTimes.clear();
		trackTimes.clear();

		ByteBuffer bb = ByteBuffer.allocate(400);
		bb.put(MemoryUtils.loadBytes("times.dat", true));
		bb.rewind();
		for (byte i = 0; i < Globals.TRACK_FILES.length; i++) {
			byte index = bb.get();
			lapTimes.put(index, bb.getDouble());
			trackTimes.put(index, bb.getDouble());
		}
	}

	public void saveBestTimes() {
		ByteBuffer bb = ByteBuffer.allocate(400);
		for (byte i = 0; i < Globals.TRACK_FILES.length; i++) {
			bb.put(i);
			bb.putDouble(lapTimes.getOrDefault(i, 120.0));
			bb.putDouble(trackTimes.getOrDefault(i, 300.0));
		}
		byte[] data = new byte[bb.position()];
		bb.rewind();
		bb.get(data);
		MemoryUtils.saveBytes("times.dat", data, true);
	}

	/**
	 * Returns 0 for a track with no stored time.
	 */
	public double getBestLapTime(int track) {
		if (lapTimes.containsKey((byte) track)) {
			return lapTimes.get((byte) track);
		}
		return 0;
	}

	public double getBestTrackTime(int track) {
		if (trackTimes.containsKey((byte) track)) {
			return trackTimes.get((byte) track);
		}
		return 0;
	}

	public void eraseBestTimes(int track) {
		lapTimes.put((byte) track, 120.0);
		trackTimes.put((byte) track, 300.0);
	}

	/**
	 * Replaces the stored time only when the track already has an entry and the new time is
	 * strictly lower. Example: 300 stored and 250 given returns true. Nothing reaches disk until
	 * saveBestTimes.
	 */
	public boolean addTrackTime(int track, double time) {
		byte index = (byte) track;
		boolean best = false;
		if (trackTimes.containsKey(index)) {
			if (trackTimes.get(index) > time) {
				best = true;
				trackTimes.put(index, time);
			}
		}

		return best;
	}

	public boolean addLapTime(int track, double time) {
		byte index = (byte) track;
		boolean best = false;
		if (lapTimes.containsKey(index)) {
			if (lapTimes.get(index) > time) {
				best = true;
				lapTimes.put(index, time);
			}
		}

		return best;
	}

	/**
	 * Stage wraps around the difficulty's table: with 4 entries, stage 5 uses entry 1.
	 */
	public double getCheckpointTime(int stage) {
		int stages = Globals.CHECKPOINT_TIMES[difficulty].length;
		return Globals.CHECKPOINT_TIMES[difficulty][stage % stages];
	}

	public double getRemainingTime(int index) {
		return getPlayerClock(index).getAvailableTime();
	}

	@Override
	public void addRivalResult(int index, int character, boolean playerWins) {
		getPlayerClock(index).addRivalResult(character, playerWins);

	}

	public boolean grandTourModeCompleted(int index) {
		return handler.getPlayerCars().get(index).getZ() >= Globals.GRANDTOUR_Z_LIMIT;
	}

	public LinkedList<Integer> getStagesVisited(int index) {
		return getPlayerClock(index).getStagesVisited();
	}

	public LinkedList<Short> getRivalResults(int index) {
		return getPlayerClock(index).getRivalResults();
	}

	public LinkedList<Short> getStagePositions(int index) {
		return getPlayerClock(index).getStagePositions();
	}

	public int getRivalsDefeated(int index) {
		int rd = 0;
		for (Short r : getPlayerClock(index).getRivalResults()) {
			rd += ((r & RIVAL_WIN_BIT) != 0) ? 1 : 0;
		}
		return rd;
	}

	/**
	 * Each choice goes into the next bit. RIGHT, LEFT, RIGHT gives 0b101 = 5, and getExitChosen
	 * then counts 2 set bits.
	 */
	public void addForkChoice(byte choice) {
		forkRoute |= choice << forkIndex;
		forkIndex++;
	}

	public int getForkRoute() {
		return forkRoute;
	}

	public int getExitChosen() {
		return Integer.bitCount(forkRoute);
	}

	public int getPlayerPosition(int index) {
		return getPlayerClock(index).getRacePosition();
	}

	public double getPlayerElapsedTime(int index) {
		return getPlayerClock(index).getTotalElapsedTime();
	}

	public LinkedList<Double> getPlayerLapTimes(int index) {
		return getPlayerClock(index).getPrevTimes();
	}

	/**
	 * Returns the first match in HashMap order, or null if no clock holds that position.
	 */
	public Car getCarAtPosition(int position) {
		for (Car c : clocks.keySet()) {
			if (clocks.get(c).getRacePosition() == position) {
				return c;
			}
		}
		return null;
	}

	public boolean isTheRacerAtThisPositionAPlayer(int position) {
		for (PlayerCar c : handler.getPlayerCars()) {
			if (clocks.get(c).getRacePosition() == position) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns -1 when no clock holds that position, or when the matching clock has no NPC listener
	 * key.
	 */
	public int getNpcKeyAtPosition(int position) {
		for (UnitClock u : clocks.values()) {
			if (u.getRacePosition() == position) {
				return u.npcKey;
			}
		}
		return -1;
	}

	/**
	 * Returns -1 when no clock holds that position, or when the matching clock is not a player's.
	 */
	public int getPlayerIndexAtPosition(int position) {
		for (UnitClock u : clocks.values()) {
			if (u.getRacePosition() == position) {
				return u.playerId;
			}
		}
		return -1;
	}

	public void writeFinalTimes() {
		finalRaceTimes.clear();
		for (int i = 0; i < handler.getPlayerCars().size(); i++) {
			PlayerCar p = handler.getPlayerCars().get(i);
			// Players are keyed by index + 1.
			finalRaceTimes.put(i + 1, clocks.get(p).getTotalElapsedTime());
		}

		for (NonPlayerCar c : handler.getNonPlayerCars()) {
			if (!(c.isRival() || c.isTraffic()) && c.isActive()) {
				finalRaceTimes.put(c.getKey(), clocks.get(c).getTotalElapsedTime());
			}
		}
	}

	public HashMap<Integer, Double> getFinalRaceTimes() {
		return finalRaceTimes;
	}

	/**
	 * Every clock receives its position each call, whether or not it is running.
	 */
	public void update(float dt) {
		for (Car c : clocks.keySet()) {
			clocks.get(c).update(dt, handler.getRacePosition(c));
		}
	}

}
