/*
 * Stand-in for Cling's org.fourthline.cling.controlpoint.ControlPoint. search() sends one SSDP
 * M-SEARCH (ST ssdp:all) from a fresh UDP socket to the search address (the UPnP multicast group
 * 239.255.255.250:1900 unless a "host:port" is given), listens for answers for MX + 1 seconds,
 * fetches the description at each new LOCATION over HTTP and adds the device, with its services,
 * to the Registry. execute() runs an action callback (a SOAP POST). Both run on this control
 * point's own threads. Only the root device of a description is read.
 */
package org.fourthline.cling.controlpoint;

import android.util.Log;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ControlPoint {

    private static final String TAG = "ControlPoint";
    private static final String MULTICAST_ADDRESS = "239.255.255.250:1900";
    private static final int MX_SECONDS = 3;

    private final Registry registry;
    private final String searchAddress;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "upnp-control-point");
        thread.setDaemon(true);
        return thread;
    });

    /** @param searchAddress "host:port" to send M-SEARCH to; null or empty for the multicast group */
    public ControlPoint(Registry registry, String searchAddress) {
        this.registry = registry;
        this.searchAddress = searchAddress == null || searchAddress.isEmpty() ? MULTICAST_ADDRESS : searchAddress;
    }

    public void search() {
        executor.execute(this::searchNow);
    }

    /**
     * Cling's execute(ActionCallback) returns a Future; this one returns nothing, so a caller
     * cannot wait for or cancel the action.
     */
    public void execute(ActionCallback callback) {
        executor.execute(callback);
    }

    /**
     * Cling's ControlPoint has no shutdown(); here it interrupts the pool's running search and
     * action threads and drops any queued tasks.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    private void searchNow() {
        int colon = searchAddress.lastIndexOf(':');
        String host = searchAddress.substring(0, colon);
        int port = Integer.parseInt(searchAddress.substring(colon + 1));
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + searchAddress + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + MX_SECONDS + "\r\n"
                + "ST: ssdp:all\r\n\r\n";
        byte[] data = request.getBytes(StandardCharsets.US_ASCII);
        Set<String> locations = new HashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            long deadline = System.currentTimeMillis() + (MX_SECONDS + 1) * 1000L;
            byte[] buffer = new byte[2048];
            while (!Thread.currentThread().isInterrupted()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String location = header(new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.US_ASCII), "LOCATION");
                if (location != null && locations.add(location)) {
                    try {
                        registry.addDevice(readDescription(new URL(location)));
                    } catch (Exception e) {
                        Log.w(TAG, "Could not read device description at " + location, e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Search failed", e);
        }
    }

    /** The value of a header of an HTTP-over-UDP answer with a 200 status line, or null. */
    private static String header(String message, String name) {
        String[] lines = message.split("\r\n");
        if (lines.length == 0 || !lines[0].startsWith("HTTP/1.1 200")) {
            return null;
        }
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static Device<Object, Object, Service> readDescription(URL location) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) location.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        Document document;
        try (InputStream in = connection.getInputStream()) {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            connection.disconnect();
        }
        Element root = document.getDocumentElement();
        String urlBase = text(root, "URLBase");
        URL base = urlBase != null ? new URL(urlBase) : location;
        Element device = child(root, "device");
        if (device == null) {
            throw new IllegalArgumentException("no <device> in description");
        }
        List<Service> services = new ArrayList<>();
        Element serviceList = child(device, "serviceList");
        if (serviceList != null) {
            for (Node n = serviceList.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "service".equals(n.getNodeName())) {
                    String type = text((Element) n, "serviceType");
                    String controlURL = text((Element) n, "controlURL");
                    if (type != null && controlURL != null) {
                        // Cling fetches each service's SCPD description before registering the
                        // device; here only the service type and control URL are kept, so the
                        // services carry no actions or state variables.
                        services.add(new Service<Object, Object>(type, new URL(base, controlURL)));
                    }
                }
            }
        }
        String udn = text(device, "UDN");
        if (udn == null) {
            udn = location.toString();
        }
        String manufacturer = text(device, "manufacturer");
        String modelName = text(device, "modelName");
        String display = ((manufacturer != null ? manufacturer : "") + " "
                + (modelName != null ? modelName : "")).trim();
        return new Device<>(udn, new DeviceDetails(text(device, "friendlyName")),
                display.isEmpty() ? null : display, services);
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        if (e == null) {
            return null;
        }
        String text = e.getTextContent().trim();
        return text.isEmpty() ? null : text;
    }
}
