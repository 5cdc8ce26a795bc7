/*
 * The MIDlet: holds what every screen reads from it (image paths, the bitmap font layout, the
 * options, the screen size, the paused game) and the screens themselves. startApp builds them
 * once, the menu first since the other screens read it in their constructors, starts the menu
 * music and shows the menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class AssaultTeam3D extends MIDlet {
    public String arkaplanresmi = "/resimler/arkaplan.png";
    public String altcubuk2resmi = "/resimler/altcubuk2.png";
    public String silahnamlusuresmi = "/resimler/silahnamlusu.png";
    public String font1resmi = "/resimler/font1.png";

    // Glyph order of the font sheet, 10 glyphs of 7x9 pixels a row.
    public String font1harfleri = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .,:;/*#!-";
    public int font1genisligi = 7;
    public int font1yuksekligi = 9;
    public int font1satirindakiharfadedi = 10;

    public boolean muzikdurumu = true;
    public boolean efektdurumu = true;
    public boolean titresimdurumu = true;
    public boolean fpsdurumu = false;
    // 0 easy, 1 normal, 2 hard
    public int zorlukdurumu = 1;
    public boolean sabitcisimdurumu = true;
    // full resolution; off halves the game's view
    public boolean ekrandurumu = true;

    public int ekrangenisligi;
    public int ekranyuksekligi;
    // floor projection factor: the floor rows meet walls drawn 32768 / d pixels high
    public int zeminkatsayisi = 410;

    // "1" while a paused game waits in toplamdurdurmaverisi
    public String durdurmakaydi = "0";
    public String toplamdurdurmaverisi = "";
    public boolean oyunoynaniyor;
    public boolean yenioyunbasladi;

    public Player player;

    public ImageScaler menuCanvas;
    public GameScreen gameCanvas;
    public GameScreen newGameCanvas;
    public SettingsCanvas settingsCanvas;
    public HelpCanvas helpCanvas;
    public AboutCanvas aboutCanvas;
    public HighScoreCanvas scoresCanvas;
    public HighScoreCanvas recordsCanvas;

    public void startApp() {
        if (this.menuCanvas == null) {
            this.menuCanvas = new ImageScaler(this);

            this.helpCanvas = new HelpCanvas(this);
            this.aboutCanvas = new AboutCanvas(this);
            this.scoresCanvas = new HighScoreCanvas(this);
            this.recordsCanvas = new HighScoreCanvas(this);
            this.settingsCanvas = new SettingsCanvas(this);

            try {
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/sesler/muzik.mid"), "audio/midi");
                this.player.realize();
            } catch (Exception e) {
            }

            // the menu's showNotify starts the music looping while it is on
            this.menuCanvas.init();
            this.menuCanvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(this.menuCanvas);

            // a canvas answers its full-screen size once it is shown
            Display.getDisplay(this).callSerially(new Runnable() {
                public void run() {
                    ekrangenisligi = menuCanvas.getWidth();
                    ekranyuksekligi = menuCanvas.getHeight();
                }
            });
        }
    }

    public void pauseApp() {
        try {
            this.player.stop();
        } catch (Exception e) {
        }
    }

    public void destroyApp(boolean unconditional) {
        this.pauseApp();
    }
}
