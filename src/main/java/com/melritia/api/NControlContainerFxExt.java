/*
 * Connects a container to a JavaFX window. ScheduleEmbedInvoke queues the container's embed call
 * on the FX application thread, and RetrieveScene caches the scene of the first open stage.
 * RegisterFxWindowEvents, getWindowHandle and getWindowWidth all dereference that cached scene, so
 * RetrieveScene must have returned true before any of them is called.
 */
package com.melritia.api;

import com.sun.javafx.robot.impl.FXRobotHelper;

import java.lang.reflect.Method;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

class NControlContainerFxExt {

    private Scene javaFxScene;

    public void ScheduleEmbedInvoke(NControlContainer container) {
        // runLater returns at once and invokeFxEmbed runs later on the FX thread, so embedding is
        // not done when this method returns.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                container.invokeFxEmbed();
            }
        });
    }

    public boolean RetrieveScene() {
        try {
            // A null or empty stage list, or any exception while reading it, yields false and
            // leaves the cached scene unchanged.
            if (FXRobotHelper.getStages() != null && FXRobotHelper.getStages().size() > 0) {
                Stage w = FXRobotHelper.getStages().get(0);
                javaFxScene = w.getScene();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Needs a prior successful RetrieveScene, otherwise javaFxScene is null. Closing the FX
     * window closes the container.
     */
    public void RegisterFxWindowEvents(NControlContainer container) {
        Window w = javaFxScene.getWindow();
        w.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                container.Close();
            }
        });
    }

    public long getWindowHandle() {
        return getJavaFxHandle(javaFxScene.getWindow());
    }

    public double getWindowWidth() {
        return javaFxScene.getWidth();
    }

    private static long getJavaFxHandle(Window window) {
        long retval = -1;
        try {
            // Reflectively walks window, then toolkit stage, then platform window, then native
            // handle; any failure along this chain is caught and -1 is returned.
            Method m = window.getClass().getMethod("impl_getPeer");
            Object tkStage = m.invoke(window);
            m = tkStage.getClass().getDeclaredMethod("getPlatformWindow");
            m.setAccessible(true);
            Object platformWindow = m.invoke(tkStage);
            m = platformWindow.getClass().getMethod("getNativeHandle");
            retval = (Long) m.invoke(platformWindow);
        } catch (Throwable t) {
            System.err.println("Error getting Window Pointer");
        }
        return retval;
    }
}
