/*
 * Runs the first-person game view: a game thread reads keys, moves the player and enemies,
 * ray-casts walls, floor and sky into an int pixel buffer, draws enemy sprites into that buffer,
 * then paints it with the weapon, scope and HUD onto the canvas each frame. Positions are
 * fixed-point with 1024 units per map tile. The map comes from a PNG whose colors become tile
 * codes: 40–59 solid walls, 60–69 standing objects, 70 and up floor types. Enemies live in
 * parallel per-slot arrays: slot 0 is the level exit marker, then placed enemies, then standing
 * objects, and last an optional spawned helicopter. Pausing writes the state into the midlet's
 * fixed-width string, which parseSaveData and placeEnemies read back; finishGame hands over to the
 * scores canvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Implements Runnable so the canvas object is also the game thread's body; run ends when running
 * is cleared by a key, hideNotify or an end state, or when an exception escapes the loop.
 */
public final class GameScreen extends GameCanvas
  implements Runnable
{
  private Display display;
  private Graphics graph;
  private AssaultTeam3D midlet = null;
  private Player player;
  private Thread gameThread;
  private TrigTable trig;
  private Random rand = new Random();
  private boolean running;
  private boolean needsInit;
  private boolean playing;
  private boolean exiting;
  private boolean firing;
  private boolean hitFlash;
  private boolean levelIntro;
  private boolean levelComplete;
  private boolean checkpointMsg;
  private boolean hasTarget;
  private boolean scopeMode;
  private boolean savedScopeMode;
  /**
   * Set by init so the thread's first pass calls loadResources; cleared at the end of
   * loadResources.
   */
  public boolean loading;
  /**
   * Read by showNotify to choose between stopping the midlet's music player and repainting.
   */
  public boolean paused;
  /**
   * Set true when the game ends or the player quits, and false while a non-final level's "Well
   * Done!" banner shows.
   */
  public boolean gameOverFlag;
  public boolean fromMenu;
  public boolean resumed;
  /**
   * Per-slot flags, all sized by loadLevel to the same slot count as enemyData; inView marks an
   * enemy whose sprite edge a ray found this frame.
   */
  private boolean[] inView;
  /**
   * Set in castScene for live enemies with one hit point within 9 tiles; this is required before
   * an enemy can start a chase.
   */
  private boolean[] canShoot;
  /**
   * True while an enemy has the player in sight; enemies in the firing animation only wound the
   * player while this holds, and drawSprites switches aimed idle sprites to their firing states.
   */
  private boolean[] aimed;
  /**
   * Cleared when a hit animation ends; drawSprites only advances the animations of slots with this
   * set.
   */
  private boolean[] alive;
  /**
   * Only slot 0 is read: checkExit lets the player leave once it is true, which updateCombat sets
   * when remainingEnemies reaches 0.
   */
  private boolean[] exitOpen;
  /**
   * Indexed by animation kind like animationFrames; a hit animation (kind 0 or 3) vibrates on its
   * first frame only where this entry is false.
   */
  private boolean[] vibrateOnHit = new boolean[4];
  /**
   * Per weapon: column 0 gates ammo use, the muzzle flash, the lower hit chance and the ability to
   * target an enemy in state 9; column 1 lets key '1' toggle the scope.
   */
  private boolean[][] weaponUnlocked;
  private int sleepMs;
  private int moveDx;
  private int moveDy;
  private int turnSpeed;
  private int frameCounter;
  private int stateTimer;
  /**
   * Anchor for the centered banner messages; each banner is drawn twice, a black copy one pixel
   * right and down and the white text on top.
   */
  private int textX;
  private int textY;
  /**
   * Half the side, in tiles, of the square around the exit in which placeEnemies scatters enemies.
   */
  private int spawnRadius;
  private int weaponX;
  private int weaponY;
  private int scopeX;
  private int scopeY;
  private int scopeSize;
  private int radarX;
  private int radarY;
  private int weaponOffX;
  private int weaponOffY;
  /**
   * 0 or 1, toggled with the scope; it is added to the projection shifts so walls and sprites
   * appear twice as large while zoomed.
   */
  private int zoomShift;
  /**
   * Fixed-point position with 1024 units per tile, so playerX >> 10 is the tile column kept in
   * tileX.
   */
  private int playerX;
  private int playerY;
  private int tileX;
  private int tileY;
  private int fov;
  /**
   * View angle on the 0..359 circle used to index the trig tables; walking moves by cos on x and
   * minus sin on y.
   */
  private int heading;
  private int leftAngle;
  /**
   * Walking bob between 0 and bobMax; render shifts the view and weapon down by half of it.
   */
  private int bobOffset;
  private int bobMax;
  private int bobStep;
  /**
   * Slot the player's shot would hit this frame, or -1; chosen by updateCombat and read by render
   * and drawSprites to raise the crosshair.
   */
  private int targetIndex;
  private int targetDist;
  /**
   * Horizontal scroll of the sky in pixels, wrapped to 0..viewW-1 as the player turns.
   */
  private int skyOffset;
  private int enemyCount;
  /**
   * 1-based row of levelData being played; currentLevel picks which LevelData set those rows come
   * from.
   */
  private int level;
  private int score;
  private int lives;
  private int maxAmmo;
  private int maxHealth;
  private int startingEnemies;
  private int maxLives;
  private int activeEnemies;
  private int spawnCap;
  private int statueCount;
  private int weaponCount;
  private int weaponIndex;
  private int savedWeaponIndex;
  private int leftSoftKey;
  private int rightSoftKey;
  /**
   * Pixel length of the loading bar; it reaches 110 when every image loads, and the soft keys only
   * act once it passes 100.
   */
  private int loadProgress;
  /**
   * Up to 16 frames of half-speed drift that continue after the move key is released.
   */
  private int glideFrames;
  private int lastDx;
  private int lastDy;
  private int viewH;
  public int finalScore;
  public int currentLevel;
  public int ammo;
  public int health;
  public int savedScore;
  public int startHealth;
  public int startAmmo;
  public int savedLives;
  public int savedHeading;
  public int savedPlayerY;
  public int savedPlayerX;
  /**
   * Placed enemies still standing; shown on the HUD and written to the pause string as two digits.
   */
  public int remainingEnemies;
  /**
   * One ARGB int per pixel of the viewW by viewHeight view; castScene and drawSprites write it,
   * render blits it with drawRGB.
   */
  private int[] frameBuffer;
  /**
   * Top half of the view holding the sky color and the opaque pixels of the background image;
   * copied into frameBuffer each frame at the scroll offset.
   */
  private int[] skyBuffer;
  /**
   * Per slot index into spriteImages, or -1 once the slot is gone; it also serves as the enemy's
   * behaviour state (0 idle, 1 running, 6 hit, 7 firing, 8 and 9 the spawned unit, 10 its hit).
   */
  private int[] enemyState;
  /**
   * Floor distance for each screen row below the horizon, rebuilt whenever the scope changes.
   */
  private int[] rowDist;
  /**
   * Chase state: [0] slot of the running enemy, [1] its run angle, [2] which side it swerved to.
   */
  private int[] targetInfo;
  /**
   * Per screen column, the distance of the wall that column's ray hit; sprite pixels are only
   * drawn where the enemy is no farther.
   */
  private int[] wallDist;
  /**
   * Frame counts per animation kind: kind 0 (hit, then removed) 4, kind 1 (firing loop) 2, kind 2
   * (running) 4, kind 3 (spawned unit hit) 3.
   */
  private int[] animationFrames = new int[4];
  /**
   * Tile codes indexed [row][column], one per pixel of the map image.
   */
  private int[][] mapTiles;
  /**
   * One row per level from LevelData: [0] enemy count, [1] exit row, [2] exit column.
   */
  private int[][] levelData;
  /**
   * Per slot: [0] bearing from the player, [1] distance, [2] y, [3] x, [4] hit points, [5]
   * animation kind (-1 none), [6] animation frame.
   */
  private int[][] enemyData;
  /**
   * 64 by 64 ARGB textures, indexed by wall tile code minus 40.
   */
  private int[][] wallTextures;
  /**
   * 64 by 64 ARGB textures, indexed by floor tile code minus 70, with codes below 70 using index
   * 0.
   */
  private int[][] floorTextures;
  /**
   * Per weapon: [0],[1] image offset from the view's bottom-right corner, [2],[3] muzzle-flash
   * position, [4],[5] shake offsets, [6] range in position units.
   */
  private int[][] weaponData;
  private static int viewW;
  private static int viewHeight;
  /**
   * 1, or 2 when midlet.ekrandurumu is false; divides the view height and several vertical sizes.
   */
  private static int scaleFactor;
  /**
   * Top of the view on the screen; the bands above and below are painted black by render.
   */
  private static int viewOffsetY;
  private static int centerX;
  private static int centerY;
  private static int crosshairX;
  private static int crosshairY;
  private static int crosshairIdx;
  private static int skyColor;
  /**
   * Number of wall-height copies stacked in each wall column, except on the map's border tiles
   * which get one.
   */
  private static int wallDepth;
  private static Image digitsImage;
  private static Image hudIcons;
  private static Image radarImage;
  private static Image backgroundImage;
  private static Image shotImage;
  private static Image scopeImage;
  private static Image redFilter;
  private static Image fontImage;
  private static Image mapImage;
  /**
   * Indexed by enemyState; each image is a vertical strip of 64 by 64 frames.
   */
  private static Image[] spriteImages = new Image[11];
  private static Image[] weaponImages = new Image[2];
  /**
   * Projection constant shared by the wall-height and sprite-size formulas.
   */
  private static int projScale;
  /**
   * Floor scale from midlet.zeminkatsayisi times scaleFactor, used to build rowDist.
   */
  private static int tileScale;
  /**
   * Banner texts filled in by loadLevel: [0] level prefix, [1] checkpoint, [2] level won, [3]
   * final level won, [4] game over.
   */
  private static String[] messages = new String[5];
  /**
   * Start time of the current frame; with lastFrameTime it gives the FPS readout.
   */
  private long frameTime;
  private long lastFrameTime;
  private int frameCount = 0;

  /**
   * Only sets sizes, tables and starting values; images, the map and the thread are prepared later
   * by init and run.
   */
  public GameScreen(AssaultTeam3D midlet)
  {
    super(false);
    this.midlet = midlet;
    this.display = Display.getDisplay(midlet);
    this.graph = getGraphics();
    this.trig = new TrigTable();
    this.sleepMs = 10;
    projScale = 1024;
    // Full resolution by default; midlet.ekrandurumu false halves the vertical sizes below.
    scaleFactor = 1;
    if (!this.midlet.ekrandurumu)
      scaleFactor = 2;
    viewW = 128;
    viewHeight = this.midlet.ekranyuksekligi;
    if (viewHeight > 160)
      viewHeight = 160;
    // This assignment replaces the clamped value, so the view height is 160 before the division by
    // scaleFactor, giving 80 when scaleFactor is 2.
    viewHeight = 160;
    viewHeight /= scaleFactor;
    // Centers the view vertically: a screen 208 pixels high with viewHeight 160 gives an offset of
    // 24.
    viewOffsetY = (this.midlet.ekranyuksekligi - viewHeight) / 2;
    this.fov = 60;
    this.viewH = viewHeight;
    tileScale = this.midlet.zeminkatsayisi * scaleFactor;
    this.spawnRadius = 10;
    centerX = (viewW >> 1);
    centerY = (viewHeight >> 1);
    this.zoomShift = 0;
    wallDepth = 3;
    this.scopeMode = false;
    this.savedScopeMode = false;
    this.textX = (viewW >> 1);
    this.textY = 50;
    this.frameBuffer = new int[viewHeight * viewW];
    this.skyBuffer = new int[centerY * viewW];
    skyColor = -3412751;
    // The sky starts as a plain color; loadTextures later lays the background image over its lower
    // rows.
    for (int i = 0; i < centerY; i++)
      for (int j = 0; j < viewW; j++)
        this.skyBuffer[(i * viewW + j)] = skyColor;
    this.wallTextures = new int[2][4096];
    this.levelData = new int[3][3];
    this.bobOffset = 0;
    // Eight pixels of bob at full height, four when the view is halved.
    this.bobMax = (8 / scaleFactor);
    this.bobStep = -1;
    this.radarX = 5;
    this.radarY = (this.midlet.ekranyuksekligi - 50 - 5);
    this.scopeSize = 100;
    this.scopeX = ((viewW - this.scopeSize) / 2);
    // With viewHeight 160 and scaleFactor 1 this is 30, so the scope square sits 30 pixels below
    // the view top.
    this.scopeY = ((viewHeight - this.scopeSize) / 2 / scaleFactor);
    this.weaponIndex = 0;
    this.savedWeaponIndex = 0;
    this.weaponCount = 2;
    this.weaponData = new int[this.weaponCount][7];
    this.weaponUnlocked = new boolean[this.weaponCount][2];
    // Weapon 0 reaches ten tiles (10240) and its muzzle flash sits 46 pixels left of the view's
    // right edge.
    this.weaponData[0][0] = 10;
    this.weaponData[0][1] = 0;
    this.weaponData[0][2] = (viewW - 46);
    this.weaponData[0][3] = (viewHeight - 70 / scaleFactor);
    this.weaponData[0][4] = 1;
    this.weaponData[0][5] = 1;
    this.weaponData[0][6] = 10240;
    // Weapon 1 reaches one tile (1024), and its column-0 flag below is false, so it spends no
    // ammo, shows no flash and lands every attack on a target.
    this.weaponData[1][0] = 20;
    this.weaponData[1][1] = 10;
    this.weaponData[1][2] = 0;
    this.weaponData[1][3] = 0;
    this.weaponData[1][4] = -10;
    this.weaponData[1][5] = -10;
    this.weaponData[1][6] = 1024;
    this.weaponUnlocked[0][0] = true;
    this.weaponUnlocked[0][1] = true;
    this.weaponUnlocked[1][0] = false;
    this.weaponUnlocked[1][1] = false;
    this.weaponOffX = 0;
    this.weaponOffY = 0;
    this.weaponX = this.weaponData[this.weaponIndex][2];
    this.weaponY = this.weaponData[this.weaponIndex][3];
    this.running = true;
    this.frameCounter = -1;
    // Frame counts and vibration flags are indexed by the animation kind stored in
    // enemyData[slot][5].
    this.animationFrames[0] = 4;
    this.vibrateOnHit[0] = false;
    this.animationFrames[1] = 2;
    this.vibrateOnHit[1] = true;
    this.animationFrames[2] = 4;
    this.vibrateOnHit[2] = false;
    this.animationFrames[3] = 3;
    this.vibrateOnHit[3] = false;
    this.hasTarget = false;
    this.targetInfo = new int[3];
    this.wallDist = new int[viewW];
    this.stateTimer = 0;
    this.savedScore = 0;
    this.startAmmo = 900;
    this.startHealth = 100;
    this.savedLives = 3;
    this.savedHeading = 90;
    // 93696 is 91 * 1024 + 512 and 54784 is 53 * 1024 + 512: the centers of tile row 91 and column
    // 53, the default checkpoint.
    this.savedPlayerY = 93696;
    this.savedPlayerX = 54784;
    this.maxAmmo = this.startAmmo;
    this.maxHealth = this.startHealth;
    this.maxLives = this.savedLives;
    this.finalScore = 0;
    this.remainingEnemies = 0;
    this.currentLevel = 1;
    this.level = 1;
    this.lives = 3;
    // Makes the thread's first pass load the map, textures and enemies before the loop starts.
    this.needsInit = true;
    this.frameTime = 0L;
    this.lastFrameTime = 0L;
    this.skyOffset = 0;
    this.glideFrames = 0;
    this.activeEnemies = 0;
    // At most one spawned enemy at a time; loadLevel reserves this many extra slots in every
    // per-slot array.
    this.spawnCap = 1;
  }

  /**
   * Prepares the flags for a fresh thread and starts it; the heavy loading happens on that thread,
   * which draws the loading bar as it goes.
   */
  public final void init()
  {
    // setFullScreenMode made a new off-screen buffer: draw into that one
    this.graph = getGraphics();
    this.loading = true;
    // Soft-key codes must be known before the first keyPressed arrives.
    detectSoftKeys();
    System.getProperty("microedition.platform").indexOf("Ericsson");
    this.running = true;
    this.midlet.oyunoynaniyor = true;
    this.midlet.yenioyunbasladi = true;
    // The first frames show the LEVEL banner; playing stays false until render clears levelIntro.
    this.levelIntro = true;
    this.playing = false;
    this.gameThread = new Thread(this);
    this.gameThread.start();
    System.currentTimeMillis();
  }

  /**
   * A one-time load, then a loop of input, exit check, possible spawn, chase movement, ray
   * casting, combat, sprites and painting, one frame per pass.
   */
  public final void run()
  {
    // parseSaveData must come after loadLevel, which allocates the enemyData it writes, and before
    // placeEnemies, which reads the pause flag and then resets it to "0".
    if (this.needsInit)
    {
      loadLevel();
      loadTextures();
      if (this.midlet.durdurmakaydi.equals("1"))
        parseSaveData();
      placeEnemies(this.level);
      this.needsInit = false;
      // GameCanvas latches key presses between getKeyStates calls; this call discards presses made
      // during loading.
      getKeyStates();
    }
    // loadResources runs after the textures, so it draws the loading bar's last steps.
    if (this.loading)
    {
      loadResources();
      getWidth();
      getHeight();
      crosshairX = centerX;
      crosshairY = centerY;
    }
    // A one-in-spawnChance roll per frame: zorlukdurumu 2 gives 300, 1 gives 500, 0 gives 700.
    int spawnChance = 300 + (2 - this.midlet.zorlukdurumu) * 200;
    try
    {
      while (this.running)
      {
        // Keeps the previous frame's start so render can divide by the frame interval.
        this.lastFrameTime = this.frameTime;
        this.frameTime = System.currentTimeMillis();
        handleInput();
        checkExit();

        // Only while playing and while no spawned enemy is active, since spawnCap is 1.
        if ((Math.abs(this.rand.nextInt() % spawnChance) == 0) && (this.activeEnemies < this.spawnCap) && (this.playing)) { spawnHelicopter(); }

        // While an enemy is chasing, it moves before the view is rebuilt so this frame shows its
        // new position.
        if (this.hasTarget) { moveChaser(); }

        // castScene must precede updateCombat and drawSprites: it fills the bearings, distances,
        // inView, aimed and wallDist that they read.
        castScene();

        updateCombat();
        drawSprites();
        render(this.graph);

        // GameCanvas only shows the off-screen buffer after flushGraphics.
        flushGraphics();
        this.frameCount += 1;

        // frameCount cycles 0..49, so the collector is asked to run once every 50 frames.
        if (this.frameCount >= 50)
          this.frameCount = 0;

        if (this.frameCount == 0)
          Runtime.getRuntime().gc();

        try
        {
          // A fixed pause of sleepMs (10) milliseconds after each frame.
          Thread.sleep(this.sleepMs);
        }
        catch (InterruptedException interrupted)
        {
        }
      }
    }
    catch (Exception error) {}
    // nothing starts this screen's thread again: release its shot sound
    try
    {
      this.player.close();
    }
    catch (Exception error)
    {
    }
  }

  /**
   * Loads the HUD, weapon, sprite and effect images and the shot sound, then builds the floor
   * distance table; a load failure shows an alert with no timeout, and the steps after the try
   * still run.
   */
  private void loadResources()
  {
    try
    {
      digitsImage = Image.createImage("/resimler/saatrakamlar.png");
      hudIcons = Image.createImage("/resimler/gostergeikonlari.png");
      radarImage = Image.createImage("/resimler/radar.png");
      weaponImages[0] = Image.createImage("/resimler/silaha01kucuk01.png");
      weaponImages[1] = Image.createImage("/resimler/silaha02kucuk01.png");
      // Only the height is halved when scaleFactor is 2, matching the halved view height.
      if (!this.midlet.ekrandurumu)
        weaponImages[0] = ImageScaler.scaleImage(weaponImages[0], weaponImages[0].getWidth(), weaponImages[0].getHeight() / scaleFactor);
      if (!this.midlet.ekrandurumu)
        weaponImages[1] = ImageScaler.scaleImage(weaponImages[1], weaponImages[1].getWidth(), weaponImages[1].getHeight() / scaleFactor);
      spriteImages[0] = Image.createImage("/resimler/asker.png");
      spriteImages[1] = Image.createImage("/resimler/animasyon_kosma.png");
      spriteImages[2] = Image.createImage("/resimler/nesne00.png");
      // The three standing-object images are only loaded when midlet.sabitcisimdurumu is set, the
      // same condition under which placeEnemies creates those slots.
      if (this.midlet.sabitcisimdurumu)
        spriteImages[3] = Image.createImage("/resimler/nesne01.png");
      if (this.midlet.sabitcisimdurumu)
        spriteImages[4] = Image.createImage("/resimler/nesne02.png");
      if (this.midlet.sabitcisimdurumu)
        spriteImages[5] = Image.createImage("/resimler/nesne03.png");
      spriteImages[6] = Image.createImage("/resimler/animasyon_vurus.png");
      spriteImages[7] = Image.createImage("/resimler/animasyon_ates.png");
      spriteImages[8] = Image.createImage("/resimler/heli.png");
      spriteImages[9] = Image.createImage("/resimler/heliates.png");
      spriteImages[10] = Image.createImage("/resimler/helivurulma.png");
      redFilter = Image.createImage("/resimler/kirmizifiltre.png");
      shotImage = Image.createImage("/resimler/silahatesi.png");
      // The flash image shrinks in both directions, unlike the weapon images.
      if (!this.midlet.ekrandurumu)
        shotImage = ImageScaler.scaleImage(shotImage, shotImage.getWidth() / scaleFactor, shotImage.getHeight() / scaleFactor);
      scopeImage = Image.createImage("/resimler/durbun.png");
      if (!this.midlet.ekrandurumu)
        scopeImage = ImageScaler.scaleImage(scopeImage, scopeImage.getWidth(), scopeImage.getHeight() / scaleFactor);
      // The shot sound is created once here and closed when the thread ends.
      this.player = Manager.createPlayer(getClass().getResourceAsStream("/sesler/ates.mid"), "audio/midi");
    }
    catch (Exception error)
    {
      Alert alert = new Alert("Error:", "Can't open resource file.(1)", null, null);
      alert.setTimeout(Alert.FOREVER);
      this.display.setCurrent(alert);
    }
    // Row i is screen row i + centerY + 1; with viewHeight 160 and centerY 80, i = 0 gives 80 *
    // tileScale and i = 79 gives tileScale, so rows near the bottom are the nearest floor.
    this.rowDist = new int[centerY];
    for (int i = 0; i < centerY; i++)
      this.rowDist[i] = (viewHeight * tileScale / (2 * (i + centerY + 1) - viewHeight));
    this.loadProgress += 5;
    drawLoading(this.loadProgress);
    // drawLoading reloads the font image on each call, so it is dropped here once loading ends.
    fontImage = null;
    // Play may start now, though levelIntro keeps input off until the banner is done.
    this.playing = true;
    this.loading = false;
    this.loadProgress += 5;
  }

  /**
   * Paints one frame onto the canvas buffer and runs the timed message states; the level-complete,
   * out-of-health, intro and checkpoint banners share stateTimer, counted in frames.
   */
  private void render(Graphics graphics)
  {
    // A screen wider than the 128-pixel view is cleared black around it.
    if (viewW < this.midlet.ekrangenisligi)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, getWidth(), getHeight());
    }
    // Fills the strip that the bob shift uncovers above the view.
    graphics.setColor(skyColor);
    graphics.fillRect(0, 0, viewW, this.bobOffset / 2);

    int[] pixels = this.frameBuffer;
    int scanLength = viewW;
    // The view moves down by half the bob offset.
    int top = viewOffsetY + this.bobOffset / 2;
    int width = viewW;
    int height = this.viewH;

    // processAlpha is false, so the buffer is drawn as opaque pixels.
    graphics.drawRGB(pixels, 0, scanLength, 0, top, width, height, false);

    graphics.setColor(0);
    if (this.firing)
    {
      // muzzle shake alternates between the weapon's offset and rest
      if (this.weaponOffX != 0)
      {
        this.weaponOffY = 0;
        this.weaponOffX = 0;
      }
      else
      {
        this.weaponOffX = this.weaponData[this.weaponIndex][4];
        this.weaponOffY = this.weaponOffX;
      }
      // Only weapons whose column-0 flag is set show a muzzle flash.
      if (this.weaponUnlocked[this.weaponIndex][0])
        graphics.drawImage(shotImage, this.weaponX + this.weaponOffX, viewOffsetY + this.weaponY + this.weaponOffY, 17);
    }
    else
    {
      this.weaponOffY = 0;
      this.weaponOffX = 0;
    }
    // Anchor 40 is BOTTOM|RIGHT, so weaponData [0],[1] offset the image from the view's
    // bottom-right corner; the weapon is hidden while scoped.
    if (!this.scopeMode)
      graphics.drawImage(weaponImages[this.weaponIndex], viewW + this.weaponData[this.weaponIndex][0] + this.weaponOffX, viewOffsetY + viewHeight + this.weaponData[this.weaponIndex][1] + (this.bobOffset >> 1) + this.weaponOffY, 40);
    int crossX = crosshairX;
    int crossY = crosshairY;
    // Raised by an eighth of the view height when the target is the spawned unit, matching its
    // raised sprite and the red pixel drawSprites sets.
    if ((this.targetIndex >= 0) && (this.enemyState[this.targetIndex] >= 8) && (!this.scopeMode))
      crossY -= (viewHeight >> 3);
    // Black lines one pixel right and down give the white crosshair drawn next a shadow.
    graphics.drawLine(crossX - 19, viewOffsetY + crossY + 1, crossX - 10, viewOffsetY + crossY + 1);
    graphics.drawLine(crossX + 19, viewOffsetY + crossY + 1, crossX + 10, viewOffsetY + crossY + 1);
    graphics.drawLine(crossX + 1, viewOffsetY + crossY - 19, crossX + 1, viewOffsetY + crossY - 10);
    graphics.drawLine(crossX + 1, viewOffsetY + crossY + 19, crossX + 1, viewOffsetY + crossY + 10);
    graphics.setColor(16777215);
    graphics.drawLine(crossX - 20, viewOffsetY + crossY, crossX - 10, viewOffsetY + crossY);
    graphics.drawLine(crossX + 20, viewOffsetY + crossY, crossX + 10, viewOffsetY + crossY);
    graphics.drawLine(crossX, viewOffsetY + crossY - 20, crossX, viewOffsetY + crossY - 10);
    graphics.drawLine(crossX, viewOffsetY + crossY + 20, crossX, viewOffsetY + crossY + 10);
    // Blacks out everything around the scope square, then draws the one-quadrant scope image four
    // times, mirrored and rotated with two pixels of overlap, to form the full ring.
    if (this.scopeMode)
    {
      graphics.setColor(0);
      graphics.fillRect(0, viewOffsetY, 176, this.scopeY);
      graphics.fillRect(0, viewOffsetY + this.scopeY, this.scopeX, this.scopeSize / scaleFactor);
      graphics.fillRect(viewW - this.scopeX, viewOffsetY + this.scopeY, this.scopeX, this.scopeSize / scaleFactor);
      graphics.fillRect(0, viewOffsetY + viewHeight - this.scopeY - 2 * scaleFactor, viewW, this.scopeY + 2 * scaleFactor);
      graphics.drawImage(scopeImage, this.scopeX, viewOffsetY + this.scopeY, 20);
      graphics.drawRegion(scopeImage, 0, 0, scopeImage.getWidth(), scopeImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, this.scopeX, viewOffsetY + this.scopeY + scopeImage.getHeight() - 2, 20);
      graphics.drawRegion(scopeImage, 0, 0, scopeImage.getWidth(), scopeImage.getHeight(), Sprite.TRANS_MIRROR, this.scopeX + scopeImage.getWidth() - 2, viewOffsetY + this.scopeY, 20);
      graphics.drawRegion(scopeImage, 0, 0, scopeImage.getWidth(), scopeImage.getHeight(), Sprite.TRANS_ROT180, this.scopeX + scopeImage.getWidth() - 2, viewOffsetY + this.scopeY + scopeImage.getHeight() - 2, 20);
    }
    graphics.setColor(0);
    // Black bands above and below the view cover the area outside it.
    graphics.fillRect(0, 0, viewW, viewOffsetY);
    graphics.fillRect(0, this.midlet.ekranyuksekligi - viewOffsetY, viewW, viewOffsetY);
    // Four 8 by 8 icons from one strip: anchor 24 is TOP|RIGHT for the right column, 20 is
    // TOP|LEFT for the left.
    graphics.drawRegion(hudIcons, 0, 0, 8, 8, Sprite.TRANS_NONE, viewW - 2, 4, 24);
    graphics.drawRegion(hudIcons, 8, 0, 8, 8, Sprite.TRANS_NONE, viewW - 2, 16, 24);
    graphics.drawRegion(hudIcons, 16, 0, 8, 8, Sprite.TRANS_NONE, 2, 4, 20);
    graphics.drawRegion(hudIcons, 24, 0, 8, 8, Sprite.TRANS_NONE, 2, 16, 20);
    graphics.setColor(4456516);
    // Each bar is 50 pixels at full value: 450 of 900 ammo gives 25. The health bar grows
    // leftwards from its right end.
    graphics.fillRect(12, 5, 50 * this.ammo / this.maxAmmo, 5);
    graphics.fillRect(viewW - 8 - 4 - 50 * this.health / this.maxHealth, 5, 50 * this.health / this.maxHealth, 5);
    graphics.setColor(11141290);
    graphics.drawLine(12, 10, 11 + 50 * this.ammo / this.maxAmmo, 10);
    graphics.drawLine(viewW - 8 - 5, 10, viewW - 8 - 4 - 50 * this.health / this.maxHealth, 10);
    graphics.setColor(34816);
    // Remaining enemies relative to the level's start count on the left, lives on the right.
    graphics.fillRect(12, 17, 50 * this.remainingEnemies / this.startingEnemies, 5);
    graphics.fillRect(viewW - 8 - 4 - 50 * this.lives / this.maxLives, 17, 50 * this.lives / this.maxLives, 5);
    graphics.setColor(56576);
    graphics.drawLine(12, 22, 11 + 50 * this.remainingEnemies / this.startingEnemies, 22);
    graphics.drawLine(viewW - 8 - 5, 22, viewW - 8 - 4 - 50 * this.lives / this.maxLives, 22);
    // The radar image is one quadrant, mirrored three times around its bottom-right corner, which
    // becomes the radar center.
    graphics.drawImage(radarImage, this.radarX, this.radarY, 20);
    graphics.drawRegion(radarImage, 0, 0, radarImage.getWidth(), radarImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, this.radarX, this.radarY + radarImage.getHeight() - 1, 20);
    graphics.drawRegion(radarImage, 0, 0, radarImage.getWidth(), radarImage.getHeight(), Sprite.TRANS_MIRROR, this.radarX + radarImage.getWidth() - 1, this.radarY, 20);
    graphics.drawRegion(radarImage, 0, 0, radarImage.getWidth(), radarImage.getHeight(), Sprite.TRANS_ROT180, this.radarX + radarImage.getWidth() - 1, this.radarY + radarImage.getHeight() - 1, 20);
    int radarCenterX = this.radarX + radarImage.getWidth() - 1;
    int radarCenterY = this.radarY + radarImage.getHeight() - 1;
    graphics.setColor(8912896);
    // Points toward the exit marker in slot 0, using its bearing from castScene.
    graphics.drawLine(radarCenterX, radarCenterY, radarCenterX + (this.trig.cos[this.enemyData[0][0]] >> 6), radarCenterY - (this.trig.sin[this.enemyData[0][0]] >> 6));
    graphics.setColor(6710886);
    // Heading needle, half the exit needle's length (>> 7 instead of >> 6).
    graphics.drawLine(radarCenterX, radarCenterY, radarCenterX + (this.trig.cos[this.heading] >> 7), radarCenterY - (this.trig.sin[this.heading] >> 7));
    graphics.setColor(34816);
    // Starts at 1 to skip the exit marker; the hit-point test leaves out standing objects, which
    // have 0.
    int enemy = 1;
    while (enemy < this.enemyCount)
    {
      if ((this.enemyState[enemy] > -1) && (this.enemyData[enemy][4] > 0))
      {
        // Two pixels per tile, and dots are only drawn within 16 pixels of the center: an enemy
        // 3072 units away on y gives 3072 >> 9 = 6.
        int dotY = this.enemyData[enemy][2] - this.playerY >> 9;
        int dotX = this.enemyData[enemy][3] - this.playerX >> 9;
        if ((Math.abs(dotY) < 17) && (Math.abs(dotX) < 17))
          graphics.drawLine(radarCenterX + dotX, radarCenterY + dotY, radarCenterX + dotX + 1, radarCenterY + dotY);
      }
      enemy++;
    }
    // digitsImage holds ten digits side by side, and each call cuts out one tenth of its width.
    // Health 75 draws 5, then 7, then 0, right to left from viewW - 11.
    graphics.drawRegion(digitsImage, this.health % 10 * (digitsImage.getWidth() / 10), 0, digitsImage.getWidth() / 10, digitsImage.getHeight(), Sprite.TRANS_NONE, viewW - 11, 11, 24);
    graphics.drawRegion(digitsImage, (this.health - this.health % 10) / 10 % 10 * (digitsImage.getWidth() / 10), 0, digitsImage.getWidth() / 10, digitsImage.getHeight(), Sprite.TRANS_NONE, viewW - 11 - digitsImage.getWidth() / 10, 11, 24);
    graphics.drawRegion(digitsImage, (this.health - this.health % 100) / 100 % 10 * (digitsImage.getWidth() / 10), 0, digitsImage.getWidth() / 10, digitsImage.getHeight(), Sprite.TRANS_NONE, viewW - 11 - 2 * (digitsImage.getWidth() / 10), 11, 24);
    graphics.drawRegion(digitsImage, this.ammo % 10 * (digitsImage.getWidth() / 10), 0, digitsImage.getWidth() / 10, digitsImage.getHeight(), Sprite.TRANS_NONE, 24, 11, 24);
    graphics.drawRegion(digitsImage, (this.ammo - this.ammo % 10) / 10 % 10 * (digitsImage.getWidth() / 10), 0, digitsImage.getWidth() / 10, digitsImage.getHeight(), Sprite.TRANS_NONE, 24 - digitsImage.getWidth() / 10, 11, 24);
    graphics.drawRegion(digitsImage, (this.ammo - this.ammo % 100) / 100 % 10 * (digitsImage.getWidth() / 10), 0, digitsImage.getWidth() / 10, digitsImage.getHeight(), Sprite.TRANS_NONE, 24 - 2 * (digitsImage.getWidth() / 10), 11, 24);
    // Lives use one digit, with no modulo.
    graphics.drawRegion(digitsImage, this.lives * (digitsImage.getWidth() / 10), 0, digitsImage.getWidth() / 10, digitsImage.getHeight(), Sprite.TRANS_NONE, viewW - 11, 23, 24);
    // Two digits of the remaining enemy count.
    graphics.drawRegion(digitsImage, this.remainingEnemies % 10 * (digitsImage.getWidth() / 10), 0, digitsImage.getWidth() / 10, digitsImage.getHeight(), Sprite.TRANS_NONE, 24 - digitsImage.getWidth() / 10, 23, 24);
    graphics.drawRegion(digitsImage, (this.remainingEnemies - this.remainingEnemies % 10) / 10 % 10 * (digitsImage.getWidth() / 10), 0, digitsImage.getWidth() / 10, digitsImage.getHeight(), Sprite.TRANS_NONE, 24 - 2 * (digitsImage.getWidth() / 10), 23, 24);
    if (this.midlet.fpsdurumu)
    {
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(0);
      // Frame rate from the last frame interval: 40 ms gives 1000 / 40 = 25.
      graphics.drawString("FPS:" + String.valueOf(1000L / (this.frameTime - this.lastFrameTime)), viewW - 1, getHeight() - 1, 40);
      graphics.setColor(16777215);
      graphics.drawString("FPS:" + String.valueOf(1000L / (this.frameTime - this.lastFrameTime)), viewW - 2, getHeight() - 2, 40);
    }
    // castScene clears hitFlash each frame and updateCombat sets it on a wound, so the tiled red
    // overlay lasts one frame per hit.
    if (this.hitFlash)
    {
      int offset = 0;
      while (offset < viewHeight)
      {
        graphics.drawImage(redFilter, 0, viewOffsetY + offset, 20);
        offset += redFilter.getHeight();
      }
    }
    // Banner for the first 39 frames; on frame 40 the level is closed and the scores screen takes
    // over.
    if (this.levelComplete)
    {
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      this.firing = false;
      this.stateTimer += 1;
      // Nine is the last level: below it the "Well Done!" text shows, otherwise the final message
      // with gameOverFlag set.
      if (this.stateTimer < 40)
        if (this.currentLevel < 9)
        {
          graphics.setColor(0);
          graphics.drawString(messages[2], this.textX + 1, this.textY + 1, 17);
          graphics.setColor(16777215);
          graphics.drawString(messages[2], this.textX, this.textY, 17);
          this.gameOverFlag = false;
        }
        else
        {
          graphics.setColor(0);
          graphics.drawString(messages[3], this.textX + 1, this.textY + 1, 17);
          graphics.setColor(16777215);
          graphics.drawString(messages[3], this.textX, this.textY, 17);
          this.gameOverFlag = true;
        }
      // Before level 9 the score gains 1000, the checkpoint fields are saved and finishGame runs;
      // from level 9 the loop is also stopped first.
      if (this.stateTimer >= 40)
        if (this.currentLevel < 9)
        {
          this.score += 1000;
          this.savedScore = this.score;
          this.savedLives = this.lives;
          this.savedPlayerX = this.playerX;
          this.savedPlayerY = this.playerY;
          this.savedHeading = this.heading;
          this.hasTarget = false;
          if (this.scopeMode)
            exitScope();
          this.savedScopeMode = this.scopeMode;
          this.savedWeaponIndex = this.weaponIndex;
          finishGame();
          this.stateTimer = 0;
          this.levelComplete = false;
          if (this.activeEnemies > 0)
            this.activeEnemies = 0;
          this.hasTarget = false;
        }
        else
        {
          this.running = false;
          this.playing = false;
          finishGame();
        }
    }

    // At zero health: 40 frames of red overlay only, then the level or game-over banner until
    // frame 80, when a life is spent.
    if (this.health == 0)
      if (!this.levelComplete)
      {
        this.firing = false;
        this.playing = false;
        int offset = 0;
        while (offset < viewHeight)
        {
          graphics.drawImage(redFilter, 0, viewOffsetY + offset, 20);
          offset += redFilter.getHeight();
        }
        this.stateTimer += 1;
        if (this.stateTimer >= 40)
          if (this.lives > 1)
          {
            // Always two digits: currentLevel 3 gives "0" + "3" = "03".
            String levelTens = "" + (this.currentLevel - this.currentLevel % 10) / 10;
            String levelText = levelTens + this.currentLevel % 10;
            graphics.setColor(0);
            graphics.drawString(messages[0] + " " + levelText, this.textX + 1, this.textY + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(messages[0] + " " + levelText, this.textX, this.textY, 17);
          }
          else
          {
            graphics.setColor(0);
            graphics.drawString(messages[4], this.textX + 1, this.textY + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(messages[4], this.textX, this.textY, 17);
          }
        if (this.stateTimer >= 80)
        {
          graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
          // With lives left, the checkpoint is restored and enemies replaced; otherwise the game
          // ends and finishGame shows the scores.
          this.lives -= 1;
          if (this.lives > 0)
          {
            this.score = this.savedScore;
            this.ammo = this.startAmmo;
            this.health = this.startHealth;
            this.savedLives = this.lives;
            this.playerY = this.savedPlayerY;
            this.playerX = this.savedPlayerX;
            this.tileY = (this.playerY >> 10);
            this.tileX = (this.playerX >> 10);
            this.heading = this.savedHeading;
            this.hasTarget = false;
            if (this.scopeMode)
              exitScope();
            this.weaponIndex = this.savedWeaponIndex;
            // placeEnemies recomputes enemyCount from the level data, which drops any spawned
            // slot; clearing activeEnemies keeps the two in step.
            placeEnemies(this.level);
            this.stateTimer = 0;
            if (this.activeEnemies > 0)
            {
              this.activeEnemies = 0;
            }
            this.playing = true;
          }
          else
          {
            this.running = false;
            this.playing = false;
            this.gameOverFlag = true;
            finishGame();
          }
        }
      }
    // Intro banner for 39 frames, then input is enabled.
    if ((this.levelIntro) && (!this.levelComplete))
      if (this.health > 0)
      {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        this.stateTimer += 1;
        if (this.stateTimer < 40)
        {
          String levelTens = "" + (this.currentLevel - this.currentLevel % 10) / 10;
          String levelText = levelTens + this.currentLevel % 10;
          graphics.setColor(0);
          graphics.drawString(messages[0] + " " + levelText, this.textX + 1, this.textY + 1, 17);
          graphics.setColor(16777215);
          graphics.drawString(messages[0] + " " + levelText, this.textX, this.textY, 17);
        }
        if (this.stateTimer >= 40)
        {
          this.stateTimer = 0;
          this.levelIntro = false;
          // Discards key presses latched while the banner was showing.
          getKeyStates();
          this.playing = true;
        }
      }
    // The checkpoint banner waits for the intro to finish, since both use stateTimer.
    if ((this.checkpointMsg) && (!this.levelIntro) && (!this.levelComplete))
      if (this.health > 0)
      {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        this.stateTimer += 1;
        if (this.stateTimer < 40)
        {
          graphics.setColor(0);
          graphics.drawString(messages[1], this.textX + 1, this.textY + 1, 17);
          graphics.setColor(16777215);
          graphics.drawString(messages[1], this.textX, this.textY, 17);
        }
        if (this.stateTimer >= 40)
        {
          this.stateTimer = 0;
          this.checkpointMsg = false;
        }
      }
  }

  /**
   * Reads the latched key bits once per frame and turns them into firing, walking, bob and
   * turning, then applies wall collision, glide and the spawned enemy's pursuit; tileX and tileY
   * are refreshed only at the end.
   */
  private void handleInput()
  {
    int keyStates = getKeyStates();
    if ((this.playing) && (keyStates >= 0))
    {
      // Firing needs ammo in hand; updateCombat spends it.
      if ((keyStates & FIRE_PRESSED) != 0)
      {
        if (this.ammo > 0)
          this.firing = true;
      }
      else
        this.firing = false;
      if ((keyStates & UP_PRESSED) != 0)
      {
        // The step reverses at either end, so with bobMax 8 the offset runs 1, 2, ... 8, 7, ... 0
        // and back.
        if ((this.bobOffset >= this.bobMax) || (this.bobOffset <= 0))
          this.bobStep = (-this.bobStep);
        this.bobOffset += this.bobStep;
        // The walk vector is also kept in lastDx and lastDy for gliding after release.
        this.moveDx = this.trig.cos[this.heading];
        this.moveDy = (-this.trig.sin[this.heading]);
        this.lastDx = this.moveDx;
        this.lastDy = this.moveDy;
        // Grows to at most 16.
        if (this.glideFrames <= 15)
          this.glideFrames += 1;
      }
      else if ((keyStates & DOWN_PRESSED) != 0)
      {
        if ((this.bobOffset >= this.bobMax) || (this.bobOffset <= 0))
          this.bobStep = (-this.bobStep);
        this.bobOffset += this.bobStep;
        this.moveDx = (-this.trig.cos[this.heading]);
        this.moveDy = this.trig.sin[this.heading];
        this.lastDx = this.moveDx;
        this.lastDy = this.moveDy;
        if (this.glideFrames <= 15)
          this.glideFrames += 1;
      }
      else
      {
        this.moveDx = 0;
        this.moveDy = 0;
        this.bobOffset = 0;
        this.bobStep = -1;
      }
      if ((keyStates & LEFT_PRESSED) != 0)
      {
        // Six angle steps per frame normally, one while scoped, where the view is narrower.
        this.turnSpeed = -6;
        this.skyOffset -= 4;
        if (this.scopeMode)
        {
          this.turnSpeed = -1;
          this.skyOffset -= 1;
        }
        // Wraps the sky scroll into 0..viewW-1.
        if (this.skyOffset < 0)
          this.skyOffset = (viewW - 1);
      }
      else if ((keyStates & RIGHT_PRESSED) != 0)
      {
        this.turnSpeed = 6;
        this.skyOffset += 4;
        if (this.scopeMode)
        {
          this.turnSpeed = 1;
          this.skyOffset += 1;
        }
        if (this.skyOffset > viewW - 1)
          this.skyOffset = 0;
      }
      else
      {
        this.turnSpeed = 0;
      }
      // Each axis is tested alone, a quarter of the step ahead in the current row or column, and
      // only codes 40..59 block; the player then moves an eighth of the step, so it can slide
      // along a wall.
      if ((this.mapTiles[this.tileY][(this.playerX + (this.moveDx >> 2) >> 10)] < 40) || (this.mapTiles[this.tileY][(this.playerX + (this.moveDx >> 2) >> 10)] > 59))
        this.playerX += (this.moveDx >> 3);
      if ((this.mapTiles[(this.playerY + (this.moveDy >> 2) >> 10)][this.tileX] < 40) || (this.mapTiles[(this.playerY + (this.moveDy >> 2) >> 10)][this.tileX] > 59))
        this.playerY += (this.moveDy >> 3);
      // Turning happens even when the move is blocked.
      this.heading = TrigTable.normalizeAngle(this.heading + this.turnSpeed);
    }
    // keep gliding for a few frames after the move key is released
    if ((((keyStates & UP_PRESSED) == 0) && ((keyStates & DOWN_PRESSED) == 0)) && (this.glideFrames > 0))
    {
      // Gliding uses the last walk vector at half the walking speed (>> 4 instead of >> 3).
      if ((this.mapTiles[this.tileY][(this.playerX + (this.lastDx >> 2) >> 10)] < 40) || (this.mapTiles[this.tileY][(this.playerX + (this.lastDx >> 2) >> 10)] > 59))
        this.playerX += (this.lastDx >> 4);
      if ((this.mapTiles[(this.playerY + (this.lastDy >> 2) >> 10)][this.tileX] < 40) || (this.mapTiles[(this.playerY + (this.lastDy >> 2) >> 10)][this.tileX] > 59))
        this.playerY += (this.lastDy >> 4);
      this.glideFrames -= 1;
    }
    // the spawned helicopter follows the player
    if ((this.activeEnemies > 0) && ((Math.abs(this.tileY - (this.enemyData[(this.enemyCount - 1)][2] >> 10)) > 1) || (Math.abs(this.tileX - (this.enemyData[(this.enemyCount - 1)][3] >> 10)) > 1)))
    {
      // Math.abs(d) / d is the sign of d, so each axis moves 128 units, an eighth of a tile, per
      // frame toward the player's tile.
      int rowDiff = this.tileY - (this.enemyData[(this.enemyCount - 1)][2] >> 10);
      int colDiff = this.tileX - (this.enemyData[(this.enemyCount - 1)][3] >> 10);
      if (rowDiff != 0)
        this.enemyData[(this.enemyCount - 1)][2] += Math.abs(rowDiff) / rowDiff * 128;
      if (colDiff != 0)
        this.enemyData[(this.enemyCount - 1)][3] += Math.abs(colDiff) / colDiff * 128;
    }
    // Refreshed only here, so the collision tests above used the previous frame's tile.
    this.tileX = (this.playerX >> 10);
    this.tileY = (this.playerY >> 10);
  }

  /**
   * Once per frame: acts only when the exit in slot 0 is open and the player stands on the exit
   * tile from levelData.
   */
  private void checkExit()
  {
    if ((this.exitOpen[0]) && (this.tileY == this.levelData[(this.level - 1)][1]) && (this.tileX == this.levelData[(this.level - 1)][2]))
    {
      this.exitOpen[0] = false;
      // Removes the exit marker so it is neither drawn nor triggered again.
      this.enemyState[0] = -1;
      // Moves to the next row of levelData if there is one; after the last row the level-complete
      // banner starts.
      if (this.level < this.levelData.length)
      {
        this.level += 1;
        this.savedScore = this.score;
        this.savedLives = this.lives;
        this.ammo = this.startAmmo;
        this.health = this.startHealth;
        this.savedPlayerX = this.playerX;
        this.savedPlayerY = this.playerY;
        this.savedHeading = this.heading;
        if (this.scopeMode)
          exitScope();
        this.savedScopeMode = this.scopeMode;
        this.savedWeaponIndex = this.weaponIndex;
        this.activeEnemies = 0;
        placeEnemies(this.level);
      }
      else
      {
        this.levelComplete = true;
        this.playing = false;
      }
    }
  }

  private void moveChaser()
  {
    int shift = 3;
    // Beyond three tiles the enemy moves a quarter of the trig step per frame, otherwise an
    // eighth; walls are tested half a step ahead on each axis, as for the player.
    if (this.enemyData[this.targetInfo[0]][1] > 3072)
      shift = 2;
    int stepY = -this.trig.sin[this.targetInfo[1]];
    int stepX = this.trig.cos[this.targetInfo[1]];
    if ((this.mapTiles[this.enemyData[this.targetInfo[0]][2] >> 10][(this.enemyData[this.targetInfo[0]][3] + (stepX >> 1) >> 10)] < 40) || (this.mapTiles[this.enemyData[this.targetInfo[0]][2] >> 10][(this.enemyData[this.targetInfo[0]][3] + (stepX >> 1) >> 10)] > 59))
      this.enemyData[this.targetInfo[0]][3] += (stepX >> shift);
    if ((this.mapTiles[(this.enemyData[this.targetInfo[0]][2] + (stepY >> 1) >> 10)][this.enemyData[this.targetInfo[0]][3] >> 10] < 40) || (this.mapTiles[(this.enemyData[this.targetInfo[0]][2] + (stepY >> 1) >> 10)][this.enemyData[this.targetInfo[0]][3] >> 10] > 59))
      this.enemyData[this.targetInfo[0]][2] += (stepY >> shift);
  }

  /**
   * Places a new enemy in slot enemyCount on a random free tile among the eight around the player
   * and counts it in activeEnemies; loadLevel's spawnCap extra slot gives it room.
   */
  private void spawnHelicopter()
  {
    int[][] candidates = new int[8][2];
    int count = 0;
    for (int row = this.tileY - 1; row < this.tileY + 2; row++)
    {
      for (int col = this.tileX - 1; col < this.tileX + 2; col++)
      {
        // Codes 40 to 69 are excluded, so neither walls nor standing objects, and the player's own
        // tile is skipped.
        if (((this.mapTiles[row][col] < 40) || (this.mapTiles[row][col] > 69)) && ((row != this.tileY) || (col != this.tileX)))
        {
          candidates[count][0] = row;
          candidates[count][1] = col;
          count++;
        }
      }
    }
    int pick = Math.abs(this.rand.nextInt()) % count;
    // Shift by 10 and add 512 to put the enemy at the tile's center.
    this.enemyData[this.enemyCount][2] = ((candidates[pick][0] << 10) + 512);
    this.enemyData[this.enemyCount][3] = ((candidates[pick][1] << 10) + 512);
    this.alive[this.enemyCount] = true;
    this.exitOpen[this.enemyCount] = false;
    // One hit point, no animation, state 8; drawSprites switches it to 9 once it has the player in
    // sight.
    this.enemyData[this.enemyCount][4] = 1;
    this.enemyData[this.enemyCount][5] = -1;
    this.enemyData[this.enemyCount][6] = 0;
    this.canShoot[this.enemyCount] = false;
    this.enemyState[this.enemyCount] = 8;
    this.enemyCount += 1;
    this.activeEnemies += 1;
  }

  /**
   * Builds this frame's view into frameBuffer: sky first, then each enemy's bearing, distance and
   * line of sight, then one ray per three screen columns for wall, sprite edges and floor.
   */
  private void castScene()
  {
    boolean[] leftEdge = new boolean[this.enemyCount];
    boolean[] rightEdge = new boolean[this.enemyCount];
    // updateCombat sets this again when the player is wounded this frame.
    this.hitFlash = false;
    // Left edge of the field of view; the rays fan out from here.
    this.leftAngle = TrigTable.normalizeAngle(this.heading - (this.fov >> 1));
    for (int row = 0; row < this.skyBuffer.length / viewW; row++)
    {
      // Two copies per row scroll the sky with wrap-around: with skyOffset 10, sky columns
      // 10..viewW-1 fill the left and 0..9 fill the last ten.
      System.arraycopy(this.skyBuffer, row * viewW + this.skyOffset, this.frameBuffer, row * viewW, viewW - this.skyOffset);
      System.arraycopy(this.skyBuffer, row * viewW, this.frameBuffer, row * viewW + (viewW - this.skyOffset), this.skyOffset);
    }
    for (int enemy = 0; enemy < this.enemyCount; enemy++)
    {
      if (this.enemyState[enemy] > -1)
      {
        this.inView[enemy] = false;
        this.canShoot[enemy] = false;
        leftEdge[enemy] = false;
        rightEdge[enemy] = false;
        // Bearing from the player to the enemy, in the same angle system as heading.
        this.enemyData[enemy][0] = this.trig.angleTo(this.enemyData[enemy][2] - this.playerY, this.enemyData[enemy][3] - this.playerX);
        // Near 90 or 270 degrees the x difference is divided, otherwise the y difference, so the
        // division uses the larger trig value of the two.
        if (((this.enemyData[enemy][0] >= 45) && (this.enemyData[enemy][0] <= 135)) || ((this.enemyData[enemy][0] >= 225) && (this.enemyData[enemy][0] <= 315)))
          this.enemyData[enemy][1] = Math.abs((this.playerX - this.enemyData[enemy][3] << 10) / this.trig.sin[TrigTable.normalizeAngle(90 - this.enemyData[enemy][0])]);
        else
          this.enemyData[enemy][1] = Math.abs((this.playerY - this.enemyData[enemy][2] << 10) / this.trig.cos[TrigTable.normalizeAngle(90 - this.enemyData[enemy][0])]);
        // aimed starts true for close one-hit-point enemies; the sight test below can clear it.
        if ((this.enemyData[enemy][4] == 1) && (this.enemyData[enemy][1] < 9216))
        {
          this.aimed[enemy] = true;
          this.canShoot[enemy] = true;
        }
      }
      // Near enemies are tested with rays two angle steps either side of the bearing, those past
      // two tiles with one.
      int spread = 2;
      if (this.enemyData[enemy][1] > 2048)
        spread = 1;
      // line of sight: walk two rays towards the enemy and stop at a wall
      if (this.aimed[enemy])
      {
        int leftDx = this.trig.cos[TrigTable.normalizeAngle(this.enemyData[enemy][0] - spread)] >> 2;
        int leftDy = this.trig.sin[TrigTable.normalizeAngle(this.enemyData[enemy][0] - spread)] >> 2;
        int rightDx = this.trig.cos[TrigTable.normalizeAngle(this.enemyData[enemy][0] + spread)] >> 2;
        int rightDy = this.trig.sin[TrigTable.normalizeAngle(this.enemyData[enemy][0] + spread)] >> 2;
        for (int step = 0; step < (Math.abs(this.enemyData[enemy][1]) + (TrigTable.hypot(leftDx, leftDy) >> 1)) / (TrigTable.hypot(leftDx, leftDy) >> 1); step++)
        {
          int leftX = this.playerX + step * leftDx;
          int leftY = this.playerY - step * leftDy;
          int rightX = this.playerX + step * rightDx;
          int rightY = this.playerY - step * rightDy;
          if (((this.mapTiles[(leftY >> 10)][(leftX >> 10)] >= 40) && (this.mapTiles[(leftY >> 10)][(leftX >> 10)] <= 59)) || ((this.mapTiles[(rightY >> 10)][(rightX >> 10)] >= 40) && (this.mapTiles[(rightY >> 10)][(rightX >> 10)] <= 59)))
          {
            this.aimed[enemy] = false;
            break;
          }
        }
      }
      // A one-in-ten roll per frame lets a visible enemy more than a tile away start running,
      // unless a chase or a spawned enemy is already active.
      if ((this.playing) && (!this.hasTarget) && (this.canShoot[enemy]) && (this.enemyData[enemy][1] > 1024) && (this.activeEnemies == 0) && (this.rand.nextInt() % 10 == 0))
        chaseEnemy(enemy);
    }
    for (int col = 0; col < viewW; col += 3)
    {
      // Spreads the field of view over the columns: col 63 with fov 60 and viewW 128 gives
      // leftAngle + 29.
      int angle = TrigTable.normalizeAngle(this.leftAngle + col * this.fov / (viewW - 1));
      int hitRow = 0;
      int hitCol = 0;
      int hitY = 0;
      int hitX = 0;
      // 999999 marks no wall found, and stays as this column's wall distance if the ray leaves the
      // map.
      int perpDist = 999999;
      int rayDist = 999999;
      int texU = -1;
      int nearestDist = 999999;
      // vertical grid lines
      if ((angle > 0) && (angle < 180))
      {
        // Walks the grid lines past the player's column; the first wall tile ends the walk.
        for (int x = this.tileX + 1; x < this.mapTiles[0].length; x++)
        {
          int crossY;
          // crossY is where the ray meets grid line x; crossings outside the map height are
          // skipped.
          if (((crossY = this.playerY + (this.playerX - (x << 10)) * this.trig.sin[angle] / this.trig.cos[angle]) > 0) && (crossY < this.mapTiles.length << 10))
          {
            rayDist = (Math.abs(this.playerX - (x << 10)) << 10) / this.trig.sin[Math.abs(90 - angle)];
            int row = crossY >> 10;
            // A crossing within two units of a tile boundary is counted in the tile row above.
            if ((angle <= 90) && (crossY % 1024 < 2))
              row = (crossY >> 10) - 1;
            // An index past the map ends this walk with no hit.
            try
            {
              if ((this.mapTiles[row][x] >= 40) && (this.mapTiles[row][x] <= 59) && (rayDist < nearestDist))
              {
                hitCol = x;
                hitRow = row;
                nearestDist = rayDist;
                perpDist = rayDist * this.trig.sin[TrigTable.normalizeAngle(Math.abs(angle - this.heading))] >> 10;
                // Position along the wall inside the tile, 0..1023, shifted to a texture column:
                // 512 gives 32.
                texU = crossY % 1024 >> 4;
                hitX = x << 10;
                hitY = crossY;
                break;
              }
            }
            catch (Exception error)
            {
              break;
            }
          }
        }
      }
      else if ((angle > 180) && (angle < 360))
      {
        // Walks toward column 0, testing the tile on the far side of each line (x - 1).
        for (int x = this.tileX; x > 0; x--)
        {
          int crossY;
          if (((crossY = this.playerY + (this.playerX - (x << 10)) * this.trig.sin[angle] / this.trig.cos[angle]) > 0) && (crossY < this.mapTiles.length << 10))
          {
            rayDist = (Math.abs(this.playerX - (x << 10)) << 10) / this.trig.sin[Math.abs(270 - angle)];
            int row = crossY >> 10;
            if ((angle >= 270) && (crossY % 1024 < 2))
              row = (crossY >> 10) - 1;
            try
            {
              if ((this.mapTiles[row][(x - 1)] >= 40) && (this.mapTiles[row][(x - 1)] <= 59) && (rayDist < nearestDist))
              {
                hitCol = x - 1;
                hitRow = row;
                nearestDist = rayDist;
                perpDist = rayDist = rayDist * this.trig.sin[TrigTable.normalizeAngle(Math.abs(angle - this.heading))] >> 10;
                // Measured from the other side so the texture on these faces runs the same way on
                // screen.
                texU = 1024 - crossY % 1024 >> 4;
                hitX = x << 10;
                hitY = crossY;
                break;
              }
            }
            catch (Exception error)
            {
              break;
            }
          }
        }
      }
      // horizontal grid lines
      if ((angle > 90) && (angle < 270))
      {
        // Horizontal lines below the player's row; a nearer hit from the vertical walk is kept.
        for (int y = this.tileY + 1; y < this.mapTiles.length; y++)
        {
          int crossX;
          if (((crossX = this.playerX + (this.playerY - (y << 10)) * this.trig.cos[angle] / this.trig.sin[angle]) > 0) && (crossX < this.mapTiles[0].length << 10))
          {
            int dist = (Math.abs(this.playerY - (y << 10)) << 10) / this.trig.sin[Math.abs(180 - angle)];
            int tile = crossX >> 10;
            try
            {
              if ((this.mapTiles[y][tile] >= 40) && (this.mapTiles[y][tile] <= 59) && (dist < nearestDist))
              {
                hitCol = tile;
                hitRow = y;
                nearestDist = dist;
                perpDist = dist * this.trig.sin[TrigTable.normalizeAngle(Math.abs(angle - this.heading))] >> 10;
                texU = 1024 - crossX % 1024 >> 4;
                hitX = crossX;
                hitY = y << 10;
                break;
              }
            }
            catch (Exception error)
            {
              break;
            }
          }
        }
      }
      else if (((angle >= 0) && (angle < 90)) || ((angle > 270) && (angle <= 360)))
      {
        // Horizontal lines above the player's row, testing the tile on the far side (y - 1).
        for (int y = this.tileY; y > 0; y--)
        {
          int crossX;
          if (((crossX = this.playerX + (this.playerY - (y << 10)) * this.trig.cos[angle] / this.trig.sin[angle]) > 0) && (crossX < this.mapTiles[0].length << 10))
          {
            // The distance is taken from whichever quadrant the angle lies in.
            if ((angle >= 0) && (angle < 90))
              rayDist = Math.abs(this.playerY - (y << 10)) * 1024 / this.trig.sin[angle];
            if ((angle > 270) && (angle < 360))
              rayDist = Math.abs(this.playerY - (y << 10)) * 1024 / this.trig.sin[(360 - angle)];
            int tile = crossX >> 10;
            try
            {
              if ((this.mapTiles[(y - 1)][tile] >= 40) && (this.mapTiles[(y - 1)][tile] <= 59) && (rayDist < nearestDist))
              {
                hitCol = tile;
                hitRow = y - 1;
                nearestDist = rayDist;
                perpDist = rayDist * this.trig.sin[TrigTable.normalizeAngle(Math.abs(angle - this.heading))] >> 10;
                texU = crossX % 1024 >> 4;
                hitX = crossX;
                hitY = y << 10;
                break;
              }
            }
            catch (Exception error)
            {
              break;
            }
          }
        }
      }
      // Each ray stands for three columns, so its distance fills all three entries.
      this.wallDist[col] = nearestDist;
      if (col < viewW - 1)
        this.wallDist[(col + 1)] = nearestDist;
      if (col < viewW - 2)
        this.wallDist[(col + 2)] = nearestDist;
      for (int enemy = 0; enemy < this.enemyCount; enemy++)
      {
        // Only enemies between half a tile and nine tiles away can be seen.
        if ((this.enemyState[enemy] > -1) && (this.enemyData[enemy][1] > 512) && (this.enemyData[enemy][1] <= 9216))
        {
          int halfWidth = 7;
          if (this.enemyData[enemy][1] > 2048)
            halfWidth = 4;
          // Rays advance by whole angles and only every third column, so two neighbouring angles
          // are accepted for each edge; an edge counts only when the enemy is nearer than that
          // ray's wall.
          if (((angle == TrigTable.normalizeAngle(this.enemyData[enemy][0] - halfWidth - 1)) || (angle == TrigTable.normalizeAngle(this.enemyData[enemy][0] - halfWidth))) && (this.enemyData[enemy][1] < perpDist))
            leftEdge[enemy] = true;
          if (((angle == TrigTable.normalizeAngle(this.enemyData[enemy][0] + halfWidth + 1)) || (angle == TrigTable.normalizeAngle(this.enemyData[enemy][0] + halfWidth))) && (this.enemyData[enemy][1] < perpDist))
            rightEdge[enemy] = true;
          if ((leftEdge[enemy]) || (rightEdge[enemy]))
          {
            this.inView[enemy] = true;
            if (this.enemyData[enemy][4] == 1)
              this.aimed[enemy] = true;
          }
        }
      }
      // Half the wall height in rows: with projScale 1024, zoomShift 0 and perpDist 1024, (1024 <<
      // 10) / 1024 >> 5 = 32, so that wall spans 64 rows; zoomShift 1 doubles it.
      int wallHalf = (projScale << 10 + this.zoomShift) / perpDist >> 5;
      // One full wall height in pixels; each extra layer is copied this far above the first.
      int layerStride = wallHalf * viewW * 2;
      // lowerIdx starts at the middle row and walks down, upperIdx at the row above it and walks
      // up.
      int lowerIdx = this.frameBuffer.length / 2 + col;
      int upperIdx = this.frameBuffer.length / 2 + col - viewW;
      for (int step = 0; step < wallHalf; step++)
      {
        try
        {
          if (lowerIdx < this.viewH * viewW)
          {
            int texel;
            // The lower half samples texture rows 31 to 62 and the upper half 31 down to 0; a
            // texel is only written when it is negative, that is with alpha of at least 128, so
            // other pixels keep the sky.
            if ((texel = this.wallTextures[(this.mapTiles[hitRow][hitCol] - 40)][(31 + 31 * step / (wallHalf - 1) << 6) + texU]) < 0)
            {
              int layers = wallDepth;
              // Border walls get one layer.
              if ((hitRow == 0) || (hitRow == this.mapTiles.length - 1) || (hitCol == 0) || (hitCol == this.mapTiles[0].length - 1))
                layers = 1;
              // Each texel fills the ray's three columns, stopping at the right edge of the view.
              for (int dx = 0; dx < 3; dx++)
                for (int layer = 0; layer < layers; layer++)
                  if ((lowerIdx - layerStride * layer >= 0) && (col < viewW - dx))
                    this.frameBuffer[(lowerIdx - layerStride * layer + dx)] = texel;
            }
            lowerIdx += viewW;
          }
          if (upperIdx >= 0)
          {
            int texel;
            if ((texel = this.wallTextures[(this.mapTiles[hitRow][hitCol] - 40)][(31 - 31 * step / (wallHalf - 1) << 6) + texU]) < 0)
            {
              int layers = wallDepth;
              if ((hitRow == 0) || (hitRow == this.mapTiles.length - 1) || (hitCol == 0) || (hitCol == this.mapTiles[0].length - 1))
                layers = 1;
              for (int dx = 0; dx < 3; dx++)
                for (int layer = 0; layer < layers; layer++)
                  if ((upperIdx - layerStride * layer >= 0) && (col < viewW - dx))
                    this.frameBuffer[(upperIdx - layerStride * layer + dx)] = texel;
            }
            upperIdx -= viewW;
          }
        }
        catch (Exception error)
        {
          break;
        }
      }
      // floor below the wall slice
      int floorStart;
      // The floor starts at the row below the wall's lower edge.
      if ((floorStart = (lowerIdx - col) / viewW) < this.viewH)
      {
        int rowBase = centerY + 1;
        int dist = perpDist;
        for (int y = floorStart; y < this.viewH; y++)
        {
          int rowDistance;
          // Rows at or above the crosshair use the farthest table entry.
          if (y <= crosshairY)
            rowDistance = this.rowDist[0];
          else
            rowDistance = this.rowDist[(y - rowBase)];
          // Moves from the player toward the wall hit in proportion to the row's distance over the
          // wall distance.
          int floorX = this.playerX + (hitX - this.playerX) * rowDistance / dist;
          int floorY = this.playerY + (hitY - this.playerY) * rowDistance / dist;
          // Floor points off the map are pinned to a tile inside it.
          if ((floorX < 0) || (floorY < 0))
          {
            floorX = 1024;
            floorY = 1024;
          }
          if ((floorX >> 10 >= this.mapTiles[0].length) || (floorY >> 10 >= this.mapTiles.length))
          {
            floorX = this.mapTiles[0].length - 1 << 10;
            floorY = this.mapTiles.length - 1 << 10;
          }
          int floorType;
          // Floor code minus 70; walls or objects under the point use floor texture 0.
          if ((floorType = this.mapTiles[(floorY >> 10)][(floorX >> 10)] - 70) < 0)
            floorType = 0;
          // Smaller shifts repeat the texture more often: shift 2 repeats it every 256 units, four
          // times per tile; shift 4 once per tile.
          int shift = 4;
          if (floorType == 1)
            shift = 3;
          if (floorType == 0)
            shift = 2;
          int texX = (floorX >> shift) % 64;
          int texY = (floorY >> shift) % 64;
          int pixel = y * viewW + col;
          try
          {
            // Each floor texel also fills the ray's other two columns.
            this.frameBuffer[pixel] = this.floorTextures[floorType][(texY << 6) + texX];
            for (int dx = 1; dx < 3; dx++)
              if (col < viewW - dx)
                this.frameBuffer[(pixel + dx)] = this.frameBuffer[pixel];
          }
          catch (Exception error)
          {
            error.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Picks the nearest enemy the shot can hit, lets sighted enemies in their firing animation wound
   * the player, spends ammo and resolves the hit; runs only while playing.
   */
  private void updateCombat()
  {
    if (this.playing)
    {
      this.targetIndex = -1;
      // The search starts at the weapon's range, so anything farther is ignored.
      this.targetDist = (this.weaponData[this.weaponIndex][6] + 10);
      for (int enemy = 0; enemy < this.enemyCount; enemy++)
      {
        // A candidate must be in view, alive, within range, within about seven angle steps of the
        // view direction and nearer than the best so far; an enemy in state 9 needs a weapon with
        // its column-0 flag.
        if ((this.firing) && (this.inView[enemy]) && (this.enemyData[enemy][4] > 0) && (this.enemyData[enemy][1] < this.targetDist) && (90 > this.trig.angleSum(this.enemyData[enemy][0] - 7, 90 - this.heading)) && (90 < this.trig.angleSum(TrigTable.normalizeAngle(this.enemyData[enemy][0] + 7), 90 - this.heading)) && ((this.targetIndex == -1) || ((this.targetIndex != -1) && (this.enemyData[enemy][1] < this.enemyData[this.targetIndex][1]))) && ((this.enemyState[enemy] != 9) || (this.weaponUnlocked[this.weaponIndex][0])))
        {
          this.targetIndex = enemy;
          this.targetDist = this.enemyData[enemy][1];
        }
        if ((this.aimed[enemy]) && (this.enemyData[enemy][5] == 1))
        {
          // zorlukdurumu 2 gives one chance in 40 per frame, 0 gives one in 80, and both double
          // beyond three tiles; each wound costs 5 health, stopping at 0.
          int chance = 40 + (2 - this.midlet.zorlukdurumu) * 20;
          if (this.enemyData[enemy][1] > 3072)
            chance <<= 1;
          if (Math.abs(this.rand.nextInt() % chance) == 0)
          {
            this.hitFlash = true;
            this.health -= 5;
            if (this.health < 0)
              this.health = 0;
          }
        }
      }
      // Weapons with the column-0 flag spend one round per firing frame and play the shot if
      // midlet.efektdurumu is set.
      if ((this.firing) && (this.weaponUnlocked[this.weaponIndex][0]))
      {
        this.ammo -= 1;
        if (this.ammo < 0)
        {
          this.ammo = 0;
          this.firing = false;
        }
        if (this.midlet.efektdurumu)
          playShot();
      }
      if ((this.firing) && (this.targetIndex != -1))
      {
        // One hit in 10 per frame, one in 20 at over three tiles or against state 9, and every
        // frame with a weapon whose column-0 flag is false.
        int chance = 10;
        if ((this.enemyData[this.targetIndex][1] > 3072) || (this.enemyState[this.targetIndex] == 9))
          chance = 20;
        if (!this.weaponUnlocked[this.weaponIndex][0])
          chance = 1;
        if (Math.abs(this.rand.nextInt() % chance) == 0)
        {
          this.enemyData[this.targetIndex][4] = 0;
          // [5] is chosen from the old state, so these tests must stay before the state changes
          // below.
          if ((this.enemyState[this.targetIndex] == 0) || (this.enemyState[this.targetIndex] == 1) || (this.enemyState[this.targetIndex] == 7))
            this.enemyData[this.targetIndex][5] = 0;
          if ((this.enemyState[this.targetIndex] == 8) || (this.enemyState[this.targetIndex] == 9))
            this.enemyData[this.targetIndex][5] = 3;
          this.enemyData[this.targetIndex][6] = -1;
          if ((this.enemyState[this.targetIndex] == 0) || (this.enemyState[this.targetIndex] == 1) || (this.enemyState[this.targetIndex] == 7))
            this.enemyState[this.targetIndex] = 6;
          if ((this.enemyState[this.targetIndex] == 8) || (this.enemyState[this.targetIndex] == 9))
            this.enemyState[this.targetIndex] = 10;
          this.canShoot[this.targetIndex] = false;
          this.aimed[this.targetIndex] = false;
          // A chasing enemy that is hit ends the chase.
          if (this.targetIndex == this.targetInfo[0])
            this.hasTarget = false;
          // Only ground enemies (new state 6) count toward opening the exit; the spawned unit does
          // not.
          if (this.enemyState[this.targetIndex] == 6)
            this.remainingEnemies -= 1;
          // Killing the last counted enemy opens the exit in slot 0.
          if (this.remainingEnemies == 0)
            this.exitOpen[0] = true;
          this.score += 50;
        }
        else if ((!this.hasTarget) && (this.enemyData[this.targetIndex][1] > 1024) && (this.activeEnemies == 0))
        {
          // A miss at over a tile can send the target running, under the same conditions as the
          // random start in castScene.
          chaseEnemy(this.targetIndex);
        }
      }
    }
  }

  /**
   * Its run angle is its bearing turned 180 degrees, back toward the player's side, then 30 to one
   * side at random; state 1 and animation kind 2 run until drawSprites sees the frame count reach
   * 4 and ends the chase.
   */
  private void chaseEnemy(int enemy)
  {
    this.targetInfo[0] = enemy;
    if (this.rand.nextInt() % 2 == 0)
    {
      this.targetInfo[1] = TrigTable.normalizeAngle(this.enemyData[enemy][0] + 180 + 30);
      this.targetInfo[2] = 0;
    }
    else
    {
      this.targetInfo[1] = TrigTable.normalizeAngle(this.enemyData[enemy][0] + 180 - 30);
      this.targetInfo[2] = 1;
    }
    this.enemyState[enemy] = 1;
    this.enemyData[enemy][5] = 2;
    // -1 so the first increment in drawSprites gives frame 0.
    this.enemyData[enemy][6] = -1;
    this.aimed[enemy] = false;
    this.hasTarget = true;
  }

  private void drawSprites()
  {
    // Holds up to 30 visible enemies per frame.
    int[] drawOrder = new int[30];
    int lastSlot = -1;
    // Cycles 0..3; the firing loop advances only when it is 1, once every four frames.
    this.frameCounter += 1;
    if (this.frameCounter == 4)
      this.frameCounter = 0;
    for (int enemy = 0; enemy < this.enemyCount; enemy++)
    {
      // sort visible enemies far to near
      if ((this.enemyState[enemy] > -1) && (this.inView[enemy]))
      {
        lastSlot++;
        int slot;
        if (lastSlot == 0)
        {
          slot = 0;
        }
        else
        {
          slot = lastSlot;
          // Finds the first slot holding a nearer enemy and shifts the rest right, keeping
          // drawOrder farthest first so nearer sprites overwrite farther ones.
          for (int s = lastSlot - 1; s >= 0; s--)
            if (this.enemyData[enemy][1] > this.enemyData[drawOrder[s]][1])
              slot = s;
          if (slot < lastSlot)
            for (int s = lastSlot - 1; s >= slot; s--)
              drawOrder[(s + 1)] = drawOrder[s];
        }
        drawOrder[slot] = enemy;
      }
      if ((this.playing) && (this.alive[enemy]) && (((this.frameCounter == 1) && (this.enemyData[enemy][5] == 1)) || (this.enemyData[enemy][5] == 0) || (this.enemyData[enemy][5] == 2) || (this.enemyData[enemy][5] == 3)))
      {
        this.enemyData[enemy][6] += 1;
        // Enemy shot sound on the first frame of each firing cycle, only while it has the player
        // in sight.
        if ((this.aimed[enemy]) && (this.enemyData[enemy][5] == 1) && (this.enemyData[enemy][6] == 1) && (this.midlet.efektdurumu))
          playShot();
        // Hit animations vibrate for 250 ms on their first frame when midlet.titresimdurumu is
        // set.
        if (((this.enemyData[enemy][5] == 0) || (this.enemyData[enemy][5] == 3)) && (this.enemyData[enemy][6] == 1) &&
            (!this.vibrateOnHit[this.enemyData[enemy][5]]) && (this.midlet.titresimdurumu))
          Display.getDisplay(this.midlet).vibrate(250);
        // A finished hit animation removes the slot and holds the last frame.
        if (((this.enemyData[enemy][5] == 0) || (this.enemyData[enemy][5] == 3)) && (this.enemyData[enemy][6] == this.animationFrames[this.enemyData[enemy][5]]))
        {
          this.enemyData[enemy][6] = (this.animationFrames[this.enemyData[enemy][5]] - 1);
          this.alive[enemy] = false;
          this.enemyState[enemy] = -1;
        }
        // After the run the enemy stops, switches to firing (state 7) and frees the chase slot.
        if ((this.enemyData[enemy][5] == 2) && (this.enemyData[enemy][6] == this.animationFrames[this.enemyData[enemy][5]]))
        {
          this.enemyData[enemy][5] = 1;
          this.enemyData[enemy][6] = 0;
          this.enemyState[enemy] = 7;
          this.alive[enemy] = true;
          this.hasTarget = false;
        }
        // The firing animation loops.
        if ((this.enemyData[enemy][5] == 1) && (this.enemyData[enemy][6] == this.animationFrames[this.enemyData[enemy][5]]))
          this.enemyData[enemy][6] = 0;
      }
    }
    for (int slot = 0; slot < lastSlot + 1; slot++)
    {
      int enemy = drawOrder[slot];
      int screenX = -1;
      // Center column from the angle past the left edge: 30 steps with fov 60 and viewW 128 gives
      // column 64; a center outside the view hides the sprite this frame.
      if ((this.enemyState[enemy] > -1) && (this.inView[enemy]) && (((screenX = TrigTable.normalizeAngle(this.enemyData[enemy][0] - this.leftAngle) * viewW / this.fov) < 0) || (screenX >= viewW)))
        this.inView[enemy] = false;
      if ((this.enemyState[enemy] > -1) && (this.inView[enemy]))
      {
        // Copies the current 64 by 64 frame out of the strip.
        int[] sprite = new int[4096];
        spriteImages[this.enemyState[enemy]].getRGB(sprite, 0, 64, 0, this.enemyData[enemy][6] * 64, 64, 64);
        // States 3 and 4..5 use larger shifts, drawing them two and four times as large.
        int scaleShift = 11 + this.zoomShift;
        if (this.enemyState[enemy] == 3)
          scaleShift = 12 + this.zoomShift;
        if ((this.enemyState[enemy] >= 4) && (this.enemyState[enemy] <= 5))
          scaleShift = 13 + this.zoomShift;
        // At distance 2048 with shift 11, (1024 << 11) / 2048 = 1024: height 32 rows and 16
        // columns each side of center.
        int size = (projScale << scaleShift) / this.enemyData[enemy][1];
        // Bottom row of the sprite: 1024 >> 6 = 16 rows below the horizon in that example; spawned
        // units are lifted by the same amount.
        int screenY = centerY + (size >> scaleShift - 5);
        if ((this.enemyState[enemy] >= 8) && (!this.scopeMode))
          screenY -= size >> scaleShift - 5;
        if (this.scopeMode)
          screenY += 11 * (size >> scaleShift - 5) / 10;
        int row = 0;
        int height = size >> 5;
        // draw the sprite mirrored outwards from its center column, bottom row first
        do
        {
          int step = 0;
          int rowScaled = row << 6;
          int halfWidth = size >> 6;
          // Each row is drawn outward from the center, right half then left half.
          int rightIdx = screenY * viewW + screenX;
          int leftIdx = screenY * viewW + screenX - 1;
          int rightCol;
          do
          {
            int colScaled = step << 6;
            if (((rightCol = rightIdx - screenY * viewW) >= 0) && (rightCol < viewW))
            {
              try
              {
                int pixel;
                // The frame's top-left color counts as transparent, and pixels are only drawn
                // where the enemy is no farther than the column's wall.
                if ((this.enemyData[enemy][1] <= this.wallDist[rightCol])
                    && ((pixel = sprite[(63 - rowScaled / height << 6) + 32 + colScaled / height]) != sprite[0]))
                  this.frameBuffer[rightIdx] = pixel;
              }
              catch (Exception error)
              {
              }
            }
            rightIdx++;
          } while ((++step < halfWidth) && (rightCol < viewW));
          int leftStep = 0;
          int leftCol;
          do
          {
            int colScaled = leftStep << 6;
            if (((leftCol = leftIdx - screenY * viewW) >= 0) && (leftCol < viewW))
            {
              try
              {
                int pixel;
                if ((this.enemyData[enemy][1] <= this.wallDist[leftCol])
                    && ((pixel = sprite[(63 - rowScaled / height << 6) + 31 - colScaled / height]) != sprite[0]))
                  this.frameBuffer[leftIdx] = pixel;
              }
              catch (Exception error)
              {
              }
            }
            leftIdx--;
          } while ((++leftStep < halfWidth) && (leftCol >= 0));
          // Rows go upward from the bottom until the sprite height or the top of the view.
          screenY--;
        } while ((++row < height) && (screenY >= 0));
      }
    }

    // Enemies that now have the player in sight switch to their firing states.
    for (int enemy = 0; enemy < this.enemyCount; enemy++)
      if (this.aimed[enemy])
      {
        // An enemy that had no animation starts from frame 0.
        if (this.enemyData[enemy][5] == -1)
          this.enemyData[enemy][6] = 0;
        if (this.enemyState[enemy] == 0)
        {
          this.enemyState[enemy] = 7;
          this.enemyData[enemy][5] = 1;
          this.alive[enemy] = true;
        }
        if (this.enemyState[enemy] == 8)
        {
          this.enemyState[enemy] = 9;
          this.enemyData[enemy][5] = 1;
          this.alive[enemy] = true;
        }
      }
    // The spawned enemy is kept in the last slot, so once its hit animation ends the count shrinks
    // by one.
    if ((this.activeEnemies > 0) && (!this.alive[(this.enemyCount - 1)]))
    {
      this.enemyCount -= 1;
      this.activeEnemies -= 1;
    }
    // Marks the aim point in the view, raised for the spawned unit as in render.
    crosshairIdx = (centerY * viewW + centerX);
    if ((this.targetIndex >= 0) && (this.enemyState[this.targetIndex] >= 8) && (!this.scopeMode))
      crosshairIdx -= (viewHeight >> 3) * viewW;
    this.frameBuffer[crosshairIdx] = -65536;
  }

  /**
   * Key events arrive on the event thread and change fields the game thread reads each frame.
   */
  public final void keyPressed(int keyCode)
  {
    // Key code 49 is '1', toggling the scope on weapons whose column-1 flag is set.
    if ((this.playing) && (keyCode == 49) && (this.weaponUnlocked[this.weaponIndex][1]))
    {
      this.scopeMode = (!this.scopeMode);
      if (this.scopeMode)
      {
        this.fov = 30;
        this.weaponX = (viewW / 2);
        this.weaponY = (viewHeight - 46 / scaleFactor);
        // Zoomed: half the field of view, the flash moved to center, and floor distances doubled
        // to match.
        for (int i = 0; i < centerY; i++)
          this.rowDist[i] = (viewHeight * (tileScale * 2) / (2 * (i + centerY + 1) - viewHeight));
      }
      else
      {
        this.fov = 60;
        this.weaponX = this.weaponData[this.weaponIndex][2];
        this.weaponY = this.weaponData[this.weaponIndex][3];
        for (int i = 0; i < centerY; i++)
          this.rowDist[i] = (viewHeight * tileScale / (2 * (i + centerY + 1) - viewHeight));
      }
      // Flips between 0 and 1 in both directions.
      this.zoomShift = (1 - this.zoomShift);
    }
    else if ((this.playing) && (keyCode == 51) && (!this.scopeMode))
    {
      // one write, so the game thread never reads an index past the last weapon
      this.weaponIndex = (this.weaponIndex + 1) % this.weaponCount;
      // Key code 51 is '3', and only outside the scope; the flash and shake values follow the new
      // weapon.
      this.weaponX = this.weaponData[this.weaponIndex][2];
      this.weaponY = this.weaponData[this.weaponIndex][3];
      this.weaponOffX = this.weaponData[this.weaponIndex][4];
      this.weaponOffY = this.weaponData[this.weaponIndex][5];
    }
    else if (((this.loadProgress > 100) && (keyCode == this.leftSoftKey)) || (keyCode == 42))
    {
      // Reached by '*' (42) or the left soft key once loading passes 100: leaves the scope so the
      // saved flags match, writes the pause string, marks it valid with "1" and returns to the
      // menu.
      if (this.scopeMode)
        exitScope();
      buildSaveData();
      this.midlet.durdurmakaydi = "1";
      this.midlet.yenioyunbasladi = false;
      this.running = false;
      this.playing = false;
      this.exiting = true;
      this.midlet.menuCanvas.showAgain(0);
    }
    else if (((this.loadProgress > 100) && (keyCode == this.rightSoftKey)) || (keyCode == 35))
    {
      // Reached by '#' (35) or the right soft key once loading passes 100: saves the checkpoint
      // fields and ends the game through the scores screen.
      this.running = false;
      this.playing = false;
      this.savedScore = this.score;
      this.savedLives = this.lives;
      this.savedPlayerX = this.playerX;
      this.savedPlayerY = this.playerY;
      if (this.scopeMode)
        exitScope();
      this.savedHeading = this.heading;
      this.savedScopeMode = this.scopeMode;
      this.savedWeaponIndex = this.weaponIndex;
      this.gameOverFlag = true;
      finishGame();
    }
  }

  /**
   * Flips zoomShift instead of clearing it, so it is only right while scopeMode is true, which
   * every caller checks.
   */
  private void exitScope()
  {
    this.fov = 60;
    this.weaponX = this.weaponData[this.weaponIndex][2];
    this.weaponY = this.weaponData[this.weaponIndex][3];
    for (int i = 0; i < centerY; i++)
      this.rowDist[i] = (viewHeight * tileScale / (2 * (i + centerY + 1) - viewHeight));
    this.zoomShift = (1 - this.zoomShift);
    this.scopeMode = false;
  }

  /**
   * Builds mapTiles from the map image, restores the checkpoint values and sizes every per-slot
   * array; run calls it before placeEnemies.
   */
  private void loadLevel()
  {
    this.loadProgress = 0;
    drawLoading(this.loadProgress);
    messages[0] = "LEVEL";
    messages[1] = "Checkpoint Saved!";
    messages[2] = "Well Done!";
    messages[3] = "Thanks Hero!";
    messages[4] = "Game Over!";
    try
    {
      mapImage = Image.createImage("/resimler/harita01.png");
    }
    catch (Exception error)
    {
      error.printStackTrace();
    }
    this.loadProgress += 5;
    drawLoading(this.loadProgress);
    int height = mapImage.getHeight();
    int width = mapImage.getWidth();
    this.mapTiles = new int[height][width];
    int[] pixels = new int[height * width];
    mapImage.getRGB(pixels, 0, width, 0, 0, width, height);
    mapImage = null;
    // Room for 20 colors; the tile mapping below compares all 20 entries.
    int[] palette = new int[20];
    int colorCount = 0;

    // collect the distinct map colors in order of first appearance
    for (int p = 0; p < pixels.length; p++)
    {
      int isNew = 1;
      for (int c = 0; c < colorCount; c++)
        if (pixels[p] == palette[c])
        {
          isNew = 0;
          break;
        }
      if (isNew != 0)
      {
        palette[colorCount] = pixels[p];
        colorCount++;
      }
    }
    this.statueCount = 0;
    int tile = 0;
    for (int row = 0; row < height; row++)
      for (int col = 0; col < width; col++)
      {
        int color;
        // Color order sets the code: the first color met from the top-left pixel becomes wall 40,
        // the second floor 70, then walls 41..50, floors 71..75 and objects 60..62. A pixel
        // matching none keeps the previous pixel's code.
        if ((color = pixels[(row * width + col)]) == palette[0]) { tile = 40; }
        else if (color == palette[1]) { tile = 70; }
        else if (color == palette[2]) { tile = 41; }
        else if (color == palette[3]) { tile = 42; }
        else if (color == palette[4]) { tile = 43; }
        else if (color == palette[5]) { tile = 44; }
        else if (color == palette[6]) { tile = 45; }
        else if (color == palette[7]) { tile = 46; }
        else if (color == palette[8]) { tile = 47; }
        else if (color == palette[9]) { tile = 48; }
        else if (color == palette[10]) { tile = 49; }
        else if (color == palette[11]) { tile = 50; }
        else if (color == palette[12]) { tile = 71; }
        else if (color == palette[13]) { tile = 72; }
        else if (color == palette[14]) { tile = 73; }
        else if (color == palette[15]) { tile = 74; }
        else if (color == palette[16]) { tile = 75; }
        else if (color == palette[17]) { tile = 60; }
        else if (color == palette[18]) { tile = 61; }
        else if (color == palette[19]) { tile = 62; }

        this.mapTiles[row][col] = tile;
        // Standing objects are counted to size the slot arrays.
        if ((tile >= 60) && (tile <= 69))
          this.statueCount += 1;
      }
    // Position and heading come from the checkpoint fields, which parseSaveData may overwrite
    // afterwards.
    this.heading = this.savedHeading;
    this.playerY = this.savedPlayerY;
    this.playerX = this.savedPlayerX;
    this.tileY = (this.playerY >> 10);
    this.tileX = (this.playerX >> 10);

    // Level enemies plus the exit marker, plus standing objects when midlet.sabitcisimdurumu is
    // set.
    int objectCount = LevelData.getLevelSize(this.currentLevel) + 1;
    if (this.midlet.sabitcisimdurumu)
      objectCount = LevelData.getLevelSize(this.currentLevel) + this.statueCount + 1;

    // spawnCap extra slots leave room for a spawned enemy after the rest.
    int slots = objectCount + this.spawnCap;
    this.enemyData = new int[slots][7];
    this.inView = new boolean[slots];
    this.canShoot = new boolean[slots];
    this.aimed = new boolean[slots];
    this.alive = new boolean[slots];
    this.exitOpen = new boolean[slots];
    this.enemyState = new int[slots];
    // The level starts from the checkpoint score and lives, with full ammo and health.
    this.score = this.savedScore;
    this.ammo = this.startAmmo;
    this.health = this.startHealth;
    this.lives = this.savedLives;
    this.scopeMode = this.savedScopeMode;
    this.firing = false;
    this.hitFlash = false;
    this.levelComplete = false;
    this.playing = true;
    this.levelData = LevelData.getLevelParams(this.currentLevel);
    // One exit slot plus the enemies, and the objects when enabled; placeEnemies computes the same
    // count.
    this.enemyCount = (this.levelData[(this.level - 1)][0] + 1);
    if (this.midlet.sabitcisimdurumu)
      this.enemyCount = (this.levelData[(this.level - 1)][0] + this.statueCount + 1);
    this.loadProgress += 5;
    drawLoading(this.loadProgress);
  }

  /**
   * Fills slot 0 with the exit marker, then the level's enemies, then standing objects, and on a
   * resume the spawned unit; ends by clearing the pause flag.
   */
  private void placeEnemies(int levelNo)
  {
    this.enemyCount = (this.levelData[(this.level - 1)][0] + 1);
    if (this.midlet.sabitcisimdurumu)
      this.enemyCount = (this.levelData[(this.level - 1)][0] + this.statueCount + 1);

    // A new placement resets the counts; a resume keeps those from parseSaveData.
    if (this.midlet.durdurmakaydi.equals("0"))
    {
      this.remainingEnemies = this.levelData[(levelNo - 1)][0];
      this.startingEnemies = this.remainingEnemies;
    }

    // The exit marker uses sprite 2 at the exit tile's center and starts open only when no enemies
    // remain.
    setEnemy(0, 2, (this.levelData[(levelNo - 1)][1] << 10) + 512, (this.levelData[(levelNo - 1)][2] << 10) + 512, false, this.remainingEnemies == 0, false, 0, -1, 0);

    // Corner of a 20 by 20 tile square centered on the exit.
    int baseRow = this.levelData[(levelNo - 1)][1] - this.spawnRadius;
    int baseCol = this.levelData[(levelNo - 1)][2] - this.spawnRadius;
    int placed = 0;

    while (placed < this.levelData[(levelNo - 1)][0])
    {
      // Random offsets 0..19 on each axis.
      int rowOff = Math.abs(this.rand.nextInt()) % (this.spawnRadius * 2);
      int colOff = Math.abs(this.rand.nextInt()) % (this.spawnRadius * 2);
      while (true)
      {
        int row = baseRow + rowOff;
        int col = baseCol + colOff;
        // blocked tiles: walls, statues and tile 30
        if (((this.mapTiles[row][col] >= 40) && (this.mapTiles[row][col] <= 69)) || (this.mapTiles[row][col] == 30))
        {
          // A blocked tile moves the search one tile on, wrapping within the square, and it
          // continues until a free tile is found.
          colOff++;
          if (colOff >= this.spawnRadius * 2)
          {
            colOff = 0;
            rowOff++;
          }
          if (rowOff >= this.spawnRadius * 2)
            rowOff = 0;
          if (colOff <= this.spawnRadius * 2)
            continue;
        }
        else
        {
          // Center of the chosen tile.
          int posY = (row << 10) + 512;
          int posX = (col << 10) + 512;
          int hitPoints = 1;
          int state = 0;
          // Each saved enemy has 13 characters from offset 82: six for x, six for y and one for
          // hit points plus one; a stored 1 means no hit points and the slot starts removed. The
          // random search still runs, but its tile is not used.
          if (this.midlet.durdurmakaydi.equals("1"))
          {
            posY = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(88 + placed * 13, 94 + placed * 13));
            posX = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(82 + placed * 13, 88 + placed * 13));
            if ((hitPoints = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(94 + placed * 13, 95 + placed * 13)) - 1) == 0)
              state = -1;
          }
          setEnemy(placed + 1, state, posY, posX, true, false, false, hitPoints, -1, 0);
        }
        placed++;
        break;
      }
    }

    if (this.midlet.sabitcisimdurumu)
    {
      // Objects take the slots after the enemies, in map order.
      int slot = this.levelData[(levelNo - 1)][0] + 1;
      for (int row = 0; row < this.mapTiles.length; row++)
      {
        for (int col = 0; col < this.mapTiles[0].length; col++)
        {
          if ((this.mapTiles[row][col] >= 60) && (this.mapTiles[row][col] <= 69))
          {
            // State is the tile code minus 57, so tiles 60..62 use sprites 3..5.
            setEnemy(slot, this.mapTiles[row][col] - 57, 512 + (row << 10), 512 + (col << 10), false, false, false, 0, -1, 0);
            slot++;
          }
        }
      }
    }

    // On a resume with a spawned unit, it is restored in a new last slot from characters 66..77.
    if ((this.midlet.durdurmakaydi.equals("1")) && (this.activeEnemies > 0))
      setEnemy(this.enemyCount++, 8, Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(72, 78)), Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(66, 72)), true, false, false, 1, -1, 0);

    // The checkpoint banner shows after a new placement, not after a resume.
    if (this.midlet.durdurmakaydi.equals("0"))
      this.checkpointMsg = true;

    // Later calls place enemies afresh.
    this.midlet.durdurmakaydi = "0";
  }

  /**
   * Writes one slot across enemyData and the parallel flag arrays; bearing and distance ([0] and
   * [1]) are left for castScene.
   */
  private void setEnemy(int enemyIdx, int state, int posY, int posX, boolean isAlive, boolean exitFlag, boolean shooting, int hitPoints, int animation, int frame)
  {
    this.enemyData[enemyIdx][2] = posY;
    this.enemyData[enemyIdx][3] = posX;
    this.alive[enemyIdx] = isAlive;
    this.exitOpen[enemyIdx] = exitFlag;
    this.enemyData[enemyIdx][4] = hitPoints;
    this.enemyData[enemyIdx][5] = animation;
    this.enemyData[enemyIdx][6] = frame;
    this.canShoot[enemyIdx] = shooting;
    this.enemyState[enemyIdx] = state;
  }

  /**
   * Loads the sky background and all wall and floor textures, adding 5 to the loading bar per
   * image.
   */
  private void loadTextures()
  {
    backgroundImage = loadJpeg("/resimler/col2.jpg");
    Runtime.getRuntime().gc();
    this.loadProgress += 5;
    drawLoading(this.loadProgress);
    int[] pixels = new int[backgroundImage.getWidth() * backgroundImage.getHeight()];
    backgroundImage.getRGB(pixels, 0, backgroundImage.getWidth(), 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
    // frameBuffer.length / 2 equals skyBuffer.length, so the background image ends at the last sky
    // row, resting on the horizon; only negative, mostly opaque pixels replace the sky color.
    int offset = this.frameBuffer.length / 2 - pixels.length;
    for (int j = 0; j < pixels.length; j++)
      if (pixels[j] < 0)
        this.skyBuffer[(offset + j)] = pixels[j];
    backgroundImage = null;
    String[] wallFiles = { "/resimler/trb00.jpg", "/resimler/trb01.jpg", "/resimler/trb02.jpg", "/resimler/trb03.jpg", "/resimler/trb04.jpg", "/resimler/trb05.jpg", "/resimler/trb06.jpg", "/resimler/trb07.jpg", "/resimler/trb08.jpg", "/resimler/trb09.jpg", "/resimler/trb10.jpg" };
    // One 4096-int texture per wall file, each read as 64 by 64.
    this.wallTextures = new int[wallFiles.length][4096];
    try
    {
      for (int j = 0; j < wallFiles.length; j++)
      {
        // Each texture is copied out of its decoded image, then the collector runs before the next
        // decode.
        loadJpeg(wallFiles[j]).getRGB(this.wallTextures[j], 0, 64, 0, 0, 64, 64);
        Runtime.getRuntime().gc();
        this.loadProgress += 5;
        drawLoading(this.loadProgress);
      }
    }
    catch (Exception error)
    {
    }
    // As with the walls, a failing load leaves the remaining textures zero, and the wall code
    // skips zero texels as transparent.
    String[] floorFiles = { "/resimler/trz01.jpg", "/resimler/trz02.jpg", "/resimler/trz03.jpg", "/resimler/trz04.jpg", "/resimler/trz05.jpg", "/resimler/trz06.jpg" };
    this.floorTextures = new int[floorFiles.length][4096];
    try
    {
      for (int j = 0; j < floorFiles.length; j++)
      {
        loadJpeg(floorFiles[j]).getRGB(this.floorTextures[j], 0, 64, 0, 0, 64, 64);
        Runtime.getRuntime().gc();
        this.loadProgress += 5;
        drawLoading(this.loadProgress);
      }
    }
    catch (Exception error)
    {
    }
  }

  /**
   * Opens the resource stream and returns the Image built by JpegDecoder.
   */
  private Image loadJpeg(String path)
  {
    JpegDecoder decoder = new JpegDecoder(getClass().getResourceAsStream(path));
    return decoder.decode();
  }

  private void playShot()
  {
    try
    {
      // deallocate stops a shot that is still sounding, then prefetch and start play it again
      // once.
      this.player.deallocate();
      this.player.prefetch();
      this.player.setLoopCount(1);
      this.player.start();
    }
    catch (Exception error)
    {
    }
  }

  /**
   * Clears the screen, draws "Loading" in the midlet's bitmap font and a bar progress pixels long,
   * and flushes at once, since it runs before the game loop.
   */
  private void drawLoading(int progress)
  {
    Graphics graphics = getGraphics();
    try
    {
      fontImage = Image.createImage(this.midlet.font1resmi);
    }
    catch (Exception error)
    {
    }
    int barX = (getWidth() - 100) / 2;
    int barY = getHeight() - 25;
    String text = "Loading";
    String harfler = this.midlet.font1harfleri;
    int genislik = this.midlet.font1genisligi;
    int yukseklik = this.midlet.font1yuksekligi;
    int harfadedisatiri = this.midlet.font1satirindakiharfadedi;
    int textLeft = (getWidth() - text.length() * genislik) / 2;
    int textTop = barY - 20;
    graphics.setColor(0);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    int index = 0;
    while (index < text.length())
    {
      // The letter's index in harfler, modulo harfadedisatiri, gives the glyph column and the
      // quotient its row: with harfadedisatiri 10, index 23 is column 3, row 2.
      int glyphCol = harfler.indexOf(text.substring(index, index + 1).toUpperCase()) % harfadedisatiri;
      int glyphRow = harfler.indexOf(text.substring(index, index + 1).toUpperCase()) / harfadedisatiri;
      graphics.drawRegion(fontImage, glyphCol * genislik, glyphRow * yukseklik, genislik, yukseklik, Sprite.TRANS_NONE, textLeft + index * genislik, textTop, 20);
      index += 1;
    }
    graphics.setColor(11141120);
    // The bar is centered for 100 pixels and drawn three rows thick.
    graphics.drawLine(barX, barY, barX + progress, barY);
    graphics.setColor(8912896);
    graphics.drawLine(barX, barY + 1, barX + progress, barY + 1);
    graphics.drawLine(barX, barY + 2, barX + progress, barY + 2);
    flushGraphics();
  }

  private void detectSoftKeys()
  {
    this.leftSoftKey = -6;
    this.rightSoftKey = -7;

    // getKeyName throws IllegalArgumentException for codes the device lacks, so each code is tried
    // first.
    for (int i = -127; i < 127; i++)
    {
      int hasName = 1;
      try
      {
        getKeyName(i);
      }
      catch (Exception error) { hasName = 0; }

      // A name containing "SOFT" and "1" becomes the left soft key, "2" the right; the defaults
      // stay otherwise.
      if ((hasName != 0) && (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0))
        if (getKeyName(i).indexOf("1") >= 0)
          this.leftSoftKey = i;
        else if (getKeyName(i).indexOf("2") >= 0)
          this.rightSoftKey = i;
    }
  }

  /**
   * When the canvas reappears paused, the midlet's music player is stopped; otherwise the canvas
   * is repainted.
   */
  public final void showNotify()
  {
    if (this.paused)
      try
      {
        this.midlet.player.stop();
      }
      catch (Exception error)
      {
      }
    if (!this.paused)
      repaint();
  }

  /**
   * Stops the game loop whenever the canvas is hidden; unless the game is leaving on purpose it
   * also stops the music and drops the images, which a later init reloads through loadResources
   * since it sets loading.
   */
  public final void hideNotify()
  {
    this.running = false;
    this.playing = false;
    if ((this.midlet.muzikdurumu) && (!this.exiting))
      try
      {
        this.midlet.player.stop();
      }
      catch (Exception error)
      {
      }
    // When exiting, finishGame has already dropped these images.
    if (!this.exiting)
    {
      digitsImage = null;
      weaponImages[0] = null;
      weaponImages[1] = null;
      shotImage = null;
      radarImage = null;
      hudIcons = null;
      scopeImage = null;
      spriteImages[0] = null;
      spriteImages[1] = null;
      spriteImages[2] = null;
      if (this.midlet.sabitcisimdurumu)
        spriteImages[3] = null;
      if (this.midlet.sabitcisimdurumu)
        spriteImages[4] = null;
      if (this.midlet.sabitcisimdurumu)
        spriteImages[5] = null;
      spriteImages[6] = null;
      spriteImages[7] = null;
      spriteImages[8] = null;
      spriteImages[9] = null;
      spriteImages[10] = null;
      redFilter = null;
      this.gameThread = null;
    }
  }

  /**
   * Public entry that writes the pause string without leaving the game.
   */
  public final void saveState()
  {
    buildSaveData();
  }

  /**
   * Writes the game into one fixed-width digit string in midlet.toplamdurdurmaverisi; the field
   * widths add up to an 82-character header followed by 13 characters per enemy, the offsets
   * parseSaveData and placeEnemies read.
   */
  private void buildSaveData()
  {
    String[] parts = new String[24 + this.startingEnemies * 3];
    parts[0] = ("" + this.currentLevel);
    parts[1] = ("" + this.level);
    parts[2] = ("" + this.lives);
    parts[3] = ("" + this.health);
    // Pads to three digits: health 7 becomes "007".
    if (this.health < 100)
      parts[3] = ("0" + this.health);
    if (this.health < 10)
      parts[3] = ("00" + this.health);
    parts[4] = ("" + this.ammo);
    if (this.ammo < 100)
      parts[4] = ("0" + this.ammo);
    if (this.ammo < 10)
      parts[4] = ("00" + this.ammo);
    parts[5] = ("" + this.score);
    // Each later test replaces the earlier text: score 42 becomes "042", then "0042", then
    // "00042", five digits in all.
    if (this.score < 10000)
      parts[5] = ("0" + this.score);
    if (this.score < 1000)
      parts[5] = ("00" + this.score);
    if (this.score < 100)
      parts[5] = ("000" + this.score);
    if (this.score < 10)
      parts[5] = ("0000" + this.score);
    parts[6] = ("" + this.savedScore);
    if (this.savedScore < 10000)
      parts[6] = ("0" + this.savedScore);
    if (this.savedScore < 1000)
      parts[6] = ("00" + this.savedScore);
    if (this.savedScore < 100)
      parts[6] = ("000" + this.savedScore);
    if (this.savedScore < 10)
      parts[6] = ("0000" + this.savedScore);
    // The two scope flags are written as "0".
    parts[7] = "0";
    parts[8] = "0";
    parts[9] = ("" + this.weaponIndex);
    parts[10] = ("" + this.savedWeaponIndex);
    // Six digits: 54784 becomes "054784".
    parts[11] = ("" + this.playerX);
    if (this.playerX < 100000)
      parts[11] = ("0" + this.playerX);
    if (this.playerX < 10000)
      parts[11] = ("00" + this.playerX);
    parts[12] = ("" + this.savedPlayerX);
    if (this.savedPlayerX < 100000)
      parts[12] = ("0" + this.savedPlayerX);
    if (this.savedPlayerX < 10000)
      parts[12] = ("00" + this.savedPlayerX);
    parts[13] = ("" + this.playerY);
    if (this.playerY < 100000)
      parts[13] = ("0" + this.playerY);
    if (this.playerY < 10000)
      parts[13] = ("00" + this.playerY);
    parts[14] = ("" + this.savedPlayerY);
    if (this.savedPlayerY < 100000)
      parts[14] = ("0" + this.savedPlayerY);
    if (this.savedPlayerY < 10000)
      parts[14] = ("00" + this.savedPlayerY);
    parts[15] = ("" + this.heading);
    if (this.heading < 100)
      parts[15] = ("0" + this.heading);
    if (this.heading < 10)
      parts[15] = ("00" + this.heading);
    parts[16] = ("" + this.savedHeading);
    if (this.savedHeading < 100)
      parts[16] = ("0" + this.savedHeading);
    if (this.savedHeading < 10)
      parts[16] = ("00" + this.savedHeading);
    parts[17] = ("" + this.enemyData[0][3]);
    if (this.enemyData[0][3] < 100000)
      parts[17] = ("0" + this.enemyData[0][3]);
    if (this.enemyData[0][3] < 10000)
      parts[17] = ("00" + this.enemyData[0][3]);
    parts[18] = ("" + this.enemyData[0][2]);
    if (this.enemyData[0][2] < 100000)
      parts[18] = ("0" + this.enemyData[0][2]);
    if (this.enemyData[0][2] < 10000)
      parts[18] = ("00" + this.enemyData[0][2]);
    // One character at offset 65, read back by parseSaveData.
    parts[19] = ("" + this.activeEnemies);
    // Coordinates of the last slot, which placeEnemies restores as the spawned unit when
    // activeEnemies is nonzero.
    parts[20] = ("" + this.enemyData[(this.enemyCount - 1)][3]);
    if (this.enemyData[(this.enemyCount - 1)][3] < 100000)
      parts[20] = ("0" + this.enemyData[(this.enemyCount - 1)][3]);
    if (this.enemyData[(this.enemyCount - 1)][3] < 10000)
      parts[20] = ("00" + this.enemyData[(this.enemyCount - 1)][3]);
    // A zero coordinate gets all six zeros.
    if (this.enemyData[(this.enemyCount - 1)][3] == 0)
      parts[20] = "000000";
    parts[21] = ("" + this.enemyData[(this.enemyCount - 1)][2]);
    if (this.enemyData[(this.enemyCount - 1)][2] < 100000)
      parts[21] = ("0" + this.enemyData[(this.enemyCount - 1)][2]);
    if (this.enemyData[(this.enemyCount - 1)][2] < 10000)
      parts[21] = ("00" + this.enemyData[(this.enemyCount - 1)][2]);
    if (this.enemyData[(this.enemyCount - 1)][2] == 0)
      parts[21] = "000000";
    // Two digits each, at offsets 78 and 80.
    parts[22] = ("" + this.remainingEnemies);
    if (this.remainingEnemies < 10)
      parts[22] = ("0" + this.remainingEnemies);
    parts[23] = ("" + this.startingEnemies);
    if (this.startingEnemies < 10)
      parts[23] = ("0" + this.startingEnemies);
    // One record per placed enemy, slots 1 to startingEnemies.
    for (int i = 0; i < this.startingEnemies; i++)
    {
      parts[(24 + i * 3)] = ("" + this.enemyData[(i + 1)][3]);
      if (this.enemyData[(i + 1)][3] < 100000)
        parts[(24 + i * 3)] = ("0" + this.enemyData[(i + 1)][3]);
      if (this.enemyData[(i + 1)][3] < 10000)
        parts[(24 + i * 3)] = ("00" + this.enemyData[(i + 1)][3]);
      parts[(25 + i * 3)] = ("" + this.enemyData[(i + 1)][2]);
      if (this.enemyData[(i + 1)][2] < 100000)
        parts[(25 + i * 3)] = ("0" + this.enemyData[(i + 1)][2]);
      if (this.enemyData[(i + 1)][2] < 10000)
        parts[(25 + i * 3)] = ("00" + this.enemyData[(i + 1)][2]);
      // Hit points plus one, one digit, so a removed enemy stores 1.
      parts[(26 + i * 3)] = ("" + (this.enemyData[(i + 1)][4] + 1));
    }
    String str = "";
    for (int j = 0; j < parts.length; j++)
      str = str + parts[j];
    this.midlet.toplamdurdurmaverisi = str;
  }

  /**
   * Reads the 82-character header of the pause string; the per-enemy records and the spawned
   * unit's position are read later by placeEnemies, which needs the counts set here.
   */
  private void parseSaveData()
  {
    this.currentLevel = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(0, 1));
    this.level = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(1, 2));
    this.lives = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(2, 3));
    this.health = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(3, 6));
    this.ammo = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(6, 9));
    this.score = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(9, 14));
    this.savedScore = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(14, 19));
    // The two flag characters, 1 for on.
    if (Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(19, 20)) == 1)
      this.scopeMode = true;
    else
      this.scopeMode = false;
    if (Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(20, 21)) == 1)
      this.savedScopeMode = true;
    else
      this.savedScopeMode = false;
    this.weaponIndex = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(21, 22));
    this.savedWeaponIndex = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(22, 23));
    this.playerX = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(23, 29));
    this.tileX = (this.playerX >> 10);
    this.savedPlayerX = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(29, 35));
    this.playerY = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(35, 41));
    this.tileY = (this.playerY >> 10);
    this.savedPlayerY = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(41, 47));
    this.heading = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(47, 50));
    this.savedHeading = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(50, 53));
    // The exit marker's position, read into slot 0 that loadLevel has just allocated.
    this.enemyData[0][3] = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(53, 59));
    this.enemyData[0][2] = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(59, 65));
    // A nonzero count makes placeEnemies restore the spawned unit.
    this.activeEnemies = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(65, 66));
    this.remainingEnemies = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(78, 80));
    this.startingEnemies = Integer.parseInt(this.midlet.toplamdurdurmaverisi.substring(80, 82));
  }

  /**
   * Ends the session: sets exiting so the following hideNotify skips its own cleanup, drops the
   * images, derives the final score and switches the display to the scores canvas.
   */
  private void finishGame()
  {
    this.exiting = true;
    digitsImage = null;
    this.gameThread = null;
    weaponImages[0] = null;
    weaponImages[1] = null;
    shotImage = null;
    radarImage = null;
    hudIcons = null;
    scopeImage = null;
    spriteImages[0] = null;
    spriteImages[1] = null;
    spriteImages[2] = null;
    if (this.midlet.sabitcisimdurumu)
      spriteImages[3] = null;
    if (this.midlet.sabitcisimdurumu)
      spriteImages[4] = null;
    if (this.midlet.sabitcisimdurumu)
      spriteImages[5] = null;
    spriteImages[6] = null;
    spriteImages[7] = null;
    spriteImages[8] = null;
    spriteImages[9] = null;
    spriteImages[10] = null;
    redFilter = null;
    // Offsets the score by 10000 and keeps it at five digits: score 2350 gives 12350, and scores
    // above 89999 give 99999.
    this.finalScore = (10000 + this.score);
    if (this.finalScore < 10000)
      this.finalScore = 10000;
    if (this.finalScore > 99999)
      this.finalScore = 99999;
    // nothing is left to continue: the hall of fame returns to a menu without Continue
    this.midlet.scoresCanvas.savedContinueEnabled = 1;
    this.midlet.scoresCanvas.init();
    this.midlet.scoresCanvas.setFullScreenMode(true);
    Display.getDisplay(this.midlet).setCurrent(this.midlet.scoresCanvas);
  }
}
