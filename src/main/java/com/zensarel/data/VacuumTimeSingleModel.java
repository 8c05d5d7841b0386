/*
 * Mutable row model for the vacuum time list: the plan name, prepaid code and slot number are kept
 * as text, and a flag records whether the row is chosen on screen.
 */
package com.zensarel.data;

/**
 * One vacuum plan of the customer, as a row of the vacuum time list.
 */
public class VacuumTimeSingleModel {

    private String planName;
    /**
     * Defaults to false, so a new row starts unselected until setSelected(true) is called.
     */
    private boolean selected;
    private String prepaidCode;
    private String slotNumber;

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPrepaidCode() {
        return prepaidCode;
    }

    public void setPrepaidCode(String prepaidCode) {
        this.prepaidCode = prepaidCode;
    }

    public String getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(String slotNumber) {
        this.slotNumber = slotNumber;
    }
}
