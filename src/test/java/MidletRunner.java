import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, once per test JVM, and plays keys as
 * the device sends them.
 */
public abstract class MidletRunner {
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6, SOFT2 = -7;
    public static final int STAR = 42, POUND = 35, KEY1 = 49, KEY3 = 51;

    protected static AssaultTeam3D game;

    protected static synchronized AssaultTeam3D start() {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "AssaultTeam3D"}));
            host.setDaemon(true);
            host.start();
            waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof AssaultTeam3D
                    && ((AssaultTeam3D) MIDletBridge.getCurrentMIDlet()).menuCanvas != null);
            game = (AssaultTeam3D) MIDletBridge.getCurrentMIDlet();
            waitFor("the menu", () -> current() == game.menuCanvas && game.ekranyuksekligi > 0);
        }
        return game;
    }

    protected static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    protected static Displayable current() {
        return display() == null ? null : display().getCurrent();
    }

    protected static void press(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            settle();
        }
    }

    // what the current screen shows, drawn into an image of the full-screen size
    protected static int[] picture() {
        Image image = Image.createImage(game.ekrangenisligi, game.ekranyuksekligi);
        display().paint(image.getGraphics());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    // waits until the host has handled the keys sent so far and the paints they asked for, as
    // the device does between two key presses of a player
    protected static void settle() {
        for (int i = 0; i < 2 && MIDletBridge.getMIDletContext(game) != null; i++) {
            CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(done::countDown);
            try {
                done.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // puts the menu's cursor on the first button, then plays the given keys
    protected static void openFromCorner(int... keys) {
        press(UP, UP, LEFT, LEFT, LEFT);
        press(keys);
    }

    // holds a key down for a while, as a player walking or turning does
    protected static void hold(int code, long millis) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(millis);
        display().keyReleased(code);
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
