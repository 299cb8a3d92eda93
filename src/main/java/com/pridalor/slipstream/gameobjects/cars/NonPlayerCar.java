/*
 * Drives a computer-controlled car: each frame it picks a behavior, turns it into emulated pedal
 * and steering inputs, and integrates a simple force model to move along the road. spawn resets
 * identity and state and derives engine, mass, brake and top speed from the car's factor and the
 * stage difficulty. start, stop and kickstart switch racing and tangibility, which gate both
 * driving and collisions. update takes the player list, the NPC list and this car's index in it,
 * resolves hazards and collisions, and then runs passing and slipstream checks. draw chooses a
 * sprite frame through getImage, and setRubberbandingScale feeds engine and mass boosts that
 * update eases in.
 */
package com.pridalor.slipstream.gameobjects.cars;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.List;

public class NonPlayerCar extends Car {

    /**
     * Distinct powers of two, so applyPhysics can OR several into one pedals mask and test each
     * one on its own.
     */
    private static final int ACCELERATOR = 1, BRAKE = 1 << 1, STEER_RIGHT = 1 << 2, STEER_LEFT = 1 << 3;

    /**
     * Chosen in update: the default is GO, each qualifying hazard overwrites it, and not racing
     * forces DO_NOTHING.
     */
    private static final int
            BEHAVIOR_DO_NOTHING = 0,
            BEHAVIOR_GO = 1,
            BEHAVIOR_AVOID_COLLISION = 2,
            BEHAVIOR_EMERGENCY = 3;

    /**
     * Mass is interpolated from MAX_WEIGHT toward MIN_WEIGHT as factor rises, so higher-factor
     * cars are lighter.
     */
    private static final int MIN_WEIGHT = 100, MAX_WEIGHT = 350;
    /**
     * Row 0 is used for traffic cars and row 1 for all others; each row is a low/high pair that
     * setSpecs multiplies by 10.
     */
    private static final int[][] ENGINE_VALUES = new int[][]{
            new int[]{180, 250},
            new int[]{200, 280}
    };
    //the point at which cars drive aggressively
    public static final int PROXIMITY_LIMIT = 600;

    //how far cars attempt to keep themselves from off-roading
    private static final float TRACK_MARGIN = 160f;
    //how fast cars can move left and right
    private static final float SIDEWAYS_SPEED = 6f;

    /**
     * A factor at or above this marks the car as rubberbanded when its specs are set.
     */
    private static final float RUBBERBAND_FACTOR = 0.75f;


    //constants for physics
    private static final float AIR_DRAG = 0.4257f, ROLLING_RESISTANCE = 12.6f;

    /**
     * animation goes up by one each active update; getImage uses (animation/3)%2 to alternate two
     * frame sets every three updates.
     */
    private int key, type, color, animation;

    /**
     * accelerator and brake ease toward 0 or 1, steeringWheel toward -1, 0 or 1, and direction
     * follows steeringWheel. visualDirection follows the curve and only affects the sprite.
     */
    private float accelerator, brake, steeringWheel, direction, visualDirection;
    /**
     * The scalars multiply engine force by (1+engineScalar) and mass by (1+massScalar), easing
     * toward their targets.
     */
    private float enginePower, brakePower, mass, engineScalar, engineScalarTarget, massScalar, massScalarTarget;
    /**
     * passTime is a cooldown in seconds after a pass sound, during which passCheck is skipped.
     */
    private float maxSpeed, passTime;

    private double factor, raceTime;
    private TextureRegion portrait;

    private boolean traffic, rival, rubberbanded, racing;

    /**
     * Takes its sprite size from the first player-car region, starts inactive and spawns as a
     * non-traffic, non-rival car with random handedness.
     */
    public NonPlayerCar(int key, int type, int color, double factor, float difficultyScalar, long x, long z, Road track) {
        super(track);

        spriteWidth = Assets.playercars[0][0].getRegionWidth();
        spriteHeight = Assets.playercars[0][0].getRegionHeight();

        setActive(false);

        spawn(key, type, color, factor, difficultyScalar, x, z, false, false, Math.random() > 0.5);
    }

