/*
 * Renders the game at a fixed 480x270 logical size into an offscreen framebuffer, runs a chain of
 * post-processing shaders that alternate between two framebuffers, and draws the result scaled
 * into the window's viewport. initialize builds the camera, compiles every shader, creates the
 * framebuffers and only then the SpriteBatch, so it must run before any other method. Each frame
 * calls update for camera shake, then begin, which clears and binds the main framebuffer, then the
 * draw calls, then end, which post-processes and presents. Settings values choose the shader
 * chain, the framebuffer resolution and the window size.
 */
package com.pridalor.slipstream.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.EnumMap;
import java.util.LinkedList;

/**
 * All rendering is done between {@link Canvas#begin()} and {@link Canvas#end()}.
 * {@link SpriteBatch} delegation methods are mapped to the inner {@code SpriteBatch} instance.
 */
public class Canvas {
	/**
	 * Logical resolution; framebuffers are always an integer multiple of it.
	 */
	public static final int WIDTH = 480;
	public static final int HEIGHT = 270;

	/**
	 * Total range of the random camera offset per axis, so each axis moves within [-2, 2) world
	 * units.
	 */
	public static final int SHAKE_STRENGTH = 4;

	/**
	 * Background color used to clear the screen.
	 */
	public static final int CLEAR_COLOR = 0x111218ff;

	/**
	 * Each constant names a vertex and a fragment file under shaders/, and setupShaders compiles
	 * every constant.
	 */
	public enum ShaderType {
		PASSTHROUGH("passthrough.vert", "passthrough.frag"),
		PSEUDO3D("pseudo3d.vert", "pseudo3d.frag"),

		// Static backgrounds
		UNDERWATER("passthrough.vert", "underwater.frag"),
		SILHOUETTE("passthrough.vert", "silhouette.frag"),
		DESATURATE("passthrough.vert", "desaturate.frag"),

		// Video effects
		MONOCHROME_BLUR("passthrough.vert", "monochrome-blur.frag"),
		NTSC_ENCODER("passthrough.vert", "ntsc-encoder.frag"),
		NTSC_DECODER("passthrough.vert", "ntsc-decoder.frag"),
		VHS("passthrough.vert", "vhs.frag"),
		CRT("passthrough.vert", "crt.frag"),
		PIXELATED("passthrough.vert", "pixelated.frag"),

		// Warps
		TRANSITION("passthrough.vert", "transition.frag");

		public final String vertex, fragment;

		ShaderType(String v, String f) {
			vertex = v;
			fragment = f;
		}
	}


	private static final boolean VSYNC = true;

	/**
	 * The renderer that handles all {@code draw} calls.
	 */
	private static SpriteBatch spriteBatch;

	/**
	 * General purpose temporary colors (always set by other methods before using them)
	 */
	private static Color tempColor1;
	private static Color tempColor2;

	/**
	 * The default static 2D projection.
	 */
	private static OrthographicCamera camera;

	private static Viewport viewport;

	/**
	 * 0 is main canvas, 1 is aux
	 */
	private static FrameBuffer[] fbo;

	/**
	 * 0 is main canvas, 1 is aux
	 */
	private static TextureRegion[] screen;

	/**
	 * Frames of shake remaining; update decrements it once per call.
	 */
	private static int shake;

	/**
	 * Shader used for ordinary drawing; begin restores it every frame.
	 */
	private static ShaderType globalShader;

	private static EnumMap<ShaderType, ShaderProgram> shaders;

	/**
	 * Post-processing chain: each entry except the last is one offscreen pass, and the last is
	 * applied while drawing to the window, so end needs at least one entry.
	 */
	private static LinkedList<ShaderType> shaderStack;

	// Lifecycle methods

	public static void initialize() {
		camera = new OrthographicCamera();
		// Centres the camera on the logical canvas, which resetCamera and update rely on.
		camera.setToOrtho(false, WIDTH, HEIGHT);

		tempColor1 = new Color();
		tempColor2 = new Color();

		Color clearColor = new Color(Canvas.CLEAR_COLOR);
		Gdx.gl.glDepthMask(false);
		Gdx.gl.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);

