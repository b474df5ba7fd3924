/*
 * Lets the user pick one device from a list and starts a socket link to it. onCreate binds the
 * caller's list to a DeviceAdapter. A tap copies that device's address, ports and WAN address into
 * LibConstant's static fields, records the device name with ScreenRecorderCtrl, and starts a
 * LinkSocket thread that calls linkToSocket. The static fields are written before that thread
 * starts, and the dialog is dismissed after the tap.
 */
package com.evdatec.screenrecoderlib.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.evdatec.screenrecoderlib.DeviceInfo;
import com.evdatec.screenrecoderlib.R;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.adapter.DeviceAdapter;
import com.evdatec.screenrecoderlib.util.LibConstant;

import java.util.ArrayList;
import java.util.List;

public class LinkRequestDialog extends Dialog {

    private Context context;
    private DeviceAdapter deviceAdapter;
    private ListView mDeviceListView;

    private List<DeviceInfo> mDevice_List = new ArrayList<>();
    /**
     * Guards the link start: after the first tap, later taps on this same dialog instance still
     * overwrite the LibConstant fields but start no second thread.
     */
    private boolean isSelected = false;
    private View view;
    /**
     * The caller's list is stored as is and handed to the adapter, replacing the empty list from
     * the field initialiser.
     */
    public LinkRequestDialog(@NonNull Context context, @StyleRes int themeResId,List<DeviceInfo> mDevice_List) {
        super(context, themeResId);
        this.context = context;
        this.mDevice_List  = mDevice_List;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = LayoutInflater.from(context).inflate(R.layout.link_request, null);
        setContentView(view);

        mDeviceListView = (ListView)view.findViewById(R.id.DeviceListView);
        deviceAdapter = new DeviceAdapter(context,mDevice_List);

        mDeviceListView.setAdapter(deviceAdapter);

        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With an empty list the handler does nothing and the dialog stays open.
                if (mDevice_List.size() > 0) {
                    LibConstant.HOST_ADDRESS = mDevice_List.get(position).getDevice_ip();
                    LibConstant.HOST_PORT = mDevice_List.get(position).getDevice_port();
                    LibConstant.HOST_PORT_HEART = mDevice_List.get(position).getDevice_heart();
                    LibConstant.HOST_WAN_ADDRESS = mDevice_List.get(position).getWan_ip();
                    // HASWAN_ADDRESS records whether the tapped device reported any WAN address.
                    if (mDevice_List.get(position).getWan_ip() != null)
                        LibConstant.HASWAN_ADDRESS = true;
                    else
                        LibConstant.HASWAN_ADDRESS = false;

                    //防止多次点击
                    if (!isSelected) {
                        ScreenRecorderCtrl.getInstance().setEquip(mDevice_List.get(position).getDevice_name());
                        (new LinkSocket()).start();
                        isSelected = true;
                    }
                    LinkRequestDialog.this.dismiss();
                }
            }
        });

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The dialog is two thirds of the screen wide and one third tall, for example 720 x 640 px
        // on a 1080 x 1920 display; integer division drops any remainder.
        layoutParams.width = 2*metrics.widthPixels/3; // 设置对话框宽度
        layoutParams.height = metrics.heightPixels/3; // 设置对话框高度
        window.setAttributes(layoutParams);
        setCanceledOnTouchOutside(true);
    }

    class LinkSocket extends Thread{
        @Override
        public void run() {
            super.run();
            // linkToSocket runs on this thread rather than on the UI thread that handles the item
            // click.
            ScreenRecorderCtrl.getInstance().linkToSocket();
        }
    }
}
