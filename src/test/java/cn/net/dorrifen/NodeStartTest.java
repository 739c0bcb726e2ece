/*
 * Checks the state the node reaches on start-up: node id N1, the local IP, the TEST image class
 * with its storage root and file system parts from the console data, the four tables made for
 * class TEST, and a socket listener that answers the one-line request F000 with S000.
 */
package cn.net.dorrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.net.dorrifen.init.StaticConfigParameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** Start-up loads the node's configuration, creates the class tables and opens the socket. */
public class NodeStartTest extends NodeTestSupport {

	@Test
	public void startUpLoadsConsoleDataCreatesTablesAndOpensSocket() throws Exception {
		assertEquals("N1", StaticConfigParameter.getCurrentNodeInfo().get("NODEID"));
		assertEquals(LOCAL_IP, StaticConfigParameter.localIP);
		assertNotNull(StaticConfigParameter.getImgClsByID("TEST"));
		// The storage root comes from the console data and sits under HOME, the sino.home of these
		// tests.
		assertEquals(HOME.getPath() + "/N1/storage",
				StaticConfigParameter.getStorageStrategyByICLSID("TEST").get("LVROOTPATH"));
		assertEquals("1/2/3", StaticConfigParameter.getFsByICLSID("TEST").get("FSIDEAR"));

		List<String> tables = applicationContext.getBean(JdbcTemplate.class).queryForList(
				"select table_name from user_tables where table_name like 'TEST%' order by 1", String.class);
		// order by 1 sorts the names, so the list can be compared as one string.
		assertEquals("[TEST_BATCH, TEST_BATCH_METADATA, TEST_IMAGE, TEST_IMAGE_METADATA]", tables.toString());

		try (Socket socket = new Socket(LOCAL_IP, SOCKET_PORT)) {
			// Autoflush sends the F000 line at once; the reply is read as one UTF-8 line.
			new PrintWriter(socket.getOutputStream(), true).println("F000");
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			assertTrue("S000".equals(in.readLine()));
		}
	}
}
