/*
 * Appends one name=value pair, read from cacheKeyFragment and cacheKeyValue, to the cacheKey
 * variable, such as the one CacheKeyCreator writes, with a colon between them.
 */
package com.quavifen.target.common;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.IOIntensive;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

@IOIntensive
public class UpdateCacheKey implements Execution{
	private static final String CACHE_KEY_VALUE = "cacheKeyValue";
	private static final String CACHE_KEY_FRAGMENT = "cacheKeyFragment";
	private static final String CACHE_KEY = "cacheKey";

	@Override
	public ExecutionResult execute(MessageContext messageContext,
			ExecutionContext exeCtxt) {
		
		String key = (String)messageContext.getVariable(CACHE_KEY);	
		StringBuilder newKey = new StringBuilder(key);
		// For example, key "q=x", fragment "store" and value "42" give "q=x:store=42". A missing
		// fragment or value is appended as null.
		newKey.append(":").append((Object) messageContext.getVariable(CACHE_KEY_FRAGMENT)).append("=").append((Object) messageContext.getVariable(CACHE_KEY_VALUE));
		
		messageContext.setVariable(CACHE_KEY, newKey.toString());
		
		return ExecutionResult.SUCCESS;
	}
	
}
