/*
 * Only getters are declared and nothing in the class assigns mapId, locX or locY, so each reads 0
 * unless it is set from outside.
 */
package com.calvonex.smart.anyang.m.continuous.tcp.bean;

/**
 * Desp: 定位服务器发来的位置(type "2"): 地图id与坐标
 */
public class ReceiveLocationBean {
    private int mapId;
    private double locX;
    private double locY;

    public int getMapId() {
        return mapId;
    }

    public double getLocX() {
        return locX;
    }

    public double getLocY() {
        return locY;
    }
}
