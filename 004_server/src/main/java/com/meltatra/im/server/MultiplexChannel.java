/*
 * Presents one logical connection, carried over a shared multiplexed socket, as a ByteChannel that
 * a ClientSession can read and write like a stream. The manager pushes incoming chunks in through
 * addBuffer, which queues them. read drains that queue under the channel's monitor. Writes go
 * straight to the manager, tagged with this channel's id. Both close paths mark the channel dead
 * and report any unread byte count to the manager as consumed.
 */
package com.meltatra.im.server;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.LinkedList;

public  class  MultiplexChannel implements ByteChannel, SocketBound
{
	MultiplexSocketManager msMgr;

	// a channel of this id, established by a client
	int id;

	// connected client address
	InetAddress _clientAddress;

	private boolean _alive;

	/**
	 * Queued but unread bytes; read reports what it drains, and closing reports the rest, through
	 * bytesConsumed.
	 */
	private volatile long _bufferedBytes = 0;
	
	/**
	 * Never waits for data, so it returns 0 when nothing is queued. Example: with 10 bytes free
	 * and queued chunks of 4 and 8, the first is copied whole (l=4) and dropped, then 6 bytes of
	 * the second are taken, leaving its offset at 6.
	 */
	public int read(ByteBuffer dst) throws IOException {
		int len = dst.remaining();
		int l = 0;
		synchronized(this)
		{
			while (_alive && l < len && current != null)
			{
				Buffer buffer = current;
				if (buffer.len - buffer.offset < len - l)
				{
					dst.put(buffer.b, buffer.offset, buffer.len-buffer.offset);
					l += buffer.len - buffer.offset;
					buffer.offset = buffer.len;
					// to the next one
					advance();
				}
				else
				{
					// this one is enough
					dst.put(buffer.b, buffer.offset, len - l);
					buffer.offset+=len-l;
					if (buffer.offset >= buffer.len) advance();
					l = len;
					break;
				}
			}
			// Once the channel is dead, any leftover count is handed back and EOFException is
			// thrown instead of returning a count.
			if (_alive)
			{
				if (Log.snoop() && Log.dbgon())
					Log.debug("mxchnl[" + id + "] read " + l + " bytes: " + dst.toString());
				_bufferedBytes -= l;
				msMgr.bytesConsumed(l);
				return l;
			}
			else
			{
				msMgr.bytesConsumed(_bufferedBytes);
				_bufferedBytes = 0;
				throw new EOFException();
			}
		}
	}

	public int write(ByteBuffer dst) throws IOException {
		// Relies on dst having a backing array; only the bytes the manager accepted advance dst's
		// position.
		int len = send(dst.array(), dst.position(), dst.remaining());
		dst.position(dst.position() + len);
		return len;
	}

	public boolean isOpen() {
		return _alive;
	}

	class Buffer
	{
		byte b[];
		int len;
		int offset = 0;
		Buffer(byte b[], int offset, int len) { this.b = b; this.len = len ; this.offset = offset; }
	}


	// a session for this channel
	ClientSession session;

	// buffered data
	private LinkedList buffers = new LinkedList();
	/**
	 * Head of buffers, or null when the queue is empty; advance removes index 0 on the assumption
	 * that it is this chunk.
	 */
	private Buffer current = null;

	public MultiplexChannel(MultiplexSocketManager msMgr, int id, InetAddress clientAddress) throws Exception
	{
		this.id = id;
		this.msMgr = msMgr;
		_clientAddress = clientAddress;
		_alive = true;

		// get ssl channel, if any configured
		ByteChannel chan;
		// When SSL is configured, the session talks through the returned wrapper, which in turn
		// reads and writes this channel.
		chan = SSLContextManager.getChannel(this);
		if (chan == null)	chan = this;

		// create a client session
		session = new ClientSession(chan);
		// it waits for its stream header on a worker thread, as a session of the normal port does
		final ClientSession started = session;
		// If start fails, the session is told it is disconnected rather than left waiting.
		msMgr.addRunnable(new Runnable() {
			public void run() {
				try {
					started.start();
				} catch (Exception e) {
					Log.error("mxchnl[" + MultiplexChannel.this.id + "] session start error: " + e);
					started.disconnected();
				}
			}
		});

		if (Log.dbgon())	Log.debug("mxchnl[" + id + "] created, addr=" + clientAddress );

	}

	public int send(byte [] b,int off, int len) throws IOException
	{
		if (!_alive)
		{
			if (Log.dbgon())	Log.debug("mxchnl[" + id + "] not sending - already closed ");
			throw new IOException("mxchnl[" + id + "] already closed.");
		}
		if (Log.snoop() && Log.dbgon())
			Log.debug("mxchnl["+ id + "] sending: " + new String(b, off, len));
		try
		{
			return msMgr.send(id,b,off,len);
		}
		catch (IOException ioe)
		{
			if (Log.dbgon())	Log.debug("Closed while sending the packet");
			// Closing before rethrowing makes every later send fail immediately with the closed
			// error.
			close();
			throw ioe;
		}
	}


	public void addBuffer(byte[] b, int len)
	{
		if (Log.snoop() && Log.dbgon())
			Log.debug("mxchnl["+ id + "] received " + len + " bytes: <" + new String(b) +">");
		addBuffer(b, 0, len);
	}

	private void addBuffer(byte[] b, int offset, int len)
	{
		if (Log.snoop() && Log.dbgon())
			Log.debug("mxchnl["+ id + "] new buffer: " + new String(b, offset,len));
		Buffer buffer = new Buffer(b, offset, len);
		boolean wakeup = false;
		synchronized(this)
		{
			if (_alive)
			{
				// Only a chunk arriving into an empty queue schedules the session, so a burst
				// triggers one wakeup; data arriving after close is dropped.
				if (buffers.size() == 0 || current == null)
				{
					current = buffer;
					wakeup = true;
				}
				buffers.add(buffer);
				_bufferedBytes += len;
			}
		}
		if (wakeup)
			msMgr.addRunnable(session);
	}

	/**
	 * Clearing session first makes this run once, and it also excludes a later onClose; the
	 * manager is told, but the session is not.
	 */
	public synchronized void close() throws IOException
	{
		if (Log.dbgon())	Log.debug("mxchnl[" + id + "] closing");
		if (session != null)
		{
			session = null;
			msMgr.close(this);
			_alive = false;
			msMgr.bytesConsumed(_bufferedBytes);
			_bufferedBytes = 0;
		}
	}

	// called when the channel is closed by client side data
	public synchronized void onClose()
	{
		if (Log.dbgon())	Log.debug("mxchnl[" + id + "] closed by client.");
		// Here the session is notified, but the manager is not.
		if (session != null)
		{
			_alive = false;
			session.disconnected();
			session = null;
			msMgr.bytesConsumed(_bufferedBytes);
			_bufferedBytes = 0;
		}
	}

	private void advance()
	{
		buffers.remove(0);
		if (buffers.size() > 0)
		{
			current = (Buffer)buffers.get(0);
		}
		else
			current = null;
	}

	public Socket socket()
	{
		return msMgr.socket();
	}
	
}
