/*
 * Draws each receipt as one view_oper row in the upper list of the opergurn screen. It shows the
 * receipt number nrec, the closing time dt_close and the total ss, all read as strings from the
 * item map. The empty from/to arrays it receives leave all binding to getView.
 */
package ua.in.softcenter.muscleshop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperAdapter extends SimpleAdapter {
    public LayoutInflater inflater = null;
    private Context mContext;
    public OperAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.mContext = context;
        inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    // данный метод вызывается для отрисовки каждого пункта списка
    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse a recycled row; inflate view_oper only when none is given.
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.view_oper, null);

        // получаем данные для текущей позиции
        HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

        TextView text = ((TextView) vi.findViewById(R.id.nrec));
        String nrec = (String)data.get("nrec");
        text.setText(nrec);

        TextView timeop = ((TextView) vi.findViewById(R.id.timeop));
        // The timeop view shows the dt_close value; the item maps have no timeop key.
        String timeop1 = (String)data.get("dt_close");
        timeop.setText(timeop1);

        TextView ss = ((TextView) vi.findViewById(R.id.ss));
        String ss1 = (String)data.get("ss");
        ss.setText(ss1);



        Log.d("TST", mContext.getClass().getName());
        // возвращает имя класса
        Log.d("TST", mContext.getClass().getSimpleName());
        return vi;
    }
}
