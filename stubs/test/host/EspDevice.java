// Stand-in for an ESP device (no such radio or hardware here): advertises its name, address and RSSI through
// Robolectric's Bluetooth shadows, accepts the GATT connection and runs the device side of shared/PROTOCOL.md
// from its own thread, as a radio does. It reuses the client's frame and crypto code (SelsariaClientImpl.Framer).
package host;

import static org.robolectric.Shadows.shadowOf;
import static selsaria.espressif.SelsariaClientImpl.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothGatt;

import selsaria.espressif.SelsariaClientImpl;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EspDevice {
    private static final byte[] VERSION = {1, 4};
    private static final byte ERROR_DH_PARAM = 0x06;
    private static final byte ERROR_READ_PARAM = 0x07;
    private static final long JOIN_MILLIS = 500;

    private final String mAddress;
    /** The networks around it: SSID, RSSI, password (none for an open one). */
    private final List<String[]> mNetworks;
    private final ScheduledExecutorService mRadio = Executors.newSingleThreadScheduledExecutor();
    /** What the phone has set, by data subtype (STA BSSID 0x01 to SoftAP channel 0x08). */
    private final Map<Integer, byte[]> mValues = new TreeMap<>();
    private int mOpMode;
    private int mStaState = 1;
    private volatile int mLimit;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mPhone;
    private BluetoothGattCharacteristic mNotify;
    private SelsariaClientImpl.Framer mFramer;

    public EspDevice(String name, String address, int rssi, List<String[]> networks) {
        mAddress = address;
        mNetworks = networks;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // A legacy connectable advert on LE 1M, no secondary PHY, SID, TX power or periodic interval.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, 0x11, 1, 0, 0xFF, 127, rssi, 0, null, 0));
    }

    /** A new GATT connection: offers the service and stands between the phone's stack and its callback. */
    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID_WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID_NOTIFICATION_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID_NOTIFICATION_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        mGatt = gatt;
        mPhone = shadow.getGattCallback();
        mNotify = notify;
        mFramer = new SelsariaClientImpl.Framer(true);
        mLimit = 20;
        shadow.setGattCallback(new Air());
        mRadio.execute(() -> shadow.notifyConnection(mAddress));
    }

    /** One frame the phone wrote, on the radio thread. */
    protected void onFrame(byte[] frame) {
        byte[] data;
        try {
            data = mFramer.unpack(frame);
        } catch (SelsariaClientImpl.FrameException e) {
            send(DATA_ERROR, new byte[]{(byte) e.code});
            return;
        }
        if (data == null) {
            return;
        }
        int type = frame[0] & 0xFF;
        switch (type) {
            case CTRL_SECURITY_MODE:
                mFramer.setSecurityMode(data[0]);
                break;
            case CTRL_OPMODE:
                mOpMode = data[0];
                break;
            case CTRL_CONNECT_AP:
                // A real ESP device tries to join the access point over Wi-Fi. Here join only
                // compares the stored SSID and password with the given network list after 500 ms.
                mRadio.schedule(this::join, JOIN_MILLIS, TimeUnit.MILLISECONDS);
                break;
            case CTRL_WIFI_STATUS:
                report();
                break;
            case CTRL_VERSION:
                send(DATA_VERSION, VERSION);
                break;
            case CTRL_CLOSE_CONNECTION:
                shadowOf(mGatt).notifyDisconnection(mAddress);
                break;
            // ESP-IDF's BluFi hands a list request to the application, which scans Wi-Fi and
            // replies. This code instead replays the fixed network list, using each network's
            // given RSSI.
            case CTRL_WIFI_LIST:
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (String[] network : mNetworks) {
                    byte[] ssid = network[0].getBytes();
                    list.write(ssid.length + 1);
                    list.write(Integer.parseInt(network[1]));
                    list.write(ssid, 0, ssid.length);
                }
                send(DATA_WIFI_LIST, list.toByteArray());
                break;
            case DATA_NEGOTIATION:
                negotiate(data);
                break;
            // ESP-IDF's BluFi passes custom data to the application as an event and sends nothing
            // back on its own; this code echoes the data to the phone.
            case DATA_CUSTOM:
                send(DATA_CUSTOM, data);
                break;
            case DATA_SOFTAP_MAX_CONNECTION:
            case DATA_SOFTAP_CHANNEL:
                int max = type == DATA_SOFTAP_MAX_CONNECTION ? 4 : 14;
                if (data.length != 1 || data[0] < 1 || data[0] > max) {
                    send(DATA_ERROR, new byte[]{ERROR_READ_PARAM});
                    break;
                }
                mValues.put(type >> 2, data);
                break;
            default:
                if ((type & 3) == 1 && type >> 2 <= 0x08) {
                    mValues.put(type >> 2, data);
                }
                break;
        }
    }

    /** [0x00, length] announces the parameters; [0x01, p, g, phone's key] carries them. */
    private void negotiate(byte[] data) {
        if (data[0] != 1) {
            return;
        }
        try {
            ByteBuffer block = ByteBuffer.wrap(data, 1, data.length - 1);
            BigInteger p = number(block);
            BigInteger g = number(block);
            BigInteger phoneKey = number(block);
            BigInteger privateKey = new BigInteger(p.bitLength() - 1, new SecureRandom());
            send(DATA_NEGOTIATION, SelsariaClientImpl.toBytes(g.modPow(privateKey, p)));
            mFramer.setSecret(phoneKey.modPow(privateKey, p));
        } catch (RuntimeException e) {
            send(DATA_ERROR, new byte[]{ERROR_DH_PARAM});
        }
    }

    private static BigInteger number(ByteBuffer block) {
        byte[] value = new byte[block.getShort() & 0xFFFF];
        block.get(value);
        return new BigInteger(1, value);
    }

    /** Joins when the STA SSID is one of its networks and the password matches, then reports. */
    private void join() {
        String ssid = new String(mValues.getOrDefault(0x02, new byte[0]));
        String password = new String(mValues.getOrDefault(0x03, new byte[0]));
        boolean joined = (mOpMode & 1) != 0 && mNetworks.stream()
                .anyMatch(n -> n[0].equals(ssid) && (n.length > 2 ? n[2] : "").equals(password));
        mStaState = joined ? 0 : 1;
        report();
    }

    private void report() {
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        report.write(mOpMode);
        report.write(mStaState);
        report.write(0);
        for (Map.Entry<Integer, byte[]> entry : mValues.entrySet()) {
            report.write(entry.getKey());
            report.write(entry.getValue().length);
            report.write(entry.getValue(), 0, entry.getValue().length);
        }
        send(DATA_WIFI_STATE, report.toByteArray());
    }

    private void send(int type, byte[] data) {
        for (byte[] frame : mFramer.pack(type, data, mLimit)) {
            sendFrame(frame);
        }
    }

    /** Notifies one frame to the phone, as the radio would. */
    public void sendFrame(byte[] frame) {
        mNotify.setValue(frame);
        mPhone.onCharacteristicChanged(mGatt, mNotify, frame);
    }

    /** What the phone's stack calls back: the device sees each write and the MTU, and the phone gets every event. */
    private class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mPhone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mPhone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mLimit = mtu - 3;
            }
            mPhone.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            mRadio.execute(() -> onFrame(frame));
            mPhone.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
