/*
 * Delimiter-format listener behind a server TLS handler.
 */
package syrorio.doip.server.Repositories;

import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.security.cert.X509Certificate;

// delimiter format over TLS, with the key and certificate of the loaded keystore
public class TLSV2Listener extends DoipListener {
    int port;

    public TLSV2Listener(int port) {
        this.port = port;
    }

    @Override
    public void start() {
        try {
            // Needs the keystore loaded with a certificate under alias "myKey" that matches the
            // local private key; any failure surfaces as RuntimeException.
            SslContext sslContext = SslContextBuilder.forServer(GlobalConfigUtils.localKeyPair.getPrivate(),
                    (X509Certificate) GlobalConfigUtils.keyStore.getCertificate("myKey")).build();
            bindTCP(port, pipeline -> {
                // TLS first, so the line framing sees decrypted bytes.
                pipeline.addLast(sslContext.newHandler(pipeline.channel().alloc()));
                TCPV2Listener.initPipeline(pipeline);
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
