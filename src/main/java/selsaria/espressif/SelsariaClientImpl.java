/*
 * Drives one device over GATT. Public calls queue work on a single-thread executor. post packs a
 * message into frames through the Framer and writes them one at a time, blocking on mWriteResults
 * until GattCallback.onCharacteristicWrite offers that write's outcome. Notifications come in
 * through onCharacteristicChanged; receive reassembles and checks them with the same Framer and
 * dispatches them by frame type, except a negotiation key, which goes to mDeviceKeys for
 * negotiate. connect and service discovery must finish, setting mGatt and mWriteChar, before any
 * request can be written.
 */
package selsaria.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import selsaria.espressif.params.SelsariaConfigureParams;
import selsaria.espressif.response.SelsariaScanResult;
import selsaria.espressif.response.SelsariaStatusResponse;
import selsaria.espressif.response.SelsariaVersionResponse;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Speaks the Selsaria protocol to one ESP device over GATT: frames, fragments, checksum, encryption and the key
 * negotiation. Requests run one after another on a thread of their own; each frame is written only after the
 * previous write is reported.
 */
public class SelsariaClientImpl {
    private static final String TAG = "SelsariaClientImpl";

    public static final UUID UUID_SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_WRITE_CHARACTERISTIC = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION_CHARACTERISTIC = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Frame types: (subtype << 2) | kind, kind 0 for control and 1 for data.
    public static final int CTRL_SECURITY_MODE = 0x01 << 2;
    public static final int CTRL_OPMODE = 0x02 << 2;
    public static final int CTRL_CONNECT_AP = 0x03 << 2;
    public static final int CTRL_WIFI_STATUS = 0x05 << 2;
    public static final int CTRL_VERSION = 0x07 << 2;
    public static final int CTRL_CLOSE_CONNECTION = 0x08 << 2;
    public static final int CTRL_WIFI_LIST = 0x09 << 2;
    public static final int DATA_NEGOTIATION = 0x00 << 2 | 1;
    public static final int DATA_STA_BSSID = 0x01 << 2 | 1;
    public static final int DATA_STA_SSID = 0x02 << 2 | 1;
    public static final int DATA_STA_PASSWORD = 0x03 << 2 | 1;
    public static final int DATA_SOFTAP_SSID = 0x04 << 2 | 1;
    public static final int DATA_SOFTAP_PASSWORD = 0x05 << 2 | 1;
    public static final int DATA_SOFTAP_MAX_CONNECTION = 0x06 << 2 | 1;
    public static final int DATA_SOFTAP_SECURITY = 0x07 << 2 | 1;
    public static final int DATA_SOFTAP_CHANNEL = 0x08 << 2 | 1;
    public static final int DATA_WIFI_STATE = 0x0F << 2 | 1;
    public static final int DATA_VERSION = 0x10 << 2 | 1;
    public static final int DATA_WIFI_LIST = 0x11 << 2 | 1;
    public static final int DATA_ERROR = 0x12 << 2 | 1;
    /**
     * For example, DATA_CUSTOM is 0x13 << 2 | 1 = 0x4D.
     */
    public static final int DATA_CUSTOM = 0x13 << 2 | 1;

    /**
     * Codes that onError gets for faults unpack finds; the device's own error reports carry their
     * code in the DATA_ERROR payload instead.
     */
    public static final int ERROR_SEQUENCE = 0x00;
    public static final int ERROR_CHECKSUM = 0x01;
    public static final int ERROR_DECRYPT = 0x02;

    /**
     * Sent after a successful negotiation: control frames get a checksum, data frames a checksum and encryption.
     */
    private static final int SECURITY_MODE = 0x13;
    /**
     * The 1024-bit MODP group of RFC 2409 (Oakley group 2).
     */
    private static final BigInteger DH_P = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
            + "29024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
            + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381"
            + "FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger DH_G = BigInteger.valueOf(2);
    /**
     * How long post waits for each write report, and how long negotiate waits for the device's
     * key.
     */
    private static final long TIMEOUT_SECONDS = 10;

