package com.pridalor.slipstream.gameobjects.hud;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Controls;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Settings;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.CarSupervisor;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.pridalor.slipstream.gameobjects.cars.Car;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.databases.Characters;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

import java.util.Collections;
import java.util.LinkedList;

/** The {@code Universal HUD} is the default HUD object used to render
 * all sort of in-game information for the player. It is responsible 
 * for drawing the text and images that are usually associated 
 * with the role.
 */

public class UniversalHUD implements CarSupervisor.RivalComms {
	
	//Elements that can be shown on HUD
	public static final int         SPEEDOMETER = 1;
	public static final int      ACTIONLINES = 1 << 1;
	public static final int      TEXT_MESSAGE = 1 << 2;
	public static final int        SLIPSTREAM_TEXT = 1 << 3;
	public static final int      RADAR = 1 << 4;
	public static final int      TIME_DISPLAY_STANDARD = 1 << 5;
	public static final int      TIME_DISPLAY_ALL_LAPS = 1 << 6;
	public static final int      POSITION_INDICATOR = 1 << 7;
	public static final int      RACE_INFO = 1 << 8;
	public static final int      TOUR_INFO = 1 << 9;
	public static final int      CANNONBALL_INFO = 1 << 10;
	public static final int      ELIMINATION_INFO = 1 << 11;
	public static final int      SPEECH_BUBBLES = 1 << 12;
	public static final int      ROAD_SIGNS = 1 << 13;
	public static final int      INPUT_DISPLAY = 1 << 14;
	
	//Groups of elements that usually appear together
	public static final int      BASIC_HUD_ELEMENTS = 
			SPEEDOMETER | ACTIONLINES | TEXT_MESSAGE | SLIPSTREAM_TEXT | RADAR;
	public static final int      GRAND_TOUR_ELEMENTS = 
			BASIC_HUD_ELEMENTS | TIME_DISPLAY_STANDARD | TOUR_INFO | SPEECH_BUBBLES | ROAD_SIGNS;
	public static final int      CANNONBALL_ELEMENTS =
			BASIC_HUD_ELEMENTS | TIME_DISPLAY_STANDARD | POSITION_INDICATOR | CANNONBALL_INFO | SPEECH_BUBBLES;
	public static final int      RACE_ELEMENTS = 
			BASIC_HUD_ELEMENTS | TIME_DISPLAY_STANDARD | POSITION_INDICATOR | RACE_INFO;
	public static final int      TIME_TRIAL_ELEMENTS = 
			SPEEDOMETER | ACTIONLINES | TEXT_MESSAGE | SLIPSTREAM_TEXT | TIME_DISPLAY_ALL_LAPS;
	public static final int      BATTLE_ROYALE_ELEMENTS = 
			BASIC_HUD_ELEMENTS | POSITION_INDICATOR | CANNONBALL_INFO | ELIMINATION_INFO | SPEECH_BUBBLES;
	public static final int      TUTORIAL_ELEMENTS = 
			BASIC_HUD_ELEMENTS | INPUT_DISPLAY;
	
	//The different layers of HUD elements
	public static final int DIEGETIC_LAYER = 0;
	public static final int HUD_LAYER = 1;
	public static final int PRIORITY_LAYER = 2;
	public static final int SUPER_PRIORITY_LAYER = 3;
	
	//Some constants that adjust the anchor points
	public static final short TOP_LEFT = 2;
	public static final short TOP_CENTER = 4;
	public static final short TOP_RIGHT = 8;
	public static final short MID_RIGHT = 16;
	public static final short BOTTOM_RIGHT = 32;
	public static final short BOTTOM_CENTER = 64;
	public static final short BOTTOM_LEFT = 128;
	public static final short MID_LEFT = 256;
	public static final short MID_CENTER = 512;
	
	//Default color palette
	public static final int PALETTE[] = {353184716, -101389569, 284149503, -366499329, 411367423};
	
	//Main HUD objects
	private PlayerCar player;
	private Road track;
	private UniversalClock masterClock;
	private UniversalClock.UnitClock playerClock;
	private TextMessage message;
	private SpeechBubble speechBubble;
	private RoadSigns roadSigns;
	private TimeDisplay timeDisplay;
	private PositionIndicator positionIndicator;
	private EliminationInfo eliminationInfo;
	
	//Booleans indicating minimal HUD format and single player
	private boolean minimal;
	private boolean singlePlayer;
	private boolean metric;
	private boolean showRivalSpeech;
	
	private int numberOfPlayers;
	
	private int frameCount;
	private int margin;
	
	private Rectangle bounds;
	private LinkedList<Element> elements;
	
	//##############################################################################################################
	//######################################## HUD elements section ################################################
	//##############################################################################################################
	
	private static abstract class Element implements Comparable<Element> {
		
		protected UniversalHUD parent;
		protected PlayerCar player;
		
		protected Rectangle rect;
		protected final short anchor;
		protected final int layer;
		
		public Element(UniversalHUD parent, short anchor, int layer) {
			this.parent = parent;
			this.player = parent.getPlayer();
			this.anchor = anchor;
			this.layer = layer;
			this.rect = new Rectangle();
		}
		
		/** Static layout mode */
		protected void setDimensions(int width, int height, int margin) {
			rect.width = width;
			rect.height = height;
			Rectangle bounds = parent.getBounds();
			// The anchor is tested as a bitmask, and the vertical and horizontal parts are
			// resolved separately. An anchor with no top or bottom bit is centred vertically; one
			// with no left or right bit is centred horizontally. Elements created with a zero size
			// therefore get rect.x and rect.y as the anchor point itself.
			if((anchor & (TOP_LEFT | TOP_CENTER | TOP_RIGHT)) != 0) {
				// The y axis grows upward: the top edge is bounds.y + bounds.height, so a
				// top-anchored rectangle is moved down by its own height plus the margin.
				rect.y = bounds.y + bounds.height - rect.height - margin;
			} else if ((anchor & (BOTTOM_LEFT | BOTTOM_CENTER | BOTTOM_RIGHT)) != 0) {
				rect.y = bounds.y + margin;
			} else {
				rect.y = bounds.y + bounds.height/2f - rect.height/2f;
			}
			if ((anchor & (TOP_LEFT | MID_LEFT | BOTTOM_LEFT)) != 0) {
				rect.x = bounds.x + margin;
			} else if ((anchor & (TOP_RIGHT | MID_RIGHT | BOTTOM_RIGHT)) != 0) {
				rect.x = bounds.x + bounds.width - rect.width - margin;
			} else {
				rect.x = bounds.x + bounds.width/2f - rect.width/2f;
			}
		}

