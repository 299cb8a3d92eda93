/*
 * Loads and frees the game's textures, sounds and music from a zip pack in local storage, grouped
 * by screen. load switches packs: it frees backgrounds and player cars, runs the dispose routine
 * of the pack in state, runs the load routine of the next pack, then records it. load_base must
 * run before load, loadBackground, clearBackgrounds or getKeyIcon, since it creates the background
 * tables, button icons and map, fonts, particles and audio they read. dispose unloads the current
 * pack and then the base assets. Every file is read through getFile, which opens the shared
 * ZipFile on first use and keeps it for all later reads.
 */
package com.pridalor.slipstream.core;

import com.pridalor.slipstream.utils.MemoryUtils;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.types.ArchiveFileHandle;
import com.pridalor.slipstream.utils.types.TextureSet;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.zip.ZipFile;

public class Assets {
	/**
	 * Number of paintjobs per car; loops index COLOR_NAMES up to this value, so it must not exceed
	 * that array's length.
	 */
	public final static int CAR_COLORS = 3;
	/**
	 * Size in pixels of one car frame; sheets are sliced into cells of this size, with the column
	 * count taken as sheet width divided by 256.
	 */
	public final static int CAR_SPRITE_WIDTH = 256, CAR_SPRITE_HEIGHT = 128;
	/**
	 * Zip archive in local storage; getFile and the integrity check both read this same file.
	 */
	public final static String ASSETS_FILE = "assets.pak";

	//different assets for different screens
	public enum Pack {NONE, TITLE, MENU, GAMEPLAY, CREDITS};
	/**
	 * Used only in gameplay when linear filtering is on and pixel alignment is off; it samples
	 * mipmap levels, which is why the textures it is set on are created with mipmaps enabled.
	 */
	private final static Texture.TextureFilter smooth_filter = Texture.TextureFilter.MipMapLinearLinear;

	//this defines the order in which the car sprites are loaded
	public static final String[] CARS = {
		"type23", "epsilon", "arashi",
		"lynx", "aurora"};

	//traffic cars
	public static final String[] TRAFFIC_CARS = {
		"truck_01", "truck_02", "truck_03", "truck_04",
		"sedan_01", "sedan_02", "sedan_03", "sedan_04"};

	/**
	 * The ID for each background. 
	 **/
	public static final String[] BACKGROUNDS = {
		"empty", "morning", "garden", "islands",
		"rainy", "ice", "vila", "desert",
		"egypt", "hills", "oilrig", "metropolis",
		"cemetery", "casino", "touge", "greece",
		"plaza", "space", "atlantis", "retrozone"};

	//road surfaces
	public static final String[] TRACK_TEXTURES = {
		"asphalt", "dirt", "cobblestone",
		"smooth", "virtual"};

	//car color names, for loading the paint texture
	public static final String[] COLOR_NAMES = {"_01", "_02", "_03"};

	/**
	 * Pack currently loaded; load compares against it to skip work and uses it to pick which
	 * dispose routine to run.
	 */
	private static Pack state = Pack.NONE;
	/**
	 * Shared archive for all getFile calls; null until the first call opens it.
	 */
	private static ZipFile root;
	/**
	 * Insertion order is kept: bundled songs come first, then the external files found by
	 * load_audio.
	 */
	public static LinkedHashMap<String, FileHandle> music;
	/**
	 * Indexed in the order of sound_files in load_audio, so callers depend on those positions.
	 */
	public static Sound[] sound;

	//texture packs
	private static TextureSet scenery_atlas, cars_atlas;
	public static HashMap<String, TextureRegion> scenery;
	public static TextureRegion[] car_graphics;
	public static TextureRegion[][] traffic_cars;
	/**
	 * One atlas per BACKGROUNDS entry at the same index; null means that background is not loaded.
	 */
	private static TextureSet[] backgrounds_atlas;
	/**
	 * Region maps parallel to backgrounds_atlas; created once in load_base and cleared rather than
	 * replaced, so maps returned by loadBackground stay the same objects.
	 */
	public static ArrayList<HashMap<String, TextureRegion>> backgrounds;
	/**
	 * Per slot, once loaded: the three sheet pages followed by the redlight overlay texture.
	 */
	private static Texture[][] playercar_tex;
	/**
	 * playercars[slot] holds 40 frames, 14 normal, 10 crash and 16 spin in that order;
	 * redlight[slot] holds 7 overlay frames.
	 */
	public static TextureRegion[][] playercars, redlight;
	private static Texture[][] rivals_tex;
	/**
	 * Indexed [model][color][frame], with 14 frames cut from each _normal sheet.
	 */
	public static TextureRegion[][][] rivals;

	public static TextureSet particleAtlas;
	public static TextureRegion[] particles;

