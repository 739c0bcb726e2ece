/*
 * Turns batches into DocVO requests for the content-store proxy client: upload, update, delete,
 * query and download. Each request carries the batch number, the bank number from BatchNoUtil, the
 * fixed system id, and the ip/port of the store that static configuration gives the batch's image
 * class for a date. Upload and update also marshal a batch to XML, write it as UTF-8 to the
 * batch's temp directory and send it as one extra file after the images. Update first merges the
 * changes into oldBatch in place and then marshals the merged batch. Exceptions raised inside each
 * builder's try are rethrown as SinoImageException SINO-20312.
 */
package cn.net.dorrifen.storage.integration;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.BatchMetadata;
import cn.net.dorrifen.domain.ImageInfo;
import cn.net.dorrifen.domain.ImageMetadata;
import cn.net.dorrifen.ecm.proxyclient.httpclient.vo.DocVO;
import cn.net.dorrifen.ecm.proxyclient.httpclient.vo.FileVO;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.init.config.LoadSinoConfig;
import cn.net.dorrifen.transport.oxm.CastorOxmHandler;
import cn.net.dorrifen.util.BatchNoUtil;
import cn.net.dorrifen.util.FileSystemUtils;
import cn.net.dorrifen.util.MsgConstant;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DomainUtils {

	/**
	 * Sent as sysId on every request built here.
	 */
	private static String SYSID = "YXJZCL";
	private static Logger log = Logger.getLogger(DomainUtils.class);

	/**
	 * The store endpoint {ip, port} of a batch: the one its image class's strategy names for the
	 * date (yyMMdd) in its batch number.
	 */
	private static String[] storeOf(String batchNo) {
		// Prefixing "20" turns the yyMMdd at characters 22 to 27 into yyyyMMdd, so "230115"
		// becomes "20230115". A batch number shorter than 28 characters throws here; every caller
		// runs this inside its try, so that becomes SINO-20312.
		Map<String, String> ceStorage = StaticConfigParameter.getImgclsCEStrategyAtDate(
				BatchNoUtil.getIclsID(batchNo), "20" + batchNo.substring(22, 28));
		// The STOREID chosen by the strategy selects the store description that holds the ip and
		// port.
		Map<String, String> ceDes = StaticConfigParameter.getCEStorageDesByID(ceStorage.get("STOREID"));
		return new String[] { ceDes.get("STORECEIP"), ceDes.get("STORECEPORT") };
	}

	public static DocVO batchToUploadDoc(BatchInfo batch) {
		String iclsID = batch.getIclsId();
		// Uses the date part (yyyyMMdd) of the create time. A shorter value throws here, outside
		// the try, so it is not wrapped as SINO-20312.
		Map<String, String> currentCEStorage = StaticConfigParameter
				.getImgclsCEStrategyAtDate(iclsID, 
						batch.getCreateTime().substring(0, 8));
		Map<String, String> currentCEDes = StaticConfigParameter
				.getCEStorageDesByID(currentCEStorage.get("STOREID"));
		// The endpoint of this batch's store; the other builders find it again by the batch number.
		String ip = currentCEDes.get("STORECEIP");
		String port = currentCEDes.get("STORECEPORT");
		log.info("filenet ip=" + ip + " port=" + port);
		try {
			DocVO doc = new DocVO();
			String batchNo = batch.getBatchNo();
			doc.setBatchNo(batchNo);
			String bankNo = BatchNoUtil.getBankNo(batchNo);
			doc.setTellOrgNo(bankNo);
			doc.setUploadTime(batch.getCreateTime());
			doc.setUpdateTime(batch.getLastModTime());
			doc.setIp(ip);
			doc.setPort(port);
			doc.setSysId(SYSID);
			// One more than the stored image amount, to count the batch XML file added after the
			// images; the amount is taken from the batch, not from the size of the image list.
			int count = batch.getImgAmount() + 1;
			doc.setTotalFile(count);
			List<FileVO> files = new ArrayList<FileVO>();
			List<ImageInfo> images = batch.getImages();
			// Each image becomes one file entry typed with the batch's image class ID, in list
			// order.
			for (ImageInfo imageInfo : images) {
				FileVO file = new FileVO();
				file.setBatchNo(batchNo);
				file.setFileName(imageInfo.getImgNo());
				file.setFilePath(imageInfo.getImgPath());
				file.setFileSeq(imageInfo.getImgSequence());
				file.setFileTitle(imageInfo.getImgName());
				file.setFileType(iclsID);
				files.add(file);
			}
			CastorOxmHandler oxmHandler = new CastorOxmHandler();
			String batchXml = oxmHandler.marshaller(batch);
			log.info("batchXML=【" + batchXml + "】");
			// The XML goes into a temp directory derived from the batch number, so the file name
			// alone need not be unique across batches.
			String tmpDir = FileSystemUtils.getTempPath(LoadSinoConfig
					.getConfigBean().getTempDir(), batch.getBatchNo());
			// The XML is stored as "<batchNo>@1" and sent with the title "<batchNo>.xml";
			// createNewFile leaves an existing file in place, and the FileOutputStream below
			// truncates it before writing.
			String xmlName = batchNo + "@1";
			String xmlPath = tmpDir + File.separator + xmlName;
			File xmlFile = new File(xmlPath);
			xmlFile.createNewFile();
			BufferedWriter bf = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(xmlFile), "UTF-8"));
			bf.write(batchXml);
			bf.close();
			FileVO file = new FileVO();
			file.setBatchNo(batchNo);
			file.setFileName(xmlName);
			file.setFilePath(xmlPath);
			file.setFileTitle(batchNo + ".xml");
			files.add(file);
			doc.setFile(files);
			return doc;
		} catch (Exception e) {
			throw new SinoImageException("SINO-20312", "【batchNo="
					+ batch.getBatchNo() + "】");
		}
	}

	/**
	 * Each image of newBatch is listed with its operation type, deletions included, while
	 * totalFile counts only non-DELETE images plus the XML: three images, one marked DELETE, give
	 * totalFile 3.
	 */
	public static DocVO batchToUpdateDoc(BatchInfo newBatch, BatchInfo oldBatch) {
		String imgClsID = newBatch.getIclsId();
		try {
			DocVO doc = new DocVO();
			doc.setBatchNo(newBatch.getBatchNo());
			// The store is found from the batch number, not from a create time as on upload.
			String[] store = storeOf(newBatch.getBatchNo());
			doc.setIp(store[0]);
			doc.setPort(store[1]);
			doc.setSysId(SYSID);
			String bankNo = BatchNoUtil.getBankNo(newBatch.getBatchNo());
			doc.setTellOrgNo(bankNo);
			doc.setUpdateTime(newBatch.getLastModTime());
			List<FileVO> files = new ArrayList<FileVO>();
			List<ImageInfo> images = newBatch.getImages();
			int imgCount = 0;
			for (ImageInfo imageInfo : images) {
				FileVO file = new FileVO();
				// The batch number comes from each image, not from the batch as on upload.
				file.setBatchNo(imageInfo.getBatchNo());
				file.setFileName(imageInfo.getImgNo());
				file.setFilePath(imageInfo.getImgPath());
				file.setFileSeq(imageInfo.getImgSequence());
				file.setFileTitle(imageInfo.getImgName());
				file.setFileType(imgClsID);
				String operType = imageInfo.getOperType();
				if (!MsgConstant.DELETE.equals(operType)) {
					imgCount++;
				}
				file.setFileOperType(imageInfo.getOperType());
				files.add(file);
			}
			// This changes oldBatch in place; the XML sent next describes the whole merged batch,
			// not only the changes.
			oldBatch = updateBatch(newBatch, oldBatch);
			CastorOxmHandler oxmHandler = new CastorOxmHandler();
			String batchXml = oxmHandler.marshaller(oldBatch);
			log.info("batchXML=【" + batchXml + "】");
			String tmpDir = FileSystemUtils.getTempPath(LoadSinoConfig
					.getConfigBean().getTempDir(), oldBatch.getBatchNo());
			String xmlName = oldBatch.getBatchNo() + "@1";
			String xmlPath = tmpDir + File.separator + xmlName;
			File xmlFile = new File(xmlPath);
			xmlFile.createNewFile();
			// Written as UTF-8, as on upload.
			BufferedWriter bf = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(xmlFile), "UTF-8"));
			bf.write(batchXml);
			bf.close();
			FileVO file = new FileVO();
			file.setBatchNo(oldBatch.getBatchNo());
			file.setFileName(xmlName);
			file.setFilePath(xmlPath);
			file.setFileTitle(oldBatch.getBatchNo() + ".xml");
			files.add(file);
			doc.setFile(files);
			// Set only after the loop, once imgCount holds the non-DELETE images; the +1 is the
			// XML file.
			doc.setTotalFile(imgCount + 1);
			return doc;
		} catch (Exception e) {
			throw new SinoImageException("SINO-20312", "【batchNo="
					+ oldBatch.getBatchNo() + "】");
		}
	}

	/**
	 * Applies the delete/update/add operations of newBatch's metadata and
	 * images onto oldBatch, touching only the first match of each entry.
	 */
	private static BatchInfo updateBatch(BatchInfo newBatch, BatchInfo oldBatch) {
		// A null field in newBatch means "unchanged", so only non-null values overwrite.
		if (newBatch.getLastModTime() != null) {
			oldBatch.setLastModTime(newBatch.getLastModTime());
		}
		if (newBatch.getSpareOne() != null) {
			oldBatch.setSpareOne(newBatch.getSpareOne());
		}
		if (newBatch.getSerialNumber() != null) {
			oldBatch.setSerialNumber(newBatch.getSerialNumber());
		}

		List<BatchMetadata> oldMetas = oldBatch.getMetas();
		List<BatchMetadata> newMetas = newBatch.getMetas();
		// An entry marked DELETE or UPDATE acts on the first old entry with the same id, and does
		// nothing if no id matches; any other operation type, null included, appends the new entry
		// object itself.
		for (BatchMetadata batchMetadata : newMetas) {
			if (MsgConstant.DELETE.equals(batchMetadata.getOperType())) {
				for (BatchMetadata oldBatchMetadata : oldMetas) {
					if (oldBatchMetadata.getId().equals(batchMetadata.getId())) {
						// The break right after remove keeps the for-each from advancing its
						// iterator over the changed list, which would throw
						// ConcurrentModificationException.
						oldMetas.remove(oldBatchMetadata);
						break;
					}
				}
			} else if (MsgConstant.UPDATE.equals(batchMetadata.getOperType())) {
				for (BatchMetadata oldBatchMetadata : oldMetas) {
					if (oldBatchMetadata.getId().equals(batchMetadata.getId())) {
						if (batchMetadata.getMetaValue() != null) {
							oldBatchMetadata.setMetaValue(batchMetadata
									.getMetaValue());
						}
						if (batchMetadata.getMetaName() != null) {
							oldBatchMetadata.setMetaName(batchMetadata
									.getMetaName());
						}
						if (batchMetadata.getMetaAlias() != null) {
							oldBatchMetadata.setMetaAlias(batchMetadata
									.getMetaAlias());
						}
						break;
					}
				}
			} else {
				oldMetas.add(batchMetadata);
			}
		}
		List<ImageInfo> oldImgs = oldBatch.getImages();
		List<ImageInfo> newImgs = newBatch.getImages();
		// Net change in image count: +1 per appended image, -1 per DELETE that found a match;
		// updates and unmatched deletes add nothing. Two additions and one matched deletion raise
		// imgAmount by 1.
		int index = 0;
		for (ImageInfo imageInfo : newImgs) {
			if (MsgConstant.DELETE.equals(imageInfo.getOperType())) {
				for (ImageInfo oldImageInfo : oldImgs) {
					if (oldImageInfo.getImgNo().equals(imageInfo.getImgNo())) {
						// As with metadata, the break must follow the remove so the loop's
						// iterator is not used on the changed list.
						oldImgs.remove(oldImageInfo);
						index--;
						break;
					}
				}
			} else if (MsgConstant.UPDATE.equals(imageInfo.getOperType())) {
				for (ImageInfo oldImageInfo : oldImgs) {
					if (oldImageInfo.getImgNo().equals(imageInfo.getImgNo())) {
						if (imageInfo.getAfixxFlag() != null) {
							oldImageInfo.setAfixxFlag(imageInfo.getAfixxFlag());
						}
						if (imageInfo.getFrontFlag() != null) {
							oldImageInfo.setFrontFlag(imageInfo.getFrontFlag());
						}
						if (imageInfo.getImgMd5() != null) {
							oldImageInfo.setImgMd5(imageInfo.getImgMd5());
						}
						if (imageInfo.getImgMemi() != null) {
							oldImageInfo.setImgMemi(imageInfo.getImgMemi());
						}
						if (imageInfo.getImgName() != null) {
							oldImageInfo.setImgName(imageInfo.getImgName());
						}
						if (imageInfo.getImgOper() != null) {
							oldImageInfo.setImgOper(imageInfo.getImgOper());
						}
						if (imageInfo.getImgPath() != null) {
							oldImageInfo.setImgPath(imageInfo.getImgPath());
						}
						if (imageInfo.getImgSequence() != null) {
							oldImageInfo.setImgSequence(imageInfo
									.getImgSequence());
						}
						if (imageInfo.getImgSize() != null) {
							oldImageInfo.setImgSize(imageInfo.getImgSize());
						}
						if (imageInfo.getLastModTime() != null) {
							oldImageInfo.setLastModTime(imageInfo
									.getLastModTime());
						}
						if (imageInfo.getSparesOne() != null) {
							oldImageInfo.setSparesOne(imageInfo.getSparesOne());
						}
						if (imageInfo.getState() != null) {
							oldImageInfo.setState(imageInfo.getState());
						}
						// Version is a primitive, so 0 stands for "unchanged" instead of null.
						if (imageInfo.getVersion() != 0) {
							oldImageInfo.setVersion(imageInfo.getVersion());
						}
						List<ImageMetadata> oldImgMetas = oldImageInfo
								.getMetas();
						List<ImageMetadata> imgMetas = imageInfo.getMetas();
						// Image metadata follows the same delete, update and append rules by id as
						// batch metadata.
						for (ImageMetadata imageMetadata : imgMetas) {
							if (MsgConstant.DELETE.equals(imageMetadata
									.getOperType())) {
								for (ImageMetadata oldImageMetadata : oldImgMetas) {
									if (oldImageMetadata.getId().equals(
											imageMetadata.getId())) {
										oldImgMetas.remove(oldImageMetadata);
										break;
									}
								}
							} else if (MsgConstant.UPDATE.equals(imageMetadata
									.getOperType())) {
								for (ImageMetadata oldImageMetadata : oldImgMetas) {
									if (oldImageMetadata.getId().equals(
											imageMetadata.getId())) {
										if (imageMetadata.getMetaAlias() != null) {
											oldImageMetadata
													.setMetaAlias(imageMetadata
															.getMetaAlias());
										}
										if (imageMetadata.getMetaName() != null) {
											oldImageMetadata
													.setMetaName(imageMetadata
															.getMetaName());
										}
										if (imageMetadata.getMetaValue() != null) {
											oldImageMetadata
													.setMetaValue(imageMetadata
															.getMetaValue());
										}
										break;
									}
								}
							} else {
								oldImgMetas.add(imageMetadata);
							}
						}
						// Only the first old image with a matching image number is updated.
						break;
					}
				}
			} else {
				// The image object from newBatch is appended as is, so both batches now share it.
				oldImgs.add(imageInfo);
				index++;
			}
		}
		// The amount is adjusted by the net change, not recounted from the list, so it stays
		// correct only if the stored amount matched the list before the merge.
		oldBatch.setImgAmount(oldBatch.getImgAmount() + index);
		return oldBatch;
	}

	/**
	 * Sends only the batch identity and the endpoint of the batch's store.
	 */
	public static DocVO batchToDeleteDoc(BatchInfo batch) {
		try {
			DocVO doc = new DocVO();
			doc.setBatchNo(batch.getBatchNo());
			String[] store = storeOf(batch.getBatchNo());
			doc.setIp(store[0]);
			doc.setPort(store[1]);
			doc.setSysId(SYSID);
			String bankNo = BatchNoUtil.getBankNo(batch.getBatchNo());
			doc.setTellOrgNo(bankNo);
			return doc;
		} catch (Exception e) {
			throw new SinoImageException("SINO-20312", "【batchNo="
					+ batch.getBatchNo() + "】");
		}
	}

	/**
	 * Same fields as the delete request, built from a bare batch number; no files are attached.
	 */
	public static DocVO batchToQueryDoc(String batchNo) {
		try {
			DocVO doc = new DocVO();
			doc.setBatchNo(batchNo);
			String[] store = storeOf(batchNo);
			doc.setIp(store[0]);
			doc.setPort(store[1]);
			doc.setSysId(SYSID);
			String bankNo = BatchNoUtil.getBankNo(batchNo);
			doc.setTellOrgNo(bankNo);
			return doc;
		} catch (Exception e) {
			throw new SinoImageException("SINO-20312", "【batchNo="
					+ batchNo + "】");
		}
	}

	/**
	 * Names the one image by its image number only; no path, sequence or type is set.
	 */
	public static DocVO batchToDownloadDoc(String batchNo, String imgNo) {
		try {
			DocVO doc = new DocVO();
			doc.setBatchNo(batchNo);
			String[] store = storeOf(batchNo);
			doc.setIp(store[0]);
			doc.setPort(store[1]);
			doc.setSysId(SYSID);
			String bankNo = BatchNoUtil.getBankNo(batchNo);
			doc.setTellOrgNo(bankNo);
			FileVO file = new FileVO();
			file.setFileName(imgNo);
			file.setBatchNo(batchNo);
			List<FileVO> list = new ArrayList<FileVO>();
			list.add(file);
			doc.setFile(list);
			return doc;
		} catch (Exception e) {
			// Unlike the other builders, this one chains the cause and uses a fixed message
			// without the batch number.
			throw new SinoImageException("SINO-20312",
					"构造下载参数实体异常。", e);
		}
	}
}
