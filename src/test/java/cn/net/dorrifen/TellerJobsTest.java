/*
 * Drives a running image node end to end: each test gets a batch number, uploads generated PNG
 * images through SinoImageClient, then checks the database rows, stored files, reply XML or
 * download response that the next job produces. The helpers share client(), HOME, LOCAL_IP and
 * SOCKET_PORT inherited from NodeTestSupport, plus a static image counter that keeps the file
 * names of every test in the run apart. Some tests write raw "code<::>...<::>md5<::>xml" lines
 * straight to the socket to reach error replies the client would not produce. One test changes the
 * TEST class's ICLSZIP setting and puts "1" back in a finally block.
 */
package cn.net.dorrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.BatchMetadata;
import cn.net.dorrifen.domain.ImageInfo;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.init.StaticConfigParameter;
import cn.net.dorrifen.transport.SinoImageClient;
import cn.net.dorrifen.transport.security.encrypt.DESUtil;
import cn.net.dorrifen.transport.security.validate.MD5Utils;
import cn.net.dorrifen.transport.server.http.DownloadFileController;
import cn.net.dorrifen.util.DownloadSafetyUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Tellers' jobs over the socket (F001..F010) and /download, driven by SinoImageClient. */
public class TellerJobsTest extends NodeTestSupport {

	/**
	 * Counts the images image() has made. It varies the file name, a pixel's x position and that
	 * pixel's colour, so each picture in the run has different content.
	 */
	private static int images;

	/**
	 * Looks the JdbcTemplate up in the node's Spring context on each call instead of holding it,
	 * so it always uses the context NodeTestSupport provides.
	 */
	private JdbcTemplate jdbc() {
		return applicationContext.getBean(JdbcTemplate.class);
	}

	/**
	 * Writes a 300x200 PNG under HOME and describes it as a new image of class iclsId at the given
	 * sequence. Size is the file's length in bytes. For example, the first call paints pixel (0,7)
	 * with 0xff0000 and then raises the counter to 1, so the file is upload-1.png.
	 */
	private static ImageInfo image(String iclsId, String sequence) throws Exception {
		BufferedImage picture = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		picture.setRGB(images % 300, 7, 0xff0000 + images++);
		File file = new File(HOME, "upload-" + images + ".png");
		ImageIO.write(picture, "png", file);
		ImageInfo image = new ImageInfo();
		image.setImgNo("");
		image.setIclsId(iclsId);
		image.setImgName(file.getName());
		image.setImgPath(file.getPath());
		image.setImgSize(String.valueOf(file.length()));
		image.setImgSequence(sequence);
		return image;
	}

	/**
	 * Gets a batch number for teller No001 at bank WD222. It uploads two images (0001, 0002) and
	 * one metadata pair, account=6222, under the given key: "0" for the plain TEST class and the
	 * class's own key for SECRET. It returns the batch as sent.
	 */
	private BatchInfo addBatch(String iclsId, String key) throws Exception {
		String reply = client().getBatchNo("WD222", "No001", iclsId, key);
		BatchInfo batch = new BatchInfo(iclsId);
		// The greedy pattern matches the whole reply, so replaceAll leaves only the text between
		// the batchNo tags.
		batch.setBatchNo(reply.replaceAll(".*<batchNo>(.*)</batchNo>.*", "$1"));
		batch.setTellerNo("No001");
		batch.getImages().add(image(iclsId, "0001"));
		batch.getImages().add(image(iclsId, "0002"));
		batch.setImgAmount(2);
		BatchMetadata meta = new BatchMetadata();
		meta.setMetaName("account");
		meta.setMetaValue("6222");
		batch.getMetas().add(meta);
		client().addBatch(batch, key);
		return batch;
	}

