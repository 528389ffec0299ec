/*
 * Runs the device discovery screen: it lists the services found on the network in a "recent"
 * section and an "other online" section, and it starts logins to them. The rows are a flat list of
 * headers and service items built from the shared service list. Each row's index points back into
 * that list and must be recomputed whenever the list is reordered. Discovery callbacks add rows,
 * change them, mark them offline or remove them. A tap on connect or a QR scan starts a login, and
 * onLoginSuccess moves the service into the recent section, saves last-connection data and tells
 * the OnServiceConnect listener. onResume registers the view for activity results, device events,
 * network changes and service changes.
 */
package com.lanlefen.usbfusion.ux.Discovery;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.LogUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.king.zxing.CameraScan;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.QRCodeActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.DeviceConnectManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.NetworkChangedMonitor;
import com.lanlefen.usbfusion.controller.SSDPServiceListManager;
import com.lanlefen.usbfusion.model.JNIMessage;
import com.lanlefen.usbfusion.model.SSDPServiceInfo;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.BaseActivity;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.NetHelper;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Discovery.Adapter.ServiceAdapter;
import com.lanlefen.usbfusion.ux.Discovery.Component.FrmLoadingDialog;
import com.lanlefen.usbfusion.ux.Discovery.Component.InputPasswordDialog;
import com.lanlefen.usbfusion.ux.Discovery.Model.ServiceSectionItem;
import com.lanlefen.usbfusion.ux.Utils.CustomGridLayoutManager;
import com.lanlefen.usbfusion.ux.Utils.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for activity results, login events, connectivity and service changes,
 * so the callbacks below run only after onResume has registered this instance.
 */
