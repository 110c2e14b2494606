import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InterpreterTest {
    @Test
    public void slotsAndArithmetic() throws Exception {
        // slot 1 = 5, +3, -10, read; 7+5 7-9 7*5 17/5 17%5; |-4| max min; 0 positive?; random 4..4;
        // a^b^c into slots 2-4, moved up to 3-5, slots 3 and 5 read
        Phone.start("9 1\n#\n2 35 -20 110 -700 120 -700 10 -700 90 -700 100 -700 240 -700 250 -700 530 -700 "
                + "390 -700 410 -700 420 -700 500 -700 510 -700 -520 -710 10 -700 10 -700\n#\n"
                + "1 1 5 1 3 ~ 1 10 ~ 1 ~ 7 5 ~ 7 9 ~ 7 5 ~ 17 5 ~ 17 5 ~ -4 ~ 3 9 ~ 3 9 ~ 0 ~ 4 4 ~ 2 a^b^c 2 4 3 3 ~ 5 ~\n");
        String out = Phone.waitFor("~shw: c\n");
        assertTrue(out, out.contains("~shw: 8\n~shw: -2\n~shw: -2\n~shw: 12\n~shw: -2\n~shw: 35\n~shw: 3\n~shw: 2\n"
                + "~shw: 4\n~shw: 9\n~shw: 3\n~shw: 1\n~shw: 4\n~shw: a\n~shw: c\n"));
    }

    @Test
    public void stringsIdAndChecksum() throws Exception {
        // ab+cd; field 2 of a-b-c; length; hello 2..4; XY over abcdef at 3; b vs a; min of b,a and b,b;
        // space # ~ and empty joined; id; checksum of 1
        Phone.start("1 1\n#\n2 30 280 -700 310 -700 320 -700 130 -700 290 -700 260 -700 270 -700 270 -700 "
                + "620 610 280 630 280 330 280 -700 750 -700 760 -700\n#\n"
                + "1 ab cd ~ a-b-c 2 ~ hello ~ hello 2 4 ~ abcdef XY 3 ~ b a ~ b a ~ b b ~ ~ ~ ~ ~ ~ ~ ~ ~ 1 ~\n");
        String out = Phone.waitFor("~shw: 15179\n");
        assertTrue(out, out.contains("~shw: abcd\n~shw: b\n~shw: 5\n~shw: ell\n~shw: abXYef\n~shw: 1\n~shw: a\n~shw: b\n"
                + "~shw: # ~\n"));
        assertTrue(out, out.matches("(?s).*~shw: [1-9][0-9]{6}\n~shw: 15179\n"));
    }

    @Test
    public void callsBranchesLoopsAndEmptyResults() throws Exception {
        // call 2; if 1 / if 0; then-else both ways; count slot 1 down from 2 in entry 4; 2+3 and 4+4
        // with the five empty results between and after them, all joined; an unknown command
        Phone.start("1 1\n#\n5 28 29 30 32 -70 -480 -480 -490 -490 -20 -540 90 300 90 450 650 690 640 280 280 280 280 280 280 "
                + "-700 -999 -700 -700 -700 120 -700\n#\n"
                + "4 43 44 45 2 2 1 2 0 3 2 1 3 2 0 1 2 4 1 2 3 x 4 4 x 1 x x ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ x end two three 1 1 ~\n");
        String out = Phone.waitFor("~shw: end\n");
        assertTrue(out, out.contains("~shw: two\n~shw: two\n~shw: three\n~shw: two\n~shw: 1\n~shw: 0\n~shw: 58\n"
                + "command 999 doesn't exist\n~shw: end\n"));
    }

    @Test
    public void theTimerRunsItsEntryUntilItIsCancelled() throws Exception {
        // entry 1 cancels before any timer exists and goes on; entry 2 counts slot 1 down from 3
        // every 10 ms; at 0 it runs entry 3, which cancels
        Phone.start("1 1\n#\n4 7 13 14 -600 -20 -590 -120 10 -700 10 500 -480 -600\n#\n3 8 16 1 3 2 10 10 1 1 1 ~ 1 ~ 3 ~ ~\n");
        String out = Phone.waitFor("~shw: 2\n~shw: 1\n~shw: 0\n");
        Thread.sleep(200);
        assertFalse(out, Phone.waitFor("~shw: 0\n").contains("~shw: -1"));
    }

    @Test
    public void aSavedRecordIsStillThereAfterARestart() throws Exception {
        String name = "save" + System.currentTimeMillis();
        Phone.start("1 1\n#\n2 7 570 -700 -550 -580 -700\n#\n1 " + name + " ~ hp 12 saved\n", "--rms", "file");
        Phone.waitFor("~shw: 0\n~shw: saved\n");
        Phone.start("1 1\n#\n2 6 570 -700 560 -700\n#\n1 " + name + " ~ hp ~\n", "--rms", "file");
        Phone.waitFor("~shw: 1\n~shw: 12\n");
    }

    @Test
    public void aMidiResourcePlaysAndTheSoundModeIsSet() throws Exception {
        Phone.start("1 1\n#\n2 7 740 -700 -730 -670 -700\n#\n1 ~ /tune.mid 1 after\n");
        // media is supported, and playing reaches no exception to the script: its entry goes on
        Phone.waitFor("~shw: 1\n~shw: after\n");
        assertEquals(1, EventBus.getInstance().runner.soundMode);
        assertEquals(1, Editor.getInstance().soundMode);
    }
}
