/*
 * Collects the byte values of the card reader's serial protocol: frame head and direction markers,
 * response status codes, command codes for each card family, the CLA and INS bytes of the APDUs
 * used for CPU-card file and key handling, default file IDs and key, APDU success status words,
 * and response codes for the magnetic and SLE4442 families. All members are static fields with
 * fixed initial values, and nothing is computed.
 */
package cn.com.garrovel.cardlib;

public class Command {
    // 请求帧
    public static final byte COMMAND_HEAD = 0x40;
    /**
     * Direction markers: 0x00 for a frame sent to the reader, 0x01 for its reply.
     */
    public static final byte COMMAND_REQUEST = 0x00;
    public static final byte COMMAND_RESPONSE = 0x01;

    /**
     * CardManager treats a reply as successful only when byte index 3 equals 1, the same value as
     * RESPONSE_CODE_SUCCESS; 0 is the failure value.
     */
    public static final byte RESPONSE_CODE_SUCCESS = (byte) 0x01;
    public static final byte RESPONSE_CODE_FAILURE = (byte) 0x00;

    // 寻卡TYPE A命令代码
    public static final byte COMMAND_CODE_FIND_CARD_ISO_14443_A = (byte) 0x50;
    // 获取TYPE A卡版本命令代码
    public static final byte COMMAND_CODE_GET_VERSION_14443a = (byte) 0x5F;

    // TYPE A卡发送CPU处理命令代码
    public static final byte COMMAND_CODE_CPU_APDU_ISO14443_A = (byte) 0x5A;

    // 寻卡TYPE B命令代码
    public static final byte COMMAND_CODE_FIND_CARD_ISO_14443_B = (byte) 0x60;
    // 获取TYPE B卡版本命令代码
    public static final byte COMMAND_CODE_GET_VERSION_14443b = (byte) 0x6F;

    // 寻卡ISO 15693命令代码
    public static final byte COMMAND_CODE_FIND_CARD_ISO_15693 = (byte) 0x70;

    // 寻卡IC 4442命令代码
    public static final byte COMMAND_CODE_FIND_CARD_SLE4442 = (byte) 0x01;
    // 获取IC 4442版本命令代码
    public static final byte COMMAND_CODE_GET_VERSION_SLE4442 = (byte) 0x02;

    // 上电IC 4442命令代码
    public static final byte COMMAND_CODE_POWER_UP_SLE4442 = (byte) 0x03;
    // 下电IC 4442命令代码
    public static final byte COMMAND_CODE_POWER_DOWN_SLE4442 = (byte) 0x04;

    // 读取IC 4442密钥剩余次数命令代码
    public static final byte COMMAND_CODE_READ_KEY_COUNT_SLE4442 = (byte) 0x05;
    // 验证IC 4442密钥命令代码
    public static final byte COMMAND_CODE_CHECK_KEY_SLE4442 = (byte) 0x06;

    // 读取IC 4442密钥地址数据命令代码
    public static final byte COMMAND_CODE_READ_KEY_SLE4442 = (byte) 0x07;
    // 修改IC 4442密钥地址数据命令代码
    public static final byte COMMAND_CODE_MODIFY_KEY_SLE4442 = (byte) 0x08;

    // 读取IC 4442学习区（数据区）地址数据命令代码
    public static final byte COMMAND_CODE_READ_DATA_SLE4442 = (byte) 0x09;
    // 写IC 4442学习区（数据区）地址数据命令代码
    public static final byte COMMAND_CODE_WRITE_DATA_SLE4442 = (byte) 0x10;

    // ------------------------------------
    // PASM/共同使用部分
    // 获取PASM状态命令代码
    public static final byte COMMAND_CODE_CPU_GET_VERSION_PASM = (byte) 0x9F;
    // PASM上电命令代码
    public static final byte COMMAND_CODE_CPU_POWER_UP_PASM = (byte) 0x90;
    // PASM下电命令代码
    public static final byte COMMAND_CODE_CPU_POWER_DOWN_PASM = (byte) 0x91;
    // PASM处理CPU命令代码
    public static final byte COMMAND_CODE_CPU_APDU_PASM = (byte) 0x9A;

    // ------------------------------------
    // 接触式CPU卡
    // 获取接触式CPU卡状态命令代码
    public static final byte COMMAND_CODE_CPU_GET_VERSION_CONTACT_CPU = (byte) 0x8F;
    // 接触式CPU卡上电命令代码
    public static final byte COMMAND_CODE_CPU_POWER_UP_CONTACT_CPU = (byte) 0x80;
    // 接触式CPU卡下电命令代码
    public static final byte COMMAND_CODE_CPU_POWER_DOWN_CONTACT_CPU = (byte) 0x81;
    // 接触式CPU卡处理CPU命令代码
    public static final byte COMMAND_CODE_CPU_APDU_CONTACT_CPU = (byte) 0x8A;

