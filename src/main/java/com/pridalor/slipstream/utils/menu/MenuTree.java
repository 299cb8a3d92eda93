/*
 * Drives a hierarchy of menus in which each tree node holds an integer state id that keys a
 * MenuModel and MenuView registered with addMenu. Input passes through the shared MenuControl: a
 * confirm descends to the child picked by the cursor index, and a cancel climbs to the parent, and
 * the listener can veto either move. setState swaps which view is visible, points the control at
 * the new model and tells the listener. Register every state with addMenu before entering it,
 * because setState looks up both maps without checking the id.
 */
package com.pridalor.slipstream.utils.menu;

import com.pridalor.slipstream.utils.types.TreeNode;

import java.util.HashMap;

public class MenuTree {
    
    /**
     * Returning true from confirmKey or cancelKey lets the tree move, and returning false keeps
     * the current menu.
     */
    public interface MenuTreeListener { public boolean confirmKey(int state, int index); public boolean cancelKey(int state, int index); public void stateChange(int oldState, int newState); } //Override to add behaviours to state changes
    
    private TreeNode<Integer> currentNode;
    private TreeNode<Integer> root;
    
    private HashMap<Integer, MenuModel> models;
    private HashMap<Integer, MenuView> views;
    
    private MenuControl control;
    private MenuTreeListener listener;
    private int state;

    public MenuTree() {
        root = new TreeNode<>(0);
        currentNode = root;
        models = new HashMap<>();
        views = new HashMap<>();
        // The control starts with no model, and each setState points it at the model of the state
        // being entered.
        control = new MenuControl(null);
    }

    public void setListener(MenuTreeListener listener) {
        this.listener = listener;
    }

    public void setState() {
        setState(root.data, true);
    }

    /**
     * The old view is hidden only if its state is registered, since state starts at 0 before any
     * menu is shown. The listener still receives the old state because state is updated last.
     */
    public void setState(int nextState, boolean resetCursor) {
        if (views.keySet().contains(state)) views.get(state).setVisible(false);
        views.get(nextState).setVisible(true);
        if (resetCursor) models.get(nextState).setIndex(0);
        control.setTarget(models.get(nextState));
        control.setHorizontal(views.get(nextState).isHorizontal());
        if (listener != null) listener.stateChange(state, nextState);
        state = nextState;
    }

    public void nextNode(int index) {
        if (currentNode.children.size() > 0) {
            // Wraps the cursor index onto the children; for example, index 4 with 3 children picks
            // child 1.
            currentNode = currentNode.children.get(index % currentNode.children.size());
            setState(currentNode.data, true);
        }
    }

    public void prevNode() {
        if (currentNode.parent != null) {
            currentNode = currentNode.parent;
            // Keeps the parent's cursor, so the item that opened the submenu stays selected.
            setState(currentNode.data, false);
        }
    }

    public void update(float dt) {
        for (var v : views.values()) v.update(dt);
    }

    public void handleInput(int input) {
        var p = control.handleInput(input);
        if  (p == MenuControl.CONFIRM) confirmKey();
        else if (p == MenuControl.CANCEL) cancelKey();
    }

    private void confirmKey() {
        var i = control.getTarget().getIndex();
        if (listener != null) {
            if (listener.confirmKey(state, i)) nextNode(i);
        } else {
            nextNode(i);
        }
    }

    private void cancelKey() {
        if (listener != null) {
            if (listener.cancelKey(state, control.getTarget().getIndex())) prevNode();
        } else {
            prevNode();
        }
    }

    public void addMenu(int index, MenuModel menu, MenuView view) {
        models.put(index, menu);
        views.put(index, view);
    }

    public void setRoot(int value) {
        root = new TreeNode<Integer>(value);
        currentNode = root;
    }

    public TreeNode<Integer> getTreeRoot() {
        return root;
    }

    public MenuModel getModel(int id) {
        if (models.keySet().contains(id)) return models.get(id);
        return null;
    }

    public MenuView getView(int id) {
        if (views.keySet().contains(id)) return views.get(id);
        return null;
    }

    public MenuControl getControl() {
        return control;
    }

    public int getCurrentNode() {
        return currentNode.data;
    }

    public void draw(int id, float alpha, int frames) {
        if (views.keySet().contains(id)) views.get(id).draw(alpha, frames);
    }

    public void drawAll(float alpha, int frames) {
        for (var i : views.keySet()) views.get(i).draw(alpha, frames);
    }
}
