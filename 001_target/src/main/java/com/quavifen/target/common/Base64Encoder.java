/*
 * Builds an HTTP Basic credential from the flow variables key and oauth_consumer_secret, joined by
 * a colon and Base64-encoded, and stores it with the "Basic " prefix in base64EncodedKeySecret.
 */
package com.quavifen.target.common;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import org.apache.commons.codec.binary.Base64;

public class Base64Encoder implements Execution {

	@Override
	public ExecutionResult execute(MessageContext msgCtxt,
			ExecutionContext exeCtxt) {
		String key = ((String)msgCtxt.getVariable("key"));
		String oauthConsumerSecret = (String)msgCtxt.getVariable("oauth_consumer_secret");
		String keyAndSecret = key + ":" + oauthConsumerSecret;
		// getBytes uses the platform default charset; for example "abc" and "xyz" give "abc:xyz",
		// encoded as "YWJjOnh5eg==". A missing variable is joined as the text null.
		byte[] encodedKey = Base64.encodeBase64(keyAndSecret.getBytes());
		// HTTP Basic authorization header value
		String base64EncodedKeySecret = "Basic " + new String(encodedKey);
		msgCtxt.setVariable("base64EncodedKeySecret", base64EncodedKeySecret); 
		return ExecutionResult.SUCCESS;
	}

}
