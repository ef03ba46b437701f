/*
 * Shows the signed-in user's revive card count and revive code, lets them share the code, and lets
 * them subscribe to a YouTube channel for extra lives. onCreate binds the views, registers a local
 * logout receiver and starts fetchReviveCard. A successful fetch stores the code and the
 * extraLivesPending flag, fills the views, then asks SubscribeChecker for the subscription state.
 * If the user is already subscribed and lives can still be claimed, claimExtraLives fetches the
 * new card count and broadcasts it. The share and subscribe buttons log the user in first when
 * needed, and a LIVE_LOGOUT broadcast resets the screen through validateAlias.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.revivecard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive.ReviveCardResponse.ReviveCardInfo;
import com.tordefen.screenrecorder.screen.recorder.main.athena.report.AthenaEventReporter;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class AthenaReviveCardActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Code from the last successful fetch; an empty value makes ensureReviveCode fetch before
     * sharing, and validateAlias empties it on logout.
     */
    private String reviveCode;
    private TextView reviveCountView;
    private TextView reviveCodeView;
    private TextView shareView;
    private TextView subscriptionButton;
    /**
     * Copied from couldObtainBySubscribe on each fetch and cleared after a claim succeeds;
     * subscribeChannel reads it to decide whether a successful subscription should also fetch the
     * added cards.
     */
    private boolean extraLivesPending;
    /**
     * Registered on the local broadcast manager for LIVE_LOGOUT only, so the action check below
     * guards against any other intent that reaches it.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "LIVE_LOGOUT")) {
                AthenaReviveCardActivity.this.validateAlias();
            }
        }
    };

    @Override
    public String getActivityAlias() {
        return "athenaReviveCard";
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AthenaReviveCardActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_athena_revive_card_activity);
        initViews();
        registerLogoutReceiver();
        AthenaEventReporter.showRevive();
    }

    private void initViews() {
        findViewById(R.id.durec_back).setOnClickListener(this);
        TextView title = findViewById(R.id.durec_title);
        title.setText(R.string.durec_extra_lives);
        reviveCountView = findViewById(R.id.revive_count);
        TextView desc = findViewById(R.id.revive_desc);
        desc.setMovementMethod(ScrollingMovementMethod.getInstance());
        reviveCodeView = findViewById(R.id.self_revive_code);
        shareView = findViewById(R.id.share);
        shareView.setOnClickListener(this);
        subscriptionButton = findViewById(R.id.subscription);
        // The button stays disabled until checkSubscribeState reports that the user is not
        // subscribed, so no subscription can start before the state is known.
        subscriptionButton.setEnabled(false);
        subscriptionButton.setOnClickListener(this);
        // Runs after every view is bound, because the asynchronous callbacks write straight into
        // these fields.
        fetchReviveCard();
    }

    private void fetchReviveCard() {
        ReviveCardFetcher.fetchReviveCard(new ReviveCardFetcher.ReviveCardListener() {
            @Override
            public void onSuccess(ReviveCardInfo reviveCardInfo) {
                // Both values are stored before checkSubscribeState runs, since the claim and
                // subscribe paths read them later.
                reviveCode = reviveCardInfo.reviveCode;
                extraLivesPending = reviveCardInfo.couldObtainBySubscribe;
                showReviveCard(reviveCardInfo);
                checkSubscribeState(reviveCardInfo);
            }

            @Override
            public void onFailure(String msg) {
                ToastUtils.showLong(R.string.durec_failed_to_get_revive_code);
            }
        });
    }

    private void showReviveCard(ReviveCardInfo reviveCardInfo) {
        // Results arrive asynchronously and may land after the activity has closed, so the views
        // are only updated while it is still alive.
        if (!isFinishing() && !isDestroyed()) {
            reviveCountView.setText(AthenaUtils.formatReviveCards(this, reviveCardInfo.cards));
            reviveCodeView.setText(reviveCardInfo.reviveCode);
        }
    }

    /**
     * There are three outcomes. If the user is subscribed, the button stays disabled and lives are
     * claimed when the passed card info allows it. If the user is not subscribed, the button is
     * enabled. On an error, the button is left disabled.
     */
    private void checkSubscribeState(final ReviveCardInfo reviveCardInfo) {
        SubscribeChecker.checkSubscribed(this, new SubscribeChecker.SubscribeStateListener() {
            @Override
            public void onResult(boolean subscribed) {
                if (!isFinishing() && !isDestroyed()) {
                    Logger.info("arca", "checkSubscribeState:" + subscribed);
                    if (subscribed) {
                        subscriptionButton.setEnabled(false);
                        if (reviveCardInfo.couldObtainBySubscribe) {
                            // claim extra lives
                            claimExtraLives();
                        }
                    } else {
                        subscriptionButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void onError() {
                Logger.info("arca", "checkSubscribeState failed");
                subscriptionButton.setEnabled(false);
            }
        });
    }

    private void claimExtraLives() {
        // Goes through addListenerAndFetch so it shares one in-flight request with a claim started
        // from subscribeChannel. On success it refreshes the views, clears the pending flag and
        // broadcasts the new count.
        ReviveCardFetcher.addListenerAndFetch(new ReviveCardFetcher.ReviveCardListener() {
            @Override
            public void onSuccess(ReviveCardInfo reviveCardInfo) {
                if (!isFinishing() && !isDestroyed()) {
                    ToastUtils.showLong(getResources().getString(R.string.durec_already_sucscribed_recorder_and_give_extra_lives, getString(R.string.app_name)));
                    showReviveCard(reviveCardInfo);
                    extraLivesPending = false;
                    broadcastReviveCount(reviveCardInfo.cards);
                }
            }

            @Override
            public void onFailure(String msg) {
                ToastUtils.showLong(R.string.durec_failed_to_get_revive_card_by_subscribe_recorder);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the three views given this listener in initViews reach here; any other id is
        // ignored.
        int viewId = v.getId();
        if (viewId == R.id.durec_back) {
            finish();
        } else if (viewId == R.id.share) {
            onShareClick();
        } else if (viewId == R.id.subscription) {
            onSubscribeClick();
        }
    }

    /**
     * Sharing needs a login. After a fresh login, the full fetch also runs so the count and
     * subscription state match the new account.
     */
    private void onShareClick() {
        if (AthenaLoginManager.getInstance().isLoggedIn(this)) {
            ensureReviveCode();
        } else {
            AthenaLoginManager.getInstance().login(this, new AthenaLoginManager.LoginListener() {
                @Override
                public void onReady() {
                    ensureReviveCode();
                    fetchReviveCard();
                }
            });
        }
    }

    /**
     * For example, after a logout reviveCode is empty, so the code is fetched, shown and then
     * shared; a stored code is shared at once.
     */
    private void ensureReviveCode() {
        if (TextUtils.isEmpty(reviveCode)) {
            ReviveCardFetcher.fetchReviveCard(new ReviveCardFetcher.ReviveCardListener() {
                @Override
                public void onSuccess(ReviveCardInfo reviveCardInfo) {
                    reviveCode = reviveCardInfo.reviveCode;
                    showReviveCard(reviveCardInfo);
                    shareReviveCode();
                }

                @Override
                public void onFailure(String msg) {
                    ToastUtils.showLong(R.string.durec_failed_to_get_revive_code);
                }
            });
        } else {
            shareReviveCode();
        }
    }

    private void shareReviveCode() {
        // Shares the text currently shown in reviveCodeView rather than the field; showReviveCard
        // is what keeps the two in step.
        AthenaUtils.shareAthenaCode(this, reviveCodeView.getText().toString(), new ShareDialog.ShareDialogListener() {
            @Override
            public void onShared(String activityName, String snsType) {
                AthenaEventReporter.clickShare(activityName);
            }

            @Override
            public void onDismissed() {
                // Do nothing
            }
        });
        // The page event is reported whenever the share dialog is opened, while clickShare is
        // reported only when the user actually shares.
        AthenaEventReporter.clickShareFromPage("athena_revive");
    }

    /**
     * After a fresh login this does not subscribe. It disables the button and refetches, so
     * checkSubscribeState re-enables the button only if the new account is not subscribed.
     */
    private void onSubscribeClick() {
        AthenaEventReporter.clickSubscribeWindow("athena_revive");
        if (AthenaLoginManager.getInstance().isLoggedIn(this)) {
            subscribeChannel();
        } else {
            AthenaLoginManager.getInstance().login(this, new AthenaLoginManager.LoginListener() {
                @Override
                public void onReady() {
                    subscriptionButton.setEnabled(false);
                    fetchReviveCard();
                }
            });
        }
    }

    private void subscribeChannel() {
        // Disabled before the request so repeated taps cannot start another; it is re-enabled only
        // on failure or error.
        subscriptionButton.setEnabled(false);
        SubscribeChecker.subscribe(this, new SubscribeChecker.SubscribeStateListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // Without pending lives a successful subscription just shows a toast;
                    // otherwise the added cards are fetched through the shared request and
                    // broadcast.
                    if (!extraLivesPending) {
                        ToastUtils.showLong(R.string.durec_success_to_subscribed_youtuber);
                    } else {
                        ReviveCardFetcher.addListenerAndFetch(new ReviveCardFetcher.ReviveCardListener() {
                            @Override
                            public void onSuccess(ReviveCardInfo reviveCardInfo) {
                                ToastUtils.showLong(R.string.durec_success_subscribed_and_get_extra_lives);
                                showReviveCard(reviveCardInfo);
                                extraLivesPending = false;
                                broadcastReviveCount(reviveCardInfo.cards);
                            }

                            @Override
                            public void onFailure(String msg) {
                                ToastUtils.showLong(R.string.durec_failed_to_get_revive_card_by_subscribe_recorder);
                            }
                        });
                    }
                } else {
                    subscriptionButton.setEnabled(true);
                    ToastUtils.showLong(R.string.durec_fail_to_subscribe);
                }
            }

            @Override
            public void onError() {
                subscriptionButton.setEnabled(true);
                ToastUtils.showLong(R.string.durec_fail_to_subscribe);
            }
        });
    }

    /**
     * Sends a local broadcast so other screens can update their count; for example, 3 cards
     * becomes action_revive_count_change with extra_revive_count set to 3.
     */
    private void broadcastReviveCount(int count) {
        Intent intent = new Intent("action_revive_count_change");
        intent.putExtra("extra_revive_count", count);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void registerLogoutReceiver() {
        IntentFilter filter = new IntentFilter("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, filter);
    }

    private void unregisterLogoutReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    }

    /**
     * Returns the screen to its logged-out state. The empty code forces a fetch on the next share,
     * the count is formatted for 0, and the subscribe button is enabled; each view is null-checked
     * before use.
     */
    public void validateAlias() {
        reviveCode = "";
        if (reviveCodeView != null) {
            reviveCodeView.setText("");
        }
        if (reviveCountView != null) {
            reviveCountView.setText(AthenaUtils.formatReviveCards(this, 0));
        }
        if (subscriptionButton != null) {
            subscriptionButton.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the process-wide LocalBroadcastManager stops
        // holding and calling this activity once it is destroyed.
        super.onDestroy();
        unregisterLogoutReceiver();
    }
}
