/*
 * Mutable summary of one offline upload: how many blocks it holds, the first block's number, the
 * byte length of each block and a usage value. All four are plain ints with no checks, and
 * toString prints them for logging.
 */
package cn.renrador.pen.model.matrix;

/**
 * 离线信息
 */
public class MatrixOfflineInfo {

    /** 本次上传块个数 */
    private int blockCount;

    /** 第一块的块号 */
    private int firstBlockNum;

    /** 每块的字节长度 */
    private int dataLen;
    /** 是否使用 */
    private int dataUse;

    public int getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public int getFirstBlockNum() {
        return firstBlockNum;
    }

    public void setFirstBlockNum(int firstBlockNum) {
        this.firstBlockNum = firstBlockNum;
    }

    public int getDataLen() {
        return dataLen;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    /**
     * dataUse is an int, not a boolean, and nothing here defines which values mean used.
     */
    public int getDataUse() {
        return dataUse;
    }

    public void setDataUse(int dataUse) {
        this.dataUse = dataUse;
    }

    @Override
    public String toString() {
        return "MatrixOfflineInfo{" +
                "blockCount=" + blockCount +
                ", firstBlockNum=" + firstBlockNum +
                ", dataLen=" + dataLen +
                ", dataUse=" + dataUse +
                '}';
    }
}
