/*
 * Helpers for the example programs: two of them resolve a handle through one IRP proxy and read
 * typed values from the record, one takes a handle out of a search reply's JSON, one logs a
 * reply's status and its body or object, and two build digital objects to send. Every record
 * lookup goes through getValue, which returns the first value of the asked type.
 */
package org.torbevia.app;

import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoType;
import syrorio.doip.codec.bean.Element;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.sdk.common.DublinCore;
import syrorio.doip.sdk.irp.HandleRecord;
import syrorio.doip.sdk.irp.HandleValue;
import syrorio.doip.sdk.irp.IRPProxyCNRI;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.apache.log4j.Logger;

// helpers of the example programs
public class Utils {
    static Logger logger = Logger.getLogger(Utils.class);
    IRPProxyCNRI irpProxyCNRI = new IRPProxyCNRI();

    // the listener url of a service handle: transportProtocol://ipAddress:port
    public String resolveServerUrl(String handle) {
        HandleRecord record = irpProxyCNRI.resolve(handle);
        return getValue(record, "transportProtocol") + "://" + getValue(record, "ipAddress") + ":"
                + getValue(record, "port");
    }

    // the handle of the object that the first hit describes
    public String getHandleFromSearchResult(String searchResult) {
        // Expects {"results":[{"attributes":{"relation":...}}]}; an empty results array makes
        // get(0) throw instead of giving null.
        JsonObject hit = JsonParser.parseString(searchResult).getAsJsonObject().getAsJsonArray("results")
                .get(0).getAsJsonObject();
        return hit.getAsJsonObject("attributes").get("relation").getAsString();
    }

    public String getRepositoryHandleFromDoHandle(String doHandle) {
        return getValue(irpProxyCNRI.resolve(doHandle), "repository");
    }

    /**
     * Linear scan that returns the data of the first entry with exactly this type, or null when no
     * entry has it.
     */
    String getValue(HandleRecord record, String type) {
        for (HandleValue value : record.handleValues) {
            if (value.type.equals(type))
                return value.data;
        }
        return null;
    }

    public void processResponse(DoMessage res) throws IOException {
        logger.info("response: " + res.parameters.response);
        DigitalObject digitalObject = DigitalObject.parse(res.body);
        // parse gives an id-less object for a body that is not a DO's JSON, so such a body is
        // logged as raw text instead.
        if (digitalObject.id == null) {
            logger.info("body: " + new String(res.body));
            return;
        }
        logger.info("do: " + getSerializedDo(res.body));
        for (Element e : digitalObject.elements) {
            // Elements sent without their data are skipped.
            if (e.getData() != null)
                logger.info("element " + e.id + " data: " + new String(e.getData()));
        }
    }

    public String getSerializedDo(byte[] body) throws IOException {
        return new String(DigitalObject.parse(body).toByteArray());
    }

    public DigitalObject generateDo(String id, String data) {
        DigitalObject digitalObject = new DigitalObject(id, DoType.Json);
        Element element = new Element();
        element.id = "data";
        // getBytes uses the platform default charset, so setData records the byte count as length,
        // e.g. 2 for "é" under UTF-8.
        element.setData(data.getBytes());
        digitalObject.elements.add(element);
        return digitalObject;
    }

    public DigitalObject generateMetadataDo(DublinCore metadata) {
        DigitalObject digitalObject = new DigitalObject(metadata.identifier, DoType.Metadata);
        // getJson must give a JSON object; any other JSON makes getAsJsonObject throw.
        digitalObject.attributes = JsonParser.parseString(metadata.getJson()).getAsJsonObject();
        return digitalObject;
    }
}
