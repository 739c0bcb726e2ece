/*
 * Base for the JDBC DAOs: it holds an injected Spring JdbcTemplate and a shared logger. It also
 * builds the placeholder text and the argument array for IN conditions, which subclasses use as a
 * pair.
 */
package cn.net.dorrifen.storage.dao;

import java.util.Collections;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.StringUtils;

/**
 * 定义公共操作数据库的方法.
 */
public abstract class JdbcGenericDao<PK, T> {

	/**
	 * Filled by Spring field injection; the setter lets it be wired by hand instead.
	 */
	@Autowired
	protected JdbcTemplate jdbcTemplate;

	protected static Logger log = Logger.getLogger(JdbcGenericDao.class);

	protected void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * in条件的占位符，每个值一个，如 "?,?"
	 */
	protected static String inMarks(String[] values) {
		// One placeholder per value, e.g. ["a","b","c"] gives "?,?,?".
		return StringUtils.collectionToDelimitedString(Collections.nCopies(values.length, "?"), ",");
	}

	/**
	 * 语句参数：first在前，in条件的各个值随后
	 */
	protected static Object[] inParams(String first, String[] values) {
		// The result follows placeholder order in the SQL, e.g. first "B1" and values ["a","b"]
		// give ["B1","a","b"].
		return StringUtils.concatenateStringArrays(new String[] { first }, values);
	}
}