	//actual textures!
	public static Texture title_logo, title_logo_mask, title_shine, title_sea, title_clouds, title_foreground, title_car;
	public static TextureRegion[] title_sideview;

	public static Texture gems_tex;
	public static TextureRegion[][] gems;
	public static TextureRegion[] ticks;

	public static Texture trophy_texture, bigtrophy_texture, tape_texture, arrows_tex;
	public static TextureRegion[] trophy, bigtrophy, tape, arrows;

	public static Texture[][] turntable_textures;
	/**
	 * Indexed [model][color][angle], with 16 frames cut from each _spin sheet.
	 */
	public static TextureRegion[][][] turntables;

	public static Texture dashboard, zigzag;
	public static Texture menu_background, menu_waves, menu_rects, menu_grid, menu_circle, compass;
	public static Texture score_background, x_mark, victory;

	public static Texture credits_background, credits_buildings;

	public static Texture ticks_tex;

	public static TextureSet bitmapfonts;
	private static TextureSet hud_atlas;
	public static TextureRegion speed_dot;
	public static TextureRegion bigbubble, smallbubble, hudblank;
	public static TextureRegion[] countdown, characters;

	/**
	 * Indexed [row][column] over 16x16 cells of the controls sheet; getKeyIcon uses row 0 with a
	 * gamepad and row 1 otherwise.
	 */
	private static TextureRegion[][] buttons;
	/**
	 * Maps a single input flag bit to an icon column in buttons.
	 */
	private static HashMap<Integer, Integer> buttonMap;
	public static Texture signs, characters_tex;
	private static Texture controls_tex;

	public static Texture[] action_lines;
	public static Texture blank;

	public static void load(Pack nextState){
		// Asking for the pack already loaded does nothing, except GAMEPLAY, which is torn down and
		// loaded again.
		if(nextState == state && nextState != Pack.GAMEPLAY) return;

		//free assets
		clearBackgrounds();
		clearPlayerCars();

		// state still names the old pack here; NONE disposes nothing. The old pack is freed before
		// the new one loads, so fields both packs assign, such as characters_tex, are disposed
		// before being overwritten.
		switch(state){
		case TITLE: dispose_TitleScreen(); break;
		case MENU: dispose_MenuScreen(); break;
		case GAMEPLAY: dispose_Gameplay(); break;
		case CREDITS: dispose_Credits(); break;
		default: break;
		}

		switch(nextState){
		case TITLE: load_TitleScreen(); break;
		case MENU: load_MenuScreen(); break;
		case GAMEPLAY: load_Gameplay(); break;
		case CREDITS: load_Credits(); break;
		default: break;
		}

		// Only reached when the load routine returned normally; if it throws, state keeps the old
		// pack.
		state = nextState;
		Game.resetAccumulator();
	}

	/**
	 * Verify the integrity of the assets file using an MD5 digest.
	 * @throws Exception if the file is corrupted or missing
	 */
	public static void checkAssetsFileIntegrity() throws Exception {
		// Hashes the whole pack file in 1024-byte reads, then compares the result with a reference
		// stored inside a bundled internal file.
		MessageDigest md = MessageDigest.getInstance("MD5");
		FileInputStream fis = new FileInputStream(Gdx.files.local(ASSETS_FILE).file());
		byte[] byteArray = new byte[1024];
		int bytesCount;
		//update the md5 with the content from the file
		while ((bytesCount = fis.read(byteArray)) != -1)
			md.update(byteArray, 0, bytesCount);
		fis.close();

		//calculate the md5
		byte[] bytes = md.digest();

		//represent it as an hexadecimal string
		StringBuilder sb = new StringBuilder();
		// Packs the digest into big-endian 32-bit words, each printed as eight lowercase hex
		// digits; the 16-byte MD5 gives four words and a 32-character string.
		for (int i = 0; i < bytes.length / 4; i++){
			int buffer = ((bytes[i * 4] & 0xff) << 24) | 
					((bytes[i * 4 + 1] & 0xff) << 16) |		
					((bytes[i * 4 + 2] & 0xff) << 8) | 
					(bytes[i * 4 + 3] & 0xff);
			sb.append(String.format("%08x", buffer));
		}
		String currentValue = sb.toString();
		// Builder is reused for the reference string.
		sb.setLength(0);

		//compare with read value
		int checkBytes = bytes.length;
		// The reference sits in the last checkBytes bytes of this internal file, so the reads
		// start at its length minus the digest length.
		FileHandle fileHandle = Gdx.files.internal("surox.png");
		InputStream inputStream = fileHandle.read();
		inputStream.skip(fileHandle.length()-checkBytes);
		byte[] raw = new byte[checkBytes];
		inputStream.read(raw, 0, checkBytes);
		for(int i = 0; i < checkBytes/4; i++){
			int buffer = ((raw[i * 4] & 0xff) << 24) | 
					((raw[i * 4 + 1] & 0xff) << 16) |		
					((raw[i * 4 + 2] & 0xff) << 8) | 
					(raw[i * 4 + 3] & 0xff);
			// Each stored word is XORed with this fixed mask before formatting, so the file holds
			// a masked form and only the unmasked value is compared.
			buffer ^= 0x311132e7;
			sb.append(String.format("%08x", buffer));
		}
		String referenceValue = sb.toString();

		//string comparison
		if(!referenceValue.equals(currentValue)){
			// Any mismatch throws here; a missing pack file already throws when FileInputStream
			// opens it.
			throw new RuntimeException("Assets file is corrupted.");
		}
	}

