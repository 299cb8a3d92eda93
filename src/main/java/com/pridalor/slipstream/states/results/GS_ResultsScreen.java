package com.pridalor.slipstream.states.results;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Controls;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.GameState;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.FormatUtils;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.MusicPlayer;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.pridalor.slipstream.utils.menu.MenuView;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Base class for the different result screens.
 */
public class GS_ResultsScreen extends GameState {
	
	//Public constants
	public static final int[] PALETTE = {
		0x111218DD, 0xFFFFFFFF, MenuView.PALETTE[2], MenuView.PALETTE[3]
	};
	
	//Protected constants
	protected static final int SCROLL_INTERVAL = 8;
	protected static final int SCORE_SCREEN_SIZE = 10;
	protected static final int LEFT_MARGIN = 8;
	protected static final int RIGHT_MARGIN = 8;
	protected static final int TOP_MARGIN = 22;
	
	//Game data
	protected GameData info;
	protected final int numberOfPlayers;
	protected final boolean singlePlayer;
	private ArrayList<PodiumEntry> podium;
	
	//Page transition values
	private int exitButtons;
	private int pageButtons;
	private int page; //current page
	private int nextPage; //page we're animating into
	private int pageLimit;
	private final float transitionTime;
	
	//Scroll values
	private int scroll;
	private int scrollTimer;
	private int scrollInterval;
	private int scrollLimit;
	
	//Control flags
	private boolean resetScroll;
	private boolean allowPageChanges;
	private boolean allowScrolling;
	private boolean allowExit;
	
	//Utility
	private int frameCount;
	private float transition_t; //page change progress indicator
	private float wait_t;
	private float waitTime;
	private boolean inTransition;
	private boolean nextScreen;
	
	/**Simple data structure to hold podium info.**/
	private static final class PodiumEntry implements Comparable<PodiumEntry>{
		
		public String name;
		
		public int position;
		public int color;
		public int model;
		public int character;
		
		public String extraInfoLabel;
		public String extraInfoData;
		
		@Override
		public int compareTo(PodiumEntry other) {
			// Ascending by finishing position, so 1st place sorts first. Positions are small, so
			// the subtraction cannot overflow.
			return this.position - other.position;
		}
	}
	
	/**
	 * Create a new results/score screen.
	 * @param info  the gamedata.
	 * @param transitionTime  duration of page change animations, in seconds.
	 */
	public GS_ResultsScreen(GameData info, float transitionTime) {
		this.info = info;
		numberOfPlayers = info.getNumberOfPlayers();
		singlePlayer = numberOfPlayers == 1;
		
		podium = new ArrayList<>();
		
		this.transitionTime = transitionTime;
		
		//Defaults
		waitTime = 3;
		
		pageLimit = 1;
		allowPageChanges = false;
		pageButtons = 1;
		
		allowExit = false;
		exitButtons = 2;
		
		scrollInterval = SCROLL_INTERVAL;
		allowScrolling = false;
		resetScroll = false;
		
		nextScreen = false;
	}
	
	///////////// GENERAL FUNCTIONS /////////////
	/**
	 * Adds an entry to the podium table.
	 * @param name  driver name.
	 * @param character  character portrait index.
	 * @param model  model index.
	 * @param color  color index.
	 * @param position  finishing position.
	 * @param extraInfoLabel  optional label to add some extra context to the entry.
	 * @param extraInfoData  data for said label.
	 */
	protected void addToPodium(String name, int character, int model, int color, int position, String extraInfoLabel, Object extraInfoData) {
		PodiumEntry p = new PodiumEntry();
		p.name = name;
		p.character = character;
		p.model = model;
		p.color = color;
		p.position = position;
		p.extraInfoLabel = extraInfoLabel;
		// A null argument becomes the text "null" here, not a null field.
		p.extraInfoData = String.valueOf(extraInfoData); //preconvert the input to a string for speed
		podium.add(p);
		// Re-sorting after every add keeps index i equal to the i-th finisher, which drawPodium
		// relies on. Collections.sort is stable, so tied positions keep their insertion order.
		Collections.sort(podium);
	}
	
