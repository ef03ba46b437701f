/*
 * Holds the state of one Facebook live. That is the chosen target (a user, a page account, or by
 * default the signed-in user), the created live's id, and the id of a live made by the settings'
 * share. getGraphPath picks the node the live is posted to, using the same checks as hasAccount
 * and hasUser.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookLiveUser;

import java.util.List;

public class FacebookLiveSession extends AccountListener {


	private FacebookLiveUser user;
	private FacebookAccount account;
	private List<FacebookAccount> accounts;


	private String liveVideoId;
	private String sharedLiveId;

	public String getLiveVideoId() {
		return liveVideoId;
	}

	public void setLiveVideoId(String liveVideoId) {
		this.liveVideoId = liveVideoId;
	}

	/** The live that the settings' share created; null once it has ended. */
	public void setSharedLiveId(String sharedLiveId) {
		this.sharedLiveId = sharedLiveId;
	}

	/**
	 * True while the session's live is the one that the settings' share created and it hasn't
	 * ended, so nothing has streamed to it.
	 */
	public boolean holdsSharedLive() {
		// Both ids must match, so this is false after setSharedLiveId(null) or once a different
		// live id is set.
		return ! TextUtils.isEmpty(sharedLiveId) && sharedLiveId.equals(liveVideoId);
	}


	public String getGraphPath() {
		// An account wins first, then a user, then "/me"; an account with id "42" but an empty
		// access token is skipped in favour of the user.
		return hasAccount() ? account.id : hasUser() ? user.id : "/me";
	}

	public boolean isDefaultUser() {
		return ! hasUser() && ! hasAccount();
	}

	public boolean hasUser() {
		return user != null && ! TextUtils.isEmpty(user.id);
	}

	public boolean hasAccount() {
		return account != null && ! TextUtils.isEmpty(account.accessToken) && ! TextUtils.isEmpty(account.id);
	}

	public FacebookAccount getAccount() {
		return account;
	}

	public void setAccount(FacebookAccount account) {
		this.account = account;
	}

	public FacebookLiveUser getUser() {
		return user;
	}

	public void setUser(FacebookLiveUser user) {
		this.user = user;
	}

	public List<FacebookAccount> getAccounts() {
		return accounts;
	}

	public void setAccounts(List<FacebookAccount> accounts) {
		this.accounts = accounts;
	}

}
