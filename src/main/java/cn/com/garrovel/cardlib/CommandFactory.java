/*
 * Builds the byte frames sent to a card reader for contactless A and B cards, block key checks,
 * block read and write, wallet operations, SLE4442 memory cards, CPU APDUs, PSAM and contact CPU
 * cards, and a magnetic stripe module. Most methods fill a reader frame made of a head byte, two
 * length bytes, a zero byte, a command code, fixed-width fields and a trailing check byte from
 * Utils.getBcc. APDU builders assemble a short APDU and pass it to createCpuApduCommand, which
 * wraps a variable payload in the same framing. Magnetic commands go through
 * createMagneticCommand, which uses its own ESC, CR LF and XOR layout. No state is kept, and each
 * call returns a new array.
 */
package cn.com.garrovel.cardlib;

import cn.com.garrovel.baselib.util.Utils;

/**
 * Every method is static, so Command is used here for the COMMAND_HEAD, COMMAND_CODE_*,
 * COMMAND_APDU_* and COMMAND_MAGNETIC_* constants, which are referenced without qualification.
 */
public class CommandFactory extends Command {
    /**
     * 获取版本命令 TypeA
     */
    public static byte[] createGetVersionTypeACommand() {
        // Each reader frame that starts with COMMAND_HEAD follows this pattern. Byte 0 is the
        // head, and bytes 1 and 2 hold a length equal to the frame size minus one: 0x0005 for 6
        // bytes, 0x000F for 16, 0x0015 for 22. Byte 3 is zero, byte 4 is the command code, then
        // come any fields, then one check byte. Resizing an array means changing the length bytes
        // to match.
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_GET_VERSION_14443a;
        // getBcc sees the whole array, including this last slot while it still holds its default
        // 0. The check byte must therefore be written after every other byte is set.
        data[5] = Utils.getBcc(data);
        return data;
    }