	/**Plays the score screen song.**/
	protected void startMusic() {
		startMusic(MusicPlayer.SONG_SCORE_SCREEN);
	}
	
	/**Clears the playlist and plays the given song.**/
	protected void startMusic(int song) {
		MusicPlayer.stop(true);
		MusicPlayer.clearPlaylist();
		MusicPlayer.addToList(song);
		MusicPlayer.play();
	}
	
	protected void stopMusic() {
		MusicPlayer.fadeOut();
	}
	
	///////////// FLAG SETTERS /////////////
	/**Sets whether the results screen can be exited or not.**/
	protected void setAllowExit(boolean allowExit) {
		this.allowExit = allowExit;
	}
	
	/**Sets which buttons can be used to exit the results screen.**/
	protected void setExitButtons(int flags) {
		exitButtons = flags;
	}
	
	/**Sets whether to allow the user to change pages over multiple screens.**/
	protected void setAllowPageChanges(boolean allowPageChanges) {
		this.allowPageChanges = allowPageChanges;
	}
	
	/**Sets which buttons can be used to change pages.**/
	public void setPageButtons(int flags) {
		pageButtons = flags;
	}
	
	/**Sets whether to reset the current scroll position to 0 after a page change.**/
	protected void setResetScroll(boolean resetScroll) {
		this.resetScroll = resetScroll;
	}
	
	/**Sets whether to allow the user to scroll over lines that don't fit on a single page.**/
	protected void setAllowScrolling(boolean allowScrolling) {
		this.allowScrolling = allowScrolling;
	}
	
	/**Sets the maximum scroll position value.**/
	protected void setScrollLimit(int scrollLimit) {
		// Keeping the limit non-negative keeps the clamp range in setScroll valid.
		this.scrollLimit = Math.max(0, scrollLimit);
	}
	
	/**Sets the amount of pages the results screen has.**/
	protected void setPageLimit(int pageLimit) {
		this.pageLimit = pageLimit;
	}
	
	/**Sets the time (in seconds) the results screen waits before the wait is considered over.**/
	protected void setWaitTime(float waitTime) {
		this.waitTime = waitTime;
		// Restarts the wait from zero.
		this.wait_t = 0;
	}
	
	/**Whether the results screen is done and the next screen should be shown.**/
	protected boolean goToNextScreen() {
		return nextScreen;
	}

	///////////// GAME LOOP ///////////////
	@Override
	public void initialize() {
		Assets.load(Assets.Pack.MENU);
	}
	
	@Override
	protected void inputEvent(int key, boolean pressed) {
		
		if(!pressed) return; //nothing else to do here
		
		if(allowPageChanges) {
			// Keys are bit flags, so a single press can match both the page and exit masks and
			// trigger both.
			if((key & pageButtons) != 0) {
				SoundPlayer.playSound(2);
				inTransition = true;
				// Wraps back to page 0 after the last page. pageLimit must be at least 1, or the
				// modulo throws.
				nextPage = (page + 1) % pageLimit;
			}
		}
		
		if(allowExit) {
			if((key & exitButtons) != 0) {
				SoundPlayer.playSound(0);
				Curtains.close();
				MusicPlayer.fadeOut();
				// Scrolling and paging stop while the curtains close.
				setAllowScrolling(false);
				setAllowPageChanges(false);
				nextScreen = true;
			}
		}
		
		
	}
	
	@Override
	public void handleInput(int input) {
		
		// After an exit is accepted, all further input is ignored.
		if(!nextScreen) {
			getInputEvents(input);
			// Only one direction is applied per frame, and bit 128 takes precedence over 64.
			if(Controls.isPressed(input, 128)) {
				scroll(-1);
			} else if(Controls.isPressed(input, 64)) {
				scroll(1);
			}
		}
	}
	
