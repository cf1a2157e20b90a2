/*
 * Loads the settings into GlobalDataStore, shows the printers through DeviceAdapter and sends each
 * row's buttons to the setup screen or a test print. Two receivers keep the screen current: one
 * refreshes USB devices when permission is granted, and the other shows the service's local
 * broadcasts, either a status message or the web channel's state. Billing runs alongside. Once
 * setup finishes, active purchases are queried and the outcome sets the print flag. The subscribe
 * button leads through SubscriptionOptionsActivity back to onActivityResult, which starts the
 * purchase.
 */
package com.lorlanor.posprinterdriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.List;

/**
 * Start screen: printers 1..5 with their setup and test-print buttons, the service's messages,
 * the web channel's state and link code, and the routes to the settings and the subscription.
 */
public class MainActivity extends AppCompatActivity implements DeviceAdapter.OnDeviceActionListener, BillingManager.BillingManagerListener {
    /**
     * Ties the request made by the subscribe button to the check in onActivityResult.
     */
    private static final int REQUEST_SUBSCRIPTION = 2001;

    private DeviceAdapter deviceAdapter;
    private DeviceManager deviceManager;
    private BillingManager billingManager;
    private TextView statusTextView;
    private TextView webStateTextView;

    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as refused, so nothing is refreshed.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                deviceManager.refreshUsbDevices();
            }
        }
    };

    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions registered in onCreate arrive here, so anything else is the web
            // state change; a missing isActive shows as disconnected.
            if ("PRINT_SERVICE_EVENT".equals(intent.getAction())) {
                statusTextView.setText(intent.getStringExtra("message"));
            } else {
                webStateTextView.setText(intent.getBooleanExtra("isActive", false) ? R.string.web_connected : R.string.web_disconnected);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusTextView = findViewById(R.id.statusTextView);
        webStateTextView = findViewById(R.id.webStateTextView);

        GlobalDataStore.sharedPreferences = getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
        // Loaded before the adapter is built, because the adapter is given deviceList itself.
        GlobalDataStore.loadPreferences();

        RecyclerView recyclerView = findViewById(R.id.deviceRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceAdapter = new DeviceAdapter(GlobalDataStore.deviceList, this);
        recyclerView.setAdapter(deviceAdapter);

        EditText linkCodeEditText = findViewById(R.id.linkCodeEditText);
        linkCodeEditText.setText(GlobalDataStore.link_code);
        findViewById(R.id.linkCodeButton).setOnClickListener(v -> {
            // The code is trimmed and saved before the service is asked to connect.
            GlobalDataStore.link_code = linkCodeEditText.getText().toString().trim();
            GlobalDataStore.savePreferences();
            startPrintService();
        });
        findViewById(R.id.settingsButton).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        // The product IDs come from resources; the details list passes through
        // SubscriptionDataHolder to the options screen, which returns the chosen ID.
        findViewById(R.id.subscribeButton).setOnClickListener(v -> billingManager.queryProductDetails(
                Arrays.asList(getResources().getStringArray(R.array.subscription_product_ids)), productDetails -> {
                    SubscriptionDataHolder.setProductDetailsList(productDetails);
                    startActivityForResult(new Intent(this, SubscriptionOptionsActivity.class), REQUEST_SUBSCRIPTION);
                }));

        deviceManager = GlobalDataStore.getDeviceManager(this);
        // The listener is the manager's own onPermissionsGranted, set before the request is made.
        deviceManager.setPermissionsGrantedListener(deviceManager::onPermissionsGranted);
        deviceManager.requestPermissions(this);

        IntentFilter usbFilter = new IntentFilter(DeviceManager.getUsbPermissionAction());
        // From Android 13 on, the receiver is registered with an export flag; not exported means
        // only this app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BootReceiverApiHelper.registerReceiver(this, usbPermissionReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbPermissionReceiver, usbFilter);
        }
        IntentFilter serviceFilter = new IntentFilter("PRINT_SERVICE_EVENT");
        serviceFilter.addAction("WEBSOCKET_STATE_CHANGE");
        // Local broadcasts stay inside this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, serviceFilter);

        // Starts the service only when its switch is on; otherwise the link code button is what
        // starts it.
        if (GlobalDataStore.CURRENT_VALUE_SERVICE_ENABLED) {
            startPrintService();
        }
        // Created last; the subscribe button reads the field only when clicked, so it is set by
        // then.
        billingManager = new BillingManager(this, this);
    }

    /** Connects the web channel, which the service does only while the web switch is on. */
    private void startPrintService() {
        Intent intent = new Intent(this, PrintService.class);
        intent.putExtra("action", "startActionCable");
        ContextCompat.startForegroundService(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each return so that changes saved by the setup screen show; loadPreferences
        // builds a new list, hence the call to updateData.
        GlobalDataStore.loadPreferences();
        deviceAdapter.updateData(GlobalDataStore.deviceList);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for this request code whatever the user chose; grantResults are not read here.
        if (requestCode == DeviceManager.getRequestPermissionCode()) {
            deviceManager.onPermissionsGranted();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SUBSCRIPTION && resultCode == RESULT_OK && data != null) {
            // The offer argument is null here.
            billingManager.queryProductDetailsAndStartSubscription(this, data.getStringExtra("selected_product_id"), null);
        }
    }

    @Override
    public void onConfigureClicked(PPDDevice device) {
        startActivity(new Intent(this, DeviceConfigActivity.class).putExtra("deviceIndex", device.getDeviceIndex()));
    }

    @Override
    public void onPrintTestClicked(PPDDevice device) {
        GlobalDataStore.tryToPrintSimpleTest(this, device.getDeviceIndex());
    }

    /** Only a purchased subscription whose signature verifies lets the app print unmarked. */
    @Override
    public void onPurchaseUpdated(List<Purchase> purchases) {
        // A null list leaves the flag as it was, while an empty list clears it.
        if (purchases == null) {
            return;
        }
        boolean active = false;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && SecurityUtils.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                active = true;
            }
        }
        GlobalDataStore.setCanPrint(active);
    }

    @Override
    public void onBillingSetupFinished() {
        // Asks for the current purchases once billing is connected, so the flag reflects purchases
        // made before this launch.
        billingManager.queryActivePurchases();
    }

    @Override
    public void onStartSubscriptionFlow(ProductDetails productDetails, String offerId) {
        billingManager.startSubscriptionFlow(this, productDetails, offerId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes both receivers registered in onCreate and disconnects billing.
        unregisterReceiver(usbPermissionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        billingManager.disconnect();
    }
}
