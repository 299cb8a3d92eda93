package com.pridalor.slipstream.core;

//Each of the different states in which the game can be
public abstract class GameState {
    /*==== FIELDS ====*/
    private int prevInput;

    /*==== CONSTRUCTOR  ====*/
    //Initialize all of the state's systems here!
    public abstract void initialize();

    /*==== METHODS ====*/
    //Handle the input buttons for each class
    public abstract void handleInput(int input);

    public void resize(int width, int height) {
    }

    public abstract void update(float dt);

    //The alpha value is for use in the GameObject interpolation process - it allows objects
    //to be drawn mid-frame, giving the illusion of smoother motion even if the refresh rate is lower.
    public abstract void draw(float alpha);

    //Dispose of the state as a whole.
    public abstract void dispose();

    /**
     * Polls the input of a set of buttons for presses and/or state changes, and dispatches related events.
     *
     * @param input Button values
     */
    protected final void getInputEvents(int input) {
        // Returns early when nothing changed, and prevInput is updated only then.
        if ((input ^ prevInput) != 0) {
            // Covers the ten action flags, bit 0 through bit 9.
            for (int i = 0; i < 10; i++) {
                if (Controls.isChanged(prevInput, input, 1 << i)) {
                    // Sends one event per changed flag, in ascending bit order.
                    inputEvent(1 << i, Controls.isPressed(input, 1 << i));
                }
            }
            prevInput = input;
        }
    }

    /**
     * Handle an input event.
     *
     * @param key     Button flag
     * @param pressed true if pressed, false if not pressed
     */
    protected void inputEvent(int key, boolean pressed) {
    }

}
