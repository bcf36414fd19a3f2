/*
 * Handles the result of the service login activity started for a relogin. It first tells the
 * manager that relogin has finished. On success it reads the service's account again and compares
 * its user id with the account captured before login. A changed user id removes that service's
 * account; otherwise the account is updated. In both of these cases the application is told that
 * accounts changed.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Intent;

import flipboard.activities.ActivityResultListener;
import flipboard.app.FlipboardApplication;

final class ReloginResultListener implements ActivityResultListener {
	final User session;
	final String serviceName;
	final Account account;
	final ServiceLoginClickListener clickListener;
	
	ReloginResultListener(ServiceLoginClickListener clickListener, User session,
			String serviceName, Account account) {
		this.clickListener = clickListener;
		this.session = session;
		this.serviceName = serviceName;
		this.account = account;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 200 is the request code that ServiceLoginClickListener passes to startForResult.
		assert requestCode == 200;

		// Runs before the result code is checked, so relogin is marked finished on failure too.
		clickListener.owner.finishRelogin();

		if (resultCode == Activity.RESULT_OK) {
			Account newAccount = session.getAccount(serviceName);
			
			// detect simultaneous login to a different user's account, don't let this happen
			FlipboardManager.log.info("relogin succeeded: old=%s, new=%s", account, newAccount);
			// The account is updated when either side is null or the user ids match; only two
			// known, differing ids remove it.
			if (account == null || newAccount == null || account.getUserId().equals(newAccount.getUserId())) {
				session.updateAccount(newAccount);
			} else {
				// a different user logged in: remove the account
				session.removeAccount(serviceName);
			}
			FlipboardApplication.instance.onAccountsChanged();
		} else {
			FlipboardManager.log.info("relogin failed: %s", serviceName);
		}
	}
}
