// Stands in for the printer's end of a USB accessory or Bluetooth link (PPVP over the link's streams).
package hosts.printer;

import com.calravio.pickit.print.ppvp.PrintController;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for the printer's end of a USB accessory or Bluetooth link: a PPVP session of the
 * printer stand-in over the link's two streams. On a link that stays up while the app's print
 * controllers come and go (the accessory), the printer asks CONNECT after a second in which
 * nothing was heard; the app answers CONNECT 1 and is greeted with HELLO, as a new TCP connection is.
 */
public class PrinterLink implements PrinterStandIn.Extension {
	final PrinterStandIn printer;
	final PrinterStandIn.Session session;
	final boolean askConnect;
	volatile long lastHeard = System.currentTimeMillis();
	volatile boolean closed;

	public PrinterLink(PrinterStandIn printer, InputStream in, OutputStream out, boolean askConnect) {
		this.printer = printer;
		this.askConnect = askConnect;
		session = printer.new Session(new FilterInputStream(in) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				lastHeard = System.currentTimeMillis();
				return n;
			}
		}, out);
	}

	public PrinterLink start() {
		printer.extensions.add(this);
		PrinterStandIn.daemon(new Runnable() { public void run() {
			session.run();
			closed = true;
			printer.extensions.remove(PrinterLink.this);
		}});
		if (askConnect) PrinterStandIn.daemon(new Runnable() { public void run() {
			try {
				while (!closed) {
					Thread.sleep(250);
					if (session.state == PrintController.PPVP_STATE_WAITING_FOR_JOB && System.currentTimeMillis() - lastHeard > 1000) {
						lastHeard = System.currentTimeMillis();
						session.send(PrintController.PPVP_CMD_CONNECT, 0, 0, 0, null);
					}
				}
			} catch (InterruptedException ex) {
			}
		}});
		return this;
	}

	public void close() {
		session.close();
	}

	public void handle(PrinterStandIn.Session s, byte cmd, byte a1, byte a2, byte[] data) {
		if (s == session && cmd == PrintController.PPVP_CMD_CONNECT && a1 == 1) {
			s.send(PrintController.PPVP_CMD_HELLO, printer.firmwareMajor, printer.firmwareMinor, printer.model, null);
		}
	}
}
