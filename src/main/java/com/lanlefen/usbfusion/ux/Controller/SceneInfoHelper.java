/*
 * Builds default scene, layer, audio, divider and PTZ descriptions and does the geometry that
 * places each layer's window on a 1920x1080 canvas and its srcWindow (the picture rectangle)
 * inside that window. Every window field is an integer in millionths of its parent, 1000000 being
 * the full extent, and y grows upward from the bottom edge, so the screen-facing methods subtract
 * from the bottom. Template 0 keeps layer 1 as a floating picture-in-picture over layer 0,
 * template 1 splits the canvas into halves and template 2 uses one layer. A template change resets
 * the window, calls resetLayerAfterCrop, rotates with doRotation or windowDoRotation, then refits.
 * Rotation and flip are saved before that reset and restored after it, because resetLayerAfterCrop
 * zeroes them.
 */
package com.lanlefen.usbfusion.ux.Controller;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.MathUtils;
import com.lanlefen.usbfusion.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SceneInfoHelper {
    /**
     * getDefaultPtzBean writes this camera id and the port below into each new bean.
     */
    private static final int MW_PTZ_VISCA_DEFAULT_CAMERA_ID = 1;
    private static final int MW_PTZ_VISCA_DEFAULT_PORT = 1259;

    private static final String TAG = "SceneInfoHelper";
    /**
     * Compared against the template in layoutSelector and layoutOverlay, where
     * Layer_window_size_change_rb stands for template 1 and Layer_window_size_change_rt for
     * template 2. Templates 0 and 2 take the same layout path there.
     */
    public static final int Layer_window_size_change_rb = 1;
    public static final int Layer_window_size_change_rt = 2;
    public static final int Layer_window_size_change_lb = 3;
    public static final int Layer_window_size_change_lt = 4;

    /**
     * Each of the four entries comes from its own getDefaultScene call, so each is a separate
     * object graph and editing one scene's layers leaves the others as they were.
     */
    public static List<SceneProtocol.SceneInfo> getDefaultSceneList() {
        List<SceneProtocol.SceneInfo> list = new ArrayList<>();
        list.add(getDefaultScene());
        list.add(getDefaultScene());
        list.add(getDefaultScene());
        list.add(getDefaultScene());
        return list;
    }

    /**
     * Builds a template 0 scene with two layers. Layer 0 has source type 5 and covers the whole
     * canvas. Layer 1 has source type 3 and sits in the default PIP window with a white border. A
     * background layer and two default audio entries are added.
     */
    public static SceneProtocol.SceneInfo getDefaultScene() {
        SceneProtocol.SceneInfo sceneInfo = new SceneProtocol.SceneInfo();
        sceneInfo.setId(100);
        sceneInfo.setName("Test");
        sceneInfo.setTemplate(0);
        sceneInfo.setType(3);

        List<SceneProtocol.LayerInfo> layerList = new ArrayList<>();
        // The id argument picks the window: id 0 gets the full canvas, and id 1 gets the small PIP
        // window and the border.
        layerList.add(getDefaultLayer(0, 5, 0));
        layerList.add(getDefaultLayer(0, 3, 1));
        sceneInfo.setLayerList(layerList);
        sceneInfo.setBgLayer(getDefaultBgLayer());

        List<SceneProtocol.AudioInfo> audioInfoList = new ArrayList<>();
        audioInfoList.add(getDefaultAudioInfo());
        audioInfoList.add(getDefaultAudioInfo());
        sceneInfo.setAudioList(audioInfoList);
        return sceneInfo;
    }

    /**
     * Builds the same template 0 scene as getDefaultScene(), then copies the crop and srcWindow of
     * scene's layers by index into the new layers. scene and its layer list must not be null.
     * Layers past the end of scene's list keep their defaults.
     */
    public static SceneProtocol.SceneInfo getDefaultScene(SceneProtocol.SceneInfo scene) {
        SceneProtocol.SceneInfo sceneInfo = new SceneProtocol.SceneInfo();
        sceneInfo.setId(100);
        sceneInfo.setName("Test");
        sceneInfo.setTemplate(0);
        sceneInfo.setType(3);
        List<SceneProtocol.LayerInfo> layerList = new ArrayList<>();
        layerList.add(getDefaultLayer(0, 5, 0));
        layerList.add(getDefaultLayer(0, 3, 1));
        sceneInfo.setLayerList(layerList);
        sceneInfo.setBgLayer(getDefaultBgLayer());
        int i=0;
        for(SceneProtocol.LayerInfo layerInfo:sceneInfo.getLayerList()){
            // scene may hold fewer layers than the two built here, so the loop stops at the
            // shorter list rather than reading past it.
            if(i>=scene.getLayerList().size()){
                break;
            }
            // Each copied window is wrapped in a new object built through the copy constructor,
            // instead of handing over scene's own instance.
            layerInfo.setCropWindow(new SceneProtocol.CropWindowInfo(scene.getLayerList().get(i).getCropWindow()));
            layerInfo.setSrcWindow(new SceneProtocol.WindowInfo(scene.getLayerList().get(i).getSrcWindow()));
            i++;
        }

        List<SceneProtocol.AudioInfo> audioInfoList = new ArrayList<>();
        audioInfoList.add(getDefaultAudioInfo());
        audioInfoList.add(getDefaultAudioInfo());
        sceneInfo.setAudioList(audioInfoList);
        return sceneInfo;
    }


    /**
     * Builds a template 2, type 0 scene with two full-canvas layers of source type 0. The crop and
     * srcWindow are copied by index from sceneInfo, stopping at the shorter list. sceneInfo and
     * its layer list must not be null.
     */
    public static SceneProtocol.SceneInfo getDefaultSingleScene(SceneProtocol.SceneInfo sceneInfo) {
        SceneProtocol.SceneInfo scene = new SceneProtocol.SceneInfo();
        scene.setId(100);
        scene.setName("Test");
        scene.setTemplate(2);
        scene.setType(0);

        List<SceneProtocol.LayerInfo> layerList = new ArrayList<>();
        layerList.add(getDefaultLayer());
        layerList.add(getDefaultLayer());
        scene.setLayerList(layerList);
        scene.setBgLayer(getDefaultBgLayer());
        int i=0;
        for(SceneProtocol.LayerInfo layerInfo:scene.getLayerList()){
            if(i>=sceneInfo.getLayerList().size()){
                break;
            }
            layerInfo.setCropWindow(new SceneProtocol.CropWindowInfo(sceneInfo.getLayerList().get(i).getCropWindow()));
            layerInfo.setSrcWindow(new SceneProtocol.WindowInfo(sceneInfo.getLayerList().get(i).getSrcWindow()));
            // Logs only; the null check just keeps the log line from running when there is no
            // srcWindow.
            if(layerInfo.getSrcWindow() != null){
                Logger.d(TAG,"getDefaultSingleScene srcWindow toString: " + layerInfo.getSrcWindow());
            }
            i++;
        }



        List<SceneProtocol.AudioInfo> audioInfoList = new ArrayList<>();
        audioInfoList.add(getDefaultAudioInfo());
        audioInfoList.add(getDefaultAudioInfo());
        scene.setAudioList(audioInfoList);
        return scene;
    }

    /**
     * Builds a placeholder scene with id 0, an empty name, template 0 and type 0. It holds a
     * single full-canvas layer of source type 0, the default background layer and two default
     * audio entries.
     */
    public static SceneProtocol.SceneInfo getNoneScene() {
        SceneProtocol.SceneInfo noneScene = new SceneProtocol.SceneInfo();
        noneScene.setId(0);
        noneScene.setName("");
        noneScene.setTemplate(0);
        noneScene.setType(0);
        List<SceneProtocol.LayerInfo> layerList = new ArrayList<>();
        layerList.add(getNoneLayer());
        noneScene.setLayerList(layerList);
        noneScene.setBgLayer(getDefaultBgLayer());
        List<SceneProtocol.AudioInfo> audioInfoList = new ArrayList<>();
        audioInfoList.add(getDefaultAudioInfo());
        audioInfoList.add(getDefaultAudioInfo());
        noneScene.setAudioList(audioInfoList);
        return noneScene;
    }

    /**
     * Layer with source type 0, no flip, no rotation and no border. Its window, srcWindow and crop
     * all span the full extent.
     */
    private static SceneProtocol.LayerInfo getDefaultLayer() {
        SceneProtocol.LayerInfo layer = new SceneProtocol.LayerInfo();
        layer.setSourceType(0);
        layer.setFlip(0);
        layer.setRotation(0);
        layer.setWindow(getDefaultWindow());
        layer.setSrcWindow(getDefaultSrcWindow());
        layer.setCropWindow(getDefaultCropWindow());
        layer.setFrame(getDefaultFrameInfo());
        return layer;
    }

    /**
     * Background layer with source type 12 and source color 0. All its windows are full extent,
     * and it has no rotation, no flip and no border.
     */
    private static SceneProtocol.LayerInfo getDefaultBgLayer() {
        SceneProtocol.LayerInfo layer = new SceneProtocol.LayerInfo();
        layer.setSourceType(12);
        layer.setSourceColor(0L);
        layer.setFlip(0);
        layer.setRotation(0);
        layer.setWindow(getDefaultWindow());
        layer.setSrcWindow(getDefaultSrcWindow());
        layer.setCropWindow(getDefaultCropWindow());
        layer.setFrame(getDefaultFrameInfo());
        return layer;
    }

    /**
     * Builds a layer for one slot of a template: template 0 uses the PIP windows, template 1 uses
     * the side-by-side halves, and any other template uses the full canvas. The crop is always
     * full and the frame is always empty, except that the template 0 layer with id 1 gets a white
     * border of width 4.
     */
    public static SceneProtocol.LayerInfo getDefaultLayer(int template, int layerType, int id) {
        SceneProtocol.LayerInfo layer = new SceneProtocol.LayerInfo();
        layer.setSourceType(layerType);
        layer.setFlip(0);
        layer.setRotation(0);
        // For templates 0 and 1 the srcWindow comes from getDefaultSrcWindow. The last branch uses
        // getDefaultWindow, which holds the same full-extent values.
        if (template == 0) {
            layer.setWindow(getDefaultPIPWindow(id));
            layer.setSrcWindow(getDefaultSrcWindow());
        } else if (template == 1) {
            layer.setWindow(getDefaultSBSWindow(id));
            layer.setSrcWindow(getDefaultSrcWindow());
        } else {
            layer.setWindow(getDefaultWindow());
            layer.setSrcWindow(getDefaultWindow());
        }
        layer.setCropWindow(getDefaultCropWindow());
        layer.setFrame(getDefaultFrameInfo());
        if (template == 0 && id == 1) {
            layer.getFrame().width = 4;
            // Color.WHITE is an Android ARGB int, so UIHelper.argb2rgba converts it into the
            // channel order the frame color is stored in.
            layer.getFrame().color = UIHelper.argb2rgba(Color.WHITE);
        }
        return layer;
    }

    /**
     * Turns a resource into a full-canvas layer. It carries the resource's type, size, duration,
     * id and page count. Window and srcWindow cover the full canvas and the crop is full.
     * centerSrcWindow or resetLayerAfterCrop must still be called to fit the picture.
     */
    public static SceneProtocol.LayerInfo getDefaultLayer(ResourceProtocol.ResourceInfo resourceInfo) {
        SceneProtocol.LayerInfo layer = new SceneProtocol.LayerInfo();
        layer.setSourceType(resourceInfo.getType());
        layer.setSourceWidth(resourceInfo.getWidth());
        layer.setSourceHeight(resourceInfo.getHeight());
        layer.setSourceDuration(resourceInfo.getDuration());
        layer.setSourceId(resourceInfo.getId());
        layer.setFlip(0);
        // The stored rotation is the resource rotation reversed: 90 becomes 270, 270 becomes 90,
        // and 0 gives 360 % 360 = 0.
        layer.setRotation((360-resourceInfo.getRotation())%360);
        layer.setWindow(getDefaultWindow());
        layer.setSrcWindow(getDefaultWindow());
        layer.setCropWindow(getDefaultCropWindow());
        layer.setFrame(getDefaultFrameInfo());
        layer.setSourceTotalPageNumber(resourceInfo.getTotalPageNumber());
        return layer;
    }


    /**
     * Same values as getDefaultLayer(): source type 0 with every window at full extent.
     */
    private static SceneProtocol.LayerInfo getNoneLayer() {
        SceneProtocol.LayerInfo noneLayer = new SceneProtocol.LayerInfo();
        noneLayer.setSourceType(0);
        noneLayer.setFlip(0);
        noneLayer.setRotation(0);
        noneLayer.setWindow(getDefaultSrcWindow());
        noneLayer.setSrcWindow(getDefaultSrcWindow());
        noneLayer.setCropWindow(getDefaultCropWindow());
        noneLayer.setFrame(getDefaultFrameInfo());
        return noneLayer;
    }

    /**
     * Id 0 gets the whole canvas. Every other id gets the floating window, a quarter of each
     * dimension, which is 480x270 pixels. Both offsets come to 86.4 pixels (45000 of 1920 and
     * 80000 of 1080), so the window sits 86.4 pixels in from the left and 86.4 pixels up from the
     * bottom.
     */
    private static SceneProtocol.WindowInfo getDefaultPIPWindow(int id) {
        SceneProtocol.WindowInfo windowInfo = new SceneProtocol.WindowInfo();
        if (id == 0) {
            windowInfo.setX(0);
            windowInfo.setY(0);
            windowInfo.setWidth(1000000);
            windowInfo.setHeight(1000000);
        } else {
            // Width and height come from the same helpers that resetLayerAfterCrop and
            // replaceWindow use as the PIP size limit, so changing them moves all three together.
            int windowWidth = getDefaultPIPWindowWidth();
            int windowHeight = getDefaultPIPWindowHeight();
            windowInfo.setX(45000);
            windowInfo.setY(80000);
            windowInfo.setWidth(windowWidth);
            windowInfo.setHeight(windowHeight);
        }
        return windowInfo;
    }

    /**
     * Id 0 gets the left half and every other id gets the right half. Both halves are full height,
     * which puts the boundary at x 500000, the same place as getDefaultDivider's line.
     */
    private static SceneProtocol.WindowInfo getDefaultSBSWindow(int id) {
        SceneProtocol.WindowInfo windowInfo = new SceneProtocol.WindowInfo();
        if (id == 0) {
            windowInfo.setX(0);
            windowInfo.setY(0);
            windowInfo.setWidth(500000);
            windowInfo.setHeight(1000000);
        } else {
            windowInfo.setX(500000);
            windowInfo.setY(0);
            windowInfo.setWidth(500000);
            windowInfo.setHeight(1000000);
        }
        return windowInfo;
    }

    /**
     * A new object is returned on each call, so callers may change it without affecting other
     * layers.
     */
    private static SceneProtocol.WindowInfo getDefaultWindow() {
        SceneProtocol.WindowInfo windowInfo = new SceneProtocol.WindowInfo();
        windowInfo.setX(0);
        windowInfo.setY(0);
        windowInfo.setWidth(1000000);
        windowInfo.setHeight(1000000);
        return windowInfo;
    }

    /**
     * Public full-extent srcWindow: the picture fills its window with no offset. Each call builds
     * a new object.
     */
    public static SceneProtocol.WindowInfo getDefaultSrcWindow() {
        SceneProtocol.WindowInfo windowInfo = new SceneProtocol.WindowInfo();
        windowInfo.setX(0);
        windowInfo.setY(0);
        windowInfo.setWidth(1000000);
        windowInfo.setHeight(1000000);
        return windowInfo;
    }

    /**
     * Full crop with type 0. getCropRatio turns type 0 into the crop's own aspect times the source
     * aspect, so a full crop gives the plain source aspect.
     */
    public static SceneProtocol.CropWindowInfo getDefaultCropWindow() {
        SceneProtocol.CropWindowInfo windowInfo = new SceneProtocol.CropWindowInfo();
        windowInfo.setX(0);
        windowInfo.setY(0);
        windowInfo.setWidth(1000000);
        windowInfo.setHeight(1000000);
        windowInfo.setType(0);
        return windowInfo;
    }

    /**
     * Unmuted audio entry with type 1 and volume 100. Every default scene gets two of these.
     */
    private static SceneProtocol.AudioInfo getDefaultAudioInfo() {
        SceneProtocol.AudioInfo audioInfo = new SceneProtocol.AudioInfo();
        audioInfo.muted = 0;
        audioInfo.type = 1;
        audioInfo.volume = 100;
        return audioInfo;
    }

    /**
     * Frame with width 0 and color 0, which the scene builders use for layers without a border.
     */
    private static SceneProtocol.FrameInfo getDefaultFrameInfo() {
        SceneProtocol.FrameInfo frameInfo = new SceneProtocol.FrameInfo();
        frameInfo.color = 0L;
        frameInfo.width = 0;
        return frameInfo;
    }

    /**
     * Lays out the existing layers for a template without changing their sources or crops. Each
     * layer's rotation and flip are saved first, because resetLayerAfterCrop resets them to 0.
     * Windows and srcWindows are then rebuilt upright, the saved rotation is applied, and the
     * saved values are written back. A null scene or a template other than 0, 1 or 2 leaves
     * everything unchanged.
     */
    public static void setDefaultTemplateWindow(SceneProtocol.SceneInfo scene, int template) {
        if (scene == null) {
            return;
        }

        // Template 0: layer 0 gets the full canvas and every later layer gets the floating PIP
        // window from getDefaultPIPWindow.
        if (template == 0) {
            //pip
            int layerId = 0;
            for (SceneProtocol.LayerInfo layer : scene.getLayerList()) {
                layer.setWindow(getDefaultPIPWindow(layerId));
                layer.setSrcWindow(getDefaultSrcWindow());
                centerSrcWindow(layer, true);

                Logger.d(TAG,"setDefaultTemplateWindow layerId " + layerId + " after centerSrcWindow:" + layer.getSrcWindow());

                // The PIP layer's srcWindow goes back to full, because resetLayerAfterCrop with
                // isPip true gives the window itself the source aspect.
                if (layerId == 1) {
                    layer.setSrcWindow(getDefaultSrcWindow());
                }

                int rotation = layer.getRotation();
                int flip = layer.getFlip();
                // Layers whose sourceId is 0 skip the crop-based sizing and keep the template
                // window just assigned.
                if (layer.getSourceId() != 0) {
                    resetLayerAfterCrop(layer, layerId == 1);
                }
                Logger.d(TAG,"setDefaultTemplateWindow layerId " + layerId + " after resetLayerAfterCrop:" + layer.getSrcWindow());

                // The PIP layer turns as a whole window: windowDoRotation keeps its swapped
                // footprint on the canvas. Other layers keep their window and rotate the srcWindow
                // center inside it, starting from 0 because the reset left them upright.
                if (layerId == 1) {
                    windowDoRotation(rotation, layer);
                } else {
                    doRotation(layer, 0, rotation);
                    // After the rotation, source types 3, 4 and 5 are refit with
                    // changeWindowToFit.
                    if (layer.getSourceType() == 3 ||
                            layer.getSourceType() == 4 ||
                            layer.getSourceType() == 5) {
                        changeWindowToFit(layer);
                    }
                }
                // Writes back the values saved before the reset, so the stored rotation matches
                // the geometry doRotation produced.
                layer.setRotation(rotation);
                layer.setFlip(flip);

                layerId++;
            }
        } else if (template == 1) {
            //sbs
            int layerId = 0;
            // Template 1: each layer in list order gets the left or the right half.
            for (SceneProtocol.LayerInfo layer : scene.getLayerList()) {
                layer.setWindow(getDefaultSBSWindow(layerId));
                Logger.d(TAG,"setDefaultTemplateWindow SBS layer getCropWindow:" + layer.getCropWindow());
                int rotation = layer.getRotation();
                int flip = layer.getFlip();

                // The srcWindow needs no reset first, since resetLayerAfterCrop with isPip false
                // writes all four srcWindow fields.
                resetLayerAfterCrop(layer, false);
                doRotation(layer, 0, rotation);

                if (layer.getSourceType() == 3 ||
                        layer.getSourceType() == 4 ||
                        layer.getSourceType() == 5) {
                    changeWindowToFit(layer);
                }
                layer.setRotation(rotation);
                layer.setFlip(flip);

                layerId++;
            }
        } else if (template == 2) {
            //single
            SceneProtocol.LayerInfo layer = scene.getLayerList().get(0);
            int rotation = layer.getRotation();
            int flip = layer.getFlip();

            // getDefaultPIPWindow(0) is the full canvas, so the single layer fills the output.
            layer.setWindow(getDefaultPIPWindow(0));
            layer.setSrcWindow(getDefaultSrcWindow());
            centerSrcWindow(layer, true);

            resetLayerAfterCrop(layer, false);
            doRotation(layer, 0, rotation);

            if (layer.getSourceType() == 3 ||
                    layer.getSourceType() == 4 ||
                    layer.getSourceType() == 5) {
                changeWindowToFit(layer);
            }
            layer.setRotation(rotation);
            layer.setFlip(flip);
        }
    }


    /**
     * Gives each layer of self the window, srcWindow, rotation, flip and frame of the peer layer
     * with the same index, then resizes for self's own crop. Layers are paired by index and stop
     * at the shorter list. A null argument does nothing. The divider follows the peer's template:
     * template 0 zeroes self's divider, template 1 copies it, and other templates leave it.
     */
    public static void copyWindow(SceneProtocol.SceneInfo self, SceneProtocol.SceneInfo peer) {
        if (self == null || peer == null) {
            return;
        }

        int layerId = 0;
        for (SceneProtocol.LayerInfo layer : self.getLayerList()) {
            if (layerId >= peer.getLayerList().size()) {
                break;
            }
            SceneProtocol.LayerInfo layerPeer = peer.getLayerList().get(layerId);
            // The srcWindow copied here is overwritten by resetLayerAfterCrop for every layer
            // except the PIP layer with sourceId 0.
            layer.setWindow(new SceneProtocol.WindowInfo(layerPeer.getWindow()));
            layer.setSrcWindow(new SceneProtocol.WindowInfo(peer.getLayerList().get(layerId).getSrcWindow()));

            // Only layer 1 of a scene whose own template is 0 counts as the floating PIP.
            boolean isPIP = false;
            if (self.getTemplate() == 0 && layerId == 1) {
                isPIP = true;
            }

            // The peer's rotation is read before any reset, because resetLayerAfterCrop zeroes
            // self's rotation and not the peer's.
            int rotation = layerPeer.getRotation();

            // A PIP layer with sourceId 0 keeps the peer window as copied. Every other layer is
            // resized from its crop.
            if (!(isPIP && layer.getSourceId() == 0)) {
                resetLayerAfterCrop(layer, isPIP);
            }

            // Non-PIP layers have always gone through resetLayerAfterCrop at this point, so
            // layer.getRotation() is 0 and doRotation turns by the full peer rotation.
            if (isPIP) {
                windowDoRotation(rotation, layer);
            } else {
                doRotation(layer, layer.getRotation(), rotation);
                if (layer.getSourceType() == 3 || layer.getSourceType() == 4 || layer.getSourceType() == 5) {
                    changeWindowToFit(layer);
                }

            }
            layer.setRotation(rotation);
            layer.setFlip(layerPeer.getFlip());
            // When the peer is template 1, borders are cleared to the default empty frame.
            // Otherwise the peer's frame is copied.
            if (peer.getTemplate() == 1) {
                layer.setFrame(getDefaultFrameInfo());
            } else {
                layer.setFrame(new SceneProtocol.FrameInfo(peer.getLayerList().get(layerId).getFrame()));
            }
            layerId++;
        }

        // getDividerLine() must not be null when the peer is template 0, since its fields are
        // written in place.
        if (peer.getTemplate() == 0) {
            self.getDividerLine().width = 0;
            self.getDividerLine().color = 0L;
        } else if (peer.getTemplate() == 1) {
            self.setDividerLine(new SceneProtocol.DividerInfo(peer.getDividerLine()));
        }
    }


    /**
     * Same pairing, copying and divider handling as copyWindow. The difference is in how rotation
     * is applied: the PIP layer first has its window kept on the canvas for the peer's rotation,
     * and then gets doRotation as well. A PIP layer with sourceId 0 ends with rotation 0.
     */
    public static void copyWindow_to_pip(SceneProtocol.SceneInfo self, SceneProtocol.SceneInfo peer) {
        if (self == null || peer == null) {
            return;
        }

        int layerId = 0;
        for (SceneProtocol.LayerInfo layer : self.getLayerList()) {
            if (layerId >= peer.getLayerList().size()) {
                break;
            }
            SceneProtocol.LayerInfo peerLayer = peer.getLayerList().get(layerId);
            boolean isPIP = false;
            if (self.getTemplate() == 0 && layerId == 1) {
                isPIP = true;
            }
            layer.setWindow(new SceneProtocol.WindowInfo(peerLayer.getWindow()));
            layer.setSrcWindow(new SceneProtocol.WindowInfo(peerLayer.getSrcWindow()));

            Logger.d(TAG,"copyWindow_to_pip layerId " + layerId + " peerLayer SrcWindow:" + peerLayer.getSrcWindow());
            Logger.d(TAG,"copyWindow_to_pip layerId " + layerId + " SrcWindow:" + layer.getSrcWindow());

            // A PIP layer without a source is forced upright. Every other layer takes the peer's
            // rotation.
            int rotation = isPIP && layer.getSourceId() == 0 ? 0 : peerLayer.getRotation();
            int flip = peerLayer.getFlip();
            Logger.d(TAG,"copyWindow_to_pip layerId " + layerId + " before resetLayerAfterCrop getCropWindow:" + layer.getCropWindow());
            // Skipping the reset for the sourceless PIP keeps its copied window size and also
            // keeps its old rotation and flip until they are set at the end.
            if (!(isPIP && layer.getSourceId() == 0)) {
                resetLayerAfterCrop(layer, isPIP);
            }
            Logger.d(TAG,"copyWindow_to_pip layerId " + layerId + " after resetLayerAfterCrop getCropWindow:" + layer.getCropWindow());

            // windowDoRotation uses the peer's rotation even when rotation was forced to 0. The
            // following doRotation turns the srcWindow by rotation minus the layer's current
            // rotation, which is 0 after a reset.
            if (isPIP) {
                windowDoRotation(peerLayer.getRotation(), layer);
                doRotation(layer, layer.getRotation(), rotation);
            } else {
                doRotation(layer, layer.getRotation(), rotation);
                if (layer.getSourceType() == 3 ||
                        layer.getSourceType() == 4 ||
                        layer.getSourceType() == 5) {
                    changeWindowToFit(layer);
                }
            }
            layer.setRotation(rotation);
            layer.setFlip(flip);
            if (peer.getTemplate() == 1) {
                layer.setFrame(getDefaultFrameInfo());
            } else {
                layer.setFrame(new SceneProtocol.FrameInfo(peer.getLayerList().get(layerId).getFrame()));
            }
            layerId++;
        }

        if (peer.getTemplate() == 0) {
            self.getDividerLine().width = 0;
            self.getDividerLine().color = 0L;
        } else if (peer.getTemplate() == 1) {
            self.setDividerLine(new SceneProtocol.DividerInfo(peer.getDividerLine()));
        }
    }

    /**
     * Sets the source type of each layer to 0 and leaves every window unchanged. A null scene is
     * ignored.
     */
    public static void setDefaultTemplateType(SceneProtocol.SceneInfo self) {
        if (self == null) {
            return;
        }

        for (SceneProtocol.LayerInfo layer : self.getLayerList()) {
            layer.setSourceType(0);
        }
    }

    /**
     * Gives scene a fresh divider. Each layer gets no rotation, no flip, a new frame and a full
     * srcWindow. Windows and crops are kept. scene must not be null.
     */
    public static void setDefaultScene(SceneProtocol.SceneInfo scene) {
        scene.setDividerLine(new SceneProtocol.DividerInfo());
        for (SceneProtocol.LayerInfo layer : scene.getLayerList()) {
            layer.setRotation(0);
            layer.setFlip(0);
            layer.setFrame(new SceneProtocol.FrameInfo());
            layer.setSrcWindow(getDefaultSrcWindow());
        }
    }

    /**
     * Maps a window into pixel space inside bound. Because y grows upward, top and bottom are
     * measured from bound.bottom. On a 0,0,1920,1080 bound, the default PIP window (45000, 80000,
     * 250000, 250000) gives left 86, right 566, bottom 1080-86 = 994 and top 1080-356 = 724.
     */
    public static Rect calWindowRect(Rect bound, SceneProtocol.WindowInfo window) {
        Rect rect = new Rect();
        rect.left = bound.left + Math.round(window.getFloatX() * bound.width());
        rect.right = bound.left + Math.round((window.getFloatX() + window.getFloatWidth()) * bound.width());
        // The right and top edges are rounded from the summed fraction, not as origin plus rounded
        // size, so windows that share an edge map to the same pixel.
        rect.bottom = bound.bottom - Math.round(window.getFloatY() * bound.height());
        rect.top = bound.bottom - Math.round((window.getFloatY() + window.getFloatHeight()) * bound.height());

        return rect;
    }

    /**
     * Pans the srcWindow for a drag of delta_x, delta_y screen pixels, where positive delta_y
     * points down the screen. Upright layers pan only along an axis where the picture is at least
     * as large as the window, and the picture keeps covering it. Rotated layers are moved as a
     * footprint with width and height swapped about its center.
     */
    public static void moveSrcWindow(SceneProtocol.LayerInfo layer, float delta_x, float delta_y, Rect bound) {
        SceneProtocol.WindowInfo window;
        float dx;
        float dy;
        float selector_left;
        float selector_top;
        float center_x;
        float center_y;
        float window_sourceZoom_x;
        float window_sourceZoom_y;
        float src_left_offset;
        float src_top_offset;
        float src_sourceZoom_x;
        float src_sourceZoom_y;
        window = layer.getSrcWindow();
        // These are the window's width and height in canvas pixels. The next four values express
        // the srcWindow in those same pixels, relative to the window.
        window_sourceZoom_x = layer.getWindow().getWidth() / 1000000.0f * 1920.0f;
        window_sourceZoom_y = layer.getWindow().getHeight() / 1000000.0f * 1080.0f;
        src_left_offset = window.getX() / 1000000.0f * window_sourceZoom_x;
        src_top_offset = window.getY() / 1000000.0f * window_sourceZoom_y;
        src_sourceZoom_x = window.getWidth() / 1000000.0f * window_sourceZoom_x;
        src_sourceZoom_y = window.getHeight() / 1000000.0f * window_sourceZoom_y;

        // Subtracting delta_y turns a downward screen drag into a smaller upward-measured offset.
        selector_left = src_left_offset + delta_x;
        selector_top = src_top_offset - delta_y;

        if (layer.getRotation() % 180 == 0) {
            // only a source larger than the window can be panned, and it must keep covering the window
            if (window.getWidth() >= 1000000) {
                // The drag is scaled by bound.width(), the screen size of the whole canvas, into
                // millionths. On a 1920 px bound, a drag of 300 px adds 156250.
                dx = layer.getSrcWindow().getX();
                dx = dx + Math.round(delta_x / bound.width() * 1000000);
                // A right drag cannot push x above 0, so the picture's left edge stays at or
                // beyond the window's left edge. For example, x -200000 plus 312500 gives 112500,
                // which is clamped to 0.
                dx = delta_x > 0 ? (dx >= 0 ? 0 : dx) : dx;
                // A left drag keeps x + width at or above 1000000, so the right edge stays
                // covered. The vertical lines below use the same pair of rules, with the signs
                // inverted for the upward y axis.
                dx = delta_x < 0 ? ((dx + window.getWidth()) < 1000000 ? 1000000 - window.getWidth() : dx) : dx;
                layer.getSrcWindow().setX(Math.round(dx));
            }

            if (window.getHeight() >= 1000000) {
                dy = layer.getSrcWindow().getY();
                dy = dy - Math.round(delta_y / bound.height() * 1000000);
                dy = delta_y < 0 ? (dy >= 0 ? 0 : dy) : dy;
                dy = delta_y > 0 ? ((dy + window.getHeight()) < 1000000 ? 1000000 - window.getHeight() : dy) : dy;
                layer.getSrcWindow().setY(Math.round(dy));
            }
        } else {
            // rotated source: its width and height swap around the center
            center_x = selector_left + src_sourceZoom_x / 2;
            center_y = selector_top + src_sourceZoom_y / 2;

            // If the swapped footprint's left edge would sit at or inside the window's left edge,
            // the center is pinned so that edge lands exactly at 0. The vertical test works the
            // same way.
            if (center_x - src_sourceZoom_y / 2.0 >= 0) {
                center_x = src_sourceZoom_y / 2;
            }
            if (center_y - src_sourceZoom_x / 2.0 >= 0) {
                center_y = src_sourceZoom_x / 2;
            }

            // The far edge is pinned after the near one, so a footprint smaller than the window
            // ends flush with the right and top. Subtracting the unswapped half-size turns the
            // center back into the stored top-left corner.
            selector_top = (center_y + src_sourceZoom_x / 2.0 <= window_sourceZoom_y ? window_sourceZoom_y - src_sourceZoom_x / 2 : center_y) - src_sourceZoom_y / 2;
            selector_left = (center_x + src_sourceZoom_y / 2.0 <= window_sourceZoom_x ? window_sourceZoom_x - src_sourceZoom_y / 2 : center_x) - src_sourceZoom_x / 2;
            window.setX(Math.round(selector_left / window_sourceZoom_x * 1000000));
            window.setY(Math.round(selector_top / window_sourceZoom_y * 1000000));
        }
    }

    /**
     * Moves the layer's window by a drag of screen pixels and keeps it within the 1920x1080
     * canvas. It returns the movement actually applied as {dx, dy} in canvas pixels, with dy in
     * screen direction. For a 480 px window at x 0, a drag of -50 px returns dx 0 and leaves x
     * unchanged.
     */
    public static float[] moveWindow(SceneProtocol.LayerInfo layer, float delta_x, float delta_y, Rect bound) {
        if (layer == null) {
            Assertions.checkState(false);
            return new float[]{0.0f, 0.0f};
        }

        SceneProtocol.WindowInfo window = layer.getWindow();
        // The window is converted to canvas pixels so that the clamp can compare against the fixed
        // 1920 and 1080 limits.
        float item_left = window.getX() / 1000000.0f * 1920.0f;
        float item_top = window.getY() / 1000000.0f * 1080.0f;
        float item_width = window.getWidth() / 1000000.0f * 1920.0f;
        float item_height = window.getHeight() / 1000000.0f * 1080.0f;
        float selector_left = item_left + delta_x;
        float selector_top = item_top - delta_y;
        float center_x;
        float center_y;
        boolean hasChanged_x;
        boolean hasChanged_y;
        // hasChanged is false only when the window was already against the edge it is pushed to. A
        // move that stays inside sets it true without comparing values.
        if (layer.getRotation() % 180 == 0) {
            if (selector_left <= 0) {
                hasChanged_x = item_left != 0;
                selector_left = 0;
            } else if (selector_left + item_width >= 1920.0f) {
                selector_left = 1920.0f - item_width;
                hasChanged_x = item_left != selector_left;
            } else {
                hasChanged_x = true;
            }

            if (selector_top <= 0) {
                hasChanged_y = item_top != 0;
                selector_top = 0;
            } else if (selector_top + item_height >= 1080.0f) {
                selector_top = 1080.0f - item_height;
                hasChanged_y = item_top != selector_top;
            } else {
                hasChanged_y = true;
            }
        } else {
            // rotated window: its width and height swap around the center
            center_x = selector_left + item_width / 2;
            center_y = selector_top + item_height / 2;
            if (center_x - item_height / 2.0 <= 0) {
                center_x = item_height / 2;
            }
            if (center_y - item_width / 2.0 <= 0) {
                center_y = item_width / 2;
            }
            selector_left = (center_x + item_height / 2.0 >= 1920.0 ? 1920.0f - item_height / 2 : center_x) - item_width / 2;
            hasChanged_x = item_left != selector_left;
            selector_top = (center_y + item_width / 2.0 >= 1080.0 ? 1080.0f - item_width / 2 : center_y) - item_height / 2;
            hasChanged_y = item_top != selector_top;
        }

        // Write back only on change, so a drag held against an edge does not re-round and slowly
        // shift the stored coordinates.
        if (hasChanged_x || hasChanged_y) {
            window.setX(Math.round(selector_left / 1920.0f * 1000000));
            window.setY(Math.round(selector_top / 1080.0f * 1000000));
        }

        // The difference between the clamped and the original corner lets a caller move linked
        // views by the same amount. The y term is reversed back into screen direction.
        return new float[]{selector_left - item_left, item_top - selector_top};
    }

    /**
     * Fits the srcWindow to the source inside the layer's window. If the source's native size fits
     * inside the window, the picture fills one axis fully and is centered on the other. Otherwise
     * it is fitted using getCropRatio against the window's pixel aspect. A null layer is ignored
     * and needZoom is not read.
     */
    public static void centerSrcWindow(SceneProtocol.LayerInfo layer, boolean needZoom) {
        if (layer == null) {
            return;
        }
        float cropRatio = getCropRatio(layer);
        SceneProtocol.WindowInfo window = layer.getWindow();
        SceneProtocol.WindowInfo srcWindow = layer.getSrcWindow();
        // Multiplying the millionths ratio by 16/9 gives the pixel aspect, because one millionth
        // of width is 1920/1080 times wider than one millionth of height. A full window therefore
        // gives 16/9.
        float windowRatio = (float) window.getWidth() / (float) window.getHeight() * 16 / 9;

        // Expresses the source's native size as millionths of the canvas: a 640x480 source gives
        // 333333 by 444444.
        int maxWidth = Math.round(layer.getSourceWidth() / 1920f * 1000000);
        int maxHeight = Math.round(layer.getSourceHeight() / 1080f * 1000000);

        // In this branch the source aspect decides which axis is full. A 640x480 source in a full
        // window has windowRatio_x 3, which is at least windowRatio_y 2.25, so the height is full
        // and the width is 333333 × 2.25 = 749999, centered at x 125001.
        if (maxWidth <= window.getWidth() && maxHeight <= window.getHeight()) {
            int srcWidth_center;
            int srcHeight_center;
            float windowRatio_x = 1920.0f / layer.getSourceWidth();
            float windowRatio_y = 1080.0f / layer.getSourceHeight();
            if ((windowRatio_x - windowRatio_y) >= 0) {
                srcWidth_center = Math.round((float) maxWidth / window.getWidth() * 1000000 * windowRatio_y);
                srcHeight_center = Math.round(1000000);
                srcWindow.setX(Math.round((1000000 - srcWidth_center) / 2.0f));
                srcWindow.setY(0);
            } else {
                srcWidth_center = Math.round(1000000);
                srcHeight_center = Math.round((float) maxHeight / window.getHeight() * 1000000 * windowRatio_x);
                srcWindow.setX(0);
                srcWindow.setY(Math.round((1000000 - srcHeight_center) / 2.0f));
            }

            srcWindow.setWidth(srcWidth_center);
            srcWindow.setHeight(srcHeight_center);

            Logger.d(TAG,"centerSrcWindow srcWindow width " + srcWindow.getWidth() + " height:" + srcWindow.getHeight() + " X:" + srcWindow.getX() + " Y:" + srcWindow.getY());
            Logger.d(TAG,"centerSrcWindow srcWindow toString: " + srcWindow);

            Logger.d(TAG,"centerSrcWindow CropWindow toString: " + layer.getCropWindow());

        } else {
            // If the crop is at least as wide as the window, the width is full and the height is
            // letterboxed. Otherwise the height is full. In a 1920x1080 window a 4/3 crop is
            // narrower, so w = 1080 × 4/3 = 1440 px, which gives 750000 at x 125000.
            if (cropRatio >= windowRatio) {
                srcWindow.setX(0);
                srcWindow.setWidth(1000000);
                int h = Math.round(Math.round(window.getWidth()/1000000f * 1920.0f)/ cropRatio);
                h = Math.round((float) h/Math.round(window.getHeight()/1000000f * 1080.0f)*1000000);
                srcWindow.setHeight(h);
                srcWindow.setY(Math.round((1000000 - srcWindow.getHeight()) / 2.0f));
            } else {
                srcWindow.setY(0);
                srcWindow.setHeight(1000000);
                int w = Math.round(Math.round(window.getHeight()/1000000f * 1080.0f)* cropRatio);
                w = Math.round((float) w/Math.round(window.getWidth()/1000000f * 1920.0f)*1000000);
                srcWindow.setWidth(w);
                srcWindow.setX(Math.round((1000000 - srcWindow.getWidth()) / 2.0f));
            }
        }
    }

    /**
     * Toggles the srcWindow between fit, where the whole picture shows with bars, and fill, where
     * the picture covers the window and overflows. needChange is set when the picture overflows,
     * exactly matches the window, or sits strictly inside it. A picture that touches the window on
     * one axis only counts as fit, and in that case fill is applied.
     */
    public static void changeSrcWindowToFillOrFit(SceneProtocol.LayerInfo self) {

        if (self == null) {
            Logger.e(TAG,"","changeSrcWindowToFillOrFit self is null.");
            return;
        }

        // needChange true produces a fit, and false produces a fill, in both the upright and the
        // rotated branches.
        boolean needChange = false;
        if (self.getRotation() % 180 == 0) {
            // Checks whether the picture extends past the window on any side.
            if (self.getSrcWindow().getX() < 0 || self.getSrcWindow().getY() < 0 || (self.getSrcWindow().getX() + self.getSrcWindow().getWidth()) > 1000000 || (self.getSrcWindow().getY() + self.getSrcWindow().getHeight()) > 1000000) {
                needChange = true;
            }
            // Checks whether the picture matches the window exactly. This also triggers a fit,
            // because the aspects are not assumed to match.
            if(self.getSrcWindow().getX() == 0  && self.getSrcWindow().getY() ==0 && (self.getSrcWindow().getX() + self.getSrcWindow().getWidth()) == 1000000
                    && (self.getSrcWindow().getY() + self.getSrcWindow().getHeight()) == 1000000){
                needChange = true;
            }
            // Checks whether the picture is strictly inside on all four sides, for example after
            // zooming out.
            if(self.getSrcWindow().getX() > 0  && self.getSrcWindow().getY() >0 && (self.getSrcWindow().getX() + self.getSrcWindow().getWidth()) < 1000000
                    && (self.getSrcWindow().getY() + self.getSrcWindow().getHeight()) < 1000000){
                needChange = true;
            }
        } else {
            // For rotated layers the same three tests are applied in canvas pixels to the
            // srcWindow footprint, with its width and height swapped about its center.
            float x = (float)self.getWindow().getX() / (float)1000000.0 * 1920.0f;
            float y = (float)self.getWindow().getY() / (float)1000000.0 * 1080.0f;
            float width = (float)self.getWindow().getWidth() / (float)1000000.0 * 1920.0f;
            float height = (float)self.getWindow().getHeight() / (float)1000000.0 * 1080.0f;
            float rot_x = x + (float)self.getSrcWindow().getX() / (float)1000000.0 * width;
            float rot_y = y + (float)self.getSrcWindow().getY() / (float)1000000.0 * height;
            float rot_height = ((float)self.getSrcWindow().getWidth()) / (float)1000000.0 * width;
            float rot_width = ((float)self.getSrcWindow().getHeight()) / (float)1000000.0 * height;
            float center_x =rot_x + rot_height/2.0f;
            float center_y =rot_y + rot_width/2.0f;
            rot_x = center_x - rot_width/2.0f;
            rot_y = center_y - rot_height/2.0f;
            if (rot_x < x || rot_y < y || (rot_x + rot_width) > width || (rot_y + rot_height) > height) {
                needChange = true;
            }
            if (rot_x == x && rot_y == y && (rot_x + rot_width) == width && (rot_y + rot_height) == height) {
                needChange = true;
            }
            if (rot_x > x && rot_y > y && (rot_x + rot_width) < width && (rot_y + rot_height) < height) {
                needChange = true;
            }
        }

        // Cropped source size in source pixels. Only the ratio of the two values is used below.
        float px_new_src_width = self.getSourceWidth() * ((float) self.getCropWindow().getWidth() / (float) 1000000);
        float px_new_src_height = self.getSourceHeight() * ((float) self.getCropWindow().getHeight() / (float) 1000000);
        float window_width = (float) self.getWindow().getWidth() / (float) 1000000.0 * (float) 1920.0;
        float window_height = (float) self.getWindow().getHeight() / (float) 1000000.0 * (float) 1080.0;

        if (needChange) {
            // Fit: the wider side goes full. A 640x480 source in a 1920x1080 window has ratio
            // 1.333, below 1.778, so the width becomes 1440/1920 = 750000 at x 125000 and the
            // height stays 1000000.
            if (self.getRotation() % 180 == 0) {
                double srcRotioTemp = px_new_src_width * 1.0 / px_new_src_height;
                float windowRotio = window_width / window_height;
                if(srcRotioTemp >= windowRotio){
                    float intRotioTemp = px_new_src_height / (px_new_src_width / window_width);
                    intRotioTemp = intRotioTemp/window_height;
                    int set_width = 1000000;
                    int set_height = Math.round(intRotioTemp*1000000);
                    self.getSrcWindow().setX(0);
                    self.getSrcWindow().setWidth(set_width);
                    self.getSrcWindow().setHeight(set_height);
                    self.getSrcWindow().setY((1000000-self.getSrcWindow().getHeight())/2);
                }else {
                    float intRotioTemp = px_new_src_width / (px_new_src_height / window_height);
                    intRotioTemp = intRotioTemp/window_width;
                    int set_height = 1000000;
                    int set_width = Math.round(intRotioTemp*1000000);
                    self.getSrcWindow().setY(0);
                    self.getSrcWindow().setHeight(set_height);
                    self.getSrcWindow().setWidth(set_width);
                    self.getSrcWindow().setX((1000000 - self.getSrcWindow().getWidth())/2);
                }
            } else {
                float windowRotio = 1.0f*window_width/window_height;
                if( (px_new_src_height * 1.0 / px_new_src_width) >= windowRotio){
                    int set_height = Math.round(windowRotio*1000000);
                    int set_width = Math.round(((1.0f*px_new_src_width/px_new_src_height)*window_width/window_width)*1000000);
                    self.getSrcWindow().setHeight(set_height);
                    self.getSrcWindow().setWidth(set_width);
                    self.getSrcWindow().setX((1000000 - self.getSrcWindow().getWidth()) / 2);
                    self.getSrcWindow().setY((1000000 - self.getSrcWindow().getHeight()) / 2);
                }else{
                    int set_width = Math.round(((float)window_height/(float)window_width)*1000000);
                    int set_height = Math.round((window_height/((1.0f*px_new_src_width/px_new_src_height))/window_height)*1000000);
                    self.getSrcWindow().setWidth(set_width);
                    self.getSrcWindow().setHeight(set_height);
                    self.getSrcWindow().setX((1000000 - self.getSrcWindow().getWidth()) / 2);
                    self.getSrcWindow().setY((1000000 - self.getSrcWindow().getHeight()) / 2);
                }
            }
        } else {
            // Fill: the narrower aspect goes full on its matching axis. The same 4:3 source gets
            // width 1000000, height 1333333 and y (1000000-1333333)/2 = -166666, so the picture
            // overflows both the top and the bottom.
            if (self.getRotation() % 180 == 0) {
                double srcRotioTemp = px_new_src_width * 1.0 / px_new_src_height;
                float windowRotio = window_width / window_height;
                if(srcRotioTemp <= windowRotio){
                    float intRotioTemp = px_new_src_height / (px_new_src_width / window_width);
                    intRotioTemp = intRotioTemp/window_height;
                    int set_width = 1000000;
                    int set_height = Math.round(intRotioTemp*1000000);
                    self.getSrcWindow().x = 0;
                    self.getSrcWindow().width = set_width;
                    self.getSrcWindow().height = set_height;
                    self.getSrcWindow().y = (1000000-self.getSrcWindow().getHeight())/2;
                }else {
                    float intRotioTemp = px_new_src_width / (px_new_src_height / window_height);
                    intRotioTemp = intRotioTemp/window_width;
                    int set_height = 1000000;
                    int set_width = Math.round(intRotioTemp*1000000);
                    self.getSrcWindow().y = 0;
                    self.getSrcWindow().height = set_height;
                    self.getSrcWindow().width = set_width;
                    self.getSrcWindow().x = (1000000 - self.getSrcWindow().getWidth())/2;
                }
            } else {
                float windowRotio = 1.0f*window_width/window_height;
                if( (px_new_src_height * 1.0 / px_new_src_width) >= windowRotio){
                    int set_width = Math.round(((float)window_height/(float)window_width)*1000000);
                    int set_height = Math.round((window_height/((1.0f*px_new_src_width/px_new_src_height))/window_height)*1000000);
                    self.getSrcWindow().width = set_width;
                    self.getSrcWindow().height = set_height;
                    self.getSrcWindow().x = (1000000 - self.getSrcWindow().getWidth()) / 2;
                    self.getSrcWindow().y = (1000000 - self.getSrcWindow().getHeight()) / 2;
                }else{
                    int set_height = Math.round(windowRotio*1000000);
                    float temp = 1.0f*px_new_src_width/px_new_src_height;
                    temp = temp*window_width/window_width;
                    int set_width = Math.round(temp*1000000);
                    self.getSrcWindow().width = set_width;
                    self.getSrcWindow().height = set_height;
                    self.getSrcWindow().x = (1000000 - self.getSrcWindow().getWidth()) / 2;
                    self.getSrcWindow().y = (1000000 - self.getSrcWindow().getHeight()) / 2;
                }
            }
        }
    }

    /**
     * Runs the same three tests as changeSrcWindowToFillOrFit. It applies only the fit branch, and
     * only when the picture overflows, matches exactly or sits strictly inside. A picture that
     * already touches on one axis is left alone. self must not be null.
     */
    public static void changeWindowToFit(SceneProtocol.LayerInfo self) {
        boolean needChange = false;
        if (self.getRotation() % 180 == 0) {
            if (self.getSrcWindow().getX() < 0 || self.getSrcWindow().getY() < 0 || (self.getSrcWindow().getX() + self.getSrcWindow().getWidth()) > 1000000 || (self.getSrcWindow().getY() + self.getSrcWindow().getHeight()) > 1000000) {
                needChange = true;
            }
            if(self.getSrcWindow().getX() == 0  && self.getSrcWindow().getY() ==0 && (self.getSrcWindow().getX() + self.getSrcWindow().getWidth()) == 1000000
                    && (self.getSrcWindow().getY() + self.getSrcWindow().getHeight()) == 1000000){
                needChange = true;
            }
            if(self.getSrcWindow().getX() > 0  && self.getSrcWindow().getY() >0 && (self.getSrcWindow().getX() + self.getSrcWindow().getWidth()) < 1000000
                    && (self.getSrcWindow().getY() + self.getSrcWindow().getHeight()) < 1000000){
                needChange = true;
            }
        } else {
            float x = (float)self.getWindow().getX() / (float)1000000.0 * 1920.0f;
            float y = (float)self.getWindow().getY() / (float)1000000.0 * 1080.0f;
            float width = (float)self.getWindow().getWidth() / (float)1000000.0 * 1920.0f;
            float height = (float)self.getWindow().getHeight() / (float)1000000.0 * 1080.0f;
            float rot_x = x + (float)self.getSrcWindow().getX() / (float)1000000.0 * width;
            float rot_y = y + (float)self.getSrcWindow().getY() / (float)1000000.0 * height;
            float rot_height = ((float)self.getSrcWindow().getWidth()) / (float)1000000.0 * width;
            float rot_width = ((float)self.getSrcWindow().getHeight()) / (float)1000000.0 * height;
            float center_x =rot_x + rot_height/2.0f;
            float center_y =rot_y + rot_width/2.0f;
            rot_x = center_x - rot_width/2.0f;
            rot_y = center_y - rot_height/2.0f;
            if (rot_x < x || rot_y < y || (rot_x + rot_width) > width || (rot_y + rot_height) > height) {
                needChange = true;
            }
            if (rot_x == x && rot_y == y && (rot_x + rot_width) == width && (rot_y + rot_height) == height) {
                needChange = true;
            }
            if (rot_x > x && rot_y > y && (rot_x + rot_width) < width && (rot_y + rot_height) < height) {
                needChange = true;
            }
        }

        float px_new_src_width = self.getSourceWidth() * ((float) self.getCropWindow().getWidth() / (float) 1000000);
        float px_new_src_height = self.getSourceHeight() * ((float) self.getCropWindow().getHeight() / (float) 1000000);

        float window_width = (float) self.getWindow().getWidth() / (float) 1000000.0 * 1920f;
        float window_height = (float) self.getWindow().getHeight() / (float) 1000000.0 * 1080f;

        // Same fit formulas as changeSrcWindowToFillOrFit. Without needChange the srcWindow is
        // left untouched.
        if (needChange) {
            if (self.getRotation() % 180 == 0) {
                double srcRotioTemp = px_new_src_width * 1.0 / px_new_src_height;
                float windowRotio = window_width / window_height;
                if(srcRotioTemp >= windowRotio){
                    float intRotioTemp = px_new_src_height / (px_new_src_width / window_width);
                    intRotioTemp = intRotioTemp/window_height;
                    int set_width = 1000000;
                    int set_height = Math.round(intRotioTemp*1000000);
                    self.getSrcWindow().setX(0);
                    self.getSrcWindow().setWidth(set_width);
                    self.getSrcWindow().setHeight(set_height);
                    self.getSrcWindow().setY((1000000-self.getSrcWindow().getHeight())/2);
                }else {
                    float intRotioTemp = px_new_src_width / (px_new_src_height / window_height);
                    intRotioTemp = intRotioTemp/window_width;
                    int set_height = 1000000;
                    int set_width = Math.round(intRotioTemp*1000000);
                    self.getSrcWindow().setY(0);
                    self.getSrcWindow().setHeight(set_height);
                    self.getSrcWindow().setWidth(set_width);
                    self.getSrcWindow().setX((1000000 - self.getSrcWindow().getWidth())/2);
                }
            } else {
                float windowRotio = 1.0f*window_width/window_height;
                if( (px_new_src_height * 1.0 / px_new_src_width) >= windowRotio){
                    int set_height = Math.round(windowRotio*1000000);
                    int set_width = Math.round(((1.0f*px_new_src_width/px_new_src_height)*window_width/window_width)*1000000);
                    self.getSrcWindow().setHeight(set_height);
                    self.getSrcWindow().setWidth(set_width);
                    self.getSrcWindow().setX((1000000 - self.getSrcWindow().getWidth()) / 2);
                    self.getSrcWindow().setY((1000000 - self.getSrcWindow().getHeight()) / 2);
                }else{
                    int set_width = Math.round(((float)window_height/(float)window_width)*1000000);
                    int set_height = Math.round((window_height/((1.0f*px_new_src_width/px_new_src_height))/window_height)*1000000);
                    self.getSrcWindow().setWidth(set_width);
                    self.getSrcWindow().setHeight(set_height);
                    self.getSrcWindow().setX((1000000 - self.getSrcWindow().getWidth()) / 2);
                    self.getSrcWindow().setY((1000000 - self.getSrcWindow().getHeight()) / 2);
                }
            }
        }
    }
    /* step1: check fill or fit, step2: apply fit or fill */
    public static void fitOrFillWindow(SceneProtocol.LayerInfo self) {
        if (self == null) {
            return;
        }

        // This is the crop's aspect, which is compared with the window's pixel aspect to decide
        // which full axis means fit and which means fill.
        float scaleRatio = getCropRatio(self);
        SceneProtocol.WindowInfo window = self.getSrcWindow();
        SceneProtocol.WindowInfo windowLayout = self.getWindow();
        boolean isFill;
        boolean isFit;
        // When the crop is wider than the window, a full-width picture is a fit and a full-height
        // one is a fill. When the crop is narrower the roles swap. Exact float comparison means
        // only values stored as exactly 1000000 count.
        if (scaleRatio >= ((float)Math.round(windowLayout.getFloatWidth()*1920)/Math.round(windowLayout.getFloatHeight()*1080))) {
            isFit = window.getFloatWidth() == 1.0f;
            isFill  = window.getFloatHeight() == 1.0f;
        }else {
            isFill = window.getFloatWidth() == 1.0f;
            isFit  = window.getFloatHeight() == 1.0f;
        }

        LogUtils.d("fitOrFillWindow isFill="+isFill +"isFit"+isFit);

        // Fill only becomes fit, fit only becomes fill, neither becomes fit, and both (matching
        // aspect) becomes fill.
        if(isFill && !isFit){
            fitSrcWindow(windowLayout,window,scaleRatio);
        }else if(isFit && !isFill){
            fillSrcWindow(windowLayout,window,scaleRatio,self.getRotation());
        }else if(!isFill &&!isFit){
            fitSrcWindow(windowLayout,window,scaleRatio);
        }else{
            fillSrcWindow(windowLayout,window,scaleRatio,self.getRotation());
        }
    }

    /**
     * Writes a fit srcWindow in window pixels, centered along the axis with bars. In a 1920x1080
     * window with ratio 4/3, pxWidth is 1440 and pxX is 960-720 = 240, which gives x 125000 and
     * width 750000.
     */
    private static void fitSrcWindow(SceneProtocol.WindowInfo windowLayout, SceneProtocol.WindowInfo srcWindow, float scaleRatio){
        int pxWindowWidth = Math.round(windowLayout.getFloatWidth() * 1920);
        int pxWindowHeight = Math.round(windowLayout.getFloatHeight() * 1080);
        int pxX ;
        int pxY ;
        int pxWidth ;
        int pxHeight ;
        // The height of a wide picture comes from the full window width divided by the ratio.
        if (scaleRatio >= (float) pxWindowWidth / (float) pxWindowHeight) {
            pxHeight = Math.round(1.0f * pxWindowWidth/scaleRatio);
            pxWidth = pxWindowWidth;
            pxX = 0;
            pxY = pxWindowHeight / 2 - pxHeight / 2;
            LogUtils.d("fitSrcWindow pxWindowWidth="+pxWindowWidth+" pxWindowHeight="+pxWindowHeight +" pxHeight="+pxHeight+" pxWidth="+pxWidth+" pxX="+pxX+" pxY="+pxY);
            srcWindow.setX(Math.round(pxX * 1000000f / (float) pxWindowWidth));
            srcWindow.setWidth(Math.round(pxWidth * 1000000f / (float) pxWindowWidth));
            srcWindow.setY(Math.round(pxY * 1000000f /(float) pxWindowHeight));
            srcWindow.setHeight(Math.round(pxHeight * 1000000f / (float) pxWindowHeight));
        } else {
            pxHeight = pxWindowHeight;
            pxWidth = Math.round(pxWindowHeight * scaleRatio);
            pxX = pxWindowWidth / 2 - pxWidth / 2;
            pxY = 0;

            srcWindow.setX(Math.round(pxX * 1000000f / (float) pxWindowWidth));
            srcWindow.setWidth(Math.round(pxWidth * 1000000f / (float) pxWindowWidth));
            srcWindow.setY(Math.round(pxY * 1000000f /(float)  pxWindowHeight));
            srcWindow.setHeight(Math.round(pxHeight * 1000000f / (float) pxWindowHeight));
        }
    }

    /**
     * Writes a fill srcWindow. Its sizes start from the full canvas side, 1080 or 1920, rather
     * than from the window's pixel size, and it is centered in the window. For a 1920x1080 window
     * with ratio 4/3: pxWidth 1920, pxHeight 1440 and pxY 540-720 = -180, so y is -166667 and
     * height is 1333333.
     */
    private static void   fillSrcWindow(SceneProtocol.WindowInfo windowLayout, SceneProtocol.WindowInfo srcWindow, float scaleRatio, int rotationAngle){
        int pxWindowWidth = Math.round(windowLayout.getFloatWidth() * 1920);
        int pxWindowHeight = Math.round(windowLayout.getFloatHeight() * 1080);
        int pxX ;
        int pxY ;
        int pxWidth ;
        int pxHeight ;
        float windowScale = (float) pxWindowWidth / (float) pxWindowHeight;
        if (rotationAngle % 180 == 0) {
            if (scaleRatio >= windowScale) {
                pxHeight = 1080;
                pxWidth = Math.round(pxHeight * scaleRatio);
                pxX = pxWindowWidth / 2 - pxWidth / 2;
                pxY = pxWindowHeight / 2 - pxHeight / 2;
                LogUtils.d("fillSrcWindow pxWindowWidth="+pxWindowWidth+" pxWindowHeight="+pxWindowHeight +" pxHeight="+pxHeight+" pxWidth="+pxWidth+" pxX="+pxX+" pxY="+pxY);
                srcWindow.setX(Math.round(pxX * 1000000f / (float) pxWindowWidth));
                srcWindow.setWidth(Math.round(pxWidth * 1000000f / (float) pxWindowWidth));
                srcWindow.setY(Math.round(pxY * 1000000f /(float) pxWindowHeight));
                srcWindow.setHeight(Math.round(pxHeight * 1000000f / (float) pxWindowHeight));
            } else {
                pxWidth = 1920;
                pxHeight = Math.round(pxWidth / scaleRatio);
                pxX = 0;
                pxY = pxWindowHeight / 2 - pxHeight / 2;
                srcWindow.setX(Math.round(pxX * 1000000f / (float) pxWindowWidth));
                srcWindow.setWidth(Math.round(pxWidth * 1000000f / (float) pxWindowWidth));
                srcWindow.setY(Math.round(pxY * 1000000f /(float)  pxWindowHeight));
                srcWindow.setHeight(Math.round(pxHeight * 1000000f / (float) pxWindowHeight));
            }
        } else {
            if (scaleRatio >= windowScale) {
                pxHeight = 1080;
                pxWidth = Math.round(pxHeight * scaleRatio);
                pxX = pxWindowWidth / 2 - pxWidth / 2;
                pxY = pxWindowHeight / 2 - pxHeight / 2;

                LogUtils.d("fillSrcWindow pxWindowWidth="+pxWindowWidth+" pxWindowHeight="+pxWindowHeight +" pxHeight="+pxHeight+" pxWidth="+pxWidth+" pxX="+pxX+" pxY="+pxY);
                srcWindow.setX(Math.round(pxX * 1000000f / (float) pxWindowWidth));
                srcWindow.setWidth(Math.round(pxWidth * 1000000f / (float) pxWindowWidth));
                srcWindow.setY(Math.round(pxY * 1000000f /(float) pxWindowHeight));
                srcWindow.setHeight(Math.round(pxHeight * 1000000f / (float) pxWindowHeight));
            } else {
                pxWidth = 1920;
                pxHeight = Math.round(pxWidth / scaleRatio);
                pxX = 0;
                pxY = pxWindowHeight / 2 - pxHeight / 2;


                srcWindow.setX(Math.round(pxX * 1000000f / (float) pxWindowWidth));
                srcWindow.setWidth(Math.round(pxWidth * 1000000f / (float) pxWindowWidth));
                srcWindow.setY(Math.round(pxY * 1000000f /(float)  pxWindowHeight));
                srcWindow.setHeight(Math.round(pxHeight * 1000000f / (float) pxWindowHeight));
            }
        }
    }

    /**
     * Aspect the picture should keep. Crop type 0 multiplies the crop's width/height by the source
     * aspect, type 1 uses the source aspect, 2 is 4:3, 3 is 16:9 and 4 is 1:1. Any other type
     * returns -1. Example: type 0 with crop 500000x1000000 on a 1920x1080 source gives 0.5 × 1.778
     * = 0.889. A zero source height yields Infinity or NaN by float division.
     */
    public static float getCropRatio(SceneProtocol.LayerInfo layer) {
        float scaleRatio = -1;
        SceneProtocol.CropWindowInfo cropInfo = layer.getCropWindow();
        switch (cropInfo.getType()) {
            case 0:
                scaleRatio = (float) cropInfo.getWidth() / (float) cropInfo.getHeight();
                scaleRatio = scaleRatio * ((float) layer.getSourceWidth() / (float) layer.getSourceHeight());
                break;
            case 1:
                scaleRatio = (float) layer.getSourceWidth() / (float) layer.getSourceHeight();
                break;
            case 2:
                scaleRatio = (float) 4 / (float) 3;
                break;
            case 3:
                scaleRatio = (float) 16 / (float) 9;
                break;
            case 4:
                scaleRatio = (float) 1;
                break;
            default:
                break;
        }
        return scaleRatio;
    }


    /**
     * Re-centers the srcWindow after a change in size. Along an axis where it is no larger than
     * the window it is centered. Along an axis where it is larger, it is shifted back so that no
     * gap opens. When both axes are larger the srcWindow is left as it is. A null self is ignored.
     */
    public static void boundWindow(SceneProtocol.LayerInfo self) {

        if (self == null) {
            return;
        }

        float scaleRatio = getCropRatio(self);
        SceneProtocol.WindowInfo window = self.getWindow();
        SceneProtocol.WindowInfo src_window = self.getSrcWindow();
        // Example: width 750000 and height 1000000 gives x 125000 and y 0.
        if (src_window.getWidth() <= 1000000 && src_window.getHeight() <= 1000000) {
            src_window.setX(Math.round((1000000 - src_window.getWidth()) / 2.0f));
            src_window.setY(Math.round((1000000 - src_window.getHeight()) / 2.0f));
        } else if (src_window.getWidth() <= 1000000) {
            src_window.setX(Math.round((1000000 - src_window.getWidth()) / 2.0f));
            if (src_window.getY() > 0) {
                src_window.setY(0);
            } else if (src_window.getY() + src_window.getHeight() < 1000000) {
                src_window.setY(1000000 - src_window.getHeight());
            }
        } else if (src_window.getHeight() <= 1000000) {
            src_window.setY(Math.round((1000000 - src_window.getHeight()) / 2.0f));
            if (src_window.getX() > 0) {
                src_window.setX(0);
            } else if (src_window.getX() + src_window.getWidth() < 1000000) {
                src_window.setX(1000000 - src_window.getWidth());
            }
        }
    }

    /**
     * Drags the side-by-side boundary by delta_x millionths. Layer 0 widens by that amount, while
     * layer 1 moves right and narrows. With delta_x 100000 on the default halves, layer 0 becomes
     * 600000 wide and layer 1 starts at 600000 with width 400000. self must not be null.
     */
    public static void moveDivider(SceneProtocol.SceneInfo self, int delta_x) {
        int layerId = 0;
        for (SceneProtocol.LayerInfo layer : self.getLayerList()) {
            // Only the first two layers are resized. Any later layer only goes through the
            // centering and reset at the end of the loop.
            if (layerId == 0) {
                layer.getWindow().setWidth(layer.getWindow().getWidth() + delta_x);
                float windowRatio = (float) layer.getWindow().getWidth() / (float) layer.getWindow().getHeight() * 16 / 9;
                float ratio = getCropRatio(layer);
                float px_new_src_width = Math.round(Math.round(delta_x / 1000000f * 1920f) / ratio);
                px_new_src_width = Math.round(layer.getWindow().getWidth() / 1000000.0f * 1920f);
                px_new_src_width = Math.round(layer.getWindow().getHeight() / 1000000f * 1080f);
                int src_width = layer.getSrcWindow().getWidth();
                int src_height = layer.getSrcWindow().getHeight();

                // The srcWindow is refit to the crop's aspect against the new window aspect before
                // the final centering and reset.
                if (src_width <= 1000000 || src_height <= 1000000) {
                    if (ratio >= windowRatio) {
                        layer.getSrcWindow().setWidth(1000000);
                        layer.getSrcWindow().setHeight(Math.round((float) 1000000 / ratio * windowRatio));
                        layer.getSrcWindow().setY(Math.round((1000000 - layer.getSrcWindow().getHeight()) / 2.0f));
                    } else {
                        layer.getSrcWindow().setHeight(1000000);
                        layer.getSrcWindow().setWidth(Math.round((float) ratio * 1000000 / windowRatio));
                        layer.getSrcWindow().setX(Math.round((1000000 - layer.getSrcWindow().getWidth()) / 2.0f));
                    }
                }

                LogUtils.d("moveDivider layerId 0 ratio="+ratio+" windowRatio="+windowRatio+" srcWidth=" +layer.getSrcWindow().getWidth()+" srcHeight="+layer.getSrcWindow().getHeight());

            } else if (layerId == 1) {
                // The left edge and the width change by opposite amounts, so layer 1's right edge
                // stays where it was.
                layer.getWindow().setX(layer.getWindow().getX() + delta_x);
                layer.getWindow().setWidth(layer.getWindow().getWidth() - delta_x);
                float windowRatio = (float) layer.getWindow().getWidth() / (float) layer.getWindow().getHeight() * 16 / 9;
                float ratio = getCropRatio(layer);
                float delta_x_pix = Math.round(delta_x / 1000000f * 1920f);
                float delta_y_pix = Math.round(delta_x_pix / ratio);
                float window_width_pix = Math.round(layer.getWindow().getWidth() / 1000000.0f * 1920);
                float window_height_pix = Math.round(layer.getWindow().getHeight() / 1000000f * 1080f);
                int src_width = layer.getSrcWindow().getWidth();
                int src_height = layer.getSrcWindow().getHeight();

                if (src_width <= 1000000 || src_height <= 1000000) {
                    if (ratio >= windowRatio) {
                        layer.getSrcWindow().setWidth(1000000);
                        layer.getSrcWindow().setHeight(src_height - Math.round(delta_y_pix / window_height_pix * 1000000));
                        layer.getSrcWindow().setY(Math.round((1000000 - layer.getSrcWindow().getHeight()) / 2.0f));
                    } else {
                        layer.getSrcWindow().setWidth(src_width - Math.round(delta_x_pix / window_width_pix * 1000000));
                        layer.getSrcWindow().setHeight(1000000);
                        layer.getSrcWindow().setX(Math.round((1000000 - layer.getSrcWindow().getWidth()) / 2.0f));
                    }
                }
            }

            // These run last for each layer. resetLayerAfterCrop with isPip false writes all four
            // srcWindow fields from the crop and window, and it sets rotation and flip to 0.
            centerSrcWindow(layer, false);
            resetLayerAfterCrop(layer, false);

            layerId++;
        }
    }

    /**
     * Re-expresses the srcWindow relative to newWindow so that the picture keeps the same canvas
     * pixel rectangle. Example: a full srcWindow in a full window, moved into a left-half window
     * (0, 0, 500000, 1000000), becomes x 0 and width 2000000, because 1920 px over 960 px is 2.
     */
    private static void modifySrcWindowTextureNotChanged(SceneProtocol.LayerInfo self, SceneProtocol.WindowInfo oldWindow, SceneProtocol.WindowInfo newWindow) {
        float winX = oldWindow.getX() / 1000000.0f * 1920.0f;
        float winY = oldWindow.getY() / 1000000.0f * 1080.0f;
        float winWidth = oldWindow.getWidth() / 1000000.0f * 1920.0f;
        float winHeight = oldWindow.getHeight() / 1000000.0f * 1080.0f;
        float scrX = winX + self.getSrcWindow().getX() / 1000000.0f * winWidth;
        float scrY = winY + self.getSrcWindow().getY() / 1000000.0f * winHeight;
        float scrWidth = self.getSrcWindow().getWidth() / 1000000.0f * winWidth;
        float scrHeight = self.getSrcWindow().getHeight() / 1000000.0f * winHeight;

        float winXNew = newWindow.getX() / 1000000.0f * 1920.0f;
        float winYNew = newWindow.getY() / 1000000.0f * 1080.0f;
        float winWidthNew = newWindow.getWidth() / 1000000.0f * 1920.0f;
        float winHeightNew = newWindow.getHeight() / 1000000.0f * 1080.0f;
        // Canvas pixels minus the new window origin, divided by the new window size, give the
        // millionths stored back.
        self.getSrcWindow().setX(Math.round(((scrX - winXNew) / winWidthNew) * 1000000));
        self.getSrcWindow().setY(Math.round(((scrY - winYNew) / winHeightNew) * 1000000));
        self.getSrcWindow().setWidth(Math.round((scrWidth / winWidthNew) * 1000000));
        self.getSrcWindow().setHeight(Math.round((scrHeight / winHeightNew) * 1000000));
    }

    /**
     * Places the selector view over the layer's window, in container coordinates offset by the GL
     * view's position. It returns the view's new bounds. The view is added to container on first
     * use. Template 0 and Layer_window_size_change_rt grow the view by gap3 on every side. Other
     * templates add different margins and move layer 0 further left.
     */
    public static Rect layoutSelector(View selector, Rect bound, SceneProtocol.LayerInfo layer,int layerId,int template, GLSurfaceView glSurfaceView, ViewGroup container){
        int width;
        int height;
        float x;
        float y;
        // Margins are given in dp and converted to pixels, so the selector's frame sits outside
        // the picture at the same physical size on every screen density.
        int gap1 = SizeUtils.dp2px(2);
        int gap3 = SizeUtils.dp2px(6);
        // In this branch, a view that already has a parent keeps its current layout params, and
        // only its position changes.
        if(template != 0 && template != Layer_window_size_change_rt) {
            if(layerId == 0) {
                width = Math.round(bound.width() * layer.getWindow().getFloatWidth()) + gap1 + gap3;
                height = Math.round(bound.height() * layer.getWindow().getFloatHeight()) + gap1 + gap3 * 2;
                x = bound.width() * layer.getWindow().getFloatX();
                y = bound.height() * layer.getWindow().getFloatY();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                if (selector.getParent() == null) {
                    container.addView(selector, params);
                }
                selector.setLeft(0);
                selector.setX(x + glSurfaceView.getLeft() - gap1 - gap3);
                selector.setTop(0);
                // The window's y grows upward, so bound.height() - y gives the screen position of
                // its bottom edge. Subtracting height turns that into the top.
                selector.setY((bound.height() - y) - height + gap1 + glSurfaceView.getTop() + gap3);
            }else{
                width = Math.round(bound.width() * layer.getWindow().getFloatWidth()) + gap1 + gap3;
                height = Math.round(bound.height() * layer.getWindow().getFloatHeight()) + gap1 + gap3 * 2;
                x = bound.width() * layer.getWindow().getFloatX();
                y = bound.height() * layer.getWindow().getFloatY();

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                if (selector.getParent() == null) {
                    container.addView(selector, params);
                }
                selector.setLeft(0);
                selector.setX(x + glSurfaceView.getLeft());
                selector.setTop(0);
                selector.setY((bound.height() - y) - height + gap1 + glSurfaceView.getTop() + gap3);

            }
        }
        else {
            // The view is gap3 larger on each side, and it is placed gap3 left of and gap3 above
            // the window.
            width = Math.round(bound.width() * layer.getWindow().getFloatWidth()) + gap3 * 2;
            height = Math.round(bound.height() * layer.getWindow().getFloatHeight()) + gap3 * 2;
            x = bound.width() * layer.getWindow().getFloatX();
            y = bound.height() * layer.getWindow().getFloatY();


            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            if (selector.getParent() == null) {
                container.addView(selector, params);
            } else {
                selector.getLayoutParams().width = width;
                selector.getLayoutParams().height = height;
            }
            selector.setLeft(0);
            selector.setX(x + glSurfaceView.getLeft() - gap3);
            selector.setTop(0);
            selector.setY((bound.height() - y) - height + glSurfaceView.getTop() + gap3);
        }

        // Built from the view's translated x and y plus the computed size, not from its layout, so
        // it holds the new bounds before the next layout pass.
        Rect screenBound = new Rect();
        screenBound.left = (int) selector.getX();
        screenBound.top = (int) selector.getY();
        screenBound.right = screenBound.left + width;
        screenBound.bottom = screenBound.top + height;

        return screenBound;
    }
    /**
     * Same placement as layoutSelector without margins, since both gaps are 0dp. Only templates
     * 0, 1 (Layer_window_size_change_rb) and 2 lay the view out. Any other template leaves it
     * untouched and returns a zero-size rectangle at its current position.
     */
    public static Rect layoutOverlay(View overlay, Rect bound, SceneProtocol.LayerInfo layer,int layerId,int template, GLSurfaceView glSurfaceView, ViewGroup container){
        int width = 0;
        int height = 0;
        float x;
        float y;

        int gap1 = SizeUtils.dp2px(0);
        int gap3 = SizeUtils.dp2px(0);
        // Template 0 and Layer_window_size_change_rt take the last branch, which resizes both
        // dimensions.
        if(template != 0 && template != Layer_window_size_change_rt) {
            if (template == Layer_window_size_change_rb) {
                if (layerId == 0) {
                    width = Math.round(bound.width() * layer.getWindow().getFloatWidth()) + gap1 + gap3;
                    height = Math.round(bound.height() * layer.getWindow().getFloatHeight()) + gap1 + gap3 * 2;
                    x = bound.width() * layer.getWindow().getFloatX();
                    y = bound.height() * layer.getWindow().getFloatY();

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                    if (overlay.getParent() == null) {
                        container.addView(overlay, params);
                    }else{
                        overlay.getLayoutParams().width = width;
                        overlay.requestLayout();

                    }
                    overlay.setLeft(0);
                    overlay.setX(x + glSurfaceView.getLeft() - gap1 - gap3);
                    overlay.setTop(0);
                    overlay.setY((bound.height() - y) - height + gap1 + glSurfaceView.getTop() + gap3);
                } else {
                    width = Math.round(bound.width() * layer.getWindow().getFloatWidth()) + gap1 + gap3;
                    height = Math.round(bound.height() * layer.getWindow().getFloatHeight()) + gap1 + gap3 * 2;
                    x = bound.width() * layer.getWindow().getFloatX();
                    y = bound.height() * layer.getWindow().getFloatY();
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                    if (overlay.getParent() == null) {
                        container.addView(overlay, params);
                    }else{
                        overlay.getLayoutParams().width = width;
                        overlay.invalidate();

                    }
                    overlay.setLeft(0);
                    // With the left edge at 0, setRight(width) gives the view its new width at
                    // once, before the next layout pass runs.
                    overlay.setRight(width);
                    overlay.setX(x + glSurfaceView.getLeft());
                    overlay.setTop(0);
                    overlay.setY((bound.height() - y) - height + gap1 + glSurfaceView.getTop() + gap3);

                }
            }
        }
        else {
            width = Math.round(bound.width() * layer.getWindow().getFloatWidth()) + gap1 + gap3 * 2;
            height = Math.round(bound.height() * layer.getWindow().getFloatHeight()) + gap1 + gap3 * 2;
            x = bound.width() * layer.getWindow().getFloatX();
            y = bound.height() * layer.getWindow().getFloatY();


            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            if (overlay.getParent() == null) {
                container.addView(overlay, params);
            } else {
                overlay.getLayoutParams().width = width;
                overlay.getLayoutParams().height = height;
            }
            overlay.setLeft(0);
            overlay.setX(x + glSurfaceView.getLeft() -gap1-gap3);
            overlay.setTop(0);
            overlay.setY((bound.height() - y) - height + gap1+glSurfaceView.getTop()+gap3);
        }

        Rect screenBound = new Rect();
        screenBound.left = (int) overlay.getX();
        screenBound.top = (int) overlay.getY();
        screenBound.right = screenBound.left + width;
        screenBound.bottom = screenBound.top + height;

        return screenBound;
    }

    public static void replaceWindow(SceneProtocol.LayerInfo self, SceneProtocol.LayerInfo peer) { // peer's window takes self's source aspect ratio around its current center
        // ratio is self's source aspect and drives the large-source branch. ratio_peer is computed
        // but the sizing below does not read it.
        float ratio = (float) self.getSourceWidth() / (float) self.getSourceHeight();
        float ratio_peer = getCropRatio(peer);

        SceneProtocol.WindowInfo old_window = peer.getWindow();
        int old_src_width = Math.round(old_window.getFloatWidth() * 1920.0f);
        int old_src_height = Math.round(old_window.getFloatHeight() * 1080.0f);
        int old_src_x = Math.round((old_window.getFloatX() + old_window.getFloatWidth() / 2.0f) * 1920.0f);
        int old_src_y = Math.round((old_window.getFloatY() + old_window.getFloatHeight() / 2.0f) * 1080.0f);

        // The size limit is the default PIP size or the peer's current window, whichever is larger
        // on each axis.
        float max_size_pixel = getDefaultPIPWindowWidth()/1000000.f * 1920.0f;
        float max_height_pixel = getDefaultPIPWindowHeight()/1000000.f * 1080.0f;
        float peer_width_pixel = peer.getWindow().width/1000000.f * 1920.0f;
        float peer_height_pixel = peer.getWindow().height/1000000.f * 1080.0f;
        if (max_size_pixel < peer_width_pixel) {
            max_size_pixel = peer_width_pixel;
        }

        if (max_height_pixel < peer_height_pixel) {
            max_height_pixel = peer_height_pixel;
        }
        // A source smaller than the limit on both axes gets a window at its native pixel size,
        // centered on the old window's center. A 320x180 source becomes 166667 by 166667.
        if (peer.getSourceWidth() < max_size_pixel && peer.getSourceHeight() < max_height_pixel) {
            int dest_h = Math.round((peer.getSourceHeight() / 1080.f) * 1000000);
            int dest_w = Math.round((peer.getSourceWidth() / 1920.f) * 1000000);
            int dest_y = (int) (Math.round((old_src_y / 1080.f) * 1000000) - (dest_h / 2.0f));
            int dest_x = (int) (Math.round((old_src_x / 1920.f) * 1000000) - (dest_w / 2.0f));

            peer.getWindow().setX(dest_x);
            peer.getWindow().setY(dest_y);
            peer.getWindow().setWidth(dest_w);
            peer.getWindow().setHeight(dest_h);
        } else {
            // Otherwise the limit's area is kept and reshaped to self's aspect. For 480x270 =
            // 129600 at 16/9, h = sqrt(72900) = 270 and w = 480.
            float aera = max_size_pixel * max_height_pixel;
            float h = (int) Math.sqrt(aera / ratio);
            float w = Math.round(ratio * h);
            int x = Math.round(old_src_x - w / 2);

            int px_y = Math.round(Math.round(old_src_y - h / 2) * 1000000f / 1080.0f);
            int px_height = Math.round(h * 1000000f / 1080.0f);
            int px_x = Math.round(x * 1000000f / 1920.0f);
            int px_width = Math.round(w * 1000000f / 1920.0f);
            peer.getWindow().setX(px_x);
            peer.getWindow().setY(px_y);
            peer.getWindow().setWidth(px_width);
            peer.getWindow().setHeight(px_height);

            // old_window is the peer's own window object, so limitWindow corrects the values just
            // written.
            limitWindow(px_x, px_y, px_width, px_height, old_window);
        }
    }

    /**
     * Shifts window back onto the canvas using the proposed values. A position at or below 0 goes
     * to 0, and a far edge beyond 1000000 is pulled in to 1000000 minus the size. It returns true
     * when it moved a coordinate or when the proposed position lies strictly inside on that axis.
     * The callers here ignore the result.
     */
    private static boolean limitWindow(int px_x, int py_y, int px_width, int px_height, SceneProtocol.WindowInfo window) {
        boolean changed = false;
        // The checks use the proposed px_x and px_width but write into window, so the two must
        // describe the same rectangle.
        if (px_x <= 0) {
            if (window.getX() != 0) {
                window.setX(0);
                changed = true;
            }
        } else if ((px_x + px_width) < 1000000) {
            changed = true;
        } else {
            int new_px_x = 1000000 - px_width;
            if ((window.getX() + window.getWidth()) != 1000000) {
                changed = true;
                window.setX(new_px_x);
            }
        }

        if (py_y <= 0) {
            if (window.getY() != 0) {
                window.setY(0);
                changed = true;
            }
        } else if ((py_y + px_height) < 1000000) {
            changed = true;
        } else {
            int new_px_py = 1000000 - px_height;

            if ((window.getY() + window.getHeight()) != 1000000) {
                changed = true;
                window.setY(new_px_py);
            }
        }
        return changed;
    }

    /**
     * Scales a window by scaleRatio and recenters it on topLeft, which is used as the new center
     * in millionths. The result's area is capped at a quarter of the canvas. bound is not read.
     */
    public static void scaleFloatWindow(SceneProtocol.WindowInfo self, PointF topLeft, Rect bound, float scaleRatio) {
        // Example: a 500000x500000 window scaled by 1.2 would be 600000 square, area 0.36. The cap
        // gives factor sqrt(0.25/0.25) = 1, so it stays at 500000.
        int src_width = Math.round(self.getWidth() * scaleRatio);
        int src_height = Math.round(self.getHeight() * scaleRatio);
        float ratio = (float) src_width / (float) src_height;

        // the window may cover at most a quarter of the canvas
        float max_window_aera = 0.25f;

        float aera_new = src_width / 1000000.0f * src_height / 1000000.0f;
        if (aera_new > max_window_aera) {
            float scale_factor = (float) Math.sqrt(max_window_aera / (self.getWidth() / 1000000.0f * self.getHeight() / 1000000.0f));
            src_width = Math.round(self.getWidth() * scale_factor);
            src_height = Math.round(self.getHeight() * scale_factor);
            // Once capped by area, a wide window may still exceed the canvas width and a tall one
            // its height. That side is then set to full and the other side is scaled to keep the
            // aspect.
            if (ratio > 16 / 9.0f) {
                if (src_width > 1000000) {
                    scale_factor = 1000000.0f / self.getWidth();
                    src_height = Math.round(self.getHeight() * scale_factor);
                    src_width = 1000000;
                }
            } else {
                if (src_height > 1000000) {
                    scale_factor = 1000000.0f / self.getHeight();
                    src_width = Math.round(self.getWidth() * scale_factor);
                    src_height = 1000000;
                }
            }
        }


        // The stored x and y place the window's corner so that topLeft ends up at its center.
        int src_x = Math.round(topLeft.x - src_width / 2.0f);
        int src_y = Math.round(topLeft.y - src_height / 2.0f);
        self.setWidth(src_width);
        self.setHeight(src_height);
        self.setX(src_x);
        self.setY(src_y);
    }

    /**
     * After the crop changes, resizes the window to the new crop aspect. The pixel area and center
     * are kept, each side is capped at the canvas, and the result is moved back on canvas with
     * limitWindow. Example: a 480x270 window whose crop becomes square turns into 360x360, so its
     * left edge moves 60 px right and its lower edge 45 px down.
     */
    public static void cropFloatWindow(SceneProtocol.LayerInfo layer) {
        SceneProtocol.WindowInfo window = layer.getWindow();
        SceneProtocol.WindowInfo cropWindow = layer.getCropWindow();

        // This is the crop's aspect in source pixels, the same value getCropRatio gives for crop
        // type 0.
        float ratio = (float) cropWindow.getWidth() / cropWindow.getHeight() * layer.getSourceWidth() / layer.getSourceHeight();
        float winX = layer.getWindow().getX() / 1000000.f * 1920.0f;
        float winY = layer.getWindow().getY() / 1000000.f * 1080.0f;
        float winWidth = layer.getWindow().getWidth() / 1000000.f * 1920.0f;
        float winHeight = layer.getWindow().getHeight() / 1000000.f * 1080.0f;

        float area = winWidth * winHeight;
        // The height that keeps the area at this aspect: area = h × (h × ratio).
        float height_project_area = (float) Math.sqrt(area / ratio);

        if (height_project_area > 1080.0f) {
            height_project_area = 1080.0f;
        }

        float width_project_area = height_project_area * ratio;

        if (width_project_area > 1920.0f) {
            width_project_area = 1920.0f;
        }
        height_project_area = width_project_area / ratio;

        float px_new_width = width_project_area;
        float px_new_height = height_project_area;
        // Subtracting half the growth from the old corner keeps the center fixed.
        float px_new_x = winX - (px_new_width - winWidth) / 2.f;
        float px_new_y = winY - (px_new_height - winHeight) / 2.f;

        int new_y = Math.round(px_new_y * 1000000 / 1080.0f);
        int new_x = Math.round(px_new_x * 1000000 / 1920.0f);
        int new_width = Math.round(px_new_width * 1000000 / 1920.0f);
        int new_height = Math.round(px_new_height * 1000000 / 1080.0f);

        layer.getWindow().setX(new_x);
        layer.getWindow().setY(new_y);
        layer.getWindow().setWidth(new_width);
        layer.getWindow().setHeight(new_height);
        limitWindow(new_x, new_y, new_width, new_height, window);
    }

    /**
     * Zooms by the factor alone by passing transY 0. topLeft and bound are not read.
     */
    public static void scaleSrcWindow(SceneProtocol.LayerInfo layer, PointF topLeft, Rect bound, float scale) {
        changeSrcWindow(layer, scale, 0);
    }

    /**
     * Canvas pixels per cropped source pixel across the width. For a 1920 px window with a full
     * srcWindow and a 1280 px source with a full crop, the result is 1.5. 1.0 means the picture
     * shows at native size.
     */
    public static float getScale(SceneProtocol.LayerInfo layer) {
        float item_width = layer.getWindow().width / 1000000.0f * 1920.0f;
        float w1 = layer.getSrcWindow().width / 1000000.0f * item_width;
        float w2 = layer.getSourceWidth() * (layer.getCropWindow().width / 1000000.0f);
        return w1 / w2;
    }

    /**
     * Zooms the srcWindow about its center, by a factor or, when scale is 0, by adding transY
     * pixels to its width. The crop's aspect is kept. A source smaller than the window stays
     * between 1 and 4 times its native size. Larger sources stay between the window size and 4
     * times it on the limiting axis. Returns whether any field changed.
     */
    public static boolean changeSrcWindow(SceneProtocol.LayerInfo layer, float scale, float transY) {
        if (scale == 0 && transY == 0) {
            return false;
        }
        // The snapshot is taken before any edit so that the return value can compare against the
        // starting values.
        SceneProtocol.WindowInfo srcWindow_old = new SceneProtocol.WindowInfo(layer.getSrcWindow());
        float item_left = layer.getWindow().x / 1000000.0f * 1920.0f;
        float item_top = layer.getWindow().y / 1000000.0f * 1080.0f;
        float item_width = layer.getWindow().width / 1000000.0f * 1920.0f;
        float item_height = layer.getWindow().height / 1000000.0f * 1080.0f;
        float selector_left = item_left + layer.getSrcWindow().x / 1000000.0f * item_width;
        float selector_top = item_top + layer.getSrcWindow().y / 1000000.0f * item_height;
        float selector_width = layer.getSrcWindow().width / 1000000.0f * item_width;
        float selector_height = layer.getSrcWindow().height / 1000000.0f * item_height;
        float src_texture_w = layer.getSourceWidth() * (layer.getCropWindow().width / 1000000.0f);
        float src_texture_h = layer.getSourceHeight() * (layer.getCropWindow().height / 1000000.0f);

        float ratio;
        // A zero source height falls back to 16:9 instead of dividing by zero.
        if (layer.getSourceHeight() > 0) {
            ratio = layer.getSourceWidth() * 1.0f / layer.getSourceHeight();
        } else {
            ratio = 16 * 1.0f / 9;
        }

        // When a crop is set and the source size is known, the aspect comes from the cropped
        // region.
        if ((layer.getCropWindow().x != 0 || layer.getCropWindow().y != 0 ||
                layer.getCropWindow().width != 1000000 || layer.getCropWindow().height != 1000000) && layer.getSourceHeight() > 0) {
            float srcWindow_width = layer.getSourceWidth() * (layer.getCropWindow().width / 1000000.f);
            float srcWindow_height = layer.getSourceHeight() * (layer.getCropWindow().height / 1000000.f);
            ratio = srcWindow_width / srcWindow_height;
        }

        // Example: a full window, a 3840x2160 source and a full srcWindow at scale 1.5 give 2880
        // px by 1620 px. That is inside 1920 to 7680, so the left edge moves 480 px left, and the
        // stored values become x -250000 and width 1500000.
        float selector_width_new = selector_width * scale;
        // Use vertical distance directly
        if (scale == 0 && transY != 0) {
            selector_width_new = selector_width + transY;
        }
        float selector_height_new = selector_width_new / ratio;

        // This test does not depend on rotation, because the native size is compared directly with
        // the window.
        if (src_texture_w < item_width && src_texture_h < item_height) {
            // small source: between its own size and four times that
            if (selector_width_new < src_texture_w) {
                selector_width_new = src_texture_w;
            } else if (selector_width_new > src_texture_w * 4) {
                selector_width_new = src_texture_w * 4;
            }
            selector_height_new = selector_width_new / ratio;
        } else if (layer.getRotation() % 180 == 0) {
            // The limiting axis is the one where the picture's aspect meets the window's, which is
            // width for pictures at least as wide as the window.
            if (ratio >= item_width / item_height) {
                if (selector_width_new < item_width) {
                    selector_width_new = item_width;
                } else if (selector_width_new > item_width * 4) {
                    selector_width_new = item_width * 4;
                }
                selector_height_new = selector_width_new / ratio;
            } else {
                if (selector_height_new < item_height) {
                    selector_height_new = item_height;
                } else if (selector_height_new > item_height * 4) {
                    selector_height_new = item_height * 4;
                }
                selector_width_new = selector_height_new * ratio;
            }
        } else {
            // rotated source: compare against the window's swapped dimensions
            if (ratio >= item_height / item_width) {
                if (selector_width_new < item_height) {
                    selector_width_new = item_height;
                } else if (selector_width_new > item_height * 4) {
                    selector_width_new = item_height * 4;
                }
                selector_height_new = selector_width_new / ratio;
            } else {
                if (selector_height_new < item_width) {
                    selector_height_new = item_width;
                } else if (selector_height_new > item_width * 4) {
                    selector_height_new = item_width * 4;
                }
                selector_width_new = selector_height_new * ratio;
            }
        }
        // Growing by the same amount on both sides keeps the center where it was before the size
        // limits were applied.
        float selector_left_new = selector_left - (selector_width_new - selector_width) / 2;
        float selector_top_new = selector_top - (selector_height_new - selector_height) / 2;

        // A picture no larger than the window is centered on that axis. A larger one may not leave
        // a gap at either edge.
        if (layer.getRotation() % 180 == 0) {
            if (selector_width_new <= item_width) {
                selector_left_new = item_left + (item_width - selector_width_new) / 2;
            } else {
                if (selector_left_new > item_left) {
                    selector_left_new = item_left;
                } else if (selector_left_new + selector_width_new < item_left + item_width) {
                    selector_left_new = item_left + item_width - selector_width_new;
                }
            }
            if (selector_height_new <= item_height) {
                selector_top_new = item_top + (item_height - selector_height_new) / 2;
            } else {
                if (selector_top_new > item_top) {
                    selector_top_new = item_top;
                } else if (selector_top_new + selector_height_new < item_top + item_height) {
                    selector_top_new = item_top + item_height - selector_height_new;
                }
            }
            layer.getSrcWindow().x = Math.round((selector_left_new - item_left) / item_width * 1000000);
            layer.getSrcWindow().y = Math.round((selector_top_new - item_top) / item_height * 1000000);
            layer.getSrcWindow().width = Math.round(selector_width_new / item_width * 1000000);
            layer.getSrcWindow().height = Math.round(selector_height_new / item_height * 1000000);
        } else {
            //Adjust position around the center, with width and height swapped
            float srcCenterX = selector_left_new + selector_width_new / 2;
            float srcCenterY = selector_top_new + selector_height_new / 2;

            // The footprint's horizontal extent is selector_height_new, so the centering and gap
            // rules compare it with item_width. The vertical test below uses selector_width_new.
            if (selector_height_new <= item_width) {
                srcCenterX = item_width / 2 + item_left;
            } else {
                if (srcCenterX - selector_height_new / 2.0 > item_left) {
                    srcCenterX = item_left + selector_height_new / 2;
                } else if (srcCenterX + selector_height_new / 2.0 < item_left + item_width) {
                    srcCenterX = item_left + item_width - selector_height_new / 2;
                }
            }
            if (selector_width_new <= item_height) {
                srcCenterY = item_top + item_height / 2;
            } else {
                if (srcCenterY - selector_width_new / 2.0 > item_top) {
                    srcCenterY = item_top + selector_width_new / 2;
                } else if (srcCenterY + selector_width_new / 2.0 < item_top + item_height) {
                    srcCenterY = item_top + item_height - selector_width_new / 2;
                }
            }

            layer.getSrcWindow().x = Math.round((srcCenterX - selector_width_new / 2 - item_left) / item_width * 1000000);
            layer.getSrcWindow().y = Math.round((srcCenterY - selector_height_new / 2 - item_top) / item_height * 1000000);
            layer.getSrcWindow().width = Math.round(selector_width_new / item_width * 1000000);
            layer.getSrcWindow().height = Math.round(selector_height_new / item_height * 1000000);
        }

        // Compares field by field, so a zoom already at its limit returns false and callers can
        // tell that nothing moved.
        return srcWindow_old.x != layer.getSrcWindow().x ||
                srcWindow_old.y != layer.getSrcWindow().y ||
                srcWindow_old.width != layer.getSrcWindow().width ||
                srcWindow_old.height != layer.getSrcWindow().height;
    }

    /**
     * Maps a mirror request into a flip value whose bit 1 is horizontal and bit 2 is vertical, the
     * masks doFlip tests. An upright layer toggles bit 1 unless layerMirror is set. A layer at 90
     * or 270 degrees toggles the other bit, because its axes are swapped. Example: flipType 1 with
     * layerMirror false at 90 degrees becomes 3. Values outside 0 to 3 come back unchanged.
     */
    public static int getSuitableFlipType(int flipType, boolean layerMirror, int rotationAngle) {
        if ((!layerMirror && (rotationAngle % 180 == 0)) ||
                ((layerMirror && (rotationAngle % 180 != 0)))) {
            // toggle bit 1
            switch (flipType) {
                case 0:
                    flipType = 1;
                    break;
                case 1:
                    flipType = 0;
                    break;
                case 2:
                    flipType = 3;
                    break;
                case 3:
                    flipType = 2;
                    break;
            }
        } else {
            // toggle bit 2
            switch (flipType) {
                case 0:
                    flipType = 2;
                    break;
                case 1:
                    flipType = 3;
                    break;
                case 2:
                    flipType = 0;
                    break;
                case 3:
                    flipType = 1;
                    break;
            }
        }
        return flipType;
    }

    /**
     * For each axis whose flip bit differs between old_flip and new_flip, the srcWindow center
     * is mirrored across the window center; neither flag value is stored. Worked case: in a 960 px
     * window, a srcWindow at x 0 with width 500000 is centered at 240 px, mirrors to 720 px, and
     * is stored as x 500000.
     */
    public static void doFlip(int old_flip, int new_flip, SceneProtocol.LayerInfo self) {
        float item_left = self.getWindow().getX() / 1000000.0f * 1920.0f;
        float item_top = self.getWindow().getY() / 1000000.0f * 1080.0f;
        float item_width = self.getWindow().getWidth() / 1000000.0f * 1920.0f;
        float item_height = self.getWindow().getHeight() / 1000000.0f * 1080.0f;
        float selector_left = item_left + self.getSrcWindow().getX() / 1000000.0f * item_width;
        float selector_top = item_top + self.getSrcWindow().getY() / 1000000.0f * item_height;
        float selector_width = self.getSrcWindow().getWidth() / 1000000.0f * item_width;
        float selector_height = self.getSrcWindow().getHeight() / 1000000.0f * item_height;
        float selector_center_x = selector_left + selector_width / 2;
        float selector_center_y = selector_top + selector_height / 2;

        // Only the bits that differ matter, so going from 1 to 3 mirrors vertically and leaves the
        // horizontal position alone.
        boolean sameHorizontal = (old_flip & 1) == (new_flip & 1);
        boolean sameVertical = (old_flip & 2) == (new_flip & 2);
        if (!sameHorizontal) {
            float window_center_x = item_left + item_width / 2.0f;
            float delta_x = 2.0f * window_center_x - selector_center_x;
            delta_x = delta_x - selector_width / 2 - item_left;
            self.getSrcWindow().setX(Math.round(delta_x / item_width * 1000000));
        }
        if (!sameVertical) {
            float window_center_y = item_top + item_height / 2.0f;
            float delta_y = 2.0f * window_center_y - selector_center_y;
            delta_y = delta_y - selector_height / 2 - item_top;
            self.getSrcWindow().setY(Math.round(delta_y / item_height * 1000000));
        }
    }

    /**
     * Rotates the srcWindow's center about the layer window's center by new_rotation minus
     * old_rotation degrees. The srcWindow size is never changed. new_rotation is the target
     * angle, so going from 90 to 180 turns by 90.
     */
    public static void doRotation(SceneProtocol.LayerInfo self, int old_rotation, int new_rotation) {
        int rotation = new_rotation - old_rotation;
        float item_left = self.getWindow().getX() / 1000000.0f * 1920.0f;
        float item_top = self.getWindow().getY() / 1000000.0f * 1080.0f;
        float item_width = self.getWindow().getWidth() / 1000000.0f * 1920.0f;
        float item_height = self.getWindow().getHeight() / 1000000.0f * 1080.0f;
        float selector_left = item_left + self.getSrcWindow().getX() / 1000000.0f * item_width;
        float selector_top = item_top + self.getSrcWindow().getY() / 1000000.0f * item_height;
        float selector_width = self.getSrcWindow().getWidth() / 1000000.0f * item_width;
        float selector_height = self.getSrcWindow().getHeight() / 1000000.0f * item_height;

        PointF window_point = new PointF(item_width / 2.0f + item_left, item_height / 2.0f + item_top);
        PointF selector_point = new PointF(selector_left + selector_width / 2.0f, selector_top + selector_height / 2.0f);
        float deltaX = selector_point.x - window_point.x;
        float deltaY = selector_point.y - window_point.y;
        double degree;
        // A zero deltaX would make atan divide by zero, so a point straight above or below is
        // assigned 90 or 270 degrees directly.
        if (deltaX == 0) {
            degree = (selector_point.y >= window_point.y) ? 90 : 270;
        } else {
            // atan gives -90 to 90 degrees. Adding 180 for points left of center and 360 for
            // lower-right points places the angle in 0 to 360. A point right of center on the axis
            // gives 0 + 360 = 360.
            degree = Math.atan(deltaY / deltaX) * 180 / Math.PI;
            if (degree > 0) {
                degree = (selector_point.x > window_point.x) ? degree : (degree + 180);
            } else {
                degree = (selector_point.x > window_point.x) ? (degree + 360) : (degree + 180);
            }
        }

        // The distance to the window center stays the same, so only the direction changes.
        // Example: window center (960, 540) and srcWindow center (1160, 540) with rotation 90 give
        // the new center (960, 740).
        double mol = Math.sqrt(Math.pow(selector_point.x - window_point.x, 2) + Math.pow(selector_point.y - window_point.y, 2));
        degree += rotation;
        degree = degree * Math.PI / 180;
        double x = mol * Math.cos(degree);
        double y = mol * Math.sin(degree);
        float pointX = window_point.x + (float) x;
        float pointY = window_point.y + (float) y;
        // Subtracting half the unchanged size turns the rotated center back into the stored
        // corner.
        self.getSrcWindow().setX(Math.round((pointX - selector_width / 2 - item_left) / item_width * 1000000));
        self.getSrcWindow().setY(Math.round((pointY - selector_height / 2 - item_top) / item_height * 1000000));
    }

    /**
     * Keeps a window's visible footprint on the canvas for the given rotation by moving the
     * window. Its size is never changed. At 90 or 270 degrees the footprint is the window with
     * width and height swapped about its center. Example: a 480x270 window at the bottom-left
     * corner has a 270x480 footprint starting 105 px below the canvas, so y becomes 105 px, which
     * is 97222.
     */
    public static void windowDoRotation(int rotation, SceneProtocol.LayerInfo layer) {
        float item_left = layer.getWindow().getX() / 1000000.0f * 1920.0f;
        float item_top = layer.getWindow().getY() / 1000000.0f * 1080.0f;
        float item_width = layer.getWindow().getWidth() / 1000000.0f * 1920.0f;
        float item_height = layer.getWindow().getHeight() / 1000000.0f * 1080.0f;
        float item_center_x = item_left + item_width / 2.0f;
        float item_center_y = item_top + item_height / 2.0f;

        float src_width = item_width;
        float src_height = item_height;
        float x = item_left;
        float y = item_top;
        // Any angle that is not a multiple of 180 counts as swapped, including negative angles and
        // angles past 360.
        if (rotation % 180 != 0) {
            src_width = layer.getWindow().getHeight() / 1000000.0f * 1080.0f;
            src_height = layer.getWindow().getWidth() / 1000000.0f * 1920.0f;
            x = item_center_x - src_width / 2.0f;
            y = item_center_y - src_height / 2.0f;
        }

        // Each edge is clamped in turn. A footprint larger than the canvas ends flush with the
        // right and top, because those clamps run last.
        boolean updated = false;
        if (x < 0) {
            x = 0;
            updated = true;
        }
        if (y < 0) {
            y = 0;
            updated = true;
        }
        if ((x + src_width) > 1920.0f) {
            x = 1920.0f - src_width;
            updated = true;
        }
        if ((y + src_height) > 1080.0f) {
            y = 1080.0f - src_height;
            updated = true;
        }

        // The clamped footprint center becomes the window center, and the unswapped size gives the
        // stored corner.
        if (updated) {
            item_center_x = x + src_width / 2;
            item_center_y = y + src_height / 2;
            x = item_center_x - layer.getWindow().getWidth() / 1000000.0f * 1920.0f / 2;
            y = item_center_y - layer.getWindow().getHeight() / 1000000.0f * 1080.0f / 2;
            layer.getWindow().setX(Math.round(x / 1920.0f * 1000000));
            layer.getWindow().setY(Math.round(y / 1080.0f * 1000000));
        }
    }

    /**
     * Stores a crop drawn in view pixels as millionths of rect, turning its top-down y into the
     * protocol's bottom-up y. crop is taken as offsets from rect's own origin, because rect.left
     * and rect.top are not subtracted. Example: rect 1000x500 and crop (100, 50, 600, 300) give x
     * 100000, width 500000, y 400000 and height 500000.
     */
    public static void calCropWindow(SceneProtocol.LayerInfo target, RectF crop, Rect rect) {
        if (target == null) {
            return;
        }

        SceneProtocol.CropWindowInfo cropWindow = target.getCropWindow();
        int x = Math.round((crop.left) / rect.width() * 1000000);
        int width = Math.round((crop.width()) / rect.width() * 1000000);
        // The distance from the crop's lower edge to the bottom of rect becomes y: 500 - 50 - 250
        // = 200 of 500 gives 400000.
        int y = Math.round((rect.height() - crop.top - crop.height()) / rect.height() * 1000000);
        int height = Math.round((crop.height()) / rect.height() * 1000000);
        LogUtils.d("getCropImageView calCropWindow x="+x+" y="+y+" width="+width+" height="+height);
        cropWindow.setX(x);
        cropWindow.setY(y);
        // Sizes are capped at 1000000 and positions are not, so a crop that starts inside can
        // still extend past the right edge.
        cropWindow.setWidth(Math.min(width, 1000000));
        cropWindow.setHeight(Math.min(height, 1000000));
    }

    /**
     * Uses the same mapping as calCropWindow but writes into the srcWindow: a drawn rectangle in
     * rect becomes millionths with y flipped to grow upward. Width and height are capped at
     * 1000000.
     */
    public static void calSrcWindow(SceneProtocol.LayerInfo target, RectF crop, Rect rect) {
        if (target == null) {
            return;
        }

        SceneProtocol.WindowInfo srcWindow = target.getSrcWindow();
        int x = Math.round((crop.left) / rect.width() * 1000000);
        int width = Math.round((crop.width()) / rect.width() * 1000000);
        int y = Math.round((rect.height() - crop.top - crop.height()) / rect.height() * 1000000);
        int height = Math.round((crop.height()) / rect.height() * 1000000);
        LogUtils.d("getCropImageView calCropWindow x="+x+" y="+y+" width="+width+" height="+height);
        srcWindow.setX(x);
        srcWindow.setY(y);
        srcWindow.setWidth(Math.min(width, 1000000));
        srcWindow.setHeight(Math.min(height, 1000000));
    }

    /**
     * Inverse of calCropWindow: it turns the stored crop back into view pixels within rect, with y
     * top-down. The example crop maps back to (100, 50, 600, 300). A null target returns null.
     */
    public static RectF calActualCropWindow(SceneProtocol.LayerInfo target, Rect rect) {
        if (target == null) {
            return null;
        }

        SceneProtocol.CropWindowInfo cropWindow = target.getCropWindow();
        float left = target.getCropWindow().getFloatX() * rect.width();
        float right = left + (target.getCropWindow().getFloatWidth() * rect.width());
        // The top of the drawn rectangle lies below the view top by 1 minus the crop's upper edge,
        // where the upper edge is y plus height.
        float top = (1.0f - target.getCropWindow().getFloatY() - target.getCropWindow().getFloatHeight()) * rect.height();
        float bottom = top + (target.getCropWindow().getFloatHeight() * rect.height());
        LogUtils.d("getCropImageView calActualCropWindow left="+left+" top="+top+" right="+right+" bottom="+bottom+" windowX="+cropWindow.getX()+" windowY="+cropWindow.getY()+" windowWidth="+cropWindow.getWidth()+" windowHeight="+cropWindow.getHeight()+" Rect: width="+rect.width()+" height="+rect.height());
        return new RectF(left, top, right, bottom);
    }

    /**
     * Takes fractions in the order x, y, width, height that are already top-down, so no flip is
     * applied. crop must hold at least four values.
     */
    public static RectF calActualCropWindow(float[] crop, Rect rect) {
        float left = crop[0] * rect.width();
        float right = left + (crop[2] * rect.width());
        float top = crop[1] * rect.height();
        float bottom = top + (crop[3] * rect.height());
        return new RectF(left, top, right, bottom);
    }

    /**
     * Resizes a frame while a corner handle is dragged toward offset. The source's cropped aspect
     * is kept. Each side is at least 1/16 of frame_bound, the area at most a quarter of it, and
     * the frame stays inside it. The opposite corner stays fixed. Type 1 fixes the top-left, 2 the
     * bottom-left, 3 the top-right and 4 the bottom-right. Any other type returns an empty RectF.
     */
    public static RectF changeFrame(RectF initialFrame, RectF frame_bound, int type, PointF offset, SceneProtocol.LayerInfo target) {
        RectF edgeFrame = new RectF();

        float sourceCropWidth = target.getSourceWidth() * (target.getCropWindow().getWidth() / 1000000.f);
        float sourceCropHeight = target.getSourceHeight() * (target.getCropWindow().getHeight() / 1000000.f);
        // A zero cropped width falls back to 16:9, so a layer with no known size still resizes.
        float aspect_ratio = sourceCropWidth > 0 ? sourceCropWidth * 1.0f / sourceCropHeight : 16 / 9.f;
        // For rotated layers the frame is swapped about its center before the calculation and
        // swapped back at the end, so the sizing works on the unrotated aspect.
        if (target.getRotation() % 180 != 0) {
            initialFrame = new RectF(initialFrame.centerX() - initialFrame.height() / 2, initialFrame.centerY() - initialFrame.width() / 2, initialFrame.centerX() + initialFrame.height() / 2, initialFrame.centerY() + initialFrame.width() / 2);
            aspect_ratio = sourceCropWidth > 0 ? sourceCropHeight * 1.0f / sourceCropWidth : 9 / 16.f;
        }

        // the frame may cover at most a quarter of the bound
        float maximum_image_area = frame_bound.width() * frame_bound.height() / 4.0f;
        // Example for type 1 with a 1000x1000 bound and a 16/9 aspect: from (100, 100) dragged to
        // (900, 200) the size is 800x100. The aspect raises the height to 450, and the area of
        // 360000 exceeds 250000, which gives 666.7 by 375.
        if (type == 1) {
            float width = offset.x - initialFrame.left;
            float height = offset.y - initialFrame.top;
            width = width < frame_bound.width() / 16 ? frame_bound.width() / 16 : width;
            if (width * height > maximum_image_area) {
                width = (float) Math.sqrt(maximum_image_area * aspect_ratio);
                height = width / aspect_ratio;
            }
            width = width > frame_bound.width() - initialFrame.left ? frame_bound.width() - initialFrame.left : width;
            height = height < frame_bound.height() / 16 ? frame_bound.height() / 16 : height;
            height = height > frame_bound.height() - initialFrame.top ? frame_bound.height() - initialFrame.top : height;
            // Whichever side is larger relative to the aspect drives the size, and the other side
            // is derived from it. This means the corner follows the finger along the axis where it
            // moved further.
            if (width / height >= aspect_ratio) {
                height = width / aspect_ratio;
                if (width * height > maximum_image_area) {
                    width = (float) Math.sqrt(maximum_image_area * aspect_ratio);
                    height = width / aspect_ratio;
                }
                if (height > frame_bound.height() - initialFrame.top) {
                    height = frame_bound.height() - initialFrame.top;
                    width = height * aspect_ratio;
                }
            } else {
                width = height * aspect_ratio;
                if (width * height > maximum_image_area) {
                    width = (float) Math.sqrt(maximum_image_area * aspect_ratio);
                    height = width / aspect_ratio;
                }
                if (width > frame_bound.width() - initialFrame.left) {
                    width = frame_bound.width() - initialFrame.left;
                    height = width / aspect_ratio;
                }
            }

            edgeFrame = new RectF(initialFrame.left, initialFrame.top, initialFrame.left + width, initialFrame.top + height);
        } else if (type == 2) {
            // Height grows upward from the fixed bottom: the top edge moves by the drag, and the
            // frame's existing height is added on.
            float width = offset.x - initialFrame.left;
            float height = initialFrame.top - offset.y + initialFrame.height();

            width = width < frame_bound.width() / 16 ? frame_bound.width() / 16 : width;
            if (width * height > maximum_image_area) {
                width = (float) Math.sqrt(maximum_image_area * aspect_ratio);
                height = width / aspect_ratio;
            }
            width = width > frame_bound.width() - initialFrame.left ? frame_bound.width() - initialFrame.left : width;
            height = height < frame_bound.height() / 16 ? frame_bound.height() / 16 : height;
            // A drag above the bound limits the height to the distance from the fixed bottom edge
            // to the bound's top, initialFrame.bottom.
            height = offset.y < 0 ? initialFrame.bottom : height;
            if (width / height >= aspect_ratio) {
                height = width / aspect_ratio;
                if (width * height > maximum_image_area) {
                    width = (float) Math.sqrt(maximum_image_area * aspect_ratio);
                    height = width / aspect_ratio;
                }
                if (initialFrame.bottom - height < 0) {
                    height = initialFrame.bottom;
                    width = height * aspect_ratio;
                }
            } else {
                width = height * aspect_ratio;
                if (width * height > maximum_image_area) {
                    width = (float) Math.sqrt(maximum_image_area * aspect_ratio);
                    height = width / aspect_ratio;
                }
                if (width > frame_bound.width() - initialFrame.left) {
                    width = frame_bound.width() - initialFrame.left;
                    height = width / aspect_ratio;
                }
            }

            // The bottom edge stays fixed, so the top edge is bottom minus height.
            edgeFrame = new RectF(initialFrame.left, initialFrame.bottom - height, initialFrame.left + width, initialFrame.bottom);
        } else if (type == 3) {
            // Width grows leftward from the fixed right edge.
            float width = initialFrame.left - offset.x + initialFrame.width();
            float height = offset.y - initialFrame.top;

            width = width < frame_bound.width() / 16 ? frame_bound.width() / 16 : width;
            if (width * height > maximum_image_area) {
                width = (float) Math.sqrt(maximum_image_area * aspect_ratio);
                height = width / aspect_ratio;
            }
            // A drag past the bound's left edge limits the width to initialFrame.right, the
            // distance to that edge.
            width = offset.x < 0 ? initialFrame.right : width;
            height = height < frame_bound.height() / 16 ? frame_bound.height() / 16 : height;
            height = height > frame_bound.height() - initialFrame.top ? frame_bound.height() - initialFrame.top : height;
            if (width / height >= aspect_ratio) {
                height = width / aspect_ratio;
                if (width * height > maximum_image_area) {
                    width = (float) Math.sqrt(maximum_image_area * aspect_ratio);
                    height = width / aspect_ratio;
                }
                if (height > frame_bound.height() - initialFrame.top) {
                    height = frame_bound.height() - initialFrame.top;
                    width = height * aspect_ratio;
                }
            } else {
                width = height * aspect_ratio;
                if (width * height > maximum_image_area) {
                    width = (float) Math.sqrt(maximum_image_area * aspect_ratio);
                    height = width / aspect_ratio;
                }
                if (initialFrame.right - width < 0) {
                    width = initialFrame.right;
                    height = width / aspect_ratio;
                }
            }
            // The right edge stays fixed, so the left edge is right minus width.
            edgeFrame = new RectF(initialFrame.right - width, initialFrame.top, initialFrame.right, initialFrame.top + height);
        } else if (type == 4) {
            // Both the width and the height grow away from the fixed bottom-right corner, toward
            // the top-left.
            float width = initialFrame.left - offset.x + initialFrame.width();
            float height = initialFrame.top - offset.y + initialFrame.height();
            width = width < frame_bound.width() / 16 ? frame_bound.width() / 16 : width;
            if (width * height > maximum_image_area) {
                width = (float) Math.sqrt(maximum_image_area * aspect_ratio);
                height = width / aspect_ratio;
            }

            width = offset.x < 0 ? initialFrame.right : width;
            height = height < frame_bound.height() / 16 ? frame_bound.height() / 16 : height;
            height = offset.y < 0 ? initialFrame.bottom : height;
            if (width / height >= aspect_ratio) {
                height = width / aspect_ratio;
                if (width * height > maximum_image_area) {
                    width = (float) Math.sqrt(maximum_image_area * aspect_ratio);
                    height = width / aspect_ratio;
                }
                if (initialFrame.bottom - height < 0) {
                    height = initialFrame.bottom;
                    width = height * aspect_ratio;
                }
            } else {
                width = height * aspect_ratio;
                if (width * height > maximum_image_area) {
                    width = (float) Math.sqrt(maximum_image_area * aspect_ratio);
                    height = width / aspect_ratio;
                }
                if (initialFrame.right - width < 0) {
                    width = initialFrame.right;
                    height = width / aspect_ratio;
                }
            }

            // The right and bottom edges stay fixed at the values they had when the drag began.
            edgeFrame = new RectF(initialFrame.right - width, initialFrame.bottom - height, initialFrame.right, initialFrame.bottom);
        }

        // Swaps the result back about its own center so it matches the rotated frame shown on
        // screen.
        if (target.getRotation() % 180 != 0) {
            edgeFrame = new RectF(edgeFrame.centerX() - edgeFrame.height() / 2, edgeFrame.centerY() - edgeFrame.width() / 2, edgeFrame.centerX() + edgeFrame.height() / 2, edgeFrame.centerY() + edgeFrame.width() / 2);
        }

        return edgeFrame;
    }

    /**
     * Reports whether a zoom out can still shrink the picture, using the lower limits
     * changeSrcWindow applies. A source smaller than the window cannot shrink once either side has
     * reached its native size. Otherwise it cannot shrink once both sides fit inside the window,
     * or inside the swapped window for rotated layers.
     */
    public static boolean srcCanChangeToSmaller(SceneProtocol.LayerInfo target) {
        float item_width = target.getWindow().getWidth() / 1000000.0f * 1920.0f;
        float item_height = target.getWindow().getHeight() / 1000000.0f * 1080.0f;
        float selector_width = target.getSrcWindow().getWidth() / 1000000.0f * item_width;
        float selector_height = target.getSrcWindow().getHeight() / 1000000.0f * item_height;
        float src_texture_w = target.getSourceWidth() * (target.getCropWindow().width / 1000000.0f);
        float src_texture_h = target.getSourceHeight() * (target.getCropWindow().height / 1000000.0f);

        // This is the same small-source test changeSrcWindow uses, so the button state matches the
        // zoom it would perform.
        boolean isCropWindowSmallThanItem = src_texture_w < item_width && src_texture_h < item_height;
        if (isCropWindowSmallThanItem) {
            if (MathUtils.isLessOrEqual(selector_width, src_texture_w) || MathUtils.isLessOrEqual(selector_height, src_texture_h)) {
                return false;
            }
        } else {
            // The upright test needs both sides to fit before it refuses, so a picture overflowing
            // on one axis can still shrink.
            if (target.getRotation() % 180 == 0) {
                if (MathUtils.isLessOrEqual(selector_width, item_width) && MathUtils.isLessOrEqual(selector_height, item_height)) {
                    return false;
                }
            } else if (target.getRotation() % 180 != 0) {
                // rotated source: compare against the window's swapped dimensions
                if (MathUtils.isLessOrEqual(selector_width, item_height) && MathUtils.isLessOrEqual(selector_height, item_width)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reports whether a zoom in can still enlarge the picture. It returns false once either side
     * reaches four times the limiting size: the source's native size when the source is smaller
     * than the window, otherwise the window or the swapped window, matching changeSrcWindow's
     * upper clamp.
     */
    public static boolean srcCanChangeToBigger(SceneProtocol.LayerInfo target) {
        float item_width = target.getWindow().getWidth() / 1000000.0f * 1920.0f;
        float item_height = target.getWindow().getHeight() / 1000000.0f * 1080.0f;
        float selector_width = target.getSrcWindow().getWidth() / 1000000.0f * item_width;
        float selector_height = target.getSrcWindow().getHeight() / 1000000.0f * item_height;
        float scale = 4;
        float src_texture_w = target.getSourceWidth() * (target.getCropWindow().width / 1000000.0f);
        float src_texture_h = target.getSourceHeight() * (target.getCropWindow().height / 1000000.0f);

        // This is the same test as in srcCanChangeToSmaller, so both methods pick the same
        // reference size for a given layer.
        boolean isCropWindowSmallThanItem = src_texture_w < item_width && src_texture_h < item_height;
        if (isCropWindowSmallThanItem) {
            if (selector_width >= src_texture_w * scale || selector_height >= src_texture_h * scale) {
                return false;
            }
        } else {
            if (target.getRotation() % 180 == 0) {
                if (selector_width >= item_width * scale || selector_height >= item_height * scale) {
                    return false;
                }
            } else if (target.getRotation() % 180 != 0) {
                // rotated source: compare against the window's swapped dimensions
                if (selector_width >= item_height * scale || selector_height >= item_width * scale) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Swaps the background and the floating layer of a picture-in-picture scene. Layer 0 becomes
     * the floating window centered where layer 1 was and sized from its crop. Layer 1 becomes
     * full-canvas. Both are built as new LayerInfo objects and written back in swapped order. The
     * list must hold at least two layers.
     */
    public static void exchangePIPLayerPosition(SceneProtocol.SceneInfo scene) {
        SceneProtocol.LayerInfo newLayer0 = new SceneProtocol.LayerInfo(scene.getLayerList().get(0));
        SceneProtocol.LayerInfo newLayer1 = new SceneProtocol.LayerInfo(scene.getLayerList().get(1));
        // The srcWindow is cleared to full, because the floating window takes the picture's aspect
        // itself.
        newLayer0.getSrcWindow().setX(0);
        newLayer0.getSrcWindow().setY(0);
        newLayer0.getSrcWindow().setWidth(1000000);
        newLayer0.getSrcWindow().setHeight(1000000);
        // The new floating layer takes the old floating layer's border. The old one loses its
        // border below.
        newLayer0.setFrame(new SceneProtocol.FrameInfo(newLayer1.getFrame()));

        // resize PIP layer window
        float actualCropWidth = newLayer0.getSourceWidth() * (newLayer0.getCropWindow().getWidth() / 1000000.0f);
        float actualCropHeight = newLayer0.getSourceHeight() * (newLayer0.getCropWindow().getHeight() / 1000000.0f);
        float defaultPIPWidthPix = getDefaultPIPWindowWidth() / 1000000.0f * 1920.0f;
        float defaultPIPHeightPix = getDefaultPIPWindowHeight() / 1000000.0f * 1080.0f;
        // The center is kept in millionths, the same units as the setX and setY calls that use it.
        float windowCenterX = newLayer1.getWindow().getWidth()/2.0f+newLayer1.getWindow().getX();
        float windowCenterY = newLayer1.getWindow().getHeight()/2.0f+newLayer1.getWindow().getY();

        // A crop smaller than the default PIP size on both axes keeps its native pixel size.
        if (actualCropWidth < defaultPIPWidthPix && actualCropHeight < defaultPIPHeightPix) {
            newLayer0.getWindow().setWidth(Math.round(actualCropWidth / 1920.0f * 1000000));
            newLayer0.getWindow().setHeight(Math.round(actualCropHeight / 1080.0f * 1000000));
            newLayer0.getWindow().setX(Math.round(windowCenterX - newLayer0.getWindow().getWidth()/2.0f));
            newLayer0.getWindow().setY(Math.round(windowCenterY - newLayer0.getWindow().getHeight()/2.0f));

            defaultPIPWidthPix = newLayer0.getWindow().getWidth();
        } else {
            // Otherwise the default PIP area is kept and reshaped to the crop's aspect. For
            // 480x270 = 129600 at 4:3 this gives about 415.7 by 311.8 px.
            float targetArea = defaultPIPWidthPix * defaultPIPHeightPix;
            float scaleRatio = actualCropWidth * 1.0f / actualCropHeight;
            float newWidthPix = (float) Math.sqrt(targetArea * (actualCropWidth * 1.0 / actualCropHeight));
            float newHeightPix = newWidthPix / scaleRatio;

            newLayer0.getWindow().setWidth(Math.round(newWidthPix / 1920.0f * 1000000));
            newLayer0.getWindow().setHeight(Math.round(newHeightPix / 1080.0f * 1000000));
            newLayer0.getWindow().setX(Math.round(windowCenterX - newLayer0.getWindow().getWidth()/2.0f));
            newLayer0.getWindow().setY(Math.round(windowCenterY - newLayer0.getWindow().getHeight()/2.0f));

            if (newWidthPix != 0) {
                defaultPIPWidthPix = newLayer0.getWindow().getWidth();
            }

            // Centering on the old position can push the larger window past an edge, so each edge
            // is clamped back onto the canvas.
            if(newLayer0.getWindow().getX() <0){
                newLayer0.getWindow().setX(0);
            }
            if(newLayer0.getWindow().getY() <0){
                newLayer0.getWindow().setY(0);
            }

            if((newLayer0.getWindow().getX()+newLayer0.getWindow().getWidth()) > 1000000 ){
                newLayer0.getWindow().setX(1000000-newLayer0.getWindow().getWidth());
            }

            if((newLayer0.getWindow().getY()+newLayer0.getWindow().getHeight()) > 1000000 ){
                newLayer0.getWindow().setY(1000000-newLayer0.getWindow().getHeight());
            }
        }

        // Cleared again after the resize, so the floating picture fills its window exactly.
        newLayer0.getSrcWindow().setX(0);
        newLayer0.getSrcWindow().setY(0);
        newLayer0.getSrcWindow().setWidth(1000000);
        newLayer0.getSrcWindow().setHeight(1000000);

        // Moves the window if its rotated footprint would leave the canvas.
        windowDoRotation(newLayer0.getRotation(), newLayer0);

        // The old floating layer becomes full-canvas, and it is rebuilt with the usual save,
        // reset, rotate and restore sequence.
        newLayer1.getWindow().setX(0);
        newLayer1.getWindow().setY(0);
        newLayer1.getWindow().setWidth(1000000);
        newLayer1.getWindow().setHeight(1000000);

        int rotation = newLayer1.getRotation();
        int flip = newLayer1.getFlip();
        resetLayerAfterCrop(newLayer1, false);
        doRotation(newLayer1, 0, rotation);
        newLayer1.setRotation(rotation);
        newLayer1.setFlip(flip);
        newLayer1.getFrame().color = 0L;
        newLayer1.getFrame().width = 0;

        // Written back in swapped order, so index 0 stays the full-canvas layer and index 1 the
        // floating one.
        scene.getLayerList().set(0, newLayer1);
        scene.getLayerList().set(1, newLayer0);
    }

    /**
     * Sizes a layer after its crop changes. The cropped source is scaled to fit 1920x1080. A PIP
     * layer then has its window set to that size, capped, centered on its old center and clamped
     * to the canvas. Any other layer has its srcWindow set to native size or fitted. Rotation and
     * flip are zeroed first, so callers must save and restore them.
     */
    public static void resetLayerAfterCrop(SceneProtocol.LayerInfo self, boolean isPip) {
        self.setRotation(0);
        self.setFlip(0);

        // Window position and size in canvas pixels, used for the center in the PIP branch and as
        // the fitting target in the other branch.
        float item_left = self.getWindow().getX() / 1000000.0f * 1920.0f;
        float item_width = self.getWindow().getWidth() / 1000000.0f * 1920.0f;
        float item_top = self.getWindow().getY() / 1000000.0f * 1080.0f;
        float item_height = self.getWindow().getHeight() / 1000000.0f * 1080.0f;

        float x_px_new_src = self.getCropWindow().getX();
        float source_width = self.getSourceWidth();
        float y_px_new_src = self.getCropWindow().getY();
        float source_height = self.getSourceHeight();

        // The canvas pixels per source pixel on each axis. The smaller value scales the whole
        // source to fit the canvas.
        float canvasPerSourcePixelX = 1920.0f/source_width;
        float canvasPerSourcePixelY = 1080.0f/source_height;

        float src_texture_w_adjust;
        float src_texture_h_adjust;

        // Example: a 640x480 source gives 3 and 2.25. The height then limits, so a full crop
        // becomes 640 × 2.25 = 1440 by 1080 px.
        if(canvasPerSourcePixelX > canvasPerSourcePixelY){
            src_texture_w_adjust = source_width * canvasPerSourcePixelY;
            src_texture_w_adjust = self.getCropWindow().getWidth()/ 1000000.0f * src_texture_w_adjust;
            src_texture_h_adjust = self.getCropWindow().getHeight()/ 1000000.0f * 1080.0f;
        }else{
            src_texture_w_adjust = self.getCropWindow().getWidth()/ 1000000.0f * 1920.0f;
            src_texture_h_adjust = source_height * canvasPerSourcePixelX;
            src_texture_h_adjust = self.getCropWindow().getHeight()/ 1000000.0f * src_texture_h_adjust;
        }

        float default_pip_w = (float) getDefaultPIPWindowWidth() / (float) 1000000.0 * 1920.0f;
        float default_pip_h = (float) getDefaultPIPWindowHeight() / (float) 1000000.0 * 1080.0f;

        Logger.d(TAG,"resetLayerAfterCrop cropWindowWidth " + src_texture_w_adjust + " cropWindowHeight " + src_texture_h_adjust);
        Logger.d(TAG,"resetLayerAfterCrop windowWidth_defaultPIP " + default_pip_w + " windowHeight_defaultPIP " + default_pip_h);

        // The aspect of the scaled crop, which the PIP caps and the fit formulas below keep.
        float ratio = 1.0f * src_texture_w_adjust / src_texture_h_adjust;

        Logger.d(TAG,"resetLayerAfterCrop aspectRatio " + ratio);

        // The PIP window is sized from the picture, so its srcWindow is left for the caller to
        // set.
        if (isPip) {
            float window_center_x = item_left + item_width / 2.0f;
            float window_center_y = item_top + item_height / 2.0f;

            // at most a quarter of the 1920x1080 canvas
            if (src_texture_w_adjust * src_texture_h_adjust > 518400.0) {
                src_texture_w_adjust = (float) Math.sqrt(ratio * 518400.0);
                src_texture_h_adjust = src_texture_w_adjust / ratio;
            }

            // The default PIP area is 480 × 270 = 129600, smaller than the quarter-canvas cap. A
            // 1440x1080 crop is reduced to 831.4 by 623.5 px and then to about 415.7 by 311.8 px.
            float defaultPIPArea = default_pip_w * default_pip_h;
            if (src_texture_w_adjust * src_texture_h_adjust > defaultPIPArea) {
                src_texture_w_adjust = (float) Math.sqrt(defaultPIPArea * ratio);
                src_texture_h_adjust = src_texture_w_adjust / ratio;
            }

            // The window is centered on the old center and then pushed back inside each canvas
            // edge.
            float window_x = window_center_x - src_texture_w_adjust / 2.0f;
            float window_y = window_center_y - src_texture_h_adjust / 2.0f;
            window_x = window_x < 0 ? 0 : window_x;
            window_y = window_y < 0 ? 0 : window_y;
            window_x = (window_x + src_texture_w_adjust) > 1920.0f ? (1920.0f - src_texture_w_adjust) : window_x;
            window_y = (window_y + src_texture_h_adjust) > 1080.0f ? (1080.0f - src_texture_h_adjust) : window_y;
            int left = Math.round(window_x / 1920.0f * 1000000);
            int top = Math.round(window_y / 1080.0f * 1000000);

            self.getWindow().setX(left);
            self.getWindow().setY(top);
            self.getWindow().setWidth(Math.round(src_texture_w_adjust / 1920.0f * 1000000));
            self.getWindow().setHeight(Math.round(src_texture_h_adjust / 1080.0f * 1000000));
        } else {
            // A scaled crop smaller than the window on both axes is shown at that size and
            // centered.
            if ( src_texture_w_adjust + 0 < item_width && src_texture_h_adjust + 0 < item_height) {
                Logger.d(TAG,"resetLayerAfterCrop base cropWindow.");
                self.getSrcWindow().setWidth(Math.round(src_texture_w_adjust / item_width * 1000000));
                self.getSrcWindow().setHeight(Math.round(src_texture_h_adjust / item_height * 1000000));
                self.getSrcWindow().setX(Math.round(((1000000 - self.getSrcWindow().getWidth())) / 2.0f));
                self.getSrcWindow().setY(Math.round(((1000000 - self.getSrcWindow().getHeight())) / 2.0f));

            } else {
                // Otherwise the picture is fitted. In a 960x1080 half window, a 1440x1080 crop is
                // wider, so the height becomes 1080/(1440/960)/1080 = 666667 at y 166666. In a
                // full window the same crop is narrower, so the width becomes 750000 at x 125000.
                if (ratio >= item_width / item_height) {
                    Logger.d(TAG,"resetLayerAfterCrop base aspectRatio.");
                    self.getSrcWindow().setX(0);
                    self.getSrcWindow().setWidth(1000000);
                    self.getSrcWindow().setHeight(Math.round(src_texture_h_adjust / (src_texture_w_adjust / item_width) / item_height * 1000000));
                    self.getSrcWindow().setY((1000000 - self.getSrcWindow().getHeight()) / 2);
                } else {
                    Logger.d(TAG,"resetLayerAfterCrop base common.");
                    self.getSrcWindow().setY(0);
                    self.getSrcWindow().setHeight(1000000);
                    self.getSrcWindow().setWidth(Math.round(src_texture_w_adjust / (src_texture_h_adjust / item_height) / item_width * 1000000));
                    self.getSrcWindow().setX((1000000 - self.getSrcWindow().getWidth()) / 2);
                }
            }
        }
    }

    /**
     * Builds a single-layer preview scene (template 2, type 0) for one resource. Its id is 0, and
     * its name comes from the resource name. The video duration and two default audio entries are
     * copied in. The layer is fitted upright first and rotated last, so the fitting works on
     * unrotated geometry.
     */
    public static SceneProtocol.SceneInfo getSourceScene(ResourceProtocol.ResourceInfo info) {
        SceneProtocol.SceneInfo target = new SceneProtocol.SceneInfo();
        target.setId(0);//id = 0 describes it is source scene.

        // For type 14 names of at least two characters, a name starting with the https scheme
        // drops everything up to and including the first double slash. All other names are used
        // unchanged.
        if(info.getType()==14 && info.getName()!=null && info.getName().length()>=2 ){
            String name =info.getName();
            if(name.startsWith("https://")) {
                name = name.substring(name.indexOf("//") + 2);
                target.setName(name);
            }else{
                target.setName(info.getName());
            }
        }else
        {
            target.setName(info.getName());
        }
        target.setTemplate(2);//2:single
        target.setType(0);

        List<SceneProtocol.LayerInfo> layerList = new ArrayList<>();
        SceneProtocol.LayerInfo layerInfo = SceneInfoHelper.getDefaultLayer(info);
        // The picture is fitted into the full-canvas window before the source-type refit and
        // before the rotation.
        SceneInfoHelper.centerSrcWindow(layerInfo, true);
        if (layerInfo.getSourceType() == 3 ||
                layerInfo.getSourceType() == 4 ||
                layerInfo.getSourceType() == 5) {
            SceneInfoHelper.changeWindowToFit(layerInfo);
        }
        // getDefaultLayer already stored the reversed resource rotation, so this turns the
        // centered srcWindow to that angle.
        SceneInfoHelper.doRotation(layerInfo, 0, layerInfo.getRotation());
        layerList.add(layerInfo);
        target.setLayerList(layerList);//layer
        target.setVideoDuration(info.getDuration());
        List<SceneProtocol.AudioInfo> audioList = new ArrayList<>();
        audioList.add(SceneInfoHelper.getDefaultAudioInfo());
        audioList.add(SceneInfoHelper.getDefaultAudioInfo());
        target.setAudioList(audioList);
        Log.d(TAG,"ResourceInfo convert sceneInfo start =========================================================================================================");
        Log.d(TAG,"resource: "+info.toString());
        Log.d(TAG,"sceneInfo: "+target.toString());
        Log.d(TAG,"ResourceInfo convert sceneInfo end =========================================================================================================");
        return target;
    }

    /**
     * Reports whether two layers show the same input. For types 3, 4, 5 and 9, matching types are
     * enough. Media types 1, 2, 13 and 14 also need equal source ids, though the two types may
     * differ: type 1 and type 13 with the same id match. Null returns false.
     */
    public static boolean isSameSource(SceneProtocol.LayerInfo self, SceneProtocol.LayerInfo peer) {
        if (self == null || peer == null) {
            return false;
        }
        // Each type clause compares the two types and then the peer's value, so both layers hold
        // that type.
        return (self.getSourceType() == peer.getSourceType() && peer.getSourceType() == 3)
                || (self.getSourceType() == peer.getSourceType() && peer.getSourceType() == 4)
                || (self.getSourceType() == peer.getSourceType() && peer.getSourceType() == 5)
                || (self.getSourceType() == peer.getSourceType() && peer.getSourceType() == 9)
                || (isMediaSourceType(self.getSourceType()) && isMediaSourceType(peer.getSourceType()) && self.getSourceId() == peer.getSourceId());
    }

    /**
     * These four source types carry a source id, which isSameSource compares.
     */
    public static boolean isMediaSourceType(int sourceType) {
        return sourceType == 1 || sourceType == 2 || sourceType == 13 || sourceType == 14;
    }

    /**
     * Returns false for every divider and point.
     */
    public static boolean isDividerContain(SceneProtocol.DividerInfo divider, int x, int y, Rect bound) {

        return false;
    }

    /**
     * A vertical line at x 500000 from y 0 to y 1000000, on the boundary between the side-by-side
     * halves. It has width 0 and color 0, the same values copyWindow writes for template 0.
     */
    public static SceneProtocol.DividerInfo getDefaultDivider() {
        SceneProtocol.DividerInfo divider = new SceneProtocol.DividerInfo();
        divider.x1 = 500000;
        divider.x2 = 500000;
        divider.y1 = 0;
        divider.y2 = 1000000;
        divider.width = 0;
        divider.color = 0L;
        return divider;
    }

    /**
     * get the default ptzBean
     *
     * @return target
     */
    public static SceneProtocol.PtzBean getDefaultPtzBean() {
        SceneProtocol.PtzBean target = new SceneProtocol.PtzBean();
        // A random UUID per call keeps each bean distinct.
        target.setUuid(UUID.randomUUID().toString());
        target.setPtzUsing(false);
        target.setPtzInvertPan(false);
        target.setPtzInvertTilt(false);
        target.setPtzUdpMessageHeader(false);
        target.setPresetSwitchOn(false);
        target.setPresetIndex(1);
        target.setPtzIP("");
        target.setPtzPort(MW_PTZ_VISCA_DEFAULT_PORT);
        target.setCameraId(MW_PTZ_VISCA_DEFAULT_CAMERA_ID);
        return target;
    }

    /**
     * A quarter of each canvas side, 270 of 1080 px. getDefaultPIPWindowWidth gives 480 of 1920
     * px. Together they give 1/16 of the canvas area, which resetLayerAfterCrop and
     * exchangePIPLayerPosition use as the PIP area.
     */
    private static int getDefaultPIPWindowHeight() {
        return 250000;
    }

    private static int getDefaultPIPWindowWidth() {
        return 250000;
    }
}
