/*
 * Copies a stream of 188- or 192-byte packets into one of 192-byte packets through two large
 * buffers. The caller calls readFile to find the next synced packet, then copyPacket to move it to
 * the write buffer or nextPacket to drop it, then writeFile, and finish at the end. Packets can be
 * edited in place through getReadBuffer and getWriteBuffer at the returned offsets.
 */
package rpls;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.swing.JLabel;

public class TsFileRW {
	private static final int INBUFSIZE = 65536;
	private static final int OUTBUFSIZE = 
			(int) Math.ceil((double) INBUFSIZE / 188 * 192);
	/**
	 * The write buffer holds 141 such blocks, which is the room left while setLock(true) holds
	 * back flushing.
	 */
	private static final int OUTBUFNUM = 141;
	
	private ByteBuffer bbuf;
	private ByteBuffer wbuf;
	private byte[] readbuf;
	private byte[] writebuf;
	
	private FileChannel rfc;
	private FileChannel wfc;
	
	private int inpktsize;	// Input packet size
	private int poffset;	// Packet offset
	private int outpktsize;
	
	private long fsize;
	private long totalwrite;
	private int currentwrite;
	
	private boolean lockflag;
	private JLabel prog;
	
	public TsFileRW(FileChannel rfc, FileChannel wfc, int ffmode, JLabel prog) 
			throws IOException {
		readbuf = new byte[INBUFSIZE];

		outpktsize = 192;
		writebuf = new byte[OUTBUFSIZE * OUTBUFNUM];
		totalwrite = 0;
		currentwrite = 0;
		lockflag = false;
		this.prog = prog;
			
		this.rfc = rfc;
		this.wfc = wfc;

		// Mode 0 means 188-byte input; any other value means 192.
		inpktsize = (ffmode == 0) ? 188 : 192;
		poffset = inpktsize - 188;
			
		// Input size in output bytes, so progress reaches 100% when all input is written:
		// 188,000,000 bytes of 188-byte packets give 192,000,000.
		fsize = rfc.size() * 192L / inpktsize;
			
		bbuf = ByteBuffer.wrap(readbuf);
		rfc.read(bbuf);
		bbuf.flip();
			
		wbuf = ByteBuffer.wrap(writebuf);
		wbuf.clear();
	}

	public int copyPacket() {
		int rpos = bbuf.position();
		int wpos = wbuf.position();

		// For 188-byte input, 4 bytes are skipped ahead of the copied packet so each output packet
		// spans 192 bytes; wpos marks the start of that slot.
		wbuf.position(wpos + 192 - inpktsize);
		wbuf.put(readbuf, rpos, inpktsize);
		bbuf.position(rpos + inpktsize);
		return wpos;
	}

	public int getPacketOffset() {
		return poffset;
	}

	public byte[] getReadBuffer() {
		return readbuf;
	}
	
	public byte[] getWriteBuffer() {
		return writebuf;
	}

	public void nextPacket() {
		bbuf.position(bbuf.position() + inpktsize);
	}

	public int readFile() throws IOException {

		if (bbuf.remaining() < inpktsize) {
			bbuf.compact();
			rfc.read(bbuf);

			// -1 when less than one packet remains, which is how end of input shows.
			if (bbuf.position() < inpktsize) {
				return -1; // Read error
			}
			bbuf.flip();
		}

		bbuf.position(bbuf.position() + poffset);
		byte tc0 = bbuf.get();

		if (tc0 != 0x47) {
			int resyncLen = inpktsize * 2 + 1 + poffset;

			while (true) {
				if (bbuf.remaining() < resyncLen) {
					bbuf.compact();
					rfc.read(bbuf);

					if (bbuf.position() < resyncLen) {
						return -2; // Re-search error
					}

					bbuf.flip();
					bbuf.position(poffset);
				}
				tc0 = bbuf.get();
				if (tc0 == 0x47) {
					final int pos = bbuf.position() - 1;
					final byte tsc1 = bbuf.get(pos + inpktsize);
					final byte tsc2 = bbuf.get(pos + inpktsize * 2);
					if (tsc1 == 0x47 && tsc2 == 0x47)
						break;
				}
			}
		}

		// Leaves the buffer at the packet start, prefix included, so copyPacket or nextPacket
		// consumes the whole packet.
		int pos = bbuf.position() - poffset - 1;
		bbuf.position(pos);
		return pos;
	}
	
	public void writeFile() throws IOException {
		// Writes only once more than one block has built up and no lock is set, and updates the
		// label only when the whole percentage changes.
		if (wbuf.position() > OUTBUFSIZE && lockflag == false) {
			wbuf.flip();
			final int write = wfc.write(wbuf);
			wbuf.clear();
	
			totalwrite += write;

			final int w = Math.round(100 * totalwrite / fsize);
			if (w != currentwrite) {
				prog.setText("ファイルを変換しています: "
						+ w + "%");
				currentwrite = w;
			}
		}
	}
	
	/**
	 * Writes whatever remains, lock or not.
	 */
	public void finish() throws IOException {
		wbuf.flip();
		final int write = wfc.write(wbuf);
		totalwrite += write;
	}
	
	public void setLock(boolean f) {
		lockflag = f;
	}
}
