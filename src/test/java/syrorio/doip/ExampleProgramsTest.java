/*
 * Brings up an Elasticsearch runner through ElasticsearchStandIn, plus HandleStandIn on 2641 and
 * LhsStandIn on 10001. It copies configuration and keystore files into a temporary directory and
 * launches the example registry and repository there as child JVMs before any test. The three
 * @Order tests run first, in order; the third replaces the repository on port 9000, and methods
 * without @Order run after them. The rest drive client programs through their output and standard
 * input, or call DOAClient, the registry handler, HandleOperator, IRPProxyCNRI and
 * ElasticsearchIndexer directly.
 */
package syrorio.doip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import syrorio.doip.client.DOAClient;
import syrorio.doip.client.DoipClient;
import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.IRPUtils.ServiceHandleRecord;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoResponse;
import syrorio.doip.codec.bean.DoType;
import syrorio.doip.sdk.common.SearchParameter;
import syrorio.doip.sdk.irp.HandleRecord;
import syrorio.doip.sdk.irp.HandleValue;
import syrorio.doip.sdk.irp.IRPProxyCNRI;
import syrorio.doip.sdk.server.ElasticsearchIndexer;
import syrorio.irp.sdk.proxy.HandleOperator;
import syrorio.irp.sdk.proxy.ProxyHandleResolver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.handle.hdllib.AdminRecord;
import net.handle.hdllib.Common;
import net.handle.hdllib.Encoder;
import net.handle.hdllib.Util;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ElasticsearchStandIn;
import standin.HandleStandIn;
import standin.LhsStandIn;

