// Stand-in for the API gateway's type: the interface every callout implements.
package com.quavifen.flow.execution.spi;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.MessageContext;

public interface Execution {
	ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext);
}
