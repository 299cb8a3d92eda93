/*
 * Keeps the non-player cars of a race and drives them each frame. generateNPC places a car on a
 * grid slot, and start arms them once. update then advances every car, stops any car that passes
 * the race length, and sorts the list by the cars' own ordering. Every time the timer runs out,
 * update resets each rubberbanded car's scales from its distance to the furthest-ahead player.
 * update needs at least one player added before the timer first expires.
 */
package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.cars.NonPlayerCar;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;

import java.util.ArrayList;
import java.util.Collections;

public class Racers {    
    public static final float GRID_DISTANCE = 600.0f;
    public static final float X_DISTANCE = 0.335f;    
    public static final float RUBBERBAND_CHECK_MIN_TIME = 10.0f;
    public static final float RUBBERBAND_CHECK_MAX_TIME = 30.0f;
    public static final float RUBBERBAND_SCALE_UNIT = 0.075f;
    public static final float RUBBERBAND_DISTANCE_UNIT = 45000.0f;  
    public static final int RUBBERBAND_DISTANCE_LIMIT = 3;
    private ArrayList<PlayerCar> players;
    private ArrayList<NonPlayerCar> npcs;    
    private Road track;
    private GameData info;    
    private final int laps;
    private final int grid;
    /**
     * Number of cars generated, which bounds the update loop.
     */
    private int count;
    /**
     * Time left before the next rubberband check; it only counts down after start.
     */
    private float rubberband_t;
    private boolean started;
    
    public Racers(Road track, GameData info) {
        this.track = track;
        this.info = info;
        this.count = 0;
        this.laps = info.getLaps();
        this.grid = info.getGridSize();
        this.npcs = new ArrayList<NonPlayerCar>();
        this.players = new ArrayList<PlayerCar>();
        this.started = false;
    }
    
    public void addPlayer(PlayerCar p) {
        this.players.add(p);
    }
    
    public void generateNPC(int priority, int type, int color, double aggro, int grid) {
        NonPlayerCar c = new NonPlayerCar(priority, type, color, aggro, this.info.getDifficultyScalar(), this.getGridX(grid), this.getGridZ(grid), this.track);
        this.npcs.add(c);
        c.setActive(true);
        this.count++;
    }
    
    public void start() {
        if (this.started) return;
        // The first check comes after 60 units of time, twice the normal maximum gap.
        this.rubberband_t = RUBBERBAND_CHECK_MAX_TIME * 2;
        for (NonPlayerCar c : this.npcs) {            
            c.setRubberbandingScale((float) (c.getFactor() * 2.0), (float) -c.getFactor());
            c.start();            
        }
        this.started = true;
    }
    
    /**
     * Iterates up to count, which only generateNPC raises. Each car checks the cars after it in
     * last frame's sorted order.
     */
    public void update(float dt) {        
        for (int i = 0; i < this.count; i++) {
            NonPlayerCar r = this.npcs.get(i);
            r.update(dt, this.players, this.npcs, i);            
            // The race length is lap size times 150 per lap. A car crossing it is stopped once,
            // because stopped cars are no longer racing.
            if (r.isRacing() && r.getZ() >= this.track.getLapSize() * 150 * this.laps)
                r.stop();            
        }
        if (this.started)
            this.rubberband_t -= dt;
        if (this.rubberband_t < 0) {            
            // The reference is the player with the greatest Z; with no players, get(0) throws.
            PlayerCar refPlayer = players.get(0);
            for (PlayerCar p : this.players)
                if (p.getZ() > refPlayer.getZ()) refPlayer = p;
            for (NonPlayerCar c : this.npcs) {
                if (c.isRubberbanded()) {
                    // Example: an NPC 100000 ahead gives 100000/45000 = 2, so +2 and scales
                    // (-0.15, 0.075). One 200000 behind gives 4, capped to 3, so -3 and scales
                    // (0.225, -0.1125).
                    int distanceFromPlayer = Math.min(RUBBERBAND_DISTANCE_LIMIT, Math.abs((int) (Math.abs(c.getZ() - refPlayer.getZ()) / RUBBERBAND_DISTANCE_UNIT))) * (c.getZ() > refPlayer.getZ() ? 1 : -1);
                    c.setRubberbandingScale(-distanceFromPlayer * RUBBERBAND_SCALE_UNIT, distanceFromPlayer * RUBBERBAND_SCALE_UNIT / 2);
                }
                else
                    c.setRubberbandingScale(0, 0);
            }
            // Picks the next gap from 10.0 to 30.0, the same values as the MIN and MAX constants.
            rubberband_t = Tween.linear(10.0, 30.0, Math.random());
        }
        // Sorting here sets the index order that the next frame's car updates use.
        this.sort();
    }
    
    public void forceFinish() {
        for (NonPlayerCar c : this.npcs)
            if (c.isRacing()) c.stop();
    }
    
    private void sort() {
        Collections.sort(this.npcs);
    }
    
    public long getGridX(int grid) {
        // Odd slots go to x = -192 and even slots to +192, since the cast truncates toward zero.
        return (long) (192.625f * (grid % 2 != 0 ? -1 : 1));
    }
    
    public long getGridZ(int grid) {
        // With a grid of 4, slot 0 gets z = 1801 and slot 3 gets z = 1, so higher slots start
        // further back.
        return (long) (GRID_DISTANCE * (this.grid - 1 - grid) + 1);
    }
    
    /**
     * Returns the live list, so callers see later sorts and additions.
     */
    public ArrayList<NonPlayerCar> getCars() {
        return this.npcs;
    }
}
