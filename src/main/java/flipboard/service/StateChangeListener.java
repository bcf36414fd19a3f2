/*
 * Translates user state changes into manager observer events. Section changes are sent without
 * data, and added or removed accounts pass the new value through.
 */
package flipboard.service;

import flipboard.util.ChangeListener;

final class StateChangeListener implements ChangeListener {
	final FlipboardManager owner;
	
	StateChangeListener(FlipboardManager owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onChange(Object source, Object key, Object newValue) {
		UserChange state = (UserChange) key;

		switch (state) {
		case SECTIONS_CHANGED:
			owner.observers.notifyObservers(FlipboardEvent.SECTIONS_CHANGED, null);
			break;
		case ACCOUNT_ADDED:
			owner.observers.notifyObservers(FlipboardEvent.ADD_ACCOUNT, newValue);
			break;
		case ACCOUNT_REMOVED:
			owner.observers.notifyObservers(FlipboardEvent.REMOVE_ACCOUNT, newValue);
			break;
		// Any other kind of change is ignored.
		default:
		}
	}
}
