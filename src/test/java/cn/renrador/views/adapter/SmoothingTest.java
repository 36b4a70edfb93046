/*
 * Tests the adaptors that turn pen points into strokes. ScenePointAdaptor and the event form of
 * RbtScenePointAdaptor emit MotionEvents through a listener. The other RbtScenePointAdaptor form
 * emits raw values. Together they show how pen state bytes pick down, move, up, cancel and hover,
 * how consecutive points are smoothed and widths assigned, and how point arrays are resampled,
 * splined and outlined.
 */
package cn.renrador.views.adapter;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_HOVER_MOVE;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;

import cn.renrador.model.symbol.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmoothingTest {

    private final List<String> out = new ArrayList<>();

    /** action x y pressure width source */
    private void record(MotionEvent e, float p, float w) {
        // One line per emitted event, so whole strokes compare as a single list.
        out.add(e.getAction() + " " + e.getX() + " " + e.getY() + " " + p + " " + w + " " + e.getSource());
    }

    @Test
    public void scenePointAdaptorTurnsStrokesIntoMotionEvents() {
        ScenePointAdaptor adaptor = new ScenePointAdaptor(this::record);
        adaptor.setDeviceType(DeviceType.T9A);
        adaptor.setPenWidth(40f);
        adaptor.in(100f, 100f, 512, (byte) 0x11);
        // The extra argument smooths toward the previous point: 100 + 0.9 × 10 = 109 and 100 + 0.9
        // × 5 = 104.5.
        adaptor.in(110f, 105f, 600, (byte) 0x11, 5);
        // Hover state 0x10 ends the stroke with an UP at the last drawn position, with pressure
        // and width 0.
        adaptor.in(120f, 110f, 0, (byte) 0x10);
        // A negative x is clamped to 0 before the point is used.
        adaptor.in(-5f, 20f, 300, (byte) 0x11);
        // State 0 right after a down ends that stroke with a CANCEL instead of an UP.
        adaptor.in(-4f, 22f, 0, (byte) 0);
        // A hover with no stroke open is reported as HOVER_MOVE.
        adaptor.in(30f, 40f, 0, (byte) 0x10);
        adaptor.in(30f, 40f, 0, (byte) 0); // a pen-up outside a stroke has nothing to end
        assertEquals(Arrays.asList(
                ACTION_DOWN + " 100.0 100.0 512.0 40.0 1",
                ACTION_MOVE + " 109.0 104.5 600.0 40.0 1",
                ACTION_UP + " 109.0 104.5 0.0 0.0 1",
                ACTION_DOWN + " 0.0 20.0 300.0 40.0 1",
                ACTION_CANCEL + " 0.0 20.0 0.0 0.0 1",
                ACTION_HOVER_MOVE + " 30.0 40.0 0.0 0.0 1"), out);
    }

    @Test
    public void rbtScenePointAdaptorGivesValuesOrEvents() {
        List<String> values = new ArrayList<>();
        // In value mode a stroke's points have the default width 30. Even without the extra
        // argument the second point is smoothed, 20, 30 → 19, 29. The lift repeats the last
        // position with pressure 0 and the end width 15.
        RbtScenePointAdaptor raw = new RbtScenePointAdaptor((x, y, p, d, s) -> values.add(x + " " + y + " " + p + " " + d + " " + s));
        raw.setEndWidth(15f);
        raw.in(10, 20, 300, (byte) 0x11);
        raw.in(20, 30, 400, (byte) 0x11, 5);
        raw.in(0, 0, 0, (byte) 0);
        assertEquals(Arrays.asList("10.0 20.0 300.0 30.0 17", "19.0 29.0 400.0 30.0 17", "19.0 29.0 0.0 15.0 0"), values);

        RbtScenePointAdaptor events = new RbtScenePointAdaptor(this::record);
        // The device type set here becomes each event's source, 30.
        events.setDeviceType(30);
        events.in(10, 20, 300, (byte) 0x11);
        events.in(20, 30, 400, (byte) 0x11);
        events.in(0, 0, 0, (byte) 0);
        // Here a hover after the stroke has ended gives CANCEL, not HOVER_MOVE as in
        // ScenePointAdaptor.
        events.in(5, 6, 0, (byte) 0x10);
        assertEquals(Arrays.asList(
                ACTION_DOWN + " 10.0 20.0 300.0 30.0 30",
                ACTION_MOVE + " 19.0 29.0 400.0 30.0 30",
                ACTION_UP + " 19.0 29.0 0.0 0.0 30",
                ACTION_CANCEL + " 5.0 6.0 0.0 0.0 30"), out);
    }

    @Test
    public void pointArraysAreResampledSplinedAndOutlined() {
        ScenePointAdaptor adaptor = new ScenePointAdaptor(this::record);
        // Points are x, y, width triples. Spacing 2.5 over a length of 10 gives 5 points, with
        // width linear from 1 to 3, so the second is (2.5, 0, 1.5).
        double[] points = adaptor.toPoints(new double[]{0, 0, 1, 10, 0, 3}, 2.5);
        assertEquals(15, points.length);
        assertArrayEquals(new double[]{2.5, 0, 1.5}, Arrays.copyOfRange(points, 3, 6), 1e-9);
        assertArrayEquals(new double[]{10, 0, 3}, Arrays.copyOfRange(points, 12, 15), 1e-9);

        // Three input points give 7 spline points, and the spline ends on the last input point.
        double[] spline = adaptor.toSpline(new double[]{0, 0, 2, 10, 10, 4, 20, 0, 6});
        assertEquals(3 * 7, spline.length);
        assertArrayEquals(new double[]{20, 0, 6}, Arrays.copyOfRange(spline, 18, 21), 1e-9);

        // A two-point segment of width 2 becomes an outline offset ±1 from the line: 8 values, or
        // 4 x, y corners.
        double[] path = adaptor.toPath(new double[]{0, 0, 2, 10, 0, 2});
        assertEquals(8, path.length);
        assertArrayEquals(new double[]{0, 1, 10, 1}, Arrays.copyOfRange(path, 0, 4), 1e-9);
        assertArrayEquals(new double[]{0, -1}, Arrays.copyOfRange(path, 6, 8), 1e-9);

        adaptor.destroy();
        // After destroy the adaptor returns null paths.
        assertNull(adaptor.toPath(new double[]{0, 0, 2, 10, 0, 2}));
    }
}
