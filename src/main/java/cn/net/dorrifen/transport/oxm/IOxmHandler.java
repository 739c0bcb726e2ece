/*
 * Contract for converting objects to XML text and parsing XML text back into objects.
 */
package cn.net.dorrifen.transport.oxm;

import cn.net.dorrifen.exception.SinoImageException;

public interface IOxmHandler {

	/**
	 * 将Object转化成xml
	 */
	public String marshaller(Object bean) throws SinoImageException;

	/**
	 * 将xml转化成Object
	 */
	public <T> T unmarshaller(String xml) throws SinoImageException;

}
