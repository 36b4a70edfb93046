/*
 * One stroke as an ordered list of PointEntity. addTrail appends a point and getTrails returns the
 * list itself.
 */
package cn.renrador.model.entity.note;

import java.util.ArrayList;
import java.util.List;

/**
 * 一笔笔迹
 */
public class TrailsEntity {
    private final List<PointEntity> trails = new ArrayList<>();

    public void addTrail(PointEntity point) {
        trails.add(point);
    }

    public List<PointEntity> getTrails() {
        return trails;
    }
}
