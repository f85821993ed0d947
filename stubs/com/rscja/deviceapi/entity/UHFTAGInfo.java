package com.rscja.deviceapi.entity;

/**
 * Stand-in for the UHF SDK's tag read by an inventory: EPC, and TID, user data and RSSI when the
 * reader's settings include them (else null).
 */
public class UHFTAGInfo {
    private final String epc;
    private final String tid;
    private final String user;
    private final String rssi;

    public UHFTAGInfo(String epc, String tid, String user, String rssi) {
        this.epc = epc;
        this.tid = tid;
        this.user = user;
        this.rssi = rssi;
    }

    public String getEPC() {
        return epc;
    }

    public String getTid() {
        return tid;
    }

    public String getUser() {
        return user;
    }

    public String getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "EPC=" + epc + " TID=" + tid + " USER=" + user + " RSSI=" + rssi;
    }
}
