/*
 * Tests for the location callouts. CacheKeyCreator is expected to join the sorted query string, a
 * metadata flag taken from the URI, and the path variables into cacheKey.
 * TargetUrlCreatorForGetAdminByArea is expected to extend target.url into a data-source query,
 * supplying defaults when locale, offset and limit are absent.
 */
package com.quavifen.target.location;

import static org.junit.Assert.assertEquals;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.MessageContext;

import org.junit.Test;

public class LocationCalloutsTest {

	@Test
	public void cacheKeyHoldsSortedQueryMetadataFlagAndPath() {
		MessageContext context = new MessageContext();
		context.setVariable("request.querystring", "locale=en-US&key=abc&keyword=toys&countrycode=US");
		context.setVariable("message.uri", "/location/v2/metadata/imagery");
		context.setVariable("path.imagerySet", "Aerial");
		context.setVariable("path.lat", "44.97");
		context.setVariable("path.long", "-93.26");
		// In the expected key, key=abc is dropped and the rest are sorted: countrycode, keyword,
		// locale. Next comes 1 for this /metadata/ URI, then the imagerySet, lat and long path
		// values, in that order.
		new CacheKeyCreator().execute(context, new ExecutionContext());
		assertEquals("countrycode=US:keyword=toys:locale=en-US:1:Aerial:44.97:-93.26", context.getVariable("cacheKey"));
		assertEquals("1", context.getVariable("isMetaDataRequest"));
	}

	@Test
	public void cacheKeyOfPlainRequestIsNotMetadata() {
		MessageContext context = new MessageContext();
		context.setVariable("request.querystring", "locale=en-US");
		context.setVariable("message.uri", "/location/v2/places");
		context.setVariable("path.place", "Minneapolis");
		// A URI without metadata gives flag 0, and only the place path value follows it.
		new CacheKeyCreator().execute(context, new ExecutionContext());
		assertEquals("locale=en-US:0:Minneapolis", context.getVariable("cacheKey"));
		assertEquals("0", context.getVariable("isMetaDataRequest"));
	}

	/**
	 * target.url is the base the callout appends to. The admin area holds a space and an
	 * apostrophe so that both escapes can be checked.
	 */
	private static MessageContext adminAreaContext() {
		MessageContext context = new MessageContext();
		context.setVariable("target.url", "http://localhost/REST/v1/data");
		context.setVariable("locationAccessIdBing", "acc");
		context.setVariable("bingLocationDataSource", "ds");
		context.setVariable("keyBing", "K");
		context.setVariable("request.queryparam.adminarea", "Val d'Or");
		return context;
	}

	@Test
	public void adminAreaUrlDefaultsLocaleAndTopAndEscapesTheArea() {
		MessageContext context = adminAreaContext();
		assertEquals(ExecutionResult.SUCCESS, new TargetUrlCreatorForGetAdminByArea().execute(context, new ExecutionContext()));
		// With no locale, offset or limit, culture is en-US, $top is 250 and there is no $skip. In
		// the filter the apostrophe is doubled to '' and then percent-encoded as %27%27, while
		// spaces become %20.
		assertEquals("http://localhost/REST/v1/data/acc/ds/Location?key=K&o=xml&culture=en-US&$inlinecount=allpages"
				+ "&$top=250&$filter=AdminDistrict%20Eq%20'Val%20d%27%27Or'", context.getVariable("target.url"));
	}

	@Test
	public void adminAreaUrlTakesLocaleOffsetAndLimit() {
		MessageContext context = adminAreaContext();
		// flow_localeValue sets culture. Offset 20 becomes $skip=20, placed before $top=10, which
		// is taken from the limit.
		context.setVariable("flow_localeValue", "fr-CA");
		context.setVariable("request.queryparam.offset", "20");
		context.setVariable("request.queryparam.limit", "10");
		new TargetUrlCreatorForGetAdminByArea().execute(context, new ExecutionContext());
		assertEquals("http://localhost/REST/v1/data/acc/ds/Location?key=K&o=xml&culture=fr-CA&$inlinecount=allpages"
				+ "&$skip=20&$top=10&$filter=AdminDistrict%20Eq%20'Val%20d%27%27Or'", context.getVariable("target.url"));
	}
}
