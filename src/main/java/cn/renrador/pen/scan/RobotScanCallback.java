/*
 * Receives each scan hit with its signal strength and whether it advertises the pen service, or
 * the scan's error code.
 */
package cn.renrador.pen.scan;

import android.bluetooth.BluetoothDevice;

/**
 * Results of RobotScannerCompat.
 */
public abstract class RobotScanCallback {

    /**
     * @param isPenAdv the advert lists the pen's GATT service
     */
    public abstract void onResult(BluetoothDevice device, int rssi, boolean isPenAdv);

    public abstract void onFailed(int error);
}
