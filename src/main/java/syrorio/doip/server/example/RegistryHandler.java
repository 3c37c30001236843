/*
 * Keeps metadata digital objects in a RocksDB store under ./rocksdb_MetaDO/ and answers keyword
 * searches from an in-memory keyword-to-handle map. Create stores the raw message body under its
 * id and reads the body's entry list into the map. It then writes the whole map back to the store
 * under a fixed key, so the constructor can reload it on the next start. Search looks up a query
 * string in that map and returns the match as JSON. Create and search are synchronized on the one
 * shared handler instance, so map updates and lookups from different channels do not interleave.
 */
package syrorio.doip.server.example;

import syrorio.doip.codec.bean.DOIPServiceInfo;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoOp;
import syrorio.doip.codec.bean.DoResponse;
import syrorio.doip.codec.bean.DoType;
import syrorio.doip.codec.message.DoMessage;
import syrorio.doip.server.DoServerHandler;
import syrorio.doip.server.Op;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

@ChannelHandler.Sharable
public class RegistryHandler extends DoServerHandler {
    static Logger logger = Logger.getLogger(StaticDataHandler.class);
    /**
     * Store key under which the JSON form of the index map is saved, in the same key space as the
     * DO ids.
     */
    final String indexIdentifier = "doIndex";
    final String responseFormat = "86.5000.470/format.SearchResponse";
    Index index;
    RocksDB db;

    static {
        RocksDB.loadLibrary();
    }

    DOIPServiceInfo serviceInfo;

    public RegistryHandler(DOIPServiceInfo serviceInfo) {
        super(serviceInfo);
        this.serviceInfo = serviceInfo;
        // setCreateIfMissing lets the first start create an empty store. A failure to open ends
        // the process with exit code 1.
        Options rockopts = new Options().setCreateIfMissing(true);
        try {
            logger.info("[The actual rocksdb path:] " + new File("./rocksdb_MetaDO/").getAbsolutePath());
            db = RocksDB.open(rockopts, "./rocksdb_MetaDO/");
            byte[] indexBytes = db.get(indexIdentifier.getBytes());
            // A stored index means an earlier run saved keywords; otherwise the map starts empty.
            if (indexBytes != null)
                index = getIndexFromBytes(indexBytes);
            else {
                index = new Index();
            }
        } catch (RocksDBException e) {
            e.printStackTrace();
            System.exit(1);
        }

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
    public synchronized void handleCreate(ChannelHandlerContext ctx, DoMessage msg) {
        try {
            logger.info("handleCreate start : ");
            if (!checkHandlePermission(ctx, msg, "Create"))
                return;

            DigitalObject digitalObject = DigitalObject.parse(msg.body);
            // Only Metadata-typed objects pass; for other types the reply is a plain string with
            // no error status.
            if (digitalObject.type != DoType.Metadata) {
                replyString(ctx, msg, "Create Failed: only meta do can be accepted.");
                return;
            } else {
                logger.info("create DO identifier : " + msg.parameters.id);
                // An existing key for the id rejects the create, so a second create of the same id
                // never overwrites the first.
                if (db.get(msg.parameters.id.getBytes()) != null) {
                    replyString(ctx, msg, "Create Failed: the data of this DO is already existed.");
                    return;
                } else {
                    db.put(msg.parameters.id.getBytes(), msg.body);
                    logger.info("start to add Index");
                    // The body is read twice: once as a DigitalObject for its type, and once as
                    // JSON with total and list fields for the index entries.
                    MetaDOBody metaDOBody = new Gson().fromJson(new String(msg.body), MetaDOBody.class);
                    // Each entry maps its whole keywords string to its handle, and a keywords
                    // value already in the map is overwritten, so the last create wins. Example:
                    // an entry mapping "ocean" to 86.5000.470/do.1, followed later by "ocean" to
                    // do.2, leaves only do.2 under "ocean".
                    for (MetadataEntry me : metaDOBody.list) {
                        index.indexMap.put(me.keywords, me.handle);
                    }
                    // Saving the full map after every create keeps the stored copy in step with
                    // memory.
                    db.put(indexIdentifier.getBytes(), index.toBytes());
                    replyString(ctx, msg, "Create Success");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            replyStringWithStatus(ctx, msg, "Server exception.", DoResponse.UnKnownError);
        }
    }

    @Override
    @Op(op = DoOp.Update)
    public void handleUpdate(ChannelHandlerContext ctx, DoMessage msg) {
    }

    @Override
    @Op(op = DoOp.Delete)
    public void handleDelete(ChannelHandlerContext ctx, DoMessage msg) {
    }

    @Override
    @Op(op = DoOp.Retrieve)
    public void handleRetrieve(ChannelHandlerContext ctx, DoMessage msg) {
    }

    @Override
    @Op(op = DoOp.Search)
    public synchronized void handleSearch(ChannelHandlerContext ctx, DoMessage msg) {
        try {
            logger.info("Search Operation: start.");
            SearchParameter sp = getSPFromBytes(msg.body);
            if (sp.query == null) {
                logger.error("query keywords not found!");
                replyStringWithStatus(ctx, msg, "query keywords not found", DoResponse.Invalid);
                return;
            }
            String key = sp.query;
            // Matching is exact on the whole query string, so at most one result comes back.
            String DOI = index.indexMap.get(key);
            SearchResponse sresp = new SearchResponse();
            // Example: with "ocean" mapped to 86.5000.470/do.1, the query "ocean" replies
            // {"size":1,"results":[{"handle":"86.5000.470/do.1","keywords":"ocean"}]}. An unknown
            // query replies with size 0 and an empty list.
            if (DOI != null)
                sresp.results.add(new MetadataEntry(DOI, key));
            sresp.size = sresp.results.size();
            replyString(ctx, msg, new Gson().toJson(sresp));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean checkHandlePermission(ChannelHandlerContext ctx, DoMessage msg, String operation) {
        return true;
    }

    public Index getIndexFromBytes(byte[] indexBytes) {
        Index i = new Index();
        // The TypeToken carries the generic HashMap<String,String> type that Gson needs, since a
        // class literal alone loses the type arguments.
        i.indexMap = new Gson().fromJson(new String(indexBytes), new TypeToken<HashMap<String, String>>() {
        }.getType());
        return i;
    }

    public SearchParameter getSPFromBytes(byte[] spBytes) {
        return new Gson().fromJson(new String(spBytes), SearchParameter.class);
    }

    private class Index {
        HashMap<String, String> indexMap;

        Index() {
            indexMap = new HashMap<>();
        }

        public byte[] toBytes(){
            return new Gson().toJson(indexMap).getBytes();
        }
    }

    private class SearchParameter {
        String query;
        String pageNum;
        String pageSize;
        String sortFields;
        String type;
    }

    private class SearchResponse {
        int size;
        ArrayList<MetadataEntry> results;

        SearchResponse() {
            results = new ArrayList<>();
        }

        public byte[] toByteArray(){
            return new Gson().toJson(this).getBytes();
        }
    }

    private class MetadataEntry {
        String handle;
        String keywords;

        MetadataEntry(String handle, String keywords) {
            this.handle = handle;
            this.keywords = keywords;
        }
    }

    private class MetaDOBody {
        int total;
        ArrayList<MetadataEntry> list;
    }
}
