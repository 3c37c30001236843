/*
 * Round-trips DoMessage objects through the pipeline TCPListener.initPipeline installs. Each
 * message is encoded on one EmbeddedChannel and its frames are decoded on a fresh one. Requests
 * are signed with the key pair loaded once before the tests. One test checks that a large body is
 * split and rebuilt with its header fields. The other checks the decoded credential, and that
 * verification fails after the body changes or when the signing key is not the loaded one.
 */
package syrorio.doip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import syrorio.doip.codec.DoMessageFactory;
import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.bean.DoOp;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.server.Repositories.TCPListener;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// the message codec as the packet listener joins it
public class CodecTest {
    @BeforeAll
    static void loadKeys() throws Exception {
        // Fills GlobalConfigUtils.localKeyPair and User_Handle, which request() needs for signing.
        GlobalConfigUtils.loadKeysFromJKS("default.keystore", "123456");
    }

    static List<ByteBuf> encode(DoMessage msg) {
        EmbeddedChannel out = new EmbeddedChannel();
        // Each call builds its own channel, so no decoder state from an earlier message carries
        // over.
        TCPListener.initPipeline(out.pipeline());
        out.writeOutbound(msg);
        List<ByteBuf> frames = new ArrayList<>();
        // Drains every frame the encoders wrote; readOutbound returns null once the queue is
        // empty.
        for (Object o; (o = out.readOutbound()) != null; )
            frames.add((ByteBuf) o);
        return frames;
    }

    static DoMessage decode(List<ByteBuf> frames) {
        EmbeddedChannel in = new EmbeddedChannel();
        TCPListener.initPipeline(in.pipeline());
        for (ByteBuf frame : frames)
            in.writeInbound(frame);
        DoMessage msg = in.readInbound();
        // The frames together must yield exactly one message, so a second inbound object fails the
        // test.
        assertNull(in.readInbound());
        return msg;
    }

    static DoMessage request(byte[] body) {
        return new DoMessageFactory.DoMessageBuilder().createRequest().setIdentifier("test/1")
                .setOperation(DoOp.Create.getName()).addAttributes("k", "v").setBody(body).setEnvlopeID(77)
                .setSigner(GlobalConfigUtils.User_Handle, GlobalConfigUtils.localKeyPair.getPrivate()).create()
                .signSelf();
    }

    @Test
    void largeMessageIsSplitIntoEnvelopesAndComesBackWhole() {
        byte[] body = new byte[5000];
        // The cast wraps every 256 bytes (0..127, then -128..-1), so envelopes rejoined in the
        // wrong order show up as a mismatch.
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) i;
        List<ByteBuf> frames = encode(request(body));
        assertTrue(frames.size() > 1);
        DoMessage msg = decode(frames);
        assertArrayEquals(body, msg.body);
        assertEquals(77, msg.envelopRequestID);
        assertEquals("test/1", msg.parameters.id);
        assertEquals("v", msg.parameters.attributes.get("k").getAsString());
        assertTrue(msg.isRequest());
    }

    @Test
    void credentialIsEncodedAndVerifiedOnlyForTheSignedBytes() throws Exception {
        DoMessage msg = decode(encode(request("hello".getBytes())));
        assertEquals(GlobalConfigUtils.User_Handle, msg.credential.signer);
        assertEquals("RSA", msg.credential.algorithm);
        assertTrue(msg.verifySelf());

        // Only the body changes after decoding and verification then fails, so the body is among
        // the signed bytes.
        msg.body = "hellO".getBytes();
        assertFalse(msg.verifySelf());

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        // Signed with a new 2048-bit RSA key while still naming User_Handle as signer, so
        // verification must reject it.
        DoMessage forged = new DoMessageFactory.DoMessageBuilder().createRequest().setBody("hello")
                .setSigner(GlobalConfigUtils.User_Handle, gen.generateKeyPair().getPrivate()).create().signSelf();
        assertFalse(decode(encode(forged)).verifySelf());

        DoMessage named = new DoMessageFactory.DoMessageBuilder().createRequest().setBody("hello")
                .setSigner("86.5000.470/dou.\u7528\u6237", GlobalConfigUtils.localKeyPair.getPrivate()).create().signSelf();
        assertEquals("86.5000.470/dou.\u7528\u6237", decode(encode(named)).credential.signer);
    }
}
