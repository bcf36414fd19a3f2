/*
 * Handles a dialog click by starting the service login activity for the stored service. Before
 * starting it, the listener captures the user's current account for that service. It passes that
 * account to a ReloginResultListener, which compares it with the account present after login.
 */
package flipboard.service;

import android.content.DialogInterface;
import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.json.Symbol;

final class ServiceLoginClickListener implements DialogInterface.OnClickListener {
	final Symbol service;
	final FlipboardActivity activity;
	final FlipboardManager owner;
	
	ServiceLoginClickListener(FlipboardManager owner, Symbol service,
			FlipboardActivity activity) {
		this.owner = owner;
		this.service = service;
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		final User session = FlipboardManager.instance.getUser();
		final String service = this.service.toString();
		Intent i = new Intent(activity, ServiceLoginActivity.class);
		i.putExtra("service", service);
		i.putExtra("viewSectionAfterSuccess", true);
		// Read before login so the result handler can detect that a different user signed in.
		final Account old = session.getAccount(service);
		
		// Request code 200 is the value ReloginResultListener asserts on.
		activity.startForResult(i, 200, new ReloginResultListener(this, session, service, old));
	}
}
