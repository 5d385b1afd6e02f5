import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * My numbers for a known name and date, the number encyclopedia, and the calculation exercise
 * with a right and a wrong answer. One profile, "Jom Arp" born 02/15/1990, for all.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NumbersTest {
    /**
     * There is one boot and one profile for the whole class. Each test starts and ends on the
     * my-numbers menu (screen 18), so the a_, b_, c_ order matters.
     */
    @BeforeClass
    public static void profileWithData() {
        Player.toMainMenu();
        Player.newProfile(0, "5");
        // These are the keys for "Jom Arp" and 02/15/1990 (MMDDYYYY); a comma waits out the
        // multi-tap commit between equal keys.
        Player.personalData("5666,6#2777,7", "02151990");
    }

    // Item k of my numbers: the animation, then the number, then its meaning.
    private static void number(int item, int value, int meaning) {
        Player.pick(item);
        Phone.waitFor(19);
        Player.until("the number after the animation", new Player.State() {
            public boolean reached() {
                return Phone.loop().currentScreen == 20 && !EventBus.isLocked(45);
            }
        });
        Player.shows(49, String.valueOf(value));
        assertEquals("[" + value + "]", Player.texts(49));
        Phone.fire();
        Phone.waitFor(21);
        Player.shows(2, Player.text(meaning));
        Player.until("the meaning fully open", new Player.State() {
            public boolean reached() {
                return SlotManager.isPaused((byte) 2);
            }
        });
        Phone.fire();
        Phone.waitFor(18);
    }

    // The encyclopedia shows a node and takes keys again once its slide is over.
    private static void settled() {
        Player.until("the encyclopedia at rest", new Player.State() {
            public boolean reached() {
                return GameState2.menuScene != null && SlotManager.isPaused((byte) 52);
            }
        });
    }

    @Test
    public void a_myNumbersAreWorkedOutFromTheNameAndTheDate() {
        // 15+2+1990 = 2007 -> 9; j o m a r p = 1+6+4+1+9+7 = 28 -> 1; j m r p = 21 -> 3; day 15.
        number(0, 9, 96 + 9 - 1);
        // Meaning texts come in blocks: 96 + v - 1 for the date number, 106 + v - 1 for the name,
        // 116 + v - 1, and 127 + day - 1; here 106 is 106 + 1 - 1.
        number(1, 1, 106);
        number(2, 3, 116 + 3 - 1);
        number(3, 15, 127 + 15 - 1);
    }

    @Test
    public void b_encyclopediaLeadsToTheMeaningsAndBack() {
        Player.pick(4);
        Phone.waitFor(45);
        settled();
        // Name number -> its numbers -> 5.
        Phone.game(Canvas.DOWN);
        Phone.fire();
        settled();
        Phone.game(Canvas.DOWN);
        Phone.fire();
        settled();
        for (int i = 0; i < 4; i++) {
            Phone.game(Canvas.DOWN);
        }
        Phone.fire();
        settled();
        // Text 110 = 106 + 5 - 1 is the same meaning that my numbers shows for a name number 5.
        Player.shows(52, Player.text(106 + 5 - 1));
        // Each Back undoes one of the three Fire presses; the fourth leaves to screen 18.
        for (int i = 0; i < 3; i++) {
            Phone.back();
            settled();
        }
        Phone.back();
        Phone.waitFor(18);
    }

    @Test
    public void c_exerciseTellsARightAndAWrongAnswer() {
        Player.pick(4);
        Phone.waitFor(45);
        settled();
        // Date number -> the exercise.
        Phone.fire();
        settled();
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.DOWN);
        Phone.fire();
        Phone.waitFor(47);
        Player.field(47, 0);
        // The right answer is the reduced sum of the date shown, as 15 + 2 + 1990 = 2007 -> 9.
        int[] date = GameConfig.pendingDates;
        Phone.type(String.valueOf(GameConfig.reduceDigits(date[0] + date[1] + date[2], false)));
        Phone.fire();
        Player.scene(65);
        // Again: a new date, the same kind of question.
        Phone.fire();
        Phone.waitFor(47);
        Player.field(47, 0);
        Player.shows(47, Player.text(60));
        date = GameConfig.pendingDates;
        int right = GameConfig.reduceDigits(date[0] + date[1] + date[2], false);
        // right % 9 + 1 never equals right: 9 gives 1, and any smaller number gives the next one.
        Phone.type(String.valueOf(right % 9 + 1));
        Phone.fire();
        Player.scene(66);
        Phone.back();
        Phone.waitFor(18);
    }
}
