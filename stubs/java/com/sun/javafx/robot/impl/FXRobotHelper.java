/*
 * Stand-in for com.sun.javafx.robot.impl.FXRobotHelper, which JavaFX dropped after version 8 and
 * no registry serves. Only getStages(), the member NControlContainerFxExt calls, is here.
 */
package com.sun.javafx.robot.impl;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;
import javafx.stage.Window;

public class FXRobotHelper {

    /**
     * The shown stages, in the order JavaFX lists its windows.
     */
    public static List<Stage> getStages() {
        List<Stage> stages = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage) {
                stages.add((Stage) window);
            }
        }
        return stages;
    }
}
