/*
 * Times one run through a branching series of stages and collects the player's statistics for it.
 * Each update reads the player's stage, track, next track and fork state from the Road, then fires
 * ArcadeListener events when any of them changes. A stage change banks the finished stage's time
 * under its track name, resets the per-stage counters in Stats and adds that stage's checkpoint
 * bonus to the countdown. setListener and setRunning(true) must be called before update does any
 * work, and finish closes the last stage and fixes the total distance.
 */
package com.pridalor.slipstream.gameobjects.clocks;

import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Handles the timer and statistics for standard gameplay
 */
public class ArcadeClock {

    /**
     * Fork exit values; addForkChoice shifts them into a bit per stage, so LEFT leaves the bit
     * clear and RIGHT sets it.
     */
    public static final byte LEFT = 0;
    public static final byte RIGHT = 1;

    private ArcadeListener listener;

    private Road circuit;
    private PlayerCar player;

    private Stats stats;

    /**
     * Keyed by track name in visit order, with a numeric suffix on repeat visits (see
     * addTrackTime).
     */
    private LinkedHashMap<String, Double> stageTimes;
    private LinkedList<Integer> visitedTracks;
    /**
     * Newest result first, because addRivalResult pushes onto the head.
     */
    private LinkedList<RivalResult> rivalResults;

    private double currentStageTime;
    private double lastStageTime;
    private double totalElapsedTime;
    private double remainingTime;

    private int currentTrack;
    private int currentStage;

    /**
     * Bit n is set when RIGHT was chosen during stage n; the |= narrows the shifted int back to a
     * byte.
     */
    private byte forkChoices;

    private int nextTrack;
    /**
     * Row index into Globals.CHECKPOINT_TIMES, fixed at construction.
     */
    private int difficulty;

    private boolean running;
    private boolean onFork;

    /**
     * Counts collisions, crashes and passes through the PlayerCar.StatsListener callbacks, and
     * measures slipstream and drift streaks from update calls.
     */
    public static class Stats implements PlayerCar.StatsListener {
        public long totalDistance;
        public double currentSlipstream;
        public double currentDrift;
        public double longestSlipstream;
        public double longestDrift;
        public int totalCarCollisions;
        public int totalSceneryCollisions;
        public int totalCrashes;
        public int stageCarCollisions;
        public int stageSceneryCollisions;
        public int stageCrashes;
        public int passes;
        boolean passedAStageWithoutCollisions;

        /**
         * A streak grows by dt while the car stays in that state and is compared with the record
         * only when it ends, so a streak still running is not yet reflected in longestSlipstream
         * or longestDrift; e.g. drifting for 0.5 s then 0.7 s leaves longestDrift at 0.7.
         */
        public void update(float dt, PlayerCar p) {
            if (p.isTurboActive()) {
                currentSlipstream = currentSlipstream + dt;
            } else if (currentSlipstream > 0) {
                if (currentSlipstream > longestSlipstream) longestSlipstream = currentSlipstream;
                currentSlipstream = 0f;
            }
            if (p.isDrifting()) {
                currentDrift = currentDrift + dt;
            } else if (currentDrift > 0) {
                if (currentDrift > longestDrift) longestDrift = currentDrift;
                currentDrift = 0f;
            }
        }

        public boolean hasPassedAStageWithoutCollisions() {
            return passedAStageWithoutCollisions;
        }

