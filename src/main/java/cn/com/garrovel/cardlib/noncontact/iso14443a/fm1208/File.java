package cn.com.garrovel.cardlib.noncontact.iso14443a.fm1208;

/**
 * 文件定义
 */
public class File {

    /**
     * Single-byte file type codes for the kinds of file createFile can build. The class has no
     * access modifier, so only code in the fm1208 package can use it.
     */
    class Type {
        /**
         * "透明文件"：Transparent (二进制文件 8Byte型)，包括：无结构的二进制文件
         */
        public static final byte BINARY = 0x28;

        /**
         * "循环文件"：Loop(循环 46Byte型 循环顺序 文件的末记录被指定为首记录，指向上一记录的指针
         * 指向记录的开头。头指针指向末记录)
         */
        public static final byte LOOP = 0x2E;

        /**
         * "线性定长记录"：Fixed Linear record file(线性或顺序 42Byte型 顺序 记录大小相同)
         */
        public static final byte FIXED_LENGTH_RECORD = 0x2A;

        /**
         * "线性变长记录"：Variable Linear record file(线性或顺序 44Byte型 顺序即非索引 记录可变)
         */
        public static final byte VARIABLE_LENGTH_RECORDS = 0x2C;

        /**
         * 密钥文件.KEY 3FByte型
         */
        public static final byte KEY = 0x3F;

    }
}
