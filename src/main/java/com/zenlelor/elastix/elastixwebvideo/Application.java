/*
 * Red5 application that keeps a "confStreams" attribute on shared objects in the application
 * scope, a map from stream names to per-stream property maps. When a broadcast ends, that stream's
 * entry is removed from every shared object that holds it. Clients can read each user's chosen
 * stream, or set it, through the "reproduciendo" property. All reads and writes go through
 * leerCopiaConfStreams and asignarCopiaConfStreams, and the whole map is written back with
 * setAttribute after each change. appStart must run first, because it stores the scope these
 * methods use.
 */
package com.zenlelor.elastix.elastixwebvideo;

import org.red5.io.utils.ObjectMap;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.ApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IServerStream;

public class Application extends ApplicationAdapter {
    /**
     * Set in appStart; the shared-object lookups below use it as their scope.
     */
    private IScope appScope;
    private IServerStream serverStream;

    @Override
    public boolean appStart(IScope app) {
        // The logger is replaced before the parent's appStart runs, so the info line after it goes
        // to the "elastixConferenceVideo" logger.
        log = Red5LoggerFactory.getLogger(this.getClass(), "elastixConferenceVideo");
        super.appStart(app);
        log.info("Elastix Conference Video appStart");
        this.appScope = app;
        return true;
    }

    /**
     * Called when a client is connected.
     *
     * @param conn Connection object
     *
     * @return result of the parent adapter's appConnect
     */
    @Override
    public boolean appConnect(IConnection conn, Object[] params) {
        log.info("Elastix Conference Video  appConnect");

        return super.appConnect(conn, params);
    }

    @Override
    public void appDisconnect(IConnection conn) {
        log.info("Elastix Conference Video appDisconnect");
        // close the stream
        if (appScope == conn.getScope()) {
            if (serverStream != null) {
                serverStream.close();
            }
        }
        super.appDisconnect(conn);
    }

    /**
     * Broadcast stream has ended. Removes the stream's entry from the confStreams
     * attribute of every shared object in the application scope.
     *
     * @param stream Broadcast stream that was closed
     */
    @Override
    public void streamBroadcastClose(IBroadcastStream stream) {
        // The parent handles the stream close first; the cleanup of confStreams follows.
        super.streamBroadcastClose(stream);

        // Quitar el video de la copia de confStreams de cada objeto compartido
        String sNombreVideo = stream.getPublishedName();
        // Example: when "videoconf_7_3" stops publishing, each shared object whose map has that
        // key gets the map written back without it. Maps without the key are left untouched.
        for (String sNombreSO : getSharedObjectNames(appScope)) {
            ObjectMap<String, ObjectMap<String, String>> m = leerCopiaConfStreams(sNombreSO);
            if (m != null) {
                if (m.containsKey(sNombreVideo)) {
                    log.debug("streamBroadcastClose: quitando información de video "+sNombreVideo);
                    m.remove(sNombreVideo);
                    log.debug("streamBroadcastClose: re-asignando a confStreams...");
                    asignarCopiaConfStreams(sNombreSO, m);
                }
            }
        }
    }

    /**
     * Returns null when the shared object does not exist, confStreams is unset, or it is not an
     * ObjectMap. The cast checks only the outer type, not the generic types inside it.
     */
    @SuppressWarnings("unchecked")
    private ObjectMap<String, ObjectMap<String, String>> leerCopiaConfStreams(String sNombreSO) {
        ISharedObject so = getSharedObject(appScope, sNombreSO);
        if (so == null) {
            log.debug("leerCopiaConfStreams: nombre inválido de objeto compartido: " + sNombreSO);
            return null;
        }
        try {
            ObjectMap<String, ObjectMap<String, String>> m;
            m = (ObjectMap<String, ObjectMap<String, String>>)so.getAttribute("confStreams");

            if (m == null) {
                log.error("leerCopiaConfStreams: confStreams no ha sido seteado");
            }
            return m;
        } catch (ClassCastException e) {
            log.error("leerCopiaConfStreams: confStreams no es de tipo ObjectMap<String, ObjectMap<String, String>>");
        }
        return null;
    }

    private void asignarCopiaConfStreams(String sNombreSO, ObjectMap<String, ObjectMap<String, String>> m)
    {
        ISharedObject so = getSharedObject(appScope, sNombreSO);
        if (so == null) {
            log.error("asignarCopiaConfStreams: nombre inválido de objeto compartido: " + sNombreSO);
        } else {
            so.setAttribute("confStreams", m);
        }
    }

    /**
     * Example: conference 7 reads "elastixConferenceVideo_7" and returns user key → stream being
     * played. Users with no "reproduciendo" entry are skipped, and the result is null when the map
     * cannot be read.
     */
    public ObjectMap<String, String> getConferenceVideoChoices(int iConferenceId)
    {
        String sNombreSO = "elastixConferenceVideo_" + iConferenceId;
        ObjectMap<String, ObjectMap<String, String>> m = leerCopiaConfStreams(sNombreSO);
        if (m == null) return null;

        ObjectMap<String, String> r = new ObjectMap<String, String>();
        for (String sUserKey : m.keySet()) {
            ObjectMap<String, String> p = m.get(sUserKey);
            if (p.containsKey("reproduciendo")) {
                r.put(sUserKey, p.get("reproduciendo"));
            }
        }
        return r;
    }

    /**
     * Example: conference 7, user 2, target 3 sets "reproduciendo" of "videoconf_7_2" to
     * "videoconf_7_3". It returns false when the map is unreadable or either key is absent.
     */
    public boolean setConferenceVideoChoice(int iConferenceId, int iUserId, int iTargetId)
    {
        String sNombreSO = "elastixConferenceVideo_" + iConferenceId;
        ObjectMap<String, ObjectMap<String, String>> m = leerCopiaConfStreams(sNombreSO);
        if (m == null) return false;

        String sNombreUsuario = "videoconf_" + iConferenceId + "_" + iUserId;
        String sNombreVideo   = "videoconf_" + iConferenceId + "_" + iTargetId;
        if (!m.containsKey(sNombreUsuario)) return false;
        if (!m.containsKey(sNombreVideo)) return false;

        m.get(sNombreUsuario).put("reproduciendo", sNombreVideo);
        // Writes the changed map back to the shared object.
        asignarCopiaConfStreams(sNombreSO, m);
        return true;
    }
}
