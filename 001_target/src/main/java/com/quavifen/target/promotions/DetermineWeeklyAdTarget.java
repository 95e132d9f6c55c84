/*
 * Sets one "true"/"false" flag variable for each entry of a fixed resource-to-variable map,
 * according to whether message.uri contains that resource name. The map has one entry, so "search"
 * in the URI sets IsPageViewCall.
 */
package com.quavifen.target.promotions;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import java.util.HashMap;
import java.util.Map;

public class DetermineWeeklyAdTarget implements Execution {
    /**
     * Filled once in the static initializer and only read afterwards; each added entry adds one
     * more flag.
     */
    private static final Map<String, String> resourcesAndTargets;

    static { 
        resourcesAndTargets = new HashMap<>(); 
        resourcesAndTargets.put("search", "IsPageViewCall");
    }

   
    @Override
    public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
        // each target flag is "true" when the request path holds its resource
        String uri = (String) messageContext.getVariable("message.uri");
        for (Map.Entry<String, String> resourceAndTarget : resourcesAndTargets.entrySet()) {
            // This is a plain substring test, so "/research/x" also gives "true"; a null
            // message.uri throws NullPointerException.
            messageContext.setVariable(resourceAndTarget.getValue(), Boolean.toString(uri.contains(resourceAndTarget.getKey())));
        }
        return ExecutionResult.SUCCESS;
    }
}
