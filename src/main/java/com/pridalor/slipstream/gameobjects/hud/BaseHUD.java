/*
 * Holds the HUD state and drawing helpers shared by game modes. update runs once per frame. It
 * counts hudFrames, eases the speed-bar ratio, the shown speed and the action-line alpha toward
 * their targets, and advances the message and speech-bubble timers. The protected draw methods
 * paint that eased state together with live player and track data, using a five-colour PALETTE
 * whose first entry is a translucent backdrop. setMessage and showSpeechBubble start the two timed
 * pop-ups, which then run out on their own through update.
 */
package com.pridalor.slipstream.gameobjects.hud;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Controls;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Settings;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.cars.Car;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;

public class BaseHUD
{

	protected static final int SPEEDBAR_LENGTH = 18;
	protected static final int SPEEDBAR_COLOR_THRESHOLD = 3;
	protected static final int SPEEDBAR_DOT_WIDTH = 4;
	
	protected static final int FONT_SMALL = 1;
	protected static final int FONT_BIG = 0;
	protected static final int CHARACTER_TEXT_INTERVAL = 2;
	protected static final int SPEECH_CHARACTERS_PER_LINE = 22;
	/**
	 * RGBA8888 colours: entry 0 has alpha 0xCC for backdrops, entry 1 is plain text, and entries 2
	 * to 4 are cycled by the flashing texts.
	 */
	protected static final int[] PALETTE = {0x150D2BCC, 0xF9F4EAFF, 0x10EFC6FF, 0xEA27A9FF, 0x1884F7FF};
	/**
	 * Input bit values tested by drawInputs, with icons drawn left to right in this order.
	 */
	protected static final int[] KEYS = {32, 16, 4, 8};
	protected static final float MESSAGE_TIME  = 3.0f;
	protected static final float SPEECH_BUBBLE_ANIMATION = 0.25f;
	protected static final float SPEECH_BUBBLE_TIME = 5f;
	
	protected PlayerCar player;
	protected Road track;
	protected Vector2 smallbubble = new Vector2();
	protected Vector2 bigbubble = new Vector2();
	protected Color tmp = new Color();
	
	protected int hudFrames;
	private float ratioEasing, speedEasing, actionLinesAlpha;
	private float message_t;
	private float speechBubbleAnim;
	private float speechBubbleTime;
	
	private String messageText;
	private String speechBubbleName;
	private String speechBubbleText;
	private boolean metric;
	private boolean showSpeechBubble;
	private int speechBubblePicture;
	private int speechBubbleCaret;
	private int slipstreamMsgChars;
	
	public BaseHUD(PlayerCar player, Road track){
		this.player = player;
		this.track = track;
		// Units are read once, so later changes to the UNITS setting do not affect this HUD.
		this.metric = (Settings.get(Settings.Key.UNITS) == 0);
		// A message_t of 1 means no message is active.
		this.message_t = 1f;
	}
	
