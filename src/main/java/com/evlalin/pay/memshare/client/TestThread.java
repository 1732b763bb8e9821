/*
 * Runs a loop that sends an update request through SendHandler every 200 ms, printing any failure
 * and carrying on. Its main method instead passes the same table and id to RedisUtil.getBHashMap
 * and prints the returned bytes decoded by ByteUtil as a map.
 */
package com.evlalin.pay.memshare.client;

import java.util.HashMap;
import java.util.Map;

public class TestThread implements Runnable {
    static String table = "SIGN_INFO";
    static String id = "67";
    private boolean flag = true;

    @Override
    public void run() {
        // flag is never changed in this class, so the loop runs until the thread is stopped from
        // outside.
        while (flag) {
            try {
                Map<String, String> reqMap = new HashMap<>();
                reqMap.put("MSG_SEQ_ID", "1234567");
                reqMap.put("MSG_TYPE", "2");
                reqMap.put("TABLE", table);
                reqMap.put("ID", id);
                reqMap.put("MSG_SQL", "UPDATE SIGN_INFO SET STATUS='N' WHERE ID='67'");
                reqMap.put("UDT_FLAG", "0");
                // The reply is discarded, and only exceptions are reported.
                SendHandler.sendHandler(reqMap, 0);
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    public static void main(String[] args) {
        try {
            // Exceptions from the read or the decode are swallowed by the empty catch.
            byte[] value = RedisUtil.getBHashMap(table, id);
            Map<String,String> map = (Map<String, String>) ByteUtil.byteToObject(value);
            System.out.println(map.toString());
        }catch (Exception e){

        }
    }
}
