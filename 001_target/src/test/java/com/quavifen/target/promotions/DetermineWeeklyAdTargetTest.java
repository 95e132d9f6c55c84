/*
 * Checks that DetermineWeeklyAdTarget sets IsPageViewCall to the text "true" for a weeklyad search
 * URI, even with a query string attached, and to "false" for the stores URI. pageViewCallFor runs
 * the callout on a single URI, asserts SUCCESS, and returns that variable.
 */
package com.quavifen.target.promotions;

import static org.junit.Assert.assertEquals;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.MessageContext;

import org.junit.Test;

public class DetermineWeeklyAdTargetTest {

	private static Object pageViewCallFor(String uri) {
		MessageContext context = new MessageContext();
		context.setVariable("message.uri", uri);
		assertEquals(ExecutionResult.SUCCESS, new DetermineWeeklyAdTarget().execute(context, new ExecutionContext()));
		return context.getVariable("IsPageViewCall");
	}

	@Test
	public void searchRequestIsAPageViewCall() {
		assertEquals("true", pageViewCallFor("/promotions/weeklyad/search?zip=55401"));
		assertEquals("false", pageViewCallFor("/promotions/weeklyad/stores"));
	}
}
