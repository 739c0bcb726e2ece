/*
 * Wraps an ECM client to upload, update, delete, query and download image batches, turning
 * BatchInfo objects into DocVO requests through DomainUtils and checking returned status strings
 * against "RE0000". updateBatch calls queryBatchImgs first to fetch the stored batch, then builds
 * a request from the old and new versions. Query results come back as XML bytes that are parsed
 * with dom4j and unmarshalled into BatchInfo with Castor. Apart from deleteBatch, ECM call
 * failures are rethrown as SinoImageException with code SINO-20314.
 */
package cn.net.dorrifen.storage.integration;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.ImageInfo;
import cn.net.dorrifen.ecm.proxyclient.IEcmClientService;
import cn.net.dorrifen.ecm.proxyclient.httpclient.service.EcmClientServiceImpl;
import cn.net.dorrifen.ecm.proxyclient.httpclient.vo.DocVO;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.config.ReadSinoConfig;
import cn.net.dorrifen.transport.oxm.CastorOxmHandler;
import cn.net.dorrifen.util.FileSystemUtils;
import cn.net.dorrifen.util.MsgConstant;

import com.sun.xml.messaging.saaj.util.ByteInputStream;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 集成了FileNet影像服务器，用于完成ecm的调用操作，并处理返回结果。
 * 主要功能有：上传、更新、删除、下载、查询
 * 
 *
 */
public class FileNetStorage {
	/**
	 * 引入ecm对象
	 */
	private IEcmClientService ecm = new EcmClientServiceImpl();
	private static Logger log = Logger.getLogger(FileNetStorage.class);
	/**
	 * Success status from ECM, compared case-insensitively; any other returned string counts as a
	 * failure.
	 */
	private static String SUCCESS = "RE0000";
	public void uploadBatch(BatchInfo batch) {
		long start = System.currentTimeMillis();
		log.info("上传批次为：");
		CastorOxmHandler oxmHandler = new CastorOxmHandler();
		// The marshalled XML is used only for the log line below.
		String batchXml = oxmHandler.marshaller(batch);
		log.info("batchXML=【" + batchXml + "】");
		FileSystemUtils.getTempPath(ReadSinoConfig.getSinoConfigBean()
				.getTempDir(), batch.getBatchNo());
		DocVO doc = DomainUtils.batchToUploadDoc(batch);
		doc.setOperType(MsgConstant.ADD);
		long convert = System.currentTimeMillis();
		log.debug("实体转化耗时：【" + (convert - start) + "】ms。");
		try {
			log.info("开始调用ecm接口，进行上传批次操作...");
			String d = ecm.upLoadFile(doc);
			long end = System.currentTimeMillis();
			log.debug("调用ecm上传批次接口耗时：【" + (end - convert) + "】ms。");
			// A null status would throw NullPointerException here, which the catch below wraps
			// like any other failure.
			if (!d.equalsIgnoreCase(SUCCESS)) {
				throw new SinoImageException("SINO-20314","调用上传接口异常,ECM异常码：【" + d + "】");
			} 
			log.info("调用ecm接口上传成功。"+d);
			
		} catch (Exception e) {
			throw new SinoImageException("SINO-20314", "调用上传接口异常。", e);
		}
	}

	/**
	 * 更新接口，先搜索出原有的批次信息，与新的批次信息做对比处理，再调用ecm接口进行更新，失败时抛出异常。
	 * 
	 * @param newBatch
	 *            新批次信息
	 */
	public void updateBatch(BatchInfo newBatch) {
		long start = System.currentTimeMillis();
		log.info("更新批次为：");
		CastorOxmHandler oxmHandler = new CastorOxmHandler();
		String batchXml = oxmHandler.marshaller(newBatch);
		log.info("batchXML=【" + batchXml + "】");
		// The stored batch is read first so DomainUtils can build the update from both versions;
		// it is null if ECM has no such batch.
		BatchInfo oldBatch = queryBatchImgs(newBatch.getBatchNo());
		DocVO doc = DomainUtils.batchToUpdateDoc(newBatch, oldBatch);
		long convert = System.currentTimeMillis();
		log.debug("实体转化与处理耗时：【" + (convert - start) + "】ms。");
		log.info("开始调用ecm接口，进行更新批次操作...");
		long end = System.currentTimeMillis();
		log.debug("调用ecm更新接口耗时：【" + (end - convert) + "】ms。");
		try {
			String d = ecm.updateFile(doc);
			if (!d.equalsIgnoreCase(SUCCESS)) {
				log.error("调用更新接口异常,ECM异常码：【" + d + "】");
				throw new SinoImageException("SINO-20314", "调用更新接口异常。");
			} 
			log.info("调用ecm接口，进行更新成功...");
		} catch (Exception e) {
			throw new SinoImageException("SINO-20314", "调用更新接口异常。", e);
		}
	}

	/**
	 * 删除整个批次接口实现，调用ecm接口删除。
	 * 
	 * @param batch
	 *            待删除批次信息
	 */
	public void deleteBatch(BatchInfo batch) {
		DocVO doc = DomainUtils.batchToDeleteDoc(batch);
		// The return value of delFile is not examined, and exceptions from it reach the caller
		// unwrapped.
		ecm.delFile(doc);
	}

