/*
 * Fetches one image of a fixed batch through SinoImageClient and prints the local path of the
 * returned batch.
 */
package test;

import cn.net.dorrifen.domain.BatchInfo;
import cn.net.dorrifen.transport.SinoImageClient;

import org.apache.log4j.Logger;

public class TestPool {
	
	/**
	 * Settings read by getBatchNo; of these, only ip, both ports, isCell, tempPath and the request
	 * values reach the client.
	 */
	private static String ip="203.0.113.2";
	private static String socketPort="10001";
	private static String httpPort="8080";
	private static String key="0";
	private static String bankNo="1311";
	private static String tellerNo="tstdev";
	private static String iclsId="TEST";
	private static boolean isCell=false;
	private static String tempPath="D:\\LRPath";
	private static Logger log = Logger.getLogger(TestPool.class);
	
	private static String batchNo="WD222000No001000TEST0014062317345202";
	
	private static String imgSeq="0001";
	
	/**
	 * Builds a new client on each call, then requests image imgSeq of batchNo under iclsId with
	 * key.
	 */
	public static BatchInfo getBatchNo(){
		SinoImageClient client = new SinoImageClient(ip, httpPort,socketPort,isCell,tempPath);
		return client.getImage(iclsId,batchNo,imgSeq,key);
	}
	
	public static void main(String[] args){
		BatchInfo batch = getBatchNo();
		String imagePath = batch.getBatchPath();
		System.out.println(imagePath);
	}
	
}
