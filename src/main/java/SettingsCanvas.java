/*
 * Shows the options that the game reads from the MIDlet on a black panel over the menu's
 * background, in the bitmap font, one line each. Up and down pick a line, left and right change
 * its value, fire returns to game.menuCanvas as HelpCanvas does.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * init must run before each showing, because paint uses the images that FIRE sets to null when the
 * screen is left.
 */
public final class SettingsCanvas extends Canvas {
    public AssaultTeam3D game = null;
    private Display display;
    private Image backgroundImage;
    private Image bottomBarImage;
    private Image weaponImage;
    private Image fontImage;
    public int savedContinueEnabled;
    /**
     * This is true only from FIRE until the next hideNotify, and it tells hideNotify to leave the
     * music playing for the menu.
     */
    private boolean leaving;
    /**
     * This is an index into lines(), kept in the range 0 to 6 by keyPressed.
     */
    private int selectedLine;
    private String fontChars;
    private int fontCharWidth;
    private int fontCharHeight;
    private int fontCharsPerRow;

    public SettingsCanvas(AssaultTeam3D midlet) {
        this.game = midlet;
        this.display = Display.getDisplay(midlet);
        // Read once, here, so menuCanvas must already exist when this canvas is built.
        this.savedContinueEnabled = this.game.menuCanvas.continueEnabled;
        this.fontChars = this.game.font1harfleri;
        this.fontCharWidth = this.game.font1genisligi;
        this.fontCharHeight = this.game.font1yuksekligi;
        this.fontCharsPerRow = this.game.font1satirindakiharfadedi;
    }

    public final void init() {
        this.leaving = false;
        try {
            this.backgroundImage = Image.createImage(this.game.arkaplanresmi);
            this.bottomBarImage = Image.createImage(this.game.altcubuk2resmi);
            this.weaponImage = Image.createImage(this.game.silahnamlusuresmi);
            this.fontImage = Image.createImage(this.game.font1resmi);
        } catch (IOException e) {
            // The alert takes the display, and any image that failed to load stays null.
            Alert alert = new Alert("Error:", "Can't open image file.(1)", null, null);
            alert.setTimeout(Alert.FOREVER);
            this.display.setCurrent(alert);
        }
        // The bar is stretched to the screen's width but keeps its own height.
        this.bottomBarImage = ImageScaler.scaleImage(this.bottomBarImage, this.getWidth(), this.bottomBarImage.getHeight());
        this.selectedLine = 0;
        this.repaint();
    }

    // the option lines, in the order that up and down walk them
    private String[] lines() {
        // zorlukdurumu indexes this array, so it has to stay between 0 and 2; change clamps it to
        // that range.
        String[] levels = {"EASY", "NORMAL", "HARD"};
        return new String[] {
            "MUSIC: " + onOff(this.game.muzikdurumu),
            "SOUND FX: " + onOff(this.game.efektdurumu),
            "VIBRATION: " + onOff(this.game.titresimdurumu),
            "LEVEL: " + levels[this.game.zorlukdurumu],
            "FPS: " + onOff(this.game.fpsdurumu),
            "OBJECTS: " + onOff(this.game.sabitcisimdurumu),
            "SCREEN: " + (this.game.ekrandurumu ? "FULL" : "HALF")};
    }

    private static String onOff(boolean on) {
        return on ? "ON" : "OFF";
    }

    public final void paint(Graphics g) {
        int screenWidth = this.getWidth();
        int screenHeight = this.getHeight();

        // One extra tile per axis covers the remainder: a tile 50 wide on a 176-wide screen gives
        // 3 + 1 = 4 columns, which is 200 pixels.
        for (int i = 0; i < screenWidth / this.backgroundImage.getWidth() + 1; i++) {
            for (int j = 0; j < screenHeight / this.backgroundImage.getHeight() + 1; j++) {
                g.drawImage(this.backgroundImage, i * this.backgroundImage.getWidth(), j * this.backgroundImage.getHeight(), 20);
            }
        }
        // Anchor 36 is BOTTOM|LEFT, so the bar sits against the bottom edge.
        g.drawImage(this.bottomBarImage, 0, screenHeight, 36);
        // Anchor 40 is BOTTOM|RIGHT; the barrel's right edge is 10 pixels past the screen, and it
        // stands on top of the bar.
        g.drawImage(this.weaponImage, screenWidth + 10, screenHeight - this.bottomBarImage.getHeight(), 40);

        g.setColor(0, 0, 0);
        // The panel leaves a 20-pixel strip below it for OK: on 176 by 220 it is 166 by 195 and
        // ends at y 200.
        g.fillRect(5, 5, screenWidth - 10, screenHeight - 25);
        g.setColor(96, 96, 96);
        g.drawRect(5, 5, screenWidth - 10, screenHeight - 25);

        String title = "SETTINGS";
        // The title is centred in glyph widths: 8 glyphs are 56 pixels, so (176 - 56) / 2 puts it
        // at x 60.
        this.drawText(g, title, (screenWidth - title.length() * this.fontCharWidth) / 2, 10);
        String[] lines = this.lines();
        for (int i = 0; i < lines.length; i++) {
            // Line i is drawn at y 27 + 15 * i, so the seventh line sits at y 117.
            this.drawText(g, lines[i], 10, 27 + 15 * i);
        }
        g.setColor(192, 192, 192);
        // The frame starts 2 pixels above its line and is 12 pixels tall, enclosing the 9-pixel
        // glyphs of the selected line.
        g.drawRect(8, 25 + 15 * this.selectedLine, screenWidth - 16, this.fontCharHeight + 3);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(255, 255, 255);
        // Anchor 33 is BOTTOM|HCENTER, 2 pixels above the bottom edge.
        g.drawString("OK", screenWidth / 2, screenHeight - 2, 33);
    }

