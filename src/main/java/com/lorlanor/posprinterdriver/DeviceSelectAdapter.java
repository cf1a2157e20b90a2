/*
 * Shows a list of PPDDevice entries in a RecyclerView, one row per device with its name, full
 * name, a select button and a check mark. The check mark appears on the row whose device address
 * equals selectedDeviceName. Pressing a row's button hands that device to the listener and then
 * redraws every row. The adapter never changes the selection itself, so the check mark only moves
 * once setSelectedDeviceName is called, for example from the listener.
 */
package com.lorlanor.posprinterdriver;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DeviceSelectAdapter extends RecyclerView.Adapter<DeviceSelectAdapter.DeviceSelectViewHolder> {
    private static String TAG = "DeviceSelectAdapter";

    private List<PPDDevice> deviceList;
    /**
     * Compared with each device's address in bind, not with its name; a null value shows no check
     * mark on any row.
     */
    private String selectedDeviceName;

    /**
     * Takes effect only when rows are next bound; it does not notify the adapter on its own.
     */
    public void setSelectedDeviceName(String name) {
        this.selectedDeviceName = name;
    }

    public DeviceSelectAdapter(List<PPDDevice> deviceList, String selectedDeviceName, OnDeviceSelectListener listener) {
        this.deviceList = deviceList;
        this.selectedDeviceName = selectedDeviceName;
        this.listener = listener;
    }

    public interface OnDeviceSelectListener {
        void onDeviceSelected(PPDDevice ppdDevice);
    }

    /**
     * Called on every select-button press with the device at that row's current position.
     */
    private final OnDeviceSelectListener listener;

    @NonNull
    @Override
    public DeviceSelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device_select, parent, false);
        return new DeviceSelectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceSelectViewHolder holder, int position) {
        holder.bind(deviceList.get(position));
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    class DeviceSelectViewHolder extends RecyclerView.ViewHolder {
        TextView deviceNameTextView;
        TextView deviceFullNameTextView;
        Button selectButton;
        ImageView checkImageView;

        DeviceSelectViewHolder(@NonNull View itemView) {
            super(itemView);
            deviceNameTextView = itemView.findViewById(R.id.deviceNameTextView);
            deviceFullNameTextView = itemView.findViewById(R.id.deviceFullNameTextView);
            selectButton = itemView.findViewById(R.id.selectButton);
            checkImageView = itemView.findViewById(R.id.checkImageView);

            // The click handler is set once per holder rather than in bind, so it reads the
            // adapter position at click time and still gets the right device after the holder is
            // recycled.
            selectButton.setOnClickListener(view -> {
                int position = getAdapterPosition();
                listener.onDeviceSelected(deviceList.get(position)); // Notificación al presionar el Button
                // Rebinds all rows so the check mark reflects any selection the listener just
                // changed.
                notifyDataSetChanged();
            });
        }

        void bind(PPDDevice device) {
            deviceNameTextView.setText(device.getName());
            deviceFullNameTextView.setText(device.getFullName());

            // Both branches set visibility because a recycled holder keeps the visibility from the
            // row it showed before.
            if(device.getDeviceAddress().equals(selectedDeviceName)) {
                checkImageView.setVisibility(View.VISIBLE);
            } else {
                checkImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the list reference without copying it and rebinds all rows.
     */
    public void updateData(List<PPDDevice> newDeviceList) {
        this.deviceList = newDeviceList;
        notifyDataSetChanged();
    }
}
