package cn.net.dorrifen.util;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.SAXException;

/**
 * 描述：XML文档解析工具类<br>
 * 要求：需要dom4j相关jar包支持
 */
public class XmlParseUtil {

    /**
     * 方法描述：创建不加载外部实体和外部DTD的SAXReader<br>
     *
     * @return SAXReader
     */
    private static SAXReader createReader() {
        // Every parser in this class comes from here, so the entity and DTD settings below apply
        // to file, string and URL input alike.
        SAXReader reader = new SAXReader();
        try {
            // With general and parameter entities switched off, entity references in the input are
            // not resolved against files or URLs.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This stops the reader fetching an external DTD while it is not validating. A parser
            // that rejects any of these features throws SAXException and keeps its defaults.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // 解析器不支持这些特性时沿用默认设置
        }
        return reader;
    }

    /**
     * 方法描述：指定file路径，获取Document<br>
     *
     * @param file 文件路径
     * @return Document
     * @throws DocumentException
     */
    public static Document getDocumentFromFile(File file)
            throws DocumentException {

        // A null file yields null instead of an exception, so callers must check the result.
        if (file == null) {
            return null;
        }
        SAXReader reader = createReader();
        return reader.read(file);
    }

    /**
     * 方法描述：指定路径，获取Document<br>
     *
     * @param filePath 文件路径
     * @return Document
     * @throws DocumentException
     */
    public static Document getDocumentFromFile(String filePath)
            throws DocumentException {

        // A null or blank path returns null. The path that gets opened is the untrimmed one.
        if (trim(filePath).length() > 0) {
            return getDocumentFromFile(new File(filePath));
        }
        return null;
    }

    /**
     * 方法描述：将字符串转化为XML Document<br>
     *
     * @param string
     * @return Document
     * @throws DocumentException
     */
    public static Document string2Document(String string)
            throws DocumentException {

        // A null or blank string becomes empty input, which the reader rejects with
        // DocumentException instead of returning null.
        return createReader().read(new StringReader(trim(string)));
    }

    /**
     * 方法描述：从URL中获取XML Document<br>
     *
     * @param url
     * @return Document
     * @throws DocumentException
     */
    public static Document getDocumentFromUrl(URL url)
            throws DocumentException {

        if (url == null) {
            return null;
        }
        SAXReader reader = createReader();
        return reader.read(url);
    }

    /**
     * 方法描述：获取根节点元素<br>
     *
     * @param document
     * @return Element 根节点元素
     */
    public static Element getRootElement(Document document) {
        if (document != null) {
            return document.getRootElement();
        }
        return null;
    }

    /**
     * 方法描述：获取子节点元素<br>
     *
     * @param element
     * @param name    子节点元素名称
     * @return Element 子节点元素
     */
    public static Element getChildElement(Element element, String name) {
        if (element != null) {
            // Returns only the first direct child with this name, or null when there is none.
            return element.element(name);
        }
        return null;
    }

    /**
     * 方法描述：获取子节点元素集<br>
     *
     * @param element
     * @param name    子节点元素名称
     * @return Element 子节点元素的Iterator
     */
    public static Iterator<Element> getChildElements(Element element, String name) {
        if (element != null) {
            // Covers direct children only, in document order. A null element gives a null
            // iterator, not an empty one.
            return element.elementIterator(name);
        }
        return null;
    }

    /**
     * 方法描述：获取所有子级元素<br>
     *
     * @param element
     * @return 所有子级元素的Iterator
     */
    public static Iterator<Element> getDescendantElements(Element element) {
        if (element != null) {
            return element.elementIterator();
        }
        return null;
    }

    /**
     * 方法描述：获取节点元素属性迭代器<br>
     * 元素<br>
     * 例：<Table name  =  "JGXXB"  tablespace="JKGL" ><br>
     * 将抛出name,tablespace属性<br>
     *
     * @param element
     * @return 节点元素属性迭代器
     */
    public static Iterator<Attribute> getAttrIterator(Element element) {
        if (element != null) {
            return element.attributeIterator();
        }
        return null;
    }

    /**
     * 方法描述：将元素类型的节点元素属性转化为HashMap<br>
     *
     * @param element 需要转化的节点元素
     * @return Map<String, String> attrName与attrValue对应关系的HashMap的引用，若失败，返回的是new HashMap
     */
    public static Map<String, String> element2Map(Element element) {

        // Never returns null: a null element, or one without attributes, gives an empty map.
        Map<String, String> map = new HashMap<String, String>();
        Iterator<Attribute> attrIter = getAttrIterator(element);
        if (attrIter != null) {
            Attribute attribute = null;
            while (attrIter.hasNext()) {
                attribute = attrIter.next();
                // Keys are attribute local names, so two attributes that differ only by namespace
                // share one key and the later one wins.
                attribute2Map(attribute, map);
            }
            return map;
        }
        return map;
    }