	@Override
	public void update(float dt) {
		
		//Commons
		if(transitionTime <= 0) { //instant transition
			if(inTransition) { //leaving current page, jump to next page instantly
				inTransition = false;
				page = nextPage;
				// -1 means no page change is pending.
				nextPage = -1;
			}
		} else {
			if(inTransition) {
				// transition_t runs from 1 down to 0 over the first half of transitionTime, then
				// back up to 1 over the second half. For example, transitionTime 0.5 at dt 1/60
				// gives 15 frames each way. It starts at 0, so the first page animates in.
				transition_t -= dt / (transitionTime / 2);
				if(transition_t <= 0) { //transition out is over, update references
					transition_t = 0;
					inTransition = false;
					page = nextPage;
					nextPage = -1;
					if(resetScroll) setScroll(0);
				}
			} else {
				transition_t += dt / (transitionTime / 2);
				if(transition_t >= 1) { //transition in is over, animation is done
					transition_t = 1;
				}
			}
		}
		
		// This timer counts frames, not seconds.
		scrollTimer--;
		if(scrollTimer < 0) scrollTimer = 0;
		
		if(waitTime > 0) { //wait for waitTime seconds
			// wait_t goes from 0 to 1 over waitTime seconds; the default of 3 ends after 3 s. A
			// waitTime of 0 or less ends the wait at once.
			wait_t += dt / waitTime;
			if(wait_t >= 1) {
				wait_t = 1;
			}
		} else {
			wait_t = 1;
		}

		frameCount++;
	}
	
	/**Scrolls the screen**/
	protected void scroll(int change) {
		if(allowScrolling) {
			// While a direction is held, scroll moves one step every scrollInterval frames (8 by
			// default). The delay restarts even when the move is clamped at a limit.
			if(scrollTimer <= 0) {
				scroll += change;
				if(scroll < 0) { //lower limit
					scroll = 0;
				} else if(scroll > scrollLimit) { //upper limit
					scroll = scrollLimit;
				} else {
					// Sound plays only when the result lies inside the limits; a clamped move
					// stays silent.
					SoundPlayer.playSound(1); //scroll was successful, give auditory feedback
				}
				scrollTimer = scrollInterval;
			}
		}
	}
	
	/**Scrolls the screen directly**/
	protected void setScroll(int scroll) {
		this.scroll = Math.max(0, Math.min(scrollLimit, scroll));
	}
	
	protected int getScroll() {
		return scroll;
	}
	
	protected int getPage() {
		return page;
	}
	
	protected int getNextPage() {
		return nextPage;
	}
	
	protected int getFrameCount() {
		return frameCount;
	}
	
	protected float getTransitionLerp() {
		return transition_t;
	}
	
	protected boolean isWaitOver() {
		// Exact equality holds because wait_t is clamped to exactly 1.
		return wait_t == 1;
	}
	
	@Override
	public void draw(float alpha) {}
	
