/*
 * Serves create, retrieve, update and delete of digital objects over a key-value Storage, keyed by
 * the bytes of each DO id. One instance is shared by all channels, and the first constructor opens
 * a RocksDB store under ./rocksdb/. Create stores the serialized object, update stores the request
 * body as sent, and delete removes the key. Retrieve parses the stored bytes and shapes the reply
 * by the request's element attributes. These four handlers call checkHandlePermission first and
 * reply with an UnKnownError status when an exception escapes.
 */
package syrorio.doip.server.example;

import syrorio.doip.codec.bean.DOIPServiceInfo;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoOp;
import syrorio.doip.codec.bean.DoResponse;
import syrorio.doip.codec.bean.DoType;
import syrorio.doip.codec.bean.Element;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.server.DoServerHandler;
import syrorio.doip.server.Op;
import syrorio.doip.server.Storage;
import syrorio.doip.sdk.server.RepositoryRocksDBStore;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.io.File;

import org.apache.log4j.Logger;
import org.rocksdb.RocksDBException;

@ChannelHandler.Sharable
public class StaticDataHandler extends DoServerHandler {
    static Logger logger = Logger.getLogger(StaticDataHandler.class);
    /**
     * Set by the second constructor, or to a RocksDB store opened by the first.
     */
    Storage db;

