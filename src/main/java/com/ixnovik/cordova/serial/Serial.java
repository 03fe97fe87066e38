/*
 * Cordova plugin that exposes a USB accessory to JavaScript as a serial port: execute routes each
 * action to a method that does its work on Cordova's thread pool and answers through the caller's
 * CallbackContext. pluginInitialize registers mUsbReceiver and starts UsbReadThread, which polls
 * every 100 ms for an accessory, asking for permission or opening it. Once openAccessory has set
 * the shared stream and channel fields, the thread sends the configuration packet from the
 * openSerial settings once and forwards each chunk it reads to the registered read callback.
 * closeAccessory, run on detach or destroy, nulls those fields and resets mConfigured, so the
 * thread returns to polling and configures again on the next open.
 */
package com.ixnovik.cordova.serial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Serial extends CordovaPlugin {
    private final String TAG = Serial.class.getSimpleName();

    /**
     * Action strings that execute compares against the name sent from JavaScript.
     */
    private static final String ACTION_OPEN = "openSerial";
    private static final String ACTION_WRITE = "writeSerial";
    private static final String ACTION_READ = "readSerial";
    private static final String ACTION_CLOSE = "closeSerial";
    private static final String ACTION_READ_CB = "registerReadCb";
    private static final String ACTION_CONN_CB = "registerConnCb";
    
    /**
     * 0 until Config sends the configuration packet for the current connection, then 1;
     * closeAccessory sets it back to 0 so each reconnect is configured again.
     */
    private int mConfigured = 0;

    /**
     * Kept open with keepCallback and fed every chunk the read thread receives; a later
     * registerReadCb replaces it.
     */
    private CallbackContext readCallback;
    /**
     * Receives connect events as OK and disconnect events as ERROR, both with keepCallback set.
     */
    private CallbackContext connectionCallback;

    /**
     * Stays 0 until openSerial runs, and the read thread configures only when it is nonzero, so no
     * configuration packet is sent before openSerial.
     */
    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;
    private int flowCtrl;

    // USB
    private UsbManager mUsbManager = null;
    /**
     * One descriptor backs both streams and both channels; openAccessory sets all five fields and
     * closeAccessory nulls all of them.
     */
    private ParcelFileDescriptor mFiledescriptor = null;
    private PendingIntent pendingIntent = null;
    /**
     * Read and written only under the mUsbReceiver lock; stops the 100 ms poll from raising a new
     * permission request while one is waiting for the user's answer.
     */
    private boolean mPermissionRequestPending = false;

    private FileInputStream mInputStream = null;
    private FileOutputStream mOutputStream = null;
    /**
     * Channels come from the streams above, so they share the same descriptor.
     */
    private FileChannel mInChannel = null;
    private FileChannel mOutChannel = null;

    private UsbReadThread readThread;
    /**
     * Shared by readSerial and _readUsb; readSerial holds its lock while using it. The read thread
     * has its own buffer.
     */
    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(1024);

    private boolean accessoryConnected = false;
    /**
     * Action of the permission-result broadcast; the pending intent built in pluginInitialize
     * carries it back to this app's receiver.
     */
    public static final String USB_PERMISSION = "com.ixnovik.cordova.serial.USB_PERMISSION";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Open and read take an optional "opts" object, replaced by an empty one when absent so
        // every setting falls back to its default.
        JSONObject arg_object = args.optJSONObject(0);

        if (ACTION_OPEN.equals(action)) {
            JSONObject opts = arg_object.has("opts") ? arg_object
                    .getJSONObject("opts") : new JSONObject();
            openSerial(opts, callbackContext);
        } else if (ACTION_WRITE.equals(action)) {
            String data = arg_object.getString("data");
            writeSerial(data, callbackContext);
        } else if (ACTION_READ.equals(action)) {
            JSONObject opts = arg_object.has("opts") ? arg_object
                    .getJSONObject("opts") : new JSONObject();
            readSerial(opts, callbackContext);
        } else if (ACTION_CLOSE.equals(action)) {
            closeSerial(callbackContext);
        } else if (ACTION_READ_CB.equals(action)) {
            registerReadCb(callbackContext);
        } else if (ACTION_CONN_CB.equals(action)) {
            registerConnCb(callbackContext);
        } else {
            // False tells Cordova the action is unknown; true only means the call was accepted,
            // and the real result arrives later from a pool thread.
            return false;
        }
        return true;
    }

    @Override
    protected void pluginInitialize() {
        // The manager must be set before the read thread starts, because the thread's first pass
        // calls requestPermission, which uses it.
        mUsbManager = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
        Intent permissionIntent = new Intent(USB_PERMISSION);
        // Limiting the intent to this package means only this app receives the permission result.
        permissionIntent.setPackage(cordova.getActivity().getPackageName());
        pendingIntent = PendingIntent.getBroadcast(cordova.getActivity(), 0, permissionIntent, 0);
        IntentFilter filter = new IntentFilter(USB_PERMISSION);
        // One receiver handles both the permission answer and accessory detach.
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction("accessory");
        cordova.getActivity().registerReceiver(mUsbReceiver, filter);

        // Runs until destroyAccessory stops it; attach is detected only by this thread's polling.
        readThread = new UsbReadThread();
        readThread.start();
    }

    /***
     * Request permission if accessory is found
     */
    private void requestPermission() {
        // getAccessoryList returns null when nothing is attached; only the first entry is used.
        UsbAccessory[] accessories = mUsbManager.getAccessoryList();
        UsbAccessory accessory = (accessories == null ? null : accessories[0]);
        if (accessory != null) {
            // With permission already granted the accessory opens at once, with no dialog.
            if (mUsbManager.hasPermission(accessory)) {
                openAccessory(accessory);
            } else {
                // Same lock as the receiver's synchronized(this), since this is that receiver
                // object, so the flag is never tested and set while a result is being handled.
                synchronized (mUsbReceiver) {
                    if (!mPermissionRequestPending) {
                        mUsbManager.requestPermission(accessory, pendingIntent);
                        mPermissionRequestPending = true;
                    }
                }
            }
        }
    }

    // BroadcastReceiver for USB intents
    // Used for usb permission dialog result + accessory detach events
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        // Broadcasts arrive on the main thread, concurrently with the read thread and pool
        // threads.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    // Opens only if the user granted it and the manager confirms; the pending flag
                    // is cleared either way so the next poll may ask again.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            && accessory != null && mUsbManager.hasPermission(accessory)) {
                        openAccessory(accessory);
                    }
                    mPermissionRequestPending = false;
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // A detach carrying an accessory closes everything, which also sends the
                // disconnect event.
                if (accessory != null) {
                    closeAccessory();
                }
            }
        }
    };

    private void openAccessory(UsbAccessory accessory) {
        // openAccessory returns null on failure; then no field changes and the read thread keeps
        // polling.
        mFiledescriptor = mUsbManager.openAccessory(accessory);
        if (mFiledescriptor != null) {
            FileDescriptor fd = mFiledescriptor.getFileDescriptor();
            // Input and output wrap the same descriptor: the read thread uses the input side,
            // writes use the output side.
            mInputStream = new FileInputStream(fd);
            mInChannel = mInputStream.getChannel();
            mOutputStream = new FileOutputStream(fd);
            mOutChannel = mOutputStream.getChannel();
            // Set before connectionChanged so the event reports a connection.
            accessoryConnected = true;
            connectionChanged();
        }
    }

    private void closeAccessory() {
        // The disconnect event goes out before the streams are closed.
        accessoryConnected = false;
        connectionChanged();
        try {
            // Each close sits in its own try so one failure does not skip the rest, and finally
            // nulls the field so other threads see it gone and stop using it.
            if (mFiledescriptor != null) mFiledescriptor.close();
        }
        catch (IOException e) { e.printStackTrace(); }
        finally { mFiledescriptor = null; }

        try {
            if (mInputStream != null) mInputStream.close();
        }
        catch (IOException e) { e.printStackTrace(); }
        finally { mInputStream = null; }

        try {
            if (mInChannel != null) mInChannel.close();
        }
        catch (IOException e) { e.printStackTrace(); }
        finally { mInChannel = null; }

        
        try {
            if (mOutputStream != null) mOutputStream.close();
        }
        catch (IOException e) { e.printStackTrace(); }
        finally { mOutputStream = null; }
        
        try {
            if (mOutChannel != null) mOutChannel.close();
        }
        catch (IOException e) { e.printStackTrace(); }
        finally { mOutChannel = null; }

        // Makes the read thread resend the configuration packet after the next open.
        mConfigured = 0;
    }

    /**
     * Stops the read thread first, then waits briefly so its loop can see the flag before the
     * streams it uses are closed.
     */
    public void destroyAccessory() {
        if (readThread != null) {
            readThread.stopThread();
            readThread = null;
        }
        // Add some delay to make sure readThread is properly stopped
        try { Thread.sleep(10); } catch (Exception e) {}
        closeAccessory();
    }

    private void openSerial(final JSONObject opts, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Defaults are 115200 baud, 8 data bits, 1 stop bit, parity 0 and flow control
                    // 0; a value that is not an integer raises JSONException and goes to the error
                    // callback. The read thread applies these while mConfigured is 0.
                    baudRate = opts.has("baudRate") ? opts.getInt("baudRate") : 115200;
                    dataBits = opts.has("dataBits") ? opts.getInt("dataBits") : 8;
                    stopBits = opts.has("stopBits") ? opts.getInt("stopBits") : 1;
                    parity = opts.has("parity") ? opts.getInt("parity") : 0;
                    flowCtrl = opts.has("flowCtrl") ? opts.getInt("flowCtrl") : 0;
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                    return;
                }
                callbackContext.success("Serial device connected!");
            }
        });
    }

    private void writeSerial(final String data, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // getBytes uses the platform default charset.
                byte[] buffer = data.getBytes();
                // Fails when there is no output stream because no accessory is open, or when the
                // write throws.
                if(_writeUsb(buffer, buffer.length))
                    callbackContext.success();
                else
                    callbackContext.error("Writing a closed port.");
            }
        });
    }

    private void readSerial(final JSONObject opts, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                int len = 0;
                try {
                    // Defaults to 256; _readUsb does not use this length, so one read returns up
                    // to the 1024-byte capacity of mReadBuffer.
                    len =  opts.has("len") ? opts.getInt("len") : 256;
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                    return;
                }
                synchronized (mReadBuffer) {
                    // _readUsb reads into mReadBuffer and copies into its own backing array, then
                    // clears it; for 10 bytes read, indices 0 to 9 hold the data and the get below
                    // copies them from position 0.
                    int bytes_read = _readUsb(mReadBuffer.array(), len);
                    PluginResult.Status status = PluginResult.Status.OK;
                    // More than zero bytes go back as a binary result, a negative count as an
                    // error, and zero, also returned when no accessory is open, as an empty array.
                    if(bytes_read > 0){
                        byte[] data = new byte[bytes_read];
                        mReadBuffer.get(data, 0, bytes_read);
                        // Resets the position so the next read fills the buffer from index 0.
                        mReadBuffer.clear();
                        callbackContext.sendPluginResult(new PluginResult(status, data));
                    }else if(bytes_read < 0){
                        callbackContext.error("Reading a closed port.");
                    }
                    else{
                        byte[] data = {};
                        callbackContext.sendPluginResult(new PluginResult(status, data));
                    }
                }
            }
        });
    }

    private void closeSerial(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // Reports success only; the streams stay open until a detach or destroy runs
                // closeAccessory.
                callbackContext.success();
            }
        });
    }

    /**
     * Called from the read thread for each chunk; data is dropped while no read callback is
     * registered, and keepCallback lets the same callback fire again.
     */
    private void receiveData(byte[] data) {
        if (readCallback != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
            pluginResult.setKeepCallback(true);
            readCallback.sendPluginResult(pluginResult);
        }
    }

    /*****
    * Register to receive callback when data is received with registerReadCallback 
    */
    private void registerReadCb(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // From here on, chunks go only to this context.
                readCallback = callbackContext;
                // set a result to indicate that registration was successful
                JSONObject jsonObj = new JSONObject();
                // Acknowledges registration; keepCallback leaves the context open for later data
                // results.
                addProperty(jsonObj, "registerReadCb", "true");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);            
            }
        });
    }

    /***
    * Send connection event (connect / disconnect) to subscriber
    */
    private void connectionChanged() {
        // Nothing is sent before registerConnCb, so earlier connect or disconnect events are lost.
        if (connectionCallback != null) {
            // Send result for registerConnCb callback with keepCallback set to true
            if(accessoryConnected) {
                // Connect event with empty message
                PluginResult result = new PluginResult(PluginResult.Status.OK);
                result.setKeepCallback(true);
                connectionCallback.sendPluginResult(result);
            } else {
                // Disconnect event with error message
                JSONObject jsonObj = new JSONObject();
                addProperty(jsonObj, "message", "Accessory Disconnected");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObj);
                pluginResult.setKeepCallback(true);
                connectionCallback.sendPluginResult(pluginResult);
            }
        }
    }

    /***
    * Register to receive callback for connection related events (mainly detect serial disconnect)
    */
    private void registerConnCb(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // Stores the context; the acknowledgment keeps it open so later connection events
                // reach the same callback.
                connectionCallback = callbackContext;
                // set a result to indicate that registration was successful
                JSONObject jsonObj = new JSONObject();
                addProperty(jsonObj, "registerConnCb", "true");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObj);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    /***
    * Sends the serial configuration (baud rate, data bits, stop bits, parity, flow control)
    * to the opened accessory as an 8 byte packet and marks the accessory as configured.
    * 
    * @param baudRate - baud rate, sent as 4 little-endian bytes
    * @param dataBits - number of data bits
    * @param stopBits - number of stop bits
    * @param parity - parity setting
    * @param flowControl - flow control setting
    * @return     success or failure
    */
    private boolean Config(int baudRate, int dataBits, int stopBits, int parity, int flowControl) {
        // Baud rate is split low byte first, so 115200 (0x0001C200) becomes 0x00, 0xC2, 0x01,
        // 0x00; the remaining four settings each keep only their low byte.
        byte[] write_data = new byte[8];
        write_data[0] = (byte)baudRate;
        write_data[1] = (byte)(baudRate >> 8);
        write_data[2] = (byte)(baudRate >> 16);
        write_data[3] = (byte)(baudRate >> 24);

        write_data[4] = (byte)dataBits;
        write_data[5] = (byte)stopBits;
        write_data[6] = (byte)parity;
        write_data[7] = (byte)flowControl;

        // The read thread checks this flag, so the packet goes out once per connection until
        // closeAccessory clears it.
        mConfigured = 1;

        return _writeUsb(write_data, 8);
    }

    /***
    * _writeUsb writes the data to the accessory
    * 
    * @param buffer - buffer holding the data
    * @param numBytes - number of bytes to write
    * @return     true if written, false if the port is closed or writing failed
    */
    private boolean _writeUsb(byte[] buffer, int numBytes) {
        boolean result = false;
        // Read once, as the detach receiver may null the field on another thread.
        FileOutputStream outputStream = mOutputStream;
        try {
            if (outputStream != null) {
                outputStream.write(buffer, 0, numBytes);
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /***
    * _readUsb reads the available data from the accessory into buffer.
    * 
    * @param buffer - buffer to store the data
    * @param numBytes - requested number of bytes (not used)
    * @return     number of bytes read, -1 on error
    */
    public int _readUsb(byte[] buffer, int numBytes) {
        int bytes_read = 0;
        // Read once, as the detach receiver may null the field on another thread.
        FileChannel inChannel = mInChannel;
        try {
            if (inChannel != null) {
                // Reads into the shared mReadBuffer from its position up to its limit of 1024
                // after a clear; with no channel the count stays 0, and end of stream comes back
                // as -1.
                bytes_read = inChannel.read(mReadBuffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        if (bytes_read > 0 ) {
            // Flip limits the buffer to the bytes just read and rewinds it, so the copy starts at
            // index 0; the caller's array must hold bytes_read bytes.
            mReadBuffer.flip();
            mReadBuffer.get(buffer, 0, bytes_read);
            mReadBuffer.clear();
        }
        return bytes_read;
    }

    private class UsbReadThread extends Thread {
        /**
         * Volatile so the flag set by stopThread on another thread is seen by the loop.
         */
        private volatile boolean RUNNING;

        UsbReadThread(){
            RUNNING = true;
            this.setPriority(Thread.MAX_PRIORITY);
        }
    
        @Override
        public void run() {
            // The thread's own 256-byte buffer, so it never needs the lock readSerial holds on
            // mReadBuffer.
            ByteBuffer readBuffer = ByteBuffer.allocate(256);
            while(RUNNING) {
                // Read once, as the detach receiver may null the field on another thread.
                FileInputStream inputStream = mInputStream;
                // No open accessory: try to get permission or open it, wait 100 ms, and check
                // again.
                if (inputStream == null) {
                    requestPermission(); 
                    try {
                        Thread.sleep(100);
                    }catch (Exception e) {
                    }
                    continue;
                } 
                try  {
                    // Runs once after each open, and only after openSerial has set a nonzero baud
                    // rate.
                    if (mConfigured == 0 && baudRate != 0) {
                        Config(baudRate, dataBits, stopBits, parity, flowCtrl);                        
                    }
                    
                    // Reads at most 256 bytes per pass into the start of the thread's own buffer.
                    int bytes_read = inputStream.read(readBuffer.array(), 0, 256);
        
                    // Reading through the array leaves the buffer's position at 0, so get copies
                    // the first bytes_read bytes; 12 bytes read become a 12-byte array for the
                    // read callback, and clear rewinds the position that get advanced.
                    if (bytes_read > 0) {
                        byte[] data = new byte[bytes_read];
                        readBuffer.get(data, 0, bytes_read);
                        receiveData(data);
                        readBuffer.clear();
                    }
                } catch (IOException e) {
                    // The error is only logged; after a detach the next pass sees a null stream
                    // and returns to polling.
                    e.printStackTrace();
                }
            }
        }
    
        /**
         * Only sets the flag; the loop ends when it next tests RUNNING.
         */
        public void stopThread() {
            RUNNING = false;
        }
    }


    /**
     * Empty lifecycle hooks, so reading and callbacks continue while the activity is paused or
     * stopped.
     */
    @Override
    public void onPause(boolean multitasking) {
    }

    @Override
    public void onResume(boolean multitasking) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // Stops the read thread, closes the accessory and unregisters the USB receiver when the
        // plugin is destroyed.
        destroyAccessory();
        // Unregistered after closing, so no further permission or detach broadcasts reach the
        // receiver.
        cordova.getActivity().unregisterReceiver(mUsbReceiver);
    }

    private void addProperty(JSONObject json_obj, String key, Object value) {
        try {
            // JSONException is swallowed, so a failed put leaves the object unchanged.
            json_obj.put(key, value);
        } catch (JSONException e) { }
    }

    private void addPropertyBytes(JSONObject json_obj, String key, byte[] bytes) {
        // Encodes the bytes as Base64 on a single line with no line breaks.
        String string = Base64.encodeToString(bytes, Base64.NO_WRAP);
        addProperty(json_obj, key, string);
    }

}
