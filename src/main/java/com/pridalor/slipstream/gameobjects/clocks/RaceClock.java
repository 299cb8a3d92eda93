/*
 * Times laps and tracks race position for each local player, with parallel lists of PlayerCar,
 * PlayerClock and Stats that share one index per player. addPlayer registers a car and wires its
 * Stats as the car's collision listener; update then turns each running player's z into a lap
 * index and fires RaceListener events for completed laps, position changes and the finish.
 * writeTimes gathers the players' totals and the non-player cars' race times into one map for
 * results.
 */
package com.pridalor.slipstream.gameobjects.clocks;

import com.pridalor.slipstream.gameobjects.Racers;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.cars.NonPlayerCar;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Handles the timers and statistics for each player in racing modes
 */
public class RaceClock {
    public static class PlayerClock {
        public boolean running;

        public LinkedList<Double> previousLapTimes;
        public double currentLapTime;
        public double totalElapsedTime;
        public int playerPosition;
        public int currentLap;

        public PlayerClock() {
            previousLapTimes = new LinkedList<>();
        }
    }

    public interface RaceListener {
        void lapCompleted(int playerIndex, int newLap, double lapTime);
        void positionChanged(int playerIndex, int newPosition);
        void raceFinished(int playerIndex);
    }

    private RaceListener listener;

    private Road track;
    private Racers racers;
    private ArrayList<PlayerCar> players;
    private ArrayList<PlayerClock> clocks;
    private ArrayList<ArcadeClock.Stats> stats;
    /**
     * Lap index at which a player is considered finished.
     */
    private final int totalLaps;
    /**
     * Players are keyed 1..n by index + 1 and non-player cars by their own key; a later put with
     * the same key replaces the earlier time.
     */
    private HashMap<Integer, Double> finalTimes;

    public RaceClock(Road track, Racers r, int laps) {
        this.track = track;
        racers = r;
        totalLaps = laps;
        finalTimes = new HashMap<>();
        players = new ArrayList<>();
        clocks = new ArrayList<>();
        stats = new ArrayList<>();
    }

    public void addPlayer(PlayerCar car) {
        players.add(car);
        clocks.add(new PlayerClock());
        stats.add(new ArcadeClock.Stats());
        car.setStatsListener(stats.get(stats.size() - 1));
        // Initial position is taken at registration so the first update only reports real changes.
        clocks.get(players.size() - 1).playerPosition = calculatePlayerPosition(players.size() - 1);
    }

    public void setListener(RaceListener l) {
        listener = l;
    }

    public void setRunning(boolean state) {
        for (int i = 0; i < clocks.size(); i++) {
            setRunning(i, state);
        }
    }

    public void setRunning(int i, boolean state) {
        clocks.get(i).running = state;
    }

    public void update(float dt) {
        for (int i = 0; i < players.size(); i++) {
            PlayerCar p = players.get(i);
            PlayerClock c = clocks.get(i);
            // The listener is used without a check, so setListener must come before any running
            // clock reaches a lap or position change.
            if (c.running) {
                // A lap is lapSize * 150 units of z. The lap index is derived from absolute
                // distance, so jumping several laps in one frame only reports the last one.
                int lapCheck = track.getLap(p.getZ()); //Player lap
                if (c.currentLap != lapCheck) {
                    // Example with 3 laps: lap indices 1 and 2 fire lapCompleted, index 3 finishes
                    // the race; the final lap fires raceFinished instead of lapCompleted and
                    // currentLap stays at 2.
                    if (lapCheck >= totalLaps) { //We check for laps completed before we increment currentLap, so if lapCheck = totalLaps the player has completed the race. Stop its clock
                        finishLap(i);
                        // The rest of this block still runs in the finishing frame, so this
                        // frame's dt is added to the total and to the freshly reset lap time.
                        c.running = false;
                        listener.raceFinished(i);
                    } else {
                        c.currentLap = lapCheck;
                        // The lap time is reported before finishLap stores it and resets it;
                        // swapping these two calls would report 0.
                        listener.lapCompleted(i, c.currentLap, c.currentLapTime);
                        finishLap(i);
                    }
                }
                int positionCheck = calculatePlayerPosition(i); //Read player position
                if (positionCheck != c.playerPosition) {
                    c.playerPosition = positionCheck;
                    listener.positionChanged(i, c.playerPosition);
                }
                stats.get(i).update(dt, p);
                c.totalElapsedTime += dt;
                c.currentLapTime += dt;
            }
        }
    }

    public ArcadeClock.Stats getStats(int i) {
        return stats.get(i);
    }

    public void writeTimes() {
        for (int i = 0; i < players.size(); i++) {
            finalTimes.put(i + 1, clocks.get(i).totalElapsedTime);
        }
        for (NonPlayerCar c : racers.getCars()) {
            finalTimes.put(c.getKey(), c.getRaceTime());
        }
    }

    /**
     * Counts only non-player cars whose z is ahead of this player, so 0 means leading and other
     * human players never affect the result.
     */
    private int calculatePlayerPosition(int playerIndex) {
        int p = 0;
        for (NonPlayerCar c : racers.getCars()) {
            if (c.getZ() > players.get(playerIndex).getZ()) p++;
        }
        return p;
    }

    public LinkedList<Double> getPreviousLapTimes(int i) {
        return clocks.get(i).previousLapTimes;
    }

    public HashMap<Integer, Double> getFinalTimes() {
        return finalTimes;
    }

    private void finishLap(int i) {
        PlayerClock c = clocks.get(i);
        c.previousLapTimes.add(c.currentLapTime);
        c.currentLapTime = 0f;
    }

    public int getCurrentLap(int i) {
        return clocks.get(i).currentLap;
    }

    public int getTotalLaps() {
        return totalLaps;
    }

    public int getPlayerPosition(int i) {
        return clocks.get(i).playerPosition;
    }

    public double getCurrentLapTime(int i) {
        return clocks.get(i).currentLapTime;
    }

    public double getLastLapTime(int i) {
        PlayerClock c = clocks.get(i);
        // Gives 0 before the first lap has been stored.
        return c.previousLapTimes.size() > 0 ? c.previousLapTimes.getLast() : 0f;
    }

    public double getTotalElapsedTime(int i) {
        return clocks.get(i).totalElapsedTime;
    }

}
