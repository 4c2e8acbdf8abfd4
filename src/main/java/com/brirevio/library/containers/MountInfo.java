/*
 * Turns a set of stream servers into a sequence of full stream URLs for one mount. Callers add
 * servers and set the mount name, suffixes and HLS and sideband flags, then call nextMountPoint
 * repeatedly. The first call builds a list of base URLs ordered by port, and each call removes and
 * uses the next one, returning null once the list is empty. When both HLS and sideband are
 * enabled, each URL gets a random sbmid session parameter, which is also stored in the sideband
 * resource path. The list is built only once, so servers added after the first call are never
 * used.
 */
package com.brirevio.library.containers;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MountInfo {

    @SuppressLint("DefaultLocale")
    private static final String BASE_URL_FORMAT = "http://%s:%d/";

    private String mMount;
    /**
     * Null until the first nextMountPoint call; after that it holds the base URLs not yet handed
     * out, in order.
     */
    private ArrayList<String> mMountResourceAddressList;

    private ArrayList<MountServerInfo> mMountServerInfoArrayList = new ArrayList<MountServerInfo>();

    public void setHlsAvailable(boolean hls) {
        this.mHlsAvailable = hls;
    }

    private boolean mHlsAvailable;

    public void setSideBandAvailable(boolean sideBandAvailable) {
        this.mSideBandAvailable = sideBandAvailable;
    }

    private boolean mSideBandAvailable;

    private String mMountSuffix = "";

    public void setMount(String mount) {
        this.mMount = mount;
    }

    public void setMountSuffix(String mountSuffix) {
        this.mMountSuffix = mountSuffix;
    }

    private String mSideBandSuffix = "";

    public void setSideBandSuffix(String mSideBandSuffix) {
        this.mSideBandSuffix = mSideBandSuffix;
    }

    /**
     * Set only by nextMountPoint in HLS mode and overwritten on each such call; null before that.
     */
    private String mSideBandResourcePath;

    public String getSideBandResourcePath() {
        return mSideBandResourcePath;
    }

    public MountInfo() {
    }

    public void addStreamServer(MountServerInfo serverInfo) {
        // Servers that fail isValid are dropped without notice; serverInfo must be non-null.
        if (serverInfo.isValid()) {
            mMountServerInfoArrayList.add(serverInfo);
        }
    }

    @SuppressLint("DefaultLocale")
    public String nextMountPoint(String dist, String tgt, String uuid, String requestParams, boolean andoTagEnabled) {
        if (mMountResourceAddressList == null) {
            buildMountResourceList();
        }
        if (mMountResourceAddressList == null || mMountResourceAddressList.isEmpty()) {
            return null;
        }

        // Removing the entry means each address is tried once; nothing refills the list.
        String mp = mMountResourceAddressList.remove(0);
        String mount = mp + getMountPathWithDefaultParams(dist, tgt)
            + extraMountParams(uuid, requestParams, andoTagEnabled);
        if (isMountPointHLS()) {
            String hlsSessionParam = randomSideBandSessionParameter();
            // The stream URL and the sideband path share the same sbmid, which ties the two
            // together.
            mSideBandResourcePath = mp + String.format(Locale.getDefault(), "%s?%s",
                    sideBandMountName(), hlsSessionParam);
            mount += String.format(Locale.getDefault(), "&%s", hlsSessionParam);
        }
        return mount;
    }

    private String extraMountParams(String uuid, String requestParam, boolean andoTagEnabled) {
        String uuidParam = uuid != null ? "&uuid=" + uuid : "";
        // requestParam is appended as is, so it should begin with "&"; a null value is appended as
        // the text "null".
        String androidauto = andoTagEnabled ? "&ttag=platform:androidauto" : "";
        return uuidParam + requestParam + androidauto;
    }

    public String getMountPathWithDefaultParams(String dist, String tgt) {
        // Returns the mount path and query without any server address.
        return String.format(Locale.getDefault(), "%s?%s", streamMountName(),
                streamMountParams(dist, tgt));
    }

    private String streamMountName() {
        return mMount + mMountSuffix;
    }

    private String sideBandMountName() {
        return mMount + mSideBandSuffix;
    }

    private String streamMountParams(String dist, String tgt) {
        return String.format(Locale.getDefault(), "streamtheworld_user=1&SRC=CBS&DIST=%s&TGT=%s",
                dist, tgt);
    }

    private String randomSideBandSessionParameter() {
        return String.format(Locale.getDefault(), "sbmid=%s", UUID.randomUUID().toString());
    }

    public boolean isMountPointHLS() {
        return mHlsAvailable && mSideBandAvailable;
    }

    @SuppressLint("UseSparseArrays")
    private void buildMountResourceList() {
        // Guards against rebuilding, which would restore addresses that have already been
        // consumed.
        if (mMountResourceAddressList != null) {
            return;
        }
        mMountResourceAddressList = new ArrayList<String>();
        if (mMountServerInfoArrayList.size() <= 0) {
            return;
        }

        // Group server addresses by port so lower ports are tried first
        Map<Integer, ArrayList<String>> portServerMap = new HashMap<Integer, ArrayList<String>>();
        for (MountServerInfo serverInfo : mMountServerInfoArrayList) {
            for (Integer port : serverInfo.getServerPorts()) {
                ArrayList<String> serverAddresses = portServerMap.get(port);
                if (serverAddresses == null) {
                    serverAddresses = new ArrayList<String>();
                    portServerMap.put(port, serverAddresses);
                }
                // Locale.US keeps the port digits ASCII.
                serverAddresses.add(String.format(Locale.US, BASE_URL_FORMAT,
                        serverInfo.getServerIP(), port));
            }
        }

        ArrayList<Integer> ports = new ArrayList<Integer>(portServerMap.keySet());
        // Ports are sorted in ascending order, and servers keep their insertion order within a
        // port. For example, server A with ports 443 and 80 and server B with port 80 give A:80,
        // B:80, A:443.
        Collections.sort(ports);
        for (Integer port : ports) {
            mMountResourceAddressList.addAll(portServerMap.get(port));
        }
    }

    /**
     * Counts the addresses still unused; the list is null until the first nextMountPoint call, so
     * calling this earlier throws.
     */
    public int mountInfoListSize() {
        return mMountResourceAddressList.size();
    }
}
