/*
 * Mutable set of tuning values for Bezier stroke smoothing, where each field starts from its
 * matching public DEF_ constant, so a new instance carries the defaults. Getters and setters read
 * and store values with no range checks, so zero or negative values are kept as given. toString
 * prints all twelve fields for logging.
 */
package cn.renrador.pen.model;

/**
 * 贝塞尔设置参数
 */
public class RbtBezierSetting {
    /**
     * Instance fields can start from the DEF_ constants declared further down because static
     * finals are set when the class loads, before any instance exists.
     */
    private int pointRate = DEF_POINT_RATE;
    private float pointDelay = DEF_POINT_DELAY;
    private float pointDamping = DEF_POINT_DAMPING;
    private float endWidth = DEF_END_WIDTH;
    private float widthDecrease = DEF_WIDTH_DECREASE;
    private float startGain = DEF_START_GAIN;
    private float pointSpeedLimit = DEF_POINT_SPEED_LIMIT;
    private int penWidth = DEF_POINT_WIDTH;
    private float pointSpeedLow = DEF_POINT_SPEED_LOW;
    private float pointFilterGap = DEF_POINT_FILTER_GAP;
    private boolean isFilterStart = DEF_FILTER_START;
    private boolean isFilterFly = DEF_FILTER_FLY;


    /**
     * Starting values for every new instance, and changing one here changes the default for all
     * instances created afterwards.
     */
    public static final int DEF_POINT_RATE = 200;
    public static final float DEF_POINT_DELAY = 0.15f;
    public static final float DEF_POINT_DAMPING = 0.1f;
    public static final float DEF_END_WIDTH = 20.0f;
    public static final float DEF_WIDTH_DECREASE = 0.96f;
    public static final float DEF_START_GAIN = 0.46f;
    public static final float DEF_POINT_SPEED_LIMIT = 1000f;
    /**
     * Default for the penWidth field, despite the POINT in its name.
     */
    public static final int DEF_POINT_WIDTH = 30;
    public static final float DEF_POINT_SPEED_LOW = 0.56f;
    public static final float DEF_POINT_FILTER_GAP = 4.0f;
    public static final boolean DEF_FILTER_START = true;
    public static final boolean DEF_FILTER_FLY = true;

    public float getPointSpeedLow() {
        return pointSpeedLow;
    }

    public void setPointSpeedLow(float pointSpeedLow) {
        this.pointSpeedLow = pointSpeedLow;
    }

    public float getPointFilterGap() {
        return pointFilterGap;
    }

    public void setPointFilterGap(float pointFilterGap) {
        this.pointFilterGap = pointFilterGap;
    }

    /**
     * Boolean accessors drop the is prefix of the field, following bean naming: isFilterStart()
     * and setFilterStart() both act on isFilterStart.
     */
    public boolean isFilterStart() {
        return isFilterStart;
    }

    public void setFilterStart(boolean filterStart) {
        isFilterStart = filterStart;
    }

    public boolean isFilterFly() {
        return isFilterFly;
    }

    public void setFilterFly(boolean filterFly) {
        isFilterFly = filterFly;
    }

    /**
     * Does no work, because every default comes from the field initializers.
     */
    public RbtBezierSetting() {
    }

    public int getPointRate() {
        return pointRate;
    }

    public void setPointRate(int pointRate) {
        this.pointRate = pointRate;
    }


    public float getPointDelay() {
        return pointDelay;
    }

    public void setPointDelay(float pointDelay) {
        this.pointDelay = pointDelay;
    }

    public float getPointDamping() {
        return pointDamping;
    }

    public void setPointDamping(float pointDamping) {
        this.pointDamping = pointDamping;
    }

    public float getEndWidth() {
        return endWidth;
    }

    public void setEndWidth(float endWidth) {
        this.endWidth = endWidth;
    }

    public float getWidthDecrease() {
        return widthDecrease;
    }

    public void setWidthDecrease(float widthDecrease) {
        this.widthDecrease = widthDecrease;
    }


    public float getStartGain() {
        return startGain;
    }

    public void setStartGain(float startGain) {
        this.startGain = startGain;
    }


    public float getPointSpeedLimit() {
        return pointSpeedLimit;
    }

    public void setPointSpeedLimit(float pointSpeedLimit) {
        this.pointSpeedLimit = pointSpeedLimit;
    }


    public int getPenWidth() {
        return penWidth;
    }

    public void setPenWidth(int penWidth) {
        this.penWidth = penWidth;
    }

    /**
     * Lists all twelve fields in field order, for logging a full settings snapshot.
     */
    @Override
    public String toString() {
        return "RbtBezierSetting{" +
                "pointRate=" + pointRate +
                ", pointDelay=" + pointDelay +
                ", pointDamping=" + pointDamping +
                ", endWidth=" + endWidth +
                ", widthDecrease=" + widthDecrease +
                ", startGain=" + startGain +
                ", pointSpeedLimit=" + pointSpeedLimit +
                ", penWidth=" + penWidth +
                ", pointSpeedLow=" + pointSpeedLow +
                ", pointFilterGap=" + pointFilterGap +
                ", isFilterStart=" + isFilterStart +
                ", isFilterFly=" + isFilterFly +
                '}';
    }
}
