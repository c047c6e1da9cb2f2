/*
 * Plain holder for one extra order row, tagged with where it came from: local entry or server.
 */
package com.garvobex.scan;

public class ExtraOrderRecord {

    public static final String SOURCE_LOCAL = "local";
    public static final String SOURCE_SERVER = "server";

    private long id;
    private String orderNo;
    private String returnDesc;
    private String inputTime;
    /**
     * Defaults to local, so a record built in code without a source counts as local.
     */
    private String source = SOURCE_LOCAL;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getReturnDesc() {
        return returnDesc;
    }

    public void setReturnDesc(String returnDesc) {
        this.returnDesc = returnDesc;
    }

    public String getInputTime() {
        return inputTime;
    }

    public void setInputTime(String inputTime) {
        this.inputTime = inputTime;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        // Null or empty input falls back to local, so the source is never null after this setter.
        this.source = source == null || source.length() == 0 ? SOURCE_LOCAL : source;
    }

    public boolean isServerSource() {
        // Exact, case-sensitive match; any other value counts as not from the server.
        return SOURCE_SERVER.equals(source);
    }
}
