/*
 * Stand-in for the game's server: a small HTTP server on 127.0.0.1 that answers the requests of
 * net.GatewayClient (accounts and logins, network races, tote boards, entries and results). It is
 * not the real server. Races are made here a few at a time and close minutes after they are
 * listed; a closed race is run with the game's own RaceSimulator.simulateRace.
 *
 * Run (after `mvn package`):
 *   java -cp target/classes:target/lib/microemulator.jar stubs/GameServer.java [port] [seconds until a race closes]
 */

import app.race.RaceSimulator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class GameServer {

    static final int OPEN_RACES = 3;
    static final int MAX_RUNNERS = 14;
    static final int[] DISTANCES = {12, 14, 16, 17, 18, 20, 24};
    static final String[] SYLLABLES = {"Ka", "Ro", "Mi", "Ta", "Le", "Vo", "Sun", "Dar", "Bel", "Fin", "Jo", "Ra"};

    static final Random random = new Random();
    static final Map<String, String> accounts = new HashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final List<Race> races = new ArrayList<>();
    static long closeMillis;
    static int nextId = 1;

    static final class Race {
        int id = nextId++;
        long closesAt = System.currentTimeMillis() + closeMillis;
        int track = 1 + random.nextInt(17);
        int trackType = random.nextInt(2);
        int condition = random.nextInt(10);
        int distance = DISTANCES[random.nextInt(DISTANCES.length)];
        int purse = 10000 + 5000 * random.nextInt(9);
        int rule = id % 2 == 0 ? 0 : 2; // the open races admit either sex
        int number = id;
        final List<String> names = new ArrayList<>();
        final List<byte[]> records = new ArrayList<>();
        byte[] result;

        Race() {
            int count = 8 + random.nextInt(4);
            for (int i = 0; i < count; i++) {
                names.add(horseName());
                records.add(horseRecord());
            }
        }

        boolean closed() {
            return System.currentTimeMillis() >= closesAt;
        }

        void writeState(DataOutputStream out) throws IOException {
            out.writeInt(id);
            out.writeLong(closesAt - System.currentTimeMillis());
            out.writeInt(track);
            out.writeInt(trackType);
            out.writeInt(condition);
            out.writeInt(distance);
            out.writeInt(purse);
            out.writeInt(rule);
            out.writeInt(number);
            out.writeInt(1);
            out.writeInt(2);
            out.writeInt(10);
            out.writeInt(-1);
        }

        void writeRunners(DataOutputStream out) throws IOException {
            out.writeInt(names.size());
            for (int i = 0; i < names.size(); i++) {
                out.writeUTF(names.get(i));
                out.write(records.get(i));
            }
        }

        // Runs the race once, with the game's own simulation, and keeps the reply.
        synchronized byte[] result() throws IOException {
            if (result == null) {
                ByteArrayOutputStream tote = new ByteArrayOutputStream();
                writeRunners(new DataOutputStream(tote));
                RaceSimulator sim = new RaceSimulator();
                sim.readRunners(new DataInputStream(new ByteArrayInputStream(tote.toByteArray())));
                sim.trackType = trackType;
                sim.trackCondition = condition;
                sim.distance = distance;
                sim.simulateRace();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (int i = 0; i < 5; i++) {
                    out.writeInt(sim.bonuses[i]);
                }
                for (int i = 0; i < sim.runnerCount; i++) {
                    out.writeInt(sim.finishTimes[i]);
                }
                byte[] log = encodePositions(RaceSimulator.positionLog, sim.logEnd);
                out.writeInt(sim.logEnd);
                out.writeInt(log.length);
                out.write(log);
                result = bytes.toByteArray();
            }
            return result;
        }
    }

    // Each log word is sent as its high and then its low 16 bits, each as a 5-bit code: 0 to 30
    // stand for themselves (but 14 and 15), 14 for 800, 15 for 64736, and 31 for 16 raw bits.
    static byte[] encodePositions(int[] log, int count) {
        BitWriter bits = new BitWriter();
        for (int i = 0; i < count; i++) {
            for (int shift = 16; shift >= 0; shift -= 16) {
                int value = (log[i] >>> shift) & 0xFFFF;
                if (value == 800) {
                    bits.write(14, 5);
                } else if (value == 64736) {
                    bits.write(15, 5);
                } else if (value < 31 && value != 14 && value != 15) {
                    bits.write(value, 5);
                } else {
                    bits.write(31, 5);
                    bits.write(value, 16);
                }
            }
        }
        return bits.toByteArray();
    }

    static final class BitWriter {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current;
        int used;

        void write(int value, int width) {
            for (int bit = width - 1; bit >= 0; bit--) {
                current = (current << 1) | ((value >>> bit) & 1);
                if (++used == 8) {
                    out.write(current);
                    current = 0;
                    used = 0;
                }
            }
        }

        byte[] toByteArray() {
            if (used > 0) {
                out.write(current << (8 - used));
                current = 0;
                used = 0;
            }
            return out.toByteArray();
        }
    }

    static String horseName() {
        String name = SYLLABLES[random.nextInt(SYLLABLES.length)] + SYLLABLES[random.nextInt(SYLLABLES.length)].toLowerCase();
        return name + " " + SYLLABLES[random.nextInt(SYLLABLES.length)];
    }

    // A 35-byte horse record as app.race.Horse reads it.
    static byte[] horseRecord() {
        byte[] r = new byte[35];
        r[0] = (byte) (2 + random.nextInt(5));
        r[1] = (byte) random.nextInt(4);
        r[2] = (byte) random.nextInt(4);
        r[3] = (byte) (30 + random.nextInt(40));
        r[4] = (byte) random.nextInt(3);
        r[5] = (byte) random.nextInt(3);
        r[6] = (byte) random.nextInt(3);
        r[7] = (byte) (50 + random.nextInt(25));
        r[8] = (byte) (15 + random.nextInt(20));
        r[9] = (byte) (40 + random.nextInt(20));
        r[10] = (byte) (30 + random.nextInt(10));
        r[11] = (byte) (40 + random.nextInt(20));
        r[12] = (byte) (100 - r[11]);
        r[13] = (byte) random.nextInt(3);
        r[14] = (byte) random.nextInt(10);
        for (int i = 23; i < 27; i++) {
            r[i] = -1;
        }
        r[30] = (byte) (r[4] + r[5] + r[6] + random.nextInt(5));
        return r;
    }

    // Keeps a few races open, and closed ones listed for ten minutes so results can be fetched.
    static void refreshRaces() {
        long now = System.currentTimeMillis();
        races.removeIf(r -> r.closesAt + 600000L < now);
        int open = 0;
        for (Race r : races) {
            if (!r.closed()) {
                open++;
            }
        }
        for (; open < OPEN_RACES; open++) {
            Race race = new Race();
            race.closesAt += open * closeMillis / OPEN_RACES;
            races.add(race);
        }
    }

    static Race find(int id) {
        for (Race r : races) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    static void reply(HttpExchange ex, int status, int app, byte[] body, String session) throws IOException {
        ex.getResponseHeaders().set("X-RALVIDOR-RESP", Integer.toString(app));
        if (session != null) {
            ex.getResponseHeaders().set("X-RALVIDOR-SESSION", session);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    static Map<String, String> form(String body) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!"POST".equals(ex.getRequestMethod()) || ex.getRequestHeaders().getFirst("X-RALVIDOR-VERSION") == null
                || ex.getRequestHeaders().getFirst("X-RALVIDOR-APP-NAME") == null) {
            reply(ex, 400, 400, new byte[0], null);
            return;
        }
        String text = new String(body, "UTF-8");
        if (text.startsWith("name=")) {
            Map<String, String> f = form(text);
            String name = f.get("name");
            String pass = f.get("pass");
            if (name == null || pass == null || name.isEmpty()) {
                reply(ex, 200, 400, new byte[0], null);
            } else if (f.containsKey("create") && accounts.containsKey(name)) {
                reply(ex, 200, 409, new byte[0], null);
            } else if (!f.containsKey("create") && !pass.equals(accounts.get(name))) {
                reply(ex, 200, 403, new byte[0], null);
            } else {
                accounts.put(name, pass);
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, name);
                reply(ex, 200, 200, new byte[0], session);
            }
            return;
        }
        String session = ex.getRequestHeaders().getFirst("X-RALVIDOR-SESSION");
        if (session == null || !sessions.containsKey(session) || body.length == 0) {
            reply(ex, 200, 401, new byte[0], null);
            return;
        }
        refreshRaces();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, 1, body.length - 1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int command = body[0];
        if (command == 1) {
            out.writeInt(races.size());
            for (Race r : races) {
                r.writeState(out);
            }
            reply(ex, 200, 200, bytes.toByteArray(), null);
            return;
        }
        Race race = find(in.readInt());
        if (race == null) {
            reply(ex, 200, 404, new byte[0], null);
        } else if (command == 2) {
            race.writeRunners(out);
            reply(ex, 200, 200, bytes.toByteArray(), null);
        } else if (command == 3) {
            if (race.closed()) {
                reply(ex, 200, 400, new byte[0], null);
                return;
            }
            String name = in.readUTF();
            byte[] record = new byte[35];
            in.readFully(record);
            int gate = -1;
            if (race.names.size() < MAX_RUNNERS) {
                gate = random.nextInt(race.names.size() + 1);
                race.names.add(gate, name);
                race.records.add(gate, record);
            }
            out.writeInt(gate);
            reply(ex, 200, 200, bytes.toByteArray(), null);
        } else if (command == 4) {
            if (!race.closed()) {
                reply(ex, 200, 400, new byte[0], null);
                return;
            }
            reply(ex, 200, 200, race.result(), null);
        } else {
            reply(ex, 200, 400, new byte[0], null);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        closeMillis = (args.length > 1 ? Long.parseLong(args[1]) : 180L) * 1000L;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (IOException e) {
                ex.close();
            }
        });
        server.start();
        System.out.println("game server stand-in on http://127.0.0.1:" + port + "/gateway");
    }
}
