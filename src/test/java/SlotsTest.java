/*
 * Builds every step of slot types 0 to 54 on a suspended game loop and records each
 * RuntimeException as a "type/step" line. The test passes only if no step throws. Before that, it
 * fills in what the slot setups read: a profile with data, three test results, a board and the
 * opened dialog.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SlotsTest {
    @Test
    public void everyStepOfEverySlotTypeBuildsTheWidgetsItsSetupLooksUp() {
        Phone.start();
        GameMain.suspended = true;
        Phone.frames(4);
        // What the screens around the slots have set up: a profile with its data, a test's three
        // results, a list on screen, an episode board and the encyclopedia's tree.
        GameConfig.currentSlot = 0;
        GameConfig.startSlot(0, Glyphs.toBytes("Anna"));
        GameConfig.pendingBytes = Glyphs.toBytes("Anna Smith");
        GameConfig.pendingDates = new int[] {15, 7, 1990};
        GameConfig.saveSlot(0);
        GameConfig.scratchBytes = new byte[] {40, 60, 80};
        GameState2.stageIndex = 1;
        GameConfig.board = new ActiveEvent(new Rect(0, 20, 176, 150), 0);
        Phone.loop().onOpenDialog();
        StringBuffer failed = new StringBuffer();
        for (int type = 0; type <= 54; type++) {
            for (int step = 0; step < Resources.getCount(type); step++) {
                try {
                    // Each step starts with no slots and new menu and game sprites, so one step's
                    // leftovers cannot affect the next.
                    SlotManager.clearAll();
                    GameState2.menuScene = GameCanvas.createSprite(0, new Rect(8, 40, 160, 100), -1);
                    GameState2.gameScene = GameCanvas.createSprite(1, new Rect(8, 40, 160, 100), -1);
                    SlotManager.addSlotAtValue((byte) type, step);
                } catch (RuntimeException e) {
                    failed.append(type + "/" + step + " " + e + "\n");
                }
            }
        }
        // An empty string means no step threw; otherwise the message names each failing type and
        // step with its exception.
        assertEquals("", failed.toString());
    }
}
