/*
 * Bridges one Bluetooth LE device session to a JavaScript page. The constructor builds a
 * SelsariaClient, attaches a GATT callback and a Selsaria callback, and starts connecting at once.
 * The public request methods pass calls from the page straight to that client. Both inner callback
 * classes turn each event into a JSON object and send it through the shared jsCallback with
 * invokeAndKeepAlive, so one callback receives the whole stream of events. close() drops the
 * client, context and callback; after that every handler stays silent because each send first
 * checks jsCallback for null.
 */
package selsaria.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import selsaria.espressif.params.SelsariaConfigureParams;
import selsaria.espressif.response.SelsariaScanResult;
import selsaria.espressif.response.SelsariaStatusResponse;
import selsaria.espressif.response.SelsariaVersionResponse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.List;
import java.util.Locale;

/**
 * Wraps one SelsariaClient for one device and forwards every GATT and Selsaria event to a single JS
 * callback as a JSON object with a numeric "status" and a "msg", plus extra fields for some
 * events. The JS side tells events apart only by "status", so each code below must keep its
 * meaning.
 */
public class BluefiClientControl {
    private static final String TAG = "BluefiClientControl";

    private BluetoothDevice mDevice;

    private SelsariaClient mSelsariaClient;
    private volatile boolean mConnected;
    private Context context;
    private JSCallback jsCallback;

    /**
     * Connecting starts inside the constructor, so events can arrive as soon as it returns. Both
     * callbacks are attached before connect() so the client already holds them when the first
     * connection events fire.
     */
    public BluefiClientControl(Context context, BluetoothDevice device, JSCallback jsCallback) {
        mDevice = device;
        this.context = context;
        this.jsCallback = jsCallback;
        mSelsariaClient = new SelsariaClient(context, mDevice);
        mSelsariaClient.setGattCallback(new GattCallback());
        mSelsariaClient.setSelsariaCallback(new SelsariaCallbackMain());
        mSelsariaClient.connect();
        Log.d(TAG, "BluefiClientControl connect =>" + jsCallback);

    }

    /**
     * Asks the client to close the connection but keeps the client object, unlike close(). The
     * null check makes this a no-op once close() has run.
     */
    public void disconnectGatt() {
        if (mSelsariaClient != null) {
            mSelsariaClient.requestCloseConnection();
        }
    }

    /**
     * This method and the request methods below dereference mSelsariaClient without a check, so they
     * must not be called after close().
     */
    public void negotiateSecurity() {
        mSelsariaClient.negotiateSecurity();
    }

    public void configure(SelsariaConfigureParams params) {
        mSelsariaClient.configure(params);
        Log.d(TAG, "start  config network");
    }

    public void requestDeviceStatus() {
        mSelsariaClient.requestDeviceStatus();
    }

    public void requestDeviceVersion() {
        mSelsariaClient.requestDeviceVersion();
    }

    public void requestDeviceWifiScan() {
        mSelsariaClient.requestDeviceWifiScan();
    }

    /**
     * A null string is dropped without any JS event. getBytes() encodes with the platform default
     * charset, and the result comes back later as status 20 or 21 through onPostCustomDataResult.
     */
    public void sendData(String data) {
        if (data == null) {
            return;
        }
        mSelsariaClient.postCustomData(data.getBytes());
    }

    /**
     * Setting the fields to null makes a second call skip the client close. It also turns every
     * later callback into a log line or nothing, since each send is guarded by a jsCallback null
     * check.
     */
    public void close() {
        if (mSelsariaClient != null) {
            mSelsariaClient.close();
            mSelsariaClient = null;
        }
        context = null;
        jsCallback = null;
    }

