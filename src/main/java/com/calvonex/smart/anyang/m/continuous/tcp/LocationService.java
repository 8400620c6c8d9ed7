/*
 * Bound Android service that keeps one TCP connection to a location server, uploads beacon
 * readings over it, and turns the server's replies into EventBus events. Binding and modifyIP set
 * the address and call startTcpThread, which closes the old socket, makes a new one and starts a
 * ReceiveThread that connects and reads a stream of JSON messages. Uploads and map requests write
 * from short-lived threads through whatever socket client currently holds. A receive thread that
 * fails on its own sets threadError, and the next sendBleList call reconnects. onDestroy stops the
 * loop and closes the socket.
 */
package com.calvonex.smart.anyang.m.continuous.tcp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.calvonex.smart.anyang.m.app.App;
import com.calvonex.smart.anyang.m.continuous.bean.LogEvent;
import com.calvonex.smart.anyang.m.continuous.tcp.bean.ReceiveLocationBean;
import com.calvonex.smart.anyang.m.continuous.tcp.bean.ReceiveLocationEvent;
import com.calvonex.smart.anyang.m.continuous.tcp.bean.ReceiveMapInfoBean;
import com.calvonex.smart.anyang.m.continuous.tcp.bean.ReceiveMapInfoEvent;
import com.calvonex.smart.anyang.m.continuous.tcp.bean.UpdateBean;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service {
    /**
     * The current connection, replaced by each startTcpThread; every send writes to whichever
     * socket this holds at that moment.
     */
    private Socket client;
    private final static String TAG = "MyService";
    private String ip;//服务器IP
    private boolean isRunning = true;
    /**
     * Set by a ReceiveThread that failed while its socket was still open; read and reset by
     * sendBleList.
     */
    private volatile boolean threadError = false;//线程是否异常

    private int x = 200;
    private int y = 300;

    /**
     * Sets the new address first and then opens a new connection. The old connection is closed,
     * so the old ReceiveThread leaves its loop at once.
     */
    public void modifyIP(String ip) {
        this.ip = ip;
        Log.i(TAG, "修改ip:" + ip);
        startTcpThread();
    }

    /**
     * A failed receive thread is restarted here before the upload, and a null or empty list sends
     * nothing, which also keeps UpdateBean.transform away from an empty list. The write runs on
     * its own thread so the caller never blocks on socket I/O.
     */
    public void sendBleList(final List<Beacon> bleList) {
        if (threadError) {
            threadError = false;
            startTcpThread();
        }
        if (bleList != null && bleList.size() > 0) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Writers are made fresh for each send around the current client stream;
                        // with autoflush on, println sends one newline-ended line.
                        OutputStreamWriter osw = new OutputStreamWriter(client.getOutputStream());
                        BufferedWriter bw = new BufferedWriter(osw);
                        PrintWriter pw = new PrintWriter(bw, true);
                        pw.println(buildUploadLine(bleList));
                        pw.flush();
                    } catch (Exception e) {
                        Log.e(TAG, "上传error" + e.getMessage());
                        EventBus.getDefault().post(new LogEvent("上传点位异常" + e.getMessage()));
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * The server's answer comes back on the receive thread as a type "1" message and is posted as
     * a ReceiveMapInfoEvent.
     */
    public void sendRequestMapInfo() {
        new Thread() {
            @Override
            public void run() {
                try {
                    OutputStreamWriter osw = new OutputStreamWriter(client.getOutputStream());
                    BufferedWriter bw = new BufferedWriter(osw);
                    PrintWriter pw = new PrintWriter(bw, true);
                    pw.println("getMapidFloorStatus");
                    pw.flush();
                } catch (Exception e) {
                    Log.e(TAG, "地图信息请求error" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Handed to binding clients; its getService gives them this instance so they can call
     * modifyIP, sendBleList and sendRequestMapInfo directly.
     */
    private final IBinder localBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // The server address comes from the binding intent's "ip" extra, and binding then opens
        // the first connection.
        ip = intent.getStringExtra("ip");
        Log.i(TAG, "创建ip:" + ip);
        startTcpThread();
        return localBinder;
    }

    /**
     * Closes the old connection and makes the new one here, unconnected, so that it can be closed
     * before its thread has connected it.
     */
    private void startTcpThread() {
        closeClient();
        client = new Socket();
        // The ReceiveThread must be built after client is assigned, because its mClient field
        // copies client when the thread object is created.
        ReceiveThread thread = new ReceiveThread();
        thread.setIp(ip);
        thread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receive loop checks this flag between reads; closing the connection ends a blocking
        // read at once.
        this.isRunning = false;
        closeClient();
    }

    /**
     * A failed close only prints a stack trace; the field keeps pointing at the closed socket
     * until the next startTcpThread replaces it.
     */
    private void closeClient() {
        try {
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收服务器反馈线程
     */
    private class ReceiveThread extends Thread {
        private String mIp;
        // The connection startTcpThread made for this thread; the field moves on to the next one.
        private final Socket mClient = client;

        public void setIp(String ip) {
            this.mIp = ip;
        }

        @Override
        public void run() {
            try {
                // Connects on this thread to port 50006 of the given address; a failure to connect
                // lands in the catch below.
                mClient.connect(new InetSocketAddress(mIp, 50006));
                String msg;
                // The server sends gb2312 JSON objects one after another with nothing between
                // them, so a read may hold part of one or several; the reader takes them one by one.
                JsonReader reader = new JsonReader(new InputStreamReader(mClient.getInputStream(), "gb2312"));
                reader.setLenient(true);
                EventBus.getDefault().post(new LogEvent("socket连接成功" + " " + " ip=" + mIp));
                // The loop ends after the current message once the service is destroyed or
                // modifyIP has switched to another address.
                while (isRunning && TextUtils.equals(mIp, ip)) {//ip没有改变时
                    // At end of stream the lenient reader reports END_DOCUMENT instead of
                    // throwing, so turning it into an EOFException routes a server hang-up through
                    // the error path.
                    if (reader.peek() == JsonToken.END_DOCUMENT) {
                        throw new EOFException("服务器关闭了连接");
                    }
                    // Reads exactly one complete JSON value and serialises it again, so msg holds
                    // a single message even when several arrived in one read.
                    msg = new Gson().getAdapter(JsonElement.class).read(reader).toString();
                    if (!TextUtils.isEmpty(msg)) {
                        Log.e(TAG, "接收" + msg);
                        // A value that is not a JSON object makes JSONObject throw a
                        // JSONException, which ends this thread. Only a string "type" of "1" or
                        // "2" is handled, and other messages are skipped.
                        JSONObject object = new JSONObject(msg);
                        String  type = (String) object.opt("type");
                        if (TextUtils.equals(type, "1")) {
                           //说明是地图信息
                            onReceiveMapInfo(msg);
                        } else if (TextUtils.equals(type, "2")) {
                            //说明是坐标信息
                            onReceiveLocation(msg);
                        }
                    }
                }
                Log.e(TAG, "线程结束");
            } catch (IOException | NumberFormatException | JSONException e) {
                e.printStackTrace();
                //当线程有异常的时候,下一个beacon发送到service的时候 重新创建线程
                EventBus.getDefault().post(new LogEvent("socket连接异常" + " " + " ip=" + mIp));
                // This flag makes the next sendBleList call start a new ReceiveThread. A connection
                // closed here on purpose (new address, re-bind, destroy) is no error.
                threadError = !mClient.isClosed();
            }
        }

        private void onReceiveLocation(String msg) {
            // Parse failures are reported as log events and do not end the receive loop.
            try {
                Gson gson = new Gson();
                ReceiveLocationBean item = gson.fromJson(msg, ReceiveLocationBean.class);
                EventBus.getDefault().post(new ReceiveLocationEvent(item));
                EventBus.getDefault().post(new LogEvent("收到位置:" + item.getLocX() + " " + item.getLocY()));
            } catch (Exception e) {
                EventBus.getDefault().post(new LogEvent("收到位置错误:" + e.getMessage()));
            }
        }

        private void onReceiveMapInfo(String str) {
            // Map-info parse failures are only written to logcat, and the receive loop goes on.
            try {
                Gson gson = new Gson();
                ReceiveMapInfoBean item = gson.fromJson(str, ReceiveMapInfoBean.class);
                EventBus.getDefault().post(new ReceiveMapInfoEvent(item));
            } catch (Exception e) {
                Log.e(TAG, "Gson解析Error:" + e.getMessage());
            }
        }
    }

    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }


    /**
     * Each beacon becomes one reading of its id2 as an int and its RSSI, tagged with this device's
     * ANDROID_ID. transform is called three times, for the log event, logcat and the return value,
     * and gives the same text each time.
     */
    private String buildUploadLine(List<Beacon> bleList) {
        List<UpdateBean.UpdateBleBean> dataList = new ArrayList<>();
        for (Beacon beacon : bleList) {
            dataList.add(new UpdateBean.UpdateBleBean(beacon.getId2().toInt(), beacon.getRssi()));
        }
        UpdateBean bean = new UpdateBean(dataList, getDeviceId(App.instance));
        EventBus.getDefault().post(new LogEvent("上传信息" + bean.transform()));
        Log.d(TAG, "上传:" + bean.transform());
        return bean.transform();
    }


    /**
     * 获取设备标识ID (android_id)
     */
    private String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
