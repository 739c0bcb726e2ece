/*
 * Reads and writes image metadata entries, each a name, alias and value tied to an image number
 * and node, kept in one table per image type named iclsId plus _image_metadata, for example
 * A01_image_metadata. The type passes assertTablePrefix before any such name is built, and row
 * values are bound as parameters through jdbcTemplate or the excute helper. save inserts one
 * entry, update and delete address a single entry by id and node, deleteByimgNo clears an image's
 * entries on one node, and findByImgNo reads them through ImageMetadataRowMapper.
 */
package cn.net.dorrifen.storage.dao.impl;

import cn.net.dorrifen.domain.ImageMetadata;
import cn.net.dorrifen.storage.dao.JdbcGenericDao;
import cn.net.dorrifen.util.AssertUtil;
import cn.net.dorrifen.util.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/** 
 * 影像元数据操作数据接口. 
 */
@Repository
public class ImageMetadataDaoImpl extends JdbcGenericDao<String, ImageMetadata> {

	/**
	 * Maps the six selected columns by name; it does not set iclsId, and update and delete need a
	 * type that passes assertTablePrefix.
	 */
	private class ImageMetadataRowMapper implements RowMapper<ImageMetadata> {

		@Override
		public ImageMetadata mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			ImageMetadata imageMetadata = new ImageMetadata();
			imageMetadata.setId(rs.getString("id"));					//主键
			imageMetadata.setNodeNo(rs.getString("node_no"));			//节点号
			imageMetadata.setImgNo(rs.getString("img_no"));				//影像编号
			imageMetadata.setMetaName(rs.getString("meta_name"));		//元数据名称
			imageMetadata.setMetaAlias(rs.getString("meta_alias"));		//元数据别名
			imageMetadata.setMetaValue(rs.getString("meta_value"));		//元数据值
			return imageMetadata;
		}
	}


	/**
	 * Same rule as for image tables: one or more letters, digits, underscores, dollar signs or
	 * hash signs.
	 */
	private static final Pattern TABLE_PREFIX = Pattern.compile("[\\p{L}\\p{N}_$#]+");

	/**
	 * Throws IllegalArgumentException for null or a non-matching type before any table name is
	 * formed.
	 */
	private static void assertTablePrefix(String iclsId) {
		if (iclsId == null || !TABLE_PREFIX.matcher(iclsId).matches()) {
			throw new IllegalArgumentException("影像类型无效！");
		}
	}

	public void save(final ImageMetadata entity) {

		assertTablePrefix(entity.getIclsId());

		// The six setters below follow this column list, with node_no bound last.
		String sql = new StringBuilder("INSERT INTO ").append(entity.getIclsId())
				.append("_image_metadata").append(" (id,img_no,meta_name,meta_alias,meta_value,node_no) VALUES(?,?,?,?,?,?)")
				.toString();

		log.info(sql);
		jdbcTemplate.update(sql,  new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {

				ps.setString(1, entity.getId());					//主键
				ps.setString(2, entity.getImgNo());				//影像编号
				ps.setString(3, entity.getMetaName());				//元数据名称
				ps.setString(4, entity.getMetaAlias());			//元数据别名
				ps.setString(5, entity.getMetaValue());			//元数据值
				ps.setString(6, entity.getNodeNo());				//节点编号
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

	/**
	 * Removes every entry of the image on the given node, however many there are.
	 */
	public void deleteByimgNo(String imgNo, String iclsId, String nodeNo) {

		AssertUtil.hasText(imgNo, "影像编号无效！");
		AssertUtil.hasText(iclsId, "影像类型无效！");
		assertTablePrefix(iclsId);

		String SQL = new StringBuffer("DELETE FROM ").append(iclsId)
				.append("_image_metadata where img_no = ? and node_no = ?").toString();
		excute(SQL, imgNo, nodeNo);
	}

	public void update(ImageMetadata imageMeta) {

		String imgNo = imageMeta.getImgNo();
		String iclsId = imageMeta.getIclsId();

		// imgNo must have text even though the statement matches the entry by id and node_no.
		AssertUtil.hasText(imgNo, "影像编号无效！");
		AssertUtil.hasText(iclsId, "影像类型无效！");
		assertTablePrefix(iclsId);

		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE ");
		sb.append(new StringBuilder(iclsId).append("_image_metadata SET ").toString());
		sb.append(" meta_name = ? ");
		sb.append(", meta_alias = ? ");
		sb.append(", meta_value = ? ");
		sb.append(" where id = ? ");
		sb.append(" and node_no = ? ");

		final String sql = sb.toString();

		// Values are passed in placeholder order: the three SET columns, then id and node_no.
		excute(sql, imageMeta.getMetaName(), imageMeta.getMetaAlias(), 
				imageMeta.getMetaValue(), imageMeta.getId(), imageMeta.getNodeNo());

	}

	public void delete(ImageMetadata imageMeta) {

		String imgNo = imageMeta.getImgNo();
		String iclsId = imageMeta.getIclsId();

		AssertUtil.hasText(imgNo, "影像编号无效！");
		AssertUtil.hasText(iclsId, "影像类型无效！");
		assertTablePrefix(iclsId);

		String sql = new StringBuffer("DELETE FROM ").append(iclsId)
				.append("_image_metadata where id = ? and node_no = ?")
				.toString();

		// Removes the one entry with this id on its node; imgNo is only checked above, not
		// matched.
		excute(sql, imageMeta.getId(), imageMeta.getNodeNo());

	}

	public List<ImageMetadata> query(String sql, Object... params) {

		return jdbcTemplate.query(sql, params, new ImageMetadataRowMapper());
	}

	public List<ImageMetadata> findByImgNo(String imgType, String[] broCells,
			String imgNo) {

		assertTablePrefix(imgType);

		Object[] params = null;
		String sql = null;

		// One node compares node_no directly; several use an IN list from inMarks, with imgNo
		// given first to fill the img_no placeholder.
		if (broCells.length == 1) {
			sql = new StringBuilder("SELECT id,node_no,img_no,meta_name," +
					"meta_alias,meta_value FROM ")
					.append(imgType).append("_image_metadata WHERE img_no=? and node_no =?")
					.toString();

			params = new Object[] { imgNo, broCells[0] };
		} else {
			sql = new StringBuilder("SELECT id,node_no,img_no,meta_name," +
					"meta_alias,meta_value FROM ")
					.append(imgType).append("_image_metadata WHERE img_no=? and node_no in (").append(inMarks(broCells)).append(")")
					.toString();
			params = inParams(imgNo, broCells);
		}

		// Returns an empty list when no entry matches.
		return query(sql, params);
	}
}
