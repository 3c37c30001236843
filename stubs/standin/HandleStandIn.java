/*
 * Stand-in for a Handle System server, the one that IRPProxyCNRI and HandleOperator reach through
 * hdllib. It speaks the handle protocol over TCP on 127.0.0.1, reading requests and writing
 * responses with hdllib's own Encoder, and keeps handles in memory: resolution (with type and
 * index filters), create, add, modify and remove values, delete, list handles under a prefix and
 * list prefixes. Requests are not authenticated.
 * The client library is pointed at it by -Dnet.handle.configDir=stubs/handle-config, whose
 * local_info.json maps the prefix 20.500.12750 to 127.0.0.1:2641.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.HandleStandIn [-Dexec.args=PORT]
 */
package standin;

import net.handle.hdllib.AbstractMessage;
import net.handle.hdllib.AbstractRequest;
import net.handle.hdllib.AbstractResponse;
import net.handle.hdllib.AddValueRequest;
import net.handle.hdllib.Common;
import net.handle.hdllib.CreateHandleRequest;
import net.handle.hdllib.CreateHandleResponse;
import net.handle.hdllib.Encoder;
import net.handle.hdllib.ErrorResponse;
import net.handle.hdllib.GenericResponse;
import net.handle.hdllib.HandleValue;
import net.handle.hdllib.ListHandlesRequest;
import net.handle.hdllib.ListHandlesResponse;
import net.handle.hdllib.ListNAsRequest;
import net.handle.hdllib.ListNAsResponse;
import net.handle.hdllib.MessageEnvelope;
import net.handle.hdllib.ModifyValueRequest;
import net.handle.hdllib.RemoveValueRequest;
import net.handle.hdllib.ResolutionRequest;
import net.handle.hdllib.ResolutionResponse;
import net.handle.hdllib.Util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class HandleStandIn {
    final Map<String, TreeMap<Integer, HandleValue>> handles = new ConcurrentHashMap<>();
    ServerSocket server;

    public static HandleStandIn start(int port) throws IOException {
        HandleStandIn hs = new HandleStandIn();
        hs.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!hs.server.isClosed()) {
                try {
                    Socket socket = hs.server.accept();
                    new Thread(() -> hs.serve(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.start();
        return hs;
    }

    public void stop() throws IOException {
        server.close();
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] envelopeBytes = new byte[Common.MESSAGE_ENVELOPE_SIZE];
            while (true) {
                in.readFully(envelopeBytes);
                MessageEnvelope envelope = new MessageEnvelope();
                Encoder.decodeEnvelope(envelopeBytes, envelope);
                byte[] message = new byte[envelope.messageLength];
                in.readFully(message);
                AbstractRequest request = (AbstractRequest) Encoder.decodeMessage(message, 0, envelope);
                // Responses are never signed here, even when a request asks for a certified reply,
                // unlike a real handle server, which signs such responses.
                byte[] response = Encoder.encodeMessage(answer(request));
                envelope.messageLength = response.length;
                envelope.truncated = false;
                Encoder.encodeEnvelope(envelope, envelopeBytes);
                out.write(envelopeBytes);
                out.write(response);
                out.flush();
            }
        } catch (Exception e) {
            // connection closed
        }
    }

    static String prefixOf(String name) {
        name = name.startsWith("0.NA/") ? name.substring(5) : name;
        return name.contains("/") ? name.substring(0, name.indexOf('/')) : name;
    }

    synchronized AbstractResponse answer(AbstractRequest req) throws Exception {
        String handle = Util.decodeString(req.handle);
        TreeMap<Integer, HandleValue> values = handles.get(handle);
        switch (req.opCode) {
            case AbstractMessage.OC_RESOLUTION: {
                if (values == null)
                    return new ErrorResponse(req, AbstractMessage.RC_HANDLE_NOT_FOUND, null);
                ResolutionRequest r = (ResolutionRequest) req;
                List<HandleValue> found = new ArrayList<>();
                for (HandleValue v : values.values()) {
                    boolean typeOk = r.requestedTypes == null || r.requestedTypes.length == 0;
                    for (int i = 0; !typeOk && i < r.requestedTypes.length; i++)
                        typeOk = v.getTypeAsString().equals(Util.decodeString(r.requestedTypes[i]));
                    boolean indexOk = r.requestedIndexes == null || r.requestedIndexes.length == 0;
                    for (int i = 0; !indexOk && i < r.requestedIndexes.length; i++)
                        indexOk = v.getIndex() == r.requestedIndexes[i];
                    if (typeOk && indexOk)
                        found.add(v);
                }
                if (found.isEmpty())
                    return new ErrorResponse(req, AbstractMessage.RC_VALUES_NOT_FOUND, null);
                return new ResolutionResponse(req, req.handle, found.toArray(new HandleValue[0]));
            }
            case AbstractMessage.OC_CREATE_HANDLE: {
                if (values != null && !req.overwriteWhenExists)
                    return new ErrorResponse(req, AbstractMessage.RC_HANDLE_ALREADY_EXISTS, null);
                TreeMap<Integer, HandleValue> created = new TreeMap<>();
                for (HandleValue v : ((CreateHandleRequest) req).values)
                    created.put(v.getIndex(), v);
                handles.put(handle, created);
                return new CreateHandleResponse(req, req.handle);
            }
            case AbstractMessage.OC_DELETE_HANDLE:
                if (handles.remove(handle) == null)
                    return new ErrorResponse(req, AbstractMessage.RC_HANDLE_NOT_FOUND, null);
                return new GenericResponse(req, AbstractMessage.RC_SUCCESS);
            case AbstractMessage.OC_LIST_HANDLES: {
                List<byte[]> list = new ArrayList<>();
                for (String h : new TreeSet<>(handles.keySet()))
                    if (prefixOf(h).equals(prefixOf(handle)))
                        list.add(Util.encodeString(h));
                return new ListHandlesResponse((ListHandlesRequest) req, list.toArray(new byte[0][]));
            }
            case AbstractMessage.OC_LIST_HOMED_NAS: {
                TreeSet<String> prefixes = new TreeSet<>();
                for (String h : handles.keySet())
                    if (prefixOf(h).equals(prefixOf(handle)) || prefixOf(h).startsWith(prefixOf(handle) + "."))
                        prefixes.add("0.NA/" + prefixOf(h));
                List<byte[]> list = new ArrayList<>();
                prefixes.forEach(p -> list.add(Util.encodeString(p)));
                return new ListNAsResponse((ListNAsRequest) req, list.toArray(new byte[0][]));
            }
            default:
                break;
        }
        if (values == null)
            return new ErrorResponse(req, AbstractMessage.RC_HANDLE_NOT_FOUND, null);
        switch (req.opCode) {
            case AbstractMessage.OC_ADD_VALUE:
                for (HandleValue v : ((AddValueRequest) req).values)
                    if (values.containsKey(v.getIndex()))
                        return new ErrorResponse(req, AbstractMessage.RC_VALUE_ALREADY_EXISTS, null);
                for (HandleValue v : ((AddValueRequest) req).values)
                    values.put(v.getIndex(), v);
                return new GenericResponse(req, AbstractMessage.RC_SUCCESS);
            case AbstractMessage.OC_MODIFY_VALUE:
                for (HandleValue v : ((ModifyValueRequest) req).values)
                    if (!values.containsKey(v.getIndex()))
                        return new ErrorResponse(req, AbstractMessage.RC_VALUES_NOT_FOUND, null);
                for (HandleValue v : ((ModifyValueRequest) req).values)
                    values.put(v.getIndex(), v);
                return new GenericResponse(req, AbstractMessage.RC_SUCCESS);
            case AbstractMessage.OC_REMOVE_VALUE:
                for (int index : ((RemoveValueRequest) req).indexes)
                    if (!values.containsKey(index))
                        return new ErrorResponse(req, AbstractMessage.RC_VALUES_NOT_FOUND, null);
                for (int index : ((RemoveValueRequest) req).indexes)
                    values.remove(index);
                return new GenericResponse(req, AbstractMessage.RC_SUCCESS);
            // Any other operation, including get-site-info, is refused here, unlike a real handle
            // server, which answers site-info requests.
            default:
                return new ErrorResponse(req, AbstractMessage.RC_OPERATION_NOT_SUPPORTED, null);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2641;
        start(port);
        System.out.println("handle server stand-in on 127.0.0.1:" + port);
    }
}
