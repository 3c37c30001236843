/*
 * Holds connection settings for a repository and a registry DOIP service, built from a JSON file,
 * a JSON string or built-in defaults. Each of the three factory methods loads the repository's
 * keystore through GlobalConfigUtils.loadKeysFromJKS before returning; the registry's key fields
 * are kept but not loaded here. File input goes from readFile to Gson inside readConfigFile.
 */
package syrorio.doip.sdk.client;

import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

// 客户端的配置文件类，是sdk与客户端接口的内容，用于维护DOIP服务的相关信息
public class Config {
    public Server repository;
    public Server registry;

    /**
     * Non-static inner class, so a new instance needs an enclosing Config, as in tmp.new Server().
     */
    public class Server {
        // DOIP服务url
        public String serverUrl;
        // DOIP服务编码格式
        public String messageFormat;
        // 密钥文件路径
        public String keyFilePath;
        // 密钥文件密码
        public String keyPass;
    }

    // 从配置文件导入客户端配置
    public static Config fromFile(String confPath) throws Exception {
        Config tmp = readConfigFile(confPath);
        // If the JSON has no repository object, Gson leaves tmp.repository null and this line
        // throws NullPointerException.
        GlobalConfigUtils.loadKeysFromJKS(tmp.repository.keyFilePath, tmp.repository.keyPass);
        return tmp;
    }

    // 用Json格式导入客户端配置
    public static Config fromJson(String conf) throws Exception {
        Config tmp = new Gson().fromJson(conf, Config.class);
        GlobalConfigUtils.loadKeysFromJKS(tmp.repository.keyFilePath, tmp.repository.keyPass);
        return tmp;
    }

    // 默认配置
    public static Config getDefaultConfig() throws Exception {
        Config tmp = new Config();
        tmp.repository = tmp.new Server();
        tmp.registry = tmp.new Server();
        tmp.repository.serverUrl = "tls://127.0.0.1:1716";
        tmp.repository.messageFormat = "delimiter";
        tmp.repository.keyFilePath = "default_client.keystore";
        tmp.repository.keyPass = "123456";
        tmp.registry.serverUrl = "tls://127.0.0.1:1717";
        tmp.registry.messageFormat = "delimiter";
        tmp.registry.keyFilePath = "default_client.keystore";
        tmp.registry.keyPass = "123456";
        // Keys are loaded only after both Server objects are filled in, using the repository's
        // keystore path and password.
        GlobalConfigUtils.loadKeysFromJKS(tmp.repository.keyFilePath, tmp.repository.keyPass);
        return tmp;
    }

    // 读取配置文件
    private static Config readConfigFile(String path) {
        try {
            // Errors from reading or parsing are printed and thrown on to the caller.
            String configJson = readFile(path);
            return new Gson().fromJson(configJson, Config.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("cannot read config file " + path, e);
        }
    }

    // 将配置文件中的信息读出来
    private static String readFile(String path) throws Exception {
        File file = new File(path);
        StringBuilder configJson = new StringBuilder();
        // Lines are appended without separators, so a file spread over several lines becomes one
        // JSON string; FileReader uses the platform default charset.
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
