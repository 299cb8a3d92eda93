/*
 * Simulates and draws the player's car. update() applies input, drift detection and physics
 * according to the current state, then drives the tyre-smoke emitters and the looping engine and
 * screech sounds. draw() renders the shadow, the body, the smoke and the brake light, and records
 * the screen position that the next update() uses to place the emitters. Position is held as
 * lateral x and track distance z. Both are saved each step so getX and getZ can interpolate with
 * the game's alpha. startEngine moves the car from OFF to LOCKED, and setLock(false) then releases
 * it to NORMAL.
 */
package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Controls;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.utils.GameText;
import com.pridalor.slipstream.utils.ParticleSystem;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

public class PlayerCar {
	/**
	 * update() only changes the car in LOCKED, NORMAL, DRIFTING and RECOVERING; in any other state
	 * the car keeps its position.
	 */
	private static enum State{
		OFF,
		LOCKED,
		NORMAL,
		PAUSED,
		DRIFTING,
		CRASHING,
		RECOVERING
		
	}
	
	/**
	 * Results of checkCollision: BOTH means the car lies wholly inside a collider, and LEFT or
	 * RIGHT says on which side of the car's x the collider's centre lies.
	 */
	private static final int
	//bit mask for collisions
		COLLIDE_NONE = 0b1000000,
		COLLIDE_BOTH = 0b1000000000,
		COLLIDE_LEFT = 0b100000000,
		COLLIDE_RIGHT = 0b10000000;
	public static final int
		LENGTH = 300;

	//representation
	public static final int 
		ANIMATION_SPEED = 24,
		RUMBLE = 3;
	
	
	public static final float IMG_WIDTH = 
			Assets.playercar[0].getRegionWidth();
	public static final float DRAW_SCALE = 1;
	
	//physics
	private static final float
		ENGINE_POWER = 2200,
		BRAKE_POWER = -2 * ENGINE_POWER,
		PEDAL_PRESS = ENGINE_POWER / 2, //pressed to the floor in 2 seconds
		BRAKE_PRESS = 3 * BRAKE_POWER / 2, //brakes will lock in 2/3 seconds
		BRAKE_THRESHOLD = 0.5f; //speed threshold for screeching
	private static final float 
		AIR_DRAG = 0.4257f,
		ROLLING_RESISTANCE = 12.6f;
	private static final float
		MASS = 250;
	
	private static final float
		TURNING_SPEED = 3,
		DRIFT_TIMER = 0.5f,
		HORIZONTAL_SPEED = 26,
		DRIFTING_SPEED = 8,
		RECOVERY_TIME = 3;
	
	/**
	 * Top speed on track with full throttle and straight wheels, the positive root of ENGINE_POWER
	 * = ROLLING_RESISTANCE*v + AIR_DRAG*v², about 58.6; getSpeedRatio divides by it.
	 */
	private static final float MAXSPEED = 
			(-ROLLING_RESISTANCE + 
			(float) Math.sqrt(ROLLING_RESISTANCE * ROLLING_RESISTANCE + 
			(4*AIR_DRAG * ENGINE_POWER))) / (2*AIR_DRAG);
	private static final float ONE_METER = 225; //in pixels
	
	
	/**
	 * Maps the 17 steering positions from getSprite to frames: straight is frame 0, positive
	 * angles reach frame 8 and negative angles use frames 9 to 16.
	 */
	private static final int[]
			SPRITES = new int[]{16,15,14,13,12,11,10,9,0,1,2,3,4,5,6,7,8};
	
