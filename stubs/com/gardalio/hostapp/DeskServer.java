/*
 * Stand-in for the desk server: the portal's offline luggage API and its sign-in, which can't be
 * had here. It answers POST <base>api/offline/pack and POST <base>api/offline/sync on 127.0.0.1,
 * at the port and path of the base URL it is given, with its state in memory. A session cookie
 * "session=<user>" names the user; without one it answers 401. Each user works in the shift that
 * openShift last opened; each device holds blocks of ticket numbers of a shift.
 */
package com.gardalio.hostapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each request by taking the user from the session cookie, parsing the JSON body and
 * running pack or sync under this object's lock, so both share the shift, block and parcel maps; a
 * JSONException gives 400. pack can cut a new block from one number counter shared by all users
 * and devices, then lists this device's unreleased blocks of the user's current shift. sync
 * answers a client_ref seen before with its earlier parcel_id, unchecked; otherwise it accepts a
 * number only inside the named block of this device and unused there, raising that block's
 * lastSynced. Releases mark this device's blocks so pack stops listing them.
 */
public class DeskServer {

    /** Ticket numbers handed out in one block. */
    static final int BLOCK_SIZE = 50;

    private static class Block {
        long id;
        long shiftId;
        String device;
        int start;
        int end;
        Integer lastSynced;
        boolean released;
    }

    private interface Handler {
        JSONObject answer(String user, JSONObject body) throws JSONException;
    }

    private final HttpServer http;
    private final Map<String, JSONObject> shifts = new HashMap<>();
    private final Map<Long, Block> blocks = new LinkedHashMap<>();
    private final Map<String, Long> parcels = new HashMap<>();
    private final Set<String> takenNumbers = new HashSet<>();
    private long nextShift = 1;
    private long nextBlock = 1;
    private long nextParcel = 1;
    private int nextNumber = 1;

    public DeskServer(String baseUrl) throws IOException {
        URI base = URI.create(baseUrl);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        http.createContext(base.getPath() + "api/offline/pack", exchange -> serve(exchange, this::pack));
        http.createContext(base.getPath() + "api/offline/sync", exchange -> serve(exchange, this::sync));
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Opens a new shift for the user; the blocks of its older shift can then be released. */
    public synchronized long openShift(String user) {
        long id = nextShift++;
        shifts.put(user, new JSONObject(Map.of("id", id, "slip_number", "SLIP-" + id)));
        return id;
    }

    private void serve(HttpExchange exchange, Handler handler) throws IOException {
        String user = null;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        for (String part : cookie == null ? new String[0] : cookie.split(";\\s*")) {
            if (part.startsWith("session=")) user = part.substring("session=".length());
        }
        int code = 401;
        JSONObject reply = new JSONObject(Map.of("ok", false, "error", "Not signed in"));
        if (user != null) {
            try {
                JSONObject body = new JSONObject(new String(
                        exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (this) {
                    reply = handler.answer(user, body);
                }
                code = 200;
            } catch (JSONException e) {
                code = 400;
                reply = new JSONObject(Map.of("ok", false, "error", String.valueOf(e.getMessage())));
            }
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The user's open shift, the user, and this device's blocks of it, a new one on need_block. */
    private JSONObject pack(String user, JSONObject body) throws JSONException {
        String device = body.getString("device_id");
        JSONObject shift = shifts.get(user);
        JSONArray list = new JSONArray();
        if (shift != null) {
            long shiftId = shift.getLong("id");
            if (body.optBoolean("need_block")) {
                Block block = new Block();
                block.id = nextBlock++;
                block.shiftId = shiftId;
                block.device = device;
                block.start = nextNumber;
                block.end = nextNumber + BLOCK_SIZE - 1;
                nextNumber += BLOCK_SIZE;
                blocks.put(block.id, block);
            }
            for (Block block : blocks.values()) {
                if (block.shiftId != shiftId || !block.device.equals(device) || block.released) continue;
                list.put(new JSONObject().put("id", block.id).put("start", block.start).put("end", block.end)
                        .put("last_synced", block.lastSynced == null ? JSONObject.NULL : block.lastSynced));
            }
        }
        return new JSONObject().put("ok", true)
                .put("shift", shift == null ? JSONObject.NULL : shift)
                .put("user", new JSONObject().put("username", user))
                .put("blocks", list);
    }

    /** Saves pushed bags, one result each, and releases the blocks asked for. */
    private JSONObject sync(String user, JSONObject body) throws JSONException {
        String device = body.getString("device_id");
        JSONObject reply = new JSONObject().put("ok", true);
        JSONArray bags = body.optJSONArray("bags");
        if (bags != null) {
            JSONArray results = new JSONArray();
            for (int i = 0; i < bags.length(); i++) {
                JSONObject bag = bags.getJSONObject(i);
                String ref = bag.getString("client_ref");
                int number = bag.getInt("ticket_seq");
                Block block = blocks.get(bag.getLong("block_id"));
                Long parcel = parcels.get(ref);
                String error = null;
                if (parcel == null) {
                    if (block == null || !block.device.equals(device) || number < block.start || number > block.end) {
                        error = "Ticket number " + number + " is outside this device's blocks";
                    } else if (!takenNumbers.add(block.id + ":" + number)) {
                        error = "Ticket number " + number + " is already taken";
                    } else {
                        parcel = nextParcel++;
                        parcels.put(ref, parcel);
                        block.lastSynced = block.lastSynced == null ? number : Math.max(block.lastSynced, number);
                    }
                }
                JSONObject result = new JSONObject().put("client_ref", ref);
                if (error == null) result.put("ok", true).put("parcel_id", parcel);
                else result.put("ok", false).put("error", error).put("final", true);
                results.put(result);
            }
            reply.put("results", results);
        }
        JSONArray releases = body.optJSONArray("releases");
        if (releases != null) {
            JSONArray released = new JSONArray();
            for (int i = 0; i < releases.length(); i++) {
                Block block = blocks.get(releases.getJSONObject(i).getLong("block_id"));
                if (block == null || !block.device.equals(device)) continue;
                block.released = true;
                released.put(new JSONObject().put("block_id", block.id));
            }
            reply.put("released", released);
        }
        return reply;
    }
}