		@Override
		public int compareTo(Element element) {
			// Ascending order of layer means lower layers are drawn first. Subtraction cannot
			// overflow because layers only range from 0 to 3.
			return layer - element.layer;
		}
		
		public void update(float dt) {}
		
		public abstract void draw(float alpha, int frames, float opacity);
		
	}
	
	/**---------------------------[Speedometer]------------------------------
	 * This is the default speedometer included in every HUD layout.
	 * It is visible at all times and shows the instant speed of the player
	 */
	private static class Speedometer extends Element {		
		
		private float speedBarEasing;
		private float speedTextEasing;
		
		public Speedometer(UniversalHUD parent) {
			super(parent, BOTTOM_RIGHT, HUD_LAYER);
			
			//layout the HUD
			if(parent.isMinimal()) {
				this.setDimensions(48, 24, parent.getMargin());
			} else {
				this.setDimensions(Assets.bigbubble.getRegionWidth(), 
					Assets.bigbubble.getRegionHeight(), parent.getMargin());
			}
		}
	
		@Override
		public void update(float dt) {
			// While the player is locked, the bar shows the engine ratio instead of the speed
			// ratio. Tween.smoothLow maps that value into the 0..1 range.
			float ratio = Tween.smoothLow(0, 1, player.isLocked() ? player.getEngineRatio() 
					: player.getSpeedRatio());
			float speed = player.getSpeed();
			//easing 1
			speedBarEasing += (ratio - speedBarEasing) * dt * 4;
			if(Math.abs(ratio - speedBarEasing) < 0.01) speedBarEasing = ratio;
			// The bar value is clamped to 1 so that Math.round(ratio * units) in drawSpeedBar
			// never lights more units than exist.
			if(speedBarEasing > 1) speedBarEasing = 1;
			
			//easing 2
			speedTextEasing += (speed - speedTextEasing) * dt * 4;
			if(Math.abs(speed - speedTextEasing) < 0.01) speedTextEasing = speed;
		}
		
		@Override
		public void draw(float alpha, int frames, float opacity) {
			Canvas.setColor(PALETTE[0], opacity);
			//draw the background for the speedometer
			Canvas.draw(parent.isMinimal() ? Assets.hudblank : Assets.bigbubble, rect.x, rect.y, rect.width, rect.height);
			
			Canvas.setColor(0xffffffff);
			if(parent.isMinimal()) {
				//draw minimal speed bar (10 units, last 2 highlighted)
				drawSpeedBar(speedBarEasing, rect.x + 2, rect.y + 2, 10, 2, opacity);
				//draw speed text
				drawSpeedText(speedTextEasing, rect.x + 4, rect.y + 12, opacity);
			} else {
				//draw normal speed bar (18 units, last 3 highlighted)
				drawSpeedBar(speedBarEasing, rect.x + 9, rect.y + 12, 18, 3, opacity);
				//draw speed text
				drawSpeedText(speedTextEasing, rect.x + 39, rect.y + 22, opacity);
			}
		}
		
		private void drawSpeedBar(float ratio, float x, float y, int units, int threshold, float opacity) {
			// For example, ratio 0.55 with 18 units gives limit 10, so units 0..9 are drawn at
			// full opacity and the rest at 0.2.
			int limit = Math.round(ratio * units);
			int unitWidth = 4;
			for(int i = 0; i < units; i++) {
				// The last `threshold` units use PALETTE[3] and all earlier units use PALETTE[2].
				// With 18 units and a threshold of 3, units 15..17 are highlighted.
				Canvas.setColor(PALETTE[i < units - threshold ? 2 : 3],
				    (i < limit ? 1 : 0.2f) * opacity);
				Canvas.draw(Assets.speed_dot, x + unitWidth * i, y);
			}
			Canvas.setColor(0xffffffff);
		}
		
		private void drawSpeedText(float value, float x, float y, float opacity) {
			final int spacing = 22;
			int font = 4;
			
			// A faint "888" is drawn first as an unlit backdrop at the same position. The real
			// digits are then drawn over it.
			TextDraw.draw("888", x, y, font, Canvas.rgba8888
			(PALETTE[2], opacity * 0.25f), 1, 8, 4, false);
			
			// %03d pads the value to three digits. A speed of 1000 or more in the chosen unit
			// would print four digits and overflow the backdrop.
			TextDraw.draw(String.format("%03d", formatSpeed(value)), x, y, 
					font, Canvas.rgba8888(PALETTE[2], opacity), 1, 8, 4, false);
			TextDraw.draw(parent.isMetric() ? "kmh" : "MPH", x + spacing, y, 1,
				Canvas.rgba8888(PALETTE[1], opacity), 1, 8, 4, false);
		
		}
		
		//Formats the instant speed to a human-readable number, based on units
		private int formatSpeed(float speed) {
			// The speed is assumed to be in metres per second: 3.6 converts to km/h and 2.2369
			// converts to mph. For example, 30 m/s shows as 108 km/h or 67 MPH. The cast truncates
			// the fraction.
			speed *= parent.isMetric() ? 3.6f : 2.2369f;
			return (int) speed;
		}
		
	}
	
	/**--------------------------[Action Lines]------------------------------
	 * This element displays animated action lines when the player is in
	 * turbo mode. It covers on the entire screen if there is one player,
	 * and half the screen when 2 are playing
	 */
	private static class ActionLines extends Element {
		
		private TextureRegion[] actionLines;
		private float lerp;
		
		public ActionLines(UniversalHUD parent) {
			super(parent, BOTTOM_LEFT, DIEGETIC_LAYER);
			
			// A split screen that is taller than it is wide is treated as the two-player layout.
			boolean twoPlayers = parent.getBounds().height > parent.getBounds().width;
			
			actionLines = new TextureRegion[Assets.action_lines.length];
			for(int i = 0; i < actionLines.length; i++) {
				Texture ref = Assets.action_lines[i];
				// For two players, only the middle half of each texture is used: it starts at a
				// quarter of the width and spans half of it, then is stretched over the narrower
				// viewport.
				actionLines[i] = new TextureRegion(ref, (twoPlayers ? ref.getWidth()/4 : 0), 0,
					ref.getWidth() / (twoPlayers ? 2 : 1), ref.getHeight());
			}
			
			//then do dynamic stretching
			this.setDimensions((int)parent.getBounds().width, (int) parent.getBounds().height, 0);
		}
		
		@Override
		public void update(float dt) {
			//fading the action lines in and out
			float slipstreamAlpha = player.isTurboActive() ? 1 : 0;
			lerp += (slipstreamAlpha - lerp) * dt * 4;
			if (Math.abs(slipstreamAlpha - lerp) < 0.01)
				lerp = slipstreamAlpha;
		}
		
