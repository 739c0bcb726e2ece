package cn.net.dorrifen.util;

/**
 * 此类中全部是影像运维的报文标记和内容含义信息
 */
public class MsgConstant {
	/********************报文标记*******************/
	
	/**图片树(英文)**/
	public static String IMAGE = "image";
	/**影像分类号**/
	public static String ICLSID = "iclsId";
	/**机构号**/
	public static String BANKNO = "bankNo";
	/**柜员号**/
	public static String TELLERNO = "tellerNo";
	/**源IP地址**/
	public static String SOURCEIP = "sourceIp";
	/**影像批次号**/
	public static String BATCHNO = "batchNo";
	/**节点编号**/
	public static String NODENO = "nodeNo";
	/**源类型**/
	public static String SOURCETYPE = "sourceType";
	/**创建时间**/
	public static String CREATETIME = "createTime";
	/**上次修改时间**/
	public static String LASTMODTIME = "lastModTime";
	/**状态**/
	public static String STATE = "state";
	/**影像状态 ONLINE**/
	public static String ONLINE = "1";
	/**影像状态  LOGICDEL**/
	public static String LOGICDEL = "0";
	/**同步状态**/
	public static String SYNCSTATE = "syncState";
	/**影像状态 未同步过**/
	public static String NOSYNCED = "0";
	/**影像状态 同步完成  SYNCED**/
	public static String SYNCED = "1";
	/**影像状态 同步错误  SYNCERROR**/
	public static String SYNCERROR = "2";
	/**同步类型**/
	public static String SYNCTYPE = "syncType";
	/**同步的时间差**/
	public static String SYNCTIME = "syncTime";
	/**影像传输耗时**/
	public static String SYNCTOTALTIME = "syncTotalTime";
	/**影像文件个数**/
	public static String IMGAMOUNT = "imgAmount";
	/**流水号**/
	public static String SERIALNUMBER = "serialNumber";
	/**备注1**/
	public static String SPAREONE = "spareOne";
	/**元数据名**/
	public static String METANAME = "metaName";
	/**元数据名别名**/
	public static String METAALIAS = "metaAlias";
	/**元数据属性值**/
	public static String METAVALUE = "metaValue";
	/**影像编号**/
	public static String IMGNO = "imgNo";
	/**批量操作标记**/
	public static String OPERTYPE = "operType";
	/**版本号**/
	public static String VERSION = "version";
	/**影像文件文件名**/
	public static String IMGNAME = "imgName";
	/**影像文件存储名称**/
	public static String IMGMEMI = "imgMemi";
	/**影像文件大小**/
	public static String IMGSIZE = "imgSize";
	/**影像的MD5值**/
	public static String IMGMD5 = "imgMd5";
	/**影像文件存储路径**/
	public static String IMGPATH = "imgPath";
	/**影像文件短系号**/
	public static String IMGSEQUENCE = "imgSequence";
	/**正反面标志**/
	public static String FRONTFLAG = "frontFlag";
	public static String AFIXXFLAG = "afixxFlag";
	/**备注1**/
	public static String SPARESONE = "sparesOne";
	
	/********************运维对外接口参数-ZIP压缩多张影像*******************/
	/**压缩影像**/
	public static String ZIPFLAG = "ZIP_IMG";
	/**增加影像**/
	public static String ADD = "ADD";
	/**修改影像**/
	public static String UPDATE = "UPD";
	/**删除流水**/
	public static String DELETE = "DEL";
	/**源类型 客户端**/
	public static String SOURCETYPE_CLIENT = "0";
	/**源类型 服务器**/
	public static String SOURCETYPE_SERVER = "1";
	/**图片类型**/
	public static String IMGTYPE = "type";
	/**图片类型 原图**/
	public static String IMGTYPE_ORIGINAL = "0";
	/**图片类型 缩略图**/
	public static String IMGTYPE_THUMBNAIL = "1";
	
	/********************运维对外接口返回错误标记提示信息*******************/
	
	/**成功状态码0**/
	public static String SUCCESS_SUCCEED = "S00";
	
	/**本次请求已全部处理完毕**/
	public static String SUCCESS_DONE = "S01";
	
	/**图片操作成功，正在后台处理**/
	public static String SUCCESS_START = "S02";
	
	/**报文格式不正确**/
	public static String ERROR_WRONG_FORMAT = "E00";
	
	/**该影像信息表内不存在该记录，请重新查询**/
	public static String ERROR_NOT_EXIST = "E01";
	
	/**更新失败**/
	public static String ERROR_FAILED = "E02";
	
	/**没有这个报文**/
	public static String ERROR_NO_MSG = "E03";
	
	/****************请求统计***********************/
	/**增加影像方法**/
	public static String ADD_METHOD_COUNT = "C01";
	/**修改影像方法**/
	public static String UPD_METHOD_COUNT = "C02";
	/**删除影像方法**/
	public static String DEL_METHOD_COUNT = "C03";
	/**全部方法**/
	public static String METHOD_COUNT = "C99";
	
	
}
