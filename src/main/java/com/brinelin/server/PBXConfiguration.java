/*
 * A plain holder with get/set pairs, no checks and no defaults beyond Java's own: strings start
 * null and the port starts at 0.
 */
package com.brinelin.server;

//--------------------------------------
// Connection parameters of one Asterisk server, filled by PBXConnection
//--------------------------------------
public class PBXConfiguration {

    private String url;
    private String ip;
    private String PBXAPIUserName;
    private String PBXAPIPassword;
    /**
     * Any int is accepted, and 0 remains if setPort is never called.
     */
    private int port;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPBXAPIUserName() {
        return PBXAPIUserName;
    }

    public void setPBXAPIUserName(String PBXAPIUserName) {
        this.PBXAPIUserName = PBXAPIUserName;
    }

    public String getPBXAPIPassword() {
        return PBXAPIPassword;
    }

    public void setPBXAPIPassword(String PBXAPIPassword) {
        this.PBXAPIPassword = PBXAPIPassword;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