    public StaticDataHandler(DOIPServiceInfo serviceInfo) {
        super(serviceInfo);
        try {
            logger.info("[The actual rocksdb path:] " + new File("./rocksdb").getAbsolutePath());
            // A failure to open the store ends the process with exit code 1.
            db = new RepositoryRocksDBStore("./rocksdb/");
        } catch (RocksDBException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public StaticDataHandler(DOIPServiceInfo serviceInfo, Storage storage) {
        super(serviceInfo);
        db = storage;
    }

    @Override
    @Op(op = DoOp.Hello)
    public void handleHello(ChannelHandlerContext ctx, DoMessage msg) {
        logger.info("hello operation start ");
        replyDOIPServiceInfo(ctx, msg);
    }

    @Override
    @Op(op = DoOp.ListOps)
    public void handleListOps(ChannelHandlerContext ctx, DoMessage msg) {
        logger.info("list operation start ");
        replyAllOperations(ctx, msg);
    }

    @Override
    @Op(op = DoOp.Create)
    public void handleCreate(ChannelHandlerContext ctx, DoMessage msg) {
        try {
            logger.info("handleCreate start : ");
            if (!checkHandlePermission(ctx, msg, "Create"))
                return;
            // Create takes the DO id from the parsed body; update and delete take it from the
            // request parameters.
            DigitalObject inDO = DigitalObject.parse(msg.body);
            byte[] ret = db.get(inDO.id.getBytes());

            // An existing record gives DoAlreadyExist and is left untouched.
            if (ret != null) {
                replyStringWithStatus(ctx, msg, "Create Failed: the data of this DO is already existed.", DoResponse.DoAlreadyExist);
                return;
            } else {
                logger.debug("Message body length: " + msg.body.length);
                logger.info("create DO identifier : " + inDO.id);
                // The full object, element data included, is stored before the data is cleared
                // below; reversing the order would save elements with no data.
                db.put(inDO.id.getBytes(), inDO.toByteArray());
                // Clearing the data on the in-memory copy makes the reply echo the object's
                // structure without its element payloads.
                if (inDO.elements != null)
                    for (Element e : inDO.elements) {
                        e.setData(null);
                    }
                replyDO(ctx, msg, inDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
            replyStringWithStatus(ctx, msg, "Server exception.", DoResponse.UnKnownError);
        }
    }

    @Override
    @Op(op = DoOp.Update)
    public void handleUpdate(ChannelHandlerContext ctx, DoMessage msg) {

        logger.info("handleUpdate start : ");
        if (!checkHandlePermission(ctx, msg, "Update"))
            return;
        try {
            DigitalObject req = DigitalObject.parse(msg.body);

            if (req.id == null) {
                replyStringWithStatus(ctx, msg, "Update Failed: DO ID not found.", DoResponse.Invalid);
                return;
            }

            // The body id must match the id in the request parameters, or the reply is Invalid. A
            // null parameter id throws here and ends in UnKnownError.
            if (!msg.parameters.id.equals(req.id)) {
                replyStringWithStatus(ctx, msg, "Update Failed: the identifiers are different.", DoResponse.Invalid);
                return;
            }
            if (db.get(msg.parameters.id.getBytes()) == null) {
                replyStringWithStatus(ctx, msg, "Update Failed: DO is not existed.", DoResponse.DoNotFound);
                return;
            } else {
                // The raw request body is stored as it came, not re-serialized from the parsed
                // object, so an update replaces the whole record.
                db.put(msg.parameters.id.getBytes(), msg.body);
            }
            replyString(ctx, msg, "Update Success");
        } catch (Exception e) {
            replyStringWithStatus(ctx, msg, "Server exception.", DoResponse.UnKnownError);
        }
    }

    @Override
    @Op(op = DoOp.Delete)
    public void handleDelete(ChannelHandlerContext ctx, DoMessage msg) {

        logger.info("handleDelete start : ");
        try {
            if (!checkHandlePermission(ctx, msg, "Delete"))
                return;
            // Deleting an absent id gives DoNotFound rather than a success reply.
            if (db.get(msg.parameters.id.getBytes()) != null) {
                logger.info(msg.parameters.id + " Permission checked");
                db.delete(msg.parameters.id.getBytes());
                replyString(ctx, msg, msg.parameters.id + " deleted");
            } else {
                replyStringWithStatus(ctx, msg, msg.parameters.id + " does not exist", DoResponse.DoNotFound);
            }
        } catch (Exception e) {
            replyStringWithStatus(ctx, msg, "Server exception.", DoResponse.UnKnownError);
        }
    }

    /**
     * Returns true for every operation, so no handler here rejects a request on permission.
     */
    boolean checkHandlePermission(ChannelHandlerContext ctx, DoMessage msg, String operation) {
        return true;
    }

    @Override
    @Op(op = DoOp.Retrieve)
    public void handleRetrieve(ChannelHandlerContext ctx, DoMessage msg) {
        logger.info("handleRetrieve start : ");
        try {
            if (!checkHandlePermission(ctx, msg, "Retrieve")) {
                // intercept request
                replyStringWithStatus(ctx, msg, "unAuthorized", DoResponse.UnAuth_Op);
                return;
            }
            logger.info("User permisson checked !");
            logger.debug("message header: " + new String(msg.parameters.toByteArray()));
            // A missing id is answered with the UnAuth_Op status and the text "not exists".
            if (msg.parameters.id == null) {
                replyStringWithStatus(ctx, msg, "not exists", DoResponse.UnAuth_Op);
                return;
            }
            byte[] ret = db.get(msg.parameters.id.getBytes());
            if (ret != null) {

                DigitalObject retDO = DigitalObject.parse(ret);
                // Three reply modes follow. An "element" attribute returns only that element's
                // data as a string. Without "includeElementData", the object is returned with all
                // element data removed. With it, a DOList has each element's data filled in from
                // the store.
                if (msg.parameters.attributes != null && msg.parameters.attributes.has("element")) { // return element data;
                    if (retDO.elements != null)
                        for (Element e : retDO.elements) {
                            // Matching is on element id, and the first match wins; a matched
                            // element with no data replies with an empty string. An element with a
                            // null id throws here and ends in UnKnownError.
                            if (e.id.equals(msg.parameters.attributes.get("element").getAsString())) {
                                replyString(ctx, msg, e.getData() == null ? "" : new String(e.getData()));
                                return;
                            }
                        }
                    // Also reached when the object has no elements at all.
                    replyStringWithStatus(ctx, msg, "element not found: " + msg.parameters.attributes.get("element").getAsString(), DoResponse.DoNotFound);
                    return;
                } else if (msg.parameters.attributes == null || !msg.parameters.attributes.has("includeElementData")) {
                    logger.debug("clean element data");
                    if (retDO.elements != null)
                        for (Element e : retDO.elements) {
                            e.setData(null);
                        }
                } else {
                    // Example: in a DOList whose elements have ids "a" and "b", element a gets the
                    // record stored under "a" as its data and b gets the record under "b". An id
                    // with no record gets null data. For other types the stored element data is
                    // returned as it is.
                    if (retDO.type == DoType.DOList && retDO.elements != null) {
                        logger.debug("retrieve element data");
                        for (int i = 0; i < retDO.elements.size(); i++) {
                            ret = db.get(retDO.elements.get(i).id.getBytes());
                            retDO.elements.get(i).setData(ret);
                        }
                    }
                }
                replyDO(ctx, msg, retDO);
            } else {
                replyStringWithStatus(ctx, msg, "not exists", DoResponse.DoNotFound);
            }
        } catch (Exception e) {
            e.printStackTrace();
            replyStringWithStatus(ctx, msg, "Server exception.", DoResponse.UnKnownError);
        }
    }
}