    /**
     * 获取版本命令 TypeB
     */
    public static byte[] createGetVersionTypeBCommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_GET_VERSION_14443b;
        data[5] = Utils.getBcc(data);
        return data;
    }

    /**
     * 寻A卡
     */
    public static byte[] createFindCardTypeACommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_FIND_CARD_ISO_14443_A;
        data[5] = Utils.getBcc(data);
        return data;
    }

    /**
     * 寻B卡
     */
    public static byte[] createFindCardTypeBCommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_FIND_CARD_ISO_14443_B;
        data[5] = Utils.getBcc(data);
        return data;
    }

    /**
     * 校验密码命令
     */
    public static byte[] createCheckKeyCommand(byte mode, byte blockAdd, byte keyType, byte validKeyAdd, byte[] key) {
        // 16 bytes: 5 header bytes, then mode, block address, key type and key address, then 6 key
        // bytes and the check byte, so the length field reads 0x0F = 15.
        byte[] data = new byte[16];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x0F;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_CHECK_KEY;
        data[5] = mode;
        data[6] = blockAdd;
        data[7] = keyType;
        data[8] = validKeyAdd;
        // Slots 9 to 14 take the first six bytes of fillDataMakeLength's result for a requested
        // length of 6, not the raw key array.
        byte[] keys = Utils.fillDataMakeLength(key, 6);
        data[9] = keys[0];
        data[10] = keys[1];
        data[11] = keys[2];
        data[12] = keys[3];
        data[13] = keys[4];
        data[14] = keys[5];
        data[15] = Utils.getBcc(data);
        return data;
    }

    /**
     * 修改密码命令
     */
    public static byte[] createModifyKeyCommand(byte mode, byte blockAdd, byte validKeyAdd, byte[] oldKey, byte[] newKey) {
        // 22 bytes: the 9-byte head and parameter block, 6 old-key bytes, 6 new-key bytes and the
        // check byte, giving a length field of 0x15 = 21.
        byte[] data = new byte[22];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x15;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_MODIFY_KEY;
        data[5] = mode;
        data[6] = blockAdd;
        // The key-type slot, filled from a parameter in the other block commands, is fixed at 0x03
        // here, and this method takes no key type argument.
        data[7] = 0x03;
        data[8] = validKeyAdd;
        byte[] oldKeys = Utils.fillDataMakeLength(oldKey, 6);
        data[9] = oldKeys[0];
        data[10] = oldKeys[1];
        data[11] = oldKeys[2];
        data[12] = oldKeys[3];
        data[13] = oldKeys[4];
        data[14] = oldKeys[5];
        byte[] newKeys = Utils.fillDataMakeLength(newKey, 6);
        data[15] = newKeys[0];
        data[16] = newKeys[1];
        data[17] = newKeys[2];
        data[18] = newKeys[3];
        data[19] = newKeys[4];
        data[20] = newKeys[5];
        data[21] = Utils.getBcc(data);
        return data;
    }

    /**
     * 读卡命令
     */
    public static byte[] createReadCardCommand(byte mode, byte blockAdd, byte keyType, byte validKeyAdd, byte[] key) {
        // Byte for byte the same layout as createCheckKeyCommand; only the command code in byte 4
        // differs.
        byte[] data = new byte[16];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x0F;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_READ_CARD;
        data[5] = mode;
        data[6] = blockAdd;
        data[7] = keyType;
        data[8] = validKeyAdd;
        byte[] keys = Utils.fillDataMakeLength(key, 6);
        data[9] = keys[0];
        data[10] = keys[1];
        data[11] = keys[2];
        data[12] = keys[3];
        data[13] = keys[4];
        data[14] = keys[5];
        data[15] = Utils.getBcc(data);
        return data;
    }

    /**
     * 写卡命令
     */
    public static byte[] createWriteCardCommand(byte mode, byte blockAdd,
                                                byte keyType, byte validKeyAdd, byte[] key, byte[] blockData) {
        // 32 bytes: 9 head and parameter bytes, 6 key bytes, 16 block bytes and the check byte,
        // giving a length field of 0x1F = 31.
        byte[] data = new byte[32];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x1F;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_WRITE_CARD;
        data[5] = mode;
        data[6] = blockAdd;
        data[7] = keyType;
        data[8] = validKeyAdd;
        byte[] keys = Utils.fillDataMakeLength(key, 6);
        data[9] = keys[0];
        data[10] = keys[1];
        data[11] = keys[2];
        data[12] = keys[3];
        data[13] = keys[4];
        data[14] = keys[5];
        // The block payload fills slots 15 to 30 from the first 16 bytes of
        // fillDataMakeLength(blockData, 16).
        byte[] blockDatas = Utils.fillDataMakeLength(blockData, 16);
        data[15] = blockDatas[0];
        data[16] = blockDatas[1];
        data[17] = blockDatas[2];
        data[18] = blockDatas[3];
        data[19] = blockDatas[4];
        data[20] = blockDatas[5];
        data[21] = blockDatas[6];
        data[22] = blockDatas[7];
        data[23] = blockDatas[8];
        data[24] = blockDatas[9];
        data[25] = blockDatas[10];
        data[26] = blockDatas[11];
        data[27] = blockDatas[12];
        data[28] = blockDatas[13];
        data[29] = blockDatas[14];
        data[30] = blockDatas[15];
        data[31] = Utils.getBcc(data);
        return data;
    }

    /**
     * 初始化e钱包
     */
    public static byte[] createInitEWalletCommand(byte mode, byte blockAdd,
                                                  byte keyType, byte validKeyAdd, byte[] SeriesNo, byte[] balance) {
        // 20 bytes: 9 head and parameter bytes, 6 bytes from SeriesNo, 4 balance bytes and the
        // check byte, giving a length of 0x13 = 19. The recharge and reduce builders below share
        // this layout.
        byte[] data = new byte[20];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x13;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_INIT_E_WALLET;
        data[5] = mode;
        data[6] = blockAdd;
        data[7] = keyType;
        data[8] = validKeyAdd;
        byte[] series = Utils.fillDataMakeLength(SeriesNo, 6);
        data[9] = series[0];
        data[10] = series[1];
        data[11] = series[2];
        data[12] = series[3];
        data[13] = series[4];
        data[14] = series[5];
        // The four balance bytes are copied in the order fillDataMakeLength returns them. No byte
        // order is imposed here, so the caller decides how the amount is encoded.
        byte[] balances = Utils.fillDataMakeLength(balance, 4);
        data[15] = balances[0];
        data[16] = balances[1];
        data[17] = balances[2];
        data[18] = balances[3];
        data[19] = Utils.getBcc(data);
        return data;

    }

    /**
     * 读e钱包金额
     */
    public static byte[] createReadEWalletCommand(byte mode, byte blockAdd,
                                                  byte keyType, byte validKeyAdd, byte[] SeriesNo) {
        // Same 16-byte shape as the block read, with SeriesNo in the six slots that carry the key
        // there.
        byte[] data = new byte[16];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x0F;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_READ_E_WALLET;
        data[5] = mode;
        data[6] = blockAdd;
        data[7] = keyType;
        data[8] = validKeyAdd;
        byte[] series = Utils.fillDataMakeLength(SeriesNo, 6);
        data[9] = series[0];
        data[10] = series[1];
        data[11] = series[2];
        data[12] = series[3];
        data[13] = series[4];
        data[14] = series[5];
        data[15] = Utils.getBcc(data);
        return data;

    }

    /**
     * 增加e钱包金额
     */
    public static byte[] createRechargeEWalletCommand(byte mode, byte blockAdd,
                                                      byte keyType, byte validKeyAdd, byte[] SeriesNo, byte[] balance) {
        byte[] data = new byte[20];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x13;
        data[3] = 0x00;
        // Identical to createInitEWalletCommand except for the command code in byte 4.
        data[4] = COMMAND_CODE_RECHARGE_E_WALLET;
        data[5] = mode;
        data[6] = blockAdd;
        data[7] = keyType;
        data[8] = validKeyAdd;
        byte[] series = Utils.fillDataMakeLength(SeriesNo, 6);
        data[9] = series[0];
        data[10] = series[1];
        data[11] = series[2];
        data[12] = series[3];
        data[13] = series[4];
        data[14] = series[5];
        byte[] balances = Utils.fillDataMakeLength(balance, 4);
        data[15] = balances[0];
        data[16] = balances[1];
        data[17] = balances[2];
        data[18] = balances[3];
        data[19] = Utils.getBcc(data);
        return data;

    }

    /**
     * 减少余额
     */
    public static byte[] createReduceEWalletCommand(byte mode, byte blockAdd,
                                                    byte keyType, byte validKeyAdd, byte[] SeriesNo, byte[] balance) {
        byte[] data = new byte[20];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x13;
        data[3] = 0x00;
        // Identical to the init and recharge wallet frames except for the command code in byte 4.
        data[4] = COMMAND_CODE_REDUCE_E_WALLET;
        data[5] = mode;
        data[6] = blockAdd;
        data[7] = keyType;
        data[8] = validKeyAdd;
        byte[] series = Utils.fillDataMakeLength(SeriesNo, 6);
        data[9] = series[0];
        data[10] = series[1];
        data[11] = series[2];
        data[12] = series[3];
        data[13] = series[4];
        data[14] = series[5];
        byte[] balances = Utils.fillDataMakeLength(balance, 4);
        data[15] = balances[0];
        data[16] = balances[1];
        data[17] = balances[2];
        data[18] = balances[3];
        data[19] = Utils.getBcc(data);
        return data;

    }

    /**
     * TypeA运算指令
     */
    public static byte[] create14443ACpuApduCommand(byte[] data) {
        // Fixes the reader method code to the ISO 14443A APDU code. Every APDU builder below ends
        // here.
        return createCpuApduCommand(data, COMMAND_CODE_CPU_APDU_ISO14443_A);
    }

    /**
     * Wraps any APDU in a reader frame: head, two length bytes, zero, the method code, the APDU,
     * then a check byte over everything before it. For example, a 7-byte select APDU gives len
     * from 12 and a 13-byte frame. PSAM and contact CPU commands reach this method with their own
     * method codes.
     */
    public static byte[] createCpuApduCommand(byte[] data, byte method) {
        // The length counts the five header bytes plus the payload. That is the final frame size
        // minus the check byte, matching the fixed frames, and only len[0] and len[1] are used.
        byte[] len = Utils.intToByteArrays(data.length + 5);
        //cla固定为0x40,其后为长度和命令字
        byte[] start = {COMMAND_HEAD, len[0], len[1], 0x00, method};
        byte[] end = Utils.mergerArrays(start, data);
        // The check byte is computed over the merged header and payload, then appended as a
        // one-byte array.
        byte[] b = {Utils.getBcc(end)};
        return Utils.mergerArrays(end, b);
    }

    /**
     * 选择文件
     *
     * @param IsMaster true：选择主目录,false：根据文件编号选择
     * @param filedID  文件编号：DF01  长度：2
     */
    public static byte[] createSelectFileCommand(boolean IsMaster, byte[] filedID) {
        // Five APDU header bytes: class, instruction, P1, P2 and the length of the file ID that
        // follows.
        byte[] data = new byte[5];
        data[0] = COMMAND_APDU_CLA_SELECT;
        data[1] = COMMAND_APDU_INS_SELECT;
        // P1 is 0x00 for the master directory and 0x04 for selection by ID; filedID is appended in
        // both cases.
        if (IsMaster) {
            data[2] = (byte) 0x00;
        } else {
            data[2] = (byte) 0x04;
        }
        data[3] = (byte) 0x00;
        //data长度 如果data: DF01，长度：2
        data[4] = Byte.parseByte(String.valueOf(filedID.length));
        byte[] send = Utils.mergerArrays(data, filedID);
        return create14443ACpuApduCommand(send);
    }

    /**
     * 获取随机数
     *
     * @param len 随机数长度
     */
    public static byte[] createRandomNumCommand(byte len) {
        // A five-byte APDU with no data field: P1 and P2 are zero, and len sits in the last slot
        // as the requested count.
        byte[] data = {COMMAND_APDU_CLA_RANDOM, COMMAND_APDU_INS_RANDOM, 0x00, 0x00, len};
        return create14443ACpuApduCommand(data);
    }

    /**
     * 外部认证
     *
     * @param KEY_Identifier （MK_ID:0x80,DFC0 ;称  AMK_ID:0x81,DFC1;MAC_ID:0x82,DFC2;ENC_ID:0x83,DFC3）
     * @param wrKey          写卡密钥
     */
    public static byte[] createExternalAuthenticateCommand(byte KEY_Identifier, byte[] wrKey) {
        byte[] data = new byte[5];
        data[0] = COMMAND_APDU_CLA_EXTERNAL_AUTHENTICATE;
        data[1] = COMMAND_APDU_INS_EXTERNAL_AUTHENTICATE;
        data[2] = (byte) 0x00;
        // KEY_Identifier goes in P2 while P1 stays zero, and wrKey is appended after its length
        // byte.
        data[3] = KEY_Identifier;
        //wrKey长度
        data[4] = Byte.parseByte(String.valueOf(wrKey.length));
        byte[] send = Utils.mergerArrays(data, wrKey);
        return create14443ACpuApduCommand(send);
    }

    /**
     * 擦除DF
     */
    public static byte[] createEraseDFCommand() {
        // The last header byte is zero, so no data follows this five-byte APDU.
        byte[] data = {COMMAND_APDU_CLA_ERASE_DF, COMMAND_APDU_INS_ERASE_DF, 0x00, 0x00, 0x00};
        return create14443ACpuApduCommand(data);
    }

    /**
     * 创建DS或者EF文件
     *
     * @param name    文件名字(DFXX)
     * @param argByte 0x01 透明文件；0x21,使用记录+1B按查找方式访问；0x22,使用记录+2B按查找方式访问；
     *                0x23,使用记录+3B按查找方式访问；0x01+’C0’ 对该文件使用第一套安全机制
     *                0x01+’C1’ 对该文件使用第二套安全机制 （ 注意‘ C0’、‘ C1’为交易授权)
     */
    public static byte[] createCreateFileCommand(byte[] name, byte[] argByte) {
        byte[] data = new byte[5];
        data[0] = COMMAND_APDU_CLA_CREATE_FILE;
        data[1] = COMMAND_APDU_INS_CREATE_FILE;
        // The first two bytes of name become P1 and P2, so name needs at least two bytes. argByte
        // follows as the data field, with its length in byte 4.
        data[2] = name[0];
        data[3] = name[1];
        data[4] = Byte.parseByte(String.valueOf(argByte.length));
        byte[] send = Utils.mergerArrays(data, argByte);
        return create14443ACpuApduCommand(send);
    }

    /**
     * 写密钥(CLA=80)
     *
     * @param KEY_Identifier 1字节密钥标识符：  （MK_ID:0x80,DFC0 ;称  AMK_ID:0x81,DFC1;MAC_ID:0x82,DFC2;ENC_ID:0x83,DFC3）
     * @param K_AddInKEYTree 1字节密钥在密钥小金库中的存放地址:        0x08-DF，0x0E DFC0,0x0D DFC1,0x0B DFC2,0x0A DFC3
     * @param TLV            密钥数据 TLV格式
     */
    public static byte[] createWriteKeyCommand(byte KEY_Identifier, byte K_AddInKEYTree, byte[] TLV) {
        byte[] data = new byte[5];
        data[0] = COMMAND_APDU_CLA_WRITE_KEY;
        data[1] = COMMAND_APDU_INS_WRITE_KEY;
        // The key identifier and key-tree address fill P1 and P2, and the TLV is appended after
        // its length byte.
        data[2] = KEY_Identifier;
        data[3] = K_AddInKEYTree;
        //TLV长度
        data[4] = Byte.parseByte(String.valueOf(TLV.length));
        byte[] send = Utils.mergerArrays(data, TLV);
        return create14443ACpuApduCommand(send);
    }

    /**
     * 获取SLE4442状态
     */
    public static byte[] createSLE4442GetStatusCommand() {
        // Same six-byte frame as the version and find-card commands; only byte 4 differs, as with
        // the other parameterless SLE4442, PSAM and contact CPU builders.
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_FIND_CARD_SLE4442;
        data[5] = Utils.getBcc(data);
        return data;
    }

    /**
     * 获取SLE4442版本
     */
    public static byte[] createSLE4442GetVersionCommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_GET_VERSION_SLE4442;
        data[5] = Utils.getBcc(data);
        return data;
    }

    /**
     * SLE4442卡上电
     */
    public static byte[] createSLE4442PowerUpCommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_POWER_UP_SLE4442;
        data[5] = Utils.getBcc(data);
        return data;
    }

    /**
     * SLE4442卡下电
     */
    public static byte[] createSLE4442PowerDownCommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_POWER_DOWN_SLE4442;
        data[5] = Utils.getBcc(data);
        return data;
    }

    /**
     * 读密钥剩余次数
     */
    public static byte[] createSLE4442ReadKeyCountCommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_READ_KEY_COUNT_SLE4442;
        data[5] = Utils.getBcc(data);
        return data;
    }

    /**
     * 密钥比对
     */
    public static byte[] createSLE4442CheckKeyCommand(byte[] key) {
        // Nine bytes: head, length 0x08, zero, code, three key bytes and the check byte. Only
        // key[0] to key[2] are read, so a shorter array throws ArrayIndexOutOfBoundsException and
        // extra bytes are ignored.
        byte[] data = new byte[9];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x08;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_CHECK_KEY_SLE4442;
        data[5] = key[0];
        data[6] = key[1];
        data[7] = key[2];
        data[8] = Utils.getBcc(data);
        return data;
    }

    /**
     * 读密码
     */
    public static byte[] createSLE4442ReadKeyCommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_READ_KEY_SLE4442;
        data[5] = Utils.getBcc(data);
        return data;
    }

    /**
     * 修改密码
     */
    public static byte[] createSLE4442ModifyKeyCommand(byte[] key) {
        // Same nine-byte layout as the SLE4442 key check, carrying the modify code and the three
        // new key bytes.
        byte[] data = new byte[9];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x08;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_MODIFY_KEY_SLE4442;
        data[5] = key[0];
        data[6] = key[1];
        data[7] = key[2];
        data[8] = Utils.getBcc(data);
        return data;
    }

    /**
     * 读数据
     *
     * @param offset 0到255
     * @param len    长度
     */
    public static byte[] createSLE4442ReadDataCommand(byte offset, byte[] len) {
        // offset takes one slot and len supplies exactly two bytes, len[0] then len[1], so callers
        // pass a two-byte length.
        byte[] data = new byte[9];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x08;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_READ_DATA_SLE4442;
        data[5] = offset;
        data[6] = len[0];
        data[7] = len[1];
        data[8] = Utils.getBcc(data);
        return data;
    }

    /**
     * 写数据
     *
     * @param offset 0到255
     * @param len    长度
     * @param bytes  写入的字节
     */
    public static byte[] createSLE4442WriteDataCommand(byte offset, byte[] len, byte[] bytes) {
        // Unlike the read, this frame grows with bytes: eight header bytes, the payload and a
        // check byte.
        byte[] start = new byte[8];
        // The length is taken from the 8-byte header array plus the payload before the header is
        // filled. For 4 payload bytes that is 12, and the finished frame is 13 bytes. The len
        // argument is copied as given, separately from this field.
        byte[] newLen = Utils.intToByteArrays(start.length + bytes.length);
        start[0] = COMMAND_HEAD;
        start[1] = newLen[0];
        start[2] = newLen[1];
        start[3] = 0x00;
        start[4] = COMMAND_CODE_WRITE_DATA_SLE4442;
        start[5] = offset;
        start[6] = len[0];
        start[7] = len[1];
        byte[] end = Utils.mergerArrays(start, bytes);
        byte[] b = {Utils.getBcc(end)};
        return Utils.mergerArrays(end, b);
    }

    /**
     * 创建磁卡基础命令
     *
     * @param cmd  基础命令
     * @param data 参数
     */
    public static byte[] createMagneticCommand(int cmd, byte[] data) {
        // Magnetic frames add five bytes around the data: ESC, command, data, CR, LF and an XOR
        // check. length is that same size narrowed to a byte and serves only as the bound of the
        // XOR loop.
        byte length = (byte) (0x05 + data.length);
        byte[] bytes = new byte[0x05 + data.length];
        // ESC
        bytes[0] = 0x1b;
        // CMD
        bytes[1] = (byte) cmd;
        // data
        for (int i = 0; i < data.length; i++) {
            bytes[i + 2] = data[i];
        }
        // CR and LF close the data ahead of the check byte.
        bytes[data.length + 2] = 0x0d;
        bytes[data.length + 3] = 0x0a;
        // BCC
        byte bcc = 0x00;
        // XOR runs over every byte before the last. With empty data that is ESC, cmd, 0x0d and
        // 0x0a, so slot 4 of the 5-byte frame holds 0x1b ^ cmd ^ 0x0d ^ 0x0a.
        for (int i = 0; i < length - 1; i++) {
            bcc ^= bytes[i];
        }
        bytes[data.length + 4] = bcc;
        return bytes;
    }

    /**
     * 读磁道加密数据命令
     */
    public static byte[] createGetMagneticEncryptDataCommand() {
        // An empty array yields the shortest magnetic frame, five bytes long.
        byte[] data = new byte[0];
        return createMagneticCommand(COMMAND_MAGNETIC_GET_MAGNETIC_ENCRYPT_DATA, data);
    }

    /**
     * 查询磁卡模块版本
     */
    public static byte[] createGetVersionMagneticCommand() {
        byte[] data = new byte[0];
        return createMagneticCommand(COMMAND_MAGNETIC_GET_VERSION, data);
    }

    /**
     * 设置读卡型
     *
     * @param type 设置读卡型
     */
    public static byte[] createSetParameterCommand(byte type) {
        // The single type byte is the only data, giving a six-byte magnetic frame.
        byte[] data = new byte[1];
        data[0] = type;
        return createMagneticCommand(COMMAND_MAGNETIC_SET_PARAMETER, data);
    }

    /**
     * 复位磁卡模块
     */
    public static byte[] createResetCommand() {
        byte[] data = new byte[0];
        return createMagneticCommand(COMMAND_MAGNETIC_RESET, data);
    }


    /**
     * PSAM卡运算
     */
    public static byte[] createPsamCpuApduCommand(byte[] data) {
        // Same framing as the 14443A APDU wrapper, routed with the PSAM method code.
        return createCpuApduCommand(data, COMMAND_CODE_CPU_APDU_PASM);
    }


    /**
     * 接触式运算
     */
    public static byte[] createContactCpuCpuApduCommand(byte[] data) {
        // Same framing again, routed with the contact CPU method code.
        return createCpuApduCommand(data, COMMAND_CODE_CPU_APDU_CONTACT_CPU);
    }

    //获取psam版本
    public static byte[] createGetVersionPsamCommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_CPU_GET_VERSION_PASM;
        data[5] = Utils.getBcc(data);
        return data;
    }

    //PSAM上电
    public static byte[] createPsamPowerUpCommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_CPU_POWER_UP_PASM;
        data[5] = Utils.getBcc(data);
        return data;
    }

    //PSAM下电
    public static byte[] createPsamPowerDownCommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_CPU_POWER_DOWN_PASM;
        data[5] = Utils.getBcc(data);
        return data;
    }

    //CPU卡版本
    public static byte[] createGetVersionContactCpuCommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_CPU_GET_VERSION_CONTACT_CPU;
        data[5] = Utils.getBcc(data);
        return data;
    }

    //CPU卡上电
    public static byte[] createContactCpuPowerUpCommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_CPU_POWER_UP_CONTACT_CPU;
        data[5] = Utils.getBcc(data);
        return data;
    }

    //CPU卡下电
    public static byte[] createContactCpuPowerDownCommand() {
        byte[] data = new byte[6];
        data[0] = COMMAND_HEAD;
        data[1] = 0x00;
        data[2] = 0x05;
        data[3] = 0x00;
        data[4] = COMMAND_CODE_CPU_POWER_DOWN_CONTACT_CPU;
        data[5] = Utils.getBcc(data);
        return data;
    }

}
