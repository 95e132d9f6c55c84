/*
 * Tests for the store callouts. NearbyStoresLatLongValidator decides whether flow_nearby is a
 * latitude,longitude pair. TargetUrlCreatorForGetNearbyStores and TargetUrlCreatorForGetStores
 * turn flow variables into a full target.url, and the tests pin the exact parameter order, the
 * percent-encoding and how filter terms are joined. Two fixture methods build a complete baseline
 * context, and each test changes only the variables it is about.
 */
package com.quavifen.target.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.MessageContext;

import org.junit.Test;

public class StoresCalloutsTest {

	/**
	 * Returns the string flag the validator writes. The validator reports SUCCESS whether or not
	 * the value qualifies, so only the flag tells the cases apart.
	 */
	private static Object nearbyByLatLong(String nearby) {
		MessageContext context = new MessageContext();
		context.setVariable("flow_nearby", nearby);
		assertEquals(ExecutionResult.SUCCESS, new NearbyStoresLatLongValidator().execute(context, new ExecutionContext()));
		return context.getVariable("isNearbyStoresByLatLong");
	}

	@Test
	public void nearbyIsLatLongOnlyWithinRange() {
		// A comma encoded as %2C is accepted. Latitude 95 and longitude -193.26 are rejected as
		// out of range, and plain text or null also gives "false".
		assertEquals("true", nearbyByLatLong("44.97,-93.26"));
		assertEquals("true", nearbyByLatLong("44.97%2C-93.26"));
		assertEquals("false", nearbyByLatLong("95.0,-93.26"));
		assertEquals("false", nearbyByLatLong("44.97,-193.26"));
		assertEquals("false", nearbyByLatLong("Minneapolis"));
		assertEquals("false", nearbyByLatLong(null));
	}

	/**
	 * In this baseline, NA marks an offset that is not set. The incoming query string carries the
	 * client's key and range, which the callout is expected not to forward.
	 */
	private static MessageContext nearbyStoresContext() {
		MessageContext context = new MessageContext();
		context.setVariable("target.url", "http://localhost/REST/v1/data/ds");
		context.setVariable("targetPathSuffix", "/Stores");
		context.setVariable("flow_locale", "en-US");
		context.setVariable("flow_nearbystores_range", "10");
		context.setVariable("flow_offset", "NA");
		context.setVariable("flow_nearbystores_limit", "5");
		context.setVariable("flow_storetype", "SuperStore");
		context.setVariable("flow_capabilities", "Pharmacy,Optical");
		context.setVariable("flow_nearby", "44.97,-93.26");
		context.setVariable("keyBing", "K");
		context.setVariable("selectParamsToSendToBing", "&$select=Name");
		context.setVariable("request.querystring", "key=abc&nearby=44.97,-93.26&range=10&format=xml");
		return context;
	}

	@Test
	public void nearbyStoresUrlFiltersOnStoreTypeAndCapabilitiesInKilometres() {
		MessageContext context = nearbyStoresContext();
		assertEquals(ExecutionResult.SUCCESS, new TargetUrlCreatorForGetNearbyStores().execute(context, new ExecutionContext()));
		// newQueryParam keeps only format=xml from the incoming query. Its key comes from keyBing,
		// culture from flow_locale, and maxResults is fixed at 1.
		assertEquals("key=K&culture=en-US&maxResults=1&format=xml", context.getVariable("newQueryParam"));
		// In this en-US case the range 10 appears as 16.0 in the spatial filter, that is 10 × 1.6.
		// The store type and each capability become terms joined by %20And%20, with each
		// capability written as en_ plus its name gt ''. $inlinecount and the select parameters
		// come last, and with offset NA there is no $skip.
		assertEquals("http://localhost/REST/v1/data/ds/Stores?key=K&culture=en-US&maxResults=1&format=xml"
				+ "&$top=5&spatialFilter=nearby%2844.97,-93.26,16.0%29"
				+ "&$filter=SubTypeDescription%20Eq%20%27SuperStore%27%20And%20en_Pharmacy%20gt%20%27%27%20And%20en_Optical%20gt%20%27%27"
				+ "&$inlinecount=allpages&$select=Name", context.getVariable("target.url"));
	}

