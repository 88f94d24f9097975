/*
 * Runs one session with a printer as a thread. run opens a Bluetooth, accessory or TCP link
 * according to the job's connection type, then reads packets of an 8-byte header plus payload and
 * handles each by command code, copying results into the shared PrintJob and posting messages to
 * handler. The reader never writes: sendPPVPCommand frames a packet into the single slot ppvpData,
 * and a second output thread started by run writes and clears that slot and also issues the
 * file-system requests queued by fileSystemGet. Print data (fileData) or firmware bytes loaded by
 * prepareUpdateFirmware are served in the ranges the printer asks for. Setting stopThread ends
 * both loops, after which run closes the streams and link and posts a last message.
 */
package com.calravio.pickit.print.ppvp;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.calravio.pickit.application.PickitApplication;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the whole session in run once started; stopThread is only cleared in the constructor, so a
 * stopped controller stays stopped.
 */
public class PrintController extends Thread{
	PrintJob currentJob;
	byte[] fileData;
	Context context;
	Handler handler;
	
	/**
	 * Printer states, compared with the first argument byte of a STATUS packet; several share
	 * numbers with command codes, so they only mean a state in that position.
	 */
	public static final byte PPVP_STATE_WAITING_FOR_DEVICE=0;
	public static final byte PPVP_STATE_WAITING_FOR_JOB=1;
	public static final byte PPVP_STATE_WAITING_FOR_DATA=2;
	public static final byte PPVP_STATE_PRINTING=3;
	public static final byte PPVP_STATE_RECOVERABLE_ERROR=4;
	public static final byte PPVP_STATE_UNRECOVERABLE_ERROR=5;
	public static final byte PPVP_STATE_PRINT_SUCCESS=6;
	public static final byte PPVP_STATE_UNKNOWN=7;
	public static final byte PPVP_STATE_CANCELLING=8;
	public static final byte PPVP_STATE_CARTRIDGE_OLD=9;
	public static final byte PPVP_STATE_INSERT_CARTRIDGE=11;
	public static final byte PPVP_STATE_STOP_PANORAMA=10;
	public static final byte PPVP_STATE_SETTING_WIFI=12;
	/**
	 * Command codes, carried in byte 0 of every packet header in both directions.
	 */
	public static final byte PPVP_CMD_STATUS=4;
	public static final byte PPVP_CMD_NEW_PRINT=5;
	public static final byte PPVP_CMD_HELLO=2;
	public static final byte PPVP_CMD_REQUEST_STATUS=3;
	public static final byte PPVP_CMD_ACK=1;
	public static final byte PPVP_CMD_CANCEL_PRINT=10;
	public static final byte PPVP_CMD_RESUME_PRINT=11;
	public static final byte PPVP_CMD_READY_TO_SEND=7;
	public static final byte PPVP_CMD_REQUEST_PARTIAL_DATA=8;
	public static final byte PPVP_CMD_SEND_PARTIAL_DATA=9;
	
	public static final byte PPVP_CMD_EASY_PRINT_PRESSED=20;
	public static final byte PPVP_CMD_SETTINGS_ACK_FAILED=64;
	public static final byte PPVP_CMD_SETTINGS_ACK=65;
	
	public static final byte PPVP_CMD_PREHEATING=50;
	
	public static final byte PPVP_CMD_RESET_PRINTER=48;
	public static final byte PPVP_CMD_CHARGING_STATUS=49;

	public static final byte PPVP_CMD_CONNECT=100;
	
	public static final byte PPVP_CMD_REQUEST_FIRMWARE_UPDATE=16;
	public static final byte PPVP_CMD_GET_FIRMWARE_CHUNK=17;
	public static final byte PPVP_CMD_SEND_FIRMWARE_CHUNK=18;
	public static final byte PPVP_CMD_FIRMWARE_UPDATE_STATUS=19;

	public static final byte PPVP_CMD_GET_LOGS=32;
	public static final byte PPVP_CMD_SEND_LOGS=33;

	public static final byte PPVP_CMD_FS_DIR_OPEN=81;
	public static final byte PPVP_CMD_FS_DIR_GET=82;
	public static final byte PPVP_CMD_FS_FILE_OPEN=83;
	public static final byte PPVP_CMD_FS_FILE_SEND_PARTIAL=84;
	public static final byte PPVP_CMD_FS_ERROR=85;
	
	public static final byte PPVP_ERROR_UNSUPPORTED_CARTRIDGE=11;
	
