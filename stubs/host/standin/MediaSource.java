/*
 * Stands in for the online catalogues' file hosts, not their code: the audio streams and pictures
 * that catalogue entries point at, served by the content stand-in.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Host {@value #HOST}: "/audio/NAME.mp3" sends a few frames of silent MPEG audio, "/pic/NAME.png"
 * a small one-colour picture whose colour follows NAME. Catalogue entries name their streams and
 * pictures under this host; other sources may send the same bodies through {@link #audio()} and
 * {@link #picture(String)}.
 */
public final class MediaSource {

	public static final String HOST = "media.standin.example";

	/** MPEG-1 layer III, 128 kbit/s, 44.1 kHz: one frame is 417 bytes, about 26 ms. */
	private static final int FRAME = 417;
	private static final int FRAMES = 40;

	private MediaSource() {
	}

	static void register() {
		ContentServer.on(HOST, "/audio/", r -> audio());
		ContentServer.on(HOST, "/pic/", r -> picture(r.path));
	}

	/** About a second of silent MP3. */
	public static ContentServer.Reply audio() {
		byte[] body = new byte[FRAME * FRAMES];
		for (int i = 0; i < FRAMES; i++) {
			int at = i * FRAME;
			body[at] = (byte) 0xFF;
			body[at + 1] = (byte) 0xFB;
			body[at + 2] = (byte) 0x90;
			body[at + 3] = (byte) 0x00;
		}
		return new ContentServer.Reply(200, "audio/mpeg", body);
	}

	/** A 16x16 PNG of one colour chosen from the name. */
	public static ContentServer.Reply picture(String name) throws IOException {
		int rgb = name.hashCode() & 0xFFFFFF;
		int size = 16;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw.toByteArray());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(ihdr);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return new ContentServer.Reply(200, "image/png", png.toByteArray());
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		out.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
