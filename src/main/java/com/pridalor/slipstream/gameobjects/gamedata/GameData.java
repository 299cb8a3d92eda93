package com.pridalor.slipstream.gameobjects.gamedata;

import com.pridalor.slipstream.core.Assets;
import com.pridalor.slipstream.core.Game;
import com.pridalor.slipstream.core.Globals;
import com.pridalor.slipstream.core.Tween;
import com.pridalor.slipstream.gameobjects.TrackLoader;
import com.pridalor.slipstream.gameobjects.clocks.UniversalClock;
import com.pridalor.slipstream.gameobjects.databases.Characters;
import com.pridalor.slipstream.states.menus.GS_Trophies;
import com.pridalor.slipstream.utils.MemoryUtils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.SerializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Stores and keeps track of relevant user-set parameters.
 * <p>
 * This includes game modes, player profiles (character, car, name), and
 * difficulty.
 * <p>
 * It also stores progress data for Arcade mode (current route).
 * <p>
 * Achievements are also saved in GameData. Serialization is employed to
 * read/write objects to disk.
 *
 */
public class GameData {

    /**
     * Game mode ID.
     */
    public static final int MODE_GRANDTOUR = 1;
    /**
     * Game mode ID.
     */
    public static final int MODE_SINGLERACE = 2;
    /**
     * Game mode ID.
     */
    public static final int MODE_GRANDPRIX = 4;
    /**
     * Game mode ID.
     */
    public static final int MODE_CANNONBALL = 8;
    /**
     * Game mode ID.
     */
    public static final int MODE_TIMETRIAL = 16;
    /**
     * Game mode ID.
     */
    public static final int MODE_BATTLEROYALE = 32;
    /**
     * Game save file version. Save files with a different version than this will not load.
     */
    public static final int VERSION_ID = 3; //this value must match the save format

    /**
     * upgrade() and getUpgradePrice() stop spec levels here.
     */
    public static final int MAX_UPGRADES = 10;

    public static final int SPEC_ENGINE = 0;
    public static final int SPEC_GEARBOX = 1;
    public static final int SPEC_TIRES = 2;

    //Grand Prix difficulty multipliers, indexed by difficulty
    private final static float[] DIFFICULTY_MODIFIERS = {0.4f, 0.7f, 1.0f};

    private long version;
    private String playerName;
    private String filename;
    private Achievements achievements;

    private GameSetup general;
    private RaceSetup raceGeneral;
    private ArcadeSetup arcade;
    private RaceSetup quickRace;
    private GrandPrixSetup grandPrix;

    private int currentMode;
    private long seed;

    public static class PlayerResult {
        public String trackName;
        public int track;
        public int position;
        public double time;
    }

    private static class PlayerProfile {
        public int character;
        public int inputDeviceId;
        public int[] specs = new int[3];
        public int money;
        public int totalEarnings;
        public int color;
        public int model;
        public boolean simpleControls;
        public LinkedList<PlayerResult> results = new LinkedList<>();

        public PlayerProfile() {
            clear();
        }

        public void addResult(PlayerResult r) {
            results.add(r);
        }

        public void clearResults() {
            results.clear();
        }

        /**
         * money and totalEarnings are left unchanged.
         */
        public void clear() {
            for (int i = 0; i < specs.length; i++) {
                specs[i] = 0;
            }
            color = 0;
            model = 0;
            character = 0;
            inputDeviceId = 0;
            simpleControls = false;
            results.clear();
        }
    }

    private static class RacerProfile {
        public String name;
        public boolean isAPlayer;
        public byte model;
        public byte color;
        public int score;
        public int character;
        public double factor;
        //Tracked separately to make re-ordering the NPC grid possible
        public double lastRaceTime;

        public RacerProfile(String name, int character, int model, int color,
                            double factor, boolean player) {
            this.name = name;
            // Model and colour are stored as bytes, so values above 127 wrap.
            this.model = (byte) model;
            this.color = (byte) color;
            this.factor = factor;
            this.character = character;
            this.isAPlayer = player;
        }

        public RacerProfile() {

        }
    }

    private static class GameSetup {
        public int difficulty;
        private ArrayList<PlayerProfile> players;

        public GameSetup() {

        }

        public GameSetup(int players) {
            this.players = new ArrayList<>(players);
            for (int i = 0; i < players; i++) {
                this.players.add(new PlayerProfile());
            }
        }

        public void addPlayers(int n) {
            for (int i = 0; i < n; i++) {
                players.add(new PlayerProfile());
            }
        }

        public void clearPlayers() {
            players.clear();
        }

        public int getNumberOfPlayers() {
            return players.size();
        }

        public PlayerProfile getPlayer(int n) {
            // An index out of range raises IndexOutOfBoundsException from ArrayList.get, which
            // passes through to GameData.getPlayer; only a null list is caught here.
            try {
                return players.get(n);
            } catch (NullPointerException e) {
                Game.log("Player #" + n + " not found!");
                return null;
            }
        }

        public void clear() {
            players.clear();
            difficulty = 0;
        }
    }

    private static class ArcadeSetup extends GameSetup {
        public int route;

        public ArcadeSetup() {
            super(1);
        }

        @Override
        public void clear() {
            super.clear();
            route = 0;
        }
    }

    private static class RaceSetup extends GameSetup {
        public ArrayList<Integer> timeList;
        public LinkedList<Integer> trackQueue;
        public HashMap<Integer, RacerProfile> racers;
        public int trackID;

        public int gridSize;
        public int laps;
        public int trackLength;

        /**
         * This constructor leaves players, racers, trackQueue and timeList null, so clear() or
         * addPlayers fail on such an instance.
         */
        public RaceSetup() {

        }

        public RaceSetup(int players) {
            super(players);
            racers = new HashMap<>();
            trackQueue = new LinkedList<>();
            timeList = new ArrayList<>(20);

        }