	//screech emitters' positions for each sprite zone
	private static final int[][] EMITTER_POSITION = {
		//x,y,x,y (left, right emitters)
		//zone  0
			{-51,27,51,27},
		//zone 	1
			{-64,27,41,26},
		//zone 	2
			{-65,27,38,26},
		//zone 	3
			{-72,28,32,26},
		//zone 	4
			{-80,29,21,26},
		//zone 	5
			{-90,30,8,25},
		//zone 	6
			{-104,33,-16,26},
		//zone 	7
			{-114,34,-36,26},
		//zone 	8
			{-129,37,-60,27}
			};
	/**
	 * Base smoke angle per zone, which update() mirrors for negative direction and widens by 30
	 * degrees each side.
	 */
	private static final float[]
			EMITTER_ANGLE = {0,10,20,30,40,50,60,70,80};

	//these are used to delimit the car's collision box
	//each index represents the distance to of the borders, from
	//a central position in the origin
	private static final int[][] COLLISION_BOX = {
		{-56,56},
		{-60,50},
		{-70,50},
	 	{-80,50},
		{-90,56},
		{-100,56},
		{-110,56},
		{-130,64},
		{-145,72},
	};
	
	private Canvas canvas = Canvas.getInstance(); //graphics
	private Game game = Game.getInstance();
	private State state;
	//position & orientation
	private float x, z, prevX, prevZ = 450, direction;	
	/**
	 * y is forward speed, turned into z pixels through ONE_METER; x is the lateral shift added to
	 * x on each physics step.
	 */
	private Vector2 velocity;
	/**
	 * Holds screen x, screen y and draw scale from the last draw().
	 */
	private Vector3 screen_position; //used to position particle emitters
	//animation, drifting
	private float drift_timer, animation, screechVolume;
	/**
	 * drift_stage counts steps of the drift key sequence; drift_direction is -1, 0 or 1 and is the
	 * angle that steering relaxes toward.
	 */
	private int drift_stage, drift_direction;
	//recovery mode-specific variables
	private float 
		recovery_start, //position where recovery started
		recovery_target, //where should we place the car once it's time
		recovery_t; //tween time
	//physics 
	private float engine_force, brake_force;
	/**
	 * Sideways push added to velocity.x on each physics step and decayed afterwards.
	 */
	private float collisionForce;
	
	//screech emitters on each tire
	private int[] emitter;
	private boolean screeching, paused;
	//control mask seen on the last drift check
	private int prevControlState; 
	
	//stats
	private int sceneryCollisions, 
		sceneryCrashes, carCollisions;

	/**
	 * Handles of the two looping sounds, adjusted in handleSounds and paused in setPause.
	 */
	private long snd_engine, snd_drift;

	
	/**
	 * Starts OFF at z 450 with both tyre emitters and both looping sounds created.
	 */
	public PlayerCar(int startx){
		z = 450;
		x = prevX = startx;
		velocity = new Vector2();
		emitter = new int[]{
					ParticleSystem.addEmitter(
							new ParticleSystem.PointEmitter(ParticleSystem.Type.DRIFT,
									200,1,3,0,0,0,0,32,4)),
					ParticleSystem.addEmitter(
							new ParticleSystem.PointEmitter(ParticleSystem.Type.DRIFT,
									200,1,3,0,0,0,0,32,4)),
				};
		snd_engine = SoundPlayer.playSound(6, 0, 1, 0, true, true);
		snd_drift = SoundPlayer.playSound(7, 0, 1, 0, true, true);
		screen_position = new Vector3();
		prevControlState = 0;
		state = State.OFF;
		sceneryCollisions = 0;
		sceneryCrashes = 0;
		carCollisions = 0;
    }

