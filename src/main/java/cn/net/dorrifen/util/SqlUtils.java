package cn.net.dorrifen.util;

/** 
 * 功能说明   Sql生成
 */

public abstract class SqlUtils {

	/**
	 * 生成Sql语句。参数传递过来，对应数据库表中的一个字段，如果不为空，
	 * 则生成新的Sql片段。
	 * 该Sql片段为：" colName = '" + param + "',"（param中的单引号会被转义）
	 * 这里多加了一个，。因为一个Sql可能由多个这样的小SQL片段组成。
	 * 调用者再将生成的多个小片段SQL连成新的SQL。
	 * @param param
	 * @param colName
	 * @return
	 */
	public static String genSql(String param, String colName) {
		if (StringUtils.hasLength(param)) {
			return new StringBuilder(" ").append(colName).append(" = '")
					.append(param.replace("'", "''")).append("',").toString();
		}
		return "";
		
	}
    public static String getlongSql(long param,String colName){
    		return new StringBuilder(" ").append(colName).append(" = ").append(String.valueOf(param)).append(",").toString();
    }
}
