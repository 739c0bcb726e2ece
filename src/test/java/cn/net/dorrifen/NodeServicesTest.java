/*
 * Drives one started node in-process through its SOAP service bean, its socket controller and its
 * monitor controller, then checks the effects in the replies, the node's database and the file
 * system. The areas covered are configuration pushes (image class, storage strategy, task, task
 * strategy), the status reports, manual sync that answers a response centre over HTTP, a component
 * package later offered by F009, and the monitor's session-held class and paging. Report answers
 * share one shape, and reply() splits it so tests can read fields of the XML body.
 */
package cn.net.dorrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.net.dorrifen.domain.FileHandler;
import cn.net.dorrifen.init.console.LazySingleton;
import cn.net.dorrifen.remoting.service.IWSService;
import cn.net.dorrifen.transport.common.ValidTools;
import cn.net.dorrifen.transport.server.controller.ISocketController;
import cn.net.dorrifen.web.MonitorController;
import cn.net.dorrifen.web.MonitorService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.ResponseCentre;

/** The SOAP service (configuration pushes, reports, manual sync, component update) and monitor paging. */
public class NodeServicesTest extends NodeTestSupport {

	/**
	 * The service is called as a plain bean, not over HTTP, so each test sees the raw string its
	 * method returns.
	 */
	private IWSService ws() {
		return applicationContext.getBean("wsService", IWSService.class);
	}

	/**
	 * Answers are a status, the separator <<::>> and an XML body; the whole answer is the
	 * assertion message, so a FALSE reply shows its text, and the body's root element is returned
	 * for field checks.
	 */
	private static Element reply(String answer) throws Exception {
		assertTrue(answer, answer.startsWith("SUCCESS<<::>>"));
		return DocumentHelper.parseText(answer.substring("SUCCESS<<::>>".length())).getRootElement();
	}

	@Test
	public void pushedImageClassWithStorageStrategyBecomesUsable() {
		// The image class push only defines PUSH; the node-class push then binds it to node N1,
		// file system FS1 and a storage root under HOME, and only after both does checkImgClass
		// accept PUSH without throwing.
		assertEquals("SUCCESS", ws().imgclass_oper(new String[] { "<ROOT><ICLSID>PUSH</ICLSID><ICLSNAME>p</ICLSNAME>"
				+ "<ICLSSYNCTYPE>0</ICLSSYNCTYPE><ICLSBRKPOINT>5</ICLSBRKPOINT><ICLSZIP>1</ICLSZIP></ROOT>" }));
		assertEquals("SUCCESS", ws().nodeicls(new String[] { "<ROOT><NODEICLSID>N1PUSH</NODEICLSID><NODEID>N1</NODEID>"
				+ "<ICLSID>PUSH</ICLSID><FSID>FS1</FSID><LVROOTPATH>" + HOME + "/storage</LVROOTPATH>"
				+ "<NODEICLSSTATE>1</NODEICLSSTATE><SYNCFNODE></SYNCFNODE></ROOT>" }));
		ValidTools.checkImgClass("PUSH");
		// Four tables are expected, as for TEST (batch, batch metadata, image, image metadata);
		// the underscore is escaped in LIKE because a bare _ matches any one character and would
		// also count names such as PUSHX.
		assertEquals(Integer.valueOf(4), applicationContext.getBean(JdbcTemplate.class)
				.queryForObject("select count(*) from user_tables where table_name like 'PUSH\\_%' escape '\\'", Integer.class));
		// Malformed XML, with ICLSID never closed, must come back as a FALSE<<::>> answer rather
		// than as an exception.
		assertTrue(ws().imgclass_oper(new String[] { "<ROOT><ICLSID>PUSH</ROOT>" }).startsWith("FALSE<<::>>"));

		// element names are read in upper case; a strategy of a task never defined is refused
		assertEquals("SUCCESS", ws().task(new String[] { "<root><taskid>TLOW</taskid><taskclass>a.B</taskclass></root>" }));
		assertEquals("a.B", LazySingleton.loadTaskStrategy.getTaskDesByID("TLOW").get("TASKCLASS"));
		assertTrue(ws().nodeiclstask(new String[] { "<ROOT><NODEICLSTASKID>N1NONE</NODEICLSTASKID>"
				+ "<TASKID>NONE</TASKID><ICLSID>TEST</ICLSID></ROOT>" }).startsWith("FALSE<<::>>"));
	}

	@Test
	public void reportsDescribeNodeCountsAndResources() throws Exception {
		// nodestate takes no arguments and reports the current node, here N1 with run flag 1.
		Element state = reply(ws().nodestate(new String[0]));
		assertEquals("N1", state.elementText("NODEID"));
		assertEquals("1", state.elementText("NODERUN"));

		// The first answer is thrown away; the assertion on the second relies on ADDCOUNT covering
		// only what was added since the previous call, which is nothing.
		ws().batchincrement(new String[0]);
		assertEquals("0", reply(ws().batchincrement(new String[0])).elementText("ADDCOUNT"));

		// The expected number is read from TEST_BATCH for N1 at this moment, so it holds whatever
		// other tests stored, and batchsum must give that same number in its single ICLS element.
		int batches = applicationContext.getBean(JdbcTemplate.class)
				.queryForObject("select count(*) from TEST_BATCH where node_no = 'N1'", Integer.class);
		Element sum = reply(ws().batchsum(new String[] { "<ROOT><ICLSID>TEST</ICLSID></ROOT>" }));
		assertEquals(1, sum.elements("ICLS").size());
		assertEquals(String.valueOf(batches), sum.element("ICLS").elementText("BATCHCOUNT"));
		// With an empty argument the migration report lists at least two classes, and the first
		// must show a FAILCOUNT of 0.
		Element migrated = reply(ws().batchmigincrement(new String[] { "" }));
		assertTrue(migrated.elements("ICLS").size() >= 2);
		assertEquals("0", migrated.element("ICLS").elementText("FAILCOUNT"));

		// The resource report gives JVM memory and, per disk, the storage root the console data
		// sets for N1.
		Element resources = reply(ws().noderesource(new String[] { "" }));
		assertTrue(Long.parseLong(resources.elementText("MEMMAX")) > 0);
		assertEquals(HOME + "/N1/storage", resources.element("DISK").elementText("LVROOTPATH"));
	}