	/**
	 * Target firmware version: a reported version counts as old when its major is lower, or its
	 * major is not higher and its minor is lower, e.g. 1.2 or 0.9 is old against 1.3 but 2.0 is
	 * not.
	 */
	public static int FIRMWARE_MAJOR_VERSION_MRVL=1;
	public static int FIRMWARE_MINOR_VERSION_MRVL=3;
	public static int FIRMWARE_MRVL_CHECKSUM=12231;
	
	/**
	 * Filled from HELLO packets; static, so a later controller may read values left by an earlier
	 * session.
	 */
	static byte firmwareMajorVersion=1;
	static byte firmwareMinorVersion=0;
	
	
	static byte printerType=0;
	
	/**
	 * Volatile because forceStop and the reader set it while the output thread and senders poll
	 * it.
	 */
	volatile boolean stopThread;
	private Socket clientSocket=null;
	private BluetoothSocket btSocket=null;
	public static final int PPVP_DEFAULT_PORT_TCP=56067;
	public static final int PPVP_DEFAULT_PORT_ACCESSORY=56065;
	ServerSocket server=null;
	
	/**
	 * True while ppvpData holds a framed packet that the output thread has not yet written.
	 */
	volatile boolean ppvpCommandReady=false;
	byte[] ppvpData;
	// Taken to check and fill the command slot in one step
	final Object ppvpLock=new Object();
	
	int panoramaSize1;
	int panoramaSize2;
	int panoramaSize3;
	
	InputStream istream;
	OutputStream ostream;
	
	Thread serverThread;
	Thread outputThread;
	
	/**
	 * When true, firmwareData is served in place of fileData and range replies use
	 * SEND_FIRMWARE_CHUNK.
	 */
	boolean updateFirmware;
	byte[] firmwareData;
	boolean isFirmware_1_0=false;
	boolean isFirmware_1_0_finalChunk=false;
	int panoramaMode=0;
	boolean idphotoMode=false;
	
	
	boolean resumePrintAfterInsertCartridge=false;
	
	/**
	 * Counts consecutive read timeouts; reset each time a full packet arrives.
	 */
	int timeoutCount=0;
	
	boolean wifiOnly=false;
	
	/**
	 * Set when old firmware is found; the reader then sleeps instead of reading until
	 * resumeFirmwareUpdate clears it.
	 */
	boolean waitingForConfirmation=false;
	boolean ignoreFirmware=false;
	
	
	public boolean sendResume=false;
	
	/**
	 * While true, a WAITING_FOR_JOB status never starts a print or firmware transfer.
	 */
	public boolean fileSystemMode=false;
	CalravioFile file=null;
	String dir="0:";
	int currentFilePtr=0;
	public byte[] usbFileData;
	public List<CalravioFile> files=new ArrayList<CalravioFile>();
	long startTime=System.currentTimeMillis();
	boolean doGetFileSystem=false;
	boolean fileSystemGetThumbnail=false;
	public Handler fileSystemHandler=null;
	/**
	 * Countdowns lowered once per output-loop pass of at least 1 ms; -1 means idle, and reaching 0
	 * posts message 2 to fileSystemHandler.
	 */
	int timedGetDir=-1;
	int timedGetFile=-1;
	
	/**
	 * Set by the first WAITING_FOR_JOB status; queued file-system requests are not sent before it.
	 */
	boolean readyforFileGet=false;
	public boolean ignoreTimeout=false;
	
	/**
	 * One directory entry parsed from an FS_DIR_GET payload.
	 */
	public class CalravioFile{
		public Bitmap bitmap=null;
		public String filename;
		public int size;
		public int date;
		public int time;
		public byte attributes;
		public String toString(){
			return filename;
		}
	}
	
	public PrintController(Context context,PrintJob currentJob,Handler handler,byte[] fileData){
		stopThread=false;
		this.context=context;
		this.handler=handler;
		this.fileData=fileData;
		this.currentJob=currentJob;
		wifiOnly=false;
	}
	
	public boolean isRunning(){
		return !stopThread;
	}
	
	/**
	 * Closing the streams and the TCP socket makes a blocked read or write fail, so both loops see
	 * stopThread; each close has its own try so a null or failing one does not skip the rest.
	 */
	public void forceStop(){
		stopThread=true;
		try{
		ostream.close();
		}catch(Exception ex){
		}
		try{
		istream.close();
		}catch(Exception ex){
		}
		try{
		clientSocket.close();
		}catch(Exception ex){
		}
	}
	
	public void setWiFiOnly(){
		wifiOnly=true;
	}
	
	
	
