/**
 * The screen machine under GameCanvas. A switch is queued with changeScreen or switchScreen and
 * posts event 45; GameCanvas.run applies it at the end of the frame: reloadScreen runs the old
 * screen's exit hook, the target (or its loader, 3 or 4) becomes current, and finishLoad runs the
 * new screen's enter hook. Each frame updateScene runs the current screen's update hook.
 */
public abstract class GameState {
    public short currentScreen;
    public short previousScreen;
    public short returnScreen;
    public short queuedScreen;
    // The loader shown on the way to queuedScreen: 3 or 4, or 2 for none.
    public short requestedScreen = 2;
    // While true, updateScene runs every frame, with or without events.
    public boolean screenChanged;
    public boolean mustReload;
    public boolean reloadRequested;

    protected abstract void enter(short screen);

    protected abstract void update(short screen);

    protected abstract void exit(short screen);

    public final void changeScreen(short target, short loader) {
        queuedScreen = target;
        requestedScreen = loader;
        // mustReload makes run call reloadScreen; reloadRequested makes it call finishLoad.
        mustReload = true;
        reloadRequested = true;
        EventBus.markUsed(45);
    }

    public final void changeScreen(short target) {
        changeScreen(target, (short) 2);
    }

    // Back to a screen still built under an overlay: the overlay's exit hook runs, the target
    // gets neither stage data nor its enter hook.
    public final void switchScreen(short target) {
        changeScreen(target);
        // Has to follow changeScreen, which sets it.
        reloadRequested = false;
    }

    public final void reloadScreen() {
        // Cleared before the exit hook, so a switch queued from it stands.
        mustReload = false;
        exit(currentScreen);
    }

    public final void finishLoad() {
        // Cleared before the enter hook, so the hook may queue another switch.
        reloadRequested = false;
        enter(currentScreen);
    }

    // Ends a loader: on to the screen it was loading.
    public final void stopScene() {
        // The loader's updating every frame ends before the switch is queued.
        screenChanged = false;
        changeScreen(returnScreen);
    }

    public final void updateScene() {
        update(currentScreen);
    }
}
