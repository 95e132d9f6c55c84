/*
 * Builds the full target URL for a nearby-store search. It joins target.url and targetPathSuffix,
 * then the caller's pass-through query parameters, then a query with $top, a spatialFilter
 * nearby(point,range), optional store-type, capability and admin-area $filter clauses, $skip,
 * $inlinecount and a preset select suffix. The point comes from the latitude and longitude
 * variables when both exist, otherwise from flow_nearby. The query part is also saved as
 * newQueryParam, and any exception sets the error variables and returns ABORT.
 */
package com.quavifen.target.stores;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

public class TargetUrlCreatorForGetNearbyStores implements Execution {

    private static final String EN = "en";
    private static final String EN_US = "en-US";

    private static final String TARGET_PATH_SUFFIX = "targetPathSuffix";
    private static final String TARGET_URL = "target.url";
    private static final String SELECT_PARAMS_TO_SEND_TO_BING = "selectParamsToSendToBing";
    private static final String FLOW_ADMINAREA = "flow_adminarea";
    private static final String FLOW_CAPABILITIES = "flow_capabilities";
    private static final String FLOW_STORETYPE = "flow_storetype";
    private static final String FLOW_NEARBY = "flow_nearby";

    private static final String FLOW_NEARBYSTORES_LIMIT = "flow_nearbystores_limit";
    private static final String FLOW_OFFSET = "flow_offset";
    private static final String FLOW_NEARBYSTORES_RANGE = "flow_nearbystores_range";
    private static final String FLOW_LOCALE = "flow_locale";

