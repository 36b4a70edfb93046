/*
 * Runs MainActivity end to end under Robolectric. start prepares the shadowed application and
 * routes a bindService for RobotPenService to a directly created service. It then builds the
 * activity and attaches a DartSide to the engine's Dart executor. The test scans, connects to the
 * first device discovered and has the StandInPen write a stroke, printing each callback as it
 * arrives. The order matters: idle follows each step whose work is posted to the main looper, so
 * that work has run before the next step reads its results.
 */
package com.renrador.carrotnote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import cn.renrador.pen.service.RobotPenService;
import cn.renrador.pen.standin.StandInPen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The start: under Robolectric, does the host's part for MainActivity (permissions, Bluetooth
 * and location on, the pen service's binder for bindService, a stand-in pen), starts it and
 * plays the Dart side over the Flutter engine's messenger, printing every callback message.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static final String PEN_NAME = "Pen T9A";
    /** The fifth octet, 01, is the device type T9A. */
    public static final String PEN_MAC = "C0:1A:2B:3C:01:4D";

    /**
     * Prepares the host, builds MainActivity and returns the Dart side of its engine.
     */
    public static DartSide start(BiConsumer<String, List<Object>> listener) {
        Application app = RuntimeEnvironment.getApplication();
        // These location and Bluetooth permissions are granted on the application before the
        // activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        // Bluetooth and location are switched on before the activity starts, so any check it makes
        // at start-up sees them enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // setupService creates the service and runs its onCreate. Its onBind binder is the one
        // RenraDorAdapter.onServiceConnected later casts to RobotServiceBinder.
        RobotPenService service = Robolectric.setupService(RobotPenService.class);
        // The component matches the intent RenraDorAdapter.init builds when passed null, so that
        // bind receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RobotPenService.class), service.onBind(null));
        // setup takes the activity through create, start and resume, so its Flutter engine exists
        // before getFlutterEngine is called.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // DartSide registers its callback handlers on this engine's executor. The following idle
        // runs work that start-up posted, such as the service connection.
        DartSide dart = new DartSide(controller.get().getFlutterEngine().getDartExecutor(), listener);
        idle();
        return dart;
    }

    /** Runs what is posted to the main looper, as the app's main thread would. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        StandInPen pen = new StandInPen(PEN_NAME, PEN_MAC);
        DartSide dart = start((method, args) -> System.out.println("<- dev.flutter.pigeon.FlutterRenradorCallback." + method + " " + args));

        System.out.println("-> getBLEIsOpen = " + dart.call("getBLEIsOpen"));
        // The pen advertises before scanDevices, so the scan has a device to report.
        pen.advertise();
        System.out.println("-> scanDevices");
        dart.call("scanDevices");
        // Discoveries reach DartSide only once the looper work has run, so this idle must come
        // before values is read.
        idle();
        // get(0) takes the first discoverDevice callback, and its map carries the "mac" used
        // below. With no discovery, get(0) throws IndexOutOfBoundsException.
        Map<String, Object> found = (Map<String, Object>) dart.values("discoverDevice").get(0);
        dart.call("stopScan");
        System.out.println("-> connectDevice " + found.get("mac"));
        // The discovered map is passed back unchanged as connectDevice's argument.
        dart.call("connectDevice", found);
        idle();
        System.out.println("   (a stroke is written on the pen)");
        // Four samples form one stroke. The idle after it lets the resulting callbacks reach the
        // listener and be printed.
        pen.write(new int[][]{{1000, 1200, 8}, {1040, 1230, 9}, {1090, 1270, 9}, {1150, 1300, 7}});
        idle();
    }
}
