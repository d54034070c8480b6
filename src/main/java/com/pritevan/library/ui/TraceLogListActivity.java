/*
 * Lists the stored trace logs with a count and a class-name filter. onCreate builds the adapter
 * with no cursor and opens its data source, which onDestroy closes; each filter edit runs a query
 * and swaps in its cursor. While the screen is resumed it acts as the data source's change
 * listener. A change, or a resume, then re-queries with the current filter text and refreshes the
 * list.
 */
package com.pritevan.library.ui;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritevan.library.R;
import com.pritevan.library.R;
import com.pritevan.library.R;
import com.pritevan.library.log.TraceLogDataSource;
import com.pritevan.library.util.LibraryLog;

/**
 * this activity presents a view of the trace logs
 */
public class TraceLogListActivity extends ListActivity implements TraceLogDataSource.OnChangeListener {

	private TextView listCountView;
	private TextView noDataView;
	private ListView listView;
	private TraceListAdapter traceListAdapter;
	private EditText filter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trace_log_list);
		
		// The adapter starts without a cursor; the first one arrives from updateUi in onResume.
		traceListAdapter = new TraceListAdapter(this, null);
		traceListAdapter.open();
		
		listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(traceListAdapter);
		
		noDataView = (TextView) findViewById(R.id.noDataView);
		
		listCountView = (TextView) findViewById(R.id.listCount);
		
		filter = (EditText) findViewById(R.id.traceListFilter);
		filter.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Cursor cursor = traceListAdapter.filter(s);
				updateAdapterCursor(cursor);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		try {
			if (traceListAdapter != null) traceListAdapter.close();
		}
		catch (Exception e) {
			LibraryLog.e("trace-log", "TraceLogListActivity", "onDestroy - error", e);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is set here and cleared in onPause, so refreshes from data changes happen
		// only while the screen is resumed.
		TraceLogDataSource.setOnChangeListener(this);
		updateUi();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TraceLogDataSource.setOnChangeListener(null);
	}
	
	@Override
	public void onChange() {
		updateUi();
	}
	
	private void updateUi() {
		// Uses runOnUiThread so the query and view updates run on the UI thread even when onChange
		// is called from elsewhere.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Cursor cursor;
					String filterText = filter.getText().toString();
					if (!TextUtils.isEmpty(filterText))
						cursor = traceListAdapter.getTraceLogsByClassName(filterText);
					else
						cursor = traceListAdapter.getAllTraceLogs();
					updateAdapterCursor(cursor);
				}
				catch (Exception e) {
					LibraryLog.e("trace-log", "TraceLogListActivity", "updateUi - error", e);
				}
			}
		});
	}
	
	/**
	 * With rows, changeCursor swaps in the new cursor and closes the previous one. With zero rows
	 * the list is hidden, the empty view is shown, and the adapter keeps its previous cursor.
	 * Example: a filter that matches no class shows the empty view with a count of 0.
	 */
	private void updateAdapterCursor(Cursor cursor) {
		int count = cursor.getCount();
		LibraryLog.v("trace-log", "TraceLogListActivity", "updateAdapterCursor - count: " + count);
		listCountView.setText(getString(R.string.logs_count, count));
		if (count > 0) {
			traceListAdapter.changeCursor(cursor);
			listView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
		else {
			listView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}
	}
}
