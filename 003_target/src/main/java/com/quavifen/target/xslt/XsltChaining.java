/*
 * Runs the message body through a three-stage XSLT pipeline as a flow execution step. The stages
 * are the stylesheet named by the xslfile variable, then the resource remove_namespaces.xsl, then
 * remove_empty_nodes.xsl. execute reads the flow variables and hands off to doTransformation. That
 * method unescapes the body, takes each compiled stylesheet from the shared static cache
 * (compiling and storing it on a miss through getAndStoreTemplates), and links three SAX
 * transformer handlers so each stage's output events feed the next. The last stage writes bytes
 * that replace the message content; failures are logged, recorded in error variables and become an
 * ABORT result.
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
	 * Name of the stylesheet parameter that receives the locale; the value itself comes from the
	 * localeValue flow variable.
	 */
	private static final String LOCALE    = "locale";
	private static final String LOCALE_VALUE    = "localeValue";
	/**
	 * Flow variable holding the resource name of the first stylesheet; the same name is its key in
	 * CACHE.
	 */
	private static final String XSLFILE = "xslfile";
	/**
	 * Fixed stylesheet names, resolved by getResourceAsStream relative to this class's package and
	 * cached under these names like the configured one.
	 */
	private static final String REMOVE_EMPTY_NODES_XSL = "remove_empty_nodes.xsl";
	private static final String REMOVE_NAMESPACES_XSL = "remove_namespaces.xsl";
	
    /**
     * Requested from TransformerFactory.newInstance with this class's class loader, so the
     * implementation must be reachable from that loader.
     */
    private static final String SAXON_TRANSFORMER_FACTORY_IMPL_CLASS =
                    "net.sf.saxon.TransformerFactoryImpl";
    /**
     * These holders are instance fields, so per-thread reuse lasts only as long as the instance
     * that owns them.
     */
    ThreadLocal<TransformerFactory> threadLocalFactory = new ThreadLocal<TransformerFactory>();
    ThreadLocal<Transformer> threadLocalTransformer = new ThreadLocal<Transformer>();
    ThreadLocal<StreamSource> threadLocalStreamSource = new ThreadLocal<StreamSource>();
    /**
     * Compiled stylesheets keyed by resource name, shared by all instances and threads. Writes go
     * through the synchronized static methods; reads in doTransformation take no lock, which a
     * concurrent map allows.
     */
    private static final Map<String, Templates> CACHE = new ConcurrentHashMap<String,Templates>();
    private final static Logger logger = LoggerFactory.getLogger("XsltJavaCallout_Debug");

    /**
     * Both variables may be absent; a null localeValue just skips the locale parameter, while a
     * null xslfile makes the ConcurrentHashMap lookup throw NullPointerException, which ends in
     * ABORT like any other failure.
     */
    public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {

            // Exceptions that doTransformation has already logged and rethrown land here too, so
            // the flow sees error.message, error.content and ABORT instead of an exception.
            try {
            	String xslFileName = (String) messageContext.getVariable(XSLFILE);
            	String localeValue = (String) messageContext.getVariable(LOCALE_VALUE);
                doTransformation(messageContext, xslFileName, localeValue);
            }catch (Exception e) {
                messageContext.setVariable("error.message", "Internal Computational Error");
                messageContext.setVariable("error.content", e.getMessage());
                logger.error("---------- XsltJavaCallOut failed ---------");
                StringWriter sw = new StringWriter();
                // The stack trace is rendered into a string so the logger records it as one error
                // entry.
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();
                logger.error(exceptionAsString);
                return ExecutionResult.ABORT;
            }
            return ExecutionResult.SUCCESS;
    }
    
    // Unescapes HTML entities twice, then escapes every remaining ampersand for XML parsing
    private static String dounescape(MessageContext context) {
        // Two unescape passes turn double-escaped entities into characters, e.g. "&amp;lt;" ->
        // "&lt;" -> "<", so escaped markup in the body becomes real markup before parsing.
        String cString = StringEscapeUtils.unescapeHtml(context.getMessage().getContent());
        cString = StringEscapeUtils.unescapeHtml(cString);
        // Any ampersand left after unescaping is re-escaped so the parser accepts it, e.g. "A
        // &amp; B" -> "A & B" -> "A &amp; B".
        cString = cString.replace("&", "&amp;");
        return cString;
    }

    
    
    /**
     * Writes the final output back as the message content and sets xsltResultAvailable. If the
     * factory lacks SAXSource or SAXResult support, nothing is transformed, the content stays as
     * it was and no error is raised.
     */
    private static void doTransformation(MessageContext context, String xslFileName, String localeValue) throws Exception{
        String cString = dounescape(context);
        // getFactory is an instance method, so a new instance is created to reach the per-thread
        // factory.
        XsltChaining obj = new XsltChaining();
        TransformerFactory factory = obj.getFactory();
        Transformer transformer = null;
        ByteArrayOutputStream bios = null;
        try{
            if( factory.getFeature(SAXSource.FEATURE) && factory.getFeature(SAXResult.FEATURE)){
                SAXTransformerFactory saxTFactory = ((SAXTransformerFactory) factory);
                // Lookups take no lock; two threads that both miss will each compile in turn
                // inside the synchronized method, and the later put replaces the earlier entry.
                Templates configuredXSL = CACHE.get(xslFileName);
                if(configuredXSL == null) {
                    // getAndStoreTemplates returns null only when the SAX feature check fails, and
                    // that check has already passed on this path.
                    configuredXSL = getAndStoreTemplates(xslFileName, context);
                }
                Templates removeNameSpacesXSL = CACHE.get(REMOVE_NAMESPACES_XSL);
                if(removeNameSpacesXSL == null) {
                    removeNameSpacesXSL = getAndStoreTemplates(REMOVE_NAMESPACES_XSL, context);
                }
                Templates removeEmptyNodesXSL = CACHE.get(REMOVE_EMPTY_NODES_XSL);
                if(removeEmptyNodesXSL == null) {
                    removeEmptyNodesXSL = getAndStoreTemplates(REMOVE_EMPTY_NODES_XSL, context);
                }
                // Handlers are made per call from the shared Templates, because a Templates object
                // can serve many threads while each handler carries the state of one
                // transformation.
                TransformerHandler configuredXSLTransHandler = saxTFactory.newTransformerHandler(configuredXSL);
                // Only the configured stylesheet gets the locale parameter, and only when
                // localeValue is set.
                if (localeValue != null) {
                    configuredXSLTransHandler.getTransformer().setParameter(LOCALE, localeValue);
                }
                TransformerHandler removeNamespacesTransHandler = saxTFactory.newTransformerHandler(removeNameSpacesXSL);
                TransformerHandler removeEmptyNodesTransHandler = saxTFactory.newTransformerHandler(removeEmptyNodesXSL);
                // setFeature throws when the parser does not recognise a feature name, which fails
                // the whole transformation.
                XMLReader reader = XMLReaderFactory.createXMLReader();
                // External entities and DTDs are not resolved, so the payload cannot pull in
                // outside files or URLs.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // Only the first handler is fed by the reader; registering it as lexical handler
                // as well passes comments and CDATA boundaries into the first stylesheet's input.
                reader.setContentHandler(configuredXSLTransHandler);
                reader.setProperty("http://xml.org/sax/properties/lexical-handler", configuredXSLTransHandler);
                bios = new ByteArrayOutputStream();
                StreamResult result = new StreamResult(bios);
                // These calls wire the chain first to second to third to the byte buffer, and all
                // must be done before parse, since events flow into the first handler as soon as
                // parsing begins.
                configuredXSLTransHandler.setResult(new SAXResult(removeNamespacesTransHandler));
                removeNamespacesTransHandler.setResult(new SAXResult(removeEmptyNodesTransHandler));
                removeEmptyNodesTransHandler.setResult(result);
                // The content is parsed as characters, and the result is decoded in the last
                // stylesheet's output encoding, UTF-8, so no platform default charset is involved.
                reader.parse(new InputSource(new StringReader(cString)));
                String str = new String(bios.toByteArray(), StandardCharsets.UTF_8);
                // The flag and new content are set only after parse returns normally; on any
                // failure the original body stays in place.
                context.setVariable("xsltResultAvailable", "true");
                context.getMessage().setContent(str);
            }
        }catch(Exception e){
            logger.error("---------- XsltChaining failed ---------");
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            logger.error(exceptionAsString);
            // The raw exception message goes into the error variable before the exception is
            // rethrown for execute to handle.
            context.setVariable("error", e.getMessage());
            throw e;
        }finally{
            if (transformer != null)
                transformer = null;
            try { bios.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Opens the named resource relative to this class's package whenever the thread-local holds
     * nothing; it is only read here, so each call opens a new stream. A missing resource yields a
     * source with a null input stream.
     */
    private StreamSource getStreamSource(String fileName) {
    	StreamSource styleSource = threadLocalStreamSource.get();
        if (styleSource == null) {
        	styleSource = new StreamSource(XsltChaining.class.getResourceAsStream(fileName));
        }
        return styleSource;
	}

	/**
	 * Creates the factory on the first call per thread for this instance and keeps it in the
	 * thread-local for later calls.
	 */
	private TransformerFactory getFactory() {
        TransformerFactory factory = threadLocalFactory.get();
        if (factory == null) {
            factory = TransformerFactory.newInstance(
                    SAXON_TRANSFORMER_FACTORY_IMPL_CLASS,getClass().getClassLoader() );
            threadLocalFactory.set(factory);
        }
        return factory;
    }
    
    /**
     * Clearing entries makes the next doTransformation recompile each stylesheet from its
     * classpath resource; the class lock keeps this from interleaving with getAndStoreTemplates.
     */
    private static synchronized void flushAll() {
    CACHE.clear();
    }
    
    private static synchronized void flush(String xsltFileName) {
        CACHE.remove(xsltFileName);
    }

    /**
     * Compiles the named resource and caches the result under that name. It returns null and
     * caches nothing when the factory lacks SAXSource or SAXResult support. A compile error
     * propagates and leaves the cache unchanged.
     */
    public static synchronized Templates getAndStoreTemplates(String xsltFileName, MessageContext context) throws TransformerConfigurationException {
        Templates temp = null;
        XsltChaining obj = new XsltChaining();
        TransformerFactory factory = obj.getFactory();
        if( factory.getFeature(SAXSource.FEATURE) && factory.getFeature(SAXResult.FEATURE) ){
            SAXTransformerFactory saxTFactory = (SAXTransformerFactory) factory;
            StreamSource styleSource = obj.getStreamSource(xsltFileName);
            try {
                temp = saxTFactory.newTemplates(styleSource);
            } finally {
                // newTemplates has finished reading the stylesheet by this point, and closing in
                // finally covers a failed compile too; any exception from the close, such as a
                // null stream, is swallowed.
                try { styleSource.getInputStream().close(); } catch (Exception ignore) {}
            }
            CACHE.put(xsltFileName, temp);
            return temp;
        }
        return temp;
    }
}
