/*
 * Message shapes for listing, adding, removing, renaming and switching shows, where each show
 * groups a list of scenes. ResponseGetShowList holds the shows directly, with no info wrapper.
 */
package com.lanlefen.usbfusion.model;

import java.util.List;

public class ShowProtocol {

    public static class RequestGetShowList{

    }

    public static class ResponseGetShowList extends SceneProtocol.ResponseHeader{
        public List<ShowInfo> showList;
    }

    public static class ShowInfo{
        public int id;
        public String name;
        public int isCurrent;
        public List<SceneProtocol.SceneInfo> sceneList;

        @Override
        public String toString() {
            // Prints the number of scenes rather than the scenes themselves, and 0 when sceneList
            // is null.
            return "ShowInfo id="+id
                    +" name="+name
                    +" isCurrent="+isCurrent
                    +" scenelist="+(sceneList==null?0:sceneList.size())
                    ;
        }
    }

    public static class RequestAddShow{
        public String name;
    }

    public static class RequestRemoveShow{
        public int showId;
    }

    public static class RequestRenameShow{
        public int showId;
        public String name;

    }

    public static class RequestSwitchShow{
        public int showId;

    }
}
