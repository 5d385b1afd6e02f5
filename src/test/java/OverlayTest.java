/*
 * Opens the "no mini-games yet" scene over the profile menu and closes it. The menu's top slot
 * must then still hold the same widget objects, with the highlight on item 3 and the left soft-key
 * value 71.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OverlayTest {
    @Test
    public void sceneClosedWithSwitchScreenLeavesTheScreenUnderneathAsItWas() {
        EngineTest.newProfile();
        for (int i = 0; i < 3; i++) {
            Phone.game(Canvas.DOWN);
        }
        int slots = SlotManager.count;
        // Copies the references of the top slot's widgets before the scene opens, so assertSame
        // can show they were not rebuilt.
        ControlSprite[] row = new ControlSprite[Stage.widgetCounts[slots - 1]];
        System.arraycopy(Stage.widgets[slots - 1], 0, row, 0, row.length);
        // Mini-games while none is won: the scene "no mini-games yet" opens over the menu.
        Phone.fire();
        Phone.waitFor(5);
        // Player.scene reads elapsedTime as the open scene's text id, so 85 identifies the scene
        // named above.
        assertEquals(85, GameState2.elapsedTime);
        Phone.fire();
        Phone.waitFor(10);
        assertEquals(slots, SlotManager.count);
        for (int i = 0; i < row.length; i++) {
            assertSame(row[i], Stage.widgets[slots - 1][i]);
        }
        assertEquals(3, GameState2.subStageIndex);
        assertEquals(71, GameMain.softKeyBar.leftValue);
    }
}
