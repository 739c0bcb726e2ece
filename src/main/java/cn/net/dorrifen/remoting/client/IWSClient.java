package cn.net.dorrifen.remoting.client;

/**
 * 用于和web交互的Webservice客户端接口协议
 *
 */
public interface IWSClient {
	/**
	 * Reply markers checked by callers to tell success from failure.
	 */
	public static final String SUCCESS = "SUCCESS";
	/**
	 * Separates the action code from the data fields in a request. A field containing this
	 * sequence would be split into extra fields.
	 */
	public static final String SPLITOR = "<<::>>";
	public static final String FALSE = "FALSE";
	public static final String DB_OPER = "OPER_00";//数据库针对批次表的操作
	public static final String DB_ADD_BATCH = "OPER_01";// 批次信息单条添加 数据队列传入
	public static final String DB_QUERY_BATCH = "OPER_02";// 根据批次号或应用号查询批次信息
															// 主要应用
	public static final String DB_UPDATE_BATCH = "OPER_03";// 根据第一行关键字信息修改批次信息
															// 解析后对应返回内容进行修改
	public static final String DB_DELETE_BATCH = "OPER_04"; // 根据批次号删除
	public static final String DB_QUERYIMG = "OPER_05"; // 根据批次号获取影像列表 主要应用
	public static final String DB_ADD_BREAK = "OPER_06"; // 根据单条断点信息 添加断点信息库
	public static final String DB_QUY_BREAK = "OPER_07";// <getBatchState>针对断点表<br>
														// "OPER_07"+"splitor"+批次号
	public static final String DB_UPD_BREAK = "OPER_08";// 根据批次号和结束进度 修改断点信息
	public static final String DB_DEL_BREAK = "OPER_09";// 根据批次号和状态 删除断点信息
	public static final String DB_BATCHCOUNT = "OPER_10";// 根据应用标识号 获取该应用标识的批次总数
	/** 管理控制台 使用接口 */
	public static final String CESTORE_OPER = "OPER_11";// 数据库存储策略
	public static final String IMGCLASS_OPER = "OPER_12";// 影像类型
	public static final String ICLSTORE = "OPER_13";// 影像类型存储策略
	public static final String NODEINFO = "OPER_14";// 节点
	public static final String FSPATH = "OPER_15";// 影像类型下自定义存储子目录
	public static final String NODEICLS = "OPER_16";// 节点影像定义
	public static final String TASK = "OPER_17";// 影像定时任务列表获取
	public static final String NODEICLSTASK = "OPER_18";// 定时任务配置定义
	/**
	 * Codes jump from OPER_18 to OPER_21, and no constant exists for OPER_19 or OPER_20.
	 */
	public static final String NODESTATE = "OPER_21";// 获取本地节点状态信息
	public static final String BATCHINCREMENT = "OPER_22";// 获取入库增量
	public static final String BATCHMIGINCREMENT = "OPER_23";// 获取同步增量
	public static final String BATCHSUM = "OPER_24";// 批次总数
	public static final String NODERESOURCE = "OPER_25";// 本地存储资源状态
	public static final String DB_QUERY_S_IMAGE = "OPER_26";// 批次下当前影像数量
	public static final String DB_QUERY_BATCH_INDEX = "OPER_27";
	/** 特殊交易编号 */
	public static final String DB_CREATE_TABLE = "OPER_28";// 创建表
	public static final String DB_Q_T_CREATED = "OPER_29";// 获得最小创建时间
	public static final String DB_Q_UNMIAGERATED = "OPER_30";// 获取指定范围内的未同步批次
	public static final String OTHER_OPER = "OPER_99";   // 其他webservice的接口
	/** 接口通用参数 */
	public static final String QUY_STYPE = "QUY_STYPE";
	// 获取本节点全部信息
	public static final String ALL = "QUY_ALL";
	// 仅查询应用标识总数
	public static final String SUM = "QUY_SUM";

	/**
	 * Each name equals the matching string constant above, so name() yields the wire code. Adding
	 * a code means updating both places.
	 */
	public enum OPERATIONS {
		OPER_00, OPER_01, OPER_02, OPER_03, OPER_04, OPER_05, OPER_06, OPER_07, OPER_08, OPER_09, OPER_10, OPER_11, OPER_12, OPER_13, OPER_14, OPER_15, OPER_16, OPER_17, OPER_18, OPER_21,
		OPER_22, OPER_23, OPER_24, OPER_25, OPER_26, OPER_27, OPER_28, OPER_29, OPER_30, OPER_99
	}

	/**
	 * 将数据库操作封装为 动作001<<::>>数据001<<::>>数据002<<::>>...<<::>>数据00n 形式交付
	 * webservice处理
	 *
	 * @param action    动作
	 * @param sendValue 发送内容
	 * @param repeat    交易次数
	 * @return String 返回数据可以为列表形式 或 单次形式 以列表形式请先确认thread主方法是否支持
	 */
	public String serviceConnect(String action, String sendValue, String... repeat);

	/**
	 * Sends the same request as serviceConnect but returns the reply as an array of strings.
	 */
	public String[] serviceConnectDownArray(String action, String sendValue, String... repeat);

}
