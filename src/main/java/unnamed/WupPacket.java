/*
 * Builds and parses length-prefixed request packets. put encodes each value on its own and files
 * the bytes under its key in an inner map whose only key is a type signature string. encode writes
 * that whole nested map into the header's buffer field, serializes the header and prepends a
 * four-byte total length. decode reverses this: it skips the prefix, reads the header, then parses
 * header.buffer back into the nested map. put, get, encode and decode all use the current encoding
 * field, so setEncoding affects only later calls.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 此Jce结构用于客户端和服务端交互. <br>
 * 协议格式为：<br>
 * 4个字节的包长度值 + 经Jce编码后的包头字节<br>
 * 其中:<br>
 * 包长度值 = 4 + 包头字节长度，包头的buffer字段保存经Jce编码后的data<br>
 */
public final class WupPacket extends Persistent { //Wup打包协议类

    /** 包头 */
    private RequestPacket header = new RequestPacket();
    /** 数据 */
    private Hashtable data = new Hashtable();
    /** 当前使用的编码，默认是UTF8 */
    private String encoding = "utf-8";

    // 初始化包版本号
    public WupPacket() {
        // The version is set once here; encode writes whatever the header holds at that time.
        header.version = 2;
    }

    /**
     * 编码整个包，结果的前4个字节为包长度
     */
    public final byte[] encode() throws IOException {
        //判断服务名称和函数名称是否为空
        if (header.servantName.equals("")) {
            // An empty servant name is rejected before anything is encoded, and the function name
            // check below works the same way.
            throw new IllegalArgumentException("servantName can not is null");
        }
        if (header.funcName.equals("")) {
            throw new IllegalArgumentException("funcName can not is null");
        }

        // 按照Jce方式编码
        DataBuffer os = new DataBuffer();
        // The encoding is set before the write so that strings inside the data map use it.
        os.setEncoding(encoding);
        // 将data变量的encode结果放入了buffer字段
        //参数是对应的数据
        os.write(data, 0);
        //给PacketHeader.buffer赋值
        header.buffer = os.toByteArray();

        // 写请求包
        //第二个字节数组，变量名仍为os
        os = new DataBuffer();
        os.setEncoding(encoding);
        // Writes the header, including the buffer field assigned just above, so that assignment
        // must come first.
        writeTo(os);
        //获取真正的字节数组
        byte[] bodyData = os.toByteArray();

        //最终字节数组，只是多4个字节表示整个真实长度
        byte[] finalData = new byte[4 + bodyData.length];
        // The prefix counts itself: a 10-byte body gives 14, written as 00 00 00 0E.
        System.arraycopy(intToBytes(4 + bodyData.length), 0, finalData, 0, 4);
        // The body goes right after the prefix; an empty body leaves only the four prefix bytes.
        if (bodyData.length > 0) {
            System.arraycopy(bodyData, 0, finalData, 4, bodyData.length);
        }
        return finalData;
    }

    /**
     * 解码整个包，跳过前4个字节的长度头
     */
    public final void decode(byte[] buffer) throws IOException {
        // Only the presence of the prefix is checked, and its value is not compared with the
        // buffer length.
        if (buffer.length < 4) {
            throw new IllegalArgumentException("decode package must include size head");
        }

        // Reading starts at offset 4, past the length prefix.
        DataBuffer is = new DataBuffer(buffer, 4);
        is.setEncoding(encoding);
        // Fills the header, including the buffer field that the next steps parse.
        readFrom(is);

        // 解析包头中的数据部分
        DataBuffer bs = new DataBuffer(header.buffer, 0);
        bs.setEncoding(encoding);
        // 说明：由于需要传递的目标类型是泛型 Map<String, Map<String, byte[]>> (dataHashtable),所以采用以下方法(可能效率比较低):
        Hashtable part = new Hashtable();
        // The read call takes a sample object to learn what shape to decode. This builds a map
        // from string to a map from string to byte array, using empty-string keys and an empty
        // array, so the reader knows the key and value types.
        part.put("", new byte[0]);
        data.clear();
        data.put("", part);
        // The decoded map replaces data entirely, so any earlier put entries are lost.
        data = (Hashtable) bs.read(data, 0, true);
    }

    /**
     设置后台服务名称
     @param servantName
     **/
    public final void setServantName(String servantName) {
        header.servantName = servantName;
    }

    public final void setFuncName(String funcName) {
        header.funcName = funcName;
    }

    public final void setRequestId(int requestId) {
        header.requestId = requestId;
    }

    /**
     将Jce包写入流.
     @param os 字节数组构成的流. 
     **/
    public final void writeTo(DataBuffer os) throws IOException {
        // Only the header is written; data reaches the stream through header.buffer, which encode
        // fills beforehand.
        header.writeTo(os);
    }

    /**
     从流中填充并解析成Jce包.
     @param is 流对象. 
     **/
    public final void readFrom(DataBuffer is) throws IOException {
        // Only the header is filled here; decode then parses its buffer into data.
        header.readFrom(is);
    }

