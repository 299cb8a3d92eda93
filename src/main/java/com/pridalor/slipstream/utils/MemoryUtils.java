/*
 * Stores and loads game data under a per-OS user config folder, either as raw bytes or as JSON
 * produced by one shared, lazily built Json instance. When the encrypted flag is set, bytes pass
 * through FormatUtils.encode with a fixed seed on both save and load; XOR with the same
 * pseudo-random stream undoes itself. load falls back to the bundled internal file when no
 * external copy exists.
 */
package com.pridalor.slipstream.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class MemoryUtils {
	public static final Charset CHARSET = Charset.forName("UTF-8");
	
	/**
	 * A map is written as an object holding one "entries" array of {key, value} objects; read
	 * expects exactly that shape.
	 */
	public static class HashMapSerializer<K,V> implements Json.Serializer<HashMap<K,V>>{
		public void write (Json json, HashMap<K,V> object, Class knownType) {
			json.writeObjectStart(object.getClass(), knownType);
			json.writeArrayStart("entries");
			for (Map.Entry<K,V> e : object.entrySet()) {
				json.writeObjectStart();
				// Passing null as the type leaves the element type to be worked out from the JSON
				// itself when it is read back.
				json.writeValue("key", e.getKey(), null);
				json.writeValue("value", e.getValue(), null);		
				json.writeObjectEnd();
			}
			json.writeArrayEnd();
			json.writeObjectEnd();
		}

		public HashMap<K,V> read(Json json, JsonValue jsonData, Class type) {
			HashMap<K,V> hashMap = new HashMap<K, V>();
			// The first child of the map object is taken as the entries array; an empty array
			// yields an empty map.
			JsonValue entries = jsonData.child;
			for (JsonValue child = entries.child; child != null; child = child.next) {
				hashMap.put(
					json.readValue(null,child.get("key")), 
					json.readValue(null,child.get("value"))
				);
			}
			return hashMap;
		}
	}
	
	/**
	 * Gdx.files.external resolves relative to the user's home directory, so this picks the
	 * platform's usual application-data folder based on os.name.
	 */
	public static FileHandle getExternalPath(String path){
		//Unique names, that identify the game universally
		String universalName = "pridalorGames/Slipstream/";
		
		//Checking for the operating system
		String osName = System.getProperty("os.name").toLowerCase();
		if(osName.contains("win")) //Windows based
			return Gdx.files.external("AppData/Roaming/" + universalName + path);
		else if(osName.contains("mac")) //Mac based
			return Gdx.files.external("Library/Application Support/" + universalName + path);
		else //Default to linux
			return Gdx.files.external(".config/" + universalName + path);
	}
	
	private static Json json;
	
	private static Json getJson(){
		if(json == null){
			json = new Json();
			// With prototypes on, libGDX omits fields that still equal the values of a freshly
			// constructed instance, keeping files small.
			json.setUsePrototypes(true);
			json.setSerializer(HashMap.class, new HashMapSerializer());
		}
		return json;
	}
	
	public static void saveBytes(String filename, byte[] data, boolean encrypted){
		FileHandle f = getExternalPath(filename);
		if(encrypted){
	        // The same seed is used on both save and load, so a second encode restores the
	        // original bytes.
	        byte[] b = FormatUtils.encode(data, 0x4A4C4D47);
	        f.writeBytes(b, false);
		}else{
			f.writeBytes(data, false);
		}
	}
	
	public static byte[] loadBytes(String filename, boolean encrypted){
		FileHandle f = getExternalPath(filename);
		if(encrypted){
	        return FormatUtils.encode(f.readBytes(), 0x4A4C4D47);
		} else
			return f.readBytes();
	}
	
	public static void save(Object data, String filename, boolean encrypted){
		Json json = getJson();
		FileHandle f = getExternalPath(filename);
		if(encrypted){
	        byte[] b = FormatUtils.encode(json.prettyPrint(data).getBytes(CHARSET), 0x4A4C4D47);
	        f.writeBytes(b, false);
		}else{
			f.writeString(json.prettyPrint(data), false);
		}
	}
	
	public static <T> T load(Class<T> type, String filename, boolean encrypted){
		FileHandle f;
		// A saved external copy takes priority, and the internal asset acts as the default data.
		if(getExternalPath(filename).exists())
			f = getExternalPath(filename);
		else
			f = Gdx.files.internal(filename);
		Json json = getJson();
		String s = encrypted ? new String(FormatUtils.encode(f.readBytes(), 0x4A4C4D47)) : f.readString();
		return json.fromJson(type, s);
	}	
}
