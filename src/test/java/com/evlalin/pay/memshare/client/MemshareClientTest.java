package com.evlalin.pay.memshare.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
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
        // The server applies this SET to Redis row 67 of SIGN_INFO, so status decides what
        // storedStatus reads back afterwards.
        reqMap.put("MSG_SQL", "UPDATE SIGN_INFO SET STATUS='" + status + "' WHERE ID='67'");
        reqMap.put("UDT_FLAG", "0");
        return reqMap;
    }

    private interface Handler {
        void handle(Socket socket) throws Exception;
    }

    //在空闲端口上启动一个出错的服务端，依次处理每个连接后关闭（连接出错时接着处理下一个）
    private static int listen(Handler handler) throws Exception {
        // Port 0 picks a free loopback port, returned below; 50 is the backlog.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (true) {
                // Each socket is closed after its handler, and any exception just moves on to the
                // next accept, so one broken exchange does not stop the server.
                try (Socket socket = server.accept()) {
                    handler.handle(socket);
                } catch (Exception e) {
                    continue;
                }
            }
        });
        // Daemon, so the endless accept loop does not keep the JVM alive after the tests.
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    private static String storedStatus() throws Exception {
        // Reads back the row the server serialized; if no row exists, getBHashMap gives null and
        // byteToObject throws.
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
        // 大于10KB的请求
        Map<String, String> big = update("2", "N");
        // 11 * 1024 'x' characters push the serialized request past 10 KB.
        big.put("NOTE", new String(new char[11 * 1024]).replace('\0', 'x'));
        assertEquals("200", SendHandler.sendHandler(big, 0).get("STATUS"));
        assertEquals("N", storedStatus());
        // 响应分几段到达
        int splitPort = listen(socket -> {
            // Request frame: one flag byte, then a length that counts its own 4 bytes, so length -
            // 4 body bytes follow.
            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.read();
            in.readFully(new byte[in.readInt() - 4]);
            byte[] body = ByteUtil.ObjectToByte(new HashMap<>(update("4", "Y")));
            // Reply frame: flag 'h', a 4-byte length of the body alone, then the body, 5 header
            // bytes in all.
            byte[] frame = ByteBuffer.allocate(5 + body.length).put((byte) 'h').putInt(body.length).put(body).array();
            OutputStream out = socket.getOutputStream();
            // Sent as 3 bytes, then 100, then the rest, with pauses, so even the length field is
            // cut after its first 2 bytes; the serialized map is well over 98 bytes, so the last
            // count is positive.
            out.write(frame, 0, 3);
            Thread.sleep(100);
            out.write(frame, 3, 100);
            Thread.sleep(100);
            out.write(frame, 103, frame.length - 103);
        });
        StaticConfig.loadConfig("127.0.0.1", splitPort, 30000, 1, 2);
        // The split server echoes the request map, so equality shows the client reassembled the
        // reply from all three pieces.
        assertEquals(update("4", "Y"), SendHandler.sendHandler(update("4", "Y"), 0));
    }

    @Test
    public void poolGrowsUpToMaxAndKeepsMinOnDispose() throws Exception {
        StaticConfig.loadConfig("127.0.0.1", port, 30000, 2, 3);
        // Right after loadConfig the pool holds 2 idle connections and counts 2, matching the
        // argument 2; the argument 3 caps growth.
        assertEquals(2, SocketConnPool.FREE_QUEUE.size());
        assertEquals(2, StaticConfig.CONN_NUM.get());
        SocketConn a = SocketConnPool.getCommProxy();
        SocketConn b = SocketConnPool.getCommProxy();
        // The third borrow finds the queue empty and opens a new connection, raising the count to
        // the cap of 3.
        SocketConn c = SocketConnPool.getCommProxy();
        assertEquals(3, StaticConfig.CONN_NUM.get());
        // 所有连接都在使用且已到CONN_MAX：等待归还
        FutureTask<SocketConn> waiting = new FutureTask<>(SocketConnPool::getCommProxy);
        Thread borrower = new Thread(waiting);
        borrower.setDaemon(true);
        borrower.start();
        // 300 ms lets the borrower reach its wait; it must still block, and no fourth connection
        // may be opened.
        Thread.sleep(300);
        assertFalse(waiting.isDone());
        assertEquals(3, StaticConfig.CONN_NUM.get());
        SocketConnPool.dispose(a);
        // The returned connection is handed to the blocked borrower as the same object.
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
        // 重新加载配置：关闭空闲的旧连接，借出的连接仍然计数
        SocketConn borrowed = SocketConnPool.getCommProxy();
        SocketConn idle = SocketConnPool.FREE_QUEUE.peek();
        // Reloading with one connection lent closes the idle ones but leaves the lent one open and
        // still counted, giving 3.
        StaticConfig.loadConfig("127.0.0.1", port, 30000, 2, 3);
        assertTrue(idle.isClosed());
        assertFalse(borrowed.isClosed());
        assertEquals(3, StaticConfig.CONN_NUM.get());
        SocketConnPool.dispose(borrowed);
    }

    @Test(timeout = 60000)
    public void errorPaths() throws Exception {
        assertEquals("404", SendHandler.errorResp().get("STATUS"));
        // 没有连接池：重试20次后抛出异常
        StaticConfig.INIT_CONN_FLAG = 0;
        long start = System.currentTimeMillis();
        Exception e = assertThrows(Exception.class, () -> SendHandler.sendHandler(update("4", "Y"), 0));
        assertEquals("加密机连接异常...", e.getMessage());
        assertTrue(System.currentTimeMillis() - start >= 20 * 500);
        // 每次都是I/O错误（连接被重置）：出错的连接被关闭，重试20次后抛出异常
        StaticConfig.loadConfig("127.0.0.1", listen(socket -> {
            // Linger 0 makes close send a reset, so reading one byte and returning resets the
            // client's connection in mid-request.
            socket.setSoLinger(true, 0);
            socket.getInputStream().read();
        }), 30000, 1, 2);
        e = assertThrows(Exception.class, () -> SendHandler.sendHandler(update("4", "Y"), 0));
        assertEquals("加密机连接异常...", e.getMessage());
        // Each reset connection must have been closed and uncounted, leaving the count equal to
        // the idle queue size.
        assertEquals(SocketConnPool.FREE_QUEUE.size(), StaticConfig.CONN_NUM.get());
    }
}
