/*
 * Shows a scrollable help text on a black panel over the same tiled background, bottom bar and
 * weapon image as the menu, drawing the title and lines glyph by glyph from the bitmap font sheet.
 * init loads the images and text and resets the scroll. paint works out from the canvas height how
 * many lines fit, and the up and down keys move a scroll offset within those limits. Fire returns
 * to game.menuCanvas, restoring its first-row layout from savedContinueEnabled and setting
 * menuReset so the menu's showNotify skips its full reset.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HelpCanvas extends Canvas {
    public AssaultTeam3D game = null;
    private int screenWidth;
    private int screenHeight;
    private Display display;
    private Image backgroundImage;
    private Image bottomBarImage;
    private Image weaponImage;
    private Image fontImage;
    public int savedContinueEnabled;
    public boolean notified;
    private boolean leaving;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int textX;
    private int textY;
    private int paddingX;
    private int headerHeight;
    private int footerHeight;
    private int lineHeight;
    private int scrollOffset;
    private int visibleLines;
    private int lineCount;
    private String title;
    private String[] helpLines;
    private String fontChars;
    private int fontCharWidth;
    private int fontCharHeight;
    private int fontCharsPerRow;

    public HelpCanvas(AssaultTeam3D midlet) {
        this.game = midlet;
        this.display = Display.getDisplay(midlet);

        // Reads the menu's state here, so game.menuCanvas must exist before this canvas is built;
        // the menu overwrites this value each time it opens help.
        this.savedContinueEnabled = this.game.menuCanvas.continueEnabled;

        this.notified = false;

        // Must equal the number of entries filled in loadImages; paint reads helpLines from
        // scrollOffset up to scrollOffset + visibleLines - 1.
        this.lineCount = 56;

        this.helpLines = new String[this.lineCount];

        // Text starts 5 pixels right of the panel edge and 22 pixels below its top, under the
        // title; lines are 15 pixels apart.
        this.panelX = 5;
        this.panelY = 5;
        this.paddingX = 5;
        this.headerHeight = 22;
        this.footerHeight = 5;
        this.textX = this.panelX + this.paddingX;
        this.textY = this.panelY + this.headerHeight;
        this.lineHeight = 15;

        this.fontChars = this.game.font1harfleri;

        this.fontCharWidth = this.game.font1genisligi;
        this.fontCharHeight = this.game.font1yuksekligi;
        this.fontCharsPerRow = this.game.font1satirindakiharfadedi;
    }

    public final void init() {
        this.leaving = false;

        this.loadImages();

        this.notified = false;
        this.scrollOffset = 0;
        this.repaint();
    }

    public final void paint(Graphics g) {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();

        // The panel keeps a 5-pixel margin on three sides and leaves 20 pixels below it for the
        // footer.
        this.panelWidth = this.getWidth() - 10;
        this.panelHeight = this.getHeight() - 25;

        // Lines that fit between header and footer: a 208-pixel-high canvas gives a panel height
        // of 183 and (183 - 22 - 5) / 15 = 10 lines, capped at lineCount.
        this.visibleLines = (this.panelHeight - this.headerHeight - this.footerHeight) / 15;
        if (this.lineCount < this.visibleLines) {
            this.visibleLines = this.lineCount;
        }

        for (int i = 0; i < this.screenWidth / this.backgroundImage.getWidth() + 1; i++) {
            for (int j = 0; j < this.screenHeight / this.backgroundImage.getHeight() + 1; j++) {
                g.drawImage(this.backgroundImage, i * this.backgroundImage.getWidth(), j * this.backgroundImage.getHeight(), 20);
            }
        }
        g.drawImage(this.bottomBarImage, 0, this.screenHeight, 36);
        // Anchored bottom-right 10 pixels beyond the right edge, so the image's rightmost 10
        // pixels fall off screen.
        g.drawImage(this.weaponImage, this.screenWidth + 10, this.screenHeight - this.bottomBarImage.getHeight(), 40);

        g.setColor(0, 0, 0);
        g.fillRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
        g.setColor(96, 96, 96);
        g.drawRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);

        // Proportional, bold, small for the footer strings; the title and text come
        // from the font image.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

        g.setColor(192, 192, 192);

        // Centred by glyph count times glyph width, e.g. 4 glyphs of 7 pixels on a 176-wide screen
        // start at x = 74.
        int titleX = (this.screenWidth - this.title.length() * this.fontCharWidth) / 2;
        int titleY = this.panelY + 5;
        for (int i = 0; i < this.title.length(); i++) {
            int glyph = this.fontChars.indexOf(this.title.substring(i, i + 1).toUpperCase());
            int glyphCol = glyph % this.fontCharsPerRow;
            int glyphRow = glyph / this.fontCharsPerRow;
            g.drawRegion(this.fontImage, glyphCol * this.fontCharWidth, glyphRow * this.fontCharHeight, this.fontCharWidth, this.fontCharHeight, Sprite.TRANS_NONE, titleX + i * this.fontCharWidth, titleY, 20);
        }

        for (int i = 0; i < this.visibleLines; i++) {
            int lineX = this.textX;
            int lineY = this.textY + this.lineHeight * i;
            // Each character's upper-case form is looked up in fontChars, and its index gives
            // sheet column index % fontCharsPerRow and row index / fontCharsPerRow.
            for (int j = 0; j < this.helpLines[this.scrollOffset + i].length(); j++) {
                int glyph = this.fontChars.indexOf(this.helpLines[this.scrollOffset + i].substring(j, j + 1).toUpperCase());
                int glyphCol = glyph % this.fontCharsPerRow;
                int glyphRow = glyph / this.fontCharsPerRow;
                g.drawRegion(this.fontImage, glyphCol * this.fontCharWidth, glyphRow * this.fontCharHeight, this.fontCharWidth, this.fontCharHeight, Sprite.TRANS_NONE, lineX + j * this.fontCharWidth, lineY, 20);
            }
        }

        g.setColor(255, 255, 255);
        // Footer: OK centred with grey dashes on each side, dw to the left and up to the right;
        // each arrow label is white when that scroll is possible and grey otherwise.
        g.drawString("OK", this.screenWidth / 2, this.screenHeight - 2, 33);
        g.setColor(96, 96, 96);
        g.drawString(" - ", this.screenWidth / 2 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("OK") / 2, this.screenHeight - 2, 40);
        g.drawString(" - ", this.screenWidth / 2 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("OK") / 2, this.screenHeight - 2, 36);
        int r = 96;
        // Down is possible while the text is longer than a page and the offset is below lineCount
        // - visibleLines, e.g. 56 - 10 = 46.
        if (this.lineCount > (this.panelHeight - this.headerHeight - this.footerHeight) / 15 && this.scrollOffset < this.lineCount - this.visibleLines) {
            r = 255;
        }

        g.setColor(r, r, r);
        g.drawString("dw", this.screenWidth / 2 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(" - OK - ") / 2, this.screenHeight - 2, 40);
        r = 96;
        if (this.scrollOffset > 0) {
            r = 255;
        }
        g.setColor(r, r, r);
        g.drawString("up", this.screenWidth / 2 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(" - OK - ") / 2, this.screenHeight - 2, 36);
    }

    private void loadImages() {
        try {
            this.backgroundImage = Image.createImage(this.game.arkaplanresmi);
            this.bottomBarImage = Image.createImage(this.game.altcubuk2resmi);
            this.weaponImage = Image.createImage(this.game.silahnamlusuresmi);
            this.fontImage = Image.createImage(this.game.font1resmi);
        } catch (IOException e) {
            Alert alert = new Alert("Error:", "Can't open image file.(1)", null, null);
            alert.setTimeout(Alert.FOREVER);
            this.display.setCurrent(alert);
        }

        // Stretched to full width with its height kept; this needs the bar image to have loaded.
        this.bottomBarImage = ImageScaler.scaleImage(this.bottomBarImage, this.getWidth(), this.bottomBarImage.getHeight());

        // The text is refilled on every init; each entry is one screen line, drawn without
        // wrapping or clipping, so it must fit the panel width on its own.
        this.title = "HELP";

        this.helpLines[0] = "OBJECTIVE";

        this.helpLines[1] = "We are facing";
        this.helpLines[2] = "intense";
        this.helpLines[3] = "conflict,";
        this.helpLines[4] = "continuing in";
        this.helpLines[5] = "Baghdad.";
        this.helpLines[6] = " ";

        this.helpLines[7] = "As a member";
        this.helpLines[8] = "of the";
        this.helpLines[9] = "assault team,";
        this.helpLines[10] = "you have to";
        this.helpLines[11] = "attack the";
        this.helpLines[12] = "enemy units";
        this.helpLines[13] = "and kill all";
        this.helpLines[14] = "of their";
        this.helpLines[15] = "soldiers. You";
        this.helpLines[16] = "must get";
        this.helpLines[17] = "their";
        this.helpLines[18] = "ammunition";
        this.helpLines[19] = "and pass onto";
        this.helpLines[20] = "your next";
        this.helpLines[21] = "duty, after";
        this.helpLines[22] = "killing them";
        this.helpLines[23] = "all.";
        this.helpLines[24] = " ";

        this.helpLines[25] = "You will see";
        this.helpLines[26] = "your";
        this.helpLines[27] = "direction";
        this.helpLines[28] = "with a grey";
        this.helpLines[29] = "arrow on the";
        this.helpLines[30] = "radar; the";
        this.helpLines[31] = "direction of";
        this.helpLines[32] = "the enemy";
        this.helpLines[33] = "unit with a";
        this.helpLines[34] = "red arrow and";
        this.helpLines[35] = "the green";
        this.helpLines[36] = "points are";
        this.helpLines[37] = "the places of";
        this.helpLines[38] = "the enemy";
        this.helpLines[39] = "soldiers.";
        this.helpLines[40] = " ";

        this.helpLines[41] = "You have to";
        this.helpLines[42] = "find the";
        this.helpLines[43] = "enemy";
        this.helpLines[44] = "soldiers,";
        this.helpLines[45] = "kill all them";
        this.helpLines[46] = "all and save";
        this.helpLines[47] = "Baghdad...";
        this.helpLines[48] = " ";

        this.helpLines[49] = "KEYS";
        this.helpLines[50] = "OK: Fire";
        this.helpLines[51] = "Arrows: Moves";
        this.helpLines[52] = "1: Binoculars";
        this.helpLines[53] = "Soft1/*: Menu";
        this.helpLines[54] = "Soft2/#: Exit";
        this.helpLines[55] = " ";
    }

    public final void keyPressed(int keyCode) {

        int gameAction = this.getGameAction(keyCode);
        switch (gameAction) {
            case Canvas.UP:
                if (this.scrollOffset > 0) {
                    this.scrollOffset--;
                    this.repaint();
                }

                break;
            case Canvas.DOWN:
                // Uses panelHeight and visibleLines from the last paint, with the same test as the
                // dw indicator, so the offset stops at lineCount - visibleLines.
                if (this.lineCount > (this.panelHeight - this.headerHeight - this.footerHeight) / 15 && this.scrollOffset < this.lineCount - this.visibleLines) {
                    this.scrollOffset++;
                    this.repaint();
                }

                break;

            case Canvas.FIRE:
                // back to the main menu
                this.leaving = true;

                // Restores the first-row layout the menu stored here when it opened help.
                this.game.menuCanvas.showAgain(this.savedContinueEnabled);

                // Drops the images; init reloads them the next time help is opened.
                this.backgroundImage = null;
                this.bottomBarImage = null;
                this.weaponImage = null;
                this.fontImage = null;
                break;
        }
    }

    /**
     * While notified is false, resumes the music looping forever (-1) if it is enabled, and
     * repaints.
     */
    public final void showNotify() {
        if (!this.notified) {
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
     * Stops the music only when hidden by something other than the fire key, since going back to
     * the menu keeps it playing; leaving is cleared for the next visit.
     */
    public final void hideNotify() {
        if (this.game.muzikdurumu) {
            if (this.leaving == false) {
                try {
                    this.game.player.stop();
                } catch (Exception e) {
                }
            }
        }
        this.leaving = false;
    }
}
