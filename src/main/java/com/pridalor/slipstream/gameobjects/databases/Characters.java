/*
 * Keeps a static table of rival characters, each with a picture index and five quotes, and deals
 * them out in random order. initialize builds the table and must run before any other call; ids
 * are assigned 0, 1, 2 and so on in the order populate adds them. fillStack copies every id, drops
 * the ids recorded by setPlayerCharacters and shuffles the rest. next takes one id per call into
 * currentRivalId and current, and rebuilds the deck when it runs dry. reset empties both lists, so
 * the following next deals a fresh deck.
 */
package com.pridalor.slipstream.gameobjects.databases;

import com.pridalor.slipstream.gameobjects.gamedata.GameData;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

public class Characters
{
    /**
     * Plain data holder; addCharacter sets every field and nothing in this class changes them
     * afterwards.
     */
    public static class RivalCharacter
    {
        public int picture;
        public String name;
        public String startQuote;
        public String passingQuote;
        public String gettingPassedQuote;

        public String winQuote;
        public String loseQuote;
    }

    /**
     * Maps id to character; keys run from 0 without gaps because addCharacter uses the current
     * size as the next key.
     */
    private static HashMap<Integer, RivalCharacter> characters;
    /**
     * Shuffled ids still to be dealt; next pops from the front.
     */
    private static LinkedList<Integer> stack;
    /**
     * Character ids held by players, which fillStack removes from each new deck.
     */
    private static LinkedList<Integer> playerCharacters;
    /**
     * Stays -1, and current stays null, until next has run once.
     */
    private static int currentRivalId;
    private static RivalCharacter current;

    /**
     * Must run before any other method, since every collection starts null; calling it again
     * discards the previous deck and player list.
     */
    public static void initialize()
    {
        characters = new HashMap<>();
        stack = new LinkedList<>();
        playerCharacters = new LinkedList<>();
        currentRivalId = -1;
        populate();
    }

    /**
     * Clearing the stack makes the next call to next deal a fresh shuffle that reflects the
     * current player list. currentRivalId and current keep their last values.
     */
    public static void reset ()
    {
        playerCharacters.clear();
        stack.clear();
    }

    /**
     * Rebuilds the deck first when it is empty, so with 16 characters and 2 player ids each of the
     * 14 other ids is dealt once per deck. pop throws NoSuchElementException if every id is a
     * player character, because the rebuilt deck is then empty.
     */
    public static void next()
    {
        if (stack.size() == 0) fillStack();
        currentRivalId = stack.pop();
        current = characters.get(currentRivalId);
    }

    /**
     * Replaces the player list with one character id per player. Ids already in the deck stay
     * there until it is rebuilt, so call this before reset or fillStack.
     */
    public static void setPlayerCharacters(GameData info)
    {
        playerCharacters.clear();
        for (int i = 0; i < info.getNumberOfPlayers(); i++)
            playerCharacters.add(info.getPlayerCharacter(i));
    }

    /**
     * removeAll drops every occurrence of each player id, so two players on the same character
     * remove only that one id. Seeding the shuffle with nanoTime gives a different order on each
     * rebuild.
     */
    public static void fillStack()
    {
        stack.clear();
        stack.addAll(characters.keySet());
        stack.removeAll(playerCharacters);
        Collections.shuffle(stack, new Random(System.nanoTime()));
    }

    public static int size()
    {
        return characters.size();
    }

    public static RivalCharacter get(int id)
    {
        return characters.get(id);
    }

    public static int getCurrentRivalId() { return currentRivalId; }

    public static RivalCharacter getCurrent() { return current; }

    /**
     * The key is the map size before insertion, so the first call gets 0, the second 1, and so on.
     * The picture argument is stored separately and is not tied to the key.
     */
    private static void addCharacter(String name,
                                     int picture,
                                     String start,
                                     String passing,
                                     String getPassed,
                                     String win,
                                     String lose)
    {
        RivalCharacter rival = new RivalCharacter();
        rival.name = name;
        rival.picture = picture;
        rival.startQuote = start;
        rival.passingQuote = passing;
        rival.gettingPassedQuote = getPassed;
        rival.winQuote = win;
        rival.loseQuote = lose;

        characters.put(characters.keySet().size(), rival);
    }

