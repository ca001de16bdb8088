/*
 * Stand-in for the PC's xVisor service, which can't be had here. It is the app's counterpart,
 * written from the app's own callers (NetworkDiscover, NetworkCommunicator, CalibrationEngine and
 * the *MessageManager classes): it sends the UDP beacon, answers the app's commands over TCP,
 * streams sound locations from a file, which stands in for the PC's microphone array, and plays
 * calibration tones on stand-in speakers: while a channel's tone plays, the level at the listening
 * spot is that channel's level plus its gain, and otherwise the ambient level (soundLevel(), which
 * the phone's microphone stand-in, devices.Microphone, hears).
 *
 * Settings (system properties, or the Properties handed to the constructor):
 *   xvisor.beacon.address  where the beacon goes (default 127.0.0.1, this machine)
 *   xvisor.pc.name         the name it reports (default the host name)
 *   xvisor.sound.locations the sound-locations file: one SONIC_LOCATIONS payload a line,
 *                          points x;y;z;w joined by ^ (default stubs/sound-locations.txt)
 *   xvisor.scout.enabled   scout mode at the start (default false)
 *   xvisor.channel.mask    the speakers' channel mask, bit i for channel i in the order
 *                          FL FR FC LFE BL BR FLC FRC BC SL SR (default 0x3F, 5.1)
 *   xvisor.sound.ms, xvisor.silence.ms  each tone's length and the silence after it
 *                          (default 1000 and 500)
 *   xvisor.relative.loudness  the 11 relative loudness values of the playback config (default 0s)
 *   xvisor.speaker.levels  each channel's level at the listening spot in dB, 11 values
 *   xvisor.ambient.db      the room's level in dB while no tone plays (default 40)
 */
