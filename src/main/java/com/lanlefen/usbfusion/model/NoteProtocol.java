/*
 * Request, response and notification shapes for note scenes, note thumbnails, node editing,
 * background resources and annotation settings. Most responses extend SceneProtocol.ResponseHeader
 * and hold their payload in an info field. Their getters read straight through info, and the
 * thumbnail getters also read through info.thumbnail, so those objects must be set before any
 * getter is called.
 */
package com.lanlefen.usbfusion.model;

public class NoteProtocol {

    public static class RequestAddNote{
        public int bgSourceId;
    }

    public static class ResponseAddNote extends SceneProtocol.ResponseHeader{
        private ResponseInfo info;

        /**
         * Returns the payload object itself, typed as the SceneInfo it extends, or null when info
         * was never set.
         */
        public SceneProtocol.SceneInfo getNewNoteScene() {
            return info;
        }

        /**
         * Adds no fields to SceneInfo; it only gives the payload its own private type.
         */
        private static class ResponseInfo extends SceneProtocol.SceneInfo{
        }
    }

    public static class NotifyNoteThumbChanged{
        public int noteId;
    }

    public static class RequestGetNoteThumb{
        public int sceneId;
        public int isThumbnail;
        public long modificationTime;
    }

    public static class ResponseGetNoteThumb extends SceneProtocol.ResponseHeader{
        ResponseInfo info;
        public int isThumbnail(){
            return info.isThumbnail;
        }

        public int getSceneId() {
            return info.sceneId;
        }

        /**
         * Reads two levels deep, through info and then info.thumbnail; getData and toString depend
         * on both in the same way.
         */
        public long getModifyTime() {
            return info.thumbnail.modificationTime;
        }

        public String getData() {
            return info.thumbnail.data;
        }

        @Override
        public String toString() {
            // Logs the length of data rather than its contents, so a large encoded thumbnail does
            // not end up in the output.
            return "encoding:"+info.thumbnail.encoding +" data.length:"+info.thumbnail.data.length()+
                    " modify:"+info.thumbnail.modificationTime;
        }

        public static class Thumbnail{
            public String encoding;
            public long modificationTime;
            public String data;
        }

        public static class ResponseInfo{
            public int sceneId;
            public int isThumbnail;
            public Thumbnail thumbnail;
        }
    }

    /**
     * Same shape as ResponseGetNoteThumb without the thumbnail body: it carries only the scene id
     * and the isThumbnail value.
     */
    public static class ResponseNoteThumbType extends SceneProtocol.ResponseHeader{
        ResponseInfo info;
        public int isThumbnail(){
            return info.isThumbnail;
        }

        public int getSceneId() {
            return info.sceneId;
        }

        public static class ResponseInfo{
            public int sceneId;
            public int isThumbnail;
        }
    }

    //进入节点编辑
    public static class RequestEnterNodeEdit{
        public int bgSourceId;
        public int sceneId;
    }

    public static class ResponseEnterNodeEdit extends SceneProtocol.ResponseHeader{
        public ResponseInfo info;

        private static class ResponseInfo extends SceneProtocol.SceneInfo{
        }
    }

    public static class RequestExitNodeEdit{
        public int sceneId;
        public int apply;
    }

    public static class RequestGetBgResource{
    }

    public static class ResponseGetBgResource extends SceneProtocol.ResponseHeader{
        public ResponseInfo info;

        /**
         * Returns the array held by info as it is; totalCount and pageIndex are kept in info but
         * have no getters here.
         */
        public ResourceProtocol.ResourceInfo[] getSourceList() {
            return info.sourceList;
        }

        private static class ResponseInfo{
            public int totalCount;
            public int pageIndex;
            public ResourceProtocol.ResourceInfo[] sourceList;
        }
    }

    public static class RequestGetAnnotationConfig {
    }

    public static class ResponseGetAnnotationConfig extends SceneProtocol.ResponseHeader{
        public ResponseInfo info;

        /**
         * The payload reuses the fields of AnnotationProtocol.AnnotationStatus without adding any.
         */
        private static class ResponseInfo extends AnnotationProtocol.AnnotationStatus{
        }
    }
}
