/*
 * Checks SgpBillingUtility.getResponseDesc, which writes the code and a colon before a text. Known
 * Play codes and negative helper codes get their own wording, while codes in neither set, such as
 * 9 and -1, read Unknown.
 */
package com.solrodex.sgp.billing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Play's response codes described. */
public class BillingRulesTest {

	@Test
	public void responseDescCoversPlayCodesHelperCodesAndTheRest() {
		assertEquals("1:User Canceled", SgpBillingUtility.getResponseDesc(1));
		assertEquals("8:Item not owned", SgpBillingUtility.getResponseDesc(8));
		assertEquals("9:Unknown", SgpBillingUtility.getResponseDesc(9));
		assertEquals("-1:Unknown", SgpBillingUtility.getResponseDesc(-1));
		assertEquals("-1003:Purchase signature verification failed", SgpBillingUtility.getResponseDesc(-1003));
		assertEquals("-1010:Invalid consumption attempt", SgpBillingUtility.getResponseDesc(-1010));
		assertEquals("-1011:Unknown IAB Helper Error", SgpBillingUtility.getResponseDesc(-1011));
	}
}
