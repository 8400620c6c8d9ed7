package com.calvonex.zwf.hdpush.entity;

/** One JSON object from the push server: type is bind / heart / send_msg. */
public class PushBean {
    private String client_id;
    private String type;
    private String send_type;
    private String send_content;

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSend_type() {
        return send_type;
    }

    public void setSend_type(String send_type) {
        this.send_type = send_type;
    }

    public String getSend_content() {
        return send_content;
    }

    public void setSend_content(String send_content) {
        this.send_content = send_content;
    }
}
