/*
 * Runs teller jobs while the node acts as a transfer node, checking that batches are written to,
 * read from, updated in and deleted from the content store reached through the ECM client. Each
 * test sets the shared node configuration's NODETYPE to "3" first and back to "2" afterwards, so
 * the other test classes see the node they expect. Uploads are small text files, so stored bytes
 * compare as strings. The store keeps one folder per store address and batch number under
 * HOME/ecm. The last test checks which content-store strategy class TRAN gets for a given date or
 * batch number.
 */
package cn.net.dorrifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.ImageInfo;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.storage.integration.DomainUtils;
import cn.net.dorrifen.transport.security.validate.MD5Utils;
import cn.net.dorrifen.transport.server.http.DownloadFileController;
import cn.net.dorrifen.util.DownloadSafetyUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** A transfer node (NODETYPE 3) hands batches to the content store through the ECM client. */
public class TransferNodeTest extends NodeTestSupport {

	/**
	 * Root the tests read stored documents from.
	 */
	private static final File STORE = new File(HOME, "ecm");

	static {
		// Set in a static block, so it holds before any test of this class runs. The
		// EcmClientServiceImpl shown reads this property on each call to place its batch folders.
		System.setProperty("ecm.store.dir", STORE.getPath());
	}

	@Before
	public void actAsTransferNode() {
		// Changes the live node info map, so every job in the test takes the transfer path.
		StaticConfigParameter.getCurrentNodeInfo().put("NODETYPE", "3");
	}

	@After
	public void actAsCacheNode() {
		StaticConfigParameter.getCurrentNodeInfo().put("NODETYPE", "2");
	}

