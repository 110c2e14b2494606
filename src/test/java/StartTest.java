import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void theMidletShowsItsScreenAndRunsTheReadmeExample() throws Exception {
        Phone.start("10 1\n#\n2 5 -20 10 -700\n#\n1 1 Hello 1 ~\n");
        Phone.waitFor("~shw: Hello");
        EventBus bus = EventBus.getInstance();
        assertSame(bus, Display.getDisplay(bus.screen).getCurrent());
        // paint shows the runner's back buffer
        bus.runner.graphics.fillRect(0, 0, 5, 5);
        Image shown = Image.createImage(10, 10);
        bus.paint(shown.getGraphics());
        int[] pixels = new int[2];
        shown.getRGB(pixels, 0, 2, 4, 0, 2, 1);
        assertEquals(0, pixels[0] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[1] & 0xFFFFFF);
    }

    @Test
    public void argumentsComeFromParametersOrTheStackAndNegativeCodesDiscardTheirResult() throws Exception {
        // 3-7 with both from the stack, 3 left under a discarded 10, 14-1 with the first from the stack
        Phone.start("1 1\n#\n3 15 17 90 90 100 -700 90 -90 -700 90 100 -700 -70 -700 -250 -700\n#\n"
                + "2 21 1 2 3 4 ~ ~ ~ 1 2 5 5 ~ 10 4 ~ 1 ~ 2 after 1 0 unreached\n");
        String out = Phone.waitFor("~shw: after");
        assertTrue(out, out.contains("~shw: -4\n~shw: 3\n~shw: 13\n"));
        // an exception ends only its own entry, reported with that entry and the command
        assertTrue(out, out.contains("#-Programm_exe_Exc java.lang.ArithmeticException: / by zero   addr = 2  com = 250"));
        assertFalse(out, out.contains("unreached"));
    }

    @Test
    public void autoPlayRestartsFromTheStartEntryOnlyWhenOn() throws Exception {
        // entry 1 turns auto-play off and asks for a restart; a key press turns it on and asks again
        Phone.start("1 1\n#\n3 7 9 -680 -150 -700 -660 -680 -150\n#\n2 5 0 go 2 1 ~\n");
        Phone.waitFor("~shw: go");
        EventBus.getInstance().runner.setWait(53);
        String out = Phone.waitFor("~shw: go\n~shw: go\n");
        Thread.sleep(300);
        assertEquals(out, Phone.waitFor("~shw: go"));
    }
}
