/*
 * Connects a pen SDK's Bluetooth pen service to a Flutter plugin. Dart calls arrive through the
 * Renrador.FlutterRenrador methods implemented here. Pen events from the RenraDorAdapter subclass
 * and the scan callback become Renrador messages, posted to Dart through FlutterRenradorCallback
 * on the main thread. Scan results fill deviceMap and deviceFoundDateMap, which a Timer prunes;
 * connection state, live points, offline note sync, matrix offline trails and two-point offset
 * calibration share the adapter's service binder. Calibration fields (samplesCount and the two
 * sample lists) and the two stroke widths are shared between Dart-driven methods and point
 * callbacks, so the order of those calls matters.
 */
package com.renrador.renrador_device_sdk;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.adapter.OnPenConnectListener;
import cn.renrador.pen.adapter.RenraDorAdapter;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.model.matrix.OffsetInfo;
import cn.renrador.pen.model.matrix.OriginalPosition;
import cn.renrador.pen.scan.RobotScanCallback;
import cn.renrador.pen.scan.RobotScannerCompat;
import cn.renrador.pen.service.RobotPenService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as the pen adapter's listener, through the OnPenConnectListener callbacks below, and
 * as the Dart-facing host API. Almost every binder-based method returns quietly when the adapter
 * or its service binder is null.
 */
public class RenradorManage implements OnPenConnectListener<String>, Renrador.FlutterRenrador {
    private final Context context;
    /**
     * Static, so every instance shares one Toast, which showShortToastInner reuses instead of
     * stacking new toasts.
     */
    private static Toast mToast;
    /**
     * Every message to Dart is posted through this main-looper handler, because Flutter channel
     * calls must run on the platform thread and the cleanup Timer runs its task on its own thread.
     */
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    private MyRobotScanCallback robotScanCallback;
    private RobotScannerCompat robotScannerCompat;
    private IntentFilter bleFilter;
    /**
     * Read by MyRobotScanCallback.onResult: true reports every scan result, false only results
     * flagged as pen advertisements. scanDevices and scanAllDevices set it just before starting a
     * scan.
     */
    private boolean isScanAll = true;
    /**
     * Set only by startScanDevice and cleared only by stopScanDevice, so the cleanup timer is
     * cancelled only after a scan was started.
     */
    private boolean isScaning = false;
    /**
     * Sends messages to Dart. It is null until init has a messenger and again after release, which
     * is why most event handlers check it first.
     */
    private Renrador.FlutterRenradorCallback callback;
    private BinaryMessenger binaryMessenger;
    /**
     * Periodic task that removes devices not seen recently; at most one exists because
     * startCleanDeviceTimer cancels the previous one.
     */
    private Timer cleanDeviceTimer;

    /**
     * Discovered or connected devices keyed by MAC address. Reusing an entry keeps its random UUID
     * stable across repeated scan results and the connect step. It is concurrent because the Timer
     * thread removes entries while scan results and Flutter calls add them.
     */
    private Map<String, Renrador.RBTFDevice> deviceMap = new ConcurrentHashMap<>();
    /**
     * Time of the last scan result for each MAC, compared by the cleanup timer against a 10 s
     * limit.
     */
    private Map<String, Date> deviceFoundDateMap = new ConcurrentHashMap<>();

    /**
     * Used only by connectDevice for failure reports; onStateChanged builds its own instance for
     * each event.
     */
    private Renrador.RBTFDeviceState rbtfDeviceState = new Renrador.RBTFDeviceState();
    private Renrador.RBTFDevicePoint rbtfDevicePoint = new Renrador.RBTFDevicePoint();

    /**
     * Number of samples to collect for each calibration point, taken from the Dart parameters; 0
     * when no calibration is running.
     */
    private Long samplesCount = 0L;
    /**
     * Samples for the first calibration point; null means sampling has not started or was reset.
     */
    private List<OriginalPosition> calibrationOneList = null;
    /**
     * Samples for the second point; stays null until sampleNextOffsetAdjustPointData opens it
     * after the first list is full.
     */
    private List<OriginalPosition> calibrationTwoList = null;

    /**
     * Pen point width applied while offline notes sync. optimizeWidth is the live-writing width
     * and is restored when a sync stops or the last note has synced.
     */
    private float offlineWidth;
    private float optimizeWidth;
    /**
     * Offset computed at the end of a calibration; cancelOffsetAdjust re-applies it and
     * removeOffsetAdjustInfo forgets it.
     */
    private OffsetInfo mOffsetInfo;

    /**
     * Checked one at a time in startScan: index 0 is fine location, index 1 coarse location.
     */
    private final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Created by initPenAdapter; its service binder backs almost every command below, and release
     * clears it.
     */
    private RenraDorAdapter<RenradorManage, String> renraDorAdapter;

    /**
     * Takes the application context and the messenger from the plugin binding, then wires
     * everything up at once through init.
     */
    public RenradorManage(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        context = flutterPluginBinding.getApplicationContext();
        binaryMessenger = flutterPluginBinding.getBinaryMessenger();
        init();
    }

    public void init() {
        if (bleFilter == null)
            bleFilter = new IntentFilter();
        // Only Bluetooth on/off transitions are listened for; bleReceiver turns them into
        // getBLEOpen messages.
        bleFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // 注册广播接受者
        context.registerReceiver(bleReceiver, bleFilter);

        // Registers this object as the handler for Dart calls on the messenger.
        if (null != binaryMessenger)
            Renrador.FlutterRenrador.setup(binaryMessenger, this);
        // The Dart-bound callback is created only once and only when a messenger exists.
        if (null == callback) {
            if (null != binaryMessenger)
                callback = new Renrador.FlutterRenradorCallback(binaryMessenger);
        }
        // Scanner and result callback are created here; startScan recreates them if release
        // cleared them.
        robotScanCallback = new MyRobotScanCallback();
        robotScannerCompat = new RobotScannerCompat(robotScanCallback);


        // 初始化笔迹SDK
        initPenAdapter();
        // The maps and state objects are replaced after the adapter is set up, so init starts from
        // an empty device list.
        deviceMap = new ConcurrentHashMap<>();
        deviceFoundDateMap = new ConcurrentHashMap<>();
        rbtfDeviceState = new Renrador.RBTFDeviceState();
        rbtfDevicePoint = new Renrador.RBTFDevicePoint();
    }

    /**
     * Teardown order: the scan and its timer stop while the scanner still exists, then the adapter
     * releases its service, then the maps are cleared and dropped.
     */
    public void release() {
        if (bleFilter != null)
            bleFilter = null;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so release has to follow init and run once per registration.
        context.unregisterReceiver(bleReceiver);
        if (robotScannerCompat != null) {
            // stopScanDevice needs robotScannerCompat, so it runs before the field is cleared.
            stopScanDevice();
            robotScannerCompat = null;
        }
        if (robotScanCallback != null)
            robotScanCallback = null;

        if (renraDorAdapter != null) {
            renraDorAdapter.release();
            renraDorAdapter = null;
        }
        if (null != callback)
            callback = null;
        if (null != binaryMessenger)
            binaryMessenger = null;
        if (null != deviceMap) {
            deviceMap.clear();
            deviceMap = null;
        }
        if (null != deviceFoundDateMap) {
            deviceFoundDateMap.clear();
            deviceFoundDateMap = null;
        }

        // Drops every queued post, so no event already waiting on the main thread reaches Dart
        // after teardown.
        uiThreadHandler.removeCallbacksAndMessages(null);
        System.gc();
    }

