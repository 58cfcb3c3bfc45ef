// Stand-in for the AGV dispatch system (HTTP, port 8002): a fixed fleet of three vehicles,
// tasks kept in memory by InterCode, each task given to a free vehicle (or waiting for one).
// Run:  AgvStandIn [port]
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class AgvStandIn {

    private static class Task {
        String interCode;
        String agvId;
        String beginLevel;
        String endLevel;
        Vehicle vehicle;
    }

    private static class Vehicle {
        final String code;
        final int x;
        Task task;

        Vehicle(String code, int x) {
            this.code = code;
            this.x = x;
        }
    }

    private final List<Vehicle> vehicles = new ArrayList<>();
    private final Map<String, Task> tasks = new LinkedHashMap<>();

    private AgvStandIn() {
        for (int i = 1; i <= 3; i++) {
            vehicles.add(new Vehicle(String.valueOf(i), i * 1000));
        }
    }

    public static HttpServer start(int port) throws IOException {
        AgvStandIn agv = new AgvStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/Vehicle/GetAllVehicleStatus", ex -> handle(ex, body -> agv.vehicleStatus()));
        server.createContext("/api/InterfaceTask/SendTask", ex -> handle(ex, body -> agv.sendTask(JSON.parseObject(body))));
        server.createContext("/api/InterfaceTask/SendTaskCommon", ex -> handle(ex, body -> agv.sendTask(JSON.parseObject(body))));
        server.createContext("/api/InterfaceTask/CancelTask", ex -> handle(ex, body -> agv.cancelTask(JSON.parseObject(body))));
        server.createContext("/api/Vehicle/FunctionalCommand", ex -> handle(ex, body -> agv.functionalCommand(JSON.parseObject(body))));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8002;
        start(port);
        System.out.println("AGV dispatch stand-in listening on port " + port);
    }

    private synchronized Object vehicleStatus() {
        JSONArray list = new JSONArray();
        for (Vehicle v : vehicles) {
            JSONObject o = new JSONObject(true);
            o.put("code", v.code);
            o.put("power", String.valueOf(v.task == null ? 100 : 80));
            o.put("beginlevel", v.task == null || v.task.beginLevel == null ? "0" : v.task.beginLevel);
            o.put("endlevel", v.task == null || v.task.endLevel == null ? "0" : v.task.endLevel);
            o.put("angle", "0");
            o.put("x", v.x);
            o.put("y", 0);
            o.put("fault", "0");
            // 01 前往取货点 while holding a task, 06 空闲 otherwise
            o.put("status", v.task == null ? "06" : "01");
            list.add(o);
        }
        return list;
    }

    private synchronized Object sendTask(JSONObject req) {
        String interCode = field(req, "InterCode");
        if (interCode == null || interCode.isEmpty()) {
            return answer(false, "任务号InterCode为空");
        }
        if (tasks.containsKey(interCode)) {
            return answer(false, "任务号" + interCode + "已存在");
        }
        Task task = new Task();
        task.interCode = interCode;
        task.agvId = field(req, "AgvId");
        task.beginLevel = field(req, "BeginLevel");
        task.endLevel = field(req, "EndLevel");
        tasks.put(interCode, task);
        assign(task);
        return answer(true, task.vehicle == null ? "任务" + interCode + "已接收，等待空闲小车"
                : "任务" + interCode + "已接收，分配小车" + task.vehicle.code);
    }

    private synchronized Object cancelTask(JSONObject req) {
        String interCode = field(req, "InterCode");
        Task task = interCode == null ? null : tasks.remove(interCode);
        if (task == null) {
            return answer(true, "任务" + interCode + "不存在，无需取消");
        }
        if (task.vehicle != null) {
            task.vehicle.task = null;
            tasks.values().stream().filter(t -> t.vehicle == null).findFirst().ifPresent(this::assign);
        }
        return answer(true, "任务" + interCode + "已取消");
    }

    private synchronized Object functionalCommand(JSONObject req) {
        String functionCode = field(req, "FunctionCode");
        if (functionCode == null || functionCode.isEmpty()) {
            return answer(false, "功能码FunctionCode为空");
        }
        return answer(true, "功能指令" + functionCode + "已下发，区域" + field(req, "AreaCode"));
    }

    private void assign(Task task) {
        Vehicle chosen = vehicles.stream().filter(v -> v.task == null && v.code.equals(task.agvId)).findFirst()
                .orElse(vehicles.stream().filter(v -> v.task == null).findFirst().orElse(null));
        if (chosen != null) {
            chosen.task = task;
            task.vehicle = chosen;
        }
    }

    private static String field(JSONObject req, String name) {
        if (req == null) {
            return null;
        }
        for (Map.Entry<String, Object> e : req.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && e.getValue() != null) {
                return String.valueOf(e.getValue());
            }
        }
        return null;
    }

    private static JSONObject answer(boolean result, String explain) {
        JSONObject o = new JSONObject(true);
        o.put("result", result);
        o.put("explain", explain);
        return o;
    }

    static void handle(HttpExchange ex, Function<String, Object> handler) throws IOException {
        byte[] out;
        int status = 200;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out = JSON.toJSONString(handler.apply(body)).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            out = JSON.toJSONString(answer(false, "请求无法处理：" + e.getMessage())).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
