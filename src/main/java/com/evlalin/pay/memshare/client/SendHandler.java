/*
 * Sends one request map to the remote machine over a pooled socket and returns the reply map. The
 * map is turned into bytes with ByteUtil and framed as the byte 'h', a four-byte length and the
 * body; the reply is read with the same flag and length layout. A connection is borrowed from
 * SocketConnPool, handed back with dispose after a good reply, and closed with closeConn after a
 * bad flag or an error. A missing socket or an I/O error is retried by recursion, with the attempt
 * count carried in times.
 */
package com.evlalin.pay.memshare.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;

/**
 * @ClassName: SendHandler
 * @Description: 网络传输的具体实现类
 */
public class SendHandler {
    /**
     * 输出log到控制台或者文件中
     */
    private static final Logger log = Logger.getLogger(SendHandler.class);

    /**
     * @param map   请求数据
     * @param times 已重试的次数
     * @return 响应数据
     * @Description 发送和接受的办法实现
     */
    public static Map<String, String> sendHandler(Map<String, String> map, int times) throws Exception {
        // 获取一个socket连接
        SocketConn socket = SocketConnPool.getCommProxy();
        Map<String, String> retMap = new HashMap<String, String>();
        // The 10 KB start size is only a hint; auto-expand lets a larger body grow the buffer.
        IoBuffer buffer = IoBuffer.allocate(10 * 1024);
        buffer.setAutoExpand(true);
        try {
            if (null != map && null != socket) {
                // 获取socket的指定输出输入流
                OutputStream out = socket.getOutputStream();
                byte[] bt = ByteUtil.ObjectToByte(map);
                buffer.put((byte) 'h');
                // The length field counts the body plus four. For example, a 100-byte body is sent
                // as 'h', the int 104 and the 100 bytes, 105 bytes in all.
                buffer.putInt(bt.length + 4);
                buffer.put(bt);
                // flip sets the limit to the bytes written, so the copy below takes exactly the
                // frame and not the spare capacity.
                buffer.flip();
                byte[] sendbt = new byte[buffer.limit()];
                buffer.get(sendbt);
                // 发送数据
                out.write(sendbt);
                // 获取响应输流
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] respflag = new byte[1];
                // This is a single one-byte read. At end of stream it returns -1 and leaves the
                // byte at 0, which fails the 'h' check below.
                in.read(respflag);
                IoBuffer respBuffer = IoBuffer.allocate(1024);
                byte flagbt = respflag[0];
                if (flagbt == 'h') {
                    // 4个字节，表示长度信息
                    byte[] lenbt = new byte[4];
                    in.readFully(lenbt);
                    // The four bytes go through an IoBuffer so that getInt decodes them in the
                    // same byte order that putInt used when sending.
                    respBuffer.put(lenbt);
                    respBuffer.flip();
                    // Unlike the request, this value is used as the exact body size. readFully
                    // blocks until that many bytes arrive or throws EOFException, which is an
                    // IOException and is handled below.
                    int len = respBuffer.getInt();
                    byte[] contentbt = new byte[len];
                    in.readFully(contentbt);
                    // 返回接受的数据
                    Map<String, String> respMap = (Map<String, String>) ByteUtil.byteToObject(contentbt);
                    // 输出内容到控制台
                    log.info("ThreadId=" + Thread.currentThread().getId() + ",返回数据为：" + respMap.toString());
                    retMap = respMap;
                    // 关闭请求数据的链接
                    SocketConnPool.dispose(socket);
                } else {
                    // 响应标识不对或流已结束时关闭，不放回连接池
                    SocketConnPool.closeConn(socket);
                }
            } else if (null == socket) {
                // 出现异常 ，则等待500ms 然后再继续进行连接
                Thread.sleep(500l);
                // This exception is caught by the generic handler below, which rethrows it because
                // socket is null. A chain started at 0 sleeps 22 times, about 11 seconds, before
                // the call entered with 21 throws.
                if (times > 20) {
                    // 如果尝试20次都无法进行连接，则抛出异常信息
                    throw new Exception("加密机连接异常...");
                }
                times++;
                // 若socket为null需要重新获取socket的链接
                retMap = sendHandler(map, times);
            }
        } catch (IOException e) {
            log.error("连接异常 ：" + e);
            // The failed connection is closed and uncounted rather than returned, so a broken
            // stream is not put back in FREE_QUEUE.
            SocketConnPool.closeConn(socket);
            // 如果连接地址或者端口发生改变的时候需要重新初始化连接池
            Long currentTime = System.currentTimeMillis();
            synchronized (SocketConnPool.class) {
                if (currentTime > StaticConfig.CONN_INIT_TIME && StaticConfig.INIT_CONN_FLAG == 1) {
                    SocketConnPool.newInstance();

                }
            }
            // This is thrown outside the try, so it goes straight to the caller.
            if (times > 20) {
                // 如果尝试20次都无法完成请求，则抛出异常信息
                throw new Exception("加密机连接异常...");
            }
            try {
                times++;
                retMap = sendHandler(map, times);
            } catch (Exception e1) {
                log.error(e);
                throw e1;
            }

        } catch (Exception e) {
            log.error("发送数据异常：" + e);
            // With a socket in hand, the error is swallowed, the connection is closed and the
            // empty map is returned.
            if (null == socket) {
                // 重试次数用尽的异常交给调用方
                throw e;
            }
            SocketConnPool.closeConn(socket);
        }
        // The map is empty unless a reply flagged 'h' was read here or returned by a retry.
        return retMap;
    }

    /**
     * @Description 返回错误时的数据
     */
    public static Map<String, String> errorResp() {
        // A fresh map is built on each call, holding only STATUS set to 404.
        Map<String, String> retMap = new HashMap<>();
        retMap.put("STATUS", "404");
        log.error("连接异常");
        return retMap;
    }


}
