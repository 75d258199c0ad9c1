/*
 * Drives the real UniSelsaRiaModal under Robolectric through Host, feeding it world lines and call
 * lines as a script would, and asserts on the lines Host printed. Scans must ask for location
 * first and Bluetooth second, filter devices by name, drop repeated addresses and sort by signal.
 * stopScan must deliver the final list at once, and scans with Bluetooth or location off must only
 * toast. settingsPut and settingsGet must keep each value type in the esp_settings preferences.
 * Several assertions index into printed, so the order in which grants, payloads and toasts are
 * printed matters.
 */
package selsaria.espressif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UniSelsaRiaModalTest {
    /**
     * JUnit builds a new test instance, and with it a new Host, for every test, so devices,
     * Bluetooth state and printed lines never carry over between tests.
     */
    private final Host host = new Host();

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
    }

    @Test
    public void scanAsksLocationThenBluetoothAndListsFilteredDevicesStrongestFirst() throws Exception {
        // The same address advertises twice at -70 and -72 and must appear once; Other is dropped
        // because its name lacks BLUFI, even though its -30 is the strongest signal.
        run("device BLUFI_A 24:0A:C4:00:00:01 -70", "device BLUFI_A 24:0A:C4:00:00:01 -72",
                "device BLUFI_B 24:0A:C4:00:00:02 -45", "device Other 11:22:33:44:55:66 -30", "bluetooth on",
                "scan {\"filter\": \"BLUFI\"}");
        // The first scan only asks for location; Host grants it and prints the grant, and no
        // payload appears yet.
        assertEquals(List.of("granted android.permission.ACCESS_FINE_LOCATION"), host.printed);
        run("scan {\"filter\": \"BLUFI\"}");
        // The second scan gets past location, asks for Bluetooth, and then prints a status -1
        // payload; subList(1, 3) skips the location grant at index 0.
        assertEquals(List.of("granted android.permission.BLUETOOTH", "{\"status\":-1}"), host.printed.subList(1, 3));
        // await claims each payload only once, so the status 16 payload is consumed here before
        // the status 0 payload that holds the list.
        host.await(16);
        List<Object> ids = host.await(0).getJSONArray("list").stream()
                .map(item -> ((JSONObject) item).getString("deviceId")).collect(Collectors.toList());
        // -45 is stronger than -70, so BLUFI_B's address comes before BLUFI_A's.
        assertEquals(List.of("24:0A:C4:00:00:02", "24:0A:C4:00:00:01"), ids);
    }

    @Test
    public void stopScanSendsTheFinalListAtOnce() throws Exception {
        // The half-second wait lets the scan run before stopScan, which must then send the list as
        // a status 0 payload at once, with no status 16 payload printed on the way.
        run("device BLUFI_A 24:0A:C4:00:00:01 -70", "bluetooth on", "scan {}", "scan {}", "wait 0.5", "stopScan");
        assertEquals(1, host.await(0).getJSONArray("list").size());
        assertTrue(host.printed.stream().noneMatch(line -> line.contains("\"status\":16")));
    }

    @Test
    public void scanToastsWhenBluetoothOrLocationIsOff() throws Exception {
        run("scan {}", "scan {}");
        // Index 2 follows the two permission grants: with the adapter off, the second scan shows
        // the Bluetooth-off toast instead of scanning.
        assertEquals("toast 蓝牙未开启", host.printed.get(2));
        run("bluetooth on", "location off", "scan {}", "location on");
        // With location switched off, the next scan shows the location toast as the fourth printed
        // line; location is switched back on afterwards.
        assertEquals("toast 定位权限未开启", host.printed.get(3));
        // Neither refused scan printed a status -1 payload, so no scan started.
        assertFalse(host.printed.contains("{\"status\":-1}"));
    }

    @Test
    public void settingsKeepEachTypeInEspSettingsOnceAScanHasStarted() throws Exception {
        // The settings are exercised after two scans, by which point both permission requests have
        // been answered.
        run("scan {}", "scan {}");
        UniSelsaRiaModal module = host.module;
        Set<String> set = new TreeSet<>(Arrays.asList("a", "b"));
        Object[] values = {"text", true, 1.5f, 7, 8L, set};
        // Each default has the same type as its value: String, boolean, float, int, long and a
        // string set.
        Object[] defaults = {"", false, 0f, 0, 0L, Collections.emptySet()};
        for (int i = 0; i < values.length; i++) {
            module.settingsPut("key" + i, values[i]);
            assertEquals(values[i], module.settingsGet("key" + i, defaults[i]));
        }
        // Reading the value back through SharedPreferences shows the set really was written to the
        // esp_settings file under key5.
        assertEquals(set, RuntimeEnvironment.getApplication()
                .getSharedPreferences("esp_settings", 0).getStringSet("key5", null));
        // BigDecimal has no SharedPreferences type, so settingsPut must reject it.
        assertThrows(IllegalArgumentException.class, () -> module.settingsPut("key", BigDecimal.ONE));
    }
}
