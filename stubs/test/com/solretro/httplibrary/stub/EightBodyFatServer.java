// Stand-in for the eight-electrode body-fat service, which can't be had; used only by the tests.
package com.solretro.httplibrary.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the two POST paths of EightApiService on 127.0.0.1 and a free port. A request must carry
 * the appKey it was started with and a sign made from the body and its secret; otherwise the
 * answer is code 1. A signed request is answered from its own values: each frequency's impedances
 * are valid when all are above 0, and fat-free mass comes from a Deurenberg-style BIA equation
 * (height^2 / impedance, height, weight, age, sex), with impedances read as ohms.
 */
public class EightBodyFatServer {

    private static final String[] ONE = {"zLeftBodyEnCode", "zLeftArmEnCode", "zLeftLegEnCode",
            "zRightArmEnCode", "zRightLegEnCode"};
    private static final String[] SEGMENTS = {"LeftArm", "RightArm", "LeftLeg", "RightLeg", "Trunk"};

    private final Gson gson = new Gson();
    private final String appKey;
    private final String appSecret;
    private final HttpServer server;

    public EightBodyFatServer(String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bodyFatAlgorithm/hetai/bia/body120", exchange -> answer(exchange, false));
        server.createContext("/bodyFatAlgorithm/hetai/bia/v2/body270", exchange -> answer(exchange, true));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean dual) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<?, ?> request = gson.fromJson(body, Map.class);
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("code", 0);
        response.put("msg", "success");
        if (!appKey.equals(exchange.getRequestHeaders().getFirst("appKey"))) {
            refuse(response, data, "appKey error", "unknown appKey");
        } else if (!sign(request).equals(exchange.getRequestHeaders().getFirst("sign"))) {
            refuse(response, data, "sign error", "sign does not match the body");
        } else {
            try {
                compute(request, data, dual);
            } catch (NumberFormatException e) {
                refuse(response, data, "param error", "missing or bad number: " + e.getMessage());
            }
        }
        response.put("data", data);
        byte[] out = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static void refuse(Map<String, Object> response, Map<String, Object> data, String msg, String message) {
        response.put("code", 1);
        response.put("msg", msg);
        data.put("message", message);
    }

    /** "key=value" for each non-null field, sorted, joined with "&", then "key=secret"; MD5, upper-case hex. */
    private String sign(Map<?, ?> request) {
        List<String> parts = new ArrayList<>();
        request.forEach((key, value) -> {
            if (value != null) {
                parts.add(key + "=" + value);
            }
        });
        Collections.sort(parts);
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            text.append(part).append('&');
        }
        text.append("key=").append(appSecret);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void compute(Map<?, ?> request, Map<String, Object> data, boolean dual) {
        double weight = number(request, "weightKg");
        double heightCm = number(request, "heightCm");
        double age = number(request, "age");
        boolean male = number(request, "sex") == 1;
        double ohms;
        boolean valid;
        if (dual) {
            boolean valid20 = allPositive(request, names("z20Khz"));
            boolean valid100 = allPositive(request, names("z100Khz"));
            data.put("is20kHzAdcValid", valid20);
            data.put("is100kHzAdcValid", valid100);
            valid = valid20 && valid100;
            // Whole body at 100 kHz: mean arm, trunk, mean leg.
            ohms = (number(request, "z100KhzLeftArmEnCode") + number(request, "z100KhzRightArmEnCode")) / 2
                    + number(request, "z100KhzTrunkEnCode")
                    + (number(request, "z100KhzLeftLegEnCode") + number(request, "z100KhzRightLegEnCode")) / 2;
        } else {
            valid = allPositive(request, ONE);
            data.put("is50kHzAdcValid", valid);
            ohms = number(request, "zLeftBodyEnCode");
        }
        if (!valid) {
            data.put("message", "impedance must be above 0");
            return;
        }
        double heightM = heightCm / 100;
        double fatFree = 0.34 * heightCm * heightCm / ohms + 15.34 * heightM + 0.273 * weight
                - 0.127 * age + (male ? 4.56 : 0) - 12.44;
        fatFree = Math.max(0, Math.min(weight, fatFree));
        double fat = weight - fatFree;
        data.put("message", "ok");
        data.put("bodyFatRate", round(fat / weight * 100));
        data.put("fatMassKg", round(fat));
        data.put("fatFreeMassKg", round(fatFree));
        data.put("bmi", round(weight / (heightM * heightM)));
    }

    private static String[] names(String prefix) {
        String[] names = new String[SEGMENTS.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = prefix + SEGMENTS[i] + "EnCode";
        }
        return names;
    }

    private static boolean allPositive(Map<?, ?> request, String[] names) {
        for (String name : names) {
            if (!(number(request, name) > 0)) {
                return false;
            }
        }
        return true;
    }

    private static double number(Map<?, ?> request, String name) {
        return Double.parseDouble(String.valueOf(request.get(name)));
    }

    private static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }
}