    /**
     * traffic must be assigned before setSpecs runs, because setSpecs reads it to choose the
     * engine row.
     */
    public void spawn(int key, int type, int color, double factor, float stageDifficulty, long x, long z, boolean traffic, boolean rival, boolean leftHanded){
        this.key = key;
        this.factor = factor;
        this.type = type;
        this.color = color;
        setPosition(x, z);
        setVelocity(0,0);
        this.racing = false;
        this.raceTime = 0;
        this.leftHanded = leftHanded;
        this.traffic = traffic;
        this.rival = rival;
        this.portrait = null;
        setTangible(false);
        setSpecs(factor, stageDifficulty);
    }

    //assign attributes to a car, taking its factor and difficulty into account
    private void setSpecs(double factor, float difficultyScalar){
        // Runs only from spawn, so it recomputes every derived spec on each respawn.
        rubberbanded = factor >= RUBBERBAND_FACTOR;

        //interpolate between low and high end engine specs, scaled by difficulty

        int engineType = traffic ? 0 : 1;
        enginePower = (int)(Tween.linear(ENGINE_VALUES[engineType][0], ENGINE_VALUES[engineType][1],
                factor * Tween.linear(0.0, 1.0, difficultyScalar)) * 10);
        mass = (int)(Tween.linear(MAX_WEIGHT, MIN_WEIGHT, factor));
        setMass(mass);
        // Braking force is negative and twice the engine force.
        brakePower = enginePower * -2;
        //quadratic equation
        maxSpeed = (-ROLLING_RESISTANCE + (float)Math.sqrt((ROLLING_RESISTANCE*ROLLING_RESISTANCE) - 4*AIR_DRAG*(-enginePower))) / (2*AIR_DRAG);
        engineScalar = 0;
    }

    /**
     * Both flags are needed: without racing, update brakes to a stop, and collision checks require
     * tangibility.
     */
    public void start(){
        racing = true;
        setTangible(true);
    }

    public void stop(){
        racing = false;
        setTangible(false);
    }

    /**
     * Keeps the sideways velocity and sets forward speed to a fraction of top speed, so 0.5 starts
     * the car at half of maxSpeed.
     */
    public void kickstart(float percentage){
        start();
        setVelocity(getVelocityX(), maxSpeed * percentage);
    }


