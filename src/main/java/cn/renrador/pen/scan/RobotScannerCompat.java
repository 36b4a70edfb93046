/*
 * Scans for BLE devices on the default adapter and passes every result to a RobotScanCallback,
 * marking those whose advert lists the pen's GATT service. The scanner is looked up again on each
 * start and stop. Both calls use the same ScanCallback field, which stopScan needs to end the scan
 * that startScan began. Nothing happens when the device has no Bluetooth adapter.
 */
package cn.renrador.pen.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import cn.renrador.pen.service.RobotPenService;

import java.util.List;

/**
 * BLE scan of the default adapter; does nothing while Bluetooth is off.
 */
public class RobotScannerCompat {

    private final RobotScanCallback callback;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            List<ParcelUuid> uuids = record == null ? null : record.getServiceUuids();
            // A result with no scan record or no service list counts as not a pen advert.
            boolean isPenAdv = uuids != null && uuids.contains(new ParcelUuid(RobotPenService.SERVICE_UUID));
            // Every result is forwarded, pen or not, so any filtering is left to the callback.
            callback.onResult(result.getDevice(), result.getRssi(), isPenAdv);
        }

        @Override
        public void onScanFailed(int errorCode) {
            callback.onFailed(errorCode);
        }
    };

    public RobotScannerCompat(RobotScanCallback callback) {
        this.callback = callback;
    }

    public void startScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null)
            scanner.startScan(scanCallback);
    }

    public void stopScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null)
            scanner.stopScan(scanCallback);
    }

    private static BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }
}