	public void update(float dt, int controls, float gforce,
			boolean onTrack, float road_offset, int[] objects){
		// When the 0.5 s window between drift steps runs out, the key sequence starts over.
		drift_timer -= dt;
		if (drift_timer <=0){
			drift_timer = 0;
			drift_stage = 0;
		}
		// Saved before anything moves, so interpolation spans exactly one step.
		prevZ = z;
		prevX = x;
		
		if (state == State.LOCKED){
			handleInput(dt, controls);
			applyPhysics(dt,gforce,onTrack, road_offset, objects);	
		}else if (state == State.NORMAL){
			handleInput(dt, controls);
			handleDrifting(dt,controls);
			applyPhysics(dt,gforce,onTrack, road_offset, objects);
		}else if (state == State.DRIFTING){
			handleInput(dt, controls);
			handleDrifting(dt,controls);
			applyPhysics(dt,gforce,onTrack, road_offset, objects);
		}else if (state == State.RECOVERING){
			handleInput(dt, controls);
			// Steering and brake from input are overridden and applyPhysics is skipped, so z stays
			// put while x is tweened to recovery_target over RECOVERY_TIME, 3 s.
			direction = 0;
			brake_force = BRAKE_POWER;
			recovery_t += dt / RECOVERY_TIME;
			if (recovery_t > 1){
				state = State.NORMAL;
			}
			x = Tween.quadInOut(recovery_start, recovery_target, recovery_t);
		}
		// Screech when drifting near full angle, when braking above half of MAXSPEED, or when full
		// throttle spins the wheels below 30% of MAXSPEED.
		screeching = 
				(state == State.DRIFTING && Math.abs(direction)>1.9 ||
				Math.abs(brake_force)>0 && getSpeedRatio() > BRAKE_THRESHOLD ||
				getEngineRatio() == 1 && getSpeedRatio()> 0
					&& getSpeedRatio() < 0.3);
		
		handleSounds();
		//update animation
		animation += dt * Tween.quadOut(0, 1, getSpeedRatio())
				* ANIMATION_SPEED;
		// Animation runs faster with speed and wraps at 1; draw() turns it into frame block 0, 1
		// or 2.
		if (animation>=1){
			animation = 0;
		}

		GameText.debug("Speed Ratio", getSpeedRatio());
		//tyre emitters
		ParticleSystem.setActive(emitter[0], screeching);
		ParticleSystem.setActive(emitter[1], screeching);
		// Drift smoke while drifting, brake smoke otherwise.
		ParticleSystem.getEmitter(emitter[0]).
			setType(state == State.DRIFTING ? 
					ParticleSystem.Type.DRIFT : ParticleSystem.Type.BRAKE);
		ParticleSystem.getEmitter(emitter[1]).
			setType(state == State.DRIFTING ? 
					ParticleSystem.Type.DRIFT : ParticleSystem.Type.BRAKE);
		// Each emitter sprays over a 60-degree arc around 90 plus the zone angle, or 90 minus it
		// for negative direction.
		int emitter_range = 30;
		ParticleSystem.setAngle(emitter[0], 
				90+(EMITTER_ANGLE[getEmitter()]-emitter_range)*
					(direction<0?-1:1), 
				90+(EMITTER_ANGLE[getEmitter()]+emitter_range)*
					(direction<0?-1:1));
		ParticleSystem.setAngle(emitter[1], 
				90+(EMITTER_ANGLE[getEmitter()]-emitter_range)*
					(direction<0?-1:1), 
				90+(EMITTER_ANGLE[getEmitter()]+emitter_range)*
					(direction<0?-1:1));
		// Offsets are unscaled sprite pixels, multiplied by the last draw scale and mirrored in x
		// for negative direction.
		ParticleSystem.move(emitter[0], 
				screen_position.x + 
					EMITTER_POSITION[getEmitter()][0] * 
						screen_position.z * (direction<0?-1:1), 
				screen_position.y + 
					EMITTER_POSITION[getEmitter()][1] * 
						screen_position.z);
		ParticleSystem.move(emitter[1], 
				screen_position.x + 
					EMITTER_POSITION[getEmitter()][2] * 
						screen_position.z * (direction<0?-1:1), 
				screen_position.y + 
					EMITTER_POSITION[getEmitter()][3] * 
						screen_position.z);
	}