    /**
     * Only cars after index are scanned, so each NPC pair is handled once, by the lower-index car.
     * The scans stop at the first inactive car.
     */
    public void update(float dt, List<PlayerCar> players, List<NonPlayerCar> cars, int index) {

        if(!active) return;
        // Saves the position from before this frame's movement.
        setPrevPosition();
        // Race time runs only while racing, so stop() freezes it.
        if(racing) raceTime += dt;

        // Each frame closes dt/2 of the gap, so at dt 0.016 a gap of 1 shrinks by 0.008.
        engineScalar += (engineScalarTarget - engineScalar) * dt / 2;
        massScalar += (massScalarTarget - massScalar) * dt / 2;
        // Snaps to the target once within 0.01, so the value settles exactly instead of
        // approaching forever.
        if(engineScalar - engineScalarTarget != 0.0f && Math.abs(engineScalar - engineScalarTarget) < 0.01){
            engineScalar = engineScalarTarget;
        }
        if(massScalar - massScalarTarget != 0.0f && Math.abs(massScalar - massScalarTarget) < 0.01){
            massScalar = massScalarTarget;
        }

        int behavior = BEHAVIOR_GO;
        long otherX = 0;
        float otherSpeed = 0;

        //check for collision with other NPCs
        if(cars != null) {
            for (int i = index + 1; i < cars.size(); i++) {
                Car nextCar = cars.get(i);
                if (!nextCar.isActive()){
                    break;
                }
                // Only slower cars in collision range count, since faster ones pull away. The last
                // match in scan order sets otherX and otherSpeed.
                if (nextCar.getSpeed() < getSpeed() && isInCollisionRange(nextCar)) {
                    otherX = nextCar.getAbsoluteX();
                    otherSpeed = nextCar.getSpeed();
                    behavior = BEHAVIOR_AVOID_COLLISION;
                }
            }
        }

        //check for nearby player cars
        if(players != null) {
            for (PlayerCar p : players) {
                if (p.getSpeed() < getSpeed() && isInCollisionRange(p)) {
                    otherX = p.getX();
                    otherSpeed = p.getSpeed();
                    // Player checks run after the NPC scan, so a slower player in range overrides
                    // an NPC hazard. A gap under PROXIMITY_LIMIT escalates to emergency.
                    behavior = getAbsoluteDifference(p) < PROXIMITY_LIMIT ? BEHAVIOR_EMERGENCY : BEHAVIOR_AVOID_COLLISION;
                }
            }
        }

        //turn the car off if it's not supposed to be racing
        if(!racing) behavior = BEHAVIOR_DO_NOTHING;

        applyPhysics(dt, behavior, otherX, otherSpeed);

        //collisions with players
        if(players != null)
        for (PlayerCar car : players) {
            // Tests the player's next-frame position, meaning its position plus its velocity.
            // collide receives 2 when there is sideways penetration and 1 otherwise.
            if(isTangible() && checkCollision(car.getX() + car.getVelocityX(), car.getLapZ() + car.getVelocityZ(), car.getCollisionWidth(), car.getCollisionLength())){
                car.collide(this, penetration.x != 0 ? 2 : 1);
                // Math.min(0, …) lets this car move only toward negative values and Math.max(0, …)
                // lets the other only toward positive ones, padded by 2. So one of them may not
                // move at all: with penetration.x 5 and the player to the right, this car moves 0
                // and the player moves 7.
                if(penetration.x != 0){
                    if(car.getX() > getAbsoluteX()){
                        changeX(Math.min(0,penetration.x - 2));
                        car.changeX(Math.max(0, penetration.x + 2));
                    } else {
                        changeX(Math.max(0, penetration.x + 2));
                        car.changeX(Math.min(0, penetration.x - 2));
                    }
                }
                if(penetration.y != 0){
                    if(car.getLapZ() + car.getVelocityZ() > getLapZ()){
                        changeZ(Math.min(0, penetration.y - 2));
                        car.changeZ(Math.max(0, penetration.y + 2));
                    } else {
                        changeZ(Math.max(0, penetration.y + 2));
                        car.changeZ(Math.min(0, penetration.y - 2));
                    }
                }
            }
        }

        //collisions with other NPCs
        if(cars != null)
        for (int i = index + 1; i < cars.size(); i++) {
            Car car = cars.get(i);
            if (!car.isActive()) break;
            // Unlike the player case, both cars must be tangible; the push-apart below uses the
            // same clamping.
            if(isTangible() && car.isTangible() && checkCollision(car.getAbsoluteX(), car.getLapZ() + car.getVelocityZ(), car.getCollisionWidth(), car.getCollisionLength())){
                collide(this, car);
                if(penetration.x != 0){
                    if(car.getAbsoluteX() > getAbsoluteX()){
                        changeX(Math.min(0,penetration.x - 2));
                        car.changeX(Math.max(0, penetration.x + 2));
                    } else {
                        changeX(Math.max(0, penetration.x + 2));
                        car.changeX(Math.min(0, penetration.x - 2));
                    }
                }
                if(penetration.y != 0){
                    if(car.getLapZ() + car.getVelocityZ() > getLapZ()){
                        changeZ(Math.min(0, penetration.y - 2));
                        car.changeZ(Math.max(0, penetration.y + 2));
                    } else {
                        changeZ(Math.max(0, penetration.y + 2));
                        car.changeZ(Math.min(0, penetration.y - 2));
                    }
                }
            }
        }

        //passing and slipstream checks
        if(players != null)
        for(PlayerCar player : players){
            // Pass checks wait for the cooldown, but slipstream is tested every frame, even while
            // not racing.
            if(racing && passTime == 0){
                passCheck(player);
            }
            if(checkSlipstream(player)){
                player.slipstream();
            }
        }

        animation++;

        if(passTime > 0){
            passTime -= dt;
        } else {
            passTime = 0;
        }
    }

