package cn.com.garrovel.cardlib.noncontact.iso14443a.s50s70;

import cn.com.garrovel.cardlib.Operation;
import cn.com.garrovel.cardlib.noncontact.iso14443a.TypeA14443Operation;

/**
 * Mifare S50/S70 block and value operations. Every method addresses a block by sector and block,
 * and picks key A or B with blockType (see Key.Type). It uses either a stored key named by
 * keyNumber (0-32) or key bytes passed in data. Results arrive only through the callback.
 * initEWallet writes a starting value from moneyData. rechargeEWallet adds moneyData,
 * reduceEWallet deducts it, and readEWallet reads the value back. Per the docs, block 3 of each
 * sector holds keys, so data and wallet writes go to blocks 0 to 2.
 */
public interface MifareOperation extends TypeA14443Operation {


    /**
     * Modify Mifare s50s70 card password
     *
     * @param sector     sector, block to sector 0-15 or 0-31 (16-31 only有0x08)
     * @param block
     * @param blockType  block type
     * @param newKey     one key
     * @param oldKey     old key
     * @param callback
     */
    public void modifyKey(byte sector, byte block, byte blockType, byte[] newKey, byte[] oldKey, Operation.Callback callback);


    /**
     * Check the card key and sector
     *
     * @param sector     sector
     * @param block
     * @param blockType  A or B
     * @param keyNumber  Key Number 0-32
     * @param data       key is empty when use this param，Key below
     * @param callback
     */
    public void checkKey(byte sector, byte block, byte blockType, byte keyNumber, byte[] data, Operation.Callback callback);


    /**
     * Read the card block
     *
     * @param sector
     * @param block
     * @param blockType
     * @param keyNumber  Key Number 0-32
     * @param data       key is empty when use this param，Key below
     * @param callback
     */
    public void readCard(byte sector, byte block, byte blockType, byte keyNumber, byte[] data, Operation.Callback callback);

    /**
     * 初始化钱包数值
     * Writes a block check keywords can
     *
     * @param sector      sector.The 9~16 sectors can only store value of operation
     * @param block       block. 0, 1, 2 can only store value of operation，The 3 block is not valid for the user to store data, but on the keys for authentication
     * @param blockType
     * @param keyNumber   Key Number 0-32
     * @param data        key is empty when use this param，Key below
     * @param moneyData
     * @param callback
     */
    public void initEWallet(byte sector, byte block, byte blockType, byte keyNumber, byte[] data, byte[] moneyData, Operation.Callback callback);

    /**
     * 写数据 Writes a block check keywords can
     *
     * @param sector
     * @param block
     * @param blockType
     * @param keyNumber  Key Number 0-32
     * @param data       key is empty when use this param，Key below
     * @param moneyData
     * @param callback
     */
    public void writeCard(byte sector, byte block, byte blockType, byte keyNumber, byte[] data, byte[] moneyData, Operation.Callback callback);

    /**
     * 充值Recharge
     *
     * @param sector
     * @param block
     * @param blockType
     * @param keyNumber  Key Number 0-32
     * @param data       key is empty when use this param，Key below
     * @param moneyData
     * @param callback
     */
    public void rechargeEWallet(byte sector, byte block, byte blockType, byte keyNumber, byte[] data, byte[] moneyData, Operation.Callback callback);

    /**
     * 定值扣款 Fixed value of the deduction
     *
     * @param sector
     * @param block
     * @param blockType
     * @param keyNumber  Key Number 0-32
     * @param data       key is empty when use this param，Key below
     * @param moneyData
     * @param callback
     */
    public void reduceEWallet(byte sector, byte block, byte blockType, byte keyNumber, byte[] data, byte[] moneyData, Operation.Callback callback);

    /**
     * Read the value
     *
     * @param sector
     * @param block
     * @param blockType
     * @param keyNumber  Key Number 0-32
     * @param data       key is empty when use this param，Key below
     * @param callback
     */
    public void readEWallet(byte sector, byte block, byte blockType, byte keyNumber, byte[] data, Operation.Callback callback);
}
