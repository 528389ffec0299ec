package com.lanlefen.usbfusion.controller;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.standin.ShadowMainworkJNIBinder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Scene-list rules: the device's scene list (reply 1003 to MainManager.requestSceneList) is split
 * by SceneManager into the preview list (ids from 100, no notes), the note pages and the compose
 * scenes; the current scene is resolved against it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMainworkJNIBinder.class)
public class SceneManagerTest {
    private Activity mActivity;
    private SceneManager mScenes;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        MainManager.getInstance().initManager(mActivity);
        mScenes = MainManager.getInstance().getSceneManager();

        sceneList(scene(1, 1) + "," + scene(100, 0) + "," + scene(200, 4) + "," + scene(101, 3) + ","
                + scene(201, 4) + "," + scene(202, 4));
    }

    /** The app asks for the scene list and the device answers with these scenes. */
    private static void sceneList(String scenes) {
        MainManager.getInstance().requestSceneList(null);
        String reply = "{\"result\":0,\"info\":{\"sceneList\":[" + scenes + "]}}";
        MainManager.getInstance().getMainworkJNIBinder().JNICTJNativeNotify(1003, reply.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        MainManager.getInstance().unInitManager(mActivity);
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static String scene(int id, int type) {
        return "{\"id\":" + id + ",\"name\":\"s" + id + "\",\"type\":" + type + ",\"layerList\":[],\"audioList\":[]}";
    }

    private static List<Integer> ids(List<SceneProtocol.SceneInfo> scenes) {
        List<Integer> ids = new ArrayList<>();
        for (SceneProtocol.SceneInfo s : scenes) {
            ids.add(s.getId());
        }
        return ids;
    }

    @Test
    public void sceneListIsSplitIntoPreviewNoteAndComposeLists() {
        assertEquals(List.of(100, 101), ids(mScenes.getSceneList()));
        assertEquals(List.of(200, 201, 202), ids(mScenes.getNoteSceneList()));
        // The compose list ends with the "go to editor" placeholder.
        List<SceneProtocol.SceneInfo> compose = mScenes.getComposeSceneList();
        assertEquals(List.of(101, -1), ids(compose));
        assertEquals(SceneManager.SCENE_TYPE_GOTO_EDITOR, compose.get(1).getType());
    }

    @Test
    public void currentSceneResolvesInnerScenesAndFallsBackToTheFirst() {
        // Nothing chosen yet: the local black scene (id 0).
        assertEquals(0, mScenes.getCurrentScene().getId());

        mScenes.setRequestSwitchScene(mScenes.getScene(1));
        assertEquals(1, mScenes.getCurrentScene().getId());

        // The current scene disappears from a new list: the first listed scene stands in.
        mScenes.setRequestSwitchScene(mScenes.getScene(101));
        sceneList(scene(100, 0) + "," + scene(1, 1));
        assertEquals(100, mScenes.getCurrentScene().getId());
    }

    @Test
    public void deletingTheCurrentNotePageMovesToTheNeighbouringPage() {
        mScenes.setRequestSwitchScene(mScenes.getScene(201));
        mScenes.removeScene(mScenes.getScene(201));
        assertEquals(200, mScenes.getCurrentSceneId());
        assertEquals(List.of(200, 202), ids(mScenes.getNoteSceneList()));

        // The first page goes to the one after it.
        mScenes.removeScene(mScenes.getScene(200));
        assertEquals(202, mScenes.getCurrentSceneId());
    }
}
