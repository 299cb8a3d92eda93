/*
 * Base class for a car on a looping road. An inner Body holds the car's position, velocity, mass
 * and a rotated rectangle, and the rectangle's axis-aligned extents serve as the collision size.
 * Current and previous positions are kept so getX and getZ can interpolate by a render alpha. The
 * stepping methods copy current into previous before moving, while setX, setZ and setPosition make
 * the two equal. Z is reduced by the stage or lap length, and X is offset by the road's split and
 * mirrored for left-handed cars. Collision, slipstream, camera angle and sort order are all judged
 * on these derived coordinates, and subclasses supply drawing and a speed ratio.
 */
package com.pridalor.slipstream.gameobjects.cars;

import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.utils.TextDraw;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;

public abstract class Car implements Comparable<Car>{
	public static class Body {

		public long x, z, prevX, prevZ;
		public float velX, velZ, mass;
		public final int width, length;
		public float[] vertices;
		public int collisionWidth, collisionLength;

		public Body(int width, int length) {
			this.width = width;
			this.length = length;
			vertices = new float[8];
			setAngle(0);
		}

		/**
		 * Rotates the four corners of the rectangle about its centre, then takes the larger
		 * opposite-corner span on each axis as the collision size. The halves use integer
		 * division. At 0 degrees with 80 by 150 the corners are (-40,-75), (40,-75), (40,75) and
		 * (-40,75), giving 80 and 150. At 90 degrees the two sizes swap to about 150 and 80.
		 */
		public void setAngle(float angle) {
			float tx,ty, sin, cos;

			sin = (float)Math.sin(Math.toRadians(angle));
			cos = (float)Math.cos(Math.toRadians(angle));
			tx = -width / 2;
			ty = -length/ 2;
			vertices[0] = tx * cos - ty * sin;
			vertices[1] = tx * sin + ty * cos;
			tx = width / 2;
			ty = -length/ 2;
			vertices[2] = tx * cos - ty * sin;
			vertices[3] = tx * sin + ty * cos;
			tx = width / 2;
			ty = length/ 2;
			vertices[4] = tx * cos - ty * sin;
			vertices[5] = tx * sin + ty * cos;
			tx = -width / 2;
			ty = length/ 2;
			vertices[6] = tx * cos - ty * sin;
			vertices[7] = tx * sin + ty * cos;

			collisionWidth = (int) Math.max(Math.abs(vertices[0] - vertices[4]), Math.abs(vertices[2] - vertices[6]));
			collisionLength = (int) Math.max(Math.abs(vertices[1] - vertices[5]), Math.abs(vertices[3] - vertices[7]));

		}
		public void setPrev() {
			prevX = x;
			prevZ = z;
		}

	}

	protected static final int[] ANGLES = {0,5,10,15,25,45,60};
	private static final int WIDTH = 80, LENGTH = 150;
	/**
	 * The slipstream reach works out to 50 times 150, which is 7500 units along z.
	 */
	private final static float SLIPSTREAM_WIDTH = 120, SLIPSTREAM_DISTANCE = 50 * LENGTH;

	protected Road track;
	private Body body;

	private HashMap<String, String> debugInfo;
	private boolean tangible;
	protected Vector2 penetration;
	
	protected boolean active;
	protected boolean leftHanded;

	protected int targetDrawDistance;
	protected int smoothDrawDistance;
	protected int spriteWidth, spriteHeight;
	
	public Car(Road track) {
		this.track = track;

		body = new Body(WIDTH, LENGTH);
		debugInfo = new HashMap<String, String>();
		penetration = new Vector2();
		targetDrawDistance = 300;
		smoothDrawDistance = 300;

	}

