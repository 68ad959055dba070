/*
 * Stand-in for the platform's field tip: how a hover or click tip next to a field looks and what
 * it shows (a text, or a bill form such as "epa_personinfo" when the type is "bill").
 */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements Serializable {
    private static final long serialVersionUID = 1L;
    private LocaleString title;
    private String triggerType;
    private Boolean showIcon;
    private String place;
    private String billno;
    private String type;

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setShowIcon(Boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
