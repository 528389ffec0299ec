/*
 * Presenter interface that adds two argument key strings and result codes equal to
 * Activity.RESULT_OK and Activity.RESULT_CANCELED.
 */
package com.lanlefen.usbfusion.interfaces;

import android.app.Activity;

public interface FragmentPresenter extends Presenter {
    String ARGUMENT_USER_ID = "ARGUMENT_USER_ID";
    String ARGUMENT_ID = "ARGUMENT_ID";

    int RESULT_OK = Activity.RESULT_OK;
    int RESULT_CANCELED = Activity.RESULT_CANCELED;
}
