/*
 * Unit tests for the shared callouts. Each test fills a fresh MessageContext with flow variables,
 * runs one callout's execute with a new ExecutionContext, and then checks the ExecutionResult and
 * the variables the callout writes back. The callouts covered here do three things: build a Basic
 * credential, build or extend a colon-separated cacheKey, and copy flow values into string
 * variables for a syslog step. syslogContext supplies a shared baseline that the syslog tests
 * overwrite one variable at a time.
 */
package com.quavifen.target.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.MessageContext;

import org.junit.Test;

public class CommonCalloutsTest {

	@Test
	public void base64EncoderJoinsKeyAndSecretIntoBasicValue() {
		MessageContext context = new MessageContext();
		context.setVariable("key", "abc");
		context.setVariable("oauth_consumer_secret", "s3cret");
		// The key is read from the key variable and the secret from oauth_consumer_secret. The
		// expected value is "Basic ", then a space, then the Base64 form of the two joined, stored
		// in base64EncodedKeySecret.
		assertEquals(ExecutionResult.SUCCESS, new Base64Encoder().execute(context, new ExecutionContext()));
		assertEquals("Basic YWJjOnMzY3JldA==", context.getVariable("base64EncodedKeySecret"));
	}

	@Test
	public void cacheKeyHoldsFragmentsThenSortedQueryWithoutApiKey() {
		MessageContext context = new MessageContext();
		context.setVariable("cacheKeyFragmentCount", "2");
		context.setVariable("cacheKeyFragmentName1", "store");
		context.setVariable("cacheKeyFragmentValue1", "1375");
		context.setVariable("cacheKeyFragmentName2", "zip");
		context.setVariable("cacheKeyFragmentValue2", "55401");
		context.setVariable("request.querystring", "zip=55401&key=abc&keyword=toys&locale=en-US&limit=5");
		// The two numbered fragments come first, in index order. After them come the query pairs,
		// sorted by name, with key=abc left out. So zip=55401 appears twice: once as fragment 2
		// and once again from the query after locale.
		new CacheKeyCreator().execute(context, new ExecutionContext());
		assertEquals("store=1375:zip=55401:keyword=toys:limit=5:locale=en-US:zip=55401", context.getVariable("cacheKey"));
	}

	@Test
	public void cacheKeyCountThatIsNotANumberThrows() {
		MessageContext context = new MessageContext();
		context.setVariable("cacheKeyFragmentCount", "two");
		// The fragment count must parse as an integer. The text "two" escapes execute as a
		// NumberFormatException instead of being turned into an ABORT result.
		assertThrows(NumberFormatException.class, () -> new CacheKeyCreator().execute(context, new ExecutionContext()));
	}

	@Test
	public void updateCacheKeyAppendsFragment() {
		MessageContext context = new MessageContext();
		context.setVariable("cacheKey", "zip=55401");
		context.setVariable("cacheKeyFragment", "store");
		context.setVariable("cacheKeyValue", "1375");
		// The callout appends a colon and then name=value to the existing cacheKey. For example,
		// zip=55401 with store and 1375 gives zip=55401:store=1375.
		new UpdateCacheKey().execute(context, new ExecutionContext());
		assertEquals("zip=55401:store=1375", context.getVariable("cacheKey"));
	}

	/**
	 * The numeric values are deliberately an Integer and a Long, so the callout's conversion of
	 * each value to a string is exercised. The cache-hit value is left to the caller because its
	 * type differs between tests.
	 */
	private static MessageContext syslogContext(Object cacheHit) {
		MessageContext context = new MessageContext();
		context.setVariable("response.status.code", 404);
		context.setVariable("target.received.content.length", 1234L);
		context.setVariable("error.state", 2);
		context.setVariable("environment.name", "prod");
		context.setVariable("system.time.second", 12);
		context.setVariable("responsecache.responseCache.cachehit", cacheHit);
		return context;
	}

	@Test
	public void syslogVariablesAreSetFromFlow() {
		MessageContext context = syslogContext(Boolean.TRUE);
		assertEquals(ExecutionResult.SUCCESS, new CreateVariableForSyslogPolicy().execute(context, new ExecutionContext()));
		assertEquals("404", context.getVariable("status_code"));
		assertEquals("1234", context.getVariable("responseSize"));
		assertEquals("2", context.getVariable("faultCode"));
		// domain_name is the environment name with a fixed 4G- prefix. Every other output is the
		// same value rendered as text.
		assertEquals("4G-prod", context.getVariable("domain_name"));
		assertEquals("12", context.getVariable("time_seconds"));
		assertEquals("true", context.getVariable("isCacheHit"));
	}

	@Test
	public void syslogCacheHitFollowsTheVariablesValue() {
		// The cache-hit flag is accepted either as a Boolean or as the text "true"; Boolean.FALSE
		// maps to "false".
		MessageContext miss = syslogContext(Boolean.FALSE);
		new CreateVariableForSyslogPolicy().execute(miss, new ExecutionContext());
		assertEquals("false", miss.getVariable("isCacheHit"));
		MessageContext hitAsText = syslogContext("true");
		new CreateVariableForSyslogPolicy().execute(hitAsText, new ExecutionContext());
		assertEquals("true", hitAsText.getVariable("isCacheHit"));
		// With both the cache-hit flag and the status code null, the callout does not fail. It
		// falls back to "false" and to a status of "200".
		MessageContext absent = syslogContext(null);
		absent.setVariable("response.status.code", null);
		new CreateVariableForSyslogPolicy().execute(absent, new ExecutionContext());
		assertEquals("false", absent.getVariable("isCacheHit"));
		assertEquals("200", absent.getVariable("status_code"));
	}

	@Test
	public void syslogWithoutSecondsAborts() {
		MessageContext context = syslogContext(Boolean.TRUE);
		// Unlike the status code, a missing seconds value gets no default. The callout returns
		// ABORT and sets the generic "Internal Computational Error" message.
		context.setVariable("system.time.second", null);
		assertEquals(ExecutionResult.ABORT, new CreateVariableForSyslogPolicy().execute(context, new ExecutionContext()));
		assertEquals("Internal Computational Error", context.getVariable("error.message"));
	}
}
