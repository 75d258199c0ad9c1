/*
 * Exposes Bluetooth LE scanning and device configuration to JS through a Weex module. A scan call
 * checks permissions, then doScan starts a BLE scan whose callback stores results by device
 * address, filtered by an optional name prefix. A single background thread wakes each second to
 * send a sorted snapshot to the JS callback, then stops the scanner and sends a final list after
 * the timeout or an interrupt. connect picks a device from the latest scan's map and builds a
 * BluefiClientControl with the same JS callback, and most other JS methods forward to that client
 * when it exists. scan must run before connect, and doScan must run before the settings helpers,
 * because those fields are set there.
 */
package selsaria.espressif;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import selsaria.espressif.params.SelsariaConfigureParams;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Weex module exposing Selsaria scanning and provisioning to JS. Scan progress goes to the JS
 * callback passed to scan: status -1 when scanning starts, 16 with the device list about once a
 * second, and 0 with the final sorted list.
 */
public class UniSelsaRiaModal extends WXModule {

    private static final String TAG = "UniSelsaRiaModal";

    /**
     * Both request codes go to requestPermissions in scan, and onRequestPermissionsResult switches
     * on them.
     */
    private static final int REQUEST_PERMISSION_BLUE = 0x01;//请求打开蓝牙权限
    private static final int REQUEST_PERMISSION_LOCATION = 0x02;//请求定位权限
    /**
     * onActivityResult matches this code to restart the scan.
     */
    private static final int REQUEST_SELSARIA = 0x10;

    /**
     * Milliseconds after mScanStartTime at which the update loop stops. With a one-second sleep,
     * that gives about eight status 16 updates before the final one.
     */
    private static final long TIMEOUT_SCAN = 8000L;

    /**
     * Created on the first doScan and reused by later scans. It runs the periodic update loop.
     */
    private ExecutorService mThreadPool;
    /**
     * Set in doScan and dereferenced by settingsPut and settingsGet.
     */
    private SharedPreferences mSettingsShared;
    /**
     * Keyed by MAC address, so a device that advertises again replaces its earlier result. It is
     * written by the scan callback and read by the update thread.
     */
    private Map<String, ScanResult> mDeviceMap;
    /**
     * Written on the caller's thread and read by the update thread, hence volatile.
     */
    private volatile long mScanStartTime;
    /**
     * stopScan cancels it with interruption, which ends the update loop.
     */
    private Future mUpdateFuture;
    /**
     * Name prefix for results. A null or empty value keeps every device.
     */
    private String mSelsariaFilter;
    /**
     * A new instance is made in each doScan, and stopScan must pass that same instance to the
     * scanner.
     */
    private ScanCallback mScanCallback;

    /**
     * Kept alive across invocations and also handed to the client, so scan and device events reach
     * the same JS function.
     */
    private JSCallback scanJsCallBack;
    /**
     * Set only after the update loop is submitted and cleared by stopScan. While it is true, scan
     * returns at once.
     */
    private boolean isScanning = false;
    private BluefiClientControl bluefiClientControl;


