/*
 * Holds a menu as a list of labelled entries, each with option strings and a selected option
 * index, plus a cursor over the entries. Cursor and value changes are clamped to range, or wrapped
 * when the wrap flags are set. A second cursor, freeIndex, follows every requested move without
 * clamping. The wrap and repeat interval setters return the model so building calls can be
 * chained, and most lookups skip out-of-range ids or answer them with a fixed value instead of
 * throwing.
 */
package com.pridalor.slipstream.utils.menu;

import java.util.ArrayList;

public class MenuModel {

    /**
     * One menu row: a label, its options stored as strings through String.valueOf, and value, the
     * index of the chosen option.
     */
    public static class MenuEntry {

        public String label;

        private ArrayList<String> options;
        private int value;

        public MenuEntry(String label, Object[] options) {
            this.label = label;
            value = 0;
            this.options = new ArrayList<>();
            replaceOptions(options);
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setValue(int newValue, boolean wrap) {
            if(options != null) {
                int length = Math.max(1, options.size());
                // The double modulo keeps negatives in range: with 3 options, -1 wraps to 2 and 4
                // to 1, while without wrap 5 clamps to 2. With no options the length counts as 1,
                // so value becomes 0.
                if (wrap) value = ((newValue % length) + length) % length;
                else value = Math.min(length - 1, Math.max(0, newValue));
            }
        }

        public int getValue() {
            return value;
        }

        public ArrayList<String> getOptions() {
            return options;
        }

        public void addOption(Object option) {
            options.add(String.valueOf(option));
        }

        /**
         * Leaves value unchanged, even if it now lies past the end.
         */
        public void removeOption(int index) {
            if(index >= 0 && index < options.size())
                options.remove(index);
        }

        /**
         * null just clears the list.
         */
        public void replaceOptions(Object[] options) {
            this.options.clear();
            if(options != null)
                for (Object o : options)
                    this.options.add(String.valueOf(o));
        }
    }

    private ArrayList<MenuEntry> entries;

    /**
     * menuWrap wraps the cursor across entries; optionWrap wraps option values.
     */
    private boolean menuWrap;
    private boolean optionWrap;

    private int index;
    /**
     * Follows every requested move without clamping.
     */
    private int freeIndex;
    /**
     * Number of handleInput calls MenuControl waits before repeating a held direction.
     */
    private int repeatInterval;

    private static final boolean CURSOR_WRAP = false;
    private static final boolean OPTION_WRAP = false;
    private static final int REPEAT_INTERVAL = 20;

    public MenuModel() {
        entries = new ArrayList<>();
        menuWrap = CURSOR_WRAP;
        optionWrap = OPTION_WRAP;
        repeatInterval = REPEAT_INTERVAL;
    }

    public MenuModel setWrap(boolean menuWrap, boolean optionWrap) {
        this.menuWrap = menuWrap;
        this.optionWrap = optionWrap;
        return this;
    }

    public MenuModel setRepeatInterval(int frames) {
        repeatInterval = frames;
        return this;
    }

    public MenuModel addEntry(String label, Object[] options) {
        entries.add(new MenuEntry(label, options));
        return this;
    }

    public MenuModel addEntry(String label) {
        return addEntry(label, null);
    }

    public void clear() {
        entries.clear();
        index = 0;
        freeIndex = 0;
    }

    /**
     * Adds each value times its position, then mixes the running sum with xorshift steps of 13, 17
     * and 5 after each entry.
     */
    public int getHash() {
        int sum = 0;
        for(int i = 0; i < entries.size(); i++) {
            // Entry 0 is weighted by 0, so its value never affects the result.
            sum += entries.get(i).value * i;
            sum ^= sum << 13;
            sum ^= sum >> 17;
            sum ^= sum << 5;
        }
        return sum;
    }

    public ArrayList<MenuEntry> getEntries() {
        return entries;
    }

    public int getSize() {
        return entries.size();
    }

    public int getEntrySize(int id) {
        if(id >= 0 && id < entries.size())
            return entries.get(id).options.size();
        return 0;
    }

    public void removeEntry(int id) {
        if(id >= 0 && id < entries.size())
            entries.remove(id);
    }

    public void replaceOptions(int id, Object[] options) {
        if (id >= 0 && id < entries.size())
            entries.get(id).replaceOptions(options);
    }

    public void clearOptions(int entry) {
        replaceOptions(entry, null);
    }

    public void addOptionToEntry(int entry, Object option) {
        if(entry >= 0 && entry < entries.size()) entries.get(entry).addOption(option);
    }

    public void removeOptionFromEntry(int entry, int optionIndex) {
        if(entry >= 0 && entry < entries.size())
            entries.get(entry).removeOption(optionIndex);
    }

    public int getIndex() {
        return index;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public int getFreeIndex() {
        return freeIndex;
    }

    public void setIndex(int position) {
        setIndex(position, true);
    }

    public void setIndex(int position, boolean changeFreeIndex) {
        // Example: with 4 entries and no wrap, position 6 sets index to 3 but freeIndex to 6; with
        // wrap, index becomes 2. With no entries only freeIndex changes.
        if(changeFreeIndex) freeIndex = position;
        if(entries.size() > 0) {
            if(menuWrap) index = ((position % entries.size()) + entries.size()) % entries.size();
            else index = Math.min(entries.size() - 1, Math.max(0, position));
        }
    }

    public void changeIndex(int delta) {
        // freeIndex moves by delta even when the clamped index cannot, so it can run past either
        // end.
        freeIndex += delta;
        setIndex(index + delta, false);
    }

    public int getValue() {
        return getValue(index);
    }

    /**
     * -1 marks an id with no entry.
     */
    public int getValue(int id) {
        if(id >= 0 && id < entries.size())
            return entries.get(id).getValue();
        else
            return -1;
    }

    public void setLabel(int id, String label) {
        if (id >= 0 && id < entries.size())
            entries.get(id).setLabel(label);
    }

    public void setValue(int id, int value) {
        if(id >= 0 && id < entries.size())
            entries.get(id).setValue(value, optionWrap);
    }

    /**
     * Invalid ids get "NONE" here and null from getOptions.
     */
    public String getLabel(int id) {
        if(id >= 0 && id < entries.size())
            return entries.get(id).label;
        else
            return "NONE";
    }

    public ArrayList<String> getOptions(int id) {
        if(id >= 0 && id < entries.size())
            return entries.get(id).getOptions();
        else
            return null;
    }
}
