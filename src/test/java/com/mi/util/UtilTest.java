/*
 * Robolectric tests of three behaviours: the carrier code DeviceUtil derives from a phone number,
 * the device id it builds from the Wi-Fi MAC or else from a saved file, and HandlerMessenger's
 * save, read and parse of bindings. setMac fakes the MAC before each device-id step.
 */
package com.mi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void carrierTypeByPrefix() {
        // Eleven-digit numbers map by prefix: 138 and 134 give 1, 130 gives 2, 189 gives 3. A
        // leading 0 or +86 is accepted in front of them. An unknown prefix such as 199, or 7 or 12
        // digits, gives -1.
        assertEquals(1, DeviceUtil.getCarrierType("13800138000"));
        assertEquals(1, DeviceUtil.getCarrierType("13451234567"));
        assertEquals(2, DeviceUtil.getCarrierType("013012345678"));
        assertEquals(1, DeviceUtil.getCarrierType("+8613800138000"));
        assertEquals(3, DeviceUtil.getCarrierType("18912345678"));
        assertEquals(-1, DeviceUtil.getCarrierType("19912345678"));
        assertEquals(-1, DeviceUtil.getCarrierType("1381234"));
        assertEquals(-1, DeviceUtil.getCarrierType("138001380001"));
    }

    private void setMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void deviceIdFromMacElseSavedFile() throws Exception {
        setMac("a4:5e:60:01:02:03");
        // A usable MAC gives 460 followed by its twelve hex digits without colons: 3 + 12 = 15
        // characters.
        assertEquals("460a45e60010203", DeviceUtil.getDeviceId(context));
        setMac("");
        String made = DeviceUtil.getDeviceId(context);
        assertTrue(made.startsWith("460") && made.length() == 15);
        // With no MAC, the id is generated once and then kept. 02:00:00:00:00:00 also counts as no
        // MAC.
        assertEquals(made, DeviceUtil.getDeviceId(context));
        setMac("02:00:00:00:00:00");
        assertEquals(made, DeviceUtil.getDeviceId(context));
        File saved = new File(Environment.getExternalStorageDirectory(), "com.vogins.tvpay/macaddress.data");
        FileOutputStream out = new FileOutputStream(saved);
        out.write("460112233445566".getBytes());
        out.close();
        // The fallback id is read back from this file, so overwriting it changes the result.
        assertEquals("460112233445566", DeviceUtil.getDeviceId(context));
    }

    @Test
    public void bindingsSavedAndParsedBack() {
        assertFalse(HandlerMessenger.isBindingSaved());
        assertEquals("", HandlerMessenger.readBindings(context));
        HandlerMessenger.saveBindings(context, "13012345678=1001;13112345678=");
        assertTrue(HandlerMessenger.isBindingSaved());
        Map<String, String> bindings = HandlerMessenger.parseBindings(HandlerMessenger.readBindings(context));
        // Pairs keep their written order, and an empty value after '=' stays empty.
        assertEquals("{13012345678=1001, 13112345678=}", bindings.toString());
    }
}
