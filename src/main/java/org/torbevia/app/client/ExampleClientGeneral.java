/*
 * Connects to one fixed local server, sends hello for its service id and logs the reply both as
 * raw text and through utils.getSerializedDo. The parse method decodes a binary body: a
 * length-prefixed JSON digital object followed by the raw bytes of its elements.
 */
package org.torbevia.app.client;

import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.sdk.client.Client;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.torbevia.app.Utils;

public class ExampleClientGeneral {
    static Utils utils = new Utils();

    static Logger logger = Logger.getLogger(ExampleClientConsumer.class);
    static String serverUrl = "tls://127.0.0.1:9000";
    static String serverId = "test/service";
    public static void main(String[] args) throws IOException {
        logger.info("server url: " + serverUrl);
        Client serverClient = new Client(serverUrl, "delimiter","");

        logger.info("connected to server: " + serverUrl);
        DoMessage res = serverClient.doipClient.hello(serverId);
        logger.info("res: " + new String(res.body));
        logger.info("server information: " + utils.getSerializedDo(res.body));

    }

    /**
     * Reads a 4-byte big-endian length, then that many bytes as JSON; a body starting 00 00 00 0A
     * gives 10 bytes of metadata. A body shorter than 4 bytes makes readInt throw EOFException.
     */
    public static DigitalObject parse(byte[] body) throws IOException {

        DataInputStream input = new DataInputStream(new ByteArrayInputStream(body));
        int metaLen = input.readInt();
        byte[] content = new byte[metaLen];
        int eof = input.read(content);
        Gson gson = new Gson();
        DigitalObject d=gson.fromJson(new String(content), DigitalObject.class);
        if (d.elements != null && eof != -1) {
            // Element bytes follow in ascending id order, each chunk sized by that element's
            // length; reading stops at end of input, leaving later elements without data.
            d.elements.sort(Comparator.comparing(o -> o.id));
            for (int i = 0; i < d.elements.size(); i++) {
                byte[] data = new byte[d.elements.get(i).length];
                if (input.read( data) == -1)
                    break;
                d.elements.get(i).setData( data);
            }
        } else
            return d;
        return d;
    }
}