	//control bits: 4 accelerate, 8 brake, 16 and 32 steering
	private void handleInput(float dt, int c){
		// Throttle ramps to ENGINE_POWER in 2 s; when released it decays by 2% per call and snaps
		// to 0 below 1.
		if (Controls.isPressed(c, 4)){
			engine_force = Math.min(engine_force+PEDAL_PRESS*dt, ENGINE_POWER);
		}else{
			engine_force *= 0.98f;
			if (engine_force < 1){
				engine_force = 0;
			}
		}
		// LOCKED holds the brake fully and ignores brake and steering keys.
		if (state == State.LOCKED){
			brake_force = BRAKE_POWER;
			return;
		}
		
		// brake_force is negative; it reaches BRAKE_POWER (-4400) in 2/3 s and drops to 0 at once
		// on release.
		if (Controls.isPressed(c, 8)){
			brake_force = Math.max(brake_force + BRAKE_PRESS*dt, BRAKE_POWER);
		}else{
			brake_force = 0;
		}
		// Bit 16 alone raises direction and bit 32 alone lowers it; with neither or both,
		// direction eases back to drift_direction and snaps once within one step.
		if (Controls.isPressed(c, 16) && 
			!Controls.isPressed(c, 32)){
			direction += TURNING_SPEED*dt;
		}else if (Controls.isPressed(c, 32) && 
				!Controls.isPressed(c, 16)){
			direction += -TURNING_SPEED*dt;
		}else if (direction <drift_direction-TURNING_SPEED*dt){
			direction += TURNING_SPEED*dt;
		}else if (direction >drift_direction+TURNING_SPEED*dt){
			direction -= TURNING_SPEED*dt;
		}else{
			direction = drift_direction;
		}
			
		// Past the limit (1, or 2 while drifting) direction is pulled back at twice TURNING_SPEED,
		// so holding a turn key there still nets a pull-back.
		float limit = (state == State.DRIFTING?2:1);
		if (Math.abs(direction)> limit){
			direction += TURNING_SPEED * dt *
					(direction<0?2:-2);
		}
		//snap angle to integer if pretty close
		if (Math.abs(limit-Math.abs(direction))<0.01){
			direction = Math.round(direction);
		}
	}
	
