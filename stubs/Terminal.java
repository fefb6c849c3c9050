/*
 * Stand-in for the terminal device that the app programs over UDP; not the device itself. It
 * speaks the frames of Command, RecvModule, Remote and SendModule on port 4035:
 * - answers every request with the 8-byte answer (byte 6 | 0x80) to the sender;
 * - checks the password (bytes 7 to 9, BCD as the app sends it) of each 0x37 request, and on a
 *   mismatch sends a password error request (type 8);
 * - keeps the values sent by types 3 and 4, gives them back on read (type 1 -> type 2) and
 *   inquiry (type 9 -> type 10), and sends program wait (5) and program over (6) requests;
 * - writes 0x2a data at its address into a memory image (a file when one is named); from the sound
 *   area's address on, a frame holds the remaining sound length at bytes 14 to 17, its data from 18.
 * Run: java stubs/Terminal.java [password] [image file] [sound area address]; it prints a line for
 * each frame.
 */
import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class Terminal
{
	static final int PORT = 4035;
	static final byte COMM_ID = 1;
	static final byte TER_ID = 2;
	static final Charset GB2312 = Charset.forName("GB2312");

	static DatagramSocket m_socket;
	static SocketAddress m_app;
	static byte[] m_psw;
	static RandomAccessFile m_image;
	static long m_soundAddress = Long.MAX_VALUE;
	static Map<String, byte[]> m_values = new HashMap<String, byte[]>();

	public static void main(String[] args) throws Exception
	{
		m_psw = bcd(args.length > 0 ? args[0] : "123456");
		File image = args.length > 1 ? new File(args[1]) : File.createTempFile("terminal", ".bin");
		if(args.length <= 1)
			image.deleteOnExit();
		m_image = new RandomAccessFile(image, "rw");
		if(args.length > 2)
			m_soundAddress = Long.decode(args[2]);
		m_socket = new DatagramSocket(PORT);
		System.out.println("listening on " + PORT + ", image " + image);
		byte[] buffer = new byte[256];
		while(true)
		{
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			m_socket.receive(packet);
			int length = buffer[0] & 0xff;
			if(length < 8 || length > packet.getLength() || sum(buffer, length - 1) != buffer[length - 1])
				continue;
			m_app = packet.getSocketAddress();
			byte[] frame = new byte[length];
			System.arraycopy(buffer, 0, frame, 0, length);
			log("recv", frame);
			handle(frame);
		}
	}

	static void handle(byte[] f) throws Exception
	{
		int cmd = f[6] & 0xff;
		if(cmd >= 0x80)
			return;
		if(cmd == 0x2a)
		{
			int address = address(f);
			int data = address >= m_soundAddress ? 18 : 14;
			m_image.seek(address);
			m_image.write(f, data, f.length - 1 - data);
			System.out.println("data " + (f.length - 1 - data) + " bytes at " + address);
			answer(f);
			return;
		}
		if(cmd != 0x37)
		{
			answer(f);
			return;
		}
		String key = (f[10] & 0xff) + "-" + master(f) + "-" + (f[13] & 0xff);
		String entry = "功能" + (f[10] & 0xff) + "主码" + master(f) + "从码" + (f[13] & 0xff);
		answer(f);
		if(f[7] != m_psw[0] || f[8] != m_psw[1] || f[9] != m_psw[2])
		{
			request(f, 8, new byte[0]);
			return;
		}
		byte[] value = m_values.getOrDefault(key, new byte[32]);
		switch(f[14])
		{
			case 3:
			case 4:
				value = new byte[f.length - 16];
				System.arraycopy(f, 15, value, 0, value.length);
				m_values.put(key, value);
				if(f[14] == 4)
					request(f, 5, entry.getBytes(GB2312));
				break;
			case 6:
				request(f, 6, entry.getBytes(GB2312));
				break;
			case 1:
				request(f, 2, value);
				break;
			case 9:
				StringBuilder text = new StringBuilder(entry + "值");
				for(int i = 0; i < 4; i++)
					text.append(String.format("%02X", value[i]));
				request(f, 10, text.toString().getBytes(GB2312));
				break;
			default:
				break;
		}
	}

	/** The answer: bytes 1 to 5 of the request, byte 6 | 0x80; a connect answer carries this terminal's ids. */
	static void answer(byte[] f) throws Exception
	{
		byte[] a = new byte[8];
		System.arraycopy(f, 0, a, 0, 7);
		a[0] = 8;
		a[6] |= (byte)0x80;
		if(f[6] == 0x37 && f[14] == 0)
		{
			a[1] = COMM_ID;
			a[2] = TER_ID;
		}
		send(a);
	}

	/** A 48-byte 0x37 request as the app builds its own, for the ids of the frame f. */
	static void request(byte[] f, int type, byte[] payload) throws Exception
	{
		byte[] r = new byte[48];
		r[0] = 48;
		r[1] = COMM_ID;
		r[2] = TER_ID;
		r[6] = 0x37;
		System.arraycopy(m_psw, 0, r, 7, 3);
		System.arraycopy(f, 10, r, 10, 4);
		r[14] = (byte)type;
		System.arraycopy(payload, 0, r, 15, Math.min(payload.length, 32));
		send(r);
	}

	static void send(byte[] frame) throws Exception
	{
		frame[frame.length - 1] = sum(frame, frame.length - 1);
		m_socket.send(new DatagramPacket(frame, frame.length, m_app));
		log("send", frame);
	}

	/** A request's master id, high byte first. */
	static int master(byte[] f)
	{
		return ((f[11] & 0xff) << 8) | (f[12] & 0xff);
	}

	/** A data frame's address, high byte first. */
	static int address(byte[] f)
	{
		return ((f[10] & 0xff) << 24) | ((f[11] & 0xff) << 16) | ((f[12] & 0xff) << 8) | (f[13] & 0xff);
	}

	static byte sum(byte[] frame, int count)
	{
		int s = 0;
		for(int i = 0; i < count; i++)
			s += frame[i] & 0xff;
		return (byte)s;
	}

	/** Digits two to a byte; a 4-digit password ends in 0xFF. */
	static byte[] bcd(String digits)
	{
		byte[] b = { 0, 0, (byte)0xff };
		for(int i = 0; i < digits.length(); i += 2)
			b[i / 2] = (byte)(((digits.charAt(i) - '0') << 4) | (digits.charAt(i + 1) - '0'));
		return b;
	}

	static void log(String what, byte[] f)
	{
		int cmd = f[6] & 0xff;
		String line = what + " " + Integer.toHexString(cmd) + " len " + f.length + " to/from " + m_app;
		if(cmd == 0x37)
			line += " type " + f[14] + " fn " + (f[10] & 0xff) + " master " + master(f) + " sub " + (f[13] & 0xff);
		else if(cmd == 0x2a)
			line += " address " + address(f);
		System.out.println(line);
	}
}