	/**
	 * load(NONE) frees the current pack, backgrounds and player cars, and leaves state as NONE;
	 * base assets go next, and last libGDX's record of managed textures for this application is
	 * cleared.
	 */
	public static void dispose(){
		load(Pack.NONE);
		dispose_base();
		Texture.clearAllTextures(Gdx.app);
	}

	/**
	 * Each call returns a new handle onto the shared archive for the given entry path.
	 */
	public static ArchiveFileHandle getFile(String filename){
		if(root == null){
			try {
				root = new ZipFile(Gdx.files.local(ASSETS_FILE).file());
			} catch (IOException e) {			
				e.printStackTrace();
			}
		}	
		return new ArchiveFileHandle(root, filename);
	}


	/**
	 * Unknown flags fall back to the first icon of the gamepad row. Example: flag 128 without a
	 * gamepad maps to column 4, giving buttons[1][4].
	 */
	public static TextureRegion getKeyIcon(int key){
		if(buttonMap.keySet().contains(key))
			return buttons[Game.isUsingGamepad() ? 0 : 1][buttonMap.get(key)];
		else return buttons[0][0];
	}


	/**
	 * All texture paths are relative to the pack's graphics folder.
	 */
	private static Texture loadTexture(String filename, boolean mipmaps){
		return new Texture(getFile("graphics/" + filename), mipmaps);
	}

	/**
	 * Load the car sprites for a car selected by the player.
	 * @param slot Player car slot (0 - 3)
	 * @param model Car model (index into CARS)
	 * @param color Paintjob (index into COLOR_NAMES)
	 */
	public static void loadPlayerCar(int slot, int model, int color){
		// Slot arrays are created lazily on the first call with room for four slots, so slot must
		// be 0 to 3; model and color index CARS and COLOR_NAMES.
		final int max_slots = 4;
		final String[] pages = {"_normal", "_crash", "_spin"};

		if(playercar_tex == null){

			// Each slot's inner array is replaced below by one with an extra entry for the overlay
			// before any texture is stored.
			playercar_tex = new Texture[max_slots][pages.length];
		}

		if(playercars == null){
			playercars = new TextureRegion[max_slots][];
		}

		if(redlight == null){
			redlight = new TextureRegion[max_slots][];
		}

		//free the current car, if present
		Texture[] currentSlot = playercar_tex[slot];
		for(int i = 0; i < currentSlot.length; i++){
			if(currentSlot[i] != null) currentSlot[i].dispose();
		}

		//load the new car
		//last position holds the redlight overlay
		currentSlot = new Texture[pages.length + 1];
		playercar_tex[slot] = currentSlot;
		for(int i = 0; i < pages.length; i++){
			currentSlot[i] = loadTexture("cars/" + CARS[model] + COLOR_NAMES[color] + pages[i] + ".png", true);
		}
		currentSlot[pages.length] = loadTexture("cars/" + CARS[model] + "_redlight.png", true);

		//slice the car spritesheet
		playercars[slot] = new TextureRegion[14 + 10 + 16];
		int[] loops = {14, 10, 16};
		int textureIndex = 0;
		// Columns come from the normal page's width and are reused for every page and the overlay,
		// so all of them must share that width. Example: a 1024-pixel sheet gives 4 columns, so
		// frame 5 sits at x 256, y 128.
		int columns = currentSlot[0].getWidth() / CAR_SPRITE_WIDTH;
		for(int j = 0; j < loops.length; j++){
			for(int i = 0; i < loops[j]; i++){
				playercars[slot][textureIndex++] = new TextureRegion(currentSlot[j], 
						i % columns * CAR_SPRITE_WIDTH, 
						i / columns * CAR_SPRITE_HEIGHT, 
						CAR_SPRITE_WIDTH, CAR_SPRITE_HEIGHT);

			}
		}

		// Seven overlay frames cut on the same grid as the car pages.
		redlight[slot] = new TextureRegion[7];
		for(int i = 0; i < redlight[slot].length; i++){
			redlight[slot][i] = new TextureRegion(currentSlot[pages.length], 
					i % columns * CAR_SPRITE_WIDTH, 
					i / columns * CAR_SPRITE_HEIGHT, 
					CAR_SPRITE_WIDTH, CAR_SPRITE_HEIGHT);
		}
	}

