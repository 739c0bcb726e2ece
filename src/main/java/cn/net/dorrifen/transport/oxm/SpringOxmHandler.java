/*
 * Adapts Spring OXM Marshaller and Unmarshaller instances to IOxmHandler, using strings to carry
 * the XML. Both XmlMappingException and IOException are wrapped as SinoImageException SINO-20122.
 * Both setters must be called before the conversion methods run.
 */
package cn.net.dorrifen.transport.oxm;

import cn.net.dorrifen.exception.SinoImageException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.oxm.XmlMappingException;

/**
 * 
 * 
 * spring oxm中使用时 Castor/Jaxb等upmarshaller 会抛出IOException ，
 * 考虑通过该类封装unmarshaller的异常
 * 
 */
public class SpringOxmHandler  implements IOxmHandler {

	private Marshaller marshaller;

	private Unmarshaller unmarshaller;

	public void setMarshaller(Marshaller marshaller) {
		this.marshaller = marshaller;
	}


	public void setUnmarshaller(Unmarshaller unmarshaller) {
		this.unmarshaller = unmarshaller;
	}

	@Override
	public String marshaller(Object bean) throws SinoImageException {
		StringWriter sw = null;
		try {
			sw = new StringWriter();
			// A StreamResult over a StringWriter collects the whole document in memory; the string
			// is taken before the writer is closed in the finally block.
			marshaller.marshal(bean, new StreamResult(sw));
			return sw.toString();
		} 
		catch(XmlMappingException xe){
			throw new SinoImageException("SINO-20122", xe);
		}
		catch (IOException ie) {
			throw new SinoImageException("SINO-20122", ie);
		} finally {
			try {
				sw.close();
			} catch (IOException e) {
				throw new SinoImageException("SINO-20122", e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T unmarshaller(String xml) throws SinoImageException {
		StringReader sr = null;
		try {
			sr = new StringReader(xml);
			// The cast to T is unchecked; the actual type is decided by the configured
			// unmarshaller.
			return (T)unmarshaller.unmarshal(new StreamSource(sr));
		}
		catch(XmlMappingException xe){
			throw new SinoImageException("SINO-20122", xe);
		}
		catch (IOException ie) {
			throw new SinoImageException("SINO-20122", ie);
		} finally {
			sr.close();
		}
	}

}
