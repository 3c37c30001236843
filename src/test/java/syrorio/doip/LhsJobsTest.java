/*
 * Starts LhsStandIn on 10001 and RepositoryMain as a child JVM in a temporary directory, waits for
 * its port 1717 and reads the repoID it left in config.json. The tests restart RepositoryMain to
 * check it registers again, feed CmdClient commands through standard input, and collect
 * AsyncDOAClient replies through its handler. Others run register, resolve, reregister and
 * unregister cycles, and check a DoipServer's signature verification against a registered user's
 * key. java, readUntil and awaitPort are static helpers that ExampleProgramsTest also uses.
 */
package syrorio.doip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import syrorio.doip.client.AsyncDOAClient;
import syrorio.doip.client.DoipClient;
import syrorio.doip.client.example.PrintCallback;
import syrorio.doip.codec.IRPUtils.DoHandleRecord;
import syrorio.doip.codec.IRPUtils.DoUserHandleRecord;
import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.IRPUtils.HRRegister;
import syrorio.doip.codec.IRPUtils.ServiceHandleRecord;
import syrorio.doip.codec.IRPUtils.UserRegister;
import syrorio.doip.codec.bean.DOIPServiceInfo;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoOp;
import syrorio.doip.codec.bean.DoResponse;
import syrorio.doip.codec.bean.DoType;
import syrorio.doip.codec.bean.DoipMessageFormat;
import syrorio.doip.codec.bean.ListenerInfo;
import syrorio.doip.codec.cert.CertUtils;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.server.DoServerHandler;
import syrorio.doip.server.Op;
import syrorio.doip.server.Repositories.DoipServer;

import com.google.gson.JsonParser;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.LhsStandIn;