	/**
	 * Disposes the textures but leaves the arrays and regions in place; slots keep referring to
	 * disposed textures until loadPlayerCar fills them again.
	 */
	public static void clearPlayerCars(){
		if(playercar_tex != null)
			for(Texture[] tt : playercar_tex){
				if(tt != null){
					for(Texture t : tt) if(t != null) t.dispose();
				}
			}
	}

	/**
	 * A name not in BACKGROUNDS falls back to index 0. The atlas is built once; later calls return
	 * the cached map, which clearBackgrounds empties in place.
	 */
	public static HashMap<String, TextureRegion> loadBackground(String name){
		int index = 0;
		for(int i = 0; i < BACKGROUNDS.length; i++){
			if(BACKGROUNDS[i].equals(name)){
				index = i;
				break;
			}
		}

		if(backgrounds_atlas[index] == null){
			// Drops regions left over from an unloadBackground call, which disposes the atlas but
			// keeps the map entries.
			backgrounds.get(index).clear();
			backgrounds_atlas[index] = new TextureSet(getFile("graphics/background/" + name + ".json"),
					loadTexture("background/" + name + ".png", false));

			for(String s : backgrounds_atlas[index].getRegions()){
				backgrounds.get(index).put(s, backgrounds_atlas[index].findRegion(s));
			}
		}

		return backgrounds.get(index);
	}


	/**
	 * Marks the atlas unloaded but keeps its map entries, which loadBackground rebuilds on the
	 * next call; an unknown name targets index 0.
	 */
	public static void unloadBackground(String name){
		int index = 0;
		for(int i = 0; i < BACKGROUNDS.length; i++){
			if(BACKGROUNDS[i].equals(name)){
				index = i;
				break;
			}
		}

		if(backgrounds_atlas[index] != null){
			backgrounds_atlas[index].dispose();
			backgrounds_atlas[index] = null;
		}
	}

	public static void clearBackgrounds(){
		// Depends on load_base having created both the atlas array and the map list.
		for(int i = 0; i < backgrounds_atlas.length; i++){
			if(backgrounds_atlas[i] != null) backgrounds_atlas[i].dispose();
			backgrounds_atlas[i] = null;
		}
		for(HashMap<String, TextureRegion> h : backgrounds){
			h.clear();
		}
	}

	public static void load_audio(){
		//music first => the internal music is added first, then external files
		String[] songs = MusicPlayer.GAME_SONGS;
		// Bundled songs are keyed by name and mapped to entries inside the pack; the handles are
		// stored without reading the data.
		music = new LinkedHashMap<String, FileHandle>();

		for(int i = 0; i < songs.length; i++){
			music.put(songs[i], getFile("audio/music/" + songs[i]));
		}

		LinkedList<FileHandle> folders = new LinkedList<FileHandle>();
		FileHandle externalMusicFolder = MemoryUtils.getExternalPath("music");
		//if external music folder does not exist, create it
		if (!externalMusicFolder.exists()) {
			externalMusicFolder.mkdirs();
		}
		folders.add(externalMusicFolder);
		folders.add(Gdx.files.local("music"));
		String extensions[] = {".mp3", ".ogg", ".wav"};
		LinkedList<FileHandle> musicFiles = new LinkedList<FileHandle>();
		// Depth-first walk: subfolders are pushed onto the front of the list and explored before
		// the remaining queued folders; files match by case-sensitive name ending.
		while(folders.size() > 0){
			FileHandle dir = folders.pop();
			for(FileHandle entry : dir.list()){
				if(entry.isDirectory()){
					folders.push(entry);
				}else{
					for(String ext : extensions){
						// A name can end with at most one of these extensions, so each file is
						// added once.
						if (entry.name().endsWith(ext))
							musicFiles.push(entry);
					}
				}
			}
		}
		// Keyed by file name, so equal names in different folders keep one entry, with the later
		// value; stops once the map holds more than 256 entries beyond the bundled songs.
		for(FileHandle f : musicFiles){
			music.put(f.name(), f);
			if(music.size() > MusicPlayer.GAME_SONGS.length + 256) break;
		}
		musicFiles.clear();

		String[] sound_files = {"screen_transition.ogg", "cursor_move.ogg", "cursor_confirm.ogg", "cursor_cancel.ogg",
				"engine_start.ogg", "engine.ogg", "drift.ogg", "bump1.ogg", "bump2.ogg", "bump3.ogg", "crash.ogg",
				"checkpoint.ogg", "countdown_321.ogg", "countdown_go.ogg", "slow_takeover.ogg", "ai_takeover1.ogg", "ai_takeover2.ogg",
				"tape_switch1.ogg", "tape_switch2.ogg", "achievement.ogg", "slipstream_sfx.ogg"};
		// Each Sound is created from its pack entry here; the array order follows sound_files.
		sound = new Sound[sound_files.length];
		for(int i = 0; i < sound.length; i++){
			sound[i] = Gdx.audio.newSound(getFile("audio/sfx/" + sound_files[i]));
		}
	}


