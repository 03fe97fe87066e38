/*
 * Runs the Serial plugin through a real PluginManager whose web view is a proxy that files every
 * PluginResult into a queue per callback id. Tests call exec, which uses the action name as the
 * callback id, then take answers with next, which waits at most five seconds. A test plays the
 * accessory by appending bytes to its file and reads back what the plugin wrote. A latch can keep
 * the sender of one callback's OK result blocked while the test acts. setUp empties the file and
 * tearDown destroys the manager unless a test already did.
 */
package com.ixnovik.cordova.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Base64;
import android.util.Xml;

import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Drives Serial as Cordova does: PluginManager over plugin.xml's entries. Robolectric's
 * ShadowUsbManager plays the USB accessory, whose file holds what the plugin writes and, appended,
 * what the accessory sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialTest {
    /**
     * getStatus returns the status as an int ordinal, so the expected statuses are kept as
     * ordinals too.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    /**
     * These are the exact settings bytes expected after openSerial with baudRate 9600, dataBits 7
     * and parity 2. They are compared byte for byte.
     */
    private static final byte[] PACKET = {(byte) 0x80, 0x25, 0, 0, 7, 1, 2, 0};

    /**
     * Results can arrive from the plugin's read thread while the test thread polls, hence a
     * concurrent map of blocking queues.
     */
    private final Map<String, BlockingQueue<PluginResult>> results = new ConcurrentHashMap<>();
    private final UsbAccessory accessory = new UsbAccessory("maker", "serial", "UART", "1.0", "uri", "0001");
    private Activity activity;
    private ShadowUsbManager usb;
    private Path accessoryFile;
    private PluginManager pluginManager;
    /**
     * This is set by the test that calls onDestroy itself, so tearDown does not destroy the
     * manager a second time.
     */
    private boolean destroyed;
    /** While set, the sender of an OK result for heldCallbackId waits on it inside sendPluginResult. */
    private volatile CountDownLatch held;
    private volatile String heldCallbackId;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        usb = shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE));
        accessoryFile = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory")
                .resolve("usb-accessory-file");
        // Emptying the file means every test starts with no bytes written and none waiting to be
        // read.
        Files.write(accessoryFile, new byte[0]);

        CordovaPreferences preferences = new CordovaPreferences();
        // Only getPreferences and sendPluginResult act. Every other web view call returns null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getPreferences")) return preferences;
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult result = (PluginResult) args[0];
                        // The result is queued before any wait, so the test can take it while its
                        // sender is still blocked.
                        queue((String) args[1]).add(result);
                        // Only OK results for the held id block. Error results for that id, and
                        // all other ids, pass straight through.
                        if (held != null && args[1].equals(heldCallbackId) && result.getStatus() == OK) {
                            // The wait is bounded, so a test that never counts down leaves the
                            // sender stuck for at most five seconds.
                            held.await(5, TimeUnit.SECONDS);
                        }
                    }
                    return null;
                });
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // plugin.xml is read relative to the working directory, so the tests see the same entries
        // Cordova would.
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
    }

    @After
    public void tearDown() {
        if (!destroyed) pluginManager.onDestroy();
    }

    /**
     * computeIfAbsent creates the queue once. A result sent before the test asks still lands in
     * the queue the test later polls.
     */
    private BlockingQueue<PluginResult> queue(String callbackId) {
        return results.computeIfAbsent(callbackId, id -> new LinkedBlockingQueue<>());
    }

    private PluginResult next(String callbackId) throws InterruptedException {
        PluginResult result = queue(callbackId).poll(5, TimeUnit.SECONDS);
        // A timeout gives null, and the failure names the callback id that stayed silent.
        assertNotNull("no answer for " + callbackId, result);
        return result;
    }

    private PluginResult exec(String action, String args) throws InterruptedException {
        // The action doubles as the callback id, so repeated calls of one action share a queue and
        // are answered oldest first.
        pluginManager.exec("Serial", action, action, args);
        return next(action);
    }

    private static void assertResult(int status, String message, boolean keepCallback, PluginResult result) {
        assertEquals(status, result.getStatus());
        // getMessage gives the JSON-encoded form, which is why expected strings carry their own
        // quotes.
        assertEquals(message, result.getMessage());
        assertEquals(keepCallback, result.getKeepCallback());
    }

    private static String base64(String text) {
        // Cordova's PluginResult encodes arraybuffer messages as Base64 without line breaks, so
        // NO_WRAP makes the strings comparable.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent.putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        // Robolectric delivers the broadcast on the main looper. Idling it runs the receiver
        // before broadcast returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] accessoryReceivedAfter(int length) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (Files.size(accessoryFile) < length && System.currentTimeMillis() < end) Thread.sleep(10);
        return Files.readAllBytes(accessoryFile);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = new byte[a.length + b.length];
        System.arraycopy(a, 0, both, 0, a.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /** Registers the connection callback, then attaches the accessory, permitted or not. */
    private void registerConnCbAndAttach(boolean permitted) throws InterruptedException {
        // The callback is registered before attaching, so the connection result has somewhere to
        // go. Its first answer is an ERROR that keeps the callback.
        assertResult(ERROR, "{\"registerConnCb\":\"true\"}", true, exec("registerConnCb", "[]"));
        // Granting before attaching lets the plugin open the accessory as soon as it sees it.
        if (permitted) usb.grantPermission(accessory);
        usb.setAttachedUsbAccessory(accessory);
    }

    @Test
    public void cordovaLoadsSerialWhoseReadThreadOpensAPermittedAccessory() throws Exception {
        assertTrue(pluginManager.getPlugin("Serial") instanceof Serial);
        registerConnCbAndAttach(true);
        // The connection result follows the registration answer on the same queue.
        PluginResult connected = next("registerConnCb");
        assertEquals(OK, connected.getStatus());
        assertTrue(connected.getKeepCallback());
    }

    @Test
    public void accessoryWithoutPermissionOpensWhenPermissionIsGranted() throws Exception {
        registerConnCbAndAttach(false);
        // The pause gives the read thread time to find the unpermitted accessory, yet the port
        // must still be closed.
        Thread.sleep(300);
        assertResult(ERROR, "\"Writing a closed port.\"", false, exec("writeSerial", "[{\"data\":\"hi\"}]"));

        usb.grantPermission(accessory);
        broadcast(new Intent(Serial.USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals(OK, next("registerConnCb").getStatus());
        assertResult(OK, "\"OK\"", false, exec("writeSerial", "[{\"data\":\"hi\"}]"));
    }

    @Test
    public void openSerialSettingsGoOutOnceBeforeWrittenText() throws Exception {
        // A non-numeric baudRate is rejected.
        assertEquals(ERROR, exec("openSerial", "[{\"opts\":{\"baudRate\":\"fast\"}}]").getStatus());
        assertResult(OK, "\"Serial device connected!\"", false,
                exec("openSerial", "[{\"opts\":{\"baudRate\":9600,\"dataBits\":7,\"parity\":2}}]"));
        // Settings stored with no accessory attached do not open a port.
        assertResult(ERROR, "\"Writing a closed port.\"", false, exec("writeSerial", "[{\"data\":\"hi\"}]"));

        registerConnCbAndAttach(true);
        assertEquals(OK, next("registerConnCb").getStatus());
        // The settings reach the accessory on opening, before any text is written.
        assertArrayEquals(PACKET, accessoryReceivedAfter(PACKET.length));
        assertResult(OK, "\"OK\"", false, exec("writeSerial", "[{\"data\":\"hi\"}]"));
        // The text is appended after the settings and they are not repeated.
        assertArrayEquals(concat(PACKET, "hi".getBytes()), accessoryReceivedAfter(PACKET.length + 2));
    }

    @Test
    public void readAndCloseAnswerWithNoAccessoryOpen() throws Exception {
        PluginResult read = exec("readSerial", "[{\"opts\":{\"len\":16}}]");
        // With nothing open, readSerial still answers OK with an empty arraybuffer.
        assertEquals(PluginResult.MESSAGE_TYPE_ARRAYBUFFER, read.getMessageType());
        assertResult(OK, "", false, read);
        assertResult(OK, "\"OK\"", false, exec("closeSerial", "[]"));
    }

    @Test
    public void readSerialAnswersTheBytesTheAccessorySent() throws Exception {
        exec("registerReadCb", "[]");
        // The id is set before the latch, because the sender tests held first and only then
        // compares the id.
        heldCallbackId = "registerReadCb";
        held = new CountDownLatch(1);
        registerConnCbAndAttach(true);
        assertEquals(OK, next("registerConnCb").getStatus());
        Files.write(accessoryFile, "abc".getBytes(), StandardOpenOption.APPEND);
        // The read thread stays inside the delivery of its chunk, so readSerial is the only reader.
        assertResult(OK, base64("abc"), true, next("registerReadCb"));
        // These bytes are sent while the read thread is blocked, so only readSerial can take them.
        Files.write(accessoryFile, "xyz".getBytes(), StandardOpenOption.APPEND);
        PluginResult read = exec("readSerial", "[{\"opts\":{\"len\":16}}]");
        // The read thread is released only after readSerial has answered.
        held.countDown();
        assertResult(OK, base64("xyz"), false, read);
    }

    @Test
    public void registerReadCbGetsEachChunkTheAccessorySends() throws Exception {
        assertResult(OK, "{\"registerReadCb\":\"true\"}", true, exec("registerReadCb", "[]"));
        registerConnCbAndAttach(true);
        assertEquals(OK, next("registerConnCb").getStatus());
        for (String chunk : new String[] {"abc", "de"}) {
            // Each chunk is appended only after the previous one was delivered, so every chunk
            // arrives as its own result.
            Files.write(accessoryFile, chunk.getBytes(), StandardOpenOption.APPEND);
            assertResult(OK, base64(chunk), true, next("registerReadCb"));
        }
    }

    @Test
    public void detachClosesTheAccessoryAndReopeningSendsTheSettingsAgain() throws Exception {
        exec("openSerial", "[{\"opts\":{\"baudRate\":9600,\"dataBits\":7,\"parity\":2}}]");
        registerConnCbAndAttach(true);
        assertEquals(OK, next("registerConnCb").getStatus());
        assertArrayEquals(PACKET, accessoryReceivedAfter(PACKET.length));

        // The shadow must show no accessory before the detach broadcast is handled.
        usb.setAttachedUsbAccessory(null);
        broadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        // The error keeps the callback, so the same id later reports the reconnection.
        assertResult(ERROR, "{\"message\":\"Accessory Disconnected\"}", true, next("registerConnCb"));
        assertEquals(ERROR, exec("writeSerial", "[{\"data\":\"hi\"}]").getStatus());

        // Emptying the file makes the next comparison see only what the reopened port writes.
        Files.write(accessoryFile, new byte[0]);
        usb.setAttachedUsbAccessory(accessory);
        assertEquals(OK, next("registerConnCb").getStatus());
        assertArrayEquals(PACKET, accessoryReceivedAfter(PACKET.length));
    }

    @Test
    public void onDestroyStopsTheReadThreadAndClosesTheAccessory() throws Exception {
        registerConnCbAndAttach(true);
        assertEquals(OK, next("registerConnCb").getStatus());

        pluginManager.onDestroy();
        destroyed = true;
        // onDestroy reports an error on the connection callback.
        assertEquals(ERROR, next("registerConnCb").getStatus());
        assertEquals(ERROR, exec("writeSerial", "[{\"data\":\"hi\"}]").getStatus());
        // No further result within half a second shows the read thread stopped rather than
        // reopening the still attached accessory.
        assertNull(queue("registerConnCb").poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // An action the plugin does not know gets INVALID_ACTION rather than ERROR.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("flush", "[]").getStatus());
    }
}
