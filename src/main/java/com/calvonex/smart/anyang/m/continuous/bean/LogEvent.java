/*
 * Wraps one text message so the services can post it on EventBus as a log event.
 */
package com.calvonex.smart.anyang.m.continuous.bean;

public class LogEvent {
    private String logMsg;

    public LogEvent(String logMsg) {
        this.logMsg = logMsg;
    }

    public String getLogMsg() {
        return logMsg;
    }

    public void setLogMsg(String logMsg) {
        this.logMsg = logMsg;
    }
}
