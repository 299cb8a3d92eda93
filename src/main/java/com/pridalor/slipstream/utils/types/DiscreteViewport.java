package com.pridalor.slipstream.utils.types;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

/**
 * This class implements aspect-ratio correct scaling for pixel art games.
 */
public class DiscreteViewport extends ScalingViewport
{
	//This sets up our viewport to the 16:9 aspect ratio.
	private static final int W = 480;
	private static final int H = 270;

	public DiscreteViewport(int w, int h, Camera cam)
	{
		// Scaling.none is used because update below computes the screen bounds itself.
		super(Scaling.none, w, h, cam);
	}

	@Override
	public void update(int screenWidth, int screenHeight, boolean centerCamera)
	{
		// Only whole-number scales are used, so pixel art stays crisp. For example, 1920 wide
		// gives 4, a 1920x1080 view, with no bars. A window narrower than 480 still uses scale 1
		// and is cropped. The scale also fits the height, so only scale 1 can overflow vertically.
		int scale = Math.max(1, Math.min(screenWidth / W, screenHeight / H));
        int view_w = scale * W;
        int view_h = scale * H;
        // Centres the view, and the leftover space becomes letterbox bars. Negative offsets occur
        // when the view is larger than the screen.
        setScreenBounds((screenWidth - view_w) / 2, (screenHeight - view_h) / 2, view_w, view_h);
        apply(centerCamera);
	}
}
