/*
 * Exercises the sync jobs against the one started node. childBatch stores a batch of child node
 * N2, with one image file and metadata, in this node's database; the migrate tools then send it
 * through a SinoImageClient of this same node, so it holds both the child's row and the parent's
 * row, and syncState reads either by node number. Other tests cover cleaning of old synced
 * batches, storing through the node's SOAP data service when the node has no database, trigger
 * time windows, stopping queue tasks that cannot start, reads and deletes across the nodes of a
 * cell, and replacing and deleting triggers.
 */
package cn.net.dorrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.BatchMetadata;
import cn.net.dorrifen.domain.ImageInfo;
import cn.net.dorrifen.domain.ImageMetadata;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.quartz.scheduler.SimpleSchedulerCenter;
import cn.net.dorrifen.quartz.task.SimpleTrigger;
import cn.net.dorrifen.quartz.task.ThreadTask;
import cn.net.dorrifen.quartz.task.taskthreadimp.BatchCleanerQueue_Thread;
import cn.net.dorrifen.quartz.task.taskthreadimp.BatchCleanerThread;
import cn.net.dorrifen.quartz.task.taskthreadimp.BatchReMigrateQueue_Thread;
import cn.net.dorrifen.quartz.task.taskthreadimp.BatchReMigrateTool;
import cn.net.dorrifen.quartz.task.taskthreadimp.MigrateBatchTool;
import cn.net.dorrifen.quartz.task.taskthreadimp.MigrateBatchsQueue_Thread;
import cn.net.dorrifen.remoting.service.IWSService;
import cn.net.dorrifen.service.impl.BatchDaoProxy;
import cn.net.dorrifen.service.impl.NativeBatchDaoProxy;
import cn.net.dorrifen.storage.dao.impl.BatchDaoImpl;
import cn.net.dorrifen.util.BatchNoUtil;
import cn.net.dorrifen.util.DateUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Sync to a parent node: the node under test plays the parent, and a row of child node N2 in its
 * database plays the child's batch; the remote-database path goes through the node's own SOAP
 * data service published on loopback.
 */
public class SyncJobsTest extends NodeTestSupport {

	private JdbcTemplate jdbc() {
		return applicationContext.getBean(JdbcTemplate.class);
	}

	/** A stored batch of node N2 with one image file, created at createTime. */
	private BatchInfo childBatch(String createTime, String syncState) throws Exception {
		BatchInfo batch = new BatchInfo("TEST");
		batch.setBatchNo(BatchNoUtil.generateBatchNo("WD222", "No002", "TEST"));
		batch.setNodeNo("N2");
		batch.setTellerNo("No002");
		batch.setSourceType("0");
		batch.setCreateTime(createTime);
		batch.setSyncState(syncState);
		// Files sit under HOME/N2/<batchNo>, each image named after its number, so the cleaner
		// test can check that the folder goes away.
		File folder = new File(HOME, "N2/" + batch.getBatchNo());
		folder.mkdirs();
		String imgNo = cn.net.dorrifen.util.DigitUtils.uuid();
		File file = new File(folder, imgNo);
		Files.write(file.toPath(), "image".getBytes(StandardCharsets.UTF_8));
		batch.setBatchPath(folder.getPath());
		ImageInfo image = new ImageInfo();
		image.setImgNo(imgNo);
		image.setIclsId("TEST");
		image.setImgName("a.png");
		image.setImgPath(file.getPath());
		image.setImgSize(String.valueOf(file.length()));
		image.setImgSequence("0001");
		ImageMetadata imageMeta = new ImageMetadata();
		imageMeta.setMetaName("page");
		imageMeta.setMetaValue("1");
		image.getMetas().add(imageMeta);
		batch.getImages().add(image);
		BatchMetadata meta = new BatchMetadata();
		meta.setMetaName("account");
		meta.setMetaValue("6222");
		batch.getMetas().add(meta);
		batch.setImgAmount(1);
		// Stored through NativeBatchDaoProxy straight into this node's tables as a row of N2, with
		// its batch and image metadata.
		applicationContext.getBean(NativeBatchDaoProxy.class).insertBatch(batch);
		// Cleared only in the returned object after storing, the empty number a client sends for a
		// new image; the stored row keeps its number.
		image.setImgNo("");
		return batch;
	}

	private String syncState(BatchInfo batch, String node) {
		List<String> states = jdbc().queryForList("select sync_state from TEST_BATCH where batch_no = ? and node_no = ?",
				String.class, batch.getBatchNo(), node);
		// null when that node has no row, which shows the batch was deleted or never reached the
		// parent.
		return states.isEmpty() ? null : states.get(0);
	}

