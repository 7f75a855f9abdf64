import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Its own class: surefire gives each test class a JVM of its own, and exiting ends this one's MIDlet. */
public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() {
        MenuCanvas menu = Phone.freshMenu();
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        Phone.menuKey(Phone.UP);
        assertEquals(5, menu.selectedIndex);
        // The MIDlet's event queue ends with it, so the key is not waited for.
        Phone.display.callSerially(() -> menu.keyPressed(Phone.CONFIRM));
        long end = System.currentTimeMillis() + 10000;
        while (running == MIDletBridge.getCurrentMIDlet() && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertTrue(running != MIDletBridge.getCurrentMIDlet());
    }
}
