/*
 * Client for an image storage server: it asks for batch numbers, uploads a batch's image files and
 * then submits the batch description, updates, deletes and queries batches, and downloads images
 * over HTTP. Every constructor goes through initClient. In cluster mode initClient first asks the
 * server for the socket address, then builds one TransportClient and a Castor XML marshaller
 * shared by all methods. Most operations first fetch the image type's parameters through
 * getIclsParam, which reopens the socket if the last call closed it. They then send XML built from
 * string maps or from the marshalled BatchInfo, and close the socket in a finally block. All calls
 * share the one tran field, which getIclsParam may replace.
 */
package cn.net.dorrifen.transport;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.ImageInfo;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.storage.io.FileUtil;
import cn.net.dorrifen.transport.client.TransportClient;
import cn.net.dorrifen.transport.oxm.CastorOxmHandler;
import cn.net.dorrifen.transport.oxm.IOxmHandler;
import cn.net.dorrifen.transport.security.compress.ICompressService;
import cn.net.dorrifen.transport.security.compress.ZipCompressImpl;
import cn.net.dorrifen.transport.security.validate.MD5Utils;
import cn.net.dorrifen.util.GetIpUtil;
import cn.net.dorrifen.util.MsgConstant;
import cn.net.dorrifen.util.StringUtils;
import cn.net.dorrifen.util.XmlParseUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SinoImageClient {
    private static Logger _log = Logger.getLogger(SinoImageClient.class);
    public static final String socket = "socket";//通信方式为socket
    public static final String http = "http";//通信方式为http
    /**
     * Computed once when the class loads and written as the source IP into the request maps and
     * batches that the methods below build.
     */
    public static final String localIp = GetIpUtil.getFirstNoLoopbackAddress();
    private String ip = "";//服务端ip
    private String httpPort = "";//服务端http端口
    private String socketPort = "";//服务端Socket端口
    /**
     * When true, initClient replaces ip and socketPort with the address returned by
     * getSocketServer; getImage also reads it.
     */
    private boolean cell = false;//服务端是否集群
    /**
     * Directory in which sendZipFile creates its temporary archive, named after the batch number.
     */
    private String tempath = "";//临时文件路径(压缩文件)
    /**
     * Closed at the end of each operation and rebuilt by getIclsParam when it is no longer
     * connected.
     */
    private TransportClient tran = null;//socket客户端
    private IOxmHandler xmltool = null;//xml 转换器
    /**
     * Only addBatch reads this, and zipping happens only when it is true and the batch also
     * reaches the type's ICLSZIP image count.
     */
    private boolean isZipFile = false;//是否压缩传输

    /**
     * The two constructors without a cell flag never resolve a cluster address, so they connect
     * straight to the given ip and socketPort.
     */
    public SinoImageClient(String ip, String httpPort, String socketPort,
                           String tempath) throws SinoImageException {
        initClient(ip, httpPort, socketPort, false, tempath, false);
    }

    public SinoImageClient(String ip, String httpPort, String socketPort,
                           String tempath, boolean isZipFile) throws SinoImageException {
        initClient(ip, httpPort, socketPort, false, tempath, isZipFile);
    }

    /**
     * With cell set to true, ip and httpPort name the entry server that is asked for the real
     * socket address.
     */
    public SinoImageClient(String ip, String httpPort, String socketPort,
                           boolean cell, String tempath) {
        initClient(ip, httpPort, socketPort, cell, tempath, false);
    }

    public SinoImageClient(String ip, String httpPort, String socketPort,
                           boolean cell, String tempath, boolean isZipFile) {
        initClient(ip, httpPort, socketPort, cell, tempath, isZipFile);
    }

    private void initClient(String ip, String httpPort, String socketPort, boolean cell, String tempath, boolean isZipFile) {
        // Only ip and httpPort are checked here; socketPort must still parse as an integer at the
        // connection step unless cluster mode supplies it.
        if (!StringUtils.hasText(ip) || !StringUtils.hasText(httpPort))
            throw new SinoImageException("SINO-20199");
        this.ip = ip;
        this.httpPort = httpPort;
        this.cell = cell;
        this.socketPort = socketPort;
        this.tempath = tempath;
        this.isZipFile = isZipFile;
        // In cluster mode ip is overwritten but httpPort is kept, so download later builds URLs
        // from the resolved ip and the original httpPort.
        if (cell) {
            Map<String, String> serverMsg = getSocketServer(ip, httpPort);
            this.ip = serverMsg.get("SERVICE_IP");
            this.socketPort = serverMsg.get("SERVICE_PORT");
            _log.info("服务端信息：{[ SERVICE_IP = " + this.ip + " ],[ SERVICE_PORT = " + this.socketPort + " ]}");
        }
        // Integer.parseInt throws NumberFormatException for a null or non-numeric port, for
        // example when the cluster reply lacks SERVICE_PORT.
        tran = new TransportClient(this.ip, Integer.parseInt(this.socketPort));
        xmltool = new CastorOxmHandler();
    }

    /**
     * 获取批次号
     *
     * @param bankNo  机构号
     * @param tellerNo 柜员号
     * @param iclsId    影像类型ID
     * @param key     密匙
     * @return
     */
    public String getBatchNo(String bankNo, String tellerNo, String iclsId,
                             String key) {
        Map<String, String> map = new HashMap<String, String>();
        // Length limits: teller and image type at most 8 characters, bank at most 6, so a bank
        // number of "1234567" is rejected before any network call.
        if (!StringUtils.hasText(tellerNo) || tellerNo.length() > 8 || !StringUtils.hasText(iclsId) || iclsId.length() > 8
                || !StringUtils.hasText(bankNo) || bankNo.length() > 6) {
            throw new SinoImageException("SINO-20101");
        }
        map.put("bankNo", bankNo);
        map.put("tellerNo", tellerNo);
        map.put("iclsId", iclsId);
        map.put("sourceIp", localIp);

        String reBatchNo = "";
        try {
            long getIclsStar = System.currentTimeMillis();
            Map<String, String> iclsParam = getIclsParam(iclsId);
            _log.debug("获取影像类型信息用时[" + (System.currentTimeMillis() - getIclsStar) + "ms]");
            // When the type has no ICLSKEY, or the caller's key equals it, the request goes out
            // with NO_ENCRYPTION. A null key with a configured ICLSKEY throws here, and that error
            // is caught below.
            if (!StringUtils.hasText(iclsParam.get("ICLSKEY")) || key.equals(iclsParam.get("ICLSKEY"))) {
                key = TransferConstant.NO_ENCRYPTION;
            }
            // The raw reply string from the server is returned as the batch number without
            // parsing.
            reBatchNo = tran.sendMessage(TransferConstant.ASK_BATCH_NO, iclsId, key
                    , XmlParseUtil.Document2String(XmlParseUtil.mapToDocument(map)));
        } catch (Exception e) {
            e.printStackTrace();
            throw new SinoImageException("SINO-20125");
        } finally {
            // Closing here is why the next call depends on getIclsParam reconnecting.
            if (tran != null) tran.close();
        }
        return reBatchNo;
    }

    /**
     * 提交批次
     *
     * @param batch 批次对象
     * @param key   密匙
     * @throws SinoImageException
     */
    public String addBatch(BatchInfo batch, String key)
            throws SinoImageException {
        String iclsId = batch.getIclsId();//影像类型
        if (!StringUtils.hasText(iclsId)
                || !StringUtils.hasText(batch.getBatchNo())) {
            throw new SinoImageException("SINO-20115");
        }
        long addBatchStart = System.currentTimeMillis();
        String result = "";
        try {
            // These setters change the caller's BatchInfo, so the source IP and type are part of
            // what is marshalled at ADD_BATCH.
            batch.setSourceIp(localIp);
            batch.setSourceType(MsgConstant.SOURCETYPE_CLIENT);
            long getIclsStar = System.currentTimeMillis();
            Map<String, String> iclsParam = getIclsParam(batch.getIclsId());
            _log.debug("获取影像类型信息用时["
                    + (System.currentTimeMillis() - getIclsStar) + "ms]");
            _log.debug("key=【" + key + "】");
            // A key of "0" means send without encryption. A null key throws NullPointerException,
            // which the catch below turns into SINO-20114.
            if (key.equals("0")) {
                key = TransferConstant.NO_ENCRYPTION;
            } else {
                if (!StringUtils.hasText(key)) {
                    throw new SinoImageException("SINO-20127");
                }
                if (key.equals(iclsParam.get("ICLSKEY"))) {
                    throw new SinoImageException("SINO-20128", "");
                }
                _log.debug("密码正确。");
            }
            // When isZipFile is false, the short-circuit skips parsing ICLSZIP, so each image is
            // uploaded on its own. Otherwise, with ICLSZIP "5", a batch of 3 paths is sent one
            // file at a time and one of 5 or more is sent as a single zip.
            if (!isZipFile || batch.getImgsPath().size() < Integer.parseInt(iclsParam.get("ICLSZIP"))) {
                for (ImageInfo image : batch.getImages()) {
                    if (!StringUtils.hasText(image.getImgPath())) {
                        throw new SinoImageException("SINO-20113");
                    }
                    // Per-image uploads carry a ZIPFLAG of "0"; sendZipFile sends "1" for the
                    // archive.
                    Map<String, String> map = setImgMap(image, batch
                            .getBatchNo(), batch.getTellerNo(),"0");
                    String xmlStr = XmlParseUtil.Document2String(XmlParseUtil.mapToDocument(map));
                    String senfRe = tran.sendFile(iclsId, xmlStr, key, new File(
                            image.getImgPath()));
                    _log.debug("上传影像【" + image.getImgName() + "】的返回报文为【" + senfRe + "】");
                    // The reply is read as root/image/imgNo, and that number is written back into
                    // the ImageInfo so the batch submitted below carries it.
                    Document doc = DocumentHelper.parseText(senfRe);
                    _log.debug("获取影像编号");
                    Element root = doc.getRootElement();
                    Element img = root.element("image");
                    Element imgNo = img.element("imgNo");
                    image.setImgNo(imgNo.getText());
                }
            } else {
                // The threshold is parsed again here; reaching this branch already means the image
                // count is at least ICLSZIP.
                int zipType = Integer.parseInt(iclsParam.get("ICLSZIP"));
                if (batch.getImgsPath().size() >= zipType) {
                    String reStr = sendZipFile(batch, key);
                    // The single reply for the archive lists every stored image, and reXmlProcess
                    // matches them back to the batch's images.
                    reXmlProcess(batch, reStr);
                }

            }
            // The batch is submitted only after every upload has succeeded, because any upload
            // error jumps to the catch before this line.
            result = tran.sendMessage(TransferConstant.ADD_BATCH, iclsId, key, xmltool
                    .marshaller(batch));
        } catch (Exception e) {
            _log.debug("异常：" + e.getMessage());
            e.printStackTrace();
            throw new SinoImageException("SINO-20114");
        } finally {
            if (tran != null) tran.close();
        }
        // Elapsed time is logged only on success, since failures leave through the catch.
        _log.info("提交批次[" + batch.getBatchNo() + "]用时["
                + (System.currentTimeMillis() - addBatchStart) + "ms]");
        return result;
    }

    /**
     * 更新批次
     *
     * @param batch 批次对象
     * @param key   密匙
     * @throws SinoImageException
     */
    public String updateBatch(BatchInfo batch, String key)
            throws SinoImageException {
        long updBatchStart = System.currentTimeMillis();
        String iclsId = batch.getIclsId();
        if (!StringUtils.hasText(iclsId)
                || !StringUtils.hasText(batch.getBatchNo())) {
            throw new SinoImageException("SINO-20115");
        }
        batch.setSourceIp(localIp);
        batch.setSourceType(MsgConstant.SOURCETYPE_CLIENT);
        long getIclsStar = System.currentTimeMillis();
        String result = "";
        // Unlike addBatch there is no catch here, so SinoImageException and other errors reach the
        // caller unchanged after the connection is closed.
        try {
            Map<String, String> iclsParam = getIclsParam(batch.getIclsId());
            _log.debug("获取影像类型信息用时["
                    + (System.currentTimeMillis() - getIclsStar) + "ms]");
            // Same key rule as getBatchNo: no configured ICLSKEY, or an exact match, switches to
            // NO_ENCRYPTION.
            if (!StringUtils.hasText(iclsParam.get("ICLSKEY"))
                    || key.equals(iclsParam.get("ICLSKEY"))) {
                key = TransferConstant.NO_ENCRYPTION;
            }
            // Every image must have a file path and an operation type, and an UPDATE image must
            // also carry the number of the image it replaces.
            for (ImageInfo image : batch.getImages()) {
                if (!StringUtils.hasText(image.getImgPath())) {
                    throw new SinoImageException("SINO-20113");
                }
                if (!StringUtils.hasText(image.getOperType())) {
                    throw new SinoImageException("SINO-20113");
                }
                if (image.getOperType().equals(MsgConstant.UPDATE)) {
                    if (!StringUtils.hasText(image.getImgNo())) {
                        throw new SinoImageException("SINO-20113");
                    }
                }
                Map<String, String> map = setImgMap(image, batch
                        .getBatchNo(), batch.getTellerNo(),"0");
                String xmlStr = XmlParseUtil.Document2String(XmlParseUtil
                        .mapToDocument(map));
                // The file is sent for every image whatever its operation type, so each entry
                // needs a readable file for its MD5 and transfer.
                String senfRe = tran.sendFile(iclsId, xmlStr, key, new File(image.getImgPath()));
                // Only ADD images take a new number, from the first imgNo element of the reply. A
                // reply without one raises IndexOutOfBoundsException, which the DocumentException
                // catch does not cover.
                if (image.getOperType().equals("ADD")) {
                    try {
                        Document doc = DocumentHelper.parseText(senfRe);
                        List<Element> eles = XmlParseUtil.getXElements(doc, "imgNo");
                        image.setImgNo(eles.get(0).getText());
                    } catch (DocumentException e) {
                        throw new SinoImageException("SINO-20114", senfRe);
                    }
                }
            }
            result = tran.sendMessage(TransferConstant.UPD_BATCH, iclsId, key, xmltool.marshaller(batch));
        } finally {
            if (tran != null) tran.close();
        }
        _log.info("更新批次[" + batch.getBatchNo() + "]用时[" + (System.currentTimeMillis() - updBatchStart) + "ms]");
        return result;
    }

    /**
     * 删除批次
     *
     * @param iclsId  影像类型
     * @param batchNo  批次号
     * @param teller    操作员
     * @param key     密码
     * @return
     * @throws SinoImageException
     */
    public String deleteBatch(String iclsId, String batchNo,
                              String teller, String key) throws SinoImageException {
        Map<String, String> map = new HashMap<String, String>();
        if (!StringUtils.hasText(iclsId) || !StringUtils.hasText(batchNo)) {
            throw new SinoImageException("SINO-20115");
        }
        map.put(MsgConstant.BATCHNO, batchNo);
        map.put(MsgConstant.ICLSID, iclsId);
        map.put(MsgConstant.SOURCEIP, localIp);
        map.put(MsgConstant.SOURCETYPE, MsgConstant.SOURCETYPE_CLIENT);
        // The teller number is optional and left out of the request when blank.
        if (StringUtils.hasText(teller)) {
            map.put(MsgConstant.TELLERNO, teller);
        }

        String result = "";
        try {
            // checkKey fetches the type's parameters, which also reopens the socket before
            // DEL_BATCH is sent.
            key = checkKey(iclsId, key, tran);
            result = tran.sendMessage(TransferConstant.DEL_BATCH, iclsId, key, XmlParseUtil
                    .mapToDocument(map).asXML());
        } finally {
            if (tran != null) tran.close();
        }
        return result;
    }

    /**
     * 查询批次
     *
     * @param batch
     * @param key
     * @throws SinoImageException
     */

    public String queryBatch(BatchInfo batch, String key)
            throws SinoImageException {
        String iclsId = batch.getIclsId();
        if (!StringUtils.hasText(iclsId)) {
            // The reason is appended to the code string itself, giving "SINO-20115-影像类型为null".
            throw new SinoImageException("SINO-20115"+"-影像类型为null");
        }
        String result = "";
        try {
            // Whatever fields the caller set on the batch are marshalled as the query, so a batch
            // with only the type set sends just that.
            key = checkKey(batch.getIclsId(), key, tran);
            result = tran.sendMessage(TransferConstant.QUY_BATCH, batch.getIclsId(), key, xmltool
                    .marshaller(batch));
        } finally {
            if (tran != null) tran.close();
        }
        return result;
    }

    public String queryBatchByNo(String iclsID, String batchNo, String key)
            throws SinoImageException {
        if (!StringUtils.hasText(iclsID)) {
            throw new SinoImageException("SINO-20115");
        } else if (!StringUtils.hasText(batchNo)) {
            throw new SinoImageException("SINO-20115");
        }
        // A minimal BatchInfo with only the type and batch number is enough for queryBatch to
        // marshal as the query.
        BatchInfo batch = new BatchInfo(iclsID);
        batch.setBatchNo(batchNo);
        return queryBatch(batch, key);
    }

    /**
     * 查询批次影像
     *
     * @param quyImgMap
     * @param key
     * @throws SinoImageException
     */

    public BatchInfo queryBatchImg(Map<String, String> quyImgMap, String key)
            throws SinoImageException {
        if (!StringUtils.hasText(quyImgMap.get(MsgConstant.ICLSID)) || !StringUtils.hasText(MsgConstant.BATCHNO)) {
            throw new SinoImageException("SINO-20115");
        }
        // These puts change the map the caller passed in.
        quyImgMap.put(MsgConstant.SOURCEIP, localIp);
        quyImgMap.put(MsgConstant.SOURCETYPE, MsgConstant.SOURCETYPE_CLIENT);
        String result = "";
        try {
            key = checkKey(quyImgMap.get(MsgConstant.ICLSID), key, tran);
            result = tran.sendMessage(TransferConstant.QUY_B_IMG, quyImgMap.get(MsgConstant.ICLSID), key, XmlParseUtil
                    .mapToDocument(quyImgMap).asXML());
        } finally {
            if (tran != null) tran.close();
        }
        BatchInfo reBatch = null;
        try {
            // An unmarshalling failure is swallowed and the method returns null, so callers must
            // check for null.
            reBatch = (BatchInfo) xmltool.unmarshaller(result);
        } catch (Exception e) {
        }
        return reBatch;
    }

    /**
     * 影像下载
     *
     * @param localPath 本地影像存放路径
     * @param urlStr    下载路径
     * @param smallImg  是否小图
     */

    public void download(String localPath, String urlStr, boolean smallImg)
            throws IOException {
        String _IP = ip;
        String _Port = httpPort;

        // A URL containing "download?path=" is rebuilt against this client's ip and httpPort; any
        // other URL is used as given.
        String usr_str = ReBulidUrlString(_IP, _Port, urlStr);
        String ustr = "";
        // The type query value selects the small image (1) or the full one (0) and is always
        // appended with "&".
        if (smallImg) {
            ustr = "&type=1";
        } else {
            ustr = "&type=0";
        }
        URL url = new URL(usr_str + ustr);
        System.out.println("url = " + url);
        File localFile = new File(localPath);
        // Commons IO creates missing parent directories and overwrites an existing file at
        // localPath.
        FileUtils.copyURLToFile(url, localFile);
    }

    /**
     * @param _IP 如果是集群判断IP还是域名
     * @param _Port 如果是集群判断Port还是域名为null
     * @param urlStr
     * @return
     */
    private String ReBulidUrlString(String _IP, String _Port, String urlStr) {
        int P = urlStr.indexOf("download?path=");
        String _Url = "";
        if (P >= 0) {
            _Url = urlStr.substring(P, urlStr.length());
            return "http://" + _IP + ":" + _Port + "/sinoimage-cache/" + _Url;
        } else {
            return urlStr;
        }
    }

    /**
     * 获取服务端socket服务器地址
     *
     * @param ip  服务器ip 或 域名
     * @param httpPort 服务器http端口  域名则为 null
     * @return 返回 map 中包含 SERVICE_IP了 和 SERVICE_PORT
     * @throws SinoImageException
     */
    public Map<String, String> getSocketServer(String ip, String httpPort) throws SinoImageException {
        // Delegates to TransportClient's static lookup, so it needs no open connection of its own.
        return TransportClient.getSocketServer(ip, httpPort);
    }

    /**
     * 获取影像类型信息
     *
     * @param iclsId 影像类型
     * @return
     * @throws SinoImageException
     */
    private Map<String, String> getIclsParam(String iclsId)
            throws SinoImageException {
        Map<String, String> map = new HashMap<String, String>();
        map.put(MsgConstant.ICLSID, iclsId);
        map.put(MsgConstant.SOURCEIP, localIp);
        String xmlStr = XmlParseUtil.Document2String(XmlParseUtil.mapToDocument(map));
        // Every public call starts here; each one closes its connection at its end, so a later
        // call opens a new one to the server initClient resolved.
        if (!tran.isConnected()) {
            tran.close();
            tran = new TransportClient(this.ip, Integer.parseInt(this.socketPort));
        }
        // The parameter request itself is always sent unencrypted, since the key rules depend on
        // its answer.
        String reStr = tran.sendMessage(TransferConstant.ASK_ICLS, iclsId, TransferConstant.NO_ENCRYPTION, xmlStr);
        Document document;
        try {
            document = XmlParseUtil.string2Document(reStr);
            // The child elements of the root become a flat map; callers read ICLSKEY and ICLSZIP
            // from it.
            Map<String, String> reMap = XmlParseUtil.elementsToMap(document
                    .getRootElement());
            return reMap;
        } catch (DocumentException e) {
            throw new SinoImageException("SINO-20118", e);
        }
    }

    /**
     * 传输压缩文件
     *
     * @param batch
     * @param key
     * @return
     */

    private String sendZipFile(BatchInfo batch, String key)
            throws SinoImageException {
        // The archive path has no extension and is unique only per batch number, so two uploads of
        // the same batch into one tempath share a file.
        String zipPath = tempath + File.separator + batch.getBatchNo();
        String reXml = "";
        File zipFile = null;
        try {
            ICompressService compress = new ZipCompressImpl();
            zipFile = new File(zipPath);
            try {
                // A leftover archive from an earlier run is removed so compression starts from an
                // empty file.
                if (zipFile.exists()) {
                    FileUtil.deleteFile(zipPath);
                }
                zipFile.createNewFile();
            } catch (IOException e1) {
                throw new SinoImageException("", "创建压缩文件失败。");
            }
            // All of the batch's image paths go into one archive, whose MD5, name and size are
            // described in the metadata sent with it.
            compress.compress(batch.getImgsPath(), zipPath);
            Map<String, String> map = new HashMap<String, String>();
            map.put(MsgConstant.ICLSID, batch.getIclsId());
            map.put(MsgConstant.BATCHNO, batch.getBatchNo());
            map.put(MsgConstant.TELLERNO, batch.getTellerNo());
            try {
                map.put(MsgConstant.IMGMD5, MD5Utils.getFileMD5String(zipFile));
            } catch (IOException e) {
                throw new SinoImageException("SINO-20121",e);
            }
            map.put(MsgConstant.IMGNAME, zipFile.getName());
            map.put(MsgConstant.IMGSIZE, String.valueOf(zipFile.length()));
            map.put(MsgConstant.ZIPFLAG, "1");
            String xmlStr = XmlParseUtil.Document2String(XmlParseUtil.mapToDocument(map));
            reXml = tran.sendFile(batch.getIclsId(), xmlStr, key, zipFile);
        } finally {
            // The temporary archive is deleted whether the transfer succeeded or threw.
            if (zipFile != null) {
                zipFile.delete();
            }
        }
        return reXml;
    }

    /**
     * 设置 影像元数据信息
     *
     * @param image
     * @param batchNo
     * @param tellerNo
     * @param zipImg
     * @return
     */
    private Map<String, String> setImgMap(ImageInfo image, String batchNo,
                                          String tellerNo, String zipImg) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(MsgConstant.BATCHNO, batchNo);
        map.put(MsgConstant.ICLSID, image.getIclsId());
        map.put(MsgConstant.IMGNAME, image.getImgName());
        map.put(MsgConstant.IMGSIZE, image.getImgSize());
        map.put(MsgConstant.TELLERNO, tellerNo);
        // For a new image the number is usually still unset, and it is filled in later from the
        // server's reply.
        map.put(MsgConstant.IMGNO, image.getImgNo());
        try {
            File imgFile = new File(image.getImgPath());
            // The checksum is computed from the file on disk at the time of sending, not taken
            // from the ImageInfo.
            map.put(MsgConstant.IMGMD5, MD5Utils.getFileMD5String(imgFile));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SinoImageException("SINO-20121",e);
        }
        map.put(MsgConstant.ZIPFLAG, zipImg);
        // OPERTYPE is added only when present; addBatch images may leave it unset, while
        // updateBatch requires it.
        if (image.getOperType() != null) map.put(MsgConstant.OPERTYPE, image.getOperType());
        return map;
    }

    /**
     * 权限校验
     *
     * @param iclsId 影像类型
     * @param key  密码
     * @param tran 客户端
     * @throws SinoImageException
     */
    private String checkKey(String iclsId, String key, TransportClient tran) {
        long getIclsStar = System.currentTimeMillis();
        // Besides returning the parameters, this call reopens the socket when the previous
        // operation closed it.
        Map<String, String> iclsParam = getIclsParam(iclsId);
        _log.debug("获取影像类型信息用时["
                + (System.currentTimeMillis() - getIclsStar) + "ms]");
        // Only an ICLSKEY of exactly "0" switches to NO_ENCRYPTION; in every other case the
        // caller's key is returned unchanged.
        if ("0".equals(iclsParam.get("ICLSKEY"))) {
            key = TransferConstant.NO_ENCRYPTION;
        }
        return key;
    }

    /**
     * 重新组装影像编号
     *
     * @param batch
     * @param reXml
     */

    private void reXmlProcess(BatchInfo batch, String reXml) {
        try {
            Document doc = DocumentHelper.parseText(reXml);
            // Each image element of the archive reply is flattened to a map and matched to a local
            // image by both name and MD5.
            List<Element> eles = XmlParseUtil.getXElements(doc, "image");
            List<ImageInfo> images = batch.getImages();
            for (Element ele : eles) {
                Map<String, String> imgMsgM = XmlParseUtil.elementsToMap(ele);
                String imgName = imgMsgM.get(MsgConstant.IMGNAME);
                String imgMd5 = imgMsgM.get(MsgConstant.IMGMD5);
                // only the first matching image gets the returned number
                for (ImageInfo image : images) {
                    // Local images that match no reply element keep whatever number they had
                    // before.
                    if (imgName.equals(image.getImgName()) && imgMd5.equals(image.getImgMd5())) {
                        image.setImgNo(imgMsgM.get(MsgConstant.IMGNO));
                        break;
                    }
                }
            }
        } catch (DocumentException e) {
            throw new SinoImageException("SINO-20114", reXml);
        }
    }

    /**
     * 获取单张影像
     *
     * @param iclsID
     * @param batchNo
     * @param imgSeq
     * @param key
     * @return
     */
    public BatchInfo getImage(String iclsID, String batchNo, String imgSeq, String key) {
        Map<String, String> quyImgMap = new HashMap<String, String>();
        quyImgMap.put(MsgConstant.ICLSID, iclsID);
        quyImgMap.put(MsgConstant.BATCHNO, batchNo);
        String serverip = ip;
        String serverPort = socketPort;
        if (cell) {
            Map<String, String> serverMsg = getSocketServer(ip, httpPort);
            serverip = serverMsg.get("SERVICE_IP");
            serverPort = serverMsg.get("SERVICE_PORT");
            _log.info("服务端信息：{[ SERVICE_IP = " + serverip + " ],[ SERVICE_PORT = " + serverPort + " ]}");
        }
        // Validation runs after the cluster lookup, so a blank type or batch number still costs a
        // server lookup in cluster mode.
        if (!StringUtils.hasText(iclsID) || !StringUtils.hasText(batchNo)) {
            throw new SinoImageException("SINO-20115");
        }
        quyImgMap.put(MsgConstant.SOURCEIP, localIp);
        quyImgMap.put(MsgConstant.SOURCETYPE, MsgConstant.SOURCETYPE_CLIENT);
        quyImgMap.put(MsgConstant.IMGSEQUENCE, imgSeq);
        String result = "";
        try {
            // Errors from the parameter lookup or the query are logged and swallowed, leaving
            // result as an empty string.
            key = checkKey(quyImgMap.get(MsgConstant.ICLSID), key, tran);
            result = tran.sendMessage(TransferConstant.QUY_IMAGE, iclsID, key, XmlParseUtil
                    .mapToDocument(quyImgMap).asXML());
        } catch (Exception e) {
            _log.error("查询单张影像失败：", e);
        } finally {
            if (tran != null) tran.close();
        }
        BatchInfo reBatch = null;
        try {
            // If the reply cannot be turned into a BatchInfo, the error is logged and null is
            // returned.
            reBatch = (BatchInfo) xmltool.unmarshaller(result);
        } catch (Exception e) {
            _log.error("转化成实体时异常：", e);
        }
        return reBatch;
    }
}
