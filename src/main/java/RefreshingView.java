// Base class for dirty-rect, self-refreshing views
public abstract class RefreshingView extends ControlSprite {
    
    public RefreshingView(Rect rect) {
        super(rect);
    }
    
    public abstract void update();
    
    // Adds to the global score and posts event 76
    public static void addScore(int amount) {
        GameConfig.points += amount;
        EventBus.markUsed(76);
    }
    
    // Get the bounding rectangle of what needs to be redrawn
    // Returns null if nothing changed, or the dirty rect if it needs repaint
    public abstract Rect getDirtyRegion();
    
    // Executes the repaint using the dirty rectangle
    public final void repaintRegion() {
        // Called each frame; repaints only when the subclass reports a dirty region, so returning
        // bounds forces a full redraw.
        Rect dirty;
        if ((dirty = getDirtyRegion()) != null) {
            repaint(dirty);
        }
    }
}
