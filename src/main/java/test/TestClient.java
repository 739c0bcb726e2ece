package test;

import cn.net.dorrifen.transport.SinoImageClient;

public class TestClient {

	public static void getBatchNoOnce(String[] args) {

		String ip = "203.0.113.1";
		String port = "9080";
		String iclsId = "10001";
		boolean isCell = true;
		String folderPath = "D://sinoimagetst";

		SinoImageClient client = new SinoImageClient(ip, port, iclsId, isCell, folderPath);

		String map = client.getBatchNo("teller", "tst", "IMMEDA", "");
		System.out.println(map);
	}

	public static void main(String[] args) {
		// Runs 1300 calls, each with a new client; getBatchNoOnce never reads args, so null suffices.
		for(int i=0;i<1300;i++){
			getBatchNoOnce(null);
		}
	}

}
