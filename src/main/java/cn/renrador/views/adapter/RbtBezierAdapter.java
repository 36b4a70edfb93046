/*
 * Java wrapper around a native stroke-smoothing object from the RbtBezierAdapter library; the
 * constructor obtains the object's handle through getBezier. Setters tune how strokes are filtered
 * and widened, and inPoint feeds raw pen points in. Smoothed points come back through the private
 * onPointCallBack, which relays each point to both registered listeners. Each public method that
 * uses the handle first checks that it is non-zero. After destroy, the setters do nothing and the
 * to* conversions return null.
 */
package cn.renrador.views.adapter;

public class RbtBezierAdapter {
    /**
     * Handle from getBezier; zero after destroy, which turns every forwarding method into a no-op.
     */
    private long self_ptr;
    private robotPointCallBack callBack;
    /**
     * Both listeners may be set at once, and each output point goes to this one first, then to
     * callBack.
     */
    private BezierPointCallback mOutputCallback;

    public RbtBezierAdapter() {
        // If getBezier returns zero, every later call on this object is silently skipped.
        self_ptr = getBezier();
    }

    public void setOutputCallback(BezierPointCallback mOutputCallback) {
        this.mOutputCallback = mOutputCallback;
    }

    public interface BezierPointCallback {
        /**
         * 输出每个点的回调，用于来接收平滑处理过的点
         *
         * @param x        x值
         * @param y        y值
         * @param pressure 压力
         * @param size     宽度
         * @param type     点的状态
         */
        void onOutputPoint(double x, double y, double pressure, double size, int type);
    }

    /**
     * Despite sharing the interface's name, this is a setter that replaces the listener; passing
     * null stops delivery to it.
     */
    public void robotPointCallBack(robotPointCallBack callBack) {
        this.callBack = callBack;
    }

    public interface robotPointCallBack {
        void outPoint(double x, double y, double pressure, double size, int state);
    }

    public void destroy() {
        // The handle is zeroed after freeing, so a second destroy skips destroyBezier instead of
        // freeing it twice.
        if (self_ptr != 0) {
            destroyBezier(self_ptr);
        }
        self_ptr = 0;
    }


    public void setStartGain(double start_gain) {
        if (self_ptr != 0) {
            setStartGain(self_ptr, start_gain);
        }
    }


    public void setStartBase(double start_base) {
        if (self_ptr != 0) {
            setStartBase(self_ptr, start_base);
        }
    }


    public void setIsFilterStart(boolean is_filter_start) {
        if (self_ptr != 0) {
            setIsFilterStart(self_ptr, is_filter_start);
        }
    }


    public void setIsFilterFly(boolean is_filter_fly) {
        if (self_ptr != 0) {
            setIsFilterFly(self_ptr, is_filter_fly);
        }
    }


    public void setPointSpeedLow(double point_speed_low) {
        if (self_ptr != 0) {
            setPointSpeedLow(self_ptr, point_speed_low);
        }
    }


    public void setPointFilterGap(double point_filter_gap) {
        if (self_ptr != 0) {
            setPointFilterGap(self_ptr, point_filter_gap);
        }
    }


    /**
     * pkind and ptype are forwarded unchanged; RbtScenePointAdaptor supplies pressure as pkind and
     * its state byte as ptype.
     */
    public void inPoint(double x, double y, int pkind, int ptype) {
        if (self_ptr != 0) {
            inPoint(self_ptr, x, y, pkind, ptype);
        }
    }


    public double[] toSpline(double[] point_out_idx, int user_level) {
        // Returns the native array as is, or null once destroyed, so callers must handle null.
        if (self_ptr != 0) {
            return toSpline(self_ptr, point_out_idx, user_level);
        }
        return null;
    }


    public double[] toPath(double[] arr_points) {
        if (self_ptr != 0) {
            return toPath(self_ptr, arr_points);
        }
        return null;
    }


    public double[] toPoints(double[] points_idx, double space) {
        if (self_ptr != 0) {
            return toPoints(self_ptr, points_idx, space);
        }
        return null;
    }


    public double[] toTrailsPath(double[] arr_pointst) {
        if (self_ptr != 0) {
            return toTrailsPath(self_ptr, arr_pointst);
        }
        return null;
    }


