package com.quavifen.target.common;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.IOIntensive;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@IOIntensive
public class CacheKeyCreator implements Execution {
  private static final String CACHE_KEY_FRAGMENT_VALUE = "cacheKeyFragmentValue";
  private static final String CACHE_KEY_FRAGMENT_NAME = "cacheKeyFragmentName";
  private static final String CACHE_KEY_FRAGMENT_COUNT = "cacheKeyFragmentCount";
  private static final String CACHE_KEY = "cacheKey";
  private static final String REQUEST_QUERYSTRING = "request.querystring";
  private static final String APIKEY = "key";

  public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
    StringBuilder cacheKey = new StringBuilder();

    //Check Prefix for CacheKeyFragment. If this is set, then a Fragment was set as a part of the REQUEST processing. 
    String cacheKeyFragmentCount = (String) messageContext.getVariable(CACHE_KEY_FRAGMENT_COUNT);
    if (cacheKeyFragmentCount != null && !cacheKeyFragmentCount.isEmpty()) {
      // A count that is not a number throws NumberFormatException, which is not caught here.
      int countOfFragments = Integer.valueOf(cacheKeyFragmentCount);
 
      // Fragments are read from name1/value1 up to the given count, starting at 1. A missing pair
      // appends "null=null:".
      for (int counter = 1; counter <= countOfFragments; counter++) {
        String fragmentKeyLabel = CACHE_KEY_FRAGMENT_NAME + counter;
        String fragmentValueLabel = CACHE_KEY_FRAGMENT_VALUE + counter;
        String key = (String) messageContext.getVariable(fragmentKeyLabel);
        String value = (String) messageContext.getVariable(fragmentValueLabel);
        cacheKey.append(key).append("=").append(value).append(":");
      }
    }
 
    String queryString = (String) messageContext.getVariable(REQUEST_QUERYSTRING);
    if (queryString != null && !queryString.isEmpty()) {
      String[] queryStringArray = queryString.split("&");
      List<String> queryParamsWithValues = Arrays.asList(queryStringArray);
      // locale-aware sort so the key does not depend on parameter order
      Collections.sort(queryParamsWithValues, Collator.getInstance());
      for (String queryParamWithValue : queryParamsWithValues) {
        // the API key is left out of the cache key; other names that start with it stay
        if (!queryParamWithValue.split("=")[0].equals(APIKEY))
          cacheKey.append(queryParamWithValue).append(":");
      }
    }
    
      //if last character is ":", delete it
    if (cacheKey.length() > 1) {
      cacheKey.deleteCharAt(cacheKey.length() - 1);
    }

    messageContext.setVariable(CACHE_KEY, cacheKey.toString());

    return ExecutionResult.SUCCESS;
  }
}