		@Override
		public void draw(float alpha, int frames, float opacity) {
			if(opacity <= 0) return; //quick exit
			// Additive blending makes the lines brighten the scene. resetBlending below must
			// always follow, or later draws would stay additive.
			Canvas.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
			Canvas.setColor(1, 1, 1, lerp * 0.25f);
			// The two frames alternate every 4 frames. This needs at least two textures in
			// Assets.action_lines.
			Canvas.draw(actionLines[frames / 4 % 2], rect.x, rect.y, rect.width, rect.height);
			Canvas.setColor(0xffffffff);
			Canvas.resetBlending();
		}
		
	}
	
	/**--------------------------[Slipstream Text]----------------------------
	 * This element draws the word "slipstream" on the screen, and fills it below as
	 * the player's slipstream gauge fills up. Upon reaching the end of the word,
	 * the letters will cycle through the color palette during the activation.
	 */
	private static class SlipstreamText extends Element {
		
		private static final String TEXT = "slipstream";
		
		private Vector2 offsets;
		private int font;
		
		private int glyphs;
		
		public SlipstreamText(UniversalHUD parent) {
			super(parent, BOTTOM_RIGHT, HUD_LAYER);
			this.setDimensions(0, 0, 0);
			offsets = new Vector2();
			//layout settings for minimal mode
			if(parent.minimal) {
				offsets.set(-56, 30);
			} else {
				offsets.set(-82, 52);
			}
			font = parent.isMinimal() ? 1 : 0;
		}
		
		@Override
		public void draw(float alpha, int frames, float opacity) {
			// For example, a slipstream level of 0.45 gives 4 of the 10 letters.
			int countChars = (int) (player.getSlipstreamLevel() * TEXT.length());

			int color;
			//if the turbo is inactive, draw the current slipstream level
			if(!player.isTurboActive()) {
				// When the gauge drops, the visible letters shrink by one per draw call instead of
				// jumping down. When it rises, they jump up at once. Because glyphs also changes
				// here, this state advances per draw, not per update.
				glyphs = Math.max(glyphs - 1, countChars);
				color = Canvas.rgba8888(PALETTE[1], 0.5f);
			} else {	//else, draw the entire slipstream word in a cycling color
				glyphs = TEXT.length();
				// Cycles through PALETTE[2] up to PALETTE[4], skipping the first two entries,
				// changing every 4 frames.
				color = PALETTE[ frames / 4 % (PALETTE.length - 2) + 2 ];
			}
			if(glyphs > 0) 
				TextDraw.draw(TEXT.substring(0, glyphs), rect.x + offsets.x, rect.y + offsets.y, font, 
					Canvas.rgba8888(color, opacity), 1, 1, 8, 4, false);
		}
		
	}
	
	/**--------------------------[Text Message]-------------------------------
	 * This element can be used to display semi-transparent messages on the screen.
	 * The messages are usually stage/lap/race-related, and are displayed for 3 seconds
	 * before fading away.
	 */
	private static class TextMessage extends Element {
		
		public static final float DURATION = 3f; 
		
		private float messageTime;
		private float arcSize;
		private String messageText;
		
		private int rivalHash;
		private int font;
		
		public TextMessage(UniversalHUD parent) {
			
			super(parent, MID_CENTER, SUPER_PRIORITY_LAYER);
			//arcSize is the offset (in pixels) that the text will travel during its lifetime.
			this.setDimensions(0, 0, 0);
			// The text travels from -arcSize to +arcSize over its lifetime. For example, bounds
			// 480 wide gives an arc of 16 pixels.
			arcSize = parent.getBounds().width / 30f;
			// Starting at 1 means no message is shown until setMessage resets the timer.
			messageTime = 1;
			font = parent.isMinimal() ? 1 : 0;
			// This hash is taken as a baseline, so only rival results that arrive after
			// construction trigger a message.
			rivalHash = parent.getPlayerClock().getRivalResultsHash();
		}
		
		// Displays a new message. 
		public void setMessage(String text) {
			messageTime = 0;
			messageText = text;
		}
		
		@Override
		public void update(float dt) {
			// messageTime is normalised to 0..1 over DURATION seconds and clamped at 1, where
			// draw() stops showing the message.
			messageTime += dt / DURATION;
			if(messageTime > 1) messageTime = 1;
			int currentHash = parent.getPlayerClock().getRivalResultsHash();
			// A change in the rival results hash is treated as a new rival result and replaces any
			// message currently showing.
			if(currentHash != rivalHash) {
				rivalHash = currentHash;
				setMessage(parent.getPlayerClock().getLastRivalResult() ? "You Win" : "Rival Wins");
			}
		}
		
		@Override
		public void draw(float alpha, int frames, float opacity) {
			// Returns early when messageText may still be null (time 1), or when the message has
			// just been set and not yet updated (time 0).
			if(messageTime <= 0 || messageTime >= 1) return;
			// cycle through color palette during animation
			int color = PALETTE[frames / 3 % (PALETTE.length - 2) + 2];
			TextDraw.draw(messageText, rect.x, rect.y + Tween.quadOut(-arcSize, arcSize, messageTime), font,
			  Canvas.rgba8888(color, Tween.jump(0, 1, messageTime)), 1, 1, 1, false);
		}

	}
	
	/**--------------------------[Speech Bubble]---------------------------
	 * This element displays a speech bubble that typewrites a given message
	 * in order to communicate with the player. Each message disappears
	 * after some time passes.
	 */
	private static class SpeechBubble extends Element {
		
		private static final float ANIMATION_LENGTH = 0.25f;
		private static final float STAYING_TIME = 4f;
		private static final int FONT = 1;
		private static final int PORTRAIT_SIZE = 64;
		private static final int PORTRAIT_MARGIN = 4;
		private static final int CHARACTERS_PER_LINE = 22;
		private static final int TEXT_INTERVAL = 2;
		
		private String name;
		private StringBuilder text;
		
		private boolean show;
		private int frameCounter;
		private float animationTimer;
		private float stayingTimer;
		private int picture;
		private int characterLimit;
		
		public SpeechBubble(UniversalHUD parent) {
			super(parent, TOP_CENTER, PRIORITY_LAYER);
			//dimensions for bubble
			this.setDimensions(200, 68, parent.getMargin());
			text = new StringBuilder();;
		}
		
