/*
 * Desktop entry point that fills an LWJGL window configuration and starts Game with a SteamDesktop
 * wrapper.
 */
package com.pridalor.slipstream.desktop;

import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

public class DesktopLauncher 
{
	public static void main (String[] arg) 
	{
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
		cfg.title = "Slipstream";
		// No depth or stencil buffer is requested.
		cfg.useGL30 = false;
		cfg.depth = 0;
		cfg.stencil = 0;
		cfg.resizable = false;
		// -1 for both coordinates lets the backend centre the window.
		cfg.x = -1;
		cfg.y = -1;
		// A fixed window at twice the virtual resolution, 960 by 540.
		cfg.width = Globals.VIRTUAL_WIDTH * 2;
		cfg.height = Globals.VIRTUAL_HEIGHT * 2;
		cfg.vSyncEnabled = true;
		// Audio buffers and the number of sounds that can play at once.
		cfg.audioDeviceBufferCount = 18;
		cfg.audioDeviceSimultaneousSources = 32;
		cfg.addIcon("icon/icon128.png", Files.FileType.Internal); 
		cfg.addIcon("icon/icon64.png", Files.FileType.Internal);
		cfg.addIcon("icon/icon48.png", Files.FileType.Internal);
		cfg.addIcon("icon/icon32.png", Files.FileType.Internal);
		cfg.addIcon("icon/icon16.png", Files.FileType.Internal);	
		
		// The Steam wrapper is handed to Game, which decides whether Steam is actually required.
		// The argument "editor" opens the track editor after the start-up.
		new LwjglApplication(new Game(new SteamDesktop(), arg.length > 0 && arg[0].equals("editor")), cfg);
	}
}