	/**
	 * Builds assets used by every screen; must run once before load, and again after dispose
	 * before reuse.
	 */
	public static void load_base(){
		// A plain 64x64 white texture, uploaded and then its pixmap freed.
		Pixmap blankPixmap = new Pixmap(64,64, Pixmap.Format.RGB888);
		blankPixmap.setColor(0xffffffff);
		blankPixmap.fill();
		blank = new Texture(blankPixmap);
		blankPixmap.dispose();

		int size = 270;
		float margin = 0.075f;
		Pixmap circle = new Pixmap(size, size, Pixmap.Format.RGBA4444);
		circle.setColor(0xffffffff);
		// Radius is (1 - 0.075) * 270 / 2 = 124.875, cast to 124, centred at 135, so about 11
		// pixels stay clear on each side.
		circle.fillCircle(circle.getWidth()/2, circle.getHeight()/2, (int)((1.0f-margin) * (float)size/2.0f));
		menu_circle = new Texture(circle, true);
		menu_circle.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Nearest);
		circle.dispose();

		int count = BACKGROUNDS.length;
		backgrounds_atlas = new TextureSet[count];
		backgrounds = new ArrayList<HashMap<String, TextureRegion>>(count);
		for(int i = 0; i < count; i++){
			backgrounds.add(new HashMap<String, TextureRegion>());
		}

		particleAtlas = new TextureSet(getFile("graphics/gameplay/particles.json"), 
				loadTexture("gameplay/particles.png", true));
		particles = new TextureRegion[]{
				particleAtlas.findRegion("pixelsmoke"),
				particleAtlas.findRegion("rain"),
				particleAtlas.findRegion("snow"),
				particleAtlas.findRegion("smallsmoke"),
				particleAtlas.findRegion("cross"),
				particleAtlas.findRegion("bubble")
		};

		int size2 = 16;
		controls_tex = loadTexture("menu/controls.png", false);
		// Grid size comes from the sheet size in 16-pixel cells; a 384x32 sheet gives 2 rows of 24
		// icons.
		buttons = new TextureRegion[controls_tex.getHeight() / size2][controls_tex.getWidth() / size2];
		for(int j = 0; j < buttons.length; j++){
			for(int i = 0; i < buttons[j].length; i++){
				buttons[j][i] = new TextureRegion(controls_tex, i * size2, j * size2, size2, size2);
			}
		}

		// The map is reused if load_base runs again, keeping one instance.
		if(buttonMap == null) buttonMap = new HashMap<Integer, Integer>();
		else buttonMap.clear();

		//input flags mapped to icon columns in the controls sheet
		buttonMap.put(1, 0);
		buttonMap.put(2, 1);
		buttonMap.put(128, 4);
		buttonMap.put(64, 5);
		buttonMap.put(32, 6);
		buttonMap.put(16, 7);
		buttonMap.put(4, 19);
		buttonMap.put(8, 18);
		buttonMap.put(256, 23);
		buttonMap.put(512, 22);

		bitmapfonts = new TextureSet(getFile("font/bitmapfonts.json"), 
				new Texture(getFile("font/bitmapfonts.png"), false));

