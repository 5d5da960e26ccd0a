/*
 * Tests capture, error reporting and timing output. They need a live X display in DISPLAY.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JWindow;

import org.bytedeco.javacpp.PointerPointer;
import org.junit.Test;

public class GrabScreenTest {
    @Test
    public void grabsTheScreenInItsTrueColours() throws Exception {
        // Paints a solid red 200x100 window at the screen's top-left corner, then waits two
        // seconds for it to appear.
        JWindow red = new JWindow();
        red.getContentPane().setBackground(Color.RED);
        red.setBounds(0, 0, 200, 100);
        red.setVisible(true);
        Thread.sleep(2000);
        main.GrabScreen grabScreen = new main.GrabScreen();
        grabScreen.setUp(System.getenv("DISPLAY"));
        new GrabScreenFrameTask(grabScreen, new PointerPointer(1)).run();
        // The pixel (190, 90) lies inside the red window, and TYPE_3BYTE_BGR is opaque, so its
        // ARGB must equal Color.RED's.
        assertEquals(Color.RED.getRGB(), grabScreen.bufferedImage.getRGB(190, 90));
    }

    @Test
    public void aMissingDisplayIsNamed() {
        try {
            // Setup is expected to fail on this display and to name it in the message.
            new main.GrabScreen().setUp(":987");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains(":987"));
        }
    }

    @Test
    public void printsEachTimedStepWithItsCount() {
        main.GrabScreen grabScreen = new main.GrabScreen();
        grabScreen.timings.time("read", () -> { });
        grabScreen.timings.time("scale", () -> { });
        grabScreen.timings.time("read", () -> { });
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Captures standard output, then restores it.
        System.setOut(new PrintStream(printed));
        new GrabScreenPrintTask(grabScreen).run();
        System.setOut(out);
        // The pattern expects read before scale, in first-timed order, with their counts; (?s)
        // lets .* cross line ends.
        assertTrue(printed.toString().matches("(?s)read +2 runs .*\\sscale +1 runs .*"));
    }
}