    /**
     * Maps the behavior to a pedals mask, smooths the inputs, then integrates forward force and
     * sideways steering into the velocity.
     */
    private void applyPhysics(float dt, int behavior, long otherX, float otherSpeed){

        //decide what input to emulate this frame
        int pedals = 0;

        switch (behavior){
            case BEHAVIOR_DO_NOTHING:
                pedals |= BRAKE;
                break;
            case BEHAVIOR_GO:
                pedals |= ACCELERATOR;
                // Past |x| 415, steers back toward the centre while accelerating.
                if(Math.abs(getX()) > 415f){
                    pedals |= getX() > 0 ? STEER_LEFT : STEER_RIGHT;
                }
                break;
            case BEHAVIOR_AVOID_COLLISION:
                // Steers toward the side opposite the sign of the other car's x. It keeps
                // accelerating unless it is more than 10 faster than the other car.
                pedals |= otherX > 0 ? STEER_LEFT : STEER_RIGHT;
                if(otherSpeed - getSpeed() > -10){
                    pedals |= ACCELERATOR;
                }
                break;
            case BEHAVIOR_EMERGENCY:
                pedals |= otherX > 0 ? STEER_LEFT : STEER_RIGHT;
                // Emergency is stricter: it accelerates only when less than 5 faster and brakes
                // otherwise.
                if(otherSpeed - getSpeed() > -5){
                    pedals |= ACCELERATOR;
                } else {
                    pedals |= BRAKE;
                }
                break;
            default:
                break;
        }

        float velZ = getVelocityZ();
        float trackCurve = track.getCurve(getLapZ());
        boolean inCurve = Math.abs(trackCurve) > 0;

        //calculate forces
        accelerator += (((pedals & ACCELERATOR) != 0 ? 1:0) - accelerator) * 4 * dt;
        brake += (((pedals & BRAKE) != 0 ? 1:0) - brake) * 4 * dt;

        //Gradually steer the car
        boolean left = (pedals & STEER_LEFT) != 0, right = (pedals & STEER_RIGHT) != 0;
        int wheelTarget = 0;
        // Pressing both directions or neither centres the wheel.
        if(left ^ right)
            wheelTarget = left ? -1 : 1;
        steeringWheel += (wheelTarget - steeringWheel) * 5 * dt;


        //Actual steering angle
        direction += (steeringWheel - direction) * dt * 10;
        if(Math.abs(direction - steeringWheel) < 0.01)
            direction = steeringWheel;

        //Changes its angle depending on the direction of the current curve

        int curveDirection;
        // Only curves with magnitude above 2 tilt the sprite.
        if(inCurve && Math.abs(trackCurve) > 2){
            curveDirection = trackCurve > 0 ? 1 : -1;
        } else {
            curveDirection = 0;
        }

        //sideways movement
        float velX = (SIDEWAYS_SPEED*direction * Tween.squareRoot(0, 1, getSpeedRatio()));

        //graphical animation
        visualDirection += (curveDirection - visualDirection) * dt * 4;
        if(Math.abs(curveDirection - visualDirection) < 0.1)
            visualDirection = curveDirection;
        // Below half speed the sprite shows no tilt.
        if(getSpeedRatio() < 0.5){
            visualDirection = 0;
        }
        // Traffic always uses ANGLES[0]. Other cars pick an index of
        // round(|visualDirection|·(ANGLES.length-1)) and flip its sign against the tilt.
        setAngle(traffic ? ANGLES[0] :
                ANGLES[Math.round(Math.abs(visualDirection) *
                        (ANGLES.length - 1))] * (visualDirection > 0 ? -1 : 1));

        // Net force is throttle times the boosted engine, plus braking (negative), minus rolling
        // resistance linear in speed and air drag quadratic in speed. Drag rises 25% in any curve.
        float torque = (accelerator * enginePower * (1 + engineScalar)) + (brake * brakePower) - ((ROLLING_RESISTANCE*velZ) + (AIR_DRAG * (inCurve ? 1.25f : 1) * velZ * velZ));
        float acceleration = torque / (mass * (1 + massScalar));
        velZ += acceleration * dt;

        //NPCs don't spin out
        if(velZ < 0) velZ = 0;

        //keep them on the track
        if(getX() < -(1150f + track.getSplit(getLapZ()) / 2)){
            velX = Math.max(velX, 0);
        }

        if(getX() > 1150f + track.getSplit(getLapZ()) / 2){
            velX = Math.min(velX, 0);
        }

        setVelocity(velX, velZ);
        applyVelocity(dt);
    }

