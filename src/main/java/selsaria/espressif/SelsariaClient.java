/*
 * Gives callers one device's session: every method hands the call straight to a SelsariaClientImpl
 * built with this client, so each callback gets this object back. Calls follow the link's life:
 * the setters, then connect, then requests once onGattPrepared has fired, and close last.
 */
package selsaria.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import selsaria.espressif.params.SelsariaConfigureParams;

/**
 * The Selsaria client of one device. Requests run in order on a thread of their own and report through the
 * SelsariaCallback; every GATT event also goes to the callback set with setGattCallback.
 */
public class SelsariaClient {
    /**
     * Kept for the client's whole life; it passes this client back in every SelsariaCallback call.
     */
    private final SelsariaClientImpl mImpl;

    public SelsariaClient(Context context, BluetoothDevice device) {
        mImpl = new SelsariaClientImpl(this, context, device);
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        mImpl.setGattCallback(callback);
    }

    public void setSelsariaCallback(SelsariaCallback callback) {
        mImpl.setSelsariaCallback(callback);
    }

    /**
     * Only starts the link; service discovery and notification setup follow on their own and end
     * in onGattPrepared.
     */
    public void connect() {
        mImpl.connect();
    }

    /**
     * Asks the device to close the GATT link.
     */
    public void requestCloseConnection() {
        mImpl.requestCloseConnection();
    }

    /**
     * Queued behind earlier requests; the outcome arrives through onNegotiateSecurityResult.
     */
    public void negotiateSecurity() {
        mImpl.negotiateSecurity();
    }

    /**
     * Writes the opmode and then the STA and SoftAP values that this opmode needs;
     * onConfigureResult reports the writes.
     */
    public void configure(SelsariaConfigureParams params) {
        mImpl.configure(params);
    }

    public void requestDeviceStatus() {
        mImpl.requestDeviceStatus();
    }

    public void requestDeviceVersion() {
        mImpl.requestDeviceVersion();
    }

    public void requestDeviceWifiScan() {
        mImpl.requestDeviceWifiScan();
    }

    public void postCustomData(byte[] data) {
        mImpl.postCustomData(data);
    }

    /**
     * The largest frame written, in bytes.
     */
    public void setPostPackageLengthLimit(int limit) {
        // Default 20; a successful MTU change later replaces it with the MTU less 3.
        mImpl.setPostPackageLengthLimit(limit);
    }

    /**
     * Stops the request thread and closes GATT; after this no further requests are accepted, but
     * connect can start a new link.
     */
    public void close() {
        mImpl.close();
    }
}
