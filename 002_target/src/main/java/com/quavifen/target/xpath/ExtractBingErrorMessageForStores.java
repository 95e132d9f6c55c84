/*
 * Parses the response body as XML and stores the text of the first element with local name
 * "message", under any namespace, in the bingErrorMessage flow variable. It sets the same stage
 * markers as the location variant ("started", "bingresponse", "evalueateComplete") and records the
 * match count in "listsize". A parse failure, an empty body or no matching element makes it set
 * error.message and error.content and return ABORT. Otherwise the result is SUCCESS.
 */
package com.quavifen.target.xpath;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.IOIntensive;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@IOIntensive
public class ExtractBingErrorMessageForStores implements Execution {
       
    public ExecutionResult execute(MessageContext context,
            ExecutionContext executionContext) {
    	
        try {
        	context.setVariable("started", "true");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                    .newInstance();
            // Keep external entities and DTDs from being resolved
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The body is parsed as the characters it holds. A body that is empty or not
            // well-formed XML throws here and leads to ABORT.
            Document bingResponse = dBuilder.parse(new InputSource(new StringReader(context
                    .getResponseMessage().getContent())));
            
            context.setVariable("bingresponse", "true");
            	// normalize joins adjacent text nodes, so each element's text reaches the XPath
            	// below as a single node.
            	bingResponse.getDocumentElement().normalize();
            
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();

            // local-name() ignores namespaces, so for example both <message> and <ns:message>
            // match.
            XPathExpression expr = xpath
                    .compile("//*[local-name()='message']/text()");
            
            Object result = expr.evaluate(bingResponse, XPathConstants.NODESET);
            
            context.setVariable("evalueateComplete", "true");
            
            NodeList nodes = (NodeList) result;
            
            // A count of 0 here means the following item(0) call throws and the step aborts.
            context.setVariable("listsize", nodes.getLength());
            
            // item(0) is null when nothing matched, and calling getNodeValue on it throws into the
            // catch, which returns ABORT.
            nodes.item(0).getNodeValue();
            
            // Only the first matching element's text is kept, even when the response holds
            // several.
            context.setVariable("bingErrorMessage", nodes.item(0).getNodeValue());
         
            
        } catch (Exception e) {
            // The fixed text marks every failure the same way; e.getMessage() carries the specific
            // cause and can be null.
            context.setVariable("error.message", "Internal Computational Error");
            context.setVariable("error.content", e.getMessage());
            return ExecutionResult.ABORT;
        }
        return ExecutionResult.SUCCESS;
    }

}