	/**
	 * Loads the firmware asset only when the given type matches P2PService.printerType, sizing the
	 * buffer from available(); on IOException updateFirmware keeps its old value.
	 */
	public void prepareUpdateFirmware(byte printerTypeP){
		InputStream iis;
		AssetManager assetManager = context.getAssets();
		int size=0;
		try{
			if(printerTypeP==P2PService.printerType){
				iis=assetManager.open("firmware_mrvl.png");
				size=iis.available();
				firmwareData=new byte[size];
				iis.read(firmwareData);
				iis.close();
				updateFirmware=true;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Big-endian: b[offset] is the high byte, e.g. {0,0,1,2} gives 258; a high byte of 0x80 or
	 * more gives a negative int.
	 */
	public static int toInt(byte[] b,int offset){
		int val=0;
        for(int i=0;i<4;i++){
                int shiftBits=(3-i)*8;
                val=val+((b[i+offset]&0xFF)<<shiftBits);
        }
        return val;
	}
	
	/**
	 * Widens a signed byte without sign extension, e.g. -1 gives 255.
	 */
	int toUnsigned(byte b){
		return (int)b&0xff;
	}
	
	/**
	 * Reads exactly size bytes in chunks of at most 8192; size 0 returns an empty array, a
	 * negative size or end of stream throws.
	 */
	private static byte[] readPacketData(InputStream in,int size) throws IOException{
		if(size<0){
			throw new IOException("Invalid packet size: "+size);
		}
		ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(size,8192));
		byte[] chunk=new byte[Math.min(size,8192)];
		int remaining=size;
		while(remaining>0){
			int n=in.read(chunk,0,Math.min(remaining,chunk.length));
			if(n<0){
				throw new EOFException();
			}
			out.write(chunk,0,n);
			remaining-=n;
		}
		return out.toByteArray();
	}
	
	void sendPPVPCommand(byte cmd,int arg1,int arg2,int arg3,int dataSize,byte[] data){
		// Each int argument keeps only its low byte, e.g. 0x125 is sent as 0x25.
		sendPPVPCommand(cmd,(byte)arg1,(byte)arg2,(byte)arg3,dataSize,data);
	}
	
	void sendPPVPCommand(byte cmd,byte arg1,byte arg2,byte arg3,int dataSize,byte[] data){
		// Waits for the slot outside the lock, then checks and fills it under the lock, so that two
		// threads never fill it at once; a stopped controller sends nothing.
		while(!stopThread){
			while(ppvpCommandReady&&!stopThread);
			synchronized(ppvpLock){
				if(ppvpCommandReady){
					continue;
				}
				// Frame is the command, three argument bytes and the payload length big-endian,
				// e.g. dataSize 12 gives bytes 4 to 7 as 0,0,0,12; with null data the payload
				// stays zero-filled.
				ppvpData=new byte[dataSize+8];
				ppvpData[0]=cmd;
				ppvpData[1]=arg1;
				ppvpData[2]=arg2;
				ppvpData[3]=arg3;
				ppvpData[4]=(byte)(dataSize>>24);
				ppvpData[5]=(byte)(dataSize>>16);
				ppvpData[6]=(byte)(dataSize>>8);
				ppvpData[7]=(byte)(dataSize);
		
				if(data!=null){
					for(int i=0;i<dataSize;i++){
						ppvpData[8+i]=data[i];
					}
				}
		
				ppvpCommandReady=true;
				return;
			}
		}
	}
	
	/**
	 * Reloads the firmware, sets ignoreFirmware so the version check is skipped and the next
	 * WAITING_FOR_JOB sends the update request once, lets the reader resume, and asks for a status
	 * to prompt that state.
	 */
	public void resumeFirmwareUpdate(){
		Log.d("test","resumeFirmwareUpdate");
		prepareUpdateFirmware(printerType);
		ignoreFirmware=true;
		waitingForConfirmation=false;
		sendPPVPCommand(PPVP_CMD_REQUEST_STATUS,0,0,0,0,null);
	}
	
	/**
	 * Accepts the accessory's connection, trying up to three times with the server's 5-second
	 * timeout, then closes the listening socket; if every try fails clientSocket stays null and
	 * run fails on getInputStream and stops.
	 */
	public void startServerThread(){
		serverThread= new Thread(new Runnable(){
		 public void run() {
			try {
				clientSocket = null;
				int retryCount=3;
				while(retryCount>0){
					
					retryCount--;
					try{
						clientSocket = server.accept();
						clientSocket.setSoLinger(true, 0);
						clientSocket.setKeepAlive(true);
						clientSocket.setTcpNoDelay(true);
						clientSocket.setSoTimeout(5000);
						Log.d("test","Client connected!");
						if(clientSocket!=null) break;
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				server.close(); 
			} catch (Exception e) {
				e.printStackTrace();
				clientSocket=null;
			}catch(Error err){
				err.printStackTrace();       
				clientSocket=null;
			}
		}
		});
		serverThread.start();
	}
	
	/**
	 * Only queues the request: a null file means a directory listing, otherwise the file is
	 * fetched, whole or as thumbnail; the output thread sends it later. While a print runs,
	 * message 6 is posted instead.
	 */
	public void fileSystemGet(String dir,CalravioFile file,boolean isThumbnail) throws Exception{
		if(PrintService.printInProgress()){
			if(fileSystemHandler!=null) fileSystemHandler.sendEmptyMessage(6);
			return;
		}
		if(stopThread){
			throw new Exception("PrintController already stopped...");
		}else{
			this.dir=dir;
			this.file=file;
			usbFileData=null;
			currentFilePtr=0;
			files.clear();
			doGetFileSystem=true;
			fileSystemGetThumbnail=isThumbnail;
		}
	}
	
	public void run() {  
		byte[] data;
		
		try {
			readyforFileGet=false;
			// connection type 3: Bluetooth
			if(currentJob.connectionType==3){
				btSocket=BTHandler.btHandler.getBluetoothSocket();
				
			}else{
				// connection type 2: accessory, the accessory connects back to our server socket
				if(currentJob.connectionType==2){
					// The server is listening before the accessory is asked to connect; the short
					// sleep gives the accept thread time to start, and join waits until it has
					// connected or used its retries.
					server=new ServerSocket(PPVP_DEFAULT_PORT_ACCESSORY);
					server.setSoTimeout(5000);
					startServerThread();
					Thread.sleep(100);
					AccessoryHandler.connectToServer();
					serverThread.join();
				}else{
					// The 5-second SO_TIMEOUT makes blocked reads raise SocketTimeoutException,
					// handled at the end of the read loop; linger 0 resets the link on close.
					clientSocket = new Socket();
					SocketAddress sockaddr=new InetSocketAddress(currentJob.address,PPVP_DEFAULT_PORT_TCP);
					clientSocket.connect(sockaddr, 5000);
					clientSocket.setSoLinger(true, 0);
					clientSocket.setKeepAlive(true);
					clientSocket.setTcpNoDelay(true);
					clientSocket.setSoTimeout(5000);
				}
			}
			
			if(currentJob.connectionType!=3){
				istream = clientSocket.getInputStream();
				ostream = clientSocket.getOutputStream();
			}else{
				istream = btSocket.getInputStream();
				ostream = btSocket.getOutputStream();
			}
			int count=0;
			int entryOffset;
			
			byte[] buf=new byte[8];
			
			
			// The only thread that writes to ostream, so packets from several senders never
			// interleave.
			outputThread=new Thread(){
				public void run() {
					try{
						while(!stopThread){
							// Under the lock, so that no other thread fills the slot between this
							// thread's check and its own command.
							synchronized(ppvpLock){
								if(sendResume&&!ppvpCommandReady){
									sendResume=false;
									sendPPVPCommand(PPVP_CMD_RESUME_PRINT,0,0,0,0,null);	
									Log.d("test","resume sent");
								}
								if(ppvpCommandReady){
									ostream.write(ppvpData);
									ostream.flush();
									ppvpCommandReady=false;
								}else{
								
									// A file-system request is sent only when the slot was empty
									// and the printer has reported WAITING_FOR_JOB; paths go as
									// UTF-16LE, and a file read gets a buffer of three times its
									// listed size.
									if(doGetFileSystem&&readyforFileGet){
									try{
										if(file==null){
											byte[] dataX=dir.getBytes("UTF-16LE");
										
											Log.d("test","Getting dir: "+dataX.length);
											sendPPVPCommand(PPVP_CMD_FS_DIR_OPEN,0,0,0,dataX.length,dataX);
											timedGetDir=4000;
										}else{
											String nameX=dir+"/"+file.filename;
											byte[] dataX=nameX.getBytes("UTF-16LE");
											usbFileData=new byte[file.size*3];
											Log.d("test","Opening file (print controller) "+nameX+" ("+file.size+" bytes)");
											startTime = System.currentTimeMillis();
											if(fileSystemGetThumbnail==false) sendPPVPCommand(PPVP_CMD_FS_FILE_OPEN,0,0,0,dataX.length,dataX);
											else sendPPVPCommand(PPVP_CMD_FS_FILE_OPEN,1,0,0,dataX.length,dataX);
											timedGetFile=10000;
										}
										doGetFileSystem=false;
									}catch(Exception ex){
										ex.printStackTrace();
									}
								}
								}
							}
							
							// Counts down in steps of the loop, so a directory open waits at least
							// about 4 seconds and a file at least about 10 before failure is
							// reported.
							if(timedGetFile>=0){
								if(timedGetFile==0&&fileSystemHandler!=null){
									fileSystemHandler.sendEmptyMessage(2);
								}
								timedGetFile--;
							}
							if(timedGetDir>=0){
								if(timedGetDir==0&&fileSystemHandler!=null){
									fileSystemHandler.sendEmptyMessage(2);
								}
								timedGetDir--;
							}
							Thread.sleep(1);
						}
						ostream.flush();
					}catch(Exception ex){
						// A failed write ends the connection, so that the reader and the
						// senders stop too instead of waiting for this thread.
						ex.printStackTrace();
						forceStop();
					}
					
				}
			};
			outputThread.start();
			
			
			while(!stopThread){
				
				// No reads happen while waiting, so incoming packets stay in the socket until the
				// user decides.
				if(waitingForConfirmation){
					Thread.sleep(500);
					continue;
				}
				
				try{
				// Collects the 8 header bytes over as many reads as the stream needs.
				for(count=0;count<8;){						
					count+=istream.read(buf, count, 8-count);
				}
				
				
				
				int size=(toUnsigned(buf[4])<<24)|
				(toUnsigned(buf[5])<<16)|
				(toUnsigned(buf[6])<<8)|
				(toUnsigned(buf[7]));
			
				data=readPacketData(istream,size);
				timeoutCount=0;
				// Every packet is stored on the job before dispatch, so handler message 0 can read
				// the latest status.
				currentJob.currentStatus=buf[0];
				currentJob.statusParam1=buf[1];
				currentJob.statusParam2=buf[2];
				currentJob.statusParam3=buf[3];
				currentJob.currentData=data;
				
				switch(buf[0]){
				case PPVP_CMD_STATUS:
					if(buf[1]==PPVP_STATE_WAITING_FOR_JOB){
						readyforFileGet=true;
						if(fileData!=null&&!fileSystemMode){
							if(currentJob.connectionType==2){
								if(printerType==P2PService.printerType&&!ignoreFirmware&&!updateFirmware){
								Log.d("test","Checking firmware, "+firmwareMajorVersion+"."+firmwareMinorVersion+" with "+FIRMWARE_MAJOR_VERSION_MRVL+"."+FIRMWARE_MINOR_VERSION_MRVL);
									// Repeats the HELLO version check for accessory links, since
									// the job may reach this state before the user has answered.
									if(firmwareMajorVersion<FIRMWARE_MAJOR_VERSION_MRVL||
											(firmwareMajorVersion<=FIRMWARE_MAJOR_VERSION_MRVL)&&(firmwareMinorVersion<FIRMWARE_MINOR_VERSION_MRVL)){
										Log.d("test","Old firmware found!");
										currentJob.extraInfo="("+firmwareMajorVersion+"."+firmwareMinorVersion+" -> "+FIRMWARE_MAJOR_VERSION_MRVL+"."+FIRMWARE_MINOR_VERSION_MRVL+")";
										handler.sendEmptyMessage(2);
										waitingForConfirmation=true;
									}
								}
							}
							if(!waitingForConfirmation){
								byte[] tempData=fileData;
								if(updateFirmware){
									tempData=firmwareData;
								}
								// First 4 payload bytes give the total length big-endian, e.g.
								// 70000 bytes gives 0,1,17,112; the other 8 stay zero unless
								// panorama sizes replace all 12.
								currentJob.dataTotalSize=tempData.length;
								byte[] dataX=new byte[12];
								dataX[0]=(byte) (tempData.length>>24);
								dataX[1]=(byte) (tempData.length>>16);
								dataX[2]=(byte) (tempData.length>>8);
								dataX[3]=(byte) (tempData.length);

								if(!updateFirmware){
									if(!wifiOnly){
										if(panoramaMode!=0){
											dataX=new byte[12];
											dataX[0]=(byte) (panoramaSize1>>24);
											dataX[1]=(byte) (panoramaSize1>>16);
											dataX[2]=(byte) (panoramaSize1>>8);
											dataX[3]=(byte) (panoramaSize1);
											dataX[4]=(byte) (panoramaSize2>>24);
											dataX[5]=(byte) (panoramaSize2>>16);
											dataX[6]=(byte) (panoramaSize2>>8);
											dataX[7]=(byte) (panoramaSize2);
											dataX[8]=(byte) (panoramaSize3>>24);
											dataX[9]=(byte) (panoramaSize3>>16);
											dataX[10]=(byte) (panoramaSize3>>8);
											dataX[11]=(byte) (panoramaSize3);
										}
										// Arguments are copies, panoramaMode, and 1 for ID-photo
										// mode or 0 otherwise.
										if(idphotoMode)	sendPPVPCommand(PPVP_CMD_NEW_PRINT,currentJob.numCopies,panoramaMode,1,dataX.length, dataX);
										else sendPPVPCommand(PPVP_CMD_NEW_PRINT,currentJob.numCopies,panoramaMode,0,dataX.length, dataX);
									}else{
										
										Log.d("test",""+fileData.length+"......"+fileData[0]+", "+fileData[1]+","+ fileData[2]);
										// Settings mode sends fileData whole in one packet; the
										// printer's SETTINGS_ACK or SETTINGS_ACK_FAILED reply ends
										// the session.
										sendPPVPCommand(PPVP_CMD_SETTINGS_ACK, 0, 0,0,fileData.length, fileData);
									}
								}else{
									// Sent once, since ignoreFirmware is cleared; only the 4
									// length bytes go as payload and the checksum travels in the
									// first two argument bytes.
									if(ignoreFirmware){
										Log.d("test","Requesting firmware update:"+ignoreFirmware+" "+waitingForConfirmation+" "+updateFirmware);
										ignoreFirmware=false;
										byte checksum1=(byte)(FIRMWARE_MRVL_CHECKSUM>>8);
										byte checksum2=(byte)(FIRMWARE_MRVL_CHECKSUM);
										sendPPVPCommand(PPVP_CMD_REQUEST_FIRMWARE_UPDATE, checksum1, checksum2,0,4, dataX);
									}
								}
							}
						}
					}else{
						// PRINTING payload: bytes 0 to 3 are paperValue, byte 4 the calculated and
						// 5 the counted paper count, byte 6 the cartridge type.
						if(buf[1]==PPVP_STATE_PRINTING){
							if(size>0){
								currentJob.numCopiesPrinted=buf[2];
								currentJob.paperCountCounted=data[5];
								currentJob.paperCountCalculated=data[4];
								currentJob.paperValue=toInt(data,0);
								try{
								currentJob.cartridgeType=data[6];
								}catch(Exception ex){
									
								}
								
								
								
							}
						}else if(buf[1]==PPVP_STATE_PRINT_SUCCESS){								
							// The one-second sleep gives the output thread time to write the ACK
							// before stopThread ends its loop.
							sendPPVPCommand(PPVP_CMD_ACK, 0, 0,0,0, null);
							Thread.sleep(1000);
							Log.d("test","PPVP_STATE_PRINT_SUCCESS received!");
							stopThread=true;
						}
					}
						
					handler.sendEmptyMessage(0);
					break;
				// Answers a CONNECT by echoing it with argument 1.
				case PPVP_CMD_CONNECT:
					sendPPVPCommand(PPVP_CMD_CONNECT, 1, 0,0,0, null);
					break;
				case PPVP_CMD_HELLO:
					
					Log.d("test","Firmware type and version: "+buf[3]+", "+buf[1]+", "+buf[2]);
					
					// Argument bytes are major version, minor version and printer type; the reply
					// HELLO is sent even when old firmware is found.
					printerType=buf[3];
					firmwareMajorVersion=buf[1];
					firmwareMinorVersion=buf[2];
					
					if((buf[3]==P2PService.printerType)&&!ignoreFirmware){
						
						if((buf[1]<FIRMWARE_MAJOR_VERSION_MRVL)||
								((buf[1]<=FIRMWARE_MAJOR_VERSION_MRVL)&&(buf[2]<FIRMWARE_MINOR_VERSION_MRVL))){
							Log.d("test","Old firmware found!");
							currentJob.extraInfo="("+buf[1]+"."+buf[2]+" -> "+FIRMWARE_MAJOR_VERSION_MRVL+"."+FIRMWARE_MINOR_VERSION_MRVL+")";
							handler.sendEmptyMessage(2);
							waitingForConfirmation=true;
						}
					}
					sendPPVPCommand(PPVP_CMD_HELLO, 1,0x25,0,0, null);
					handler.sendEmptyMessage(0);
					break;
				case PPVP_CMD_ACK:
					// Argument 1 names the command being acknowledged; an acknowledged NEW_PRINT
					// is answered with READY_TO_SEND echoing argument 3.
					if(buf[1]==PPVP_CMD_NEW_PRINT){
						sendPPVPCommand(PPVP_CMD_READY_TO_SEND, buf[3],0,0,0, null);
						handler.sendEmptyMessage(0);
					}
					
					// An ACK of FS_DIR_OPEN is handled as failure with its code in argument 2; a
					// successful listing arrives as FS_DIR_GET. An FS_FILE_OPEN ACK of 0 starts
					// pulling chunks.
					if(buf[1]==PPVP_CMD_FS_DIR_OPEN){
						Log.d("test","Failed to open dir: "+buf[2]);
						timedGetDir=-1;
						if(fileSystemHandler!=null) fileSystemHandler.sendEmptyMessage(2);
					}else if(buf[1]==PPVP_CMD_FS_FILE_OPEN){
						if(buf[2]==0){
							sendPPVPCommand(PPVP_CMD_FS_FILE_SEND_PARTIAL,0,0,0,0,null);
						}else{
							Log.d("test","Failed to open file: "+buf[2]);
							timedGetFile=-1;
							if(fileSystemHandler!=null) fileSystemHandler.sendEmptyMessage(2);
						}
					}else{
						handler.sendEmptyMessage(0);
					}
					break;
				case PPVP_CMD_REQUEST_PARTIAL_DATA:
				case PPVP_CMD_GET_FIRMWARE_CHUNK:
					// The request carries offset and length as big-endian ints; a range past the
					// end, e.g. offset 60000 and length 20000 of 70000 bytes, throws and ends the
					// session. The reply echoes argument bytes 1 and 2.
					int offset=toInt(data,0);
					int len=toInt(data,4);
					byte[] tempData=fileData;
					if(updateFirmware){
						tempData=firmwareData;
					}
					if(offset<0||len<0||offset>tempData.length-len){
						throw new IOException("Invalid data range requested: "+offset+", "+len);
					}
					data=new byte[len];
					for(int i=0;i<len;i++){
						data[i]=tempData[i+offset];
					}
					byte partialCmd=PPVP_CMD_SEND_PARTIAL_DATA;
					if(updateFirmware) partialCmd=PPVP_CMD_SEND_FIRMWARE_CHUNK;
					sendPPVPCommand(partialCmd, buf[1],buf[2],0,len, data);
					currentJob.dataTransferred=offset+len;
					handler.sendEmptyMessage(0);
					break;
				case PPVP_CMD_CANCEL_PRINT:
					handler.sendEmptyMessage(0);
					break;
				case PPVP_CMD_EASY_PRINT_PRESSED:
					Log.d("test","Easy print button presss event!");
					DeviceButtonListener.notifyEasyButtonPressed();
					break;
				case PPVP_CMD_PREHEATING:
					// Posts an update only when argument 1 exceeds argument 2, compared as signed
					// bytes.
					if(buf[1]>buf[2]){
						handler.sendEmptyMessage(0);
					}
					break;
				case PPVP_CMD_SETTINGS_ACK_FAILED:
					handler.sendEmptyMessage(0);
					stopThread=true;
					break;
				case PPVP_CMD_SETTINGS_ACK:
					handler.sendEmptyMessage(0);
					stopThread=true;
					break;
				case PPVP_CMD_FIRMWARE_UPDATE_STATUS:
					// Status 1 ends the update: the firmware buffer is dropped, success is flagged
					// for the application, the accessory link is closed and the session stops.
					if(buf[1]==1){
						updateFirmware=false;
						handler.sendEmptyMessage(1);
						firmwareData=null;
						System.gc();
						PickitApplication.showUpgradeSuccess=true;
						AccessoryHandler.close();
						stopThread=true;
					}else{
						handler.sendEmptyMessage(0);
					}
					break;
				// Each entry is a 2-byte name length in bytes, the UTF-16LE name, a 4-byte size,
				// 2-byte date and time, and one attribute byte, all big-endian; entries with
				// attribute bit 2, 4 or 8 are skipped, others kept if bit 0x10 is set or the name
				// ends in jpg or jpeg.
				case PPVP_CMD_FS_DIR_GET:
					entryOffset=0;
					while(entryOffset<size){
						CalravioFile file=new CalravioFile();
						int currentSize=(toUnsigned(data[entryOffset])<<8)+toUnsigned(data[entryOffset+1]);
						entryOffset+=2;
						String fname="< file>";
						try{
							fname=new String(data,entryOffset,currentSize,"UTF-16LE");
						}catch(Exception ex){
							Log.d("test","Unable to get file name: "+entryOffset+", "+currentSize+", "+data[0]+", "+data[1]);
							ex.printStackTrace();
						}
						entryOffset+=currentSize;
						file.filename=fname;
						file.size=(toUnsigned(data[entryOffset+0])<<24)+(toUnsigned(data[entryOffset+1])<<16)+(toUnsigned(data[entryOffset+2])<<8)+toUnsigned(data[entryOffset+3]);
						entryOffset+=4;
						file.date=(toUnsigned(data[entryOffset])<<8)+toUnsigned(data[entryOffset+1]);
						entryOffset+=2;
						file.time=(toUnsigned(data[entryOffset])<<8)+toUnsigned(data[entryOffset+1]);
						entryOffset+=2;
						file.attributes=data[entryOffset];
						entryOffset++;
						if( (file.attributes&2)==2||
							(file.attributes&4)==4||
							(file.attributes&8)==8){
								
						}else{
							if((file.attributes&0x00000010)==0x00000010||
									file.filename.toLowerCase().endsWith("jpg")||
									file.filename.toLowerCase().endsWith("jpeg")){
								files.add(file);
							}
						}
						Log.d("test", "Entry: "+currentSize+": "+file.filename+","+file.size+","+file.date+","+file.time+","+file.attributes);
						
					}
					// An empty payload marks the end of the listing and posts message 1; otherwise
					// the next batch is asked for.
					if(size!=0){
						sendPPVPCommand(PPVP_CMD_FS_DIR_GET,0,0,0,0,null);
					}else{
						if(fileSystemHandler!=null) fileSystemHandler.sendEmptyMessage(1);
						
					}
					timedGetDir=-1;
					break;
				case PPVP_CMD_FS_FILE_SEND_PARTIAL:
					// Each chunk restarts the file countdown and is appended at currentFilePtr
					// before the next is requested; an empty chunk ends the transfer with message
					// 1, or 5 for a thumbnail.
					timedGetFile=10000;
					if(size!=0){
						if(usbFileData!=null){
							System.arraycopy(data, 0, usbFileData,currentFilePtr, size);
							currentFilePtr+=size;
							Log.d("test","Received " +size +" bytes. Total: "+ currentFilePtr);
							sendPPVPCommand(PPVP_CMD_FS_FILE_SEND_PARTIAL,0,0,0,0,null);
						}
					}else{
						Log.d("test","File transfer time: "+(System.currentTimeMillis()-startTime)+"ms");
						timedGetFile=-1;
						if(fileSystemHandler!=null){
							if(fileSystemGetThumbnail==false){
								fileSystemHandler.sendEmptyMessage(1);
							}else{
								fileSystemHandler.sendEmptyMessage(5);
							}
						}
					}
					break;
					
				}
				Thread.sleep(1);								
				}catch (SocketTimeoutException ste){
					if(ignoreTimeout){
					}else{
					timeoutCount++;
					if(!updateFirmware&&!waitingForConfirmation){
						Log.d("test","TIMEOUT "+timeoutCount);
						if(timeoutCount>3){
							stopThread=true;
						}else{
							Log.d("test","Rquesting status : "+timeoutCount);
							sendPPVPCommand(PPVP_CMD_REQUEST_STATUS,0,0,0,0,null);
							Thread.sleep(1);
						}
					}else{
						if(timeoutCount>30){
							stopThread=true;
						}
					}
				}
				}
			}
			
		}catch(Exception e){ 
			stopThread=true;
			 e.printStackTrace();
		}
		
		// A directory or file request still pending at exit is reported as failed.
		if((timedGetFile>=0)||(timedGetDir>=0)){
			if(fileSystemHandler!=null) fileSystemHandler.sendEmptyMessage(2);
		}
		readyforFileGet=false;
		
		Log.d("test","Joining output thread");
		// Set again so the output thread leaves its loop before the streams it writes to are
		// closed.
		stopThread=true;
		try{
		outputThread.join();
		}catch(Exception ex){
		}
		try{
		ostream.close();
		}catch(Exception ex){
		}
		try{
		istream.close();
		}catch(Exception ex){
		}
		// Bluetooth links are closed through BTHandler; the others through clientSocket.
		if(currentJob.connectionType!=3){
			try{
			clientSocket.close();
			}catch(Exception ex){
			}
		}else{
			try{
			BTHandler.getBtHandler(context).closeSocket();
			}catch(Exception ex){
			}
		}
		
		if(P2PService.useAccessoryMode){
			AccessoryHandler.close();
		}
		// A last message 0 lets the handler see the finished state.
		handler.sendEmptyMessage(0);
	}
	
}
