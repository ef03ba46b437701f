/*
 * Receives the result of the pages request that the target dialog starts, and pushes it into that
 * dialog through the fields it reaches via DialogRef. The loaded accounts are stored in the live
 * session, turned into sub-targets under the pages header and handed to the listener. When the
 * saved live target is an account whose id is not among them, the listener is also told there is
 * no match. The adapter is then refreshed and the pages row toggled. The progress and finish
 * callbacks only reset the loading state of rows that are still collapsed.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.dialog;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbTargetJson;
import com.tordefen.screenrecorder.screen.recorder.ui.livetarget.SubTarget;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

class AccountCallback implements FacebookApi.PostsCallback {
    final DialogRef dialogRef;
    AccountCallback(DialogRef dialogRef) {
        this.dialogRef = dialogRef;
    }
    @Override
    public void onPostsLoaded(List<FacebookAccount> result) {
        dialogRef.owner.accountHolder.setAccounts(result);
        // The saved target is turned into an object, and only when it is a FacebookAccount does
        // the id matching below run.
        Object type = FbTargetJson.toTargetJson(FbLiveSettings.getInstance().getTarget());
        boolean selFlag = type instanceof FacebookAccount;
        if (dialogRef.owner.pagesHeader != null) {
            List<SubTarget> subTargetList = new ArrayList<>();
            boolean accountMatches = false;
            // result must be non-null here; it is only walked when the pages header exists.
            for (int j = 0; j < result.size(); j++) {
                FacebookAccount element = result.get(j);
                SubTarget facebookAccountModel = new SubTarget();
                facebookAccountModel.displayName = element.name;
                facebookAccountModel.value = element;
                // Type 2 is what the dialog's click handler pairs with a FacebookAccount value to
                // report an account choice.
                facebookAccountModel.type = 2;
                subTargetList.add(facebookAccountModel);
                // Matching stops at the first equal id and skips accounts with an empty id; for
                // example, a saved id 42 with loaded ids 7 and 42 sets the flag on the second
                // pass.
                if (selFlag && !accountMatches && !TextUtils.isEmpty(element.id)) {
                    if (element.id.equals(((FacebookAccount) type).id)) {
                        accountMatches = true;
                    }
                }
            }
            dialogRef.owner.pagesHeader.subTargets = subTargetList;
            if (dialogRef.owner.listener != null) {
                dialogRef.owner.listener.onPagesLoaded(subTargetList);
            }

            if (selFlag && !accountMatches && dialogRef.owner.listener != null) {
                dialogRef.owner.listener.onNoMatchingGroup();

            }

            if (dialogRef.owner.adapter != null) {
                dialogRef.owner.adapter.notifyDataSetChanged();
            }
            if (dialogRef.owner.pagesItem != null) {
                dialogRef.owner.pagesItem.toggle();
            } else {
                Logger.info("fbltdialog", "mPagesItem = null");
            }
        }
    }

    @Override
    public void onFinished() {
        dialogRef.owner.resetPagesItem();
        dialogRef.owner.resetGroupsItem();
        Logger.info("fbltdialog", "fbcreateActivity -- onAccessTokenInvalid");
    }

    @Override
    public void onProgress() {
        dialogRef.owner.resetPagesItem();
    }
}
