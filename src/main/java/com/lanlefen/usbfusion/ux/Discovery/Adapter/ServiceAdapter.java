/*
 * Binds a sectioned list of discovered services into rows showing the name, a lock or pairing
 * icon, connection status, a network icon and a connect button. Header rows show counts. The
 * recent section counts non-header items flagged as recent. The other-online section uses the
 * ServiceListManager's list size minus that count. convert picks each row's look from the recent
 * flag, online and sleeping state, pairing mode, login count and pairing-enable flag, and it sets
 * views both shown and hidden so a reused row does not keep an earlier item's state.
 */
package com.lanlefen.usbfusion.ux.Discovery.Adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.SSDPServiceInfo;
import com.lanlefen.usbfusion.ux.Discovery.Model.ServiceSectionItem;
import com.lanlefen.usbfusion.ux.Utils.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.List;

public class ServiceAdapter extends BaseSectionQuickAdapter<ServiceSectionItem, BaseViewHolder> {


    public ServiceAdapter(int layoutResId, int sectionHeadResId, List<ServiceSectionItem> data) {
        super(layoutResId, sectionHeadResId, data);
    }
    /**
     * Reads the shared list from the MainManager singleton on every call, so header counts follow
     * its current size.
     */
    private ArrayList<SSDPServiceInfo> getServiceList() {
        return MainManager.getInstance().getServiceListManager().getServiceList();
    }

    /**
     * Walks the whole adapter data and counts non-header items flagged as recent, so each header
     * bind costs time linear in the list size. Example: 3 recent rows and 4 other rows give 3.
     */
    public int getRecentSize(){
        int size = 0;

        List<ServiceSectionItem> data = getData();
        for(int i=0; i<data.size(); i++){
            ServiceSectionItem item = data.get(i);
            if( !item.isHeader && item.isSectionRecentStart() ){
                size++;
            }
        }


        return size;
    }