	private void applyPhysics(float dt, float gforce, 
			boolean onTrack, float offset, int[] objects){
		//full formula to calculate acceleration
		float torque =  engine_force + brake_force
				- (ROLLING_RESISTANCE * (onTrack?1:10) * velocity.y 
					+ (AIR_DRAG + Math.abs(direction)/8)
						* (velocity.y*velocity.y));
		final float acceleration = torque / MASS;
		//linear / drifting component of the velocity vector
		final float velocity_x = 
			Math.max(Math.min(direction, 1), -1) * 
				HORIZONTAL_SPEED / (1+Math.abs(
						drift_direction)) +
			Math.max(Math.abs(direction) - 1, 0) * 
				drift_direction * 21; 
		velocity.y += acceleration*dt;
		// Speed never goes below 0, so braking cannot reverse the car.
		velocity.y = Math.max(0,  velocity.y);
		
		// Steering is boosted up to 1.5x with no throttle and up to 4x at low speed, the g-force
		// is subtracted, and the result scales with speed ratio so a stopped car does not slide.
		velocity.x = (
				velocity_x * 
					Tween.linear(1.5, 1, getEngineRatio())* 
					Tween.quadOut(4, 1,
							Math.min(getSpeedRatio() * 2, 1)) 
				- gforce) * getSpeedRatio();
		
		GameText.debug("Velocity X", velocity.x);
		GameText.debug("Multipliers", 
				(Tween.linear(1.25, 1, getEngineRatio()))*
				(Tween.linear(2, 1, Math.min(getSpeedRatio() * 2, 1))));
		//collision check
		int collision = checkCollision(objects);
		// A glancing hit above 10% of MAXSPEED pushes the car away, costs a quarter of its speed
		// and shakes the screen; a slow hit or being wholly inside a collider stops the car and
		// starts recovery.
		if (collision != COLLIDE_NONE){
			if (getSpeedRatio()>0.1f && collision != COLLIDE_BOTH){
				sceneryCollisions ++;
				collisionForce += 32 *
						Tween.quadOut(0, 1, getSpeedRatio()) *
						(collision == COLLIDE_LEFT?1:-1);
				velocity.y *= 0.75f;
				SoundPlayer.playSound(8, false, true);
				canvas.shake(12);
			}else{
				SoundPlayer.playSound(8, false, true);
				velocity.y  = 0;
				collisionForce = 0;
				canvas.shake(24);
				setRecoveryMode(offset);
			}
		}
		velocity.x += collisionForce;
		// Decays 15% per step, e.g. 32, 27.2, 23.1, and is cleared below 0.1.
		collisionForce -=  collisionForce*0.15f;
		if (Math.abs(collisionForce)<0.1){
			collisionForce = 0;
		}
	
		// Straying more than 3000 past the offset on either side also starts recovery.
		if (Math.abs(x) > offset + 3000){
			setRecoveryMode(offset);
		}
		//game object position
		z += velocity.y * dt * ONE_METER;
		// x moves by velocity.x once per step without dt.
		x += velocity.x;
	}
	
	
	//handles drifting mechanics
	private void handleDrifting(float dt, int c){
		// A drift needs accelerate, then brake, then accelerate with one steering key, each within
		// DRIFT_TIMER of the last; holding accelerate without brake keeps re-arming stage 1.
		if (Controls.isPressed(c, 4) &&
			!Controls.isPressed(c, 8) && drift_stage<=1){
			drift_stage = 1;
			drift_timer = DRIFT_TIMER;
		}
		if (state == State.NORMAL){
			// Stages only advance when the control mask changes, so held keys cannot skip a step.
			if (prevControlState != c){
				boolean acc = Controls.isPressed(c, 4),
					brake = Controls.isPressed(c, 8),
					lock = Controls.isPressed(c, 16) ^ 
							Controls.isPressed(c, 32);
				switch(drift_stage){
				case 1:
					if (!acc && brake){
						drift_stage ++;
						drift_timer = DRIFT_TIMER;
					}
					break;
				case 2:
					if (acc && !brake && lock){
						drift_stage ++;
						drift_timer = DRIFT_TIMER;	
					}
					break;
				}
				prevControlState = c;
			}
			// Stage 3 also needs 35% of MAXSPEED; the drift goes negative when key 32 is held and
			// positive otherwise.
			if (drift_stage >= 3 && getSpeedRatio()>=0.35){
				drift_direction = Controls.isPressed(c, 32) ? -1 : 1;
				state = State.DRIFTING;
			}
		}else 
		if (state == State.DRIFTING){
			// Drifting ends when the brake passes a tenth of BRAKE_POWER, when speed falls below
			// 35%, or when the opposite steering key is pressed.
			if (brake_force < BRAKE_POWER / 10
				|| getSpeedRatio() < 0.35
				|| drift_direction == -1 && Controls.isPressed(c, 16)
				|| drift_direction == 1 && Controls.isPressed(c, 32)){
				state = State.NORMAL;
				drift_direction = 0;
			}
		}
	}

