/*
 * Mutable record for one block of offline note data: its number, a byte-sized data length, the
 * block size, an expected checksum, a separately stored current checksum and a date. Each field is
 * set on its own through a setter, and nothing here compares the two checksums or ties dataLen to
 * blockLen.
 */
package cn.renrador.pen.model.matrix;

import cn.renrador.utils.TimeUtil;

import java.util.Date;

/**
 * 离线笔记块信息
 */
public class MatrixBlockInfo {

    /**
     * 块号
     */
    private int blockNum;

    /**
     * A byte holds -128 to 127, so a length above 127 cast into it reads back negative through
     * getDataLen.
     */
    private byte dataLen;

    /**
     * 块大小
     */
    private int blockLen;

    /**
     * 校验和
     */
    private int checksum;

    /**
     * 当前校验和
     */
    private int currChecksum;

    public int getBlockNum() {
        return blockNum;
    }

    public void setBlockNum(int blockNum) {
        this.blockNum = blockNum;
    }

    public byte getDataLen() {
        return dataLen;
    }

    public void setDataLen(byte dataLen) {
        this.dataLen = dataLen;
    }

    public int getBlockLen() {
        return blockLen;
    }

    public void setBlockLen(int blockLen) {
        this.blockLen = blockLen;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public int getCurrChecksum() {
        return currChecksum;
    }

    public void setCurrChecksum(int currChecksum) {
        this.currChecksum = currChecksum;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    private Date date;

    /**
     * currChecksum is not printed, and the date is formatted by TimeUtil.date2String.
     */
    @Override
    public String toString() {
        return "MatrixBlockInfo{" +
                "blockNum=" + blockNum +
                ", dataLen=" + dataLen +
                ", blockLen=" + blockLen +
                ", checksum=" + checksum +
                ", date=" + TimeUtil.date2String(date) +

                '}';
    }
}
