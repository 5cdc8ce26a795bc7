import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest extends MidletRunner {
    @BeforeClass
    public static void startMidlet() {
        start();
    }

    static String pause() {
        press(STAR);
        waitFor("the menu", () -> current() == game.menuCanvas);
        return game.toplamdurdurmaverisi;
    }

    static void continueGame() {
        openFromCorner(FIRE);
        waitFor("the continued game", () -> game.gameCanvas != null && current() == game.gameCanvas && !game.gameCanvas.loading);
    }

    // the parts of the saved state that a pause and an immediate Continue must keep
    static String kept(String state) {
        return state.substring(0, 3) + "|" + state.substring(9, 14) + "|" + state.substring(23, 29) + "|" + state.substring(35, 41)
                + "|" + state.substring(47, 50) + "|" + state.substring(78);
    }

    @Test
    public void continueResumesThePausedGame() throws Exception {
        openFromCorner(FIRE);
        waitFor("the game", () -> current() == game.newGameCanvas && !game.newGameCanvas.loading);
        hold(LEFT, 100);
        hold(UP, 300);
        String first = pause();
        assertEquals("1", game.durdurmakaydi);
        // play on until a helicopter is in the paused game, so that it comes back too
        for (int i = 0; i < 40 && first.charAt(65) == '0'; i++) {
            continueGame();
            Thread.sleep(1500);
            first = pause();
        }
        assertEquals('1', first.charAt(65));
        continueGame();
        assertEquals("0", game.durdurmakaydi);
        String second = pause();
        assertEquals(kept(first), kept(second));
    }

    @Test
    public void continueAfterThePartsLastEnemyKeepsTheObjectiveOpen() throws Exception {
        GameTest.newGame();
        String state = pause();
        // the part's last enemy is dead and the player stands on the objective of part 1, tile (91, 76)
        game.toplamdurdurmaverisi = state.substring(0, 23) + "078336" + state.substring(29, 78) + "00" + state.substring(80);
        continueGame();
        for (int i = 0; i < 100 && game.gameCanvas.remainingEnemies == 0; i++) {
            Thread.sleep(20);
        }
        // part 2 has begun with its 20 soldiers
        assertEquals(20, game.gameCanvas.remainingEnemies);
        press(POUND);
        waitFor("the hall of fame", () -> current() == game.scoresCanvas);
        press(FIRE);
        waitFor("the menu", () -> current() == game.menuCanvas);
    }
}
