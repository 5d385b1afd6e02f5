import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J18: a riddle from its spot, answered wrong, tried again and answered right, pays once. */
public class RiddleTest {
    // The digits of the number, with the multi-tap pause between two equal keys.
    private static String keys(int number) {
        String digits = String.valueOf(number);
        StringBuffer keys = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            // A comma between equal digits gives the multi-tap pause, so 300 is typed as "30,0".
            if (i > 0 && digits.charAt(i) == digits.charAt(i - 1)) {
                keys.append(',');
            }
            keys.append(digits.charAt(i));
        }
        return keys.toString();
    }

    private static void question() {
        Player.until("the riddle's question", new Player.State() {
            public boolean reached() {
                return Phone.loop().currentScreen == 50 && GameState2.pendingAction == 2 && SlotManager.getValue(47) == 11
                        && ((TextInputField) GameMain.getSprite(47, 0)).length == 0 && !EventBus.isLocked(45);
            }
        });
    }

    @Test
    public void theRightAnswerPaysItsPointsOnce() {
        Story.start();
        Story.walk(8, 2);
        assertEquals(102, GameConfig.board.eventId);
        Phone.fire();
        Player.until("the riddle's intro", new Player.State() {
            public boolean reached() {
                return Phone.loop().currentScreen == 50 && SlotManager.getValue(47) == 10 && !EventBus.isLocked(45);
            }
        });
        Phone.fire();
        question();
        // The answer text sits at 234 + 2 * selectedIndex.
        int answer = Glyphs.decimalToInt(Resources.getText(234 + 2 * GameConfig.selectedIndex));
        // One more than the answer is always wrong.
        Phone.type(keys(answer + 1));
        Phone.fire();
        Games.scene(66);
        assertEquals(0, GameConfig.slotScores[0]);
        // Try again: the question is asked anew, with an empty field.
        Phone.fire();
        question();
        // selectedIndex is read again once the new question is up.
        answer = Glyphs.decimalToInt(Resources.getText(234 + 2 * GameConfig.selectedIndex));
        Phone.type(keys(answer));
        Phone.fire();
        Games.scene(65);
        Story.board(23);
        // The right answer pays 300 points, and bit 1 marks the riddle solved.
        assertEquals(300, GameConfig.slotScores[0]);
        assertTrue(GameConfig.hasBit(1));
        // Back on the spot, whose riddle is solved: Fire opens nothing and pays nothing.
        assertEquals(102, GameConfig.board.eventId);
        Phone.fire();
        // Ten frames are long enough for anything that would open to show.
        Phone.frames(10);
        assertEquals(23, Phone.loop().currentScreen);
        assertEquals(300, GameConfig.slotScores[0]);
    }
}
