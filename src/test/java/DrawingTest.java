import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DrawingTest {
    private static final int RED = 0xFC0000, GREEN = 0x00FC00, BLUE = 0x0000FC, WHITE = 0xFFFFFF;

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        EventBus.getInstance().runner.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The lowest row with a black pixel in columns x to x+55, or -1. */
    private static int lowestInk(int x) {
        Image buffer = EventBus.getInstance().runner.backBuffer;
        int[] rgb = new int[56 * buffer.getHeight()];
        buffer.getRGB(rgb, 0, 56, x, 0, 56, buffer.getHeight());
        int lowest = -1;
        for (int i = 0; i < rgb.length; i++) if ((rgb[i] & 0xFFFFFF) == 0) lowest = i / 56;
        return lowest;
    }

    @Test
    public void aRectangleIsFilledInTheColourOfCommand80() throws Exception {
        Phone.start("1 1\n#\n2 7 -80 -50 -60 -180 -700\n#\n1 900 10 10 30 20 done\n");
        Phone.waitFor("~shw: done");
        assertEquals(RED, pixel(20, 15));
        assertEquals(WHITE, pixel(35, 15));
    }

    @Test
    public void shapesAndTextStartFromTheCornersTheCommandsLeave() throws Exception {
        // green box and one relative to its corner, a line; a blue box with a red ellipse in it;
        // a bold large W anchored by its bottom right corner; then the screen's width and height
        Phone.start("1 1\n#\n2 29 -80 -50 -60 -180 -200 -50 -60 -160 -80 -50 -60 -180 -80 -50 -60 -230 "
                + "-80 -370 -360 -380 -50 -60 -210 350 -700 340 -700\n#\n"
                + "1 090 10 10 30 20 10 10 60 10 80 10 009 100 40 140 80 900 100 40 0 000 b l rb 170 150 W ~ ~\n");
        EventBus bus = EventBus.getInstance();
        Phone.waitFor("~shw: " + bus.getWidth() + "\n~shw: " + bus.getHeight() + "\n");
        assertEquals(GREEN, pixel(35, 25));
        assertEquals(WHITE, pixel(35, 15));
        assertEquals(GREEN, pixel(70, 10));
        assertEquals(RED, pixel(120, 60));
        assertEquals(BLUE, pixel(101, 41));
        boolean inkLeftOfCorner = false, inkBeyondCorner = false;
        for (int y = 120; y < 160; y++) {
            for (int x = 140; x < 176; x++) {
                if (pixel(x, y) == 0 && x < 170 && y < 150) inkLeftOfCorner = true;
                if (pixel(x, y) == 0 && (x > 170 || y > 150)) inkBeyondCorner = true;
            }
        }
        assertTrue(inkLeftOfCorner && !inkBeyondCorner);
    }

    @Test
    public void aPictureFromTheResourcesAndAClipOfItAreDrawnWhereAsked() throws Exception {
        // the 4x4 blue /pic.png at 5,5, then the clip of 5,5 to 9,9 at 50,50
        Phone.start("1 1\n#\n2 8 -30 -50 -60 -400 -430 -700\n#\n1 /pic.png 5 5 5 5 9 9 50 50 done\n");
        String out = Phone.waitFor("~shw: done");
        assertEquals(out, 0x0000FF, pixel(8, 8));
        assertEquals(WHITE, pixel(9, 9));
        assertEquals(0x0000FF, pixel(50, 50));
        assertEquals(WHITE, pixel(54, 54));
    }

    @Test
    public void wrappedTextScrollsDownAndBackUp() throws Exception {
        // three boxes of the same text, drawn black: all of it; scrolled down 1; scrolled down to
        // the last line and up 1. What is drawn near white (999) before scrolling is not ink here.
        String text = "MMMMMMMMMMMMMMMMMMMM";
        Phone.start("1 1\n#\n2 17 -50 -60 -440 -50 -80 -440 -80 -470 -50 -80 -440 -470 -80 -460 -700\n#\n"
                + "1 0 0 40 200 " + text + " 60 999 40 200 " + text + " 000 1 120 999 40 200 " + text + " 99 000 1 done\n");
        Phone.waitFor("~shw: done");
        int h = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        int lines = lowestInk(0) / h + 1;
        assertTrue(lines >= 3);
        assertEquals(lines - 1, lowestInk(60) / h + 1);
        assertEquals(2, lowestInk(120) / h + 1);
    }
}