	public void update(float dt) {
		hudFrames += 1;
		
		// While the player is locked the bar follows the engine ratio, otherwise the speed ratio,
		// shaped by smoothLow.
		float ratio = Tween.smoothLow(0.0, 1.0, (double)((player.isLocked()) ? player.getEngineRatio() : player.getSpeedRatio()));
		float speed = player.getSpeed();
		
		// Each update closes dt*4 of the gap, about 6.7% at 60 fps, and snaps once within 0.01 so
		// the value settles exactly. A dt above 0.25 overshoots, hence the clamp at 1.
		ratioEasing += (ratio - ratioEasing) * dt *4f;
		if(Math.abs(ratio - ratioEasing) < 0.01) {
			ratioEasing = ratio;
		}
		if(ratioEasing > 1f) {
			ratioEasing = 1f;
		}
		
		speedEasing += (speed - speedEasing) * dt * 4f;
		if(Math.abs(speed - speedEasing) < 0.01) {
			speedEasing = speed;
		}
		
		// Action lines fade toward 1 while turbo is active and toward 0 otherwise, with the same
		// easing.
		float slipstreamAlpha = (player.isTurboActive()) ? 1 : 0;
		actionLinesAlpha += (slipstreamAlpha - actionLinesAlpha) * dt * 4f;
		if(Math.abs(slipstreamAlpha - actionLinesAlpha) < 0.01) {
			actionLinesAlpha = slipstreamAlpha;
		}
		
		message_t += (dt/MESSAGE_TIME);
		if(message_t > 1f) {
			message_t = 1f;
		}
		
		// The bubble grows over 0.25 s. Only once it is full does the text reveal and the 5 s hold
		// start; when the hold ends the flag clears and the else branch shrinks it over 0.25 s.
		if(showSpeechBubble) {
			speechBubbleAnim += dt/SPEECH_BUBBLE_ANIMATION;
			if(speechBubbleAnim > 1) {
				speechBubbleAnim = 1;
				// Counts game frames, not hudFrames, so one character appears on every second game
				// frame.
				if(Game.getFrameCount() % CHARACTER_TEXT_INTERVAL == 0 && speechBubbleCaret < speechBubbleText.length()) {
					speechBubbleCaret += 1;
				}
				speechBubbleTime += dt/SPEECH_BUBBLE_TIME;
				if(speechBubbleTime > 1 ) {
					showSpeechBubble = false;
					speechBubbleTime = 0f;
				}
			}
		} else {
			speechBubbleAnim -= dt/SPEECH_BUBBLE_ANIMATION;
			if(speechBubbleAnim < 0) {
				speechBubbleAnim = 0;
			}
		}
	}
	
	public void showSpeechBubble(int picture, String name, String text) {
		showSpeechBubble = true;
		// Calling again while a bubble is open restarts the text and the hold but keeps
		// speechBubbleAnim, so an open bubble does not grow again.
		speechBubbleTime = 0f;
		speechBubbleCaret = 0;
		speechBubbleName = name;
		speechBubblePicture = picture;
		// The stored text is already wrapped by FormatUtils, so the caret walks over the wrapped
		// string, line breaks included.
		speechBubbleText = FormatUtils.splitIntoLines(text, SPEECH_CHARACTERS_PER_LINE);
	}
	
	protected void drawBubbles() {
		Canvas.setColor(PALETTE[0]);
		Canvas.draw(Assets.bigbubble, bigbubble.x, bigbubble.y);
		Canvas.draw(Assets.smallbubble, smallbubble.x, smallbubble.y);
		Canvas.setColor(-1);
	}
	
	protected void drawSpeedBar(float x, float y) {
		// Lit dots are round(ratioEasing * 18), so 0.5 lights 9. The last 3 dots use PALETTE[3],
		// and unlit dots draw at 20% alpha.
		int limit = Math.round(ratioEasing * (float)SPEEDBAR_LENGTH);
		for(int i=0; i<SPEEDBAR_LENGTH; i++) {
			Canvas.setColor(Canvas.rgba8888(PALETTE[i < (SPEEDBAR_LENGTH - SPEEDBAR_COLOR_THRESHOLD) ? 2 : 3], (i < limit ? 1f : 0.2f)));
			Canvas.draw(Assets.speed_dot, x + SPEEDBAR_DOT_WIDTH * i, y);
		}
		Canvas.setColor(-1);
	}
	
	protected void drawSpeedText(float x, float y) {
		int spacing = 22;
		int font = 4;
		// A dim "888" is drawn first so that unlit digit segments show behind the zero-padded
		// speed.
		TextDraw.draw("888", x, y, font, Canvas.rgba8888(PALETTE[2], 0.25f), 1f, 8, 4, false);
		TextDraw.draw(String.format("%03d", formatSpeed(speedEasing)), x, y, font, PALETTE[2], 1f, 8, 4, false);
		TextDraw.draw((metric) ? "kmh" : "mph", x + spacing, y, FONT_SMALL, PALETTE[1], 1f, 8, 4, false);
	}
	
