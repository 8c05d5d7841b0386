/*
 * Describes one purchasable package and carries it between screens as a Parcelable. Most fields
 * are fixed at construction; only amount and the selected flag can change afterwards, so a list
 * can mark the package the user picked. writeToParcel and the Parcel constructor use the same
 * field order, with the boolean sent as a byte.
 */
package com.zensarel.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plan, gift, wallet or vacuum package as the screens list it and hand it on in intents.
 * Every field goes into the parcel.
 */
public class PlanModel implements Parcelable {

    private String item;
    private String slotNumber;
    private String title;
    private String description;
    private String notes;
    private String amount;
    private String giftPassUrl;
    private boolean selected;
    private String freeWash;
    private String planType;

    public PlanModel(String item, String slotNumber, String title, String description, String notes,
                     String amount, String giftPassUrl, boolean selected, String freeWash) {
        // Without a plan type the field becomes an empty string, not null, so getPlanType does not
        // return null for objects made this way.
        this(item, slotNumber, title, description, notes, amount, giftPassUrl, selected, freeWash, "");
    }

    public PlanModel(String item, String slotNumber, String title, String description, String notes,
                     String amount, String giftPassUrl, boolean selected, String freeWash, String planType) {
        this.item = item;
        this.slotNumber = slotNumber;
        this.title = title;
        this.description = description;
        this.notes = notes;
        this.amount = amount;
        this.giftPassUrl = giftPassUrl;
        this.selected = selected;
        this.freeWash = freeWash;
        this.planType = planType;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    protected PlanModel(Parcel in) {
        item = in.readString();
        slotNumber = in.readString();
        title = in.readString();
        description = in.readString();
        notes = in.readString();
        amount = in.readString();
        giftPassUrl = in.readString();
        // Any non-zero byte reads back as true.
        selected = in.readByte() != 0;
        freeWash = in.readString();
        planType = in.readString();
    }

    /**
     * Lets Parcel and Bundle rebuild plans; newArray only allocates an empty array.
     */
    public static final Creator<PlanModel> CREATOR = new Creator<PlanModel>() {
        @Override
        public PlanModel createFromParcel(Parcel in) {
            return new PlanModel(in);
        }

        @Override
        public PlanModel[] newArray(int size) {
            return new PlanModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(item);
        dest.writeString(slotNumber);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(notes);
        dest.writeString(amount);
        dest.writeString(giftPassUrl);
        // Written as a single byte, 1 for true and 0 for false.
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeString(freeWash);
        dest.writeString(planType);
    }

    public String getSlotNumber() {
        return slotNumber;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Changes the price in place; the parcel sends whatever amount is set at that time.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPlanType() {
        return planType;
    }
}
