/*
 * Builds a small zip archive in a temporary folder, points Gdx.files.local at that folder so
 * Assets opens it as its archive, and checks that a texture set and its image read back through
 * archive handles. Assets keeps its opened archive in a static field named root. The test clears
 * root before the lookup so the temp archive is the one opened. The after-each hook clears root
 * again and puts back the file system the test replaced.
 */
package com.pridalor.slipstream.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.utils.types.TextureSet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetsTest {
	@TempDir
	Path dir;
	/**
	 * The Files in place before the test swapped in its mock. It stays null if the test fails
	 * before the swap, and then restore leaves Gdx.files alone.
	 */
	private Files realFiles;

	@AfterEach
	void restore() {
		// The next lookup reopens the game's own archive.
		TestGame.set(Assets.class, null, "root", null);
		if (realFiles != null) Gdx.files = realFiles;
	}

	@Test
	void readsATextureSetAndItsSiblingOutOfTheArchive() throws Exception {
		// A blank 8 by 4 image, so the width of 8 can be checked on the loaded texture.
		BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// The archive gets the name Assets asks for and sits in the temp folder, which is where
		// the mocked local lookup resolves it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir.toFile(), Assets.ASSETS_FILE)))) {
			zip.putNextEntry(new ZipEntry("graphics/set/sheet.json"));
			// Two 4 by 4 regions side by side: a starts at x 0 and b at x 4. This is why the set
			// has two regions and b reads back x 4.
			zip.write("{width:8,height:4,regions:[{name:a.png,x:0,y:0,width:4,height:4},{name:b,x:4,y:0,width:4,height:4}]}".getBytes());
			zip.putNextEntry(new ZipEntry("graphics/set/sheet.png"));
			zip.write(png.toByteArray());
		}
		// headless must run before Gdx.files is saved, so realFiles holds the headless Files and
		// not null.
		TestGame.headless();
		realFiles = Gdx.files;
		// The mock forwards every call to a fresh HeadlessFiles except local, which is redirected
		// into the temp folder.
		Files files = mock(Files.class, delegatesTo(new HeadlessFiles()));
		when(files.local(anyString())).thenAnswer(a -> new FileHandle(new File(dir.toFile(), a.<String>getArgument(0))));
		Gdx.files = files;
		// Cleared here as well, so an archive left open by an earlier test can't answer the
		// lookup.
		TestGame.set(Assets.class, null, "root", null);

		FileHandle json = Assets.getFile("graphics/set/sheet.json");
		// sibling goes through parent().child(), so it resolves to graphics/set/sheet.png inside
		// the same archive rather than on disk.
		FileHandle sibling = json.sibling("sheet.png");
		assertEquals("png", sibling.extension());
		assertTrue(sibling.exists());
		TextureSet set = new TextureSet(json, new Texture(sibling));
		assertEquals(2, set.size);
		assertEquals(4, set.findRegion("b").getRegionX());
		assertEquals(8, set.texture.getWidth());
		// Every read is a fresh stream, as looping music needs.
		assertEquals(json.readString(), json.readString());

		// A handle to an entry the archive lacks: exists is false, and read throws instead of
		// returning a stream.
		FileHandle missing = json.parent().child("none.json");
		assertFalse(missing.exists());
		assertThrows(GdxRuntimeException.class, missing::read);
	}
}