    // ------------------------------------
    // 传统IC卡部分
    public static final byte COMMAND_CODE_CHECK_KEY = (byte) 0x51;//验证秘钥
    /**
     * Together with CHECK_KEY these codes run from 0x51 to 0x58 in order, directly after the Type
     * A find-card code 0x50 and before the Type A APDU code 0x5A.
     */
    public static final byte COMMAND_CODE_MODIFY_KEY = (byte) 0x52;//修改秘钥
    public static final byte COMMAND_CODE_READ_CARD = (byte) 0x53;//读数据
    public static final byte COMMAND_CODE_WRITE_CARD = (byte) 0x54;//写数据
    public static final byte COMMAND_CODE_INIT_E_WALLET = (byte) 0x55;//初始化电子钱包
    public static final byte COMMAND_CODE_READ_E_WALLET = (byte) 0x56;//读电子钱包
    public static final byte COMMAND_CODE_RECHARGE_E_WALLET = (byte) 0x57;//充值电子钱包
    public static final byte COMMAND_CODE_REDUCE_E_WALLET = (byte) 0x58;//减值电子钱包

    // ------------------------------------
    // APDU 指令CLA
    // 随机数
    public static final byte COMMAND_APDU_CLA_RANDOM = (byte) 0x00;
    // 生成文件
    public static final byte COMMAND_APDU_CLA_CREATE_FILE = (byte) 0x80;
    // 选择文件
    public static final byte COMMAND_APDU_CLA_SELECT = (byte) 0x00;
    // 写key
    public static final byte COMMAND_APDU_CLA_WRITE_KEY = (byte) 0x80;
    // 校验key
    public static final byte COMMAND_APDU_CLA_EXTERNAL_AUTHENTICATE = (byte) 0x00;
    // 擦除
    public static final byte COMMAND_APDU_CLA_ERASE_DF = (byte) 0x80;


    // ------------------------------------
    // APDU 指令INS
    public static final byte COMMAND_APDU_INS_RANDOM = (byte) 0x84;
    /**
     * Each INS pairs with the CLA of the same name above: random 00 84, create file 80 E0, select
     * 00 A4, write key 80 D4, external authenticate 00 82, erase DF 80 0E.
     */
    public static final byte COMMAND_APDU_INS_CREATE_FILE = (byte) 0xE0;
    public static final byte COMMAND_APDU_INS_SELECT = (byte) 0xA4;
    public static final byte COMMAND_APDU_INS_WRITE_KEY = (byte) 0xD4;
    public static final byte COMMAND_APDU_INS_EXTERNAL_AUTHENTICATE = (byte) 0x82;
    /**
     * 0x0E fits in a signed byte, so unlike the codes above 0x7F it needs no cast.
     */
    public static final byte COMMAND_APDU_INS_ERASE_DF = 0x0E;

    //调用select file默认 id of MF 3F00
    public static final byte[] MF_FILE_ID_DEFAULT = new byte[]{0x3F, 0x00};
    // key文件的默认ID：0000
    public static final byte[] KEY_FILE_ID_DEFAULT = new byte[]{0x00, 0x00};
    //接触式PSAM卡和接触式CPU卡默认密钥
    public static final byte[] COMMAND_CPU_DEFAULT_KEY = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};


    /**
     * SW1 0x90 with SW2 0x00 is the ISO 7816 status word for a successfully completed command.
     */
    public static byte COMMAND_APDU_SUCCESS_SW1 = (byte) 0x90;
    public static byte COMMAND_APDU_SUCCESS_SW2 = (byte) 0x00;



    /**
     * Magnetic-reader codes form a separate set. 0x52 here equals COMMAND_CODE_MODIFY_KEY, so a
     * code's meaning depends on which family's frame carries it.
     */
    public static final byte COMMAND_MAGNETIC_SET_PARAMETER = (byte) 0x42;
    public static final byte COMMAND_MAGNETIC_GET_MAGNETIC_ENCRYPT_DATA = (byte) 0x46;
    public static final byte COMMAND_MAGNETIC_RESET = (byte) 0x52;
    public static final byte COMMAND_MAGNETIC_ERROR = (byte) 0x55;
    public static final byte COMMAND_MAGNETIC_GET_VERSION = (byte) 0x56;
    public static final byte COMMAND_MAGNETIC_SUCCESS = (byte) 0xAA;

    /**
     * SLE4442 replies invert the general scheme, with 0 meaning success and 1 failure. The power
     * and card-presence codes reuse 0 and 1, so which pair applies depends on the command that was
     * sent.
     */
    public static final byte SLE4442_RESPONSE_CODE_FAILURE = (byte) 0x01;
    public static final byte SLE4442_RESPONSE_CODE_SUCCESS = (byte) 0x00;
    public static final byte SLE4442_RESPONSE_CODE_NO_POWER = (byte) 0x00;
    public static final byte SLE4442_RESPONSE_CODE_HAS_POWER = (byte) 0x01;
    public static final byte SLE4442_RESPONSE_CODE_NO_CARD = (byte) 0x00;
    public static final byte SLE4442_RESPONSE_CODE_HAS_CARD = (byte) 0x01;
}