    // draws a string glyph by glyph from the font sheet
    private void drawText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            // Each character, uppercased, must appear in fontChars; its position there picks the
            // glyph.
            int glyph = this.fontChars.indexOf(text.substring(i, i + 1).toUpperCase());
            // Glyphs lie in rows of fontCharsPerRow: M is index 12, in column 2 and row 1, so it
            // is cut from x 14, y 9.
            g.drawRegion(this.fontImage, glyph % this.fontCharsPerRow * this.fontCharWidth, glyph / this.fontCharsPerRow * this.fontCharHeight, this.fontCharWidth, this.fontCharHeight, Sprite.TRANS_NONE, x + i * this.fontCharWidth, y, 20);
        }
    }

    // left lowers the difficulty, right raises it; any side flips an on/off line
    private void change(int step) {
        switch (this.selectedLine) {
            case 0:
                this.game.muzikdurumu = !this.game.muzikdurumu;
                // Turning music on goes through showNotify to start the player looping; turning it
                // off stops it, and any exception, including a player that was never created, is
                // ignored.
                if (this.game.muzikdurumu) {
                    this.showNotify();
                } else {
                    try {
                        this.game.player.stop();
                    } catch (Exception e) {
                    }
                }
                break;
            case 1:
                this.game.efektdurumu = !this.game.efektdurumu;
                break;
            case 2:
                this.game.titresimdurumu = !this.game.titresimdurumu;
                break;
            case 3:
                // The clamp keeps the level between 0 and 2: from 1, LEFT gives 0 and a second
                // LEFT stays at 0.
                this.game.zorlukdurumu = Math.max(0, Math.min(2, this.game.zorlukdurumu + step));
                break;
            case 4:
                this.game.fpsdurumu = !this.game.fpsdurumu;
                break;
            case 5:
                this.game.sabitcisimdurumu = !this.game.sabitcisimdurumu;
                break;
            default:
                this.game.ekrandurumu = !this.game.ekrandurumu;
        }
    }

    public final void keyPressed(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                this.selectedLine = Math.max(0, this.selectedLine - 1);
                break;
            case Canvas.DOWN:
                // The last line is lines().length - 1, which is 6.
                this.selectedLine = Math.min(this.lines().length - 1, this.selectedLine + 1);
                break;
            case Canvas.LEFT:
                this.change(-1);
                break;
            case Canvas.RIGHT:
                this.change(1);
                break;
            case Canvas.FIRE:
                // back to the main menu, restoring its first-row layout
                this.leaving = true;
                this.game.menuCanvas.showAgain(this.savedContinueEnabled);
                // The images are dropped while the menu shows and are loaded again by the next
                // init.
                this.backgroundImage = null;
                this.bottomBarImage = null;
                this.weaponImage = null;
                this.fontImage = null;
                // Returning here skips the repaint, since this canvas is no longer shown.
                return;
        }
        this.repaint();
    }

    public final void showNotify() {
        if (this.game.muzikdurumu) {
            try {
                // A loop count of -1 makes the player repeat with no end.
                this.game.player.setLoopCount(-1);
                this.game.player.start();
            } catch (Exception e) {
            }
        }
        this.repaint();
    }

    public final void hideNotify() {
        if (this.game.muzikdurumu && !this.leaving) {
            try {
                this.game.player.stop();
            } catch (Exception e) {
            }
        }
        // Cleared so that a later hiding, such as the MIDlet going to the background, stops the
        // music again.
        this.leaving = false;
    }
}
