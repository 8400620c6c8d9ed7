/*
 * Event wrapper that LocationService posts on EventBus after parsing a type "2" server message
 * into a ReceiveLocationBean.
 */
package com.calvonex.smart.anyang.m.continuous.tcp.bean;

/**
 * Desp:成功接收到位置信息
 */
public class ReceiveLocationEvent {
    private ReceiveLocationBean bean;

    public ReceiveLocationEvent(ReceiveLocationBean bean) {
        this.bean = bean;
    }

    public ReceiveLocationBean getBean() {
        return bean;
    }

    public void setBean(ReceiveLocationBean bean) {
        this.bean = bean;
    }
}
