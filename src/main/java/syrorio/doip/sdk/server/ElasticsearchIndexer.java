/*
 * Implements Indexer on an Elasticsearch index reached through the high-level REST client. The
 * constructor splits the URL into host, port and scheme, logs the server version and creates the
 * index if it is missing. Every later call reuses the same client, index name and request options.
 * Objects are stored as their Gson JSON under their id and removed by id. Search runs a
 * query-string query and returns one page of stored sources together with the total hit count.
 */
package syrorio.doip.sdk.server;

import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.sdk.common.SearchParameter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.apache.http.HttpHost;
import org.apache.log4j.Logger;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.MainResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class ElasticsearchIndexer implements Indexer {
	Logger logger = Logger.getLogger(ElasticsearchIndexer.class);
	public RestHighLevelClient client;
	public String indexName;
	public RequestOptions requestOptions;
	/**
	 * This one request object is reused by every indexJson call, which overwrites its id, type and
	 * source each time.
	 */
	public IndexRequest request;

	public ElasticsearchIndexer(String indexName, String url) throws URISyntaxException {
		URI uri=new URI(url);
		client = new RestHighLevelClient(RestClient.builder(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme())));
		this.indexName = indexName;
		requestOptions = RequestOptions.DEFAULT;
		request = new IndexRequest(indexName);

		// An IOException from the version check or from index creation is only printed, so the
		// indexer is still built and later calls go to the same server.
		try {
			MainResponse response=client.info(requestOptions);
			String version=response.getVersion().getNumber();
			logger.info("target es version: "+version);
			GetIndexRequest request = new GetIndexRequest(indexName);
			boolean exists = client.indices().exists(request, requestOptions);
			if(!exists)
			{
				initializeIndex();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean indexDigitalObject(DigitalObject doc) throws IOException {
		// The whole object is serialized by Gson and indexed under its own id.
		return indexJson(doc.id, new Gson().toJson(doc));
	}

	@Override
	public boolean indexJson(String handle, String doc) throws IOException{
		request.id(handle);
		request.type("_doc");
		request.source(doc, XContentType.JSON);
		IndexResponse indexResponse = client.index(request, requestOptions);
		// re-indexing an existing document (update) reports UPDATED
		return indexResponse.getResult().equals(DocWriteResponse.Result.CREATED)
				|| indexResponse.getResult().equals(DocWriteResponse.Result.UPDATED);
	}

	/**
	 * search elasticsearch
	 *
	 * @param searchParameter see class "SearchParameter.java" for details
	 * @return json object with the number of hits ("size") and their sources ("results")
	 */
	@Override
	public JsonObject search(SearchParameter searchParameter) throws IOException {
		if (searchParameter == null) {
			searchParameter = SearchParameter.DEFAULT;
		}
		QueryBuilder queryBuilder = QueryBuilders.queryStringQuery(searchParameter.query);
		SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
		// a page size of 0 or less asks for every hit, up to Elasticsearch's result window of 10000
		int pageSize = searchParameter.pageSize > 0 ? searchParameter.pageSize : 10000;
		// Pages count from zero and a negative page number is treated as 0. For example, pageNum 2
		// with pageSize 20 gives from 40 and size 20, which are hits 41 to 60.
		searchSourceBuilder.query(queryBuilder).from(Math.max(searchParameter.pageNum, 0) * pageSize).size(pageSize);
		// trackTotalHits(true) makes the total count exact instead of capped. fetchSource(true)
		// makes each hit carry the _source that is copied into "results".
		searchSourceBuilder.trackTotalHits(true).explain(false).fetchSource(true);
		searchSourceBuilder.storedFields(Arrays.asList("type.raw", "type"));

		SearchRequest request = new SearchRequest(indexName);
		// DFS_QUERY_THEN_FETCH first gathers term statistics from all shards, so relevance scores
		// are comparable across shards.
		request.searchType(SearchType.DFS_QUERY_THEN_FETCH);
		request.source(searchSourceBuilder);

		SearchResponse searchResponse = client.search(request, requestOptions);

		logger.info("search response: " + searchResponse.toString());
		SearchHit[] hits = searchResponse.getInternalResponse().hits().getHits();

		JsonObject searchResults = new JsonObject();
		// "size" is the total number of matches, not the length of this page. For example, 57
		// matches with pageSize 20 give size 57 and 20 results.
		searchResults.addProperty("size", searchResponse.getHits().getTotalHits().value);
		JsonArray content = new JsonArray();
		for (SearchHit hit : hits) {
			logger.info("search res docid:" + hit.getId());
			// Each hit's stored source is parsed back into a JSON object, so the results hold the
			// documents as they were indexed.
			content.add(JsonParser.parseString(hit.getSourceAsString()).getAsJsonObject());
		}
		searchResults.add("results",content);

		return searchResults;
	}

	@Override
	public boolean deleteDigitalObject(String id) {
		DeleteRequest deleteRequest=new DeleteRequest(indexName);
		deleteRequest.id(id);
		deleteRequest.type("_doc");
		try {
			// Success here means only that the call completed without throwing; the response
			// itself is not inspected.
			client.delete(deleteRequest,requestOptions);
			return true;
		} catch (Exception e) {
			logger.error("error on deleting digital object");
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The index is created with the server's default settings and mappings. An unacknowledged
	 * creation is only logged and does not throw.
	 */
	private void initializeIndex() throws IOException {
		logger.info("Initializing Elasticsearch index.");
		CreateIndexRequest request = new CreateIndexRequest(indexName);
		CreateIndexResponse response = client.indices().create(request, requestOptions);

		if (!response.isAcknowledged()) {
			logger.error("Create index response not acknowledged.");
		} else {
			logger.info("Create index response: acknowledged.");
		}
	}
}
