package com.pridalor.slipstream.utils.menu;

import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.utils.GameText;

//selectable menu, each entry shows a label and its current value
public class OptionsMenuView extends BasicMenuView {

    //---------VARIABLES---------//
    private float tabWidth;

    //---------METHODS---------//
    public OptionsMenuView(MenuModel menu, float x, float y, float lineHeight, float tabWidth) {
        super(menu, x, y, lineHeight);
        this.tabWidth = tabWidth;
    }
    //different draw call, since we want several choices
    public void draw(int frames, float alpha) {
        // The early return tests the linear size before it is reshaped by the bounce curve below.
        if(size == 0) return;

        // Overwrites the inherited size with a bounce-eased value; the next update() sets size
        // back from t.
        if(show)
            size = Tween.bounceOut(0,1, size);
        else    
            size = Tween.bounceIn(1,0, 1 - size);

        for(int i = 0; i < menu.getSize(); i++) {
            int c = colors[1];
            if(i == menu.getCursor()) 
                c = frames/3 % 2 == 0? colors[2]: colors[3];
            // Entries with more than one value show a label on the left and a value on the right;
            // others show a centred label.
            if(menu.getLimit(i) > 1) {
                //draw label
                GameText.draw(menu.getLabel(i), position.x - tabWidth, position.y - lineHeight*i, 
                        font, fontScale*size, fontScale, c, GameText.TextAlign.LEFT, GameText.TextAlign.CENTER, false);
                //draw the option out of a number of options, if they exist, defined in a list.
                if(menu.getOptions(i) != null && menu.getValue(i) < menu.getOptions(i).size() 
                        && menu.getOptions(i).get(menu.getValue(i)) != null)
                    GameText.draw(menu.getOptions(i).get(menu.getValue(i)), position.x + tabWidth, position.y - lineHeight*i, 
                            font, fontScale*size, fontScale, c, GameText.TextAlign.RIGHT, GameText.TextAlign.CENTER, false);
                //no options? just draw the value
                else 
                    GameText.draw(Integer.valueOf(menu.getValue(i)), position.x + tabWidth, position.y - lineHeight*i, 
                            font, fontScale*size, fontScale, c, GameText.TextAlign.RIGHT, GameText.TextAlign.CENTER, false);
            }
            else {
                GameText.draw(menu.getLabel(i), position.x, position.y - lineHeight*i, 
                        font, fontScale*size, fontScale, c, GameText.TextAlign.CENTER, GameText.TextAlign.CENTER, false);
            }
        }    
    }
}
