/*
 * Stand-alone main that runs one stylesheet resource from this package over an inline payload. It
 * uses the same per-thread factory, transformer and stream-source helpers as the flow callout, so
 * a stylesheet can be exercised outside the flow. Here the helpers and thread-locals are static,
 * so cached objects belong to the class rather than to an instance. Exceptions are printed to
 * standard error, and the output and style streams are closed in finally.
 */
package com.quavifen.target.xslt;

import com.quavifen.flow.execution.IOIntensive;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

@IOIntensive
public class XsltJavaCallout_Debug {
    private static final String SAXON_TRANSFORMER_FACTORY_IMPL_CLASS =
                    "net.sf.saxon.TransformerFactoryImpl";
    /**
     * Being static, a transformer compiled on first use stays with the calling thread for the life
     * of the class, whatever file name later calls pass.
     */
    static ThreadLocal<TransformerFactory> threadLocalFactory = new ThreadLocal<TransformerFactory>();
    static ThreadLocal<Transformer> threadLocalTransformer = new ThreadLocal<Transformer>();
    static ThreadLocal<StreamSource> threadLocalStreamSource = new ThreadLocal<StreamSource>();

    public static void main(String[] args) {
        Transformer transformer = null;
        StreamSource styleSource = null;
        ByteArrayOutputStream bios = null;
        try {
     	 TransformerFactory factory = getFactory();
     	 
     	 // XSLT is loaded from the same package as this class, so it also works from a jar
     	 String xslFileName = "bingv2_geocode.xsl";
     	 styleSource = getStreamSource(xslFileName);
     	 transformer = getTransformer(factory, styleSource);
     	 bios = new ByteArrayOutputStream();
     	 StreamResult result = new StreamResult(bios);
     	 escapeXMl(xslFileName);
        String responsePayload = "";
     	 
     	 String localeValue = "";
       StreamSource xmlsource = new StreamSource(new ByteArrayInputStream(responsePayload.getBytes()));
                
           if (localeValue != null) {
               transformer.setParameter("locale",localeValue);
            }
           
           transformer.transform(xmlsource, result);
           // new String with no charset decodes with the platform default, unlike the flow
           // callout's output-encoding lookup.
           String str = new String(bios.toByteArray());
             	
        }catch (Exception e) {
        	e.printStackTrace();
      
 	 }finally{
                if (transformer != null)
                        transformer = null;
                try { bios.close(); } catch (Exception ignore) {}
                try { styleSource.getInputStream().close(); } catch (Exception ignore) {}
        }
    }
     
     
     /**
      * Reads the file line by line and joins the lines with no separator, so line breaks are
      * dropped: lines "<a>" and "</a>" give "<a></a>". FileReader decodes with the platform
      * default charset.
      */
     public static  String readFileAsString(String filePath)
             throws java.io.IOException {
         BufferedReader reader = new BufferedReader(new FileReader(filePath));

         String line, results = "";
         while ((line = reader.readLine()) != null) {
             results += line;
         }

         reader.close();
         return results;

     }
  
    /**
     * Compiles stylesource only when the current thread has no transformer yet; compile errors
     * propagate to main.
     */
    private static Transformer getTransformer(
    		TransformerFactory factory, StreamSource stylesource) throws TransformerConfigurationException {
            Transformer transformer = threadLocalTransformer.get();
            if (transformer == null) {
                    transformer = factory.newTransformer(stylesource);
                    threadLocalTransformer.set(transformer);
            }
            return transformer;
    }

    /**
     * Opens the resource relative to this class's package whenever the thread-local is empty; a
     * missing resource gives a null input stream.
     */
    private static StreamSource getStreamSource(String fileName) {
    	StreamSource styleSource = threadLocalStreamSource.get();
        if (styleSource == null) {
        	styleSource = new StreamSource(XsltJavaCallout_Debug.class.getResourceAsStream(fileName));
        }
        return styleSource;
}

/**
 * Creates the factory through this class's loader once per thread and keeps it in the static
 * thread-local.
 */
private static TransformerFactory getFactory() {
        TransformerFactory factory = threadLocalFactory.get();
        if (factory == null) {
            	factory = TransformerFactory.newInstance(
			SAXON_TRANSFORMER_FACTORY_IMPL_CLASS,XsltJavaCallout_Debug.class.getClassLoader() );
                threadLocalFactory.set(factory);
        }
        return factory;
}
        /**
         * Same rule as the flow callout: only " & " becomes " &amp; ".
         */
        private static String escapeXMl(String xml) {
			// The pattern is compiled on each call and a new string is returned, e.g. "x & y"
			// gives "x &amp; y", while the argument itself is unchanged.
			Pattern pattern = Pattern.compile("( & )");
			Matcher m = pattern.matcher(xml);
			xml = m.replaceAll(" &amp; ");
			return xml;
    	}
}
