/*
 * Checks that PayResult splits a pay string into status, memo and result, taking each value
 * between its key's outer braces.
 */
package com.draterex.monkey.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayResultTest {

	@Test
	public void readsTheThreeParts() {
		// The braces inside the result value must survive, so "a{b}" stays intact.
		PayResult r = new PayResult("resultStatus={9000};memo={处理成功};result={success=\"true\"&sign=\"a{b}\"}");
		assertEquals("9000", r.getResultStatus());
		assertEquals("处理成功", r.getMemo());
		assertEquals("success=\"true\"&sign=\"a{b}\"", r.getResult());
	}
}
