/*
 * A SimpleAdapter whose getView ignores the from/to binding and fills each mainview2 row by hand.
 * It reads the name, cena, kol and summ strings from the item map at that position. The inflater
 * is fetched once in the constructor and reused for every row.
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

public class MyAdapter extends SimpleAdapter {
    public LayoutInflater inflater = null;
    private Context mContext;
    public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.mContext = context;
        inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    // данный метод вызывается для отрисовки каждого пункта списка
    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse a recycled row when one is given; inflate a new one only the first time.
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.mainview2, null);

        // получаем данные для текущей позиции
        HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

        TextView text = ((TextView) vi.findViewById(R.id.textViewProduct));
        String name = (String)data.get("name");
        text.setText(name);

        TextView cena = ((TextView) vi.findViewById(R.id.cena));
        String cena1 = (String)data.get("cena");
        cena.setText(cena1);

        TextView kol = ((TextView) vi.findViewById(R.id.kol));
        String kol1 = (String)data.get("kol");
        kol.setText(kol1);

        TextView summ = ((TextView) vi.findViewById(R.id.summ));
        String summ1 = (String)data.get("summ");
        summ.setText(summ1);



        // Logs the context class name twice on every row drawn.
        Log.d("TST", mContext.getClass().getName());
        // возвращает имя класса
        Log.d("TST", mContext.getClass().getSimpleName());
        return vi;
    }
}
