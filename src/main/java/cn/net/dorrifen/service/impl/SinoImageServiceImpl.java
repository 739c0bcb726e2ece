/*
 * Receives image files for a batch, stores batch records, and serves, counts and deletes batches.
 * It behaves one way on a transfer node, which hands the work to FileNetStorage, and another on a
 * cache node, which keeps files under a local cache path and records them through BatchDaoProxy.
 * An upload call checks the message and then dispatches to uploadLocal or uploadServer. These
 * write each file, zipped or single, verify its MD5, record it through saveTempImage and
 * setBatchPath, and return one map per stored image. saveBatch then reads the inherited batchPath
 * and tempImageMap to attach stored paths before persisting, so a batch's uploads and its save
 * share this instance's state. On a cache node, reads fall back to the parent node and copy a
 * missing or newer batch into the local cache.
 */
package cn.net.dorrifen.service.impl;

import cn.net.dorrifen.common.ThumbnailatorThread;
import cn.net.dorrifen.common.migrate.BatchProducerProxy;
import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.BatchMetadata;
import cn.net.dorrifen.domain.BreakpointInfo;
import cn.net.dorrifen.domain.ImageInfo;
import cn.net.dorrifen.domain.ImageMetadata;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.ImgClsBean;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.init.config.LoadSinoConfig;
import cn.net.dorrifen.init.config.ReadSinoConfig;
import cn.net.dorrifen.service.AbstractSinoImageService;
import cn.net.dorrifen.storage.integration.FileNetStorage;
import cn.net.dorrifen.storage.io.FileUtil;
import cn.net.dorrifen.transport.SinoImageClient;
import cn.net.dorrifen.transport.TransferConstant;
import cn.net.dorrifen.transport.common.ValidTools;
import cn.net.dorrifen.transport.security.compress.ZipCompressImpl;
import cn.net.dorrifen.transport.security.validate.MD5Utils;
import cn.net.dorrifen.util.AssertUtil;
import cn.net.dorrifen.util.DateUtils;
import cn.net.dorrifen.util.DigitUtils;
import cn.net.dorrifen.util.DownloadSafetyUtil;
import cn.net.dorrifen.util.FileCopyUtils;
import cn.net.dorrifen.util.FileSystemUtils;
import cn.net.dorrifen.util.MsgConstant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SinoImageServiceImpl extends
		AbstractSinoImageService {

	private static Logger log = Logger.getLogger(SinoImageServiceImpl.class);

	/**
	 * 持久化对象
	 */
	private BatchDaoProxy batchDaoProxy;

	public BatchDaoProxy getBatchDaoProxy() {
		return batchDaoProxy;
	}

	/**
	 * Must be set before any cache-node branch runs, because those branches dereference it without
	 * a null check.
	 */
	public void setBatchDaoProxy(BatchDaoProxy batchDaoProxy) {
		this.batchDaoProxy = batchDaoProxy;
	}

	/**
	 * Fills in defaults, validates the batch, then persists it either through FileNet or through
	 * the local DAO, depending on the node role. Image paths come from state left by earlier
	 * upload calls, not from the incoming batch.
	 */
	@Override
	public void saveBatch(BatchInfo batch) throws SinoImageException {
		AssertUtil.notNull(batch);

		String batchNo = batch.getBatchNo();
		String iclsId = batch.getIclsId();
		List<BatchMetadata> metaList = batch.getMetas();
		List<ImageInfo> imgList = batch.getImages();

		// A null or empty create time becomes the current time. A missing last-modified time then
		// copies the create time, so a fresh batch starts with both values equal.
		if (batch.getCreateTime() == null || "".equals(batch.getCreateTime()))
			batch.setCreateTime(DateUtils.getCurrentDateTime());
		if (batch.getLastModTime() == null
				|| "".equals(batch.getLastModTime()))
			batch.setLastModTime(batch.getCreateTime());

		// Every saved batch starts as not synced, whatever sync state the caller sent.
		batch.setSyncState(MsgConstant.NOSYNCED);
		// 新增记录标示为1，表示需要同步(异常记录状态不更新)，否则为0，表示不需要同步
		batch.setState("1");
		// 结果校验
		try {
			log.debug("开始校验当前缓存节点能否处理这个批次...");
			// 校验该笔业务能否处理
			ValidTools.checkImgClass(iclsId);

			log.debug("开始校验批次信息是否准确、合法...");
			// 校验批次号、业务类型
			ValidTools.checkBatchNo(batchNo);
			ValidTools.checkIclsId(iclsId);
			for (Iterator iterMetaInfo = metaList.iterator(); iterMetaInfo
					.hasNext();) {
				BatchMetadata metadata = (BatchMetadata) iterMetaInfo.next();

			}
			for (Iterator iter = imgList.iterator(); iter.hasNext();) {
				ImageInfo info = (ImageInfo) iter.next();

			}
		} catch (SinoImageException sie) {
			throw sie;
		} catch (Exception e) {
			// Only unexpected exceptions clear the cached folder. Validation errors raised as
			// SinoImageException are rethrown above and leave the folder in place.
			FileSystemUtils.deleteRecursively(new File(batchPath));
			// 报错了，清理缓存
			throw new SinoImageException("SINO_20303", e);
		}

		// 判断此节点的身份
		boolean isTransServer = ValidTools.isTransServer();
		// The node role decides the store. A transfer node never writes the local DB here, and a
		// cache node never calls FileNet.
		if (isTransServer) {// 内容管理
			log.info("add batch to filenet server...");
			log.info("传输节点，调用内容管理接口即可...");
			saveAtServer(batch);
		} else {
			log.info("add batch to local server's db");
			saveAtLocal(batch);
		}

	}

	/**
	 * Copies each image's stored path from tempImageMap into the batch and sends it to FileNet. A
	 * null or ADD operType uploads, UPDATE updates, and any other value sends nothing. The finally
	 * block deletes the temp directory on success and on failure, because on a transfer node the
	 * files exist only there until they are handed off.
	 */
	private void saveAtServer(BatchInfo batch) {
		List<ImageInfo> imgList = batch.getImages();
		String batchNo = batch.getBatchNo();

		batch.setBatchPath(batchPath);
		// 将影像的存储路径等信息设置到ImageInfo实体类中
		for (ImageInfo imageInfo : imgList) {
			// If tempImageMap has no entry for an image number, the chained get throws
			// NullPointerException. The generic catch below wraps it as SINO-20313.
			String path = tempImageMap.get(imageInfo.getImgNo()).get(
					MsgConstant.IMGPATH);

			imageInfo.setImgPath(path);
		}

		try {
			FileNetStorage fileNetStore = new FileNetStorage();
			String batchOperType = batch.getOperType();
			if (batchOperType == null
					|| batchOperType.equalsIgnoreCase(MsgConstant.ADD)) {
				fileNetStore.uploadBatch(batch);
			} else if (batchOperType.equalsIgnoreCase(MsgConstant.UPDATE)) {
				fileNetStore.updateBatch(batch);
			}

		} catch (SinoImageException e) {
			throw e;
		} catch (Exception e) {
			throw new SinoImageException("SINO-20313", "上传影像到服务器发生异常。【batchNo="
					+ batchNo + "】", e);
		} finally {
			// 清理临时目录
			FileUtil.deleteDirectory(this.batchPath);
		}
	}

	/**
	 * Persists the batch in the local DB, clears its breakpoint records, optionally queues it for
	 * upward sync and starts thumbnail generation. On an unexpected failure, the breakpoint
	 * settings decide whether the received files are kept or deleted.
	 */
	private void saveAtLocal(BatchInfo batch) {

		String batchOperType = batch.getOperType();
		// 根据影像类型获取同步标识信息
		ImgClsBean iclsBean = StaticConfigParameter.getImgClsByID(batch
				.getIclsId());
		// The image class's sync type is stored on the batch. The same key later decides whether
		// the batch is queued.
		batch.setSyncType(iclsBean.getPropertyByKey("ICLSSYNCTYPE"));

		try {
			// 将影像的存储路径等信息设置到ImageInfo实体类中
			List<ImageInfo> imgList = batch.getImages();
			log.debug("开始将批次的存储位置设置到batch实体中...");
			for (ImageInfo imageInfo : imgList) {
				String imgNo = imageInfo.getImgNo();
				// A missing tempImageMap entry throws here. The generic catch below treats it like
				// any other failure, so handleBreakPoint runs.
				String path = tempImageMap.get(imgNo).get(MsgConstant.IMGPATH);

				imageInfo.setImgPath(path);
			}
			batch.setBatchPath(batchPath);

			log.debug("判断此次是批次的新增还是修改操作【batchOperType=" + batchOperType
					+ "】...");
			if (batchOperType == null
					|| batchOperType.equalsIgnoreCase(MsgConstant.ADD)) {
				log.debug("设定批次路径信息和处理节点信息...");

				// 将批次缓存路径信息添加
				String batchPath = getBatchPath();

				// 设置批次的节点编号
				String nodeId = StaticConfigParameter.nodeID;
				// New batches are stamped with this node's id so later queries and breakpoint
				// cleanup can filter by node.
				batch.setNodeNo(nodeId);

				// A null path is an error only when the batch has images; a batch without images
				// may be inserted with a null path.
				if (batchPath == null && imgList.size() > 0) {
					throw new SinoImageException("SINO-20308",
							"服务器内部数据异常，批次存储路径丢失。【batchNo="
									+ batch.getBatchNo() + "】");
				}

				log.debug("开始调用本地或者远程服务持久化数据...");
				batchDaoProxy.insertBatch(batch);
			} else if (batchOperType.equalsIgnoreCase(MsgConstant.UPDATE)) {

				log.debug("此次为更新操作...");
				batch.setNodeNo(StaticConfigParameter.nodeID);
				batchDaoProxy.updateBatch(batch);
			}

			log.debug("清理断点续传信息...");
			// Breakpoint rows for this batch and node are removed after the write succeeds, so a
			// later upload of the same batch number starts with no skip records. This runs for
			// every operType, including values that neither insert nor update.
			batchDaoProxy.deleteBps(batch.getBatchNo(), StaticConfigParameter.nodeID);

			// 进行同步上传处理
			if (iclsBean.getPropertyByKey("ICLSSYNCTYPE").equals("1"))// 同步[需要：添加到同步上传任务中]
			{
				log.debug("需要同步上传，添加到同步上传处理线程队列中...");
				// Only the value "1" queues the batch. If the key is missing, equals on null
				// throws, and the generic catch handles it.
				BatchProducerProxy.putBatchForSync(batch);
			} else {
				log.debug("该影像类型的文件不需要同步上传处理。");
			}

			// 启动缩略图线程
			log.debug("启动生成缩略图线程，影像存储文件夹【batchPath=" + this.batchPath
					+ "】...");
			// The thumbnail work runs on its own thread, so saveBatch returns without waiting for
			// it.
			ThumbnailatorThread thread = new ThumbnailatorThread(this.batchPath);
			new Thread(thread).start();
		} catch (SinoImageException e) {
			throw e;
		} catch (Exception e) {
			// The breakpoint setting decides whether the files already received are kept for a
			// resumed upload or the folder is removed.
			handleBreakPoint(iclsBean);
			throw new SinoImageException("", "上传影像信息失败。", e);
		}

	}

	/**
	 * Chooses between keeping breakpoint records and wiping the batch folder. imgUped is the
	 * number of entries in tempImageMap; imgBp is the class's ICLSBRKPOINT threshold.
	 */
	private void handleBreakPoint(ImgClsBean iclsBean) {
		int imgUped = tempImageMap.size();
		int imgBp = -1;

		try {
			// Integer.valueOf(null) also throws NumberFormatException, so a missing key falls back
			// to -1 just as a non-numeric value does.
			imgBp = Integer.valueOf(iclsBean
					.getPropertyByKey("ICLSBRKPOINT"));
		} catch (NumberFormatException e1) {
			log
					.debug("该影像类型【iclsID=" + iclsBean.getIclsId()
							+ "】,采用默认值【-1】不进行断点续传。");
		}

		// Example: with a threshold of 5, 8 recorded images are saved as breakpoints, while 3
		// images or a threshold of -1 delete the folder. Breakpoints are kept only when more
		// images than the threshold have arrived.
		if (imgBp <= 0 || imgUped <= imgBp) {
			// 报错了，清理文件夹
			FileSystemUtils.deleteRecursively(new File(batchPath));
		} else {
			saveBreakPoint(tempImageMap);
		}
	}

	@Override
	public void updateBatch(BatchInfo batch) throws SinoImageException {
		

	}

	/**
	 * On a transfer node the batch is looked up and deleted in FileNet. On a cache node the DB
	 * rows go first, then the parent's copy if the batch was synced, then the local folder.
	 */
	@Override
	public void deleteBatch(String batchNo, String imgClassID, String tellerNo)
			throws SinoImageException {

		try {
			log.debug("校验报文内容是否合格...");
			ValidTools.checkBatchNo(batchNo);
			ValidTools.checkIclsId(imgClassID);
		} catch (Exception e) {
			throw new SinoImageException("SINO_20303", "影像类型或者批次号为空"
					+ "【batchNo=" + batchNo + "】" + "【imgClassID="
					+ imgClassID + "】", e);
		}

		// 校验当前节点能否处理该笔业务
		log.debug("校验当前节点能不能处理该笔业务...");
		ValidTools.checkImgClass(imgClassID);

		log.debug("查询该批次的基础数据," + "【batchNo=" + batchNo + "】" + "【iclsId="
				+ imgClassID + "】...");
		boolean isTransServer = ValidTools.isTransServer();
		// FileNet and the DAO are both queried by batch number, but only the DAO query also uses
		// the image class.
		BatchInfo batch = isTransServer ? new FileNetStorage().queryBatchImgs(batchNo)
				: batchDaoProxy.findBatchIndexByNo(imgClassID, batchNo);

		if (batch == null) {
			log.debug("没有查到相应批次，抛出异常。");
			throw new SinoImageException("SINO-20309", "批次信息不存在。" + "【batchNo="
					+ batchNo + "】" + "【iclsId=" + imgClassID + "】");
		}

		// A transfer node returns right after the FileNet delete; none of the local cleanup below
		// applies to it.
		if (isTransServer) {
			log.debug("当前节点为传输节点，调用ecm接口删除批次...");
			new FileNetStorage().deleteBatch(batch);
			return;
		}

		// 首先删除批次信息
		batchDaoProxy.deleteBatchByNo(imgClassID, batchNo);

		// The DB rows are already gone at this point, so a failure below leaves files or the
		// parent's copy with no local record.
		log.debug("根据是否同步标示判断是否调用上级进行删除操作...");
		String syncState = batch.getSyncState();
		boolean syncFlag = false;
		// Only a batch whose sync state equals SYNCED has a copy upstream. A null or any other
		// state skips the parent call.
		if (syncState != null && syncState.equals(MsgConstant.SYNCED))
			syncFlag = true;

		if (syncFlag) {

			log.debug("已经同步,删除上级影像和数据...");
			// 获取当前节点的上级信息
			log.debug("获取当前节点的上级信息...");
			Map<String, String> cNodeInfoMap = StaticConfigParameter
					.getCurrentNodeInfo();
			// The parent comes from the current node's NODEFID. getClient uses the class's
			// SYNCFNODE strategy instead.
			String fId = cNodeInfoMap.get("NODEFID");

			try {
				// 判断是否存在上级
				if (fId == null || fId.equals("")) {
					log.debug("不存在上级节点,不需要从上级节点删除批次信息。");
				} else {

					// 获取上级节点信息如节点的ip、httpport、sockport等
					Map<String, String> pNodeInfoMap = StaticConfigParameter
							.getNodeInfoByID(cNodeInfoMap.get("NODEFID"));

					// The parent id may be configured without matching node information; that case
					// is treated the same as having no parent.
					if (pNodeInfoMap != null) {
						log.debug("存在上级节点...");
						// 初始化一个客户端
						SinoImageClient client = new SinoImageClient(
								pNodeInfoMap.get("NODEIP"), pNodeInfoMap
										.get("NODEHTTP"), pNodeInfoMap
										.get("NODESOCKET"), LoadSinoConfig
										.getConfigBean().getTempDir());

						// 调用客户端删除批次信息和影像
						log.debug("调用客户端并删除上级中的批次信息和影像...");
						// The parent's reply is split on TransferConstant.SEPARATOR. Network or
						// client errors are wrapped as SINO-20311 by the catch below.
						String result = client.deleteBatch(imgClassID, batchNo,
								tellerNo, pNodeInfoMap.get("ICLSKEY"));
						log.debug(result);

						// 返回报文处理
						log.debug("分割返回报文...");
						String[] res = result.split(TransferConstant.SEPARATOR);
						res[0].equalsIgnoreCase(TransferConstant.SUCCESS);

					} else {
						log.debug("不存在上级节点,不需要从上级节点删除批次信息。");
					}
				}
			} catch (SinoImageException e) {
				throw e;
			} catch (Exception e) {
				throw new SinoImageException("SINO-20311", "删除上级节点中批次信息发生异常。"
						+ "【batchNo=" + batchNo + "】" + "【iclsId="
						+ imgClassID + "】", e);
			}

		} else {
			log.debug("尚未同步，无需进行删除上级节点数据的操作。");
		}

		log.debug("删除影像文件,当前批次的存储路径为【" + batch.getBatchPath() + "】...");
		try {
			// DeleteFolder returning false is reported as SINO-20309 even though the DB record is
			// already deleted.
			if (!FileUtil.DeleteFolder(batch.getBatchPath())) {
				throw new SinoImageException("SINO-20309", "删除影像文件失败。");
			}
		} catch (SinoImageException e) {
			throw e;
		} catch (Exception e) {
			throw new SinoImageException("SINO-20309", "删除影像文件失败。", e);
		}

		log.debug("删除成功！");
	}

	/**
	 * The node capability check runs before message validation. Its failures propagate as thrown,
	 * while validation failures are wrapped as SINO_20303.
	 */
	@Override
	public List<Map<String, String>> upload(Map<String, String> params,
			InputStream in) throws SinoImageException {

		log.debug("获取报文信息...");
		String imgClassID = params.get(MsgConstant.ICLSID);
		String batchNo = params.get(MsgConstant.BATCHNO);
		String imgMd5 = params.get(MsgConstant.IMGMD5);
		String tellerNo = params.get(MsgConstant.TELLERNO);

		// 校验当前节点能不能处理该笔业务
		log.debug("校验当前节点能不能处理该笔业务");
		ValidTools.checkImgClass(imgClassID);

		try {
			log.debug("校验报文内容是否合格...");
			ValidTools.checkIclsId(imgClassID);
			ValidTools.checkBatchNo(batchNo);
			ValidTools.checkMd5(imgMd5);
			ValidTools.checkTellerNo(tellerNo);
		} catch (Exception e) {
			throw new SinoImageException("SINO_20303", e);
		}

		log.debug("校验通过，判断是不是传输节点...");
		// 判断此节点的身份
		boolean isTransServer = ValidTools.isTransServer();

		if (isTransServer) {// 内容管理
			log.debug("当前节点为总行传输节点...");
			return uploadServer(params, in);
		} else {
			log.debug("当前节点为分行缓存节点...");
			return uploadLocal(params, in);
		}
	}

	/**
	 * 分行缓存节点接收影像文件并保存到缓存路径
	 * 
	 * @param params
	 * @param in
	 * @return
	 */
	public List<Map<String, String>> uploadLocal(Map<String, String> params,
			InputStream in) {
		// Stores one upload into the cache path of a cache node. A zip is received to a temp dir,
		// checked, extracted and copied image by image. A single file may be skipped when it
		// matches a breakpoint; otherwise it is written directly and MD5-checked. The returned
		// list holds one map per image with its name, number and MD5.
		List<Map<String, String>> sccsMap = new ArrayList<Map<String, String>>();

		// 数据提取
		String imgClassID = params.get(MsgConstant.ICLSID);
		String batchNo = params.get(MsgConstant.BATCHNO);
		String imgMd5 = params.get(MsgConstant.IMGMD5);
		String imgName = params.get(MsgConstant.IMGNAME);
		String imgSize = params.get(MsgConstant.IMGSIZE);
		String sourceIp = params.get(MsgConstant.SOURCEIP);
		String tellerNo = params.get(MsgConstant.TELLERNO);
		String zipImg = params.get(MsgConstant.ZIPFLAG);
		String imgNo = params.get(MsgConstant.IMGNO);
		// 新增，修改标示
		String operType = params.get(MsgConstant.OPERTYPE);

		// 临时存储解压缩文件夹
		String tmpDir = null;
		String storePath = null;

		log.debug("从内存中获取影像类型的配置信息...");
		// 根据影像类型获取就近存储配置信息
		ImgClsBean iclsBean = StaticConfigParameter.getImgClsByID(imgClassID);

		// 获取节点编号
		String nodeNo = StaticConfigParameter.nodeID;

		// 影像上传
		boolean newAdd = false;
		// A null or empty operType means a new batch. Any other value makes the code reuse the
		// existing batch's path.
		if (operType == null || operType.equals(""))
			newAdd = true;

		try {

			// 根据影像类型和存储策略获取存储根路径
			String rootDir = StaticConfigParameter
					.getStorageStrategyByICLSID(imgClassID).get("LVROOTPATH");

			// 生成缓存路径
			log.debug("生成存储目录并获取该路径...");
			if (!newAdd) {

				// For an update, the stored batch must already exist; if the DAO returns null,
				// getBatchPath throws and the generic failure path runs.
				BatchInfo oldBatch = batchDaoProxy.findBatchIndexByNo(
						imgClassID, batchNo);
				storePath = oldBatch.getBatchPath();

			} else {
				String fsPattern = StaticConfigParameter
						.getFsByICLSID(imgClassID).get("FSIDEAR");
				// A new batch gets a cache path built from the class id, batch number, strategy
				// root and the file-system pattern.
				storePath = FileSystemUtils.getCachePath(imgClassID, batchNo,
						rootDir, fsPattern);
			}

			// The path is recorded so that saveBatch and handleBreakPoint can find this batch's
			// folder later.
			setBatchPath(storePath);

			log.debug(storePath);

			// 判断是不是压缩文件
			if (zipImg != null && zipImg.equals("1")) {
				log.debug("此次为压缩上传，获取临时存储路径...");
				// 获取临时存储路径
				tmpDir = FileSystemUtils.getTempPath(LoadSinoConfig
						.getConfigBean().getTempDir(), batchNo);

				log.debug(tmpDir);
				log.debug("开始接收压缩包...");

				// Rejects a zip name that resolves outside tmpDir, such as one containing "../",
				// before anything is written.
				checkFileInDir(tmpDir, imgName);

				// 开始接收文件并输出到指定的目录
				long start = System.currentTimeMillis();
				// imgSize must parse as a long. A non-numeric value throws NumberFormatException,
				// which the generic catch below handles.
				FileUtil.imgByteWriter(tmpDir, imgName, Long.parseLong(imgSize),
						in);

				long end = System.currentTimeMillis();
				log.debug("接收成功。接收影像总耗时【" + (end - start) + "】毫秒.进行MD5校验...");

				// 对接收的文件进行MD5校验
				// 1.首先计算当期目录下指定路径的文件md5
				String zipath = tmpDir + File.separator + imgName;
				String md5 = MD5Utils.getFileMD5String(new File(zipath));
				// The MD5 is computed over the zip as received and compared with the one in the
				// message before extraction starts.
				if (!md5.equals(imgMd5))
					throw new SinoImageException("SINO_20304", "【batchNo="
							+ batchNo + "】" + "【imgName=" + imgName + "】");

				log.debug("校验通过，开始解压缩文件...");

				// 2.解压缩
				start = System.currentTimeMillis();
				ZipCompressImpl compressService = new ZipCompressImpl();
				String unzippath = tmpDir;
				compressService.uncompress(zipath, unzippath);

				end = System.currentTimeMillis();
				log.debug("解压缩成功，共耗时【" + (end - start) + "】.");

				// The extracted files are expected in a folder named after the zip: "B01.zip"
				// gives extPos 3 and folder tmpDir/B01. A name without ".zip" gives an empty
				// suffix, so src is tmpDir itself.
				int extPos = imgName.lastIndexOf(".zip");
				File src = new File(unzippath + File.separator
						+ imgName.substring(0, extPos == -1 ? 0 : extPos));

				// 重新定位目录
				log.debug("将影像从临时目录转移到指定的路径...");
				// If src is not a directory, list returns null and files.length throws. The
				// generic catch then runs handleBreakPoint.
				String[] files = src.list();
				log.debug("需要转移的文件共有【" + files.length + "】个。");
				int index = 1;
				for (String srcPath : files) {
					// Each extracted file gets a fresh UUID as imgNo and keeps its original name
					// only as IMGNAME, with the MD5 of the extracted file.
					imgNo = DigitUtils.uuid();

					String destPath = storePath + File.separator + imgNo;
					log.debug("开始拷贝第【" + (index++) + "】张, 【srcPath="
							+ srcPath + "】【destPath=" + destPath + "】...");
					File srcImg = new File(src.getPath() + File.separator
							+ srcPath);
					String srcMd5 = MD5Utils.getFileMD5String(srcImg);
					File destImg = new File(destPath);
					// Each copy is checked by comparing its MD5 with the source file's MD5. A
					// mismatch stops the loop, and images already copied stay under storePath.
					destImg.createNewFile();
					FileCopyUtils.copy(srcImg, destImg);

					// MD5校验
					String destMd5 = MD5Utils.getFileMD5String(destImg);
					log.debug("拷贝完成，进行MD5校验...");
					if (!destMd5.equals(srcMd5))
						throw new SinoImageException("SINO-20305");

					// 将文件信息设置到ImageInfo实体类中
					log.debug("记录该文件信息...");

					String fileName = srcImg.getName();
					saveTempImage(imgNo, imgClassID, batchNo, srcMd5, fileName,
							destPath, false);
					Map<String, String> map = new HashMap<String, String>();
					map.put(MsgConstant.IMGNAME, fileName);
					map.put(MsgConstant.IMGNO, imgNo);
					map.put(MsgConstant.IMGMD5, srcMd5);
					sccsMap.add(map);
				}

				// 清空临时目录
				log.debug("清空临时目录...");
				// Only the extracted folder is removed here; the finally block removes the rest of
				// tmpDir.
				FileSystemUtils.deleteRecursively(src);

				log.debug("上传成功，退出upload方法。");

				return sccsMap;
			}
			log.debug("此次为非压缩上传...");

			// 1.判断该影像类型是否是断点续传
			log.debug("判断该影像类型是否是断点续传...");
			// The per-class breakpoint threshold also decides whether already-received images are
			// skipped. A missing or non-numeric value gives -1, which disables skipping.
			String bpStr = iclsBean.getPropertyByKey("ICLSBRKPOINT");
			int bpCount = -1;
			try {
				bpCount = Integer.valueOf(bpStr);
			} catch (Exception e) {
				log.debug("该影像类型信息配置有误...");
			}

			if (bpCount <= 0) {
				log.debug("不需要进行断点续传。");
			} else {
				log.debug("需要进行断点续传,加载断点续传信息...");
				// 若为第一次循环上传，应该先查询断点续传信息
				if (bpMap == null) {
					// bpMap is inherited and keyed by MD5. It is loaded from the DAO only while
					// null, so later images handled by this instance reuse the first lookup.
					bpMap = batchDaoProxy
							.findBpByBatchNo(batchNo, nodeNo);
					log.debug("该批次已上传【" + bpMap.size() + "】张影像(断点记录)。");
				}

				// 判断当前影像是否已经上传
				log.debug("判断当前影像是否已经上传...");
				log.debug("当前即将上传的影像的Md5=【" + imgMd5 + "】...");
				if (bpMap.containsKey(imgMd5)) {
					log.debug("判断结果：当前影像已上传。");
					// 如果已上传过
					long len = Long.parseLong(imgSize);
					// An image already received earlier is not written again. Its bytes are
					// skipped in the stream and its earlier path is reported back.
					in.skip(len);

					// 将文件信息设置到ImageInfo实体类中
					log.debug("记录该文件信息...");

					String imgPath = bpMap.get(imgMd5).getImgPath();
					// The image number is the last path segment. For example, "/cache/c1/b9/ab12"
					// gives "ab12", and a path without a separator is used whole.
					imgNo = imgPath.substring(imgPath
							.lastIndexOf(File.separator) == -1 ? 0 : imgPath
							.lastIndexOf(File.separator) + 1);
					// The final true marks this entry as restored from a breakpoint rather than
					// freshly written.
					saveTempImage(imgNo, imgClassID, batchNo, imgMd5, imgName,
							imgPath, true);
					Map<String, String> map = new HashMap<String, String>();
					map.put(MsgConstant.IMGNAME, imgName);
					map.put(MsgConstant.IMGNO, imgNo);
					map.put(MsgConstant.IMGMD5, imgMd5);
					sccsMap.add(map);

					return sccsMap;
				} else {
					log.debug("判断结果：当前影像尚未上传。");
				}
			}

			// 生成影像编号
			if (newAdd || operType.equalsIgnoreCase(MsgConstant.ADD))
				imgNo = DigitUtils.uuid();// 生成新的影像编号

			// ADD and new batches get a fresh UUID just above. An UPDATE keeps the caller's imgNo,
			// so its bytes replace that image's file. A null imgNo skips the path check.
			checkFileInDir(storePath, imgNo);

			long iSize = Long.parseLong(imgSize);
			log.debug("开始接收影像文件...");

			String destPath = storePath + File.separator + imgNo;

			// 若修改操作,对原来的影像进行备份
			if (!newAdd) {
				if (operType.equalsIgnoreCase(MsgConstant.UPDATE)) {

					File oldFile = new File(destPath);
					if (oldFile.exists()) {
						// Before an update overwrites an image, the existing file is renamed with
						// a ".bak" suffix. The result of renameTo is not checked.
						oldFile.renameTo(new File(destPath + ".bak"));
					}
				}
			}

			// 开始文件的接收
			long start = System.currentTimeMillis();

			// The file name is the image number, so destPath below points at the file just
			// written.
			FileUtil.imgByteWriter(storePath, imgNo, iSize, in);

			long end = System.currentTimeMillis();
			log.debug("接收影像成功，耗时【" + (end - start) + "】毫秒。");

			// 计算接收后文件的MD5
			String destMd5 = MD5Utils.getFileMD5String(new File(destPath));

			log.debug("报文中的文件MD5=【" + imgMd5 + "】");
			log.debug("新计算得到的MD5=【" + destMd5 + "】");
			// A mismatch leaves the written file in storePath; only the exception reports the
			// problem.
			if (!destMd5.equals(imgMd5))
				throw new SinoImageException("SINO-20305", "【batchNo="
						+ batchNo + "】" + "【imgName=" + imgName + "】");

			// 将文件信息设置到ImageInfo实体类中
			log.debug("记录该文件信息...");

			saveTempImage(imgNo, imgClassID, batchNo, imgMd5, imgName,
					destPath, false);
			Map<String, String> map = new HashMap<String, String>();
			map.put(MsgConstant.IMGNAME, imgName);
			map.put(MsgConstant.IMGNO, imgNo);
			map.put(MsgConstant.IMGMD5, imgMd5);
			sccsMap.add(map);

			return sccsMap;
		} catch (SinoImageException e) {
			throw e;
		} catch (Exception e) {
			// 按断点续传配置保存断点信息或清理文件夹
			handleBreakPoint(iclsBean);
			throw new SinoImageException("SINO-20303", "保存文件失败。" + "【zipImg="
					+ zipImg + "】" + "【imgName=" + imgName + "】" + "【sourceIp="
					+ sourceIp + "】" + "【tellerNo=" + tellerNo + "】", e);
		} finally {
			// tmpDir is set only on the zip path, so this removes only the temp area. Files under
			// storePath are left for handleBreakPoint to keep or delete.
			if (tmpDir != null)
				FileSystemUtils.deleteRecursively(new File(tmpDir));
		}
	}

	/**
	 * 传输节点接收影像文件到临时目录</p>
	 * 总行内容管理接口调用
	 * 
	 * @param params
	 * @param in
	 * @return
	 */
	public List<Map<String, String>> uploadServer(Map<String, String> params,
			InputStream in) {
		// Stores one upload in a temp directory on a transfer node, which saveAtServer later
		// passes to FileNet. It follows uploadLocal, except that it has no breakpoint handling,
		// moves extracted files instead of copying them, and keeps a caller-supplied imgNo on ADD.
		List<Map<String, String>> sccsMap = new ArrayList<Map<String, String>>();

		// 数据提取
		String imgClassID = params.get(MsgConstant.ICLSID);
		String batchNo = params.get(MsgConstant.BATCHNO);
		String imgMd5 = params.get(MsgConstant.IMGMD5);
		String imgName = params.get(MsgConstant.IMGNAME);
		String imgSize = params.get(MsgConstant.IMGSIZE);
		String sourceIp = params.get(MsgConstant.SOURCEIP);
		String tellerNo = params.get(MsgConstant.TELLERNO);
		String zipImg = params.get(MsgConstant.ZIPFLAG);
		String imgNo = params.get(MsgConstant.IMGNO);
		String operType = params.get(MsgConstant.OPERTYPE);

		// 临时存储解压缩文件夹
		String tmpDir = null;
		String storePath = null;

		// 影像上传
		boolean newAdd = false;
		if (operType == null || operType.equals(""))
			newAdd = true;

		try {

			// 生成缓存路径
			tmpDir = FileSystemUtils.getTempPath(LoadSinoConfig.getConfigBean()
					.getTempDir(), batchNo);

			// The temp path is both the working area and the recorded batch path.
			storePath = tmpDir;

			setBatchPath(storePath);

			log.debug(storePath);

			// 判断是不是压缩文件
			if (zipImg != null && zipImg.equals("1")) {
				log.debug("此次为压缩上传，获取临时存储路径...");

				log.debug(tmpDir);
				log.debug("开始接收压缩包...");

				// Rejects a zip name that resolves outside the temp directory.
				checkFileInDir(tmpDir, imgName);

				// 开始接收文件并输出到指定的目录
				long start = System.currentTimeMillis();
				FileUtil.imgByteWriter(tmpDir, imgName, Long.parseLong(imgSize),
						in);
				long end = System.currentTimeMillis();
				log.debug("接收成功。接收影像总耗时【" + (end - start) + "】毫秒.进行MD5校验...");

				// 对接收的文件进行MD5校验
				// 1.首先计算当期目录下指定路径的文件md5
				String zipath = tmpDir + File.separator + imgName;
				String md5 = MD5Utils.getFileMD5String(new File(zipath));
				if (!md5.equals(imgMd5))
					throw new SinoImageException("SINO_20304", "【batchNo="
							+ batchNo + "】" + "【imgName=" + imgName + "】");

				log.debug("校验通过，开始解压缩文件...");

				// 2.解压缩
				start = System.currentTimeMillis();
				ZipCompressImpl compressService = new ZipCompressImpl();
				String unzippath = tmpDir;
				compressService.uncompress(zipath, unzippath);

				end = System.currentTimeMillis();
				log.debug("解压缩成功，共耗时【" + (end - start) + "】.");

				// The folder name comes from the zip name the same way as in uploadLocal:
				// "B01.zip" gives folder B01.
				int extPos = imgName.lastIndexOf(".zip");
				File src = new File(unzippath + File.separator
						+ imgName.substring(0, extPos == -1 ? 0 : extPos));

				// 重新定位目录
				log.debug("对文件进行重命名...");
				String[] files = src.list();
				log.debug("需要重命名的文件共有【" + files.length + "】个。");
				int index = 1;
				for (String srcPath : files) {
					imgNo = DigitUtils.uuid();

					String destPath = storePath + File.separator + imgNo;
					log.debug("开始重命名第【" + (index++) + "】张, 【srcPath="
							+ srcPath + "】【destPath=" + destPath + "】...");
					File srcImg = new File(src.getPath() + File.separator
							+ srcPath);
					String destMd5 = MD5Utils.getFileMD5String(srcImg);
					File destImg = new File(destPath);
					// The file is moved instead of copied. The MD5 is taken from the source before
					// the move, and the moved file is not checked again.
					srcImg.renameTo(destImg);

					// 将文件信息设置到ImageInfo实体类中
					log.debug("记录该文件信息...");

					String fileName = srcImg.getName();
					saveTempImage(imgNo, imgClassID, batchNo, destMd5, fileName,
							destPath, false);
					Map<String, String> map = new HashMap<String, String>();
					map.put(MsgConstant.IMGNAME, fileName);
					map.put(MsgConstant.IMGNO, imgNo);
					map.put(MsgConstant.IMGMD5, destMd5);
					sccsMap.add(map);
				}

				log.debug("上传成功，退出upload方法。");

				return sccsMap;
			}
			log.debug("此次为非压缩上传...");

			// 生成影像编号
			if (newAdd || operType.equalsIgnoreCase(MsgConstant.ADD)) {
				// On an add, an imgNo given by the caller is kept; a new UUID is made only when
				// none was given.
				if (imgNo == null || "".equals(imgNo))
					imgNo = DigitUtils.uuid();// 生成新的影像编号

			}

			// Rejects an image number that resolves outside storePath. A null imgNo skips this
			// check.
			checkFileInDir(storePath, imgNo);

			long iSize = Long.parseLong(imgSize);
			log.debug("开始接收影像文件...");
			String destPath = storePath + File.separator + imgNo;
			System.out.println("++++++++++++++++++++++++++++++++++++2:"
					+ destPath);

			long start = System.currentTimeMillis();
			FileUtil.imgByteWriter(storePath, imgNo, iSize, in);
			long end = System.currentTimeMillis();
			log.debug("接收影像成功，耗时【" + (end - start) + "】毫秒。");
			System.out.println("接收影像成功，耗时【" + (end - start) + "】毫秒。");

			// 计算接收后文件的MD5
			String destMd5 = MD5Utils.getFileMD5String(new File(destPath));
			if (!destMd5.equals(imgMd5))
				throw new SinoImageException("SINO-20305", "【batchNo="
						+ batchNo + "】" + "【imgName=" + imgName + "】");

			// 将文件信息设置到ImageInfo实体类中
			log.debug("记录该文件信息...");
			saveTempImage(imgNo, imgClassID, batchNo, destMd5, imgName,
					destPath, false);
			Map<String, String> map = new HashMap<String, String>();
			map.put(MsgConstant.IMGNAME, imgName);
			map.put(MsgConstant.IMGNO, imgNo);
			map.put(MsgConstant.IMGMD5, destMd5);
			sccsMap.add(map);
			System.out.println("++++++++++++++++++++++++++++++++++++3:");

			return sccsMap;
		} catch (SinoImageException e) {
			throw e;
		} catch (Exception e) {
			// 出错时清理临时目录
			FileSystemUtils.deleteRecursively(new File(storePath));
			// On an unexpected failure, the whole storePath directory is deleted above, not just
			// this file.
			throw new SinoImageException("SINO-20303", "保存文件失败。" + "【zipImg="
					+ zipImg + "】" + "【imgName=" + imgName + "】" + "【sourceIp="
					+ sourceIp + "】" + "【tellerNo=" + tellerNo + "】", e);
		}
	}

	@Override
	public InputStream download(String ciphertext) throws SinoImageException {

		return null;
	}

	/**
	 * Passes the counts straight through from the DAO and logs the result.
	 */
	@Override
	public String batchCount(String nodeId, String iclsId)
			throws SinoImageException {
		String batchCount = batchDaoProxy.batchCount(nodeId, iclsId);
		log.debug("返回统计的批次信息 =<" + batchCount + ">");
		return batchCount;
	}

	/**
	 * 返回批次信息对应图片访问地址<br>
	 * 若是在传输节点，则显示的是filenet服务器上service路径<br>
	 * 若是在影像缓存节点，则显示的是本地节点下载路径<br>
	 */
	@Override
	public BatchInfo getBatchByNo(String batchNo, String imgClassID)
			throws SinoImageException {

		// 1.获取本地服务器IP和端口号
		String ip = StaticConfigParameter.localIP;
		String port = StaticConfigParameter.localHttpPort;

		// Runs the same validation sequence as the other entry points, then branches on the node
		// role. On a cache node it chooses among the local DB, a fresh download and a refresh from
		// the parent.
		try {
			log.debug("校验报文内容是否合格...");
			ValidTools.checkBatchNo(batchNo);
			ValidTools.checkIclsId(imgClassID);
		} catch (Exception e) {
			throw new SinoImageException("SINO_20303", e);
		}

		// 校验当前节点能不能处理该笔业务
		log.debug("校验当前节点能不能处理该笔业务");
		ValidTools.checkImgClass(imgClassID);

		log.debug("查询该批次的基础数据," + "【batchNo=" + batchNo + "】" + "【iclsId="
				+ imgClassID + "】...");
		if (ValidTools.isTransServer()) {
			log.debug("当前节点为传输节点，调用ecm接口进行查询...");
			FileNetStorage filenet = new FileNetStorage();
			BatchInfo batch = filenet.queryBatchImgs(batchNo);

			if (batch == null) {
				log.debug("没有查到相应批次，返回空值【null】。");
				return null;
			}

			List<ImageInfo> imgs = batch.getImages();
			for (ImageInfo imageInfo : imgs) {
				String path = imageInfo.getImgPath();
				// The true flag builds a URL for a FileNet path, and false builds one for a local
				// file. The batch number is passed along with both.
				path = DownloadSafetyUtil.downloadUrl(ip, port, path, true,
						batchNo);
				imageInfo.setImgPath(path);
			}
			return batch;

		} else {
			log.debug("当前节点为分行缓存，调用dao进行查询...");
			BatchInfo batch = batchDaoProxy.findBatchIndexByNo(imgClassID,
					batchNo);

			if (batch == null) {

				log.debug("在当前缓存没有查到相应批次。");
				log.debug("查询上级节点...");

				// 获取批次信息如节点的ip、影像路径等
				log.debug("如果上级存在则直接下载并返回批次信息...");
				// A batch missing locally is downloaded from the parent and stored in the local
				// cache before being returned.
				batch = downloadFromPNode(imgClassID, batchNo);

				if (batch == null) {
					log.debug("如果不存在则返回null...");
					return null;
				}

				// 为对接批次下所有影像
				batch.setBatchPath("");
				// The batch path is blanked before returning, and each image path becomes a
				// download URL on this node.
				List<ImageInfo> imgs = batch.getImages();
				for (ImageInfo imageInfo : imgs) {
					String imgPath = DownloadSafetyUtil.downloadUrl(ip, port,
							imageInfo.getImgPath(), false, batchNo);
					imageInfo.setImgPath(imgPath);
				}
				return batch;
			}

			String sourceType = batch.getSourceType();
			// A batch from a client that has not been synced is served from the local DB without
			// asking the parent. Any other combination is checked against the parent for a newer
			// copy.
			String syncState = batch.getSyncState();

			log.debug("该批次数据来源【sourceType=" + sourceType
					+ "】,根据该来源类型，以下进行不同处理...");
			// 如果标示为0
			if (sourceType.equals("0")
					&& !syncState.equalsIgnoreCase(MsgConstant.SYNCED)) {
				log.debug("来自客户端...");
				BatchInfo batchInfo = batchDaoProxy.queryBatchByNo(
						imgClassID, batchNo);
				// 为对接批次下所有影像
				batchInfo.setBatchPath("");
				List<ImageInfo> imgs = batchInfo.getImages();
				for (ImageInfo imageInfo : imgs) {
					String imgPath = DownloadSafetyUtil.downloadUrl(ip, port,
							imageInfo.getImgPath(), false, batchNo);
					imageInfo.setImgPath(imgPath);
				}
				return batchInfo;

			} else {
				log.debug("来自上级节点...");
				log.debug("校验是不是最新的，如果是最新的则直接返回，否则从上级下载最新的");
				BatchInfo pBatch = queryFromPNode(imgClassID, batchNo);
				// 上级已无该批次时返回本地的
				String lastModiTime = pBatch == null ? "" : pBatch.getLastModTime();
				// The last-modified strings are compared lexically. If the parent has no batch, ""
				// sorts before any local value, so the local copy is returned. The local copy is
				// also returned when the parent's value sorts at or before the local one.
				if (lastModiTime.compareTo(batch.getLastModTime()) <= 0) {
					BatchInfo batchInfo = batchDaoProxy.queryBatchByNo(
							imgClassID, batchNo);
					// 为对接批次下所有影像
					batchInfo.setBatchPath("");
					List<ImageInfo> imgs = batchInfo.getImages();
					for (ImageInfo imageInfo : imgs) {
						String imgPath = DownloadSafetyUtil.downloadUrl(ip,
								port, imageInfo.getImgPath(), false, batchNo);
						imageInfo.setImgPath(imgPath);
					}
					return batchInfo;
				} else {
					log.debug("从上级下载完整批次（含影像信息）");
					// 首先删除原来的缓存信息
					String oldPath = batch.getBatchPath();
					try {
						// A failed folder delete is only printed. The DB rows are then deleted and
						// the batch is downloaded again regardless.
						FileUtil.DeleteFolder(oldPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					batchDaoProxy.deleteBatchByNo(imgClassID, batchNo);
					batch = downloadFromPNode(imgClassID, batchNo);

					if (batch == null) {
						log.debug("如果不存在则返回null...");
						return null;
					}
					List<ImageInfo> imgs = batch.getImages();
					for (ImageInfo imageInfo : imgs) {
						String imgPath = DownloadSafetyUtil.downloadUrl(ip,
								port, imageInfo.getImgPath(), false, batchNo);
						imageInfo.setImgPath(imgPath);
					}
					batch.setBatchPath("");
					return batch;
				}

			}
		}
	}

	/**
	 * 从上级查询批次信息
	 * 
	 * @param imgClassID
	 * @param batchNo
	 * @return
	 */
	private BatchInfo queryFromPNode(String imgClassID, String batchNo) {
		// Only asks the parent for the batch; nothing is stored. getBatchByNo and getImageBySeq
		// use it to compare modification times.
		ImgClsBean imgClsBean = StaticConfigParameter
				.getImgClsByID(imgClassID);
		Map<String, String> map = new HashMap<String, String>();
		map.put(MsgConstant.ICLSID, imgClassID);
		map.put(MsgConstant.BATCHNO, batchNo);
		SinoImageClient client = getClient(imgClassID);
		BatchInfo batch = client.queryBatchImg(map, imgClsBean
				.getPropertyByKey("ICLSKEY"));
		return batch;
	}

	/**
	 * 从上级下载批次信息
	 * 
	 * @param imgClassID
	 * @param batchNo
	 * @return
	 */
	private BatchInfo downloadFromPNode(String imgClassID, String batchNo) {
		// Fetches the batch from the parent, downloads each image into a local cache path and
		// inserts the batch as this node's synced, server-sourced copy. It returns null when the
		// parent has no such batch.
		ImgClsBean imgClsBean = StaticConfigParameter
				.getImgClsByID(imgClassID);
		Map<String, String> map = new HashMap<String, String>();
		map.put(MsgConstant.ICLSID, imgClassID);
		map.put(MsgConstant.BATCHNO, batchNo);
		SinoImageClient client = getClient(imgClassID);
		BatchInfo batch = client.queryBatchImg(map, imgClsBean
				.getPropertyByKey("ICLSKEY"));

		if (batch == null) {
			return null;
		}

		// 根据影像类型和存储策略获取存储根路径
		String rootDir = StaticConfigParameter
				.getStorageStrategyByICLSID(imgClassID).get("LVROOTPATH");

		// 生成缓存路径
		String fsPattern = StaticConfigParameter.getFsByICLSID(
				imgClassID).get("FSIDEAR");
		String storePath = FileSystemUtils.getCachePath(imgClassID, batchNo,
				rootDir, fsPattern);

		List<ImageInfo> imgs = batch.getImages();
		// 从上级节点下载时，应该存入下级的缓存路径
		String localPath = null;
		String url = null;

		// 置入本地节点编号
		String nodeNo = StaticConfigParameter.nodeID;
		// Every image, image metadata and batch metadata entry is stamped with this node's id, so
		// the local copy is owned by this node.
		batch.setNodeNo(nodeNo);
		List<BatchMetadata> bmetas = batch.getMetas();
		for (BatchMetadata batchMetadata : bmetas) {
			batchMetadata.setNodeNo(nodeNo);
		}
		batch.setSourceType(MsgConstant.SOURCETYPE_SERVER);
		batch.setSyncState(MsgConstant.SYNCED);

		try {
			for (ImageInfo imageInfo : imgs) {
				localPath = storePath + File.separator + imageInfo.getImgNo();
				url = imageInfo.getImgPath();
				// Each image is saved as storePath plus its image number, and its path is switched
				// from the parent's URL to the local file.
				client.download(localPath, url, false);
				imageInfo.setImgPath(localPath);

				// 置入本地节点编号
				imageInfo.setNodeNo(nodeNo);
				List<ImageMetadata> metas = imageInfo.getMetas();
				for (ImageMetadata imageMetadata : metas) {
					imageMetadata.setNodeNo(nodeNo);
				}
			}
			batch.setBatchPath(storePath);
		} catch (Exception e) {
			// A failed download leaves the images fetched so far under storePath, and nothing is
			// inserted in the DB.
			throw new SinoImageException("", "从上级下载影像失败."
					+ "batchNo=【" + batchNo + "】", e);
		}

		// 本地化
		batchDaoProxy.insertBatch(batch);

		// 启动缩略图线程
		Thread thread = new Thread(new ThumbnailatorThread(storePath));
		// The thumbnail thread starts only after the DB insert succeeds, and this method does not
		// wait for it.
		thread.start();

		return batch;
	}

	@Override
	public Map<String, String> imgClassProperties(String iclsId)
			throws SinoImageException {
		// Copies the class's configured properties into a new map, so the caller cannot change the
		// stored property map through the result.
		AssertUtil.hasText(iclsId, "获取影像类型信息时，影像类型编号为空。");

		// 校验当前节点能不能处理该笔业务
		ValidTools.checkImgClass(iclsId);

		// 根据影像类型获取就近存储配置信息
		ImgClsBean imgClsBean = StaticConfigParameter
				.getImgClsByID(iclsId);

		Map<String, String> propertyMap = imgClsBean.getProperty();
		String key = propertyMap.get("ICLSKEY");
		// The key value is replaced by a flag: "1" when a non-empty key is set, otherwise "0". The
		// key itself never leaves this method.
		if (key != null && !key.equals("")) {
			key = "1";
		} else {
			key = "0";
		}
		Map<String, String> map = new HashMap<String, String>();
		Set<String> keySet = propertyMap.keySet();
		for (String keyStr : keySet) {
			map.put(keyStr, propertyMap.get(keyStr));
		}
		map.put("ICLSKEY", key);

		return map;
	}
	/**
	 * 保存断点信息
	 */
	private void saveBreakPoint(Map<String, Map<String, String>> imgMap) {
		// Builds one breakpoint record for each tempImageMap entry not flagged under ISBP, then
		// stores them all in one DAO call. The records share the node id and one timestamp.
		Set<String> imgNoSet = imgMap.keySet();

		String nodeNo = StaticConfigParameter.nodeID;
		String createTime = DateUtils.getCurrentDateTime();
		List<BreakpointInfo> bpList = new ArrayList<BreakpointInfo>();
		for (String imgNo : imgNoSet) {

			// Entries flagged "true" under ISBP are skipped, so an image already known as a
			// breakpoint is not recorded twice.
			Map<String, String> map = imgMap.get(imgNo);
			// 如果标识为不需要保存断点则跳过
			if ("true".equalsIgnoreCase(map.get(ISBP))) {
				continue;
			}

			BreakpointInfo bp = new BreakpointInfo();
			// Each record gets a new UUID as its id, so saving the same image again adds a second
			// row instead of replacing the first.
			bp.setId(DigitUtils.uuid());
			bp.setBatchNo(map.get(MsgConstant.BATCHNO));
			bp.setIclsId(map.get(MsgConstant.ICLSID));
			bp.setImgName(map.get(MsgConstant.IMGNAME));
			bp.setImgMd5(map.get(MsgConstant.IMGMD5));
			bp.setImgPath(map.get(MsgConstant.IMGPATH));
			bp.setNodeNo(nodeNo);
			bp.setCreateTime(createTime);

			bpList.add(bp);
		}

		batchDaoProxy.insertBps(bpList);
	}

	private static void checkFileInDir(String baseDir, String name)
			throws IOException {
		// A null name passes without a check, so callers with a null name go on to use the
		// directory as is.
		if (name == null) {
			return;
		}
		// Both paths are made canonical, so ".." segments and symbolic links are resolved before
		// the comparison.
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// The target must lie strictly inside base. For example, base /t and name "../x" give /x,
		// which is rejected; an empty name gives /t itself, which is also rejected.
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new SinoImageException("SINO_20303", "文件名非法。【name=" + name
					+ "】");
		}
	}

	/**
	 * Builds a client for the parent named by the class's SYNCFNODE strategy entry. An unknown id
	 * makes getNodeInfoByID's result null, and pNode.get throws.
	 */
	private SinoImageClient getClient(String imgClassID) {
		// 根据影像类型获取同步上级节点信息
		String pId = StaticConfigParameter
				.getStorageStrategyByICLSID(imgClassID).get("SYNCFNODE");
		Map<String, String> pNode = StaticConfigParameter.getNodeInfoByID(pId);
		String pIp = pNode.get("NODEIP");
		String pHttpPort = pNode.get("NODEHTTP");
		String pSocketPort = pNode.get("NODESOCKET");
		SinoImageClient client = new SinoImageClient(pIp, pHttpPort,
				pSocketPort, ReadSinoConfig.getSinoConfigBean().getTempDir());
		return client;
	}
	
	@Override
	public BatchInfo getImageBySeq(String batchNo, String imgClassID,
			String imgSequence) {
		// Works like getBatchByNo but returns a batch holding at most one image, the one whose
		// sequence equals imgSequence. It returns null when the batch or the image is not found.
		log.debug("请求下载单张影像...");
		// 1.获取本地服务器IP和端口号
		String ip = StaticConfigParameter.localIP;
		String port = StaticConfigParameter.localHttpPort;

		try {
			log.debug("校验报文内容是否合格...");
			ValidTools.checkBatchNo(batchNo);
			ValidTools.checkIclsId(imgClassID);
			ValidTools.checkImgSequence(imgSequence);
		} catch (Exception e) {
			throw new SinoImageException("SINO_20303", e);
		}

		// 校验当前节点能不能处理该笔业务
		log.debug("校验当前节点能不能处理该笔业务");
		ValidTools.checkImgClass(imgClassID);

		log.debug("查询该批次的基础数据," + "【batchNo=" + batchNo + "】" + "【iclsId="
				+ imgClassID + "】...");
		if (ValidTools.isTransServer()) {
			log.debug("当前节点为传输节点，调用ecm接口进行查询...");
			FileNetStorage filenet = new FileNetStorage();
			// The FileNet query takes the sequence as well, so the filtering happens in FileNet
			// and not in the loop below.
			BatchInfo batch = filenet.queryBatchImgs(batchNo, imgSequence);

			if (batch == null) {
				log.debug("没有查到相应批次，返回空值【null】。");
				return null;
			}

			List<ImageInfo> imgs = batch.getImages();
			for (ImageInfo imageInfo : imgs) {
				String path = imageInfo.getImgPath();
				path = DownloadSafetyUtil.downloadUrl(ip, port, path, true,
						batchNo);
				imageInfo.setImgPath(path);
			}
			return batch;

		} else {
			log.debug("当前节点为分行缓存，调用dao进行查询...");
			BatchInfo batch = batchDaoProxy.findBatchIndexByNo(imgClassID,
					batchNo);

			if (batch == null) {

				log.debug("在当前缓存没有查到相应批次。");
				log.debug("查询上级节点...");

				// 获取批次信息如节点的ip、影像路径等
				log.debug("如果上级存在则直接下载并返回批次信息...");
				batch = downloadFromPNode(imgClassID, batchNo);

				if (batch == null) {
					log.debug("如果不存在则返回null...");
					return null;
				}

				// 为对接单个影像
				batch.setBatchPath("");
				List<ImageInfo> images = new ArrayList<ImageInfo>();
				List<ImageInfo> imgs = batch.getImages();
				for (ImageInfo imageInfo : imgs) {
					// Only the first image with a matching sequence is kept. A null sequence on an
					// image never matches.
					if (imgSequence.equals(imageInfo.getImgSequence())) {
						String imgPath = DownloadSafetyUtil.downloadUrl(ip,
								port, imageInfo.getImgPath(), false, batchNo);
						imageInfo.setImgPath(imgPath);
						images.add(imageInfo);
						break;
					}
				}
				if (images.size() > 0) {
					log.debug("存在该影像...");
					batch.setImages(images);
				} else {
					log.debug("不存在该影像...");
					return null;
				}

				return batch;
			}

			String sourceType = batch.getSourceType();

			log.debug("该批次数据来源【sourceType=" + sourceType
					+ "】,根据该来源类型，以下进行不同处理...");

			// 如果标示为0
			if (sourceType.equals("0")) {
				log.debug("来自客户端...");
				// For a client-sourced batch, unlike getBatchByNo, the sync state is not checked.
				// The DAO returns the single image directly.
				batch = batchDaoProxy.queryImageBySeq(imgClassID, batchNo,
						imgSequence, true);
				return batch;

			} else {
				log.debug("来自上级节点...");
				log.debug("校验是不是最新的，如果是最新的则直接返回，否则从上级下载最新的");
				BatchInfo pBatch = queryFromPNode(imgClassID, batchNo);
				// 上级已无该批次时返回本地的
				String lastModiTime = pBatch == null ? "" : pBatch.getLastModTime();
				// The same lexical comparison applies: a missing parent batch or an older or equal
				// parent time keeps the local copy.
				if (lastModiTime.compareTo(batch.getLastModTime()) <= 0) {
					batch = batchDaoProxy.queryImageBySeq(imgClassID, batchNo,
							imgSequence, true);
					return batch;
				} else {
					log.debug("从上级下载完整批次（含影像信息）");
					// 首先删除原来的缓存信息
					String oldPath = batch.getBatchPath();
					try {
						// As in getBatchByNo, the old folder and DB rows are dropped before the
						// full batch is downloaded again, and then the requested image is picked
						// out.
						FileUtil.DeleteFolder(oldPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					batchDaoProxy.deleteBatchByNo(imgClassID, batchNo);
					batch = downloadFromPNode(imgClassID, batchNo);

					if (batch == null) {
						log.debug("如果不存在则返回null...");
						return null;
					}

					// 为对接单个影像
					List<ImageInfo> images = new ArrayList<ImageInfo>();
					List<ImageInfo> imgs = batch.getImages();
					for (ImageInfo imageInfo : imgs) {
						if (imgSequence.equals(imageInfo.getImgSequence())) {
							String imgPath = DownloadSafetyUtil.downloadUrl(ip,
									port, imageInfo.getImgPath(), false,
									batchNo);
							imageInfo.setImgPath(imgPath);
							images.add(imageInfo);
							break;
						}
					}
					if (images.size() > 0) {
						log.debug("存在该影像...");
						batch.setImages(images);
					} else {
						log.debug("不存在该影像...");
						return null;
					}

					batch.setBatchPath("");
					return batch;
				}

			}
		}
	}
}
