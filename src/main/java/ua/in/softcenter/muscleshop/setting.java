/*
 * Settings screen: it fills each edit field from the value stored under its key through
 * Main.getValpar. On Save it writes every field back with Main.setValpar, shows a short
 * confirmation and closes. The keys are the ones other screens read: pay stores num_kassa and
 * IDmag in each opergurn row, and prints only when addr_print is non-empty. pay also passes
 * print_gorod, print_firm and print_footer to the printer calls.
 */
package ua.in.softcenter.muscleshop;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class setting extends Activity {

    DbHelper dbHelper;

    protected void onCreate (@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        final EditText tv_srv       = (EditText) findViewById(R.id.etSrv);
        final EditText tv_db        = (EditText) findViewById(R.id.etDb);
        final EditText tv_pass      = (EditText) findViewById(R.id.etPass);
        final EditText tv_login     = (EditText) findViewById(R.id.etLogin);
        final EditText tv_id_mag    = (EditText) findViewById(R.id.etIDmag);
        final EditText tv_addr_update    = (EditText) findViewById(R.id.etUpdate);
        final EditText tv_addr_print    = (EditText) findViewById(R.id.etPrint);
        final EditText tv_num    = (EditText) findViewById(R.id.etNumKass);

        final EditText tv_gorod    = (EditText) findViewById(R.id.etPrintGorod);
        final EditText tv_firm    = (EditText) findViewById(R.id.etPrintName);
        final EditText tv_footer    = (EditText) findViewById(R.id.etPrintFooter);

        // Because every field is pre-filled, Save rewrites every key. A field left unchanged keeps
        // its stored value, and a cleared field stores an empty string, which for addr_print turns
        // printing off in pay.
        tv_srv.setText(Main.getValpar("srv", this));
        tv_db.setText(Main.getValpar("db", this));
        tv_pass.setText(Main.getValpar("pass", this));
        tv_login.setText(Main.getValpar("login", this));
        tv_id_mag.setText(Main.getValpar("IDmag", this));
        tv_addr_update.setText(Main.getValpar("addr_update", this));
        tv_addr_print.setText(Main.getValpar("addr_print", this));
        tv_num.setText(Main.getValpar("num_kassa", this));

        tv_gorod.setText(Main.getValpar("print_gorod", this));
        tv_firm.setText(Main.getValpar("print_firm", this));
        tv_footer.setText(Main.getValpar("print_footer", this));

        final Button btn            = (Button) findViewById(R.id.btnSave);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All fields are read before any write, and the values are stored as typed, with
                // no trimming or checks.
                String srv          = tv_srv.getText().toString();
                String db           = tv_db.getText().toString();
                String pass         = tv_pass.getText().toString();
                String login        = tv_login.getText().toString();
                String IDmag        = tv_id_mag.getText().toString();
                String addr_update  = tv_addr_update.getText().toString();
                String addr_print   = tv_addr_print.getText().toString();
                String numKassa     = tv_num.getText().toString();
                String gorod        = tv_gorod.getText().toString();
                String firm         = tv_firm.getText().toString();
                String footer       = tv_footer.getText().toString();

                Main.setValpar("srv", srv, setting.this);
                Main.setValpar("db", db, setting.this);
                Main.setValpar("login", login, setting.this);
                Main.setValpar("pass", pass, setting.this);
                Main.setValpar("IDmag", IDmag, setting.this);
                Main.setValpar("addr_update", addr_update, setting.this);
                Main.setValpar("addr_print", addr_print, setting.this);
                Main.setValpar("num_kassa", numKassa, setting.this);

                Main.setValpar("print_gorod", gorod, setting.this);
                Main.setValpar("print_firm", firm, setting.this);
                Main.setValpar("print_footer", footer, setting.this);

                // The toast and finish run only after every setValpar call has returned.
                Toast.makeText(setting.this, getText(R.string.saved), Toast.LENGTH_SHORT).show();

                finish();


            }
        });

        }

}
