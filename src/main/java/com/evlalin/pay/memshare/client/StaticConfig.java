/*
 * Holds the process-wide settings and counters read by the pool, the connections and SendHandler:
 * host, port, connect timeout, pool bounds, the open-connection count, the key counter, the pool
 * state flag and the last rebuild time. Until loadConfig runs, INIT_CONN_FLAG stays 0 and
 * getCommProxy returns no connection. loadConfig stores the connection values and then rebuilds
 * the pool with them.
 */
package com.evlalin.pay.memshare.client;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * @ClassName: StaticConfig
 * @Description: 基本静态数据的配置，例如：与加密机通讯的数据信息
 */
public class StaticConfig {
    //加密机的IP地址
    public static String ENPYT_MACHINE_IP = "172.25.80.18";
    //连接超时时间
    public static int CONN_TIMEOUT = 30000;
    //当前链接的个数
    public static volatile AtomicInteger CONN_NUM = new AtomicInteger(0);
    //socket链接的主键信息
    public static volatile AtomicInteger SOCKET_KEY = new AtomicInteger(1);
    //连接端口
    public static int ENPYT_MACHINE_PORT = 9191;
    //最小的连接数
    public static int CONN_MIN = 5;
    //最大的连接数（若请求较大时，会自动增长连接数，但不能大于此最大值）
    public static int CONN_MAX = 20;
    //业务类型
    public static String BUSI_TYPE = "BUSI_TYPE";
    //请求数据长度
    public static String REQ_MSG_LENGTH = "REQ_MSG_LENGTH";
    //请求报文内容
    public static String REQ_MSG_BODY = "REQ_MSG_BODY";
    //响应数据长度
    public static String RESP_MSG_LENGTH = "RESP_MSG_LENGTH";
    //响应数据内容
    public static String RESP_MSG_BODY = "RESP_MSG_BODY";
    //连接标识
    public static volatile int INIT_CONN_FLAG = 0;
    //连接初始化时间
    public static volatile Long CONN_INIT_TIME = System.currentTimeMillis();

    /**
     * @Description 用户初始化设置加密机的相应配置
     */
    public static void loadConfig(String ip, int port, int connTimeout, int connmin, int connmax) {
        // These values apply to connections opened after this point, which newInstance does below
        // once the idle old connections are closed.
        ENPYT_MACHINE_IP = ip;
        ENPYT_MACHINE_PORT = port;
        CONN_TIMEOUT = connTimeout;
        CONN_MIN = connmin;
        CONN_MAX = connmax;
        //初始化连接池
        SocketConnPool.newInstance();
    }
}
