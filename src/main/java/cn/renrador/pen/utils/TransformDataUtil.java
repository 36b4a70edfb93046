/*
 * Java side of the RobotPoint_lib matrix correction code, kept as a lazily created singleton that
 * owns one native handle from GetMatrixInstance. Callers register standard points or offsets, or
 * derive an offset from sampled positions, and then correct raw points through the same handle.
 * The native side therefore keeps state between calls, and all of it is tied to one handle.
 * correctPointToOneStandardPoint and correctPointToTwoStandardPoint pack x, y, height and shaft
 * into an int array, pass it to native code and return that same array. destroyInstance frees the
 * handle and clears the singleton, so the next getInstance starts with fresh native state.
 */
package cn.renrador.pen.utils;

import cn.renrador.pen.model.RobotPoint;
import cn.renrador.pen.model.matrix.MatrixInfo;
import cn.renrador.pen.model.matrix.OffsetInfo;
import cn.renrador.pen.model.matrix.OriginalPosition;
import cn.renrador.pen.model.matrix.PointResult;
import cn.renrador.pen.model.matrix.PositionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * java与C/C++交互类
 */
public class TransformDataUtil {
	/**
	 * Volatile, so double-checked locking never publishes a partly built instance.
	 */
	private static volatile TransformDataUtil instance = null;
	/**
	 * Native handle passed to each native call that takes wh, or zero once destroyed.
	 */
	private long matrixInstance = 0;
    static {
		System.loadLibrary("RobotPoint_lib");
	}
	private TransformDataUtil() {
		matrixInstance = GetMatrixInstance();
	}
	
	public static TransformDataUtil getInstance(){
		if (instance == null) {
			synchronized (TransformDataUtil.class) {
				// Only this assignment is guarded by the inner check; a second thread waiting on
				// the lock finds the instance set and keeps it.
				if (instance == null) 
					instance = new TransformDataUtil();
			}
		}
		return instance;
	}
	/**
	 * Only the current singleton frees its handle, so a repeated call, or a call on a replaced
	 * instance, returns without touching native code.
	 */
	public void destroyInstance(){
		if (instance != this) {
			return;
		}
		DestroyInstance(matrixInstance);
		matrixInstance = 0;
		instance =null;
	}
	//计算两点之间的距离
	private native int CalcutePointsDistance(int[] xa,int[] ya,int[]xb,int[] yb);
	/**
	 * Copies each point pair into four parallel int arrays for the native call. The loop runs over
	 * inP's size and reads scrP with the same index, so scrP must hold at least as many points or
	 * get throws IndexOutOfBoundsException. Extra scrP slots stay zero: with 2 inP points and 3
	 * scrP points, scrx[2] and scry[2] are 0.
	 */
	public int getPointsDistance(ArrayList<RobotPoint> inP,ArrayList<RobotPoint> scrP){
		int[] inx = new int[inP.size()];
		int[] iny = new int[inP.size()];
		int[] scrx = new int[scrP.size()];
		int[] scry = new int[scrP.size()];
		for (int i = 0; i < inP.size(); i++) {
			inx[i] = inP.get(i).getX();
			iny[i] = inP.get(i).getY();
			scrx[i] = scrP.get(i).getX();
			scry[i] =  scrP.get(i).getY();
		}
		// This native method takes no handle, so it works the same before and after
		// destroyInstance.
		return CalcutePointsDistance(inx, iny, scrx, scry);
	}
	//计算两点之间的距离
	private native int CalcuteLineDistance(int[] xa,int[] ya,int[]xb,int[] yb);
	
	
	private native void SetDeviceSize(long wh, int width, int height);
	
	private native long GetMatrixInstance();
	private native void DestroyInstance(long wh);
    private native void SetStandardOnePoint(long wh, double x, double y);
    private native void SetStandardTwoPoint(long wh, double x0, double y0, double x1, double y1);
    private native PointResult CorrectPoint(long wh, double x, double y, double t_x, double t_y, double offset_x, double offset_y, double offset_angle, double offset_zoom, int paper_position, int matrix_mode, int file_gp_id, int file_p_id);
    private native void CorrectPointToOneStandardPoint(long wh, int[] datas);
    private native void CorrectPointToTwoStandardPoint(long wh, int[] datas);
    private native MatrixInfo GetMatrixInfo(long wh, OriginalPosition leftPos, OriginalPosition rightPos, int paper_position);

