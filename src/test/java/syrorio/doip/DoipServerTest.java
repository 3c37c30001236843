/*
 * Starts, once for all tests, a DoipServer with StaticDataHandler on four URLs and an SDK
 * Repository over RepositoryRocksDBStore on a fifth, then drives them through DoipClient. crudJob
 * is the shared create, retrieve, update and delete sequence. The parameterized test runs it with
 * hello, listOperations and search on each of the four listeners, and another test runs it on the
 * SDK repository. The remaining tests cover callback-style calls over UDP and the response a
 * client gets when nothing answers.
 */
package syrorio.doip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import syrorio.doip.client.DoipClient;
import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.bean.DOIPServiceInfo;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoResponse;
import syrorio.doip.codec.bean.DoType;
import syrorio.doip.codec.bean.DoipMessageFormat;
import syrorio.doip.codec.bean.Element;
import syrorio.doip.codec.bean.ListenerInfo;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.sdk.server.Repository;
import syrorio.doip.sdk.server.RepositoryRocksDBStore;
import syrorio.doip.sdk.server.ServiceInfo;
import syrorio.doip.server.Repositories.DoipServer;
import syrorio.doip.server.example.StaticDataHandler;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

// a DoipServer with the repository handlers, answering DoipClient on each kind of listener
public class DoipServerTest {
    /**
     * Indexes follow the order the listeners are added in startServers; client() and the hello
     * check rely on urls[2] being the TCP delimiter listener and urls[3] the TLS one.
     */
    static String[] urls = new String[4];
    static String sdkRepoUrl;
    static RepositoryRocksDBStore sdkStore;
    static byte[] bigData = new byte[4000]; // larger than the 1300-byte MTU: split into envelopes

    static int freePort() throws Exception {
        // Opening a UDP socket on the same number checks that the port is also free for the UDP
        // listener; both sockets close before the number is returned.
        try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(s.getLocalPort())) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void startServers() throws Exception {
        GlobalConfigUtils.loadKeysFromJKS("default.keystore", "123456");
        // Filled with 'x' so new String(bigData) is 4000 one-byte characters and compares equal to
        // the returned element data.
        Arrays.fill(bigData, (byte) 'x');
        urls[0] = "tcp://127.0.0.1:" + freePort();
        urls[1] = "udp://127.0.0.1:" + freePort();
        urls[2] = "tcp://127.0.0.1:" + freePort();
        urls[3] = "tls://127.0.0.1:" + freePort();
        List<ListenerInfo> listeners = new ArrayList<>();
        listeners.add(new ListenerInfo(urls[0], "2.0", DoipMessageFormat.PACKET));
        listeners.add(new ListenerInfo(urls[1], "2.0", DoipMessageFormat.PACKET));
        listeners.add(new ListenerInfo(urls[2], "2.0", DoipMessageFormat.DELIMITER));
        listeners.add(new ListenerInfo(urls[3], "2.0", DoipMessageFormat.DELIMITER));
        // "test/service" is the target id the tests pass to hello, listOperations, search and
        // create.
        DOIPServiceInfo info = new DOIPServiceInfo("test/service", "86.5000.470/dou.SUPER", "repository", listeners);
        new DoipServer(info).setServerHandler(new StaticDataHandler(info)).start();

        sdkRepoUrl = "tcp://127.0.0.1:" + freePort();
        List<ListenerInfo> sdkListeners = new ArrayList<>();
        sdkListeners.add(new ListenerInfo(sdkRepoUrl, "2.0", DoipMessageFormat.PACKET));
        sdkStore = new RepositoryRocksDBStore();
        // Nothing else is called on the Repository; the tests reach it only through sdkRepoUrl,
        // while sdkStore lets a test write a raw record.
        new Repository(new ServiceInfo("test/sdk", "86.5000.470/dou.SUPER", "repository", sdkListeners), sdkStore);
    }

    static DoipClient client(String url) {
        // Follows the formats declared in startServers: urls[2] and the TLS URL get delimiter, so
        // for example urls[1], the UDP one, gets packet.
        String format = url.equals(urls[2]) || url.startsWith("tls") ? "delimiter" : "packet";
        return DoipClient.createByRepoUrlAndMsgFmt(url, format);
    }

    static DigitalObject newDO(String data) {
        // A random id keeps the four listener runs and the SDK run from colliding, since the four
        // listeners share one handler and the second create expects DoAlreadyExist only for its
        // own object.
        DigitalObject d = new DigitalObject("test/" + UUID.randomUUID(), DoType.Json);
        d.addAttribute("title", "a test object");
        Element e = new Element();
        e.id = "e1";
        e.setData(data.getBytes());
        d.elements.add(e);
        return d;
    }