    //"overtaking" sound effect
    protected void passCheck(PlayerCar p){
        // A pass is when the order of this car and the player differs between getLapZ(1) and
        // getLapZ(0), provided neither car's getLapZ(1) is below its getLapZ(0).
        if(                           getLapZ(1) >=                    getLapZ(0) &&
                p.getLapZ(1) >= p.getLapZ(0) && (getLapZ(1) > p.getLapZ(1)) != (getLapZ(0) > p.getLapZ(0))){
            // Pan is the sideways gap over 287, capped at 1 and signed by side. A gap of 143.5
            // gives 0.5, so sound 14 plays at volume 0.875.
            float pan = Math.min(1, Math.abs(((float)getX() - p.getX()) / 287)) * (getAbsoluteX() > p.getX() ? 1: -1);
            if(p.getSpeedRatio() > 0.5) {
                SoundPlayer.playSound(14, 1.0f - (Math.abs(pan) * 0.25f), 1, pan, false, false);
            } else {
                SoundPlayer.playSound(Math.random() > 0.5 ? 15 : 16, 1, 1, pan, false, false);
            }
            //the player was overtaken by this car
            if(getZ() < p.getZ()){
                p.addPass();
            }
            // Starts the half-second cooldown counted down in update.
            passTime = 0.5f;
        }
    }


    /**
     * flip toggles a region, so XOR-ing with its current flip state leaves it flipped exactly when
     * the condition holds, whatever earlier draws left.
     */
    protected TextureRegion getImage(int type, int color, float direction, int animation, long camX, long camZ, boolean isTraffic){
        TextureRegion texture;
        if(isTraffic){
            final int angles = 3;
            // Traffic frames are picked from the camera angle in steps of one third.
            int angle = Math.round(Math.abs(getCameraAngle(camX, camZ)) * angles);
            texture = Assets.traffic_cars[type][angle];
            texture.flip(camX < getAbsoluteX() ^ texture.isFlipX(), false);
        } else if(Math.abs(direction) < 0.05) {
            final int angles = 4;
            int angle = Math.round(Math.abs(getCameraAngle(camX, camZ)) * angles);
            //the second animation frame set starts 7 regions later
            texture = Assets.rivals[type][color][angle + (((animation/3) % 2)*7)];
            texture.flip(camX < getAbsoluteX() ^ texture.isFlipX(), false);
        } else {
            final int angles = 6;
            int angle = Math.round(Math.abs(direction) * angles);
            texture = Assets.rivals[type][color][angle + (((animation/3) % 2)*(angles+1))];
            texture.flip(direction < 0 ^ texture.isFlipX(), false);
        }
        return texture;
    }

    public void setPortrait(int ID){
        portrait = Assets.characters[ID];
    }

    public int getKey() {
        return key;
    }

    public double getFactor() {
        return factor;
    }

    @Override
    public float getSpeedRatio(){
        // Capped at 1 so boosted cars beyond maxSpeed still report full speed.
        return Math.min(getVelocityZ() / maxSpeed, 1);
    }

    public boolean isRubberbanded() {
        return rubberbanded;
    }

    public void setRubberbanded(boolean rubberbanded) {
        this.rubberbanded = rubberbanded;
    }

    public boolean isRival() {
        return rival;
    }

    public boolean isTraffic(){
        return traffic;
    }

    public boolean isRacing() {
        return racing;
    }

    public double getRaceTime() {
        return raceTime;
    }

    /**
     * Only sets targets; update eases the live scalars toward them.
     */
    public void setRubberbandingScale(float engineScale, float massScale){
        this.engineScalarTarget = engineScale;
        this.massScalarTarget = massScale;
    }

    @Override
    public void draw(float alpha, float x, float y, float w, float h, long camX, long camY, long camZ, boolean viewPOV) {
        // Above 5% speed, and only while visualDirection exceeds 0.5, jitters the sprite
        // vertically by up to ±2 sprite pixels scaled to the drawn width.
        float extra = getSpeedRatio() > 0.05 && visualDirection > 0.5 ? (float)Math.random()*4-2 : 0f;
        // Traffic always passes 0 as the direction, and a stopped car passes 0 as the animation to
        // freeze its frame.
        Canvas.draw(getImage(type, color, traffic ? 0 : visualDirection, getSpeedRatio() > 0 ? animation : 0, camX, camZ, traffic),
                x, y + extra*(w/spriteWidth), w, h);

        drawDebugInfo(x + (w / 2), y + 64*(w/spriteWidth));

        if(portrait != null){
            float scale = w / spriteWidth;
            // The portrait is 64 sprite units scaled with the car but never below a quarter,
            // centred and drawn 96 scaled units from y.
            float portraitSize = Math.max(scale, 0.25f) * 64;
            Canvas.draw(portrait, (x + (w / 2)) - portraitSize / 2, y + 96*scale, portraitSize, portraitSize);
        }
    }
}
