/*
 * Reads and writes image records, where each image type has its own table named by its iclsId plus
 * the suffix _image, for example A01_image. Every method that puts a type into a table name first
 * passes it through assertTablePrefix, because the name is concatenated into the SQL while row
 * values go in as bound parameters. Writes go through save, update, delete and the excute helper,
 * reads go through query and BatchRowMapper. findByBatchNo and deleteByBatchNo take a list of node
 * numbers and switch between an equality test for one node and an IN list for several.
 */
package cn.net.dorrifen.storage.dao.impl;

import cn.net.dorrifen.domain.ImageInfo;
import cn.net.dorrifen.storage.dao.JdbcGenericDao;
import cn.net.dorrifen.util.AssertUtil;
import cn.net.dorrifen.util.SqlUtils;
import cn.net.dorrifen.util.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/** 
 * 影像操作数据接口实现类. 
 */
@Repository
public class ImageDaoImpl extends JdbcGenericDao<String, ImageInfo> {

	/**
	 * The img_type column is stored in iclsId, the same value that picks the table, so a mapped
	 * image carries what update and delete need to reach its table.
	 */
	private class BatchRowMapper implements RowMapper<ImageInfo> {
		@Override
		public ImageInfo mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			ImageInfo image = new ImageInfo();
			image.setImgNo(rs.getString("img_no"));			//影像编号 主键
			image.setBatchNo(rs.getString("batch_no"));		//批次号
			image.setNodeNo(rs.getString("node_no"));       //节点号
			image.setIclsId(rs.getString("img_type"));		//影像类型
			image.setCreateTime(rs.getString("create_time"));	//创建时间
			image.setTellerNo(rs.getString("teller_no"));		//扫描员编号
			image.setSourceType(rs.getString("source_type"));	//来源类型 采集终端类型
			image.setLastModTime(rs.getString("last_modtime"));	//最后修改时间
			image.setState(rs.getString("state"));				//状态
			image.setVersion(rs.getInt("version"));
			image.setImgName(rs.getString("img_name"));			//影像名称
			image.setImgMemi(rs.getString("img_memi"));			//影像描述 
			image.setImgSize(rs.getString("img_size"));			//影像大小
			image.setImgMd5(rs.getString("img_md5"));			//MD5
			image.setImgPath(rs.getString("img_path"));			//影像路径
			image.setImgSequence(rs.getString("img_sequence"));	//影像序号
			image.setFrontFlag(rs.getString("front_flag"));		//正反面标志1-0
			image.setAfixxFlag(rs.getString("afixx_flag"));		//附件标志 1-0 （是-否）
			image.setSparesOne(rs.getString("spares_one"));		//备用字段 
			return image;
		}
	}

	/**
	 * One or more letters, digits, underscores, dollar signs or hash signs: A01 passes, while an
	 * empty string, A 01 with its space, or a value holding a quote or semicolon fails.
	 */
	private static final Pattern TABLE_PREFIX = Pattern.compile("[\\p{L}\\p{N}_$#]+");

	/**
	 * Throws IllegalArgumentException for null or any value outside TABLE_PREFIX, so the caller
	 * stops before a table name is built from it.
	 */
	private static void assertTablePrefix(String iclsId) {
		if (iclsId == null || !TABLE_PREFIX.matcher(iclsId).matches()) {
			throw new IllegalArgumentException("影像类型无效！");
		}
	}

	/**
	 * The type is checked before the table name is built; the nineteen setters below follow the
	 * column list, with the type also written into img_type and node_no bound last.
	 */
	public void save(final ImageInfo entity) {

		assertTablePrefix(entity.getIclsId());

		String sql = new StringBuilder("INSERT INTO ").append(entity.getIclsId())
				.append("_image").append("(img_no,batch_no,img_type," +
						"create_time,teller_no,source_type,last_modtime,state,")
				.append("version,img_name,img_memi,img_size,img_md5,img_path," +
						"img_sequence,front_flag,").append("afixx_flag,spares_one,node_no)" +
						" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
				.toString();
		log.info(sql);

		jdbcTemplate.update(sql, new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				ps.setString(1, entity.getImgNo());
				ps.setString(2, entity.getBatchNo());
				ps.setString(3, entity.getIclsId());
				ps.setString(4, entity.getCreateTime());
				ps.setString(5, entity.getTellerNo());
				ps.setString(6, entity.getSourceType());
				ps.setString(7, entity.getLastModTime());
				ps.setString(8, entity.getState());
				// version is the only value bound as an int; every other column is set as a
				// string.
				ps.setInt(9, entity.getVersion());
				ps.setString(10, entity.getImgName());
				ps.setString(11, entity.getImgMemi());
				ps.setString(12, entity.getImgSize());
				ps.setString(13, entity.getImgMd5());
				ps.setString(14, entity.getImgPath());
				ps.setString(15, entity.getImgSequence());
				ps.setString(16, entity.getFrontFlag());
				ps.setString(17, entity.getAfixxFlag());
				ps.setString(18, entity.getSparesOne());
				ps.setString(19, entity.getNodeNo());
			}
		});

	}

	/**
	 * Logs the statement, then runs it as an update with the values bound to its placeholders in
	 * the order given.
	 */
	public void excute(final String sql, final Object... params) {

		log.info(sql);
		jdbcTemplate.update(sql, params);
	}

	public void update(final ImageInfo image) {

		String imgNo = image.getImgNo();
		String iclsId = image.getIclsId();

		AssertUtil.hasText(imgNo, "影像编号无效！");
		AssertUtil.hasText(iclsId, "影像类型无效！");
		// This check runs after the hasText checks and is what limits which characters can reach
		// the table name.
		assertTablePrefix(iclsId);

		StringBuffer sb = new StringBuffer();
		sb.append(" update ");
		sb.append(new StringBuilder(iclsId).append("_image set ")
				.toString());
		// Each column's SET fragment comes from SqlUtils.genSql on its value; the fixed img_type
		// assignment follows them and closes the SET clause.
		sb.append(SqlUtils.genSql(image.getAfixxFlag(), "afixx_flag"));
		sb.append(SqlUtils.genSql(image.getCreateTime(), "create_time"));
		sb.append(SqlUtils.genSql(image.getFrontFlag(), "front_flag"));
		sb.append(SqlUtils.genSql(image.getImgMd5(), "img_md5"));
		sb.append(SqlUtils.genSql(image.getImgMemi(), "img_memi"));
		sb.append(SqlUtils.genSql(image.getImgName(), "img_name"));
		sb.append(SqlUtils.genSql(image.getImgOper(), "img_oper"));
		sb.append(SqlUtils.genSql(image.getImgPath(), "img_path"));
		sb.append(SqlUtils.genSql(image.getImgSequence(), "img_sequence"));
		sb.append(SqlUtils.genSql(image.getImgSize(), "img_size"));
		sb.append(SqlUtils.genSql(image.getLastModTime(), "last_modtime"));
		sb.append(SqlUtils.genSql(image.getSourceType(), "source_type"));
		sb.append(SqlUtils.genSql(image.getSparesOne(), "spares_one"));
		sb.append(SqlUtils.genSql(image.getState(), "state"));
		sb.append(SqlUtils.genSql(image.getTellerNo(), "teller_no"));
		// version is an int, so it is turned into a string before going to genSql.
		sb.append(SqlUtils.genSql(String.valueOf(image.getVersion()), "version"));
		sb.append(" img_type = ? ");
		sb.append(" where img_no = ? ");
		sb.append(" and node_no = ?");

		// The three values fill, in order, the img_type, img_no and node_no placeholders written
		// in this method.
		jdbcTemplate.update(sb.toString(), iclsId, imgNo, image.getNodeNo());
	}

	public void delete(final ImageInfo image) {
		
		String imgNo = image.getImgNo();
		String iclsId = image.getIclsId();

		AssertUtil.hasText(imgNo, "影像编号无效！");
		AssertUtil.hasText(iclsId, "影像类型无效！");
		assertTablePrefix(iclsId);

		String SQL = new StringBuffer("DELETE FROM ").append(iclsId)
				.append("_image where img_no = ? and node_no = ? ").toString();

		// Removes only the row with this image number on the image's own node.
		excute(SQL, imgNo, image.getNodeNo());

	}

	public List<ImageInfo> query(String sql, Object... params) {

		// The sql must return all nineteen columns that BatchRowMapper reads by name, from img_no
		// to spares_one, or mapping fails with SQLException.
		return jdbcTemplate.query(sql, params, new BatchRowMapper());
	}

	public List<ImageInfo> findByBatchNo(String imgType, String[] broCells,
			String batchNo) {

		assertTablePrefix(imgType);

		Object[] params = null;
		String sql = null;

		// One node uses node_no = ?: with broCells {N1} the values are {batchNo, N1}. Several
		// nodes use an IN list from inMarks, with batchNo given first to match the batch_no
		// placeholder.
		if (broCells.length == 1) {
			sql = new StringBuilder("SELECT img_no,batch_no,node_no,img_type," +
					"create_time,teller_no,source_type,last_modtime," +
					"state,version,img_name,img_memi,img_size," +
					"img_md5,img_path,img_sequence,front_flag,afixx_flag,spares_one FROM ")
					.append(imgType).append("_image WHERE batch_no=? and node_no = ?").toString();

			params = new Object[] { batchNo, broCells[0] };
		} else {
			sql = new StringBuilder("SELECT img_no,batch_no,node_no,img_type," +
					"create_time,teller_no,source_type,last_modtime," +
					"state,version,img_name,img_memi,img_size," +
					"img_md5,img_path,img_sequence,front_flag,afixx_flag,spares_one FROM ")
					.append(imgType).append("_image WHERE batch_no=? and node_no in (").append(inMarks(broCells)).append(")").toString();

			params = inParams(batchNo, broCells);
		}

		return query(sql, params);
	}

	public void deleteByBatchNo(String batchNo, String iclsId, String[] broCells) {

		AssertUtil.hasText(batchNo, "批次号无效！");
		AssertUtil.hasText(iclsId, "影像类型无效！");
		assertTablePrefix(iclsId);

		// Same split as findByBatchNo: an equality test for one node, an IN list for several.
		if (broCells.length == 1) {
			String SQL = new StringBuffer("DELETE FROM ").append(iclsId)
					.append("_image where batch_no = ? and node_no = ?")
					.toString();
			excute(SQL, batchNo, broCells[0]);
		} else {

			String SQL = new StringBuffer("DELETE FROM ").append(iclsId)
					.append("_image where batch_no = ? and node_no in (").append(inMarks(broCells)).append(")")
					.toString();
			excute(SQL, inParams(batchNo, broCells));

		}
	}

	public List<String> queryTablesCreated(String iclsId) {

		// Lists tables from Oracle's user_tables view whose names start with the type; for A01 the
		// pattern bound is A01%.
		String sql = "select table_name from user_tables where table_name like ?";

		List<Map<String, Object>> names = jdbcTemplate.queryForList(sql, iclsId + "%");

		List<String> tableList = new ArrayList<String>();

		for (Map<String, Object> map : names) {
			// Spring's queryForList returns case-insensitive column maps, so the lower-case key
			// finds the TABLE_NAME column.
			String tableName = (String) map.get("table_name");
			tableList.add(tableName);
		}

		return tableList;
	}

	/**
	 * 批量执行建表语句.
	 */
	public void createTable(List<String> sqls) {
		// An empty list sends nothing; otherwise all statements go in one batchUpdate call.
		if (sqls.size() > 0) {
			String[] sqlArray = sqls.toArray(new String[sqls.size()]);
			jdbcTemplate.batchUpdate(sqlArray);
		}
	}

	/**
	 * 查找影像路径.
	 * @param imgNo 影像编号.
	 * @param iclsId 影像类型.
	 * @param nodeNo 节点号.
	 * @return 影像路径.
	 */
	public String findImagePath(String imgNo, String iclsId, String nodeNo) {

		AssertUtil.hasText(imgNo, "影像编号无效！");
		AssertUtil.hasText(iclsId, "影像类型无效！");
		assertTablePrefix(iclsId);

		String sql = new StringBuilder(" select img_path from ")
				.append(iclsId).append("_image where img_no = ? and")
				.append(" node_no=?").toString();

		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql,
				new Object[] { imgNo, nodeNo });

		// Only the first matching row is used; null means no image of that number exists on that
		// node.
		if (list != null && list.size() > 0) {
			return (String) list.get(0).get("img_path");
		}
		return null;
	}

	public ImageInfo findBySeq(String iclsId, String batchNo, String imgSeq,
			String[] broCells) {

		assertTablePrefix(iclsId);

		// Always uses an IN list, even for one node, and ends with the img_sequence placeholder.
		String sql = new StringBuilder("SELECT img_no,batch_no,node_no,img_type," +
				"create_time,teller_no,source_type,last_modtime,state,version,img_name," +
				"img_memi,img_size,img_md5,img_path,img_sequence,front_flag,afixx_flag,spares_one FROM ")
				.append(iclsId).append("_image WHERE batch_no=? and node_no in (").append(inMarks(broCells)).append(") ")
				.append(" and img_sequence=?").toString();

		// The img_sequence placeholder comes after the IN list, so imgSeq is joined onto the node
		// numbers before inParams builds the values, with batchNo passed first.
		Object[] params = inParams(batchNo, StringUtils.addStringToArray(broCells, imgSeq));

		List<ImageInfo> list = query(sql, params);

		// Returns the first match, or null when no row has that sequence.
		if (list == null || list.size() == 0) {
			return null;
		}

		return list.get(0);
	}
}
