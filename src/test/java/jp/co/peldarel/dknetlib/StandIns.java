package jp.co.peldarel.dknetlib;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import jp.co.peldarel.dknetlib.convert.ModeHolder;
import jp.co.peldarel.dknetlib.info.DeviceSession;
import jp.co.peldarel.dknetlib.info.RequestInfo;
import jp.co.peldarel.dknetlib.info.ResponseCallback;
import jp.co.peldarel.dknetlib.info.ResponseEnvelope;
import jp.co.peldarel.dknetlib.info.Result;
import stubs.AdapterStub;
import stubs.CloudStub;

/**
 * The stand-ins (stubs/) for the whole test run, started once on loopback with the library pointed
 * at them, and the request helpers the tests share. Every test takes the library's session from
 * here: the session reads the server setting once, when it is made.
 */
public final class StandIns {
    public static AdapterStub adapter;
    public static CloudStub cloud;

    public static synchronized DeviceSession session() throws IOException {
        if (adapter == null) {
            adapter = new AdapterStub(4).start();
            cloud = new CloudStub(adapter).start();
            cloud.useFromLibrary();
            // the unit that names no adapter mode is in AP mode at this address
            System.setProperty("dknetlib.apAddress", adapter.unit(3).address());
        }
        return DeviceSession.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A read (handleRequest), as the screens send it; waits for the reply. */
    public static Reply read(RequestInfo node, int id, Result message) throws InterruptedException {
        ModeHolder holder = new ModeHolder();
        holder.id = id;
        holder.result = message;
        Reply reply = new Reply();
        holder.callback = reply;
        DeviceSession.getTransport().handleRequest(node, holder);
        return reply.await();
    }

    /** A write (handleRequestRetry), as the screens send it; waits for the reply. */
    public static Reply write(RequestInfo node, int id, Result message) throws InterruptedException {
        ModeHolder holder = new ModeHolder();
        holder.id = id;
        holder.result = message;
        Reply reply = new Reply();
        holder.callback = reply;
        DeviceSession.getTransport().handleRequestRetry(node, holder);
        return reply.await();
    }

    /** The reply to one request: onSuccess answers a read, onFailure a write. */
    public static final class Reply implements ResponseCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        ResponseEnvelope envelope;
        boolean toRead;

        @Override
        public void onSuccess(RequestInfo info, ResponseEnvelope response) {
            envelope = response;
            toRead = true;
            done.countDown();
        }

        @Override
        public void onFailure(RequestInfo info, ResponseEnvelope response) {
            envelope = response;
            done.countDown();
        }

        Reply await() throws InterruptedException {
            assertTrue("no reply", done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }
}
