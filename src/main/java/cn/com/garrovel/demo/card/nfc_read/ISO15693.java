package cn.com.garrovel.demo.card.nfc_read;

import android.annotation.SuppressLint;
import android.nfc.tech.NfcV;

import java.io.IOException;

@SuppressLint("NewApi")
public class ISO15693 {
	private byte[] ID;// NfcV的ID
	private byte[] infoRmation;// NfcV的信息
	private NfcV mNfcV;
	private String DSFID;// 数据存储格式标识符
	private String AFI;// 应用程序族标识符
	private int oneBlockSize;// 一个块的成长（字节）
	private int blockNumber;// 总块
	private String UID;

	/**
	 * 构造方法
	 * @param mNfcV nfcV
	 * @throws IOException IOException
	 */
	@SuppressLint("NewApi")
    public ISO15693(NfcV mNfcV) throws IOException {
		this.mNfcV = mNfcV;
		// The raw ID is kept for the tag commands; only the reversed copy becomes the UID string,
		// e.g. bytes 01 02 … 08 give "08070605040302 01" read as "0807060504030201".
		ID = this.mNfcV.getTag().getId();
		byte[] tmp = new byte[ID.length];
		// 倒序uid（真实uid与读到的相反）
		int j = 0;
		for (int i = ID.length - 1; i >= 0; i--) {
			tmp[j] = ID[i];
			j++;
		}
        UID = printHexString(tmp);
		getInfoRmation();
	}

	/**
	 * 获取UID
	 * @return UID
	 */
    public String getUID() {
        return UID;
    }

	/**
	 * 获取标准卡的信息
	 *
	 * @return byte[],包含全部信息
	 * @throws IOException IOException
	 */
	private byte[] getInfoRmation() throws IOException {
		// Layout is flags, command code, then the ID in bytes 2–9, so the ID must be at most 8
		// bytes or the copy throws.
		byte[] command = new byte[10];
		command[0] = 0x22;// 标准
		command[1] = 0x2B;// 命令
		System.arraycopy(ID, 0, command, 2, ID.length);// 将id复制到命令中
		infoRmation = mNfcV.transceive(command);//发起传输
		// The response must hold at least 14 bytes. The count and size are read as unsigned bytes.
		blockNumber = infoRmation[12] & 0xFF;
		oneBlockSize = infoRmation[13] & 0xFF;
		AFI = printHexString(new byte[] { infoRmation[11] });
		DSFID = printHexString(new byte[] { infoRmation[10] });
		return infoRmation;
	}

	/**
	 * 数据存储格式标识符
	 *
	 * @return 数据存储格式标识符
	 */
	public String getDSFID() {
		return DSFID;
	}

	/**
	 * 应用程序族标识符
	 *
	 * @return AFI
	 */
	public String getAFI() {
		return AFI;
	}

	/**
	 * 获取总块
	 *
	 * @return 块
	 */
	public int getBlockNumber() {
		// 读取到的块总是比实际少一个，所以加一
		return blockNumber + 1;
	}

	/**
	 * 返回一个块的长度
	 *
	 * @return oneBlockSize
	 */
	public int getOneBlockSize() {
		// 读到的字节长度总是比实际少一个字节，所以加一，单位是字节
		return oneBlockSize + 1;
	}

	/**
	 * 读取一个块
	 *
	 * @param blockIndex
	 *            块下标
	 * @return 一个块的16进制字符串，读取失败时为null
	 * @throws IOException IOException
	 */
	public String readOneBlock(int blockIndex) throws IOException {
		String result = null;
		byte[] block = new byte[11];
		block[0] = 0x22;
		block[1] = 0x20;
		System.arraycopy(ID, 0, block, 2, ID.length);
		// Only the low 8 bits are sent, so indexes 0–255 are distinct; 256 addresses block 0.
		block[10] = (byte) blockIndex;
		byte[] response = mNfcV.transceive(block);
		// A first byte of 0x00 means success; the rest is block data, so the status byte is
		// dropped before hex conversion.
		if (response[0] == 0x00) {
			byte[] temp = new byte[response.length - 1];
			System.arraycopy(response, 1, temp, 0, response.length - 1);
			result = printHexString(temp);
		}
		return result;
	}

	/**
	 * 多块读取方法，如果startIndex+number大于块数量，则number = 块数量-开始下标
	 *
	 * @param startIndex
	 *            开始下标
	 * @param number
	 *            读取个数
	 * @return 多个块的16进制字符串
	 * @throws IOException IOException
	 */
	public String readBlocks(int startIndex, int number) throws IOException {
		// This clamps against getBlockNumber(); e.g. count field 27, start 20, number 10 reads
		// blocks 20–27.
		if (startIndex + number > getBlockNumber()) {
			number = getBlockNumber() - startIndex;
		}
		StringBuffer messages = new StringBuffer();
		for (int i = startIndex; i < startIndex + number; i++) {
			// 排序
			if (i < 10) {
				messages.append("\nblock[0" + i + "]" + readOneBlock(i));
			} else {
				messages.append("\nblock[" + i + "]" + readOneBlock(i));
			}
		}
		return messages.toString();
	}

	/**
	 * 转换字节数组为16进制字符串
	 *
	 * @param b
	 *            byte数组
	 * @return 16进制字符串
	 */
	private String printHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xFF stops sign extension, so (byte) -1 gives "ff" and then "FF".
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
            sb.append(hex.toUpperCase());
		}
        return sb.toString();
	}

	/**
	 * 写入块
	 *
	 * @param blockIndex blockInex
	 * @param data data
	 * @return true or false
	 * @throws IOException  IOException
	 */
	public boolean writeBlock(int blockIndex, byte[] data) throws IOException {
		// Eleven header bytes leave room for exactly 4 data bytes; longer data throws, and shorter
		// data is zero-padded.
		byte[] command = new byte[15];
		command[0] = 0x22;
		command[1] = 0x21;
		System.arraycopy(ID, 0, command, 2, ID.length);
		command[10] = (byte) blockIndex;

		System.arraycopy(data, 0, command, 11, data.length);
		byte[] response = mNfcV.transceive(command);
		// 返回00 即写入成功
        return response[0] == 0x00;
	}

}
