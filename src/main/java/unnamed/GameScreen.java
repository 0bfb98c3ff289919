package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * GameScreen — Abstract base class for all menu/game screen states.
 * <p>
 * Provides a step-based lifecycle, a loading label, an optional overlay
 * Scene, and an optional HUD TextPanel. Subclasses implement the three
 * step-handlers ({@link #stepLoad()}, {@link #stepSetup()},
 * {@link #stepBegin()}) to perform initialization in several steps.
 */
public abstract class GameScreen {

    /** Reference to the engine that supplies timing, input and frame drawing. */
    public GameCanvas engine;

    /** Whether the three-phase init sequence is still running. */
    public boolean running = false;

    /** Current phase (0 = load, 1 = setup, 2 = begin, 3 = done). */
    public int phase;

    /** Total accumulated elapsed time (ms) from the engine's frame deltas. */
    public int elapsedTime = 0;

    /** Elapsed time since the last frame (ms). */
    public int frameDelta;

    /**
     * Wall-clock timestamp of the last frame update.
     */
    public long lastTime = System.currentTimeMillis();

    /**
     * Cumulative wall-clock delta since last reset (ms).
     * Reset by {@link #init()} on re-entry to a screen.
     */
    public int totalDelta = 0;

    /**
     * Wall-clock time since the previous frame update (ms).
     */
    public int lastDelta;

    /**
     * Optional scene painted beneath the subclass content once loading ends. release() releases
     * and nulls it.
     */
    public Scene overlay = null;
    /**
     * Optional text panel painted over the subclass content. While the screen is not running,
     * onLeave() is called on it every frame.
     */
    public TextPanel hud = null;
    /**
     * Taken from GameManager.stringTable by the constructor. loadStrings() replaces it when it has
     * to load a language.
     */
    public StringSource stringSource = null;

    public boolean ready = true;

    /** Last state shown on the first pad indicator. */
    public static int firstPad = -1;
    /** Last state shown on the second pad indicator. */
    public static int secondPad = -1;

    /** Layer holding the two pad indicators. */
    public Scene touchLayer = null;

    /** Label displayed while the init sequence is running. */
    public static String label;

    /**
     * Countdown for stepLoad(). The first call, made with 0, must set it to the number of
     * remaining steps, and each later call decrements it. Reaching 0 ends the load phase.
     */
    public int initStep;
    /**
     * Same countdown contract as initStep, for stepSetup().
     */
    public int loadStep;
    public int idleTicks;

    /**
     * Every GameScreen constructor clears this. While it is true, actions 12 and 13 in
     * isActionHeld() trade key sets.
     */
    public static boolean firstRun = true;

    /**
     * The engine is read from GameManager.canvas only here, so a canvas set later is not seen by
     * this screen.
     */
    public GameScreen() {
        firstRun = false;
        engine = GameManager.canvas;
        stringSource = GameManager.stringTable;
        loadStrings();
    }

    // -------------------------------------------------------------------------
    // Abstract step handlers (implemented by subclasses)
    // -------------------------------------------------------------------------

    /**
     * Called during the first init phase to load resources and create
     * scene components. When loading is complete, set {@link #initStep}
     * to 0 to advance to the next phase.
     */
    protected abstract void stepLoad();

    /**
     * Called during the paint pass to draw the screen contents.
     *
     * @param g the graphics context to draw onto
     */
    protected abstract void paint(Graphics g);

    /**
     * Called during the second init phase to set up scene sources and
     * transition effects. When complete, set {@link #loadStep} to 0.
     */
    protected abstract void stepSetup();

    /**
     * Called once during the third init phase to finalize UI components
     * (e.g. HUD text).
     */
    protected abstract void stepBegin();

    // -------------------------------------------------------------------------
    // Optional lifecycle hooks
    // -------------------------------------------------------------------------

    /**
     * Called by {@link #reset()} between releasing and re-initializing
     * the screen.
     */
    public void onEnter() {
    }

    /**
     * Called from {@link #release()} to release screen-specific resources.
     */
    public void onReleaseExtra() {
    }

    /**
     * Called when the game is paused; does nothing by default.
     */
    public void onPause() {
    }

    /**
     * Stores the two pad states and shows the matching frames on the two
     * indicator actors, creating the indicator layer on first use.
     *
     * @param first state for the first indicator
     * @param second state for the second indicator
     */
    public void setPadState(int first, int second) {
        // These fields are static, so the last pad states are shared by every screen rather than
        // kept per instance.
        firstPad = first;
        secondPad = second;

        // The layer is built once per screen and kept until release(). Later calls only change
        // frames.
        if (touchLayer == null) {
            touchLayer = new Scene();
            touchLayer.allocate(2);
            // Both indicators use the same animation set
            touchLayer.addActor(0x0812, 0x0806, 1, 0, 0);
            touchLayer.addActor(0x0812, 0x0806, 1, 0, 0);

            // Both offsets use actor 0's bounds, which fits because the two actors share one
            // animation set. Indicator 0 goes to 240 - bounds[2], indicator 1 to 0, and both to
            // 320 - bounds[3].
            int[] bounds = touchLayer.getBounds(0);
            touchLayer.setOffset(0, 240 - bounds[2], 320 - bounds[3]);
            touchLayer.setOffset(1, 0, 320 - bounds[3]);
            touchLayer.setFrame(0, 0);
            touchLayer.setFrame(1, 0);
        }

        // Map the first state to a frame index
        switch (firstPad) {
            // Frame mapping: 0 → 0, 0x26 → 1, 0x20 → 2, 0x21 → 3, 0x25 → 4, 0x22 (34) → 5. Any
            // other state leaves the indicator's current frame unchanged.
            case 0:
                touchLayer.setFrame(0, 0);
                break;
            case 0x20:
                touchLayer.setFrame(0, 2);
                break;
            case 0x21:
                touchLayer.setFrame(0, 3);
                break;
            case 0x22:
                touchLayer.setFrame(0, 5);
                break;
            case 0x25:
                touchLayer.setFrame(0, 4);
                break;
            case 0x26:
                touchLayer.setFrame(0, 1);
                break;
        }

        // Map the second state to a frame index
        switch (secondPad) {
            // Same table as the first indicator. Unmatched states again keep the current frame.
            case 0:
                touchLayer.setFrame(1, 0);
                break;
            case 0x20:
                touchLayer.setFrame(1, 2);
                break;
            case 0x21:
                touchLayer.setFrame(1, 3);
                break;
            case 0x22:
                touchLayer.setFrame(1, 5);
                break;
            case 0x25:
                touchLayer.setFrame(1, 4);
                break;
            case 0x26:
                touchLayer.setFrame(1, 1);
                break;
        }
    }

    /**
     * Loads the loading-bar label from the string table (string id 31).
     * The label is padded to at least 10 characters with trailing dots.
     */
    public void loadStrings() {
        // label is static, so loading it here relabels every screen. Language 17408 is loaded only
        // when the label is unset and no string table exists yet.
        if (label == null) {
            if (GameManager.stringTable == null) {
                GameManager.instance.loadLanguage(17408);
                stringSource = GameManager.stringTable;
            }
            label = stringSource.getString(31);
        } else {
            label = stringSource.getString(31);
        }

        // Padding to 10 also guarantees a non-empty label, which renderFrame() needs because it
        // takes a value modulo label.length(). For example, a 7-character label gets three
        // trailing dots.
        int length = label.length();
        if (length < 10) {
            for (int i = length; i < 10; i++) {
                label = label + ".";
            }
        }
    }

    /**
     * Paints the touch-layer overlay (if active) on top of the current frame.
     * Does nothing when {@link #touchLayer} is null.
     *
     * @param g the graphics context
     */
    public void paintOverlay(Graphics g) {
        if (touchLayer != null) {
            // Graphics.translate() is cumulative, so translating by the negated current origin
            // puts the origin back at 0,0 before the frame and indicators are drawn.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            engine.drawFrame(g);
            touchLayer.paintScene(g);
        }
    }

    /**
     * Main per-frame update. Drives the three-phase init sequence while
     * {@link #running} is true; after init completes, updates overlay,
     * HUD and touch layer.
     */
    public void updateFrame() {
        // Two clocks are kept here. elapsedTime sums the engine's frame deltas and drives the
        // loading animation, while totalDelta sums wall-clock time.
        frameDelta = engine.getFrameDelta();
        elapsedTime += frameDelta;

        // Wall-clock delta since the previous update
        lastDelta = (int) (System.currentTimeMillis() - lastTime);
        totalDelta += lastDelta;
        // lastTime is re-read rather than reused, so the time between the two currentTimeMillis()
        // calls is counted in neither delta.
        lastTime = System.currentTimeMillis();

        // Only one init step runs per frame, so loading spreads over many frames and renderFrame()
        // keeps drawing the label in the meantime.
        if (running) {
            switch (phase) {
                // This relies on initStep being 0 on entry, because nothing here resets it.
                // stepLoad() must then set it non-zero, or the phase ends after a single call.
                case 0:
                    stepLoad();
                    if (initStep == 0) {
                        phase++;
                    }
                    break;
                case 1:
                    stepSetup();
                    if (loadStep == 0) {
                        phase++;
                    }
                    break;
                // stepBegin() runs exactly once. running stays true for one more frame until case
                // 3 clears it.
                case 2:
                    stepBegin();
                    phase++;
                    break;
                case 3:
                    running = false;
                    break;
            }
        } else {
            // The overlay, HUD and touch layer are animated only after the init sequence has
            // finished.
            if (overlay != null) {
                overlay.updateActors();
            }
            if (hud != null) {
                hud.onLeave();
            }
            if (touchLayer != null) {
                touchLayer.updateActors();
            }
        }
    }

    /**
     * Returns true if the given action id is currently held.
     * Maps action ids (0–22) to one or more engine key codes.
     *
     * @param action the action id to query
     * @return true if the corresponding key(s) are down this frame
     */
    protected boolean isActionHeld(int action) {
        // Some key codes serve several actions. 6 and 14 share 22, 4 and 15 share 20, 2 and 16
        // share 18, and 8 and 17 share 24. Action 18 reads keys 8 and 34, the same as one of the
        // 12/13 sets.
        switch (action) {
            case 0:
                return engine.isKeyDown((byte) 16);
            case 1:
                return engine.isKeyDown((byte) 17);
            case 2:
                return engine.isKeyDown((byte) 18);
            case 3:
                return engine.isKeyDown((byte) 19);
            case 4:
                return engine.isKeyDown((byte) 20);
            case 5:
                return engine.isKeyDown((byte) 21);
            case 6:
                return engine.isKeyDown((byte) 22);
            case 7:
                return engine.isKeyDown((byte) 23);
            case 8:
                return engine.isKeyDown((byte) 24);
            case 9:
                return engine.isKeyDown((byte) 25);
            case 10:
                return engine.isKeyDown((byte) 10);
            case 11:
                return engine.isKeyDown((byte) 3);
            case 12:
                // Key set swaps with action 13 depending on firstRun
                if (firstRun) {
                    return engine.isKeyDown((byte) 27)
                            || engine.isKeyDown((byte) 7)
                            || engine.isKeyDown((byte) 15);
                } else {
                    return engine.isKeyDown((byte) 29)
                            || engine.isKeyDown((byte) 8)
                            || engine.isKeyDown((byte) 34);
                }
            case 13:
                if (!firstRun) {
                    return engine.isKeyDown((byte) 27)
                            || engine.isKeyDown((byte) 7)
                            || engine.isKeyDown((byte) 15);
                } else {
                    return engine.isKeyDown((byte) 29)
                            || engine.isKeyDown((byte) 8)
                            || engine.isKeyDown((byte) 34);
                }
            case 14:
                return engine.isKeyDown((byte) 5)
                        || engine.isKeyDown((byte) 33)
                        || engine.isKeyDown((byte) 22);
            case 15:
                return engine.isKeyDown((byte) 2)
                        || engine.isKeyDown((byte) 32)
                        || engine.isKeyDown((byte) 20);
            case 16:
                return engine.isKeyDown((byte) 1)
                        || engine.isKeyDown((byte) 30)
                        || engine.isKeyDown((byte) 18);
            case 17:
                return engine.isKeyDown((byte) 6)
                        || engine.isKeyDown((byte) 31)
                        || engine.isKeyDown((byte) 24);
            case 18:
                return engine.isKeyDown((byte) 8)
                        || engine.isKeyDown((byte) 34);
            case 19:
                return engine.isKeyDown((byte) 4)
                        || engine.isKeyDown((byte) 15);
            // Action 20 and any id outside 0 to 22 always report not held.
            case 20:
            default:
                return false;
            case 21:
                return engine.isKeyDown((byte) 7);
            case 22:
                return engine.isKeyDown((byte) 15);
        }
    }

    /**
     * Sets the running flag and resets the phase to 0.
     *
     * @param running true to start the init sequence
     */
    public void setRunning(boolean running) {
        // This starts frame-driven init through updateFrame(). initStep and loadStep are not
        // cleared here, so they must already be 0.
        this.running = running;
        phase = 0;
    }

    /**
     * Resets timers and, when not running, runs the full initialization
     * sequence: stepLoad → stepSetup → stepBegin, the first two looped
     * until their step counters reach 0.
     */
    public void init() {
        // Timers restart so the loading animation and the wall-clock total count from this call.
        elapsedTime = 0;
        totalDelta = 0;
        lastTime = System.currentTimeMillis();

        // When running is true, init is left to updateFrame(). Otherwise all phases run
        // synchronously within this call.
        if (!running) {
            // Zeroed so the first stepLoad() call sees 0 and sets the step count. With a count of
            // 4, the loop makes five calls: the setup call, then 4, 3, 2 and 1.
            initStep = 0;
            do {
                stepLoad();
            } while (initStep != 0);

            loadStep = 0;
            do {
                stepSetup();
            } while (loadStep != 0);

            stepBegin();
        }
    }

    /**
     * Releases current resources, runs the enter hook, and
     * reinitializes the screen.
     */
    public void reset() {
        // Order matters here. release() nulls the overlay, HUD, touch layer and the static label
        // before onEnter() and init() rebuild the screen.
        release();
        onEnter();
        init();
    }

    /**
     * Renders one frame. While {@link #running} is true, draws the
     * loading label; otherwise draws the overlay, then the subclass
     * {@link #paint(Graphics)}, then the HUD, and finally the touch layer.
     *
     * @param g the graphics context
     */
    public void renderFrame(Graphics g) {
        if (running) {
            // The loading view first clears the whole 240 by 320 area.
            g.setColor(0xFBEFD0);
            g.fillRect(0, 0, 240, 320);

            // One character of the label is drawn offset; it moves along over time
            int pos = ((elapsedTime / 100) + label.length()) % label.length();

            // pos advances one character every 100 ms and wraps. With a 10-character label and
            // elapsedTime 2350, pos is (23 + 10) % 10 = 3. The three branches avoid drawing an
            // empty piece when pos is the first or last character.
            if (pos == 0) {
                int charWidth = GameManager.renderer.measureString(label, pos, 1);
                GameManager.renderer.drawSubstring(
                        g, label, pos, 1,
                        (240 - GameManager.renderer.getHeight()) / 2,
                        (320 - GameManager.renderer.stringWidth(label)) / 2, 16);
                GameManager.renderer.drawSubstring(
                        g, label, pos + 1, label.length() - pos - 1,
                        (240 - GameManager.renderer.getHeight() * 3 / 2) / 2,
                        (320 - GameManager.renderer.stringWidth(label)) / 2 + charWidth, 16);
            } else if (pos == label.length() - 1) {
                int prefixWidth = GameManager.renderer.measureString(label, 0, pos);
                GameManager.renderer.drawSubstring(
                        g, label, 0, pos,
                        (240 - GameManager.renderer.getHeight() * 3 / 2) / 2,
                        (320 - GameManager.renderer.stringWidth(label)) / 2, 16);
                GameManager.renderer.drawSubstring(
                        g, label, pos, 1,
                        (240 - GameManager.renderer.getHeight()) / 2,
                        (320 - GameManager.renderer.stringWidth(label)) / 2 + prefixWidth, 16);
            } else {
                // The single character uses (240 - h) / 2 and the other pieces (240 - h * 3 / 2) /
                // 2, so it sits h / 4 further along; with h = 16 that is 112 against 108. The
                // other coordinate starts at (320 - stringWidth) / 2 and adds the widths of
                // earlier pieces, so the pieces abut.
                int prefixWidth = GameManager.renderer.measureString(label, 0, pos);
                int charWidth = GameManager.renderer.measureString(label, pos, 1);
                GameManager.renderer.drawSubstring(
                        g, label, 0, pos,
                        (240 - GameManager.renderer.getHeight() * 3 / 2) / 2,
                        (320 - GameManager.renderer.stringWidth(label)) / 2, 16);
                GameManager.renderer.drawSubstring(
                        g, label, pos, 1,
                        (240 - GameManager.renderer.getHeight()) / 2,
                        (320 - GameManager.renderer.stringWidth(label)) / 2 + prefixWidth, 16);
                GameManager.renderer.drawSubstring(
                        g, label, pos + 1, label.length() - pos - 1,
                        (240 - GameManager.renderer.getHeight() * 3 / 2) / 2,
                        (320 - GameManager.renderer.stringWidth(label)) / 2 + prefixWidth + charWidth, 16);
            }
        } else {
            // Paint order sets the stacking: overlay first, then subclass content, then the HUD,
            // with the engine frame and touch layer on top.
            if (overlay != null) {
                overlay.paintScene(g);
            }
            paint(g);
            if (hud != null) {
                hud.paint(g);
            }
            paintOverlay(g);
        }
    }

    /**
     * Releases all owned scene and text-panel components.
     * Calls {@link #onReleaseExtra()} after the overlay is released.
     */
    public void release() {
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
        // onReleaseExtra() runs after the overlay is gone but while the HUD and touch layer still
        // exist.
        onReleaseExtra();
        if (hud != null) {
            hud.release();
            hud = null;
        }
        if (touchLayer != null) {
            touchLayer.release();
            touchLayer = null;
        }
        // label is static, so this clears it for every screen. The next constructor's
        // loadStrings() call reads it again.
        if (label != null) {
            label = null;
        }
    }
}
