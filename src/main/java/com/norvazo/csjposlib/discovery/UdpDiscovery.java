/*
 * Finds devices on the local IPv4 networks by UDP broadcast. search() opens one socket per local
 * non-loopback IPv4 address and starts a ReceiveTask thread, then a SendTask thread. It waits
 * until the sender reports its first broadcast or its end, and returns the send status while
 * receiving goes on in the background. The three share this object's package-private fields:
 * volatile enable flags that either side may clear, running flags, status codes, packet buffers
 * and the found lists. getDevices() and getIpAddresses() read the results, isBusy() reports a
 * running task, and stop() ends both tasks and closes the sockets.
 */
package com.norvazo.csjposlib.discovery;

import android.content.Context;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * WLNのローカルネットワークのUDPサーバー問合せ
 */
public final class UdpDiscovery {
    /**
     * Bytes that start every request SendTask sends; 19 bytes long, indexes 0 to 18.
     */
    static final byte[] requestHeader = new byte[]{
            0x57, 0x48, 0x45, 0x52, // [0-3]
            0x45, 0x20, 0x41, 0x52, // [4-7]
            0x45, 0x20, 0x59, 0x4f, // [8-11]
            0x55, 0x20, 0x4b, 0x43, // [12-15]
            0x33, 0x30, 0x30        //[16-18]
    };
    /**
     * Prefix a reply must start with for ReceiveTask to accept it. Its 13 bytes also mark where
     * the reply fields begin.
     */
    static final byte[] responseHeader = new byte[]{
            0x54, 0x48, 0x49, 0x53, // [0-3]
            0x20, 0x49, 0x53, 0x20, // [4-7]
            0x4b, 0x43, 0x33, 0x30, // [8-11]
            0x30                    //[12]
    };
    static final int responseHeaderLength = responseHeader.length;

    // 応答データ内の各項目の位置
    static final int macOffset = responseHeaderLength + 0;
    static final int modelOffset = macOffset + 6;
    static final int nameOffset = modelOffset + 16;
    static final int descriptionOffset = nameOffset + 20;
    static final int versionOffset = descriptionOffset + 32;
    static final int codeOffset = versionOffset + 8;
    static final int dateOffset = codeOffset + 4;
    static final int modelIdOffset = dateOffset + 6;
    static final int comp1Offset = modelIdOffset + 4;
    static final int comp2Offset = comp1Offset + 4;
    static final int comp3Offset = comp2Offset + 4;
    static final int comp4Offset = comp3Offset + 4;

    /**
     * Request parts that SendTask overwrites on each run; each date field is 4 bytes
     * little-endian.
     */
    byte[] macAddress = new byte[6];
    byte[] yearBytes = new byte[4];
    byte[] monthBytes = new byte[4];
    byte[] dayBytes = new byte[4];
    byte[] hourBytes = new byte[4];
    byte[] minuteBytes = new byte[4];
    byte[] secondBytes = new byte[4];
    byte[] checksumBytes = new byte[4];

    // データ関連
    int timeoutSeconds; // 秒

    /**
     * Limits each blocking receive, so ReceiveTask regains control to move to the next socket and
     * recheck its flags.
     */
    private int socketTimeoutMs; // ms
    int sendIntervalMs; // 1200 ms
    /**
     * search() sets the enable flags; stop() or either task on exit clears them. The running flags
     * show whether each task's run() is still active. volatile makes changes visible across the
     * three threads.
     */
    volatile boolean receiveEnabled; // false:stop true:run
    volatile boolean receiving; // false:not run true:running
    volatile boolean sendEnabled; // false:stop true:run
    volatile boolean sending; // false:not run true:running
    volatile boolean sendDone; // true:done
    /**
     * The receive thread fills these raw lists during a search, and the next search() clears them.
     */
    ArrayList foundDevices;    //ArrayList<DeviceInfo> 検出したデバイスリスト
    ArrayList foundIps;    //ArrayList<String> 検出したデバイスのIPアドレス

    /**
     * Set by search() once both tasks are started. While it is 0, ReceiveTask skips its timeout
     * check.
     */
    long startTime;

