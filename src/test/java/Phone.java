import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet the way a user does, on MicroEmulator's headless device, and collects what the
 * program prints. The test classes come first on the class path, so a script written to
 * target/test-classes/main is the /main that EventBus loads.
 */
public class Phone {
    /** A null script removes the test's /main, so the shipped one runs. */
    public static void start(String script, String... options) throws Exception {
        File main = new File("target/test-classes/main");
        main.delete();
        if (script != null) {
            FileOutputStream file = new FileOutputStream(main);
            file.write(script.getBytes("UTF-8"));
            file.close();
        }
        out.reset();
        System.setOut(new PrintStream(out, true));
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.addAll(Arrays.asList("--appclassloader", "system", "Triplex"));
        Headless.main(args.toArray(new String[0]));
    }

    /** Waits up to ten seconds for the text in the program's output, and returns the output. */
    public static String waitFor(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (out.toString().contains(text)) return out.toString();
            Thread.sleep(50);
        }
        fail("no \"" + text + "\" in:\n" + out);
        return null;
    }

    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
}