    @JSMethod
    public void scan(JSONObject data, JSCallback jsCallback) {
        if (isScanning) {
            return;
        }
        this.scanJsCallBack = jsCallback;
        // With null data the filter from an earlier scan stays in effect.
        if (data != null) {
            this.mSelsariaFilter = data.getString("filter");
        }

        Log.d(TAG, "scan");
        // Location is checked before Bluetooth. When location permission is missing, this call
        // only requests it, and no scan starts.
        if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
            return;
        }
        // A permission result with this code calls doScan.
        if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(),Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), new String[]{Manifest.permission.BLUETOOTH}, REQUEST_PERMISSION_BLUE);
            return;
        }
        doScan();
    }

    @JSMethod
    public void connect(String deviceId) {
        // mDeviceMap stays null until the first doScan, so connect does nothing before any scan.
        if (mDeviceMap == null || TextUtils.isEmpty(deviceId)) {
            return;
        }
        ScanResult res = null;
        // Iterates a copy, because the scan callback may still be adding entries. deviceId is the
        // "deviceId" address sent in the scan lists.
        for (ScanResult result : new ArrayList<>(mDeviceMap.values())) {
            if (result.getDevice().getAddress().equals(deviceId)) {
                res = result;
                break;
            }
        }
        if (res != null) {
            Log.d(TAG, "connect to device:" + res.getDevice().getName());

            // An existing client is kept and the found device goes unused. close nulls the client
            // so the next connect builds a new one.
            if (bluefiClientControl == null) {
                bluefiClientControl = new BluefiClientControl(mWXSDKInstance.getContext(), res.getDevice(), scanJsCallBack);
            }
        } else {
            Log.d(TAG, "can not find device with address:" + deviceId);
        }
    }

    @JSMethod
    public void requestDisconnect() {
        if (bluefiClientControl == null) {
            return;
        }
        // Keeps the client object. Only close releases it.
        bluefiClientControl.disconnectGatt();
    }

    @JSMethod
    public void close() {
        if (bluefiClientControl == null) {
            return;
        }
        bluefiClientControl.close();
        bluefiClientControl = null;
    }

    @JSMethod
    public void negotiateSecurity() {
        if (bluefiClientControl == null) {
            return;
        }
        bluefiClientControl.negotiateSecurity();
    }

    /**
     * Builds Selsaria parameters from JS keys. fastjson's getIntValue gives 0 for a missing key. The
     * key names, including "ap_seurity", must match what the JS side sends. Parameters are sent
     * only when a client exists.
     */
    @JSMethod
    public void configureOptions(JSONObject data) {
        if (data == null) {
            return;
        }
        // The parameters are built even when no client exists, and are then discarded.
        SelsariaConfigureParams params = new SelsariaConfigureParams();
        params.setOpMode(data.getIntValue("mode"));
        params.setSoftAPChannel(data.getIntValue("ap_channel"));
        params.setSoftAPMaxConnection(data.getIntValue("ap_maxCount"));
        params.setSoftAPPAssword(data.getString("ap_password"));
        params.setSoftAPSecurity(data.getIntValue("ap_seurity"));
        params.setSoftAPSSID(data.getString("ap_ssid"));
        params.setStaBSSID(data.getString("sta_b_ssid"));
        params.setStaPassword(data.getString("sta_password"));
        // getBytes uses the platform default charset, which is UTF-8 on Android. A missing SSID, as in a
        // SoftAP-only configuration, gives empty bytes.
        params.setStaSSIDBytes(Objects.toString(data.getString("sta_ssid"), "").getBytes());

        if (bluefiClientControl != null) {
            Log.d(TAG, "configureOptions:" + data.toJSONString());
            bluefiClientControl.configure(params);
        }
    }

    @JSMethod
    public void requestDeviceStatus() {
        if (bluefiClientControl == null) {
            return;
        }
        bluefiClientControl.requestDeviceStatus();
    }
    @JSMethod
    public void requestDeviceVersion() {
        if (bluefiClientControl == null) {
            return;
        }
        bluefiClientControl.requestDeviceVersion();
    }
    @JSMethod
    public void requestDeviceWifiScan() {
        if (bluefiClientControl == null) {
            return;
        }
        bluefiClientControl.requestDeviceWifiScan();
    }

    @JSMethod
    public void postCustomData(String data) {
        // Null or empty strings are dropped before the client is checked.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        if (bluefiClientControl != null) {
            bluefiClientControl.sendData(data);
        }
    }

    @JSMethod
    public void stopScan() {
        // getBluetoothLeScanner returns null while Bluetooth is off, so the stop is skipped then.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        if (mUpdateFuture != null) {
            // Interrupting the loop thread breaks its sleep. The loop then stops the scanner and
            // calls onIntervalScanUpdate(true), which calls stopScan again and sends the status 0
            // list. So a JS stopScan still yields a final list.
            mUpdateFuture.cancel(true);
        }
        isScanning = false;
        Log.d(TAG, "Stop scan ble");
    }

    private void doScan() {
        Log.d(TAG, "start scan");
        try {
            if (mThreadPool == null) {
                mThreadPool = Executors.newSingleThreadExecutor();
            }

            if (mSettingsShared == null) {
                mSettingsShared = mWXSDKInstance.getContext().getSharedPreferences("esp_settings", Context.MODE_PRIVATE);
            }

            // A fresh map per scan, so connect sees only devices found by the latest scan.
            mDeviceMap = new ConcurrentHashMap<>();
            mScanCallback = new ScanCallback();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // Returns before status -1 is sent and before isScanning is set, so JS gets no
            // callback.
            if (!adapter.isEnabled() || scanner == null) {
                Toast.makeText(mWXSDKInstance.getContext(), "蓝牙未开启", Toast.LENGTH_SHORT).show();
                return;
            }

            LocationManager locationManager = (LocationManager) mWXSDKInstance.getContext().getSystemService(Context.LOCATION_SERVICE);
            // Needs the system location setting on, not just the permission. It also returns
            // without any JS callback.
            if (locationManager == null || !isLocationEnabled(locationManager)) {
                Toast.makeText(mWXSDKInstance.getContext(), "定位权限未开启", Toast.LENGTH_SHORT).show();
                return;
            }

            mDeviceMap.clear();
            // Start time for the TIMEOUT_SCAN check in the loop below.
            mScanStartTime = SystemClock.elapsedRealtime();
            Log.d(TAG, "Start scan ble");
            // No scan filters are passed, so every advertiser is reported and onLeScan does the
            // name filtering. Low latency mode is used.
            scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);

            if (scanJsCallBack != null) {
                JSONObject ret = new JSONObject();
                ret.put("status", -1);
                scanJsCallBack.invokeAndKeepAlive(ret);
            }

            mUpdateFuture = mThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            // Sleeps first, so the first status 16 update comes about one second
                            // after the scan starts.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupt from stopScan ends the loop but still runs the cleanup
                            // after it.
                            break;
                        }

                        // With a start of 1000 ms, the wake near 9000 ms gives 8000, which is not
                        // over the limit, so it updates. The wake near 10000 ms gives 9000 and
                        // breaks.
                        if (SystemClock.elapsedRealtime() - mScanStartTime > TIMEOUT_SCAN) {
                            break;
                        }

                        onIntervalScanUpdate(false);
                    }

                    // Runs however the loop ended, whether by timeout or by interrupt.
                    BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                    if (scanner != null) {
                        scanner.stopScan(mScanCallback);
                    }
                    // The final update calls stopScan, which resets isScanning.
                    onIntervalScanUpdate(true);

                    Log.d(TAG, "Scan ble thread is interrupted");
                }
            });
            // Reached only when startScan and submit succeed. An exception leaves it false.
            isScanning = true;
        } catch (Exception e) {
            // Exceptions are only printed, and JS is not notified.
            e.printStackTrace();
        }

    }


    private void onIntervalScanUpdate(boolean isLast) {
        // Takes a snapshot so sorting and serialising are not disturbed by concurrent puts.
        List<ScanResult> results = new ArrayList<>(mDeviceMap.values());
        Collections.sort(results, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult o1, ScanResult o2) {
                // The reversed comparison gives descending order, e.g. -45 before -80.
                // Integer.compare avoids subtraction.
                return Integer.compare(o2.getRssi(), o1.getRssi());
            }
        });

        if (isLast) {
            // isScanning is already false when status 0 is sent.
            stopScan();

            if (scanJsCallBack != null) {
                JSONObject msg = new JSONObject();
                JSONArray deviceList = new JSONArray();

                for (ScanResult scanResult : results) {
                    JSONObject item = new JSONObject();
                    // getName can be null for devices that advertise no name. Without a filter
                    // these are still listed.
                    item.put("name", scanResult.getDevice().getName());
                    item.put("RSSI", scanResult.getRssi());
                    // isLegacy exists only from API 26, so older systems send items without this
                    // key.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        item.put("isLegacy", scanResult.isLegacy());
                    }
                    item.put("deviceId", scanResult.getDevice().getAddress());
                    item.put("uuid", scanResult.getDevice().getUuids());
                    // The numeric type constant from BluetoothDevice.
                    item.put("type", scanResult.getDevice().getType());
                    deviceList.add(item);
                }
                msg.put("list", deviceList);
                msg.put("status", 0);
                scanJsCallBack.invokeAndKeepAlive(msg);
            }


        } else {
            // Same item layout as the final list. Only the status differs.
            if (scanJsCallBack != null) {
                JSONObject msg = new JSONObject();
                JSONArray deviceList = new JSONArray();
                for (ScanResult scanResult : results) {
                    JSONObject item = new JSONObject();
                    item.put("name", scanResult.getDevice().getName());
                    item.put("RSSI", scanResult.getRssi());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        item.put("isLegacy", scanResult.isLegacy());
                    }
                    item.put("deviceId", scanResult.getDevice().getAddress());
                    item.put("uuid", scanResult.getDevice().getUuids());
                    item.put("type", scanResult.getDevice().getType());
                    deviceList.add(item);
                }
                msg.put("list", deviceList);
                msg.put("status", 16);
                scanJsCallBack.invokeAndKeepAlive(msg);
            }

        }

    }

    /**
     * Android 9 and later report the overall location switch. Earlier versions count location as
     * enabled if either the network or the GPS provider is on.
     */
    public static boolean isLocationEnabled(LocationManager locationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        } else {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The Bluetooth request code restarts the scan. super is called for every code afterward.
        switch (requestCode) {
            case REQUEST_PERMISSION_BLUE:
                doScan();
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // For the Selsaria request code this restarts the scan and returns without calling super.
            case REQUEST_SELSARIA:
                doScan();
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Shares its simple name with the platform class, so the superclass is written fully
     * qualified.
     */
    private class ScanCallback extends android.bluetooth.le.ScanCallback {
        @Override
        public void onScanFailed(int errorCode) {
            // Failures only reach super. The update loop still runs to its timeout and sends
            // whatever the map holds.
            super.onScanFailed(errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results pass through the same filter as single results.
            for (ScanResult result : results) {
                onLeScan(result);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onLeScan(result);
        }

        private void onLeScan(ScanResult result) {
            String name = result.getDevice().getName();
            // The prefix match is case-sensitive. With filter "abc", "abc12" is kept, while "xabc"
            // and unnamed devices are dropped.
            if (!TextUtils.isEmpty(mSelsariaFilter) && (name == null || !name.startsWith(mSelsariaFilter))) {
                return;
            }

            // Replaces any earlier entry for the address, so the lists show the latest RSSI.
            mDeviceMap.put(result.getDevice().getAddress(), result);
        }
    }

    /**
     * Picks the editor method by the runtime type of value. A value of 5 is stored as an int,
     * while 5L is stored as a long. Any other type throws IllegalArgumentException before anything
     * is written.
     */
    public void settingsPut(String key, Object value) {
        SharedPreferences.Editor editor = mSettingsShared.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Set) {
            @SuppressWarnings("unchecked")
            Set<String> v = (Set<String>) value;
            // Stores a new HashSet with the same items instead of the caller's set.
            Set<String> set = new HashSet<>();
            for (String item : v) {
                set.add(item);
            }
            editor.putStringSet(key, set);
        } else {
            throw new IllegalArgumentException("Unsupported value type");
        }
        // apply queues the write, so the call returns before the data reaches disk.
        editor.apply();
    }

    /**
     * The stored type is chosen by the default's type. A null or unsupported default returns null
     * without reading. A default whose type differs from the stored value makes SharedPreferences
     * throw ClassCastException.
     */
    public Object settingsGet(String key, Object defValue) {
        if (defValue instanceof String) {
            return mSettingsShared.getString(key, (String) defValue);
        } else if (defValue instanceof Boolean) {
            return mSettingsShared.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Float) {
            return mSettingsShared.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Integer) {
            return mSettingsShared.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            return mSettingsShared.getLong(key, (Long) defValue);
        } else if (defValue instanceof Set) {
            @SuppressWarnings("unchecked")
            Set<String> v = (Set<String>) defValue;
            return mSettingsShared.getStringSet(key, v);
        }

        return null;
    }
}