	/**
	 * Shadow first, then the body, which blinks every two frames while recovering, then smoke,
	 * then the brake light when locked or braking.
	 */
	public void draw(float x, float y, float scale) {
		scale *= DRAW_SCALE;
		int padding = 0;
		//shadow
        float screen_x = x - (IMG_WIDTH * scale)/2;
        // Rumble only occurs past steering angle 1 and grows with throttle; it moves the body
        // randomly by up to RUMBLE pixels, while the shadow subtracts it and stays still.
        float rumble = (paused?0:
        		-Math.max(Math.abs(direction)-1, 0) * getEngineRatio()
        		* (float)Math.random() * RUMBLE);
        float screen_y = y + rumble + padding;
        screen_position.set(x,screen_y,scale);
        canvas.drawScaled(Assets.car_shadow[getSprite()],
				screen_x,screen_y - rumble,
				scale);
		if (state != State.RECOVERING || game.getFrameCount() / 2 % 2 == 0){
			// Frames sit in three blocks of 17 steering positions, chosen by animation.
			canvas.drawScaled(Assets.playercar[
					getSprite() + (int)Tween.linear(0, 3,animation) * 17],
					screen_x,
					screen_y,
					scale);
		}
		//tire squeak
		ParticleSystem.draw(emitter[0]);
		ParticleSystem.draw(emitter[1]);
		if (state == State.LOCKED || Math.abs(brake_force)>0){
			canvas.drawScaled(Assets.redlight[getSprite()],
					screen_x,
					screen_y,
					scale);
		}
	}
	
	/**
	 * Engine volume rises from 0.5 (0 while OFF) to 1 with throttle, and pitch from 0.5 to 1;
	 * screech volume eases 10% per call toward 0.65 or 0 and is cut below 0.05.
	 */
	private void handleSounds(){
	//engine sounds
		SoundPlayer.setVolume(6,snd_engine,
				Tween.quadOut(state != State.OFF?0.5f:0, 1, getEngineRatio()));
		SoundPlayer.setPitch(6,snd_engine, 
				(0.5f + Tween.quadOut(0, 0.5, getEngineRatio())));
		screechVolume += ((screeching?0.65f:0) - screechVolume) * 0.1f;
		if (screechVolume<0.05f){
			screechVolume = 0;
		}
		SoundPlayer.setVolume(7, snd_drift, screechVolume);
	}
	
	
	//returns a mask that represents the collision data against the object list
	private int checkCollision(int[] objects){
		// Each entry packs a type in the upper 16 bits and a signed centre x in the lower 16; type
		// 0 and types without collision width are skipped.
		for (int i = 0; i < objects.length;i++){
			int object_type = 
					objects[i] >> 16 & 0xFFFF; //upper two bytes represent the kind of object
			if (object_type!=0){
			//	checking if scenery has no collision
				if (Scenery.getCollisionWidth(object_type)<=0){
					continue;
				}
				float object_position = (short)(objects[i] & 0xFFFF)
						- (Scenery.getScaledWidth(object_type))/2;
				float collide_left = object_position +
						Scenery.getCollisionX(object_type);
				float collide_right = collide_left +
						Scenery.getCollisionWidth(object_type);
				// The first overlapping object decides the result; e.g. a collider centred at -200
				// with the car at -150 gives COLLIDE_LEFT.
				if (getLeftEdge() > collide_right ||
					getRightEdge() < collide_left){
					continue;
					//no collision, but keep checking
				}else if (getLeftEdge() >= collide_left &&
						getRightEdge() <= collide_right){
					return COLLIDE_BOTH;
				}else{
					//if object collides to the left, test will return true
					if (collide_left + (collide_right - collide_left)/2 < getX()){
						return COLLIDE_LEFT;
					}else{
						return COLLIDE_RIGHT;
					}
				}
			}
		}
		return COLLIDE_NONE;
	}
	
	//set recover mode, this introduces a delay to our player car
	private void setRecoveryMode(float offset){
		recovery_t = 0;
		recovery_start = getX();
		// 750 past the offset on the car's side, e.g. offset 1000 and x -4200 gives -1750; each
		// call counts as a crash.
		recovery_target = (750
				+ offset)
				*(getX() > 0?1:-1);
		velocity.set(0, 0);
		drift_direction = 0;
		state = State.RECOVERING;
		sceneryCrashes ++;
	}

	/**
	 * Pauses only the looping sounds and the rumble; update() does not read this flag.
	 */
	public void setPause(boolean pause) {
		paused = pause;
		if (pause){
			SoundPlayer.pauseSound(6, snd_engine);
			SoundPlayer.pauseSound(7, snd_drift);
		}else{
			SoundPlayer.unpauseSound(6, snd_engine);
			SoundPlayer.unpauseSound(7, snd_drift);
		}
	}
	
