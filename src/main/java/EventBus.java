import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's screen. It loads the script named by Editor.startScript (format in the README),
 * draws what its runner dispatches and hands key presses to the runner.
 */
public class EventBus extends Canvas {
    public EventBus(Triplex midlet) {
        screen = midlet;
        instance = this;
        Editor editor = new Editor("", 0);
        try {
            Vector[] parts = readScript("/" + editor.startScript);
            int[] addresses = new int[parts[1].size()];
            String[] parameters = new String[parts[2].size()];
            for (int i = 0; i < addresses.length; i++) addresses[i] = Integer.parseInt((String) parts[1].elementAt(i));
            for (int i = 0; i < parameters.length; i++) {
                // A lone ~ is a null parameter: the command takes that value from the stack.
                if (!parts[2].elementAt(i).equals("~")) parameters[i] = (String) parts[2].elementAt(i);
            }
            runner = new ScriptRunner(addresses, parameters, editor.startScript, Integer.parseInt((String) parts[0].elementAt(0)), 0, Integer.parseInt((String) parts[0].elementAt(1)), editor.label);
        } catch (Exception e) {
            System.out.println("EventBus_constructor_Exc " + e.toString());
        }
    }

    public static EventBus getInstance() {
        return instance;
    }

    /** Splits the script's whitespace-separated tokens into its three parts, divided by a lone #. */
    private Vector[] readScript(String name) throws Exception {
        Reader in = new InputStreamReader(getClass().getResourceAsStream(name), "UTF-8");
        Vector[] parts = { new Vector(), new Vector(), new Vector() };
        int part = 0;
        StringBuffer token = new StringBuffer();
        int c;
        do {
            c = in.read();
            if (c > ' ') {
                token.append((char) c);
            } else if (token.length() > 0) {
                if (token.toString().equals("#")) part++;
                else parts[part].addElement(token.toString());
                token.setLength(0);
            }
        } while (c != -1);
        in.close();
        return parts;
    }

    public void startPlayback(ScriptRunner r) {
        new Thread(r).start();
    }

    /** Draws into the runner's back buffer in the colour of its last command 80, then repaints. */
    public void dispatch(ScriptRunner r, String code) {
        Graphics g = r.graphics;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, r.fontStyle, r.fontSize);
        int x = Math.min(r.offsetX, r.drawX);
        int y = Math.min(r.offsetY, r.drawY);
        int w = Math.abs(r.drawX - r.offsetX);
        int h = Math.abs(r.drawY - r.offsetY);
        g.setColor(r.color);
        g.setFont(font);
        if (code.equals("pdl")) g.drawLine(r.offsetX, r.offsetY, r.drawX, r.drawY);
        if (code.equals("pdr")) g.drawRect(x, y, w, h);
        if (code.equals("pfr")) g.fillRect(x, y, w, h);
        if (code.equals("pdc")) g.drawArc(x, y, w, h, 0, 360);
        if (code.equals("pfc")) g.fillArc(x, y, w, h, 0, 360);
        if (code.equals("pds")) g.drawString(r.text, r.offsetX, r.offsetY, r.anchor);
        if (code.equals("pnp")) g.drawImage(r.currentImage, r.drawX, r.drawY, r.anchor);
        if (code.equals("lss")) {
            for (int i = r.scrollLine; i < Math.min(r.wrappedLines.size(), r.scrollLine + r.linesPerPage); i++) {
                g.drawString((String) r.wrappedLines.elementAt(i), r.offsetX, r.offsetY + (i - r.scrollLine) * font.getHeight(), r.anchor);
            }
        }
        repaint();
    }

    protected void paint(Graphics g) {
        g.drawImage(runner.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** The key code, as the device gives it, becomes the runner's wait code. */
    protected void keyPressed(int keyCode) {
        runner.setWait(keyCode);
    }

    public Triplex screen;
    public ScriptRunner runner;
    private static EventBus instance;
}
