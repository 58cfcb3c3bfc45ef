// Stand-in for the WCS web (HTTP, port 8003): empty-pallet outbound orders, answered with new ids
// counted per request, and reserved inbound (stacker) tasks, written like the real WCS web into the
// database it shares with the service: per requested task one wcs_base_in_task_info row (status 0 =
// NOPLAN) and its base_container_info row (by task id), all under one new task code; the answer's
// data is {"<comma-joined new ids>": "<task code>"}.
// Run:  WcsWebStandIn [port [jdbcUrl]]   (default jdbc:mariadb://127.0.0.1:3306/melrelia_rcs, root, no password)
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class WcsWebStandIn {

    static final String DEFAULT_JDBC_URL = "jdbc:mariadb://127.0.0.1:3306/melrelia_rcs";

    private final String jdbcUrl;
    private long nextOutId = 1;

    private WcsWebStandIn(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public static HttpServer start(int port, String jdbcUrl) throws IOException {
        WcsWebStandIn web = new WcsWebStandIn(jdbcUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/emptyContainer/outWarehouse", ex -> AgvStandIn.handle(ex, body -> web.outWarehouse(JSON.parseObject(body))));
        server.createContext("/wcs/reserveInTask", ex -> AgvStandIn.handle(ex, body -> web.reserveInTask(JSON.parseArray(body))));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8003;
        start(port, args.length > 1 ? args[1] : DEFAULT_JDBC_URL);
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
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try (Connection c = DriverManager.getConnection(jdbcUrl, "root", "")) {
            c.setAutoCommit(false);
            StringJoiner ids = new StringJoiner(",");
            try (PreparedStatement task = c.prepareStatement("INSERT INTO wcs_base_in_task_info (box_id, status, agv_scan_flag, product_code, upper_order_no, upper_order_line_id, create_by, create_time) VALUES (?, 0, 0, ?, ?, ?, 'wcs-web', ?)", Statement.RETURN_GENERATED_KEYS);
                 PreparedStatement container = c.prepareStatement("INSERT INTO base_container_info (task_id, create_time) VALUES (?, ?)")) {
                for (int i = 0; i < req.size(); i++) {
                    JSONObject bo = req.getJSONObject(i);
                    task.setString(1, bo.getString("boxId"));
                    task.setString(2, bo.getString("productCode"));
                    task.setString(3, bo.getString("upperOrderNo"));
                    task.setString(4, bo.getString("upperOrderLineId"));
                    task.setTimestamp(5, now);
                    task.executeUpdate();
                    try (ResultSet keys = task.getGeneratedKeys()) {
                        keys.next();
                        long id = keys.getLong(1);
                        ids.add(String.valueOf(id));
                        container.setLong(1, id);
                        container.setTimestamp(2, now);
                        container.executeUpdate();
                    }
                }
            }
            // one task code per call, unique through the first new id
            String taskCode = "RK" + new SimpleDateFormat("yyyyMMdd").format(now) + String.format("%06d", Long.parseLong(ids.toString().split(",")[0]));
            try (PreparedStatement code = c.prepareStatement("UPDATE wcs_base_in_task_info SET task_code = ? WHERE FIND_IN_SET(id, ?)")) {
                code.setString(1, taskCode);
                code.setString(2, ids.toString());
                code.executeUpdate();
            }
            c.commit();
            Map<String, String> data = new LinkedHashMap<>();
            data.put(ids.toString(), taskCode);
            return result(200, "入库任务已创建", data);
        } catch (SQLException e) {
            return result(500, "入库任务写入失败：" + e.getMessage(), null);
        }
    }

    private static JSONObject result(int code, String msg, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("msg", msg);
        o.put("data", data);
        return o;
    }
}