        @Override
        public void clear() {
            super.clear();
            this.timeList.clear();
            this.trackQueue.clear();
            this.racers.clear();
            this.trackID = 0;
            this.gridSize = 0;
            this.laps = 0;
            this.trackLength = 0;
        }
    }

    private static class GrandPrixSetup extends RaceSetup {


        public ArrayList<Integer> scoreList;
        public int cupId;

        public int totalRaces;
        public int currentRace;

        public GrandPrixSetup() {

        }

        @Override
        public void clear() {
            super.clear();
            this.scoreList.clear();
            this.cupId = 0;
            this.totalRaces = 0;
            this.currentRace = 0;
        }

        public GrandPrixSetup(int players) {
            super(players);
            scoreList = new ArrayList<>(20);

        }
    }

    /**
     * Each progress field is a bit set indexed by id, so ids must stay below 32. Java masks the
     * shift count, so id 32 would set bit 0 again.
     */
    public static class Achievements {

        private static final int TOTAL_TROPHIES = GS_Trophies.Achievement.values().length;
        private static final int TOTAL_CARS = Assets.CARS.length;
        private static final int TOTAL_ROUTES = 16;
        /**
         * Secret tracks are left out of the track total.
         */
        private static final int TOTAL_TRACKS = Globals.TRACK_FILES.length - Globals.SECRET_TRACKS.length;
        private static final int TOTAL_RIVALS = 16;
        private static final int TOTAL_CUPS = 4;
        private static final int TOTAL_EXITS = 5;
        private int trophies;
        private int routesTaken;
        private int tracksVisited;
        private int carsUsed;
        private int cupsWon;
        private int rivalsDefeated;
        private int exitsFound;
        public boolean underdog;

        /**
         * underdog is not reset here.
         */
        public void clear() {
            trophies = 0;
            routesTaken = 0;
            tracksVisited = 0;
            cupsWon = 0;
            carsUsed = 0;
            rivalsDefeated = 0;
            exitsFound = 0;
        }

        public void addEverything() {
            for (int i = 0; i < TOTAL_TROPHIES; i++) {
                addTrophy(i);
            }
            for (int i = 0; i < TOTAL_ROUTES; i++) {
                addRoute(i);
            }
            for (int i = 0; i < TOTAL_TRACKS; i++) {
                addVisitedTrack(i);
            }
            for (int i = 0; i < TOTAL_CARS; i++) {
                addCarUsed(i);
            }
            for (int i = 0; i < TOTAL_ROUTES; i++) {
                addRivalDefeated(i);
            }
            for (int i = 0; i < 4; i++) {
                addCup(i, true);
            }
            for (int i = 0; i < TOTAL_EXITS; i++) {
                addExit(i, true);
            }
        }

        private String getBits(int bits) {
            char[] r = new char[32];

            // Bit 0 is printed first (leftmost), the reverse of the usual binary notation.
            for (int i = 0; i < 32; i++) {
                if (((bits >> i) & 1) == 1) r[i] = '1';
                else r[i] = '0';
            }
            return new String(r);
        }

        public void printProgress() {
            Game.log("Trophies", getBits(trophies));
            Game.log("Routes Taken", getBits(routesTaken));
            Game.log("Tracks Visited", getBits(tracksVisited));
            Game.log("Rivals Defeated", getBits(rivalsDefeated));
            Game.log("Cars Used to Win", getBits(carsUsed));
            Game.log("Cups Won", getBits(cupsWon));
            Game.log("Exits Found", getBits(exitsFound));
            Game.log("----------------");
        }

        private double applyPercentage(int bits, int max, float weight) {
            // All 32 bits are counted, so ids at or beyond max push the share above weight.
            return ((float) bitCount(bits) / max) * weight;
        }

        /**
         * The weights sum to 1.0, so a full record gives 1.0. For example, all four cups won
         * without perfect runs add 0.25.
         */
        public double getCompletionRate() {
            double completion = 0.0;
            completion += applyPercentage(trophies, TOTAL_TROPHIES, 0.1f);
            completion += applyPercentage(routesTaken, TOTAL_ROUTES, 0.1f);
            completion += applyPercentage(tracksVisited, TOTAL_TRACKS, 0.1f);
            completion += applyPercentage(carsUsed, TOTAL_CARS, 0.1f);
            completion += applyPercentage(rivalsDefeated, TOTAL_ROUTES, 0.2f);
            // cupsWon holds cups won in bits 0-3 and cups won with every race won in bits 4-7; the
            // two are weighted separately.
            completion += applyPercentage(cupsWon & 0b1111, TOTAL_CUPS, 0.25f);
            completion += applyPercentage(cupsWon >> 4, TOTAL_CUPS, 0.05f);
            // exitsFound holds exits found in bits 0-4 and perfect exits in bits 5-9; only the
            // first group is counted here.
            completion += applyPercentage(exitsFound & 0b11111, TOTAL_EXITS, 0.1f);

            return completion;
        }

        /**
         * True only when bits 0 to top-1 are all set; higher bits are ignored.
         */
        private boolean bitCheck(int bits, int top) {
            int check = 0;
            for (int i = 0; i < top; i++) {
                check += (bits >> i) & 1;
            }
            return check == top;
        }

        private int bitCount(int bits) {
            int n = 0;
            for (int i = 0; i < 32; i++) {
                n += (bits >> i) & 1;
            }
            return n;
        }


        public boolean isSecretCupAvailable() {
            return hasWonCup(0, false) && hasWonCup(1, false) && hasWonCup(2, false);
        }

        public boolean areSecretTracksAvailable() {
            return isSecretCupAvailable() && hasWonCup(3, false);
        }

        public boolean hasTrophy(int id) {
            return (trophies & (1 << id)) != 0;
        }

