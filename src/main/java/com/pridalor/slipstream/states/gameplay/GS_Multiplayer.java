/*
 * Runs a split-screen race for two to four players who share one Road. initialize creates a
 * PlayerCar, a background view and an off-screen frame buffer for each player, so it must run
 * before update, draw or dispose. update steps the road, then moves each car using that player's
 * controller, then scrolls that player's background. draw renders each player's view into that
 * player's frame buffer, then tiles the buffers on the canvas. resize rebuilds the buffers at the
 * new window size.
 */
package com.pridalor.slipstream.states.gameplay;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.GameState;
import com.pridalor.slipstream.gameobjects.Background;
import com.pridalor.slipstream.gameobjects.Road;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.databases.Scenery;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.utils.viewport.Viewport;

public class GS_Multiplayer extends GameState{
	
	public enum Mode{
		/**
		 * Each constant carries its player count, which sizes every per-player array.
		 */
		DUAL(2),TRIO(3),QUAD(4);
		int players;
		private Mode(int number){
			players = number;
		}
	}
	
	//Settings
	protected final Mode mode;
	protected final int numberOfPlayers;
	
	//Game objects
	private Road road;
	private Background bg;
	private PlayerCar [] players;
	private FrameBuffer [] fbos;
	private TextureRegion [] screens;
	
	public GS_Multiplayer(Mode mode){
		super();
		this.mode = mode;
		this.numberOfPlayers = mode.players;
	}

	@Override
	public void initialize(){
		Assets.load(Assets.Pack.GAMEPLAY);
		Assets.loadPlayerCar(0, 0, 0);
		
		Scenery.initialize();
		
		road = new Road("morning.trk", 5000, false, false);
		// The second flag is true when the views are stacked in two rows, which happens for three
		// or more players.
		road.setScreenSize(false, (numberOfPlayers>2));
		
		players = new PlayerCar[numberOfPlayers];
		for(int i = 0; i < players.length; i++){
			// Picks a random car variant per slot, with the first value in 0..4 and the second in
			// 0..2.
			Assets.loadPlayerCar(i, (int)(Math.random()*5), (int)(Math.random()*3));
			players[i] = new PlayerCar(road, i, -1, 5, 5, 5);
			players[i].setDrawDistance(150);
			// Even-indexed cars start at x = 1150/6 = 191 and odd-indexed cars at -191, so they
			// alternate lanes; each car starts 1500 further along z, so player 2 starts at z 3000.
			players[i].setPosition(((((i % 2) == 0) ? 1 : -1)) * 1150 / 6, 1500 * i);
			road.addCar(players[i]);
		}
		
		bg = new Background(road.getScreenWidth(), road.getScreenHeight());
		bg.addView(numberOfPlayers);
		for(int i = 0; i < numberOfPlayers; i++){
			bg.set(i, road.getBackground(0));
			bg.setNext(i, null);
		}
		
		fbos = new FrameBuffer[numberOfPlayers];
		setupFrameBuffers();
		
		for(PlayerCar p : players){
			p.setEngine(true);
			p.setLocked(false);
		}
	}
	private void setupFrameBuffers(){
		// Old buffers are released before being replaced; on the first call every entry is still
		// null.
		for(FrameBuffer fb : fbos){
			if(fb != null)
				fb.dispose();
		}
		
		// A 1920x1080 window gives buffers of 960x540 with four players, or 960x1080 with two.
		int fboWidth = Canvas.getWindowWidth() / 2;
		int fboHeight = Canvas.getWindowHeight() / (numberOfPlayers > 2 ? 2 : 1);
		
		for(int i = 0; i < fbos.length; i++){
			GLFrameBuffer.FrameBufferBuilder fbb = new GLFrameBuffer.FrameBufferBuilder(fboWidth, fboHeight);
			fbb.addColorTextureAttachment(GL30.GL_RGB8, GL30.GL_RGB, GL30.GL_UNSIGNED_BYTE);
			fbos[i] = fbb.build();
			fbos[i].getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
			fbos[i].getColorBufferTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
		}
		
		screens = new TextureRegion[fbos.length];
		
		for(int i = 0; i < screens.length; i++){
			screens[i] = new TextureRegion(fbos[i].getColorBufferTexture());
			// Flipped vertically because frame buffer textures have their origin at the
			// bottom-left.
			screens[i].flip(false, true);
		}
	}
	
	@Override
	public void handleInput(int input){
	}

	@Override
	public void update(float dt){
		road.update(dt, null);
		
		for(int i = 0; i < players.length; i++){
			players[i].update(dt, Game.pollController(i));
			float dx = 0.0f, dy = 0.0f, dz = 0.0f;
			// Curve and slope are scaled by the speed ratio, so a stopped car gives no background
			// scroll.
			dx = road.getCurve(players[i].getZ(1.0f)) * players[i].getSpeedRatio();
			dy = road.getSlope(players[i].getZ(1.0f)) * players[i].getSpeedRatio();
			bg.updateView(i, dt, dx, dy, road.getTransitionRatio(players[i].getZ()));
		}
	}
	
	@Override
	public void draw(float alpha){
		//Draw each screen to a frame buffer
		Canvas.unbindFbo();
		Viewport vp = Canvas.getViewport();
		
		for(int i = 0; i < numberOfPlayers; i++){
			fbos[i].bind();

			HdpiUtils.glViewport(vp.getScreenX()-(vp.getScreenWidth()/4), vp.getScreenY(), vp.getScreenWidth(), vp.getScreenHeight());
			Gdx.gl.glClear(GL30.GL_COLOR_BUFFER_BIT);
			bg.draw(alpha, i, road.getTransitionRatio(players[i].getZ()));
			road.draw(players[i], 0, 0, 0, alpha);
			// Flushing here sends this player's queued sprites into this buffer before it is
			// unbound.
			Canvas.getSpriteBatch().flush();
			FrameBuffer.unbind();
		}
		
		Canvas.rebindFbo();
		Canvas.resetViewport();
		// Tiles are given in canvas units. Two players sit side by side at full height. Three or
		// four players fill a 2x2 grid, and with three the bottom-right cell stays empty.
		if(numberOfPlayers == 2){
			Canvas.draw(screens[0], 0, 0, 240, 270);
			Canvas.draw(screens[1], 240, 0, 240, 270);
		}
		else if(numberOfPlayers == 3){
			Canvas.draw(screens[0], 0, 135, 240, 135);
			Canvas.draw(screens[1], 240, 135, 240, 135);
			Canvas.draw(screens[2], 0,   0, 240, 135);
		}
		else{
			Canvas.draw(screens[0],   0, 135, 240, 135);
			Canvas.draw(screens[1], 240, 135, 240, 135);
			Canvas.draw(screens[2],   0,   0, 240, 135);
			Canvas.draw(screens[3], 240,   0, 240, 135);
		}
	}
	
	@Override
	public void resize(int width, int height){
		setupFrameBuffers();
	}

	@Override
	public void dispose(){
		// This requires initialize to have filled fbos.
		for(FrameBuffer fb : fbos)
			fb.dispose();
	}

}