	@Test
	public void migrationSendsTheBatchToTheParentAndMarksItSynced() throws Exception {
		BatchInfo batch = childBatch(DateUtils.getCurrentDateTime(), "0");
		// The empty key suits TEST, a class without key; afterwards N2's row is marked 1 and N1,
		// the parent, holds the batch with its one image.
		MigrateBatchTool.migrate(batch, "", client());
		assertEquals("1", syncState(batch, "N2"));
		assertNotNull(syncState(batch, "N1"));
		assertEquals(Integer.valueOf(1), jdbc().queryForObject(
				"select count(*) from TEST_IMAGE where batch_no = ? and node_no = 'N1'", Integer.class, batch.getBatchNo()));
	}

	@Test
	public void failedMigrationMarksTheBatchWithSyncError() throws Exception {
		BatchInfo batch = childBatch(DateUtils.getCurrentDateTime(), "0");
		// Pointing the image at a file that does not exist makes the send fail: N2 is marked 2 and
		// nothing is stored for N1.
		batch.getImages().get(0).setImgPath(new File(HOME, "missing").getPath());
		MigrateBatchTool.migrate(batch, "", client());
		assertEquals("2", syncState(batch, "N2"));
		assertEquals(null, syncState(batch, "N1"));
	}

	@Test
	public void remigrationOfAKeylessClassSendsTheFailedBatch() throws Exception {
		// A batch in error state 2 goes through the re-migrate tool and ends marked 1.
		BatchInfo batch = childBatch(DateUtils.getCurrentDateTime(), "2");
		BatchReMigrateTool.migrate(batch, "", client());
		assertEquals("1", syncState(batch, "N2"));
		assertNotNull(syncState(batch, "N1"));
	}

	@Test
	public void retryOnTheSameClientFindsABatchTheParentAlreadyHolds() throws Exception {
		BatchInfo batch = childBatch(DateUtils.getCurrentDateTime(), "0");
		MigrateBatchTool.migrate(batch, "", client());
		// After a successful send N2 is set back to 2 to force a retry; the parent already holds
		// the batch, and the retry must still end at 1.
		jdbc().update("update TEST_BATCH set sync_state = '2' where batch_no = ? and node_no = 'N2'", batch.getBatchNo());
		BatchReMigrateTool.migrate(batch, "", client());
		assertEquals("1", syncState(batch, "N2"));
	}

	@Test
	public void cleaningRemovesOnlySyncedBatchesOlderThanTheDays() throws Exception {
		// Three N2 batches: old synced, old unsynced, new synced; with a day count of 1, only the
		// old synced one is due.
		BatchInfo oldSynced = childBatch("20200101000000", "1");
		BatchInfo oldUnsynced = childBatch("20200101000000", "0");
		BatchInfo newSynced = childBatch(DateUtils.getCurrentDateTime(), "1");
		List<BatchInfo> due = applicationContext.getBean(BatchDaoImpl.class).queryBachsBeCleaned("N2", "TEST", "1", 100);
		assertEquals(1, due.size());
		assertEquals(oldSynced.getBatchNo(), due.get(0).getBatchNo());
		// run() is called on the test thread; it removes the row and the folder and leaves the
		// other two batches untouched.
		new BatchCleanerThread(due.get(0)).run();
		assertEquals(null, syncState(oldSynced, "N2"));
		assertFalse(new File(oldSynced.getBatchPath()).exists());
		assertEquals("0", syncState(oldUnsynced, "N2"));
		assertEquals("1", syncState(newSynced, "N2"));
	}

	@Test
	public void nodeWithoutDatabaseKeepsItsRowsInTheParentsThroughSoap() throws Exception {
		// Publishes this node's wsService as the data service at the address the database-less
		// node calls on its parent, here the node itself on port 19080.
		JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
		factory.setServiceClass(IWSService.class);
		factory.setServiceBean(applicationContext.getBean("wsService"));
		factory.setAddress("http://" + LOCAL_IP + ":19080/sinoimage-cache/wsservice/dataservice");
		org.apache.cxf.endpoint.Server parent = factory.create();
		Map<String, String> node = StaticConfigParameter.getCurrentNodeInfo();
		// NODEDB 0 and parent N1 make BatchDaoProxy write through SOAP; the shared node map is
		// restored and the endpoint destroyed in finally, so later tests see a node with its own
		// database again.
		node.put("NODEDB", "0");
		node.put("NODEFID", "N1");
		try {
			BatchInfo batch = new BatchInfo("TEST");
			batch.setBatchNo(BatchNoUtil.generateBatchNo("WD222", "No003", "TEST"));
			batch.setNodeNo("N1");
			batch.setCreateTime(DateUtils.getCurrentDateTime());
			BatchDaoProxy proxy = applicationContext.getBean(BatchDaoProxy.class);
			proxy.insertBatch(batch);
			assertEquals(batch.getBatchNo(), proxy.findBatchIndexByNo("TEST", batch.getBatchNo()).getBatchNo());
			assertTrue(proxy.selectTablesCreated("TEST").contains("TEST_IMAGE"));
		} finally {
			node.put("NODEDB", "1");
			node.put("NODEFID", "");
			parent.destroy();
		}
	}

