/*
 * Event wrapper that LocationService posts on EventBus after parsing a type "1" server message
 * into a ReceiveMapInfoBean.
 */
package com.calvonex.smart.anyang.m.continuous.tcp.bean;

/**
 * Desp:  成功接收到地图信息
 */
public class ReceiveMapInfoEvent {
    private ReceiveMapInfoBean item;

    public ReceiveMapInfoEvent(ReceiveMapInfoBean item) {
        this.item = item;
    }

    public ReceiveMapInfoBean getItem() {
        return item;
    }

    public void setItem(ReceiveMapInfoBean item) {
        this.item = item;
    }
}
