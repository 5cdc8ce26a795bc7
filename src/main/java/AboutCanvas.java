/*
 * Shows a fixed credits screen: a title and seven text lines in a dark box over a tiled
 * background, with a stretched bottom bar and a weapon bar. The needsLoad flag ties the methods
 * together. init, showNotify and keyPressed set it, and the next paint loads the four images,
 * scales the bar once and then clears it. A key press frees the images and returns to the menu
 * canvas with the continue state saved at construction. showNotify and hideNotify start and stop
 * the game's player, and the leaving flag keeps the music running when the screen is left by a key
 * press.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AboutCanvas extends Canvas {
    private Display display;
    private int width;
    private int height;
    private int charWidth;
    private int charHeight;
    private int charsPerRow;
    private Image background;
    private Image bottomBar;
    private Image weaponBar;
    private Image fontImage;
    public AssaultTeam3D game = null;
    private String fontChars;
    public int savedContinueEnabled;
    private boolean needsLoad;
    private boolean leaving;
    public boolean shown;

    public AboutCanvas(AssaultTeam3D game) {
        this.game = game;
        this.display = Display.getDisplay(game);
        // Captured once here and handed back to menuCanvas.showAgain on exit, so the menu gets the
        // value it had when this canvas was built.
        this.savedContinueEnabled = this.game.menuCanvas.continueEnabled;
        this.shown = false;
        // Bitmap font layout is copied from the game. Glyph n of fontChars sits at column n %
        // charsPerRow and row n / charsPerRow of fontImage.
        this.fontChars = this.game.font1harfleri;
        this.charWidth = this.game.font1genisligi;
        this.charHeight = this.game.font1yuksekligi;
        this.charsPerRow = this.game.font1satirindakiharfadedi;
    }

    public final void init() {
        this.leaving = false;
        this.needsLoad = true;
        this.repaint();
    }

    public final void paint(Graphics graphics) {
        this.width = this.getWidth();
        this.height = this.getHeight();
        graphics.setColor(0, 0, 0);
        // If an image fails to load, an alert replaces the screen and paint returns with needsLoad
        // still true, so the next paint tries again.
        if (this.needsLoad) {
            try {
                this.background = Image.createImage(this.game.arkaplanresmi);
                this.bottomBar = Image.createImage(this.game.altcubuk2resmi);
                this.weaponBar = Image.createImage(this.game.silahnamlusuresmi);
                this.fontImage = Image.createImage(this.game.font1resmi);
            } catch (IOException e) {
                Alert alert = new Alert("Error:", "Can't open image file.(1)", null, null);
                alert.setTimeout(Alert.FOREVER);
                this.display.setCurrent(alert);
                return;
            }
        }

        // tile the background over the whole screen
        for (int col = 0; col < this.width / this.background.getWidth() + 1; ++col) {
            for (int row = 0; row < this.height / this.background.getHeight() + 1; ++row) {
                graphics.drawImage(this.background, col * this.background.getWidth(), row * this.background.getHeight(), 20);
            }
        }

        // Stretched only on a load pass; later paints reuse the already widened bar.
        if (this.needsLoad) {
            this.bottomBar = ImageScaler.scaleImage(this.bottomBar, this.width, this.bottomBar.getHeight());
        }

        // Anchor 36 is BOTTOM|LEFT, so the bar rests on the bottom edge of the screen.
        graphics.drawImage(this.bottomBar, 0, this.height, 36);
        // Anchor 40 is BOTTOM|RIGHT: the weapon bar's corner touches the right edge and sits
        // directly on top of the bottom bar.
        graphics.drawImage(this.weaponBar, this.width, this.height - this.bottomBar.getHeight(), 40);
        int boxWidth = this.width - 10;
        // The box starts 5 pixels from the top, so its bottom lies at height-20, just above the
        // bar area. The fill uses the black set at the start of paint.
        int boxHeight = this.height - 25;
        graphics.fillRect(5, 5, boxWidth, boxHeight);
        graphics.setColor(96, 96, 96);
        graphics.drawRect(5, 5, boxWidth, boxHeight);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setColor(192, 192, 192);
        String title = "ABOUT";
        String[] lines = new String[]{"Published by", "publisher.example", " ", "Developed by", "ExampleStudio", " ", "Copyright 2009"};
        // Centres the title by glyph count: width 176 and 8-pixel glyphs give (176 - 5*8)/2 = 68.
        int titleX = (this.width - title.length() * this.charWidth) / 2;

        // text is drawn glyph by glyph from the bitmap font image
        for (int i = 0; i < title.length(); ++i) {
            // Each character is upper-cased and looked up in fontChars. With 10 glyphs per row,
            // index 23 gives column 3 and row 2 of the font image.
            int glyph = this.fontChars.indexOf(title.substring(i, i + 1).toUpperCase());
            int glyphCol = glyph % this.charsPerRow;
            int glyphRow = glyph / this.charsPerRow;
            graphics.drawRegion(this.fontImage, glyphCol * this.charWidth, glyphRow * this.charHeight, this.charWidth, this.charHeight, Sprite.TRANS_NONE, titleX + i * this.charWidth, 10, 20);
        }

        // Seven rows, matching the array, start at y=30 and step 15 pixels, with a 10-pixel left
        // margin.
        for (int line = 0; line < 7; ++line) {
            int lineY = 30 + 15 * line;

            for (int i = 0; i < lines[line].length(); ++i) {
                int glyph = this.fontChars.indexOf(lines[line].substring(i, i + 1).toUpperCase());
                int glyphCol = glyph % this.charsPerRow;
                int glyphRow = glyph / this.charsPerRow;
                graphics.drawRegion(this.fontImage, glyphCol * this.charWidth, glyphRow * this.charHeight, this.charWidth, this.charHeight, Sprite.TRANS_NONE, 10 + i * this.charWidth, lineY, 20);
            }
        }

        // Cleared only after a complete draw, so a failed load keeps the reload pending.
        if (this.needsLoad) {
            this.shown = false;
            this.needsLoad = false;
        }

    }

    /**
     * Any key leaves. leaving is set before showAgain so the hideNotify caused by the screen
     * switch keeps the music on. needsLoad makes the next visit reload the released images.
     */
    public final void keyPressed(int keyCode) {
        this.background = null;
        this.bottomBar = null;
        this.weaponBar = null;
        this.fontImage = null;
        this.leaving = true;
        this.game.menuCanvas.showAgain(this.savedContinueEnabled);
        this.needsLoad = true;
    }

    /**
     * Acts only while shown is false. It forces a reload and restarts the player looping
     * indefinitely (loop count -1) when game.muzikdurumu is set, ignoring player errors.
     */
    public final void showNotify() {
        if (!this.shown) {
            this.needsLoad = true;
            if (this.game.muzikdurumu) {
                try {
                    this.game.player.setLoopCount(-1);
                    this.game.player.start();
                    this.game.muzikdurumu = true;
                } catch (Exception e) {
                }
            }

            this.repaint();
        }
    }

    /**
     * Stops the player unless the hide comes from a key-press exit, then resets leaving for the
     * next visit.
     */
    public final void hideNotify() {
        if (this.game.muzikdurumu && !this.leaving) {
            try {
                this.game.player.stop();
            } catch (Exception e) {
            }
        }

        this.leaving = false;
    }
}
