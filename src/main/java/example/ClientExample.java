package example;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.domain.ImageInfo;
import cn.net.dorrifen.transport.SinoImageClient;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Example of the client library against a started node: gets a batch number, adds a batch with
 * the given image files, queries it back and downloads its first image with the thumbnail.
 * <p>
 * Usage: ClientExample host httpPort socketPort iclsId key image...
 * (key "0" for an image class without key)
 */
public class ClientExample {

	public static void main(String[] args) throws Exception {
		String host = args[0], httpPort = args[1], socketPort = args[2], iclsId = args[3], key = args[4];
		String temp = System.getProperty("java.io.tmpdir");

		SinoImageClient client = new SinoImageClient(host, httpPort, socketPort, temp);
		String reply = client.getBatchNo("WD222", "No001", iclsId, key);
		String batchNo = DocumentHelper.parseText(reply).getRootElement().elementText("batchNo");
		System.out.println("batch number: " + batchNo);

		BatchInfo batch = new BatchInfo(iclsId);
		batch.setBatchNo(batchNo);
		batch.setTellerNo("No001");
		for (int i = 5; i < args.length; i++) {
			File file = new File(args[i]);
			ImageInfo image = new ImageInfo();
			image.setImgNo(""); // the node assigns the number
			image.setIclsId(iclsId);
			image.setImgName(file.getName());
			image.setImgPath(file.getPath());
			image.setImgSize(String.valueOf(file.length()));
			image.setImgSequence(String.format("%04d", i - 4));
			batch.getImages().add(image);
		}
		batch.setImgAmount(batch.getImages().size());
		System.out.println("added: " + client.addBatch(batch, key));

		Document stored = DocumentHelper.parseText(client.queryBatchByNo(iclsId, batchNo, key));
		String firstUrl = null;
		for (Object o : stored.getRootElement().element("images").elements("image")) {
			Element image = (Element) o;
			System.out.println("stored image " + image.elementText("imgSequence") + " " + image.elementText("imgName")
					+ " (" + image.elementText("imgSize") + " bytes): " + image.elementText("imgPath"));
			firstUrl = firstUrl == null ? image.elementText("imgPath") : firstUrl;
		}

		File original = new File(temp, batchNo + "-1");
		File thumbnail = new File(temp, batchNo + "-1-small");
		client.download(original.getPath(), firstUrl, false);
		client.download(thumbnail.getPath(), firstUrl, true);
		System.out.println("downloaded " + original + " (" + original.length() + " bytes), " + thumbnail + " ("
				+ thumbnail.length() + " bytes)");
		System.exit(0); // the client's connector threads would keep the JVM alive
	}
}
