/*
 * Runs the tutorial on a fixed track as a state machine: an intro camera sweep, paused instruction
 * pages, and driving stages checked against Z bounds. Pages are written once into a map by index,
 * and pageStack queues which ones to show; each key press removes one, and an empty queue resumes
 * driving. While driving, crossing the current bound either advances to the next lesson or
 * restarts it. The player car's stats callbacks also restart the lesson on scenery hits and
 * crashes, and a non-player car is placed ahead for the last lesson.
 */
package com.pridalor.slipstream.states.gameplay;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Canvas;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.cars.NonPlayerCar;
import com.pridalor.slipstream.gameobjects.cars.PlayerCar;
import com.pridalor.slipstream.gameobjects.gamedata.GameData;
import com.pridalor.slipstream.gameobjects.hud.UniversalHUD;
import com.pridalor.slipstream.states.menus.GS_MainMenu;
import com.pridalor.slipstream.utils.Curtains;
import com.pridalor.slipstream.utils.TextDraw;
import com.pridalor.slipstream.utils.audio.SoundPlayer;
import com.badlogic.gdx.graphics.Color;

import java.util.HashMap;
import java.util.LinkedList;

public class GS_Tutorial extends GS_Gameplay implements PlayerCar.StatsListener {
	
	/**
	 * These are the lesson ends, compared after multiplying by 150: lesson 0 ends at Z 135000,
	 * lesson 1 at 285000 and lesson 2 at 405000.
	 */
	private static final int[] BOUNDS = {900, 1900, 2700};
	private static final int START_SEGMENT = 500;
	private static final float SKIP_TIME = 0.5f;
	
	private PlayerCar player;
	/**
	 * Single-entry list passed to the NPC's update.
	 */
	private LinkedList<PlayerCar> playerList;
	private NonPlayerCar npc;
	/**
	 * Maps each page index to its lines: 0 is the failure page, 1 the welcome, 2 to 4 the lessons,
	 * and 5 completion.
	 */
	private HashMap<Integer, LinkedList<String>> instructions;
	/**
	 * Used as a queue: add appends at the tail and poll and peek read the head, while push puts
	 * the final page at the head.
	 */
	private LinkedList<Integer> pageStack;
	private int instructionStep;
	private boolean lessonCompleted, tutorialFinished;
	private float prevIntroCamera, introCamera, skipTimeout;
	private final String filename;
	
	public GS_Tutorial(String profile) {
		super(GameData.tutorial(), "tutorial.trk", false, false, false, false);
		filename = profile;
	}
	
	@Override
	protected void setState(int st) {
		//Exit current state
		int leavingState = getState();
		super.setState(st);
		switch (leavingState) {
		// Leaving the intro unlocks the player, and leaving the page state unpauses it so driving
		// continues from where it stopped.
		case 2:
			player.setLocked(false);
			break;
		case 4:
			player.pause(false);
			break;
		}
		// Enter new state
		switch (getState()) {
		case 1:
			player = players[0];
			writeInstructions();
			// The NPC starts 50 units past BOUNDS[1], where lesson 2 begins, and the camera starts
			// at Z 75000 for the intro sweep.
			npc = new NonPlayerCar(1, 0, 0, 1.0, 1.0f, -287, (50 + BOUNDS[1]) * 150, road);
			npc.setActive(true);
			road.addCar(npc);
			player.setStatsListener(this);
			setPOV(0, null);
			setCameraOffset(0, 0, 95, 75000);
			introCamera = 75000f;
			prevIntroCamera = 75000f;
			setPauseOptions(false, true);
			playerList = new LinkedList<>();
			playerList.add(player);
			hud[0].setElements(UniversalHUD.TUTORIAL_ELEMENTS);
			break;
		case 2:
			setTickTime(5.0f);
			player.setEngine(true);
			break;
		case 4:
			// Showing pages clears the sound queue, switches to the player's point of view and
			// pauses the player.
			SoundPlayer.clearQueue();
			setTickTime(1.0f);
			setCameraOffset(0, 0, 0, 0);
			setPOV(0, players[0]);
			player.setLocked(false);
			player.pause(true);
			break;
		case 8:
			setTickTime(SKIP_TIME);
			break;
		}
	}