    /**
     * Handles raw GATT events and reports them with status codes 1 to 8. The failure branches of
     * service discovery and characteristic writes also disconnect the link.
     */
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, String.format(Locale.ENGLISH, "onConnectionStateChange addr=%s, status=%d, newState=%d",
                    gatt.getDevice().getAddress(), status, newState));
            // 1 reports a live connection, 2 a closed or failed one
            int responseStatus = 2;
            // Any non-success status is treated as a failure whatever newState says: the GATT
            // handle is closed and status 2 is sent.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        responseStatus = 1;
                        mConnected = true;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        responseStatus = 2;
                        // Closing the GATT on a clean disconnect releases the platform handle. The
                        // SelsariaClient object itself is kept until close().
                        gatt.close();
                        mConnected = false;
                        break;
                    // Intermediate states are reported as 1 too. For example, GATT_SUCCESS with
                    // STATE_CONNECTING sends status 1, the same code as a finished connection.
                    default:
                        responseStatus = 1;
                        break;
                }
            } else {
                responseStatus = 2;
                gatt.close();
                mConnected = false;
            }
            // A null jsCallback here means close() has already run, so the event is only logged.
            if (jsCallback != null) {
                JSONObject callRespose = new JSONObject();
                callRespose.put("status", responseStatus);
                callRespose.put("msg", "连接状态" + (responseStatus == 1 ? "成功" : "失败"));
                jsCallback.invokeAndKeepAlive(callRespose);
            } else {
                Log.d(TAG, "js call is null");
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(TAG, String.format(Locale.ENGLISH, "onMtuChanged status=%d, mtu=%d", status, mtu));
            int responseStatus;
            // On success the MTU is only reported as 3. On failure the status is 4 and the post
            // packet limit falls to 20 bytes, which is the 23-byte default ATT MTU minus its
            // 3-byte header.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                responseStatus = 3;
            } else {
                responseStatus = 4;
                mSelsariaClient.setPostPackageLengthLimit(20);
            }
            if (jsCallback != null) {
                JSONObject callRespose = new JSONObject();
                callRespose.put("status", responseStatus);
                callRespose.put("msg", "修改mtu值");
                jsCallback.invokeAndKeepAlive(callRespose);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, String.format(Locale.ENGLISH, "onServicesDiscovered status=%d", status));
            int responseStatus;
            // Success sends 6. Failure disconnects and sends 5, the same code onGattPrepared uses
            // when the service is missing, so the page cannot tell these two apart by status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                responseStatus = 6;
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", responseStatus);
                    callRespose.put("msg", "发现服务成功");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            } else {
                responseStatus = 5;
                gatt.disconnect();
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", responseStatus);
                    callRespose.put("msg", "发现服务失败");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            }
        }

        /**
         * Runs once for each characteristic write. Success sends 7. Failure disconnects and sends
         * 8, a code shared with the missing write characteristic case in onGattPrepared.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            int responseStatus;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                responseStatus = 7;
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", responseStatus);
                    callRespose.put("msg", "发现特征成功");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            } else {
                responseStatus = 8;
                gatt.disconnect();
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", responseStatus);
                    callRespose.put("msg", "发现特征失败");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            }
        }
    }

    /**
     * Maps results from the client to JS events. Most results map to a success and failure code
     * pair, and readiness and errors use codes 25 and 24.
     */
    private class SelsariaCallbackMain extends SelsariaCallback {
        @Override
        public void onGattPrepared(SelsariaClient client, BluetoothGatt gatt, BluetoothGattService service,
                                   BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
            int responseStatus;
            // The checks run in order: service, then write characteristic, then notify
            // characteristic. The first one missing disconnects and returns with 5, 8 or 9. The
            // MTU request and status 25 are reached only when all three are present.
            if (service == null) {
                Log.w(TAG, "Discover service failed");
                gatt.disconnect();
                responseStatus = 5;
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", responseStatus);
                    // The message appends the expected UUID constant so the page can show which
                    // service was not found.
                    callRespose.put("msg", "未发现esp服务:" + SelsariaClientImpl.UUID_SERVICE);
                    jsCallback.invokeAndKeepAlive(callRespose);
                } else {
                    Log.d(TAG, "js call is null  1");
                }

                return;
            }
            if (writeChar == null) {
                Log.w(TAG, "Get write characteristic failed");
                gatt.disconnect();
                responseStatus = 8;
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", responseStatus);
                    callRespose.put("msg", "未发现write特征:" + SelsariaClientImpl.UUID_WRITE_CHARACTERISTIC);
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
                return;
            } else if (notifyChar == null) {
                Log.w(TAG, "Get notification characteristic failed");
                gatt.disconnect();
                responseStatus = 9;
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", responseStatus);
                    callRespose.put("msg", "未发现notify特征:" + SelsariaClientImpl.UUID_NOTIFICATION_CHARACTERISTIC);
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
                return;
            }

            // Samsung devices on Android 10 keep the default MTU
            int mtu = 128;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q &&
                    Build.MANUFACTURER.toLowerCase().startsWith("samsung")) {
                mtu = 23;
            }

            // requestMtu returns false when the request could not be started, and then no
            // onMtuChanged follows. The limit is therefore set to 20 here. When it returns true,
            // the outcome arrives later as 3 or 4.
            if (!gatt.requestMtu(mtu)) {
                Log.w(TAG, "Request mtu failed");
                client.setPostPackageLengthLimit(20);
            }
            // Status 25 is sent right after the MTU request is issued and whatever that request
            // returned, so it can reach the page before status 3 or 4.
            if (jsCallback != null) {
                JSONObject callRespose = new JSONObject();
                callRespose.put("status", 25);
                callRespose.put("msg", "准备完成");
                jsCallback.invokeAndKeepAlive(callRespose);
            }
        }

        @Override
        public void onNegotiateSecurityResult(SelsariaClient client, int status) {
            // For all Selsaria result callbacks, 0 means success. Each event maps to a pair of codes,
            // success then failure: 10/11, 12/13, 14/15, 16/17, 18/19, 20/21, 22/23.
            if (status == 0) {
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 10);
                    callRespose.put("msg", "设置加密成功");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 11);
                    callRespose.put("msg", "设置加密失败");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            }
        }

        @Override
        public void onConfigureResult(SelsariaClient client, int status) {
            // Only reports whether the client accepted and sent the configuration. The device's
            // resulting station state is read separately through requestDeviceStatus(), which
            // answers with 14 or 15.
            if (status == 0) {
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 12);
                    callRespose.put("msg", "发送配制数据成功");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 13);
                    callRespose.put("msg", "发送配制数据失败");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            }
        }

        @Override
        public void onDeviceStatusResponse(SelsariaClient client, int status, SelsariaStatusResponse response) {
            // Only the success event carries a nested "data" object. Status 15 has just status and
            // msg, so the page must not read data on failure.
            if (status == 0) {
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 14);
                    JSONObject deviceStatus = new JSONObject();
                    // Field values are passed through exactly as SelsariaStatusResponse returns them,
                    // including the soft-AP and station passwords.
                    deviceStatus.put("mode", response.getOpMode());
                    deviceStatus.put("ap_channel", response.getSoftAPChannel());
                    deviceStatus.put("ap_connectCount", response.getSoftAPConnectionCount());
                    deviceStatus.put("ap_password", response.getSoftAPPassword());
                    deviceStatus.put("ap_security", response.getSoftAPSecurity());
                    deviceStatus.put("sta_ssid", response.getStaSSID());
                    deviceStatus.put("ap_ssid", response.getSoftAPSSID());
                    deviceStatus.put("sta_password", response.getStaPassword());
                    deviceStatus.put("sta_connect_status", response.getStaConnectionStatus());
                    deviceStatus.put("sta_b_ssid", response.getStaBSSID());
                    callRespose.put("data", deviceStatus);
                    callRespose.put("msg", "收到设备状态");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 15);
                    callRespose.put("msg", "未收到设备状态");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            }
        }

        @Override
        public void onDeviceScanResult(SelsariaClient client, int status, List<SelsariaScanResult> results) {
            // Each scan result becomes an object with RSSI, deviceId holding the SSID, and type.
            // An empty results list still sends status 16, with an empty "list" array.
            if (status == 0) {
                StringBuilder msg = new StringBuilder();
                msg.append("Receive device scan result:\n");

                JSONArray resultList = new JSONArray();

                for (SelsariaScanResult scanResult : results) {
                    // The full list is also built into one log line, one result per line, for
                    // debugging.
                    msg.append(scanResult.toString()).append("\n");
                    JSONObject scanResponseData = new JSONObject();
                    scanResponseData.put("RSSI", scanResult.getRssi());
                    scanResponseData.put("deviceId", scanResult.getSsid());
                    scanResponseData.put("type", scanResult.getType());
                    resultList.add(scanResponseData);

                }
                Log.d(TAG, msg.toString());

                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 16);
                    callRespose.put("list", resultList);
                    callRespose.put("msg", "扫描wifi成功");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 17);
                    callRespose.put("msg", "扫描wifi失败");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            }
        }

        @Override
        public void onDeviceVersionResponse(SelsariaClient client, int status, SelsariaVersionResponse response) {
            // The "version" field is whatever SelsariaVersionResponse.toString() produces; no
            // separate fields are extracted.
            if (status == 0) {
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 18);
                    callRespose.put("version", response.toString());
                    callRespose.put("msg", "获取版本信息成功");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 19);
                    callRespose.put("msg", "获取版本信息失败");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            }
        }

        @Override
        public void onPostCustomDataResult(SelsariaClient client, int status, byte[] data) {
            // The bytes are decoded with the platform default charset before the status is
            // checked. Success 20 echoes the decoded text in "data", while failure 21 omits it.
            String dataStr = new String(data);
            if (status == 0) {
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 20);
                    callRespose.put("data", dataStr);
                    callRespose.put("msg", "发送自定义数据成功");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 21);
                    callRespose.put("msg", "发送自定义数据失败");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            }
        }

        @Override
        public void onReceiveCustomData(SelsariaClient client, int status, byte[] data) {
            // Incoming custom bytes are decoded with the platform default charset and passed to
            // the page as the "data" string of status 22.
            if (status == 0) {
                String customStr = new String(data);
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 22);
                    callRespose.put("data", customStr);
                    callRespose.put("msg", "接收自定义数据成功");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            } else {
                if (jsCallback != null) {
                    JSONObject callRespose = new JSONObject();
                    callRespose.put("status", 23);
                    callRespose.put("msg", "接收自定义数据失败");
                    jsCallback.invokeAndKeepAlive(callRespose);
                }
            }
        }

        /**
         * Status 24 has no paired failure code. It passes the client's raw errCode through
         * unchanged and does not disconnect or close anything here.
         */
        @Override
        public void onError(SelsariaClient client, int errCode) {
            if (jsCallback != null) {
                JSONObject callRespose = new JSONObject();
                callRespose.put("status", 24);
                callRespose.put("errorCode", errCode);
                callRespose.put("msg", "其它错误类型");
                jsCallback.invokeAndKeepAlive(callRespose);
            }
        }
    }

}
