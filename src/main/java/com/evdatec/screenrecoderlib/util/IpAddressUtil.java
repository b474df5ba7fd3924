/*
 * Gives the phone's Wi-Fi IPv4 address as dotted text.
 */
package com.evdatec.screenrecoderlib.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class IpAddressUtil {

    /**
     * The phone's Wi-Fi IPv4 address, "0.0.0.0" when it has none.
     */
    public static String getIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // The first octet sits in the int's low byte: 0x0100007F gives 127.0.0.1.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
