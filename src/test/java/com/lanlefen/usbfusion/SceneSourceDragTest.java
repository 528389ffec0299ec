package com.lanlefen.usbfusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.standin.Device;
import com.lanlefen.usbfusion.ux.SceneEdit.FrmSceneTitlePopupView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** K14: in the scene editor a tile of the resource strip, long pressed and dragged onto a layer, becomes that layer's source. */
@RunWith(RobolectricTestRunner.class)
public class SceneSourceDragTest {
    @After
    public void close() {
        AppDriver.close();
    }

    @Test
    public void tileDraggedOntoALayerReplacesItsSource() throws Exception {
        Activity activity = AppDriver.connected();
        // F6: edit the current scene (one layer over the whole preview).
        ((MainActivity) activity).getMainController().startEditMode(false);
        AppDriver.run(1500);

        // The first tile the user sees in the strip.
        RecyclerView strip = UiSteps.view(activity, R.id.hlPopupView);
        View tile = null;
        Rect seen = new Rect();
        for (int i = 0; i < strip.getChildCount() && tile == null; i++) {
            View bg = strip.getChildAt(i).findViewById(R.id.layoutBg);
            if (bg != null && bg.isShown() && bg.getGlobalVisibleRect(seen) && seen.height() > 0) tile = strip.getChildAt(i);
        }
        assertNotNull("no tile to touch in the strip", tile);
        SceneProtocol.SceneInfo source = (SceneProtocol.SceneInfo) ((FrmSceneTitlePopupView.ScrollResourceAdapter) strip.getAdapter())
                .getItem(strip.getChildAdapterPosition(tile));
        long sourceId = source.getLayerList().get(0).getSourceId();

        // Long press on it, drag it to the middle of the preview (its one layer) and let go; the
        // editor's window takes the touch.
        Rect layer = new Rect();
        UiSteps.view(activity, R.id.aspectLayout).getGlobalVisibleRect(layer);
        int n = Device.get().log().size();
        UiSteps.drag(strip.getRootView(), seen.exactCenterX(), seen.exactCenterY(), layer.exactCenterX(), layer.exactCenterY(), 800);
        AppDriver.run(500);

        String update = null;
        for (String line : Device.get().log().subList(n, Device.get().log().size())) {
            if (line.startsWith("10004 ")) update = line;
        }
        assertTrue(String.valueOf(update), update != null && update.contains("\"sourceId\":" + sourceId));
        assertEquals(sourceId, Device.get().state().getAsJsonObject("editScene").getAsJsonArray("layerList")
                .get(0).getAsJsonObject().get("sourceId").getAsLong());
    }
}
