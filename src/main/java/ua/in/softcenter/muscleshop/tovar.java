/*
 * Shows product groups and their items from a local SQLite database in an expandable list, and
 * lets the user pick an item and enter a quantity for it. The search view calls filterData, which
 * empties listDataHeader and listDataChild, refills them through createList with the query text,
 * and notifies the adapter built on those two collections. Tapping an item opens a quantity
 * dialog. On confirm, the item's code, name, price and quantity are passed to Main.addTempTable,
 * and Main.ADAhere is refreshed.
 */
package ua.in.softcenter.muscleshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class tovar extends Activity implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	ExpandableListAdapter listAdapter;
	ExpandableListView elvMain;
	Button btnExp;
	DbHelper dbHelper;
	String tname;
	/**
	 * Scratch maps for the group row (m) and item row (m1) that createList is building at that
	 * moment.
	 */
	Map<String, String> m1,m;
	/**
	 * Item lists keyed by group name, so a later group with the same name replaces the earlier
	 * group's list.
	 */
	HashMap<String, ArrayList<Map<String, String>>> listDataChild;
	/**
	 * One map per group with keys groupName and gkod, in the order the group query returns them.
	 */
	ArrayList<Map<String, String>> listDataHeader;
	
	ExpandableListView elvTov;
	private SearchView search;

	int kodtov, grPos = -1;
	double cena, koltov;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both collections must exist before createList runs, because it only appends to them.
		listDataChild = new HashMap<String, ArrayList<Map<String, String>>>();
		listDataHeader = new ArrayList<Map<String, String>>();
		setContentView(R.layout.tovar);
        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
        search = (SearchView) findViewById(R.id.editSearch);
        search.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        search.setIconifiedByDefault(false);
        search.setOnQueryTextListener(this);
        search.setOnCloseListener(this);
        search.setQueryHint(" Поиск по товару ");

        // An empty string loads every group and item, with no search filter.
        createList("");
        listAdapter = new ExpandableListAdapter(this, listDataHeader,
                listDataChild) {
            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return null;
            }
        };

		elvMain = (ExpandableListView) findViewById(R.id.lvTov);
		elvMain.setAdapter(listAdapter);
		elvMain.setTextFilterEnabled(true);
		elvMain.requestFocus();
		elvMain.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
				return false;
			}
		});

		elvMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					final int groupPosition, final int childPosition, long id) {
				// The row's code and price are read once, at tap time, and captured as finals for
				// the dialog callback.
				final String kt = (String) listAdapter.getChildKod(groupPosition,childPosition);
	            final String childCena = (String) listAdapter.getChildCena(groupPosition, childPosition);
				AlertDialog.Builder adb = new AlertDialog.Builder(tovar.this);
				adb.setTitle("Количество");
				final EditText et = new EditText(tovar.this);
				et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				// The default quantity uses a comma separator, which is turned into a dot before
				// parsing on confirm.
				et.setText("1,000");
				et.selectAll();
				InputFilter[] filter = new InputFilter[1];
				filter[0] = new InputFilter.LengthFilter(60);
				adb.setView(et);
				et.requestFocus();
				adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Counts how many entries in Main.data already carry this item code.
						int count = 0;
						for (int i = 0; i < Main.data.size(); i++) {
							String kt1 = (String) Main.data.get(i).get("kod");
							if (kt.equals(kt1)) {
								count++;
							}
						}
						if (count >= 0) {
							// For example "1,5" becomes "1.5", which parses. An empty or lone ","
							// fails to parse, so the handler returns before adding anything or
							// refreshing Main.ADAhere.
							String kol1 = et.getText().toString().replace(",", ".");
							try {
								Float.parseFloat(kol1);
							} catch (NumberFormatException ex) {
								// Пустое или неполное число ничего не добавляет
								return;
							}
							// The name and price are looked up again from the captured group and
							// child positions at confirm time.
							Main.addTempTable(kt,(String) listAdapter.getChildName(groupPosition, childPosition),(String) listAdapter.getChildCena(groupPosition, childPosition),kol1);
							Toast.makeText(tovar.this, "Запись успешно добавлена", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(tovar.this,
									"Запись с таким кодом уже существует",
									Toast.LENGTH_LONG).show();
						}
						Main.ADAhere.notifyDataSetChanged();
					}
				});
				adb.setNegativeButton("Отмена",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				Dialog d = adb.create();
				// Opens the soft keyboard together with the dialog, so the preselected quantity
				// can be typed over at once.
				d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				d.show();
				// Returning false leaves the click unconsumed.
				return false;
			}
		});

	}

	@Override
	public boolean onQueryTextChange(String query) {
        filterData(query);
        // A non-empty query expands every group so that matching items show; clearing the query
        // collapses them all.
        if (!query.equals("")) {
            expandAll();
        } else {
            collapseAll();
        }
        return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onClose() {
		return false;
	}
	
	/**
	 * Runs the group query, which uses the upper-cased s when s is non-empty. For each group it
	 * runs the item query with that group's kod as the only argument. Rows are appended to
	 * listDataHeader and listDataChild, so callers must clear them first to avoid duplicates.
	 */
	private void createList(String s){
        Cursor rs;
	dbHelper = new DbHelper(this);
	SQLiteDatabase db = dbHelper.getWritableDatabase();
	if (s.equals("")) {
    	rs = db.rawQuery(query.query_local.getGrouptov(), null);
    } else {
    	rs = db.rawQuery(query.query_local.getGrouptov2(s.toUpperCase()), null);
    }
	   // The loops step through rows with moveToNext and stop at getCount, so an empty cursor adds
	   // nothing.
	   rs.moveToFirst();	   
	   for (int ii = 0; ii < rs.getCount(); ii++) {					   
		   m = new HashMap<String, String>();
		   m.put("groupName", rs.getString(rs.getColumnIndex("gname")));
		   m.put("gkod", rs.getString(rs.getColumnIndex("kod")));
		   listDataHeader.add(m);
	   
	   Cursor rs2;
	   String query1 = query.query_local.getTovar();
	   // Both item queries are built on every pass, but only the one matching the filter state is
	   // executed.
	   String query2 = query.query_local.getTovar2(s.toUpperCase());
	   if (s.equals("")) {
           rs2 = db.rawQuery(query1, new String[]{rs.getString(rs.getColumnIndex("kod"))});
       } else {
           rs2  = db.rawQuery(query2, new String[] {rs.getString(rs.getColumnIndex("kod"))});
       }	 
	   rs2.moveToFirst();
	   ArrayList<Map<String, String>> datanum = new ArrayList<>();
       for (int iii = 0; iii < rs2.getCount(); iii++) {
           m1 = new HashMap<String, String>();
           m1.put("tname", rs2.getString(rs2.getColumnIndex("tname")));
           m1.put("tkod", rs2.getString(rs2.getColumnIndex("kod")));
           m1.put("fasov", rs2.getString(rs2.getColumnIndex("fasov")));
           m1.put("id_scan", rs2.getString(rs2.getColumnIndex("id_scan")));
           m1.put("cena", rs2.getString(rs2.getColumnIndex("cena")));
           m1.put("ost", rs2.getString(rs2.getColumnIndex("ost")));
           m1.put("article", rs2.getString(rs2.getColumnIndex("article")));                   
           datanum.add(m1);
       	   rs2.moveToNext();       	   
       }            
       // Each group's item list is stored under the group's name, not its kod.
       listDataChild.put(listDataHeader.get(ii).get("groupName"), datanum);            
       rs.moveToNext();
       // Each group's item cursor is closed inside the loop. The group cursor and database are
       // closed only after every group is read.
       rs2.close(); 
	}  
	rs.close();
	db.close();
	}
	
    private void filterData(String query){
        // Clearing comes first because createList appends rather than replaces.
        listDataHeader.clear();
        listDataChild.clear();
        createList(query);
        listAdapter.notifyDataSetChanged();
        
    }
    
    private void expandAll() {
        // The group count comes from the adapter after the latest refill, so only the current
        // groups are expanded.
        int count = listAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            elvMain.expandGroup(i);
        }
    }
    
    private void collapseAll() {
        int count = listAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            elvMain.collapseGroup(i);
        }
    }
	}
