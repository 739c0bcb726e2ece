package cn.net.dorrifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.ImageInfo;
import cn.net.dorrifen.remoting.common.ConversionTools;
import cn.net.dorrifen.storage.io.FileUtil;
import cn.net.dorrifen.transport.security.encrypt.DESUtil;
import cn.net.dorrifen.transport.security.validate.MD5Utils;
import cn.net.dorrifen.util.BatchNoUtil;
import cn.net.dorrifen.util.FileSystemUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the socket and sync jobs rest on: message MD5, serialization for SOAP, batch numbers,
 * DES of the socket protocol, cache folders and exact-size file reception.
 */
public class RulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void md5OfStringAndFileAndMismatch() throws Exception {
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
		assertArrayEquals(records, (String[]) ConversionTools.deserializer(ConversionTools.serializer(records)));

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
		String batchNo = BatchNoUtil.generateBatchNo("WD222", "No001", "TEST");
		assertEquals(36, batchNo.length());
		assertTrue(batchNo.startsWith("WD222000No001000TEST00" + new SimpleDateFormat("yyMMdd").format(new Date())));
		assertEquals("WD222", BatchNoUtil.getBankNo(batchNo));
		assertEquals("TEST", BatchNoUtil.getIclsID(batchNo));
		assertEquals("ASYNCA", BatchNoUtil.getIclsID("2452000065261000ASYNCA14070217412313"));
	}

	@Test
	public void desRoundTripsOnOneLineAndRefusesWrongKey() {
		String xml = "<root><batchNo>WD222000No001000TEST0014050611404901</batchNo></root>";
		String cipher = new DESUtil("k3y!secret").encryptStr(xml);
		assertFalse(cipher.contains("\n") || cipher.contains("\r"));
		assertEquals(xml, new DESUtil("k3y!secret").decryptStr(cipher));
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
}
