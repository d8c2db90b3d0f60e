package com.melritia.api;

import com.melritia.Melritia;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A WinForms button in a Swing frame, on Mono's WinForms under Xvfb.
 */
class NControlContainerTest {

    /** Shows the container in a frame and waits until showing it has run embed(). */
    static JFrame show(NControlContainer container) throws Exception {
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.add(container);
            frame.setSize(300, 200);
            frame.setVisible(true);
        });
        while (frame.getWindowListeners().length == 0) {
            Thread.sleep(50);
        }
        return frame;
    }

    @Test
    void closingTheFrameClosesTheHostForm() throws Exception {
        Melritia.addReference("System.Windows.Forms");
        NObject button = Melritia.New("System.Windows.Forms.Button");
        NControlContainer container = new NControlContainer(button);
        assertEquals(new NEnum("DockStyle", "Fill"), button.get("Dock"));
        assertEquals(false, button.get("IsDisposed"));

        JFrame frame = show(container);
        SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertEquals(true, button.get("IsDisposed"));
    }
}
