import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest extends MidletRunner {
    @BeforeClass
    public static void startMidlet() {
        start();
    }

    // starts a new game from the menu's first button and waits for the 3D view
    static GameScreen newGame() {
        press(UP, UP, LEFT, LEFT, FIRE);
        waitFor("the game", () -> current() == game.newGameCanvas && !game.newGameCanvas.loading);
        return game.newGameCanvas;
    }

    static boolean shows(int rgb) {
        for (int pixel : picture()) {
            if ((pixel & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newGameShowsTheThreeDimensionalView() {
        newGame();
        // the sky colour above the horizon, as the game draws it on the screen
        waitFor("the 3D view", () -> shows(0xCBECF1));
        press(POUND);
        waitFor("the hall of fame", () -> current() == game.scoresCanvas);
        press(FIRE);
        waitFor("the menu", () -> current() == game.menuCanvas);
    }

    @Test
    public void turnAndWalkKeysMoveThePlayer() throws Exception {
        newGame();
        hold(RIGHT, 150);
        hold(UP, 300);
        press(STAR);
        waitFor("the menu", () -> current() == game.menuCanvas);
        String state = game.toplamdurdurmaverisi;
        int x = Integer.parseInt(state.substring(23, 29)), y = Integer.parseInt(state.substring(35, 41));
        int heading = Integer.parseInt(state.substring(47, 50));
        assertNotEquals(90, heading);
        assertTrue(Math.abs(x - 54784) + Math.abs(y - 93696) > 512);
    }
}
