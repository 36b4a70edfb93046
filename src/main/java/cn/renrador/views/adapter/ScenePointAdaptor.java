/*
 * Turns raw stylus samples into Android MotionEvents after they pass through a Bezier smoother.
 * in() feeds each sample to RbtBezierAdapter, which calls back into OnBezierPointCallback with
 * smoothed points. That callback uses mDownTimer to track whether a stroke is open, picks DOWN,
 * MOVE, UP, CANCEL or HOVER_MOVE, and handlerOutputPoint builds the event and hands it to the
 * OnOutputCallback. All tuning setters simply forward to the smoother, and mDevicePoint only
 * supplies the event source and orientation flag.
 */
package cn.renrador.views.adapter;

import android.view.MotionEvent;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.symbol.DeviceType;

/**
 * 用于处理传入的原始触笔数据，经贝塞尔曲线结算后输出绘制的基础点数据
 */
public class ScenePointAdaptor {

    public final static String TAG = "ScenePointAdaptor";
    private OnOutputCallback mOutputCallback;

    private DevicePoint mDevicePoint;

    private RbtBezierAdapter mBezier;//贝塞尔曲线结算器

    /**
     * Down time of the open stroke; 0 means no stroke is open, so the next pressured point starts
     * one.
     */
    private long mDownTimer = 0;

    /**
     * The smoother's output is routed back here, so points given to in() reach the callback only
     * through OnBezierPointCallback.
     */
    public ScenePointAdaptor(OnOutputCallback callback){
        this.mOutputCallback = callback;
        mDevicePoint = new DevicePoint();
        mBezier = new RbtBezierAdapter();
        mBezier.setOutputCallback(new OnBezierPointCallback());
    }

    public void setDeviceType(DeviceType type){
        mDevicePoint.setDeviceType(type);
    }

    public void setIsHorizontal(boolean isHorizontal){
        mDevicePoint.setIsHorizontal(isHorizontal);
    }

    public void setPenWidth(float penWidth){mBezier.setPenWidth(penWidth);}

    /**
     * 设置点速度限制
     */
    public void setPointSpeedLimit(float speed){
        mBezier.setPointSpeedLimit(speed);
    }

    /**
     * 飞点延迟
     */
    public void setPointDelay(float point){
        mBezier.setPointDelay(point);
    }

    /**
     * 设置一个阻尼系数
     */
    public void setPointDamping(float damping){
        mBezier.setPointDamping(damping);
    }

    /**
     * 极简笔的初始粗细
     */
    public void setBaseWidth(float baseWidth){
        mBezier.setBaseWidth(baseWidth);
    }

    /**
     * 极简笔的结尾粗细
     */
    public void setEndWidth(float endWidth){
        mBezier.setEndWidth(endWidth);
    }

    /**
     * 极简笔的变化减小度
     */
    public void setWidthDecrease(float width){
        mBezier.setWidthDecrease(width);
    }

    public double[] toSpline(double[] mPoints) {
        // The spline call always passes 3 as its second argument.
        return mBezier.toSpline(mPoints, 3);
    }

    public double[] toPath(double[] mPoints) {
        return mBezier.toPath(mPoints);
    }

    public double[] toPoints(double[] mPoints,double spa) {
        return mBezier.toPoints(mPoints,spa);
    }

    public void destroy() {
        mBezier.destroy();
    }

    public void setIsPressure(boolean isPressure) {
        mBezier.setPressStatus(isPressure);
    }

    public interface OnOutputCallback{
        void onOutputPoint(MotionEvent point, float pressure, float tilt);
    }

    /**
     * 输入原始触笔数据
     */
    public void in(float penX, float penY, int penPress,byte penTilt){
        // With no receiver, samples are dropped before reaching the smoother, so its state does
        // not advance either.
        if(mOutputCallback == null)
            return;

        mBezier.inPoint(penX,penY,penPress,penTilt);
    }

    public void setPointRate(int penPointRate){
        mBezier.setPointRate(penPointRate);
    }

    public void setStartBase(float base){
        mBezier.setStartBase(base);
    }

    public void setIsFilterStart(boolean isFilterStart) {
        mBezier.setIsFilterStart(isFilterStart);
    }

    public void setIsFilterFly(boolean isFilterFly) {
        mBezier.setIsFilterFly(isFilterFly);
    }

    public void setPointSpeedLow(float speed) {
        mBezier.setPointSpeedLow(speed);
    }

    public void setPointFilterGap(float gap) {
        mBezier.setPointFilterGap(gap);
    }

    /**
     * 开笔增益
     */
    public void setStartGain(float baseGain) {
        mBezier.setStartGain(baseGain);
    }

    /**
     * 输入原始触笔数据，gap 大于 0 时设置点间隔时间
     */
    public void in(float penX, float penY, int penPress,byte penTilt,int gap){
        // A gap of 0 or less keeps whatever gap time was set before.
        if(gap > 0)mBezier.setPointGapTime(gap);
        in(penX,penY,penPress,penTilt);
    }

    /**
     * Emits the closing event with width 0 and the stroke's original down time, then clears the
     * timer so the next pressured point opens a new stroke.
     */
    private void drawLineEnd(float lastX,float lastY,float lastPressure,int action){
        handlerOutputPoint(lastX, lastY, lastPressure, 0, action ,mDownTimer);
        mDownTimer = 0;
    }

    private class OnBezierPointCallback implements RbtBezierAdapter.BezierPointCallback{
        @Override
        public void onOutputPoint(double x, double y, double pressure, double width, int pen_tilt) {
            // Example: pressures 120, 130, 0 give DOWN at time t, MOVE with down time t, then UP
            // with down time t, after which mDownTimer is back to 0.
            if(pressure > 0){
                if(mDownTimer > 0){
                    handlerOutputPoint((float) x, (float) y, (float) pressure, (float) width, MotionEvent.ACTION_MOVE ,mDownTimer);
                }else {
                    mDownTimer = System.currentTimeMillis();
                    handlerOutputPoint((float) x, (float) y, (float) pressure, (float) width, MotionEvent.ACTION_DOWN ,mDownTimer);
                }
            }else {
                if(mDownTimer > 0){
                    // A leave flag in the tilt byte turns the stroke end into CANCEL instead of
                    // UP.
                    drawLineEnd((float) x,(float) y,(float) pressure , DevicePoint.isLeave((byte) pen_tilt) ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP);
                }else {
                    // Zero pressure with no open stroke is hover; each such event gets the current
                    // time as its own down time and leaves mDownTimer untouched.
                    handlerOutputPoint((float) x, (float) y, 0.0f,0.0f, DevicePoint.isLeave((byte) pen_tilt) ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_HOVER_MOVE ,System.currentTimeMillis());
                }
            }
        }
    }

    private void handlerOutputPoint(float x,float y, float pressure,float width, int action,long downTimer){
        // 修复x y小于0的情况
        x = x < 0 ? 0 : x;
        // Negative coordinates from smoothing are clamped to 0, so an event such as (-3, 12) is
        // sent as (0, 12).
        y = y < 0 ? 0 : y;

        // The meta state is 0; pressure and width are not stored in the event but passed beside
        // it.
        MotionEvent motionEvent = MotionEvent.obtain(downTimer, System.currentTimeMillis(), action, x, y, 0);
        motionEvent.setSource(mDevicePoint.getDeviceType().getValue());
        // The third argument carries the smoother's width value.
        mOutputCallback.onOutputPoint(motionEvent,pressure,width);
    }
}
