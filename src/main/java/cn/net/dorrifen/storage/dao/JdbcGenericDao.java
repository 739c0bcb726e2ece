package cn.net.dorrifen.storage.dao;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 定义公共操作数据库的方法.
 */
public abstract class JdbcGenericDao<PK, T> {

	@Autowired
	protected JdbcTemplate jdbcTemplate;

	protected static Logger log = Logger.getLogger(JdbcGenericDao.class);

	protected void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
}