	/**Draws a podium, with entries sorted by their finishing position.**/
	protected void drawPodium(float lerp) {
		
		int cardWidth = 96;
		int portraitSize = 64;
		// With a single player the portrait is hidden, so the card shrinks by its height: 148 - 64
		// = 84.
		int cardHeight = (singlePlayer ? 148 - portraitSize : 148);
		
		int carSize = 96;
		
		// Integer division, so 4 players step -16 per place and 3 players step -21. Each later
		// place sits lower.
		int cardSlope = -64 / numberOfPlayers;
		
		// Centres the stepped row of cards around y = 135. With 4 players and height 148: 135 - 74
		// + 32 = 93, so the first card lands at 93 - 8 = 85.
		float refY = 135 - cardHeight / 2f - (cardSlope * numberOfPlayers) / 2f;
		// The 480-wide screen is split evenly, giving 120 per card with 4 players.
		float sliceSize = 480f / numberOfPlayers;
		
		for(int i = 0; i < numberOfPlayers; i++) {
			
			// The podium must hold at least numberOfPlayers entries by the time this is drawn.
			PodiumEntry p = podium.get(i);
			
			float cardX = (i + 0.5f) * sliceSize;
			float cardY = refY + (i + 0.5f) * cardSlope;
			
			int positionColor = Canvas.rgba8888(
				(p.position == 1 ? Canvas.lerpColor(MenuView.PALETTE[2], MenuView.PALETTE[3], (float)Math.sin(Game.getGlobalTime() * 8) / 2 + 0.5f) : 0xFFFFFFFF),
				Math.min(lerp, 1)
			);
			
			//Card
			Canvas.setColor(PALETTE[0]);
			// The card grows from its vertical centre as lerp goes from 0 to 1.
			Canvas.draw(Assets.blank, cardX - cardWidth / 2, cardY + (0.5f - lerp / 2) * cardHeight, cardWidth, cardHeight * lerp);
			Canvas.setColor(1, 1, 1, Math.min(lerp, 1));
			
			//Character
			if(!singlePlayer) Canvas.draw(Assets.characters[p.character], cardX - portraitSize / 2 * lerp, cardY + cardHeight - portraitSize - 18, portraitSize * lerp, portraitSize);
			
			//Car
			drawCar(p.model, p.color, (int)(getFrameCount() / Tween.linear(1, 8, lerp)), cardX + -lerp / 2 * carSize, cardY + 32, carSize * lerp, carSize / 2, false, 0);
			
			//Name
			Canvas.setColor(0xFFFFFFFF);
			TextDraw.draw(FormatUtils.limitCharsTo(p.name, 12), cardX, cardY + cardHeight - 6, 1, MenuView.PALETTE[3], 1, lerp, 1, 2, false);
			
			//Position
			TextDraw.draw(p.position + FormatUtils.getOrdinal(p.position), cardX, cardY + 16, 2, positionColor, lerp, 1, 1, 4, false);
			
			//Extra info
			String extraInfoLabel = (p.extraInfoLabel == null ? "" : p.extraInfoLabel);
			String extraInfoData = (p.extraInfoData == null ? "" : p.extraInfoData);
			TextDraw.draw("[#" + Integer.toHexString(MenuView.PALETTE[3]) + "]" + extraInfoLabel + "[] " + extraInfoData, cardX, cardY + 4, 1, 0xFFFFFFFF, 1, lerp, 1, 4, false);
		}
		
		drawTitle("PLAYER RESULTS", lerp);
		
	}
	
	/**Draws a car turntable on the given position with the given size.**/
	protected void drawCar(int model, int color, int frame, float x, float y, float width, float height, boolean background, int margin) {
		if(background) {
			final int c = Canvas.getColor();
			Canvas.setColor(PALETTE[0]);
			Canvas.draw(Assets.blank, x, y, width + margin * 2, height + margin * 2);
			Canvas.setColor(c);
		}
		// Assumes each turntable has at least 16 frames.
		Canvas.draw(Assets.turntables[model][color][frame % 16], x + margin, y + margin, width, height);
	}
	
	/**Utility method. Gets the width of a results table according to the number of players.**/
	protected float getTableWidth() {
		// 120 per column, capped at 4: 1 player gives 240, 2 give 360, 3 or more give 480.
		return
			120 * Math.min(4, numberOfPlayers + 1);
	}
	
	/**Utility method. Gets the width of the given column (0-based) from a table according to the number of players.**/
	protected float getCellWidth(int column) {
		int fixedColumnWidth = 112;
		// Column 0 is fixed at 112, and the rest share what is left minus 16. For example, 4
		// players give (480 - 128) / 4 = 88 each.
		return (column == 0 ? fixedColumnWidth : (getTableWidth() - (fixedColumnWidth + 16)) / numberOfPlayers);
	}
	
	/**Utility method. Gets the on-screen X position of the given column (0-based) from a table according to the number of players.**/
	protected float getCellX(int column) {
		// The table is centred on x = 240. Column n starts after column 0 plus (n - 1) player
		// columns.
		return (240 - getTableWidth() / 2) + LEFT_MARGIN //start position
				+ Math.min(column, 1) * getCellWidth(0) + Math.max(column - 1, 0) * getCellWidth(1);
	}
	
