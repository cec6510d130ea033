// Stand-in for the vote site's server, on 127.0.0.1: it answers votes over UDP 7788 and prints the join and quit
// counts that come over TCP 7789. Started with the server keys that the site knows; -maintenance puts it in maintenance.
package votesite;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The constructor starts two threads that serve the ports until close shuts both sockets:
 * answerVotes answers each datagram through answer, which checks for five comma fields, then
 * maintenance, then the key, and refuses a repeat of the same key and second field within two
 * hours; printCounts gives each TCP connection its own thread that prints what it reads.
 */
public class VoteSite {
	static final long TWO_HOURS = 2 * 60 * 60 * 1000;
	private final List<String> keys;
	private final boolean maintenance;
	private final Map<String, Long> votes = new HashMap<>();
	private final DatagramSocket udp;
	private final ServerSocket tcp;
	private final Thread[] threads = {new Thread(this::answerVotes), new Thread(this::printCounts)};
	/** Each line that the site prints. */
	public final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

	public VoteSite(boolean maintenance, String... keys) throws IOException {
		this.keys = Arrays.asList(keys);
		this.maintenance = maintenance;
		udp = new DatagramSocket(7788, InetAddress.getLoopbackAddress());
		tcp = new ServerSocket(7789, 50, InetAddress.getLoopbackAddress());
		for (Thread thread : threads)
			thread.start();
	}

	private void answerVotes() {
		byte[] buffer = new byte[512];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				String vote = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				String answer = answer(vote);
				print("vote " + vote + " -> " + answer);
				byte[] data = answer.getBytes(StandardCharsets.UTF_8);
				udp.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
			}
		} catch (IOException closed) {
		}
	}

	private String answer(String vote) {
		String[] fields = vote.split(",", -1);
		if (fields.length != 5)
			return "ERROR";
		if (maintenance)
			return "MAINTENANCE";
		if (!keys.contains(fields[0]))
			return "INVALID";
		long now = System.currentTimeMillis();
		Long last = votes.get(fields[0] + "," + fields[1]);
		if (last != null && now - last < TWO_HOURS)
			return "REFUSE";
		votes.put(fields[0] + "," + fields[1], now);
		return "VALID";
	}

	/** Prints what each connection sends as it arrives. */
	private void printCounts() {
		try {
			while (true) {
				Socket socket = tcp.accept();
				new Thread(() -> {
					byte[] buffer = new byte[512];
					try (InputStream in = socket.getInputStream()) {
						for (int n; (n = in.read(buffer)) > 0;)
							print("count " + new String(buffer, 0, n, StandardCharsets.UTF_8));
					} catch (IOException closed) {
					}
				}).start();
			}
		} catch (IOException closed) {
		}
	}

	private void print(String line) {
		System.out.println(line);
		printed.add(line);
	}

	/** Returns once both ports are free again. */
	public void close() throws IOException, InterruptedException {
		udp.close();
		tcp.close();
		for (Thread thread : threads)
			thread.join();
	}

	public static void main(String[] args) throws IOException {
		List<String> keys = new ArrayList<>(Arrays.asList(args));
		boolean maintenance = keys.remove("-maintenance");
		new VoteSite(maintenance, keys.toArray(new String[0]));
		System.out.println("Vote site" + (maintenance ? " in maintenance" : "") + " on 127.0.0.1: votes UDP 7788, counts TCP 7789, keys " + keys);
	}
}
