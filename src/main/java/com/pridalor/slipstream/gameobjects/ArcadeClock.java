/*
 * Tracks an arcade run's countdown and per-stage split times by polling a Circuit once per frame
 * and reporting stage changes, fork choices and fork entry to an ArcadeListener. Update does
 * nothing until both the player and the circuit are set, and from then on it calls the listener
 * whenever it sees a change. The timers advance only between setRunning(true) and finish, which
 * also closes the last split.
 */
package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Globals;

import java.util.LinkedList;

/**
 * Keeps track of time, current stage, and other related stats
 *
 */
public class ArcadeClock {

    private ArcadeListener listener;
    private Circuit circuit;
    private PlayerCar player;

    private final int difficulty;
    /**
     * One entry per completed stage, in order, plus a final entry added by finish.
     */
    private LinkedList<Float> stage_times;
    private float current_stage_time, total_elapsed_time;
    /**
     * Starts at 90, gains the checkpoint bonus at each new stage and counts down only while
     * running.
     */
    private float remaining_time;
    private float stageProgress;
    /**
     * A next_track of -1 means no fork choice has been seen yet for the current stage.
     */
    private int current_track = 0, current_stage = 0, next_track = -1;
    private boolean on_fork;
    private boolean running;

    public ArcadeClock(int difficulty) {
        total_elapsed_time = 0;
        remaining_time = 90;
        stage_times = new LinkedList<Float>();
        on_fork = false;
        running = false;
        this.difficulty = difficulty;
    }

    public void setListener(ArcadeListener listener) {
        this.listener = listener;
    }

    public void setCircuit(Circuit circuit) {
        this.circuit = circuit;
    }

    public void setPlayer(PlayerCar player) {
        this.player = player;
    }

    /**
     * Keeps track of the timer and fires events related to time
     *
     * @param dt Delta time
     * @return false If time has run out
     */
    public boolean update(float dt) {

        if (player != null && circuit != null) {
            int playerStage = circuit.getPlayerStage();
            int playerTrack = circuit.getPlayerTrack();
            int nextTrack = circuit.getNextTrack();
            boolean fork = circuit.isPlayerOnFork();

            // On a new stage the split is stored and reset. For example, with 5.2 seconds left and
            // a bonus of 30, remaining_time becomes 35.2. next_track goes back to -1, so a fork
            // choice the circuit still reports fires forkDecisionMade again just below.
            if (playerStage != current_stage) {
                setCurrentTrack(playerTrack);
                setCurrentStage(playerStage);
                // difficulty indexes the bonus table, so it must be within its bounds.
                remaining_time += Globals.CHECKPOINT_TIME[difficulty];
                stage_times.add(current_stage_time);
                current_stage_time = 0;
                setNextTrack(-1);
                listener.stageChanged(playerStage);
            }
            if (nextTrack != next_track) {
                next_track = nextTrack;
                listener.forkDecisionMade(nextTrack);
            }
            // Only entering a fork raises an event; leaving one just updates on_fork.
            if (fork != on_fork) {
                on_fork = fork;
                if (on_fork) {
                    listener.enterFork();
                }
            }

            stageProgress = circuit.getPlayerStageProgress();

            // The checks above still raise events while paused; only the clocks stop.
            if (running) {

                total_elapsed_time += dt;
                current_stage_time += dt;
                remaining_time -= dt;

                // remaining_time can end slightly below zero, because a whole dt is subtracted
                // before this check.
                if (remaining_time <= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the live list, so later splits appear in it.
     */
    public LinkedList<Float> getTimes() {
        return stage_times;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Each call appends the current stage time again.
     */
    public void finish() {
        setRunning(false);
        stage_times.add(current_stage_time);
    }

    public float getElapsedTime() {
        return total_elapsed_time;
    }

    public float getStageTime() {
        return current_stage_time;
    }

    public float getRemainingTime() {
        return remaining_time;
    }

    public int getCurrentTrack() {
        return current_track;
    }

    public int getCurrentStage() {
        return current_stage;
    }

    public int getNextTrack() {
        return next_track;
    }

    public float getStageProgress() {
        return stageProgress;
    }

    public void setCurrentTrack(int track) {
        current_track = track;
    }

    public void setNextTrack(int track) {
        next_track = track;
    }

    public void setCurrentStage(int stage) {
        current_stage = stage;
    }

    public interface ArcadeListener {

        public abstract void stageChanged(int newStage);

        public abstract void forkDecisionMade(int nextTrack);

        public abstract void enterFork();

    }

}
