/*
 * Plain data holder tying a network-provider tag to an inner port and a public IP and port, with
 * toString printing all four fields.
 */
package com.android.streamingengine.StreamManager;

public class ICEInfo {

    public enum ISP{
        UNICOM,
        MOBILE,
        TELECOM,
        ALL
    }

    public ISP isp;

    public int innerPort;
    public int publicPort;
    public String publicIp;

    /**
     * Leaves isp and publicIp null and both ports 0, so callers fill the public fields directly.
     */
    public ICEInfo() {
    }

    public ICEInfo(ISP isp, int innerPort, String publicIp, int publicPort) {
        this.isp = isp;
        this.innerPort = innerPort;
        this.publicIp = publicIp;
        this.publicPort = publicPort;
    }

    @Override
    public String toString() {
        return "ICEInfo{" +
                "isp='" + isp + '\'' +
                ", innerPort=" + innerPort +
                ", publicPort=" + publicPort +
                ", publicIp='" + publicIp + '\'' +
                '}';
    }
}
