// Stand-in for the API gateway's type: the gateway hands one to every callout, which calls nothing on it.
package com.quavifen.flow.execution;

public class ExecutionContext {
}
