/*
 * Stand-in for the PC-side server that the app remotes. The real one drives a PC's mouse and
 * keyboard; this one only shows what it is sent. Every 2 s it announces its name by a UDP datagram
 * to port 3200 of the announce address (broadcast by default), and it prints each datagram that
 * reaches UDP port 2500, one line each, with the sender's address. It moves no mouse and presses
 * no key.
 *
 *     java stubs/pcserver/PcServer.java [announce-address] [name]
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class PcServer {
	public static void main(String[] args) throws Exception {
		InetAddress announceTo = InetAddress.getByName(args.length > 0 ? args[0] : "255.255.255.255");
		byte[] name = (args.length > 1 ? args[1] : "pc-server").getBytes();
		DatagramSocket commands = new DatagramSocket(2500);
		Thread announcer = new Thread(() -> {
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.setBroadcast(true);
				while (true) {
					socket.send(new DatagramPacket(name, name.length, announceTo, 3200));
					Thread.sleep(2000);
				}
			} catch (Exception e) {
				System.err.println("announcing stopped: " + e);
			}
		});
		announcer.setDaemon(true);
		announcer.start();
		System.out.println("listening on UDP 2500, announcing to " + announceTo.getHostAddress() + ":3200");
		byte[] buffer = new byte[8192];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			commands.receive(packet);
			System.out.println(packet.getAddress().getHostAddress() + ": "
					+ new String(packet.getData(), 0, packet.getLength()));
		}
	}
}
