/*
 * Builds DB2 paging SQL: rows are numbered with rownumber() and kept in a 1-based inclusive range,
 * or the query gets "fetch first N rows only" appended.
 */
package cn.net.dorrifen.storage.dao.util;

public class Db2PageTool implements IPageTool {

	@Override
	public String getPageSql(String sql, int start, int limit) {
		int rownum = start + limit - 1;
		return new StringBuilder().append("select * from (select a.*,rownumber() over() as rn from( ").append(sql).append(" ) a ) b where rn between ").append(start).append(" and ").append(rownum).toString();
	}

	@Override
	public String getTopSql(String sql, int top) {
		return new StringBuilder().append(sql).append(" fetch first ").append(top).append(" rows only").toString();
	}
}