	/**
	 * Writes content as a UTF-8 text file under HOME. The image's size is that file's length.
	 */
	private static ImageInfo image(String name, String sequence, String content) throws Exception {
		File file = new File(HOME, name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		ImageInfo image = new ImageInfo();
		image.setImgNo("");
		image.setIclsId("TEST");
		image.setImgName(name);
		image.setImgPath(file.getPath());
		image.setImgSize(String.valueOf(file.length()));
		image.setImgSequence(sequence);
		return image;
	}

	/**
	 * Uploads a TEST batch for teller No004 holding t1.img ("first", 0001) and t2.img ("second",
	 * 0002), with no encryption key.
	 */
	private BatchInfo upload() throws Exception {
		String reply = client().getBatchNo("WD222", "No004", "TEST", "0");
		BatchInfo batch = new BatchInfo("TEST");
		batch.setBatchNo(reply.replaceAll(".*<batchNo>(.*)</batchNo>.*", "$1"));
		batch.setTellerNo("No004");
		batch.getImages().add(image("t1.img", "0001", "first"));
		batch.getImages().add(image("t2.img", "0002", "second"));
		batch.setImgAmount(2);
		client().addBatch(batch, "0");
		return batch;
	}

	/**
	 * Takes the index-th image element under root/images of a batch XML. Indexes start at 0, and
	 * an index past the last image throws.
	 */
	private static Element stored(String xml, int index) throws Exception {
		return (Element) DocumentHelper.parseText(xml).getRootElement().element("images").elements("image").get(index);
	}

	@Test
	public void uploadedBatchIsReadBackFromTheStoreWithStoreUrls() throws Exception {
		BatchInfo batch = upload();
		File documents = new File(STORE, "127.0.0.1_9200/" + batch.getBatchNo());
		assertTrue(new File(documents, batch.getBatchNo() + "@1").isFile());
		String xml = client().queryBatchByNo("TEST", batch.getBatchNo(), "0");
		String url = stored(xml, 0).elementText("imgPath");
		// Decoding the URL's path parameter shows fromEcm=1, which marks an image served from the
		// store. In TellerJobsTest the same parameter is 0.
		assertTrue(DownloadSafetyUtil.decodeStr(url.substring(url.indexOf("path=") + 5)).contains("&fromEcm=1&"));
		// The second image's imgNo is its file name inside the store folder, whose bytes must read
		// "second".
		assertEquals("second", new String(Files.readAllBytes(
				new File(documents, stored(xml, 1).elementText("imgNo")).toPath()), StandardCharsets.UTF_8));

		// the node answers each received image with the MD5 of its bytes
		File file = new File(batch.getImages().get(0).getImgPath());
		String md5 = MD5Utils.getFileMD5String(file);
		String reply = sendImage(batch.getBatchNo(), file, md5);
		// The reply's image/imgMd5 must equal the MD5 computed locally from the same file.
		assertEquals(md5, DocumentHelper.parseText(reply).getRootElement().element("image").elementText("imgMd5"));
	}

	@Test
	public void singleImageAndDownloadComeFromTheStore() throws Exception {
		BatchInfo batch = upload();
		BatchInfo one = client().getImage("TEST", batch.getBatchNo(), "0002", "0");
		assertEquals(1, one.getImages().size());
		assertEquals("t2.img", one.getImages().get(0).getImgName());
		// A sequence the batch does not hold, 0009, gives null instead of an empty batch.
		assertNull(client().getImage("TEST", batch.getBatchNo(), "0009", "0"));

		String url = one.getImages().get(0).getImgPath();
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The URL the store answered is downloaded through the same controller, and must give back
		// exactly the bytes "second".
		new DownloadFileController().download(url.substring(url.indexOf("path=") + 5), "0",
				new MockHttpServletRequest(), response);
		assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), response.getContentAsByteArray());
	}

	@Test
	public void updateAddsAndReplacesImagesInTheStore() throws Exception {
		BatchInfo batch = upload();
		String xml = client().queryBatchByNo("TEST", batch.getBatchNo(), "0");
		BatchInfo update = new BatchInfo("TEST");
		update.setBatchNo(batch.getBatchNo());
		update.setTellerNo("No004");
		update.setOperType("UPD");
		ImageInfo added = image("t3.img", "0003", "third");
		added.setOperType("ADD");
		ImageInfo replaced = image("t2b.img", "0002", "second again");
		replaced.setOperType("UPD");
		// imgNo is taken from the store's own description of the batch, so the update replaces
		// that stored file.
		replaced.setImgNo(stored(xml, 1).elementText("imgNo"));
		update.getImages().add(added);
		update.getImages().add(replaced);
		client().updateBatch(update, "0");

		File documents = new File(STORE, "127.0.0.1_9200/" + batch.getBatchNo());
		// The store file keeps its name but now holds the replacement's content.
		assertEquals("second again", new String(Files.readAllBytes(new File(documents, replaced.getImgNo()).toPath()),
				StandardCharsets.UTF_8));
		// Two uploaded images plus one added gives three, since the UPD image replaces rather than
		// adds.
		assertEquals(3, DocumentHelper.parseText(client().queryBatchByNo("TEST", batch.getBatchNo(), "0"))
				.getRootElement().element("images").elements("image").size());
	}

	@Test
	public void deleteRemovesTheBatchFromTheStore() throws Exception {
		BatchInfo batch = upload();
		// The delete reply names the deleted batch.
		assertTrue(client().deleteBatch("TEST", batch.getBatchNo(), "No004", "0").contains(batch.getBatchNo()));
		assertFalse(new File(STORE, "127.0.0.1_9200/" + batch.getBatchNo()).exists());
		try {
			client().deleteBatch("TEST", batch.getBatchNo(), "No004", "0");
			fail();
		} catch (SinoImageException e) {
			// A second delete of the same batch fails with the message "批次信息不存在" ("batch
			// information does not exist").
			assertTrue(e.getMessage().contains("批次信息不存在"));
		}
	}

	@Test
	public void contentStoreIsChosenByTheBatchDate() {
		assertEquals("TRANCE2", StaticConfigParameter.getImgclsCEStrategyAtDate("TRAN", "20261217").get("ICLSCEID"));
		assertEquals("TRANCE1", StaticConfigParameter.getImgclsCEStrategyAtDate("TRAN", "20150601").get("ICLSCEID"));
		// A date no strategy of TRAN covers gives null.
		assertNull(StaticConfigParameter.getImgclsCEStrategyAtDate("TRAN", "20230101"));
		// a batch known by its number alone goes to the store of its number's date
		assertEquals("9200", DomainUtils.batchToQueryDoc("WD222000No004000TRAN0015060112000001").getPort());
		// This number differs from the previous one only in 261217 against 150601, digits that
		// match the dates which chose TRANCE2 and TRANCE1. It resolves to port 9201 instead of
		// 9200.
		assertEquals("9201", DomainUtils.batchToQueryDoc("WD222000No004000TRAN0026121712000001").getPort());
	}
}
