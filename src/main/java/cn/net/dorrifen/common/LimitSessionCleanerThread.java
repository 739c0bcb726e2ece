/*
 * Every three minutes, forever, calls StreamLimitManager.cleanSession with the current time,
 * ignoring interrupts and any exception so the loop keeps going.
 */
package cn.net.dorrifen.common;

import cn.net.dorrifen.transport.core.StreamLimitManager;

public class LimitSessionCleanerThread implements Runnable {

	@Override
	public void run() {
		while (true) {
			try {
				Thread.currentThread().sleep(180000L);
			} catch (InterruptedException e) {
			}
			try {
			    StreamLimitManager.cleanSession(System.currentTimeMillis());
			} catch (Exception e) {
				
			}
		}
	}
	
	public static void main(String[] args) {
		new Thread(new LimitSessionCleanerThread()).start();
    }

}