	/**
	 * Only acts from OFF: plays the start sound and locks the car until setLock(false).
	 */
	public void startEngine(){
		if (state == State.OFF){
			SoundPlayer.playSound(5, false, true);
			state = State.LOCKED;

		}
	}
	/**
	 * Locking from NORMAL or DRIFTING also clears the drift target.
	 */
	public void setLock(boolean lock){
		if (!lock && state == State.LOCKED){
			state = State.NORMAL;
		}else if (lock && (state == State.NORMAL || 
				state == State.DRIFTING)){
			state = State.LOCKED;
			drift_direction = 0;
		}
	}
	
	public boolean isLocked(){
		if (state == State.LOCKED)
			return true;
		return false;
	}
	
	/**
	 * Ignored while locked, off or recovering; otherwise speed becomes 90% of the other car's when
	 * stopped, falling to 50% at MAXSPEED, plus a push of up to 16 away from it.
	 */
	public void collide(float otherCarSpeed, float otherCarX) {
		if (!(state == State.LOCKED || state == State.OFF || state == State.RECOVERING))
		{
			carCollisions ++;
			velocity.y = otherCarSpeed * Tween.linear(0.9f, 0.5, getSpeedRatio());
			collisionForce += 16 *
					Tween.quadOut(0, 1, getSpeedRatio()) *
					(otherCarX < getX()?1:-1);
			SoundPlayer.playSound(8, false, true);
			canvas.shake(12);
		}
	}
	
	
	public int getSceneryCollisions(){
		return sceneryCollisions;
	}
	public int getCrashes(){
		return sceneryCrashes;
	}
	public int getCarCollisions(){
		return carCollisions;
	}
	
	/**
	 * Maps direction -2..2 to SPRITES index 0..16, e.g. direction 1 gives index 12 and frame 4.
	 */
	private int getSprite(){
		return  SPRITES[Math.round((direction/4+0.5f) * (SPRITES.length-1))];
	}
	
	/**
	 * Negative direction mirrors the box, so zone 4 {-90,56} gives x-90..x+56 or x-56..x+90.
	 */
	public float getLeftEdge(){
		return getX() +
				(direction<0?
						COLLISION_BOX[getEmitter()][1]*-1:
							COLLISION_BOX[getEmitter()][0])
				* DRAW_SCALE;
	}

	public float getRightEdge(){
		return getX() +
				(direction<0?
						COLLISION_BOX[getEmitter()][0]*-1:
							COLLISION_BOX[getEmitter()][1])
				* DRAW_SCALE;
	}
	
	/**
	 * Folds frames 9..16 onto zones 1..8 so both turn directions share the tables.
	 */
	private int getEmitter(){
		return getSprite()<9?getSprite():getSprite()-8;

	}
	
	public float getSpeed(){
		return velocity.y;
	}

	public boolean isDrifting() {
		if (state == State.DRIFTING){
			return true;
		}
		return false;
	}
	
	/**
	 * 1 at the top speed reached on track with full throttle and straight wheels.
	 */
	public float getSpeedRatio(){
		return (velocity.y / MAXSPEED);
	}
	
	public float getEngineRatio(){
		return engine_force / ENGINE_POWER;
	}
	
	/**
	 * Blends the previous and current step's z; getZ() uses the game's current alpha.
	 */
	public float getZ(double alpha){
		return Tween.linear(prevZ, z, alpha);
	}
	public float getZ(){
		return getZ(Game.getInstance().getAlpha());
	}
	public static int getLength(){
		return LENGTH;
	}
	
	public float getX(double alpha){
		return Tween.linear(prevX, x, alpha);
	}
	public float getX(){
		return getX(Game.getInstance().getAlpha());
	}

	

}
