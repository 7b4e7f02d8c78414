/*
 * Turns calls from the portal's WebView JavaScript into native Android actions: printing receipts
 * on a Bluetooth printer, picking and connecting that printer, camera permission and QR scanning,
 * settings screens and page reloads. Printing runs in one path: printReceipt connects if needed,
 * parses the JSON, sends it to buildEscPosFromJson, which picks a layout builder by "type", and
 * passes the resulting bytes to the printer helper. Every builder fills its own EscPos, starting
 * with init and ending with a cut, then returns toBytes. The connection lives in the
 * BluetoothPrinterHelper instance, so a connection made through connectPrinter or printReceipt is
 * reused by later prints until disconnect is called. Methods that only MainActivity can serve are
 * silently skipped when the bridge was built with another Context.
 */
package com.gardalio.hostapp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AndroidBluetoothBridge
 * ----------------------
 * Bridge between the portal's web code (running in the WebView) and native
 * Android code. The portal cannot reach the Bluetooth printer, the camera or
 * app navigation directly, so it calls the methods below, which are exposed
 * to JavaScript through @JavascriptInterface.
 *
 * Printing and connecting return a JSON result string of the form
 *   { "success": true|false, "message": "..." }
 * so the portal can tell whether the action worked.
 */
public class AndroidBluetoothBridge {

    /**
     * Serves shared preferences, resources and startActivity, and is also tested with instanceof
     * to reach MainActivity-only features.
     */
    private final Context context;
    /**
     * Holds the connection state for every print and connect call; it is set once in the
     * constructor from BluetoothPrinterHelper.getInstance().
     */
    private BluetoothPrinterHelper printerHelper;

    public AndroidBluetoothBridge(Context context) {
        this.context = context;
        this.printerHelper = BluetoothPrinterHelper.getInstance();
    }

