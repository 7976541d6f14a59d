/*
 * Finds devices on the local network on a background AsyncTask by broadcasting a UDP request and
 * collecting the replies. The single shared instance keeps a reference to one DiscoveryTask, and
 * startDiscovery cancels that task before creating and executing a new one. onPreExecute resets
 * the found-address list and the pass count, then doInBackground runs up to three scan passes.
 * Each reply from a new IP is parsed into a key/value map and handed to the DiscoveryListener.
 * After the third completed pass the listener gets onDiscoveryComplete, while an I/O error ends
 * the run with onDiscoveryFailed.
 */
package jp.co.peldarel.dknetlib.discovery;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class DiscoveryManager {
    /**
     * The running task, or null when none has been started or the last one has finished or been
     * cancelled.
     */
    DiscoveryTask task;
    private static DiscoveryManager instance;
    /**
     * IPs already reported in the current run; all of the run's passes share it, so each device is
     * reported once per run.
     */
    private ArrayList<String> foundAddresses;
    /**
     * Counts passes that ran to the end in the current run; reaching 3 triggers
     * onDiscoveryComplete.
     */
    private int failureCount = 0;

    /**
     * Lazily creates the shared instance; synchronized so that concurrent first calls get the same
     * object.
     */
    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
        return instance;
    }

    public final synchronized void startDiscovery(DiscoveryListener listener) {
        cancel();
        this.task = new DiscoveryTask(listener);
        this.task.execute();
    }

    /**
     * cancel(true) may interrupt the background thread, and the scan loops stop at their next
     * isCancelled check.
     */
    public final void cancel() {
        if (this.task != null) {
            this.task.cancel(true);
            this.task = null;
        }
    }

    final class DiscoveryTask extends AsyncTask {
        private DiscoveryListener listener = null;

        public DiscoveryTask(DiscoveryListener listener) {
            this.listener = listener;
        }

        /**
         * Runs scanNetwork up to three times and returns early on cancellation. An IOException
         * reports onDiscoveryFailed once and ends the loop. FALSE is returned on every path.
         */
        private Boolean discoverWithRetries() {
            int i = 0;
            while (i < 3) {
                try {
                    scanNetwork();
                    if (isCancelled()) {
                        return Boolean.FALSE;
                    }
                    i++;
                } catch (IOException e) {
                    if (this.listener != null) {
                        this.listener.onDiscoveryFailed();
                    }
                    break;
                }
            }
            return Boolean.FALSE;
        }

        private synchronized void scanNetwork() throws IOException {
            String broadcast;
            NetworkUtils networkUtils = new NetworkUtils();
            ArrayList<NetworkUtils.InterfaceInfo> interfaces = NetworkUtils.getInterfaces();
            NetworkUtils.InterfaceInfo interfaceInfo = null;
            if (interfaces != null && !interfaces.isEmpty()) {
                // prefer a wlan interface, else take the first one
                for (int i = 0; i < interfaces.size(); i++) {
                    if (interfaces.get(i).name.contains("wlan")) {
                        interfaceInfo = interfaces.get(i);
                        break;
                    }
                }
                if (interfaceInfo == null) {
                    interfaceInfo = interfaces.get(0);
                }
            }
            if (interfaceInfo != null) {
                if (interfaceInfo.netmask != null) {
                    int ipNet = NetworkUtils.ipToInt(interfaceInfo.address);
                    int netMask = NetworkUtils.ipToInt(interfaceInfo.netmask);
                    int result = ipNet | (~netMask);
                    broadcast = String.format("%d.%d.%d.%d", new Object[]{Integer.valueOf((result >> 24) & 0xff), Integer.valueOf((result >> 16) & 0xff), Integer.valueOf((result >> 8) & 0xff), Integer.valueOf(result & 0xff)});
                } else {
                    broadcast = interfaceInfo.broadcast;
                }
            } else {
                broadcast = null;
            }
            // A "dknetlib.broadcast" setting takes the place of the address found above.
            broadcast = System.getProperty("dknetlib.broadcast", broadcast);
            // With no usable interface or broadcast, the pass fails without sending.
            if (broadcast == null) {
                throw new IOException("no broadcast address");
            }
            InetAddress serverAddress = InetAddress.getByName(broadcast);

            if (isCancelled()) {
                return;
            }
            DatagramSocket socket;
            try {
                // Bound to local port 30000, so replies sent back to the request's source port
                // arrive here; a bind failure surfaces as an IOException.
                DatagramSocket localUdpSocket = new DatagramSocket(30000);
                localUdpSocket.setBroadcast(true);
                localUdpSocket.setReuseAddress(true);

                socket = localUdpSocket;
            } catch (SocketException e) {
                throw new IOException(e.toString());
            }
            byte[] sendData = "PELDAREL_UDP/common/basic_info".getBytes("UTF-8");

            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, serverAddress, 30050);
            // Sends the request to port 30050 ten times, pausing 200 ms after each, about 2 s in
            // all. wait works as the pause because scanNetwork holds this task's monitor. An
            // interrupt from cancel(true) only cuts the pause short, and the isCancelled check
            // then ends the loop.
            int i = 0;
            while (true) {
                if (i >= 10) {
                    break;
                } else if (isCancelled()) {
                    socket.close();
                    return;
                } else {
                    try {
                        socket.send(sendPacket);
                        wait(200);
                    } catch (IOException e) {
                        socket.close();
                        throw new IOException(e.toString());
                    } catch (InterruptedException e2) {
                    }
                    i++;
                }
            }
            // Listens for 3 s. The 100 ms receive timeout keeps each wait short so cancellation is
            // checked often, and a timeout just starts the next turn of the loop.
            long start = new Date().getTime();
            do {
                try {
                    byte[] recvData = new byte[16384];
                    DatagramPacket receivePacket = new DatagramPacket(recvData, recvData.length);
                    socket.setSoTimeout(100);
                    socket.receive(receivePacket);
                    // substring(1) drops the leading '/' that InetAddress.toString prints when no
                    // host name is attached.
                    String ip = receivePacket.getAddress().toString().substring(1);
                    // Malformed UTF-8 makes the decoder throw, and the IOException handler turns
                    // that into a failed pass.
                    String recvString = Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength())).toString();
                    // Replies are comma-separated key=value fields. A field without exactly one
                    // '=', such as "x" or "a=b=c", is dropped. "ip" is stored first, so a reply
                    // field named ip overrides the sender's address.
                    String[] recvArray = recvString.split(",");
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("ip", ip);
                    for (String field : recvArray) {
                        String[] keyval = field.split("=");
                        if (keyval.length == 2) {
                            hashMap.put(keyval[0], keyval[1]);
                        }
                    }
                    // Repeat replies from an IP already seen in this run are ignored.
                    if (!DiscoveryManager.this.foundAddresses.contains(ip)) {
                        DiscoveryManager.this.foundAddresses.add(ip);
                        if (this.listener != null) {
                            this.listener.onDeviceFound(hashMap);
                        }
                    }
                } catch (SocketTimeoutException e3) {
                } catch (IOException e) {
                    socket.close();
                    throw new IOException(e.toString());
                }
                if (isCancelled()) {
                    socket.close();
                    return;
                }
            } while (new Date().getTime() - start < 3000);
            socket.close();
            // Only uncancelled passes that reach the end raise the count, and onDiscoveryComplete
            // fires once it reaches 3.
            if (!isCancelled() && ++DiscoveryManager.this.failureCount >= 3 && this.listener != null) {
                this.listener.onDiscoveryComplete();
            }
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            return discoverWithRetries();
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            // Once cleared, the null checks in the scan skip any further listener callbacks from
            // this task.
            this.listener = null;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Clears the manager's reference, so a later cancel() has nothing to stop.
            if (DiscoveryManager.this.task != null) {
                DiscoveryManager.this.task = null;
            }
        }

        @Override
        protected final void onPreExecute() {
            // Runs before doInBackground, so every run starts with an empty address list and zero
            // passes.
            DiscoveryManager.this.foundAddresses = new ArrayList<>();
            DiscoveryManager.this.failureCount = 0;
        }
    }
}
