/*
 * Runs one BLE pen connection. connect starts GATT, and service discovery enables notifications on
 * the notify characteristic. The finished descriptor write sends command 0x91, whose reply reaches
 * reportDeviceInfo and raises STATE_READY. Every notification enters a chain of per-command
 * handlers that call back the report methods, which update the RobotDevice and forward events to
 * the adapter a client set through RobotServiceBinder. Live points may be corrected by an offset
 * and smoothed before they are reported, and offline notes and matrix blocks are buffered across
 * many packets between their start and end reports.
 */
package cn.renrador.pen.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.adapter.RenraDorAdapter;
import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.handler.SmoothMatrixDataTask;
import cn.renrador.pen.handler.cmd.*;
import cn.renrador.pen.handler.gatt.GattaPenOnlyPointHandler;
import cn.renrador.pen.model.RbtBezierSetting;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.model.dmpen.DMPenPagePointData;
import cn.renrador.pen.model.dmpen.DMpenPageLogic;
import cn.renrador.pen.model.dmpen.DMpenPaperType;
import cn.renrador.pen.model.dmpen.DMpenValueUnits;
import cn.renrador.pen.model.matrix.HardwareOffset;
import cn.renrador.pen.model.matrix.MatrixBlockInfo;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.model.matrix.MatrixOfflineInfo;
import cn.renrador.pen.model.matrix.MatrixPaperType;
import cn.renrador.pen.model.matrix.OffsetInfo;
import cn.renrador.pen.model.matrix.OriginalPosition;
import cn.renrador.pen.utils.DotMatrixPenCalcUtil;
import cn.renrador.pen.utils.TransformDataUtil;
import cn.renrador.utils.StringUtil;
import cn.renrador.views.adapter.RbtScenePointAdaptor;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

/**
 * 笔服务: connects one pen over BLE GATT, sends it commands and turns its packets into events
 * for the bound RenraDorAdapter.
 */
public class RobotPenService extends Service implements RobotServiceContract.ServicePresenter {

    /**
     * The pen's GATT service: the write characteristic takes command frames and the notify
     * characteristic carries the pen's packets, and the scanner matches adverts against
     * SERVICE_UUID.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard client characteristic configuration descriptor; writing the enable-notification
     * value to it makes the pen push notify packets.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Connection state reported once the pen's device info is in. */
    public static final int STATE_READY = 6;
    private static final String TAG = "RobotPenService";

    private final RobotServiceBinder binder = new RobotServiceBinder(this);
    /**
     * Entry of the packet chain; onCharacteristicChanged hands every notification long enough to
     * keep to this handler.
     */
    private final RobotHandler<byte[]> handler = buildHandlerChain();
    /**
     * Written by RobotServiceBinder.setAdapter; every report checks it for null, so events are
     * dropped while no adapter is bound.
     */
    RenraDorAdapter<?, String> adapter;
    /**
     * Set from connect until the disconnected callback or onDestroy; while it is set, connect
     * refuses another pen.
     */
    private BluetoothGatt gatt;
    private RobotDevice connectedDevice;

    /**
     * When true, live points go to the smoothing adaptor instead of being reported raw;
     * RobotServiceBinder.changeReportOptimalPoint sets it.
     */
    boolean reportOptimal;
    /**
     * Zero or below means the smoothing uses a default width.
     */
    float penWidth;
    /**
     * When true, matrix points are made page-relative and tagged with a page number and a paper
     * lattice, both live and in synced blocks.
     */
    boolean matrixPointToPaged = true;
    /**
     * Decode type last requested by setMatrixDecodeType; it is stored on the device only when the
     * pen confirms it.
     */
    int pendingDecodeType;
    /**
     * True from startCalibration until calibrationOffset or turnOffCalibration, while samples for
     * the two standard points are expected.
     */
    boolean readyCalibrate;
    /**
     * True while an offset corrects every reported point, set by applyOffset.
     */
    boolean calibrating;
    /**
     * Running sequence number, used only for dots on the plain non-matrix path.
     */
    private long pointIndex;
    private RbtScenePointAdaptor optimalAdaptor;
    /**
     * Page and lattice of the last point fed to the smoothing adaptor, read by its output
     * callback.
     */
    private long optimalPage;
    private int optimalLattice;

