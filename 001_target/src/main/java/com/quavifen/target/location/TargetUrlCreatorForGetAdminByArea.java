/*
 * Extends target.url with a location-search path and a query that filters by administrative
 * district. The locale defaults to en-US and the page size to 250, while offset and adminarea are
 * optional clauses. Key, access id and data source come from flow variables and are joined without
 * encoding. Any exception records error.message and error.content and returns ABORT; otherwise the
 * rewritten target.url is stored and SUCCESS is returned.
 */
package com.quavifen.target.location;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TargetUrlCreatorForGetAdminByArea implements Execution {

    private static final String EN = "en";
    private static final String EN_US = "en-US";

    private static final String KEYBING ="keyBing";
    private static final String TARGET_URL = "target.url";
    private static final String REQUEST_QUERYPARAM_ADMINAREA = "request.queryparam.adminarea";
    private static final String LOCATION_ACCESS_ID_BING = "locationAccessIdBing";
    private static final String BING_LOCATION_DATASOURCE = "bingLocationDataSource";
    private static final String REQUEST_QUERYPARAM_OFFSET = "request.queryparam.offset";
    private static final String REQUEST_QUERYPARAM_LIMIT = "request.queryparam.limit";
    private static final String FLOW_LOCALE = "flow_localeValue";

    @Override
    public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
        try {
            String target = (String) messageContext.getVariable(TARGET_URL);
            String uri = "";
            String locale = (String) messageContext.getVariable(FLOW_LOCALE);
            if (locale == null || locale.length() < 1) {
                locale = EN_US;
            }
            String adminArea = (String) messageContext.getVariable(REQUEST_QUERYPARAM_ADMINAREA);
            String limit = (String) messageContext.getVariable(REQUEST_QUERYPARAM_LIMIT);
            String offset = (String) messageContext.getVariable(REQUEST_QUERYPARAM_OFFSET);
            String keyBing = (String) messageContext.getVariable(KEYBING);
            String locationAccessId = (String) messageContext.getVariable(LOCATION_ACCESS_ID_BING);
            String bingLocationDataSource = (String) messageContext.getVariable(BING_LOCATION_DATASOURCE);

            // String concatenation turns any null among these three variables into the text "null"
            // instead of failing.
            uri = locationAccessId + "/" + bingLocationDataSource + "/Location?";
            
            //Adds required attributes for all calls

            uri += "key=" + keyBing + "&o=xml" + "&culture=" + locale + "&$inlinecount=allpages"; 
            //Skip clause
            if (offset!= null && offset.length() > 0) {
                // The offset is percent-encoded; a plain number such as "10" passes through
                // unchanged.
                uri += "&$skip=" + encodeQueryValue(offset); 
            } 
            // Limit clause
            if (limit!= null && limit.length() > 0) {
                 uri += "&$top=" + encodeQueryValue(limit); 
            } else {
                 // Without a usable limit the request asks for 250 results.
                 uri += "&$top=" + "250";
            }
            //Filter clause
            String filterValue = adminArea == null ? null : encodeQueryValue(adminArea.replace("'", "''"));
            if (filterValue != null) {
                // The clause is added whenever adminarea is present, so an empty value still
                // yields AdminDistrict Eq ''.
                uri += "&$filter=" + "AdminDistrict" + "%20Eq%20" + "'" + filterValue + "'";
            }
            target += "/" + uri;
            messageContext.setVariable(TARGET_URL, target);
        } catch (Exception e) {
            messageContext.setVariable("error.message", "Internal Computational Error");
            messageContext.setVariable("error.content", e.getMessage());
            return ExecutionResult.ABORT;
        }

        return ExecutionResult.SUCCESS;
    }

    /**
     * URLEncoder produces form encoding, where a space is "+"; replacing it with "%20" gives query
     * encoding. A literal "+" in the input is already "%2B", so it is not affected.
     */
    private static String encodeQueryValue(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }
}
