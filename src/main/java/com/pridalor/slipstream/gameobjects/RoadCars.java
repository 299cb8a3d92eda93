/*
 * Picks traffic car sprites. getState turns the car's lateral and depth distance from the camera
 * into a frame index, with a separate frame set when the camera is left of the car. The size
 * helpers read from the size-0 image.
 */
package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Assets;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class RoadCars {
	//image data	
	public static final float SCALE = 1;
	public static final float MAX_DISTANCE = 375; 
	public static final float Z_DISTANCE = 3000;
	public static final float FRAMES = 3;
	public static TextureRegion getImage(int type, int size){
		return Assets.traffic_cars[type][size];
	}
	public static int getState(float camera_x, float car_x, float camera_z, float z){
		// e.g. a car 187.5 right of the camera and within Z_DISTANCE gives round(0.5*3)=2, then 5
		// in the shifted set; farther than Z_DISTANCE the index caps at 2.
		int result = (int)Math.round(
				Math.min(
				Math.abs(camera_x-car_x)/MAX_DISTANCE, 1) * (Math.abs(camera_z-z) < Z_DISTANCE ? FRAMES: FRAMES-1));
		
		if (result != 0){
			if (camera_x < car_x){
				result +=FRAMES;
			}
		}
		
		return result;
	}
	public static float getScaledWidth(int type) {
		return getImage(type, 0).getRegionWidth()* SCALE;
	}
	
	public static float getScaledHeight(int type) {
		return getImage(type, 0).getRegionHeight()* SCALE;
	}
}
