package com.syvolio.earwish.net;

/**
 * Raw data sink for the UDP client; EarNetMsgClient treats a null recvData as a failed connection.
 */
public interface IOTCallback {
	public void receivedata(byte[] recvData, int recvDataOffset, int recvDataLen);
	public void receiveAttrValue(int attrType, int attrValue);

}