	/**
	 * 查询批次影像接口实现，调用ecm下载批次元数据，并转化封装到本地。
	 * 
	 * @param batchNo
	 *            待查询的批次号码
	 * @return 返回查询到的批次
	 */
	public BatchInfo queryBatchImgs(String batchNo) {
		long start = System.currentTimeMillis();
		DocVO doc = DomainUtils.batchToQueryDoc(batchNo);
		DocVO docVo = null;
		try {
			log.info("查询参数为：batchNo=【" + batchNo + "】");
			long convert = System.currentTimeMillis();
			log.debug("实体转化耗时：【" + (convert - start) + "】ms。");
			log.info("开始调用ecm接口进行查询操作...");
			docVo = ecm.queryFile(doc);
			long end = System.currentTimeMillis();
			log.info("调用ecm接口进行查询成功。");
			log.debug("调用ecm查询接口耗时：【" + (end - convert) + "】ms。");
			// A null response, or one with a null or empty batchNo, means "not found" and yields
			// null rather than an exception.
			if (docVo == null||docVo.getBatchNo() == null||docVo.getBatchNo().equals("")) {
				log.info("查询结果为空，即对象docVo的必要信息(batchNo)为null。");
				return null;
			}
		} catch (Exception e) {
			throw new SinoImageException("SINO-20314", "查询接口异常。", e);
		}
		byte[] xmlContent = docVo.getDocContent();
		if(xmlContent==null){
			// Thrown with an empty error code, unlike the SINO-20314 failures above.
			throw new SinoImageException("", "查询结果中xml为空。");
		}
		ByteInputStream in = new ByteInputStream(xmlContent,xmlContent.length);
		SAXReader reader = new SAXReader();
		// 禁止解析外部实体
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// All three features share one try, so if one is rejected, the features after it stay
			// unset and parsing goes ahead anyway.
			log.warn("XML parser features not supported.", e);
		}
		Document dom;
		try {
			dom = reader.read(in);
		} catch (DocumentException e1) {
			throw new SinoImageException("", "解析返回流异常。",e1);
		}
		String batchXml = dom.asXML();
		log.debug("batchXML="+batchXml);
		// Returns null instead of handing empty XML to the unmarshaller.
		if(batchXml==null||batchXml.equals("")){
			return null;
		}
		CastorOxmHandler oxmHandler = new CastorOxmHandler();
		BatchInfo batchVO = null;
		try {
			batchVO = (BatchInfo) oxmHandler.unmarshaller(batchXml);
		} catch (SinoImageException e) {
			log.error("查询返回结果异常。",e);
			// An unmarshal failure is logged and null is returned, so callers cannot tell it apart
			// from "batch not found".
			return batchVO;
		}
		return batchVO;
	}

	/**
	 * 按批次号码与图片次序查询批次<br />
	 * 
	 * @param batchNo
	 *            批次号码
	 * @param imgSequence
	 *            图片在批次中次序
	 * @return 只含该次序影像的批次；批次或影像不存在时返回null
	 */
	public BatchInfo queryBatchImgs(String batchNo, String imgSequence) {
		BatchInfo batch = queryBatchImgs(batchNo);
		if (batch == null) {
			return null;
		}
		// Scans linearly for the first image whose sequence equals imgSequence. For example,
		// sequence "3" in a batch of images 1 to 5 returns the batch holding only image 3. A null
		// imgSequence throws NullPointerException.
		for (ImageInfo image : batch.getImages()) {
			if (imgSequence.equals(image.getImgSequence())) {
				// The single image is copied into a new ArrayList so the returned list can still
				// be changed by callers.
				batch.setImages(new ArrayList<ImageInfo>(Collections.singletonList(image)));
				return batch;
			}
		}
		// The batch exists but has no image with that sequence, so null is returned as if the
		// batch were missing.
		return null;
	}

	/**
	 * 下载 单张影像文件，一次只能下载一张影像。
	 * 
	 * @param batchNo
	 *            批次号码
	 * @param imgNo
	 *            影像编号
	 * @return 返回下载影像的字节内容
	 */
	public byte[] downLoadImg(String batchNo, String imgNo) {
		long start = System.currentTimeMillis();
		DocVO doc = DomainUtils.batchToDownloadDoc(batchNo, imgNo);
		DocVO docVo = null;
		try {
			log.info("下载参数为：");
			log.info("batchNo=【" + batchNo + "】");
			log.info("imgNo=【" + imgNo + "】");
			long convert = System.currentTimeMillis();
			log.debug("实体转化耗时：【" + (convert - start) + "】ms。");
			log.info("开始调用ecm接口进行下载文件操作...");
			docVo = ecm.getFile(doc);
			log.info("调用ecm接口下载文件成功。");
			long end = System.currentTimeMillis();
			log.debug("调用ecm下载单张影像接口耗时：【" + (end - convert) + "】ms。");
		} catch (Exception e) {
			throw new SinoImageException("SINO-20314", "下载接口异常。", e);
		}
		// Takes the first file of the response. A null response or an empty file list throws here,
		// outside the try, so the exception is not wrapped in SinoImageException.
		byte[] bytes = docVo.getFile().get(0).getFileContent();
		log.info("文件总长：【"+bytes.length+"】字节");
		return bytes;
	}

}
