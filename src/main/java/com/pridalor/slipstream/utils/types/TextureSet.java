package com.pridalor.slipstream.utils.types;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.HashMap;
import java.util.Set;

/**
 * This class wraps a JSON file with TexturePacker data into a user-friendly interface
 * that enables the recovery of individual TextureRegion objects.
 */
public class TextureSet
{
	public Texture texture;
	public final int width, height, size;
	public HashMap<String,TextureRegion> regions;
	
	/**
	 * Generates a new instance of TextureSet.
	 * 
	 * @param map The file map for the JSON file with TexturePacker data.
	 * @param texture A Texture object with the packed sprites.
	 */
	public TextureSet(final FileHandle map, final Texture texture)
	{
		JsonValue root = new JsonReader().parse(map);
		this.texture = texture;
		// width and height are read as top-level fields of the JSON. A missing key makes get
		// return null and throw here.
		this.width = root.get("width").asInt();
		this.height = root.get("height").asInt();
		this.regions = new HashMap<String,TextureRegion>();
		JsonValue regions = root.get("regions");
		for(int i=0;i<regions.size;i++)
		{
			JsonValue r = regions.get(i);
			int x = r.get("x").asInt();
			int y = r.get("y").asInt();
			int w = r.get("width").asInt();
			int h = r.get("height").asInt();
			// region names are stored without their file extension
			this.regions.put(r.get("name").asString().split("\\.(?=[^\\.]+$)")[0], new TextureRegion(this.texture,x,y,w,h));
		}
		// This counts the regions in the JSON, which exceeds regions.size() in the map if names
		// collide.
		this.size = regions.size;
	}
	
	/**
	 * Returns a set of strings with every {@link TextureRegion} name packed into this TextureSet.
	 * @return A <code>Set</code> holding every {@link TextureRegion} in this TextureSet
	 */
	public Set<String> getRegions()
	{
		// A live view of the map, so it empties after dispose.
		return regions.keySet();
	}

	/**
	 * Returns a single {@link TextureRegion}.
	 * @param region The string identifier for a {@link TextureRegion} included in this TextureSet.
	 * @return TextureRegion whose name matches the given string. 
	 * @throws NullPointerException if the TextureRegion can't be located in this set.
	 */
	public TextureRegion findRegion(String region)
	{
		if(regions.containsKey(region))
		{
			return regions.get(region);			
		}
		else
		{
			// A missing name throws instead of returning null, so callers fail at the lookup.
			throw new NullPointerException("TextureRegion does not exist.");
		}
	}
	
	/**
	 * Disposes of this Texture and clears the regions.
	 * */
	public void dispose()
	{
		// The texture passed to the constructor is disposed here, so it must not be shared with
		// other users.
		texture.dispose();
		regions.clear();
	}
}