	/**
	 * The table name is built from the class id, so class TEST reads TEST_IMAGE. Spring's
	 * queryForObject throws when no row matches, so a missing image fails the calling test here
	 * rather than returning null.
	 */
	private String imagePath(BatchInfo batch, String sequence) {
		return jdbc().queryForObject("select img_path from " + batch.getIclsId()
				+ "_IMAGE where batch_no = ? and img_sequence = ?", String.class, batch.getBatchNo(), sequence);
	}

	@Test
	public void batchNumberIsGivenAndLongTellerRefusedBeforeSending() {
		// With key "0", the reply's number is bank + "000" + teller + "000" + class + "00" + 14
		// digits, as the pattern below requires.
		String reply = client().getBatchNo("WD222", "No001", "TEST", "0");
		assertTrue(reply, reply.matches(".*<batchNo>WD222000No001000TEST00\\d{14}</batchNo>.*"));
		try {
			// "No0000001" has 9 characters, one over the limit, and the refusal is expected as
			// SINO-20101.
			client().getBatchNo("WD222", "No0000001", "TEST", "0");
			fail("teller number over 8 characters");
		} catch (SinoImageException e) {
			assertEquals("SINO-20101", e.getExpcode());
		}
	}

	@Test
	public void addBatchStoresRowsAndFiles() throws Exception {
		BatchInfo batch = addBatch("TEST", "0");
		assertEquals(Integer.valueOf(2), jdbc().queryForObject(
				"select img_amount from TEST_BATCH where batch_no = ?", Integer.class, batch.getBatchNo()));
		assertEquals("6222", jdbc().queryForObject(
				"select meta_value from TEST_BATCH_METADATA where batch_no = ?", String.class, batch.getBatchNo()));
		// The stored copy must sit in a folder named after the batch number and match the uploaded
		// source byte for byte, compared by MD5.
		File stored = new File(imagePath(batch, "0002"));
		assertTrue(stored.getParent().endsWith(batch.getBatchNo()));
		assertEquals(MD5Utils.getFileMD5String(new File(batch.getImages().get(1).getImgPath())),
				MD5Utils.getFileMD5String(stored));

		// a zip client with fewer images than the class's zip threshold sends them one by one
		Map<String, String> testClass = StaticConfigParameter.getImgClsByID("TEST").getProperty();
		// getProperty() hands back the class's live property map, so this put changes the
		// threshold the running node and client read.
		testClass.put("ICLSZIP", "3");
		try {
			BatchInfo few = new BatchInfo("TEST");
			few.setBatchNo(client().getBatchNo("WD222", "No001", "TEST", "0").replaceAll(".*<batchNo>(.*)</batchNo>.*", "$1"));
			few.setTellerNo("No001");
			few.getImages().add(image("TEST", "0001"));
			few.setImgAmount(1);
			// The last argument, true, builds a client that zips images. With one image against a
			// threshold of 3, the image is still stored and gets a row.
			new SinoImageClient(LOCAL_IP, "19080", String.valueOf(SOCKET_PORT), HOME.getPath(), true).addBatch(few, "0");
			assertNotNull(imagePath(few, "0001"));
		} finally {
			// Resets to "1" whatever the value was before, so the other tests run with that
			// setting.
			testClass.put("ICLSZIP", "1");
		}

		// an image whose bytes do not match the MD5 it was sent with is refused
		File other = new File(batch.getImages().get(0).getImgPath());
		try {
			// The MD5 sent is that of the string "other bytes", not of the file, so the node must
			// reject the image.
			sendImage(batch.getBatchNo(), other, MD5Utils.getMD5String("other bytes"));
			fail("MD5 mismatch");
		} catch (SinoImageException e) {
			assertEquals("SINO-20104", e.getExpcode());
		}
	}

