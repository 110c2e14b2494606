import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertTrue;

public class KeysAndExitTest {
    @Test
    public void aKeyPressRunsTheResumeEntryWhichSeesItsCodeOnce() throws Exception {
        // entry 2 prints the wait code, then checks for 53 twice
        Phone.start("1 1\n#\n3 5 11 -660 -700 140 -700 40 -700 40 -700\n#\n2 4 2 ready ~ 53 ~ 53 ~\n");
        Phone.waitFor("~shw: ready");
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(53);
        Phone.waitFor("~shw: 53\n~shw: 1\n~shw: 0\n");
    }

    @Test
    public void theShippedScriptEndsTheMidletOnAKeyPress() throws Exception {
        Phone.start(null);
        // the title is drawn and the resume entry set before a key can end the game
        for (int i = 0; i < 200 && EventBus.getInstance().runner.resumeAddress == 0; i++) Thread.sleep(50);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++) Thread.sleep(50);
        // notifyDestroyed hands the phone back to MicroEmulator's launcher
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
