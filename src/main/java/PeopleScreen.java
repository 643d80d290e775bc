/*
 * Drives one screen set of a menu-based game: the host calls handleKey each frame, paint to draw,
 * onPointerInput for keys, and onScreenChange, onCommand, runCommand and the add* builders as it
 * moves between integer screen codes. On screen 36 a small phase machine runs. handleInput reads
 * events from the status panel (optionsMenu) and the answer menu (activeMenu), asks gameState for
 * its state, records counters in stats, and hands the requested phase in nextScreen to
 * advancePhase. Counters and two visited flags persist in one record store and the sound level in
 * another. Both are loaded in the constructor. runCommand(2, 0) must create gameState before any
 * phase call, and margins must be computed before the answer menus are built, since their bounds
 * read marginY.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PeopleScreen {

    /**
     * Record store for the eight stats ints and two visited flags, written by saveProgress and
     * read by loadProgress.
     */
    private static final String DATA_STORE_NAME = "people20data";

    /**
     * Record store holding a single int, the sound level, written by saveSettings and read by
     * loadSettings.
     */
    private static final String SETTINGS_STORE_NAME = "people20settings";

    /**
     * Loaded lazily by onSubCommand(28, 0) and drawn centred on screen 28; onLeave(3) and
     * onHide(29) drop it.
     */
    private Image splashScreen;

    /**
     * Millisecond countdown for screen 28, set to 3000 on entry. Once it goes negative, handleKey
     * returns -2. A qualifying key sets it to 0, so the next update with positive elapsed time
     * ends the screen.
     */
    private int timer;

    private Animation optionsScreen;

    /**
     * Millisecond countdown for screen 29, set to 5000 on entry and zeroed by a qualifying key,
     * like timer.
     */
    private int delay;

    /**
     * Menu passed in by the latest onScreenChange; onCommand reads its choice value for the sound
     * commands.
     */
    private Menu currentScreen;

    /**
     * Screen code most recently entered; tick and playSoundFor branch on it.
     */
    private int menuKey;

    /**
     * Set by tick on screens 35, 38 and 39, and on 36 when not already set. While set, handleKey
     * on screen 36 returns 5 without running the game. Cleared when leaving screens 10, 12, 24 or
     * 26.
     */
    private boolean finishedEvent;

    /**
     * Id of the sound playSoundFor last started, or -1. A screen change only restarts playback
     * when its sound differs from this.
     */
    private static int lastSoundId = -1;

    /**
     * Sound id table filled in the constructor; only slots 0, 1 and 9 are read.
     */
    public static int[] soundIds = null;

    /**
     * One-shot flag set when ChoiceScreen reports 1; the next onScreenChange skips playSoundFor
     * and clears it.
     */
    private boolean suppressSound;

    /**
     * Gate checked by playSoundFor; when false every screen maps to -1, so any playing sound is
     * stopped.
     */
    private static boolean soundOn;

    /**
     * When true, saveProgress writes nothing; saveSettings is not affected.
     */
    public static boolean saveDisabled;

    /**
     * True when engine property 6 exists; otherwise isAllowed hides item 6 of screen 0.
     */
    private boolean seeHelp;

    /**
     * True when engine property 5 exists; otherwise isAllowed hides item 5 of screen 0.
     */
    private boolean useTouchAsText;

    /**
     * True when engine property 10 exists. It enables touchRegion and the Session.resetTimeout
     * calls on updates and commands.
     */
    private boolean touchControls;

    /**
     * True when the touch region has a label. Together with touchControls it lets item 0 of screen
     * 0 appear, showing that label.
     */
    private boolean touchKeyboard;

    /**
     * Obtained only when touchControls is set in the constructor.
     */
    private TouchRegion touchRegion;

    /**
     * Set by requestBack under touch controls; the next handleKey consumes it and returns 0
     * without updating any screen.
     */
    private boolean oneShotKey;

    /**
     * Result of touchRegion.start(2) on entering screen 41; isKeyAllowed(41) needs it together
     * with touchControls.
     */
    private boolean touchRegionReady;

    /**
     * Used by onMenuKey as the decoration on screen 7 menus. Sound commands 1 and 2 set it to
     * null, and a failed construction also leaves it null.
     */
    private TextRenderer loadingBar;

    /**
     * Icons for ChoiceScreen, loaded once and kept across calls; the fourth slot is null.
     */
    private static Image[] optionIcons;

    /**
     * Armed by tick while the soundIds[9] sound is current. The next playSoundFor then records -1
     * instead of the id, so a later screen with the same sound plays it again.
     */
    private static boolean skipNextSound = false;

    /**
     * While true, tick never sets finishedEvent.
     */
    public boolean locked = false;

    /**
     * Created only by runCommand(2, 0); restartGame, refreshStatus and handleInput all dereference
     * it.
     */
    private Game gameState;

    private Dialog confirmDialog;

    /**
     * Set by command 11 and consumed by the next handleKey, which returns -3 only if that call is
     * for screen 11.
     */
    private static boolean confirmedExit = false;

    /**
     * Stats panel rebuilt by buildStatsPanel each time screen 37 is entered.
     */
    private Menu infoScreen;

    /**
     * Current phase of the screen-36 game. It is -1 until restartGame sets 2; the values 0, 2, 3,
     * 6 and 7 have handling.
     */
    private int phase = -1;

    /**
     * Phase requested by handleInput, or -1 for none. advancePhase treats 4 and 5 specially and
     * stores any other value in phase.
     */
    private int nextScreen;

    /**
     * Three answer menus from buildPhaseMenus. refreshStatus maps game state 2 to menus[2], 3 to
     * menus[0] and 4 to menus[1].
     */
    private Menu[] menus;

    /**
     * Answer menu drawn over the status panel and updated by handleInput, or null when none is
     * shown.
     */
    private Menu activeMenu;

    /**
     * Menu chosen by refreshStatus for the current state. It keeps its old value in cases that do
     * not set it, so the active menu then stays.
     */
    private Menu pendingMenu;

    /**
     * Status panel rebuilt by layoutStatus; drawStatus paints it first and onEnterPhase
     * reactivates it.
     */
    private Menu optionsMenu;

    /**
     * Status text built by refreshStatus; in phase 6 handleInput shows it followed by a growing
     * run of dots.
     */
    private String menuText;

    /**
     * Dot suffix for the waiting text. It grows one dot per update and wraps to empty after six,
     * then is cleared by every advancePhase.
     */
    private String textInput = "";

    /**
     * Two persisted flags. Slot 0 is set by status keys 1 or 15 in phase 2, and slot 1 by keys 13
     * or 36. buildStatusText picks different texts once they are set.
     */
    private boolean[] visitedScreens = new boolean[2];

    /**
     * Set when a round finishes. handleInput then returns 2, which makes handleKey save progress,
     * and parks the phase outcome in selectedResult.
     */
    private boolean childSelected = false;

    /**
     * Outcome deferred by childSelected; the next handleInput returns it before doing anything
     * else, then clears it.
     */
    private int selectedResult = 0;

    /**
     * Set by onKeyEvent when key 9 arrives with type 3; the next handleInput clears it and sets
     * splashTransition. While set, further keys are ignored.
     */
    private boolean waitingForKey = false;

    private int pendingKey;

    /**
     * Makes advancePhase return 3, whatever nextScreen holds, which handleKey turns into 5.
     */
    private boolean splashTransition = false;

    /**
     * When choicePending is set, handleInput builds a selection event for this item instead of
     * updating activeMenu.
     */
    private int waitKey;

    private boolean choicePending = false;

    /**
     * Item picked on the first attempt of a round, or -1 after restart. When the round ends it
     * selects which of stats[3..7] is incremented.
     */
    private int menuChoice;

    /**
     * Height >> 5, the panel's left and top inset; for a 320-pixel height this is 10.
     */
    private int marginX;

    /**
     * (height >> 2) + 2 * marginX, where the answer menus begin. For a 320-pixel height: 80 + 20 =
     * 100.
     */
    private int marginY;

    private boolean resumePending = false;

    /**
     * Eight persisted counters. Slot 0 counts finished rounds, slot 1 sums attempts - 1, slot 2
     * counts rounds ending in game state 1. Slots 7, 3, 4, 5 and 6 count first choices 0 to 4.
     */
    private int[] stats = new int[8];

    /**
     * Rows of text ids rebuilt by restartGame; buildStatusText reads rows 4 and 5.
     */
    private static int[][] optionValues = null;

    /**
     * Reads the engine feature flags, builds the sound table and renderer, then restores saved
     * progress and the sound setting. loadProgress runs after the field initialisers have
     * allocated stats and visitedScreens, which restoreState fills in place.
     */
    public PeopleScreen() {
        seeHelp = Engine.getProperty(6) != null;

        useTouchAsText = Engine.getProperty(5) != null;

        touchControls = Engine.getProperty(10) != null;

        if (touchControls) {
            touchRegion = Engine.getTouchRegion();

            touchKeyboard = touchRegion.getLabel() != null;
        }

        // Slots 0, 1 and 9 are read by playSoundFor and tick; the -1 entries never play.
        soundIds = new int[] {
            131072, 65546, -1, -1, -1, -1, -1, -1, -1, 131074
        };

        // If the renderer cannot be built, loadingBar stays null and screen 7 gets null
        // decorations.
        try {
            loadingBar = new TextRenderer(null, null, Font.getFont(32, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException ex) {}

        loadProgress();

        // With no current sound recorded, the first playSoundFor always acts.
        lastSoundId = -1;

        loadSettings();
    }

    /**
     * Per-frame flag upkeep. Because of the grouping, locked blocks all four screen cases, while
     * the already-set check applies only to screen 36.
     */
    public final void tick() {
        if (!locked && (!finishedEvent && menuKey == 36 || menuKey == 35
                || menuKey == 38 || menuKey == 39)) {
            finishedEvent = true;
        }
        // Disarms the looping sound so the next screen change replays it rather than treating it
        // as already playing.
        if (lastSoundId == soundIds[9]) {
            skipNextSound = true;
            lastSoundId = -1;
        }
    }

    /**
     * Per-frame update for the given screen, with elapsed in milliseconds. It returns -2 when a
     * countdown or the touch region ends, -3 when a sub-screen finishes, 5 or 10 from the game, 0
     * for a swallowed update, and -1 otherwise.
     */
    public final int handleKey(int screen, int elapsed) {

        // Screen 36 is excluded because handleInput resets the timeout itself, and only while
        // waiting on the game.
        if (touchControls)
            if (screen != 36)
                Session.resetTimeout();

        // The flag is cleared whatever the screen, so a pending exit is lost if the next update is
        // not for screen 11.
        if (confirmedExit) {
            confirmedExit = false;

            if (screen == 11) {
                return -3;
            }
        }
        if (touchControls && oneShotKey) {
            oneShotKey = false;
            return 0;
        }

        switch (screen) {

        case 28:
            timer -= elapsed;
            if (timer < 0) return -2;
            break;

        case 29:
            optionsScreen.tick(elapsed);

            delay -= elapsed;
            if (delay < 0) return -2;
            break;

        case 30:
            if (InfoScreen.update(elapsed) != 0) return -3;
            break;

        case 31: {
            int result = ChoiceScreen.update(elapsed);
            if (result != 0) {
                if (result == 1) suppressSound = true;
                return -3;
            }
            break;
        }

        case 32:
        case 33:
            if (touchControls) {
                int state = touchRegion.update(elapsed);
                if (state != 0) return -2;
            }
            break;

        case 34:
            if (touchRegion.update(elapsed) == 4) return -2;
            break;

        case 36: {
            // Result 3 from handleInput comes from splashTransition and ends the game screen.
            // Result 2 marks a finished round and saves progress. Result 1 comes from nextScreen
            // 4.
            if (finishedEvent) return 5;
            int result = handleInput(elapsed);
            if (result == 3) return 5;
            if (result == 2) {
                saveProgress();
                break;
            }
            if (result == 1) return 10;
            break;
        }

        case 37:
            return checkBackKey(elapsed);

        default:
            break;
        }

        return -1;
    }

    public static void drawBackground(Graphics g) {
        Menu.fillBackground(g, 0, 0, Engine.getWidth(), Engine.getHeight(), 12617925);
    }

    /**
     * The background is always drawn first. Screens 7, 8, 28, 32 and 33 then cover it with white
     * before drawing.
     */
    public final void paint(int screenCode, Graphics g) {
        int w = Engine.getWidth();
        int h = Engine.getHeight();

        int cx = w >> 1;
        int cy = h >> 1;

        drawBackground(g);

        switch (screenCode) {

        case 7:
        case 8:
            g.setColor(16777215);
            g.fillRect(0, 0, w, h);
            return;

        case 28:
            g.setColor(16777215);
            g.fillRect(0, 0, w, h);

            Engine.drawImage(g, splashScreen, cx, cy, 3);
            return;

        case 29:
            optionsScreen.paint(g, cx, cy);
            return;

        case 30:
            InfoScreen.paint(g);
            return;

        case 31:
            ChoiceScreen.paint(g);
            return;

        case 32:
        // Falls through into case 34 so the touch region is painted over the white fill.
        case 33:
            g.setColor(16777215);
            g.fillRect(0, 0, w, h);

        case 34:
            touchRegion.paint(g);
            break;

        case 35:
        case 38:
            return;

        case 36:
            drawStatus(g);
            return;

        case 37:
            drawInfo(g);
            return;

        default:
            break;
        }
    }

    /**
     * Handles the transition between screens. It clears or persists state for the screen being
     * left, then prepares the entered screen and picks its sound. Entering 42 is ignored
     * completely: menuKey, currentScreen and the sound stay as they were.
     */
    public final void onScreenChange(int from, int to, Menu menu) {

        if (to == 42) return;

        switch (from) {

        case 10:
        case 12:
        case 24:
        case 26:
            // Falls through, so leaving these screens also saves the sound setting, as leaving
            // screen 4 does.
            finishedEvent = false;

        case 4:
            saveSettings();
            break;

        default:
            break;
        }
        currentScreen = menu;

        // Recorded before playSoundFor, which reads it to decide whether to stop a repeated sound.
        menuKey = to;
        switch (to) {

        case 28:
            timer = 3000;
            break;

        case 29:
            delay = 5000;
            break;

        case 30:
            InfoScreen.setText(Engine.getText(58));
            break;

        case 34:
            touchRegion.start(4);
            break;

        case 36:
            // Passing the previous screen lets a return from 24 resume the game instead of
            // restarting it.
            onEnterPhase(from);
            break;

        case 37:
            buildStatsPanel();
            break;

        case 41:
            if (touchControls) touchRegionReady = touchRegion.start(2);
            break;

        default:
            break;
        }

        // A one-shot suppression leaves the current sound playing and is consumed here.
        if (suppressSound) {
            suppressSound = false;
            return;
        }
        playSoundFor(to);
    }

    /**
     * Forgets the current sound so the next playSoundFor starts playback even for the same id.
     */
    public static void resetAll() {
        Engine.stopSound();
        Engine.releaseSounds();

        lastSoundId = -1;
    }

    /**
     * Routes a key event to the current screen. On the countdown screens a qualifying key ends the
     * wait early.
     */
    public final void onPointerInput(int screen, int key, int type) {

        int keyCode = Engine.translateKey(key);

        // A qualifying key is a type-0 event whose translated code is 53, or a type-3 event whose
        // key action is 0.
        boolean anyKey = (type == 0 && keyCode == 53)
                || (type == 3 && Engine.getKeyAction(key) == 0);
        switch (screen) {

        case 8:
            return;

        case 28:
            if (anyKey) {
                timer = 0;
                return;
            }
            break;

        case 29:
            if (anyKey) delay = 0;
            break;

        case 30:
            InfoScreen.keyEvent(key, type);
            return;

        case 31:
            ChoiceScreen.keyEvent(key, type);
            return;

        case 32:
        case 33:
            touchRegion.keyEvent(key, type);
            return;

        case 34:
            touchRegion.keyEvent(key, type);
            return;

        case 35:
        case 38:
            return;

        case 36:
            onKeyEvent(key, type);
            return;

        case 37:
            infoScreen.keyEvent(key, type);
            return;

        default:
            break;
        }
    }

    /**
     * Only screens 41 and 42 can answer true; 41 also needs a region that started.
     */
    public final boolean isKeyAllowed(int key) {

        switch (key) {

        case 40:
            return false;

        case 41:
            if (touchControls && touchRegionReady) return true;
            return false;

        case 42:
            return touchControls;

        default:
            return false;
        }
    }

    public static void drawScreen(Graphics g, Menu menu) {
        menu.paint(g);
    }

    /**
     * Applies a menu command.
     */
    public final void onCommand(int command) {

        switch (command) {

        case 1:

            setSoundEnabled(true);
            loadingBar = null;
            return;

        case 2:

            setSoundEnabled(false);
            loadingBar = null;
            return;

        case 4:

            Session.getInstance().quitRequested = true;
            return;

        case 7:
        case 15:
        case 20:
        case 25:
            return;

        case 8:
        case 16:
        case 21:
        case 26: {
            int index = -1;

            // Maps each command to the choice index that onMenuKey seeds from the sound level: 26
            // to 1 (screen 4), 8 to 2 (screen 10), 16 to 3 (screen 12), 21 to 2 (screen 24).
            if (command == 26) {
                index = 1;
            } else if (command == 8) {
                index = 2;
            } else if (command == 16) {
                index = 3;
            } else if (command == 21) {
                index = 2;
            }

            int value = currentScreen.getValue(index);

            // The chosen value becomes both mode and level, and any nonzero value turns sound on
            // and plays a preview.
            soundOn = value != 0;

            Engine.setSoundMode(value);
            Engine.setSoundLevel(value);

            if (soundOn) Engine.playSound(131073, 1);
            return;
        }

        case 10:

            // Resets the game state first. If the dialog is confirmed, saves once and clears the
            // flag so a repeat command does not save again.
            resetDialog();
            if (confirmDialog != null) {
                if (confirmDialog.confirmed) {
                    confirmDialog.confirmed = false;
                    saveProgress();
                }
            }
            return;

        case 11:

            confirmedExit = true;
            return;

        case 12:

            restartGame();
            return;

        case 22:
        case 27:
            return;

        case 24:
            return;

        case 28:
            return;

        case 29:

            // Zeroes the counters and flags and writes the zeroed record at once, unless
            // saveDisabled.
            resetStats();
            resetFlags();
            saveProgress();
            return;

        case 30:
            return;

        default:
            break;
        }
    }

    /**
     * Replaces item 45 on screen 3 with text 46 while the touch region reports state 4; other text
     * passes through.
     */
    public final String filterText(int screen, int item, String str) {

        if (screen == 3 && item == 45 && touchControls) {
            if (touchRegion.getState() == 4) str = Engine.getText(46);
        }
        return str;
    }

    /**
     * Stage 1 decorates screen 7 with the renderer; stage 2 seeds each sound menu's choice from
     * the current engine level.
     */
    public final void onMenuKey(int screen, Menu menu, int stage) {

        if (stage == 1) {

            switch (screen) {
            case 7:
                menu.setDecoration(null, loadingBar, loadingBar);
                break;
            default:
                break;
            }
        }

        if (stage == 2) {

            switch (screen) {

            case 4:
                menu.setChoiceValue(1, Engine.getSoundLevel());
                break;

            case 10:
                menu.setChoiceValue(2, Engine.getSoundLevel());
                return;

            case 12:
                menu.setChoiceValue(3, Engine.getSoundLevel());
                return;

            case 24:
                menu.setChoiceValue(2, Engine.getSoundLevel());
                return;

            default:
                break;
            }
        }
    }

    public static boolean isPair(int phase, int topic) {

        return phase == 0 && topic == 1;
    }

    /**
     * Only key 0 maps to a nonzero code (13); every other key gives 0.
     */
    public static int mapCode(int pressedKey) {

        switch (pressedKey) {

        case 0:
            return 13;

        case 2:
            return 0;

        default:
            return 0;
        }
    }

    /**
     * Runs numbered setup steps. Command 0 with indexes 3 to 13 forwards to command 2 with index -
     * 3. So 3 creates the game, 4 to 8 load parts 0 to 4, 9 to 12 run phase actions 0 to 3, and 13
     * does nothing. Index 3 must come before 4 to 8, or gameState is null. Action 0 (margins) must
     * come before action 3 (menus), or the menus are placed with marginY 0.
     */
    public final void runCommand(int command, int index) {

        if (touchControls) Session.resetTimeout();

        switch (command) {

        case 0:

            switch (index) {

            case 0:
                return;

            case 1:
                return;

            case 2:

                Menu.setSkin(Util.getResource(196686), Util.getResource(196684),
                        Util.getResource(196682), Util.getResource(196680),
                        Util.getResource(196678), Util.getResource(196676));
                return;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:

                runCommand(2, index - 3);
                break;

            default:
                break;
            }

            return;

        case 2:

            switch (index) {

            case 0: {

                // Only the first stream is handed to Game; the second call's return value is not
                // kept.
                DataInputStream statsIn = Engine.openStream(131076);
                Engine.openStream(196608);
                gameState = new Game(statsIn);

                return;
            }

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:

                // Indexes 1 to 5 load parts 0 to 4 into the game created by index 0.
                gameState.load(index - 1);

                return;

            case 6:

                runPhaseAction(0);

                return;

            case 7:

                runPhaseAction(1);

                return;

            case 8:

                runPhaseAction(2);

                return;

            case 9:

                runPhaseAction(3);

                return;

            default:
                return;
            }

        default:
            break;
        }
    }

    /**
     * Leaving screen 3 releases the splash image and animation; they are rebuilt by onSubCommand
     * if needed.
     */
    public final void onLeave(int screen) {

        switch (screen) {

        case 3:

            splashScreen = null;
            optionsScreen = null;
            break;

        default:
            break;
        }
    }

    public static int keyToIndex(int key) {

        switch (key) {
        case 28:

            return 2;

        case 31:

            return 1;

        default:
            return 0;
        }
    }

    /**
     * Loads assets for a screen before it is shown.
     */
    public final void onSubCommand(int screen, int choice) {

        if (touchControls) Session.resetTimeout();

        switch (screen) {

        case 28:

            switch (choice) {

            case 0:

                // The splash is loaded only once; the animation below is rebuilt on every call.
                if (splashScreen == null) {
                    splashScreen = Animation.loadImage(262145, 0, 1);
                    return;
                }
                break;

            case 1:

                optionsScreen = new Animation(Animation.loadFrames(new int[] {
                    196611
                }), false);
                break;

            default:
                break;
            }
            return;

        case 31:

            // Screen 31 gets its labels, descriptions and cached icons passed to ChoiceScreen.
            initMenuIcons();
            break;

        default:
            break;
        }
    }

    public final void onHide(int screen) {

        switch (screen) {
        case 29:

            splashScreen = null;
            optionsScreen = null;
            break;

        default:
            break;
        }
    }

    /**
     * Enabling from silence sets both level and mode to 3; disabling sets both to 0.
     */
    private static void setSoundEnabled(boolean enabled) {

        soundOn = enabled;

        if (enabled) {

            // Sound profile is already non-silent: leave it alone.
            if (Engine.getSoundLevel() != 0) return;

            Engine.setSoundLevel(3);
            Engine.setSoundMode(3);
        } else {

            Engine.setSoundLevel(0);
            Engine.setSoundMode(0);
        }
    }

    /**
     * Picks the sound for the entered screen. It starts playback only when the id differs from
     * lastSoundId, so moving between screens that share a sound does not restart it. For example,
     * entering screen 1 after screen 0 finds soundIds[0] already current and leaves it playing.
     */
    private void playSoundFor(int screen) {

        int soundId = -1;
        // Only the soundIds[9] sound is started with loop 1; the others keep -1.
        int loop = -1;

        if (soundOn) {

            switch (screen) {

            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 15:
            case 19:
            case 37:

                soundId = soundIds[0];
                break;

            case 29:

                soundId = soundIds[9];
                loop = 1;
                break;

            case 36:

                soundId = soundIds[1];
                break;

            default:
                break;
            }
        }

        // A -1 id stops playback, so a screen with no sound, or sound turned off, silences the
        // previous one.
        if (soundId != lastSoundId) {

            if (soundId == -1) {
                Engine.stopSound();
            } else {
                Engine.playSound(soundId, loop);

            }

            // After the looping sound is armed by tick, -1 is recorded, so the next change always
            // restarts playback.
            if (skipNextSound) {

                lastSoundId = -1;
                skipNextSound = false;
            } else {

                lastSoundId = soundId;
            }

        } else if (menuKey == 6
            || menuKey == 24
            || menuKey == 30
            || menuKey == 31
            || menuKey == 34) {

            Engine.stopSound();
        }
    }

    // region Persistent state (saves + settings)

    private static void saveSettings() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(Engine.getSoundLevel());
            dos.close();
            Engine.saveRecord(SETTINGS_STORE_NAME, baos
                    .toByteArray(), 1);

        } catch (IOException ex) {}
    }

    /**
     * Applies the stored level as both mode and level. With no record the engine keeps its current
     * values. A truncated record throws before anything is applied, and the error is ignored.
     */
    private static void loadSettings() {

        byte[] bytes = Engine.loadRecord(SETTINGS_STORE_NAME);
        if (bytes != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);

                int level = dis.readInt();
                Engine.setSoundMode(level);

                Engine.setSoundLevel(level);
                dis.close();
            } catch (IOException ex) {}
        }
    }

    /**
     * Serialises stats and flags into one 34-byte record (eight ints, two booleans); skipped
     * entirely when saveDisabled.
     */
    private void saveProgress() {

        if (saveDisabled) return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            saveState(dos);
            dos.close();
            Engine.saveRecord(DATA_STORE_NAME, baos
                    .toByteArray(), 0);

        } catch (IOException ex) {}
    }

    /**
     * A truncated record throws partway through restoreState, so counters read before that point
     * keep their loaded values and the rest keep their old ones.
     */
    private void loadProgress() {

        byte[] bytes = Engine.loadRecord(DATA_STORE_NAME);
        if (bytes != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);

                restoreState(dis);
                dis.close();
            } catch (IOException ex) {}
        }
    }

    // endregion

    public final void requestBack() {

        if (touchControls) oneShotKey = true;
    }

    /**
     * Layout types 4, 5, 9, 13 and 14 get sized and centred by layoutMenu; all others fill the
     * content area.
     */
    private static boolean isInfoLayout(Menu menu) {

        int type = menu.layoutType;

        if (type == 4 || type == 5 || type == 9
                || type == 13 || type == 14) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for fixed screen/item pairs that are never shown, and for three pairs gated by
     * feature flags. All of items 0 to 7 on screen 15 are hidden; items 5 and 6 of screen 0 need
     * useTouchAsText and seeHelp.
     */
    private boolean isAllowed(int screen, int item) {

        return !((screen == 4 && item == 2)
                || (screen == 10 && item == 3)
                || (screen == 4 && item == 3)
                || (!seeHelp && screen == 0 && item == 6)
                || (!useTouchAsText && screen == 0 && item == 5)
                || (screen == 4 && item == 0)
                || (screen == 24 && item == 1)
                || (screen == 12 && item == 2)
                || (screen == 10 && item == 1)
                || (screen == 0 && item == 2)
                || (screen == 15 && item == 0)
                || (screen == 15 && item == 1)
                || ((!touchControls || !touchKeyboard) && screen == 0 && item == 0)
                || (screen == 15 && (item == 2 || item == 4
                        || item == 6 || item == 3
                        || item == 5 || item == 7)));

    }

    public static void placeAt(Menu menu, int row, int col, int mode) {

        menu.setup(row, col, mode);
    }

    /**
     * Text is passed only when no panel is given, so a panel replaces the text.
     */
    public static void addPanelText(Menu menu, String text,
            Animation panel, int col) {

        menu.setTitle(panel == null ? text : null, panel, col);
    }

    /**
     * Text is passed only when no image is given, so an image replaces the text.
     */
    public static void addImageText(Menu menu, String text,
            Image image, int col) {

        menu.setTitle(image == null ? text : null, image, col);
    }

    public static void setPos(Menu menu, int row, int col) {
        menu.setSoftKey(row, col);
    }

    public final void addGatedText(int screen, Menu menu, int item,
            int mode, String text, Animation panel, int col) {

        // Item 0 of screen 0 passes isAllowed only when touchControls and touchKeyboard are both
        // true. So when it reaches the next check, its text is always replaced by the region's
        // label.
        if (!isAllowed(screen, item)) return;

        if (screen == 0 && item == 0
                && touchControls && touchKeyboard) {
            text = touchRegion.getLabel();
        }
        menu.addItem(item, mode, text, panel, col);
    }

    public final void addGatedImages(int screen, Menu menu, int item,
            int mode, String text, Image[] images, int col) {

        if (!isAllowed(screen, item)) return;
        menu.addItem(item, mode, text, images, col);
    }

    public final void addGatedChoice(int screen, Menu menu, int item,
            String prompt, Animation panel, String[] options,
            Animation row, int col) {

        if (!isAllowed(screen, item)) return;
        menu.addChoice(item, prompt, panel, options, row, col);
    }

    public final void addGatedChoiceImages(int screen, Menu menu,
            int item, String prompt, Image[] promptImages, String[] options,
            Image[] optionImages, int col) {

        if (!isAllowed(screen, item)) return;
        menu.addChoice(item, prompt, promptImages, options, optionImages, col);
    }

    public final void addGatedSlider(int screen, Menu menu, int item,
            String label, Animation panel, int min, int max,
            int col) {

        if (!isAllowed(screen, item)) return;
        menu.addSlider(item, label, panel, min, max, col);
    }

    public final void addGatedSliderImages(int screen, Menu menu,
            int item, String label, Image[] images, int min, int max,
            int col) {

        if (!isAllowed(screen, item)) return;
        menu.addSlider(item, label, images, min, max, col);
    }

    public static void setMode(Menu menu, int mode) {

        menu.setStyle(mode);
    }

    /**
     * Sets menu bounds. Non-info menus get the whole area above the soft-key bar at (0, 0). Info
     * menus use their preferred width, centred as (screenW - w) >> 1, since subtraction binds
     * before the shift.
     */
    public static void layoutMenu(Menu menu) {

        int screenW = Engine.getWidth();
        int contentY = 0;
        int contentH = Engine.getHeight() - Engine.getSoftKeyBarHeight();

        int w = screenW;
        int h = contentH;
        int x = 0;
        int y = 0;

        if (isInfoLayout(menu)) {
            w = menu.getPreferredWidth(screenW);
            h = menu.getPreferredHeight(w, contentH - contentY);

            int type = menu.layoutType;
            // Types 13 and 14 keep the preferred width but span the full content height from the
            // top.
            if (type == 13 || type == 14) {
                x = screenW - w >> 1;
                y = contentY;
                h = (contentH - contentY);
            } else if (type == 9 || type == 4) {
                x = screenW - w >> 1;
                y = contentY;
                // Types 9 and 4 sit at the top, capped at 5/8 of the content height. With contentH
                // 300 the cap is 1500 >> 3 = 187, so a preferred height of 250 becomes 187.
                if (h >= (contentH - contentY) * 5 >> 3) {
                    h = (contentH - contentY) * 5 >> 3;
                }
            } else {
                // Other info types are centred vertically. A 250-high menu in 300 pixels starts at
                // (300 - 250) >> 1 = 25.
                x = screenW - w >> 1;
                y = (contentY + contentH - h) >> 1;
            }
        }
        menu.setBounds(x, y, w, h);
    }

    public static boolean isSpecialPhase(int phase) {

        // True for every phase except 7, 28 and 29.
        return phase != 7
                && phase != 28
                && phase != 29;
    }

    /**
     * Texts are fetched on every call, while icons are loaded only the first time.
     */
    private static void initMenuIcons() {

        String[] labels = { Engine.getText(59), Engine.getText(60),
                Engine.getText(61), Engine.getText(2) };
        String[] descriptions = { Engine.getText(62), Engine.getText(63),
                Engine.getText(64), Engine.getText(65) };
        if (optionIcons == null) {

            optionIcons = new Image[] {
                    Engine.loadImage(65543),
                    Engine.loadImage(65544),
                    Engine.loadImage(65545),
                    null
            };
        }

        ChoiceScreen.setup(labels, null, descriptions, optionIcons);
    }

    /**
     * Builds and activates the stats panel for screen 37. It fills text 86 with total rounds,
     * rounds ending in state 1, and the average extra attempts.
     */
    private void buildStatsPanel() {
        infoScreen = new Menu();
        infoScreen.setup(1, 1, 0);
        infoScreen.setStyle(13);
        infoScreen.setTitle(Engine.getText(53), (Image) null,
                1);

        // The local array shadows the stats field. The average uses integer division and a divisor
        // of at least 1, so zero rounds gives 0 and stats[1] = 6 over 4 rounds gives 1.
        String[] stats = {
                Integer.toString(this.stats[2]),
                Integer.toString(this.stats[0]),
                Integer.toString(this.stats[1]
                / Math.max(this.stats[0], 1)), "", "" };

        String statsText = Engine.format(Engine.getText(86), stats);

        infoScreen.addItem(0, 1, statsText,
                (Image[]) null, 0);
        infoScreen.setSoftKey(5, 1);
        layoutMenu(infoScreen);

        infoScreen.activate();
    }

    private void resetStats() {
        stats = new int[8];
    }

    /**
     * Returns -3 when the panel reports event type 0 with code 5, the value given to setSoftKey in
     * buildStatsPanel; otherwise -1.
     */
    private int checkBackKey(int elapsed) {
        int[] controls = infoScreen.update(elapsed);

        if (controls != null && controls[0] == 0
                && controls[1] == 5) {
            return -3;
        }

        return -1;
    }

    private void drawInfo(Graphics g) {
        infoScreen.paint(g);
    }

    private void resetFlags() {
        visitedScreens = new boolean[2];
    }

    /**
     * Action 0 computes margins; 1 and 2 do nothing; 3 preloads resources and builds the answer
     * menus, then falls into the default return.
     */
    private void runPhaseAction(int choice) {

        switch (choice) {

        case 0:

            computeMargins();

            break;

        case 1:

            break;

        case 2:
            return;

        case 3:

            Util.preload(10);
            Util.preload(20);

            buildPhaseMenus();

        default:
            return;
        }
    }

    /**
     * Allocates a fresh array, so menus built earlier are discarded; marginY must already be
     * computed.
     */
    private void buildPhaseMenus() {
        menus = new Menu[3];

        buildPhaseMenu(0);
        buildPhaseMenu(1);
        buildPhaseMenu(2);
    }

    private void buildPhaseMenu(int index) {
        Menu built = new Menu();

        switch (index) {

        case 0:

            built.setup(0, 4, 4);
            built.addItem(0, 0,
                    Engine.getText(73), (Image[]) null,
                    1);
            built.addItem(1, 0,
                    Engine.getText(74), (Image[]) null,
                    2);
            built.addItem(2, 0,
                    Engine.getText(75), (Image[]) null,
                    3);
            built.addItem(3, 0,
                    Engine.getText(77), (Image[]) null,
                    0);

            break;

        case 1:

            built.setup(0, 6, 4);
            built.addItem(0, 0, Engine
                    .getText(70), (Image[]) null, 2);
            built.addItem(1, 0, Engine
                    .getText(71), (Image[]) null, 1);
            built.addItem(2, 0,
                    Engine.getText(78), (Image[]) null,
                    4);
            built.addItem(3, 0,
                    Engine.getText(79), (Image[]) null,
                    3);
            built.addItem(4, 0,
                    Engine.getText(80), (Image[]) null,
                    5);
            built.addItem(5, 0,
                    Engine.getText(77), (Image[]) null,
                    0);

            break;

        case 2:

            built.setup(0, 5, 4);
            built.addItem(0, 0, Engine
                    .getText(70), (Image[]) null, 2);
            built.addItem(1, 0, Engine
                    .getText(71), (Image[]) null, 1);
            built.addItem(2, 0,
                    Engine.getText(72), (Image[]) null,
                    3);
            break;

        default:
            break;
        }

        // Every answer menu spans the full width from marginY to the bottom, below the status
        // panel.
        int top = marginY;
        int height = Engine.getHeight() - marginY;

        built.setStyle(11);
        built.setBounds(0, top, Engine.getWidth(), height);

        built.setSoftKey(0, 0);
        built.setSoftKey(9, 1);

        menus[index] = built;
    }

    /**
     * Coming back from screen 24 resumes the round by reactivating both menus and rebuilding text.
     * Any other entry restarts the game. The phase-0 check skips the panel, which layoutStatus
     * leaves inactive outside phases 2, 3 and 7.
     */
    private void onEnterPhase(int from) {
        if (resumePending) resumePending = false;
        if (from == 24) {
            if (activeMenu != null) activeMenu.activate();
            if (phase != 0) optionsMenu.activate();
            refreshStatus();
            return;
        }
        restartGame();
    }

    private void computeMargins() {
        marginX = computeMarginX();
        marginY = computeMarginY();
    }

    private static int computeMarginX() {
        return Engine.getHeight() >> 5;
    }

    private static int computeMarginY() {
        return (Engine.getHeight() >> 2) + (computeMarginX() << 1);
    }

    /**
     * Starts a round in phase 2. refreshStatus must run before layoutStatus, because it sets the
     * menuText that layoutStatus puts into the new panel. Requires gameState to exist.
     */
    private void restartGame() {
        menuChoice = -1;
        // The answer menu's focus is reset only once visitedScreens[0] has been set.
        if (visitedScreens[0] && activeMenu != null) activeMenu.setFocus(0);
        phase = 2;
        nextScreen = -1;

        optionValues = new int[][] {
            new int[0], new int[0], new int[0], {
                -2
            }, {
                85
            }, {
                82
            }
        };

        gameState.reset();
        activeMenu = null;
        refreshStatus();
        layoutStatus();
    }

    /**
     * Field order here must match restoreState, which reads exactly 8 ints and 2 booleans.
     * Changing either array's length shifts every later value in existing records.
     */
    private void saveState(DataOutputStream out) throws IOException {
        for (int i = 0; i < stats.length; ++i)
            out.writeInt(stats[i]);

        for (int i = 0; i < visitedScreens.length; ++i)
            out.writeBoolean(visitedScreens[i]);
    }

    private void restoreState(DataInputStream in) throws IOException {
        for (int i = 0; i < 8; ++i)
            stats[i] = in.readInt();

        for (int i = 0; i < 2; ++i)
            visitedScreens[i] = in.readBoolean();
    }

    /**
     * Commits a requested phase. It returns 3 for a pending splash transition and 1 for request 4;
     * request 4 leaves phase and nextScreen unchanged. Request 5 restarts the game; any other
     * value becomes the phase. The text and panel are then rebuilt, and phase 6 asks for a
     * repaint.
     */
    private int advancePhase() {
        int outcome = 0;

        if (splashTransition) {
            splashTransition = false;
            outcome = 3;
        } else if (nextScreen == 4) {
            outcome = 1;
        } else {
            if (nextScreen == 5) {
                restartGame();
            } else {
                phase = nextScreen;
            }
            nextScreen = -1;
            refreshStatus();
            layoutStatus();

            if (phase == 6) Engine.requestRepaint();
        }
        textInput = "";

        return outcome;
    }

    /**
     * Game step for screen 36. A deferred outcome is returned first. Otherwise the status panel is
     * updated every call and a selection comes from choicePending or the answer menu. In phase 6
     * the game state is polled; in other phases the events set nextScreen. When nextScreen changes
     * the phase, advancePhase supplies the return value.
     */
    private int handleInput(int elapsed) {
        int controls = 0;

        if (selectedResult != 0) {
            int result = selectedResult;
            selectedResult = 0;
            return result;
        }

        int[] statusEvent = null;
        int[] menuEvent = null;

        if (optionsMenu != null) statusEvent = optionsMenu.update(elapsed);
        if (choicePending) {
            menuEvent = new int[] {
                    1,
                    waitKey
            };

            choicePending = false;
        } else if (activeMenu != null) {
            menuEvent = activeMenu.update(elapsed);
        }

        if (waitingForKey) {
            waitingForKey = false;

            if (pendingKey == 9)
                splashTransition = true;
        }

        // Waiting on the game after a choice. State 6 keeps waiting; state 5 goes to phase 7; any
        // state other than 0 or 1 goes to phase 0.
        if (phase == 6 && nextScreen == -1) {
            int nextEvent = gameState.getState();
            if (nextEvent == 6) {
                if (touchControls) Session.resetTimeout();

                // Still waiting: animate trailing dots after the message.
                textInput = textInput + ".";
                if (textInput.length() > 6) textInput = "";
                optionsMenu.setItemText(0,
                        menuText + textInput);
                gameState.advance();

            } else if (nextEvent != 1 && nextEvent != 0) {
                if (nextEvent == 5) {
                    nextScreen = 7;
                } else {
                    nextScreen = 0;
                }
            } else {
                // State 0 or 1 ends the round. For example, first choice 2 with attempts 3 and
                // state 1 gives stats[4] + 1, stats[0] + 1, stats[1] + 2 and stats[2] + 1, then
                // phase 3.
                switch (menuChoice) {
                case 0:
                    stats[7]++;
                    break;
                case 1:
                    stats[3]++;
                    break;
                case 2:
                    stats[4]++;
                    break;
                case 3:
                    stats[5]++;
                    break;
                case 4:
                    stats[6]++;
                    break;
                default:
                    break;
                }

                stats[0]++;
                stats[1] += gameState.attempts - 1;
                if (nextEvent == 1)
                    stats[2]++;

                nextScreen = 3;
                childSelected = true;
            }
        } else {
            // Event type 0 from the status panel. Codes 1 and 15 begin play only in phase 2; code
            // 13 requests 4 and code 36 requests 5, and both mark slot 1.
            if (statusEvent != null && statusEvent[0] == 0) {
                if (statusEvent[1] != 1 && statusEvent[1] != 15) {
                    if (statusEvent[1] == 13) {
                        visitedScreens[1] = true;
                        nextScreen = 4;
                    } else if (statusEvent[1] == 36) {
                        visitedScreens[1] = true;
                        nextScreen = 5;
                    }
                } else if (phase == 2) {
                    visitedScreens[0] = true;
                    nextScreen = 0;
                }
            }

            if (menuEvent != null && menuEvent[0] == 1) {
                // Only the first attempt's choice is kept for the stats; later attempts are still
                // passed to the game.
                if (gameState.attempts == 1) menuChoice = menuEvent[1];

                gameState.choose(menuEvent[1]);
                nextScreen = 6;
            }
        }

        if ((nextScreen != -1 && nextScreen != phase)
                || splashTransition) {
            controls = advancePhase();
        }
        // The phase outcome is parked so that this call returns 2 (save) and the next call returns
        // the outcome.
        if (childSelected) {
            childSelected = false;
            selectedResult = controls;

            return 2;
        }
        return controls;
    }

    /**
     * Chooses the status format text by phase, game state and visited flags, then fills it with
     * text 81. Phase 2 takes priority over the game state. After the flags are set, the text ids
     * from optionValues rows 5 and 4 are used.
     */
    private String buildStatusText() {
        int event = gameState.getState();
        String eventLine = null;

        if (phase == 2) {
            if (visitedScreens[0]) {
                eventLine = Engine.getText(optionValues[5][0]);
            } else {
                eventLine = Engine.getText(82);
            }
        } else if (event == 1) {
            if (visitedScreens[1]) {
                // Row 4 holds one id, so the random pick always yields it.
                eventLine = Engine.getText(optionValues[4][Util.random(optionValues[4].length)]);
            } else {
                eventLine = Engine.getText(83);
            }
        } else if (event == 0) {
            eventLine = Engine.getText(84);
        } else if (event == 5) {
            eventLine = Engine.getText(68);
        }

        String header = Engine.getText(81);
        return Engine.format(eventLine, new String[] { header });
    }

    /**
     * The answer menu is painted after the panel so that it sits on top.
     */
    private void drawStatus(Graphics g) {
        optionsMenu.paint(g);
        if (activeMenu != null) activeMenu.paint(g);
    }

    /**
     * Rebuilds menuText and picks pendingMenu for the phase. In phase 0, game states 2, 3 and 4
     * each carry their own text and menu. menus must already be built for phase 0.
     */
    private void refreshStatus() {

        switch (phase) {

        case 0:
            switch (gameState.getState()) {
            case 2:
                menuText = Engine.format(Engine.getText(66), new String[] {
                        Integer.toString(gameState.attempts),
                        gameState.getHint() });

                pendingMenu = menus[2];
                break;
            case 3:
                menuText = Engine.format(Engine.getText(67), new String[] {
                    Integer.toString(gameState.attempts) });

                pendingMenu = menus[0];
                break;
            case 4:
                menuText = Engine.format(Engine.getText(69), new String[] {
                        Integer.toString(gameState.attempts),
                        gameState.getAnswer() });

                pendingMenu = menus[1];
                break;
            default:
                break;
            }
            break;

        case 2:
        case 3:
        case 7:

            menuText = buildStatusText();

            pendingMenu = null;
            break;

        case 6:
            // Text 55 is shown only while the game state is neither 1 nor 0; otherwise the
            // previous text stays.
            if (gameState.getState() != 1 && gameState.getState() != 0) menuText = Engine.getText(55);
            break;

        default:
            break;
        }

        // Outside phase 6 the current menu is refocused on item 0 and reactivated before any swap.
        if (activeMenu != null && phase != 6) {
            activeMenu.setFocus(0);
            activeMenu.activate();
        }

        // Swaps in the chosen menu and activates it. A null choice hides the answer menu; an
        // unchanged choice keeps it.
        if (pendingMenu != activeMenu) {
            if (pendingMenu != null) {
                activeMenu = pendingMenu;
                activeMenu.activate();

            } else {
                activeMenu = null;
            }
        }
    }

    /**
     * Builds a new status panel at (marginX, marginX), marginX << 1 narrower than the screen.
     * Phases 2, 3 and 7 get height from half the screen, soft keys, and activation. Other phases
     * are sized against marginY and left inactive, only showing text.
     */
    private void layoutStatus() {

        boolean hasSublevels = phase == 3
                || phase == 2
                || phase == 7;

        int level = hasSublevels ? 1 : 3;

        optionsMenu = new Menu();
        optionsMenu.setup(level, 1, 0);
        optionsMenu.setStyle(9);
        optionsMenu.addItem(0,
                1, menuText, (Image[]) null,
                -1);
        int screenH = Engine.getHeight();
        int innerW = Engine.getWidth()
                - (marginX << 1);
        int innerH = !hasSublevels ? optionsMenu.getPreferredHeight(
                innerW, marginY) : optionsMenu.getPreferredHeight(innerW,
                screenH >> 1);

        optionsMenu.setBounds(marginX, marginX, innerW, innerH);
        if (phase == 6)
            optionsMenu.setItemText(0, menuText);
        if (phase == 2) {
            optionsMenu.setSoftKey(1, 0);
            optionsMenu.setSoftKey(9, 1);
        } else if (phase == 3 || phase == 7) {
            optionsMenu.setSoftKey(36, 0);
            optionsMenu.setSoftKey(13, 1);
        }
        if (hasSublevels) optionsMenu.activate();
    }

    /**
     * Queues key 9 (type 3) for handleInput. Other keys go to the panel in phases 2, 3 and 7 and
     * to the answer menu in phase 0; they are dropped in phase 6 or while a key is queued.
     */
    private void onKeyEvent(int key, int type) {
        if (waitingForKey || phase == 6) return;

        // Remember this key; handleInput acts on it in the next update.
        if (type == 3 && key == 9) {
            waitingForKey = true;
            pendingKey = key;

            return;
        }
        if (phase != 2 && phase != 3 && phase != 7) {
            if (phase == 0 && activeMenu != null) activeMenu.keyEvent(key, type);
            return;
        }
        optionsMenu.keyEvent(key, type);
    }

    /**
     * Resets only the game state; phase, stats and menus are left as they are.
     */
    private void resetDialog() {
        gameState.reset();
    }
}
