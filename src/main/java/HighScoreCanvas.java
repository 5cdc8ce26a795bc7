/*
 * Shows a scrollable table of 20 high-score entries stored as fixed-width records in the record
 * store "Rekorlar", and can replace them with a list downloaded over HTTP. A paint with needsLoad
 * set reads every record and splits it into parallel flag, name, code, score and display arrays.
 * If the store is unreadable, it is first filled with empty records. The same pass loads the
 * images. The second soft key or '#' starts a background thread: fetchRecords keeps the raw reply
 * in response, and saveRecords parses and checks all entries, copies them into the arrays,
 * rewrites the store and repaints. UP and DOWN scroll, FIRE returns to the menu, and showNotify
 * and hideNotify manage the music.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScoreCanvas extends Canvas {
    private Display display;
    private int width;
    private int height;
    private Image background;
    private Image bottomBar;
    private Image weaponBar;
    private Image fontImage;
    private Image flagImage;
    public AssaultTeam3D game = null;
    /**
     * Key code that triggers a download, chosen by findSoftKey.
     */
    private int softKey;
    private int charWidth;
    private int charHeight;
    private int charsPerRow;
    /**
     * Index of the entry drawn in the first visible row, kept between 0 and maxEntries -
     * visibleRows.
     */
    private int scrollOffset;
    /**
     * Rows that fit in the box, recomputed on every paint.
     */
    private int visibleRows;
    private int maxEntries;
    public RecordStore recordStore;
    private String recordText;
    private String fontChars;
    /**
     * Parallel arrays, all indexed by entry position 0..maxEntries-1, matching record ids
     * 1..maxEntries.
     */
    private String[] names;
    private String[] codes;
    private String[] scoreTexts;
    private String[] entries;
    private int[] scores;
    private int[] flagTypes;
    public int savedContinueEnabled;
    private boolean needsLoad;
    private boolean leaving;
    public boolean shown;
    public boolean fromMenu;
    private String title;
    /**
     * Raw body of the last successful download, read and then trimmed by saveRecords.
     */
    private String response;

    public HighScoreCanvas(AssaultTeam3D game) {
        this.title = "HALL OF FAME";
        this.response = null;
        this.game = game;
        this.display = Display.getDisplay(game);
        this.maxEntries = 20;
        this.names = new String[this.maxEntries];
        this.codes = new String[this.maxEntries];
        this.scoreTexts = new String[this.maxEntries];
        this.scores = new int[this.maxEntries];
        this.flagTypes = new int[this.maxEntries];
        this.entries = new String[this.maxEntries];
        // empty entries until the store is read, as an empty record shows
        for (int i = 0; i < this.maxEntries; ++i) {
            // Flag type 2 draws no flag, because paint draws only types 0 and 1. The placeholder
            // has the same 14-character shape as a real entry: 8 name characters, a dot and 5
            // digits.
            this.flagTypes[i] = 2;
            this.entries[i] = "        .00000";
        }
        this.savedContinueEnabled = this.game.menuCanvas.continueEnabled;
        this.shown = false;
        this.fontChars = this.game.font1harfleri;
        this.charWidth = this.game.font1genisligi;
        this.charHeight = this.game.font1yuksekligi;
        this.charsPerRow = this.game.font1satirindakiharfadedi;
        this.scrollOffset = 0;
    }

    /**
     * Looks up the soft key before the first paint, so keyPressed can match it.
     */
    public final void init() {
        this.findSoftKey();
        this.leaving = false;
        this.needsLoad = true;
        this.repaint();
    }

    public final void paint(Graphics graphics) {
        this.width = this.getWidth();
        this.height = this.getHeight();
        int boxWidth = this.width - 4;
        int boxHeight = this.height - 25;
        // Reserves 60 pixels for the title and hint. A screen 208 high gives boxHeight 183 and
        // (183-60)/15 = 8 rows. The cap keeps maxEntries - visibleRows from going negative.
        this.visibleRows = (boxHeight - 60) / 15;
        if (this.visibleRows > this.maxEntries) {
            this.visibleRows = this.maxEntries;
        }

        if (this.needsLoad) {
            try {
                // Probes without creating. If the store or its record 1 can't be read, the catch
                // opens it with create set and appends 20 empty records.
                this.recordStore = RecordStore.openRecordStore("Rekorlar", false);
                byte[] record = this.recordStore.getRecord(1);
                this.recordText = new String(record, 0, record.length);
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
                // no store yet: fill it with empty records
                try {
                    this.recordStore = RecordStore.openRecordStore("Rekorlar", true);

                    for (int i = 0; i < this.maxEntries; ++i) {
                        // An empty record is 17 characters: flag 2, 11 spaces for the name and
                        // code, and score field 00000.
                        byte[] bytes = "2           00000".getBytes();
                        this.recordStore.addRecord(bytes, 0, bytes.length);
                    }

                    this.recordStore.closeRecordStore();
                } catch (RecordStoreException e2) {
                }
            }

            try {
                this.recordStore = RecordStore.openRecordStore("Rekorlar", false);

                // record layout: flag (1), name (8), code (3), score + 10000 (5)
                for (int i = 0; i < this.maxEntries; ++i) {
                    byte[] record = this.recordStore.getRecord(i + 1);
                    this.recordText = new String(record, 0, record.length);
                    // Short or zero-score records become the empty record, so the fixed substrings
                    // below stay in range. The flag and name are reset too.
                    if (this.recordText.length() < 17) {
                        this.recordText = "2           00000";
                    }

                    if (this.recordText.substring(this.recordText.length() - 5, this.recordText.length()).equals("00000")) {
                        this.recordText = "2           00000";
                    }

                    this.flagTypes[i] = Integer.parseInt(this.recordText.substring(0, 1));
                    this.names[i] = this.recordText.substring(1, 9);
                    this.codes[i] = this.recordText.substring(9, 12);
                    // Scores are stored plus 10000: "10450" becomes 450. The ifs run in order and
                    // each later match overrides: 450 gives "0450" and then "00450". Scores of 0
                    // or less show "00000".
                    int score = Integer.parseInt(this.recordText.substring(12, 17)) - 10000;
                    String scoreText = "" + score;
                    if (score < 10000) {
                        scoreText = "0" + score;
                    }

                    if (score < 1000) {
                        scoreText = "00" + score;
                    }

                    if (score < 100) {
                        scoreText = "000" + score;
                    }

                    if (score < 10) {
                        scoreText = "0000" + score;
                    }

                    if (score <= 0) {
                        scoreText = "00000";
                    }

                    this.scores[i] = score;
                    // Display text is the 8-character name, a dot and the 5-digit score, for
                    // example "PLAYER  .00450".
                    this.entries[i] = this.recordText.substring(1, 9) + "." + scoreText;
                }

                this.recordStore.closeRecordStore();
            } catch (RecordStoreException e3) {
                System.out.println("error3:" + e3);
                // a missing record skipped the close above
                try {
                    // An exception inside the loop skips the close above, so the store is closed
                    // here instead.
                    this.recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }

            // Runs after the store is read. On failure an alert is shown and paint returns with
            // needsLoad still set, so the next paint repeats the whole load.
            try {
                this.background = Image.createImage(this.game.arkaplanresmi);
                this.bottomBar = Image.createImage(this.game.altcubuk2resmi);
                this.weaponBar = Image.createImage(this.game.silahnamlusuresmi);
                this.fontImage = Image.createImage(this.game.font1resmi);
                this.flagImage = Image.createImage("/resimler/bayraklarkucuk.png");
            } catch (IOException e4) {
                Alert alert = new Alert("Error:", "Can't open image file.(1)", null, null);
                alert.setTimeout(Alert.FOREVER);
                this.display.setCurrent(alert);
                return;
            }

            // The bar is stretched to the screen width once per load. shown and needsLoad are
            // cleared only after every image loaded.
            this.bottomBar = ImageScaler.scaleImage(this.bottomBar, this.width, this.bottomBar.getHeight());
            this.shown = false;
            this.needsLoad = false;
        }

        // tile the background over the whole screen
        for (int col = 0; col < this.width / this.background.getWidth() + 1; ++col) {
            for (int row = 0; row < this.height / this.background.getHeight() + 1; ++row) {
                graphics.drawImage(this.background, col * this.background.getWidth(), row * this.background.getHeight(), 20);
            }
        }

        graphics.drawImage(this.bottomBar, 0, this.height, 36);
        // Anchored BOTTOM|RIGHT at width+10, so the weapon bar's last 10 pixels fall past the
        // right edge, resting on the bottom bar.
        graphics.drawImage(this.weaponBar, this.width + 10, this.height - this.bottomBar.getHeight(), 40);
        graphics.fillRect(2, 5, boxWidth, boxHeight);
        graphics.setColor(96, 96, 96);
        graphics.drawRect(2, 5, boxWidth, boxHeight);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setColor(192, 192, 192);
        // Centres the 12-character title: width 176 and 8-pixel glyphs give (176-96)/2 = 40.
        int titleX = (this.width - this.title.length() * this.charWidth) / 2;

        // text is drawn glyph by glyph from the bitmap font image
        for (int i = 0; i < this.title.length(); ++i) {
            int glyph = this.fontChars.indexOf(this.title.substring(i, i + 1).toUpperCase());
            int glyphCol = glyph % this.charsPerRow;
            int glyphRow = glyph / this.charsPerRow;
            graphics.drawRegion(this.fontImage, glyphCol * this.charWidth, glyphRow * this.charHeight, this.charWidth, this.charHeight, Sprite.TRANS_NONE, titleX + i * this.charWidth, 10, 20);
        }

        // Row r shows entry r + scrollOffset. The scroll clamp keeps that index below maxEntries.
        for (int row = 0; row < this.visibleRows; ++row) {
            // Centres the entry text in the space beside the flag. Width 176, a 16-pixel flag and
            // 14 glyphs of 8 pixels give (176+16-112)/2 = 40.
            int entryX = (this.width + this.flagImage.getWidth() - this.entries[row + this.scrollOffset].length() * this.charWidth) / 2;
            int entryY = 35 + row * 15;
            // the flag image holds two flags stacked vertically
            if (this.flagTypes[row + this.scrollOffset] < 2) {
                // Type 0 takes the top half of the flag image and type 1 the bottom half, with
                // source y = type * half height.
                int flagHeight = this.flagImage.getHeight() / 2;
                graphics.drawRegion(this.flagImage, 0, this.flagTypes[row + this.scrollOffset] * flagHeight, this.flagImage.getWidth(), this.flagImage.getHeight() / 2, Sprite.TRANS_NONE, 0, entryY, 20);
            }

            for (int i = 0; i < this.entries[row + this.scrollOffset].length(); ++i) {
                int glyph = this.fontChars.indexOf(this.entries[row + this.scrollOffset].substring(i, i + 1).toUpperCase());
                int glyphCol = glyph % this.charsPerRow;
                int glyphRow = glyph / this.charsPerRow;
                graphics.drawRegion(this.fontImage, glyphCol * this.charWidth, glyphRow * this.charHeight, this.charWidth, this.charHeight, Sprite.TRANS_NONE, entryX + i * this.charWidth, entryY, 20);
            }
        }

        String hint = "Press any key";
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        int hintX = (this.width - hint.length() * this.charWidth) / 2;
        // The hint sits 20 pixels above the box bottom, which lies at 5 + boxHeight.
        int hintY = 5 + boxHeight - 20;

        for (int i = 0; i < hint.length(); ++i) {
            int glyph = this.fontChars.indexOf(hint.substring(i, i + 1).toUpperCase());
            int glyphCol = glyph % this.charsPerRow;
            int glyphRow = glyph / this.charsPerRow;
            graphics.drawRegion(this.fontImage, glyphCol * this.charWidth, glyphRow * this.charHeight, this.charWidth, this.charHeight, Sprite.TRANS_NONE, hintX + i * this.charWidth, hintY, 20);
        }

        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Labels the download key at the bottom-right corner, 2 pixels in, with anchor 40
        // (BOTTOM|RIGHT) and the system font.
        graphics.drawString("Download", this.width - 2, this.height - 2, 40);
    }

    public final void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        // Checked before and apart from the game action. 35 is the '#' key code, so either key
        // starts a download, and the switch below still runs.
        if (keyCode == this.softKey || keyCode == 35) {
            try {
                this.startSync();
            } catch (Exception e) {
            }
        }

        switch (gameAction) {
            case Canvas.UP:
                this.scrollOffset--;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }

                this.repaint();
                this.serviceRepaints();
                return;
            case Canvas.DOWN:
                this.scrollOffset++;
                // With 8 visible rows the offset stops at 12, showing entries 12 to 19.
                if (this.scrollOffset > this.maxEntries - this.visibleRows) {
                    this.scrollOffset = this.maxEntries - this.visibleRows;
                }

                this.repaint();
                this.serviceRepaints();
                return;
            // Marks the exit before showAgain so hideNotify keeps the music on, then releases the
            // images and forces a reload on return. It then falls into the empty default.
            case Canvas.FIRE:
                this.leaving = true;
                this.game.menuCanvas.showAgain(this.savedContinueEnabled);
                this.background = null;
                this.bottomBar = null;
                this.weaponBar = null;
                this.fontImage = null;
                this.flagImage = null;
                this.needsLoad = true;
            default:
        }
    }

    /**
     * A single thread fetches and then saves. Fetch exceptions are ignored, so saveRecords runs
     * anyway and starts its own thread. If no reply has ever arrived, response is null and that
     * thread stops at once.
     */
    private void startSync() {
        new Thread(new Runnable() {
            public final void run() {
                try {
                    fetchRecords();
                } catch (Exception e) {
                }

                saveRecords();
            }
        }, "Timer").start();
    }

    /**
     * Reads the body one byte at a time, each byte becoming one char. If anything fails, response
     * keeps its previous value. The stream and connection are closed in finally whenever they were
     * opened.
     */
    private void fetchRecords() throws IOException {
        HttpConnection connection = null;
        InputStream stream = null;
        StringBuffer buffer = new StringBuffer();
        String url = "http://www.studio.example/products/at3d/getrecords.php";

        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "CDmg Profile/MIDP-2.0 Configuration/CLDC-1.1");
            stream = connection.openInputStream();

            int read;
            while ((read = stream.read()) != -1) {
                buffer.append((char) read);
            }

            this.response = buffer.toString();
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                stream.close();
            }

            if (connection != null) {
                connection.close();
            }

        }

    }

    private void saveRecords() {
        new Thread(new Runnable() {
            public final void run() {
                // Parses into fresh arrays, so the live arrays and the store change only if all 20
                // entries pass every check.
                String data = response;
                if (data == null) {
                    return;
                }

                int[] newFlagTypes = new int[maxEntries];
                String[] newNames = new String[maxEntries];
                String[] newCodes = new String[maxEntries];
                String[] newScoreTexts = new String[maxEntries];
                String[] newEntries = new String[maxEntries];

                // response holds entries "flag|name|code|score", each ended by '='
                try {
                    for (int i = 0; i < maxEntries; ++i) {
                        // Cuts text up to the next '='. For "0|PLAYER  |ABC|10450=" this gives
                        // flag "0", name "PLAYER  ", code "ABC" and score text "10450". A missing
                        // '=' or '|' makes substring throw, which the RuntimeException catch turns
                        // into a silent return.
                        String part = data.substring(0, data.indexOf("="));
                        data = data.substring(data.indexOf("=") + 1, data.length());
                        String flagText = part.substring(0, part.indexOf("|"));
                        part = part.substring(part.indexOf("|") + 1, part.length());
                        newNames[i] = part.substring(0, part.indexOf("|"));
                        part = part.substring(part.indexOf("|") + 1, part.length());
                        newCodes[i] = part.substring(0, part.indexOf("|"));
                        part = part.substring(part.indexOf("|") + 1, part.length());
                        newScoreTexts[i] = part.substring(0, part.length());

                        // entries must fit the record layout: flag (1), name (8), code (3), score (5)
                        if (flagText.length() != 1 || newNames[i].length() != 8 || newCodes[i].length() != 3 || newScoreTexts[i].length() != 5) {
                            return;
                        }

                        // A non-numeric flag or score throws NumberFormatException, which the
                        // catch below ends quietly.
                        newFlagTypes[i] = Integer.parseInt(flagText);
                        int score = Integer.parseInt(newScoreTexts[i]) - 10000;
                        if (newFlagTypes[i] < 0 || score < -10000) {
                            return;
                        }

                        // Every name character must exist in the bitmap font, or the update is
                        // dropped.
                        for (int c = 0; c < newNames[i].length(); ++c) {
                            if (fontChars.indexOf(newNames[i].substring(c, c + 1).toUpperCase()) < 0) {
                                return;
                            }
                        }

                        String scoreText = "" + score;
                        if (score < 10000) {
                            scoreText = "0" + score;
                        }

                        if (score < 1000) {
                            scoreText = "00" + score;
                        }

                        if (score < 100) {
                            scoreText = "000" + score;
                        }

                        if (score < 10) {
                            scoreText = "0000" + score;
                        }

                        if (score <= 0) {
                            scoreText = "00000";
                        }

                        newEntries[i] = newNames[i] + "." + scoreText;
                    }
                } catch (RuntimeException e) {
                    return;
                }

                // Leaves the text after the 20th entry in response.
                response = data;
                // Copies into the existing arrays in place, so paint sees the new entries on the
                // next repaint.
                System.arraycopy(newFlagTypes, 0, flagTypes, 0, maxEntries);
                System.arraycopy(newNames, 0, names, 0, maxEntries);
                System.arraycopy(newCodes, 0, codes, 0, maxEntries);
                System.arraycopy(newScoreTexts, 0, scoreTexts, 0, maxEntries);
                System.arraycopy(newEntries, 0, entries, 0, maxEntries);
                try {
                    recordStore = RecordStore.openRecordStore("Rekorlar", false);

                    for (int i = 0; i < maxEntries; ++i) {
                        // Rebuilds the 17-character record. scoreTexts keeps the raw field with
                        // the 10000 offset, the same form paint reads back. A raw "00000" is
                        // written as the empty record.
                        String record = "" + flagTypes[i] + names[i] + codes[i] + scoreTexts[i];
                        if (scoreTexts[i].equals("00000")) {
                            record = "2           00000";
                        }

                        byte[] bytes = record.getBytes();
                        // Overwrites records 1..20, which the first paint created if they were
                        // missing.
                        recordStore.setRecord(i + 1, bytes, 0, bytes.length);
                    }

                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                    System.out.println("error4:" + e);
                    // a missing record skipped the close above
                    try {
                        recordStore.closeRecordStore();
                    } catch (Exception e2) {
                    }
                }

                repaint();
                serviceRepaints();
            }
        }, "Timer").start();
    }

    // picks the key whose name looks like the second soft key, -7 by default
    private void findSoftKey() {
        this.softKey = -7;

        for (int key = -127; key < 127; ++key) {
            boolean hasName = true;

            try {
                this.getKeyName(key);
            } catch (Exception e) {
                hasName = false;
            }

            if (hasName && this.getKeyName(key).toUpperCase().indexOf("SOFT") >= 0 && this.getKeyName(key).indexOf("1") < 0 && this.getKeyName(key).indexOf("2") >= 0) {
                this.softKey = key;
            }
        }

    }

    /**
     * Runs only while shown is false. It forces a reload and restarts the looping player when
     * game.muzikdurumu is set, ignoring player errors.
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
     * Stops the player unless the hide comes from a FIRE exit, then resets leaving.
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
