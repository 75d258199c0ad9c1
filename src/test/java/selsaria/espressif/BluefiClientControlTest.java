/*
 * Exercises SelsariaClient end to end under Robolectric. A Host runs text commands and each test
 * awaits the numbered events it reports, while an EspDevice subclass stands in for the device. The
 * connect helper runs first in every test, and it records every frame the phone writes in written,
 * which the security test then inspects.
 */
package selsaria.espressif;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import host.EspDevice;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluefiClientControlTest {
    private static final String ADDRESS = "24:0A:C4:00:00:01";

    private final Host host = new Host();
    private final List<String[]> networks = List.<String[]>of(new String[]{"HomeAP", "-50", "secret123"});
    private final List<byte[]> written = new CopyOnWriteArrayList<>();
    private EspDevice device;

    /** Connects the module to a device stand-in that also keeps every frame the phone writes. */
    private void connect(boolean answers) throws Exception {
        device = new EspDevice("BLUFI_T", ADDRESS, -40, networks) {
            @Override
            protected void onFrame(byte[] frame) {
                written.add(frame);
                if (answers) {
                    super.onFrame(frame);
                }
            }
        };
        for (String line : new String[]{"bluetooth on", "scan {}", "scan {}", "stopScan", "connect " + ADDRESS}) {
            host.run(line);
        }
        // Waits for each of these events in turn before a test goes on.
        for (int status : new int[]{1, 6, 3, 25}) {
            host.await(status);
        }
    }

    @Test
    public void requestDisconnectClosesTheLinkAndCloseLetsConnectStartAgain() throws Exception {
        connect(true);
        host.run("requestDisconnect");
        host.await(2);
        host.run("close");
        host.run("connect " + ADDRESS);
        // A new connect after close still reaches event 1, because connect does not go through the
        // executor that close shut down.
        host.await(1);
    }

    @Test
    public void negotiateSecurityThenFramesCarryChecksumAndEncryption() throws Exception {
        connect(true);
        host.run("negotiateSecurity");
        host.await(10);
        host.run("postCustomData 你好");
        // The text must come through the negotiated checksum and encryption unchanged.
        assertEquals("你好", host.await(20).getString("data"));
        assertEquals("你好", host.await(22).getString("data"));
        byte[] last = written.get(written.size() - 1);
        // Frame-control bits 0x01 (encryption) and 0x02 (checksum): the custom-data frame written
        // last uses data mode 3 from SECURITY_MODE 0x13.
        assertEquals(0x03, last[1] & 0x03);
    }

    @Test
    public void configureOptionsJoinsOnlyWithTheRightPassword() throws Exception {
        connect(true);
        host.run("configureOptions {\"mode\": 1, \"sta_ssid\": \"HomeAP\", \"sta_password\": \"secret123\"}");
        host.await(12);
        JSONObject data = host.await(14).getJSONObject("data");
        // The right password gives STA state 0.
        assertEquals("HomeAP 0", data.getString("sta_ssid") + " " + data.getIntValue("sta_connect_status"));
        host.run("configureOptions {\"mode\": 3, \"sta_ssid\": \"HomeAP\", \"sta_password\": \"nope\", \"ap_ssid\": \"AP\","
                + " \"ap_password\": \"appw1234\", \"ap_maxCount\": 4, \"ap_seurity\": 3, \"ap_channel\": 6}");
        host.await(12);
        data = host.await(14).getJSONObject("data");
        // With the wrong password the STA state reads 1, while the SoftAP values still come back:
        // opmode 3, SSID AP, channel 6.
        assertEquals("3 1 AP 6", data.getIntValue("mode") + " " + data.getIntValue("sta_connect_status") + " "
                + data.getString("ap_ssid") + " " + data.getIntValue("ap_channel"));
    }

    @Test
    public void requestDeviceStatusReportsTheStaState() throws Exception {
        connect(true);
        host.run("requestDeviceStatus");
        assertEquals(1, host.await(14).getJSONObject("data").getIntValue("sta_connect_status"));
    }

    @Test
    public void requestDeviceVersionReportsMajorDotMinor() throws Exception {
        connect(true);
        host.run("requestDeviceVersion");
        assertEquals("1.4", host.await(18).getString("version"));
    }

    @Test
    public void requestDeviceWifiScanListsTheNetworks() throws Exception {
        connect(true);
        host.run("requestDeviceWifiScan");
        assertEquals("[{\"RSSI\":-50,\"type\":1,\"deviceId\":\"HomeAP\"}]", host.await(16).getString("list"));
    }

    @Test
    public void deviceErrorReportAndFaultyFramesGive24WithTheirCode() throws Exception {
        connect(true);
        host.run("configureOptions {\"mode\": 2, \"ap_maxCount\": 4, \"ap_channel\": 15}");
        assertEquals(7, host.await(24).getIntValue("errorCode"));
        // The device has sent one frame (the report): the next is sequence 1; a wrong checksum, then a wrong sequence.
        device.sendFrame(new byte[]{0x4D, 0x06, 0x01, 0x01, 0x41, 0x00, 0x00});
        // In the frame just sent, 0x4D is DATA_CUSTOM (0x13 << 2 | 1) and 0x06 is device direction
        // 0x04 plus checksum 0x02. Its CRC bytes 0x0000 do not match the payload 0x41, so the code
        // is ERROR_CHECKSUM.
        assertEquals(1, host.await(24).getIntValue("errorCode"));
        // No checksum this time. The failed frame still moved the expected sequence to 1 + 1, so
        // sequence 9 against 2 gives ERROR_SEQUENCE.
        device.sendFrame(new byte[]{0x4D, 0x04, 0x09, 0x01, 0x41});
        assertEquals(0, host.await(24).getIntValue("errorCode"));
    }

    @Test
    public void negotiateSecurityFailsWhenTheDeviceNeverAnswers() throws Exception {
        connect(false);
        host.run("negotiateSecurity");
        // No key comes back within TIMEOUT_SECONDS, so negotiate returns false and
        // onNegotiateSecurityResult gets status 1.
        host.await(11);
    }
}
