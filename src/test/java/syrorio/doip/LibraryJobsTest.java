/*
 * Tests library calls that run outside any server flow: DO signatures and JWK export, the
 * in-memory handle proxy mock, the keyword registry handler, the config loaders, and the DO
 * factories sent through the codec. Signing and the config tests share static state in
 * GlobalConfigUtils (localKeyPair, certPath, User_Handle), so each such test first calls the
 * loader whose side effects it then checks. The registry test starts a real DoipServer on a free
 * UDP port and talks to it through DoipClient. The codec test reuses CodecTest's encode and decode
 * for full message round trips.
 */
package syrorio.doip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import syrorio.doip.client.DoipClient;
import syrorio.doip.codec.DoFactory;
import syrorio.doip.codec.DoMessageFactory;
import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.bean.DOIPServiceInfo;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoResponse;
import syrorio.doip.codec.bean.DoType;
import syrorio.doip.codec.bean.DoipMessageFormat;
import syrorio.doip.codec.bean.ListenerInfo;
import syrorio.doip.codec.cert.Signature.DOSignature;
import syrorio.doip.codec.cert.Signature.JWK;
import syrorio.doip.codec.doMetadata.DoMetadata;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.sdk.irp.HandleRecord;
import syrorio.doip.sdk.irp.HandleValue;
import syrorio.doip.sdk.irp.IRPProxyMock;
import syrorio.doip.sdk.server.Config;
import syrorio.doip.server.Repositories.DoipServer;
import syrorio.doip.server.example.RegistryHandler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

// the library parts that no program calls
public class LibraryJobsTest {

    @Test
    void doSignatureVerifiesOnlyTheUnalteredSegment() throws Exception {
        // The signer below reads localKeyPair and User_Handle, which are filled only by this
        // keystore load.
        GlobalConfigUtils.loadKeysFromJKS("default.keystore", "123456");
        // The five-argument constructor signs the body; the two-argument form below pairs a body
        // with an existing segment, for verification only.
        String segment = new DOSignature("SHA-256", "{\"id\":\"x\"}", GlobalConfigUtils.User_Handle,
                GlobalConfigUtils.localKeyPair.getPrivate(), "RS256").createSegment();
        assertTrue(new DOSignature("{\"id\":\"x\"}", segment).verifySegment());
        // A different body must fail against the same segment, which shows the signature covers
        // the body text.
        assertFalse(new DOSignature("{\"id\":\"other\"}", segment).verifySegment());

        // The segment is JSON whose "signatures" field is itself a JSON string holding a JWS
        // object, so it is unpacked twice to reach the signature value.
        JsonObject seg = JsonParser.parseString(segment).getAsJsonObject();
        JsonObject jws = JsonParser.parseString(seg.get("signatures").getAsString()).getAsJsonObject();
        JsonObject sig = jws.getAsJsonArray("signatures").get(0).getAsJsonObject();
        String s = sig.get("signature").getAsString();
        // Changes only the first character, A to B or anything else to A, so the length stays the
        // same: "Axyz" becomes "Bxyz", and "Qxyz" becomes "Axyz".
        sig.addProperty("signature", (s.charAt(0) == 'A' ? "B" : "A") + s.substring(1));
        // The edited JWS must be written back as a string, matching how the segment nests it.
        seg.addProperty("signatures", jws.toString());
        assertFalse(new DOSignature("{\"id\":\"x\"}", seg.toString()).verifySegment());

        String jwk = JWK.getJWKFormatPK(GlobalConfigUtils.localKeyPair.getPublic());
        // A public key exported as JWK and loaded again must equal the original.
        assertEquals(GlobalConfigUtils.localKeyPair.getPublic(), JWK.load(jwk).getPublicKey());
    }

    @Test
    void irpProxyMockAppliesResolvesAndAddsRecords() {
        // The mock is a shared singleton, so a random handle keeps this record apart from any
        // other test's.
        IRPProxyMock mock = IRPProxyMock.getInstance();
        String handle = "20.500.12750/mock." + UUID.randomUUID();
        HandleRecord record = new HandleRecord(handle);
        record.addHandleValue(new HandleValue("1", "type", "String"));
        assertTrue(mock.apply(handle, record));
        // Applying the same handle a second time is refused.
        assertFalse(mock.apply(handle, record));
        HandleRecord more = new HandleRecord(handle);
        more.addHandleValue(new HandleValue("2", "owner", "me"));
        // addHandleRecord only extends a handle that already exists; an unknown handle gives
        // false.
        assertTrue(mock.addHandleRecord(handle, more));
        assertFalse(mock.addHandleRecord(handle + ".unknown", more));
        HandleRecord resolved = mock.resolve(handle);
        // The applied value comes first and the added value second.
        assertEquals("String", resolved.handleValues.get(0).data);
        assertEquals("me", resolved.handleValues.get(1).data);
        assertNull(mock.resolve(handle + ".unknown"));
    }

    // a Metadata DO whose body also carries the keyword list that the registry indexes
    static class KeywordDO extends DigitalObject {
        /**
         * Each entry pairs a "handle" with its "keywords"; the test fills one entry and searches
         * for its keyword later.
         */
        List<Map<String, String>> list = new ArrayList<>();

        KeywordDO(String id, DoType type) {
            super(id, type);
        }
    }

