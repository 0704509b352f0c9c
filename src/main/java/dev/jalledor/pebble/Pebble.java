/*
 * Starts the remote: loads the Identity kept in ~/.pebble, pairs with HOST on 6467 when no pin is
 * saved for it, then opens the pinned remote session on 6466 and turns typed lines into
 * commands while a daemon thread pumps what the TV sends.
 */
package dev.jalledor.pebble;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

final class Pebble {
	static final String HELP = "commands: key N, text WORDS, launch NAME, quit";
	public static void main(String[] a) throws Exception {
		if (a.length != 1) { System.err.println("usage: java -jar pebble.jar HOST"); return; }
		String host = a[0];
		File dir = new File(System.getProperty("user.home"), ".pebble"); dir.mkdirs();
		Identity id = new Identity(dir);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		File saved = new File(dir, host);
		if (!saved.exists()) try (Link p = new Link(host, 6467, id.key, id.cert, null)) {
			p.begin();
			for (;;) {
				System.out.print("code shown on the TV: "); String c = in.readLine();
				if (c == null) return;
				if (p.finish(c.trim())) break;
				System.out.println("wrong code");
			}
			Files.writeString(saved.toPath(), p.pin);
		}
		try (Link l = new Link(host, 6466, id.key, id.cert, Files.readString(saved.toPath()))) {
			l.ready();
			// The only reader once ready; it answers pings and keeps ime and field current for text.
			Thread t = new Thread(() -> { try { while (!l.closed) l.pump(); } catch (IOException e) {} });
			t.setDaemon(true); t.start();
			System.out.println("connected; " + HELP);
			for (String s; (s = in.readLine()) != null && !s.equals("quit");) {
				String[] w = s.split(" ", 2); String rest = w.length > 1 ? w[1] : "";
				if (w[0].equals("text")) l.text(rest);
				else if (w[0].equals("launch")) l.launch(rest);
				else if (w[0].equals("key") && rest.matches("[0-9]{1,9}")) l.key(Integer.parseInt(rest));
				else System.out.println(HELP);
			}
		}
	}
}
