/*
 * Keeps an in-memory map from image class ID to ImgClsBean and creates the database tables each
 * class needs. The constructor fills the map from XML strings returned by the config-service
 * proxy, then loads sqlScript.properties into the static property object that getSql reads.
 * updateImgClassDoc parses one pushed XML message and either removes the class or stores it and
 * runs createTableWithIcls. For every class in the map, createTableWithIcls derives four table
 * names, drops those batchDaoProxy reports as existing, and builds create, partition, key, index
 * and comment statements from property templates.
 */
package cn.net.dorrifen.init.console;

import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.ImgClsBean;
import cn.net.dorrifen.init.SpringContextHelper;
import cn.net.dorrifen.remoting.client.ISyncConsoleProxy;
import cn.net.dorrifen.service.impl.BatchDaoProxy;
import cn.net.dorrifen.util.StringUtils;
import cn.net.dorrifen.util.XMLParseOption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * 用于加载从配置管理服务中心获取的影像类型定义信息(ImgClassDoc格式)
 * 
 */
public class LoadImgClassDoc {
	private Logger _log = Logger.getLogger(LoadImgClassDoc.class);
	private Map<String, ImgClsBean> imgClassMap;
	/**
	 * Field initializers run before the constructor body, so the loading done in the constructor
	 * uses this Spring bean.
	 */
	private ISyncConsoleProxy wsProxy = (ISyncConsoleProxy) SpringContextHelper.getBean("syncConsoleProxy");
	private BatchDaoProxy batchDaoProxy = (BatchDaoProxy) SpringContextHelper.getBean("batchDaoProxy");

	/**
	 * Suffixes appended to a class ID in getTableNamesWithIcls; getSql later splits the table name
	 * on "_" to recover them as property-key suffixes.
	 */
	public static String _BATCH = "_BATCH";
	public static String _BATCH_METADATA = "_BATCH_METADATA";
	public static String _IMAGE = "_IMAGE";
	public static String _IMAGE_METADATA = "_IMAGE_METADATA";
	/** 文件属性信息 */
	public static Properties property = new Properties();

	/**
	 * 设置调用配置管理服务的代理
	 * @param wsProxy 代理服务
	 */
	public void setProxy(ISyncConsoleProxy wsProxy) {
		this.wsProxy = wsProxy;
	}