	protected void drawSlipstreamMessage(float x, float y) {
		String msg = "slipstream";
		// Letters earned are floor(level * 10): a level of 0.55 gives "slips". Without turbo the
		// count falls by at most one per frame, so the word erases letter by letter. With turbo
		// the whole word shows, changing colour every 4 frames.
		int countChars = (int) (player.getSlipstreamLevel() * msg.length());
		if(!player.isTurboActive()) {
			slipstreamMsgChars = Math.max(slipstreamMsgChars - 1, countChars);
			tmp.set(PALETTE[1]);
			tmp.a = 0.5f;
		} else {
			slipstreamMsgChars = msg.length();
			tmp.set(PALETTE[2 + ((hudFrames/4) % (PALETTE.length - 2))]);
		}
		if(slipstreamMsgChars > 0) {
			TextDraw.draw(msg.substring(0, slipstreamMsgChars), x, y, FONT_BIG, Color.rgba8888(tmp), 1f, 1f, 8, 4, false);
		}
	}
	
	protected void drawTime(String tag, double time, float x, float y) {
		int spacing = 120;
		// 75.456 s gives cents 45, seconds 15 and minutes 1, shown as "01:15:45". Minutes are
		// never wrapped at 60.
		int cents = (int)((time%1)*100.);
		int seconds = (int) (time%60.);
		int minutes = (int) (time/60.);
		TextDraw.draw(tag, x, y, FONT_SMALL, PALETTE[3], 1f, 8, 2, false);
		TextDraw.draw(String.format("%02d", minutes) + ":" + String.format("%02d",seconds) + ":" + String.format("%02d", cents), x + spacing, y, FONT_SMALL, PALETTE[1], 1f, 16, 2, false);
	}
	
	protected void drawRadar(float x, float y) {
		int size = 48;
		float xRange = 2300f;
		float zRange = 12000f;
		int blipSize = 2;
		Canvas.setColor(PALETTE[0]);
		Canvas.draw(Assets.hudblank, x, y, size, size);
		Canvas.setColor(PALETTE[3]);
		Canvas.draw(Assets.hudblank, x + size/2 - blipSize/2, y + size/2 - blipSize/2, blipSize, blipSize);
		Canvas.setColor(PALETTE[2]);
		// The 48 px square covers 2300 units of x and 12000 of z, centred on the player. A car
		// 3000 units ahead plots 3000/12000*48 = 12 px off centre. The player's own car and
		// inactive cars are skipped, and cars are placed by absolute x against the player's x.
		for(Car car : track.getCars()) {
			if(car == player || !car.isActive()) {
				continue;
			} else if(Math.abs(player.getZ() - car.getZ()) < zRange/2.0f) {
				if(Math.abs(player.getX() - car.getAbsoluteX()) < xRange/2.0f) {
					Canvas.draw(Assets.hudblank, (int)(x + size/2 - blipSize/2 + ((car.getAbsoluteX() - player.getX()) / xRange) * size), (int)(y + size/2 - blipSize/2 + ((car.getZ() - player.getZ()) / zRange) * size), blipSize, blipSize);
				}
			}
		}
		Canvas.setColor(-1);
	}