    // 初始化RobotPenAdapter
    private void initPenAdapter() {
        // If the adapter constructor throws SecurityException, renraDorAdapter stays null and
        // every binder-based method returns early; the exception is only printed.
        try {
            // Anonymous subclass: each override below calls super first, then forwards the value
            // to Dart on the main thread when a callback exists.
            renraDorAdapter = new RenraDorAdapter<RenradorManage, String>(context, this) {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    super.onServiceConnected(name, service);
                }

                @Override
                public void onUpdateBattery(int v) {
                    super.onUpdateBattery(v);
                    if (callback == null)
                        return;
                    // The int battery level is widened to long to match the callback's parameter;
                    // the reply is ignored.
                    uiThreadHandler.post(() -> callback.getDeviceBattery((long) v, reply -> {
                    }));
                }

                @Override
                public void onPageNumberAndCategory(long page, int category) {
                    super.onPageNumberAndCategory(page, category);
                    if (callback == null)
                        return;
                    // Category is not forwarded; all three page callbacks end in the same
                    // getDevicePageNumber message.
                    uiThreadHandler.post(() -> callback.getDevicePageNumber(page, reply -> {
                    }));
                }

                @Override
                public void onPageNumberOnly(long page) {
                    super.onPageNumberOnly(page);
                    if (callback == null)
                        return;
                    uiThreadHandler.post(() -> callback.getDevicePageNumber(page, reply -> {
                    }));
                }

                @Override
                public void onPageInfo(int page, int latticeProperty) {
                    super.onPageInfo(page, latticeProperty);
                    if (callback == null)
                        return;
                    // latticeProperty is dropped and the int page is widened to long.
                    uiThreadHandler.post(() -> callback.getDevicePageNumber((long) page, reply -> {
                    }));
                }

                @Override
                public void cleanDeviceDataWithTypeCallBack(int state) {
                    super.cleanDeviceDataWithTypeCallBack(state);
                    if (callback == null)
                        return;
                    // Only states 0 to 3 reach Dart; any other value is dropped.
                    if (state >= 0 && state <= 3) {
                        uiThreadHandler.post(() -> callback.getDeviceCleanDataState((long) state, reply -> {
                        }));
                    }
                }

                @Override
                public void onD7ReadPoint(int index, int bookId, byte frontOrBack) {
                    super.onD7ReadPoint(index, bookId, frontOrBack);
                    if (callback == null)
                        return;
                    // Only bookId is forwarded; index and frontOrBack are ignored.
                    uiThreadHandler.post(() -> callback.onGetBookId((long) bookId, reply -> {
                    }));
                }

                @Override
                public void onStateChanged(int state, String address) {
                    // Unlike the other overrides this does not call super. It maps the Bluetooth
                    // profile state to the status codes Dart receives.
                    if (callback == null)
                        return;
                    // A new state object per event, shadowing the field, so a later event cannot
                    // change an object already posted to Dart.
                    Renrador.RBTFDeviceState rbtfDeviceState = new Renrador.RBTFDeviceState();
                    switch (state) {
                        case BluetoothProfile.STATE_DISCONNECTED:
                            // 3. 已经断开设备连接
                            rbtfDeviceState.setStatus(3L);
                            rbtfDeviceState.setDevice(null);
                            break;
                        case BluetoothProfile.STATE_CONNECTING:
                        // CONNECTED is sent with the same status 1 as CONNECTING; status 4 with
                        // full device details is sent only on STATE_READY.
                        case BluetoothProfile.STATE_CONNECTED:
                            // 1. 正在连接设备
                            rbtfDeviceState.setStatus(1L);
                            rbtfDeviceState.setDevice(null);
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            // Status 2; if the service still reports it is ready to calibrate,
                            // Dart also gets offsetAdjustStateChanged(0).
                            rbtfDeviceState.setStatus(2L);
                            rbtfDeviceState.setDevice(null);
                            try {
                                if (renraDorAdapter.getRobotServiceBinder().isReadyCalibrat()) {
                                    // 校准状态改变
                                    uiThreadHandler.post(() -> callback.offsetAdjustStateChanged(0L, reply -> {
                                    }));
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case RobotPenService.STATE_READY:
                            // 5. 设备可以使用
                            try {
                                // Full details come from the service's connected device, not from
                                // the scan entry.
                                RobotDevice connectedDevice = renraDorAdapter.getRobotServiceBinder().getConnectedDevice();
                                // 存储设备到已调用dic
                                AppDataUtil.getInstance().setPairedDeviceMac(connectedDevice.getAddress());
                                AppDataUtil.getInstance().setPairedDeviceName(connectedDevice.getName());
                                // Reuses the scan entry when present so Dart sees the UUID it
                                // already got from discoverDevice; a device never scanned gets a
                                // fresh random UUID.
                                Renrador.RBTFDevice rbtfDevice = deviceMap.get(connectedDevice.getAddress());
                                if(rbtfDevice == null) {
                                    rbtfDevice = new Renrador.RBTFDevice();
                                    rbtfDevice.setUuid(UUID.randomUUID().toString());
                                }
                                rbtfDevice.setType((long) connectedDevice.getDeviceVersion());
                                rbtfDevice.setName(connectedDevice.getName());
                                rbtfDevice.setMac(connectedDevice.getAddress());
                                rbtfDevice.setVersion(connectedDevice.getMcuFirmwareVerStr() + "." + connectedDevice.getBleFirmwareVerStr());
                                rbtfDevice.setBattery((long) connectedDevice.getBattery());
                                rbtfDevice.setNoteCount((long) connectedDevice.getOfflineNoteNum());

                                Map<String, Object> sizeMap = new HashMap<>();
                                // Width and height come from DevicePoint's values for this device
                                // type and are passed as doubles through RBTFSize.fromMap.
                                sizeMap.put("width",  (double)DevicePoint.getWidth(DeviceType.toDeviceType(connectedDevice.getDeviceVersion()), false));
                                sizeMap.put("height", (double)DevicePoint.getHeight(DeviceType.toDeviceType(connectedDevice.getDeviceVersion()), false));
                                rbtfDevice.setSize(Renrador.RBTFSize.fromMap(sizeMap));

                                // Coordinate system rule, repeated in connectedDevice,
                                // getDeviceCoordinateSystem and onResult: version 0 gives 0, a
                                // matrix pen 1, an Elite type that is not reverse 3, anything else
                                // 2. Keep the copies in step.
                                if(connectedDevice.getDeviceVersion() == 0) {
                                    rbtfDevice.setCoordinateSystem(0L);
                                }
                                else if(DeviceType.isMatrixPen(connectedDevice.getDeviceVersion())) {
                                    rbtfDevice.setCoordinateSystem(1L);
                                }else if (DeviceType.toDeviceType(connectedDevice.getDeviceVersion()).isElite() && !DeviceType.toDeviceType(connectedDevice.getDeviceVersion()).isReverse()) {
                                    //Elite
                                    rbtfDevice.setCoordinateSystem(3L);
                                }else{
                                    rbtfDevice.setCoordinateSystem(2L);
                                }
                                rbtfDevice.setMatrixDecodeType((long)connectedDevice.getMatrixDecodeType());

                                // Stores the enriched entry so connectedDevice and later scan
                                // results start from the full details.
                                deviceMap.put(rbtfDevice.getMac(), rbtfDevice);
                                rbtfDeviceState.setStatus(4L);
                                rbtfDeviceState.setDevice(rbtfDevice);
                            } catch (RemoteException e) {
                                // On RemoteException the status stays null, so nothing is posted
                                // for this event.
                                e.printStackTrace();
                            }
                            break;
                    }
                    // States not handled above leave status null and are not sent. Every sent
                    // state carries a device: when none was set, a placeholder with an empty size
                    // and coordinate system 0 is attached, so Dart never gets a null device.
                    if (rbtfDeviceState != null && rbtfDeviceState.getStatus() != null && rbtfDeviceState.getStatus() != 0) {
                        if(rbtfDeviceState.getDevice() == null) {
                            Renrador.RBTFDevice rbtfDevice = new Renrador.RBTFDevice();
                            Renrador.RBTFSize rbtfSize = new Renrador.RBTFSize();
                            rbtfDevice.setSize(rbtfSize);
                            rbtfDevice.setCoordinateSystem(0L);  // 0-未知 1-Matrix  2-Normal 3-Elite
                            rbtfDeviceState.setDevice(rbtfDevice);
                        }
                        uiThreadHandler.post(() -> callback.getDeviceState(rbtfDeviceState, reply -> {
                        }));
                    }
                }

                @Override
                public void requetSleepTimeCallBack(int time) {
                    super.requetSleepTimeCallBack(time);
                    // Dart's getSleepTime returns nothing; this override is where a sleep time is
                    // posted to Dart via onGetSleepTime.
                    uiThreadHandler.post(() -> callback.onGetSleepTime((long) time, reply -> {
                    }));
                }
            };
            // Starts the adapter; its onServiceConnected override only defers to super.
            renraDorAdapter.init(null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onOfflineSyncStart(String address) {
        if (callback == null)
            return;
        // Sync state 1, the same value startSyncNote posts when it starts the sync.
        uiThreadHandler.post(() -> callback.getSyncNoteState(1L, reply -> {
        }));
    }

    @Override
    public void onOfflienSyncProgress(String address, int progress, int count) {
    }

    @Override
    public void onOffLineNoteSyncFinished(String address, byte[] bytes) {
        if (callback == null)
            return;
        // The connected device's type and BLE firmware version are needed to decode the bytes, so
        // the method stops when no device can be read.
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        RobotDevice device = null;
        try {
            device = renraDorAdapter.getRobotServiceBinder().getConnectedDevice();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (device == null)
            return;
        // Decodes the 5-byte records into a JSON array string. null comes back when no record
        // validates, and the isEmpty check skips both null and an empty string, so no empty trail
        // is sent.
        String noteString = parseOfflineData(bytes, DeviceType.toDeviceType(device.getDeviceVersion()), device.getBleFirmwareVerStr());
        // 返回笔迹
        if (!TextUtils.isEmpty(noteString))
            uiThreadHandler.post(() -> callback.getSyncNoteTrail(noteString, reply -> {
            }));
        // The note count is read again after this note finished, so Dart learns how many remain.
        try {
            // 返回笔迹数
            int noteCount = renraDorAdapter.getRobotServiceBinder().getConnectedDevice().getOfflineNoteNum();
            // Count and state 3 go in one runnable so Dart always receives them together and in
            // that order.
            uiThreadHandler.post(() -> {
                callback.getNoteCount((long) noteCount, reply -> {
                });

                callback.getSyncNoteState(3L, reply -> {
                });
            });
            // When no notes remain, the live width replaces the offlineWidth set by startSyncNote
            // and state 4 ends the sync.
            if (noteCount == 0) {
                renraDorAdapter.getRobotServiceBinder().setPenPointWidth(optimizeWidth);
                // 同步结束
                uiThreadHandler.post(() -> callback.getSyncNoteState(4L, reply -> {
                }));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLargeOffLineNoteSyncFinished(String address, String data) {
    }

    @Override
    public void onOfflineDataReceived(byte[] bytes, boolean isOptimized) {
    }

    @Override
    public void onReceiveDot(long pointIndex, int x, int y, int pressure, int state, int platform) {
        // Points from matrix pens are dropped on this path, and pointIndex is unused. Page and
        // lattice type are sent as 0.
        if(!DeviceType.isMatrixPen(platform)) {
            onReceiveDotUpload(x, y, pressure, state, platform, 0, 0);
        }
    }

    @Override
    public void onReceiveDotTimeStamp(long pointIndex, int x, int y, int pressure, int state, int platform, String timeStamp) {
        // Uses the connected device's version as the type instead of platform, and the timestamp
        // is not forwarded. Catching Exception also covers a null adapter or binder, which this
        // method does not check.
        try {
            if (renraDorAdapter.getRobotServiceBinder().getConnectedDevice() != null) {
                int deviceType = renraDorAdapter.getRobotServiceBinder().getConnectedDevice().getDeviceVersion();
                onReceiveDotUpload(x, y, pressure, state, deviceType, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWritingDistanceChanged(float distance) {
    }

    /**
     * Runs the calibration sampler first, then forwards every point to Dart, whether it was
     * sampled or not.
     */
    private void onReceiveDotUpload(int x, int y, int pressure, int state, int deviceType, int page, int latticeType) {
        if (callback == null)
            return;
        try {
            // 校准状态下记录采样点
            if (renraDorAdapter.getRobotServiceBinder().isReadyCalibrat() && pressure > 0 && state == 17) {
                OriginalPosition originalPosition = new OriginalPosition();
                originalPosition.setX(x);
                originalPosition.setY(y);
                if (calibrationOneList != null) {
                    // Walk with samplesCount 3: points 1 to 3 fill list one with progress 1/3, 2/3
                    // and 1.0. Further points send offsetAdjustDidSampled(0) until Dart calls
                    // sampleNextOffsetAdjustPointData. Three more fill list two, and the next
                    // point sends offsetAdjustDidSampled(1) and computes the offset.
                    if (calibrationOneList.size() < samplesCount) {
                        calibrationOneList.add(originalPosition);
                        Renrador.RBTFOffsetAdjustSampling sampling = new Renrador.RBTFOffsetAdjustSampling();
                        sampling.setIndex(0L);
                        // Progress is a fraction from 0 to 1; for example 2 of 4 samples gives
                        // 0.5.
                        double sampledPercent = ((double) calibrationOneList.size() / samplesCount);
                        sampling.setProgress(sampledPercent);
                        uiThreadHandler.post(() -> callback.offsetAdjustSampling(sampling, reply -> {
                        }));
                    } else if (calibrationTwoList == null) {
                        uiThreadHandler.post(() -> callback.offsetAdjustDidSampled(0L, reply -> {
                        }));
                    } else if (calibrationTwoList.size() < samplesCount) {
                        calibrationTwoList.add(originalPosition);
                        Renrador.RBTFOffsetAdjustSampling sampling = new Renrador.RBTFOffsetAdjustSampling();
                        sampling.setIndex(1L);
                        double sampledPercent = ((double) calibrationTwoList.size() / samplesCount);
                        sampling.setProgress(sampledPercent);
                        uiThreadHandler.post(() -> callback.offsetAdjustSampling(sampling, reply -> {
                        }));
                    } else {
                        uiThreadHandler.post(() -> {
                            callback.offsetAdjustDidSampled(1L, reply -> {
                            });
                        });
                        // 回调值
                        if (!renraDorAdapter.getRobotServiceBinder().isCalibrating()) {
                            mOffsetInfo = renraDorAdapter.getRobotServiceBinder().getCalibrationOffset(calibrationOneList, calibrationTwoList);
                            uiThreadHandler.post(() -> callback.offsetAdjustStateChanged(3L, reply -> {
                            }));
                            // Reset so the sampler stops, and a new startOffsetAdjust begins from
                            // scratch.
                            samplesCount = 0L;
                            calibrationOneList = null;
                            calibrationTwoList = null;
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            // A RemoteException only skips sampling; the point below is still sent.
            e.printStackTrace();
        }
        Renrador.RBTFDevicePoint rbtfDevicePoint = new Renrador.RBTFDevicePoint();
        rbtfDevicePoint.setX((double) x);
        rbtfDevicePoint.setY((double) y);
        rbtfDevicePoint.setP((long) pressure);
        rbtfDevicePoint.setS((long) state);
        // Raw points carry width 0 and the real pressure; onRemoteOptimalPoint does the opposite.
        rbtfDevicePoint.setW(0.0);
        rbtfDevicePoint.setDeviceType((long) deviceType);
        rbtfDevicePoint.setPage((long) page);
        rbtfDevicePoint.setLatticeType((long) latticeType);
        uiThreadHandler.post(() -> callback.getDevicePoint(rbtfDevicePoint, reply -> {
        }));
    }

    @Override
    public void onRemoteOptimalPoint(int deviceType, float x, float y, float width, float height, int state, int pressure, int subPage, int latticeType, long page, String latticeId) {
        if (callback == null)
            return;
        // Pressure is fixed at 0 and width carries the optimized stroke width; height, subPage and
        // latticeId are not forwarded.
        Renrador.RBTFDevicePoint rbtfDevicePoint = new Renrador.RBTFDevicePoint();
        rbtfDevicePoint.setX((double) x);
        rbtfDevicePoint.setY((double) y);
        rbtfDevicePoint.setP(0L);
        rbtfDevicePoint.setS((long) state);
        rbtfDevicePoint.setW((double) width);
        rbtfDevicePoint.setDeviceType((long) deviceType);
        rbtfDevicePoint.setPage(page);
        rbtfDevicePoint.setLatticeType((long) latticeType);
        uiThreadHandler.post(() -> callback.getDeviceOptimizedPoint(rbtfDevicePoint, reply -> {
        }));
    }

    @Override
    public void onCloseUploadDataCallBack(int status) {
    }

    @Override
    public void onStartUploadDataCallback(int status) {
    }

    @Override
    public void onStartSyncNoteWithPassWord(int status) {
    }

    @Override
    public void onSetSyncPwdCallback(int status) {
    }

    @Override
    public void onMemoryFillLevel(int level) {
    }

    @Override
    public void onMatrixCustomPoint(int deviceType, double x, double y, int pressure, int state, int page, int isPaged, int latticeType) {
    }

    @Override
    public void onOptimalMatrixCustomPoint(int deviceType, double x, double y, double width, double height, int pressure, int state, int page, int latticeType) {

    }

    @Override
    public void onPenPointPaperType(int mIsMatrix, int x, int y, int pressure, byte state, long page, int subPageId, int latticeType, int lineCount, String pageId) {
        // Unlike onReceiveDot this path has no matrix filter and also carries page and lattice
        // type. mIsMatrix, subPageId, lineCount and pageId are not forwarded.
        try {
            if (renraDorAdapter.getRobotServiceBinder().getConnectedDevice() != null) {
                int deviceType = renraDorAdapter.getRobotServiceBinder().getConnectedDevice().getDeviceVersion();
                onReceiveDotUpload(x, y, pressure, state, deviceType, (int)page, latticeType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onSetMatrixDecodeType(boolean success) {
        if (callback == null)
            return;
        uiThreadHandler.post(() -> callback.onSetMatrixDecodeType(success, reply -> {
        }));
    }

    @Override
    public void onGetMatrixCameraInfo(int aecSet, int spaceSet, int gainSet, int vcmSet) {
        if (callback == null)
            return;
        // The four camera settings are widened to long and passed in the order received.
        uiThreadHandler.post(() -> callback.onGetMatrixCameraInfo((long) aecSet, (long) spaceSet, (long) gainSet, (long) vcmSet, reply -> {
        }));
    }

    @Override
    public void onRobotKeyEvent(int keyCode) {
        if (callback == null)
            return;
        // Key codes pass through unchanged.
        uiThreadHandler.post(() -> callback.getDeviceEvent((long) keyCode, reply -> {
        }));
    }

    @Override
    public void onRenraDorState(int penState) {
        if (callback == null)
            return;
        uiThreadHandler.post(() -> callback.getDevicePenState((long) penState, reply -> {
        }));
    }

    @Override
    public void onMatrixOfflineInfo(int pages, int blockId, int dataSize) {
        if (callback == null)
            return;
        // Maps pages to count and dataSize to occupiedDisk; length is always 0.
        Renrador.RBTFMatrixOfflineTrailInfo info = new Renrador.RBTFMatrixOfflineTrailInfo();
        info.setBlockId((long) blockId);
        info.setCount((long) pages);
        info.setLength(0L);
        info.setOccupiedDisk((long) dataSize);
        uiThreadHandler.post(() -> callback.renraDorMatrixOfflineTrailInfo(info, reply -> {
        }));
    }

    @Override
    public void onMatrixDataSyncStart(int blockId) {
    }

    @Override
    public void onMatrixDataSyncFinished(int blockId, List<BlockEntity> blockEntities, boolean isOptimized) {
        if (callback == null)
            return;
        try {
            // An empty block list still produces a message, with "[]" as the trail and the current
            // time.
            if (blockEntities.isEmpty()) {
                Date date = new Date();
                uiThreadHandler.post(() -> callback.renraDorMatrixOfflineTrail((long) blockId, isOptimized, date.getTime(), false, "[]", reply -> {
                }));
            } else {
                // Ends up holding the create time of the last block iterated, which becomes the
                // message time.
                Long bTime = null;
                //strokes
                StringBuilder strokesStringBuilder = new StringBuilder();
                // Hand-built JSON, one object per trail; for example, one raw trail of two points
                // on page 5 gives
                // [{"type":0,"isOptimized":false,"page":5,"latticeType":L,"deviceType":D,"points":[{"x":1.0,"y":2.0,"s":17,"p":0.5},{...}]}].
                strokesStringBuilder.append("[");
                for (BlockEntity blockEntity : blockEntities) {
                    bTime = blockEntity.getCreateTime();
                    for (TrailsEntity trailsEntity : blockEntity.getTrails()) {
                        strokesStringBuilder.append("{");
                        strokesStringBuilder.append("\"type\":" + "0" + ",");
                        if (isOptimized)
                            strokesStringBuilder.append("\"isOptimized\":" + "true" + ",");
                        else
                            strokesStringBuilder.append("\"isOptimized\":" + "false" + ",");
                        strokesStringBuilder.append("\"page\":");
                        strokesStringBuilder.append(blockEntity.getPageNumber());
                        strokesStringBuilder.append(",");
                        strokesStringBuilder.append("\"latticeType\":");
                        // The value under latticeType is the block's getNextBlock.
                        strokesStringBuilder.append(blockEntity.getNextBlock());
                        strokesStringBuilder.append(",");
                        strokesStringBuilder.append("\"deviceType\":");
                        // The device type is read from the binder for every trail; a
                        // RemoteException there abandons the whole message.
                        strokesStringBuilder.append(renraDorAdapter.getRobotServiceBinder().getConnectedDevice().getDeviceVersion());
                        strokesStringBuilder.append(",");
                        strokesStringBuilder.append("\"points\":[");
                        for (PointEntity pointEntity : trailsEntity.getTrails()) {
                            double x = pointEntity.getX();
                            double y = pointEntity.getY();
                            // Optimized points send their own state and width under "w"; raw
                            // points always send s as 17 and the same getWidth value under "p".
                            if (isOptimized) {
                                float w = pointEntity.getWidth();
                                strokesStringBuilder.append("{\"x\":");
                                strokesStringBuilder.append(x);
                                strokesStringBuilder.append(",\"y\":");
                                strokesStringBuilder.append(y);
                                strokesStringBuilder.append(",\"s\":");
                                strokesStringBuilder.append(pointEntity.getState());
                                strokesStringBuilder.append(",\"w\":");
                                strokesStringBuilder.append(w);
                                strokesStringBuilder.append("},");
                            } else {
                                float p = pointEntity.getWidth();
                                strokesStringBuilder.append("{\"x\":");
                                strokesStringBuilder.append(x);
                                strokesStringBuilder.append(",\"y\":");
                                strokesStringBuilder.append(y);
                                strokesStringBuilder.append(",\"s\":");
                                strokesStringBuilder.append("17");
                                strokesStringBuilder.append(",\"p\":");
                                strokesStringBuilder.append(p);
                                strokesStringBuilder.append("},");
                            }
                        }
                        // Drops the comma after the last point. With no points the last char is
                        // '[' and nothing is removed, giving "points":[].
                        if (strokesStringBuilder.charAt(strokesStringBuilder.length() - 1) == ',') {
                            strokesStringBuilder.deleteCharAt(strokesStringBuilder.length() - 1);
                        }
                        strokesStringBuilder.append("]},");
                    }
                }
                // Same for the trail list: when no trail was written the builder still ends in '['
                // and the result is "[]".
                if (strokesStringBuilder.charAt(strokesStringBuilder.length() - 1) == ',') {
                    strokesStringBuilder.deleteCharAt(strokesStringBuilder.length() - 1);
                }
                strokesStringBuilder.append("]");

                String outStrokes = strokesStringBuilder.toString();
                // Falls back to the current time when no create time was found.
                if (bTime == null)
                    bTime = new Date().getTime();
                Long finalBTime = bTime;
                uiThreadHandler.post(() -> callback.renraDorMatrixOfflineTrail((long) blockId, isOptimized, finalBTime, false, outStrokes, reply -> {
                }));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMatrixDataDelFinished(int blockId) {
        if (callback == null)
            return;
        // Always reports success (true) with the block id.
        uiThreadHandler.post(() -> callback.renraDorMatrixOfflineTrailDelete((long) blockId, true, reply -> {
        }));
    }

    @Override
    public void onCleanDataCallback(int status) {
    }

    @Override
    public void onPenServiceStarted() {
    }

    @Override
    public void onConnected(int deviceType) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectFailed(int reason) {
    }

    @Override
    public void onConnectFailedAdr(int reason, String address) {
    }

    @Override
    public void onRemainBattery(int battery) {
    }

    @Override
    public void onReportPageNumberOnly(long pageNumber) {
    }

    @Override
    public void onReportPageNumberAndOther(long pageNumber, int category) {
    }

    @Override
    public Boolean getBLEIsOpen() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returns null rather than false when the device has no Bluetooth adapter, so Dart can
        // tell no Bluetooth from Bluetooth off.
        if (bluetoothAdapter == null)
            return null;
        // 蓝牙已开启 true; 蓝牙已关闭 false
        return bluetoothAdapter.isEnabled();
    }

    @Override
    public void scanDevices() {
        // Pen advertisements only; scanAllDevices below reports every result.
        isScanAll = false;
        startScan();
    }

    @Override
    public void scanAllDevices() {
        isScanAll = true;
        startScan();
    }

    @Override
    public void stopScan() {
        stopScanDevice();
    }

    @Override
    public void connectDevice(Renrador.RBTFDevice device) {
        // Only starts the connection; success is reported later through onStateChanged. A refusal
        // or a RemoteException is reported as status 2 through the shared rbtfDeviceState field.
        if (device == null || TextUtils.isEmpty(device.getMac()))
            return;
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            if (!renraDorAdapter.getRobotServiceBinder().connectDevice(device.getMac())) {
                // 连接断开
                rbtfDeviceState.setStatus(2L);
                rbtfDeviceState.setDevice(null);
                uiThreadHandler.post(() -> callback.getDeviceState(rbtfDeviceState, reply -> {
                }));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // 连接断开
            rbtfDeviceState.setStatus(2L);
            rbtfDeviceState.setDevice(null);
            uiThreadHandler.post(() -> callback.getDeviceState(rbtfDeviceState, reply -> {
            }));
        }
    }

    @Override
    public void autoConnectPairedDevice(Boolean sync) {
        // Needs a MAC saved by an earlier STATE_READY; nothing happens when none is stored or sync
        // is false.
        String pairedMac = AppDataUtil.getInstance().getPairedDeviceMac();
        if (TextUtils.isEmpty(pairedMac))
            return;
        if (sync) {
            if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
                return;
            try {
                renraDorAdapter.getRobotServiceBinder().connectDeviceAuto(pairedMac, true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void disconnectDevice() {
        // The saved pairing is cleared before the binder checks, so even without a service
        // autoConnectPairedDevice no longer finds a device.
        AppDataUtil.getInstance().setPairedDeviceMac("");
        AppDataUtil.getInstance().setPairedDeviceName("");
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().disconnectDevice();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Renrador.RBTFDevice connectedDevice() {
        // Returns null when there is no binder, the read throws, or the device has no address.
        // Otherwise it rebuilds the same details as STATE_READY and stores them in deviceMap.
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return null;
        RobotDevice info = null;
        try {
            info = renraDorAdapter.getRobotServiceBinder().getConnectedDevice();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (info == null || TextUtils.isEmpty(info.getAddress()))
            return null;
        Renrador.RBTFDevice rbtfDevice = deviceMap.get(info.getAddress());
        if(rbtfDevice == null) {
            //连接设备未在搜索区内,需要构造基本的信息
            rbtfDevice = new Renrador.RBTFDevice();
            rbtfDevice.setUuid(UUID.randomUUID().toString());
        }
        rbtfDevice.setType((long) info.getDeviceVersion());
        rbtfDevice.setName(info.getName());
        rbtfDevice.setMac(info.getAddress());
        rbtfDevice.setVersion(info.getMcuFirmwareVerStr() + "." + info.getBleFirmwareVerStr());
        rbtfDevice.setBattery((long) info.getBattery());
        rbtfDevice.setNoteCount((long) info.getOfflineNoteNum());

        Map<String, Object> sizeMap = new HashMap<>();
        sizeMap.put("width",  (double)DevicePoint.getWidth(DeviceType.toDeviceType(info.getDeviceVersion()), false));
        sizeMap.put("height", (double)DevicePoint.getHeight(DeviceType.toDeviceType(info.getDeviceVersion()), false));
        rbtfDevice.setSize(Renrador.RBTFSize.fromMap(sizeMap));

        rbtfDevice.setMatrixDecodeType((long) info.getMatrixDecodeType());

        if(info.getDeviceVersion() == 0) {
            rbtfDevice.setCoordinateSystem(0L);
        }
        else if(DeviceType.isMatrixPen(info.getDeviceVersion())) {
            rbtfDevice.setCoordinateSystem(1L);
        }else if (DeviceType.toDeviceType(info.getDeviceVersion()).isElite() && !DeviceType.toDeviceType(info.getDeviceVersion()).isReverse()) {
            //Elite
            rbtfDevice.setCoordinateSystem(3L);
        }else{
            rbtfDevice.setCoordinateSystem(2L);
        }

        deviceMap.put(rbtfDevice.getMac(), rbtfDevice);

        return rbtfDevice;
    }

    @Override
    public void reportOriginalPoint(Boolean reportOriginal) {
        if(reportOriginal == null) {
            return;
        }
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // reportOriginalPoint and reportOptimizePoint drive the same binder flag, inverted
            // here: reportOriginal(true) sends false. Whichever Dart calls last wins.
            renraDorAdapter.getRobotServiceBinder().changeReportOptimalPoint(!reportOriginal);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportOptimizePoint(Boolean reportOptimizePoint) {
        if(reportOptimizePoint == null) {
            return;
        }
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().changeReportOptimalPoint(reportOptimizePoint);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStrokeWidth(Double width) {
        // The width is stored only when a binder exists, because this guard comes first.
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // The first live width also seeds offlineWidth while it is still 0. For example,
            // setStrokeWidth(2.0) then setSyncNoteStrokeWidth(3.0) leaves 2.0 live and 3.0 for
            // sync, and a later setStrokeWidth(1.5) leaves 3.0 untouched.
            optimizeWidth = width.floatValue();
            if (offlineWidth == 0)
                offlineWidth = optimizeWidth;
            renraDorAdapter.getRobotServiceBinder().setPenPointWidth(optimizeWidth);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSyncNoteStrokeWidth(Double width) {
        // A width of 0 is ignored. Otherwise the value is only stored and takes effect at the next
        // startSyncNote.
        if (width == 0)
            return;
        offlineWidth = width.floatValue();
    }

    @Override
    public void openReportData() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().opneReportedData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void closeReportData() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().closeReportedData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cleanDeviceData(Long requestStatus) {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        // Only request types 0 to 2 are passed on; the outcome comes back through
        // cleanDeviceDataWithTypeCallBack.
        switch (requestStatus.intValue()) {
            case 0:
            case 1:
            case 2:
                renraDorAdapter.cleanDeviceDataWithType(requestStatus.intValue());
                break;
            default:
                break;
        }
    }

    @Override
    public void startSyncNote() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // The sync width is applied before the sync starts so synced strokes use it;
            // onOffLineNoteSyncFinished and stopSyncNote switch back to optimizeWidth.
            renraDorAdapter.getRobotServiceBinder().setPenPointWidth(offlineWidth);
            renraDorAdapter.getRobotServiceBinder().startSyncOffLineNote();
            if (callback != null)
                uiThreadHandler.post(() -> callback.getSyncNoteState(1L, reply -> {
                }));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopSyncNote() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Restores the live width, then enters sync mode, then tells Dart state 2.
            renraDorAdapter.getRobotServiceBinder().setPenPointWidth(optimizeWidth);
            renraDorAdapter.getRobotServiceBinder().enterSyncMode();

            if(callback != null)
                uiThreadHandler.post(() -> callback.getSyncNoteState(2L, reply -> {
                }));

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Renrador.RBTFSize getDeviceSize(Long deviceType) {
        // Null or 0 gives null instead of a size.
        if(deviceType == null || deviceType.intValue() == 0)
            return null;

        Map<String, Object> sizeMap = new HashMap<>();
        sizeMap.put("width",  (double)DevicePoint.getWidth(DeviceType.toDeviceType(deviceType.intValue()), false));
        sizeMap.put("height", (double)DevicePoint.getHeight(DeviceType.toDeviceType(deviceType.intValue()), false));
        return   Renrador.RBTFSize.fromMap(sizeMap);
    }

    @Override
    public Long getDeviceCoordinateSystem(Long deviceType){
        // Same mapping as the other coordinate-system branches; null and 0 both give 0.
        if(deviceType == null || deviceType.intValue() == 0){
            return 0L;
        }
        DeviceType deviceTypeObj = DeviceType.toDeviceType(deviceType.intValue());
        if(deviceTypeObj.isMatrixPen()){
            return 1L;
        }
        if(deviceTypeObj.isElite() && !deviceTypeObj.isReverse()){
            return 3L;
        }
        return 2L;
    }
    @Override
    public void startOffsetAdjust(Renrador.RBTFOffsetAdjustParam param) {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Needs both the parameters and a connected device, whose version selects the
            // DevicePoint size used for the conversion.
            if (param == null || renraDorAdapter.getRobotServiceBinder().getConnectedDevice() == null)
                return;
            DevicePoint point = new DevicePoint();
            point.setDeviceType(renraDorAdapter.getRobotServiceBinder().getConnectedDevice().getDeviceVersion());
            point.setIsHorizontal(false);
            OriginalPosition startCalibrationPosition = new OriginalPosition();
            // The point is set from Dart's first point and the device size. Its original
            // coordinates are copied out before the second init overwrites the same DevicePoint.
            point.init(param.getPoint1X().intValue(), param.getPoint1Y().intValue(), point.getWidth(), point.getHeight());
            startCalibrationPosition.setX(point.getOriginalX());
            startCalibrationPosition.setY(point.getOriginalY());

            OriginalPosition endCalibrationPosition = new OriginalPosition();
            point.init(param.getPoint2X().intValue(), param.getPoint2Y().intValue(), point.getWidth(), point.getHeight());
            endCalibrationPosition.setX(point.getOriginalX());
            endCalibrationPosition.setY(point.getOriginalY());

            // Starts calibration on the service with the two converted positions, then sets the
            // calibration size with height first and width second.
            renraDorAdapter.getRobotServiceBinder().startCalibration(startCalibrationPosition, endCalibrationPosition);
            renraDorAdapter.getRobotServiceBinder().setCalibrationSize((int) point.getHeight(), (int) point.getWidth());

            // Only list one is opened; list two waits for sampleNextOffsetAdjustPointData, and
            // Dart is told state 1.
            this.samplesCount = param.getSamplesCount();

            calibrationOneList = new ArrayList<>();
            if (callback != null)
                uiThreadHandler.post(() -> callback.offsetAdjustStateChanged(1L, reply -> {
                }));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancelOffsetAdjust() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Sampling state is cleared first so onReceiveDotUpload stops recording. Then
            // calibration is turned off and any previously computed offset is re-applied.
            samplesCount = 0L;
            calibrationOneList = null;
            calibrationTwoList = null;
            renraDorAdapter.getRobotServiceBinder().turnOffCalibration();
            if(mOffsetInfo != null) {
                renraDorAdapter.getRobotServiceBinder().setCalibrationOffset(mOffsetInfo);
            }
            if (callback != null)
                uiThreadHandler.post(() -> callback.offsetAdjustStateChanged(2L, reply -> {
                }));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sampleNextOffsetAdjustPointData() {
        // Opens list one if it is absent. Opens list two only when list one holds exactly
        // samplesCount samples and list two does not exist; any other call does nothing, so
        // calling early has no effect.
        if(calibrationOneList == null) {
            calibrationOneList = new ArrayList<>();
        }else if(calibrationOneList.size() == samplesCount && calibrationTwoList == null) {
            calibrationTwoList = new ArrayList<>();
        }
    }

    @Override
    public void removeOffsetAdjustInfo() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Forgetting mOffsetInfo stops a later cancelOffsetAdjust from re-applying it.
            if(mOffsetInfo != null) {
                mOffsetInfo = null;
            }
            renraDorAdapter.getRobotServiceBinder().turnOffCalibration();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void queryMatrixOfflineTrailInfo() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Nothing is posted here; onMatrixOfflineInfo is the method in this class that posts
            // trail info to Dart.
            renraDorAdapter.getRobotServiceBinder().getMatrixOfflineInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startSyncMatrixOfflineTrail() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Nothing is posted here; onMatrixDataSyncFinished is where matrix trails are posted
            // to Dart.
            renraDorAdapter.getRobotServiceBinder().syncFirstMatrixData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteMatrixOfflineTrail() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Nothing is posted here; onMatrixDataDelFinished is where deletion results are posted
            // to Dart.
            renraDorAdapter.getRobotServiceBinder().deleteFirstMatrixData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void allowDeviceHeartbeatSend(Boolean heart) {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().allowDeviceHeartbeatSend(heart);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMatrixPointToPaged(Boolean enable) {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().setMatrixPointToPaged(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSleepTime(Long time) {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().setSeepTime(time.intValue());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getSleepTime() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Returns nothing to Dart directly; requetSleepTimeCallBack is where a sleep time is
            // posted.
            renraDorAdapter.getRobotServiceBinder().getSleepTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMatrixDecodeType(Long type) {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // The Dart value is an ordinal into MatrixDecodeType.values(). A value outside that
            // range throws ArrayIndexOutOfBoundsException, which the RemoteException catch does
            // not handle.
            renraDorAdapter.getRobotServiceBinder().setMatrixDecodeType(MatrixDecodeType.values()[type.intValue()]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void queryMatrixCameraInfo() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().queryMatrixCameraInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // 开始扫描笔
    private void startScan() {
        // Checks run in order, and each failure shows a toast and returns: no adapter, Bluetooth
        // off, location services off, then missing location permission.
        if (context == null)
            return;
        // Recreates the scanner pieces that release clears, so scanning can restart.
        if (null == robotScanCallback)
            robotScanCallback = new MyRobotScanCallback();
        if (null == robotScannerCompat)
            robotScannerCompat = new RobotScannerCompat(robotScanCallback);

        BluetoothAdapter bluetoothAdapter =
                BluetoothAdapter.getDefaultAdapter();
        // 设备不支持蓝牙
        if (bluetoothAdapter == null) {
            showShortToast("对不起，您的设备不支持蓝牙功能");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            showShortToast("请开启蓝牙功能");
            return;
        }
        if (!isLocationEnabled(context)) {
            showShortToast("因为蓝牙功能包含位置信息，所以请开启位置信息功能");
            return;
        }
        // Below Android 6.0 permissions are granted at install time, so the scan starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, PERMISSIONS_LOCATION[0]) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, PERMISSIONS_LOCATION[1]) != PackageManager.PERMISSION_GRANTED) {
                // 只有 Activity 才能申请权限
                if (context instanceof Activity) {
                    // The request code is random from 0 to 999, and this class has no result
                    // handler, so after a grant Dart has to start the scan again. With the
                    // application context from the constructor this branch is not taken and only
                    // the toast is shown.
                    Random rand = new Random();
                    ActivityCompat.requestPermissions((Activity) context,
                            PERMISSIONS_LOCATION,
                            rand.nextInt(1000));
                }
                showShortToast("因为蓝牙功能包含位置信息，所以请开启位置权限后才可以使用");
            } else {
                startScanDevice();
            }
        } else
            startScanDevice();
    }

    //开始方法
    private void startScanDevice() {
        if (robotScannerCompat == null)
            return;
        // Scan first, then the flag, then the cleanup timer that reports devices that go out of
        // range.
        robotScannerCompat.startScan();
        isScaning = true;
        startCleanDeviceTimer();
    }

    //停止扫描方法
    private void stopScanDevice() {
        // The timer is stopped only when a scan had been started; the scanner is told to stop
        // either way.
        if (isScaning) {
            isScaning = false;
            stopCleanDeviceTimer();
        }
        if (robotScannerCompat == null)
            return;
        robotScannerCompat.stopScan();
    }

    private void startCleanDeviceTimer() {
        // Cancels any previous timer so only one cleanup task runs at a time.
        if (cleanDeviceTimer != null) {
            cleanDeviceTimer.cancel();
            cleanDeviceTimer = null;
        }
        cleanDeviceTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread; messages to Dart still go through
                // uiThreadHandler.
                if (callback == null)
                    return;

                Date currentDate = new Date();
                for (Map.Entry<String, Date> dateEntry : deviceFoundDateMap.entrySet()) {
                    Date foundDate = dateEntry.getValue();
                    long diffTime = currentDate.getTime() - foundDate.getTime();
                    // A device unseen for 10 s or more is removed and reported. Because checks run
                    // every 10 s, a device last seen at 0.5 s survives the check at 10 s (9.5 s
                    // old) and is removed at 20 s (19.5 s old).
                    if (diffTime >= 10 * 1000) {
                        // 10s
                        String mac = dateEntry.getKey();
                        Renrador.RBTFDevice out = deviceMap.get(mac);
                        // Its deviceFoundDateMap entry is kept, but the null lookup stops repeated
                        // disappearDevice messages until the device is seen again.
                        if (out != null) {
                            deviceMap.remove(mac);
                            uiThreadHandler.post(() -> callback.disappearDevice(out, reply -> {
                            }));
                        }
                    }
                }
            }
        };
        // Delay 0 runs the first check at once, then every 10 s.
        cleanDeviceTimer.schedule(timerTask, 0, 10 * 1000);
    }

    private void stopCleanDeviceTimer() {
        if (cleanDeviceTimer == null)
            return;
        cleanDeviceTimer.cancel();
        cleanDeviceTimer = null;
    }

    class MyRobotScanCallback extends RobotScanCallback {

        @Override
        public void onResult(BluetoothDevice device, int rssi, boolean isPenAdv) {
            // With isScanAll false, only results flagged as pen advertisements pass.
            if (isScanAll || isPenAdv) {
                DeviceEntity deviceEntity = new DeviceEntity(device);
                // The fifth octet of the MAC is read as hex for the device type, so
                // AA:BB:CC:DD:1F:EE gives 0x1F, which is 31.
                String[] arr = device.getAddress().split(":");
                if (arr.length > 4)
                    deviceEntity.setDeviceType(DeviceType.toDeviceType(Integer.parseInt(arr[4], 16)));
                // Without a callback the result is dropped before anything is stored.
                if (callback == null)
                    return;
                Renrador.RBTFDevice out = deviceMap.get(deviceEntity.getAddress());
                // A known device only gets a missing name filled and its signal strength updated;
                // type, size, UUID and the other fields keep their first values.
                if (out != null) {
                    if (TextUtils.isEmpty(out.getName())) {
                        out.setName(deviceEntity.getName());
                    }
                    out.setRssi((long) rssi);
                } else {
                    out = new Renrador.RBTFDevice();
                    out.setType((long) deviceEntity.getDeviceType().getValue());
                    out.setName(deviceEntity.getName());
                    out.setMac(deviceEntity.getAddress());
                    out.setVersion(String.valueOf(deviceEntity.getFirmwareVer()));
                    // Battery and note count start at 0; the real values are set once the device
                    // connects.
                    out.setBattery(0L);
                    out.setNoteCount(0L);
                    out.setRssi((long) rssi);
                    Map<String, Object> sizeMap = new HashMap<>();
                    sizeMap.put("width", (double) DevicePoint.getWidth(DeviceType.toDeviceType(deviceEntity.getDeviceType().getValue()), false));
                    sizeMap.put("height", (double) DevicePoint.getHeight(DeviceType.toDeviceType(deviceEntity.getDeviceType().getValue()), false));
                    out.setSize(Renrador.RBTFSize.fromMap(sizeMap));

                    if(deviceEntity.getDeviceType().getValue() == 0) {
                        out.setCoordinateSystem(0L);
                    }
                    else if(deviceEntity.getDeviceType().isMatrixPen()) {
                        out.setCoordinateSystem(1L);
                    }else if (DeviceType.toDeviceType(deviceEntity.getDeviceType().getValue()).isElite() && !DeviceType.toDeviceType(deviceEntity.getDeviceType().getValue()).isReverse()) {
                        //Elite
                        out.setCoordinateSystem(3L);
                    }else{
                        out.setCoordinateSystem(2L);
                    }
                    out.setUuid(UUID.randomUUID().toString());
                }
                // Both maps are refreshed on every result, so discoverDevice is posted for repeats
                // too, and the 10 s window restarts.
                deviceMap.put(deviceEntity.getAddress(), out);
                deviceFoundDateMap.put(deviceEntity.getAddress(), new Date());
                Renrador.RBTFDevice finalOut = out;
                uiThreadHandler.post(() -> callback.discoverDevice(finalOut, reply -> {
                }));
            }
        }

        @Override
        public void onFailed(int error) {
        }
    }

    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (callback == null)
                return;
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // STATE_ON gives true. Every other state, including the turning-on and turning-off
                // steps, gives false.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                Boolean isOpen = false;
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_ON:
                        // 蓝牙已开启
                        isOpen = true;
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // 蓝牙已关闭
                        isOpen = false;
                        break;
                }
                Boolean finalIsOpen = isOpen;
                uiThreadHandler.post(() -> callback.getBLEOpen(finalIsOpen, reply -> {
                }));
            }
        }
    };

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // From Android 9 one system call answers; before that, either the GPS or the network
        // provider being on counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        } else {
            boolean locationGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean locationNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return locationGPS || locationNetwork;
        }
    }

    /**
     * Decides from its high bits whether a byte may start a 5-byte offline record. For the listed
     * types the top two bits must both be set, so 0xC5 passes and 0x85 fails. Other types need the
     * top four or top three bits set, so 0xE2 passes through the three-bit test. Masking after the
     * shift keeps the test right for negative bytes.
     */
    private boolean validateT9E(byte low, DeviceType penType, String versionStr) {
        switch (penType) {
            case T9A:
            case T9W_B_KZ:
            case T9W_WX:
            case T9A_EN:
            case T9W:
            case T9W_TW:
            case X9:
            case T9W_TY:
            case T9W_H:
            case T9W_H_TAL:
            case T9W_ZHL:
            case T9W_TAL:
            case X9_TAL:
            case T9W_A_TY:
            case Y9W_A_XF:
            case W9_XF:
            case T9W_B:
            case T9B_ZXB:
            case T9W_YJ:
            case T9W_QX:
            case T9E:
            case J0_T9:
            case J0_A4_P:
            case T9B_YD:
            case T9B_YD2:
            case T8B:
            case W7:
                if (((low >> 6) & 3) == 3) {
                    return true;
                }
                break;
            case T8A:
                // T8A picks its rule from the firmware version times 100: "0.22" gives 22 and uses
                // the four/three-bit rule, while "0.30" gives 30 and the two-bit rule. A version
                // that is not a number throws NumberFormatException out of this method and out of
                // onOffLineNoteSyncFinished.
                float version = Float.parseFloat(versionStr.trim()) * 100;
                if (version <= 22F) {
                    if (((low & 0xf0) == 0xf0) || (((low >> 5) & 7) == 7)) {
                        return true;
                    }
                } else {
                    if (((low >> 6) & 3) == 3) {
                        return true;
                    }
                }
                break;
            default:
                if (((low & 0xf0) == 0xf0) || (((low >> 5) & 7) == 7)) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Offline records are 5 bytes each, but a record can only start at a byte that validateT9E
     * accepts. When the byte at i is rejected, i is moved back 4 so the loop's +5 advances by a
     * single byte and scanning resumes there. For example, a rejected byte at i=0 leads to the
     * next try at i=1, and an accepted byte at i=1 leads to the next try at i=6. No record starts
     * in the last four bytes. Returns null, not "[]", when no byte is accepted, so callers must
     * check for both null and empty.
     */
    private String parseOfflineData(byte[] buffer, DeviceType deviceType, String version) {
        int pack_size = 5;
        List<OffLineData> dots = new ArrayList<>();
        for (int i = 0; i <= buffer.length - pack_size; i = i + pack_size
        ) {
            byte low = buffer[i];
            if (validateT9E(low, deviceType, version)) {
                // DevicePoint decodes the five bytes starting at i for this device type and
                // version. Only the original x and y, pressure and state are kept, with width 0.
                DevicePoint point = new DevicePoint(deviceType, buffer, i, version);
                OffLineData data = new OffLineData();
                data.setX(point.getOriginalX());
                data.setY(point.getOriginalY());
                data.setP(point.getPressureValue());
                data.setS(point.getStateValue());
                data.setW(0.0);
                dots.add(data);
            } else {
                i = i - 4;
            }
        }
        if (dots.size() == 0) {
            return null;
        }
        // Joins the records with commas inside brackets, using each OffLineData's own JSON text.
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < dots.size(); i++) {
            if (i != 0)
                sb.append(",");
            OffLineData data = dots.get(i);
            sb.append(data.toJsonString());
        }
        sb.append("]");
        return sb.toString();
    }

    public void showShortToast(String msg) {
        // Toasts are shown on the main thread; calls from other threads, such as a scan check run
        // elsewhere, are posted there.
        if (isOnMainThread()) {
            showShortToastInner(msg);
        } else {
            uiThreadHandler.post(() -> showShortToastInner(msg));
        }
    }

    // 展示页面出现的toast
    public void showShortToastInner(String msg) {
        try {

            if (context == null) {
                return;
            }

            // The shared Toast is created once with centred gravity. Later messages replace its
            // text and show it again rather than queueing new toasts.
            if (mToast == null) {
                mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER, 0, 0);
            } else {
                mToast.setText(msg);
                mToast.setDuration(Toast.LENGTH_SHORT);
            }
            mToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the caller runs on the thread of the main looper.
     */
    public static boolean isOnMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
}