    /**
     * Clearing first makes ids restart at 0, and the call order below fixes each character's id.
     * Reordering or inserting an entry shifts the ids of everything after it, which changes which
     * character any previously stored id refers to.
     */
    private static void populate()
    {
        characters.clear();

        addCharacter("AJ Belmont",
                0,
                "Where did I learn to drive? Arcade Racers. Wanna race?",
                "Seeya mate, I've got places to be!",
                "How the hell... just you wait!",
                "First place, every time! Seeya!",
                "Jeez mate, beat me fair and square.");
        addCharacter("David",
                1,
                "Street racing is almost as risky as day trading.",
                "Looks like your stocks are plummeting.",
                "Even in a bear market, you can still profit!",
                "This race was a very good investment.",
                "I guess it's time to sell...");
        addCharacter("Tofu Boy",
                2,
                "I need to make some deliveries for my father.",
                "I've been driving around here for many years.",
                "Huh? You're going faster than me...",
                "Driving cars is so boring...",
                "That was fun, let's do this again sometime.");
        addCharacter("The Baz",
                3,
                "Haw haw! You'll be in for a SHOCKING defeat!",
                "I'm CHARGING though!",
                "Aww! No fair!",
                "I finally WON something! YEEAHHH!",
                "I'm getting used to this...");
        addCharacter("Multivac",
                4,
                "race.start();",
                "winning = true",
                "winning = false;",
                "return 0;",
                "throw new RaceLostException();");
        addCharacter("Norman",
                5,
                "Racing cars is a lot like painting pictures.",
                "Let's get a little crazy.",
                "There are no mistakes, only happy little accidents.",
                "Believe in yourself and you can win the next time!",
                "You gotta lose sometimes to really enjoy your victories.");
        addCharacter("Neon Z",
                6,
                "The RNG decided I'll be your rival for this track.",
                "Rubberband activated!",
                "I can't use the slipstream mechanic, you know.",
                "Try playing on easy mode next time!",
                "Ugh, this game is so unfair...");
        addCharacter("Nafcom",
                7,
                "Hi there! I am Nafcom, racer of Scene World.",
                "Coming through!",
                "See you next time!",
                "Retro training always wins!",
                "Back to the drawing board.");
        addCharacter("MaxForce357",
                8,
                "Power Arm, check. Exo-spine, check. All systems online.",
                "One down!",
                "I'm coming for you!",
                "Yes! My superior technology makes YOU obsolete.",
                "Mission failed...");
        addCharacter("Judas Avalon",
                9,
                "You could say I drifted into this world.",
                "We are indeed entire worlds and times apart.",
                "When we meet again, promise to remember me.",
                "If I keep winning, I can get back home, right?",
                "At this rate, I may never get home...");
        addCharacter("Richard",
                10,
                "You call that a car? Let's see what it can do.",
                "Too slow, cat, too slow.",
                "It's not over yet!",
                "Hahaha, like I said, too easy.",
                "I'll make you eat dust next time, just wait and see.");
        addCharacter("Din Mikal",
                11,
                "Yo! It's the Abary man in the flesh. Call me Mr. Din.",
                "You're exhausted, my dude!",
                "I'm slippin'!",
                "This one's for my Honey Gal!",
                "Guess I need some upgrades...");
        addCharacter("Dan Camaro",
                12,
                "Hey! Dan Camaro here, from Super 80s world.",
                "Pssssych!",
                "Bogus move, bro.",
                "Eat my dust, poser!",
                "Nicely done, champ!");
        addCharacter("Camilla",
                13,
                "Who dares to interrupt my slumber?",
                "Foolish human, you cannot defeat me.",
                "Get back here, mortal. I want your blood.",
                "You and your kind are nothing more than prey to me.",
                "Losing a race feels like a stake to the heart.");
        addCharacter("Natasha",
                14,
                "Being fast is good, but being stylish is essential.",
                "You're soooo last year.",
                "Hey! Don't steal my spotlight!",
                "Get yourself better clothes and maybe you won't lose again.",
                "I need to rethink my style.");
        addCharacter("Alex",
                15,
                "For years I've studied the blade, but now...",
                "*teleports behind you*",
                "Heh, just as planned.",
                "Nothing personal, kid... heh.",
                "Heh... not bad, kid. You made me use 10% of my power.");
    }
}
