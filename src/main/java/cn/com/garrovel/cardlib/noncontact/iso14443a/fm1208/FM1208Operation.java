package cn.com.garrovel.cardlib.noncontact.iso14443a.fm1208;

import cn.com.garrovel.cardlib.Operation;
import cn.com.garrovel.cardlib.noncontact.iso14443a.TypeA14443Operation;

/**
 * Operations on FM1208 CPU cards, layered on the ISO 14443 Type A operations. Every call reports
 * through Operation.Callback except encryptRandomNum, which returns its result directly. Per the
 * parameter docs, authentication runs getRandomNum, then encryptRandomNum on that random with the
 * key, then externalAuthenticate with the encrypted random as authData.
 */
public interface FM1208Operation extends TypeA14443Operation {

    /**
     * 选择主文件
     *
     * @param callback
     */
    public void selectMFFile(Operation.Callback callback);

    /**
     * 选择文件.
     *
     * @param fileID
     * @param callback
     */
    public void selectFile(byte[] fileID, Operation.Callback callback);


    /**
     * 选择文件如果是CPU卡时，若为主文件，fileID = null;若i为 应用基本文件，fileID = 参数所选文件的标识符2字节;
     * 若为 应用目录文件，fileID = 参数所选文件的标识符2字节
     *
     * @param appFile  true：MF文件；false：应用文件
     * @param fileID
     * @param callback
     */
    public void selectFile(boolean appFile, byte[] fileID, Operation.Callback callback);


    /**
     * 创建文件 确定文件结构和文件ID。可以做顺序文件、二进制文件、密钥文件等
     *
     * @param fileID       文件ID
     * @param fileInfo     文件描述信息
     * @param callback @see {@link File},里面定义了包含<code>文件类型</code>，<code>访问权限</code>；<code>二进制文件</code>的
     *                     <code>内容</code>, <code>密钥文件</code>的<code>密钥数据信息</code>等。
     *                     具体格式请查看FM1208的指令说明.
     */
    public void createFile(byte[] fileID, byte[] fileInfo, Operation.Callback callback);

    /**
     * 将当前密钥文件所有内容（包括密钥FK本身与密钥控制信息，要求所有的密钥与密钥控制信息设置相同）全部清除为0，主控密钥除外
     *
     * @param callback
     */
    public void eraseDF(Operation.Callback callback);


    /**
     * 创建密钥文件，如果不创建，MF默认有一个。MF只有一个密钥
     *
     * @param keyFileInfo @see {@link KeyFile}
     * @param callback
     */
    public void createKeyFile(byte[] keyFileInfo, Operation.Callback callback);

    /**
     * 写入密钥 keyInfo 默认密钥Tc=0;PP=7;MKL=0;UKL=0;EKL=0;KC=40404040404040404040404040404040;
     *
     * @param kType         密钥类型，写MF密钥，填0；写DF内密钥，填本DF文件ID
     * @param kNumber       密钥编号：0；DF内密钥的KN须大于-4；0为主控密钥（MK），0~14；0~30
     * @param keyInfo
     * @param callback
     * @see {@link Key.Type}
     */
    public void writeKey(byte kType, byte kNumber, byte[] keyInfo, Operation.Callback callback);

    /**
     * 请求随机数命令.
     *
     * @param length
     * @param callback
     */
    public void getRandomNum(byte length, Operation.Callback callback);

    /**
     * 根据密钥类型和随机数, 加密随机数.
     *
     * @param random
     * @param keyInfo 一般发卡文档里有相关说明
     */
    public byte[] encryptRandomNum(byte[] random, byte[] keyInfo);

    /**
     * 外部认证.
     *
     * @param keyType
     * @param authData   一般是加密后的随机数
     * @param callback
     */
    public void externalAuthenticate(byte keyType, byte[] authData, Operation.Callback callback);

}
