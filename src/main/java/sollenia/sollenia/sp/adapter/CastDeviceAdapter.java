/*
 * Lists discovered UPnP devices from the Cling library and keeps one highlighted row, tracked as a
 * position in the adapter's own list. The list changes only through the update, add, remove and
 * clear methods; each keeps selectedPosition on the same device or resets it to -1, then issues
 * the matching notify call. A row click first selects the row, then reports the device to the
 * listener.
 */
package sollenia.sollenia.sp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;

import org.fourthline.cling.model.meta.Device;

/**
 * 投屏设备列表适配器
 * 负责显示和管理发现的投屏设备
 */
public class CastDeviceAdapter extends RecyclerView.Adapter<CastDeviceAdapter.DeviceViewHolder> {
    
    // 设备列表
    private List<Device<?, ?, ?>> devices;
    
    // 点击监听器
    private OnDeviceClickListener listener;

    /**
     * -1 means nothing is selected; any other value is an index into devices.
     */
    private int selectedPosition = -1;
    
    /**
     * 设备点击监听器接口
     */
    public interface OnDeviceClickListener {
        void onDeviceClick(Device<?, ?, ?> device, int position);
    }

    public CastDeviceAdapter() {
        this.devices = new ArrayList<>();
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    public void updateDevices(List<Device<?, ?, ?>> newDevices) {
        this.devices.clear();
        // The items are copied into the adapter's own list, so later changes to newDevices are not
        // seen; the selection is cleared because its position may now point at another device.
        this.devices.addAll(newDevices);
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void addDevice(Device<?, ?, ?> device) {
        devices.add(device);
        // Appending at the end leaves earlier indexes, and so the selection, unchanged.
        notifyItemInserted(devices.size() - 1);
    }

    public void removeDevice(Device<?, ?, ?> device) {
        int index = devices.indexOf(device);
        if (index != -1) {
            // remove(Object) drops the first equal element, the same one indexOf found.
            devices.remove(device);
            // The selection stays with its device: it goes with it, or moves up with the rows.
            if (index == selectedPosition) {
                selectedPosition = -1;
            } else if (index < selectedPosition) {
                selectedPosition--;
            }
            notifyItemRemoved(index);
        }
    }

    public void clearDevices() {
        int size = devices.size();
        // An empty list issues no notify and leaves the selection as it is.
        if (size > 0) {
            devices.clear();
            selectedPosition = -1;
            notifyItemRangeRemoved(0, size);
        }
    }

    public void setSelectedPosition(int position) {
        // Both the old and the new row are redrawn so only one keeps the highlight; passing -1
        // just clears it.
        int previousPosition = selectedPosition;
        selectedPosition = position;
        if (previousPosition != -1) {
            notifyItemChanged(previousPosition);
        }
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition);
        }
    }
    
    /**
     * 获取当前选中位置
     * @return 选中位置，未选中时返回 -1
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }
    
    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cast_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        Device<?, ?, ?> device = devices.get(position);

        // 显示设备名称
        String deviceName = "未知设备";
        // Falls back from the friendly name to the display string, then to the fixed label when
        // both are null.
        if (device.getDetails().getFriendlyName() != null) {
            deviceName = device.getDetails().getFriendlyName();
        } else if (device.getDisplayString() != null) {
            deviceName = device.getDisplayString();
        }
        holder.deviceNameText.setText(deviceName);

        // The background is set in both branches because a recycled row would otherwise keep an
        // old highlight.
        if (position == selectedPosition) {
            holder.itemView.setBackgroundColor(
                    holder.itemView.getContext().getResources().getColor(android.R.color.holo_blue_light));
        } else {
            holder.itemView.setBackgroundColor(
                    holder.itemView.getContext().getResources().getColor(android.R.color.transparent));
        }
    }
    
    @Override
    public int getItemCount() {
        return devices.size();
    }
    
    /**
     * 设备ViewHolder
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        
        TextView deviceNameText;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            
            deviceNameText = itemView.findViewById(R.id.tv_device_name);

            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // Without a listener nothing happens, selection included. Selecting first means
                // the listener already sees the new value from getSelectedPosition.
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    setSelectedPosition(position);
                    listener.onDeviceClick(devices.get(position), position);
                }
            });
        }
    }
}
