/*
 * Wraps a scene2d Slider with a numeric readout, plus and minus step buttons and a name label,
 * laid out as one column or one row. A change listener on the slider keeps the readout in step.
 * The buttons go through slider.setValue, which fires that same listener, so every change path
 * refreshes the text. The public methods delegate to the inner slider, so callers can treat it
 * like a plain Slider.
 */
package com.pridalor.slipstream.editor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;

public class PrecisionSlider extends Table {
    private Slider slider;
    private Label value;
    public PrecisionSlider(String name, float min, float max, float step, boolean vertical, Skin skin) {
        defaults().pad(2);

        value = new Label("-", skin);

        slider = new Slider(min, max, step, vertical, skin);
        slider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The cast truncates toward zero, so 2.7 shows as "2" and -2.7 as "-2".
                value.setText(Integer.toString((int)slider.getValue()));
            }
        });
        // Sets the starting text, because the listener only runs on later changes.
        value.setText(Integer.toString((int)slider.getValue()));
        TextButton plus = new TextButton("+", skin);
        plus.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Moves by exactly one step; the Slider clamps the result to its range.
                slider.setValue(slider.getValue() + slider.getStepSize());
            }
        });
        TextButton minus = new TextButton("-", skin);
        minus.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                slider.setValue(slider.getValue() - slider.getStepSize());
            }
        });
        Label label = new Label(name, skin);
        label.setAlignment(Align.center);
        label.setEllipsis(true);
        Label maxlabel = new Label(Integer.toString((int)max), skin);
        Label minlabel = new Label(Integer.toString((int)min), skin);

        // Fixes the column width to the widest of the name, max and min labels, so the readout
        // column keeps its size as the value changes; widths of 40, 24 and 16 give 40. The min and
        // max labels are only measured here.
        final int colwidth = (int)Math.max(label.getPrefWidth(), Math.max(maxlabel.getPrefWidth(), minlabel.getPrefWidth()));
        if(vertical) {
            defaults().width(colwidth);
            add(value).row();
            add(plus).row();
            // The slider stretches vertically only, taking the free height between the buttons.
            add(slider).fill(false, true).expand(false, true).row();
            add(minus).row();
            add(label);
        } else {
            // In the horizontal layout, only the name column (0) and the readout column (4) get
            // the fixed width.
            columnDefaults(0).width(colwidth);
            columnDefaults(4).width(colwidth);
            add(new Label(name, skin));
            add(minus);
            add(slider).fill(true, false).expand(true, false);
            add(plus);
            add(value);
        }
    }

    /**
     * Taking a ChangeListener makes this overload the one chosen for such listeners, and it
     * attaches them to the inner slider, so they hear drags and button presses.
     */
    public void addListener(ChangeListener listener) {
        slider.addListener(listener);
    }

    public void setValue(float value) {
        slider.setValue(value);
    }

    public float getValue() {
        return slider.getValue();
    }

    public void setRange(float min, float max) {
        slider.setRange(min, max);
    }
}
