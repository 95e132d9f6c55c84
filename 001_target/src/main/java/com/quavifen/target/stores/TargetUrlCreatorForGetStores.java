/*
 * Builds the target URL for listing the stores in one administrative district. The URL is
 * target.url + "/Location?", then key, culture and $top from flow variables, the pass-through
 * request parameters, a $filter on AdminDistrict, an optional $skip, $inlinecount and a select
 * suffix without distance. It also sets targetPathSuffix to "/Location" and copies the finished
 * URL into target.url, newQueryParam and targetURLForTesting. An exception inside the try sets the
 * error variables and returns ABORT.
 */
package com.quavifen.target.stores;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

public class TargetUrlCreatorForGetStores implements Execution {
    private static final String REQUEST_QUERYSTRING = "request.querystring";
    private static final String FLOW_LIMIT = "flow_limit";
    private static final String TARGET_URL = "target.url";
    private static final String TARGET_PATH_SUFFIX = "targetPathSuffix";
    private static final String FLOW_OFFSET = "flow_offset";
    private static final String FLOW_ADMINAREA = "flow_adminarea";
    private static final String TOP = "$top";
    private static final String FILTER = "&$filter";
    private static final String ADMINDISTRICT = "AdminDistrict%20Eq%20%27";
    private static final String SINGLEQUOTE = "%27";
    private static final String SKIP = "&$skip=";
    private static final String INLINECOUNT = "&$inlinecount=allpages";

    @Override
    public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
        
        // This runs before the try; a null target.url just becomes the text "null/Location?".
        String target = (String) messageContext.getVariable(TARGET_URL) + "/Location?";
        try {
            String uri = "";
            // flow_adminarea is required, because null throws and leads to ABORT. Apostrophes are
            // removed so none can close the %27-quoted literal early: "O'Hare" becomes "OHare".
            String adminArea = ((String) messageContext.getVariable(FLOW_ADMINAREA)).replaceAll("'", "");
            String flowLimit = (String) messageContext.getVariable(FLOW_LIMIT);
            String skip = (String) messageContext.getVariable(FLOW_OFFSET);
            String selectParamsNoDistanceToSendToBing = (String) messageContext.getVariable("selectParamsNoDistanceToSendToBing");  

            // This is set before the URL is built, so it stays set even when a later step aborts.
            messageContext.setVariable(TARGET_PATH_SUFFIX, "/Location");
            //Add admin area clause
            uri += FILTER + "=" + ADMINDISTRICT + adminArea + SINGLEQUOTE;
            //Add skip clause
            if (!skip.contains("NA")) {
                // "NA" marks a missing offset; a null offset throws before this test.
                uri += SKIP + skip;
            }
            // The select suffix is appended raw, and a null value adds the text "null".
            uri +=INLINECOUNT+selectParamsNoDistanceToSendToBing;
            
            // Tack on auth code to query string
            String newQueryParam = "";
            String queryKey = "";
            if(!"".equals(messageContext.getVariable(REQUEST_QUERYSTRING)) && messageContext.getVariable(REQUEST_QUERYSTRING) != null)
            {
                String[] queryParamArray = ((String) messageContext.getVariable(REQUEST_QUERYSTRING)).split("&");
                for(String query : queryParamArray)
                {
                    // Only the name before the first "=" is compared against the dropped names.
                    queryKey = query.split("=")[0];
                    if(queryKey != null || queryKey != "")
                    {
                        // This drop list names adminarea, which the district filter rebuilds;
                        // other parameters are passed through verbatim.
                        if(queryKey.equals("key") || queryKey.equals("offset") || queryKey.equals("limit") || queryKey.equals("locale") || queryKey.equals("adminarea") || queryKey.equals("range"))
                        {
                            continue;
                        }
                    }
                    newQueryParam += "&" + query;
                }   
            }

            // $top comes from flow_limit and sits in the leading query part; culture uses
            // flow_locale unencoded.
            newQueryParam = "key=" + messageContext.getVariable("keyBing") + "&culture=" + messageContext.getVariable("flow_locale") + "&$top=" +
                    flowLimit+ newQueryParam;
            // The parts are joined in a fixed order: base, key, culture and $top, then the
            // pass-through parameters, "&", and finally the filter clauses.
            target = target + newQueryParam + "&" + uri;
            // Look at this area for testing
            String targetURLForTesting = target;
            // newQueryParam receives the whole target URL here, not just the query part.
            messageContext.setVariable("newQueryParam", target);
            messageContext.setVariable("targetURLForTesting", targetURLForTesting);
            messageContext.setVariable(TARGET_URL, target);
        } catch (Exception e) {
            messageContext.setVariable("error.message", "Internal Computational Error");
            messageContext.setVariable("error.content", e.getMessage());
            return ExecutionResult.ABORT;
        }

        return ExecutionResult.SUCCESS;
    }
}
