package stubs.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for Amazon EC2 and CloudFormation, which can't be reached from here. It listens on
 * 127.0.0.1 as the HTTPS proxy that the plugin's clients are pointed at (https.proxyHost,
 * https.proxyPort), answers CONNECT for the AWS hosts that it serves, ends TLS with a key made at
 * its start by the JDK's keytool, and answers the AWS query API from state kept in memory
 * ({@link Ec2StandIn}, {@link CloudFormationStandIn}). The trust store for the plugin's JVM
 * (javax.net.ssl.trustStore, password "changeit") is written beside the key.
 */
public final class AwsStandIn
{
    public static final String PASSWORD = "changeit";

    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/]+)/");

    private final String accessKey;
    private final Set<String> hosts = new TreeSet<String>();
    private final Map<String, String> ec2Regions = new LinkedHashMap<String, String>();
    private final Ec2StandIn ec2;
    private final CloudFormationStandIn cloudFormation = new CloudFormationStandIn();
    private HttpsServer server;
    private ServerSocket proxy;

    private AwsStandIn(String accessKey, List<String> resources) throws IOException
    {
        this.accessKey = accessKey;
        this.ec2 = new Ec2StandIn(resources, ec2Regions);
        hosts.add("ec2.amazonaws.com");
        JsonNode services = new ObjectMapper().readTree(
                AwsStandIn.class.getResourceAsStream("/com/example/missingcloud/aws.json")).get("services");
        for (Iterator<Map.Entry<String, JsonNode>> it = services.getFields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> service = it.next();
            for (JsonNode region : service.getValue().get("regions")) {
                hosts.add(region.get("endpoint").getTextValue());
                if ("Elastic Compute Cloud".equals(service.getKey())) {
                    ec2Regions.put(region.get("name").getTextValue(), region.get("endpoint").getTextValue());
                }
            }
        }
    }

    /**
     * Usage: AwsStandIn PORT DIR ACCESS_KEY [RESOURCE...], where a RESOURCE is a volume,
     * vol-ID[,KEY=VALUE...], or an instance, i-ID,ebs|instance-store[,vol-ID...][,KEY=VALUE...];
     * KEY=VALUE pairs are the resource's tags.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 3) {
            System.err.println("usage: AwsStandIn PORT DIR ACCESS_KEY [vol-ID[,KEY=VALUE...]]"
                    + " [i-ID,ebs|instance-store[,vol-ID...][,KEY=VALUE...]]...");
            System.exit(2);
        }
        AwsStandIn standIn = start(Integer.parseInt(args[0]), new File(args[1]), args[2],
                Arrays.asList(args).subList(3, args.length));
        System.out.println("AWS stand-in: proxy on 127.0.0.1:" + standIn.getPort() + ", trust store "
                + trustStore(new File(args[1])) + " (password " + PASSWORD + ")");
    }

    /**
     * Makes a key and a trust store in the folder, then listens on 127.0.0.1 at the port (0 takes a free one).
     */
    public static AwsStandIn start(int port, File dir, String accessKey, List<String> resources) throws Exception
    {
        AwsStandIn standIn = new AwsStandIn(accessKey, resources);
        File keyStore = new File(dir, "keystore.p12");
        File certificate = new File(dir, "aws.cer");
        dir.mkdirs();
        keyStore.delete();
        trustStore(dir).delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        StringBuilder names = new StringBuilder();
        for (String host : standIn.hosts) {
            names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        }
        // The certificate is self-signed and valid for 30 days. Unlike the certificates of AWS,
        // which chain to public authorities, it is accepted by a client only through the trust
        // store written next.
        run(keytool, "-genkeypair", "-alias", "aws", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=ec2.amazonaws.com", "-ext", names.toString(), "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        run(keytool, "-exportcert", "-alias", "aws", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                "-file", certificate.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "aws", "-file", certificate.getPath(),
                "-storetype", "PKCS12", "-keystore", trustStore(dir).getPath(), "-storepass", PASSWORD);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        standIn.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        standIn.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();

        standIn.proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    Socket client = standIn.proxy.accept();
                    daemon(() -> standIn.tunnel(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return standIn;
    }

    public static File trustStore(File dir)
    {
        return new File(dir, "truststore.p12");
    }

    public int getPort()
    {
        return proxy.getLocalPort();
    }

    private static void run(String... command) throws IOException, InterruptedException
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        if (0 != process.waitFor()) {
            throw new IOException(String.join(" ", command) + ": " + output);
        }
    }

    private static void daemon(Runnable runnable)
    {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers one CONNECT: a served host is joined to the TLS server, any other is refused. */
    private void tunnel(Socket client)
    {
        try (Socket connection = client) {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String[] request = head.toString("ISO-8859-1").split("\r\n")[0].split(" ");
            String host = request.length > 1 ? request[1].replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT) : "";
            OutputStream out = connection.getOutputStream();
            if (!"CONNECT".equals(request[0]) || !hosts.contains(host)) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                daemon(() -> copy(upstream, connection));
                copy(connection, upstream);
            }
        } catch (IOException ended) {
            // the client went away
        }
    }

    private static void copy(Socket from, Socket to)
    {
        try {
            IOUtils.copy(from.getInputStream(), to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ended) {
            // either side closed
        }
    }

    /** Answers one query API request; all requests are answered one at a time. */
    private void handle(HttpExchange exchange) throws IOException
    {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        Map<String, String> params = new HashMap<String, String>();
        String form = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        for (String pair : (form + "&" + exchange.getRequestURI().getRawQuery()).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        boolean isEc2 = host.startsWith("ec2.");
        String action = params.get("Action");
        int status = 200;
        String body;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher credential = CREDENTIAL.matcher(null == authorization ? "" : authorization);
            String key = credential.find() ? credential.group(1) : params.get("AWSAccessKeyId");
            // Only the access key is compared; the signature and the secret key behind it are
            // never checked. AWS, unlike this stub, rejects a request whose signature does not
            // match the secret.
            if (!accessKey.equals(key)) {
                throw new AwsError(401, "AuthFailure", "AWS was not able to validate the provided access credentials");
            }
            body = isEc2 ? ec2.handle(action, params)
                    : cloudFormation.handle(action, params, host.split("\\.")[1]);
        } catch (AwsError error) {
            status = error.status;
            String detail = el("Code", error.code) + el("Message", error.getMessage());
            // Every error here is typed Sender, while AWS marks faults on its own side as
            // Receiver.
            body = isEc2 ? "<Response><Errors><Error>" + detail + "</Error></Errors>" + el("RequestID", UUID.randomUUID()) + "</Response>"
                    : "<ErrorResponse><Error>" + el("Type", "Sender") + detail + "</Error>" + el("RequestId", UUID.randomUUID()) + "</ErrorResponse>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** @return the element with the value as escaped text, or nothing for a null value */
    static String el(String name, Object value)
    {
        return null == value ? "" : "<" + name + ">" + StringEscapeUtils.escapeXml(value.toString()) + "</" + name + ">";
    }

    /** @return the time in ISO 8601 with milliseconds, in UTC */
    static String iso(long millis)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** @return the values of numbered parameters, such as VolumeId.1, VolumeId.2 for the prefix "VolumeId." */
    static List<String> numbered(Map<String, String> params, String prefix, String suffix)
    {
        List<String> values = new ArrayList<String>();
        for (int i = 1; params.containsKey(prefix + i + suffix); i++) {
            values.add(params.get(prefix + i + suffix));
        }
        return values;
    }
}
