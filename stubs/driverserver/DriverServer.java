/*
 * Stand-in for the bus operator's driver server, which can't be had here. It answers the two
 * requests that the app makes, from an H2 database seeded by drivers.sql beside this file.
 * Start it alone with the command in the README; tests start it in-process on a free port.
 */
package driverserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.h2.jdbcx.JdbcDataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class DriverServer {
    static final String FAILED = "{\"success\":0}";
    static final String[] PROFILE = {"taxi_mobile", "taxi_drivername", "taxi_stand", "taxi_standname", "taxi_name", "taxi_type", "taxi_upi"};

    public final HttpServer http;
    public final Connection db;

    interface Action {
        String answer(Map<String, String> form) throws SQLException;
    }

    public DriverServer(int port) throws IOException, SQLException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:driverserver" + http.getAddress().getPort() + ";DB_CLOSE_DELAY=-1");
        db = dataSource.getConnection();
        db.createStatement().execute("RUNSCRIPT FROM 'classpath:/driverserver/drivers.sql'");
        http.createContext("/check_driver_login.php", exchange -> handle(exchange, this::login));
        http.createContext("/driverapp_actions.php", exchange -> handle(exchange, this::actions));
        http.start();
    }

    public static void main(String[] args) throws Exception {
        DriverServer server = new DriverServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Driver server stand-in at http://localhost:" + server.http.getAddress().getPort() + "/");
    }

    String login(Map<String, String> form) throws SQLException {
        try (PreparedStatement query = db.prepareStatement("SELECT * FROM driver WHERE taxi_regno = ? AND password = ?")) {
            query.setString(1, form.get("uid"));
            query.setString(2, form.get("pw"));
            ResultSet row = query.executeQuery();
            if (!row.next()) {
                return FAILED;
            }
            StringBuilder json = new StringBuilder("{\"success\":1");
            for (String column : PROFILE) {
                json.append(",\"").append(column).append("\":\"").append(row.getString(column).replace("\"", "\\\"")).append('"');
            }
            return json.append('}').toString();
        }
    }

    // The app sends its unsynced tickets as one INSERT into taxi_payment.
    String actions(Map<String, String> form) throws SQLException {
        if (!"SYNCTICKETS".equals(form.get("doaction"))) {
            return FAILED;
        }
        try (Statement statement = db.createStatement()) {
            statement.execute(form.get("sql"));
        }
        return "{\"success\":1}";
    }

    void handle(HttpExchange exchange, Action action) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String answer;
        try {
            answer = action.answer(form);
        } catch (SQLException e) {
            answer = FAILED;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
