/*
 * Hand-run checks of the image client: each test builds a request from the static fields, calls
 * one client operation and prints the reply. One client, created when the class loads, serves
 * every test. The static batch number ties the update, image query, download and delete tests to
 * one batch. main runs a single test; the others run by changing that call.
 */
package cn.net.dorrifen.transport;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.BatchMetadata;
import cn.net.dorrifen.domain.ImageInfo;
import cn.net.dorrifen.transport.oxm.CastorOxmHandler;
import cn.net.dorrifen.transport.oxm.IOxmHandler;
import cn.net.dorrifen.transport.security.validate.MD5Utils;
import cn.net.dorrifen.util.MsgConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestApi {

	private static String batchNo = "WD222000No001000TEST0014050609425401";

	private static String tellerNo = "No001";

	private static String sourceIp = "192.168.1.139";

	private static String syncType;

	private static int imgAmount = 1;

	private static String serialNumber = "0123456";

	private static String spareOne;

	private static String iclsId = "TEST";

	private static List<BatchMetadata> metas = new ArrayList<BatchMetadata>();

	/**
	 * testAddBatch appends one image on each call, so repeated calls send a growing list;
	 * testDownloadImage replaces this list with the one returned by queryBatchImg.
	 */
	private static List<ImageInfo> images = new ArrayList<ImageInfo>();
	private static String ip = "192.168.1.135";

	/**
	 * Built in the static initializer, so if the constructor throws, the class fails to initialize
	 * before any test runs.
	 */
	public static SinoImageClient sinoImageClient = new SinoImageClient(ip, "8090", "10001", false, "C:\\aaa");

	private static IOxmHandler xmltool = null;

	public static void testGetBatchNo() {
		String _iclsId = "TEST";
		// This local shadows the static batchNo, so the number obtained here is only printed and
		// never reused.
		String batchNo = sinoImageClient.getBatchNo("09098", "10001", _iclsId, "0");
		System.out.println("batchNo = " + batchNo);
	}

	public static void testAddBatch() {
		BatchInfo batch = new BatchInfo();
		batch.setBatchNo(batchNo);
		batch.setTellerNo(tellerNo);
		batch.setSourceIp(sourceIp);
		batch.setImgAmount(imgAmount);
		batch.setSerialNumber(serialNumber);
		batch.setIclsId(iclsId);
		ImageInfo image = new ImageInfo();
		image.setImgNo("");
		image.setBatchNo(batchNo);
		image.setIclsId(iclsId);
		image.setImgName("001.jpg");
		image.setImgMemi("jpg");
		image.setImgPath("E:\\ss\\001.jpg");
		image.setImgSize("879394");
		images.add(image);
		batch.setImages(images);
		// The reply goes into a local that shadows the field; later tests keep using the static
		// batchNo sent here.
		String batchNo = sinoImageClient.addBatch(batch, "0");
		System.out.println("batchNo = " + batchNo);
	}

	public static void testUpdBatch() {
		BatchInfo batch = new BatchInfo();
		batch.setBatchNo(batchNo);
		batch.setIclsId(iclsId);
		batch.setOperType("UPD");
		batch.setTellerNo("333333");
		String batch_No = sinoImageClient.updateBatch(batch, "0");
		System.out.println("batch_No = " + batch_No);
	}

	public static void testQueryBatch() {
		BatchInfo batch = new BatchInfo();
		// A fixed number rather than the static field, so this query targets its own batch.
		batch.setBatchNo("WD222000No001000TEST0014051411255101");
		batch.setIclsId(iclsId);
		String resultBatch = sinoImageClient.queryBatch(batch, "0");
		System.out.println("resultBatch = " + resultBatch);
	}

	public static void testQueryBatchImg() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(MsgConstant.ICLSID, "TEST");
		map.put(MsgConstant.BATCHNO, batchNo);
		BatchInfo batch = sinoImageClient.queryBatchImg(map, "0");
		// Marshals the returned batch to text only to print its whole structure.
		CastorOxmHandler oxmHandler = new CastorOxmHandler();
		System.out.println("<<<<<<<<<<<<<<<<<<<<<<" + oxmHandler.marshaller(batch));
	}

	public static void testQueryByBatchNo() {
		String batch = sinoImageClient.queryBatchByNo(iclsId, batchNo, "0");
		System.out.println("batch = " + batch);
	}

	public static void testDownloadImage() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(MsgConstant.ICLSID, "TEST");
		map.put(MsgConstant.BATCHNO, batchNo);
		BatchInfo batch = sinoImageClient.queryBatchImg(map, "0");
		images = batch.getImages();
		// Stays null if no image in the reply has the wanted number, and is then passed to
		// download as is.
		String urlStr = null;
		for (ImageInfo imageinfo : images) {
			System.out.println("imgNo = " + imageinfo.getImgNo());
			if (imageinfo.getImgNo().equals("c65f61529f1f471bbe460246be6837fa")) {
				urlStr = imageinfo.getImgPath();
				System.out.println("urlStr = " + urlStr);
				break;
			}
		}

		String localPath = "E:\\temppath\\001.jpg";
		try {
			// The IOException is caught and printed, so the test returns normally after a failed
			// download.
			sinoImageClient.download(localPath, urlStr, true);
		} catch (IOException e) {
			System.out.println("下载影像出错");
			e.printStackTrace();
		}
	}

	public static void testDelBatch() {
		String batch_No = sinoImageClient.deleteBatch(iclsId, batchNo, tellerNo, "0");
		System.out.println("batch_No = " + batch_No);
	}

	public static void testGetMd5() {
		String xml = "zSuPIvTDCqgQXicVNLwENpffOudT8QbY1on42GYD3ISrWj0GRo/he3fSIhQimwXapln5HFkt/aWqeDA0UCWKNlnq9tCybBR+nirkugR1buFhCdtKxwagl3Rzb7urQMKL7C7H9O4Y1olyThYGtVtWzAUyT6PwS7MiSFJXrWMIRVWKznUvm4BERLipbIEBgv45U45IB/9MTfJH6kxq8j351FyKEnSIUOLrHbN+eqdkOa/gF1ywNrX+Kgoi+eoLk0sQdfwbvDwI4yZsUNwCG51DrR2DDVHNeFapqBzt0ciI0t9EjKcfAv9+8k79rb64uUXm53Uzqh0yAilbp7N2yt3yZCIVPF9JyfTwPfJgH7vyGtsiFTxfScn08I8gaGtPgFtrtXiQ/aKr3Pk=";
		String key = "123";
		// Hashes the same input 100 times; MD5 is deterministic, so every line should print the
		// same digest.
		for (int i = 0; i < 100; i++) {
			String md5 = MD5Utils.getMD5String(xml);
			System.out.println("md5 = " + md5);
		}
	}

	public static void main(String[] args) {
		// Only the batch query runs here.
		testQueryBatch();
	}
}
