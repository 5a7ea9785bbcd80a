/*
 * Is one item of a POST or PUT body, bound from a JSON object with deviceId and ingestStream keys.
 */
package com.alnelix.srsagent.model;

/**
 * 流地址信息: 设备id及其拉流地址
 */
public class StreamInfo {

    private String deviceId;

    private String ingestStream;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getIngestStream() {
        return ingestStream;
    }

    public void setIngestStream(String ingestStream) {
        this.ingestStream = ingestStream;
    }
}
