/*
 * Constants and message shapes for browsing media resources and controlling a music playlist.
 * Paged list responses hold totalCount, pageIndex and a list inside a nested info object, and
 * every getter and setter reads or writes through that object, so info must exist first. Music
 * entries share the single MusicInfo shape, which ResponseAddMusic reuses through a copy
 * constructor. Playback state comes back in two forms, NotifyMusicStatus (flat) and
 * NotifyMusicStatusChanged (nested).
 */
package com.lanlefen.usbfusion.model;

import java.util.List;

public class ResourceProtocol {
    /**
     * Each resource type is a single distinct bit: 1, 2, 4, 8, 0x10 and 0x20.
     */
    public static final int RESOURCE_TYPE_FOLDER =1;
    public static final int RESOURCE_TYPE_IMAGE =2;
    public static final int RESOURCE_TYPE_VIDEO = 4;
    public static final int RESOURCE_TYPE_MUSIC =8;
    public static final int RESOURCE_TYPE_HDMI = 0x10;
    public static final int RESOURCE_TYPE_CAMERA = 0x20;

    /*音频播放策略*/
    public static final int MUSIC_POLICY_ORDER= 0x01; //列表顺序
    public static final int MUSIC_POLICY_RANDOM = 0x02;//随机
    public static final int MUSIC_POLICY_SINGLE_CYCLE = 0x03;//单曲循环
    public static final int MUSIC_POLICY_LIST_LOOP = 0x04;//列表循环

    /**
     * Resource metadata; most fields can only be read, and only id, type, author, name, duration,
     * width, height and url have setters.
     */
    public static class ResourceInfo {
        private int id;
        private int type;
        private long duration;
        private String author;
        private String name;
        private int width;
        private int height;
        private long createTime;
        private long size;
        private String md5;
        private String thumbPath;
        private String filePath;
        private String homeUrl;

        private int rotation;

        private int totalPageNumber;
        //网络图片url
        private String url;

