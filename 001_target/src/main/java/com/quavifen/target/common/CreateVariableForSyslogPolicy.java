/*
 * Copies response and error details from flow variables into string variables for a syslog
 * message: status_code, responseSize, faultCode, domain_name, time_seconds and isCacheHit. Absent
 * or empty status, size and error values fall back to "200", "" and "". Any exception, such as a
 * value of an unexpected type, sets error.message and error.content and returns ABORT instead of
 * SUCCESS.
 */
package com.quavifen.target.common;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.IOIntensive;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

@IOIntensive
public class CreateVariableForSyslogPolicy implements Execution {
  private static final String RESPONSE_CODE = "response.status.code";
  private static final String RESPONSE_LENGTH = "target.received.content.length";
  private static final String ERROR = "error.state";
  private static final String ENVIRONMENT_NAME = "environment.name";
  private static final String SECONDS = "system.time.second";

  @Override
  public ExecutionResult execute(final MessageContext messageContext, final ExecutionContext context) {
    try {

      String status_code = "200";
      if ((messageContext.getVariable(RESPONSE_CODE) != null) && !(messageContext.getVariable(RESPONSE_CODE).equals(""))) {
        // The cast needs an Integer; a status held as text throws ClassCastException and the catch
        // block aborts the policy.
        status_code = Integer.toString((Integer) messageContext.getVariable(RESPONSE_CODE));
      }
      messageContext.setVariable("status_code", status_code);

      String responseSize = "";
      if ((messageContext.getVariable(RESPONSE_LENGTH) != null) && !(messageContext.getVariable(RESPONSE_LENGTH).equals(""))) {
        // Same rule as status_code, but the value must be a Long; for example 512 becomes "512".
        responseSize = Long.toString((Long) messageContext.getVariable(RESPONSE_LENGTH));
      }
      messageContext.setVariable("responseSize", responseSize);

      String errorstate = "";

      if ((messageContext.getVariable(ERROR) != null) && !(messageContext.getVariable(ERROR).equals("")))//"error.state"
      {
        errorstate = Integer.toString((Integer) messageContext.getVariable(ERROR));
      }
      messageContext.setVariable("faultCode", errorstate);

      String appEnv = (String) messageContext.getVariable(ENVIRONMENT_NAME);
      // A missing environment name is joined as text, giving "4G-null".
      messageContext.setVariable("domain_name", "4G-" + appEnv);

      // There is no default here: an absent system.time.second fails when it is unboxed, so the
      // catch block runs.
      String seconds = Integer.toString((Integer) messageContext.getVariable(SECONDS));
      messageContext.setVariable("time_seconds", seconds);
      Boolean isCacheHit = false;
      // A hit is a value of true (a Boolean or the text "true"); false or an absent variable is a miss.
      if (messageContext.getVariable("responsecache.responseCache.cachehit") != null) {

        // Boolean.valueOf ignores case, so "TRUE" also counts as a hit.
        isCacheHit = Boolean.valueOf(messageContext.getVariable("responsecache.responseCache.cachehit").toString());
      }

      messageContext.setVariable("isCacheHit", isCacheHit.toString());

      return ExecutionResult.SUCCESS;
    } catch (Exception e) {
      messageContext.setVariable("error.message", "Internal Computational Error");
      messageContext.setVariable("error.content", e.getMessage());
      return ExecutionResult.ABORT;
    }

  }
}
