/*
 * Callback interface that reports whether sending failed and the file count.
 */
package com.solrodex.sgp.billing;

public interface OnPfSenderListener {
	public void onFinished(boolean error, int count);
	
}
