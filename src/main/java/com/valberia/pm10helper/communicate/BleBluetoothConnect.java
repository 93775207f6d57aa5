/*
 * Downloads the device's stored, not yet uploaded cases over Bluetooth LE GATT. communicate()
 * connects, and the callback then discovers services and enables notifications on the DATA_OUT
 * characteristic by writing its CCCD; when that write succeeds it reports ConnectedMsg. Commands
 * built by PM10Cmd go through writeCharacteristic, which splits them into 20-byte pieces and posts
 * send() to a Handler. Incoming notifications pile up in one shared DataBuffer and are dispatched
 * on its head byte, and most replies trigger the next request: parameter acknowledgement, storage
 * query, case header, then 17-byte data packets in acknowledged groups of ten. After the last case
 * the samples are decoded, written to files and listed in caseInfos, and the link is closed.
 */
package com.valberia.pm10helper.communicate;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.valberia.pm10helper.activity.BleDeviceActivity;
import com.valberia.pm10helper.application.MyApplication;
import com.valberia.pm10helper.bean.Case;
import com.valberia.pm10helper.bean.CaseInfo;
import com.valberia.pm10helper.bean.PM10Cmd;
import com.valberia.pm10helper.tools.DataBuffer;
import com.valberia.pm10helper.tools.PackManager;
import com.valberia.pm10helper.tools.ToolUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class BleBluetoothConnect extends Service implements Connect {
	//通信使用到的UUID
	public static final UUID SERVICE_DATA_CHANNEL = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
	/**
	 * Commands are written to this characteristic; onDescriptorWrite stores it as
	 * sendDataCharacteristic.
	 */
	public static final UUID CHARACTERISTIC_DATA_IN = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
	/**
	 * The device answers through notifications on this characteristic, which arrive in
	 * onCharacteristicChanged.
	 */
	public static final UUID CHARACTERISTIC_DATA_OUT = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
	/**
	 * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
	 * makes the device send notifications.
	 */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/**病例数据实体类*/
	public static class DataBean {
		public String date ;
		public String pr;
		public String duration ;
		public String size;
		public String result ;
		/**
		 * Decoded samples of one case; its length is the case's parsed size, so missing samples
		 * stay 0.
		 */
		public short[] data;
	}
	/**
	 * Static, so every instance shares it; onCommunicateSuccess clears and refills it after each
	 * full download.
	 */
	public static List<CaseInfo> caseInfos = new ArrayList<>();
	/**下位机返回的片段头数据信息*/
	public static class DataSegment {
		String date;
		private String duration;
		String fileName;
		Time time;
		String pr;
		//疾病检测结果
		String result;
		//片段大小
		String size;
		/**
		 * Maps the sample count to a label: "2500" gives "10S", "3750" gives "15S", and any other
		 * value gives "30S".
		 */
		public String getDuration() {
		    if(size.equals("2500")){
		    	return "10S";
			}else if(size.equals("3750")){
		    	return "15S";
			}
			return "30S";
		}
	}

	/**
	 * 下位机发送的病历的最终-显示结果
	 */
	public List<DataSegment> segmentsList = new ArrayList<>();
	/**
	 * 当前下载病历为main中的第几个
	 */
	int currentCount = 0;
	/**
	 * Notifications can split or join frames, so bytes pile up here across callbacks and frames
	 * are cut off only when enough bytes have arrived.
	 */
	DataBuffer buffer = new DataBuffer();
	/**
	 * 用于进行展示病历刷新ui的时候的临时准备
	 */
	public List<DataBean> realList = new ArrayList<>();
	/**
	 * 本地连续病历bytes颗粒度储存
	 */
	public ArrayList<byte[]> bytesList = new ArrayList<>();
	/**
	 * 当前病历的临时数据
	 */
	public List<Byte> tempBytesList = new ArrayList<>();
	/**
	 * When true, the next 0xE5 header is dropped and getDataInfo(1) is sent; only the header that
	 * follows is parsed.
	 */
	boolean first = true;
	/**
	 * Index 0-9 of the next packet expected in the current group of ten; 10 means the next packet
	 * opens a new group.
	 */
	int lastPackageNum = 10;
	private String TAG = "BleBluetoothConnect";
	private Context mContext;
	private CallMsg mDealMsg;
	private BluetoothDevice device;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Becomes true once the CCCD write succeeds and false on disconnect; it gates ConnectedMsg and
	 * the retry loop in send().
	 */
	private Boolean isSetNotify = false;
	private BluetoothGattService service ;
	/**
	 * Holds the 20-byte pieces of the last command; each writeCharacteristic call replaces it.
	 */
	private Queue<byte []> dataInfoQueue = new LinkedList<>();
	private BluetoothGattCharacteristic sendDataCharacteristic = null;
	int currentCaseCount =0;
    //病例总数量
    int allCount = 0;
    //未上传的病历数量
    int unUpLoad = 0;
	//目前的总片数
	private int totalSize;
	//正在操作的
	private int currentSize;
	/**
	 * Keeps the device, context and message callback, and hands the same callback to PackManager.
	 */
	public BleBluetoothConnect(Context mContext, BluetoothDevice device,
			CallMsg mDealMsg) {
		super();
		this.device = device;
		this.mContext = mContext;
		this.mDealMsg = mDealMsg;
		PackManager.setDealMsg(mDealMsg);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void communicate() {
        Log.e(TAG, "启动连接");
		// autoConnect is false, so Android tries a direct connection now; all results come back
		// through bluetoothGattCallback.
		mBluetoothGatt = device.connectGatt(mContext, false, bluetoothGattCallback);
	}
	@Override
	public void getCaseList(int caseCount) {
	}
	/**
	 * 废弃方法
	 */
	@Override
	public void getSingleCase(CaseInfo info) {
	}
	/**
	 * 结束下载，整个步骤结束
	 */
	@Override
	public void endDownload() {
	}
	BluetoothGattCallback bluetoothGattCallback =new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Characteristics can be used only after service discovery, whose result arrives in
			// onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e(TAG, "设备连接成功, 开始扫描服务");
                gatt.discoverServices(); 
            } else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                Log.e(TAG, "连接失败");
				// A dropped link also closes the GATT client, so a new communicate() call is
				// needed to reconnect.
				disconnect();
            }
		}
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
            Log.e(TAG, "发现服务数目" + mBluetoothGatt.getServices().size());
			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
                service = gatt.getService(SERVICE_DATA_CHANNEL);
				// getService returns null when the device lacks the data service, and contains
				// then fails, so nothing more happens.
				if (bluetoothGattServices.contains(service)) {//判断服务是否匹配
					BluetoothGattCharacteristic read = service.getCharacteristic(CHARACTERISTIC_DATA_OUT);
					// Enabling notifications takes both the local switch here and the CCCD write
					// to the device; the write's result arrives in onDescriptorWrite.
					if(gatt.setCharacteristicNotification(read, true)){
						BluetoothGattDescriptor descriptor = read.getDescriptor(CCCD);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(descriptor);
					}
				}
			}
		}
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {//Notify设置成功
                Log.e(TAG, "Notify成功");
				isSetNotify = true;
			}
			try {
                //添加延时，保证写入服务的时候，写入特征描述的操作已经完成
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// On a failed CCCD write, isSetNotify stays false, so no command can be sent and
			// ConnectedMsg is never reported.
			if (isSetNotify) {
				sendDataCharacteristic = service.getCharacteristic(CHARACTERISTIC_DATA_IN);
				dataInfoQueue.clear();
				// The caller may start sending only now, once the write characteristic is known
				// and the queue is empty.
				mDealMsg.ConnectedMsg();
			}
			super.onDescriptorWrite(gatt, descriptor, status);
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
		}
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			byte[] data1 = characteristic.getValue();
	        Log.e(TAG, "收到数据"+ToolUtil.bytesToHexString(data1)+"数据长度:"+data1.length);
	        buffer.addData(data1);
	        // All later branches rely on the buffer starting at a frame head; each branch clears
	        // or consumes what it handles.
	        int header = buffer.getHead();
	        switch (header){
                case (byte)0xF3:
                    //对时应答
                    Log.e(TAG, "对时成功");
                    // Drains the whole buffer: whole 3-byte replies are read off, and clear()
                    // drops any remainder shorter than 3.
                    while (buffer.getSize() >=3){
                        buffer.getData(3);
                    }
                    buffer.clear();
                    mDealMsg.setTimeSuccess();
                	return;
                // The device asks for the time; it gets one, and the answer comes back as 0xF3.
                case (byte)0xF0:
                    while (buffer.getSize() >=2){
                        buffer.getData(2);
                    }
                    buffer.clear();
                	setTime();
                	return;
                case (byte)0xF5:
                    Log.e(TAG, "设置参数成功");
                    while (buffer.getSize() >=3){
                        buffer.getData(3);
                    }
                    buffer.clear();
                    // A new download starts, so the next data packet opens group 0; the storage
                    // query reply comes back as 0xE0.
                    lastPackageNum = 10;
                    sendData(PM10Cmd.getStoreageInfo());
                	return;
                case (byte)0xE0:
                    //存储情况应答
                    byte [] bytes = buffer.getData(7);
                    // Counts arrive as two 7-bit bytes, low first: bytes[2]=0x05 and bytes[3]=0x01
                    // give (1<<7)|5 = 133.
                    allCount = ((bytes[3]&0x7F)<<7 |bytes[2]&0x7F)&0xFFFF;
                    //打开病历上传 手动上传 未上传的病历数量
                    unUpLoad =((bytes[5]&0x7F)<<7|bytes[4]&0x7F)&0xFFFF;//未上传数量
                    Log.e(TAG,"未上传数据数目 = "+unUpLoad);
                    if(unUpLoad !=0 ){
                        buffer.clear();
                        delay(10);
                        sendData(PM10Cmd.getDataInfo(4));
                        //这个方法中获取病历列表;
                        CaseInfo[] caseInfos = new CaseInfo[unUpLoad];
                        // The array's elements are all null; its length tells the listener how
                        // many cases will follow.
                        mDealMsg.CaseListMsg(caseInfos);
                    }else {
                        // With nothing to download, the listener gets null and the link is closed
                        // at once.
                        mDealMsg.CaseListMsg(null);
                        disconnect();
                        buffer.clear();
                    }
                	return;
                //片头
                case (byte)0xE5:
                    if(buffer.getHead() == (byte)0xE5){
                        byte[] data =buffer.getData(18);
                        // For each case the first header reply is only a cue: getDataInfo(1) is
                        // sent, and that reply's header is the one parsed below.
                        if(first){
                            first = false;
                            buffer.clear();
                            delay(30);
                            sendData(PM10Cmd.getDataInfo(1));
                            return;
                        }
                        delay(10);
                        buffer.clear();
                        // segmentsList gains one entry per parsed header; onCommunicateSuccess
                        // pairs it by index with bytesList.
                        DataSegment segment = byteToDataSegment(data);
                        segmentsList.add(segment);
                        sendData(PM10Cmd.getSingleData(0));
                        mDealMsg.SingleCaseStartMsg(currentCount);
                    }
                	return;
                case (byte)0xE6:
                	// Each data packet is 17 bytes; a shorter tail waits in the buffer for the
                	// next notification.
                	while(buffer.getSize()>=(6*2+5)){
                		if(buffer.getHead() == (byte)0xE6){
                            byte[] packet = buffer.getData((6*2+5));
                            for (int i = 0; i < packet.length; i++) {
                                tempBytesList.add(packet[i]);
                            }
                            if(lastPackageNum==10){//当下载病历录开始第一包
                                lastPackageNum=0;
                            }
                            // Example: with packets 0, 1 and 2 kept, lastPackageNum is 3, and a
                            // packet numbered 5 removes (3+1)*17 = 68 bytes, the three good
                            // packets and this one.
                            if(lastPackageNum != (packet[1]&0xf)){
                                // Only this group's packets, this one included, are dropped: the
                                // group is sent again, and the earlier groups stay.
                                tempBytesList.subList(tempBytesList.size() - (lastPackageNum + 1) * packet.length,
                                        tempBytesList.size()).clear();
                                lastPackageNum = 10;
                                first = true;
                                buffer.clear();
                                Log.e(TAG,"重发当前组");
                                // The buffer was just cleared, so continue ends the loop and the
                                // repeated group arrives in later notifications.
                                sendData(PM10Cmd.getSingleData(2));
                                continue;
                            }
                            lastPackageNum++;
                            // Each packet carries six samples, so progress compares samples so far
                            // with the header's size: with totalSize 2500, 100 packets give
                            // 600/2500 = 24%.
                            currentSize+=6;
                            double t = (double) currentSize / totalSize;
                            int progress = (int)((float)t*100f);
                            // The last packet may fill up past size, as 417*6 = 2502 > 2500, so
                            // progress is capped.
                            if(progress>=100){
                                progress =100;
                            }
                            mDealMsg.callProgressMsg(progress);
                            if((lastPackageNum==10)&&(packet[1]&0x40)==0){//一组10包收完且不是尾包，请求下一组
                                delay(10);
                                // lastPackageNum stays 10, so the first packet of the next group
                                // resets it to 0.
                                sendData(PM10Cmd.getSingleData(1));
                                continue;
                            }
                            // Bit 0x40 of packet[1] marks a case's last packet; it counts as the
                            // end only when no further bytes are buffered.
                            if(((packet[1]&0x40)!=0)&&buffer.getSize()==0){//当为尾包的时候，并且缓冲区为空
                                currentCount ++;
								//用户点击了保存下载好的病历
								if(BleDeviceActivity.isDelete==0){
                                	// With isDelete 0 the case is acknowledged with 0x7E,
                                	// otherwise with 0x7F.
                                	sendData(PM10Cmd.getSingleData(0x7E));
								}else{//下载好了的病例直接删除掉
                                    sendData(PM10Cmd.getSingleData(0x7F));
								}

								// The kept packets, headers included, become one array per case;
								// bytesArrayToShortArray decodes them later.
								byte[] temp = new byte[tempBytesList.size()];
								for (int j = 0; j <temp.length ; j++) {
									temp[j] =tempBytesList.get(j);
								}
								bytesList.add(temp);
								tempBytesList.clear();
								// More cases remain: the per-case state is reset, and after 100 ms
								// on a separate thread getDataInfo(4) asks for the next case's
								// header.
								if(currentCount < unUpLoad){
                                    lastPackageNum = 10;
                                    buffer.clear();
									first = true;
									new Thread(){
										public void run() {
											try {
												Thread.sleep(100);
												sendData(PM10Cmd.getDataInfo(4));
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										};
									}.start();
								}else{
									//下载完毕
									onCommunicateSuccess();
									//下载成功后停止物理连接
									new Thread(){
										public void run() {
											try {
												Thread.sleep(600);
												disconnect();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										};
									}.start();
								}
								continue;
                            }
						}else{
							// Not a packet's head: skipped, so the next packet's head is found.
							buffer.getData(1);
							continue;
						}
					}
				// The 0xE6 branch also ends here once its loop runs out of whole packets.
				default:
                	return;
			}
		}
	};
	
	
	/**
	 * 下载完毕 准备绘制图片
	 */
	private void onCommunicateSuccess(){
		//下载完毕 先进行信息记录
        caseInfos.clear();
        Log.e(TAG,"segmentsList大小 = "+segmentsList.size());
		FileOutputStream bos= null;
		// Relies on segmentsList and bytesList having one entry per case in the same order; index
		// i of both describes the same case.
		for (int i = 0; i < segmentsList.size(); i++) {
			DataBean bean = new DataBean();
			DataSegment segment = segmentsList.get(i);
            // Decodes only up to the header's size; more samples are dropped and fewer leave
            // zeros.
            bean.data = bytesArrayToShortArray(bytesList.get(i),Integer.parseInt(segment.size));
			bean.date = segment.date;
			bean.pr = segment.pr;
			bean.size = segment.size;
			bean.result = segment.result;
            bean.duration = segment.getDuration();
			realList.add(bean);
			CaseInfo info = new CaseInfo();
			info.setDate(segment.time);
			info.setDuration(Integer.parseInt(segment.size));
			info.setFileName(segment.fileName);
			info.setHR(Integer.parseInt(segment.pr));
			info.setResult(segment.result);
            // Whether two entries count as duplicates depends on CaseInfo's equals; a duplicate is
            // not listed twice, but its file is still written.
            if(!caseInfos.contains(info)){
				caseInfos.add(info);
            }
			//接下来 直接将文件写入本地
            String path = getSDPath() + MyApplication.APP_SAVE_DATA_DIR_NAME;
            File file1 = new File(path);
            if(!file1.exists()){
                file1.mkdirs();
            }
            // The file takes the name built from the header's time, so a case with the same time
            // overwrites the earlier file.
            File file = new File(getSDPath() + MyApplication.APP_SAVE_DATA_DIR_NAME + "/" + info.getFileName());
			try {
				bos= new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// This case's file can't be written; the case itself is still listed.
				continue;
			}
			// Each sample is written as two bytes, low byte first, by toBytes.
			for (int k = 0; k < bean.data.length; k++) {
				try {
					bos.write(toBytes((bean.data[k])));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.e(TAG,"写入一条病例数据");
		}
		// Reports the end once, with the number of cases the storage query announced.
		mDealMsg.SingleCaseEndMsg(unUpLoad);
	}
    /**
     * Little-endian split: 656 = 0x0290 gives {0x90, 0x02}.
     */
    private static byte[] toBytes(short i) {
        byte[] result = new byte[2];
        result[0] = (byte) (i & 0xFF);//表示保留最低位
        result[1] = (byte) (i >> 8 & 0xFF);// 向右移8位
        return result;
    }

    /**
     * Returns the root of external storage when it is mounted.
     */
    private String getSDPath(){
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
        if(sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取跟目录
        }
        return sdDir.toString();
    }

	public void disconnect() {
		// No notifications come any more, and send stops retrying.
		isSetNotify = false;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			if (mBluetoothGatt != null) {
				// close() releases the GATT client; it cannot be used again, and communicate()
				// creates a new one.
				mBluetoothGatt.close();
			}
		}
	}
	protected void sendData(byte[] data1){//把数据按照20byte进行分包发送
		writeCharacteristic(sendDataCharacteristic, data1);
	}
	
	/**
	 * The characteristic argument is ignored; send() always writes sendDataCharacteristic. Any
	 * pieces of an earlier command still queued are dropped.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data){
		if(dataInfoQueue != null) {
			dataInfoQueue.clear();
			dataInfoQueue = splitPacketFor20Byte(data);
            handler.post(runnable);//runnable只是一个发送
            return;
        }
	}
	/**
	 * Each run writes one piece, the head of the queue.
	 */
	private void send(){
		if (dataInfoQueue == null || dataInfoQueue.isEmpty() || dataInfoQueue.peek() == null) {
			return;
		}
		sendDataCharacteristic.setValue(dataInfoQueue.poll());
		// Default write type means a write with response, so Android holds off the next write
		// until the device confirms this one.
		sendDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		boolean isSucess = false;
		// Retries while the link is up; once it is down, every write fails.
		while(!isSucess && isSetNotify){
			// Android returns false while another GATT operation is still pending, so the write is
			// tried again every 30 ms.
			isSucess = mBluetoothGatt.writeCharacteristic(sendDataCharacteristic);//执行写操作
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 把一串数据拆分成20byte的包
	 */
	private Queue<byte []> splitPacketFor20Byte(byte[] send) {
		// Example: 45 bytes give pieces of 20, 20 and 5; an empty array gives one empty piece,
		// since the do-while runs once; null gives an empty queue.
		Queue<byte []> queue = new LinkedList<byte []>();
		if (send != null) {
			int index = 0;
			do {
				byte[] surplusData = new byte[send.length - index];//剩余要拆分的数据
				System.arraycopy(send, index, surplusData, 0, send.length - index);//将要拆分剩余的数据复制出来
				byte [] perPacket = null;
				if (surplusData.length <= 20) {//如果需要拆分的包的长度小于20，直接复制剩余长度
					perPacket = new byte[surplusData.length];
					System.arraycopy(surplusData, 0, perPacket, 0, surplusData.length);
					index = index + perPacket.length;
				} else {//如果长度大于20，复制前20
					perPacket = new byte[20];
					System.arraycopy(send, index, perPacket, 0, 20);
					index = index + 20;
				}
				queue.offer(perPacket);
			} while (index < send.length);
		}
		return queue;
	}
	/**
	 * Created with no Looper argument, so it posts to the Looper of the thread that builds this
	 * object; send() runs there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	/**
	 * Lets writeCharacteristic hand send() to the handler's thread.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			send();
		}
	};
	/*
	 * 设置采集相关
	 */
	@Override
	public void configDevice(int[] params) {
        //采集参数下载
		byte[] p = PM10Cmd.setParameter(params[0], params[1], params[2], params[3], params[4], params[5], 1);
		// params must hold at least six values; the device answers 0xF5, which starts the storage
		// query.
		writeCharacteristic(sendDataCharacteristic, p);

	}

	@Override
	public void getSetInfo() {
        //查询采集参数
        byte[] p = PM10Cmd.checkParamteter();
        // Queries the device's current recording parameters.
        writeCharacteristic(sendDataCharacteristic, p);
	}
	@Override
	public void setTime() {//对时 发送
        // The device confirms with 0xF3, handled in onCharacteristicChanged as setTimeSuccess.
        byte[] p = PM10Cmd.setTime();
		writeCharacteristic(sendDataCharacteristic, p);
	}
	@Override
	public void bluetoothDestroy() {
		disconnect();
	}

    /**
     * Each 0xE6 packet carries six 15-bit samples: bytes 4-15 hold the low seven bits of twelve
     * bytes, and bit 0-6 of bytes[2] and bit 0-4 of bytes[3] hold their eighth bits.
     */
    private short[] bytesArrayToShortArray(byte[]data,int totalSize){
        short[]returnValue = new short[totalSize];
        DataBuffer dataBuffer = new DataBuffer();
        dataBuffer.addData(data);
        int resultIndex = 0;
            while (dataBuffer.getSize()>=17) {
                if(dataBuffer.getHead() == (byte) 0xe6){
                    byte[] bytes = dataBuffer.getData(17);
                    // Example: bytes[4]=0x10 with bit 0 of bytes[2] set gives p0=0x90;
                    // bytes[5]=0x02 with bit 1 clear gives p1=0x02; the sample is 0x0290 = 656.
                    short p0 =(short) (((bytes[4]&0x7F) |((bytes[2]&0x01)<<7))&0xff);
                    short p1 =(short) (((bytes[5]&0x7F) |((bytes[2]&0x02)<<6))&0xff);
                    if(resultIndex<returnValue.length){
                        returnValue[resultIndex] =(short) ((p0|(p1<<8))&0x7fff);
                    }
                    short p2 =(short) (((bytes[6]&0x7F) |((bytes[2]&0x04)<<5))&0xff);
                    short p3 =(short) (((bytes[7]&0x7F) |((bytes[2]&0x08)<<4))&0xff);
                    if((resultIndex+1)<returnValue.length){
                        returnValue[resultIndex+1] =(short) ((p2|(p3<<8))&0x7fff);
                    }
                    short p4 =(short) (((bytes[8]&0x7F) |((bytes[2]&0x10)<<3))&0xff);
                    short p5 =(short) (((bytes[9]&0x7F) |((bytes[2]&0x20)<<2))&0xff);
                    if((resultIndex+2)<returnValue.length){
                        returnValue[resultIndex+2] =(short) ((p4|(p5<<8))&0x7fff);
                    }
                    short p6 =(short) (((bytes[10]&0x7F) |((bytes[2]&0x40)<<1))&0xff);
                    // bytes[2] has only seven flag bits, so the eighth byte takes its high bit
                    // from bytes[3].
                    short p7 =(short) (((bytes[11]&0x7F) |((bytes[3]&0x01)<<7))&0xff);
                    if((resultIndex+3)<returnValue.length){
                        returnValue[resultIndex+3] =(short) ((p6|(p7<<8))&0x7fff);
                    }
                    short p8 =(short) (((bytes[12]&0x7F) |((bytes[3]&0x02)<<6))&0xff);
                    short p9 =(short) (((bytes[13]&0x7F) |((bytes[3]&0x04)<<5))&0xff);
                    if((resultIndex+4)<returnValue.length){
                        returnValue[resultIndex+4] =(short) ((p8|(p9<<8))&0x7fff);
                    }
                    short p10 =(short) (((bytes[14]&0x7F) |((bytes[3]&0x08)<<4))&0xff);
                    short p11 =(short) (((bytes[15]&0x7F) |((bytes[3]&0x10)<<3))&0xff);
                    if((resultIndex+5)<returnValue.length){
                        returnValue[resultIndex+5] =(short) ((p10|(p11<<8))&0x7fff);
                    }
                    // Moves to the next six slots; the index checks above keep the last packet
                    // from writing past totalSize.
                    resultIndex+=6;
                }
            }
        return returnValue;
    }



	/**
	 * 解析片头数据
	 */
	private DataSegment byteToDataSegment(byte[] bytes) {
		DataSegment returnValue = new DataSegment();
        // Any other first byte returns a segment whose fields are all null.
        if (bytes[0] == (byte) 0xE5) {
			int year = 2000 + (bytes[1] & 0x7f);
			int mon = bytes[2] & 0x0f;
			int day = bytes[3] & 0x1f;
			int hour = bytes[4] & 0x1f;
			int min = bytes[5] & 0x3f;
			int second = bytes[6] & 0x3f;
			returnValue.date = year + "-" + stringFormat(mon) + "-"
					+ stringFormat(day) + " " + stringFormat(hour) + ":"
					+ stringFormat(min) + ":" + stringFormat(second);
			Time time = new Time("GMT+8");
			// mon is 1-based, as in the file name; Time counts from 0.
			time.set(second, min, hour, day, mon - 1, year);
			returnValue.time = time;
			// Two-digit fields after a four-digit year give a name like yyyyMMddHHmmss.dat.
			returnValue.fileName = stringFormat(year) + stringFormat(mon)
					+ stringFormat(day) + stringFormat(hour)
					+ stringFormat(min) + stringFormat(second) + ".dat";
			// Pulse rate comes as two 7-bit bytes, low first: bytes[7]=0x48 and bytes[8]=0 give
			// 72.
			int pulse = ((bytes[8] & 0x7f)<<7 |bytes[7] & 0x7f)&0xFFFF;
			returnValue.pr = pulse + "";
			//解析疾病状态代码
			StringBuffer buffer = new StringBuffer();
			// bytes[9] is always added; bytes 10-14 are added when nonzero and different from the
			// byte before. For example, codes 3,3,5,0,5,5 add 3, 5 and again 5, since the zero
			// between them resets the comparison. Each name ends with a comma.
			byte before = (byte) (bytes[9]&0x7F);
			appendResult(buffer, bytes[9]);
			for (int i = 10; i < 15; i++) {
				if(((bytes[i]&0x7f) != before)&&(bytes[i]!=0)) {
					appendResult(buffer, bytes[i]);
				}
				before = bytes[i];
			}
			returnValue.result = buffer.toString();
			// Sample count as two 7-bit bytes: bytes[15]=0x44 and bytes[16]=0x13 give 19*128 + 68
			// = 2500.
			int size = (bytes[16] & 0x7f)<<7 |bytes[15] & 0x7f;
			size &=0XFFFF;
            Log.e(TAG, "片段长度 = " + size);
			// Sets the base for the progress computed while this case's packets arrive.
			totalSize =size;
			currentSize = 0;
			returnValue.size = size + "";
		}

		return returnValue;
	}

	private void appendResult(StringBuffer buffer, int code) {
		// Stored as Case reads it: the English names, comma-joined.
		if (code >= 0 && code < Case.mResult.length) {
			buffer.append(Case.mResult[code]);
			buffer.append(",");
		}
	}

	/**
	 * Blocks the calling thread, here mostly the GATT callback thread, to space commands apart.
	 */
	public  void delay(int time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}



	/**
	 * 将数字转换成两位字符串 如果小于10 前面补0 Stirng表示
	 */
	private static String stringFormat(int i) {
		// Pads only single digits: 7 gives "07", while 12 and a four-digit year stay as they are.
		return i < 10 ? "0" + i : "" + i;

	}
}
