/*
 * Command subtype that also carries an Android Bitmap; its execute and onResult do nothing, so
 * NetworkSender.send queues it without anything being transmitted.
 */
package com.lanlefen.usbfusion.controller.Command;

import android.graphics.Bitmap;

public class CustomCommand extends Command {

    private Bitmap bitmap;

    public static CustomCommandBuilder builder() {
        return CustomCommandBuilder.builder();
    }

    @Override
    void execute() {

    }

    @Override
    void onResult(int cmd, String json) {

    }
    public static class CustomCommandBuilder extends CommandBuilder<CustomCommand> {

        private CustomCommandBuilder() {
        }

        /**
         * Overrides the base factory so the builder's constructor creates a CustomCommand.
         */
        protected CustomCommand createInstance() {
            return new CustomCommand();
        }

        public static CustomCommandBuilder builder() {
            return new CustomCommandBuilder();
        }

        public CustomCommandBuilder bitmap(Bitmap bitmap) {
            getInstance().bitmap = bitmap;
            return this;

        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
