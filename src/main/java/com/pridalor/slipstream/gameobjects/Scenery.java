package com.pridalor.slipstream.gameobjects;

import com.pridalor.slipstream.core.Assets;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class Scenery{
	
	public static final int STRETCH_FLAG = 0b0001; 
	public static final int NOFLIP_FLAG = 0b0010; 
	
	private static final int SCALE = 5;
	
	private static class SceneryObject{
		public final String name;
		public final TextureRegion img_normal;
		public final TextureRegion img_flipped;
		
		public final int width;
		public final int height;
		
		public final int normalCollisionX;
		public final int flippedCollisionX;
		public final int collisionW;
		
		public final int y;
		
		public final int flags;
		
		/**
		 * Represents a scenery object that the player can interact with. Please use unscaled measures when creating instances, scaling is applied by the getters.  
		 * @param image the name of the image this object represents.
		 * @param collisionX collision offset on the X axis
		 * @param collisionW collision width
		 * @param y base y position
		 * @param flags behavior flags
		 */
		public SceneryObject(String image, int collisionX, int collisionW, int y, int flags) {
			this(image, null, collisionX, 0, collisionW, y, flags);
		}
		
		/**
		 * Represents a scenery object that the player can interact with. Please use unscaled measures when creating instances, scaling is applied by the getters.
		 * @param image the name of the image this object represents
		 * @param image_flipped the name of the image used for the flipped side, or null to flip the normal image
		 * @param collisionX collision offset on the X axis
		 * @param flipCollisionX collision offset of the flipped side, or a negative value to derive it
		 * @param collisionW collision width
		 * @param y base y position
		 * @param flags behavior flags
		 */
		public SceneryObject(String image, String image_flipped, int collisionX, int flipCollisionX, int collisionW, int y, int flags) {
			name = new String(image);
			
			img_normal = Assets.scenery.get(image);
			//create a flipped copy if no separate flipped image is given
			if(image_flipped == null) {
				// A new region is built so that flipping it leaves the shared normal region
				// untouched; with NOFLIP_FLAG the copy stays identical to the normal image.
				img_flipped = new TextureRegion(Assets.scenery.get(image));
				//flip the texture unless it has the no-flip flag
				img_flipped.flip((flags & NOFLIP_FLAG) == 0, false);
				// Mirrors the collision box inside the image width, e.g. a 24 px wide post with
				// offset 4 and width 16 gets a flipped offset of 24 - 4 - 16 = 4.
				flippedCollisionX = img_normal.getRegionWidth() - collisionX - collisionW; 
			} else {
				img_flipped = new TextureRegion(Assets.scenery.get(image_flipped));
				// A negative value asks for the mirrored offset, measured on the normal image's
				// width, so both images are expected to share that width.
				if(flipCollisionX < 0)
					this.flippedCollisionX = img_normal.getRegionWidth() - collisionX - collisionW;
				else
					this.flippedCollisionX = flipCollisionX;
			}
			
			width	= img_normal.getRegionWidth();
			height	= img_normal.getRegionHeight();
			
			this.normalCollisionX	= collisionX;
			this.collisionW	= collisionW;
			this.y		= y;
			this.flags	= flags;
		}
		
	}
	private static SceneryObject[] elements;
	
	public static void initialize() {
		// Entry k serves sprite indices 2k+1 (normal) and 2k+2 (flipped), so appending rows is
		// fine but reordering them renumbers every index already placed on a track.
		elements = new SceneryObject[] {			
			//	Name			Collision X 	Collision W 	Y 	flags
			new SceneryObject(	"post",			4,				16,				0, 	0),
			new SceneryObject(	"bush",			0, 				0, 				0, 	0),
			new SceneryObject(	"tree",			0, 				0, 				0, 	0),
			new SceneryObject(	"wall",			0, 				0, 				0, 	0),
			new SceneryObject(	"sign",			6, 				51, 			0, 	0),
			new SceneryObject(	"building_00",	0, 				0, 				0, 	0),
			new SceneryObject(	"building_01",	0, 				0, 				0, 	0),
			new SceneryObject(	"desert_grass",	0, 				0,				0, 	0),
			new SceneryObject(	"desert_bush",	0, 				0,				0, 	0),
			new SceneryObject(	"cactus",		19, 			25,				0, 	0),
			new SceneryObject(	"stonepile",	4, 				114,			0, 	0),
			new SceneryObject(	"stonearch",	184, 			132,			0, 	0),
			new SceneryObject(	"palmtree",		52, 			46,				0, 	0),
			
			new SceneryObject(	"casino_sign",	"casino_sign_right", 8, -1, 8,	0,	0),
			new SceneryObject(	"lucky_sign",	"lucky_sign_right", 8, -1,	8,	0,	0),
			new SceneryObject(	"jackpot_sign",	39, 			50,				0, 	NOFLIP_FLAG),
			
			new SceneryObject(	"casino",		"casino_right", 0, -1, 256,	0,	0),
			new SceneryObject(	"hotel",		"hotel_right", 0, -1, 256,		0,	0),
			new SceneryObject(	"billboard_00",	16, 			128, 			0, 	NOFLIP_FLAG),
			new SceneryObject(	"metal_fence",	0, 				48, 			0, 	0),
			new SceneryObject(	"beachhouse_00",8, 				208,			0, 	0),
			new SceneryObject(	"beachhouse_01",8, 				208,			0, 	0),
			new SceneryObject(	"small_palm",	26, 			16,				0, 	0),
		};	
	}
	
	/**
	 * Names come in entry order, one per pair of sprite indices, so names[k] belongs to indices
	 * 2k+1 and 2k+2.
	 */
	public static String[] getElementNames() {
		String[] names = new String[elements.length];
		for(int i = 0; i < names.length; i++)
			names[i] = elements[i].name;
			
		return names;
	}
	
	public static int getElementNumber() {
		// Two indices per entry, normal and flipped; with 23 entries this gives 46, and valid
		// indices run from 1 to 46.
		return elements.length * 2;
	}	
		
	/**
	 * Index 0 means no object: odd indices give the normal image and even ones the flipped image
	 * of entry (index - 1)/2, e.g. 5 and 6 both map to entry 2.
	 */
	public static TextureRegion getSprite(int index) {
		if(index % 2 != 0)
			return elements[(index - 1)/2].img_normal;
		else 
			return elements[(index - 1)/2].img_flipped;
	}
	
	public static int getWidth(int index) {
		return elements[(index - 1)/2].width;
	}
	
	public static int getScaledWidth(int index) {
		return elements[(index - 1)/2].width * SCALE;
	}
	
	public static int getHeight(int index) {
		return elements[(index - 1)/2].height;
	}
	
	public static int getScaledHeight(int index) {
		return elements[(index - 1)/2].height * SCALE;
	}
	
	/**
	 * Collision offset and width come back scaled by SCALE, while the other values below are in
	 * unscaled pixels.
	 */
	public static int getCollisionX(int index) {
		if(index % 2 != 0)
			return elements[(index - 1)/2].normalCollisionX * SCALE;
		else
			return elements[(index - 1)/2].flippedCollisionX * SCALE;
	}
	
	public static int getCollisionWidth(int index) {
		return elements[(index - 1)/2].collisionW * SCALE;
	}
	
	/**
	 * Y is returned unscaled, unlike the collision values.
	 */
	public static int getY(int index) {
		return elements[(index - 1)/2].y;
	}
	
	public static int getFlags(int index) {
		return elements[(index - 1)/2].flags;
	}
}
