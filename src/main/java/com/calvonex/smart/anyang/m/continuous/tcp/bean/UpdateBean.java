/*
 * Holds the beacon readings and terminal ID for one upload, and turns them into the
 * semicolon-separated text line that LocationService writes to the server. Each reading is a minor
 * and RSSI pair joined by a comma.
 */
package com.calvonex.smart.anyang.m.continuous.tcp.bean;

import java.util.List;

/**
 * Desp:上传点位信息
 */
public class UpdateBean {
    private List<UpdateBleBean> mBleList;
    private String mTerminalId;

    public UpdateBean(List<UpdateBleBean> bleList, String terminalId) {
        this.mBleList = bleList;
        this.mTerminalId = terminalId;
    }

    public List<UpdateBleBean> getBleList() {
        return mBleList;
    }

    public void setBleList(List<UpdateBleBean> bleList) {
        this.mBleList = bleList;
    }

    public String getTerminalId() {
        return mTerminalId;
    }

    public void setTerminalId(String terminalId) {
        this.mTerminalId = terminalId;
    }


    /**
     * 封装一个上传的信号
     */
    public static class UpdateBleBean {
        private int minor;
        private int rssi;

        public UpdateBleBean(int minor, int rssi) {
            this.minor = minor;
            this.rssi = rssi;
        }

        public int getMinor() {
            return minor;
        }

        public void setMinor(int minor) {
            this.minor = minor;
        }

        public int getRssi() {
            return rssi;
        }

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }
    }

    //只要上传的字符串
    public String transform() {
        StringBuilder sb = new StringBuilder();
        for (UpdateBleBean updateBleBean : mBleList) {
            sb.append(updateBleBean.getMinor()).append(",").append(updateBleBean.getRssi()).append(";");
        }
        // Drops the trailing ';' so the terminal ID follows after exactly one separator. For
        // example, readings (101,-70) and (102,-65) with ID dev give "101,-70;102,-65;dev". With
        // an empty list the length is 0 and deleteCharAt(-1) throws
        // StringIndexOutOfBoundsException, so callers must pass at least one reading.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(";").append(mTerminalId);
        return sb.toString();
    }
}
