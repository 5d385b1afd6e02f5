import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundLevelTitleAndMainMenu() {
        Phone.start();
        Phone.game(Canvas.RIGHT);
        assertEquals(3, SoundPlayer.soundMode);
        Phone.fire();
        Phone.waitFor(8);
        Phone.fire();
        Phone.waitFor(9);
        assertEquals("1.0.0", CMIDlet.instance.getAppProperty("MIDlet-Version"));
    }
}
