/*
 * Runs the request body through three XSLT stylesheets chained as SAX handlers: the one named by
 * the xslfile flow variable, then remove_namespaces.xsl, then remove_empty_nodes.xsl. The final
 * output replaces the message content. Compiled stylesheets are kept as Templates in a static map
 * keyed by file name and filled on first use by getAndStoreTemplates. Each run creates fresh
 * handlers from them, since Templates may be shared across threads while handlers may not. Before
 * parsing, the body is HTML-unescaped; failures are logged with their stack trace, set error
 * variables and return ABORT.
 */
package com.quavifen.target.xslt;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.IOIntensive;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

@IOIntensive
public class XsltChaining implements Execution {

	/**
	 * LOCALE is the stylesheet parameter name, and LOCALE_VALUE names the flow variable that
	 * supplies its value.
	 */
	private static final String LOCALE = "locale";
	private static final String LOCALE_VALUE = "localeValue";
	private static final String XSLFILE = "xslfile";
	private static final String REMOVE_EMPTY_NODES_XSL = "remove_empty_nodes.xsl";
	private static final String REMOVE_NAMESPACES_XSL = "remove_namespaces.xsl";
	private static final String SAXON_TRANSFORMER_FACTORY_IMPL_CLASS = "net.sf.saxon.TransformerFactoryImpl";

	ThreadLocal<TransformerFactory> threadLocalFactory = new ThreadLocal<TransformerFactory>();

	ThreadLocal<Transformer> threadLocalTransformer = new ThreadLocal<Transformer>();

	ThreadLocal<StreamSource> threadLocalStreamSource = new ThreadLocal<StreamSource>();

	/**
	 * Shared across threads and instances. Writes go through synchronized methods; the CACHE.get
	 * reads in doTransformation are not synchronized, which a concurrent map allows.
	 */
	private static final Map<String, Templates> CACHE = new ConcurrentHashMap<String, Templates>();
	/**
	 * The logger is named by a fixed string instead of by this class.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger("XsltJavaCallout_Debug");
	
    public ExecutionResult execute(MessageContext messageContext,
            ExecutionContext executionContext) {
    	
        try {
        	// ConcurrentHashMap rejects null keys, so a missing xslfile variable throws at the
        	// cache lookup and ends in ABORT.
        	String xslFileName = (String) messageContext.getVariable(XSLFILE);
            // May be null, in which case no locale parameter is passed to the stylesheet.
            String localeValue = (String) messageContext.getVariable(LOCALE_VALUE);
            doTransformation(messageContext,xslFileName,localeValue);

        } catch (Exception e) {
            messageContext.setVariable("error.message", "Internal Computational Error");
            messageContext.setVariable("error.content", e.getMessage());
            // The banner and the full stack trace are logged as two separate error entries.
            logger.error("---------- XsltJavaCallOut failed ---------");
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			logger.error(exceptionAsString);
            return ExecutionResult.ABORT;
        }

        return ExecutionResult.SUCCESS;
    }
    
    /**
     * Unescapes twice, then escapes every ampersand again. For example "&amp;lt;b&amp;gt;" becomes
     * "<b>", and a bare "&" becomes "&amp;" so the parser accepts it.
     */
    private static String dounescape(MessageContext context){
    	
		String cString = StringEscapeUtils.unescapeHtml(context.getMessage().getContent());
		cString = StringEscapeUtils.unescapeHtml(cString);
		cString = cString.replace("&", "&amp;");
		
		return cString;
	}
    