		@Override
		public void update(float dt) {
			// frameCounter counts update calls, so text reveals one character every TEXT_INTERVAL
			// updates, not draws.
			frameCounter ++;
			//if we are showing a message
			if(show) {
				//zoom in to full scale
				animationTimer += dt / ANIMATION_LENGTH;
				// Characters are revealed and the staying time runs only after the zoom-in
				// finishes. The total time on screen is therefore about ANIMATION_LENGTH plus
				// STAYING_TIME.
				if(animationTimer > 1) {
					animationTimer = 1;
					//ticking the character display
					if(frameCounter % TEXT_INTERVAL == 0 && characterLimit < text.length()) 
						characterLimit++;
					//showing message
					stayingTimer += dt / STAYING_TIME;
					if(stayingTimer > 1) {
						show = false;
						stayingTimer = 0;
					}
				}
			} else {
				//zooming out to 0 size
				animationTimer -= dt / ANIMATION_LENGTH;
				if(animationTimer < 0) animationTimer = 0;
			}
		}
		
		@Override
		public void draw(float alpha, int frames, float opacity) {
			
			if(animationTimer <= 0) return; //quick exit
			
			float lerp;
			if(show) {
				lerp = Tween.bounceOut(0, 1, animationTimer);
			} else {
				// On the way out, animationTimer counts down from 1 to 0, so 1 - animationTimer
				// drives bounceIn from 1 to 0.
				lerp = Tween.bounceIn(1, 0, 1 - animationTimer);
			}
			//drawing background container
			Canvas.setColor(PALETTE[0]);
			// The background grows from its vertical centre: its height scales from 0 to
			// rect.height while its bottom edge moves down by half that amount.
			Canvas.draw(Assets.hudblank, rect.x, rect.y + rect.height/2 - 
			   Tween.quadOut(0, 1, animationTimer) * rect.height/2, rect.width,
				 Tween.quadOut(0, 1, animationTimer) * rect.height);
			//drawing portrait
			Canvas.setColor(1, 1, 1, Math.max(0, Math.min(1, lerp)));
			Canvas.draw(Assets.characters[picture], rect.x + PORTRAIT_MARGIN + Tween.quadOut(-PORTRAIT_SIZE/2 , 0, lerp),
					rect.y + rect.height/2 - PORTRAIT_SIZE/2, PORTRAIT_SIZE, PORTRAIT_SIZE);
			
			//drawing text
			Canvas.setColor(0xffffffff);
			TextDraw.draw(name, rect.x + PORTRAIT_MARGIN*2 + PORTRAIT_SIZE,
				rect.y + rect.height - PORTRAIT_MARGIN, FONT, PALETTE[3], 1, lerp, 8, 2, false);
			// characterLimit never exceeds text.length(), because showSpeechBubble resets it to 0
			// and update only increments it below the length.
			TextDraw.draw(text.substring(0, characterLimit), rect.x + PORTRAIT_MARGIN*2 + PORTRAIT_SIZE,
					rect.y + rect.height - TextDraw.getLineHeight(FONT) - PORTRAIT_MARGIN/2, FONT, PALETTE[1], 1, lerp, 8, 2, false);
			
		}
		
		public void showSpeechBubble(int picture, String name, String text) {
			show = true;
			stayingTimer = 0;
			characterLimit = 0;
			this.name = name;
			this.text.setLength(0);
			this.text.append(FormatUtils.splitIntoLines(text, CHARACTERS_PER_LINE));
			this.picture = picture;
		}
		
	}
	
	/**---------------------------[Time Display]-------------------------------
	 * This element displays all current time-related information,
	 * in a format that can contain multiple lines.
	 * The standard mode will only show current lap and total circuit time.
	 * The "AllLaps" version shows times for as many laps as needed, and compares
	 * them to the best times achieved for that track.
	 */
	private static class TimeDisplay extends Element {
		
		private static final float LAP_BLINK_TIME = 4f;
		
		private StringBuilder sb;
		private int tabSize;
		private int lineHeight;
		private double bestLap;
		private double bestTime;
		
		private boolean allLapsMode;
		
		public TimeDisplay(UniversalHUD parent, boolean allLaps) {
			
			super(parent, TOP_LEFT, HUD_LAYER);
			this.setDimensions(0, 0, parent.getMargin());
			sb = new StringBuilder();
			this.tabSize = parent.isMinimal() ? 72 : 100;
			this.lineHeight = parent.isMinimal() ? 10 : 14;
			this.allLapsMode = allLaps;
		}
		
		//Store the best per-lap and total comparison
		public void setBestTimes(double lap, double time) {
			bestLap = lap;
			bestTime = time;
		}
		
		@Override
		public void draw(float alpha, int frames, float opacity) {
			UniversalClock.UnitClock clock = parent.getPlayerClock();
			//index of the line being drawn
			int lineIndex = 0; 
			if(allLapsMode) {
				//Drawing times for all completed laps
				for(int i = 0; i < clock.getPrevTimes().size(); i++) {
					//blinking the last lap for the lap_blink_time duration
					if(i == clock.getPrevTimes().size() - 1 && clock.getCurrentLapTime() < LAP_BLINK_TIME 
							&& clock.getCurrentLap() > 0 && ((frames / 3) % 2 == 0)) {
						lineIndex ++;
					} else {	//drawing the saved time 
						double time = clock.getPrevTimes().get(i);
						drawTime("lap "+(i+1), time, rect.x, 
							rect.y - lineIndex * lineHeight, tabSize, opacity);
						// A positive delta, meaning slower than the best lap, is drawn in red with
						// a "+" sign. Zero or negative is drawn in green.
						double delta = time - bestLap;
						TextDraw.draw("(" + (delta > 0? "+":"") + FormatUtils.formatSeconds(delta) + ")",
								rect.x + tabSize + 2, rect.y - lineIndex * lineHeight, 1, 
								Canvas.rgba8888(delta > 0 ? 0xf70e35ff : 0x0ef77fff, opacity), 1, 8, 2, false);
						lineIndex++;
					}
				}
			}
			// In standard mode, right after a lap or stage change, the last lap time blinks
			// instead of the running lap. The condition on lap or stage greater than 0 stops this
			// from happening at the very start.
			if(!allLapsMode && clock.getCurrentLapTime() < LAP_BLINK_TIME && 
				(clock.getCurrentLap() > 0 || clock.getCurrentStage() > 0)) {
				//blinking the last lap for the LAP_BLINK_TIME duration
				if((frames / 3) % 2 == 0)	//drawing the saved time
					drawTime("lap", clock.getLastLapTime(), rect.x, rect.y - lineIndex*lineHeight, tabSize, opacity);
				lineIndex++;
			} else if(clock.isRunning() || clock.getTotalElapsedTime() == 0) {
				//drawing current lap
				drawTime("lap", clock.getCurrentLapTime(), rect.x, rect.y - lineIndex++ * lineHeight, tabSize, opacity);
			}
			//drawing the total time
			drawTime("time", clock.getTotalElapsedTime(), rect.x, rect.y - lineIndex * lineHeight, tabSize, opacity);
	
			//if the clock is stopped, drawing the comparison between total and best total times
			if(allLapsMode && !clock.isRunning() && clock.getTotalElapsedTime() > 0) {
				double time = clock.getTotalElapsedTime();
				double delta = time - bestTime;
				TextDraw.draw("(" + (delta > 0? "+":"") + FormatUtils.formatSeconds(delta) + ")",
						rect.x + tabSize + 2, rect.y - lineIndex * lineHeight, 1, 
						Canvas.rgba8888(delta > 0 ? 0xf70e35ff : 0x0ef77fff, opacity), 1, 8, 2, false);
			}
		}
		
