/*
 * Checks that choosing the menu's exit entry ends the MIDlet and leaves its player field set to
 * null.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends MidletRunner {
    @Test
    public void exitEntryEndsTheProgram() throws Exception {
        start();
        press(DOWN, RIGHT, RIGHT, FIRE);
        waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(game) == null);
        assertNull("the music is stopped and released", game.player);
    }
}