	/**
	 * 初始化影像类型定义信息
	 */
	public LoadImgClassDoc() {
		// The map must exist before setImgClassDoc starts putting entries into it.
		imgClassMap = new HashMap<String, ImgClsBean>();
		_log.info("\u4ece\u914d\u7f6e\u7ba1\u7406\u670d\u52a1\u4e2d\u5fc3\u52a0\u8f7d\u5f71\u50cf\u7c7b\u578b\u5b9a\u4e49\u4fe1\u606f...");
		setImgClassDoc();
		//加载建表sql脚本参数
		try {
			// Loads into the static property object shared by every instance; keys are a prefix
			// plus a table suffix, for example create_table_BATCH.
			property.load(Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("sqlScript.properties"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取影像类型定义信息
	 * @param imgClassID 影像类ID
	 * @return 影像类ID对应的文档信息
	 */
	public ImgClsBean getImgClassDoc(String imgClassID) {
		// Returns null for an ID that was never loaded or has been removed.
		return imgClassMap.get(imgClassID);
	}

	/**
	 * 从配置管理服务中心获取影像类型定义信息
	 */
	private void setImgClassDoc() {
		// A parse failure ends the loop at that entry; entries already put stay in the map and the
		// constructor continues.
		try {
			// 调用配置管理代理，从配置管理服务中心获取影像类型定义信息
			List imgClassList = wsProxy.getAllImgClass();
			for (Object object : imgClassList) {
				if (object instanceof String) {
					String xmlStr = (String) object;
					_log.debug(">>>>>>>>>\u83b7\u53d6\u914d\u7f6e\u7ba1\u7406\u670d\u52a1\u4e2d\u5f71\u50cf\u7c7b\u578b\u4fe1\u606f\u4e3a [ " + xmlStr + " ]");
					// Blank entries are skipped and do not stop the loop.
					if (!StringUtils.hasText(xmlStr)) {
						continue;
					}
					_log.info("\u5c06ImgClassDoc\u62a5\u6587\u4fe1\u606ftoUpperCase");
					xmlStr.toUpperCase();
					Document document = DocumentHelper.parseText(xmlStr);
					ImgClsBean imgClsBean = XMLParseOption.xml2ImgClsBean(document);
					// A later entry with the same class ID replaces the earlier one.
					imgClassMap.put(imgClsBean.getIclsId(), imgClsBean);
				} else {
					// Non-String entries are only logged, and the loop goes on with the next
					// entry.
					_log.error("\u83b7\u53d6\u914d\u7f6e\u7ba1\u7406\u670d\u52a1\u4e2d\u5f71\u50cf\u7c7b\u578b\u4fe1\u606f\u7684\u6570\u636e\u683c\u5f0f\u4e0d\u6b63\u786e [ " + object + " ]");
				}
			}
		} catch (SinoImageException e1) {
			e1.printStackTrace();
		} catch (DocumentException e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * 获取某一影像类型的表分表SQL语句
	 * @param iclsId   影像类型ID
	 * @param tableNamesUnCreated 未创建的表名清单
	 * @return
	 */
	private List<String> getCreatedTableSql(String iclsId,List<String> tableNamesUnCreated){
		// Concatenates the statement lists of each table in input order; an empty input list gives
		// an empty result.
		List<String> sqls = new ArrayList<String>();
		for (String tablename : tableNamesUnCreated) {
			sqls.addAll(getSql(iclsId, tablename));
		}
		return sqls;
	}
	/**
	 * 获取某一影像类型的表分表SQL语句
	 * @param iclsId 影像类型ID
	 * @param tableName 表名(影像类型ID加后缀_BATCH,_BATCH_METADATA，_IMAGE，_IMAGE_METADATA)
	 * @return
	 */
	private List<String> getSql(String iclsId,String tableName){
		String table = "create_table";
		String partition = "create_partition";
		String pk = "create_pk";
		String index = "create_index";
		String comment = "create_comment";
		String flag = "_";
		// Worked example: "ABC_BATCH" splits into two parts, giving "_BATCH"; "ABC_IMAGE_METADATA"
		// splits into three, giving "_IMAGE_METADATA". This holds only when the class ID itself
		// contains no "_".
		String[] types = tableName.split(flag);
		String tableType = types.length == 2 ? flag + types[1] : flag + types[1] + flag +types[2];
		List<String> sqls = new ArrayList<String>();
		StringBuffer sb = new StringBuffer("");
		//构建建表语句
		table = property.getProperty(table + tableType);
		// Every "$" in the template becomes the class ID, and each prefixed key must exist in
		// sqlScript.properties for this table type.
		sb.append(table.replace("$", iclsId));
		//构建表分区语句
		partition = property.getProperty(partition + tableType);
		sb.append("\n").append(partition.replace("$", iclsId));
		// The create and partition statements are sent as one entry joined by a newline; the
		// buffer is emptied afterwards so the next statement starts clean.
		sqls.add(sb.toString());
		sb.delete(0, sb.length());
		
		//构建表主键SQL语句
		pk = property.getProperty(pk + tableType);
		sb.append(pk.replace("$", iclsId));
		sqls.add(sb.toString());
		sb.delete(0, sb.length());
		
		//构建索引语句
		index = property.getProperty(index + tableType);
		sb.append("\n").append(index.replace("$", iclsId));
		sqls.add(sb.toString());
		sb.delete(0, sb.length());
		
		//构建表列注释语句
		comment = property.getProperty(comment + tableType);
		// The comment template holds several statements separated by ";", and each becomes its own
		// entry, so one table yields three entries plus the comment parts.
		String[] comments = comment.replace("$", iclsId).split(";");
		for (String comm : comments) {
			sqls.add(comm);
		}
		return sqls;
	}

	/**
	 * 获取影像类型相关表表名清单
	 * @param iclsID
	 * @return tableNames
	 */
	private List<String> getTableNamesWithIcls(String iclsID){
		// The order of these names sets the order in which missing tables are created.
		List<String> tableNames = new ArrayList<String>();
		tableNames.add(iclsID + _BATCH);
		tableNames.add(iclsID + _BATCH_METADATA);
		tableNames.add(iclsID + _IMAGE);
		tableNames.add(iclsID + _IMAGE_METADATA);
		return tableNames;
	}
	
	/**
	 * 更新从配置管理服务中心获取影像类型定义信息
	 * @param xmlStr 影像类信息
	 * @throws SinoImageException
	 */
	public void updateImgClassDoc(String xmlStr) throws SinoImageException {
		// Blank input is rejected with code SINO-20705, and XML parse errors are rethrown with the
		// same code.
		try {
			if (!StringUtils.hasText(xmlStr)) {
				throw new SinoImageException("SINO-20705", "\u5f71\u50cf\u7c7b\u578b\u53c2\u6570\u4e3a\u7a7a");
			}
			_log.info("\u5c06ImgClassDoc\u62a5\u6587\u4fe1\u606f[ " + xmlStr + " ]toUpperCase");
			xmlStr.toUpperCase();
			Document document = DocumentHelper.parseText(xmlStr);
			ImgClsBean imgClsBean = XMLParseOption.xml2ImgClsBean(document);
			// A parsed bean whose property list has exactly one element is treated as a delete
			// request; any other size adds or replaces the class.
			if (imgClsBean.getProperty().size() == 1) {
				_log.info("\u6b63\u5728\u5220\u9664\u4e00\u4e2a\u5f71\u50cf\u7c7b\u578b\uff0c\u3010imgClsId=" + imgClsBean.getIclsId() + "\u3011...");
				imgClassMap.remove(imgClsBean.getIclsId());
			} else {
				_log.info("\u6b63\u5728\u66f4\u65b0(\u6216\u8005\u589e\u52a0)\u5f71\u50cf\u7c7b\u578b\uff0c\u3010imgClsId=" + imgClsBean.getIclsId() + "\u3011...");
				imgClassMap.put(imgClsBean.getIclsId(), imgClsBean);
				_log.info("\u521b\u5efa\u5f71\u50cf\u7c7b\u578b\u76f8\u5173\u8868...");
				// This checks tables for every class in the map, not only the one just updated.
				createTableWithIcls();
			}
		} catch (DocumentException e) {
			throw new SinoImageException("SINO-20705", e);
		}
	}
	
	/**
	 * 删除影像类型
	 * @param iclsID 影像类ID
	 * @throws SinoImageException
	 */
	public void deleteImgClassDoc(String iclsID) throws SinoImageException{
		// Only the cached entry is dropped; the class's tables are left in the database.
		imgClassMap.remove(iclsID);
	}
	
	/**
	 * 根据影像类型创建尚未创建的批次表、批次元数据表、影像表、影像元数据表
	 */
	public void createTableWithIcls(){
		for(String iclsId : imgClassMap.keySet()){
			//获取影像类型相关表表名清单
			List<String> tableNames = getTableNamesWithIcls(iclsId.toUpperCase());
			//从数据库中获取已创建的表名清单
			List<String> tablesCreated = batchDaoProxy.selectTablesCreated(iclsId.toUpperCase());
			//获取未创建的表名清单
			List<String> tableNamesUnCreated = tableNames;
			// tableNamesUnCreated refers to the same list as tableNames, so removals shrink it
			// directly. Names match case-sensitively: if the DAO returns ABC_BATCH and ABC_IMAGE,
			// only ABC_BATCH_METADATA and ABC_IMAGE_METADATA remain to be created.
			for (String tableName : tablesCreated) {
				if(tableNames.contains(tableName)){
					tableNamesUnCreated.remove(tableName);
				}
			}
			//获取未创建的表的sql清单
			List<String> sql = getCreatedTableSql(iclsId.toUpperCase(), tableNamesUnCreated);
			//创建未创建的表
			batchDaoProxy.createTables(sql);
		}
	}
}