    @Override
    protected void convertHead(BaseViewHolder helper, ServiceSectionItem item) {
        // Visibility follows the header text as it stands before the rewrite below. A null or
        // empty header hides the title layout.
        helper.setGone(R.id.layoutTitle, !TextUtils.isEmpty(item.header));

        if(item.isHeader){
            if(item.isSectionCurrentStart()){
                // The other-online count is the service list size minus the recent rows, clamped
                // at 0. With 5 services and 3 recent rows it shows 2, and it never shows a
                // negative number.
                item.header = String.format(mContext.getString( R.string.other_online)+"(%s)",Math.max(getServiceList().size()-getRecentSize(),0));

            }else{
                item.header =  String.format(mContext.getString(R.string.recent_connect)+"(%s)",getRecentSize());
            }
        }

        helper.getView(R.id.tvDivider).setVisibility(View.GONE);
        helper.setText(R.id.tvTitle, item.header);

    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {

        super.onBindViewHolder(holder,position);
    }

    @Override
    protected void convert(BaseViewHolder helper,  ServiceSectionItem item) {
        SwipeMenuLayout swipeMenuLayout = helper.getView(R.id.layoutSwipe);

        // Swiping is enabled only for recent rows. It is set both ways so a reused row does not
        // keep the previous setting.
        if( !item.isSectionRecentStart() ){
            swipeMenuLayout.setSwipeEnable(false);
        }else{
            swipeMenuLayout.setSwipeEnable(true);
        }

        // item.t is the bound service. Its extra info is read once here and reused by every branch
        // below.
        SSDPServiceInfo service = item.t;
        helper.setText(R.id.tvServiceName, service.getExtra().getName());
        ImageView ivHasPasswd = helper.getView(R.id.ivHasPasswd);
        SSDPServiceInfo.ExtraInfo extra = service.getExtra();
        // Pairing mode 2 selects the pairing variants of the in-use and not-in-use states below.
        boolean isPairingMode = extra.getPairingMode() == 2;
        LogUtils.d("item.isSectionRecentStart="+item.isSectionRecentStart()+" item.t.isSleeping="+item.t.isSleeping());
        if(item.isSectionRecentStart()){//历史连接
            // The last-connect timestamp from getTs, formatted as yyyy/MM/dd HH:mm and inserted
            // into the last_connect string.
            String lastConnectTs = TimeUtils.millis2String(item.t.getTs(), TimeUtils.getSafeDateFormat("yyyy/MM/dd HH:mm") );
            String lastConnectTime = String.format(getRecyclerView().getContext().getString(R.string.last_connect),lastConnectTs);

            // For an online recent row, the sleeping notice replaces the last-connect time.
            // Offline rows hide the line entirely.
            if(item.t.isOnline()){//在线
                if(item.t.isSleeping()){
                    helper.setText(R.id.tvConnectInfo,R.string.device_is_sleeping);
                    helper.setTextColor(R.id.tvConnectInfo,ContextCompat.getColor(mContext, R.color.blue4));
                    helper.getView(R.id.tvConnectInfo).setVisibility(View.VISIBLE);
                }else{
                    helper.setText(R.id.tvConnectInfo,lastConnectTime);
                    helper.setTextColor(R.id.tvConnectInfo,ContextCompat.getColor(mContext, R.color.gray3));
                    helper.getView(R.id.tvConnectInfo).setVisibility(View.VISIBLE);
                }
            }else{//离线
                helper.getView(R.id.tvConnectInfo).setVisibility(View.GONE);
            }


            // The name colour is white13 when the service is online and black16 when it is
            // offline.
            helper.setTextColor(R.id.tvServiceName,ContextCompat.getColor(mContext, item.t.isOnline()?R.color.white13:R.color.black16));

            if(item.t.isOnline()){
                LogUtils.d("item convert pairing mode:"+extra.getPairingMode()+" isHasPsd:"+extra.isHasPasswd());
                // Icon choice by pairing mode: 1 shows password, 2 shows pairing_disable, -1 falls
                // back on the hasPasswd flag, and any other value hides the icon.
                if (extra.getPairingMode() == 1) {//密码
                    ivHasPasswd.setImageResource(R.drawable.password);
                    ivHasPasswd.setVisibility(View.VISIBLE);
                }else if (extra.getPairingMode() == 2) {//配对
                    ivHasPasswd.setImageResource(R.drawable.pairing_disable);
                    ivHasPasswd.setVisibility(View.VISIBLE);

                } else if(extra.getPairingMode() == -1){
                    if(extra.isHasPasswd()){//密码
                        ivHasPasswd.setImageResource(R.drawable.password);
                        ivHasPasswd.setVisibility(View.VISIBLE);
                    }else{
                        ivHasPasswd.setVisibility(View.GONE);
                    }
                } else {
                    ivHasPasswd.setVisibility(View.GONE);
                }


                helper.getView(R.id.ivServiceIcon).setEnabled(true);
                // A login count of one or more marks the device as in use, so the connect button
                // hides and the in-use layout shows. In pairing mode the icon switches to pairing
                // and the status image is cleared with resource 0.
                if( extra.getLoginCount() >= 1 ){//被使用
                    helper.getView(R.id.tvConnect).setVisibility(View.GONE);
                    helper.getView(R.id.layoutIsUsing).setVisibility(View.VISIBLE);
                    if( !isPairingMode){
                        helper.setText(R.id.tvIsUsing, R.string.using_server);
                        helper.setImageResource(R.id.ivStatus, R.drawable.warning);
                        helper.setTextColor(R.id.tvIsUsing,  ContextCompat.getColor(mContext, R.color.orange1));
                    }else{
                        ivHasPasswd.setImageResource(R.drawable.pairing);
                        helper.setText(R.id.tvIsUsing, R.string.using_pairing_server);
                        helper.setImageResource(R.id.ivStatus, 0);
                        helper.setTextColor(R.id.tvIsUsing,  ContextCompat.getColor(mContext, R.color.orange1));
                    }
                }else{//未被使用
                    // When the device is not in use, a connect button shows outside pairing mode.
                    // In pairing mode it becomes a pairing button only if pairing is enabled, and
                    // otherwise a pairing_not_start notice takes its place.
                    if( !isPairingMode) {
                        helper.getView(R.id.tvConnect).setVisibility(View.VISIBLE);
                        helper.setText(R.id.tvConnect, R.string.strConnect);
                        helper.getView(R.id.layoutIsUsing).setVisibility(View.GONE);
                    }else{
                        if(extra.isPairingEnable()){
                            helper.getView(R.id.tvConnect).setVisibility(View.VISIBLE);
                            helper.setText(R.id.tvConnect, R.string.strPairing);
                            helper.getView(R.id.layoutIsUsing).setVisibility(View.GONE);
                        }
                        else {
                            helper.getView(R.id.tvConnect).setVisibility(View.GONE);
                            helper.getView(R.id.layoutIsUsing).setVisibility(View.VISIBLE);
                            helper.setText(R.id.tvIsUsing, R.string.pairing_not_start);
                            helper.setImageResource(R.id.ivStatus, 0);
                            helper.setTextColor(R.id.tvIsUsing,  ContextCompat.getColor(mContext, R.color.white13));
                        }
                    }
                }
                helper.getView(R.id.ivNetType).setVisibility(View.VISIBLE);
                helper.setImageResource(R.id.ivNetType, getSuitableRes(item.t.getNetworkType()));
                LogUtils.d("isOnline convert ip=" + item.t.getIp()+" netType="+item.t.getNetworkType());
            }else{
                // An offline recent row hides the lock icon, connect button and network icon. It
                // shows the offline status with the drops image and disables the service icon.
                ivHasPasswd.setVisibility(View.GONE);
                helper.getView(R.id.tvConnect).setVisibility(View.GONE);
                helper.getView(R.id.layoutIsUsing).setVisibility(View.VISIBLE);
                helper.setText(R.id.tvIsUsing, R.string.offline_server);
                helper.setImageResource(R.id.ivStatus, R.drawable.drops);
                helper.setTextColor(R.id.tvIsUsing,  ContextCompat.getColor(mContext, R.color.black16));

                helper.getView(R.id.ivServiceIcon).setEnabled(false);
                helper.getView(R.id.ivNetType).setVisibility(View.GONE);
            }

        }else{
            // Rows outside the recent section get the same icon rules and the online-style name
            // colour and enabled icon, without any isOnline check.
            if (extra.getPairingMode() == 1) {//密码
                ivHasPasswd.setImageResource(R.drawable.password);
                ivHasPasswd.setVisibility(View.VISIBLE);
            }else if (extra.getPairingMode() == 2) {//配对
                ivHasPasswd.setImageResource(R.drawable.pairing_disable);
                ivHasPasswd.setVisibility(View.VISIBLE);

            } else if(extra.getPairingMode() == -1){
                if(extra.isHasPasswd()){//密码
                    ivHasPasswd.setImageResource(R.drawable.password);
                    ivHasPasswd.setVisibility(View.VISIBLE);
                }else{
                    ivHasPasswd.setVisibility(View.GONE);
                }
            } else {
                ivHasPasswd.setVisibility(View.GONE);
            }


            // The info line here shows only the sleeping notice. No last-connect time appears
            // outside the recent section.
            if( item.t.isSleeping()){
                helper.setText(R.id.tvConnectInfo,R.string.device_is_sleeping);
                helper.setTextColor(R.id.tvConnectInfo,ContextCompat.getColor(mContext, R.color.blue4));
                helper.getView(R.id.tvConnectInfo).setVisibility(View.VISIBLE);
            }else{
                helper.getView(R.id.tvConnectInfo).setVisibility(View.GONE);
            }
            helper.setTextColor(R.id.tvServiceName,ContextCompat.getColor(mContext,R.color.white13));

            helper.getView(R.id.ivServiceIcon).setEnabled(true);
            if( extra.getLoginCount() >= 1 ){//被使用
                helper.getView(R.id.tvConnect).setVisibility(View.GONE);
                helper.getView(R.id.layoutIsUsing).setVisibility(View.VISIBLE);
                if( !isPairingMode){
                    helper.setText(R.id.tvIsUsing, R.string.using_server);
                    helper.setImageResource(R.id.ivStatus, R.drawable.warning);
                    helper.setTextColor(R.id.tvIsUsing,  ContextCompat.getColor(mContext, R.color.orange1));
                }else{
                    ivHasPasswd.setImageResource(R.drawable.pairing);
                    helper.setText(R.id.tvIsUsing, R.string.using_pairing_server);
                    helper.setImageResource(R.id.ivStatus, 0);
                    helper.setTextColor(R.id.tvIsUsing,  ContextCompat.getColor(mContext, R.color.orange1));
                }
            }else{//未被使用
                if( !isPairingMode) {
                    helper.getView(R.id.tvConnect).setVisibility(View.VISIBLE);
                    helper.setText(R.id.tvConnect, R.string.strConnect);
                    helper.getView(R.id.layoutIsUsing).setVisibility(View.GONE);
                }else {
                    if(extra.isPairingEnable()){
                        helper.getView(R.id.tvConnect).setVisibility(View.VISIBLE);
                        helper.setText(R.id.tvConnect, R.string.strPairing);
                        helper.getView(R.id.layoutIsUsing).setVisibility(View.GONE);
                    }
                    else {
                        helper.getView(R.id.tvConnect).setVisibility(View.GONE);
                        helper.getView(R.id.layoutIsUsing).setVisibility(View.VISIBLE);
                        helper.setText(R.id.tvIsUsing, R.string.pairing_not_start);
                        helper.setImageResource(R.id.ivStatus, 0);
                        helper.setTextColor(R.id.tvIsUsing,  ContextCompat.getColor(mContext, R.color.white13));
                    }
                }
            }
            // The network icon is always shown for these rows, chosen by getSuitableRes.
            helper.getView(R.id.ivNetType).setVisibility(View.VISIBLE);
            helper.setImageResource(R.id.ivNetType, getSuitableRes(item.t.getNetworkType()));
            LogUtils.d("convert ip=" + item.t.getIp()+" netType="+item.t.getNetworkType());
        }


        // Registers the connect and delete views so the adapter's item child click listener
        // receives their clicks. Registration repeats on every bind.
        helper.addOnClickListener(R.id.tvConnect);
        helper.addOnClickListener(R.id.tvDelete);
    }


    /**
     * Type 1 maps to the wifi icon and types 0, 2 and 3 to broadband. Any other type returns 0,
     * which makes setImageResource clear the image instead of leaving a stale icon.
     */
    private int getSuitableRes(int networkType) {
        switch (networkType) {
            case 1 :
                return R.drawable.network_type_wifi;
            case 0 :
            case 2 :
            case 3 :
                return R.drawable.network_type_broadband;
            default :
                return 0;
        }
    }

}