        public boolean hasVisitedAllTracks() {
            return bitCheck(tracksVisited, TOTAL_TRACKS);
        }

        public boolean hasSeenAllExits(boolean perfect) {
            // Perfect exits are checked by shifting bits 5-9 down to 0-4.
            if (!perfect) return bitCheck(exitsFound, TOTAL_EXITS);
            else return bitCheck(exitsFound >> TOTAL_EXITS, TOTAL_EXITS);
        }

        public boolean hasTakenAllRoutes() {
            return bitCheck(routesTaken, TOTAL_ROUTES);
        }

        public boolean hasDefeatedAllRivals() {
            return bitCheck(rivalsDefeated, TOTAL_ROUTES);
        }

        public boolean hasAllTrophies() {
            // True only when exactly one fewer than all trophies is held.
            return bitCount(trophies) == TOTAL_TROPHIES - 1; //one trophy is not required
        }

        public boolean hasWonCup(int id, boolean winningAllRaces) {
            if (!winningAllRaces) return (cupsWon & (1 << id)) != 0;
            else return (cupsWon & (1 << (4 + id))) != 0;
        }

        public int getTrophies() {
            return trophies;
        }

        public void addTrophy(int id) {
            trophies |= 1 << id;
        }

        public void addCarUsed(int id) {
            carsUsed |= 1 << id;
        }

        public boolean hasWonWithAllCars() {
            return bitCheck(carsUsed, TOTAL_CARS);
        }

        public void addVisitedTrack(int id) {
            tracksVisited |= 1 << id;
        }

        public void addExit(int id, boolean perfect) {
            exitsFound |= 1 << id;
            if (perfect) exitsFound |= 1 << (TOTAL_EXITS + id);
        }

        public void addRoute(int id) {
            routesTaken |= 1 << id;
        }

        public void addRivalDefeated(int id) {
            rivalsDefeated |= 1 << id;
        }

        public void addCup(int id, boolean perfect) {
            cupsWon |= 1 << id;
            if (perfect) cupsWon |= 1 << (4 + id);
        }

        public int getRoutesTaken() {
            return routesTaken;
        }

        public int getTracksVisited() {
            return tracksVisited;
        }

        public int getCarsUsed() {
            return carsUsed;
        }

        public int getCupsWon() {
            return cupsWon;
        }

        public int getRivalsDefeated() {
            return rivalsDefeated;
        }

        public int getExitsFound() {
            return exitsFound;
        }
    }

    /**
     * For reading save files.
     *
     * @param filename Save file to read data from.
     */
    public GameData(String filename) {
        this.filename = filename;
        // save() writes under saves/ with this name; the no-argument constructor leaves it null.
        initialize();
    }

    /**
     * For creating new game data profiles.
     */
    public GameData() {
        initialize();
    }

    /**
     * Initializes member objects.
     */
    private void initialize() {
        // general and raceGeneral stay null until setGameMode is called.
        arcade = new ArcadeSetup();
        quickRace = new RaceSetup(1);
        grandPrix = new GrandPrixSetup(1);
        achievements = new Achievements();
    }

    /**
     * Selects a game mode. This is a prerequisite for configuring the game. All
     * other configurations are resolved to this mode.
     *
     * @param mode Game mode ID. Use one set by GameData's constants.
     * @see #gameModeIs(int)
     */
    public void setGameMode(int mode) {
        // An unlisted mode still sets currentMode but leaves the previous aliases in place. Grand
        // Tour clears raceGeneral, so race-only accessors need a race mode.
        switch (mode) {
            case MODE_GRANDTOUR:
                general = arcade;
                raceGeneral = null;
                break;
            case MODE_SINGLERACE:
            case MODE_CANNONBALL:
            case MODE_TIMETRIAL:
            case MODE_BATTLEROYALE:
                general = quickRace;
                raceGeneral = quickRace;
                break;
            case MODE_GRANDPRIX:
                general = grandPrix;
                raceGeneral = grandPrix;
                break;
        }
        currentMode = mode;
    }

    /**
     * Clears all arrays sequences pertaining to the current game mode. This is
     * necessary to ensure lists do not grow indefinitely. Do invoke this once
     * when needing to clear previous data.
     */
    public void clearCurrentMode(int players) {
        // This relies on currentMode, so setGameMode must come first, and clearTrackQueue also
        // needs raceGeneral set. Grand Tour always gets one player, whatever players is.
        switch (currentMode) {
            case MODE_GRANDTOUR:
                arcade.clear();
                arcade.addPlayers(1);
                break;
            case MODE_CANNONBALL:
            case MODE_SINGLERACE:
            case MODE_BATTLEROYALE:
            case MODE_TIMETRIAL:
                clearTrackQueue();
                quickRace.clear();
                quickRace.addPlayers(players);
                break;
            case MODE_GRANDPRIX:
                clearTrackQueue();
                grandPrix.clear();
                grandPrix.addPlayers(players);
                break;
        }
    }

    public Achievements getAchievements() {
        return achievements;
    }

    /**
     * Sets game difficulty, clamped between 0 and 2.
     *
     * @param difficulty New difficulty.
     * @see #getGameDifficulty()
     */
    public void setGameDifficulty(int difficulty) {
        // Clamping keeps difficulty a valid index into DIFFICULTY_MODIFIERS: -3 becomes 0 and 7
        // becomes 2.
        general.difficulty = Math.min(2, Math.max(0, difficulty));
    }

    /**
     * Fetches current difficulty, from 0 to 2.
     *
     * @see #setGameDifficulty(int)
     */
    public int getGameDifficulty() {
        return general.difficulty;
    }

