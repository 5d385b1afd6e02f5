import javax.microedition.lcdui.Graphics;

/**
 * The phone's canvas. It paints the stage, turns the keys into event ids (digits 0-9, * 10, # 11,
 * arrows 12-15, clear 19; the left soft key and fire 65 and the right soft key 66 while they have
 * a label; a release is the id + 21) and suspends the loop while the phone hides the MIDlet.
 */
public final class GameMain extends javax.microedition.lcdui.game.GameCanvas {
    private static GameMain instance;
    // The soft-key bar at the bottom of the screen.
    public static InfoPanel softKeyBar;
    public static long frameTime;
    public static boolean suspended;
    // No paint pending.
    public static boolean ready = true;
    public static boolean needsFlush;
    public static boolean soundDisabled;
    // The last slot under the grey backdrop of an overlay, or -1.
    public static int focusIndex = -1;
    /**
     * At most three backdrop sprites; a fourth addSprite throws.
     */
    private static ControlSprite[] backdrop = new ControlSprite[3];
    private static int backdropCount;
    /**
     * Filled by the key callbacks and emptied by waitFrame, both under its lock. Keys beyond 16 a
     * frame are dropped.
     */
    private static int[] pendingKeys = new int[16];
    private static int pendingCount;

    private GameMain() {
        super(false);
        softKeyBar = new InfoPanel((short) 0, (short) 196, (short) 176, (short) 12, (byte) 0, -1);
    }

    public static GameMain getInstance() {
        if (instance == null) {
            instance = new GameMain();
        }
        return instance;
    }

    public final void paint(Graphics g) {
        paintFrame(g);
        ready = true;
    }

    public final void paintFrame(Graphics g) {
        if (g == null) {
            g = getGraphics();
        }
        // The screen is 176 by 208.
        g.setClip(0, 0, 176, 208);
        Stage.background.paint(g);
        // The soft-key bar lies under the slots: a full-screen page (the links) draws its own.
        softKeyBar.paint(g);
        for (int i = 0; i < backdropCount; i++) {
            paintWidget(g, backdrop[i]);
        }
        for (int slot = 0; slot < SlotManager.count; slot++) {
            if (SlotManager.isShown(slot)) {
                for (int i = 0; i < Stage.widgetCounts[slot]; i++) {
                    paintWidget(g, Stage.widgets[slot][Stage.drawOrder[slot][i]]);
                }
            }
        }
        needsFlush = false;
    }

    private static void paintWidget(Graphics g, ControlSprite widget) {
        if (widget == null || !widget.shown) {
            return;
        }
        // The clip is reset for each widget, so one widget's clip never carries to the next.
        g.setClip(0, 0, 176, 208);
        if (widget.clipped) {
            g.clipRect(widget.clip.x, widget.clip.y, widget.clip.width, widget.clip.height);
        }
        widget.paint(g);
        widget.dirty = false;
    }

    public final void setSoftKeys(int left, int right) {
        softKeyBar.setState(left, (byte) 0, -1, (byte) 0, right, (byte) 0);
    }

    public static void releaseAll() {
        // With no labels the soft keys give no event.
        instance.setSoftKeys(-1, -1);
    }

    // Hands each event of the frame to the widgets registered for it; a widget may unregister
    // itself while it handles the event.
    public static void dispatchEvents() {
        for (int id = EventBus.nextRecent(); id >= 0; id = EventBus.nextRecent()) {
            int n = EventBus.cacheSizes[id];
            // n is taken first, so widgets bound while handling wait for the next event. The
            // second test stops the loop if the list shrinks.
            for (int i = 0; i < n && i < EventBus.cacheSizes[id]; ) {
                ControlSprite widget = EventBus.cache[id][i];
                widget.handleKey((byte) id);
                // A widget that unbound itself has the next one shifted into i, so i stays.
                if (EventBus.cache[id][i] == widget) {
                    i++;
                } else {
                    n--;
                }
            }
        }
    }

    // Paints the frame, sleeps out the rest of ms since frameTime, then posts the keys pressed
    // meanwhile, so that each reaches one whole frame.
    public static void waitFrame(long ms) {
        if (instance.isShown()) {
            ready = false;
            instance.repaint();
            instance.serviceRepaints();
        }
        long wait = ms - (System.currentTimeMillis() - frameTime);
        try {
            // Sleeps at least 1 ms even when the frame ran over.
            Thread.sleep(wait > 0 ? wait : 1);
        } catch (InterruptedException e) {
        }
        synchronized (pendingKeys) {
            for (int i = 0; i < pendingCount; i++) {
                EventBus.markUsed(pendingKeys[i]);
            }
            pendingCount = 0;
        }
    }