	/**Draws a table cell. Supply a value, a column (0-based), a row (0-based), a color and the entry animation progress.**/
	protected void drawTableCell(Object value, int column, int row, int color, float lerp) {
		
		int topPadding = 32;
		int maxRows = SCORE_SCREEN_SIZE;
		int rowHeight = 16;
		int hpadding = 2;
		int vpadding = 1;
		
		float cellX = getCellX(column);
		// Row 0 is the top row, and later rows go down the screen.
		float cellY = 270 - topPadding - rowHeight * (row + 1);
		
		// Staggers the rows: row r fades in while lerp runs from r/10 to (r+1)/10. At lerp 0.35,
		// row 3 is half visible.
		float localLerp = Math.max(0, Math.min(1, lerp * maxRows - row));
		
		Canvas.setColor(Canvas.rgba8888(PALETTE[0], 0.75f * localLerp));
		Canvas.draw(Assets.blank, cellX + hpadding, cellY + vpadding, getCellWidth(column) - hpadding * 2, rowHeight - vpadding * 2);
		
		TextDraw.draw(String.valueOf(value), 
				cellX + (column == 0 ? hpadding + 2 : getCellWidth(column) - hpadding - 2), //text X
				cellY + vpadding + 2, //text Y
				1, //font
				Canvas.rgba8888(color, localLerp), //text color
				Tween.bounceOut(0, 1, lerp), //text bounce
				1, //scale
				(column == 0 ? 8 : 16), //align
				4, //vertical align
				false); //html
		
		Canvas.setColor(0xFFFFFFFF);
	}
	
	/**Draws a full cell line. Supply an index (0-based vertically, top to bottom), a turntable to draw, the left and right data, and whether the text should blink.**/
	protected void drawFullLine(int index, int model, int color, Object left, Object right, boolean blink, float lerp) {
		float cellWidth = 320 * lerp;
		float cellHeight = 20;
		
		// At lerp 1 the line spans x = 80 to 400.
		float baseX = 240 - cellWidth * lerp / 2;
		float baseY = 248;
		float lineHeight = cellHeight + 2;
		float horizontalPadding = 8;
		// A negative model means no turntable, and no text room is reserved for one.
		float iconPadding = (model >= 0 ? 32 : 0); 
		float verticalPadding = 4;
		
		float cellY = baseY - (cellHeight + index * lineHeight);
		
		final int font = 0;
		
		Canvas.setColor(Canvas.rgba8888(PALETTE[0], Tween.linear(0, 0.73333333f, lerp)));
		Canvas.draw(Assets.blank, baseX, cellY, cellWidth, cellHeight);
		if(model >= 0) {
			Canvas.setColor(1, 1, 1, lerp);
			// The icon sits left of the bar. Offsetting by index puts each row's car out of phase
			// with its neighbours, advancing one frame every 6 ticks.
			Canvas.draw(Assets.turntables[model][color][(getFrameCount() / 6 + index) % Assets.turntables[model][color].length], baseX + horizontalPadding - iconPadding, cellY, 64, 32);
		}
		Canvas.setColor(0xFFFFFFFF);
		// sin squared keeps the blink factor within 0..1.
		final int textColor = Canvas.rgba8888((blink ? Canvas.lerpColor(PALETTE[2], PALETTE[3], Math.pow(Math.sin(getFrameCount() / 24f), 2)) : PALETTE[1]), lerp);
		TextDraw.draw(
			FormatUtils.limitCharsTo(String.valueOf(left), 25), 
			baseX + iconPadding + horizontalPadding, //alignLeft
			cellY + verticalPadding, //text Y
			font, //font
			textColor, //color
			lerp, //bounce
			1, //scale
			8, //align
			4, //vertical align
			false); //html
		TextDraw.draw(
			right, 
			baseX + cellWidth - horizontalPadding, //alignRight
			cellY + verticalPadding, //text Y
			font, //font
			textColor, //color
			lerp, //bounce
			1, //scale
			16, //align
			4, //vertical align
			false); //html
	}
	
	/**Draws a label and value plate. The slots form two columns of 13 rows: 0-12 on the left, 13-25 on the right.**/
	protected void drawHalfPlate(Object label, Object value, int index) {
		final int rows = 13;
		final float rowHeight = 17;
		float width = 240 - LEFT_MARGIN - RIGHT_MARGIN;
		float x = (index / rows) * 240 + LEFT_MARGIN;
		float y = 270 - TOP_MARGIN - rowHeight * (index % rows + 1);
		Canvas.setColor(Canvas.rgba8888(PALETTE[0], 0.75f));
		Canvas.draw(Assets.blank, x, y, width, rowHeight - 2);
		Canvas.setColor(0xFFFFFFFF);
		TextDraw.draw(label, x + 4, y + 3, 1, PALETTE[3], 1, 8, 4, false);
		TextDraw.draw(value, x + width - 4, y + 3, 1, PALETTE[1], 1, 16, 4, false);
	}
	
