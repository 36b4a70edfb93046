/*
 * Wraps one native object from the RobotPoint_lib library as a lazily created, process-wide
 * singleton and forwards page decoding and unit conversion to it. Every public call passes the
 * stored handle as the first native argument. getInstance builds the handle in the constructor
 * through CreateInstance and switches it to Rbt A5 parsing before publishing it. After
 * destroyInstance the handle is zero, and a kept reference still passes that zero to native code.
 */
package cn.renrador.pen.utils;

import android.util.Pair;

import cn.renrador.pen.model.dmpen.DMPenPagePointData;
import cn.renrador.pen.model.dmpen.DMpenPageLogic;
import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.dmpen.DMpenValueUnits;
import cn.renrador.pen.model.matrix.MatrixDecodeType;

public class DotMatrixPenCalcUtil {
    /**
     * Volatile, so the double-checked locking in getInstance never hands another thread a
     * reference before construction and the parsing-mode call have finished.
     */
    private static volatile DotMatrixPenCalcUtil instance = null;
    /**
     * Native handle from CreateInstance, or zero after destroyInstance.
     */
    private long matrixInstance = 0;

    private DotMatrixPenCalcUtil() {
        matrixInstance = CreateInstance();
    }
    public static DotMatrixPenCalcUtil getInstance(){
        if (instance == null) {
            synchronized (DotMatrixPenCalcUtil.class) {
                if (instance == null) {
                    DotMatrixPenCalcUtil util = new DotMatrixPenCalcUtil();
                    // This runs before the assignment to instance, so no caller can see the
                    // singleton in the default parsing mode.
                    util.setParseRbtA5(true); //使用Rbt算法
                    instance = util;
                }
            }
        }
        return instance;
    }
    /**
     * Frees the native object and drops the singleton, so the next getInstance builds a new native
     * object. A second call, or one on an older instance, returns at once because it is no longer
     * the singleton.
     */
    public void destroyInstance(){
        if (instance != this) {
            return;
        }
        ReleaseInstance(matrixInstance);
        matrixInstance = 0;
        instance =null;
    }

    static {
        // Runs at class initialisation, before the constructor's CreateInstance call can be made.
        System.loadLibrary("RobotPoint_lib");
    }
    private native long CreateInstance();
    private native void ReleaseInstance(long instance);
    private native DMPenPagePointData ParseMatrixPage(long instance, double x, double y, DMpenPageLogic pageLogic, MatrixDecodeType decodeType);
    private native DMPenPagePointData ParseMatrixCustomPage(long instance, double x, double y, DMpenPagesInfo pagesInfo);
    private native double[] ConvertPointUnits(long instance, double x, double y, MatrixDecodeType decodeType, DMpenValueUnits fromUnit, DMpenValueUnits toUnit);
    private native void SetParseRbtA5(long instance, boolean isRbtA5);

    public void setParseRbtA5(boolean isRbtA5){
        SetParseRbtA5(matrixInstance, isRbtA5);
    }
    public DMPenPagePointData parseMatrixPage(double x, double y, DMpenPageLogic pageLogic, MatrixDecodeType decodeType){
        return ParseMatrixPage(matrixInstance, x,y,pageLogic,decodeType);
    }
    public DMPenPagePointData parseMatrixCustomPage(double x, double y, DMpenPagesInfo pagesInfo){
        return ParseMatrixCustomPage(matrixInstance, x,y,pagesInfo);
    }
    public Pair<Double , Double> convertPointUnits(double xSrc, double ySrc, MatrixDecodeType decodeType, DMpenValueUnits fromUnit, DMpenValueUnits toUnit){
        // The native result carries the converted x at index 0 and y at index 1; an array shorter
        // than two throws ArrayIndexOutOfBoundsException when the pair is built.
        double[] outds = ConvertPointUnits(matrixInstance, xSrc, ySrc, decodeType, fromUnit, toUnit);
        return new Pair<>(outds[0], outds[1]);
    }
}