    @Override
    public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
        try {
            String target = (String) messageContext.getVariable(TARGET_URL);
            String suffix = (String) messageContext.getVariable(TARGET_PATH_SUFFIX);
            // The suffix is appended directly, then "?" starts the query string.
            target += suffix +"?";
         
            String uri = "";
            String locale = (String) messageContext.getVariable(FLOW_LOCALE);
            String rangeStr = (String) messageContext.getVariable(FLOW_NEARBYSTORES_RANGE);
            // The range must parse as a float; a null or text value throws and leads to ABORT.
            float range = Float.parseFloat(rangeStr);
            String skip = (String) messageContext.getVariable(FLOW_OFFSET);
            String limit = (String) messageContext.getVariable(FLOW_NEARBYSTORES_LIMIT);
            String nearby = null;
            
            String filter = (String) messageContext.getVariable(FLOW_STORETYPE);
            String capabilities = (String) messageContext.getVariable(FLOW_CAPABILITIES);
            String adminArea = (String) messageContext.getVariable(FLOW_ADMINAREA);
            String adminAreaType = (String) messageContext.getVariable("flow_adminareaType");


            // check for lat and long queryparams
            Object latitude = messageContext.getVariable("latitude");
            Object longitude = messageContext.getVariable("longitude");

            // Both coordinates are needed; if either is missing the whole point comes from
            // flow_nearby. For example, 41.9 and -87.6 become "41.9,-87.6".
            if (latitude != null && longitude != null) {
            	nearby =  latitude.toString()+","+longitude.toString(); 
            } else {
            	nearby =(String) messageContext.getVariable(FLOW_NEARBY );
            }

            /**
             * adminAreaType will be either a 'country' or a 'subdivision'
             */
            
            
            String filterParamAdded = "false";
            String prefix = null;
            
            // The limit is inserted raw; a null limit becomes "$top=null".
            uri+="$top="+ limit;
            // The prefix defaults to "fr_" and is replaced below by "en_" when the locale contains
            // "en".
            prefix = "fr_";
                        
            // Only locales containing "en-US" scale the range by 1.6: range "5" becomes 8.0f and
            // rangeStr "8.0". Other locales keep the original text, and a null locale throws.
            if(locale.contains(EN_US))  {
        		float conRange = (float) (range * 1.6);
        		rangeStr = Float.toString(conRange);
        	}
            // "en-US" also contains "en", so it gets both the scaled range and the "en_" prefix;
            // the test is case-sensitive, and any locale without "en", such as "de-DE", keeps
            // "fr_".
            if(locale.contains(EN)) {
            	prefix = "en_";
            }
            
            // Add a spatialFilter parameter
            uri += "&spatialFilter=nearby%28"+ nearby + "," + rangeStr + "%29";
            
            //Add subtype clause
            if(!filter.contains("NA")) {
            	// Recording that a $filter is open lets the capability and admin-area clauses
            	// below join it with And instead of starting a second one.
            	filterParamAdded = "true";
            	uri += "&$filter=SubTypeDescription%20Eq%20" + "%27" + filter + "%27";
            }
                
            //Add capabilities clause
            if(!filter.contains("NA") && !capabilities.contains("NA")){
            	// With both a store type and capabilities, each capability is ANDed onto the
            	// store-type filter. For example, type "Mall" and "pharmacy,atm" with "en_" give
            	// "...%27Mall%27%20And%20en_pharmacy%20gt%20%27%27%20And%20en_atm%20gt%20%27%27".
            	for(String capability : capabilities.split(",")){
            		uri += "%20And%20" + prefix + capability +"%20gt%20%27%27";
            	}
            }// No StoreType Filter Parameter: filter on capabilities only
            else if (!capabilities.contains("NA")){
            	// Without a store type, the capabilities open the $filter themselves.
            	filterParamAdded = "true";
            	
            	uri += "&$filter=";
            	for(String capability : capabilities.split(",")) {
            		// Each capability is followed by "%20And%20", which is 9 characters long.
            		uri += prefix + capability  + "%20gt%20%27%27" + "%20And%20";
            	}
            	// Cuts the final 9-character "%20And%20", so "atm" alone leaves
            	// "&$filter=en_atm%20gt%20%27%27".
            	uri = uri.substring(0, uri.length() - 9); //remove last And
            }
            
          //Adding AdminArea to URI
            
            if(adminArea != null && !adminArea.isEmpty())
    		{
    			// When a $filter is open the admin area is ANDed onto it; otherwise it starts the
    			// $filter. A type other than country or subdivision (ignoring case) adds nothing,
    			// and the area is quoted with raw apostrophes and not encoded.
    			if(filterParamAdded.equalsIgnoreCase("true")) {
    				if("country".equalsIgnoreCase(adminAreaType)) {
    					uri += "%20And%20" + "CountryRegion%20Eq%20" + "'" + adminArea+ "'"; 
    				}
    				else if("subdivision".equalsIgnoreCase(adminAreaType)) {
    					uri += "%20And%20" + "AdminDistrict%20Eq%20" + "'" + adminArea+ "'";
    				}
    			} else {
    				if("country".equalsIgnoreCase(adminAreaType)) {
    					uri += "&$filter=" + "CountryRegion%20Eq%20" + "'" + adminArea+ "'"; 
    				} else if("subdivision".equalsIgnoreCase(adminAreaType)) {
    					uri += "&$filter=" + "AdminDistrict%20Eq%20" + "'" + adminArea+ "'";
    				}
    					
    			}
    			
    		}

            //Add skip clause
            if (!skip.contains("NA")) {
                // The offset is read again from flow_offset, so it is the same value that was
                // tested; a null offset throws before this test.
                uri += "&$skip=" + messageContext.getVariable(FLOW_OFFSET);
            }
            
            uri += "&$inlinecount=allpages";
            
            //Add select clause which is a static list of all params we want in the repsonse
            uri += messageContext.getVariable(SELECT_PARAMS_TO_SEND_TO_BING);
            
       
			
			//Tack on auth code to query string
            
			String newQueryParam = "";
			String queryKey = "";
			
			// Comparing "" first keeps the check null-safe; pass-through runs only for a present,
			// non-empty query string.
			if(!"".equals(messageContext.getVariable("request.querystring")) && messageContext.getVariable("request.querystring") != null)
			{
				String[] queryParamArray = ((String) messageContext.getVariable("request.querystring")).split("&");
				for(String query : queryParamArray)
				{
					// Names listed below are dropped because they are rebuilt from flow variables:
					// key, culture and the query clauses. Only the text before the first "=" is
					// compared.
					queryKey = query.split("=")[0];
					if(queryKey != null || queryKey != "")
					{
						if(queryKey.equals("key") || queryKey.equals("offset") || queryKey.equals("limit") || queryKey.equals("locale") || queryKey.equals("storeType") || queryKey.equals("capabilities") || queryKey.equals("nearby") || queryKey.equals("range"))
						{
							continue;
						}
					}
					// Any other parameter is passed through verbatim, so "nearby=1,2&brand=x"
					// keeps only "&brand=x".
					newQueryParam += "&" + query;
				}	
			}
			
			// The query starts with key, culture and maxResults=1, and then the pass-through
			// parameters follow; culture uses flow_locale unencoded.
			newQueryParam = "key=" + messageContext.getVariable("keyBing") + "&culture=" + messageContext.getVariable(FLOW_LOCALE) + "&maxResults=1" + newQueryParam;
			messageContext.setVariable("newQueryParam",newQueryParam);
            // The result is base + suffix + "?" + newQueryParam + "&" + uri, and uri begins with
            // "$top", so this "&" separates the two parts.
            target += newQueryParam+"&"+uri;
            messageContext.setVariable(TARGET_URL, target);
        } catch (Exception e) {
            messageContext.setVariable("error.message", "Internal Computational Error");
            messageContext.setVariable("error.content", e.getMessage());
            return ExecutionResult.ABORT;
        }

        return ExecutionResult.SUCCESS;
    }
}