    /**
     * Offline note bytes collected between reportSyncStart and reportSyncNoteEnd.
     */
    private final ByteArrayOutputStream noteData = new ByteArrayOutputStream();
    /**
     * Matrix block bytes collected between a block's start and finish, prefixed with the previous
     * block's surplus.
     */
    private final ByteArrayOutputStream blockData = new ByteArrayOutputStream();
    private MatrixBlockInfo blockInfo;
    /**
     * Trailing bytes a block's smoothing task handed back, to be prepended to the next block.
     */
    private byte[] surplusData;
    /**
     * Block number from the last offline-info report or block start, reported when a delete
     * finishes.
     */
    private int matrixBlockNum;

    /**
     * Links the handlers in array order and returns the first, so every packet enters at the 0x90
     * handler and the pen-only handler ends the chain with no successor. A handler left out of
     * this array is never linked, so no packet can reach it.
     */
    @SuppressWarnings("unchecked")
    private RobotHandler<byte[]> buildHandlerChain() {
        RobotHandler<byte[]>[] chain = new RobotHandler[]{new HandleCMD_90(this), new HandleCMD_91(this),
                new HandleCMD_92(this), new HandleCMD_93(this), new HandleCMD_94(this), new HandleCMD_95(this),
                new HandleCMD_96(this), new HandleCMD_97(this), new HandleCMD_98(this), new HandleCMD_99(this),
                new HandleCMD_9A(this), new HandleCMD_9B(this), new HandleCMD_A0(this), new HandleCMD_A1(this),
                new HandleCMD_A2(this), new HandleCMD_B7(this), new HandleCMD_B8(this), new HandleCMD_B9(this),
                new HandleCMD_BA(this), new HandleCMD_C7(this), new HandleCMD_D7(this),
                new GattaPenOnlyPointHandler(this)};
        // Stops one short of the end so each handler i gets handler i + 1 without running past the
        // array.
        for (int i = 0; i < chain.length - 1; i++) {
            chain[i].setNextHandler(chain[i + 1]);
        }
        return chain[0];
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Closes the connection without waiting for a disconnect callback, and drops the smoothing
        // adaptor.
        if (gatt != null)
            gatt.close();
        gatt = null;
        connectedDevice = null;
        if (optimalAdaptor != null)
            optimalAdaptor.destroy();
        optimalAdaptor = null;
        super.onDestroy();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            String address = g.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The fifth octet of the address, read as hex, is the third RobotDevice argument;
                // for example 12:34:56:78:1E:9A gives 0x1E, which is 30.
                String[] arr = address.split(":");
                connectedDevice = new RobotDevice(g.getDevice().getName(), address, Integer.parseInt(arr[4], 16));
                stateChanged(BluetoothProfile.STATE_CONNECTED, address);
                // Setup continues in onServicesDiscovered, and send cannot write anything until
                // discovery has found the service.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing and clearing gatt here is what lets connect accept an address again, and
                // clearing connectedDevice makes later reports be ignored.
                g.close();
                gatt = null;
                connectedDevice = null;
                stateChanged(BluetoothProfile.STATE_DISCONNECTED, address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // A device without the pen service is disconnected, which ends in the disconnected
            // branch above.
            if (service == null) {
                g.disconnect();
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            // Notifications need both the local flag and the descriptor write, and
            // onDescriptorWrite continues the setup once that write completes.
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CCCD_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Runs after the descriptor write whatever its status, and asks the pen for its
            // details; the reply leads to reportDeviceInfo and STATE_READY.
            send(0x91);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Notifications of two bytes or fewer never reach the handler chain.
            if (value != null && value.length > 2)
                handler.handle(value);
        }
    };

    /**
     * Starts a GATT connection; false when the address is not valid or a pen is already
     * connected or connecting.
     */
    boolean connect(String mac, boolean autoConnect) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Also refuses while a previous connection is still closing, since disconnect leaves gatt
        // set and only the disconnected callback or onDestroy clears it.
        if (gatt != null || bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac))
            return false;
        // Listeners see STATE_CONNECTING before the GATT call, even if connectGatt then returns
        // null and connect returns false.
        stateChanged(BluetoothProfile.STATE_CONNECTING, mac);
        gatt = bluetoothAdapter.getRemoteDevice(mac).connectGatt(this, autoConnect, gattCallback);
        return gatt != null;
    }

    void disconnect() {
        if (gatt == null)
            return;
        // Only asks to disconnect; gatt stays set until the disconnected callback closes it.
        stateChanged(BluetoothProfile.STATE_DISCONNECTING, gatt.getDevice().getAddress());
        gatt.disconnect();
    }

    /**
     * Writes one frame: 0xAA, command, payload length, payload.
     */
    void send(int cmd, int... payload) {
        // With no connection, or before services are discovered, the frame is dropped without any
        // error.
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
        if (service == null)
            return;
        // For example send(0x9C, 1) builds AA 9C 01 01 and send(0xA0) builds AA A0 00; the length
        // and each payload value keep only their low 8 bits, so 300 is sent as 0x2C.
        byte[] frame = new byte[3 + payload.length];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) cmd;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_UUID);
        characteristic.setValue(frame);
        gatt.writeCharacteristic(characteristic);
    }

    private void stateChanged(int state, String address) {
        if (adapter != null)
            adapter.onStateChanged(state, address);
    }

    /**
     * Also updates an adaptor that already exists, using the default width when width is zero or
     * below; an adaptor built later reads penWidth itself.
     */
    void setPenWidth(float width) {
        penWidth = width;
        if (optimalAdaptor != null)
            optimalAdaptor.setPenWidth(width > 0 ? width : RbtBezierSetting.DEF_POINT_WIDTH);
    }

    /**
     * Applies an offset to every later point, as a calibration result does.
     */
    void applyOffset(OffsetInfo offset) {
        // The offset goes into the shared TransformDataUtil instance, and setting calibrating
        // makes reportPoint correct every later point with it.
        TransformDataUtil.getInstance().setCustomOffset(offset);
        calibrating = true;
    }

    /**
     * Compares the two sample lists with the armed standard points. A null result leaves the
     * correction state as it was, and sampling ends either way.
     */
    OffsetInfo calibrationOffset(List<OriginalPosition> first, List<OriginalPosition> second) {
        OffsetInfo offset = TransformDataUtil.getInstance().calcuteStandardTwoPointOffset(first, second);
        if (offset != null)
            applyOffset(offset);
        readyCalibrate = false;
        return offset;
    }

    /**
     * Built on the first smoothed point and kept until onDestroy, configured from a new
     * RbtBezierSetting with pressure on. Its output callback reads the page and lattice fields
     * when it runs, so each output carries the values reportPoint last stored.
     */
    private RbtScenePointAdaptor getOptimalAdaptor() {
        if (optimalAdaptor == null) {
            RbtBezierSetting setting = new RbtBezierSetting();
            optimalAdaptor = new RbtScenePointAdaptor((x, y, p, d, s) -> {
                // Smoothed output is dropped once the adapter or the device is gone.
                if (adapter != null && connectedDevice != null)
                    adapter.getListener().onRemoteOptimalPoint(connectedDevice.getDeviceVersion(), (float) x, (float) y,
                            (float) d, (float) d, s, (int) p, 0, optimalLattice, optimalPage, String.valueOf(optimalPage));
            });
            optimalAdaptor.setPointRate(setting.getPointRate());
            optimalAdaptor.setPointDelay(setting.getPointDelay());
            optimalAdaptor.setPointDamping(setting.getPointDamping());
            optimalAdaptor.setEndWidth(setting.getEndWidth());
            optimalAdaptor.setWidthDecrease(setting.getWidthDecrease());
            optimalAdaptor.setStartGain(setting.getStartGain());
            optimalAdaptor.setPointSpeedLimit(setting.getPointSpeedLimit());
            optimalAdaptor.setPointSpeedLow(setting.getPointSpeedLow());
            optimalAdaptor.setPointFilterGap(setting.getPointFilterGap());
            optimalAdaptor.setIsFilterStart(setting.isFilterStart());
            optimalAdaptor.setIsFilterFly(setting.isFilterFly());
            optimalAdaptor.setIsPressure(true);
            // Uses penWidth when one was set above zero, and the setting's default width
            // otherwise.
            optimalAdaptor.setPenWidth(penWidth > 0 ? penWidth : setting.getPenWidth());
        }
        return optimalAdaptor;
    }

    /**
     * Corrects a point while an offset applies, then reports it smoothed or as it is.
     */
    private void reportPoint(int x, int y, int pressure, int state, long page, int lattice) {
        // Points that arrive before a device exists, or while no adapter is bound, are dropped.
        if (adapter == null || connectedDevice == null)
            return;
        if (calibrating) {
            // Only calibrating triggers correction; readyCalibrate alone does not, so calibration
            // samples are reported raw.
            int[] corrected = TransformDataUtil.getInstance().correctPointToTwoStandardPoint(x, y, 0, 0);
            x = corrected[0];
            y = corrected[1];
        }
        int type = connectedDevice.getDeviceVersion();
        // Smoothing takes priority over the device type, so a matrix pen with reportOptimal on
        // also reports through onRemoteOptimalPoint.
        if (reportOptimal) {
            optimalPage = page;
            optimalLattice = lattice;
            getOptimalAdaptor().in(x, y, pressure, (byte) state);
        } else if (DeviceType.isMatrixPen(type)) {
            adapter.getListener().onPenPointPaperType(1, x, y, pressure, (byte) state, page, 0, lattice, 0, String.valueOf(page));
        } else {
            adapter.getListener().onReceiveDot(pointIndex++, x, y, pressure, state, type);
        }
    }

    @Override
    public RobotDevice getConnectedDevice() {
        return connectedDevice;
    }

    @Override
    public void reportDeviceInfo(int battery, int noteCount, int decodeType, int mcuVer, int bleVer) {
        // The local copy keeps the checked device for the whole method even if connectedDevice is
        // cleared meanwhile.
        RobotDevice device = connectedDevice;
        if (device == null)
            return;
        device.setBattery(battery);
        device.setOfflineNoteNum(noteCount);
        device.setMatrixDecodeType(decodeType);
        device.setMcuFirmwareVer(mcuVer);
        device.setBleFirmwareVer(bleVer);
        // STATE_READY is raised only here, after the device fields are filled, so listeners can
        // read them.
        stateChanged(STATE_READY, device.getAddress());
        if (adapter != null)
            adapter.getListener().onConnected(device.getDeviceVersion());
    }

    @Override
    public void reportOffsetData(HardwareOffset offset) {
        // The pen's own hardware offset replaces any custom offset and turns correction on.
        applyOffset(offset.getHardOffset());
    }

    @Override
    public void reportBattery(int battery) {
        if (connectedDevice != null)
            connectedDevice.setBattery(battery);
        if (adapter != null)
            adapter.onUpdateBattery(battery);
    }

    @Override
    public void reportPoints(byte[] records) {
        RobotDevice device = connectedDevice;
        if (device == null)
            return;
        DeviceType type = DeviceType.toDeviceType(device.getDeviceVersion());
        // Reads whole 5-byte records only: 12 bytes give records at offsets 0 and 5, bytes 10 and
        // 11 are ignored, and every point gets page 0 and lattice 0.
        for (int i = 0; i + 5 <= records.length; i += 5) {
            DevicePoint point = new DevicePoint(type, records, i, device.getBleFirmwareVerStr());
            reportPoint(point.getOriginalX(), point.getOriginalY(), point.getPressureValue(), point.getStateValue(), 0, 0);
        }
    }

    /**
     * Matrix points come in 1/128 cells; they are reported in physics units, relative to their
     * page while paging is on.
     */
    @Override
    public void reportMatrixPoint(int state, int x, int y, int pressure) {
        if (connectedDevice == null)
            return;
        // Decode type 1 selects TypeB; every other value selects TypeA.
        MatrixDecodeType decodeType = connectedDevice.getMatrixDecodeType() == 1 ? MatrixDecodeType.TypeB : MatrixDecodeType.TypeA;
        DotMatrixPenCalcUtil util = DotMatrixPenCalcUtil.getInstance();
        // Raw values are 1/128 of a cell, so x = 2560 gives 20.0 cells.
        double mx = x / 128.0;
        double my = y / 128.0;
        long page = 0;
        // Without paging the point keeps page 0 and the ORIGINAL lattice.
        int lattice = MatrixPaperType.ORIGINAL.getValue();
        if (matrixPointToPaged) {
            DMPenPagePointData data = util.parseMatrixPage(mx, my, DMpenPageLogic.PRESET, decodeType);
            mx = data.getX();
            my = data.getY();
            page = data.getPageNumber();
            // RBT_A5 is mapped by hand because its name differs from ROBOT_A5. Every other paper
            // is looked up by name, and valueOf throws IllegalArgumentException when
            // MatrixPaperType has no constant of that name.
            lattice = data.getPaper() == DMpenPaperType.RBT_A5 ? MatrixPaperType.ROBOT_A5.getValue()
                    : MatrixPaperType.valueOf(data.getPaper().name()).getValue();
        }
        // Converts cells to physics units of 0.1 mm, then rounds each to the nearest whole unit.
        Pair<Double, Double> pt = util.convertPointUnits(mx, my, decodeType, DMpenValueUnits.MATRIX, DMpenValueUnits.PHYSICS);
        reportPoint((int) Math.round(pt.first), (int) Math.round(pt.second), pressure, state, page, lattice);
    }

    @Override
    public void reportPageNumber(long page) {
        if (adapter != null)
            adapter.onPageNumberOnly(page);
    }

    @Override
    public void reportPageNumberAndCategory(long page, int category) {
        if (adapter != null)
            adapter.onPageNumberAndCategory(page, category);
    }

    @Override
    public void reportKeyEvent(int keyCode) {
        if (adapter != null)
            adapter.getListener().onRobotKeyEvent(keyCode);
    }

    @Override
    public void reportPenState(int state) {
        if (adapter != null)
            adapter.getListener().onRenraDorState(state);
    }

    @Override
    public void reportSleepTime(int minutes) {
        if (adapter != null)
            adapter.requetSleepTimeCallBack(minutes);
    }

    @Override
    public void reportCleanState(int state) {
        if (adapter != null)
            adapter.cleanDeviceDataWithTypeCallBack(state);
    }

    @Override
    public void reportSyncStart() {
        // Clears anything left from an earlier sync that never reached its end.
        noteData.reset();
        if (adapter != null && connectedDevice != null)
            adapter.getListener().onOfflineSyncStart(connectedDevice.getAddress());
    }

    @Override
    public void reportSyncData(byte[] records) {
        noteData.write(records, 0, records.length);
    }

    @Override
    public void reportSyncNoteEnd(int notesLeft) {
        // The buffer is taken and reset even when no device is connected, so a note that ends
        // without a device is discarded.
        byte[] note = noteData.toByteArray();
        noteData.reset();
        if (connectedDevice == null)
            return;
        connectedDevice.setOfflineNoteNum(notesLeft);
        if (adapter != null)
            adapter.getListener().onOffLineNoteSyncFinished(connectedDevice.getAddress(), note);
    }

    @Override
    public void reportBookInfo(int index, int bookId, byte frontOrBack) {
        if (adapter != null)
            adapter.onD7ReadPoint(index, bookId, frontOrBack);
    }

    @Override
    public void reportMatrixOfflineInfo(MatrixOfflineInfo info) {
        // Kept so that a later delete result can report this block number.
        matrixBlockNum = info.getFirstBlockNum();
        if (adapter != null)
            adapter.getListener().onMatrixOfflineInfo(info.getBlockCount(), info.getFirstBlockNum(), info.getDataLen());
    }

    @Override
    public void reportMatrixCameraInfo(int aecSet, int spaceSet, int gainSet, int vcmSet) {
        if (adapter != null)
            adapter.getListener().onGetMatrixCameraInfo(aecSet, spaceSet, gainSet, vcmSet);
    }

    /**
     * A block starts with the pen-down records the previous block ended with.
     */
    @Override
    public void reportMatrixDataSyncStart(MatrixBlockInfo info) {
        blockInfo = info;
        matrixBlockNum = info.getBlockNum();
        blockData.reset();
        // Puts the previous block's surplus first so its unfinished stroke continues; the surplus
        // is used only once.
        if (surplusData != null)
            blockData.write(surplusData, 0, surplusData.length);
        surplusData = null;
        if (adapter != null)
            adapter.getListener().onMatrixDataSyncStart(info.getBlockNum());
    }

    @Override
    public void reportMatrixDataSync(byte[] data) {
        blockData.write(data, 0, data.length);
    }

    /**
     * Parses the block on its own thread; its raw and smoothed trails go to the listener.
     */
    @Override
    public void reportMatrixDataSyncFinished(int blockNum) {
        // A finish with no matching start, or a second finish for the same block, is ignored.
        if (blockInfo == null)
            return;
        // toByteArray hands the task a copy, so later writes to blockData do not change the bytes
        // it parses.
        SmoothMatrixDataTask task = new SmoothMatrixDataTask(blockData.toByteArray(), blockInfo,
                new SmoothMatrixDataTask.SmoothMatrixDataCallback() {
                    @Override
                    public void onHandlerMatrixDataComplete(int num, List<BlockEntity> list, boolean optimal) {
                        if (adapter != null)
                            adapter.getListener().onMatrixDataSyncFinished(num, list, optimal);
                    }

                    @Override
                    public void onSurplusMatrixData(int num, byte[] surplusByte) {
                        // Stored for the next block's start, which prepends it only if it has
                        // arrived by then.
                        surplusData = surplusByte;
                    }
                });
        blockInfo = null;
        task.setPointToPaged(matrixPointToPaged);
        if (penWidth > 0)
            task.setmPenWidth(penWidth);
        // Blocks are always smoothed, whatever reportOptimal says.
        task.setIsOptimal(true);
        task.start();
    }

    @Override
    public void reportMatrixDataDelFinished(boolean success) {
        // Reports the block number kept by this service, not a number taken from the pen's reply.
        if (success && adapter != null)
            adapter.getListener().onMatrixDataDelFinished(matrixBlockNum);
    }

    @Override
    public void reportSetMatrixDecodeTypeRes(boolean success) {
        // Stores the pending value only on success, so a failure keeps the old decode type.
        if (success && connectedDevice != null)
            connectedDevice.setMatrixDecodeType(pendingDecodeType);
        if (adapter != null)
            adapter.getListener().onSetMatrixDecodeType(success);
    }

    /**
     * Pen-only tip positions have no listener event; they are logged.
     */
    @Override
    public void reportPenOnlyPosition(byte[] data) {
        Log.v(TAG, "pen only position: " + StringUtil.byte2String(data));
    }
}
