/*
 * Wraps one TCP connection to the host and port in StaticConfig, opened in the constructor with
 * the configured connect timeout. It keeps the connection's streams for SendHandler to write and
 * read, while SocketConnPool sets its key and decides when it is closed.
 */
package com.evlalin.pay.memshare.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * @ClassName: SocketConn
 * @Description: Socket的链接获取类
 */
public class SocketConn {
    private static final Logger log = Logger.getLogger(SocketConn.class);
    private Socket socket = null;
    private OutputStream out = null;
    private InputStream in = null;
    /**
     * Set by SocketConnPool from SOCKET_KEY and used only in log lines; it stays 0 until then.
     */
    private int key = 0;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public SocketConn() throws Exception {
        try {
            this.socket = new Socket();
            // The timeout is in milliseconds.
            this.socket.connect(new InetSocketAddress(StaticConfig.ENPYT_MACHINE_IP, StaticConfig.ENPYT_MACHINE_PORT), StaticConfig.CONN_TIMEOUT);
            //获取socket的输出输入流
            out = socket.getOutputStream();
            in = socket.getInputStream();
            log.info("建立连接成功");
        } catch (IOException e) {
            log.error("CommProxy:" + e);
            // Wrapping the error in a plain Exception lets initPool's catch handle it and retry.
            throw new Exception(e);
        }

    }

    //获取输出流
    public OutputStream getOutputStream() {
        return out;
    }

    //获取输入流
    public InputStream getInputStream() {
        return in;
    }

    //判断连接是否已断开
    public boolean isClosed() {
        boolean flag = false;
        try {
            // Any exception while sending one urgent byte, not just an I/O one, counts as closed.
            socket.sendUrgentData(0xFF);
        } catch (Exception ex) {
            flag = true;
        }
        return flag;
    }

    public void close() throws IOException {
        // An already closed socket is skipped, so calling close after dispose has closed the
        // streams does no harm.
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
    }
}