    /**
     * 方法描述：将属性名与属性值存入Map<br>
     *
     * @param attribute 属性
     * @param map       目标Map，为null时新建
     * @return Map<String, String>
     */
    private static Map<String, String> attribute2Map(Attribute attribute,
                                                     Map<String, String> map) {
        if (map == null) {
            map = new HashMap<String, String>();
        }
        if (attribute != null) {
            String key = attribute.getName();
            String value = attribute.getValue();
            map.put(key, value);
        }
        return map;
    }

    /**
     * 方法描述：将元素集合中的name子元素属性保存到HashMap中<br>
     *
     * @param element 元素
     * @param name    节点元素名称
     * @return List<Map<String, String>> attrName与attrValue对应关系的HashMap的列表，若失败，返回的是空列表
     */
    public static List<Map<String, String>> element2ListByName(
            Element element, String name) {
        // Adds one map per direct child named name, in document order. A child with no attributes
        // contributes an empty map.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        if (element != null) {
            Iterator<Element> eleIter = getChildElements(element, name);
            if (eleIter != null) {
                Element ele = null;
                while (eleIter.hasNext()) {
                    ele = eleIter.next();
                    list.add(element2Map(ele));
                }
                return list;
            }

        }
        return list;
    }

    /**
     * 方法描述：创建XML Document<br>
     * 缺省设置编码为UTF-8<br>
     *
     * @return Document
     */
    public static Document createDocument() {
        Document document = DocumentHelper.createDocument();
        // The encoding only affects the XML declaration that asXML writes.
        document.setXMLEncoding("UTF-8");

        return document;
    }

    /**
     * 方法描述：创建XML Document并创建一个名为root的XML父级元素<br>
     * 缺省设置编码为UTF-8<br>
     *
     * @return Document
     */
    public static Document createDocumentWithRoot() {
        Document document = DocumentHelper.createDocument();
        document.setXMLEncoding("UTF-8");
        // The root here is lower-case "root", unlike addDocRootElement, which defaults to "ROOT".
        document.addElement("root");
        return document;
    }

    /**
     * 方法描述：创建XML Document<br>
     * 可设置编码<br>
     *
     * @return Document
     */
    public static Document createDocument(String encoding) {
        Document document = DocumentHelper.createDocument();
        document.setXMLEncoding(encoding);
        return document;
    }

    /**
     * 在指定Document中添加父级元素<br>
     * 父级元素为"ROOT"<br>
     *
     * @param document
     * @return Element
     */
    public static Element addDocRootElement(Document document) {
        return addDocRootElement(document, "ROOT");
    }

    /**
     * 在指定Document中添加父级元素<br>
     * 该元素名称为rootName<br>
     *
     * @param document
     * @param rootName XML父级元素名称
     * @return Element
     */
    public static Element addDocRootElement(Document document, String rootName) {
        // A dom4j document holds one root element, so calling this on a document that already has
        // one throws.
        return document.addElement(rootName);
    }

    /**
     * 方法描述：在指定元素中创建新的子级元素<br>
     *
     * @param element   指定元素
     * @param childName 子元素名称
     * @return Element 新建元素
     */
    public static Element addChildElement(Element element, String childName) {
        return element.addElement(childName);
    }

    /**
     * 向指定元素中添加子级元素<br>
     * 示例：<Customer>value</>
     *
     * @param element     元素
     * @param sonEleName  子元素名
     * @param sonEleValue 子元素值
     * @return
     */
    public static Element addSonElement(Element element, String sonEleName,
                                        String sonEleValue) {

        Element sonEle = element.addElement(sonEleName);
        sonEle.addText(sonEleValue);
        return sonEle;
    }

    /**
     * 增加元素集给元素
     * <p/>
     * 示例：
     * Map<String, String> varMap = new HashMap<String, String>();
     * varMap.put("Row", "iCompl");
     * varMap.put("Call", "value");
     * XmlParseUtil.addSonElementFromMap(root, varMap);
     *
     * @param element 元素
     * @param map     元素集
     * @return
     */
    public static Element addSonElementFromMap(Element element,
                                               Map<String, String> map) {
        if (map != null) {
            // Child order follows the map's iteration order; pass a LinkedHashMap to keep
            // insertion order.
            Iterator<String> iterator = map.keySet().iterator();
            String key = "";
            String value = "";
            while (iterator.hasNext()) {
                key = iterator.next();
                // String.valueOf turns a null value into the text "null".
                value = String.valueOf(map.get(key));
                addSonElement(element, key, value);
            }
            return element;
        }
        return element;

    }

    /**
     * 增加元素集给元素集的baseElementName属性值所示的子元素中
     * <p/>
     * 示例：
     * <!--对数组,取根结点的baseElementName="row"元素中的row="*"的下级，存放“*”-->
     * <PROJECT>
     * <row name ="xxx">
     * <call_txt>value1</call_txt>
     * </row>
     * <row name ="yyy">
     * <call_txt>value2</call_txt>
     * </row>
     * </PROJECT>
     *
     * @param element         元素
     * @param map             元素集
     * @param baseElementName 基础元素名
     * @return
     */
    public static Element addSonElementFromMap(Element element,
                                               Map<String, String> map, String baseElementName) {
        if (map != null) {
            // Example: {"row":"PROJECT","name":"xxx"} with baseElementName "row" adds <PROJECT
            // name="xxx"/>. Without a "row" key, the child is named "row" and every entry becomes
            // an attribute.
            String value = map.get(baseElementName);
            if (value != null) {
                // This removes the key from the caller's map, so the map is changed. An
                // unmodifiable map throws UnsupportedOperationException here.
                map.remove(baseElementName);
            } else {
                value = baseElementName;
            }
            Element sonElement = addChildElement(element, value);
            addEleAttrFromMap(sonElement, map);
        }
        return element;

    }

    /**
     * 增加元素集给元素集的各个成员的baseElementName属性值所示的子元素中
     * <p/>
     * 示例：
     * <!--对数组,取根结点的row="*"的下级，存放“*”-->
     * <PROJECT>
     * <row name ="xxx">
     * <call_txt>value1</call_txt>
     * </row>
     * <row name ="yyy">
     * <call_txt>value2</call_txt>
     * </row>
     * </PROJECT>
     *
     * @param element         元素
     * @param list            元素集合
     * @param baseElementName 基础元素名
     * @return
     */
    public static Element addSonElementFromList(Element element,
                                                List<Map<String, String>> list, String baseElementName) {
        if (list != null) {
            Iterator<Map<String, String>> iter = list.iterator();
            Map<String, String> map = null;
            while (iter.hasNext()) {
                map = iter.next();
                // Each map loses its baseElementName key here, so a second call with the same list
                // names every child baseElementName.
                addSonElementFromMap(element, map, baseElementName);
            }
            return element;
        }
        return element;

    }

    /**
     * 增加元素集给元素集的各个成员的baseElementName属性值所示的子元素中
     * <p/>
     * 示例：
     * <!--对数组,取根结点的此元素名的下级，存放“*”-->
     * <root>
     * <PROJECT>
     * <name_txt>value1</name_txt>
     * </PROJECT>
     * <PROJECT>
     * <name_txt>value2</name_txt>
     * </PROJECT>
     * </root>
     *
     * @param element         元素
     * @param list            元素集合
     * @param baseElementName 基础元素名
     * @return
     */
    public static Element addSonElementFromList2ElementName(Element element,
                                                            List<Map<String, String>> list, String baseElementName) {
        if (list != null) {
            Iterator<Map<String, String>> iter = list.iterator();
            Map<String, String> map = null;
            Element sonElement = null;
            while (iter.hasNext()) {
                map = iter.next();
                // Adds one child named baseElementName per map, with the map's entries as text
                // sub-elements. An empty map still adds an empty child.
                sonElement = addChildElement(element, baseElementName);
                addSonElementFromMap(sonElement, map);
            }
            return element;
        }
        return element;

    }

    /**
     * 增加元素属性
     *
     * @param element
     * @param attrName
     * @param attrValue
     * @return
     */
    public static Element addEleAttribute(Element element, String attrName,
                                          String attrValue) {
        // In dom4j a null attrValue removes an existing attribute of that name instead of adding
        // one.
        element.addAttribute(attrName, attrValue);

        return element;
    }

    /**
     * 增加元素集给元素属性
     *
     * @param element
     * @param map
     * @return
     */
    public static Element addEleAttrFromMap(Element element,
                                            Map<String, String> map) {
        if (map != null) {

            Iterator<String> iterator = map.keySet().iterator();
            String key = "";
            String value = "";
            while (iterator.hasNext()) {
                key = iterator.next();
                // String.valueOf keeps null values from reaching addAttribute, so they are stored
                // as the text "null" and no attribute is removed.
                value = String.valueOf(map.get(key));
                element.addAttribute(key, value);
            }
            return element;
        }
        return element;

    }

    /**
     * 将document中的内容转换为字符串
     * <p/>
     *
     * @param document 文档
     * @return String
     */
    public static String Document2String(Document document) {
        if (document != null) {
            return document.asXML();
        }
        // A null document gives an empty string, not null.
        return "";
    }

    /**
     * 描述：参数封装为Document ElementName = param.key; text = param.value
     *
     * @param param
     * @return
     */
    public static List<Element> elementFromMap(Map<String, String> param) {
        List<Element> es = new ArrayList<Element>();
        Element element;
        for (String key : param.keySet()) {
            // These elements have no parent yet, so they can be added to another element. A null
            // map throws NullPointerException.
            element = new DefaultElement(key);
            element.addText(param.get(key));
            es.add(element);
            element = null;
        }
        return es;
    }

    /**
     * 将元素集合存入map 以元素名为key, 值为value
     *
     * @param felement
     * @param map
     */
    public static void elementsToMap(Element felement, Map<String, String> map) {
        // Reads direct children only. Repeated names keep the last text, and getText ignores text
        // inside grandchildren.
        List<Element> els = felement.elements();
        for (Element el : els) {
            map.put(el.getName(), el.getText());
        }
    }

    /**
     * 将元素集合封装为Map 以元素名为key, 值为value
     *
     * @param felement
     * @return
     */
    public static Map<String, String> elementsToMap(Element felement) {
        Map<String, String> map = new HashMap<String, String>();
        elementsToMap(felement, map);
        return map;
    }

    /**
     * Each entry becomes a text child of a lower-case "root" element, in the map's iteration
     * order.
     */
    public static Document mapToDocument(Map<String, String> map) {
        Document doc = XmlParseUtil.createDocument();
        Element root = doc.addElement("root");
        for (Element el : elementFromMap(map)) {
            root.add(el);
        }
        return doc;
    }

    public static Map<String, String> xmlToMap(Document doc, String elementName) {
        Map<String, String> map = new HashMap<String, String>();
        List<Element> el = getXElements(doc, elementName);
        // All selected elements share elementName, so the map holds at most one entry: that name
        // mapped to the text of the last match in document order.
        for (Element e : el) {
            map.put(e.getName(), e.getText());
        }
        return map;
    }

    /**
     * XML元素 nodeName 节点选择 方法描述：<br>
     * 范例： 类似 //参数实例<br>
     *
     * @param document
     * @param nodeName 节点名
     * @return List<Element> 元素集 ,document为null则返回null
     */
    public static List<Element> getXElements(Document document, String nodeName) {
        if (document != null) {
            // Matches elements of this name at any depth. A blank name produces the expression
            // "//", which dom4j rejects.
            return document.selectNodes("//" + trim(nodeName));
        }
        return null;
    }

    /**
     * 取得第一个元素
     *
     * @param document
     * @param nodeName
     * @return
     */
    public static Element getXElement(Document document, String nodeName) {
        try {
            // Catches both the null list from a null document and an empty list, and returns null
            // for either.
            return getXElements(document, nodeName).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * XML元素 含有 attrname 属性的节点选择<br>
     *
     * @param document
     * @param attrName 含有相关的属性名称
     * @return List<Element> 元素集，document为null则返回null
     */
    public static List<Element> getXElemConAttrname(Document document,
                                                    String attrName) {
        if (document != null) {
            return document.selectNodes("//*[@" + trim(attrName) + "]");
        }
        return null;
    }

    /**
     * 方法描述：XPath 获取相关节点集合（NodeList）<br>
     * 范例：<br>
     * //参数实例<br>
     * //例：/bookstore/book[last()-2]<br>
     *
     * @param document
     * @param xpathExpre xpath表达式
     * @return List<Element> <br>
     * 注:当document为null或xpathExpre为空时，返回空的<Element>
     */
    public static List<Element> getNodeList(Document document,
                                            String xpathExpre) {
        // Unlike getXElements, a null document or a blank expression gives an empty list, not
        // null.
        if (document != null && trim(xpathExpre).length() > 0) {

            return document.selectNodes(xpathExpre);
        }
        return new ArrayList<Element>();
    }

    public static String trim(String str) {
        // Null becomes "", so callers can use length() without a null check.
        if (str == null || str.length() == 0) {
            return "";
        }
        return str.trim();
    }

    public static boolean regex(String reg, String str) {
        // matches() requires the whole trimmed string to fit the pattern, so anchors in reg are
        // optional. The pattern is compiled on every call.
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(trim(str));
        return matcher.matches();
    }

    public static boolean regexNodeName(String str) {
        // Accepts only ASCII letters and digits, at least one. Names with '_', '-', '.' or
        // non-ASCII letters are rejected even though XML allows them.
        return regex("^[A-Za-z0-9]+$", trim(str));
    }
}