    /**
     * Returns a difficulty scalar for this game.
     *
     * @return A floating point number, between 0.0 and 1.0.
     */
    public float getDifficultyScalar() {
        int d = general.difficulty;

        // In a Grand Prix the scalar rises with currentRace / totalRaces and is scaled by the
        // difficulty modifier. A totalRaces of 0, as after clearTrackQueue, makes that ratio NaN.
        // In other modes, difficulty 0, 1 and 2 give 0.4, 0.7 and 1.0, the same values as
        // DIFFICULTY_MODIFIERS.
        float r;
        //calculate on the fly for Grand Prix
        if (this.gameModeIs(MODE_GRANDPRIX))
            r = Tween.linear(0.5, 1.0, (float) grandPrix.currentRace / grandPrix.totalRaces)
                    * DIFFICULTY_MODIFIERS[d];
            //fixed values otherwise
        else r = 0.4f + 0.3f * d;
        return r;
    }

    /**
     * @return Player's name.
     */
    public String getPlayerName() {
        return playerName;
    }

    /**
     * Checks player's character.
     *
     * @param index Player index.
     * @return Character database id.
     */
    public int getPlayerCharacter(int index) {
        return getPlayer(index).character;
    }

    /**
     * Checks player's input device id.
     *
     * @param index Player index.
     * @return A device id.
     */
    public int getPlayerInputDevice(int index) {
        return getPlayer(index).inputDeviceId;
    }

    /**
     * Sets a custom name.
     *
     * @param name Player's name.
     */
    public void setPlayerName(String name) {
        playerName = name;
    }

    /**
     * Checks how many player-controlled cars there are on the grid.
     */
    public int getNumberOfPlayers() {
        // Grand Tour always reports one player.
        if (currentMode == MODE_GRANDTOUR) return 1;
        if (raceGeneral != null) return raceGeneral.getNumberOfPlayers();
        else return grandPrix.getNumberOfPlayers();
    }

    /**
     * Fetches the sub-object responsible for storing player data. Always use this
     * instead of individually checking which iteration does what.
     *
     * @param index Player index.
     * @return Player object, containing a subset of the game setup object.
     */
    public PlayerProfile getPlayer(int index) {
        // Returns null for a bad index or before any mode is selected. The accessors below read
        // fields from the result directly, so in that case they throw NullPointerException.
        try {
            return general.getPlayer(index);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            Game.log("Player #" + index + " not found!");
            return null;
        }
    }

    /**
     * Checks which car model the player has selected.
     *
     * @param index Player index.
     * @return Car id.
     */
    public int getPlayerCarModel(int index) {
        return getPlayer(index).model;
    }

    /**
     * Checks which color scheme the player's car is using.
     *
     * @param index Player index.
     * @return Color scheme index (0, 1, 2).
     */
    public int getPlayerCarColor(int index) {
        return getPlayer(index).color;
    }

    /**
     * Checks a custom car's individual spec. Note that this refers to the slot
     * value, not real game parameters.
     *
     * @param index Player index.
     * @param spec  Spec code (0, 1, 2).
     * @return Spec slot value.
     */
    public int getPlayerCarSpecs(int index, int spec) {
        return getPlayer(index).specs[spec];
    }

    /**
     * Checks whether the player uses the simplified control scheme.
     *
     * @param index Player index.
     * @return true if player is using simple controls.
     */
    public boolean doesPlayerUseSimpleControls(int index) {
        return getPlayer(index).simpleControls;
    }

    /**
     * Some modes may need to reset the seed of the game for a good balance of
     * variety and consistency. Setting a seed forces the random number generator
     * to take a set path.
     */
    public void setSeed(long seed) {
        this.seed = seed;
    }

    /**
     * Sets up new player info, including character, toy car model, color scheme,
     * and controls.
     *
     * @param index          Player index.
     * @param character      Character id.
     * @param model          Toy car id.
     * @param color          Color scheme index (0, 1, 2).
     * @param simpleControls Whether the player uses simple controls.
     * @see #setPlayerInputDevice(int, int)
     */
    public void setPlayerInfo(int index, int character, int model, int color,
                              boolean simpleControls) {
        getPlayer(index).character = character;
        getPlayer(index).model = model;
        getPlayer(index).color = color;
        getPlayer(index).simpleControls = simpleControls;
    }

    /**
     * Sets player's current input device ID.
     *
     * @param index    Player index.
     * @param deviceId Device id.
     */
    public void setPlayerInputDevice(int index, int deviceId) {
        getPlayer(index).inputDeviceId = deviceId;
    }

    /**
     * Sets up a car's specs.
     *
     * @param index   Player index.
     * @param engine  Engine power slot value.
     * @param gearbox Gearbox quality slot value.
     * @param tires   Tire quality slot value.
     */
    public void setPlayerCarSpecs(int index, int engine, int gearbox, int tires) {
        getPlayer(index).specs[SPEC_ENGINE] = engine;
        getPlayer(index).specs[SPEC_GEARBOX] = gearbox;
        getPlayer(index).specs[SPEC_TIRES] = tires;
    }

    /**
     * Returns true if the game mode argument passed is active. Multiple game modes
     * can be checked for in one shot like so: {@code
     *  if(data.gameModeIs(MODE_GRANDTOUR | MODE_SINGLERACE)){}
     *  }
     *
     * @return True if match.
     */
    public boolean gameModeIs(int mode) {
        // Mode IDs are distinct powers of two, so OR-ing several tests for any one of them. A mode
        // of 0 never matches.
        return ((currentMode & mode) != 0);
    }

    /**
     * Grand Tour mode only. Sets the current route index.
     *
     * @param route Route index.
     */
    public void setRoute(int route) {
        arcade.route = route;
    }

    /**
     * Grand Tour mode only. Returns the current route index.
     *
     * @return Route index.
     */
    public int getRoute() {
        return arcade.route;
    }

    /**
     * Race modes only. Used for defining number of laps, track length, and
     * grid size.
     *
     * @param grid   Grid size.
     * @param length Track length.
     * @param laps   Number of laps.
     */
    public void setRaceInfo(int grid, int length, int laps) {
        raceGeneral.gridSize = grid;
        raceGeneral.trackLength = length;
        raceGeneral.laps = laps;
    }