    /**
     * One socket per local IPv4 address. search() builds them and reuses them in later searches
     * until closeSockets() sets this back to null.
     */
    MulticastSocket[] sockets = null;
    Context context;
    int port;

    /**
     * 0 means success; the tasks and search() set the other codes, and both start at 2000 before
     * the first search.
     */
    int sendStatus;
    int receiveStatus;


    private Thread sendThread;
    private Thread receiveThread;

    /**
     * コンストラクタ
     *
     * @param context　アプリのコンテキスト
     */
    public UdpDiscovery(Context context) {
        this.context = context;
        sendIntervalMs = 1200;
        receiveEnabled = false;
        receiving = false;
        sendEnabled = false;
        sending = false;
        sendDone = false;
        // Defaults are a 10 s search, 200 ms per receive, and a broadcast every 1200 ms to port
        // 7303.
        timeoutSeconds = 10;
        socketTimeoutMs = 200;
        sendIntervalMs = 1200;
        startTime = 0;
        port = 7303;
        receiveStatus = 2000;
        sendStatus = 2000;
        foundIps = new ArrayList();
        foundDevices = new ArrayList();
    }

    /**
     * 整数を16進数の文字に変換
     */
    static byte toHexChar(byte val) {
        // Callers pass a nibble: 0 to 9 map to '0' to '9' and 10 to 15 map to 'a' to 'f', so 11
        // gives 'b'. Any other value gives '?'.
        if (val < 10) {
            return (byte) ('0' + val);
        } else if (val < 0x10) {
            return (byte) ('a' + val - 0x0A);
        } else {
            return '?';
        }
    }

    /**
     * Little Endian
     * int(4byte)
     * 4byteの配列 : 0x12,0x34,0x56,0x78
     * Little Endian：0x78,0x56,0x34,0x12
     */
    static int readInt(byte[] bytes, int offset) {
        // Needs 4 bytes from offset, otherwise returns -1. Each byte is masked with 0xFF before
        // shifting so negative bytes do not sign-extend; bytes 78 56 34 12 read as 0x12345678.
        if (bytes.length >= offset + 4) {
            int value = 0;

            value += bytes[offset++] & 0xFF; // 0x78
            value += (bytes[offset++] & 0xFF) << 8; // 0x56
            value += (bytes[offset++] & 0xFF) << 16; // 0x34
            value += (bytes[offset] & 0xFF) << 24; // 0x12
            return value;
        } else {
            return -1;
        }
    }