    private static void doTransformation(MessageContext context, String xslFileName, String localeValue) throws Exception{
    	
        //Get the request body
        String cString = dounescape(context);
        
        // threadLocalFactory belongs to this new instance, so getFactory creates a fresh Saxon
        // factory on every call.
        XsltChaining obj = new XsltChaining();
        TransformerFactory factory = obj.getFactory();
        Transformer transformer = null;
        ByteArrayOutputStream bios = null;
        try
        {
        	// If the factory lacks SAX source or result support, nothing is transformed, the
        	// content stays unchanged, and execute still returns SUCCESS.
        	if (factory.getFeature(SAXSource.FEATURE)
                    && factory.getFeature(SAXResult.FEATURE)) {
        		SAXTransformerFactory saxTFactory = ((SAXTransformerFactory) factory);
        		
        		// Two threads that miss the cache together both compile. getAndStoreTemplates is
        		// synchronized, so they run one after the other, and the later put replaces the
        		// earlier entry with an equivalent Templates.
        		Templates configuredXSL = CACHE.get(xslFileName);
                if(configuredXSL == null)
                	configuredXSL = getAndStoreTemplates(xslFileName, context);
                
                
                //get the XSL used to remove the namespaces
                Templates removeNameSpacesXSL = CACHE.get(REMOVE_NAMESPACES_XSL);
                if(removeNameSpacesXSL == null)
                	removeNameSpacesXSL = getAndStoreTemplates(REMOVE_NAMESPACES_XSL, context);
                
                //get the XSL used to remove the empty nodes
                Templates removeEmptyNodesXSL = CACHE.get(REMOVE_EMPTY_NODES_XSL);
                if(removeEmptyNodesXSL == null)
                	removeEmptyNodesXSL = getAndStoreTemplates(REMOVE_EMPTY_NODES_XSL, context);
        		 
        		// For each Stylesheet, get a TransformerHandler object from the factory 
                TransformerHandler configuredXSLTransHandler = saxTFactory.newTransformerHandler(configuredXSL);
             // Set the locale variable dynamically, when there is one.
                if (localeValue != null)
                	configuredXSLTransHandler.getTransformer().setParameter(LOCALE, localeValue);
              //Similarly get a transform handler for the namespace remove xsl
                TransformerHandler removeNamespacesTransHandler = saxTFactory.newTransformerHandler(removeNameSpacesXSL);
                //Similarly get a transform handler for the empty nodes remove xsl
                TransformerHandler removeEmptyNodesTransHandler = saxTFactory.newTransformerHandler(removeEmptyNodesXSL);
                
                XMLReader reader = XMLReaderFactory.createXMLReader();
                // Keep external entities and DTDs from being resolved
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // The reader feeds SAX events into the first stylesheet. Registering the handler
                // as lexical handler also passes comments and CDATA boundaries on to it.
                reader.setContentHandler(configuredXSLTransHandler);
                reader.setProperty("http://xml.org/sax/properties/lexical-handler", configuredXSLTransHandler);
                
                bios = new ByteArrayOutputStream();
				StreamResult result = new StreamResult(bios);
				
				// The chain must be wired before parsing, because the stages run while the reader
				// parses: the first stylesheet feeds namespace removal, which feeds empty-node
				// removal, which writes bytes to bios.
				configuredXSLTransHandler.setResult(new SAXResult(removeNamespacesTransHandler));
				removeNamespacesTransHandler.setResult(new SAXResult(removeEmptyNodesTransHandler));
				removeEmptyNodesTransHandler.setResult(result);
				// Parsed as characters and decoded in the last stylesheet's output encoding, UTF-8,
				// so no platform default charset is involved.
				reader.parse(new InputSource(new StringReader(cString)));
				
				// Only the last stage's output is kept; the intermediate results exist only as SAX
				// events.
				String str = new String(bios.toByteArray(), StandardCharsets.UTF_8);
				// Marks for later flow steps that the content now holds the transformed result.
				context.setVariable("xsltResultAvailable", "true");
				context.getMessage().setContent(str);
            
        	}
        }catch(Exception e)
		{
			logger.error("---------- XsltChaining failed ---------");
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			logger.error(exceptionAsString);     
            context.setVariable("error", e.getMessage());
            // Rethrown so that execute also sets error.message and error.content and returns
            // ABORT.
            throw e;
		}finally
		{
			if(transformer != null)
	        {
				transformer= null;
	        }
			try {
				// bios is still null if the failure came before it was created; the resulting
				// exception from close is swallowed.
				bios.close();
			}catch(Exception e){}
			
		}
    
    }


	/**
	 * Opens the named stylesheet from the classpath, relative to this class's package.
	 */
	private StreamSource getStreamSource(String fileName) {
		StreamSource styleSource = threadLocalStreamSource.get();
		if (styleSource == null) {

			styleSource = new StreamSource(
					XsltChaining.class
							.getResourceAsStream(fileName));
		}
		return styleSource;
	}

	/**
	 * Returns this instance's per-thread Saxon factory, creating it through this class's class
	 * loader on first use.
	 */
	private TransformerFactory getFactory() {
		TransformerFactory factory = threadLocalFactory.get();
		if (factory == null) {
			factory = TransformerFactory
					.newInstance(
							SAXON_TRANSFORMER_FACTORY_IMPL_CLASS, getClass()
									.getClassLoader());
			threadLocalFactory.set(factory);
		}
		return factory;
	}


	/**
	 * flushAll and flush share the class lock with getAndStoreTemplates, so a removal cannot
	 * interleave with a store; the next lookup then recompiles.
	 */
	private static synchronized void flushAll() {
		CACHE.clear();
	}
	

	private static synchronized void flush(String xsltFileName) {
		CACHE.remove(xsltFileName);
	}
	
	
	/**
	 * Compiles the named stylesheet with a fresh Saxon factory, caches the Templates under the
	 * file name, and returns it. It returns null without caching when the factory lacks SAX
	 * support. Being static synchronized, only one compilation runs at a time across all threads.
	 */
	public static synchronized Templates getAndStoreTemplates(String xsltFileName, MessageContext context) throws TransformerConfigurationException
	{
		Templates temp = null;
		XsltChaining obj = new XsltChaining();
		TransformerFactory factory = obj.getFactory();
		if (factory.getFeature(SAXSource.FEATURE) && factory.getFeature(SAXResult.FEATURE)) {
    		SAXTransformerFactory saxTFactory = ((SAXTransformerFactory) factory);
    		//get the XSL stylesheet template
    		StreamSource styleSource = obj.getStreamSource(xsltFileName);
    		try {
    			temp = saxTFactory.newTemplates(styleSource);
    		} finally {
    			// The resource stream is closed whether or not compilation succeeded, and close
    			// errors are ignored.
    			try { styleSource.getInputStream().close(); } catch (Exception ignore) {}
    		}
    		CACHE.put(xsltFileName, temp);
    		return temp;
		}
		else
			return temp;
	}

}
