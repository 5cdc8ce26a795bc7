/*
 * Drives the menu and the screens it opens in the emulator. Start must show the menu at 176 by
 * 220, and the arrows must change the picture and then restore it. Help must scroll, About must
 * close on any key, and Settings must change the option fields of the MIDlet. The music must keep
 * playing across the menu screens and stop once the MIDlet is paused.
 */
import static org.junit.Assert.*;


import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends MidletRunner {
    @BeforeClass
    public static void startMidlet() {
        start();
    }

    @Test
    public void startShowsTheMenuAtFullScreenSize() {
        assertSame(game.menuCanvas, current());
        assertEquals(176, game.ekrangenisligi);
        assertEquals(220, game.ekranyuksekligi);
    }

    @Test
    public void arrowsMoveTheHighlight() {
        openFromCorner();
        int[] first = picture();
        // From the first button, DOWN and RIGHT both move the cursor, so UP and LEFT can undo them
        // exactly and give back the first picture.
        press(DOWN, RIGHT);
        assertFalse(java.util.Arrays.equals(first, picture()));
        press(UP, LEFT);
        assertArrayEquals(first, picture());
    }

    @Test
    public void helpScrollsAndFireReturns() {
        openFromCorner(DOWN, FIRE);
        waitFor("help", () -> current() == game.helpCanvas);
        int[] top = picture();
        press(DOWN);
        assertFalse(java.util.Arrays.equals(top, picture()));
        press(UP);
        assertArrayEquals(top, picture());
        press(FIRE);
        waitFor("the menu", () -> current() == game.menuCanvas);
    }

    @Test
    public void aboutReturnsOnAnyKey() {
        openFromCorner(DOWN, RIGHT, FIRE);
        waitFor("about", () -> current() == game.aboutCanvas);
        press(KEY3);
        waitFor("the menu", () -> current() == game.menuCanvas);
    }

    @Test
    public void settingsChangeTheOptionsTheGameReads() {
        openFromCorner(RIGHT, FIRE);
        waitFor("settings", () -> current() == game.settingsCanvas);
        boolean music = game.muzikdurumu;
        // Settings opens on its first line, music, where RIGHT and LEFT each flip the value.
        press(RIGHT);
        assertEquals(!music, game.muzikdurumu);
        press(LEFT);
        assertEquals(music, game.muzikdurumu);
        // Three DOWN reach the LEVEL line, and three RIGHT from any level end at 2 because of the
        // clamp; three LEFT then end at 0.
        press(DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT);
        assertEquals(2, game.zorlukdurumu);
        press(LEFT, LEFT, LEFT);
        assertEquals(0, game.zorlukdurumu);
        // One more DOWN gives the FPS line, and the assertion relies on FPS starting off.
        press(DOWN, RIGHT);
        assertTrue(game.fpsdurumu);
        press(FIRE);
        waitFor("the menu", () -> current() == game.menuCanvas);
    }

    @Test
    public void musicLoopsOnTheMenuScreensAndStopsInTheBackground() {
        assertEquals(Player.STARTED, game.player.getState());
        openFromCorner(DOWN, FIRE);
        waitFor("help", () -> current() == game.helpCanvas);
        assertEquals(Player.STARTED, game.player.getState());
        press(FIRE);
        waitFor("the menu", () -> current() == game.menuCanvas);
        assertEquals(Player.STARTED, game.player.getState());
        // This calls pauseApp the way the host does when the MIDlet is sent to the background.
        MIDletBridge.getMIDletAccess(game).pauseApp();
        assertNotEquals(Player.STARTED, game.player.getState());
    }
}
