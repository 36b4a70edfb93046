/*
 * Robolectric tests for the pen plugin, each starting the app through StartExample.start, which
 * returns a DartSide: dart.call invokes a plugin method by name, and dart.values lists, in order,
 * the payload of every callback of one name that the plugin has sent. A StandInPen advertises on
 * the shadow Bluetooth stack and answers the plugin's GATT commands. The pen posts its
 * notifications to the main looper, so each test calls idle() before it reads values. The connect
 * helpers scan, pick the first discovered pen and connect to it, while field and points pull
 * single keys or x, y, p, s tuples out of the callback maps.
 */
package com.renrador.carrotnote;

import static com.renrador.carrotnote.StartExample.PEN_MAC;
import static com.renrador.carrotnote.StartExample.PEN_NAME;
import static com.renrador.carrotnote.StartExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.location.LocationManager;

import cn.renrador.pen.standin.StandInPen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PenJobsTest {

    /**
     * Two {x, y, pressure level} points. The pen sends level << 6 as pressure, so levels 8 and 9
     * arrive as 512 and 576, and a non-matrix stroke ends with a pen-up copy of the last point
     * with pressure 0.
     */
    private static final int[][] STROKE = {{1000, 1200, 8}, {1040, 1230, 9}};
    /**
     * Set by connect or directly by a test; every helper below reads from it, so it must be set
     * first.
     */
    private DartSide dart;

    private StandInPen connect(String mac) {
        return connect(new StandInPen(PEN_NAME, mac));
    }

    /**
     * The order matters: the pen must advertise before the scan starts so that its result is in
     * the shadow scanner, and idle lets the discovery arrive. The first discoverDevice payload
     * goes back to connectDevice unchanged, and the final idle lets the connection handshake
     * finish before the test writes.
     */
    private StandInPen connect(StandInPen pen) {
        pen.advertise();
        dart = StartExample.start((m, a) -> { });
        dart.call("scanDevices");
        idle();
        dart.call("stopScan");
        dart.call("connectDevice", dart.values("discoverDevice").get(0));
        idle();
        return pen;
    }

    /**
     * Null payloads stay null, so positions still line up with dart.values(callback).
     */
    private List<Object> field(String callback, String key) {
        List<Object> out = new ArrayList<>();
        for (Object v : dart.values(callback))
            out.add(v == null ? null : ((Map<?, ?>) v).get(key));
        return out;
    }

    /**
     * Coordinates are Doubles and pressure and state are Longs because the decoded callback values
     * come back as those types. List equality compares boxed values, so 1000 and 1000.0 would
     * differ.
     */
    private static List<Object> point(double x, double y, long p, long s) {
        return List.of(x, y, p, s);
    }

    /**
     * Uses the same x, y, p, s order as point, so the two lists compare directly.
     */
    private List<List<Object>> points(String callback) {
        List<List<Object>> out = new ArrayList<>();
        for (Object v : dart.values(callback)) {
            Map<?, ?> m = (Map<?, ?>) v;
            out.add(List.of(m.get("x"), m.get("y"), m.get("p"), m.get("s")));
        }
        return out;
    }

    @Test
    public void scanListsPensOnlyOrAllDevicesAndDropsDevicesNoLongerSeen() throws Exception {
        // Only this advert carries the pen's service UUID; the speaker's advert lacks it.
        new StandInPen(PEN_NAME, PEN_MAC).advertise();
        StandInPen.advertisePlain("Speaker", "11:22:33:44:05:66");
        dart = StartExample.start((m, a) -> { });
        dart.call("scanDevices");
        idle();
        // scanDevices reports only the pen, not the speaker.
        assertEquals(List.of(PEN_MAC), field("discoverDevice", "mac"));
        Map<?, ?> pen = (Map<?, ?>) dart.values("discoverDevice").get(0);
        // The rssi of -50 is the value StandInPen puts in every scan result.
        assertEquals(List.of(1L, PEN_NAME, Map.of("width", 14800.0, "height", 21000.0), 2L, -50L),
                List.of(pen.get("type"), pen.get("name"), pen.get("size"), pen.get("coordinateSystem"), pen.get("rssi")));
        dart.call("stopScan");
        dart.call("scanAllDevices");
        idle();
        List<Object> macs = field("discoverDevice", "mac");
        // Index 0 is the pen from the first scan; scanAllDevices then adds the pen and the
        // speaker, in either order.
        assertEquals(3, macs.size());
        assertEquals(Set.of(PEN_MAC, "11:22:33:44:05:66"), new HashSet<>(macs.subList(1, 3)));
        // Polls in real time for up to 11 seconds, idling every 100 ms, until both devices are
        // reported gone; if that takes longer, the assertion below fails.
        long end = System.currentTimeMillis() + 11_000;
        while (dart.values("disappearDevice").size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle();
        }
        dart.call("stopScan");
        assertEquals(2, dart.values("disappearDevice").size());
    }

    @Test
    public void scanIsRefusedWithAToastWhenBluetoothLocationOrPermissionIsMissing() {
        dart = StartExample.start((m, a) -> { });
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Each missing condition is set alone and restored before the next one, so every toast is
        // tied to a single cause.
        shadowOf(adapter).setEnabled(false);
        dart.call("scanDevices");
        assertEquals("请开启蓝牙功能", ShadowToast.getTextOfLatestToast());
        shadowOf(adapter).setEnabled(true);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        dart.call("scanAllDevices");
        assertEquals("因为蓝牙功能包含位置信息，所以请开启位置信息功能", ShadowToast.getTextOfLatestToast());
        shadowOf(location).setLocationEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        dart.call("scanDevices");
        assertEquals("因为蓝牙功能包含位置信息，所以请开启位置权限后才可以使用", ShadowToast.getTextOfLatestToast());
        // No scan callback was ever registered, so all three calls were refused before any scan
        // began.
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().hasNext());
    }

    @Test
    public void connectRefuseReconnectAfterLinkLossAndDisconnect() {
        connect(PEN_MAC);
        assertEquals(List.of(1L, 1L, 4L), field("getDeviceState", "status"));
        Map<?, ?> dev = (Map<?, ?>) field("getDeviceState", "device").get(2);
        assertEquals(List.of(PEN_NAME, PEN_MAC, 1L, 90L, "1.0.1.0", 0L, 2L), List.of(dev.get("name"), dev.get("mac"),
                dev.get("type"), dev.get("battery"), dev.get("version"), dev.get("noteCount"), dev.get("coordinateSystem")));
        assertEquals(dev, dart.call("connectedDevice"));
        // Neither call may start another connection: the status list asserted below has only one
        // later 1, 1, 4 run, which follows the link loss.
        dart.call("connectDevice", dev);
        dart.call("connectDevice", Map.of("mac", "not a mac"));
        idle();
        // This is the first GATT the plugin opened to the pen; notifyDisconnection on it stands
        // for a lost link, not a user disconnect.
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEN_MAC)).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyDisconnection(PEN_MAC);
        idle();
        // After a lost link, auto-connect reconnects, which adds the second 1, 1, 4 run.
        dart.call("autoConnectPairedDevice", true);
        idle();
        assertEquals(List.of(1L, 1L, 4L, 2L, 2L, 3L, 1L, 1L, 4L), field("getDeviceState", "status"));
        dart.call("disconnectDevice");
        idle();
        // After disconnectDevice, auto-connect does nothing: only 2 and 3 are added, for eleven
        // states in all, and no device is left connected.
        dart.call("autoConnectPairedDevice", true);
        idle();
        assertEquals(List.of(2L, 3L), field("getDeviceState", "status").subList(9, 11));
        assertEquals(11, dart.values("getDeviceState").size());
        assertEquals(null, dart.call("connectedDevice"));
    }

    @Test
    public void liveWritingReportsPlainOrOptimizedPointsWhileReportIsOpen() {
        StandInPen pen = connect(PEN_MAC);
        pen.write(STROKE);
        idle();
        // x and y pass through unchanged; the third point is the pen-up copy of the last one, with
        // p 0 and s 16.
        List<List<Object>> stroke = List.of(point(1000, 1200, 512, 17), point(1040, 1230, 576, 17), point(1040, 1230, 0, 16));
        assertEquals(stroke, points("getDevicePoint"));
        // With reporting closed, the pen keeps the stroke as an offline note, so one note is
        // stored and no new points arrive.
        dart.call("closeReportData");
        idle();
        pen.write(STROKE);
        idle();
        assertEquals(List.of(false, 1, 3), List.of(pen.report, pen.notes.size(), dart.values("getDevicePoint").size()));
        dart.call("openReportData");
        idle();
        pen.write(STROKE);
        idle();
        // Reopened reporting gives the same three points again, at positions 3 to 5.
        assertEquals(stroke, points("getDevicePoint").subList(3, 6));

        // With optimized reporting on, this five-point stroke gives only optimized points, each
        // with a positive width w; no plain points are added.
        dart.call("reportOptimizePoint", true);
        dart.call("setStrokeWidth", 3.0);
        pen.write(new int[][]{{1000, 1000, 8}, {1100, 1050, 9}, {1200, 1100, 10}, {1300, 1150, 9}, {1400, 1200, 8}});
        idle();
        assertEquals(6, dart.values("getDevicePoint").size());
        List<Object> widths = field("getDeviceOptimizedPoint", "w");
        assertFalse(widths.isEmpty());
        for (Object w : widths)
            assertTrue((Double) w > 0);
        // Turning original points back on makes STROKE arrive as plain points again and adds no
        // optimized ones.
        dart.call("reportOriginalPoint", true);
        pen.write(STROKE);
        idle();
        assertEquals(widths.size(), dart.values("getDeviceOptimizedPoint").size());
        assertEquals(stroke, points("getDevicePoint").subList(6, 9));
    }

    @Test
    public void matrixPenPointsCarryTheirA5PageWhilePagingIsOn() {
        StandInPen pen = connect("C0:1A:2B:3C:1E:4D");
        // While paging is on, points carry their A5 page number; with paging off, the page is 0.
        dart.call("setMatrixPointToPaged", true);
        // cell (1100, 750): column 2, row 1 of 1480/3 x 2100/3-cell A5 pages -> page 18 at (113.33, 50)
        int[][] stroke = {{1100 * 128, 750 * 128, 8}};
        pen.write(stroke);
        idle();
        dart.call("setMatrixPointToPaged", false);
        pen.write(stroke);
        idle();
        // Reported coordinates are three times the cell values: unpaged, 1100 × 3 = 3300 and 750 ×
        // 3 = 2250; on page 18, (1100 − 2·1480/3) × 3 = 340 and 50 × 3 = 150.
        assertEquals(List.of(point(340, 150, 512, 17), point(340, 150, 0, 16), point(3300, 2250, 512, 17),
                point(3300, 2250, 0, 16)), points("getDevicePoint"));
        assertEquals(List.of(18L, 18L, 0L, 0L), field("getDevicePoint", "page"));
        assertEquals(List.of(11L, 11L, 1L, 1L), field("getDevicePoint", "latticeType"));
    }

    @Test
    public void offlineNotesSyncAsJsonTrailsCountingDown() {
        StandInPen pen = connect(PEN_MAC);
        // With reporting closed, both strokes stay on the pen as two offline notes.
        dart.call("closeReportData");
        idle();
        pen.write(STROKE);
        // A single point of level 15 gives pressure 15 << 6 = 960, followed by its pen-up copy.
        pen.write(new int[][]{{500, 600, 15}});
        dart.call("setSyncNoteStrokeWidth", 2.0);
        dart.call("startSyncNote");
        idle();
        assertEquals(List.of(
                "[{\"x\":1000,\"y\":1200,\"p\":512,\"s\":17,\"w\":0.0},{\"x\":1040,\"y\":1230,\"p\":576,\"s\":17,\"w\":0.0},"
                        + "{\"x\":1040,\"y\":1230,\"p\":0,\"s\":16,\"w\":0.0}]",
                "[{\"x\":500,\"y\":600,\"p\":960,\"s\":17,\"w\":0.0},{\"x\":500,\"y\":600,\"p\":0,\"s\":16,\"w\":0.0}]"),
                dart.values("getSyncNoteTrail"));
        // After each note the pen sends how many notes remain: one after the first note, none
        // after the second.
        assertEquals(List.of(1L, 0L), dart.values("getNoteCount"));
        assertEquals(List.of(1L, 1L, 3L, 3L, 4L), dart.values("getSyncNoteState"));
        assertTrue(pen.notes.isEmpty());

        pen.write(STROKE);
        pen.write(STROKE);
        // stopSyncNote is issued before idle runs, so no note is transferred: both notes stay on
        // the pen and the trail count is still 2.
        dart.call("startSyncNote");
        dart.call("stopSyncNote");
        idle();
        assertEquals(List.of(1L, 2L), dart.values("getSyncNoteState").subList(5, 7));
        assertEquals(2, pen.notes.size());
        assertEquals(2, dart.values("getSyncNoteTrail").size());
    }

    @Test
    public void oldT8AFirmwareNotesNeedTheOldRecordStartAndWholeRecords() {
        StandInPen pen = new StandInPen(PEN_NAME, "C0:1A:2B:3C:1A:4D");
        pen.bleVersion = 22;
        connect(pen);
        // 0xD1 starts a record only from firmware 0.23 on; the last 0xF1 has only three bytes after it.
        pen.notes.add(new byte[]{(byte) 0xD1, (byte) 0xF1, 16, 0, 32, 0, (byte) 0xF1, 17, 0, 33});
        dart.call("startSyncNote");
        idle();
        // Only the complete 0xF1 record survives. Bytes 16, 0 and 32, 0, read little-endian, give
        // x 16 and y 32, and level 1 gives pressure 64. No pen-up point follows because the note
        // has no 0xF0 record.
        assertEquals(List.of("[{\"x\":16,\"y\":32,\"p\":64,\"s\":17,\"w\":0.0}]"), dart.values("getSyncNoteTrail"));
    }

    @Test
    public void cleanDeviceDataClearsNotesBlocksOrBoth() {
        StandInPen pen = connect(PEN_MAC);
        // Adds one offline note and one matrix block, so each store has something to clear.
        Runnable fill = () -> {
            pen.notes.add(new byte[5]);
            pen.blocks.add(new StandInPen.Block(new byte[13], 13, 1, Calendar.getInstance()));
        };
        fill.run();
        // Counts the commands written so far, to show that mode 3 sends nothing.
        int sent = pen.commands().size();
        dart.call("cleanDeviceData", 3L);
        idle();
        // Mode 3 leaves the command count and both stores as they were.
        assertEquals(List.of(sent, 1, 1), List.of(pen.commands().size(), pen.notes.size(), pen.blocks.size()));
        dart.call("cleanDeviceData", 1L);
        idle();
        // Mode 1 clears only the blocks.
        assertEquals(List.of(1, 0), List.of(pen.notes.size(), pen.blocks.size()));
        dart.call("cleanDeviceData", 0L);
        idle();
        fill.run();
        // Mode 2 clears both stores.
        dart.call("cleanDeviceData", 2L);
        idle();
        assertEquals(List.of(0, 0), List.of(pen.notes.size(), pen.blocks.size()));
        // There is one answer of 0 for each mode sent to the pen (1, 0 and 2) and none for mode 3.
        assertEquals(List.of(0L, 0L, 0L), dart.values("getDeviceCleanDataState"));
    }

    @Test
    public void penSettingsReachThePenAndAreAnswered() {
        StandInPen pen = connect(PEN_MAC);
        // Set on the pen so that the read returns 20 before the write changes it to 45.
        pen.sleepMinutes = 20;
        dart.call("getSleepTime");
        idle();
        dart.call("setSleepTime", 45L);
        idle();
        assertEquals(List.of(20L, 45L), dart.values("onGetSleepTime"));
        assertEquals(45, pen.sleepMinutes);
        // The heartbeat switch is checked without idle, because the write reaches the pen within
        // the call.
        dart.call("allowDeviceHeartbeatSend", true);
        assertTrue(pen.heartbeat);
        dart.call("allowDeviceHeartbeatSend", false);
        assertFalse(pen.heartbeat);
        dart.call("setMatrixDecodeType", 1L);
        idle();
        assertEquals(List.of(true), dart.values("onSetMatrixDecodeType"));
        assertEquals(1, pen.decodeType);
        // The accepted decode type is also kept in the connected device map.
        assertEquals(1L, ((Map<?, ?>) dart.call("connectedDevice")).get("matrixDecodeType"));
        // The pen sends these in the order space, gain, aec, vcm (2, 3, 1, 4), but the callback
        // must give 1, 2, 3, 4, which is aec, space, gain, vcm.
        pen.aec = 1;
        pen.space = 2;
        pen.gain = 3;
        pen.vcm = 4;
        dart.call("queryMatrixCameraInfo");
        idle();
        Map.Entry<String, List<Object>> last = dart.received.get(dart.received.size() - 1);
        assertEquals(Map.entry("onGetMatrixCameraInfo", List.of(1L, 2L, 3L, 4L)), last);
    }

    @Test
    public void penEventsReachFlutter() {
        StandInPen pen = connect(PEN_MAC);
        pen.sendBattery(55);
        // Flutter receives only the page number, 7.
        pen.sendPage(7, 2);
        pen.sendKey(3);
        pen.sendPenState(2);
        // Book id 300 travels as a low byte and a high byte, 44 and 1, and must be rebuilt to 300.
        pen.sendBook(1, 300, 0);
        idle();
        assertEquals(List.of(List.of(55L), List.of(7L), List.of(3L), List.of(2L), List.of(300L)),
                List.of(dart.values("getDeviceBattery"), dart.values("getDevicePageNumber"),
                        dart.values("getDeviceEvent"), dart.values("getDevicePenState"), dart.values("onGetBookId")));
        // A battery event also updates the connected device map.
        assertEquals(55L, ((Map<?, ?>) dart.call("connectedDevice")).get("battery"));
    }
}
