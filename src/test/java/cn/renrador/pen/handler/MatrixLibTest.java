/*
 * Tests the matrix-pen data pipeline. SmoothMatrixDataTask splits raw offline records into
 * per-page blocks, optionally smooths them, and reports through its callback. Records that end
 * with the pen down are handed back as surplus. The test also covers unit conversion and custom
 * page lookup in DotMatrixPenCalcUtil, and the offset calibration of the TransformDataUtil
 * singleton. Both singletons keep state across tests, so each test sets what it uses.
 */
package cn.renrador.pen.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.pen.model.dmpen.DMPenPagePointData;
import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.dmpen.DMpenPaperType;
import cn.renrador.pen.model.dmpen.DMpenValueUnits;
import cn.renrador.pen.model.matrix.MatrixBlockInfo;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.model.matrix.OffsetInfo;
import cn.renrador.pen.model.matrix.OriginalPosition;
import cn.renrador.pen.utils.DotMatrixPenCalcUtil;
import cn.renrador.pen.utils.TransformDataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MatrixLibTest {

    /** Down on page 0 (A5 = 493.3 x 700 TypeA cells), into page 1, up. */
    private static final int[] STROKE = {1, 100, 100, 10, 1, 110, 100, 20, 1, 600, 100, 30, 0, 610, 100, 40};

    private final List<String> calls = new ArrayList<>();
    private final List<List<BlockEntity>> results = new ArrayList<>();
    private byte[] surplus;

    /** TypeA records of four ints each: state, x cells, y cells, time; pen 500. */
    private static byte[] records(int... r) {
        // Each record is 13 bytes, and each four ints of input make one record.
        byte[] d = new byte[13 * r.length / 4];
        for (int i = 0; i < r.length; i += 4) {
            // Coordinates are given in cells and stored at 128 per cell.
            int j = 13 * i / 4, x = r[i + 1] * 128, y = r[i + 2] * 128;
            d[j] = 1;
            d[j + 1] = (byte) r[i];
            // x and y are written as three little-endian bytes each.
            for (int k = 0; k < 3; k++) {
                d[j + 2 + k] = (byte) (x >> 8 * k);
                d[j + 5 + k] = (byte) (y >> 8 * k);
            }
            d[j + 9] = 0x40;
            d[j + 10] = (byte) (500 >> 4);
            d[j + 11] = (byte) r[i + 3];
        }
        return d;
    }

    private SmoothMatrixDataTask task(byte[] data) {
        MatrixBlockInfo info = new MatrixBlockInfo();
        // The data length of 13 matches the record size built by records, and block 4 is echoed
        // back in every callback.
        info.setDataLen((byte) 13);
        info.setBlockNum(4);
        info.setDate(new Date(1000));
        return new SmoothMatrixDataTask(data, info, new SmoothMatrixDataTask.SmoothMatrixDataCallback() {
            public void onHandlerMatrixDataComplete(int blockNum, List<BlockEntity> list, boolean optimal) {
                calls.add("complete " + blockNum + " " + optimal + " " + list.size());
                // Sorting by page makes the assertions independent of the order the task returns
                // blocks in.
                list.sort(Comparator.comparingLong(BlockEntity::getPageNumber));
                results.add(list);
            }

            public void onSurplusMatrixData(int blockNum, byte[] surplusByte) {
                calls.add("surplus " + blockNum + " " + surplusByte.length);
                surplus = surplusByte;
            }
        });
    }

    /** page:type:createTime, then each trail's points as x,y,state,width */
    private static String block(BlockEntity b) {
        StringBuilder s = new StringBuilder(b.getPageNumber() + ":" + b.getNextBlock() + ":" + b.getCreateTime());
        for (TrailsEntity t : b.getTrails()) {
            s.append(" |");
            if (t != null)
                for (PointEntity p : t.getTrails())
                    s.append(String.format(" %.1f,%.1f,%d,%.0f", p.getX(), p.getY(), p.getState(), p.getWidth()));
        }
        return s.toString();
    }

    @Test
    public void rawTrailsAreSplitIntoPageBlocksAndSmoothed() {
        SmoothMatrixDataTask task = task(records(STROKE));
        task.setIsOptimal(true);
        task.run();
        // With optimal set, the raw blocks are delivered first (false) and then the smoothed ones
        // (true), two pages each.
        assertEquals(Arrays.asList("complete 4 false 2", "complete 4 true 2"), calls);
        // Cells convert at 3 units each, so 100 → 300 and 110 → 330. The create time 1010 is the
        // block date 1000 plus the first time byte, 10.
        assertEquals("0:11:1010 | 300.0,300.0,17,500 330.0,300.0,17,500", block(results.get(0).get(0)));
        // x 600 lies past the 493.3-cell page width: (600 − 493.3) × 3 ≈ 320. The page-1 time 1060
        // matches 1000 plus the summed time bytes 10 + 20 + 30.
        assertEquals("1:11:1060 | 320.0,300.0,17,500 350.0,300.0,0,500", block(results.get(0).get(1)));
        String page0 = block(results.get(1).get(0)), page1 = block(results.get(1).get(1));
        assertTrue(page0, page0.matches("0:11:\\d+ \\| 300.0,300.0,17,500 [^|]*"));
        // a new page restarts the smoothed stroke
        assertTrue(page1, page1.matches("1:11:\\d+ \\| 320.0,300.0,17,500 [^|]*"));
    }

    @Test
    public void strokesOnTwoPagesAndSurplusOfABlockEndingPenDown() {
        // Seven records: two pages of completed strokes, then two records that end with the pen
        // still down.
        byte[] data = records(1, 100, 100, 0, 1, 110, 100, 0, 0, 120, 100, 0, 1, 600, 100, 0, 0, 610, 100, 0,
                1, 620, 100, 0, 1, 630, 100, 0);
        task(data).run();
        assertEquals(Arrays.asList("surplus 4 26", "complete 4 false 2"), calls);
        // The last two records, 26 bytes from offset 65 (5 × 13), come back as surplus, and the
        // surplus callback fires before complete.
        assertArrayEquals(Arrays.copyOfRange(data, 65, 91), surplus);
        assertEquals("0:11:1000 | 300.0,300.0,17,500 330.0,300.0,17,500 360.0,300.0,0,500", block(results.get(0).get(0)));
        assertEquals("1:11:1000 | 320.0,300.0,17,500 350.0,300.0,0,500", block(results.get(0).get(1)));

        calls.clear();
        task(records(1, 100, 100, 0, 1, 110, 100, 0)).run();
        // A block made only of pen-down records is all surplus, so completion still fires but with
        // no blocks.
        assertEquals(Arrays.asList("surplus 4 26", "complete 4 false 0"), calls);
    }

    @Test
    public void unpagedTrailsKeepPageZeroAndOriginal() {
        SmoothMatrixDataTask task = task(records(STROKE));
        task.setPointToPaged(false);
        task.run();
        // Without paging the stroke stays on page 0 in one trail, and x keeps its full value: 600
        // cells gives 1800.
        assertEquals("0:1:1010 | 300.0,300.0,17,500 330.0,300.0,17,500 1800.0,300.0,17,500 1830.0,300.0,0,500",
                block(results.get(0).get(0)));
    }

    @Test
    public void matrixUnitsAndCustomPages() {
        DotMatrixPenCalcUtil calc = DotMatrixPenCalcUtil.getInstance();
        // TypeA cells convert to physical units at 3 each (10, 20 → 30, 60), and TypeB converts at
        // 2.54 per cell (25.4, 50.8 → 10, 20).
        Pair<Double, Double> a = calc.convertPointUnits(10, 20, MatrixDecodeType.TypeA, DMpenValueUnits.MATRIX, DMpenValueUnits.PHYSICS);
        Pair<Double, Double> b = calc.convertPointUnits(25.4, 50.8, MatrixDecodeType.TypeB, DMpenValueUnits.PHYSICS, DMpenValueUnits.MATRIX);
        assertArrayEquals(new double[]{30, 60, 10, 20}, new double[]{a.first, a.second, b.first, b.second}, 1e-9);

        DMpenPagesInfo info = new DMpenPagesInfo(100, 50, 200, 300, 2, 3);
        // Relative to the origin (100, 50), the point is at (250, 350): column 1 and row 1 of
        // pages 200 × 300, leaving 50, 50. The zero-based page number is row × 2 columns + column
        // = 3.
        DMPenPagePointData page = calc.parseMatrixCustomPage(350, 400, info);
        assertArrayEquals(new double[]{3, 50, 50}, new double[]{page.getPageNumber(), page.getX(), page.getY()}, 1e-9);
        assertSame(DMpenPaperType.CUSTOM, page.getPaper());
    }

    @Test
    public void destroyingAnOlderInstanceLeavesTheCurrentOne() {
        TransformDataUtil oldUtil = TransformDataUtil.getInstance();
        oldUtil.setStandardTwoPoint(1000, 1000, 9000, 1000);
        // Destroying clears the calibration, so afterwards the point is returned unchanged.
        oldUtil.destroyInstance();
        assertArrayEquals(new int[]{1, 2, 3, 4}, oldUtil.correctPointToTwoStandardPoint(1, 2, 3, 4));
        TransformDataUtil util = TransformDataUtil.getInstance();
        // A second destroy through the stale reference leaves the newer singleton in place.
        oldUtil.destroyInstance();
        assertSame(util, TransformDataUtil.getInstance());

        DotMatrixPenCalcUtil oldCalc = DotMatrixPenCalcUtil.getInstance();
        oldCalc.destroyInstance();
        DotMatrixPenCalcUtil calc = DotMatrixPenCalcUtil.getInstance();
        oldCalc.destroyInstance();
        assertSame(calc, DotMatrixPenCalcUtil.getInstance());
    }

    /**
     * Builds OriginalPosition samples from flat x, y pairs.
     */
    private static List<OriginalPosition> samples(int... xy) {
        List<OriginalPosition> list = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            OriginalPosition p = new OriginalPosition();
            p.setX(xy[i]);
            p.setY(xy[i + 1]);
            list.add(p);
        }
        return list;
    }

    @Test
    public void offsetsMapSampleMeansToStandardPoints() {
        TransformDataUtil util = TransformDataUtil.getInstance();
        util.setDeviceSize(14800, 21000);
        util.setStandardTwoPoint(1000, 1000, 9000, 1000);
        // The sample means (1110, 1040) and (1110, 5040) are 4000 apart vertically, while the
        // standard points are 8000 apart horizontally. That gives zoom 2 and angle -90.
        OffsetInfo two = util.calcuteStandardTwoPointOffset(samples(1100, 1030, 1120, 1050), samples(1100, 5030, 1120, 5050));
        assertArrayEquals(new double[]{-90, 2}, new double[]{two.getOffset_angle(), two.getOffset_zoom()}, 1e-9);
        util.setCustomOffset(two);
        // Only x and y are corrected; the two trailing values pass through unchanged.
        assertArrayEquals(new int[]{1000, 1000, 7, 9}, util.correctPointToTwoStandardPoint(1110, 1040, 7, 9));
        assertArrayEquals(new int[]{9000, 1000, 0, 0}, util.correctPointToTwoStandardPoint(1110, 5040, 0, 0));
        // A corrected point outside the device size is clamped to its edges, here 14800 and 21000.
        assertArrayEquals(new int[]{14800, 21000, 0, 0}, util.correctPointToTwoStandardPoint(-9000, 8000, 0, 0));
        // An empty second sample list gives null instead of an offset.
        assertNull(util.calcuteStandardTwoPointOffset(samples(1, 2), samples()));

        util.setStandardOnePoint(500, 600);
        OffsetInfo one = util.calcuteStandardPointOffset(samples(510, 620, 530, 640));
        // The sample mean is (520, 630), so the offset is the standard point minus the mean, (-20,
        // -30), with no rotation and zoom 1.
        assertArrayEquals(new double[]{-20, -30, 0, 1}, new double[]{one.getOffset_x(), one.getOffset_y(),
                one.getOffset_angle(), one.getOffset_zoom()}, 1e-9);
        util.setCustomOffset(one);
        assertArrayEquals(new int[]{500, 600, 0, 0}, util.correctPointToOneStandardPoint(520, 630, 0, 0));
    }
}