    /**
     * @return Grid size.
     */
    public int getGridSize() {
        return raceGeneral.gridSize;
    }

    /**
     * @return Number of laps, 1 outside race modes.
     */
    public int getLaps() {
        if (raceGeneral != null) return raceGeneral.laps;
        else return 1;
    }

    /**
     * @return Track length, 5000 outside race modes.
     */
    public int getTrackLength() {
        if (raceGeneral != null) return raceGeneral.trackLength;
        else return 5000;
    }

    /**
     * Pushes a track onto the front of the track queue, so it is the next one
     * to be popped.
     *
     * @param track   Default (base game) track ID.
     * @param restart True if the previous track should be restarted/repeated.
     */
    public void addTrackToQueue(int track, boolean restart) {
        // push puts the track at the front, so tracks added one after another are raced in reverse
        // order. A restart steps currentRace back so the next pop counts the same race again;
        // otherwise totalRaces grows by one. These are grandPrix's counters in every mode.
        raceGeneral.trackQueue.push(track);
        if (restart) grandPrix.currentRace--;
        else grandPrix.totalRaces++;
    }

    /**
     * Clears all track IDs from queue. Do call this before adding tracks.
     */
    public void clearTrackQueue() {
        // Resets the Grand Prix counters in every mode. raceGeneral must already be set by a race
        // mode in setGameMode.
        raceGeneral.trackQueue.clear();
        grandPrix.currentRace = 0;
        grandPrix.totalRaces = 0;
    }

    /**
     * Pops the next track's ID from the front of the queue. The current track
     * is stored without the 0x10000 flag.
     *
     * @return The raw track id, or -1 if the queue is empty.
     */
    public int popTrack() {
        int rawTrackID;
        if (raceGeneral.trackQueue.size() > 0) {
            // currentRace counts popped races in Grand Prix only. getRacePrize and
            // getDifficultyScalar read it as the 1-based number of the race in progress.
            if (gameModeIs(GameData.MODE_GRANDPRIX)) grandPrix.currentRace++;
            rawTrackID = raceGeneral.trackQueue.pop();
            // The returned id keeps the 0x10000 flag, but trackID stores it cleared. For example,
            // 0x10003 is returned as 0x10003 and sets trackID to 3, so getCurrentTrack never
            // reports the flag.
            raceGeneral.trackID = rawTrackID & ~Globals.REVERSE_FLAG;
            return rawTrackID;
        }
        return -1;
    }

    /**
     * Returns the front id with any 0x10000 flag and changes no counters; returns -1 when the
     * queue is empty.
     */
    public int peekTrack() {
        int rawTrackID;
        if (raceGeneral.trackQueue.peek() != null) {
            rawTrackID = raceGeneral.trackQueue.peek();
            return rawTrackID;
        }
        return -1;
    }

    public int getCurrentTrack() {
        return raceGeneral.trackID;
    }

    /**
     * Returns how many tracks are on the queue.
     *
     * @return Size of the track queue.
     */
    public int getTrackQueueSize() {
        return raceGeneral.trackQueue.size();
    }

    /**
     * Grand Prix mode only. Starts a Grand Prix with a new seed, resets player
     * specs and generates the racers.
     *
     * @param cupId Grand Prix cup index.
     */
    public void startGrandPrix(int cupId) {
        // A fresh seed for each Grand Prix gives each cup a new set of generic drivers. Calling
        // generateRacers again with this seed repeats them.
        setSeed(new Random(System.currentTimeMillis()).nextLong());
        grandPrix.cupId = cupId;
        for (int i = 0; i < grandPrix.getNumberOfPlayers(); i++) {
            setPlayerCarSpecs(i, 0, 0, 0);
        }
        clearTrackQueue();
        generateRacers(false);
    }

    public int getGrandPrixId() {
        return grandPrix.cupId;
    }

    public int getRaceNumber() {
        return grandPrix.currentRace;
    }

    /**
     * Grand Prix mode only. At the end of each race, records a player's
     * finish time and position.
     *
     * @param playerIndex Profile/player index.
     * @param track       Track id.
     * @param position    Finish position.
     * @param time        Finish time.
     */
    public void addRaceResult(int playerIndex, int track, int position,
                              double time) {
        PlayerResult r = new PlayerResult();
        r.track = track;
        r.trackName = TrackLoader.getTrackName(r.track);
        r.position = position;
        r.time = time;
        grandPrix.getPlayer(playerIndex).addResult(r);
    }

    /**
     * Grand Prix mode only. Fetches player results for the current season.
     *
     * @param index Player index.
     * @return A linked list of PlayerResult objects, one for each race
     * completed so far.
     */
    public LinkedList<PlayerResult> getPlayerResults(int index) {
        return getPlayer(index).results;
    }

    /**
     * Grand Prix mode only. Returns how much money each player has, as dictated
     * by the quality of their performances.
     *
     * @param player Player index.
     * @return Amount of money. 0 by default.
     */
    public int getMoney(int player) {
        return getPlayer(player).money;
    }

    /**
     * Adds or subtracts money from the player's current balance.
     *
     * @param player Player index.
     * @param value  Change to balance. positive values add, negative values
     *               subtract.
     */
    public void changeMoney(int player, int value) {
        getPlayer(player).money += value;
        // totalEarnings counts only gains, so spending lowers money but never lowers
        // totalEarnings.
        if (value > 0) getPlayer(player).totalEarnings += value;
    }

    public int getTotalEarnings(int player) {
        return getPlayer(player).totalEarnings;
    }

