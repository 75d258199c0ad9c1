/*
 * One entry of the device's Wi-Fi list, built from a [length, rssi, ssid] record; rssi is the
 * signed byte, for example -50, and toString gives "HomeAP -50".
 */
package selsaria.espressif.response;

/**
 * One network of the device's Wi-Fi scan.
 */
public class SelsariaScanResult {
    public static final int TYPE_WIFI = 0x01;

    private final int mType;
    private final String mSsid;
    private final int mRssi;

    public SelsariaScanResult(int type, String ssid, int rssi) {
        mType = type;
        mSsid = ssid;
        mRssi = rssi;
    }

    public int getType() {
        return mType;
    }

    public String getSsid() {
        return mSsid;
    }

    public int getRssi() {
        return mRssi;
    }

    @Override
    public String toString() {
        return mSsid + " " + mRssi;
    }
}
