/*
 * Tests for the item callouts. ExtractItemIdFromURL pulls an item id out of the url query
 * parameter into ItemId, and ManipulateResponseForOembedFlow rewrites a JSON response body in
 * place. Each test seeds a fresh MessageContext, runs execute, and checks the result together with
 * variables, response content or headers.
 */
package com.quavifen.target.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.MessageContext;

import org.json.JSONObject;
import org.junit.Test;

public class ItemsCalloutsTest {

	private static MessageContext itemContext(String url) {
		MessageContext context = new MessageContext();
		context.setVariable("request.queryparam.url", url);
		return context;
	}

	@Test
	public void itemIdIsTheEightDigitsOfTheUrl() {
		// The expected id is the run of eight digits after "A-" at the end of the URL.
		MessageContext context = itemContext("http://www.shop.example/p/owl-humidifier/-/A-13546455");
		assertEquals(ExecutionResult.SUCCESS, new ExtractItemIdFromURL().execute(context, new ExecutionContext()));
		assertEquals("13546455", context.getVariable("ItemId"));
	}

	@Test
	public void itemIdWithoutEightDigitsIsNotFound() {
		// A run of only four digits is not an id. ItemId becomes NA and the variable named "not
		// found" (with a space) is set to "true", yet the result is still SUCCESS.
		MessageContext context = itemContext("http://www.shop.example/p/owl-humidifier/-/A-1354");
		assertEquals(ExecutionResult.SUCCESS, new ExtractItemIdFromURL().execute(context, new ExecutionContext()));
		assertEquals("NA", context.getVariable("ItemId"));
		assertEquals("true", context.getVariable("not found"));
	}

	@Test
	public void itemIdWithoutUrlAborts() {
		// A null url is the case shown that aborts. ItemId is still set to NA, so later steps see
		// a value.
		MessageContext context = itemContext(null);
		assertEquals(ExecutionResult.ABORT, new ExtractItemIdFromURL().execute(context, new ExecutionContext()));
		assertEquals("NA", context.getVariable("ItemId"));
	}

	@Test
	public void oembedResponseIsTheObjectWithOffersInArrays() {
		MessageContext context = new MessageContext();
		context.getResponseMessage().setContent(
				"{\"type\":\"rich\",\"object\":{\"title\":\"Owl\",\"products\":[{\"id\":1,\"offers\":{\"price\":\"9.99\"}}]}}");
		// The body is replaced by the value of its "object" member. Inside each entry of products,
		// an offers object is wrapped in a one-element array, and the Content-Type is set to
		// application/json.
		assertEquals(ExecutionResult.SUCCESS, new ManipulateResponseForOembedFlow().execute(context, new ExecutionContext()));
		JSONObject expected = new JSONObject("{\"title\":\"Owl\",\"products\":[{\"id\":1,\"offers\":[{\"price\":\"9.99\"}]}]}");
		// Both sides are reparsed through JSONObject before comparing, so the check does not
		// depend on how the callout formats its output.
		assertEquals(expected.toString(), new JSONObject(context.getResponseMessage().getContent()).toString());
		assertEquals("application/json", context.getResponseMessage().getHeaders().get("Content-Type"));
	}

	@Test
	public void oembedProductsNotAnArrayAreLeftAsTheyAre() {
		MessageContext context = new MessageContext();
		// When products is an object rather than an array, offers is not wrapped, but the outer
		// "object" is still unwrapped.
		context.getResponseMessage().setContent("{\"object\":{\"products\":{\"offers\":{\"price\":\"9.99\"}}}}");
		assertEquals(ExecutionResult.SUCCESS, new ManipulateResponseForOembedFlow().execute(context, new ExecutionContext()));
		assertEquals("{\"products\":{\"offers\":{\"price\":\"9.99\"}}}", context.getResponseMessage().getContent());
	}

	@Test
	public void oembedResponseThatIsNotJsonAborts() {
		MessageContext context = new MessageContext();
		context.getResponseMessage().setContent("<html/>");
		// Content that is not JSON aborts and sets errorMessage. The response body is left exactly
		// as it was.
		assertEquals(ExecutionResult.ABORT, new ManipulateResponseForOembedFlow().execute(context, new ExecutionContext()));
		assertNotNull(context.getVariable("errorMessage"));
		assertEquals("<html/>", context.getResponseMessage().getContent());
	}
}
