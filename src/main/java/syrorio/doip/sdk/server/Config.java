/*
 * Turns a JSON configuration into a LocalConfig and loads the key store it names through
 * GlobalConfigUtils. Parse reads the file given to the constructor and falls back to
 * getDefaultConfig when readConfigFile returns null. getDefaultConfig builds one TLS listener on
 * the loopback address and loads a fixed key store. fromJson parses a string already in memory.
 * Parse, fromJson and getDefaultConfig each load keys before returning, so callers get settings
 * and keys together.
 */
package syrorio.doip.sdk.server;

import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.bean.DoipMessageFormat;
import syrorio.doip.codec.bean.ListenerInfo;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * this class reads configurations from config file, and store
 * configurations like, key, repos
 *
 */
public class Config {
	/**
	 * Gson fills these fields by matching JSON keys to field names, and any key missing from the
	 * JSON leaves its field null; keyFilePath and keyPass are what loadKeysFromJKS receives.
	 */
	public static class LocalConfig {
		public String type;
		public String ownerID;
		public String repoID;
		public List<ListenerInfo> listeners;
		public String serviceDescription;
		public String serviceName;
		public String keyFilePath;
		public String keyPass;
		public String storage;
	}

	private String confFilePath;
	static Logger logger = Logger.getLogger(Config.class);

	public Config(String confPath)
	{
		confFilePath = confPath;
	}

	/**
	 * this function initializes a LocalConfig
	 *
	 * @return parsed config object
	 */
	public LocalConfig Parse() throws Exception {
		logger.info("use config file: " + confFilePath);
		LocalConfig localConfig = readConfigFile(confFilePath);
		// Null comes back when reading failed for any reason other than bad JSON, such as a
		// missing file, so that case quietly yields the default config. Malformed JSON is rethrown
		// and never reaches this branch.
		if (localConfig != null) {
			GlobalConfigUtils.loadKeysFromJKS(localConfig.keyFilePath, localConfig.keyPass);
			return localConfig;

		} else {
			logger.info("cannot find config file, using default config");
			localConfig = getDefaultConfig();
			return localConfig;
		}
	}

	/**
	 * this function constructs a LocalConfig object from json string
	 *
	 * @param conf json string
	 */
	public static LocalConfig fromJson(String conf) throws Exception {
		// An empty string makes Gson return null, so the next line throws instead of returning a
		// config.
		LocalConfig localConfig = new Gson().fromJson(conf, LocalConfig.class);
		GlobalConfigUtils.loadKeysFromJKS(localConfig.keyFilePath, localConfig.keyPass);
		return localConfig;
	}

	public static LocalConfig getDefaultConfig() throws Exception {
		ListenerInfo listenerInfo = new ListenerInfo("tls://127.0.0.1:" + 1716, "2.0",
				DoipMessageFormat.DELIMITER);
		List<ListenerInfo> listeners = new ArrayList<ListenerInfo>();
		listeners.add(listenerInfo);

		GlobalConfigUtils.loadKeysFromJKS("default.keystore", "123456");
		LocalConfig localConfig = new LocalConfig();
		localConfig.serviceDescription = "test local TCP Repository";
		localConfig.serviceName = "TaaSRepository";
		localConfig.listeners = listeners;
		localConfig.ownerID = "86.5000.470/dou.SUPER";
		localConfig.repoID = null;
		localConfig.type = "repository";
		return localConfig;
	}

	/**
	 * Read a service configuration file
	 *
	 * @param path    configuration file path
	 * @return read local config
	 */
	public LocalConfig readConfigFile(String path) {
		logger.info("[CONFIG] read config from :" + path);
		try {
			String configJson = readFile(path);
			return new Gson().fromJson(configJson, LocalConfig.class);
		} catch (JsonParseException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private String readFile(String path) throws Exception {
		File file = new File(path);
		logger.info("[CONFIG]file absolute path:" + path);
		StringBuilder configJson = new StringBuilder();
		// Lines are appended without separators, which JSON accepts because line breaks only
		// separate tokens.
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line = br.readLine();

		while (line != null) {
			configJson.append(line);
			line = br.readLine();
		}
		br.close();
		return configJson.toString();
	}

}
