/*
 * Checks, without a node, the helpers the socket and sync code uses: each test calls one utility
 * with fixed input and compares with known output, and file tests work in a TemporaryFolder.
 */
package cn.net.dorrifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.ImageInfo;
import cn.net.dorrifen.exception.SinoImageException;
import cn.net.dorrifen.remoting.common.ConversionTools;
import cn.net.dorrifen.storage.io.FileUtil;
import cn.net.dorrifen.transport.core.StreamLimitManager;
import cn.net.dorrifen.transport.security.compress.ZipCompressImpl;
import cn.net.dorrifen.transport.security.encrypt.DESUtil;
import cn.net.dorrifen.transport.security.validate.MD5Utils;
import cn.net.dorrifen.util.BatchNoUtil;
import cn.net.dorrifen.util.DateUtils;
import cn.net.dorrifen.util.FileSystemUtils;
import cn.net.dorrifen.util.XMLParseOption;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the socket and sync jobs rest on: message MD5, serialization for SOAP, batch numbers,
 * DES of the socket protocol, cache folders, exact-size file reception, archives, dates, the
 * configuration centre's XML and flow quotas.
 */
public class RulesTest {

	/**
	 * JUnit makes a new folder before each test and deletes it after.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void md5OfStringAndFileAndMismatch() throws Exception {
		// The digest is 32 lower-case hex characters, and a file holding the UTF-8 bytes of the
		// same text gives the same digest.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.getMD5String("abc"));
		File file = tmp.newFile("a.txt");
		Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.getFileMD5String(file));
		assertTrue(MD5Utils.checkStringMD5("abc", "900150983cd24fb0d6963f7d28e17f72"));
		assertFalse(MD5Utils.checkStringMD5("abd", "900150983cd24fb0d6963f7d28e17f72"));
	}

	@Test
	public void conversionToolsRoundTrips() {
		String[] records = { "<ROOT><A>1</A></ROOT>", "<ROOT><A>2</A></ROOT>" };
		// serializer output must turn back into an equal String[] through deserializer.
		assertArrayEquals(records, (String[]) ConversionTools.deserializer(ConversionTools.serializer(records)));

		// A batch with one nested image checks that the image list, the name and the int version
		// survive the round trip.
		BatchInfo batch = new BatchInfo("TEST");
		batch.setBatchNo("WD222000No001000TEST0014050611404901");
		ImageInfo image = new ImageInfo();
		image.setImgName("a.jpg");
		image.setVersion(2);
		batch.getImages().add(image);
		BatchInfo back = (BatchInfo) ConversionTools.deserializer(ConversionTools.serializer(batch));
		assertEquals("WD222000No001000TEST0014050611404901", back.getBatchNo());
		assertEquals("TEST", back.getIclsId());
		assertEquals("a.jpg", back.getImages().get(0).getImgName());
		assertEquals(2, back.getImages().get(0).getVersion());
	}

	@Test
	public void batchNumberFormatAndPartsReadBack() {
		// Layout: bank WD222 and teller No001 padded with zeros to 8 characters each, class TEST
		// to 6, then today as yyMMdd; 8+8+6+6 = 28, and the last 8 of the 36 are not checked here.
		String batchNo = BatchNoUtil.generateBatchNo("WD222", "No001", "TEST");
		assertEquals(36, batchNo.length());
		assertTrue(batchNo.startsWith("WD222000No001000TEST00" + new SimpleDateFormat("yyMMdd").format(new Date())));
		assertEquals("WD222", BatchNoUtil.getBankNo(batchNo));
		assertEquals("TEST", BatchNoUtil.getIclsID(batchNo));
		// A six-letter class needs no padding: characters 17 to 22 of this number read back as
		// ASYNCA.
		assertEquals("ASYNCA", BatchNoUtil.getIclsID("2452000065261000ASYNCA14070217412313"));
	}

	@Test
	public void desRoundTripsOnOneLineAndRefusesWrongKey() {
		String xml = "<root><batchNo>WD222000No001000TEST0014050611404901</batchNo></root>";
		// The cipher text must hold no line breaks, so it can travel as a single line.
		String cipher = new DESUtil("k3y!secret").encryptStr(xml);
		assertFalse(cipher.contains("\n") || cipher.contains("\r"));
		assertEquals(xml, new DESUtil("k3y!secret").decryptStr(cipher));
		// Under a wrong key either an exception or text differing from the input passes.
		try {
			String wrong = new DESUtil("another1").decryptStr(cipher);
			assertFalse(xml.equals(wrong));
		} catch (IllegalArgumentException expected) {
			// the usual outcome: bad padding under the wrong key
		}
	}

	@Test
	public void cachePathFollowsYearMonthDayPattern() {
		String root = tmp.getRoot().getPath();
		// An FSIDEAR of 1/2/3 places the batch under today's yyyy/MM/dd folders,
		// root/yyyy/MM/dd/B1, and the folder is created; a value of 4 gives root/TEST/B2, class
		// then batch.
		String path = FileSystemUtils.getCachePath("TEST", "B1", root, "1/2/3");
		String expected = root + File.separator + new SimpleDateFormat("yyyy/MM/dd").format(new Date())
				.replace("/", File.separator) + File.separator + "B1";
		assertEquals(expected, path);
		assertTrue(new File(path).isDirectory());
		assertEquals(root + File.separator + "TEST" + File.separator + "B2",
				FileSystemUtils.getCachePath("TEST", "B2", root, "4"));
	}

	@Test
	public void imgByteWriterStopsAtSizeAndFailsOnShortStream() throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream("0123456789NEXT".getBytes(StandardCharsets.UTF_8));
		// Exactly 10 bytes are written and the stream stops after them, so the next read returns
		// N; a stream ending before the size throws EOFException.
		FileUtil.imgByteWriter(tmp.getRoot().getPath(), "img", 10, in);
		assertEquals("0123456789", new String(Files.readAllBytes(new File(tmp.getRoot(), "img").toPath()),
				StandardCharsets.UTF_8));
		assertEquals('N', in.read());
		try {
			FileUtil.imgByteWriter(tmp.getRoot().getPath(), "short", 10, new ByteArrayInputStream(new byte[3]));
			fail("a stream shorter than size must fail");
		} catch (java.io.EOFException expected) {
		}
	}

	@Test
	public void zipOfAFolderUnpacksAndACorruptArchiveFails() throws Exception {
		File folder = tmp.newFolder("batch");
		Files.write(new File(folder, "a.png").toPath(), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "b.png").toPath(), "second".getBytes(StandardCharsets.UTF_8));
		String zip = new File(tmp.getRoot(), "batch.zip").getPath();
		ZipCompressImpl compress = new ZipCompressImpl();
		// Both files of the folder come back as two paths; text that is not an archive fails with
		// code SINO-20120.
		compress.compress(folder.getPath(), zip);
		List<String> paths = compress.uncompress(zip, tmp.newFolder("out").getPath());
		assertEquals(2, paths.size());
		File corrupt = tmp.newFile("corrupt.zip");
		Files.write(corrupt.toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));
		try {
			compress.uncompress(corrupt.getPath(), tmp.newFolder("none").getPath());
			fail("a corrupt archive must fail");
		} catch (SinoImageException e) {
			assertEquals("SINO-20120", e.getExpcode());
		}
	}

	@Test
	public void dateTextsOfTodayAndMonthDayWithoutLeadingZero() {
		Date now = new Date();
		// Today as MM-dd and the time as two-digit hour and minute; getFormatDate drops leading
		// zeros, so 01-02 gives [1-2] while 10-20 stays [10-20].
		assertEquals(new SimpleDateFormat("MM-dd").format(now), DateUtils.getTodayDate());
		assertTrue(DateUtils.getCurrentTime().matches("\\d\\d:\\d\\d"));
		assertEquals(1, DateUtils.Validate("2000/01/02", "2000/01/03"));
		assertEquals("[10-20]", DateUtils.getFormatDate("2014-10-20"));
		assertEquals("[1-2]", DateUtils.getFormatDate("2014-01-02"));
	}

	@Test
	public void indentedConfigurationXmlIsReadWithUpperCaseKeys() throws Exception {
		// Whitespace text and the comment between elements are skipped, leaving 2 entries, and
		// lower-case tag names become upper-case keys.
		Map<String, String> map = XMLParseOption.xml2Map(DocumentHelper.parseText(
				"<root>\n  <taskid>T1</taskid>\n  <!-- class -->\n  <TASKCLASS>a.B</TASKCLASS>\n</root>"));
		assertEquals("T1", map.get("TASKID"));
		assertEquals("a.B", map.get("TASKCLASS"));
		assertEquals(2, map.size());
		assertEquals("TEST", XMLParseOption.xml2ImgClsBean(DocumentHelper.parseText(
				"<ROOT>\n  <ICLSID>TEST</ICLSID>\n</ROOT>")).getPropertyByKey("ICLSID"));
	}

	@Test
	public void flowQuotaPastTenMillionKeepsAllDigits() {
		// 2.0E7 must give all eight digits, 20000000; 1677721.6 is cut to 1677721, not rounded.
		assertEquals(20000000, StreamLimitManager.float2Int(2.0E7f));
		assertEquals(1677721, StreamLimitManager.float2Int(1677721.6f));
	}
}