		globalShader = ShaderType.PASSTHROUGH;
		shaderStack = new LinkedList<>();

		// setupShaders needs the camera for u_projTrans and fills the shader stack, and
		// setupFrameBuffers needs the camera for the viewport; the batch is built afterwards from
		// an already compiled program.
		setupShaders();
		setupFrameBuffers();

		applySettings();

		spriteBatch = new SpriteBatch(1000, shaders.get(globalShader));
	}

	/**
	 * Appends after the entries set by resetShaderStack, so the added type becomes the final
	 * on-screen shader until the stack is reset.
	 */
	public static void addShaderToStack(ShaderType type) {
		shaderStack.add(type);
	}

	public static void resetShaderStack() {
		shaderStack.clear();
		// The default case, including 0, adds PASSTHROUGH, so the stack always has at least one
		// entry after a reset.
		switch (Settings.get(Settings.Key.VIDEOFX)) {
			case 1 -> // Pixelated
			{
				shaderStack.add(ShaderType.PIXELATED);
			}
			case 2 -> // CRT
			{
				shaderStack.add(ShaderType.CRT);
			}
			case 3 -> // Composite
			{
				shaderStack.add(ShaderType.NTSC_ENCODER);
				shaderStack.add(ShaderType.NTSC_DECODER);
			}
			case 4 -> {
				shaderStack.add(ShaderType.PIXELATED);
				shaderStack.add(ShaderType.NTSC_ENCODER);
				shaderStack.add(ShaderType.NTSC_DECODER);
			}
			case 5 -> // Composite + CRT
			{
				shaderStack.add(ShaderType.NTSC_ENCODER);
				shaderStack.add(ShaderType.NTSC_DECODER);
				shaderStack.add(ShaderType.CRT);
			}
			default -> // Off
			{
				shaderStack.add(ShaderType.PASSTHROUGH);
			}
		}
	}

	public static void applySettings() {
		resetShaderStack();
		// WINDOWSIZE is zero-based: a value of 1 gives scale 2, which is a 960x540 window.
		int windowScale = Settings.get(Settings.Key.WINDOWSIZE) + 1;
		Game.setDisplay(Settings.get(Settings.Key.FULLSCREEN) != 0, windowScale * WIDTH, windowScale * HEIGHT);
	}

	public static void update(float dt) {
		if (shake > 0) {
			// For example, a random value of 0.75 gives 0.75*4-2 = 1, placing x at 241.
			camera.position.x = Canvas.WIDTH / 2f + (float) (Math.random() * SHAKE_STRENGTH - SHAKE_STRENGTH / 2f);
			camera.position.y = Canvas.HEIGHT / 2f + (float) (Math.random() * SHAKE_STRENGTH - SHAKE_STRENGTH / 2f);
			shake--;
			camera.update();
		} else {
			// Once the shake counter reaches 0 the camera snaps back to the centre every frame.
			resetCamera();
		}

		// The projection is refreshed every frame, so draws after begin use the shaken or centred
		// camera.
		spriteBatch.setProjectionMatrix(camera.combined);
	}

	/**
	 * Clear the screen and begin rendering.
	 */
	public static void begin() {
		// Clear the default framebuffer, then the main canvas framebuffer.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// The GL viewport matches the framebuffer size so that the 480x270 projection fills the
		// whole offscreen texture.
		Gdx.gl.glViewport(0, 0, fbo[0].getWidth(), fbo[0].getHeight());
		fbo[0].bind();
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		spriteBatch.begin();
		// Runs after spriteBatch.begin, so the program is active when setShader writes its
		// uniforms.
		resetToGlobalShader();
	}

	/**
	 * Flush rendered data.
	 */
	public static void end() {
		// Pending sprites must reach fbo[0] before it is unbound and read as a texture.
		spriteBatch.flush();
		FrameBuffer.unbind();
		int lastScreen = postProcess();
		HdpiUtils.glViewport(viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(),
				viewport.getScreenHeight());
		// The last shader in the stack is applied while the final image is scaled into the window
		// viewport.
		setShader(shaderStack.get(shaderStack.size() - 1));
		spriteBatch.draw(screen[lastScreen], 0, 0, WIDTH, HEIGHT);
		spriteBatch.end();
	}

	/**
	 * Pass i reads screen[i % 2] and writes fbo[(i + 1) % 2]. With the composite plus CRT stack,
	 * the encoder writes 0 to 1 and the decoder writes 1 to 0; two passes give index 0, and end
	 * draws screen[0] with CRT. With a single shader, no passes run and index 0 is returned.
	 */
	private static int postProcess() {
		int passes = 0;
		for (int i = 0; i < shaderStack.size() - 1; i++) {
			fbo[(i + 1) % 2].bind();
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			setShader(shaderStack.get(i));
			spriteBatch.draw(screen[i % 2], 0, 0, WIDTH, HEIGHT);
			spriteBatch.flush();
			FrameBuffer.unbind();
			passes++;
		}
		return passes % 2;
	}

	/**
	 * Detaches rendering from the main canvas framebuffer; rebindFbo returns to it.
	 */
	public static void unbindFbo() {
		FrameBuffer.unbind();
	}

	public static void rebindFbo() {
		fbo[0].bind();
	}

	// Window/viewport-related methods

	public static int getWindowWidth() {
		return viewport.getScreenWidth();
	}

	public static int getWindowHeight() {
		return viewport.getScreenHeight();
	}

	private static void resetCamera() {
		camera.position.x = Canvas.WIDTH / 2f;
		camera.position.y = Canvas.HEIGHT / 2f;
		camera.update();
	}

	public static Viewport getViewport() {
		return viewport;
	}

	public static void resetViewport() {
		HdpiUtils.glViewport(viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(),
				viewport.getScreenHeight());
	}

	public static SpriteBatch getSpriteBatch() {
		return spriteBatch;
	}

	/**
	 * Creates the framebuffers and associated texture regions used for accurate scaling to
	 * higher resolutions.
	 */
	public static void setupFrameBuffers() {
		GLFrameBuffer.clearAllFrameBuffers(Gdx.app);
		int canvasWidth;
		// In fullscreen the display mode width is used, because the window size may not yet match
		// the screen.
		if (Settings.get(Settings.Key.FULLSCREEN) != 0) {
			canvasWidth = Gdx.graphics.getDisplayMode().width;
		} else {
			canvasWidth = Gdx.graphics.getWidth();
		}
		boolean autoResolution = Settings.get(Settings.Key.RESOLUTION) == 0;
		int fboWidth, fboHeight;
		if (autoResolution) {
			int scaleFactor = 0;
			// Finds the smallest integer scale whose width reaches the canvas width: 1920 gives 4
			// (1920x1080), and 1366 gives 3 (1440x810).
			while (scaleFactor * WIDTH < canvasWidth) {
				scaleFactor++;
			}
			fboWidth = scaleFactor * WIDTH;
			fboHeight = scaleFactor * HEIGHT;
		} else {
			// A nonzero RESOLUTION is a fixed multiple, so 2 gives 960x540 whatever the window
			// size.
			int fixedResolution = Settings.get(Settings.Key.RESOLUTION);
			fboWidth = fixedResolution * WIDTH;
			fboHeight = fixedResolution * HEIGHT;
		}
		viewport = new FitViewport(WIDTH, HEIGHT, camera);
		// Old framebuffers are disposed before replacement, because resize calls this method on
		// every window change.
		if (fbo != null) {
			for (FrameBuffer old : fbo) {
				old.dispose();
			}
		}
		fbo = new FrameBuffer[2];
		for (int i = 0; i < fbo.length; i++) {
			GLFrameBuffer.FrameBufferBuilder builder = new GLFrameBuffer.FrameBufferBuilder(fboWidth, fboHeight);
			builder.addColorTextureAttachment(GL30.GL_RGB8, GL30.GL_RGB, GL30.GL_UNSIGNED_BYTE);
			fbo[i] = builder.build();
			// Linear minification smooths downscaling to the window, and nearest magnification
			// keeps pixels sharp when enlarging.
			fbo[i].getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Nearest);
			fbo[i].getColorBufferTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
		}
		screen = new TextureRegion[fbo.length];
		for (int i = 0; i < screen.length; i++) {
			screen[i] = new TextureRegion(fbo[i].getColorBufferTexture());
			// Framebuffer textures are stored bottom-up, so the regions are flipped vertically to
			// draw upright.
			screen[i].flip(false, true);
		}
		viewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	// Shader functionality

	/**
	 * Iterates through all the shader programs and prepends {@code #version 120} code to each. This works
	 * without modifying the shaders at all.
	 */
	public static void setupShaders() {
		// With pedantic off, setting a uniform that a shader lacks, such as u_globalTime, does not
		// throw.
		ShaderProgram.pedantic = false;
		ShaderProgram.prependVertexCode = "#version 120\n";
		ShaderProgram.prependFragmentCode = "#version 120\n";
		ShaderProgram.clearAllShaderPrograms(Gdx.app);
		if (shaders == null) {
			shaders = new EnumMap<>(ShaderType.class);
		} else {
			shaders.clear();
		}
		// The stack must be filled first, because alignToPixelGrid reads it for the GRID define.
		resetShaderStack();
		for (ShaderType shaderType : ShaderType.values()) {
			// The define is added after the prepended version line, which ShaderProgram places
			// first.
			String prefix = alignToPixelGrid() ? "#define GRID 1\n" : "";
			String vertex = Gdx.files.internal("shaders/" + shaderType.vertex).readString();
			String fragment = Gdx.files.internal("shaders/" + shaderType.fragment).readString();
			shaders.put(shaderType, new ShaderProgram(prefix + vertex, prefix + fragment));
			// A failed compile is only logged; the program is still stored and used.
			if (!shaders.get(shaderType).isCompiled()) {
				Game.log(String.valueOf(shaderType), shaders.get(shaderType).getLog());
			}
		}
		for (ShaderProgram program : shaders.values()) {
			program.begin();
			// Sets the projection once at setup; later projection changes go through the
			// SpriteBatch.
			program.setUniformMatrix("u_projTrans", camera.combined);
			program.end();
		}
	}

	/**
	 * Grid alignment is on when the chain contains CRT or PIXELATED, or when the resolution is
	 * fixed at 1x.
	 */
	public static boolean alignToPixelGrid() {
		return shaderStack.contains(ShaderType.CRT) || shaderStack.contains(ShaderType.PIXELATED) ||
				Settings.get(Settings.Key.RESOLUTION) == 1;
	}

	public static boolean useLinearFilter() {
		return Settings.get(Settings.Key.LINEARFILTER) == 1;
	}

	public static ShaderProgram getShader(ShaderType type) {
		return shaders.get(type);
	}

	public static void setShader(ShaderType shader) {
		ShaderProgram program = shaders.get(shader);
		spriteBatch.setShader(program);
		// u_resolution is the framebuffer size converted to back-buffer pixels, so it reflects the
		// scaled canvas rather than 480x270.
		program.setUniformf("u_resolution", HdpiUtils.toBackBufferX(fbo[0].getWidth()),
				HdpiUtils.toBackBufferY(fbo[0].getHeight()));
		program.setUniformf("u_globalTime", Game.getGlobalTime());
	}

	public static void setGlobalShader(ShaderType shader) {
		globalShader = shader;
		resetToGlobalShader();
	}

	public static void resetToGlobalShader() {
		setShader(globalShader);
	}

	/**
	 * To be called when the underlying window's width and/or height change.
	 */
	public static void resize(int width, int height) {
		// Framebuffers are rebuilt because the automatic scale depends on the window width.
		setupFrameBuffers();
		viewport.update(width, height);
		camera.update();
	}

	/**
	 * Set a shake effect.
	 *
	 * @param duration the number of frames the effect lasts for.
	 */
	public static void shake(int duration) {
		shake = duration;
	}

	// SpriteBatch delegation methods

	public static int getColor() {
		// Packs the batch's current tint into an RGBA8888 int.
		return Color.rgba8888(spriteBatch.getColor());
	}

	public static void setColor(float r, float g, float b, float a) {
		spriteBatch.setColor(r, g, b, a);
	}

	public static void setColor(Color color) {
		spriteBatch.setColor(color);
	}

	/**
	 * The opacity multiplies the colour's own alpha rather than replacing it.
	 */
	public static void setColor(int color, float opacity) {
		setColor(rgba8888(color, opacity));
	}

	public static void setColor(int color) {
		// Reuses the shared temporary colour to avoid allocating on each call.
		tempColor1.set(color);
		spriteBatch.setColor(tempColor1);
	}

	public static float toFloatBits(int color, float alpha) {
		tempColor1.set(color);
		// For example, 0xff0000ff with alpha 0.5 ends with a = 0.5, so the result is
		// half-transparent red.
		tempColor1.a *= alpha;
		return tempColor1.toFloatBits();
	}

	public static int rgba8888(int color, float alpha) {
		tempColor1.set(color);
		tempColor1.a *= alpha;
		return Color.rgba8888(tempColor1);
	}

	public static int lerpColor(int c1, int c2, double t) {
		tempColor1.set(c1);
		tempColor2.set(c2);
		// t = 0 returns c1, t = 1 returns c2, and 0.5 averages each channel.
		return Color.rgba8888(tempColor1.lerp(tempColor2, (float) t));
	}

	public static void setBlendFunction(int srcFunc, int dstFunc) {
		spriteBatch.setBlendFunction(srcFunc, dstFunc);
	}

	public static void resetBlending() {
		// Restores ordinary alpha blending after a custom setBlendFunction.
		spriteBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	public static void draw(Texture texture, float x, float y, float width, float height, int srcX, int srcY,
							int srcWidth, int srcHeight, float scale, float rotation) {
		int tw = texture.getWidth();
		int th = texture.getHeight();
		// The rotation origin is half the full texture size times scale, not half of width, and
		// scale is applied to the size with unit scale factors.
		spriteBatch.draw(texture, x, y, (tw * scale) / 2, (th * scale) / 2, width * scale, height * scale, 1, 1,
				rotation, srcX, srcY, srcWidth, srcHeight, false, false);
	}

	public static void draw(Texture texture, float x, float y, float width, float height, float scale, float rotation) {
		draw(texture, x, y, width, height, 0, 0, texture.getWidth(), texture.getHeight(), scale, rotation);
	}

	public static void draw(Texture texture, float x, float y) {
		draw(texture, x, y, texture.getWidth(), texture.getHeight(), 1, 0);
	}

	public static void draw(Texture texture, float x, float y, float scale) {
		draw(texture, x, y, texture.getWidth(), texture.getHeight(), scale, 0);
	}

	public static void draw(Texture texture, float x, float y, float width, float height) {
		draw(texture, x, y, width, height, 1, 0);
	}

	public static void draw(TextureRegion texture, float x, float y, float width, float height, float scale,
							float rotation) {
		int tw = texture.getRegionWidth();
		int th = texture.getRegionHeight();

		// Here scale goes to the batch as scaleX and scaleY, and the origin uses integer halves: a
		// region 15 wide gives an origin of 7.
		spriteBatch.draw(texture, x, y, tw / 2, th / 2, width, height, scale, scale, rotation);
	}

	public static void draw(TextureRegion texture, float x, float y) {
		draw(texture, x, y, texture.getRegionWidth(), texture.getRegionHeight(), 1, 0);
	}

	public static void draw(TextureRegion texture, float x, float y, float width, float height) {
		draw(texture, x, y, width, height, 1, 0);
	}

	public static void dispose() {
		// Releases the batch and clears the application's managed framebuffer and shader
		// registries.
		spriteBatch.dispose();
		GLFrameBuffer.clearAllFrameBuffers(Gdx.app);
		ShaderProgram.clearAllShaderPrograms(Gdx.app);
	}
}