    public void setPressStatus(boolean is_press) {
        if (self_ptr != 0) {
            setPressStatus(self_ptr, is_press);
        }
    }


    public void setIsSpline(boolean is_spline) {
        if (self_ptr != 0) {
            setIsSpline(self_ptr, is_spline);
        }
    }


    public void setPointGapTime(int punit_delay) {
        if (self_ptr != 0) {
            setPointGapTime(self_ptr, punit_delay);
        }
    }


    public void setPointRate(int punit_rackle) {
        if (self_ptr != 0) {
            setPointRate(self_ptr, punit_rackle);
        }
    }


    public void setPointSpeedLimit(double point_speed_limit) {
        if (self_ptr != 0) {
            setPointSpeedLimit(self_ptr, point_speed_limit);
        }
    }


    public void setPenWidth(double pen_width) {
        if (self_ptr != 0) {
            setPenWidth(self_ptr, pen_width);
        }
    }


    public void setPointDelay(double punit_delay) {
        if (self_ptr != 0) {
            setPointDelay(self_ptr, punit_delay);
        }
    }


    public void setPointDamping(double punit_damping) {
        if (self_ptr != 0) {
            setPointDamping(self_ptr, punit_damping);
        }
    }


    public void setBaseWidth(double base_width) {
        if (self_ptr != 0) {
            setBaseWidth(self_ptr, base_width);
        }
    }


    public void setEndWidth(double end_width) {
        if (self_ptr != 0) {
            setEndWidth(self_ptr, end_width);
        }
    }


    public void setWidthDecrease(double width_decrease) {
        if (self_ptr != 0) {
            setWidthDecrease(self_ptr, width_decrease);
        }
    }


    /**
     * 记录回调，对外抛出计算好的点信息
     *
     * @param x         x值
     * @param y         y值
     * @param press     压力
     * @param diameters 宽度
     * @param outState  点信息状态
     * @return 返回状态，暂时无用
     */
    private int onPointCallBack(double x, double y, double press, double diameters, int outState) {
        // It is private and not called from Java in this class, so it can only be reached by
        // reflection or from native code through JNI, which looks methods up by name and
        // signature. Each point goes to mOutputCallback first and callBack second, and a null
        // listener is skipped.
        if (mOutputCallback != null) {
            mOutputCallback.onOutputPoint(x, y, press, diameters, outState);
        }
        if (callBack != null) {
            callBack.outPoint(x, y, press, diameters, outState);
        }
        return 0;
    }

    private native void setStartGain(long ptr, double value);

    private native void setStartBase(long ptr, double value);

    private native void setIsFilterStart(long ptr, boolean value);

    private native void setIsFilterFly(long ptr, boolean value);

    private native void setPointSpeedLow(long ptr, double value);

    private native void setPointFilterGap(long ptr, double value);

    private native void inPoint(long ptr, double x, double y, int pkind, int ptype);

    private native double[] toSpline(long ptr, double[] point_out_idx, int user_level);

    private native double[] toPath(long ptr, double[] arr_points);

    private native double[] toPoints(long ptr, double[] points_idx, double space);

    private native double[] toTrailsPath(long ptr, double[] arr_pointst);

    private native void setPressStatus(long ptr, boolean is_press);

    private native void setIsSpline(long ptr, boolean is_spline);

    private native void setPointGapTime(long ptr, int punit_delay);

    private native void setPointRate(long ptr, int punit_rackle);

    private native void setPointSpeedLimit(long ptr, double point_speed_limit);

    private native void setPenWidth(long ptr, double pen_width);

    private native void setPointDelay(long ptr, double punit_delay);

    private native void setPointDamping(long ptr, double punit_damping);

    private native void setBaseWidth(long ptr, double base_width);

    private native void setEndWidth(long ptr, double end_width);

    private native void setWidthDecrease(long ptr, double width_decrease);

    private native long getBezier();

    private native void destroyBezier(long ptr);

    static {
        // Loaded when the class initialises, before the constructor's getBezier call.
        System.loadLibrary("RbtBezierAdapter");
    }
}
