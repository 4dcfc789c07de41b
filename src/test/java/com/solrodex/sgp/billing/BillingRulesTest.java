package com.solrodex.sgp.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Price strings split into unit and amount, and Play's response codes described. */
public class BillingRulesTest {

	@Test
	public void makePriceSplitsUnitAndAmountEitherWayRound() {
		assertArrayEquals(new String[] {"¥", "1200"}, SgpReceiptMaker.makePrice("¥1,200"));
		assertArrayEquals(new String[] {"USD", "1.99"}, SgpReceiptMaker.makePrice("1.99 USD"));
		assertArrayEquals(new String[] {"$", "1200.50"}, SgpReceiptMaker.makePrice(" $1,200.50 "));
		assertArrayEquals(new String[] {"円", "120"}, SgpReceiptMaker.makePrice("120円"));
		assertArrayEquals(new String[] {"Free", "0"}, SgpReceiptMaker.makePrice("Free"));
	}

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
