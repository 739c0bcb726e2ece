/*
 * Declares the SOAP endpoint that other nodes call through JAX-WS. MTOM lets the binary content of
 * the FileHandler in sendUpdateFile travel as an optimized attachment instead of inline Base64.
 * Almost every operation takes its arguments as a positional String array and answers with one
 * String, so the implementing class fixes the request and result formats. migrateBatches takes a
 * single String, and countCacheByBatch returns an array. The operations share names and comments
 * with the batch data, console sync, report and log service interfaces.
 */
package cn.net.dorrifen.remoting.service;

import cn.net.dorrifen.domain.FileHandler;

import javax.jws.WebService;
import javax.xml.ws.soap.MTOM;

/**
 * <br>节点之间的接口.
 * <br>公开的远程服务的调用的状态常量给其它节点操作:SUCCESS/FALSE.
  */
@WebService
@MTOM
public interface IWSService {
	//操作的标识
	public static final String SUCCESS = "SUCCESS";
	/**
	 * FALSE holds the text "FALSE" and pairs with SUCCESS as an operation status, not a boolean,
	 * so a status must be compared as a string.
	 */
	public static final String FALSE = "FALSE";
	
	/** 对批次信息日志中的记录进行插入、查询、删除、更新操作 */
	public String db_oper(String[] params);
	
	/** 将批次信息插入到db中 */
	public String db_add(String[] params);
	
	/** 查询缓存目录下的批次信息 */
	public String db_query(String[] params);
	
	/** 更新批次信息 */
	public String db_update(String[] params);
	
	/** 删除批次信息 */
	public String db_delete(String[] params);
	
	/** 查询批次中缺省授权组的索引影像 */
	public String db_queryimg(String[] params);
	
	/** 添加推送的断点信息 */
	public String db_add_breakpoint(String[] params);
	
	/** 查询断点信息 */
	public String db_quy_breakpoint(String[] params);
	
	/** 更新断点信息 */
	public String db_upd_breakpoint(String[] params);
	
	/** 删除断点信息 */
	public String db_del_breakpoint(String[] params);
	
	/** 批次统计信息查询作业 */
	public String db_batchcount(String[] params);

	/** 重置影像类型与节点之间的对应关系 */
	public String cestore_oper(String[] params);
	
	/** 重置暂存目录与影像类型之间的关系 */
	public String imgclass_oper(String[] params);
	
	/** 重置影像类型、系统节点、暂存目录之间的关系 */
	public String iclstore(String[] params);
	
	/** 重置节点信息 */
	public String nodeinfo(String[] params);
	
	/** 重置存储目录 */
	public String fspath(String[] params);
	
	/** 重置影像类型与存储目录的对应关系 */
	public String nodeicls(String[] params);
	
	/** 重置任务信息 */
	public String task(String[] params);
	
	/** 重置某影像类型执行哪类任务的对应关系 */
	public String nodeiclstask(String[] params);
	
	/** 查询节点状态信息 */
	public String nodestate(String[] params);
	
	/** 查询选中的分类户的批次增长数 */
	public String batchincrement(String[] params);
	
	/** 查询节点的迁移数和迁移失败数 */
	public String batchmigincrement(String[] params);
	
	/** 查询节点的总批次数 */
	public String batchsum(String[] params);
	
	/** 查询节点的cpu/内存/存储 */
	public String noderesource(String[] params);
	
	/** 查询批次信息表和批次影像表 */
	public String db_querysimage(String[] params);
	
	/** 查询批次信息表的索引 */
	public String db_quebatchindex(String[] params);

	/**
	 * 创建批次信息表和批次影像表
	 */
	public String db_createtables(String[] params);

	/**
	 * 查询根据图像类别已经加载的表
	 */
	public String db_q_tables_created(String[] params);
	
	/**
	 * 查询最近批次统计日志，以备用于上报日志
	 */
	public String[] countCacheByBatch(String[] params);
	
	/**
	 * 其它操作
	 * @param params
	 * @return
	 */
	public String other_oper(String[] params);
	
	/**
	 * 迁移批次
	 * @param params
	 * @return
	 */
	public String migrateBatches(String params);
	
	/**
	 * 传输文件包
	 * @param fileHandler 文件连接
	 * @param appCode 应用代码
	 * @param updateType 更新类型
	 */
	public String sendUpdateFile(FileHandler fileHandler,String appCode,String updateType);

	/**
	 * 查询需迁移的批次
	 */
	public String db_queryformigerate(String[] params);
}
