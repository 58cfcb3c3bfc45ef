// Stand-in for the WCS web (HTTP, port 8003): empty-pallet outbound orders and reserved
// inbound (stacker) tasks, answered with new ids and task codes counted per request.
// Run:  WcsWebStandIn [port]
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class WcsWebStandIn {

    private long nextOutId = 1;
    private long nextInId = 1;
    private int nextInCode = 1;

    public static HttpServer start(int port) throws IOException {
        WcsWebStandIn web = new WcsWebStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/emptyContainer/outWarehouse", ex -> AgvStandIn.handle(ex, body -> web.outWarehouse(JSON.parseObject(body))));
        server.createContext("/wcs/reserveInTask", ex -> AgvStandIn.handle(ex, body -> web.reserveInTask(JSON.parseArray(body))));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8003;
        start(port);
        System.out.println("WCS web stand-in listening on port " + port);
    }

    private synchronized Object outWarehouse(JSONObject req) {
        Integer num = req == null ? null : req.getInteger("num");
        String type = req == null ? null : req.getString("emptyContainerType");
        if (type == null || type.isEmpty() || num == null || num < 1) {
            return result(500, "空托盘规格或数量无效", null);
        }
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            ids.add(nextOutId++);
        }
        return result(200, "空托盘出库任务已创建：规格" + type + "，数量" + num + "，接驳口" + req.getString("stationNo"), ids);
    }

    private synchronized Object reserveInTask(JSONArray req) {
        if (req == null || req.isEmpty()) {
            return result(500, "入库任务为空", null);
        }
        String taskCode = "RK" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", nextInCode++);
        StringJoiner ids = new StringJoiner(",");
        for (int i = 0; i < req.size(); i++) {
            ids.add(String.valueOf(nextInId++));
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put(ids.toString(), taskCode);
        return result(200, "入库任务已创建", data);
    }

    private static JSONObject result(int code, String msg, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("msg", msg);
        o.put("data", data);
        return o;
    }
}
