/*
 * Keeps one process-wide record of source ids whose thumbnails need special handling, each paired
 * with a width and height that stay 0 until a decoded thumbnail fills them in. Ids enter through
 * registerSourceId, get their size through setInfo, and leave through unregisterSourceId, while
 * contain and getInfo read the map. In this document, ResourceManager registers an id when it
 * retries a thumbnail and passes this object as the receiver of the new request. When that reply
 * arrives, handleReceive forwards its source id to the one listener, if one is set.
 */
package com.lanlefen.usbfusion.controller;

import android.util.ArrayMap;

import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.Command.RequestCommand;
import com.lanlefen.usbfusion.interfaces.Receiver;

import java.util.Map;

/**
 * 记录需要特殊处理缩略图的Pdf资源
 */
public class PdfWorkAround implements Receiver {
    private Map<Integer, PdfWorkAroundInfo> mIssueSourceIds;
    private OnPdfGetSourceThumbListener mListener;

    private PdfWorkAround() {
        mIssueSourceIds = new ArrayMap<>();
    }

    /**
     * Holder idiom: HOLDER is built only when getInstance first touches Inner, and the JVM's class
     * initialisation makes that creation happen once.
     */
    private static final class Inner {
        private static final PdfWorkAround HOLDER = new PdfWorkAround();
    }

    public static PdfWorkAround getInstance() {
        return Inner.HOLDER;
    }

    /**
     * 添加有问题的资源
     * @param sourceId  资源ID
     */
    public void registerSourceId(int sourceId) {
        // 不存在的才添加
        if (!mIssueSourceIds.containsKey(sourceId)) {
            // An id that is already registered keeps its recorded width and height rather than
            // being reset to zero.
            mIssueSourceIds.put(sourceId, new PdfWorkAroundInfo());
        }
    }

    /**
     * 移除有问题的资源
     * @param sourceId  资源ID
     */
    public void unregisterSourceId(int sourceId) {
        mIssueSourceIds.remove(sourceId);
    }

    /**
     * 是否存在于Work Around列表中
     * @param sourceId 资源ID
     * @return 是否存在
     */
    public boolean contain(int sourceId) {

        return mIssueSourceIds.containsKey(sourceId);
    }

    /**
     * 设置有问题的资源信息
     * @param sourceId  资源ID
     * @param height        资源解析分辨率的高度
     * @param width         资源解析分辨率的宽度
     */
    public void setInfo(int sourceId, int height, int width) {
        // Ids that were never registered are ignored, so sizes are recorded only for workaround
        // sources; note that height comes before width in the parameters.
        PdfWorkAroundInfo info = mIssueSourceIds.get(sourceId);
        if (null != info) {
            info.width = width;
            info.height = height;
        }
    }

    public PdfWorkAroundInfo getInfo(int sourceId) {

        return mIssueSourceIds.get(sourceId);
    }

    public void setListener(OnPdfGetSourceThumbListener listener) {
        mListener = listener;
    }

    public static class PdfWorkAroundInfo {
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

        private int width;
        private int height;
    }

    public interface OnPdfGetSourceThumbListener {
        void onPdfGetSourceThumb(int sourceId);
    }

    @Override
    public void handleReceive(int commandId, String data, Command command) {
        if (null != mListener) {
            // The command is cast to RequestCommand, so any other Command subtype reaching here
            // throws ClassCastException; with no listener set, the reply is dropped.
            mListener.onPdfGetSourceThumb(((RequestCommand)command).getSourceId());
        }
    }
}
