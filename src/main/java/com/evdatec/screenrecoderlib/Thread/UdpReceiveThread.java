/*
 * Listens once for a UDP JSON announcement on port 12350, then hands it to the main-thread side to
 * merge into the shared device list and show a device picker. run() binds the socket, blocks in
 * receive, parses the first packet as GBK text into the object field and posts message 1; a
 * socket, I/O or JSON failure posts message 2 instead. The handler is created on the thread that
 * constructs this object and reads object and mContext, so setmContext must be called before
 * start().
 */
package com.evdatec.screenrecoderlib.Thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evdatec.screenrecoderlib.DeviceInfo;
import com.evdatec.screenrecoderlib.R;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.view.LinkRequestDialog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpReceiveThread extends Thread {
    private DatagramSocket socket;
    /**
     * Replaced in the handler by the list from ScreenRecorderCtrl.getmDevice_List, so adds and
     * renames act on that list before it is stored back.
     */
    private List<DeviceInfo> mDevice = new ArrayList<>();
    /**
     * Set when an incoming device's ip matches an existing entry; reset after each merge so the
     * next message starts false.
     */
    private Boolean SameData = false;
    private JSONObject object;
    private InetSocketAddress address;
    /**
     * Loop flag; run() clears it after the first parsed packet, so at most one announcement is
     * handled per run.
     */
    private boolean keep_receive = true;
    private Context mContext;

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public void setKeep_receive(boolean keep_receive) {
        this.keep_receive = keep_receive;
    }

    @Override
    public void run() {
        super.run();
        // Stays false on success; a caught exception sets it so message 2 (no devices) is posted
        // after the socket is closed.
        boolean isNoDevice = false;
        try {
            //准备接受广播
            if (socket == null) {
                // Created unbound, then bound to port 12350 on the wildcard address; the null
                // check reuses an existing socket field.
                socket = new DatagramSocket(null);
                address = new InetSocketAddress(12350);
                socket.bind(address);
            }

            //udp广播包
            byte[] buffer = new byte[1024];
            // Datagrams longer than 1024 bytes are cut to the buffer size by receive.
            DatagramPacket packet = new DatagramPacket(buffer, 0, buffer.length);
            while (keep_receive) {
                socket.receive(packet);
                String str_gbk = new String(packet.getData(), "gbk");
                Log.d("Mr.Lightman", "-------------------> gbk = " + new String(str_gbk.getBytes(), 0, packet.getLength()));

                // The whole buffer is decoded as GBK and parsed; a JSONException here ends the
                // loop and leads to message 2.
                object = new JSONObject(new String(packet.getData(), "gbk"));
                keep_receive = false;
            }
            // Message 1 reaches handleMessage on the Handler's looper, where the UI work happens.
            Message message = Message.obtain();
            message.what = 1;
            handler.sendMessage(message);
        } catch (SocketException e) {
            isNoDevice = true;
            Log.e("[edu_cast]", "error=", e);
        } catch (IOException e) {
            isNoDevice = true;
            Log.e("[edu_cast]", "error=", e);
        } catch (JSONException e) {
            isNoDevice = true;
            Log.e("[edu_cast]", "error=", e);
        } finally {
            // Runs on success and failure alike, releasing port 12350.
            if (socket != null) socket.close();
        }
        if (isNoDevice) {
            Message message = Message.obtain();
            message.what = 2;
            handler.sendMessage(message);
        }
    }

    LinkRequestDialog dialog = null;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {

                        // All four keys are needed to merge a device; without them the list is
                        // still stored and the dialog still built from mDevice as it stands.
                        if (object.has("ip") && object.has("port") && object.has("equip") && object.has("heart")) {

                            mDevice = ScreenRecorderCtrl.getInstance().getmDevice_List();
                            DeviceInfo deviceinfo = new DeviceInfo();

                            // A missing or JSON-null wanip leaves the device with a null WAN
                            // address.
                            if (object.has("wanip") && !object.isNull("wanip")) {
                                deviceinfo.setWan_ip(object.getString("wanip").trim());
                            } else {
                                deviceinfo.setWan_ip(null);
                            }

                            // An empty ip, port or heart returns early, skipping the list update,
                            // the dialog and the toast.
                            if (TextUtils.isEmpty(object.get("ip").toString().trim())) {
                                return;
                            }
                            deviceinfo.setDevice_ip(object.get("ip").toString().trim());

                            if (TextUtils.isEmpty(object.get("port").toString().trim())) {
                                return;
                            }
                            // port and heart are read through toString, so a JSON number or string
                            // both work: 8888 or "8888" gives 8888.
                            deviceinfo.setDevice_port(Integer.valueOf(object.get("port").toString().trim()));

                            if (TextUtils.isEmpty(object.get("heart").toString().trim())) {
                                return;
                            }
                            deviceinfo.setDevice_heart(Integer.valueOf(object.get("heart").toString().trim()));

                            if (!TextUtils.isEmpty(object.get("equip").toString().trim())) {
                                deviceinfo.setDevice_name(object.get("equip").toString().trim());
                            }
                            // Devices are matched by ip only; a match takes on the announced name
                            // and suppresses the add, so this path never adds a second entry for
                            // one ip.
                            for (int i = 0; i < mDevice.size(); i++) {
                                if (mDevice.get(i).getDevice_ip().equals(deviceinfo.getDevice_ip())) {
                                    if (!mDevice.get(i).getDevice_name().equals(deviceinfo.getDevice_name())) {
                                        mDevice.get(i).setDevice_name(deviceinfo.getDevice_name());
                                    }
                                    SameData = true;
                                }
                            }
                            if (!SameData) {
                                mDevice.add(deviceinfo);
                            }
                            SameData = false;

                        }
                        // Writes the list back even when nothing was merged.
                        ScreenRecorderCtrl.getInstance().setmDevice_List(mDevice);
                        // 创建dialog
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = new LinkRequestDialog(mContext, R.style.DialogStyle, mDevice);
                        Log.e("[edu_cast]", "device=" + object.toString());
                    } catch (JSONException e) {
                        Log.e("[edu_cast]", "error=", e);
                    }
                    if (dialog != null) {
                        try {
                            // show() runs only with at least one device; exceptions from it are
                            // swallowed.
                            if (mDevice != null && mDevice.size() > 0) {//如果连接了设备
                                dialog.show();
                            }
                        } catch (Exception e) {

                        }
                    }

                    // An empty list shows the no-devices toast instead of the dialog.
                    if (mDevice != null && mDevice.size() > 0) {

                    } else {//如果没有连接设备
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.nodevices), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Sent by run() when receiving or parsing failed.
                case 2:
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.nodevices), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