        /**
         * Judges the stage just left before zeroing its counters; once set, the flag is never
         * cleared, so one clean stage is enough.
         */
        public void newStage() {
            if ((stageCarCollisions + stageSceneryCollisions + stageCrashes) == 0) passedAStageWithoutCollisions = true;
            stageCarCollisions = stageSceneryCollisions = stageCrashes = 0;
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

    public static class RivalResult {
        public int id;
        public boolean result;
    }

    private enum RivalAchievements {
        CAMILLA(13, 11, "CHAR_CAMILLA"),
        TOFUBOY(2, 10, "CHAR_TOFUBOY");

        public int character;
        public int track;
        public String achievementName;

        RivalAchievements(int character, int track, String name) {
            this.character = character;
            this.track = track;
            achievementName = name;
        }
    }

    public interface ArcadeListener {
        void stageChanged(int newStage); //Fired when the player passes a checkpoint

        void nextTrackChosen(int travelTracked); //Fired when the player's next track changes

        void enterFork(); //Fired as soon as the player enters a fork
    }

    public ArcadeClock(PlayerCar player, Road circuit, GameData info) {
        this.player = player;
        this.circuit = circuit;

        // -1 differs from the next-track value seen on the first update, so nextTrackChosen fires
        // as soon as the clock runs.
        nextTrack = -1;
        difficulty = info.getGameDifficulty();
        // The countdown starts with column 0 of the difficulty row; later columns are added as
        // each stage is reached.
        remainingTime = Globals.CHECKPOINT_TIMES[difficulty][0];

        //Stats
        stats = new Stats();
        rivalResults = new LinkedList<>();
        visitedTracks = new LinkedList<>();
        stageTimes = new LinkedHashMap<>();
    }

    public void setListener(ArcadeListener sl) {
        listener = sl;
    }

    public void update(final float dt) {
        // Nothing advances, including time and streaks, until setRunning(true); listener is
        // dereferenced below without a check, so it must be set first.
        if (!running) return;
        //Read player info
        final int stageCheck = circuit.getStageIndex(player.getZ()); //Current stage
        final int trackCheck = circuit.getCarTrack(player); //Current track
        final int nextCheck = circuit.getCarNextTrack(player);  //Next track
        final boolean fork = circuit.isInPostTrack(player.getZ());

        // Stage change: bank the old stage's time under the track just driven, before currentTrack
        // is overwritten with the new one.
        if (stageCheck != currentStage) {
            addTrackTime(currentTrack, currentStageTime);
            stats.newStage();
            currentTrack = trackCheck;
            currentStage = stageCheck;
            // Indexed by the new stage, so reaching stage 2 adds CHECKPOINT_TIMES[difficulty][2]
            // to whatever time is left.
            remainingTime += Globals.CHECKPOINT_TIMES[difficulty][currentStage];
            lastStageTime = currentStageTime;
            currentStageTime = 0f;
            // Resetting to 0 makes the check below fire nextTrackChosen on the stage change unless
            // the road already reports 0.
            nextTrack = 0;
            listener.stageChanged(currentStage);
        }
        if (nextTrack != nextCheck) {
            nextTrack = nextCheck;
            listener.nextTrackChosen(nextTrack);
        }
        // Only the transition into a fork fires enterFork; leaving it just updates onFork.
        if (fork != onFork) {
            onFork = fork;
            if (onFork) listener.enterFork();
        }
        stats.update(dt, player);
        totalElapsedTime += dt;
        currentStageTime += dt;
        remainingTime -= dt;
    }

    /**
     * Adds a branching stage choice to the forkChoices bitmask, one bit per stage.
     *
     * @param direction the chosen exit (ArcadeClock.LEFT or ArcadeClock.RIGHT)
     */
    public void addForkChoice(byte direction) {
        // Example: RIGHT during stage 2 ORs in 1 << 2, giving 4; LEFT ORs in 0 and changes
        // nothing.
        forkChoices |= direction << currentStage;
    }

    public byte getForkChoices() {
        return forkChoices;
    }

    /**
     * Repeat visits get a suffix so earlier times are kept: a track named A visited three times
     * gives keys "A", "A 2" and "A 3".
     */
    private void addTrackTime(int track, double time) {
        String name = circuit.getName(track); //Get track name
        visitedTracks.add(track); //Add visited track to the list
        if (stageTimes.containsKey(name)) { //If track name has already been added to the stages table
            int order = 2; //The table can contain duplicates, so we'll give the second visit to a track an order of 2 and so forth
            while (stageTimes.containsKey(name + " " + order)) order++; //Keep incrementing until we find a unique name
            name += " " + order;
        }
        stageTimes.put(name, time); //Add track to the table
    }

    public void addRivalResult(int id, boolean result) {
        RivalResult r = new RivalResult();
        r.id = id;
        r.result = result;
        // Achievements are checked against the track being driven when the result is reported, and
        // only for wins.
        if (result) {
            for (RivalAchievements p : RivalAchievements.values()) {
                if (id == p.character && currentTrack == p.track) {
                    Game.getSteam().setAchievement(p.achievementName);
                }
            }
        }
        rivalResults.push(r);
    }

    public boolean getLastRivalResult() {
        // Empty list gives false; otherwise the head is the most recently added result.
        if (rivalResults.peek() != null) return rivalResults.peek().result;
        else return false;
    }

    /**
     * totalDistance is only filled in by finish, so this is 0 before then; with no elapsed time
     * the double division yields NaN or infinity. Example: 45000 units is 200 m, and over 20 time
     * units that gives 10.
     */
    public double getAverageSpeed() {
        double d = stats.totalDistance / 225f; //A full meter is 225 units of distance
        d /= totalElapsedTime;
        return d;
    }

    public LinkedList<RivalResult> getRivalResults() {
        return rivalResults;
    }

    public int getRivalsDefeated() {
        int r = 0;
        for (RivalResult rr : rivalResults) {
            r += (rr.result) ? 1 : 0;
        }
        return r;
    }

    public Stats getStats() {
        return stats;
    }

    public int getRivalsResultsHash() {
        // RivalResult does not override hashCode, so the value depends on the order and the
        // identity of the stored result objects, not on their fields.
        return rivalResults.hashCode();
    }

    public LinkedHashMap<String, Double> getStages() {
        return stageTimes;
    }

    public LinkedList<Integer> getVisitedTracks() {
        return visitedTracks;
    }

    /**
     * Example: forkChoices 0b0101 gives 2, meaning two RIGHT choices among stages 0 to 3.
     */
    public int getExitChosen() {
        int n = 0;
        for (int i = 0; i < 4; i++) { //Count every 1 in the lowest four bits of the forkChoices bitmask and returns the amount
            n += ((forkChoices >> i) & 1);
        }
        return n;
    }

    public void setRunning(final boolean running) {
        this.running = running;
    }

    public void finish() {
        // Closes the last stage, which update never banks because no further stage change occurs.
        addTrackTime(currentTrack, currentStageTime);
        currentStageTime = 0f;
        stats.totalDistance = player.getZ();
        setRunning(false);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean hasCompleted() {
        return player.getZ() >= Globals.GRANDTOUR_Z_LIMIT;
    }

    public double getElapsedTime() {
        return totalElapsedTime;
    }

    public double getStageTime() {
        return currentStageTime;
    }

    public double getLastStageTime() {
        return lastStageTime;
    }

    public double getRemainingTime() {
        return remainingTime;
    }

    public int getCurrentTrack() {
        return currentTrack;
    }

    public int getCurrentStage() {
        return currentStage;
    }
}