	// Writes the step-by-step tutorial instructions as text pages.
	private void writeInstructions() {
		instructions = new HashMap<>();
		int pg = 0;
		addLine(pg, "LESSON FAILED");
		addLine(pg, "");
		addLine(pg, "You didn't do what was required in this lesson.");
		addLine(pg, "");
		addLine(pg, "Try again?");
		pg++;
		addLine(pg, "Welcome to [#E80D61]Slipstream[]!");
		addLine(pg, "In this tutorial, you'll learn how to play the game in 3 short lessons.");
		addLine(pg, "Press <P> anytime to exit or restart the tutorial.");
		pg++;
		addLine(pg, "LESSON 1 - DRIVING");
		addLine(pg, "");
		addLine(pg, "Let's start with the basic controls:");
		addLine(pg, "<A> - Accelerate");
		addLine(pg, "<B> - Brake");
		addLine(pg, "<L><R> - Steer");
		addLine(pg, "");
		addLine(pg, "Try getting through the first two curves without bumping on the trees.");
		pg++;
		addLine(pg, "LESSON 2 - DRIFTING");
		addLine(pg, "");
		addLine(pg, "For sharper curves and higher speeds, you need to [#E80D61]drift[].");
		addLine(pg, "");
		addLine(pg, "To start drifting, release <A>, tap <B> and then press <A> again.");
		addLine(pg, "You must be turning <L> or <R> when you accelerate again.");
		addLine(pg, "");
		addLine(pg, "The quicker you do it, the less speed you'll lose.");
		addLine(pg, "");
		addLine(pg, "Try drifting through the next two curves without touching the fences.");
		pg++;
		addLine(pg, "LESSON 3 - THE SLIPSTREAM");
		addLine(pg, "");
		addLine(pg, "If you stay directly behind another car for a while,");
		addLine(pg, "you'll catch the [#E80D61]slipstream[].");
		addLine(pg, "");
		addLine(pg, "It greatly reduces air drag and gives you a massive");
		addLine(pg, "[#E80D61]speed boost[] for as long as you can maintain it.");
		addLine(pg, "");
		addLine(pg, "Try staying behind that yellow car until you catch the slipstream.");
		pg++;
		addLine(pg, "TUTORIAL COMPLETE");
		addLine(pg, "");
		addLine(pg, "That's all you needed to know.");
		addLine(pg, "Now you're ready for a real challenge.");
		pageStack = new LinkedList<>();
	}
	
	//Adds a single line to the tutorial instructions
	private void addLine(int page, Object text) {
		// Each page's list is created on its first line; values are stored through String.valueOf.
		if (!instructions.containsKey(page)) instructions.put(page, new LinkedList<String>());
		instructions.get(page).add(String.valueOf(text));
	}
	
	@Override
	protected void inputEvent(int key, boolean pressed) {
		super.inputEvent(key, pressed);
		if (!pressed) return;
		// Only key 1 presses in the page state count, and only after skipTimeout has filled, 0.5 s
		// after the previous page.
		if (stateIs(4) && key == 1 && skipTimeout == 1.0f) {
			if (tutorialFinished && pageStack.isEmpty()) {
				Curtains.close();
				setNextScreen(16);
			} else {
				SoundPlayer.playSound(2);
				skipTimeout = 0.0f;
				// Each press removes one page; when that empties the queue, driving resumes or,
				// after the final page, the tutorial exits.
				if (pageStack.size() > 0) {
					pageStack.poll();
					if (pageStack.isEmpty()) {
						if (!tutorialFinished) setState(8);
						else {
							Curtains.close();
							setNextScreen(16);
						}
					}
				} else {
					setState(8);
				}
			}
		}
	}

	@Override
	protected void goToNextScreen() {
		switch (getNextScreen()) {
		case 2:
			Game.setState(new GS_Tutorial(filename));
			break;
		case 4:
			Game.setState(new GS_MainMenu(filename));
			break;
		case 16:
			Game.setState(new GS_MainMenu(filename));
			break;
		}
	}
	
	@Override
	protected void worldUpdate(float dt) {
		super.worldUpdate(dt);
		npc.update(dt, playerList, null, 0);
	}
	
	@Override
	public void update(float dt) {
		updatePause(dt); //Pause functionality
		// The tick advances in every state, before the switch reads it.
		advanceTick(dt);
		switch (getState()) {
		case 1:
			if (!Curtains.isClosed()) setState(2);
			break;
		case 2:
			worldUpdate(dt);
			prevIntroCamera = introCamera;
			introCamera = Tween.quadOut(75000.0f, players[0].getZ() - ((Globals.BASELINE_FOV * 240.0f)), getTick());
			// When the intro ends, any queued pages are dropped and lesson 0 begins with pages 1
			// and 2.
			if (getTick() >= 1.0f) {
				pageStack.clear();
				startLesson(0);
				setState(4);
			}
			break;
		case 4:
			// With dt 1/60, skipTimeout gains 1/30 per update and is clamped at 1 after 30
			// updates.
			skipTimeout += dt / SKIP_TIME;
			if (skipTimeout > 1.0f) skipTimeout = 1.0f;
			break;
		case 8:
			worldUpdate(dt);
			// Lesson 1 is passed by any drift and lesson 2 by activating turbo; lesson 0 starts as
			// passed.
			if (instructionStep == 1 && player.isDrifting()) lessonCompleted = true;
			if (instructionStep == 2 && player.isTurboActive()) lessonCompleted = true;
			// On crossing the bound, a passed lesson moves on or, after the last one, queues page
			// 5 and marks the tutorial finished; a failed lesson restarts.
			if (player.getZ() > BOUNDS[instructionStep] * 150) {
				if (lessonCompleted) {
					instructionStep++;
					if (instructionStep < BOUNDS.length) {
						startLesson(instructionStep);
					} else {
						pageStack.push(5);
						tutorialFinished = true;
						setState(4);
					}
				} else {
					restartLesson(instructionStep);
				}
			}
			break;
		}
		if (Curtains.isClosed() && getNextScreen() != 0) goToNextScreen();
	}
	
