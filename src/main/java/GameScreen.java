/*
 * Runs one game screen as a set of numbered states: 28 intro, 29 outro, 30 loading, 31 options,
 * 32–34 extras, 36 the main game and 37 results. enterState prepares a state and picks its music,
 * handleKey advances it once per update and returns a transition code, paintState draws it and
 * onInput routes raw input to it. In state 36 a Session drives a phase machine built from
 * processKey, advanceState, updatePanels and layoutTextPanel, which swaps a status text panel and
 * answer panels. onLoad must run loadGameStep 0, 2 and 3 in that order, because step 0 allocates
 * the strings array, step 2 fills it and step 3 builds panels from it. Play statistics and two
 * flags are kept in a record store through saveState and loadState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game scene controller
public final class GameScreen
{
	// Record store name
	private static final String saveName = "people20data";

	// Transient
	private Image splashImage;
	/**
	 * Counted down by the param of each state-28 update; set to 3000 on entry, and handleKey
	 * returns -2 once it drops below zero.
	 */
	private int introTimer;
	/**
	 * Wrapped lines of text 22 drawn in state 29; filled by onShow(28, 1) and dropped by onExit(3)
	 * or onDismiss(29).
	 */
	private String[] textLines;
	/**
	 * Outro countdown, set to 5000 on entering state 29 and handled like introTimer.
	 */
	private int outroTimer;
	/**
	 * Panel passed to the latest enterState; handleCommand reads the sound toggle value from it.
	 */
	private Panel currentView;
	/**
	 * State code from the latest enterState that got past the kc 42 early return; clearPending
	 * checks it.
	 */
	private int lastCommand;
	/**
	 * While set, state 36 updates return 5 without calling processKey; cleared when enterState
	 * comes from state 10, 12, 24 or 26.
	 */
	private boolean suspended;
	/**
	 * Track last started by playTrackFor, or -1 for none; resetting it to -1 makes the next
	 * playTrackFor call start music again.
	 */
	private static int lastTrack = -1;
	// Per-command track table
	public static int[] s_trackIds = null;
	static
	{
		int[] sizes = { 6, 6, 4, 3, 3, 2 };
	}
	/**
	 * Set when the options screen returns action 1, so the next enterState skips playTrackFor.
	 */
	private boolean skipNext;
	/**
	 * Static, so the sound setting is shared by every instance; change it only through
	 * setSoundEnabled so the volumes follow.
	 */
	private static boolean soundOn;
	/**
	 * While true, saveState writes nothing.
	 */
	public static boolean s_saveLocked;
	/**
	 * Feature flags read once in the constructor; isAllowed uses them to hide menu items.
	 */
	private boolean hasOptionSix, hasOptionFive, hasTouch, hasHint;
	private Extras extras;
	/**
	 * pendingBack makes the next handleKey call return 0 without running the state; ready is the
	 * result of extras.open(2) and gates action 41.
	 */
	private boolean pendingBack, ready;
	/**
	 * Font given to kind-7 panels; commands 1 and 2 set it to null.
	 */
	private CustomFont dialog;
	/**
	 * Button images, loaded once on the first setupButtons call and reused after that.
	 */
	private static Image[] s_btnImages;
	/**
	 * Set by reset and cleared by the next enterState; while set, clearPending leaves suspended as
	 * it is.
	 */
	public boolean redrawNeeded = false;

	// Session
	private Session session;

	// Display objects
	private AlertBox alertBox;
	/**
	 * Static latch set by command 11; the next handleKey with kc 11 consumes it and returns -3.
	 */
	private static boolean backPressed = false;
	private Panel resultsPanel;
	/**
	 * Main-game phase: 2 start prompt, 0 answer panel shown, 6 waiting on the session, 3 after a
	 * finished round, 7 after session state 5; -1 before the first reset.
	 */
	private int phase = -1;
	/**
	 * Phase to switch to, or -1 for none; 4 and 5 are only used here (4 makes advanceState return
	 * 1, 5 restarts).
	 */
	private int nextPhase;
	/**
	 * Three answer panels, chosen by session state in updatePanels: 2 uses panels[2], 3 uses
	 * panels[0], 4 uses panels[1].
	 */
	private Panel[] panels;
	private Panel activePanel, pendingPanel;
	private Panel textPanel;

	// Strings
	private String statusText;
	/**
	 * Progress dots appended while the session is busy; cleared by advanceState.
	 */
	private String typedInput = "";

	// State flags
	private boolean[] flags = new boolean[2];
	/**
	 * Makes processKey return 2, so handleKey saves, and hold its real result in queuedResult for
	 * the next call.
	 */
	private boolean answerRecorded = false;
	private int queuedResult = 0;
	/**
	 * routeKey defers key 9 (param 3) here; processKey then turns it into pendingResult, and
	 * advanceState returns 3.
	 */
	private boolean pendingCheck = false;
	private int pendingKey;
	private boolean pendingResult = false;
	/**
	 * When valueSet is true, processKey uses {1, pendingValue} in place of the active panel's key
	 * result.
	 */
	private int pendingValue;
	private boolean valueSet = false;
	/**
	 * Choice made on question 1 of a round; selects which of stats[3..7] is counted when the round
	 * ends.
	 */
	private int lastChoice;

	// Layout
	private int margin, panelTop;
	private boolean transitioning = false;
	private String[] strings;
	/**
	 * Persisted counters: [0] finished rounds, [1] sum of (questionNumber - 1), [2] rounds ending
	 * in session state 1, [3..7] rounds by first choice 1, 2, 3, 4, 0.
	 */
	private int[] stats = new int[8];
	/**
	 * Prompt text ids; buildStatusText reads rows 4 and 5.
	 */
	private static int[][] s_promptIds = null;

	/**
	 * Detects optional features, builds the track table and dialog font, then restores saved stats
	 * and flags before any screen runs.
	 */
	public GameScreen()
	{
		hasOptionSix = Engine.getSetting(6) != null;
		hasOptionFive = Engine.getSetting(5) != null;
		hasTouch = Engine.getSetting(10) != null;
		if (hasTouch)
		{
			extras = Engine.getExtras();
			hasHint = extras.getLabel() != null;
		}
		s_trackIds = new int[] {
			65546, -1, -1, -1, -1, -1,
			-1, -1, -1, -1
		};
		// If the font cannot be built, the IOException is swallowed and dialog stays null.
		try
		{
			dialog = new CustomFont(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
		}
		catch (IOException e)
		{
		}
		loadState();
		lastTrack = -1;
	}

	public final void clearPending()
	{
		// && binds tighter than ||, so this suspends on state 35, 38 or 39, or on state 36 if not
		// already suspended, and never while a redraw is pending.
		if (!redrawNeeded && (!suspended && lastCommand == 36 || lastCommand == 35 || lastCommand == 38 || lastCommand == 39))
			suspended = true;
		lastTrack = -1;
	}

	/**
	 * Per-update logic for the state kc; returns -1 to stay, and other codes (-2, -3, 0, 5, 10) to
	 * the caller.
	 */
	public final int handleKey(int kc, int param)
	{
		// State 36 is skipped here because processKey calls keepAlive itself while the session is
		// busy.
		if (hasTouch && kc != 36)
			Controller.keepAlive();
		if (backPressed)
		{
			backPressed = false;
			if (kc == 11)
				return -3;
		}
		if (hasTouch && pendingBack)
		{
			pendingBack = false;
			return 0;
		}
		switch (kc)
		{
			case 28:
			{
				introTimer -= param;
				if (introTimer < 0)
					return -2;
				break;
			}
			case 29:
			{
				outroTimer -= param;
				if (outroTimer < 0)
					return -2;
				break;
			}
			case 30:
			{
				if (LoadingScreen.update(param) != 0)
					return -3;
				break;
			}
			case 31:
			{
				int action = OptionsScreen.update(param);
				if (action != 0)
				{
					if (action == 1)
						skipNext = true;
					return -3;
				}
				break;
			}
			case 32:
			case 33:
			{
				if (hasTouch)
				{
					int res = extras.update(param);
					int section = 0;
					if (res != 0)
						return -2;
				}
				break;
			}
			case 34:
			{
				if (extras.update(param) == 4)
					return -2;
				break;
			}
			case 36:
			{
				if (suspended)
					return 5;
				int result;
				// processKey result 3 comes from a deferred key 9, 2 means a round was recorded
				// and 1 means nextPhase 4 was reached.
				if ((result = processKey(param)) == 3)
					return 5;
				if (result == 2)
				{
					saveState();
					break;
				}
				if (result == 1)
					return 10;
				break;
			}
			case 37:
			{
				return checkPanelKey(param);
			}
		}
		return -1;
	}

	public static void drawBackground(Graphics g)
	{
		Panel.fillBackground(g, 0, 0, Engine.getScreenWidth(), Engine.getScreenHeight(), 0xC088C5);
	}

	/**
	 * Clears the background, then draws the state kc on top of it.
	 */
	public final void paintState(int kc, Graphics g)
	{
		int w = Engine.getScreenWidth();
		int h = Engine.getScreenHeight();
		int cx = w >> 1;
		int cy = h >> 1;
		drawBackground(g);
		switch (kc)
		{
			case 33:
			case 32:
				// States 32 and 33 clear to white and fall through into 34, so all three draw the
				// extras.
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, w, h);
			case 34:
			{
				extras.paint(g);
				break;
			}
			case 28:
			{
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, w, h);
				g.drawImage(splashImage, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			case 30:
			{
				LoadingScreen.paint(g);
				break;
			}
			case 36:
			{
				paintPanels(g);
				break;
			}
			// States 35 and 38 show only the background.
			case 35:
			case 38:
				return;
			case 7:
			case 8:
			{
				g.setColor(0x00ffffff);
				g.fillRect(0, 0, w, h);
				break;
			}
			case 29:
			{
				g.setColor(0x00000000);
				// Lines are centred horizontally and anchored at their bottom edge, each one font
				// height lower, so the first line sits just above the screen centre.
				for (int i = 0; i < textLines.length; i++) {
					DCAnswer.font.drawString(g, textLines[i], cx,
						cy + i * DCAnswer.font.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;
			}
			case 31:
			{
				OptionsScreen.paint(g);
				break;
			}
			case 37:
			{
				paintResults(g);
				break;
			}
		}
	}

	/**
	 * Sets up state kc after leaving prev; kc 42 returns at once, leaving lastCommand, currentView
	 * and the music as they were.
	 */
	public final void enterState(int prev, int kc, Panel source)
	{
		if (redrawNeeded)
		{
			redrawNeeded = false;
		}
		if (kc == 42)
			return;
		switch (prev)
		{
			case 10:
			case 24:
			case 12:
			case 26:
				suspended = false;
				break;
		}
		currentView = source;
		lastCommand = kc;
		switch (kc)
		{
			case 28:
			{
				introTimer = 3000;
				break;
			}
			case 41:
			{
				if (hasTouch)
					ready = extras.open(2);
				break;
			}
			case 30:
			{
				LoadingScreen.start(Engine.getText(57));
				break;
			}
			case 29:
			{
				outroTimer = 5000;
				break;
			}
			case 36:
			{
				onStateEnter(prev);
				break;
			}
			case 34:
			{
				extras.open(4);
				break;
			}
			case 37:
			{
				buildResults();
				break;
			}
		}
		if (skipNext)
		{
			skipNext = false;
			return;
		}
		playTrackFor(kc);
	}

	public final void reset()
	{
		redrawNeeded = true;
		Engine.stopMusic();
		Engine.stopSounds();
		lastTrack = -1;
	}

	public final void onInput(int ev, int sub, int extra)
	{
		int keyCode = Engine.getKeyCode(sub);
		// Confirm is keycode 53 with extra 0, or pointer zone 0 with extra 3; it skips the intro
		// or outro.
		boolean ctrlPressed = (extra == 0 && keyCode == 53)
			|| (extra == 3 && Engine.getPointerZone(sub) == 0);
		switch (ev)
		{
			case 28:
			{
				// Zeroing the timer makes the next update with a positive param push it below zero
				// and return -2.
				if (ctrlPressed)
					introTimer = 0;
				break;
			}
			case 29:
			{
				if (ctrlPressed)
					outroTimer = 0;
				break;
			}
			case 31:
			{
				OptionsScreen.handleInput(sub, extra);
				break;
			}
			case 30:
			{
				LoadingScreen.handleInput(sub, extra);
				break;
			}
			case 33:
			case 32:
			case 34:
			{
				extras.handleInput(sub, extra);
				break;
			}
			case 36:
			{
				routeKey(sub, extra);
				break;
			}
			case 35:
			case 38:
				break;
			case 8:
			{
				return;
			}
			case 37:
			{
				resultsPanel.handleInput(sub, extra);
				break;
			}
		}
	}

	public final boolean isActionEnabled(int ev)
	{
		switch (ev)
		{
			case 40:
			{
				return false;
			}
			case 42:
			{
				return hasTouch;
			}
			case 41:
			{
				return hasTouch && ready;
			}
		}
		return false;
	}

	public static void paintPanel(Graphics g, Panel panel)
	{
		panel.paint(g);
	}

	public final void handleCommand(int cmd)
	{
		switch (cmd)
		{
			case 7:
			case 15:
			case 20:
			case 25:
			{
				// Maps the command to the value index read from currentView: 25 to 0, 7 and 20 to
				// 1, 15 to 2, the same indices applyPanelCommand writes the sound flag into.
				int sel = -1;
				if (cmd == 25)
					sel = 0;
				else
				{
					if (cmd == 7)
						sel = 1;
					else
					{
						if (cmd == 15)
							sel = 2;
						else
						{
							if (cmd == 20)
								sel = 1;
						}
					}
				}
				setSoundEnabled(currentView.getValue(sel) != 0);
				if (soundOn)
				{
					Engine.playMusic(-1, 1);
				}
				break;
			}
			case 1:
			{
				setSoundEnabled(true);
				dialog = null;
				break;
			}
			case 10:
			{
				restartSession();
				// Saves only if an alert box marked a save as pending.
				if (alertBox != null && alertBox.pending)
				{
					alertBox.pending = false;
					saveState();
				}
				break;
			}
			case 2:
			{
				setSoundEnabled(false);
				dialog = null;
				break;
			}
			case 12:
			{
				resetToStart();
				break;
			}
			case 4:
			{
				Controller.getInstance().exitRequested = true;
				break;
			}
			// Clears the counters and flags and writes the zeroed record at once.
			case 29:
			{
				resetStats();
				resetFlags();
				saveState();
				break;
			}
			case 28:
			case 30:
			{
				break;
			}
			case 11:
			{
				backPressed = true;
				break;
			}
			case 8:
			case 16:
			case 21:
			case 22:
			case 26:
			case 27:
				break;
		}
	}

	public final String buildStatusTextFor(int mode, int idx, String text)
	{
		// In touch mode, replaces text 44 (mode 3) with text 45 while the extras report state 4.
		if (mode == 3 && idx == 44 && hasTouch && extras.getState() == 4)
		{
			return Engine.getText(45);
		}
		return text;
	}

	/**
	 * type 1 swaps in the dialog font for kind 7; type 2 writes the current sound flag into the
	 * value slot each kind uses.
	 */
	public final void applyPanelCommand(int kind, Panel panel, int type)
	{
		if (type == 1)
		{
			switch (kind)
			{
				case 7:
				{
					panel.setFonts(null, dialog, dialog);
					break;
				}
			}
		}
		if (type == 2)
		{
			switch (kind)
			{
				case 4:
				{
					panel.setValue(0, soundOn ? 1 : 0);
					break;
				}
				case 10:
				{
					panel.setValue(1, soundOn ? 1 : 0);
					break;
				}
				case 12:
				{
					panel.setValue(2, soundOn ? 1 : 0);
					break;
				}
				case 24:
				{
					panel.setValue(1, soundOn ? 1 : 0);
					break;
				}
			}
		}
	}

	public static boolean isHighlighted(int panelId, int itemId)
	{
		if (panelId == 0 && itemId == 1)
		{
			return true;
		}
		return false;
	}

	// Number of loading steps for a resource group
	public static int loadStepsFor(int res)
	{
		switch (res)
		{
			case 0:
			{
				return 3;
			}
			case 2:
			{
				return 10;
			}
		}
		return 0;
	}

	/**
	 * Runs one loading step; loadStepsFor gives 3 steps for group 0 and 10 for group 2, matching
	 * the modes handled below.
	 */
	public final void onLoad(int res, int mode)
	{
		if (hasTouch)
			Controller.keepAlive();
		switch (res)
		{
			case 0:
			{
				switch (mode)
				{
					case 0:
					case 1:
						break;
					case 2:
					{
						Panel.setFrameSprites(Resources.getSprite(131087),
							Resources.getSprite(131085),
							Resources.getSprite(131083),
							Resources.getSprite(131081),
							Resources.getSprite(131079),
							Resources.getSprite(131077));
						break;
					}
				}
				break;
			}
			case 2:
			{
				switch (mode)
				{
					case 0:
					{
						// The session must exist before modes 1 to 5 load its parts and before any
						// main-game logic runs.
						session = new Session(Engine.loadData(131072), Engine.loadData(131073));
						break;
					}
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					{
						// Modes 1 to 5 load session parts 0 to 4.
						session.loadPart(mode - 1);
						break;
					}
					case 6:
					{
						loadGameStep(0);
						break;
					}
					case 7:
					{
						loadGameStep(1);
						break;
					}
					case 8:
					{
						loadGameStep(2);
						break;
					}
					case 9:
					{
						loadGameStep(3);
						break;
					}
				}
			}
		}
	}

	/**
	 * Releases what the matching onLoad group created; group 2 drops the session and all main-game
	 * panels.
	 */
	public final void onExit(int res, int mode)
	{
		switch (res)
		{
			case 0:
			{
				clearResults();
				break;
			}
			case 2:
			{
				session = null;
				releaseResources();
				break;
			}
			case 3:
			{
				splashImage = null;
				textLines = null;
				break;
			}
		}
	}

	public static int typeFor(int kc)
	{
		switch (kc)
		{
			case 28:
			{
				return 2;
			}
			case 31:
			{
				return 1;
			}
		}
		return 0;
	}

	public final void onShow(int res, int mode)
	{
		if (hasTouch)
			Controller.keepAlive();
		switch (res)
		{
			case 28:
			{
				switch (mode)
				{
					case 0:
					{
						// Loaded only when missing, so showing the intro again reuses the image.
						if (splashImage == null)
							splashImage = Sprite.loadImage(196609, 0, 1);
						break;
					}
					case 1:
					{
						// Wraps to 90% of the screen width, for example 216 pixels on a 240-pixel
						// screen.
						textLines = Panel.wrapText(Engine.getText(22), DCAnswer.font, Engine.getScreenWidth() * 9 / 10);
						break;
					}
				}
				break;
			}
			case 31:
			{
				setupButtons();
				break;
			}
		}
	}

	public final void onDismiss(int res)
	{
		switch (res)
		{
			case 29:
			{
				splashImage = null;
				textLines = null;
				break;
			}
		}
	}

	/**
	 * Sets both music and sound volume to 3 when on and to 0 when off.
	 */
	private static void setSoundEnabled(boolean on)
	{
		soundOn = on;
		if (soundOn)
		{
			Engine.setMusicVolume(3);
			Engine.setSoundVolume(3);
		}
		else
		{
			Engine.setMusicVolume(0);
			Engine.setSoundVolume(0);
		}
	}

	/**
	 * Picks a track for state kc: slot 0 for several menu states and 37, slot 1 for 36, slot 9 for
	 * 29; with sound off the track stays -1 and music stops.
	 */
	private static void playTrackFor(int kc)
	{
		int track = -1;
		int flags = 0;
		if (soundOn)
		{
			switch (kc)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 5:
				case 15:
				case 19:
				case 37:
				{
					track = s_trackIds[0];
					break;
				}
				case 36:
				{
					track = s_trackIds[1];
					break;
				}
				case 29:
				{
					track = s_trackIds[9];
					flags = 1;
					break;
				}
			}
		}
		// Music restarts only when the track changes, so moving between two states that use slot 0
		// keeps it playing.
		if (track != lastTrack)
		{
			if (track == -1)
				Engine.stopMusic();
			else
				Engine.playMusic(track, flags);
			lastTrack = track;
		}
	}

	/**
	 * Serialises stats and flags into memory and writes them as one record; an IOException drops
	 * the save without notice.
	 */
	private void saveState()
	{
		if (!s_saveLocked)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try
			{
				writeState(dos);
				dos.close();
				Engine.saveRecord(saveName, baos.toByteArray(), 0);
			}
			catch (IOException e)
			{
			}
		}
	}

	private void loadState()
	{
		byte[] data;
		// With no record the defaults stay; a short record makes readState throw partway, keeping
		// the fields read so far.
		if ((data = Engine.loadRecord(saveName)) != null)
		{
			try
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				readState(dis);
				dis.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	public final void onBackPressed()
	{
		if (hasTouch)
			pendingBack = true;
	}

	/**
	 * True for panel kinds 4 and 5, which layoutPanel centres at their preferred width.
	 */
	private static boolean isResultPanel(Panel panel)
	{
		int type;
		if ((type = panel.kind) != 4 && type != 5)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns false for the listed panel/item pairs, hiding them; items 0, 5 and 6 of panel 0 are
	 * hidden only when their feature is missing.
	 */
	private boolean isAllowed(int panelId, int itemId)
	{
		return (panelId == 4 && itemId == 2
			|| panelId == 10 && itemId == 3
			|| panelId == 4 && itemId == 3
			|| !hasOptionSix && panelId == 0 && itemId == 6
			|| !hasOptionFive && panelId == 0 && itemId == 5
			|| panelId == 4 && itemId == 1
			|| panelId == 24 && itemId == 2
			|| panelId == 12 && itemId == 3
			|| panelId == 10 && itemId == 2
			|| panelId == 0 && itemId == 2
			|| panelId == 15 && itemId == 0
			|| panelId == 15 && itemId == 1
			|| (!hasTouch || !hasHint) && panelId == 0 && itemId == 0
			|| panelId == 15 && (itemId == 2
				|| itemId == 4
				|| itemId == 6
				|| itemId == 3
				|| itemId == 5
				|| itemId == 7)
			? true
			: false) == false;
	}

	public static void drawPanelRegion(Panel panel, int clipX, int clipY, int clipH)
	{
		panel.init(clipX, clipY, clipH);
	}

	public static void showText(Panel panel, String text, Sprite img, int h)
	{
		panel.setTitleSprite(img == null ? text : null, img, h);
	}

	public static void showTextImage(Panel panel, String text, Image img, int h)
	{
		panel.setTitle(img == null ? text : null, img, h);
	}

	public static void drawSlice(Panel panel, int w, int h)
	{
		panel.setCommand(w, h);
	}

	public final void addItem(int panelId, Panel panel, int itemId, int index, String text, Sprite img, int h)
	{
		if (!isAllowed(panelId, itemId))
			return;
		// In touch mode with a hint label, the first item of panel 0 shows the extras label in
		// place of its text.
		if (panelId == 0 && itemId == 0 && hasTouch && hasHint)
			text = extras.getLabel();
		panel.addItem(itemId, index, text, img, h);
	}

	public final void addTextItem(int panelId, Panel panel, int itemId, int index, String text, int h)
	{
		if (!isAllowed(panelId, itemId))
			return;
		panel.addText(itemId, index, text, h);
	}

	public final void addOptionItem(int panelId, Panel panel, int itemId, String label, Sprite icon, String[] options, Sprite optionIcon, int h)
	{
		if (!isAllowed(panelId, itemId))
			return;
		panel.addOption(itemId, label, icon, options, optionIcon, h);
	}

	public final void addImageItem(int panelId, Panel panel, int itemId, String label, Image[] images, String[] options, int h)
	{
		if (!isAllowed(panelId, itemId))
			return;
		panel.addChoice(itemId, label, options, h);
	}

	public static void setPanelFlag(Panel panel, int f)
	{
		panel.setStyle(f);
	}

	/**
	 * Gives the panel the whole screen above the soft keys; result panels are centred at their
	 * preferred width.
	 */
	public static void layoutPanel(Panel panel)
	{
		int width = Engine.getScreenWidth();
		int height = Engine.getScreenHeight() - Engine.getSoftKeyHeight();
		int resX = 0;
		int resW = width;
		if (isResultPanel(panel))
		{
			resW = panel.getPreferredWidth(width);
			panel.getPreferredHeight(resW, height);
			// Shift binds looser than minus, so this is (width - resW) / 2; for example 240 and
			// 200 give x = 20.
			resX = width - resW >> 1;
		}
		panel.setBounds(resX, 0, resW, height);
	}

	public static boolean isCommandEnabled(int cmd)
	{
		if (cmd != 7 && cmd != 28 && cmd != 29)
		{
			return true;
		}
		return false;
	}

	/**
	 * Fills the options screen with four labels, four command texts and the cached images, the
	 * last image being null.
	 */
	private static void setupButtons()
	{
		String[] labels = {
			Engine.getText(58),
			Engine.getText(59),
			Engine.getText(60),
			Engine.getText(2)
		};
		String[] commands = {
			Engine.getText(61),
			Engine.getText(62),
			Engine.getText(63),
			Engine.getText(64)
		};
		if (s_btnImages == null)
			s_btnImages = new Image[] {
				Engine.getImage(65543),
				Engine.getImage(65544),
				Engine.getImage(65545),
				null
			};
		OptionsScreen.setup(labels, null, commands, s_btnImages);
	}

	private void buildResults()
	{
		resultsPanel = new Panel();
		resultsPanel.init(1, 1, 0);
		resultsPanel.setStyle(13);
		resultsPanel.setTitle(Engine.getText(52), (Image) null, 1);
		String countAnswered = Integer.toString(stats[2]);
		String countErrors = Integer.toString(stats[0]);
		// Integer average of the question counter over rounds; Math.max avoids dividing by zero,
		// so 18 over 4 rounds gives 4 and no rounds gives 0.
		String avgThreshold = Integer.toString(stats[1] / Math.max(stats[0], 1));
		String countDeaths = "";
		String countCauses = "";
		// The last two format slots are filled with empty strings.
		String[] params = {countAnswered, countErrors, avgThreshold, countDeaths, countCauses };
		String text = Engine.format(Engine.getText(85), params);
		resultsPanel.addText(0, 1, text, 0);
		resultsPanel.setCommand(5, 1);
		layoutPanel(resultsPanel);
		resultsPanel.activate();
	}

	private void clearResults()
	{
		resultsPanel = null;
	}
	private void resetStats()
	{
		stats = new int[8];
	}

	private int checkPanelKey(int kc)
	{
		int[] res;
		// Returns -3 only when the panel reports command {0, 5}; any other key keeps the results
		// screen.
		if ((res = resultsPanel.handleKey(kc)) != null)
		{
			if (res[0] == 0 && res[1] == 5)
			{
				return -3;
			}
		}
		return -1;
	}

	private void paintResults(Graphics g)
	{
		resultsPanel.paint(g);
	}

	private void resetFlags()
	{
		flags = new boolean[2];
	}

	/**
	 * Steps must run in order 0, 2, 3: step 0 computes layout and creates strings, step 2 fills
	 * entries 3 to 13 and step 3 builds panels from them.
	 */
	private void loadGameStep(int idx)
	{
		switch (idx)
		{
			case 0:
			{
				computeLayout();
				break;
			}
			case 1:
			{
				break;
			}
			case 2:
			{
				strings[3]  = Engine.getText(69);
				strings[4]  = Engine.getText(70);
				strings[5]  = Engine.getText(71);
				strings[6]  = Engine.getText(72);
				strings[7]  = Engine.getText(73);
				strings[8]  = Engine.getText(74);
				strings[9]  = Engine.getText(75);
				strings[10] = Engine.getText(76);
				strings[11] = Engine.getText(77);
				strings[12] = Engine.getText(78);
				strings[13] = Engine.getText(79);
				return;
			}
			case 3:
			{
				// Falls into default and returns, so the array allocation below runs only for step
				// 0.
				createPanels();
			}
			default:
			{
				return;
			}
		}
		strings = new String[15];
		strings[0] = Engine.getText(65);
		strings[1] = Engine.getText(66);
		strings[2] = Engine.getText(68);
		strings[14] = Engine.getText(67);
	}
	private void createPanels()
	{
		panels = new Panel[3];
		buildPanel(0);
		buildPanel(1);
		buildPanel(2);
	}

	/**
	 * Builds answer panel idx from the strings array and places it from panelTop to the screen
	 * bottom; needs loadGameStep steps 0 and 2 done first.
	 */
	private void buildPanel(int idx)
	{
		Panel panel = new Panel();
		switch (idx)
		{
			case 1:
			{
				panel.init(0, 6, 4);
				panel.addText(0, 0, strings[3], 2);
				panel.addText(1, 0, strings[4], 1);
				panel.addText(2, 0, strings[11], 4);
				panel.addText(3, 0, strings[12], 3);
				panel.addText(4, 0, strings[13], 5);
				panel.addText(5, 0, strings[10], 0);
				break;
			}
			case 2:
			{
				panel.init(0, 5, 4);
				panel.addText(0, 0, strings[3], 2);
				panel.addText(1, 0, strings[4], 1);
				panel.addText(2, 0, strings[5], 3);
				break;
			}
			case 0:
			{
				panel.init(0, 4, 4);
				panel.addText(0, 0, strings[6], 1);
				panel.addText(1, 0, strings[7], 2);
				panel.addText(2, 0, strings[8], 3);
				panel.addText(3, 0, strings[10], 0);
				break;
			}
		}
		int y = panelTop;
		int h = Engine.getScreenHeight() - panelTop;
		panel.setStyle(11);
		panel.setBounds(0, y, Engine.getScreenWidth(), h);
		panel.setCommand(0, 0);
		panel.setCommand(9, 1);
		panels[idx] = panel;
	}

	private void releaseResources()
	{
		strings = null;
		panels = null;
		activePanel = null;
		textPanel = null;
		pendingPanel = null;
	}

	/**
	 * Coming back from state 24 resumes the current round and rebuilds its panels; any other entry
	 * starts a new round.
	 */
	private void onStateEnter(int from)
	{
		if (transitioning)
		{
			transitioning = false;
		}
		if (from == 24)
		{
			if (activePanel != null)
				activePanel.activate();
			if (phase != 0)
				textPanel.activate();
			updatePanels();
		}
		else
		{
			resetToStart();
		}
	}

	/**
	 * margin is a 32nd of the screen height and panelTop a quarter plus two margins; a 320-pixel
	 * screen gives 10 and 100.
	 */
	private void computeLayout()
	{
		margin = computeMargin();
		panelTop = computePanelTop();
	}

	private static int computeMargin()
	{
		return Engine.getScreenHeight() >> 5;
	}

	private static int computePanelTop()
	{
		return (Engine.getScreenHeight() >> 2) + (computeMargin() << 1);
	}

	/**
	 * Starts a round at the start prompt (phase 2) with no answer panel; requires the session from
	 * onLoad.
	 */
	private void resetToStart()
	{
		lastChoice = -1;
		// Resets the selection of the panel left from the previous round once the start prompt has
		// been accepted.
		if (flags[0] && activePanel != null)
		{
			activePanel.setSelected(0);
		}
		phase = 2;
		nextPhase = -1;
		s_promptIds = new int[][] {
			new int[] {},
			new int[] {},
			new int[] {},
			new int[] { -2 },
			new int[] { 84 },
			new int[] { 81 }
		};
		session.restart();
		activePanel = null;
		updatePanels();
		layoutTextPanel();
	}

	/**
	 * Record layout is 8 ints followed by 2 booleans (34 bytes); readState must read them in the
	 * same order and count.
	 */
	private void writeState(DataOutputStream dos) throws IOException
	{
		for (int i = 0; i < stats.length; ++i)
			dos.writeInt(stats[i]);
		for (int i = 0; i < flags.length; ++i)
			dos.writeBoolean(flags[i]);
	}

	private void readState(DataInputStream dis) throws IOException
	{
		for (int i = 0; i < 8; ++i)
			stats[i] = dis.readInt();
		for (int i = 0; i < 2; ++i)
			flags[i] = dis.readBoolean();
	}

	/**
	 * Applies the pending transition: a deferred key 9 yields 3, nextPhase 4 yields 1 and leaves
	 * the phase as is, and anything else switches phase and rebuilds the panels.
	 */
	private int advanceState()
	{
		int result = 0;
		if (pendingResult)
		{
			pendingResult = false;
			result = 3;
		}
		else if (nextPhase == 4)
		{
			result = 1;
		}
		else
		{
			if (nextPhase == 5)
			{
				resetToStart();
			}
			else
			{
				phase = nextPhase;
			}
			nextPhase = -1;
			updatePanels();
			layoutTextPanel();
			// Flushes pending repaints right away when the busy phase begins.
			if (phase == 6)
			{
				Engine.serviceRepaints();
			}
		}
		typedInput = "";
		return result;
	}

	/**
	 * One main-game update: reads the text and answer panels, polls the session while busy and
	 * sets nextPhase, then lets advanceState apply it.
	 */
	private int processKey(int kc)
	{
		int result = 0;
		// A result held back by the previous call is returned first, with no input handled.
		if (queuedResult != 0)
		{
			int saved = queuedResult;
			queuedResult = 0;
			return saved;
		}
		int[] menuCmd = null;
		int[] panelCmd = null;
		if (textPanel != null)
			menuCmd = textPanel.handleKey(kc);
		if (valueSet)
		{
			panelCmd = new int[] { 1, pendingValue };
			valueSet = false;
		}
		else if (activePanel != null)
		{
			panelCmd = activePanel.handleKey(kc);
		}
		if (pendingCheck)
		{
			pendingCheck = false;
			if (pendingKey == 9)
			{
				pendingResult = true;
			}
		}
		if (phase == 6 && nextPhase == -1)
		{
			int state;
			// Session state 6 means still busy: the dots cycle from one to six, then clear on the
			// seventh append.
			if ((state = session.getState()) == 6)
			{
				if (hasTouch)
					Controller.keepAlive();
				typedInput += ".";
				if (typedInput.length() > 6)
					typedInput = "";
				textPanel.setText(0, statusText + typedInput);
				session.poll();
			}
			else if (state == 1 || state == 0)
			{
				// A round ended: for example first choice 2 with questionNumber 5 and state 1 adds
				// one to stats[4], stats[0] and stats[2], and 4 to stats[1].
				switch (lastChoice)
				{
					case 0:
					{
						++stats[7];
						break;
					}
					case 1:
					{
						++stats[3];
						break;
					}
					case 2:
					{
						++stats[4];
						break;
					}
					case 3:
					{
						++stats[5];
						break;
					}
					case 4:
					{
						++stats[6];
						break;
					}
				}
				++stats[0];
				stats[1] += session.questionNumber - 1;
				if (state == 1)
					++stats[2];
				nextPhase = 3;
				answerRecorded = true;
			}
			else if (state == 5)
			{
				nextPhase = 7;
			}
			else
			{
				nextPhase = 0;
			}
		}
		else
		{
			if (menuCmd != null && menuCmd[0] == 0)
			{
				// Commands 1 and 15 only act on the start prompt; 13 and 36 are the commands
				// layoutTextPanel puts on the end-of-round prompts.
				if (menuCmd[1] == 1 || menuCmd[1] == 15)
				{
					if (phase == 2)
					{
						flags[0] = true;
						nextPhase = 0;
					}
				}
				else if (menuCmd[1] == 13)
				{
					flags[1] = true;
					nextPhase = 4;
				}
				else if (menuCmd[1] == 36)
				{
					flags[1] = true;
					nextPhase = 5;
				}
			}
			// Tag 1 from an answer panel, or from pendingValue, passes the choice to the session
			// and moves to the busy phase.
			if (panelCmd != null && panelCmd[0] == 1)
			{
				if (session.questionNumber == 1)
					lastChoice = panelCmd[1];
				session.answer(panelCmd[1]);
				nextPhase = 6;
			}
		}
		// A transition runs only when nextPhase differs from phase, or when a deferred key 9 is
		// waiting.
		if (nextPhase != -1 && nextPhase != phase || pendingResult)
			result = advanceState();
		// Returns 2 so handleKey saves the new stats, and hands the transition result to the next
		// call.
		if (answerRecorded)
		{
			answerRecorded = false;
			queuedResult = result;
			return 2;
		}
		return result;
	}

	/**
	 * Chooses the prompt for the start, won, lost or state-5 screen and formats it with text 80 as
	 * its only parameter.
	 */
	private String buildStatusText()
	{
		int state = session.getState();
		String msg = null;
		if (phase == 2)
		{
			if (flags[0])
			{
				msg = Engine.getText(s_promptIds[5][0]);
			}
			else
			{
				msg = Engine.getText(81);
			}
		}
		else if (state == 1)
		{
			// After command 13 or 36, a prompt is drawn at random from row 4 of s_promptIds.
			if (flags[1])
				msg = Engine.getText(s_promptIds[4][Resources.random(s_promptIds[4].length)]);
			else
			{
				msg = Engine.getText(82);
			}
		}
		else if (state == 0)
		{
			msg = Engine.getText(83);
		}
		else if (state == 5)
		{
			msg = strings[14];
		}
		String countLabel = Engine.getText(80);
		String[] params = {countLabel };
		return Engine.format(msg, params);
	}

	private void paintPanels(Graphics g)
	{
		textPanel.paint(g);
		if (activePanel != null)
			activePanel.paint(g);
	}

	/**
	 * Sets statusText and the panel for the current phase, then makes pendingPanel the active one.
	 */
	private void updatePanels()
	{
		switch (phase)
		{
			case 0:
			{
				// The status shows the question number, plus the session's guess or its
				// alternative, depending on the answer panel chosen.
				switch (session.getState())
				{
					case 2:
					{
						String sid = Integer.toString(session.questionNumber);
						String answ = session.getGuess();
						String[] pArr1 = { sid, answ };
						statusText = Engine.format(strings[0], pArr1);
						pendingPanel = panels[2];
						break;
					}
					case 3:
					{
						String sid = Integer.toString(session.questionNumber);
						String[] arr = { sid };
						statusText = Engine.format(strings[1], arr);
						pendingPanel = panels[0];
						break;
					}
					case 4:
					{
						String sid = Integer.toString(session.questionNumber);
						String aCount = session.getAlternative();
						String[] pArr2 = { sid, aCount };
						statusText = Engine.format(strings[2], pArr2);
						pendingPanel = panels[1];
						break;
					}
				}
				break;
			}
			case 6:
			{
				if (session.getState() != 1 && session.getState() != 0)
					statusText = Engine.getText(54);
				break;
			}
			case 2:
			case 3:
			case 7:
			{
				statusText = buildStatusText();
				pendingPanel = null;
				break;
			}
		}
		// Resets the old panel's selection, except while busy, so the answer shown stays selected.
		if (activePanel != null && phase != 6)
		{
			activePanel.setSelected(0);
			activePanel.activate();
		}
		if (pendingPanel != activePanel)
		{
			if (pendingPanel != null)
			{
				activePanel = pendingPanel;
				activePanel.activate();
			}
			else
				activePanel = null;
		}
	}

	/**
	 * Rebuilds the status panel: prompt phases 2, 3 and 7 get alignment 1, a height cap of half
	 * the screen and commands; other phases get alignment 3 and a cap of panelTop.
	 */
	private void layoutTextPanel()
	{
		boolean isPrompt = phase == 3 || phase == 2 || phase == 7;
		int align;
		if (isPrompt)
		{
			align = 1;
		}
		else
		{
			align = 3;
		}
		textPanel = new Panel();
		textPanel.init(align, 1, 0);
		textPanel.setStyle(9);
		textPanel.addText(0, 1, statusText, -1);
		int halfH = Engine.getScreenHeight() >> 1;
		int w = Engine.getScreenWidth() - (margin << 1);
		int h;
		if (!isPrompt)
			h = textPanel.getPreferredHeight(w, panelTop);
		else
			h = textPanel.getPreferredHeight(w, halfH);
		textPanel.setBounds(margin, margin, w, h);
		// In phase 6 processKey later rewrites this text with dots appended.
		if (phase == 6)
			textPanel.setText(0, statusText);
		if (phase == 2)
		{
			textPanel.setCommand(1, 0);
			textPanel.setCommand(9, 1);
		}
		else if (phase == 3 || phase == 7)
		{
			textPanel.setCommand(36, 0);
			textPanel.setCommand(13, 1);
		}
		if (isPrompt)
			textPanel.activate();
	}

	/**
	 * Sends main-game input to the text panel on prompts or to the answer panel in phase 0; input
	 * is ignored while busy or while a key 9 is deferred.
	 */
	private void routeKey(int kc, int param)
	{
		if (pendingCheck || phase == 6)
			return;
		if (param == 3 && kc == 9)
		{
			pendingCheck = true;
			pendingKey = kc;
			return;
		}
		if (phase == 2 || phase == 3 || phase == 7)
			textPanel.handleInput(kc, param);
		else
		{
			if (phase == 0 && activePanel != null)
				activePanel.handleInput(kc, param);
		}
	}

	private void restartSession()
	{
		session.restart();
	}
}
