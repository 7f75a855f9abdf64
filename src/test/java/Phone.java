import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet once in MicroEmulator's Headless runtime (memory record store)
 * and drives its screens. The game screen's own frame loop is stopped, as when it is hidden, and
 * frames are painted here into an off-screen image, so that every step is in the test's hands.
 */
class Phone {

    static final int CONFIRM = -5;
    static final int BACK = -6;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    static RpgCanvas world;
    static Image screen;
    /** The menu that startApp showed. */
    static MenuCanvas firstMenu;

    static synchronized void start() {
        if (GameMidlet.instance == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMidlet"});
            firstMenu = menu();
            // The first key closes the splash.
            firstMenu.keyPressed(CONFIRM);
        }
        world = GameMidlet.instance.world;
        screen = Image.createImage(240, 320);
    }

    static Displayable current() {
        return Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    static MenuCanvas menu() {
        return (MenuCanvas) current();
    }

    /** Paints n frames of the game screen, as its frame loop does. */
    static void frames(int n) {
        world.hideNotify();
        world.serviceRepaints();
        for (int i = 0; i < n; i++) {
            world.paint(screen.getGraphics());
        }
    }

    /** A key pressed and released between two frames, then the frame that reads it. */
    static void tap(int key) {
        world.keyPressed(key);
        world.keyReleased(key);
        frames(1);
    }

    static void tap(int key, int times) {
        for (int i = 0; i < times; i++) {
            tap(key);
        }
    }

    /** From any screen: a fresh menu, 开始游戏, the intro text closed, and the prologue played to stage 0. */
    static void newGame() {
        start();
        GameMidlet.instance.returnToMenu();
        menu().keyPressed(BACK);
        menu().keyPressed(CONFIRM);
        menu().keyPressed(BACK);
        // The caption runs 26 frames, the dialogue turns its page, the door wipes for 7.
        frames(30);
        tap(CONFIRM);
        frames(10);
    }

    /** The type of the object on top of the game screen, -1 for none. */
    static int top() {
        return world.getTopObjectType();
    }
}
