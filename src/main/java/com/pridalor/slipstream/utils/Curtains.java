/*
 * Draws a full-screen transition made of rotated square tiles that either grow until they cover
 * the screen (close) or shrink away to reveal it (open), with tiles staggered diagonally from one
 * corner. All state is static: open/close set the direction and restart progress t, update
 * advances t, and draw renders the tiles from t. initialize must run first because it builds the
 * white texture that draw tints.
 */
package com.pridalor.slipstream.utils;

import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Tween;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

public class Curtains {
	
	//Variables
	private static final int[] COLORS = {0x111218FF};
	/**
	 * 32 × 15 px = 480 and 18 × 15 px = 270, so the grid spans the 480×270 screen; draw adds one
	 * extra ring of tiles around it.
	 */
	private static final int RESOLUTIONX = 32, RESOLUTIONY = 18;
	/**
	 * At full size each tile is twice its cell, so the 45° rotated squares overlap and leave no
	 * gaps.
	 */
	private static final float SCALE = 2f;
	private static final float DEFAULT_DURATION = 2f;
	private static final float ROTATION = 45f;
	
	private static float t, duration;
	private static int tw, th;
	private static Texture img;
	private static boolean closed;

	//Methods
	public static void initialize(){
		
		tw = 15;
		th = 15;
		
		Pixmap p = new Pixmap(tw, th, Pixmap.Format.RGB888);
		// -1 sets every bit, giving a white pixel, so Canvas.setColor alone decides the tile
		// colour.
		p.setColor(-1);
		p.fill();
		img = new Texture(p);
		p.dispose();
		// Starting at 1 means no transition is in progress; with closed false, draw renders
		// nothing.
		t = 1;
	}
	
	public static boolean isClosed(){
		return closed == t >= 1f;
	}
	
	/**
	 * Only a change of state restarts the tween, so repeated calls do not reset a running
	 * transition.
	 */
	public static void open(float time){
		if(closed){
			closed = false;
			duration = time;
			t = 0;
		}
	}
	
	public static void close(float time){
		if(!closed){
			closed = true;
			duration = time;
			t = 0;
		}
	}
	
	public static void open(){
		open(DEFAULT_DURATION);
	}
	
	public static void close(){
		close(DEFAULT_DURATION);
	}
	
	public static void update(float dt){
		// The tween completes in half of duration: with duration 2 and dt 0.016, t rises by 0.016
		// per call and reaches 1 after one second.
		t += dt / (duration / 2f);
		if(t > 1)
			t = 1;
	}
	
	public static void draw(){
		
		// Tiles are drawn while a transition runs, and also once fully closed so the screen stays
		// covered.
		if(closed || t < 1){
		
			float dist, lerp = t;
			float scale;
			
			for(int y = -1; y < RESOLUTIONY + 1; y++){
				for(int x = -1; x < RESOLUTIONX + 1; x++){
					
					Canvas.setColor(COLORS[(x + y) % COLORS.length]);
					
					// Tiles with a larger x + y start later. The largest value is 50/52 ≈ 0.96, so
					// the last tile finishes at t ≈ 0.98.
					dist = (float)(x + y)/(float)(RESOLUTIONX + RESOLUTIONY + 2);
					// Each tile's progress is clamp(2t − dist): a tile with dist 0.5 at t = 0.5
					// gets 0.5, which is scale 1, exactly its cell. Closing maps progress 0→1 to
					// growth and opening maps it to shrinking.
					scale = Tween.linear( closed ? 0f : 1f, closed ? 1f : 0f, Math.max(0, Math.min(1, 2 * lerp - dist))) * SCALE;
					// The scaled tile stays centred on its cell, and y is flipped against the 270
					// px screen height.
					Canvas.draw(
						img, 
						x * tw + tw / 2 - tw * scale / 2f, 
						270 - (y * th - th / 2 + th * scale / 2f),
						tw * scale, 
						th * scale, 
						1f, 
						ROTATION);
					
				}
			}
			Canvas.setColor(0xffffffff);
		}
	}
}
