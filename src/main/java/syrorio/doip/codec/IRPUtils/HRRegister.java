/*
 * Registers, updates and removes handle records on a handle service over HTTP, and resolves
 * identifiers back into typed records. A write call turns the record into a string map and adds an
 * action and the client identifier. It signs the concatenated values when a key pair is set, then
 * posts the form through UserRegister.sendPost to the record's sub-path. A resolve call checks the
 * identifier type, does a GET on the resolve endpoint and parses the JSON with Gson.
 */
package syrorio.doip.codec.IRPUtils;

import syrorio.doip.codec.cert.CertUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

public class HRRegister {
	// handle register
	KeyPair clientKeyPair;
	String LHSUrl;
	static Logger logger = Logger.getLogger(HRRegister.class);
	String ClientID;
	public HRRegister(KeyPair kp, String clientID,
					  String LHSUrl) {
		this.clientKeyPair = kp;
		this.ClientID = clientID;
		this.LHSUrl = LHSUrl;
	}

	public static HRRegister getStaticRegister() {
		return GlobalConfigUtils.getHrRegister();
	}

	public String unregisterHR(HandleRecord hr) {
		// Keeps the identifier, set from getId, whereas register strips it from the request.
		Map<String, String> map = hr.toRegisterMap();
		map.put("identifier", hr.getId());
		map.put("action", "unregister");
		return signAndSend(hr, map);
	}

	public String register(HandleRecord hr) {
		Map<String, String> map = hr.toRegisterMap();
		// The register request carries no identifier, and the caller gets the response text back
		// as is.
		map.remove("identifier");
		map.put("action", "register");
		return signAndSend(hr, map);
	}

	public String reregister(HandleRecord hr) {
		Map<String, String> map = hr.toRegisterMap();
		map.put("action", "reregister");
		return signAndSend(hr, map);
	}

	public String forceRigister(HandleRecord hr) {
		Map<String, String> map = hr.toRegisterMap();
		map.put("action", "forceRegister");
		return signAndSend(hr, map);
	}

	private String signAndSend(HandleRecord hr, Map<String, String> map) {
		// The client identifier joins the map before the signed string is built, so the signature
		// covers it.
		map.put("dou", ClientID);
		String reqMapStr = MapToString(map);
		if (clientKeyPair != null) {
			try {
				// A signing failure is only printed, and the request then goes out without a
				// signature field.
				byte[] signature = CertUtils.Sign(reqMapStr.getBytes(), clientKeyPair.getPrivate());
				map.put("signature", new String(signature));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return UserRegister.sendPost(map, this.LHSUrl + hr.getSubUrl());

	}

	// handle Resolve;
	// return null when dohandlerecord has error.
	public DoHandleRecord resolveDo(String id) {
		if (!UserRegister.getIdentifierType(id).equals("do") && !UserRegister.getIdentifierType(id).equals("DO")) {
			logger.error("not a do identifier");
			return null;
		}
		// An HTTP error status yields null here, Gson parses a null string to null, and so the
		// method returns null.
		String result = resolveFromLHS(id);
		DoHandleRecord rr = new Gson().fromJson(result, DoHandleRecord.class);
		// A record without an owner is treated as not found.
		if (rr == null || rr.owner == null)
			return null;
		else
			return rr;
	}

	// return null when doUserHR has error;
	public DoUserHandleRecord resolveDou(String id) {
		if (!UserRegister.getIdentifierType(id).equals("dou") && !UserRegister.getIdentifierType(id).equals("DOU")) {
			logger.error("not a do user identifier");
			return null;
		}
		String result = resolveFromLHS(id);
		DoUserHandleRecord rr = new Gson().fromJson(result, DoUserHandleRecord.class);
		// A user record without a public key is treated as not found.
		if (rr == null || rr.pubkey == null)
			return null;
		else
			return rr;
	}

	public ServiceHandleRecord resolveDOIPService(String id) {
		if (!UserRegister.getIdentifierType(id).equals("doip") && !UserRegister.getIdentifierType(id).equals("DOIP")) {
			logger.error("not a doip service identifier");
			return null;
		}
		String result = resolveFromLHS(id);
		ServiceHandleRecord rr = new Gson().fromJson(result, ServiceHandleRecord.class);

		return rr;
	}

	// 猜id的类型，根据前缀前缀获取相应的类型
	public HandleRecord resolve(String id) {
		// Both lower and upper case type prefixes are accepted. Any other prefix, including an
		// empty type, gives null.
		switch (UserRegister.getIdentifierType(id)) {
		case "do":
		case "DO":
			// DO
			return this.resolveDo(id);
		case "dou":
		case "DOU":
			// DOU
			return this.resolveDou(id);
		case "doip":
		case "DOIP":
			return this.resolveDOIPService(id);
		default:
			return null;
		}

	}

	private String resolveFromLHS(String id) {
		String result = null;
		HttpResponse response = null;
		CloseableHttpClient httpClient = null;
		try {
			String resolveUrl = LHSUrl + "resolve?identifier=" + URLEncoder.encode(id, "UTF-8");
			HttpGet httpGet = new HttpGet(resolveUrl);

			// 获得一个httpclient对象
			httpClient = HttpClients.createDefault();

			// 执行get请求并返回结果
			response = httpClient.execute(httpGet);
			InputStream in = response.getEntity().getContent();
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
			StringBuilder strber = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				strber.append(line + '\n');
			}
			br.close();
			in.close();

			result = strber.toString();

			// The body is read before the status is checked, and any status other than 200
			// discards it.
			if (response.getStatusLine().getStatusCode() != 200) {
				// 请求失败
				result = null;
			}

		} catch (Exception e) {
			System.out.println("请求异常");
			// Network or encoding failures come out as unchecked exceptions rather than as a null
			// result.
			throw new RuntimeException(e);
		}

		System.out.println("result from Proxy: " + result);
		return result;
	}

	/**
	 * Builds the signed string from the values in ascending key order, joined with no separator
	 * and skipping null values. For {action: register, dou: A, owner: B} the result is registerAB.
	 * Removing signature from the key set also removes that entry from reqMap itself.
	 */
	public String MapToString(Map<String, String> reqMap) {
		Set<String> keySet = reqMap.keySet();
		keySet.remove("signature");

		Set<String> sortSet = new TreeSet<String>();
		sortSet.addAll(keySet);

		String mapString = "";
		for (String key : sortSet) {
			if (reqMap.get(key) != null)
				mapString += reqMap.get(key);
		}
		return mapString;
	}
}
