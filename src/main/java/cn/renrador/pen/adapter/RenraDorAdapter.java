/*
 * Connects app code to RobotPenService. init binds the service, and onServiceConnected stores the
 * binder, registers this adapter with it and tells the listener. release undoes the registration
 * and the binding. The binder field is the only shared state: cleanDeviceDataWithType and release
 * both check it for null first. Event methods forward to the listener, and onPageInfo,
 * onD7ReadPoint and requetSleepTimeCallBack do nothing here unless overridden.
 */
package cn.renrador.pen.adapter;

import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cn.renrador.pen.service.RobotPenService;
import cn.renrador.pen.service.RobotServiceBinder;

/**
 * Binds RobotPenService and receives its events. The event methods here hand on to the listener
 * where it has a matching method; subclasses override them to do more.
 *
 * @param <C> the listener
 * @param <T> the pen's address type
 */
public class RenraDorAdapter<C extends OnPenConnectListener<T>, T> implements ServiceConnection {

    private final Context context;
    private final C listener;
    /**
     * Null before onServiceConnected, and null again after onServiceDisconnected or release.
     */
    private RobotServiceBinder robotServiceBinder;

    public RenraDorAdapter(Context context, C listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Binds the pen service: the given intent, or RobotPenService itself when it is null.
     */
    public boolean init(Intent service) {
        Intent intent = service != null ? service : new Intent(context, RobotPenService.class);
        // Returns bindService's result. onServiceConnected comes later, so the binder is still
        // null when this returns.
        return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A binder of any other class makes this cast throw ClassCastException.
        robotServiceBinder = (RobotServiceBinder) service;
        // The cast is unchecked, so T is not checked at run time when the binder receives this
        // adapter.
        robotServiceBinder.setAdapter((RenraDorAdapter<?, String>) this);
        // The listener is told only after the binder is stored, so it can issue commands from
        // onPenServiceStarted.
        listener.onPenServiceStarted();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference is dropped. Unlike release, this neither clears the binder's adapter
        // nor unbinds.
        robotServiceBinder = null;
    }

    public RobotServiceBinder getRobotServiceBinder() {
        return robotServiceBinder;
    }

    public C getListener() {
        return listener;
    }

    /**
     * 清除笔数据: 0 offline notes, 1 matrix blocks, 2 both.
     */
    public void cleanDeviceDataWithType(int type) {
        // Before connection, or after release, the request is dropped without notice.
        if (robotServiceBinder == null)
            return;
        try {
            // A RemoteException is printed and swallowed, so the caller sees no failure.
            robotServiceBinder.cleanDeviceData(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        // With no binder this returns at once, so a second release does nothing.
        if (robotServiceBinder == null)
            return;
        // The binder's adapter is cleared before the service is unbound.
        robotServiceBinder.setAdapter(null);
        robotServiceBinder = null;
        context.unbindService(this);
    }

    /**
     * Connection states are BluetoothProfile's, plus 6 once the pen is ready.
     */
    public void onStateChanged(int state, T address) {
        // Only STATE_DISCONNECTED reaches the listener. Connecting, connected and the ready state
        // 6 stop here unless a subclass overrides this method.
        if (state == BluetoothProfile.STATE_DISCONNECTED)
            listener.onDisconnected();
    }

    public void onUpdateBattery(int battery) {
        listener.onRemainBattery(battery);
    }

    public void onPageNumberAndCategory(long page, int category) {
        listener.onReportPageNumberAndOther(page, category);
    }

    public void onPageNumberOnly(long page) {
        listener.onReportPageNumberOnly(page);
    }

    public void onPageInfo(int page, int latticeProperty) {
    }

    public void cleanDeviceDataWithTypeCallBack(int state) {
        listener.onCleanDataCallback(state);
    }

    public void onD7ReadPoint(int index, int bookId, byte frontOrBack) {
    }

    public void requetSleepTimeCallBack(int time) {
    }
}