		// Audio is loaded last, after all base textures.
		load_audio();
	}


	private static void dispose_base(){
		// The music map holds only file handles, so clearing it is enough; sounds are disposed one
		// by one.
		music.clear();
		for(Sound s : sound) s.dispose();
		particleAtlas.dispose();
		blank.dispose();
		menu_circle.dispose();
		bitmapfonts.dispose();
		controls_tex.dispose();
	}


	//the textures for the title screen are only loaded on this screen
	private static void load_TitleScreen(){
		// The path is used twice: once for the texture and once for the pixmap that builds the
		// mask.
		String logo_file = "title/slipstream_logo.png";

		title_sea = loadTexture("title/title_sea.png", false);
		title_foreground = loadTexture("title/title_foreground.png", false);
		title_clouds = loadTexture("title/title_clouds.png", false);
		title_shine = loadTexture("title/title_logolight.png", false);
		title_logo = loadTexture(logo_file, false);

		title_car = loadTexture("title/sideview.png", false);

		title_sideview = new TextureRegion[3];

		for(int i = 0; i < title_sideview.length; i++){
			// Splits the sideview sheet into three full-width horizontal strips of equal height.
			title_sideview[i] = new TextureRegion(title_car, 0, i * (title_car.getHeight()/title_sideview.length), title_car.getWidth(), title_car.getHeight()/title_sideview.length);
		}

		//apply an alpha-mask to the logo
		int borderWidth = 128, borderHeight = 32;
		Pixmap logo_base = new Pixmap(getFile("graphics/" + logo_file));
		Pixmap logo_mask = new Pixmap(logo_base.getWidth() + borderWidth * 2, logo_base.getHeight() + borderHeight * 2, Pixmap.Format.RGBA8888);
		logo_mask.setColor(0x111218ff);
		logo_mask.fillRectangle(0, 0, logo_mask.getWidth(), borderHeight);
		logo_mask.fillRectangle(0, borderHeight, borderWidth, logo_base.getHeight());
		logo_mask.fillRectangle(borderWidth + logo_base.getWidth(), borderHeight, borderWidth, logo_base.getHeight());
		logo_mask.fillRectangle(0, logo_base.getHeight() + borderHeight, logo_mask.getWidth(), borderHeight);

		for(int y = 0; y < logo_base.getHeight(); y++){
			for(int x = 0; x < logo_base.getWidth(); x++){
				// Alpha is one minus the pixel's low byte over 255, so where that byte is 255 the
				// mask is clear and where it is 0 the mask is solid.
				logo_mask.setColor(Canvas.rgba8888(0x111218ff, 1.0f - (float)(logo_base.getPixel(x, y) & 0xff) / 255.0f));
				logo_mask.drawPixel(borderWidth + x, borderHeight + y);
			}
		}

		// Both pixmaps are freed once the mask is uploaded.
		title_logo_mask = new Texture(logo_mask);
		logo_mask.dispose();
		logo_base.dispose();
	}


	private static void dispose_TitleScreen(){
		title_sea.dispose();
		title_foreground.dispose();
		title_clouds.dispose();
		title_shine.dispose();
		title_logo.dispose();
		title_car.dispose();
		title_logo_mask.dispose();
	}


	private static void load_MenuScreen(){ 
		zigzag = loadTexture("menu/zigzag.png", false);
		menu_background = loadTexture("menu/menu_background.png", false);
		menu_waves = loadTexture("menu/waves_transparent.png", false);
		menu_rects = loadTexture("menu/menu_lines_pattern.png", false);
		menu_grid = loadTexture("menu/grid_pattern.png", false);
		compass = loadTexture("menu/menu_compass.png", false);

		// One spin sheet per model and colour, with nearest filtering in both directions.
		turntable_textures = new Texture[CARS.length][CAR_COLORS];
		for(int j = 0; j < turntable_textures.length; j++){
			for(int i = 0; i < CAR_COLORS; i++){
				turntable_textures[j][i] = loadTexture("cars/" + CARS[j] + COLOR_NAMES[i] + "_spin.png", false);
				turntable_textures[j][i].setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
			}
		}

		turntables = new TextureRegion[CARS.length][CAR_COLORS][16];
		// The slicing grid is measured from the first spin sheet and applied to every sheet, so
		// they must share its size.
		int columns = turntable_textures[0][0].getWidth() / CAR_SPRITE_WIDTH;
		int lines = turntable_textures[0][0].getHeight() / CAR_SPRITE_HEIGHT;
		for(int k = 0; k < turntable_textures.length; k++){
			for(int j = 0; j < CAR_COLORS; j++){
				for(int i = 0; i < 16; i++){
					turntables[k][j][i] = new TextureRegion(turntable_textures[k][j], 
							i % columns * CAR_SPRITE_WIDTH, 
							i / lines * CAR_SPRITE_HEIGHT, 
							CAR_SPRITE_WIDTH, CAR_SPRITE_HEIGHT);
				}
			}
		}

		int gemsize = 64;
		int gemFrames = 4;
		gems_tex = loadTexture("menu/gems.png", false);
		// Row count is the sheet's area divided by the area of one 64x64 cell; each row takes four
		// frames across.
		gems = new TextureRegion[(gems_tex.getWidth() * gems_tex.getHeight()) / (gemsize * gemsize)][gemFrames];
		for(int i = 0; i < gems.length; i++){
			for(int j = 0; j < gems[i].length; j++){
				gems[i][j] = new TextureRegion(gems_tex, j * gemsize, i * gemsize, gemsize, gemsize);
			}
		}

		// Also loaded by the title pack; each pack disposes the copy it loaded.
		title_foreground = loadTexture("title/title_foreground.png", false);
		score_background = loadTexture("menu/score_background.png", false);
		dashboard = loadTexture("menu/dashboard.png", false);
		x_mark = loadTexture("menu/xmark.png", false);

		trophy_texture = loadTexture("menu/trophy.png", false);
		int size = 48;
		int lines2 = trophy_texture.getWidth() / size;
		int columns2 = trophy_texture.getHeight() / size;
		trophy = new TextureRegion[lines2 * columns2];
		for(int i = 0; i < trophy.length; i++)
			trophy[i] = new TextureRegion(trophy_texture, i %columns2 * size, i / lines2 * size, size, size);

		bigtrophy_texture = loadTexture("menu/bigtrophy.png", false);
		int size2 = 128;
		int lines3 = bigtrophy_texture.getWidth() / size2;
		int columns3 = bigtrophy_texture.getHeight() / size2;
		bigtrophy = new TextureRegion[lines3 * columns3];
		for(int i = 0; i < bigtrophy.length; i++)
			bigtrophy[i] = new TextureRegion(bigtrophy_texture, i %columns3 * size2, i / lines3 * size2, size2, size2);

		victory = loadTexture("menu/victory.png", false);

		int faceSize = 64;
		// Gameplay loads its own copy of this sheet; each pack disposes the texture it assigned.
		characters_tex = loadTexture("gameplay/portraits.png", true);
		characters_tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Nearest);
		columns = characters_tex.getWidth() / faceSize;
		lines = characters_tex.getHeight() / faceSize;
		characters = new TextureRegion[lines * columns];
		for(int i = 0; i < characters.length; i++){
			characters[i] = new TextureRegion(characters_tex, 
					i % columns * faceSize, 
					i / columns * faceSize, 
					faceSize, faceSize);
		}

		arrows_tex = loadTexture("menu/arrows.png", false);
		// Two 32x32 cells from the top row of the sheet.
		arrows = new TextureRegion[]{
				new TextureRegion(arrows_tex, 0, 0, 32, 32),
				new TextureRegion(arrows_tex, 32, 0, 32, 32),
		};

		ticks_tex = loadTexture("menu/ticks.png", false);
		ticks = new TextureRegion[]{
				new TextureRegion(ticks_tex, 0, 0, 8, 8),
				new TextureRegion(ticks_tex, 8, 0, 8, 8),
		};

	}


	/**
	 * Disposes every texture load_MenuScreen assigns, so fields added there need a matching line
	 * here.
	 */
	private static void dispose_MenuScreen(){
		zigzag.dispose();
		menu_background.dispose();
		menu_waves.dispose();
		menu_rects.dispose();
		menu_grid.dispose();
		compass.dispose();
		title_foreground.dispose();
		score_background.dispose();
		for(Texture[] t : turntable_textures)
			for(Texture tt : t) tt.dispose();
		characters_tex.dispose();
		arrows_tex.dispose();
		dashboard.dispose();
		trophy_texture.dispose();
		bigtrophy_texture.dispose();
		x_mark.dispose();
		victory.dispose();
		gems_tex.dispose();
		ticks_tex.dispose();
	}

	private static void load_Credits(){
		credits_buildings = loadTexture("menu/credits_buildings.png", false);
		credits_background = loadTexture("menu/credits_background.png", false);
		title_logo = loadTexture("title/slipstream_logo.png", false);
	}

	private static void dispose_Credits(){
		credits_background.dispose();
		credits_buildings.dispose();
	}

	/**
	 * The tape sheet has 4 columns of square cells of width / 4; a 512x256 sheet gives 128-pixel
	 * cells, 4 x 2 = 8 frames.
	 */
	private static void load_Gameplay(){
		int columns = 4;
		tape_texture = loadTexture("gameplay/tape.png", false);
		int size3 = tape_texture.getWidth() / columns;
		tape = new TextureRegion[(tape_texture.getWidth() / size3) * (tape_texture.getHeight() / size3)];
		for(int i = 0; i < tape.length; i++)
			tape[i] = new TextureRegion(tape_texture, i % columns * size3, i / columns * size3, size3, size3);

		//use the smooth minification filter only with linear filtering and no pixel grid alignment
		Texture.TextureFilter minFilter = Canvas.useLinearFilter() && !Canvas.alignToPixelGrid() ? 
				smooth_filter : Texture.TextureFilter.Nearest;

		// Created with mipmaps so the smooth filter chosen above has levels to sample.
		Texture scenery_texture = new Texture(getFile("graphics/gameplay/scenery.png"), true);
		Texture traffic_texture = new Texture(getFile("graphics/gameplay/cars.png"), true);

		scenery_texture.setFilter(minFilter, Texture.TextureFilter.Nearest);
		traffic_texture.setFilter(minFilter, Texture.TextureFilter.Nearest);

		scenery_atlas = new TextureSet(getFile("graphics/gameplay/scenery.json"), scenery_texture);
		cars_atlas = new TextureSet(getFile("graphics/gameplay/cars.json"), traffic_texture);

		scenery = new HashMap<String, TextureRegion>();
		for(String s : scenery_atlas.getRegions()){
			scenery.put(s, scenery_atlas.findRegion(s));
		}

		car_graphics = new TextureRegion[TRAFFIC_CARS.length];
		for(int i = 0; i < car_graphics.length; i++){
			car_graphics[i] = cars_atlas.findRegion(TRAFFIC_CARS[i]);
		}

		// Each traffic region is cut into four equal full-width horizontal strips.
		final int NPC_SPRITES = 4;
		traffic_cars = new TextureRegion[car_graphics.length][NPC_SPRITES];
		for(int i = 0; i < traffic_cars.length; i++){
			for(int j = 0; j < traffic_cars[i].length; j++){
				traffic_cars[i][j] = new TextureRegion(car_graphics[i], 
						0, 
						(car_graphics[i].getRegionHeight() / NPC_SPRITES) * j, 
						car_graphics[i].getRegionWidth(), 
						car_graphics[i].getRegionHeight() / NPC_SPRITES);
			}
		}

		action_lines = new Texture[]{
				loadTexture("gameplay/action_lines01.png", false),
				loadTexture("gameplay/action_lines02.png", false)
		};

		rivals_tex = new Texture[CARS.length][CAR_COLORS];
		for(int j = 0; j < rivals_tex.length; j++){
			for(int i = 0; i < CAR_COLORS; i++){
				rivals_tex[j][i] = loadTexture("cars/" + CARS[j] + COLOR_NAMES[i] + "_normal.png", true);
				rivals_tex[j][i].setFilter(minFilter, Texture.TextureFilter.Nearest);
			}
		}
		// Columns are recomputed from the first rival sheet and reused for all of them.
		columns = rivals_tex[0][0].getWidth() / CAR_SPRITE_WIDTH;

		rivals = new TextureRegion[rivals_tex.length][CAR_COLORS][14];
		for(int k = 0; k < rivals.length; k++){
			for(int j = 0; j < CAR_COLORS; j++){
				for(int i = 0; i < rivals[k][j].length; i++){
					rivals[k][j][i] = new TextureRegion(rivals_tex[k][j], 
							i % columns * CAR_SPRITE_WIDTH, 
							i / columns * CAR_SPRITE_HEIGHT, 
							CAR_SPRITE_WIDTH, CAR_SPRITE_HEIGHT);
				}
			}
		}

		// The HUD texture is created without mipmaps.
		hud_atlas = new TextureSet(getFile("graphics/gameplay/hud.json"), 
				new Texture(getFile("graphics/gameplay/hud.png")));

		bigbubble = hud_atlas.findRegion("bigbubble");
		smallbubble = hud_atlas.findRegion("smallbubble");
		hudblank = hud_atlas.findRegion("hudblank");
		signs = loadTexture("gameplay/signs.png", false);
		speed_dot = hud_atlas.findRegion("speedometer_bar");
		countdown = new TextureRegion[]{
				hud_atlas.findRegion("countdown01"),
				hud_atlas.findRegion("countdown02"),
				hud_atlas.findRegion("countdown03"),
				hud_atlas.findRegion("countdown04")
		};

		int faceSize = 64;
		// Gameplay's copy of the portraits uses the same minification filter as the other gameplay
		// textures.
		characters_tex = loadTexture("gameplay/portraits.png", true);
		characters_tex.setFilter(minFilter, Texture.TextureFilter.Nearest);
		columns = characters_tex.getWidth() / faceSize;
		int lines = characters_tex.getHeight() / faceSize;
		characters = new TextureRegion[lines * columns];
		for(int i = 0; i < characters.length; i++){
			characters[i] = new TextureRegion(characters_tex, 
					i % columns * faceSize, 
					i / columns * faceSize, 
					faceSize, faceSize);
		}
	}

	/**
	 * Frees what load_Gameplay assigned; the scenery and traffic textures are passed to their
	 * atlases, and only the atlases are disposed here.
	 */
	private static void dispose_Gameplay(){
		tape_texture.dispose();
		scenery_atlas.dispose();
		cars_atlas.dispose();
		for(Texture t : action_lines) t.dispose();

		for(Texture[] t : rivals_tex)
			for(Texture tt : t) tt.dispose();
		hud_atlas.dispose();
		signs.dispose();
		characters_tex.dispose();
	}
}
