/*
 * Tests the pen's packet handlers one at a time. A dynamic proxy stands in for ServicePresenter
 * and turns every report call into text. A sink handler catches whatever a handler passes down the
 * chain. Each handler must report a well-formed packet of its command, silently drop one that is
 * too short, and pass any other packet on unchanged. The offset handler also depends on the
 * connected device the presenter returns.
 */
package cn.renrador.pen.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cn.renrador.pen.handler.cmd.*;
import cn.renrador.pen.handler.gatt.GattaPenOnlyPointHandler;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.model.matrix.HardwareOffset;
import cn.renrador.pen.service.RobotServiceContract.ServicePresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/** Log.v in some handlers needs Android at run time, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class HandlerChainTest {

    /**
     * Index-aligned with MAKERS: feed finds a command's position here and builds the handler at
     * the same position, so the two lists must keep the same order.
     */
    private static final int[] CMDS = {0x90, 0x91, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9A, 0x9B,
            0xA0, 0xA1, 0xA2, 0xB7, 0xB8, 0xB9, 0xBA, 0xC7, 0xD7, 0x80};
    private static final List<Function<ServicePresenter, RobotHandler<byte[]>>> MAKERS = List.of(HandleCMD_90::new,
            HandleCMD_91::new, HandleCMD_92::new, HandleCMD_93::new, HandleCMD_94::new, HandleCMD_95::new,
            HandleCMD_96::new, HandleCMD_97::new, HandleCMD_98::new, HandleCMD_99::new, HandleCMD_9A::new,
            HandleCMD_9B::new, HandleCMD_A0::new, HandleCMD_A1::new, HandleCMD_A2::new, HandleCMD_B7::new,
            HandleCMD_B8::new, HandleCMD_B9::new, HandleCMD_BA::new, HandleCMD_C7::new, HandleCMD_D7::new,
            GattaPenOnlyPointHandler::new);

    private final List<String> reports = new ArrayList<>();
    private final List<byte[]> passed = new ArrayList<>();
    /**
     * Mutable, so a test can change or null the connected device that the proxy hands to handlers.
     */
    private RobotDevice device = new RobotDevice("Pen", "C0:1A:2B:3C:01:4D", 1);
    /**
     * getConnectedDevice answers with the current device. Every other presenter call is logged as
     * its name plus its arguments and returns null, which fits the void report methods.
     */
    private final ServicePresenter presenter = (ServicePresenter) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{ServicePresenter.class}, (proxy, m, args) -> {
                if (m.getName().equals("getConnectedDevice"))
                    return device;
                reports.add(m.getName() + (args == null ? List.of() : Arrays.stream(args).map(HandlerChainTest::text).toList()));
                return null;
            });

    /**
     * Gives byte arrays and HardwareOffset a comparable text form, since neither has a value-based
     * toString.
     */
    private static String text(Object o) {
        if (o instanceof byte[] b)
            return Arrays.toString(b);
        if (o instanceof HardwareOffset h)
            return "hw " + h.getHardwareInfo().getX() + "," + h.getHardwareInfo().getY() + " off " + h.getHardOffset().getOffset_x()
                    + "," + h.getHardOffset().getOffset_y() + "," + h.getHardOffset().getOffset_angle();
        return String.valueOf(o);
    }

    /** Feeds a packet to a fresh handler of cmd: what it reported, or "next" if it passed the packet on unchanged. */
    private String feed(int cmd, int... bytes) {
        // Both lists are cleared, so each call sees only its own packet's effects.
        reports.clear();
        passed.clear();
        RobotHandler<byte[]> handler = MAKERS.get(Arrays.stream(CMDS).boxed().toList().indexOf(cmd)).apply(presenter);
        // The sink records whatever reaches the next link, to tell "passed on" apart from
        // "dropped".
        handler.setNextHandler(new RobotHandler<>(null) {
            @Override
            public void handle(byte[] datas) {
                passed.add(datas);
            }
        });
        byte[] packet = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            packet[i] = (byte) bytes[i];
        // The clone lets feed prove that a passed-on packet was not modified in place.
        byte[] copy = packet.clone();
        handler.handle(packet);
        if (passed.isEmpty())
            return String.join(";", reports);
        // A passed packet must not also trigger a report, and it must be the same array,
        // unmodified.
        assertEquals(List.of(), reports);
        assertSame(packet, passed.get(0));
        assertArrayEquals(copy, packet);
        return "next";
    }

    private void check(String expected, int... packet) {
        // The command byte is the packet's second byte, so each check picks its handler from the
        // packet itself.
        assertEquals(expected, feed(packet[1], packet));
    }

    @Test
    public void eachHandlerReportsItsWellFormedPacketsDropsShortOnesAndPassesOthersOn() {
        for (int cmd : CMDS)
            assertEquals("next", feed(cmd, 0xAA, 0x01, 1, 0));

        check("reportOffsetData[hw -5,7 off -0.25,0.1,-0.03]", 0xAA, 0x90, 11, 5, 1, 7, 0, 25, 1, 10, 0, 3, 1, 2);
        // Each dropped case is a reported packet cut by one byte, with its length byte lowered to
        // match.
        check("", 0xAA, 0x90, 10, 5, 1, 7, 0, 25, 1, 10, 0, 3, 1);
        check("reportDeviceInfo[80, 258, 1, 515, 260]", 0xAA, 0x91, 8, 80, 2, 1, 1, 3, 2, 4, 1);
        check("", 0xAA, 0x91, 7, 80, 2, 1, 1, 3, 2, 4);
        check("reportBattery[133]", 0xAA, 0x92, 1, 133);
        check("", 0xAA, 0x92, 0);
        check("reportMatrixOfflineInfo[MatrixOfflineInfo{blockCount=2, firstBlockNum=16909060, dataLen=308, dataUse=1}]",
                0xAA, 0x93, 13, 2, 0, 0, 0, 0x34, 1, 0, 0, 4, 3, 2, 1, 1);
        check("", 0xAA, 0x93, 12, 2, 0, 0, 0, 0x34, 1, 0, 0, 4, 3, 2, 1);
        check("reportMatrixCameraInfo[3, 1, 2, 4]", 0xAA, 0x94, 4, 1, 2, 3, 4);
        check("", 0xAA, 0x94, 3, 1, 2, 3);
        // Two five-byte point records are reported, and the trailing ninth payload byte is left
        // out.
        check("reportPoints[[-15, 1, 2, 3, 4, -16, 5, 6, 7, 8]]", 0xAA, 0x95, 11, 0xF1, 1, 2, 3, 4, 0xF0, 5, 6, 7, 8, 9);
        check("", 0xAA, 0x95, 4, 0xF1, 1, 2, 3);
        // The declared length 10 exceeds the eight payload bytes present, so the packet is
        // dropped.
        check("", 0xAA, 0x95, 10, 0xF1, 1, 2, 3, 4, 0xF0, 5, 6);
        check("reportMatrixPoint[17, 74565, 1193046, 512]", 0xAA, 0x96, 9, 0x11, 0x45, 0x23, 0x01, 0x56, 0x34, 0x12, 0, 2);
        check("", 0xAA, 0x96, 8, 0x11, 0x45, 0x23, 0x01, 0x56, 0x34, 0x12, 0);
        // With a fifth byte the page number comes with a category, and the page prints unsigned:
        // 0xFFFFFFFE gives 4294967294.
        check("reportPageNumberAndCategory[4294967294, 2]", 0xAA, 0x97, 5, 0xFE, 0xFF, 0xFF, 0xFF, 2);
        // Four bytes give the page alone: 2, 1, 0, 0 read little-endian is 258.
        check("reportPageNumber[258]", 0xAA, 0x97, 4, 2, 1, 0, 0);
        check("", 0xAA, 0x97, 3, 2, 1, 0);
        check("reportKeyEvent[33]", 0xAA, 0x98, 1, 33);
        check("", 0xAA, 0x98, 0);
        check("reportPenState[200]", 0xAA, 0x99, 1, 200);
        check("", 0xAA, 0x99, 0);
        check("reportSleepTime[30]", 0xAA, 0x9A, 1, 30);
        check("", 0xAA, 0x9A, 0);
        check("reportCleanState[0]", 0xAA, 0x9B, 1, 0);
        check("", 0xAA, 0x9B, 0);
        check("reportSyncStart[]", 0xAA, 0xA0, 0);
        check("reportSyncData[[-15, 1, 2, 3, 4]]", 0xAA, 0xA1, 5, 0xF1, 1, 2, 3, 4);
        check("", 0xAA, 0xA1, 4, 0xF1, 1, 2, 3);
        // 0x2C, 1 read little-endian is 0x012C = 300.
        check("reportSyncNoteEnd[300]", 0xAA, 0xA2, 2, 0x2C, 1);
        check("", 0xAA, 0xA2, 1, 0x2C);
        check("reportMatrixDataSyncStart[MatrixBlockInfo{blockNum=7, dataLen=13, blockLen=258, checksum=16, date=2024-03-15 10:20:30}]",
                0xAA, 0xB7, 17, 7, 0, 0, 0, 13, 2, 1, 0, 16, 0, 0, 0, 0x6F, 0x30, 10, 20, 30);
        // Same length as the reported case, but blockLen bytes 0, 0 instead of 2, 1 (258) make the
        // handler drop it.
        check("", 0xAA, 0xB7, 17, 7, 0, 0, 0, 13, 0, 0, 0, 16, 0, 0, 0, 0x6F, 0x30, 10, 20, 30);
        check("", 0xAA, 0xB7, 16, 7, 0, 0, 0, 13, 2, 1, 0, 16, 0, 0, 0, 0x6F, 0x30, 10, 20);
        check("reportMatrixDataSync[[9, 1, 2, 3]]", 0xAA, 0xB8, 4, 9, 1, 2, 3);
        // The declared length 5 exceeds the four payload bytes, so the packet is dropped.
        check("", 0xAA, 0xB8, 5, 9, 1, 2, 3);
        check("reportMatrixDataSyncFinished[5]", 0xAA, 0xB9, 4, 5, 0, 0, 0);
        check("", 0xAA, 0xB9, 3, 5, 0, 0);
        check("reportMatrixDataDelFinished[true]", 0xAA, 0xBA, 1, 0);
        // For both delete and decode-type results, status 0 means success and any other value
        // means failure.
        check("reportMatrixDataDelFinished[false]", 0xAA, 0xBA, 1, 1);
        check("", 0xAA, 0xBA, 0);
        check("reportSetMatrixDecodeTypeRes[true]", 0xAA, 0xC7, 1, 0);
        check("reportSetMatrixDecodeTypeRes[false]", 0xAA, 0xC7, 1, 1);
        check("", 0xAA, 0xC7, 0);
        check("reportBookInfo[3, 4660, 1]", 0xAA, 0xD7, 4, 3, 0x34, 0x12, 1);
        check("", 0xAA, 0xD7, 3, 3, 0x34, 0x12);
        // The GATT point handler reads packets that do not start with 0xAA, with the command at
        // index 1.
        check("reportPenOnlyPosition[[9, 5, 3, 6]]", 0, 0x80, 0, 0, 0x01, 0x80, 0xC5, 9, 0, 0, 0, 0);
        // Unlike the command handlers, a point packet one byte short is passed on rather than
        // dropped.
        check("next", 0, 0x80, 0, 0, 0x01, 0x80, 0xC5, 9, 0, 0, 0);
    }

    @Test
    public void hardwareOffsetNeedsAPenAndOldT8XFirmwareSendsNone() {
        // For this MAC and firmware 28 the offset report carries zero offsets but keeps the
        // hardware point. Swapping the second bytes of the hardware pairs from 1, 0 to 0, 1 flips
        // the signs to 5, -7.
        device = new RobotDevice("Pen", "10:00:02:3C:1C:4D", 28);
        check("reportOffsetData[hw 5,-7 off 0.0,0.0,0.0]", 0xAA, 0x90, 11, 5, 0, 7, 1, 25, 1, 10, 0, 3, 1, 2);
        device = new RobotDevice("Pen", "10:00:0A:3C:1C:4D", 28);
        check("reportOffsetData[hw 5,-7 off -0.25,0.1,-0.03]", 0xAA, 0x90, 11, 5, 0, 7, 1, 25, 1, 10, 0, 3, 1, 2);
        // With no connected device the offset packet is dropped.
        device = null;
        check("", 0xAA, 0x90, 11, 5, 0, 7, 1, 25, 1, 10, 0, 3, 1, 2);
    }
}
