/*
 * Stores and reads breakpoint records, one per image of a batch on a node, in the single table
 * named by BREAKPOINT. save inserts one row, delete removes the rows of a batch and node pair and
 * reports how many went, and queryByBatchNo reads them back through BreakPointRowMapper.
 */
package cn.net.dorrifen.storage.dao.impl;

import cn.net.dorrifen.domain.BreakpointInfo;
import cn.net.dorrifen.storage.dao.JdbcGenericDao;
import cn.net.dorrifen.util.AssertUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class BreakPointDaoImpl extends JdbcGenericDao<String, BreakpointInfo> {

	/**
	 * Reads every column by name, so it does not depend on the column order of the select in
	 * queryByBatchNo.
	 */
	private class BreakPointRowMapper implements RowMapper<BreakpointInfo> {
		@Override
		public BreakpointInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
			BreakpointInfo bp = new BreakpointInfo();
			bp.setId(rs.getString("id"));
			bp.setBatchNo(rs.getString("batch_no"));
			bp.setNodeNo(rs.getString("node_no"));
			bp.setIclsId(rs.getString("icls_id"));
			bp.setImgName(rs.getString("img_name"));
			bp.setImgMd5(rs.getString("imgmd5"));
			bp.setImgPath(rs.getString("img_path"));
			bp.setImgSize(rs.getString("img_size"));
			bp.setCreateTime(rs.getString("create_time"));
			return bp;
		}
	}

	private String BREAKPOINT = "breakpoint";

	public void save(final BreakpointInfo bp) {
		// The column list puts img_path, img_size and imgmd5 in that order, unlike the select, so
		// the setter indexes below follow this list: 6 is the path, 7 the size and 8 the MD5.
		String sql = new StringBuilder(" insert into ").append(BREAKPOINT).append(" (id, batch_no, node_no, icls_id,"
				+ " img_name, img_path, img_size, imgmd5, create_time)").append(" values(?,?,?,?,?,?,?,?,?)").toString();
		log.info(sql);

		jdbcTemplate.update(sql, new PreparedStatementSetter() {

			@Override
			public void setValues(PreparedStatement pss) throws SQLException {
				pss.setString(1, bp.getId());
				pss.setString(2, bp.getBatchNo());
				pss.setString(3, bp.getNodeNo());
				pss.setString(4, bp.getIclsId());
				pss.setString(5, bp.getImgName());
				pss.setString(6, bp.getImgPath());
				pss.setString(7, bp.getImgSize());
				pss.setString(8, bp.getImgMd5());
				pss.setString(9, bp.getCreateTime());
			}
		});
	}

	public int delete(String batchNo, String nodeNo) {

		// Only batchNo goes through AssertUtil.hasText; nodeNo goes straight into the second
		// placeholder.
		AssertUtil.hasText(batchNo, "批次号无效!");

		String sql = new StringBuilder("delete from ").append(BREAKPOINT).append(" where batch_no=? and node_no=?")
				.toString();

		// Returns the number of rows removed, 0 when no row matches both values.
		return jdbcTemplate.update(sql, batchNo, nodeNo);
	}

	public List<BreakpointInfo> queryByBatchNo(String batchNo, String nodeNo) {

		String sql = new StringBuilder(
				"select id,batch_no,node_no,icls_id,img_name,imgmd5,img_path,img_size,create_time ")
						.append(" from ").append(BREAKPOINT).append(" where batch_no=? and node_no=?").toString();
		System.out.println(sql);
		// Yields an empty list when no row matches both batch_no and node_no.
		return jdbcTemplate.query(sql, new Object[] { batchNo, nodeNo }, new BreakPointRowMapper());
	}

}
