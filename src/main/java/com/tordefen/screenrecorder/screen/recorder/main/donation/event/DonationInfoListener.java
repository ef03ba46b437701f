/*
 * Receives each donation or subscription that DonationInfoSource accepts and dispatches.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.event;

public interface DonationInfoListener {
    void onDonationInfo(DonationInfo message);
}
