/*
 * Draws and drives a main menu on a MIDP canvas: a grid of icon buttons (three, three and two per
 * row) over a tiled background, with the highlighted entry's name drawn from a bitmap font sheet
 * below it. keyPressed moves a row and column cursor. On fire, it hands the display to another
 * screen held by the shared game object or ends the application. paint turns the cursor plus
 * menuOffset into an index into menuLabels, and keyPressed uses the same index to choose the
 * action. Images load in paint while reloadImages is set (by init or showNotify), and hideNotify
 * drops them. Returning screens call showAgain, which sets continueEnabled, menuOffset and menuReset.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class ImageScaler extends Canvas
{
	private AssaultTeam3D game = null;
	
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Cursor position, each clamped to 0..2 in keyPressed; on the two-button rows the column also
	 * stops at 1.
	 */
	private int selectedRow;
	private int selectedColumn;
	private int previousRow;
	
	/**
	 * Set by init and showNotify; paint loads every image only while this is true and then clears
	 * it, so images dropped in hideNotify are loaded again before the next draw.
	 */
	private boolean reloadImages;
	private boolean firstDraw;
	/**
	 * True once fire has sent the display elsewhere, so hideNotify keeps the music playing;
	 * hideNotify clears it again.
	 */
	private boolean leaving;
	
	/**
	 * Set by a screen returning here; when true, showNotify only restarts stopped music and skips
	 * its own reset of the reload flag and paint count. The first paint after a reset clears it.
	 */
	public boolean menuReset;
	
	private Image[] buttonImages;
	private Image[] selectedButtonImages;
	private Image backgroundImage;
	private Image bottomBarImage;
	private Image weaponImage;
	private Image fontImage;
	
	private Display display;
	
	/**
	 * Either 0 or 1. At 1 the first row starts at its second tile, so only two buttons show there,
	 * and label index 0 ("Continue") can't be reached.
	 */
	public int continueEnabled;
	/**
	 * Added to row * 3 + column to get the menu index; paint rebuilds it on every draw
	 * (continueEnabled on row 0, else 0), and keyPressed reads the value left by the last paint.
	 */
	public int menuOffset;
	
	/**
	 * Soft key codes shared by all instances, refreshed by detectSoftKeys on each init.
	 */
	private static int leftSoftKey;
	private static int rightSoftKey;
	
	/**
	 * Extra x offset for the highlight on row 0; paint sets it to 19 there when continueEnabled is
	 * 1, matching the 39 / 2 shift of the two-button first row.
	 */
	public int firstRowShift;
	
	/**
	 * Fixed x shift of the two-button last row; any value above 0 also caps that row's column at
	 * 1.
	 */
	public int lastRowShift;
	
	/**
	 * Number of paints since init or showNotify reset it; the first paint clears menuReset, and
	 * from the second on firstDraw is false.
	 */
	private int drawCount;
	
	/**
	 * Bitmap font layout copied from the game: glyph order string, size of one glyph, and glyphs
	 * per row of the font sheet.
	 */
	private String fontChars;
	private int fontCharWidth;
	private int fontCharHeight;
	private int fontCharsPerRow;
	
	/**
	 * Indexed by menuOffset + row * 3 + column; keyPressed picks its action by the same number, so
	 * this order must match the FIRE branches.
	 */
	private String[] menuLabels;
	
	public ImageScaler(AssaultTeam3D midlet)
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		selectedColumn = 0;
		selectedRow = 0;
		previousRow = 0;
		
		firstDraw = true;
		menuReset = false;
		
		game = midlet;
		display = Display.getDisplay(midlet);
		
		menuOffset = 1;
		
		// Starts equal to menuOffset, so the first row opens without its first tile until paint
		// sees game.durdurmakaydi equal to "1".
		continueEnabled = menuOffset;
		
		buttonImages = new Image[3];
		selectedButtonImages = new Image[3];
		
		firstRowShift = 21;
		lastRowShift = 21;
		
		// The font values are copied once here, so they must already be set on the game object
		// when this canvas is built.
		fontChars = game.font1harfleri;
		
		fontCharWidth = game.font1genisligi;
		
		fontCharHeight = game.font1yuksekligi;
		
		fontCharsPerRow = game.font1satirindakiharfadedi;
		
		menuLabels = new String[8];
		
		menuLabels[0] = "Continue";
		
		menuLabels[1] = "New Game";
		menuLabels[2] = "Settings";
		menuLabels[3] = "Help";
		menuLabels[4] = "About";
		menuLabels[5] = "Exit";
		
		menuLabels[6] = "Scores";
		menuLabels[7] = "Records";
	}
	
	/**
	 * Refreshes the soft key codes, forces an image reload and restarts the paint count so the
	 * first-draw handling runs again.
	 */
	public final void init() {
		detectSoftKeys();
		
		leaving = false;
		reloadImages = true;
		drawCount = 0;
		
		repaint( );
	}
	
	public final void paint(Graphics g) {
	  // A game.durdurmakaydi of "1" shows the full three-button first row and removes the row
	  // shift.
	  if (game.durdurmakaydi.equals("1")) { continueEnabled = 0; menuOffset = 0; firstRowShift = 0; }
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		// Left edge of the centred grid: three 36-pixel tiles on a 39-pixel pitch span 36 + 2 * 39
		// = 114 pixels, e.g. x = 31 on a 176-wide screen.
		int gridLeft = (screenWidth - 114) / 2;
		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.setColor(0,0,0);
		
		// <LOADING>
		
		if(reloadImages)
		{
			try
			{
				// Each sheet holds its row's 36x36 tiles stacked vertically, tile n at y = n * 36;
				// the second array holds the highlighted versions.
				buttonImages[0] = Image.createImage("/resimler/menutuslari00.png");
				buttonImages[1] = Image.createImage("/resimler/menutuslari01.png");
				buttonImages[2] = Image.createImage("/resimler/menutuslari02.png");
				
				selectedButtonImages[0] = Image.createImage("/resimler/menutuslari10.png");
				selectedButtonImages[1] = Image.createImage("/resimler/menutuslari11.png");
				selectedButtonImages[2] = Image.createImage("/resimler/menutuslari12.png");
				
				backgroundImage = Image.createImage(game.arkaplanresmi);
				bottomBarImage = Image.createImage(game.altcubuk2resmi);
				weaponImage = Image.createImage(game.silahnamlusuresmi);
				
				fontImage = Image.createImage(game.font1resmi);
			}
			catch(IOException e)
			{
				Alert alert = new Alert("Error:", "Can't open image file.(1)", null, null);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
				// nothing to draw without the images; the next paint tries to load them again
				return;
			}
			
			// Stretches the bar to the screen width and keeps its height.
			bottomBarImage = scaleImage(bottomBarImage, screenWidth, bottomBarImage.getHeight());
			
			reloadImages = false;
		}
		
		// </LOADING>
		
		int column = 0;
		int row = 0;
		
		// Label box: 90 pixels wide, centred, with its top 12 pixels (15 - 3) above the bottom
		// bar.
		int labelBoxX = (screenWidth - 90) / 2;
		int labelBoxY = screenHeight - bottomBarImage.getHeight() - 15 + 3;
		
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Tiles from the top-left corner; the + 1 covers the remainder, e.g. 176 / 50 = 3 columns
		// plus one reach 200 pixels.
		for(column = 0; column < ((screenWidth / backgroundImage.getWidth()) + 1); column++)
			for(row = 0; row < ((screenHeight / backgroundImage.getHeight()) + 1); row++)
				g.drawImage(backgroundImage, (column * backgroundImage.getWidth()), (row * backgroundImage.getHeight()), 0x14);
		
		// Anchors 0x24 (bottom-left) and 0x28 (bottom-right) put the bar on the bottom edge and
		// stand the weapon image on top of the bar at the right edge.
		g.drawImage(bottomBarImage, 0, screenHeight, 0x24);
		g.drawImage(weaponImage, screenWidth, screenHeight - bottomBarImage.getHeight(), 0x28);
		
		drawCount++;
		
		// frame for the label of the selected entry
		g.fillRect(labelBoxX - 1, labelBoxY - 1, 92, 17);
		// The box above is filled with the black still set from before the tiling; only its
		// outline is grey.
		g.setColor(192, 192, 192);
		g.drawRect(labelBoxX - 1, labelBoxY - 1, 92, 17);
		
		if(firstDraw == false) menuOffset = 0;
		
		// Row 0 draws tiles continueEnabled..2; with continueEnabled 1, tile i goes to x + (i - 1)
		// * 39 + 19, which centres the two buttons under the three of row 1.
		for(int i = continueEnabled; i < 3; i++)
			g.drawRegion(buttonImages[0], 0, i * 36, 36, 36, Sprite.TRANS_NONE, gridLeft + ((i - continueEnabled) * 39) + (continueEnabled * 39 / 2), 5, 0x14);
		// Row 1 always draws all three tiles at the full 39-pixel pitch.
		for(int i = 0; i < 3; i++)
			g.drawRegion(buttonImages[1], 0, i * 36, 36, 36, Sprite.TRANS_NONE, gridLeft + (i * 39), 5 + 39, 0x14);
		// Last row: tiles 0 and 1, shifted right by lastRowShift.
		for(int i = 0; i < 2; i++)
			g.drawRegion(buttonImages[2], 0, i * 36, 36, 36, Sprite.TRANS_NONE, gridLeft + (i * 39) + lastRowShift, 5 + 39 + 39, 0x14);
		
		if(drawCount < 2) menuReset = false;
		
		if(drawCount > 1) { reloadImages = false; firstDraw = false; }
		menuOffset = 0;
		firstRowShift = 0;
		// The offsets are rebuilt for the current cursor. For example, continueEnabled 1 on row 0,
		// column 1 draws highlight tile 2 at x + 39 + 19 and shows label 1 + 0 + 1 = 2.
		if(continueEnabled == 1 && selectedRow == 0)
		{
			firstRowShift = 19;
			menuOffset = continueEnabled;
		}
		
		int rowShift = 0;
		if(selectedRow == 2)
			{ rowShift = lastRowShift; }
		g.drawRegion(selectedButtonImages[selectedRow], 0, (selectedColumn + menuOffset) * 36, 36, 36, Sprite.TRANS_NONE, gridLeft + (selectedColumn * 39) + (menuOffset * firstRowShift) + rowShift, 5 + (selectedRow * 39), 0x14);
		
		// This index is the same number that keyPressed's FIRE branches compare against.
		String label = menuLabels[(menuOffset)+selectedRow*3+selectedColumn];
		
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
		// Centres by glyph count times glyph width, since every glyph cell has the same width,
		// e.g. 8 glyphs of 7 pixels on a 176-wide screen start at 60.
		int labelX = (((screenWidth) - (label.length() * fontCharWidth)) / 2);
		int labelY = (labelBoxY + 4);
		for(int i = 0; i < label.length(); i++)
		{
			// Each character is looked up in upper case in fontChars, and its index becomes a cell
			// on the sheet; e.g. with 10 glyphs per row, index 23 is column 3, row 2.
			int glyph = fontChars.indexOf(((label.substring(i, i + 1)).toUpperCase()));
			int glyphColumn = glyph % fontCharsPerRow;
			int glyphRow = glyph / fontCharsPerRow;
			g.drawRegion(fontImage, (glyphColumn * fontCharWidth), (glyphRow * fontCharHeight), fontCharWidth, fontCharHeight, Sprite.TRANS_NONE, (labelX + (fontCharWidth * i)), labelY, 0x14);
		}
	}
	
	public final void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		
		// Soft key 1 and '*' (code 42) act as fire; soft key 2 is mapped to '#' (35), which ends
		// the application.
		if(keyCode == leftSoftKey) { action = Canvas.FIRE; }
		if(keyCode == 42) { action = Canvas.FIRE; }
		if(keyCode == rightSoftKey) { keyCode = 35; }
		if(keyCode == 35)
		{
			// Music is stopped and the player released before destroyApp; failures are swallowed
			// so the exit still proceeds.
			if(game.muzikdurumu) { try { game.player.stop(); game.player.close(); game.player = null; game.muzikdurumu = false; } catch(Exception e){} }
			try{
				game.destroyApp(false);
				game.notifyDestroyed();
			}catch(Exception e){}
		}
		else{
			switch(action)
			{
				// Rows clamp at 2; entering the last row on column 2 pulls the column back to 1,
				// since that row has two buttons.
				case Canvas.DOWN:
					previousRow = selectedRow;
					
					selectedRow++;
					if(selectedRow > 2) { selectedRow = 2; }
					
					if(selectedRow == 0 && continueEnabled == 1 && selectedColumn > 1)
					{
						selectedColumn = 1;
					}
					
					if(selectedRow == 2 && lastRowShift > 0 && selectedColumn > 1)
					{
						selectedColumn = 1;
					}
					
					repaint();
					break;
				case Canvas.LEFT:
					previousRow = selectedRow;
					
					selectedColumn--;
					if(selectedColumn < 0) { selectedColumn = 0; }
					
					repaint();
					break;
				// Column clamps at 2, then at 1 on the two-button rows.
				case Canvas.RIGHT:
					previousRow = selectedRow;
					
					selectedColumn++;
					if(selectedColumn > 2) { selectedColumn = 2; }
					
					if(selectedRow == 0 && continueEnabled == 1 && selectedColumn > 1)
					{
						selectedColumn = 1;
					}
					if(selectedRow == 2 && lastRowShift > 0 && selectedColumn > 1)
					{
						selectedColumn = 1;
					}
					
					repaint();
					break;
				// Rows clamp at 0; entering row 0 with continueEnabled 1 caps the column at 1.
				case Canvas.UP:
					previousRow = selectedRow;
					
					selectedRow--;
					
					if(selectedRow < 0) { selectedRow = 0; }
					
					if(selectedRow == 0 && continueEnabled == 1 && selectedColumn > 1)
					{
						selectedColumn = 1;
					}
					
					repaint();
					break;
					
				// The index uses menuOffset from the last paint: 0 continues on a new GameScreen,
				// 1 starts a new game, 2, 3, 4, 6 and 7 open settings, help, about, scores and
				// records, and 5 exits. Every branch sets leaving first so hideNotify keeps the
				// music running.
				case Canvas.FIRE:
					{
						// <MENU>
						if(Math.abs((menuOffset + (selectedRow * 3) + selectedColumn)) == 0)
						{
							leaving = true;
							
							game.gameCanvas = null;
							// Continue builds a fresh GameScreen each time rather than reusing the
							// one in game.gameCanvas.
							game.gameCanvas = new GameScreen(game);
							
							game.gameCanvas.fromMenu = true;
							
							game.gameCanvas.setFullScreenMode(true);
							
							javax.microedition.lcdui.Display.getDisplay(game).setCurrent(game.gameCanvas);
							
							game.gameCanvas.init();
							
							game.gameCanvas.resumed = true;
							
							previousRow = selectedRow;
							firstDraw = true;
						}
						if(Math.abs((menuOffset + (selectedRow * 3) + selectedColumn)) == 1)
						{
							leaving = true;
							
							// Starting a new game sets game.durdurmakaydi to "0".
							game.durdurmakaydi = "0";
							game.newGameCanvas = new GameScreen(game);
							game.newGameCanvas.fromMenu = true;
							
							game.newGameCanvas.setFullScreenMode(true);
							
							javax.microedition.lcdui.Display.getDisplay(game).setCurrent(game.newGameCanvas);
							
							game.newGameCanvas.init();
							
							previousRow = selectedRow;
							firstDraw = true;
						}
						if(Math.abs((menuOffset + (selectedRow * 3) + selectedColumn)) == 2)
						{
							leaving = true;
							
							game.settingsCanvas.init();
							
							game.settingsCanvas.setFullScreenMode(true);
							
							javax.microedition.lcdui.Display.getDisplay(game).setCurrent(game.settingsCanvas);
							
							// The screen keeps continueEnabled so that it can restore the menu's
							// first-row layout when it returns, as HelpCanvas does.
							game.settingsCanvas.savedContinueEnabled = continueEnabled;
							
							previousRow = selectedRow;
							firstDraw = true;
						}
						if(Math.abs((menuOffset + (selectedRow * 3) + selectedColumn)) == 3)
						{
							leaving = true;
							
							game.helpCanvas.init();
							
							game.helpCanvas.setFullScreenMode(true);
							
							javax.microedition.lcdui.Display.getDisplay(game).setCurrent(game.helpCanvas);
							
							game.helpCanvas.savedContinueEnabled = continueEnabled;
							
							previousRow = selectedRow;
							firstDraw = true;
						}
						if(Math.abs((menuOffset + (selectedRow * 3) + selectedColumn)) == 4)
						{
							leaving = true;
							
							game.aboutCanvas.init();
							
							game.aboutCanvas.setFullScreenMode(true);
							
							javax.microedition.lcdui.Display.getDisplay(game).setCurrent(game.aboutCanvas);
							
							game.aboutCanvas.savedContinueEnabled = continueEnabled;
							
							previousRow = selectedRow;
							firstDraw = true;
						}
						if(Math.abs((menuOffset + (selectedRow * 3) + selectedColumn)) == 5)
						{
							leaving = true;
							// Exit stops and releases the player regardless of the music flag,
							// then pauses and destroys the MIDlet, ignoring errors.
							try { game.player.stop(); game.player.close(); game.player = null; } catch(Exception e){}
							game.pauseApp();
							try{
								game.destroyApp(false);
								game.notifyDestroyed();
							}
							catch(Exception e) { }
							
							firstDraw = true;
						}
						if(Math.abs((menuOffset + (selectedRow * 3) + selectedColumn)) == 6)
						{
							leaving = true;
							
							game.scoresCanvas.init();
							
							game.scoresCanvas.setFullScreenMode(true);
							
							javax.microedition.lcdui.Display.getDisplay(game).setCurrent(game.scoresCanvas);
							
							game.scoresCanvas.savedContinueEnabled = continueEnabled;
							
							game.scoresCanvas.fromMenu = true;
							
							previousRow = selectedRow;
							firstDraw = true;
						}
						if(Math.abs((menuOffset + (selectedRow * 3) + selectedColumn)) == 7)
						{
							leaving = true;
							
							game.recordsCanvas.init();
							
							game.recordsCanvas.setFullScreenMode(true);
							
							javax.microedition.lcdui.Display.getDisplay(game).setCurrent(game.recordsCanvas);
							
							game.recordsCanvas.savedContinueEnabled = continueEnabled;
							
							previousRow = selectedRow;
							firstDraw = true;
						}
						// </MENU>
					}
					break;
			}
		}
	}
	
	/**
	 * Called by a screen returning here: reloads and shows the menu, then restores the first-row
	 * layout that the screen kept; menuReset makes showNotify only resume the music.
	 */
	public final void showAgain(int savedContinueEnabled)
	{
		init();
		setFullScreenMode(true);
		Display.getDisplay(game).setCurrent(this);
		continueEnabled = savedContinueEnabled;
		menuOffset = savedContinueEnabled;
		menuReset = true;
	}
	
	// looks for the device's soft key codes by their key names
	private void detectSoftKeys() { int i; int hasName;
		
		// Fallback codes, kept when no key name matches.
		leftSoftKey = -6;
		rightSoftKey = -7;
		
		// Tries codes -127 to 126; getKeyName throws for codes the device doesn't know, which hasName
		// records. A name with SOFT and 1 sets the left key, SOFT and 2 the right; later matches
		// overwrite earlier ones.
		for(i = -127; i < 127; i++)
		{
			hasName = 1;
			try
			{
				getKeyName(i);
			}
			catch(Exception e)
			{
				hasName = 0;
			}
			if(hasName != 0 && (getKeyName(i).toUpperCase()).indexOf("SOFT") >= 0)
			{
				if((getKeyName(i)).indexOf("1") >= 0)
				{
					leftSoftKey = i;
				}
				else if((getKeyName(i)).indexOf("2") >= 0)
				{
					rightSoftKey = i;
				}
			}
		}
	}
	
	// nearest-neighbour scaling
	public static Image scaleImage(Image src, int w, int h)
	{
		int sw = src.getWidth();
		int sh = src.getHeight();
		
		// Reads the whole source as ARGB pixels with scanline length sw.
		int[] inp = new int[sw * sh];
		
		src.getRGB(inp, 0, sw, 0, 0, sw, sh);
		
		int[] out = new int[w * h];
		
		for(int y = 0; y < h; y++)
		{
			// Each target pixel copies source pixel (x * sw / w, y * sh / h), rounded down; e.g.
			// stretching 10 to 25 wide maps x = 24 to 9, so indices stay in range.
			int dy = y * sh / h;
			int yw = y * w;
			int dyw = dy * sw;
			
			for(int x = 0; x < w; x++)
			{
				int dx = x * sw / w;
				out[(yw) + (x)] = inp[(dyw) + (dx)];
			}
		}
		
		// The true flag keeps the alpha channel, so transparent source pixels stay transparent.
		return Image.createRGBImage(out, w, h, true);
	}
	
	public final void showNotify()
	{
		// After a screen has returned with menuReset set, music that stop() left in the PREFETCHED
		// state is restarted to loop forever.
		if(menuReset && game.muzikdurumu && game.player.getState() == Player.PREFETCHED) try { game.player.setLoopCount(-1); game.player.start(); } catch(Exception e){}
		
		// Otherwise, forces an image reload, restarts the paint count and resumes the music if it
		// is enabled.
		if(menuReset == false)
		{
			previousRow = selectedRow;
			reloadImages = true;
			firstDraw = true;
			drawCount = 0;
			if(game.muzikdurumu)
			{
				try
				{
					game.player.setLoopCount(-1);
					game.player.start();
					
					game.muzikdurumu = true;
				}
				catch(Exception e){}
			}
			repaint();
		}
	}
	
	public final void hideNotify()
	{
		// Music stops only when the menu is hidden without its own navigation; screens opened from
		// here keep it playing.
		if(game.muzikdurumu)
		{
			if(leaving == false)
			{
				try { game.player.stop(); }
				catch(Exception e){}
			}
		}
		// Drops every image; paint needs reloadImages set again before it draws, which init and
		// showNotify do.
		backgroundImage = null;
		bottomBarImage = null;
		weaponImage = null;
		buttonImages[0] = null;
		buttonImages[1] = null;
		buttonImages[2] = null;
		selectedButtonImages[0] = null;
		selectedButtonImages[1] = null;
		selectedButtonImages[2] = null;
		weaponImage = null;
		fontImage = null;
		leaving = false;
	}
}
