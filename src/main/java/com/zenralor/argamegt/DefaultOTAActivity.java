/*
 * Firmware update screen: it shows the current and latest versions passed in the intent and binds
 * BluetoothLEService. On the update button it hands the image saved by OTAUpdate to an OTAClient
 * for the single connected peripheral. The activity is the client's listener, and because those
 * callbacks can arrive off the UI thread, every view change is posted with runOnUiThread. The
 * service stays bound from onCreate to onDestroy.
 */
package com.zenralor.argamegt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * 固件升级界面：把OTAUpdate下载的固件通过OTAClient发送给唯一连接的鼓
 */
public class DefaultOTAActivity extends Activity implements OTAClient.OTAClientListener {
    /**
     * Null until the bind completes and again after the service goes away; update() then treats it
     * as no peripheral connected.
     */
    private BluetoothLEService mBluetoothLEService;
    private ProgressBar mProgressBar;
    private TextView mPercent;
    /**
     * Null when the intent has no "success message"; onSuccess then uses ota_success.
     */
    private String mSuccessMessage;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLEService = ((BluetoothLEService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLEService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_ota);
        Intent intent = getIntent();
        mSuccessMessage = intent.getStringExtra("success message");
        ((TextView) findViewById(R.id.currentVersion)).setText(getString(R.string.ota_current_version, intent.getIntExtra("current version", 0)));
        ((TextView) findViewById(R.id.latestVersion)).setText(getString(R.string.ota_new_version, intent.getIntExtra("latest version", 0)));
        mProgressBar = findViewById(R.id.progressBar);
        mPercent = findViewById(R.id.percent);
        findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });
        // The connection arrives later, so a tap before it shows the one-drum dialog.
        bindService(new Intent(this, BluetoothLEService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private void update() {
        List<Peripheral> peripherals = mBluetoothLEService == null ? null : mBluetoothLEService.getConnectedPeripherals();
        // Exactly one connected peripheral is required, so none, or two or more, both end here
        // without sending anything.
        if (peripherals == null || peripherals.size() != 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.ota_only_one_title)
                    .setMessage(R.string.ota_only_one)
                    .setPositiveButton(R.string.ota_ok, null)
                    .show();
            return;
        }
        // A missing file gives null and an empty one gives length 0; both show the failure text
        // and no transfer starts.
        byte[] image = UnityBluetoothLEImpl.getByteByPath(OTAUpdate.getInstance(this).getSaveLocation());
        if (image == null || image.length == 0) {
            mPercent.setText(R.string.ota_fail);
            return;
        }
        // No reference is kept: the client lives on as the peripheral's callback until it
        // finishes.
        new OTAClient(peripherals.get(0), image, this).start();
    }

    @Override
    public void onProgress(final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(percent);
                mPercent.setText(percent + "%");
            }
        });
    }

    @Override
    public void onSuccess() {
        showResult(mSuccessMessage != null ? mSuccessMessage : getString(R.string.ota_success));
    }

    @Override
    public void onFail() {
        showResult(getString(R.string.ota_fail));
    }

    @Override
    public void onDisconnected() {
        showResult(getString(R.string.ota_disconnected));
    }

    /**
     * Each result replaces the percent text, while the bar keeps its last progress.
     */
    private void showResult(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPercent.setText(message);
            }
        });
    }
}
