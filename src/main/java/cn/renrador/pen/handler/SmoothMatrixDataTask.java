/*
 * Decodes a buffer of fixed-length dot-matrix pen records on its own thread into pages
 * (BlockEntity) that hold strokes (TrailsEntity) of points, and reports them through
 * SmoothMatrixDataCallback. Before parsing, run() cuts off the trailing records whose state byte
 * is 0x01 and returns them as surplus, so only the earlier records are decoded. When smoothing is
 * on, each decoded record is also fed in raw physical units to an RbtScenePointAdaptor. The
 * adaptor's smoothed points arrive in PointOutput, which pages them into a second block map. The
 * setters configure fields that run() reads, so they belong before start().
 */
package cn.renrador.pen.handler;

import android.util.Pair;

import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.pen.model.RbtBezierSetting;
import cn.renrador.pen.model.dmpen.DMPenPagePointData;
import cn.renrador.pen.model.dmpen.DMpenPageLogic;
import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.dmpen.DMpenValueUnits;
import cn.renrador.pen.model.matrix.MatrixBlockInfo;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.model.matrix.MatrixPaperType;
import cn.renrador.pen.utils.DotMatrixPenCalcUtil;
import cn.renrador.views.adapter.RbtScenePointAdaptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SmoothMatrixDataTask extends Thread {

  public final String TAG = SmoothMatrixDataTask.class.getSimpleName();
  private byte[] mData;
  private MatrixBlockInfo mDataInfo;
  private SmoothMatrixDataCallback mCallback;
  /**
   * Raw-path blocks are keyed "pageType:pageNumber", so a stroke that returns to an earlier page
   * is appended to the block already made for it.
   */
  private HashMap<String, BlockEntity> mBlockMap;

  private boolean isPointToPaged = true;//是否将点坐标转换为页码
  private float mPenWidth = 40f;//笔宽


  private DMpenPageLogic mPageLogic = DMpenPageLogic.PRESET;//页码逻辑
  /**
   * When set, this custom page layout replaces mPageLogic for page parsing.
   */
  private DMpenPagesInfo mCustomPagesInfo = null;
  private boolean isOptimal;
  private PointOutput pointOutput;
  public RbtScenePointAdaptor mRbtScenePointAdaptor = null;
  /**
   * Holds the decode type of the most recent record: a change between records ends the adaptor's
   * stroke, and PointOutput uses it to map smoothed points back to matrix units.
   */
  private MatrixDecodeType mDecodeType = null;


  public SmoothMatrixDataTask(byte[] _data, MatrixBlockInfo dataInfo,
      SmoothMatrixDataCallback callback) {
    this.mData = _data;
    this.mDataInfo = dataInfo;
    this.mCallback = callback;
    mBlockMap = new HashMap<>();
  }


  /**
   * Builds the adaptor and its PointOutput only on the first true call, so later calls keep the
   * existing adaptor and its settings; the end width is half the pen width, so 40 gives 20.
   */
  public void setIsOptimal(boolean isOptimal){
    this.isOptimal = isOptimal;
    if (isOptimal && mRbtScenePointAdaptor == null){
      pointOutput = new PointOutput(mDataInfo);
      mRbtScenePointAdaptor = new RbtScenePointAdaptor(pointOutput);
      mRbtScenePointAdaptor.setPointRate(80);
      mRbtScenePointAdaptor.setPointDelay(RbtBezierSetting.DEF_POINT_DELAY);
      mRbtScenePointAdaptor.setPointDamping(RbtBezierSetting.DEF_POINT_DAMPING);
      mRbtScenePointAdaptor.setWidthDecrease(RbtBezierSetting.DEF_WIDTH_DECREASE);
      mRbtScenePointAdaptor.setStartGain(RbtBezierSetting.DEF_START_GAIN);
      mRbtScenePointAdaptor.setPointSpeedLimit(RbtBezierSetting.DEF_POINT_SPEED_LIMIT);
      mRbtScenePointAdaptor.setPointSpeedLow(RbtBezierSetting.DEF_POINT_SPEED_LOW);
      mRbtScenePointAdaptor.setPointFilterGap(RbtBezierSetting.DEF_POINT_FILTER_GAP);
      mRbtScenePointAdaptor.setIsFilterStart(false);
      mRbtScenePointAdaptor.setIsFilterFly(true);
      mRbtScenePointAdaptor.setPenWidth(mPenWidth);
      mRbtScenePointAdaptor.setEndWidth(mPenWidth * 0.5f);
    }
  }



  /**
   * Stores the width for an adaptor made later and updates a live adaptor when smoothing is
   * already on, so it may be called before or after setIsOptimal.
   */
  public void setmPenWidth(float penWidth){
    this.mPenWidth = penWidth;
    if (isOptimal && mRbtScenePointAdaptor != null){
      mRbtScenePointAdaptor.setPenWidth(penWidth);
      mRbtScenePointAdaptor.setEndWidth(penWidth * 0.5f);
    }
  }

  /**
   * 是否将点坐标转换为页码
   */
  public void setPointToPaged(boolean isPointToPaged){
    this.isPointToPaged = isPointToPaged;
  }

  /**
   * 页码逻辑
   */
  public void setPageLogic(DMpenPageLogic pageLogic){
    this.mPageLogic = pageLogic;
  }

  public void setCustomPagesInfo(DMpenPagesInfo customPagesInfo) {
    mCustomPagesInfo = customPagesInfo;
  }

  @Override
  public void run() {
    // Stays null unless the buffer ends with a pressed record; if it then holds the whole buffer,
    // nothing is decoded.
    byte[] surplusData = null;

    // Buffers that are null, empty or not a whole number of records skip decoding, yet the
    // completion callback below still fires with an empty list.
    if (this.mData != null && this.mData.length > 0
        && this.mData.length % mDataInfo.getDataLen() == 0) {

      byte[] validData = this.mData;
      // 末尾连续的按下状态点作为剩余数据回传
      if (validData[validData.length - mDataInfo.getDataLen() + 1] == 0x01) {
        // Walks back from the end. The first step of two records lands on the second-to-last
        // record, since the last one is known to be pressed, and later steps move one record; at
        // the first non-pressed record, i moves just past it. For four records with states 2,2,1,1
        // and length L, i goes from 4L to 2L (pressed), then L (not pressed), then back to 2L, so
        // records 2 and 3 become surplus.
        int i = this.mData.length;
        int surplusDataLen = mDataInfo.getDataLen() * 2;
        while ((i -= surplusDataLen) >= 0) {
          if (this.mData[i + 1] != 0x01) {
            surplusDataLen = mDataInfo.getDataLen();
            i += surplusDataLen;
            break;
          } else {
            surplusDataLen = mDataInfo.getDataLen();
          }

        }
        // i ends at or below zero only when every record is pressed; then the whole buffer is
        // surplus and validData stays unchanged.
        if (i <= 0) {
          surplusData = this.mData;
        } else {
          surplusData = Arrays.copyOfRange(this.mData, i, this.mData.length);
          validData = Arrays.copyOfRange(this.mData, 0, i);
        }

        if (this.mCallback != null) {
          this.mCallback.onSurplusMatrixData(mDataInfo.getBlockNum(), surplusData);
        }
      }

      // Skips decoding when all data went to surplus.
      if (surplusData == null || surplusData.length != this.mData.length) {
        Date createDate = mDataInfo.getDate();
        TrailsEntity currentTrail = null;
        BlockEntity currentBlock = null;
        boolean isStart = false;
        byte lastState = 0;
        for (int i = 0; i < validData.length / mDataInfo.getDataLen(); i++) {
          final int j = mDataInfo.getDataLen() * i;
          //dotflag
          final byte dotDataFlag = validData[j];
          // Flag 0x01 selects the TypeA layout and 0x03 the TypeB layout; any other record is
          // ignored.
          if (dotDataFlag != 0x01 && dotDataFlag != 0x03) {
            continue;
          }
          byte dotState = validData[j + 1]; // 点状态值 0 弹起 1 按下 2 移动数据
          // Raw states 1 (down) and 2 (move) are recoded to 0x11 and 0x10, while 0 (up) stays 0.
          if (dotState == 1) {
            dotState = 0x11;
          }
          if (dotState == 2) {
            dotState = 0x10;
          }

          // 丢掉没有起始点的模块数据
          if (!isStart && dotState != 0x11) {
            continue;
          }

          // A pen-down that follows any other state closes the open trail and starts a new stroke.
          if (dotState == 0x11 && lastState != dotState && currentTrail != null) {
            if (currentBlock != null)
              currentBlock.addTrail(currentTrail);

            currentTrail = null;
          }

          int xa;
          int ya;
          int pen;
          //笔尖时间
          int time;
          MatrixDecodeType currentDecodeType;
          if (dotDataFlag == 0x01) {
            // In TypeA, x and y are 24-bit little-endian values at offsets 2-4 and 5-7; pen is 12
            // bits made of byte 10 (high) and the upper nibble of byte 9; time is 16-bit
            // little-endian at 11-12. For example, byte 10 = 0x12 and byte 9 = 0x3A give pen 0x123
            // = 291.
            xa = (validData[j + 4] & 0xff) << 16 |
                (validData[j + 3] & 0xff) << 8 |
                validData[j + 2] & 0xff;
            ya = (validData[j + 7] & 0xff) << 16 |
                (validData[j + 6] & 0xff) << 8 |
                validData[j + 5] & 0xff;
            pen = (validData[j + 10] & 0xff) << 4 | (validData[j + 9] & 0xf0) >> 4;
            time = (validData[j + 12] & 0xff) << 8 | validData[j + 11] & 0xff;
            currentDecodeType = MatrixDecodeType.TypeA;
          } else {
            // TypeB widens x and y to 32 bits at offsets 2-5 and 6-9, which moves pen, speed and
            // time two bytes later.
            xa = (validData[j + 5] & 0xff) << 24 |
                (validData[j + 4] & 0xff) << 16 |
                (validData[j + 3] & 0xff) << 8 |
                validData[j + 2] & 0xff;
            ya = (validData[j + 9] & 0xff) << 24 |
                (validData[j + 8] & 0xff) << 16 |
                (validData[j + 7] & 0xff) << 8 |
                validData[j + 6] & 0xff;
            pen = (validData[j + 12] & 0xff) << 4 | (validData[j + 11] & 0xf0) >> 4;
            time = (validData[j + 14] & 0xff) << 8 | validData[j + 13] & 0xff;
            currentDecodeType = MatrixDecodeType.TypeB;
          }

          // Coordinates carry 7 fractional bits, so an xa of 256 gives a matrix x of 2.0.
          double matrixX = xa / 128.0;
          double matrixY = ya / 128.0;
          Pair<Double, Double> physicsPt = DotMatrixPenCalcUtil.getInstance()
              .convertPointUnits(matrixX, matrixY, currentDecodeType, DMpenValueUnits.MATRIX,
                  DMpenValueUnits.PHYSICS);
          // This is the raw physical position; with paging on, the stored point takes the
          // page-local position instead, but the adaptor always receives this raw value.
          double pointX = physicsPt.first;
          double pointY = physicsPt.second;

          if (mRbtScenePointAdaptor != null) {
            // 解码类型变化时先结束上一笔
            if (mDecodeType != null && currentDecodeType != mDecodeType) {
              mRbtScenePointAdaptor.in(0.0, 0.0, 0, (byte) 0, 0);
            }
            mDecodeType = currentDecodeType;
          } else {
            mDecodeType = currentDecodeType;
          }

          // The shared Date is advanced by each record's time offset, so block creation times
          // accumulate from the batch's start date.
          createDate.setTime(createDate.getTime() + time);

          long pageNumber = 0L;
          int pageType = MatrixPaperType.ORIGINAL.getValue();
          // Without paging, every point keeps pageNumber 0 and the ORIGINAL type, so all points
          // land in one block.
          if (isPointToPaged) {

            DMPenPagePointData data;
            if (mCustomPagesInfo != null) {
              data = DotMatrixPenCalcUtil.getInstance()
                  .parseMatrixCustomPage(matrixX, matrixY, mCustomPagesInfo);
            } else {
              data = DotMatrixPenCalcUtil.getInstance().parseMatrixPage(matrixX,
                  matrixY, mPageLogic, mDecodeType);
            }
            // The page parser returns page-local matrix coordinates, which are converted here to
            // physical units for the stored point.
            Pair<Double, Double> pt = DotMatrixPenCalcUtil.getInstance()
                .convertPointUnits(data.getX(),
                    data.getY(), mDecodeType, DMpenValueUnits.MATRIX,
                    DMpenValueUnits.PHYSICS);
            pointX = pt.first;
            pointY = pt.second;
            pageNumber = data.getPageNumber();

            // Paper sizes without a listed case are stored as CUSTOM.
            switch (data.getPaper()) {
              case B5:
                pageType = MatrixPaperType.B5.getValue();
                break;
              case A5:
                pageType = MatrixPaperType.A5.getValue();
                break;
              case RBT_A5:
                pageType = MatrixPaperType.ROBOT_A5.getValue();
                break;
              case A4:
                pageType = MatrixPaperType.A4.getValue();
                break;
              case A3:
                pageType = MatrixPaperType.A3.getValue();
                break;
              default:
                pageType = MatrixPaperType.CUSTOM.getValue();
                break;
            }
            //压入页码信息(block)
            if (currentBlock != null
                && (currentBlock.getPageNumber() != pageNumber
                || !String.valueOf(pageType).equals(currentBlock.getNextBlock()))
                && dotState != 0) {
              if (currentTrail != null) currentBlock.addTrail(currentTrail);

              currentBlock = mBlockMap.get(pageType + ":" + pageNumber);

              // Feeds the adaptor a zero pen-up point, so its stroke ends at the page change just
              // as the raw trail does.
              if (mRbtScenePointAdaptor != null){
                mRbtScenePointAdaptor.in(0.0,0.0,0,(byte)0,1);
              }
              currentTrail = null;
            }
          }
          if (mRbtScenePointAdaptor != null) {
            mRbtScenePointAdaptor.in(physicsPt.first, physicsPt.second, pen, dotState, time);
          }

          //初始化点(point)
          if (currentTrail == null) currentTrail = new TrailsEntity();

          // New blocks take the current accumulated time as their creation time.
          if (currentBlock == null) {
            currentBlock = new BlockEntity();
            currentBlock.setPageNumber(pageNumber);
            currentBlock.setNextBlock(String.valueOf(pageType));
            currentBlock.setCreateTime(createDate.getTime());
            mBlockMap.put(pageType + ":" + pageNumber, currentBlock);
          }

          PointEntity point = new PointEntity();

          point.setX(pointX);
          point.setY(pointY);


          point.setState(dotState);
          point.setWidth(pen);
          // Speed is 12 bits: the lower nibble of byte 9 (TypeA) or byte 11 (TypeB) forms the high
          // bits over byte 8 or byte 10.
          if (dotDataFlag == 0x01) {
            point.setSpeed((validData[j + 9] & 0x0f) << 8 | (validData[j + 8] & 0xff));
          } else {
            point.setSpeed((validData[j + 11] & 0x0f) << 8 | (validData[j + 10] & 0xff));
          }
          // Stores the record's own time offset, not the accumulated time.
          point.setTime(time);

          //压入点(point)
          currentTrail.addTrail(point);

          lastState = dotState;
          isStart = true;
        }
        //压入笔迹(trail)
        if (currentTrail != null) {
          if (currentBlock != null)
            currentBlock.addTrail(currentTrail);
          if (mRbtScenePointAdaptor != null){
            mRbtScenePointAdaptor.in(0.0,0.0,0,(byte)0,1);
          }
        }
      }
    }

    // Raw results are reported with the flag false whenever a callback is set, even when nothing
    // was decoded.
    if (this.mCallback != null) {
      ArrayList<BlockEntity> blockList = new ArrayList<BlockEntity>(mBlockMap.values());
      this.mCallback.onHandlerMatrixDataComplete(mDataInfo.getBlockNum(), blockList, false);
    }

    // flushTrail closes the smoothed path's open stroke before its blocks are sent with the flag
    // true.
    if (isOptimal && this.mCallback != null){
      pointOutput.flushTrail();
      ArrayList<BlockEntity> blockList = new ArrayList<BlockEntity>(pointOutput.blockMap.values());
      this.mCallback.onHandlerMatrixDataComplete(mDataInfo.getBlockNum(), blockList, true);
    }

    // Releases the adaptor at the end of any run in which one exists.
    if (mRbtScenePointAdaptor != null){
      mRbtScenePointAdaptor.destroy();
    }
  }

  /**
   * Receives the adaptor's smoothed points and groups them into trails and blocks by the same
   * rules as run(), keeping them in its own blockMap.
   */
  private class PointOutput implements RbtScenePointAdaptor.OnOutputCallback {

    private TrailsEntity currentTrail = null;
    private BlockEntity currentBlock = null;
    private PointEntity lastPoint ;
    private boolean started = false ;
    private int lastState = 0 ;
    HashMap<String, BlockEntity> blockMap = new HashMap();
    /**
     * The start date is read once at construction and used as the creation time of every block
     * made here.
     */
    private Date date;


    PointOutput(MatrixBlockInfo dataInfo){

      this.date = dataInfo.getDate();
    }


    void flushTrail(){
      if (currentTrail != null){
        if (currentBlock != null)
          currentBlock.addTrail(currentTrail);

        currentTrail = null;
      }
    }

    @Override
    public void onOutputPoint(double x_, double y_, double pen, double speed, int dotState) {
      // Smoothed points before the first pen-down (0x11) are dropped.
      if (!started && dotState!= 0x11){
        return;
      }
      started = true ;
      if (dotState == 0x11 && lastState != dotState) {
        if (currentTrail != null) {
          if (currentBlock != null)
            currentBlock.addTrail(currentTrail);

          currentTrail = null;
        }
      }

      int pageType = MatrixPaperType.ORIGINAL.getValue();
      double x = x_;
      double y = y_;
      long pageNumber = 0L;

      if (isPointToPaged) {

        DMPenPagePointData data;
        // Smoothed points arrive in physical units and are turned back into matrix units, using
        // the decode type of the latest raw record, so the page parser can use them.
        Pair<Double, Double> tmp =
            DotMatrixPenCalcUtil.getInstance().convertPointUnits(x_, y_, mDecodeType,
                DMpenValueUnits.PHYSICS, DMpenValueUnits.MATRIX);
        double mx = tmp.first;
        double my = tmp.second;

        //页码逻辑
        if (mCustomPagesInfo != null) {
          data = DotMatrixPenCalcUtil.getInstance().parseMatrixCustomPage(mx,
              my, mCustomPagesInfo);
        } else {
          data = DotMatrixPenCalcUtil.getInstance().parseMatrixPage(mx, my, mPageLogic, mDecodeType);
        }

        Pair<Double, Double> pt = DotMatrixPenCalcUtil.getInstance()
            .convertPointUnits(data.getX(), data.getY(), mDecodeType, DMpenValueUnits.MATRIX,
                DMpenValueUnits.PHYSICS);
        x = pt.first;
        y = pt.second;
        pageNumber = data.getPageNumber();

        switch (data.getPaper()) {
          case B5:
            pageType = MatrixPaperType.B5.getValue();
            break;
          case A5:
            pageType = MatrixPaperType.A5.getValue();
            break;
          case RBT_A5:
            pageType = MatrixPaperType.ROBOT_A5.getValue();
            break;
          case A4:
            pageType = MatrixPaperType.A4.getValue();
            break;
          case A3:
            pageType = MatrixPaperType.A3.getValue();
            break;
          default:
            pageType = MatrixPaperType.CUSTOM.getValue();
            break;
        }

        //压入页码信息(block)
        if (currentBlock != null
            && (currentBlock.getPageNumber() != pageNumber
            || !String.valueOf(pageType).equals(currentBlock.getNextBlock()))
            && dotState != 0) {
          if (currentTrail != null) currentBlock.addTrail(currentTrail);

          currentTrail = null;
          currentBlock = blockMap.get(pageType + ":" + pageNumber);

        }
      }

      //初始化点(point)
      if (currentTrail == null) currentTrail = new TrailsEntity();

      if (currentBlock == null) {
        currentBlock = new BlockEntity();
        currentBlock.setPageNumber(pageNumber);
        currentBlock.setNextBlock(String.valueOf(pageType));
        currentBlock.setCreateTime(date.getTime());
        blockMap.put(pageType + ":" + pageNumber, currentBlock);
      }

      lastPoint = new PointEntity();
      lastPoint.setX(x);
      lastPoint.setY(y);
      lastPoint.setState(dotState);
      lastPoint.setWidth((float) pen);
      lastPoint.setSpeed((float) speed);

      // Smoothed points carry no time offset, so their time is 0.
      lastPoint.setTime(0);

      currentTrail.addTrail(lastPoint);

      lastState = dotState;

    }
  }

  /**
   * Callbacks run on this task's thread; onSurplusMatrixData comes before the completion calls
   * when the buffer ends with pressed records.
   */
  public interface SmoothMatrixDataCallback {

    /**
     * Called once with optimal false for the raw blocks and, when smoothing is on, a second time
     * with optimal true.
     */
    void onHandlerMatrixDataComplete(int blockNum, List<BlockEntity> list, boolean optimal);

    void onSurplusMatrixData(int blockNum, byte[] surplusByte);
  }
}
