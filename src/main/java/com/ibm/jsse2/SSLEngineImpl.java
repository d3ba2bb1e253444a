/*
 * Runs one TLS connection as a non-blocking engine. wrap() turns application data, or queued
 * handshake and alert records, into bytes in the caller's buffers. unwrap() reads one incoming
 * record at a time through readRecords() and dispatches it by content type. A single int state
 * (initial handshake, connected, application traffic, renegotiating, closing, closed) decides
 * which branch each call takes. Handshake and alert records are queued in a RecordLayer by
 * writeRecord() and drained by later wrap calls, while application data is encoded straight
 * through the Transport's output record. A fresh Handshaker per handshake supplies new cipher
 * specs on change_cipher_spec and is dropped when it reports finished; fatalAlert() stores the
 * first failure, which canProcess() and later fatal alerts rethrow.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.AccessControlContext;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferInputStream;
import com.ibm.compat.ByteBuffersInputStream;

/**
 * The configuration setters, getState() and setState() synchronize on the engine itself. Record
 * protection and the application-data record are handled under writeLock, a separate object.
 */
final class SSLEngineImpl extends ProtoSSLEngine
{
	/*
	 * Client/Server mode
	 */
	private boolean serverMode;

	/**
	 * Peer host given to the three-argument constructor, and null with the one-argument
	 * constructor; getHostName() and getPeerAddress() read it.
	 */
	private String peerHost;

	/**
	 * Peer port given to the three-argument constructor, otherwise 0 from default initialization.
	 */
	private int peerPort;

	/*
	 * Need or want client authentication from the opposite side.
	 */
	static final byte	CLIENT_AUTH_NONE = 0;

	/**
	 * The setters store either this value or CLIENT_AUTH_NONE, so want and need never hold at the
	 * same time.
	 */
	static final byte	CLIENT_AUTH_WANT = 1;

	/**
	 * Only this value makes getNeedClientAuth() return true.
	 */
	static final byte	CLIENT_AUTH_NEED = 2;

	/**
	 * Starts at CLIENT_AUTH_NONE (0). createHandshaker() passes it to a ClientHandshaker, and the
	 * setters forward changes only while that handshaker has not started.
	 */
	private byte	clientAuthMode;

	/**
	 * Starts as the default list and is replaced as a whole by setEnabledCipherSuites().
	 * createHandshaker() hands it to every new handshaker, so a change also reaches the next
	 * renegotiation.
	 */
	private CipherSuiteList enabledCipherSuites;

	/*
	 * Whether new SSL sessions may be created.
	 */
	private boolean sessionCreationEnabled = true;

	/*
	 * Is the connection established? Or shutdown?
	 */
	private int state;

	/**
	 * State values are ordered, and sendAlertRecord() and readRecords() compare them with >= and
	 * <=, so renumbering them changes those tests.
	 */
	static final private int	STATE_HANDSHAKE_INIT = 1;

	/**
	 * Entered when a handshake finishes. The first wrap with a source or the first inbound
	 * application record moves the engine on to STATE_RENEGOTIATE_APP.
	 */
	static final private int	STATE_CONNECTED = 2;

	/**
	 * Set by beginHandshake() or by a handshake record arriving during application traffic.
	 * createHandshaker() then keeps the record version already in use.
	 */
	static final private int	STATE_RENEGOTIATING = 3;

	/**
	 * The state during ordinary application traffic after a handshake. A handshake record arriving
	 * here starts a renegotiation in readRecords().
	 */
	static final private int	STATE_RENEGOTIATE_APP = 4;

	static final private int	STATE_UNUSED_FIVE = 5;

	/**
	 * Set by either close path unless the engine is still in STATE_HANDSHAKE_INIT. wrap() may
	 * still encode application data here while outboundDone is false.
	 */
	static final private int	STATE_CLOSING_INBOUND = 6;

	/**
	 * Set by a close that happens during the initial handshake. wrap() then only drains queued
	 * records, such as a close_notify.
	 */
	static final private int	STATE_CLOSING_OUTBOUND = 7;

	/**
	 * Terminal state, assigned only by shutdown(). wrap and unwrap then report CLOSED, and
	 * sendAlertRecord() sends nothing.
	 */
	static final private int	STATE_CLOSED = 8;

	/**
	 * 16384 bytes, the largest TLS plaintext fragment. writeApplicationData() never consumes more
	 * than this per call.
	 */
	static final private int	APP_BUFFER_SIZE = 16384;

	/**
	 * 16384 + 2048 bytes: a full plaintext fragment plus room for record expansion. initialize()
	 * also sizes the RecordLayer with it.
	 */
	static final private int	PACKET_BUFFER_SIZE = 18432;

	/*
	 * Whether an alert record has been sent.
	 */
	private boolean alertSent;

	/*
	 * Have we received a change_cipher_spec and still wait for the Finished message?
	 */
	private boolean changeCipherPending;
	
	/*
	 * Has the inbound or outbound side been closed?
	 */
	private boolean inboundDone;
	
	/**
	 * Set by closeOutboundInternal(), and by isOutboundDone() once the state is CLOSED. In
	 * STATE_CLOSING_INBOUND it decides whether wrap() still accepts application data.
	 */
	private boolean outboundDone;

	/*
	 * what type of handshake failure has occured
	 * or null for no failure
	 *
	 * setting this excludes further handshaking on this engine
	 */
	private javax.net.ssl.SSLException handshakeFailure;

	/*
	 * How to write out application data
	 */
	private CipherSpec writeSpec;

	/**
	 * Replaced by updateOutboundKeys(). It is disposed when the outbound side closes, unless it is
	 * RecordState.NONE.
	 */
	private RecordState writeState;
	
	/**
	 * Held while a record is protected with writeSpec and writeState and written out. Concurrent
	 * writers that use it therefore emit records one at a time; getWriteLock() shares it with
	 * other classes.
	 */
	private Object writeLock;

	/*
	 * How to read incoming records
	 */
	private CipherSpec readSpec;

	/**
	 * Replaced by updateInboundKeys() when a change_cipher_spec arrives, and used by readRecords()
	 * to decrypt. It is disposed when the inbound side closes.
	 */
	private RecordState readState;

	/*
	 * The engine configuration.
	 */
	private EngineConfig config;

	/*
	 * Set when the handshake has finished but records still have to be exchanged.
	 */
	private boolean finishedPending;

	/*
	 * Current session.
	 */
	private SSLSessionImpl session;

	/* Each new session or rehandshake needs a handshaker */
	private Handshaker handshaker;

	/*
	 * Queues the outgoing handshake and alert records.
	 */
	private RecordLayer recordLayer;

	/*
	 * This is the record handler needed by inputrecords
	 */
	private RecordHandler recordHandler;

	/*
	 * Implement the low-level transport mechanisms.
	 */
	private Transport transport;

	/*
	 * Enabled protocols.
	 */
	private ProtocolList enabledProtocols;

	/*
	 * The protocol version used for outgoing records.
	 */
	private ProtocolVersion protocolVersion = ProtocolVersion.DEFAULT;

	/*
	 * Debugging information
	 */
	private static final Debug debugLog;

    /**
     * peerHost stays null and peerPort stays 0, so getPeerAddress() resolves a null host name.
     */
    SSLEngineImpl(EngineConfig config) {
        initialize(config);
    }

    /**
     * Stores the peer reported by getPeerHost() and getPeerPort(), then runs the shared setup.
     */
    SSLEngineImpl(EngineConfig config, String peerHost, int peerPort) {
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        initialize(config);
    }

	/**
	 * The mode can change only in STATE_HANDSHAKE_INIT and before the handshaker has started. Any
	 * other state, or a started handshaker, gives IllegalArgumentException.
	 */
	@Override
	public synchronized void setUseClientMode(boolean flag)
	{

		switch (state)
		{

			case STATE_HANDSHAKE_INIT:
				if (handshaker.isStarted())
				{
					throw new IllegalArgumentException(strings[36]);
                }
                // serverMode is the inverse of client mode. The handshaker is rebuilt only on a
                // real change, because its class depends on serverMode; repeating the current mode
                // keeps the configured handshaker.
                if (serverMode != !flag) {
                    serverMode = !flag;
                    /* recreate a handshaker since it has to reflect client server mode */
					createHandshaker();
                }
				return;

			default:
				// When debugging is on, the rejected state is logged before the exception is
				// thrown.
				if (debugLog != null && Debug.isOn(strings[4]))
				{
                    debugLog.println(strings[37] + state);
                }
				throw new IllegalArgumentException(strings[38]);

		}

	}

    /**
     * True only in STATE_HANDSHAKE_INIT. The renegotiation states return false here.
     */
    @Override
    public boolean isHandshaking() {
        if (state == STATE_HANDSHAKE_INIT) {
            return true;
        }
        return false;
    }