    /**
     * 指定のインタフェースのIPv4アドレスのすべてを取得する。
     *
     * @param intfc インタフェース
     * @return IPアドレスの配列
     */
    public static String[] getInterfaceIpv4Addresses(NetworkInterface intfc) {
        // Collects the interface's non-loopback IPv4 addresses in enumeration order. On an
        // exception it logs and returns what it gathered so far, so the array may be empty but is
        // never null.
        ArrayList addresses = new ArrayList();
        try {
            Enumeration<InetAddress> ee = intfc.getInetAddresses();
            while (ee.hasMoreElements()) {
                InetAddress inetAddress = ee.nextElement();

                if (!inetAddress.isLoopbackAddress()) {
                    String host = inetAddress.getHostAddress();
                    if (isIpv4Address(host)) {
                        addresses.add(inetAddress.getHostAddress());
                        StringBuilder sb = new StringBuilder();
                        sb.append("getLocalIpv4Address:[");
                        sb.append(inetAddress.getHostAddress());
                        sb.append("]");
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("getLocalIpv4Address", ex.toString());
        }
        return (String[]) addresses.toArray(new String[0]);
    }

    private static boolean isIpv4Address(String address) {
        try {
            // Re-parses the textual address and tests whether the result is an Inet4Address; any
            // failure counts as not IPv4.
            InetAddress ia = InetAddress.getByName(address);
            return Inet4Address.class.isInstance(ia);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 通信に使用するソケットをクローズする
     */
    private void closeSockets() {
        if (sockets != null) {
            for (MulticastSocket socket : sockets) {
                if (socket != null) {
                    socket.close();

                }
            }
            // Setting null makes the next search() build fresh sockets.
            sockets = null;
        }
    }

    /**
     * UDPブロードキャスト用IPアドレスの取得
     * 255.255.255.255を返す
     *
     * @return ブロードキャスト用IPアドレス
     */
    static String[] getBroadcastAddresses() {
        // Returns a new one-element array holding the limited broadcast address on each call.
        String[] broadcastAddresses = new String[1];
        broadcastAddresses[0] = "255.255.255.255";
        return broadcastAddresses;
    }

    /**
     * 本機の有効なIPv4アドレスのすべてを取得する。
     *
     * @return IPアドレスの配列
     */
    private static String[] getLocalIpv4Addresses() {
        // Walks every network interface and keeps each non-loopback IPv4 address; search() creates
        // one socket per entry.
        ArrayList<String> addresses = new ArrayList<>();

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intfc = en.nextElement();

                for (Enumeration<InetAddress> ee = intfc.getInetAddresses(); ee.hasMoreElements(); ) {
                    InetAddress inetAddress = ee.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        String host = inetAddress.getHostAddress();
                        if (isIpv4Address(host)) {
                            addresses.add(inetAddress.getHostAddress());
                            StringBuilder sb = new StringBuilder();
                            sb.append("getLocalIpv4Address:[");
                            sb.append(inetAddress.getHostAddress());
                            sb.append("]");
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("getLocalIpv4Address", e.toString());
        }
        // The array is empty when enumeration throws or no IPv4 address exists. search() then
        // returns the send error 2002 without starting either task.
        return addresses.toArray(new String[0]);
    }


    /**
     * タイムアウト設定
     *
     * @param timeoutSeconds タイムアウト時間　単位:秒
     */
    public final void setTimeout(int timeoutSeconds) {
        // ReceiveTask multiplies this by 1000 and measures from startTime.
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * 検出したデバイスリストを取得
     *
     * @return デバイスリスト
     */
    public final DeviceInfo[] getDevices() {
        // Returns a new array of the DeviceInfo entries found so far, or an empty array when there
        // are none. A running search may still add to the list afterwards.
        int[] outStatus = new int[1];
        outStatus[0] = 0;
        //リストがnullまたはサイズが0なら未検出
        if (foundDevices == null || foundDevices.size() == 0) {
            if (sendStatus == 0 && receiveStatus == 0) {
                outStatus[0] = 1500;
            } else {
                outStatus[0] = 2000;
            }

            return new DeviceInfo[0];
        } else {
            return (DeviceInfo[]) foundDevices.toArray(new DeviceInfo[0]);
        }
    }


    /**
     * 検出したデバイスのIPアドレスのリストを取得
     *
     * @param outStatus 0:成功
     *                  1500:進行中
     *                  2000:エラー
     * @return IPアドレスのリスト
     */
    public final String[] getIpAddresses(int[] outStatus) {
        // The caller must pass an array of at least one element. With no address found, the status
        // is 1500 when the last send and receive both ended with 0, and 2000 otherwise.
        outStatus[0] = 0;
        //リストがnullまたはサイズが0なら未検出
        if (foundIps == null || foundIps.size() == 0) {
            if (sendStatus == 0 && receiveStatus == 0) {
                outStatus[0] = 1500;
            } else {
                outStatus[0] = 2000;
            }

            return new String[0];
        } else {
            return (String[]) foundIps.toArray(new String[0]);
        }
    }


    /**
     * プリンタの検出を実行
     *
     * @return 送信ステータス
     */
    public final int search() {
        // ファインド処理
        foundIps.clear();
        // Both result lists are emptied first, so results describe only the current search.
        foundDevices.clear();
        try {
            // Existing sockets are reused. They are rebuilt only when none exist or the first slot
            // is empty.
            if (sockets == null || sockets[0] == null) {
                String[] localIpAddresses = getLocalIpv4Addresses();
                if (localIpAddresses.length == 0) {
                    //IPアドレスが取得できなければ終了
                    sendStatus = 2002;
                    return sendStatus;
                }


                sockets = new MulticastSocket[localIpAddresses.length];

                int idx = 0;
                for (String localipaddress : localIpAddresses) {
                    // The socket is created unbound, so address reuse and broadcast can be set
                    // before it binds. setInterface ties it to one local address, which
                    // ReceiveTask reads back through getNetworkInterface. The 1-byte broadcast
                    // below binds it to a local port before the receive thread reads from it.
                    sockets[idx] = new MulticastSocket(null);
                    sockets[idx].setReuseAddress(true);
                    sockets[idx].setBroadcast(true);
                    sockets[idx].setSoTimeout(socketTimeoutMs);
                    sockets[idx].setInterface(InetAddress.getByName(localipaddress));
                    // 1バイトのパケットを送信
                    sockets[idx].send(
                            new DatagramPacket(
                                    new byte[1],
                                    1,
                                    new InetSocketAddress(getBroadcastAddresses()[0], port)
                            )
                    );
                    idx++;
                }
            }
        }
        catch (Exception e) {
            // Any failure while building sockets ends the search with the send error 2002. Sockets
            // created before the failure stay in the array.
            Log.e("IF1_WF01", "Socket:" + e.getMessage());
            sendStatus = 2002;
            return sendStatus; //ソケットの取得に失敗
        }


        //受信タスクスタート
            receiveEnabled = false;
            // The receive task is created while the flag is false, and the flag is set just before
            // start; its run() waits for receiveEnabled before reading.
            receiveThread = new Thread(new ReceiveTask(this));
            receiveEnabled = true;
            receiveThread.start();

            try {
                // The short pause lets ReceiveTask set receiving first, because SendTask quits at
                // once if receiving is still false.
                Thread.sleep(10); //タスク間の並行動作のための待ち時間
            } catch (InterruptedException e) {
                //Thread.sleep エラー
            }

            //送信タスクスタート
            sendEnabled = false;
            sendThread = new Thread(new SendTask(this));
            // SendTask's loop runs only while sendEnabled is true, so the flag is set before
            // start.
            sendEnabled = true;
            sendThread.start();

            // 送信が完了するのを待つ
            startTime = System.currentTimeMillis();
            // Polls every 100 ms with no limit of its own. It ends because SendTask sets sendDone
            // after its first broadcast or when it exits.
            while (true) {
                if (sendDone) {
                    break;
                }

                try {
                    Thread.sleep(100); //100ミリ秒毎に送信のステータスを確認する
                } catch (InterruptedException e) {
                    //Thread.sleep エラー
                }
            }

        // On success search() returns while both tasks keep running until the timeout, an error or
        // stop().
        int ret = sendStatus;

        // 送信が失敗していた場合は受信も終了する
        if (ret != 0) {
            // Clearing receiveEnabled ends the receive loop at its next check, and that task then
            // clears sendEnabled.
            receiveEnabled = false;
        }

        return ret;
    }
 
    /**
     * 検出処理の実行状態を返す
     *
     * @return true:送信または受信の処理中
     * false:処理中でない
     */
    public final boolean isBusy() {
        // True while either task's run() has not yet cleared its running flag.
        if (receiving || sending) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 強制的にファインドタスクを終了する
     */
    public final int stop() {
       

        // The returned value is the receive status as it was before stopping.
        int ret = receiveStatus;

        //送信タスクの終了
        if (sendThread != null) {
            try {
                // The task gets up to 2000 ms to see the cleared flag and finish. The running flag
                // is forced false afterwards even if the join timed out.
                sendEnabled = false; // スレッド停止フラグ
                sendThread.join(2000); // スレッド停止まで待つ

            } catch (InterruptedException e) {
                Log.e("IF1_WF01","m_sendThred.join()" + e.getMessage());
            }finally{
                sending = false;
            }
            

        }

        // 受信スレッドの終了
        if (receiveThread != null) {
            try {
                // The receive task checks its flag only after a full pass over all sockets.
                receiveEnabled = false; // スレッド停止フラグ
                receiveThread.join(2000); // スレッド停止まで待つ

            } catch (InterruptedException e) {
                Log.e("IF1_WF01","m_recvThred.join():" + e.getMessage());
            }finally{
                receiving = false;
            }
        }

        // ソケットを閉じる
        closeSockets();

        return ret;

    }

}