	/**
	 * Checks wether this car is colliding with a given rectangle. If so, sets the penetration vector
	 * @param x The rectangle's collision x coordinate
	 * @param z The rectangle's collision z coordinate
	 * @param width The rectangle's collision width
	 * @param length The rectangle's collision length
	 * @return True if this car is colliding with the provided rectangle, and false otherwise
	 */
	public boolean checkCollision(float x, float z, float width, float length) {
		// Rectangle.tmp is libgdx's shared scratch instance, so its contents last only until the
		// next user overwrites it. The two extents are combined into one Minkowski rectangle, and
		// the shapes overlap exactly when the origin lies inside it.
		Rectangle minkowski = Rectangle.tmp;
		minkowski.x = getAbsoluteX() - getCollisionWidth() / 2 - (x - width / 2) -width;
		minkowski.y = z - getLapZ() - getCollisionLength();
		minkowski.width = width + getCollisionWidth();
		minkowski.height = length + getCollisionLength();

		if (minkowski.contains(0,0)) {
			// Of the four edge offsets the smallest magnitude wins, and penetration keeps only
			// that axis with the other set to zero. The last check needs no md update because
			// nothing follows it.
			float md = Math.abs(minkowski.x);
			penetration.set(minkowski.x, 0);
			if (Math.abs(minkowski.x + minkowski.width) < md){
				md = Math.abs(minkowski.x + minkowski.width);
				penetration.set(minkowski.x + minkowski.width, 0);
			}	
			if (Math.abs((minkowski.y + minkowski.height)) < md){
				md = Math.abs(minkowski.y + minkowski.height);
				penetration.set(0, minkowski.y + minkowski.height);
			}
			if (Math.abs((minkowski.y)) < md){
				penetration.set(0, minkowski.y);
			}
		} else {
			penetration.set(0, 0);
		}

		return minkowski.contains(0,0);
	}
	/**
	 * Elastically collides 2 cars, modifying their velocities.
	 * @param c1 First car
	 * @param c2 Second car
	 */
	public static void collide(Car c1, Car c2)
	{
		// Applies the one-dimensional elastic collision formula on each axis separately. With
		// equal masses, vz1 becomes c2's old velocity, so the cars swap. If both masses are zero
		// the division gives NaN.
		float vz1 = ((c1.getVelocityZ() * (c1.getMass() - c2.getMass())) + (2*(c2.getMass() * c2.getVelocityZ())))/(c1.getMass() + c2.getMass());  
		float vz2 = ((c2.getVelocityZ() * (c2.getMass() - c1.getMass())) + (2*(c1.getMass() * c1.getVelocityZ())))/(c1.getMass() + c2.getMass());
		
		float vx1 = ((c1.getVelocityX() * (c1.getMass() - c2.getMass())) + (2*(c2.getMass() * c2.getVelocityX())))/(c1.getMass() + c2.getMass());  
		float vx2 = ((c2.getVelocityX() * (c2.getMass() - c1.getMass())) + (2*(c1.getMass() * c1.getVelocityX())))/(c1.getMass() + c2.getMass());
		
		c1.setVelocity(vx1, vz1);
		c2.setVelocity(vx2, vz2);
	}
	public Vector2 getPenetration() {
		return penetration;
	}
	public void setProperties(long x, long z, float velX, float velZ) {
		setX(x);
		setZ(z);
		setVelocity(velX, velZ);	
	}
	public long getX()
	{
		return getX(1);
	}

	public long getX(float alpha)
	{
		// Alpha 0 gives the previous value and 1 the current one. For example, prevX 100, x 200
		// and alpha 0.25 give 125.
		return (long)((body.x - body.prevX) * alpha + body.prevX);
	}
	public long getZ()
	{
		return getZ(1);
	}
	public long getZ(float alpha)
	{
		return (long)((body.z - body.prevZ) * alpha + body.prevZ);
	}

	/**
	 * Writing both fields means a jump shows no interpolated streak on the next frame.
	 */
	protected void setZ(long z)
	{
		body.prevZ = z;
		body.z = z;
	}
	protected void setX(long x)
	{
		body.prevX = x;
		body.x = x;
	}
	public long getAbsoluteDifference(Car c) {
		return track.getModularDistance(getZ(), c.getZ());
	}
	/**
	 * c must have a larger raw z, be under 3000 units ahead by the track's modular distance, and
	 * sit laterally within 1.25 collision widths.
	 */
	protected boolean isInCollisionRange(Car c) {
		float collisionRectWidth = getCollisionWidth() * 2.5f;
		float collisionRectLength = 3000;
		if (c.getZ() <= getZ() || getAbsoluteDifference(c) >= collisionRectLength) return false;
		else return Math.abs(getAbsoluteX() - c.getAbsoluteX()) < collisionRectWidth / 2;
	}
	public boolean checkSlipstream(Car player) {
		// Both speeds must exceed 10, this car must lead the player by more than 0 and less than
		// 7500 lap units, and the lateral gap must be under 120.
		if (getSpeed() <= 10 || player.getSpeed() <= 10 || getLapZ() - player.getLapZ() <= 0 || getLapZ() - player.getLapZ() >= SLIPSTREAM_DISTANCE) return false;
		else return Math.abs(getAbsoluteX() - player.getX()) < SLIPSTREAM_WIDTH;
	}