    /**
     * Resets the engine to the pre-handshake state: NULL_SESSION, no record protection on either
     * side, and a fresh record queue. The handshaker is built last, because createHandshaker()
     * reads enabledProtocols, enabledCipherSuites, serverMode and state, and these must already be
     * set.
     */
    private void initialize(EngineConfig config) {
        // assign the context
        this.config = config;

		// Replaced as a whole by setEnabledCipherSuites(); createHandshaker() copies whatever is
		// current into each new handshaker.
		enabledCipherSuites = CipherSuiteList.getDefault();

		/*
		 * Save the enabled protocols here, so that we can
		 * recreate the handshaker as needed.
		 */
        this.enabledProtocols = new ProtocolList(config.protocols);

        // Stays NULL_SESSION until a finished handshaker's session is adopted in wrap() or
        // readRecords().
        this.session = SSLSessionImpl.NULL_SESSION;
        this.state = STATE_HANDSHAKE_INIT;

        // NONE state and spec on both directions mean records are neither encrypted nor
        // MAC-checked until the first change_cipher_spec switches keys.
        this.readState = RecordState.NONE;
        this.readSpec = CipherSpec.NONE;
        this.writeState = RecordState.NONE;
        this.writeSpec = CipherSpec.NONE;

        // A separate lock object, so writers do not contend with the engine's own monitor.
        this.writeLock = new Object();

        // Handshake and alert records wait here until a wrap call drains them into the caller's
        // buffers.
        this.recordLayer = new RecordLayer(getPacketBufferSize());

        // Its inputRecord is the record that both unwrap() variants pass to readRecords().
        this.recordHandler = new RecordHandler(this);

        // Its output record carries application data in writeApplicationData().
        this.transport = new Transport(this);

        createHandshaker();
    }

    /**
     * The read is synchronized, so unsynchronized callers such as canProcess() and readRecords()
     * see the latest value.
     */
    private synchronized int getState() {
        return this.state;
    }

    /**
     * Returns normally while the engine is still handshaking and not closed;
     * throws otherwise.
     */
    public void ensureReady() throws IOException {
        // Returns only while canProcess() is false and the engine is not closed, that is, during
        // the initial handshake or a renegotiation. In every other state it throws, and
        // canProcess() may itself throw the stored handshake failure first.
        if (!canProcess() && getState() != STATE_CLOSED) {
            return;
        }
        throw new IOException(strings[34]);
    }

    /**
     * Does nothing for this engine.
     */
    public void flushOutput(InputRecord output) throws IOException {
    }

    /**
     * Lets other classes write under the same lock that writeRecord() and writeApplicationData()
     * use.
     */
    public Object getWriteLock() {
        return writeLock;
    }

    /**
     * Synchronized, matching getState().
     */
    private synchronized void setState(int newState) {
        state = newState;
    }

    /**
     * Protects the record with the write spec and state and queues it on the record layer,
     * unless it is empty.
     */
    public void writeRecord(OutputRecord r) throws IOException {
        // The spec and then the state are applied, and the record is appended to the record layer,
        // all under writeLock. Two writers that use the lock therefore queue their records one
        // after the other.
        synchronized (writeLock) {
            // Empty records are dropped without touching the queue.
            if (!r.isEmpty()) {
                r.applySpec(writeSpec);
                r.applyState(writeState);
                r.writeTo(recordLayer);
            }
        }
    }

    /**
     * Check the current state of the connection.
     */
    public boolean canProcess() throws IOException {
        // Returns false in the handshake and renegotiation states, and true otherwise unless a
        // failure was recorded. A recorded failure is rethrown as a new SSLException with it as
        // cause, so each later check fails the same way.
        switch (getState()) {
            case STATE_HANDSHAKE_INIT:
            case STATE_RENEGOTIATING:
            case STATE_RENEGOTIATE_APP:
                /* Have not been initialized yet, or is in the middle of processing. */
                return false;

            default:
                if (handshakeFailure == null) {
                    return true;
                } else {
                    /* throw an exception for those who wanna try */
                    IOException e = new javax.net.ssl.SSLException(strings[24] + handshakeFailure);
                    e.initCause(handshakeFailure);
                    throw e;
                }
        }
    }

