/*
 * Drives the Flutter bridge end to end against StandInPen, a simulated pen that advertises, takes
 * a connection and replays written points. Each step calls into DartSide, waits for idle, and
 * reads the callbacks that the native side sent back. The first test steps through two-point
 * offset calibration and then checks that later points are corrected, cancelled, removed or reset
 * on disconnect. The second stores strokes offline on a matrix pen and checks the block info, the
 * raw and smoothed sync of the first block, and its deletion.
 */
package com.renrador.carrotnote;

import static com.renrador.carrotnote.StartExample.idle;
import static org.junit.Assert.assertEquals;

import cn.renrador.pen.standin.StandInPen;
import cn.renrador.pen.utils.TransformDataUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PenCalibrationMatrixTest {

    private final DartSide dart = StartExample.start((m, a) -> { });

    /** The native calibration size outlives this test (it would clamp other tests' corrected points). */
    @After
    public void forgetCalibrationSize() {
        // Resetting the size to 0, 0 stops corrected points from being clamped to this test's
        // device size in later tests.
        TransformDataUtil.getInstance().setDeviceSize(0, 0);
    }

    /**
     * Needs a pen that is advertising before the scan; the first discovered device is the one
     * connected.
     */
    private StandInPen connect(String mac) {
        StandInPen pen = new StandInPen("Pen", mac);
        pen.advertise();
        dart.call("scanDevices");
        idle();
        dart.call("connectDevice", dart.values("discoverDevice").get(0));
        idle();
        return pen;
    }

    private List<Object> after(String callback, Runnable action) {
        // Counts the values already seen, so only those caused by this action are returned.
        int before = dart.values(callback).size();
        action.run();
        idle();
        List<Object> all = dart.values(callback);
        return all.subList(before, all.size());
    }

    /** Where a point written at (x, y) arrives: {x, y}. */
    private List<Double> pointAt(StandInPen pen, int x, int y) {
        // Writes one point and returns where it lands after calibration.
        List<Object> points = after("getDevicePoint", () -> pen.write(new int[][]{{x, y, 5}}));
        Map<?, ?> p = (Map<?, ?>) points.get(0);
        return Arrays.asList((Double) p.get("x"), (Double) p.get("y"));
    }

    /** Every argument list of that callback, waiting (bounded) until there are n. */
    private List<List<Object>> calls(String callback, int n) throws InterruptedException {
        // Waits at most 250 × 20 ms, about 5 s, since sync results arrive off the test thread.
        for (int i = 0; i < 250 && dart.values(callback).size() < n; i++) {
            idle();
            Thread.sleep(20);
        }
        // Reads the received log under its lock, since the callbacks add to it from other threads.
        synchronized (dart.received) {
            return dart.received.stream().filter(e -> e.getKey().equals(callback)).map(Map.Entry::getValue).toList();
        }
    }

    @Test
    public void offsetCalibrationSamplesTwoPointsAndCorrectsLaterPoints() {
        StandInPen pen = connect(StartExample.PEN_MAC);
        Map<String, Object> param = Map.of("point1X", 2000.0, "point1Y", 3000.0, "point2X", 12000.0,
                "point2Y", 18000.0, "samplesCount", 3L);
        // State 1 marks calibration as started.
        assertEquals(List.of(1L), after("offsetAdjustStateChanged", () -> dart.call("startOffsetAdjust", param)));
        // Each sample set averages exactly to (2100, 3050) and (11300, 16400).
        int[][] one = {{2098, 3049, 6}, {2100, 3050, 7}, {2102, 3051, 8}};
        int[][] two = {{11298, 16399, 6}, {11300, 16400, 7}, {11302, 16401, 8}};
        // Progress is samples taken over samplesCount: 1/3, 2/3, 1.
        assertEquals(List.of(Map.of("index", 0L, "progress", 1 / 3.0), Map.of("index", 0L, "progress", 2 / 3.0),
                Map.of("index", 0L, "progress", 1.0)), after("offsetAdjustSampling", () -> pen.write(one)));
        // Once a point has all its samples, further writes only repeat that it is sampled, for
        // index 0 each time, without moving on.
        assertEquals(List.of(0L, 0L), after("offsetAdjustDidSampled", () -> pen.write(new int[][]{{2100, 3050, 5}, {2100, 3050, 5}})));
        // Sampling moves to the second point only when Dart asks for it.
        dart.call("sampleNextOffsetAdjustPointData");
        assertEquals(List.of(Map.of("index", 1L, "progress", 1 / 3.0), Map.of("index", 1L, "progress", 2 / 3.0),
                Map.of("index", 1L, "progress", 1.0)), after("offsetAdjustSampling", () -> pen.write(two)));
        assertEquals(List.of(1L), after("offsetAdjustDidSampled", () -> pen.write(new int[][]{{11300, 16400, 5}})));
        // State 3 follows the second point's completion.
        assertEquals(List.of(1L, 3L), dart.values("offsetAdjustStateChanged"));
        // The sample means now map exactly onto the target points.
        assertEquals(List.of(2000.0, 3000.0), pointAt(pen, 2100, 3050));
        assertEquals(List.of(12000.0, 18000.0), pointAt(pen, 11300, 16400));

        dart.call("startOffsetAdjust", param);
        dart.call("cancelOffsetAdjust");
        idle();
        // Cancelling gives state 2 and keeps the earlier calibration, as the next point shows.
        assertEquals(List.of(1L, 3L, 1L, 2L), dart.values("offsetAdjustStateChanged"));
        assertEquals(List.of(2000.0, 3000.0), pointAt(pen, 2100, 3050));
        dart.call("removeOffsetAdjustInfo");
        // After removal, points arrive uncorrected.
        assertEquals(List.of(2100.0, 3050.0), pointAt(pen, 2100, 3050));

        dart.call("startOffsetAdjust", param);
        dart.call("disconnectDevice");
        idle();
        // Disconnecting during calibration ends it with state 0.
        assertEquals(List.of(1L, 3L, 1L, 2L, 1L, 0L), dart.values("offsetAdjustStateChanged"));
    }

    @Test
    public void matrixOfflineBlocksAreCountedSyncedRawAndSmoothedThenDeleted() throws Exception {
        StandInPen pen = connect("C0:1A:2B:3C:1E:4D");
        // With reporting closed, the written strokes are stored on the pen as offline data instead
        // of being sent live.
        dart.call("closeReportData");
        idle();
        pen.write(new int[][]{{12800, 25600, 8}, {13056, 25856, 9}, {13312, 26112, 9}});
        pen.write(new int[][]{{20000, 30000, 4}, {20100, 30100, 4}});
        // Two strokes give count 2, the first block id 1 and an occupiedDisk of 13.
        assertEquals(List.of(Map.of("count", 2L, "blockId", 1L, "length", 0L, "occupiedDisk", 13L)),
                after("renraDorMatrixOfflineTrailInfo", () -> dart.call("queryMatrixOfflineTrailInfo")));

        // The block date is truncated to whole seconds, as sent to Dart.
        long date = pen.blocks.get(0).date().getTimeInMillis() / 1000 * 1000;
        dart.call("startSyncMatrixOfflineTrail");
        List<List<Object>> trails = calls("renraDorMatrixOfflineTrail", 2);
        // The first sync result is the raw block, not optimized, timed at the block date plus 10
        // ms.
        assertEquals(List.of(1L, false, date + 10, false), trails.get(0).subList(0, 4));
        JSONArray raw = new JSONArray((String) trails.get(0).get(4));
        assertEquals(1, raw.length());
        JSONObject stroke = raw.getJSONObject(0);
        assertEquals("[0,false,0,11,30]", new JSONArray(Arrays.asList(stroke.get("type"), stroke.get("isOptimized"),
                stroke.get("page"), stroke.get("latticeType"), stroke.get("deviceType"))).toString());
        // Cells convert at 3 units each: 12800/128 = 100 → 300 and 13056/128 = 102 → 306. The
        // stroke ends with its last point repeated at pressure 0.
        assertEquals("[{\"x\":300,\"y\":600,\"s\":17,\"p\":512},{\"x\":306,\"y\":606,\"s\":17,\"p\":576},"
                + "{\"x\":312,\"y\":612,\"s\":17,\"p\":576},{\"x\":312,\"y\":612,\"s\":17,\"p\":0}]",
                stroke.getJSONArray("points").toString());
        // The second result is the smoothed form of the same block, carrying w instead of p on
        // each point.
        assertEquals(List.of(1L, true), trails.get(1).subList(0, 2));
        JSONObject smooth = new JSONArray((String) trails.get(1).get(4)).getJSONObject(0);
        assertEquals(true, smooth.getBoolean("isOptimized"));
        assertEquals(11, smooth.getInt("latticeType"));
        JSONArray points = smooth.getJSONArray("points");
        assertEquals(17, points.getJSONObject(0).getInt("s"));
        for (int i = 0; i < points.length(); i++) {
            JSONObject o = points.getJSONObject(i);
            assertEquals(List.of(4, true), List.of(o.length(), o.has("x") && o.has("y") && o.has("s") && o.has("w")));
        }

        dart.call("deleteMatrixOfflineTrail");
        assertEquals(List.of(List.of(1L, true)), calls("renraDorMatrixOfflineTrailDelete", 1));
        // Deletion removes only the synced block, leaving block number 2.
        assertEquals(1, pen.blocks.size());
        assertEquals(2, pen.blocks.get(0).number());
    }
}
