/*
 * Keeps a reference to an FrmMainView and defines two integer enter codes, NORMAL and OBSERVER.
 */
package com.lanlefen.usbfusion.ux.MainView;

public class FrmMainViewEx {
    private FrmMainView frmMainView;

    public FrmMainViewEx(FrmMainView frmMainView) {
        this.frmMainView = frmMainView;
    }

    public interface EnterCode {
        int NORMAL = 0;
        int OBSERVER = 1;
    }

}
