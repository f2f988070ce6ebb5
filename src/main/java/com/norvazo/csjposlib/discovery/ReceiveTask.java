/*
 * Runs on its own thread during a UdpDiscovery search. It drains each socket in owner.sockets and
 * keeps only replies that start with the response header. Each new sender becomes a DeviceInfo
 * added to owner.foundDevices. It waits for receiveEnabled and stops when that flag is cleared or
 * timeoutSeconds pass after startTime. On exit it clears both enable flags, so the send loop ends
 * too.
 */
package com.norvazo.csjposlib.discovery;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * デバイスドットレスポンス受信用
 */
final class ReceiveTask implements Runnable {

    private UdpDiscovery owner;

    ReceiveTask(UdpDiscovery owner) {
        this.owner = owner;
    }

    /**
     * receiveStatus is 1 while this runs, becomes 0 once a socket has been drained, and 2003 after
     * a socket error.
     */
    @Override
    public final void run() {
        // 受信処理

        owner.receiveStatus = 1; // 受信中
        owner.receiving = true; //
        byte[] incommingByte = new byte[1024];

        // Spins until search() sets receiveEnabled. Once startTime is set, a timeout also ends the
        // wait, and the receive loop below is then skipped.
        while (true) {
            if (owner.receiveEnabled) { // タスク開始の許可が出るまで待つ
                break;
            }

            // startTime stays 0 until search() has started both threads, so the timeout counts
            // only from then. With the default 10 s the limit is startTime + 10000 ms.
            if (owner.startTime != 0 && System.currentTimeMillis() >= owner.startTime + owner.timeoutSeconds * 1000) {
                break;
            }
        }

        try {
            while (owner.receiveEnabled) {
                for (MulticastSocket socket : owner.sockets) {
                    int receivedLength = -1;
                    // Each receive blocks up to the socket timeout (200 ms by default). A timeout
                    // leaves receivedLength at 0, which ends this socket's drain and moves on to
                    // the next socket.
                    while (socket != null && receivedLength != 0) {
                        DatagramPacket incomingPacket = new DatagramPacket(incommingByte, incommingByte.length);
                        receivedLength = 0;
                        try {
                            socket.receive(incomingPacket);
                            receivedLength = incomingPacket.getLength();
                        } catch (SocketTimeoutException e) {
                            //これは発生しても問題ない
                        }

                        // 応答のヘッダーがあるか確認する
                        boolean success = false;
                        byte[] recvBytes = incomingPacket.getData();

                        // 173 bytes is more than the 125 the last field needs (comp4 at offsets
                        // 121 to 124), so every fixed-offset read below stays inside the reply.
                        // Shorter packets and timeouts are ignored.
                        if (receivedLength >= 173 && recvBytes.length >= 173) {
                            success = true;
                            for (int i = 0; success && i < owner.responseHeaderLength; i++) {
                                if (owner.responseHeader[i] != recvBytes[i]) {
                                    success = false;
                                }
                            }
                        }
                        if (success) {
                            String hostAddress = incomingPacket.getAddress().getHostAddress();

                            //すでに見つかっているIPアドレスなら登録しない
                            if (owner.foundIps.isEmpty() || !owner.foundIps.contains(hostAddress)) {
                                owner.foundIps.add(hostAddress);

                                DeviceInfo dev = new DeviceInfo();
                                dev.ipAddress = hostAddress;//IPアドレス

                                //デバイス名を取得 20byte分
                                dev.deviceName = new String(recvBytes, owner.nameOffset, 20).trim();

                                // MACアドレスを取得
                                byte[] macText = {
                                        '?', '?', ':',
                                        '?', '?', ':',
                                        '?', '?', ':',
                                        '?', '?', ':',
                                        '?', '?', ':',
                                        '?', '?'};
                                // Formats the 6 bytes at macOffset as lowercase hex pairs. Byte i
                                // fills slots i*3 and i*3+1 and leaves the preset ':' separators,
                                // so 0xA3 becomes "a3". Masking after the shift keeps the high
                                // nibble in 0 to 15 for negative bytes.
                                int idx = owner.macOffset;
                                for (int i = 0; i < 6; i++) {
                                    byte val1 = (byte) ((recvBytes[idx] >> 4) & 0x0F);
                                    byte val2 = (byte) ((recvBytes[idx]) & 0x0F);
                                    byte[] readTextBytes = new byte[2];
                                    readTextBytes[0] = UdpDiscovery.toHexChar(val1);
                                    readTextBytes[1] = UdpDiscovery.toHexChar(val2);
                                    macText[i * 3] = readTextBytes[0];
                                    macText[i * 3 + 1] = readTextBytes[1];
                                    idx++;
                                }
                                dev.macAddress = new String(macText);

                                //その他のデータを取得
                                dev.modelName = new String(recvBytes, owner.modelOffset, 16).trim(); // 16byte分
                                dev.description = new String(recvBytes, owner.descriptionOffset, 32).trim(); // 32byte
                                dev.version =	new String(recvBytes, owner.versionOffset, 8).trim();
                                dev.code =	new String(recvBytes, owner.codeOffset, 4).trim();
                                dev.date =	new String(recvBytes, owner.dateOffset, 6).trim();
                                dev.modelId =	UdpDiscovery.readInt(recvBytes, owner.modelIdOffset);
                                dev.comp1 =	UdpDiscovery.readInt(recvBytes, owner.comp1Offset);
                                dev.comp2 =	UdpDiscovery.readInt(recvBytes, owner.comp2Offset);
                                dev.comp3 =	UdpDiscovery.readInt(recvBytes, owner.comp3Offset);
                                dev.comp4 =	UdpDiscovery.readInt(recvBytes, owner.comp4Offset);

                               //ネットワークインターフェースからローカルアドレスを取得して登録
                                String[] localipAddresses = UdpDiscovery.getInterfaceIpv4Addresses(socket.getNetworkInterface());
                                if (localipAddresses != null && !localipAddresses[0].isEmpty()) {
                                    dev.localIpAddress = localipAddresses[0];
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("LocalIPAddress:");
                                    sb.append(dev.localIpAddress);
                                }

                                owner.foundDevices.add(dev);
                            }
                        }
                    }

                    //受信が正常に完了していれば受信ステータスを正常終了にする
                    if (socket != null) {
                        owner.receiveStatus = 0;
                    }
                }

                //タイムアウトで処理を終了
                if (owner.startTime != 0 && System.currentTimeMillis() >= owner.startTime + owner.timeoutSeconds * 1000) {
                    break;
                }
            }
        } catch (SocketException e) {
            // Socket failures, including a receive on a socket already closed, set status 2003 and
            // end the task.
            Log.e("IF1_WF01", "recvUDP SocketException:" + e.getMessage());
            owner.receiveStatus = 2003;
        } catch (IOException e) {
            Log.e("IF1_WF01", "recvUDP IOException:" + e.getMessage());
            owner.receiveStatus = 2003;
        } finally {
            //終了時のフラグクリア
            owner.receiveEnabled = false;
            owner.sendEnabled = false;
        }
        owner.receiving = false; // 処理中で無いことを示す
    }
}
