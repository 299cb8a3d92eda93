/*
 * Edits a track's metadata and runs its top-level actions: save, test play and close. The fields
 * cover name, background, road texture, random seed and eight effect flags. Widgets are filled
 * from the blueprint once in the constructor, and act then copies any widget value that differs
 * back into the blueprint every frame, so edits apply without an explicit commit. act also
 * recomputes summary totals over all sections for the info label. When the editor reports unsaved
 * changes, closing goes through a three-way modal dialog.
 */
package com.pridalor.slipstream.editor.windows;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.editor.TrackEditor;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

import java.util.Random;

public class InfoWindow extends EditorWindowPrototype {

    /**
     * Bit mask for each checkbox by index: checkbox i maps to bit i.
     */
    private static final int[] FLAG_VALUES = {1, 2, 4, 8, 16, 32, 64, 128};

    private SelectBox<String> background, roadtype;
    private CheckBox[] flags;
    private ConfirmDialog confirm;
    private TextField trackName;
    private Label textInfo;

    private class ConfirmDialog extends Dialog {

        public ConfirmDialog(Skin skin) {
            super("Confirm Exit", skin);
            this.text("There are unsaved changes. What do you want to do?");
            this.button("Save & Close", 1);
            this.button("Close Without Saving", 2);
            this.button("Cancel", 3);
            setModal(true);
        }

        @Override
        protected void result(Object object) {
            // 1 saves and then closes, 2 closes without saving; 3, Cancel, leaves the editor open.
            if (object.equals(1)){
                saveTrack();
                editor.close();
            }
            else if (object.equals(2)){
                editor.close();
            }
        }
    }

    public InfoWindow(TrackEditor editor, TrackLoader.Blueprint workbench){
        super("Track", editor, workbench);

        TextButton bSave = new TextButton("Save Track", skin);
        TextButton bClose = new TextButton("Close", skin);
        TextButton bTest = new TextButton("Test Play", skin);
        bSave.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                saveTrack();
            }
        });
        bClose.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                closeTrack();
            }
        });
        bTest.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                testPlay();
            }
        });
        background = new SelectBox<>(skin);
        background.setItems(Assets.BACKGROUNDS);
        // Initial selections come from the blueprint; act writes any change back.
        background.setSelected(workbench.getBackground());

        roadtype = new SelectBox<>(skin);
        roadtype.setItems(Assets.TRACK_TEXTURES);
        roadtype.setSelected(workbench.getTexture());

        trackName = new TextField(workbench.getName(), skin);

        textInfo = new Label("--", skin);

        TextButton randomSeed = new TextButton("New Random Seed", skin);
        randomSeed.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                newRandomSeed();
            }
        });

        confirm = new ConfirmDialog(skin);

        VerticalGroup a = new VerticalGroup();
        a.addActor(bSave);
        a.addActor(bTest);
        a.addActor(bClose);
        a.fill();
        a.space(2f);

        add (a).expandX();

        HorizontalGroup h1 = new HorizontalGroup();
        h1.space(2);
        h1.addActor(trackName);
        h1.addActor(background);
        HorizontalGroup h2 = new HorizontalGroup();
        h2.space(2);
        h2.addActor(roadtype);
        h2.addActor(randomSeed);
        h2.fill();

        VerticalGroup b = new VerticalGroup();
        b.addActor(h1);
        b.addActor(h2);
        b.addActor(textInfo);
        b.fill();
        b.left();
        b.space(2f);

        add(b).expandX().fillX();

        // Eight checkboxes; the first seven get effect names and the last keeps "Flag 8".
        flags = new CheckBox[8];
        for (int i = 0; i < flags.length; i++){
            flags[i] = new CheckBox("Flag " + (i+1), skin);
        }
        flags[0].setText("Rain");
        flags[1].setText("Snow");
        flags[2].setText("Stardust");
        flags[3].setText("Bubbles");
        flags[4].setText("Vacuum");
        flags[5].setText("Tunnel");
        flags[6].setText("Darkness");

        int index = 0;

        VerticalGroup c = new VerticalGroup();

        // The first four flags fill the left column and the remaining four fill the right.
        while (index < flags.length / 2){
            c.addActor(flags[index++]);
        }

        VerticalGroup d = new VerticalGroup();
        
        while (index < flags.length){
            d.addActor(flags[index++]);
        }
        
        add(c).expandX();
        add(d).expandX();

        // Must run before the first act, which writes the checkbox states into the blueprint and
        // would otherwise clear its stored flags.
        setUpCheckboxes();
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        float accumulatedHeight = 0;
        float accumulatedCurve = 0;
        for (TrackLoader.Section s : workbench.getSections()) {
            // Height sums slope times length, e.g. slope 0.5 over length 20 adds 10.
            accumulatedHeight += s.slope * s.length;
            // Doubles the curve and adds 2 in the direction of its sign: curve 3 gives 8, curve -1
            // gives -4, and curve 0 stays 0.
            float curveValue = s.curve * 2f + (s.curve == 0 ? 0 : (s.curve > 0 ? 1 : -1)) * 2f;
            // Counts 90% of each section's length; length 10 with curve 3 adds 9 × 8 / 180 = 0.4.
            accumulatedCurve += (s.length - (0.1f * s.length)) * curveValue / 180f;
        }
        textInfo.setText("Segments: " + workbench.getFilledSegments() + ", Curve: " + accumulatedCurve + ", Height: " + accumulatedHeight);

        // Each of name, background and texture is written only when it differs from the blueprint.
        if (!trackName.getText().equals(workbench.getName())){
            workbench.setName(trackName.getText());
        }
        if (!background.getSelected().equals(workbench.getBackground())){
            workbench.setBackground(background.getSelected());
        }
        if (!roadtype.getSelected().equals(workbench.getTexture())){
            workbench.setTexture(roadtype.getSelected());
        }

        // Rebuilds the mask from all eight checkboxes, e.g. Rain and Tunnel checked give 1 | 32 =
        // 33.
        int checkFlags = 0;
        for (int i = 0; i < flags.length; i++){
            checkFlags |= (flags[i].isChecked() ? FLAG_VALUES[i] : 0);
        }
        if (checkFlags != workbench.getFlags()){
            workbench.setFlags(checkFlags);
        }
    }

    private void setUpCheckboxes() {
        for (int i = 0; i < flags.length; i++){
            flags[i].setChecked((workbench.getFlags() & FLAG_VALUES[i]) != 0);
        }
    }

    private void closeTrack() {
        // With no unsaved changes the editor closes at once.
        if (editor.checkForChanges()){
            confirm.show(editor.getStage());
        }
        else{
            editor.close();
        }
    }

    private void saveTrack() {
        // Copies the field directly rather than relying on the per-frame sync in act.
        workbench.setName(trackName.getText());
        editor.save();
    }

    private void testPlay() {
        editor.testPlay();
    }

    private void newRandomSeed() {
        // A new Random on each click; the seed can be any long value.
        workbench.setRandomSeed(new Random().nextLong());
    }
}
