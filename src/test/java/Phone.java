import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet once in MicroEmulator's Headless runtime (memory record store)
 * and drives its screens on the phone's event thread, as the phone delivers keys and paints. The
 * game screen's own frame loop is stopped, as when it is hidden, and its frames are painted here
 * into an off-screen image, so that every frame is in the test's hands.
 */
class Phone {

    static final int CONFIRM = -5;
    static final int BACK = -6;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    static Display display;
    static RpgCanvas world;
    static Image screen;
    /** The menu that startApp showed. */
    static MenuCanvas firstMenu;

    static synchronized void start() {
        if (GameMidlet.instance == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMidlet"});
            display = Display.getDisplay(GameMidlet.instance);
            world = GameMidlet.instance.world;
            screen = Image.createImage(240, 320);
            firstMenu = menu();
            // The first key closes the splash.
            menuKey(CONFIRM);
        }
    }

    /** Runs the action on the phone's event thread, then lets the events it queued run too. */
    static void onPhone(Runnable action) {
        run(action);
        run(() -> { });
        if (world.running) {
            // The game screen was shown: stop its frame loop and let its last repaint pass.
            run(() -> world.hideNotify());
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            run(() -> { });
        }
    }

    private static void run(Runnable action) {
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the phone's event thread did not answer");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static Displayable current() {
        return display.getCurrent();
    }

    static MenuCanvas menu() {
        return (MenuCanvas) current();
    }

    /** Presses a key on the menu, which paints itself after each key. */
    static MenuCanvas menuKey(int key) {
        MenuCanvas menu = menu();
        onPhone(() -> {
            menu.keyPressed(key);
            menu.paint(screen.getGraphics());
        });
        return menu;
    }

    /** A fresh menu with no game behind it, as after the end of a game, its code text closed. */
    static MenuCanvas freshMenu() {
        start();
        onPhone(() -> GameMidlet.instance.returnToMenu());
        return menuKey(BACK);
    }

    /** Paints n frames of the game screen, as its frame loop does. */
    static void frames(int n) {
        onPhone(() -> {
            for (int i = 0; i < n; i++) {
                world.paint(screen.getGraphics());
            }
        });
    }

    /** A key pressed and released between two frames, then the frame that reads it. */
    static void tap(int key) {
        onPhone(() -> {
            world.keyPressed(key);
            world.keyReleased(key);
            world.paint(screen.getGraphics());
        });
    }

    /** A touch pressed and released at one point, then the frame that reads it. */
    static void touch(int x, int y) {
        onPhone(() -> {
            world.pointerPressed(x, y);
            world.pointerReleased(x, y);
            world.paint(screen.getGraphics());
        });
    }

    static void tap(int key, int times) {
        for (int i = 0; i < times; i++) {
            tap(key);
        }
    }

    /** From any screen: a fresh menu, 开始游戏, the intro text closed, and the prologue played to stage 0. */
    static void newGame() {
        freshMenu();
        menuKey(CONFIRM);
        menuKey(BACK);
        // The caption runs 26 frames, the dialogue turns its page, the door wipes for 7.
        frames(30);
        tap(CONFIRM);
        frames(10);
    }

    /** In 侯府后园: the merchant stands at tile (18, 4); one step down, along row 5, then up into him. */
    static void walkToTheMerchant() {
        tap(DOWN);
        tap(RIGHT, 30);
        tap(UP);
    }

    /**
     * In 侯府后园: down to row 11, along it, then down into the battle below: the wolf after 6 steps,
     * the bandits after 14. Returns the battle.
     */
    static byte[] meetBattle(int rightSteps) {
        tap(DOWN, 14);
        tap(RIGHT, rightSteps);
        tap(DOWN);
        return world.getTopObject();
    }

    /** The type of the object on top of the game screen, -1 for none. */
    static int top() {
        return world.getTopObjectType();
    }
}