    /**
     * Grand Prix mode only. For a given track's position, calculates prize money
     * for that race.
     *
     * @return Prize. 0 for positions past the tenth.
     */
    public int getRacePrize(int raceNumber, int position) {
        if (position > 9) return 0;
        // raceNumber is 1-based and position is 0-based. If RACE_PRIZES[0] were 3, first place in
        // race 1 would earn 3000 and third place 3000 / 3 = 1000, using integer division.
        // Positions 10 and up earn nothing, and raceNumber 0 throws.
        return Globals.RACE_PRIZES[raceNumber - 1] * 1000 / (position + 1);
    }

    public void upgrade(int player, int item) {
        // Levels stop at MAX_UPGRADES; further calls change nothing.
        if (getPlayer(player).specs[item] < MAX_UPGRADES) {
            getPlayer(player).specs[item]++;
        }
    }

    public int getUpgradePrice(int player, int item) {
        if (getPlayer(player).specs[item] < MAX_UPGRADES) {
            int base = 2;
            int scalar = 0;
            switch (item) {
                case SPEC_ENGINE:
                    scalar = 4;
                    break;
                case SPEC_GEARBOX:
                    scalar = 3;
                    break;
                case SPEC_TIRES:
                    scalar = 2;
                    break;
            }

            // Cost is 200 × (level + 1) × scalar, with engine 4, gearbox 3 and tires 2. An engine
            // at level 0 costs 800; tires at level 9 cost 4000. An item above 2 throws on the
            // specs index before the switch is reached.
            return base * (getPlayer(player).specs[item] + 1) * scalar * 100;
        } else return -1;
    }

    private RacerProfile getRacer(int key) {
        // An unknown key throws rather than returning null.
        if (raceGeneral.racers.containsKey(key)) return raceGeneral.racers.get(key);
            //this should never happen
        else {
            throw new NullPointerException("List does not contain key #" + key);
        }
    }

    public Set<Integer> getRacerKeySet() {
        return raceGeneral.racers.keySet();
    }

    /**
     * -100 marks a place outside the list.
     */
    public int getKeyByScore(int place) {
        if (place >= 0 && place < grandPrix.scoreList.size()) return grandPrix.scoreList.get(place);
        else return -100;
    }

    public int getKeyByTime(int place) {
        if (place >= 0 && place < raceGeneral.timeList.size()) return raceGeneral.timeList.get(place);
        else return -100;
    }

    public int getSeasonPosition(int key) {
        if (grandPrix.scoreList.contains(key)) return grandPrix.scoreList.indexOf(key);
        else return -100;
    }

    /**
     * Fetches a racer's starting grid position.
     *
     * @param key Driver ID (1 for the first player, etc).
     * @return Position, from 0 to number of cars on track minus 1. -100 for a
     * driver not included in the race.
     */
    public int getGridPosition(int key) {
        if (raceGeneral.timeList.contains(key)) return raceGeneral.timeList.indexOf(key);
        else return -100;
    }

    /**
     * Moves a racer to a position in the start grid, swapping places with the
     * racer who held it.
     *
     * @param key      Driver's ID.
     * @param position New position for him/her.
     */
    public void setGridPosition(int key, int position) {
        // Swaps the racer with whoever holds position. A negative position throws.
        if (raceGeneral.timeList.contains(key) && position < raceGeneral.timeList.size()) {
            int indexOfKey = raceGeneral.timeList.indexOf(key);
            raceGeneral.timeList.set(indexOfKey, raceGeneral.timeList.get(position));
            raceGeneral.timeList.set(position, key);
        }
    }

    public boolean isAPlayer(int key) {
        return getRacer(key).isAPlayer;
    }

    public int getCarModel(int key) {
        return getRacer(key).model;
    }

    public int getCarColor(int key) {
        return getRacer(key).color;
    }

    public int getCharacter(int key) {
        return getRacer(key).character;
    }

    /**
     * Adds points to a player/NPC's score.
     *
     * @param key    Driver ID.
     * @param points Amount of points to add.
     */
    public void addPoints(int key, int points) {
        getRacer(key).score += points;
    }

    public String getRacerName(int key) {
        return getRacer(key).name;
    }

    public int getRacerScore(int key) {
        return getRacer(key).score;
    }

    public double getRacerFactor(int key) {
        return getRacer(key).factor;
    }

    public double getLastRaceTime(int key) {
        return getRacer(key).lastRaceTime;
    }

    public void setLastRaceTime(int key, double time) {
        getRacer(key).lastRaceTime = time;
    }

