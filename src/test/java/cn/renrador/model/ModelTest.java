/*
 * Robolectric tests of the model layer. They cover device-type and symbol enum lookups with their
 * fallbacks, decoding of raw device points and mapping of view points, and Parcelable round trips.
 * They also cover density-based conversions in DisplayUtil and the persistence of the paired pen
 * in AppDataUtil. One test drives the Dart-facing bridge through DartSide to read per-device
 * coordinate systems and sizes.
 */
package cn.renrador.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.model.symbol.RenraDorCoordinateSystem;
import cn.renrador.model.symbol.RenraDorDeviceRotationAngle;
import cn.renrador.model.symbol.RenraDorPointScaleMode;
import cn.renrador.pen.model.MatrixPenPageLogic;
import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.model.matrix.MatrixPaperType;
import com.renrador.carrotnote.DartSide;
import com.renrador.carrotnote.StartExample;
import com.renrador.carrotnote.utils.DisplayUtil;
import com.renrador.renrador_device_sdk.AppDataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void flutterAsksCoordinateSystemAndSize() {
        // The callback ignores native-to-Dart messages; only the return values of dart.call matter
        // here.
        DartSide dart = StartExample.start((m, a) -> { });
        List<Object> systems = new ArrayList<>();
        for (Long type : new Long[]{0L, null, 30L, 31L, 32L, 1L})
            systems.add(dart.call("getDeviceCoordinateSystem", type));
        // A null type answers like 0, and the codes map 30→1, 31→3, 32→2, 1→2, so the answer
        // depends on the device type and not on a fixed order.
        assertEquals(Arrays.asList(0L, 0L, 1L, 3L, 2L, 2L), systems);
        // Type 0 has no size, so the bridge returns null rather than an empty map.
        assertNull(dart.call("getDeviceSize", 0L));
        // The size comes back as a map of doubles, so Dart receives floating-point width and
        // height.
        assertEquals(Map.of("width", 1480.0, "height", 2100.0), dart.call("getDeviceSize", 30L));
    }

    @Test
    public void deviceTypeLookupAndFlags() {
        assertSame(DeviceType.ELITE_REVERSE, DeviceType.toDeviceType(32));
        // Codes outside the table, negative or above 32, give DeviceType.NULL instead of throwing.
        for (int v : new int[]{-1, 33, 255})
            assertSame(DeviceType.NULL, DeviceType.toDeviceType(v));
        assertTrue(DeviceType.ELITE.isElite() && !DeviceType.ELITE.isReverse());
        // The reverse variant is still elite, so isElite and isReverse are independent flags.
        assertTrue(DeviceType.ELITE_REVERSE.isElite() && DeviceType.ELITE_REVERSE.isReverse());
    }

    @Test
    public void devicePointDecodesRecordsAndMapsViewPoints() {
        // One buffer holds three records, at offsets 1, 6 and 11; each record is read in place
        // from the given offset.
        byte[] data = {9, (byte) 0xF5, 0x34, 0x12, (byte) 0xCD, (byte) 0xAB, (byte) 0xF0, 1, 0, 2, 0, (byte) 0xE7, 0, 0, 0, 0};
        DevicePoint down = new DevicePoint(DeviceType.T9A, data, 1, null);
        // Coordinates read little-endian: bytes 0x34, 0x12 give x 0x1234, and 0xCD, 0xAB give y
        // 0xABCD.
        assertEquals(Arrays.asList(0x11, 5 << 6, 0x1234, 0xABCD), Arrays.asList(
                down.getStateValue(), down.getPressureValue(), down.getOriginalX(), down.getOriginalY()));
        DevicePoint hover = new DevicePoint(DeviceType.T9A, data, 6, null);
        // The record at offset 6 is a hover, state 0x10, with pressure forced to 0.
        assertEquals(Arrays.asList(0x10, 0), Arrays.asList(hover.getStateValue(), hover.getPressureValue()));
        assertEquals(0, new DevicePoint(DeviceType.T9A, data, 11, null).getStateValue());
        // isLeave treats state 0 as the pen leaving, while a hover (0x10) is not a leave.
        assertTrue(DevicePoint.isLeave((byte) 0));
        assertFalse(DevicePoint.isLeave((byte) 0x10));

        DevicePoint p = new DevicePoint();
        p.setDeviceType(1);
        // The view point is scaled by its share of the view size: 100/1000 and 200/2000 give 1480
        // and 2100.
        p.init(100, 200, 1000f, 2000f);
        assertEquals(Arrays.asList(1480, 2100), Arrays.asList(p.getOriginalX(), p.getOriginalY()));
        p.setIsHorizontal(true);
        p.init(100, 200, 1000f, 2000f);
        // With horizontal set, the same call swaps the axes to 2100 and 1480.
        assertEquals(Arrays.asList(2100, 1480), Arrays.asList(p.getOriginalX(), p.getOriginalY()));
    }

    @Test
    public void symbolEnumsLookUpWithFallbacks() {
        assertSame(RenraDorCoordinateSystem.BOTTOM_LEFT, RenraDorCoordinateSystem.toRenraDorCoordinateSystem(3));
        // Codes outside the table give the NULL constant.
        assertSame(RenraDorCoordinateSystem.NULL, RenraDorCoordinateSystem.toRenraDorCoordinateSystem(5));
        assertSame(RenraDorDeviceRotationAngle.ANGLE_270, RenraDorDeviceRotationAngle.toRenraDorDeviceRotationAngle(270));
        for (int v : new int[]{45, -90, 450})
            assertSame(RenraDorDeviceRotationAngle.ANGLE_0, RenraDorDeviceRotationAngle.toRenraDorDeviceRotationAngle(v));
        assertSame(RenraDorPointScaleMode.CENTER_CROP, RenraDorPointScaleMode.toRenraDorPointScaleMode(0));
        assertSame(RenraDorPointScaleMode.FIT_END, RenraDorPointScaleMode.toRenraDorPointScaleMode(4));
        // 0 gives CENTER_CROP, 4 gives FIT_END and 5 gives FIT_CENTER.
        assertSame(RenraDorPointScaleMode.FIT_CENTER, RenraDorPointScaleMode.toRenraDorPointScaleMode(5));
    }

    /** Writes a Parcelable, or a bare int, and reads it back with creator. */
    private static <T> T parcel(Object value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        // A bare int lets the creators be fed codes that no enum constant would write.
        if (value instanceof Integer)
            parcel.writeInt((Integer) value);
        else
            ((Parcelable) value).writeToParcel(parcel, 0);
        // The parcel must be rewound; otherwise the creator would read from past the written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void parcelableRoundTrips() {
        DMpenPagesInfo info = parcel(new DMpenPagesInfo(1, 2, 3, 4, 5, 6), DMpenPagesInfo.CREATOR);
        // The six ints come back as longs through the getters.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L), Arrays.asList(info.getOriginX(), info.getOriginY(),
                info.getPageWidth(), info.getPageHeight(), info.getColumnCount(), info.getRowCount()));
        MatrixPenPageLogic custom = parcel(new MatrixPenPageLogic(7, 8, 9, 10, 11, 12), MatrixPenPageLogic.CREATOR);
        // The six-value constructor always yields the CUSTOM paper type, and its page layout
        // survives the round trip.
        assertSame(MatrixPaperType.CUSTOM, custom.getPaperType());
        assertEquals(Arrays.asList(7L, 12L), Arrays.asList(custom.getPagesInfo().getOriginX(), custom.getPagesInfo().getRowCount()));
        assertSame(MatrixPaperType.ROBOT_A5,
                parcel(new MatrixPenPageLogic(MatrixPaperType.ROBOT_A5), MatrixPenPageLogic.CREATOR).getPaperType());
        for (MatrixPaperType type : MatrixPaperType.values())
            assertSame(type, parcel(type, MatrixPaperType.CREATOR));
        for (int v : new int[]{9, 10, -1})
            assertSame(MatrixPaperType.UNKNOW, parcel(v, MatrixPaperType.CREATOR));
        assertSame(MatrixDecodeType.TypeB, parcel(MatrixDecodeType.TypeB, MatrixDecodeType.CREATOR));
        // Unknown decode code 5 falls back to TypeA.
        assertSame(MatrixDecodeType.TypeA, parcel(5, MatrixDecodeType.CREATOR));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void displayUtilConvertsAtScreenDensity() {
        // xhdpi gives density 2, and the int conversions round half up. px2dip(5) = 2.5 → 3,
        // px2dip(4.9) = 2.45 → 2, dip2px(1.3) = 2.6 → 3 and sp2px(1.2) = 2.4 → 2.
        DisplayUtil.init(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList(3, 2, 3, 3, 2, 1), Arrays.asList(DisplayUtil.px2dip(5f), DisplayUtil.px2dip(4.9f),
                DisplayUtil.dip2px(1.3f), DisplayUtil.px2sp(5f), DisplayUtil.sp2px(1.2f), DisplayUtil.sp2dp(1.3f)));
        // dip2pxf returns the unrounded 2.6, while dip2pxFolat adds the 0.5 rounding term without
        // truncating, giving 3.1.
        assertEquals(2.6f, DisplayUtil.dip2pxf(1.3f), 1e-6);
        assertEquals(3.1f, DisplayUtil.dip2pxFolat(1.3f), 1e-6);
        assertEquals(1.0, DisplayUtil.getCoefficient(), 0);
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        // Under w800dp-h1280dp at xhdpi the screen is 1600 × 2560 px. The coefficient becomes that
        // diagonal divided by 320 (xhdpi dots per inch) and by 5, so it is read live from the
        // current configuration.
        assertEquals(Math.hypot(1600, 2560) / 320 / 5, DisplayUtil.getCoefficient(), 1e-9);
    }

    @Test
    public void pairedDeviceIsStoredAcrossInit() {
        Application app = RuntimeEnvironment.getApplication();
        AppDataUtil.init(app);
        AppDataUtil store = AppDataUtil.getInstance();
        // A fresh store has no paired pen, so both getters give null.
        assertNull(store.getPairedDeviceMac());
        assertNull(store.getPairedDeviceName());
        store.setPairedDeviceMac("C0:1A:2B:3C:01:4D");
        store.setPairedDeviceName("Pen T9A");
        // Calling init again still returns the saved values, so they live in storage that outlasts
        // the singleton.
        AppDataUtil.init(app);
        assertEquals(Arrays.asList("C0:1A:2B:3C:01:4D", "Pen T9A"),
                Arrays.asList(AppDataUtil.getInstance().getPairedDeviceMac(), AppDataUtil.getInstance().getPairedDeviceName()));
    }
}
