/*
 * Draws one line of the selected receipt as a view_oper_detail row. It shows the product name, a
 * "price X quantity" text and the line sum ss, all read as strings from the maps built by
 * opergurn.create_list_detail.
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

public class OperAdapter_d extends SimpleAdapter {
    public LayoutInflater inflater = null;
    private Context mContext;
    public OperAdapter_d(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.mContext = context;
        inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    // данный метод вызывается для отрисовки каждого пункта списка
    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuse a recycled row; inflate view_oper_detail only when none is given.
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.view_oper_detail, null);

        // получаем данные для текущей позиции
        HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

        TextView tt = ((TextView) vi.findViewById(R.id.tovar_detail));//name tovar
        String name = (String)data.get("tname");

        tt.setText(name);

        TextView cena = ((TextView) vi.findViewById(R.id.cena_detail));
        // Joins the price and quantity, for example cena "12.500" and kolvo "2.000" give "12.500 X
        // 2.000". A missing key shows up as the text null.
        String cena1 = (String)data.get("cena")+" X "+(String)data.get("kolvo");//cena X kolvo
        cena.setText(cena1);

        TextView ss = ((TextView) vi.findViewById(R.id.ss2));
        String ss1 = (String)data.get("ss");
        ss.setText(ss1);//ss



        Log.d("TST", mContext.getClass().getName());
        // возвращает имя класса
        Log.d("TST", mContext.getClass().getSimpleName());
        return vi;
    }
}
