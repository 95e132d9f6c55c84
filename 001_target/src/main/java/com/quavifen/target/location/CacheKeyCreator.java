/*
 * Builds a cache key from the request and stores it, with a metadata flag, in the message context.
 * Query parameters are sorted with a locale Collator, so the same parameters in any order give the
 * same key, and the "key" parameter is left out. Then the "0"/"1" flag from checkIfMetaDataRequest
 * and each non-empty path variable are appended, separated by colons.
 */
package com.quavifen.target.location;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CacheKeyCreator implements Execution {
    private static final String CACHE_KEY = "cacheKey";
    private static final String REQUEST_QUERYSTRING = "request.querystring";
    private static final String APIKEY = "key";

    @Override
    public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
        StringBuilder cacheKey = new StringBuilder();

        String queryString = (String)messageContext.getVariable(REQUEST_QUERYSTRING);
        // request.querystring must be non-null, or split throws NullPointerException before any
        // variable is set; an empty string splits to one empty entry, so the key then begins with
        // ":".
        String[] queryStringArray = queryString.split("&");

        List<String> queryParams = Arrays.asList(queryStringArray);
        // Arrays.asList is backed by the array, so the sort reorders it in place; for example
        // "b=2&a=1" becomes "a=1:b=2:".
        Collections.sort(queryParams, Collator.getInstance());

        for(String queryParam : queryParams) {
            // Only the name before the first "=" is compared, so "key=abc" is dropped but "keyx=1"
            // is kept.
            if (!queryParam.split("=")[0].equals(APIKEY)) {
                cacheKey.append(queryParam).append(":");
            }
        }

        String isMetaDataRequest = checkIfMetaDataRequest(messageContext);

        String imagerySet = (String)messageContext.getVariable("path.imagerySet");
        String lat = (String)messageContext.getVariable("path.lat");
        String longi = (String)messageContext.getVariable("path.long");
        String travelMode = (String)messageContext.getVariable("path.travelMode");
        String place = (String)messageContext.getVariable("path.place");
        String locationid = (String)messageContext.getVariable("path.locationId"); 

        // The flag follows the trailing colon of the last query parameter, for example
        // "a=1:0:Aerial".
        cacheKey.append(isMetaDataRequest);
        // Path values are appended in a fixed order (imagerySet, travelMode, lat, long, place,
        // locationId); a null or empty value adds neither text nor separator.
        if (imagerySet!= null && imagerySet.length() > 0) {
            cacheKey.append(":").append(imagerySet);
        }
        if (travelMode!= null && travelMode.length() > 0) {
            cacheKey.append(":").append(travelMode);
        }
        if (lat!= null && lat.length() > 0) {
            cacheKey.append(":").append(lat);
        }
        if (longi!= null && longi.length() > 0) {
            cacheKey.append(":").append(longi);
        }
        if (place!= null && place.length() > 0) {
            cacheKey.append(":").append(place);
        }
        if (locationid!= null && locationid.length() > 0) {
            cacheKey.append(":").append(locationid);
        }

        messageContext.setVariable(CACHE_KEY, cacheKey.toString());
        messageContext.setVariable("isMetaDataRequest", isMetaDataRequest);
        return ExecutionResult.SUCCESS;
    }

    /**
     * Returns "1" when message.uri contains "metadata" anywhere (case-sensitive), else "0"; a null
     * URI throws NullPointerException.
     */
    private String checkIfMetaDataRequest(MessageContext messageContext) {
        String isMetaDataRequest = "0";
        String path = (String)messageContext.getVariable("message.uri");
        if (path.contains("metadata")) {
            isMetaDataRequest = "1";
        } else {
            isMetaDataRequest = "0";
        }
        return isMetaDataRequest;
    }
}