    /**
     * 把整数转换成4个字节的byte数组
     */
    private static byte[] intToBytes(int integer) {
        byte[] bs = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Big-endian: byte i takes the bits shifted right by (3 - i) * 8, so 0x0000010E
            // becomes 00 01 0E after a leading 00.
            bs[i] = (byte) (integer >>> ((4 - 1 - i) << 3));
        }
        return bs;
    }

    /**
     获取当前包的名称.
     */
    public final String getName() {
        // collectTypeSignature uses this name as the signature when a WupPacket is put as a value.
        return "com.qq.jce.wup.UniPacket";
    }

    /**
     * 设置编码
     * @param encoding 编码
     */
    public final void setEncoding(String encoding) {
        // Values already passed to put keep the bytes they were encoded with under the previous
        // encoding.
        this.encoding = encoding;
    }

    /**
     * 放置对象，注意在本对象内部改变对象内容将不会被持久化
     * @param key 查找key
     * @param value 实现的JceStruct，或者基本类型(一律用对象类型表示)
     * @throws IOException
     */
    public final void put(String key, Object value) throws IOException {
        if(key == null) {
            throw new IllegalArgumentException("put key can not is null");
        }
        if(value == null) {
            throw new IllegalArgumentException("put value can not is null");
        }

        // 按照Jce方式编码
        DataBuffer os = new DataBuffer();
        os.setEncoding(encoding);
        // Each value is encoded alone at tag 0, independent of the other entries.
        os.write(value, 0);
        // 将value的encode结果放入bufferHashtable
        byte[] buf = os.toByteArray();

        Hashtable bufferHashtable = new Hashtable();
        Vector typeVector = new Vector();
        // Builds the signature from the runtime type. For example, a Vector of Integer gives
        // list<, int32, > which joins to list<int32>.
        collectTypeSignature(typeVector, value);

        // 取出每一个类型，并放入bufferHashtable
        StringBuffer sbType = new StringBuffer();
        final int size = typeVector.size();
        for (int i = 0; i < size; ++i) {
            sbType.append(typeVector.elementAt(i));
        }
        // The inner map holds exactly one signature entry, and a second put with the same key
        // replaces the whole inner map.
        bufferHashtable.put(sbType.toString(), buf);

        // 放入最外层data
        data.put(key, bufferHashtable);
    }

    /**
     * 依据传入的对象，在Hashtable中查找返回的对象，要求查找结果和其一致，传入的JceStruct一般都是new出来的
     * @param tmpObj 传入的对象
     * @param key 查找key，和put方法一致
     * @return 和tmpObj一致的Object内容，返回类型要在外部自己强制转换
     */
    public final Object get(final Object tmpObj, String key) {
        // A missing key returns null instead of throwing.
        if (!data.containsKey(key)) {
            return null;
        }

        // 取二进制流
        Hashtable returnDataHashtable = (Hashtable) data.get(key);
        byte[] sbuffer = new byte[0];

        // 只取第一个
        Enumeration en = returnDataHashtable.keys();
        // Only the first inner entry is decoded, and its signature is not compared with the type
        // of tmpObj. An empty inner map decodes an empty array.
        if (en.hasMoreElements()) {
            final String sKey = (String) en.nextElement();
            sbuffer = (byte[]) returnDataHashtable.get(sKey);
        }
        try {
            DataBuffer is = new DataBuffer(sbuffer, 0);
            is.setEncoding(encoding);
            // tmpObj tells the reader which type to produce, and the caller casts the result.
            return is.read(tmpObj, 0, true);
        } catch (Exception e) {
            // Any decode failure is rethrown as a RuntimeException that carries only the original
            // message.
            throw new RuntimeException(e.getMessage());
        }
    }

    // 类型签名收集器，用于收集类型声明
    private void collectTypeSignature(Vector typeVector, final Object obj) {
        // Array element types come from the array class alone, so a byte array maps to char and
        // unlisted array types map to ?.
        if (obj.getClass().isArray()) {
            // 下面的判断为 bytes, shorts, ints, longs, booleans
            typeVector.addElement("list<");
            if (obj instanceof byte[]) {
                typeVector.addElement("char");
            } else if (obj instanceof short[]) {
                typeVector.addElement("short");
            } else if (obj instanceof int[]) {
                typeVector.addElement("int32");
            } else if (obj instanceof long[]) {
                typeVector.addElement("int64");
            } else if (obj instanceof boolean[]) {
                typeVector.addElement("bool");
            } else if (obj instanceof String[]) {
                typeVector.addElement("string");
            } else {
                typeVector.addElement("?");
            }

            typeVector.addElement(">");
        } else if (obj instanceof Vector) {
            // 下面的判断用于List
            typeVector.addElement("list<");
            final Vector vector = (Vector) obj;
            // Only the first element sets the element type, and an empty Vector gives list<?>.
            if (vector.size() > 0) {
                collectTypeSignature(typeVector, vector.elementAt(0));
            } else {
                typeVector.addElement("?");
            }

            typeVector.addElement(">");
        } else if (obj instanceof Hashtable) {
            // 下面的判断用于Map
            typeVector.addElement("map<");
            final Hashtable ht = (Hashtable) obj;
            // An empty Hashtable gives map<?,?>.
            if (ht.size() > 0) {
                Enumeration keys = ht.keys();
                // The key and value parts of the signature are taken from the first entry.
                Object key = keys.nextElement();
                collectTypeSignature(typeVector, key);
                typeVector.addElement(",");
                collectTypeSignature(typeVector, ht.get(key));
            } else {
                typeVector.addElement("?");
                typeVector.addElement(",");
                typeVector.addElement("?");
            }

            typeVector.addElement(">");
        } else if (obj instanceof Persistent) {
            // 下面的判断用于自定义类
            typeVector.addElement(((Persistent) obj).getName());
        } else {
            // 下面的判断用于基本类型
            if (obj instanceof Byte) {
                // A boxed Byte maps to char, the same as a byte array element.
                typeVector.addElement("char");
            } else if (obj instanceof Short) {
                typeVector.addElement("short");
            } else if (obj instanceof Integer) {
                typeVector.addElement("int32");
            } else if (obj instanceof Long) {
                typeVector.addElement("int64");
            } else if (obj instanceof Boolean) {
                typeVector.addElement("bool");
            } else if (obj instanceof String) {
                typeVector.addElement("string");
            } else {
                // Any other type is recorded as ?.
                typeVector.addElement("?");
            }
        }
    }
}
