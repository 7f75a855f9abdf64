/*
 * Checks the state right after the MIDlet starts and after a new game plays through its prologue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTheMenuWithItsSixEntries() {
        Phone.start();
        MenuCanvas menu = Phone.firstMenu;
        // Phone.start has already pressed one key to close the splash, so loading has ended and
        // the splash image field is cleared.
        assertFalse(GameMidlet.loading);
        assertEquals(null, MenuCanvas.splashImage);
        assertArrayEquals(new String[] {"开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序"}, menu.menuItems);
        // Entry 2, 保存进度, is greyed while no game is running.
        assertEquals(2, menu.disabledIndex);
    }

    @Test
    public void newGameLeavesThePrologueForStageZero() {
        Phone.newGame();
        assertSame(Phone.world, Phone.current());
        assertFalse(Phone.current() instanceof Alert);
        assertEquals(0, Phone.world.stageId);
        // -1 means no object is on top once the prologue ends.
        assertEquals(-1, Phone.top());
        assertEquals(48, Phone.world.playerX);
        assertEquals(48, Phone.world.playerY);
    }
}
