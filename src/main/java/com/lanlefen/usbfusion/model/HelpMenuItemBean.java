/*
 * Models a help menu as a list of items, each with titles, a URL and an optional list of child
 * items, so items nest into a tree of any depth.
 */
package com.lanlefen.usbfusion.model;

import com.lanlefen.usbfusion.common.Common;

import java.util.List;

public class HelpMenuItemBean {

    private List<HelpStringItem> helpItemList;

    public List<HelpStringItem> getHelpItemList() {
        return helpItemList;
    }

    public void setHelpItemList(List<HelpStringItem> itemList) {
    }

    /**
     * Inner, not static, class: every HelpStringItem is tied to a HelpMenuItemBean instance and is
     * created as outer.new HelpStringItem(title). The constructor sets only the English title, and
     * children and helpURL stay null until set.
     */
    public class HelpStringItem {
        String helpTitle_en;
        String helpTitle_cn;
        String helpId;
        String helpURL;
        List<HelpStringItem> children;

        public HelpStringItem(String title) {
            this.helpTitle_en = title;
        }

        public void setTitle(String title) {
            this.helpTitle_en = title;
        }

        public String getTitle() {
            return helpTitle_en;
        }

        public String getTitle_Zh() {
            return helpTitle_cn;
        }

         /**
          * Appends "_zh" when Common.isZh() returns true, so a title "Setup" yields "Setup_zh" and
          * otherwise "Setup". A null title gives "null_zh" in the first case.
          */
         public String getDir() {
            if (Common.isZh()) return helpTitle_en+"_zh";
            else return helpTitle_en;
         }

        public void setUrl(String url) {
            this.helpURL = url;
        }

        public String getUrl() {
            return helpURL;
        }

        public List<HelpStringItem> getChildList() {
            return children;
        }
        public void setChildList(List<HelpStringItem> children) {
            this.children = children;
        }
    }
}
