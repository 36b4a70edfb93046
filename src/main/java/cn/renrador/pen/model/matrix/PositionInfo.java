/*
 * Groups a left and a right raw position with the offset that goes with them, exposed through
 * getters only.
 */
package cn.renrador.pen.model.matrix;

/**
 * 左右两点位置及偏移
 */
public class PositionInfo {
    private OriginalPosition leftPos;
    private OriginalPosition rightPos;
    private OffsetInfo offsetInfo;

    public OriginalPosition getLeftPos() {
        return leftPos;
    }

    public OriginalPosition getRightPos() {
        return rightPos;
    }

    public OffsetInfo getOffsetInfo() {
        return offsetInfo;
    }
}
