/*
 * Runs a card-table game on top of a MIDlet base: a timed splash, saving and loading options and
 * per-mode table data, building tables from option slots, and routing input to the active table.
 * Key presses and soft-key commands are queued in pendingEvents as small integer ids, and tick
 * drains that queue into the current table. Screen changes are deferred through nextAction, which
 * processNextAction consumes. Shared static flags set the order: paint must first show the message
 * and set splashShown before tick loads a table or builds the soft keys. A game-over page makes
 * paint and tick hand control to another scene.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Whe extends GameMIDlet implements Screen {
	/**
	 * Created lazily by startNewGame; encodeText needs it non-null.
	 */
	public static WordTable wordTable;
	/**
	 * Active table, or null when none is built; getTable exposes it.
	 */
	private static Level2 currentLevel;
	/**
	 * Assigned in the constructor, so getInstance returns the most recently constructed object.
	 */
	private static Whe instance = null;
	private boolean firstRun;
	/**
	 * Set by the first paint; until then tick does nothing beyond the game-over check.
	 */
	private static boolean splashShown;
	/**
	 * Set by startNewGame when a saved table must be loaded; tick loads it and clears the flag.
	 */
	private static boolean levelPending;
	private static boolean menuBuilt;
	/**
	 * gameOver is set when startNewGame sees page 15; paint then sets gameOverShown and the
	 * following tick switches to scene 4.
	 */
	private static boolean gameOver;
	private static boolean gameOverShown;
	
	/**
	 * Splash stage: -1 idle, 0 first stage, 1 second stage; onKey queues keys only while idle.
	 */
	private int phase;
	/**
	 * Deadline in the same time units as handleInput's totalTime.
	 */
	private int splashDeadline;
	private boolean skipRequested;
	private boolean repaintNeeded;
	private Image splashImage;
	/**
	 * Deferred action for processNextAction: 0 none, 1 screen 1, 2 screen 2, 3 scene 2, 4 exit to
	 * scene 0.
	 */
	private int nextAction;
	private boolean musicEnabled;
	/**
	 * Last sub-type applied on page 2; -1 forces updateScene to reapply its defaults.
	 */
	private int lastMode;
	/**
	 * Subtracted from the screen height by getShakenHeight.
	 */
	public static int shakeLevel;
	
	/**
	 * FIFO of mapped input ids, filled by onKey and onCommand and drained by tick.
	 */
	Vector pendingEvents;
	private static Random rng;
	
	private final Command backCommand;
	private final Command callCommand;
	private final Command raiseCommand;
	private final Command foldCommand;
	private final Command allInCommand;
	private final Command helpCommand;
	
	public int currentMenu;
	private Command activeCommand;
	
	/**
	 * Three values stored in and restored from the GAME_OPTIONS record.
	 */
	public long[] timestamps;
	
	/**
	 * Each mode index is -1 when that mode has no saved table; the matching byte blob is read and
	 * written only otherwise.
	 */
	public int studIndex;
	public byte[] studData;
	public int drawIndex;
	public byte[] drawData;
	public int holdemIndex;
	public byte[] holdemData;
	
	public int winCount;
	public int lossCount;
	public int maxStreak;
	/**
	 * Row where the phase-1 splash changes from the first fill colour to black.
	 */
	private int separatorY;
	
	public Whe() {
		this.firstRun = true;
		
		this.phase = -1;
		this.splashDeadline = -1;
		this.skipRequested = false;
		this.repaintNeeded = false;
		this.splashImage = null;
		this.nextAction = 0;
		this.musicEnabled = true;
		this.lastMode = -1;
		
		this.pendingEvents = new Vector();
		
		this.backCommand = new Command(ResourceLoader.getString(4), Command.BACK, 1);
		this.callCommand = new Command(ResourceLoader.getString(51), Command.OK, 1);
		this.raiseCommand = new Command(ResourceLoader.getString(52), Command.OK, 1);
		this.foldCommand = new Command(ResourceLoader.getString(53), Command.OK, 1);
		this.allInCommand = new Command(ResourceLoader.getString(54), Command.OK, 1);
		this.helpCommand = new Command(ResourceLoader.getString(7), Command.OK, 1);
		
		this.currentMenu = 0;
		this.activeCommand = null;
		
		this.timestamps = new long[3];
		
		this.studIndex = -1;
		this.studData = null;
		this.drawIndex = -1;
		this.drawData = null;
		this.holdemIndex = -1;
		this.holdemData = null;
		
		this.winCount = 0;
		this.lossCount = 0;
		this.maxStreak = 0;
		
		// Constructing replaces the static instance and random source and resets shakeLevel.
		instance = this;
		rng = new Random();
		shakeLevel = 0;
	}
	
	/**
	 * Seeds default option values in the store's two slot sets.
	 */
	protected final void initGame() {
		SaveStore.setSlot(12, 5);
		SaveStore.setSlot(13, 4);
		SaveStore.setAltSlot(11, 0);
		SaveStore.setAltSlot(12, 1);
	}
	
	/**
	 * Maps each character through wordTable.decodeChar, except that 'Q' becomes "QU" when
	 * charMapper is set; with it set, "QA" gives "QU" followed by decodeChar('A').
	 */
	public static final String encodeText(String s) {
		StringBuffer result = new StringBuffer();
		
		for (int i = 0; i < s.length(); ++i) {
			if (wordTable.charMapper && s.charAt(i) == 'Q') {
				result.append("QU");
			} else {
				result.append(wordTable.decodeChar(s.charAt(i)));
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Example: screenHeight 320, shakeLevel 0 and a title height of 20 give 300.
	 */
	public static final int getAvailableHeight() {
		return getShakenHeight() - Level2.getTitleHeight();
	}
	
	public static final int getShakenHeight() {
		return screenHeight - shakeLevel;
	}
	
	/**
	 * The return to screen 2 is only scheduled here; it runs at the next processNextAction.
	 */
	protected final void onPause() {
		soundManager.stopAll();
		
		if (SaveStore.getScene() == 1 && SaveStore.getPage() != 15) {
			nextAction = 2;
		}
	}
	
	/**
	 * Fields are read in exactly the order releaseGame writes them, so both methods must change
	 * together. Any exception ends reading silently and keeps whatever was set so far.
	 */
	protected final void loadGame() {
		try {
			DataInputStream dis;
			
			if ((dis = SaveStore.openForRead("GAME_OPTIONS")) != null) {
				SaveStore.setSlot(7, dis.readInt());
				SaveStore.setSlot(12, dis.readInt());
				SaveStore.setSlot(13, dis.readInt());
				SaveStore.setSlot(14, dis.readInt());
				SaveStore.setSlot(15, dis.readInt());
				SaveStore.setSlot(7, dis.readInt());
				SaveStore.setSlot(10, dis.readInt());
				SaveStore.setSlot(16, dis.readInt());
				SaveStore.setSlot(17, dis.readInt());
				studIndex = dis.readInt();
				drawIndex = dis.readInt();
				holdemIndex = dis.readInt();
				timestamps[0] = dis.readLong();
				timestamps[1] = dis.readLong();
				timestamps[2] = dis.readLong();
				winCount = dis.readInt();
				lossCount = dis.readInt();
				maxStreak = dis.readInt();
			}
			
			// Called even when opening failed.
			SaveStore.closeStreams();
			
			if (studIndex != -1) {
				if ((dis = SaveStore.openForRead("MODE_STUD")) != null) {
					// Each mode record is a length prefix followed by that many bytes.
					studData = new byte[dis.readInt()];
					dis.read(studData, 0, studData.length);
				}
				
				SaveStore.closeStreams();
			}
			
			if (holdemIndex != -1) {
				if ((dis = SaveStore.openForRead("MODE_HOLDEM")) != null) {
					holdemData = new byte[dis.readInt()];
					dis.read(holdemData, 0, holdemData.length);
				}
				
				SaveStore.closeStreams();
			}
			
			if (drawIndex != -1) {
				if ((dis = SaveStore.openForRead("MODE_DRAW")) != null) {
					drawData = new byte[dis.readInt()];
					dis.read(drawData, 0, drawData.length);
				}
				
				SaveStore.closeStreams();
			}
		} catch (Exception e) {}
	}
	
	/**
	 * The exit itself happens in processNextAction.
	 */
	public final void requestExit() {
		nextAction = 4;
	}
	
	/**
	 * Write order must match the read order in loadGame; a failure abandons the rest of the save
	 * without reporting.
	 */
	protected final void releaseGame() {
		try {
			DataOutputStream dos;
			
			if ((dos = SaveStore.openForWrite("GAME_OPTIONS")) != null) {
				dos.writeInt(SaveStore.getSlot(7));
				dos.writeInt(SaveStore.getSlot(12));
				dos.writeInt(SaveStore.getSlot(13));
				dos.writeInt(SaveStore.getSlot(14));
				dos.writeInt(SaveStore.getSlot(15));
				dos.writeInt(SaveStore.getSlot(7));
				dos.writeInt(SaveStore.getSlot(10));
				dos.writeInt(SaveStore.getSlot(16));
				dos.writeInt(SaveStore.getSlot(17));
				dos.writeInt(studIndex);
				dos.writeInt(drawIndex);
				dos.writeInt(holdemIndex);
				dos.writeLong(timestamps[0]);
				dos.writeLong(timestamps[1]);
				dos.writeLong(timestamps[2]);
				dos.writeInt(winCount);
				dos.writeInt(lossCount);
				dos.writeInt(maxStreak);
			}
			
			SaveStore.closeStreams();
			
			// Blobs are written only for modes whose index is not -1, so finishTable can drop a
			// mode by setting its index to -1.
			if (studIndex != -1) {
				if ((dos = SaveStore.openForWrite("MODE_STUD")) != null) {
					dos.writeInt(studData.length);
					dos.write(studData, 0, studData.length);
				}
				
				SaveStore.closeStreams();
			}
			
			if (drawIndex != -1) {
				if ((dos = SaveStore.openForWrite("MODE_DRAW")) != null) {
					dos.writeInt(drawData.length);
					dos.write(drawData, 0, drawData.length);
				}
				
				SaveStore.closeStreams();
			}
			
			if (holdemIndex != -1) {
				if ((dos = SaveStore.openForWrite("MODE_HOLDEM")) != null) {
					dos.writeInt(holdemData.length);
					dos.write(holdemData, 0, holdemData.length);
				}
				
				SaveStore.closeStreams();
			}
		} catch (Exception e) {}
	}
	
	protected final void onMenuShow() {
		// Only the first image is kept; onMenuHide drops the reference.
		splashImage = ResourceLoader.loadImage(-2147483646);
		ResourceLoader.loadImage(-2147483645);
	}
	
	protected final void onMenuHide() {
		splashImage = null;
	}
	
	// Runs the splash sequence; returns false once it has finished or was skipped.
	protected final boolean handleInput(int frameTime, int totalTime) {
		boolean handled = true;
		
		// First call after a reset starts stage 0 with a 2500 deadline; e.g. totalTime 1000 gives
		// stage 0 until 3500, then stage 1 until 5500.
		if (phase == -1) {
			splashDeadline = totalTime + 2500;
			phase = 0;
			repaintNeeded = true;
		}
		
		// When stage 0 ends, the stage-1 check below runs in the same call, but its fresh deadline
		// and cleared skip flag keep it from ending at once.
		if (phase == 0) {
			if (splashDeadline < totalTime || skipRequested) {
				splashDeadline = totalTime + 2000;
				phase = 1;
				skipRequested = false;
				
				if (SaveStore.getSlot(3) == 1) {
					soundManager.play(-2147483633, 1);
				}
			}
			repaintNeeded = true;
		}
		
		if (phase == 1) {
			// Returning false here reports that the splash is over; phase -1 lets keys be queued
			// again.
			if (splashDeadline < totalTime || skipRequested) {
				phase = -1;
				handled = false;
				skipRequested = false;
			}
			
			repaintNeeded = true;
		}
		
		return handled;
	}
	
	/**
	 * Plays the effect once through the shared instance.
	 */
	public static final void playSoundEffect(int formatIndex) {
		getInstance().soundManager.play(formatIndex, 1);
	}
	
	protected final void drawMenu(Graphics graphics) {
		// Drawing happens only when handleInput has flagged a change; setColor(-1) uses the low 24
		// bits, giving white.
		if (repaintNeeded) {
			if (phase == 0) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(-1);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				
				if (splashImage != null) {
					// Anchor 3 centres the image on the screen's midpoint.
					graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
				}
			} else if (phase == 1) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(8913049);
				graphics.fillRect(0, 0, screenWidth, separatorY);
				graphics.setColor(0);
				graphics.fillRect(0, separatorY, screenWidth, screenHeight);
			}
			
			repaintNeeded = false;
		}
	}
	
	public final void tick(int frameTime, int totalTime) {
		if (gameOver) {
			if (gameOverShown) {
				SaveStore.setScene(4);
			}
			return;
		}
		
		if (splashShown) {
			if (levelPending) {
				// The table is loaded by game type; on success the options are set so the next
				// start resumes it.
				currentLevel = Level2.load(SaveStore.getSlot(7));
				
				if (currentLevel != null) {
					SaveStore.setAltSlot(9, 0);
					SaveStore.setSlot(9, 3);
				}
				
				Images.load();
				
				if (currentLevel != null) {
					currentLevel.resetItems();
				}
				
				refreshMenu();
				levelPending = false;
			}
			
			if (!menuBuilt) {
				Images.load();
				refreshMenu();
				menuBuilt = true;
			}
			
			// Events are discarded when no table exists. In state 13 only id 6, queued by
			// onCommand, has an effect: it builds the next table.
			while (!pendingEvents.isEmpty()) {
				int mappedKey = ((Integer) pendingEvents.elementAt(0)).intValue();
				
				if (currentLevel != null) {
					if (currentLevel.state == 13) {
						if (mappedKey == 6) {
							advanceTable();
						}
					} else {
						currentLevel.navigate(mappedKey);
					}
				}
				
				pendingEvents.removeElementAt(0);
			}
			
			if (currentLevel != null) {
				currentLevel.update(frameTime);
			}
		}
	}
	
	/**
	 * True when the active table has this slot and kind, or when the saved index for that slot (0
	 * hold'em, 1 stud, 2 draw) equals value.
	 */
	final boolean isModeMatch(int index, int value) {
		return (currentLevel != null && currentLevel.slot == index && currentLevel.kind == value) || (index == 1 && studIndex == value) || (index == 2 && drawIndex == value) || (index == 0 && holdemIndex == value);
	}
	
	/**
	 * Example: slot 14 holding 1 gives 3.
	 */
	final int getRaiseLimit() {
		return SaveStore.getSlot(14) + 2;
	}
	
	/**
	 * Example: slot 15 holding 0 gives 1.
	 */
	final int getMinBet() {
		return SaveStore.getSlot(15) + 1;
	}
	
	protected final void updateScene() {
		// Holds the previous state, so looping music starts only when sound changes from off to
		// on.
		boolean musicChanged = musicEnabled;
		int soundSlot = SaveStore.getSlot(3);
		
		if (soundSlot == 1) {
			musicEnabled = true;
		} else {
			musicEnabled = false;
		}
		
		soundManager.setEnabled(musicEnabled);
		
		if (!musicChanged && musicEnabled) {
			soundManager.play(-2147483633, -1);
		}
		
		if (SaveStore.getPage() == 2) {
			boolean needsRepaint = false;
			int gameType = SaveStore.getSlot(7);
			int subType = SaveStore.getSlot(10);
			
			// A sub-type change resets the page's option defaults for that sub-type and the page's
			// flag entry.
			if (lastMode != subType) {
				SaveStore.setAltSlot(9, isModeMatch(gameType, subType) ? 0 : 1);
				SaveStore.setAltSlot(10, 0);
				
				if (subType == 0) {
					SaveStore.setAltSlot(13, 0);
					SaveStore.setAltSlot(14, 1);
					SaveStore.setAltSlot(15, 1);
					SaveStore.setAltSlot(16, 0);
					SaveStore.setAltSlot(17, 0);
				} else if (subType == 1) {
					SaveStore.setAltSlot(13, 1);
					SaveStore.setAltSlot(14, 1);
					SaveStore.setAltSlot(15, 1);
					SaveStore.setAltSlot(16, 1);
					SaveStore.setAltSlot(17, 0);
				} else if (subType == 2) {
					SaveStore.setAltSlot(13, 1);
					SaveStore.setAltSlot(14, 0);
					SaveStore.setAltSlot(15, 0);
					SaveStore.setAltSlot(16, 0);
					SaveStore.setAltSlot(17, 0);
				}
				
				needsRepaint = true;
				lastMode = subType;
				SaveStore.flags[SaveStore.getPage() - 1] = isModeMatch(gameType, lastMode) ? 2 : 1;
			}
			
			// For sub-type 2, raise limit plus slot 13 may not exceed 6; the row under the cursor
			// is clamped. Example: slot 13 = 3, slot 14 = 2 gives 4 + 3 = 7; on the first row slot
			// 14 becomes 6 - 3 - 2 = 1, on the second slot 13 becomes 6 - 4 = 2.
			if (lastMode == 2) {
				if (getRaiseLimit() + SaveStore.getSlot(13) > 6) {
					// The rows sit one further down when isModeMatch holds.
					int first = isModeMatch(gameType, lastMode) ? 3 : 2;
					int second = isModeMatch(gameType, lastMode) ? 4 : 3;
					
					if (SaveStore.cursor == first) {
						SaveStore.setSlot(14, 6 - SaveStore.getSlot(13) - 2);
						needsRepaint = true;
					} else if (SaveStore.cursor == second) {
						SaveStore.setSlot(13, 6 - getRaiseLimit());
						needsRepaint = true;
					}
				}
			}
			
			if (needsRepaint) {
				menu.showScreen(2);
			}
		} else {
			lastMode = -1;
		}
	}
	
	/**
	 * Counts table items that are Level instances against all others and rebuilds a table of the
	 * same kind, slot, skill and ante; kind 0 uses the second count, kind 2 uses both, and any
	 * other kind leaves no table.
	 */
	private void advanceTable() {
		int humanCount = 0;
		int computerCount = 0;
		
		for (int i = 0; i < currentLevel.items.length; ++i) {
			if (currentLevel.items[i] instanceof Level) {
				++humanCount;
			} else {
				++computerCount;
			}
		}
		
		if (currentLevel.kind == 0) {
			currentLevel = Level2.create(currentLevel.slot, currentLevel.skill, computerCount, currentLevel.ante);
		} else if (currentLevel.kind == 1) {
			currentLevel = Level2.create(currentLevel.slot, currentLevel.skill);
		} else if (currentLevel.kind == 2) {
			currentLevel = Level2.create(currentLevel.slot, currentLevel.skill, humanCount, computerCount, currentLevel.ante);
		} else {
			currentLevel = null;
		}
	}
	
	public final void startNewGame() {
		if (wordTable == null) {
			wordTable = new WordTable();
		}
		
		gameOver = false;
		gameOverShown = false;
		
		// On page 15 no table is prepared; tick and paint run only the game-over path.
		if (SaveStore.getPage() == 15) {
			gameOver = true;
			return;
		}
		
		levelPending = false;
		
		if (firstRun) {
			firstRun = false;
		}
		
		soundManager.stopAll();
		int gameType = SaveStore.getSlot(7);
		int subType = SaveStore.getSlot(10);
		
		// Slot 9 selects resume (3), new table from options (4) or next table (5). Resume defers
		// loading to tick unless the active table already has this kind and slot.
		switch (SaveStore.getSlot(9)) {
			case 3:
				if (currentLevel != null && currentLevel.kind == subType && currentLevel.slot == gameType) {
					levelPending = false;
				} else {
					levelPending = true;
				}
				break;
			case 4:
				int raiseLimit = getRaiseLimit();
				
				if (subType == 0) {
					// Player count is capped at 6: slot 12 holding 7 gives 8, then 6.
					int minPlayers = SaveStore.getSlot(12) + 1;
					
					if (minPlayers > 6) {
						minPlayers = 6;
					}
					
					currentLevel = Level2.create(gameType, SaveStore.getSlot(16), minPlayers, getMinBet());
				} else if (subType == 1) {
					currentLevel = Level2.create(gameType, SaveStore.getSlot(16));
				} else if (subType == 2) {
					currentLevel = Level2.create(gameType, SaveStore.getSlot(16), raiseLimit, SaveStore.getSlot(13), getMinBet());
				} else {
					currentLevel = null;
				}
				break;
			case 5:
				advanceTable();
				break;
		}
		
		// Once a table exists and no load is pending, later starts resume it.
		if (currentLevel != null && !levelPending) {
			SaveStore.setAltSlot(9, 0);
			SaveStore.setSlot(9, 3);
		}
		
		nextAction = 0;
		
		// Before the first paint, tick builds the soft keys instead.
		if (splashShown) {
			refreshMenu();
		}
	}
	
	final void refreshMenu() {
		clearCommands();
		setMenu(currentMenu);
	}
	
	/**
	 * Removes the current action command and the back command so setMenu can add a fresh pair.
	 */
	final void clearCommands() {
		if (activeCommand != null) {
			canvas.removeCommand(activeCommand);
			activeCommand = null;
		}
		
		canvas.removeCommand(this.backCommand);
	}
	
	/**
	 * Back is always present; menus 1 to 5 add one action command each, and menu 0 or any other id
	 * leaves back alone.
	 */
	final void setMenu(int menuId) {
		clearCommands();
		canvas.addCommand(this.backCommand, Images.backIcon);
		currentMenu = menuId;
		
		switch (currentMenu) {
			case 0:
				break;
			case 1:
				activeCommand = callCommand;
				canvas.addCommand(callCommand, Images.callIcon);
				break;
			case 2:
				activeCommand = raiseCommand;
				canvas.addCommand(raiseCommand, Images.raiseIcon);
				break;
			case 3:
				activeCommand = foldCommand;
				canvas.addCommand(foldCommand, Images.foldIcon);
				break;
			case 4:
				activeCommand = allInCommand;
				canvas.addCommand(allInCommand, Images.allInIcon);
				break;
			case 5:
				activeCommand = helpCommand;
				canvas.addCommand(helpCommand, Images.helpIcon);
				break;
		}
	}
	
	/**
	 * Clears the saved index for the finished table's slot (2 draw, 0 hold'em, otherwise stud),
	 * saves so that blob is no longer written, then schedules screen 1.
	 */
	public final void finishTable() {
		if (currentLevel.slot == 2) {
			drawIndex = -1;
		} else if (currentLevel.slot == 0) {
			holdemIndex = -1;
		} else {
			studIndex = -1;
		}
		
		releaseGame();
		nextAction = 1;
	}
	
	public final void update() {
		processNextAction();
	}
	
	// startNewGame has already set the soft key: there is nothing left to do on entering.
	public final void enter() {
	}
	
	/**
	 * Reset afterwards so each scheduled action runs once.
	 */
	public final void processNextAction() {
		switch (nextAction) {
			case 1:
				clearCommands();
				menu.changeScreen(1);
				break;
			case 2:
				clearCommands();
				menu.changeScreen(2);
				break;
			case 3:
				SaveStore.setScene(2);
				break;
			case 4:
				clearCommands();
				SaveStore.setScene(0);
				menu.showScreen(10);
				break;
		}
		
		nextAction = 0;
	}
	
	private void drawMessage(Graphics g, String message) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		BitmapFont font = Ui.getFont(2);
		String[] lines = Ui.wrapText(message, screenWidth, font);
		int totalHeight = font.getHeight() * lines.length;
		int y = (GameMIDlet.screenHeight - totalHeight) / 2;
		
		for (int i = 0; i < lines.length; ++i) {
			font.drawString(g, lines[i], screenWidth / 2, y, 1);
			y += font.getHeight();
		}
	}
	
	/**
	 * The first game-over paint only sets the flag tick waits for. The first normal paint shows
	 * the message and sets splashShown, which lets tick run.
	 */
	public final void paint(Graphics g, boolean flag) {
		if (gameOver) {
			if (!gameOverShown) {
				gameOverShown = true;
			}
			return;
		}
		
		if (!splashShown) {
			drawMessage(g, ResourceLoader.getString(111));
			splashShown = true;
		} else if (!flag && currentLevel != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			
			if (shakeLevel > 0) {
				g.setColor(127);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			
			currentLevel.draw(g);
		}
	}
	
	/**
	 * During the splash a key only asks to skip the current stage.
	 */
	public final void onKey(int keyCode, int gameAction) {
		if (phase == -1) {
			int mappedKey = mapKey(keyCode, gameAction);
			pendingEvents.addElement(new Integer(mappedKey));
		} else {
			skipRequested = true;
		}
	}
	
	/**
	 * Back schedules screen 2; every action command queues id 6, the same event tick uses to
	 * advance a finished table.
	 */
	public final void onCommand(Command command) {
		if (command == backCommand) {
			nextAction = 2;
			return;
		}
		
		if (command == callCommand || command == raiseCommand || command == foldCommand || command == allInCommand || command == helpCommand) {
			pendingEvents.addElement(new Integer(6));
		}
	}
	
	// Maps a key code (digits, '*', '#') or, failing that, a game action to an internal input id.
	private int mapKey(int keyCode, int gameAction) {
		// Key codes take priority over game actions; digits 4, 6 and 5 share ids 0, 1 and 2 with
		// LEFT, RIGHT and FIRE, and unmatched input gives -1, which is still queued.
		switch (keyCode) {
			case Canvas.KEY_STAR:
				return 3;
			case Canvas.KEY_NUM0:
				return 4;
			case Canvas.KEY_NUM1:
				return 7;
			case Canvas.KEY_NUM2:
				return 8;
			case Canvas.KEY_NUM3:
				return 9;
			case Canvas.KEY_NUM4:
				return 0;
			case Canvas.KEY_NUM5:
				return 2;
			case Canvas.KEY_NUM6:
				return 1;
			case Canvas.KEY_NUM7:
				return 5;
			case Canvas.KEY_NUM8:
				return 10;
			case Canvas.KEY_NUM9:
				return 12;
			case Canvas.KEY_POUND:
				return 13;
		}
		
		switch (gameAction) {
			case Canvas.LEFT:
				return 0;
			case Canvas.RIGHT:
				return 1;
			case Canvas.FIRE:
				return 2;
			default:
				return -1;
		}
	}
	
	/**
	 * bound must be positive; zero throws ArithmeticException.
	 */
	public static final int randomInt(int bound) {
		return Math.abs(rng.nextInt()) % bound;
	}
	
	// Picks an index at random, each index weighted by its entry in the array.
	public static final int pickWeighted(byte[] weights) {
		// Sums the weights; the draw below falls in 0 to total - 1.
		int total = 0;
		int i = 0;
		
		while (i < weights.length) {
			total += weights[i++];
		}
		
		int target = randomInt(total);
		i = 0;
		
		// Subtracts weights until the target goes negative. Weights {1,3,2} with target 4: 4-1=3,
		// 3-3=0, 0-2=-2, giving index 2.
		while (i < weights.length) {
			if ((target -= weights[i]) < 0) {
				return i;
			}
			
			++i;
		}
		
		// Reached only if no subtraction goes negative; returns the last index.
		return weights.length - 1;
	}
	
	public static final Whe getInstance() {
		return instance;
	}
	
	/**
	 * Null when no table has been built.
	 */
	public static final Level2 getTable() {
		return currentLevel;
	}
}
