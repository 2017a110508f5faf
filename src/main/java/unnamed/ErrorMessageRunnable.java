/*
 * Maps an error code to a result string for AppUtils.handleActivationResult and passes the
 * recursive flag through unchanged. Codes 0, 1 and 3 report "error", 2 reports "timeout" and any
 * other value reports "downloadcanceled".
 */
package unnamed;

import android.app.Activity;

public final class ErrorMessageRunnable implements Runnable {
	
	public final int error;
	public final Activity activity;
	public final boolean recursive;
	
	public ErrorMessageRunnable(final Activity caller, final boolean recursive, final int type) {
		error = type;
		activity = caller;
		this.recursive = recursive;
	}
	
	@Override
	public void run() {
		switch (error) {
		
		case 0:
			AppUtils.handleActivationResult(activity, "error", null, recursive);
			break;
			
		case 1:
			AppUtils.handleActivationResult(activity, "error", null, recursive);
			break;
			
		case 2:
			// timeout
			AppUtils.handleActivationResult(activity, "timeout", null, recursive);
			break;
			
		case 3:
			AppUtils.handleActivationResult(activity, "error", null, recursive);
			break;
			
		// Catches every code outside 0 to 3, negative ones included.
		default:
			// downloadcanceled
			AppUtils.handleActivationResult(activity, "downloadcanceled", null, recursive);
			break;
		}
	}
}
