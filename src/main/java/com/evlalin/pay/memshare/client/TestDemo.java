/*
 * Sends a single request through SendHandler and prints the reply. loadConfig first sets up a pool
 * of 2 to 5 connections on port 10001 with a 30-second connect timeout, taking the host from the
 * ENPYT_MACHINE_IP system property when it is set.
 */
package com.evlalin.pay.memshare.client;

import java.util.HashMap;
import java.util.Map;

public class TestDemo {
    public static void main(String[] args) throws Exception {
        StaticConfig.loadConfig(System.getProperty("ENPYT_MACHINE_IP", "172.25.88.104"), 10001, 30000, 2, 5);


        Map<String, String> reqMap = new HashMap<>();
        String table = "SIGN_INFO";
        String id = "67";
        reqMap.put("MSG_SEQ_ID", "1234567");
        reqMap.put("MSG_TYPE", "4");
        reqMap.put("TABLE", table);
        reqMap.put("ID", id);
        reqMap.put("MSG_SQL", "UPDATE SIGN_INFO SET STATUS='Y' WHERE ID='67'");
        reqMap.put("UDT_FLAG", "0");
        // times starts at 0, which gives the full retry allowance.
        Map<String, String> respMap = SendHandler.sendHandler(reqMap, 0);
        System.out.println(respMap.toString());
    }
}
