/*
 * Answers image-system XML requests: each public method takes a request string and returns an XML
 * reply string built on a fresh root document. The inherited constructor registers these public
 * methods by name, so invokeNamedMethod picks one from the operation code and passes it the
 * request text, plus the input stream for upload. Most handlers parse the request with
 * XmlParseUtil and map a parse failure to SINO-20123. They then read fields from the root's child
 * elements, call the injected service and write its result back. Batch bodies are converted to and
 * from BatchInfo by the oxmHandler bean, which is fetched from the Spring context on each call.
 */
package cn.net.dorrifen.transport.server.controller;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.service.ISinoImageService;
import cn.net.dorrifen.transport.oxm.IOxmHandler;
import cn.net.dorrifen.transport.oxm.SpringOxmHandler;
import cn.net.dorrifen.util.AssertUtil;
import cn.net.dorrifen.util.MsgConstant;
import cn.net.dorrifen.util.XmlParseUtil;

import java.io.DataInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class DefaultMultiSocketController extends MultiSocketController {

	/**
	 * Log4j logger for the handlers; the base class logs separately through SLF4J.
	 */
	private static Logger log = Logger.getLogger(DefaultMultiSocketController.class);

	/**
	 * Does every lookup, save and stream read. It is set only through the setter, and each request
	 * method dereferences it without a null check, so it must be injected before any request
	 * arrives.
	 */
	private ISinoImageService sinoImageService;
	private SpringOxmHandler oxmHandler;
	
	public void setSinoImageService(ISinoImageService sinoImageService) {
		this.sinoImageService = sinoImageService;
	}

	/**
	 * 获得影像类型相关参数.参数输入（sinmData报文）：
	 * 
	 * <code>
		<SINODATApackage>
			<bankNo></bankNo>
			<iclsId></iclsId>
			<transCode></transCode>
			
			<tellerNo></tellerNo>
			<password></password>
			<sourceIp></sourceIp>
			<banlanceAcctNo></banlanceAcctNo>
			<procImgClass></procImgClass>
		<SINODATApackage>
	 * 
	 * </code>
		输出的xml报文：
		
		<code>
		<SINODATApackage>
			<iclsId></iclsId>
			<iclsName></iclsName>
			<isClsGroup></isClsGroup>
			<isClsAllNeed></isClsAllNeed>
			<iclsKey1></iclsKey1>
			
			<iclsKey2></iclsKey2>
			<iIclsKey3></iIclsKey3>
			<iIclsKey4></iIclsKey4>
			<iIclsKey5></iIclsKey5>
		</SINODATApackage>
		</code>	
	 */
	public String getImgClassProperties(String xml) throws SinoImageException {

		//1-进行输入报文基本校验.
		Document doc;
		// Any DocumentException is rewrapped as SINO-20123 with the parser error as cause, so
		// every malformed request gets the same reply code.
		try {
			doc = XmlParseUtil.string2Document(xml);
		} catch (DocumentException e) {
			throw new SinoImageException("SINO-20123", e);
		}

		// The source IP and teller number are only logged here; elementText gives null when the
		// element is absent, and the log line then simply shows null.
		String sourceIp = doc.getRootElement().elementText(MsgConstant.SOURCEIP);
		String tellerNo = doc.getRootElement().elementText(MsgConstant.TELLERNO);

		//2-抠出输入的影像类型编号。
		String iclsId = doc.getRootElement().elementText(MsgConstant.ICLSID);

		// The class id is the only field checked in this method, and it must hold text before the
		// service is asked.
		AssertUtil.hasText(iclsId, "获取影像类型时影像类型编号为空。");

		log.info("地址为【" + sourceIp + "】的柜员【" + tellerNo + "】正在申请获取影像类型信息【" + iclsId + "】");

		//3-调用获得影像类型属性的方法。
		Map<String, String> propertyMap = sinoImageService.imgClassProperties(iclsId);
		// A null map and an empty map both count as "class not found" and produce SINO-20004.
		if (propertyMap == null || propertyMap.isEmpty()) {
			throw new SinoImageException("SINO-20004");
		}

		//4组成返回报文。
		doc = XmlParseUtil.createDocumentWithRoot();
		// Every map entry is written as a child of the new root, the same shape main prints for
		// its two sample entries.
		XmlParseUtil.addSonElementFromMap(doc.getRootElement(), propertyMap);
		log.info("获取信息成功！");
		return doc.asXML();
		
	}

	/**
	 * 获取批次号。入参：
	 *  <code>
		<SINODATApackage>
			<bankNo></bankNo>
			<iclsId></iclsId>
			<transCode></transCode>
			
			<tellerNo></tellerNo>
			<password></password>
			<sourceIp></sourceIp>
			<banlanceAcctNo></banlanceAcctNo>
			<procImgClass></procImgClass>
		<SINODATApackage>
	 * </code>
	 * 
	   出参：
	  <code>
		<SINODATApackage>
			<batchNo></batchNo>
		</SINODATApackage>
		</code>
		
	 */
	public String getBatchNo(String xml) throws SinoImageException {

		//1-进行输入报文基本校验.
		Document doc;
		try {
			doc = XmlParseUtil.string2Document(xml);
		} catch (DocumentException e) {
			throw new SinoImageException("SINO-20123", e);
		}

		// None of these fields is validated, so an absent element reaches generateBatchNo as null.
		String bankNo = doc.getRootElement().elementText(MsgConstant.BANKNO);
		String tellerNo = doc.getRootElement().elementText(MsgConstant.TELLERNO);

		//2-抠出输入的影像类型编号。
		String iclsId = doc.getRootElement().elementText(MsgConstant.ICLSID);
		// Read only for the log line below.
		String sourceIp = doc.getRootElement().elementText(MsgConstant.SOURCEIP);

		log.info("地址为【" + sourceIp + "】的柜员【" + tellerNo + "】正在申请批次号，影像类型编号为【" + iclsId + "】");

		//3-生成批次号。
		String batchNo = sinoImageService.generateBatchNo(bankNo, tellerNo, iclsId);

		//4-组成返回报文。
		doc = XmlParseUtil.createDocumentWithRoot();
		// The reply carries exactly one element, the generated batch number.
		doc.getRootElement().addElement(MsgConstant.BATCHNO).addText(batchNo);
		log.info("申请批次号成功!");

		return doc.asXML();
	}

	/**
	 * 添加批次，由于影像文件传输和报文传输分离。此步骤只需要根据批次情况，持久化数据库中的相关记录。不需要进行流处理。输入报文：
	 * 
	 * <code>
		 <Batch>
			  <batchNo>20140211104438N000001</batchNo>	批次号。
			  <batchInfo>批次信息</batchInfo> 批次信息说明。一般为业务说明。
			  <bankNo>540001</bankNo>			银行代码
			  <iclsId>BH01</iclsId>				业务代码
			  <tellerNo>999999</tellerNo>       柜员号。
			  <sourceIp>192.168.138.1</sourceIp>ip地址。
			  <imgAmount>10</imgAmount>      	影像个数。
			  <images>							批次内影像信息。
				<image>
				 ........ 影像
				</image>
			  </images>
		</Batch>
		</code>
	 * 
	 * 响应报文：
	 *  <code>
		<SINODATApackage>
			<imgAmoun>2</imgAmoun>
			<batchNo>
			</batchNo>
		</SINODATApackage>
		</code>
	 */
	public String addBatch(String xml) throws SinoImageException {

		log.debug(xml);
		//1-进行输入报文基本校验.
		try {
			// Parsed only to reject malformed XML with SINO-20123; the parsed document is
			// discarded, and the unmarshaller reads the original string again.
			XmlParseUtil.string2Document(xml);
		} catch (DocumentException e) {
			throw new SinoImageException("SINO-20123", e);
		}

		// This local variable, fetched from the Spring context by the bean name "oxmHandler",
		// shadows the field of the same name.
		IOxmHandler oxmHandler = (IOxmHandler) SpringContextHelper.getBean("oxmHandler");
		log.info(xml);
		// The cast requires the bean to map this request to BatchInfo; any other result type fails
		// here with ClassCastException.
		BatchInfo batch = (BatchInfo) oxmHandler.unmarshaller(xml);
		// imgAmount is captured before saveBatch, while batchNo is read after it, so the reply
		// echoes the client's count (10 sent gives 10 back) but the batch number as it stands
		// after saving.
		int imgAmount = batch.getImgAmount();

		// 保存批次信息
		log.info("接收批次数据成功(未校验)。批次号为【" + batch.getBatchNo() + "】开始持久化批次数据到数据库...");
		sinoImageService.saveBatch(batch);

		//4组成返回报文。
		log.info("持久化批次数据成功。开始准备返回报文...");
		Document doc = XmlParseUtil.createDocumentWithRoot();
		XmlParseUtil.addSonElement(doc.getRootElement(), MsgConstant.IMGAMOUNT, String.valueOf(imgAmount));
		XmlParseUtil.addSonElement(doc.getRootElement(), MsgConstant.BATCHNO, batch.getBatchNo());

		return doc.asXML();
	}
	
	/**
	 * Runs the same steps as addBatch, including saveBatch, and differs only in its log text, so
	 * whether an existing batch is replaced depends entirely on saveBatch.
	 */
	public String updateBatch(String xml) throws SinoImageException {

		//1-进行输入报文基本校验.
		try {
			XmlParseUtil.string2Document(xml);
		} catch (DocumentException e) {
			throw new SinoImageException("SINO-20123", e);
		}

		IOxmHandler oxmHandler = (IOxmHandler) SpringContextHelper.getBean("oxmHandler");
		log.info(xml);
		BatchInfo batch = (BatchInfo) oxmHandler.unmarshaller(xml);
		int imgAmount = batch.getImgAmount();

		// 保存批次信息
		log.info("更新操作，接收批次数据成功(未校验)。批次号为【" + batch.getBatchNo() + "】开始持久化批次数据到数据库...");
		sinoImageService.saveBatch(batch);

		//4组成返回报文。
		log.info("持久化批次数据成功。开始准备返回报文...");
		Document doc = XmlParseUtil.createDocumentWithRoot();
		XmlParseUtil.addSonElement(doc.getRootElement(), MsgConstant.IMGAMOUNT, String.valueOf(imgAmount));
		XmlParseUtil.addSonElement(doc.getRootElement(), MsgConstant.BATCHNO, batch.getBatchNo());

		return doc.asXML();
	}
	
	/**
	 * 按照批次号删除批次的完整信息.输入报文：
	 * 
	 * <code>
		<DorriFen>
		  <batchNo>20140211104438N000001</batchNo>
		  <iclsId>BH01</iclsId>
		  <sourceIp>192.168.0.49</sourceIp>
		  <tellerNo>999999</tellerNo	
		</DorriFen>
		</code>
		
		返回报文(删除成功)：
		<code>
		<DorriFen>
		  <batchNo>20140211104438N000001</batchNo>
		  
		</DorriFen>
		</code>
	 */
	@SuppressWarnings("unchecked")
	public String deleteBatch(String xml) throws SinoImageException {
		
		//1-进行输入报文基本校验.
		Document doc;
		try {
			doc = XmlParseUtil.string2Document(xml);
		} catch (DocumentException e) {
			throw new SinoImageException("SINO-20123", e);
		}
		
		// Flattens the root's children into a name-to-text map; fields not sent come back from get
		// as null.
		Map<String,String> map = XmlParseUtil.elementsToMap(doc.getRootElement());
		
		String batchNo = map.get(MsgConstant.BATCHNO);
		String imgClassID = map.get(MsgConstant.ICLSID);
		// The source IP is logged but never passed to the service.
		String sourceIp = map.get(MsgConstant.SOURCEIP);
		String tellerNo = map.get(MsgConstant.TELLERNO);
		
		log.debug("正在按照批次号删除批次的完整信息,【batchNo="+batchNo+"】【iclsId="+imgClassID+"】【sourceIp="+sourceIp+"】【tellerNo="+tellerNo+"】...");
		// Batch number, class id and teller number go to the service unchecked, possibly null.
		sinoImageService.deleteBatch(batchNo, imgClassID, tellerNo);
		
		doc = XmlParseUtil.createDocumentWithRoot();
		// The reply echoes the batch number from the request, not a value returned by the service.
		XmlParseUtil.addSonElement(doc.getRootElement(), MsgConstant.BATCHNO, batchNo);
		return doc.asXML();
	}
	
	
	/**
	 * 按照批次号查找批次的完整信息.批次的完整信息包括图像中的二进制信息。输入报文：
	 * 
	 * <code>
		<DorriFen>
		  <batchNo>20140211104438N000001</batchNo>
		  <iclsId>BH01</iclsId>
		  <sourceIp>192.168.0.49</sourceIp>
		  <tellerNo>999999</tellerNo	
		</DorriFen>
		</code>
		
		返回报文(查询成功)：
		<code>
		<Batch>
			  <batchNo></batchNo>
			  <iclsId></iclsId>
			  <info></info>
				  <orderImages>
					<image>
					 ...
					</image>
				  </orderImages>
			  <revImages>
			  </revImages>
		</Batch>
		</code>
	 */
	@SuppressWarnings({ "unchecked" })
	public String findBacthByNo(String xml) throws SinoImageException {
		//1-进行输入报文基本校验.
		
		Document doc = null;
		try {
			doc = XmlParseUtil.string2Document(xml);
		} catch (DocumentException e) {
			throw new SinoImageException("SINO-20123", e);
		}
		
		Map<String,String> map = XmlParseUtil.elementsToMap(doc.getRootElement());
		
		String batchNo = map.get(MsgConstant.BATCHNO);
		String imgClassID = map.get(MsgConstant.ICLSID);
		String sourceIp = map.get(MsgConstant.SOURCEIP);
		String tellerNo = map.get(MsgConstant.TELLERNO);
		
		log.debug("正在按照批次号查询批次的完整信息,【batchNo="+batchNo+"】【iclsId="+imgClassID+"】【sourceIp="+sourceIp+"】【tellerNo="+tellerNo+"】...");
		
		// A null result is not treated as an error.
		BatchInfo batch = sinoImageService.getBatchByNo(batchNo, imgClassID);

		IOxmHandler oxmHandler = (IOxmHandler) SpringContextHelper.getBean("oxmHandler");
		
		String batchXml = null;
		// When no batch is found, the reply is a root element with no children, so a caller must
		// test for content rather than expect an error code.
		if(batch!=null){
			// Marshalled by the same Spring bean that unmarshals in addBatch, so the reply layout
			// is whatever that mapping gives BatchInfo.
			batchXml = oxmHandler.marshaller(batch);
			log.debug(batchXml);
		}else{
			batchXml = XmlParseUtil.createDocumentWithRoot().asXML();
		}
		return batchXml;
	}

	/**
	 * 上传影像.这个方法是本系统的核心方法。方法输入：上传报文，
	 * 
	 * <code>
		<DorriFen>
			<iclsId></iclsId>
			<batchNo></batchNo> 批次号
			<batchImages>
			影像的bit	(一次传输的影像流，该长度必须等于urlLenght的总和)。
			<urlLenght>999</urlLenght>
			....
			</batchImages>
		</DorriFen>
		</code>.
		
		需要注意的是，除影像流外，报文内不包含任何影像编号，影像本身没有标识，只有在图像流后的第一个urlLength处才能获得该批次本次上传的所有图像信息。
	 */
	public String upload(String xml, DataInputStream in) throws SinoImageException {

		//1-进行输入报文基本校验.
		Document doc;
		// The second parameter is DataInputStream, so the stream handed to invokeNamedMethod must
		// be one; any other InputStream makes the reflective call fail with
		// IllegalArgumentException.
		try {
			doc = XmlParseUtil.string2Document(xml);
		} catch (DocumentException e) {
			throw new SinoImageException("SINO-20123", e);
		}
		
		Map<String,String> map = XmlParseUtil.elementsToMap(doc.getRootElement());
		// The whole field map goes to the service with the stream, and the service decides how
		// much to read; the batch number is kept here only for the reply.
		String batchNo = map.get(MsgConstant.BATCHNO);
		//2获取返回值。list中每一个Map都应该包含对一个图象的描述
		List<Map<String,String>> imgList = sinoImageService.upload(map, in);
		

		//3组成reply。
		doc = XmlParseUtil.createDocumentWithRoot();
		Element ele = doc.getRootElement();
		XmlParseUtil.addSonElement(ele, MsgConstant.BATCHNO, batchNo);
		// Each map the service returns becomes one image child after batchNo; two stored images
		// give two image elements, each holding that image's fields.
		for (Map<String,String> tmpMap : imgList) {
			Element imgEle = XmlParseUtil.addChildElement(ele, MsgConstant.IMAGE);
			XmlParseUtil.addSonElementFromMap(imgEle, tmpMap);
		}
		
		
		return doc.asXML();
	}

	private String[] getClientForLog() {
		
		return null;
	}

	/**
	 * Rejects null or empty text, then forwards the request unparsed and returns the service's
	 * reply as is. Throwing SinoImageException without a throws clause means that exception type
	 * is unchecked.
	 */
	public String updateComponent(String xml) {
		if(xml==null || xml.equals("")){
			throw new SinoImageException("","参数错误");
		}
		return this.sinoImageService.updateComponent(xml);
	}

	/**
	 * Works like findBacthByNo but also reads the image sequence element and asks the service for
	 * a BatchInfo holding that one image; an unknown image yields an empty root.
	 */
	public String findImage(String xml) {
		
		//1-进行输入报文基本校验.
		Document doc = null;
		try {
			doc = XmlParseUtil.string2Document(xml);
		} catch (DocumentException e) {
			throw new SinoImageException("SINO-20123", e);
		}
		
		Map<String,String> map = XmlParseUtil.elementsToMap(doc.getRootElement());
		
		String batchNo = map.get(MsgConstant.BATCHNO);
		String imgClassID = map.get(MsgConstant.ICLSID);
		String sourceIp = map.get(MsgConstant.SOURCEIP);
		String tellerNo = map.get(MsgConstant.TELLERNO);
		
		String imgSeq = map.get(MsgConstant.IMGSEQUENCE);
		
		log.debug("正在按照批次号和影像序号查询单张影像,【batchNo="+batchNo+"】【iclsId="+imgClassID+"】【imgSquence="+imgSeq+"】【sourceIp="+sourceIp+"】【tellerNo="+tellerNo+"】...");
		
		BatchInfo batch = sinoImageService.getImageBySeq(batchNo, imgClassID,imgSeq);

		IOxmHandler oxmHandler = (IOxmHandler) SpringContextHelper.getBean("oxmHandler");
		
		String batchXml = null;
		if(batch!=null){
			batchXml = oxmHandler.marshaller(batch);
			log.debug(batchXml);
		}else{
			batchXml = XmlParseUtil.createDocumentWithRoot().asXML();
		}
		return batchXml;
	}

	/**
	 * Builds a reply from a two-entry map and prints it, showing the element layout
	 * addSonElementFromMap produces.
	 */
	public static void main(String[] args) {
		
		Document doc = XmlParseUtil.createDocumentWithRoot();
		Map<String,String> map = new HashMap<String, String>();
		map.put("key1", "1");
		map.put("key2", "2");
		XmlParseUtil.addSonElementFromMap(doc.getRootElement(), map);
		System.out.println(doc.asXML());
	}
}