		private void drawTime(String tag, double time, float x, float y, float tab, float opacity) {
			int font = 1;
				//formatting time to show as minutes, seconds, hundredths
			int cents = (int) ((time % 1)*100);
			int seconds = (int) (time % 60);
			int minutes =  (int) (time / 60);
			sb.setLength(0);
			sb.append(String.format("%02d", minutes)).append(":")
				.append(String.format("%02d", seconds)).append(":")
				.append(String.format("%02d", cents));
			TextDraw.draw(tag, x, y, font, Canvas.rgba8888(PALETTE[3], opacity), 1, 8, 2, false);
			TextDraw.draw(sb.toString(), x + tab, y, font, Canvas.rgba8888(PALETTE[1], opacity), 1, 16, 2, false);
		}
		
	}
	
	/**---------------------------[Road Signs]-----------------------------
	 * Draws the entry and exit signs when entering a new stage.
	 * The signs are raised and lowered with a bouncing animation.
	 */
	private static class RoadSigns extends Element {
		
		private static final float ANIMATION = 0.75f;
		
		private boolean show;
		private float animationTime;
		private String left;
		private String right;
		
		public RoadSigns(UniversalHUD parent) {
			super(parent, TOP_CENTER, DIEGETIC_LAYER);
			this.setDimensions(Assets.signs.getWidth(), Assets.signs.getHeight(), 0);
			// Starting at 1 keeps the signs hidden and not animating until setShow is called.
			animationTime = 1;
		}
		
		@Override
		public void update(float dt) {
			// animationTime runs from 0 to 1 over 0.75 seconds and restarts on each setShow call,
			// whether the signs are being shown or hidden.
			animationTime += dt / ANIMATION;
			if(animationTime > 1) animationTime = 1;
		}
		
		@Override
		public void draw(float alpha, int frames, float opacity) {
			// Hidden signs are skipped only after the lowering animation has finished.
			if(!show && animationTime >= 1) return; //quick exit
			final float textX = 64;
			final float textY = 34;
			// The sign starts offset by its own height, which puts it off the top, and bounces
			// down to a 32-pixel offset. Hiding plays the same motion in reverse.
			float easing = Tween.bounceOut(Assets.signs.getHeight(), 32f, show ? animationTime : 1 - animationTime);
			int font = 0;
			Canvas.draw(Assets.signs, rect.x, rect.y + easing);
			TextDraw.draw(left, rect.x + textX, rect.y + textY + easing, font, -35, 1, 8, 4, false);
			TextDraw.draw(right, rect.x + Assets.signs.getWidth() - textX, rect.y + textY + easing, font, -35, 1, 16, 4, false);
		}
		
		public void setShow(boolean signs) {
			show = signs;
			animationTime = 0;
		}
		
		public void setText(String left, String right) {
			this.left = left;
			this.right = right;
		}
		
	}
	
	/**---------------------------[Radar]----------------------------------
	 * This element shows the nearby traffic through a mini-map.
	 * It only shows the player, and the cars that are close to the player's 
	 * current track position.
	 */
	private static class Radar extends Element {
		
		public Radar(UniversalHUD parent) {
			super(parent, BOTTOM_LEFT, HUD_LAYER);
			// The radar always uses a fixed 48x48 size and a margin of 16, regardless of minimal
			// mode.
			this.setDimensions(48, 48, 16);
		}
		
		@Override
		public void draw(float alpha, int frames, float opacity) {
			float range = 4500; //maximum visibility range
			//bg
			Canvas.setColor(PALETTE[0], opacity);
			Canvas.draw(Assets.hudblank, rect.x, rect.y, rect.width, rect.height);
			
			for(Car c : parent.getTrack().getCars()) {
				//filtering out inactive cars and extremely distant ones
				if(!c.isActive()) continue;
				// Cars are compared by their centres: lapZ plus half the collision length. The
				// modular distance allows for the lap wrapping around. Only cars within half the
				// range on both axes are drawn.
				if(parent.getTrack().getModularDistance(player.getLapZ() + player.getCollisionLength() / 2,
					c.getLapZ() + c.getCollisionLength() / 2) < range/2f && 
					Math.abs(player.getX() - c.getAbsoluteX()) < range/2f ) {
					//calculating position dot in mini-map
					float vx = (float)(c.getAbsoluteX(alpha) - player.getX(alpha)) / range;
					float vy = (float)(c.getLapZ(alpha) + c.getCollisionLength() / 2f -
						(player.getLapZ(alpha) + player.getCollisionLength() / 2f)) / range;
					// The player is also in the track's car list and is drawn in the highlight
					// colour.
					Canvas.setColor(c == player ? PALETTE[3] : PALETTE[2], opacity);
					Canvas.draw(Assets.hudblank, 
						Math.round(rect.x + rect.width / 2f + vx * rect.width - 1), 
						Math.round(rect.y + rect.height / 2f + vy * rect.height - 1), 2, 2);
				}
			}
			Canvas.setColor(0xffffffff);
		}
		
	}
	
	/**----------------------------[Position Indicator]----------------------
	 * This element shows the current race position of the player. 
	 * It remains hidden until the player's position changes.
	 */
	private static class PositionIndicator extends Element {
		
		private static final float DURATION = 3;
		
		private float timer;
		private float offsetY;
		
		public PositionIndicator(UniversalHUD parent) {
			super(parent, MID_CENTER, PRIORITY_LAYER);
			this.setDimensions(0, 0, 0);
			offsetY = parent.isMinimal() ? -8 : -16;
			timer = 1;
		}
		
		public void show() {
			timer = 0;
		}
		
		@Override
		public void update(float dt) {
			timer += dt / DURATION;
			if(timer > 1) timer = 1;
		}
		