    /**
     * Called by the portal JS to print a receipt.
     * jsonPayload = JSON describing the receipt (passed from JS).
     * Returns a JSON result string with `success` and `message`.
     */
    @JavascriptInterface
    public String printReceipt(String jsonPayload) {
        // Connects only when the helper reports no connection, so an open connection is reused for
        // repeated prints, and every outcome, including thrown exceptions, becomes a result() JSON
        // string rather than an exception reaching JavaScript.
        try {
            // If not yet connected, try to connect using the last selected printer.
            if (!printerHelper.isConnected()) {
                // The address is read from the private "prefs" file under the key
                // "printer_address"; a missing key yields null, which is handled just below.
                android.content.SharedPreferences prefs =
                        context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                String lastAddr = prefs.getString("printer_address", null);
                if (lastAddr == null) {
                    // No printer has ever been selected.
                    return result(false, "No printer selected. Tap \"Select Printer\" to pair a Bluetooth printer.");
                }
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null) {
                    return result(false, "Bluetooth is not available on this device.");
                }
                if (!adapter.isEnabled()) {
                    return result(false, "Bluetooth is turned off. Enable it and try again.");
                }
                // getRemoteDevice throws IllegalArgumentException for an address that is not a
                // valid Bluetooth address; that exception, like any failure from connect, lands in
                // the general catch and is reported as "Print error".
                BluetoothDevice device = adapter.getRemoteDevice(lastAddr);
                printerHelper.connect(device);
            }

            // Parsing happens after the connection step, so an invalid payload can still trigger a
            // connection attempt before "Invalid receipt data" is returned.
            JSONObject receipt = new JSONObject(jsonPayload);
            byte[] escposData = buildEscPosFromJson(receipt);
            printerHelper.print(escposData);
            return result(true, "Printed successfully");

        } catch (JSONException je) {
            // JSONException must be caught before Exception, since it is a subclass; this keeps
            // malformed receipts distinguishable from printer failures in the returned message.
            return result(false, "Invalid receipt data: " + je.getMessage());
        } catch (Exception e) {
            // Any other failure (connection or write error, etc.)
            return result(false, "Print error: " + e.getMessage());
        }
    }

    /** Returns true if a printer is currently connected. */
    @JavascriptInterface
    public boolean isConnected() {
        // Reports the helper's state only; it does not try to reconnect to the last saved printer
        // the way printReceipt does.
        return printerHelper.isConnected();
    }

    /**
     * Asks MainActivity to reload the portal page.
     * Does nothing if the context is not MainActivity.
     */
    @JavascriptInterface
    public void reloadPortal() {
        // The instanceof check makes this a no-op when the bridge holds any Context other than
        // MainActivity, such as an application context.
        if (context instanceof MainActivity) {
            ((MainActivity) context).reloadPortalPage();
        }
    }

    /** Alias for {@link #reloadPortal()}. */
    @JavascriptInterface
    public void goHome() {
        // Kept as a second JavaScript name for the same reload, so either call from the portal has
        // the same effect.
        reloadPortal();
    }

    // ── QR scan support ───────────────────────────────────────────────────────
    // The camera permission has to be granted at runtime, and only MainActivity
    // can show the system permission dialog, so these methods let the portal JS
    // check and request it, and hand off QR scanning to MainActivity.

    /** True if the app already has the Camera permission. */
    @JavascriptInterface
    public boolean hasCameraPermission() {
        // Only checks the current grant state; it never prompts, so the portal should call
        // requestCameraPermission when this returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks MainActivity to show the system Camera permission dialog.
     * The result is not returned to the portal; it can call
     * hasCameraPermission() again to check.
     */
    @JavascriptInterface
    public void requestCameraPermission() {
        // Nothing is returned here because the dialog's answer arrives later in MainActivity; a
        // false result from a later hasCameraPermission call means the user has not granted it.
        if (context instanceof MainActivity) {
            ((MainActivity) context).requestCameraPermissionFromJs();
        }
    }

    /** Opens this app's detail screen in Android Settings. */
    @JavascriptInterface
    public void openAppSettings() {
        // Targets this package's details page, where the user can grant a permission manually
        // after refusing the system dialog.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a Context that is
        // not an Activity; it lets this work whatever Context the bridge holds.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Asks MainActivity to launch the QR scanner. */
    @JavascriptInterface
    public void startQrScanner() {
        // Like the other MainActivity hand-offs, this does nothing for other Context types, and no
        // scan result is returned from this method.
        if (context instanceof MainActivity) {
            ((MainActivity) context).launchQrScanner();
        }
    }

    // ── Printer selection support ─────────────────────────────────────────────
    // Lets the portal open the printer-pairing screen, list paired devices and
    // connect to one by address.

    /**
     * Opens PrinterSelectActivity (this app's own printer-pairing screen).
     */
    @JavascriptInterface
    public void openBluetoothSettings() {
        // Despite the method name, this opens the app's own PrinterSelectActivity, not the system
        // Bluetooth settings; the new-task flag lets it start from any Context.
        Intent intent = new Intent(context, PrinterSelectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns a JSON array of all paired Bluetooth devices.
     * Format: [{"name":"Printer","address":"XX:XX:XX:XX:XX:XX"}, ...]
     * Returns "[]" on any error.
     */
    @JavascriptInterface
    public String listPairedPrinters() {
        try {
            // Every bonded device is listed, not only printers, so the portal or user must pick
            // the right one from the returned addresses.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            JSONArray arr = new JSONArray();
            // A device without a Bluetooth adapter yields an empty array, the same shape as the
            // error case, so JavaScript can always parse the result.
            if (adapter == null) return arr.toString();
            Set<BluetoothDevice> paired = adapter.getBondedDevices();
            if (paired != null) {
                for (BluetoothDevice d : paired) {
                    JSONObject o = new JSONObject();
                    // getName can return null for a bonded device, so "Unknown" keeps the "name"
                    // field a string in every entry.
                    o.put("name", d.getName() != null ? d.getName() : "Unknown");
                    o.put("address", d.getAddress());
                    arr.put(o);
                }
            }
            return arr.toString();
        } catch (Exception e) {
            // Any exception during enumeration collapses to an empty list; the portal cannot tell
            // an error apart from having no paired devices.
            return "[]";
        }
    }

    /**
     * Connects printerHelper to a specific device by MAC address.
     * Returns a JSON result string — same {"success":...,"message":"..."}
     * contract as printReceipt.
     */
    @JavascriptInterface
    public String connectPrinter(String address) {
        // Unlike printReceipt, this does not check whether Bluetooth is enabled before connecting;
        // a failure from connect is caught below and reported as "Connection failed".
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return result(false, "Bluetooth not available on this device.");
            }
            // An invalid address makes getRemoteDevice throw IllegalArgumentException, which is
            // returned as a failure result with that exception's message.
            BluetoothDevice device = adapter.getRemoteDevice(address);
            printerHelper.connect(device);
            Toast.makeText(context, "Printer connected: " + device.getName(),
                    Toast.LENGTH_SHORT).show();
            // The helper now holds this device, so later printReceipt calls reuse the connection
            // instead of reading the saved address.
            return result(true, "Connected to " + device.getName());
        } catch (Exception e) {
            return result(false, "Connection failed: " + e.getMessage());
        }
    }

    /** Releases the Bluetooth printer connection. */
    public void disconnect() {
        // Not annotated with @JavascriptInterface, so only native code can call it; the null check
        // guards the field even though the constructor assigns it.
        if (printerHelper != null) {
            printerHelper.disconnect();
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // ESC/POS builder — converts a JSON receipt into raw printer bytes,
    // choosing the layout by the "type" field.
    // ──────────────────────────────────────────────────────────────────────────
    private byte[] buildEscPosFromJson(JSONObject r) throws JSONException {
        // A missing "type" and any unrecognised value both fall through to the transfer layout,
        // for example {"type":"refund"} prints a transfer receipt.
        String type = r.optString("type", "transfer");
        if ("host_sales".equals(type))   return buildHostSalesEscPos(r);
        if ("ticket".equals(type))       return buildTicketEscPos(r);
        if ("luggage".equals(type))      return buildLuggageEscPos(r);
        if ("trip_closing".equals(type)) return buildTripClosingEscPos(r);
        // "lines" is the structured test-page format; "test" prints the same page.
        if ("test".equals(type) || "lines".equals(type)) return buildTestEscPos(r);
        return buildTransferEscPos(r);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Printer test page — prints each structured line with its formatting.
    //
    // Line types:
    //   center      → centred, normal size
    //   center_bold → centred, bold
    //   big         → centred, bold + double size
    //   row         → label/value row
    //   rule        → solid separator
    //   dashed_rule → dashed separator
    //   anything else → left-aligned plain text
    // ──────────────────────────────────────────────────────────────────────────
    private byte[] buildTestEscPos(JSONObject r) throws JSONException {
        // init is called first on every page so the printer starts from a known formatting state
        // before any alignment or bold commands.
        EscPos p = new EscPos();
        p.init();

        JSONArray lines = r.optJSONArray("lines");
        // An absent or empty "lines" array prints a fixed default page, so a payload of just
        // {"type":"test"} still proves the printer works.
        if (lines == null || lines.length() == 0) {
            // Default test page when no lines are given
            p.align(EscPos.ALIGN_CENTER).bold(true)
             .textLn("INTER AFRICA EXPRESS BUS").bold(false)
             .rule()
             .bold(true).textLn("** PRINTER TEST **").bold(false)
             .rule()
             .textLn("Printer is working!")
             .rule();
        } else {
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                // A line without a "type" gets the empty string, which no case matches, so it
                // prints as left-aligned plain text.
                String type = line.optString("type", "");
                switch (type) {
                    case "center":
                        p.align(EscPos.ALIGN_CENTER).textLn(line.optString("text", ""));
                        break;
                    case "center_bold":
                        p.align(EscPos.ALIGN_CENTER).bold(true)
                         .textLn(line.optString("text", ""))
                         .bold(false);
                        break;
                    case "big":
                        p.align(EscPos.ALIGN_CENTER).bold(true).doubleSize(true)
                         .textLn(line.optString("text", ""))
                         .doubleSize(false).bold(false);
                        break;
                    case "row":
                        p.align(EscPos.ALIGN_LEFT)
                         .row(line.optString("label", ""), line.optString("value", ""));
                        break;
                    case "rule":
                        p.rule();
                        break;
                    case "dashed_rule":
                        p.dashedRule();
                        break;
                    default: // anything else → left-align text
                        p.align(EscPos.ALIGN_LEFT).textLn(line.optString("text", ""));
                        break;
                }
            }
        }

        // Feed the paper past the print head, then cut
        p.lineFeed(3).cut();
        return p.toBytes();
    }

    /**
     * Prints the logo at the top of the receipt, or, if the logo resource
     * fails to load, falls back to bold text.
     */
    private void brand(EscPos p) {
        // decodeResource returns null when the resource cannot be decoded, and any exception is
        // swallowed, so either failure leads to the bold text fallback instead of aborting the
        // print.
        Bitmap logo = null;
        try { logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ticket_logo); }
        catch (Exception ignored) {}

        p.align(EscPos.ALIGN_CENTER);
        if (logo != null) {
            p.raster(logo);
        } else {
            p.bold(true).textLn("INTER AFRICA EXPRESS BUS").bold(false);
        }
        // Printed in both branches, so the subtitle and blank line follow the header whether the
        // logo or the text was used.
        p.textLn("Express Passenger Services").lineFeed();
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Passenger ticket builder:
    //   Brand → label → bookingRef → route → seat → trip details →
    //   passenger details → payment breakdown → sold by → WiFi → loyalty →
    //   QR code → footer
    // ──────────────────────────────────────────────────────────────────────────
    private byte[] buildTicketEscPos(JSONObject r) throws JSONException {
        // Missing fields print "—" for required lines such as ref, route and seat, while optional
        // rows and whole sections are skipped when their field is empty or not positive.
        EscPos p = new EscPos();
        p.init();

        brand(p);

        // Label
        p.align(EscPos.ALIGN_CENTER).bold(true).textLn("** PASSENGER TICKET **").bold(false)
         .rule();

        // Half ticket banner
        boolean halfTicket = r.optBoolean("halfTicket", false);
        String halfRule = r.optString("halfTicketRule", "");
        // The half-ticket rule text is resolved once here and reused by the notice near the
        // footer, so both places show the same wording.
        if (halfTicket) {
            if (halfRule.isEmpty()) halfRule = "Child aged 3 to 8 years";
            p.align(EscPos.ALIGN_CENTER).bold(true).textLn("*** HALF TICKET ***").bold(false)
             .textLn(halfRule).rule();
        }

        // Booking ref (bold)
        String ref = r.optString("ref", "—");
        // ref is kept for the QR fallback below; its default "—" never starts with "IA-", so a
        // ticket without a reference gets no automatic QR code.
        p.align(EscPos.ALIGN_CENTER).bold(true).textLn(ref).bold(false).dashedRule();

        // Route
        String route = r.optString("route", "—");
        p.align(EscPos.ALIGN_CENTER).bold(true).textLn(route).bold(false).lineFeed();

        // Seat
        String seat = r.optString("seat", "—");
        p.align(EscPos.ALIGN_CENTER).textLn("SEAT(S): " + seat).dashedRule();

        // Trip details
        p.align(EscPos.ALIGN_LEFT)
         .row("Date:", r.optString("date", "—"))
         .row("Departs:", r.optString("time", "—"));
        String arrTime = r.optString("arriveTime", "");
        // Each optional trip row is printed only when its field is a non-empty string; a missing
        // field defaults to "" and is omitted.
        if (!arrTime.isEmpty()) p.row("Arrives:", arrTime);
        String tripCode = r.optString("tripCode", "");
        if (!tripCode.isEmpty()) p.row("Trip Code:", tripCode);
        String driver = r.optString("driver", "");
        if (!driver.isEmpty()) p.row("Driver:", driver);
        String bus = r.optString("bus", "");
        if (!bus.isEmpty()) p.row("Bus:", bus);
        String host = r.optString("hostName", "");
        if (!host.isEmpty()) p.row("Host:", host);
        p.dashedRule();

        // Passenger
        String passenger = r.optString("passenger", "—");
        p.align(EscPos.ALIGN_CENTER).bold(true).textLn("-- PASSENGER --").bold(false)
         .align(EscPos.ALIGN_LEFT)
         .row("Name:", passenger);
        String phone = r.optString("phone", "");
        if (!phone.isEmpty()) p.row("Phone:", phone);
        p.dashedRule();

        // Payment
        p.align(EscPos.ALIGN_CENTER).bold(true).textLn("-- PAYMENT --").bold(false)
         .align(EscPos.ALIGN_LEFT);
        // Payment breakdown (only when multi-method)
        JSONArray payBreakdown = r.optJSONArray("paymentBreakdown");
        // A single-entry breakdown is treated like no breakdown and prints the plain Amount and
        // Method rows; with two or more entries each method gets a "USD" row and "amount" becomes
        // the Total row.
        if (payBreakdown != null && payBreakdown.length() > 1) {
            for (int i = 0; i < payBreakdown.length(); i++) {
                JSONObject row = payBreakdown.getJSONObject(i);
                p.row(row.optString("method", "") + ":", "USD " + row.optString("amount", "0.00"));
            }
            p.row("Total:", r.optString("amount", "—"));
        } else {
            p.row("Amount:", r.optString("amount", "—"))
             .row("Method:", r.optString("method", "—"));
        }
        p.row("Status:", r.optString("status", "—"));
        // The reschedule section appears only for a positive penalty, so totalPaid and
        // rescheduleCount are ignored when penalty is zero or missing; for example penalty 2.5
        // prints "USD 2.50".
        double penalty = r.optDouble("penalty", 0);
        if (penalty > 0) {
            p.row("Resched fee:", String.format("USD %.2f", penalty));
            double totalPaid = r.optDouble("totalPaid", 0);
            // The 0.005 threshold treats amounts that would round to 0.00 as zero, so no "TOTAL
            // PAID: USD 0.00" line is printed.
            if (totalPaid > 0.005)
                p.dashedRule().bold(true).row("TOTAL PAID:",
                        String.format("USD %.2f", totalPaid)).bold(false);
            int rCount = r.optInt("rescheduleCount", 0);
            if (rCount > 0) p.row("Rescheduled:", rCount + "x");
        }
        p.dashedRule();

        // Sold by
        String soldBy = r.optString("agentName", "");
        // agentName takes priority; issuedBy is used only when agentName is missing or empty, and
        // the row is skipped if both are empty.
        if (soldBy.isEmpty()) soldBy = r.optString("issuedBy", "");
        if (!soldBy.isEmpty()) p.row("Sold By:", soldBy);

        // WiFi (if configured)
        String wifiPwd  = r.optString("wifiPassword", "");
        String wifiName = r.optString("wifiSsid", "");
        // The WiFi block appears when either value is set, and each row inside is printed only for
        // its own non-empty value.
        if (!wifiPwd.isEmpty() || !wifiName.isEmpty()) {
            p.dashedRule().align(EscPos.ALIGN_CENTER).bold(true)
             .textLn("-- BUS WiFi --").bold(false)
             .align(EscPos.ALIGN_LEFT);
            if (!wifiName.isEmpty()) p.row("Network:", wifiName);
            if (!wifiPwd.isEmpty())  p.row("Password:", wifiPwd);
        }

        // Loyalty
        int pointsEarned = r.optInt("pointsEarned", 0);
        // -1 marks an absent balance, so a real balance of 0 still prints "Balance: 0 pts" while a
        // missing one hides the row.
        long loyaltyBalance = r.optLong("loyaltyBalance", -1);
        if (pointsEarned > 0 || loyaltyBalance >= 0) {
            p.dashedRule().align(EscPos.ALIGN_CENTER).bold(true)
             .textLn("-- LOYALTY POINTS --").bold(false)
             .align(EscPos.ALIGN_LEFT);
            if (pointsEarned > 0) p.row("Earned:", "+" + pointsEarned + " pts");
            if (loyaltyBalance >= 0) p.row("Balance:", loyaltyBalance + " pts");
        }
        p.dashedRule();

        // Printed timestamp
        String printed = r.optString("printed", "");
        if (!printed.isEmpty()) p.row("Printed:", printed);

        // QR code data (prefer "qr" field, fall back to an "IA-" booking ref)
        String qrData = r.optString("qr", "");
        // An explicit "qr" value wins; otherwise a reference such as "IA-1234" becomes the QR
        // content, and any other reference produces no QR block.
        if (qrData.isEmpty() && ref.startsWith("IA-")) qrData = ref;
        if (!qrData.isEmpty()) {
            p.lineFeed().align(EscPos.ALIGN_CENTER).qr(qrData).textLn("Scan to check in");
        }

        // Half ticket notice
        if (halfTicket) {
            // The half-ticket notice repeats the banner near the QR code, using the same halfRule
            // resolved at the top.
            p.lineFeed().align(EscPos.ALIGN_CENTER).bold(true).textLn("HALF TICKET")
             .bold(false).textLn(halfRule).textLn("Age proof required at boarding.");
        }

        // Footer
        p.lineFeed().align(EscPos.ALIGN_CENTER)
         .textLn("Valid for one journey only.")
         .textLn("Not transferable.")
         .bold(true).textLn("NON-REFUNDABLE").bold(false)
         .bold(true).textLn("THANK YOU!").bold(false)
         .lineFeed(4).cut();

        return p.toBytes();
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Host on-bus sales report builder.
    //
    // JSON fields read:
    // {
    //   "type": "host_sales", "trip_id", "route", "host",
    //   "passengers": [ { "ticket_no", "amount", "drop_off",
    //                     "payment_method", "seats", "name" }, ... ],
    //   "ticket_from","ticket_to","ticket_count","total_amount",
    //   "seat_total","luggage_collected","luggage_bags","printed"
    // }
    // ──────────────────────────────────────────────────────────────────────────
    private byte[] buildHostSalesEscPos(JSONObject r) throws JSONException {
        // Header rows are always printed; a missing trip_id prints "0" and a missing "printed"
        // value prints an empty value.
        EscPos p = new EscPos();
        p.init()
         .align(EscPos.ALIGN_CENTER).bold(true).textLn("INTER AFRICA EXPRESS BUS").bold(false)
         .textLn("Host On-Bus Sales").lineFeed()
         .rule()
         .align(EscPos.ALIGN_LEFT)
         .row("Trip #:", String.valueOf(r.optInt("trip_id", 0)))
         .row("Route:",  r.optString("route", "—"))
         .row("Host:",   r.optString("host",  "—"))
         .row("Printed:", r.optString("printed", ""))
         .dashedRule();

        JSONArray pass = r.optJSONArray("passengers");
        if (pass == null || pass.length() == 0) {
            p.textLn("No host sales on this trip.");
        } else {
            // Section title
            p.align(EscPos.ALIGN_CENTER).bold(true).textLn("SALES").bold(false)
             .align(EscPos.ALIGN_LEFT);

            for (int i = 0; i < pass.length(); i++) {
                JSONObject pa = pass.getJSONObject(i);
                // A present, non-null ticket_no gives a label like "#123"; otherwise the 1-based
                // position is used, so the third passenger without a number shows "3.".
                String ref   = pa.has("ticket_no") && !pa.isNull("ticket_no")
                               ? "#" + pa.optString("ticket_no","") : (i+1) + ".";
                String seats = pa.optString("seats","");
                // truncate keeps the first line narrow; for example a 15-character name becomes
                // its first 11 characters plus ".".
                String name  = truncate(pa.optString("name",""), 12);
                double amt   = pa.optDouble("amount", 0);
                String drop  = pa.optString("drop_off","");
                String pay   = pa.optString("payment_method","");

                // Row 1: ref | seats | name | $amount
                p.textLn(ref + " " + (seats.isEmpty()?"-":seats) + " " + name + " $" + String.format("%.2f", amt));

                // Optional row 2: drop-off
                if (!drop.isEmpty()) {
                    p.textLn("   To: " + truncate(drop, 18));
                }
                // Optional row 3: payment method
                if (!pay.isEmpty()) {
                    p.textLn("   " + pay);
                }
            }

            // ── Totals ───────────────────────────────────────────────────────
            double total     = r.optDouble("total_amount",       0);
            // seat_total defaults to total_amount, so when it is missing the Seats row shows the
            // full total.
            double seatTotal = r.optDouble("seat_total",         total);
            double lugAmt    = r.optDouble("luggage_collected",  0);
            int    bags      = r.optInt("luggage_bags",          0);
            int    count     = r.optInt("ticket_count",          0);

            p.dashedRule()
             .row("Tickets:", String.valueOf(count));

            // The Seats and Luggage split is shown only when luggage money above 0.005 was
            // collected; otherwise only Tickets and TOTAL appear.
            if (lugAmt > 0.005) {
                p.row("Seats:", "$" + String.format("%.2f", seatTotal))
                 .row("Luggage (" + bags + "):", "$" + String.format("%.2f", lugAmt));
            }

            p.bold(true)
             .row("TOTAL:", "$" + String.format("%.2f", total))
             .bold(false);

            // Ticket book range
            int tFrom = r.optInt("ticket_from", 0);
            int tTo   = r.optInt("ticket_to",   0);
            // The ticket book range is printed only when both ends are positive, so a missing or
            // zero bound hides it.
            if (tFrom > 0 && tTo > 0) {
                p.row("Book:", tFrom + " - " + tTo);
            }
        }

        p.dashedRule()
         .textLn("Host sign: ____________________")
         .lineFeed().rule()
         .align(EscPos.ALIGN_CENTER).bold(true).textLn("THANK YOU!").bold(false)
         .lineFeed(4).cut();
        return p.toBytes();
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Transfer receipt builder — supports PASSENGER transfer (space-padded
    // column table) and MONEY transfer.
    //
    // JSON fields read:
    // {
    //   "type": "transfer",
    //   "transfer_type": "PASSENGER" | other (money transfer),
    //   "receipt_no", "date", "time", "agent", "agent_phone", "stop",
    //   "trip_id", "route", "departure", "bus_reg", "host",
    //   "ticket_count", "ecocash_total", "cash_total", "total_amount",
    //   "penalty_charged", "penalty_received", "money_with_fees",
    //   "passengers": [ { "name","seats","drop_off","amount","ref" }, ... ],
    //   "booking_refs", "supplies",
    //   -- or for money transfer --
    //   "payment_method", "cash_amount", "reference_number",
    //   "notes"
    // }
    // ──────────────────────────────────────────────────────────────────────────
    private byte[] buildTransferEscPos(JSONObject r) throws JSONException {
        // The header, agent and trip blocks are shared by both transfer kinds; the branch on
        // transfer_type then chooses the passenger or money section, and notes and signatures
        // follow for both.
        EscPos p = new EscPos();
        p.init()
         .align(EscPos.ALIGN_CENTER).bold(true).textLn("INTER AFRICA EXPRESS BUS").bold(false)
         .textLn("Host Transfer Receipt").lineFeed()
         .rule()
         .align(EscPos.ALIGN_LEFT)
         .row("Receipt No:", r.optString("receipt_no", "—"))
         .row("Date:", r.optString("date", ""))
         .row("Time:", r.optString("time", ""))
         .dashedRule();

        // Agent block
        p.align(EscPos.ALIGN_CENTER).bold(true).textLn("-- AGENT --").bold(false).align(EscPos.ALIGN_LEFT)
         .row("Name:", r.optString("agent", "—"))
         .row("Stop:", r.optString("stop", "—"));
        String agentPhone = r.optString("agent_phone", "");
        if (!agentPhone.isEmpty()) p.row("Phone:", agentPhone);
        p.dashedRule();

        // Trip block
        p.align(EscPos.ALIGN_CENTER).bold(true).textLn("-- TRIP DETAILS --").bold(false).align(EscPos.ALIGN_LEFT)
         .row("Trip #:", String.valueOf(r.optInt("trip_id", 0)))
         .row("Route:", r.optString("route", "—"))
         .row("Dep:", r.optString("departure", "—"))
         .row("Bus Reg:", r.optString("bus_reg", "—"))
         .row("Host:", r.optString("host", "—"))
         .dashedRule();

        // The comparison is exact and case-sensitive, so a missing transfer_type means passenger
        // transfer, while "passenger" or any other value prints the money transfer section.
        String transferType = r.optString("transfer_type", "PASSENGER");
        if ("PASSENGER".equals(transferType)) {
            p.align(EscPos.ALIGN_CENTER).bold(true).textLn("PASSENGER TRANSFER").bold(false).align(EscPos.ALIGN_LEFT)
             .row("Total Tickets:", String.valueOf(r.optInt("ticket_count", 0)));

            // Payment breakdown
            double ecoTotal  = r.optDouble("ecocash_total", 0);
            double cashTotal = r.optDouble("cash_total", 0);
            // Each payment total row appears only when that total is positive, while Total Amount
            // below is always printed, even as "$0.00".
            if (ecoTotal > 0)  p.row("  EcoCash:", "$" + String.format("%.2f", ecoTotal));
            if (cashTotal > 0) p.row("  Cash:",    "$" + String.format("%.2f", cashTotal));

            p.row("Total Amount:", "$" + String.format("%.2f", r.optDouble("total_amount", 0)));

            // Penalty block
            double penChg  = r.optDouble("penalty_charged", 0);
            double penRcvd = r.optDouble("penalty_received", 0);
            if (penChg > 0) {
                p.dashedRule()
                 .bold(true).row("Penalty Chgd:", "$" + String.format("%.2f", penChg)).bold(false);
                // " (partial)" is appended when less was received than charged; for example
                // charged 5 and received 3 prints "$3.00 (partial)".
                p.row("Penalty Rcvd:", "$" + String.format("%.2f", penRcvd)
                        + (penRcvd < penChg ? " (partial)" : ""));
                // money_with_fees is only read inside the penalty block, and only printed when
                // above 0.005, so it never appears without a positive charged penalty.
                double netTotal = r.optDouble("money_with_fees", 0);
                if (netTotal > 0.005)
                    p.bold(true).row("Money + Fees:", "$" + String.format("%.2f", netTotal)).bold(false);
            }
            p.dashedRule();

            // Passenger table with space-padded columns: # Seat Name DropOff $Amt
            JSONArray pass = r.optJSONArray("passengers");
            if (pass != null && pass.length() > 0) {
                p.align(EscPos.ALIGN_CENTER).bold(true).textLn("PASSENGERS").bold(false).align(EscPos.ALIGN_LEFT);
                // Header
                p.text(padRight("#",3)).text(padRight("Seat",6)).text(padRight("Name",13))
                 .text(padRight("DropOff",9)).textLn(padLeft("$Amt",6));
                p.rule();
                for (int i = 0; i < pass.length(); i++) {
                    JSONObject pa = pass.getJSONObject(i);
                    // Columns are 3+6+13+9+6 = 37 characters wide; padRight and padLeft cut longer
                    // values, so each row stays exactly that width and columns line up under the
                    // header.
                    String num   = padRight(String.valueOf(i+1), 3);
                    String seats = padRight(pa.optString("seats","—"), 6);
                    String name  = padRight(truncate(pa.optString("name","Unknown"), 13), 13);
                    String drop  = padRight(truncate(pa.optString("drop_off","—"), 9), 9);
                    String amt   = padLeft(String.format("%.2f", pa.optDouble("amount",0)), 6);
                    p.textLn(num + seats + name + drop + amt);
                }
                p.rule();
                // Total row
                double totAmt = r.optDouble("total_amount", 0);
                // 22 spaces plus "TOTAL " (6) plus a 9-wide amount also make 37 characters, so the
                // total ends under the amount column; for example 45.5 prints "   $45.50" after
                // the label.
                p.textLn(padRight("", 22) + "TOTAL " + padLeft("$"+String.format("%.2f",totAmt), 9));
                p.dashedRule();
            }

            // Booking refs (from "booking_refs", or collected from passengers)
            JSONArray refs = r.optJSONArray("booking_refs");
            // Refs are gathered from the passengers only when "booking_refs" is absent; passengers
            // with an empty or missing "ref" add nothing, and the section is skipped if no refs
            // remain.
            if (refs == null) {
                refs = new JSONArray();
                JSONArray passCheck = r.optJSONArray("passengers");
                if (passCheck != null)
                    for (int i = 0; i < passCheck.length(); i++) {
                        String ref2 = passCheck.getJSONObject(i).optString("ref","");
                        if (!ref2.isEmpty()) refs.put(ref2);
                    }
            }
            if (refs.length() > 0) {
                p.bold(true).textLn("Booking Refs:").bold(false);
                for (int i = 0; i < refs.length(); i++) {
                    p.textLn("  " + refs.getString(i));
                }
                p.dashedRule();
            }

            // Items given to host (supplies block)
            JSONObject sup = r.optJSONObject("supplies");
            if (sup != null) {
                // The supplies block needs at least one positive quantity, and each item row is
                // printed only for its own positive count; only the snacks label can be overridden
                // through "snacks_label".
                int sQty = sup.optInt("snacks_qty",0), wQty = sup.optInt("water_qty",0),
                    eQty = sup.optInt("earphones_qty",0);
                if (sQty > 0 || wQty > 0 || eQty > 0) {
                    p.align(EscPos.ALIGN_CENTER).bold(true).textLn("ITEMS GIVEN TO HOST").bold(false).align(EscPos.ALIGN_LEFT);
                    if (sQty > 0) p.row(sup.optString("snacks_label","Snacks") + ":", "x" + sQty);
                    if (wQty > 0) p.row("Water (bottles):",  "x" + wQty);
                    if (eQty > 0) p.row("Earphones:",        "x" + eQty);
                    p.dashedRule();
                }
            }

        } else {
            // ── MONEY TRANSFER ────────────────────────────────────────────────
            p.align(EscPos.ALIGN_CENTER).bold(true).textLn("MONEY TRANSFER").bold(false).align(EscPos.ALIGN_LEFT)
             .row("Method:", r.optString("payment_method", "CASH"))
             .row("Amount:", "$" + String.format("%.2f", r.optDouble("cash_amount", 0)));
            // The reference row is optional, while Method defaults to "CASH" and Amount to $0.00
            // when their fields are missing.
            String ref = r.optString("reference_number", "");
            if (!ref.isEmpty()) p.row("Ref #:", ref);
            p.dashedRule();
        }

        // Notes
        String notes = r.optString("notes", "");
        // Notes are read after the branch, so they print for both passenger and money transfers.
        if (!notes.isEmpty()) p.textLn("Note: " + notes).dashedRule();

        // Signature lines
        p.lineFeed()
         .textLn("Agent sign: ____________________")
         .lineFeed()
         .textLn("Host sign:  ____________________")
         .lineFeed().rule()
         .align(EscPos.ALIGN_CENTER).textLn("Keep this receipt for records.")
         .bold(true).textLn("THANK YOU!").bold(false)
         .lineFeed(4).cut();

        return p.toBytes();
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Luggage tag builder.
    //
    // JSON fields read:
    // {
    //   "type": "luggage",
    //   "ref", "passenger", "origin", "destination",
    //   "seat", "departure", "weight", "printed"
    // }
    // ──────────────────────────────────────────────────────────────────────────
    private byte[] buildLuggageEscPos(JSONObject r) throws JSONException {
        EscPos p = new EscPos();
        p.init()
         .align(EscPos.ALIGN_CENTER).bold(true).textLn("INTER AFRICA EXPRESS BUS").bold(false)
         .lineFeed()
         .align(EscPos.ALIGN_CENTER).bold(true).textLn("*** LUGGAGE TAG ***").bold(false)
         .rule();

        // Like the ticket, a missing ref prints "—" so the tag still has a visible reference line.
        String ref = r.optString("ref", "—");
        p.align(EscPos.ALIGN_CENTER).bold(true).textLn(ref).bold(false).dashedRule();

        String orig  = r.optString("origin", "");
        String dest  = r.optString("destination", "");
        // The route line prints when either end is known, so an empty destination gives a line
        // such as "Harare -> " with nothing after the arrow.
        if (!orig.isEmpty() || !dest.isEmpty())
            p.align(EscPos.ALIGN_CENTER).bold(true)
             .textLn(orig + " -> " + dest).bold(false);

        p.lineFeed()
         .align(EscPos.ALIGN_LEFT)
         .row("Passenger:", r.optString("passenger", "—"))
         .row("Seat:",      r.optString("seat", "—"))
         .row("Departs:",   r.optString("departure", "—"))
         .dashedRule();

        // Weight (bold)
        double weight = r.optDouble("weight", 0);
        // The weight is shown with one decimal; for example 12.34 prints "WEIGHT: 12.3 kg", and a
        // missing weight prints "WEIGHT: 0.0 kg".
        p.align(EscPos.ALIGN_CENTER).bold(true)
         .textLn(String.format("WEIGHT: %.1f kg", weight))
         .bold(false);
        p.dashedRule();

        String printed = r.optString("printed", "");
        if (!printed.isEmpty()) p.row("Printed:", printed);

        p.lineFeed().align(EscPos.ALIGN_CENTER).textLn("Handle with care.")
         .lineFeed(4).cut();
        return p.toBytes();
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Trip closing report builder.
    //
    // JSON fields read:
    // {
    //   "type": "trip_closing",
    //   "trip_code", "route", "departure", "bus",
    //   "passengers_total", "passengers_checked_in",
    //   "water_issued",     "water_remaining",
    //   "snacks_issued",    "snacks_remaining",
    //   "earphones_issued", "earphones_remaining",
    //   "lays_issued",      "lays_remaining",
    //   "shortage_note"
    // }
    // ──────────────────────────────────────────────────────────────────────────
    private byte[] buildTripClosingEscPos(JSONObject r) throws JSONException {
        // Unlike the other builders, this one never reads a "printed" field from the payload; the
        // time is taken from the device clock with the default locale.
        EscPos p = new EscPos();

        // Printed timestamp is always the current device time
        String printed = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(new Date());

        p.init()
         .align(EscPos.ALIGN_CENTER).bold(true).textLn("INTER AFRICA EXPRESS BUS").bold(false)
         .textLn("Express Passenger Services")
         .lineFeed()
         .bold(true).textLn("=== TRIP CLOSING REPORT ===").bold(false)
         .rule()
         .align(EscPos.ALIGN_LEFT)
         .row("Trip Code:",  r.optString("trip_code", "---"))
         .row("Route:",      r.optString("route", "---"))
         .row("Departure:",  r.optString("departure", "---"))
         .row("Bus:",        r.optString("bus", "---"))
         .dashedRule();

        // Passengers boarded
        int checkedIn = r.optInt("passengers_checked_in", 0);
        // Both counts default to 0, so a payload missing them prints "0 / 0 BOARDED".
        int total     = r.optInt("passengers_total", 0);
        p.align(EscPos.ALIGN_CENTER).bold(true).textLn("PASSENGERS AT LAST STOP").bold(false)
         .bold(true).textLn(checkedIn + " / " + total + " BOARDED").bold(false)
         .dashedRule();

        // Product balance table: Water, Snacks, Earphones, Lays
        p.align(EscPos.ALIGN_LEFT).bold(true).textLn("PRODUCT BALANCES").bold(false).lineFeed();
        // The header uses 12+7+7+6 = 32 characters, the same widths as each product row below, so
        // the columns line up.
        p.textLn(padRight("Item", 12) + padLeft("Issued", 7) + padLeft("Remain", 7) + padLeft("Short", 6));
        p.dashedRule();

        // The three arrays are parallel: index i of products names the item whose counts come from
        // issuedK[i] and remainK[i], so they must stay in the same order and length.
        String[] products = {"Water", "Snacks", "Earphones", "Lays"};
        String[] issuedK  = {"water_issued",    "snacks_issued",    "earphones_issued",    "lays_issued"};
        String[] remainK  = {"water_remaining", "snacks_remaining", "earphones_remaining", "lays_remaining"};

        for (int i = 0; i < products.length; i++) {
            int issued    = r.optInt(issuedK[i], 0);
            // Missing or JSON null remaining count is treated as unknown (-1)
            // and displayed as N/A.
            int remaining = r.isNull(remainK[i]) ? -1 : r.optInt(remainK[i], -1);
            // A shortage is counted only when something was issued, the remaining count is known
            // and it is below issued; for example issued 10 and remaining 7 gives 3, while
            // remaining 12 gives 0.
            int short_    = (issued > 0 && remaining >= 0 && remaining < issued) ? (issued - remaining) : 0;
            // JSONObject.isNull is true for a missing key as well as JSON null, and a non-numeric
            // value falls back to -1 through optInt, so all three print "N/A" with "-" for
            // shortage.
            String remStr  = (remaining < 0) ? "N/A" : String.valueOf(remaining);
            String shortStr = short_ > 0 ? String.valueOf(short_) : "-";
            p.textLn(padRight(products[i], 12) + padLeft(String.valueOf(issued), 7) + padLeft(remStr, 7) + padLeft(shortStr, 6));
        }
        p.dashedRule();

        // Shortage note (omit if empty)
        String shortageNote = r.optString("shortage_note", "").trim();
        if (!shortageNote.isEmpty()) {
            p.align(EscPos.ALIGN_LEFT).bold(true).textLn("SHORTAGE NOTE:").bold(false)
             .textLn(shortageNote).lineFeed();
        }

        // Printed timestamp + signature
        p.rule()
         .align(EscPos.ALIGN_CENTER)
         .textLn("Printed: " + printed)
         .textLn("Host signature: ________________")
         .lineFeed(4).cut();

        return p.toBytes();
    }

    // ── String helpers for column alignment ──────────────────────────────────

    /** Right-pad a string to a fixed width (cuts it if longer). */
    private static String padRight(String s, int width) {
        // A null input is treated as empty, so the result is always exactly width characters long.
        if (s == null) s = "";
        // Longer text is cut from the end; for example padRight("Earphones", 6) gives "Earpho",
        // and padRight("ab", 4) gives "ab" plus two spaces.
        if (s.length() >= width) return s.substring(0, width);
        StringBuilder sb = new StringBuilder(s);
        for (int i = s.length(); i < width; i++) sb.append(' ');
        return sb.toString();
    }

    /** Left-pad (right-align) a string to a fixed width (cuts it if longer). */
    private static String padLeft(String s, int width) {
        // Mirrors padRight but puts the spaces first, which right-aligns numbers; for example
        // padLeft("5.00", 6) gives two spaces then "5.00".
        if (s == null) s = "";
        if (s.length() >= width) return s.substring(0, width);
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < width; i++) sb.append(' ');
        sb.append(s);
        return sb.toString();
    }

    /** Truncate a string to maxLen characters, ending with "." when cut. */
    private static String truncate(String s, int maxLen) {
        if (s == null) return "";
        // The kept text plus the "." is exactly maxLen characters; for example
        // truncate("Johannesburg", 9) gives "Johannes.", and strings of maxLen or fewer come back
        // unchanged.
        return s.length() > maxLen ? s.substring(0, maxLen - 1) + "." : s;
    }

    /**
     * Builds the JSON result string returned to the portal.
     * Kept as a hand-written string.
     */
    private String result(boolean success, String message) {
        // Escape backslashes, replace double quotes and line breaks so a message can never break the JSON.
        String safe = message.replace("\\", "\\\\").replace("\"", "'")
                .replace("\r", " ").replace("\n", " ");
        // With message Bad "data", the result is {"success":false,"message":"Bad 'data'"}; success
        // is written as a bare true or false so JavaScript can test it directly after JSON.parse.
        return "{\"success\":" + success + ",\"message\":\"" + safe + "\"}";
    }

    // ── isNativeApp() ────────────────────────────────────────────────────────
    // Lets the portal confirm it is running inside the Android app: this bridge
    // is only reachable there, so it simply returns true.
    @JavascriptInterface
    public boolean isNativeApp() {
        // Always true, because the portal can only call it through this interface; in a plain
        // browser the call is not available at all.
        return true;
    }
}
