/*
 * Builds Oracle paging SQL by numbering rows with rownum and keeping row_num from start to
 * start+limit-1, so start 11 and limit 10 give rows 11 to 20; top-N keeps ROWNUM <= top.
 */
package cn.net.dorrifen.storage.dao.util;

public class OraclePageTool  implements IPageTool{

	@Override
	public String getPageSql(String sql, int start, int limit) {
		int rownum = start + limit - 1;
		return new StringBuilder().append("select * from (select page_table.*, rownum  row_num from (").append(sql).append(") page_table) where row_num between ").append(start).append(" and ").append(rownum).toString();
	}
	@Override
	public String getTopSql(String sql, int top) {
		return new StringBuilder().append( "select * from (").append(sql).append(") where ROWNUM <=").append(top).toString();
	}
}
