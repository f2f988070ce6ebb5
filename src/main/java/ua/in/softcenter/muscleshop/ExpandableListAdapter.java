/*
 * Feeds an ExpandableListView with products sorted into named groups. Each entry of
 * _listDataHeader is a map whose "groupName" value is both the header text and the key into
 * _listDataChild. Under that key is a list holding one map of string fields per product: tname,
 * id_scan, tkod, fasov, cena, ost and article. Every child accessor repeats this two-step lookup,
 * so a groupName with no entry in the child map makes getChildrenCount and the child getters
 * throw. getChild is not implemented here, which is why the class is abstract and must be
 * subclassed.
 */
package ua.in.softcenter.muscleshop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Used only to reach the layout inflater service.
     */
    private Context _context;
    /**
     * Group order: list index equals groupPosition.
     */
    private ArrayList<Map<String, String>> _listDataHeader;
    /**
     * Child lists keyed by groupName; the list index equals childPosition.
     */
    private HashMap<String, ArrayList<Map<String, String>>> _listDataChild;

    public ExpandableListAdapter(Context context, ArrayList<Map<String, String>> listDataHeader,
                                 HashMap<String, ArrayList<Map<String, String>>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }
    /**
     * Returns the "ost" value of one product. The values come back as Object and getChildView
     * casts them to String, so the maps must hold strings.
     */
    public Object getChildOst(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("ost");
    }

    public Object getChildName(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("tname");
    }
    public Object getChildScan(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("id_scan");
    }
    public Object getChildFasov(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("fasov");
    }
    public Object getChildKod(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("tkod");
    }
    public Object getChildCena(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("cena");
    }
    public Object getChildArticle(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("article");
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is consistent with hasStableIds returning false: an id
        // changes when the data is reordered.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // All six values are read before the view is inflated or reused.
        final String childName = (String) getChildName(groupPosition, childPosition);
        final String childScan = (String) getChildScan(groupPosition, childPosition);
        final String childKod = (String) getChildKod(groupPosition, childPosition);
        final String childFasov = (String) getChildFasov(groupPosition, childPosition);
        final String childCena = (String) getChildCena(groupPosition, childPosition);
        final String childOst = (String) getChildOst(groupPosition, childPosition);


        // The lbtov_item2 layout is inflated only when no recycled view is given. A reused view
        // already has the six TextViews, and each of them is overwritten below, so no stale text
        // from another product remains.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.lbtov_item2, null);
        }

        TextView txtListName = (TextView) convertView.findViewById(R.id.lbTovNT);
        TextView txtListScan = (TextView) convertView.findViewById(R.id.lbTovIDS);
        TextView txtListKod = (TextView) convertView.findViewById(R.id.gbTovKT);
        TextView txtListFasov = (TextView) convertView.findViewById(R.id.lbTovFN);
        TextView txtListCena = (TextView) convertView.findViewById(R.id.lbTovCO);
        TextView txtListOst = (TextView) convertView.findViewById(R.id.lbTA);
        txtListName.setText(childName);
        txtListScan.setText(childScan);
        txtListKod.setText(childKod);
        txtListFasov.setText(childFasov);
        txtListCena.setText(childCena);
        txtListOst.setText(childOst);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of the list stored under this group's name.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition).get("groupName");
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The header layout must contain a TextView with id android.R.id.text1, or the lookup
            // below returns null.
            convertView = infalInflater.inflate(R.layout.lbtov_item1, null);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(android.R.id.text1);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so child click listeners receive taps.
        return true;
    }
}