package pcservice;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PcService {
    public static final String BEACON = "I am xVisor service";
    public static final int BEACON_PORT = 8000;
    public static final int SERVER_PORT = 8888;
    private static final String MSG_END = "<EOF>";
    // The app reads one message a read, so messages to it are spaced out.
    private static final long MESSAGE_GAP_MS = 40;
    private static final long LOCATION_INTERVAL_MS = 100;
    private static final int CHANNELS = 11;
    // Stands for every channel of the mask at once.
    private static final int ALL = CHANNELS;

    private final String mBeaconAddress;
    private final String mName;
    private final List<String> mLocations;
    private final Set<Socket> mClients = ConcurrentHashMap.newKeySet();
    private volatile boolean mRunning;
    private volatile boolean mScoutEnabled;
    private final int mChannelMask;
    private final int mSoundMs;
    private final int mSilenceMs;
    private final String mRelativeLoudness;
    private final double[] mLevels = new double[CHANNELS];
    private final double[] mGains = new double[CHANNELS];
    private final double mAmbient;
    private volatile boolean mPlaying;
    private volatile int mPlayingChannel = -1;
    private ServerSocket mServer;
    private DatagramSocket mBeacon;

    public PcService(Properties settings) throws IOException {
        mBeaconAddress = settings.getProperty("xvisor.beacon.address", "127.0.0.1");
        mName = settings.getProperty("xvisor.pc.name", InetAddress.getLocalHost().getHostName());
        mLocations = Files.readAllLines(Paths.get(settings.getProperty("xvisor.sound.locations", "stubs/sound-locations.txt")));
        mScoutEnabled = Boolean.parseBoolean(settings.getProperty("xvisor.scout.enabled", "false"));
        mChannelMask = Integer.decode(settings.getProperty("xvisor.channel.mask", "0x3F"));
        mSoundMs = Integer.parseInt(settings.getProperty("xvisor.sound.ms", "1000"));
        mSilenceMs = Integer.parseInt(settings.getProperty("xvisor.silence.ms", "500"));
        mRelativeLoudness = settings.getProperty("xvisor.relative.loudness", "0,0,0,0,0,0,0,0,0,0,0");
        String[] levels = settings.getProperty("xvisor.speaker.levels", "72,70,75,68,66,67,70,70,70,69,71").split(",");
        for (int channel = 0; channel < CHANNELS; channel++) {
            mLevels[channel] = Double.parseDouble(levels[channel].trim());
        }
        mAmbient = Double.parseDouble(settings.getProperty("xvisor.ambient.db", "40"));
    }

    public static void main(String[] args) throws Exception {
        new PcService(System.getProperties()).start();
        System.out.println("xVisor service stand-in: beacon to port " + BEACON_PORT + ", commands on port " + SERVER_PORT);
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        mRunning = true;
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), SERVER_PORT));
        mBeacon = new DatagramSocket();
        background(this::beacon);
        background(this::accept);
    }

    public void stop() {
        mRunning = false;
        mBeacon.close();
        close(mServer);
        for (Socket client : mClients) {
            close(client);
        }
    }

    public boolean isScoutEnabled() {
        return mScoutEnabled;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** The level at the listening spot now, in dB. */
    public double soundLevel() {
        int channel = mPlayingChannel;
        if (channel == ALL) {
            double power = 0;
            for (int c = 0; c < CHANNELS; c++) {
                if ((mChannelMask & (1 << c)) != 0) {
                    power += Math.pow(10, (mLevels[c] + mGains[c]) / 10);
                }
            }
            return 10 * Math.log10(power);
        }
        return channel < 0 ? mAmbient : mLevels[channel] + mGains[channel];
    }

    private void beacon() {
        byte[] text = BEACON.getBytes(StandardCharsets.UTF_8);
        while (mRunning) {
            try {
                mBeacon.send(new DatagramPacket(text, text.length, InetAddress.getByName(mBeaconAddress), BEACON_PORT));
                Thread.sleep(1000);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    private void accept() {
        while (mRunning) {
            try {
                Socket client = mServer.accept();
                mClients.add(client);
                background(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the client's text, which may hold several messages or part of one. */
    private void serve(Socket client) {
        Connection connection = new Connection(client);
        StringBuilder pending = new StringBuilder();
        char[] buffer = new char[1024];
        try (Reader in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                pending.append(buffer, 0, n);
                for (int end; (end = pending.indexOf(MSG_END)) >= 0; ) {
                    String[] parts = pending.substring(0, end).split(":", 3);
                    pending.delete(0, end + MSG_END.length());
                    if (parts.length >= 2) {
                        handle(connection, parts[0], parts[1], parts.length > 2 ? parts[2] : null);
                    }
                }
            }
        } catch (IOException ignored) {
            // The client went away.
        } finally {
            connection.mStreaming = false;
            mClients.remove(client);
            close(client);
        }
    }

    /** Answers one message; payload is null when the message has none. */
    private void handle(Connection connection, String type, String command, String payload) throws IOException {
        switch (type + ":" + command) {
            case "4:GET_PC_NAME":
                connection.send("4:PC_NAME:" + mName);
                break;
            case "3:ENABLE":
            case "3:DISABLE":
                mScoutEnabled = command.equals("ENABLE");
                connection.send(mScoutEnabled ? "3:IS_ENABLED" : "3:IS_DISABLED");
                break;
            case "3:GET_STATUS":
                connection.send(mScoutEnabled ? "3:IS_ENABLED" : "3:IS_DISABLED");
                break;
            case "1:START_SENDING":
                if (!connection.mStreaming) {
                    connection.mStreaming = true;
                    background(() -> streamLocations(connection));
                }
                break;
            case "1:STOP_SENDING":
                connection.mStreaming = false;
                break;
            case "2:GET_PLAYBACK_CONFIG":
                connection.send("2:PLAYBACK_CONFIG:" + mChannelMask + "," + mSoundMs + "," + mSilenceMs + "," + mRelativeLoudness);
                break;
            case "2:PLAY_ALL_CHANNELS":
                if (!mPlaying) {
                    mPlaying = true;
                    connection.send("2:PLAY_STARTED");
                    background(() -> playAllChannels(connection));
                }
                break;
            case "2:RECV_CALIB_ADJ":
                String[] adjustments = payload.split(",");
                for (int i = 0; i + 2 < adjustments.length; i += 3) {
                    mGains[Integer.parseInt(adjustments[i])] += Double.parseDouble(adjustments[i + 2]);
                }
                connection.send("2:ADJUSTED");
                break;
            case "2:CALIB_DONE":
                mPlaying = false;
                break;
        }
    }

    /** A tone on all channels of the mask at once first, which the app drops, then one on each channel of the mask in ascending bit order. */
    private void playAllChannels(Connection connection) {
        try {
            for (int tone = -1; tone < CHANNELS && mPlaying; tone++) {
                if (tone < 0 || (mChannelMask & (1 << tone)) != 0) {
                    mPlayingChannel = tone < 0 ? ALL : tone;
                    Thread.sleep(mSoundMs);
                    mPlayingChannel = -1;
                    Thread.sleep(mSilenceMs);
                }
            }
            if (mPlaying) {
                mPlaying = false;
                connection.send("2:ALL_CHANNELS_DONE");
            }
        } catch (IOException | InterruptedException e) {
            mPlayingChannel = -1;
            mPlaying = false;
        }
    }

    /** Sends the file's lines one by one, then empty readings while nothing sounds. */
    private void streamLocations(Connection connection) {
        try {
            for (int line = 0; connection.mStreaming; line++) {
                connection.send("1:SONIC_LOCATIONS:" + (line < mLocations.size() ? mLocations.get(line) : ""));
                Thread.sleep(LOCATION_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException e) {
            connection.mStreaming = false;
        }
    }

    private void background(Runnable job) {
        Thread thread = new Thread(job, "xvisor-service");
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** One app connection. */
    private static class Connection {
        private final Socket mSocket;
        volatile boolean mStreaming;

        Connection(Socket socket) {
            mSocket = socket;
        }

        synchronized void send(String message) throws IOException {
            OutputStream out = mSocket.getOutputStream();
            out.write((message + MSG_END).getBytes(StandardCharsets.UTF_8));
            out.flush();
            try {
                Thread.sleep(MESSAGE_GAP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
