/*
 * Reads and writes batch records in per-image-type tables named <imgType>_batch. Each method
 * validates the image type with checkImgType before concatenating it into SQL, and binds every
 * other value through the inherited JdbcTemplate. findByNo, search and queryBachsBeCleaned build a
 * SELECT and run it through query(), which maps rows with BatchRowMapper. delete runs through
 * excute, while save, update and batchCount call jdbcTemplate directly. Lookups and deletes across
 * several nodes rely on the inherited inMarks/inParams pair to keep placeholders and arguments
 * aligned.
 */
package cn.net.dorrifen.storage.dao.impl;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.storage.dao.JdbcGenericDao;
import cn.net.dorrifen.util.AssertUtil;
import cn.net.dorrifen.util.CountMethodUtil;
import cn.net.dorrifen.util.MsgConstant;
import cn.net.dorrifen.util.SqlUtils;
import cn.net.dorrifen.util.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

@Repository
public class BatchDaoImpl extends JdbcGenericDao<String, BatchInfo> {

    /**
     * Image types become part of a table name, which a JDBC placeholder cannot stand for, so only
     * letters, digits, _, $ and # are accepted; an empty string fails to match because at least
     * one character is required.
     */
    private static final Pattern IMG_TYPE_PATTERN = Pattern.compile("[A-Za-z0-9_$#]+");

    /**
     * Returns its argument unchanged so it can be used inline while building SQL; null passes
     * through without an exception, so callers that need a value assert hasText first.
     */
    private static String checkImgType(String imgType) {
        if (imgType != null && !IMG_TYPE_PATTERN.matcher(imgType).matches()) {
            throw new IllegalArgumentException("影像类型无效！");
        }
        return imgType;
    }

