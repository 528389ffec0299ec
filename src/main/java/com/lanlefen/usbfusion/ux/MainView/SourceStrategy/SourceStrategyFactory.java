/*
 * Holds fixed tables of strategies, each built once in a static initializer, and picks one by
 * display mode and algorithm. Nonzero modes come from the shared table, and mode 0 goes to a
 * preset table chosen by algo. handleReceive fans a command response out to one preset table and
 * then to every shared strategy, so each strategy instance in those tables sees it.
 */
package com.lanlefen.usbfusion.ux.MainView.SourceStrategy;

import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.model.SceneProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * 按显示模式和类型选择对应的场景策略
 */
public final class SourceStrategyFactory {

    public interface DisplayType {
        int SIDE_TOOL_BAR = 1;
        int OSD_PREVIEW = 2;
        int FRM_SELECTED_SOURCE = 3;
        int FRM_SCENE_TITLE_POPUP = 4;
    }

    private final static List<SourceContext> common;
    private final static List<SourceContext> presetAlgis;
    private final static List<SourceContext> resPresetAlgis;
    private final static List<SourceContext> mediaFilePresetAlgis;


    // 用于初始化common list
    static {
        common = new ArrayList<>();
        // The three modes get separate ComposeSourceStrategy instances, so each keeps its own
        // state and each one receives dispatched responses. Mode 5 has no DisplayType constant.
        common.add(new SourceContext(DisplayType.OSD_PREVIEW, new ComposeSourceStrategy()));
        common.add(new SourceContext(DisplayType.SIDE_TOOL_BAR, new ComposeSourceStrategy()));
        common.add(new SourceContext(DisplayType.FRM_SELECTED_SOURCE, new ComposeSourceStrategy()));
        common.add(new SourceContext(DisplayType.FRM_SCENE_TITLE_POPUP, new NoteSourceStrategy()));
        common.add(new SourceContext(5, new OSDSourceStrategy()));
    }

    static {
        presetAlgis = new ArrayList<>();
        // Each preset table holds one entry keyed 0, which matches the type passed when
        // getSourceStrategy is called with type 0.
        presetAlgis.add(new SourceContext(0, new PresetSourceStrategy()));
    }

    static {
        resPresetAlgis = new ArrayList<>();
        resPresetAlgis.add(new SourceContext(0, new ResourcePresetSourceStrategy()));
    }

    static {
        mediaFilePresetAlgis = new ArrayList<>();
        mediaFilePresetAlgis.add(new SourceContext(0, new MediaFilePresetSourceStrategy()));
    }
    /**
     * 获取对应的场景策略
     *
     * @param algo
     * @param type
     * @return
     */
    public static SourceStrategy<SceneProtocol.SceneInfo> getSourceStrategy(int algo, int type) {
        // With algo 4 and type 0 this returns the ResourcePresetSourceStrategy entry. With algo 4
        // and type 2 it returns the OSD_PREVIEW entry, because algo is ignored whenever type is
        // nonzero. A type missing from the table returns null.
        if (type != 0) {
            return SourceContext.findStrategy(common, type);
        } else {
            if(algo == 4){
                return SourceContext.findStrategy(resPresetAlgis, type);
            }else {
                return SourceContext.findStrategy(presetAlgis, type);
            }
        }
    }

    /**
     * 将回调分发给对应的策略
     *
     * @param sideBarType
     * @param cmd
     * @param response
     * @param command
     */
    public static void handleReceive(int sideBarType, int cmd, String response, Command command) {
        // Side bar types 4 and 3 pick their own preset tables, and any other value, including 0,
        // goes to presetAlgis. The media-file table is reached only here and never through
        // getSourceStrategy.
        if(sideBarType == 4){
            for (SourceContext context : resPresetAlgis) {
                SourceStrategy deal = context.getDeal();
                deal.handleReceive(cmd, response, command);
            }
        }else if(sideBarType == 3){
            for (SourceContext context : mediaFilePresetAlgis) {
                SourceStrategy deal = context.getDeal();
                deal.handleReceive(cmd, response, command);
            }
        }else {
            for (SourceContext context : presetAlgis) {
                SourceStrategy deal = context.getDeal();
                deal.handleReceive(cmd, response, command);
            }
        }

        // The shared table is notified after whichever preset table was chosen.
        for (SourceContext context : common) {
            SourceStrategy deal = context.getDeal();
            deal.handleReceive(cmd, response, command);
        }
    }
}
