/*
 * Stateless singleton that runs two probes over ordinary JVM sockets. The first sends a DNS A
 * query by UDP to port 53 of a given host. The second makes an HTTP GET to a URL and reads a
 * capped amount of the body. Neither method calls any socket protect or bind step itself. Both
 * raise timeouts to at least 250 ms, release their socket or connection on success and on failure,
 * and rethrow any failure to the caller.
 */
package com.obvoro.client.tunnel.engine;

import kotlin.jdk7.AutoCloseableKt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;


public final class CapturedTunAndroidXrayProtectedProbeTransport implements AndroidXrayProtectedProbeTransport {

    public static final CapturedTunAndroidXrayProtectedProbeTransport INSTANCE = new CapturedTunAndroidXrayProtectedProbeTransport();

    private CapturedTunAndroidXrayProtectedProbeTransport() {
    }

    @Override // com.obvoro.client.tunnel.engine.AndroidXrayProtectedProbeTransport
    public boolean queryProtectedDns(String host, String domain, int timeoutMs) throws IOException {
        // The packet builder here and the response validator below receive the same constant, so
        // the two must be changed together.
        byte[] buildProtectedDnsAQueryPacket = AndroidLibXrayRuntimeKt.buildProtectedDnsAQueryPacket(domain, 20044);
        DatagramSocket datagramSocket = new DatagramSocket();
        boolean validateProtectedDnsAResponsePacket;
        try {
            // Timeouts below 250 ms are raised to 250, so 100 becomes 250 while 3000 stays.
            // receive then throws SocketTimeoutException if no reply arrives in time.
            datagramSocket.setSoTimeout(timeoutMs < 250 ? 250 : timeoutMs);
            // When host is not a literal, InetAddress.getByName may resolve it through the system
            // resolver before the query is sent.
            datagramSocket.send(new DatagramPacket(buildProtectedDnsAQueryPacket, buildProtectedDnsAQueryPacket.length, new InetSocketAddress(InetAddress.getByName(host), 53)));
            // A 512-byte buffer fits a classic UDP DNS message; a longer datagram is truncated to
            // the buffer size.
            byte[] buffer = new byte[512];
            DatagramPacket datagramPacket = new DatagramPacket(buffer, 512);
            datagramSocket.receive(datagramPacket);
            // Only the bytes actually received are validated, so leftover bytes past getLength are
            // never checked.
            validateProtectedDnsAResponsePacket = AndroidLibXrayRuntimeKt.validateProtectedDnsAResponsePacket(Arrays.copyOf(buffer, datagramPacket.getLength()), 20044);
        } catch (Throwable th) {
            // closeFinally closes the socket and attaches any close failure to th as a suppressed
            // exception before th is rethrown.
            AutoCloseableKt.closeFinally(datagramSocket, th);
            throw th;
        }
        datagramSocket.close();
        return validateProtectedDnsAResponsePacket;
    }

    @Override // com.obvoro.client.tunnel.engine.AndroidXrayProtectedProbeTransport
    public ProtectedHttpsProbeSample fetchProtectedHttps(String url, int timeoutMs, int maxBytes) throws IOException {
        URLConnection openConnection = new URL(url).openConnection();
        HttpURLConnection httpURLConnection = (HttpURLConnection) openConnection;
        httpURLConnection.setRequestMethod("GET");
        // Redirects are not followed, so a 3xx status and its Location header reach the sample
        // unchanged.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setConnectTimeout(timeoutMs < 250 ? 250 : timeoutMs);
        httpURLConnection.setReadTimeout(timeoutMs < 250 ? 250 : timeoutMs);
        httpURLConnection.setRequestProperty("Accept", "text/plain, application/json");
        httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
        httpURLConnection.setRequestProperty("Connection", "close");
        try {
            int responseCode = httpURLConnection.getResponseCode();
            String headerField = httpURLConnection.getHeaderField("Location");
            // Non-2xx bodies come from getErrorStream, which can be null; the sample then carries
            // an empty body.
            InputStream errorStream = 200 <= responseCode && responseCode < 300 ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] byteArray;
            try {
                if (errorStream != null) {
                    try {
                        byte[] buffer = new byte[4096];
                        // Read at most maxBytes (at least one) from the response body
                        int remaining = maxBytes < 1 ? 1 : maxBytes;
                        while (remaining > 0) {
                            // Each read asks for at most the buffer size or the remaining
                            // allowance. For example, maxBytes 5000 reads at most 4096 bytes and
                            // then at most 904, so the body never exceeds the cap.
                            int read = errorStream.read(buffer, 0, Math.min(buffer.length, remaining));
                            // A read result of 0 or -1 ends the loop early, so a body shorter than
                            // the cap is returned whole.
                            if (read <= 0) {
                                break;
                            }
                            byteArrayOutputStream.write(buffer, 0, read);
                            remaining -= read;
                        }
                    } catch (Throwable th) {
                        AutoCloseableKt.closeFinally(errorStream, th);
                        throw th;
                    }
                    errorStream.close();
                }
                byteArray = byteArrayOutputStream.toByteArray();
            } catch (Throwable th) {
                AutoCloseableKt.closeFinally(byteArrayOutputStream, th);
                throw th;
            }
            byteArrayOutputStream.close();
            ProtectedHttpsProbeSample protectedHttpsProbeSample = new ProtectedHttpsProbeSample(responseCode, headerField, byteArray);
            // The connection is disconnected on both the success path and the failure path below.
            httpURLConnection.disconnect();
            return protectedHttpsProbeSample;
        } catch (Throwable th) {
            httpURLConnection.disconnect();
            throw th;
        }
    }
}
