/*
 * Manages menus, each a MenuModel and MenuView registered under an int id, and a path of ids
 * through them. setRoot starts the path, pushMenu appends ids, and nextNode and prevNode move
 * stackIndex along it, showing the chosen menu through setState, which also retargets the one
 * shared MenuControl. handleInput feeds input to that control and turns confirm and cancel into
 * path moves that the listener can veto. update compares the shown menu with its last snapshot,
 * plays sounds for cursor and value changes, and lets the listener reject value changes.
 */
package com.pridalor.slipstream.utils.menu;

import com.pridalor.slipstream.utils.audio.SoundPlayer;

import java.util.HashMap;
import java.util.LinkedList;

public class MenuStack {

    private HashMap<Integer, MenuModel> models;
    private HashMap<Integer, MenuView> views;
    /**
     * Ids of menus on the path; entries after stackIndex stay reachable by nextNode until
     * removeTail drops them.
     */
    private LinkedList<Integer> stack;

    private MenuControl control;
    private MenuStackListener listener;

    private int root;
    /**
     * Id of the menu being shown; 0 until the first setState.
     */
    private int state;
    private int stackIndex;

    private int lastIndex;
    /**
     * Snapshot of the shown menu's cursor and value, used by update to spot changes.
     */
    private int lastValue;

    private boolean sound;

    public MenuStack() {
        models = new HashMap<>();
        views = new HashMap<>();
        stack = new LinkedList<>();
        control = new MenuControl(null);
        // The control stays silent because update plays move sounds itself and nextNode and
        // prevNode play confirm and cancel.
        control.setSound(false);
        stackIndex = 0;
        sound = true;
    }

    public void clear() {
        models.clear();
        views.clear();
        stack.clear();
        control.setTarget(null);
        stackIndex = 0;
    }

    public int size() {
        return stack.size();
    }

    public void setListener(MenuStackListener listener) {
        this.listener = listener;
    }

    /**
     * Returns to the root and drops every menu pushed after it.
     */
    public void reset() {
        stackIndex = 0;
        setState(root, true);
        removeTail();
    }

    public void setState() {
        setState(root, true);
    }

    /**
     * nextState must already be registered through addMenu, since its model and view are read
     * without checks. The listener sees old and new ids before state changes, and the snapshot is
     * retaken afterwards so update does not count the switch as a move.
     */
    public void setState(int nextState, boolean resetCursor) {
        if(views.keySet().contains(state)) views.get(state).setVisible(false);
        views.get(nextState).setVisible(true);
        if(resetCursor) models.get(nextState).setIndex(0);
        control.setTarget(models.get(nextState));
        control.setHorizontal(views.get(nextState).isHorizontal());
        if(listener != null) listener.stateChange(state, nextState);
        state = nextState;
        lastIndex = models.get(state).getIndex();
        lastValue = models.get(state).getValue();
    }

    public void nextNode() {
        nextNode(false);
    }

    public void nextNode(boolean mute) {
        // At the last id on the path this does nothing and plays no sound.
        if(stackIndex < stack.size() - 1) {
            if(!mute) playSound(SoundPlayer.CURSOR_CONFIRM);
            stackIndex++;
            setState(stack.get(stackIndex), true);
        }
    }

    public void prevNode() {
        if(stackIndex > 0) {
            playSound(SoundPlayer.CURSOR_CANCEL);
            stackIndex--;
            // false keeps the cursor where the user left this menu.
            setState(stack.get(stackIndex), false);
        }
    }

    public void removeTail() {
        // Keeps entries up to and including stackIndex.
        while(stack.size() - 1 > stackIndex)
            stack.removeLast();
    }

    public void update(float dt) {
        for(MenuView v : views.values()) v.update(dt);
        MenuModel m = models.get(state);
        // lastValue is reread with the index so the value check below compares within the newly
        // selected entry.
        if(m.getIndex() != lastIndex) {
            lastIndex = m.getIndex();
            lastValue = m.getValue();
            playSound(SoundPlayer.CURSOR_MOVE);
        }
        if(m.getValue() != lastValue) {
            // A listener answering false rejects the change: the model value is put back and no
            // sound plays.
            if(listener != null && !listener.valueChange(state, m.getIndex(), lastValue, m.getValue())) {
                m.setValue(m.getIndex(), lastValue);
            } else {
                playSound(SoundPlayer.CURSOR_MOVE);
                lastValue = m.getValue();
            }
        }
    }

    private void playSound(int id) {
        if(sound) SoundPlayer.playSound(id);
    }

    public void handleInput(int input) {
        int p = control.handleInput(input);
        if(p == MenuControl.CONFIRM) confirmKey();
        else if(p == MenuControl.CANCEL) cancelKey();
    }

    private void confirmKey() {
        int i =  control.getTarget().getIndex();
        if(listener != null) {
            // true lets the stack advance; without a listener confirm always advances.
            if (listener.confirmKey(state, i))
                nextNode();
        } else nextNode();
    }

    private void cancelKey() {
        if(listener != null) {
            if(listener.cancelKey(state, control.getTarget().getIndex()))
                prevNode();
        } else prevNode();
    }

    public void addMenu(int index, MenuModel menu, MenuView view) {
        models.put(index, menu);
        views.put(index, view);
    }

    public void setRoot(int value) {
        // Does not change the shown menu; setState or reset does that.
        root = value;
        stack.clear();
        stack.add(root);
    }

    public void pushMenu(int id) {
        stack.add(id);
    }

    public MenuModel getModel(int id) {
        if(models.keySet().contains(id)) return models.get(id);
        else return null;
    }

    public MenuView getView(int id) {
        if(views.keySet().contains(id)) return views.get(id);
        else return null;
    }

    public boolean isFullyVisible() {
        // Needs the view visible and its lerp at 1.0 above 0.999.
        return views.get(state).isVisible() && views.get(state).getLerp(1.0f) > 0.999;
    }

    public MenuControl getControl() {
        return control;
    }

    public int getCurrentNode() {
        return state;
    }

    public void setSound(boolean status) {
        sound = status;
    }

    public void draw (int id, float alpha, int frames) {
        if(views.keySet().contains(id))
            views.get(id).draw(alpha, frames);
    }

    public void drawAll(float alpha, int frames) {
        // Draws every registered view in whatever order the HashMap yields its keys.
        for(Integer i : views.keySet())
            views.get(i).draw(alpha, frames);
    }

    /**
     * valueChange returns false to reject a new value, confirmKey and cancelKey return true to let
     * the stack move forward or back, and stateChange reports each switch of the shown menu.
     */
    public interface MenuStackListener {
        boolean valueChange(int state, int index, int oldValue, int newValue);
        boolean confirmKey(int state, int index);
        boolean cancelKey(int state, int index);
        void stateChange(int oldState, int newState);
    }
}