    static void crudJob(DoipClient client) throws Exception {
        DigitalObject d = newDO(new String(bigData));
        assertEquals(DoResponse.Success, client.create("test/service", d).parameters.response);
        // Creating the same id again must be refused.
        assertEquals(DoResponse.DoAlreadyExist, client.create("test/service", d).parameters.response);

        // Without the third argument the element comes back with its length, 4000, but no data;
        // "true" includes the data, and an element id returns that element's raw bytes as the
        // body.
        DigitalObject got = DigitalObject.parse(client.retrieve(d.id, null, null).body);
        assertEquals("a test object", got.attributes.get("title").getAsString());
        assertNull(got.elements.get(0).getData());
        assertEquals(4000, got.elements.get(0).length);
        got = DigitalObject.parse(client.retrieve(d.id, null, "true").body);
        assertEquals(new String(bigData), new String(got.elements.get(0).getData()));
        assertEquals(new String(bigData), new String(client.retrieve(d.id, "e1", null).body));
        assertEquals(DoResponse.DoNotFound, client.retrieve(d.id, "e2", null).parameters.response);

        DigitalObject changed = newDO("new data");
        changed.id = d.id;
        // The update replaces the object by id, so element e1 then holds the new data.
        assertEquals(DoResponse.Success, client.update(changed).parameters.response);
        assertEquals("new data", new String(client.retrieve(d.id, "e1", null).body));

        assertEquals(DoResponse.Success, client.delete(d.id).parameters.response);
        assertEquals(DoResponse.DoNotFound, client.retrieve(d.id, null, null).parameters.response);
        // A second delete of the removed id reports DoNotFound as well.
        assertEquals(DoResponse.DoNotFound, client.delete(d.id).parameters.response);
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3})
    void eachListenerServesTheRepositoryOperations(int listener) throws Exception {
        DoipClient client = client(urls[listener]);
        DoMessage hello = client.hello("test/service");
        assertEquals(DoResponse.Success, hello.parameters.response);
        // Whichever listener is asked, the hello body lists all four listeners, the fourth being
        // the TLS URL.
        assertEquals(urls[3], DigitalObject.parse(hello.body).attributes.getAsJsonArray("listenerInfos")
                .get(3).getAsJsonObject().get("url").getAsString());
        String ops = new String(client.listOperations("test/service").body);
        // The handler advertises Retrieve but not Search, and a search request is answered with
        // Invalid.
        assertTrue(ops.contains("0.DOIP/Op.Retrieve") && !ops.contains("0.DOIP/Op.Search"), ops);
        assertEquals(DoResponse.Invalid, client.search("test/service", "x", 0, 10).parameters.response);
        crudJob(client);
    }

    @Test
    void sdkRepositoryOnRocksDBServesTheSameOperations() throws Exception {
        crudJob(client(sdkRepoUrl));
        // an object stored without an element list, as an update's body may carry it
        sdkStore.put("test/noElements".getBytes(), "{\"id\":\"test/noElements\",\"type\":\"Json\",\"elements\":null}".getBytes());
        // sdkStore.put skips the server, so this checks that retrieve answers Success for a stored
        // object whose elements is null, and DoNotFound for an element of it.
        assertEquals(DoResponse.Success, client(sdkRepoUrl).retrieve("test/noElements", null, null).parameters.response);
        assertEquals(DoResponse.DoNotFound, client(sdkRepoUrl).retrieve("test/noElements", "e1", null).parameters.response);
    }

    @Test
    void asyncCallsHandTheResponseToTheCallback() throws Exception {
        // urls[1] is the UDP listener; each callback completes a future, and get waits at most 10
        // seconds.
        DoipClient client = client(urls[1]);
        CompletableFuture<DoMessage> hello = new CompletableFuture<>();
        client.asyncHello("test/service", hello::complete);
        assertEquals(DoResponse.Success, hello.get(10, TimeUnit.SECONDS).parameters.response);
        CompletableFuture<DoMessage> retrieve = new CompletableFuture<>();
        client.asyncRetrieve("test/missing", retrieve::complete, null, null);
        assertEquals(DoResponse.DoNotFound, retrieve.get(10, TimeUnit.SECONDS).parameters.response);
    }

    @Test
    void unreachableServerAnswersWithTheTimeoutResponse() {
        // Nothing is expected on port 1 of loopback; hello returns a message carrying UnKnownError
        // instead of throwing.
        DoMessage res = DoipClient.createByRepoUrlAndMsgFmt("tcp://127.0.0.1:1", "packet").hello("x");
        assertEquals(DoResponse.UnKnownError, res.parameters.response);
    }
}
