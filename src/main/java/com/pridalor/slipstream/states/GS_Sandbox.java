/*
 * A game state whose lifecycle methods all do nothing, so it neither reacts to input nor draws
 * anything.
 */
package com.pridalor.slipstream.states;

import com.pridalor.slipstream.core.GameState;

public class GS_Sandbox extends GameState {

	@Override
	public void initialize() { }

	@Override
	public void handleInput(int input) { }
	@Override
	public void update(float dt) { }
	@Override
	public void draw(float alpha) { }
	@Override
	public void dispose() { }
}