    public void generateRacers(boolean characters) {
        int players = getNumberOfPlayers();
        HashMap<Integer, RacerProfile> target;
        // Grand Prix refills grandPrix; every other mode, Grand Tour included, refills quickRace.
        // raceGeneral must be non-null, since gridSize and timeList are read from it.
        switch (currentMode) {
            case MODE_GRANDPRIX:
                grandPrix.timeList.clear();
                grandPrix.scoreList.clear();
                grandPrix.racers.clear();
                target = grandPrix.racers;
                break;
            default:
                quickRace.timeList.clear();
                quickRace.racers.clear();
                target = quickRace.racers;
                break;
        }

        LinkedList<Integer> characterStack = new LinkedList<>();
        LinkedList<Double> factorStack = new LinkedList<>();
        LinkedList<Integer> modelStack = new LinkedList<>();

        // This is zero or negative when gridSize does not exceed the player count, as in
        // tutorial() with grid 0; only humans are then generated.
        int npcNumber = raceGeneral.gridSize - players;

        //the factor range is narrower when racing against named characters
        double minFac = characters ? 0.15 : 0.10;
        double maxFac = 1.0;

        //generate factors
        for (int i = 0; i < npcNumber; i++) {
            // Factors are spaced evenly toward maxFac, and the last NPC gets t = 1. When npcNumber
            // is zero or negative, nothing is added.
            factorStack.add((double) Tween.linear(minFac, maxFac, (i + 1) / (double) npcNumber));
        }

        // Factors are shuffled with an unseeded generator, so which NPC gets which factor differs
        // on every call, even with the same seed.
        Collections.shuffle(factorStack);

        //generate car models/colors
        int modelNumber = Assets.CARS.length;
        int colorNumber = 3;

        //model and color are encoded in a single number
        for (int m = 0; m < modelNumber; m++) {
            for (int c = 0; c < colorNumber; c++) {
                // Example: model 3 with colour 2 is stored as 302. It is decoded below with /100
                // and %100, which holds only while colorNumber stays under 100.
                modelStack.add(m * 100 + c);
            }
        }

        // Also unseeded: NPC cars and colours differ on every call.
        Collections.shuffle(modelStack);

        //use a seed to fetch the same drivers each time (for situations where consistency is necessary)
        Random r = new Random(seed);

        //Read the generic racer names from a list
        FileHandle f = Gdx.files.internal("string/racers.dat");
        // Each line of the file is one name. split drops trailing empty strings, so a final
        // newline adds no blank name.
        String[] racerNames = f.readString().split("\n");

        // NPC keys start right after the human keys. With 2 players and gridSize 8, NPCs get keys
        // 3 to 8 and the players get 1 and 2.
        int key = players + 1;
        int currentModel = 0;
        while (target.size() < npcNumber) {
            //refill the character stack when it runs out
            if (characterStack.size() < 1) {
                //attempt to use characters by default
                if (characters) {
                    for (int i = 0; i < Characters.size(); i++) {
                        //exclude human-controlled characters unless it's a 1P race
                        boolean usedByPlayer = false;

                        for (int j = 0; j < players; j++) {
                            if (getPlayerCharacter(j) == i) usedByPlayer = true;
                        }

                        // If every character is taken by a player in a multiplayer race, nothing
                        // is pushed and the pop below throws NoSuchElementException.
                        if (players == 1 || !usedByPlayer) {
                            characterStack.push(i);
                        }
                    }
                } else {
                    for (int i = 0; i < racerNames.length; i++) {
                        characterStack.add(i);
                    }
                }
                // Only this shuffle and the factor jitter draw from the seeded generator. The same
                // seed with the same player setup therefore repeats the same drivers in the same
                // order.
                Collections.shuffle(characterStack, r);
            }

            // When there are more NPCs than model/colour combinations, the shuffled list is reused
            // from the start, so combinations repeat.
            if (currentModel == modelStack.size()) currentModel = 0;

            //make some pseudo-random adjustments to the driver's factor
            double fac = factorStack.pop() + ((r.nextDouble() - 0.5) / (characters ? 30 : 20));
            // The jitter above is at most ±1/60 with characters and ±1/40 otherwise. Only the top
            // is capped; even minFac minus the largest jitter stays positive (0.10 - 0.025 =
            // 0.075).
            fac = Math.min(1.0, fac);

            RacerProfile p;
            //let pseudo-random generator pick driver attributes
            if (characters) {
                int id = characterStack.pop();
                p = new RacerProfile(Characters.get(id).name.toUpperCase(), id, modelStack.get(currentModel) / 100,
                        modelStack.get(currentModel) % 100, fac, false);
            }
            //pick a name from the list
            else {
                int id = characterStack.pop();
                p = new RacerProfile(racerNames[id].toUpperCase(), -1, modelStack.get(currentModel) / 100,
                        modelStack.get(currentModel) % 100, fac, false);
            }
            target.put(key++, p);

            currentModel++;
        }

        //reset key and add human players afterwards with the lowest keys
        key = 1;
        for (int i = 0; i < players; i++) {
            // Humans get a random factor in [0, 1), so the factor sort below puts them at a random
            // point on the grid. In a 1P race the name is playerName; otherwise it is the
            // character's name.
            target.put(key++, new RacerProfile(players == 1 ? getPlayerName() : Characters.get(getPlayerCharacter(i)).name,
                    -1, getPlayerCarModel(i), getPlayerCarColor(i), r.nextDouble(), true));
        }
        // Both lists start in HashMap key order; sortLists and the loop below put them in order.
        switch (currentMode) {
            case MODE_GRANDPRIX:
                grandPrix.scoreList.addAll(target.keySet());
                grandPrix.timeList.addAll(target.keySet());
                break;
            default:
                quickRace.timeList.addAll(target.keySet());
                break;
        }

        sortLists();

        //sort the grid again, except this time, only using driver factors
        ArrayList<Integer> tl = raceGeneral.timeList;
        boolean swap;
        do {
            swap = false;
            // Bubble sort by factor, highest first. Equal factors keep the order sortLists left.
            for (int i = 0; i < tl.size() - 1; i++) {
                if (getRacerFactor(tl.get(i)) < getRacerFactor(tl.get(i + 1))) {
                    int p = tl.get(i + 1);
                    tl.set(i + 1, tl.get(i));
                    tl.set(i, p);
                    swap = true;
                }
            }
        }
        while (swap);
    }

    public void sortLists() {
        List<Integer> list;
        if (gameModeIs(MODE_GRANDPRIX)) {
            list = grandPrix.scoreList;
            boolean swap;
            do {
                swap = false;
                for (int i = 0; i < list.size() - 1; i++) {
                    if (getRacerScore(list.get(i)) < getRacerScore(list.get(i + 1))) {
                        int t = list.get(i + 1);
                        list.set(i + 1, list.get(i));
                        list.set(i, t);
                        swap = true;
                    }
                }
            }
            while (swap);
        }
        list = raceGeneral.timeList;
        boolean swap;
        do {
            swap = false;
            for (int i = 0; i < list.size() - 1; i++) {
                if (getLastRaceTime(list.get(i)) > getLastRaceTime(list.get(i + 1))) {
                    int t = list.get(i + 1);
                    list.set(i + 1, list.get(i));
                    list.set(i, t);
                    swap = true;
                }
            }
        }
        while (swap);
    }