	protected void changeZ(double value) {
		body.prevZ = body.z;
		body.z += Math.round(value);
	}
	protected void changeX(double value) {
		body.prevX = body.x;
		body.x += Math.round(value);
	}
	protected void applyVelocity(float step) {
		applyVelocityX(step);
		applyVelocityZ(step);
	}
	protected void applyVelocityZ(float step)
	{
		body.prevZ = body.z;
		// Velocity is scaled by 225 per unit of step and rounded to whole units.
		body.z += (long) Math.round(body.velZ * 225f * step);	
	}
	protected void applyVelocityX(float step)
	{
		body.prevX = body.x;
		body.x += (long) Math.round(body.velX * 225f * step);

	}
	protected void addVelocity(float x, float z)
	{
		body.velX += x;
		body.velZ += z;
	}
	protected void setVelocity(float x, float z)
	{
		body.velX = x;
		body.velZ = z;
	}
	protected float getMass() {
		return body.mass;
	}
	protected void setMass(float mass) {
		body.mass = mass;
	}
	public float getVelocityX()
	{
		return body.velX;
	}
	public float getVelocityZ()
	{
		return body.velZ;
	}
	protected void setPrevPosition() {
		body.setPrev();
	}
	/**
	 * Sets the previous position equal to the current one, so no interpolation follows the move.
	 */
	public void setPosition(long x, long z) {
		body.x = x;
		body.z = z;
		setPrevPosition();
	}
	public void setAngle(float angle) {
		body.setAngle(angle);
	}
	public int getCollisionWidth() {
		return body.collisionWidth;
	}
	public int getCollisionLength() {
		return body.collisionLength;
	}
	public long getStageZ() {
		return getStageZ(1);
	}
	public long getStageZ(float alpha) {
		// Stage length is stage size times 150. A size of 0 makes the long remainder throw
		// ArithmeticException, and a negative z gives a negative remainder.
		return getZ(alpha) % (track.getStageSize() * 150); 
	}
	public long getLapZ() {
		return getLapZ(1);
	}
	public long getLapZ(float alpha) {
		// For example, with a lap size of 100 the lap length is 15000, so a z of 16000 gives 1000.
		return getZ(alpha) % (track.getLapSize() * 150); 
	}
	public long getAbsoluteX() {
		return getAbsoluteX(1);
	}
	public long getAbsoluteX(float alpha) {
		// The cast applies to 575 plus the split before the sign. A split of 25 therefore shifts x
		// by 600, or by -600 for a left-handed car.
		return getX(alpha) + (int) (575 + track.getSplit(getZ())) * (leftHanded ? -1 : 1);
	}
	public int getSpriteWidth() {
		return spriteWidth;
	}
	public int getSpriteHeight() {
		return spriteHeight;
	}
	public float getCameraAngle(long camX, long camZ) {
		// atan2 divided by PI lies in [-1, 1], and adding 0.5 and multiplying by 10 leaves the
		// result unclamped only near -0.5. A car straight ahead (dx 0, positive distance) gives
		// atan2 of -PI/2, which becomes -0.5, then 0, so the result is 0.
		float angle = (float) (Math.atan2(-track.getModularDistance(camZ, getLapZ()), camX - getAbsoluteX())/ Math.PI);
		angle +=.5f;
		angle *=10;
		return Math.min(1, Math.max(-1, angle));

	}
	
	public void setDrawDistance(int drawDistance) {
		targetDrawDistance = drawDistance;
	}
	public int getDrawDistance() {
		
		return smoothDrawDistance;
	}
	
	protected void updateDrawDistance() {

		// Moves the smoothed value one unit per call toward the target, so changes ramp in over
		// several updates.
		if (targetDrawDistance > smoothDrawDistance) smoothDrawDistance++;

		if (targetDrawDistance < smoothDrawDistance) smoothDrawDistance--;
	}
	public abstract void draw(float alpha, float x, float y, float w, float h, long camX, long camY, long camZ, boolean viewPOV);

	public boolean isLeftHanded() {
		return leftHanded;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isTangible() {
		return tangible;
	}

	public void setTangible(boolean tangible) {
		this.tangible = tangible;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	public float getSpeed() {
		return body.velZ;
	}
	public void setSpeed(float speed) {
		body.velZ = speed;
	}
	public abstract float getSpeedRatio();


	protected void addDebugInfo(Object tag, Object info) {
		debugInfo.put(String.valueOf(tag), String.valueOf(info));
	}
	public float[] getVertices() {
		return body.vertices;
	}
	protected void drawDebugInfo(float x, float y) {
		int lineHeight = 12;

		int line = 0;
		// HashMap order is unspecified, so line order can vary. The first key drawn sits highest,
		// at y plus size times 12, and each later line sits 12 lower.
		for (String s : debugInfo.keySet()) {
			TextDraw.draw(s + ": " + debugInfo.get(s), x, y + (debugInfo.size() - line++) * lineHeight, 1, -1, 1, 1, 4, false);

		}
	}

	@Override
	public int compareTo(Car arg0) {
		// Active cars sort before inactive ones, then by ascending interpolated lap z. The long
		// difference is narrowed to int.
		if (active != arg0.active) return active ? -1 : 1;
		return (int)((getLapZ(Game.getAlpha()) - arg0.getLapZ(Game.getAlpha())));
	}
}