	@Test
	public void queryAnswersBatchWithDownloadUrlsAndImagesBySequence() throws Exception {
		BatchInfo batch = addBatch("TEST", "0");
		String xml = client().queryBatchByNo("TEST", batch.getBatchNo(), "0");
		// The query XML points each image at the node's HTTP download endpoint instead of giving a
		// file path.
		assertTrue(xml, xml.contains("/sinoimage-cache/download?path="));

		Map<String, String> query = new HashMap<String, String>();
		query.put("iclsId", "TEST");
		query.put("batchNo", batch.getBatchNo());
		// queryBatchImg takes the class and batch number as a map and answers both images.
		assertEquals(2, client().queryBatchImg(query, "0").getImages().size());

		// Asking by sequence 0002 must give only the second uploaded image, identified by its
		// name.
		List<ImageInfo> one = client().getImage("TEST", batch.getBatchNo(), "0002", "0").getImages();
		assertEquals(1, one.size());
		assertEquals(batch.getImages().get(1).getImgName(), one.get(0).getImgName());
	}

	@Test
	public void updateAddsOneImageAndReplacesAnotherKeepingBackup() throws Exception {
		BatchInfo batch = addBatch("TEST", "0");
		// Read before the update, because the replaced image keeps this same path.
		String replacedPath = imagePath(batch, "0002");
		BatchInfo update = new BatchInfo("TEST");
		update.setBatchNo(batch.getBatchNo());
		update.setTellerNo("No001");
		update.setOperType("UPD");
		ImageInfo added = image("TEST", "0003");
		added.setOperType("ADD");
		ImageInfo replaced = image("TEST", "0002");
		replaced.setOperType("UPD");
		// The UPD image names the stored file it replaces through imgNo, which is that file's name
		// on disk. The ADD image has an empty imgNo.
		replaced.setImgNo(new File(replacedPath).getName());
		update.getImages().add(added);
		update.getImages().add(replaced);
		client().updateBatch(update, "0");

		// The old file survives as path + ".bak", while the new bytes take over the original path.
		assertTrue(new File(replacedPath + ".bak").exists());
		assertEquals(MD5Utils.getFileMD5String(new File(replaced.getImgPath())),
				MD5Utils.getFileMD5String(new File(replacedPath)));
		assertNotNull(imagePath(batch, "0003"));
	}

	@Test
	public void deleteRemovesRowsAndFiles() throws Exception {
		BatchInfo batch = addBatch("TEST", "0");
		// Taken before the delete, because the row holding the path is removed by it.
		File folder = new File(imagePath(batch, "0001")).getParentFile();
		client().deleteBatch("TEST", batch.getBatchNo(), "No001", "0");
		assertEquals(Integer.valueOf(0), jdbc().queryForObject(
				"select count(*) from TEST_IMAGE where batch_no = ?", Integer.class, batch.getBatchNo()));
		assertFalse(folder.exists());
	}

	@Test
	public void encryptedClassWorksWithItsKeyAndFailsWithAnother() throws Exception {
		// SECRET is worked with its own key. The stored file proves the encrypted upload was
		// decrypted and kept.
		BatchInfo batch = addBatch("SECRET", "s3cr3tK3y");
		assertTrue(new File(imagePath(batch, "0001")).isFile());
		String xml = "<root><bankNo>WD222</bankNo><tellerNo>No001</tellerNo><iclsId>SECRET</iclsId></root>";
		String cipher = new DESUtil("s3cr3tK3y").encryptStr(xml);
		// The MD5 field is computed over the DES-encrypted text, not the plain XML.
		String reply = exchange("F002<::>SECRET<::>" + MD5Utils.getMD5String(cipher) + "<::>" + cipher);
		// Checks from offset 8 of the reply, the same offset the error replies below are read
		// from.
		assertTrue(reply, reply.startsWith("S000<::>F002<::>SECRET<::>", 8));
		// The key used for encryption must not come back in the reply.
		assertFalse(reply.contains("s3cr3tK3y"));
		try {
			// A wrong key is reported with the same code, SINO-20104, as an MD5 mismatch.
			client().queryBatchByNo("SECRET", batch.getBatchNo(), "wrongKey");
			fail("wrong key");
		} catch (SinoImageException e) {
			assertEquals("SINO-20104", e.getExpcode());
		}
	}

