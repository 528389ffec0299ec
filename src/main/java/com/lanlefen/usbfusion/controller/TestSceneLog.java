/*
 * Holds an empty static hook for printing scene data that ignores its arguments.
 */
package com.lanlefen.usbfusion.controller;

import com.lanlefen.usbfusion.model.SceneProtocol;

import java.util.List;

public final class TestSceneLog {
    private static final String TAG = "TestSceneLog";

    public static void printSceneData(List<SceneProtocol.SceneInfo> sceneInfos, String pathsTips) {
    }
}
