import org.junit.Test;

public class ContinueMenuTest extends MidletRunner {
    static void backToMenu(int key) {
        press(key);
        waitFor("the menu", () -> current() == game.menuCanvas);
    }

    @Test
    public void menuOffersContinueOnlyWhileAGameIsPaused() {
        start();
        // before any pause the first button starts a new game
        openFromCorner(FIRE);
        waitFor("a new game", () -> current() == game.newGameCanvas && !game.newGameCanvas.loading);
        backToMenu(STAR);
        // the hall of fame seen from the menu while the game waits
        press(DOWN, DOWN, LEFT, FIRE);
        waitFor("the hall of fame", () -> current() == game.scoresCanvas);
        backToMenu(FIRE);
        // after the pause the first button continues
        openFromCorner(FIRE);
        waitFor("the continued game", () -> game.gameCanvas != null && current() == game.gameCanvas && !game.gameCanvas.loading);
        press(POUND);
        waitFor("the hall of fame", () -> current() == game.scoresCanvas);
        backToMenu(FIRE);
        // the continued game has ended: the first button starts a new game again
        GameScreen ended = game.newGameCanvas;
        openFromCorner(FIRE);
        waitFor("a new game", () -> current() == game.newGameCanvas && game.newGameCanvas != ended);
    }
}
