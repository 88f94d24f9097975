// Stands in for the printer's own storage (memory card), served through PPVP's FS_* commands.
package hosts.printer;

import com.calravio.pickit.print.ppvp.PrintController;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stands in for the printer's own storage (its memory card): serves a folder through PPVP's
 * file-system commands, as PrintController's fileSystemGet reads them. Names are UTF-16LE; "0:" is
 * the folder, "0:/a/b" a folder inside it.
 * FS_DIR_OPEN answers with the first FS_DIR_GET page of entries (name length in bytes, name, size,
 * FAT date, FAT time, FAT attributes: 0x10 folder, 0x02 hidden, 0x20 file), each FS_DIR_GET from
 * the app asks for the next page, an empty page ends the listing; a folder it cannot open gets
 * ACK(FS_DIR_OPEN, error). FS_FILE_OPEN (arg1=1: the photo's thumbnail) gets ACK(FS_FILE_OPEN, 0
 * or error), then each FS_FILE_SEND_PARTIAL from the app gets the next chunk, an empty one at the end.
 */
public class PrinterStorage implements PrinterStandIn.Extension {
	public final File root;
	public int entriesPerPage = 8, chunkSize = 8192, thumbnailWidth = 160;
	/** What it has sent: thumbnails and whole files. */
	public final AtomicInteger thumbnailsSent = new AtomicInteger(), filesSent = new AtomicInteger();

	/** Each session's open listing or file. */
	final Map<PrinterStandIn.Session, Open> open = new ConcurrentHashMap<PrinterStandIn.Session, Open>();

	static class Open {
		File[] entries;
		byte[] data;
		int next;
	}

	public PrinterStorage(File root) {
		this.root = root;
	}

	public void handle(PrinterStandIn.Session s, byte cmd, byte a1, byte a2, byte[] data) throws IOException {
		Open o = open.get(s);
		switch (cmd) {
		case PrintController.PPVP_CMD_FS_DIR_OPEN:
			File dir = resolve(data);
			if (dir == null || !dir.isDirectory()) {
				s.send(PrintController.PPVP_CMD_ACK, PrintController.PPVP_CMD_FS_DIR_OPEN, 1, 0, null);
				break;
			}
			o = new Open();
			o.entries = dir.listFiles();
			Arrays.sort(o.entries);
			open.put(s, o);
			sendPage(s, o);
			break;
		case PrintController.PPVP_CMD_FS_DIR_GET:
			if (o != null && o.entries != null) sendPage(s, o);
			break;
		case PrintController.PPVP_CMD_FS_FILE_OPEN:
			File f = resolve(data);
			byte[] content = null;
			try {
				if (f != null && f.isFile()) content = a1 == 1 ? thumbnail(f) : Files.readAllBytes(f.toPath());
			} catch (IOException ex) {
			}
			if (content == null) {
				s.send(PrintController.PPVP_CMD_ACK, PrintController.PPVP_CMD_FS_FILE_OPEN, 2, 0, null);
				break;
			}
			o = new Open();
			o.data = content;
			open.put(s, o);
			(a1 == 1 ? thumbnailsSent : filesSent).incrementAndGet();
			s.send(PrintController.PPVP_CMD_ACK, PrintController.PPVP_CMD_FS_FILE_OPEN, 0, 0, null);
			break;
		case PrintController.PPVP_CMD_FS_FILE_SEND_PARTIAL:
			if (o == null || o.data == null) break;
			int len = Math.min(chunkSize, o.data.length - o.next);
			s.send(PrintController.PPVP_CMD_FS_FILE_SEND_PARTIAL, 0, 0, 0, len == 0 ? null : Arrays.copyOfRange(o.data, o.next, o.next + len));
			o.next += len;
			break;
		default:
			break;
		}
	}

	/** "0:/a/b" in UTF-16LE to the file under root; null for another drive or a name leaving it. */
	File resolve(byte[] name) {
		String path = new String(name, StandardCharsets.UTF_16LE);
		if (!path.startsWith("0:")) return null;
		File f = root;
		for (String part : path.substring(2).split("/")) {
			if (part.isEmpty()) continue;
			if (part.equals("..") || part.equals(".")) return null;
			f = new File(f, part);
		}
		return f;
	}

	void sendPage(PrinterStandIn.Session s, Open o) {
		ByteBuffer b = ByteBuffer.allocate(64 * 1024);
		for (int n = 0; n < entriesPerPage && o.next < o.entries.length; n++) {
			File f = o.entries[o.next++];
			byte[] name = f.getName().getBytes(StandardCharsets.UTF_16LE);
			LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault());
			int attributes = f.isDirectory() ? 0x10 : 0x20;
			if (f.getName().startsWith(".")) attributes |= 0x02;
			b.putShort((short) name.length).put(name).putInt(f.isDirectory() ? 0 : (int) f.length())
					.putShort((short) ((Math.max(t.getYear() - 1980, 0) << 9) | (t.getMonthValue() << 5) | t.getDayOfMonth()))
					.putShort((short) ((t.getHour() << 11) | (t.getMinute() << 5) | (t.getSecond() / 2)))
					.put((byte) attributes);
		}
		s.send(PrintController.PPVP_CMD_FS_DIR_GET, 0, 0, 0, b.position() == 0 ? null : Arrays.copyOf(b.array(), b.position()));
	}

	/** The photo scaled to thumbnailWidth, as a JPEG; null when it is no picture. */
	byte[] thumbnail(File f) throws IOException {
		BufferedImage image = ImageIO.read(f);
		if (image == null) return null;
		int w = Math.min(thumbnailWidth, image.getWidth());
		int h = Math.max(1, image.getHeight() * w / image.getWidth());
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		return out.toByteArray();
	}
}
