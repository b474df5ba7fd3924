package com.evdatec.screenrecoderlib.bean;

/**
 * A Wi-Fi network named in the QR code.
 */
public class WifiBean {
    private String ssid;
    private String password;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
