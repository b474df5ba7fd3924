package com.evdatec.screenrecoderlib.Thread;

import android.util.Log;

import com.evdatec.screenrecoderlib.util.LibConstant;
import com.evdatec.screenrecoderlib.util.SocketDataTransfer;

import java.io.IOException;

public class ClientRunnable implements Runnable{
	public SocketDataTransfer sdt;
	private int flag = LibConstant.FLAG_READ_CMD;
	private boolean running=true;
	public ClientRunnable(SocketDataTransfer sdt) {
		this.sdt = sdt;
	}

	@Override
	public void run() {

		byte[] data = new byte[1024];
		while (running && sdt != null && sdt.getSocketCtrl() != null && sdt.getSocketCtrl().isConnected()) {
			try {
				// Only the first two bytes are used, whatever count the read returns; end of
				// stream (-1) means the PC closed the socket, and reading ends.
				if (sdt.getSocketCtrl().getInputStream().read(data) < 0) {
					break;
				}
				if (flag == LibConstant.FLAG_READ_CMD) {
					int dataLeng = byte2ToInt(data, 0);
					sdt.receiveCmd(dataLeng);
				}
			} catch (IOException e) {
				Log.e("[edu_cast]", "error=", e);
				running = false;
			}
		}
	}

	/**
	 * Reads an unsigned 16-bit little-endian value, range 0 to 65535, e.g. {0x18, 0x20} gives
	 * 0x2018 = 8216.
	 */
	public static int byte2ToInt(byte[] arr, int offset) {
		int acc = 0;
		acc |= (arr[offset + 1] & 0xff) << 8;
		acc |= arr[offset] & 0xff;
		return acc;
	}
}
