/*
 * Interactive console for a DOIP client. It loads the test configuration, builds a synchronous
 * DOAClient from the global settings, prints the usage, then loops forever: it reads a line,
 * splits it on single spaces, checks the token count with checkArgs, dispatches the command and
 * prints the response body and elapsed milliseconds. An exception in one command is printed and
 * the loop goes on to the next line. search does not use the DOAClient but opens a UDP client to
 * the fixed registry address.
 */
package syrorio.doip.client;

import syrorio.doip.codec.IRPUtils.GlobalConfigUtils;
import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.message.DoMessage;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Scanner;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.Player;

public class CmdClient {
    /**
     * Address and port used only by the search command.
     */
    static String registryAddress = "127.0.0.1";
    static int registryPort = 1719;
    static DOAClient syncClient;

    public static void main(String args[]) {
        try {
            // Exits with status 2 when the global configuration cannot be loaded, because the
            // client below is built from it.
            GlobalConfigUtils.InitializeForTest();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(2);
        }
        syncClient = DOAClient.getGlobalInstance();
        showHelp();
        Scanner reader = new Scanner(System.in);
        while (true) {
            try {
                // Splitting on one space means doubled spaces produce an empty token, e.g. "hello
                // r" gives ["hello","","r"], which checkArgs rejects.
                args = reader.nextLine().split(" ");
                // The timer starts before validation, so the printed time includes resolution and
                // the network round trip.
                long s = System.currentTimeMillis();
                if (checkArgs(args)) {
                    DoMessage repMsg;
                    switch (args[0]) {
                        case "hello":
                            repMsg = syncClient.hello(args[1]);
                            System.out.println(new String(repMsg.body));
                            break;
                        case "list":
                            repMsg = syncClient.listOperations(args[1]);
                            System.out.println(new String(repMsg.body));
                            break;
                        case "create":
                            repMsg = syncClient.create(args[1], getDO(args[2]));
                            System.out.println(new String(repMsg.body));
                            break;
                        case "retrieve":
                            // The optional third token is the element id; a fourth token passes
                            // checkArgs but is ignored, and includeElementData is always null.
                            String element = args.length > 2 ? args[2] : null;
                            repMsg = syncClient.retrieve(args[1], element, null);
                            printResponse(repMsg.body);
                            break;
                        case "update":
                            DigitalObject tempDO = getDO(args[1]);
                            repMsg = syncClient.update(tempDO);
                            System.out.println(new String(repMsg.body));
                            break;
                        case "delete":
                            repMsg = syncClient.delete(args[1], args[2]);
                            System.out.println(new String(repMsg.body));
                            break;
                        case "search":
                            String query = args[2];
                            String registryID = args[1];
                            // Page number and page size are both sent as 0.
                            repMsg = DoipClient.createUDPByIPAndPort(registryAddress, registryPort).search(registryID, query, 0, 0);
                            printResponse(repMsg.body);
                            break;
                        default:
                            showError();
                            break;
                    }
                    // Also printed after the default branch has shown the error.
                    System.out.println(args[0] + " done in " + (System.currentTimeMillis() - s) + "ms");
                } else {
                    showError();
                }
            } catch (Exception ex) {
                System.out.println("Exception happened during excution: " + ex.getMessage());
            }
        }
    }

    /**
     * Shows the body as a digital object when it parses with attributes, and as raw text when
     * attributes is null; a parse failure propagates to the main loop's handler.
     */
    private static void printResponse(byte[] body) throws Exception {
        DigitalObject retDO = DigitalObject.parse(body);
        if (retDO.attributes == null) {
            System.out.println(new String(body));
        } else {
            System.out.println("Receieve DO\uff1a");
            System.out.println("-Attribute\uff1a" + new Gson().toJson(retDO.attributes));
            System.out.println("-Elements: " + new String(new Gson().toJson(retDO.elements)));
        }
    }

    public static void showHelp() {
        System.out.println("usage:");
        System.out.println("       hello RepoId");
        System.out.println("       list DoId");
        System.out.println("       create RepoId DOFilePath");
        System.out.println("       retrieve DoId [elementId] [stream]");
        System.out.println("       update DOFilePath");
        System.out.println("       delete DoId RepoId");
        System.out.println("       search registryId keyword");

    }

    public static void showError() {
        System.out.println("Arguments error!");
    }

    /**
     * Counts include the command word, so "hello r" has length 2; an empty line splits to [""] and
     * fails the empty-token check.
     */
    public static boolean checkArgs(String[] args) {
        if (args.length < 1) return true;
        for (String arg : args) {
            if (arg.equals(""))
                return false;
        }

        switch (args[0]) {
            case "hello":
                if (args.length != 2)
                    return false;
                break;
            case "list":
                if (args.length != 2)
                    return false;
                break;
            case "create":
                if (args.length != 3)
                    return false;
                break;
            case "retrieve":
                // retrieve takes the DO id plus up to two optional tokens.
                if (args.length < 2 || args.length > 4)
                    return false;
                break;
            case "update":
                if (args.length != 2)
                    return false;
                break;
            case "delete":
                if (args.length != 3)
                    return false;
                break;
            case "call":
                if (args.length != 3)
                    return false;
                break;
            case "analysis":
                if (args.length != 3)
                    return false;
                break;
            case "search":
                if (args.length != 3)
                    return false;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Only the first line of the file is read, so the whole object must be on one line; an empty
     * file makes readLine return null and getBytes throw.
     */
    public static DigitalObject getDO(String path) throws Exception {
        File file = new File(path);
        BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"));
        String doStr = br.readLine();
        br.close();
        return DigitalObject.parse(doStr.getBytes());
    }

    /**
     * Plays a Player on its own thread, printing any JavaLayerException instead of propagating it.
     */
    private static class PlayerThread extends Thread {
        Player player;

        PlayerThread(Player p) {
            player = p;
        }

        @Override
        public void run() {
            try {
                player.play();
            } catch (JavaLayerException e) {
                e.printStackTrace();
            }
        }
    }
}
