/*
 * Shows PPDDevice entries as RecyclerView rows with type and name, address, full name and a
 * connection icon, and forwards taps on two buttons to an OnDeviceActionListener. The row count
 * comes from the current list, and updateData swaps that list and redraws every row. Binding and
 * click handlers read the same deviceList field, so both always see the latest list.
 */
package com.lorlanor.posprinterdriver;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    private String TAG="DeviceAdapter";
    /**
     * Replaced whole by updateData; the click handlers index into this field at tap time, so they
     * follow the list that is currently shown.
     */
    private List<PPDDevice> deviceList;
    private final OnDeviceActionListener listener;

    public interface OnDeviceActionListener {
        void onConfigureClicked(PPDDevice device);
        void onPrintTestClicked(PPDDevice device);
    }

    /**
     * The list is stored as given, so changes the caller makes to it show up only after a notify
     * call such as updateData.
     */
    public DeviceAdapter(List<PPDDevice> deviceList, OnDeviceActionListener listener) {
        this.deviceList = deviceList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder:Device list Position: " + position);
        // Obtener el objeto PPDDevice de la lista
        PPDDevice device = new PPDDevice(position); // Default empty device

        // Guards against a position past the end, e.g. 5 on a 5-item list; the row then shows a
        // PPDDevice built from the position number instead of throwing.
        if (!deviceList.isEmpty() && position < deviceList.size()) {
            device = deviceList.get(position);
        } else {
            Log.e(TAG, "Device list is empty or position is out of bounds. Position: " + position);
        }

        holder.bind(device);
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    /**
     * notifyDataSetChanged rebinds every visible row, since no per-item change information is
     * given.
     */
    public void updateData(List<PPDDevice> newDeviceList) {
        this.deviceList = newDeviceList;
        notifyDataSetChanged();
    }

    /**
     * Inner (non-static) so its click handlers can read the adapter's deviceList and listener
     * directly.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {

        TextView deviceNameTextView;
        TextView deviceAddressTextView;
        TextView deviceFullNameTextView;
        ImageView connectionTypeImageView;
        ImageButton configureButton;
        ImageButton printTestButton;

        DeviceViewHolder(@NonNull View itemView) {
            super(itemView);

            deviceNameTextView = itemView.findViewById(R.id.deviceNameTextView);
            deviceAddressTextView = itemView.findViewById(R.id.deviceAddressTextView);
            deviceFullNameTextView = itemView.findViewById(R.id.deviceFullNameTextView);
            connectionTypeImageView = itemView.findViewById(R.id.connectionTypeImageView);
            configureButton = itemView.findViewById(R.id.configureButton);
            printTestButton = itemView.findViewById(R.id.printTestButton);
            // Configurar el clic en el botón "Configurar"
            configureButton.setOnClickListener(v -> {
                // getAdapterPosition is NO_POSITION (-1) during layout changes; the tap is then
                // ignored.
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onConfigureClicked(deviceList.get(getAdapterPosition()));
            });

            // Configurar el clic en el botón "Probar impresión"
            printTestButton.setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onPrintTestClicked(deviceList.get(getAdapterPosition()));
            });
        }

        void bind(PPDDevice device) {
            // Shows the numeric type before the name, e.g. type 3 and name "USB Device 2" give "3
            // - USB Device 2".
            deviceNameTextView.setText((device.getDeviceType()+" - " +device.getName()));
            deviceAddressTextView.setText(device.getDeviceAddress());
            deviceFullNameTextView.setText(device.getFullName());

            // Cambiar el ícono según el tipo de conexión
            switch (device.getDeviceType()) {
                // DeviceManager sets 3 for USB and 4 for Bluetooth; 1 and every other value fall
                // back to the ethernet icon.
                case 1:
                    connectionTypeImageView.setImageResource(R.drawable.ic_ethernet);
                    break;
                case 3:
                    connectionTypeImageView.setImageResource(R.drawable.ic_usb);
                    break;
                case 4:
                    connectionTypeImageView.setImageResource(R.drawable.ic_bluetooth);
                    break;
                default:
                    connectionTypeImageView.setImageResource(R.drawable.ic_ethernet);
                    break;
            }
        }
    }
}