	// Starts one of the lessons, queueing its instruction pages
	private void startLesson(int lesson) {
		// Each lesson queues its pages and sets whether it starts as passed; lesson 2 also
		// respawns the NPC 7500 units past its restart point.
		if (lesson == 0) {
			pageStack.add(1);
			pageStack.add(2);
			lessonCompleted = true;
		} else if (lesson == 1) {
			pageStack.add(3);
			lessonCompleted = false;
		} else if (lesson == 2) {
			pageStack.add(4);
			npc.spawn(1, 0, 0, 1.0, 1.0f, -287, (BOUNDS[1] + 50) * 150, false, false, false);
			npc.kickstart(0.75f);
			lessonCompleted = false;
		}
		setState(4);
	}
	
	//Reset player position and initial speed for each stage, so they don't have to endure the whole tutorial again.
	private void restartLesson(int lesson) {
		// The player returns to the previous lesson's bound (lesson 2 restarts at Z 285000), and
		// page 0 is queued before startLesson adds the lesson page so the failure text shows
		// first.
		player.reset(lesson > 0 ? 50 : 0);
		player.setPosition(0, (lesson > 0 ? BOUNDS[lesson - 1] : 0) * 150);
		pageStack.add(0);
		startLesson(lesson);
	}
	
	// Drawing routine for the instruction boxes the player sees when initializing each lesson
	private void drawInstructions(int page, float tick, boolean drawPrompt) {
		// The box and text grow with quadOut of the tick, up to 416 by 238 centered at (240, 135).
		float scale = Tween.quadOut(0.0f, 1.0f, tick);
		float rectWidth = 416.0f * scale;
		float rectHeight = 238.0f * scale;
		Canvas.setColor(0x21222899);
		Canvas.draw(Assets.blank, 240.0f - (rectWidth / 2.0f), 135.0f - (rectHeight / 2.0f), rectWidth, rectHeight);
		Canvas.setColor(0xFFFFFFFF);
		int font = 1;
		if (instructions.containsKey(page)) {
			int line = 0;
			int pageSize = instructions.get(page).size();
			int lineHeight = TextDraw.getLineHeight(font);
			for (String s : instructions.get(page)) {
				// Lines are centered vertically: the first sits half the block height above 135
				// and each next one a line lower.
				TextDraw.drawWithKeys(s, 240.0f, 135 + ((pageSize * lineHeight) / 2) - (line++ * lineHeight), font, -1, scale, 1.0f, 1, 1);
			}
		}
		if (drawPrompt) {
			// The prompt's alpha is sin(2π·t)/2 + 0.5, pulsing between 0 and 1 once per unit of
			// global time.
			int color = Color.rgba8888(1.0f, 1.0f, 1.0f, (float) ((Math.sin(Math.PI * Game.getGlobalTime() * 2.0) / 2.0) + 0.5));
			TextDraw.drawWithKeys("Press <O> to continue.", 240.0f, 26.0f, font, color, scale, 1.0f, 1, 1);
		}
	}
	
	@Override
	public void draw(float alpha) {
		// In any of these states alpha is forced to 1, so no interpolation between updates is
		// applied.
		if (stateIs(STATE_COUNTDOWN | STATE_PAUSE | STATE_FROZEN)) alpha = 1.0f;
		if (stateIs(2)) setCameraOffset(0, players[0].getX(), 95, (long) Tween.linear(prevIntroCamera, introCamera, alpha));
		super.draw(alpha);
		// Pages draw only while queued, and the prompt appears once skipTimeout is full.
		if (stateIs(4) && !pageStack.isEmpty()) drawInstructions(pageStack.peek(), getTick(), skipTimeout == 1.0f);
		drawPause(alpha, Game.getFrameCount());
	}

	@Override
	public void carCollision() {
	}

	@Override
	public void sceneryCollision() {
		restartLesson(instructionStep);
	}

	@Override
	public void pass() {
		// This restarts only a lesson not yet passed; lesson 0 starts passed, so the callback is
		// ignored there.
		if (!lessonCompleted) restartLesson(instructionStep);
	}

	@Override
	public void crash() {
		restartLesson(instructionStep);
	}

}
