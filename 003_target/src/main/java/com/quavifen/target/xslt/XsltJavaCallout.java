/*
 * Transforms the XML held in the flow_response_message variable with the stylesheet named by the
 * xsltfilename variable and stores the text result in xsltResult, leaving the message body alone.
 * execute gets a per-thread factory and transformer, escapes spaced ampersands in the payload,
 * sets the locale and any listed dynamic parameters, then runs one transform from a SAX source
 * into a byte buffer. On success it sets xsltResultAvailable. On any exception it logs the stack
 * trace, fills error.message and error.content and returns ABORT.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

    @IOIntensive
    public class XsltJavaCallout implements Execution {
        private static final String SAXON_TRANSFORMER_FACTORY_IMPL_CLASS =
                        "net.sf.saxon.TransformerFactoryImpl";
        /**
         * Per-thread holders on this instance; getFactory and getTransformer fill the first two,
         * while the stream-source holder is only read.
         */
        ThreadLocal<TransformerFactory> threadLocalFactory = new ThreadLocal<TransformerFactory>();
        ThreadLocal<Transformer> threadLocalTransformer = new ThreadLocal<Transformer>();
        ThreadLocal<StreamSource> threadLocalStreamSource = new ThreadLocal<StreamSource>();
        private final static Logger logger = LoggerFactory.getLogger("XsltJavaCallout_Debug");
        
        
        public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
                Transformer transformer = null;
                StreamSource styleSource = null;
                ByteArrayOutputStream bios = null;
                try {

                        TransformerFactory factory = getFactory();

                        String xslFileName = (String) messageContext.getVariable("xsltfilename");
                        styleSource = getStreamSource(xslFileName);
                        // getTransformer compiles styleSource only when this thread has no
                        // transformer yet; otherwise it returns the stored one and styleSource is
                        // just closed in finally.
                        transformer = getTransformer(factory, styleSource);
                        bios = new ByteArrayOutputStream();
                        StreamResult result = new StreamResult(bios);
                        // escapeXMl rewrites flow_response_message in place, so it must run before
                        // the payload is read below; otherwise the unescaped text would be parsed.
                        escapeXMl(messageContext);
                        messageContext.setVariable("escapeXMl", "true");
                        String responsePayload = (String) messageContext.getVariable("flow_response_message");
                        String localeValue = (String) messageContext.getVariable("localeValue");

                        String isDynamicParamInsertionEnabled = (String) messageContext.getVariable("isDynamicParamInsertionEnabled");
                        // Runs only when the flag equals "true" ignoring case. A missing
                        // dynamicParamNames then throws and ends in ABORT.
                        if(isDynamicParamInsertionEnabled != null && isDynamicParamInsertionEnabled.equalsIgnoreCase("true")){
                	String dynamicParamNames = (String) messageContext.getVariable("dynamicParamNames");
                            // Each name N takes its value from variable NValue, e.g. "city,zip"
                            // sets city from cityValue and zip from zipValue; names are not
                            // trimmed, so "city, zip" reads " zipValue".
                            String[] dynamicParamNamesArray = dynamicParamNames.split(",");
                            for(String dynamicParam:dynamicParamNamesArray)
                            {
                        	String dynamicParamValue = (String) messageContext.getVariable(dynamicParam + "Value") ;
                        	// Parameters set on the transformer stay on it for later calls in the
                        	// same thread, since nothing here clears them.
                        	transformer.setParameter(dynamicParam, dynamicParamValue);
                            }
                        }

                        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
                        // External entities and DTDs are not resolved while parsing the payload.
                        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        // The payload is read as characters, and the result is decoded in the
                        // stylesheet's output encoding (UTF-8 unless it names another), so no
                        // platform default charset is involved.
                        SAXSource xmlsource = new SAXSource(xmlReader, new InputSource(new StringReader(responsePayload)));
                        // This flag is set before the transform runs and does not reflect its
                        // outcome.
                        messageContext.setVariable("xmlsource", "true");
                        if (localeValue != null) {
                                transformer.setParameter("locale",localeValue);
                        }
                        transformer.transform(xmlsource, result);
                        String encoding = transformer.getOutputProperty(OutputKeys.ENCODING);
                        String str = new String(bios.toByteArray(), encoding != null ? encoding : "UTF-8");
                        messageContext.setVariable("xsltResultAvailable", "true");
                        messageContext.setVariable("xsltResult", str);
                        
                } catch (Exception e) {
                        logger.error("---------- XsltJavaCallOut failed ---------");
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String exceptionAsString = sw.toString();
                        logger.error(exceptionAsString);
                        messageContext.setVariable("error.message", "Internal Computational Error");
            	    messageContext.setVariable("error.content", e.getMessage());
                        return ExecutionResult.ABORT;
                } finally {
                        if (transformer != null)
                                transformer = null;
                        try { bios.close(); } catch (Exception ignore) {}
                        try { styleSource.getInputStream().close(); } catch (Exception ignore) {}
                }
                return ExecutionResult.SUCCESS;
        }

        /**
         * Returns this thread's transformer for this instance, compiling stylesource only when
         * none is stored yet; compile errors go to execute's catch.
         */
        private Transformer getTransformer(
	    		TransformerFactory factory, StreamSource stylesource) throws TransformerConfigurationException {
                Transformer transformer = threadLocalTransformer.get();
                if (transformer == null) {
                        transformer = factory.newTransformer(stylesource);
                        threadLocalTransformer.set(transformer);
                }
                return transformer;
        }

        /**
         * Opens a new stream on the resource relative to this class's package whenever the
         * thread-local is empty, which is every call since nothing sets it.
         */
        private StreamSource getStreamSource(String fileName) {
        	StreamSource styleSource = threadLocalStreamSource.get();
                if (styleSource == null) {
        		styleSource = new StreamSource(XsltJavaCallout.class.getResourceAsStream(fileName));
        	}
        	return styleSource;
	}

	/**
	 * Creates the factory through this class's class loader on the first call per thread and
	 * stores it for reuse.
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

        // Replaces a standalone " & " in the response payload with " &amp; "
        private void escapeXMl(MessageContext messageContext) {
    		String escapedXML =  (String) messageContext.getVariable("flow_response_message");
    		if (escapedXML != null) {
    			// Only an ampersand with a space on each side matches: "A & B" -> "A &amp; B",
    			// while "A&B" and "&amp;" are left alone.
    			Pattern pattern = Pattern.compile("( & )");
    			Matcher m = pattern.matcher(escapedXML);
    			escapedXML = m.replaceAll(" &amp; ");
    			// Writing back to the same variable means later steps in the flow also read the
    			// escaped payload.
    			messageContext.setVariable("flow_response_message",escapedXML);
    		}
    	}
}
