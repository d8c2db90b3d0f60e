package com.melritia.api;

import com.melritia.Melritia;

import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

    /** Waits up to five seconds for the count. */
    static boolean ticked(AtomicInteger ticks, int count) throws InterruptedException {
        for (int i = 0; i < 100 && ticks.get() < count; i++) {
            Thread.sleep(50);
        }
        return ticks.get() >= count;
    }

    @Test
    void pumpsMessagesUntilTheFrameCloses() throws Exception {
        Melritia.addReference("System.Windows.Forms");
        NObject button = Melritia.New("System.Windows.Forms.Button");
        NControlContainer container = new NControlContainer(button);
        assertEquals(new NEnum("DockStyle", "Fill"), button.get("Dock"));
        assertEquals(false, button.get("IsDisposed"));

        JFrame frame = show(container);
        // A failing tick's exception comes back from DoEvents; the pump goes on, so a later timer ticks.
        AtomicInteger ticks = new AtomicInteger();
        NObject failing = Melritia.New("System.Windows.Forms.Timer");
        failing.addEventListener("Tick", (INEventListener) arguments -> {
            ticks.incrementAndGet();
            throw new IllegalStateException("a tick fails");
        });
        failing.invoke("Start");
        assertTrue(ticked(ticks, 1));
        NObject counting = Melritia.New("System.Windows.Forms.Timer");
        counting.addEventListener("Tick", (INEventListener) arguments -> ticks.incrementAndGet());
        counting.invoke("Start");
        assertTrue(ticked(ticks, 2));

        SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertEquals(true, button.get("IsDisposed"));
    }
}
