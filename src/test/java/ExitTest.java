/*
 * Checks that the exit command ends the MIDlet in the emulator and leaves the canvas without an
 * animation thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        RaceCanvas c = Phone.start();
        Phone.command(c.cmdExit);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(c.animThread);
    }
}
