/*
 * Tests for the two error-extraction callouts. Each reads an XML error body from the response
 * message, puts its text into bingErrorMessage, and aborts when nothing matches or the body is not
 * XML. run sets the response content, executes the given callout, asserts the expected result, and
 * returns the context for further checks.
 */
package com.quavifen.target.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import org.junit.Test;

public class ExtractBingErrorMessageTest {

	private static MessageContext run(Execution callout, String response, ExecutionResult expected) {
		MessageContext context = new MessageContext();
		context.getResponseMessage().setContent(response);
		assertEquals(expected, callout.execute(context, new ExecutionContext()));
		return context;
	}

	@Test
	public void locationErrorMessageIsTheFirstStringText() {
		// The location callout takes the first string element under ErrorDetails even though the
		// document has a default namespace. It records the number of matches, 2, in listsize as an
		// Integer.
		MessageContext context = run(new ExtractBingErrorMessageForLocation(),
				"<Response xmlns=\"urn:bing\"><ErrorDetails><string>Access was denied.</string><string>Other</string></ErrorDetails></Response>",
				ExecutionResult.SUCCESS);
		assertEquals("Access was denied.", context.getVariable("bingErrorMessage"));
		assertEquals(2, context.getVariable("listsize"));
	}

	@Test
	public void locationResponseWithoutStringAborts() {
		// With no string element, listsize is 0, the callout aborts, and bingErrorMessage is never
		// set.
		MessageContext context = run(new ExtractBingErrorMessageForLocation(), "<Response><ErrorDetails/></Response>", ExecutionResult.ABORT);
		assertEquals(0, context.getVariable("listsize"));
		assertEquals("Internal Computational Error", context.getVariable("error.message"));
		assertNull(context.getVariable("bingErrorMessage"));
	}

	@Test
	public void locationResponseThatIsNotXmlAborts() {
		// Content that is not XML aborts. started is already "true" but bingresponse is never
		// written, so the failure happens after the first variable is set and before the second.
		MessageContext context = run(new ExtractBingErrorMessageForLocation(), "Service Unavailable", ExecutionResult.ABORT);
		assertEquals("true", context.getVariable("started"));
		assertNull(context.getVariable("bingresponse"));
		assertEquals("Internal Computational Error", context.getVariable("error.message"));
	}

	@Test
	public void storesErrorMessageIsTheMessageText() {
		// The stores callout reads message under errorDetails instead. In the next test, a string
		// element in the body is not accepted and the callout aborts.
		MessageContext context = run(new ExtractBingErrorMessageForStores(),
				"<Response><errorDetails><message>Invalid key</message></errorDetails></Response>", ExecutionResult.SUCCESS);
		assertEquals("Invalid key", context.getVariable("bingErrorMessage"));
	}

	@Test
	public void storesResponseWithoutMessageAborts() {
		run(new ExtractBingErrorMessageForStores(), "<Response><string>Invalid key</string></Response>", ExecutionResult.ABORT);
	}
}
