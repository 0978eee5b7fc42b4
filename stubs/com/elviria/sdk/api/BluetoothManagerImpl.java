// Stand-in for the video-call SDK's Bluetooth manager: no Bluetooth headset is ever found.
package com.elviria.sdk.api;

import android.bluetooth.BluetoothDevice;

class BluetoothManagerImpl {
    interface BluetoothListener {
        void onDeviceConnected();

        void onDeviceDisconnected();
    }

    void setBluetoothListener(BluetoothListener listener) {}

    boolean isBluetoothAvailable() {
        return false;
    }

    boolean isBluetoothConnected() {
        return false;
    }

    BluetoothDevice getBoundedDevice() {
        return null;
    }

    boolean startBluetooth() {
        return false;
    }

    void stopBluetooth() {}

    void uninit() {}
}
