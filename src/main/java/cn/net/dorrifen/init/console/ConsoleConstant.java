/*
 * Holds shared string constants for the console side: error strings, "1"/"0" flags, task type
 * codes, schedule period codes, path segment codes, the upper-case field names used as keys in
 * parsed messages, and an enum of parameter names. Several groups reuse the same digit strings, so
 * a value such as "1" means a sync task, a daily schedule, a year segment or a cluster node
 * depending on which field it is compared with.
 */
package cn.net.dorrifen.init.console;

public class ConsoleConstant 
{
	/**
	 * 查询IClSID为空时候的错误信息返回
	 */
	public final static String ERROR_MESSAGE_ICLSID = "ERRORCODE=SINO-00709";

	/**
	 * 查询TASKID为空时候的错误信息返回
	 */
	public final static String ERROR_MESSAGE_TASK = "ERRORCODE=SINO-00712";
	
	/**
	 * true
	 */
	public final static String TRUE = "1";

	/**
	 * false
	 */
	public final static String FALSE = "0";
	
	//client_action ==> cms_define ==> task ==> task_type 定义console端定时任务类型为1
	/**
	 * 1为同步任务
	 */
	public final static String TASK_TYPE_SYNC = "1";
	
	/**
	 * 2为删除任务，定时删除缓存过期的数据
	 */
	public final static String TASK_TYPE_CLEAR = "2";

	/**
	 * 3为错误任务处理，定时扫描console服务端的数据处理失败表数据，如果有则重新调用异步处理接口，继续提交console服务端数据处理，其中包括删除集簇、删除对象、移动集簇、移动对象
	 */
	public final static String TASK_TYPE_HANDLE_WRONG = "3";
	
	//console_storage_cycle ==> reserved_2 ==> console_storage_strategy ==> fixed定义定时任务的执行时间。
	/**
	 * schedule_type是每天的时候
	 */
	public final static String EVERY_DAY = "1";
	
	/**
	 * schedule_type是每周的时候
	 */
	public final static String EVERY_WEEK = "2";

	/**
	 * schedule_type是每月的时候
	 */
	public final static String EVERY_MONTH = "3";

	/**
	 * schedule_type是每年的时候
	 */
	public final static String EVERY_YEAR = "4";

//	console_storage_cycle ==> file_separator 文件路径分隔符
	/**
	 * 文件路径分隔符
	 */
	public final static String FS_SEPARATOR = "/";
	
	/**
	 * 路径中形如2010的串是年份
	 */
	public final static String FS_YEAR = "1";
	
	/**
	 * 路径中形如11的串是月份
	 */
	public final static String FS_MONTH = "2";
	
	/**
	 * 路径中形如29的串是日
	 */
	public final static String FS_DAY = "3";

	/**
	 * 路径中形如4673834737的iclsID，根据集簇ID得到对应的自动生成规则
	 */
	public final static String FS_ICLSID = "4";
	
	
	/**
	 * 路径中形如473834754的随机数
	 */
	public final static String FS_RANDOM = "5";
	
	
//	CONSOLE端 参数常量

	
	public final static String ATTR_CODE="ATTRCODE";
	
	public final static String ATTR_NAME="ATTRNAME";
	
	public final static String ATTR_DATATYPE="ATTRDATATYPE";
	
	public final static String ATTR_FLAG="ATTRFLAG";
	
	public final static String STORE_ID="STOREID";

	/**
	 * The field is named for an IP, but its key is STORECEIP, and STORE_PORT holds STORECEPORT, so
	 * look keys up through these constants rather than retyping them from the field names.
	 */
	public final static String STORE_IP="STORECEIP";
	
	public final static String STORE_PORT="STORECEPORT";

	public final static String ICLS_ID="ICLSID";
	
	public final static String ICLS_VER="ICLSVER";

	public final static String ICLS_TYPE="ICLSTYPE";
	
	public final static String ICLS_SYNCTYPE="ICLSSYNCTYPE";
	
	public final static String ICLS_ZIP="ICLSZIP";

	public final static String ICLS_KEY="ICLSKEY";
	
	public final static String ICLS_BRKPOINT="ICLSBRKPOINT";
	
	public final static String ICLS_FID="ICLSFID";
	
	public final static String ICLS_ISSUCCESS="ICLSISSUCCESS";
	
	public final static String ICLS_NAME="ICLSNAME";
	
	public final static String ICLS_BUSISYS="ICLSBUSISYS";

	public final static String ICLS_STATE="ICLSSTATE";

	public final static String ICLS_ENCRYPT="ICLSENCRYPT";
	
	public final static String ICLSATTRDEF="ICLSATTRDEF";
	
	public final static String ICLSCEID="ICLSCEID";
	
	public final static String CESTARTT="CESTARTT";
	
	public final static String CEENDT="CEENDT";
	
	public final static String CEPATH="CEPATH";
	
	public final static String FS_ID="FSID";
	
	public final static String FS_IDEAR="FSIDEAR";

