/*
 * Keeps a fixed pool of non-player cars around the player. Ambient traffic is freed once it leaves
 * a window ahead of and behind the player, and new traffic is spawned at the window's edge. One
 * rival car per stage moves through spawned, racing, finished and removed states. update must run
 * each frame: it advances the cars, drives the rival states, adds at most one traffic car per
 * SPAWN_TIMEOUT seconds and re-sorts the pool. enterFork limits traffic to one side; exitFork
 * restores both sides and spawns the next rival, with RivalComms told of starts, overtakes and
 * finishes.
 */
package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.cars.NonPlayerCar;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.clocks.ArcadeClock;
import com.pridalor.slipstream.gameobjects.databases.Characters;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class Traffic {

	public final static int TOTAL_STAGES = 5;
	
	/**
	 * The traffic limit is capped at CAPACITY-1, so one pool slot is left beyond the traffic for
	 * the rival.
	 */
	public static final int CAPACITY = 20;
	/**
	 * These rival points are in stage units and are multiplied by 150 before being compared with
	 * stage Z; for example, the end point is 5000*150 = 750000.
	 */
	public static final int RIVAL_SPAWN_POINT = 500;
	public static final int RIVAL_END_POINT = 5000;
	public static final int RIVAL_START_DISTANCE = -100;
	
	/**
	 * Traffic is kept between player Z + RANGE_BACKWARD and player Z + RANGE_FORWARD.
	 */
	public final static int RANGE_FORWARD = 37350;
	
	public final static int RANGE_BACKWARD = -7500;
	
	/**
	 * Bit flags for the sides traffic may spawn on; both together mean either side.
	 */
	public static final int LEFT_FLAG = 1;
	public static final int RIGHT_FLAG = 2;
	
	private static final int RIVAL_OBLITERATED = 0;
	private static final int RIVAL_SPAWNED = 1;
	private static final int RIVAL_RACING = 2;
	private static final int RIVAL_FINISHED = 3;
	
	public final static float SPAWN_TIMEOUT = 1.5f;
	/**
	 * Above this player speed, new traffic appears at the forward edge of the window; otherwise it
	 * appears at the rear edge.
	 */
	public final static float SPEED_THRESHOLD = 35;
	/**
	 * In seconds: rubberband_t climbs from 0 to 1 over this time while the rival races.
	 */
	public static final float RUBBERBAND_TIME = 15;
	public static final float RUBBERBAND_SCALE_UNIT = 0.1f;
	
	private ArrayList<NonPlayerCar> cars;
	private PlayerCar player;
	private Road track;
	private Characters characters;
	private RivalComms listener;
	private ArcadeClock clock;
	private Random random;
	private GameData info;
	
	private int limit, count;
	private int flags;
	private int rivalNumber;
	
	private float timeout;
	private float rubberband_t;
	
	private int rivalStatus;
	
	public boolean rivalInFront;
	
	public Traffic (int maxCars, GameData info, PlayerCar player, Road track, ArcadeClock clock, RivalComms listener) {
		this.player = player;
		this.track = track;
		this.clock = clock;
		this.listener = listener;
		this.info = info;
		
		limit = Math.min(maxCars, CAPACITY-1);
		count = 0;
		timeout = 0;
		flags = LEFT_FLAG + RIGHT_FLAG;
		
		random = new Random(System.nanoTime());
		characters = new Characters();
		
		cars = new ArrayList<NonPlayerCar>(CAPACITY);
		for (int i = 0; i < CAPACITY; i++)
			cars.add(new NonPlayerCar(0, 0, 0, 0.0, 0.0f, 0L, 0L, track));
		
		// Even spacing over the 44850-unit window; with limit 10 the cars sit at 0, 4485, 8970 and
		// so on. Math.max prevents division by zero when limit is 0.
		int distance = (RANGE_FORWARD + Math.abs(RANGE_BACKWARD))/ Math.max(1, limit); 
		int r = Math.abs(random.nextInt());

		for (int i = 0; i < limit; i++) {
			// The long argument is a random offset in the range ±431.25.
			cars.get(i).spawn(r, (r % Assets.TRAFFIC_CARS.length), 0, 0.0, 1, (long)((random.nextFloat() - 0.5) * 1150.0 * 0.75), distance * (i), true, false, Math.random() > 0.5);
			cars.get(i).setActive(true);
			cars.get(i).kickstart(0.75f);
			count++;
		}
		
		// spawnRival returns early unless the status is OBLITERATED.
		rivalStatus = RIVAL_OBLITERATED;
		spawnRival();
		sort();
		
	}
	
	public void update (float dt) {
		
		timeout -= dt;
		if (timeout < 0)
			timeout = 0;
		
		boolean refreshRubberband = false;
		
		if (rivalStatus == RIVAL_RACING) {
			rubberband_t += dt/RUBBERBAND_TIME;
			if (rubberband_t > 1) {
				rubberband_t = 0;
				refreshRubberband = true;
			}
		}

		for (int i = 0; i < count; i++) {

			NonPlayerCar r = cars.get(i);
			
			// After sort the slots after this one hold the cars ahead.
			r.update(dt, Collections.singletonList(player), cars, i);
			

			if (r.isRival()) {

				if (refreshRubberband) {
				
					// Distance in steps of 45000 Z, capped at 3, and positive when the player
					// leads. A player 100000 ahead gives 2, so the scales are 0.2 and -0.1.
					int absoluteDistance = Math.min(3, (int)(Math.abs(player.getZ()-r.getZ())/45000.0f)) * ((player.getZ() > r.getZ())?1:-1);
					r.setRubberbandingScale(RUBBERBAND_SCALE_UNIT * absoluteDistance, -RUBBERBAND_SCALE_UNIT * absoluteDistance / 2);
				}

				
				// An overtake is detected when the rival's side relative to the player no longer
				// matches rivalInFront. The listener receives the old state; when the rival falls
				// behind, its rubber band resets to one unit.
				if ((r.getZ() > player.getZ()) != rivalInFront && r.isRacing()) {
					
					listener.positionChange(rivalInFront, characters.getCurrent());

					rivalInFront = !rivalInFront;
					if (!rivalInFront) {
						r.setRubberbandingScale(RUBBERBAND_SCALE_UNIT, -RUBBERBAND_SCALE_UNIT / 2);
						rubberband_t = 0;
					}
				}
				
				// The rival starts once the player is less than 15000 stage Z behind it. Because
				// the checks are chained, at most one state change happens per rival per frame.
				if (rivalStatus == RIVAL_SPAWNED && player.getStageZ() > r.getStageZ() + RIVAL_START_DISTANCE * 150L) {
					rubberband_t = 0;
					r.setRubberbandingScale(RUBBERBAND_SCALE_UNIT*5, -RUBBERBAND_SCALE_UNIT*5/2);
					r.kickstart(0.75f);
					listener.rivalStarted(characters.getCurrent());
					rivalStatus = RIVAL_RACING;
				}
				
				
				else if (rivalStatus == RIVAL_RACING && (r.getStageZ() > RIVAL_END_POINT * 150L || player.getStageZ() > RIVAL_END_POINT * 150L)) {
					boolean result = (player.getZ() > r.getZ());				
					clock.addRivalResult(characters.getCurrentRivalId(), result);
					listener.rivalFinished(result, characters.getCurrent());
					r.stop();

					rivalStatus = RIVAL_FINISHED;
				}
				
				else if (rivalStatus == RIVAL_FINISHED && r.getStageZ() < player.getStageZ() + (RANGE_BACKWARD)) {
					r.setActive(false);
					count--;
					
					rivalStatus = RIVAL_OBLITERATED;

				}
				
			}
			
			else if (!(r.isActive() && (r.getZ() <= player.getZ() + RANGE_FORWARD &&
					r.getZ() >= player.getZ() + RANGE_BACKWARD))) {
				r.setActive(false);
				count--;
			}
			
		}
	
		if (timeout == 0 && count < limit) {
			boolean leftHand = random.nextFloat() < 0.5;
			// In a fork only one flag is set, which forces the side.
			if (flags != (RIGHT_FLAG + LEFT_FLAG))
				leftHand = ((flags & LEFT_FLAG) == LEFT_FLAG);

			int id = getNextFreeSlot();
			int k = Math.abs(random.nextInt());
			
			boolean front = player.getSpeed() > SPEED_THRESHOLD;
			
			cars.get(id).spawn(k, (k % Assets.TRAFFIC_CARS.length), 0, random.nextFloat(), 1, (long)((random.nextFloat() - 0.5)*1150.0), player.getZ() + ((front) ? RANGE_FORWARD:RANGE_BACKWARD), true, false, leftHand);
			cars.get(id).setActive(true);
			cars.get(id).kickstart(0.5f);
			count++;
			timeout = SPAWN_TIMEOUT;
			
		}
		sort();
	}
	
	private int getNextFreeSlot() {
		// Returns the first inactive slot; the scan assumes one exists.
		int id = 0;
		while (cars.get(id).isActive()) id++;
		return id;
	}
	
	public void exitFork() {
		flags = LEFT_FLAG + RIGHT_FLAG;
		spawnRival();
		sort();
	}
	
	private void spawnRival () {
		if (rivalStatus != RIVAL_OBLITERATED) return;
		
		boolean leftHand = random.nextFloat() < 0.5;
		// nextInt() % 2 is -1 for negative odd values, so odd values of either sign give -1.
		int roadSide = ((random.nextInt() % 2) == 0)?1:-1;
		int index = getNextFreeSlot();
		int r = random.nextInt();
		// r/100 and r draw on different digits of the same number for the type and the colour.
		int rivalType = Math.abs(r / 100) % Assets.CARS.length;
		int rivalColor = Math.abs(r) % 3;
		
		// For example, stage 2 gives (12500 + 500) * 150 = 1950000.
		long rivalZ = (track.getStageIndex(player.getZ()) * 6250 + RIVAL_SPAWN_POINT) * 150;
		
		// The fourth argument runs from 0.7 at rivalNumber 0 towards 1 at rivalNumber 5.
		cars.get(index).spawn(r, rivalType, rivalColor, Tween.linear(0.7f, 1, (float)(rivalNumber/(float)Traffic.TOTAL_STAGES)), info.getDifficultyScalar(), (287 + (int)track.getSplit(rivalZ)) * roadSide, rivalZ, false, true, leftHand);
		cars.get(index).setActive(true);
		count++;
		rivalStatus = RIVAL_SPAWNED;
		characters.next();
		cars.get(index).setPortrait(characters.getCurrent().picture);
		// Seeding rivalInFront from the spawn position stops the first update from reporting a
		// false overtake.
		rivalInFront = cars.get(index).getZ() > player.getZ();
		rubberband_t = 0;
		rivalNumber++;
	}
	
	public void enterFork (boolean left) {
		flags = (left)?LEFT_FLAG:RIGHT_FLAG;
	}
	
	public void setLimit (int newLimit) {
		// Lowering the limit only stops new spawns; cars already active keep running until they
		// leave the window.
		limit = Math.min(newLimit, CAPACITY-1);
	}
	
	public ArrayList<NonPlayerCar> getCars() {
		return cars;
	}
	
	private void sort() {
		Collections.sort(cars);
	}
	
	/**
	 * A debug strip of one 2x8 cell per slot, with active slots tinted. The colour is reset to
	 * white afterwards.
	 */
	public void draw (float x, float y) {
		int cellWidth = 2, cellHeight = 8;
		for (int i = 0; i < cars.size(); i++) {
			Canvas.setColor((cars.get(i).isActive())?0xCC6666FF:0x666666FF);
			Canvas.draw(Assets.blank, x + i*cellWidth, y, cellWidth, cellHeight);
		}
		Canvas.setColor(0xFFFFFFFF);
	}
	
	public interface RivalComms {
		void rivalStarted(Characters.RivalCharacter rival);
		void positionChange(boolean rivalWasInFront, Characters.RivalCharacter rival);
		void rivalFinished(boolean playerWon, Characters.RivalCharacter rival);
	}

}
