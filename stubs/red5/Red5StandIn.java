// Stand-in for the Red5 server: loads the webapp on Red5's own classes and delivers a client's events, one command a line.
package red5;

import java.util.Scanner;

import org.apache.mina.core.session.DummySession;
import org.red5.io.utils.ObjectMap;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.so.ISharedObjectService;
import org.red5.server.net.rtmp.RTMPMinaConnection;
import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.service.PendingCall;
import org.red5.server.so.SharedObjectService;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.util.ScopeUtils;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

public class Red5StandIn {
    static IScope scope;
    static RTMPMinaConnection conn;

    public static void start() {
        System.setProperty("red5.deployment.type", "bootstrap");
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        FileSystemXmlApplicationContext core = new FileSystemXmlApplicationContext("stubs/red5-core.xml");
        FileSystemXmlApplicationContext web = new FileSystemXmlApplicationContext(
                new String[] { "src/main/webapp/WEB-INF/red5-web.xml" }, core);
        scope = (IScope) web.getBean("web.scope");
    }

    public static String run(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
        case "connect":
            conn = new RTMPMinaConnection();
            conn.setIoSession(new DummySession());
            conn.setStateCode(RTMP.STATE_CONNECTED);
            Red5.setConnectionLocal(conn);
            return String.valueOf(conn.connect(scope));
        case "disconnect":
            scope.disconnect(conn);
            return String.valueOf(scope.getClientConnections().contains(conn));
        case "so":
            ISharedObjectService service = (ISharedObjectService) ScopeUtils.getScopeService(scope,
                    ISharedObjectService.class, SharedObjectService.class, false);
            service.createSharedObject(scope, "elastixConferenceVideo_" + w[1], false);
            ISharedObject so = service.getSharedObject(scope, "elastixConferenceVideo_" + w[1]);
            ObjectMap<String, ObjectMap<String, String>> streams = new ObjectMap<>();
            for (int i = 2; i < w.length; i++) {
                streams.put("videoconf_" + w[1] + "_" + w[i], new ObjectMap<String, String>());
            }
            so.setAttribute("confStreams", streams);
            return so.getName() + " " + so.getAttribute("confStreams");
        case "close":
            ClientBroadcastStream stream = new ClientBroadcastStream();
            stream.setScope(scope);
            stream.setPublishedName(w[1]);
            stream.close();
            return "closed " + w[1];
        default:
            // Every argument is parsed as a Double, so a non-numeric word throws here, unlike a
            // real Red5 client call, which can carry strings.
            Object[] args = new Object[w.length - 1];
            for (int i = 1; i < w.length; i++) {
                args[i - 1] = Double.valueOf(w[i]);
            }
            PendingCall call = new PendingCall(w[0], args);
            scope.getContext().getServiceInvoker().invoke(call, scope);
            return String.valueOf(call.getResult());
        }
    }

    public static void main(String[] args) {
        start();
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            System.out.println(run(in.nextLine()));
        }
        System.exit(0);
    }
}
