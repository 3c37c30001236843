/*
 * Starts a DOIP repository. It loads config.json or falls back to a built-in TCP setup, registers
 * the repository's handle record with the LHS, writes the config back, then serves with a
 * StaticDataHandler. When a config is loaded, its stored key pair and LHS address replace the
 * global defaults before the handle service is customized with them. Registration happens before
 * the config is written, so an identifier assigned by the LHS ends up in the saved file and a
 * later start takes the reregister path.
 */
package syrorio.doip.server.example;

import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.IRPUtils.ServiceHandleRecord;
import syrorio.doip.codec.bean.DOIPServiceInfo;
import syrorio.doip.codec.bean.DoipMessageFormat;
import syrorio.doip.codec.bean.ListenerInfo;
import syrorio.doip.codec.cert.CertUtils;
import syrorio.doip.server.Repositories.DoipServer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RepositoryMain {
    static Logger logger = Logger.getLogger(RepositoryMain.class);
    final static String configFilePath = "config.json";

    public static void main(String[] args) throws Exception {
        GlobalConfigUtils.InitializeForTest();
        LocalConfig localConfig = readConfigFile(configFilePath);
        DOIPServiceInfo info;
        // A missing or unreadable file makes readConfigFile return null, and empty content also
        // gives null from Gson, so both cases fall back to the static setup.
        if (localConfig == null || localConfig.listeners == null || localConfig.listeners.equals("")) {
            logger.info("cannot find config file, using static config");
            // Default listener: TCP on local port 1717 using the packet message format.
            ListenerInfo listenerInfo = new ListenerInfo("tcp://127.0.0.1:1717", "2.1", DoipMessageFormat.PACKET);
            List<ListenerInfo> listeners = new ArrayList<>();
            listeners.add(listenerInfo);
            info = new DOIPServiceInfo(null, "86.5000.470/dou.SUPER", "repository", listeners);
            localConfig = new LocalConfig();

            info.serviceDescription = "test local TCP Repository";
            localConfig.serviceDescription = "test local TCP Repository";
            info.serviceName = "TaaSRepository";
            localConfig.serviceName = "TaaSRepository";
            // Listeners are kept as a JSON string inside the config JSON, and are read back with a
            // TypeToken in the other branch.
            localConfig.listeners = new Gson().toJson(info.listenerInfos);

            localConfig.ownerHandle = info.owner;
            localConfig.repoID = info.id;
            localConfig.type = info.repoType;
            localConfig.LHSProxyAddress = GlobalConfigUtils.LHS_Address;
            // The global key pair is saved in encoded form so that the next start loads the same
            // keys.
            localConfig.publicKey = CertUtils.encodeKey(GlobalConfigUtils.localKeyPair.getPublic());
            localConfig.privateKey = CertUtils.encodeKey(GlobalConfigUtils.localKeyPair.getPrivate());
        } else {
            KeyPair localKeyPair = loadKeyPair(localConfig);
            // A key pair that fails to decode leaves the global key pair unchanged.
            if (localKeyPair != null) {
                GlobalConfigUtils.localKeyPair = localKeyPair;
            }
            if (localConfig.LHSProxyAddress != null) {
                GlobalConfigUtils.LHS_Address = localConfig.LHSProxyAddress;
            }
            info = new DOIPServiceInfo(localConfig.repoID, localConfig.ownerHandle, localConfig.type, new Gson().fromJson(localConfig.listeners, new TypeToken<List<ListenerInfo>>() {
            }.getType()));
            info.serviceName = localConfig.serviceName;
            info.serviceDescription = localConfig.serviceDescription;

            GlobalConfigUtils.CustomizeHandleService(GlobalConfigUtils.localKeyPair, info.owner, GlobalConfigUtils.LHS_Address);
        }

        ServiceHandleRecord repoHR = info.toServiceHandleRecord();

        // An empty identifier means the LHS has not yet assigned one. The identifier in the
        // response then becomes both the service id and the stored repoID.
        if (repoHR.identifier == null || repoHR.identifier.equals("")) {
            String LHSResp = GlobalConfigUtils.hrRegister.register(repoHR);
            logger.info("[HandleService] response from LHS: " + LHSResp);
            LHSResponse resp = new Gson().fromJson(LHSResp, LHSResponse.class);
            localConfig.repoID = info.id = resp.identifier;
        } else {
            String LHSResp = GlobalConfigUtils.hrRegister.reregister(repoHR);
            logger.info("[HandleService] response from LHS: " + LHSResp);
        }
        // A failure to write the config is only printed, and the server still starts.
        try {
            FileWriter fw = new FileWriter(configFilePath);
            fw.write(new Gson().toJson(localConfig));
            fw.flush();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        DoipServer server = new DoipServer(info);
        server.setServerHandler(new StaticDataHandler(info)).start();
    }

    /**
     * Returns null instead of throwing when the file is missing or the JSON does not parse.
     */
    public static LocalConfig readConfigFile(String path) {
        logger.info("[CONFIG] read config from :" + path);
        try {
            String configJson = readFile(path);
            return new Gson().fromJson(configJson, LocalConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both keys are decoded with the algorithm in GlobalConfigUtils.keysAlg, and any decoding
     * failure returns null.
     */
    public static KeyPair loadKeyPair(LocalConfig config) {
        try {
            PublicKey pk = CertUtils.decodePublicKey(config.publicKey, GlobalConfigUtils.keysAlg);
            PrivateKey sk = CertUtils.decodePrivateKey(config.privateKey, GlobalConfigUtils.keysAlg);
            return new KeyPair(pk, sk);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String readFile(String path) throws Exception {
        File file = new File(path);
        System.out.println("[CONFIG]file absolute path" + file.getAbsolutePath());
        StringBuilder configJson = new StringBuilder();
        String line;
        BufferedReader br = new BufferedReader(new FileReader(file));
        // Lines are joined with no separator; JSON needs no whitespace between tokens, so a config
        // spread over several lines still parses.
        while ((line = br.readLine()) != null) {
            configJson.append(line);
        }
        br.close();
        return configJson.toString();
    }

    public static class LocalConfig {
        public String LHSProxyAddress;
        public String type;
        public String ownerHandle;
        public String publicKey;
        public String privateKey;
        public String repoID;
        public String listeners;
        public String serviceDescription;
        public String serviceName;
    }

    /**
     * Only identifier is read from the LHS reply.
     */
    public static class LHSResponse {
        String identifier;
        String response;
        String status;

        public String getIdentifier() {
            return identifier;
        }
    }
}