	@Test
	public void downloadServesOriginalAndThumbnailAndRefusesExpiredUrl() throws Exception {
		BatchInfo batch = addBatch("TEST", "0");
		String path = imagePath(batch, "0001");
		DownloadFileController controller = new DownloadFileController();
		String live = token(path, batch);
		MockHttpServletResponse original = new MockHttpServletResponse();
		// Mode "0" sends the original file, so the body length equals the stored file's length.
		controller.download(live, "0", new MockHttpServletRequest(), original);
		assertEquals(new File(path).length(), original.getContentAsByteArray().length);
		MockHttpServletResponse thumbnail = new MockHttpServletResponse();
		// Mode "1" sends a thumbnail, whose width must be at most 200 against the original 300.
		controller.download(live, "1", new MockHttpServletRequest(), thumbnail);
		assertTrue(ImageIO.read(new java.io.ByteArrayInputStream(thumbnail.getContentAsByteArray())).getWidth() <= 200);

		// Built like a live URL and signed with DownloadSafetyUtil.sign, but with expire=1000.
		// Only the expiry differs from a URL that would be served.
		String old = path + "&expire=1000&fromEcm=0&batchNo=" + batch.getBatchNo();
		String expired = DownloadSafetyUtil.encodeStr(old + "&sign=" + DownloadSafetyUtil.sign(old));
		MockHttpServletResponse refused = new MockHttpServletResponse();
		controller.download(expired, "0", new MockHttpServletRequest(), refused);
		// A refused download gives an empty body and reports its reason in the Error-Msg header.
		assertEquals(0, refused.getContentAsByteArray().length);
		assertNotNull(refused.getHeader("Error-Msg"));
	}

	/** The path parameter of the download URL the node gives for a stored file. */
	private static String token(String path, BatchInfo batch) {
		// Keeps everything after the first "path=" of the URL, where 5 is that marker's length.
		String url = DownloadSafetyUtil.downloadUrl(LOCAL_IP, "19080", path, false, batch.getBatchNo());
		return url.substring(url.indexOf("path=") + 5);
	}

	/** Sends one raw protocol line and answers the node's reply line. */
	private static String exchange(String line) throws Exception {
		// Each call opens its own connection, closed by try-with-resources. The writer flushes on
		// println, and one UTF-8 line is read back as the reply.
		try (Socket socket = new Socket(LOCAL_IP, SOCKET_PORT)) {
			new PrintWriter(socket.getOutputStream(), true).println(line);
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	@Test
	public void malformedMessagesAndUnknownCodesAndClassesGetErrorReplies() throws Exception {
		String xml = "<root><iclsId>TEST</iclsId></root>";
		// A line without the MD5 field, with three parts instead of four, gets SINO-20204.
		assertTrue(exchange("F001<::>000000<::>" + xml).contains("SINO-20204"));
		String badMd5 = exchange("F001<::>000000<::>" + MD5Utils.getMD5String("other") + "<::>" + xml);
		// An MD5 that does not match the XML gives an E000 reply, read from offset 8, carrying
		// SINO-20206.
		assertTrue(badMd5, badMd5.substring(8).startsWith("E000") && badMd5.contains("SINO-20206"));
		// An unknown function code, F077, gets SINO-20211.
		assertTrue(exchange("F077<::>000000<::>" + MD5Utils.getMD5String(xml) + "<::>" + xml).contains("SINO-20211"));
		String unknownClass = "<root><iclsId>NOPE</iclsId></root>";
		// A well-formed message for an unconfigured class, NOPE, still gets an E000 reply.
		String reply = exchange("F001<::>000000<::>" + MD5Utils.getMD5String(unknownClass) + "<::>" + unknownClass);
		assertTrue(reply, reply.substring(8).startsWith("E000"));
	}
}