    /**
     * Encodes up to APP_BUFFER_SIZE bytes from the sources as one application record into dstBufs.
     * Sources are read in order, and a source left with bytes stops the copy. Example: two sources
     * of 10000 bytes consume 10000 and then 6384, leaving 3616 in the second, so consumed is
     * 16384. If the encoded record would not fit in the total free destination space, sources are
     * rewound and BUFFER_OVERFLOW is returned with zero counts.
     */
    private ProtoSSLEngineResult writeApplicationData(ByteBuffer[] srcBufs, ByteBuffer[] dstBufs) throws SSLException {
        int consumed = 0, produced = 0;

        /* save the start position of each source buffer so it can be rewound */
        int[] srcPos = new int[srcBufs.length];
        // Start positions are saved so that every failure path can put the sources back as they
        // were.
        for (int i = 0; i < srcBufs.length; i++)
            srcPos[i] = srcBufs[i].position();

        // avail is the total free space across all destination buffers, which the overflow check
        // below uses.
        int avail = 0;
        /* space left in the destination buffers */
        for (int i = 0; i < dstBufs.length; i++)
            avail += dstBufs[i].remaining();

        try {
            synchronized (writeLock) {
                /* copy at most one application buffer's worth of data into the output record */
                for (int i = 0; i < srcBufs.length; i++) {
                    // Caps this buffer's share at what is left of the 16384-byte budget. Example:
                    // with 16000 already consumed, at most 384 bytes are taken.
                    int length = Math.min(srcBufs[i].remaining(), getApplicationBufferSize() - consumed);
                    consumed += length;
                    // Heap buffers are written straight from their backing array at position plus
                    // arrayOffset. Their position is then advanced by hand, because writing from
                    // the array does not move it.
                    if (srcBufs[i].hasArray()) {
                        transport.output.write(srcBufs[i].array(), srcBufs[i].position() + srcBufs[i].arrayOffset(), length);
                        srcBufs[i].position(srcBufs[i].position() + length);
                    } else {
                        // Buffers without an accessible array are copied through get(), which
                        // moves their position itself.
                        byte[] bytes = new byte[length];
                        srcBufs[i].get(bytes, 0, bytes.length);
                        transport.output.write(bytes);
                    }
                    // Stopping at a partly read buffer means the consumed bytes always form a
                    // prefix of the sources in order.
                    if (srcBufs[i].hasRemaining()) {
                        break;
                    }
                }

                // Checked before anything is encoded. reset() discards the partly filled record so
                // the next call starts empty, and the thrown overflow is caught below, which
                // rewinds the sources.
                if (transport.output.wouldOverflow(avail, writeSpec, writeState)) {
                    transport.output.reset();
                    throw new BufferOverflowException();
                }

                // The record is protected with the current write keys under writeLock, so a key
                // switch is not applied halfway through this record by another writer using the
                // lock.
                transport.output.applySpec(writeSpec);
                transport.output.applyState(writeState);

                // produced is whatever encodeTo() wrote across dstBufs.
                produced = transport.output.encodeTo(dstBufs);

            }

        } catch (IOException ioe) {
            // handleException() sends a fatal alert and throws.
            handleException(ioe);
            for (int i = 0; i < srcBufs.length; i++)
                srcBufs[i].position(srcPos[i]);
        } catch (RuntimeException rte) {
            // Runtime failures also rewind every source before they are handled.
            for (int i = 0; i < srcBufs.length; i++)
                srcBufs[i].position(srcPos[i]);

            // Only an overflow becomes a result. Any other runtime exception becomes a fatal alert
            // through handleException().
            if (rte instanceof BufferOverflowException)
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            handleException(rte);
        }

        // consumed counts plaintext taken from the sources, while produced counts encoded bytes,
        // which include the record overhead.
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, consumed, produced);
    }

    /**
     * Reads one record from the source buffers and dispatches it by its content type.
     */
    private ProtoSSLEngineResult readRecords(InputRecord r, ByteBuffer[] src, ByteBuffer[] dst) throws IOException {
        ProtoSSLEngineResult.Status s = null;
        int produced = 0, consumed = 0, len = 0;
        InputStream is = null;

        /* determine how much room the destination buffers have */
        for (int i = 0; i < dst.length; i++) {
            // len is the total free destination space, which exceedsSpace() compares with the
            // record.
            len += dst[i].remaining();
        }

        /* remember the start positions so that the source can be rewound */
        int[] srcStartPos = null;
        // A single source is read through a one-buffer stream, and several sources through one
        // stream that spans them all.
        if (src.length == 1) {
            is = new ByteBufferInputStream(src[0]);
            srcStartPos = new int[] { src[0].position() };
        } else {
            is = new ByteBuffersInputStream(src);
            srcStartPos = new int[src.length];
            for (int i = 0; i < src.length; i++)
                srcStartPos[i] = src[i].position();
        }

        // In STATE_CLOSED nothing is read, and the result carries a null status with zero counts.
        if (getState() != STATE_CLOSED) {
            try {
                // Reset for each record; it is set to true again below only for application data.
                r.setApplicationData(false);
                // Reads one complete record from the sources into r. The record layer is passed
                // along with it.
                r.readFrom(is, recordLayer);
            } catch (SSLHandshakeException she) {
                /* with queued output pending, close the inbound side and rethrow; otherwise send an alert */
                if (recordLayer.isEmpty()) {
                    // With nothing queued, a handshake failure becomes a fatal alert with
                    // description 10 (unexpected_message), which throws.
                    sendAlertCause((byte) 10, she);
                } else {
                    // With records still queued, the inbound side is closed without a close_notify
                    // and the original exception propagates, so the queued records can still be
                    // wrapped.
                    closeInboundInternal(false);
                    throw she;
                }
            } catch (SSLException se) {
                /* an incomplete record is reported as an underflow */
                Throwable cause = se.getCause();
                // A short read shows up as an SSLException caused by BufferUnderflowException. The
                // sources are rewound so that the same bytes can be offered again together with
                // more data.
                if (cause != null && cause instanceof BufferUnderflowException) {
                    for (int i = 0; i < src.length; i++)
                        src[i].position(srcStartPos[i]);
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
                } else
                    sendAlertCause((byte) 10, se);
            } catch (EOFException eofe) {
                // States numerically at or below STATE_HANDSHAKE_INIT count as handshaking. An end
                // of stream there becomes SSLHandshakeException, and in any later state
                // SSLProtocolException.
                boolean handshaking = (getState() <= STATE_HANDSHAKE_INIT);
                SSLException ssle;
                if (handshaking) {
                    ssle = new SSLHandshakeException(strings[15]);
                } else {
                    ssle = new SSLProtocolException(strings[14]);
                }
                throw ssle;
            }

            /* ... so that we can handle a simple BUFFER_OVERFLOW */
            if (r.exceedsSpace(len, readSpec)) {
                for (int i = 0; i < src.length; i++)
                    src[i].position(srcStartPos[i]);

                IOException ioe = new IOException();
                ioe.initCause(new BufferOverflowException());
                throw ioe;
            }
            try {
                // Decrypts in place with the current read state.
                r.decrypt(readState);
            } catch (BadPaddingException bpe) {
                // A padding failure is a fatal alert with description 20 (bad_record_mac), which
                // throws.
                fatalAlert((byte) 20, strings[13], bpe);
            }

            // A MAC mismatch on a handshake record gives a fatal alert 40 and on any other record
            // a fatal alert 20. Both throw, so only verified records reach the switch below.
            if (!r.checkMac(readSpec))
                if (r.contentType() == 22)
                    sendAlertMessage((byte) 40, strings[12]);
                else
                    sendAlertMessage((byte) 20, strings[11]);

            // State changes below happen under the engine monitor, the same one that the
            // synchronized setters and getState() use.
            synchronized (this) {
                switch (r.contentType()) {

                case 23: // application data
                    // The first application record after a handshake moves CONNECTED to
                    // RENEGOTIATE_APP. Such records are also accepted during renegotiation and
                    // closing, and in STATE_HANDSHAKE_INIT they are rejected with the state in the
                    // message.
                    if (state == STATE_CONNECTED)
                        state = STATE_RENEGOTIATE_APP;
                    else if (state != STATE_RENEGOTIATE_APP && state != STATE_RENEGOTIATING && state != STATE_CLOSING_INBOUND
                             && state != STATE_CLOSING_OUTBOUND)
                        throw new javax.net.ssl.SSLProtocolException(strings[17] + state);
                    // Application data between a change_cipher_spec and the next handshake record
                    // is refused.
                    if (changeCipherPending)
                        throw new javax.net.ssl.SSLProtocolException(strings[16]);
                    r.setApplicationData(true);

                    // The plaintext length after decryption and MAC removal; it becomes produced
                    // below.
                    int inDataSize = r.available();

                    if (dst.length == 1) {

                        // Too little room for the whole plaintext: the source is rewound and an
                        // overflow is signalled instead of delivering part of the record.
                        if (dst[0].remaining() < inDataSize) {
                            src[0].position(srcStartPos[0]);

                            IOException ioe = new IOException();
                            ioe.initCause(new BufferOverflowException());
                            throw ioe;
                        }
                        // Heap buffers receive the plaintext in their array at position plus
                        // arrayOffset without moving position. Direct buffers receive it through a
                        // temporary array and put(), which does move position.
                        int posLoc = dst[0].position();
                        if (!dst[0].isDirect())
                            r.read(dst[0].array(), posLoc + dst[0].arrayOffset(), inDataSize);
                        else { // put something in a byte array, and read into the dst buf
                            byte[] temp = new byte[r.available()];
                            r.read(temp, 0, temp.length);
                            dst[0].put(temp, 0, temp.length);
                        }
                        // Both paths leave position at the start of the plaintext and limit at its
                        // end. Example: position 100 and 300 bytes of plaintext give limit 400 and
                        // position 100.
                        dst[0].limit(posLoc + inDataSize);
                        dst[0].position(posLoc);

                        s = ProtoSSLEngineResult.Status.OK;
                        produced = inDataSize;
                    } else {
                        /*
                         * Do a quick length check before reading on.
                         */
                        int availableBytes = 0;
                        // Checks the total free space first, so that no destination buffer is
                        // touched when the record cannot fit.
                        for (int i = 0; i < dst.length; i++)
                            availableBytes += dst[i].remaining();
                        if (availableBytes < inDataSize) {
                            for (int i = 0; i < src.length; i++)
                                src[i].position(srcStartPos[i]);

                            IOException ioe = new IOException();
                            ioe.initCause(new BufferOverflowException());
                            throw ioe;
                        }

                        // A single direct buffer anywhere in dst switches the whole copy to the
                        // temporary-array path.
                        boolean direct = false;
                        for (int i = 0; i < dst.length; i++) {
                            direct = dst[i].isDirect();
                            if (direct)
                                break;
                        }
                        int[] dstStartPos = new int[dst.length];
                        for (int i = 0; i < dst.length; i++)
                            dstStartPos[i] = dst[i].position();

                        // availableBytes now counts the plaintext bytes that are still to be
                        // placed.
                        availableBytes = inDataSize;
                        if (!direct)
                        {
                            // Fills the buffers in order. Each buffer's limit ends after its share
                            // and its position returns to where it started, and buffers past the
                            // data get limit equal to position. Example: 5000 bytes into two
                            // buffers with 4096 free each leaves 4096 in the first and 904 in the
                            // second.
                            for (int i = 0; i < dst.length; i++) {
                                dstStartPos[i] = dst[i].position();
                                int bytesToRead = dst[i].remaining();
                                if (bytesToRead > availableBytes)
                                    bytesToRead = availableBytes;

                                if (availableBytes > 0) {
                                    r.read(dst[i].array(), dstStartPos[i] + dst[i].arrayOffset(), bytesToRead);
                                    dst[i].limit(dstStartPos[i] + bytesToRead);
                                    dst[i].position(dstStartPos[i]);
                                    availableBytes -= bytesToRead;
                                } else
                                    dst[i].limit(dst[i].position());
                            }
                        } else { // put something in a byte array, and read into the dst buf
                            // Reads all the plaintext once, then puts consecutive slices of it
                            // into each buffer.
                            byte[] temp = new byte[r.available()];
                            r.read(temp, 0, temp.length);
                            int position = 0;
                            for (int i = 0; i < dst.length; i++) {
                                int remaining = dst[i].remaining();
                                dstStartPos[i] = dst[i].position();

                                // Clamps the slice to the bytes still unplaced; a buffer after the
                                // data gets a zero-length put.
                                if (temp.length - position < remaining)
                                    remaining = temp.length - position;

                                dst[i].put(temp, position, remaining);
                                position += remaining;
                                // After put(), position marks the end of this buffer's share. It
                                // becomes the limit, and position goes back to the start.
                                dst[i].limit(dst[i].position());
                                dst[i].position(dstStartPos[i]);
                            }

                        }
                        s = ProtoSSLEngineResult.Status.OK;
                        produced = inDataSize;
                    }
                    break;

                case 21: // alert
                    if (debugLog != null && Debug.isOn(strings[4]))
                        debugLog.println(strings[10]);
                    // handleAlert() returns CLOSED or NEED_UNWRAP, or throws on a fatal alert.
                    s = handleAlert(r);
                    break;

                case 22: // handshake
                    // A handshake record during application traffic starts a renegotiation by the
                    // peer, with a fresh handshaker.
                    if (state == STATE_RENEGOTIATE_APP) {
                        state = STATE_RENEGOTIATING;
                        createHandshaker();
                    }
                    // A handshake record closes the change_cipher_spec window, so application data
                    // is allowed again.
                    changeCipherPending = false;
                    try {
                        // Errors from processing propagate unchanged to the unwrap caller.
                        handshaker.processRecord(r);
                    } catch (IOException e) {
                        throw e;
                    }
                    s = handshaker.getHandshakeStatus();
                    // If the handshake finished while records are still queued, the caller must
                    // wrap first. finishedPending lets that later wrap complete the switch to
                    // CONNECTED.
                    if (s == ProtoSSLEngineResult.Status.HS_FINISHED) {
                        if (!recordLayer.isEmpty()) {
                            /* handshaking over - but queued records still have to be wrapped */
                            finishedPending = true;
                            s = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        }
                    }

                    // Otherwise the handshaker's session is adopted, the handshaker is released
                    // and the engine is connected, all within this call.
                    if (s == ProtoSSLEngineResult.Status.HS_FINISHED) {
                        session = handshaker.getSession();
                        handshaker = null;
                        state = STATE_CONNECTED;

                    }
                    break;

                case 20: // change_cipher_spec
                    // Accepted only during a handshake and only as a single byte of value 1.
                    // Because || stops early, the byte is read only when the first two tests pass.
                    // Any failure is a fatal alert 10 that throws before the keys change.
                    if ((state != STATE_HANDSHAKE_INIT && state != STATE_RENEGOTIATING)
                        || r.available() != 1
                        || r.read() != 1
                    ) {
                        sendAlertMessage((byte) 10, strings[9] + state);
                    }

                    // New read keys take effect at once, and changeCipherPending blocks
                    // application data until the next handshake record arrives.
                    updateInboundKeys();
                    changeCipherPending = true;
                    s = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    break;

                // Records of any other content type are skipped with a null status.
                default:
                    break;
                }
            }
        }

        // consumed is how far each source position moved, so it includes the record header and
        // protection overhead, not only the plaintext.
        for (int i = 0; i < src.length; i++) {
            consumed += src[i].position() - srcStartPos[i];
        }

        return new ProtoSSLEngineResult(s, consumed, produced);
    }

    public RecordHandler getRecordHandler() {
        return recordHandler;
    }

    /**
     * Builds a fresh handshaker from the current settings, replacing any earlier one. Its class
     * follows serverMode, and only the ClientHandshaker branch receives clientAuthMode, which is
     * also the only kind the client-auth setters forward to.
     */
    private void createHandshaker() {
        if (serverMode)
            handshaker = new ClientHandshaker(this, config, enabledProtocols, clientAuthMode);
        else
            handshaker = new ServerHandshaker(this, config, enabledProtocols);

        // The handshaker is marked as running inside an engine.
        handshaker.engineMode = true;
        /* set the ciphersuites which can be used on this connection */
        handshaker.enabledCipherSuites = enabledCipherSuites;
        // The handshaker gets the current session-creation flag; setEnableSessionCreation()
        // updates it later only while the handshaker has not started.
        handshaker.setEnableSessionCreation(sessionCreationEnabled);
        // During a renegotiation the new handshaker keeps the record version that the connection
        // already uses.
        if (state == STATE_RENEGOTIATING)
            handshaker.transport.output.setHandshakeVersion(protocolVersion);

        // Reset on every call, so a completion still pending from the previous handshaker is
        // dropped.
        finishedPending = false;
    }

    /**
     * Prepares the handshaker for the current state and starts it if needed.
     */
    private synchronized void prepareHandshake() throws IOException {
        // In INIT the current handshaker is used, in RENEGOTIATING the method returns at once, and
        // in RENEGOTIATE_APP a new handshaker is built. Closing and closed states throw
        // SocketException.
        switch (state) {

        case STATE_HANDSHAKE_INIT:
            break;

        case STATE_RENEGOTIATING:
            return;

        case STATE_RENEGOTIATE_APP:
            createHandshaker();
            break;

        default:
            throw new SocketException(strings[39]);
        }

        // A started handshaker is left alone. A ServerHandshaker always starts here; the other
        // kind starts and flushes its pending handshake output only outside STATE_HANDSHAKE_INIT.
        if (handshaker.isStarted()) {
            return;
        }
        if (handshaker instanceof ServerHandshaker) {
            handshaker.start();
        } else if (this.state != STATE_HANDSHAKE_INIT) {
            handshaker.start();
            handshaker.handshakeOutput.flushPending();
        }
    }

    /**
     * Queues a warning-level alert (level 1) with the given description, unless the engine is
     * closed.
     */
    public void sendAlert(byte description) throws IOException {
        sendAlertRecord((byte) 1, description);
    }

    /**
     * Fatal alert with a message and no cause; it always throws through fatalAlert().
     */
    public synchronized void sendAlertMessage(byte description, String message) throws javax.net.ssl.SSLException {
        fatalAlert(description, message, null);
    }

    /**
     * Fatal alert carrying a cause; it always throws through fatalAlert().
     */
    public synchronized void sendAlertCause(byte description, Throwable cause) throws javax.net.ssl.SSLException {

        fatalAlert(description, null, cause);
    }

    /**
     * Always throws. On the first failure it closes the inbound side silently, tries to queue a
     * fatal alert (level 2) and records the failure. A later failure only shuts the engine down
     * and rethrows the first one, so callers keep seeing the original cause.
     */
    public synchronized void fatalAlert(byte description, String exceptionMsg, Throwable exceptionCause)
                    throws SSLException {

        // An invalidated session is not cached, so it cannot be resumed after the failure.
        session.invalidate(); // don't cache the session
        /* do not clobber the original handshake exceptions */
        if (handshakeFailure == null) {
            closeInboundInternal(false); // should clobber all future inbound data
            try {
                // If the alert cannot be queued and nothing else is waiting, the engine is shut
                // down at once. Otherwise the queued records can still be wrapped.
                sendAlertRecord((byte) 2, description);
            } catch (IOException ioe) {
                if (recordLayer.isEmpty()) {
                    shutdown();
                }
            }

            // An SSLException cause is stored as it is; any other cause is converted by Alerts
            // using the description and message.
            if (exceptionCause instanceof javax.net.ssl.SSLException)
                handshakeFailure = (javax.net.ssl.SSLException) exceptionCause;
            else
                handshakeFailure = Alerts.exceptionWithCause(description, exceptionCause, exceptionMsg);

        } else {
            shutdown();
        }

        throw handshakeFailure;
    }

    /*
     * Closes both directions and marks the engine closed.
     */
    void shutdown() {
        // When debugging is on, the shutdown is logged first.
        if (debugLog != null && Debug.isOn(strings[4]))
            debugLog.println(strings[18]);

        // Both close calls pass false, so no close_notify is queued. Each runs only once, and the
        // closing state they may set is overwritten by CLOSED below.
        closeInboundInternal(false); // no more inbound data please
        closeOutboundInternal(false); // no more outbound data please

        state = STATE_CLOSED;
    }

    /**
     * Send an alert message.
     */
    private void sendAlertRecord(byte level, byte description) throws IOException {
        /*
         * make sure we don't send a message if there has already
         * been a fatal shutdown.
         */
        if (state >= STATE_CLOSED)
            return;

        // Alert records have content type 21 and carry the current protocol version.
        OutputRecord r = new OutputRecord((byte) 21);
        r.setVersion(protocolVersion);

        // The debug output holds System.out's lock, so its several print calls appear together.
        boolean useDebug = (debugLog != null && Debug.isOn(strings[4]));
        if (useDebug) {
            synchronized (System.out) {
                debugLog.println(threadName() + strings[41] + protocolVersion + strings[28]);

                if (level == 2) {
                    System.out.print(strings[27]);
                } else if (level == 1) {
                    System.out.print(strings[26]);
                } else {
                    System.out.print(strings[42] + (level & 0xff) + strings[25]);
                }
                System.out.println(strings[43] + Alerts.getDescription(description));
            }
        }

        // The alert payload is two bytes: the level followed by the description.
        r.write(level);
        r.write(description);

        try {
            // writeRecord() protects the alert with the current write spec and state before
            // queuing it.
            writeRecord(r);
        } catch (IOException e) {
            if (useDebug) {
                debugLog.println(strings[44] + e);
            }
            throw e;
        }
        // Set only after a successful write. It then keeps both close paths from queuing another
        // close_notify.
        alertSent = true;
    }

    /**
     * Switches the read cipher state after a change_cipher_spec message was received.
     */
    private void updateInboundKeys() throws SSLException {
        // Key changes are allowed only during the initial handshake or a renegotiation.
        if (state != STATE_HANDSHAKE_INIT && state != STATE_RENEGOTIATING) {
            // changing read cipher spec in bogus connection state
            throw new javax.net.ssl.SSLProtocolException(strings[23]);
        }

        try {
            // The new state and spec both come from the handshaker. An unavailable algorithm
            // becomes an SSLException with the original exception as cause.
            readState = handshaker.newReadState();
            readSpec = handshaker.newReadSpec();
        } catch (NoSuchAlgorithmException nsae) {
            throw (javax.net.ssl.SSLException) new javax.net.ssl.SSLException(strings[22]).initCause(nsae);
        }
    }

    /**
     * Switches the write cipher state when a change_cipher_spec message is sent.
     */
    public void updateOutboundKeys() throws SSLException {
        // Same state rule as updateInboundKeys(), for the write side.
        if (state != STATE_HANDSHAKE_INIT && state != STATE_RENEGOTIATING) {
            // changing write cipher spec in bogus connection state
            throw new javax.net.ssl.SSLProtocolException(strings[23]);
        }

        try {
            // Neither field is assigned under writeLock here.
            writeState = handshaker.newWriteState();
            writeSpec = handshaker.newWriteSpec();
        } catch (NoSuchAlgorithmException nsae) {
            throw (javax.net.ssl.SSLException) new javax.net.ssl.SSLException(strings[22]).initCause(nsae);
        }
    }

    /**
     * Sets the protocol version used for outgoing records.
     */
    public synchronized void setVersion(ProtocolVersion protocolVersion) {
        // Updates both the version stamped on alert records and the application-data record used
        // by writeApplicationData().
        this.protocolVersion = protocolVersion;
        this.transport.output.setVersion(protocolVersion);
    }

    /**
     * Returns the current session.
     */
    @Override
    public SSLSession getSession() {
        // Returns NULL_SESSION until a handshake completes.
        synchronized (this) {
            return session;
        }
    }

    /**
     * Requires client authentication when flag is true.
     */
    @Override
    public synchronized void setNeedClientAuth(boolean flag) {
        // false stores NONE, which also clears a want set earlier. The value reaches the
        // handshaker only if it is an unstarted ClientHandshaker; otherwise it takes effect with
        // the next createHandshaker().
        clientAuthMode = (flag ? CLIENT_AUTH_NEED : CLIENT_AUTH_NONE);

        if (handshaker == null || !(handshaker instanceof ClientHandshaker)) {
            return;
        }

        if (handshaker.isStarted()) {
            return;
        }

        ClientHandshaker chs = (ClientHandshaker) handshaker;
        chs.setClientAuth(clientAuthMode);
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == CLIENT_AUTH_NEED;
    }

    /**
     * Requests client authentication when flag is true.
     */
    @Override
    public synchronized void setWantClientAuth(boolean flag) {
        // Follows the same rules as setNeedClientAuth(), and the two settings overwrite each
        // other.
        clientAuthMode = (flag ? CLIENT_AUTH_WANT : CLIENT_AUTH_NONE);

        if (handshaker == null || !(handshaker instanceof ClientHandshaker)) {
            return;
        }

        if (handshaker.isStarted()) {
            return;
        }

        ClientHandshaker chs = (ClientHandshaker) handshaker;
        chs.setClientAuth(clientAuthMode);

    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == CLIENT_AUTH_WANT;
    }

    /**
     * Returns true if the engine is in client mode.
     */
    @Override
    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    /**
     * Returns the names of the cipher suites currently enabled on this engine.
     */
    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return enabledCipherSuites.toStringArray();
    }

    /**
     * Sets the cipher suites enabled on this engine.
     */
    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        // The new list reaches an unstarted handshaker at once. A started handshaker keeps its
        // list, and the next one picks up the new list.
        enabledCipherSuites = new CipherSuiteList(suites);

        if (handshaker != null && !handshaker.isStarted()) {
            handshaker.enabledCipherSuites = enabledCipherSuites;
        }

    }

    /**
     * Returns the names of the supported cipher suites.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        // The supported list is initialized before it is read.
        CipherSuiteList.ensureInitialized();
        return CipherSuiteList.getSupported().toStringArray();
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.toStringArray();
    }

    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        // Same rule as setEnabledCipherSuites(): only an unstarted handshaker is updated.
        enabledProtocols = new ProtocolList(protocols);

        if (handshaker != null && !handshaker.isStarted()) {
            handshaker.setEnabledProtocols(enabledProtocols);
        }
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolList.getSupported().toStringArray();
    }

    /**
     * Always returns null for this engine.
     */
    public AccessControlContext getAccessControlContext() {
        return null;
    }

    /**
     * Used as a prefix in the debug output.
     */
    private static String threadName() {
        return Thread.currentThread().getName();
    }

    // ENGINE METHODS

    /**
     * Starts a renegotiation on a connected engine.
     */
    @Override
    public void beginHandshake() {
        // From CONNECTED or RENEGOTIATE_APP it starts a renegotiation with a new handshaker.
        // Closing and closed states throw IllegalStateException. INIT and RENEGOTIATING are left
        // unchanged, since wrap() starts the handshake there.
        switch (state) {

        case STATE_CONNECTED:
        case STATE_RENEGOTIATE_APP:
            /* renegotiate */
            state = STATE_RENEGOTIATING;
            createHandshaker();
            break;

        case STATE_CLOSING_INBOUND:
        case STATE_CLOSING_OUTBOUND:
        case STATE_CLOSED:
            throw new IllegalStateException(strings[35]);

        default:
            break;
        }
    }

    /**
     * Wraps application data, or produces handshake and closing records, depending on the state.
     */
    @Override
    public ProtoSSLEngineResult wrap(ByteBuffer srcBuf, ByteBuffer dstBuf) throws SSLException, ReadOnlyBufferException {
        // Any non-null source, even an empty one, moves CONNECTED to RENEGOTIATE_APP. A source
        // offered before the first handshake is refused.
        if (srcBuf != null) {
            if (state == STATE_CONNECTED)
                state = STATE_RENEGOTIATE_APP;
            else if (state == STATE_HANDSHAKE_INIT)
                throw new javax.net.ssl.SSLProtocolException(strings[0]);
        }

        if (dstBuf == null)
            throw new NullPointerException();

        if (dstBuf.isReadOnly())
            throw new ReadOnlyBufferException();

        int produced = 0;

        /* produce a result for each state */
        ProtoSSLEngineResult r = null;
        ProtoSSLEngineResult.Status s = null;

        switch (state) {
            case STATE_HANDSHAKE_INIT:
            case STATE_RENEGOTIATING:

                // With a source this is reached only in STATE_RENEGOTIATING, because a source in
                // STATE_HANDSHAKE_INIT was rejected above. The data is encoded while the
                // renegotiation runs.
                if (srcBuf != null) {
                    try {
                        r = writeApplicationData(new ByteBuffer[] { srcBuf }, new ByteBuffer[] { dstBuf });
                    } catch (BufferOverflowException boe) {
                        if (Debug.isOn(strings[4])) {
                            Debug.print(Debug.TRACE, strings[5] + boe.toString());
                            boe.printStackTrace();
                        }
                        r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                } else if (handshaker != null && handshaker.isStarted()) {
                    // With an empty queue the handshaker produces its next messages, which are
                    // drained into dstBuf. A finished status with records left over becomes
                    // NEED_WRAP, and finishedPending lets a later wrap complete the handshake.
                    if (recordLayer.isEmpty()) // nothing queued - produce the next handshake messages
                    {
                        try {
                            s = handshaker.produceMessages();
                            produced = recordLayer.drain(dstBuf);
                            if (s == ProtoSSLEngineResult.Status.HS_FINISHED && !recordLayer.isEmpty()) {
                                s = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                                finishedPending = true;
                            }
                        } catch (IOException ioe) {
                            if (Debug.isOn(strings[4])) {
                                Debug.print(Debug.TRACE, strings[7] + ioe.toString());
                                ioe.printStackTrace();
                            }
                            // An overflow while draining becomes BUFFER_OVERFLOW; any other error
                            // is fatal through handleException().
                            if (ioe.getCause() instanceof BufferOverflowException)
                                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            handleException(ioe);
                        }
                        r = new ProtoSSLEngineResult(s, 0, produced);
                    } else // flush the queued records first
                    {
                        try {
                            // Records left over from an earlier call go out before anything new is
                            // produced.
                            produced = recordLayer.drain(dstBuf);
                        } catch (IOException ioe) {
                            if (Debug.isOn(strings[4])) {
                                Debug.print(Debug.TRACE, strings[6] + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException)
                                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            handleException(ioe);
                        }
                        // With records still queued, the caller is told to wrap again. With an
                        // empty queue and a pending finish, the session is adopted, the handshaker
                        // released and the engine connected. Otherwise the handshaker's status
                        // decides, and a finished status there is reported as NEED_UNWRAP with
                        // finishedPending set.
                        if (!recordLayer.isEmpty())
                        {
                            s = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        } else if (finishedPending) {
                            s = ProtoSSLEngineResult.Status.HS_FINISHED;
                            session = handshaker.getSession();
                            /* retire the handshake, since we're done with it */
                            handshaker = null;

                            state = STATE_CONNECTED;
                        } else {
                            try {
                                s = handshaker.getHandshakeStatus();
                                if (s == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                    /* handshaking over - but the peer's records still have to be unwrapped */
                                    finishedPending = true;
                                    s = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                                }
                            } catch (IOException ioe) {
                                if (Debug.isOn(strings[4])) {
                                    Debug.print(Debug.TRACE, strings[2] + ioe.toString());
                                    ioe.printStackTrace();
                                }
                                handleException(ioe);
                            }
                        }
                        r = new ProtoSSLEngineResult(s, 0, produced);

                    }
                } else {
                    // With no started handshaker, a new one is created and may be started. Its
                    // output is drained, and NEED_UNWRAP is returned so that the caller reads the
                    // peer's reply.
                    try {
                        restartHandshake();

                        produced = recordLayer.drain(dstBuf);

                        /* no data to return .. */
                        r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, produced);

                    } catch (IOException ioe) {
                        if (Debug.isOn(strings[4])) {
                            Debug.print(Debug.TRACE, strings[1] + ioe.toString());
                            ioe.printStackTrace();
                        }
                        // An overflow is returned as a result here rather than directly; other
                        // errors are fatal.
                        if (ioe.getCause() instanceof BufferOverflowException)
                            r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        else
                            handleException(ioe);
                    }
                }
                break;

            case STATE_RENEGOTIATE_APP:
                try {
                    // Application traffic: the source is encoded as one record.
                    r = writeApplicationData(new ByteBuffer[] { srcBuf }, new ByteBuffer[] { dstBuf });
                } catch (BufferOverflowException boe) {
                    r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;

            case STATE_CLOSING_INBOUND:
                // After the inbound side has closed, data can still be sent until the outbound
                // side is done. Without data the case falls through to drain queued records such
                // as a close_notify.
                if (!outboundDone && srcBuf != null && srcBuf.remaining() != 0) {
                    try {

                        r = writeApplicationData(new ByteBuffer[] { srcBuf }, new ByteBuffer[] { dstBuf });
                    } catch (BufferOverflowException boe) {
                        if (Debug.isOn(strings[4])) {
                            Debug.print(Debug.TRACE, strings[3] + boe.toString());
                            boe.printStackTrace();
                        }
                        r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }

                    break;
                }
                    /* intentional fall-through */

            case STATE_CLOSING_OUTBOUND:
                // A drain failure shuts the engine down and is rethrown as an SSLException. If
                // records remain after draining, NEED_WRAP asks for another call; otherwise the
                // engine shuts down and reports CLOSED.
                if (!recordLayer.isEmpty()) {
                    try {
                        produced = recordLayer.drain(dstBuf);
                    } catch (IOException ioe) {
                        if (Debug.isOn(strings[4])) {
                            Debug.print(Debug.TRACE, strings[8] + ioe.toString());
                            ioe.printStackTrace();
                        }
                        shutdown();
                        throw (SSLException) new javax.net.ssl.SSLException(ioe.toString()).initCause(ioe);
                    }

                    s = ProtoSSLEngineResult.Status.CLOSED;
                    if (!recordLayer.isEmpty()) // records still queued
                        s = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    else
                        shutdown();

                    r = new ProtoSSLEngineResult(s, 0, produced);
                } else {
                    // Nothing is queued, so the engine closes at once.
                    shutdown();
                    r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                }
                break;

            case STATE_CLOSED:
                r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                break;

            // Any other state returns null.
            default:
                break;
        }

        return r;
    }

    /**
     * Gathering variant of wrap(); null source buffers are skipped.
     */
    @Override
    public ProtoSSLEngineResult wrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException, ReadOnlyBufferException {
        // Gathering form of wrap(ByteBuffer, ByteBuffer), with the same state rules. A source
        // counts only if some buffer has bytes left, null entries are removed before encoding, and
        // queued records are spread over all destinations with drainAll().
        boolean hasData = false;

        // hasData is true once any non-null buffer has bytes left; a null or empty array leaves it
        // false.
        if (src != null && src.length > 0) {
            for (int i = 0; i < src.length; i++) {
                if (src[i] != null && src[i].hasRemaining()) {
                    hasData = true;
                    break;
                }
            }
        }

        ByteBuffer[] srcValidated = src;

        if (hasData) {

            int len = 0;
            // Counts the non-null buffers, then copies them in order, stepping j back for each
            // null so the entries close up. Example: [a, null, b] becomes [a, b].
            for (int i = 0; i < src.length; i++) {
                if (src[i] != null)
                    len++;
            }
            if (len < src.length) // leave unchanged if nothing is null
            {
                srcValidated = new ByteBuffer[len];
                for (int i = 0, j = 0; i < src.length; i++, j++) {
                    if (src[i] != null)
                        srcValidated[j] = src[i];
                    else
                        j--;
                }
            }
            // Unlike the single-buffer form, only a source that holds bytes changes the state or
            // is refused.
            if (state == STATE_CONNECTED)
                state = STATE_RENEGOTIATE_APP;
            else if (state == STATE_HANDSHAKE_INIT)
                throw new javax.net.ssl.SSLProtocolException(strings[0]);
        }

        // The destination array and every entry in it are checked before any work is done.
        if (dst == null || dst.length == 0)
            throw new NullPointerException();
        for (int i = 0; i < dst.length; i++) {
            if (dst[i] == null)
                throw new NullPointerException();
            if (dst[i].isReadOnly())
                throw new ReadOnlyBufferException();
        }

        ProtoSSLEngineResult r = null;

        int produced = 0;
        ProtoSSLEngineResult.Status s = null;

        switch (state) {
            case STATE_HANDSHAKE_INIT:
            case STATE_RENEGOTIATING:
                // Follows the same handshake logic as the single-buffer wrap(), but drains into
                // every destination buffer.
                if (hasData) {

                    try {
                        r = writeApplicationData(srcValidated, dst);
                    } catch (BufferOverflowException boe) {
                        if (Debug.isOn(strings[4])) {
                            Debug.print(Debug.TRACE, strings[5] + boe.toString());
                            boe.printStackTrace();
                        }
                        r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                } else if (handshaker != null && handshaker.isStarted()) {
                    if (recordLayer.isEmpty()) // nothing queued - produce the next handshake messages
                    {
                        try {
                            s = handshaker.produceMessages();
                            produced = recordLayer.drainAll(dst);
                            if (s == ProtoSSLEngineResult.Status.HS_FINISHED && !recordLayer.isEmpty()) {
                                s = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                                finishedPending = true;
                            }
                        } catch (IOException ioe) {
                            if (Debug.isOn(strings[4])) {
                                Debug.print(Debug.TRACE, strings[7] + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException)
                                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            handleException(ioe);
                        }
                        r = new ProtoSSLEngineResult(s, 0, produced);
                    } else // flush the queued records first
                    {
                        try {
                            produced = recordLayer.drainAll(dst);
                        } catch (IOException ioe) {
                            if (Debug.isOn(strings[4])) {
                                Debug.print(Debug.TRACE, strings[6] + ioe.toString());
                                ioe.printStackTrace();
                            }
                            if (ioe.getCause() instanceof BufferOverflowException)
                                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                            handleException(ioe);
                        }
                        if (!recordLayer.isEmpty())
                        {
                            s = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        } else if (finishedPending) {
                            s = ProtoSSLEngineResult.Status.HS_FINISHED;
                            session = handshaker.getSession();
                            /* retire the handshake, since we're done with it */
                            handshaker = null;

                            state = STATE_CONNECTED;
                        } else {
                            try {
                                s = handshaker.getHandshakeStatus();
                                if (s == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                    /* handshaking over - but the peer's records still have to be unwrapped */
                                    finishedPending = true;
                                    s = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                                }
                            } catch (IOException ioe) {
                                if (Debug.isOn(strings[4])) {
                                    Debug.print(Debug.TRACE, strings[2] + ioe.toString());
                                    ioe.printStackTrace();
                                }
                                handleException(ioe);
                            }
                        }
                        r = new ProtoSSLEngineResult(s, 0, produced);

                    }
                } else {
                    try {
                        restartHandshake();

                        produced = recordLayer.drainAll(dst);

                        /* no data to return .. */
                        r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, produced);

                    } catch (IOException ioe) {
                        if (Debug.isOn(strings[4])) {
                            Debug.print(Debug.TRACE, strings[1] + ioe.toString());
                            ioe.printStackTrace();
                        }
                        if (ioe.getCause() instanceof BufferOverflowException)
                            r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        else
                            handleException(ioe);
                    }
                }
                break;

            case STATE_RENEGOTIATE_APP:
                // Without data, OK is returned with zero counts, and no empty record is produced.
                if (hasData) {
                    try {
                        r = writeApplicationData(srcValidated, dst);
                    } catch (BufferOverflowException boe) {
                        if (Debug.isOn(strings[4])) {
                            Debug.print(Debug.TRACE, strings[3] + boe.toString());
                            boe.printStackTrace();
                        }
                        r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                } else {
                    r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
                }
                break;

            case STATE_CLOSING_INBOUND:
                // Same closing rules as the single-buffer form: data is encoded until the outbound
                // side is done.
                if (!outboundDone && hasData) {
                    try {
                        r = writeApplicationData(srcValidated, dst);
                    } catch (BufferOverflowException boe) {
                        if (Debug.isOn(strings[4])) {
                            Debug.print(Debug.TRACE, strings[8] + boe.toString());
                            boe.printStackTrace();
                        }
                        r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    break;
                }

                    /* intentional fall-through */

            case STATE_CLOSING_OUTBOUND:
                // Drains the queued records across all destinations. A drain failure shuts the
                // engine down and is rethrown as an SSLException.
                if (!recordLayer.isEmpty()) { // records still queued
                    try {
                        produced = recordLayer.drainAll(dst);
                    } catch (IOException ioe) {
                        if (Debug.isOn(strings[4])) {
                            Debug.print(Debug.TRACE, strings[40] + ioe.toString());
                            ioe.printStackTrace();
                        }
                        if (ioe.getCause() instanceof BufferOverflowException)
                            new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        shutdown();
                        throw (SSLException) new javax.net.ssl.SSLException(ioe.toString()).initCause(ioe);
                    }

                    // CLOSED is reported only when the queue has emptied, and the engine is then
                    // shut down.
                    s = ProtoSSLEngineResult.Status.CLOSED;
                    if (!recordLayer.isEmpty()) // records still queued
                        s = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    else
                        shutdown();
                    r = new ProtoSSLEngineResult(s, 0, produced);

                } else {
                    shutdown();
                    r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                }

                break;

            case STATE_CLOSED:
                r = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
                break;

            default:
                break;
        }

        return r;
    }

    /**
     * Unwraps one record from srcBuf into dstBuf, or reports what the engine needs next.
     */
    @Override
    public ProtoSSLEngineResult unwrap(ByteBuffer srcBuf, ByteBuffer dstBuf) throws SSLException, ReadOnlyBufferException {
        ProtoSSLEngineResult r = null;

        // In a closing state, a source with bytes still goes through readRecords() while the
        // inbound side is open. Otherwise queued records force NEED_WRAP first, and with none left
        // the engine shuts down and reports CLOSED.
        switch (state) {
            case STATE_CLOSING_INBOUND:
            case STATE_CLOSING_OUTBOUND:
                if (!inboundDone && srcBuf != null && srcBuf.remaining() != 0) {
                    break;
                }
                if (!recordLayer.isEmpty())
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
                shutdown();
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            case STATE_CLOSED:
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            default:
                break;
        }

        // An empty or null source underflows once the engine is past STATE_HANDSHAKE_INIT. In
        // INIT, queued output asks for a wrap, and otherwise the handshaker's own status is
        // returned, so the first handshake can be driven with an empty source.
        if (srcBuf == null || srcBuf.remaining() == 0) {
            if (state != STATE_HANDSHAKE_INIT)
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);

            // bootstrapped handshaking
            if (!recordLayer.isEmpty())
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            else
                try {
                    return new ProtoSSLEngineResult(handshaker.getHandshakeStatus(), 0, 0);
                } catch (IOException ioe) {
                    if (Debug.isOn(strings[4])) {
                        Debug.print(Debug.TRACE, strings[21] + ioe.toString());
                        ioe.printStackTrace();
                    }
                    handleException(ioe);
                }
        }

        // A null dstBuf passes this check.
        if (dstBuf != null && dstBuf.isReadOnly())
            throw new ReadOnlyBufferException();

        try {
            if (Debug.isOn(strings[4])) {
                Debug.println(Debug.TRACE, strings[20]);
            }
            // Plaintext goes into dstBuf. An IOException caused by BufferOverflowException becomes
            // BUFFER_OVERFLOW, and any other exception is fatal through handleException().
            r = readRecords(recordHandler.inputRecord, new ByteBuffer[] { srcBuf }, new ByteBuffer[] { dstBuf });
        } catch (IOException ioe) {
            if (Debug.isOn(strings[4])) {
                Debug.print(Debug.TRACE, strings[19] + ioe.toString());
                ioe.printStackTrace();
            }

            Throwable cause = ioe.getCause();
            if (cause != null) {
                if (cause instanceof BufferOverflowException)
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                else
                    handleException(ioe);
            } else {
                handleException(ioe);
            }
        }
        return r;
    }

    /**
     * Scattering variant of unwrap(); null source buffers are skipped.
     */
    @Override
    public ProtoSSLEngineResult unwrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException, ReadOnlyBufferException {
        // Scattering form of unwrap(ByteBuffer, ByteBuffer), with the same closing and
        // empty-source rules, applied after null sources are removed.
        boolean srcEmpty = false;

        ProtoSSLEngineResult r = null;

        ByteBuffer[] srcValidated = src;

        if (src == null || src.length == 0) {
            srcEmpty = true;
        } else {
            /* srcEmpty stays true only if no source buffer has data */
            for (int i = 0; i < src.length; i++) {
                if (src[i] != null && src[i].remaining() != 0) {
                    srcEmpty = false;
                    break;
                }
                srcEmpty = true;
            }
            // Null entries are compacted away just as in the gathering wrap(), so readRecords()
            // never sees a null source.
            if (!srcEmpty) {
                int len = 0;
                for (int i = 0; i < src.length; i++) {
                    if (src[i] != null)
                        len++;
                }
                if (len < src.length) {
                    srcValidated = new ByteBuffer[len];
                    for (int i = 0, j = 0; i < src.length; i++, j++) {
                        if (src[i] != null)
                            srcValidated[j] = src[i];
                        else
                            j--;
                    }
                }
            }
        }

        switch (state) {
            case STATE_CLOSING_INBOUND:
            case STATE_CLOSING_OUTBOUND:

                if (!inboundDone && !srcEmpty) {
                    break;
                }
                if (!recordLayer.isEmpty())
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
                shutdown();
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
             case STATE_CLOSED:
                 return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
             default:
                 break;
        }

        if (srcEmpty) { // no data
            if (state != STATE_HANDSHAKE_INIT)
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);

            // bootstrapped handshaking
            if (!recordLayer.isEmpty())
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            else
                try {
                    return new ProtoSSLEngineResult(handshaker.getHandshakeStatus(), 0, 0);
                } catch (IOException ioe) {
                    if (Debug.isOn(strings[4])) {
                        Debug.print(Debug.TRACE, strings[21] + ioe.toString());
                        ioe.printStackTrace();
                    }
                    handleException(ioe);
                }
        }

        // Read-only destinations are rejected before any source byte is read.
        if (dst != null) {
            for (int i = 0; i < dst.length; i++) {
                if (dst[i].isReadOnly())
                    throw new ReadOnlyBufferException();
            }
        }

        try {
            if (Debug.isOn(strings[4])) {
                Debug.println(Debug.TRACE, strings[20]);
            }
            r = readRecords(recordHandler.inputRecord, srcValidated, dst);
        } catch (IOException ioe) {
            if (Debug.isOn(strings[4])) {
                Debug.print(Debug.TRACE, strings[19] + ioe.toString());
                ioe.printStackTrace();
            }

            // Only an overflow cause becomes a result; every other exception is fatal.
            if (ioe.getCause() instanceof BufferOverflowException)
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);

            handleException(ioe);
        }
        return r;
    }

    @Override
    public Runnable getDelegatedTask() {
        // Tasks come from the current handshaker. There are none once it has been released after a
        // finished handshake.
        if (null != handshaker) {
            return handshaker.getDelegatedTask();
        }
        return null;
    }

    /*
     * Creates a new handshaker and starts it.
     */
    private void restartHandshake() throws IOException {
        // Always replaces the handshaker, whether or not the old one had started, then applies the
        // same start rule as prepareHandshake().
        createHandshaker();
        if (handshaker instanceof ServerHandshaker) {
            handshaker.start();
        } else if (this.state != STATE_HANDSHAKE_INIT) {
            handshaker.start();
            handshaker.handshakeOutput.flushPending();
        }
    }

    @Override
    public String getPeerHost() {
        return peerHost;
    }

    @Override
    public int getPeerPort() {
        return peerPort;
    }

    @Override
    public boolean isInboundDone() {
        // Set once closeInboundInternal() runs, whether from closeInbound(), a fatal alert or
        // shutdown().
        return inboundDone;
    }

    @Override
    public boolean isOutboundDone() {
        // Reports done only once the state is CLOSED, and records that in outboundDone. After
        // closeOutbound() it stays false until a wrap drains the close_notify and shuts the engine
        // down.
        if (state == STATE_CLOSED) {
            outboundDone = true;
            return true;
        }
        return false;
    }

    @Override
    public void closeOutbound() {
        // Passes true, so a close_notify warning is queued unless an alert was already sent.
        closeOutboundInternal(true);
    }

    /**
     * Closes the outbound side.
     * 
     * @param doSending -
     *            indicates if the close_notify alert msg should be sent
     */
    private void closeOutboundInternal(boolean doSending) {
        // Runs once. It chooses CLOSING_OUTBOUND during the initial handshake and CLOSING_INBOUND
        // otherwise, marks the side done, optionally queues a close_notify, and disposes the write
        // state unless it is NONE.
        if (!outboundDone) {
            if (state == STATE_HANDSHAKE_INIT)
                state = STATE_CLOSING_OUTBOUND;
            else
                state = STATE_CLOSING_INBOUND;

            outboundDone = true;
            // & on booleans evaluates both sides, giving the same result as &&. A failure to queue
            // the alert is ignored, so closing never throws.
            if (doSending & !alertSent) {
                try {
                    sendAlertRecord((byte) 1, (byte) 0); // warning, close_notify
                } catch (IOException ioe) { /* gobble */ }
            }

            // Disposal comes after the alert is queued, since writeRecord() protects the alert
            // with this state.
            if (writeState != null && writeState != RecordState.NONE)
                writeState.dispose();
        }
    }

    @Override
    public void closeInbound() {
        // Passes true, so a close_notify is queued as for closeOutbound().
        closeInboundInternal(true);
    }

    /**
     * Mirrors closeOutboundInternal() for the read side. A close of the second side always finds a
     * closing state and sets STATE_CLOSING_INBOUND. Example: close in INIT gives 7, then the other
     * side's close gives 6.
     */
    private void closeInboundInternal(boolean doSending) {
        if (!inboundDone) {
            if (state == STATE_HANDSHAKE_INIT)
                state = STATE_CLOSING_OUTBOUND;
            else
                state = STATE_CLOSING_INBOUND;

            inboundDone = true;
            if (doSending & !alertSent) {
                try {
                    sendAlertRecord((byte) 1, (byte) 0); // warning, close_notify
                } catch (IOException ioe) { /* gobble */ }
            }
            // Records read after this point cannot be decrypted with the disposed state.
            if (readState != null && readState != RecordState.NONE)
                readState.dispose();
        }
    }

    @Override
    public synchronized void setEnableSessionCreation(boolean flag) {
        // Stored for future handshakers, and passed to the current one only if it has not started.
        sessionCreationEnabled = flag;

        if (handshaker != null && !handshaker.isStarted()) {
            handshaker.setEnableSessionCreation(sessionCreationEnabled);
        }
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return sessionCreationEnabled;
    }

    @Override
    public int getPacketBufferSize() {
        // Matches PACKET_BUFFER_SIZE, the size the RecordLayer is built with.
        return PACKET_BUFFER_SIZE;
    }

    @Override
    public int getApplicationBufferSize() {
        // Matches the per-call cap in writeApplicationData().
        return APP_BUFFER_SIZE;
    }

    /**
     * Receive an alert, and handle it immediately if it's a fatal one.
     */
    private ProtoSSLEngineResult.Status handleAlert(InputRecord r) throws IOException {
        // Reads the level byte and then the description byte. A description of -1 is treated as a
        // short alert and answered with a fatal alert 47, which throws.
        byte level = (byte) r.read();
        byte description = (byte) r.read();
        ProtoSSLEngineResult.Status s = null;

        if (description == -1) { // check for short message
            sendAlertMessage((byte) 47, strings[33]);
        }

        // The debug output holds System.out's lock so its pieces print together.
        if (debugLog != null && Debug.isOn(strings[4])) {
            synchronized (System.out) {
                debugLog.print(threadName());
                System.out.print(strings[32] + protocolVersion + strings[28]);

                if (level == 2) {
                    System.out.print(strings[27]);
                } else if (level == 1) {
                    System.out.print(strings[26]);
                } else {
                    System.out.print(strings[31] + (level & 0xff) + strings[25]);
                }

                System.out.println(Alerts.getDescription(description));
            }
        }

        // A warning close_notify during the initial handshake gives a fatal alert 10. Later, it
        // shuts the engine down and returns CLOSED.
        if (level == 1) { // warning
            if (description == 0) { // close_notify
                if (state == STATE_HANDSHAKE_INIT) {
                    sendAlertMessage((byte) 10, strings[30]);
                } else {
                    shutdown();
                    s = ProtoSSLEngineResult.Status.CLOSED;
                }
            } else {

                /*
                 * Other warnings are passed to the handshaker.
                 */
                if (handshaker != null) {
                    // Other warnings go to the handshaker when one exists, and the caller is asked
                    // for more input.
                    handshaker.handleWarning(description);
                }
                s = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            }
        } else { // fatal alert

            // A fatal alert from the peer. The failure is recorded from its description first, so
            // fatalAlert() sends no alert back, only shuts down, and throws the peer's failure.
            String message = strings[29] + Alerts.getDescription(description);

            if (handshakeFailure == null) {
                handshakeFailure = Alerts.exceptionFor(description, message);
            }
            sendAlertMessage((byte) 10, message);
        }

        return s;
    }

    /**
     * Does nothing for this engine.
     */
    public void onFlush(boolean terminate) throws IOException {
    }

    public String getHostName() {
        return getPeerHost();
    }

    public int getPort() {
        return getPeerPort();
    }

    /**
     * Always -1 for this engine.
     */
    public int getLocalPort() {
        return -1;
    }

    /**
     * Closes both sides at once without queuing a close_notify.
     */
    public void abort() {
        shutdown();
    }

    public String getPeerAddress() {
        try {
            // Resolves the peer host by name and returns null for an unknown host. A null host
            // name resolves to the loopback address.
            return InetAddress.getByName(getHostName()).getHostAddress();
        } catch (UnknownHostException uhe) {
            return null;
        }
    }

    /**
     * Sends a fatal alert for the exception and throws it as an SSLException.
     * When the engine is already closing, the exception is only wrapped and thrown.
     */
    public void handleException(Exception e) throws SSLException {
        // we can only shutdown once
        if (state == STATE_CLOSING_INBOUND || state == STATE_CLOSING_OUTBOUND || state == STATE_CLOSED)
            throw (SSLException) new javax.net.ssl.SSLException (e.toString()).initCause(e);

        // A plain IOException gets a fatal alert 10. sendAlertCause() always throws, so these
        // exceptions leave through the catch, wrapped in a new SSLException with the thrown
        // failure as cause.
        boolean isSSLException = e instanceof javax.net.ssl.SSLException;

        if (!isSSLException && e instanceof IOException) {
            try {
                sendAlertCause((byte) 10, e);
            } catch (IOException ioe) {
                throw (SSLException) new javax.net.ssl.SSLException(e.toString()).initCause(ioe);
            }
        }

        // Reached for SSLExceptions, with description 10, and for runtime exceptions, with
        // description 80 (internal_error); both throw.
        sendAlertCause(isSSLException ? (byte) 10 : (byte) 80, e);
    }

/**
 * Cycled by decodeString() by character index modulo 5. It is declared before strings, so it is
 * already set when the initializers of strings run.
 */
private static final int[] estring_keys = { 18, 94, 93, 39, 15 };

/**
 * Message and debug texts, looked up by index throughout the class. Each entry is passed through
 * toXorChars() and then decodeString().
 */
private static String[] strings = { decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                                   decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))
};

