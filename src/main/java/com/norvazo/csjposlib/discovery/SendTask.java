/*
 * Runs on its own thread during a UdpDiscovery search. It builds one request packet from the
 * request header, the Wi-Fi MAC address, the current local date and time, and a checksum. It then
 * broadcasts that packet on every socket every sendIntervalMs. It stops when sendEnabled is
 * cleared, the sockets are gone or ReceiveTask has stopped. search() waits on sendDone, which is
 * set after the first send and again on exit.
 */
package com.norvazo.csjposlib.discovery;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Calendar;

/**
 * デバイスドットレスポンス送信用
 */
final class SendTask implements Runnable {

    private UdpDiscovery owner;

    SendTask(UdpDiscovery owner) {
        this.owner = owner;
    }

    /**
     * sendStatus starts at 0 and becomes 2002 only on an error, so a loop that ends without
     * sending still reports 0.
     */
    @Override
    public final void run() {
        // 送信処理
        owner.sendStatus = 0; // 送信内容
        owner.sending = true; // 処理中であることを示す
        owner.sendDone = false; // サーバーからの応答待ちの信号を立てる

        // MACアドレスを取得
        WifiManager wifiMan = (WifiManager) owner.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String mac = wifiInf.getMacAddress();
        String[] macParts = mac.split(":", 0);
        if(macParts.length == 6){
            for(int i=0; i< 6;i++){
                // MACアドレスを数値に変換、"0x"はIntegerにパースできるようにする
                int num = Integer.decode("0x" + macParts[i]);
                // 数値をbyteのMACアドレスに変換
                owner.macAddress[i] = (byte)num;
            }
        }

        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, hence the + 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);

        // Each field is 4 bytes little-endian. The year needs its two low bytes; the other values
        // are below 256 and fit in the first byte.
        owner.yearBytes[0] = (byte) year; // 年下位
        owner.yearBytes[1] = (byte) (year >> 8); // 年上位
        owner.yearBytes[2] = 0;
        owner.yearBytes[3] = 0;

        owner.monthBytes[0] = (byte) month; // 月
        owner.monthBytes[1] = 0;
        owner.monthBytes[2] = 0;
        owner.monthBytes[3] = 0;

        owner.dayBytes[0] = (byte) day; // 日
        owner.dayBytes[1] = 0;
        owner.dayBytes[2] = 0;
        owner.dayBytes[3] = 0;

        owner.hourBytes[0] = (byte) hour; // 時間
        owner.hourBytes[1] = 0;
        owner.hourBytes[2] = 0;
        owner.hourBytes[3] = 0;

        owner.minuteBytes[0] = (byte) min; // 分
        owner.minuteBytes[1] = 0;
        owner.minuteBytes[2] = 0;
        owner.minuteBytes[3] = 0;

        owner.secondBytes[0] = (byte) sec; // 秒
        owner.secondBytes[1] = 0;
        owner.secondBytes[2] = 0;
        owner.secondBytes[3] = 0;

        // The checksum is the plain sum of the six values, stored little-endian in 4 bytes; a sum
        // of 0x0845 becomes 45 08 00 00.
        int checksum = year + month + day + hour + min + sec;
        owner.checksumBytes[0] = (byte) checksum;
        owner.checksumBytes[1] = (byte) (checksum >> 8);
        owner.checksumBytes[2] = (byte) (checksum >> 16);
        owner.checksumBytes[3] = (byte) (checksum >> 24);

