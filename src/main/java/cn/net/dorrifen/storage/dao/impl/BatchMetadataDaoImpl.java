/*
 * Stores name, alias and value metadata for batches in per-image-type tables named
 * <imgType>_batch_metadata. The image type is validated with checkImgType before it is
 * concatenated into SQL, and every other value is bound. Writes go through excute or
 * jdbcTemplate.update. Reads go through query(), which logs the SQL and maps rows with
 * BatchMetadataRowMapper. Lookups and bulk deletes over several nodes use the inherited
 * inMarks/inParams pair, so the placeholder count matches the node array.
 */
package cn.net.dorrifen.storage.dao.impl;

import cn.net.dorrifen.domain.BatchMetadata;
import cn.net.dorrifen.init.StaticConfigParameter;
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

@Repository
public class BatchMetadataDaoImpl extends JdbcGenericDao<String, BatchMetadata> {

    /**
     * Letters, digits, _, $ and # only, because the value becomes part of a table name that cannot
     * be bound.
     */
    private static final Pattern IMG_TYPE_PATTERN = Pattern.compile("[A-Za-z0-9_$#]+");

    /**
     * Returns the type unchanged for inline use; null is not rejected here.
     */
    private static String checkImgType(String imgType) {
        if (imgType != null && !IMG_TYPE_PATTERN.matcher(imgType).matches()) {
            throw new IllegalArgumentException("影像类型无效！");
        }
        return imgType;
    }

    /**
     * Reads the six columns that findByBatchNo selects; iclsId stays unset on mapped objects.
     */
    private class BatchMetadataRowMapper implements RowMapper<BatchMetadata> {
        @Override
        public BatchMetadata mapRow(ResultSet rs, int rowNum) throws SQLException {
            BatchMetadata batchMetadata = new BatchMetadata();
            batchMetadata.setId(rs.getString("id"));
            batchMetadata.setBatchNo(rs.getString("batch_no"));
            batchMetadata.setNodeNo(rs.getString("node_no"));
            batchMetadata.setMetaName(rs.getString("meta_name"));
            batchMetadata.setMetaAlias(rs.getString("meta_alias"));
            batchMetadata.setMetaValue(rs.getString("meta_value"));
            return batchMetadata;
        }
    }

    /**
     * Batch number and image type must have text. The id comes from the entity, not from this
     * method, and the six bind indexes follow the column list order.
     */
    public void save(final BatchMetadata entity) {
        String batchNo = entity.getBatchNo();
        String iclsId = entity.getIclsId();
        AssertUtil.hasText(batchNo, "批次号无效！");
        AssertUtil.hasText(iclsId, "影像类型无效！");
        String sql = new StringBuilder("INSERT INTO ").append(checkImgType(entity.getIclsId()))
                .append("_batch_metadata(id,batch_no,meta_name,meta_alias,meta_value,node_no) VALUES(?,?,?,?,?,?)")
                .toString();
        log.info(sql);
        jdbcTemplate.update(sql, new PreparedStatementSetter() {
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setString(1, entity.getId());
                ps.setString(2, entity.getBatchNo());
                ps.setString(3, entity.getMetaName());
                ps.setString(4, entity.getMetaAlias());
                ps.setString(5, entity.getMetaValue());
                ps.setString(6, entity.getNodeNo());
            }
        });
    }

    /**
     * Logs the statement at info level, then runs it as a parameterised update; update, delete and
     * deleteByBatchNo all go through here.
     */
    public void excute(String sql, Object... params) {
        log.info(sql);
        jdbcTemplate.update(sql, params);
    }

    /**
     * 更新一条批次元数据信息
     * @param batchMeta
     */
    public void update(BatchMetadata batchMeta) {
        String batchNo = batchMeta.getBatchNo();
        String iclsId = batchMeta.getIclsId();
        AssertUtil.hasText(batchNo, "批次号无效！");
        AssertUtil.hasText(iclsId, "影像类型无效！");
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE ");
        sb.append(checkImgType(iclsId) + "_batch_metadata SET ");
        sb.append(" meta_name = ? ");
        sb.append(", meta_alias = ? ");
        sb.append(", meta_value = ? ");
        sb.append(" where id = ? ");
        sb.append(" and node_no = ? ");
        String sql = sb.toString();
        excute(sql, batchMeta.getMetaName(), batchMeta.getMetaAlias(), batchMeta.getMetaValue(),
                batchMeta.getId(), StaticConfigParameter.nodeID);
    }

    /**
     * 删除一条批次元数据信息
     * @param batchMeta
     */
    public void delete(final BatchMetadata batchMeta) {
        // Unlike update, the node number bound here is the entity's own node_no.
        String batchNo = batchMeta.getBatchNo();
        String iclsId = batchMeta.getIclsId();
        AssertUtil.hasText(batchNo, "批次号无效！");
        AssertUtil.hasText(iclsId, "影像类型无效！");
        String sql = new StringBuffer(" delete from ").append(
                checkImgType(iclsId) + "_batch_metadata where id = ? and node_no = ? ").toString();
        excute(sql, batchMeta.getId(), batchMeta.getNodeNo());
    }

    /**
     * 依据批次号删除元数据信息
     * @param batchNo
     * @param iclsId
     * @param broCells
     */
    public void deleteByBatchNo(String batchNo, String iclsId, String[] broCells) {
        // Removes every metadata row of the batch on the given nodes, e.g. nodes [n1,n2] are bound
        // as [batchNo,n1,n2].
        AssertUtil.hasText(batchNo, "批次号无效！");
        AssertUtil.hasText(iclsId, "影像类型无效！");
        String SQL = new StringBuffer("DELETE FROM ").append(checkImgType(iclsId))
                .append("_batch_metadata where batch_no = ? and node_no in (").append(inMarks(broCells)).append(") ").toString();
        excute(SQL, inParams(batchNo, broCells));
    }

    /**
     * Logs each statement before running it; Spring returns an empty list when nothing matches.
     */
    public List<BatchMetadata> query(final String sql, final Object... params) {
        log.info(sql);
        return jdbcTemplate.query(sql, params, new BatchMetadataRowMapper());

    }

    /**
     * @param broCells
     *            节点编号
     * @param clsName
     *            影像类型
     * @param batchNo
     *            批次号
     * @return 批次元数据列表
     */
    public List<BatchMetadata> findByBatchNo(String clsName, String[] broCells, String batchNo) {
        // No text assertions here. A single node is matched with "=" and any other count with an
        // IN list, and all matching rows are returned, not only the first.
        String sql = null;
        Object[] params = null;
        if (broCells.length == 1) {
            sql = new StringBuilder(
                    "SELECT id,batch_no,node_no,meta_name,meta_alias,meta_value FROM ")
                    .append(checkImgType(clsName)).append("_batch_metadata WHERE batch_no=? and")
                    .append(" node_no = ? ").toString();
            params = new Object[] {batchNo, broCells[0]};
        } else {
            sql = new StringBuilder(
                    "SELECT id,batch_no,node_no,meta_name,meta_alias,meta_value FROM ")
                    .append(checkImgType(clsName)).append("_batch_metadata WHERE batch_no=? and")
                    .append(" node_no in (").append(inMarks(broCells)).append(") ").toString();
            params = inParams(batchNo, broCells);
        }
        return query(sql, params);
    }

}
