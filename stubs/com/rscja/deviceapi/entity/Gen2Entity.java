package com.rscja.deviceapi.entity;

/**
 * Stand-in for the UHF SDK's Gen2 settings of a reader: the query session (0-3) and target (0 A, 1 B).
 */
public class Gen2Entity {
    private int querySession;
    private int queryTarget;

    public int getQuerySession() {
        return querySession;
    }

    public void setQuerySession(int querySession) {
        this.querySession = querySession;
    }

    public int getQueryTarget() {
        return queryTarget;
    }

    public void setQueryTarget(int queryTarget) {
        this.queryTarget = queryTarget;
    }
}