// RepositoryMain, CmdClient and the registry clients against the LHS stand-in
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class LhsJobsTest {
    static LhsStandIn lhs;
    static Path dir;
    /**
     * The restart test replaces this process, so stop() destroys whichever RepositoryMain is
     * current.
     */
    static Process repository;
    /**
     * Read from config.json, which RepositoryMain leaves in dir.
     */
    static String repoID;

    // a program in its own JVM, started in dir with the test's settings
    static ProcessBuilder java(Path dir, String mainClass) {
        // Uses the running JDK and the test's class path, so the child loads the same classes.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        for (String setting : new String[]{"LHS_Address", "certPath", "net.handle.configDir", "LHSIPAddress",
                "elasticSearchUrl"})
            command.add("-D" + setting + "=" + System.getProperty(setting));
        command.add(mainClass);
        // Merging stderr into stdout lets readUntil and run see both in one stream.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
    }

    // what a program prints, line by line, until done holds for it or the output ends
    static String readUntil(Process p, Predicate<String> done) throws Exception {
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // done is tested on the output so far before each read, so with a check for "retrieve
        // done" the loop ends right after appending that line. readLine blocks while the program
        // is silent, which the class timeout bounds.
        for (String line; !done.test(out.toString()) && (line = reader.readLine()) != null; )
            out.append(line).append('\n');
        return out.toString();
    }

    static void awaitPort(int port) throws Exception {
        // Up to 600 attempts 100 ms apart, about a minute; a successful connection is closed at
        // once and only proves something listens.
        for (int i = 0; i < 600; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }

    static Process startRepositoryMain() throws Exception {
        Process p = java(dir, "syrorio.doip.server.example.RepositoryMain")
                .redirectOutput(dir.resolve("repositoryMain.log").toFile()).start();
        awaitPort(1717);
        return p;
    }

    @BeforeAll
    static void start() throws Exception {
        lhs = LhsStandIn.start(10001);
        dir = Files.createTempDirectory("repositoryMain");
        repository = startRepositoryMain();
        // Read after the port opens, by which time RepositoryMain has written the file.
        repoID = JsonParser.parseString(Files.readString(dir.resolve("config.json"))).getAsJsonObject()
                .get("repoID").getAsString();
        GlobalConfigUtils.InitializeForTest();
    }

    @AfterAll
    static void stop() {
        repository.destroy();
        lhs.stop();
    }

    @Test
    void repositoryMainRegistersItsServiceAndReregistersOnRestart() throws Exception {
        // The id RepositoryMain registered must resolve to a service record whose first listener
        // is its TCP URL.
        assertTrue(repoID.startsWith("86.5000.470/doip."));
        ServiceHandleRecord record = HRRegister.getStaticRegister().resolveDOIPService(repoID);
        assertEquals("tcp://127.0.0.1:1717", record.getListenerInfos().get(0).url);

        repository.destroy();
        repository.waitFor(10, TimeUnit.SECONDS);
        // Removing the record from the LHS service forces the restarted program to register again;
        // it must come back under the same id with its description, both in the registry and in
        // its hello reply.
        lhs.records.remove(repoID);
        repository = startRepositoryMain();
        record = HRRegister.getStaticRegister().resolveDOIPService(repoID);
        assertEquals(repoID, record.identifier);
        assertEquals("test local TCP Repository", record.serviceDescription);
        assertTrue(new String(DoipClient.createByRepoUrlAndMsgFmt("tcp://127.0.0.1:1717", "packet").hello(repoID).body)
                .contains("\"serviceDescription\":\"test local TCP Repository\""));
    }

    @Test
    void cmdClientAnswersEachCommand() throws Exception {
        // Three object files: one with an id and element e1, one without an id, and an update that
        // replaces e1's data.
        Files.writeString(dir.resolve("with_id.do"), "{\"id\":\"86.5000.470/do.cmd1\",\"type\":\"Json\",\"attributes\":{}"
                + ",\"elements\":[{\"id\":\"e1\",\"length\":2,\"data\":[104,105]}]}\n");
        Files.writeString(dir.resolve("without_id.do"), "{\"type\":\"Json\",\"attributes\":{\"a\":\"b\"}}\n");
        Files.writeString(dir.resolve("update.do"), "{\"id\":\"86.5000.470/do.cmd1\",\"type\":\"Json\","
                + "\"elements\":[{\"id\":\"e1\",\"data\":[104,111]}]}\n");
        Process cmd = java(dir, "syrorio.doip.client.CmdClient").start();
        try (Writer in = new java.io.OutputStreamWriter(cmd.getOutputStream())) {
            // Eleven commands; the last two, hello with no argument and hello followed by two
            // spaces, each print "Arguments error!".
            in.write("hello " + repoID + "\ncreate " + repoID + " with_id.do\ncreate " + repoID
                    + " without_id.do\nlist 86.5000.470/do.cmd1\nretrieve 86.5000.470/do.cmd1\n"
                    + "retrieve 86.5000.470/do.cmd1 e1\nupdate update.do\nretrieve 86.5000.470/do.cmd1 e1\n"
                    + "delete 86.5000.470/do.cmd1 " + repoID + "\nhello\nhello  x\n");
            in.flush();
            // The second error line comes from the last command, so by then every earlier command
            // has answered.
            String all = readUntil(cmd, out -> out.lines().filter("Arguments error!"::equals).count() == 2);
            assertTrue(all.contains("\"serviceName\":\"TaaSRepository\""), all);
            assertTrue(all.contains("\"id\":\"86.5000.470/do."), all);
            assertTrue(all.contains("0.DOIP/Op.Retrieve"), all);
            // The list output shows element e1 with its length but without its data.
            assertTrue(all.contains("-Elements: [{\"id\":\"e1\",\"length\":2}]"), all);
            assertTrue(all.contains("\nhi\n") && all.contains("Update Success") && all.contains("\nho\n"), all);
            assertTrue(all.contains("86.5000.470/do.cmd1 deleted"), all);
            // Nine commands succeed, eleven minus the two argument errors, and each prints one
            // timing line.
            assertEquals(9, all.lines().filter(l -> l.matches("\\w+ done in \\d+ms")).count(), all);
        } finally {
            cmd.destroyForcibly();
        }
    }

    @Test
    void asyncClientHandsEachResponseToItsHandler() throws Exception {
        // The global AsyncDOAClient refuses calls until a message handler is set.
        assertEquals("msgHandler not initialized",
                assertThrows(Exception.class, () -> AsyncDOAClient.getGlobalInstance().hello(repoID)).getMessage());
        PrintCallback print = new PrintCallback();
        AsyncDOAClient.getGlobalInstance().setMsgHandler(print).hello(repoID);
        // Waits up to 100 rounds of 100 ms for PrintCallback to stop waiting for the hello reply.
        for (int i = 0; i < 100 && print.isWaiting(); i++)
            Thread.sleep(100);
        assertTrue(!print.isWaiting());

        BlockingQueue<DoMessage> responses = new LinkedBlockingQueue<>();
        // Replaces the handler, so later replies land in the queue and each poll waits at most 10
        // seconds.
        AsyncDOAClient client = AsyncDOAClient.getGlobalInstance().setMsgHandler(responses::add);
        DigitalObject d = new DigitalObject(null, DoType.Json);
        client.create(repoID, d);
        assertEquals(DoResponse.Success, responses.poll(10, TimeUnit.SECONDS).parameters.response);
        // The retrieve and delete use d.id after create, and the retrieved object must carry that
        // id.
        client.retrieve(d.id, null, null);
        assertEquals(d.id, DigitalObject.parse(responses.poll(10, TimeUnit.SECONDS).body).id);
        client.delete(d.id, null);
        assertEquals(DoResponse.Success, responses.poll(10, TimeUnit.SECONDS).parameters.response);
    }

    @Test
    void registersResolveAndUnregisterRecords() throws Exception {
        HRRegister hr = HRRegister.getStaticRegister();
        DoHandleRecord doRecord = new DoHandleRecord(repoID, GlobalConfigUtils.User_Handle);
        // register answers with JSON whose identifier field holds the new handle.
        doRecord.identifier = JsonParser.parseString(hr.register(doRecord)).getAsJsonObject().get("identifier").getAsString();
        assertEquals(repoID, hr.resolveDo(doRecord.identifier).repository);
        doRecord.repository = "86.5000.470/doip.other";
        // reregister updates the stored record under the same identifier; resolve returns the
        // general type, cast here.
        hr.reregister(doRecord);
        assertEquals("86.5000.470/doip.other", ((DoHandleRecord) hr.resolve(doRecord.identifier)).repository);
        hr.unregisterHR(doRecord);
        assertNull(hr.resolveDo(doRecord.identifier));

        DoUserHandleRecord user = new DoUserHandleRecord();
        user.pubkey = "key1";
        // The same cycle for a user record through the static UserRegister methods, resolved
        // through both UserRegister and the HRRegister.
        user.identifier = JsonParser.parseString(UserRegister.registerUser(user)).getAsJsonObject().get("identifier").getAsString();
        assertEquals("key1", UserRegister.resolveDou(user.identifier).pubkey);
        user.pubkey = "key2";
        UserRegister.reRegisterUser(user);
        assertEquals("key2", hr.resolveDou(user.identifier).pubkey);
        UserRegister.unRegisterDou(user.identifier);
        assertNull(hr.resolveDou(user.identifier));

        // An HRRegister whose base URL is a path that does not exist on the LHS port; both
        // resolves return null instead of throwing.
        HRRegister failing = new HRRegister(null, GlobalConfigUtils.User_Handle, "http://127.0.0.1:10001/missing/");
        assertNull(failing.resolveDo(doRecord.identifier));
        assertNull(failing.resolveDou(user.identifier));
    }

    /**
     * Sharable lets Netty add the same handler instance to several channel pipelines.
     */
    @ChannelHandler.Sharable
    public static class VerifyingHandler extends DoServerHandler {
        public VerifyingHandler(DOIPServiceInfo info) {
            super(info);
        }

        @Override
        @Op(op = DoOp.Hello)
        public void handleHello(ChannelHandlerContext ctx, DoMessage msg) {
            // Answers hello with the text of verifySelf's result, so the client reads "true" or
            // "false".
            replyString(ctx, msg, String.valueOf(msg.verifySelf()));
        }
    }

    @Test
    void serverVerifiesTheSignatureOfARegisteredUser() throws Exception {
        // A fresh RSA key pair whose public half is encoded and registered as a new user.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair userKeys = gen.generateKeyPair();
        DoUserHandleRecord user = new DoUserHandleRecord();
        user.pubkey = CertUtils.encodeKey(userKeys.getPublic());
        String userID = JsonParser.parseString(UserRegister.registerUser(user)).getAsJsonObject().get("identifier").getAsString();

        int port = DoipServerTest.freePort();
        List<ListenerInfo> listeners = new ArrayList<>();
        listeners.add(new ListenerInfo("tcp://127.0.0.1:" + port, "2.0", DoipMessageFormat.PACKET));
        // The service info names the registered user id, and the handler is given null info.
        new DoipServer(new DOIPServiceInfo("test/verify", userID, "repository", listeners))
                .setServerHandler(new VerifyingHandler(null)).start();
        String url = "tcp://127.0.0.1:" + port;
        // Signing with the registered private key verifies; a different key under the same user id
        // does not.
        assertEquals("true", new String(DoipClient.createByRepoUrlAndMsgFmt(url, "packet")
                .setAuthentication(userID, userKeys.getPrivate()).hello("test/verify").body));
        assertEquals("false", new String(DoipClient.createByRepoUrlAndMsgFmt(url, "packet")
                .setAuthentication(userID, gen.generateKeyPair().getPrivate()).hello("test/verify").body));
    }
}
