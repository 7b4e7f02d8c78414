/*
 * Lists the phone's bonded Bluetooth devices and, when one is tapped, connects to it through the
 * BluetoothPrinterHelper from getInstance(), prints a short test ticket, saves the device's
 * address and name in the "prefs" SharedPreferences, then closes. onCreate wires the buttons and
 * list and loads the devices once. loadPairedDevices fills the devices field and a label list in
 * the same order, so a tapped row's position picks its device. connectToDevice works on a new
 * thread and returns to the UI thread only to report the result.
 */
package com.gardalio.hostapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists paired Bluetooth printers and lets the user select one.
 */
public class PrinterSelectActivity extends AppCompatActivity {

    private ListView listView;
    private TextView tvStatus;
    private BluetoothPrinterHelper printerHelper;
    /**
     * Filled in the same order as the list labels, so an item click's position indexes straight
     * into it.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_select);

        listView  = findViewById(R.id.listDevices);
        tvStatus  = findViewById(R.id.tvStatus);
        Button btnRefresh = findViewById(R.id.btnRefresh);
        Button btnBack    = findViewById(R.id.btnBack);
        printerHelper = BluetoothPrinterHelper.getInstance();

        btnRefresh.setOnClickListener(v -> loadPairedDevices());
        btnBack.setOnClickListener(v -> finish());

        listView.setOnItemClickListener((parent, view, position, id) -> {
            connectToDevice(devices.get(position));
        });

        // Runs once at creation; the Refresh button repeats it, for example after pairing a
        // printer in Settings.
        loadPairedDevices();
    }

    private void loadPairedDevices() {
        // Cleared first, rows too, so a refresh neither appends the same devices a second time nor
        // leaves rows whose devices are gone.
        devices.clear();
        listView.setAdapter(null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            tvStatus.setText("Bluetooth is not available on this device.");
            return;
        }
        if (!adapter.isEnabled()) {
            tvStatus.setText("Please enable Bluetooth first.");
            return;
        }

        Set<BluetoothDevice> paired = adapter.getBondedDevices();
        List<String> labels = new ArrayList<>();

        if (paired != null) {
            for (BluetoothDevice d : paired) {
                devices.add(d);
                labels.add(d.getName() + "\n" + d.getAddress());
            }
        }

        if (devices.isEmpty()) {
            tvStatus.setText("No paired Bluetooth devices found.\n\n" +
                    "Pair your printer first via Android Settings → Bluetooth.");
        } else {
            tvStatus.setText("Tap a printer to connect:");
            listView.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, labels));
        }
    }

    private void connectToDevice(BluetoothDevice device) {
        tvStatus.setText("Connecting to " + device.getName() + "…");
        // Connecting and printing run off the UI thread; every view change below is posted back
        // with runOnUiThread.
        new Thread(() -> {
            try {
                printerHelper.connect(device);
                // Print a small test ticket to confirm
                EscPos test = new EscPos()
                        .init().align(EscPos.ALIGN_CENTER).bold(true)
                        .textLn("ACME AGENT APP").bold(false)
                        .textLn("Printer connected!")
                        .textLn(device.getName())
                        .lineFeed(3).cut();
                // The preferences are written only after connect and print both return without
                // throwing, so a failed attempt leaves any earlier saved printer in place.
                printerHelper.print(test.toBytes());

                // Save printer address and name
                getSharedPreferences("prefs", MODE_PRIVATE).edit()
                        .putString("printer_address", device.getAddress())
                        .putString("printer_name",    device.getName())
                        .apply();

                runOnUiThread(() -> {
                    Toast.makeText(this, "Connected & test page printed!", Toast.LENGTH_SHORT).show();
                    finish();
                });
            } catch (Exception e) {
                // An exception from connecting, building the ticket or printing lands here; the
                // activity stays open so the user can tap again.
                runOnUiThread(() ->
                        tvStatus.setText("Failed to connect: " + e.getMessage() +
                                "\n\nMake sure the printer is on and in range."));
            }
        }).start();
    }
}