    private final SelsariaClient mClient;
    private final Context mContext;
    private final BluetoothDevice mDevice;
    /**
     * One thread, so requests never overlap: a configure's frames are never interleaved with
     * another request's, and the blocking waits in post and negotiate hold up only the requests
     * queued after them.
     */
    private final ExecutorService mRequests = Executors.newSingleThreadExecutor();
    /**
     * Filled by onCharacteristicWrite on the GATT callback thread and drained by post on the
     * request thread.
     */
    private final BlockingQueue<Boolean> mWriteResults = new LinkedBlockingQueue<>();
    /**
     * Device public keys from DATA_NEGOTIATION notifications, passed from receive to negotiate.
     */
    private final BlockingQueue<byte[]> mDeviceKeys = new LinkedBlockingQueue<>();
    /**
     * No-op defaults, so events dispatched before a setter runs go nowhere instead of to null.
     */
    private volatile BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
    };
    private volatile SelsariaCallback mSelsariaCallback = new SelsariaCallback() {
    };
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCharacteristic mWriteChar;
    /**
     * Replaced by a fresh Framer on every connection, which drops the key, the security mode, both
     * sequence counters and any partial message.
     */
    private volatile Framer mFramer = new Framer(false);
    /**
     * 20 is the default ATT MTU of 23 less its 3 header bytes; onMtuChanged raises it.
     */
    private volatile int mPackageLengthLimit = 20;

    SelsariaClientImpl(SelsariaClient client, Context context, BluetoothDevice device) {
        mClient = client;
        mContext = context;
        mDevice = device;
    }

    void setGattCallback(BluetoothGattCallback callback) {
        mGattCallback = callback;
    }

    void setSelsariaCallback(SelsariaCallback callback) {
        mSelsariaCallback = callback;
    }

    void setPostPackageLengthLimit(int limit) {
        mPackageLengthLimit = limit;
    }

    void connect() {
        // The returned handle is kept for post and close; GattCallback carries on with discovery,
        // notification setup and onGattPrepared.
        mGatt = mDevice.connectGatt(mContext, false, new GattCallback());
    }

    void close() {
        // shutdownNow interrupts a request blocked in a poll, which then returns false; the
        // executor accepts no further work, but connect does not use it.
        mRequests.shutdownNow();
        if (mGatt != null) {
            mGatt.close();
        }
    }

    void requestCloseConnection() {
        // No failure callback: nothing is reported whatever the outcome.
        request(CTRL_CLOSE_CONNECTION, new byte[0], () -> {
        });
    }

    void requestDeviceStatus() {
        // Status 1 only when the request cannot be written; a successful answer arrives later in
        // receive as DATA_WIFI_STATE.
        request(CTRL_WIFI_STATUS, new byte[0], () -> mSelsariaCallback.onDeviceStatusResponse(mClient, 1, null));
    }

    void requestDeviceVersion() {
        request(CTRL_VERSION, new byte[0], () -> mSelsariaCallback.onDeviceVersionResponse(mClient, 1, null));
    }

    void requestDeviceWifiScan() {
        // Failure reports an empty list rather than null.
        request(CTRL_WIFI_LIST, new byte[0], () -> mSelsariaCallback.onDeviceScanResult(mClient, 1, new ArrayList<>()));
    }

    void postCustomData(byte[] data) {
        // Reports the outcome of writing, not a reply; any answer from the device arrives as
        // DATA_CUSTOM through onReceiveCustomData.
        mRequests.execute(() -> mSelsariaCallback.onPostCustomDataResult(mClient, post(DATA_CUSTOM, data) ? 0 : 1, data));
    }

    void negotiateSecurity() {
        // Runs on the request thread, so negotiate's waits hold up only the requests behind it.
        mRequests.execute(() -> mSelsariaCallback.onNegotiateSecurityResult(mClient, negotiate() ? 0 : 1));
    }

    void configure(SelsariaConfigureParams params) {
        // Each post runs only while ok is still true, because && stops at the first failed write.
        // The order is opmode, the STA values, the SoftAP values and CTRL_CONNECT_AP last. For
        // opMode 3 with a BSSID that makes ten messages; any opMode other than 1 to 3 sends the
        // opmode alone.
        mRequests.execute(() -> {
            int opMode = params.getOpMode();
            boolean sta = opMode == 1 || opMode == 3;
            // The (byte) cast keeps only the low 8 bits; the same holds for the three SoftAP
            // numbers below.
            boolean ok = post(CTRL_OPMODE, new byte[]{(byte) opMode});
            if (sta) {
                // A null or empty BSSID is left out rather than sent empty.
                if (!TextUtils.isEmpty(params.getStaBSSID())) {
                    ok = ok && post(DATA_STA_BSSID, bytes(params.getStaBSSID()));
                }
                // The SSID goes as the raw bytes it was given; the password goes through bytes().
                ok = ok && post(DATA_STA_SSID, params.getStaSSIDBytes())
                        && post(DATA_STA_PASSWORD, bytes(params.getStaPassword()));
            }
            if (opMode == 2 || opMode == 3) {
                ok = ok && post(DATA_SOFTAP_SSID, bytes(params.getSoftAPSSID()))
                        && post(DATA_SOFTAP_PASSWORD, bytes(params.getSoftAPPassword()))
                        && post(DATA_SOFTAP_MAX_CONNECTION, new byte[]{(byte) params.getSoftAPMaxConnection()})
                        && post(DATA_SOFTAP_SECURITY, new byte[]{(byte) params.getSoftAPSecurity()})
                        && post(DATA_SOFTAP_CHANNEL, new byte[]{(byte) params.getSoftAPChannel()});
            }
            if (sta) {
                // Only in STA modes, and always as the last message, after any SoftAP values.
                ok = ok && post(CTRL_CONNECT_AP, new byte[0]);
            }
            // ok means every frame was written, not that the device joined.
            mSelsariaCallback.onConfigureResult(mClient, ok ? 0 : 1);
        });
    }

    private static byte[] bytes(String text) {
        // Null becomes a zero-length payload. String.getBytes uses the default charset, which is
        // UTF-8 on Android.
        return text == null ? new byte[0] : text.getBytes();
    }

    /**
     * Sends a request whose answer, if any, comes as a notification; onFailure runs when it cannot be written.
     */
    private void request(int type, byte[] data, Runnable onFailure) {
        mRequests.execute(() -> {
            if (!post(type, data)) {
                onFailure.run();
            }
        });
    }

    /**
     * Writes one message, fragmented as needed, waiting for each write to be reported. False when a write fails.
     */
    private boolean post(int type, byte[] data) {
        // Before connect and discovery, mGatt or mWriteChar is null; the NullPointerException
        // lands in the catch and the post returns false. An interrupt during poll also returns
        // false.
        try {
            // All frames are packed up front with the current security mode and limit, so a change
            // made mid-message applies from the next post.
            for (byte[] frame : mFramer.pack(type, data, mPackageLengthLimit)) {
                // Drops any result left by an earlier write that timed out, so the poll below sees
                // this write's report.
                mWriteResults.clear();
                mWriteChar.setValue(frame);
                // Fails at once when the stack refuses the write. Otherwise it waits up to
                // TIMEOUT_SECONDS, and a missing or false report fails the whole message, leaving
                // its later frames unsent.
                if (!mGatt.writeCharacteristic(mWriteChar)
                        || !Boolean.TRUE.equals(mWriteResults.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "post failed", e);
            return false;
        }
    }

    private boolean negotiate() {
        // A random exponent below 2^1023, one bit shorter than p, so it is always less than p.
        BigInteger privateKey = new BigInteger(DH_P.bitLength() - 1, new SecureRandom());
        // The block is a byte 1, then p, g and g^x mod p, each as a two-byte big-endian length and
        // its unsigned bytes. p takes 128 bytes and g one, so with a 128-byte public key the block
        // is 1 + 130 + 3 + 130 = 264 bytes.
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(1);
        for (BigInteger number : new BigInteger[]{DH_P, DH_G, DH_G.modPow(privateKey, DH_P)}) {
            byte[] value = toBytes(number);
            block.write(value.length >> 8);
            block.write(value.length);
            block.write(value, 0, value.length);
        }
        // The length leaves out the leading byte: 263 in that example, sent first as [0, 0x01,
        // 0x07] to announce the size of the block that follows.
        int length = block.size() - 1;
        // Cleared before sending, so a key left from an earlier attempt is not taken as this one's
        // answer.
        mDeviceKeys.clear();
        if (!post(DATA_NEGOTIATION, new byte[]{0, (byte) (length >> 8), (byte) length})
                || !post(DATA_NEGOTIATION, block.toByteArray())) {
            return false;
        }
        try {
            // receive offers the device's key here. Null after the timeout becomes 0, which the
            // range check below rejects.
            byte[] key = mDeviceKeys.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            BigInteger deviceKey = new BigInteger(1, key == null ? new byte[0] : key);
            // Accepts only 1 < key < p - 1, so 0, 1 and p - 1 are refused before a secret is
            // derived.
            if (deviceKey.compareTo(BigInteger.ONE) <= 0 || deviceKey.compareTo(DH_P.subtract(BigInteger.ONE)) >= 0) {
                return false;
            }
            // (device key)^x mod p is the shared secret, and the Framer derives the AES key from
            // it; from now on, encrypted frames from the device can be decrypted.
            mFramer.setSecret(deviceKey.modPow(privateKey, DH_P));
        } catch (InterruptedException e) {
            return false;
        }
        // This frame still goes out under the previous security mode, because the mode changes
        // only after it is written; a failed write leaves the key set but the mode unchanged.
        if (!post(CTRL_SECURITY_MODE, new byte[]{SECURITY_MODE})) {
            return false;
        }
        mFramer.setSecurityMode(SECURITY_MODE);
        return true;
    }

    /**
     * Runs on the GATT callback thread. The callback is read once, so each frame goes to one
     * SelsariaCallback even if another is set meanwhile.
     */
    private void receive(byte[] frame) {
        SelsariaCallback callback = mSelsariaCallback;
        byte[] data;
        try {
            // A faulty frame goes to onError with its FrameException code and no further.
            data = mFramer.unpack(frame);
        } catch (FrameException e) {
            callback.onError(mClient, e.code);
            return;
        }
        // Null means a fragment of a longer message; nothing is dispatched until its last fragment
        // arrives.
        if (data == null) {
            return;
        }
        // Dispatches on the type of the frame that completed the message.
        switch (frame[0] & 0xFF) {
            case DATA_NEGOTIATION:
                // Not a callback: the key is handed to the negotiate waiting on the request
                // thread.
                mDeviceKeys.offer(data);
                break;
            case DATA_WIFI_STATE:
                callback.onDeviceStatusResponse(mClient, 0, new SelsariaStatusResponse(data));
                break;
            case DATA_VERSION:
                // The payload is [major, minor], read unsigned: the bytes 1 and 4 give 1.4.
                callback.onDeviceVersionResponse(mClient, 0, new SelsariaVersionResponse(data[0] & 0xFF, data[1] & 0xFF));
                break;
            case DATA_WIFI_LIST:
                List<SelsariaScanResult> results = new ArrayList<>();
                // Entries: [length, rssi, ssid...], length counting the RSSI byte and the SSID.
                for (int i = 0; i + 1 < data.length; i += 1 + (data[i] & 0xFF)) {
                    // Example: [7, 0xCE, H, o, m, e, A, P] gives one entry, SSID HomeAP with RSSI
                    // -50 (0xCE as a signed byte); i then becomes 8 and the loop ends. The length
                    // is clamped to the bytes left, so a last entry that claims too much is cut
                    // short.
                    int length = Math.min(data[i] & 0xFF, data.length - i - 1);
                    results.add(new SelsariaScanResult(SelsariaScanResult.TYPE_WIFI,
                            new String(data, i + 2, length - 1), data[i + 1]));
                }
                callback.onDeviceScanResult(mClient, 0, results);
                break;
            case DATA_ERROR:
                // The device's code, its first payload byte read unsigned, reaches onError like
                // the FrameException codes do.
                callback.onError(mClient, data[0] & 0xFF);
                break;
            case DATA_CUSTOM:
                callback.onReceiveCustomData(mClient, 0, data);
                break;
            default:
                // Other types, control frames included, are only logged.
                Log.w(TAG, "Unhandled frame type " + (frame[0] & 0xFF));
                break;
        }
    }

    /**
     * Forwards every event to mGattCallback first, then acts on it for the protocol.
     */
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mGattCallback.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // Both sides number their frames from 0 again on every new connection.
                mFramer = new Framer(false);
                // Discovery starts only after a successful connect; onServicesDiscovered carries
                // the setup on.
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mGattCallback.onServicesDiscovered(gatt, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            // Each lookup gives null when its parent is missing, and those nulls are what
            // onGattPrepared receives.
            BluetoothGattService service = gatt.getService(UUID_SERVICE);
            mWriteChar = service == null ? null : service.getCharacteristic(UUID_WRITE_CHARACTERISTIC);
            BluetoothGattCharacteristic notifyChar = service == null ? null
                    : service.getCharacteristic(UUID_NOTIFICATION_CHARACTERISTIC);
            BluetoothGattDescriptor descriptor = notifyChar == null ? null
                    : notifyChar.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR);
            // Notifications need both the local setCharacteristicNotification and the write of the
            // client configuration descriptor to the device.
            if (mWriteChar != null && descriptor != null && gatt.setCharacteristicNotification(notifyChar, true)) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Prepared is reported once the device has taken the descriptor write.
                if (gatt.writeDescriptor(descriptor)) {
                    return;
                }
            }
            // Reached when something is missing or either call fails, so onGattPrepared still
            // fires once, with the nulls.
            mSelsariaCallback.onGattPrepared(mClient, gatt, service, mWriteChar, notifyChar);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mGattCallback.onDescriptorWrite(gatt, descriptor, status);
            // Reports prepared for any status of the descriptor write, taking the service from the
            // notify characteristic.
            BluetoothGattCharacteristic notifyChar = descriptor.getCharacteristic();
            mSelsariaCallback.onGattPrepared(mClient, gatt, notifyChar.getService(), mWriteChar, notifyChar);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // An ATT write spends 3 bytes on opcode and handle, so an MTU of 185 allows frames
                // of 182 bytes.
                mPackageLengthLimit = mtu - 3;
            }
            mGattCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mGattCallback.onCharacteristicWrite(gatt, characteristic, status);
            // Wakes the post waiting in mWriteResults.poll; only true counts as success.
            mWriteResults.offer(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mGattCallback.onCharacteristicChanged(gatt, characteristic);
            // Only the notify characteristic carries frames; other notifications are only
            // forwarded.
            if (UUID_NOTIFICATION_CHARACTERISTIC.equals(characteristic.getUuid())) {
                receive(characteristic.getValue());
            }
        }
    }

    /**
     * A number as big-endian unsigned bytes, without a leading zero byte.
     */
    public static byte[] toBytes(BigInteger number) {
        byte[] bytes = number.toByteArray();
        // toByteArray adds a zero byte when the top bit is set: 255 gives [0x00, 0xFF], returned
        // as [0xFF]. Zero stays [0x00].
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /**
     * CRC-16/XMODEM: poly 0x1021, init 0, no reflection, no final xor.
     */
    public static int crc16(byte[] bytes) {
        int crc = 0;
        // For the single byte 0x01, crc becomes 0x0100; seven shifts reach 0x8000, the eighth
        // gives 0x10000 ^ 0x1021, and the mask leaves 0x1021.
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        // Bits above 15 pile up in the loop but never move back down into the bit-15 test, so one
        // mask at the end is enough.
        return crc & 0xFFFF;
    }

    /**
     * A fault found in a received frame, with the protocol's error code.
     */
    public static class FrameException extends Exception {
        /**
         * One of ERROR_SEQUENCE, ERROR_CHECKSUM or ERROR_DECRYPT.
         */
        public final int code;

        FrameException(int code) {
            super("Selsaria frame error " + code);
            this.code = code;
        }
    }

    /**
     * One side's framing for one GATT connection: sequence numbers, security mode, key and the fragments of the
     * message being received. The device stand-in uses it too, with the device-to-phone direction bit.
     */
    public static class Framer {
        /**
         * 0x04 in the frame control of frames the device sends to the phone, 0 in the phone's own
         * frames.
         */
        private final int mDirection;
        /**
         * The payload of the fragments received so far of an unfinished message.
         */
        private final ByteArrayOutputStream mContent = new ByteArrayOutputStream();
        /**
         * Counts frames sent; only its low 8 bits go out, so the numbers on the wire wrap from 255
         * to 0.
         */
        private int mSendSequence;
        /**
         * The sequence the next received frame must carry, always the last received one plus 1.
         */
        private int mReceiveSequence;
        /**
         * Set by negotiate on the request thread and read by unpack on the GATT callback thread.
         */
        private volatile int mSecurityMode;
        private volatile byte[] mKey;

        public Framer(boolean toPhone) {
            mDirection = toPhone ? 0x04 : 0;
        }

        /**
         * High nibble for control frames, low nibble for data frames; in each 0x1 checksum, 0x2 encryption.
         */
        public void setSecurityMode(int mode) {
            mSecurityMode = mode;
        }

        /**
         * The AES key is the MD5 of the DH shared secret.
         */
        public void setSecret(BigInteger secret) {
            try {
                mKey = MessageDigest.getInstance("MD5").digest(toBytes(secret));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The frames of one message, none longer than limit bytes, in the current security mode.
         */
        public synchronized List<byte[]> pack(int type, byte[] data, int limit) {
            // Control frames (type & 3 == 0) take the high nibble and data frames the low one.
            // With 0x13, control frames get a checksum only and data frames get a checksum and
            // encryption.
            int mode = (type & 3) == 0 ? mSecurityMode >> 4 : mSecurityMode & 0x0F;
            // Frame-control bit 0x01 marks encryption and 0x02 a checksum, the reverse of the mode
            // nibble's bits; a phone data frame in mode 3 gets 0x03.
            int frameControl = mDirection | (mode & 1) << 1 | (mode & 2) >> 1;
            // The payload room left after the 4-byte header and, when there is a checksum, its 2
            // CRC bytes.
            int room = limit - ((frameControl & 0x02) != 0 ? 6 : 4);
            List<byte[]> frames = new ArrayList<>();
            int offset = 0;
            // A do-while, so an empty message still yields one frame of length 0.
            do {
                int left = data.length - offset;
                boolean more = left > room;
                // Every fragment but the last carries room - 2 message bytes after a two-byte
                // total, low byte first, of the bytes left from this fragment on. With limit 20
                // and no checksum, room is 16, so 40 bytes go as 14, 14 and 12; the first two
                // carry totals 40 and 26 and the fragment bit 0x10.
                int length = more ? room - 2 : left;
                ByteArrayOutputStream plain = new ByteArrayOutputStream();
                if (more) {
                    plain.write(left);
                    plain.write(left >> 8);
                }
                plain.write(data, offset, length);
                offset += length;
                frames.add(frame(type, more ? frameControl | 0x10 : frameControl, plain.toByteArray()));
            } while (offset < data.length);
            return frames;
        }

        private byte[] frame(int type, int frameControl, byte[] plain) {
            // Every frame, fragment or whole, takes the next sequence number.
            int sequence = mSendSequence++ & 0xFF;
            // CFB without padding keeps the length, so the length byte fits both the plain and the
            // encrypted form; the checksum below covers the plaintext.
            byte[] data = (frameControl & 0x01) != 0 ? crypt(Cipher.ENCRYPT_MODE, sequence, plain) : plain;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(type);
            out.write(frameControl);
            out.write(sequence);
            out.write(data.length);
            out.write(data, 0, data.length);
            if ((frameControl & 0x02) != 0) {
                int crc = checksum(sequence, plain);
                // The CRC is written low byte first, which is how unpack reads it.
                out.write(crc);
                out.write(crc >> 8);
            }
            return out.toByteArray();
        }

        /**
         * Checks and decrypts one frame; returns the whole message once its last fragment is in, else null.
         */
        public synchronized byte[] unpack(byte[] frame) throws FrameException {
            // The bits are those pack sets: 0x01 encrypted, 0x02 checksum, 0x10 more fragments
            // follow.
            int frameControl = frame[1];
            int sequence = frame[2] & 0xFF;
            int expected = mReceiveSequence & 0xFF;
            // Set before the check, so after a mismatch the expected number follows the frame just
            // seen: sequence 9 when 2 was expected makes 10 the next expected.
            mReceiveSequence = sequence + 1;
            if (sequence != expected) {
                throw new FrameException(ERROR_SEQUENCE);
            }
            int length = frame[3] & 0xFF;
            byte[] data = Arrays.copyOfRange(frame, 4, 4 + length);
            if ((frameControl & 0x01) != 0) {
                try {
                    // A runtime failure in the cipher, such as no key having been set, is reported
                    // as ERROR_DECRYPT.
                    data = crypt(Cipher.DECRYPT_MODE, sequence, data);
                } catch (RuntimeException e) {
                    throw new FrameException(ERROR_DECRYPT);
                }
            }
            // The checksum is checked on the decrypted data, matching pack, which computes it on
            // the plaintext.
            if ((frameControl & 0x02) != 0
                    && checksum(sequence, data) != ((frame[4 + length] & 0xFF) | (frame[5 + length] & 0xFF) << 8)) {
                throw new FrameException(ERROR_CHECKSUM);
            }
            boolean more = (frameControl & 0x10) != 0;
            // A non-last fragment's first two bytes are the total and are dropped; only the
            // message bytes join mContent.
            mContent.write(data, more ? 2 : 0, more ? length - 2 : length);
            if (more) {
                return null;
            }
            byte[] content = mContent.toByteArray();
            // Reset so the next message starts empty.
            mContent.reset();
            return content;
        }

        private static int checksum(int sequence, byte[] plain) {
            // The CRC input is the sequence byte, the plaintext length byte, then the plaintext.
            byte[] bytes = new byte[plain.length + 2];
            bytes[0] = (byte) sequence;
            bytes[1] = (byte) plain.length;
            System.arraycopy(plain, 0, bytes, 2, plain.length);
            return crc16(bytes);
        }

        /**
         * AES-128/CFB of the data field; the IV is the frame's sequence followed by zeros.
         */
        private byte[] crypt(int mode, int sequence, byte[] data) {
            // The IV is the sequence in its first byte and zeros after it, so each frame number
            // gets its own IV; encryption and decryption share this method and differ only in
            // mode.
            byte[] iv = new byte[16];
            iv[0] = (byte) sequence;
            try {
                Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
                cipher.init(mode, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(iv));
                return cipher.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