public class FrmDiscoveryView
        extends FrameHelper.AbsFrame
        implements BaseActivity.ActivityCallbackListener, DeviceConnectManager.OnDeviceControlEvent, NetworkChangedMonitor.OnConnectivityListener, SSDPServiceListManager.OnServiceChangeListener {

    private static final java.lang.String TAG = "FrmDiscoveryView";
    private ServiceAdapter mAdapter;
    private TextView mTvStatus;
    private RecyclerView mRecyclerView;
    private CustomGridLayoutManager mLayoutManager;

    private InputPasswordDialog mInputDialog;
    private FrmLoadingDialog mLoadingDialog;
    private OnServiceConnect mOnServiceConnect;
    /**
     * Position in the service list of the service being logged in; it is set by doConnectService
     * and handleScanResult, and is -1 when a scanned code matched no listed service.
     */
    private int mCurIndex;
    /**
     * Last connectivity value seen, kept so that onConnectivityChanged can detect a change from no
     * network to network.
     */
    private boolean mHasNetwork;
    /**
     * Row list that getData fills and passes to the adapter; later code edits this list and
     * mAdapter.getData() interchangeably before notifying the adapter.
     */
    private List<ServiceSectionItem> mSectionList = new ArrayList<>();

    /**
     * Both constructors call initView after super, which uses mRecyclerView and the layouts that
     * setupUiHandlers looks up, so those fields must already be assigned by then.
     */
    public FrmDiscoveryView(Activity activity) {
        super(activity);
        initView();
    }

    public FrmDiscoveryView(Activity activity, ViewGroup parent) {
        super(activity,parent);
        initView();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) mActivity;
    }

    @Override
    public void setupViewGroup() {
        // Inflated without a parent, so the root view is not attached here.
        mView = (ViewGroup) mFlater.inflate(R.layout.presenter_discovery,null);
    }


    /**
     * A non-null animator means the search icon is spinning; startRotateAnim does nothing while it
     * exists, so repeated calls never stack animations.
     */
    private ValueAnimator mValueAnimator;
    private void startRotateAnim() {
        if (mValueAnimator == null) {
            final float startValue = 0;
            // Spins from 0 to 359 degrees every 2000 ms, repeating forever with a linear
            // interpolator, which gives a steady rate of about 180 degrees per second.
            mValueAnimator = ValueAnimator.ofFloat(startValue, startValue + 359);
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setDuration(2000);
            mValueAnimator.setInterpolator(new LinearInterpolator());
            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    mIvSearch.setRotation(value);
                }
            });

            mValueAnimator.addListener(new Animator.AnimatorListener(){

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mValueAnimator.start();
        }
    }

    /**
     * Cancels the animator, drops its listeners and clears the field, so the next startRotateAnim
     * builds a new animator instead of returning early.
     */
    private void stopRotateAnim() {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator.removeAllUpdateListeners();
            mValueAnimator.removeAllListeners();
            mValueAnimator = null;
        }
    }
    private RelativeLayout mLayoutDiscovery;
    private ImageView mIvSearch;
    private TextView mTvNotFound;
    private LinearLayout mLayoutNoWifi;
    private TextView mTvWifiTip;

    private ImageView mIvQrcode;
    @Override
    protected void setupUiHandlers(){
        mRecyclerView =   (RecyclerView)mView.findViewById(R.id.recycleView);
        mTvStatus = (TextView)mView.findViewById(R.id.tvStatus);
        mInputDialog = new InputPasswordDialog(mActivity);
        mLoadingDialog = new FrmLoadingDialog(mActivity);
        mLoadingDialog.onCancel(view -> {
            mLoadingDialog.dismiss();
            MainManager.getInstance().getDeviceControlManager().logout();
        });

        mLayoutDiscovery = (RelativeLayout) mView.findViewById(R.id.layoutDiscovery);
        mIvSearch = (ImageView)mView.findViewById(R.id.ivSearch);
        mTvNotFound = (TextView)mView.findViewById(R.id.tvNotFound);
        mLayoutNoWifi = (LinearLayout)mView.findViewById(R.id.layoutNoWifi);
        mTvWifiTip = (TextView)mView.findViewById(R.id.tvWifiTip);
        // Both QR icons open the same scanner flow.
        findView(R.id.iv_qrcode_discovery, view -> {
            doScanCode();
        });
        mIvQrcode = (ImageView)findView(R.id.ivQrcode, view -> {
            doScanCode();
        });
    }

    /**
     * Opens the scanner unless shouldShowRequestPermissionRationale reports an earlier refusal of
     * the camera permission. In that case it shows the camera privacy toast instead. Request code
     * 0x01 is the code onActivityResult checks for.
     */
    private void doScanCode(){
        boolean hasrefuse = ActivityCompat.shouldShowRequestPermissionRationale(mActivity,Manifest.permission.CAMERA);
        LogUtils.d("hasrefuse="+hasrefuse);
        if(!hasrefuse) {
            Intent intent = new Intent(mActivity, QRCodeActivity.class);
            ActivityUtils.startActivityForResult(mActivity, intent, 0x01);
        }else {
            MainViewHelper.showTextToast(mActivity,mActivity.getString(R.string.privacy_camera));
        }
    }

    @Override
    public void onResume() {
        // 注册activity callback
        ((MainActivity) mActivity).registerActivityCallbackListener(this);
        //注册DeviceControl事件
        MainManager.getInstance().getDeviceControlManager().addDeviceControlEventListener(this);
        //注册网络状态监听
        MainManager.getInstance().addNetworkChangedListener(this);
        //注册服务变化监听
        MainManager.getInstance().getServiceListManager().addServiceChangeListener(this);
    }

    @Override
    protected void setupUiEvents(){
        // Returns false so the RecyclerView still handles the gesture; only ACTION_DOWN hides the
        // navigation bar.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    UIHelper.hideNavigationBar(mActivity);
                }
                return false;
            }
        });
    }

    @Override
    protected void setupStrings(){
        String wifiTip=mActivity.getString(R.string.alert_no_network);

        mTvWifiTip.setText(wifiTip);
    }

    private ArrayList<SSDPServiceInfo> getServiceList(){
        return MainManager.getInstance().getServiceListManager().getServiceList();
    }

    private ArrayList<SSDPServiceInfo> getRecordList() {
        return MainManager.getInstance().getServiceListManager().getRecordList();
    }

    private int findService(SSDPServiceInfo info){
        return MainManager.getInstance().getServiceListManager().findService(info);
    }

    private List<SSDPServiceInfo> getRecentList(){
        return MainManager.getInstance().getRecentServiceHelper().getRecentServices();
    }

    /**
     * Rebuilds the rows from the service list. Each service becomes a row whose section flags
     * follow isLocal and whose index is its position in the list. Headers are placed by count
     * only, on the premise that the first recentSize services are the recent ones. With 5 services
     * and 2 recents the result is [Recent(2), s0, s1, Other, s2, s3, s4]. With no recents, index 0
     * equals recentSize, so the "other online" header comes first. That header's count is always
     * written as 0.
     */
    private List<ServiceSectionItem> getData(){

        mSectionList.clear();
        // A null service list counts as empty, so only the log loop runs and an empty list is
        // returned.
        int size = ( getServiceList() == null ? 0 :  getServiceList().size());
        if (size > 0) {
            int index = 0;
            for ( SSDPServiceInfo item : getServiceList()) {
                ServiceSectionItem sectionItem = new ServiceSectionItem( item);
                sectionItem.setSectionRecentStart(item.isLocal());
                sectionItem.setSectionCurrentStart(!item.isLocal());
                List<SSDPServiceInfo> recents = getRecentList();
                boolean hasRecent = recents != null && recents.size() > 0;
                int recentSize = recents == null ? 0 : recents.size();
                if (hasRecent && index == 0) {
                    ServiceSectionItem sectionHeader = new ServiceSectionItem(true,String.format(mActivity.getString(R.string.recent_connect)+"(%s)",recentSize));
                    sectionHeader.setSectionRecentStart(true);
                    mSectionList.add(sectionHeader);
                }else if( hasRecent && index == (recentSize - 1)) {
                    // last recent item: no header needed
                }else if(index == recentSize && recentSize != size) {
                    ServiceSectionItem sectionHeader = new ServiceSectionItem(true,String.format(mActivity.getString(R.string.other_online)+"(%s)",0));
                      sectionHeader.setSectionCurrentStart(true);
                      sectionHeader.isHeader = true;
                    mSectionList.add(sectionHeader);
                }
                sectionItem.setIndex(index);
                mSectionList.add(sectionItem);
                index ++;
            }
        }

        // Logs each row's index and service, with "null" for headers.
        for (ServiceSectionItem item : mSectionList){
            LogUtils.d("ServiceSectionItem getData "+item.getIndex()+" content:"+(item.t==null?"null":item.t.toString()));
        }

        return mSectionList;
    }

    /**
     * Has no effect while the main view is showing. Otherwise it spins the search icon and shows
     * the no-Wi-Fi panel or the searching panel, depending on whether Wi-Fi or Ethernet is
     * connected.
     */
    private void showNoDeviceDiscovery(){
        if (!getMainActivity().isInMainView()) {
            startRotateAnim();
            if (!NetHelper.isWifiOrEthernetConnected(mActivity)) {
                mLayoutNoWifi.setVisibility(View.VISIBLE);
                mLayoutDiscovery.setVisibility(View.GONE);
            }else {
                mLayoutNoWifi.setVisibility(View.GONE);
                mLayoutDiscovery.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Like showNoDeviceDiscovery, it leaves the UI alone while the main view is showing.
     */
    private void hideNoDeviceDiscovery(){
        if (!getMainActivity().isInMainView()) {
            stopRotateAnim();
            mLayoutNoWifi.setVisibility(View.GONE);
            mLayoutDiscovery.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up a one-column vertical list, binds the adapter to the rows from getData, then chooses
     * the empty-state UI from the current network and from whether any listed service is local.
     */
    private void initView(){
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new CustomGridLayoutManager(mActivity, 1, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setVerticalScrollBarEnabled(false);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The first layout draws service rows and the second draws section headers.
        mAdapter = new ServiceAdapter(R.layout.item_service_info, R.layout.setting_item_server_custom_title,getData());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemViewCacheSize (-1);
        mAdapter.bindToRecyclerView(mRecyclerView);

        mHasNetwork = NetHelper.isWifiOrEthernetConnected(mActivity);
        if (!mHasNetwork) {
            mLayoutNoWifi.setVisibility(View.VISIBLE);
            mLayoutDiscovery.setVisibility(View.GONE);
        }

        // Any non-header row whose service is local counts as an existing connection. The search
        // placeholder is then hidden; otherwise only the spin starts.
        boolean localExist = false;
        for(ServiceSectionItem head: mAdapter.getData()){
            if(!head.isHeader && head.t.isLocal()){
                localExist = true;
            }
        }

        if (localExist) {
            hideNoDeviceDiscovery();
        }else {
            startRotateAnim();
        }

        // Clicks come from child views inside a row: the connect button, or the delete button in
        // the swipe menu. The position passed on is the adapter position, headers included.
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if(view.getId() == R.id.tvConnect) {
                    doConnectService(position);
                }else if(view.getId() == R.id.tvDelete) {
                    doRemoveService(position);
                }
            }
        });
    }

    /**
     * Converts the adapter position to a service-list index through the row's index field, because
     * header rows make the two differ.
     */
    private void doConnectService(int position){
        LogUtils.d("onItemChildClick position:"+position);
        for (ServiceSectionItem item : mSectionList){
            LogUtils.d("ServiceSectionItem getData "+item.getIndex()+" content:"+(item.t==null?"null":item.t.toString()));
        }

        // onLoginSuccess reads getRecordList() at mCurIndex, so the current list is recorded
        // before the login starts.
        MainManager.getInstance().getServiceListManager().recordCurrentList();

        mCurIndex = mAdapter.getItem(position).index;
        // There are three flows: a password dialog for mode 1, or for an unknown mode with a
        // password set; a pairing-code dialog for mode 2; and otherwise a direct login under the
        // loading dialog.
        final SSDPServiceInfo info = getServiceList().get(mCurIndex);
        // pairing mode 1: password, -1: unknown, 2: pairing code
        if(info.getExtra().getPairingMode() == 1
                || info.getExtra().getPairingMode() == -1 && info.getExtra().isHasPasswd()){
            //弹出输入密码
            mInputDialog.pairingMode(false)
                    .title(info.getExtra().getName())
                    .error(false)
                    .onConnect(new InputPasswordDialog.InputPasswordEventListener() {
                        @Override
                        public void onConnect(String passwd) {
                            // The input dialog closes and the loading dialog opens only after the
                            // login request is sent, and cancelling the loading dialog logs out.
                            MainManager.getInstance().loginWithPW(info.getIp(),passwd
                                    ,info.getExtra().getTcpPort(),info.getDevUUID(),info.getExtra().getSn());
                            mInputDialog.dismiss();
                            //拉起链接对话框
                            mLoadingDialog.name(info.getExtra().getName()).show();
                        }
                    })
                    .loginIp(info.getIp())
                    .show();
        }else if(info.getExtra().getPairingMode() == 2){
            mInputDialog.pairingMode(true)
                    .title(info.getExtra().getName())
                    .error(false)
                    .onConnect(new InputPasswordDialog.InputPasswordEventListener() {
                        @Override
                        public void onConnect(String code) {
                            // Same sequence as the password flow, but the entered value goes to
                            // loginWithPair as a pairing code.
                            MainManager.getInstance().loginWithPair(info.getIp(),code
                                    ,info.getExtra().getTcpPort(),info.getDevUUID(),info.getExtra().getSn());
                            mInputDialog.dismiss();
                            //拉起链接对话框
                            mLoadingDialog.name(info.getExtra().getName()).show();
                        }
                    })
                    .loginIp(info.getIp())
                    .show();
        }else {
            // No credential is needed, so the loading dialog opens at once and the plain login
            // starts.
            mLoadingDialog.name(info.getExtra().getName()).show();
            MainManager.getInstance().login(info.getIp(),info.getExtra().getTcpPort(),info.getDevUUID(),info.getExtra().getSn());
        }
    }

    /**
     * Deletes a row from the recent section. An offline service is dropped from the service list
     * and the adapter. An online service moves to the end of the service list as non-local, and
     * its row moves under the "other online" header. Recents are then saved, and header rows and
     * indexes are refreshed.
     */
    private void doRemoveService(int position){
        // Closes the swipe menu before the row is removed or moved.
        SwipeMenuLayout layoutSwipe = (SwipeMenuLayout) mAdapter.getViewByPosition(position,R.id.layoutSwipe);
        layoutSwipe.quickClose();

        // List.remove(int) removes by position, so the row's service-list index is also used as
        // its position in the recent list.
        getRecentList().remove(mAdapter.getItem(position).index);
        if(!mAdapter.getItem(position).t.isOnline()) {
            getServiceList().remove(mAdapter.getItem(position).index);
            mAdapter.remove(position);
            // When no recents remain, the recent header is taken to be at row 0 and is removed.
            if (getRecentList().size() == 0) {
                mAdapter.remove(0);
            }
        }
        else {
            // Moving the service to the end of the service list matches where its row is re-added,
            // at the end of the row list.
            final SSDPServiceInfo info = getServiceList().remove(mAdapter.getItem(position).index);
            info.setLocal(false);
            getServiceList().add( info);

            ServiceSectionItem item = mSectionList.remove(position);
            item.setSectionCurrentStart(true);
            item.setSectionRecentStart(false);
            // Adds an "other online" header first if none exists, so the moved row lands under a
            // header.
            if (getCurrentHeaderPos() == -1){
                ServiceSectionItem sectionHeader = new ServiceSectionItem(true,String.format(mActivity.getString(R.string.other_online)+"(%s)",0));
                sectionHeader.setSectionCurrentStart(true);
                sectionHeader.isHeader = true;
                mSectionList.add(sectionHeader);
            }

            mSectionList.add(item);

            if (getRecentList().size() == 0) {
                mAdapter.remove(0);
            }
            mAdapter.notifyDataSetChanged();
        }
        MainManager.getInstance().getRecentServiceHelper().saveRecentServices(mActivity);

        updateHeader();
        // Removals and moves shift positions in the service list, so every row's index is
        // refreshed afterwards.
        updateIndex();
    }

    /**
     * Resets each non-header row's index from findService, which the rest of this class uses as
     * the service's position in the service list.
     */
    private void updateIndex(){
        for (ServiceSectionItem item : mSectionList){
            if(!item.isHeader){
                item.index = findService(item.t);
            }
        }
    }

    /**
     * Rebinds both header rows if they exist so their contents are redrawn after a change.
     */
    private void updateHeader(){
        int recentPos = getRecentHeaderPos();
        if(recentPos != -1){
            mAdapter.notifyItemChanged(recentPos);
        }
        int currentPos = getCurrentHeaderPos();
        if(currentPos != -1){
            mAdapter.notifyItemChanged(currentPos);
        }

    }

    /**
     * True if any header carries the recent-section flag.
     */
    private boolean hasRecentHeader(){
        boolean hasRecent = false;
        for(ServiceSectionItem item : mAdapter.getData()){
            if(item.isHeader && item.isSectionRecentStart()){
                hasRecent = true;
                break;
            }
        }
        return hasRecent;
    }

    /**
     * Returns the adapter position of the first recent-section header, or -1 if there is none.
     */
    private int getRecentHeaderPos(){
        int pos = -1;
        for(ServiceSectionItem item : mAdapter.getData()){
            if(item.isHeader && item.isSectionRecentStart()){
                pos = mAdapter.getData().indexOf(item);
                break;
            }
        }
        return pos;

    }

    /**
     * True if any header carries the current-section flag.
     */
    private boolean hasCurrentHeader(){
        boolean hasCurrent = false;
        for(ServiceSectionItem item : mAdapter.getData()){
            if(item.isHeader && item.isSectionCurrentStart()){
                hasCurrent = true;
                break;
            }
        }
        return hasCurrent;
    }

    /**
     * Returns the adapter position of the first "other online" header, or -1; doRemoveService uses
     * -1 as the signal to create one.
     */
    private int getCurrentHeaderPos(){
        int pos = -1;
        for(ServiceSectionItem item : mAdapter.getData()){
            if(item.isHeader && item.isSectionCurrentStart()){
                pos = mAdapter.getData().indexOf(item);
                break;
            }
        }
        return pos;
    }

    public void setOnServiceConnect(OnServiceConnect listener){
        mOnServiceConnect = listener;
    }

    /**
     * Shown after a failed login and hidden after a successful one.
     */
    public void connectStatus(boolean show){
        mTvStatus.setVisibility(show ? View.VISIBLE:View.GONE);
    }

    public void showLoadingDialog(String name){
        mLoadingDialog.name(name).show();
    }

    public void dismissLoadingDialog(){
        mLoadingDialog.dismiss();
    }

    /**
     * Rebinds every row on each show, so changes made while the view was hidden appear.
     */
    public void show(){
        mView.setVisibility(View.VISIBLE);
        mAdapter.notifyDataSetChanged();
    }

    public void hidden(){
        mView.setVisibility(View.GONE);
    }

    public boolean isShowing(){
        return UIHelper.isVisible(mView);
    }

    public InputPasswordDialog getInputDialog(){
        return mInputDialog;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if(requestCode == 0x01){
            String QRresult = CameraScan.parseScanResult(data);
            LogUtils.d( "onActivityResult "+QRresult);
            handleScanResult(QRresult);
        }

    }

    /**
     * Expects a JSON object with uuid, name, sn, serverIp, pairingCode and tcpPort. A missing key
     * or bad JSON throws a JSONException, which is only logged, and any empty string field skips
     * the login. On success it looks up the scanned service's index, logs in with the pairing code
     * and stores the IP and name as the last connection.
     */
    private void handleScanResult(String QRresult){
        if(!TextUtils.isEmpty(QRresult)){
            try {
                JSONObject json = new JSONObject(QRresult);
                final String uuid=json.getString("uuid");
                final String name=json.getString("name");
                final String sn=json.getString("sn");
                final String ip=json.getString("serverIp");
                final String passwd = json.getString("pairingCode");
                final int port = json.getInt("tcpPort");

                if(!TextUtils.isEmpty(uuid)&& !TextUtils.isEmpty(name)
                        && !TextUtils.isEmpty(sn) && !TextUtils.isEmpty(ip)
                        && !TextUtils.isEmpty(passwd)){
                    // Matches on the uuid together with either the service's own IP or the IP of
                    // one of its device services. When several match, the last match wins, and -1
                    // stays if none does.
                    mCurIndex = -1;
                    for(SSDPServiceInfo info : getServiceList()){
                        if(ip.equals(info.getIp()) && uuid.equals(info.getDevUUID())){
                            mCurIndex = getServiceList().indexOf(info);
                        } else {
                            for(SSDPServiceInfo serviceInfo : info.getDeviceServices()){
                                if(ip.equals(serviceInfo.getIp()) && uuid.equals(info.getDevUUID())){
                                    mCurIndex = getServiceList().indexOf(info);
                                }
                            }
                        }
                    }
                    // Records the list before the login, as doConnectService does, so
                    // onLoginSuccess can resolve mCurIndex.
                    MainManager.getInstance().getServiceListManager().recordCurrentList();
                    MainManager.getInstance().loginWithPair(ip,passwd,port,uuid,sn);
                    mLoadingDialog.name( name ).show();
                    SharedPreferencesUtils.setLastConnectionIp(mActivity,ip);
                    SharedPreferencesUtils.setLastConnectService(mActivity,name);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoginSuccess(String ip, String uuid) {
        if (!UIHelper.isVisible(mView)){
            return;
        }
        // This guard protects only the log line below.
        if(mCurIndex > -1 && ArrayUtils.size(getRecordList())>mCurIndex){
            LogUtils.d("onLoginSuccess ip="+ip+" uuid="+uuid+" mCurIndex="+mCurIndex+" "+getRecordList().get(mCurIndex).toString());
        }
        boolean findService = false;
        SSDPServiceInfo info = (mCurIndex == -1) ? null: getRecordList().get(mCurIndex);
        for(SSDPServiceInfo item : getServiceList()){
            if(ip.equals(item.getIp()) && uuid.equals(item.getDevUUID())){
                findService = true;
                item.setLocal(true);
                info = item;
                mCurIndex = getServiceList().indexOf(item);
            } else {
                // A match on a device service sets info to that device service, but mCurIndex and
                // the local flag go to the parent entry.
                for(SSDPServiceInfo serviceInfo : item.getDeviceServices()){
                    if(ip.equals(serviceInfo.getIp()) && uuid.equals(item.getDevUUID())){
                        findService = true;
                        item.setLocal(true);
                        info = serviceInfo;
                        mCurIndex = getServiceList().indexOf(item);
                    }
                }
            }
        }
        if(findService){
            LogUtils.d("onLoginSuccess findService="+findService+" ip="+info.getIp()+" index="+mCurIndex);
            //添加到最近连接
            boolean addOk = MainManager.getInstance().getRecentServiceHelper().addLoginedService(info,mActivity);
            // modify UI for current login
            if(addOk && getServiceList().size() > mCurIndex){
                for(ServiceSectionItem item : mAdapter.getData()){
                    if(!item.isHeader){
                        if(item.index == mCurIndex){
                            if(getRecentHeaderPos() != -1) {
                                //有最近连接Header , move item to position 1
                                getServiceList().add(0,getServiceList().remove(mCurIndex));
                                mSectionList.remove(item);
                                item.setSectionRecentStart(true);
                                item.setSectionCurrentStart(false);
                                mSectionList.add(1, item);
                                mAdapter.notifyDataSetChanged();
                            }else {
                                //add recent header
                                ServiceSectionItem sectionHeader = new ServiceSectionItem(true,String.format(mActivity.getString(R.string.recent_connect)+"(%s)",getRecentList().size()));
                                sectionHeader.setSectionRecentStart(true);
                                // Without a recent header, one is inserted at position 0 first, so
                                // that row position 1 still falls directly below it.
                                mAdapter.addData(0,sectionHeader);
                                getServiceList().add(0,getServiceList().remove(mCurIndex));
                                mSectionList.remove(item);
                                item.setSectionRecentStart(true);
                                item.setSectionCurrentStart(false);
                                mSectionList.add(1, item);
                                mAdapter.notifyDataSetChanged();
                            }
                            // The move shifted service-list positions, so indexes are refreshed;
                            // the break stops after the first matching row.
                            updateIndex();
                            break;
                        }
                    }
                }

            }

            SharedPreferencesUtils.setLastConnectionIp(mActivity,info.getIp());
            SharedPreferencesUtils.setLastConnectService(mActivity,info.getExtra().getName());
            //save last connect device
            MainManager.getInstance().getDeviceControlManager().saveConnection(mActivity);
            MainManager.getInstance().getServiceListManager().setCurrentService(info);
        }
        if(mLoadingDialog != null){
            if(mOnServiceConnect != null ){
                //通知主界面切换到采集界面
                mOnServiceConnect.onConnect(mCurIndex, (info == null ) ? SharedPreferencesUtils.getLastConnectionIp(mActivity):info.getIp()
                        , (info == null ) ? SharedPreferencesUtils.getLastConnectService(mActivity): info.getExtra().getName() );
            }
            mLoadingDialog.dismiss();
        }
        // Prefers the matched service's uuid and falls back to the one reported by the login.
        SharedPreferencesUtils.setLastConnectUUID(mActivity,(info != null) ? info.getDevUUID() : uuid);
        connectStatus(false);
    }

    @Override
    public void onLoginError(DeviceConnectManager.LoginError e) {
        MainManager.getInstance().getDeviceControlManager().isLogin();
        LogUtils.d("onLoginError ");
        if (getMainActivity().isInMainView()){
            return;
        }
        if(e != null && e.errno == 2011){
            // login rejected: show the input dialog with an error
            if(mLoadingDialog != null){
                mLoadingDialog.dismiss();
                MainManager.getInstance().getDeviceControlManager().logout();
                // Logs out before reopening the input dialog in its error state, so the user's
                // next attempt starts a new login.
                mInputDialog.error(true).show();
            }
        } else if(e != null && e.errno == 2013){
            if(mLoadingDialog != null){
                mLoadingDialog.dismiss();
            }
            MainViewHelper.showTextToast(getMainActivity(),R.string.login_other_device);
            MainManager.getInstance().getDeviceControlManager().logout();
            connectStatus(true);
        } else if(e != null && e.errno == 2014){
            if(mLoadingDialog != null){
                mLoadingDialog.dismiss();
            }
            MainViewHelper.showTextToast(getMainActivity(),R.string.login_other_device);
            MainManager.getInstance().getDeviceControlManager().logout();
            connectStatus(true);
        } else   {
            if(mLoadingDialog != null){
                mLoadingDialog.dismiss();
            }
            MainManager.getInstance().getDeviceControlManager().logout();
            connectStatus(true);
        }
    }

    @Override
    public void onConnectivityChanged(boolean hasNetwork) {
        LogUtils.d("onConnectivityChanged hasNetwork="+hasNetwork);
        if(!NetHelper.isWifiOrEthernetConnected(mActivity)){
            mLayoutNoWifi.setVisibility(View.VISIBLE);
            mLayoutDiscovery.setVisibility(View.GONE);
        }else {
            mLayoutNoWifi.setVisibility(View.GONE);
        }
        if(!mHasNetwork && hasNetwork){
            boolean localExist = false;
            for(ServiceSectionItem head: mAdapter.getData()){
                if(!head.isHeader && head.t.isLocal()){
                    localExist = true;
                }
            }

            if (localExist) {
                hideNoDeviceDiscovery();
            }else {
                startRotateAnim();
                // Unlike hideNoDeviceDiscovery, this branch does not check isInMainView before
                // showing the searching panel.
                mLayoutDiscovery.setVisibility(View.VISIBLE);
            }
        }
        mHasNetwork = hasNetwork;
    }

    @Override
    public void onServiceOnline(SSDPServiceInfo serviceInfo) {
        com.lanlefen.usbfusion.utils.Logger.d(TAG,"onServiceOnline");
        hideNoDeviceDiscovery();
        boolean findService = false;
        boolean hasCurrentHeader = false;
        for(ServiceSectionItem item: mSectionList){
            if(item.isHeader && item.isSectionCurrentStart()){
                hasCurrentHeader = true;
            }
            if (!item.isHeader && item.t.equals(serviceInfo)){
                item.t.setOnline(true);
                item.t.getExtra().setLoginCount(serviceInfo.getExtra().getLoginCount());
                updateIndex();
                int pos = item.index;
                mAdapter.notifyDataSetChanged();
                findService = true;
            }
        }
        if (findService)
            return;
        if (!hasCurrentHeader){
            ServiceSectionItem sectionHeader = new ServiceSectionItem(true,String.format(mActivity.getString(R.string.other_online)+"(%s)",0));
            sectionHeader.setSectionCurrentStart(true);
            sectionHeader.isHeader = true;
            mSectionList.add(sectionHeader);
        }
        ServiceSectionItem item = new ServiceSectionItem( serviceInfo);
        item.setSectionCurrentStart(true);
        // The index comes from findService, so it points at wherever the service list currently
        // holds this service.
        item.index = findService(serviceInfo);
        mAdapter.addData(item);
        mAdapter.notifyDataSetChanged();;
    }

    @Override
    public void onServiceUpdate(SSDPServiceInfo serviceInfo) {
        boolean isFirst = true;
        int offlineIndex = -1;
        int index = -1;
        ServiceSectionItem findItem = null;
        hideNoDeviceDiscovery();
        for (ServiceSectionItem item : mSectionList) {
            if(!item.isHeader && !item.t.isOnline() && isFirst){
                offlineIndex = mSectionList.indexOf(item);
                isFirst = false;
            }
            if (!item.isHeader && item.t.equals(serviceInfo)) {
                item.t = serviceInfo;
                index = mSectionList.indexOf(item);
                findItem = item;
                break;
            }
        }

        //update /dismiss inputdialog
        if (mInputDialog != null && mInputDialog.isShowing() && TextUtils.equals(mInputDialog.getLoginIp(),serviceInfo.getIp())) {
            if(!serviceInfo.getExtra().isPairingEnable() || !serviceInfo.getExtra().isHasPasswd()){
                mInputDialog.dismiss();
            }
        }

        if(findItem != null){
            // A recent row that is online moves up to the first offline row, which keeps online
            // recents ahead of offline ones. For example, [H, A(off), B] with an update for B
            // gives offlineIndex 1 and index 2, and the rows become [H, B, A].
            if(findItem.isSectionRecentStart() && offlineIndex != -1 && index != -1 && offlineIndex < index){
                mAdapter.getData().add(offlineIndex,mAdapter.getData().remove(index));
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceOffline(SSDPServiceInfo serviceInfo) {
        com.lanlefen.usbfusion.utils.Logger.d(TAG,"onServiceOffline");
        int recentPos = 0;
        ServiceSectionItem findItem = null;
        int lastOnlineRecentIndex  = -1;
        boolean hasLocalService = false;
        boolean hasCurService = false;
        for (int i = 0; i < mSectionList.size(); i++) {
            ServiceSectionItem item = mSectionList.get(i);
            if (!item.isHeader && item.t.equals(serviceInfo)){
                if(item.isSectionRecentStart()){
                    recentPos = mSectionList.indexOf(item);
                    item.t.setOnline(false);
                    findItem = item;
                }else{
                    mSectionList.remove(item);
                    i--;
                    continue;
                }
            }
            if(!item.isHeader && item.isSectionRecentStart() && item.t.isOnline()){
                lastOnlineRecentIndex = mSectionList.indexOf(item);
            }
            if(!item.isHeader && (item.isSectionCurrentStart() || item.t.isOnline())){
                hasCurService = true;
            }

            if(!item.isHeader && item.t.isLocal()){
                hasLocalService = true;
            }
        }
        //update /dismiss inputdialog
        if (mInputDialog != null && mInputDialog.isShowing() && TextUtils.equals(mInputDialog.getLoginIp(),serviceInfo.getIp())) {
            if(!serviceInfo.getExtra().isPairingEnable() || !serviceInfo.getExtra().isHasPasswd()){
                mInputDialog.dismiss();
            }
        }

        if(findItem != null){
            // Moves the offlined recent row to the position of the last online recent row, just
            // after the remaining online recents. For example, [H, A, B, C] with A going offline
            // gives recentPos 1 and lastOnlineRecentIndex 3, and the rows become [H, B, C, A].
            if(recentPos != -1 && lastOnlineRecentIndex  != -1 && lastOnlineRecentIndex > recentPos){
                mAdapter.getData().add(lastOnlineRecentIndex,mAdapter.getData().remove(recentPos));
            }
        }
        updateIndex();
        if(!hasCurService && !hasLocalService) {
            showNoDeviceDiscovery();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceRemoveAll() {
        boolean hasLocalService = false;
        for (int i = 0; i < mSectionList.size(); i++) {
            ServiceSectionItem item = mSectionList.get(i);
            if (!item.isHeader && item.isSectionRecentStart()){
                item.t.setOnline(false);
            } else if (!item.isHeader && item.isSectionCurrentStart()){
                mSectionList.remove(item);
                i--;
            }

            if(!item.isHeader && item.t.isLocal()){
                hasLocalService = true;
            }
        }
        mAdapter.notifyDataSetChanged();
        if (mInputDialog != null && mInputDialog.isShowing()) {
            mInputDialog.dismiss();
        }
        if(!hasLocalService) {
            showNoDeviceDiscovery();
        }
    }

    @Override
    public void onRequestError() {

    }

    @Override
    public void onRequestResponse(JNIMessage.Response rsp) {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Receives the service-list index, which may be -1, and the IP and name of the service that
     * just logged in.
     */
    public interface OnServiceConnect{
        void onConnect(int index,String ip,String name);
    }


}