    public void computeArcadeResults(UniversalClock clock, int playerIndex) {
        // Progress is recorded only above the lowest difficulty, but the file is saved either way.
        if (this.getGameDifficulty() > 0) {
            Achievements record = getAchievements();
            //save any track visited
            for (int i : clock.getStagesVisited(playerIndex)) {
                record.addVisitedTrack(i);
            }

            //update rivals list
            for (short r : clock.getRivalResults(playerIndex)) {
                // Bit 0x100 marks a defeated rival and the remaining bits are the rival id. For
                // example, 0x105 records rival 5.
                if ((r & UniversalClock.RIVAL_WIN_BIT) != 0) record.addRivalDefeated(r & ~UniversalClock.RIVAL_WIN_BIT);
            }

            //register that the player has slaughtered his way through a Grand Tour stage
            if (clock.grandTourModeCompleted(playerIndex)) {
                // An exit counts as perfect only when exactly five rivals were defeated.
                record.addExit(clock.getExitChosen(), clock.getRivalsDefeated(playerIndex) == 5);
                record.addRoute(clock.getForkRoute());
            }
        }
        this.save();
    }

    public void computeRaceResults(UniversalClock clock) {
        for (int i : this.getRacerKeySet()) {
            // Every racer key needs a time in the clock's map; a missing entry unboxes null and
            // throws.
            this.setLastRaceTime(i, clock.getFinalRaceTimes().get(i));
        }
        // Sorting by time first makes the points below go to the fastest finishers.
        this.sortLists();

        //adds points to the standings according to game constants
        for (int i = 0; i < Globals.RACE_SCORES.length; i++) {
            // Only the first RACE_SCORES.length finishers score. A grid smaller than the table
            // leaves the extra entries unused.
            if (i < raceGeneral.timeList.size()) this.addPoints(raceGeneral.timeList.get(i), Globals.RACE_SCORES[i]);
        }

        //award prizes to every player if this is a Grand Prix race
        if (gameModeIs(MODE_GRANDPRIX)) {
            for (int i = 0; i < this.getNumberOfPlayers(); i++) {
                // getRaceNumber is already 1-based here, because popTrack incremented it for this
                // race.
                int playerPrize = this.getRacePrize(this.getRaceNumber(), clock.getPlayerPosition(i));
                if (playerPrize > 0) {
                    this.changeMoney(i, playerPrize);
                }
                this.addRaceResult(i, this.getCurrentTrack(), clock.getPlayerPosition(i), clock.getPlayerElapsedTime(i));

                //won the race, single player, not the lowest difficulty, and has no upgrades
                if (this.getNumberOfPlayers() == 1 && this.getGameDifficulty() > 0 && clock.getPlayerPosition(i) == 0) {
                    if ((getPlayerCarSpecs(i, SPEC_ENGINE) + getPlayerCarSpecs(i, SPEC_GEARBOX) + getPlayerCarSpecs(i, SPEC_TIRES)) == 0) {
                        this.getAchievements().underdog = true;
                    }
                }
            }
        }

        // Re-sorts scoreList now that this race's points are added.
        this.sortLists();
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Writes game data to disk.
     */
    public void save() {
        // Both mode aliases are null when the data is written, so the file holds the per-mode
        // setups but not which one is active. setGameMode(currentMode) below restores them in
        // memory. An object read back by load() needs setGameMode before any player or race
        // accessor is used.
        general = null;
        raceGeneral = null;
        // version holds VERSION_ID only while writing and -1 afterwards, so only the written copy
        // passes the check in load().
        version = VERSION_ID;
        MemoryUtils.save(this, "saves/" + filename, true);
        version = -1;
        setGameMode(currentMode);
    }

    /**
     * Loads a game file from disk.
     *
     * @param filename Save file name.
     * @return A GameData object with relevant parameters set.
     * @throws SerializationException For corrupt or outdated save files.
     */
    public static GameData load(String filename) throws SerializationException {
        GameData g = MemoryUtils.load(GameData.class, "saves/" + filename, true);
        // Any stored version other than VERSION_ID is rejected as a whole. Change VERSION_ID
        // whenever the saved fields change.
        if (g.version == VERSION_ID) return g;
        else
            throw new SerializationException();
    }

    /**
     * For when the player wants to try something out without having to go through
     * all the game setup.
     *
     * @return A suitable GameData object (used in tmp.sav).
     */
    public static GameData tutorial() {
        GameData t = new GameData("tmp.sav");
        t.setGameMode(GameData.MODE_SINGLERACE);
        t.clearCurrentMode(1);
        // Grid size 0 leaves no room for NPCs, so a generated grid holds only the player.
        t.setRaceInfo(0, 5000, 1);
        t.setPlayerCarSpecs(0, 2, 5, 6);
        // Character -1 is the same value the generic NPCs get.
        t.setPlayerInfo(0, -1, 1, 0, false);

        return t;
    }

    /**
     * Generic sandbox for competing, with random trophies and a random car.
     *
     * @return A Quick Race mode GameData object with upgraded car specs.
     */
    public static GameData temp() {
        GameData t = new GameData("tmp.sav");
        t.setGameMode(MODE_SINGLERACE);
        t.clearCurrentMode(1);
        t.setRaceInfo(30, 5000, 5);
        t.setPlayerCarSpecs(0, 10, 10, 2);

        Random r = new Random();

        // Each of the first 18 trophies is granted on a coin flip.
        for (int i = 0; i < 18; i++) {
            if (Math.abs(r.nextInt()) % 2 == 0) t.getAchievements().addTrophy(i);
        }
        t.setPlayerInfo(0, -1, Math.abs(r.nextInt()) % Assets.CARS.length,
                Math.abs(r.nextInt()) % 3, false);

        return t;
    }
}
