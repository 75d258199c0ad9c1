/*
 * Holds the values configure reads, with no checks of its own; configure picks by getOpMode which
 * of them it sends.
 */
package selsaria.espressif.params;

/**
 * What configure sends: the opmode (1 STA, 2 SoftAP, 3 both), then the STA and SoftAP values it needs.
 */
public class SelsariaConfigureParams {
    /**
     * 1 and 3 send the STA fields and 2 and 3 the SoftAP fields; any other value sends only the
     * opmode.
     */
    private int mOpMode;
    /**
     * configure leaves this out when it is null or empty.
     */
    private String mStaBSSID;
    /**
     * Sent as given, unlike the String fields, which configure encodes with the default charset
     * and sends empty when null.
     */
    private byte[] mStaSSIDBytes;
    private String mStaPassword;
    private String mSoftAPSSID;
    private String mSoftAPPassword;
    /**
     * This and the next two numbers go as one byte each, so only their low 8 bits count.
     */
    private int mSoftAPMaxConnection;
    private int mSoftAPSecurity;
    private int mSoftAPChannel;

    public int getOpMode() {
        return mOpMode;
    }

    public void setOpMode(int opMode) {
        mOpMode = opMode;
    }

    public String getStaBSSID() {
        return mStaBSSID;
    }

    public void setStaBSSID(String staBSSID) {
        mStaBSSID = staBSSID;
    }

    public byte[] getStaSSIDBytes() {
        return mStaSSIDBytes;
    }

    public void setStaSSIDBytes(byte[] staSSIDBytes) {
        mStaSSIDBytes = staSSIDBytes;
    }

    public String getStaPassword() {
        return mStaPassword;
    }

    public void setStaPassword(String staPassword) {
        mStaPassword = staPassword;
    }

    public String getSoftAPSSID() {
        return mSoftAPSSID;
    }

    public void setSoftAPSSID(String softAPSSID) {
        mSoftAPSSID = softAPSSID;
    }

    public String getSoftAPPassword() {
        return mSoftAPPassword;
    }

    public void setSoftAPPAssword(String softAPPassword) {
        mSoftAPPassword = softAPPassword;
    }

    public int getSoftAPMaxConnection() {
        return mSoftAPMaxConnection;
    }

    public void setSoftAPMaxConnection(int softAPMaxConnection) {
        mSoftAPMaxConnection = softAPMaxConnection;
    }

    public int getSoftAPSecurity() {
        return mSoftAPSecurity;
    }

    public void setSoftAPSecurity(int softAPSecurity) {
        mSoftAPSecurity = softAPSecurity;
    }

    public int getSoftAPChannel() {
        return mSoftAPChannel;
    }

    public void setSoftAPChannel(int softAPChannel) {
        mSoftAPChannel = softAPChannel;
    }
}
