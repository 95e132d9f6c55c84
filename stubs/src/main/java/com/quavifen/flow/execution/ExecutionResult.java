// Stand-in for the API gateway's type: what a callout's execute returns to the flow.
package com.quavifen.flow.execution;

public enum ExecutionResult {
	SUCCESS, ABORT
}
