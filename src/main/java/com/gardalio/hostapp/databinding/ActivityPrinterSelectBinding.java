/*
 * Binds the activity_printer_select layout, exposing its two buttons, device list and status text
 * as final fields beside the root LinearLayout. inflate creates the view tree and passes it to
 * bind, which checks each required child in turn and throws if one is absent, so a returned
 * binding never holds a null view. PrinterSelectActivity finds these same ids itself with
 * findViewById rather than through this class.
 */
package com.gardalio.hostapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gardalio.hostapp.R;

public final class ActivityPrinterSelectBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final Button btnBack;
    @NonNull
    public final Button btnRefresh;
    @NonNull
    public final ListView listDevices;
    @NonNull
    public final TextView tvStatus;

    private ActivityPrinterSelectBinding(@NonNull LinearLayout rootView, @NonNull Button btnBack,
            @NonNull Button btnRefresh, @NonNull ListView listDevices,
            @NonNull TextView tvStatus) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnRefresh = btnRefresh;
        this.listDevices = listDevices;
        this.tvStatus = tvStatus;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPrinterSelectBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the returned root is not attached to any view group.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPrinterSelectBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflate never attaches the root itself; the branch below adds it exactly once, and then
        // parent must be non-null.
        View root = inflater.inflate(R.layout.activity_printer_select, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPrinterSelectBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in the order btnBack, btnRefresh, listDevices, tvStatus; the first missing
        // one breaks out with id still holding its resource id.
        missingId: {
            id = R.id.btnBack;
            Button btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) break missingId;

            id = R.id.btnRefresh;
            Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
            if (btnRefresh == null) break missingId;

            id = R.id.listDevices;
            ListView listDevices = ViewBindings.findChildViewById(rootView, id);
            if (listDevices == null) break missingId;

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) break missingId;

            return new ActivityPrinterSelectBinding((LinearLayout) rootView, btnBack, btnRefresh,
                    listDevices, tvStatus);
        }
        // The thrown message names only the first missing view, by resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