        // データ結合
        int srcPos = 0;
        int destPos = 0;
        byte[] sendData;
        // The packet is 19 header bytes + 6 MAC bytes + 7 fields of 4 bytes = 53 bytes.
        sendData = new byte[UdpDiscovery.requestHeader.length
                + owner.macAddress.length
                + owner.yearBytes.length
                + owner.monthBytes.length
                + owner.dayBytes.length
                + owner.hourBytes.length
                + owner.minuteBytes.length
                + owner.secondBytes.length
                + owner.checksumBytes.length];
        // Each part is copied at destPos, and the position then advances by that part's length, so
        // the parts sit back to back in the order sized above.
        destPos = srcPos;
        System.arraycopy(UdpDiscovery.requestHeader, 0, sendData, destPos, UdpDiscovery.requestHeader.length);
        srcPos = destPos;
        srcPos += UdpDiscovery.requestHeader.length;
        destPos = srcPos;
        System.arraycopy(owner.macAddress, 0, sendData, destPos, owner.macAddress.length);
        srcPos = destPos;
        srcPos += owner.macAddress.length;
        destPos = srcPos;
        System.arraycopy(owner.yearBytes, 0, sendData, destPos, owner.yearBytes.length);
        srcPos = destPos;
        srcPos += owner.yearBytes.length;
        destPos = srcPos;
        System.arraycopy(owner.monthBytes, 0, sendData, destPos, owner.monthBytes.length);
        srcPos = destPos;
        srcPos += owner.monthBytes.length;
        destPos = srcPos;
        System.arraycopy(owner.dayBytes, 0, sendData, destPos, owner.dayBytes.length);
        srcPos = destPos;
        srcPos += owner.dayBytes.length;
        destPos = srcPos;
        System.arraycopy(owner.hourBytes, 0, sendData, destPos, owner.hourBytes.length);
        srcPos = destPos;
        srcPos += owner.hourBytes.length;
        destPos = srcPos;
        System.arraycopy(owner.minuteBytes, 0, sendData, destPos, owner.minuteBytes.length);
        srcPos = destPos;
        srcPos += owner.minuteBytes.length;
        destPos = srcPos;
        System.arraycopy(owner.secondBytes, 0, sendData, destPos, owner.secondBytes.length);
        srcPos = destPos;
        srcPos += owner.secondBytes.length;
        destPos = srcPos;
        System.arraycopy(owner.checksumBytes, 0, sendData, destPos, owner.checksumBytes.length);

        try {
            // Each pass sends to every broadcast address on every non-null socket and then sleeps;
            // the flags are checked only between passes.
            while (owner.sendEnabled) {
                if (owner.sockets == null) { // ソケットが使用できなくなった場合は終了
                    break;
                } else if (!owner.receiving) { // 受信タスクが終了した場合は送信し続けても応答が無いので終了
                    break;
                } else {

                    for (MulticastSocket socket : owner.sockets) {
                        if (socket != null) {
                            String[] broadcastAddresses = UdpDiscovery.getBroadcastAddresses();
                            for (String broadcastAddress : broadcastAddresses) {
                                InetSocketAddress serverAddr = new InetSocketAddress(broadcastAddress, owner.port);
                                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, serverAddr);

                                socket.send(sendPacket);

                                owner.sendStatus = 0; // 成功
                                // The first successful send releases search(), which returns while
                                // this loop keeps resending.
                                owner.sendDone = true; // 終了を通知
                            }
                        }
                    }

                    // Sleeping sendIntervalMs (1200 ms by default) spaces the repeated broadcasts
                    // while ReceiveTask collects replies.
                    Thread.sleep(owner.sendIntervalMs);
                }
            }
        } catch (InterruptedException e) {
            // Any failure, including an interrupted sleep, sets status 2002 and ends the task.
            Log.e("IF1_WF01", "sendUDP InterruptedException:" + e.getMessage());
            owner.sendStatus = 2002; // エラー
        } catch (SocketException e) {
            Log.e("IF1_WF01", "sendUDP SocketException:" + e.getMessage());
            owner.sendStatus = 2002; // エラー
        } catch (IOException e) {
            Log.e("IF1_WF01", "sendUDP IOException:" + e.getMessage());
            owner.sendStatus = 2002; // エラー
        }finally{
            // Setting sendDone in finally lets search()'s wait loop end even if no packet was ever
            // sent.
            owner.sendDone = true; // 終了を通知

            // Clearing both enable flags also ends ReceiveTask's loop, so a failed or stopped
            // sender ends the whole search.
            owner.receiveEnabled = false;
            owner.sendEnabled = false;
        }
        owner.sending = false; // 処理中で無いことを示す
    }
}
