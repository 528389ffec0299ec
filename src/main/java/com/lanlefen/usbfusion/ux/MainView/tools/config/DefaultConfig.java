/*
 * Holds the static default tool tables for the annotation menus. Each entry ties an integer tool
 * id to a string resource and an icon, and wherever an id recurs it uses the same string, so 0 is
 * always the laser pointer and 11 the more entry. MENU_TOOL_DEFAULT_CONFIG lists the customizable
 * tools. The NOTE and HM pairs each give an id-keyed map and an ordered list of the same sessions;
 * HM adds ids 13, 5 and 10 and drops 14. The two integer lists at the end name subsets of these
 * ids. Every collection is filled in an anonymous subclass's instance initializer when the class
 * loads.
 */
package com.lanlefen.usbfusion.ux.MainView.tools.config;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.model.ItemSession;
import com.lanlefen.usbfusion.ux.MainView.tools.data.CustomizeToolItemData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DefaultConfig {
    /**
     * Entries are not sorted by id. They run 0, 1, 12, 2, 13, 3, 4, 5, 6, 7, 8, 9, 10, 14, so the
     * arrow pen (12) sits third. Each entry starts shown, and the setters chain because each
     * returns the item. There is no id 11 here.
     */
    public static final List<CustomizeToolItemData> MENU_TOOL_DEFAULT_CONFIG = new ArrayList<CustomizeToolItemData>() {
        {
            add(new CustomizeToolItemData().setId(0).setShown(true).setResStringId(R.string.annotation_laserpointer).setResIcId
                    (R.drawable.cus_laserpoint));
            add(new CustomizeToolItemData().setId(1).setShown(true).setResStringId(R.string.annotation_path).setResIcId
                    (R.drawable.cus_path));
            add(new CustomizeToolItemData().setId(12).setShown(true).setResStringId(R.string.annotation_arrowpen).setResIcId
                    (R.drawable.cus_arrow_path));
            add(new CustomizeToolItemData().setId(2).setShown(true).setResStringId(R.string.annotation_highlighter).setResIcId
                    (R.drawable.cus_hight));
            add(new CustomizeToolItemData().setId(13).setShown(true).setResStringId(R.string.annotation_flashlight).setResIcId
                    (R.drawable.cus_flashlight));
            add(new CustomizeToolItemData().setId(3).setShown(true).setResStringId(R.string.annotation_shape).setResIcId
                    (R.drawable.cus_shape));
            add(new CustomizeToolItemData().setId(4).setShown(true).setResStringId(R.string.annotation_text).setResIcId(R.drawable.cus_text));
            add(new CustomizeToolItemData().setId(5).setShown(true).setResStringId(R.string.strWhiteBoard).setResIcId
                    (R.drawable.cus_white_board));
            add(new CustomizeToolItemData().setId(6).setShown(true).setResStringId(R.string.annotation_erase)
                    .setResIcId(R.drawable.cus_erase));
            add(new CustomizeToolItemData().setId(7).setShown(true).setResStringId(R.string.annotation_undo).setResIcId
                    (R.drawable.cus_undo));
            add(new CustomizeToolItemData().setId(8).setShown(true).setResStringId(R.string.annotation_redo).setResIcId
                    (R.drawable.cus_redo));
            add(new CustomizeToolItemData().setId(9).setShown(true).setResStringId(R.string.annotation_clean)
                    .setResIcId(R.drawable.cus_clear));
            add(new CustomizeToolItemData().setId(10).setShown(true).setResStringId(R.string.annotation_save)
                    .setResIcId(R.drawable.cus_save));
            // Background id 14 comes last. List positions and ids stop matching from the third
            // entry on, so tools must be found by id, not index.
            add(new CustomizeToolItemData().setId(14).setShown(true).setResStringId(R.string.note_bg).setResIcId(R.drawable
            .cus_background));
        }
    };

    //批注默认标签配置
    public static HashMap<Integer, ItemSession> NOTE_SESSION_METER = new HashMap<Integer, ItemSession>() {
        {
            // Each key equals the id passed to its ItemSession, so a get by tool id returns the
            // matching entry. Being a HashMap, it does not keep this put order when iterated.
            put(0, new ItemSession(0, R.string.annotation_laserpointer, R
            .drawable.selector_btn_laser_pen));// 激光笔
            put(1, new ItemSession(1, R.string.annotation_path, R.drawable
            .selector_btn_pen));// 普通画笔
            put(12, new ItemSession(12, R.string.annotation_arrowpen, R.drawable
            .selector_btn_arrow_pen));// 箭头笔
            put(2, new ItemSession(2, R.string.annotation_highlighter, R
            .drawable.selector_btn_fluorescent_pen));// 高亮笔
            put(3, new ItemSession(3, R.string.annotation_shape, R.drawable
            .selector_btn_rectangle));// 图形
            put(4, new ItemSession(4, R.string.annotation_text, R.drawable
            .selector_btn_text));//文字
            put(6, new ItemSession(6, R.string.annotation_erase, R.drawable
            .selector_btn_eraser));//橡皮擦
            put(7, new ItemSession(7, R.string.annotation_undo, R.drawable
            .selector_btn_undo));//撤销
            put(8, new ItemSession(8, R.string.annotation_redo, R.drawable
            .selector_btn_redo));// 重做
            put(9, new ItemSession(9, R.string.annotation_clean, R.drawable
            .selector_btn_clear));//清除
            put(14, new ItemSession(14, R.string.note_bg, R.drawable
            .selector_btn_note_bg));//背景图片 批注 文档批注
            // Id 11, the more entry, is in every session map and list but not in
            // MENU_TOOL_DEFAULT_CONFIG.
            put(11, new ItemSession(11, R.string.add_scene_custom, R.drawable
            .selector_btn_annotation_more));//更多图标
        }
    };
    //HM默认标签配置
    public static HashMap<Integer, ItemSession> HM_SESSION_METER = new HashMap<Integer, ItemSession>() {
        {
            // Same pattern as NOTE_SESSION_METER but with fourteen ids. It adds flashlight 13,
            // whiteboard 5 and save 10 and has no background entry 14.
            put(0, new ItemSession(0, R.string.annotation_laserpointer, R
            .drawable.selector_btn_laser_pen));// 激光笔
            put(1, new ItemSession(1, R.string.annotation_path, R.drawable
            .selector_btn_pen));// 普通画笔
            put(12, new ItemSession(12, R.string.annotation_arrowpen, R.drawable
            .selector_btn_arrow_pen));// 箭头笔
            put(2, new ItemSession(2, R.string.annotation_highlighter, R
            .drawable.selector_btn_fluorescent_pen));// 高亮笔
            // Flashlight id 13 appears in the HM tables and the menu config but in neither NOTE
            // table.
            put(13, new ItemSession(13, R.string.annotation_flashlight, R.drawable.selector_btn_flashlight));// 聚光灯
            put(3, new ItemSession(3, R.string.annotation_shape, R.drawable
            .selector_btn_rectangle));// 图形
            put(4, new ItemSession(4, R.string.annotation_text, R.drawable
            .selector_btn_text));//文字
            put(5, new ItemSession(5, R.string.strWhiteBoard, R
            .drawable.selector_btn_whiteboard));//白板
            put(6, new ItemSession(6, R.string.annotation_erase, R.drawable
            .selector_btn_eraser));//橡皮擦
            put(7, new ItemSession(7, R.string.annotation_undo, R.drawable
            .selector_btn_undo));//撤销
            put(8, new ItemSession(8, R.string.annotation_redo, R.drawable
            .selector_btn_redo));// 重做
            put(9, new ItemSession(9, R.string.annotation_clean, R.drawable
            .selector_btn_clear));//清除
            // Save uses the selector_save2note icon here, while the menu config uses cus_save for
            // the same id.
            put(10, new ItemSession(10, R.string.annotation_save, R.drawable
            .selector_save2note));// 保存到笔记

            put(11, new ItemSession(11, R.string.add_scene_custom, R.drawable
            .selector_btn_annotation_more));//更多图标

        }
    };
    /**
     * Holds twelve new ItemSession objects with the same ids as NOTE_SESSION_METER, in the same
     * order. They are separate instances, so changing one here leaves the map entry unchanged, and
     * adding a tool means updating both.
     */
    public static List<ItemSession> NOTE_DEFAULT_SESSION = new ArrayList<ItemSession>() {
        {
            add(new ItemSession(0, R.string.annotation_laserpointer, R.drawable.selector_btn_laser_pen));//0 激光笔
            add(new ItemSession(1, R.string.annotation_path, R.drawable.selector_btn_pen));//1 普通画笔
            add(new ItemSession(12, R.string.annotation_arrowpen, R.drawable.selector_btn_arrow_pen));//12 箭头笔
            add(new ItemSession(2, R.string.annotation_highlighter, R.drawable.selector_btn_fluorescent_pen));//2 高亮笔

            add(new ItemSession(3, R.string.annotation_shape, R.drawable.selector_btn_rectangle));//3 图形
            add(new ItemSession(4, R.string.annotation_text, R.drawable.selector_btn_text));//4 文字
            add(new ItemSession(6, R.string.annotation_erase, R.drawable.selector_btn_eraser));//6 橡皮擦
            add(new ItemSession(7, R.string.annotation_undo, R.drawable.selector_btn_undo));//7 撤销
            add(new ItemSession(8, R.string.annotation_redo, R.drawable.selector_btn_redo));//8 重做
            add(new ItemSession(9, R.string.annotation_clean, R.drawable.selector_btn_clear));//9 清除
            add(new ItemSession(14, R.string.note_bg, R.drawable.selector_btn_note_bg));//14 背景图片 批注
            add(new ItemSession(11, R.string.add_scene_custom, R.drawable.selector_btn_annotation_more));//11 更多图标
        }
    };
    /**
     * Fourteen sessions that match HM_SESSION_METER id for id and in put order, again as separate
     * instances; unlike the map, this list fixes each entry's position.
     */
    public static List<ItemSession> HM_DEFAULT_SESSION = new ArrayList<ItemSession>() {
        {
            add(new ItemSession(0, R.string.annotation_laserpointer, R.drawable.selector_btn_laser_pen));//0 激光笔
            add(new ItemSession(1, R.string.annotation_path, R.drawable.selector_btn_pen));//1 普通画笔
            add(new ItemSession(12, R.string.annotation_arrowpen, R.drawable.selector_btn_arrow_pen));//12 箭头笔
            add(new ItemSession(2, R.string.annotation_highlighter, R.drawable.selector_btn_fluorescent_pen));//2 高亮笔
            add(new ItemSession(13, R.string.annotation_flashlight, R.drawable.selector_btn_flashlight));//13聚光灯
            add(new ItemSession(3, R.string.annotation_shape, R.drawable.selector_btn_rectangle));//3 shape
            add(new ItemSession(4, R.string.annotation_text, R.drawable.selector_btn_text));//4 text
            add(new ItemSession(5, R.string.strWhiteBoard, R.drawable.selector_btn_whiteboard));//5
            add(new ItemSession(6, R.string.annotation_erase, R.drawable.selector_btn_eraser));//6 erase
            add(new ItemSession(7, R.string.annotation_undo, R.drawable.selector_btn_undo));//7 undo
            add(new ItemSession(8, R.string.annotation_redo, R.drawable.selector_btn_redo));//8 redo
            add(new ItemSession(9, R.string.annotation_clean, R.drawable.selector_btn_clear));//9 clear
            add(new ItemSession(10, R.string.annotation_save, R.drawable.selector_save2note));//10 save
            add(new ItemSession(11, R.string.add_scene_custom, R.drawable.selector_btn_annotation_more));//11更多图标

        }
    };


    /**
     * Ids 0, 2, 3, 6 and 12: laser pointer, highlighter, shape, eraser and arrow pen. A contains
     * check scans the list, so order has no effect on it.
     */
    public static final List<Integer> CHANGE_SELECTED_MENU = new ArrayList<Integer>() {
        {
            add(0);
            add(2);
            add(3);
            add(6);
            add(12);
        }
    };

    /**
     * Ids from pen through clear. Laser pointer 0, whiteboard 5, save 10, more 11 and background
     * 14 are left out.
     */
    public static final List<Integer> WATCHER_PROVIDER_MENU = new ArrayList<Integer>() {
        {
            add(1);
            add(12);
            add(2);
            add(13);
            add(3);
            add(4);
            add(6);
            add(7);
            add(8);
            add(9);
        }
    };

}
