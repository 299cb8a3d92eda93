/*
 * Drives the track editor through its stage's widgets: boots the game, passes the startup screens
 * into the editor, then fires buttons and sets fields and sliders found by walking the actor tree.
 * One test makes a new track, edits one section and reads the file back through TrackLoader. The
 * other test-plays a copy of a shipped track and quits back to a new editor holding the same file.
 * Each test deletes its track file in a finally block, so a failed assertion leaves no file
 * behind.
 */
package com.pridalor.slipstream.editor;

import static com.pridalor.slipstream.TestGame.held;
import static com.pridalor.slipstream.TestGame.press;
import static com.pridalor.slipstream.TestGame.step;
import static com.pridalor.slipstream.TestGame.untilState;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.pridalor.slipstream.TestGame;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.pridalor.slipstream.states.GS_Startup;
import com.pridalor.slipstream.states.gameplay.GS_Gameplay;

import java.nio.IntBuffer;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.mockito.stubbing.Answer;

class TrackEditorTest {
	@Test
	void newTrackWithAnEditedSectionIsSavedAndReadsBack() {
		TrackEditor editor = startEditor();
		// New File writes the name typed into the text field, plus .trk, into the local tracks
		// folder; this handle points there.
		FileHandle file = Gdx.files.local("tracks/editor_test.trk");
		try {
			((TextField) find(editor.stage.getRoot(), a -> a instanceof TextField)).setText("editor_test");
			click(editor, "New File");
			assertTrue(file.exists());
			editor.open("editor_test.trk");
			click(editor, "Add");
			click(editor, "Add");
			step(2);
			// The Length control is a PrecisionSlider group whose first child is a Label reading
			// Length. Its inner Slider is set to 350, the value the saved second section must
			// hold.
			Group length = find(editor.stage.getRoot(), a -> a instanceof PrecisionSlider && ((Label) ((Group) a).getChildren().first()).textEquals("Length"));
			((Slider) find(length, a -> a instanceof Slider)).setValue(350);
			step(2);
			click(editor, "Save Track");

			// Read back from disk, apart from the editor's own blueprint.
			TrackLoader.Blueprint saved = TrackLoader.load("editor_test.trk");
			assertEquals(2, saved.getSections().size());
			assertEquals(350, saved.getSections().get(1).length);

			// New File under the name of a track that exists leaves that track as it is.
			click(editor, "Close");
			((TextField) find(editor.stage.getRoot(), a -> a instanceof TextField)).setText("editor_test");
			click(editor, "New File");
			assertEquals(2, TrackLoader.load("editor_test.trk").getSections().size());
		} finally {
			file.delete();
		}
	}

	@Test
	void testPlayQuitsBackToTheEditorWithTheSameFile() {
		TrackEditor editor = startEditor();
		FileHandle file = Gdx.files.local("tracks/editor_play.trk");
		try {
			// A copy under a new name, so the shipped track is never written and the copy can be
			// deleted afterwards.
			Gdx.files.local("tracks/akagi.trk").copyTo(file);
			editor.open("editor_play.trk");
			click(editor, "Test Play");
			untilState(GS_Gameplay.class);
			// X held for 180 frames; the Z check after it shows the race was really running, not
			// still counting down.
			held.add(Input.Keys.X);
			step(180);
			held.clear();
			assertTrue(TestGame.player(0).getZ() > 0);
			// Escape, then UP and X; the untilState below shows that this path ends in a
			// TrackEditor.
			press(Input.Keys.ESCAPE);
			step(30);
			press(Input.Keys.UP);
			press(Input.Keys.X);
			TrackEditor back = untilState(TrackEditor.class);
			// A new editor instance, yet it has the same file name and a workbench holding the
			// track the copy came from.
			assertNotSame(editor, back);
			assertEquals("editor_play.trk", TestGame.get(TrackEditor.class, back, "filename"));
			assertEquals("Akagi", ((TrackLoader.Blueprint) TestGame.get(TrackEditor.class, back, "workbench")).getName());
		} finally {
			file.delete();
		}
	}

	/** Starts as "editor" does: warning and logos, then the editor. */
	private static TrackEditor startEditor() {
		TestGame.boot();
		compilingShaders();
		// The startup path with true ends in the editor, once 120 frames pass and X dismisses the
		// warning.
		Game.setState(new GS_Startup(true));
		step(120);
		press(Input.Keys.X);
		return untilState(TrackEditor.class);
	}

	/** The editor's Stage builds its own SpriteBatch, whose default shader must report compiled and linked. */
	private static void compilingShaders() {
		// Nonzero handles for shader and program, so the SpriteBatch's default shader looks
		// created.
		when(Gdx.gl.glCreateShader(anyInt())).thenReturn(1);
		when(Gdx.gl.glCreateProgram()).thenReturn(1);
		Answer<Void> ok = a -> {
			int pname = a.getArgument(1);
			// Puts 1 in the result buffer for compile and link status queries and 0 for any other
			// parameter, so both checks pass and nothing else reports a value.
			a.<IntBuffer>getArgument(2).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
			return null;
		};
		doAnswer(ok).when(Gdx.gl).glGetShaderiv(anyInt(), anyInt(), any());
		doAnswer(ok).when(Gdx.gl).glGetProgramiv(anyInt(), anyInt(), any());
	}

	/** Fires the button with this text, as a click does. */
	private static void click(TrackEditor editor, String text) {
		((TextButton) find(editor.stage.getRoot(), a -> a instanceof TextButton && ((TextButton) a).getText().toString().equals(text))).toggle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Actor> T find(Group group, Predicate<Actor> test) {
		// Depth-first in child order: each actor is tested before its descendants, and the first
		// match anywhere wins. Returns null when nothing matches, so a caller fails on its first
		// use of the result.
		for (Actor a : group.getChildren()) {
			if (test.test(a)) return (T) a;
			if (a instanceof Group) {
				Actor found = find((Group) a, test);
				if (found != null) return (T) found;
			}
		}
		return null;
	}
}
