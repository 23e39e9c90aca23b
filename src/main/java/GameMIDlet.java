/*
 * Runs a MIDlet game on one background thread that, every 20 ms, measures a smoothed frame time,
 * picks the active screen, updates it and repaints the canvas synchronously. Two paths share that
 * loop. While gameStarted is set, a state machine in updateMenu first asks whether sound should be
 * on, then passes frames, keys and commands to the subclass's handleInput, onKey and drawMenu.
 * After that, SaveStore's scene number chooses a Screen whose update, enter, tick, paint and key
 * handlers are driven instead. Platform lifecycle calls mostly set flags that the loop reads, and
 * cleanup runs on the loop thread when it exits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Runnable, Screen {
    /**
     * Milliseconds since the last resetFrameTimer, summed from the uncapped gaps between frames;
     * it is passed to tick and updateMenu alongside the smoothed frame time.
     */
    private int totalTime = -1;
    private long lastTime = -1;
    /**
     * Slot in frameTimes that the next measurement overwrites, kept in 0..7.
     */
    private int frameIndex = -1;
    private int[] frameTimes;
    /**
     * Running sum of the eight frameTimes entries, so the average needs no loop; it must change in
     * step with the array.
     */
    private int frameTimeSum = -1;

    /**
     * Receives updates, paints and input; null while the menu state machine runs, because
     * selectScene returns null while gameStarted is set.
     */
    private Screen currentScene;
    protected GameCanvas canvas;
    protected MidiPlayer soundManager;
    protected StoryPlayer menu;

    private boolean quitting;
    private boolean started;
    private boolean destroyed;
    private boolean paused;
    private boolean resourcesReleased;
    private boolean loading;
    /**
     * Set only inside repaintNow, so paintGame ignores paints the system requests on its own.
     */
    public boolean rendering;
    /**
     * True from the first startApp until handleInput reports the menu finished; while true,
     * frames, keys and commands go to the menuState machine instead of a Screen.
     */
    private boolean gameStarted;
    /**
     * -1 means the menu is about to be shown, 2 means the sound prompt is up, 3 means handleInput
     * and drawMenu are running.
     */
    public int menuState = -1;
    /**
     * Latest command received on the menu path; state 2 compares it against the two sound
     * commands.
     */
    private Command lastCommand;
    private boolean menuInitialized;
    private Command soundOnCommand;
    private Command soundOffCommand;
    private Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    private static GameMIDlet instance;

    public GameMIDlet() {
        instance = this;
        try {
            // The array must exist before resetFrameTimer fills it.
            this.frameTimes = new int[8];
            this.resetFrameTimer();
            this.canvas = Factory.newCanvas();
            screenWidth = this.canvas.getWidth();
            screenHeight = this.canvas.getHeight();
            this.soundManager = Factory.newSoundPlayer();
            // Sound stays off until the player answers the sound prompt in updateMenu.
            this.soundManager.setEnabled(false);
            this.menu = new StoryPlayer(this.canvas);
            ResourceLoader.init();
            Ui.init(this.menu.getHeader());
            SaveStore.setAltSlot(4, 1);
            SaveStore.setAltSlot(5, 1);
            SaveStore.setAltSlot(6, 1);
        } catch (Throwable error) {
            throw error;
        }

    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    private void releaseResources() {
        if (!this.resourcesReleased) {
            ResourceLoader.release();
            this.resourcesReleased = true;
        }

    }

    protected final void startApp() {
        try {
            // The platform calls startApp again after a pause; only the first call builds the game
            // and starts the loop thread, and later calls only resume.
            if (this.started) {
                this.resumeApp();
            } else {
                SaveStore.setAltSlot(7, 1);
                this.gameStarted = true;
                // initGame and loadGame run on the calling thread before the loop thread starts,
                // so the first frame sees a loaded game.
                this.initGame();
                this.loadGame();
                this.canvas.setGame(this);
                this.canvas.setActive(true);
                this.gameThread = new Thread(this);
                this.gameThread.start();
                this.started = true;
            }
        } catch (Throwable error) {
            throw error;
        }

    }

    protected final void pauseApp() {
        try {
            this.soundManager.pause();
            // While paused, the loop keeps sleeping in 20 ms steps but skips every update and
            // repaint.
            this.paused = true;
            this.onPause();
        } catch (Throwable error) {
        }

    }

    protected final void resumeApp() {
        try {
            SaveStore.resumed = true;
            // Restarting lastTime here keeps the paused interval out of totalTime and the frame
            // average.
            this.lastTime = System.currentTimeMillis();
            this.paused = false;
            if (this.menuState != -1) {
                Ui.setSelection(0);
            }
        } catch (Throwable error) {
        }

    }

    protected final void destroyApp(boolean unconditional) {
        try {
            // destroyed stops the loop from calling notifyDestroyed itself, since the platform is
            // already destroying the MIDlet; quitting ends the loop.
            this.destroyed = true;
            this.quitting = true;
            if (this.gameThread != null) {
                // Waits until the loop thread has run releaseGame and released resources; an
                // interrupt ends the wait silently.
                this.gameThread.join();
                this.gameThread = null;
            }
        } catch (Throwable error) {
        }

    }

    public final void run() {
        try {
            while(!this.quitting) {
                int frameTime;
                boolean needsRepaint;
                if (!this.paused) {
                    frameTime = this.measureFrameTime();
                    // The scene is chosen fresh from SaveStore each frame, so a scene number set
                    // elsewhere takes effect on the next pass.
                    this.currentScene = this.selectScene();
                    if (this.currentScene != null) {
                        this.currentScene.update();
                        // Re-read after update because update may change the scene number; a new
                        // screen gets enter and a fresh frame timer before its first tick.
                        Screen nextScene = this.selectScene();
                        if (this.currentScene != nextScene) {
                            if (nextScene != null) {
                                nextScene.enter();
                                this.resetFrameTimer();
                            }

                            this.currentScene = nextScene;
                        } else if (this.currentScene == this.menu) {
                            this.updateScene();
                        }

                        // Checked again because update may have requested quitting (scene 4) or a
                        // pause may have arrived meanwhile; tick and repaint are then skipped.
                        if (!this.quitting && !this.paused) {
                            this.currentScene.tick(frameTime, this.totalTime);
                            this.repaintNow();
                        }
                    } else if (this.gameStarted) {
                        needsRepaint = this.updateMenu(frameTime, this.totalTime);
                        if (!this.quitting && !this.paused && needsRepaint) {
                            this.repaintNow();
                        }
                    }
                }

                try {
                    // The fixed sleep follows every pass, so frames are at least 20 ms apart plus
                    // update and paint time.
                    Thread.sleep(20);
                } catch (Exception error) {
                }
            }

            // Cleanup order: stop sound, let the subclass release its data, then release shared
            // resources once.
            if (this.quitting) {
                this.soundManager.pause();
                this.releaseGame();
                this.releaseResources();
                if (!this.destroyed) {
                    this.notifyDestroyed();
                }
            }
        } catch (Throwable error) {
            // An error in the loop takes the same shutdown path, so the MIDlet does not stay open
            // without its loop thread.
            error.printStackTrace();
            this.soundManager.pause();
            this.releaseGame();
            this.releaseResources();
            if (!this.destroyed) {
                this.notifyDestroyed();
            }
        }

    }

    public final void repaintNow() {
        this.rendering = true;
        this.canvas.repaint();
        // serviceRepaints blocks until the pending paint completes, so rendering is cleared only
        // after paintGame has run.
        this.canvas.serviceRepaints();
        this.rendering = false;
    }

    public final void paintGame(Graphics graphics) {
        if (this.rendering) {
            if (this.currentScene != null) {
                this.currentScene.paint(graphics, this.loading);
            } else if (this.gameStarted) {
                this.drawMenuState(graphics);
            }

        }
    }

    public final void keyPressed(int keyCode) {
        int gameAction = 0;

        try {
            // MIDP's getGameAction throws for key codes it does not recognise; gameAction then
            // stays 0.
            gameAction = this.canvas.getGameAction(keyCode);
        } catch (Exception error) {
        }

        if (this.currentScene != null) {
            this.currentScene.onKey(keyCode, gameAction);
        } else if (this.gameStarted) {
            this.handleMenuKey(keyCode, gameAction);
        }

    }

    public final void keyReleased(int keyCode) {
        if (this.currentScene != null) {
            this.canvas.getGameAction(keyCode);
        }

    }

    public final void keyRepeated(int keyCode) {
        if (this.currentScene != null) {
            this.canvas.getGameAction(keyCode);
        }

    }

    public final void handleCommand(Command command) {
        if (this.currentScene != null) {
            this.currentScene.onCommand(command);
        } else if (this.gameStarted) {
            // On the menu path the command is only stored here; updateMenu reads it on its next
            // frame.
            this.lastCommand = command;
            if (this.menuState == 3) {
                // In state 3 a command reaches onCommand and is then also delivered as a fire
                // press on key 5, so key handling reacts as if select were pressed.
                this.onCommand(command);
                this.handleMenuKey(Canvas.KEY_NUM5, Canvas.FIRE);
            }
        }
    }

    protected abstract void initGame();

    protected abstract void onPause();

    protected abstract void loadGame();

    protected abstract void releaseGame();

    protected abstract void onMenuShow();

    protected abstract void onMenuHide();

    protected abstract boolean handleInput(int frameTime, int totalTime);

    protected abstract void drawMenu(Graphics graphics);

    protected abstract void updateScene();

    public abstract void onKey(int keyCode, int gameAction);

    public abstract void onCommand(Command command);

    private void showMenu() {
        this.onMenuShow();
    }

    private void hideMenu() {
        this.onMenuHide();
    }

    private void handleMenuKey(int keyCode, int gameAction) {
        switch (this.menuState) {
            case 2:
                break;
            case 3:
                this.onKey(keyCode, gameAction);
        }

    }

    private boolean updateMenu(int frameTime, int totalTime) {
        boolean needsRepaint = true;
        Ui.setSelection(0);
        switch (this.menuState) {
            case -1:
                // Showing the menu and recursing lets the state 2 setup run in the same frame, so
                // the prompt appears without waiting a frame.
                this.showMenu();
                this.menuState = 2;
                needsRepaint = this.updateMenu(frameTime, totalTime);
                break;
            case 0:
            case 1:
            default:
                break;
            case 2:
                // The first pass only builds the prompt; later passes wait until a command is
                // stored in lastCommand.
                if (!this.menuInitialized) {
                    // Sound on/off prompt shown before the game starts
                    this.soundOnCommand = new Command(ResourceLoader.getString(7), Command.OK, 1);
                    this.soundOffCommand = new Command(ResourceLoader.getString(8), Command.CANCEL, 1);
                    this.canvas.setSoftKey(this.soundOnCommand, null);
                    this.canvas.setSoftKey(this.soundOffCommand, null);
                    Image background = ResourceLoader.loadImage(Integer.MIN_VALUE);

                    Ui.showPanel(background, "", 1, 0, 0, screenWidth, screenHeight, null);
                    Ui.setMessage(ResourceLoader.getString(9));
                    this.menuInitialized = true;
                } else if (this.lastCommand != null) {
                    if (this.lastCommand == this.soundOnCommand) {
                        // Slot 3 stores the sound choice, 1 for on and 0 for off.
                        SaveStore.setSlot(3, 1);
                        if (this.soundManager != null) {
                            this.soundManager.setEnabled(true);
                        }
                    } else if (this.lastCommand == this.soundOffCommand) {
                        SaveStore.setSlot(3, 0);
                        if (this.soundManager != null) {
                            this.soundManager.setEnabled(false);
                        }
                    }

                    // Closing the panel and removing both soft keys before state 3 keeps the
                    // prompt's commands from lingering.
                    Ui.closePanel();
                    this.canvas.removeSoftKey(this.soundOnCommand);
                    this.canvas.removeSoftKey(this.soundOffCommand);
                    this.soundOnCommand = null;
                    this.soundOffCommand = null;
                    this.menuState = 3;
                }
                break;
            case 3:
                boolean stillRunning = this.handleInput(frameTime, totalTime);
                // A false result ends the menu path: with gameStarted cleared and scene 0 set, the
                // next selectScene returns the StoryPlayer, and this frame is not repainted.
                if (!stillRunning) {
                    this.hideMenu();
                    this.menuState = -1;
                    this.gameStarted = false;
                    needsRepaint = false;
                    SaveStore.setScene(0);
                }
        }

        return needsRepaint;
    }

    private void drawMenuState(Graphics graphics) {
        switch (this.menuState) {
            case 0:
            case 1:
            default:
                break;
            case 2:
                // State 2 paints the Ui panel holding the sound prompt.
                Ui.paint(graphics);
                break;
            case 3:
                this.drawMenu(graphics);
        }

    }

    protected final void resetFrameTimer() {
        this.totalTime = 0;
        this.lastTime = System.currentTimeMillis();
        this.frameIndex = 0;

        // Seeding all eight slots with 40 and the sum with 320 (8 × 40) makes the first average 40
        // instead of climbing from zero.
        for(int index = 0; index < 8; ++index) {
            this.frameTimes[index] = 40;
        }

        this.frameTimeSum = 320;
    }

    // Returns the average of the last 8 frame durations, each capped at 500 ms
    private int measureFrameTime() {
        long now = System.currentTimeMillis();
        int elapsed = (int)(now - this.lastTime);
        // totalTime gets the raw gap; only the value fed to the average is capped.
        this.totalTime += elapsed;
        this.lastTime = now;
        if (elapsed > 500) {
            elapsed = 500;
        }

        // Replaces the oldest sample: after a reset, a 200 ms frame gives 320 − 40 + 200 = 480 and
        // returns 60; a 2000 ms stall is capped to 500, giving 780 >> 3 = 97, while totalTime
        // still grows by 2000.
        this.frameTimeSum -= this.frameTimes[this.frameIndex];
        this.frameTimeSum += elapsed;
        this.frameTimes[this.frameIndex] = elapsed;
        // Addition binds tighter than &, so this is (frameIndex + 1) & 7, wrapping 7 back to 0.
        this.frameIndex = this.frameIndex + 1 & 7;
        return this.frameTimeSum >> 3;
    }

    private Screen selectScene() {
        // While gameStarted is set, no Screen runs and the menu state machine gets the frame.
        if (this.gameStarted) {
            return null;
        } else {
            // Scene 0 selects the StoryPlayer and 1 this object's own Screen methods; 2, 3, 6 and
            // unknown values keep the current screen; 4 sets quitting, so the loop ends after this
            // pass.
            switch (SaveStore.getScene()) {
                case 0:
                    return this.menu;
                case 1:
                    return this;
                case 2:
                case 3:
                case 6:
                default:
                    return this.currentScene;
                case 4:
                    this.quitting = true;
                    return null;
            }
        }
    }
}