    private static void post(int id) {
        synchronized (pendingKeys) {
            if (pendingCount < pendingKeys.length) {
                pendingKeys[pendingCount++] = id;
            }
        }
    }

    private int eventOf(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 10;
            case KEY_POUND:
                return 11;
            // The soft keys count only while the bar shows a label for them.
            case -6:
                return softKeyBar.leftValue >= 0 ? 65 : -1;
            case -7:
                return softKeyBar.rightValue >= 0 ? 66 : -1;
            case -8:
                return 19;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 12;
            case DOWN:
                return 13;
            case LEFT:
                return 14;
            case RIGHT:
                return 15;
            // Fire acts as the left soft key.
            case FIRE:
                return softKeyBar.leftValue >= 0 ? 65 : -1;
        }
        return -1;
    }

    // While a slot opens (Stage.flashing) the keys are not taken.
    protected final void keyPressed(int keyCode) {
        if (Stage.flashing) {
            return;
        }
        int id = eventOf(keyCode);
        if (id >= 0) {
            post(id);
        }
        // Every key press is followed by 42, so that the screens with text fields look again.
        post(42);
        // Clear also works as the right soft key while going back is allowed.
        if (id == 19 && CMIDlet.gameLoop.isBackAllowed()) {
            post(66);
        }
    }

    protected final void keyReleased(int keyCode) {
        int id = eventOf(keyCode);
        // Only ids 0-15 post a release; the soft keys and clear do not.
        if (id >= 0 && id <= 15) {
            post(id + 21);
        }
    }

    // A hide of the canvas that is still the current one changes nothing: MicroEmulator's
    // setCurrent of the canvas already shown (startApp after pauseApp) sends the show before it.
    protected final void hideNotify() {
        if (isShown()) {
            return;
        }
        suspended = true;
        soundDisabled = true;
        SoundPlayer.stopSound();
    }

    // Back from an interruption: a game screen gets the game menu (6), a menu the pause popup (7).
    protected final void showNotify() {
        suspended = false;
        soundDisabled = false;
        GameCanvas loop = CMIDlet.gameLoop;
        if (loop != null) {
            // -1 with no screen layer or category, 0 for category zero, 1 for the rest.
            GameState2.resumeMenu = loop.getScreenLayer() == -1 || loop.getScreenCategory() == -1 ? -1 : loop.isCategoryZero() ? 0 : 1;
            GameState2.resumePending = true;
            // An event, so that the next frame is handled and opens the overlay.
            post(83);
        }
    }

    // A backdrop sprite under the overlays (GameCanvas.setLoadingMode).
    public static void addSprite(ControlSprite sprite) {
        backdrop[backdropCount++] = sprite;
    }

    public static void recycleSprites() {
        if (backdropCount > 0) {
            // One call disposes only the last backdrop sprite added.
            backdrop[--backdropCount].dispose();
            backdrop[backdropCount] = null;
        }
        focusIndex = -1;
    }

    public static void resetSprites() {
        Stage.background.setDirty(true);
    }

    public static void clearSprites() {
        SlotManager.clearAll();
    }

    // The n-th widget that the setup of the slot of that type registered.
    public static ControlSprite getSprite(int slotType, int n) {
        return Stage.focusable(slotType, n);
    }

    // The first widget of that kind in the slot.
    public static ControlSprite findSprite(int slot, int kind) {
        for (int i = 0; i < Stage.widgetCounts[slot]; i++) {
            if (Stage.widgets[slot][i].kind == kind) {
                return Stage.widgets[slot][i];
            }
        }
        return null;
    }

    public static ImageWidget getWidget(int slot, int imageCode) {
        return findIcon(slot, imageCode, 0);
    }

    // The icon of the slot that shows that image code, skipping the first skip of them.
    public static ImageWidget findIcon(int slot, int imageCode, int skip) {
        for (int i = 0; i < Stage.widgetCounts[slot]; i++) {
            ControlSprite widget = Stage.widgets[slot][i];
            if (widget instanceof ImageWidget && ((ImageWidget) widget).imageIndex == Resources.spriteOf(imageCode)
                    && ((ImageWidget) widget).frame == Resources.getFrameIndex(imageCode) && skip-- == 0) {
                return (ImageWidget) widget;
            }
        }
        return null;
    }

    public static void endScene() {
    }

    public static void notifySolved() {
    }
}
