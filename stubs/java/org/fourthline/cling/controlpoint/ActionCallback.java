/*
 * Stand-in for Cling's org.fourthline.cling.controlpoint.ActionCallback: run by
 * ControlPoint.execute() on a control-point thread, it POSTs its ActionInvocation as a SOAP request
 * to the service's control URL and calls success() on HTTP 200, otherwise failure() with the HTTP
 * status and the UPnPError description of the answer (UpnpResponse null when no answer came).
 */
package org.fourthline.cling.controlpoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.w3c.dom.NodeList;

public abstract class ActionCallback implements Runnable {

    protected final ActionInvocation actionInvocation;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    @Override
    public void run() {
        // Unlike Cling, which throws IllegalStateException when a remote action's callback runs
        // without a control point, this run() needs none and can be called directly on any thread.
        String serviceType = actionInvocation.getService().getTypeUrn();
        String action = actionInvocation.getActionName();
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + serviceType + "\">");
        for (Map.Entry<String, String> arg : actionInvocation.getInput().entrySet()) {
            body.append('<').append(arg.getKey()).append('>')
                    .append(escape(arg.getValue()))
                    .append("</").append(arg.getKey()).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");

        int status;
        String statusMessage;
        byte[] answer;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) actionInvocation.getService().getControlURL().openConnection();
            try {
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
                statusMessage = connection.getResponseMessage();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                answer = in != null ? readAll(in) : new byte[0];
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            failure(actionInvocation, null, "Connection error or no response received: " + e);
            return;
        }
        // Only HTTP 200 counts as success, and the answer body is then not parsed: Cling fills the
        // invocation's output arguments from the SOAP response, but here success() sees the
        // invocation with its input arguments only.
        if (status == HttpURLConnection.HTTP_OK) {
            success(actionInvocation);
        } else {
            String description = upnpErrorDescription(answer);
            failure(actionInvocation, new UpnpResponse(status, statusMessage),
                    "Error: " + (description != null ? description : "no UPnPError in answer")
                            + " (HTTP response was: " + status + " " + statusMessage + ")");
        }
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String upnpErrorDescription(byte[] answer) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            NodeList list = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer))
                    .getElementsByTagNameNS("*", "errorDescription");
            return list.getLength() > 0 ? list.item(0).getTextContent().trim() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
