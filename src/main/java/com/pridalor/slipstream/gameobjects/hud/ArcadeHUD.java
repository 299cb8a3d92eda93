/*
 * Draws the arcade-mode heads-up display on top of BaseHUD and receives rival events from Traffic
 * through the RivalComms callbacks. Each update first advances the base timers. It then eases two
 * 0-to-1 timers, one for the track-name crossfade and one for the fork-sign slide, raises a win or
 * loss message when the clock's rival-results hash changes, and restarts the crossfade when the
 * current track's name changes. draw paints layers in a fixed order, so later items cover earlier
 * ones, and setShowSigns and setSignText drive the fork sign between frames.
 */
package com.pridalor.slipstream.gameobjects.hud;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Settings;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.Traffic;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.clocks.ArcadeClock;
import com.pridalor.slipstream.gameobjects.databases.Characters;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.badlogic.gdx.math.Vector2;

public class ArcadeHUD extends BaseHUD implements Traffic.RivalComms
{
	
	private static final int FONT_SIGNS = 0;
	private static final float BLINK_TIMEOUT = 3.0f;
	private static final float NAME_TRANSITION_TIME = 2.0f;
	private static final float SIGN_TIME = 0.75f;
	
	private ArcadeClock clock;
	
	private float name_t, sign_t;
	private Vector2 forkSign;
	private boolean showSigns;

	private int rivalHash;
	
	private String prevTrackName;
	private String currentTrackName;
	private String leftSignText;
	private String rightSignText;

	
	public ArcadeHUD(PlayerCar player, Road track, ArcadeClock clock) {
		super(player, track);
		this.clock = clock;
		// Centres the sign on x = 240, half of the 480 width that the bubble positions below are
		// measured against.
		forkSign = new Vector2(240 - Assets.signs.getWidth()/2, 270);
		smallbubble.set(480 - Assets.smallbubble.getRegionWidth() - 8, 270 - Assets.smallbubble.getRegionHeight() - 8);
		bigbubble.set(480 - Assets.bigbubble.getRegionWidth() - 8, 8);
		// Starting both timers at 1 marks their transitions as finished, so nothing animates at
		// first and hidden signs are not drawn.
		name_t = 1f;
		sign_t = 1f;
		// Seeding the hash keeps results that existed before this HUD was built from raising a
		// message on the first update.
		rivalHash = clock.getRivalsResultsHash();

		prevTrackName = "";
		currentTrackName = "";
	}
	
	@Override
	public void update(float dt) {
		super.update(dt);
		name_t += (dt/NAME_TRANSITION_TIME);
		if(name_t > 1f) {
			name_t = 1f;
		}

		sign_t += dt/SIGN_TIME;
		if(sign_t > 1f) {
			sign_t = 1f;
		}
		
		// a changed hash means a new rival result came in
		if(clock.getRivalsResultsHash() != rivalHash) {
			rivalHash = clock.getRivalsResultsHash();
			setMessage((clock.getLastRivalResult()) ? "You Win" : "Rival Wins");
		}
		
		// When the clock reaches a track with a different name, the old name is kept and name_t
		// restarts at 0, so draw fades the old name out while the new one fades in over
		// NAME_TRANSITION_TIME (2 s).
		if(!currentTrackName.equals(track.getName(clock.getCurrentTrack()))) {
			name_t = 0f;
			prevTrackName = currentTrackName;
			currentTrackName = track.getName(clock.getCurrentTrack());
		}
		
	}
	
