// Stand-in for the uni-app host (no Weex runtime here): makes the Activity and the page instance, creates the real
// UniSelsaRiaModal and calls its methods by name as the JS bridge would, grants each permission it asks for and
// hands the result to onRequestPermissionsResult, lets time pass, and prints every callback payload and toast.
// World lines make ESP device stand-ins (EspDevice), their Wi-Fi networks, and switch Bluetooth and location.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import selsaria.espressif.UniSelsaRiaModal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Host {
    public final UniSelsaRiaModal module = new UniSelsaRiaModal();
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final List<String[]> mNetworks = new CopyOnWriteArrayList<>();
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    private ShadowActivity.PermissionsRequest mAnswered;
    private int mToasts;
    private final Set<Integer> mTaken = new HashSet<>();

    public Host() {
        module.mWXSDKInstance = new WXSDKInstance(mActivity);
    }

    /** One line of a calls file: a world line, or METHOD [argument]. */
    public void run(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : null;
        switch (words[0]) {
            case "":
            case "#":
                return;
            case "device":
                String[] device = argument.split("\\s+");
                new EspDevice(device[0], device[1], Integer.parseInt(device[2]), mNetworks);
                break;
            case "wifi":
                mNetworks.add(argument.split("\\s+"));
                break;
            case "bluetooth":
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(argument.equals("on"));
                break;
            case "location":
                shadowOf((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE))
                        .setLocationEnabled(argument.equals("on"));
                break;
            case "wait":
                pass((long) (Double.parseDouble(argument) * 1000));
                break;
            default:
                call(words[0], argument);
                break;
        }
        answerPermissions();
        printToasts();
    }

    /** Calls a @JSMethod (or, as the host's Java side, settingsPut/settingsGet) by name. */
    private void call(String name, String argument) throws Exception {
        for (Method method : UniSelsaRiaModal.class.getMethods()) {
            if (!method.getName().equals(name) || !(method.isAnnotationPresent(JSMethod.class) || name.startsWith("settings"))) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            String[] parts = argument == null ? new String[0]
                    : types.length == 2 && types[1] == Object.class ? argument.split("\\s+", 2) : new String[]{argument};
            Object[] arguments = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String part = i < parts.length ? parts[i] : null;
                if (types[i] == JSCallback.class) {
                    // The real bridge passes the payload to the JS function; here it is only
                    // printed as JSON.
                    arguments[i] = (JSCallback) data -> print(JSON.toJSONString(data));
                } else if (types[i] == JSONObject.class) {
                    arguments[i] = JSON.parseObject(part);
                } else if (types[i] == String.class || part == null) {
                    arguments[i] = part;
                } else {
                    arguments[i] = JSON.parse(part);
                }
            }
            try {
                Object result = method.invoke(module, arguments);
                if (method.getReturnType() != void.class) {
                    print(name + " -> " + JSON.toJSONString(result));
                }
            } catch (InvocationTargetException e) {
                print(name + " threw " + e.getCause());
            }
            return;
        }
        throw new IllegalArgumentException("No such call: " + name);
    }

    private void answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        if (request == null || request == mAnswered) {
            return;
        }
        mAnswered = request;
        // Android would ask the user; this grants every requested permission at once. The
        // zero-filled result array reports PERMISSION_GRANTED, which is 0, for each permission.
        shadowOf(mActivity.getApplication()).grantPermissions(request.requestedPermissions);
        print("granted " + String.join(" ", request.requestedPermissions));
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    private void printToasts() {
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** Lets time pass on the main looper (and so SystemClock) and in real time, for the threads that sleep. */
    public void pass(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Waits up to 15 s for a payload with this status that no earlier call returned, and returns it. */
    public JSONObject await(int status) throws InterruptedException {
        for (int tries = 0; tries < 150; tries++) {
            synchronized (printed) {
                for (int i = 0; i < printed.size(); i++) {
                    String line = printed.get(i);
                    if (line.startsWith("{") && JSON.parseObject(line).getIntValue("status") == status && mTaken.add(i)) {
                        return JSON.parseObject(line);
                    }
                }
            }
            pass(100);
        }
        throw new AssertionError("No status " + status + " in " + printed);
    }
}
