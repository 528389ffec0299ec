/*
 * Provides base classes that build a dialog or an Activity-backed screen through fixed sequences
 * of overridable hooks, which are called from their constructors. AlertDialogHelper first caches
 * the context, its resources and an inflater. It then runs setupViewGroup, setupUiHandlers,
 * setupUiEvents, setupStrings and initData, in that order. AbsFrame follows the same pattern for a
 * view tree held in mView, and each constructor picks which setup overloads run. It also offers
 * lifecycle and back-key hooks that do nothing by default. AbsFrameEx adds debug logging
 * controlled by a flag and a tag that are set at runtime.
 */
package com.lanlefen.usbfusion.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.LogUtils;

public class FrameHelper {
    /**
     * The hooks run inside the superclass constructor, before any subclass field initializer or
     * subclass constructor body. Overrides can therefore rely only on mContext, mResource, mFlater
     * and on values they set themselves.
     */
    public static abstract class AlertDialogHelper extends AlertDialog {
        protected Context mContext;
        protected Resources mResource;
        protected LayoutInflater mFlater;
        /**
         * Never assigned in this class, so only a subclass hook can set it.
         */
        protected View mView;

        abstract public void setupViewGroup();

        abstract public void setupUiHandlers();

        abstract public void setupUiEvents();

        abstract public void initData();

        abstract public void setupStrings();


        /**
         * All three constructors share the same body and hook order; only the superclass
         * constructor call differs.
         */
        protected AlertDialogHelper(Context context) {
            super(context);
            mContext = context;
            mResource = context.getResources();
            mFlater = LayoutInflater.from(mContext);
            setupViewGroup();
            setupUiHandlers();
            setupUiEvents();
            setupStrings();
            initData();
        }

        protected AlertDialogHelper(Context context, int themeResId) {
            super(context, themeResId);
            mContext = context;
            mResource = context.getResources();
            mFlater = LayoutInflater.from(mContext);
            setupViewGroup();
            setupUiHandlers();
            setupUiEvents();
            setupStrings();
            initData();
        }

        protected AlertDialogHelper(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
            mContext = context;
            mResource = context.getResources();
            mFlater = LayoutInflater.from(mContext);
            setupViewGroup();
            setupUiHandlers();
            setupUiEvents();
            setupStrings();
            initData();
        }
    }

    /**
     * Every constructor ends with setupUiEvents, setupStrings and bindRecycleView. The
     * constructors differ in how mView is obtained and in which handler hook runs.
     */
    public static abstract class AbsFrame {
        protected final Activity mActivity;
        protected final Resources mResource;
        protected final LayoutInflater mFlater;
        /**
         * Not final. The ViewGroup constructor sets it directly; otherwise only a subclass
         * override of a setupViewGroup overload can set it, because every default overload here is
         * empty. findView dereferences it, so it must be non-null before findView is called.
         */
        protected ViewGroup mView;

        protected void setupType(int type) {

        }

        protected void setupViewGroup() {

        }

        protected void setupViewGroup(int rootLayoutId) {

        }

        protected void setupViewGroup(ViewGroup viewGroup, boolean attachToRoot) {

        }

        protected void setupUiHandlers(int viewId1, int viewId2) {

        }

        /**
         * Every constructor calls this no-argument form except the four-argument one, which calls
         * setupUiHandlers(int, int) instead.
         */
        abstract protected void setupUiHandlers();

        abstract protected void setupStrings();

        abstract protected void setupUiEvents();

        /**
         * In the data constructor this runs before setupViewGroup, so an override can store the
         * data that later hooks read. Subclass fields with explicit initializers are assigned
         * after it returns and would replace what it stored.
         */
        protected <F> void parseWithDate(F data) {

        }

        public AbsFrame(Activity activity, int type) {
            mActivity = activity;
            mResource = activity.getResources();
            mFlater = LayoutInflater.from(mActivity);
            // Runs before setupViewGroup, so an override can record the type before the view is
            // built.
            setupType(type);
            setupViewGroup();
            setupUiHandlers();
            setupUiEvents();
            setupStrings();
            bindRecycleView();
        }


