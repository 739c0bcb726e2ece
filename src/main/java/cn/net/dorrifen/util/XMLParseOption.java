/*
 * Turns dom4j documents into flat maps and into an ImgClsBean, reading only the root's direct
 * children.
 */
package cn.net.dorrifen.util;

import cn.net.dorrifen.init.ImgClsBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 功能说明  XML解析操作
 */
public class XMLParseOption {
	
	/**
	 * 解析xml文件，获取影像所需的元数据属性(元素名按大写作为键)
	 * @param document
	 * @return
	 */
	public static Map<String, String> xml2Map( Document document ) {
		Map<String, String> map = new HashMap<String, String>();
		if ( document.getRootElement() == null )
			return map;
		Iterator<?> nodeIter = document.getRootElement().elementIterator();
        Element attri = null;
		while ( nodeIter.hasNext() ) {
			attri = (Element) nodeIter.next();
			// Names are upper-cased so lookups ignore case; a repeated name keeps its last value,
			// and getStringValue joins all text beneath the element.
			map.put( attri.getName().toUpperCase(), attri.getStringValue() );
		}
		return map;
	}
	
	/**
	 * 根据xml中的信息，组装影像分类信息
	 * @param document
	 * @return
	 */
	public static ImgClsBean xml2ImgClsBean( Document document ) {
		ImgClsBean imgClsBean = new ImgClsBean();
		
		Element e = null;
        Map<String,String> map = new HashMap<String,String>();
        
		Iterator<?> nodeIter = document.getRootElement().elementIterator();
		while( nodeIter.hasNext() ) {
			e = (Element)nodeIter.next();
			// IMGCLS_ATTR children are left out here, matched in any letter case, and handled
			// below; other names keep their original case.
			if (!e.getName().equalsIgnoreCase("IMGCLS_ATTR")) {
				map.put( e.getName(), e.getStringValue() );
			}
		}
		imgClsBean.setProperty( map );
		
		// Each IMGCLS_ATTR element becomes its own map of child name to text, and setattributeList
		// is called once per element, in document order.
		List nodes = document.getRootElement().elements( "IMGCLS_ATTR" );   
		Iterator it = nodes.iterator();   
		while (it.hasNext()) {    
		    Element elm = (Element) it.next();    
		  
		    Map<String,String> mapAttr = new HashMap<String,String>();
		    Iterator iterator = elm.elementIterator();
		    while (iterator.hasNext()) {
		    	Element object = (Element) iterator.next();
		    	mapAttr.put(object.getName(), object.getStringValue() );
		    }
		    imgClsBean.setattributeList(mapAttr) ;
		}
		
		return imgClsBean;
	}
}