    @Test
    void keywordRegistryIndexesAndSearchesKeywords() throws Exception {
        // A fresh port keeps this server from clashing with other servers started in the same test
        // run.
        int port = DoipServerTest.freePort();
        List<ListenerInfo> listeners = new ArrayList<>();
        // A UDP listener with the PACKET format, matching the UDP client created below.
        listeners.add(new ListenerInfo("udp://127.0.0.1:" + port, "2.0", DoipMessageFormat.PACKET));
        DOIPServiceInfo info = new DOIPServiceInfo("test/registry", "86.5000.470/dou.SUPER", "registry", listeners);
        new DoipServer(info).setServerHandler(new RegistryHandler(info)).start();
        DoipClient client = DoipClient.createUDPByIPAndPort("127.0.0.1", port);

        assertEquals(DoResponse.Success, client.hello("test/registry").parameters.response);
        assertTrue(new String(client.listOperations("test/registry").body).contains("0.DOIP/Op.Search"));
        String keyword = "kw" + UUID.randomUUID();
        KeywordDO meta = new KeywordDO("test/meta." + UUID.randomUUID(), DoType.Metadata);
        meta.list.add(Map.of("handle", "test/target", "keywords", keyword));
        // Creating the same DO twice gives success first and "already existed" second, so the id
        // must be new on every run.
        assertEquals("Create Success", new String(client.create("test/registry", meta).body));
        assertTrue(new String(client.create("test/registry", meta).body).contains("already existed"));
        KeywordDO plain = new KeywordDO("test/plain." + UUID.randomUUID(), DoType.Json);
        // Only Metadata-typed DOs are accepted; a Json-typed DO is rejected with a message.
        assertTrue(new String(client.create("test/registry", plain).body).contains("only meta do"));

        // Searching for the unique keyword from offset 0, page size 10, must return the stored
        // entry with its handle.
        assertTrue(new String(client.search("test/registry", keyword, 0, 10).body).contains("\"handle\":\"test/target\""));
        // A null keyword gives Invalid instead of an empty result.
        assertEquals(DoResponse.Invalid, client.search("test/registry", null, 0, 10).parameters.response);
    }

    @Test
    void configLoadersReadTheShippedFilesAndKeystores() throws Exception {
        // Parsing also points GlobalConfigUtils.certPath at the keystore named in the file, as the
        // next line checks.
        Config.LocalConfig repo = new Config("default_repo.conf").Parse();
        assertEquals("tls://127.0.0.1:9000", repo.listeners.get(0).url);
        assertTrue(GlobalConfigUtils.certPath.endsWith("default.keystore"));
        assertEquals("tls://127.0.0.1:1716", new Config("missing.conf").Parse().listeners.get(0).url);
        assertEquals("Repository.Test.01", Config.fromJson(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("default_repo.conf")))).repoID);

        // The client loader also moves certPath, this time to the client keystore.
        assertEquals("tls://127.0.0.1:1718", syrorio.doip.sdk.client.Config.fromFile("default_client.conf").registry.serverUrl);
        assertTrue(GlobalConfigUtils.certPath.endsWith("default_client.keystore"));
        assertEquals("delimiter", syrorio.doip.sdk.client.Config.fromJson("{\"repository\":{\"serverUrl\":\"tls://127.0.0.1:9000\","
                + "\"messageFormat\":\"delimiter\",\"keyFilePath\":\"default_client.keystore\",\"keyPass\":\"123456\"}}")
                .repository.messageFormat);
        // Clearing the key pair first shows that getDefaultConfig loads keys again by itself.
        GlobalConfigUtils.localKeyPair = null;
        assertEquals("tls://127.0.0.1:1716", syrorio.doip.sdk.client.Config.getDefaultConfig().repository.serverUrl);
        assertTrue(GlobalConfigUtils.localKeyPair != null);
    }

    @Test
    void metadataFactoriesAndMessagesComeBackWholeThroughTheCodec() throws Exception {
        DoMetadata metadata = new DoMetadata("test/m").setMetadata("title", "t");
        DoMetadata back = DoMetadata.fromDigitalObject(metadata.toDigitalObject());
        assertEquals("test/m", back.id);
        assertEquals("t", back.metadata.get("title").getAsString());

        DigitalObject search = DoFactory.CreateSearchReqDO("q", 2, 5);
        // The search DO is sent as a request body, encoded and decoded, then parsed again;
        // pageSize 5 must survive.
        DoMessage msg = CodecTest.decode(CodecTest.encode(new DoMessageFactory.DoMessageBuilder().createRequest()
                .setDoBody(search).create()));
        assertEquals(5, DigitalObject.parse(msg.body).attributes.get("pageSize").getAsInt());
        assertEquals("Hello World", DigitalObject.parse(CodecTest.decode(CodecTest.encode(new DoMessageFactory
                .DoMessageBuilder().createRequest().setDoBody(DoFactory.CreateHelloWorldDO("test/h")).create())).body)
                .attributes.get("content").getAsString());
        assertEquals(DoType.Temp, DoFactory.CreateTempStrDO("c").type);

        // getStringRequest carries the fixed id 86.5000.470/ddd and the given text as its body.
        DoMessage request = CodecTest.decode(CodecTest.encode(DoMessageFactory.getStringRequest("text")));
        assertEquals("86.5000.470/ddd", request.parameters.id);
        assertEquals("text", new String(request.body));
        DoMessage timeout = CodecTest.decode(CodecTest.encode(DoMessageFactory.timeOutResponse()));
        // A timeout is a response, not a request, with the UnKnownError code.
        assertEquals(DoResponse.UnKnownError, timeout.parameters.response);
        assertFalse(timeout.isRequest());
    }
}