// the org.torbevia.app programs, each in its own JVM, over the handle stand-in and Elasticsearch
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ExampleProgramsTest {
    static ElasticsearchClusterRunner es;
    static HandleStandIn handleServer;
    static LhsStandIn lhs;
    static Path dir;
    /**
     * In start order index 0 is the registry and index 1 the repository;
     * generalClientAndRepositorySayHello destroys index 1 and appends the general repository.
     */
    static List<Process> servers = new ArrayList<>();

    static Process start(String mainClass, String log) throws Exception {
        // Output goes to a log file in dir, which the first ordered test reads, and the process is
        // kept so stop() can destroy it.
        Process p = LhsJobsTest.java(dir, mainClass).redirectOutput(dir.resolve(log).toFile()).start();
        servers.add(p);
        return p;
    }

    static String run(String mainClass) throws Exception {
        Process p = LhsJobsTest.java(dir, mainClass).start();
        // readAllBytes returns only at end of stream, so this blocks until the program closes its
        // output, normally on exit; waitFor then checks it ended within 60 seconds. java() merges
        // stderr into this stream.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    @BeforeAll
    static void startServers() throws Exception {
        // Port 18010 is the one elasticsearchIndexerIndexesFindsAndDeletes connects to; LhsStandIn
        // takes the same port 10001 as in LhsJobsTest.
        es = ElasticsearchStandIn.start(18010);
        handleServer = HandleStandIn.start(2641);
        lhs = LhsStandIn.start(10001);
        dir = Files.createTempDirectory("examples");
        // The programs run with dir as their working directory, so their configuration and
        // keystore files are copied in from the test's working directory.
        for (String f : new String[]{"default_regi.conf", "default_repo.conf", "default_client.conf",
                "default.keystore", "default_client.keystore"})
            Files.copy(Paths.get(f), dir.resolve(f));
        start("org.torbevia.app.regi.ExampleRegistry", "registry.log");
        // The repository starts only once the registry accepts connections on 1718, and the tests
        // start only after port 9000 answers.
        LhsJobsTest.awaitPort(1718);
        start("org.torbevia.app.repo.ExampleRepository", "repository.log");
        LhsJobsTest.awaitPort(9000);
        GlobalConfigUtils.InitializeForTest();
    }

    @AfterAll
    static void stop() throws Exception {
        // Child JVMs go first, then the handle and LHS services, then the Elasticsearch runner is
        // closed and cleaned.
        servers.forEach(Process::destroy);
        handleServer.stop();
        lhs.stop();
        es.close();
        es.clean();
    }

    @Test
    @Order(1)
    void registryAndRepositoryStartAndPublishTheRepository() throws Exception {
        // The repository's log must show the result of creating its metadata, and its id must
        // resolve to its TLS URL on port 9000.
        assertTrue(Files.readString(dir.resolve("repository.log")).contains("create metadata res:"));
        assertEquals("tls://127.0.0.1:9000", new org.torbevia.app.Utils().resolveServerUrl("20.500.12750/Repository.Test.01"));
    }

    @Test
    @Order(2)
    void providerThenConsumerShareAnObjectThroughTheRegistry() throws Exception {
        // The consumer runs only after the provider has exited, and must report the target object
        // id and the element text with ", again" appended.
        String provider = run("org.torbevia.app.client.ExampleClientProvider");
        assertTrue(provider.contains("choose one repository as: 20.500.12750/Repository.Test.01"), provider);
        assertTrue(provider.contains("element data data: hello doa world"), provider);
        assertTrue(provider.contains("done. exit."), provider);
        String consumer = run("org.torbevia.app.client.ExampleClientConsumer");
        assertTrue(consumer.contains("target do id: 20.500.12750/Do.Test.001"), consumer);
        assertTrue(consumer.contains("element data data: hello doa world, again"), consumer);
    }

    @Test
    @Order(3)
    void generalClientAndRepositorySayHello() throws Exception {
        assertTrue(run("org.torbevia.app.client.ExampleClientGeneral").contains("\"repoType\":\"repository\""));
        // waitFor ensures the old repository has exited before the general one starts on the same
        // port 9000; the second hello reply then carries the repository id.
        servers.get(1).destroy();
        servers.get(1).waitFor();
        start("org.torbevia.app.repo.ExampleRepositoryGeneral", "general.log");
        LhsJobsTest.awaitPort(9000);
        assertTrue(run("org.torbevia.app.client.ExampleClientGeneral").contains("\"id\":\"20.500.12750/Repository.Test.01\""));
    }

    @Test
    void repositoryStartedAgainUpdatesItsMetadata() throws Exception {
        // A second ExampleRepository is started while one already serves; its output must show the
        // failed create followed by an update of the existing metadata.
        Process again = LhsJobsTest.java(dir, "org.torbevia.app.repo.ExampleRepository").start();
        try {
            // Reading stops at either outcome line, and the process is killed afterwards in any
            // case.
            String out = LhsJobsTest.readUntil(again,
                    o -> o.contains("update metadata res:") || o.contains("fail to update"));
            assertTrue(out.contains("fail to create metadata, try to update metadata")
                    && out.contains("update metadata res:"), out);
        } finally {
            again.destroyForcibly();
        }
    }

    @Test
    void cmdClientSearchesTheRegistryAndReachesTheTestRepository() throws Exception {
        // The object gets a random id so runs do not clash, and the id is read back from the file
        // for the retrieve command.
        Files.writeString(dir.resolve("test.do"), "{\"id\":\"test/" + UUID.randomUUID() + "\",\"type\":\"Json\",\"attributes\":{\"k\":\"v\"}}\n");
        String id = JsonParser.parseString(Files.readString(dir.resolve("test.do"))).getAsJsonObject().get("id").getAsString();
        Process cmd = LhsJobsTest.java(dir, "syrorio.doip.client.CmdClient").start();
        try (Writer in = new java.io.OutputStreamWriter(cmd.getOutputStream())) {
            // Commands go through the program's standard input one per line; output is read until
            // the retrieve reports completion.
            in.write("search Registry.Test.01 TLS\nhello test/service\ncreate test/service test.do\nretrieve " + id + "\n");
            in.flush();
            String out = LhsJobsTest.readUntil(cmd, o -> o.contains("retrieve done"));
            // The search result must name the test repository as its relation, and the retrieved
            // object must print its attribute.
            assertTrue(out.contains("\"relation\":\"20.500.12750/Repository.Test.01\""), out);
            assertTrue(out.contains("-Attribute：{\"k\":\"v\"}"), out);
        } finally {
            cmd.destroyForcibly();
        }
    }

    @Test
    void doaClientIndexesMetadataThatItsSearchFinds() throws Exception {
        ServiceHandleRecord registry = new ServiceHandleRecord();
        // A registry service record whose one listener is UDP port 1719; register answers with
        // JSON holding the new identifier.
        registry.listeners = "[{\"url\":\"udp://127.0.0.1:1719\",\"protocolVersion\":\"2.0\",\"messageFormat\":\"packet\"}]";
        String registryID = JsonParser.parseString(GlobalConfigUtils.hrRegister.register(registry)).getAsJsonObject()
                .get("identifier").getAsString();
        JsonObject metadata = new JsonObject();
        String word = "indexed" + UUID.randomUUID().toString().replace("-", "");
        metadata.addProperty("title", word);
        DOAClient client = DOAClient.getGlobalInstance();
        client.index(registryID, "20.500.12750/Meta." + UUID.randomUUID(), metadata);
        Thread.sleep(1500); // Elasticsearch makes new documents searchable after its refresh
        // The word is unique to this run, so exactly one hit is expected.
        assertTrue(new String(client.search(registryID, word, 0, 10).body).contains("\"size\":1"));
    }

    @Test
    void registryHandlerAcceptsOnlyMetadataAndAnswersEachOperation() throws Exception {
        // Talks to the registry on its TLS port 1718 with delimiter framing.
        DoipClient client = DoipClient.createByRepoUrlAndMsgFmt("tls://127.0.0.1:1718", "delimiter");
        DigitalObject plain = new DigitalObject("20.500.12750/Plain." + UUID.randomUUID(), DoType.Json);
        // A Json-typed object is rejected with a message in the body; only the Metadata object is
        // created.
        assertTrue(new String(client.create("x", plain).body).contains("only meta do"));
        DigitalObject meta = new DigitalObject("20.500.12750/Meta." + UUID.randomUUID(), DoType.Metadata);
        meta.addAttribute("description", "registryhandlerword");
        assertEquals(DoResponse.Success, client.create("x", meta).parameters.response);
        assertEquals(DoResponse.DoAlreadyExist, client.create("x", meta).parameters.response);
        // Overwrites the attribute so the later retrieve and search both see the changed word.
        meta.addAttribute("description", "changedword");
        assertEquals(DoResponse.Success, client.update(meta).parameters.response);
        assertEquals("changedword", DigitalObject.parse(client.retrieve(meta.id, null, null).body).attributes
                .get("description").getAsString());
        Thread.sleep(1500);
        assertTrue(new String(client.search("x", "changedword", 0, 10).body).contains(meta.id));
        // A search with a null query string is answered with Invalid.
        assertEquals(DoResponse.Invalid, client.search("x", null, 0, 10).parameters.response);
        // Delete and the following retrieve are checked by the text in their bodies.
        assertTrue(new String(client.delete(meta.id).body).endsWith("deleted"));
        assertTrue(new String(client.retrieve(meta.id, null, null).body).contains("not exists"));
    }

    @Test
    void handleOperatorAndProxyWorkOnTheHandleServer() throws Exception {
        HandleOperator op = new HandleOperator("127.0.0.1", "0.NA/20.500.12750", 300, "missing.bin");
        String handle = "20.500.12750/op." + UUID.randomUUID();
        // Handle response codes: 1 is success, 101 means the handle already exists and 100 that it
        // was not found.
        assertTrue(op.createHandle(handle, List.of(Map.of("index", "1", "type", "URL", "data", "http://a"),
                Map.of("index", "2", "type", "EMAIL", "data", "a@b"))).contains("\"responseCode\":1"));
        assertTrue(op.createHandle(handle, List.of()).contains("\"responseCode\":101"));
        assertTrue(op.addHandleValue(handle, Map.of("index", "3", "type", "X", "data", "x")).contains("\"responseCode\":1"));
        assertTrue(op.modifyHandleValue(handle, Map.of("index", "3", "type", "X", "data", "y")).contains("\"responseCode\":1"));
        assertTrue(op.removeHandleValue(handle, 2).contains("\"responseCode\":1"));
        // After removing index 2, resolving with the type filter {"X"} must give the value at
        // index 3, now "y", and not the URL value.
        String resolved = HandleOperator.resolveHandle(handle, new String[]{"X"}, null);
        assertTrue(resolved.contains("\"value\":\"y\"") && !resolved.contains("http://a"), resolved);
        assertTrue(op.listHandlesUnderNA("0.NA/20.500.12750").contains(handle));
        assertTrue(op.listNAs("0.NA/20.500.12750").contains("0.NA/20.500.12750"));
        assertTrue(op.deleteHandle(handle).contains("\"responseCode\":1"));
        assertTrue(HandleOperator.resolveHandle(handle, null, null).contains("\"responseCode\":100"));

        IRPProxyCNRI proxy = new IRPProxyCNRI();
        HandleRecord record = new HandleRecord(null);
        record.addHandleValue(new HandleValue("1", "type", "String"));
        String full = "20.500.12750/proxy." + UUID.randomUUID();
        // apply creates the handle and returns false when it already exists; addHandleRecord then
        // adds the value at index 2.
        assertTrue(proxy.apply(full, record));
        assertFalse(proxy.apply(full, record));
        HandleRecord more = new HandleRecord(null);
        more.addHandleValue(new HandleValue("2", "owner", "me"));
        assertTrue(proxy.addHandleRecord(full, more));
        // An add-value request giving the handle an HS_ADMIN value at index 100 that names
        // 0.NA/20.500.12750 index 200 with every permission flag set; it is sent to the sites
        // ProxyHandleResolver finds and must succeed.
        net.handle.hdllib.AddValueRequest admin = new net.handle.hdllib.AddValueRequest(Util.encodeString(full),
                new net.handle.hdllib.HandleValue[]{new net.handle.hdllib.HandleValue(100, Common.ADMIN_TYPE,
                        Encoder.encodeAdminRecord(new AdminRecord(Util.encodeString("0.NA/20.500.12750"), 200,
                                true, true, true, true, true, true, true, true, true, true, true, true)))}, null);
        ProxyHandleResolver resolver = new ProxyHandleResolver("127.0.0.1");
        assertEquals(1, resolver.sendRequestToService(admin, resolver.findLocalSites(admin)).responseCode);
        // The value added through addHandleRecord is the second one resolve returns; an unknown
        // handle resolves to null.
        assertEquals("me", proxy.resolve(full).handleValues.get(1).data);
        assertNull(proxy.resolve("20.500.12750/unknown"));
    }

    @Test
    void elasticsearchIndexerIndexesFindsAndDeletes() throws Exception {
        // Uses index "indexer-test" on the Elasticsearch runner started on port 18010.
        ElasticsearchIndexer indexer = new ElasticsearchIndexer("indexer-test", "http://127.0.0.1:18010");
        DigitalObject d = new DigitalObject("20.500.12750/es." + UUID.randomUUID(), DoType.Metadata);
        String word = "searchable" + UUID.randomUUID().toString().replace("-", "");
        d.addAttribute("title", word);
        assertTrue(indexer.indexDigitalObject(d));
        // Indexing the same object a second time also succeeds.
        assertTrue(indexer.indexDigitalObject(d));
        String many = "many" + UUID.randomUUID().toString().replace("-", "");
        for (int i = 0; i < 11; i++) // more hits than Elasticsearch's default page of 10
            assertTrue(indexer.indexJson("20.500.12750/es." + i + many, "{\"title\":\"" + many + "\"}"));
        // Waits for the refresh before searching, as doaClientIndexesMetadataThatItsSearchFinds
        // does.
        Thread.sleep(1500);
        SearchParameter query = new SearchParameter(word, 0, 10, null, null);
        assertEquals(1, indexer.search(query).get("size").getAsInt());
        // A page size of -1 returns all 11 hits, beyond the default page; with 1 and 5 a page
        // holds 5 results while size still counts all 11.
        JsonObject all = indexer.search(new SearchParameter(many, 0, -1, null, null));
        assertEquals(11, all.getAsJsonArray("results").size());
        JsonObject page = indexer.search(new SearchParameter(many, 1, 5, null, null));
        assertEquals(5, page.getAsJsonArray("results").size());
        assertEquals(11, page.get("size").getAsInt());
        assertTrue(indexer.deleteDigitalObject(d.id));
        Thread.sleep(1500);
        // After deletion and another refresh, the unique word finds nothing.
        assertEquals(0, indexer.search(query).get("size").getAsInt());
    }
}