		@Override
		public void draw(float alpha, int frames, float opacity) {
			if(timer >= 1) return;
			// Race positions are zero-based in the clock, so 1 is added for display.
			int position = parent.getPlayerClock().getRacePosition() + 1;
			TextDraw.draw(position + FormatUtils.getOrdinal(position), rect.x, rect.y + offsetY, 1, 
				Canvas.rgba8888(0xffffffff, Tween.quadIn(1, 0, timer)), 1, 1, 1, false);
		}
		
	}
	
	/**------------------------------[Info Box]------------------------------
	 * This element displays all types of race-related information on the
	 * screen. It adjusts the displayed information according to the game mode
	 * and the UI being used. The available modes are Cannonball Run, Grand Tour
	 * and Race.
	 */
	private static class InfoBox extends Element {
		
		public static final byte CURRENT_LAP = 1;
		public static final byte CURRENT_STAGE = 2;
		public static final byte RACE_POSITION = 4;
		public static final byte REMAINING_TIME = 8;
		public static final byte TRACK_NAME = 16;
		
		//Groups of components to use in each game mode
		public static final byte GRANDTOUR_ELEMENTS = CURRENT_STAGE | REMAINING_TIME | TRACK_NAME;
		public static final byte CANNONBALL_ELEMENTS = CURRENT_STAGE | RACE_POSITION | 
				TRACK_NAME;
		public static final byte RACE_ELEMENTS = CURRENT_LAP | RACE_POSITION;
		
		public static final float TRANSITION_TIME = 0.5f;
		
		private StringBuilder[] values;
		private Vector2[] offsets;
		private int[] fonts;
		private int[] aligns;
		private float transition;
		private float opacity;
		
		private String trackName;
		private final byte elementsToShow;
		
		public InfoBox(UniversalHUD parent, byte elements) {
			super(parent, TOP_RIGHT, HUD_LAYER);
			//layout the box
			if(parent.isMinimal()) {
				this.setDimensions(32, 24, parent.getMargin());
			} else {
				this.setDimensions(Assets.smallbubble.getRegionWidth(),
					Assets.smallbubble.getRegionHeight(), parent.getMargin());
			}
			boolean minimal = parent.isMinimal();
			// The track name line is always dropped in minimal layout, whatever was requested.
			if(minimal) elements = (byte) (elements & ~TRACK_NAME);
			this.elementsToShow = elements;
			trackName = "";
			
			//initializing the offsets
			final int lines = 5;
			this.offsets = new Vector2[lines];
			values = new StringBuilder[lines];
			fonts = new int[lines];
			aligns = new int[lines];
			for(int i = 0; i < lines; i++) {
				offsets[i] = new Vector2();
				values[i] = new StringBuilder();
			}
			offsets[0].set(0, minimal ? 5 : 8);			fonts[0] = 1; aligns[0] = 1;
			offsets[1].set(minimal ? 0 : -2, minimal ? 6 : 8);		fonts[1] = 1; aligns[1] = 1;
			offsets[2].set(0, -5);						fonts[2] = 0; aligns[2] = 1;
			offsets[3].set(minimal ? 0 : 2, -5);		fonts[3] = minimal ? 0 : 2;  aligns[3] = 1;
			// Line 4 (the track name) is placed near the right edge and uses alignment 16. The
			// other lines use alignment 1.
			offsets[4].set(rect.width/2 + (minimal? 0 : -8), minimal ? -17 : -25);	fonts[4] = 1; aligns[4] = 16;
		}
		
		@Override
		public void update(float dt) {
			for(StringBuilder s : values) s.setLength(0);
			UniversalClock.UnitClock clock = parent.getPlayerClock();
			
			if(!parent.isMinimal()) values[0].append("[#").
				append(Integer.toHexString(Canvas.rgba8888(PALETTE[3], opacity))).append("]lap[] ");
			values[0].append(clock.getCurrentLap() + 1).append("/").append(clock.getTotalLaps());
			
			values[1].append("[#").
				append(Integer.toHexString(Canvas.rgba8888(PALETTE[3], opacity)));
			if(!parent.isMinimal()) values[1].append("]stage[] ");
			else values[1].append("]stg[] ");
			values[1].append(clock.getCurrentStage() + 1);
			
			int position = clock.getRacePosition() + 1;
			values[2].append(position).append(FormatUtils.getOrdinal(position));
			values[3].append((int) Math.max(0, clock.getAvailableTime()));
			values[4].append("[#").append(Integer.toHexString(Canvas.rgba8888(PALETTE[2], opacity))).
					append("]").append(trackName).append("[]");
			//transitioning between track names (half the transition time each way)
			if(!trackName.equals(TrackLoader.getTrackName(clock.getCurrentTrack()))) {
				// When the name changes, the old name fades out over half of TRANSITION_TIME. It
				// then swaps and fades back in, clamped at 1. transition is not clamped below 0
				// before the swap.
				transition -= dt / (TRANSITION_TIME / 2);
				if(transition < 0) {
					trackName = TrackLoader.getTrackName(clock.getCurrentTrack());
				}
			} else {
				transition += dt / (TRANSITION_TIME / 2);
				if(transition > 1) transition = 1;
			}
		}
		
		@Override
		public void draw(float alpha, int frames, float opacity) {
			this.opacity = opacity;
			Canvas.setColor(PALETTE[0], opacity);
			//draw the background for the bubble - only if it is not minimal
			Canvas.draw(parent.isMinimal() ? Assets.hudblank : Assets.smallbubble,
				rect.x, rect.y, rect.width, rect.height);
			Canvas.setColor(0xffffffff);
			for(int i = 0; i < values.length; i++) {
				// Line i is shown when bit (1 << i) is set. This ties each value slot, in order,
				// to CURRENT_LAP, CURRENT_STAGE, RACE_POSITION, REMAINING_TIME and TRACK_NAME.
				if((elementsToShow & (1 << i)) != 0) {
					TextDraw.draw(values[i].toString(), rect.x + rect.width/2f + offsets[i].x,
						rect.y + rect.height/2f + offsets[i].y, fonts[i], Canvas.rgba8888(PALETTE[1], opacity),
						1, i == 4 ? transition : 1, aligns[i], 1, false);
				}
			}
		}
	}
	
	/**-------------------------------[Input Display]-------------------
	 * This element can be used to show player input in the main viewport. 
	 * It only appears for the Tutorial mode, although it can be included in
	 * any HUD layout without much issue.
	 */
	private static class InputDisplay extends Element {
		
