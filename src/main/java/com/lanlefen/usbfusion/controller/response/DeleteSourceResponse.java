/*
 * Carries a delete request's result code and message, and groups the numeric codes for delete
 * results and for delete-verification results.
 */
package com.lanlefen.usbfusion.controller.response;

public class DeleteSourceResponse {

    private int result;
    private String message;

    public int getResult() {
        return result;
    }


    public interface DeleteResourceCode {

        int RESULT_CODE_SUCCESS = 0;

        int MW_STATUS_MISMATCH = 39;

        int MW_STATUS_VERIFY_FAILED = 40;
    }

    /**
     * Verification adds 1 and 2 to say whether deletion may go ahead, and reuses 39 and 40 from
     * the delete codes for mismatch and failure.
     */
    public interface DeleteResourceVerifyCode {

        int RESULT_CODE_SUCCESS = 0;

        // can delete
        int MW_STATUS_CAN_DELETE = 1;

        int MW_STATUS_VERIFY_CANT_DELETE = 2;

        int MW_STATUS_MISMATCH = 39;

        int MW_STATUS_VERIFY_FAILED = 40;
    }
}
