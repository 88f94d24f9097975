// Stands in for the photo printer (a device): its Wi-Fi discovery answer and its PPVP print service.
package hosts.printer;

import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.WiFiHandler;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the photo printer, a device the app reaches over its own Wi-Fi access point or
 * Wi-Fi Direct. On 127.0.0.1 it answers WiFiHandler's question (a line on
 * WiFiHandler.PRINTER_INFO_PORT) with "name,type,battery", and speaks PPVP on
 * PrintController.PPVP_DEFAULT_PORT_TCP: 8-byte header (cmd, arg1, arg2, arg3, size big endian)
 * then data. It says HELLO with its firmware version and model, waits for a job, takes the file in
 * REQUEST_PARTIAL_DATA chunks, writes it into its folder, prints the copies asked; on its options
 * it holds a recoverable error until RESUME_PRINT, takes a firmware update when the app sends one,
 * and presses its print button (EASY_PRINT_PRESSED). A Session speaks PPVP over any stream pair.
 *
 * Run: java -cp target/classes:target/test-classes hosts.printer.PrinterStandIn [options]
 *   --name Cube-1234  --device-type 0  --battery 790  --model 20  --firmware 9.82
 *   --update-to 9.82 (firmware after an update)  --paper 20  --folder target/printer  --print-ms 300
 *   --error CODE (a recoverable error at each print, held until RESUME_PRINT)
 *   --button-after SECONDS ; a line "button" on stdin presses the print button.
 *   --storage FOLDER (served as the printer's storage: PrinterStorage)
 */
public class PrinterStandIn {
	public String name = "Cube-1234";
	public int deviceType = 0, battery = 790, model = 20, firmwareMajor = 9, firmwareMinor = 82;
	public int errorCode = 0, printMs = 300, chunkSize = 32768, paper = 20;
	public String updateTo = "9.82";
	public File folder = new File("target/printer");

	/** What it has received: the last printed file, its copies, and the firmware written. */
	public volatile File lastPrint;
	public volatile int lastCopies, copiesPrinted;
	public volatile File firmwareFile;

	final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	/** Commands that printing does not use go to these (PrinterStorage: FS_*; PrinterLink: CONNECT). */
	public final List<Extension> extensions = new CopyOnWriteArrayList<Extension>();
	final List<ServerSocket> servers = new CopyOnWriteArrayList<ServerSocket>();
	int jobCount = 0;

	public static void main(String[] args) throws Exception {
		PrinterStandIn p = new PrinterStandIn();
		int buttonAfter = -1;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
			case "--name": p.name = v; break;
			case "--device-type": p.deviceType = Integer.parseInt(v); break;
			case "--battery": p.battery = Integer.parseInt(v); break;
			case "--model": p.model = Integer.parseInt(v); break;
			case "--firmware": p.setFirmware(v); break;
			case "--error": p.errorCode = Integer.parseInt(v); break;
			case "--update-to": p.updateTo = v; break;
			case "--paper": p.paper = Integer.parseInt(v); break;
			case "--folder": p.folder = new File(v); break;
			case "--print-ms": p.printMs = Integer.parseInt(v); break;
			case "--button-after": buttonAfter = Integer.parseInt(v); break;
			case "--storage": p.extensions.add(new PrinterStorage(new File(v))); break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		p.start();
		System.out.println("Printer " + p.name + " on 127.0.0.1:" + PrintController.PPVP_DEFAULT_PORT_TCP
				+ " (info " + WiFiHandler.PRINTER_INFO_PORT + "), firmware " + p.firmwareMajor + "." + p.firmwareMinor
				+ ", files into " + p.folder);
		if (buttonAfter >= 0) {
			Thread.sleep(buttonAfter * 1000L);
			p.pressButton();
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().equals("button")) p.pressButton();
		}
		Thread.currentThread().join();
	}

	public void setFirmware(String v) {
		String[] s = v.split("\\.");
		firmwareMajor = Integer.parseInt(s[0]);
		firmwareMinor = Integer.parseInt(s[1]);
	}

	public void start() throws IOException {
		folder.mkdirs();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		final ServerSocket info = new ServerSocket(WiFiHandler.PRINTER_INFO_PORT, 50, lo);
		final ServerSocket ppvp = new ServerSocket(PrintController.PPVP_DEFAULT_PORT_TCP, 50, lo);
		servers.add(info);
		servers.add(ppvp);
		daemon(new Runnable() { public void run() {
			while (!info.isClosed()) {
				try (Socket s = info.accept()) {
					String q = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
					if (WiFiHandler.PRINTER_INFO_QUESTION.equals(q)) {
						s.getOutputStream().write((name + "," + deviceType + "," + battery + "\n").getBytes(StandardCharsets.US_ASCII));
					}
				} catch (IOException ex) { }
			}
		}});
		daemon(new Runnable() { public void run() {
			while (!ppvp.isClosed()) {
				try {
					final Socket s = ppvp.accept();
					s.setTcpNoDelay(true);
					daemon(new Runnable() { public void run() {
						try { new Session(s.getInputStream(), s.getOutputStream()).run(); } catch (IOException ex) { }
						try { s.close(); } catch (IOException ex) { }
					}});
				} catch (IOException ex) { }
			}
		}});
	}

	public void stop() {
		for (ServerSocket s : servers) try { s.close(); } catch (IOException ex) { }
		for (Session s : sessions) s.close();
	}

	/** How many PPVP sessions are open. */
	public int connected() {
		return sessions.size();
	}

	/** The printer's own print button: every open session hears it. */
	public void pressButton() {
		for (Session s : sessions) s.send(PrintController.PPVP_CMD_EASY_PRINT_PRESSED, 0, 0, 0, null);
	}

	public interface Extension {
		void handle(Session s, byte cmd, byte a1, byte a2, byte[] data) throws IOException;
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static byte[] ints(int... v) {
		ByteBuffer b = ByteBuffer.allocate(v.length * 4);
		for (int i : v) b.putInt(i);
		return b.array();
	}

	/** One PPVP conversation with the app, over any pair of streams. */
	public class Session implements Runnable {
		final DataInputStream in;
		final OutputStream out;
		byte state = PrintController.PPVP_STATE_WAITING_FOR_JOB;
		int stateParam = 0;
		byte[] file;          // the print or firmware being received
		int received, copies, jobId;
		boolean firmware, resumed;

		public Session(InputStream in, OutputStream out) {
			this.in = new DataInputStream(in);
			this.out = out;
		}

		synchronized void send(byte cmd, int a1, int a2, int a3, byte[] data) {
			try {
				int size = data == null ? 0 : data.length;
				out.write(new byte[] {cmd, (byte) a1, (byte) a2, (byte) a3, (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
				if (data != null) out.write(data);
				out.flush();
			} catch (IOException ex) {
				close();
			}
		}

		void close() {
			sessions.remove(this);
			try { out.close(); } catch (IOException ex) { }
			try { in.close(); } catch (IOException ex) { }
		}

		void status() {
			if (state == PrintController.PPVP_STATE_PRINTING) {
				// copies printed; data: paper value, paper count calculated and counted, cartridge type
				send(PrintController.PPVP_CMD_STATUS, state, copiesPrinted, 0,
						ByteBuffer.allocate(7).putInt(paper).put((byte) paper).put((byte) paper).put((byte) 0).array());
			} else {
				send(PrintController.PPVP_CMD_STATUS, state, stateParam, 0, null);
			}
		}

		void requestChunk() {
			int len = Math.min(chunkSize, file.length - received);
			send(firmware ? PrintController.PPVP_CMD_GET_FIRMWARE_CHUNK : PrintController.PPVP_CMD_REQUEST_PARTIAL_DATA,
					jobId, received / chunkSize, 0, ints(received, len));
		}

		public void run() {
			sessions.add(this);
			try {
				send(PrintController.PPVP_CMD_HELLO, firmwareMajor, firmwareMinor, model, null);
				while (true) {
					byte[] h = new byte[8];
					in.readFully(h);
					byte[] data = new byte[ByteBuffer.wrap(h, 4, 4).getInt()];
					in.readFully(data);
					handle(h[0], h[1], h[2], data);
				}
			} catch (IOException ex) {
			} finally {
				close();
			}
		}

		void handle(byte cmd, byte a1, byte a2, byte[] data) throws IOException {
			switch (cmd) {
			case PrintController.PPVP_CMD_HELLO:
			case PrintController.PPVP_CMD_REQUEST_STATUS:
				status();
				break;
			case PrintController.PPVP_CMD_NEW_PRINT:
				copies = a1 & 0xff;
				file = new byte[ByteBuffer.wrap(data).getInt()];
				received = 0;
				firmware = false;
				jobId = ++jobCount;
				state = PrintController.PPVP_STATE_WAITING_FOR_DATA;
				send(PrintController.PPVP_CMD_ACK, PrintController.PPVP_CMD_NEW_PRINT, 0, jobId, null);
				break;
			case PrintController.PPVP_CMD_READY_TO_SEND:
				requestChunk();
				break;
			case PrintController.PPVP_CMD_REQUEST_FIRMWARE_UPDATE:
				file = new byte[ByteBuffer.wrap(data).getInt()];
				received = 0;
				firmware = true;
				requestChunk();
				break;
			case PrintController.PPVP_CMD_SEND_PARTIAL_DATA:
			case PrintController.PPVP_CMD_SEND_FIRMWARE_CHUNK:
				System.arraycopy(data, 0, file, received, data.length);
				received += data.length;
				if (received < file.length) {
					requestChunk();
				} else if (firmware) {
					firmwareFile = write("firmware.bin");
					setFirmware(updateTo);
					send(PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS, 1, 0, 0, null);
				} else {
					lastCopies = copies;
					lastPrint = write("print" + jobId + ".jpg");
					daemon(new Runnable() { public void run() { print(); } });
				}
				break;
			case PrintController.PPVP_CMD_RESUME_PRINT:
				synchronized (this) {
					resumed = true;
					notifyAll();
				}
				break;
			default:
				for (Extension e : extensions) e.handle(this, cmd, a1, a2, data);
				break;
			}
		}

		File write(String fileName) throws IOException {
			File f = new File(folder, fileName);
			try (FileOutputStream fos = new FileOutputStream(f)) {
				fos.write(file);
			}
			return f;
		}

		/** Prints the copies one after another; a recoverable error waits for RESUME_PRINT. */
		void print() {
			try {
				copiesPrinted = 0;
				state = PrintController.PPVP_STATE_PRINTING;
				status();
				if (errorCode != 0) {
					synchronized (this) {
						resumed = false;
						state = PrintController.PPVP_STATE_RECOVERABLE_ERROR;
						stateParam = errorCode;
						status();
						while (!resumed) wait();
						state = PrintController.PPVP_STATE_PRINTING;
						stateParam = 0;
					}
				}
				while (copiesPrinted < copies) {
					Thread.sleep(printMs);
					copiesPrinted++;
					paper--;
					status();
				}
				state = PrintController.PPVP_STATE_PRINT_SUCCESS;
				status();
				state = PrintController.PPVP_STATE_WAITING_FOR_JOB;
			} catch (InterruptedException ex) {
			}
		}
	}
}
