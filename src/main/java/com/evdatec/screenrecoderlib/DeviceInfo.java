/*
 * Holds the details of one connected device: its name, port, heartbeat value, IP address and WAN
 * IP. Each field has a getter and setter, and no value is checked.
 */
package com.evdatec.screenrecoderlib;

public class DeviceInfo {
    /**
     * The fields are package-private, so other classes in this package can read and write them
     * directly without going through the setters.
     */
    String device_name;
    int device_port;
    int device_heart;
    String device_ip;
    String wan_ip;

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public int getDevice_port() {
        return device_port;
    }

    public void setDevice_port(int device_port) {
        this.device_port = device_port;
    }

    public int getDevice_heart() {
        return device_heart;
    }

    public void setDevice_heart(int device_heart) {
        this.device_heart = device_heart;
    }

    public String getDevice_ip() {
        return device_ip;
    }

    public void setDevice_ip(String device_ip) {
        this.device_ip = device_ip;
    }

    public String getWan_ip() {
        return wan_ip;
    }

    public void setWan_ip(String wan_ip) {
        this.wan_ip = wan_ip;
    }
}
