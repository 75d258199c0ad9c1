/*
 * Receives the outcomes of one SelsariaClient's requests and the frames the device sends. Every
 * method is an empty default, so a subclass overrides only what it needs. SelsariaClientImpl calls
 * write outcomes from its request thread and notification results from the GATT callback thread,
 * so an override must not assume it always runs on one thread.
 */
package selsaria.espressif;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import selsaria.espressif.response.SelsariaScanResult;
import selsaria.espressif.response.SelsariaStatusResponse;
import selsaria.espressif.response.SelsariaVersionResponse;

import java.util.List;

/**
 * Selsaria events of one SelsariaClient. A status of 0 means success; any other value is a failure, in which case
 * the response is null.
 */
public abstract class SelsariaCallback {
    /**
     * Called once services are discovered, with what was found: null where the service or a characteristic is missing.
     */
    public void onGattPrepared(SelsariaClient client, BluetoothGatt gatt, BluetoothGattService service,
                               BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
    }

    /**
     * Status 0 once the key exchange is done and the security-mode frame is written; after that,
     * data frames carry a checksum and encryption.
     */
    public void onNegotiateSecurityResult(SelsariaClient client, int status) {
    }

    /**
     * Status 0 once every configure frame is written; whether the device joined the network shows
     * only in a later status report.
     */
    public void onConfigureResult(SelsariaClient client, int status) {
    }

    /**
     * Status 1 comes only when the request cannot be written; status 0 comes later, when the
     * device's report arrives.
     */
    public void onDeviceStatusResponse(SelsariaClient client, int status, SelsariaStatusResponse response) {
    }

    /**
     * On failure the list is empty, not null.
     */
    public void onDeviceScanResult(SelsariaClient client, int status, List<SelsariaScanResult> results) {
    }

    public void onDeviceVersionResponse(SelsariaClient client, int status, SelsariaVersionResponse response) {
    }

    /**
     * Gets back the same array that was posted, whatever the status.
     */
    public void onPostCustomDataResult(SelsariaClient client, int status, byte[] data) {
    }

    /**
     * Status is always 0 here; faulty frames go to onError instead.
     */
    public void onReceiveCustomData(SelsariaClient client, int status, byte[] data) {
    }

    /**
     * An error report from the device, or a fault the client found in a frame, with the protocol's error code.
     */
    public void onError(SelsariaClient client, int errCode) {
    }
}
