/*
 * Plays the game itself from the menu in the emulator. A new game must draw its 3D view, turning
 * and walking must change the position and heading in the paused game's saved state, and holding
 * fire while turning must lower the enemy count. Each test ends by leaving the game with STAR or
 * POUND, so the next test starts from the menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest extends MidletRunner {
    @BeforeClass
    public static void startMidlet() {
        start();
    }

    // starts a new game from the menu (after Continue while a game is paused), waits for the 3D view
    static GameScreen newGame() {
        openFromCorner();
        // A paused game waits when durdurmakaydi is "1", which the turning test leaves behind by
        // pausing with STAR; the first button is then Continue, and RIGHT moves on to the new-game
        // button.
        if (game.durdurmakaydi.equals("1")) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the game", () -> current() == game.newGameCanvas && !game.newGameCanvas.loading);
        return game.newGameCanvas;
    }

    static boolean shows(int rgb) {
        // Only the low 24 bits are compared, so the alpha byte of the drawn picture does not
        // matter.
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
        // The saved state has fixed-width fields: x in characters 23 to 28, y in 35 to 40 and the
        // heading in 47 to 49.
        int x = Integer.parseInt(state.substring(23, 29)), y = Integer.parseInt(state.substring(35, 41));
        int heading = Integer.parseInt(state.substring(47, 50));
        assertNotEquals(90, heading);
        // The sum of both offsets must pass 512: x 55400 and y 93700, for example, give 616 plus
        // 4, which is 620.
        assertTrue(Math.abs(x - 54784) + Math.abs(y - 93696) > 512);
    }

    @Test
    public void fireShootsTheEnemiesAhead() throws Exception {
        GameScreen screen = newGame();
        int enemies = screen.remainingEnemies;
        // walk towards the enemies, then turn round and round with fire held
        hold(UP, 1500);
        display().keyPressed(FIRE);
        display().keyPressed(LEFT);
        // Fire and left stay held while the loop polls every 20 ms, for at most 500 rounds or
        // about 10 seconds, and it stops as soon as the count drops.
        for (int i = 0; i < 500 && screen.remainingEnemies == enemies; i++) {
            Thread.sleep(20);
        }
        display().keyReleased(LEFT);
        display().keyReleased(FIRE);
        assertTrue(screen.remainingEnemies < enemies);
        press(POUND);
        waitFor("the hall of fame", () -> current() == game.scoresCanvas);
        press(FIRE);
    }
}
