/*
 * Where the last formulation record of an evaluation object left it: still in formulation
 * (process) or already formulated and distributed (distri).
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 待制定对象流转记录
 */
public class ToBeFormulateActRecordBO {

    private boolean process;

    private boolean distri;

    public boolean isProcess() {
        return process;
    }

    public void setProcess(boolean process) {
        this.process = process;
    }

    public boolean isDistri() {
        return distri;
    }

    public void setDistri(boolean distri) {
        this.distri = distri;
    }
}
