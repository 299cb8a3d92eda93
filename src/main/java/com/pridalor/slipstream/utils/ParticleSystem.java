/*
 * Runs a fixed-size pool of particles drawn with a simple perspective projection. Slots 0 to
 * count−1 are live: emit fills the next free slot, update moves every live particle by the given
 * deltas plus gravity and removes dead ones by copying the last live particle over them, and draw
 * projects each one using the focal lengths set by setFov. A particle given a follow-up model
 * switches to it when its life runs out or it leaves the vertical range.
 */
package com.pridalor.slipstream.utils;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Tween;

public class ParticleSystem {
	
	//Constants
	private static final int VERTICAL_LIMIT = 1100; //Upper bound for the y coordinate of the particles
	private static final float GRAVITY = 9.8f;
	
	//Particle types
	public enum ParticleModel{
		/**
		 * The arguments are the texture index into Assets.particles, life in update calls (−1
		 * never counts down), gravity weight (negative rises), and start and end RGBA colours.
		 */
		SMOKE(0, 5, -20f, 0xFFFFFF66, 0xFFFFFF11),
		RAIN(1, -1, 125f, 0xFFFFFFFF, 0xFFFFFFFF), 
		DROPLET(3, 10, -5f, 0xFFFFFFBB,0xFFFFFF00), 
		SNOW(2, -1, 25f, 0xFFFFFFFF, 0xFFFFFFFF), 
		STARDUST(4, -1, 1f, 0xFFFFFFFF, 0xFFFFFFFF),
		BUBBLE(5, -1, -20f, 0xFFFFFF77, 0xFFFFFF99);
		
		int texture, life, colorA, colorB;
		float weight;
		
		private ParticleModel(int texture, int life, float weight, int colorA, int colorB){
			this.texture = texture;
			this.life = life;
			this.weight = weight;
			this.colorA = colorA;
			this.colorB = colorB;
		}
	}
	
	public static class Particle{
		
		//Fields
		private ParticleModel model, next;
		private float x, y, z;
		private float prevX, prevY, prevZ;
		private int currentLife, totalLife;
		private int w, h;
		
		/**
		 * Copies all state so a particle can be moved to another slot when the pool is compacted.
		 */
		public void become(Particle p){
			model = p.model;
			next = p.next;
			
			x = p.x;
			y = p.y;
			z = p.z;
			
			prevX = p.prevX;
			prevY = p.prevY;
			prevZ = p.prevZ;
			
			w = p.w;
			h = p.h;
			
			currentLife = p.currentLife;
			totalLife = p.totalLife;
		}
		
		public void spawn(ParticleModel model, ParticleModel next, float x, float y, float z){
			this.model = model;
			this.next = next;
			// Setting the previous position equal to the current one prevents the first
			// interpolated frame from streaking from a stale position.
			this.x = this.prevX = x;
			this.y = this.prevY = y;
			this.z = this.prevZ = z;
			this.totalLife = model.life;
			this.currentLife = model.life;
			w = Assets.particles[model.texture].getRegionWidth();
			h = Assets.particles[model.texture].getRegionHeight();
		}
		
		/**
		 * Returns whether the particle is still alive. The deltas are subtracted so particles
		 * shift opposite to the given movement.
		 */
		public boolean update(float dt, float dx, float dy, float dz){
			prevX = x;
			prevY = y;
			prevZ = z;
			
			x -= dx;
			y -= dy;
			z -= dz;
			
			// For example, RAIN (weight 125) at dt 1/60 falls about 20.4 units per call, while
			// SMOKE (weight −20) rises about 3.3.
			y -= model.weight * GRAVITY * dt;
			
			if(currentLife > 0){
				currentLife--;
				if(currentLife == 0){
					if(next != null)
						turnIntoNext();
				}
			}
			
			//In case the particle falls through the bottom of the map
			if((y <= 0 || y >= VERTICAL_LIMIT) && next != null){
				turnIntoNext();
			}
			
			
			// A particle dies when its life hits 0, when it is at or behind the viewer (z ≤ 0), or
			// when it is outside 0 < y < VERTICAL_LIMIT.
			return (!(currentLife == 0) && z > 0 && y > 0 && y < VERTICAL_LIMIT);
		}
		
		private void turnIntoNext(){
			model = next;
			
			currentLife = model.life;
			totalLife = model.life;
			
			// prevY is set along with y so interpolation does not draw a jump from below ground.
			prevY = y = Math.max(y, 1);
			
			w = Assets.particles[model.texture].getRegionWidth();
			h = Assets.particles[model.texture].getRegionHeight();
			
			next = null;
		}
		
		public void draw(float alpha, float fovX, float fovY, float camX){
			// Perspective divide by the interpolated depth; update culls z ≤ 0, so this value
			// stays positive.
			float scale = 1f / Tween.linear(prevZ, z, alpha);
			float width = (float)w * fovX * scale;
			float height = (float)h * fovY * scale;
			// The colour fraction grows as life drains: life 10 with 5 left gives 0.5. With life
			// −1, −1/−1 gives 0, so the particle stays at colorA.
			Canvas.setColor(Canvas.lerpColor(model.colorA, model.colorB, 1f - (float)currentLife / (float)totalLife));
			// Projects around the screen centre (240, 135), horizontally relative to camX and
			// vertically relative to a fixed 95.
			Canvas.draw(
				//Texture
				Assets.particles[model.texture],
				
				//X
				240 + (Tween.linear(prevX, x, alpha) - camX) * fovX * scale - width / 2f,
				//Y
				135 + (Tween.linear(prevY, y, alpha) - 95f) * fovY * scale - height / 2f,
				//Width and height
				width, 
				height);
		}
	}
	
	private final int capacity;
	private Particle[] particles;
	private float fovAngle;
	private float fovX, fovY;
	private int count;
	
	public ParticleSystem(int cap){
		capacity = cap;
		particles = new Particle[capacity];
		for(int i = 0; i < particles.length; i++)
			particles[i] = new Particle();
		count = 0;
		setFov(60);
	}
	
	public void clear(){
		// Only the live count is reset; the Particle objects are reused by later emits.
		count = 0;
	}
	
	public void setFov(float angle){
		fovAngle = angle;
		// These are focal lengths in pixels. At 60°, fovX = 240/tan 30° ≈ 415.7. The vertical
		// angle is 0.5625 (9/16) of the horizontal one, giving 135/tan 16.875° ≈ 445.
		fovX = 240 / (float)Math.tan(Math.toRadians(angle) / 2);
		fovY = 135 / (float)Math.tan(Math.toRadians(angle * 0.5625f) / 2);
	}
	
	public float getFovAngle(){
		return this.fovAngle;
	}
	
	public void emit(ParticleModel model, ParticleModel next, float x, float y, float z){
		// When the pool is full, new particles are dropped.
		if(count < capacity)
			particles[count++].spawn(model, next, x, y, z);
	}
	
	public void update(float dt, float dx, float dy, float dz){
		for(int i = 0; i < count; i++){
			if(!particles[i].update(dt, dx, dy, dz)){
				particles[i].become(particles[--count]);
			}
		}
	}
	
	public void draw(float alpha, float camX){
		for(int i = 0; i < count; i++){
			particles[i].draw(alpha, fovX, fovY, camX);
		}
		Canvas.setColor(0xffffffff);
	}
	
	public int getCount(){
		return count;
	}
}
