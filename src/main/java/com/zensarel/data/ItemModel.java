/*
 * Mutable holder filled through setters after default construction; each field stays null until
 * set, and only amount and slot number can be read back.
 */
package com.zensarel.data;

/**
 * One item of the DRB item list.
 */
public class ItemModel {

    private String amount;
    private String itemName;
    private String itemType;
    private String slotNumber;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(String slotNumber) {
        this.slotNumber = slotNumber;
    }
}
