/*
 * Edits the blueprint's list of track sections through a select box, buttons that add, delete,
 * duplicate and reorder entries, and sliders for length, curve, slope and split. The window holds
 * the list the blueprint returns, so list changes made here act on that list. Each frame rebuilds
 * the box labels. It then either loads the newly selected section into the sliders and points the
 * editor's patterns window at it, or writes the slider values back into the selected section.
 */
package com.pridalor.slipstream.editor.windows;

import com.pridalor.slipstream.editor.PrecisionSlider;
import com.pridalor.slipstream.editor.TrackEditor;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

import java.util.Collections;
import java.util.LinkedList;

public class SectionsWindow extends EditorWindowPrototype {

    private TextButton bAdd, bDelete, bDuplicate, bUp, bDown;

    /**
     * The list object returned by the blueprint, so adds, removes and swaps here change that list
     * itself.
     */
    private LinkedList<TrackLoader.Section> masterList;
    /**
     * Scratch holder for slider values, refilled by updateModel and applied to the selected
     * section by updateFile.
     */
    private TrackLoader.Section editedSection;

    private PrecisionSlider sLength, sCurve, sSlope, sSplit;

    private SelectBox<String> sectionsBox;

    /**
     * The Section UI's focus, for list updates
     */
    private int sectionFocus;

