/*
 * Holds one parsed donation or subscription event: the sender's name, an optional amount and a
 * type code, plus a validity check and a short display form of the amount.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.event;

import android.text.TextUtils;

import java.util.Locale;

public class DonationInfo {

    private String name;
    private Float amount;
    private int type;  // 0: donation 1: subscription

    public DonationInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Float getAmount() {
        return amount;
    }

    /**
     * The amount must be non-null because it is unboxed here. Amounts above 10000 are shown in
     * thousands with one decimal, so 12345 becomes "12.3K" and 15000 becomes "15K", while 10000
     * itself stays "10000".
     */
    public String getDisplayAmount() {
        float amt = getAmount();
        boolean isK = false;
        if (amt > 10000f) {
            amt = Math.round(amt / 1000f * 10) / 10f;
            isK = true;
        }
        String displayAmount = "";
        // A zero first decimal prints as a whole number, so 100 gives "100" and 25.5 gives "25.5".
        if (amt * 10 % 10 != 0) {
            displayAmount += String.format(Locale.US, "%.1f", amt);
        } else {
            displayAmount += (int) amt;
        }
        if (isK) {
            displayAmount += "K";
        }
        return displayAmount;
    }

    public void setAmount(Float amount) {
        this.amount = amount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Type 0 needs an amount, type 1 may omit it, and any other type fails; the name must also be
     * non-empty.
     */
    public boolean isValid() {
        return (type == 0 || type == 1) && (type != 0 || amount != null) && !TextUtils.isEmpty(name);
    }

    @Override
    public String toString() {
        return "DonationInfo{" +
                "name='" + name + '\'' +
                ", amount=" + amount +
                ", type=" + type +
                '}';
    }
}
