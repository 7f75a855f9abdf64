/*
 * Draws and runs a full-screen menu. paint and keyPressed check its modes in the same order: a
 * splash image, a scrolling text page, then either the item list or a three-line message. Choosing
 * an item starts or resumes play, loads or saves through RpgCanvas, shows help or about text from
 * GameMidlet, or exits. Setting textBody through showText switches to text mode. previousScreen
 * decides whether the first item resumes a screen and whether saving is allowed. paint computes
 * fitsOnScreen, which keyPressed then uses to decide whether scrolling continues.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas {

	/**
	 * Screen to return to; when null, the first item starts a new game and saving stays disabled.
	 */
	Displayable previousScreen;

	static Font menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	static Image cursorImage;
	static public Image splashImage;

	static public Image backgroundImage;

	static int levelOffset;

	String[] menuItems = { "开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序" };
	static String saveCodePrefix;

	int selectedIndex;
	/**
	 * Menu index skipped by navigation and greyed in paint; -1 disables none.
	 */
	int disabledIndex = -1;

	boolean showMessage = false;
	String messageLine1;
	String messageLine2;
	String messageLine3;

	String textBody;

	Displayable textReturnScreen;
	int scrollOffset;

	boolean fitsOnScreen;

	/**
	 * Multiplied by 4000 and added into the save code.
	 */
	static byte saveSalt;

	static public MenuCanvas instance;

	public MenuCanvas() {

		instance = this;
	}

	public void showText(String text, Displayable returnScreen) {

		textBody = text;
		textReturnScreen = returnScreen;
		scrollOffset = 0;

		repaint();
	}

	void showSaveCode() {

		// Encode the current progress into a numeric code for use in the sequel
		long code = (GameMidlet.instance.world.level[0] - 10);
		// Level values are clamped to 0 to 19 before encoding.
		if (code < 0) {
			code = 0;
		}

		if (code > 19) {
			code = 19;
		}

		int z = GameMidlet.instance.world.equipment[0][1] - 4;
		int x = GameMidlet.instance.world.equipment[0][0];

		if (z < 0) {
			z = 0;
		}
		if (x < 0) {
			x = 0;
		}

		// Example: level 15, equipment[0][1] 6 and equipment[0][0] 1 give 5 + 2*20 + 1*60 = 105,
		// then 505 after the z*200 term.
		code += z * 20 + x * 60;

		if (z < 0) {
			z = 0;
		}

		code += z * 200;

		code += saveSalt * 4000;

		// With code 505 this adds (505 % 100) * 100000 = 500000, giving 500505 before the XOR.
		code += (((int) code) % 100) * 100000L;
		code ^= 0xf0f0L;

		// The time term adds 0 to 54 multiples of 0x1010101, so the same progress can yield
		// different codes.
		code += ((int) (System.currentTimeMillis() / 100 % 55)) * 0x1010101;

		// The prefix comes from texts[3] in startApp. Paint only draws lines that end in '\n' and drops
		// the character before each '\n', so every line, the code's too, ends in a space.
		String text = new StringBuffer().append(saveCodePrefix).append(code).append(" \n \n请保存下来以便 \n在下一部中使用 \n \n").toString();

		showText(text, null);
	}

	public void keyPressed(int keyCode) {

		int keyClass = GameMidlet.mapSoftKey(keyCode);

		// Key handling runs in priority order: any key dismisses a splash or message, then fire
		// and back act, then up and down move.
		if (GameMidlet.loading) {
			return;
		}

		if (null != splashImage) {

			splashImage = null;
			repaint();
			System.gc();
			return;
		}

		if (showMessage) {
			showMessage = false;
			repaint();
			return;
		}

		// Fire activates the selected item in list mode but only scrolls forward in text mode, and
		// only while the page overflows.
		if (1 == keyClass) {

			if (null == textBody) {
				activateItem(selectedIndex);
			} else {
				if (!fitsOnScreen) {
					scrollOffset++;
				}
			}
			repaint();
			return;
		}

		if (3 == keyClass) {

			if (null != textBody) {
				textBody = null;
				if (null != textReturnScreen) {
					RpgCanvas.display.setCurrent(textReturnScreen);
				} else {
					repaint();
				}
			} else {
				if (null != previousScreen) {
					System.gc();
					RpgCanvas.display.setCurrent(previousScreen);
				}
			}
		}

		int key = getGameAction(keyCode);

		if (Canvas.UP == key) {
			if (null == textBody) {
				selectedIndex--;
			}
			// Skips the disabled entry and wraps; with disabledIndex 2, UP from 3 lands on 1, and
			// UP from 0 wraps to 5.
			if (selectedIndex == disabledIndex) {
				selectedIndex--;
			}

			if (selectedIndex < 0) {
				selectedIndex = menuItems.length - 1;
			}

			if (selectedIndex == disabledIndex) {
				selectedIndex--;
			}

			// In text mode selectedIndex stays put and only the scroll position moves.
			if (scrollOffset > 0) {
				scrollOffset--;
			}

		} else if (Canvas.DOWN == key) {
			if (null == textBody) {
				selectedIndex++;
			}
			if (selectedIndex == disabledIndex) {
				selectedIndex++;
			}

			if (selectedIndex > menuItems.length - 1) {
				selectedIndex = 0;
			}

			if (selectedIndex == disabledIndex) {
				selectedIndex++;
			}

			// fitsOnScreen comes from the last paint, so scrolling stops once six or fewer lines
			// remain from the current offset.
			if (!fitsOnScreen) {
				scrollOffset++;
			}
		}

		repaint();
	}

	protected void activateItem(int index) {

		if (selectedIndex == 0) {
			if (null == previousScreen) {

				// A new game resets both level values and the player stats before showing the
				// intro text over the world screen.
				GameMidlet.instance.world.level[0] = 1;
				GameMidlet.instance.world.level[1] = 1;

				GameMidlet.instance.world.initPlayerStats();

				GameMidlet.instance.world.clearObjects();
				GameMidlet.instance.world.startGame();

				showText(GameMidlet.introText, (GameMidlet.instance.world));
			} else {
				RpgCanvas.display.setCurrent(previousScreen);
			}
		}

		if (selectedIndex == 1) {

			if (RpgCanvas.instance.loadGame()) {
				RpgCanvas gs = null;
				if (null == previousScreen) {
					gs = GameMidlet.instance.world;
				} else {
					gs = (RpgCanvas) previousScreen;
				}

				// loadMap is bracketed by saving and restoring these three fields, so the map's
				// entry point does not overwrite the loaded ones.
				short x = gs.cameraX, y = gs.cameraY, z = gs.facing;

				gs.loadMap(gs.stageId);

				gs.refreshObjects();

				gs.cameraX = x;
				gs.cameraY = y;
				gs.facing = z;

				RpgCanvas.display.setCurrent(gs);
			} else {
				showMessage = true;
				messageLine1 = "没有可用的记录！";
				messageLine2 = "";
				messageLine3 = "";

				repaint();
				// serviceRepaints forces the message to be drawn before this method returns.
				serviceRepaints();
			}
		}

		if (selectedIndex == 2) {
			// Saving needs a running game, so it does nothing without previousScreen.
			if (null != previousScreen) {

				showMessage = true;

				if (RpgCanvas.instance.saveGame()) {
					messageLine1 = "保存成功！";
					messageLine2 = "";
					messageLine3 = "";
				} else {
					messageLine1 = "存储空间不足！";
					messageLine2 = "请释放存储空间";
					messageLine3 = "并重新启动手机";
				}

				repaint();
				serviceRepaints();
			}
		}

		if (selectedIndex == 3) {
			showText(GameMidlet.helpText, null);
		}

		if (selectedIndex == 4) {
			showText(GameMidlet.aboutText, null);
		}

		if (selectedIndex == 5) {
			GameMidlet.instance.destroyApp(false);
			GameMidlet.instance.notifyDestroyed();
		}
	}

	protected final void showNotify() {
		System.gc();
		showMessage = false;
	}

	/**
	 * Returns boxed values in a fixed order (spacing, offset, item height, box height), which
	 * paint reads back by position.
	 */
	public Vector getLayoutValues() {

		int spacing = 20;
		int offset = 10;
		int menuItemHeight = 18;
		int menuItemBoxHeight = 16;

		Vector result = new Vector();
		result.addElement(new Integer(spacing));
		result.addElement(new Integer(offset));
		result.addElement(new Integer(menuItemHeight));
		result.addElement(new Integer(menuItemBoxHeight));

		return result;
	}

	public void paint(Graphics gr) {

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		gr.setFont(font);

		if (null != splashImage) {
			gr.setColor(0x00FFFFFF);
			gr.fillRect(0, 0, getWidth(), getHeight());
			gr.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}

		if (null == backgroundImage) {
			// Loaded once, on the first paint after the splash; chunk 2 is not freed by loadImage,
			// so it can be decoded again.
			cursorImage = GameMidlet.loadImage(14);
			backgroundImage = GameMidlet.loadPatchedImage(2, 255);
		}

		gr.setColor(0xAE, 0x9F, 0x6F);
		gr.fillRect(0, 0, getWidth(), getHeight());

		// Draws 16-pixel-wide, 9-pixel-high strips along the top and bottom edges, taken from the
		// image at offset 48,48.
		for (int i = 0; i < getWidth() / 16 + 1; i++) {
			gr.setClip(i * 16, 0, 16, 9);
			gr.drawImage(backgroundImage, i * 16 - 48, 0 - 48, Graphics.TOP | Graphics.LEFT);

			gr.setClip(i * 16, getHeight() - 8, 16, 9);
			gr.drawImage(backgroundImage, i * 16 - 48, getHeight() - 7 - 48, Graphics.TOP | Graphics.LEFT);

			gr.setClip(0, 0, getWidth(), getHeight());
		}

		if (null != textBody) {

			gr.setColor(0x00FFFFFF);

			gr.setFont(menuFont);

			// The clip keeps text out of the 12-pixel borders, and each line is placed at 12 +
			// line * (font height + 6).
			gr.setClip(0, 12, getWidth(), getHeight() - 24);

			int start = 0;
			int end = textBody.indexOf('\n', start);

			int l = 0;
			int y = 0;
			// The loop also ends at an empty line (two newlines in a row) or when no newline
			// follows, so text after the last newline is never shown.
			while (end > start) {
				if (l >= scrollOffset) {
					if (end - start == 1) {
						gr.drawString(" ", 12, 12 + y * (menuFont.getHeight() + 6), Graphics.TOP | Graphics.LEFT);
					} else {
						gr.drawSubstring(textBody, start, end - start - 1
								, 12, 12 + y * (menuFont.getHeight() + 6), Graphics.TOP | Graphics.LEFT);
					}
					y++;
				}

				start = end + 1;

				end = textBody.indexOf('\n', start);

				l++;
			}

			// y counts only the lines drawn from scrollOffset on, so more than six visible lines
			// means the page still overflows.
			if (y > 6) {
				fitsOnScreen = false;
			} else {
				fitsOnScreen = true;
			}

			gr.setClip(0, 0, getWidth(), getHeight());

			return;
		}

		if (!showMessage) {

			Vector layout = getLayoutValues();

			int spacing = ((Integer) layout.elementAt(0)).intValue();
			int offset = ((Integer) layout.elementAt(1)).intValue();
			int menuItemHeight = ((Integer) layout.elementAt(2)).intValue();
			int menuItemBoxHeight = ((Integer) layout.elementAt(3)).intValue();

			for (int i = 0; i < menuItems.length; i++) {

				if (i == disabledIndex) {
					gr.setColor(0x98, 0xA1, 0x9C);
				} else {
					gr.setColor(0x6E, 0x57, 0x36);
				}

				// Item i sits at y = 10 + i*18; item 2 is at 46, with a 16-pixel-high box between
				// x 20 and width minus 20.
				gr.fillRect(spacing, offset + i * menuItemHeight, getWidth() - 2 * spacing, menuItemBoxHeight);

				gr.setColor(0x00);
				gr.drawRect(spacing, offset + i * menuItemHeight, getWidth() - 2 * spacing, menuItemBoxHeight);

				gr.setColor(0x00FFFFFF);
				gr.drawString(menuItems[i], spacing + 18, offset + i * menuItemHeight + 2
						, Graphics.TOP | Graphics.LEFT);
			}

			// The cursor image is clipped to 16x9 and drawn at the left edge of the selected box.
			gr.setClip(spacing, offset + selectedIndex * menuItemHeight + 2, 16, 9);
			gr.drawImage(cursorImage, spacing, offset + selectedIndex * menuItemHeight + 2
					, Graphics.TOP | Graphics.LEFT);

		} else {

			gr.setColor(0x00FFFFFF);
			// Lines are centred using the system font set at the top of paint, at y 35, 55, 75 and
			// the prompt at 95.
			gr.drawString(messageLine1, (getWidth() - font.stringWidth(messageLine1)) / 2, 35
					, Graphics.TOP | Graphics.LEFT);
			gr.drawString(messageLine2, (getWidth() - font.stringWidth(messageLine2)) / 2, 55
					, Graphics.TOP | Graphics.LEFT);
			gr.drawString(messageLine3, (getWidth() - font.stringWidth(messageLine3)) / 2, 75
					, Graphics.TOP | Graphics.LEFT);

			String pressToReturn = "请按任意键返回";
			gr.drawString(pressToReturn, (getWidth() - font.stringWidth(pressToReturn)) / 2, 95
					, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void refreshStartLabel() {

		// Continuing a game enables every item, while a new session disables the save item at
		// index 2.
		if (null != previousScreen) {
			menuItems[0] = "继续游戏";
			disabledIndex = -1;
		} else {
			menuItems[0] = "开始游戏";
			disabledIndex = 2;
		}
	}
}
