package com.quavifen.target.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import org.junit.Test;

public class ExtractBingErrorMessageTest {

	/**
	 * The callouts in this version return SUCCESS even when the body cannot be parsed. The outcome
	 * is carried by errorInTarget.
	 */
	private static MessageContext run(Execution callout, String response) {
		MessageContext context = new MessageContext();
		context.getResponseMessage().setContent(response);
		assertEquals(ExecutionResult.SUCCESS, callout.execute(context, new ExecutionContext()));
		return context;
	}

	@Test
	public void locationErrorContentIsTheMessageText() {
		MessageContext context = run(new ExtractBingErrorMessageForLocation(),
				"<!DOCTYPE Response SYSTEM \"response.dtd\"><Response xmlns=\"urn:bing\"><errorDetails><message>Access was denied.</message></errorDetails></Response>");
		assertEquals("Access was denied.", context.getVariable("custom.error.content"));
		assertEquals("false", context.getVariable("errorInTarget"));
		assertNull(context.getVariable("custom.error.message"));
	}

	@Test
	public void locationResponseThatIsNotXmlIsNotFound() {
		MessageContext context = run(new ExtractBingErrorMessageForLocation(), "Service Unavailable");
		assertEquals("true", context.getVariable("errorInTarget"));
		assertEquals("Not Found", context.getVariable("custom.error.message"));
		assertEquals("Content is not allowed in prolog.", context.getVariable("custom.error.content"));
	}

	@Test
	public void storesErrorContentIsTheMessageText() {
		MessageContext context = run(new ExtractBingErrorMessageForStores(),
				"<!DOCTYPE Response SYSTEM \"response.dtd\"><Response><errorDetails><message>Invalid key</message></errorDetails></Response>");
		assertEquals("Invalid key", context.getVariable("custom.error.content"));
		assertEquals("false", context.getVariable("errorInTarget"));
		assertEquals(1, context.getVariable("listsize"));
	}

	@Test
	public void storesResponseWithoutMessageIsNotFound() {
		MessageContext context = run(new ExtractBingErrorMessageForStores(), "<Response><string>Invalid key</string></Response>");
		assertEquals(0, context.getVariable("listsize"));
		assertEquals("true", context.getVariable("errorInTarget"));
		assertEquals("Not Found", context.getVariable("custom.error.message"));
	}
}
