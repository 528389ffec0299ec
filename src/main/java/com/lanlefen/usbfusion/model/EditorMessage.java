/*
 * Payload classes for editor events, each built once and read as a unit. Classes without fields
 * carry their meaning by type alone, while the others hold the offsets, rotation or divider state
 * that their receiver needs.
 */
package com.lanlefen.usbfusion.model;

public class EditorMessage {
    public static class MovementEvent {
        public float offsetX;
        public float offsetY;

        public MovementEvent(float offsetX, float offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    public static class DividerMovementEvent {
        public float offsetX;
        public DividerMovementEvent(float offsetX) {
            this.offsetX = offsetX;
        }
    }

    public static class RotationEvent {
        public int rotation;
        public RotationEvent(int rotation) {
            this.rotation = rotation;
        }
    }

    public static class RequestEditEvent {

    }

    public static class CropViewOnTouchEvent {
    }

    public static class VideoPolicyChangedEvent {

    }

    public static class NoteAnnotationEvent {
    }

    /**
     * state is 0 unless the two-argument constructor is used, and the no-argument form also leaves
     * moving false, so new TempMoveDividerEvent() carries the same values as new
     * TempMoveDividerEvent(false).
     */
    public static class TempMoveDividerEvent {
        public boolean moving;
        public int state;
        public TempMoveDividerEvent() {
         }

        public TempMoveDividerEvent(boolean moving) {
            this.moving = moving;
            this.state = 0;
        }

        public TempMoveDividerEvent(boolean moving, int state) {
            this.moving = moving;
            this.state = state;
        }
    }
}
