/*
 * Keeps a TCP connection to a push server on a background thread and hands each pushed message to
 * subclass hooks. onStartCommand reads the server IP, device number and optional port from the
 * intent, starts a PushThread and registers a local receiver. A broadcast that changes any of
 * these values closes the current connection and starts a new thread. The thread decodes each read
 * as GB2312, parses it into PushBean objects and dispatches on type: "send_msg" goes to dealPush,
 * "bind" goes to bindDevice, and "heart" is answered with "on_line".
 */
package com.calvonex.zwf.hdpush;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calvonex.zwf.hdpush.common.Intents.Action;
import com.calvonex.zwf.hdpush.common.Intents.Extra;
import com.calvonex.zwf.hdpush.entity.PushBean;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送功能基类
 */
public abstract class BasePushService extends Service {
    /**
     * Only the most recently started thread; startPush replaces it, and stopPush closes its
     * socket.
     */
    private PushThread pushThread;
    private String deviceNo , serverIp , serverPort;
    /**
     * Keyed by the setting values themselves, such as "8282", not by their names. It is
     * synchronized because the main thread writes it while the push thread reads it. A false entry
     * stops a read loop only at its next check, after a read returns.
     */
    private Map<String,Boolean> flags = Collections.synchronizedMap(new HashMap<String,Boolean>());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            // The IP and device number are both required; without them only a toast is shown and
            // no connection starts.
            if(intent.hasExtra(Extra.SERVER_IP) && intent.hasExtra(Extra.DEVICE_NO)){
                serverIp = intent.getExtras().getString(Extra.SERVER_IP);
                deviceNo = intent.getExtras().getString(Extra.DEVICE_NO);
                if(intent.hasExtra(Extra.SERVER_PORT)){
                    serverPort = intent.getExtras().getString(Extra.SERVER_PORT);
                }else {
                    // Default used when the caller gives no port; kept as a string because the
                    // thread parses it only when connecting.
                    serverPort = "8282";
                }
                // Starts the connection before the receiver is registered, so change broadcasts
                // always find a thread to replace.
                startPush();
                registerReceiver();
            }else{
                Toast.makeText(this,"请传入设备号及推送服务器IP",Toast.LENGTH_SHORT).show();
            }
        }
        // The service returns the superclass's start mode rather than choosing its own.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first keeps a late broadcast from starting a new thread after teardown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        flags.put(deviceNo , false);
        flags.put(serverIp , false);
        // Closing the socket unblocks the pending read, so the thread ends through its catch
        // block.
        stopPush();
    }

    /**
     * 注册广播接收器: 只收本应用经 LocalBroadcastManager 发出的广播
     */

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action.CHANGE_DEVICE_NO);
        filter.addAction(Action.CHANGE_SERVER_IP);
        filter.addAction(Action.CHANGE_SERVER_PORT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver , filter);
    }

    /**
     * 广播接收器
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each case clears the flag for the old value, stores the new one and restarts;
            // startPush closes the old socket first.
            switch (intent.getAction()) {
                case Action.CHANGE_DEVICE_NO: //设备号改变
                    flags.put(deviceNo , false);
                    deviceNo = intent.getStringExtra(Extra.DEVICE_NO);
                    startPush();
                    break;
                case Action.CHANGE_SERVER_IP: //服务器地址ip改变
                    flags.put(serverIp ,false);
                    serverIp = intent.getStringExtra(Extra.SERVER_IP);
                    startPush();
                    break;
                case Action.CHANGE_SERVER_PORT:// 服务器端口改变
                    flags.put(serverPort ,false);
                    serverPort = intent.getStringExtra(Extra.SERVER_PORT);
                    startPush();
                    break;
            }
        }
    };

    private class PushThread extends Thread{
        private String serverIp ;
        private String deviceNo ;
        private String serverPort ;
        // Each thread has its own connection, made unconnected here so that it can be closed at once.
        private final Socket client = new Socket();

        public void setServerIp(String serverIp){
            this.serverIp = serverIp;
        }
        public void setDeviceNo(String deviceNo){
            this.deviceNo = deviceNo;
        }
        public String getServerIp(){
            return serverIp;
        }
        public String getDeviceNo(){
            return deviceNo;
        }

        public String getServerPort() {
            return serverPort;
        }

        public void setServerPort(String serverPort) {
            this.serverPort = serverPort;
        }

        @Override
        public void run() {
            // Marks this thread's values true before connecting, which also re-enables a key that
            // an earlier change had cleared.
            flags.put(getServerIp(), true);
            flags.put(getDeviceNo(),true);
            flags.put(getServerPort(),true);
            try {
                // Integer.valueOf throws NumberFormatException for a non-numeric port, and the
                // catch below ends the thread; no connect timeout is set.
                client.connect(new InetSocketAddress(getServerIp(), Integer.valueOf(getServerPort())));
                // 设置死循环不停的接收服务器的推送消息
                DataInputStream reader = new DataInputStream(client.getInputStream());
                // Each read is parsed on its own, so a message longer than 10000 bytes or split
                // across reads is parsed in pieces.
                byte[] buffer = new byte[10000];
                while (flags.get(getDeviceNo()) && flags.get(getServerIp()) && flags.get(getServerPort())) {
                    int length = reader.read(buffer);
                    if (length < 0) {
                        break; // 服务器关闭了连接
                    }
                    if (length > 0) {
                        // Decodes only the bytes read in this call, using GB2312.
                        String msg = new String(buffer, 0, length, "gb2312");
                        if(!TextUtils.isEmpty(msg)){
                            List<PushBean> list = formatMsg(msg);
                            for (PushBean bean:list){
                                switch (bean.getType()) {
                                    case "send_msg":
                                        dealPush(bean.getSend_type(),bean.getSend_content());
                                        break;
                                    case "bind":
                                        bindDevice(bean.getClient_id(),getDeviceNo());
                                        break;
                                    case "heart":
                                        sendMsg("on_line");
                                        break;
                                }
                            }
                        }
                    }
                }
            } catch (IOException | NumberFormatException e) {
                // Any I/O error, including the one caused by stopPush closing the socket, ends the
                // thread; nothing here reconnects.
                e.printStackTrace();
            }
        }

        private List<PushBean> formatMsg(String msg){
            // 去除HTML标记后将连续的JSON对象拼成JSON数组，再转化为bean对象
            String input = Html.fromHtml(msg).toString();
            Log.i("PUSH_SERVICE" , input);
            // Example: {"a":1}{"b":2} becomes {"a":1},{"b":2}, and dropping the last character
            // gives [{"a":1},{"b":2}]; Math.max turns empty input into [].
            input = input.replace("}", "},");
            input = "[" + input.substring(0, Math.max(input.length() - 1, 0)) + "]";
            return json2List(input) ;
        }

        /**
         * 向服务器发送消息
         *
         * @param msg
         */
        private void sendMsg(String msg) {
            try {
                // Wraps the socket stream in new writers on each call; println appends a line
                // separator, and the autoflush PrintWriter sends it at once.
                OutputStreamWriter osw = new OutputStreamWriter(client.getOutputStream());
                BufferedWriter bw = new BufferedWriter(osw);
                PrintWriter out = new PrintWriter(bw, true);
                out.println(msg);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private void startPush() {
        // Closes any previous connection first, so only the newest thread holds an open socket.
        stopPush();
        pushThread = new PushThread();
        // The values are copied into the thread, so later field changes do not affect the running
        // thread.
        pushThread.setDeviceNo(deviceNo);
        pushThread.setServerIp(serverIp);
        pushThread.setServerPort(serverPort);
        pushThread.start();
    }

    /**
     * 关闭当前的推送连接,它的线程随之结束
     */
    private void stopPush() {
        try {
            if (pushThread != null) {
                // Closing from this thread makes a blocked read or connect in the push thread
                // throw an IOException.
                pushThread.client.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private List<PushBean> json2List(String msg){
        List<PushBean> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(msg);
            for (int index = 0 ; index<array.length() ; index++){
                JSONObject object = array.getJSONObject(index);
                PushBean bean = new PushBean();
                // getString throws if any of the four keys is missing; the catch then returns the
                // beans parsed before the failing object.
                bean.setClient_id(object.getString("client_id"));
                bean.setType(object.getString("type"));
                bean.setSend_type(object.getString("send_type"));
                bean.setSend_content(object.getString("send_content"));
                list.add(bean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 绑定设备用于推送到特定设备
     * @param bindCode 服务器返回的用于绑定设备的绑定号
     * @param bindDevice 需要绑定的设备号
     */
    public abstract void bindDevice(String bindCode,String bindDevice);

    /**
     * 处理服务器推送
     * @param type 推送的类型
     * @param content 推送的内容
     */
    public abstract void dealPush(String type,String content);
}