	public final static String FS_STATE="FSSTATE";
	
	public final static String TASK_ID="TASKID";
	
	public final static String TASK_CLASS="TASKCLASS";

	/**
	 * LoadAllNodeInfo indexes each parsed node map by this key, and it uses the same key to check
	 * whether a pushed node is the local one.
	 */
	public final static String NODE_ID="NODEID";
	
	public final static String NODE_IP="NODEIP";

	public final static String NODE_SOCKET="NODESOCKET";
	
	public final static String NODE_HTTP="NODEHTTP";
	
	public final static String NODE_ISCELL="NODEISCELL";
	
	public final static String NODE_FID="NODEFID";

	public final static String NODE_TYPE="NODETYPE";
	
	public final static String NODE_STATE="NODESTATE";
	
	public final static String NODE_DB="NODEDB";
	
	public final static String NODE_VER="NODEVER";
	
	public final static String NODE_CELLID="NODECELLID";
	
	/**
	 * 在cn_node表中，如果NODETYPE节点类型为1，2，3则表示为存储的3种节点
	 */
	public final static String NODE_TYPE_CLUSTER = "1";//SinoNode.NODE_TYPE_CLUSTER
	/**
	 * NODETYPE values 2 and 3 follow cluster = 1, and the trailing comments give the matching
	 * constant names on SinoNode.
	 */
	public final static String NODE_TYPE_CACHE = "2";//SinoNode.NODE_TYPE_CACHE
	public final static String NODE_TYPE_TRANSPORT = "3";//SinoNode.NODE_TYPE_TRANSPORT
	
	public final static String NODEICLSID = "NODEICLSID";

	public final static String SYNCFNODE = "SYNCFNODE";

	public final static String LVROOTPATH = "LVROOTPATH";

	public final static String NODEICLSSTATE = "NODEICLSSTATE";

	/**
	 * LazySingleton.resetTaskStrategy reads this element from a pushed message to find which task
	 * strategy to reschedule.
	 */
	public final static String NODEICLSTASKID = "NODEICLSTASKID";

	public final static String RUNTYPE = "RUNTYPE";

	public final static String STARTTIME = "STARTTIME";

	public final static String DURATIONTIME = "DURATIONTIME";

	public final static String RUNPARAMTERS = "RUNPARAMTERS";

	public final static String TASKSTATE = "TASKSTATE";

	public final static String WRONGCOUNT = "WRONGCOUNT";
	
	public final static String TASKCONCURRENT = "TASKCONCURRENT";
	
	public final static String QUEUELENGTH = "QUEUELENGTH";
	
	public final static String TASKTYPE = "TASKTYPE";
	
	/**
	 * console端消息常量
	 */
	public static enum ConsoleParam
	{
		/**
		 * Enum constant names follow the Java field names above, not their string values, so
		 * ConsoleParam.STORE_ID.name() is STORE_ID, while the field STORE_ID holds STOREID.
		 */
		ATTR_CODE,
		
		ATTR_NAME,
		
		ATTR_DATATYPE,
		
		ATTR_FLAG,
		
		STORE_ID,
		
		ICLS_ID,
		
		ICLS_VER,

		ICLS_TYPE,
		
		ICLS_SYNCTYPE,
		
		ICLS_ZIP,

		ICLS_KEY,
		
		ICLS_BRKPOINT,
		
		ICLS_FID,
		
		ICLS_ISSUCCESS,
		
		ICLSATTRDEF,
		
		ICLSCEID,
		
		CESTARTT,
		
		CEENDT,
		
		CEPATH,
		
		FS_ID,
		
		FS_IDEAR,
		
		TASK_ID,
		
		TASK_CLASS,
		
		NODE_ID,
		
		NODE_IP,

		NODE_SOCKET,
		
		NODE_HTTP,
		
		NODE_ISCELL,
		
		NODE_FID,

		NODE_TYPE,
		
		NODE_STATE,
		
		NODE_DB,
		
		NODE_VER,
		
		NODEICLSID,

		SYNCFNODE,

		LVROOTPATH,

		NODEICLSTASKID,

		RUNTYPE,

		STARTTIME,

		DURATIONTIME,

		RUNPARAMTERS,

		TASKSTATE,

		WRONGCOUNT,
		
		/**
		 * This is the last constant; STORE_IP, STORE_PORT, ICLS_NAME, ICLS_BUSISYS, ICLS_STATE,
		 * ICLS_ENCRYPT, FS_STATE, NODE_CELLID, NODEICLSSTATE, QUEUELENGTH and TASKTYPE have string
		 * fields but no enum constant.
		 */
		TASKCONCURRENT
	}
	
	/**
	 * Splits a sample path on "/", the FS_SEPARATOR value, and prints each part, so
	 * "year/month/day" gives three lines: year, month and day.
	 */
	public static void main(String[] args) 
	{
		String str = "year/month/day";
		for(String string : str.split("/"))
		{
			System.out.println(string);
		}
	}
}
