/*
 * Simulates a player-driven car on the road, frame by frame. update() reads an input bitmask and
 * runs a fixed chain: timers, pedal and steering smoothing, a drift-gesture detector, force-based
 * physics with scenery, wall and vacuum rules, timed state recovery, sound, animation, camera FOV
 * and smoke particles. The car's mode is one power-of-two value in state, set only through
 * setState, which applies each mode's entry effects. Car-to-car hits arrive from outside through
 * playerCollision() and collide(). Stats and shaker listeners are optional and null-checked.
 * draw() calls getSprite() first, because that call picks the brake-light frame that draw() uses
 * next.
 */
package com.pridalor.slipstream.gameobjects.cars;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Controls;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.TrackData;
import com.pridalor.slipstream.gameobjects.databases.Scenery;
import com.pridalor.slipstream.utils.ParticleSystem;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class PlayerCar extends Car  {
		
	//1st to top speed, 2nd to 0-60, 3rd to traction
	public static final int[][] SPECS = {{5,5,5},{3,4,9},{3,8,4},{9,0,0},{6,4,2}};
	
	/**
	 * Each state is a separate bit, so carStateIs can test a mask such as CRASHING | SPINNING in
	 * one AND. state holds one value at a time.
	 */
	private static final byte STATE_OFF        = 1,
	                          STATE_NORMAL     = 2,
	                          STATE_DRIFTING   = 4,
	                          STATE_CRASHING   = 8,
	                          STATE_SPINNING   = 16,
	                          STATE_RECOVERING = 32;
	
	/**
	 * Spec levels map linearly onto physics values in setSpecs: engine = 2700 + 80*eng, mass = 800
	 * - 50*mass, handling = (60 + 4*hand)/100. For example, hand 5 gives handling 0.8.
	 */
	private static final int  BUMP_LIMIT     = 6,
                              BASE_ENGINE    = 2700,
                              BASE_MASS      = 800,
                              BASE_HANDLING  = 60,
		                      ENGINE_INCREMENT   = 80,
                              MASS_INCREMENT     = -50,
                              HANDLING_INCREMENT = 4;
	
	/**
	 * COLLIDE_BOTH equals COLLIDE_LEFT | COLLIDE_RIGHT, so OR-ing a left hit with a right hit in
	 * checkSceneryCollision yields BOTH.
	 */
	private static final int  COLLIDE_NONE  = 0,
		                      COLLIDE_LEFT  = 1,
		                      COLLIDE_RIGHT = 2,
		                      COLLIDE_BOTH  = 3;
	
	/**
	 * The *_TIME values are seconds for a control to sweep its full range. AIR_DRAG and
	 * ROLLING_RESISTANCE appear both in the force equation and in the maxSpeed derivation, so
	 * changing them moves top speed as well.
	 */
	private static final float DIRECTION_SCALAR = 10f,
	                           COLLISION_IMPACT = 4f,
	                           LATERAL_SPEED    = 4.85f,
	                           ACCELERATOR_TIME = 1f,
	                           BRAKE_TIME       = 0.5f,
	                           WHEEL_TIME       = 0.1f,
	                           SLIPSTREAM_TIME  = 1.5f,
	                           AIR_DRAG         = 0.4257f,
	                           ROLLING_RESISTANCE = 12.6f,
	                           DRIFT_BUTTON_TIMER = 0.25f,
	                           DRIFT_GRADIENT_TIME = 1f;

	
	/**
	 * The lengths are seconds loaded into crashTimer. The cycles scale the tween range, which
	 * getSprite wraps into its sprite-frame blocks.
	 */
	private static final float CRASH_ANIMATION_LENGTH = 2f,
	                           CRASH_ANIMATION_CYCLES = 3f, 
	                           SPIN_ANIMATION_LENGTH  = 1f,
	                           SPIN_ANIMATION_CYCLES  = 2f,
	                           RECOVER_ANIMATION_LENGTH = 0.5f,
	                           ANIMATION_SPEED        = 25f,
	                           CAMERA_WOBBLE          = 3*16f,
	                           RUMBLE = 3;
	
	/**
	 * Handles of the two looping sounds started in the constructor. Volume, pitch, pause and stop
	 * calls address these handles.
	 */
	private long snd_engine, snd_screech;
	private float screechVolume, enginePitch;
	
	private byte state;
	
	//car specs
	private float engine,
		          brakes,
	              mass,
	              handling,
	              maxSpeed;
	
	//player controls
	private float acceleratorPedal,
		          brakePedal,
		          steeringWheel,
		          direction,
		          slipstreamLevel;         //0.0f to 1.0f
	/**
	 * onSlipstream is set by slipstream() and cleared at the end of every update(), so
	 * slipstream() must be called again each frame for the gauge to keep filling.
	 */
	private boolean curvePush,
	                onSlipstream,
	                turboActive,
	                paused,
	                locked,
	                autoDrifting, driftEngaged;
	/**
	 * driftStep tracks the manual drift gesture: 0 is idle, 1 means throttle seen, 2 means brake
	 * followed.
	 */
	private int     driftDirection,
	                driftStep,
	                prevInput;
	/**
	 * driftButtonTimer serves two purposes. Without autoDrifting it is the gesture window, and
	 * expiry resets driftStep. With autoDrifting it counts up while |direction| > 0.95.
	 * crashResistance builds per scenery hit and drains at 1 per second.
	 */
	private float   driftGradient,
                    driftButtonTimer,
                    crashResistance;
	
	//animation
	private float   crashTimer;
	/**
	 * Sideways push from impacts, added to velX each physics step and decayed there.
	 */
	private float   collisionForce;
	/**
	 * Set to -1 when the car is right of centre, so the target (split+575) * -crashDirection lies
	 * on the side the car is already on.
	 */
	private int     crashDirection;
	private final int textureSlot;
	/**
	 * Written by getSprite and read by draw, so it always matches the car frame drawn in the same
	 * call.
	 */
	private int brakeLightIndex;
	private int characterPortrait;
	private float animation, vibration, wobbleScalar, cameraWobble, cameraFov;
	
	
	//game stuff
	private boolean vacuumMode, walledMode, finished, ghost, autopilot;
	
	//listeners
	private StatsListener stats;
	private ScreenShaker shaker;
	private ParticleSystem ps;
	
	/**
	 * Each call passes the car, so one shaker can serve several players.
	 */
	public static interface ScreenShaker{
		
		public void shake(PlayerCar pl, int frames);
		public void rumble(PlayerCar pl, int frames);
		public void setVibration(PlayerCar pl, float level);
	}
	
	public static interface StatsListener{
		
		public void carCollision();
		public void sceneryCollision();
		public void pass();
		public void crash();
	}
	
	/**
	 * state is zeroed before setState(STATE_OFF), so the car starts intangible with direction 0.
	 * Both looping sounds start here and are only faded or stopped later.
	 */
	public PlayerCar(Road rd, int textures, int character, int eng, int mass, int hand){
		
		super(rd);
		
		setActive(true);
		setSpecs(eng, mass, hand);
		
		characterPortrait = character;
		textureSlot = textures;
		
		//Car geometry is hardcoded, can't change it
		spriteWidth  = Assets.playercars[0][0].getRegionWidth();
	    spriteHeight = Assets.playercars[0][0].getRegionHeight();
	    
	    snd_engine  = SoundPlayer.playSound(5, 0, 1f, 0, true, false);
	    snd_screech = SoundPlayer.playSound(6, 0, 1f, 0, true, false);
	    state = 0;
	    finished = false;
	    
	    wobbleScalar = 1;
	    cameraFov = 60f;
	    setState(STATE_OFF);
	}
	
	/**
	 * maxSpeed is the positive root of AIR_DRAG*v^2 + ROLLING_RESISTANCE*v - engine = 0. That is
	 * the speed at which full throttle on track exactly balances drag and rolling resistance. For
	 * eng 0: engine is 2700, sqrt(158.76 + 4597.56) ≈ 68.96, so (68.96 - 12.6)/0.8514 ≈ 66.2.
	 */
	private void setSpecs(int eng, int mass, int hand){
		
		engine = BASE_ENGINE + (eng * ENGINE_INCREMENT);
		brakes = engine * -4f;
		
		this.mass = BASE_MASS + (mass * MASS_INCREMENT);
		
		handling = (BASE_HANDLING + (hand * HANDLING_INCREMENT)) / 100f;
		
		maxSpeed = (-ROLLING_RESISTANCE + (float) Math.sqrt( ROLLING_RESISTANCE * ROLLING_RESISTANCE - 4 * AIR_DRAG * -engine))/(2 * AIR_DRAG);
		setMass(this.mass);
	}
	
	/**
	 * A ghost stops its looping sounds here, and playSound() suppresses its one-shot sounds.
	 * Ghosts still run scenery checks in applyPhysics and are drawn semi-transparent.
	 */
	public void setGhost(boolean g){
		
		ghost = g;
		if(ghost){
			
			SoundPlayer.stopSound(5, snd_engine);
			SoundPlayer.stopSound(6, snd_screech);
		}
	}
	
	public void setAutoPilot(boolean a){
		
		autopilot = a;
	}
	
	private void playSound(int sfx, boolean overlap){

		if(!ghost) SoundPlayer.playSound(sfx, false, overlap);
	}
	
	public void setAutoDrifting(boolean a){
		
		autoDrifting = a;
	}
	
	public void setWobbleScalar(float f){
		
		wobbleScalar = f;
	}
	
	public void setParticleSystem(ParticleSystem p){
		
		ps = p;
	}
	
	public void setStatsListener(StatsListener sl){
		
		stats = sl;
	}
	
	public void setShakeListener(ScreenShaker scsk){
		
		shaker = scsk;
	}
		
	private void setState(byte st){
		
		switch(state){
		
			case STATE_OFF:
				break;
			case STATE_NORMAL:
				break;
			case STATE_DRIFTING:
				break;
			case STATE_CRASHING:
				break;	
			case STATE_SPINNING:
				break;
			default:
		}
		
		// These are entry actions for the new state. OFF, CRASHING and RECOVERING make the car
		// intangible. NORMAL and SPINNING make it tangible unless finished. DRIFTING leaves
		// tangibility alone and only clears driftEngaged.
		switch(st){
		
			case STATE_OFF:
					direction = 0;
					setTangible(false);
				break;
			case STATE_NORMAL:
					setTangible(!finished);
				break;
			case STATE_DRIFTING:
				driftEngaged = false;
				break;
			case STATE_CRASHING:
					animation  = 0f;
					crashTimer = CRASH_ANIMATION_LENGTH;
					turboActive = false;
					slipstreamLevel = 0;
					acceleratorPedal = 0;
					crashDirection = getX()>0?-1:1;
					setTangible(false);
				break;
			case STATE_SPINNING:
					animation  = 0;
					crashTimer = SPIN_ANIMATION_LENGTH;
					turboActive = false;
					slipstreamLevel = 0;
					setTangible(!finished);
				break;
			case STATE_RECOVERING:
					direction = 0;
					crashTimer = RECOVER_ANIMATION_LENGTH;
					crashDirection = getX()>0?-1:1;
					turboActive = false;
					slipstreamLevel = 0;
					setTangible(false);
				break;
			default:
		}
		state = st;
	}
	
	/**
	 * Order matters. checkDrifting reads the brakePedal that updatePedals just set. updateState
	 * runs after physics, so a crashTimer reaching 0 in updateTimers still gives one frame of
	 * crash motion. onSlipstream is reset last for the next frame.
	 */
	public void update(float delta, int input){
		
		updateTimers(delta);
		updatePedals(delta, input);
		checkDrifting(delta, input);
		applyPhysics(delta);
		updateState();
		updateSounds(delta);
		updateAnimation(delta);
		updateFov(delta);
		emitParticles();
		if(!isTurnedOff()) updateDrawDistance();
		
		onSlipstream = false;
	}
	
	/**
	 * Eases FOV toward 80 with turbo and 60 without, closing the gap at a rate of delta per step
	 * and snapping once within 0.05. At delta 1/60 from 60, the first step adds about 0.33.
	 */
	private void updateFov(float delta){
		
		final float targetFov = turboActive?80f:60f;
		
		if(Math.abs(cameraFov - targetFov) < 0.05){
			
			cameraFov = targetFov;
		}
		else cameraFov += (targetFov - cameraFov) * delta;
		if(ps != null) ps.setFov(cameraFov);
	}
	
	/**
	 * In manual mode, an expired gesture window cancels any half-finished drift gesture. In auto
	 * mode, driftGradient ramps 0 to 1 over one second of drifting and resets outside it.
	 */
	private void updateTimers(float delta){
		
		if(!autoDrifting){
			driftButtonTimer -= delta;
			if(driftButtonTimer < 0){
				driftButtonTimer = 0;
				driftStep = 0;
			}
		}
		else{//autoDrifting
			
			if(carStateIs(STATE_DRIFTING)){
				driftGradient  += delta/DRIFT_GRADIENT_TIME;
				if(driftGradient >= 1){
					driftGradient = 1;
				}
			}
			else{
				driftGradient = 0;
			}
		}
		crashResistance -= delta;
		if(crashResistance < 0) crashResistance = 0;
		
		crashTimer -= delta;
		if(crashTimer < 0) crashTimer = 0;
	}
	
	/**
	 * The crash animation runs 0 to 30, which getSprite wraps with %10 into three passes of 10
	 * frames. The spin runs 0 to 32, wrapped %16 into two passes. Otherwise animation cycles in
	 * [0,2) for the two wheel frames, faster at higher speed. cameraWobble follows direction*48 at
	 * a rate of 4 per second.
	 */
	private void updateAnimation(float delta){
		
		if(carStateIs(STATE_CRASHING)){
			
			animation = Tween.quadOut(0, CRASH_ANIMATION_CYCLES * 10,1 - crashTimer/CRASH_ANIMATION_LENGTH);
		}
		else if(carStateIs(STATE_SPINNING)){
			
			animation = Tween.quadOut(0, SPIN_ANIMATION_CYCLES * 16,1 - crashTimer/SPIN_ANIMATION_LENGTH);
		}
		else{
			
			animation += delta * ANIMATION_SPEED * Tween.quadOut(0, 1, getSpeedRatio());
			animation %= 2;
		}
		
		cameraWobble += (direction * CAMERA_WOBBLE - cameraWobble) * delta * 4;
	}
	
	/**
	 * Crash, spin and recovery all end in NORMAL once their timer expires. No state chains to
	 * another here.
	 */
	private void updateState(){
		
		if(carStateIs(STATE_CRASHING | STATE_SPINNING | STATE_RECOVERING)){
			
			if(crashTimer <= 0){
				
				setState(STATE_NORMAL);
			}
		}
	}
	
	/**
	 * Inputs are bits: 4 accelerate, 8 brake, 32 left, 16 right. The accelerator fills in 1 s and
	 * decays exponentially when released. The brake fills in 0.5 s and drops to 0 at once, except
	 * in autoDrifting, where it decays at rate 12.
	 */
	private void updatePedals(float delta, int input){
		
		if(!arePedalsWorking()){
			acceleratorPedal = 0;
			brakePedal       = 0;
			input &= ~0xc;//disable accelerate and brake buttons
		}
		
		if(vacuumMode && !track.isPlayerOnTrack(this)){
			
			input &= ~0x30;//disable moving left or right
		}

	
		if(Controls.isPressed(input, 4)){
		
			acceleratorPedal += delta / ACCELERATOR_TIME;
		}
		else acceleratorPedal += -acceleratorPedal * delta * 2;
		
		if(Controls.isPressed(input, 8)){
			
			brakePedal+=delta/BRAKE_TIME;
		}
		else if(autoDrifting){
		
			brakePedal += -brakePedal * delta * 12;
			if(brakePedal < 0.01) brakePedal = 0;
		}
		else brakePedal = 0;
		
		boolean left    = Controls.isPressed(input, 32),
		        right   = Controls.isPressed(input, 16);
		
		// Pressing exactly one direction ramps the wheel to full lock in 0.1 s, or 0.25 s with
		// autoDrifting. Pressing none or both recentres it exponentially.
		if(left ^ right){
		
			steeringWheel += (delta/(WHEEL_TIME * (autoDrifting?2.5f:1))) * (left?-1:1);
		}
		else steeringWheel += -steeringWheel * delta * ((isDrifting() && !autoDrifting)?5:8);
		
		acceleratorPedal = Math.min(1, acceleratorPedal);
		if(acceleratorPedal < 0.01) acceleratorPedal = 0;
		brakePedal       = Math.min(1, brakePedal);
		
		//control limits
		int wheelLimit = 1 + (autoDrifting && getSpeedRatio() > 0.1?1:0);
		if(Math.abs(steeringWheel) > wheelLimit ){
		
			steeringWheel = steeringWheel<0?-wheelLimit:wheelLimit;
		}
		else if(Math.abs(steeringWheel) < 0.01){
		
			steeringWheel = 0;
		}
	}
	
	/**
	 * Manual drift gesture: hold accelerate, switch to brake alone, then accelerate plus one
	 * direction, each step inside the 0.25 s window. Steps 2 and 3 only count when the input
	 * bitmask changes, via prevInput.
	 */
	private void checkDrifting(float delta, int input){
		
		if(autoDrifting) return;
		
		boolean accelerating = Controls.isPressed(input, 4),
		     	braking      = Controls.isPressed(input, 8),
			 	turning      =  Controls.isPressed(input, 32) ^ Controls.isPressed(input, 16);
		
		if(driftStep < 2 && accelerating && !braking){
			
			driftStep = 1;
			driftButtonTimer = DRIFT_BUTTON_TIMER;
		}
		
		if(prevInput != input){
			
			if(driftStep == 1 && braking && !accelerating){
				
					driftStep = 2;
					driftButtonTimer = DRIFT_BUTTON_TIMER;
			}
			else if (driftStep == 2 && accelerating &&! braking && turning){
			
				driftStep = 0;
				driftDirection = Controls.isPressed(input, 32)?-1:1;
				if(carStateIs(STATE_NORMAL | STATE_DRIFTING)){
					
					setState(STATE_DRIFTING);
				}
				else direction = 0;
			}
			
			prevInput = input;
		}
		
		// A drift engages once direction leans more than 0.35 toward driftDirection. It ends on a
		// fully pressed brake, or when an engaged drift's lean falls below 0.1. For example, with
		// driftDirection 1, direction goes 0.4 (engaged), then 0.05 (back to NORMAL).
		if(carStateIs(STATE_DRIFTING)){
			
			if(direction * driftDirection > 0.35){
				
				driftEngaged = true;
			}
			
			if(brakePedal >= 1 || (driftEngaged && (direction*driftDirection) < 0.1)){
			
				setState(STATE_NORMAL);
			}
		}
	}
	
	private void applyPhysics(float delta){
		
		float velZ  = getVelocityZ();
		float curve = track.getCurve(getZ());
		boolean c   = Math.abs(curve) > 0,
				dr  = Math.abs(direction) > 1;
		
		float velX;
		//lateral movement
		if(!carStateIs(STATE_DRIFTING)){
			
			direction += (steeringWheel - direction) * handling * delta * DIRECTION_SCALAR/2;
			if(Math.abs(direction - steeringWheel) < 0.01) direction = steeringWheel;
			velX       = direction * LATERAL_SPEED * (autoDrifting?0.9f:1) * 
							  Tween.quadOut(0, 1, getSpeedRatio()); //we don't want to move horizontally when the car is stationary
		}
		else{
			
			//drifting physics
			direction += ((steeringWheel/2) -(direction / (c?4f:1.25f)))*handling*delta*DIRECTION_SCALAR;
			if(Math.abs(direction) > 2) direction = direction<0?-2:2;
			velX       = direction * LATERAL_SPEED * Tween.quadOut(0, 1, getSpeedRatio());
		}
		if(getSpeedRatio() < 0.01) direction = 0; 
		
		// dr was sampled before this frame's steering update, so this fires when direction first
		// crosses 1. It cuts throttle by a quarter and applies full brake.
		if(autoDrifting && !dr && Math.abs(direction) > 1){
			
			acceleratorPedal *= 0.75f;
			brakePedal        = 1;
		}
		
		velX *= Tween.quadOut(2, 1, getSpeedRatio()); //compensate for the emptiness of low speed drift
		// The road curve pushes the car sideways in proportion to speed. Autopilot then cancels
		// all steering and curve drift.
		velX -= track.getCurve(getZ()) * getSpeedRatio();
		if(autopilot) velX = 0;
		
		// Set when the wheel is at or beyond full lock yet net lateral velocity still opposes it
		// by more than 1, so the curve is winning. It raises rolling resistance 1.5x and triggers
		// screech and bounce.
		curvePush = Math.abs(direction) >= 1 && direction*velX < -1 && !carStateIs(STATE_DRIFTING);
		
		// Turbo switches on only when the gauge passes full, and off only when it drains to empty.
		// In between, it keeps its previous value.
		if(onSlipstream){
			
			slipstreamLevel += delta / SLIPSTREAM_TIME;
			if(slipstreamLevel > 1){
				
				slipstreamLevel = 1;
				if(!turboActive){
					
					turboActive = true;
					playSound(20, false);
				}
			}
		}
		else{
			
			slipstreamLevel -= delta / SLIPSTREAM_TIME;
			if(slipstreamLevel < 0){
				
				slipstreamLevel = 0;
				if(turboActive){
					
					turboActive	= false;
				}
			}
		}
		
		// Turbo cuts drag to 30%, so speed can exceed maxSpeed and getSpeedRatio can exceed 1.
		// Crashing or spinning doubles drag.
		float air_drag = AIR_DRAG * (turboActive?0.3f:1) * ((carStateIs(STATE_CRASHING | STATE_SPINNING))?2:1);
		
		
		//f = (p * e) + (b * p) - (air_drag * vel * vel)
		float forceZ  = ((acceleratorPedal * engine) + (brakePedal * brakes)) 
												-  	             (((curvePush?1.5f:1) *
														              ROLLING_RESISTANCE * (track.isPlayerOnTrack(this)?1:10) * velZ) 
														              + (air_drag * (velZ*velZ)));
		float accelZ  = forceZ/mass;
		
		//collisions against scenery
		if(isSolid() || ghost){
			int collide = checkSceneryCollision(delta);
			
			if(walledMode){
				
				// Walled mode treats anything past ±(1265 + split) as a hit on the side the car is
				// on.
				float localWidth = 1265 + track.getSplit(getZ());
				if(getEdge(false) > localWidth || getEdge(true) < -localWidth){
					
					collide |= getX() > 0?COLLIDE_RIGHT:COLLIDE_LEFT;
				}
			}
			
			if(collide != COLLIDE_NONE){
				
				crashResistance += 1/6f;
				if(collide == COLLIDE_BOTH || crashResistance >= 1){
	
					shakeScreen(20);
					playSound(10, true);
					if(getSpeedRatio() > 0.2){
						//hit to the car
						velZ *= 0.95f;
						setState(STATE_CRASHING);
						if(stats != null) stats.crash();
					}
					else{
						//recover back onto the road
						setState(STATE_RECOVERING);
					}
				}
				else{
				
					// Beyond 575 + split from centre, the bounce pushes toward centre. Inside that
					// band it pushes outward. For example, with split 0, x=700 is pushed negative
					// and x=300 positive. Harder pushes follow repeated hits because
					// crashResistance scales the push.
					collisionForce += crashResistance * COLLISION_IMPACT
										  * (Math.abs(getX())> 575 + track.getSplit(getZ())?1:-1) *
										  //determine which side to bounce off
										  (getX() > 0?-1:1);
					velZ      *= 0.985f;
					direction -= direction / 10;
					playSound(getSpeedRatio() > 0.5?7:9, true);
					shakeScreen(5);
					if(stats != null) stats.sceneryCollision();
				}
			}
		}
		
		//vacuum mode
		if(vacuumMode){
			
			if(!track.isPlayerOnTrack(this)){
				
				if(!carStateIs(STATE_CRASHING)){
				
					setState(STATE_CRASHING);
					if(stats != null) stats.crash();
				}
			}
			
			float deadZone  = 287;
			float pxp = Math.max(Math.abs(getX()) - deadZone, 0f) / (1150 - deadZone + track.getSplit(getZ()));
			float vacuum    = pxp * pxp * pxp * 400* delta * (getX() > 0? -1:1) * ((carStateIs(STATE_CRASHING))?2:1);
			velX += vacuum * Tween.quadIn(0.25, 1, getSpeedRatio());
		}

		velX += collisionForce;
		//friction forces
		collisionForce -= collisionForce * COLLISION_IMPACT * delta;
		if(Math.abs(collisionForce) < 0.1) collisionForce = 0;
		
		
		velZ += accelZ * delta;
		// Forward speed is clamped at 0, so braking never reverses the car.
		if(velZ < 0) velZ = 0;
		
		//car is held in place while locked
		if(locked){
			velZ = 0;
			velX = 0;
			direction = 0;
		}
		
		// Re-entered every frame while past ±(2300 + split), which restarts the recovery timer
		// until the car is pulled back.
		if(Math.abs(getX()) > 2300 + track.getSplit(getZ())){
			
			setState(STATE_RECOVERING);
		}
		
		//crash and recovery animations override player movement
		if(carStateIs(STATE_CRASHING)){
			
			float target = (track.getSplit(getZ())+575) * -crashDirection;
			velX = (target - getX())*delta/2;
		}
		else if(carStateIs(STATE_RECOVERING)){
			
			float target = (track.getSplit(getZ())+575) * -crashDirection;
			velX = (target - getX())*delta/0.5f;
			velZ = 0;
		}
		
		if(autoDrifting){
			
			if(Math.abs(direction) > 0.95){
				
				driftButtonTimer += delta;
			}
			else{
				
				driftButtonTimer = 0;
			}
		}
		
		setVelocity(velX, velZ);
		applyVelocity(delta);
		// ANGLES is indexed by the sprite frame. The angle is negated for rightward direction to
		// match the mirrored sprite.
		setAngle(ANGLES[getSpriteIndex()] * (direction > 0?-1:1));
	}
	
	/**
	 * Probes three z positions from the front of the collision box, spread over 225x this frame's
	 * travel. For example, velZ 60 at delta 1/60 gives 225, so probes sit at offsets 0, 75 and
	 * 150. x1 is the right edge and x2 the left edge.
	 */
	private int checkSceneryCollision(float delta){
		
		final int steps = 3;
		long zStep;
		int result = COLLIDE_NONE;
		float x1 = getEdge(false),
		      x2 = getEdge(true);
		
		for(int j = 0; j < steps; j++){
		
			
			zStep = getZ() + getCollisionLength() + ((int)(getVelocityZ() * delta * 225f))/steps * j;
			int[] objs = track.getObjects(zStep);
			for(int i = 0; i < objs.length; i++){
				
				int type = TrackData.getObjectType(objs[i]);
				if(type != 0 && Scenery.getCollisionWidth(type) > 0){
					
					// The object's collision span [x3, x4] starts from its centre x minus half its
					// sprite width, plus its collision offset.
					int x = TrackData.getObjectX(objs[i], track.getFrameCount()) - Scenery.getWidth(type, true)/2;
					
					long 
						x3 = x + Scenery.getCollisionX(type),
						x4 = x3 + Scenery.getCollisionWidth(type);
					
					if( x2 > x4 || x1 < x3 || !Scenery.isSolid(type)){
						
						//no hit
					}
					else{
						// Every solid overlap is reported to the track with the probe z and the
						// object's slot.
						track.collideObject(zStep, type, i);
						
						// An object narrower than the car is a side hit. An object spanning the
						// whole car is both sides. Partial overlap is a hit on the object's side.
						if(x4-x3 < x1 - x2){//side to side hit
						
							result |= x > getX()?COLLIDE_RIGHT:COLLIDE_LEFT;
						}
						else if(x2 > x3 && x1 < x4){//car is inside object
							
							result |= COLLIDE_BOTH;
						}
						else{
							
							result |= x > getX()?COLLIDE_RIGHT:COLLIDE_LEFT;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Both cars are notified. Then each is shifted apart along the nonzero axis components with a
	 * 5-unit margin, the leading car in the positive direction. Only a can be set spinning, when
	 * at least 25 faster than b, and only a can play the hit sound.
	 */
	public static void playerCollision(PlayerCar a, PlayerCar b, Vector2 axis){
		
		if(a.stats != null) a.stats.carCollision();
		if(b.stats != null) b.stats.carCollision();
		
		int separation = 5;
		
		if(axis.x != 0){
			
			//horizontal collision
			if(a.getX() + a.getVelocityX() > b.getX()){
			
				b.changeX(Math.min(0,axis.x - separation));
				a.changeX(Math.max(0,axis.x + separation));
			}
			else{
			
				b.changeX(Math.max(0,axis.x + separation));
				a.changeX(Math.min(0,axis.x - separation));
			}
		}
		if(axis.y != 0){
			
			//vertical collision
			if(a.getLapZ() + a.getVelocityZ() > b.getLapZ()){
			
				b.changeZ(Math.min(0,axis.y - separation));
				a.changeZ(Math.max(0,axis.y + separation));
			}
			else{
			
				b.changeZ(Math.max(0,axis.y + separation));
				a.changeZ(Math.min(0,axis.y - separation));
			}
		}
		
		int p1shake = 5,
		    p2shake = 5;
		
		if(a.getSpeed() - b.getSpeed() > 25){
			
			a.setState(STATE_SPINNING);
			p1shake = 10;
		}

		
		a.addImpact(b.getX());
		b.addImpact(a.getX());
		
		if(Math.abs(a.getSpeed() - b.getSpeed()) > 5){
			
			a.playSound(Math.random()>0.5?7:8, true);
		}
		
		Car.collide(a, b);
		
		a.shakeScreen(p1shake);
		b.shakeScreen(p2shake);
	}
	
	/**
	 * Does nothing unless solid. The car spins if the other car is more than 2 faster, or if this
	 * car is more than 30 faster. Only dir 2 adds a sideways impact.
	 */
	public void collide(NonPlayerCar n, int dir){
		
		if(!isSolid()) return;
		if(stats != null) stats.carCollision();
		
		int shake = 15;
		
		if(n.getSpeed() - getSpeed() >  2 || getSpeed() - n.getSpeed() > 30){
			
			setState(STATE_SPINNING);
			shake = 30;
		}
		if(Math.abs(n.getSpeed() - getSpeed()) > 5 && (dir == 1 || carStateIs(STATE_SPINNING))){
			playSound(Math.random()>0.5?7:8, true);
		}
		
		if(dir == 2) addImpact(n.getAbsoluteX());
		Car.collide(this, n);
		
		shakeScreen(shake);
	}
	
	/**
	 * Pushes away from x with strength 4 scaled by speed ratio, so a stationary car gets no push.
	 */
	public void addImpact(long x){
		
		collisionForce += COLLISION_IMPACT * (x > getX()?-1:1) * Tween.linear(0, 1, getSpeedRatio());
	}
	
	//draw player car
	@Override
	public void draw(float alpha, float x, float y, float w, float h, long cx, long cy, long cz, boolean cockpit){
		
		// extraY is a pixel offset in sprite space. A random upward jitter applies when drifting,
		// under curvePush or off track. The recovery state blinks by skipping draws on alternate
		// pairs of frames.
		float extraY = 0;
		
		if((!paused) && (carStateIs(STATE_DRIFTING) || Math.abs(direction) > 1 || curvePush || !track.isPlayerOnTrack(this))){
			
			float bs = (curvePush || carStateIs(STATE_DRIFTING))?direction:2;
			extraY = Math.max((Math.abs(bs)/2) * (curvePush?2:1), 0) * getEngineRatio() * ((float)Math.random() * RUMBLE) * -1;
		}
		else if(carStateIs(STATE_RECOVERING) && (Game.getFrameCount()/2)%2 == 0) return;
		
		if(carStateIs(STATE_CRASHING)){
			
			extraY += Tween.multiJump(0, 10*16, 1 - crashTimer/CRASH_ANIMATION_LENGTH, (int)CRASH_ANIMATION_CYCLES );
		}

		// Converts the offset from sprite pixels to on-screen size, so the bounce scales with
		// distance.
		extraY *= w/spriteWidth;
		
		if(ghost) Canvas.setColor(1, 1, 1, 0.6f);
		// getSprite runs before the brake light draw below, because it sets brakeLightIndex.
		Canvas.draw(getSprite(cx, cz), x, y + extraY, w, h);
		
		if((carStateIs(STATE_NORMAL | STATE_DRIFTING) && brakePedal > 0) || isLocked()){
			Canvas.draw(Assets.redlight[textureSlot][brakeLightIndex], x, y+extraY, w, h);
		}
		
		//draw character
		if(!cockpit && !carStateIs(STATE_OFF) && characterPortrait >= 0){
		
			float scale = w/spriteWidth;
			// The portrait is 64 units times the car's scale, with the scale never below 0.25 so
			// distant cars keep a visible face.
			float size = Math.max(scale, 0.25f) * 16 * 4;
			Canvas.draw(Assets.characters[characterPortrait], 
					         x + w/2-size/2, 
					         y + extraY + (80 * scale), 
					         size,
					         size);
		}
		Canvas.setColor(-1);
	}
	
	//returns the car sprite and selects the matching brake light
	private TextureRegion getSprite(long cx, long cz){
		
		// Sheet layout: 0-6 are heading frames, +7 gives the second wheel frame, 14-23 crash
		// frames and 24-39 spin frames. In the OFF state index stays 0.
		final int animationFrames = 2;
		
		int index = 0;
		boolean mirror = false;
		
		if(carStateIs(STATE_CRASHING)){
			
			index = 14 + (int)animation%10;
		}
		else if(carStateIs(STATE_SPINNING)){
			
			index = 24 + (int)animation%16;
		}
		else if(carStateIs(STATE_NORMAL | STATE_DRIFTING)){
		
			// Driving straight, the frame comes from the camera angle (0-4) and mirrors when the
			// camera is left of the car.
			if(Math.abs(direction) < 0.05){
				
				final int frames = 4;//sprites per side
				index = Math.round(Math.abs(getCameraAngle(cx, cz)) * frames);
				mirror = cx < getX();
			}
			else{
			
				index = getSpriteIndex();
				mirror = (direction < 0);
			}
			index += ((int)(animation % animationFrames)) * 7;
		}
		// flip toggles, so flip(isFlipX ^ mirror) flips only when the shared region's current
		// orientation differs, leaving isFlipX equal to mirror.
		brakeLightIndex = index%7;
		Assets.redlight[textureSlot][brakeLightIndex].flip(Assets.redlight[textureSlot][brakeLightIndex].isFlipX() ^ mirror, false);	
		TextureRegion sprite = Assets.playercars[textureSlot][index];
		sprite.flip(sprite.isFlipX() ^ mirror, false);
		return sprite;
	}
	
	/**
	 * The first 3 frames follow |direction| up to 1, and up to 3 more follow the excess over 1.
	 * For example, direction 0.5 gives round(1.5) = 2.
	 */
	private int getSpriteIndex(){
		
		final int normal_frames = 3,
	              drifting_frames = 3;
		
		return Math.round(Math.min(Math.abs(direction), 1) * normal_frames
					         + (Tween.smoothHigh(0, 1,Math.max(Math.abs(direction)-1,0))) * drifting_frames);
		
	}
	
	private void updateSounds(float delta){
		
		final float maxVolume = 0.6f,
		            minVolume = 0.2f;
		
		// Engine volume rises from 0.5 (0 when off) to 1 with the accelerator. Pitch moves 10% of
		// the way to its target per call.
		SoundPlayer.setVolume(5, snd_engine, Tween.quadOut(state==STATE_OFF?0:0.5f, 1, getEngineRatio()));
		float targetPitch = Tween.smoothHigh(0.5, 1, getSpeedRatio() > 0?(Tween.quadIn(0.5, 1,getEngineRatio()) * getSpeedRatio()): getEngineRatio());
		enginePitch += (targetPitch - enginePitch) * 0.1f;
		SoundPlayer.setPitch(5, snd_engine, enginePitch);
		
		boolean screeching = isScreeching();
		float   targetVolume; 
		
		// Drift screech volume scales 0.2 to 0.6 with |direction|/2. Other screeching uses 0.6.
		// The volume eases 10% per call and cuts to 0 below 0.05.
		if(carStateIs(STATE_DRIFTING)){
		
			targetVolume = Tween.linear(minVolume, maxVolume, Math.abs(direction) / 2);	
		}
		else{
		
			targetVolume = maxVolume;
		}
		screechVolume += ((screeching?targetVolume:0) - screechVolume) * 0.1f;
		
		if(screechVolume < 0.05){
			screechVolume = 0;
		}
		SoundPlayer.setVolume(6, snd_screech, screechVolume);
			
		//plays impact sound whenever the crashing car hits the ground
		if(carStateIs(STATE_CRASHING) && crashTimer < CRASH_ANIMATION_LENGTH - 0.05f && 
		   (int)Tween.multiJump(0, 128, 1 - crashTimer/CRASH_ANIMATION_LENGTH, 3) <= 1){
			
			playSound(8, true);
			shakeScreen(5);
		}
		
		if(shaker!=null){
			
			float vibrationTarget = 0;
			// Normal driving vibrates with throttle only when locked, screeching or off track.
			// Drifting oscillates between 0.5 and 0.25 by a sine scaled by the lean beyond 1.
			// Other states target 0.
			if(carStateIs(STATE_NORMAL)){
				
				if((isLocked() || screeching) ||
					(!track.isPlayerOnTrack(this))){
					
					vibrationTarget = acceleratorPedal * 0.5f;
				}
				else{
					
					vibrationTarget = 0;
				}
			}
			else if(carStateIs(STATE_DRIFTING)){
				
				vibrationTarget = Tween.linear(0.5, 0.25, (float)(Math.sin(Game.getGlobalTime() * 4)/2 + 0.5) *
						                                                   Math.max(0, Math.abs(direction)-1));
			}
			
			vibration += (vibrationTarget - vibration) * delta * 2;
			
			if(Math.abs(1 - vibration) < 0.01){
				
				vibration = 1;
			}
			else if(vibration < 0.01){
			
				vibration = 0;
			}
			
			shaker.setVibration(this, vibration);
		}
	}
	
	/**
	 * Bit 0x10 enables vacuum mode and 0x20 walled mode. Bit 0x40 forces draw distance 100 instead
	 * of the track default for that player count.
	 */
	public void setFlags(int flags, int players){
		
		vacuumMode = (flags & 0x10) != 0;
		walledMode = (flags & 0x20) != 0;
		if((flags & 0x40) != 0)
			setDrawDistance(100);
		else
			setDrawDistance(track.getDefaultDrawDistance(players));
	}
	
	
	private void shakeScreen(int factor){
		
		if(shaker != null){
			shaker.shake(this, factor);
			shaker.rumble(this, factor);
		}
	}
	
	/**
	 * Emits two smoke puffs 90 units from the car, at 22.5° either side of straight back (1.5π),
	 * rotated by the car's angle, each jittered ±5.
	 */
	private void emitParticles(){
		
		if(ps == null || !isTangible() || !isScreeching() || carStateIs(STATE_SPINNING)) return;
		
		final float sourceDistance = 90;
		final float wiggleWidth    = 1/4f;
		float direction = (float) Math.toRadians(ANGLES[getSpriteIndex()]) * (this.direction > 0?-1:1);
		
		float bx1 = (float) (Math.cos(Math.PI * (1.5f + wiggleWidth/2) + direction) * sourceDistance);
		float by1 = (float) (Math.sin(Math.PI * (1.5f + wiggleWidth/2) + direction) * sourceDistance);
		float bx2 = (float) (Math.cos(Math.PI * (1.5f - wiggleWidth/2) + direction) * sourceDistance);
		float by2 = (float) (Math.sin(Math.PI * (1.5f - wiggleWidth/2) + direction) * sourceDistance);
		
		float r1 = (float)Math.random() - 0.5f;
		float r2 = (float)Math.random() - 0.5f;
		
		ps.emit(ParticleSystem.ParticleModel.SMOKE, null, (float) (getX() + bx1 + r1 * 10), 5 * 1.02f + r2 * 10, Globals.BASELINE_FOV * 480/2 + getCollisionLength()/2 + by1);
		ps.emit(ParticleSystem.ParticleModel.SMOKE, null, (float) (getX() + bx2 + r2 * 10), 5 * 1.02f + r1 * 10, Globals.BASELINE_FOV * 480/2 + getCollisionLength()/2 + by2);	
	}
	
	/**
	 * Screech sources are curve push, drifting or spinning, braking above 30% speed, lean past 1,
	 * and full throttle at 0-20% speed without braking. Crashing silences all of them.
	 */
	private boolean isScreeching(){
		
		final boolean a = carStateIs(STATE_CRASHING),
				    b = curvePush || carStateIs(STATE_DRIFTING | STATE_SPINNING),
	              c = Math.abs(brakePedal)>0 && getSpeedRatio() > 0.3,
	  			 	  d = Math.abs(direction)>1, 
	  			 	  e = ((getEngineRatio() >= 1 && (getSpeedRatio() > 0 && getSpeedRatio() < 0.2) && brakePedal == 0));
		
		return !a && (e || b || c || d); 
	}
	
	/**
	 * Pausing halts both loops and zeroes vibration. While paused, draw also skips the bounce
	 * jitter.
	 */
	public void pause(boolean p){
		
		paused = p;
		if(paused){

			SoundPlayer.pauseSound(5, snd_engine);
			SoundPlayer.pauseSound(6, snd_screech);
			if(shaker != null) shaker.setVibration(this, 0);
		}
		else{

			SoundPlayer.unpauseSound(5, snd_engine);
			SoundPlayer.unpauseSound(6, snd_screech);
		}
	}
	
	/**
	 * Starting the engine leaves the car locked, with velocity and direction zeroed every step,
	 * until setLocked(false).
	 */
	public void setEngine(boolean on){
		
		if(on){
			
			playSound(4, true);
			setLocked(true);
			setState(STATE_NORMAL);
		}
		else{
			
			setState(STATE_OFF);
		}
	}
	
	private boolean carStateIs(int st){
		
		return (state & st) != 0;
	}
	
	public void addPass(){
		
		if(stats != null)
			stats.pass();
	}
	
	/**
	 * Returns to NORMAL at the given forward speed with controls and impacts cleared. The
	 * slipstream gauge and turbo are left as they are.
	 */
	public void reset(float speed){
		
		setState(STATE_NORMAL);
		setVelocity(0, speed);
		collisionForce   = 0;
		direction        = 0;
		steeringWheel    = 0;
		acceleratorPedal = 0;
		brakePedal       = 0;
		cameraWobble     = 0;
	}
	
	@Override
	public long getAbsoluteX(float delta){
		
		return getX(delta);
	}
	@Override
	public long getAbsoluteX(){
		
		return getX(1);
	}
	public void slipstream(){
		
		onSlipstream = true;
	}
	
	public float getSlipstreamLevel(){
		
		return slipstreamLevel;
	}
	
	public boolean isTurboActive(){
		
		return turboActive;
	}
	
	public void setLocked(boolean l){
		
		locked = l;
	}
	
	public boolean isTurnedOff(){
		
		return carStateIs(STATE_OFF);
	}
	
	public boolean isLocked(){
		
		return locked;
	}
	
	public boolean isDrifting(){
		
		return carStateIs(STATE_DRIFTING) || Math.abs(direction) > 1;
	}
	
	public float getCameraWobble(){
		
		return cameraWobble * wobbleScalar;
	}
	
	public float getCameraFov(){
		
		return cameraFov;
	}
	
	/**
	 * Forward speed over the derived top speed. It reaches about 1 at full throttle on track, and
	 * more under turbo.
	 */
	@Override
	public float getSpeedRatio(){
		
		return getVelocityZ()/maxSpeed;
	}
	
	public float getEngineRatio(){
		
		return acceleratorPedal;
	}
	
	/**
	 * Autopilot and ghost cars pass through scenery handling and the collide() response.
	 */
	public boolean isSolid(){
		
		return (!ghost) && (!autopilot) && isTangible();
	}
	
	public boolean isAutopilot(){
		
		return autopilot;
	}
	
	/**
	 * Also stored so later setState calls keep a finished car intangible.
	 */
	public void setFinished(boolean c){
		
		finished = c;
		setTangible(!finished);
	}
	
	private boolean arePedalsWorking(){
		
		return !carStateIs(STATE_OFF | STATE_CRASHING | STATE_SPINNING | STATE_RECOVERING);
	}
	
	/**
	 * left=true gives the left edge, x minus half the collision width. left=false gives the right
	 * edge.
	 */
	public long getEdge(boolean left){
		
		return getX() + (getCollisionWidth()/2) * (left?-1:1);
	}
}
