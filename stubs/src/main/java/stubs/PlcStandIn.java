// Stand-in for the S7 PLC (Siemens S1200, ISO-on-TCP port 102) that the service and the stacker
// stand-in talk to: DB90, DB101 (buffer-area signals) and DB801 (stacker words).
// Run:  PlcStandIn [port]                 serve (default 102)
//       PlcStandIn set ADDRESS VALUE [port] e.g. set DB90.0.1 true | set DB801.100 3
//       PlcStandIn get ADDRESS [port]       e.g. get DB101.DBX0.3 | get DB801.202
package stubs;

import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLCServer;

public class PlcStandIn {

    public static S7PLCServer start(int port) {
        S7PLCServer server = new S7PLCServer(port);
        server.addDBArea(90, 101, 801);
        server.start();
        S7PLC client = client(port);
        try {
            // an idle stacker: fork 1 task state 1, no scan result yet (99)
            client.writeInt16("DB801.100", (short) 1);
            client.writeInt16("DB801.104", (short) 99);
        } finally {
            client.close();
        }
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length >= 3 && "set".equals(args[0])) {
            S7PLC client = client(args.length > 3 ? Integer.parseInt(args[3]) : 102);
            try {
                String address = address(args[1]);
                if ("true".equalsIgnoreCase(args[2]) || "false".equalsIgnoreCase(args[2])) {
                    client.writeBoolean(address, Boolean.parseBoolean(args[2]));
                } else {
                    client.writeInt16(address, Short.parseShort(args[2]));
                }
                System.out.println(args[1] + " = " + read(client, address));
            } finally {
                client.close();
            }
            return;
        }
        if (args.length >= 2 && "get".equals(args[0])) {
            S7PLC client = client(args.length > 2 ? Integer.parseInt(args[2]) : 102);
            try {
                System.out.println(args[1] + " = " + read(client, address(args[1])));
            } finally {
                client.close();
            }
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 102;
        start(port);
        System.out.println("PLC stand-in listening on port " + port + " (DB90, DB101, DB801)");
        Thread.currentThread().join();
    }

    private static S7PLC client(int port) {
        return new S7PLC(EPlcType.S1200, "127.0.0.1", port, 0, 1);
    }

    private static boolean isBit(String address) {
        return address.split("\\.").length == 3;
    }

    // iot-communication 1.4.0 parses only DB90.0.1 / DB801.100; DB90.DBX0.1 / DB801.DBW100 are mapped to those
    private static String address(String raw) {
        return raw.toUpperCase().replaceAll("\\.DB[XBWD]", ".");
    }

    private static Object read(S7PLC client, String address) {
        return isBit(address) ? client.readBoolean(address) : client.readInt16(address);
    }
}
