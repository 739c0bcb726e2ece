/*
 * Converts objects to XML text and back with Castor, behind the IOxmHandler contract. The
 * constructor builds one XMLContext from the batch.map.xml mapping resource located beside this
 * class. Each marshaller or unmarshaller call then creates a fresh Castor Marshaller or
 * Unmarshaller from that shared context. createXMLContext is another builder; it merges every .xml
 * file found in this package's classpath directory. Castor and mapping failures are rethrown as
 * SinoImageException with codes SINO-20111, SINO-20122 or SINO-20123.
 */
package cn.net.dorrifen.transport.oxm;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.util.ObjectUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.mapping.MappingException;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.XMLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.oxm.XmlMappingException;
import org.xml.sax.InputSource;

/**
 * 基于Castor的对象与xml转换，并封装marshaller/unmarshaller的异常
 * 
 * 默认读取同包下的castor xml mapping文件 : batch.map.xml
 */
public class CastorOxmHandler implements IOxmHandler {

    private static Logger logger = LoggerFactory.getLogger(CastorOxmHandler.class);

    private String encoding = "UTF-8";
    
    /**
     * Built at construction, this holds the mappings that decide which classes bind to which XML
     * elements.
     */
    private XMLContext xmlContext;
    
    private ClassLoader loader = getClass().getClassLoader();

    public CastorOxmHandler() throws SinoImageException {
    	// A mapping failure here stops construction with SINO-20111.
    	createXMLContextFromBatchMap();
    }
    
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String marshaller(Object bean)  throws SinoImageException {
        StringWriter sw = new StringWriter();
        try {
        	// A new Marshaller is made for each call and writes into the local StringWriter, so
        	// calls share no writer state.
        	Marshaller marshaller = createMarshaller();
        	marshaller.setWriter(sw);
        	marshaller.marshal(bean);
        } catch (MarshalException e) {
        	throw new SinoImageException("SINO-20123", e);
		} catch (ValidationException e) {
        	throw new SinoImageException("SINO-20123", e);
		} catch (IOException e) {
        	throw new SinoImageException("SINO-20123", e);
		}

        return sw.toString();
    }

    @Override
	public <T> T unmarshaller(String xml) throws SinoImageException {
    	StringReader sr = null;
    	try {
    	    sr = new StringReader(xml);
			// The returned object's class is whatever the mapping binds to the XML root element;
			// the cast to T is unchecked, so a wrong target type fails at the caller's assignment.
			return (T)createUnmarshaller().unmarshal(sr);
	    }
	    catch (XmlMappingException xe) {
	        // Spring's XmlMappingException maps to SINO-20122, while Castor's own marshal and
	        // validation errors map to SINO-20123.
	        throw new SinoImageException("SINO-20122", xe);
        }
	    catch (MarshalException e) {
        	throw new SinoImageException("SINO-20123", e);
        }
	    catch (ValidationException e) {
        	throw new SinoImageException("SINO-20123", e);
        }
    	finally {
    		sr.close();
    	}
    }
    
    protected void createXMLContext () throws SinoImageException {
    	xmlContext = new XMLContext();
    	
    	File []xmls = getClasspathXml();
    	Mapping mapping = new Mapping();
    	// If no files are found, the context is left with no mapping added.
    	if (!ObjectUtils.isEmpty(xmls)) {
    		for (File xml : xmls) {
    			try {
					// All the files are loaded into one Mapping, which is then added to the
					// context once.
					mapping.loadMapping(new InputSource(new FileInputStream(xml)));
				} catch (FileNotFoundException e) {
					throw new SinoImageException("SINO-20111", e);
				}
    		}
    		try {
				xmlContext.addMapping(mapping);
			} catch (MappingException e) {
				throw new SinoImageException("SINO-20111", e);
			}
    	}
    }
    
    protected void createXMLContextFromBatchMap () throws SinoImageException {
    	xmlContext = new XMLContext();
    	
    	// The name is resolved relative to this class's package, so the file must sit in the same
    	// package on the classpath.
    	InputStream inputstream = this.getClass().getResourceAsStream("batch.map.xml");
    	Mapping mapping = new Mapping();
    	try {
    		mapping.loadMapping(new InputSource(inputstream));
			xmlContext.addMapping(mapping);
		} catch (MappingException e) {
			throw new SinoImageException("SINO-20111", e);
		}
    }

    private Marshaller createMarshaller(){
        return xmlContext.createMarshaller();
    }
    
    private Unmarshaller createUnmarshaller(){
        return xmlContext.createUnmarshaller();
    }

    private File[] getClasspathXml() throws SinoImageException {
    	// Turns the package name into a path; for example, cn.net.dorrifen.transport.oxm becomes
    	// cn/net/dorrifen/transport/oxm where the separator is '/'.
    	String packege = this.getClass().getPackage().getName().replace(".", File.separator);
    	URL url = loader.getResource(packege);
    	File dir;
    	try {
			// Decoding turns URL escapes such as %20 back into spaces, so the path matches the
			// file system.
			dir = new File(URLDecoder.decode(url.getFile(), "UTF-8"));
		} catch (UnsupportedEncodingException ue) {
			throw new SinoImageException("SINO-20111", ue);
		}
    	// A package not backed by a real directory, such as one inside a jar, falls through to the
    	// warning and a null result.
    	if (dir.exists() && dir.isDirectory() ) {
    		File[] dirfiles = dir.listFiles(
   				new FileFilter() {
					@Override
					public boolean accept(File file) {
						return file.getName().endsWith(".xml");
					}
				});
    		
    		return dirfiles;
    	}
    	logger.warn("SINO-20124");
    	return null;
    }
    
    public static void  main(String []args) {
    	// Constructing a handler checks that batch.map.xml loads.
    	new CastorOxmHandler();
    }
}