    public SectionsWindow(TrackEditor e, TrackLoader.Blueprint workbench) {
        super("Track Sections", e, workbench);
        masterList = workbench.getSections();
        editedSection = new TrackLoader.Section(0, 0, 0, 0, 0);
        //Controls
        sectionsBox = new SelectBox<>(skin);
        bAdd = new TextButton("Add", skin);
        bDelete = new TextButton("Delete", skin);
        bDuplicate = new TextButton("Duplicate", skin);
        bUp = new TextButton("Up", skin);
        bDown = new TextButton("Down", skin);
        //Listeners
        ChangeListener buttonListener = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                modifySections(actor);
            }
        };
        bAdd.addListener(buttonListener);
        bDelete.addListener(buttonListener);
        bDuplicate.addListener(buttonListener);
        bUp.addListener(buttonListener);
        bDown.addListener(buttonListener);
        //Sliders
        sLength = new PrecisionSlider("Length", 0, 1000, 50, false, skin);
        sCurve = new PrecisionSlider("Curve", -4, 4, 1, false, skin);
        sSlope = new PrecisionSlider("Slope", -4, 4, 1, false, skin);
        sSplit = new PrecisionSlider("Split", 0, 9, 1, false, skin);
        //Button group
        HorizontalGroup buttons = new HorizontalGroup();
        buttons.addActor(bAdd);
        buttons.addActor(bDelete);
        buttons.addActor(bDuplicate);
        buttons.addActor(bUp);
        buttons.addActor(bDown);
        buttons.space(2);
        //Slider group
        VerticalGroup sliders = new VerticalGroup();
        sliders.grow();
        sliders.addActor(sLength);
        sliders.addActor(sCurve);
        sliders.addActor(sSlope);
        sliders.addActor(sSplit);
        //Layout
        add(sectionsBox).fillX().expandX();
        add(buttons).row();
        add(sliders).colspan(2).expandX().fillX();
        //Init
        sectionFocus = -1;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        //Update the UI box list
        updateBox();
        // On a frame where the selection changes, the section is only loaded into the sliders.
        // Writing back waits for a frame where the selection is stable, so the previous section's
        // slider values are never stored into the newly selected one.
        if (sectionFocus != sectionsBox.getSelectedIndex()) {
            sectionFocus = sectionsBox.getSelectedIndex();
            // An empty box reports -1, which leaves the sliders and the patterns window as they
            // were.
            if (sectionsBox.getSelectedIndex() >= 0) {
                setFocus();
            }
        } else {
            updateModel();
            updateFile();
        }
    }

    private void updateModel() {
        editedSection.length = (int) sLength.getValue();
        editedSection.curve = (int) sCurve.getValue();
        editedSection.slope = (int) sSlope.getValue();
        editedSection.split = (int) sSplit.getValue();
    }

    private void updateSliders(TrackLoader.Section s) {
        sLength.setValue(s.length);
        sCurve.setValue(s.curve);
        sSlope.setValue(s.slope);
        sSplit.setValue(s.split);
    }

    private void updateBox() {
        int index = sectionsBox.getSelectedIndex();
        int sectionStart = 0;
        LinkedList<String> s = new LinkedList<>();
        for (int i = 0; i < masterList.size(); i++) {
            TrackLoader.Section ts = masterList.get(i);
            // Approximate curve amount accumulated over the section's length
            float curveValue = (ts.curve * 2.0f + Integer.compare(ts.curve, 0) * 2.0f);
            curveValue = ((ts.length - (0.100f * ts.length)) * curveValue) / 180.0f;
            s.add("#" + i + " / " + sectionStart + " - L: " + ts.length + ", CxL: " + curveValue + ", Split: " + ts.split);
            // Running total of lengths, so each label shows where its section starts. For example,
            // lengths 100 and 200 give starts of 0 and 100.
            sectionStart += ts.length;
        }
        String[] items = new String[s.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = s.get(i);
        }
        sectionsBox.setItems(items);
        // Setting the items can move the selection, so the earlier index is restored whenever it
        // is still in range.
        if (index >= 0 && index < masterList.size()) {
            sectionsBox.setSelectedIndex(index);
        }
    }

    private void modifySections(Actor actor) {
        if (actor == bAdd) {
            addSection();
        } else if (actor == bDelete) {
            deleteSection();
        } else if (actor == bDuplicate) {
            duplicateSection();
        } else if (actor == bUp) {
            moveSection(true);
        } else if (actor == bDown) {
            moveSection(false);
        }
    }

    /**
     * Sets focus to the section the user picked, and updates the Pattern UI
     */
    private void setFocus() {
        int index = sectionsBox.getSelectedIndex();
        if (index >= 0 && index < masterList.size()) {
            // Loads the sliders first and then tells the editor which section's patterns to edit.
            // An out-of-range index sends -1 instead.
            updateSliders(masterList.get(index));
            //Change the master pattern list
            editor.updatePatternsWindow(index);
        } else {
            editor.updatePatternsWindow(-1);
        }
    }

    /**
     * Updates the entry in the Section list
     */
    private void updateFile() {
        int index = sectionsBox.getSelectedIndex();
        if (index < 0 || index >= masterList.size()) {
            return;
        }
        // Runs on every stable frame, so slider moves show up in the list and in the blueprint
        // straight away.
        masterList.get(index).set(editedSection);
    }

    /**
     * Add a new section
     */
    private void addSection() {
        if (masterList.size() == 0) {
            masterList.add(new TrackLoader.Section(0, 0, 0, 0, 0));
        } else {
            // The new section has length 100 and copies the split of the last section in the list,
            // not of the selected one. It is inserted right after the selection, or at index 0
            // when nothing is selected (-1).
            TrackLoader.Section prev = (masterList.get(masterList.size() - 1));
            masterList.add(sectionsBox.getSelectedIndex() + 1, new TrackLoader.Section(100, 0, 0, prev.split, 0));
        }
        updateBox();
        // Moves the selection onto the inserted entry. When the list holds only one section, there
        // is nothing to step past.
        sectionsBox.setSelectedIndex(sectionsBox.getSelectedIndex() + (sectionsBox.getItems().size > 1 ? 1 : 0));
    }

    /**
     * Delete current section
     */
    private void deleteSection() {
        int index = sectionsBox.getSelectedIndex();
        if (index >= 0 && index < masterList.size()) {
            masterList.remove(index);
            updateBox();
            if (index > 0) {
                sectionsBox.setSelectedIndex(index - 1);
            }
            // Setting the focus to -1 makes the next act treat the selection as new. The sliders
            // then reload from the section now at that spot instead of overwriting it with the
            // deleted section's values.
            sectionFocus = -1;
        }
    }

    /**
     * Duplicate current Section
     */
    private void duplicateSection() {
        int index = sectionsBox.getSelectedIndex();
        if (index >= 0 && index < masterList.size()) {
            // The copy goes directly after the original and becomes the selection.
            masterList.add(index + 1, new TrackLoader.Section(masterList.get(index)));
            updateBox();
            sectionsBox.setSelectedIndex(index + 1);
        }
    }

    /**
     * Moves a section up or down. Making it previous/next in the list.
     *
     * @param up true for UP, false for DOWN
     */
    private void moveSection(boolean up) {
        int index = sectionsBox.getSelectedIndex();
        if (up) {
            if (index > 0) {
                // The selection follows the moved section. Because its index changes, the next act
                // reloads the sliders and points the patterns window at the new index.
                Collections.swap(masterList, index, index - 1);
                updateBox();
                sectionsBox.setSelectedIndex(index - 1);
            }
        } else {
            // Moving down needs a section below the current one.
            if (index < masterList.size() - 1) {
                Collections.swap(masterList, index, index + 1);
                updateBox();
                sectionsBox.setSelectedIndex(index + 1);
            }
        }
    }
}
