/*
 * Any first byte other than 'h' ends the connection. Otherwise the request length counts its own
 * four bytes, while the reply length does not. The handler loads the serialized row at hash TABLE,
 * field ID, or starts a row holding only ID. It overwrites just the columns quoted in the SET
 * clause and writes the whole map back, so columns not named in the SQL keep their stored values.
 */
package com.evlalin.pay.memshare.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.evlalin.pay.memshare.client.ByteUtil;
import com.evlalin.pay.memshare.client.RedisUtil;

import redis.clients.jedis.Jedis;

/**
 * @ClassName: MemshareServerStub
 * @Description: 加密机（memshare服务端）的替身，不是真正的服务端：仅供本地运行和测试。
 * 在127.0.0.1上监听，每个连接一个线程；按请求的MSG_SQL中SET子句的COLUMN='value'更新Redis中
 * hash TABLE、field ID 的行，回复MSG_SEQ_ID和STATUS 200。
 */
public class MemshareServerStub {
    private static final Logger log = Logger.getLogger(MemshareServerStub.class);
    //SET子句（到WHERE或结尾为止）
    private static final Pattern SET_CLAUSE = Pattern.compile("(?is)\\bSET\\b(.*?)(\\bWHERE\\b|$)");
    //SET子句中的 COLUMN='value'
    private static final Pattern COLUMN_VALUE = Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'");

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 10001);
        Thread.currentThread().join();
    }

    /**
     * @param port 监听端口，0为任意空闲端口
     * @return 实际监听的端口
     * @Description 启动监听，在后台线程接受连接
     */
    public static int start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(socket));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    log.error("accept:" + e);
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        log.info("memshare stand-in listening on 127.0.0.1:" + server.getLocalPort());
        return server.getLocalPort();
    }

    /**
     * @Description 一个连接上依次处理多个请求，直到对方关闭
     */
    private static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int flag = in.read();
                if (flag != 'h') {
                    return;
                }
                // 请求的长度包含自身的4个字节
                byte[] body = new byte[in.readInt() - 4];
                in.readFully(body);
                byte[] resp = ByteUtil.ObjectToByte(handle((Map<String, String>) ByteUtil.byteToObject(body)));
                // 响应的长度不含自身
                out.write('h');
                out.writeInt(resp.length);
                out.write(resp);
                out.flush();
            }
        } catch (EOFException e) {
            log.debug("connection closed");
        } catch (Exception e) {
            log.error("serve:" + e);
        }
    }

    /**
     * @param req 请求数据
     * @return 响应数据
     * @Description 将SET子句的值写入Redis中的行
     */
    private static Map<String, String> handle(Map<String, String> req) throws Exception {
        String table = req.get("TABLE");
        String id = req.get("ID");
        byte[] value = RedisUtil.getBHashMap(table, id);
        Map<String, String> row = value == null ? new HashMap<>(Collections.singletonMap("ID", id))
                : (Map<String, String>) ByteUtil.byteToObject(value);
        Matcher set = SET_CLAUSE.matcher(req.get("MSG_SQL"));
        if (set.find()) {
            Matcher pair = COLUMN_VALUE.matcher(set.group(1));
            while (pair.find()) {
                row.put(pair.group(1), pair.group(2));
            }
        }
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.hset(table.getBytes(StandardCharsets.UTF_8), id.getBytes(StandardCharsets.UTF_8), ByteUtil.ObjectToByte(row));
        }
        Map<String, String> resp = new HashMap<>();
        resp.put("MSG_SEQ_ID", req.get("MSG_SEQ_ID"));
        resp.put("STATUS", "200");
        return resp;
    }
}