    private native OffsetInfo CalcuteStandardPointOffset(long wh, OriginalPosition[] stdPoints);
    private native OffsetInfo CalcuteStandardTwoPointOffset(long wh, OriginalPosition[] stdPointsL, OriginalPosition[] stdPointsR);
    private native void SetCustomOffset(long wh, double offset_x, double offset_y, double offset_angle, double offset_zoom);

    public MatrixInfo getMatrixInfo(OriginalPosition left, OriginalPosition right, int pos) {
        return GetMatrixInfo(matrixInstance, left, right, pos);
    }

    public void setDeviceSize(int width, int height) {

        SetDeviceSize(matrixInstance, width, height);
    }

    public PointResult correctPoint(PositionInfo position, Integer paperPosition, Integer pageId, Integer domainLevel, Integer domainId) {

        // The left position supplies x and y, the right position supplies t_x and t_y, and the
        // offset info supplies the four offsets. The Integer arguments are unboxed positionally
        // into the last four int parameters, so a null in any of them throws NullPointerException
        // before the native call.
        return CorrectPoint(matrixInstance,
                position.getLeftPos().getX(), position.getLeftPos().getY(),
                position.getRightPos().getX(), position.getRightPos().getY(),
                position.getOffsetInfo().getOffset_x(), position.getOffsetInfo().getOffset_y(),
                position.getOffsetInfo().getOffset_angle(), position.getOffsetInfo().getOffset_zoom(),
                paperPosition, pageId, domainLevel, domainId);
    }

    public void setStandardOnePoint(double x, double y) {
        SetStandardOnePoint(matrixInstance, x, y);
    }

    public void setStandardTwoPoint(double x, double y, double width, double height) {
        // Skipped when the handle is zero, for example after destroyInstance, so nothing is set
        // and nothing fails.
        if (matrixInstance != 0) {
            SetStandardTwoPoint(matrixInstance, x, y, width, height);
        }

    }

    public OffsetInfo calcuteStandardPointOffset(List<OriginalPosition> positions) {
        // A null or empty list returns null without calling native code; toArray fills the
        // presized array, which then goes to the native side.
        if (positions != null && positions.size() > 0) {
            OriginalPosition[] inPostions = new OriginalPosition[positions.size()];
            return CalcuteStandardPointOffset(matrixInstance, positions.toArray(inPostions));
        }
        return null;
    }

    public OffsetInfo calcuteStandardTwoPointOffset(List<OriginalPosition> left, List<OriginalPosition> right) {
        // Both lists must be non-empty and the handle non-zero, otherwise the result is null. For
        // example, two left points with an empty right list give null.
        if (matrixInstance != 0) {
            OriginalPosition[] inLeft = null;
            OriginalPosition[] inRight = null;
            if (left != null && left.size() > 0) {
                inLeft = new OriginalPosition[left.size()];
            }
            if (right != null && right.size() > 0) {
                inRight = new OriginalPosition[right.size()];
            }
            if (inRight != null && inLeft != null) {
                return CalcuteStandardTwoPointOffset(matrixInstance, left.toArray(inLeft), right.toArray(inRight));
            }

        }
        return null;
    }

    public void setCustomOffset(OffsetInfo offset) {
        // A null offset is ignored, so the previously set custom offset stays in force.
        if (offset != null) {
            SetCustomOffset(matrixInstance, offset.getOffset_x(), offset.getOffset_y(), offset.getOffset_angle(), offset.getOffset_zoom());
        }
    }

    public int[] correctPointToOneStandardPoint(int x, int y, int height, int shaft){
        // The array order x, y, height, shaft is what the native side receives. The native call
        // returns nothing, so any correction is whatever it writes into this array. With a zero
        // handle the input values come back unchanged.
        int[] inData = new int[]{x, y, height, shaft};
        if (matrixInstance != 0) {
            CorrectPointToOneStandardPoint(matrixInstance, inData);
        }
        return inData;
    }
    public int[] correctPointToTwoStandardPoint(int x, int y, int height, int shaft){
        // Same contract as the one-point variant: the native call fills the same four-slot array
        // in place, and with a zero handle the inputs are returned as given.
        int[] inData = new int[]{x, y, height, shaft};
        if (matrixInstance != 0) {
            CorrectPointToTwoStandardPoint(matrixInstance, inData);
        }
        return inData;
    }
}
