package com.evlalin.pay.memshare.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.evlalin.pay.memshare.stub.MemshareServerStub;

/**
 * @ClassName: MemshareClientTest
 * @Description: 客户端的测试：Redis需在127.0.0.1:6379运行，加密机的替身在本进程的空闲端口上启动
 */
public class MemshareClientTest {
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = MemshareServerStub.start(0);
    }

    //与TestDemo、TestThread相同的更新请求
    private static Map<String, String> update(String msgType, String status) {
        Map<String, String> reqMap = new HashMap<>();
        reqMap.put("MSG_SEQ_ID", "1234567");
        reqMap.put("MSG_TYPE", msgType);
        reqMap.put("TABLE", "SIGN_INFO");
        reqMap.put("ID", "67");
        reqMap.put("MSG_SQL", "UPDATE SIGN_INFO SET STATUS='" + status + "' WHERE ID='67'");
        reqMap.put("UDT_FLAG", "0");
        return reqMap;
    }

    private static String storedStatus() throws Exception {
        Map<String, String> row = (Map<String, String>) ByteUtil.byteToObject(RedisUtil.getBHashMap("SIGN_INFO", "67"));
        return row.get("STATUS");
    }

    @Test
    public void updatesAreSentAndReplied() throws Exception {
        StaticConfig.loadConfig("127.0.0.1", port, 30000, 2, 5);
        Map<String, String> respMap = SendHandler.sendHandler(update("4", "Y"), 0);
        assertEquals("1234567", respMap.get("MSG_SEQ_ID"));
        assertEquals("200", respMap.get("STATUS"));
        assertEquals("Y", storedStatus());
        assertEquals("200", SendHandler.sendHandler(update("2", "N"), 0).get("STATUS"));
        assertEquals("N", storedStatus());
    }

    @Test
    public void poolGrowsUpToMaxAndKeepsMinOnDispose() throws Exception {
        StaticConfig.loadConfig("127.0.0.1", port, 30000, 2, 3);
        assertEquals(2, SocketConnPool.FREE_QUEUE.size());
        assertEquals(2, StaticConfig.CONN_NUM.get());
        SocketConn a = SocketConnPool.getCommProxy();
        SocketConn b = SocketConnPool.getCommProxy();
        SocketConn c = SocketConnPool.getCommProxy();
        assertEquals(3, StaticConfig.CONN_NUM.get());
        // 所有连接都在使用且已到CONN_MAX：等待归还
        FutureTask<SocketConn> waiting = new FutureTask<>(SocketConnPool::getCommProxy);
        Thread borrower = new Thread(waiting);
        borrower.setDaemon(true);
        borrower.start();
        Thread.sleep(300);
        assertFalse(waiting.isDone());
        assertEquals(3, StaticConfig.CONN_NUM.get());
        SocketConnPool.dispose(a);
        assertSame(a, waiting.get(5, TimeUnit.SECONDS));
        // 空闲数低于CONN_MIN时放回队列，达到时关闭
        SocketConnPool.dispose(a);
        SocketConnPool.dispose(b);
        assertEquals(2, SocketConnPool.FREE_QUEUE.size());
        assertFalse(c.isClosed());
        SocketConnPool.dispose(c);
        assertTrue(c.isClosed());
        assertEquals(2, SocketConnPool.FREE_QUEUE.size());
        assertEquals(2, StaticConfig.CONN_NUM.get());
    }

    @Test
    public void errorPaths() throws Exception {
        assertEquals("404", SendHandler.errorResp().get("STATUS"));
        StaticConfig.INIT_CONN_FLAG = 0;
        long start = System.currentTimeMillis();
        assertTrue(SendHandler.sendHandler(update("4", "Y"), 0).isEmpty());
        assertTrue(System.currentTimeMillis() - start >= 20 * 500);
    }
}