	public void draw(float alpha) {
		drawActionLines();
		drawSigns();
		drawBubbles();
		drawRadar(16, 16);	
		drawSpeedBar(bigbubble.x + 9, bigbubble.y + 12);
		drawSpeedText(bigbubble.x + 39, bigbubble.y + 22);
		drawSlipstreamMessage(bigbubble.x + 24, bigbubble.y + 44);
		// Alpha and the extra parameter follow quadOut from 0 to 1 here and from 1 to 0 on the
		// next line, so both names share one spot and crossfade.
		TextDraw.draw(currentTrackName, smallbubble.x + Assets.smallbubble.getRegionWidth(), smallbubble.y - 2, FONT_SMALL, Canvas.rgba8888(PALETTE[2], Tween.quadOut(0.0,1.0,name_t)), 1f, Tween.quadOut(0.0, 1.0, name_t), 16, 2, false);
		TextDraw.draw(prevTrackName, smallbubble.x + Assets.smallbubble.getRegionWidth(), smallbubble.y - 2, FONT_SMALL, Canvas.rgba8888(PALETTE[2], Tween.quadOut(1.0,0.0,name_t)), 1f, Tween.quadOut(1.0, 0.0, name_t), 16, 2, false);
		drawRemainingTime(smallbubble.x + 31f, smallbubble.y + 19f);
		drawTime("total time", clock.getElapsedTime(), 8, 262);
		// For the first BLINK_TIMEOUT (3 s) of any stage after stage 0, while the clock runs, the
		// previous stage's time blinks in place of the running one: hudFrames/3 % 2 shows it for 3
		// frames and hides it for 3.
		if(clock.isRunning() && clock.getStageTime() < BLINK_TIMEOUT && clock.getCurrentStage() > 0) {
			if((hudFrames/3) % 2 == 0) {
				drawTime("stage time", clock.getLastStageTime(), 8, 248);
			}
		} else {
			drawTime("stage time", clock.getStageTime(), 8, 248);
		}
		
		// With this setting at 0 the rival callbacks still set up bubbles and update still
		// animates them; only drawing is skipped.
		if(Settings.get(Settings.Key.RIVALMESSAGES) != 0) {
			drawSpeechBubble();
		}
		drawMessage();
	}
	
	public void checkpoint() {
		setMessage("time extended");
	}
	
	public void setShowSigns(boolean signs) {
		showSigns = signs;
		// Restarting sign_t on both show and hide makes drawSigns play the slide in the new
		// direction.
		sign_t = 0f;
	}
	
	public void setSignText(String left, String right) {
		leftSignText = left;
		rightSignText = right;
	}

	private void drawSigns()
	{
		// Still drawn after hiding until sign_t reaches 1, so the slide-out finishes on screen.
		if(showSigns || sign_t < 1f)
		{
			float textX = 64;
			float textY = 34;
			// Shown, the offset bounces from 0 to -(height - 32) and rests there; hiding runs the
			// same curve backwards to 0, where the sign sits at y 270.
			float easing = Tween.bounceOut(0, -Assets.signs.getHeight() + 32, showSigns ? sign_t : 1f - sign_t);
			Canvas.draw(Assets.signs, forkSign.x, forkSign.y + easing);
			TextDraw.draw(leftSignText, forkSign.x + textX, forkSign.y + textY + easing, FONT_SIGNS, -18, 1f, 8, 4, false);
			TextDraw.draw(rightSignText, forkSign.x + Assets.signs.getWidth() - textX, forkSign.y + textY + easing, FONT_SIGNS, -18, 1f, 16, 4, false);
		}
	}
	
	private void drawRemainingTime(float x, float y) {
		int font = 2;
		// Truncated to whole seconds and zero-padded: 7.9 s shows "07", and 120.5 s shows "120".
		TextDraw.draw(String.format("%02d", (int) clock.getRemainingTime()), x, y, font, PALETTE[1], 1f, 1, 1, false);
	}

	@Override
	public void rivalStarted(Characters.RivalCharacter rival) {
		SoundPlayer.playSound(4);
		showSpeechBubble(rival.picture, rival.name, rival.startQuote);
	}
	
	@Override
	public void positionChange(boolean playerPassed, Characters.RivalCharacter rival) {
		// Being passed by the player picks gettingPassedQuote; the rival overtaking picks
		// passingQuote.
		showSpeechBubble(rival.picture, rival.name, (playerPassed) ? rival.gettingPassedQuote : rival.passingQuote);
	}

	@Override
	public void rivalFinished(boolean playerWins, Characters.RivalCharacter rival) {
		// A player win shows the rival's loseQuote, otherwise its winQuote.
		showSpeechBubble(rival.picture, rival.name, (playerWins) ? rival.loseQuote : rival.winQuote);
	}

}