		/**
		 * These are the input bit masks passed to Controls.isPressed and Assets.getKeyIcon. Each
		 * one gets a quarter of the box width.
		 */
		private static final int KEYS[] = { 32, 16, 4, 8 };
		
		private int input;
		
		public InputDisplay(UniversalHUD parent) {
			super(parent, TOP_CENTER, HUD_LAYER);
			this.setDimensions(96, 24, 8);
		}
		
		@Override
		public void update(float dt) {
			input = Game.getControls().pollAll();
		}
		
		@Override
		public void draw(float alpha, int frames, float opacity) {
			int keySize = 16;
			Canvas.setColor(PALETTE[0]);
			Canvas.draw(Assets.hudblank, rect.x, rect.y, rect.width, rect.height);
			for(int i = 0; i < KEYS.length; i++) {
				Canvas.setColor(1, 1, 1, Controls.isPressed(input, KEYS[i]) ? 1 : 0.25f);
				Canvas.draw(Assets.getKeyIcon(KEYS[i]), rect.x + rect.width / KEYS.length * (i + 0.5f) - keySize / 2,
					rect.y + rect.height / 2f - keySize / 2, keySize, keySize);
			}
			Canvas.setColor(0xffffffff);
		}
		
	}
	
	/**------------------------------[Elimination Info]-------------------------
	 * This element shows the current number of cars in the race, along with the
	 * distance to the next car, in a human-readble format. Only appears for 
	 * Battle Royale.
	 */
	private static class EliminationInfo extends Element {
		
		private int carsInRace;
		private long distanceToNext;
		private StringBuilder[] sb;
		private int bigFont;
		private int smallFont;
		private boolean minimal;
		
		public EliminationInfo(UniversalHUD parent) {
			super(parent, TOP_LEFT, HUD_LAYER);
			this.setDimensions(0, 0, parent.getMargin());;
			this.minimal = parent.isMinimal();
			bigFont = minimal ? 0 : 2;
			smallFont = 1;
			sb = new StringBuilder[2];
			for(int i = 0; i < sb.length; i++)
				sb[i] = new StringBuilder();
		}
		
		public void updateInfo(int carsInRace, long distanceToNext) {
			this.carsInRace = carsInRace;
			this.distanceToNext = distanceToNext;
		}
		
		@Override
		public void draw(float alpha, int frames, float opacity) {
			for(StringBuilder s : sb) s.setLength(0);
			if(minimal) {
				sb[0].append("[#").append(Integer.toHexString(Canvas.rgba8888(PALETTE[3], opacity)))
					.append("]").append(carsInRace).append("[] Cars");
				sb[1].append("Dist: ").append(FormatUtils.formatDistance(distanceToNext, parent.isMetric()));
			} else {
				sb[0].append("[#").append(Integer.toHexString(Canvas.rgba8888(PALETTE[3], opacity)))
						.append("]").append(carsInRace).append("[] Cars Remain");
				sb[1].append("Distance to Next Car: ").
						append(FormatUtils.formatDistance(distanceToNext, parent.isMetric()));
			}
			TextDraw.draw(sb[0].toString(), rect.x, rect.y, bigFont, Canvas.rgba8888(0xffffffff, opacity),
				1, 1, 8, 2, false);
			TextDraw.draw(sb[1].toString(), rect.x, rect.y - (minimal ? 12 : 18), smallFont, 
				Canvas.rgba8888(0xffffffff, opacity), 1, 1, 8, 2, false);
		}
		
	}
	
	//##############################################################################################################
	//######################################## Constructor and main methods ########################################
	//##############################################################################################################
	
	/** 
	 * Creates a new HUD object and attaches it to the given player. Also takes references to the track
	 * and the clock. The HUD layout is configured by calling <code>setElements(int)</code>.
	 * @param player The player these elements are bound to
	 * @param track The track currently being driven
	 * @param clock The current run clock (used for monitoring the player progress)
	 * @param bounds Rectangle defining the playable area of the screen
	 * @param numberOfPlayers The number of players currently playing the game
	 */
	public UniversalHUD(PlayerCar player, Road track, UniversalClock clock, Rectangle bounds, int numberOfPlayers) {
		this(player, track, clock, bounds.x, bounds.y, bounds.width, bounds.height, numberOfPlayers);
	}
	
	/** 
	 * Creates a new HUD object and attaches it to the given player. Also takes references to the track
	 * and the clock. The HUD layout is configured by calling <code>setElements(int)</code>.
	 * @param player The player these elements are bound to
	 * @param track The track currently being driven
	 * @param clock The current run clock (used for monitoring the player progress)
	 * @param x x-coordinate of the playable area on the screen
	 * @param y y-coordinate of the playable area on the screen
	 * @param width width of the playable area on the screen
	 * @param height height of the playable area on the screen
	 * @param numberOfPlayers The number of players currently playing the game
	 */
	public UniversalHUD(PlayerCar player, Road track, UniversalClock clock, float x, float y, float width, float height, int numberOfPlayers) {
		this.player = player;
		this.track = track;
		this.masterClock = clock;
		this.playerClock = clock.getClock(player);
		this.bounds = new Rectangle(x, y, width, height);
		this.numberOfPlayers = numberOfPlayers;
		// Three or more players switch every element to the compact layout. The margin, fonts and
		// offsets all change with this flag.
		this.minimal = numberOfPlayers > 2;
		this.singlePlayer = numberOfPlayers == 1;
		// A UNITS setting of 0 means metric; any other value means imperial.
		this.metric = Settings.get(Settings.Key.UNITS) == 0;
		this.showRivalSpeech = Settings.get(Settings.Key.RIVALMESSAGES) == 1;
		this.margin =  minimal ? 4 : 8;
		this.elements = new LinkedList<>();
	}
	