	/**Draws an infinitely scrolling grid.**/
	protected void drawGrid(float speed) {
		// Wraps every 480 pixels. Each layer is drawn twice, 480 apart, so the screen stays
		// covered, and the second layer scrolls the opposite way.
		float gridPosition = ((frameCount * speed) % 480);
		Canvas.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_COLOR);
		Canvas.setColor(0x9B063799);
		Canvas.draw(Assets.menu_grid, gridPosition, 0);
		Canvas.draw(Assets.menu_grid, gridPosition - 480, 0);
		Canvas.setColor(0x5312B599);
		Canvas.draw(Assets.menu_grid, -gridPosition, 0);
		Canvas.draw(Assets.menu_grid, -gridPosition + 480, 0);
		Canvas.setColor(0xFFFFFFFF);
		Canvas.resetBlending();
	}
	
	/**Draws a cheap pseudo-3D vortex in the given position (per rotation). 
	 * Disclaimer: the algorithm requires the img width and height to be divisible by 2.**/
	protected static void drawVortex(TextureRegion img, int color, float x, float y, float t, int elements, float radius, float amplitude, boolean front) {
		int imgWidth = img.getRegionWidth();
		int imgHeight = img.getRegionHeight();
		
		Canvas.setColor(color);
		
		for(int i = 0; i < elements; i++) {
			float px = (float)(Math.cos(Math.PI * 2 * (t + (float) i / elements)) * radius); //X
			float py = (float)(Math.sin(Math.PI * 4 * (t * 2 + (float) i / elements)) * amplitude); //Y
			// pz stays in 1..3, and dividing by it makes far elements smaller. Calling with front
			// false before the foreground and true after it layers the vortex around it.
			float pz = (float)(Math.sin(Math.PI * 2 * (t + (float) i / elements)) + 2); //Z
			//only draw elements whose zindex matches the setting
			if((pz < 1.5) == front) {
				// The half sizes use integer division, hence the even-size requirement.
				Canvas.draw(img, x + (px - imgWidth / 2) / pz, y + (py - imgHeight / 2) / pz, imgWidth / pz, imgHeight / pz);
			}
		}
		
		Canvas.setColor(0xFFFFFFFF);
	}
	
	/**Background drawing method. Draws the background, then resets the color.**/
	public static void drawBackground() {
		
		final int t = Game.getFrameCount();
		final float speed = 0.5f;
		
		Canvas.draw(Assets.score_background, 0, 0);
		
		Canvas.setShader(Canvas.ShaderType.SILHOUETTE);
		Canvas.setColor(0x21222888);
		// Java's % keeps the sign, so the offset lies in (-240, 0]. Three half-scale copies 240
		// apart cover the 480-wide screen.
		Canvas.draw(Assets.title_foreground, (-t * speed) % 480 / 2, 8, 0.5f);
		Canvas.draw(Assets.title_foreground, (-t * speed) % 480 / 2 + 240, 8, 0.5f);
		Canvas.draw(Assets.title_foreground, (-t * speed) % 480 / 2 + 480, 8, 0.5f);
		Canvas.setColor(0x212228FF);
		// (speed * 2) / 3 is evaluated in float, about 0.333, giving a slower layer behind the
		// first.
		Canvas.draw(Assets.title_foreground, (-t * (speed * 2/3)) % 480, -64);
		Canvas.draw(Assets.title_foreground, (-t * (speed * 2/3)) % 480 + 480, -64);
		
		Canvas.setColor(0xffffffff);
		Canvas.resetToGlobalShader();
		
	}
	
	/**Draws a title scaled by the given value.**/
	protected void drawTitle(String title, float scale) {
		final int font = 2;
		TextDraw.draw(title, 240, 266, font, 
				Canvas.rgba8888(0xffffffff, Math.min(scale, 1)), //text color
				1, //bounce
				scale, //scale
				1, //align
				2, //vertical align
				false); //html
	}
	
	@Override
	public void dispose() {}
}
