/*
 * Swing window that draws the shared grabbed image at its top-left corner on each paint, showing
 * whatever the frame task last copied.
 */
import java.awt.Graphics;
import java.awt.HeadlessException;

import javax.swing.JFrame;

class GrabScreenPreviewFrame extends JFrame {
    final main.GrabScreen grabScreen;

    GrabScreenPreviewFrame(main.GrabScreen grabScreen) throws HeadlessException {
        this.grabScreen = grabScreen;
    }

    @Override
    public void paint(Graphics g) {
        g.drawImage(grabScreen.bufferedImage, 0, 0, null);
    }
}