	protected void drawSpeechBubble() {
		// Nothing is drawn once the bubble has fully collapsed.
		if(speechBubbleAnim <= 0) {
			return;
		}
		int width = 200;
		int height = 68;
		int x = 240 - width/2;
		int y = 270 - height/2 - 8;
		int faceSize = 64;
		int faceMargin = 4;
		float lerp;
		// Opening uses bounceOut and closing uses bounceIn on the reversed value. lerp then fades
		// the face and text and slides the face in from 32 px left.
		if(showSpeechBubble) {
			lerp = Tween.bounceOut(0, 1, speechBubbleAnim);
		} else {
			lerp = Tween.bounceIn(1, 0, 1 - speechBubbleAnim);
		}
		Canvas.setColor(PALETTE[0]);
		// The backdrop's height scales with quadOut of the animation, and it is shifted up by half
		// that height so it grows out from y.
		Canvas.draw(Assets.hudblank, x, y - (Tween.quadOut(0, 1, speechBubbleAnim) * height/2.0f), width, Tween.quadOut(0, 1, speechBubbleAnim) * height);
		// Clamped because a colour alpha has to stay within 0 to 1.
		Canvas.setColor(1f, 1f, 1f, Math.max(0f, Math.min(1f, lerp)));
		Canvas.draw(Assets.characters[speechBubblePicture], x + faceMargin + Tween.quadOut(-32, 0, lerp), y - faceSize/2, faceSize, faceSize);
		Canvas.setColor(-1);
		TextDraw.draw(speechBubbleName, x + (faceMargin * 2) + faceSize, y + height/2 - 4, FONT_SMALL, PALETTE[3], 1f, lerp, 8, 2, false);
		TextDraw.draw(speechBubbleText.substring(0, speechBubbleCaret), x + (faceMargin * 2) + faceSize, y + height/2 - 2 - TextDraw.getLineHeight(FONT_SMALL), FONT_SMALL, PALETTE[1], 1f, lerp, 8, 2, false);
	}
	
	protected void drawActionLines() {
		if(actionLinesAlpha <= 0f) {
			return;
		}
		// Additive blending brightens the screen under the lines; resetting it afterwards returns
		// later draws to normal blending.
		Canvas.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
		Canvas.setColor(1f, 1f, 1f, actionLinesAlpha * 0.25f);
		Canvas.draw(Assets.action_lines[(hudFrames/4) % 2], 0, 0);
		Canvas.setColor(-1);
		Canvas.resetBlending();
	}
	
	protected void setMessage(String text) {
		message_t = 0f;
		messageText = text;
	}
	
	protected void drawMessage() {
		// Hidden at exactly 0 and at 1, so a message set after this frame's update first appears
		// on the next frame.
		if(message_t <= 0f || message_t >= 1f) {
			return;
		} else {
			float msgY = 16;
			tmp.set(PALETTE[2 + ((hudFrames/3) % (PALETTE.length - 2))]);
			// Rises from 16 px one side of (240, 135) to 16 px the other over MESSAGE_TIME (3 s),
			// with alpha from Tween.jump.
			TextDraw.draw(messageText, 240, 135 + Tween.quadOut(-msgY, msgY, message_t), FONT_BIG, Color.rgba8888(tmp.r, tmp.g, tmp.b, Tween.jump(0, 1, message_t)), 1f, 1, 1, false);
		}
	}

	private int formatSpeed(float speed) {
		// Treats speed as metres per second: 30 shows 108 km/h or 67 mph, truncated.
		speed *= (metric) ? 3.6f : 2.2369f;
		return (int)speed;
	}
	
	protected void drawInputs(int input, float x, float y, float width, float height) {
		int keySize = 16;
		
		Canvas.setColor(PALETTE[0]);
		Canvas.draw(Assets.hudblank, x, y, width, height);
		
		for(int i=0; i<KEYS.length; i++) {
			Canvas.setColor(1f, 1f, 1f, Controls.isPressed(input, KEYS[i]) ? 1f : 0.25f);
			// Slot i is centred at x + width/4 * (i + 0.5), so the four icons spread evenly, lit
			// when pressed and at 25% alpha otherwise.
			Canvas.draw(Assets.getKeyIcon(KEYS[i]), x + (width/KEYS.length) * (i + 0.5f) - keySize/2, y + height/2 - keySize/2, keySize, keySize);
		}
		Canvas.setColor(-1);
	}

}
