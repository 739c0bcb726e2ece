/*
 * Dialect hook that rewrites a query as paged or top-N SQL text.
 */
package cn.net.dorrifen.storage.dao.util;

public interface IPageTool {
	
	String getPageSql(String sql,int start,int offset);
	
	String getTopSql(String sql,int top);
}
