/*
 * The callback contract through which pen-service events reach app code. RenraDorAdapter holds one
 * listener of this type and calls these methods from its own event methods. T is the address type
 * passed to the connection and offline-sync events. onServiceConnected hands the binder the
 * adapter typed for String addresses. Methods that no adapter method calls are reached only
 * through subclasses of RenraDorAdapter.
 */
package cn.renrador.pen.adapter;

import cn.renrador.model.entity.note.BlockEntity;

import java.util.List;

/**
 * Events of the pen service, as RobotPenService reports them; T is the pen's address type.
 */
public interface OnPenConnectListener<T> {

    /**
     * Called from RenraDorAdapter.onServiceConnected after the binder is stored, so the binder is
     * available from this call on.
     */
    void onPenServiceStarted();

    void onConnected(int deviceType);

    /**
     * RenraDorAdapter.onStateChanged calls this only for BluetoothProfile.STATE_DISCONNECTED.
     */
    void onDisconnected();

    void onConnectFailed(int reason);

    void onConnectFailedAdr(int reason, T address);

    /**
     * Forwarded unchanged by RenraDorAdapter.onUpdateBattery.
     */
    void onRemainBattery(int battery);

    /**
     * Forwarded by RenraDorAdapter.onPageNumberOnly.
     */
    void onReportPageNumberOnly(long pageNumber);

    /**
     * Forwarded by RenraDorAdapter.onPageNumberAndCategory, with the category as the second
     * argument.
     */
    void onReportPageNumberAndOther(long pageNumber, int category);

    /**
     * Forwarded by RenraDorAdapter.cleanDeviceDataWithTypeCallBack, with the state it was given.
     */
    void onCleanDataCallback(int status);

    /** 实时点 of a non-matrix pen; state 0x11 down, 0x10 hovering, 0 left. */
    void onReceiveDot(long pointIndex, int x, int y, int pressure, int state, int platform);

    /**
     * Carries the same values as onReceiveDot plus a timestamp string.
     */
    void onReceiveDotTimeStamp(long pointIndex, int x, int y, int pressure, int state, int platform, String timeStamp);

    void onWritingDistanceChanged(float distance);

    /** 优化点: a smoothed point with its stroke width. */
    void onRemoteOptimalPoint(int deviceType, float x, float y, float width, float height, int state, int pressure, int subPage, int latticeType, long page, String latticeId);

    /** 点阵笔实时点, with its page and lattice (paper) type when paging is on. */
    void onPenPointPaperType(int mIsMatrix, int x, int y, int pressure, byte state, long page, int subPageId, int latticeType, int lineCount, String pageId);

    /**
     * Coordinates are doubles, so a matrix point can fall between device units.
     */
    void onMatrixCustomPoint(int deviceType, double x, double y, int pressure, int state, int page, int isPaged, int latticeType);

    void onOptimalMatrixCustomPoint(int deviceType, double x, double y, double width, double height, int pressure, int state, int page, int latticeType);

    void onOfflineSyncStart(T address);

    void onOfflienSyncProgress(T address, int progress, int count);

    /** One offline note: its 5-byte point records. */
    void onOffLineNoteSyncFinished(T address, byte[] bytes);

    void onLargeOffLineNoteSyncFinished(T address, String data);

    void onOfflineDataReceived(byte[] bytes, boolean isOptimized);

    void onCloseUploadDataCallBack(int status);

    void onStartUploadDataCallback(int status);

    void onStartSyncNoteWithPassWord(int status);

    void onSetSyncPwdCallback(int status);

    void onMemoryFillLevel(int level);

    void onSetMatrixDecodeType(boolean success);

    void onGetMatrixCameraInfo(int aecSet, int spaceSet, int gainSet, int vcmSet);

    void onRobotKeyEvent(int keyCode);

    void onRenraDorState(int penState);

    void onMatrixOfflineInfo(int pages, int blockId, int dataSize);

    void onMatrixDataSyncStart(int blockId);

    /** Called twice per block: raw points, then smoothed ones. */
    void onMatrixDataSyncFinished(int blockId, List<BlockEntity> blockEntities, boolean isOptimized);

    void onMatrixDataDelFinished(int blockId);
}
