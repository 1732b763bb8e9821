/*
 * Keeps a queue of idle SocketConn objects shared by all threads, with the number of open
 * connections tracked in StaticConfig.CONN_NUM. newInstance builds or rebuilds the pool, and
 * getCommProxy hands out nothing unless INIT_CONN_FLAG is 1. getCommProxy takes an idle
 * connection, or opens one while below CONN_MAX, or else waits. dispose either queues a returned
 * connection or closes it when enough are idle, while closeConn always closes. Each open in
 * initPool raises CONN_NUM and each close lowers it.
 */
package com.evlalin.pay.memshare.client;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * @ClassName: SocketConnPool
 * @Description: socket连接池
 */
public class SocketConnPool {
    private static Logger log = Logger.getLogger(SocketConnPool.class.getName());
    //唯一实例
    private static SocketConnPool connPool;
    //空闲连接队列
    public static volatile ConcurrentLinkedQueue<SocketConn> FREE_QUEUE = new ConcurrentLinkedQueue<SocketConn>();

    /**
     * @Description 创建队列的实例
     */
    public static void newInstance() {
        // Flag 2 makes getCommProxy return null during the rebuild, which SendHandler treats as
        // having no socket and retries after 500 ms.
        StaticConfig.INIT_CONN_FLAG = 2;
        if (connPool != null) {
            //关闭旧的空闲连接，借出的连接仍然计数，归还时再减少
            for (SocketConn idle = FREE_QUEUE.poll(); idle != null; idle = FREE_QUEUE.poll()) {
                closeConn(idle);
            }
            FREE_QUEUE = new ConcurrentLinkedQueue<SocketConn>();
        } else {
            // On the first build the count starts from zero. On a rebuild it is kept, so
            // connections still lent out remain counted.
            StaticConfig.CONN_NUM = new AtomicInteger(0);
        }
        // Keys restart at 1 on every build.
        StaticConfig.SOCKET_KEY = new AtomicInteger(1);
        // The constructor opens CONN_MIN connections through initPool before the flag turns back
        // to 1.
        connPool = new SocketConnPool();
        StaticConfig.INIT_CONN_FLAG = 1;
        // SendHandler compares the time of its failure with this value, so failures from before
        // this rebuild do not trigger another one.
        StaticConfig.CONN_INIT_TIME = System.currentTimeMillis();
    }

    public SocketConnPool() {
        initPool(StaticConfig.CONN_MIN);
    }

    /**
     * @param size
     * @Description 初始化指定容量的socket链接
     */
    public static synchronized void initPool(int size) {
        // The CONN_MAX check runs once before the loop, not for each connection. For example, size
        // 5 with CONN_NUM at 19 and CONN_MAX at 20 opens five connections.
        if (StaticConfig.CONN_MAX > StaticConfig.CONN_NUM.get()) {
            for (int i = 1; i <= size; i++) {
                try {
                    SocketConn commProxy = new SocketConn();
                    // The count rises only after the connect succeeds, so failed attempts do not
                    // raise CONN_NUM.
                    StaticConfig.CONN_NUM.incrementAndGet();
                    log.debug("counter num key:" + StaticConfig.CONN_NUM.get());
                    // Keys wrap back to 1 after 999999999.
                    if (StaticConfig.SOCKET_KEY.get() > 999999999) {
                        StaticConfig.SOCKET_KEY = new AtomicInteger(1);
                    }
                    commProxy.setKey(StaticConfig.SOCKET_KEY.getAndIncrement());
                    //加入队列
                    FREE_QUEUE.add(commProxy);
                } catch (Exception e) {
                    log.error("initPool:" + e);
                    try {
                        // The decrement of i below repeats this slot, so the method does not
                        // return until size connections are open. While the host is down it
                        // retries every 2 seconds and holds the class lock the whole time.
                        Thread.sleep(2000l);
                    } catch (Exception e1) {
                        log.error(e1);
                    }
                    //如果报错，2秒后尝试重新建立这个连接
                    i--;
                }
            }
        }

    }

    /**
     * @Description 获取一个空闲的socket连接
     */
    public static SocketConn getCommProxy() {
        SocketConn commProxy = null;
        try {
            // For any other flag value the method returns null at once.
            if (StaticConfig.INIT_CONN_FLAG == 1) {
                while (true) {
                    // An idle connection is taken first. If none is idle and CONN_NUM is below
                    // CONN_MAX, a new one is opened and the loop polls again. At the limit the
                    // thread sleeps 20 ms and checks again, with no timeout.
                    if (FREE_QUEUE.size() > 0) {
                        commProxy = FREE_QUEUE.poll();
                        log.debug("get socket key:" + commProxy.getKey() + ",connect num：" + StaticConfig.CONN_NUM.get());
                        break;

                    } else if (StaticConfig.CONN_MAX > StaticConfig.CONN_NUM.get()) {
                        log.debug("*************CONN_NUM:" + StaticConfig.CONN_NUM.get());
                        initPool(1);
                    } else {
                        Thread.sleep(20);
                    }
                }
            }
        } catch (Exception e) {
            log.error("get client connect error======null:" + e);
            // Any exception in the loop restarts the whole lookup. This includes a null from poll
            // when another thread takes the last idle connection after the size check.
            commProxy = getCommProxy();
        }
        return commProxy;
    }

    /**
     * 关闭连接
     *
     * @param socket
     */
    public static void dispose(SocketConn socket) {
        try {
            // With CONN_MIN at 5, a returned connection is closed when 5 or more are idle and
            // queued when 4 or fewer are.
            if (FREE_QUEUE.size() >= StaticConfig.CONN_MIN) {
                StaticConfig.CONN_NUM.decrementAndGet();
                log.debug("**********cancel connect：" + StaticConfig.CONN_NUM.get());
                socket.getInputStream().close();
                socket.getOutputStream().close();
                socket.close();
            } else {
                FREE_QUEUE.add(socket);
            }

        } catch (Exception e) {
            log.error("close conn fail:" + e);
        }

    }

    /**
     * 关闭出错或不再使用的连接，不放回队列
     *
     * @param socket
     */
    public static void closeConn(SocketConn socket) {
        // The count is lowered before closing, so it drops even if close throws.
        StaticConfig.CONN_NUM.decrementAndGet();
        try {
            socket.close();
        } catch (IOException e) {
            log.error("close conn fail:" + e);
        }
    }


}