static {
	// Runs after strings is filled, because static initializers execute in textual order. debugLog
	// may be null, which the debug checks test before use.
	debugLog = Debug.getInstance(strings[4], decodeString(toXorChars("")));
}

/*
 * A single-character string gets its first character xor-ed with 0xf.
 */
private static char[] toXorChars(String s) {
	// toCharArray() returns a new array, so decodeString() can change it in place.
	char[] chars = s.toCharArray();
	int length;
	do {
		length = chars.length;
		// Arrays of two or more characters are returned unchanged.
		if (length >= 2) {
			return chars;
		}
	} while (length == 0);
	// A single character is xor-ed with 0xf in place, for example 0x30 becomes 0x3f.
	chars[0] = (char) ((int) chars[0] ^ 0xf);
	return chars;
}

/*
 * Xors every character with a five-value rotating key.
 */
private static String decodeString(char chars[]) {
	// Xors each character in place with estring_keys[i % 5]. Positions 0 to 4 use 18, 94, 93, 39
	// and 15, and position 5 starts again with 18.
	int len = chars.length;
	int i = 0;
	do {
		chars[i] = (char) ((int) chars[i] ^ estring_keys[i % 5]);
		i++;
	} while (i < len);
	// The text is interned, so equal texts share one instance.
	return (new String(chars)).intern();
}

}