	@Test
	public void nearbyStoresUrlFromLatitudeAndLongitudeWithCapabilitiesAndAdminArea() {
		MessageContext context = nearbyStoresContext();
		context.setVariable("flow_locale", "fr-CA");
		context.setVariable("flow_offset", "10");
		context.setVariable("flow_storetype", "NA");
		context.setVariable("flow_capabilities", "Pharmacy");
		context.setVariable("latitude", "46.81");
		context.setVariable("longitude", "-71.21");
		context.setVariable("flow_adminarea", "QC");
		context.setVariable("flow_adminareaType", "subdivision");
		context.setVariable("request.querystring", "");
		// Here latitude and longitude replace flow_nearby in the spatial filter, and the range
		// stays 10. Store type NA drops the SubTypeDescription term. The capability prefix follows
		// the locale (fr_), the admin area joins the same filter with its quotes unencoded, and
		// offset 10 adds $skip before $inlinecount. The empty incoming query means format is not
		// carried over.
		new TargetUrlCreatorForGetNearbyStores().execute(context, new ExecutionContext());
		assertEquals("http://localhost/REST/v1/data/ds/Stores?key=K&culture=fr-CA&maxResults=1"
				+ "&$top=5&spatialFilter=nearby%2846.81,-71.21,10%29"
				+ "&$filter=fr_Pharmacy%20gt%20%27%27%20And%20AdminDistrict%20Eq%20'QC'"
				+ "&$skip=10&$inlinecount=allpages&$select=Name", context.getVariable("target.url"));
	}

	@Test
	public void nearbyStoresUrlJoinsStoreTypeAndAdminAreaInOneFilter() {
		MessageContext context = nearbyStoresContext();
		context.setVariable("flow_storetype", "SuperTarget");
		context.setVariable("flow_capabilities", "NA");
		context.setVariable("flow_adminarea", "MN");
		context.setVariable("flow_adminareaType", "subdivision");
		new TargetUrlCreatorForGetNearbyStores().execute(context, new ExecutionContext());
		String target = (String) context.getVariable("target.url");
		// Splitting with limit -1 counts the occurrences of $filter=. This checks that the store
		// type and admin area share one filter instead of producing two.
		assertEquals(1, target.split("\\$filter=", -1).length - 1);
		assertTrue(target.contains("&$filter=SubTypeDescription%20Eq%20%27SuperTarget%27%20And%20AdminDistrict%20Eq%20'MN'&"));
	}

	@Test
	public void nearbyStoresWithoutRangeAborts() {
		MessageContext context = nearbyStoresContext();
		// Without a range the callout aborts with the generic error, and target.url keeps its base
		// value, so no partial URL is written.
		context.setVariable("flow_nearbystores_range", null);
		assertEquals(ExecutionResult.ABORT, new TargetUrlCreatorForGetNearbyStores().execute(context, new ExecutionContext()));
		assertEquals("Internal Computational Error", context.getVariable("error.message"));
		assertEquals("http://localhost/REST/v1/data/ds", context.getVariable("target.url"));
	}

	/**
	 * Here flow_adminarea already includes its quotes, which this callout is expected to
	 * percent-encode as %27.
	 */
	private static MessageContext storesContext() {
		MessageContext context = new MessageContext();
		context.setVariable("target.url", "http://localhost/REST/v1/data/ds");
		context.setVariable("flow_adminarea", "'MN'");
		context.setVariable("flow_limit", "20");
		context.setVariable("flow_offset", "40");
		context.setVariable("flow_locale", "en-US");
		context.setVariable("keyBing", "K");
		context.setVariable("selectParamsNoDistanceToSendToBing", "&$select=Name");
		context.setVariable("request.querystring", "key=abc&adminarea=MN&limit=20&format=xml");
		return context;
	}

	@Test
	public void storesUrlTakesTopFromTheStoresLimit() {
		MessageContext context = storesContext();
		assertEquals(ExecutionResult.SUCCESS, new TargetUrlCreatorForGetStores().execute(context, new ExecutionContext()));
		// $top comes from flow_limit and $skip from flow_offset, and format=xml is carried over
		// from the incoming query ahead of the filter. targetPathSuffix is set to /Location for
		// this callout.
		assertEquals("http://localhost/REST/v1/data/ds/Location?key=K&culture=en-US&$top=20&format=xml"
				+ "&&$filter=AdminDistrict%20Eq%20%27MN%27&$skip=40&$inlinecount=allpages&$select=Name",
				context.getVariable("target.url"));
		assertEquals("/Location", context.getVariable("targetPathSuffix"));
	}

	@Test
	public void storesWithoutAdminAreaAborts() {
		MessageContext context = storesContext();
		context.setVariable("flow_adminarea", null);
		// A null admin area aborts with the generic error.message.
		assertEquals(ExecutionResult.ABORT, new TargetUrlCreatorForGetStores().execute(context, new ExecutionContext()));
		assertEquals("Internal Computational Error", context.getVariable("error.message"));
	}
}
