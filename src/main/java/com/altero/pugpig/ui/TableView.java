/*
 * Wraps a ListView in a single-section table. A BaseAdapter asks the DataSource for the row count
 * of section 0 and for each row's view, and asks the Delegate for each row's height and a last
 * look before display. Taps go to the Delegate, which can redirect or cancel the selection. Row
 * indexes are passed as boxed Integers.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A list whose rows its data source makes and whose delegate sizes them and hears taps. A row's
 * view is reused for the next row that needs one.
 */
public class TableView extends ListView {
    public interface DataSource {
        int tableViewNumberOfRowsInSection(TableView tableView, int section);

        ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath);
    }

    public interface Delegate {
        float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath);

        void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath);

        /**
         * The row to select instead, or null for none.
         */
        Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath);

        void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath);
    }

    private DataSource dataSource;
    private Delegate delegate;
    /**
     * Holds the recycled view only while the data source is making a row.
     */
    private View reusableCell;

    public TableView(Context context) {
        super(context);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // No data source means no rows.
                return dataSource != null ? dataSource.tableViewNumberOfRowsInSection(TableView.this, 0) : 0;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The recycled view is exposed through dequeueReusableCellWithIdentifier only
                // during this call, then cleared so a later dequeue returns null.
                reusableCell = convertView;
                ViewGroup cell = dataSource.tableViewCellForRowAtIndexPath(TableView.this, position);
                reusableCell = null;
                if (delegate != null) {
                    // Without a delegate the cell keeps whatever layout params it already has.
                    cell.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, (int) delegate.tableViewHeightForRowAtIndexPath(TableView.this, position)));
                    delegate.tableViewWillDisplayCell(TableView.this, cell, position);
                }
                return cell;
            }
        });
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (delegate == null) return;
                // Example: tapping row 3 with a delegate that returns 2 selects row 2; a null
                // return selects nothing.
                Integer row = delegate.tableViewWillSelectRowAtIndexPath(TableView.this, position);
                if (row != null) delegate.tableViewDidSelectRowAtIndexPath(TableView.this, row);
            }
        });
    }

    public void setDataSource(DataSource dataSource) {
        // The adapter is told to reload so the new source's rows appear.
        this.dataSource = dataSource;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * A row view that may be used again while a row is being made, else null.
     */
    public View dequeueReusableCellWithIdentifier(String identifier) {
        // identifier is not used, so every row shares the one recycled view.
        return reusableCell;
    }

    public View cellWithIdentifier(String identifier) {
        // identifier is not used; each call makes a new empty RelativeLayout.
        return new RelativeLayout(getContext());
    }
}
