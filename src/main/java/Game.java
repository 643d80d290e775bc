/*
 * Runs a numbered state machine for a game front end. The host switches states with changeState,
 * advances the current one with handleAction (handler id plus elapsed time), forwards keys through
 * handleInput and paints with drawState. Each state hands work to Inventory, Popup, dialogView,
 * level or the built-in menu flow of state 36. In state 36, pollLevel records a requested
 * menuState in nextState and advanceState commits it. A fixed-point camera eases toward per-state
 * targets read from map data, and progress and settings are kept as byte records through
 * Platform.saveData/loadData. initScreen must create player before level and before resetLevel
 * runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
	/**
	 * Created in the constructor and left null if that fails. Commands 1 and 2 also set it to
	 * null; drawOverlay passes it to a screen header.
	 */
	private TextBox textBox;
	
	// ======== MEMBERS =========
	public boolean paused = false;
	/**
	 * Record key used by saveProgress to write the progress blob and by loadProgress to read it
	 * back.
	 */
	private static final String saveDataKey = "people20data";
	/**
	 * Record key for the one-int settings record that saveSettings writes and loadSettings reads.
	 */
	private static final String settingsKey = "people20settings";
	/**
	 * Sound id last passed to playSound by applySound, or -1 when none. tick resets it every call,
	 * so the next applySound plays again even if the sound is the same.
	 */
	private static int lastCommand = -1;
	/**
	 * Sound ids filled in the constructor; applySound uses entries 0, 1 and 9, and tick compares
	 * lastCommand with entry 9.
	 */
	public static int[] keyCodes = null;
	/**
	 * Set when the popup closes with result 1, so the next changeState skips applySound once and
	 * the current sound keeps playing.
	 */
	private boolean suppressEvent;

	/**
	 * Countdown for state 28. changeState sets it to 3000 and handleAction subtracts the elapsed
	 * time; a skip key in handleInput zeroes it so it expires on the next step.
	 */
	private int timeLeft;
	/**
	 * Countdown for state 29, set to 5000 on entry. It works like timeLeft but is drained in
	 * handler 0x1D, and its skip key also zeroes it.
	 */
	private int stageTimer;
	/**
	 * Set by tick in states 35, 38 and 39, and in 36 while unpaused; a key-9 release in states
	 * 35/38 also sets it. changeState clears it when leaving 10, 12, 24 or 26.
	 */
	private boolean finished;

	/**
	 * Screen passed to the latest changeState; it becomes previousScreen on the next change.
	 */
	private Screen currentScreen;
	/**
	 * Outgoing screen kept for its hide transition. handleAction polls it and drawState paints it
	 * on top until its poll reports event type 2.
	 */
	private Screen previousScreen;

	/**
	 * Current state id, written only by changeState; updateState, updateLayers and scheduleRefresh
	 * branch on it.
	 */
	private int state;

	/**
	 * Set from Platform.getFeature in the constructor. Gates Inventory updates and the hidden
	 * status of item 6 on screen 0.
	 */
	private boolean hasFeatureA;
	/**
	 * Gates the popup refresh in updateState and item 5 on screen 0.
	 */
	private boolean hasFeatureB;
	/**
	 * When true, the constructor creates dialogView, and several paths reset DCAnswer or defer
	 * back requests.
	 */
	private boolean usesExtension;
	private boolean hasProfile;
	/**
	 * Created only when usesExtension is true; otherwise it stays null.
	 */
	private DialogView dialogView;
	private Player player;
	/**
	 * Once set by the key sequence, nothing in this class clears it; while it is true,
	 * saveProgress writes nothing.
	 */
	public static boolean cheatActivated;
	// ring buffer of the last keys, compared against cheatCode
	private int[] keyHistory = new int[cheatCode.length];
	/**
	 * Number of keys recorded so far; modulo the code length it gives the slot the next key is
	 * written to.
	 */
	private int keyHistoryIndex;
	/**
	 * Set to 2000 on a sequence match and reduced by the elapsed time in handleAction; while it is
	 * positive, drawLayer(0) also paints menuScreen.
	 */
	private int cheatTimer;
	/**
	 * Six values compared, oldest first, against the low four bits of the last six keys pressed in
	 * state 0.
	 */
	private static final int[] cheatCode = { 6, 6, 4, 3, 3, 2 };
	/**
	 * Loaded lazily by initState(28, 0) and dropped by onHide(3) or onDestroy(29).
	 */
	private Image titleImage;
	/**
	 * Built by initState(28, 1), stepped by handler 0x1D and drawn in state 29.
	 */
	private TileMap mapView;
	private Level level;
	/**
	 * Set only when usesExtension is true. The next handleAction consumes it and returns 0 before
	 * any per-state handling.
	 */
	private boolean pendingBack;
	/**
	 * Result of dialogView.open(2) on entering state 41; isAvailable(0x29) reports it.
	 */
	private boolean resultFlag;
	/**
	 * Loaded once by showDialogs and then reused; the fourth entry is null.
	 */
	private static Image[] buttonImages;
	/**
	 * Set by tick when the last sound was keyCodes[9]. The next sound change in applySound then
	 * stores -1 instead of the new id.
	 */
	private static boolean skipSound;
	/**
	 * Five map layers loaded by initLayers and painted by drawLayers, in declaration order, behind
	 * every state.
	 */
	private TileMap backgroundLayer;
	private TileMap sceneLayer;

	private TileMap mapLayer;

	private TileMap topLayer;

	private TileMap overlayLayer;
	/**
	 * Camera destinations in whole pixels, picked by moveCamera ids 5, 6 and 7. Target 5 is the
	 * origin and the others come from the map layer's data.
	 */
	private static int cam5X;
	private static int cam5Y;
	private static int cam6X;
	private static int cam6Y;
	private static int cam7X;
	private static int cam7Y;
	
	/**
	 * Step of the state-36 menu flow, set to 2 by resetLevel and then by advanceState from
	 * nextState. Value 6 means the player is applying a chosen option, and input and main-menu
	 * rebuilds are held back.
	 */
	private int menuState;

	/**
	 * Centered panel built by buildMainMenu; it is drawn only while cheatTimer is positive.
	 */
	private Screen menuScreen;

	// ======== PLAYER PROGRESS =========
	public static boolean unlockA;
	public static boolean unlockB;
	public static boolean unlockC;
	public static boolean unlockD;

	// ======== ACTIVE MENUS =========
	private Screen resultScreen;
	/**
	 * Requested next menuState, or -1 when none. 4 asks to leave the flow and 5 asks for a restart
	 * through resetLevel.
	 */
	private int nextState;
	/**
	 * Three option pages built by buildPageScreens; refreshHeader picks one by player state.
	 */
	private Screen[] pageScreens;
	/**
	 * Option page currently shown. When pendingMenu differs, the page is hidden first and
	 * pollLevel swaps in pendingMenu once the hide reports event type 2.
	 */
	private Screen activeMenu;
	/**
	 * Page refreshHeader wants shown next, or null for none.
	 */
	private Screen pendingMenu;
	/**
	 * Header panel rebuilt from headerText by rebuildMainMenu after each menuState change.
	 */
	private Screen mainMenu;
	private String headerText;
	/**
	 * Controls whether mainMenu is polled and drawn. In menuState 2 it is turned back on once the
	 * camera blend reaches 819 of 1024, about 80 percent.
	 */
	private boolean showMain;
	/**
	 * Two persisted flags. Entry 0 is set when the opening prompt is confirmed and entry 1 on
	 * leave or restart; they switch header texts from the first-time wording to random variants.
	 */
	private boolean[] flagsSeen;
	/**
	 * Makes pollLevel return 2 after a concluded round and keep its real result in queuedResult
	 * for the next call.
	 */
	private boolean returnAfterEvent;
	private int queuedResult;
	/**
	 * A key-9 event of type 3 is stored here by dispatchEvent and turned into pendingReturn on the
	 * next pollLevel.
	 */
	private boolean pendingEvent;
	private int pendingKey;
	/**
	 * Makes the next advanceState return 3, which handleAction turns into 5.
	 */
	private boolean pendingReturn;
	/**
	 * Option picked in round 1, used to pick which of stats 3 to 7 a concluded round counts
	 * toward; -1 counts none.
	 */
	private int lastChoice;
	/**
	 * Layout metrics from refreshLayout: margin is a 1/32 screen-height unit and buttonHeight is
	 * the band the option pages sit below.
	 */
	private int margin;
	private int buttonHeight;
	/**
	 * Set when scheduleRefresh runs outside state 36, so onStateEnter rebuilds the menus on the
	 * next entry.
	 */
	private boolean pendingRefresh;
	/**
	 * Fifteen strings. Setup variants 0 and 1 allocate the array and fill entries 0, 1, 2 and 14;
	 * variant 2 fills 3 to 13, so it must run after them.
	 */
	private String[] labels;

	// ======== RESULT TRACKING =========
	private int[] stats;
	/**
	 * Three checkpoints, answered strictly in order when the main menu is confirmed in menuState
	 * 1.
	 */
	private boolean[] answered;
	/**
	 * Round numbers that trigger checkpoints: entry 0 is randomized in resetLevel and entry 2 is
	 * fixed at 21.
	 */
	private int[] thresholds;

	// ======== CAMERA =========
	// positions are fixed point with 10 fractional bits
	private static int cameraX;
	private static int cameraY;
	private static int targetX;
	private static int targetY;
	/**
	 * Camera travel progress from 0 to 1024. setCameraTarget resets it to 0, and stepCamera raises
	 * it and sets 1024 on arrival.
	 */
	private static int cameraBlend = 1024;

	// ======== UI STATE =========
	private static int[][] textIds;
	/**
	 * Set so the next refreshHeader regenerates headerText; otherwise a random header would change
	 * on every rebuild.
	 */
	private boolean textDirty;

	private static boolean soundOn;

	/**
	 * Persisted with progress; nothing in this class changes it.
	 */
	private static int score;
	/**
	 * Set by command 0x0B. The next handleAction clears it and returns -3 only when that call's
	 * handler is 0xB.
	 */
	private static boolean pendingQuit;
	/**
	 * Scroll position from the map data, applied every step while in state 36.
	 */
	private static int mapStartX;
	private static int mapStartY;
	
	/**
	 * Allocates the persisted arrays before loadProgress reads into them; reordering these steps
	 * would fail on the first save record.
	 */
	public Game() {
		showMain = true;
		flagsSeen = new boolean[2];
		returnAfterEvent = false;
		queuedResult = 0;
		pendingEvent = false;
		pendingReturn = false;
		pendingRefresh = false;
		stats = new int[8];
		answered = new boolean[3];
		thresholds = new int[3];
		textDirty = true;
		menuState = -1;
		
        // Feature lookups run once; the flags then stay fixed for the object's lifetime.
        hasFeatureA = Platform.getFeature(6) != null;
		hasFeatureB = Platform.getFeature(5) != null;
        usesExtension = Platform.getFeature(10) != null;
        if (usesExtension) {
            dialogView = Platform.getDialogView();
            hasProfile = dialogView.getProfile() != null;
        }
        keyCodes = new int[] { 65550, 65549, 65553, 65554, 65555, 65552, 65556, 65557, 65559, 65558 };
        // Any IOException is ignored, leaving textBox null.
        try {
        	textBox = new TextBox(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
        }
        // Progress and then settings are read from storage; if a record is missing, the defaults
        // above stay.
        loadProgress();
        lastCommand = -1;
        loadSettings();
    }
	
    /**
     * Sizes the panel at three quarters of the width and three quarters of the height less the
     * HUD, then centers it. For example, 240x320 with a 40-pixel HUD gives 180x200 at (30, 60).
     */
    private void buildMainMenu() {
        int sw = Platform.getWidth();
        int sh = Platform.getHeight();
        int panelW = sw - (sw >> 2);
        int panelH = (sh - (sh >> 2)) - Platform.getHudHeight();
        int panelX = (sw - panelW) >> 1;
        int panelY = (sh - panelH) >> 1;
        menuScreen = new Screen();
        menuScreen.setGrid(1, 1, 3);
        menuScreen.addText(0, 1, Platform.getString(56), (Image[]) null, -1);
        menuScreen.setPosition(1, 0);
        menuScreen.setAlign(4);
        menuScreen.setRect(panelX, panelY, panelW, panelH);
    }
	
	/**
	 * Per-frame housekeeping. It marks the level finished in the states listed, arms skipSound
	 * when the last sound was keyCodes[9], and clears lastCommand.
	 */
	public final void tick() {
        if (!paused && ((!finished && state == 36) || state == 35
                || state == 38 || state == 39)) {
            finished = true;
        }
        if (lastCommand == keyCodes[9]) {
            skipSound = true;
        }
        lastCommand = -1;
    }

    /**
     * Runs the update of whichever controller owns the current state. It then calls
     * scheduleRefresh, which rebuilds the menus in state 36 and defers the rebuild in other
     * states.
     */
    public final void updateState() {
        if (state == 30) {
            if (hasFeatureA) Inventory.update();
        } else if (state == 31) {
            if (hasFeatureB) showDialogs();
        } else if (state == 34) {
            if (usesExtension) dialogView.update();
        } else if (state == 35 || state == 38 || state == 12
                || state == 10 || state == 11 || state == 14
                || state == 13 || state == 21 || state == 22
                || state == 23) {
            level.update();
        }
        scheduleRefresh();
    }

	/**
	 * Steps the handler selected by delta with elapsed time action. It returns -1 to stay, -2 when
	 * a timer or dialog ends, -3 to close, and 0, 5, 10, 13 or 18 as state-specific results. The
	 * camera and layers advance on every call before any early return.
	 */
	public final int handleAction(int delta, int action) {
        // DCAnswer is reset on every step except those of handler 0x24.
        if (usesExtension && delta != 0x24) {
            DCAnswer.reset();
        }
        stepCamera(action);
        updateLayers(action);

        // The quit flag is consumed even when this handler is not 0xB, so a quit requested
        // elsewhere is dropped.
        if (pendingQuit) {
            pendingQuit = false;
            if (delta == 0xB) return -3;
        }

        // Keeps the outgoing screen's hide transition running until it reports event type 2.
        if (previousScreen != null) {
            int[] ev = previousScreen.poll(action);
            if (ev != null && ev[0] == 2) {
                previousScreen = null;
            }
        }

        if (usesExtension && pendingBack) {
            pendingBack = false;
            return 0;
        }

        switch (delta) {
        case 0x25:
            return checkResult(action);
        case 0x24:
            // Once the level is finished, this handler reports 5 without polling the menu flow.
            if (finished) return 5;
            int pr = pollLevel(action);
            // pollLevel result 3 means a return was requested, 2 means a round concluded and
            // progress is saved, and 1 means the flow is being left.
            if (pr == 3) return 5;
            if (pr == 2) {
                saveProgress();
            } else if (pr == 1) return 10;
            break;
        case 0x1C:
            // With 3000 units and a step of 50, the 61st step takes the value to -50 and returns
            // -2; the 60th leaves exactly 0, which still counts as running.
            timeLeft -= action;
            if (timeLeft < 0) return -2;
            break;
        case 0x1D:
            mapView.step(action);
            stageTimer -= action;
            if (stageTimer < 0) return -2;
            break;
        case 0x1E:
            if (Inventory.onCommand(action) != 0) {
                return -3;
            }
            break;
        case 0x1F: {
            int popupResult = Popup.onCommand(action);
            if (popupResult != 0) {
                // Popup result 1 keeps the next state change from switching sound.
                if (popupResult == 1) {
                    suppressEvent = true;
                }
                return -3;
            }
            break;
            }
        case 0x20:
        case 0x21:
            if (usesExtension) {
                int dr = dialogView.onCommand(action);
                if (dr != 0) return -2;
            }
            break;
        case 0x22:
            if (dialogView.onCommand(action) == 4) return -2;
            break;
        case 0x23:
        case 0x26:
            // A finished level is closed. Stage 20 leads to result 13 and any other stage to 18.
            if (finished) {
                level.finish();
                if (Level.stageId == 20) return 13;
                return 18;
            }
            int lr = level.onAction(action);
            // Level result 2 saves progress and the step continues; result 1 closes with -3.
            if (lr == 2) saveProgress();
            if (lr == 1) return -3;
            break;
        }
        // The cheat banner timer counts down only on steps that reach this line.
        if (cheatTimer > 0) cheatTimer -= action;
        return -1;
    }
	
	/**
	 * Paints a vertical gradient over the top two thirds of the screen and fills the rest with the
	 * gradient's end colour; on a 320-pixel screen the split is at 213.
	 */
	public static void drawBackground(Graphics g) {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        int half = (h << 1) / 3;
        Screen.drawGradient(g, 0, 0, w, half, 12617925, 16378093, 8);
        g.setColor(16378093);
        g.fillRect(0, half, w, h - half);
    }

	/**
	 * Paints back to front: background, map layers, then the state's own content. The outgoing
	 * screen is painted last so its transition covers the new state.
	 */
	public final void drawState(int flags, Graphics g) {
        int w = Platform.getWidth();
        int h = Platform.getHeight();
        int midX = w >> 1;
        int midY = h >> 1;
        drawBackground(g);
        drawLayers(g);
        switch (flags) {
        case 7:
        case 8:
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
            break;
        case 28:
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
            g.drawImage(titleImage, midX, midY, 3);
            break;
        case 29:
            mapView.draw(g, midX, midY);
            break;
        case 30:
            Inventory.draw(g);
            break;
        case 31:
            Popup.draw(g);
            break;
        case 32:
        // States 32 and 33 fall through after clearing to white, so the dialog is drawn on a blank
        // screen.
        case 33:
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
        case 34:
            dialogView.draw(g);
            break;
        case 35:
        case 38:
            level.draw(g);
            break;
        case 36:
            drawMenus(g);
            break;
        case 37:
            drawResult(g);
            break;
        }
        if (previousScreen != null) {
            previousScreen.draw(g);
        }
    }

    /**
     * Switches to state to. It saves settings when leaving some states, keeps the old screen as
     * previousScreen, runs per-state entry setup and picks a camera target. Target 42 is ignored
     * entirely, so no save or state change happens.
     */
    public final void changeState(int from, int to, Screen nextScreen) {
        if (to == 42) return;
        switch (from) {
        case 10:
        case 12:
        case 24:
        case 26:
            // Falls through so these states also save settings, like state 4.
            finished = false;
        case 4:
            saveSettings();
            break;
        }
        boolean hasTransition = false;
        // Kind of hide transition passed to previousScreen.onHide. It defaults to 2, and 1 is used
        // when coming from states 11 or 14.
        int overlayType = 2;
        previousScreen = currentScreen;
        currentScreen = nextScreen;
        state = to;
        switch (to) {
        case 0:
            // Coming from the result state, the result panel is the screen that plays the hide
            // transition.
            if (from == 37) {
                previousScreen = resultScreen;
            }
            if (from == 11) {
                overlayType = 1;
            }
            hasTransition = true;
            moveCamera(5);
            break;
        case 1:
        case 5:
            moveCamera(6);
            break;
        case 2:
            moveCamera(6);
            break;
        case 4:
        case 9:
            hasTransition = true;
            break;
        case 10:
        case 12:
        case 24:
            // Leaving the menu flow, its active option page plays the hide transition instead of
            // currentScreen.
            if (from == 36) {
                previousScreen = activeMenu;
            }
            if (from == 14) {
                overlayType = 1;
            }
            hasTransition = true;
            moveCamera(6);
            break;
        case 11:
            hasTransition = true;
            moveCamera(6);
            break;
        case 15:
            hasTransition = true;
            moveCamera(6);
            break;
        case 28:
            timeLeft = 3000;
            break;
        case 29:
            stageTimer = 5000;
            break;
        case 30:
            Inventory.setTitle(Platform.getString(75));
            break;
        case 34:
            dialogView.open(4);
            break;
        case 35:
            // Coming from 13 restarts the level, coming from 12 keeps it as it was, and any other
            // source reinitializes it.
            Level.stageId = 20;
            if (from == 13) {
                level.restart();
            } else if (from != 12) {
                level.init();
            }
            hasTransition = true;
            moveCamera(6);
            break;
        case 36:
            onStateEnter(from);
            hasTransition = true;
            break;
        case 37:
            buildResultScreen();
            moveCamera(6);
            hasTransition = true;
            break;
        case 38:
            Level.stageId = 10;
            // Returning from state 10 keeps the level; any other source reinitializes it.
            if (from != 10) {
                level.init();
            }
            hasTransition = true;
            moveCamera(6);
            break;
        case 41:
            if (usesExtension) {
                resultFlag = dialogView.open(2);
            }
            break;
        }
        // A popup that closed with result 1 keeps the current sound for this one change.
        if (suppressEvent) {
            suppressEvent = false;
        } else {
            applySound(to);
        }
        // Without a transition the outgoing screen is dropped at once, so it is neither polled nor
        // drawn.
        if (hasTransition && previousScreen != null) {
            previousScreen.onHide(overlayType);
        } else {
            previousScreen = null;
        }
    }

    /**
     * Stops sound, clears platform state and forgets the last sound, so the next applySound always
     * plays.
     */
    public static void resetCore() {
        Platform.stopSound();
        Platform.clearState();
        lastCommand = -1;
    }

    /**
     * param1 is the state, param2 the key and param3 the event type. A skip is a type-0 event
     * whose key maps to action 0x35, or a type-3 event while the key state reads 0.
     */
    public final void handleInput(int param1, int param2, int param3) {
        int mapped = Platform.getKeyAction(param2);
        int isSkip = 0;
        if ((param3 == 0 && mapped == 0x35) || (param3 == 3 && Platform.getKeyState(param2) == 0)) {
            isSkip = 1;
        }
        switch (param1) {
        case 0:
            if (param3 == 0 && Platform.getFeature(0x10) != null) {
                // Writes the newest key into the ring, then compares from slot index+1, which is
                // the oldest entry, to the newest. For example, at index 5 slots 0 to 5 are
                // checked against the code in order.
                keyHistory[keyHistoryIndex % cheatCode.length] = param2 & 0xF;
                boolean mismatch = false;
                for (int i = 0; i < cheatCode.length; i++) {
                    if (!mismatch && keyHistory[(keyHistoryIndex + i + 1) % cheatCode.length] != cheatCode[i]) {
                        mismatch = true;
                    }
                }
                if (!mismatch) {
                    cheatActivated = true;
                    cheatTimer = 2000;
                }
                keyHistoryIndex++;
            }
            break;
        case 8:
            break;
        case 28:
            if (isSkip != 0) {
                timeLeft = 0;
            }
            break;
        case 29:
            if (isSkip != 0) {
                stageTimer = 0;
            }
            break;
        case 30:
            Inventory.onKey(param2, param3);
            break;
        case 31:
            Popup.onKey(param2, param3);
            break;
        case 32:
        case 33:
            dialogView.onKey(param2, param3);
            break;
        case 34:
            dialogView.onKey(param2, param3);
            break;
        case 35:
        case 38:
            level.onKey(param2, param3);
            // Releasing key 9 (event type 3) marks the level finished; handleAction then closes it
            // on the next step.
            if (!finished && param3 == 3 && param2 == 9) {
                finished = true;
            }
            break;
        case 36:
            // The key and event type are passed in this order, and dispatchEvent reads them under
            // its own parameter names.
            dispatchEvent(param2, param3);
            break;
        case 37:
            resultScreen.onKey(param2, param3);
            break;
        }
    }

	/**
	 * Reports availability of features 0x28 to 0x2A: 0x28 is never available, 0x29 needs the
	 * extension and a true result from opening dialog 2, and 0x2A follows usesExtension.
	 */
	public final boolean isAvailable(int feature) {
        switch (feature) {
        case 0x28:
            return false;
        case 0x29:
            if (usesExtension) {
                if (resultFlag) return true;
            }
            return false;
        case 0x2A:
            return usesExtension;
        }
        return false;
    }

	/**
	 * Draws the given screen; for layer 0 it adds the cheat banner while cheatTimer is positive.
	 */
	public final void drawLayer(int layerId, Graphics g, Screen screen) {
        screen.draw(g);
        if (layerId == 0) {
            if (menuScreen != null && cheatTimer > 0) {
                menuScreen.draw(g);
            }
        }
    }

	/**
	 * Handles host commands: sound toggles, sound-level options, level reinit, a full progress
	 * reset, a quit request and a menu-flow reset. Listed ids with an empty branch are accepted
	 * and ignored.
	 */
	public final void onCommand(int cmd) {
        switch (cmd) {
        case 10:
            updateLevel();
            // After a player reset, progress is saved only when the level asked for it, and the
            // request is cleared first.
            if (level != null && level.needsReload) {
                level.needsReload = false;
                saveProgress();
            }
            break;
        case 22:
        case 27:
            break;
        case 28:
            break;
        case 30:
            break;
        case 1:
            setSound(true);
            textBox = null;
            break;
        case 2:
            setSound(false);
            textBox = null;
            break;
        case 8:
        case 16:
        case 21:
        case 26:
            int soundType = -1;
            if (cmd == 26) {
                soundType = 1;
            } else if (cmd == 8) {
                soundType = 2;
            } else if (cmd == 16) {
                soundType = 3;
            } else if (cmd == 21) {
                soundType = 2;
            }
            // Reads the option slot tied to the command (26 gives 1, 8 and 21 give 2, 16 gives 3)
            // and applies it as both mode and volume. Any nonzero value counts as sound on and
            // plays a confirmation.
            int mode = currentScreen.getOptionValue(soundType);
            soundOn = (mode != 0);
            Platform.setMode(mode);
            Platform.setVolume(mode);
            if (soundOn) {
                Platform.playSound(65551, 1);
            }
            break;
        case 24:
            level.init();
            break;
        case 4:
            Settings s = Settings.get();
            s.soundRequest = true;
            break;
        case 29:
            // Wipes level state, stats and flags, then saves at once so the reset survives a
            // restart.
            Level.reset();
            resetStats();
            resetFlags();
            saveProgress();
            break;
        case 7:
        case 15:
        case 20:
        case 25:
            break;
        case 0x0B:
            pendingQuit = true;
            break;
        case 0x0C:
            resetLevel();
            break;
        }
    }

	/**
	 * Swaps text 49 of element 3 for string 50 while the dialog is at stage 4; every other request
	 * returns the bundle unchanged.
	 */
	public final String localizeText(int element, int groupId, String bundle) {
        if (element == 3) {
            if (groupId == 49) {
                if (usesExtension && dialogView.getStage() == 4) {
                    bundle = Platform.getString(50);
                }
            }
        }
        return bundle;
    }

	/**
	 * Decorates a screen by row: row 1 adds the text box header on column 7, row 2 loads the
	 * platform setting into a column-specific slot, and row 3 picks the selection mode.
	 */
	public final void drawOverlay(int column, Screen screen, int row) {
        if (row == 1) {
            switch (column) {
            case 7:
                screen.setHeader(null, textBox, textBox);
                break;
            }
        }
        if (row == 2) {
            switch (column) {
            case 4:
                screen.setValue(1, Platform.getSetting());
                break;
            case 10:
                screen.setValue(2, Platform.getSetting());
                break;
            case 12:
                screen.setValue(3, Platform.getSetting());
                break;
            case 24:
                screen.setValue(2, Platform.getSetting());
                break;
            }
        }
        if (row == 3) {
            switch (column) {
            case 8:
            case 7:
                break;
            case 11:
            case 14:
                screen.select(1);
                break;
            default:
                screen.select(2);
                break;
            }
        }
    }

	/**
	 * True only for event type 0 with key 1.
	 */
	public static boolean isSelectionKey(int event, int keyCode) {
        if (event != 0 || keyCode != 1) {
            return false;
        }
        return true;
    }

	/**
	 * Key 0 maps to 0xE and every other key maps to 0.
	 */
	public static int mapEventKey(int keyCode) {
        switch (keyCode) {
        case 0:
            return 0xE;
        case 2:
            return 0;
        default:
            return 0;
        }
    }

	/**
	 * Runs one load step. Layer 0 ids 3 to 13 forward to layer 2 ids 0 to 10, so a loader walking
	 * ids 0 to 13 creates the player, configures it, sets up the menus in order and finally builds
	 * the level from that player.
	 */
	public final void initScreen(int layer, int screenId) {
        if (usesExtension) {
            DCAnswer.reset();
        }
        switch (layer) {
        case 0:
            switch (screenId) {
            case 0:
                buildMainMenu();
                break;
            case 1:
            	initLayers();
                break;
            case 2:
                Screen.setTiles(
                        Resources.loadTileMap(0x6004F),
                        Resources.loadTileMap(0x6004D),
                        Resources.loadTileMap(0x6004B),
                        Resources.loadTileMap(0x60049),
                        Resources.loadTileMap(0x60047),
                        Resources.loadTileMap(0x60045));
                break;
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
                initScreen(2, screenId - 3);
                break;
            }
            break;
        case 2:
            switch (screenId) {
            case 0:
                // Must run before any player.choose, resetLevel or Level construction, since all
                // of them dereference player.
                player = new Player(Platform.getImage(0x20000), Platform.getImage(0x20001));
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                player.choose(screenId - 1);
                break;
            case 6:
                setupMenu(0);
                break;
            case 7:
                setupMenu(1);
                break;
            case 8:
                setupMenu(2);
                break;
            case 9:
                setupMenu(3);
                break;
            case 10:
                level = new Level(player, this);
                break;
            }
            break;
        }
    }

	/**
	 * Screen 3 releases the title image and the map view; other ids do nothing.
	 */
	public final void onHide(int screenId) {
        switch (screenId) {
        case 3:
            titleImage = null;
            mapView = null;
            break;
        }
    }

	/**
	 * State 28 gives flag 2, state 31 gives flag 1, and all other states give 0.
	 */
	public static int stateFlag(int state) {
        switch (state) {
        case 28:
            return 2;
        case 31:
            return 1;
        default:
            return 0;
        }
    }

	public final void initState(int stateId, int subState) {
        if (usesExtension) {
            DCAnswer.reset();
        }
        switch (stateId) {
        case 28:
            switch (subState) {
            case 0:
                // The title image is loaded only once, and later calls reuse it until onHide or
                // onDestroy clears it.
                if (titleImage == null) {
                    titleImage = TileMap.load(0x60088, 0, 1);
                }
                break;
            case 1:
                mapView = new TileMap(
                        TileMap.loadAll(new int[] { 0x5000F }), false);
                break;
            }
            break;
        case 31:
        	showDialogs();
        	break;
        }
    }

	public final void onDestroy(int stateId) {
        switch (stateId) {
        case 29:
            titleImage = null;
            mapView = null;
            break;
        }
    }

	/**
	 * Enabling sound raises both volume and mode to 3 only when the platform setting is 0, so an
	 * existing nonzero level is kept. Disabling sets both to 0.
	 */
	private static void setSound(boolean enabled) {
        soundOn = enabled;
        if (enabled) {
            if (Platform.getSetting() == 0) {
                int mode = 3;
                Platform.setVolume(mode);
                Platform.setMode(mode);
            }
        } else {
            Platform.setVolume(0);
            Platform.setMode(0);
        }
    }

	/**
	 * Picks the sound for the state being entered, with -1 meaning silence. States 35 and 38 ask
	 * the level for a [sound, loop] pair. The platform is called only when the choice differs from
	 * lastCommand, so re-entering a state keeps a looping sound running.
	 */
	public final void applySound(int state) {
        int fellThrough = -1;
        int looping = -1;
        if (soundOn) {
            switch (state) {
            case 29:
                fellThrough = keyCodes[9];
                looping = 1;
                break;
            case 36:
                fellThrough = keyCodes[1];
                break;
            case 35:
                int[] lc = level.getSelection();
                fellThrough = lc[0];
                looping = lc[1];
                break;
            case 38:
                int[] hd = level.getHover();
                fellThrough = hd[0];
                looping = hd[1];
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 15:
            case 19:
            case 37:
                fellThrough = keyCodes[0];
                break;
            }
        }
        if (fellThrough != lastCommand) {
            if (fellThrough == -1) {
                Platform.stopSound();
            } else {
                Platform.playSound(fellThrough, looping);
            }
            // After a skip, -1 is stored instead of the new id, so the next change plays even if
            // it is the same sound.
            if (skipSound) {
                lastCommand = -1;
                skipSound = false;
            } else {
                lastCommand = fellThrough;
            }
        }
    }

	/**
	 * The record is a single int holding the platform setting; loadSettings reads it back in the
	 * same layout.
	 */
	private static void saveSettings() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(Platform.getSetting());
            dos.close();
            Platform.saveData(settingsKey, bos.toByteArray(), 1);
        } catch (IOException e) {
        }
    }

	private static void loadSettings() {
        byte[] data = Platform.loadData(settingsKey);
        if (data != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                int saved;
                // The stored value is applied as both mode and volume. A short record throws
                // before any change, leaving the current values.
                Platform.setMode(saved = dis.readInt());
                Platform.setVolume(saved);
                dis.close();
            } catch (IOException e) {
            }
        }
    }

	/**
	 * Serializes progress in a fixed order: four unlock booleans, score, eight stats ints, two
	 * flag booleans, then level state for the current player id. loadProgress must read the same
	 * order.
	 */
	private void saveProgress() {
        if (!cheatActivated) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                dos.writeBoolean(unlockA);
                dos.writeBoolean(unlockB);
                dos.writeBoolean(unlockC);
                dos.writeBoolean(unlockD);
                dos.writeInt(score);
                writeStats(dos);
                Level.writeState(dos, player.id);
                dos.close();
                Platform.saveData(saveDataKey, bos.toByteArray(), 0);
            } catch (IOException e) {
            }
        }
    }

	/**
	 * Reads fields in the order saveProgress writes them. If the record is truncated, fields read
	 * before the failure keep their loaded values and later ones keep their defaults.
	 */
	private void loadProgress() {
        byte[] data = Platform.loadData(saveDataKey);
        if (data != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                unlockA = dis.readBoolean();
                unlockB = dis.readBoolean();
                unlockC = dis.readBoolean();
                unlockD = dis.readBoolean();
                score = dis.readInt();
                readStats(dis);
                Level.readState(dis);
                dis.close();
            } catch (IOException e) {
            }
        }
    }

	/**
	 * Has no effect without the extension; otherwise the next handleAction returns 0.
	 */
	public final void requestBack() {
        if (usesExtension) {
            pendingBack = true;
        }
    }

	/**
	 * Alignments 4, 5, 9, 13 and 14 are sized to content by layoutMenu; all others fill the area
	 * above the HUD.
	 */
	private static boolean isDialogLayout(Screen screen) {
        int align = screen.align;
        if (align != 4 && align != 5 && align != 9 && align != 13 && align != 14) {
            return false;
        }
        return true;
    }

	// hides menu items that do not apply to the current features and unlocks
	private boolean isItemVisible(int screenId, int item) {
        if ((screenId == 4 && item == 2) || (screenId == 10 && item == 3) || (screenId == 4 && item == 3)
                || (!hasFeatureA && screenId == 0 && item == 6)
                || (!hasFeatureB && screenId == 0 && item == 5)
                || (screenId == 4 && item == 0) || (screenId == 24 && item == 1)
                || (screenId == 12 && item == 2) || (screenId == 10 && item == 1)
                || ((!usesExtension || !hasProfile) && screenId == 0 && item == 0)
                || (screenId == 15 && ((item == 2 && unlockA) || (item == 3 && !unlockA)
                        || (item == 4 && unlockB) || (item == 5 && !unlockB)
                        || (item == 6 && unlockC) || (item == 7 && !unlockC)))) {
            return false;
        }
        return true;
    }

	public static void setGrid(Screen screen, int columns, int rows, int type) {
        screen.setGrid(columns, rows, type);
    }

	public static void setTitle(Screen screen, String text, TileMap icon, int align) {
        // When an icon is given, the text is dropped and only the icon is shown.
        screen.setTitle(icon == null ? text : null, icon, align);
    }

	public static void setTitle(Screen screen, String text, Image icon, int align) {
        screen.setTitle(icon == null ? text : null, icon, align);
    }

	public static void setPosition(Screen screen, int x, int y) {
        screen.setPosition(x, y);
    }

	/**
	 * All add helpers skip items hidden by isItemVisible. For item 0 of screen 0 this one replaces
	 * the text with the dialog profile name.
	 */
	public final void addText(int screenId, Screen screen, int item, int column, String text, TileMap icon, int value) {
        if (isItemVisible(screenId, item)) {
            if (screenId == 0 && item == 0 && usesExtension && hasProfile) {
                text = dialogView.getProfile();
            }
            screen.addText(item, column, text, icon, value);
        }
    }

	public final void addText(int screenId, Screen screen, int item, int column, String text, Image[] icons, int value) {
        if (isItemVisible(screenId, item)) {
            screen.addText(item, column, text, icons, value);
        }
    }

	public final void addChoice(int screenId, Screen screen, int item, String text, TileMap icon, String[] options,
            TileMap optionIcon, int value) {
        if (isItemVisible(screenId, item)) {
            screen.addChoice(item, text, icon, options, optionIcon, value);
        }
    }

	public final void addChoice(int screenId, Screen screen, int item, String text, Image[] icons, String[] options,
            Image[] optionIcons, int value) {
        if (isItemVisible(screenId, item)) {
            screen.addChoice(item, text, icons, options, optionIcons, value);
        }
    }

	public final void addSlider(int screenId, Screen screen, int item, String text, TileMap icon, int min, int max,
            int value) {
        if (isItemVisible(screenId, item)) {
            screen.addSlider(item, text, icon, min, max, value);
        }
    }

	public final void addSlider(int screenId, Screen screen, int item, String text, Image[] icons, int min, int max,
            int value) {
        if (isItemVisible(screenId, item)) {
            screen.addSlider(item, text, icons, min, max, value);
        }
    }

	public static void setAlign(Screen screen, int align) {
        screen.setAlign(align);
    }

	// dialog layouts are sized to their content, others fill the area above the HUD
	public static void layoutMenu(Screen screen) {
        int sw = Platform.getWidth();
        int availH = Platform.getHeight() - Platform.getHudHeight();
        int width;
        int height;
        int x;
        int y;
        if (isDialogLayout(screen)) {
            int measuredW = screen.measureWidth(sw);
            int measuredH = screen.measureHeight(measuredW, availH);
            width = measuredW;
            height = measuredH;
            int align = screen.align;
            if (align != 13 && align != 14) {
                if (align != 9 && align != 4) {
                    // Subtraction binds tighter than the shift, so this centers the panel: (240 -
                    // 200) >> 1 gives 20.
                    x = sw - width >> 1;
                    y = availH - height >> 1;
                } else {
                    x = sw - width >> 1;
                    y = 0;
                    if (height >= availH * 5 >> 3) {
                        height = availH * 5 >> 3;
                    }
                }
            } else {
                // Alignments 13 and 14 span the full available height, centered horizontally.
                x = sw - width >> 1;
                y = 0;
                height = availH;
            }
        } else {
            width = sw;
            height = availH;
            x = 0;
            y = 0;
        }
        screen.setRect(x, y, width, height);
    }

	/**
	 * Keys 0x7, 0x1C and 0x1D are rejected; every other key passes.
	 */
	public static boolean isPlayableKey(int keyCode) {
        if (keyCode == 0x7 || keyCode == 0x1C || keyCode == 0x1D) {
            return false;
        }
        return true;
    }

	/**
	 * Shows four buttons with matching content strings. The images are loaded on first use and the
	 * last button has none.
	 */
	private static void showDialogs() {
        String[] btnNames = { Platform.getString(0x4C), Platform.getString(0x4D),
                Platform.getString(0x4E), Platform.getString(0x02) };
        String[] contents = { Platform.getString(0x4F), Platform.getString(0x50),
                Platform.getString(0x51), Platform.getString(0x52) };
        if (buttonImages == null) {
            buttonImages = new Image[] { Platform.loadImage(0x1000A),
                    Platform.loadImage(0x1000B), Platform.loadImage(0x1000C), null };
        }
        Popup.show(btnNames, null, contents, buttonImages);
    }

	/**
	 * Takes whole pixels and stores them shifted by 10, so 100 becomes 102400. The blend restarts
	 * only when the target differs from the current position.
	 */
	private static void setCameraTarget(int x, int y) {
        if (cameraX != (x << 10) || cameraY != (y << 10)) {
            cameraBlend = 0;
            targetX = x << 10;
            targetY = y << 10;
        }
    }

	/**
	 * Unknown ids only log and leave the camera target unchanged.
	 */
	private static void moveCamera(int state) {
        switch (state) {
        case 5:
            setCameraTarget(cam5X, cam5Y);
            break;
        case 6:
            setCameraTarget(cam6X, cam6Y);
            break;
        case 7:
            setCameraTarget(cam7X, cam7Y);
            break;
        default:
            System.out.println("[ERROR] Game.camera_setDestination() inexistent destination = " + state);
            break;
        }
    }

	/**
	 * Moves speed/4096 of the remaining distance per call; dt is capped at 200, so at most
	 * 1600/4096, about 39 percent. With dt 50 the step is 400/4096, about 10 percent. It snaps to
	 * the target when both remaining offsets shift to 0, meaning 0 up to just under one pixel.
	 */
	private static void stepCamera(int dt) {
        if (dt > 200) dt = 200;
        int speed = (dt << 3);
        cameraBlend += ((0x400 - cameraBlend) * speed) >> 12;
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        if ((dx >> 10) == 0 && (dy >> 10) == 0) {
            cameraBlend = 0x400;
            cameraX = targetX;
            cameraY = targetY;
        } else {
            cameraX += (dx * speed) >> 12;
            cameraY += (dy * speed) >> 12;
        }
    }

	private static int getCameraBlend() {
        return cameraBlend;
    }

	/**
	 * Camera position in whole pixels, with the 10 fractional bits dropped.
	 */
	public static int getCameraX() {
        return cameraX >> 10;
    }

	public static int getCameraY() {
        return cameraY >> 10;
    }

	/**
	 * Builds the result panel from stats. The third value is the integer average
	 * stats[1]/stats[0], with the divisor kept at least 1 so no rounds gives 0; for example 10
	 * over 4 rounds shows 2.
	 */
	private void buildResultScreen() {
        resultScreen = new Screen();
        resultScreen.setGrid(1, 1, 0);
        resultScreen.setAlign(0xD);
        resultScreen.setTitle(Platform.getString(0x3A), (Image) null, 1);
        String[] subst = {
            Integer.toString(stats[2]),
            Integer.toString(stats[0]),
            Integer.toString(stats[1] / Math.max(stats[0], 1)),
            "",
            Integer.toString(Level.totalTime)
        };
        String result = Platform.formatString(Platform.getString(0xC0), subst);
        resultScreen.addText(0, 1, result, (Image[]) null, 0);
        resultScreen.setPosition(5, 1);
        layoutMenu(resultScreen);
        resultScreen.select(2);
        resultScreen.show();
    }

	private void resetStats() {
        stats = new int[8];
    }

	/**
	 * Returns -3 when the result panel reports event type 0 with id 5, and -1 otherwise.
	 */
	private int checkResult(int param) {
        int[] ev;
        if ((ev = resultScreen.poll(param)) != null) {
            if (ev[0] == 0) {
                if (ev[1] == 5) return -3;
            }
        }
        return -1;
    }

	private void drawResult(Graphics g) {
		resultScreen.draw(g);
	}

	private void resetFlags() {
        flagsSeen = new boolean[2];
    }

	/**
	 * Variants 0 and 1 fall out of the switch to allocate a fresh labels array, which wipes
	 * entries 3 to 13. Variant 2 fills those entries and returns, and variant 3 releases two
	 * resources and builds the option pages from labels.
	 */
	private void setupMenu(int variant) {
        switch (variant) {
        case 0:
            refreshLayout();
            break;
        case 1:
            break;
        case 2:
            labels[3] = Platform.getString(0x57);
            labels[4] = Platform.getString(0x58);
            labels[5] = Platform.getString(0x59);
            labels[6] = Platform.getString(0x5A);
            labels[7] = Platform.getString(0x5B);
            labels[8] = Platform.getString(0x5C);
            labels[9] = Platform.getString(0x5D);
            labels[10] = Platform.getString(0x5E);
            labels[11] = Platform.getString(0x5F);
            labels[12] = Platform.getString(0x60);
            labels[13] = Platform.getString(0x61);
            return;
        case 3:
            Resources.release(0xA);
            Resources.release(0x14);
            buildPageScreens();
        default:
            return;
        }
        labels = new String[15];
        labels[0] = Platform.getString(0x53);
        labels[1] = Platform.getString(0x54);
        labels[2] = Platform.getString(0x56);
        labels[14] = Platform.getString(0x55);
    }

	/**
	 * Needs labels filled by setupMenu(2) and buttonHeight from refreshLayout, since every page
	 * reads both.
	 */
	private void buildPageScreens() {
        pageScreens = new Screen[3];
        buildPage(0);
        buildPage(1);
        buildPage(2);
    }

	/**
	 * Builds one option page whose items carry values that are returned when chosen. It is placed
	 * below the buttonHeight band and spans the full width.
	 */
	private void buildPage(int page) {
        Screen s = new Screen();
        switch (page) {
        case 0:
            s.setGrid(0, 4, 4);
            s.addText(0, 0, labels[6], (Image[]) null, 1);
            s.addText(1, 0, labels[7], (Image[]) null, 2);
            s.addText(2, 0, labels[8], (Image[]) null, 3);
            s.addText(3, 0, labels[10], (Image[]) null, 0);
            break;
        case 1:
            s.setGrid(0, 6, 4);
            s.addText(0, 0, labels[3], (Image[]) null, 2);
            s.addText(1, 0, labels[4], (Image[]) null, 1);
            s.addText(2, 0, labels[11], (Image[]) null, 4);
            s.addText(3, 0, labels[12], (Image[]) null, 3);
            s.addText(4, 0, labels[13], (Image[]) null, 5);
            s.addText(5, 0, labels[10], (Image[]) null, 0);
            break;
        case 2:
            s.setGrid(0, 5, 4);
            s.addText(0, 0, labels[3], (Image[]) null, 2);
            s.addText(1, 0, labels[4], (Image[]) null, 1);
            s.addText(2, 0, labels[5], (Image[]) null, 3);
            break;
        }
        int top = buttonHeight;
        int avail = Platform.getHeight() - buttonHeight;
        s.setAlign(0xB);
        s.setRect(0, top, Platform.getWidth(), avail);
        s.setPosition(0, 0);
        s.setPosition(9, 1);
        pageScreens[page] = s;
    }

	/**
	 * Entering the menu flow first applies any deferred refresh. Coming back from state 24
	 * restores the existing pages and header; any other source resets the whole flow.
	 */
	private void onStateEnter(int from) {
        if (pendingRefresh) {
            scheduleRefresh();
            pendingRefresh = false;
        }
        if (from == 24) {
            if (activeMenu != null) {
                activeMenu.select(2);
                activeMenu.show();
            }
            mainMenu.select(3);
            if (menuState != 0) {
                mainMenu.show();
            }
            refreshHeader();
        } else {
            showMain = false;
            resetLevel();
        }
        updateMenuState();
    }

	private void refreshLayout() {
        margin = getMarginUnit();
        buttonHeight = getButtonHeight();
    }

	/**
	 * One thirty-second of the screen height; 320 gives 10.
	 */
	public static int getMarginUnit() {
        int h = Platform.getHeight();
        return h >> 5;
    }

	/**
	 * A quarter of the height plus two margin units; 320 gives 80 + 20 = 100.
	 */
	public static int getButtonHeight() {
        int h = Platform.getHeight();
        return (h >> 2) + (getMarginUnit() << 1);
    }

	/**
	 * Starts a new run of the menu flow at menuState 2. It clears choices and checkpoints, resets
	 * the player and rebuilds the header and main menu; after the opening prompt has been seen,
	 * the open page loses focus and the main menu is reselected.
	 */
	private void resetLevel() {
        lastChoice = -1;
        if (flagsSeen[0]) {
            if (activeMenu != null) {
                activeMenu.clearFocus(0);
            }
            if (mainMenu != null) {
                mainMenu.select(3);
            }
        }
        menuState = 2;
        nextState = -1;
        textIds = new int[][] {
            {
                0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F, 0x80, 0x81, 0x82, 0x83
            },
            {
                0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x8A, 0x8B, 0x8C, 0x8D
            },
            {
                0x8E, 0x8F, 0x90, 0x91, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97
            },
            {
                0x98, 0x99, 0x9A, 0x9B, 0x9C, 0x9D, 0x9E, 0x9F, 0xA0, 0xA1
            },
            {
                0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xA7, 0xA8, 0xA9, 0xAA, 0xAB
            },
            {
                0x6E
            }
        };
        for (int i = 0; i < answered.length; i++) {
            answered[i] = false;
        }
        // The first checkpoint round is 8 offset by nextRandom(4) - 2; the last is fixed at 21.
        thresholds[0] = 8 + (Resources.nextRandom(4) - 2);
        thresholds[2] = 21;
        player.reset();
        activeMenu = null;
        refreshHeader();
        rebuildMainMenu();
    }

	/**
	 * Writes eight ints and then two booleans; readStats relies on the same lengths and order.
	 */
	private void writeStats(DataOutputStream dos) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            dos.writeInt(stats[i]);
        }
        for (int i = 0; i < flagsSeen.length; i++) {
            dos.writeBoolean(flagsSeen[i]);
        }
    }

	private void readStats(DataInputStream dis) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = dis.readInt();
        }
        for (int i = 0; i < flagsSeen.length; i++) {
            flagsSeen[i] = dis.readBoolean();
        }
    }

	/**
	 * Commits nextState into menuState and rebuilds the header and main menu unless the new step
	 * is 6. A pending return takes priority and yields 3, and nextState 4 yields 1 without
	 * changing either field.
	 */
	private int advanceState() {
        int result = 0;
        if (pendingReturn) {
            pendingReturn = false;
            result = 3;
        } else {
            // Leaving any of these steps marks the header for regeneration, so the next step shows
            // fresh text.
            if (menuState == 2 || menuState == 3
                    || menuState == 7 || menuState == 1
                    || menuState == 5) {
                textDirty = true;
            }
            if (nextState == 4) {
                result = 1;
            } else {
                if (nextState == 5) {
                    resetLevel();
                } else {
                    menuState = nextState;
                }
                nextState = -1;
                if (menuState != 6) {
                    refreshHeader();
                    rebuildMainMenu();
                }
            }
        }
        updateMenuState();
        return result;
    }

	/**
	 * Steps 0, 1, 2, 3 and 7 move the camera to target 7; other steps leave it where it is.
	 */
	private void updateMenuState() {
        switch (menuState) {
        case 0:
        case 2:
        case 3:
        case 7:
            moveCamera(7);
            break;
        case 1:
            moveCamera(7);
            break;
        }
    }

	/**
	 * Runs one frame of the state-36 flow. It polls the main menu and the option page, turns their
	 * events or the player's progress into nextState, and commits it through advanceState once the
	 * main menu's hide completes. It returns 0, 1 or 3 from advanceState, or 2 when a round
	 * concluded.
	 */
	private int pollLevel(int param) {
        int result = 0;

        // A result held back while 2 was returned is delivered on the next call, before any
        // polling.
        if (queuedResult != 0) {
            int r = queuedResult;
            queuedResult = 0;
            return r;
        }

        int[] mainEv = null;
        int[] subEv = null;

        if (showMain && player.getState() != 6) {
            mainEv = mainMenu.poll(param);
        } else if (menuState == 2) {
            if (getCameraBlend() >= 819) {
                showMain = true;
            }
        }

        if (activeMenu != null) {
            subEv = activeMenu.poll(param);
        }

        if (pendingEvent) {
            pendingEvent = false;
            if (pendingKey == 9) {
                pendingReturn = true;
            }
        }

        // In step 6 the flow waits for the player. State 6 advances it, states 0 and 1 conclude
        // the round, state 5 leads to step 7, a due checkpoint leads to step 1, and otherwise it
        // returns to step 0.
        if (menuState == 6 && nextState == -1) {
            int playerState = player.getState();
            if (playerState == 6) {
                if (usesExtension) {
                    DCAnswer.reset();
                }
                player.advance();
            } else if (playerState == 1 || playerState == 0) {
                switch (lastChoice) {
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
                }
                // For example, a round ending in state 1 at round 3 adds 1 to stats[0], 2 to
                // stats[1] and 1 to stats[2].
                stats[0]++;
                stats[1] += player.round - 1;
                if (playerState == 1) {
                    stats[2]++;
                }
                nextState = 3;
                returnAfterEvent = true;
            } else if (playerState == 5) {
                nextState = 7;
            } else if (hasPendingTarget()) {
                nextState = 1;
            } else {
                nextState = 0;
            }
        } else {
            // Main-menu event type 0: id 1 or 0x0F confirms the prompt or the next checkpoint, id
            // 0x0D asks to leave and id 0x24 asks for a restart.
            if (mainEv != null && mainEv[0] == 0) {
                if (mainEv[1] == 1 || mainEv[1] == 0x0F) {
                    if (menuState == 2) {
                        flagsSeen[0] = true;
                        nextState = 0;
                    } else if (menuState == 1) {
                        if (!answered[0]) {
                            answered[0] = true;
                        } else if (!answered[1]) {
                            answered[1] = true;
                        } else if (!answered[2]) {
                            answered[2] = true;
                        }
                        nextState = 0;
                    }
                } else if (mainEv[1] == 0x0D) {
                    flagsSeen[1] = true;
                    nextState = 4;
                } else if (mainEv[1] == 0x24) {
                    flagsSeen[1] = true;
                    nextState = 5;
                }
            }
            // An option chosen on the page is applied to the player; only round 1 records it for
            // the stats.
            if (subEv != null && subEv[0] == 1) {
                if (player.round == 1) {
                    lastChoice = subEv[1];
                }
                player.applyOption(subEv[1]);
                nextState = 6;
            }
        }

        // Step 6 is committed immediately. Other changes first hide the main menu with transition
        // 3 and commit when that hide reports event type 2.
        if ((nextState != -1 && nextState != menuState) || pendingReturn) {
            if (nextState != 6) {
                mainMenu.onHide(3);
            } else {
                result = advanceState();
            }
        }

        if (mainEv != null && mainEv[0] == 2) {
            result = advanceState();
        }

        // When the page's hide completes, the page refreshHeader chose is shown, or none; event
        // type 3 brings the main menu back.
        if (subEv != null) {
            if (subEv[0] == 2) {
                if (pendingMenu == null) {
                    activeMenu = null;
                } else {
                    activeMenu = pendingMenu;
                    activeMenu.select(0);
                    activeMenu.show();
                }
            } else if (subEv[0] == 3) {
                showMain = true;
            }
        }

        if (returnAfterEvent) {
            returnAfterEvent = false;
            queuedResult = result;
            return 2;
        }

        return result;
    }

	/**
	 * Reports whether a checkpoint is due for the current round. Checkpoint 0 is due at
	 * thresholds[0], checkpoint 1 at player stages 2 to 4 or round 20, and checkpoint 2 at round
	 * 21, each only while not yet answered.
	 */
	private boolean hasPendingTarget() {
        boolean result = false;
        int round = player.round;
        int stage = player.stage;
        if (round == thresholds[0] && !answered[0]) {
            result = true;
        } else if (((stage < 5 && stage > 1) || round == thresholds[2] - 1) && !answered[1]) {
            result = true;
        } else if (round == thresholds[2] && !answered[2]) {
            result = true;
        }
        return result;
    }

	/**
	 * Picks the header template by priority: step 2, then player states 1, 0 and 5, then the first
	 * unanswered checkpoint. Each first-time case uses a fixed string and later ones a random id
	 * from the matching textIds row. The tag chosen by unlockD is the only substitution.
	 */
	private String buildHeaderText() {
        int playerState = player.getState();
        String template = null;
        if (menuState == 2) {
            if (flagsSeen[0]) {
                int[] ids = textIds[5];
                template = Platform.getString(ids[Resources.nextRandom(ids.length)]);
            } else {
                template = Platform.getString(0x6E);
            }
        } else if (playerState == 1) {
            if (flagsSeen[1]) {
                int[] ids = textIds[4];
                template = Platform.getString(ids[Resources.nextRandom(ids.length)]);
            } else {
                template = Platform.getString(0x6F);
            }
        } else if (playerState == 0) {
            if (flagsSeen[1]) {
                int[] ids = textIds[3];
                template = Platform.getString(ids[Resources.nextRandom(ids.length)]);
            } else {
                template = Platform.getString(0x70);
            }
        } else if (playerState == 5) {
            template = labels[14];
        } else if (!answered[0]) {
            int[] ids = textIds[0];
            template = Platform.getString(ids[Resources.nextRandom(ids.length)]);
        } else if (!answered[1]) {
            int[] ids = textIds[1];
            template = Platform.getString(ids[Resources.nextRandom(ids.length)]);
        } else if (!answered[2]) {
            int[] ids = textIds[2];
            template = Platform.getString(ids[Resources.nextRandom(ids.length)]);
        }
        String tag = unlockD ? Platform.getString(0x63) : Platform.getString(0x62);
        return Platform.formatString(template, new String[] { tag });
    }

	/**
	 * The option page is drawn over the main menu.
	 */
	private void drawMenus(Graphics g) {
        if (showMain) {
            mainMenu.draw(g);
        }
        if (activeMenu != null) {
            activeMenu.draw(g);
        }
    }

	/**
	 * In step 0 the header shows the round and player name or nickname, and the option page
	 * matching player states 2 to 4 is chosen. Steps 1, 2, 3 and 7 regenerate text only when
	 * marked dirty and show no page. If no page is open, the chosen one is shown at once;
	 * otherwise the open one is hidden and pollLevel swaps it.
	 */
	private void refreshHeader() {
        switch (menuState) {
        case 0:
            switch (player.getState()) {
            case 2:
                headerText = Platform.formatString(labels[0], new String[] { Integer.toString(player.round), player.getName() });
                pendingMenu = pageScreens[2];
                break;
            case 3:
                headerText = Platform.formatString(labels[1], new String[] { Integer.toString(player.round) });
                pendingMenu = pageScreens[0];
                break;
            case 4:
                headerText = Platform.formatString(labels[2], new String[] { Integer.toString(player.round), player.getNickname() });
                pendingMenu = pageScreens[1];
                break;
            }
            break;
        case 1:
            if (textDirty) {
                headerText = buildHeaderText();
                textDirty = false;
            }
            pendingMenu = null;
            break;
        case 2:
        case 3:
        case 7:
            if (textDirty) {
                headerText = buildHeaderText();
                textDirty = false;
            }
            pendingMenu = null;
            break;
        }
        if (activeMenu != null && menuState != 6) {
            activeMenu.clearFocus(0);
            activeMenu.show();
        }
        if (pendingMenu != activeMenu) {
            if (activeMenu == null) {
                if (pendingMenu != null) {
                    activeMenu = pendingMenu;
                    activeMenu.show();
                    activeMenu.select(2);
                }
            } else {
                activeMenu.onHide(0);
            }
        }
    }

	/**
	 * Steps 1, 2, 3 and 7 get a one-column panel capped at half the screen height and shown at
	 * once. Other steps get a three-column panel capped at buttonHeight. The panel is inset by
	 * margin on each side, so 240 wide with margin 10 gives 220.
	 */
	private void rebuildMainMenu() {
        boolean flag = false;
        int groupSize;
        if (menuState == 1 || menuState == 3 || menuState == 2 || menuState == 7) {
            flag = true;
        }
        if (flag) {
            groupSize = 1;
        } else {
            groupSize = 3;
        }
        mainMenu = new Screen();
        mainMenu.setGrid(groupSize, 1, 0);
        mainMenu.setAlign(9);
        mainMenu.addText(0, 1, headerText, (Image[]) null, -1);
        int h = Platform.getHeight();
        int w = Platform.getWidth() - (margin << 1);
        int measured;
        if (!flag) {
            measured = mainMenu.measureHeight(w, buttonHeight);
        } else {
            measured = mainMenu.measureHeight(w, h >> 1);
        }
        mainMenu.setRect(margin, margin, w, measured);
        if (menuState == 2) {
            mainMenu.setPosition(1, 0);
            mainMenu.setPosition(9, 1);
        } else if (menuState == 1) {
            mainMenu.setPosition(0xF, 0);
            mainMenu.setPosition(-1, 1);
        } else if (menuState == 3 || menuState == 7) {
            mainMenu.setPosition(36, 0);
            mainMenu.setPosition(0xD, 1);
        }
        if (menuState != 6) {
            mainMenu.select(3);
        }
        if (flag) {
            mainMenu.show();
        }
    }

	/**
	 * Rebuilds layout, pages, header and main menu at once in state 36; in other states it defers
	 * the rebuild to the next onStateEnter.
	 */
	private void scheduleRefresh() {
        if (state == 36) {
            refreshLayout();
            buildPageScreens();
            refreshHeader();
            rebuildMainMenu();
        } else {
            pendingRefresh = true;
        }
    }

	/**
	 * Input is ignored while a deferred key is waiting or the player is applying an option. Key 9
	 * with event type 3 is deferred to pollLevel, and other keys go to the main menu in steps 1,
	 * 2, 3 and 7 or to the option page in step 0.
	 */
	private void dispatchEvent(int event, int keyCode) {
        if (pendingEvent || menuState == 6) {
            return;
        }
        if (keyCode == 3 && event == 9) {
            pendingEvent = true;
            pendingKey = event;
            return;
        }
        if (menuState == 2 || menuState == 3 || menuState == 7 || menuState == 1) {
            mainMenu.onKey(event, keyCode);
        } else if (menuState == 0 && activeMenu != null) {
            activeMenu.onKey(event, keyCode);
        }
    }

	private void updateLevel() {
        player.reset();
    }

	/**
	 * Sets up the two effect points at one and two thirds of the width and three quarters of the
	 * height; for 240x320 that is x 80 and 160, y 240, range 40. It then loads the layers and
	 * reads camera target 6 from map data at start+2 and start+3, the scroll start from start+7
	 * and start+8, and target 7 from start+12 and start+13.
	 */
	private void initLayers() {
        int sw = Platform.getWidth();
        int panelWidth = sw / 3;
        int sh = Platform.getHeight();
        int minDim = Math.min(sw, sh);
        int midY = sh - (sh >> 2);
        int[] panelX = {panelWidth, panelWidth + panelWidth};
        int[] panelY = {midY, midY};
        int panelRange = minDim / 6;
        int panelCenter = midY;
        int topColor = 0xFF88FF;
        int bottomColor = 0xFFFFFF;
        byte alpha = (byte)0xB0;
        Effects.setup(panelX, panelY, panelRange, panelCenter, topColor, bottomColor, alpha);
        backgroundLayer = Resources.loadTileMap(0x3000D);
        sceneLayer = Resources.loadTileMap(0x30006);
        mapLayer = Resources.loadTileMap(0x50007);
        topLayer = Resources.loadTileMap(0x2000C);
        overlayLayer = Resources.loadTileMap(0x30008);
        short[] data = mapLayer.getData();
        int offset = mapLayer.start;
        offset += 2;
        cam5X = 0;
        cam5Y = 0;
        cam6X = data[offset++];
        cam6Y = data[offset];
        offset += 4;
        mapStartX = data[offset++];
        mapStartY = data[offset];
        offset += 2;
        offset += 2;
        cam7X = data[offset++];
        cam7Y = data[offset];
    }

	/**
	 * Effects and the two animated layers advance every step; in state 36 the screen is also
	 * scrolled to the map start.
	 */
	private void updateLayers(int dt) {
        Effects.update(dt);
        if (sceneLayer != null) {
            sceneLayer.step(dt);
        }
        if (overlayLayer != null) {
            overlayLayer.step(dt);
        }
        if (state == 36) {
            Screen.scrollTo(mapStartX, mapStartY);
        }
    }

	/**
	 * Turns the camera into a draw offset that puts the camera's x at the screen center and its y
	 * at the bottom edge; camera x 100 on a 240 screen gives 20. The top layer ignores the
	 * vertical offset, and effects sit between the scene and map layers.
	 */
	private void drawLayers(Graphics g) {
        int sh = Platform.getHeight();
        int cx = (Platform.getWidth() >> 1) - (cameraX >> 10);
        int cy = sh - (cameraY >> 10);
        if (backgroundLayer != null) {
            backgroundLayer.draw(g, cx, cy);
        }
        if (sceneLayer != null) {
            sceneLayer.draw(g, cx, cy);
        }
        Effects.draw(g);
        if (mapLayer != null) {
            mapLayer.draw(g, cx, cy);
        }
        if (topLayer != null) {
            topLayer.draw(g, cx, 0);
        }
        if (overlayLayer != null) {
            overlayLayer.draw(g, cx, cy);
        }
    }

}
