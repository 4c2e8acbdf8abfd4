package com.brirevio.library.containers;

import java.util.ArrayList;
import java.util.List;

/**
 * One stream server of a provisioning reply: its address and the ports it serves the mount on.
 */
public class MountServerInfo {

    private String serverIP;
    /**
     * Ports are kept in the order added, duplicates included.
     */
    private final List<Integer> serverPorts = new ArrayList<Integer>();

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void addServerPort(int port) {
        serverPorts.add(port);
    }

    /**
     * This is the live list, not a copy, so changes by a caller change this server.
     */
    public List<Integer> getServerPorts() {
        return serverPorts;
    }

    /**
     * A server can be tried when it has an address and at least one port.
     */
    public boolean isValid() {
        return serverIP != null && serverIP.length() > 0 && !serverPorts.isEmpty();
    }
}