	@Test
	public void triggerRunsOnlyInsideItsWindow() {
		Calendar now = Calendar.getInstance();
		// Current time as minutes of the day, 0 to 1439.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		SimpleTrigger open = new SimpleTrigger();
		// Starts a minute ago, clamped at 00:00, and lasts 10 minutes, so now is inside.
		open.setStartTime(Math.max(minute - 1, 0) / 60, Math.max(minute - 1, 0) % 60);
		open.setDurationTime(10);
		assertTrue(open.isRunTime());
		SimpleTrigger ended = new SimpleTrigger();
		// Two hours ahead, wrapped modulo 1440, for 30 minutes: now is outside.
		ended.setStartTime((minute + 120) % 1440 / 60, (minute + 120) % 1440 % 60);
		ended.setDurationTime(30);
		assertFalse(ended.isRunTime());
		SimpleTrigger overMidnight = new SimpleTrigger();
		// Starts two minutes ahead and lasts 1439 minutes, so it runs past midnight back round to
		// now; at 10:00 it starts 10:02 and ends 10:01 the next day.
		overMidnight.setStartTime((minute + 2) % 1440 / 60, (minute + 2) % 1440 % 60);
		overMidnight.setDurationTime(1439);
		assertTrue(overMidnight.isRunTime());
		SimpleTrigger none = new SimpleTrigger();
		none.setStartTime((minute + 60) % 1440 / 60, (minute + 60) % 1440 % 60);
		// A zero-minute window starting an hour ahead is closed.
		none.setDurationTime(0);
		assertFalse(none.isRunTime());
	}

	/**
	 * The timeout fails a task that hangs: with class NOPE none of the three queue tasks can
	 * start, yet each run returns and stopTask answers true.
	 */
	@Test(timeout = 60000)
	public void queueTasksThatCannotStartStillStop() {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("ICLSID", "NOPE");
		parameters.put("RUNTYPE", "1");
		parameters.put("RUNPARAMTERS", "1");
		parameters.put("TASKCONCURRENT", "1");
		parameters.put("QUEUELENGTH", "1");
		for (ThreadTask task : new ThreadTask[] { new MigrateBatchsQueue_Thread(), new BatchReMigrateQueue_Thread(),
				new BatchCleanerQueue_Thread() }) {
			task.setParameters(parameters);
			task.run();
			assertTrue(task.stopTask());
		}
	}

	@Test
	public void nodesOfOneCellReadAndDeleteEachOthersBatches() throws Exception {
		BatchInfo batch = childBatch(DateUtils.getCurrentDateTime(), "0");
		// Naming both N1 and N2 as the cell lets this node read N2's batch with batch and image
		// metadata, find its image by sequence, and delete it with its metadata rows.
		String[] cell = { "N1", "N2" };
		NativeBatchDaoProxy dao = applicationContext.getBean(NativeBatchDaoProxy.class);
		BatchInfo found = dao.queryBatchByNo("TEST", batch.getBatchNo(), cell);
		assertEquals("6222", found.getMetas().get(0).getMetaValue());
		assertEquals("1", found.getImages().get(0).getMetas().get(0).getMetaValue());
		assertNotNull(dao.queryImageBySeq("TEST", batch.getBatchNo(), "0001", false, cell));
		dao.deleteBatchByNo("TEST", batch.getBatchNo(), cell);
		assertNull(syncState(batch, "N2"));
		assertEquals(Integer.valueOf(0), jdbc().queryForObject("select count(*) from TEST_BATCH_METADATA where batch_no = ?",
				Integer.class, batch.getBatchNo()));
	}

	@Test
	public void schedulerCenterReplacesAndDeletesTriggers() {
		SimpleTrigger first = new SimpleTrigger();
		// Updating a name stops the trigger it replaces and stores the new one in scheduleMap;
		// deleting stops that one and removes the entry.
		SimpleSchedulerCenter.addShceduler("T-test", first);
		SimpleTrigger second = new SimpleTrigger();
		SimpleSchedulerCenter.updateOneScheduler("T-test", second);
		assertTrue(first.isStopTrigger());
		assertTrue(SimpleSchedulerCenter.scheduleMap.get("T-test") == second);
		SimpleSchedulerCenter.deleteOneScheduler("T-test");
		assertTrue(second.isStopTrigger());
		assertFalse(SimpleSchedulerCenter.scheduleMap.containsKey("T-test"));
	}
}
