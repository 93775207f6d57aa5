/*
 * Collects incoming bytes in a concurrent FIFO queue. size is a separate counter: addData raises
 * it, getData lowers it, and clear resets it. Bytes polled straight from the queue returned by
 * getDataQueue do not change size.
 */
package com.valberia.pm10helper.tools;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DataBuffer {
	private Queue<Byte> queue;
	private int size;

	public DataBuffer() {
		queue = new ConcurrentLinkedQueue<Byte>();
		size = 0;
	}
	
	public void addData(byte[] src) {
		for(int i=0; i<src.length; i++) {
			queue.offer(src[i]);
		}
		
		size += src.length;
	}
	
	public byte getHead() {
		return queue.peek();
	}
	
	public int getSize() {
		return size;
	}

	public Queue<Byte> getDataQueue(){
		return queue;
	}
	
	/**
	 * Polls up to count bytes in arrival order. Slots past the queued bytes stay zero, and size
	 * still drops by the full count.
	 */
	public byte[] getData(int count) {
		byte[] ret = new byte[count];
		for(int i=0; i<ret.length && !queue.isEmpty(); i++) {
			ret[i] = queue.poll().byteValue();
		}
		size -= count;
		return ret;
	}
	
	public void clear() {
		queue.clear();
		size = 0;
	}
}
