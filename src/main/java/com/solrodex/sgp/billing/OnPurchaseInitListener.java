/*
 * Callback interface that reports billing setup status and a message to callers.
 */
package com.solrodex.sgp.billing;

public interface OnPurchaseInitListener {
	public void onPurchaseInitFinished(final int status, final String msg);
}
