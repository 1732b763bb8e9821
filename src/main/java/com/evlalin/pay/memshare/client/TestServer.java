/*
 * Loads the same settings as TestDemo, then starts one thread running a TestThread, which loops
 * sending requests.
 */
package com.evlalin.pay.memshare.client;

public class TestServer {
    public static void main(String[] args) throws InterruptedException {
        TestThread testThread = new TestThread();
        StaticConfig.loadConfig(System.getProperty("ENPYT_MACHINE_IP", "172.25.88.104"), 10001, 30000, 2, 5);
        for (int i = 0; i < 1; i++) {
            new Thread(testThread).start();
            Thread.sleep(5);
        }
    }
}
