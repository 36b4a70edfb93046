/*
 * Groups the strokes of one page: a page number, a creation time, the text field nextBlock and an
 * ordered list of TrailsEntity strokes, each holding its points.
 */
package cn.renrador.model.entity.note;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页的笔迹块; nextBlock holds the paper (lattice) type as text
 */
public class BlockEntity {
    private long pageNumber;
    private String nextBlock;
    private long createTime;
    /**
     * getTrails returns this list itself, not a copy, so changes made through it show here.
     * addTrail keeps strokes in the order they arrive.
     */
    private final List<TrailsEntity> trails = new ArrayList<>();

    public long getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(long pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getNextBlock() {
        return nextBlock;
    }

    public void setNextBlock(String nextBlock) {
        this.nextBlock = nextBlock;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void addTrail(TrailsEntity trail) {
        trails.add(trail);
    }

    public List<TrailsEntity> getTrails() {
        return trails;
    }
}
