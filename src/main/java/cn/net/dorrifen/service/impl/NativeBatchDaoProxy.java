/*
 * Stores, updates, deletes and reads batches of images together with their batch-level and
 * image-level metadata, and keeps breakpoint records per batch and node, by coordinating five
 * DAOs. Writes cascade downward: a batch row is saved first, then its metadata, then each image
 * and its metadata, with the batch keys (batchNo, iclsId, nodeNo) copied onto every child.
 * Deletion runs the other way, from image metadata up to the batch row. Reads rebuild the same
 * tree from the batch row down. All DAOs arrive through setters, and no method checks them for
 * null, so every one must be injected before use.
 */
package cn.net.dorrifen.service.impl;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.BatchMetadata;
import cn.net.dorrifen.domain.BreakpointInfo;
import cn.net.dorrifen.domain.ImageInfo;
import cn.net.dorrifen.domain.ImageMetadata;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.storage.dao.impl.BatchDaoImpl;
import cn.net.dorrifen.storage.dao.impl.BatchMetadataDaoImpl;
import cn.net.dorrifen.storage.dao.impl.BreakPointDaoImpl;
import cn.net.dorrifen.storage.dao.impl.ImageDaoImpl;
import cn.net.dorrifen.storage.dao.impl.ImageMetadataDaoImpl;
import cn.net.dorrifen.util.DigitUtils;
import cn.net.dorrifen.util.DownloadSafetyUtil;
import cn.net.dorrifen.util.MsgConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NativeBatchDaoProxy {
	private static Logger log = Logger.getLogger(NativeBatchDaoProxy.class);
	/**
	 * Each DAO stays null until its setter is called; there is no constructor that sets them.
	 */
	private BatchDaoImpl batchDao;
	private ImageDaoImpl imageDao;
	private BatchMetadataDaoImpl batchMetaDao;
	private ImageMetadataDaoImpl imageMetaDao;
	private BreakPointDaoImpl breakPointDao;

	/**
	 * 插入批次信息
	 * 
	 * @param batch
	 *            批次实体
	 */
	public void insertBatch(BatchInfo batch) {
		// The batch row is written before any child, and a null metadata or image list makes the
		// for-each throw NullPointerException after that row already exists.
		log.debug("保存batch的物理属性...");
		batchDao.save(batch);
		String iclsId = batch.getIclsId();
		String batchNo = batch.getBatchNo();
		String nodeNo = batch.getNodeNo();
		List<BatchMetadata> metaList = batch.getMetas();
		List<ImageInfo> imgList = batch.getImages();
		log.debug("保存batch的元数据...");
		for (BatchMetadata metadata : metaList) {
			// 设置批次元数据的id
			metadata.setId(DigitUtils.uuid());
			metadata.setBatchNo(batchNo);
			metadata.setIclsId(iclsId);
			metadata.setNodeNo(nodeNo);
			// 保存批次关联的元数据
			batchMetaDao.save(metadata);
		}
		for (ImageInfo imageInfo : imgList) {
			log.debug("保存影像的物理属性...");
			// 设置批次号
			imageInfo.setBatchNo(batchNo);
			imageInfo.setNodeNo(nodeNo);
			// Teller number and source type are copied onto images only; metadata entries receive
			// just the batch, class and node keys.
			imageInfo.setTellerNo(batch.getTellerNo());
			imageInfo.setSourceType(batch.getSourceType());

			imageDao.save(imageInfo);
			log.debug("保存影像的元数据...");
			// 保存每个图像关联的元数据
			List<ImageMetadata> imgMetaDataList = imageInfo.getMetas();
			for (ImageMetadata imageMetadata : imgMetaDataList) {
				// 设置图像元数据的id
				imageMetadata.setId(DigitUtils.uuid());
				imageMetadata.setNodeNo(nodeNo);
				imageMetadata.setIclsId(iclsId);
				// 设置元数据指向图像的图像号
				imageMetadata.setImgNo(imageInfo.getImgNo());
				imageMetaDao.save(imageMetadata);
			}
		}
	}

	/**
	 * Each child entry carries an operType: null or ADD saves, UPDATE updates, DELETE deletes,
	 * compared case-insensitively; any other value is skipped without error.
	 */
	public void updateBatch(BatchInfo batch) {
		String iclsId = batch.getIclsId();
		String batchNo = batch.getBatchNo();
		String nodeNo = batch.getNodeNo();
		List<BatchMetadata> metaList = batch.getMetas();
		List<ImageInfo> imgList = batch.getImages();
		List<String> delList = new ArrayList<String>();
		List<String> updList = new ArrayList<String>();
		log.debug(new StringBuilder("更新批次信息【batchNo=").append(batchNo)
				.append("】...").toString());
		batchDao.update(batch);
		for (BatchMetadata meta : metaList) {
			String type = meta.getOperType();
			// 设置批次号
			meta.setBatchNo(batchNo);
			meta.setIclsId(iclsId);
			meta.setNodeNo(nodeNo);
			// 增加
			if (type == null || type.equalsIgnoreCase(MsgConstant.ADD)) {
				log.debug(new StringBuilder("增加批次元数据【name=")
						.append(meta.getMetaName()).append("】...").toString());
				// Only added entries get a new id; update and delete entries keep the id supplied
				// by the caller, so they must already hold the stored id.
				meta.setId(DigitUtils.uuid());
				batchMetaDao.save(meta);
			}
			// 修改
			else if (type.equalsIgnoreCase(MsgConstant.UPDATE)) {
				log.debug(new StringBuilder("更新批次元数据【name=")
						.append(meta.getMetaName()).append("】...").toString());
				batchMetaDao.update(meta);
			}
			// 删除
			else if (type.equalsIgnoreCase(MsgConstant.DELETE)) {
				log.debug(new StringBuilder("删除批次元数据【name=")
						.append(meta.getMetaName()).append("】...").toString());
				batchMetaDao.delete(meta);
			}
		}
		// 按操作类型处理影像及其元数据
		for (ImageInfo imageInfo : imgList) {
			String type = imageInfo.getOperType();
			// 设置批次号
			imageInfo.setBatchNo(batchNo);
			imageInfo.setIclsId(iclsId);
			imageInfo.setNodeNo(nodeNo);
			// 增加影像
			if (type == null || type.equalsIgnoreCase(MsgConstant.ADD)) {
				log.debug(new StringBuilder("增加影像【name=")
						.append(imageInfo.getImgName()).append("】...")
						.toString());
				imageDao.save(imageInfo);
				List<ImageMetadata> metas = imageInfo.getMetas();
				// Unlike insertBatch, imgNo is not copied from the image here, so each metadata
				// entry of a newly added image must already carry it.
				for (ImageMetadata imageMetadata : metas) {
					log.debug(new StringBuilder("增加影像元数据【name=")
							.append(imageMetadata.getMetaName()).append("】...")
							.toString());
					imageMetadata.setId(DigitUtils.uuid());
					imageMetadata.setIclsId(iclsId);
					imageMetadata.setNodeNo(nodeNo);
					imageMetaDao.save(imageMetadata);
				}
			}
			// 删除影像
			else if (type.equalsIgnoreCase(MsgConstant.DELETE)) {
				log.debug(new StringBuilder("删除影像【name=")
						.append(imageInfo.getImgName()).append("】...")
						.toString());
				// The stored path is looked up before the image row is deleted, since the lookup
				// needs that row; null or empty paths are not collected.
				String path = imageDao.findImagePath(imageInfo.getImgNo(),
						iclsId, nodeNo);
				if (path != null && !path.equals("")) {
					delList.add(path);
				}
				imageDao.delete(imageInfo);
				log.debug(new StringBuilder("删除影像元数据【imageNo=")
						.append(imageInfo.getImgNo()).append("】...")
						.toString());
				// Metadata is removed by image number, which clears every metadata row of the
				// image whatever the request's metas list contains.
				imageMetaDao.deleteByimgNo(imageInfo.getImgNo(), iclsId,
						nodeNo);
			}
			// 修改影像
			else if (type.equalsIgnoreCase(MsgConstant.UPDATE)) {
				log.debug(new StringBuilder("更新影像【name=")
						.append(imageInfo.getImgName()).append("】...")
						.toString());
				imageDao.update(imageInfo);
				// The path recorded comes from the request entity, not from the database.
				updList.add(imageInfo.getImgPath());
				List<ImageMetadata> metas = imageInfo.getMetas();
				// Each metadata entry of an updated image follows its own operType, using the same
				// rules as the outer loops; nodeNo is set on all of them, iclsId only inside each
				// branch.
				for (ImageMetadata imageMetadata : metas) {
					String operType = imageMetadata.getOperType();
					imageMetadata.setNodeNo(nodeNo);
					/**
					 * 对影像元数据进行操作
					 */
					// 增加影像元数据
					if (operType == null
							|| operType.equalsIgnoreCase(MsgConstant.ADD)) {
						log.debug(new StringBuilder("增加影像元数据【name=")
								.append(imageMetadata.getMetaName())
								.append("】...").toString());
						imageMetadata.setId(DigitUtils.uuid());
						imageMetadata.setIclsId(iclsId);
						imageMetaDao.save(imageMetadata);
					}
					// 修改影像元数据
					else if (operType.equalsIgnoreCase(MsgConstant.UPDATE)) {
						log.debug(new StringBuilder("修改影像元数据【name=")
								.append(imageMetadata.getMetaName())
								.append("】...").toString());
						imageMetadata.setIclsId(iclsId);
						imageMetaDao.update(imageMetadata);
					}
					// 删除影像元数据
					else if (operType.equalsIgnoreCase(MsgConstant.DELETE)) {
						log.debug(new StringBuilder("删除影像元数据【name=")
								.append(imageMetadata.getMetaName())
								.append("】...").toString());
						imageMetadata.setIclsId(iclsId);
						imageMetaDao.delete(imageMetadata);
					}
				}
			}
		}
	}

	/**
	 * 根据批次号删除批次
	 * 
	 * @param imgClassID
	 * @param batchNo
	 * @param broCells
	 * @return
	 */
	public String deleteBatchByNo(String imgClassID, String batchNo,
			String[] broCells) {
		// 删除元数据
		// 1、删除影像的元数据
		// 先查询到批次下所有得影像
		// 再根据影像的图像号遍历删除元数据
		log.debug("删除数据...");
		// The images are loaded first because the per-image metadata delete needs each imgNo and
		// nodeNo, which can no longer be found once the images are deleted.
		List<ImageInfo> imgs = imageDao.findByBatchNo(imgClassID, broCells,
				batchNo);
		log.debug(new StringBuilder("影像共有【").append(imgs.size())
				.append("】条元数据...").toString());
		// The counter feeds only the log messages.
		int index = 0;
		for (ImageInfo imageInfo : imgs) {
			log.debug(new StringBuilder("删除第【").append(++index)
					.append("】条影像的元数据...").toString());
			imageMetaDao.deleteByimgNo(imageInfo.getImgNo(), imgClassID,
					imageInfo.getNodeNo());
		}
		// 2、删除批次下面的所有影像
		log.debug("删除影像...");
		imageDao.deleteByBatchNo(batchNo, imgClassID, broCells);
		// 删除批次的元数据
		log.debug("删除批次元数据...");
		batchMetaDao.deleteByBatchNo(batchNo, imgClassID, broCells);
		// 删除自身
		log.debug("删除当前批次...");
		batchDao.delete(imgClassID, batchNo, broCells);
		// The given batchNo is returned as passed, whether or not any rows were actually removed.
		return batchNo;
	}

	/**
	 * Returns only the batch row, without metadata or images.
	 */
	public BatchInfo findBatchIndexByNo(String imgClassID, String batchNo,
			String[] broCells) {
		return batchDao.findByNo(imgClassID, broCells, batchNo);
	}

	/**
	 * 查询批次信息
	 * 
	 * @param imgClassID
	 * @param batchNo
	 * @param broCells
	 * @return
	 */
	public BatchInfo queryBatchByNo(String imgClassID, String batchNo,
			String[] broCells) {
		log.debug(new StringBuilder("查询该批次索引信息,【batchNo=").append(batchNo)
				.append("】【iclsId=").append(imgClassID).append("】...")
				.toString());
		// 1、获取批次的索引信息
		// 依据批次号进行查询
		BatchInfo batch = batchDao.findByNo(imgClassID, broCells, batchNo);
		// A missing batch returns null at once, and no further queries run.
		if (batch != null) {

			// 2、查询批次的元数据
			log.debug(new StringBuilder("继续查询批次【batchNo=").append(batchNo)
					.append("】元数据...").toString());
			// 存放批次元数据
			List<BatchMetadata> bMList = batchMetaDao.findByBatchNo(imgClassID,
					broCells, batchNo);
			log.debug(new StringBuilder("该批次共有【").append(bMList.size())
					.append("】个元数据,将其添加到批次实体中...").toString());
			batch.setMetas(bMList);
			// The returned batch always has an empty batchPath, whatever is stored.
			batch.setBatchPath("");
			// 3、最后查询影像数据
			log.debug("查询影像数据...");
			List<ImageInfo> imgList = imageDao.findByBatchNo(imgClassID,
					broCells, batchNo);
			log.debug(new StringBuilder("该批次下共有【").append(imgList.size())
					.append("】张影像，一下循环查询每一张影像的元数据...").toString());
			// 遍历所有的影像
			for (ImageInfo imageInfo : imgList) {
				String imgNo = imageInfo.getImgNo();
				log.debug(new StringBuilder("查询影像【imgNo=").append(imgNo)
						.append("】的元数据...").toString());
				List<ImageMetadata> imgMList = imageMetaDao.findByImgNo(
						imgClassID, broCells, imgNo);
				log.debug(new StringBuilder("该影像【imgNo=").append(imgNo)
						.append("】共有【").append(imgMList.size()).append("】元数据...")
						.toString());
				log.debug("构造影像实体...");
				imageInfo.setMetas(imgMList);
			}
			log.debug("构造批次实体...");
			batch.setImages(imgList);
		} else {
			return null;
		}
		log.debug("返回结果，查询结束，成功退出。");
		return batch;
	}

	/**
	 * 插入读取的数据到断点表中
	 * 
	 * @param bps
	 */
	public void insertBps(List<BreakpointInfo> bps) {
		log.debug("开始插入断点...");
		int count = 0;
		// The counter supplies both the per-item log line and the final total.
		for (BreakpointInfo breakpointInfo : bps) {
			log.debug(new StringBuilder("插入第").append(++count)
					.append("张影像断点,批次号为：【batchNo=")
					.append(breakpointInfo.getBatchNo()).append("】【imgName=")
					.append(breakpointInfo.getImgName()).append("】").toString());
			breakPointDao.save(breakpointInfo);
		}
		log.debug(new StringBuilder("共插入【").append(count).append("】条数据。")
				.toString());
	}

	/**
	 * 删除所有断点信息
	 * 
	 * @param batchNo
	 * @param nodeNo
	 * @return
	 */
	public int deleteBps(String batchNo, String nodeNo) {
		log.debug("开始删除断点信息...");
		log.debug(new StringBuilder("被删除断点批次为【batchNo=").append(
				batchNo).append("】").toString());
		// The count is whatever the DAO reports as deleted; this method does not check it.
		int count = breakPointDao.delete(batchNo, nodeNo);
		log.debug(new StringBuilder("共删除【").append(count).append("】.")
				.toString());
		return count;
	}

	/**
	 * 根据批次号查询断点信息
	 * 
	 * @return
	 */
	public Map<String, BreakpointInfo> findBpByBatchNo(String batchNo,
			String nodeNo) {
		log.debug("查询批次下断点信息...");
		log.debug(new StringBuilder("批次号【batchNo=").append(batchNo)
				.append("】【nodeNo=").append(nodeNo).append("】").toString());
		List<BreakpointInfo> list = breakPointDao.queryByBatchNo(batchNo,
				nodeNo);
		// Entries are keyed by image MD5, so a later breakpoint with the same MD5 replaces an
		// earlier one; two rows sharing one MD5 yield a single map entry, the last in list order.
		Map<String, BreakpointInfo> bpMap = new HashMap<String, BreakpointInfo>();
		for (BreakpointInfo breakpointInfo : list) {
			bpMap.put(breakpointInfo.getImgMd5(), breakpointInfo);
		}
		return bpMap;
	}

	/**
	 * 模糊查询
	 * 
	 * @param batchInfo
	 * @return
	 */
	public List<BatchInfo> queryBatch(BatchInfo batchInfo) {
		log.debug("模糊查询批次索引信息...");
		// Matching rules belong entirely to batchDao.search; this method only delegates.
		List<BatchInfo> list = batchDao.search(batchInfo);
		log.debug("获取批次索引信息列表...");
		return list;
	}

	public String batchCount(String nodeId, String iclsId) {
		log.debug("统计批次信息...");
		// The count is returned as the String the DAO produces.
		String batchCount = batchDao.batchCount(nodeId, iclsId);
		log.debug("统计成功...");
		return batchCount;
	}

	/**
	 * 根据批次号和图像顺序号查询批次，影像索引
	 * 
	 * @param batchNo
	 * @param imgSeq
	 * @return
	 */
	public BatchInfo queryImageBySeq(String imgClassID, String batchNo,
			String imgSeq, boolean toUrl, String[] broCells) {

		// Host and port are read from static configuration on every call, but they are used only
		// when toUrl is true.
		String ip = StaticConfigParameter.localIP;
		String port = StaticConfigParameter.localHttpPort;
		log.debug(new StringBuilder("查询该批次索引信息,【batchNo=").append(batchNo)
				.append("】【iclsId=").append(imgClassID).append("】...")
				.toString());
		// 1、获取批次的索引信息
		// 依据批次号进行查询
		BatchInfo batch = batchDao.findByNo(imgClassID, broCells, batchNo);
		if (batch != null) {
			// 2、查询批次的元数据
			log.debug(new StringBuilder("继续查询批次【batchNo=").append(batchNo)
					.append("】元数据...").toString());
			// 存放批次元数据
			List<BatchMetadata> bMList = batchMetaDao.findByBatchNo(imgClassID,
					broCells, batchNo);
			log.debug(new StringBuilder("该批次共有【").append(bMList.size())
					.append("】个元数据,将其添加到批次实体中...").toString());
			batch.setMetas(bMList);
			batch.setBatchPath("");
			// 3、最后查询影像数据
			log.debug("查询影像数据...");
			// 查询单张影像 根据批次号和顺序号
			ImageInfo imageInfo = imageDao.findBySeq(imgClassID, batchNo,
					imgSeq, broCells);
			// A missing image also returns null, so callers cannot tell it apart from a missing
			// batch.
			if (imageInfo == null) {
				log.debug("不存在满足条件的影像...");
				return null;
			}

				String imgNo = imageInfo.getImgNo();
				log.debug(new StringBuilder("查询影像【imgNo=").append(imgNo)
						.append("】的元数据...").toString());

				List<ImageMetadata> imgMList = imageMetaDao.findByImgNo(
						imgClassID, broCells, imgNo);

				log.debug(new StringBuilder("该影像【imgNo=").append(imgNo)
						.append("】共有【").append(imgMList.size())
						.append("】元数据...").toString());
				log.debug("构造影像实体...");
				imageInfo.setMetas(imgMList);

				// With toUrl set, imgPath is replaced in place by the download URL built from the
				// local address and the stored path, so the stored path is not returned.
				if (toUrl) {
					log.debug("构造影像下载路径...");
					String downloadurl = DownloadSafetyUtil.downloadUrl(ip,
							port, imageInfo.getImgPath(), false, batchNo);
					// 对路径进行转换
					imageInfo.setImgPath(downloadurl);
				}
			log.debug("构造批次实体...");
			// The returned batch holds exactly the one image that matched the sequence number.
			List<ImageInfo> imgList = new ArrayList<ImageInfo>();
			imgList.add(imageInfo);
			batch.setImages(imgList);
		} else {
			return null;
		}
		log.debug("返回结果，查询结束，成功退出。");
		return batch;
	}

	/**
	 * 根据imgClassID查询已创建的表
	 * 
	 * @param iclsid
	 * @return
	 */
	public List<String> selectTablesCreated(String iclsid) {
		// Delegates to the image DAO, which performs the lookup of created tables.
		return imageDao.queryTablesCreated(iclsid);
	}

	public void createTables(List<String> sqls) {
		// Each SQL string is passed unchanged to the image DAO for execution.
		imageDao.createTable(sqls);
	}

	public List<BatchInfo> queryForMigerate(String iclsId, String nodeId,
			String sourceType, String synceState, String createTime, String rownum) {
		// The table name is built by joining iclsId and "_batch", so iclsId "A1" targets table
		// A1_batch; all other values are bound as parameters.
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("select * from ").append(iclsId)
				.append("_batch where 1=1 ");
		sqlBuffer.append("and node_no = ? ");
		sqlBuffer.append("and source_Type = ? ");
		sqlBuffer.append("and sync_State = ? ");
		sqlBuffer.append("and create_Time <= ? ");
		// Because the test is strictly less than, a rownum of "101" returns at most 100 rows.
		sqlBuffer.append("and rownum < ? ");
		sqlBuffer.append("order by create_Time");

		// Parameter order must match the placeholder order above: node, source type, sync state,
		// create time, row limit.
		Object[] params = new Object[] { nodeId, sourceType, synceState,
				createTime, rownum };
		log.debug(new StringBuilder("migration thread query Batch list by sql [")
				.append(sqlBuffer.toString()).append(" ]").toString());
		log.debug(new StringBuilder("node_no=【").append(nodeId)
				.append("】source_Type=【").append(0)
				.append("】sync_State=【").append(0)
				.append("】create_Time=【").append(createTime).append("】rownum=【")
				.append(rownum).append("】").toString());
		List<BatchInfo> reBatchList = batchDao.query(sqlBuffer.toString(),
				params);
		return reBatchList;
	}

	public void setBatchDao(BatchDaoImpl batchDao) {
		this.batchDao = batchDao;
	}

	public void setImageDao(ImageDaoImpl imageDao) {
		this.imageDao = imageDao;
	}

	public void setBatchMetaDao(BatchMetadataDaoImpl batchMetaDao) {
		this.batchMetaDao = batchMetaDao;
	}

	public void setImageMetaDao(ImageMetadataDaoImpl imageMetaDao) {
		this.imageMetaDao = imageMetaDao;
	}

	/**
	 * Only the breakpoint DAO has a getter; the other DAOs can be set but not read.
	 */
	public BreakPointDaoImpl getBreakPointDao() {
		return breakPointDao;
	}

	public void setBreakPointDao(BreakPointDaoImpl breakPointDao) {
		this.breakPointDao = breakPointDao;
	}

}
