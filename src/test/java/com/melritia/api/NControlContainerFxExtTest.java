/*
 * Checks that when a JavaFX stage is showing, an NControlContainer hosting a WinForms Button ties
 * the button's lifetime to that stage. It starts the JavaFX platform, builds and shows the stage
 * on the FX thread, then reuses the Swing frame helper to show the container.
 */
package com.melritia.api;

import com.melritia.Melritia;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * With a shown JavaFX stage, the container registers with its window instead of the AWT frame.
 */
class NControlContainerFxExtTest {

    /**
     * Stage work has to run on the JavaFX application thread, so this posts the action there and
     * blocks the caller until it has finished.
     */
    private static void onFxThread(Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            action.run();
            done.countDown();
        });
        done.await();
    }

    @Test
    void closingTheStageClosesTheContainer() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // startup can run only once per JVM; the latch waits until the platform is up.
        Platform.startup(started::countDown);
        started.await();
        // A one-element array lets the lambda store the stage, since captured locals must be
        // effectively final.
        Stage[] stage = new Stage[1];
        onFxThread(() -> {
            stage[0] = new Stage();
            stage[0].setScene(new Scene(new Group(), 200, 100));
            stage[0].show();
        });

        Melritia.addReference("System.Windows.Forms");
        NObject button = Melritia.New("System.Windows.Forms.Button");
        NControlContainerTest.show(new NControlContainer(button));
        // A close-request handler appearing on the stage shows that the container has registered
        // with it.
        while (stage[0].getOnCloseRequest() == null) {
            Thread.sleep(50);
        }
        // The close request is fired on the FX thread and waited for, so the dispose check below
        // sees its effect.
        onFxThread(() -> stage[0].fireEvent(new WindowEvent(stage[0], WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertEquals(true, button.get("IsDisposed"));
    }
}
