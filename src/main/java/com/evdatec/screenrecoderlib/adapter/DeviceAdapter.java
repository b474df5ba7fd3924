package com.evdatec.screenrecoderlib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdatec.screenrecoderlib.DeviceInfo;

import java.util.List;

/**
 * The names of the teaching PCs found on the network, one a row.
 */
public class DeviceAdapter extends BaseAdapter {
    private Context context;
    private List<DeviceInfo> devices;

    public DeviceAdapter(Context context, List<DeviceInfo> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(devices.get(position).getDevice_name());
        return convertView;
    }
}
