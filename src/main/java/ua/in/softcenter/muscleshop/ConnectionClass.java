package ua.in.softcenter.muscleshop;

import android.os.StrictMode;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Connection to the MySQL-protocol server. The callers query it from the UI thread, so network
 * use on that thread is allowed here. Any failure gives null.
 */
public class ConnectionClass {

    public Connection CONN(String srv, String db, String login, String pass) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        try {
            Class.forName("com.mysql.jdbc.Driver");
            return DriverManager.getConnection("jdbc:mysql://" + srv + "/" + db, login, pass);
        } catch (Exception ex) {
            Log.e("CONN", ex.toString());
            return null;
        }
    }
}
