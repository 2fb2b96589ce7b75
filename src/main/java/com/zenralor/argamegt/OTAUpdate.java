/*
 * Keeps one shared instance that checks a server for newer device firmware, caches that version,
 * and offers the update once a connected device reports its own version. updateOnlineConfig
 * fetches a JSON reply on a background thread over Wi-Fi and parses it with Gson into OTAInfo.
 * When the reply's version is higher than the stored one, it downloads the firmware file, and it
 * then stores that version in private SharedPreferences. Separately, onServicesDiscovered and
 * onCharacteristicRead read the device's app version, patch version and battery level in sequence.
 * They then call checkUpdate on the UI thread, which compares versions and may show a dialog that
 * launches DefaultOTAActivity. Both paths share the instance fields, so the Activity passed to
 * getInstance must be usable whenever either runs.
 */
package com.zenralor.argamegt;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OTAUpdate {
    private static final String TAG = OTAUpdate.class.getSimpleName();

    /**
     * Single shared instance, created lazily by getInstance; every caller gets the same object and
     * therefore the same fields.
     */
    private static OTAUpdate mInstance;
    private Gson mGson;
    private String mAppID;
    /**
     * Used for files, preferences, resources, dialogs and UI-thread posting; it is replaced on
     * every getInstance call, so all later work uses the most recent caller's Activity.
     */
    private Activity mContext;
    private boolean mDebug;
    private String mSuccessMessage;
    private OTAUpdateListener mOTAUpdateListener;
    /**
     * Cached copy of the stored online app version, kept in step with SharedPreferences by its
     * getter and setter and sent to DefaultOTAActivity as the latest version.
     */
    private int mOnlineAppVersion;
    private int mOnlinePatchVersion;
    /**
     * Result of the most recent server query; checkShouldDownloadNewVersion, downloadOTAFile and
     * saveConfig read it on the worker thread instead of taking it as a parameter.
     */
    private OTAInfo mOTAInfo;
    /**
     * Filled in onCharacteristicRead from little-endian 16-bit values read from the device.
     */
    private short mAppVersion;
    private short mPatchVersion;
    /**
     * True while the update dialog is on screen, so showDialog does not stack a second one; each
     * button and a cancel clear it.
     */
    private boolean mDialogShown;
    /**
     * Last battery percentage read from the device; starting at 100 means a device without a
     * battery characteristic never hits the below-60 block.
     */
    private int mBattery = 100;

    private OTAUpdate() {
        mGson = new Gson();
    }
    /**
     * Creates the instance with double-checked locking on the class, so concurrent first calls
     * make only one object; the context is then set on every call, even when the instance already
     * existed.
     */
    public static OTAUpdate getInstance(Activity context) {
        if (mInstance == null) {
            synchronized (OTAUpdate.class) {
                if (mInstance == null) {
                    mInstance = new OTAUpdate();
                }
            }
        }

        mInstance.setContext(context);
        return mInstance;
    }

    public String getAppID() {
        return mAppID;
    }

    public void setAppID(String appID) {
        mAppID = appID;
    }

    /**
     * Final location of the firmware in app-private storage; downloadOTAFile renames its temporary
     * file to this path.
     */
    public String getSaveLocation() {
        File file = mContext.getFilesDir();
        return file.getAbsolutePath() + "/ota.bin";
    }

    public SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences("OTAUpdate", Activity.MODE_PRIVATE);
    }

    public int getOnlineAppVersion() {
        // Defaults to 0 when nothing has been stored yet, so any positive server version counts as
        // newer; the cached field is refreshed on each call.
        mOnlineAppVersion = getSharedPreferences().getInt("online_app_version", 0);
        return mOnlineAppVersion;
    }

    public void setOnlineAppVersion(int version) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("online_app_version", version);
        // apply writes asynchronously, and the field is updated immediately, so readers in this
        // process see the new value at once.
        editor.apply();

        mOnlineAppVersion = version;
    }

    public void setOnlinePatchVersion(int version) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("online_patch_version", version);
        editor.apply();

        mOnlinePatchVersion = version;
    }

    public int getOnlinePatchVersion() {
        mOnlinePatchVersion = getSharedPreferences().getInt("online_patch_version", 0);
        return mOnlinePatchVersion;
    }

    public void setContext(Activity context) {
        mContext = context;
    }

    /**
     * True only when an active network exists and it is Wi-Fi; with no active network,
     * getActiveNetworkInfo returns null and this returns false.
     */
    private boolean isWifi() {
        ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public String getOTAInfoURL() {
        Context appContext = mContext.getApplicationContext();
        String packageName = appContext.getPackageName();


        // Query built from the app ID and this app's package name; mAppID must be set before
        // updateOnlineConfig, or the path contains the text null.
        String url = "http://ota.example/api/v2/ota/" + mAppID + "?android-package-name=" + packageName;

        Log.d(TAG, "url: " + url);
        return url;
    }

    public String getSuccessMessage() {
        return mSuccessMessage;
    }

    public void setSuccessMessage(String message) {
        mSuccessMessage = message;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public OTAUpdateListener getOTAUpdateListener() {
        return mOTAUpdateListener;
    }

    public void setOTAUpdateListener(OTAUpdateListener OTAUpdateListener) {
        mOTAUpdateListener = OTAUpdateListener;
    }

    public void updateOnlineConfig() {
        // Off Wi-Fi nothing is fetched, so the cached version only changes while the phone is on
        // Wi-Fi.
        if (isWifi()) {
            Log.d(TAG, "network type: wifi");

            // The network calls block, so they run on a new thread; the rest of the chain,
            // including the download, also stays on this thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(getOTAInfoURL());
                        URLConnection conn = url.openConnection();

                        InputStream is = conn.getInputStream();

                        byte[] bytes = new byte[1024];
                        int length = 0;
                        byte[] totals = new byte[0];
                        // Each chunk is appended by copying into a new, larger array; for example,
                        // reads of 1024 and then 300 bytes leave a 1324-byte array.
                        while ((length = is.read(bytes)) != -1) {
                            byte[] result = new byte[length + totals.length];
                            System.arraycopy(totals, 0, result, 0, totals.length);
                            System.arraycopy(bytes, 0, result, totals.length, length);
                            totals = result;
                        }
                        is.close();

                        String json = new String(totals, "utf-8");
                        Log.d(TAG, "json: ");
                        Log.d(TAG, json);
                        // Gson maps JSON keys onto OTAInfo's public fields by name; a missing key
                        // leaves the field at its default of 0 or null.
                        OTAInfo info = mGson.fromJson(json, OTAInfo.class);
                        Log.d(TAG, "info: " + info.toString());

                        mOTAInfo = info;

                        /* 处理OTA信息 */
                        checkShouldDownloadNewVersion();
                    } catch (MalformedURLException e) {
                        // Failures are only printed; the stored version stays as it was and no
                        // listener is told.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private void checkShouldDownloadNewVersion() {
        // A code of 0 is treated as success; any other code only logs the server's description.
        if (mOTAInfo.code == 0) {
            int otaVersion = 0;
            try {
                // A non-numeric version counts as 0. For example, stored 3 and server "5" gives 3
                // < 5, so it downloads; stored 5 and server "5" only saves.
                otaVersion = Integer.parseInt(mOTAInfo.otaVersion);
            } catch (NumberFormatException e) {
                otaVersion = 0;
            }

            Log.d(TAG, "检查是否需要下载新版本");
            if (getOnlineAppVersion() < otaVersion) {
                /* 下载新版本 */
                Log.d(TAG, "下载新的OTA文件");
                downloadOTAFile();
            } else {
                // The version is saved even when it is not higher, so the stored number follows
                // the server downward: stored 5 and server "2" leaves 2 stored.
                saveConfig();
            }
        } else {
            Log.e(TAG, mOTAInfo.description);
        }
    }

    /**
     * 下载升级文件
     */
    private void downloadOTAFile() {
        try {
            URL url = new URL(mOTAInfo.otaDownloadLink);
            URLConnection connection = url.openConnection();

            InputStream is = connection.getInputStream();

            // 先写入临时文件, 下载完整后才替换原来的ota.bin
            FileOutputStream fos = mContext.openFileOutput("ota.bin.download", Context.MODE_PRIVATE);

            byte[] buffer = new byte[1024];
            int length = 0;
            try {
                while ((length = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }

                fos.flush();
            } finally {
                // Closing both streams in finally releases them even when a read or write throws;
                // the exception then reaches the outer catch, so the rename and the version save
                // are skipped.
                fos.close();
                is.close();
            }
            // Reached only after the whole body was copied, so the final path only ever receives a
            // fully written file.
            new File(mContext.getFilesDir(), "ota.bin.download").renameTo(new File(getSaveLocation()));

            Log.d(TAG, "download ota bin success");
            Log.d(TAG, "save location: " + getSaveLocation());

            // The version is recorded only after a successful download, so a failed download keeps
            // the old number and the next check tries again.
            saveConfig();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存下载下来的设置
     */
    private void saveConfig() {
        try {
            // Parses the same info again; a non-numeric version prints a trace and leaves the
            // stored value unchanged.
            setOnlineAppVersion(Integer.parseInt(mOTAInfo.getOtaVersion()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * In debug mode it always returns true and notifies the listener only when show is true;
     * otherwise the listener always gets the result, posted to the UI thread.
     */
    public boolean checkUpdate(final short appVersion, final short patchVersion, boolean show) {
        if (mDebug) {
            if (show) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOTAUpdateListener != null) {
                            mOTAUpdateListener.onCheckOTAUpdateFinished(true);
                        }
                    }
                });
                showDialog();
            }

            return true;
        } else {
            // For example, device 4 and stored 5 gives true and may show the dialog; before any
            // server check the stored value is 0, so a device at version 0 or above gets false.
            if (appVersion < getOnlineAppVersion()) {
                /* 可以更新 */
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOTAUpdateListener != null) {
                            mOTAUpdateListener.onCheckOTAUpdateFinished(true);
                        }
                    }
                });
                if (show) {
                    showDialog();
                }
                return true;
            } else {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOTAUpdateListener != null) {
                            mOTAUpdateListener.onCheckOTAUpdateFinished(false);
                        }
                    }
                });
                /* 无需更新 */
                return false;
            }
        }
    }

    public void showDialog() {
        // Returns early if a dialog from an earlier call is still open.
        if (mDialogShown) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString("ota_has_udpate"));
        builder.setMessage(getString("ota_new_firmware"));
        builder.setPositiveButton(getString("ota_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mOTAUpdateListener != null) {
                    mOTAUpdateListener.onReadyStartOTA();
                }
                mDialogShown = false;
                dialog.dismiss();

                // The battery is checked after the user confirms, so onReadyStartOTA fires even
                // when the update is then blocked; a reading of 45 shows the low-battery dialog,
                // while 60 or more starts DefaultOTAActivity.
                if (mBattery < 60) {
                    /* 电池电量低于60%时, 禁止OTA */
                    showLowBatteryDialog();
                } else {
                    Intent intent = new Intent(mContext, DefaultOTAActivity.class);
                    if (mSuccessMessage != null) {
                        intent.putExtra("success message", mSuccessMessage);
                    }
                    // Both values are sent as int extras; mOnlineAppVersion is the cached field as
                    // last read or written, refreshed by getOnlineAppVersion in the non-debug
                    // checkUpdate path.
                    intent.putExtra("current version", (int) mAppVersion);
                    intent.putExtra("latest version", mOnlineAppVersion);
                    mContext.startActivity(intent);
                }
            }
        });
        builder.setNegativeButton(getString("ota_later"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mOTAUpdateListener != null) {
                    mOTAUpdateListener.onCancelStartOTA();
                }
                mDialogShown = false;
                dialog.dismiss();
            }
        });

        // Dismissing with back or an outside touch goes through cancel, not the buttons, so the
        // flag must be cleared here too, or the guard would block every later dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDialogShown = false;
            }
        });

        // Set before show, so a repeated call in the meantime returns early.
        mDialogShown = true;
        builder.create().show();
    }

    /**
     * 电量低于60%, 显示电量过低提示
     */
    public void showLowBatteryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The battery string resource is a format pattern that takes the percentage as its
        // argument.
        String battery = String.format(getString("battery"), mBattery);
        builder.setTitle(battery);
        builder.setMessage(getString("low_battery"));
        builder.setPositiveButton(getString("ota_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Starts the read chain: if the OTA service and its app-version characteristic exist, the
     * version is read and the result arrives in onCharacteristicRead; if either is missing, the
     * listener gets false. A non-success status reports nothing.
     */
    public void onServicesDiscovered(final Peripheral peripheral, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (peripheral.hasService(OTAClient.SERVICE_OTA_INTERFACE)) {
                if (peripheral.hasCharacteristic(OTAClient.SERVICE_OTA_INTERFACE,
                        OTAClient.CHAR_OTA_APP_VERSION)) {

                    peripheral.read(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_APP_VERSION);
                } else {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mOTAUpdateListener != null) {
                                mOTAUpdateListener.onCheckOTAUpdateFinished(false);
                            }
                        }
                    });
                }
            } else {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOTAUpdateListener != null) {
                            mOTAUpdateListener.onCheckOTAUpdateFinished(false);
                        }
                    }
                });
            }
        }

    }

    /**
     * Issues each read only after the previous one returns, so one read is outstanding at a time:
     * app version, then patch version, then battery, then checkUpdate. A missing patch-version
     * characteristic ends with false; a missing battery characteristic goes straight to
     * checkUpdate with the last battery value.
     */
    public void onCharacteristicRead(final Peripheral peripheral, final BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getValue() == null) {
            return;
        }

        ByteBuffer bb = ByteBuffer.wrap(characteristic.getValue());
        // The device sends values low byte first, so bytes 05 00 give 5.
        bb.order(ByteOrder.LITTLE_ENDIAN);

        if (characteristic.getUuid().equals(OTAClient.CHAR_OTA_APP_VERSION)) {
            // getShort needs at least two bytes in the value, otherwise ByteBuffer throws
            // BufferUnderflowException.
            mAppVersion = bb.getShort();
            Log.d(TAG, "App version: " + mAppVersion);

            if (peripheral.hasCharacteristic(OTAClient.SERVICE_OTA_INTERFACE,
                    OTAClient.CHAR_OTA_PATCH_VERSION)) {
                peripheral.read(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_PATCH_VERSION);
            } else {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOTAUpdateListener != null) {
                            mOTAUpdateListener.onCheckOTAUpdateFinished(false);
                        }
                    }
                });
            }
        } else if (characteristic.getUuid().equals(OTAClient.CHAR_OTA_PATCH_VERSION)) {
            mPatchVersion = bb.getShort();
            Log.d(TAG, "App patch: " + mPatchVersion);

            if (peripheral.hasCharacteristic(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE,
                    BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC)) {
                peripheral.read(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE,
                        BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC);
            } else {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread because checkUpdate may show a dialog; its result
                        // is stored on the peripheral.
                        peripheral.setHasOTAUpdate(checkUpdate(mAppVersion, mPatchVersion, true));
                    }
                });
            }
        } else if (characteristic.getUuid().equals(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC)) {
            // Only the first byte is used as the percentage.
            mBattery = characteristic.getValue()[0];

            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    peripheral.setHasOTAUpdate(checkUpdate(mAppVersion, mPatchVersion, true));
                }
            });
        }

    }

    /**
     * Looks strings up by name in the running app's package; an unknown name gives id 0, and
     * getString then throws Resources.NotFoundException.
     */
    private String getString(String name) {
        int id = mContext.getResources().getIdentifier(name, "string", mContext.getPackageName());
        return mContext.getResources().getString(id);
    }

    /**
     * Shape of the server's JSON reply, filled by Gson through its public fields; the version and
     * link arrive as strings and are parsed or opened where they are used.
     */
    static class OTAInfo {
        public int code;
        public String otaVersion;
        public String otaDownloadLink;
        public String description;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getOtaVersion() {
            return otaVersion;
        }

        public void setOtaVersion(String otaVersion) {
            this.otaVersion = otaVersion;
        }

        public String getOtaDownloadLink() {
            return otaDownloadLink;
        }

        public void setOtaDownloadLink(String otaDownloadLink) {
            this.otaDownloadLink = otaDownloadLink;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return "code: " + code + " otaVersion: " + otaVersion + " otaDownloadLink: " + otaDownloadLink + " description: " + description;
        }
    }

    /**
     * onCheckOTAUpdateFinished is always posted to the UI thread here, while the other two run
     * from the update dialog's button clicks.
     */
    public interface OTAUpdateListener {
        public void onReadyStartOTA();
        public void onCancelStartOTA();
        public void onCheckOTAUpdateFinished(boolean hasOTAUpdate);
    }
}