	@Test
	public void manualSyncChecksNumbersAndAnswersTheResponseCentre() throws Exception {
		// The response centre listens on port 19191 and the test reads what it received from
		// responses.txt.
		File messages = new File(HOME, "responses.txt");
		new ResponseCentre(messages.toPath()).publish("http://127.0.0.1:19191/response/nbgl");
		// Numbers are checked before any sync: the first is 35 characters, one short of the 36 a
		// generated batch number has, and x is no batch number, so the call answers with an E00
		// code.
		assertTrue(ws().migrateBatches("WD222000No001000TEST001405061140490,x").startsWith("E00"));
		// A well-formed number is accepted with S02; its outcome is not in this answer but is
		// posted to the response centre afterwards.
		assertTrue(ws().migrateBatches("WD222000No001000TEST0014050611404901").startsWith("S02"));
		// Polls up to 100 times at 100 ms, about ten seconds, for that later message to be
		// written.
		for (int i = 0; i < 100 && !messages.exists(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("E01,WD222000No001000TEST0014050611404901"),
				Files.readAllLines(messages.toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void componentPackageIsStoredUnpackedAndOfferedByF009() throws Exception {
		File zip = new File(HOME, "pkg.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("sino.ocx"));
			out.write("ocx".getBytes(StandardCharsets.UTF_8));
		}
		FileHandler handler = new FileHandler();
		handler.setFileName("pkg.zip");
		// The stored folder name is built from this version: 1.0.2 becomes 010002, each part
		// padded to two digits.
		handler.setVersion("1.0.2");
		handler.setFileHandler(new DataHandler(new FileDataSource(zip)));
		// The app code IMGOCX names both the folder under version/ and what F009 is asked about
		// afterwards.
		assertTrue(ws().sendUpdateFile(handler, "IMGOCX", "1").startsWith("SUCCESS"));
		assertTrue(new File(HOME, "version/IMGOCX/010002/sino.ocx").isFile());

		ISocketController controller = applicationContext.getBean(ISocketController.class);
		// A client reporting version 000000, below the stored 010002, is offered sino.ocx with a
		// URL on the cache's download path.
		String older = controller.invokeNamedMethod("F009", "<root version=\"000000\" appcode=\"IMGOCX\"/>",
				new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
		Element file = DocumentHelper.parseText(older).getRootElement().element("file");
		assertEquals("sino.ocx", file.attributeValue("name"));
		assertTrue(file.getText().contains("/sinoimage-cache/download?path="));
		// A client already on 010002 gets an empty file list.
		String current = controller.invokeNamedMethod("F009", "<root version=\"010002\" appcode=\"IMGOCX\"/>",
				new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
		assertEquals(0, DocumentHelper.parseText(current).getRootElement().elements("file").size());
	}

	@Test
	public void monitorKeepsEachUsersClassAndStoppedJobs() throws Exception {
		// Built by hand with a new MonitorService rather than taken from the context.
		MonitorController controller = new MonitorController();
		controller.setMonitorService(new MonitorService());
		// selectAllBatch keeps the chosen class in the request's session; a second request with
		// its own session choosing SYNC must leave the first session's page unchanged.
		MockHttpServletRequest mine = new MockHttpServletRequest();
		mine.setParameter("icls_id", "TEST");
		controller.selectAllBatch(mine);
		String first = controller.getAllViewBatchs(1, 1, mine.getSession());
		MockHttpServletRequest other = new MockHttpServletRequest();
		other.setParameter("icls_id", "SYNC");
		controller.selectAllBatch(other);
		assertEquals(first, controller.getAllViewBatchs(1, 1, mine.getSession()));

		// The first call loads the task list; after stopJob("3") answers 1, the row at index 3
		// shows 停止 (stopped) while the row at index 0 still shows 运行 (running).
		controller.getTasks(1, 20);
		assertEquals("1", controller.stopJob("3"));
		JSONArray rows = JSONObject.fromObject(controller.getTasks(1, 20)).getJSONArray("rows");
		assertEquals("停止", rows.getJSONObject(3).getJSONObject("cell").getString("runState"));
		assertEquals("运行", rows.getJSONObject(0).getJSONObject("cell").getString("runState"));
	}

	@Test
	public void monitorPagingClampsToTheLastPage() {
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < 45; i++) {
			rows.add(i);
		}
		// 45 rows at 10 per page make 5 pages; page 7 is clamped to the last one, rows 40 to 44,
		// and an empty list pages to an empty result.
		assertEquals(Arrays.asList(40, 41, 42, 43, 44), MonitorController.pageList(rows, 7, 10));
		assertTrue(MonitorController.pageList(new ArrayList<Object>(), 1, 10).isEmpty());
	}
}
