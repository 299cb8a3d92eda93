/*
 * Draws the menu as a column of bars with labels, where the item under the cursor eases into a
 * highlight and every other item eases out. update moves each item's progress toward 0 or 1, and
 * draw uses it to blend colors and slide the bar and text right, all scaled by the inherited size.
 */
package com.pridalor.slipstream.utils.menu;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.utils.GameText;

public class SlideMenuView extends BasicMenuView{
	private float paddingX;
	private float paddingY;
	private float bubbleWidth;
	private float bubbleExtraX;
	private float bubbleHeight;
	private float textExtraX;
	private float[] itemStatus;
	private float animationLength;
	
	public SlideMenuView (MenuModel menu, float x, float y, float line_height) {
		super (menu, x, y, line_height);
		animationLength = 0.25f;
		paddingX = 32f;
		paddingY = 4f;
		bubbleWidth = 192f;
		bubbleExtraX = 32;
		textExtraX = 16;
		bubbleHeight = 24f;
		// One progress value per item, sized once here, while draw loops over menu.getSize(), so
		// that count must stay as constructed.
		itemStatus = new float[menu.getSize()];
	}
	//=== Update ===================================================================================
	@Override
	public void update (float dt) {
		super.update(dt);
		for (int i = 0; i < itemStatus.length; i++) {
			if (i == menu.getCursor ()) {
				// With animationLength 0.25, a 60 fps frame (dt about 0.0167) adds about 0.067, so
				// a full fade takes about 15 frames.
				itemStatus[i] += dt / animationLength;
			}else {
				itemStatus[i] -= dt / animationLength;
			}
			// Clamping keeps progress in 0..1 for the color blend and tween inputs.
			itemStatus[i] = Math.min(1.0f, Math.max (0.0f, itemStatus[i]));
		}
	}
	//=== Draw =====================================================================================
	@Override
	public void draw (int frames, float alpha) {
		if (size <= 0.0f) {
			return;
		}
		if (show) {
			size = (float) Tween.quadOut(0, 1, size);
		}else {
			size = (float) Tween.quadIn(1, 0, 1.0f - size);
		}
		for (int i = 0; i < menu.getSize (); i++) {
			int colorA = canvas.lerpColor (colors[2], colors[3], itemStatus[i]);
			int colorB = canvas.lerpColor (colors[0], colors[1], itemStatus[i]); 
			canvas.setColor (colorA);
			// Items stack downward from position.y, one lineHeight apart.
			canvas.draw (Assets.blank, position.x, position.y - (i * lineHeight),
					size * (bubbleWidth + (float) Tween.quadOut(0, bubbleExtraX, itemStatus[i])), bubbleHeight);
			GameText.draw (menu.getLabel (i), size * ((float) Tween.quadOut(0, textExtraX, itemStatus[i]) + (position.x + paddingX)), position.y - (i * lineHeight) + paddingY,
					font, size * fontScale, fontScale, colorB, GameText.TextAlign.LEFT, GameText.TextAlign.BOTTOM, false);
		}
		// Resets the tint so later draws don't reuse the last bar's color.
		canvas.setColor (-1);
	}
}
