/*
 * Callback interface that reports a product list request's status and message.
 */
package com.solrodex.sgp.billing;

public interface GetProductListListener {
	public void onFinished(final int status, final String msg);
}
