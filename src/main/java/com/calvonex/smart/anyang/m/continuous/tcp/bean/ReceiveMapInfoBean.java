/*
 * Holds pairs of map id and floor number, both kept as strings; getData returns the list itself,
 * which is null if it was never set.
 */
package com.calvonex.smart.anyang.m.continuous.tcp.bean;

import java.util.List;

/**
 * Desp: 定位服务器发来的地图信息(type "1"): 每个地图id对应的楼层
 */
public class ReceiveMapInfoBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String mapId;
        private String floorNum;

        public String getMapId() {
            return mapId;
        }

        public String getFloorNum() {
            return floorNum;
        }
    }
}
