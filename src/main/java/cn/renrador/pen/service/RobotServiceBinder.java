/*
 * Exposes the pen service to bound clients through connection calls, settings written straight
 * into the service's package-private fields, and pen commands sent as single frames that do
 * nothing without a connection. Replies come back later through the adapter, not as return values.
 * Calibration runs in order: startCalibration arms the standard points, getCalibrationOffset
 * computes and applies an offset from the samples, and turnOffCalibration stops correction.
 */
package cn.renrador.pen.service;

import android.os.Binder;
import android.os.RemoteException;

import cn.renrador.pen.adapter.RenraDorAdapter;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.model.matrix.OffsetInfo;
import cn.renrador.pen.model.matrix.OriginalPosition;
import cn.renrador.pen.utils.TransformDataUtil;

import java.util.List;

/**
 * The calls RobotPenService takes from its clients; commands go to the pen as RobotPenService.send
 * frames.
 */
public class RobotServiceBinder extends Binder {

    private final RobotPenService service;

    RobotServiceBinder(RobotPenService service) {
        this.service = service;
    }

    /** The adapter that receives the service's events; null stops them. */
    public void setAdapter(RenraDorAdapter<?, String> adapter) {
        // Takes effect at once for all later reports, including the smoothing adaptor's output.
        service.adapter = adapter;
    }

    public RobotDevice getConnectedDevice() throws RemoteException {
        return service.getConnectedDevice();
    }

    public boolean connectDevice(String mac) throws RemoteException {
        return service.connect(mac, false);
    }

    public boolean connectDeviceAuto(String mac, boolean autoConnect) throws RemoteException {
        return service.connect(mac, autoConnect);
    }

    public void disconnectDevice() throws RemoteException {
        service.disconnect();
    }

    public void changeReportOptimalPoint(boolean optimal) throws RemoteException {
        // reportPoint reads this for each point, so a change takes effect from the next point,
        // even within a stroke.
        service.reportOptimal = optimal;
    }

    public void setPenPointWidth(float width) throws RemoteException {
        service.setPenWidth(width);
    }

    public void opneReportedData() throws RemoteException {
        // Command 0x9C carries 1 to turn reporting on and 0 to turn it off.
        service.send(0x9C, 1);
    }

    public void closeReportedData() throws RemoteException {
        service.send(0x9C, 0);
    }

    public void cleanDeviceData(int type) throws RemoteException {
        service.send(0x9B, type);
    }

    public void startSyncOffLineNote() throws RemoteException {
        service.send(0xA0);
    }

    /** Stops the offline sync and goes back to live writing. */
    public void enterSyncMode() throws RemoteException {
        service.send(0xA3);
    }

    public void setSeepTime(int minutes) throws RemoteException {
        // 0x9A with a minutes payload sets the sleep time, and without a payload it asks for it,
        // answered through reportSleepTime; minutes above 255 keep only their low byte.
        service.send(0x9A, minutes);
    }

    public void getSleepTime() throws RemoteException {
        service.send(0x9A);
    }

    public void allowDeviceHeartbeatSend(Boolean allow) throws RemoteException {
        service.send(0x9D, allow ? 1 : 0);
    }

    public void setMatrixPointToPaged(Boolean paged) throws RemoteException {
        service.matrixPointToPaged = paged;
    }

    public void setMatrixDecodeType(MatrixDecodeType type) throws RemoteException {
        // Stored before sending so the pen's answer can apply it; a second call before that answer
        // replaces the pending value.
        service.pendingDecodeType = type.getValue();
        service.send(0xC7, type.getValue());
    }

    public void queryMatrixCameraInfo() throws RemoteException {
        service.send(0x94);
    }

    public void getMatrixOfflineInfo() throws RemoteException {
        service.send(0x93);
    }

    public void syncFirstMatrixData() throws RemoteException {
        service.send(0xB7);
    }

    public void deleteFirstMatrixData() throws RemoteException {
        service.send(0xBA);
    }

    /** Arms sampling for the two standard points; no offset applies while it samples. */
    public void startCalibration(OriginalPosition start, OriginalPosition end) throws RemoteException {
        // The standard points live in the shared TransformDataUtil, where getCalibrationOffset
        // later compares the samples with them.
        TransformDataUtil.getInstance().setStandardTwoPoint(start.getX(), start.getY(), end.getX(), end.getY());
        service.readyCalibrate = true;
        service.calibrating = false;
    }

    public void setCalibrationSize(int height, int width) throws RemoteException {
        // Takes height first but passes width first to setDeviceSize.
        TransformDataUtil.getInstance().setDeviceSize(width, height);
    }

    public boolean isReadyCalibrat() throws RemoteException {
        return service.readyCalibrate;
    }

    public boolean isCalibrating() throws RemoteException {
        return service.calibrating;
    }

    /** Computes the offset from the two sample lists and applies it. */
    public OffsetInfo getCalibrationOffset(List<OriginalPosition> first, List<OriginalPosition> second) throws RemoteException {
        // readyCalibrate is cleared even when the offset comes back null.
        return service.calibrationOffset(first, second);
    }

    public void setCalibrationOffset(OffsetInfo offset) throws RemoteException {
        // Turns correction on with the given offset, as the pen's hardware offset does.
        service.applyOffset(offset);
    }

    public void turnOffCalibration() throws RemoteException {
        // Correction stops, but the offset stays in TransformDataUtil until setCalibrationOffset
        // or a hardware offset applies a new one and turns correction back on.
        service.readyCalibrate = false;
        service.calibrating = false;
    }
}
