/*
 * Feeds raw pen points into an RbtBezierAdapter it owns and relays the smoothed output in one of
 * two forms. Each constructor stores only one callback. OnOutputCallback receives the raw values,
 * while OnEventCallback receives synthesized MotionEvents. Setters forward to the adapter,
 * widening floats to doubles. For event output, mDownTimer records whether a stroke is open: a
 * positive pressure opens or continues a stroke, and zero pressure closes it.
 */
package cn.renrador.views.adapter;

import android.view.MotionEvent;

public class RbtScenePointAdaptor {
    private RbtBezierAdapter mBezier;
    private OnEventCallback mOutEventCallback;
    /**
     * Each constructor sets only one of these two callbacks, and the other stays null.
     */
    private OnOutputCallback mOutputCallback;
    private int deviceType;
    /**
     * Down time in milliseconds of the open stroke, or 0 when no stroke is open; every event in a
     * stroke reuses it.
     */
    private long mDownTimer = 0;

    public RbtScenePointAdaptor(OnOutputCallback outputCallback) {
        mOutputCallback = outputCallback;
        mBezier = new RbtBezierAdapter();
        // The inner callback is the only listener this class installs on the adapter, so all
        // smoothed points pass through it.
        mBezier.setOutputCallback(new OnBezierPointCallback());
    }

    public RbtScenePointAdaptor(OnEventCallback outCallback) {
        mOutEventCallback = outCallback;
        mBezier = new RbtBezierAdapter();
        mBezier.setOutputCallback(new OnBezierPointCallback());
    }

    public void setPointSpeedLimit(float speed) {
        mBezier.setPointSpeedLimit(speed);
    }

    public void setPenWidth(float w) {
        mBezier.setPenWidth(w);
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setIsSpline(boolean isSpline) {
        mBezier.setIsSpline(isSpline);
    }


    public void setPointDelay(float delay) {
        mBezier.setPointDelay(delay);
    }


    public void setPointDamping(float damping) {
        mBezier.setPointDamping(damping);
    }


    public void setBaseWidth(float baseWidth) {
        mBezier.setBaseWidth(baseWidth);
    }


    public void setEndWidth(float endWidth) {
        mBezier.setEndWidth(endWidth);
    }


    public void setStartGain(float gain) {
        mBezier.setStartGain(gain);
    }


    public void setStartBase(float base) {
        mBezier.setStartBase(base);
    }


    public void setIsFilterStart(boolean isFilterStart) {
        mBezier.setIsFilterStart(isFilterStart);
    }


    public void setIsFilterFly(boolean isFilterFly) {
        mBezier.setIsFilterFly(isFilterFly);
    }


    public void setPointSpeedLow(float low) {
        mBezier.setPointSpeedLow(low);
    }


    public void setPointFilterGap(float gap) {
        mBezier.setPointFilterGap(gap);
    }


    public void setWidthDecrease(float widthDecrease) {
        mBezier.setWidthDecrease(widthDecrease);
    }


    public double[] toSpline(double[] pointsIdx) {
        // The smoothing level passed to the native spline is fixed at 3.
        return mBezier.toSpline(pointsIdx, 3);
    }

    public double[] toPath(double[] pointsIdx) {
        return mBezier.toPath(pointsIdx);
    }

    public void destroy() {
        // Frees the native object. Afterwards the setters do nothing and toSpline and toPath
        // return null, through the adapter's handle checks.
        mBezier.destroy();
    }

    public void setIsPressure(boolean isPressure) {
        mBezier.setPressStatus(isPressure);
    }


    public void setPointRate(int rate) {
        mBezier.setPointRate(rate);
    }

    /**
     * 填入点
     *
     * @param x 点信息 x位置
     * @param y 点信息 y位置
     * @param p 压力信息
     * @param s 状态信息
     */
    public void in(double x, double y, int p, byte s) {
        if (mOutputCallback == null && mOutEventCallback == null) {
            return;
        }
        // p goes in as the adapter's pkind and s as ptype; the byte is sign-extended, so 0x80
        // arrives as -128.
        mBezier.inPoint(x, y, p, s);
    }


    public void in(double x, double y, int p, byte s, int gapTime) {
        // A gapTime of zero or less keeps the previous setting, and a positive value stays in
        // force for later points.
        if (gapTime > 0) {
            mBezier.setPointGapTime(gapTime);
        }
        in(x, y, p, s);
    }


    public interface OnOutputCallback {
        void onOutputPoint(double x, double y, double p, double d, int s);
    }

    public interface OnEventCallback {
        void onEventCallback(MotionEvent event, float p, float d);
    }

    /**
     * 获取点信息的回调
     */
    private class OnBezierPointCallback implements RbtBezierAdapter.BezierPointCallback {
        @Override
        public void onOutputPoint(double x, double y, double pressure, double size, int type) {
            if (mOutputCallback != null) {
                mOutputCallback.onOutputPoint(x, y, pressure, size, type);
            }

            if (mOutEventCallback != null) {
                // Values are narrowed to float for the event path, so double precision is lost
                // there but kept for mOutputCallback.
                changeEventData((float) x, (float) y, (float) pressure, (float) size, type);
            }
        }
    }

    private void changeEventData(float x, float y, float pressure, float size, int type) {
        // The native point type is ignored here, and the action depends only on pressure and
        // mDownTimer. Traced: pressures 0.5, 0.6 and 0 with no open stroke give DOWN (timer set),
        // MOVE, then UP (timer reset). A zero pressure with no open stroke gives CANCEL with a
        // fresh down time, and the timer stays 0.
        if (pressure > 0) {
            // 有压力，按下
            if (mDownTimer > 0) {
                // 正常流程，直接画线
                handlerOutputPoint(x, y, pressure, size, MotionEvent.ACTION_MOVE, mDownTimer);
            } else {
                // 异常流程，补下笔
                mDownTimer = System.currentTimeMillis();
                handlerOutputPoint(x, y, pressure, size, MotionEvent.ACTION_DOWN, mDownTimer);
            }
        } else {
            // 没有压力，判断是否抬笔
            if (mDownTimer > 0) {
                // 正常流程，直接抬笔
                drawLineEnd(x, y, pressure, MotionEvent.ACTION_UP);
            } else {
                // 异常流程，补抬笔
                handlerOutputPoint(x, y, 0, 0, MotionEvent.ACTION_CANCEL, System.currentTimeMillis());
            }
        }
    }

    private void drawLineEnd(float x, float y, float pressure, int action) {
        // Size is sent as 0 on the closing event. The timer is reset only after dispatch, so the
        // UP event still carries the stroke's down time.
        handlerOutputPoint(x, y, pressure, 0, action, mDownTimer);
        mDownTimer = 0;
    }

    private void handlerOutputPoint(float x, float y, float pressure, float size, int action, long downTime) {
        // Negative coordinates are clamped to 0, so x = -3.2 is reported as 0.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        long eventTime = System.currentTimeMillis();
        // This obtain overload takes no pressure or size, so those travel as separate callback
        // arguments. The event is not recycled here.
        MotionEvent e = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        // deviceType is 0 unless setDeviceType has been called.
        e.setSource(deviceType);
        mOutEventCallback.onEventCallback(e, pressure, size);
    }
}