        public AbsFrame(Activity activity) {
            mActivity = activity;
            mResource = activity.getResources();
            mFlater = LayoutInflater.from(mActivity);
            setupViewGroup();
            setupUiHandlers();
            setupUiEvents();
            setupStrings();
            bindRecycleView();
        }

        public <F> AbsFrame(Activity activity, F data) {
            mActivity = activity;
            mResource = activity.getResources();
            mFlater = LayoutInflater.from(mActivity);
            parseWithDate(data);
            setupViewGroup();
            setupUiHandlers();
            setupUiEvents();
            setupStrings();
            bindRecycleView();
        }

        /**
         * Uses the given ViewGroup as mView and skips every setupViewGroup overload.
         */
        public AbsFrame(Activity activity, ViewGroup viewGroup) {
            mActivity = activity;
            mResource = activity.getResources();
            mFlater = LayoutInflater.from(mActivity);
            mView = viewGroup;
            setupUiHandlers();
            setupUiEvents();
            setupStrings();
            bindRecycleView();
        }

        public AbsFrame(Activity activity, ViewGroup viewGroup, boolean attachToRoot) {
            mActivity = activity;
            mResource = activity.getResources();
            mFlater = LayoutInflater.from(mActivity);
            // This overload is empty by default, so mView stays null unless a subclass overrides
            // it.
            setupViewGroup(viewGroup, attachToRoot);
            setupUiHandlers();
            setupUiEvents();
            setupStrings();
            bindRecycleView();
        }

        /**
         * Inflation goes through setupViewGroup(int) and view lookup through setupUiHandlers(int,
         * int); both defaults are empty. The abstract setupUiHandlers() is not called on this
         * path.
         */
        public AbsFrame(Activity activity, int viewId1, int viewId2, int layoutResId) {
            mActivity = activity;
            mResource = activity.getResources();
            mFlater = LayoutInflater.from(mActivity);
            setupViewGroup(layoutResId);
            setupUiHandlers(viewId1, viewId2);
            setupUiEvents();
            setupStrings();
            bindRecycleView();
        }


        /**
         * 返回顶层显示view
         *
         * @return view
         */
        public final ViewGroup getViewGroup() {
            return mView;
        }

        /**
         * 通过id获取对应控件
         *
         * @param id  控件id
         * @param <V> 控件具体类型
         * @return 控件实例
         */
        public <V extends View> V findView(int id) {
            // The result of findViewById is typed to the caller's V without a runtime check, so a
            // wrong type surfaces as a ClassCastException at the caller's assignment. The result
            // is null when the id is absent.
            return mView.findViewById(id);
        }

        /**
         * The id must exist under mView, because the listener is set on the lookup result without
         * a null check.
         */
        @SuppressWarnings("unchecked")
        public <V extends View> V findView(int id, View.OnClickListener clickListener) {
            View view = findView(id);
            view.setOnClickListener(clickListener);
            return (V) view;
        }


        /**
         * The lifecycle, back-key and service hooks below are empty defaults, and no constructor
         * here invokes them.
         */
        public void onCreate() {

        }

        public void onResume() {

        }

        public void onPause() {

        }

        public void onStop() {

        }

        public void onDestroy() {

        }

        protected void bindRecycleView() {

        }

        public boolean onBackKeyDown() {
            return false;
        }

        public void onServiceConnected(Service service) {

        }

        public void onServiceDisconnecting() {

        }

    }

    /**
     * Logging stays off until setLogEnable is called, because mLogEnable starts false and TAG
     * starts null.
     */
    public static abstract class AbsFrameEx extends AbsFrame {
        private boolean mLogEnable;
        private String TAG;

        public AbsFrameEx(Activity activity) {
            super(activity);
        }

        public AbsFrameEx(Activity activity, ViewGroup viewGroup) {
            super(activity, viewGroup);
        }

        public AbsFrameEx(Activity activity, ViewGroup viewGroup, boolean attachToRoot) {
            super(activity, viewGroup, attachToRoot);
        }

        public void dLog(String logContent) {
            if (mLogEnable) {
                LogUtils.dTag(TAG, logContent);
            }
        }


        /**
         * Sets both values together. Passing false turns dLog into a no-op whatever the tag.
         */
        public void setLogEnable(String tag, boolean logEnable) {
            mLogEnable = logEnable;
            TAG = tag;
        }
    }
}
