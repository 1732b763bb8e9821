/*
 * Converts objects to bytes with Java serialization and back, the form in which rows are kept as
 * Redis hash values.
 */
package com.evlalin.pay.memshare.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * @ClassName: ByteUtil
 * @Description: 对象与字节数组的互相转换（Java序列化）
 */
public class ByteUtil {

    /**
     * @param obj 要转换的对象
     * @return 序列化后的字节数组
     * @Description 对象转换为字节数组
     */
    public static byte[] ObjectToByte(Object obj) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Closing flushes buffered data into bo, so toByteArray runs only after this block.
        try (ObjectOutputStream oo = new ObjectOutputStream(bo)) {
            oo.writeObject(obj);
        }
        return bo.toByteArray();
    }

    /**
     * @param bytes 序列化后的字节数组
     * @return 还原的对象
     * @Description 字节数组转换为对象
     */
    public static Object byteToObject(byte[] bytes) throws IOException, ClassNotFoundException {
        // Empty bytes throw EOFException when the header is read; null bytes throw
        // NullPointerException.
        try (ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return oi.readObject();
        }
    }
}