    /**
     * Maps one row of a <type>_batch SELECT to a BatchInfo. The row must carry every column read
     * here, and the img_type column fills iclsId. query() accepts any SQL, so callers passing
     * their own must select these columns too.
     */
    private class BatchRowMapper implements RowMapper<BatchInfo> {
        @Override
        public BatchInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
            BatchInfo batch = new BatchInfo();
            batch.setBatchNo(rs.getString("batch_no"));
            batch.setNodeNo(rs.getString("node_no"));
            batch.setSourceType(rs.getString("source_type"));
            batch.setIclsId(rs.getString("img_type"));
            batch.setTellerNo(rs.getString("teller_no"));
            // 批次创建时间
            batch.setCreateTime(rs.getString("create_time"));
            batch.setLastModTime(rs.getString("last_modtime"));
            batch.setSourceIp(rs.getString("source_ip"));
            batch.setState(rs.getString("state"));
            batch.setSyncState(rs.getString("sync_state"));
            batch.setSyncType(rs.getString("sync_type"));
            batch.setSyncTime(rs.getString("sync_time"));
            batch.setSyncTotalTime(rs.getString("sync_total_time"));
            // JDBC getInt returns 0 when img_amount is SQL NULL.
            batch.setImgAmount(rs.getInt("img_amount"));
            batch.setSerialNumber(rs.getString("serial_number"));
            batch.setSourceType(rs.getString("source_type"));
            batch.setBatchPath(rs.getString("batch_folder"));
            return batch;
        }
    }

    /**
     * The image type is used twice: validated into the table name and bound as the img_type value
     * at index 5. The column list and the 17 bind indexes below must stay in the same order.
     */
    public void save(final BatchInfo entity) {
        String sql = new StringBuilder("INSERT INTO ").append(checkImgType(entity.getIclsId()))
                .append("_batch")
                .append("(batch_folder,batch_no,node_no,source_type,img_type,teller_no,create_time,last_modtime,source_ip,state,")
                .append("sync_state,sync_type,sync_time,sync_total_time,img_amount,serial_number,spares_one)")
                .append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)").toString();
        log.info(sql);
        jdbcTemplate.update(sql, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setString(1, entity.getBatchPath());
                ps.setString(2, entity.getBatchNo());
                ps.setString(3, entity.getNodeNo());
                ps.setString(4, entity.getSourceType());
                ps.setString(5, entity.getIclsId());
                ps.setString(6, entity.getTellerNo());
                ps.setString(7, entity.getCreateTime());
                ps.setString(8, entity.getLastModTime());
                ps.setString(9, entity.getSourceIp());
                ps.setString(10, entity.getState());
                ps.setString(11, entity.getSyncState());
                ps.setString(12, entity.getSyncType());
                ps.setString(13, entity.getSyncTime());
                ps.setString(14, entity.getSyncTotalTime());
                ps.setInt(15, entity.getImgAmount());
                ps.setString(16, entity.getSerialNumber());
                ps.setString(17, entity.getSpareOne());

            }
        });
        // Reached only after the insert returns; if jdbcTemplate.update throws, nothing is
        // counted.
        CountMethodUtil.count(MsgConstant.ADD_METHOD_COUNT);
        log.debug("添加一条批次信息，记录一次");
    }

    /**
     * 批次信息删除
     * @param imageType
     * @param batchNo
     * @param broCells
     */
    public void delete(String imageType, String batchNo, String[] broCells) {
        // Both values are asserted before the SQL is built. For example, batchNo B and nodes
        // [n1,n2] give "batch_no = ? and node_no in (?,?)" bound with [B,n1,n2].
        AssertUtil.hasText(batchNo, "批次号无效！");
        AssertUtil.hasText(imageType, "影像类型无效！");
        String SQL = new StringBuffer("DELETE FROM ").append(checkImgType(imageType))
                .append("_batch where batch_no = ? and node_no in (").append(inMarks(broCells)).append(")").toString();
        excute(SQL, inParams(batchNo, broCells));
        CountMethodUtil.count(MsgConstant.DEL_METHOD_COUNT);
        log.debug("删除一条批次信息，记录一次");
    }

    /**
     * Builds the SET list from the entity with one SqlUtils.genSql fragment per column, then
     * always ends it with img_type = ? as the last assignment. Rows are matched by batch number
     * and the entity's own node number.
     */
    public void update(BatchInfo batchInfo) {
        String batchNo = batchInfo.getBatchNo();
        String iclsId = batchInfo.getIclsId();
        AssertUtil.hasText(batchNo, "批次号无效！");
        AssertUtil.hasText(iclsId, "影像类型无效！");
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE ");
        sb.append(checkImgType(iclsId) + "_batch ");
        sb.append(" SET ");
        sb.append(SqlUtils.genSql(batchInfo.getBatchPath(), "batch_folder"));
        sb.append(SqlUtils.genSql(batchInfo.getCreateTime(), "create_time"));
        // The int amount is turned into text for genSql, so an amount of zero is passed as "0".
        sb.append(SqlUtils.genSql(String.valueOf(batchInfo.getImgAmount()), "img_amount"));
        sb.append(SqlUtils.genSql(batchInfo.getLastModTime(), "last_modtime"));
        sb.append(SqlUtils.genSql(batchInfo.getNodeNo(), "node_no"));
        sb.append(SqlUtils.genSql(batchInfo.getSerialNumber(), "serial_number"));
        sb.append(SqlUtils.genSql(batchInfo.getSourceIp(), "source_ip"));
        sb.append(SqlUtils.genSql(batchInfo.getSourceType(), "source_type"));
        sb.append(SqlUtils.genSql(batchInfo.getSpareOne(), "spares_one"));
        sb.append(SqlUtils.genSql(batchInfo.getState(), "state"));
        sb.append(SqlUtils.genSql(batchInfo.getSyncType(), "sync_type"));
        sb.append(SqlUtils.genSql(batchInfo.getSyncState(), "sync_state"));
        sb.append(SqlUtils.genSql(batchInfo.getSyncTime(), "sync_time"));
        sb.append(SqlUtils.genSql(batchInfo.getSyncTotalTime(), "sync_total_time"));
        sb.append(SqlUtils.genSql(batchInfo.getTellerNo(), "teller_no"));
        sb.append(" img_type = ?");
        sb.append(" where batch_no = ? and node_no=?");
        String SQL = sb.toString();
        log.debug(SQL);
        // Bind order follows the three placeholders: img_type, then batch_no, then node_no.
        jdbcTemplate.update(SQL, iclsId, batchNo, batchInfo.getNodeNo());
        log.debug("更新结束。");
    }

    /**
     * Used by delete: logs the statement at info level and runs it as a parameterised update.
     */
    public void excute(String sql, Object... params) {
        log.info(sql);
        jdbcTemplate.update(sql, params);
    }

    /**
     * Spring returns the mapped rows as a list, empty when nothing matches; a new BatchRowMapper
     * is made for each call.
     */
    public List<BatchInfo> query(final String sql, final Object... params) {
        return jdbcTemplate.query(sql, params, new BatchRowMapper());
    }

    /**
     * 依据批次号查询批次信息
     * @param imgType
     *            影像类型
     * @param broCells
     *            节点
     * @param batchNo
     *            批次号
     * @return
     */
    public BatchInfo findByNo(String imgType, String[] broCells, String batchNo) {
        AssertUtil.hasText(imgType);
        AssertUtil.hasText(batchNo);
        String sql = null;
        Object[] params = null;
        // A single node uses "=" and binds [batchNo, node]; any other node count builds an IN list
        // from broCells.
        if (broCells.length == 1) {
            sql = new StringBuilder(
                    "SELECT batch_no,node_no,source_type,img_type,teller_no,create_time,last_modtime,source_ip,state,sync_state,sync_type,sync_time,sync_total_time,img_amount,serial_number,spares_one,batch_folder FROM ")
                    .append(checkImgType(imgType)).append("_batch WHERE batch_no=? and node_no=?").toString();
            params = new Object[] {batchNo, broCells[0]};
        } else {
            sql = new StringBuilder(
                    "SELECT batch_no,node_no,source_type,img_type,teller_no,create_time,last_modtime,source_ip,state,sync_state,sync_type,sync_time,sync_total_time,img_amount,serial_number,spares_one,batch_folder FROM ")
                    .append(checkImgType(imgType)).append("_batch WHERE batch_no=? and node_no in(").append(inMarks(broCells)).append(")")
                    .toString();
            params = inParams(batchNo, broCells);
        }

        List<BatchInfo> list = query(sql, params);
        // When several nodes hold the batch number, only the first returned row is used; no match
        // gives null.
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * 批次个数统计
     * @param nodeId  节点ID
     * @param iclsId  类型
     * @return 
     */
    public String batchCount(String nodeId, String iclsId) {
        AssertUtil.hasText(nodeId);
        AssertUtil.hasText(iclsId);
        // The return value is ignored; the call only rejects an invalid type before iclsId is
        // concatenated into the table name.
        checkImgType(iclsId);
        String batchCount = null;
    	// Per node, column 2 counts batches and column 3 sums images. Columns 4 to 6 count rows
    	// whose sync_state is '0', '1' and '2', which the message below labels unsynced, synced
    	// and failed.
    	String sql =  new StringBuilder(
    			"select t.node_no,count(t.node_no) as batch_no,").append("sum(t.img_amount) as img_amount,").append("sum(case when t.sync_state = '0' then 1 else 0 end) as state,")
    			.append("sum(case when t.sync_state = '1' then 1 else 0 end) as sync_state,").append("sum(case when t.sync_state = '2' then 1 else 0 end) as sync_type ")
    			.append("from ").append(iclsId).append("_batch t ").append("where t.node_no = ? and t.img_type = ? ").append("group by t.node_no").toString();  
        Object[] params = {nodeId, iclsId};

        SqlRowSet rs = jdbcTemplate.queryForRowSet(sql, params);
        // Grouping by a single fixed node yields at most one row. SqlRowSet columns are 1-based,
        // so getString(2) is the batch count. With no matching batches there is no row, and a
        // message of zeros is returned instead.
        if (rs.next()) {
            batchCount = new StringBuilder("批次总数 ：").append(rs.getString(2)).append("。上传文件总数 ： ")
                    .append(rs.getString(3)).append("。未同步个数 ：").append(rs.getString(4))
                    .append("。同步成功数 ：").append(rs.getString(5)).append("。同步失败数 ：")
                    .append(rs.getString(6)).toString();
        } else {
            batchCount = "批次总数 ：0。上传文件总数 ： 0。未同步个数 ：0。同步成功数 ：0。同步失败数 ：0";
        }
        return batchCount;
    }

    /**
     * 依据条件查询批次信息
     * @param batchInfo
     * @return
     */
    public List<BatchInfo> search(BatchInfo batchInfo) {
        // Image type and node are required and always filter the rows. Every other field adds a
        // condition only when it has text, and its value is added to params in the same order as
        // its placeholder.
        String imgType = batchInfo.getIclsId();
        String nodeNo = batchInfo.getNodeNo();
        AssertUtil.hasText(imgType, "无效的影像类型！");
        AssertUtil.hasText(nodeNo, "无效的缓存节点编号！");
        String sql = new StringBuilder(
                "SELECT batch_no,node_no,source_type,img_type,teller_no,create_time,last_modtime,source_ip,state,sync_state,sync_type,sync_time,sync_total_time,img_amount,serial_number,spares_one,batch_folder FROM ")
                .append(checkImgType(imgType)).append("_batch where img_type=? and node_no = ? ").toString();
        StringBuffer sb = new StringBuffer(sql);
        List<Object> params = new ArrayList<Object>();
        params.add(imgType);
        params.add(nodeNo);
        if (StringUtils.hasText(batchInfo.getBatchNo())) {
            sb.append(" and batch_no=? ");
            params.add(batchInfo.getBatchNo());
        }
        if (StringUtils.hasText(batchInfo.getCreateTime())) {
            // Time fields match by prefix: a value X is bound as "X%", so a shorter value matches
            // more rows.
            sb.append(" and create_time like ? ");
            params.add(batchInfo.getCreateTime() + "%");
        }
        if (StringUtils.hasText(batchInfo.getLastModTime())) {
            sb.append(" and last_modtime like ? ");
            params.add(batchInfo.getLastModTime() + "%");
        }
        if (StringUtils.hasText(batchInfo.getSyncTime())) {
            sb.append(" and sync_time like ? ");
            params.add(batchInfo.getSyncTime() + "%");
        }
        if (StringUtils.hasText(batchInfo.getSourceType())) {
            sb.append(" and source_type=? ");
            params.add(batchInfo.getSourceType());
        }
        if (StringUtils.hasText(batchInfo.getTellerNo())) {
            sb.append(" and teller_no=? ");
            params.add(batchInfo.getTellerNo());
        }

        if (StringUtils.hasText(batchInfo.getSourceIp())) {
            sb.append(" and source_ip=? ");
            params.add(batchInfo.getSourceIp());
        }
        if (StringUtils.hasText(batchInfo.getState())) {
            sb.append(" and state=? ");
            params.add(batchInfo.getState());
        }
        if (StringUtils.hasText(batchInfo.getSyncState())) {
            sb.append(" and sync_state=? ");
            params.add(batchInfo.getSyncState());
        }
        if (StringUtils.hasText(batchInfo.getSyncType())) {
            sb.append(" and sync_type=? ");
            params.add(batchInfo.getSyncType());
        }
        // Zero means no amount filter; a non-zero int is written into the SQL as a literal rather
        // than bound.
        if (batchInfo.getImgAmount() != 0) {
            sb.append(" and img_amount=").append(batchInfo.getImgAmount());
        }
        return query(sb.toString(), params.toArray());
    }

    /**
     * 查询可清理的批次
     * @param nodeId
     *            节点编号
     * @param imgType
     *            影像类型
     * @param runParam
     *            批次创建后至少经过的天数，为空时不按创建时间过滤
     * @param rowNum
     *            最多返回的批次数
     * @return 批次列表
     */
    public List<BatchInfo> queryBachsBeCleaned(String nodeId, String imgType, String runParam,
            int rowNum) {
        // Selects one node's batches that are source_type '1', or source_type '0' with sync_state
        // '1'. It can also require a minimum age of runParam days, and caps the result at rowNum
        // rows through Oracle's rownum.
        StringBuffer sb = new StringBuffer();
        String selectSql = new StringBuilder(
                "SELECT batch_no,node_no,source_type,img_type,teller_no,create_time,last_modtime,source_ip,state,sync_state,sync_type,sync_time,sync_total_time,img_amount,serial_number,spares_one,batch_folder FROM ")
                .append(checkImgType(imgType)).append("_BATCH").toString();
        // 创建至今的分钟数
        String paramSql = " and ROUND(TO_NUMBER(sysdate-to_date(create_time,'yyyymmddhh24miss'))*24*60)>= ";

        sb.append(selectSql);
        sb.append(" WHERE ")
        .append( "((source_type = '0' and sync_state='1' ) "
                        + " or( source_type = '1'  )) ")
        .append(" and node_no =?");
        // runParam is whole days converted to minutes, e.g. "3" gives 3*24*60 = 4320; a
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        if (runParam != null && !("".equals(runParam))) {
            sb.append(paramSql).append(Integer.parseInt(runParam) * 24 * 60);
        }
        // rownum sits with the other WHERE conditions, so it caps the count without any ordering.
        sb.append(" AND rownum <=").append(rowNum);
        List<BatchInfo> list = new ArrayList<BatchInfo>();
        // Only nodeId is bound; the age threshold and row limit are already literals in the SQL.
        list = this.query(sb.toString(), nodeId);
        return list;
    }

    /**
     * Runs complete SQL strings in one JDBC batch with no parameters; an empty list sends nothing.
     */
    public void excuteDelSql(List<String> sqls) {
        if (sqls.size() > 0) {
            String[] sqlArray = sqls.toArray(new String[sqls.size()]);
            jdbcTemplate.batchUpdate(sqlArray);
        }
    }
}
