/*
 * Reads NETCONF messages from the TLS input stream in either framing: scanning for the ]]>]]>
 * marker, or parsing chunk headers and bodies. Both read methods lock the reader, so only one
 * message is read at a time. readMessage also keeps the last message as a string, which
 * getMessageInputStream replays through one shared MessageInputStream.
 */
package cz.selteza.netconf.transport.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class NetconfTlsReader {

	ByteArrayOutputStream messages = new ByteArrayOutputStream();

	private InputStream input;

	private byte[] buff = new byte[10000];

	private int pos = 0;

	private char[] closeSeq = new char[] { ']', ']', '>',
			']', ']', '>' };

	private MessageInputStream messageStream = new MessageInputStream();
	private String lastMessage;

	protected NetconfTlsReader(InputStream inputStream) {
		input = inputStream;
	}

	/**
	 * Returns the size for "\n#N\n", 0 for the end marker "\n##\n", -1 on end of stream or a
	 * missing leading newline, and -2 for any other header.
	 */
	private long readChunkHeader() throws IOException {
		StringBuilder sb = new StringBuilder();
		if(input.read() != '\n'){
			return -1;
		}
		int in;
		while ((in = input.read()) != '\n') {
			if (in == -1) {
				return -1;
			}
			sb.append((char) in);
		}

		String header = sb.toString();
		if (header.equals("##")) {
			return 0;
		}
		if (!header.matches("#[0-9]+")) {
			return -2;
		}

		return Long.parseLong(header.substring(1));
	}

	byte[] readChunkedMessage() throws IOException {
		synchronized (this) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(
					NetconfTlsCatcher.BUFFER_SIZE);
			int read;
			byte[] buffer = new byte[NetconfTlsCatcher.BUFFER_SIZE];
			long endChunkSize;
			// The loop stops on 0 (the end marker) and also on -1 or -2, so a malformed header
			// ends the message.
			while ((endChunkSize = readChunkHeader()) > 0) {
				long totalRead = 0;
				read = (endChunkSize <= buffer.length) ? (int) endChunkSize
						: buffer.length;
				// Once a chunk is fully read, read is 0 and input.read(...,0) returns 0, which
				// exits the loop. For example, a 300000-byte chunk reads 262144 bytes, then 37856,
				// then stops.
				while ((read = input.read(buffer, 0, read)) > 0 && (totalRead < endChunkSize)) {
					baos.write(buffer, 0, read);
					totalRead += read;
					read = (endChunkSize - totalRead >= buffer.length) ? buffer.length
							: (int) (endChunkSize - totalRead);
				}
			}
			// End of stream yields null, which the catcher turns into an IOException.
			if (endChunkSize == -1) {
				return null;
			}
			baos.flush();
			return baos.toByteArray();
		}
	}

	byte[] readMessage() throws IOException {
		synchronized (this) {
			// Each call starts a fresh message, and bytes after the marker stay unread in the
			// stream.
			pos = 0;
			messages.reset();
			int in;
			while ((in = input.read()) != -1) {
				buff[pos++] = (byte) in;
				// Compares the last six buffered bytes with closeSeq after every byte read.
				if (pos >= closeSeq.length && closeSeq[0] == buff[pos - closeSeq.length] && closeSeq[1] == buff[pos - closeSeq.length + 1] && closeSeq[2] == buff[pos - closeSeq.length + 2] && closeSeq[3] == buff[pos - closeSeq.length + 3] && closeSeq[4] == buff[pos - closeSeq.length + 4]&& closeSeq[5] == buff[pos - closeSeq.length + 5]) {
					messages.write(buff, 0, pos - closeSeq.length);
					// Kept as a string so getMessageInputStream can replay it.
					lastMessage = messages.toString("UTF-8");
					messages.reset();
					return lastMessage.getBytes("UTF-8");
				} else if (pos == buff.length) {
					// buffer full: keep the tail in case it holds the start of the close sequence
					messages.write(buff, 0, pos - closeSeq.length);
					// With a 10000-byte buffer, 9994 bytes are flushed and the last 6 move to the
					// front, so pos becomes 6.
					System.arraycopy(buff, pos - closeSeq.length, buff, 0, closeSeq.length);
					pos = closeSeq.length;
				}
				
			}
			// If the stream ends before a marker, the partial message is dropped.
			return null;
		}
	}
	
	
	/**
	 * Returns null until readMessage succeeds, and chunked reads never set lastMessage. Each call
	 * rewinds the same stream instance.
	 */
	InputStream getMessageInputStream(){
		if(lastMessage != null){
			messageStream.setString(lastMessage);
			return messageStream;
		}
		return null;
	}

	class MessageInputStream extends InputStream  {
			private byte[] bytes;
			int pos = 0;

		@Override
		public int read() throws IOException {
			if(bytes == null) return -1;
			if(pos < bytes.length){
				return bytes[pos++] & 0xFF;
			}
			
			return -1;
		}
		void setString(String string){
			if(string == null)return;
			pos = 0;
			bytes = string.getBytes();
		}
		
	}
}
