/*
 * Runs a real nginx with the RTMP module as a child process. start writes a config into a temp
 * prefix, launches nginx in the foreground and polls its port until connections succeed. url and
 * recording give the publish address and the .flv that "record all" writes per stream name. stop
 * ends the process but keeps the folder, port and recordings, so a later start serves the same
 * URLs and files again.
 */
package com.solvevia.mysohalivestreamsdk.network;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Debian's nginx with the RTMP module on 127.0.0.1 and a free port, in a temp folder; application
 * "live" records every stream to records/STREAM.flv.
 */
public class NginxRtmp {

    /**
     * Null until the first start. It also marks whether the folder and port have been chosen.
     */
    private File prefix;
    private File records;
    private int port;
    private Process process;

    public void start() throws IOException, InterruptedException {
        if (prefix == null) { // a second start serves again on the same port
            prefix = Files.createTempDirectory("nginx-rtmp").toFile();
            records = new File(prefix, "records");
            records.mkdirs();
            // Binding port 0 lets the OS pick a free port. The socket is closed again so that
            // nginx can bind it.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        File conf = new File(prefix, "nginx.conf");
        // The config is rewritten on every start with the same prefix, port and record path.
        Files.writeString(conf.toPath(), "user root;\n"
                + "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "pid " + prefix + "/nginx.pid;\n"
                + "error_log " + prefix + "/error.log info;\nevents {}\n"
                + "rtmp { server { listen 127.0.0.1:" + port + "; application live {"
                + " live on; record all; record_path " + records + "; } } }\n");
        // "daemon off" keeps nginx in the foreground, so this Process is nginx itself and destroy
        // stops it. All output goes to out.log, which a failed start quotes.
        process = new ProcessBuilder("/usr/sbin/nginx", "-c", conf.getPath(), "-p", prefix.getPath(),
                "-g", "daemon off;").redirectErrorStream(true)
                .redirectOutput(new File(prefix, "out.log")).start();
        // Tries a connection every 50 ms for up to 5 s. A successful connect means nginx is
        // listening. A process that has already exited fails at once rather than after the
        // timeout.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !process.isAlive()) {
                    throw new IOException("nginx did not start: "
                            + Files.readString(new File(prefix, "out.log").toPath()), e);
                }
            }
        }
    }

    public String url(String stream) {
        return "rtmp://127.0.0.1:" + port + "/live/" + stream;
    }

    /** The file nginx records the stream into. */
    public File recording(String stream) {
        return new File(records, stream + ".flv");
    }

    /**
     * Waits 5 s for a normal exit before forcing one. Setting process to null makes a second stop
     * do nothing.
     */
    public void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
            process = null;
        }
    }
}