	/** 
	 * Sets the elements contained in the HUD for display, using the defined static constants. 
	 * Replaces any previously defined elements. A slightly different layout will be used when
	 * the HUD is shared by more than two players at the same time.
	 */
	public void setElements(int flags) {
		// Fields such as message, timeDisplay and speechBubble are only reassigned when their flag
		// is set. Clearing the list does not null them, so an earlier element can still receive
		// calls after being replaced.
		elements.clear();
		if((flags & SPEEDOMETER) != 0) {
			elements.add(new Speedometer(this));
		}
		if((flags & ACTIONLINES) != 0) {
			elements.add(new ActionLines(this));
		}
		if((flags & TEXT_MESSAGE) != 0) {
			message = new TextMessage(this);
			elements.add(message);
		}
		if((flags & SLIPSTREAM_TEXT) != 0) {
			elements.add(new SlipstreamText(this));
		}
		// The radar is added only when there is exactly one player, even if the flag is set.
		if((flags & RADAR) != 0 && singlePlayer) {
			elements.add(new Radar(this));
		}
		if((flags & TIME_DISPLAY_STANDARD) != 0) {
			elements.add(new TimeDisplay(this, false));
		}
		if((flags & TIME_DISPLAY_ALL_LAPS) != 0) {
			timeDisplay = new TimeDisplay(this, true);
			elements.add(timeDisplay);
		}
		if((flags & TOUR_INFO) != 0) {
			elements.add(new InfoBox(this, InfoBox.GRANDTOUR_ELEMENTS));
		}
		if((flags & RACE_INFO) != 0) {
			elements.add(new InfoBox(this, InfoBox.RACE_ELEMENTS));
		}
		if((flags & CANNONBALL_INFO) != 0) {
			elements.add(new InfoBox(this, InfoBox.CANNONBALL_ELEMENTS));
		}
		if((flags & ELIMINATION_INFO) != 0) {
			eliminationInfo = new EliminationInfo(this);
			elements.add(eliminationInfo);
		}
		if((flags & POSITION_INDICATOR) != 0) {
			positionIndicator = new PositionIndicator(this);
			elements.add(positionIndicator);
		}
		if((flags & SPEECH_BUBBLES) != 0) {
			speechBubble = new SpeechBubble(this);
			// These positions are hard-coded screen coordinates rather than derived from bounds.
			// With two or more players the bubble is centred at x = 240, and with three or more it
			// is also centred at y = 135.
			if(numberOfPlayers >= 2) speechBubble.rect.x = 240f - speechBubble.rect.width/2;
			if(numberOfPlayers >= 3) speechBubble.rect.y = 135f - speechBubble.rect.height/2;
			elements.add(speechBubble);
		}
		if((flags & ROAD_SIGNS) != 0) {
			roadSigns = new RoadSigns(this);
			elements.add(roadSigns);
		}
		if((flags & INPUT_DISPLAY) != 0) {
			elements.add(new InputDisplay(this));
		}
		//sorting the elements in order of drawing
		Collections.sort(elements);
	}
	
	/**
	 * Calls update() in each individual element
	 * @param dt The time elapsed between two frames
	 */
	public void update(float dt) {
		frameCount++;
		for(Element e : elements) {
			e.update(dt);
		}
	}
	
	/**
	 * Calls draw() in each individual element, in drawing order
	 * @param alpha race interpolation alpha
	 * @param opacity opacity of the elements
	 */
	public void draw(float alpha, float opacity) {
	
		for(Element e : elements) {
			e.draw(alpha, frameCount, opacity);
		}
		
	}
	
	/** Displays a new text message to indicate the player has just entered a new lap.
	 */
	public void lapCompleted(int lap) {
		// The lap and stage arguments are zero-based and are made one-based before comparing with
		// the totals.
		lap ++;
		SoundPlayer.playSound(11);
		if(message != null) {
			if(lap == playerClock.getTotalLaps()) {
				 message.setMessage("final lap");
			} else { 
				message.setMessage(lap + FormatUtils.getOrdinal(lap) + " lap");
			}
		}
	}
	
	/**
	 * Indicates a position status change for the player
	 */
	public void positionChanged() {
		if(positionIndicator != null)
			positionIndicator.show();
	}
	
	/** Displays a new text message to indicate the player has just entered a new stage. */
	public void stageCompleted(int stage) {
		stage ++;
		SoundPlayer.playSound(11);
		if(message != null) {
			if(stage == playerClock.getTotalStages()) {
				message.setMessage("final stage");
			} else {
				message.setMessage(stage + FormatUtils.getOrdinal(stage) + " stage");
			}
		}
	}
	
	/** Displays a text message to indicate a new checkpoint has been reached. */
	public void checkpoint() {
		SoundPlayer.playSound(11);
		if(message != null)
			message.setMessage("time extended");
	}
	
	/** Shows or hides the road signs
	 */
	public void setShowSigns(boolean show) {
		if(roadSigns != null)
			roadSigns.setShow(show);
	}
	
	/** Sets the text for the current road signs
	 */
	public void setSignText(String left, String right) {
		if(roadSigns != null)
			roadSigns.setText(left, right);
	}
	
	/** Refreshes the saved best time to display on the HUD
	 */
	public void refreshBestTimes() {
		if(timeDisplay != null) {
			// The best times are read for the track of player index 0, whichever player this HUD
			// belongs to.
			int track = masterClock.getPlayerTrack(0);
			timeDisplay.setBestTimes(masterClock.getBestLapTime(track), masterClock.getBestTrackTime(track));
		}
	}
	
	/** Sets the new values for distance to next car and cars in race. Used for Battle Royale only.
	 */
	public void updateEliminationInfo(int carsInRace, long distanceToNext) {
		// eliminationInfo is only created when ELIMINATION_INFO was passed to setElements. Unlike
		// the other notifiers, this call has no null check, so it throws if that flag was not set.
		eliminationInfo.updateInfo(carsInRace, distanceToNext);
	}
	
	//------------------------------------------------------------------------------------------
	//-------------------------------[RivalComms Interface Methods]-----------------------------
	//------------------------------------------------------------------------------------------
	
	/** Activates the Speech Bubble with the start quote of the rival that just started.
	 */
	@Override
	public void rivalStarted(Characters.RivalCharacter c) {
		SoundPlayer.playSound(4);
		if(speechBubble != null && showRivalSpeech) {
			speechBubble.showSpeechBubble(c.picture, c.name, c.startQuote);
		}
	}

	/** Triggers an update in Speech Bubble message whenever a rival changes position
	 * relative to the player
	 */
	@Override
	public void positionChange(boolean playerPassed, Characters.RivalCharacter c) {
		if(speechBubble != null && showRivalSpeech)
			speechBubble.showSpeechBubble(c.picture, c.name, playerPassed ? c.gettingPassedQuote : c.passingQuote);
	}

	/** Shows win/loss message on Speech Bubble when a rival finishes
	 */
	@Override
	public void rivalFinished(boolean playerWins, Characters.RivalCharacter c) {
		if(speechBubble != null && showRivalSpeech)
			speechBubble.showSpeechBubble(c.picture, c.name, playerWins ? c.loseQuote : c.winQuote);
	}
	
	
	public PlayerCar getPlayer() {
		return player;
	}

	public Road getTrack() {
		return track;
	}

	public UniversalClock.UnitClock getPlayerClock() {
		return playerClock;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public boolean isMinimal() {
		return minimal;
	}

	public boolean isMetric() {
		return metric;
	}

	public int getMargin() {
		return margin;
	}
	
}
