/*
 * Turns scene descriptions into list items with selection state for a note preview list, and gives
 * access to a scene's foreground layer.
 */
package com.lanlefen.usbfusion.ux.Note.Model;

import com.lanlefen.usbfusion.model.SceneProtocol;

import java.util.ArrayList;
import java.util.List;

public class NotePreviewBean {

    public SceneProtocol.SceneInfo scene;
    public boolean selected;
    public int selectedIndex;

    public static List<NotePreviewBean> translationPreviewBean(List<SceneProtocol.SceneInfo> scenes){
        ArrayList<NotePreviewBean> previewBeans=new ArrayList<>();
        for(SceneProtocol.SceneInfo scene:scenes){
            // Scenes of type -1, -2 and -3 are dropped; the rest keep input order and start
            // unselected at index 0.
            if(scene.getType() !=-2&&scene.getType() !=-1&&scene.getType() !=-3){
                NotePreviewBean bean=new NotePreviewBean();
                bean.scene=scene;
                bean.selected=false;
                bean.selectedIndex=0;
                previewBeans.add(bean);
            }
        }
        return previewBeans;
    }
    public SceneProtocol.LayerInfo getForegroundLayer(){
        // The last layer counts as the foreground; an empty layer list throws
        // IndexOutOfBoundsException.
        return scene.getLayerList().get(scene.getLayerList().size()-1);
    }
}
