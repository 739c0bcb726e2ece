/*
 * Declares generic save, update, delete and query operations over entity type T keyed by PK, with
 * callers passing SQL and parameters.
 */
package cn.net.dorrifen.storage.dao;

import java.util.List;

/**
 * 
 * @description 定义数据库的增删改查接口
 */
public interface IDataBaseDao<PK, T> {

	void save(T entity);

	void update(final String sql, final Object... params);

	void delete(final String sql, final Object... params);

	List<T> query(final String sql, final Object... params);

	T findById(final String sql, PK id);
}