        /**
         * Identity is the id alone, and info must be non-null. Because this overloads
         * Object.equals with a ResourceInfo parameter, it is used only when the argument's static
         * type is ResourceInfo; collection lookups such as List.contains call Object.equals and
         * compare references.
         */
        public boolean equals(ResourceInfo info) {
            return this.id==info.id;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public long getDuration() {
            return duration;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Takes an int and widens it into the long field, while getDuration returns the long.
         */
        public void setDuration(int duration) {
            this.duration = duration;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public long getCreateTime() {
            return createTime;
        }

        public long getSize() {
            return size;
        }

        public String getMd5() {
            return md5;
        }

        public String getThumbPath() {
            return thumbPath;
        }

        public String getFilePath() {
            return filePath;
        }

        public int getRotation() {
            return rotation;
        }

        public int getTotalPageNumber() {
            return totalPageNumber;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getHomeUrl() {
            return homeUrl;
        }
    }

    /**
     * Like ResponseGetResourceList, this declares result and message itself instead of extending
     * SceneProtocol.ResponseHeader; the two differ only in that the list field here is named
     * items.
     */
    public static class ResponseGetAlbumList{
        private int result;
        private String message;
        private ResponseInfo info;
        private static class ResponseInfo{
            private int totalCount;
            private int pageIndex;
            private List<ResourceInfo> items;
        }

        public List<ResourceInfo> getSourceList() {
            return info.items;
        }

        /**
         * Writes into info, and no constructor or setter here creates info, so it must already
         * exist; the same applies to every setter and getter of this class.
         */
        public void setSourceList(List< ResourceProtocol.ResourceInfo> sourceList) {
            info.items = sourceList;
        }

        public int getPageIndex() {
            return info.pageIndex;
        }

        public void setPageIndex(int pageIndex) {
            info.pageIndex = pageIndex;
        }

        public int getTotalCount() {
            return info.totalCount;
        }

        public void setTotalCount(int count) {
            info.totalCount = count;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }
    }

    /**
     * Same paged shape as ResponseGetAlbumList, with the list field named sourceList.
     */
    public static class ResponseGetResourceList{
        private int result;
        private String message;
        private ResponseInfo info;
        private static class ResponseInfo{
            private int totalCount;
            private int pageIndex;
            private List<ResourceInfo> sourceList;
        }

        public List<ResourceInfo> getSourceList() {
            return info.sourceList;
        }

        public void setSourceList(List<ResourceInfo> sourceList) {
            info.sourceList = sourceList;
        }

        public int getPageIndex() {
            return info.pageIndex;
        }

        public void setPageIndex(int pageIndex) {
            info.pageIndex = pageIndex;
        }

        public int getTotalCount() {
            return info.totalCount;
        }

        public void setTotalCount(int count) {
            info.totalCount = count;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }
    }

    public static class RequestGetResourceList{
        public int pageIndex;
        public int pageSize;
        public int type;
        public String parentId;
    }

    public static class RequestRemoveItems{
        public int force;
        public String ids;
    }


    /**
     * Playlist entry; duration is an int here, while ResourceInfo stores it as a long.
     */
    public static class MusicInfo{
        public int id;                 //ID
        public String  title;          //音乐的标题
        public String  name;           //音乐文件的名称
        public String  artist;         //艺术家
        public int     duration;       //音乐时长
        public String  filePath;       //音乐的路径
        public String  thumbnailPath;  //缩略图文件
        public int type;

        public MusicInfo(){}

        /**
         * Copies all eight fields one by one, and fileInfo must be non-null. A field added to
         * MusicInfo has to be added here too, or copies, including ResponseAddMusic payloads, will
         * leave it at its default.
         */
        public MusicInfo(MusicInfo fileInfo){
            id = fileInfo.id;
            title = fileInfo.title;
            name = fileInfo.name;
            artist = fileInfo.artist;
            duration= fileInfo.duration;
            filePath = fileInfo.filePath;
            thumbnailPath = fileInfo.thumbnailPath;
            type = fileInfo.type;
        }

        @Override
        public String toString() {
            return "id="+id
                    +" title"+title
                    +" name "+name
                    +" artist "+artist
                    +" duration"+duration
                    +" filePath "+filePath
                    +" thumbnailPath="+thumbnailPath
                    +" type"+type;
        }
    }

    public static class RequestAddMusic{
        public int musicId;
        public String title;
        public String artist;
        public int duration;

    }

    public static class ResponseAddMusic extends SceneProtocol.ResponseHeader{
        public ResponseInfo info;

        /**
         * Declares only the copy constructor, so building one needs an existing MusicInfo to copy
         * from.
         */
        public static class ResponseInfo extends MusicInfo{
            public ResponseInfo(MusicInfo info){
                super(info);
            }
        }

    }

    //获取所有的音乐文件列表
    public static class RequestGetMusicList{
    }

    /**
     * The two music list responses differ only in the list field name: musicList here and
     * sourceList in ResponseGetMusicSourceList. Both getters read through info.
     */
    public static class ResponseGetMusicList extends SceneProtocol.ResponseHeader{
        private ResponseInfo info;
        public static class ResponseInfo{
            public int totalCount;
            public int pageIndex;
            public List<MusicInfo> musicList;
        }
        public List<MusicInfo> getMusicList(){
            return info.musicList;
        }
    }

    public static class ResponseGetMusicSourceList extends SceneProtocol.ResponseHeader{
        private ResponseInfo info;

        public List<MusicInfo> getMusicList() {
            return info.sourceList;
        }

        public static class ResponseInfo {
            public int totalCount;
            public int pageIndex;
            public List<MusicInfo> sourceList;
        }
    }


    //音乐播放状态
    public static class NotifyMusicStatus{
        public int musicId;
        public int status;
        public int duration;  //时长
        public int progress;  //进度
    }

    //播放音乐控制
    public static class RequestMusicControl{
        public int status;
    }

    //选择播放音乐
    public static class RequestSwitchMusic{
        public int musicId; //文件ID
    }

    //音乐拖动设置进度
    public static class RequestMusicSeek{
        public int progress;
    }

    //音乐设置策略
    public static class RequestMusicSetPolicy{
        public int musicPolicy;//1-列表播放 2-随机播放 3-单曲循环 4-列表循环
    }

    //音乐删除
    public static class RequestRemoveMusic{
        public int musicId;
    }

    //音乐位置交换
    public static class RequestMusicChangePosition{
        public int musicId;
        public int position;
    }

    //音乐队列播放信息
    public static class NotifyMusicStatusChanged{
        /**
         * Wraps the playback state in info together with the current policy code.
         */
        public NotifyInfo info;

        public static class NotifyInfo{
            public int status;
            public int duration;
            public int progress;
            public int musicId;
            public int policy;
        }
    }

    /**
     * Carries separate left and right float readings for one layer, plus whether that layer is in
     * the current scene.
     */
    public static class NotifyVolumeDB{
        public int layerId;
        public boolean inCurrentScene;
        public int type;
        public float left;
        public float right;
    }


    public static class RequestUpdateDBNotifySwitch{
        public int switchStatus;
    }

}
