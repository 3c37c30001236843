/*
 * Serves DOIP requests for a registry of metadata digital objects. Each object's raw message body
 * is kept in Storage, keyed by the bytes of its id, and a searchable copy is kept in the Indexer.
 * Each handler is bound to one operation through @Op and replies on the given channel context.
 * Create and update write storage first and the index second, delete removes from both, retrieve
 * reads only storage, and search reads only the index. An exception inside a handler is printed
 * and answered with UnKnownError rather than propagated.
 */
package syrorio.doip.sdk.server;

import syrorio.doip.codec.bean.DOIPServiceInfo;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoOp;
import syrorio.doip.codec.bean.DoResponse;
import syrorio.doip.codec.bean.DoType;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.sdk.common.SearchParameter;
import syrorio.doip.server.DoServerHandler;
import syrorio.doip.server.Op;
import syrorio.doip.server.Storage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import org.apache.log4j.Logger;

@ChannelHandler.Sharable
public class RegistryHandler extends DoServerHandler {
    static Logger logger = Logger.getLogger(RegistryHandler.class);
    final String indexIdentifier = "doIndex";
    final String responseFormat = "86.5000.470/format.SearchResponse";
    Indexer indexer;
    Storage db;
    DOIPServiceInfo serviceInfo;

    public RegistryHandler(DOIPServiceInfo serviceInfo, Storage storage, Indexer indexer)
    {
        super(serviceInfo);
        this.serviceInfo = serviceInfo;
        this.db = storage;
        this.indexer = indexer;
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

    @Op(op = DoOp.Create)
    @Override
    public void handleCreate(ChannelHandlerContext ctx, DoMessage msg) {
        try {
            logger.info("handleCreate start : ");
            DigitalObject digitalObject = DigitalObject.parse(msg.body);
            // The type check comes before any storage access, so a rejected object leaves nothing
            // stored or indexed.
            if (digitalObject.type != DoType.Metadata) {
                replyString(ctx, msg, "Create Failed: only meta do can be accepted.");
                return;
            }
            logger.info("create DO identifier : " + msg.parameters.id);

            // Duplicates are detected by a storage lookup alone; the index is not consulted.
            if (this.db.get(digitalObject.id.getBytes()) != null) {
                replyStringWithStatus(ctx, msg,"Create Failed: the data of this DO is already existed.",DoResponse.DoAlreadyExist);
                return;
            }
            // The raw body is stored rather than a re-serialized object, so retrieve returns
            // exactly what the client sent. If indexing then fails, the object stays stored, and a
            // repeated create is refused as existing while an update passes the existence check,
            // as the failure reply suggests.
            this.db.put(digitalObject.id.getBytes(), msg.body);
            logger.info("start to add Index");
            if(this.indexer.indexDigitalObject(digitalObject)) {
                this.replyDO(ctx, msg, digitalObject);
            }
            else
            {
                this.replyString(ctx, msg,"create failed: fail to index, consider update this do later");
            }
        } catch (Exception e) {
            e.printStackTrace();
            replyStringWithStatus(ctx, msg, "Server exception.", DoResponse.UnKnownError);
        }
    }

    @Op(op = DoOp.Update)
    @Override
    public void handleUpdate(ChannelHandlerContext ctx, DoMessage msg) {
        try {
            logger.info("handleUpdate start : ");
            DigitalObject digitalObject = DigitalObject.parse(msg.body);
            // Checks run in this order: required fields, matching ids, metadata type, then
            // existence. Only a request that passes all four writes anything.
            if (digitalObject.attributes == null || digitalObject.id == null || digitalObject.type == null) {
                replyString(ctx, msg,"Update Failed: key elements of create operation missed.");
                return;
            }
            // Requiring the target id to equal the body's id means the key written below is the
            // same key that was checked for existence.
            if (!msg.parameters.id.equals(digitalObject.id)) {
                replyString(ctx, msg,"Update Failed: the identifiers are different.");
                return;
            }
            if (digitalObject.type != DoType.Metadata) {
                replyString(ctx, msg,"Update Failed: only meta do can be accepted.");
                return;
            }
            if (this.db.get(digitalObject.id.getBytes()) == null) {
                replyString(ctx, msg,"Update Failed: the data of this DO: " + digitalObject.id + " is not existed.");
                return;
            }
            this.db.put(msg.parameters.id.getBytes(), msg.body);
            logger.info("start to add Index");
            if(this.indexer.indexDigitalObject(digitalObject)) {
                this.replyDO(ctx, msg, digitalObject);
            }
            else
            {
                this.replyString(ctx, msg,"update failed: fail to update index, consider update this do later");
            }
        } catch (Exception e) {
            e.printStackTrace();
            replyStringWithStatus(ctx, msg, "Server exception.", DoResponse.UnKnownError);
        }
    }

    @Op(op = DoOp.Delete)
    @Override
    public void handleDelete(ChannelHandlerContext ctx, DoMessage msg) {
        try {
            logger.info("handleDelete start : ");

                // Existence is decided by storage. Storage is deleted before the index, so if
                // index deletion fails the object is already gone from storage and the reply
                // carries UnKnownError with a message saying so.
                if (this.db.get(msg.parameters.id.getBytes()) != null) {
                    this.db.delete(msg.parameters.id.getBytes());
                    if (this.indexer.deleteDigitalObject(msg.parameters.id))
                        this.replyString(ctx, msg,msg.parameters.id+" deleted");
                    else
                        this.replyStringWithStatus(ctx, msg, msg.parameters.id + " deleted, but not from the index", DoResponse.UnKnownError);
                } else {
                    this.replyString(ctx, msg,msg.parameters.id+" does not exist");
                }

        } catch (Exception e) {
            e.printStackTrace();
            replyStringWithStatus(ctx, msg, "Server exception.", DoResponse.UnKnownError);
        }
    }

    @Op(op = DoOp.Retrieve)
    @Override
    public void handleRetrieve(ChannelHandlerContext ctx, DoMessage msg) {
        try {
            logger.info("handleRetrieve start : ");
            // A missing id and an unknown id both get the same "not exists" reply.
            if (msg.parameters.id != null) {
                byte[] ret = db.get(msg.parameters.id.getBytes());
                if (ret != null) {
                    // The stored bytes are the original create or update body, parsed again into a
                    // DigitalObject for the reply.
                    replyDO(ctx, msg, DigitalObject.parse(ret));
                } else {
                    replyString(ctx, msg,"not exists");
                }
            } else {
                replyString(ctx, msg,"not exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
            replyStringWithStatus(ctx, msg, "Server exception.", DoResponse.UnKnownError);
        }
    }

    @Op(op = DoOp.Search)
    @Override
    public void handleSearch(ChannelHandlerContext ctx, DoMessage msg) {
        try {
            logger.info("Search Operation: start.");
            SearchParameter searchParameter = getSearchParameter(msg);
            // Only the query is mandatory; every other search field has a default from
            // getSearchParameter.
            if (searchParameter == null || searchParameter.query == null) {
                logger.error("query keywords not found!");
                replyStringWithStatus(ctx, msg, "query keywords not found", DoResponse.Invalid);
                return;
            }


            JsonObject searchResult = this.indexer.search(searchParameter);

            logger.info("after serialize: " + new Gson().toJson(searchResult));
            // The reply is the indexer's JSON as a string; with the Elasticsearch indexer it holds
            // "size" and "results".
            replyString(ctx, msg,new Gson().toJson(searchResult));
        } catch (Exception e) {
            e.printStackTrace();
            replyStringWithStatus(ctx, msg, "Server exception.", DoResponse.UnKnownError);
        }
    }

    /**
     * Returns null only when the request has no attributes. A missing field is logged and keeps
     * its default: pageNum 0, pageSize -1 (which the Elasticsearch indexer widens to 10000), and
     * null for query, sortFields and type. A non-numeric pageNum or pageSize makes getAsInt throw,
     * and handleSearch answers that with UnKnownError.
     */
    public SearchParameter getSearchParameter(DoMessage msg) {
        String query = null;
        int pageNum = 0;
        int pageSize = -1;
        String sortFields = null;
        String type = null;
        if (msg.parameters.attributes == null) {
            logger.error("no attributes found");
            return null;
        }

        if (msg.parameters.attributes.has("query")) {
            query = msg.parameters.attributes.get("query").getAsString();
        } else {
            logger.warn("search parameter: no query field");
        }

        if (msg.parameters.attributes.has("pageNum")) {
            pageNum = msg.parameters.attributes.get("pageNum").getAsInt();
        } else {
            logger.warn("search parameter: no pageNum field");
        }

        if (msg.parameters.attributes.has("pageSize")) {
            pageSize = msg.parameters.attributes.get("pageSize").getAsInt();
        } else {
            logger.warn("search parameter: no pageSize field");
        }

        if (msg.parameters.attributes.has("sortFields")) {
            sortFields = msg.parameters.attributes.get("sortFields").getAsString();
        } else {
            logger.warn("search parameter: no sortFields field");
        }

        if (msg.parameters.attributes.has("type")) {
            type = msg.parameters.attributes.get("type").getAsString();
        } else {
            logger.warn("search parameter: no type field");
        }
        return new SearchParameter(query, pageNum, pageSize, sortFields, type);
    }
}
