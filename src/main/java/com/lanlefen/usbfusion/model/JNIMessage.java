/*
 * Decodes native event payloads, passed in as ByteBuffers, into Java objects. The EV_ constants
 * give the event type, and each IPacket class reads one payload layout in little-endian order from
 * the buffer's current position, moving that position forward. Response and ServerNotify share a
 * header of error code, id and length, followed by that many bytes. RequestError reads a command
 * and a code, and the SSDP classes read fixed-width text fields through ByteBufferHelper.
 */
package com.lanlefen.usbfusion.model;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.utils.ByteBufferHelper;
import com.lanlefen.usbfusion.utils.Log;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JNIMessage {
    /**
     * Event codes run from 1 to 16 with no duplicate. EV_PRESENTER_SERVER_NOTIFY is 14 although it
     * is declared before 9 to 13, and 15 and 16 follow after.
     */
    public static final int EV_SSDP_CLIENT_SERVICE_ONLINE = 1;
    public static final int EV_SSDP_CLIENT_SERVICE_OFFLINE = 2;
    public static final int EV_SSDP_CLIENT_NETWORK_CHANGED = 3;
    public static final int EV_SSDP_CLIENT_REMOVE_ALL_SERVICE = 4;

    public static final int EV_PRESENTER_LOGIN_SUCCESS = 5;
    public static final int EV_PRESENTER_LOGIN_ERROR = 6;
    public static final int EV_PRESENTER_REQUEST_RESPONSE = 7;
    public static final int EV_PRESENTER_REQUEST_ERROR = 8;
    public static final int EV_PRESENTER_SERVER_NOTIFY = 14;


    public static final int EV_SRT_ON_CONNECT = 9;
    public static final int EV_SRT_ON_DISCONNECT = 10;
    public static final int EV_SRT_ON_CONNECT_REJECT = 11;
    public static final int EV_SRT_ON_NEW_STREAM = 12;
    public static final int EV_SRT_ON_MEDIA_DATA = 13;
    public static final int EV_SRT_ON_INCOMPLETE_DATA = 15;

    public static final int EV_PRINT_LOG = 16;

    public interface IPacket {
        void read(ByteBuffer buffer);
        void write(ByteBuffer buffer);
        int length();
    }

    public static class Response implements IPacket {
        public int error_code;
        public int id;
        public int length;
        public byte[] bytes;
        public String json;
        public int cmd;
        public byte[] data;
        public int len;

        /**
         * The layout is a 2-byte cmd, a data block, then a 4-byte len. The data size comes from
         * the backing array length minus 7, not from remaining(), so the buffer must be a heap
         * buffer read from position 0. With a 20-byte array, cmd takes bytes 0 and 1, data bytes 2
         * to 14 and len bytes 15 to 18, leaving byte 19 unread.
         */
        public void readProtocol(ByteBuffer buffer) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The short is sign-extended into the int field, so 0xFFFF in the buffer becomes -1.
            cmd = buffer.getShort();
            data = new byte[buffer.array().length - Short.BYTES - Integer.BYTES - 1];
            buffer.get(data, 0, buffer.array().length - Short.BYTES - Integer.BYTES - 1);
            for (int i = 0; i<buffer.array().length - Short.BYTES - Integer.BYTES - 1; i++) {
                LogUtils.d("readProtocol per char "+data[i]);
            }
            len = buffer.getInt();
            try {
                LogUtils.d("readProtocol buffer size= "+buffer.array().length+" cmd="+cmd + " json="+new String(data, "UTF-8")+" len="+len +"  Short.BYTES"+ Short.BYTES + "Integer.BYTES" + Integer.BYTES);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void read(ByteBuffer buffer) {
            // Sets the byte order on the caller's buffer itself, so later reads from the same
            // buffer are little-endian too.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            error_code = buffer.getInt();
            id = buffer.getInt();
            length = buffer.getInt();
            // Rejects a negative length or one larger than what is left after the 12-byte header.
            // With 5 payload bytes remaining, length 5 copies them, while length 6 throws
            // BufferUnderflowException before any array is allocated.
            if (length < 0 || length > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            bytes = new byte[length];
            buffer.get(bytes, 0, length);
        }

        @Override
        public void write(ByteBuffer buffer) {

        }

        @Override
        public int length() {
            return 0;
        }
    }

    public static class NewResponse {
        public static class Info {
        }
    }

    public static class DeviceLoginStatus {
        public boolean success;
        public String result;

        public DeviceLoginStatus(boolean success) {
            this.success = success;
        }

        public DeviceLoginStatus(boolean success, String result) {
            this.success = success;
            this.result = result;
        }
    }

    public static class RequestError implements IPacket {
        public short cmd;
        public int code;

        @Override
        public void read(ByteBuffer buffer) {
            // Reads 6 bytes: a 2-byte command, then a 4-byte code.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            cmd = buffer.getShort();
            code = buffer.getInt();
        }


        @Override
        public void write(ByteBuffer buffer) {

        }

        @Override
        public int length() {
            return 0;
        }
    }

    /**
     * Declares its own cmd, data and len, which hide the Response fields of the same names.
     * Through a Response reference, cmd and data read the superclass fields, which this read
     * leaves unset. error_code, id and bytes keep their defaults because super.read is not called.
     */
    public static class ProtocolResponse extends Response {
        public short cmd;
        public byte[] data;
        public int len;

        @Override
        public void read(ByteBuffer buffer) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            cmd = buffer.getShort();
            // The data size is the backing array length minus 6, leaving exactly room for cmd and
            // len: a 10-byte array gives cmd, 4 data bytes and len.
            data = new byte[buffer.array().length - Short.BYTES - Integer.BYTES];
            buffer.get(data, 0, buffer.array().length - Short.BYTES - Integer.BYTES);
            len = buffer.getInt();
        }
    }

    public static class ServerNotify implements IPacket {
        public int error_code;
        public int id;
        public int length;
        public byte[] bytes;
        public String json;
        public int cmd;

        @Override
        public void read(ByteBuffer buffer) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            error_code = buffer.getInt();
            id = buffer.getInt();
            length = buffer.getInt();
            // Same bound check as Response.read: length must lie between 0 and remaining() after
            // the 12-byte header.
            if (length < 0 || length > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            bytes = new byte[length];
            buffer.get(bytes, 0, length);
            Log.d("Response read", "length="+length);
        }

        @Override
        public void write(ByteBuffer buffer) {
        }

        @Override
        public int length() {
            return 0;
        }
    }

    public static class SSDPServiceOfflineInfo implements IPacket {
        public String devUUID;

        @Override
        public void read(ByteBuffer buffer) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Reads one text field of width 80 as UTF-8.
            devUUID = ByteBufferHelper.getCStrAsString(buffer, 80, "UTF-8");
            Log.d("SSDPServiceOfflineInfo", "devUUID="+devUUID);
        }

        @Override
        public void write(ByteBuffer buffer) {

        }

        @Override
        public int length() {
            return 0;
        }

        @Override
        public String toString() {
            return "devUUID:" + devUUID;
        }
    }

    public static class SrtClientEvent {
        public int type;
        public int handler;
    }

    public static class SSDPServiceOnlineInfo implements IPacket {
        public String devUUID;
        public String ip;
        public String extra;

        @Override
        public void read(ByteBuffer buffer) {
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Three text fields are read back to back with widths 80, 48 and 1024, so in the
            // buffer they must come in the order devUUID, ip, extra.
            devUUID = ByteBufferHelper.getCStrAsString(buffer, 80, "UTF-8");
            ip = ByteBufferHelper.getCStrAsString(buffer, 48, "UTF-8");
            extra = ByteBufferHelper.getCStrAsString(buffer, 1024, "UTF-8");
        }

        @Override
        public void write(ByteBuffer buffer) {

        }

        @Override
        public int length() {
            return 0;
        }

        @Override
        public String toString() {
            return "devUUID:" + devUUID + " ip:" + ip + " extra:" + extra;
        }
    }

    public static class SSDPRemoveAllServiceInfo {
    }
}
